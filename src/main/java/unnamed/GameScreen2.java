/*
 * Runs a hex-grid board screen on the game's canvas: it builds the HUD and board widgets, keeps
 * tiles keyed by grid point in cells and unit groups keyed by integer id in unitsById, and turns
 * server updates and user input into widget changes and outgoing requests. enter must run first,
 * since it creates the collections and calls buildLayout. buildBoard must then fill cells before
 * any tile, position, path or visibility update, because those look tiles up there. Server notices
 * come through showNotice as a command byte plus a text argument; the start form of startGame
 * wires the mouse and key listeners and the range outlines. Selection state (selectedUnit, mode,
 * busy) is shared by the input handlers and the update methods, most of which lock on this. Each
 * request is one message with an integer code field and a child that holds two integers, handed to
 * the game client's send.
 */
package unnamed;

import java.applet.AudioClip;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GameScreen2 implements BoardModel, MouseListener, 
MouseMotionListener, KeyListener, ActionListener, ChangeListener {
	/**
	 * Copied from ClientContext.debug once, when the class loads, so a later change to that field
	 * is not seen here. It gates the debug keys in keyReleased, the id suffix in drawUnitDetails
	 * and the cell dump in mouseReleased.
	 */
	public static boolean debugMode = ClientContext.debug;
	/**
	 * Static, so every instance of this screen shares it and the setting outlives a single screen.
	 * buildBottomBar reads it to pick the speaker sprite names and to freeze or unfreeze the sound
	 * player, and actionPerformed flips it.
	 */
	private static boolean soundOn = true;
	/**
	 * Two entries, chosen by pieceArtPath's secondary flag: index 0 for the main piece image in
	 * drawUnitDetails and index 1 for the smaller images of the item group drawn after it.
	 */
	private static final String[] artSuffixes = { StringTable.get(-15708), StringTable.get(-15697)};
	/**
	 * Six art names indexed directly by a piece code in pieceArtPath. A code outside 0..5 throws
	 * ArrayIndexOutOfBoundsException, so the priority bytes of unit kinds and item groups must
	 * stay in that range.
	 */
	private static final String[] pieceArtNames = { StringTable.get(-15688), StringTable.get(-15673), StringTable.get(-15658), StringTable.get(-15644), StringTable.get(-15630), StringTable.get(-15614)};
	/**
	 * Parallel to pieceArtNames: the same piece code picks its label key here and its art name
	 * there. drawUnitDetails uses the label as the image widget's name, and showTooltip strips the
	 * shared prefix off that name again.
	 */
	private static final String[] pieceLabelKeys = { StringTable.get(-15598), StringTable.get(-15580), StringTable.get(-15562), StringTable.get(-15543), StringTable.get(-15524), StringTable.get(-15505)};
	/**
	 * Seven tile set names, one for each terrain value 1..7. loadSprites uses index terrain - 1 to
	 * build the rows of tileSprites and edgeSprites, so the order here fixes which terrain gets
	 * which art.
	 */
	private static final String[] tileSetNames = { StringTable.get(-31178), StringTable.get(2498), StringTable.get(-31146), StringTable.get(-31121), StringTable.get(-31085), StringTable.get(-31067), StringTable.get(-31049)};
	/**
	 * Suffix for each tile set, indexed the same way as tileSetNames. Six of the seven entries
	 * share one value and the third uses another, so only that set is loaded with a different
	 * ending.
	 */
	private static final String[] tileSetSuffixes = { StringTable.get(2524), StringTable.get(2524), StringTable.get(2540), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524)};
	/**
	 * Six entries, one per direction code. buildBoard loads faceImages[i] from hintKeys[i], and
	 * the path markers then pick faceImages by the direction 0..5 that TileRelation.direction
	 * returns for each step. Four of these keys are also the ones showPointer compares its pointer
	 * variant against.
	 */
	private static final String[] hintKeys = { StringTable.get(-17448), StringTable.get(-17451), StringTable.get(18603), StringTable.get(-17454), StringTable.get(-17469), StringTable.get(1936)};
	/**
	 * Tile sprite variants 1 to 9, read by variantFor with the grid row modulo 6 and the column modulo 3
	 * (row then column).
	 */
	private static final byte[][] variantTable = 
			{ 
					{8, 1, 7}, 							  
					{2, 3, 9}, 
					{4, 5, 6}, 
					{7, 8, 1}, 
					{3, 9, 2}, 
					{6, 4, 5}
					};
	/**
	 * Six direction names, used only by loadSprites when it builds edge sprite names. The index is
	 * the direction code 0..5 that addEdgeSprites later uses on edgeSprites.
	 */
	private static final String[] directionNames = { StringTable.get(2419), StringTable.get(2425), StringTable.get(11591), StringTable.get(2458), StringTable.get(2442), StringTable.get(18615)};
	/**
	 * Seven rows of six edge flags, all zero at class load. The rows match tileSetNames and tileSetSuffixes,
	 * and the columns match the six directions.
	 */
	private static final int[][] edgeFlags = 
			{
					new int[6], 
					new int[6], 
					new int[6], 
					new int[6], 
					new int[6], 
					new int[6], 
					new int[6]
					};
        
	/**
	 * Compared with a unit kind's name in hasSpecialEffect and updateUnitModifiers. Only the kind
	 * with this name can become engaged through the modifier that both methods check.
	 */
	private static final Object nullKey = StringTable.get(-15486);
	/**
	 * Compared with a unit kind's name in hasSpecialEffect, where it singles out a kind acting on
	 * a unit of the same owner, and in updateCursorIcon, where it picks its own hover icon in mode
	 * 1.
	 */
	private static final Object emptyKey = StringTable.get(-15476);
	/**
	 * Resting centre of the sliding chat panel, computed in buildBottomBar from the scroller's
	 * size. actionPerformed slides the panel between this point and a spot above the view.
	 */
	private int originX;
	private int originY;
	/**
	 * Nanotime at which the current animating phase began. actionPerformed ignores the end-turn
	 * command until more than 1000 ms have passed since this value, so a double click at a phase
	 * start is not sent.
	 */
	private long phaseStartTime = 0L;
	private Game game;
	private Container canvas;
	/**
	 * Synchronized wrapper around a HashMap from Integer unit id to UnitGroup. Iterating its
	 * values has to hold the map's own monitor, which updateCounter and collectPending do; single
	 * get and put calls are synchronized by the wrapper.
	 */
	private Map unitsById;
	/**
	 * Units owned by the local player, filled by addUnits and setLocalPlayerId. allUnitsReady
	 * checks only these, and startGame centres the view on the first one its iterator returns.
	 */
	private Set overlaySet;
	/**
	 * Tile for each grid point of the real board, kept in insertion order. The filler ring that
	 * buildBoard places is not stored, so findAt and findCellAt return null there.
	 */
	private LinkedHashMap cells;
	/**
	 * One mask sprite shared by every cell mask. placeTile and addCellMask place it, and
	 * updateVisibleCells removes a cell's copy by name once that cell becomes visible.
	 */
	private Sprite hexMask;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Indexed [terrain - 1][variant - 1]: seven rows of nine sprites, filled by loadSprites.
	 */
	private Sprite[][] tileSprites;
	/**
	 * Indexed [terrain - 1][direction]. An entry stays null where edgeFlags is negative, and
	 * addEdgeSprites skips a null entry.
	 */
	private Sprite[][] edgeSprites;
	/**
	 * Path preview markers. The array is empty until buildBoard creates 20, and index 0 marks the
	 * destination cell of the previewed path.
	 */
	private Widget[] pathSteps;
	/**
	 * One sprite per palette colour, loaded in buildBoard; addReachMarker uses entry 3.
	 */
	private Sprite[] images;
	/**
	 * Created in startGame. In mode 0 it outlines the cells the selected unit can reach;
	 * highlightPath sets its segments.
	 */
	private PathOverlay moveRangeOutline;
	/**
	 * Highlight widget created in buildBoard at tile (0, 0). changePhase and selectTile re-place
	 * it with a zero-duration Bounds.
	 */
	private Widget cursor;
	/**
	 * Stays -1 until setLocalPlayerId runs. Ownership checks throughout compare unit owner ids
	 * against it, so before that call no unit counts as the local player's.
	 */
	private byte localPlayerId = -1;
	/**
	 * Set by setLocalSeat. It also indexes BoardView.palette for the ring colour in
	 * drawSelectionRing, so it must be a valid palette index.
	 */
	private byte localTeamId;
	private MiniMap miniMap;
	private boolean enabled;
	private int offsetX;
	private int offsetY;
	/**
	 * Board scale factor. The debug minus and plus keys halve and double it, and updateView,
	 * sendIfVisible and centerOn multiply grid pixels by it before adding the offsets.
	 */
	private float zoom = 1.0F;
	/**
	 * The board group widget, found in initLayers. updateView moves it to offsetX, offsetY and
	 * scales it by zoom.
	 */
	private Widget boardLayer;
	private LabelBox greenButton;
	private LabelBox whiteButton;
	/**
	 * Anchor point for greenButton and whiteButton. layoutPanel and changePhase place the green
	 * button relative to it.
	 */
	private Point center = new Point(1002, 609);
	private LabelBox endTurnButton;
	private TextBox countLabel;
	/**
	 * Starts true in enter. While it is set, changePhase lays out the green bar, clears the
	 * selection and shows the phase banners; setPaused can clear it.
	 */
	private boolean paused;
	/**
	 * Cleared by showResult and by the deactivating form of setActiveState. While false, clicks,
	 * the cycle buttons and every key after the debug block are ignored.
	 */
	private boolean active;
	private UnitGroup selectedUnit;
	/**
	 * Phase number set by changePhase. Mode 0 works from the unit's path nodes (moving) and mode 1
	 * from its targets list; showDamage also checks for 2.
	 */
	private byte mode;
	/**
	 * When true, hovering records the unit under the pointer through setHeldPiece, and selectTile
	 * shows the selected unit's details.
	 */
	private boolean dragging;
	/**
	 * Gates the end-turn command and the restart of phaseStartTime in changePhase. setAnimating
	 * also moves the end-turn button when it changes.
	 */
	private boolean animating;
	/**
	 * Set when a press starts on a unit, outside the board or with the right button. While it is
	 * set, dragging does not pan; mouseMoved clears it once the pointer is more than 20 px from
	 * anchor, and mouseReleased clears it.
	 */
	private boolean locked;
	/**
	 * Last pointer position, updated on every move. Dragging pans by the difference from it, and
	 * updatePathSteps uses it to find the cell under the pointer.
	 */
	private int anchorX;
	private int anchorY;
	/**
	 * Point of the last left press that landed on a unit; mouseMoved measures the 20 px unlock
	 * distance from it.
	 */
	private Point2D anchor;
	private boolean rightPressed;
	/**
	 * Path the markers showed last time. A step whose PathNode is the same object at the same
	 * index is not drawn again.
	 */
	private List pendingList;
	/**
	 * While true, the path preview and the phase overlays are not drawn. changePhase resets it to
	 * false.
	 */
	private boolean busy;
	/**
	 * Cell under the last press. A release acts only when it lands on this same cell, which makes
	 * each action a press and release on one cell.
	 */
	private Tile hovered;
	/**
	 * Receives every unit that collectPending gathers; changePhase clears it.
	 */
	private Queue eventQueue;
	/**
	 * Units that advancePending cycles through. collectPending refills it when it is empty, and
	 * changePhase clears it on each phase change.
	 */
	private List waitingUnits;
	private boolean firstBatch = true;
	private TextInput inputField;
	private boolean inputOpen = false;
	private boolean overlayShown = false;
	private boolean pinned = false;
	/**
	 * Full opacity value passed to the alpha effects and placements.
	 */
	private final int maxAlpha = 255;
	private int leftX;
	private int messageListY;
	private int rightX;
	private int bottomY;
	private ScrollPane messageList;
	/**
	 * Visible board area in canvas pixels, replaced in buildLayout. Points outside it count as HUD
	 * for hover, clicks and visibility tests.
	 */
	private Rectangle bounds = new Rectangle();
	private LabelBox bottomPanel;
	private LabelBox rightButton;
	private Sprite[] faceImages;
	private int[] stepOffsetX;
	private int[] stepOffsetY;
	/**
	 * Ten slots for the keys 0 to 9. Ctrl plus a digit stores the current selection in a slot, and
	 * the digit alone recalls it.
	 */
	private UnitGroup[] hotkeyUnits = new UnitGroup[10];
	private AudioClip backgroundMusic;
	private ImageRow hoverPanel;
	private ChatPanel chatBox;
	private boolean panelDown;
	private ChatPanel console;
	/**
	 * City sprites keyed by their grid Point, so updateCities can update an existing city in
	 * place.
	 */
	private Map citySprites = new HashMap();
	/**
	 * Set by notice 18. When true, selectUnit reports each deselect and select to the server.
	 */
	private boolean reportSelection;
	/**
	 * Markers from queueMove that were not yet on screen. updateView resends them after each view
	 * change until they become visible.
	 */
	private List pendingMarkers = new ArrayList();
	/**
	 * Set when a left press lands on the log overlay while its input is open. It stops dragging
	 * from panning until the next release clears it.
	 */
	private boolean closed;
	private Frame frame;
	/**
	 * Debug toggle (Ctrl+F). While set, hovering and the digit keys mark every cell lying in
	 * debugDirection from the selected unit.
	 */
	private boolean directionOverlayShown;
	private int debugDirection;
	boolean helpVisible = true;
	/**
	 * Unit under the pointer while dragging is on. drawChildTiles outlines its cell in red, and
	 * setHeldPiece hides that outline before it changes.
	 */
	private UnitGroup selectedSlot;
	/**
	 * Unit whose details panel is shown. updateHealth redraws the panel when this unit's health
	 * changes.
	 */
	private UnitGroup hoverUnit;
	/**
	 * Units seen in the last position batch. updateUnitPositions compares it with the new batch to
	 * find the units that dropped out.
	 */
	private Set activeUnits = new HashSet();
	private NamedResourceCache soundPlayer;
	/**
	 * Units retired by removeUnit. changePhase pops them and removes the widgets of those with no
	 * units left.
	 */
	private Stack deadUnits;
	/**
	 * True until the first Enter. The saved chat text is copied into the input field only once.
	 */
	private boolean first = true;
	private boolean gameOver;
	private PathOverlay midRangeOutline;
	private PathOverlay outerRangeOutline;
	/**
	 * Nanotime of the last applied phase change. handleCellClick ignores clicks within 2 s of it.
	 */
	private long lastMoveTime;
	private PathOverlay pathEndOutline;
	private PathOverlay innerRangeOutline;
	private TextBox cycleLabel;
	/**
	 * Position in waitingUnits. The cycle buttons step it before advancePending wraps it into
	 * range.
	 */
	private int cycleIndex;
	/**
	 * Per-terrain shifts for cellIndex and computeIndex, filled in the static block.
	 */
	private static int[] cornerOffsets;
	private static int[] edgeOffsets;

	/**
	 * Entry point of the screen. The collections are created before the layout is built, so every
	 * later call finds them.
	 */
	public void enter(final Game g) {
		game = g;

		frame = game.getFrame();
		soundPlayer = game.getSoundCache();
		deadUnits = new Stack();
		unitsById = Collections.synchronizedMap(new HashMap());
		overlaySet = new HashSet();
		eventQueue = new LinkedBlockingQueue();
		waitingUnits = new ArrayList();
		pendingList = new ArrayList();

		// Four flags start true and only enabled starts false. startGame sets enabled, and until
		// then mouse clicks and view updates are ignored.
		paused = true;
		dragging = true;
		animating = true;
		active = true;
		enabled = false;
                BackgroundOverlay.setBackgroundEnabled(true);
                BackgroundOverlay.setDrawingSuppressed(false);

		// The game is reset before the layout is built on its canvas.
		game.reset();
		buildLayout();
	}

	/**
	 * Order matters: images must be loaded before the controls and frames that ask for sprites,
	 * and buildBottomBar creates the layer that buildHud and the later widgets are placed on.
	 */
	private final void buildLayout() {
		// The canvas is made interactive and cleared first, so no widgets from earlier use remain
		// under the new layout.
		canvas = game.getCanvas();

		canvas.setInteractive(true);
		canvas.removeAll();
		cellWidth = 36;
		cellHeight = 25;
		// Six per-direction pixel offsets for a 36x25 cell, as pairs with stepOffsetY. With integer
		// division they are (18,12), (-18,12), (-36,0), (-18,-12), (18,-12), (36,0), so the four
		// diagonal steps are half a cell each way and the two horizontal steps are a full cell
		// width.
		stepOffsetX = new int[] { cellWidth / 2, -cellWidth / 2, -cellWidth, -cellWidth / 2, cellWidth / 2, cellWidth };
		stepOffsetY = new int[] { cellHeight / 2, cellHeight / 2, 0, -cellHeight / 2, -cellHeight / 2, 0 };
		// Board viewport 781 wide and 647 high, starting below a 43 px top bar. buildBottomBar's
		// backdrop shape leaves open the same area, from x 781 and y 43.
		bounds = new Rectangle(0, 43, 781, 647);

		UnitSprite.loadImages(game);
		initLayers();
		buildFrames();
		buildBottomBar(true);
		buildHud();
	}

	/**
	 * Builds the log overlay (messageList), the chat input, a tooltip, a card and the help, info
	 * and optional log icons. Children name their parent, so messageList and the input field are
	 * added before the widgets that set them as parent.
	 */
	private final void buildHud() {
		messageList = new ScrollPane(3000000, game.getContext(), canvas, StringTable.get(-23255), 

				740, 85, game.getNavigator().getPanel());
		messageList.setMode(0);
		messageList.setTextColor(Color.WHITE);
		messageList.setFramed(false);
		messageList.setHandler(this);

		// messageList is placed by its centre: half its width from the left edge plus 2, and 116
		// px above the bottom edge plus half its height.
		leftX = 2 + messageList.getWidth() / 2;
		messageListY = canvas.getViewSize().height - 116 + messageList.getHeight() / 2;

		messageList.setBounds(new Bounds(leftX, messageListY));
		// The list fades to alpha 0 over 5000 ms after it appears; showOverlay and updateOverlay
		// later set its opacity again.
		messageList.addEffect(new AlphaEffect(5000, 0, false));
		canvas.addWidget(messageList);
		rightX = messageList.getWidth() / 2 + 10;
		bottomY = canvas.getViewSize().height - 18;
		inputField = canvas.createTextInput(3000001, StringTable.get(-23988), "", 15, 

				740, 24, new Bounds(0, rightX, bottomY, 1.0F, 0.0F, 0, false), true);

		// The navigator receives the input field. The field stays read-only until showOverlay
		// opens it with openInput.
		game.getNavigator().setInput(inputField);
		inputField.setEditable(false);
		game.getNavigator().addFormatter(chatFormatter());

		Tooltip tooltip = new Tooltip(2999999, StringTable.get(-16071), 1024, 256, 

				TextUtil.format(StringTable.get(-16056), -1, StringTable.get(-16035)));

		tooltip.setTitle(StringTable.get(-21093));
		tooltip.setParent(StringTable.get(-23255));
		tooltip.setBounds(new Bounds(0, 75));
		canvas.addWidget(tooltip);

		Sprite[] cardImages = 
			{ 
				game.loadSprite(StringTable.get(-16024)),
				game.loadSprite(StringTable.get(-15988)),
				game.loadSprite(StringTable.get(-15950))
				};

		Card card = new Card(3000000, "", "", 23, 0, false, 750, Color.WHITE, Color.WHITE, cardImages, cardImages, cardImages, null);

		card.setParent(StringTable.get(-23988));
		card.setBounds(new Bounds(0, 0));
		canvas.addWidget(card);

		ImageWidget helpImage = new ImageWidget(3000000, StringTable.get(-15913), game.loadSprite(StringTable.get(-15899)), null, null, null);

		helpImage.setBounds(new Bounds(messageList.getWidth() / 2 + 14, -8));
		helpImage.setParent(StringTable.get(-23255));
		canvas.addWidget(helpImage);

		ImageWidget infoImage = new ImageWidget(3000000, StringTable.get(-23250), 

				game.loadSprite(StringTable.get(-22552)), game.loadSprite(StringTable.get(-22451)), null, StringTable.get(-22256));

		infoImage.setParent(StringTable.get(-23255));
		infoImage.setTooltip(new BaseWidget(3000001, StringTable.get(-15862), StringTable.get(-15833), (byte) 0, 11, 1, new Rectangle(0, 0)));
		infoImage.setBounds(new Bounds(messageList.getWidth() / 2 + 28, -30));
		infoImage.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		canvas.addWidget(infoImage);

		// The log button appears only in dev mode with a named feature. Its action command makes
		// actionPerformed open a navigator page.
		if (game.getContext().isDevMode() && game.getContext().hasFeature(StringTable.get(11581))) {
			ImageWidget logImage = new ImageWidget(3000000, StringTable.get(-15797), game.loadSprite(StringTable.get(-15788)), 

					game.loadSprite(StringTable.get(-15751)), null, StringTable.get(-25465));

			logImage.setParent(StringTable.get(-23255));
			logImage.setBounds(new Bounds(messageList.getWidth() / 2 + 20, -55));
			logImage.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			canvas.addWidget(logImage);
		}
	}

	/**
	 * Adds four bars to the HUD layer. Two horizontal bars use the first image set along the
	 * bottom and top edges, and two vertical bars use the refilled array along the left and right
	 * edges.
	 */
	private final void buildFrames() {
		Sprite[] barImages = 
			{ 
				game.loadSprite(StringTable.get(-25990)),
				game.loadSprite(StringTable.get(-25953)), 
				game.loadSprite(StringTable.get(-25916)) 
				};
		// The height argument is the frame height of the first image, which is used as the bar
		// thickness.
		ProgressBar progress = new ProgressBar(3000010, null, barImages, canvas.getViewWidth(), barImages[0].getHeight(null));
	
				progress.setParent(StringTable.get(-22024));
			progress.setBounds(new Bounds(progress.getWidth() / 2, canvas.getViewSize().height - progress.getHeight() / 2 - 1));
			canvas.addWidget(progress);
			progress = new ProgressBar(3000010, null, barImages, canvas.getViewWidth(), barImages[0].getHeight(null));
			progress.setParent(StringTable.get(-22024));
			progress.setBounds(new Bounds(0, progress.getWidth() / 2, progress.getHeight() / 2 + 1, 1.0F, 0.5F, -1, false));
			canvas.addWidget(progress);
			// the same array is refilled for the side bars
			barImages[0] = game.loadSprite(StringTable.get(-25879));
			barImages[1] = game.loadSprite(StringTable.get(-25879));
			barImages[2] = game.loadSprite(StringTable.get(-25879));
			// The vertical bars are 22 px shorter than the view height, and the trailing true is
			// passed only for these two.
			progress = new ProgressBar(3000010, null, barImages, barImages[0].getWidth(null), canvas.getViewSize().height - 22, true);

			progress.setParent(StringTable.get(-22024));
			progress.setBounds(new Bounds(0, progress.getWidth() / 2, progress.getHeight() / 2 + 11, 1.0F, 0.0F, -1, false));
			canvas.addWidget(progress);
			progress = new ProgressBar(3000010, null, barImages, barImages[0].getWidth(null), canvas.getViewSize().height - 22, true);

			progress.setParent(StringTable.get(-22024));
			progress.setBounds(new Bounds(0, canvas.getViewWidth() - progress.getWidth() / 2, progress.getHeight() / 2 + 12, 1.0F, 0.5F, -1, false));
			canvas.addWidget(progress);
	}

	/**
	 * Creates this group on top of the HUD layer and, with withBackdrop true, fills it with the
	 * backdrop, buttons, labels, mini panels and chat widgets. keyReleased calls it again on
	 * Escape, and each call adds a new set of these widgets to the group.
	 */
	private final void buildBottomBar(boolean withBackdrop) {
		LabelBox.setContext(game.getContext());
		// The group is created as a child of the HUD layer and raised, so it draws above the other
		// HUD widgets.
		canvas.addChildGroup(StringTable.get(-24183), StringTable.get(-22024));
		canvas.raiseLayer(StringTable.get(-24183));
		canvas.findWidget(StringTable.get(-24183)).setBounds(new Bounds(0, 0));

		if (!withBackdrop) {
			return;
		}

		Backdrop bar = new Backdrop(3000000, StringTable.get(-16542), game.loadSprite(StringTable.get(-25327)), 4, 1, 0, 0);

		bar.setParent(StringTable.get(-24183));
		// The backdrop's shape is the top strip 43 px high plus a strip 227 px wide on the right
		// below it. For a backdrop 1008 px wide, the second strip starts at local x -504 + 781 =
		// 277.
		Area area = new Area(new Rectangle(-bar.getWidth() / 2, -bar.getHeight() / 2, bar.getWidth(), 43));

		area.add(new Area(new Rectangle(-bar.getWidth() / 2 + 781, -bar.getHeight() / 2 + 43, 227, bar.getHeight() - 43)));
		bar.setBounds(new Bounds(bar.getWidth() / 2, bar.getHeight() / 2, area));
		canvas.addWidget(bar);

		Sprite sprite = game.loadSprite(StringTable.get(-16535));

		// Three copies of the same sprite sit along the top bar at x 283, 493 and 780, 21 px above
		// the group's origin.
		addImage(3000001, sprite, null, StringTable.get(-24183), 

				283, -21, null); 
		addImage(3000001, sprite, null, StringTable.get(-24183), 

				493, -21, null); 
		addImage(3000001, sprite, null, StringTable.get(-24183), 

				780, -21, null);

		sprite = game.loadSprite(StringTable.get(-16506));

		// Four stretched copies of one sprite in the right column, 99 px from the right edge, at y
		// 43, 191, 317 and 573.
		Backdrop backdrop1 = new Backdrop(3000000, null, sprite, 2, 1, 0, 0);

		backdrop1.setParent(StringTable.get(-24183));
		backdrop1.setStretched(true);
		backdrop1.setBounds(new Bounds(0, canvas.getViewWidth() - 99, 43, 1.0F, 0.0F, -1, false));
		canvas.addWidget(backdrop1);

		Backdrop backdrop2 = new Backdrop(3000000, null, sprite, 2, 1, 0, 0);

		backdrop2.setParent(StringTable.get(-24183));
		backdrop2.setStretched(true);
		backdrop2.setBounds(new Bounds(0, canvas.getViewWidth() - 99, 191, 1.0F, 0.0F, -1, false));
		canvas.addWidget(backdrop2);

		Backdrop backdrop3 = new Backdrop(3000000, null, sprite, 2, 1, 0, 0);

		backdrop3.setParent(StringTable.get(-24183));
		backdrop3.setStretched(true);
		backdrop3.setBounds(new Bounds(0, canvas.getViewWidth() - 99, 317, 1.0F, 0.0F, -1, false));
		canvas.addWidget(backdrop3);

		Backdrop backdrop4 = new Backdrop(3000000, null, sprite, 2, 1, 0, 0);

		backdrop4.setParent(StringTable.get(-24183));
		backdrop4.setStretched(true);
		backdrop4.setBounds(new Bounds(0, canvas.getViewWidth() - 99, 573, 1.0F, 0.0F, -1, false));
		canvas.addWidget(backdrop4);
		addFrameImages();

		Sprite emblem = game.loadSprite(StringTable.get(-16477));

		// The emblem is placed by its centre, so half its size is added to the top-left corner
		// 307, 9.
		addImage(3000001, emblem, null, StringTable.get(-24183), 

				307 + emblem.getWidth(null) / 2, 9 + emblem.getHeight(null) / 2, null);

		// The sprite name is built from a prefix, one of two middle parts chosen by soundOn,
		// and a suffix. The second sprite uses the same prefix and middle with a different suffix,
		// so both names follow the same flag.
		emblem = game.loadSprite(new StringBuilder(StringTable.get(-16443)).append(soundOn ? StringTable.get(9192) : StringTable.get(9188)).append(StringTable.get(4406)).toString());

		addImage(3000001, emblem, game.loadSprite(new StringBuilder(StringTable.get(-16443)).append(soundOn ? StringTable.get(9192) : StringTable.get(9188)).append(StringTable.get(-16420)).toString()), 

				StringTable.get(-24183), 8 + emblem.getWidth(null) / 2, 11 + emblem.getHeight(null) / 2, StringTable.get(-22397));
		

		// The sound player is frozen exactly when soundOn is false, keeping it in step with
		// the sprite variant picked above.
		if (soundOn) {
			soundPlayer.setFrozen(false);
		} else {
			soundPlayer.setFrozen(true);
		}

		// Its action command is the end-turn command. actionPerformed sends code -4 only while
		// animating and more than a second after phaseStartTime.
		endTurnButton = new LabelBox(3000001, StringTable.get(-16409), StringTable.get(-22011), StringTable.get(-16396), 

				47, 83, StringTable.get(-16380), 11, Color.WHITE, Color.BLACK, StringTable.get(-22231));

		endTurnButton.setParent(StringTable.get(-24183));
		// The button sits 225 px from the right edge near y 632. setAnimating and toggleIndicator
		// reuse these same coordinates.
		endTurnButton.setBounds(new Bounds(canvas.getViewWidth() - 225 + endTurnButton.getWidth() / 2, 632 + endTurnButton.getHeight() / 2));
		endTurnButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		canvas.addWidget(endTurnButton);

		ImageWidget homeImage = new ImageWidget(3000001, game.loadSprite(StringTable.get(-16373)), null, null, null);

		homeImage.setParent(StringTable.get(-24183));
		homeImage.setBounds(new Bounds(canvas.getViewWidth() - 225 + endTurnButton.getWidth() / 2 - 55, 21));
		canvas.addWidget(homeImage);

		// A hoverable label beside the home image; its command makes actionPerformed open a
		// navigator window.
		LabelBox homeLabel = new LabelBox(3000000, StringTable.get(-22127), null, null, 

				20, 5, StringTable.get(-22127), 11, ColorUtil.parse(StringTable.get(-16329)), Color.BLACK, StringTable.get(-22127));

		homeLabel.setHoverable(true);
		homeLabel.setParent(StringTable.get(-24183));
		homeLabel.setBounds(new Bounds(canvas.getViewWidth() - 225 + endTurnButton.getWidth() / 2 - 25 + homeImage.getWidth(), 21));
		homeLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		canvas.addWidget(homeLabel);

		// bottomPanel's command steps cycleIndex back before advancePending, and rightButton's
		// steps it forward. All three buttons change text and enabled state together in
		// changePhase and updateUnitVisibility.
		bottomPanel = new LabelBox(3000001, StringTable.get(-16318), StringTable.get(-22011), StringTable.get(-16396), 

				37, 5, StringTable.get(-16296), 11, Color.WHITE, Color.BLACK, StringTable.get(-22183));

		bottomPanel.setParent(StringTable.get(-24183));
		bottomPanel.setBounds(new Bounds(canvas.getViewWidth() - 223 + bottomPanel.getWidth() / 2, 521 + bottomPanel.getHeight() / 2));
		bottomPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		canvas.addWidget(bottomPanel);

		rightButton = new LabelBox(3000001, StringTable.get(-16286), StringTable.get(-22011), StringTable.get(-16396), 

				37, 5, StringTable.get(-16263), 11, Color.WHITE, Color.BLACK, StringTable.get(-22203));

		rightButton.setParent(StringTable.get(-24183));
		rightButton.setBounds(new Bounds(canvas.getViewWidth() - 81 + rightButton.getWidth() / 2, 521 + rightButton.getHeight() / 2));
		rightButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		canvas.addWidget(rightButton);

		TextBox textBox = new TextBox(3000001, StringTable.get(-16255), 11, 1, Color.WHITE, Color.BLACK);

		textBox.setParent(StringTable.get(-24183));
		textBox.setBounds(new Bounds(canvas.getViewWidth() - 113, 507 + textBox.getHeight() / 2));
		canvas.addWidget(textBox);
		// updateCounter writes "position, separator, total" here, for example 3 and 4 for the
		// third of four waiting units.
		cycleLabel = new TextBox(3000001, StringTable.get(-16234), 11, 1, Color.WHITE, Color.BLACK);

		cycleLabel.setParent(StringTable.get(-24183));
		cycleLabel.setBounds(new Bounds(canvas.getViewWidth() - 100 - cycleLabel.getWidth() / 2, 535 + cycleLabel.getHeight() / 2));
		canvas.addWidget(cycleLabel);

		ImageWidget eyeImage = new ImageWidget(3000001, game.loadSprite(StringTable.get(-16228)), null, null, null);

		eyeImage.setParent(StringTable.get(-24183));
		eyeImage.setBounds(new Bounds(canvas.getViewWidth() - 220 + eyeImage.getWidth() / 2, 329 + eyeImage.getHeight() / 2));
		canvas.addWidget(eyeImage);
		// Hidden at creation. layoutPanel and changePhase animate its clip rectangle from full
		// width down to zero over a phase duration.
		greenButton = new LabelBox(3000002, StringTable.get(-16184), StringTable.get(-24234), null, 

				30, 65, StringTable.get(-21955), 11, Color.GREEN, Color.BLACK, null);

		greenButton.setParent(StringTable.get(-24183));
		greenButton.setVisible(false);
		greenButton.setBounds(new Bounds(center.x - greenButton.getWidth() / 2, center.y, new Rectangle(-greenButton.getWidth() / 2, -greenButton.getHeight() / 2, greenButton.getWidth(), greenButton.getHeight())));
		canvas.addWidget(greenButton);
		// Same size and place as greenButton with a different colour. changePhase sets the text of
		// both together, but only the green one's clip is animated.
		whiteButton = new LabelBox(3000001, StringTable.get(-16180), StringTable.get(-17541), null, 

				30, 65, StringTable.get(-21955), 11, Color.WHITE, Color.BLACK, null);

		whiteButton.setParent(StringTable.get(-24183));
		whiteButton.setVisible(false);
		whiteButton.setBounds(new Bounds(center.x - whiteButton.getWidth() / 2, center.y, new Rectangle(-whiteButton.getWidth() / 2, -whiteButton.getHeight() / 2, whiteButton.getWidth(), whiteButton.getHeight())));
		canvas.addWidget(whiteButton);

		ImageWidget panel = new ImageWidget(3000000, game.loadSprite(StringTable.get(-16175)), null, null, 

				StringTable.get(-22164));

		panel.setParent(StringTable.get(-24183));
		panel.setBounds(new Bounds(635, 23, new 

				RoundRectangle2D.Double(-135.0D, -11.0D, 271.0D, 23.0D, 15.0D, 15.0D)));

		canvas.addWidget(panel);
		// The console shows a single line: showConsoleMessage clears it before appending.
		console = new ChatPanel(game.getContext(), 100, 70, true, true, true);
		console.setScrollLock(false);

		game.loadSprite(StringTable.get(-16122));
		ScrollPane scroller = new ScrollPane(3000001, 

				game.getContext(), canvas, StringTable.get(-16084), 228, 23, console);

		scroller.setParent(StringTable.get(-24183));
		scroller.setBounds(new Bounds(625, 18));
		canvas.addWidget(scroller);

		// Its command is the same one the panel image above carries, so either widget makes
		// actionPerformed slide the chat panel.
		Button button = new Button(3000002, null, 

				Color.BLACK, new Rectangle(220, 25), true, StringTable.get(-22164));

		button.setHoverable(true);
		button.setParent(StringTable.get(-16084));
		button.setBounds(new Bounds(15, 5));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		canvas.addWidget(button);
		// chatBox lives in the scroller that actionPerformed slides. The scroller starts above the
		// view, at y minus its own height.
		chatBox = new ChatPanel(game.getContext(), 100, 50, true, true, true);
		scroller = new ScrollPane(2999999, 

				game.getContext(), canvas, StringTable.get(-22146), 309, 550, chatBox);

		scroller.setScrollable(false);
		scroller.setParent(StringTable.get(-24183));
		originX = 483 + scroller.getWidth() / 2;
		originY = 32 + scroller.getHeight() / 2;
		scroller.setBounds(new Bounds(originX, -scroller.getHeight()));
		canvas.addWidget(scroller);
		panel = new ImageWidget(3000000, game.loadSprite(StringTable.get(-16175)), null, null, null);
		panel.setParent(StringTable.get(-24183));
		panel.setBounds(new Bounds(204, 23, new 

				RoundRectangle2D.Double(-135.0D, -11.0D, 206.0D, 23.0D, 15.0D, 15.0D)));

		canvas.addWidget(panel);

		// After gameOver is set in game mode 1 the player labels are added here too, so rebuilding
		// the bar on Escape keeps them.
		if (gameOver && game.getMapHeader().gameMode == 1) {
			addPlayerLabels();
		}
	}

	/** The chat's help prefix; BoardScreen puts its own formatter here. */
	TextFormatter chatFormatter() {
		return new PrefixFormatterOne(this);
	}

	/**
	 * Returns each distinct seat number held by the players, once per seat. The order
	 * follows HashSet iteration and is not sorted. If there are no players, the array is empty.
	 */
	private final Integer[] collectPlayerSeats() {
		Set seats = new HashSet();
		Iterator iterator = game.getPlayers().iterator();

		while (iterator.hasNext()) {
			UnitInfo info = (UnitInfo) iterator.next();

			seats.add(info.seat);
		}

		// addPlayerLabels indexes its layout table with this length minus 2, so it works for 2 to
		// 10 seats.
		return (Integer[]) seats.toArray(new Integer[0]);
	}

	static {
		// Both tables have seven entries, indexed the same way as tileSetNames and tileSetSuffixes.
		cornerOffsets = new int[] { 0, 0, 2, 3, 4, 0, 5 };
		// edgeOffsets has negative entries, so for kinds 2 and 6 computeIndex moves the index down
		// by one or two board widths.
		edgeOffsets = new int[] { 0, -1, 4, 2, 3, -2, 5 };
	}

    /**
     * Places one sprite at fixed points of the HUD group: pairs at y offsets -3 and +29 along the
     * top bar at nine x positions, then pairs at x 776 or 777 and 993 down the right column at y
     * 42 to 677. A second sprite goes near the top of that column.
     */
    private final void addFrameImages() {
        Sprite sprite = this.game.loadSprite(StringTable.get(-25177));
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 - 5, sprite.getHeight(null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 - 5, sprite.getHeight(null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 269, sprite.getHeight(null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 269, sprite.getHeight(null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 279, sprite.getHeight(null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 279, sprite.getHeight(null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 478, sprite.getHeight(null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 478, sprite.getHeight(null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 490, sprite.getHeight(null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 490, sprite.getHeight(null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 765, sprite.getHeight(null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 765, sprite.getHeight(null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 777, sprite.getHeight(null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight(null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight(null) / 2 - 3, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight(null) / 2 + 29, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight(null) / 2 + 42, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight(null) / 2 + 42, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight(null) / 2 + 176, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight(null) / 2 + 176, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight(null) / 2 + 190, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight(null) / 2 + 190, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight(null) / 2 + 301, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight(null) / 2 + 301, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight(null) / 2 + 314, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight(null) / 2 + 314, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight(null) / 2 + 558, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight(null) / 2 + 558, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 776, sprite.getHeight(null) / 2 + 571, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight(null) / 2 + 571, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 777, sprite.getHeight(null) / 2 + 677, null);
        this.addImage(3000001, sprite, null, StringTable.get(-24183), sprite.getWidth(null) / 2 + 993, sprite.getHeight(null) / 2 + 677, null);
        Sprite rightSprite = this.game.loadSprite(StringTable.get(-16598));
        // Placed 220 px from the canvas's right edge and 55 px down, by its centre.
        this.addImage(3000001, rightSprite, null, StringTable.get(-24183), this.canvas.getWidth() - 220 + rightSprite.getWidth(null) / 2, 55 + rightSprite.getHeight(null) / 2, null);
    }

    /**
     * Creates an unnamed image widget centred at x, y under parent. command is the widget's action
     * command, or null for none.
     */
    private final void addImage(int depth, Sprite image, Sprite hoverImage, String parent, int x, int y, String command) {
        ImageWidget imageWidget = new ImageWidget(depth, image, hoverImage, null, command);
        imageWidget.setParent(parent);
        imageWidget.setBounds(new Bounds(x, y));
        this.canvas.addWidget(imageWidget);
    }

    /**
     * Same as addImage but with a name. showTooltip matches such names to pick fixed tooltip
     * texts.
     */
    private final void addNamedImage(int depth, String name, Sprite image, Sprite hoverImage, String parent, int x, int y, String command) {
        ImageWidget imageWidget = new ImageWidget(depth, name, image, hoverImage, null, command);
        imageWidget.setParent(parent);
        imageWidget.setBounds(new Bounds(x, y));
        this.canvas.addWidget(imageWidget);
    }

    /**
     * Each layer is created before findWidget is called on it, and parent layers before their children.
     * Child layers need an existing parent name.
     */
    private final void initLayers() {
        // Empty until buildBoard fills 20 markers, so loops over pathSteps before that do nothing.
        this.pathSteps = new Widget[0];
        this.canvas.addGroup(StringTable.get(-25708));
        this.boardLayer = this.canvas.findWidget(StringTable.get(-25708));
        this.canvas.addGroup(StringTable.get(-22024));
        this.canvas.addChildGroup(StringTable.get(-17510), StringTable.get(-25708));
        this.canvas.addChildGroup(StringTable.get(-17497), StringTable.get(-22024));
        this.canvas.findWidget(StringTable.get(-17510)).setBounds(new Bounds(0, 0));
        this.canvas.findWidget(StringTable.get(-17497)).setBounds(new Bounds(0, 0));
        // Two banner labels share the spot 390, 323. changePhase swaps between them, startGame
        // writes the start and end texts into the first, and showResult writes into the second.
        TextBox statusLabel = new TextBox(StringTable.get(-21977), 3000000, StringTable.get(-20805), 24, 1, Color.BLACK, Color.WHITE, 0);
        statusLabel.setBounds(new Bounds(0, 390, 323, 0.0f, 0.0f, 0, false));
        this.canvas.addWidget(statusLabel);
        TextBox resultLabel = new TextBox(StringTable.get(-21965), 3000000, StringTable.get(-16624), 24, 1, Color.BLACK, Color.WHITE, 0);
        resultLabel.setBounds(new Bounds(0, 390, 323, 0.0f, 0.0f, 0, false));
        this.canvas.addWidget(resultLabel);
        // Message label used by showMessage; it is half the canvas wide and sits 45 px below the
        // top.
        this.countLabel = new TextBox(StringTable.get(-16610), 3000000, "", 14, 1, Color.WHITE, Color.BLACK, this.canvas.getWidth() / 2);
        this.countLabel.setParent(StringTable.get(-22024));
        this.countLabel.setBounds(new Bounds(0, 504, 45 + this.countLabel.getHeight() / 2, 1.0f, 0.0f, 0, false));
        this.canvas.addWidget(this.countLabel);
        // This is sized after countLabel, so countLabel must be built first.
        Button countBackdrop = new Button(2999999, null, Color.BLACK, new Rectangle(this.canvas.getWidth() / 2, this.countLabel.getHeight() + 4));
        countBackdrop.setParent(StringTable.get(-16610));
        countBackdrop.setBounds(new Bounds(0, 0, 0, 1.0f, 0.0f, -128, false));
        this.canvas.addWidget(countBackdrop);
        // 20 px square, green at first. handleTimer recolours it, and changePhase moves it by
        // name.
        Button timerButton = new Button(3000000, StringTable.get(-22001), Color.GREEN, new Rectangle(20, 20));
        timerButton.setParent(StringTable.get(-22024));
        this.canvas.addWidget(timerButton);
    }

    /**
     * Each listed tile has its cell widget rebuilt. The mask is re-added only if one was removed. The
     * old edge widgets are dropped before new edges are added.
     */
    public void updateTiles(List list) {
        for (SeatLocation seatLocation : (List<SeatLocation>)list) {
            // Every position must already be in cells, since tile is used without a null check.
            Tile tile = (Tile)this.cells.get(seatLocation.position);
            // The incoming terrain value is stored in tile.state and picks the sprite row in
            // placeTile below.
            tile.state = seatLocation.terrain;
            this.canvas.removeWidget(tile.position.x + StringTable.get(1966) + tile.position.y);
            // A mask marks a cell that is not visible (see updateVisibleCells). The result of
            // removing it says whether one existed, so placeTile restores the mask only in that
            // case.
            boolean hadMask = this.canvas.removeWidget(tile.position.x + StringTable.get(1966) + tile.position.y + StringTable.get(31545));
            this.placeTile(seatLocation, this.tileSprites, hadMask);
            this.canvas.refresh();
            this.removeEdgeSprites(tile);
            this.addEdgeSprites(tile);
        }
        this.canvas.refresh();
    }

    /**
     * Rebuilds the whole board from list, showing a progress bar meanwhile. The order matters:
     * sprites must load before tiles are placed, neighbours must be linked before assignColors,
     * and faceImages must exist before createMarker.
     */
    public void buildBoard(List list) {
        int i;
        long placed;
        TextBox textBox = new TextBox(3000000, StringTable.get(-16820), 36, 1, Color.WHITE);
        textBox.setBounds(new Bounds(504, 345));
        this.canvas.addWidget(textBox);
        Widget progressFrame = new Button(3000001, null, Color.WHITE, new Rectangle(252, 50), true);
        progressFrame.setBounds(new Bounds(504, 345 + textBox.getHeight() + progressFrame.getHeight()));
        this.canvas.addWidget(progressFrame);
        Widget progressBar = new Button(3000000, null, Color.BLUE, new Rectangle(252, 50));
        progressBar.setBounds(new Bounds(0, 504, 345 + textBox.getHeight() + progressBar.getHeight(), 1.0f, 0.0f, -1, false, new Rectangle(-126, -25, 252, 50)));
        this.canvas.addWidget(progressBar);
        // Pixels the progress bar loses per placed cell. With 400 entries, step is 252 / 420 =
        // 0.6, and the bar width is 252 - placed × 0.6.
        double step = 252.0 / ((double)list.size() * 1.05);
        this.cells = new LinkedHashMap();
        this.canvas.clearLayer(StringTable.get(-25708));
        this.canvas.addChildGroup(StringTable.get(-16809), StringTable.get(-25708));
        this.canvas.addChildGroup(StringTable.get(-21919), StringTable.get(-25708));
        this.canvas.findWidget(StringTable.get(-21919)).setBounds(new Bounds(0, 0));
        this.canvas.addChildGroup(StringTable.get(-21385), StringTable.get(-25708));
        this.canvas.findWidget(StringTable.get(-21385)).setBounds(new Bounds(0, 0));
        this.canvas.findWidget(StringTable.get(-25708)).setBounds(new Bounds(0, 0, 0, 1.0f, 0.0f, 0, false));
        // Blank ARGB image twice the cell size (72 x 50), painted by drawHexMask; the sprite that
        // drawHexMask returns replaces it.
        this.hexMask = Sprite.fromImage(new BufferedImage(this.cellWidth << 1, this.cellHeight << 1, BufferedImage.TYPE_INT_ARGB));
        this.hexMask = this.drawHexMask(this.hexMask);
        this.loadSprites();
        placed = 0L;
        // Width of the ring of filler cells (terrain 5) around the board. For a 10x10 board it adds
        // 14 * 14 - 100 = 96 cells.
        int ringWidth = 2;
        List borderCells = new LinkedList<Object>();
        // a ring of filler cells around the board
        for (int x = -ringWidth; x < this.game.getMapHeader().xSize + ringWidth; ++x) {
            for (i = -ringWidth; i < this.game.getMapHeader().ySize + ringWidth; ++i) {
                if (x >= 0 && i >= 0 && x < this.game.getMapHeader().xSize && i < this.game.getMapHeader().ySize) continue;
                // toIsoGrid turns the rectangular pair into the board's skewed grid coordinates,
                // and terrain 5 selects the fifth tile set for the ring.
                borderCells.add(new SeatLocation(this.toIsoGrid(x, i), (byte)5));
            }
        }
        // The caller's list is changed: the ring entries are appended to it.
        list.addAll(borderCells);
        for (SeatLocation seatLocation : (List<SeatLocation>)list) {
            Tile tile = new Tile(seatLocation.position.x, seatLocation.position.y, seatLocation.terrain);
            // Only entries not in the border list are stored in cells. Every entry is still placed
            // with a mask.
            if (!borderCells.contains(seatLocation)) {
                this.cells.put(tile.position, tile);
            }
            this.placeTile(seatLocation, this.tileSprites, true);
            // The bar is redrawn only every 100 cells, so it moves in steps.
            if (placed % 100L == 0L) {
                progressBar.setBounds(new Bounds(0, 504, 345 + textBox.getHeight() + progressBar.getHeight(), 1.0f, 0.0f, -1, false, new Rectangle(-126, -25, (int)(252.0 - (double)placed * step), 50)));
            }
            ++placed;
        }
        this.canvas.refresh();
        // With 20 slots, updatePathCursor can show paths of up to 19 steps, since it also touches
        // the slot at index size.
        this.pathSteps = new Widget[20];
        this.faceImages = new Sprite[6];
        for (i = 0; i < 6; ++i) {
            this.faceImages[i] = this.game.loadSprite(StringTable.get(-16794) + hintKeys[i] + StringTable.get(17601));
        }
        for (i = 0; i < this.pathSteps.length; ++i) {
            // All 20 markers start at grid (0, 0). They use faceImages[0], so they must come
            // after the sprite loop above.
            this.pathSteps[i] = this.createMarker((Tile)this.cells.get(new Point(0, 0)), Color.BLUE, i, this.game.getLocalPlayer().colorIndex);
        }
        // Outline of the path's end cell, placed by updatePathCursor at the destination with alpha
        // 128.
        this.pathEndOutline = this.createHexOutline(StringTable.get(-16767), StringTable.get(-25708), 1500002, BoardView.palette[3]);
        // Neighbours are linked only among stored cells, so filler ring cells never become
        // neighbours.
        for (Tile tile : (Collection<Tile>)this.cells.values()) {
            this.findNeighbors(tile);
        }
        this.assignColors();
        this.canvas.removeWidget(progressBar);
        this.canvas.removeWidget(progressFrame);
        this.canvas.removeWidget(textBox);
        // Once building is done, the board group is placed at one cell width and height (36, 25).
        this.canvas.findWidget(StringTable.get(-25708)).setBounds(new Bounds(this.cellWidth, this.cellHeight));
        this.canvas.findWidget(StringTable.get(-16809)).setBounds(new Bounds(0, 0));
        // Needs tile (0, 0) in cells. The icon and overlay below attach to it by name.
        this.cursor = this.createHighlight((Tile)this.cells.get(new Point(0, 0)), Color.RED, (byte)0, StringTable.get(-16751));
        Widget highlightIcon = new ImageWidget(2000000, this.game.loadSprite(StringTable.get(-16735)), null, null, null);
        highlightIcon.setParent(StringTable.get(-16751));
        highlightIcon.setBounds(new Bounds(0, -20));
        this.canvas.addWidget(highlightIcon);
        Widget highlightOverlay = new ImageWidget(2000003, this.game.loadSprite(StringTable.get(-16694)), null, null, null);
        highlightOverlay.setParent(StringTable.get(-16751));
        highlightOverlay.setBounds(new Bounds(0, -20));
        this.canvas.addWidget(highlightOverlay);
        // The mini map gets the live cells and unitsById maps and the ids as they are now.
        // localPlayerId is still -1 unless setLocalPlayerId ran first, so startGame passes the
        // owner id again later.
        this.miniMap = new MiniMap(3000001, this.game.getMapHeader(), this.cells, this.unitsById, this.game, this.localPlayerId, this.localTeamId);
        this.miniMap.setParent(StringTable.get(-24183));
        this.miniMap.setBounds(new Bounds(this.canvas.getWidth() - 217 + this.miniMap.getWidth() / 2, 63 + this.miniMap.getHeight() / 2));
        this.canvas.addWidget(this.miniMap);
        // One sprite per palette colour; only entry 3 is used, by addReachMarker.
        this.images = new Sprite[BoardView.palette.length];
        for (i = 0; i < BoardView.palette.length; ++i) {
            this.images[i] = this.game.loadSprite(StringTable.get(-16654) + i + StringTable.get(17601));
        }
        // Layer for the reach markers, which highlightPath and markCellsInDirection clear and
        // refill.
        this.canvas.addChildGroup(StringTable.get(-21944), StringTable.get(-25708));
        this.canvas.findWidget(StringTable.get(-21944)).setBounds(new Bounds(0, 0));
    }

    /**
     * Builds the outline of one hexagon around (0, 0), with corners at (0, ±25) and (±36, ±12).
     * The six Line2D segments go to a PathOverlay under parent at the given depth, and callers
     * place it by its centre.
     */
    private final PathOverlay createHexOutline(String name, String parent, int layer, Color color) {
        PathOverlay pathOverlay = new PathOverlay(name, layer, color);
        pathOverlay.setParent(parent);
        // outline of one hexagonal cell
        HashSet outline = new HashSet();
        outline.add(new Line2D.Double(0.0, - this.cellHeight, this.cellWidth, - this.cellHeight / 2));
        outline.add(new Line2D.Double(this.cellWidth, - this.cellHeight / 2, this.cellWidth, this.cellHeight / 2));
        outline.add(new Line2D.Double(this.cellWidth, this.cellHeight / 2, 0.0, this.cellHeight));
        outline.add(new Line2D.Double(0.0, this.cellHeight, - this.cellWidth, this.cellHeight / 2));
        outline.add(new Line2D.Double(- this.cellWidth, this.cellHeight / 2, - this.cellWidth, - this.cellHeight / 2));
        outline.add(new Line2D.Double(- this.cellWidth, - this.cellHeight / 2, 0.0, - this.cellHeight));
        pathOverlay.setSegments(outline);
        this.canvas.addWidget(pathOverlay);
        return pathOverlay;
    }

    /**
     * Each name is built from a fixed prefix, the tile set name, a separator, the variant 1..9 or
     * the direction name, another part and the set's suffix. A negative edgeFlags entry leaves
     * that edge sprite null.
     */
    private final void loadSprites() {
        this.tileSprites = new Sprite[7][];
        this.edgeSprites = new Sprite[7][];
        for (int tileSet = 0; tileSet < this.tileSprites.length; ++tileSet) {
            this.tileSprites[tileSet] = new Sprite[9];
            for (int variant = 0; variant < 9; ++variant) {
                this.tileSprites[tileSet][variant] = this.game.loadSprite(StringTable.get(-31225) + tileSetNames[tileSet] + StringTable.get(2479) + (variant + 1) + StringTable.get(2510) + tileSetSuffixes[tileSet]);
            }
            this.edgeSprites[tileSet] = new Sprite[6];
            for (int direction = 0; direction < 6; ++direction) {
                if (edgeFlags[tileSet][direction] < 0) continue;
                this.edgeSprites[tileSet][direction] = this.game.loadSprite(StringTable.get(-31314) + tileSetNames[tileSet] + StringTable.get(2479) + directionNames[direction] + StringTable.get(2510) + tileSetSuffixes[tileSet]);
            }
        }
    }

    /**
     * Splits the board into connected groups of same-terrain tiles. Each group's first tile gets a
     * random state 1..8, and the rest get position-based variants through floodAssign. Edge
     * sprites are added only after every state is set, because addEdgeSprites compares neighbours.
     */
    private final void assignColors() {
        ArrayList<Tile> assigned = new ArrayList<Tile>();
        ArrayList<List> groups = new ArrayList<List>();
        for (Tile tile : (Collection<Tile>)this.cells.values()) {
            if (assigned.contains(tile)) continue;
            ArrayList<Tile> group = new ArrayList<Tile>();
            // A new Random for each group. A state of 1..8 never gives a group's first tile
            // variant 9, though variantFor can return 9 for the rest.
            tile.state = (byte)(1 + new Random().nextInt(8));
            this.setTileSprite(tile);
            assigned.add(tile);
            group.add(tile);
            this.floodAssign(tile, group, assigned);
            groups.add(group);
        }
        for (List group : groups) {
            for (Object member : group) {
                this.addEdgeSprites((Tile)member);
            }
        }
        this.canvas.refresh();
    }

    /**
     * Removes the six possible edge widgets of a tile by name, whether or not they exist.
     */
    private final void removeEdgeSprites(Tile tile) {
        for (int direction = 0; direction < 6; ++direction) {
            this.canvas.removeWidget(StringTable.get(-30896) + tile.position.x + StringTable.get(1966) + tile.position.y + StringTable.get(1966) + direction);
        }
    }

    /**
     * Adds one edge sprite per neighbour of a different terrain. It does nothing unless the
     * cell widget "x<sep>y" exists. Neighbours of the same terrain never get an edge.
     */
    private final void addEdgeSprites(Tile tile) {
        for (Tile neighbour : (Collection<Tile>)tile.neighbours.values()) {
            // The cell widget is looked up once for each neighbour; a tile without one gets no
            // edges.
            Widget cellWidget = this.canvas.findWidget(tile.position.x + StringTable.get(1966) + tile.position.y);
            if (cellWidget == null || neighbour.terrain == tile.terrain) continue;
            int direction = TileRelation.direction(tile.position, neighbour.position);
            if (direction == -1) {
                throw new RuntimeException(StringTable.get(-30934) + tile.position + StringTable.get(-30928) + neighbour.position + StringTable.get(-30917));
            }
            // edgeSprites is indexed by tile.terrain - 1, so terrain must be 1..7.
            // MoveRules.isAllowed must also accept the pair before an edge is drawn.
            if (this.edgeSprites[tile.terrain - 1][direction] == null || !MoveRules.isAllowed(tile, neighbour)) continue;
            // The name ends in the direction, and removeEdgeSprites removes widgets by that same
            // pattern. Both must be changed together.
            ImageWidget edge = new ImageWidget(this.computeIndex(tile.position.x, tile.position.y, tile.terrain, direction, neighbour), StringTable.get(-30896) + tile.position.x + StringTable.get(1966) + tile.position.y + StringTable.get(1966) + direction, this.edgeSprites[tile.terrain - 1][direction], null, null, null);
            edge.setParent(cellWidget.getName());
            edge.setBounds(new Bounds(0, 0));
            this.canvas.addWidget(edge);
        }
    }

    /**
     * Needs terrain in 1..7 and state in 1..9, or the sprite lookup goes out of range. Cells with
     * no widget are skipped without error.
     */
    private final void setTileSprite(Tile tile) {
        ImageWidget imageWidget = (ImageWidget)this.canvas.findWidget(tile.position.x + StringTable.get(1966) + tile.position.y);
        if (imageWidget != null) {
            imageWidget.setImage(this.tileSprites[tile.terrain - 1][tile.state - 1]);
        }
    }

    /**
     * Recursive fill over neighbours of the same terrain. A tile is skipped once it is in
     * either list, so each tile gets a variant only once. Tiles of other terrains are left as they
     * are.
     */
    private final void floodAssign(Tile tile, List group, List assigned) {
        for (Tile neighbour : (Collection<Tile>)tile.neighbours.values()) {
            if (neighbour.terrain != tile.terrain || group.contains(neighbour) || assigned.contains(neighbour)) continue;
            // variantFor reads only the neighbour's own position, so a tile's variant does not
            // depend on which tile reached it first.
            neighbour.state = this.variantFor(tile, neighbour);
            this.setTileSprite(neighbour);
            group.add(neighbour);
            assigned.add(neighbour);
            // Recursion goes one level deeper for each tile in a chain, so a long same-terrain
            // region makes a deep call stack.
            this.floodAssign(neighbour, group, assigned);
        }
    }

    // Sprite variant chosen from the cell's grid position, so that neighbouring cells differ
    private final byte variantFor(Tile source, Tile cell) {
        // screenToGrid turns the tile's skewed coordinates back into a column and row. Position
        // (2, 5) gives (3, 3); column (3 + 300) % 3 = 0 and row (3 + 600) % 6 = 3 select
        // variantTable[3][0] = 7.
        Point point = this.screenToGrid(cell.position.x, cell.position.y);
        int gridX = point.x;
        int gridY = point.y;
        // +300 and +600 keep the remainder non-negative for coordinates down to -300 and -600,
        // since Java's % keeps the sign of the dividend.
        int column = (gridX + 300) % 3;
        int row = (gridY + 600) % 6;
        return variantTable[row][column];
    }

    /**
     * Fills tile.neighbours with the existing neighbours, keyed by direction. Of the 3x3 offsets,
     * the centre and two opposite corners are skipped, which leaves six. Positions missing from cells
     * are simply not linked.
     */
    private final void findNeighbors(Tile tile) {
        int x = tile.position.x;
        int y = tile.position.y;
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dy = -1; dy <= 1; ++dy) {
                // these three offsets are not hex neighbours
                if ((dx != -1 || dy != 1) && (dx != 0 || dy != 0) && (dx != 1 || dy != -1)) {
                    // The six offsets kept are (-1,-1), (-1,0), (0,-1), (0,1), (1,0) and (1,1).
                    Tile neighbour = (Tile)this.cells.get(new Point(x + dx, y + dy));
                    if (neighbour != null) {
                        byte direction = (byte)TileRelation.direction(tile.position, neighbour.position);
                        // TileRelation.direction gives -1 for a pair that is not adjacent. That would mean
                        // the offset filter and TileRelation disagree, so it fails loudly instead of
                        // storing key -1.
                        if (direction == -1) {
                            throw new RuntimeException(StringTable.get(-30934) + tile.position + StringTable.get(-30928) + neighbour.position + StringTable.get(-30917));
                        }
                        tile.neighbours.put(direction, neighbour);
                    }
                }
            }
        }
    }

    /**
     * Creates a HexMarker named name at depth 1500002 in the board layer and returns it, so other
     * widgets can attach to it by that name.
     */
    private final Widget createHighlight(Tile tile, Color color, byte by, String name) {
        HexMarker hexMarker = new HexMarker(1500002, name, color);
        hexMarker.setParent(StringTable.get(-25708));
        this.canvas.addWidget(hexMarker);
        return hexMarker;
    }

    /**
     * Each marker is a pair. The face image is named prefix plus index; updatePathCursor moves it
     * and swaps its image. The step sprite is its child, named another prefix plus index, and is
     * found by that name to be offset and re-imaged.
     */
    private final Widget createMarker(Tile tile, Color color, int index, byte colorIndex) {
        ImageWidget imageWidget = new ImageWidget(2000012, StringTable.get(-16832) + index, this.faceImages[0], null, null, null);
        ImageWidget stepSprite = new ImageWidget(1500000, StringTable.get(-21907) + index, this.game.loadSprite(StringTable.get(-21897) + colorIndex + StringTable.get(17601)), null, null, null);
        stepSprite.setParent(imageWidget.getName());
        stepSprite.setBounds(new Bounds(0, 0));
        imageWidget.setParent(StringTable.get(-25708));
        this.canvas.addWidget(imageWidget);
        this.canvas.addWidget(stepSprite);
        return imageWidget;
    }

    // Paints a black hexagon onto the given sprite and returns the loaded mask sprite
    private final Sprite drawHexMask(Sprite sprite) {
        // Corner offsets before shifting are x 0, 37, 37, 0, -37, -37 with y -26, -13, 12, 25, 12,
        // -13. Adding 36 and 25 centres the hexagon in the 72 x 50 image.
        int[] xOffsets = new int[6];
        xOffsets[1] = 37;
        xOffsets[2] = 37;
        xOffsets[4] = -37;
        xOffsets[5] = -37;
        int[] xPoints = xOffsets;
        int[] yPoints = new int[]{-26, -13, 12, 25, 12, -13};
        for (int i = 0; i < xPoints.length; ++i) {
            xPoints[i] = xPoints[i] + this.cellWidth;
            yPoints[i] = yPoints[i] + this.cellHeight;
        }
        Polygon polygon = new Polygon(xPoints, yPoints, 6);
        Graphics graphics = sprite.getImage().getGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillPolygon(polygon);
        return this.game.loadSprite(StringTable.get(-16870));
    }

    /**
     * The cell widget is named "x<sep>y". Its mask gets the same name plus a suffix and goes into
     * a separate child layer. terrain must be 1..7 for the sprite row.
     */
    private final void placeTile(SeatLocation seatLocation, Sprite[][] sprites, boolean withMask) {
        Point2D.Double pixel = this.gridToPixel(seatLocation.position);
        // Depth comes from cellIndex, so cells further along the diagonal draw over earlier ones.
        // The sprite starts as variant 1, and assignColors sets the final one. The last argument
        // is the value findCellAt filters on, which is how clicks map back to cells.
        ImageWidget imageWidget = new ImageWidget(this.cellIndex(seatLocation.position.x, seatLocation.position.y, seatLocation.terrain), seatLocation.position.x + StringTable.get(1966) + seatLocation.position.y, sprites[seatLocation.terrain - 1][0], null, null, StringTable.get(-21787));
        imageWidget.setBounds(new Bounds((int)pixel.x, (int)pixel.y));
        imageWidget.setParent(StringTable.get(-25708));
        this.canvas.addWidget(imageWidget);
        if (withMask) {
            ImageWidget mask = new ImageWidget(1500000, seatLocation.position.x + StringTable.get(1966) + seatLocation.position.y + StringTable.get(31545), this.hexMask, null, null, null);
            // The mask goes into the mask layer, not under the cell, so it can be removed by name
            // without touching the cell.
            mask.setBounds(new Bounds(0, (int)pixel.x, (int)pixel.y, 1.0f, 0.0f, -1, false));
            mask.setParent(StringTable.get(-21919));
            this.canvas.addWidget(mask);
        }
    }

    // Drawing order of a cell: by its diagonal position, shifted per layer type
    public int cellIndex(int x, int y, int layerType) {
        int sum = y + x;
        int diff = y - x;
        int xSize = this.game.getMapHeader().xSize;
        // Example with xSize 10, x 2, y 5 and layerType 3: sum 7, diff 3, index 300 + 7 = 307,
        // plus cornerOffsets[2] = 2 times 10, giving 327.
        int index = xSize * 10 * diff + sum;
        // Layer type 6 is shifted down by 20 * xSize * xSize so it sorts ahead of the cells around
        // it (2000 for xSize 10). cornerOffsets is only read when layerType is not 6. Values outside
        // 1..cornerOffsets.length get no shift.
        if (layerType == 6) {
            index += -20 * xSize * xSize;
        } else if (layerType >= 1 && layerType <= cornerOffsets.length) {
            index += cornerOffsets[layerType - 1] * xSize;
        }
        return index;
    }

  
  /**
   * Maps a tile coordinate and kind to one flat index into a board whose row stride is xSize. Edge
   * tiles are shifted first: NORTH moves y down one and EAST moves x up one, so both sides of a
   * shared edge reach the same slot.
   */
  public int computeIndex(int x, int y, int kind, int direction, Tile neighbour)
  {
    if (kind == TileKind.EDGE.id()) {
      if (TileRelation.NORTH.ordinal() == direction) {
        y--;
      } else if (TileRelation.EAST.ordinal() == direction) {
        x++;
      }
    }
    // Worked example with xSize 4 and (x 1, y 3) for a non-edge kind: sum = 4, diff = 2, so index = 120
    // + 80 + 4 = 204. The xSize * 30 base keeps negative diff from taking the index below zero until diff
    // reaches -3.
    int sum = y + x;
    int diff = y - x;
    int xSize = game.getMapHeader().xSize;
    int index = xSize * 30 + xSize * 10 * diff + sum;
    // A kind outside 1..7 gets no shift, and kind 2 moves the index down by xSize because its edge
    // offset is -1.
    if ((kind >= 1) && (kind <= edgeOffsets.length)) {
      index += edgeOffsets[(kind - 1)] * xSize;
    }
    return index;
  }
  
  /**
   * Maps rectangular column x and row y to skewed grid coordinates: x - floor(y/2) and x +
   * ceil(y/2). (3, 5) gives (1, 6) and (3, 4) gives (1, 5).
   */
  private final Point toIsoGrid(int x, int y)
  {
    return new Point((int)(x - Math.floor(y / 2.0)), (int)(x + Math.ceil(y / 2.0)));
  }
  
  /**
   * Used by variantFor: it returns ((x + y) / 2 truncated, y - x). From (1, 6) it gives (3, 5),
   * the pair that toIsoGrid started from.
   */
  private final Point screenToGrid(int screenX, int screenY)
  {
    return new Point((int)(Math.floor(screenX + screenY) / 2.0), screenY - screenX);
  }
  
  private final Point2D.Double gridToPixel(Point p)
  {
    return gridToPixelDouble(p.x, p.y);
  }
  
  /**
   * Pixel centre of a grid cell: x = 36 × (x + y) and y = 38 × (y - x), where 38 is ceil(25 ×
   * 1.5). For (1, 6) this gives (252, 190).
   */
  private final Point2D.Double gridToPixelDouble(int x, int y)
  {
    Point p = new Point(x, y);
    Point2D.Double point = new Point2D.Double();
    point.x = (this.cellWidth * p.y + this.cellWidth * p.x);
    point.y = (p.y * Math.ceil(this.cellHeight * 1.5D) - p.x * Math.ceil(this.cellHeight * 1.5D));
    return point;
  }
  
  /**
   * Adds each unit with its widget stack. The background widget is named by the unit id alone, and
   * the other pieces name it as their parent, so moving it in updateUnitPositions moves them all.
   */
  public void addUnits(List entries) {
    // Badge images must be loaded before any UnitBadge is built below.
    UnitBadge.loadImages(this.game.getContext());
    
    for (UnitEntry entry : (List<UnitEntry>) entries) {
      
      boolean ownedByLocalPlayer = entry.ownerId == this.localPlayerId;
      
      EntityData unitData = this.game.getUnitData(entry.entityType);
      
      UnitGroup unit = new UnitGroup(unitData, entry.ownerId, entry.teamId, entry.id, ownedByLocalPlayer);
      
      // The key is autoboxed to Integer. Lookups must also use Integer keys, since a Byte key
      // would never equal one.
      this.unitsById.put(entry.id, unit);
      
      Sprite backgroundSprite = this.game.loadCached(StringTable.get(-16977) + entry.colorIndex + StringTable.get(17601), true);
      
      ImageWidget widgetBg = new ImageWidget(1999995, entry.id + "", backgroundSprite, null, null, null);
      
      widgetBg.setParent(StringTable.get(-25708));
      
      this.canvas.addWidget(widgetBg);
      
      StackedUnitSprite shapeSprite = new StackedUnitSprite(2000001, StringTable.get(-23321) + entry.id, unit, null, this.game);
      
      // Initial sprite: variant set 1, facing south-west.
      shapeSprite.selectVariant(1, TileRelation.SOUTHWEST.getCode(), this.game);
      
      shapeSprite.setParent(entry.id + "");
      
      // Offset from the unit data's position pair, with 10 px added vertically; animateMove uses
      // the same offsets for its fading copies.
      shapeSprite.setBounds(new Bounds(0 + unitData.getPosition()[0], 10 + unitData.getPosition()[1]));
      
      this.canvas.addWidget(shapeSprite);
      
      StackIcon selectionIndicator = new StackIcon(1999996, StringTable.get(-22036) + entry.id, unit, this.game.getContext());
      
      selectionIndicator.setParent(entry.id + "");
      
      selectionIndicator.setBounds(new Bounds(0 + unitData.getOffset()[0], 10 + unitData.getOffset()[1]));
      
      this.canvas.addWidget(selectionIndicator);
      
      // The badge gets the unit from the map entry just written, which is the same object as unit.
      UnitBadge unitBadge = new UnitBadge(2000002, (UnitGroup) unitsById.get(entry.id), ownedByLocalPlayer, entry.teamId == localTeamId, this);
      
      unitBadge.setParent(entry.id + "");
      
      unitBadge.setBounds(new Bounds(-3, 24 - unitBadge.getHeight() / 2));
      
      this.canvas.addWidget(unitBadge);
      
      UnitInfo owner = this.game.findPlayerById(entry.ownerId);
      
      // An entry whose owner has no player info gets level 0.
      byte ownerLevel = owner != null ? owner.level : 0;
      
      SelectionListener unitWidget = new SelectionListener(2000003, null, entry.ownerId, ownerLevel, ownedByLocalPlayer, this.game, SelectionListener.Style.PLAIN);
      
      unitWidget.setParent(entry.id + "");
      
      unitWidget.setBounds(new Bounds(0, 24 - unitWidget.getHeight() / 2));
      
      this.canvas.addWidget(unitWidget);
      
      // Child overlay of the unit, built from two sprites and the unit.
      BackgroundOverlay unitAnimation = new BackgroundOverlay(2000000, this.game.loadSprite(StringTable.get(-16965)), this.game.loadSprite(StringTable.get(-16916)), unit);
      
      unitAnimation.setParent(entry.id + "");
      
      unitAnimation.setBounds(new Bounds(0, 0));
      
      this.canvas.addWidget(unitAnimation);
      
      // A negative localPlayerId means no local player is set, so nothing joins the overlay set.
      if ((this.localPlayerId >= 0) && (unit.getOwnerId() == this.localPlayerId))
        overlaySet.add(unit);
    }
    this.canvas.refresh();
  }
  
  /**
   * Units of the new local player are added and their badges activated. Units of an earlier local player are
   * never removed from overlaySet here.
   */
  public void setLocalPlayerId(byte playerId)
  {
    this.localPlayerId = playerId;
    for (UnitGroup unit : (Collection<UnitGroup>) this.unitsById.values()) {
      if (unit.getOwnerId() == this.localPlayerId) {
        overlaySet.add(unit);
        // The badge is looked up by the unit id plus a suffix and used without a null check, so it
        // must exist for every local unit.
        UnitBadge badge = (UnitBadge)this.canvas.findWidget(unit.getId() + StringTable.get(-17297));
        badge.setActive(true);
      }
    }
  }
  
  public void setLocalSeat(byte seat) {
    this.localTeamId = seat;
  }
  
  // Dispatches a command code received with its argument string
  public void showNotice(byte command, String argument) {
    // Codes not listed (11 to 13, 17, 25 and values outside 0 to 26) are ignored.
    switch (command) {
    case 0: 
      startGame(argument);
      break;
    case 1: 
      applyMove(argument);
      break;
    case 2: 
      showMessage(argument);
      break;
    case 3: 
      setPaused(argument);
      break;
    case 4: 
      spawnPiece(argument);
      break;
    case 5: 
      setActiveState(argument);
      break;
    case 6: 
      handleScroll(argument);
      break;
    case 7: 
      showResult(argument);
      break;
    case 8: 
      setDragging(argument);
      break;
    case 9: 
      setAnimating(argument);
      break;
    case 10: 
      // Code 10 disposes of the game frame directly.
      this.game.getFrame().dispose();
      break;
    case 14: 
      showChatMessage(argument);
      break;
    case 15: 
      showConsoleMessage(argument);
      break;
    case 16: 
      setUnitLabel(argument);
      break;
    case 18: 
      // Compared in lower case, so the argument's case does not matter.
      this.reportSelection = argument.toLowerCase().equals(StringTable.get(2017));
      break;
    case 19: 
      queueMove(argument);
      break;
    case 20: 
      moveUnit(argument);
      break;
    case 21: 
      showPointer(argument);
      break;
    case 22: 
      selectById(argument);
      break;
    case 23: 
      toggleIndicator(argument);
      break;
    case 24: 
      handleTimer(argument);
      break;
    case 26: 
      dimPlayerLabel(argument);
      break;
    default: 
      break;
    }
  }
  
  private final void dimPlayerLabel(String idText) {
    // A non-numeric argument throws NumberFormatException.
    int id = Integer.parseInt(idText);
    
    // The marker image is swapped only when the player label exists; an unknown id does
    // nothing.
    Widget playerLabel = this.canvas.findWidget(StringTable.get(-21088) + id);
    
    if (playerLabel != null) {
      // The label fades to half opacity (128) over 500 ms.
      playerLabel.addEffect(new AlphaEffect(500, 128, false));
      
      Widget markerImage = this.canvas.findWidget(StringTable.get(-21031) + id);
      
      if (markerImage != null) {
        ((ImageWidget)markerImage).setImage(this.game.loadSprite(StringTable.get(-17343)));
      }
    }
  }
  
  /**
   * The argument either starts with the warning keyword, optionally followed by a separator and a
   * delay in ms, or is anything else, which resets. Starting suppresses background drawing, turns
   * the button red and schedules the yellow warning. Resetting cancels that task by its key,
   * restores green and removes the move hint line.
   */
  private final void handleTimer(String timerState) {
    Button timerButton = (Button)this.canvas.findWidget(StringTable.get(-22001));
    
    if (timerState.startsWith(StringTable.get(-17346))) {
      BackgroundOverlay.setDrawingSuppressed(true);
      
      timerButton.setColor(Color.RED);
      
      if (timerState.split(StringTable.get(1966)).length > 1) {
        int delay = Integer.parseInt(timerState.split(StringTable.get(1966))[1]);
        
        this.game.getContext().schedule(createWarningAction(delay, timerButton));
      }
      
    } else {
      this.game.getContext().cancel(StringTable.get(-17361));
      
      BackgroundOverlay.setDrawingSuppressed(false);
      timerButton.setColor(Color.GREEN);
      this.canvas.removeWidget(StringTable.get(-21703));
    }
  }
  
  // Turns the button yellow once the given number of milliseconds has passed
  private final TimedTask createWarningAction(int delayMs, Button button) {
    // The deadline is nanoTime plus delayMs in nanoseconds, so 1500 lies 1.5e9 ns ahead. The key
    // is the one handleTimer cancels.
    return new TimedTask(System.nanoTime() + delayMs * 1000000L, StringTable.get(-17361)) {
      public void fire() {
        button.setColor(Color.YELLOW);
      }
    };
  }
  
  /**
   * Adds the indicator for either of two keywords, at most once thanks to the existence check, and
   * removes it for any other value.
   */
  private final void toggleIndicator(String state) {
    if ((state.equals(StringTable.get(2017))) || (state.equals(StringTable.get(9192))))
    {
      if (this.canvas.findWidget(StringTable.get(-17409)) == null) {
        ImageWidget label = new ImageWidget(3000005, StringTable.get(-17409), this.game.loadSprite(StringTable.get(-17398)), null, null, null);
        
        label.setParent(StringTable.get(-17497));
        label.setBounds(new Bounds(this.canvas.getWidth() - 225 + this.endTurnButton.getWidth() / 2, 632 + this.endTurnButton.getHeight() / 2 - 30));
        
        this.canvas.addWidget(label);
      }
    }
    else if ((!state.equals(StringTable.get(2017))) && (!state.equals(StringTable.get(9192)))) {
      this.canvas.removeWidget(StringTable.get(-17409));
    }
  }
  
  /**
   * The argument is parsed as a byte: -1 clears the selection, and an unknown id is ignored.
   * Values outside -128..127 throw.
   */
  private final void selectById(String idText) {
    Byte id = Byte.parseByte(idText);
    if (id.byteValue() == -1) {
      selectUnit(null);
    }
    else {
      UnitGroup unit = (UnitGroup)this.unitsById.get(id.intValue());
      if (unit != null) {
        selectUnit(unit);
      }
    }
  }
  
  /**
   * Format is name<sep>x<sep2>y with an optional variant and an optional screen flag. A name equal
   * to the special value clears both pointer layers, and a second part equal to it removes only
   * that pointer. Grid coordinates go through gridToPixelDouble into the board pointer layer,
   * while screen-fixed pointers keep raw x and y in the HUD pointer layer.
   */
  private final void showPointer(String pointerData) {
    String[] parts = pointerData.split(StringTable.get(1966));
    String name = parts[0];
    
    if (name.equals(StringTable.get(4167))) {
      this.canvas.clearLayer(StringTable.get(-17510));
      this.canvas.clearLayer(StringTable.get(-17497));
    } else if (parts.length > 1) {
      this.canvas.removeWidget(StringTable.get(-17475) + name);
      
      if (!parts[1].equals(StringTable.get(4167)))
      {
        int x = Integer.parseInt(parts[1].split(StringTable.get(17526))[0]);
        int y = Integer.parseInt(parts[1].split(StringTable.get(17526))[1]);
        String variant = StringTable.get(-17469);
        int offsetX = 25;
        int offsetY = -35;
        // The variant is used only if it matches a pattern. Each of the three known values mirrors
        // the default offset of (25, -35), and any other matching value keeps that default.
        if ((parts.length > 2) && (parts[2].toLowerCase().matches(StringTable.get(-17466)))) {
          variant = parts[2].toLowerCase();
          if (variant.equals(StringTable.get(-17454))) {
            offsetX = -25;
            offsetY = -35;
          } else if (variant.equals(StringTable.get(-17451))) {
            offsetX = -25;
            offsetY = 35;
          } else if (variant.equals(StringTable.get(-17448))) {
            offsetX = 25;
            offsetY = 35;
          }
        }
        int screenFixed;
        if ((parts.length > 3) && (parts[3].equalsIgnoreCase(StringTable.get(18595)))) {
          screenFixed = 1;
        } else {
          screenFixed = 0;
        }
        // Screen-fixed pointers draw at HUD depth, the others just above the units on the board.
        int depth = screenFixed != 0 ? 3000005 : 2000006;
        
        Sprite pointerSprite = 
          this.game.loadSprite(StringTable.get(-17445) + variant + StringTable.get(-17418));
        
        ImageWidget pointer = new ImageWidget(depth, StringTable.get(-17475) + name, pointerSprite, null, null, null);
        if (screenFixed == 0) {
          // For grid (1, 6) the pointer lands at pixel (252, 190) plus its offset.
          Point2D.Double pixel = gridToPixelDouble(x, y);
          x = (int)pixel.x;
          y = (int)pixel.y;
        }
        pointer.setParent(screenFixed != 0 ? StringTable.get(-17497) : StringTable.get(-17510));
        pointer.setBounds(new Bounds(x + offsetX, y + offsetY));
        this.canvas.addWidget(pointer);
      }
    }
  }
  
  /**
   * Only turns the unit's sprite to face x, y; its position and widgets stay where they are. Units
   * without a position are ignored.
   */
  private final void moveUnit(String moveData) {
    int id = Integer.parseInt(moveData.split(StringTable.get(1966))[0]);
    int x = Integer.parseInt(moveData.split(StringTable.get(1966))[1].split(StringTable.get(17526))[0]);
    int y = Integer.parseInt(moveData.split(StringTable.get(1966))[1].split(StringTable.get(17526))[1]);
    
    UnitGroup unit = (UnitGroup)this.unitsById.get(id);
    
    if ((unit != null) && (unit.getPosition() != null))
      updateFacing(unit, new Point(x, y));
  }
  
  /**
   * Format is id<sep>x<sep2>y. A queued marker is checked again by updateView each time the view
   * moves.
   */
  private final void queueMove(String moveData) {
    int id = Integer.parseInt(moveData.split(StringTable.get(1966))[0]);
    int x = Integer.parseInt(moveData.split(StringTable.get(1966))[1].split(StringTable.get(17526))[0]);
    int y = Integer.parseInt(moveData.split(StringTable.get(1966))[1].split(StringTable.get(17526))[1]);
    MapMarker item = new MapMarker(id, x, y);
    // Moves already in view are dropped; only the others are queued in pendingMarkers.
    if (!sendIfVisible(item)) {
      this.pendingMarkers.add(item);
    }
  }
  
  private final void setUnitLabel(String labelData) {
    // Splits only at the first separator (limit 2), so the label may itself contain the separator.
    String[] parts = labelData.split(StringTable.get(1669), 2);
    byte unitIndex = Byte.parseByte(parts[0]);
    String label = parts[1];
    
    // The cast makes the key an Integer, which matches how unitsById is keyed.
    UnitGroup unit = (UnitGroup)this.unitsById.get((int) unitIndex);
    
    if (unit != null) {
      unit.setLabel(label);
    }
  }
  
  /**
   * Replaces the console's contents with one line: the local player's formatted name followed by
   * message.
   */
  private final void showConsoleMessage(String message) {
    this.console.clear();
    
    this.console.append(this.game.formatPlayerName(this.game.getLocalPlayer().name) + message);
  }
  
  /**
   * Replaces chatBox's contents with the message after its player tags are expanded.
   */
  private final void showChatMessage(String message) {
    this.chatBox.clear();
    this.chatBox.append(replacePlayerTags(message));
  }
  
  // Replaces each player's tag in the text with that player's formatted name
  private final String replacePlayerTags(String text) {
    for (UnitInfo info : (List<UnitInfo>) this.game.getPlayers()) {
      // The tag is a prefix, the player id and a suffix; String.replace changes every occurrence
      // of it.
      text = text.replace(StringTable.get(-17524) + info.id + StringTable.get(10239), this.game.formatPlayerName(info.name));
    }
    return text;
  }
  
  /**
   * The first keyword sets animating, places the button normally and restarts phaseStartTime; the
   * second clears it and re-places the button with the longer Bounds form. Any other value changes
   * nothing.
   */
  private final void setAnimating(String state) {
    if (state.equals(StringTable.get(2017))) {
      this.animating = true;
      
      this.endTurnButton.setBounds(new Bounds(this.canvas.getWidth() - 225 + this.endTurnButton.getWidth() / 2, 632 + this.endTurnButton.getHeight() / 2));
      
      // End-turn clicks count their one-second wait from here.
      this.phaseStartTime = ClientContext.nanoTime();
    }
    else if (state.equals(StringTable.get(8492))) {
      this.animating = false;
      this.endTurnButton.setBounds(new Bounds(0, this.canvas.getWidth() - 225 + this.endTurnButton.getWidth() / 2, 632 + this.endTurnButton.getHeight() / 2, 1.0F, 0.0F, 0, false));
    }
  }
  
  /**
   * Only the two keywords change the flag; any other value leaves it as it was.
   */
  private final void setDragging(String state) {
    if (state.equals(StringTable.get(2017))) {
      this.dragging = true;
    } else if (state.equals(StringTable.get(8492))) {
      this.dragging = false;
    }
  }
  
  /**
   * The argument is x<sep>y in grid coordinates; the view centres there with a 500 ms move.
   */
  private final void handleScroll(String position) {
    centerOnTile(Integer.parseInt(position.split(StringTable.get(1669))[0]), Integer.parseInt(position.split(StringTable.get(1669))[1]));
  }
  
  /**
   * Deactivating also clears the selection. Any value other than the two keywords leaves the state
   * as it was, but the mini map is still synced to it.
   */
  private final void setActiveState(String state) {
    if (state.equals(StringTable.get(2017))) {
      this.active = true;
      BackgroundOverlay.setBackgroundEnabled(true);
    } else if (state.equals(StringTable.get(8492))) {
      this.active = false;
      selectUnit(null);
      BackgroundOverlay.setBackgroundEnabled(false);
    }
    if (this.miniMap != null) {
      this.miniMap.setEnabled(this.active);
    }
  }
  
  /**
   * Applies a new selection under the lock on this: the old unit is unreversed, the new one
   * reversed and the cursor icons cleared. In mode 1 the target cells are redrawn, and then either
   * the unit's details are shown (while dragging) or the views are cleared.
   */
  private final void selectTile(UnitGroup unit)
  {
    synchronized (this) {
      if (this.selectedUnit != null) {
        this.selectedUnit.setReversed(false);
      }
      this.selectedUnit = unit;
      if (this.selectedUnit != null) {
        this.selectedUnit.setReversed(true);
      }
      if (hoverPanel != null) {
        hoverPanel.clear();
      }
      if ((mode == 1) && (!busy)) {
        // drawChildTiles also accepts null and then just clears the target layer.
        drawChildTiles(unit);
      }
      updateSelectionHighlight(hoverUnit, selectedUnit);
      // The details group is removed before it is rebuilt, so no earlier panel stays if the new
      // selection shows none.
      canvas.removeGroup(StringTable.get(-17669));
      if ((unit != null) && (dragging)) {
        drawUnitDetails(unit);
      } else {
        if (mode == 0)
          resetAllViews();
        if (cursor != null) {
          cursor.setBounds(new Bounds(0, 0, 0, 1.0F, 0.0F, 0, false));
        }
      }
    }
  }
  
  /**
   * Hides the old unit's shape child group and shows the new one's, each through a zero-duration
   * alpha effect, so the change is immediate.
   */
  private final void updateSelectionHighlight(UnitGroup oldUnit, UnitGroup newUnit) {
    if (oldUnit != null)
    {
      Widget oldShape = canvas.findWidget(StringTable.get(-23321) + oldUnit.getId() + StringTable.get(-23303));
      if (oldShape != null) {
        oldShape.addEffect(new AlphaEffect(0, 0, false));
      }
    }
    if (newUnit != null) {
      Widget newShape = canvas.findWidget(StringTable.get(-23321) + newUnit.getId() + StringTable.get(-23303));
      if (newShape != null) {
        newShape.addEffect(new AlphaEffect(0, -1, false));
      }
    }
  }


    /**
     * Rebuilds the details panel for unit as a child group of the HUD, 220 px from the right edge
     * at y 345. The old group is removed first, so repeated calls from hover, click and health
     * changes leave one panel. An unknown owner gets an empty group. Otherwise it shows names, the
     * unit sprite, rank, range, scale, capacity, weight, modifiers, a two-layer health bar and the
     * unit's piece with its item group.
     */
    private final void drawUnitDetails (UnitGroup unit) {
        UnitInfo ownerInfo=game.findPlayerById(unit.getOwnerId());
        String key=StringTable.get(-17669);

        // Highlight and hover move to unit before the panel is rebuilt.
        updateSelectionHighlight(hoverUnit, unit);
        setHoverUnit(unit);

        canvas.removeGroup(key);

        canvas.addChildGroup(key, StringTable.get(-24183));


        canvas.findWidget(key).setBounds(new Bounds(canvas.getViewWidth()-220, 345));
        if (ownerInfo==null) {return;}

        ImageWidget emptySprite=new ImageWidget(3000001,game.loadSprite(StringTable.get(-17652)),null, null, null);

        emptySprite.setParent(key);
        emptySprite.setBounds(new Bounds(emptySprite.getWidth()/2, emptySprite.getHeight()/2-16));
        canvas.addWidget(emptySprite);


        // Text colour for the names comes from the owner's palette entry. The owner's name itself
        // is skipped for two reserved names.
        java.awt.Color ownerColor=BoardView.palette[ownerInfo.colorIndex];

        //display a stack of names for this thing

        if (!ownerInfo.name.equals(StringTable.get(-17602)) && !ownerInfo.name.equals(StringTable.get(-17583))) {
            TextBox name=new TextBox (3000002, ownerInfo.name, 11, 1,ownerColor, java.awt.Color.BLACK);
            name.setParent(key);
            name.setAlignment(1);
            name.setBounds(new Bounds(106, -5));
            canvas.addWidget(name);
        }

        // In debug mode the unit id is appended after a separator.
        TextBox labelMain= new TextBox(3000002,unit.getLabel()+(debugMode?StringTable.get(-26944)+unit.getId():""), 11, 1,ownerColor,java.awt.Color.BLACK);
        labelMain.setParent(key);
        labelMain.setAlignment(1);
        labelMain.setBounds(new Bounds(106, 14));
        canvas.addWidget (labelMain);

        if (unit.getKind().getSound()!=null && !unit.getKind().getSound().equals("")) {
            // A clickable box is laid over the label only for kinds with a sound. Its name is a
            // prefix plus the sound, and showTooltip strips that prefix back off.
            Button nameButton = new Button (3000002, StringTable.get(-21527) + unit.getKind().getSound(), java.awt.Color.BLACK, new Rectangle (-labelMain.getWidth()/2, -labelMain.getHeight()/2, labelMain.getWidth(), labelMain.getHeight()), true, StringTable.get(-17565));
            nameButton.setParent(key);
            nameButton.setEnabled(true);
            nameButton.setBounds(new Bounds(106, 14));
            canvas.addWidget(nameButton);
        }



        // Backdrop behind the unit sprite, chosen by the owner's colour index.
        addImage(3000001, game.loadSprite (StringTable.get(-24742) + game.findPlayerById(unit.getOwnerId()).colorIndex+StringTable.get(17601)), null, key, 38, 60, null);

        StackedUnitSprite animatedSprite =new StackedUnitSprite(3000002, null, unit, null, game);
        animatedSprite.setParent(key);
        animatedSprite.setBounds(new Bounds(38+unit.getKind().getPosition()[0],70));

        canvas.addWidget(animatedSprite);
        final String [] rankStrings=new String[]{StringTable.get(-24706), StringTable.get(-24689), StringTable.get(-24672), StringTable.get(-24655)};

        // getAttackType() indexes a four-entry table, so it must be 0 to 3.
        Sprite rankSprite=game.loadSprite (StringTable.get(-24650) + rankStrings[unit.getKind().getAttackType()] + StringTable.get(17601));

        // Named widgets carry the shared tooltip command, and mouseMoved shows a tooltip for
        // widgets whose value starts with it.
        addNamedImage(3000002, StringTable.get(-24620), rankSprite, null, key,146+rankSprite.getWidth(null)/2, 37+rankSprite.getHeight(null)/2, StringTable.get(-24599));

     int minRng = unit.getKind().getRanges()[0], maxRng = unit.getKind().getRanges()[1];

     // One number when min equals max, otherwise min, separator, max; 2 and 4 give 2, separator,
     // 4.
     String rangeString= minRng==maxRng ?""+minRng:""+minRng+StringTable.get(2396)+maxRng;

     TextBox rangeInfo=new TextBox(3000002, rangeString, 11, 1, java.awt.Color.WHITE, java.awt.Color.BLACK);
        rangeInfo.setParent(key);
        rangeInfo.setAlignment(1);
        rangeInfo.setBounds(new Bounds(204-rangeInfo.getWidth()/2, 40+rangeInfo.getHeight()/2));
        canvas.addWidget(rangeInfo);

        Sprite cdo=game.loadSprite(StringTable.get(-24594));

        addNamedImage(3000002, StringTable.get(-24481), cdo, null, key,146+cdo.getWidth(null)/2, 57+cdo.getHeight(null)/2, StringTable.get(-24599));


        // The scale is printed and then changed by two regex replacements.
        TextBox cdoInfo=new TextBox(3000002,(""+unit.getKind().getScale()).replaceAll(StringTable.get(-17549), StringTable.get(-17546)).replaceAll(StringTable.get(-17544), ""), 11, 1, java.awt.Color.WHITE, java.awt.Color.BLACK);
        cdoInfo.setParent(key);
        cdoInfo.setAlignment(1);
        cdoInfo.setBounds(new Bounds(204-cdoInfo.getWidth()/2, 61+cdoInfo.getHeight()/2));
        canvas.addWidget(cdoInfo);


        // Indexed by attack type like rankStrings; the fourth entry is the same key in both
        // tables.
        final String [] speedStrings= {StringTable.get(-24461), StringTable.get(-24452), StringTable.get(-24443), StringTable.get(-24655)};

        Sprite crank = game.loadSprite(StringTable.get(-24650)+speedStrings[unit.getKind().getAttackType()] + StringTable.get(17601));


        addNamedImage(3000002, StringTable.get(-24434), crank, null, key,82+crank.getWidth(null)/2, 37+crank.getHeight(null)/2, StringTable.get(-24599));


        // The count is shown only when it is positive; otherwise the box is empty.
        TextBox capaInfo=new TextBox(3000002,""+(unit.getKind().getCount()>0?unit.getKind().getCount():""), 11, 1, Color.WHITE, Color.BLACK);
            capaInfo.setParent(key);
            capaInfo.setAlignment(1);
            capaInfo.setBounds(new Bounds(144-capaInfo.getWidth()/2, 40+capaInfo.getHeight()/2));
            canvas.addWidget(capaInfo);

        // The radius and divisor badges appear only when the value differs from 1.0, printed as
        // whole numbers with a suffix.
        if (unit.getKind().getRadius() != 1.0f) {
            TextBox radiusInfo=new TextBox(3000002, (int)unit.getKind().getRadius()+StringTable.get(-24417), 11, 1, ColorUtil.parse(StringTable.get(-24414)), java.awt.Color.BLACK);
            radiusInfo.setParent(key);
            radiusInfo.setAlignment(1);
            radiusInfo.setBounds(new Bounds(130-radiusInfo.getWidth(), 38+capaInfo.getHeight()/2));
            canvas.addWidget(radiusInfo);
        }


        Sprite weight = game.loadSprite(StringTable.get(-24402));

        addNamedImage(3000002, StringTable.get(-24300), weight, null, key,82+weight.getWidth(null)/2, 60+weight.getHeight(null)/2, StringTable.get(-24599));

        TextBox weightInfo=new TextBox(3000002,(unit.getKind().getWeight()+"").replaceAll(StringTable.get(-17549),StringTable.get(-17546)).replaceAll(StringTable.get(-17544), ""), 11, 1, java.awt.Color.WHITE, java.awt.Color.BLACK);
            weightInfo.setParent(key);
            weightInfo.setAlignment(1);
            weightInfo.setBounds(new Bounds(144-weightInfo.getWidth()/2, 62+weightInfo.getHeight()/2));
            canvas.addWidget(weightInfo);       


        if (unit.getKind().getDivisor() != 1.0f) {
            TextBox radiusInfo=new TextBox(3000002, (int)unit.getKind().getDivisor()+StringTable.get(-24417), 11, 1, ColorUtil.parse(StringTable.get(-24414)), java.awt.Color.BLACK);
            radiusInfo.setParent(key);
            radiusInfo.setAlignment(1);
            radiusInfo.setBounds(new Bounds(130-radiusInfo.getWidth(), 62+weightInfo.getHeight()/2));
            canvas.addWidget(radiusInfo);
        }

        List usePanels=new ArrayList();
        
        // The modifiers are copied to an array before the loop, so the iteration runs over a
        // snapshot.
        for (Listener modifier:(Listener[]) unit.getModifiers().toArray(new Listener[unit.getModifiers().size()])){
          ImageWidget icon=new ImageWidget(3000002, StringTable.get(-21504)+modifier.key, game.loadSprite(StringTable.get(20815)+modifier.icon), null, null, StringTable.get(-21110));
          icon.setParent(key);
          usePanels.add(icon);
          canvas.addWidget(icon);
        }
        // The modifier icons are arranged starting at 93, 130.
        canvas.arrange(usePanels, 93, 130, 0,3);

        // Two boxes share one spot: this one, at the higher depth, is clipped to the health
        // fraction, and the next one below it is drawn at full width.
        LabelBox health = new LabelBox (3000003, null, StringTable.get(-24234), null, 30, 28, ""+unit.getHealth(), 11, Color.WHITE, Color.BLACK, null, true);
        health.setParent(key);
        health.setFilled(false);
        // The bar fill scales with health against the maximum. For example, 5 of 10 at a width
        // of 30 gives a 15 pixel clip rectangle.
        int width = (int)(health.getWidth()*((float)unit.getHealth()/unit.getKind().getHealth()));
        int x=health.getWidth()/2,y=84+health.getHeight()/2;
        health.setBounds (new Bounds(x, y, new Rectangle (-health.getWidth()/2, -health.getHeight()/2, width, health.getHeight())));
        health.setTextStyle(1);
        canvas.addWidget (health);

        health = new LabelBox (3000002, null, StringTable.get(-17541), null, 30, 28, ""+unit.getHealth(), 11, Color.WHITE, Color.BLACK, null, true);
        health.setParent(key);
        health.setFilled(false);
        health.setBounds (new Bounds(x, y));
        health.setTextStyle(1);
        canvas.addWidget (health);



        // The kind's priority byte is the piece code: it picks the main art and label, and
        // game.getItemGroup gives the pieces drawn after the title.
        byte item = unit.getKind().getPriority();

        

        String artComponent= pieceArtPath(item, false);
        String labelComponent = pieceLabel(item);



        ImageWidget detail = new ImageWidget (3000002, labelComponent,  game.loadSprite(artComponent), null, null, StringTable.get(-24599));
        detail.setParent(key);
        detail.setBounds(new Bounds(111-detail.getWidth()/2, 115-detail.getHeight()/2));
        canvas.addWidget (detail);


        TextBox title=new TextBox(3000002, StringTable.get(-24286), 11, 1, Color.WHITE);
        title.setOutlineColor(Color.BLACK);
        title.setParent(key);
        title.setBounds(new Bounds(150-title.getWidth()/2, 115-title.getHeight()/2));
        canvas.addWidget(title);            

        ItemGroup itemGroup=game.getItemGroup(item);
        int offset=137+title.getWidth()/2;

        // Each following image starts where the previous one ended, less 2 px, since offset grows
        // by width - 2.
        for (Byte element:(List<Byte>) itemGroup.items) {
            artComponent= pieceArtPath(element, true);
            labelComponent = pieceLabel(element);
            detail = new ImageWidget (3000002, labelComponent, game.loadSprite(artComponent), null, null, StringTable.get(-24599));
            detail.setParent(key);
            detail.setBounds(new Bounds(offset+detail.getWidth()/2, 115-detail.getHeight()/2));
            canvas.addWidget (detail);
            offset+=detail.getWidth()-2;
        }  

    } //end of drawUnitDetails




    public static  String pieceLabel(byte code) {

        // The code must be a valid index into the six piece label keys.
        return StringTable.get(-21544)+pieceLabelKeys[code];
    }

       

    /**
     * Joins a prefix, the piece's art name and suffix 0 or, when secondary is true, suffix 1.
     */
    public static String  pieceArtPath(byte item, boolean secondary) {
        int suffixIndex=secondary?1:0;
        return StringTable.get(-17707)+pieceArtNames[item]+artSuffixes[suffixIndex];
    }


    private final void setHoverUnit(UnitGroup unit) {
        // Only one unit is highlighted at a time: the old one is cleared before the new one is
        // set.
        if (hoverUnit!=null) hoverUnit.setHighlighted(false);
        hoverUnit=unit;
        if (hoverUnit!=null) hoverUnit.setHighlighted(true);
    }




    private final void resetAllViews() {
        // Every path step and the path end outline are set to alpha 0.
        for (Widget child: pathSteps) child.addEffect(new AlphaEffect (0, 0, false));
        pathEndOutline.addEffect(new AlphaEffect (0, 0, false));
    }



    /**
     * Clears the target layer and draws one tinted hex for each positioned target of parent; null
     * only clears. Targets get alphaFill -128, and the one under the pointer (selectedSlot) gets
     * -1 plus a red outline.
     */
    private final void drawChildTiles(UnitGroup parent) {
        canvas.clearLayer(StringTable.get(-21385));
        if (parent!=null) {
            // The target list is read under the lock on this.
            synchronized (this) {
                for (UnitGroup group:(List<UnitGroup>) parent.getTargets()) {
                    // Targets without a position are skipped, because gridToPixel and the cell
                    // lookup need one.
                    if (group.getPosition()!=null) {
                        java.awt.Color rangeColor=BoardView.palette[3];
                        byte alphaFill=-128;
                        if (selectedSlot!=null && selectedSlot.getId()==(group.getId())) {
                            alphaFill=-1;
                            PathOverlay marker=createHexOutline (group.getId()+StringTable.get(-21387), StringTable.get(-21385), 2000000, java.awt.Color.RED);
                            java.awt.geom.Point2D.Double childOffset=gridToPixel(group.getPosition());
                            marker.setBounds(new Bounds(0, (int)childOffset.x, (int)childOffset.y, maxAlpha));
                        }

                        // The target's position must be in cells, since addCell reads the tile's
                        // position.
                        Widget targetTile=addCell ( (Tile)cells.get (group.getPosition()), rangeColor, alphaFill, group.getId()+StringTable.get(26710) );
                        targetTile.setParent(StringTable.get(-21385));
                        canvas.addWidget(targetTile);
                    }
                }
            }
        }
        canvas.repaint();       
    }


    /**
     * Hex distance in these skewed coordinates. When both deltas have the same sign the larger one
     * counts, otherwise their sum: from (0,0), (2,3) is 3 and (2,-3) is 5. If one delta is 0, the
     * sum and the max agree.
     */
    public int gridDistance(Point from, Point to) {
            int disX = from.x- to.x, disY =from.y-to.y;
            if (Math.signum(disX)==Math.signum(disY)) return Math.max(Math.abs(disX), Math.abs(disY));
            return Math.abs(disX)+Math.abs(disY);
    }

        /**
         * Removes any range marker with this cell's name (the naming addMarkers uses), then adds a
         * HexMarker named label at the cell's pixel with the given alpha under the target layer.
         */
        private final Widget addCell (Tile cellData, java.awt.Color color, byte alpha, String label) {
            String tileGroupName=new StringBuilder(String.valueOf(cellData.position.x)).append(StringTable.get(1966)).append(cellData.position.y).append(StringTable.get(-21678)).toString();
            canvas.removeWidget(tileGroupName);
            java.awt.geom.Point2D.Double drawOrigin=gridToPixel(cellData.position);
            HexMarker marker=new HexMarker(1999999, label, color);
            marker.setBounds(new Bounds(0, (int)drawOrigin.x, (int)drawOrigin.y,1,0,alpha,false ));
            marker.setParent(StringTable.get(-21385));
            canvas.addWidget(marker );
            return marker;
        }



  
 /**
  * Sets selectable on every unit in unitsById.
  */
 private final void setAllSelectable (boolean selectable, byte shade) {
            for (Object group:unitsById.values()) {
                ((UnitGroup)group).setSelectable (selectable);  
            }
        }
         

/**
 * fields: [0] arrow text, [1] target group name, [2] optional value, [3] optional timeout digits,
 * [4] optional move-mode keyword and [5] optional modifier digits. With fewer than two fields
 * nothing happens.
 */
private final void spawnPiece(String spawnerData) {
                // Splits on the separator; a trailing empty field is dropped by String.split.
                String [] fields=spawnerData.split(StringTable.get(1669));
                if (fields.length>1) {
                    String targetGroup=fields[1];
                    // An empty first field hides the arrow, clears the target's queued placements
                    // and fades the target out over 500 ms.
                    if (fields[0].equals("")) {
                        DirectionArrow arrow=(DirectionArrow)canvas.findWidget(targetGroup+StringTable.get(-20783));
                        if (arrow!=null) {
                            arrow.setVisible(false);
                            arrow.getTarget().clearPlacements();
                            arrow.getTarget().addEffect(new AlphaEffect(500,0, true));
                        }
                    } else if (canvas.findWidget(fields[1])!=null) {
                        // The arrow is created only when the target group widget exists, and any
                        // earlier arrow of the same name is removed first.
                        canvas.removeWidget(targetGroup+StringTable.get(-20783));                           
                        Integer timeout=null;
                        // fields[3] is used only when it matches the pattern; otherwise no timeout
                        // is set.
                        if (fields.length>3 && fields[3].matches(StringTable.get(-20775))) timeout=new Integer (fields[3]);  


                        // Three keywords map to modes 3, 1 and 2; anything else keeps mode 0.
                        int moveMode =0;
                        if (fields.length>4) {
                            if (StringTable.get(28242).equals(fields[4])) moveMode=3;
                            else if (StringTable.get(28250).equals(fields[4])) moveMode=1;
                            else if (StringTable.get(-20768).equals(fields[4])) moveMode=2;
                        }

                        // fields[5] is parsed only when it matches the pattern, and a value of 0
                        // changes nothing.
                        int remaining =0, health=0, modifier=0;
                        if (fields.length>5 && fields[5].matches(StringTable.get(-20761))) modifier=Integer.parseInt(fields[5]);

                        if (modifier!=0) {
                           // In modes 0 and 2 the modifier becomes health, otherwise it becomes
                           // remaining. For example 7 in mode 1 gives remaining 7 and health 0.
                           if(moveMode==0||moveMode==2)  health=modifier;
                           else remaining=modifier;
                        } 

                        EntityData target=null;
                        int figureCount=0;

                        if (targetGroup.matches(StringTable.get(-20775))) {
                            // The figure count and kind are taken only when the target names a known unit
                            // id. Otherwise they stay 0 and null.
                            UnitGroup selected=(UnitGroup)unitsById.get(new Integer(targetGroup));
                            if (selected!=null) {
                                target=selected.getKind();
                                figureCount=selected.getFigureCount();
                            }    
                        }
                        

                        // Mode 0 arrows are 15 px taller (36 x 40 instead of 36 x 25).
                        DirectionArrow arrow=new DirectionArrow(2999990, targetGroup+StringTable.get(-20783), fields[0], (byte)moveMode, 14,1, new Rectangle (36, 25+(moveMode==0?15:0)), target, game.getContext(), this);
                        arrow.setModifiers(health, remaining);
                        
                        // A timeout of 0 also sets the countdown to 0.
                        if (timeout!=null){
                            arrow.setTimeout(timeout.intValue());
                            if (timeout.intValue()==0) arrow.setCountdown(0);
                        }
                        arrow.setBounds(new Bounds(0,0));
                        arrow.setParent(targetGroup);
                        arrow.setStyle(StringTable.get(-21781));
                        canvas.addWidget(arrow);     
                        // The figure count, and the value from fields[2] below, are set after the
                        // arrow is on the canvas.
                        arrow.setFigureCount(figureCount);

                        if (fields.length>2) {
                            arrow.setValue(Integer.parseInt(fields[2]));
                        }
                    }
                }
            }

       
    /**
     * Shows message in countLabel. A message with a separator queues three placements: the text is
     * placed, then one step lasts the parsed number of ms, then a 50 ms step with the last value
     * 0, the same value the empty branch uses.
     */
    private final void showMessage(String message) {
        // Queued placement steps from an earlier message are dropped first.
        countLabel.clearPlacements();
        if (!message.equals("")) { 

            // The second part must be a number, or parseInt throws.
            if (message.split(StringTable.get(1669)).length>1) {

                countLabel.setText(message.split(StringTable.get(1669))[0]);
                countLabel.setBounds(new Bounds(504, 45+countLabel.getHeight()/2));

                countLabel.setBounds(new Bounds(Integer.parseInt(message.split(StringTable.get(1669))[1]), 504, 45+countLabel.getHeight()/2, 1.0f,0.0f, -1, false));
                countLabel.setBounds(new Bounds(50, 504, 45+countLabel.getHeight()/2, 1.0f,0.0f, 0, false));



            } else {
                countLabel.setText (message);
                countLabel.setBounds(new Bounds(504, 45+countLabel.getHeight()/2));

            }


        } else {
            countLabel.setBounds(new Bounds(0, 504, 45+countLabel.getHeight()/2, 1.0f,0.0f, 0, false));
        }
    }


    /**
     * Ends interaction. The result text is shown at the frame centre in three placement steps (0,
     * 500, 5000 ms), the screen is marked inactive, the selection is cleared, the mouse and key
     * listeners are detached and the log overlay and input widgets are removed.
     */
    private final void showResult (String result) {
            canvas.findWidget(StringTable.get(-22024)).setBounds(new Bounds(0,0,0,0,0, 0, false));
            TextBox resultDisplay=(TextBox)canvas.findWidget(StringTable.get(-21965));
            resultDisplay.setText (result);

            resultDisplay.setBounds(new Bounds(0, frame.getWidth()/2, frame.getHeight()/2, 2.0f,0.0f, -1, false));
            resultDisplay.setBounds(new Bounds(500, frame.getWidth()/2, frame.getHeight()/2, 2.0f,0.0f, -1, false));
            resultDisplay.setBounds(new Bounds(5000, frame.getWidth()/2, frame.getHeight()/2, 2.0f,0.0f, 0, true));
            // Inactive from here on, so clicks and most keys are ignored even if listeners are
            // attached again.
            active=false;
            selectUnit(null);
            canvas.removeMouseListener(this);
            canvas.removeMouseMotionListener(this);
            canvas.removeKeyListener(this);            
            canvas.removeWidget(StringTable.get(-23988));
            canvas.removeWidget(StringTable.get(-23255));
            messageList.setEnabled(false);
            inputField.setEditable(false);
        }
  
 /**
  * Format is phase<sep>duration with an optional keyword that sets restart. "1", separator, "3000"
  * calls changePhase(1, 3000, false).
  */
 private final void applyMove(String moveData) {
                byte moveType= Byte.parseByte(moveData.split(StringTable.get(16488))[0]); 
                long duration= Long.parseLong(moveData.split(StringTable.get(16488))[1]);
                if (moveData.split(StringTable.get(16488)).length>2) {
                    changePhase(moveType, duration, moveData.split(StringTable.get(16488))[2].equals(StringTable.get(-20789)));
                } else changePhase(moveType, duration, false);
                
            }


    /**
     * Only the two keywords change the flag. Clearing it also lays out the green bar at full
     * width; duration -1 skips its shrinking step.
     */
    private final void setPaused(String pauseState) {
       if (StringTable.get(2017).equals(pauseState)) {
           paused=true;
       } else if(StringTable.get(8492).equals(pauseState)) {
           paused=false;
           layoutPanel(-1L);
       }
    }
        



    /**
     * Handles two arguments. One starting with the start prefix wires input and overlays, then
     * shows a start text or, for one exact value, runs the end branch at once. The end keyword
     * adds player labels in game mode 1, sets gameOver and shows the status text. mousePressed and
     * mouseReleased act only after gameOver is set.
     */
    private final void startGame(String gameState) {
        if (gameState.startsWith(StringTable.get(-21020))) {
            // addWidget is called with the mini map here only when the board is wider than 2016 or
            // taller than 1382 px, that is more than 56 columns or more than 55 rows.
            if (game.getMapHeader().xSize*cellWidth>2016 || game.getMapHeader().ySize*cellHeight>1382){
                canvas.addWidget(miniMap);    
            }
            miniMap.setChangeListener(this);

            // The movement outline and the three range outlines are created here, so selection
            // overlays need startGame to have run.
            moveRangeOutline = new PathOverlay(StringTable.get(-21015), 2000000, BoardView.palette[3]);
            moveRangeOutline.setBounds(new Bounds(0,0));
            moveRangeOutline.setParent(StringTable.get(-25708));
            canvas.addWidget(moveRangeOutline);

            innerRangeOutline = new PathOverlay(StringTable.get(-21000), 2000000, java.awt.Color.WHITE);
            innerRangeOutline.setParent(StringTable.get(-25708));
            innerRangeOutline.setBounds(new Bounds(0, 0, 0, 128));


            canvas.addWidget (innerRangeOutline);
            midRangeOutline = new PathOverlay(StringTable.get(-20977), 2000000, java.awt.Color.WHITE);

            midRangeOutline.setBounds(new Bounds(0, 0, 0, 128));
             midRangeOutline.setParent(StringTable.get(-25708));
            canvas.addWidget (midRangeOutline);
            outerRangeOutline = new PathOverlay(StringTable.get(-20954), 2000000, java.awt.Color.WHITE);
            outerRangeOutline.setBounds(new Bounds(0, 0, 0, 128));
            outerRangeOutline.setParent(StringTable.get(-25708));
            canvas.addWidget(outerRangeOutline);

            // Input is connected only now; before this the screen gets no mouse or key events.
            canvas.addMouseListener(this);
            canvas.addMouseMotionListener(this);
            canvas.addKeyListener(this);
            canvas.setListener(this);

            hoverPanel = new ImageRow (3000010, StringTable.get(-20927));
            canvas.addWidget(hoverPanel);

            // Enables clicks and lets updateView work.
            enabled=true;

            // The refresh and owner sync run only when the mini map exists.
            if (miniMap!=null) {
                updateView();
                miniMap.setOwnerId(localPlayerId);
                miniMap.setEnabled(active);
            }

            canvas.findWidget(StringTable.get(-22024)).setBounds(new Bounds(0,0));
            ClientContext.signal(StringTable.get(-20915));

            //center on the first unit of the set, if there is one
            if (!overlaySet.isEmpty()) {
                centerOn((UnitGroup)overlaySet.iterator().next(), true);
            }

            // The clip is only fetched here; reset stops it.
            backgroundMusic=game.getContext().getClip(StringTable.get(-20900));

            // The waiting counter is shown and the startup request sent before the banner text is
            // set.
            updateCounter();
            sendStartupRequest();

            // Any start argument other than the one exact value shows the start text at the frame
            // centre; that value goes straight to the end branch.
            if (!StringTable.get(-20853).equals(gameState)){
                int fWidth=frame.getWidth();
                int fHeight=frame.getHeight();
                TextBox label=(TextBox)canvas.findWidget(StringTable.get(-21977));
                label.setText(StringTable.get(-20840));
                label.clearPlacements();
                label.setBounds(new Bounds(0, fWidth/2, fHeight/2, 1.0f,0.0f, -1, false));

            } else startGame(StringTable.get(-20811));

            return;
        }
        if (StringTable.get(-20811).equals(gameState)) {
            // In game mode 1 the player labels are added; gameOver, set next, makes buildBottomBar
            // add them again on rebuilds.
            if (game.getMapHeader().gameMode == 1) addPlayerLabels();
            gameOver=true;
            TextBox label=(TextBox)canvas.findWidget(StringTable.get(-21977));
            label.setText(StringTable.get(-20805));
            label.clearPlacements();
            label.setBounds(new Bounds(0, 390, 390, 0.0f,0.0f, 0, false));
            
            
        }



    }

    /**
     * Labels each seat with its number plus one, using the offsets table for the seat count; two
     * to five seats use one column at x 70, more seats use columns at 15 and 115. Labels are named
     * prefix plus seat, the names dimPlayerLabel looks up.
     */
    private final void addPlayerLabels () {
        Integer [] displayedPlayers = collectPlayerSeats();

        // label offsets from the base point, one table per player count, starting at two players
        int [][][] layouts = {{{70, 30}, {70, 50}}, {{70, 20}, {70, 40}, {70, 60}}, {{70, 10}, {70, 30}, {70, 50}, {70, 70}},
                {{70, 5}, {70, 25}, {70, 45}, {70, 65}, {70, 85}},
                {{15, 5}, {15, 25}, {15, 45}, {15, 65}, {15, 85}, {115, 5}},
                {{15, 5}, {15, 25}, {15, 45}, {15, 65}, {15, 85}, {115, 5}, {115, 25}},
                {{15, 5}, {15, 25}, {15, 45}, {15, 65}, {15, 85}, {115, 5}, {115, 25}, {115, 45}},
                {{15, 5}, {15, 25}, {15, 45}, {15, 65}, {15, 85}, {115, 5}, {115, 25}, {115, 45}, {115, 65}},
                {{15, 5}, {15, 25}, {15, 45}, {15, 65}, {15, 85}, {115, 5}, {115, 25}, {115, 45}, {115, 65}, {115, 85}}};
        int baseX=815, baseY=210;
        int [][] layout=layouts[displayedPlayers.length-2];

       TextBox playerLabel;
        for (int k=0; k<displayedPlayers.length; k++) {
          
            // The label shows a text plus seat + 1, so seat 0 reads as 1.
            playerLabel =new TextBox(StringTable.get(-21088)+displayedPlayers[k], 3000000, StringTable.get(-21078)+(displayedPlayers[k].intValue()+1), 12,1, Color.WHITE, Color.BLACK, -1);
            playerLabel.setParent(StringTable.get(-24183));
            playerLabel.setBounds(new Bounds(baseX+layout[k][0], baseY+layout[k][1]));
            canvas.addWidget(playerLabel);
            // A marker image beside each label, named so that dimPlayerLabel can swap its sprite.
            ImageWidget labeller = new ImageWidget(3000000, StringTable.get(-21031)+displayedPlayers[k], game.loadSprite(StringTable.get(-21072)), null, null, null);
            labeller.setParent(StringTable.get(-21088)+displayedPlayers[k]);
            labeller.setBounds(new Bounds(25+labeller.getWidth()/2, 0));
            canvas.addWidget(labeller);
            
        }

    }
    
  
  /**
   * Sends code -12 with both parameters 0.
   */
  private final void sendStartupRequest() {
    ProtocolMessage request =
    game.getMessageSource().createMessage(StringTable.get(-25832));
    request.putInt(StringTable.get(-26873), -12);
    ProtocolMessage params =
    request.getChild(StringTable.get(-31268));
    params.putInt(StringTable.get(-31255), 0);
    params.putInt(StringTable.get(-31244), 0);
    request.putChild(StringTable.get(-31268), params);
    game.getGameClient().send(request);
  }
  
  /**
   * Same as updateView(0): the board layer jumps with no animation.
   */
  private final void updateView() {
    updateView(0);
  }
  
  /**
   * Clamps offsetX and offsetY so the board covers the 781 x 647 viewport, moves the board layer
   * over duration ms, sends pending markers that became visible and updates the mini map viewport.
   * Does nothing until startGame sets enabled.
   */
  private final void updateView(int duration) {
    if (!enabled) {
      return;
    }
    
    // Keep the view offset inside the map area
    if (offsetX > cellWidth * zoom) {
      offsetX = (int) (cellWidth * zoom);
    }
    if (offsetY > cellHeight * zoom + 83.0F) {
      offsetY = (int) (cellHeight * zoom) + 83;
    }
    // At zoom 1 a column counts as 72 px here, so a board narrower than 781 / 72 ≈ 10.8 columns
    // pins offsetX to 36. Otherwise offsetX may not go below -(xSize × 72 - 781), which is -659
    // for 20 columns.
    if (game.getMapHeader().xSize < 781.0F / ((cellWidth << 1) * zoom)) {
      offsetX = (int) (cellWidth * zoom);
    } else if (offsetX - 781 < -(game.getMapHeader().xSize * ((cellWidth << 1) * zoom))) {
      offsetX = -(game.getMapHeader().xSize * (int) ((cellWidth << 1) * zoom) - 781);
    }
    // The fit test uses 1.75 cell heights per row (43.75 px at zoom 1, about 14.8 rows), and a
    // short board pins offsetY to 86. The lower clamp uses 1.5: for 30 rows, offsetY may not go
    // below -(30 × 37 - 647) - 75 + 78 = -460.
    double minRows = 647.0 / (cellHeight * 1.75 * zoom);
    if (game.getMapHeader().ySize < minRows) {
      offsetY = (int) (cellHeight * 1.75 * zoom) << 1;
    } else if (offsetY - 647 < -(game.getMapHeader().ySize * (int) (cellHeight * 1.5F * zoom))
        - cellHeight * 3 * zoom + 78.0F) {
      offsetY = -(game.getMapHeader().ySize * (int) (cellHeight * 1.5F * zoom) - 647)
          - (int) (cellHeight * 3 * zoom) + 78;
    }
    // offsetX and offsetY are in screen pixels after scaling; the board layer is placed at them
    // with scale zoom.
    boardLayer.setBounds(new Bounds(duration, offsetX, offsetY, zoom, 0.0F, -1, false));
    
    // Markers are reported at most once. Each one is dropped from pendingMarkers as soon as it becomes
    // visible.
    for (Iterator iterator = pendingMarkers.iterator(); iterator.hasNext();) {
      if (sendIfVisible((MapMarker) iterator.next())) {
        iterator.remove();
      }
    }
    
    // Viewport in cell units for the mini map. With offsetX -360 at zoom 1, firstColumn is 10; 781
    // / 36 gives 21 columns and 647 / 25 + 2 gives 27 rows.
    int firstColumn = (int) -(offsetX / (cellWidth * zoom));
    int firstRow = (int) -(offsetY / (cellHeight * zoom));
    int columns = (int) (bounds.width / (cellWidth * zoom));
    int rows = (int) (bounds.height / (cellHeight * zoom)) + 2;
    miniMap.setViewport(new Rectangle(firstColumn, firstRow, columns, rows));
  }
  
  // Reports the marker to the server once it lies inside the visible area
  private final boolean sendIfVisible(MapMarker marker) {
    // Uses the board layer's transform, grid pixel times zoom plus offset, and then tests the
    // viewport. A visible marker is sent as code -8 with its id.
    Point2D.Double pixel = gridToPixelDouble(marker.x, marker.y);
    pixel.x *= zoom;
    pixel.y *= zoom;
    pixel.x += offsetX;
    pixel.y += offsetY;
    if (bounds.contains(pixel)) {
      ProtocolMessage request =
      game.getMessageSource().createMessage(StringTable.get(-25832));
      request.putInt(StringTable.get(-26873), -8);
      ProtocolMessage params =
      request.getChild(StringTable.get(-31268));
      params.putInt(StringTable.get(-31255), marker.id);
      params.putInt(StringTable.get(-31244), 0);
      request.putChild(StringTable.get(-31268), params);
      game.getGameClient().send(request);
      return true;
    }
    return false;
  }
  
  /**
   * Recentres only when the unit is off screen.
   */
  public void centerOn(UnitGroup slot) {
    centerOn(slot, false);
  }
  
  /**
   * force recentres even when the unit is visible. Units without a position are ignored.
   */
  public void centerOn(UnitGroup slot, boolean force) {
    if (slot.getPosition() != null) {
      Point2D.Double pixel = gridToPixel(slot.getPosition());
      pixel.x *= zoom;
      pixel.y *= zoom;
      pixel.x += offsetX;
      pixel.y += offsetY;
      if (!bounds.contains(pixel) || force) {
        centerOnTile(slot.getPosition().x, slot.getPosition().y);
      }
    }
  }
  
  /**
   * Converts the grid cell to its pixel and centres on that pixel.
   */
  public void centerOnTile(int x, int y) {
    Point2D.Double pixel = gridToPixelDouble(x, y);
    centerOnPixel((int) pixel.x, (int) pixel.y);
  }
  
  /**
   * Sets the offsets so pixel (x, y) lands on the viewport centre (390, 366). Pixel (252, 190)
   * gives offsets 138 and 176 before updateView clamps them. clearEffects drops a move already
   * running.
   */
  public void centerOnPixel(int x, int y) {
    boardLayer.clearEffects();
    offsetX = -(x - (bounds.x + bounds.width / 2));
    offsetY = -(y - (bounds.y + bounds.height / 2));
    updateView(500);
  }
  
  public void mouseDragged(MouseEvent mouseEvent) {
    if (!closed && !locked && active) {
      // While inputOpen is set, dragging that starts over the matching sprite group does not pan.
      if (inputOpen
          && !canvas.findWidgetsAt(mouseEvent.getX(), mouseEvent.getY(), StringTable.get(-21093)).isEmpty()) {
        return;
      }
      // The hand cursor shows while panning; mouseReleased restores the default.
      canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      int deltaX = mouseEvent.getX() - anchorX;
      int deltaY = mouseEvent.getY() - anchorY;
      offsetX += deltaX;
      offsetY += deltaY;
      updateView();
    }
    // Called even when panning is blocked, so hover handling also runs during a drag.
    mouseMoved(mouseEvent);
  }
  
  /**
   * Hover handling: it may unlock a press, records the anchor, updates the held piece and facing,
   * shows tooltips over the HUD, updates the path preview over the board and sets the cursor
   * icons. Any exception is printed and not passed on to the event dispatcher.
   */
  public void mouseMoved(MouseEvent mouseEvent) {
    try {
      if (anchor != null && !closed && locked && bounds.contains(mouseEvent.getPoint())
          && mouseEvent.getPoint().distance(anchor) > 20.0 && !rightPressed) {
        locked = false;
      }
      anchorX = mouseEvent.getX();
      anchorY = mouseEvent.getY();
      Tile tile = findCellAt(mouseEvent.getPoint());
      // The held piece is recorded only over the board; outside it, null clears it.
      if (enabled && dragging) {
        setHeldPiece(bounds.contains(mouseEvent.getPoint()) ? tile : null);
      }
      // In mode 1 the selected unit turns to face the hovered cell, and a hovered target is
      // highlighted.
      if (selectedUnit != null && tile != null && mode == 1 && selectedUnit.isSelectable()
          && !selectedUnit.isDead() && selectedUnit.isVisible()) {
        updateFacing(selectedUnit, tile.position);
        if (tile.getUnit() != null && selectedUnit.getTargets().contains(tile.getUnit())) {
          showTarget(tile.getUnit());
        }
      }
      // Debug overlay: the direction from the selected unit to the hovered cell is stored and
      // marked.
      if (directionOverlayShown && selectedUnit != null && tile != null) {
        debugDirection = TileRelation.between(selectedUnit.getPosition(), tile.position).getCode();
        markCellsInDirection(selectedUnit, debugDirection, false);
      }
      // The previous tooltip is removed on every move.
      canvas.removeWidget(StringTable.get(-21565));
      if (!bounds.contains(mouseEvent.getPoint())) {
        Vector list = canvas.findWidgetsAt(mouseEvent.getX(), mouseEvent.getY());
        if (list.size() > 0) {
          Widget top = (Widget) list.get(0);
          // Tooltips appear for widgets whose value is the modifier command or starts with the
          // tooltip command prefix.
          if (StringTable.get(-21110).equals(top.getValue())) {
            showTooltip(top, mouseEvent);
          } else if (top.getValue() != null && top.getValue().toString().startsWith(StringTable.get(-24599))) {
            showTooltip(top, mouseEvent);
          }
        }
      } else if (!busy) {
        updatePathCursor(tile);
      }
      // Cursor icons are rebuilt after any other change so they match the final state.
      updateCursorIcon(mouseEvent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Rebuilds the icon row next to the pointer. In mode 0, an empty reachable cell gets one icon
   * when the kind is enabled, or another when the cell's terrain group lists the kind. In mode 1,
   * a hovered target gets one of five icons.
   */
  private final void updateCursorIcon(MouseEvent mouseEvent) {
    hoverPanel.clear();
    if (selectedUnit != null && bounds.contains(mouseEvent.getPoint())) {
      if (mode == 0) {
        if (selectedUnit.isSelectable()) {
          Tile tile = findCellAt(mouseEvent.getPoint());
          if (tile != null && selectedUnit.getPathNodes().containsKey(tile.position)
              && tile.getUnit() == null) {
            // The enabled kind always gets its icon; other kinds get an icon only when their
            // priority is a member of the terrain group.
            if (selectedUnit.getKind().isEnabled()) {
              hoverPanel.addImage(game.loadSprite(StringTable.get(-21368)));
            } else {
              TypedGroup rule = game.getTerrainGroup(tile.terrain);
              byte type = selectedUnit.getKind().getPriority();
              if (rule != null && rule.members.contains(type)) {
                hoverPanel.addImage(game.loadSprite(StringTable.get(-21335)));
              }
            }
          }
        }
      } else if (mode == 1 && selectedUnit.isSelectable()) {
        Tile tile = findCellAt(mouseEvent.getPoint());
        if (tile != null && tile.getUnit() != null
            && selectedUnit.getTargets().contains(tile.getUnit())) {
          byte type = selectedUnit.getKind().getPriority();
          ItemGroup rule = game.getItemGroup(type);
          byte targetType = tile.getUnit().getKind().getPriority();
          // The empty-key kind has its own icon. Otherwise the icon depends on range (grid
          // distance above ranges[1]) and on whether the target's priority is in the attacker's
          // item group, giving four combinations.
          if (selectedUnit.getKind().getName().equals(emptyKey)) {
            hoverPanel.addImage(game.loadSprite(StringTable.get(-21301)));
          } else if (gridDistance(selectedUnit.getPosition(), tile.position)
              > selectedUnit.getKind().getRanges()[1]) {
            if (rule != null && rule.items.contains(targetType)) {
              hoverPanel.addImage(game.loadSprite(StringTable.get(-21268)));
            } else {
              hoverPanel.addImage(game.loadSprite(StringTable.get(-21222)));
            }
          } else if (rule != null && rule.items.contains(targetType)) {
            hoverPanel.addImage(game.loadSprite(StringTable.get(-21182)));
          } else {
            hoverPanel.addImage(game.loadSprite(StringTable.get(-21143)));
          }
        }
      }
      hoverPanel.setBounds(new Bounds(mouseEvent.getX(), mouseEvent.getY()));
    }
  }
  
  /**
   * Raises the target's tinted hex (named id plus a suffix by drawChildTiles) to alpha 192 and
   * adds a red outline named id plus another suffix. hideTarget undoes both.
   */
  private final void showTarget(UnitGroup slot) {
    Widget unitSprite = canvas.findWidget(slot.getId() + StringTable.get(26710));
    if (unitSprite != null) {
      unitSprite.addEffect(new AlphaEffect(0, 192, false));
    }
    Widget targetCursor = createHexOutline(slot.getId() + StringTable.get(-21387),
        StringTable.get(-21385), 2000000, Color.RED);
    Point2D.Double coords = gridToPixel(slot.getPosition());
    targetCursor.setBounds(new Bounds(0, (int) coords.x, (int) coords.y, maxAlpha));
  }
  
  /**
   * Back to alpha 128 and the red outline removed; null is ignored.
   */
  private final void hideTarget(UnitGroup slot) {
    if (slot == null) {
      return;
    }
    Widget unitSprite = canvas.findWidget(slot.getId() + StringTable.get(26710));
    if (unitSprite != null) {
      unitSprite.addEffect(new AlphaEffect(0, 128, false));
    }
    canvas.removeWidget(slot.getId() + StringTable.get(-21387));
  }
  
  /**
   * Turns the shape sprite towards point using variant set 1; a null direction from
   * TileRelation.between leaves it as it is.
   */
  private final void updateFacing(UnitGroup slot, Point point) {
    StackedUnitSprite unitSprite = (StackedUnitSprite) canvas.findWidget(StringTable.get(-23321) + slot.getId());
    if (unitSprite != null) {
      TileRelation direction = TileRelation.between(slot.getPosition(), point);
      if (direction != null) {
        int index = direction.getCode();
        unitSprite.selectVariant(1, index, game);
        if (directionOverlayShown && selectedUnit == slot) {
          markCellsInDirection(slot, index, false);
        }
      }
    }
  }
  
  private final void showTooltip(Widget widget, MouseEvent mouseEvent) {

    canvas.removeWidget(StringTable.get(-21565));
    canvas.removeWidget(StringTable.get(-21557));

    // By default the tooltip shows the widget's name as it is.
    String text = widget.getName();

    // split takes the text after the first occurrence of the prefix. String.split treats the
    // prefix as a regular expression.
    if (widget.getName().startsWith(StringTable.get(-21544)))
      text = widget.getName().split(StringTable.get(-21544))[1];
    else if (widget.getName().startsWith(StringTable.get(-21527)))
      text = widget.getName().split(StringTable.get(-21527))[1];
    else if (widget.getName().startsWith(StringTable.get(-21504)))
      text = widget.getName().split(StringTable.get(-21504))[1];
    else if (widget.getName().equals(StringTable.get(-24434)))
      text = StringTable.get(-21486);
    else if (widget.getName().equals(StringTable.get(-24620)))
      text = StringTable.get(-21474);
    else if (widget.getName().equals(StringTable.get(-24324)))
      text = StringTable.get(-21463);
    else if (widget.getName().equals(StringTable.get(-24497)))
      text = StringTable.get(-21444);
    else if (widget.getName().equals(StringTable.get(-24300)))
      text = StringTable.get(-21415);
    else if (widget.getName().equals(StringTable.get(-24481)))
      text = StringTable.get(-21399);

    // The tooltip is named so that mouseMoved and the start of this method remove it by that name.
    BaseWidget tooltip =
    new BaseWidget(3000004, StringTable.get(-21565),
                             text, (byte) 0, 11,
                             1, null);

    tooltip.setAlignment(0);
    tooltip.setParent(StringTable.get(-24183));

    // x is clamped so the right half of the tooltip stays on the canvas; y is 27 px above the
    // pointer plus half the tooltip's height.
    int pointX = mouseEvent.getX();

    if (pointX + tooltip.getWidth() / 2 > canvas.getWidth()) {
      pointX = canvas.getWidth() - tooltip.getWidth() / 2;
    }

    tooltip.setBounds(new Bounds(pointX, mouseEvent.getY()
                                         - tooltip.getHeight() / 2 - 27));

    canvas.addWidget(tooltip);
  }
  
  /**
   * A left click on an empty cell inside the board clears the selection and the hover. Clicks on
   * units are handled in mouseReleased.
   */
  public void mouseClicked(MouseEvent mouseEvent) {

    if (!enabled || !active) {
      return;
    }

    if (!bounds.contains(mouseEvent.getPoint())) {
      return;
    }

    // Only the left button is handled; other buttons do nothing here.
    if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
      Tile tile = findCellAt(mouseEvent.getPoint());
      if (tile != null && tile.getUnit() == null) {
        synchronized (this) {
          selectUnit(null);
          setHoverUnit(null);
        }
      }
    }

  }
  
  @Override
  public void mouseEntered(MouseEvent mouseEvent) {}
  
  @Override
  public void mouseExited(MouseEvent mouseEvent) {}
  
  @Override
  public void mousePressed(MouseEvent mouseEvent) {
    
    Vector list;
    
    // Presses are ignored until gameOver is set by the end branch of startGame.
    if (!gameOver) {
      return;
    }
    
    // A press outside the board locks panning until release.
    if (!bounds.contains(mouseEvent.getPoint())) {
      this.locked = true;
      
    } else {
      // A left press on a unit remembers the cell and press point and locks panning until the
      // pointer moves away.
      if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
        Tile tile = findCellAt(mouseEvent.getPoint());
        if (tile != null && tile.getUnit() != null) {
          hovered = tile;
          this.locked = true;
          anchor = mouseEvent.getPoint();
        }
        
        // A left press on the log overlay while its input is open sets closed, which blocks
        // panning until release.
        if (inputOpen) {
          list = canvas.findWidgetsAt(mouseEvent.getPoint().x, mouseEvent.getPoint().y);
          if (list.size() > 0) {
            
            Widget top = (Widget) list.get(0);
            
            if (StringTable.get(-23255).equals(top.getName())) {
              
              closed = true;
            }
            
          }
        }
        
      } else if (mouseEvent.getButton() == MouseEvent.BUTTON3) {
        // A right press remembers the cell if there is one, locks panning and marks the right
        // button.
        Tile tile = findCellAt(mouseEvent.getPoint());
        if (tile != null) {
          hovered = tile;
        }
        this.locked = true;
        rightPressed = true;
      }
      
    }
    
  }
  
  @Override
  public void mouseReleased(MouseEvent inputEvent) {
    if (!gameOver) {
      return;
    }

    // Resets the hand cursor that dragging set.
    canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    if (inputEvent.getButton() == MouseEvent.BUTTON1) {

      // findBaseWidgetAt finds widgets with the arrow style that spawnPiece sets. An arrow's name
      // is the target group plus the suffix spawnPiece appended, so the id parsed here is that
      // group's name.
      BaseWidget overlay = findBaseWidgetAt(inputEvent.getPoint());

      // The first release on an overlay opens it, and the next one sends code -6. The id is the
      // name before the marker suffix it was built with, parsed as a byte, so it must be numeric
      // and within -128 to 127 or parseByte throws.
      if (overlay != null) {
        if (!overlay.isLastPage()) {
          overlay.nextPage();
        } else {
          byte id =
          Byte.parseByte(overlay.getName().split(
                                                   StringTable
                                                       .get(-20783))[0]);
          ProtocolMessage request =
          game.getMessageSource().createMessage(StringTable.get(-25832));
          request.putInt(StringTable.get(-26873), -6);
          ProtocolMessage params =
          request.getChild(StringTable.get(-31268));
          params.putInt(StringTable.get(-31255), id);
          params.putInt(StringTable.get(-31244), 0);
          request.putChild(StringTable.get(-31268), params);

          game.getGameClient().send(request);
        }

        return;
      }
    }

    // Arrow releases are handled even before enabled; the board handling below needs enabled and
    // active.
    if (!enabled || !active) {
      return;
    }

    if (bounds.contains(inputEvent.getPoint())) {
      Tile tile = findCellAt(inputEvent.getPoint());
      
      // Debug mode prints the tile under the release and whether its unit is dead.
      if (debugMode && tile != null) {
        System.out.println((new StringBuilder(StringTable.get(-21591))).append(tile).toString());
        if (tile.getUnit() != null  && tile.getUnit().isDead()) {
          System.out.println(StringTable.get(-21576));
        }
      }
      // A left release acts only on the same cell it was pressed on.
      if (inputEvent.getButton() == MouseEvent.BUTTON1 && tile != null
          && tile.equals(hovered)) {
        handleCellClick(tile);
      } else if (inputEvent.getButton() == MouseEvent.BUTTON3) {
        
        // A right release sends a move request even for a null cell; sendMoveRequest checks the
        // cell and the hovered match.
        sendMoveRequest(tile);
        this.rightPressed = false;

      }
    }
    // Every release that gets this far unlocks panning and clears closed.
    this.locked = false;

    closed = false;

  }
  
  @Override
  public void keyPressed(KeyEvent keyEvent) {}
  
  /**
   * Keys act on release. Enter toggles the chat input, Escape clears the selection and rebuilds
   * the bar and header, and Ctrl+T and Ctrl+P toggle help and pin. Debug keys follow. When input
   * is closed and the screen active, Space cycles the waiting units and the digits manage hotkeys.
   */
  @Override
  public void keyReleased(KeyEvent keyEvent) {
    int index;
    
    // Each modifier is read from the event's mask bits.
    boolean shiftDown = (keyEvent.getModifiers() & KeyEvent.SHIFT_MASK) != 0;
    boolean altDown = (keyEvent.getModifiers() & KeyEvent.ALT_MASK) != 0;
    boolean ctrlDown = (keyEvent.getModifiers() & KeyEvent.CTRL_MASK) != 0;
    
    // Enter with input open closes it through updateOverlay; otherwise it opens the overlay with
    // input.
    if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
      if (inputOpen) {
        this.updateOverlay(true, true, true);
      } else {
        // The saved chat text is loaded only on the first Enter.
        if (first) {
          inputField.setText(game.getChatText());
          first = false;
        }
        this.showOverlay(true, true);
      }
    }
    
    // Escape adds a fresh set of bar and header widgets.
    if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
      selectUnit(null);
      buildBottomBar(true);
      buildPlayerHeader();
    }
    
    // Ctrl+T and Ctrl+P need Ctrl alone, without Alt or Shift.
    if (keyEvent.getKeyCode() == KeyEvent.VK_T
        && ctrlDown && !altDown && !shiftDown) {
      toggleHelp();
    }
    if (keyEvent.getKeyCode() == KeyEvent.VK_P
        && ctrlDown && !altDown && !shiftDown) {
      togglePinned();
    }
    
    if (debugMode) {
      // F2 sends code -2 with both parameters 0.
      if (keyEvent.getKeyCode() == KeyEvent.VK_F2) {
        ProtocolMessage request =
        game.getMessageSource().createMessage(StringTable.get(-25832));
        request.putInt(StringTable.get(-26873), -2);
        ProtocolMessage params =
        request.getChild(StringTable.get(-31268));
        params.putInt(StringTable.get(-31255), 0);
        params.putInt(StringTable.get(-31244), 0);
        request.putChild(StringTable.get(-31268), params);
        game.getGameClient().send(request);
      }
      
      if (keyEvent.getKeyCode() == KeyEvent.VK_D
          && ctrlDown) {
        canvas.setDebug(!canvas.isDebug());
      }
      
      // Ctrl+F toggles the direction overlay and redraws it for the current debugDirection.
      if (keyEvent.getKeyCode() == KeyEvent.VK_F
          && ctrlDown) {
        this.directionOverlayShown = !this.directionOverlayShown;
        markCellsInDirection(this.selectedUnit, debugDirection, false);
      }
      if (this.directionOverlayShown && keyEvent.getKeyChar() >= '0'
          && keyEvent.getKeyChar() <= '9') {
        // The digit is stored, and markCellsInDirection gets it modulo 8, so 8 becomes 0 and 9
        // becomes 1.
        this.debugDirection =
        new Integer(Character.toString(keyEvent.getKeyChar()));
        markCellsInDirection(this.selectedUnit, this.debugDirection % 8, false);
      }
      
      // Ctrl+Shift+Tab sends code -5 with both parameters 0.
      if (keyEvent.getKeyCode() == KeyEvent.VK_TAB
          && shiftDown && ctrlDown) {
        ProtocolMessage request =
        game.getMessageSource().createMessage(StringTable.get(-25832));
        request.putInt(StringTable.get(-26873), -5);
        ProtocolMessage params =
        request.getChild(StringTable.get(-31268));
        params.putInt(StringTable.get(-31255), 0);
        params.putInt(StringTable.get(-31244), 0);
        request.putChild(StringTable.get(-31268), params);
        game.getGameClient().send(request);
      }
      
      // Halves zoom and the offsets and animates the board layer there over 500 ms. updateView is
      // not called, so clamping waits for the next view change.
      if (keyEvent.getKeyCode() == KeyEvent.VK_MINUS) {
        zoom /= 2;
        canvas.findWidget(StringTable.get(-25708))
        .setBounds(new Bounds(500, offsetX / 2, offsetY / 2,
                zoom, 0, -1, false));
        offsetX /= 2;
        offsetY /= 2;
      }
      if (keyEvent.getKeyCode() == KeyEvent.VK_PLUS) {
        zoom *= 2;
        canvas.findWidget(StringTable.get(-25708))
        .setBounds(new Bounds(500, offsetX << 1, offsetY << 1,
                zoom, 0, -1, false));
        offsetX <<= 1;
        offsetY <<= 1;
      }
    }
    // From here on, keys are ignored while the chat input is open or the screen is inactive.
    if (inputOpen || !this.active)
      return;
    
    // Space moves on to the next waiting unit.
    if (keyEvent.getKeyCode() == KeyEvent.VK_SPACE) {
      advancePending();
    }
    // Ctrl plus a digit stores the current selection, or an empty selection, in that slot when the
    // unit belongs to the local player. The unit that was in the slot loses its hotkey mark (-1).
    if (keyEvent.isControlDown() && keyEvent.getKeyCode() >= KeyEvent.VK_0
        && keyEvent.getKeyCode() <= KeyEvent.VK_9) {
      index = keyEvent.getKeyCode() - KeyEvent.VK_0;
      if (selectedUnit == null
          || (selectedUnit != null
          && selectedUnit.getOwnerId() == game.getLocalPlayer().id)) {
        if (hotkeyUnits[index] != null)
          hotkeyUnits[index].setHotkey((byte) -1);
        hotkeyUnits[index] = selectedUnit;
        if (selectedUnit != null)
          selectedUnit.setHotkey((byte) index);
      }
    } else if (keyEvent.getKeyCode() >= KeyEvent.VK_0
        && keyEvent.getKeyCode() <= KeyEvent.VK_9) {
      // A digit alone centres on the stored unit when it is already selected, and otherwise
      // selects it.
      index = keyEvent.getKeyCode() - KeyEvent.VK_0;
      if (hotkeyUnits[index] != null) {
        if (selectedUnit != null
            && selectedUnit.getId() == hotkeyUnits[index].getId())
          centerOn(selectedUnit);
        else
          selectUnit(hotkeyUnits[index]);
      }
    }
    
  }
  
  /**
   * Changes the selection. It reports the change when asked, updates the selection state through
   * selectTile, then clears all overlays for null or draws the current phase's overlays unless
   * busy.
   */
  private final void selectUnit(UnitGroup slot) {

    // With reportSelection on, a deselect with flag 0 is sent for the old unit before a select with
    // flag 1 for the new one.
    if (reportSelection && slot != null) {

      if (selectedUnit != null) {
        ProtocolMessage request =
        game.getMessageSource().createMessage(StringTable.get(-25832));
        request.putInt(StringTable.get(-26873), -7);
        ProtocolMessage params =
        request.getChild(StringTable.get(-31268));
        params.putInt(StringTable.get(-31255), selectedUnit.getId());
        params.putInt(StringTable.get(-31244), 0);
        request.putChild(StringTable.get(-31268), params);
        game.getGameClient().send(request);
      }

      ProtocolMessage request =
      game.getMessageSource().createMessage(StringTable.get(-25832));
      request.putInt(StringTable.get(-26873), -7);
      ProtocolMessage params =
      request.getChild(StringTable.get(-31268));
      params.putInt(StringTable.get(-31255), slot.getId());
      params.putInt(StringTable.get(-31244), 1);
      request.putChild(StringTable.get(-31268), params);
      game.getGameClient().send(request);
    } else if (reportSelection && slot == null && selectedUnit != null) {
      ProtocolMessage request =
      game.getMessageSource().createMessage(StringTable.get(-25832));
      request.putInt(StringTable.get(-26873), -7);
      ProtocolMessage params =
      request.getChild(StringTable.get(-31268));
      params.putInt(StringTable.get(-31255), selectedUnit.getId());
      params.putInt(StringTable.get(-31244), 0);
      request.putChild(StringTable.get(-31268), params);
      game.getGameClient().send(request);
    }

    // Selection state changes before the overlays are drawn, since those read selectedUnit.
    selectTile(slot);
    
    // Deselecting fades the movement outline, clears the reach markers and hides the path; the
    // range rings are hidden only after gameOver.
    if (slot == null) {
      
      if (moveRangeOutline != null) {
        moveRangeOutline.clearEffects();
        moveRangeOutline
        .addEffect(new AlphaEffect(500, 0, false));
      }
      if (gameOver) {
        hideRangeRings();
      }
      canvas.clearLayer(StringTable.get(-21944));
      resetAllViews();
      // In mode 1 the target layer is cleared too.
      if (mode == 1)
        drawChildTiles(null);
    } else if (!busy) {
      // Mode 0 shows the path and resets the range rings. Mode 1 draws the ranges and fades the
      // three range outlines to half alpha.
      if (mode == 0) {
        highlightPath(selectedUnit);
        
        moveRangeOutline.addEffect(new AlphaEffect(500, -1, false));
        
        hideRangeRings();
      } else if (mode == 1) {
        drawChildTiles(selectedUnit);
        drawRangeRings(selectedUnit);
        
        innerRangeOutline.clearEffects();
        innerRangeOutline.addEffect(new AlphaEffect(500, 128,
                                                 false));
        
        midRangeOutline.clearEffects();
        midRangeOutline.addEffect(new AlphaEffect(500, 128,
                                                false));
        
        outerRangeOutline.clearEffects();
        outerRangeOutline.addEffect(new AlphaEffect(500, 128, false));
      }
    }
    
  }
  
  /**
   * Clears the marker group named after midRangeOutline and fades all three range outlines to 0
   * over 500 ms.
   */
  private final void hideRangeRings() {

    canvas.clearLayer(midRangeOutline.getName());
    innerRangeOutline.clearEffects();
    innerRangeOutline.addEffect(new AlphaEffect(500, 0, false));

    midRangeOutline.clearEffects();
    midRangeOutline.addEffect(new AlphaEffect(500, 0, false));

    outerRangeOutline.clearEffects();
    outerRangeOutline.addEffect(new AlphaEffect(500, 0, false));
    
  }
  
  /**
   * Ranges are [min, max, outer]. With {2, 4, 6}, midReach holds cells within 4 steps, the inner
   * outline traces cells within 2, the ring markers cover steps 3 and 4, and the outer markers
   * cover steps 5 and 6.
   */
  private final void drawRangeRings(UnitGroup slot) {
    
    canvas.clearLayer(midRangeOutline.getName());
    
    // getRanges must return at least three entries.
    int ranges[] = slot.getKind().getRanges();
    Set midReach =
    collectReachable(slot.getPosition(), ranges[1]);
    traceOutline(midReach, midRangeOutline);
    
    // ring is the same set object as midReach, so removeAll below also changes midReach.
    Set ring = midReach;
    
    if (ranges[0] != ranges[1] && ranges[0] > 1) {

      Set innerReach = collectReachable(slot.getPosition(), ranges[0]);

      ring.removeAll(innerReach);

      traceOutline(innerReach, innerRangeOutline);
    } else {
      innerRangeOutline.clearEffects();
      innerRangeOutline.addEffect(new AlphaEffect(500, 0, false));
      innerRangeOutline.setSegments(new HashSet());
    }
    
    addMarkers(ring, 128, StringTable.get(-21667));
    
    // Recomputed because removeAll above changed midReach.
    ring = collectReachable(slot.getPosition(), ranges[1]);
    
    // When max equals outer, the outer outline fades out and is emptied.
    if (ranges[1] != ranges[2]) {
      Set outerReach = collectReachable(slot.getPosition(), ranges[2]);
      
      traceOutline(outerReach, outerRangeOutline);
      
      outerReach.removeAll(ring);
      
      addMarkers(outerReach, 128, StringTable.get(-21631));
    } else {
      outerRangeOutline.clearEffects();
      outerRangeOutline.addEffect(new AlphaEffect(500, 0, false));
      outerRangeOutline.setSegments(new HashSet());
    }
    
  }
  
  /**
   * Occupied cells get no marker. Every marker carries midRangeOutline's tag, so a single removeGroup on
   * that tag clears them all.
   */
  private final void addMarkers(Set set, int alpha, String markerName) {
    
    // One sprite is loaded once for all markers in this call.
    Sprite marker = game.loadSprite(markerName);
    
    for (Iterator iterator = set.iterator(); iterator.hasNext();) {
      Tile cell = (Tile) iterator.next();
      
      if (cell.getUnit() == null) {
        Point2D.Double coords = gridToPixel(cell.position);
        // The name x<sep>y plus suffix is the name addCell removes, so a target hex replaces its
        // range marker.
        String caption = cell.position.x + StringTable.get(1966)
        + cell.position.y + StringTable.get(-21678);
        
        ImageWidget markerWidget =
        new ImageWidget(2000000, caption, marker, null,
        null, null);
        
        markerWidget.setParent(midRangeOutline.getName());
        markerWidget.setBounds(new Bounds(0, (int) coords.x,
                                                (int) coords.y, alpha));
        
        canvas.addWidget(markerWidget);
      }
    }
    
  }
  

	/**
	 * Adds one edge for each tile side whose neighbour lies outside selection. Sides with no
	 * neighbour at all, at the board's border, get no edge.
	 */
	private final void traceOutline(Set selection, PathOverlay outline) {
		Iterator it = selection.iterator();
		Set paths = new HashSet();
		while (it.hasNext()) {
			Tile tile = (Tile) it.next();
			Iterator neighbourIter = tile.neighbours.values().iterator();
			while (neighbourIter.hasNext()) {
				Tile neighbour = (Tile) neighbourIter.next();
				// addSegment picks the hexagon side that faces the neighbour.
				if (!selection.contains(neighbour))
					addSegment(paths, tile.position, neighbour.position);
			}
		}
		outline.setSegments(paths);
	}

	/**
	 * Breadth-first walk over the tiles' neighbours maps. It returns every tile within
	 * range steps of point, the start tile included. With range 0 it holds only the start tile.
	 * With range 1 it also holds the direct neighbours. An unknown point gives an empty set.
	 */
	private final Set collectReachable(Point point, int range) {
		Set reached = new HashSet();
		Set ring = new HashSet();
		Tile start = (Tile) cells.get(point);
		if (start != null) {
			ring.add(start);
			// The loop runs range + 1 times. Each pass moves the current ring into reached and
			// gathers the next ring. The last ring gathered is never added. Tiles seen before can
			// come back into a later ring, but since reached is a set they are stored once.
			for (int i = 0; i <= range; ++i) {
				Set nextRing = new HashSet();
				Iterator ringIter = ring.iterator();
				while (ringIter.hasNext()) {
					Tile tile = (Tile) ringIter.next();
					Iterator neighbourIter = tile.neighbours.values().iterator();
					while (neighbourIter.hasNext())
						nextRing.add((Tile) neighbourIter.next());
					reached.add(tile);
					ringIter.remove();
				}
				ring = nextRing;
			}
		}
		return reached;
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Cycles selection through the units waiting for action owned by the local player. The list is
	 * refilled when it is empty. cycleIndex wraps in both directions before it is used.
	 */
	private final void advancePending() {
		if (waitingUnits.isEmpty())
			collectPending();
		// With 3 waiting units, cycleIndex 3 wraps to 0 and -1 wraps to 2.
		if (cycleIndex < 0)
			cycleIndex = waitingUnits.size() - 1;
		else if (cycleIndex + 1 > waitingUnits.size())
			cycleIndex = 0;
		if (waitingUnits.size() > 0) {
			// The entry is removed only when it has no units or is hidden; after a removal the
			// same index is read again, clamped to 0.
			UnitGroup unit = (UnitGroup) waitingUnits.get(cycleIndex);
			// Drops entries that have no units left or are hidden, reading the entry at cycleIndex
			// again after each removal.
			while (unit != null
					&& (!unit.hasUnits() || !unit.isVisible())
					&& (!waitingUnits.isEmpty())) {
				waitingUnits.remove(cycleIndex);
				cycleIndex--;
				if (cycleIndex < 0)
					cycleIndex = 0;
				unit = waitingUnits.isEmpty() ? null : (UnitGroup) waitingUnits.get(cycleIndex);
			}
			// Only a visible unit with a position is centred on and selected.
			if ((unit != null && unit.isVisible() && unit
					.getPosition() != null)) {
				centerOn(unit);
				selectUnit(unit);
			}
		}
		updateCounter();
	}

	/**
	 * Counts the local units that are visible and hold units, then shows cycleIndex + 1 over the
	 * count, or 0 over 0 when there are none.
	 */
	private final void updateCounter() {
		int waitingCount = 0;
		synchronized (unitsById) {
			Iterator it;
			for (it = unitsById.values().iterator(); it.hasNext();) {
				UnitGroup unit = (UnitGroup) it.next();
				if (unit.getOwnerId() == localPlayerId && unit.isVisible()
						&& unit.hasUnits())
					++waitingCount;
			}
		}
		// With 4 waiting and cycleIndex 2 the label reads 3, separator, 4.
		cycleLabel.setText(String.valueOf(
				(waitingCount > 0 ? 1 : 0) + cycleIndex)
				+ StringTable.get(1645) + waitingCount);
	}

	/**
	 * Gathers the local units that are visible and hold units, under the map's monitor, and
	 * restarts the cycle at index 0.
	 */
	private final void collectPending() {
		synchronized (unitsById) {
			Iterator it = unitsById.values().iterator();
			while (it.hasNext()) {
				UnitGroup unit = (UnitGroup) it.next();
				if (unit.getOwnerId() == localPlayerId && unit.isVisible()
						&& unit.hasUnits()) {
					eventQueue.offer(unit);
					waitingUnits.add(unit);
				}
			}
			cycleIndex = 0;
		}
	}

	/**
	 * Sends a move request only when the clicked cell is the hovered cell, which acts as a
	 * confirming click. In mode 0 the cell must be among the unit's reachable path nodes. In mode
	 * 1 it must hold one of the unit's targets.
	 */
	private final void sendMoveRequest(Tile cell) {
		if (selectedUnit != null) {
			synchronized (selectedUnit) {
				if (mode == 0 && cell != null && hovered != null
						&& cell.equals(hovered)
						&& selectedUnit.getPathNodes().containsKey(
								cell.position)) {
					ProtocolMessage request = game.getMessageSource().createMessage(
							StringTable.get(-25832));
					// Here the message code is the unit id, and the parameters carry the target
					// cell's x and y.
					request.putInt(StringTable.get(-26873), selectedUnit.getId());
					ProtocolMessage params = request
							.getChild(StringTable.get(-31268));
					params.putInt(StringTable.get(-31255), cell.position.x);
					params.putInt(StringTable.get(-31244), cell.position.y);
					request.putChild(StringTable.get(-31268), params);
					game.getGameClient().send(request);
					// A ring marks the requested cell.
					drawSelectionRing(cell.position);
				} else if (mode == 1 && cell != null && hovered != null
						&& cell.equals(hovered)
						&& findUnitAt(selectedUnit.getTargets(),
								cell.position) != null) {
					// Mode 1 sends the same shape of message for a cell that holds one of the
					// unit's targets.
					ProtocolMessage request = game.getMessageSource().createMessage(
							StringTable.get(-25832));
					request.putInt(StringTable.get(-26873), selectedUnit.getId());
					ProtocolMessage params = request
							.getChild(StringTable.get(-31268));
					params.putInt(StringTable.get(-31255), cell.position.x);
					params.putInt(StringTable.get(-31244), cell.position.y);
					request.putChild(StringTable.get(-31268), params);
					game.getGameClient().send(request);
					drawSelectionRing(cell.position);

					// The hint line is drawn only while background drawing is suppressed, which
					// handleTimer turns on.
					if (BackgroundOverlay.isDrawingSuppressed()) {
						drawMoveHint(selectedUnit.getPosition(), cell.position);
					}
				}
			}
		}
	}

	/**
	 * Replaces the one hint line, drawn from a to b in red and 5 px wide; handleTimer removes it
	 * when the timer resets.
	 */
	private final void drawMoveHint(Point a, Point b) {
		canvas.removeWidget(StringTable.get(-21703));
		Point2D.Double pixelA = gridToPixel(a);
		Point2D.Double pixelB = gridToPixel(b);

		System.out.println(StringTable.get(-21692) + pixelA);
		System.out.println(StringTable.get(-21685) + pixelB);

		// The line widget is persistent and lives in the board layer, so it moves with the board.
		Button conn = new Button(3000000, StringTable.get(-21703), Color.RED,
				new Line2D.Double(pixelA, pixelB), true);
		conn.setStroke(new BasicStroke(5));
		conn.setPersistent(true);
		conn.setParent(StringTable.get(-25708));
		conn.setBounds(new Bounds(conn.getWidth() / 2, conn.getHeight() / 2));
		canvas.addWidget(conn);
	}

	/**
	 * Returns the first unit in pieces at position, or null. Every piece must have a position,
	 * since equals is called on it.
	 */
	private final UnitGroup findUnitAt(List pieces, Point position) {
		UnitGroup unit;
		Iterator it = pieces.iterator();
		while (it.hasNext()) {
			unit = (UnitGroup) it.next();
			if (unit.getPosition().equals(position))
				return unit;
		}
		return null;
	}

	/**
	 * Ring 50 px across in the local team's colour, placed at the cell's pixel and then given a
	 * second 500 ms step.
	 */
	private final void drawSelectionRing(Point position) {
		Button ring = new Button(3000000, null, BoardView.palette[localTeamId],
				new Ellipse2D.Double(0, 0, cellHeight << 1, cellHeight << 1),
				true);
		ring.setParent(StringTable.get(-25708));
		Point2D.Double pixels = gridToPixel(position);
		ring.setBounds(new Bounds((int) pixels.x, (int) pixels.y));
		ring.setBounds(new Bounds(500, (int) pixels.x, (int) pixels.y, 0f, 0f, -1,
				true));
		canvas.addWidget(ring);
	}

	private final void handleCellClick(Tile cell) {
		// Clicks within 2 s (2,000,000,000 ns) of the last phase change are dropped.
		if (ClientContext.nanoTime() - lastMoveTime < 2000000000L)
			return;
		synchronized (this) {
			UnitGroup unit = cell.getUnit();
			// Only a unit standing on this cell and owned by the local player can be selected. Units that
			// fail this check only show their details, and an empty cell clears the hover and the
			// selection.
			if (unit != null && unit.hasUnits()
					&& unit.getPosition().equals(cell.position)
					&& unit.getOwnerId() == localPlayerId) {
				selectUnit(unit);
				if (unit.getKind().getSound() != null && unit.isVisible()) {
					// The clip name depends on mode: the kind picks a title in mode 0 and an icon
					// in mode 1.
					CachedResource clip = soundPlayer.getOrCreate(StringTable
							.get(-22060)
							+ (mode == 0 ? unit.getKind().pickTitle() : unit
									.getKind().pickIcon()));
					if (clip != null)
						clip.play();
				}
			} else if (unit != null && unit.hasUnits()) {
				selectUnit(null);
				drawUnitDetails(unit);
			} else {
				updateSelectionHighlight(hoverUnit, null);
				setHoverUnit(null);
				selectUnit(null);
			}
		}
	}

	/**
	 * Redraws the reachable area of unit and the border of that area. A neighbour gets a border edge
	 * when it is outside the path nodes, or when another unit on the board stands on it.
	 */
	private final void highlightPath(UnitGroup unit) {
		// The layer is cleared and refilled between beginTransition(500) and endTransition;
		// markCellsInDirection relies on this when it is called with inTransition true.
		canvas.beginTransition(500);
		canvas.clearLayer(StringTable.get(-21944));

		if (directionOverlayShown) {
			markCellsInDirection(unit, debugDirection, true);
		}
		// Segments are collected first and handed to the outline once, after the loop.
		Set segments = new HashSet();
		synchronized (this) {
			// Path nodes are read under the lock on this, the same lock updatePathSteps takes
			// before redrawing.
			Iterator moveIter = unit.getPathNodes().values().iterator();
			while (moveIter.hasNext()) {
				PathNode move = (PathNode) moveIter.next();
				// A move target counts only when its cell is empty or holds the selected unit
				// itself. cells.get must find a tile for every path node position, or the call
				// fails on null.
				if (((Tile) cells.get(move.position)).getUnit() == null
						|| ((Tile) cells.get(move.position)).getUnit() == selectedUnit) {
					addReachMarker(move);
					Iterator neighbourIter = ((Tile) cells.get(move.position)).neighbours
							.values().iterator();
					while (neighbourIter.hasNext()) {
						Tile neighbour = (Tile) neighbourIter.next();
						// A border edge is added where the neighbour has no path node, or holds
						// another unit that is on the board.
						if (unit.getPathNodes().get(neighbour.position) == null
								|| (neighbour.getUnit() != null
										&& neighbour.getUnit() != selectedUnit && neighbour
										.getUnit().isOnBoard())) {
							addSegment(segments, move.position, neighbour.position);
						}
					}
				}
			}
		}
		canvas.endTransition();
		canvas.refresh();
		moveRangeOutline.setSegments(segments);
	}

	private final void addSegment(Set segments, Point a, Point b) {
		Line2D.Double shape = new Line2D.Double();
		Point2D.Double pa = gridToPixel(a);
		// one hexagon edge per direction from a to b
		switch (TileRelation.direction(a, b)) {
		// Direction 0 is the upper-left side, 1 upper-right, 2 right, 3 lower-right, 4 lower-left
		// and 5 left, with screen y growing downward.
		case 0:
			shape.setLine(pa.x - cellWidth, pa.y - (cellHeight / 2), pa.x, pa.y
					- cellHeight);
			break;
		case 1:
			shape.setLine(pa.x, pa.y - cellHeight, pa.x + cellWidth, pa.y
					- (cellHeight / 2));
			break;
		case 2:
			shape.setLine(pa.x + cellWidth, pa.y - (cellHeight / 2), pa.x
					+ cellWidth, pa.y + (cellHeight / 2));
			break;
		case 3:
			shape.setLine(pa.x + cellWidth, pa.y + (cellHeight / 2), pa.x, pa.y
					+ cellHeight);
			break;
		case 4:
			shape.setLine(pa.x, pa.y + cellHeight, pa.x - cellWidth,
					pa.y + (cellHeight / 2));
			break;
		case 5:
			shape.setLine(pa.x - cellWidth, pa.y + (cellHeight / 2), pa.x
					- cellWidth, pa.y - (cellHeight / 2));
			break;
		default:
			return;
		}
		segments.add(shape);
	}
	
	/**
	 * Marks every cell that lies in the given direction from unit. When inTransition is true, the
	 * caller is expected to have opened the transition already.
	 */
	private final void markCellsInDirection(UnitGroup unit, int direction, boolean inTransition) {
		// A null unit draws nothing.
		if (unit != null) {
			if (!inTransition) {
				canvas.beginTransition(500);
				canvas.clearLayer(StringTable.get(-21944));
			}
			// Every cell is scanned, so the cost grows with the board size.
			Iterator it = cells.values().iterator();
			while (it.hasNext()) {
				Tile cell = (Tile) it.next();
				if (TileRelation.between(unit.getPosition(), cell.position).getCode() == direction)
					addReachMarker(new PathNode(cell.position, null));
			}
			if (!inTransition) {
				canvas.endTransition();
				canvas.refresh();
			}
		}
	}

	/**
	 * In mode 0 over an empty cell, shows the path from the selected unit to that cell. Markers
	 * are filled from the step next to the unit towards the destination at index 0, with prev
	 * holding the cell before each step. In mode 1 over an occupied cell, all markers are hidden.
	 */
	private final void updatePathCursor(Tile cell) {
		if (selectedUnit != null && cell != null && cell.getUnit() == null
				&& mode == 0) {
			Tile prev;
			// The path list starts at the hovered cell and ends at the step next to the unit.
			List newList = pathTo(selectedUnit.getPathNodes(), cell.position.x, cell.position.y);
			if (newList.size() > 0) {
				// The unit turns to face the first step of the path, which is the last list entry.
				int facing = TileRelation.between(selectedUnit.getPosition(), ((PathNode) newList.get(newList.size() - 1)).position).getCode();
				if (facing != -1) {						
					((StackedUnitSprite) canvas
							.findWidget(StringTable.get(-23321)
									+ selectedUnit.getId())).reselect(facing, game);
				}
			}
			// prev starts at the unit's own cell.
			prev = (Tile) cells.get(selectedUnit.getPosition());
			int i = newList.size();
			// i starts at newList.size(), so pathSteps needs at least one more slot than the
			// longest path. Slot size itself is always hidden in this loop, which is why the loop
			// after it starts at size + 1.
			while (i >= 0) {
				if (i >= newList.size()) {
					pathSteps[i].addEffect(new AlphaEffect(0, 0, false));
				} else {
					Point stepPos = ((PathNode) newList.get(i)).position;
					// The identity check assumes pathTo hands back the same PathNode objects from
					// the path nodes map on every call.
					if (!(pendingList.size() > i && newList.get(i) == pendingList.get(i))) {
						Point2D.Double pt = gridToPixel(stepPos);
						int dir = TileRelation.direction(prev.position, stepPos);
						if (dir == -1)
							pathSteps[i].addEffect(new AlphaEffect(0, 0, false));
						else {
							// A step entered in direction 0 sits at its pixel plus (18, 12), and
							// its child sprite at minus that, so the child stays on the cell
							// centre while the face image is offset.
							pathSteps[i].setBounds(new Bounds((int) pt.x + stepOffsetX[dir], (int) pt.y + stepOffsetY[dir]));
							ImageWidget stepSprite = (ImageWidget) canvas.findWidget(StringTable.get(-21907) + i);
							stepSprite.setBounds(new Bounds(-stepOffsetX[dir], -stepOffsetY[dir]));
							if (i != 0)
								stepSprite.setImage(game.loadSprite(StringTable.get(-21769)));
							else {
								stepSprite.setImage(game.loadSprite(StringTable.get(-21742)));
								pathEndOutline.setBounds(new Bounds(0,(int) pt.x, (int) pt.y,128));
							}
							((ImageWidget) pathSteps[i]).setImage(faceImages[dir]);
						}
					}
					prev = (Tile) cells.get(stepPos);
				}
				--i;
			}
			// Slots past the path are hidden.
			for (i = newList.size() + 1; i < pathSteps.length; ++i) {
				pathSteps[i].addEffect(new AlphaEffect(0, 0, false));
			}
			// Saved so the next call can skip steps that did not change.
			pendingList = newList;
		} else if (selectedUnit != null && cell != null
				&& cell.getUnit() != null && mode == 1) {
			// Over an occupied cell in mode 1, every marker is hidden and the saved path cleared.
			for (int i = 0; i < pathSteps.length; ++i) {
				pathSteps[i].addEffect(new AlphaEffect(0, 0, false));
			}
			pendingList.clear();
		}
	}

	/**
	 * Walks from the node at x, y along its next links, adding each node that has a next; the
	 * final node, whose next is null, is left out. Returns an empty list when x, y has no node. A
	 * concurrent change to paths ends the walk and returns what was gathered.
	 */
	private final List pathTo(java.util.Map paths, int x, int y) {
		List path = new ArrayList();
		try {
			Iterator it = paths.values().iterator();
			PathNode node;
			while (it.hasNext()) {
				node = (PathNode) it.next();
				if (node.position.x == x && node.position.y == y) {
					// The next link is a Point key into paths; a missing key ends the walk.
					while (node != null && node.next != null) {
						path.add(node);
						node = (PathNode) paths.get(node.next);
					}
					break;
				}
			}
		} catch (ConcurrentModificationException ex) {
		}
		return path;
	}

	/**
	 * Hides the outline of the previous held unit and records the unit on cell, if there is one.
	 */
	private final void setHeldPiece(Tile cell) {
		synchronized (this) {
			hideTarget(selectedSlot);
			selectedSlot = null;
		}
		// This assignment happens outside the lock on this.
		if (cell != null && cell.getUnit() != null)
			selectedSlot = cell.getUnit();
	}

	/**
	 * Returns the topmost widget with the arrow style at point, or null.
	 */
	private final BaseWidget findBaseWidgetAt(Point point) {
		Vector stack = canvas.findWidgetsAt(point.x, point.y, StringTable.get(-21781));
		if (stack.size() > 0) {
			BaseWidget widget = (BaseWidget) stack.get(0);
			if (widget != null)
				return widget;
		}
		return null;
	}

	/**
	 * Returns the tile under point from the topmost cell widget, found by the command placeTile
	 * gives cells. Its name x<sep>y is parsed back into the grid point.
	 */
	private final Tile findCellAt(Point point) {
		Vector stack = canvas.findWidgetsAt(point.x, point.y, StringTable.get(-21787));
		if (stack.size() > 0) {
			Widget top = (Widget) stack.get(0);
			Point position = null;
			if (top != null) {
				String[] tag = top.getName().split(StringTable.get(1966));
				int x = Integer.parseInt(tag[0]);
				int y = Integer.parseInt(tag[1]);
				position = new Point(x, y);
			}
			// Filler ring cells parse fine but are not in cells, so null is returned for them.
			return (Tile) cells.get(position);
		}
		return null;
	}

	/**
	 * Applies a batch of unit updates. On the first batch after construction, firstBatch is still
	 * true. Because of this, the active marking, the hover sounds at the start of loops and
	 * variant 2 sprites only happen on later batches.
	 */
	public void updateUnitPositions(List updates) {
		// Every unit from the last batch is first marked inactive; those seen in this batch are
		// marked active again below.
		Iterator seenIter = activeUnits.iterator();
		while (seenIter.hasNext())
			((UnitGroup) seenIter.next()).setActive(false);
		Set newlySeen = new HashSet();
		synchronized (this) {
			
			Iterator updateIter = updates.iterator();
			while (updateIter.hasNext()) {
				// Updates are applied under the lock on this, in list order.
				UnitPosition update = (UnitPosition) updateIter.next();
				Widget unitWidget = canvas.findWidget(update.id + ""); //$NON-NLS-1$
				UnitGroup unit = (UnitGroup) unitsById.get(update.id);
				if (!firstBatch && unit != null) {
					unit.setActive(true);
					newlySeen.add(unit);
				}
				// An update for a unit without a widget is skipped (and printed in debug mode).
				if (unitWidget == null) {
					if (ClientContext.debug)
						System.out.println(StringTable.get(-21841) + update.id);
					continue;
				}
				Point2D.Double pixel = gridToPixelDouble(update.x, update.y);
				// present means the unit is placed at or moves to update.x, update.y; otherwise it
				// leaves the board.
				if (update.present) {
					// An on-board unit already at that position is skipped.
					if (unit.isOnBoard()	&& update.position().equals(unit.getPosition()))
						continue;
					UnitGroup movingUnit = unit;
					// Only the local player's units play their label sound, and only when they
					// were not active in the last batch.
					if (!(movingUnit.getOwnerId() != localPlayerId)) {
						String sound = movingUnit.getKind().pickLabel();
						if (sound != null && !sound.equals("") && !activeUnits.contains(movingUnit)) //$NON-NLS-1$
						{
							CachedResource clip = soundPlayer.getOrCreate("" + StringTable.get(-22060) + sound); //$NON-NLS-1$
							if (clip != null)
								clip.play();
						}
					}
					// The widget is disabled during its move.
					unitWidget.setEnabled(false);
					// A unit arriving from off the board is placed instantly. Every move then runs
					// a 550 ms step whose callback resets the sprite and stops the move sound.
					if (!unit.isOnBoard())
						unitWidget.setBounds(new Bounds(0, (int) pixel.x, (int) pixel.y, 1f, 0f, 0, false));
					unitWidget.setBounds(new Bounds(550, (int) pixel.x, (int) pixel.y, 1.f, 0.f, -1, false).setCallback(createMoveListener(movingUnit)));
					Tile fromCell = (Tile) cells.get(movingUnit.getPosition());
					Tile toCell = (Tile) cells.get(update.position());
					// Direction stays NONE unless both cells exist and the unit was already on the
					// board.
					TileRelation direction = TileRelation.NONE;
					if (fromCell != null && toCell != null && unit.isOnBoard())
						direction = TileRelation.between(fromCell, toCell);
					// The old cell is released only if it still points at this unit. releaseCell
					// then hands the cell to another on-board unit standing on the same position,
					// if there is one.
					if (movingUnit.getPosition() != null && fromCell.getUnit() != null && fromCell.getUnit().getId() == movingUnit.getId())
						releaseCell(fromCell, movingUnit);
					String sound = movingUnit.getKind().getHint();
					if (!firstBatch && movingUnit.isOnBoard() && sound != null	&& !sound.equals("") && !movingUnit.isMoveSoundLooping()) //$NON-NLS-1$
					{
						CachedResource clip = soundPlayer.getOrCreate("" + StringTable.get(-22060) + sound); //$NON-NLS-1$
						if (clip != null)
							clip.loop();
						movingUnit.setMoveSoundLooping(true);
					}
					// The new position is set before the cell lookup, so destCell is the destination
					// tile. It must exist in cells.
					movingUnit.setPosition(new Point(update.x, update.y));
					movingUnit.setOnBoard(true);
					Tile destCell = (Tile) cells.get(movingUnit.getPosition());
					destCell.setUnit(movingUnit);
					animateToCell(movingUnit, destCell);
					Widget cellMask = canvas.findWidget(destCell.position.x + StringTable.get(1966) + destCell.position.y + StringTable.get(31545));
					StackedUnitSprite unitSprite = (StackedUnitSprite) canvas.findWidget(StringTable.get(-23321) + movingUnit.getId());
					// Variant set 2 is used only after the first batch and on cells without a
					// mask; otherwise variant set 1.
					if (!firstBatch && cellMask == null)
						unitSprite.selectVariant(2, direction.getCode(), game);
					else
						unitSprite.selectVariant(1, direction.getCode(), game);
				} else if (!update.present) {
					// A leaving unit's widget moves to the update's pixel over 500 ms, and its
					// cell and position are cleared.
					unitWidget.setBounds(new Bounds(500, (int) pixel.x, (int) pixel.y, 1.f, 0.f, 0, false));
					UnitGroup leavingUnit = unit;
					leavingUnit.setOnBoard(false);
					if (leavingUnit.getPosition() != null) {
						releaseCell((Tile) cells.get(leavingUnit.getPosition()), leavingUnit);
						leavingUnit.setPosition(null);
					}
					// A leaving unit that was selected is deselected.
					if (selectedUnit != null	&& selectedUnit.getId() == leavingUnit.getId())
						selectUnit(null);
				}
			}
			if (firstBatch)
				firstBatch = false;
			// The selection's overlays are redrawn once, after the whole batch.
			if (selectedUnit != null && !busy) {
				highlightPath(selectedUnit);
				drawRangeRings(selectedUnit);
			}
		}
		canvas.repaint();
		{
			// After this step, activeUnits holds only the units that were active before this batch
			// and not seen in it. Each of them gets a toast and has its widget removed before the
			// set is replaced with the units seen now.
			for (Iterator nowIter = newlySeen.iterator(); nowIter
					.hasNext();) {
				UnitGroup seenNow = (UnitGroup) nowIter.next();
				if (activeUnits.contains(seenNow))
					activeUnits.remove(seenNow);
			}
		}
		{
			Iterator lostIter = activeUnits.iterator();
			while (lostIter.hasNext()) {
				UnitGroup lost = (UnitGroup) lostIter.next();
				game.getNavigator().getPanel().append(
						StringTable.get(-21798) + lost.getId());
				canvas.removeWidget(
						StringTable.get(-21798) + lost.getId());
			}
		}
		// activeUnits now holds exactly the units seen in this batch.
		activeUnits.clear();
		activeUnits.addAll(newlySeen);
		if (miniMap != null)
			miniMap.invalidateImage();
	}

	/**
	 * Clears the cell and gives it to the first other on-board unit found at the same position.
	 * Iteration order decides which unit that is when several share the cell.
	 */
	private final void releaseCell(Tile cell, UnitGroup unit) {
		cell.setUnit(null);
		Iterator it = unitsById.values().iterator();
		while (it.hasNext()) {
			UnitGroup other = (UnitGroup) it.next();
			if (cell.position.equals(other.getPosition())
					&& other.getId() != unit.getId() && other.isOnBoard()) {
				cell.setUnit(other);
				break;
			}
		}
	}

	/**
	 * Schedules the unit's stack icon to move to cell in 250 ms; the icon must exist.
	 */
	private final void animateToCell(UnitGroup unit, Tile cell) {
		((StackIcon) canvas.findWidget(StringTable.get(-22036) + unit.getId()))
				.schedule(cell, 250L);
	}

	/**
	 * Callback for the end of a move step: the sprite returns to variant set 1 with its current
	 * facing, and a looping move sound is stopped and flagged off.
	 */
	private final ClickHandler createMoveListener(final UnitGroup b) {
		return new ClickHandler() {
			public void onAction(Widget source) {
				Container owner = source.getContainer();
				StackedUnitSprite sprite = (StackedUnitSprite) owner.findWidget(StringTable.get(-23321) + b.getId());
				if (sprite != null)
					sprite.selectVariant(1, sprite.getVariant(), game);
				if (b.isMoveSoundLooping()) {
					CachedResource clip = soundPlayer.getOrCreate(StringTable.get(-22060) + b.getKind().getHint());
					if (clip != null)
						clip.stop();
					b.setMoveSoundLooping(false);
				}
			}
		};
	}

	/**
	 * Applies path step changes. A negative direction removes the move at that position. Any other
	 * direction sets the move's next step to the neighbour in that direction, and then the path preview
	 * under the anchor is rebuilt.
	 */
	public void updatePathSteps(Set changes) {
		Iterator it = changes.iterator();
		while (it.hasNext()) {
			SeatKey k = (SeatKey) it.next();
			UnitGroup unit = (UnitGroup) unitsById.get(k.id);
			if (k.direction < 0)
				unit.getPathNodes().remove(k.position);
			else {
				// A step change needs both the tile and its neighbour in that direction.
				PathNode move = (PathNode) unit.getPathNodes().get(k.position);
				// Both the tile at k.position and its neighbour at k.direction must exist, or this line
				// fails on null.
				Point target = ((Tile) ((Tile) cells.get(k.position)).neighbours.get(k.direction)).position;
				if (move != null) {
					move.next = target;
					// When a move exists, its next is updated in place and the map entry is then
					// replaced by a new node, so a pendingList entry holding the old object no
					// longer matches and that step is redrawn.
					unit.getPathNodes().put(k.position, new PathNode(k.position, target));
				} else {
					move = new PathNode(k.position, target);
					unit.getPathNodes().put(k.position, move);
				}
			}
		}
		synchronized (this) {
			if (selectedUnit == null)
				return;
			highlightPath(selectedUnit);
			Tile cell = findCellAt(new Point(anchorX, anchorY));
			if (cell != null && cell.getUnit() == null && mode == 0) {
				Tile prev;
				List newList = pathTo(selectedUnit.getPathNodes(), cell.position.x,
						cell.position.y);
				prev = (Tile) cells.get(selectedUnit.getPosition());
				// This loop starts at the last marker slot and hides every slot at or above the
				// path length.
				int i = pathSteps.length - 1;
				while (i >= 0) {
					if (i >= newList.size())
						pathSteps[i].addEffect(new AlphaEffect(0, 0, false));
					else {
						Point stepPos = ((PathNode) newList.get(i)).position;
						if (!(pendingList.size() > i && newList.get(i) == pendingList.get(i))) {
							Point2D.Double pt = gridToPixel(stepPos);
							int dir = TileRelation.direction(prev.position, stepPos);
							if (dir == -1)
								pathSteps[i].addEffect(new AlphaEffect(0, 0, false));
							else {
								pathSteps[i].setBounds(new Bounds((int) pt.x + stepOffsetX[dir],(int) pt.y + stepOffsetY[dir]));
								ImageWidget stepSprite = (ImageWidget) canvas.findWidget(StringTable.get(-21907) + i);
								stepSprite.setBounds(new Bounds(-stepOffsetX[dir],-stepOffsetY[dir]));
								// Step sprites here are named from the local player's name.
								if (i != 0)
									stepSprite.setImage(
											game.loadSprite(StringTable.get(-21897)
													+ game.getLocalPlayer().name
													+ StringTable.get(17601)));
								else
									stepSprite.setImage(
											game.loadSprite(StringTable.get(-21875)
													+ game.getLocalPlayer().name
													+ StringTable.get(17601)));
								((ImageWidget) pathSteps[i]).setImage(faceImages[dir]);
							}
						}
						prev = (Tile) cells.get(stepPos);
					}
					--i;
				}
				// An empty path also hides the end outline.
				if (newList.size() == 0)
					pathEndOutline.addEffect(new AlphaEffect(0, 0, false));
				pendingList = newList;
			} else if (cell != null && cell.getUnit() != null && mode == 0) {
				for (int i = 0; i < pathSteps.length; ++i) {
					pathSteps[i].addEffect(new AlphaEffect(0, 0, false));
				}
				pendingList.clear();
			}
		}
		canvas.repaint();
	}

	

   /**
    * Each change either reveals a cell, which removes its mask and mini map tile, or hides it,
    * which adds both if absent and evicts any unit there.
    */
   public void updateVisibleCells(Set changes) {
      synchronized(this) {
         for(Iterator it = changes.iterator(); it.hasNext();) {
            TileKey tk = (TileKey) it.next();
            // visible removes the mask; the mask marks hidden cells.
            if(tk.visible) {
               canvas.removeWidget(tk.column + StringTable.get(1966) + tk.row + StringTable.get(31545));
               miniMap.removeTileAt(tk.column, tk.row);
            }
            else {
               // show highlighter
               if(canvas.findWidget(tk.column + StringTable.get(1966) + tk.row + StringTable.get(31545)) == null) {
                  // The tile must be in cells, since addCellMask reads its position.
                  Tile tile = (Tile) cells.get(new Point(tk.column, tk.row));
                  addCellMask(tile, Color.BLACK, (byte) -1);
                  miniMap.addTileAt(tk.column, tk.row);
               }

               Tile cell = (Tile) cells.get(new Point(tk.column, tk.row));
               // An evicted unit is taken off the board, its cell is released, its position is cleared, and
               // its sprite fades to alpha 0 over 500 ms. The sprite itself stays on the canvas.
               if(cell != null && cell.getUnit() != null) {
                  UnitGroup unit = cell.getUnit();
                  unit.setOnBoard(false); // off the board
                  Tile unitCell = (Tile) cells.get(unit.getPosition());
                  releaseCell(unitCell, unit);
                  unit.setPosition(null);

                  Widget sprite = canvas.findWidget(unit.getId() + "");
                  if(sprite != null) {
                     sprite.addEffect(new AlphaEffect(500, 0, false));
                  }
               }
            }
         }
      }

      miniMap.invalidateImage();
      canvas.refresh();
      canvas.repaint();
   }

   /**
    * Image from palette entry 3 at the node's cell, in the reach layer; the name is x<sep>y plus a
    * suffix.
    */
   private final Widget addReachMarker(PathNode node) {
      Point2D.Double pixel = gridToPixel(node.position);
      ImageWidget cursor = new ImageWidget(1500000, node.position.x + StringTable.get(1966) + node.position.y + StringTable.get(11256), images[3], null, null, null);
      cursor.setBounds(new Bounds(0, (int) pixel.x, (int) pixel.y, 1f, 0f, -1, false));
      cursor.setParent(StringTable.get(-21944));
      canvas.addWidget(cursor);
      return cursor;
   }

   /**
    * Same name pattern and layer as placeTile's mask, so updateTiles and updateVisibleCells find
    * it by name.
    */
   private final Widget addCellMask(Tile cell, Color color, byte layer) {
      Point2D.Double pixel = gridToPixel(cell.position);
      ImageWidget clickMask = new ImageWidget(1500000, cell.position.x + StringTable.get(1966) + cell.position.y + StringTable.get(31545), hexMask, null, null, null);
      clickMask.setBounds(new Bounds(0, (int) pixel.x, (int) pixel.y, 1f, 0f, layer, false));
      clickMask.setParent(StringTable.get(-21919));
      canvas.addWidget(clickMask);
      return clickMask;
   }

   /**
    * Every id must be in unitsById. After applying the changes, if no local unit is still visible
    * with units, the three buttons take the text set after ending a turn and are disabled.
    */
   public void updateUnitVisibility(List newStatus) {
      for(Iterator it = newStatus.iterator(); it.hasNext();) {
         IntBoolPair entry = (IntBoolPair) it.next();
         ((UnitGroup) unitsById.get(entry.unitId)).setVisible(entry.enabled);
      }

      // Checked after all entries are applied.
      if(allUnitsReady()) {
         endTurnButton.setText(StringTable.get(-22219));
         endTurnButton.setEnabled(false);
         bottomPanel.setText(StringTable.get(-22219));
         bottomPanel.setEnabled(false);
         rightButton.setText(StringTable.get(-22219));
         rightButton.setEnabled(false);
      }

      updateCounter();
   }

   /**
    * True when no local unit is both visible and holding units; also true when overlaySet is
    * empty.
    */
   private final boolean allUnitsReady() {
      for(Iterator it = overlaySet.iterator(); it.hasNext();) {
         UnitGroup unit = (UnitGroup) it.next();
         if(unit.isVisible() && unit.hasUnits()) return false;
      }
      return true;
   }

   /**
    * Applies a phase change. Dead units are cleared first. An unchanged phase without restart only
    * restarts the green bar's collapse while paused. Otherwise buttons, queues and overlays are
    * reset for phase 0 or 1, banners play when the phase really changes, mode is stored, and the
    * buttons are disabled again if nothing is left to act.
    */
   public void changePhase(byte state, long duration, boolean restart) {
      updateCounter();

      // Only dead units with no units left are removed: cell released, position cleared and
      // background widget, with its children, removed.
      while(!deadUnits.isEmpty()) {
         UnitGroup unit = (UnitGroup) deadUnits.pop();

         if(!unit.hasUnits()) {
            if(unit.getPosition() != null) {
               releaseCell((Tile) cells.get(unit.getPosition()), unit);
               unit.setPosition(null);
            }

            canvas.removeWidget(unit.getId() + "");
         }
      }

      // Same phase without restart: nothing else changes.
      if(mode == state && !restart) {
         if(paused) {
            Bounds placement = greenButton.getPlacement();
            int width = greenButton.getWidth();
            int height = greenButton.getHeight();

            // The clip collapses to width 0 over duration ms, starting from the bar's current
            // placement.
            Rectangle collapsed = new Rectangle(-width / 2, -height / 2, 0, height);
            greenButton.setBounds(placement.withBounds((int) duration, collapsed));
         }

         return;
      }

      synchronized(this) {
         // phaseStartTime is restarted only while animating.
         if(animating) phaseStartTime = ClientContext.nanoTime();
         int bannerX = 390;
         int bannerY = 366;

         // The green bar restarts only while paused.
         if(paused) {
            layoutPanel(duration);
         }

         endTurnButton.setText(StringTable.get(-22011));
         endTurnButton.setEnabled(true);
         bottomPanel.setText(StringTable.get(-22011));
         bottomPanel.setEnabled(true);
         rightButton.setText(StringTable.get(-22011));
         rightButton.setEnabled(true);
         // The waiting queues are emptied, so the next Space gathers them again.
         eventQueue.clear();
         waitingUnits.clear();

         if(state == 0) {
            Button boardBackground = (Button) canvas.findWidget(StringTable.get(-22001));
            // Phase 0 places the timer button with the four-argument Bounds; phase 1 moves it to
            // 40, 60.
            boardBackground.setBounds(new Bounds(0, 0, 0, 0));

            if(paused) {
               selectUnit(null);
            }

            drawChildTiles(null);

            if(paused) {
               Widget banner1 = canvas.findWidget(StringTable.get(-21977));
               banner1.clearPlacements();
               banner1.setBounds(new Bounds(0, bannerX, bannerY, 0f, 0f, 0, false));
               // Banners play only when the phase really changes, compared against the old mode
               // before it is stored.
               if(this.mode != state) {
                  showPhaseBanner(2000);
                  Widget banner2 = canvas.findWidget(StringTable.get(-21965));
                  banner2.clearPlacements();
                  banner2.setBounds(new Bounds(500, bannerX, bannerY, 2f, 0f, -1, false));
                  banner2.setBounds(new Bounds(500, bannerX, bannerY, 0.5f, 0f, -1, false));
                  banner2.setBounds(new Bounds(500, bannerX, bannerY, 2f, 0f, -1, false));
                  banner2.setBounds(new Bounds(500, bannerX, bannerY, 0f, 0f, 0, false));
               }

               greenButton.setText(StringTable.get(-21955));
               whiteButton.setText(StringTable.get(-21955));
            }
         }
         else if(state == 1) {
            Button boardBackground = (Button) canvas.findWidget(StringTable.get(-22001));
            boardBackground.setBounds(new Bounds(40, 60));

            if(paused) selectUnit(null);

            resetAllViews();

            // Phase 1 hides the cursor, the movement outline and the range rings and clears the
            // reach markers.
            cursor.setBounds(new Bounds(0, 0, 0, 1f, 0f, 0, false));
            moveRangeOutline.setBounds(new Bounds(0, 0, 0, 1f, 0f, 0, false));
            hideRangeRings();
            canvas.clearLayer(StringTable.get(-21944));

            if(paused) {
               Widget banner2 = canvas.findWidget(StringTable.get(-21965));
               banner2.clearPlacements();
               banner2.setBounds(new Bounds(0, bannerX, bannerY, 0f, 0f, 0, false));

               if(this.mode != state) {
                  showPhaseBanner(2000);
                  Widget banner1 = canvas.findWidget(StringTable.get(-21977));
                  banner1.clearPlacements();
                  banner1.setBounds(new Bounds(500, bannerX, bannerY, 2f, 0f, -1, false));
                  banner1.setBounds(new Bounds(500, bannerX, bannerY, 0.5f, 0f, -1, false));
                  banner1.setBounds(new Bounds(500, bannerX, bannerY, 2f, 0f, -1, false));
                  banner1.setBounds(new Bounds(500, bannerX, bannerY, 0f, 0f, 0, false));
               }

               greenButton.setText(StringTable.get(-21932));
               whiteButton.setText(StringTable.get(-21932));
            }
         }

         // mode changes only after both branches, so they can still compare the old mode.
         mode = state;
         // Every unit becomes selectable again at each phase change.
         setAllSelectable(true, state);
         busy = false;

         if(allUnitsReady()) {
            endTurnButton.setText(StringTable.get(-22219));
            endTurnButton.setEnabled(false);
            bottomPanel.setText(StringTable.get(-22219));
            bottomPanel.setEnabled(false);
            rightButton.setText(StringTable.get(-22219));
            rightButton.setEnabled(false);
         }
      }
      // Set only when a phase is applied; the early return above skips it.
      lastMoveTime = ClientContext.nanoTime();
   }

   private final void showPhaseBanner(int duration) {
      // Full viewport, 781 x 647, centred at 390, 366.
      Button banner = new Button(3000000, null, ColorUtil.parse(StringTable.get(28236)), new Rectangle(781, 647), false);
      banner.setParent(StringTable.get(-22024));
      banner.setBounds(new Bounds(0, 390, 366, 1f, 0f, 0, false));

      // fade in and out over a fifth of the duration each
      int fadeTime = (int) (duration * 0.20);
      banner.addEffect(new AlphaEffect(fadeTime, 128, false));
      // With 2000 ms it fades in over 400, holds 1200 and fades out over 400.
      banner.addEffect(new AlphaEffect(duration - (fadeTime << 1), false));
      banner.addEffect(new AlphaEffect(fadeTime, 0, true));
      canvas.addWidget(banner);
   }

   /**
    * Places greenButton at full width beside center. Unless duration is -1, a step follows that
    * collapses its clip to width 0 over duration ms.
    */
   private final void layoutPanel(long duration) {
      int width = greenButton.getWidth();
      int height = greenButton.getHeight();
      int x1 = center.x - width / 2;
      int y1 = center.y;

      Rectangle to = new Rectangle(-width / 2, -height / 2, width, height);
      greenButton.setBounds(new Bounds(x1, y1, to));

      // setPaused passes -1, so the bar only shows full width.
      if(duration != -1) {
         to = new Rectangle(-width / 2, -height / 2, 0, height);
         greenButton.setBounds(new Bounds((int) duration, x1, y1, to));
      }
   }

   /**
    * Rebuilds every slot's targets from the given list, so the list replaces the earlier
    * state rather than adding to it.
    */
   public void updateTargets(List pairs) {
      // Every unit's targets are cleared under the lock on this before the new pairs are added.
      synchronized(this) {
         for(Iterator slots = unitsById.values().iterator(); slots.hasNext();) {
            ((UnitGroup) slots.next()).getTargets().clear();
         }

         // Both ids must be in unitsById; a missing target id adds null to the list.
         for(Iterator it = pairs.iterator(); it.hasNext();) {
            GridPoint pair = (GridPoint) it.next();
            // A negative targetId means this entry names only the unit and has no target to add.
            if(pair.targetId >= 0) {
               ((UnitGroup) unitsById.get(pair.unitId)).getTargets().add((UnitGroup) unitsById.get(Integer.valueOf(pair.targetId)));
            }

            // The selected unit's target hexes are redrawn for each of its pairs.
            if(selectedUnit != null && selectedUnit.getId() == pair.unitId) {
               drawChildTiles(selectedUnit);
            }
         }
      }
      canvas.repaint();
   }

   /**
    * Applies health changes to slots. Game state is always updated. Sprites, sounds and
    * animations follow only when enabled is set.
    */
   public void updateHealth(List events) {
      synchronized(this) {
         for(Iterator it = events.iterator(); it.hasNext();) {
            UnitEvent event = (UnitEvent) it.next();
            UnitGroup unit = (UnitGroup) unitsById.get(event.unitId);
            // Figure count before the change, compared below to find the loss.
            int previousValue = unit.getFigureCount();

            // An attackerId of -1 sets the health relative to full health rather than subtracting
            // from the current health.
            if(event.attackerId == -1) unit.setHealth(unit.getKind().getHealth() - event.amount);
            else unit.setHealth(unit.getHealth() - event.amount);

            // previousValue - nextValue is the loss passed to animateMove.
            int nextValue = unit.getFigureCount();

            if(!enabled) continue;

            // A slot that has run out is retired, switched to variant 4, and may play one of its
            // dying sounds.
            if(!unit.hasUnits()) {
               removeUnit(unit);
               StackedUnitSprite sprite = (StackedUnitSprite) canvas.findWidget(StringTable.get(-23321) + unit.getId());
               if(sprite != null) sprite.selectVariant(4, TileRelation.SOUTHWEST.getCode(), game);

               String sound = unit.getKind().pickDyingSound();
               if(sound != null && !sound.equals("")) {
                  CachedResource clip = soundPlayer.getOrCreate(StringTable.get(-22060) + sound);
                  if(clip != null) clip.play();
               }
            }

            // Only slots on the board get the visual feedback below.
            if(!unit.isOnBoard()) continue;

            // On-board units have a position, so the pixel lookup is safe here.
            Point2D.Double pixel = gridToPixel(unit.getPosition());

            // Self-caused events show no damage number.
            if(event.attackerId != event.unitId) {
               showDamage(unit, event, pixel);
            }

            // The details panel is refreshed when it shows this unit.
            if(hoverUnit != null && hoverUnit.getId() == unit.getId()) {
               drawUnitDetails(unit);
            }

            // A move animation needs a real attacker (attackerId >= 0) that differs from the unit
            // itself.
            if(event.attackerId >= 0 && event.attackerId != event.unitId) {
               animateMove(unit, event, pixel, previousValue - nextValue);
            }
         }
      }

      canvas.repaint();
   }

   /**
    * Animates one unit acting on another. The unit kind's attack type chooses between an attack, a
    * shot or a directed attack. Attack types outside 0..2 play only the sound and the count
    * effects.
    */
   private final void animateMove(UnitGroup targetSlot, UnitEvent event, Point2D.Double targetPos, int tickInterval) {
      UnitGroup sourceSlot = (UnitGroup) unitsById.get(event.attackerId);
      if(sourceSlot == null) return;
      // The source position comes from the event's column and row, not from the source unit's
      // stored position.
      Point2D.Double sourcePos = gridToPixelDouble(event.column, event.row);

      // The source turns towards the target only when it is on the board and owned by a player other than the
      // local one.
      if((sourceSlot.getOwnerId() != localPlayerId) && sourceSlot.isOnBoard()) {
         updateFacing(sourceSlot, targetSlot.getPosition());
      }

      EntityData sourceKind = sourceSlot.getKind();
      // Attack types outside 0..2 skip the animation but still play the sound below.
      switch(sourceKind.getAttackType()) {
         case 0:
            animateAttack(targetSlot, sourceSlot, targetPos, sourcePos);
            break;

         case 1:
            animateShot(targetSlot, sourceSlot, targetPos, sourcePos);
            break;

         case 2:
            animateDirectedAttack(targetSlot, sourceSlot, targetPos, sourcePos);
            break;
      }

      String sound = sourceKind.pickFrame();
      if(sound != null && !sound.equals("")) {
         CachedResource clip = soundPlayer.getOrCreate(StringTable.get(-22060) + sound);
         if(clip != null) clip.play();
      }

      // tickInterval is the drop in figure count. When it is positive, the target sprite and icon
      // blink, coming back over 500 ms if units remain, and fading copies show the old count. A
      // kind with a subtitle also gets a rising copy showing the loss.
      if(tickInterval > 0) {
         EntityData targetKind = targetSlot.getKind();
         StackedUnitSprite targetSprite = (StackedUnitSprite) canvas.findWidget(StringTable.get(-23321) + targetSlot.getId());
         targetSprite.addEffect(new AlphaEffect(0, 0, false));

         StackIcon targetLabel = (StackIcon) canvas.findWidget(StringTable.get(-22036) + targetSlot.getId());
         targetLabel.addEffect(new AlphaEffect(0, 0, false));
         if(targetSlot.hasUnits()) {
            targetSprite.addEffect(new AlphaEffect(500, maxAlpha, false));
            targetLabel.addEffect(new AlphaEffect(500, maxAlpha, false));
         }

         // Same offsets addUnits used, so the copies overlay the real sprite.
         int dx = 0 + targetKind.getPosition()[0], dy = 10 + targetKind.getPosition()[1];
         // The copy shows the count before the loss; for 8 left after losing 2, it shows 10.
         StackedUnitSprite oldCountSprite = cloneSprite(targetSprite, null);
         oldCountSprite.setCountOverride(Integer.valueOf(targetSprite.unit.getFigureCount() + tickInterval));
         oldCountSprite.setBounds(new Bounds(dx, dy));
         oldCountSprite.addEffect(new AlphaEffect(500, 0, true));
         canvas.addWidget(oldCountSprite);

         // The label copy shows the same old count and fades out over 500 ms.
         StackIcon oldCountLabel = new StackIcon(targetLabel.getDepth(), null, targetLabel.getModel(), game.getContext());
         oldCountLabel.setParent(targetSlot.getId() + "");
         oldCountLabel.setCount(Integer.valueOf(targetSprite.unit.getFigureCount() + tickInterval));
         int lx = 0 + targetKind.getOffset()[0];
         int ly = 10 + targetKind.getOffset()[1];
         oldCountLabel.setBounds(new Bounds(lx, ly));
         oldCountLabel.addEffect(new AlphaEffect(500, 0, true));
         canvas.addWidget(oldCountLabel);

         if(targetKind.getSubtitle() != null && !targetKind.getSubtitle().equals("")) {
            StackedUnitSprite lossSprite = cloneSprite(targetSprite, null);
            lossSprite.setCountOverride(Integer.valueOf(tickInterval));
            lossSprite.selectVariant(4, 0, game);
            lossSprite.setBounds(new Bounds(0, dx, dy, 0));
            lossSprite.setBounds(new Bounds(500, dx, dy, 0));
            // The loss copy climbs 100 px over 2.5 s in four steps.
            lossSprite.setBounds(new Bounds(500, dx, dy - 25, -1));
            lossSprite.setBounds(new Bounds(1000, dx, dy - 75, -1));
            lossSprite.setBounds(new Bounds(500, dx, dy - 100, 0, true));
            lossSprite.setCountOverride(Integer.valueOf(tickInterval));
            canvas.addWidget(lossSprite);
         }
      }

      // A slot left without units has its light sprite moved back to the target pixel position
      // over 500 ms.
      if(!targetSlot.hasUnits()) {
         Widget lightSprite = canvas.findWidget(targetSlot.getId() + "");
         lightSprite.setBounds(new Bounds(500, (int) targetPos.x, (int) targetPos.y, 0));
      }
   }

   /**
    * New sprite for the same unit under its background widget, with the original's mode and
    * variant; tag becomes its name.
    */
   private final StackedUnitSprite cloneSprite(StackedUnitSprite original, String tag) {
      StackedUnitSprite copy = new StackedUnitSprite(original.getDepth(), tag, original.unit, null, game);
      copy.setParent(original.unit.getId() + "");
      copy.selectVariant(original.getMode(), original.getVariantIndex(), game);
      return copy;
   }

   /**
    * Plays the kind's picked clip after delay ms through the canvas.
    */
   private final void playUnitSound(EntityData kind, int delay) {
      String sound = kind.pickName();
      if(sound != null && !sound.equals("")) {
         CachedResource clip = soundPlayer.getOrCreate(StringTable.get(-22060) + sound);
         if(clip != null) canvas.playSound(clip, delay, null);
      }
   }

   private final void animateDirectedAttack(UnitGroup targetSlot, UnitGroup sourceSlot, Point2D.Double targetDest, Point2D.Double sourceDest) {
      double dx = targetDest.x - sourceDest.x;
      double dy = targetDest.y - sourceDest.y;

      // angle from source to target
      double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
      // dx 0 and dy 10 give π/2 (90°). dx -10 and dy -10 give acos 3π/4 and asin -π/4; the max
      // times signum(dy) is -3π/4 (-135°).
      double angleX = Math.acos(dx / distance);
      double angleY = Math.asin(dy / distance);
      double angle = Math.max(angleX, angleY) * Math.signum(dy);

      // When the source lies straight to the right of the target (dy == 0, dx < 0), acos gives PI
      // but signum(0) is 0, so the product above would wrongly be 0. This keeps the half turn.
      // When dy == 0 and dx > 0, angleX is 0 and angle is 0 anyway.
      if(dy == 0 && angleX == Math.PI) {
         angle = angleX;
      }

      // display effects
      if(sourceSlot.isOnBoard()) {
         // A capture takes precedence over a locked kind. Both mark the source dead and schedule
         // its delayed action, but they show different sprite variants (5 versus 3).
         if(hasSpecialEffect(sourceSlot, targetSlot)) {
            StackedUnitSprite sourceSprite = (StackedUnitSprite) canvas.findWidget(StringTable.get(-23321) + sourceSlot.getId());
            sourceSprite.selectVariant(5, sourceSprite.getVariant(), game);
            sourceSlot.setDead(true);
            game.getContext().schedule(createRecoveryTask(sourceSlot));
         }
         else {
            EntityData sourceKind = sourceSlot.getKind();
            if(sourceKind.isLocked()) {
               StackedUnitSprite sourceSprite = (StackedUnitSprite) canvas.findWidget(StringTable.get(-23321) + sourceSlot.getId());
               sourceSprite.selectVariant(3, sourceSprite.getVariant(), game);
               sourceSlot.setDead(true);
               game.getContext().schedule(createRecoveryTask(sourceSlot));
            }
         }
      }

      // Without a unit sprite, a 10 px black circle stands in as the projectile.
      Sprite projectileImage = game.loadUnitSprite(sourceSlot.getKind());
      Widget projectile;
      if(projectileImage == null) {
         projectile = new Button(2000003, StringTable.get(-22067) + System.nanoTime(), Color.BLACK, new Ellipse2D.Double(-5, -5, 10, 10));
      }
      else {
         projectile = new ImageWidget(2000003, StringTable.get(-22067) + System.nanoTime(), projectileImage, null, null, null);
      }
      projectile.setParent(StringTable.get(-25708));
      projectile.setPersistent(true);
      canvas.addWidget(projectile);

      int offset = 0;
      // The hold before the flight applies only when the source slot is on the board. Otherwise offset
      // stays 0 and the projectile leaves at once.
      if(sourceSlot.isOnBoard()) {
         offset = sourceSlot.getKind().getLevelCount();
      }
      // timeout comes from the kind's stock and is the length of the last placement step.
      int timeout = sourceSlot.getKind().getStock();

      double degrees = Math.toDegrees(angle);

      // The launch offset is chosen by 60° sector: -135 becomes 225, which is sector 3.
      // getProjectileOffsets must have six rows.
      int startDx = sourceSlot.getKind().getProjectileOffsets()[(int) ((degrees + 360d) % 360d / (360d / 6))][0];
      int startDy = sourceSlot.getKind().getProjectileOffsets()[(int) ((degrees + 360d) % 360d / (360d / 6))][1];
      // Only locked kinds rotate the projectile; the rotation is passed as a fraction of a turn.
      double rotation = sourceSlot.getKind().isLocked() ? angle : 0d;
      // The first steps hold the projectile at the launch point. The step lasting offset, the
      // kind's level count, delays the flight, and offset is added to the shake and sound delays
      // too.
      projectile.setBounds(new Bounds(0, (int) sourceDest.x + startDx, (int) sourceDest.y + startDy, 1f, (float) Math.toDegrees(rotation) / 360f, 0, false));
      projectile.setBounds(new Bounds(offset, (int) sourceDest.x + startDx, (int) sourceDest.y + startDy, 1f, (float) Math.toDegrees(rotation) / 360f, 0, false));
      projectile.setBounds(new Bounds(0, (int) sourceDest.x + startDx, (int) sourceDest.y + startDy, 1f, (float) Math.toDegrees(rotation) / 360f, 0, false));
      projectile.setBounds(new Bounds(0, (int) sourceDest.x + startDx, (int) sourceDest.y + startDy, 1f, (float) Math.toDegrees(rotation) / 360f, -1, false));
      projectile.setBounds(new Bounds(0, (int) sourceDest.x + startDx, (int) sourceDest.y + startDy, 1f, (float) Math.toDegrees(rotation) / 360f, -1, false));
      // The projectile flies from the source position back to the target position over 500 ms. The
      // listener attached to this step runs the hit handling when it arrives.
      Bounds flight = new Effect(500, (int) targetDest.x, (int) targetDest.y, 0.01f, 0.05f, 1f, (float) Math.toDegrees(rotation) / 360f, (byte) -1, false);
      projectile.setBounds(flight);
      flight.setCallback(createHitCallback(targetSlot.getId(), sourceSlot, targetSlot));
      // After arrival, a step lasting timeout with the last flag true ends the sequence.
      projectile.setBounds(new Bounds(timeout, (int) targetDest.x, (int) targetDest.y, 1f, (float) Math.toDegrees(rotation) / 360f, 0, true));

      Widget targetSprite = canvas.findWidget(targetSlot.getId() + "");
      // The target shakes once the flight is due to arrive, offset + 500 ms after the start, by
      // the kind's timeout in pixels.
      shake(targetSprite, targetSlot.getPosition(), offset + 500, sourceSlot.getKind().getTimeout());

      // queue sound clip
      playUnitSound(sourceSlot.getKind(), offset + 500);
   }

   private final void animateShot(UnitGroup targetSlot, UnitGroup sourceSlot, Point2D.Double targetDest, Point2D.Double sourceDest) {
      double dx = targetDest.x - sourceDest.x;
      double dy = targetDest.y - sourceDest.y;

      // angle from source to target
      double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
      double angleX = Math.acos(dx / distance);
      double angleY = Math.asin(dy / distance);
      double angle = Math.max(angleX, angleY) * Math.signum(dy);

      // Same half-turn case as in animateDirectedAttack: dy == 0 with the source to the right
      // would otherwise collapse angle to 0.
      if(dy == 0 && angleX == Math.PI) {
         angle = angleX;
      }

      // display effects
      if(sourceSlot.isOnBoard()) {
         if(hasSpecialEffect(sourceSlot, targetSlot)) {
            StackedUnitSprite sourceSprite = (StackedUnitSprite) canvas.findWidget(StringTable.get(-23321) + sourceSlot.getId());
            sourceSprite.selectVariant(5, sourceSprite.getVariant(), game);
            sourceSlot.setDead(true);
            game.getContext().schedule(createRecoveryTask(sourceSlot));
         }
         else {
            EntityData sourceKind = sourceSlot.getKind();
            if(sourceKind.isLocked()) {
               StackedUnitSprite sourceSprite = (StackedUnitSprite) canvas.findWidget(StringTable.get(-23321) + sourceSlot.getId());
               sourceSprite.selectVariant(3, sourceSprite.getVariant(), game);
               sourceSlot.setDead(true);
               game.getContext().schedule(createRecoveryTask(sourceSlot));
            }
         }
      }

      // A projectile is drawn only when the target slot is on the board. Capture and death handling
      // above still runs for an on-board source either way.
      if(targetSlot.isOnBoard()) {
         // In this form, without a unit sprite the projectile is a zero-size black rectangle.
         Sprite projectileImage = game.loadUnitSprite(sourceSlot.getKind());
         Widget projectile;
         if(projectileImage == null) {
            projectile = new Button(2000003, StringTable.get(-22067) + System.nanoTime(), Color.BLACK, new Rectangle(0, 0));
         }
         else {
            projectile = new ImageWidget(2000003, StringTable.get(-22067) + System.nanoTime(), projectileImage, null, null, null);
         }
         projectile.setParent(StringTable.get(-25708));
         projectile.setPersistent(true);
         canvas.addWidget(projectile);

         int offset = 0;
         if(sourceSlot.isOnBoard()) {
            offset = sourceSlot.getKind().getLevelCount();
         }
         int timeout = sourceSlot.getKind().getStock();

         double degrees = Math.toDegrees(angle);

         int startDx = sourceSlot.getKind().getProjectileOffsets()[(int) ((degrees + 360d) % 360d / (360d / 6))][0];
         int startDy = sourceSlot.getKind().getProjectileOffsets()[(int) ((degrees + 360d) % 360d / (360d / 6))][1];
         double rotation = sourceSlot.getKind().isLocked() ? angle : 0d;
         projectile.setBounds(new Bounds(0, (int) sourceDest.x + startDx, (int) sourceDest.y + startDy, 1f, (float) Math.toDegrees(rotation) / 360f, 0, false));
         // Here the hold before the flight is an alpha effect lasting offset.
         projectile.addEffect(new AlphaEffect(offset));
         projectile.setBounds(new Bounds(0, (int) sourceDest.x + startDx, (int) sourceDest.y + startDy, 1f, (float) Math.toDegrees(rotation) / 360f, -1, false));
         // The hit callback is attached to the flight step before that step is set, unlike in
         // animateDirectedAttack.
         Bounds flight = new Bounds(500, (int) targetDest.x, (int) targetDest.y, 1f, (float) Math.toDegrees(rotation) / 360f, -1, false);
         flight.setCallback(createHitCallback(targetSlot.getId(), sourceSlot, targetSlot));
         projectile.setBounds(flight);
         projectile.setBounds(new Bounds(timeout, (int) targetDest.x, (int) targetDest.y, 1f, (float) Math.toDegrees(rotation) / 360f, 0, true));

         Widget targetSprite = canvas.findWidget(targetSlot.getId() + "");
         shake(targetSprite, targetSlot.getPosition(), offset + 500, sourceSlot.getKind().getTimeout());

         // queue sound clip
         playUnitSound(sourceSlot.getKind(), offset + 500);
      }
   }


    /**
     * Runs when a projectile or lunge reaches the target. If the target still has units, an impact
     * image is added under the target's widget through a task scheduled with delay 0, and the
     * target's hit sound is played in any case.
     */
    private final ClickHandler createHitCallback(int targetId, UnitGroup attacker, UnitGroup target) {
        return new ClickHandler() {
            public void onAction(Widget widget) {
                EntityData kind = attacker.getKind();
                if (target.hasUnits() && GameScreen2.this.hasSpecialEffect(attacker, target) && kind.getNote() != null
                        && !kind.getNote().equals("")) {
                    // kind.isActive() picks layer 2000000 over 2000004; kind.isVisible() does
                    // the same for the impact image below.
                    ImageWidget effect = new ImageWidget(kind.isActive() ? 2000000 : 2000004,
                            GameScreen2.this.game.loadSprite(new StringBuilder(StringTable.get(20815)).append(kind.getNote()).toString()),
                            null, null, null);
                    effect.setParent(new StringBuilder().append(targetId).toString());
                    effect.setBounds(new Bounds(0, 0));
                    effect.setBounds(new Bounds(2000, 0, 0, 1.0F, 0.0F, -1, true));
                    // The widget is added by a scheduled task rather than directly.
                    GameScreen2.this.game.getContext().schedule(new ScheduledEvent(0L, new AddWidgetTask(effect)));
                } else if (target.hasUnits() && kind.getTitle() != null && !kind.getTitle().equals("")) {
                    ImageWidget effect = new ImageWidget(kind.isVisible() ? 2000000 : 2000004,
                            GameScreen2.this.game.loadSprite(new StringBuilder(StringTable.get(20815)).append(kind.getTitle()).toString()),
                            null, null, null);
                    effect.setParent(new StringBuilder().append(targetId).toString());
                    effect.setBounds(new Bounds(0, 0));
                    effect.setBounds(new Bounds(2000, 0, 0, 1.0F, 0.0F, -1, true));
                    GameScreen2.this.game.getContext().schedule(new ScheduledEvent(0L, new AddWidgetTask(effect)));
                }
                // The hit sound plays whether or not an image was added.
                String sound = target.getKind().pickHitSound();
                if (sound != null && !sound.equals("")) {
                    CachedResource clip = GameScreen2.this.soundPlayer.getOrCreate(new StringBuilder(StringTable.get(-22060)).append(sound).toString());
                    if (clip != null) {
                        clip.play();
                    }
                }
            }
        };
    }

    /**
     * After the kind's recovery time in ms, the sprite, looked up by the task's key, returns to
     * variant set 1 and the unit is no longer dead. 800 gives a deadline 800,000,000 ns ahead.
     */
    private final TimedTask createRecoveryTask(UnitGroup unit) {
        return new TimedTask(ClientContext.nanoTime() + unit.getKind().getRecoveryTime() * 1000000L,
                new StringBuilder(StringTable.get(-23321)).append(unit.getId()).toString()) {
            public void fire() {
                // The key is the shape sprite's name, prefix plus unit id.
                StackedUnitSprite sprite = (StackedUnitSprite) GameScreen2.this.canvas.findWidget(getKey());
                if (sprite != null) {
                    sprite.selectVariant(1, sprite.getVariant(), GameScreen2.this.game);
                }
                unit.setDead(false);
            }
        };
    }

    /**
     * Melee form. Unless it switches to a capture or locked variant, the attacker lunges 10 px
     * towards the target in 50 ms and returns in 500 ms. A visible target shakes, and the hit
     * callback rides a 75 ms step back to the origin.
     */
    private final void animateAttack(UnitGroup target, UnitGroup attacker, Point2D.Double targetPos, Point2D.Double attackerPos) {
        Widget attackerWidget = canvas.findWidget(new StringBuilder(String.valueOf(attacker.getId())).toString());
        Point2D.Double origin = attackerPos;
        double dx = targetPos.x - origin.x;
        double dy = targetPos.y - origin.y;
        double distance = Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0));
        double angleX = Math.acos(dx / distance);
        double angleY = Math.asin(dy / distance);
        // a point 10 pixels from the attacker towards the target, used for the lunge
        double nudgeX = origin.x + Math.cos(angleX) * 10.0;
        // cos(acos(v)) and sin(asin(v)) return v, so the lunge point is the origin plus 10 times
        // the unit vector; a target straight to the right gives (+10, 0).
        double nudgeY = origin.y + Math.sin(angleY) * 10.0;
        // Only a visible attacker shows the lunge or the variant change.
        if (attacker.isVisible()) {
            if (hasSpecialEffect(attacker, target)) {
                StackedUnitSprite sprite = (StackedUnitSprite) canvas.findWidget(new StringBuilder(StringTable.get(-23321)).append(attacker.getId()).toString());
                sprite.selectVariant(5, sprite.getVariant(), game);
                attacker.setDead(true);
                game.getContext().schedule(createRecoveryTask(attacker));
            } else if (attacker.getKind().isLocked()) {
                StackedUnitSprite sprite = (StackedUnitSprite) canvas.findWidget(new StringBuilder(StringTable.get(-23321)).append(attacker.getId()).toString());
                sprite.selectVariant(3, sprite.getVariant(), game);
                attacker.setDead(true);
                game.getContext().schedule(createRecoveryTask(attacker));
            } else {
                attackerWidget.setBounds(new Bounds(50, (int) nudgeX, (int) nudgeY, 1.0F, 0.0F, -1, false));
                attackerWidget.setBounds(new Bounds(500, (int) origin.x, (int) origin.y, 1.0F, 0.0F, -1, false));
            }
        }
        if (target.isVisible()) {
            shake(canvas.findWidget(new StringBuilder(String.valueOf(target.getId())).toString()), target.getPosition(), 50, attacker.getKind().getTimeout());
            // This step runs only for a visible target, so a hidden target gets no hit callback.
            Bounds step = new Bounds(75, (int) origin.x, (int) origin.y);
            step.setCallback(createHitCallback(target.getId(), attacker, target));
            attackerWidget.setBounds(step);
            playUnitSound(attacker.getKind(), 500);
        }
    }

    /**
     * True only for kinds with several second attack files that either have the empty-key name and
     * act on a unit of the same owner, or have the null-key name and carry the named modifier.
     */
    private final boolean hasSpecialEffect(UnitGroup unit, UnitGroup other) {
        if (unit.getKind().hasMultipleSecondAttackFiles()) {
            if (unit.getKind().getName().equals(emptyKey) && unit.getOwnerId() == other.getOwnerId()) {
                return true;
            }
            if (unit.getKind().getName().equals(nullKey) && unit.hasModifier(StringTable.get(-23336))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears queued steps, moves the widget to the cell's pixel over duration, then hops height px
     * up and back in 100 ms steps, followed by a smaller hop of height / 4 (at least 1).
     */
    private final void shake(Widget widget, Point cell, int duration, int height) {
        Point2D.Double pos = gridToPixel(cell);
        widget.clearPlacements();
        widget.setBounds(new Bounds(duration, (int) pos.x, (int) pos.y, 1.0F, 0.0F, -1, false));
        widget.setBounds(new Bounds(100, (int) pos.x, (int) pos.y - height, null));
        widget.setBounds(new Bounds(100, (int) pos.x, (int) pos.y, null));
        // Integer division happens before round, so height 20 gives 5 and height 6 gives 1.
        int rebound = Math.max(1, Math.round(height / 4));
        widget.setBounds(new Bounds(100, (int) pos.x, (int) pos.y - rebound, null));
        widget.setBounds(new Bounds(100, (int) pos.x, (int) pos.y, null));
    }

    private final void showDamage(UnitGroup unit, UnitEvent damage, Point2D.Double pos) {
        Color color = ColorUtil.parse(StringTable.get(-22097));
        int sign = 1;
        // A negative amount or mode 2 turns the text green and flips the sign, so -5 reads 5 and,
        // in mode 2, 5 reads -5.
        if (mode == 2 || damage.amount < 0) {
            color = Color.GREEN;
            sign = -1;
        }
        boolean flag0 = damage.hasFlag(0);
        boolean flag1 = damage.hasFlag(1);
        boolean flag2 = damage.hasFlag(2);
        boolean flag3 = damage.hasFlag(3);
        boolean flag4 = damage.hasFlag(4);
        boolean flag5 = damage.hasFlag(5);
        boolean flag6 = damage.hasFlag(6);
        boolean flag7 = damage.hasFlag(7);
        // Flag 6 or flag 7 overrides the colour, with 6 taking precedence.
        if (flag6) {
            color = ColorUtil.parse(StringTable.get(-22087));
        } else if (flag7) {
            color = ColorUtil.parse(StringTable.get(-22077));
        }
        // Suffixes for flags 0 to 5 are appended in that order after the number and a separator.
        String suffix = new StringBuilder(String.valueOf("")).append(flag0 ? StringTable.get(18597) : "").toString();
        suffix = new StringBuilder(String.valueOf(suffix)).append(flag1 ? StringTable.get(1959) : "").toString();
        suffix = new StringBuilder(String.valueOf(suffix)).append(flag2 ? StringTable.get(31545) : "").toString();
        suffix = new StringBuilder(String.valueOf(suffix)).append(flag3 ? StringTable.get(19886) : "").toString();
        suffix = new StringBuilder(String.valueOf(suffix)).append(flag4 ? StringTable.get(18746) : "").toString();
        suffix = new StringBuilder(String.valueOf(suffix)).append(flag5 ? StringTable.get(11591) : "").toString();
        TextBox damageText = new TextBox(2000004, new StringBuilder(String.valueOf(sign * damage.amount)).append(StringTable.get(2299)).append(suffix).toString(),
                12, 1, color, Color.WHITE);
        damageText.setParent(StringTable.get(-25708));
        canvas.addWidget(damageText);
        damageText.setBounds(new Bounds((int) pos.x, (int) pos.y));
        // The text rises 50 px over 2.5 s, and the last flag is true.
        damageText.setBounds(new Bounds(2500, (int) pos.x, (int) pos.y - 50, 1.0F, 0.0F, -101, true));
    }

    /**
     * Removes the unit's target hex, drops it from the selected unit's targets, clears the
     * selection if it was this unit, and pushes it for changePhase to remove.
     */
    private final void removeUnit(UnitGroup unit) {
        canvas.removeWidget(new StringBuilder(String.valueOf(unit.getId())).append(StringTable.get(26710)).toString());
        if (selectedUnit != null && selectedUnit.getTargets().contains(unitsById.get(unit.getId()))) {
            selectedUnit.getTargets().remove(unitsById.get(Integer.valueOf(unit.getId())));
            drawChildTiles(selectedUnit);
        }
        if (selectedUnit != null && selectedUnit.getId() == unit.getId()) {
            selectUnit(null);
        }
        // Pushed even if the unit was already pushed, so changePhase may see it twice.
        deadUnits.add(unit);
    }

    /**
     * Dispatches HUD commands: sound toggle, help, pin, log page, end turn, cycle forward and
     * back, chat panel slide and home window. An unknown command does nothing.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals(StringTable.get(-22397))) {
            // soundOn is the static flag for "sound on". It starts true in the static block,
            // and this branch flips it and the button images together.
            if (soundOn) {
                soundPlayer.setFrozen(true);
                soundOn = false;
                ((ImageWidget) event.getSource()).setImage(game.loadSprite(StringTable.get(-22386)));
                ((ImageWidget) event.getSource()).setHoverImage(game.loadSprite(StringTable.get(-22356)));
            } else {
                soundPlayer.setFrozen(false);
                soundOn = true;
                ((ImageWidget) event.getSource()).setImage(game.loadSprite(StringTable.get(-22320)));
                ((ImageWidget) event.getSource()).setHoverImage(game.loadSprite(StringTable.get(-22291)));
            }
        } else if (event.getActionCommand().equals(StringTable.get(-24050))) {
            toggleHelp();
        } else if (event.getActionCommand().equals(StringTable.get(-22256))) {
            togglePinned();
        } else if (event.getActionCommand().equals(StringTable.get(-25465))) {
            game.getNavigator().showPage(StringTable.get(-25455), false, true);
        } else if (event.getActionCommand().equals(StringTable.get(-22231)) && animating
                && (ClientContext.nanoTime() - phaseStartTime) / 1000000L > 1000L) {
            // Code -4 with both parameters 0.
            ProtocolMessage request = game.getMessageSource().createMessage(StringTable.get(-25832));
            request.putInt(StringTable.get(-26873), -4);
            ProtocolMessage params = request.getChild(StringTable.get(-31268));
            params.putInt(StringTable.get(-31255), 0);
            params.putInt(StringTable.get(-31244), 0);
            request.putChild(StringTable.get(-31268), params);
            // disabled before the send: the server's next phase, which enables them again, may come at once
            endTurnButton.setText(StringTable.get(-22219));
            endTurnButton.setEnabled(false);
            bottomPanel.setText(StringTable.get(-22219));
            bottomPanel.setEnabled(false);
            rightButton.setText(StringTable.get(-22219));
            rightButton.setEnabled(false);
            game.getGameClient().send(request);
        } else if (event.getActionCommand().equals(StringTable.get(-22203)) && active) {
            // Forward: advancePending wraps an index past the end to 0.
            cycleIndex++;
            advancePending();
        } else if (event.getActionCommand().equals(StringTable.get(-22183)) && active) {
            // Back: advancePending wraps -1 to the last entry.
            cycleIndex--;
            advancePending();
        } else if (event.getActionCommand().equals(StringTable.get(-22164))) {
            // panelDown tracks which way the panel last slid. Up slides it off-screen by its own
            // height, down slides it to originX, originY, both over 1500 ms.
            if (panelDown) {
                Widget panel = canvas.findWidget(StringTable.get(-22146));
                if (panel != null) {
                    panel.clearPlacements();
                    panel.setBounds(new Bounds(1500, originX, -panel.getHeight()));
                }
                panelDown = false;
            } else {
                Widget panel = canvas.findWidget(StringTable.get(-22146));
                if (panel != null) {
                    panel.clearPlacements();
                    panel.setBounds(new Bounds(1500, originX, originY));
                }
                panelDown = true;
            }
        } else if (event.getActionCommand().equals(StringTable.get(-22127))) {
            game.getNavigator().openWindow(StringTable.get(-22118), true, true);
        }
    }

    /**
     * State of the log overlay: pinned is toggled here, overlayShown means it is shown, and inputOpen means its
     * input is open.
     */
    private final void togglePinned() {
        // The pin button's two images follow the new state.
        pinned = !pinned;
        ImageWidget pinButton = (ImageWidget) canvas.findWidget(StringTable.get(-23250));
        pinButton.setImage(game.loadSprite(pinned ? StringTable.get(-22599) : StringTable.get(-22552)));
        pinButton.setHoverImage(game.loadSprite(pinned ? StringTable.get(-22504) : StringTable.get(-22451)));
        // Pinning shows the overlay; unpinning hides it unless input is open.
        if (pinned && !overlayShown) {
            showOverlay(false, true);
        } else if (!pinned && overlayShown && !inputOpen) {
            updateOverlay(false, true, false);
        }
    }

    /**
     * helpVisible flips only when the help button exists, and buildPlayerHeader creates that
     * button only when an ally is found.
     */
    private final void toggleHelp() {
        ImageWidget helpButton = (ImageWidget) canvas.findWidget(StringTable.get(-24155));
        if (helpButton != null) {
            helpVisible = !helpVisible;
            helpButton.setImage(game.loadSprite(helpVisible ? StringTable.get(-24146) : StringTable.get(-22697)));
            helpButton.setHoverImage(game.loadSprite(helpVisible ? StringTable.get(-24101) : StringTable.get(-22651)));
        }
    }

    /**
     * A ScrollPane change first uses up the game's pending count. Only when none remain is the
     * overlay shown and then updated. A MiniMap change scrolls to the mini map's cursor cell.
     */
    public void stateChanged(ChangeEvent event) {
        if (event.getSource() instanceof ScrollPane) {
            // Each pending change consumes one count and leaves the overlay alone.
            if (game.getPendingCount() > 0) {
                game.decrementPending();
            } else {
                showOverlay(false, true);
                updateOverlay(false, false, true);
            }
        } else if (event.getSource() instanceof MiniMap) {
            int cursorX = miniMap.getCursorX();
            int cursorY = miniMap.getCursorY();
            // Cursor (10, 4) at zoom 1 gives offsets -360 and -100 before updateView clamps them.
            offsetX = (int) -(cursorX * cellWidth * zoom);
            offsetY = (int) -(cursorY * cellHeight * zoom);
            updateView();
        }
    }

    /**
     * Drops the log overlay's queued placements, and the input's too when showInput is true.
     */
    private final void clearOverlayPlacements(boolean showInput) {
        canvas.findWidget(StringTable.get(-23255)).clearPlacements();
        if (showInput) {
            canvas.findWidget(StringTable.get(-23988)).clearPlacements();
        }
    }

    /**
     * Marks the overlay as shown and fades it in. The input opens at most once until updateOverlay
     * closes it, since the check is on inputOpen.
     */
    private final void showOverlay(boolean openInput, boolean animate) {
        // Queued placements are dropped only for animated calls.
        if (animate) {
            clearOverlayPlacements(openInput);
        }
        overlayShown = true;
        // Both branches give maxAlpha (255), so opacity is always full here.
        int opacity = pinned && !openInput ? maxAlpha : maxAlpha;
        Widget logOverlay = canvas.findWidget(StringTable.get(-23255));
        if (logOverlay != null) {
            logOverlay.addEffect(new AlphaEffect(500, opacity, false));
            // The input opens with a 100 ms fade, takes focus and becomes editable.
            if (openInput && !inputOpen) {
                inputOpen = true;
                Widget inputOverlay = canvas.findWidget(StringTable.get(-23988));
                if (inputOverlay != null) {
                    inputOverlay.addEffect(new AlphaEffect(100, maxAlpha, false));
                    inputField.requestFocus();
                    messageList.setEnabled(true);
                    inputField.setEditable(true);
                }
            }
            ((ScrollPane) logOverlay).setOpen(inputOpen);
        }
        Widget infoHint = canvas.findWidget(StringTable.get(-23250));
        if (infoHint != null) {
            infoHint.addEffect(new AlphaEffect(0, maxAlpha, false));
        }
        Widget helpHint = canvas.findWidget(StringTable.get(-24155));
        if (helpHint != null) {
            helpHint.addEffect(new AlphaEffect(0, maxAlpha, false));
        }
    }

    /**
     * Hides the overlay unless pinned. A hide happens only when the overlay is shown and inputOpen
     * equals openInput; with openInput, the input also closes.
     */
    private final void updateOverlay(boolean openInput, boolean animate, boolean hideHints) {
        if (animate) {
            clearOverlayPlacements(openInput);
        }
        Widget logOverlay = canvas.findWidget(StringTable.get(-23255));
        if (logOverlay != null) {
            Widget helpHint = canvas.findWidget(StringTable.get(-24155));
            Widget infoHint = canvas.findWidget(StringTable.get(-23250));

            // Pinned keeps the overlay at full opacity.
            if (pinned) {
                overlayShown = true;
                logOverlay.addEffect(new AlphaEffect(500, maxAlpha, false));
            } else if (overlayShown && inputOpen == openInput) {
                // Enter with input open passes openInput true and matches. stateChanged passes
                // false, so it hides the overlay only while the input is closed.
                overlayShown = false;
                if (hideHints) {
                    // With hideHints, a 4000 ms effect is queued before the 1000 ms fade.
                    logOverlay.addEffect(new AlphaEffect(4000));
                    if (infoHint != null) {
                        infoHint.addEffect(new AlphaEffect(4000));
                    }
                }
                logOverlay.addEffect(new AlphaEffect(1000, 1, false));
                if (infoHint != null) {
                    infoHint.addEffect(new AlphaEffect(1000, 0, false));
                }
            }
            // Closing the input makes it read-only and fades the help hint.
            if (openInput && inputOpen) {
                inputOpen = false;
                Widget inputOverlay = canvas.findWidget(StringTable.get(-23988));
                if (inputOverlay != null) {
                    inputOverlay.addEffect(new AlphaEffect(500, 1, false));
                    messageList.setEnabled(false);
                    inputField.setEditable(false);
                }
                if (helpHint != null) {
                    helpHint.addEffect(new AlphaEffect(500, 0, false));
                }
            }
            ((ScrollPane) logOverlay).setOpen(inputOpen);
        }
    }

    /**
     * Stops the music, clears the canvas and drops the game and canvas references.
     */
    public void reset() {
        if (backgroundMusic != null) {
            backgroundMusic.stop();
        }
        // the widgets go first: a paint under way (it holds the canvas) may still ask the board for its game
        canvas.removeAll();
        // After this, any call that reads game or canvas fails, so reset must be the last call on
        // this screen.
        game = null;
        canvas = null;
    }

    /**
     * Each entry turns one modifier on or off for a unit. The old hint widget, named prefix, unit
     * id, separator and key, is removed first in both cases. Turning it on adds it to the list,
     * shows its image, sets engaged for the null-key kind or adds six arrows around the unit.
     */
    public void updateUnitModifiers(List updates) {
        for (Iterator it = updates.iterator(); it.hasNext(); ) {
            Modifier modifier = (Modifier) it.next();
            UnitGroup unit = (UnitGroup) unitsById.get(modifier.targetId);
            if (unit == null) {
                continue;
            }
            // A new Listener is built from each entry and passed to add or remove.
            Listener listener = new Listener(modifier);
            String widgetKey = new StringBuilder(StringTable.get(-23345)).append(modifier.targetId).append(StringTable.get(1966)).append(listener.key).toString();
            canvas.removeWidget(widgetKey);
            // A unit with no units left only has the modifier removed.
            if (modifier.enabled && unit.hasUnits()) {
                unit.getModifiers().add(listener);
                if (!listener.text.equals("")) {
                    ImageWidget hintImage = new ImageWidget(
                            listener.important ? 2000000 : 2000004,
                            widgetKey,
                            game.loadSprite(new StringBuilder(StringTable.get(20815)).append(listener.text).toString()),
                            null, null, null);
                    hintImage.setParent(new StringBuilder().append(modifier.targetId).toString());
                    hintImage.setBounds(new Bounds(0, 0));
                    canvas.addWidget(hintImage);
                }
                // Engaged is set only for the null-key kind with the named modifier, and a mode-1
                // sprite is refreshed.
                if (unit.getKind().getName().equals(nullKey) && listener.key.equals(StringTable.get(-23336))) {
                    unit.setEngaged(true);
                    StackedUnitSprite sprite = (StackedUnitSprite) canvas.findWidget(new StringBuilder(StringTable.get(-23321)).append(unit.getId()).toString());
                    if (sprite != null && sprite.getMode() == 1) {
                        sprite.selectVariant(1, sprite.getVariant(), game);
                    }
                }
                if (listener.key.equals(StringTable.get(-23315))) {
                    Widget parent = canvas.findWidget(new StringBuilder(StringTable.get(-23321)).append(unit.getId()).append(StringTable.get(-23303)).toString());
                    // The shape child group is placed at y offset (int)(1.5 × 25) + 5 = 42.
                    parent.setBounds(new Bounds(0, 0, (int) (1.5D * cellHeight) + 5, 0));
                    // offsets of the six neighbouring hex cells
                    int[] dx = {-cellWidth, cellWidth, 2 * cellWidth, cellWidth, -cellWidth, -2 * cellWidth};
                    // With 36 x 25 cells, dx is ±36 or ±72 and dy is ±37 or 0.
                    int[] dy = {(int) (-1.5D * cellHeight), (int) (-1.5D * cellHeight), 0, (int) (1.5D * cellHeight), (int) (1.5D * cellHeight), 0};
                    for (int i = 0; i < 6; i++) {
                        ImageWidget arrow = new ImageWidget(2000000, new StringBuilder(StringTable.get(-23321)).append(unit.getId()).append(StringTable.get(-23297)).append(i).toString(), game.loadSprite(StringTable.get(-23290)), null, null, null);
                        arrow.setParent(new StringBuilder(StringTable.get(-23321)).append(unit.getId()).append(StringTable.get(-23303)).toString());
                        arrow.setBounds(new Bounds(0, dx[i], dy[i], -1));
                        canvas.addWidget(arrow);
                    }
                }
                continue;
            }
            // Modifiers that are turned off, or whose unit has no units left, end here.
            unit.getModifiers().remove(listener);
            if (unit.getKind().getName().equals(nullKey) && listener.key.equals(StringTable.get(-23336))) {
                unit.setEngaged(false);
                StackedUnitSprite sprite = (StackedUnitSprite) canvas.findWidget(new StringBuilder(StringTable.get(-23321)).append(unit.getId()).toString());
                if (sprite != null && sprite.getMode() == 1) {
                    sprite.selectVariant(1, sprite.getVariant(), game);
                }
            }
        }
    }

    /**
     * Cities are keyed by the (x, y) point. A known key updates the existing sprite in
     * place, and a new key creates a sprite plus its listener.
     */
    public void updateCities(List cities) {
        for (Iterator it = cities.iterator(); it.hasNext(); ) {
            StatRecord city = (StatRecord) it.next();
            Point key = new Point(city.getX(), city.getY());
            UnitSprite sprite;
            // A known key updates the label, level and upgrade in place.
            if (citySprites.containsKey(key)) {
                sprite = (UnitSprite) citySprites.get(key);
                sprite.setLabel(city.getName());
                sprite.setLevel(city.getKind());
                // A non-negative ownerId is used as a player id for the upgrade. A negative
                // value clears the upgrade.
                if (city.getOwnerId() >= 0) {
                    UnitInfo info = game.findPlayerById(city.getOwnerId());
                    if (info != null) {
                        sprite.setUpgrade(info, game.getContext());
                    }
                } else {
                    sprite.setUpgrade(null, game.getContext());
                }
                continue;
            }
            Point2D.Double pos = gridToPixelDouble(city.getX(), city.getY());
            // New sprites are named by a prefix plus the key's Point.toString.
            sprite = new UnitSprite(1999999, new StringBuilder(StringTable.get(-23739)).append(key).toString(), city.getKind(), city.getTier());
            sprite.setLabel(city.getName());
            // The listener is named by a prefix plus the city name and shows the owner.
            SelectionListener listener = new SelectionListener(2000006, new StringBuilder(StringTable.get(-23733)).append(city.getName()).toString(), city.getOwnerId(), (byte) 0, false, game, SelectionListener.Kind.DEFAULT);
            listener.setParent(sprite.getName());
            listener.setBounds(new Bounds(0, 0));
            sprite.setListener(listener);
            if (city.getOwnerId() >= 0) {
                UnitInfo info = game.findPlayerById(city.getOwnerId());
                if (info != null) {
                    sprite.setUpgrade(info, game.getContext());
                }
            } else {
                sprite.setUpgrade(null, game.getContext());
            }
            sprite.setParent(StringTable.get(-25708));
            sprite.setBounds(new Bounds((int) pos.x, (int) pos.y));
            canvas.addWidget(sprite);
            canvas.addWidget(listener);
            // A new Point equal to key is stored; Point equality is by x and y, so later batches
            // find it.
            citySprites.put(new Point(city.getX(), city.getY()), sprite);
        }
    }

    /**
     * Rebuilds the local player's header. Every piece shares one name so they can be
     * handled as a group.
     */
    public void buildPlayerHeader() {
        // Builds the header widgets in the HUD group, then the help button when an ally is found.
        UnitInfo current = game.getLocalPlayer();
        // The tier icon's sprite name uses Game.tierFor(level) + 1.
        ImageWidget tierIcon = new ImageWidget(3000001, game.loadSprite(new StringBuilder(StringTable.get(-25551)).append(Game.tierFor(current.level) + 1).append(StringTable.get(-25521)).toString()), null, null, null);
        tierIcon.setParent(StringTable.get(-24183));
        tierIcon.setBounds(new Bounds(80, 24));
        canvas.addWidget(tierIcon);
        TextBox levelBox = new TextBox(3000002, new StringBuilder().append(current.level).toString(), 11, 1, Color.WHITE, Color.BLACK);
        levelBox.setAlignment(1);
        levelBox.setParent(StringTable.get(-24183));
        levelBox.setBounds(new Bounds(81, 24));
        canvas.addWidget(levelBox);
        Color colour = BoardView.palette[current.colorIndex];
        // The second number is experience plus experienceToNext, not experienceToNext alone.
        String experienceText = new StringBuilder(StringTable.get(-24159)).append(current.experience).append(StringTable.get(5274)).append(current.experience + current.experienceToNext).toString();
        TextBox experienceBox = new TextBox(3000002, experienceText, 11, 1, colour, Color.BLACK);
        experienceBox.setParent(StringTable.get(-24183));
        experienceBox.setBounds(new Bounds(270 - experienceBox.getWidth() / 2, 24));
        canvas.addWidget(experienceBox);
        // The name is cut to fit 168 px minus the experience box width.
        String trimmedName = ColorUtil.truncate(current.name, 168 - experienceBox.getWidth(), ColorUtil.getFont(true, false, 11), StringTable.get(7824));
        TextBox nameBox = new TextBox(3000002, trimmedName, 11, 1, colour, Color.BLACK);
        nameBox.setParent(StringTable.get(-24183));
        nameBox.setBounds(new Bounds(137, 24));
        canvas.addWidget(nameBox);
        // The help button is removed before it may be added again, so repeated calls leave at most
        // one.
        canvas.removeWidget(StringTable.get(-24155));
        // Without an ally, helpVisible is cleared and no button is added.
        if (hasNearbyAlly()) {
            ImageWidget helpButton = new ImageWidget(3000000, StringTable.get(-24155), game.loadSprite(StringTable.get(-24146)), game.loadSprite(StringTable.get(-24101)), null, StringTable.get(-24050));
            helpButton.setTooltip(new BaseWidget(3000001, StringTable.get(-24033), StringTable.get(-24011), (byte) 0, 11, 1, new Rectangle(0, 0)));
            helpButton.setParent(StringTable.get(-23988));
            helpButton.setBounds(new Bounds(messageList.getWidth() / 2 + 19, -1));
            helpButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            canvas.addWidget(helpButton);
        } else {
            helpVisible = false;
        }
    }

    /**
     * True only if some player with a different id in the same seat has a name that does not
     * start with the excluded prefix.
     */
    private final boolean hasNearbyAlly() {
        // An empty name list means no player shares the seat.
        String names = collectNearbyNames();
        if (!"".equals(names)) {
            UnitInfo current = game.getLocalPlayer();
            for (Iterator it = game.getPlayers().iterator(); it.hasNext(); ) {
                UnitInfo player = (UnitInfo) it.next();
                // Players whose names start with the excluded prefix do not count.
                if (current.id != player.id && current.seat == player.seat && !player.name.startsWith(StringTable.get(-24186))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins, with a separator, the names of players in the local player's seat whose id differs
     * from the local player's. Returns "" if there are none.
     */
    private final String collectNearbyNames() {
        // Names are joined by a separator, so "" means there are none.
        String names = "";
        UnitInfo current = game.getLocalPlayer();
        for (Iterator it = game.getPlayers().iterator(); it.hasNext(); ) {
            UnitInfo player = (UnitInfo) it.next();
            if (current.id != player.id && current.seat == player.seat) {
                if (!"".equals(names)) {
                    names = new StringBuilder(String.valueOf(names)).append(StringTable.get(17526)).toString();
                }
                names = new StringBuilder(String.valueOf(names)).append(player.name).toString();
            }
        }
        return names;
    }

    /**
     * Stores the input text in game; the first Enter loads it back into the field.
     */
    public void saveChatText() {
        game.setChatText(inputField.getText());
    }

    /**
     * Returns null for points outside the stored board, filler ring included.
     */
    public Tile findAt(Point position) {
        return (Tile) cells.get(position);
    }

    /**
     * Passes through to the game's terrain group for the terrain byte.
     */
    public TypedGroup getTerrainGroup(byte terrain) {
        return game.getTerrainGroup(terrain);
    }


    /**
     * Runnable that adds one widget to the canvas when run; createHitCallback schedules it.
     */
    private class AddWidgetTask implements Runnable {
        private final Widget widget;

        public AddWidgetTask(Widget widget) {
            this.widget = widget;
        }

        public void run() {
            // canvas is read when the task runs, so it must run before reset clears canvas.
            GameScreen2.this.canvas.addWidget(widget);
        }
    }
}
