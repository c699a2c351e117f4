package unnamed;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.swing.event.ChangeListener;

public class GameScreen2
implements GameListener,
MouseListener,
MouseMotionListener,
KeyListener,
ActionListener,
ChangeListener {
    public static boolean enabled = SystemClock.enabled;
    private static boolean firstRun = true;
    private static final String[] pairLabels = new String[]{StringTable.get(-15708), StringTable.get(-15697)};
    private static final String[] sideLabels = new String[]{StringTable.get(-15688), StringTable.get(-15673), StringTable.get(-15658), StringTable.get(-15644), StringTable.get(-15630), StringTable.get(-15614)};
    private static final String[] tileSetNames = new String[]{StringTable.get(-31178), StringTable.get(2498), StringTable.get(-31146), StringTable.get(-31121), StringTable.get(-31085), StringTable.get(-31067), StringTable.get(-31049)};
    private static final String[] tileExtensions = new String[]{StringTable.get(2524), StringTable.get(2524), StringTable.get(2540), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524)};
    private static final String[] markerNames = new String[]{StringTable.get(-17448), StringTable.get(-17451), StringTable.get(18603), StringTable.get(-17454), StringTable.get(-17469), StringTable.get(1936)};
    private static final byte[][] variantTable = new byte[][]{{8, 1, 7}, {2, 3, 9}, {4, 5, 6}, {7, 8, 1}, {3, 9, 2}, {6, 4, 5}};
    private static final String[] edgeNames = new String[]{StringTable.get(2419), StringTable.get(2425), StringTable.get(11591), StringTable.get(2458), StringTable.get(2442), StringTable.get(18615)};
    private static final int[][] edgeFlags = new int[][]{new int[6], new int[6], new int[6], new int[6], new int[6], new int[6], new int[6]};
    private Game game;
    private Container container;
    private Map infoMap;
    private LinkedHashMap tiles;
    private Sprite maskSprite;
    private int halfWidth;
    private int halfHeight;
    private Sprite[][] tileSprites;
    private Sprite[][] edgeSprites;
    private Widget[] markers;
    private Sprite[] colorIcons;
    private Widget highlight;
    private byte localPlayer = -1;
    private byte activePlayer;
    private MiniMap miniMap;
    private Widget boardLayer;
    private TextBox statusText;
    private boolean busy;
    private Sprite[] markerSprites;
    private Set selectedSet = new java.util.HashSet();
    private PathOverlay cursor;
    private static int[] layerOffsets;

    private final void addFrameImages() {
        Sprite sprite = this.game.loadSprite(StringTable.get(-25177));
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 - 5, sprite.getHeight((ImageObserver)null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 - 5, sprite.getHeight((ImageObserver)null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 269, sprite.getHeight((ImageObserver)null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 269, sprite.getHeight((ImageObserver)null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 279, sprite.getHeight((ImageObserver)null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 279, sprite.getHeight((ImageObserver)null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 478, sprite.getHeight((ImageObserver)null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 478, sprite.getHeight((ImageObserver)null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 490, sprite.getHeight((ImageObserver)null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 490, sprite.getHeight((ImageObserver)null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 765, sprite.getHeight((ImageObserver)null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 765, sprite.getHeight((ImageObserver)null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 777, sprite.getHeight((ImageObserver)null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight((ImageObserver)null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight((ImageObserver)null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight((ImageObserver)null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight((ImageObserver)null) / 2 + 42, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight((ImageObserver)null) / 2 + 42, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight((ImageObserver)null) / 2 + 176, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight((ImageObserver)null) / 2 + 176, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight((ImageObserver)null) / 2 + 190, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight((ImageObserver)null) / 2 + 190, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight((ImageObserver)null) / 2 + 301, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight((ImageObserver)null) / 2 + 301, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight((ImageObserver)null) / 2 + 314, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight((ImageObserver)null) / 2 + 314, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight((ImageObserver)null) / 2 + 558, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight((ImageObserver)null) / 2 + 558, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight((ImageObserver)null) / 2 + 571, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight((ImageObserver)null) / 2 + 571, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 777, sprite.getHeight((ImageObserver)null) / 2 + 677, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight((ImageObserver)null) / 2 + 677, null);
        Sprite sprite2 = this.game.loadSprite(StringTable.get(-16598));
        // Placed relative to the container's right edge, so it moves with the window width.
        this.addImage(3000001, sprite2, null, StringTable.get(-24183), this.container.getWidth() - 220 + sprite2.getWidth(null) / 2, 55 + sprite2.getHeight((ImageObserver)null) / 2, null);
    }

    private final void addImage(int n2, Sprite sprite, Sprite sprite2, String string, int n3, int n4, String string2) {
        ImageWidget imageWidget = new ImageWidget(n2, sprite, sprite2, null, string2);
        imageWidget.setParent(string);
        imageWidget.setBounds(new Bounds(n3, n4));
        this.container.add(imageWidget);
    }

    private final void addNamedImage(int n2, String string, Sprite sprite, Sprite sprite2, String string2, int n3, int n4, String string3) {
        ImageWidget imageWidget = new ImageWidget(n2, string, sprite, sprite2, null, string3);
        imageWidget.setParent(string2);
        imageWidget.setBounds(new Bounds(n3, n4));
        this.container.add(imageWidget);
    }

    /**
     * Each layer is created before find is called on it, and parent layers before their children.
     * Child layers need an existing parent name.
     */
    private final void initLayers() {
        this.markers = new Widget[0];
        this.container.createLayer(StringTable.get(-25708));
        this.boardLayer = this.container.find(StringTable.get(-25708));
        this.container.createLayer(StringTable.get(-22024));
        this.container.createChildLayer(StringTable.get(-17510), StringTable.get(-25708));
        this.container.createChildLayer(StringTable.get(-17497), StringTable.get(-22024));
        this.container.find(StringTable.get(-17510)).setBounds(new Bounds(0, 0));
        this.container.find(StringTable.get(-17497)).setBounds(new Bounds(0, 0));
        TextBox textBox = new TextBox(StringTable.get(-21977), 3000000, StringTable.get(-20805), 24, 1, Color.BLACK, Color.WHITE, 0);
        textBox.setBounds(new Bounds(0, 390, 323, 0.0f, 0.0f, 0, false));
        this.container.add(textBox);
        TextBox textBox2 = new TextBox(StringTable.get(-21965), 3000000, StringTable.get(-16624), 24, 1, Color.BLACK, Color.WHITE, 0);
        textBox2.setBounds(new Bounds(0, 390, 323, 0.0f, 0.0f, 0, false));
        this.container.add(textBox2);
        this.statusText = new TextBox(StringTable.get(-16610), 3000000, "", 14, 1, Color.WHITE, Color.BLACK, this.container.getWidth() / 2);
        this.statusText.setParent(StringTable.get(-22024));
        this.statusText.setBounds(new Bounds(0, 504, 45 + this.statusText.getHeight() / 2, 1.0f, 0.0f, 0, false));
        this.container.add(this.statusText);
        // This is sized after statusText, so statusText must be built first.
        Button button = new Button(2999999, null, Color.BLACK, new Rectangle(this.container.getWidth() / 2, this.statusText.getHeight() + 4));
        button.setParent(StringTable.get(-16610));
        button.setBounds(new Bounds(0, 0, 0, 1.0f, 0.0f, -128, false));
        this.container.add(button);
        Button button2 = new Button(3000000, StringTable.get(-22001), Color.GREEN, new Rectangle(20, 20));
        button2.setParent(StringTable.get(-22024));
        this.container.add(button2);
    }

    /**
     * Each target has its cell widget rebuilt. The mask is re-added only if one was removed. The
     * old edge widgets are dropped before new edges are added.
     */
    public void setTargets(List list) {
        for (SeatLocation seatLocation : (List<SeatLocation>)list) {
            Tile tile = (Tile)this.tiles.get(seatLocation.position);
            tile.state = seatLocation.seat;
            this.container.remove(tile.position.x + StringTable.get(1966) + tile.position.y);
            boolean bl2 = this.container.remove(tile.position.x + StringTable.get(1966) + tile.position.y + StringTable.get(31545));
            // The result of the mask removal is passed on so the cell keeps its mask only if it
            // had one.
            this.placeTile(seatLocation, this.tileSprites, bl2);
            this.container.refresh();
            this.addLabelsFor(tile);
            this.addEdgeSprites(tile);
        }
        this.container.refresh();
    }

    /**
     * Rebuilds the whole board from list, showing a progress bar meanwhile. The order matters:
     * sprites must load before tiles are placed, neighbours must be linked before assignColors,
     * and markerSprites must exist before createMarker.
     */
    public void setRoutes(List list) {
        int n2;
        long l2;
        TextBox textBox = new TextBox(3000000, StringTable.get(-16820), 36, 1, Color.WHITE);
        textBox.setBounds(new Bounds(504, 345));
        this.container.add(textBox);
        Widget progressFrame = new Button(3000001, null, Color.WHITE, new Rectangle(252, 50), true);
        progressFrame.setBounds(new Bounds(504, 345 + textBox.getHeight() + progressFrame.getHeight()));
        this.container.add(progressFrame);
        Widget progressBar = new Button(3000000, null, Color.BLUE, new Rectangle(252, 50));
        progressBar.setBounds(new Bounds(0, 504, 345 + textBox.getHeight() + progressBar.getHeight(), 1.0f, 0.0f, -1, false, new Rectangle(-126, -25, 252, 50)));
        this.container.add(progressBar);
        // Progress step per entry, computed from the size before the border cells are added.
        // Example: 1000 entries gives about 0.24 px each, so the bar shrinks from 252 px by that
        // much per entry. It is redrawn only every 100 entries.
        double d2 = 252.0 / ((double)list.size() * 1.05);
        this.tiles = new LinkedHashMap();
        this.container.clearLayer(StringTable.get(-25708));
        this.container.createChildLayer(StringTable.get(-16809), StringTable.get(-25708));
        this.container.createChildLayer(StringTable.get(-21919), StringTable.get(-25708));
        this.container.find(StringTable.get(-21919)).setBounds(new Bounds(0, 0));
        this.container.createChildLayer(StringTable.get(-21385), StringTable.get(-25708));
        this.container.find(StringTable.get(-21385)).setBounds(new Bounds(0, 0));
        this.container.find(StringTable.get(-25708)).setBounds(new Bounds(0, 0, 0, 1.0f, 0.0f, 0, false));
        this.maskSprite = Sprite.wrap(new BufferedImage(this.halfWidth << 1, this.halfHeight << 1, 2));
        this.maskSprite = this.drawHexMask(this.maskSprite);
        this.loadSprites();
        l2 = 0L;
        // Width of the ring of filler cells (seat 5) around the board. For a 10x10 board it adds
        // 14 * 14 - 100 = 96 cells.
        int n3 = 2;
        List borderCells = new LinkedList<Object>();
        // a ring of filler cells around the board
        for (int i2 = -n3; i2 < this.game.getBoard().xSize + n3; ++i2) {
            for (n2 = -n3; n2 < this.game.getBoard().ySize + n3; ++n2) {
                if (i2 >= 0 && n2 >= 0 && i2 < this.game.getBoard().xSize && n2 < this.game.getBoard().ySize) continue;
                borderCells.add(new SeatLocation(this.toIsoGrid(i2, n2), (byte)5));
            }
        }
        list.addAll(borderCells);
        for (SeatLocation seatLocation : (List<SeatLocation>)list) {
            Tile tile = new Tile(seatLocation.position.x, seatLocation.position.y, seatLocation.seat);
            // Only entries not in the border list are stored in tiles. Every entry is still placed
            // with a mask.
            if (!borderCells.contains(tile)) {
                this.tiles.put(tile.position, tile);
            }
            this.placeTile(seatLocation, this.tileSprites, true);
            if (l2 % 100L == 0L) {
                progressBar.setBounds(new Bounds(0, 504, 345 + textBox.getHeight() + progressBar.getHeight(), 1.0f, 0.0f, -1, false, new Rectangle(-126, -25, (int)(252.0 - (double)l2 * d2), 50)));
            }
            ++l2;
        }
        this.container.refresh();
        this.markers = new Widget[20];
        this.markerSprites = new Sprite[6];
        for (n2 = 0; n2 < 6; ++n2) {
            this.markerSprites[n2] = this.game.loadSprite(StringTable.get(-16794) + markerNames[n2] + StringTable.get(17601));
        }
        for (n2 = 0; n2 < this.markers.length; ++n2) {
            // All 20 markers start at grid (0, 0). They use markerSprites[0], so they must come
            // after the sprite loop above.
            this.markers[n2] = this.createMarker((Tile)this.tiles.get(new Point(0, 0)), Color.BLUE, n2, this.game.getPlayer().colorIndex);
        }
        this.cursor = this.createCursor(StringTable.get(-16767), StringTable.get(-25708), 1500002, BoardView.colors[3]);
        for (Tile tile : (Collection<Tile>)this.tiles.values()) {
            this.findNeighbors(tile);
        }
        this.assignColors();
        this.container.removeWidget(progressBar);
        this.container.removeWidget(progressFrame);
        this.container.removeWidget(textBox);
        this.container.find(StringTable.get(-25708)).setBounds(new Bounds(this.halfWidth, this.halfHeight));
        this.container.find(StringTable.get(-16809)).setBounds(new Bounds(0, 0));
        // Needs tile (0, 0) in tiles. The icon and overlay below attach to it by name.
        this.highlight = this.createHighlight((Tile)this.tiles.get(new Point(0, 0)), Color.RED, (byte)0, StringTable.get(-16751));
        Widget highlightIcon = new ImageWidget(2000000, this.game.loadSprite(StringTable.get(-16735)), null, null, null);
        highlightIcon.setParent(StringTable.get(-16751));
        highlightIcon.setBounds(new Bounds(0, -20));
        this.container.add(highlightIcon);
        Widget highlightOverlay = new ImageWidget(2000003, this.game.loadSprite(StringTable.get(-16694)), null, null, null);
        highlightOverlay.setParent(StringTable.get(-16751));
        highlightOverlay.setBounds(new Bounds(0, -20));
        this.container.add(highlightOverlay);
        this.miniMap = new MiniMap(3000001, this.game.getBoard(), this.tiles, this.infoMap, this.game, this.localPlayer, this.activePlayer);
        this.miniMap.setParent(StringTable.get(-24183));
        this.miniMap.setBounds(new Bounds(this.container.getWidth() - 217 + this.miniMap.getWidth() / 2, 63 + this.miniMap.getHeight() / 2));
        this.container.add(this.miniMap);
        this.colorIcons = new Sprite[BoardView.colors.length];
        for (n2 = 0; n2 < BoardView.colors.length; ++n2) {
            this.colorIcons[n2] = this.game.loadSprite(StringTable.get(-16654) + n2 + StringTable.get(17601));
        }
        this.container.createChildLayer(StringTable.get(-21944), StringTable.get(-25708));
        this.container.find(StringTable.get(-21944)).setBounds(new Bounds(0, 0));
    }

    private final PathOverlay createCursor(String string, String string2, int n2, Color color) {
        PathOverlay pathOverlay = new PathOverlay(string, n2, color);
        pathOverlay.setParent(string2);
        // outline of one hexagonal cell
        HashSet hashSet = new HashSet();
        hashSet.add(new Line2D.Double(0.0, - this.halfHeight, this.halfWidth, - this.halfHeight / 2));
        hashSet.add(new Line2D.Double(this.halfWidth, - this.halfHeight / 2, this.halfWidth, this.halfHeight / 2));
        hashSet.add(new Line2D.Double(this.halfWidth, this.halfHeight / 2, 0.0, this.halfHeight));
        hashSet.add(new Line2D.Double(0.0, this.halfHeight, - this.halfWidth, this.halfHeight / 2));
        hashSet.add(new Line2D.Double(- this.halfWidth, this.halfHeight / 2, - this.halfWidth, - this.halfHeight / 2));
        hashSet.add(new Line2D.Double(- this.halfWidth, - this.halfHeight / 2, 0.0, - this.halfHeight));
        pathOverlay.setLines(hashSet);
        this.container.add(pathOverlay);
        return pathOverlay;
    }

    /**
     * Seven tile sets, each with nine numbered variants. File names are 1-based while array
     * indices are 0-based. An edge sprite loads only where edgeFlags is non-negative; with the
     * all-zero flags shown, all six load.
     */
    private final void loadSprites() {
        this.tileSprites = new Sprite[7][];
        this.edgeSprites = new Sprite[7][];
        for (int i2 = 0; i2 < this.tileSprites.length; ++i2) {
            this.tileSprites[i2] = new Sprite[9];
            for (int i3 = 0; i3 < 9; ++i3) {
                this.tileSprites[i2][i3] = this.game.loadSprite(StringTable.get(-31225) + tileSetNames[i2] + StringTable.get(2479) + (i3 + 1) + StringTable.get(2510) + tileExtensions[i2]);
            }
            this.edgeSprites[i2] = new Sprite[6];
            for (int i4 = 0; i4 < 6; ++i4) {
                if (edgeFlags[i2][i4] < 0) continue;
                this.edgeSprites[i2][i4] = this.game.loadSprite(StringTable.get(-31314) + tileSetNames[i2] + StringTable.get(2479) + edgeNames[i4] + StringTable.get(2510) + tileExtensions[i2]);
            }
        }
    }

    /**
     * Splits the board into connected groups of same-player tiles. Each group's first tile gets a
     * random state 1..8, and the rest get position-based variants through floodAssign. Edge
     * sprites are added only after every state is set, because addEdgeSprites compares neighbours.
     */
    private final void assignColors() {
        ArrayList<Tile> arrayList = new ArrayList<Tile>();
        ArrayList<List> arrayList2 = new ArrayList<List>();
        for (Tile tile : (Collection<Tile>)this.tiles.values()) {
            if (arrayList.contains(tile)) continue;
            ArrayList<Tile> arrayList3 = new ArrayList<Tile>();
            // A new Random is created for every group seed. The value is 1 + nextInt(8), so always
            // 1..8.
            tile.state = (byte)(1 + new Random().nextInt(8));
            this.setTileSprite(tile);
            arrayList.add(tile);
            arrayList3.add(tile);
            this.floodAssign(tile, arrayList3, arrayList);
            arrayList2.add(arrayList3);
        }
        // Done in a second pass so that no edge is drawn against a neighbour whose group has not
        // been filled yet.
        for (List list : arrayList2) {
            for (Object object : list) {
                this.addEdgeSprites((Tile)object);
            }
        }
        this.container.refresh();
    }

    /**
     * Removes the six per-direction edge widgets of a cell, so addEdgeSprites can rebuild them
     * without duplicates.
     */
    private final void addLabelsFor(Tile tile) {
        for (int i2 = 0; i2 < 6; ++i2) {
            this.container.remove(StringTable.get(-30896) + tile.position.x + StringTable.get(1966) + tile.position.y + StringTable.get(1966) + i2);
        }
    }

    /**
     * Adds one edge sprite per neighbour owned by a different player. It does nothing unless the
     * cell widget "x<sep>y" exists. Neighbours of the same player never get an edge.
     */
    private final void addEdgeSprites(Tile tile) {
        for (Tile tile2 : (Collection<Tile>)tile.properties.values()) {
            Widget widget = this.container.find(tile.position.x + StringTable.get(1966) + tile.position.y);
            if (widget == null || tile2.player == tile.player) continue;
            int n2 = HexGrid.directionOf(tile.position, tile2.position);
            if (n2 == -1) {
                throw new RuntimeException(StringTable.get(-30934) + tile.position + StringTable.get(-30928) + tile2.position + StringTable.get(-30917));
            }
            // The entry stays null when edgeFlags marks that direction negative in loadSprites, so
            // the null check is required. MoveRules can also veto the edge.
            if (this.edgeSprites[tile.player - 1][n2] == null || !MoveRules.isAllowed(tile, tile2)) continue;
            // The name ends in the direction, and addLabelsFor removes widgets by that same
            // pattern. Both must be changed together.
            ImageWidget imageWidget2 = new ImageWidget(this.computeIndex(tile.position.x, tile.position.y, tile.player, n2, tile2), StringTable.get(-30896) + tile.position.x + StringTable.get(1966) + tile.position.y + StringTable.get(1966) + n2, this.edgeSprites[tile.player - 1][n2], null, null, null);
            imageWidget2.setParent(widget.getName());
            imageWidget2.setBounds(new Bounds(0, 0));
            this.container.insert(imageWidget2);
        }
    }

    /**
     * Needs player in 1..7 and state in 1..9, or the sprite lookup goes out of range. Cells with
     * no widget are skipped without error.
     */
    private final void setTileSprite(Tile tile) {
        ImageWidget imageWidget = (ImageWidget)this.container.find(tile.position.x + StringTable.get(1966) + tile.position.y);
        if (imageWidget != null) {
            imageWidget.setSprite(this.tileSprites[tile.player - 1][tile.state - 1]);
        }
    }

    /**
     * Recursive fill over neighbours owned by the same player. A tile is skipped once it is in
     * either list, so each tile gets a variant only once. Tiles of other players are left as they
     * are.
     */
    private final void floodAssign(Tile tile, List list, List list2) {
        for (Tile tile2 : (Collection<Tile>)tile.properties.values()) {
            if (tile2.player != tile.player || list.contains(tile2) || list2.contains(tile2)) continue;
            tile2.state = this.variantFor(tile, tile2);
            this.setTileSprite(tile2);
            list.add(tile2);
            list2.add(tile2);
            this.floodAssign(tile2, list, list2);
        }
    }

    // Sprite variant chosen from the cell's grid position, so that neighbouring cells differ
    private final byte variantFor(Tile tile, Tile tile2) {
        Point point = this.screenToGrid(tile2.position.x, tile2.position.y);
        int n2 = point.x;
        int n3 = point.y;
        // The +300 and +600 keep the remainder non-negative for grid coordinates down to -300 and
        // -600. For example x -2 gives 298 % 3 = 1. The pattern repeats every 3 columns and every
        // 6 rows.
        int n4 = (n2 + 300) % 3;
        int n5 = (n3 + 600) % 6;
        return variantTable[n5][n4];
    }

    /**
     * Fills tile.properties with the existing neighbours, keyed by direction. Of the 3x3 offsets,
     * the centre and two opposite corners are skipped, which leaves six. Cells missing from tiles
     * are simply not linked.
     */
    private final void findNeighbors(Tile tile) {
        int n2 = tile.position.x;
        int n3 = tile.position.y;
        for (int i2 = -1; i2 <= 1; ++i2) {
            for (int i3 = -1; i3 <= 1; ++i3) {
                // these three offsets are not hex neighbours
                if ((i2 != -1 || i3 != 1) && (i2 != 0 || i3 != 0) && (i2 != 1 || i3 != -1)) {
                    Tile tile2 = (Tile)this.tiles.get(new Point(n2 + i2, n3 + i3));
                    if (tile2 != null) {
                        byte by = (byte)HexGrid.directionOf(tile.position, tile2.position);
                        // directionOf gives -1 for a pair that is not adjacent. That would mean
                        // the offset filter and HexGrid disagree, so it fails loudly instead of
                        // storing key -1.
                        if (by == -1) {
                            throw new RuntimeException(StringTable.get(-30934) + tile.position + StringTable.get(-30928) + tile2.position + StringTable.get(-30917));
                        }
                        tile.properties.put(by, tile2);
                    }
                }
            }
        }
    }

    private final Widget createHighlight(Tile tile, Color color, byte by, String string) {
        HexMarker hexMarker = new HexMarker(1500002, string, color);
        hexMarker.setParent(StringTable.get(-25708));
        this.container.add(hexMarker);
        return hexMarker;
    }

    private final Widget createMarker(Tile tile, Color color, int n2, byte by) {
        ImageWidget imageWidget = new ImageWidget(2000012, StringTable.get(-16832) + n2, this.markerSprites[0], null, null, null);
        ImageWidget imageWidget2 = new ImageWidget(1500000, StringTable.get(-21907) + n2, this.game.loadSprite(StringTable.get(-21897) + by + StringTable.get(17601)), null, null, null);
        imageWidget2.setParent(imageWidget.getName());
        imageWidget2.setBounds(new Bounds(0, 0));
        imageWidget.setParent(StringTable.get(-25708));
        this.container.add(imageWidget);
        this.container.add(imageWidget2);
        return imageWidget;
    }

    // Paints a black hexagon onto the given sprite and returns the loaded mask sprite
    private final Sprite drawHexMask(Sprite sprite) {
        int[] arrn = new int[6];
        arrn[1] = 37;
        arrn[2] = 37;
        arrn[4] = -37;
        arrn[5] = -37;
        int[] arrn2 = arrn;
        int[] arrn3 = new int[]{-26, -13, 12, 25, 12, -13};
        for (int i2 = 0; i2 < arrn2.length; ++i2) {
            arrn2[i2] = arrn2[i2] + this.halfWidth;
            arrn3[i2] = arrn3[i2] + this.halfHeight;
        }
        Polygon polygon = new Polygon(arrn2, arrn3, 6);
        Graphics graphics = sprite.getImage().getGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillPolygon(polygon);
        return this.game.loadSprite(StringTable.get(-16870));
    }

    /**
     * The cell widget is named "x<sep>y". Its mask gets the same name plus a suffix and goes into
     * a separate child layer. seat must be 1..7 for the sprite row.
     */
    private final void placeTile(SeatLocation seatLocation, Sprite[][] arrsprite, boolean bl2) {
        Point2D.Double double_ = this.gridToPixel(seatLocation.position);
        ImageWidget imageWidget = new ImageWidget(this.cellIndex(seatLocation.position.x, seatLocation.position.y, seatLocation.seat), seatLocation.position.x + StringTable.get(1966) + seatLocation.position.y, arrsprite[seatLocation.seat - 1][0], null, null, StringTable.get(-21787));
        imageWidget.setBounds(new Bounds((int)double_.x, (int)double_.y));
        imageWidget.setParent(StringTable.get(-25708));
        this.container.insert(imageWidget);
        if (bl2) {
            ImageWidget imageWidget2 = new ImageWidget(1500000, seatLocation.position.x + StringTable.get(1966) + seatLocation.position.y + StringTable.get(31545), this.maskSprite, null, null, null);
            imageWidget2.setBounds(new Bounds(0, (int)double_.x, (int)double_.y, 1.0f, 0.0f, -1, false));
            imageWidget2.setParent(StringTable.get(-21919));
            this.container.insert(imageWidget2);
        }
    }

    // Drawing order of a cell: by its diagonal position, shifted per layer type
    public int cellIndex(int n2, int n3, int n4) {
        int n5 = n3 + n2;
        int n6 = n3 - n2;
        int n7 = this.game.getBoard().xSize;
        int n8 = n7 * 10 * n6 + n5;
        // Layer type 6 is shifted down by 20 * xSize * xSize so it sorts ahead of the cells around
        // it (2000 for xSize 10). layerOffsets is only read when n4 is not 6. Values outside
        // 1..layerOffsets.length get no shift.
        if (n4 == 6) {
            n8 += -20 * n7 * n7;
        } else if (n4 >= 1 && n4 <= layerOffsets.length) {
            n8 += layerOffsets[n4 - 1] * n7;
        }
        return n8;
    }

}
