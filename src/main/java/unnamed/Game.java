/*
 * Runs one match window for the client: it builds a frame and a 1008x691 GameCanvas, shows a lobby
 * screen (LobbyScreen, later LobbyScreen2), then a board (BoardScreen or GameScreen2), and after
 * the match a results table with sortable columns and an experience bar. Server callbacks arrive
 * through the BoardView methods and are either handled here or forwarded to whichever of screen
 * and board is set; most forwarders expect that object to exist. showBoard drops the lobby screen
 * before creating the board, and showResults drops the board before building the results, saving
 * chat text across each swap so buildChat can restore it. Players are kept in one list and found
 * by name or by id; the local player is cached separately. Closing the window (through dispose)
 * runs windowClosed, which resets the screens, clears every cache and removes the four context
 * listeners the constructor added.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import telvotia.datastructures.MapHeader;

/**
 * Besides the board callbacks, this object is the window listener that tears everything down on
 * close, the command handler for the four listener keys registered on the context, and the action
 * listener for result-table headers and overlay buttons.
 */
public class Game implements BoardView, WindowListener, ScriptHandler, ActionListener, SceneHost {
   private static final long serialVersionUID = 1L;
   /**
    * Eight ascending lower bounds read by tierFor; a value's tier is the index of the last bound
    * it reaches.
    */
   public static final int[] TIER_THRESHOLDS = new int[] { 0, 6, 12, 20, 30, 40, 50, 60 };
   private GameClient gameClient;
   private ProtocolMessage messageSource;
   private GameCanvas canvas;
   private MapHeader mapHeader;
   /**
    * Half the tile width and height in pixels, fixed at 36 and 25 by the constructor and used by
    * toIso and isLargeMap.
    */
   private int tileHalfWidth;
   private int tileHalfHeight;
   /**
    * Sprites keyed by the path as the caller gave it, without the prefix loadCached may add;
    * cleared and set to null in windowClosed.
    */
   private Map spriteCache;
   /**
    * Unit definitions keyed by the Byte built from the low eight bits of each entity id;
    * getUnitData casts to byte so its lookup lands on the same key.
    */
   private Map unitData;
   private ClientContext context;
   /**
    * Set to true by enterLobby when the lower-cased name equals one table string; nothing in this
    * class sets it back to false.
    */
   public static boolean specialName = false;
   private String playerName;
   /**
    * Filled lazily by getLocalPlayer. buildProgress and updateTileOwners read this field directly,
    * so getLocalPlayer must have run before them.
    */
   private UnitInfo localPlayer;
   /**
    * UnitInfo entries, at most one per name, because updatePlayers updates a matching name in
    * place instead of adding a second entry.
    */
   private List players;
   private byte seatCount;
   private int maxPoints;
   private byte maxUnits;
   /**
    * Seat entries keyed by Byte seat number; setSeatEntries preloads one sprite per entry and
    * updateLabels looks them up by an update's seat.
    */
   private Map seatEntries;
   private GameHost navigator;
   private GameScreen screen;
   private BoardModel board;
   /**
    * Set only by notice type 13; isLive and isOpen both return it.
    */
   private boolean live = false;
   private boolean active = true;
   private NamedResourceCache resourceCache;
   private byte localPlayerId;
   /**
    * The player ButtonRows of the results table, reordered in place by sortByColumn and laid out
    * again from headerY.
    */
   private List rows;
   /**
    * Y of the header row relative to the results panel; sortByColumn starts the row grid 36 pixels
    * below it.
    */
   private int headerY;
   /**
    * Chat input text saved whenever a screen is replaced, so the text input that buildChat creates
    * next can be refilled with it.
    */
   private String chatText;
   /**
    * Set by notice type 10 just before the frame is disposed; windowClosed disposes the navigator
    * only when this is false.
    */
   private boolean keepNavigator = false;
   /**
    * Tile sprites keyed by x, a table separator and y, so updateTileOwners refreshes an existing
    * sprite instead of adding a second one.
    */
   private Map tileSprites;
   private JFrame frame;
   private TextInput chatInput;
   /**
    * Column last sorted in normal order, or -1; sortByColumn reverses when the same column is
    * asked for again and then resets this to -1.
    */
   private int sortedColumn = -1;
   /**
    * Counter raised by formatChatLine and lowered, never below zero, by decrementPending.
    */
   private int pendingCount = 0;
   private Map modifiers;
   /**
    * Guards buildWindow so the canvas is created and the window listener added only once.
    */
   private boolean windowBuilt = false;
   /**
    * Per-level costs used in extended mode; levelStartCost sums the entries below a level, for
    * example levelStartCost(3) gives 0 + 125 + 425 = 550.
    */
   private static final int[] EXTENDED_LEVEL_COSTS = new int[] {
      0, 125, 425, 950, 2000, 3200, 4900, 6400, 8000, 10000, 18500, 22000, 25500, 30000, 34000, 38500, 43500, 48500, 88500, 98000, 108000, 118000, 129000, 140000, 219000, 244000, 271000, 300000, 330000, 362500
   };
   /**
    * Per-level costs outside extended mode; levelStartCost(3) here gives 20 + 40 + 60 = 120.
    */
   public static final int[] LEVEL_COSTS = new int[] {
      20, 40, 60, 100, 140, 240, 400, 500, 600, 700, 800, 7200, 1500, 1700, 2400, 3600, 4000, 4400, 4800, 6000, 6600, 7200, 8000, 9000, 15000, 30000, 40000, 60000, 81000, 120000
   };
   /**
    * Decided anew by each showResults call from the first stats row; when true, every stat label,
    * leader set and sort column after the seat shifts one place right.
    */
   private boolean hasExtraColumn;
   /**
    * Set by notice type 25; selects GameScreen2 in showBoard, the extended cost table and a
    * maximum level of 30 instead of 12.
    */
   private boolean extendedMode = false;
   private Map terrainGroups;
   private Map itemGroups;

   /**
    * Reuses a given frame after taking out its first content component, or makes a new one, then
    * registers this object on the context under four listener keys that windowClosed removes
    * again.
    */
   public Game(ClientContext context, GameHost navigator, JFrame frame) {
      super();
      if(frame == null) {
         this.frame = new JFrame();
      } else {
         // Container.remove(0) throws when the content pane is empty, so a passed frame must hold
         // at least one component.
         frame.getContentPane().remove(0);
         this.frame = frame;
      }

      String title = StringTable.get(-7930) + context.getPlayerName();
      this.frame.setTitle(title);
      this.context = context;
      context.addListener(StringTable.get(-25744), this);
      context.addListener(StringTable.get(-25842), this);
      context.addListener(StringTable.get(-25794), this);
      context.addListener(StringTable.get(4193), this);
      this.navigator = navigator;
      this.tileHalfWidth = 36;
      this.tileHalfHeight = 25;
      // The navigator reports back through this object until windowClosed, which clears the chat
      // panel's target and may dispose the navigator.
      navigator.setListener(this);
      this.spriteCache = new HashMap();
      this.players = new ArrayList();
      this.tileSprites = new HashMap();
      this.resourceCache = new NamedResourceCache(context, 3);
   }

   /**
    * Replaces every earlier definition; two entities whose ids share the same low byte end with
    * the later one stored. Each entity's sprites and named resources are loaded as it is stored.
    */
   public void setUnitDefinitions(List entities) {
      this.unitData = new HashMap();
      Iterator iterator = entities.iterator();

      while(iterator.hasNext()) {
         EntityData entity = (EntityData)iterator.next();
         // Example: id 300 is stored under (byte)(300 & 255) = 44, the same key getUnitData(300)
         // builds.
         this.unitData.put((byte)(entity.getId() & 255), entity);
         this.ensureSprites(entity);
         this.preloadNames(entity);
      }

   }

   /**
    * Requests each of the entity's names, under a table prefix, from the resource cache that
    * getSoundCache exposes, so the entries exist before play starts.
    */
   private final void preloadNames(EntityData entity) {
      String[] names = entity.getAllNames();
      int count = names.length;

      for(int index = 0; index < count; ++index) {
         String name = names[index];
         this.resourceCache.getOrCreate(StringTable.get(-22060) + name);
      }

   }

   public void setGameClient(GameClient gameClient) {
      this.gameClient = gameClient;
   }

   public void setMessageSource(ProtocolMessage messageSource) {
      this.messageSource = messageSource;
   }

   /**
    * Reads mapHeader.gameMode, so loadHeader must have run first; then stores the name and limits
    * and enters a fresh LobbyScreen.
    */
   public void enterLobby(String name, int maxPoints, byte maxUnits, byte seatCount) {
      if(name.toLowerCase().equals(StringTable.get(-8941))) {
         specialName = true;
      }

      this.playerName = name;
      this.maxPoints = maxPoints;
      this.maxUnits = maxUnits;
      this.seatCount = seatCount;
      byte teamMode = 0;
      if(this.mapHeader.gameMode == 3 || this.mapHeader.gameMode == 4) {
         teamMode = 1;
      }

      this.screen = new LobbyScreen();
      this.screen.enter(this);
   }

   public void loadHeader(MapHeader mapHeader) {
      this.mapHeader = mapHeader;
   }

   public void setLocalSeat(byte seat) {
      this.board.setLocalSeat(seat);
   }

