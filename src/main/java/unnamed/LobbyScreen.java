/*
 * Seat-selection screen: players take seats, pick a colour and mark themselves ready, and watch
 * requests are approved or refused. enter builds the canvas groups, title, text bar and one
 * PlayerRowPanel per seat, or a single shared panel in compact layout. onList merges server player
 * updates into the session's player list and seats each player; refreshSeats then moves buttons
 * and colour icons onto the right panels, and refreshColorMarks marks the colours other players
 * hold. Clicks return through actionPerformed as action commands made of a prefix, a separator and
 * a value, and become protocol messages. update detaches the listeners and empties the canvas.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LobbyScreen extends GameScreen implements ActionListener, MouseMotionListener {
   // relative (x, y) seat panel positions, indexed by seat count - 2
   private float[][][] seatLayouts;
   /**
    * Session canvas holding every widget of this screen; set in buildUi and emptied in update.
    */
   private Container panel;
   /**
    * One list of player names per entry in seatPanels, at the same index; in compact layout both
    * hold a single entry and every seat maps to index 0.
    */
   private List seatOccupants;
   /**
    * Names that asked to watch, in arrival order and without duplicates.
    */
   private List watchQueue;
   /**
    * Watcher box widgets now on screen, capped at three by onCommand and setWatcherStatus;
    * refreshWatchers lays them out in this order.
    */
   private List watcherBoxes;
   private List seatPanels;
   /**
    * True when buildUi chose a single shared seat panel; seat indices then all map to list and
    * panel 0.
    */
   private boolean compactLayout = false;
   private boolean leaveSeatButtonShown = false;
   /**
    * Colour indices marked as held by other players at the last refreshColorMarks; actionPerformed
    * reads it to choose the sound after a colour pick.
    */
   private Set takenColors;
   /**
    * Tracks whether mouseMoved last set the hand cursor, so the default cursor is restored only
    * once when the pointer leaves all widgets.
    */
   private boolean cursorIsHand;
   /**
    * True in compact layout or on two-player maps; it drops one segment from the text bar built in
    * buildUi.
    */
   private boolean twoPlayerMode = false;
   private boolean soundOn = true;
   /**
    * Set when the map name starts with a fixed prefix; read only by the seat-panel branch test in
    * buildSeats.
    */
   private boolean specialMap = false;

   public LobbyScreen() {
      // Layouts for 2 to 5 seats, chosen by seatCount - 2; x is a fraction of canvas width and y a
      // fraction of a 362-pixel band starting at y 118. The 3-seat layout puts seat 0 at the left
      // middle and seats 1 and 2 stacked on the right.
      this.seatLayouts = new float[][][]{{new float[]{0.25F, 0.5F}, {0.75F, 0.5F}}, {
         new float[]{0.25F, 0.5F}, {0.75F, 0.25F}, {
            0.75F, 0.75F
         }}, 
         {new float[]{0.25F, 0.3F}, {
         0.25F, 0.7F}, new float[]{0.75F, 0.3F}, {
         0.75F, 0.7F
      }}, {new float[]{0.25F, 0.3F}, {
         0.25F, 0.7F}, {
         0.75F, 0.17F
      }, {
         0.75F, 0.5F
      }, {
         0.75F, 0.83F
      }}};
      this.takenColors = new HashSet();
      this.soundOn = true;
   }

   @Override
   public void enter(Game game) {
      // The game becomes the session every other method reads; the watch lists are replaced on
      // each entry, so buildUi starts with no watch requests.
      super.session = game;
      this.watchQueue = new ArrayList();
      this.watcherBoxes = new ArrayList();
      this.buildUi();
   }

   @Override
   public void onSelect(byte player, String widgetName) {
   }

   @Override
   public void update() {
      super.session.getContext().fireEvent(StringTable.get(-15180));
      // Undoes what buildUi attached: the widget listener, this mouse-motion listener and any hand
      // cursor, then removes all widgets.
      this.panel.setListener(null);
      this.panel.removeMouseMotionListener(this);
      this.panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      this.panel.removeAll();
   }

   private final void buildUi() {
      super.session.reset();
      // Compact layout is chosen for a single seat, or when seats equal players on a map not made
      // for two. Example: 4 players in 4 seats gives compact; 4 players in 2 seats, or 2 players
      // in 2 seats, does not.
      if (super.session.getSeatCount() == super.session.getMapHeader().numPlayers && super.session.getMapHeader().numPlayers != 2 || super.session.getSeatCount() == 1) {
         this.compactLayout = true;
      }

      if (this.compactLayout || super.session.getMapHeader().numPlayers == 2) {
         this.twoPlayerMode = true;
      }

      if (super.session.getMapHeader().mapName.startsWith(StringTable.get(18273))) {
         this.specialMap = true;
      }

      this.panel = super.session.getCanvas();
      this.panel.removeAll();
      this.panel.setListener(this);
      this.panel.addMouseMotionListener(this);
      // A root group at the origin parents the title, seat panels, timer and leave-seat button; a
      // child group offset by (30, 20) holds the watcher boxes.
      this.panel.addGroup(StringTable.get(-15127));
      this.panel.findWidget(StringTable.get(-15127)).setBounds(new Bounds(0, 0));
      this.panel.addChildGroup(StringTable.get(-8771), StringTable.get(-15127));
      this.panel.findWidget(StringTable.get(-8771)).setBounds(new Bounds(30, 20));
      super.session.startScreen();
      ((ScrollPane)this.panel.findWidget(StringTable.get(-14424))).scrollToTop();
      this.showMessage(this.panel);
      super.session.buildOverlay(StringTable.get(-16380));
      super.session.buildChat();
      // The text bar is concatenated from fixed strings, leaving one of them out in two-player
      // mode.
      super.session.buildTextBar((new StringBuilder(StringTable.get(-8135))).append(this.twoPlayerMode ? "" : StringTable.get(-8061)).append(StringTable.get(-8029)).append(StringTable.get(-8023)).append(StringTable.get(-7974)).toString());
      // The title is built here only in live sessions; leave builds it unconditionally.
      if (super.session.isLive()) {
         this.buildTitle();
      }

      // Seats are built last, once the root group they are parented to exists.
      this.buildSeats();
   }

   private final void buildSeats() {
      this.seatPanels = new ArrayList();
      this.seatOccupants = new ArrayList();
      if (this.compactLayout && (super.session.getMapHeader().numPlayers != 2 || this.specialMap || super.session.getSeatCount() == 1)) {
         // One panel holds all of the map's players and is named without a seat number, which is
         // the name seatPlayer looks up in compact layout; it is centred horizontally at y 299.
         PlayerRowPanel playerPanel = new PlayerRowPanel(3000000, StringTable.get(-8461), super.session.getMapHeader().numPlayers, false, super.session.getContext());
         playerPanel.setParent(StringTable.get(-15127));
         playerPanel.setBounds(new Bounds(this.panel.getWidth() / 2, 299));
         this.panel.addWidget(playerPanel);
         this.seatOccupants.add(new ArrayList());
         this.seatPanels.add(playerPanel);
      } else {
         // Players are split per panel by integer division; e.g. 4 players over 2 seats gives 2
         // rows per panel.
         int playersPerSeat = super.session.getMapHeader().numPlayers / super.session.getSeatCount();

         for(int i = 0; i < super.session.getSeatCount(); ++i) {
            PlayerRowPanel playerPanel = new PlayerRowPanel(3000000, (new StringBuilder(StringTable.get(-8461))).append(i + 1).toString(), playersPerSeat, super.session.getMapHeader().numPlayers != 2, super.session.getContext());
            playerPanel.setParent(StringTable.get(-15127));
            // Example: with an 800-pixel-wide canvas and 3 seats, seat 1 uses (0.75, 0.25) and
            // lands at x 600, y 118 + (int)(362 * 0.25) = 208.
            playerPanel.setBounds(new Bounds((int)(this.panel.getWidth() * this.seatLayouts[super.session.getSeatCount() - 2][i][0]), 118 + (int)(362.0F * this.seatLayouts[super.session.getSeatCount() - 2][i][1])));
            this.panel.addWidget(playerPanel);
            this.seatPanels.add(playerPanel);
            if (super.session.getMapHeader().numPlayers != 2) {
               // Panel and label names carry the 1-based seat number, but the label's action
               // command ends in the 0-based index, which actionPerformed parses and passes to
               // sendSit.
               LabelBox seatLabel = new LabelBox(3000000, (new StringBuilder(StringTable.get(-8141))).append(i + 1).toString(), StringTable.get(-14101), StringTable.get(-16396), 37, 9, (new StringBuilder(StringTable.get(-21078))).append(i + 1).toString(), 16, Color.WHITE, Color.BLACK, (new StringBuilder(StringTable.get(-8254))).append(StringTable.get(1966)).append(i).toString());
               seatLabel.setParent(playerPanel.getName());
               // The label sits near the top edge of its panel: half the panel height up, then
               // down by the label height less 3.
               seatLabel.setBounds(new Bounds(0, -playerPanel.getHeight() / 2 + seatLabel.getHeight() - 3));
               this.panel.addWidget(seatLabel);
            }

            // An empty occupant list is added for every panel, keeping seatOccupants aligned with
            // seatPanels.
            this.seatOccupants.add(new ArrayList());
         }
      }

   }

   private final void buildTitle() {
      Widget title = new Tooltip(2999999, StringTable.get(-8164), 1028, 256, TextUtil.format(StringTable.get(-8155), -1, StringTable.get(-16035)));
      title.setParent(StringTable.get(-15127));
      title.setBounds(new Bounds(title.getWidth() / 2 - 10, 21));
      this.panel.addWidget(title);
   }

   public void actionPerformed(ActionEvent e) {
      // The sound toggle swaps the source button's sprites; when it is off, no sound is played
      // for the actions below.
      if (e.getActionCommand().equals(StringTable.get(12974))) {
         if (this.soundOn) {
            this.soundOn = false;
            ((ImageWidget)e.getSource()).setImage(super.session.loadSprite(StringTable.get(-22386)));
            ((ImageWidget)e.getSource()).setHoverImage(super.session.loadSprite(StringTable.get(-22356)));
         } else {
            this.soundOn = true;
            ((ImageWidget)e.getSource()).setImage(super.session.loadSprite(StringTable.get(-22320)));
            ((ImageWidget)e.getSource()).setHoverImage(super.session.loadSprite(StringTable.get(-22291)));
         }
      }

      String sound;
      sound = null;
      // Commands carrying a value are split on a fixed separator and element 1 taken; a missing
      // separator throws ArrayIndexOutOfBoundsException, and a non-numeric seat throws
      // NumberFormatException.
      if (e.getActionCommand().startsWith(StringTable.get(-8254))) {
         this.sendSit(Integer.parseInt(e.getActionCommand().split(StringTable.get(1966))[1]));
         sound = StringTable.get(-8249);
      } else if (e.getActionCommand().equals(StringTable.get(-25465))) {
         // Opens a navigator page; no message is sent and no sound is chosen.
         super.session.getNavigator().showPage(StringTable.get(-25455), false, true);
      } else if (e.getActionCommand().equals(StringTable.get(-14574))) {
         this.sendReady();
         sound = StringTable.get(-8249);
      } else if (e.getActionCommand().startsWith(StringTable.get(-8230))) {
         // The colour is parsed as a byte, matching the colour icon commands that seatPlayer
         // builds from the palette index.
         byte color = Byte.parseByte(e.getActionCommand().split(StringTable.get(1966))[1]);
         // A colour change is sent only when it differs from the local player's current colorIndex;
         // otherwise no message or sound follows.
         if (color != super.session.getLocalPlayer().colorIndex) {
            this.sendColorChange(color);
            // takenColors is rebuilt by refreshColorMarks, so this choice reflects the most
            // recent refresh.
            if (this.takenColors.contains(color)) {
               sound = StringTable.get(-8224);
            } else {
               sound = StringTable.get(-8208);
            }
         }
      } else if (e.getActionCommand().startsWith(StringTable.get(-8562))) {
         // The approve button of a watcher box carries the allow command and the box itself the
         // refuse command; both are built in addWatcherBox.
         this.setWatcherStatus(e.getActionCommand().split(StringTable.get(1966))[1], true);
         sound = StringTable.get(-8208);
      } else if (e.getActionCommand().startsWith(StringTable.get(-8189))) {
         this.setWatcherStatus(e.getActionCommand().split(StringTable.get(1966))[1], false);
         sound = StringTable.get(-8181);
      } else if (e.getActionCommand().startsWith(StringTable.get(-8935))) {
         // Player buttons from addPlayer and leave carry this prefix with the player's name, so
         // clicking one sends a name-change message with that name.
         this.sendNameChange(e.getActionCommand().split(StringTable.get(1966))[1]);
         sound = StringTable.get(-8181);
      } else if (e.getActionCommand().equals(StringTable.get(-8456))) {
         this.sendLeaveSeat();
         sound = StringTable.get(-8249);
      } else {
         // Any other command goes to the shared selection handler, with no sound.
         UnitPanels.handleSelectionEvent(e, super.session, true);
      }

      // The sound name is appended to a fixed path prefix and fetched through the session's sound
      // cache.
      if (sound != null && this.soundOn) {
         this.panel.playSound(super.session.getSoundCache().getOrCreate((new StringBuilder(StringTable.get(-22060))).append(sound).toString()), 0, null);
      }

   }

   private final void sendNameChange(String name) {
      // Uses its own message type with only the name field set, unlike the seat commands below.
      ProtocolMessage msg = super.session.getMessageSource().createMessage(StringTable.get(-8268));
      msg.putString(StringTable.get(35), name);
      super.session.getGameClient().send(msg);
   }

   /**
    * Sit, ready, colour change and leave seat share one message shape and differ only in the code
    * (-1, -3, -4, -5) and the value in the child; sit carries the seat index.
    */
   private final void sendSit(int seat) {
      ProtocolMessage command = super.session.getMessageSource().createMessage(StringTable.get(-25832));
      command.putInt(StringTable.get(-26873), -1);
      // The child is taken from the new command, filled, and stored back under the same key before
      // sending.
      ProtocolMessage select = command.getChild(StringTable.get(-31268));
      select.putInt(StringTable.get(-31255), seat);
      select.putInt(StringTable.get(-31244), 0);
      command.putChild(StringTable.get(-31268), select);
      super.session.getGameClient().send(command);
   }

   private final void sendReady() {
      ProtocolMessage command = super.session.getMessageSource().createMessage(StringTable.get(-25832));
      command.putInt(StringTable.get(-26873), -3);
      ProtocolMessage select = command.getChild(StringTable.get(-31268));
      select.putInt(StringTable.get(-31255), 0);
      select.putInt(StringTable.get(-31244), 0);
      command.putChild(StringTable.get(-31268), select);
      super.session.getGameClient().send(command);
   }

   private final void sendLeaveSeat() {
      ProtocolMessage command = super.session.getMessageSource().createMessage(StringTable.get(-25832));
      command.putInt(StringTable.get(-26873), -5);
      ProtocolMessage select = command.getChild(StringTable.get(-31268));
      select.putInt(StringTable.get(-31255), 0);
      select.putInt(StringTable.get(-31244), 0);
      command.putChild(StringTable.get(-31268), select);
      super.session.getGameClient().send(command);
   }

   private final void sendColorChange(byte color) {
      ProtocolMessage command = super.session.getMessageSource().createMessage(StringTable.get(-25832));
      command.putInt(StringTable.get(-26873), -4);
      ProtocolMessage select = command.getChild(StringTable.get(-31268));
      select.putInt(StringTable.get(-31255), color);
      select.putInt(StringTable.get(-31244), 0);
      command.putChild(StringTable.get(-31268), select);
      super.session.getGameClient().send(command);
   }

   @Override
   public void onList(List playerData) {
      // Entries with seat -1 are removals; the rest update an existing player matched by name or
      // create one, then seat it.
      for (UnitInfo player : (List<UnitInfo>) playerData) {
         if (player.seat != -1) {
            boolean foundExisting = false;

            for (UnitInfo existing : (List<UnitInfo>) super.session.getPlayers()) {
               // Players are matched by name only; the first match is updated and the scan stops.
               if (existing.name.equals(player.name)) {
                  existing.items = player.items;
                  existing.active = player.active;
                  existing.colorIndex = player.colorIndex;
                  existing.count = player.count;
                  existing.level = player.level;
                  existing.experience = player.experience;
                  existing.experienceToNext = player.experienceToNext;
                  // seatPlayer compares the old seat with the new one, so the player's own seat
                  // field must not be overwritten beforehand.
                  this.seatPlayer(existing, player.seat);
                  foundExisting = true;
                  break;
               }
            }

            if (!foundExisting) {
               // A new player starts unseated (its seat not copied), so addPlayer's seatPlayer call
               // does nothing and the later call with player.seat does the seating.
               UnitInfo existing = new UnitInfo(player.name);
               existing.items = player.items;
               existing.active = player.active;
               existing.colorIndex = player.colorIndex;
               existing.count = player.count;
               existing.level = player.level;
               existing.experience = player.experience;
               existing.experienceToNext = player.experienceToNext;
               // The new record joins the session list before addPlayer runs, so addPlayer's
               // player-count check already includes it.
               super.session.getPlayers().add(existing);
               this.addPlayer(existing);
               this.seatPlayer(existing, player.seat);
            }
         } else {
            // A removal entry still reaches the local-player block below when it names the local
            // player.
            this.removePlayer(player);
         }

         // The local player's record takes every field, including seat and id, which are not
         // copied onto ordinary players.
         if (player.name.equals(super.session.getPlayerName())) {
            super.session.getLocalPlayer().items = player.items;
            super.session.getLocalPlayer().colorIndex = player.colorIndex;
            super.session.getLocalPlayer().active = player.active;
            super.session.getLocalPlayer().seat = player.seat;
            super.session.getLocalPlayer().count = player.count;
            super.session.getLocalPlayer().id = player.id;
            super.session.getLocalPlayer().level = player.level;
            super.session.getLocalPlayer().experience = player.experience;
            super.session.getLocalPlayer().experienceToNext = player.experienceToNext;
            // Once the server reports the local player active, the ready button is relabelled and
            // disabled.
            if (player.active) {
               LabelBox readyButton = (LabelBox)this.panel.findWidget(StringTable.get(-14574));
               readyButton.setText(StringTable.get(-22219));
               readyButton.setEnabled(false);
            }
         }
      }

      boolean readyToSend = true;
      if (this.leaveSeatButtonShown) {
         for (UnitInfo unit : (List<UnitInfo>) super.session.getPlayers()) {
            readyToSend &= unit.active;
         }
      }

      // Seat and colour positions are refreshed once, after every entry in the batch has been
      // applied.
      this.refreshSeats();
   }

   private final void removePlayer(UnitInfo player) {
      for(int i = 0; i < super.session.getPlayers().size(); ++i) {
         if (((UnitInfo)super.session.getPlayers().get(i)).name.equals(player.name)) {
            int p = ((UnitInfo)super.session.getPlayers().get(i)).seat;
            // A negative seat means unseated, so there are no seat lists to clear.
            if (p >= 0) {
               ((List)this.seatOccupants.get(this.compactLayout ? 0 : p)).remove(player.name);
               ((PlayerRowPanel)this.seatPanels.get(this.compactLayout ? 0 : p)).removeItem((UnitInfo)super.session.getPlayers().get(i));
            }

            // The removed widget name matches the player button created in addPlayer and leave.
            this.panel.removeWidget((new StringBuilder(String.valueOf(player.name))).append(StringTable.get(-8935)).toString());
            this.panel.repaint();
            super.session.getPlayers().remove(i);
         }
      }

   }

   private final void seatPlayer(UnitInfo player, int seat) {
      // A negative target seat or the seat already held leaves everything unchanged, so repeated
      // updates with the same seat do nothing.
      if (seat >= 0 && player.seat != seat) {
         if (player.seat >= 0) {
            ((List)this.seatOccupants.get(this.compactLayout ? 0 : player.seat)).remove(player.name);
            ((PlayerRowPanel)this.seatPanels.get(this.compactLayout ? 0 : player.seat)).removeItem(player);
         } else if (player.name.equals(super.session.getPlayerName())) {
            // Reached only when the local player goes from unseated to a seat: the colour picker
            // is built once, on the target panel, whose name carries the 1-based seat number or
            // none in compact layout. Later moves leave the icons for refreshSeats to reparent.
            PlayerRowPanel playerPanel = (PlayerRowPanel)this.panel.findWidget((new StringBuilder(StringTable.get(-8461))).append(this.compactLayout ? "" : seat + 1).toString());
            if (playerPanel != null) {
               Sprite selectStrip = super.session.loadSprite(StringTable.get(-8442));
               Sprite background = super.session.loadSprite(StringTable.get(-8401));

               // One icon per palette entry; its action command ends in the palette index, which
               // actionPerformed reads as the chosen colour.
               for(int i = 0; i < BoardView.palette.length; ++i) {
                  Sprite sprite = super.session.loadSprite((new StringBuilder(StringTable.get(-8360))).append(i).append(StringTable.get(4406)).toString());
                  ImageWidget icon = new ImageWidget(3000000, (new StringBuilder(String.valueOf(super.session.getPlayerName()))).append(StringTable.get(-8525)).append(i).toString(), sprite, null, null, (new StringBuilder(StringTable.get(-8230))).append(StringTable.get(1966)).append(i).toString());
                  icon.setParent(playerPanel.getName());
                  int xOffset = playerPanel.getWidth() / 2 - BoardView.palette.length * 13 + 2;
                  // Icons run in 13-pixel steps on the local player's row, 26 pixels per row plus
                  // 43 when a seat label sits above. Example: panel 400 by 200, 8 palette entries,
                  // labelled seat, row 1: xOffset = 200 - 104 + 2 = 98, icon 3 at x 98 + 39 + 2 =
                  // 139, y = -100 + 43 + 26 + 26 = -5. The row is read before addItem below adds
                  // the player; refreshSeats computes it again.
                  int yOffset = -playerPanel.getHeight() / 2 + (!this.compactLayout && super.session.getMapHeader().numPlayers != 2 ? 43 : 0) + playerPanel.indexOfItem(super.session.getLocalPlayer()) * 26 + 26;
                  icon.setBounds(new Bounds(xOffset + i * 13 + 2, yOffset));
                  this.panel.addWidget(icon);
                  // Each icon gets a background child at (0, 0) with a hover strip.
                  ImageWidget iconBack = new ImageWidget(3000001, (new StringBuilder(String.valueOf(super.session.getPlayerName()))).append(StringTable.get(-8324)).append(i).toString(), background, selectStrip, null, null);
                  iconBack.setParent(icon.getName());
                  iconBack.setBounds(new Bounds(0, 0));
                  this.panel.addWidget(iconBack);
               }

               // A single overlay with a fixed name is created without a parent; refreshColorMarks
               // attaches it to the icon of the local player's colour.
               ImageWidget overlay = new ImageWidget(3000002, StringTable.get(-8469), super.session.loadSprite(StringTable.get(-8312)), null, null, null);
               this.panel.addWidget(overlay);
            }
         }

         ((List)this.seatOccupants.get(this.compactLayout ? 0 : seat)).add(player.name);
         ((PlayerRowPanel)this.seatPanels.get(this.compactLayout ? 0 : seat)).addItem(player);
         // The seat is set last, because the removal above reads the old seat.
         player.seat = seat;
      }

   }

   private final void addPlayer(UnitInfo player) {
      // Player buttons and the leave-seat button are made only in live sessions; seating happens
      // in either case.
      if (super.session.isLive()) {
         if (!player.name.equals(super.session.getPlayerName())) {
            // The local player gets no button; each other player gets one named by the player's
            // name plus a suffix, placed later by refreshSeats.
            ImageWidget playerButton = new ImageWidget(3000000, (new StringBuilder(String.valueOf(player.name))).append(StringTable.get(-8935)).toString(), super.session.loadSprite(StringTable.get(-8928)), super.session.loadSprite(StringTable.get(-8899)), super.session.loadSprite(StringTable.get(-8928)), (new StringBuilder(StringTable.get(-8935))).append(StringTable.get(1966)).append(player.name).toString());
            this.panel.addWidget(playerButton);
         }

         // The leave-seat button appears once a second player exists, and only in live sessions.
         if (super.session.getPlayers().size() > 1) {
            this.showLeaveSeatButton();
         }
      }

      this.seatPlayer(player, player.seat);
   }

   private final void showLeaveSeatButton() {
      // leaveSeatButtonShown guards against adding a second leave-seat button, since both
      // addPlayer and leave call this.
      if (!this.leaveSeatButtonShown) {
         LabelBox leaveSeatButton = new LabelBox(3000000, StringTable.get(-8456), StringTable.get(-14101), StringTable.get(-16396), 47, 45, StringTable.get(-8450), 16, Color.WHITE, Color.BLACK, StringTable.get(-8456));
         leaveSeatButton.setParent(StringTable.get(-15127));
         // Centred horizontally on x 412 and set from the canvas height; e.g. height 600 and
         // button height 30 give y = 600 - (61 - 15) = 554.
         leaveSeatButton.setBounds(new Bounds(412 - leaveSeatButton.getWidth() / 2, this.panel.getSize().height - (61 - leaveSeatButton.getHeight() / 2)));
         this.panel.addWidget(leaveSeatButton);
         this.leaveSeatButtonShown = true;
      }

   }

   private final void refreshSeats() {
      // Every named occupant of every seat list is visited; names with no matching player record
      // are skipped.
      for (List seat : (List<List>) this.seatOccupants) {
         for(int i = 0; i < seat.size(); ++i) {
            UnitInfo sitter = this.findPlayer((String)seat.get(i));
            if (sitter != null) {
               if (sitter.name.equals(super.session.getPlayerName())) {
                  // For the local player the colour icons move onto the panel of the seat now held
                  // and onto the current row, so a seat change after the picker was built takes
                  // the icons along.
                  PlayerRowPanel playerPanel = (PlayerRowPanel)this.seatPanels.get(this.compactLayout ? 0 : sitter.seat);

                  for(int c = 0; c < BoardView.palette.length; ++c) {
                     Widget colorIcon = this.panel.findWidget((new StringBuilder(String.valueOf(super.session.getPlayerName()))).append(StringTable.get(-8525)).append(c).toString());
                     if (colorIcon != null) {
                        colorIcon.setParent(playerPanel.getName());
                        int xOffset = playerPanel.getWidth() / 2 - BoardView.palette.length * 13 + 2;
                        int index = playerPanel.indexOfItem(super.session.getLocalPlayer());
                        int yOffset = -playerPanel.getHeight() / 2 + (!this.compactLayout && super.session.getMapHeader().numPlayers != 2 ? 43 : 0) + index * 26 + 26;
                        // Icons sit 3 pixels higher than at creation, and any existing mark under
                        // each icon is removed so refreshColorMarks can add fresh ones.
                        colorIcon.setBounds(new Bounds(xOffset + c * 13 + 2, yOffset - 3));
                        this.panel.removeWidget((new StringBuilder(String.valueOf(colorIcon.getName()))).append(StringTable.get(-8518)).toString());
                     }
                  }
               }

               // Only other players in live sessions have buttons; each is reparented to its seat
               // panel and put on the sitter's row.
               if (super.session.isLive() && !sitter.name.equals(super.session.getPlayerName())) {
                  ImageWidget playerButton = (ImageWidget)this.panel.findWidget((new StringBuilder(String.valueOf(sitter.name))).append(StringTable.get(-8935)).toString());
                  playerButton.setParent((new StringBuilder(StringTable.get(-8461))).append(this.compactLayout ? "" : sitter.seat + 1).toString());
                  // x is -238 plus the button width; y follows the same 26-pixel row rule as the
                  // icons, minus 3, with the half-height taken from the first panel.
                  playerButton.setBounds(new Bounds(-238 + playerButton.getWidth(), -((PlayerRowPanel)this.seatPanels.get(0)).getHeight() / 2 + (!this.compactLayout && super.session.getMapHeader().numPlayers != 2 ? 43 : 0) + ((PlayerRowPanel)this.seatPanels.get(this.compactLayout ? 0 : sitter.seat)).indexOfItem(sitter) * 26 + 26 - 3));
               }
            }
         }
      }

      // Marks are rebuilt after the icons are back in place, which also refreshes takenColors.
      this.refreshColorMarks();
   }

   private final void refreshColorMarks() {
      // Each refresh rebuilds takenColors from scratch, so it holds only the colorIndex values whose icon
      // exists for other players.
      this.takenColors.clear();

      for (UnitInfo player : (List<UnitInfo>) super.session.getPlayers()) {
         if (!super.session.getLocalPlayer().name.equals(player.name)) {
            // Another player's colorIndex picks the local player's colour icon to mark; no icon for that
            // colorIndex means nothing is marked.
            ImageWidget colorIcon = (ImageWidget)this.panel.findWidget((new StringBuilder(String.valueOf(super.session.getLocalPlayer().name))).append(StringTable.get(-8525)).append(player.colorIndex).toString());
            if (colorIcon != null) {
               // Each mark is named after its icon plus the suffix that refreshSeats removes, and
               // its sprite is chosen by the colour index.
               ImageWidget mark = new ImageWidget(3000000, (new StringBuilder(String.valueOf(colorIcon.getName()))).append(StringTable.get(-8518)).toString(), super.session.loadSprite((new StringBuilder(StringTable.get(-8508))).append(player.colorIndex).append(StringTable.get(4406)).toString()), null, null, null);
               mark.setParent(colorIcon.getName());
               mark.setBounds(new Bounds(0, 0));
               this.panel.addWidget(mark);
               this.takenColors.add(player.colorIndex);
            }
         } else {
            Widget colorIcon = this.panel.findWidget((new StringBuilder(String.valueOf(super.session.getLocalPlayer().name))).append(StringTable.get(-8525)).append(player.colorIndex).toString());
            if (colorIcon != null) {
               // The local player's own colorIndex moves the shared overlay onto that icon instead of
               // adding a mark.
               Widget overlayActive = this.panel.findWidget(StringTable.get(-8469));
               overlayActive.setParent(colorIcon.getName());
               overlayActive.setBounds(new Bounds(0, 0));
            }
         }
      }
   }

   private final UnitInfo findPlayer(String name) {
      // Linear scan of the session players; returns the first whose name equals the argument, or
      // null when none does.
      Iterator iterator = super.session.getPlayers().iterator();

      UnitInfo player;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         player = (UnitInfo)iterator.next();
      } while(!player.name.equals(name));

      return player;
   }

   @Override
   public void onTick(long time) {
      // A new timer widget is added on every tick at (504, 65) under the root group; the cast to
      // int keeps only the low 32 bits of time.
      TimerBox tb = new TimerBox(3000000, (int)time, 0, 18, 1, Color.WHITE);
      tb.setParent(StringTable.get(-15127));
      tb.setBounds(new Bounds(504, 65));
      this.panel.addWidget(tb);
   }

   @Override
   public void onCommand(String who) {
      if (ClientContext.debug) {
         System.out.println((new StringBuilder(String.valueOf(who))).append(StringTable.get(-8554)).toString());
      }

      // Duplicate requests are ignored; at most three watcher boxes are shown, the rest wait in
      // watchQueue.
      if (!this.watchQueue.contains(who)) {
         this.watchQueue.add(who);
         if (this.watcherBoxes.size() < 3) {
            this.addWatcherBox(who);
         }

         this.refreshWatchers();
      }

   }

   private final void setWatcherStatus(String who, boolean allow) {
      if (ClientContext.debug) {
         System.out.println((new StringBuilder(StringTable.get(-8587))).append(who).toString());
      }

      // The decision message carries the watcher's name and the allow flag; the request is then
      // dropped from the queue, the shown boxes and the canvas.
      ProtocolMessage m = super.session.getMessageSource().createMessage(StringTable.get(-8577));
      m.putString(StringTable.get(35), who);
      m.setBoolean(StringTable.get(-8562), allow);
      super.session.getGameClient().send(m);
      this.watchQueue.remove(who);
      this.watcherBoxes.remove(this.panel.findWidget((new StringBuilder(String.valueOf(who))).append(StringTable.get(4330)).toString()));
      this.panel.removeWidget((new StringBuilder(String.valueOf(who))).append(StringTable.get(4330)).toString());

      // Boxes are refilled up to three in queue order; addWatcherBox skips names that already have
      // a box. Example: queue [a, b, c, d] with boxes a, b, c; approving b leaves [a, c, d] and
      // boxes a, c, then a and c are skipped and d is added, reaching three.
      for (String queued : (List<String>) this.watchQueue) {
         if (this.watcherBoxes.size() >= 3) {
            break;
         }

         this.addWatcherBox(queued);
      }

      this.refreshWatchers();
   }

   private final void refreshWatchers() {
      this.panel.arrange(this.watcherBoxes, -11, 54, 3, -9);
      // Any earlier overflow label is removed first, so at most one is shown.
      this.panel.removeWidget(StringTable.get(-8624));
      // The overflow label appears only with more than three queued and three boxes shown; it goes
      // beside the third box's label and shows the count beyond three, e.g. 5 queued gives 2.
      if (this.watchQueue.size() > 3 && this.watcherBoxes.size() >= 3) {
         Widget lastBox = (Widget)this.watcherBoxes.get(2);
         if (lastBox != null) {
            Widget labelWidget = this.panel.findWidget((new StringBuilder(String.valueOf(lastBox.getName()))).append(StringTable.get(-8610)).toString());
            TextBox more = new TextBox(StringTable.get(-8624), 3000000, (new StringBuilder(StringTable.get(18314))).append(this.watchQueue.size() - 3).append(StringTable.get(-8600)).toString(), 15, 1, Color.WHITE, null, -1);
            more.setParent(labelWidget.getName());
            more.setBounds(new Bounds(labelWidget.getWidth() / 2 + more.getWidth() / 2, 0));
            this.panel.addWidget(more);
         }
      }

      this.panel.repaint();
   }

   private final void addWatcherBox(String who) {
      // A name that already has a box is left alone, so refills never add a second box for it.
      if (this.panel.findWidget((new StringBuilder(String.valueOf(who))).append(StringTable.get(4330)).toString()) == null) {
         // The box's own command refuses the watcher and its child approve button's command allows
         // it; both end in the watcher's name.
         ImageWidget watchBox = new ImageWidget(3000000, (new StringBuilder(String.valueOf(who))).append(StringTable.get(4330)).toString(), super.session.loadSprite(StringTable.get(-8856)), super.session.loadSprite(StringTable.get(-8821)), super.session.loadSprite(StringTable.get(-8856)), (new StringBuilder(StringTable.get(-8189))).append(StringTable.get(1966)).append(who).toString());
         watchBox.setParent(StringTable.get(-8771));
         this.panel.addWidget(watchBox);
         this.watcherBoxes.add(watchBox);
         ImageWidget watchApprove = new ImageWidget(3000000, (new StringBuilder(String.valueOf(who))).append(StringTable.get(4343)).toString(), super.session.loadSprite(StringTable.get(-8753)), super.session.loadSprite(StringTable.get(-8717)), super.session.loadSprite(StringTable.get(-8753)), (new StringBuilder(StringTable.get(-8562))).append(StringTable.get(1966)).append(who).toString());
         watchApprove.setParent((new StringBuilder(String.valueOf(who))).append(StringTable.get(4330)).toString());
         watchApprove.setBounds(new Bounds(watchBox.getWidth() - 8, 0));
         this.panel.addWidget(watchApprove);
         TextBox nameText = new TextBox(3000000, who, 15, 1, Color.WHITE);
         nameText.setParent((new StringBuilder(String.valueOf(who))).append(StringTable.get(4330)).toString());
         // The name text is centred after the approve button, 5 pixels back. Example: box 40,
         // approve 20 and name 60 wide give nameX = 40 + 10 + 30 - 5 = 75.
         int nameX = watchBox.getWidth() + watchApprove.getWidth() / 2 + nameText.getWidth() / 2 - 5;
         nameText.setBounds(new Bounds(nameX, 0));
         this.panel.addWidget(nameText);
         // This label's name is the box name plus a suffix, which refreshWatchers uses to place
         // the overflow count beside it.
         TextBox watcherLabel = new TextBox((new StringBuilder(String.valueOf(who))).append(StringTable.get(4330)).append(StringTable.get(-8610)).toString(), 3000000, StringTable.get(-8651), 15, 0, Color.WHITE, null, -1);
         watcherLabel.setParent((new StringBuilder(String.valueOf(who))).append(StringTable.get(4330)).toString());
         watcherLabel.setBounds(new Bounds(nameX + nameText.getWidth() / 2 + watcherLabel.getWidth() / 2, 0));
         this.panel.addWidget(watcherLabel);
      }

   }

   @Override
   public void leave() {
      // Leaving rebuilds the title, player buttons for other occupants, seat positions and the
      // leave-seat button.
      this.buildTitle();
      // Buttons are made for every seated player except the local one but get no parent here;
      // refreshSeats attaches and places them.
      Iterator seats = this.seatOccupants.iterator();

      while(seats.hasNext()) {
         for (String name : (List<String>) seats.next()) {
            if (!super.session.getPlayerName().equals(name)) {
               ImageWidget playerButton = new ImageWidget(3000000, (new StringBuilder(String.valueOf(name))).append(StringTable.get(-8935)).toString(), super.session.loadSprite(StringTable.get(-8928)), super.session.loadSprite(StringTable.get(-8899)), super.session.loadSprite(StringTable.get(-8928)), (new StringBuilder(StringTable.get(-8935))).append(StringTable.get(1966)).append(name).toString());
               this.panel.addWidget(playerButton);
            }
         }
      }

      this.refreshSeats();
      this.showLeaveSeatButton();
      this.panel.repaint();
   }

   public void mouseDragged(MouseEvent e) {
   }

   public void mouseMoved(MouseEvent e) {
      // Any widget under the pointer switches to the hand cursor.
      if (this.panel.findWidgetsAt(e.getX(), e.getY()).size() > 0) {
         this.panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         this.cursorIsHand = true;
      } else if (this.cursorIsHand) {
         this.panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         this.cursorIsHand = false;
      }

   }
}
