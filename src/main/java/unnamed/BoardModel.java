package unnamed;

import java.awt.Point;
import java.util.List;
import java.util.Set;

/**
 * The board state that the view updates and queries.
 */
public interface BoardModel {

	void onEvent(Game game);

	void setRoutes(List routes);

	void setTargets(List targetData);

	void setHighlights(List tileData);

	void setLocalPlayerId(byte playerId);

	void setLocalSeat(byte seat);

	void setLabel(byte type, String text);

	void setSelection(List tileData);

	void addOverlays(Set overlayData);

	void removeOverlays(Set overlayData);

	void setOrders(List positions);

	void scheduleAction(byte state, long duration, boolean restart);

	void setMarkers(List markerData);

	void setPaths(List pathData);

	void reset();

	void setCounts(List countData);

	void setBadges(List badgeData);

	void clearSelection();

	void commit();

	/**
	 * Returns the tile at a point, or null when there is none; UnitBadge checks for null.
	 */
	Tile findAt(Point point);

	TypedGroup getCell(byte player);
}