   /**
    * Type -2 swaps the lobby screen for a LobbyScreen2 and needs a current screen; any other type
    * goes to the board when there is one and is dropped when there is not.
    */
   public void changePhase(byte type, long time, boolean restart) {
      if(type == -2) {
         // The chat text is saved before the old screen is updated and replaced, because buildChat
         // refills the new input from getChatText.
         if(this.chatInput != null) {
            this.setChatText(this.chatInput.getText());
         }

         this.screen.update();
         this.screen = new LobbyScreen2();
         this.context.fireEvent(StringTable.get(-15180));
         this.screen.enter(this);
         // The new screen receives the phase time only after enter has built it.
         this.screen.onTick(time);
      } else if(this.board != null) {
         this.board.changePhase(type, time, restart);
      }

   }

   public void addUnits(List entries) {
      this.board.addUnits(entries);
   }

   /**
    * Loads a fresh copy on every call, with no caching, and blocks until the MediaTracker on the
    * frame reports the image loaded. If the wait is interrupted the error is logged and the sprite
    * is still returned.
    */
   public Sprite loadSprite(String path) {
      MediaTracker tracker = new MediaTracker(this.frame);
      Sprite sprite = null;

      try {
         sprite = this.context.loadImage(path);
         tracker.addImage(sprite.getImage(), 0);
         tracker.waitForAll();
      } catch (InterruptedException e) {
         this.context.logError(StringTable.get(-8952), e, path);
      }

      return sprite;
   }

   /**
    * Loads each path once and returns the stored sprite afterwards. The key is the path without
    * the prefix, so a path first loaded with the prefix is returned from the cache even when later
    * asked for without it.
    */
   final Sprite loadCached(String path, boolean prefixed) {
      Sprite sprite;
      if(this.spriteCache.get(path) == null) {
         MediaTracker tracker = new MediaTracker(this.frame);
         String fullPath = (prefixed?StringTable.get(-15453):"") + path;
         sprite = null;

         try {
            sprite = this.context.loadImage(fullPath);
            tracker.addImage(sprite.getImage(), 0);
            tracker.waitForAll();
         } catch (InterruptedException e) {
            this.context.logError(StringTable.get(-8952), e, path);
         }

         // The sprite is stored even when the wait was interrupted, so a later call returns that
         // same object without loading again.
         this.spriteCache.put(path, sprite);
         return sprite;
      } else {
         sprite = (Sprite)this.spriteCache.get(path);
         return sprite;
      }
   }

   /**
    * Seat sprites load without the prefix, from a table path plus the seat name, through the same
    * cache.
    */
   final Sprite spriteFor(SeatEntry seat) {
      return this.loadCached(StringTable.get(-8981) + seat.name, false);
   }

   /**
    * Loads an entity's description and label sprites, both prefixed, unless already cached; a
    * description equal to one table string and an empty label are skipped.
    */
   private final void ensureSprites(EntityData entity) {
      String description = entity.getDescription();
      if(this.spriteCache.get(description) == null && !description.equals(StringTable.get(2396))) {
         this.loadCached(description, true);
      }

      if(entity.getLabel().length() > 0 && this.spriteCache.get(entity.getLabel()) == null) {
         this.loadCached(entity.getLabel(), true);
      }

   }

   /**
    * Bypasses the cache and the MediaTracker wait, so each call starts a new load of the prefixed
    * label path.
    */
   final Sprite loadUnitSprite(EntityData entity) {
      String label = entity.getLabel();
      return this.context.loadImage(StringTable.get(-15453) + label);
   }

   public void buildWindow() {
      // Later calls do nothing, so the window listener is added once and windowClosed can run only
      // once for this window.
      if(!this.windowBuilt) {
         this.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         this.canvas = new GameCanvas(this.context, 1008, 691, 10000);
         this.canvas.setSize(1008, 691);
         this.canvas.setOpaque(false);
         this.canvas.setBackground(ColorUtil.parse(StringTable.get(-8990)));
         this.canvas.setCursor(Cursor.getDefaultCursor());
         this.canvas.setFocusable(true);
         // The global pause flag is cleared whenever a window is built.
         ClientContext.paused = false;
         WindowUtil.attach(this.frame, this.canvas, 1008, 691, false);
         this.frame.addWindowListener(this);
         this.windowBuilt = true;
      }

   }

   // The screens call these before they use the canvas, which exists only once the window is built.
   public void reset() {
      this.buildWindow();
   }

   public void prepare() {
      this.buildWindow();
   }

   // The lobby screens' frame and chat, built on the cleared canvas before their own widgets.
   public void startScreen() {
      this.buildHud();
      this.buildChat();
   }

   public void resetView() {
      this.startScreen();
   }

   // Notice type 13 sets live; the lobby then shows the widgets it gates on this.
   public boolean isLive() {
      return this.live;
   }

   // The same measure the board uses for adding its overview panel.
   public boolean isLargeMap() {
      // The limits are twice the canvas size, 2 x 1008 and 2 x 691. Example: xSize 56 gives 56 x
      // 36 = 2016, not over the limit, while xSize 57 gives 2052; ySize 56 gives 1400 > 1382,
      // ySize 55 gives 1375.
      return this.mapHeader.xSize * this.tileHalfWidth > 2016 || this.mapHeader.ySize * this.tileHalfHeight > 1382;
   }

   /**
    * Known names get the player's colour code from rgbString in front; unknown names come back
    * unchanged.
    */
   public String formatPlayerName(String name) {
      UnitInfo player = this.findPlayer(name);
      return player != null?this.rgbString(player.colorIndex) + name:name;
   }

   public void updateUnitPositions(List entries) {
      this.board.updateUnitPositions(entries);
   }

   public void updateTargets(List entries) {
      this.board.updateTargets(entries);
   }

   public void updatePathSteps(Set entries) {
      this.board.updatePathSteps(entries);
   }

   public void updateUnitVisibility(List entries) {
      this.board.updateUnitVisibility(entries);
   }

   public void updateVisibleCells(Set entries) {
      this.board.updateVisibleCells(entries);
   }

   // Converts tile coordinates to isometric screen coordinates.
   private final Point2D.Double toIso(int tileX, int tileY) {
      Point tile = new Point(tileX, tileY);
      Point2D.Double result = new Point2D.Double();
      // Screen x is 36 times the sum of the tile coordinates; for tile (2, 5) that is 36 x 7 =
      // 252.
      result.x = (double)(this.tileHalfWidth * tile.y + this.tileHalfWidth * tile.x);
      // ceil(25 x 1.5) = 38, so screen y is 38 times (y - x); tile (2, 5) gives 114 and tile (3,
      // 1) gives -76.
      result.y = (double)tile.y * Math.ceil((double)this.tileHalfHeight * 1.5D) - (double)tile.x * Math.ceil((double)this.tileHalfHeight * 1.5D);
      return result;
   }

   /**
    * Like the other update forwarders here, this calls the board without checking it, so it needs
    * showBoard to have run.
    */
   public void updateHealth(List entries) {
      this.board.updateHealth(entries);
   }

   public void updateTiles(List entries) {
      this.board.updateTiles(entries);
   }

   public void buildBoard(List entries) {
      this.board.buildBoard(entries);
   }

   public void applyUnitModifiers(List entries) {
      if(this.board != null) {
         this.board.updateUnitModifiers(entries);
      }

   }

   /**
    * Centres the box on the frame size, not the canvas size.
    */
   public void showMessage(String message) {
      TextBox textBox = new TextBox(1, message, 34, 1, Color.BLACK, Color.WHITE);
      textBox.setBounds(new Bounds(this.frame.getWidth() / 2, this.frame.getHeight() / 2));
      this.canvas.addWidget(textBox);
   }

   public String rgbString(byte colorIndex) {
      // Builds a table prefix, then the palette entry's red, green and blue joined by a table
      // separator, then a table suffix; colorIndex must be a valid palette index or the array
      // access throws.
      return StringTable.get(28120) + BoardView.palette[colorIndex].getRed() + StringTable.get(17526) + BoardView.palette[colorIndex].getGreen() + StringTable.get(17526) + BoardView.palette[colorIndex].getBlue() + StringTable.get(28123);
   }

   public void setLocalPlayerId(byte playerId) {
      // The id is kept here so updatePlayers can spot the local player, and it is also passed to
      // the board, which must already exist.
      this.localPlayerId = playerId;
      this.board.setLocalPlayerId(playerId);
   }

   public void showBoard() {
      // Only the first call while no board is set has any effect; later calls return at once.
      if(this.board == null) {
         if(this.screen != null) {
            if(this.chatInput != null) {
               this.setChatText(this.chatInput.getText());
            }

            this.screen.update();
            this.screen = null;
         }

         // Notice type 25 must arrive before this call for the GameScreen2 variant to be chosen.
         if(this.extendedMode) {
            this.board = new GameScreen2();
         } else {
            this.board = new BoardScreen();
         }

         this.board.enter(this);
      }

   }

