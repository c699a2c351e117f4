/*
 * Declares the operations a board offers. They build and update tiles, units, cities, visibility,
 * targets, health and phase, and they set up the local player. UnitBadge calls findAt for the tile
 * at a unit's position and getTerrainGroup for that tile's terrain.
 */
package unnamed;

import java.awt.Point;
import java.util.List;
import java.util.Set;

public interface BoardModel {

	void enter(Game game);

	void buildBoard(List tiles);

	void updateTiles(List tiles);

	void addUnits(List units);

	void setLocalPlayerId(byte playerId);

	void setLocalSeat(byte seat);

	void showNotice(byte type, String text);

	void updateUnitPositions(List positions);

	void updatePathSteps(Set steps);

	void updateVisibleCells(Set cells);

	void updateUnitVisibility(List flags);

	void changePhase(byte state, long duration, boolean restart);

	void updateTargets(List targets);

	void updateHealth(List events);

	void reset();

	void updateUnitModifiers(List modifiers);

	void updateCities(List cities);

	void buildPlayerHeader();

	void saveChatText();

	Tile findAt(Point point);

	TypedGroup getTerrainGroup(byte terrain);
}
