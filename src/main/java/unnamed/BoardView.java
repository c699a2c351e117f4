package unnamed;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvotia.datastructures.MapHeader;

/**
 * Callbacks through which game data reaches a board display.
 */
public interface BoardView {

    /**
     * Ten fixed colours given as packed RGB integers.
     */
    public static final Color[] palette = {new Color(16742263), new Color(16757760), new Color(16776960), new Color(12254976), new Color(4652975), new Color(1693439), new Color(2371327), new Color(8651007), new Color(16122111), new Color(15663104)};
    public static final String[] labels = {StringTable.get(-29585), StringTable.get(18248), StringTable.get(18262), StringTable.get(18273), StringTable.get(18284)};

    void updateUnits(List entries);

    void updateSelection(Set entries);

    void clearSelection(Set entries);

    void updateTiles(List entries);

    void updateCities(List entries);

    void loadHeader(MapHeader mapHeader);

    void setLocalPlayerId(byte playerId);

    void setLocalSeat(byte seat);

    void updateArmies(List entries);

    void updateFleets(List entries);

    void updateRoutes(List entries);

    void showMessage(String message);

    void setGameClient(GameClient gameClient);

    void setMessageSource(ProtocolMessage messageSource);

    void enterLobby(String name, int maxPoints, byte maxUnits, byte seatCount);

    void setUnitDefinitions(List entities);

    void showResults(List stats, boolean showButton);

    void updateMarkers(List entries);

    void setSeatEntries(Map seatEntries);

    void updateLabels(List updates);

    void showNotice(byte type, String text);

    void updatePlayers(List types);

    void refresh();

    void updateHighlights(List entries);

    void updateBorders(List entries);

    void updateIcons(List entries);

    void updateScores(List entries);

    boolean isExtendedMode();

    void updateBadges(List entries);

    void updateNotes(List moves);

    void setModifiers(List entries);
}