   public void showResults(List stats, boolean showButton) {
      try {
         // Blocks the calling thread for one second before the board is torn down; an interrupt
         // ends the wait early and is ignored.
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
      }

      this.hasExtraColumn = false;
      // The board clears the canvas when it is reset, so it goes before the results are built.
      this.board.reset();
      // Dropping the board lets showBoard create a new one later and makes board-only paths such
      // as applyUnitModifiers skip their work.
      this.board = null;
      Button background = new Button(2999990, StringTable.get(-9170), Color.BLACK, new Rectangle(1008, 691));
      background.setBounds(new Bounds(0, 504, 345, 1.0F, 0.0F, 64, false));
      this.canvas.addWidget(background);
      this.buildTextBar(StringTable.get(-9165));
      this.buildOverlay(StringTable.get(-9109));
      if(showButton) {
         LabelBox button = new LabelBox(3000000, StringTable.get(-14574), StringTable.get(-14101), StringTable.get(-16396), 47, 15, StringTable.get(-9095), 16, Color.WHITE, Color.BLACK, StringTable.get(-9095));
         // This optional button uses the same widget name as the overlay button and is centred at
         // x 300 while the overlay's sits at x 585.
         button.setParent(null);
         button.setBounds(new Bounds(300 - button.getWidth() / 2, this.canvas.getSize().height - (61 - button.getHeight() / 2)));
         button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         this.canvas.addWidget(button);
      }

      this.buildChat();
      // The panel is sized for the rows that will actually be shown, counted with the same
      // exclusions as the row loop below.
      int activeCount = this.countActive(stats);
      PlayerRowPanel panel = new PlayerRowPanel(3000002, StringTable.get(-14828), activeCount, true, false, 770, this.getContext());
      panel.setBounds(new Bounds(504, 305));
      this.canvas.addWidget(panel);
      ButtonRow header = new ButtonRow(3000003, StringTable.get(-25601), this);
      // Only the first row decides the extra column; once it is on, groupByStat unboxes that key
      // from every row, so each row must then carry it as an Integer.
      if(((ByteKeyedMap)stats.get(0)).entries.containsKey(StringTable.get(-9289)) && ((Integer)((ByteKeyedMap)stats.get(0)).entries.get(StringTable.get(-9289))).intValue() != -1) {
         this.hasExtraColumn = true;
      }

      if(this.hasExtraColumn) {
         header.setLabels(new String[]{StringTable.get(-25585), StringTable.get(-9077), StringTable.get(-14828), StringTable.get(-9067), StringTable.get(-26965), StringTable.get(-9060), StringTable.get(-9051), StringTable.get(-9043), StringTable.get(-9016)});
         // The header's action commands line up one to one with its labels; the command sorting
         // column 3 is present only in this variant, which has the extra column at index 3.
         header.setValues(new String[]{StringTable.get(-25446), StringTable.get(-25436), StringTable.get(-25427), StringTable.get(-25418), StringTable.get(-25407), StringTable.get(-25400), StringTable.get(-25390), StringTable.get(-25379), StringTable.get(-25368)});
      } else {
         header.setLabels(new String[]{StringTable.get(-25585), StringTable.get(-9077), StringTable.get(-14828), StringTable.get(-26965), StringTable.get(-9060), StringTable.get(-9051), StringTable.get(-9043), StringTable.get(-9016)});
         header.setValues(new String[]{StringTable.get(-25446), StringTable.get(-25436), StringTable.get(-25427), StringTable.get(-25407), StringTable.get(-25400), StringTable.get(-25390), StringTable.get(-25379), StringTable.get(-25368)});
      }

      header.setPointerEnabled(true);
      header.setColors(null);
      header.setParent(StringTable.get(-14828));
      this.headerY = 32 - panel.getHeight() / 2;
      header.setBounds(new Bounds(10, this.headerY));
      this.canvas.addWidget(header);
      this.rows = new ArrayList();
      this.canvas.setListener(this);
      // Runs after hasExtraColumn is settled, because the leader lists and their indexes depend on
      // it.
      List leaders = this.groupByStat(stats);
      int gained = 0;
      Iterator iterator = stats.iterator();

      while(iterator.hasNext()) {
         ByteKeyedMap row = (ByteKeyedMap)iterator.next();
         UnitInfo player = this.findPlayerById(row.id);
         // Players absent from the list or named one of two table strings get no row, matching
         // countActive.
         if(player != null && !player.name.equals(StringTable.get(-17602)) && !player.name.equals(StringTable.get(-17583))) {
            // Eight columns: place, name, seat and five stats, plus one more when the extra column
            // is shown right after the seat.
            String[] labels = new String[8 + (this.hasExtraColumn?1:0)];
            Integer place = (Integer)row.entries.get(StringTable.get(-9007));
            boolean placed = place.intValue() >= 0;
            // A negative place shows a table string instead of the number, and the first stat
            // column then shows another table string instead of its value.
            labels[0] = placed?"" + place:StringTable.get(-25579);
            labels[1] = StringTable.get(31340) + player.name;
            // Seats are stored 0-based and shown 1-based, so seat 0 is shown as 1.
            labels[2] = "" + (player.seat + 1);
            if(this.hasExtraColumn) {
               labels[3] = "" + row.entries.get(StringTable.get(-9289));
            }

            labels[3 + (this.hasExtraColumn?1:0)] = placed?"" + row.entries.get(StringTable.get(-9282)):StringTable.get(2396);
            labels[4 + (this.hasExtraColumn?1:0)] = "" + row.entries.get(StringTable.get(-9273));
            labels[5 + (this.hasExtraColumn?1:0)] = "" + row.entries.get(StringTable.get(-9267));
            labels[6 + (this.hasExtraColumn?1:0)] = "" + row.entries.get(StringTable.get(-9256));
            labels[7 + (this.hasExtraColumn?1:0)] = "" + row.entries.get(StringTable.get(-9243));
            Color[] colors = new Color[8 + (this.hasExtraColumn?1:0)];

            // Highlight the columns in which this player leads.
            for(int column = 0; column < colors.length; ++column) {
               // Columns 0 to 2 show place, name and seat and are never highlighted. Columns from
               // 3 onward are matched against the leader sets, shifted by 3.
               if(column > 2 && ((Set)leaders.get(column - 3)).contains(row.id)) {
                  colors[column] = new Color(255, 193, 193);
               } else {
                  colors[column] = Color.WHITE;
               }
            }

            // The name column takes the player's palette colour, overriding the white the loop
            // gave it.
            colors[1] = BoardView.palette[player.colorIndex];
            ButtonRow playerRow = new ButtonRow(3000003, StringTable.get(-9001) + player.id, this);
            playerRow.setParent(StringTable.get(-14828));
            playerRow.setLabels(labels);
            playerRow.setFontSize(12);
            playerRow.setFontSizes(new int[] {11});
            playerRow.setHaloWidth(2);
            playerRow.setHaloWidths(new int[] {1});
            playerRow.setColors(colors);
            this.canvas.addWidget(playerRow);
            this.rows.add(playerRow);
            // Only the row whose player name equals the local name sets the gain; with no such row
            // the bar shows no gain at all.
            if(player.name.equals(this.playerName)) {
               gained = ((Integer)row.entries.get(StringTable.get(-9282))).intValue();
            }
         }
      }

      this.sortedColumn = -1;
      // Collections.sort is stable, so sorting by seat first and then by column 3 (descending)
      // leaves ties in column 3 in ascending seat order; sortedColumn ends at 3.
      this.sortByColumn(2, 0);
      this.sortByColumn(3, 0);
      this.buildProgress(gained);
      this.canvas.repaint();
   }

