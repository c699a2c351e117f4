package unnamed;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import javax.swing.event.ChangeListener;

public class GameScreen2 implements BoardModel, MouseListener, 
MouseMotionListener, KeyListener, ActionListener, ChangeListener {
	public static boolean sharedFlag = SystemClock.sharedFlag;
	private static boolean initialized = true;
	private static final String[] buttonLabels = { StringTable.get(-15708), StringTable.get(-15697)};
	private static final String[] labelKeys = { StringTable.get(-15688), StringTable.get(-15673), StringTable.get(-15658), StringTable.get(-15644), StringTable.get(-15630), StringTable.get(-15614)};
	private static final String[] buttonKeys = { StringTable.get(-15598), StringTable.get(-15580), StringTable.get(-15562), StringTable.get(-15543), StringTable.get(-15524), StringTable.get(-15505)};
	private static final String[] labelsC = { StringTable.get(-31178), StringTable.get(2498), StringTable.get(-31146), StringTable.get(-31121), StringTable.get(-31085), StringTable.get(-31067), StringTable.get(-31049)};
	private static final String[] iconKeys = { StringTable.get(2524), StringTable.get(2524), StringTable.get(2540), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524)};
	private static final String[] hintKeys = { StringTable.get(-17448), StringTable.get(-17451), StringTable.get(18603), StringTable.get(-17454), StringTable.get(-17469), StringTable.get(1936)};
	/**
	 * Each row lists three values for one of the six directions that offsetX2 and offsetY2 are
	 * indexed by.
	 */
	private static final byte[][] neighbourTable = 
			{ 
					{8, 1, 7}, 							  
					{2, 3, 9}, 
					{4, 5, 6}, 
					{7, 8, 1}, 
					{3, 9, 2}, 
					{6, 4, 5}
					};
	private static final String[] directionNames = { StringTable.get(2419), StringTable.get(2425), StringTable.get(11591), StringTable.get(2458), StringTable.get(2442), StringTable.get(18615)};
	/**
	 * Seven rows of six counters, all zero at class load. The rows match the seven-element label
	 * arrays and the columns match the six directions.
	 */
	private static final int[][] blockedCounts = 
			{
					new int[6], 
					new int[6], 
					new int[6], 
					new int[6], 
					new int[6], 
					new int[6], 
					new int[6]
					};
        
	private static final Object nullKey = StringTable.get(-15486);
	private static final Object emptyKey = StringTable.get(-15476);
	private int originX;
	private int originY;
	private long elapsedTicks = 0L;
	private Game game;
	private Container canvas;
	private Map unitsById;
	private Set overlaySet;
	private LinkedHashMap cells;
	private Sprite board;
	private int cellWidth;
	private int cellHeight;
	private Sprite[][] frames;
	private Sprite[][] grid;
	private Widget[] cellViews;
	private Sprite[] images;
	private PathOverlay hoverButton;
	private Widget cursor;
	private byte currentLayer = -1;
	private byte filterType;
	private MiniMap infoPanel;
	private boolean enabled;
	private int offsetX;
	private int offsetY;
	private float zoom = 1.0F;
	private Widget layerManager;
	private LabelBox greenButton;
	private LabelBox whiteButton;
	private Point center = new Point(1002, 609);
	private LabelBox overlay;
	private TextBox countLabel;
	private boolean paused;
	private boolean active;
	private UnitGroup selectedUnit;
	private byte mode;
	private boolean dragging;
	private boolean animating;
	private boolean locked;
	private int anchorX;
	private int anchorY;
	private Point2D anchor;
	private boolean rightPressed;
	private List pendingList;
	private boolean busy;
	private Tile hovered;
	private Queue eventQueue;
	private List actionList;
	private boolean enabledFlag = true;
	private TextInput inputField;
	private boolean checkedA = false;
	private boolean checkedB = false;
	private boolean checkedC = false;
	private final int maxAlpha = 255;
	private int leftX;
	private int selectionCount;
	private int rightX;
	private int bottomY;
	private ScrollPane messageList;
	private Rectangle bounds = new Rectangle();
	private LabelBox bottomPanel;
	private LabelBox rightButton;
	private Sprite[] faceImages;
	private int[] offsetX2;
	private int[] offsetY2;
	private UnitGroup[] numberedItems = new UnitGroup[10];
	private AudioClip backgroundMusic;
	private ImageRow hoverPanel;
	private ChatPanel chatBox;
	private boolean highlightOn;
	private ChatPanel console;
	private Map pending = new HashMap();
	private boolean debugMode2;
	private List items = new ArrayList();
	private boolean closed;
	private Frame frame;
	private boolean shown;
	private int count;
	boolean helpVisible = true;
	private UnitGroup selectedSlot;
	private UnitGroup hoverTile;
	private Set seenKeys = new HashSet();
	private NamedResourceCache soundPlayer;
	private Stack deadUnits;
	private boolean first = true;
	private boolean gameOver;
	private PathOverlay hintLabel;
	private PathOverlay cancelButton;
	private long lastMoveTime;
	private PathOverlay backgroundLayer;
	private PathOverlay exitButton;
	private TextBox scoreLabel;
	private int cycleIndex;
	private static int[] cornerOffsets;
	private static int[] edgeOffsets;

	/**
	 * Entry point that binds this screen to a game. The collections are created fresh on each call
	 * and the state flags are reset before game.reset() and the layout build, so widgets built
	 * afterwards see a cleared state.
	 */
	public void onEvent(final Game g) {
		game = g;

		frame = game.getFrame();
		soundPlayer = game.getSoundPlayer();
		deadUnits = new Stack();
		// Wrapped with Collections.synchronizedMap, so single get and put calls on this map are
		// locked; iterating over it still needs an explicit lock on the map.
		unitsById = Collections.synchronizedMap(new HashMap());
		overlaySet = new HashSet();
		// An unbounded queue: offer never blocks and never fails for lack of space.
		eventQueue = new LinkedBlockingQueue();
		actionList = new ArrayList();
		pendingList = new ArrayList();

		paused = true;
		dragging = true;
		animating = true;
		active = true;
		enabled = false;
                BackgroundOverlay.setBackgroundEnabled(true);
                BackgroundOverlay.setDrawingSuppressed(false);

		game.reset();
		buildLayout();
	}

	/**
	 * Order matters: images must be loaded before the controls and frames that ask for sprites,
	 * and buildBottomBar creates the layer that buildLayout2 and the later widgets are placed on.
	 */
	private final void buildLayout() {
		canvas = game.getCanvas();

		canvas.setInteractive(true);
		// Clears every widget left on the canvas, so a second call rebuilds the screen instead of
		// stacking copies.
		canvas.removeAll();
		cellWidth = 36;
		cellHeight = 25;
		// Six per-direction pixel offsets for a 36x25 cell, as pairs with offsetY2. With integer
		// division they are (18,12), (-18,12), (-36,0), (-18,-12), (18,-12), (36,0), so the four
		// diagonal steps are half a cell each way and the two horizontal steps are a full cell
		// width.
		offsetX2 = new int[] { cellWidth / 2, -cellWidth / 2, -cellWidth, -cellWidth / 2, cellWidth / 2, cellWidth };
		// 25 / 2 truncates to 12, so the vertical diagonal steps are 12 pixels, not 12.5. Changing
		// cellHeight to an odd value keeps this truncation.
		offsetY2 = new int[] { cellHeight / 2, cellHeight / 2, 0, -cellHeight / 2, -cellHeight / 2, 0 };
		// The board region starts below the 43-pixel top strip and is 781 wide, the same 43 and
		// 781 that buildBottomBar cuts out of the bar's clickable area.
		bounds = new Rectangle(0, 43, 781, 647);

		UnitSprite.loadImages(game);
		addControls();
		buildFrames();
		buildBottomBar(true);
		buildHud();
	}

	private final void buildHud() {
		messageList = new ScrollPane(3000000, game.getClock(), canvas, StringTable.get(-23255), 

				740, 85, game.getChat().getLog());
		messageList.setMode(0);
		messageList.setTextColor(Color.WHITE);
		messageList.setFramed(false);
		messageList.setHandler(this);

		// Placement coordinates are sprite centres, so half the width is added to put the left
		// edge at x 2.
		leftX = 2 + messageList.getSpriteWidth() / 2;
		// Puts the pane's top edge 116 pixels above the bottom of the view.
		selectionCount = canvas.getViewSize().height - 116 + messageList.getSpriteHeight() / 2;

		messageList.setPlacement(new Bounds(leftX, selectionCount));
		messageList.setEffect(new AlphaEffect(5000, 0, false));
		canvas.addWidget(messageList);
		rightX = messageList.getSpriteWidth() / 2 + 10;
		bottomY = canvas.getViewSize().height - 18;
		inputField = canvas.createTextInput(3000001, StringTable.get(-23988), "", 15, 

				740, 24, new Bounds(0, rightX, bottomY, 1.0F, 0.0F, 0, false), true);

		game.getChat().setInputField(inputField);
		inputField.setEditable(false);
		game.getChat().addFormatter(new PrefixFormatterOne(this));

		Tooltip tt = new Tooltip(2999999, StringTable.get(-16071), 1024, 256, 

				TextUtil.format(StringTable.get(-16056), -1, StringTable.get(-16035)));

		tt.setTitle(StringTable.get(-21093));
		tt.setLayer(StringTable.get(-23255));
		tt.setPlacement(new Bounds(0, 75));
		canvas.addWidget(tt);

		Sprite[] images = 
			{ 
				game.getSprite(StringTable.get(-16024)),
				game.getSprite(StringTable.get(-15988)),
				game.getSprite(StringTable.get(-15950))
				};

		Card card = new Card(3000000, "", "", 23, 0, false, 750, Color.WHITE, Color.WHITE, images, images, images, null);

		card.setLayer(StringTable.get(-23988));
		card.setPlacement(new Bounds(0, 0));
		canvas.addWidget(card);

		ImageWidget helpImage = new ImageWidget(3000000, StringTable.get(-15913), game.getSprite(StringTable.get(-15899)), null, null, null);

		helpImage.setPlacement(new Bounds(messageList.getSpriteWidth() / 2 + 14, -8));
		helpImage.setLayer(StringTable.get(-23255));
		canvas.addWidget(helpImage);

		ImageWidget infoImage = new ImageWidget(3000000, StringTable.get(-23250), 

				game.getSprite(StringTable.get(-22552)), game.getSprite(StringTable.get(-22451)), null, StringTable.get(-22256));

		infoImage.setLayer(StringTable.get(-23255));
		infoImage.setTooltip(new BaseWidget(3000001, StringTable.get(-15862), StringTable.get(-15833), (byte) 0, 11, 1, new Rectangle(0, 0)));
		infoImage.setPlacement(new Bounds(messageList.getSpriteWidth() / 2 + 28, -30));
		infoImage.setHoverCursor(Cursor.getPredefinedCursor(12));
		canvas.addWidget(infoImage);

		if (game.getClock().isOnline() && game.getClock().hasFlag(StringTable.get(11581))) {
			ImageWidget logImage = new ImageWidget(3000000, StringTable.get(-15797), game.getSprite(StringTable.get(-15788)), 

					game.getSprite(StringTable.get(-15751)), null, StringTable.get(-25465));

			logImage.setLayer(StringTable.get(-23255));
			logImage.setPlacement(new Bounds(messageList.getSpriteWidth() / 2 + 20, -55));
			logImage.setHoverCursor(Cursor.getPredefinedCursor(12));
			canvas.addWidget(logImage);
		}
	}

	/**
	 * Adds four frame bars to one layer: a bottom bar and a top bar across the view width, then a
	 * left and a right bar, each 22 pixels shorter than the view.
	 */
	private final void buildFrames() {
		Sprite[] images = 
			{ 
				game.getSprite(StringTable.get(-25990)),
				game.getSprite(StringTable.get(-25953)), 
				game.getSprite(StringTable.get(-25916)) 
				};
		// The height argument is the frame width of the first image, which is used as the bar
		// thickness.
		ProgressBar progress = new ProgressBar(3000010, null, images, canvas.getViewWidth(), images[0].getFrameWidth(null));
	
				progress.setLayer(StringTable.get(-22024));
			progress.setPlacement(new Bounds(progress.getSpriteWidth() / 2, canvas.getViewSize().height - progress.getSpriteHeight() / 2 - 1));
			canvas.addWidget(progress);
			progress = new ProgressBar(3000010, null, images, canvas.getViewWidth(), images[0].getFrameHeight((ImageObserver) (null)));
			progress.setLayer(StringTable.get(-22024));
			progress.setPlacement(new Bounds(0, progress.getSpriteWidth() / 2, progress.getSpriteHeight() / 2 + 1, 1.0F, 0.5F, -1, false));
			canvas.addWidget(progress);
			// the same array is refilled for the side bars
			images[0] = game.getSprite(StringTable.get(-25879));
			images[1] = game.getSprite(StringTable.get(-25879));
			images[2] = game.getSprite(StringTable.get(-25879));
			progress = new ProgressBar(3000010, null, images, images[0].getFrameWidth(null), canvas.getViewSize().height - 22, true);

			progress.setLayer(StringTable.get(-22024));
			progress.setPlacement(new Bounds(0, progress.getSpriteWidth() / 2, progress.getSpriteHeight() / 2 + 11, 1.0F, 0.0F, -1, false));
			canvas.addWidget(progress);
			progress = new ProgressBar(3000010, null, images, images[0].getFrameWidth(null), canvas.getViewSize().height - 22, true);

			progress.setLayer(StringTable.get(-22024));
			progress.setPlacement(new Bounds(0, canvas.getViewWidth() - progress.getSpriteWidth() / 2, progress.getSpriteHeight() / 2 + 12, 1.0F, 0.5F, -1, false));
			canvas.addWidget(progress);
	}

	/**
	 * When withBackdrop is false only the layer is set up and raised, and none of the widgets
	 * below are added.
	 */
	private final void buildBottomBar(boolean withBackdrop) {
		LabelBox.setClock(game.getClock());
		// The new layer is added relative to the frame layer and raised to the top, so the bar
		// draws over the board.
		canvas.addLayer(StringTable.get(-24183), StringTable.get(-22024));
		canvas.raiseLayer(StringTable.get(-24183));
		canvas.getLayer(StringTable.get(-24183)).setPlacement(new Bounds(0, 0));

		if (!withBackdrop) {
			return;
		}

		Backdrop bar = new Backdrop(3000000, StringTable.get(-16542), game.getSprite(StringTable.get(-25327)), 4, 1, 0, 0);

		bar.setLayer(StringTable.get(-24183));
		// The bar's hit area is a top strip 43 pixels high across the full sprite width, plus a
		// 227-pixel column starting 781 pixels in and running from y 43 to the bottom. Clicks on
		// the 781x604 board area below the strip fall through to the board.
		Area area = new Area(new Rectangle(-bar.getSpriteWidth() / 2, -bar.getSpriteHeight() / 2, bar.getSpriteWidth(), 43));

		// 781 + 227 = 1008 pixels, the width these two rectangles cover together.
		area.add(new Area(new Rectangle(-bar.getSpriteWidth() / 2 + 781, -bar.getSpriteHeight() / 2 + 43, 227, bar.getSpriteHeight() - 43)));
		bar.setPlacement(new Bounds(bar.getSpriteWidth() / 2, bar.getSpriteHeight() / 2, area));
		canvas.addWidget(bar);

		Sprite sprite = game.getSprite(StringTable.get(-16535));

		addSprite(3000001, sprite, null, StringTable.get(-24183), 

				283, -21, null); 
		addSprite(3000001, sprite, null, StringTable.get(-24183), 

				493, -21, null); 
		addSprite(3000001, sprite, null, StringTable.get(-24183), 

				780, -21, null);

		sprite = game.getSprite(StringTable.get(-16506));

		Backdrop backdrop1 = new Backdrop(3000000, null, sprite, 2, 1, 0, 0);

		backdrop1.setLayer(StringTable.get(-24183));
		backdrop1.setStretched(true);
		backdrop1.setPlacement(new Bounds(0, canvas.getViewWidth() - 99, 43, 1.0F, 0.0F, -1, false));
		canvas.addWidget(backdrop1);

		Backdrop backdrop2 = new Backdrop(3000000, null, sprite, 2, 1, 0, 0);

		backdrop2.setLayer(StringTable.get(-24183));
		backdrop2.setStretched(true);
		backdrop2.setPlacement(new Bounds(0, canvas.getViewWidth() - 99, 191, 1.0F, 0.0F, -1, false));
		canvas.addWidget(backdrop2);

		Backdrop backdrop3 = new Backdrop(3000000, null, sprite, 2, 1, 0, 0);

		backdrop3.setLayer(StringTable.get(-24183));
		backdrop3.setStretched(true);
		backdrop3.setPlacement(new Bounds(0, canvas.getViewWidth() - 99, 317, 1.0F, 0.0F, -1, false));
		canvas.addWidget(backdrop3);

		Backdrop backdrop4 = new Backdrop(3000000, null, sprite, 2, 1, 0, 0);

		backdrop4.setLayer(StringTable.get(-24183));
		backdrop4.setStretched(true);
		backdrop4.setPlacement(new Bounds(0, canvas.getViewWidth() - 99, 573, 1.0F, 0.0F, -1, false));
		canvas.addWidget(backdrop4);
		buildLayout2();

		Sprite emblem = game.getSprite(StringTable.get(-16477));

		addSprite(3000001, emblem, null, StringTable.get(-24183), 

				307 + emblem.getFrameWidth(null) / 2, 9 + emblem.getFrameHeight((ImageObserver) (null)) / 2, null);

		// The sprite name is built from a prefix, one of two middle parts chosen by initialized,
		// and a suffix. The second sprite uses the same prefix and middle with a different suffix,
		// so both names follow the same flag.
		emblem = game.getSprite(new StringBuilder(StringTable.get(-16443)).append(initialized ? StringTable.get(9192) : StringTable.get(9188)).append(StringTable.get(4406)).toString());

		addSprite(3000001, emblem, game.getSprite(new StringBuilder(StringTable.get(-16443)).append(initialized ? StringTable.get(9192) : StringTable.get(9188)).append(StringTable.get(-16420)).toString()), 

				StringTable.get(-24183), 8 + emblem.getFrameWidth(null) / 2, 11 + emblem.getFrameHeight((ImageObserver) (null)) / 2, StringTable.get(-22397));
		

		// The sound player is frozen exactly when initialized is false, keeping it in step with
		// the sprite variant picked above.
		if (initialized) {
			soundPlayer.setFrozen(false);
		} else {
			soundPlayer.setFrozen(true);
		}

		overlay = new LabelBox(3000001, StringTable.get(-16409), StringTable.get(-22011), StringTable.get(-16396), 

				47, 83, StringTable.get(-16380), 11, Color.WHITE, Color.BLACK, StringTable.get(-22231));

		overlay.setLayer(StringTable.get(-24183));
		overlay.setPlacement(new Bounds(canvas.getViewWidth() - 225 + overlay.getSpriteWidth() / 2, 632 + overlay.getSpriteHeight() / 2));
		overlay.setHoverCursor(Cursor.getPredefinedCursor(12));
		canvas.addWidget(overlay);

		ImageWidget homeImage = new ImageWidget(3000001, game.getSprite(StringTable.get(-16373)), null, null, null);

		homeImage.setLayer(StringTable.get(-24183));
		homeImage.setPlacement(new Bounds(canvas.getViewWidth() - 225 + overlay.getSpriteWidth() / 2 - 55, 21));
		canvas.addWidget(homeImage);

		LabelBox homeLabel = new LabelBox(3000000, StringTable.get(-22127), null, null, 

				20, 5, StringTable.get(-22127), 11, ChatPanel.parseColor(StringTable.get(-16329)), Color.BLACK, StringTable.get(-22127));

		homeLabel.setHoverable(true);
		homeLabel.setLayer(StringTable.get(-24183));
		homeLabel.setPlacement(new Bounds(canvas.getViewWidth() - 225 + overlay.getSpriteWidth() / 2 - 25 + homeImage.getSpriteWidth(), 21));
		homeLabel.setHoverCursor(Cursor.getPredefinedCursor(12));
		canvas.addWidget(homeLabel);

		bottomPanel = new LabelBox(3000001, StringTable.get(-16318), StringTable.get(-22011), StringTable.get(-16396), 

				37, 5, StringTable.get(-16296), 11, Color.WHITE, Color.BLACK, StringTable.get(-22183));

		bottomPanel.setLayer(StringTable.get(-24183));
		bottomPanel.setPlacement(new Bounds(canvas.getViewWidth() - 223 + bottomPanel.getSpriteWidth() / 2, 521 + bottomPanel.getSpriteHeight() / 2));
		bottomPanel.setHoverCursor(Cursor.getPredefinedCursor(12));
		canvas.addWidget(bottomPanel);

		rightButton = new LabelBox(3000001, StringTable.get(-16286), StringTable.get(-22011), StringTable.get(-16396), 

				37, 5, StringTable.get(-16263), 11, Color.WHITE, Color.BLACK, StringTable.get(-22203));

		rightButton.setLayer(StringTable.get(-24183));
		rightButton.setPlacement(new Bounds(canvas.getViewWidth() - 81 + rightButton.getSpriteWidth() / 2, 521 + rightButton.getSpriteHeight() / 2));
		rightButton.setHoverCursor(Cursor.getPredefinedCursor(12));
		canvas.addWidget(rightButton);

		TextBox textBox = new TextBox(3000001, StringTable.get(-16255), 11, 1, Color.WHITE, Color.BLACK);

		textBox.setLayer(StringTable.get(-24183));
		textBox.setPlacement(new Bounds(canvas.getViewWidth() - 113, 507 + textBox.getSpriteHeight() / 2));
		canvas.addWidget(textBox);
		scoreLabel = new TextBox(3000001, StringTable.get(-16234), 11, 1, Color.WHITE, Color.BLACK);

		scoreLabel.setLayer(StringTable.get(-24183));
		scoreLabel.setPlacement(new Bounds(canvas.getViewWidth() - 100 - scoreLabel.getSpriteWidth() / 2, 535 + scoreLabel.getSpriteHeight() / 2));
		canvas.addWidget(scoreLabel);

		ImageWidget eyeImage = new ImageWidget(3000001, game.getSprite(StringTable.get(-16228)), null, null, null);

		eyeImage.setLayer(StringTable.get(-24183));
		eyeImage.setPlacement(new Bounds(canvas.getViewWidth() - 220 + eyeImage.getSpriteWidth() / 2, 329 + eyeImage.getSpriteHeight() / 2));
		canvas.addWidget(eyeImage);
		greenButton = new LabelBox(3000002, StringTable.get(-16184), StringTable.get(-24234), null, 

				30, 65, StringTable.get(-21955), 11, Color.GREEN, Color.BLACK, null);

		greenButton.setLayer(StringTable.get(-24183));
		// Created hidden; it has to be shown explicitly before it can be seen.
		greenButton.setShown(false);
		// The anchor is shifted left by half the sprite width from center, and the hit rectangle
		// is centred on that anchor, so the clickable area matches the drawn sprite. With the
		// default center (1002, 609) and a sprite 60 wide, the anchor is at x 972.
		greenButton.setPlacement(new Bounds(center.x - greenButton.getSpriteWidth() / 2, center.y, new Rectangle(-greenButton.getSpriteWidth() / 2, -greenButton.getSpriteHeight() / 2, greenButton.getSpriteWidth(), greenButton.getSpriteHeight())));
		canvas.addWidget(greenButton);
		whiteButton = new LabelBox(3000001, StringTable.get(-16180), StringTable.get(-17541), null, 

				30, 65, StringTable.get(-21955), 11, Color.WHITE, Color.BLACK, null);

		whiteButton.setLayer(StringTable.get(-24183));
		whiteButton.setShown(false);
		whiteButton.setPlacement(new Bounds(center.x - whiteButton.getSpriteWidth() / 2, center.y, new Rectangle(-whiteButton.getSpriteWidth() / 2, -whiteButton.getSpriteHeight() / 2, whiteButton.getSpriteWidth(), whiteButton.getSpriteHeight())));
		canvas.addWidget(whiteButton);

		ImageWidget panel = new ImageWidget(3000000, game.getSprite(StringTable.get(-16175)), null, null, 

				StringTable.get(-22164));

		panel.setLayer(StringTable.get(-24183));
		panel.setPlacement(new Bounds(635, 23, new 

				RoundRectangle2D.Double(-135.0D, -11.0D, 271.0D, 23.0D, 15.0D, 15.0D)));

		canvas.addWidget(panel);
		console = new ChatPanel((SystemClock) game.getClock(), 100, 70, true, true, true);
		console.setScrollLock(false);

		game.getSprite(StringTable.get(-16122));
		ScrollPane scroller = new ScrollPane(3000001, 

				game.getClock(), canvas, StringTable.get(-16084), 228, 23, console);

		scroller.setLayer(StringTable.get(-24183));
		scroller.setPlacement(new Bounds(625, 18));
		canvas.addWidget(scroller);

		Button button = new Button(3000002, null, 

				Color.BLACK, new Rectangle(220, 25), true, StringTable.get(-22164));

		button.setHoverable(true);
		button.setLayer(StringTable.get(-16084));
		button.setPlacement(new Bounds(15, 5));
		button.setHoverCursor(Cursor.getPredefinedCursor(12));
		canvas.addWidget(button);
		chatBox = new ChatPanel((SystemClock) game.getClock(), 100, 50, true, true, true);
		scroller = new ScrollPane(2999999, 

				game.getClock(), canvas, StringTable.get(-22146), 309, 550, chatBox);

		scroller.setScrollable(false);
		scroller.setLayer(StringTable.get(-24183));
		// originX and originY are the centre of the pane's on-screen spot, since placement is by
		// sprite centre.
		originX = 483 + scroller.getSpriteWidth() / 2;
		originY = 32 + scroller.getSpriteHeight() / 2;
		// Placed at a negative y equal to its own height, so it starts fully above the view.
		// originX and originY hold the on-screen position used elsewhere.
		scroller.setPlacement(new Bounds(originX, -scroller.getSpriteHeight()));
		canvas.addWidget(scroller);
		panel = new ImageWidget(3000000, game.getSprite(StringTable.get(-16175)), null, null, null);
		panel.setLayer(StringTable.get(-24183));
		panel.setPlacement(new Bounds(204, 23, new 

				RoundRectangle2D.Double(-135.0D, -11.0D, 206.0D, 23.0D, 15.0D, 15.0D)));

		canvas.addWidget(panel);

		// Player labels are added only when both gameOver is set and the game mode is 1; otherwise
		// no labels are added.
		if (gameOver && game.getOptions().gameMode == 1) {
			addPlayerLabels();
		}
	}

	/**
	 * Returns each distinct slot number held by the current units, once per slot. The order
	 * follows HashSet iteration and is not sorted. If there are no units, the array is empty.
	 */
	private final Integer[] collectIds() {
		Set slots = new HashSet();
		Iterator iterator = game.getUnits().iterator();

		while (iterator.hasNext()) {
			UnitInfo info = (UnitInfo) iterator.next();

			slots.add(info.slot);
		}

		// A zero-length array works as the type argument for toArray; it is replaced by a
		// correctly sized one.
		return (Integer[]) slots.toArray(new Integer[0]);
	}

	static {
		// Both tables have seven entries, indexed the same way as the seven-element label arrays.
		cornerOffsets = new int[] { 0, 0, 2, 3, 4, 0, 5 };
		edgeOffsets = new int[] { 0, -1, 4, 2, 3, -2, 5 };
	}

}
