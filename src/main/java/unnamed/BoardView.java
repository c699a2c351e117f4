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

    void updateUnits(List list);

    void updateSelection(Set set);

    void clearSelection(Set set);

    void updateTiles(List list);

    void updateCities(List list);

    void loadHeader(MapHeader mapHeader);

    void setPhase(byte b);

    void setZoom(byte b);

    void updateArmies(List list);

    void updateFleets(List list);

    void updateRoutes(List list);

    void showMessage(String string);

    void showDialog(GameClient gameClient);

    void showPanel(ProtocolMessage protocolMessage);

    void showPopup(String string, int i, byte b, byte b2);

    void updateOverlays(List list);

    void updateLayer(List list, boolean i);

    void updateMarkers(List list);

    void applySettings(Map map);

    void updateLabels(List list);

    void showNotice(byte b, String string);

    void updateEffects(List list);

    void refresh();

    void updateHighlights(List list);

    void updateBorders(List list);

    void updateIcons(List list);

    void updateScores(List list);

    boolean isReady();

    void updateBadges(List list);

    void updateNotes(List list);

    void setModifiers(List list);
}