   /**
    * Counts only rows whose id matches a known player whose name is neither of the two excluded
    * table strings.
    */
   private final int countActive(List stats) {
      int count = 0;
      Iterator iterator = stats.iterator();

      while(iterator.hasNext()) {
         ByteKeyedMap row = (ByteKeyedMap)iterator.next();
         UnitInfo player = this.findPlayerById(row.id);
         if(player != null && !player.name.equals(StringTable.get(-17602)) && !player.name.equals(StringTable.get(-17583))) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Removes the seven widgets a previous call may have added, by name, then shows either a
    * maximum-level text or a bar animating from the current experience to experience plus the
    * match gain.
    */
   private final void buildProgress(int gained) {
      this.canvas.removeWidget(StringTable.get(-9236));
      this.canvas.removeWidget(StringTable.get(-9229));
      this.canvas.removeWidget(StringTable.get(-9222));
      this.canvas.removeWidget(StringTable.get(-9215));
      this.canvas.removeWidget(StringTable.get(-9205));
      this.canvas.removeWidget(StringTable.get(-9197));
      this.canvas.removeWidget(StringTable.get(-14594));
      // The maximum level is 30 in extended mode and 12 otherwise. At that level only a text box
      // is shown in place of the bar, so levelStartCost is never asked for the level past the end of its
      // table.
      if(this.localPlayer.level == (this.extendedMode?30:12)) {
         TextBox maxLevelText = new TextBox(StringTable.get(-9236), 3000001, StringTable.get(-9192), 11, 1, Color.WHITE, Color.BLACK, -1);
         maxLevelText.setBounds(new Bounds(504, 88));
         this.canvas.addWidget(maxLevelText);
      } else {
         LabelBox frameBox = new LabelBox(3000001, StringTable.get(-9222), StringTable.get(-17541), null, 30, 98, "", 11, Color.WHITE, Color.BLACK, null);
         frameBox.setBordered(false);
         int barY = 95 + frameBox.getHeight() / 2;
         frameBox.setBounds(new Bounds(504, barY));
         this.canvas.addWidget(frameBox);
         TextBox title = new TextBox(StringTable.get(-9236), 3000001, StringTable.get(-26965), 15, 1, Color.WHITE, Color.BLACK, -1);
         title.setBounds(new Bounds(504, barY - 30));
         this.canvas.addWidget(title);
         // Cost of reaching the current level, so the bar spans from that cost to experience plus
         // experienceToNext.
         int levelStart = this.levelStartCost(this.localPlayer.level);
         // Example, normal mode at level 3: start 120, experience 150, experienceToNext 70, so the
         // span is 150 + 70 - 120 = 100 and fromRatio is 30 / 100 = 0.30; a gain of 50 gives
         // toRatio 80 / 100 = 0.80.
         float fromRatio = (float)(this.localPlayer.experience - levelStart) / (float)(this.localPlayer.experience + this.localPlayer.experienceToNext - levelStart);
         float toRatio = (float)(this.localPlayer.experience + gained - levelStart) / (float)(this.localPlayer.experience + this.localPlayer.experienceToNext - levelStart);
         if(toRatio > 1.0F) {
            toRatio = 1.0F;
         }

         // With a gain of 90 in the example, toRatio 1.2 is capped at 1.0 above, and the gain is
         // capped here at 70, so the counter stops at 220, the next level's threshold.
         if(gained > this.localPlayer.experienceToNext) {
            gained = this.localPlayer.experienceToNext;
         }

         LabelBox bar = new LabelBox(3000002, StringTable.get(-9229), StringTable.get(-24234), null, 30, 98, "", 11, Color.WHITE, Color.BLACK, null);
         bar.setBordered(false);
         bar.setBounds(new Bounds(504, barY, new Rectangle(-bar.getWidth() / 2, -bar.getHeight() / 2, (int)((float)bar.getWidth() * fromRatio), bar.getHeight())));
         // The bar gets two Bounds: the first with its visible width set by fromRatio, the second,
         // with 3000 as its leading argument, with the width set by toRatio.
         bar.setBounds(new Bounds(3000, 504, barY, new Rectangle(-bar.getWidth() / 2, -bar.getHeight() / 2, (int)((float)bar.getWidth() * toRatio), bar.getHeight())));
         this.canvas.addWidget(bar);
         TextBox currentLevel = new TextBox(StringTable.get(-9215), 3000002, StringTable.get(-9177) + this.localPlayer.level, 16, 1, Color.WHITE, Color.BLACK, -1);
         currentLevel.setBounds(new Bounds(504 - bar.getWidth() / 2 - currentLevel.getWidth() / 2 - 5, barY));
         this.canvas.addWidget(currentLevel);
         TextBox nextLevel = new TextBox(StringTable.get(-9205), 3000002, StringTable.get(-9177) + (this.localPlayer.level + 1), 16, 1, Color.WHITE, Color.BLACK, -1);
         nextLevel.setBounds(new Bounds(504 + bar.getWidth() / 2 + nextLevel.getWidth() / 2 + 5, barY));
         this.canvas.addWidget(nextLevel);
         // Shows the cost of all levels up to and including the current one, levelStartCost(level
         // + 1); at level 3 in normal mode that is 120 + 100 = 220.
         TextBox nextCost = new TextBox(StringTable.get(-9197), 3000002, "" + this.levelStartCost(this.localPlayer.level + 1), 11, 1, Color.WHITE, Color.BLACK, -1);
         nextCost.setBounds(new Bounds(0, 504 + bar.getWidth() / 2 - 4, barY + 25, 1.0F, 0.0F, -128, false));
         // At 85 percent or more the label keeps its position; only the leading and seventh Bounds
         // arguments change.
         if((double)toRatio >= 0.85D) {
            nextCost.setBounds(new Bounds(3000, 504 + bar.getWidth() / 2 - 4, barY + 25, 1.0F, 0.0F, 0, false));
         }

         this.canvas.addWidget(nextCost);
         // Counts from the current experience to experience plus the capped gain, and its position
         // follows the same two ratios as the bar's end.
         AnimatedCounter counter = new AnimatedCounter(StringTable.get(-14594), 3000002, this.localPlayer.experience, this.localPlayer.experience + gained, 3000L, 11, 1, Color.WHITE, Color.BLACK, -1);
         counter.setBounds(new Bounds(504 - bar.getWidth() / 2 + (int)((float)bar.getWidth() * fromRatio), barY + 25));
         counter.setBounds(new Bounds(3000, 504 - bar.getWidth() / 2 + (int)((float)bar.getWidth() * toRatio), barY + 25));
         this.canvas.addWidget(counter);
      }

   }

   // Total cost of all levels below the given one.
   private final int levelStartCost(int level) {
      // Level must not exceed the table length, 30; buildProgress calls this with at most the
      // level below its maximum plus one.
      int[] costs = this.extendedMode?EXTENDED_LEVEL_COSTS:LEVEL_COSTS;
      int total = 0;

      for(int index = 0; index < level; ++index) {
         total += costs[index];
      }

      return total;
   }

   // For each stat column, the ids of the players holding the best value (lowest for the last column).
   private final List groupByStat(List stats) {
      ArrayList leaders = new ArrayList();
      leaders.add(new HashSet());
      leaders.add(new HashSet());
      leaders.add(new HashSet());
      leaders.add(new HashSet());
      leaders.add(new HashSet());
      if(this.hasExtraColumn) {
         leaders.add(new HashSet());
      }

      // These columns line up with labels 3 and onward in showResults. The optional extra column
      // comes first, so leaders.get(column - 3) there refers to the same statistic.
      int[] best = new int[5 + (this.hasExtraColumn?1:0)];
      // Every other column starts at 0, so an all-negative column gets no leaders and an all-zero
      // column makes every row a leader; the last column starts at Integer.MAX_VALUE so the first
      // row always sets it.
      best[4 + (this.hasExtraColumn?1:0)] = Integer.MAX_VALUE;
      Iterator iterator = stats.iterator();

      while(iterator.hasNext()) {
         ByteKeyedMap row = (ByteKeyedMap)iterator.next();
         int[] values = new int[5 + (this.hasExtraColumn?1:0)];
         if(this.hasExtraColumn) {
            values[0] = ((Integer)row.entries.get(StringTable.get(-9289))).intValue();
         }

         // Each row must carry all of these keys as Integers; a missing key makes the unboxing
         // throw.
         values[0 + (this.hasExtraColumn?1:0)] = ((Integer)row.entries.get(StringTable.get(-9282))).intValue();
         values[1 + (this.hasExtraColumn?1:0)] = ((Integer)row.entries.get(StringTable.get(-9273))).intValue();
         values[2 + (this.hasExtraColumn?1:0)] = ((Integer)row.entries.get(StringTable.get(-9267))).intValue();
         values[3 + (this.hasExtraColumn?1:0)] = ((Integer)row.entries.get(StringTable.get(-9256))).intValue();
         values[4 + (this.hasExtraColumn?1:0)] = ((Integer)row.entries.get(StringTable.get(-9243))).intValue();

         for(int column = 0; column < values.length; ++column) {
            // The last column keeps the lowest value. Example: values 8, 5, 5 give {first}, then a
            // cleared set {second}, then {second, third}.
            if(column == 4 + (this.hasExtraColumn?1:0)) {
               if(values[column] <= best[column]) {
                  if(values[column] < best[column]) {
                     ((Set)leaders.get(column)).clear();
                     best[column] = values[column];
                  }

                  ((Set)leaders.get(column)).add(row.id);
               }
            } else if(values[column] >= best[column]) {
               // Other columns keep the highest value: 5, 8, 8 give {first}, then {second}, then
               // {second, third}.
               if(values[column] > best[column]) {
                  ((Set)leaders.get(column)).clear();
                  best[column] = values[column];
               }

               ((Set)leaders.get(column)).add(row.id);
            }
         }
      }

      return leaders;
   }

   /**
    * Builds the bottom strip: a backdrop clipped to its lowest 76 pixels, edge images on both
    * sides, a bar between them, four corner images attached to the backdrop, a button labelled
    * with the given text, and two icons. The three named widgets are removed first so the strip
    * can be rebuilt.
    */
   public void buildOverlay(String buttonText) {
      this.canvas.removeWidget(StringTable.get(-9483));
      this.canvas.removeWidget(StringTable.get(-9471));
      this.canvas.removeWidget(StringTable.get(-14574));
      Widget backdrop = new Backdrop(3000000, StringTable.get(-9483), this.loadSprite(StringTable.get(-25327)), 4, 1, 0, 0);
      backdrop.setParent(null);
      backdrop.setBounds(new Bounds(0, backdrop.getWidth() / 2, backdrop.getHeight() / 2 - 47, 1.0F, 0.0F, -1, false, new Rectangle(-backdrop.getWidth() / 2, backdrop.getHeight() / 2 - 76, backdrop.getWidth(), 76)));
      this.canvas.addWidget(backdrop);
      Sprite edge = this.loadSprite(StringTable.get(-9456));
      this.addImage(3000001, edge, null, null, edge.getWidth(null) / 2, this.canvas.getSize().height - 76 - edge.getHeight(null) / 2, null);
      // The edge variable now holds the right edge, and the bar width below uses that sprite's
      // width twice.
      edge = this.loadSprite(StringTable.get(-9411));
      this.addImage(3000001, edge, null, null, this.canvas.getWidth() - edge.getWidth(null) / 2, this.canvas.getSize().height - 76 - edge.getHeight(null) / 2, null);
      Sprite[] barSprites = new Sprite[]{this.loadSprite(StringTable.get(-9367)), this.loadSprite(StringTable.get(-9367)), this.loadSprite(StringTable.get(-9367))};
      Widget bar = new ProgressBar(3000001, StringTable.get(-9471), barSprites, backdrop.getWidth() - (edge.getWidth(null) << 1) + 2, 12);
      bar.setParent(null);
      bar.setBounds(new Bounds(bar.getWidth() / 2 + edge.getWidth(null) - 9, this.canvas.getSize().height - 76 - bar.getHeight() / 2));
      this.canvas.addWidget(bar);
      Sprite corner = this.loadSprite(StringTable.get(-25177));
      this.addImage(3000001, corner, null, StringTable.get(-9483), -backdrop.getWidth() / 2 + corner.getWidth(null) / 2 - 4, backdrop.getHeight() / 2 - corner.getHeight(null) / 2 + 4, null);
      this.addImage(3000001, corner, null, StringTable.get(-9483), -backdrop.getWidth() / 2 + corner.getWidth(null) / 2 - 4, backdrop.getHeight() / 2 - corner.getHeight(null) / 2 - 62, null);
      this.addImage(3000001, corner, null, StringTable.get(-9483), backdrop.getWidth() / 2 - corner.getWidth(null) / 2 - 13, backdrop.getHeight() / 2 - corner.getHeight(null) / 2 + 5, null);
      this.addImage(3000001, corner, null, StringTable.get(-9483), backdrop.getWidth() / 2 - corner.getWidth(null) / 2 - 13, backdrop.getHeight() / 2 - corner.getHeight(null) / 2 - 62, null);
      // The shared context is set on LabelBox before the button is created from it.
      LabelBox.setContext(this.getContext());
      LabelBox button = new LabelBox(3000000, StringTable.get(-14574), StringTable.get(-14101), StringTable.get(-16396), 47, 45, buttonText, 16, Color.WHITE, Color.BLACK, StringTable.get(-14574));
      button.setParent(null);
      button.setBounds(new Bounds(585 - button.getWidth() / 2, this.canvas.getSize().height - (61 - button.getHeight() / 2)));
      button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      this.canvas.addWidget(button);
      Sprite icon = this.loadSprite(StringTable.get(-9337));
      this.addImage(3000000, icon, null, null, this.canvas.getWidth() - 59 - icon.getWidth(null) / 2, this.canvas.getSize().height - (50 - icon.getHeight(null) / 2), null);
      Sprite closeIcon = this.loadSprite(StringTable.get(-22320));
      // The close icon has a hover sprite and carries a table command for the action listener.
      this.addImage(3000000, closeIcon, this.loadSprite(StringTable.get(-22291)), null, this.canvas.getWidth() - 9 - closeIcon.getWidth(null) / 2, this.canvas.getSize().height - (50 - closeIcon.getHeight(null) / 2), StringTable.get(12974));
   }

   /**
    * Removes the previous chat pane, tooltip and card by name, reuses the navigator's chat panel
    * inside a new 980x86 scroll pane, and gives the navigator a new text input refilled from the
    * saved chat text.
    */
   public void buildChat() {
      this.canvas.removeWidget(StringTable.get(-14424));
      this.canvas.removeWidget(StringTable.get(-16071));
      this.canvas.removeWidget(StringTable.get(-9512));
      ChatPanel panel = this.getNavigator().getPanel();
      panel.setScrollable(true);
      // The shared panel is reset before it is wrapped again, since each rebuild of the lobby or
      // results wraps the same panel.
      panel.reset();
      ScrollPane chatPane = new ScrollPane(3000003, this.getContext(), this.canvas, StringTable.get(-14424), 980, 86, panel);
      chatPane.setAlignment(2);
      chatPane.setPadding(0);
      chatPane.setTextColor(Color.WHITE);
      chatPane.setBounds(new Bounds(chatPane.getWidth() / 2 + 8, this.canvas.getSize().height - 200 + chatPane.getHeight() / 2 + 1));
      this.canvas.addWidget(chatPane);
      this.chatInput = this.canvas.createTextInput(3000004, StringTable.get(-9498), "", 13, 980, 24, new Bounds(chatPane.getWidth() / 2 + 16, this.canvas.getSize().height - 97), false);
      // The navigator writes into the newest input, so the previous one no longer receives its
      // text.
      this.getNavigator().setInput(this.chatInput);
      String savedText = this.getChatText();
      this.chatInput.setText(savedText != null?savedText:"");
      TextUtil tooltipText = TextUtil.format(StringTable.get(-16056), -1, StringTable.get(-16035));
      Widget tooltip = new Tooltip(2999999, StringTable.get(-16071), 1028, 256, tooltipText);
      tooltip.setParent(StringTable.get(-14424));
      tooltip.setBounds(new Bounds(chatPane.getWidth() / 2 - 484, 75));
      this.canvas.addWidget(tooltip);
      Sprite[] cardSprites = new Sprite[]{this.loadSprite(StringTable.get(-16024)), this.loadSprite(StringTable.get(-15988)), this.loadSprite(StringTable.get(-15950))};
      Card card = new Card(3000003, StringTable.get(-9512), "", 23, 0, false, this.canvas.getWidth() - 20, Color.WHITE, Color.WHITE, cardSprites, cardSprites, cardSprites, null);
      card.setParent(StringTable.get(-9498));
      card.setCollapsible(false);
      card.setBounds(new Bounds(-2, -3));
      this.canvas.addWidget(card);
      // This optional button's command is the one actionPerformed answers by opening a page
      // through the navigator.
      if(this.context.isDevMode() && this.getContext().hasFeature(StringTable.get(11581))) {
         ImageWidget devButton = new ImageWidget(3000005, StringTable.get(-15797), this.loadSprite(StringTable.get(-15788)), this.loadSprite(StringTable.get(-15751)), null, StringTable.get(-25465));
         devButton.setParent(StringTable.get(-9498));
         devButton.setBounds(new Bounds(470, -30));
         devButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         this.canvas.addWidget(devButton);
      }

   }

   /**
    * Builds the top strip, 58 pixels tall, with the same edge, bar and corner pattern as
    * buildOverlay, and a full-width text pane; the pane gets its text only after it is on the
    * canvas.
    */
   public void buildTextBar(String text) {
      this.canvas.removeWidget(StringTable.get(-25336));
      this.canvas.removeWidget(StringTable.get(-9538));
      this.canvas.removeWidget(StringTable.get(-9523));
      Widget backdrop = new Backdrop(3000000, StringTable.get(-25336), this.loadSprite(StringTable.get(-25327)), 4, 1, 0, 0);
      backdrop.setParent(null);
      backdrop.setBounds(new Bounds(0, backdrop.getWidth() / 2, backdrop.getHeight() / 2, 1.0F, 0.0F, -1, false, new Rectangle(-backdrop.getWidth() / 2, -backdrop.getHeight() / 2, backdrop.getWidth(), 58)));
      this.canvas.addWidget(backdrop);
      Sprite edge = this.loadSprite(StringTable.get(-25293));
      this.addImage(3000000, edge, null, null, edge.getWidth(null) / 2, 58 + edge.getHeight(null) / 2, null);
      edge = this.loadSprite(StringTable.get(-25252));
      this.addImage(3000000, edge, null, null, this.canvas.getWidth() - edge.getWidth(null) / 2, 58 + edge.getHeight(null) / 2, null);
      Sprite[] barSprites = new Sprite[]{this.loadSprite(StringTable.get(-25210)), this.loadSprite(StringTable.get(-25210)), this.loadSprite(StringTable.get(-25210))};
      Widget bar = new ProgressBar(3000001, StringTable.get(-9538), barSprites, this.canvas.getWidth() - (edge.getWidth(null) << 1) + 24, 12);
      bar.setParent(null);
      bar.setBounds(new Bounds(bar.getWidth() / 2 + edge.getWidth(null) - 14, 58 + bar.getHeight() / 2));
      this.canvas.addWidget(bar);
      Sprite corner = this.loadSprite(StringTable.get(-25177));
      this.addImage(3000001, corner, null, null, corner.getWidth(null) / 2 - 4, corner.getHeight(null) / 2 - 2, null);
      this.addImage(3000001, corner, null, null, corner.getWidth(null) / 2 - 4, corner.getHeight(null) / 2 + 41, null);
      this.addImage(3000001, corner, null, null, this.canvas.getWidth() - corner.getWidth(null) / 2 + 3, corner.getHeight(null) / 2 - 2, null);
      this.addImage(3000001, corner, null, null, this.canvas.getWidth() - corner.getWidth(null) / 2 + 3, corner.getHeight(null) / 2 + 41, null);
      ScrollPane textPane = new ScrollPane(3000000, this.getContext(), this.canvas, StringTable.get(-9523), this.canvas.getWidth(), 58);
      textPane.setAlignment(2);
      textPane.setParent(null);
      textPane.setBounds(new Bounds(textPane.getWidth() / 2, textPane.getHeight() / 2));
      this.canvas.addWidget(textPane);
      textPane.setText(text);
   }

   /**
    * Adds an unnamed image at (x, y), relative to the named parent or top-level when parent is
    * null; a non-null command makes it clickable through the canvas listener.
    */
   private final void addImage(int depth, Sprite sprite, Sprite hoverSprite, String parent, int x, int y, String command) {
      ImageWidget widget = new ImageWidget(depth, sprite, hoverSprite, null, command);
      widget.setParent(parent);
      widget.setBounds(new Bounds(x, y));
      this.canvas.addWidget(widget);
   }

   /**
    * Needs a current lobby screen.
    */
   public void updateLobbyPlayers(List entries) {
      this.screen.onList(entries);
   }

   /**
    * Loads every seat's sprite up front so updateLabels later finds them in the cache.
    */
   public void setSeatEntries(Map seatEntries) {
      this.seatEntries = seatEntries;
      Iterator iterator = this.seatEntries.values().iterator();

      while(iterator.hasNext()) {
         SeatEntry seat = (SeatEntry)iterator.next();
         this.spriteFor(seat);
      }

   }

   public void updateLabels(List updates) {
      Iterator iterator = updates.iterator();

      while(iterator.hasNext()) {
         ItemUpdate update = (ItemUpdate)iterator.next();
         // An update at (-1, -1) removes the widget with that id. Any other position adds a
         // seat sprite at the isometric point, but only when the seat has a non-empty name.
         if(update.x == -1 && update.y == -1) {
            this.canvas.removeWidget(StringTable.get(-9550) + update.id);
         } else {
            // The seat byte is boxed to Byte here, matching the keys of seatEntries.
            SeatEntry seat = (SeatEntry)this.seatEntries.get(update.seat);
            if(seat != null && seat.name != null && !seat.name.equals("")) {
               Sprite sprite = this.spriteFor((SeatEntry)this.seatEntries.get(Byte.valueOf(update.seat)));
               if(sprite != null) {
                  // The widget name is a table prefix plus the update id, the same name the
                  // removal branch builds.
                  ImageWidget widget = new ImageWidget(1500004, StringTable.get(-9550) + update.id, sprite, null, null, null);
                  // Placed on the same named layer as the tile sprites of updateTileOwners, at
                  // toIso of the update's tile.
                  widget.setParent(StringTable.get(-25708));
                  Point2D.Double position = this.toIso(update.x, update.y);
                  widget.setBounds(new Bounds((int)position.x, (int)position.y));
                  this.canvas.addWidget(widget);
               }
            }
         }
      }
   }

   public void showNotice(byte type, String text) {
      if(type == 17) {
         // Type 17 goes only to the unit panels, whose last argument says whether no board is set.
         UnitPanels.openUnitPair(text, this, this.board == null);
      } else {
         if(this.screen != null) {
            // The lobby screen sees every other type before the board or the switch below handles
            // it.
            this.screen.onSelect(type, text);
         }

         if(this.board != null) {
            // While a board exists it handles every remaining type and the switch is skipped.
            this.board.showNotice(type, text);
         } else {
            switch(type) {
            case 1:
               this.handleRaw(text);
               break;
            case 10:
               // The flag must be set before dispose, because dispose makes AWT call windowClosed,
               // which reads it.
               this.keepNavigator = text.equals(StringTable.get(-9591));
               this.frame.dispose();
               break;
            case 11:
               // Needs a current screen and a text that parses as an int; other text throws
               // NumberFormatException.
               this.screen.onTick(Integer.parseInt(text));
               break;
            case 12:
               this.screen.onCommand(text);
               break;
            case 13:
               // Set before the screen leaves, so anything reading isLive during leave already
               // sees true.
               this.live = true;
               if(this.screen != null) {
                  this.screen.leave();
               }
               break;
            case 25:
               this.extendedMode = true;
               break;
            default:
               if(ClientContext.verbose) {
                  System.out.println(StringTable.get(-9581) + type);
               }
            }
         }
      }

   }

   /**
    * The text holds a byte event type, a long time and an optional third field, all split by the
    * same separator. A missing field or a non-numeric value throws a parse exception. A third
    * field equal to one table string sets the restart flag, and one with a given prefix is also shown as a
    * notice on a LobbyScreen2.
    */
   private final void handleRaw(String text) {
      byte type = Byte.parseByte(text.split(StringTable.get(16488))[0]);
      long time = Long.parseLong(text.split(StringTable.get(16488))[1]);
      if(text.split(StringTable.get(16488)).length > 2) {
         String extra = text.split(StringTable.get(16488))[2];
         this.changePhase(type, time, StringTable.get(-20789).equals(extra));
         // This runs after changePhase so a type -2 event has already put a LobbyScreen2 in place;
         // for other types the current screen must already be one.
         if(extra != null && (extra.startsWith(StringTable.get(-15111)) || extra.startsWith(StringTable.get(-13796))) && this.screen instanceof LobbyScreen2) {
            ((LobbyScreen2)this.screen).setMode(extra);
         }
      } else {
         this.changePhase(type, time, false);
      }

   }

   public void windowOpened(WindowEvent event) {
   }

   public void windowClosing(WindowEvent event) {
   }

   /**
    * Runs once after dispose. The board and screen are reset before the canvas is emptied; caches
    * are cleared and set to null, and the four listeners added in the constructor are removed.
    */
   public void windowClosed(WindowEvent event) {
      // The game client is closed first, before the screens are reset.
      this.gameClient.close();
      if(this.board != null) {
         this.board.reset();
         this.board = null;
      }

      if(this.screen != null) {
         this.screen.reset();
         this.screen = null;
      }

      // The resource cache is refreshed before it is cleared and dropped below.
      this.resourceCache.refreshAll();
      this.context.fireEvent(StringTable.get(-15180));
      this.navigator.getPanel().setTarget(null);
      // With keepNavigator set by notice type 10, the navigator outlives this window.
      if(!this.keepNavigator) {
         this.navigator.dispose();
      }

      this.active = false;
      this.canvas.removeAll();
      this.canvas.setEnabled(false);
      this.frame.removeAll();
      if(this.spriteCache != null) {
         this.spriteCache.clear();
         this.spriteCache = null;
      }

      if(this.unitData != null) {
         this.unitData.clear();
         this.unitData = null;
      }

      if(this.seatEntries != null) {
         this.seatEntries.clear();
         this.seatEntries = null;
      }

      if(this.resourceCache != null) {
         this.resourceCache.clear();
         this.resourceCache = null;
      }

      if(this.rows != null) {
         this.rows.clear();
         this.rows = null;
      }

      if(this.tileSprites != null) {
         this.tileSprites.clear();
         this.tileSprites = null;
      }

      this.context.removeListener(StringTable.get(-25744), this);
      this.context.removeListener(StringTable.get(-25842), this);
      this.context.removeListener(StringTable.get(-25794), this);
      this.context.removeListener(StringTable.get(4193), this);
   }

   public void windowIconified(WindowEvent event) {
   }

   public void windowDeiconified(WindowEvent event) {
   }

   public void windowActivated(WindowEvent event) {
   }

   public void windowDeactivated(WindowEvent event) {
   }

   /**
    * Updates a player with the same name in place, or adds a new one. Each UnitType carries
    * the same player values under the same names as UnitInfo: colorIndex, id, seat, level,
    * experience and experienceToNext (the experience still needed for the next level); all six
    * are copied.
    */
   public void updatePlayers(List types) {
      Iterator iterator = types.iterator();

      while(iterator.hasNext()) {
         UnitType type = (UnitType)iterator.next();
         boolean found = false;
         Iterator playerIterator = this.players.iterator();

         while(playerIterator.hasNext()) {
            UnitInfo player = (UnitInfo)playerIterator.next();
            if(player.name.equals(type.name)) {
               player.colorIndex = type.colorIndex;
               player.id = type.id;
               player.seat = type.seat;
               player.level = type.level;
               player.experience = type.experience;
               player.experienceToNext = type.experienceToNext;
               found = true;
               break;
            }
         }

         if(!found) {
            UnitInfo player = new UnitInfo(type.name);
            player.id = type.id;
            player.colorIndex = type.colorIndex;
            player.seat = type.seat;
            player.level = type.level;
            player.experience = type.experience;
            player.experienceToNext = type.experienceToNext;
            // Only new players are checked against localPlayerId; an existing player is updated in
            // place, which also reaches the cached local player when that object came from this
            // list.
            this.players.add(player);
            // A newly added player whose id equals localPlayerId becomes the local
            // player. Their values are copied into the cached local player object too.
            if(this.localPlayerId == type.id) {
               // With nothing cached yet, getLocalPlayer finds the player just added under the new
               // name, so these copies write the same values onto that object. A standalone local
               // player made earlier is not in the list and gets the values copied here.
               this.playerName = type.name;
               this.getLocalPlayer().id = type.id;
               this.getLocalPlayer().colorIndex = type.colorIndex;
               this.getLocalPlayer().seat = type.seat;
               this.getLocalPlayer().level = type.level;
               this.getLocalPlayer().experience = type.experience;
               this.getLocalPlayer().experienceToNext = type.experienceToNext;
            }
         }
      }

      if(this.board != null) {
         // The board's player header is rebuilt once after the whole batch.
         this.board.buildPlayerHeader();
      }

   }

   public GameCanvas getCanvas() {
      return this.canvas;
   }

   public String getPlayerName() {
      return this.playerName;
   }

   /**
    * Looks up the list on each call, unlike getLocalPlayer, which caches and may return an object
    * outside the list.
    */
   public UnitInfo getCurrentPlayer() {
      return this.findPlayer(this.playerName);
   }

   public byte getSeatCount() {
      return this.seatCount;
   }

   public GameClient getGameClient() {
      return this.gameClient;
   }

   public ProtocolMessage getMessageSource() {
      return this.messageSource;
   }

   public List getPlayers() {
      return this.players;
   }

   public Map getUnitDefinitions() {
      return this.unitData;
   }

   /**
    * The id is cut to a byte the same way setUnitDefinitions cut it; the map exists only after
    * setUnitDefinitions.
    */
   public EntityData getUnitData(int id) {
      return (EntityData)this.unitData.get(Byte.valueOf((byte)id));
   }

   public int getMaxPoints() {
      return this.maxPoints;
   }

   public int getMaxUnits() {
      return this.maxUnits;
   }

   public MapHeader getMapHeader() {
      return this.mapHeader;
   }

   /**
    * A name not yet in the list yields a new UnitInfo that is cached but not added to the list;
    * updatePlayers then copies values into it only when the new entry's id matches localPlayerId.
    */
   public UnitInfo getLocalPlayer() {
      if(this.localPlayer == null) {
         this.localPlayer = this.findPlayer(this.playerName);
         if(this.localPlayer == null) {
            this.localPlayer = new UnitInfo(this.playerName);
         }
      }

      return this.localPlayer;
   }

   public ClientContext getContext() {
      return this.context;
   }

   public boolean isOpen() {
      return this.live;
   }

   public GameHost getNavigator() {
      return this.navigator;
   }

   /**
    * Returns the first player whose name equals the argument, or null; a null argument matches no
    * one.
    */
   public UnitInfo findPlayer(String name) {
      Iterator iterator = this.players.iterator();

      UnitInfo player;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         player = (UnitInfo)iterator.next();
      } while(!player.name.equals(name));

      return player;
   }

   /**
    * The sender's name prefix is replaced with their palette colour and their seat number shown as
    * 1-based. Unknown senders get a fixed replacement. The result always starts with a fixed
    * prefix.
    */
   public String formatChatLine(String sender, String command, String text, int flags) {
      text = text.replaceAll(StringTable.get(-15324), StringTable.get(-15284));
      UnitInfo player = this.findPlayer(sender);
      String result;
      if(player != null) {
         result = text.replaceFirst(StringTable.get(2056) + Pattern.quote(player.name) + StringTable.get(-15281), this.rgbString(player.colorIndex) + StringTable.get(-15278) + (player.seat + 1) + StringTable.get(-15268));
      } else {
         result = text.replaceFirst(StringTable.get(1966), StringTable.get(-15244));
      }

      // Counts a line only for tracked senders while a board exists and when the command has none
      // of the three markers.
      if(this.context.isTracked(sender) && this.board != null && !command.contains(StringTable.get(-15225)) && !command.startsWith(StringTable.get(-15217)) && !command.startsWith(StringTable.get(-15207))) {
         ++this.pendingCount;
      }

      // The marker is tested on the command but removed from the formatted text.
      if(command.startsWith(StringTable.get(-15217))) {
         result = result.replaceAll(StringTable.get(-15217), "");
      }

      if(command.startsWith(StringTable.get(-15207))) {
         result = result.replaceAll(StringTable.get(-15207), "");
      }

      return StringTable.get(-15198) + result;
   }

   /**
    * Players are matched by their id field, not by name. Result rows and move owners pass that
    * value as their id.
    */
   public UnitInfo findPlayerById(int id) {
      Iterator iterator = this.players.iterator();

      UnitInfo player;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         player = (UnitInfo)iterator.next();
      } while(player.id != id);

      return player;
   }

