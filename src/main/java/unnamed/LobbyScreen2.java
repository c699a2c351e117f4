/*
 * Builds and drives a widget scene in which the local player picks units from a scrollable strip,
 * sees map details and a countdown, and marks itself ready. enter hands the session over and
 * buildLayout fills the session's canvas; widgets are then reached by name through that scene, so
 * names built in one method (pool tags, player-slot tags, bar names) are parsed or looked up in
 * others. Clicks become pick and ready messages sent through the game client, while player lists
 * arriving in onList update the shared player records and redraw slot rows and the points and
 * units bars. Mouse drag and the slider share dragOffset and itemCount to scroll the strip, and an
 * optional tutorial thread held in script gates and reacts to input. update detaches the
 * listeners, clears the scene and stops that thread.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance serves as key, mouse, motion, action and slider-change listener; buildLayout
 * registers it on the scene and update removes it, so scene events reach it only between those two
 * calls.
 */
public class LobbyScreen2 extends GameScreen implements ActionListener,
		KeyListener, MouseMotionListener, MouseListener, ChangeListener {
	/**
	 * Indexed by the map header's gameMode in addMapInfo to choose the mode icon sprite; the five
	 * entries cover modes 0 to 4, and any other value throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] gameModeNames = { StringTable.get(18096),
			StringTable.get(18125), StringTable.get(18155),
			StringTable.get(18184), StringTable.get(18213) };
	/**
	 * The session canvas; buildLayout empties and reuses it, and every lookup of a widget or group
	 * by name goes through it.
	 */
	private Container scene;
	/**
	 * Reassigned by onTick: a fixed TextBox while a script runs, a TimerBox when a duration of 0
	 * or more is given; for a negative duration without a script it keeps the previous object,
	 * whose widget onTick has already removed.
	 */
	private Widget timerWidget;
	/**
	 * Clipped countdown bar recreated on every onTick; without a script its clip width is animated
	 * down to zero over the countdown.
	 */
	private LabelBox countdownLabel;

	/**
	 * Pointer position saved by mouseMoved; mouseDragged measures movement from lastMouseX, and a
	 * null event to mouseMoved re-checks the widget at this stored point.
	 */
	private int lastMouseX;
	/**
	 * Set by mousePressed only when the pressed widget resolves to a unit and cleared by
	 * mouseReleased; mouseDragged scrolls the strip only while it is true.
	 */
	private boolean dragging;
	/**
	 * Horizontal scroll of the unit strip, 0 or negative once mouseDragged has clamped it; the
	 * strip group is placed at x 289 + dragOffset by both mouseDragged and stateChanged.
	 */
	private int dragOffset;
	private int lastMouseY;
	/**
	 * Set once a drag has moved the strip and cleared on mouse release; while set, actionPerformed
	 * ignores clicks on pool buttons so a drag is not taken as a pick.
	 */
	private boolean suppressClick = false;
	/**
	 * Number of pool buttons made by addSlotWidgets; below 6 the strip does not scroll, and from 6
	 * up it sets both the scroll limit and the slider scale.
	 */
	private int itemCount;
	/**
	 * Centre of the clipped points bar inside the card, saved by addPlayerCard so updateScores can
	 * re-set that bar's bounds at the same place; slotsBarX and slotsBarY do the same for the
	 * units bar.
	 */
	private int pointsBarX;
	private int pointsBarY;
	private int slotsBarX;
	private int slotsBarY;
	/**
	 * Records whether mouseMoved set the hand cursor, so the default cursor is put back only when
	 * the pointer is over no widget at all.
	 */
	private boolean cursorIsHand;
	/**
	 * At most one tutorial thread; setMode starts it, stopScript interrupts and joins it, and the
	 * input handlers consult it through isAllowed, wakeUp, setReply and submitInput.
	 */
	private ScriptThread script;
	/**
	 * Last non-null mode passed to setMode, kept so Ctrl+T can create the same tutorial again.
	 */
	private String mode;

	/**
	 * session.prepare() runs before any layout; buildLayout then reads the session's players, unit
	 * definitions and map header to fill the scene.
	 */
	@Override
	public void enter(Game game) {
		this.session = game;
		this.session.prepare();
		this.buildLayout();
	}

	/**
	 * Rebuilds the scene from scratch: it empties the canvas, registers this screen as listener
	 * and creates three nested groups, the top group -15127, a child -9612 and inside that -15093,
	 * which holds the unit buttons and is the part that scrolls. Player rows come last because
	 * refreshPlayer looks up the counter panel that addPlayerCounter creates just before.
	 */
	private final void buildLayout() {
		this.scene = this.session.getCanvas();
		this.scene.removeAll();
		this.scene.setListener(this);
		this.scene.addKeyListener(this);
		this.scene.addMouseMotionListener(this);
		this.scene.addMouseListener(this);
		this.scene.addGroup(StringTable.get(-15127));
		this.scene.findWidget(StringTable.get(-15127)).setBounds(new Bounds(0, 0));
		this.scene.addChildGroup(StringTable.get(-9612), StringTable.get(-15127));
		// The Rectangle(289, 69, 428, 100) travels with this group's bounds; its 428 width is the
		// same figure mouseDragged subtracts when scaling the slider, so the two have to change
		// together.
		this.scene.findWidget(StringTable.get(-9612)).setBounds(
				new Bounds(0, 0, 0, 1.0F, 0.0F, -1, false,
						new Rectangle(289, 69, 428, 100)));
		// Only this inner group moves when scrolling: mouseDragged and stateChanged reset its
		// bounds to x 289 + dragOffset, y 69.
		this.scene.addChildGroup(StringTable.get(-15093), StringTable.get(-9612));
		this.scene.findWidget(StringTable.get(-15093)).setBounds(
				new Bounds(0, 0, 0, 1.0F, 0.0F, 0, false));
		// Widget resources are set from the session context before any of the widgets in the rest
		// of this method are built.
		BaseWidget.setResources(this.session.getContext());
		this.session.resetView();
		this.showMessage(this.scene);
		this.session.buildOverlay(StringTable.get(-16380));
		this.session.buildChat();
		this.addMapInfo();
		this.addSlotWidgets();
		this.addPlayerCounter();
		// Every known player goes through refreshPlayer, which adds a row only for those sharing
		// the local player's seat.
		Iterator i = this.session.getPlayers().iterator();

		while (i.hasNext()) {
			final UnitInfo playerInfo = (UnitInfo) i.next();

			this.refreshPlayer(playerInfo);
		}

	}

	/**
	 * Adds the panel listing the players of the local seat; refreshPlayer and addPlayerSlot find
	 * it later by the name -14828 and use each player's index in it to place that player's row.
	 */
	private final void addPlayerCounter() {
		// Integer division: the players-per-seat value rounds down, and a seat count of 0 throws
		// ArithmeticException.
		int playersPerSeat = this.session.getMapHeader().numPlayers
				/ this.session.getSeatCount();
		// The panel is viewWidth - 70 wide and its centre sits half its width past 35, so it spans
		// from x 35 to viewWidth - 35; vertically its centre is half its height below 234, the
		// same 234 the player rows are measured from.
		PlayerRowPanel rowPanel = new PlayerRowPanel(3000000,
				StringTable.get(-14828), playersPerSeat, false, true,
				this.scene.getViewWidth() - 70, this.session.getContext());

		rowPanel.setParent(StringTable.get(-15127));
		rowPanel.setBounds(new Bounds(rowPanel.getWidth() / 2 + 35, rowPanel.getHeight() / 2 + 234));
		this.scene.addWidget(rowPanel);
	}

	/**
	 * Creates one pool button for each qualifying unit definition, each holding a stacked sprite
	 * of the unit and a text box with the unit's limit, then lays the buttons out inside the
	 * scrolling group and adds the slider that scrolls it.
	 */
	private final void addSlotWidgets() {
		int count = 0;
		List<Widget> unitButtons = new ArrayList<Widget>();
		Iterator i = this.session.getUnitDefinitions().values().iterator();

		while (i.hasNext()) {
			final EntityData unit = (EntityData) i.next();

			// Definitions with a negative id or a category of 0 or less get no button and do not
			// count towards itemCount.
			if (unit.getId() >= 0 && unit.getCategory() > 0) {
				// The button is named by the -10062 prefix plus id, and its last argument, the
				// -14843 prefix plus id, is the tag that actionPerformed matches and findUnitOf
				// parses back into the id. Its 75 by 65 size matches the 75 step used in every
				// scroll calculation.
				Button unitButton = new Button(3000002, StringTable.get(-10062)
						+ unit.getId(), Color.BLUE.brighter(), new Rectangle(73
						+ 2, 63 + 2), true, StringTable.get(-14843)
						+ unit.getId());

				unitButton.setHoverable(true);
				unitButton.setParent(StringTable.get(-15093));
				unitButtons.add(unitButton);
				this.scene.addWidget(unitButton);

				// The sprite is named with the -14843 prefix plus id, so actionPerformed and
				// addPlayerSlot can find it and read or change its count of copies still
				// available; initCount sets that starting count once it is in the scene.
				StackedUnitSprite unitSprite = new StackedUnitSprite(3000001,
						StringTable.get(-14843) + unit.getId(),
						new UnitGroup(unit, 0, 0, 0, false), StringTable.get(-14843)
								+ unit.getId(), this.session);

				unitSprite.setParent(StringTable.get(-10062) + unit.getId());
				unitSprite.setBounds(new Bounds(0, -10 + unitSprite.getHeight() / 2));
				this.scene.addWidget(unitSprite);
				unitSprite.initCount();
				TextBox tb = new TextBox(3000002, StringTable.get(-13820)
						+ unit.getLimit(), 13, 1, Color.WHITE, Color.BLACK);

				tb.setParent(StringTable.get(-10062) + unit.getId());
				// Shifting left by one doubles the text height, so the text box's y is the button
				// height minus twice the text height, measured inside the button it is parented
				// to.
				tb.setBounds(new Bounds(0, unitButton.getHeight() - (tb.getHeight() << 1)));
				this.scene.addWidget(tb);
				++count;
			}
		}

		// Stored after the loop, so it counts exactly the buttons created, which mouseDragged and
		// stateChanged use to bound scrolling.
		this.itemCount = count;
		// arrangeGrid runs only after every button exists because it takes the whole list; the
		// strip group is then set to x 289, y 69, its resting place with no scroll.
		this.scene.arrangeGrid(unitButtons, 37, 42, 0, 75, 0, true);
		this.scene.findWidget(StringTable.get(-15093)).setBounds(
				new Bounds(0, 289, 69, 1.0F, 0.0F, -1, false));

		// The slider takes three sets of three sprites plus one more sprite and is 426 by 22; once
		// this screen is set as its listener, its changes arrive in stateChanged.
		Slider slider = new Slider(3000001, StringTable.get(-15102),
				new Sprite[] { this.session.loadSprite(StringTable.get(-10042)),
						this.session.loadSprite(StringTable.get(-10000)),
						this.session.loadSprite(StringTable.get(-9965)) },
				new Sprite[] { this.session.loadSprite(StringTable.get(-9922)),
						this.session.loadSprite(StringTable.get(-9874)),
						this.session.loadSprite(StringTable.get(-9833)) },
				new Sprite[] { this.session.loadSprite(StringTable.get(-9784)),
						this.session.loadSprite(StringTable.get(-9736)),
						this.session.loadSprite(StringTable.get(-9695)) },
				this.session.loadSprite(StringTable.get(-9646)), 426, 22);

		slider.setParent(StringTable.get(-15127));
		slider.setBounds(new Bounds(0, 286 + slider.getWidth() / 2,
				162 + slider.getHeight() / 2, 1.0F, 0.0F, -1, false));
		this.scene.addWidget(slider);
		slider.setListener(this);
	}

	/**
	 * Builds the fixed upper part of the screen: a backdrop clipped to 202 pixels high, side
	 * images and a bar along y 202, eight corner pieces, a thin divider, panels, the map image
	 * with its mode icon and name, and a row of five labels. Most y values are measured from 202,
	 * the bottom line of that band, or from 68, the top line of the panels.
	 */
	private final void addMapInfo() {
		Backdrop backdrop = new Backdrop(3000000, StringTable.get(-25336),
				this.session.loadSprite(StringTable.get(-25327)), 4, 1, 0, 0);

		backdrop.setParent(StringTable.get(-15127));
		// The clip rectangle keeps the backdrop's full width but only 202 pixels of height,
		// starting at its top edge.
		backdrop.setBounds(new Bounds(0, backdrop.getWidth() / 2, backdrop.getHeight() / 2, 1.0F,
				0.0F, -1, false, new Rectangle(-backdrop.getWidth() / 2, -backdrop.getHeight()
						/ 2, backdrop.getWidth(), 202)));
		this.scene.addWidget(backdrop);

		final Sprite topLeft = this.session.loadSprite(StringTable.get(-25293));

		this.addImageWidget(3000000, topLeft, null,
				StringTable.get(-15127), topLeft.getWidth(null) / 2,
				topLeft.getHeight(null) / 2 + 202, null);

		Sprite topRight = this.session.loadSprite(StringTable.get(-25252));

		this.addImageWidget(3000000, topRight, null,
				StringTable.get(-15127), this.scene.getViewWidth() - topRight.getWidth(null) / 2,
				topRight.getHeight(null) / 2 + 202, null);
		// The bar spans the gap between the side images using the right image's width for both
		// sides: for viewWidth 800 and a side width of 100 it is 800 - 200 + 24 = 624 wide, and
		// with its left edge at 100 - 14 = 86 it ends at 710, 14 and 10 pixels past the side width
		// on each end.
		Widget bar = new ProgressBar(3000001, null,
				new Sprite[] { this.session.loadSprite(StringTable.get(-25210)),
						this.session.loadSprite(StringTable.get(-25210)),
						this.session.loadSprite(StringTable.get(-25210)) },
				this.scene.getViewWidth() - 2 * topRight.getWidth(null) + 24, 12);

		bar.setParent(StringTable.get(-15127));
		bar.setBounds(new Bounds(bar.getWidth() / 2 + topRight.getWidth(null) - 14,
				bar.getHeight() / 2 + 202));
		this.scene.addWidget(bar);

		// The same corner sprite is placed eight times: at the left and right edges at y -2 and
		// 185 (202 - 17), and at the same two heights beside the divider at viewWidth - 215 and
		// viewWidth - 229.
		Sprite corner = this.session.loadSprite(StringTable.get(-25177));

		this.addImageWidget(3000001, corner, null, StringTable.get(-15127), corner.getWidth(null)
				/ 2 - 4, corner.getHeight(null) / 2 - 2, null);
		this.addImageWidget(3000001, corner, null, StringTable.get(-15127), corner.getWidth(null)
				/ 2 - 4, corner.getHeight(null) / 2 + 202
				- 17, null);
		this.addImageWidget(3000001, corner, null, StringTable.get(-15127), this.scene.getViewWidth()
				- corner.getWidth(null) / 2 + 4, corner.getHeight(null) / 2 - 2,
				null);
		this.addImageWidget(3000001, corner, null, StringTable.get(-15127), this.scene.getViewWidth()
				- corner.getWidth(null) / 2 + 4, corner.getHeight(null) / 2 + 202
				- 17, null);
		this.addImageWidget(3000001, corner, null, StringTable.get(-15127), this.scene.getViewWidth()
				- corner.getWidth(null) / 2 - 215, corner.getHeight(null) / 2 + 202
				- 17, null);
		this.addImageWidget(3000001, corner, null, StringTable.get(-15127), this.scene.getViewWidth()
				- corner.getWidth(null) / 2 - 215, corner.getHeight(null) / 2 - 2,
				null);
		this.addImageWidget(3000001, corner, null, StringTable.get(-15127), this.scene.getViewWidth()
				- corner.getWidth(null) / 2 - 229, corner.getHeight(null) / 2 + 202
				- 17, null);
		this.addImageWidget(3000001, corner, null, StringTable.get(-15127), this.scene.getViewWidth()
				- corner.getWidth(null) / 2 - 229, corner.getHeight(null) / 2 - 2,
				null);
		// A second backdrop clipped to 2 pixels wide and 202 high makes a thin vertical strip at x
		// viewWidth - 229, the same x as the inner corner pieces.
		backdrop = new Backdrop(3000000, null,
				this.session.loadSprite(StringTable.get(-16535)), 1, 2, 0, 0);
		backdrop.setParent(StringTable.get(-15127));
		backdrop.setBounds(new Bounds(this.scene.getViewWidth() - 229, 110,
				new Rectangle(-1, -backdrop.getHeight() / 2 + 19, 2, 202)));
		this.scene.addWidget(backdrop);
		// This panel's top-left corner is at viewWidth - 219, 68; the map image added next uses
		// the same centre, so it is drawn on the panel.
		ImageWidget b = new ImageWidget(3000000, this.session.loadSprite(StringTable.get(-16598)),
				null, null, null);

		b.setParent(StringTable.get(-15127));
		b.setBounds(new Bounds(this.scene.getViewWidth() - 219 + b.getWidth() / 2,
				68 + b.getHeight() / 2));
		scene.addWidget(b);
		this.addImageWidget(
				3000001,
				this.session.loadSprite(StringTable.get(-10152)
						+ this.session.getMapHeader().mapName
								.replace(StringTable.get(-20743), StringTable.get(9214))),
				null, StringTable.get(-15127), this.scene.getViewWidth() - 219 + b.getWidth() / 2,
				68 + b.getHeight() / 2, null);
		List<Widget> tbs = new ArrayList<Widget>();
		// The mode icon and the map name are laid out as one row by arrange; the x given is
		// viewWidth minus 95 minus half of each width, so for viewWidth 800, a name 60 wide and an
		// icon 20 wide it is 800 - (95 + 30 + 10) = 665.
		ImageWidget modeIcon = new ImageWidget(3000001, StringTable.get(-30812), this.session.loadSprite(StringTable.get(20815)
				+ gameModeNames[this.session.getMapHeader().gameMode]),
				null, null, null);

		modeIcon.setParent(StringTable.get(-15127));
		tbs.add(modeIcon);
		this.scene.addWidget(modeIcon);

		TextBox tb = new TextBox(3000001, this.session.getMapHeader().mapName, 11, 1,
				Color.WHITE, Color.BLACK);

		tb.setParent(StringTable.get(-15127));
		tbs.add(tb);
		this.scene.addWidget(tb);
		this.scene.arrange(tbs,
				this.scene.getViewWidth() - (95 + tb.getWidth() / 2 + modeIcon.getWidth() / 2),
				49 + tb.getHeight() / 2, 0, 3);
		b = new ImageWidget(3000000, this.session.loadSprite(StringTable.get(-16175)),
				null, null, null);
		b.setParent(StringTable.get(-15127));
		b.setBounds(new Bounds(289 + b.getWidth() / 2, 68 + b.getHeight() / 2));
		this.scene.addWidget(b);

		b = new ImageWidget(3000000, this.session.loadSprite(StringTable.get(-16598)),
				null, null, null);
		b.setParent(StringTable.get(-15127));
		b.setBounds(new Bounds(11 + b.getWidth() / 2, 68 + b.getHeight() / 2));
		this.scene.addWidget(b);

		// Five labels are arranged from one start point, alternating white with a colour parsed
		// from the same string; adding half the first label's width to 345 puts that label's left
		// edge at 345.
		int y = 55;
		int x = 345;

		tbs = new ArrayList<Widget>();
		tb = new TextBox(3000001, StringTable.get(-10132), 12, 1, Color.WHITE,
				Color.BLACK);
		tb.setParent(StringTable.get(-15127));
		tbs.add(tb);
		this.scene.addWidget(tb);
		final TextBox firstLabel = tb;
		tb = new TextBox(3000001, StringTable.get(-10119), 12, 1,
				ColorUtil.parse(StringTable.get(-10108)), Color.BLACK);
		tb.setParent(StringTable.get(-15127));
		tbs.add(tb);
		this.scene.addWidget(tb);
		tb = new TextBox(3000001, StringTable.get(-10096), 12, 1, Color.WHITE,
				Color.BLACK);
		tb.setParent(StringTable.get(-15127));
		tbs.add(tb);
		this.scene.addWidget(tb);
		tb = new TextBox(3000001, StringTable.get(-10069), 12, 1,
				ColorUtil.parse(StringTable.get(-10108)), Color.BLACK);
		tb.setParent(StringTable.get(-15127));
		tbs.add(tb);
		this.scene.addWidget(tb);
		tb = new TextBox(3000001, StringTable.get(12030), 12, 1,
				Color.WHITE, Color.BLACK);
		tb.setParent(StringTable.get(-15127));
		tbs.add(tb);
		this.scene.addWidget(tb);
		this.scene.arrange(tbs, x + firstLabel.getWidth() / 2, y, 0, 1);
	}

	/**
	 * Builds an ImageWidget without a name, attaches it to a group by name and centres it at x, y;
	 * used for decoration and icons that are never looked up again.
	 */
	private final void addImageWidget(int layer, Sprite image, Sprite hover,
			String group, int x, int y, String command) {
		ImageWidget b = new ImageWidget(layer, image, hover, null, command);

		b.setParent(group);
		b.setBounds(new Bounds(x, y));
		this.scene.addWidget(b);
	}

	/**
	 * Same as addImageWidget but with a widget name; showUnitDetails uses it for stat icons whose
	 * names showTooltip maps to tooltip text.
	 */
	private final void addTextImageWidget(int layer, String name, Sprite image,
			Sprite hover, String group, int x, int y, String command) {
		ImageWidget b = new ImageWidget(layer, name, image, hover, null, command);

		b.setParent(group);
		b.setBounds(new Bounds(x, y));
		this.scene.addWidget(b);
	}

	/**
	 * Adds a player to the seat panel and gives it a named group that addPlayerSlot fills later;
	 * for the local player it also adds the score card.
	 */
	private final void refreshPlayer(UnitInfo info) {
		// Only players in the local player's seat get a row and a group here; others are skipped
		// entirely.
		if (info.seat == this.session.getLocalPlayer().seat) {
			PlayerRowPanel rowPanel = (PlayerRowPanel) this.scene
					.findWidget(StringTable.get(-14828));

			if (rowPanel != null) {
				rowPanel.addItem(info);
				this.scene.addGroup(info.name);
				// The row group's y is 234 + index × 45 + 38, so rows are 45 apart: index 0 gives
				// 272 and index 2 gives 362. The x is centred here and shifted later by
				// addPlayerSlot according to how many slots the row holds.
				this.scene.findWidget(info.name).setBounds(
						new Bounds(this.scene.getViewWidth() / 2,
								234 + rowPanel.indexOfItem(info)
										* 45 + 32 + 6));
			}

			// rowPanel is dereferenced here even when the lookup above returned null.
			if (info.name.equals(this.session.getLocalPlayer().name)) {
				// The card's target height comes from the same panel index that placed the row, so
				// card and row line up.
				this.addPlayerCard(info, rowPanel.indexOfItem(info));
			}
		}

	}

	/**
	 * Builds the score card and two bars on it, points left and units used out of the maximum.
	 * Each bar is a pair of labels with the same text, a clipped one named -13843 or -13817 and a
	 * full one named -13834 or -13809, and updateScores later narrows only the clipped one.
	 */
	private final void addPlayerCard(UnitInfo info, int row) {
		ImageWidget b;
		TextBox tb;
		LabelBox lb;
		final ImageWidget card = b = new ImageWidget(3000001,
				StringTable.get(-12076), this.session.loadSprite(StringTable.get(-10202)),
				null, null, null);
		b.setParent(StringTable.get(-15127));
		// The card starts centred at y -height/2, so its whole height is above the top of the view
		// before it slides in.
		b.setBounds(new Bounds(this.scene.getViewWidth() - b.getWidth() / 2,
				-b.getHeight() / 2));
		// The target top edge is 234 + 45 × row - 29: row 0 gives 205 and row 1 gives 250,
		// following the 45-pixel row spacing from refreshPlayer. The leading 1500 is in the slot
		// where onTick passes duration × 1000 and updateScores passes 100.
		Bounds slideIn = new Bounds(
				1500,
				this.scene.getViewWidth() - b.getWidth() / 2,
				234 + 45 * row - 22 + b.getHeight() / 2 - 7);
		slideIn.setAnimation(new Animation(3, 900L, 0.1F, true));
		b.setBounds(slideIn);
		this.scene.addWidget(b);
		tb = new TextBox(3000002, StringTable.get(-10167), 11, 1,
				Color.WHITE, Color.BLACK);
		tb.setParent(StringTable.get(-12076));
		tb.setBounds(new Bounds(-card.getWidth() / 2 + 59 + tb.getWidth() / 2,
				-card.getHeight() / 2 + 24));
		this.scene.addWidget(tb);
		lb = new LabelBox(3000003, StringTable.get(-13843),
				StringTable.get(-24234), null, 24, 34,
				StringTable.get(-13820) + this.session.getMaxPoints(), 11, Color.WHITE,
				Color.BLACK, null, true);
		lb.setTextVisible(false);
		lb.setParent(StringTable.get(-12076));
		// Saved for updateScores, which rebuilds these bounds with a new clip rectangle; both bars
		// sit 27 pixels in from the card's left edge, the points bar 33 and the units bar 83 below
		// its top.
		this.pointsBarX = -card.getWidth() / 2 + 27 + lb.getWidth() / 2;
		this.pointsBarY = -card.getHeight() / 2 + 33 + lb.getHeight() / 2;
		lb.setBounds(new Bounds(this.pointsBarX, this.pointsBarY,
				new Rectangle(-lb.getWidth() / 2, -lb.getHeight() / 2, lb.getWidth(), lb
						.getHeight())));
		this.scene.addWidget(lb);
		final LabelBox pointsBar = lb;
		lb = new LabelBox(3000002, StringTable.get(-13834),
				StringTable.get(-17541), null, 24, 34,
				StringTable.get(-13820) + this.session.getMaxPoints(), 11, Color.WHITE,
				Color.BLACK, null, true);
		lb.setTextVisible(false);
		lb.setParent(StringTable.get(-12076));
		lb.setBounds(new Bounds(-card.getWidth() / 2 + 27 + lb.getWidth()
				/ 2, -card.getHeight() / 2 + 33 + lb.getHeight() / 2));
		this.scene.addWidget(lb);
		tb = new TextBox(3000002, StringTable.get(-10162), 11, 1,
				Color.WHITE, Color.BLACK);
		tb.setParent(StringTable.get(-12076));
		tb.setBounds(new Bounds(-card.getWidth() / 2 + 46 + tb.getWidth() / 2,
				-card.getHeight() / 2 + 74));
		this.scene.addWidget(tb);
		lb = new LabelBox(3000003, StringTable.get(-13817),
				StringTable.get(-24234), null, 24, 34,
				"" + this.session.getLocalPlayer().items.size()
						+ StringTable.get(5274) + this.session.getMaxUnits(),
				11, Color.WHITE, Color.BLACK, null, true);
		lb.setTextVisible(false);
		lb.setParent(StringTable.get(-12076));
		this.slotsBarX = -card.getWidth() / 2 + 27 + lb.getWidth() / 2;
		this.slotsBarY = -card.getHeight() / 2 + 83 + lb.getHeight() / 2;
		// The units bar's clip rectangle is built from pointsBar's width and height; both bars are
		// created with the same 24 and 34 size arguments.
		lb.setBounds(new Bounds(this.slotsBarX, this.slotsBarY,
				new Rectangle(-pointsBar.getWidth() / 2, -pointsBar.getHeight() / 2, pointsBar.getWidth(), pointsBar
						.getHeight())));
		this.scene.addWidget(lb);
		lb = new LabelBox(3000002, StringTable.get(-13809),
				StringTable.get(-17541), null, 24, 34,
				"" + this.session.getLocalPlayer().items.size()
						+ StringTable.get(5274) + this.session.getMaxUnits(),
				11, Color.WHITE, Color.BLACK, null, true);
		lb.setTextVisible(false);
		lb.setParent(StringTable.get(-12076));
		lb.setBounds(new Bounds(-card.getWidth() / 2 + 27 + lb.getWidth()
				/ 2, -card.getHeight() / 2 + 83 + lb.getHeight() / 2));
		this.scene.addWidget(lb);
	}

	/**
	 * Tears the screen down: fires an event through the session context, detaches this screen from
	 * every listener list buildLayout joined, puts back the default cursor, empties the scene and
	 * then stops any tutorial thread.
	 */
	@Override
	public void update() {
		this.session.getContext().fireEvent(StringTable.get(-15180));
		this.scene.setListener(null);
		this.scene.removeKeyListener(this);
		this.scene.removeMouseMotionListener(this);
		this.scene.removeMouseListener(this);
		this.scene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		this.scene.removeAll();
		this.stopScript();
	}

	/**
	 * A null mode is ignored. A script whose thread has ended is dropped so a new one can start,
	 * but a running one is kept, so repeated calls do not restart it. Only two mode strings create
	 * a script; any other mode is stored without one. After a start, onTick(0) rebuilds the timer
	 * area, which then shows the fixed timer text because script is set.
	 */
	public void setMode(String mode) {
		if (mode != null) {
			this.mode = mode;
			if ((this.script != null) && !this.script.isAlive()) {
				this.script = null;
			}

			if (this.script == null) {
				if (StringTable.get(-15111).equals(mode)) {
					this.script = new AdvancedTutorial(this,
							this.scene, this.session);
				} else if (StringTable.get(-13796).equals(mode)) {
					this.script = new BeginnerTutorial(this,
							this.scene, this.session);
				}

				if (this.script != null) {
					this.script.start();
					this.onTick(0L);
				}
			}
		}

	}

	/**
	 * interrupt followed by join makes the caller wait until the thread has ended; an interrupted
	 * wait is ignored and the field is cleared anyway. With no script it does nothing, so repeated
	 * calls are harmless.
	 */
	private final void stopScript() {
		if (this.script != null) {
			this.script.interrupt();

			try {
				this.script.join();
			} catch (InterruptedException e) {
				;
			}

			this.script = null;
		}

	}

	/**
	 * Entries are handled in the order received, each matched against session.getPlayers(); every
	 * merge or addition redraws that player's slot row.
	 */
	@Override
	public void onList(List list) {
		Iterator incoming = list.iterator();

		// Merge received player states into the known players; unknown ones are added.
		while (incoming.hasNext()) {
			UnitInfo newUI = (UnitInfo) incoming.next();
			boolean updated = false;
			Iterator known = this.session.getPlayers().iterator();

			while (known.hasNext()) {
				UnitInfo oldUI = (UnitInfo) known.next();

				// Players are matched by name, not seat. The first match is updated and the search
				// stops.
				if (oldUI.name.equals(newUI.name)) {
					// Only items, active, colorIndex and count are copied; the known record keeps
					// its own seat.
					oldUI.items = newUI.items;
					oldUI.active = newUI.active;
					oldUI.colorIndex = newUI.colorIndex;
					oldUI.count = newUI.count;
					updated = true;
					this.addPlayerSlot(oldUI);
					// Only the record whose name equals the session's player name refreshes the
					// two bars.
					if (newUI.name.equals(this.session.getPlayerName())) {
						this.updateScores(oldUI);
					}
					break;
				}
			}

			// A new record gets the name and the same four fields, joins the session list, and
			// gets its row group from refreshPlayer before addPlayerSlot fills it, because
			// addPlayerSlot nests its group under the player's name group. A new player does not
			// update the bars here even when its name matches the session's player.
			if (!updated) {
				UnitInfo info = new UnitInfo(newUI.name);

				info.items = newUI.items;
				info.active = newUI.active;
				info.colorIndex = newUI.colorIndex;
				info.count = newUI.count;
				this.session.getPlayers().add(info);
				this.refreshPlayer(info);
				this.addPlayerSlot(info);
			}
		}

	}

	/**
	 * Sets both points labels to maxPoints - count and both units labels to items used out of
	 * maxUnits, then narrows only the clipped labels. With maxPoints 100 and count 30 the text
	 * shows 70 and the fraction is 0.7, so a bar 24 wide is clipped to (int) 16.8 = 16. The units
	 * text shows items used while its fraction is units left: with maxUnits 6 and 2 items the text
	 * reads 2 of 6 and the clip keeps 4/6 of the width.
	 */
	private final void updateScores(UnitInfo info) {
		LabelBox lb = (LabelBox) this.scene
				.findWidget(StringTable.get(-13843));
		LabelBox unclippedLabel = (LabelBox) this.scene.findWidget(StringTable.get(-13834));

		lb.setText(StringTable.get(-13820)
				+ (this.session.getMaxPoints() - info.count));
		unclippedLabel.setText(StringTable.get(-13820)
				+ (this.session.getMaxPoints() - info.count));
		float fraction = (float) (this.session.getMaxPoints() - info.count)
				/ (float) this.session.getMaxPoints();

		// The clip rectangle is animated over 100 from the full bar down to the remaining share;
		// the stored pointsBar coordinates keep the bar in place.
		lb.setBounds(new Bounds(
				100,
				this.pointsBarX,
				this.pointsBarY,
				new Rectangle(-lb.getWidth() / 2, -lb.getHeight() / 2, (int) (fraction * lb
						.getWidth()), lb.getHeight())));
		lb = (LabelBox) this.scene.findWidget(StringTable.get(-13817));
		unclippedLabel = (LabelBox) this.scene.findWidget(StringTable.get(-13809));
		lb.setText(info.items.size() + StringTable.get(5274)
				+ this.session.getMaxUnits());
		unclippedLabel.setText(info.items.size() + StringTable.get(5274)
				+ this.session.getMaxUnits());
		fraction = (float) (this.session.getMaxUnits() - info.items.size())
				/ (float) this.session.getMaxUnits();
		lb.setBounds(new Bounds(
				100,
				this.slotsBarX,
				this.slotsBarY,
				new Rectangle(-lb.getWidth() / 2, -lb.getHeight() / 2, (int) (fraction * lb
						.getWidth()), lb.getHeight())));
	}

	@Override
	public void keyTyped(KeyEvent ke) {
		;
	}

	@Override
	public void keyPressed(KeyEvent ke) {
		;
	}

	/**
	 * The Ctrl shortcuts act only while BoardScreen.debugMode is set: Ctrl+D toggles the scene's
	 * debug flag and Ctrl+S stops the script. F1 works in any mode and does what the ready button
	 * does, without asking the script through isAllowed.
	 */
	@Override
	public void keyReleased(KeyEvent ke) {
		if (BoardScreen.debugMode) {
			if ((ke.getKeyCode() == KeyEvent.VK_D) && ((ke.getModifiers() & KeyEvent.CTRL_MASK) > 0)) {
				this.scene.setDebug(!this.scene.isDebug());
			}

			if (ke.getKeyCode() == KeyEvent.VK_T
					&& ((ke.getModifiers() & KeyEvent.CTRL_MASK) > 0)) {
				// Ctrl+T restarts the current tutorial script: it is stopped first so setMode sees
				// no script and creates a new one.
				this.stopScript();
				this.setMode(this.mode);
			}

			if (ke.getKeyCode() == KeyEvent.VK_S
					&& ((ke.getModifiers() & KeyEvent.CTRL_MASK) > 0)) {
				this.stopScript();
			}
		}

		if (ke.getKeyCode() == KeyEvent.VK_F1) {
			LabelBox lb = (LabelBox) this.scene.findWidget(StringTable.get(-14574));
			lb.setText(StringTable.get(-22219));
			lb.setEnabled(false);
			// sent last: the server's answer builds the board on the reader thread, which takes the button away
			this.sendReadyChange();
		}
	}

	/**
	 * Dispatches on the action command: the message-box command turns the page or, on the last
	 * page, wakes the script; command -25465 opens a navigator page; the ready command sends a
	 * ready change; pool tags send a pick with flag 1; tags starting with the slot prefix plus
	 * this player's own name send a pick with flag 0. Other commands are ignored, and each ready
	 * or pick path first asks isAllowed when a script exists.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(StringTable.get(-21781))) {
			BaseWidget messageBox = (BaseWidget) e.getSource();

			if (messageBox.isLastPage()) {
				if (this.script != null) {
					this.script.wakeUp();
				}
			} else {
				messageBox.nextPage();
			}
		} else if (!e.getActionCommand().equals(StringTable.get(-25465))) {
			// The ready label is relabelled and disabled before the message is sent.
			if (e.getActionCommand().equals(StringTable.get(-14574))) {
				if ((this.script == null)
						|| this.script.isAllowed(e.getActionCommand())) {
					LabelBox lb = (LabelBox) this.scene
							.findWidget(StringTable.get(-14574));
					lb.setText(StringTable.get(-22219));
					lb.setEnabled(false);
					this.sendReadyChange();
				}
			} else if (e.getActionCommand().startsWith(StringTable.get(-14843))) {
				final EntityData target = this.findUnitOf((Widget) e
						.getSource());
				// poolSprite is looked up only when the tag resolved to a unit, so the null check
				// on target below also keeps poolSprite from being read as null.
				final StackedUnitSprite poolSprite = target == null ? null : (StackedUnitSprite) this.scene
						.findWidget(StringTable.get(-14843) + target.getId());

				// A tag that resolves to no unit is ignored. The click is also ignored after a
				// drag, and when no copies of the unit remain.
				if ((target != null) && !this.suppressClick
						&& (poolSprite.getCount() > 0)
						&& ((this.script == null)
								|| this.script.isAllowed(e.getActionCommand()))) {
					this.sendUnitPick(target.getId(), true);
				}
			} else if (e.getActionCommand().startsWith(
					StringTable.get(-23321) + this.session.getPlayerName())) {
				// Because the prefix includes this player's name, clicks on other players' slot
				// buttons match no branch and are ignored.
				EntityData target = this.findUnitOf((Widget) e.getSource());

				if ((target != null)
						&& ((this.script == null)
								|| this.script.isAllowed(e.getActionCommand()))) {
					this.sendUnitPick(target.getId(), false);
				}
			}
		} else {
			this.session.getNavigator().showPage(
					StringTable.get(-25455), false,
					true);
		}

	}

	/**
	 * Sends the ready change over the session's game client as a message of type -25832, the same
	 * type sendUnitPick uses.
	 */
	private final void sendReadyChange() {
		ProtocolMessage command = this.session.getMessageSource().createMessage(StringTable.get(-25832));

		// Ready change and unit pick share one message type, told apart by this code (-3 here,
		// -2 in sendUnitPick), with both inner fields zeroed.
		command.putInt(StringTable.get(-26873), -3);
		ProtocolMessage select = command.getChild(StringTable.get(-31268));

		select.putInt(StringTable.get(-31255), 0);
		select.putInt(StringTable.get(-31244), 0);
		command.putChild(StringTable.get(-31268), select);
		this.session.getGameClient().send(command);
	}

	/**
	 * Sends a pick for one unit id: fromPool true writes 1 into the second field and false writes
	 * 0. The child is put back under the same key after filling, so the sent message carries the
	 * filled values whether or not getChild returned a separate object.
	 */
	private final void sendUnitPick(int id, boolean fromPool) {
		ProtocolMessage command = this.session.getMessageSource().createMessage(StringTable.get(-25832));

		command.putInt(StringTable.get(-26873), -2);
		ProtocolMessage select = command.getChild(StringTable.get(-31268));

		select.putInt(StringTable.get(-31255), id);
		select.putInt(StringTable.get(-31244), fromPool ? 1 : 0);
		command.putChild(StringTable.get(-31268), select);
		this.session.getGameClient().send(command);
	}

	/**
	 * Resolves the unit behind a widget from its value, not its name: only String values with the
	 * pool prefix or the player-slot prefix are parsed, so any other widget yields null.
	 * mousePressed, mouseMoved and actionPerformed treat that null as not a unit.
	 */
	private final EntityData findUnitOf(Widget source) {
		EntityData unit = null;
		String tag = source.getValue() instanceof String ? (String) source.getValue() : null;

		if ((tag != null)
				&& tag.startsWith(StringTable.get(-14843))) {
			// Tags of this form carry the unit id right after the pool prefix (see addSlotWidgets).
			// Byte.parseByte throws NumberFormatException if that field is not a byte-range
			// number.
			unit = (EntityData) this.session.getUnitDefinitions().get(
					Byte.parseByte(tag.substring(StringTable.get(-14843).length())));
		} else if ((tag != null)
				&& tag.startsWith(StringTable.get(-23321))) {
			// Tags that start with the player-slot prefix are built as prefix+name, separator, id
			// (see addPlayerSlot), so the id is the field after the last separator.
			unit = (EntityData) this.session.getUnitDefinitions().get(
					Byte.parseByte(tag.substring(tag.lastIndexOf(StringTable.get(1966))
							+ StringTable.get(1966).length())));
		}

		// Null also comes back when the parsed id has no entry in the unit definitions map, which
		// is keyed by Byte.
		return unit;
	}

	/**
	 * Rebuilds the timer area on every call: removes the three named timer widgets, then adds a
	 * clipped countdown label, a second label whose clip is reset to full width, and a timer
	 * widget. With a script present the timer is a fixed text box; otherwise a duration of 0 or
	 * more starts a countdown, and a negative one leaves no timer widget and the countdown label
	 * full.
	 */
	@Override
	public void onTick(long duration) {
		this.scene.removeWidget(StringTable.get(-16180));
		this.scene.removeWidget(StringTable.get(-14599));
		this.scene.removeWidget(StringTable.get(-14594));
		this.countdownLabel = new LabelBox(3000001, StringTable.get(-16180),
				StringTable.get(-24234), null, 38, 128, "", 11, Color.WHITE,
				Color.BLACK, null);
		this.countdownLabel.setParent(StringTable.get(-15127));
		this.countdownLabel.setTextVisible(false);
		this.countdownLabel
				.setBounds(new Bounds(361 + this.countdownLabel.getWidth() / 2, 7 + this.countdownLabel.getHeight() / 2,
						new Rectangle(-this.countdownLabel.getWidth() / 2, -this.countdownLabel.getHeight() / 2,
								this.countdownLabel.getWidth(),
								this.countdownLabel.getHeight())));
		this.scene.addWidget(this.countdownLabel);
		LabelBox lb = new LabelBox(3000002, StringTable.get(-14599),
				StringTable.get(-17541), null, 38, 128, "", 11, Color.WHITE, Color.BLACK,
				null);

		lb.setParent(StringTable.get(-15127));
		lb.setTextVisible(false);
		// The first clip starts at the label's right half with zero width; the bounds set right
		// after replace it with the full rectangle and pass 0 in the leading slot.
		lb.setBounds(new Bounds(361 + lb.getWidth() / 2, 7 + lb.getHeight() / 2, new Rectangle(
				lb.getWidth() / 2, -lb.getHeight() / 2, 0, lb.getHeight())));
		this.scene.addWidget(lb);
		lb.setBounds(new Bounds(0, 361 + lb.getWidth() / 2, 7 + lb.getHeight() / 2, 1.0F, 0.0F, -1, false,
				new Rectangle(-lb.getWidth() / 2, -lb.getHeight() / 2, lb.getWidth(), lb
						.getHeight())));
		if (this.script != null) {
			this.timerWidget = new TextBox(StringTable.get(-14594),
					3000004, StringTable.get(17849), 16, 1, Color.WHITE,
					Color.BLACK, -1);
			this.timerWidget.setParent(StringTable.get(-15127));
			this.timerWidget.setBounds(new Bounds(361 + lb.getWidth() / 2, 7 + lb.getHeight() / 2));
			this.scene.addWidget(this.timerWidget);
		} else if (duration > -1L) {
			// The countdown label's clip shrinks to zero width over duration × 1000, so a duration
			// of 30 gives 30000. The cast applies to duration before the multiply, so the product
			// is int arithmetic and wraps for durations above 2147483.
			this.countdownLabel.setBounds(new Bounds((int) duration * 1000, 361 + this.countdownLabel.getWidth() / 2, 7 + this.countdownLabel.getHeight() / 2, 1.0F, 0.0F, -1, false,
							new Rectangle(-this.countdownLabel.getWidth() / 2, -this.countdownLabel.getHeight() / 2, 0, this.countdownLabel.getHeight())));
			this.timerWidget = new TimerBox(StringTable.get(-14594), 3000004,
					(int) duration, 0, 18, 1, Color.WHITE, Color.BLACK, -1);
			this.timerWidget.setParent(StringTable.get(-15127));
			this.timerWidget.setBounds(new Bounds(361 + lb.getWidth() / 2, 7 + lb.getHeight() / 2));
			this.scene.addWidget(this.timerWidget);
		}

	}

	/**
	 * Redraws one player's slot row from scratch: the old slot group is removed, a new one is
	 * nested under the player's name group, and each distinct unit id in player.items gets one
	 * sprite and one unlabelled button. For the session's own player every pool sprite is first
	 * reset with initCount and then decreased once per item, so each pool count ends as its
	 * starting value minus the copies picked.
	 */
	private final void addPlayerSlot(UnitInfo player) {
		this.scene.removeGroup(player.name + StringTable.get(-14849));
		this.scene.addChildGroup(player.name + StringTable.get(-14849), player.name);
		this.scene.findWidget(player.name + StringTable.get(-14849)).setBounds(
				new Bounds(0, 0));
		int index = 0;

		if (player.name.equals(this.session.getPlayerName())) {
			Iterator units = this.session.getUnitDefinitions().values().iterator();

			while (units.hasNext()) {
				EntityData poolUnit = (EntityData) units.next();
				StackedUnitSprite poolSprite = (StackedUnitSprite) this.scene
						.findWidget(StringTable.get(-14843) + poolUnit.getId());

				if (poolSprite != null) {
					poolSprite.initCount();
				}
			}
		}

		Set shownIds = new HashSet();
		Iterator itemIt = player.items.iterator();

		// A repeated unit type only raises the count of the sprite already shown.
		while (itemIt.hasNext()) {
			// Items are unit ids stored as Byte; shownIds holds them as Integer, so contains and
			// add both go through Integer.valueOf to match.
			Byte itemId = (Byte) itemIt.next();

			if (shownIds.contains(Integer.valueOf(itemId))) {
				// This sprite exists because the first occurrence of the id earlier in this same
				// loop created it under exactly this name.
				StackedUnitSprite slotSprite = (StackedUnitSprite) this.scene
						.findWidget(StringTable.get(-23321) + player.name
								+ StringTable.get(1966) + itemId);

				slotSprite.incrementCount();
				if (player.name.equals(this.session.getPlayerName())) {
					StackedUnitSprite poolSprite = (StackedUnitSprite) this.scene
							.findWidget(StringTable.get(-14843) + itemId);

					if (poolSprite != null) {
						poolSprite.decrementCount();
					}
				}
			} else {
				if (player.name.equals(this.session.getPlayerName())) {
					StackedUnitSprite poolSprite = (StackedUnitSprite) this.scene
							.findWidget(StringTable.get(-14843) + itemId);

					if (poolSprite != null) {
						poolSprite.decrementCount();
					}
				}

				EntityData unitData = (EntityData) this.session
						.getUnitDefinitions().get(itemId.byteValue());
				StackedUnitSprite slotSprite = new StackedUnitSprite(3000000,
						StringTable.get(-23321) + player.name
								+ StringTable.get(1966) + itemId,
						new UnitGroup(unitData, 0, 0, 0, false),
						StringTable.get(-23321) + player.name
								+ StringTable.get(1966) + itemId, this.session);

				slotSprite.incrementCount();
				slotSprite.setParent(player.name + StringTable.get(-14849));
				// Sprites are placed by distinct-type index, 75 apart: three types give base x 37,
				// 112 and 187, each moved by the unit's own position offset.
				slotSprite.setBounds(new Bounds(37 + index
						* 75 + unitData.getPosition()[0], 15));
				this.scene.addWidget(slotSprite);
				// The button carries the same tag as the sprite and is parented to it, so a click
				// reaches actionPerformed's slot branch and findUnitOf reads the id after the last
				// separator.
				Button slotButton = new Button(2999999, null,
						null, new Rectangle(75, 65), false,
						StringTable.get(-23321) + player.name
								+ StringTable.get(1966) + itemId);

				slotButton.setParent(StringTable.get(-23321) + player.name
						+ StringTable.get(1966) + itemId);
				slotButton.setBounds(new Bounds(0, -slotButton.getHeight() / 4));
				this.scene.addWidget(slotButton);
				shownIds.add(Integer.valueOf(itemId));
				++index;
			}
		}

		// rowPanel is not null-checked here; this relies on refreshPlayer having created the row
		// group for this player earlier.
		if (player.seat == this.session.getLocalPlayer().seat) {
			PlayerRowPanel rowPanel = (PlayerRowPanel) this.scene
					.findWidget(StringTable.get(-14828));

			// Centres the row: shifts left by half the total slot width. Example: 4 slots give
			// getViewWidth()/2 - 150.
			this.scene.findWidget(player.name).setBounds(
					new Bounds(this.scene.getViewWidth() / 2
							- 75 * index / 2, 234 + rowPanel.indexOfItem(player)
							* 45 + 32 + 6));
		}

	}

	@Override
	public void onCommand(String command) {
		;
	}

	@Override
	public void leave() {
		;
	}

	/**
	 * Scrolls the unit strip by the horizontal pointer movement while a drag is on. Clamping keeps
	 * the offset between 0 and -(75 × (itemCount - 5) - 55), so 8 buttons give a limit of -170.
	 * The slider is set to -dragOffset × 100 / (75 × itemCount - 429): with 8 buttons the factor
	 * is 100/171 and -170 shows about 99.4. The final mouseMoved call saves the pointer position
	 * the next drag step measures from.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		int diff = e.getX() - this.lastMouseX;

		if (this.dragging) {
			this.dragOffset += diff;
			if (this.dragOffset > 0) {
				this.dragOffset = 0;
			} else if (this.itemCount < 6) {
				// With fewer than 6 buttons the strip never moves.
				this.dragOffset = 0;
			} else if (-this.dragOffset > 75 * (this.itemCount - 5) - 55) {
				this.dragOffset = -75 * (this.itemCount - 5) + 55;
			}

			this.scene.findWidget(StringTable.get(-15093)).setBounds(
					new Bounds(289 + this.dragOffset, 69));
			Slider slider = (Slider) this.scene.findWidget(StringTable.get(-15102));
			float factor = 100.0F / (75.0F * this.itemCount - 1.0F - 428.0F);

			slider.setValue(-this.dragOffset * factor);
			this.suppressClick = true;
		}

		this.mouseMoved(e);
	}

	/**
	 * A drag starts only when the topmost widget under the press resolves to a unit, which covers
	 * pool buttons and slot buttons; a press anywhere else leaves dragging false.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		Vector targets = this.scene.findWidgetsAt(e.getX(), e.getY());

		if ((targets.size() > 0)
				&& (this.findUnitOf((Widget) targets.get(0)) != null)) {
			this.dragging = true;
		}

	}

	/**
	 * Ending any press clears both the drag and the click suppression.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		this.dragging = false;
		this.suppressClick = false;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		;
	}

	/**
	 * With an event, the pointer position is saved, any tooltip is removed and the topmost widget
	 * under the pointer decides the rest: a unit shows its details and passes its tag to the
	 * script, and a value with the tooltip prefix shows a tooltip and sends that value to the
	 * script. A null event only redraws unit details at the stored position.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		if (e != null) {
			this.lastMouseX = e.getX();
			this.lastMouseY = e.getY();
			// The result of removing the tooltip starts hoverEnded; it is cleared only when a
			// tooltip target is hovered while a script runs, otherwise the script receives
			// submitInput(null).
			boolean hoverEnded = this.scene.removeWidget(StringTable.get(-14886));
			Vector targets = this.scene.findWidgetsAt(e.getX(), e.getY());

			if (targets.size() > 0) {
				Widget hovered = (Widget) targets.get(0);

				// Any widget that is not a BaseWidget gets the hand cursor; the default comes back
				// only when no widget is under the pointer.
				if (!(hovered instanceof BaseWidget)) {
					this.scene
							.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					this.cursorIsHand = true;
				}

				EntityData unit = this.findUnitOf(hovered);

				if (unit != null) {
					this.showUnitDetails(unit);
					if (this.script != null) {
						this.script.setReply((String) hovered.getValue());
					}
				} else if ((hovered.getValue() instanceof String)
						&& ((String) hovered.getValue()).startsWith(StringTable.get(-24599))) {
					this.showTooltip(hovered, e);
					if (this.script != null) {
						hoverEnded = false;
						this.script.submitInput((String) hovered.getValue());
					}
				}
			} else if (this.cursorIsHand) {
				this.scene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				this.cursorIsHand = false;
			}

			if ((this.script != null) && hoverEnded) {
				this.script.submitInput(null);
			}
		} else {
			this.scene.removeWidget(StringTable.get(-14886));
			Vector targets = this.scene.findWidgetsAt(this.lastMouseX, this.lastMouseY);
			if (targets.size() > 0) {
				EntityData unit = this
						.findUnitOf((Widget) targets.get(0));

				if (unit != null) {
					this.showUnitDetails(unit);
				}
			}
		}

	}

	/**
	 * Removes any existing tooltip and the widget named -14878, then shows the text 50 pixels to
	 * the right of the pointer.
	 */
	private final void showTooltip(Widget source, MouseEvent e) {
		this.scene.removeWidget(StringTable.get(-14886));
		this.scene.removeWidget(StringTable.get(-14878));
		String text = source.getName();

		// The tooltip text comes from the widget's name: prefixed names carry their text after a
		// separator, and fixed stat names map to fixed labels. Any other name is shown as is.
		if (source.getName().startsWith(StringTable.get(-21527))) {
			// split takes a regular expression, and element [1] is the text between the first and
			// any second occurrence of the prefix; a name that is the prefix alone has no element
			// [1] and throws.
			text = source.getName().split(StringTable.get(-21527))[1];
		} else if (source.getName().startsWith(StringTable.get(-14911))) {
			text = source.getName().split(StringTable.get(-14911))[1];
		} else if (source.getName().equals(StringTable.get(-14960))) {
			text = StringTable.get(-21486);
		} else if (source.getName().equals(StringTable.get(-15017))) {
			text = StringTable.get(-21474);
		} else if (source.getName().equals(StringTable.get(-14943))) {
			text = StringTable.get(-21463);
		} else if (source.getName().equals(StringTable.get(-14996))) {
			text = StringTable.get(-21444);
		} else if (source.getName().equals(StringTable.get(-14925))) {
			text = StringTable.get(-21415);
		} else if (source.getName().equals(StringTable.get(-14980))) {
			text = StringTable.get(-21399);
		}

		BaseWidget tooltip = new BaseWidget(3000004, StringTable.get(-14886),
				text, (byte) 1, 11, 1, new Rectangle(0, 0));

		tooltip.setAlignment(0);
		tooltip.setParent(StringTable.get(-15127));
		tooltip.setBounds(new Bounds(e.getX() + 50, e.getY()));
		this.scene.addWidget(tooltip);
	}

	/**
	 * Rebuilds the details panel for one unit at 11, 68 on every call, removing the old group
	 * first so panels never stack. It shows the name in the local player's palette colour, an
	 * optional sound button, the unit sprite, six stat icons with values, bonus notes, modifier
	 * icons and a health label. Stat icons and the sound button carry the tooltip command, so
	 * hovering them goes through showTooltip.
	 */
	private final void showUnitDetails(EntityData unit) {
		ImageWidget b;
		TextBox tb;
		this.scene.removeGroup(StringTable.get(-24835));
		this.scene.addChildGroup(StringTable.get(-24835), StringTable.get(-15127));
		this.scene.findWidget(StringTable.get(-24835)).setBounds(
				new Bounds(11, 68));
		b = new ImageWidget(3000001, this.session.loadSprite(StringTable.get(-15076)),
				null, null, null);
		b.setParent(StringTable.get(-24835));
		b.setBounds(new Bounds(b.getWidth() / 2, b.getHeight() / 2));
		this.scene.addWidget(b);
		Color c = BoardView.palette[this.session.getLocalPlayer().colorIndex];

		tb = new TextBox(3000002, unit.getName(), 11, 1, c, Color.BLACK);
		tb.setParent(StringTable.get(-24835));
		tb.setAlignment(1);
		tb.setBounds(new Bounds(106, 14));
		this.scene.addWidget(tb);
		// The sound button exists only for a non-null, non-empty sound, covers the name text box's
		// area, and its name carries the sound after the same prefix that showTooltip strips.
		if ((unit.getSound() != null) && !unit.getSound().equals("")) {
			Button soundButton = new Button(3000002,
					StringTable.get(-21527) + unit.getSound(), Color.BLACK,
					new Rectangle(-tb.getWidth() / 2, -tb.getHeight() / 2, tb.getWidth(), tb.getHeight()),
					true, StringTable.get(-24599));
			soundButton.setParent(StringTable.get(-24835));
			soundButton.setHoverable(true);
			soundButton.setBounds(new Bounds(106, 14));
			this.scene.addWidget(soundButton);
		}

		this.addTextImageWidget(
				3000001,
				StringTable.get(-24755),
				this.session.loadSprite(StringTable.get(-24742)
						+ this.session.getLocalPlayer().colorIndex
						+ StringTable.get(17601)), null, StringTable.get(-24835),
				38, 60, null);
		StackedUnitSprite unitSprite = new StackedUnitSprite(3000002, null,
				new UnitGroup(unit, 0, 0, 0, false), null, this.session);

		unitSprite.setParent(StringTable.get(-24835));
		unitSprite.setBounds(new Bounds(38 + unit.getPosition()[0], 70));
		this.scene.addWidget(unitSprite);

		String[] iconNames = new String[] { StringTable.get(-24706),
				StringTable.get(-24689), StringTable.get(-24672),
				StringTable.get(-24655) };
		// The attack type and kind index fixed arrays of size 4 and 3; values outside these ranges
		// throw ArrayIndexOutOfBoundsException.
		Sprite icon = this.session.loadSprite(StringTable.get(-24650)
				+ iconNames[unit.getAttackType()] + StringTable.get(17601));

		this.addTextImageWidget(3000002, StringTable.get(-15017),
				icon, null, StringTable.get(-24835), 146 + icon.getWidth(null) / 2,
				35 + icon.getHeight(null) / 2, StringTable.get(-24599));
		int small = unit.getRanges()[0];
		int large = unit.getRanges()[1];
		String val;

		// Equal ends of the range show one number; otherwise both ends are joined with a
		// separator, so 2 and 4 become 2, separator, 4.
		if (small == large) {
			val = "" + small;
		} else {
			val = "" + small + StringTable.get(2396) + large;
		}

		tb = new TextBox(3000002, val, 11, 1, Color.WHITE, Color.BLACK);
		tb.setParent(StringTable.get(-24835));
		tb.setAlignment(1);
		tb.setBounds(new Bounds(204 - tb.getWidth() / 2, 38 + tb.getHeight() / 2));
		this.scene.addWidget(tb);
		iconNames = new String[] { StringTable.get(2022),
				StringTable.get(-24547), StringTable.get(-24540) };
		icon = this.session.loadSprite(StringTable.get(-24533) + iconNames[unit.getKind()]
				+ StringTable.get(17601));
		this.addTextImageWidget(3000002, StringTable.get(-14996),
				icon, null, StringTable.get(-24835), 146 + icon.getWidth(null) / 2,
				55 + icon.getHeight(null) / 2, StringTable.get(-24599));
		tb = new TextBox(3000002, "" + unit.getRange(), 11, 1, Color.WHITE,
				Color.BLACK);
		tb.setParent(StringTable.get(-24835));
		tb.setAlignment(1);
		tb.setBounds(new Bounds(204 - tb.getWidth() / 2, 58 + tb.getHeight() / 2));
		this.scene.addWidget(tb);
		icon = this.session.loadSprite(StringTable.get(-24594));
		this.addTextImageWidget(3000002, StringTable.get(-14980),
				icon, null, StringTable.get(-24835), 146 + icon.getWidth(null) / 2,
				75 + icon.getHeight(null) / 2, StringTable.get(-24599));
		// The scale value is turned into text and passed through two regular-expression
		// replacements before display; the weight value below goes through the same pair.
		tb = new TextBox(
				3000002,
				("" + unit.getScale()).replaceAll(StringTable.get(-17549),
						StringTable.get(-17546)).replaceAll(StringTable.get(-17544), ""),
				11, 1, Color.WHITE, Color.BLACK);
		tb.setParent(StringTable.get(-24835));
		tb.setAlignment(1);
		tb.setBounds(new Bounds(204 - tb.getWidth() / 2, 78 + tb.getHeight() / 2));
		this.scene.addWidget(tb);
		iconNames = new String[] { StringTable.get(-24461), StringTable.get(-24452),
				StringTable.get(-24443), StringTable.get(-24655) };
		icon = this.session.loadSprite(StringTable.get(-24650)
				+ iconNames[unit.getAttackType()] + StringTable.get(17601));
		this.addTextImageWidget(3000002, StringTable.get(-14960),
				icon, null, StringTable.get(-24835), 82 + icon.getWidth(null) / 2,
				35 + icon.getHeight(null) / 2, StringTable.get(-24599));
		// A count of 0 or less shows empty text instead of the number.
		tb = new TextBox(3000002, "" + (unit.getCount() > 0 ? unit.getCount() : ""),
				11, 1, Color.WHITE, Color.BLACK);
		tb.setParent(StringTable.get(-24835));
		tb.setAlignment(1);
		tb.setBounds(new Bounds(144 - tb.getWidth() / 2, 38 + tb.getHeight() / 2));
		this.scene.addWidget(tb);
		// The bonus note appears only when the radius differs from 1.0 and shows its integer part,
		// so 2.5 is shown as 2 followed by the suffix.
		if (unit.getRadius() != 1.0F) {
			TextBox bonus = new TextBox(3000002, (int) unit.getRadius()
					+ StringTable.get(-24417), 11, 1, ColorUtil.parse(StringTable.get(-24414)), Color.BLACK);

			bonus.setParent(StringTable.get(-24835));
			bonus.setAlignment(1);
			bonus.setBounds(new Bounds(130 - bonus.getWidth(), 38 + tb.getHeight() / 2));
			this.scene.addWidget(bonus);
		}

		icon = this.session.loadSprite(StringTable.get(-24364));
		this.addTextImageWidget(3000002, StringTable.get(-14943),
				icon, null, StringTable.get(-24835), 82 + icon.getWidth(null) / 2,
				55 + icon.getHeight(null) / 2, StringTable.get(-24599));
		// The prefix in front of power is chosen by sign, one string for 0 and up and another for
		// negative values, which still carry their own minus sign.
		tb = new TextBox(
				3000002,
				""
						+ (unit.getPower() >= 0 ? StringTable.get(-24306)
								: StringTable.get(-24303))
						+ unit.getPower(), 11, 1, Color.WHITE, Color.BLACK);

		tb.setParent(StringTable.get(-24835));
		tb.setAlignment(1);
		tb.setBounds(new Bounds(144 - tb.getWidth() / 2, 58 + tb.getHeight() / 2));
		this.scene.addWidget(tb);
		icon = this.session.loadSprite(StringTable.get(-24402));
		this.addTextImageWidget(3000002, StringTable.get(-14925),
				icon, null, StringTable.get(-24835), 82 + icon.getWidth(null) / 2,
				75 + icon.getHeight(null) / 2, StringTable.get(-24599));
		tb = new TextBox(
				3000002,
				("" + unit.getWeight()).replaceAll(StringTable.get(-17549),
						StringTable.get(-17546)).replaceAll(StringTable.get(-17544), ""),
				11, 1, Color.WHITE, Color.BLACK);
		tb.setParent(StringTable.get(-24835));
		tb.setAlignment(1);
		tb.setBounds(new Bounds(144 - tb.getWidth() / 2, 78 + tb.getHeight() / 2));
		this.scene.addWidget(tb);
		if (unit.getDivisor() != 1.0F) {
			TextBox bonus = new TextBox(3000002, (int) unit.getDivisor()
					+ StringTable.get(-24417), 11, 1, ColorUtil.parse(StringTable.get(-24414)), Color.BLACK);

			bonus.setParent(StringTable.get(-24835));
			bonus.setAlignment(1);
			bonus.setBounds(new Bounds(130 - bonus.getWidth(), 78 + tb.getHeight() / 2));
			this.scene.addWidget(bonus);
		}

		List<Widget> modifierIcons = new ArrayList<Widget>();
		Map modifiers = this.session.getModifiers();

		// Each frame string is split on the separator into a modifier name and an optional value;
		// names missing from the modifiers map are skipped, and the modifier text gets its
		// placeholder replaced by that value. With no modifiers map no icons are made and arrange
		// gets an empty list.
		if (modifiers != null) {
			String[] frames = unit.getFrames();
			int total = frames.length;
			int idx = 0;

			while (idx < total) {
				String tag = frames[idx];
				String tagName = tag.split(StringTable.get(1966))[0];
				String tagValue = "";

				if (tag.split(StringTable.get(1966)).length > 1) {
					tagValue = tag.split(StringTable.get(1966))[1];
				}

				Modifier modifier = (Modifier) modifiers.get(tagName);

				if (modifier != null) {
					ImageWidget modifierIcon = new ImageWidget(3000002, StringTable.get(-14911)
							+ modifier.text.replace(StringTable.get(-14897), tagValue),
							this.session.loadSprite(StringTable.get(20815) + modifier.icon),
							null, null, StringTable.get(-24599));

					modifierIcon.setParent(StringTable.get(-24835));
					modifierIcons.add(modifierIcon);
					this.scene.addWidget(modifierIcon);
				}

				++idx;
			}
		}

		this.scene.arrange(modifierIcons, 98, 110, 0, 3);
		LabelBox lb = new LabelBox(3000002, null,
				StringTable.get(-24234), null, 30, 28, "" + unit.getHealth(),
				11, Color.WHITE, Color.BLACK, null, true);
		lb.setParent(StringTable.get(-24835));
		lb.setTextVisible(false);
		lb.setBounds(new Bounds(lb.getWidth() / 2, 94 + lb.getHeight() / 2));
		lb.setTextAlign(1);
		this.scene.addWidget(lb);
	}

	/**
	 * Only slider changes are handled. With fewer than 6 buttons the slider is pushed back to 0;
	 * otherwise its value, taken as 0 to 100, gives dragOffset = -((itemCount - 5) × 75 - 50) ×
	 * value / 100. With 8 buttons and the slider at 100 that is -175, slightly further than the
	 * -170 a drag allows.
	 */
	@Override
	public void stateChanged(ChangeEvent ce) {
		if (ce.getSource() instanceof Slider) {
			Slider slider = (Slider) this.scene.findWidget(StringTable.get(-15102));

			if (slider != null) {
				if (this.itemCount < 6) {
					slider.setValue(0.0F);
				} else {
					this.dragOffset = (int) (((this.itemCount - 5) * 75 - 50)
							* -slider.getValue() / 100.0F);
					this.scene.findWidget(StringTable.get(-15093))
							.setBounds(new Bounds(289 + this.dragOffset, 69));
				}

			}
		}
	}

	@Override
	public void onSelect(byte result, String username) {
		;
	}

	/**
	 * Stops the tutorial thread; the scene and its listeners stay as they are.
	 */
	@Override
	public void reset() {
		this.stopScript();
	}
}
