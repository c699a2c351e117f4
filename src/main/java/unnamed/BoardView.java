/*
 * Declares what a board display must accept from the game client: lobby and seat setup, map header
 * and board construction, per-turn updates of units, tiles, cities, visibility and labels, plus
 * results and notices. Parameters use raw List, Set and Map types, so the compiler does not check
 * element types and each implementation must cast entries itself.
 */
package unnamed;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvotia.datastructures.MapHeader;

public interface BoardView {

    /**
     * Ten colors given as packed 0xRRGGBB ints; the Color(int) constructor makes each one fully
     * opaque.
     */
    public static final Color[] palette = {new Color(16742263), new Color(16757760), new Color(16776960), new Color(12254976), new Color(4652975), new Color(1693439), new Color(2371327), new Color(8651007), new Color(16122111), new Color(15663104)};
    /**
     * Filled from StringTable when the interface is initialized, so the table must be usable by
     * then.
     */
    public static final String[] labels = {StringTable.get(-29585), StringTable.get(18248), StringTable.get(18262), StringTable.get(18273), StringTable.get(18284)};

    void updateUnitPositions(List entries);

    void updateVisibleCells(Set entries);

    void updatePathSteps(Set entries);

    void updateTargets(List entries);

    void updateHealth(List entries);

    void loadHeader(MapHeader mapHeader);

    void setLocalPlayerId(byte playerId);

    void setLocalSeat(byte seat);

    void buildBoard(List entries);

    void addUnits(List entries);

    void updateUnitVisibility(List entries);

    void showMessage(String message);

    void setGameClient(GameClient gameClient);

    void setMessageSource(ProtocolMessage messageSource);

    void enterLobby(String name, int maxPoints, byte maxUnits, byte seatCount);

    void setUnitDefinitions(List entities);

    void showResults(List stats, boolean showButton);

    void updateLobbyPlayers(List entries);

    void setSeatEntries(Map seatEntries);

    void updateLabels(List updates);

    void showNotice(byte type, String text);

    void updatePlayers(List types);

    void showBoard();

    void updateUnitModifiers(List entries);

    void updateTiles(List entries);

    void updateCities(List entries);

    void setItemGroups(List entries);

    boolean isExtendedMode();

    void setTerrainGroups(List entries);

    void updateTileOwners(List moves);

    void setModifiers(List entries);
}