   public NamedResourceCache getSoundCache() {
      return this.resourceCache;
   }

   public void updateUnitModifiers(List entries) {
      if(this.board != null) {
         this.board.updateUnitModifiers(entries);
      }

   }

   public void updateCities(List entries) {
      if(this.board != null) {
         this.board.updateCities(entries);
      }

   }

   /**
    * The first two commands dispose the frame, so windowClosed follows; the second opens a
    * navigator page first. Header commands sort with 1000 as the duration, where the initial sort
    * in showResults used 0.
    */
   public void actionPerformed(ActionEvent event) {
      if(event.getActionCommand().equals(StringTable.get(-25512))) {
         this.frame.dispose();
      } else if(event.getActionCommand().equals(StringTable.get(-25506))) {
         this.navigator.showPage(StringTable.get(-25488), false, true);
         this.frame.dispose();
      } else if(event.getActionCommand().equals(StringTable.get(-25465))) {
         this.getNavigator().showPage(StringTable.get(-25455), false, true);
      } else if(event.getActionCommand().equals(StringTable.get(-25446))) {
         this.sortByColumn(0, 1000);
      } else if(event.getActionCommand().equals(StringTable.get(-25436))) {
         this.sortByColumn(1, 1000);
      } else if(event.getActionCommand().equals(StringTable.get(-25427))) {
         this.sortByColumn(2, 1000);
      } else if(event.getActionCommand().equals(StringTable.get(-25418))) {
         this.sortByColumn(3, 1000);
      } else if(event.getActionCommand().equals(StringTable.get(-25407))) {
         // When the extra column is present, each later action maps one label index further to the
         // right, just as the labels were built in showResults.
         this.sortByColumn(3 + (this.hasExtraColumn?1:0), 1000);
      } else if(event.getActionCommand().equals(StringTable.get(-25400))) {
         this.sortByColumn(4 + (this.hasExtraColumn?1:0), 1000);
      } else if(event.getActionCommand().equals(StringTable.get(-25390))) {
         this.sortByColumn(5 + (this.hasExtraColumn?1:0), 1000);
      } else if(event.getActionCommand().equals(StringTable.get(-25379))) {
         this.sortByColumn(6 + (this.hasExtraColumn?1:0), 1000);
      } else if(event.getActionCommand().equals(StringTable.get(-25368))) {
         this.sortByColumn(7 + (this.hasExtraColumn?1:0), 1000);
      } else {
         // Any other command, such as a selection on a tile, goes to the unit panels.
         UnitPanels.handleSelectionEvent(event, this, false);
      }

   }

   // Sorting the same column twice in a row reverses the order.
   private final void sortByColumn(int column, int duration) {
      // Example: asking for column 5 sorts normally and sets sortedColumn to 5; asking again
      // reverses and sets it to -1; a third time sorts normally again.
      boolean reversed = this.sortedColumn == column;
      this.sortedColumn = reversed?-1:column;
      // Stable sort, so rows equal in this column keep their previous relative order.
      Collections.sort(this.rows, new ColumnComparator(column));
      if(reversed) {
         Collections.reverse(this.rows);
      }

      // Lays the rows out from x 10, starting 36 pixels below the header.
      this.canvas.arrangeGrid(this.rows, 10, this.headerY + 36, 3, 0, duration, false);
      ButtonRow header = (ButtonRow)this.canvas.findWidget(StringTable.get(-25601));
      // Needs the header built by showResults; the arrow points down for a normal sort and up for
      // a reversed one.
      header.setArrowIndex(column);
      header.setArrowDown(!reversed);
      this.canvas.repaint();
   }

   public void setChatText(String chatText) {
      this.chatText = chatText;
   }

   public String getChatText() {
      return this.chatText;
   }

   /**
    * Adds or refreshes one tile sprite per move, keyed by its coordinates.
    */
   public void updateTileOwners(List moves) {
      Iterator iterator = moves.iterator();

      while(iterator.hasNext()) {
         MoveUpdate move = (MoveUpdate)iterator.next();
         // The key joins x and y with a table separator, so tile (3, 12) and tile (31, 2) get
         // different keys.
         String key = move.x + StringTable.get(1966) + move.y;
         UnitInfo owner = this.findPlayerById(move.ownerId);
         StaticSprite tileSprite;
         if(this.tileSprites.containsKey(key)) {
            tileSprite = (StaticSprite)this.tileSprites.get(key);
            // A tile owned by a player in the local player's seat is drawn from the cached local
            // player object. Any other tile is drawn from its owner, which may be null.
            if(owner != null && owner.seat == this.localPlayer.seat) {
               tileSprite.refresh(this.localPlayer, this.context);
            } else {
               tileSprite.refresh(owner, this.context);
            }
         } else {
            Point2D.Double position = this.toIso(move.x, move.y);
            tileSprite = new StaticSprite(1999999, StringTable.get(-25736) + move.x + StringTable.get(1966) + move.y, this.context);
            // The listener carries the owner id known when the tile is first seen; later moves on
            // this tile only refresh the sprite.
            SelectionListener listener = new SelectionListener(2000006, StringTable.get(-25724) + move.x + StringTable.get(1966) + move.y, move.ownerId, (byte)0, false, this, SelectionListener.Kind.UNIT);
            listener.setParent(tileSprite.getName());
            listener.setBounds(new Bounds(0, 0));
            tileSprite.setListener(listener);
            // A tile in the local player's seat is drawn from the cached local player, so
            // cachedLocal must be set; otherwise the owner, possibly null, is used.
            if(owner != null && owner.seat == this.localPlayer.seat) {
               tileSprite.refresh(this.localPlayer, this.context);
            } else {
               tileSprite.refresh(owner, this.context);
            }

            tileSprite.setParent(StringTable.get(-25708));
            tileSprite.setBounds(new Bounds((int)position.x, (int)position.y));
            this.canvas.addWidget(tileSprite);
            this.canvas.addWidget(listener);
            this.tileSprites.put(key, tileSprite);
         }
      }

   }

   public Frame getFrame() {
      return this.frame;
   }

   public boolean handleCommand(String listenerKey, String argument, String input, Frame owner) {
      if(listenerKey.equals(StringTable.get(-25842))) {
         ProtocolMessage message;
         // One argument sends a message carrying -7 and a child with two zero fields; any other
         // argument is sent along with the player's name.
         if(argument.equals(StringTable.get(-25837))) {
            message = this.getMessageSource().createMessage(StringTable.get(-25832));
            message.putInt(StringTable.get(-26873), -7);
            // The child is read, filled and put back under the same key before sending.
            ProtocolMessage details = message.getChild(StringTable.get(-31268));
            details.putInt(StringTable.get(-31255), 0);
            details.putInt(StringTable.get(-31244), 0);
            message.putChild(StringTable.get(-31268), details);
            this.getGameClient().send(message);
         } else {
            message = this.messageSource.createMessage(StringTable.get(-25825));
            message.putString(StringTable.get(35), this.context.getPlayerName());
            message.putString(StringTable.get(1), argument);
            this.getGameClient().send(message);
         }

         return true;
      } else {
         // For the other keys only input starting with one table prefix, compared in lower case,
         // is handled; everything else returns false.
         if(input.toLowerCase().startsWith(StringTable.get(-25809))) {
            if(listenerKey.equals(StringTable.get(-25794)) || listenerKey.equals(StringTable.get(4193))) {
               // For these two keys only a table text goes to the chat panel and nothing is sent.
               this.navigator.getPanel().setText(StringTable.get(-25789));
               return true;
            }

            if(listenerKey.equals(StringTable.get(-25744))) {
               // Same message shape as above, with -11 instead of -7.
               ProtocolMessage message = this.getMessageSource().createMessage(StringTable.get(-25832));
               message.putInt(StringTable.get(-26873), -11);
               ProtocolMessage details = message.getChild(StringTable.get(-31268));
               details.putInt(StringTable.get(-31255), 0);
               details.putInt(StringTable.get(-31244), 0);
               message.putChild(StringTable.get(-31268), details);
               this.getGameClient().send(message);
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Frames the canvas with four bars: top and bottom built from three sprites, left and right
    * from one sprite repeated three times, the side bars 20 pixels shorter than the canvas and
    * offset by 10.
    */
   public void buildHud() {
      Sprite[] sprites = new Sprite[3];
      sprites[0] = this.loadSprite(StringTable.get(-25990));
      sprites[1] = this.loadSprite(StringTable.get(-25953));
      sprites[2] = this.loadSprite(StringTable.get(-25916));
      Widget bottomBar = new ProgressBar(3000010, null, sprites, this.canvas.getWidth(), sprites[0].getWidth(null));
      bottomBar.setParent(null);
      bottomBar.setBounds(new Bounds(bottomBar.getWidth() / 2, this.canvas.getSize().height - bottomBar.getHeight() / 2 - 1));
      this.canvas.addWidget(bottomBar);
      Widget topBar = new ProgressBar(3000010, null, sprites, this.canvas.getWidth(), sprites[0].getHeight(null));
      topBar.setParent(null);
      topBar.setBounds(new Bounds(0, topBar.getWidth() / 2, topBar.getHeight() / 2 + 1, 1.0F, 0.5F, -1, false));
      this.canvas.addWidget(topBar);
      sprites[0] = this.loadSprite(StringTable.get(-25879));
      sprites[1] = this.loadSprite(StringTable.get(-25879));
      sprites[2] = this.loadSprite(StringTable.get(-25879));
      Widget leftBar = new ProgressBar(3000010, null, sprites, sprites[0].getWidth(null), this.canvas.getSize().height - 20, true);
      leftBar.setParent(null);
      leftBar.setBounds(new Bounds(0, leftBar.getWidth() / 2, leftBar.getHeight() / 2 + 10, 1.0F, 0.0F, -1, false));
      this.canvas.addWidget(leftBar);
      Widget rightBar = new ProgressBar(3000010, null, sprites, sprites[0].getWidth(null), this.canvas.getSize().height - 20, true);
      rightBar.setParent(null);
      rightBar.setBounds(new Bounds(0, this.canvas.getWidth() - rightBar.getWidth() / 2, rightBar.getHeight() / 2 + 10, 1.0F, 0.5F, -1, false));
      this.canvas.addWidget(rightBar);
   }

   public int getPendingCount() {
      return this.pendingCount;
   }

   /**
    * Never goes below zero.
    */
   public void decrementPending() {
      if(this.pendingCount > 0) {
         --this.pendingCount;
      }

   }

   /**
    * Replaces every earlier modifier; a key appearing twice keeps the last entry.
    */
   public void setModifiers(List entries) {
      this.modifiers = new HashMap();
      Iterator iterator = entries.iterator();

      while(iterator.hasNext()) {
         Modifier modifier = (Modifier)iterator.next();
         this.modifiers.put(modifier.key, modifier);
      }

   }

   public Map getModifiers() {
      return this.modifiers;
   }

   /**
    * Returns the index of the last threshold the value reaches. Example: 25 reaches 0, 6, 12 and
    * 20 but not 30, so tier becomes 4 and 3 is returned. Values of 60 or more return 7, and any
    * negative value returns -1.
    */
   public static int tierFor(int value) {
      int tier = 0;

      for(int index = 0; index < TIER_THRESHOLDS.length && value >= TIER_THRESHOLDS[index]; ++index) {
         tier = index + 1;
      }

      return tier - 1;
   }

   public boolean isExtendedMode() {
      return this.extendedMode;
   }

   /**
    * Replaces every earlier group; a type appearing twice keeps the last entry.
    */
   public void setTerrainGroups(List entries) {
      this.terrainGroups = new HashMap();
      Iterator iterator = entries.iterator();

      while(iterator.hasNext()) {
         TypedGroup group = (TypedGroup)iterator.next();
         this.terrainGroups.put(group.type, group);
      }

   }

   /**
    * Returns null until setTerrainGroups has run at least once, and also for types that were never
    * added.
    */
   public TypedGroup getTerrainGroup(byte type) {
      return this.terrainGroups == null?null:(TypedGroup)this.terrainGroups.get(type);
   }

   public void setItemGroups(List entries) {
      this.itemGroups = new HashMap();
      Iterator iterator = entries.iterator();

      while(iterator.hasNext()) {
         ItemGroup group = (ItemGroup)iterator.next();
         this.itemGroups.put(group.type, group);
      }

   }

   /**
    * Like getTerrainGroup: null before setItemGroups has run and for unknown types.
    */
   public ItemGroup getItemGroup(byte type) {
      return this.itemGroups == null?null:(ItemGroup)this.itemGroups.get(type);
   }

   /**
    * Sorts result rows by the label text in one column. The sort is ascending for columns 0, 2 and
    * the last stat column (7, or 8 with the extra column) and descending for every other column.
    */
   private class ColumnComparator implements Comparator {
      private int column;
      private boolean descending = false;

      public ColumnComparator(int column) {
         super();
         this.column = column;
         // Without the extra column, 0, 2 and 7 sort ascending; with it, 0, 2 and 8 do. Everything
         // else, including the extra column itself at 3, sorts descending.
         this.descending = column != 2 && column != 7 + (Game.this.hasExtraColumn?1:0) && column != 0;
      }

      public int compareRows(ButtonRow first, ButtonRow second) {
         int result = 0;
         String left = first.getLabels()[this.column];
         String right = second.getLabels()[this.column];
         // Equal labels compare as 0 before any parsing.
         if(left == right || left != null && left.equals(right)) {
            result = 0;
         } else {
            // A label matching one table pattern is compared using only the text after its first
            // separator.
            left = left.matches(StringTable.get(-7844))?left.split(StringTable.get(1966), 2)[1]:left;
            right = right.matches(StringTable.get(-7844))?right.split(StringTable.get(1966), 2)[1]:right;
            // When both labels match the second pattern they are parsed with new Integer and
            // compared by value, so 9 sorts before 10, while plain string order puts 10 first.
            if(left.matches(StringTable.get(-20761)) && right.matches(StringTable.get(-20761))) {
               result = (new Integer(left)).compareTo(new Integer(right));
            } else {
               result = left.compareTo(right);
            }
         }

         // Negating the result turns the ascending comparison into a descending one.
         return this.descending?-result:result;
      }

      /**
       * Bridges the raw Comparator used by Collections.sort; every element must be a ButtonRow or
       * the cast throws.
       */
      public int compare(Object first, Object second) {
         return this.compareRows((ButtonRow)first, (ButtonRow)second);
      }
   }
}
