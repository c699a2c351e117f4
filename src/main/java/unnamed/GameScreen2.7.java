package unnamed;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import javax.swing.event.ChangeListener;

public class GameScreen2 implements GameListener, MouseListener, MouseMotionListener, KeyListener, ActionListener, ChangeListener {
   public static boolean debugMode = ClientContext.debug;
   private static boolean initialized = true;

   private static final String[] buttonLabels = new String[] {
      StringTable.get(-15708), StringTable.get(-15697)};

   private static final String[] labelKeys = new String[] {
      StringTable.get(-15688), StringTable.get(-15673), StringTable.get(-15658),
      StringTable.get(-15644), StringTable.get(-15630), StringTable.get(-15614)};

   private static final String[] buttonKeys = new String[] {
      StringTable.get(-15598), StringTable.get(-15580), StringTable.get(-15562),
      StringTable.get(-15543), StringTable.get(-15524), StringTable.get(-15505)};

   private static final String[] labelsC = new String[] {
      StringTable.get(-31178), StringTable.get(2498), StringTable.get(-31146),
      StringTable.get(-31121), StringTable.get(-31085), StringTable.get(-31067),
      StringTable.get(-31049)
   };

   private static final String[] iconKeys = new String[] {
      StringTable.get(2524), StringTable.get(2524), StringTable.get(2540),
      StringTable.get(2524), StringTable.get(2524), StringTable.get(2524),
      StringTable.get(2524)
   };

   private static final String[] hintKeys = new String[] {
      StringTable.get(-17448), StringTable.get(-17451), StringTable.get(18603),
      StringTable.get(-17454), StringTable.get(-17469), StringTable.get(1936)
   };

   private static final byte[][] neighbourTable = new byte[][] {
      new byte[] {8, 1, 7}, new byte[] {2, 3, 9}, new byte[] {4, 5, 6},
      new byte[] {7, 8, 1}, new byte[] {3, 9, 2}, new byte[] {6, 4, 5}};

   private static final Object primaryKey = StringTable.get(-15486);
   private static final Object secondaryKey = StringTable.get(-15476);
   private int originY;

   private long elapsedTicks = 0l;

   private Game game;

   private SceneGraph canvas;
   private Map unitsById;
   private Set overlaySet;
   private LinkedHashMap cells;
   private SpriteImage board;
   private SpriteImage[] images;
   private Button hoverButton;
   private Sprite cursor;
   private byte currentLayer = -1;
   private InfoPanel infoPanel;

   private boolean enabled;
   private ButtonWidget greenButton;
   private ButtonWidget whiteButton;
   private Point center = new Point(1002, 609);
   private ButtonWidget overlay;

   private boolean paused;

   private Slot selectedUnit;
   private byte mode;
   private boolean animating;
   private Point2D anchor;
   private boolean busy;
   private Queue eventQueue;
   private List actionList;
   private ButtonWidget bottomPanel;
   private ButtonWidget rightButton;
   private Slot hoverTile;
   private SoundPlayer soundPlayer;
   private Stack deadUnits;
   private long lastMoveTime;

   /**
    * Applies tile changes under the lock. Removed tiles lose their highlight and panel entry.
    * Every other tile gets a highlight if it has none, and the unit on it is evicted.
    */
   public void removeOverlays(Set changes) {
      synchronized(this) {
         for(Iterator it = changes.iterator(); it.hasNext();) {
            TileKey tk = (TileKey) it.next();
            if(tk.remove) {
               canvas.hide(tk.x + StringTable.get(1966) + tk.y + StringTable.get(31545));
               infoPanel.removeTileAt(tk.x, tk.y);
            }
            else {
               // show highlighter
               if(canvas.getSprite(tk.x + StringTable.get(1966) + tk.y + StringTable.get(31545)) == null) {
                  Cell cell2 = (Cell) cells.get(new Point(tk.x, tk.y));
                  createHighlightEffect(cell2, Color.BLACK, (byte) -1);
                  infoPanel.addTileAt(tk.x, tk.y);
               }

               Cell cell = (Cell) cells.get(new Point(tk.x, tk.y));
               // An evicted unit is deselected, its cell is released, its position is cleared, and
               // its sprite fades to alpha 0 over 500 ms. The sprite itself stays on the canvas.
               if(cell != null && cell.getUnit() != null) {
                  Slot ms = cell.getUnit();
                  ms.setSelected(false); // deselect
                  Cell bmpi = (Cell) cells.get(ms.getPosition());
                  releaseCell(bmpi, ms);
                  ms.setPosition((Point) null);

                  Sprite sprite = canvas.getSprite(ms.getId() + "");
                  if(sprite != null) {
                     sprite.addEffect(new AlphaEffect(500, 0, false));
                  }
               }
            }
         }
      }

      // Relayout and repaint happen after the lock is released, so painting does not hold the
      // screen monitor.
      infoPanel.invalidateImage();
      canvas.relayout();
      canvas.repaint();
   }

   private final Sprite createCursorEffect(CursorEvent oe) {
      Point2D.Double r = gridToPixel(oe.position);
      Caption cursor = new Caption(1500000, oe.position.x + StringTable.get(1966) + oe.position.y + StringTable.get(11256), images[3], null, null, null);
      cursor.addPlacement(new Placement(0, (int) r.x, (int) r.y, 1f, 0f, -1, false));
      cursor.setTag(StringTable.get(-21944));
      canvas.add(cursor);
      return cursor;
   }

   private final Sprite createHighlightEffect(Cell cell, Color color, byte layer) {
      Point2D.Double r = gridToPixel(cell.position);
      Caption clickMask = new Caption(1500000, cell.position.x + StringTable.get(1966) + cell.position.y + StringTable.get(31545), board, null, null, null);
      clickMask.addPlacement(new Placement(0, (int) r.x, (int) r.y, 1f, 0f, layer, false));
      clickMask.setTag(StringTable.get(-21919));
      canvas.add(clickMask);
      return clickMask;
   }

   public void setOrders(List newStatus) {
      for(Iterator it = newStatus.iterator(); it.hasNext();) {
         IntBoolPair ibp = (IntBoolPair) it.next();
         ((Slot) unitsById.get(ibp.level)).setVisible(ibp.enabled);
      }

      // Once every visible slot is used up, the three action buttons are disabled and relabelled
      // together.
      if(allUnitsReady()) {
         overlay.setText(StringTable.get(-22219));
         overlay.setEnabled(false);
         bottomPanel.setText(StringTable.get(-22219));
         bottomPanel.setEnabled(false);
         rightButton.setText(StringTable.get(-22219));
         rightButton.setEnabled(false);
      }

      updateCounter();
   }

   /**
    * True when no visible slot in overlaySet still has units. This includes the case where
    * overlaySet is empty.
    */
   private final boolean allUnitsReady() {
      for(Iterator jt = overlaySet.iterator(); jt.hasNext();) {
         Slot ms1 = (Slot) jt.next();
         if(ms1.isVisible() && ms1.hasUnits()) return false;
      }
      return true;
   }

   /**
    * Changes the phase. Spent slots are cleared first. If the state is unchanged and restart is
    * false, only the green button is collapsed, and nothing is reset.
    */
   public void scheduleAction(byte state, long duration, boolean restart) {
      updateCounter();

      // Only popped slots with no units left are taken off the board. Slots that still hold units
      // are dropped from the stack but left in place.
      while(!deadUnits.isEmpty()) {
         Slot ms = (Slot) deadUnits.pop();

         if(!ms.hasUnits()) {
            if(ms.getPosition() != null) {
               releaseCell((Cell) cells.get(ms.getPosition()), ms);
               ms.setPosition((Point) null);
            }

            canvas.remove(ms.getId() + "");
         }
      }

      if(mode == state && !restart) {
         if(paused) {
            Placement pfrom = greenButton.getPlacement();
            greenButton.layout();
            int ww = greenButton.getWidth();
            int hh = greenButton.getHeight();

            // Zero width: the button shrinks horizontally to nothing over duration, keeping its
            // height.
            Rectangle from = new Rectangle(-ww / 2, -hh / 2, 0, hh);
            greenButton.setPlacement(pfrom.withBounds((int) duration, from));
         }

         return;
      }

      synchronized(this) {
         // elapsedTicks is restarted only while animating.
         if(animating) elapsedTicks = ClientContext.now();
         int hw = 390;
         int hh = 366;

         if(paused) {
            layoutPanel(duration);
         }

         overlay.setText(StringTable.get(-22011));
         overlay.setEnabled(true);
         bottomPanel.setText(StringTable.get(-22011));
         bottomPanel.setEnabled(true);
         rightButton.setText(StringTable.get(-22011));
         rightButton.setEnabled(true);
         // A phase change discards every queued event and pending action.
         eventQueue.clear();
         actionList.clear();

         if(state == 0) {
            Backdrop boardBackground = (Backdrop) canvas.getSprite(StringTable.get(-22001));
            boardBackground.addPlacement(new Placement(0, 0, 0, 0));

            if(paused) {
               showPhaseBanner2(null);
            }

            highlightItem(null);

            if(paused) {
               Sprite banner1 = canvas.getSprite(StringTable.get(-21977));
               banner1.clearPlacements();
               banner1.addPlacement(new Placement(0, hw, hh, 0f, 0f, 0, false));
               // mode is still the old value at this point, because it is assigned only after both
               // branches. So the banner pulse runs only on a real phase change and not on a
               // restart into the same phase.
               if(this.mode != state) {
                  showPhaseBanner(2000);
                  Sprite banner2 = canvas.getSprite(StringTable.get(-21965));
                  banner2.clearPlacements();
                  // The pulse scales 2, then 0.5, then 2, then 0, with 500 ms for each step.
                  banner2.addPlacement(new Placement(500, hw, hh, 2f, 0f, -1, false));
                  banner2.addPlacement(new Placement(500, hw, hh, 0.5f, 0f, -1, false));
                  banner2.addPlacement(new Placement(500, hw, hh, 2f, 0f, -1, false));
                  banner2.addPlacement(new Placement(500, hw, hh, 0f, 0f, 0, false));
               }

               greenButton.play(StringTable.get(-21955));
               whiteButton.play(StringTable.get(-21955));
            }
         }
         else if(state == 1) {
            Backdrop boardBackground = (Backdrop) canvas.getSprite(StringTable.get(-22001));
            boardBackground.addPlacement(new Placement(40, 60));

            if(paused) showPhaseBanner2(null);

            resetAllViews();

            cursor.addPlacement(new Placement(0, 0, 0, 1f, 0f, 0, false));
            hoverButton.addPlacement(new Placement(0, 0, 0, 1f, 0f, 0, false));
            resetSelectionSets();
            canvas.select(StringTable.get(-21944));

            if(paused) {
               Sprite banner2 = canvas.getSprite(StringTable.get(-21965));
               banner2.clearPlacements();
               banner2.addPlacement(new Placement(0, hw, hh, 0f, 0f, 0, false));

               if(this.mode != state) {
                  showPhaseBanner(2000);
                  Sprite banner1 = canvas.getSprite(StringTable.get(-21977));
                  banner1.clearPlacements();
                  banner1.addPlacement(new Placement(500, hw, hh, 2f, 0f, -1, false));
                  banner1.addPlacement(new Placement(500, hw, hh, 0.5f, 0f, -1, false));
                  banner1.addPlacement(new Placement(500, hw, hh, 2f, 0f, -1, false));
                  banner1.addPlacement(new Placement(500, hw, hh, 0f, 0f, 0, false));
               }

               greenButton.play(StringTable.get(-21932));
               whiteButton.play(StringTable.get(-21932));
            }
         }

         // This must come after the branches above, since they compare against the previous mode.
         mode = state;
         setAllTiles(true, state);
         busy = false;

         // The buttons were re-enabled above. They are disabled again at once if no visible slot
         // has units left.
         if(allUnitsReady()) {
            overlay.setText(StringTable.get(-22219));
            overlay.setEnabled(false);
            bottomPanel.setText(StringTable.get(-22219));
            bottomPanel.setEnabled(false);
            rightButton.setText(StringTable.get(-22219));
            rightButton.setEnabled(false);
         }
      }
      lastMoveTime = ClientContext.now();
   }

   private final void showPhaseBanner(int duration) {
      Backdrop banner1 = new Backdrop(3000000, null, ChatPanel.lookup(StringTable.get(28236)), new Rectangle(781, 647), false);
      banner1.setTag(StringTable.get(-22024));
      banner1.addPlacement(new Placement(0, 390, 366, 1f, 0f, 0, false));

      // fade in and out over a fifth of the duration each
      int savedDur = (int) (duration * 0.20);
      // Fade in, hold and fade out. The middle step takes what the two fades leave, so the three
      // always add up to duration. For example, 2000 gives 400 + 1200 + 400.
      banner1.addEffect(new AlphaEffect(savedDur, 128, false));
      banner1.addEffect(new AlphaEffect(duration - (savedDur << 1), false));
      banner1.addEffect(new AlphaEffect(savedDur, 0, true));
      canvas.addOverlay(banner1);
   }

   /**
    * Places the green button centred horizontally on center. A duration of -1 leaves it at full
    * width. Any other value then collapses its width to 0 over that many ms.
    */
   private final void layoutPanel(long duration) {
      greenButton.layout();
      int ww = greenButton.getWidth();
      int hh = greenButton.getHeight();
      int x1 = center.x - ww / 2;
      int y1 = center.y;

      Rectangle to = new Rectangle(-ww / 2, -hh / 2, ww, hh);
      greenButton.setPlacement(new Placement(x1, y1, to));

      if(duration != -1) {
         to = new Rectangle(-ww / 2, -hh / 2, 0, hh);
         greenButton.setPlacement(new Placement((int) duration, x1, y1, to));
      }
   }

   /**
    * Rebuilds every slot's pending moves from the given list, so the list replaces the earlier
    * state rather than adding to it.
    */
   public void setMarkers(List markers) {
      synchronized(this) {
         for(Iterator slots = unitsById.values().iterator(); slots.hasNext();) {
            ((Slot) slots.next()).getPendingMoves().clear();
         }

         for(Iterator it = markers.iterator(); it.hasNext();) {
            GridPoint go = (GridPoint) it.next();
            // A negative row means this entry names only the unit and has no target to add.
            if(go.row >= 0) {
               ((Slot) unitsById.get(go.column)).getPendingMoves().add((Slot) unitsById.get(Integer.valueOf(go.row)));
            }

            // The selected unit's highlight is refreshed whenever an entry names it, even one
            // without a target.
            if(selectedUnit != null && selectedUnit.getId() == go.column) {
               highlightItem(selectedUnit);
            }
         }
      }
      canvas.repaint();
   }

   /**
    * Applies quantity changes to slots. Game state is always updated. Sprites, sounds and
    * animations follow only when enabled is set.
    */
   public void setPaths(List pathList) {
      synchronized(this) {
         for(Iterator it = pathList.iterator(); it.hasNext();) {
            UnitEvent ae = (UnitEvent) it.next();
            Slot sde = (Slot) unitsById.get(ae.unitId);
            int previousValue = sde.getTurnsToReach();

            // A targetId of -1 sets the quantity relative to full health rather than subtracting
            // from the current quantity.
            if(ae.targetId == -1) sde.setQuantity(sde.getKind().getHealth() - ae.amount);
            else sde.setQuantity(sde.getQuantity() - ae.amount);

            // The difference previousValue - nextValue is later used as the tick interval. For
            // example, if it was 5 before and 3 after, animateMove receives 2.
            int nextValue = sde.getTurnsToReach();

            if(!enabled) continue;

            // A slot that has run out is retired, switched to variant 4, and may play one of its
            // hints as a sound.
            if(!sde.hasUnits()) {
               retireUnit(sde);
               TileSprite ts = (TileSprite) canvas.getSprite(StringTable.get(-23321) + sde.getId());
               if(ts != null) ts.selectVariant(4, Orientation.rotation.getValue(), game);

               String quote = sde.getKind().pickHint();
               if(quote != null && !quote.equals("")) {
                  CachedResource cr = soundPlayer.getOrCreate(StringTable.get(-22060) + quote);
                  if(cr != null) cr.play();
               }
            }

            // Only selected slots get the visual feedback below.
            if(!sde.isSelected()) continue;

            Point2D.Double r = gridToPixel(sde.getPosition());

            if(ae.targetId != ae.unitId) {
               drawInfoLabel(sde, ae, r);
            }

            if(hoverTile != null && hoverTile.getId() == sde.getId()) {
               drawTileDetails(sde);
            }

            // A move animation needs a real target (targetId >= 0) that differs from the unit
            // itself.
            if(ae.targetId >= 0 && ae.targetId != ae.unitId) {
               animateMove(sde, ae, r, previousValue - nextValue);
            }
         }
      }

      canvas.repaint();
   }

   /**
    * Animates one unit acting on another. The unit kind's level type chooses between an attack, a
    * shot or a directed attack. Level types outside 0..2 play only the sound and the count
    * effects.
    */
   private final void animateMove(Slot sourceSlot, UnitEvent eventHint, Point2D.Double r, int tickInterval) {
      Slot targetSlot = (Slot) unitsById.get(eventHint.targetId);
      if(targetSlot == null) return;
      Point2D.Double r1 = gridToPixelDouble(eventHint.column, eventHint.row);

      // The target turns towards the source only when it is selected and on a layer other than the
      // current one.
      if((targetSlot.getLayer() != currentLayer) && targetSlot.isSelected()) {
         turnTowards(targetSlot, sourceSlot.getPosition());
      }

      Unit siege = targetSlot.getKind();
      switch(siege.getLevelType()) {
         case 0:
            animateAttack(sourceSlot, targetSlot, r, r1);
            break;

         case 1:
            animateShot(sourceSlot, targetSlot, r, r1);
            break;

         case 2:
            animateDirectedAttack(sourceSlot, targetSlot, r, r1);
            break;
      }

      String quote = siege.pickFrame();
      if(quote != null && !quote.equals("")) {
         CachedResource cr = soundPlayer.getOrCreate(StringTable.get(-22060) + quote);
         if(cr != null) cr.play();
      }

      // When the count dropped, the real sprite and label are hidden at once. Copies showing the
      // old count (current plus tickInterval, which is the earlier value) fade out over 500 ms.
      // The real ones fade back in only if units remain.
      if(tickInterval > 0) {
         Unit sourceKind = sourceSlot.getKind();
         TileSprite sourceSprite = (TileSprite) canvas.getSprite(StringTable.get(-23321) + sourceSlot.getId());
         sourceSprite.addEffect(new AlphaEffect(0, 0, false));

         TileLabel sourceLabel = (TileLabel) canvas.getSprite(StringTable.get(-22036) + sourceSlot.getId());
         sourceLabel.addEffect(new AlphaEffect(0, 0, false));
         if(sourceSlot.hasUnits()) {
            sourceSprite.addEffect(new AlphaEffect(500, 255, false));
            sourceLabel.addEffect(new AlphaEffect(500, 255, false));
         }

         int dx = 0 + sourceKind.getPosition()[0], dy = 10 + sourceKind.getPosition()[1];
         TileSprite CS2 = cloneSprite(sourceSprite, null);
         CS2.setCountOverride(Integer.valueOf(sourceSprite.image.getTurnsToReach() + tickInterval));
         CS2.addPlacement(new Placement(dx, dy));
         CS2.addEffect(new AlphaEffect(500, 0, true));
         canvas.addOverlay(CS2);

         TileLabel CSL = new TileLabel(sourceLabel.getSprites(), null, sourceLabel.getModel(), game.getScheduler());
         CSL.setTag(sourceSlot.getId() + "");
         CSL.setCount(Integer.valueOf(sourceSprite.image.getTurnsToReach() + tickInterval));
         int lx = 0 + sourceKind.getOffset()[0];
         int ly = 10 + sourceKind.getOffset()[1];
         CSL.addPlacement(new Placement(lx, ly));
         CSL.addEffect(new AlphaEffect(500, 0, true));
         canvas.addOverlay(CSL);

         // Kinds with a non-empty subtitle also show a floating copy. It displays only the amount
         // lost, holds for 500 ms, then rises 100 px in total before disappearing.
         if(sourceKind.getSubtitle() != null && !sourceKind.getSubtitle().equals("")) {
            TileSprite CS3 = cloneSprite(sourceSprite, null);
            CS3.setCountOverride(Integer.valueOf(tickInterval));
            CS3.selectVariant(4, 0, game);
            CS3.addPlacement(new Placement(0, dx, dy, 0));
            CS3.addPlacement(new Placement(500, dx, dy, 0));
            CS3.addPlacement(new Placement(500, dx, dy - 25, -1));
            CS3.addPlacement(new Placement(1000, dx, dy - 75, -1));
            CS3.addPlacement(new Placement(500, dx, dy - 100, 0, true));
            CS3.setCountOverride(Integer.valueOf(tickInterval));
            canvas.addOverlay(CS3);
         }
      }

      // A slot left without units has its light sprite moved back to the source pixel position
      // over 500 ms.
      if(!sourceSlot.hasUnits()) {
         Sprite lightSprite = canvas.getSprite(sourceSlot.getId() + "");
         lightSprite.addPlacement(new Placement(500, (int) r.x, (int) r.y, 0));
      }
   }

   /**
    * Builds a fresh sprite that shares the images of the given one and has the same mode and
    * variant. It is tagged with the image id, and the tag argument is passed to the constructor.
    */
   private final TileSprite cloneSprite(TileSprite spriteX, String tag) {
      TileSprite freezeFrame = new TileSprite(spriteX.getImages(), tag, spriteX.image, null, game);
      freezeFrame.setTag(spriteX.image.getId() + "");
      freezeFrame.selectVariant(spriteX.getMode(), spriteX.getVariantIndex(), game);
      return freezeFrame;
   }

   /**
    * A kind whose picked name is null or empty plays nothing. Otherwise the clip is queued on the
    * canvas after delay ms.
    */
   private final void playUnitSound(Unit deadChallenger, int delay) {
      String quote = deadChallenger.pickName();
      if(quote != null && !quote.equals("")) {
         CachedResource cr = soundPlayer.getOrCreate(StringTable.get(-22060) + quote);
         if(cr != null) canvas.playSound(cr, delay, null);
      }
   }

   private final void animateDirectedAttack(Slot siegeSlot, Slot deadChallengerSlot, Point2D.Double sourceDest, Point2D.Double targetDest) {
      double dx = sourceDest.x - targetDest.x;
      double dy = sourceDest.y - targetDest.y;

      // angle from target to source
      double r0 = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
      double cx = Math.acos(dx / r0);
      double cy = Math.asin(dy / r0);
      // acos only gives 0..PI and asin only gives -PI/2..PI/2. Taking the larger of the two and
      // the sign of dy gives a signed angle in radians.
      double r = Math.max(cx, cy) * Math.signum(dy);

      // When the target lies straight to the right of the source (dy == 0, dx < 0), acos gives PI
      // but signum(0) is 0, so the product above would wrongly be 0. This keeps the half turn.
      // When dy == 0 and dx > 0, cx is 0 and r is 0 anyway.
      if(dy == 0 && cx == Math.PI) {
         r = cx;
      }

      // display effects
      if(deadChallengerSlot.isSelected()) {
         // A capture takes precedence over a locked kind. Both mark the target dead and schedule
         // its delayed action, but they show different sprite variants (5 versus 3).
         if(isCaptureAllowed(deadChallengerSlot, siegeSlot)) {
            TileSprite challengerSprite = (TileSprite) canvas.getSprite(StringTable.get(-23321) + deadChallengerSlot.getId());
            challengerSprite.selectVariant(5, challengerSprite.getVariant(), game);
            deadChallengerSlot.setDead(true);
            game.getScheduler().add(createDelayedAction(deadChallengerSlot));
         }
         else {
            Unit deadChallenger = deadChallengerSlot.getKind();
            if(deadChallenger.isLocked()) {
               TileSprite challengerSprite = (TileSprite) canvas.getSprite(StringTable.get(-23321) + deadChallengerSlot.getId());
               challengerSprite.selectVariant(3, challengerSprite.getVariant(), game);
               deadChallengerSlot.setDead(true);
               game.getScheduler().add(createDelayedAction(deadChallengerSlot));
            }
         }
      }

      SpriteImage siegeImage = game.imageFor(deadChallengerSlot.getKind());
      Sprite rock;
      if(siegeImage == null) {
         // The name gets System.nanoTime() appended so each projectile sprite has its own name,
         // even when several are created for the same pair of slots.
         rock = new Backdrop(2000003, StringTable.get(-22067) + System.nanoTime(), Color.BLACK, new Ellipse2D.Double(-5, -5, 10, 10));
      }
      else {
         rock = new Caption(2000003, StringTable.get(-22067) + System.nanoTime(), siegeImage, null, null, null);
      }
      rock.setTag(StringTable.get(-25708));
      rock.setPersistent(true);
      canvas.addOverlay(rock);

      int offset = 0;
      // The hold before the flight applies only when the target slot is selected. Otherwise offset
      // stays 0 and the projectile leaves at once.
      if(deadChallengerSlot.isSelected()) {
         offset = deadChallengerSlot.getKind().getLevelCount();
      }
      int timeout = deadChallengerSlot.getKind().getStock();

      double step = Math.toDegrees(r);

      int offsetX = deadChallengerSlot.getKind().getGrid()[(int) (step / 360d / 6)][0];
      int offsetY = deadChallengerSlot.getKind().getGrid()[(int) (step / 360d / 6)][1];
      double rotation = deadChallengerSlot.getKind().isDirectional() ? r : 0d;
      // Rotation is passed as a fraction of a full turn. For example, PI/2 becomes 90 degrees,
      // which is 0.25.
      rock.addPlacement(new Placement(0, (int) targetDest.x + offsetX, (int) targetDest.y + offsetY, 1f, (float) Math.toDegrees(rotation) / 360f, 0, false));
      rock.addPlacement(new Placement(offset, (int) targetDest.x + offsetX, (int) targetDest.y + offsetY, 1f, (float) Math.toDegrees(rotation) / 360f, 0, false));
      rock.addPlacement(new Placement(0, (int) targetDest.x + offsetX, (int) targetDest.y + offsetY, 1f, (float) Math.toDegrees(rotation) / 360f, 0, false));
      rock.addPlacement(new Placement(0, (int) targetDest.x + offsetX, (int) targetDest.y + offsetY, 1f, (float) Math.toDegrees(rotation) / 360f, -1, false));
      rock.addPlacement(new Placement(0, (int) targetDest.x + offsetX, (int) targetDest.y + offsetY, 1f, (float) Math.toDegrees(rotation) / 360f, -1, false));
      // The projectile flies from the target position back to the source position over 500 ms. The
      // listener attached to this step runs the hit handling when it arrives.
      Placement move1 = new Effect(500, (int) sourceDest.x, (int) sourceDest.y, 0.01f, 0.05f, 1f, (float) Math.toDegrees(rotation) / 360f, (byte) -1, false);
      rock.addPlacement(move1);
      move1.setAttachment(createEventListener(siegeSlot.getId(), deadChallengerSlot, siegeSlot));
      rock.addPlacement(new Placement(timeout, (int) sourceDest.x, (int) sourceDest.y, 1f, (float) Math.toDegrees(rotation) / 360f, 0, true));

      Sprite siegeSprite = canvas.getSprite(siegeSlot.getId() + "");
      // The marker delay of offset + 500 matches the point where the 500 ms flight step ends,
      // after the initial hold of offset.
      drawMarker(siegeSprite, siegeSlot.getPosition(), offset + 500, deadChallengerSlot.getKind().getTimeout());

      // queue sound clip
      playUnitSound(deadChallengerSlot.getKind(), offset + 500);
   }

   private final void animateShot(Slot siegeSlot, Slot deadChallengerSlot, Point2D.Double sourceDest, Point2D.Double targetDest) {
      double dx = sourceDest.x - targetDest.x;
      double dy = sourceDest.y - targetDest.y;

      // angle from target to source
      double r0 = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
      double cx = Math.acos(dx / r0);
      double cy = Math.asin(dy / r0);
      double r = Math.max(cx, cy) * Math.signum(dy);

      // Same half-turn case as in animateDirectedAttack: dy == 0 with the target to the right
      // would otherwise collapse r to 0.
      if(dy == 0 && cx == Math.PI) {
         r = cx;
      }

      // display effects
      if(deadChallengerSlot.isSelected()) {
         if(isCaptureAllowed(deadChallengerSlot, siegeSlot)) {
            TileSprite challengerSprite = (TileSprite) canvas.getSprite(StringTable.get(-23321) + deadChallengerSlot.getId());
            challengerSprite.selectVariant(5, challengerSprite.getVariant(), game);
            deadChallengerSlot.setDead(true);
            game.getScheduler().add(createDelayedAction(deadChallengerSlot));
         }
         else {
            Unit deadChallenger = deadChallengerSlot.getKind();
            if(deadChallenger.isLocked()) {
               TileSprite challengerSprite = (TileSprite) canvas.getSprite(StringTable.get(-23321) + deadChallengerSlot.getId());
               challengerSprite.selectVariant(3, challengerSprite.getVariant(), game);
               deadChallengerSlot.setDead(true);
               game.getScheduler().add(createDelayedAction(deadChallengerSlot));
            }
         }
      }

      // A projectile is drawn only when the source slot is selected. Capture and death handling
      // above still runs for a selected target either way.
      if(siegeSlot.isSelected()) {
         SpriteImage siegeImage = game.imageFor(deadChallengerSlot.getKind());
         Sprite rock;
         if(siegeImage == null) {
            rock = new Backdrop(2000003, StringTable.get(-22067) + System.nanoTime(), Color.BLACK, new Rectangle(0, 0));
         }
         else {
            rock = new Caption(2000003, StringTable.get(-22067) + System.nanoTime(), siegeImage, null, null, null);
         }
         rock.setTag(StringTable.get(-25708));
         rock.setPersistent(true);
         canvas.addOverlay(rock);

         int offset = 0;
         if(deadChallengerSlot.isSelected()) {
            offset = deadChallengerSlot.getKind().getLevelCount();
         }
         int timeout = deadChallengerSlot.getKind().getStock();

         double step = Math.toDegrees(r);

         int offsetX = deadChallengerSlot.getKind().getGrid()[(int) (step / 360d / 6)][0];
         int offsetY = deadChallengerSlot.getKind().getGrid()[(int) (step / 360d / 6)][1];
         double rotation = deadChallengerSlot.getKind().isDirectional() ? r : 0d;
         rock.addPlacement(new Placement(0, (int) targetDest.x + offsetX, (int) targetDest.y + offsetY, 1f, (float) Math.toDegrees(rotation) / 360f, 0, false));
         // Unlike the directed attack, the hold before the flight is an alpha effect of offset ms
         // rather than a placement step.
         rock.addEffect(new AlphaEffect(offset));
         rock.addPlacement(new Placement(0, (int) targetDest.x + offsetX, (int) targetDest.y + offsetY, 1f, (float) Math.toDegrees(rotation) / 360f, -1, false));
         Placement move1 = new Placement(500, (int) sourceDest.x, (int) sourceDest.y, 1f, (float) Math.toDegrees(rotation) / 360f, -1, false);
         move1.setAttachment(createEventListener(siegeSlot.getId(), deadChallengerSlot, siegeSlot));
         rock.addPlacement(move1);
         rock.addPlacement(new Placement(timeout, (int) sourceDest.x, (int) sourceDest.y, 1f, (float) Math.toDegrees(rotation) / 360f, 0, true));

         Sprite siegeSprite = canvas.getSprite(siegeSlot.getId() + "");
         drawMarker(siegeSprite, siegeSlot.getPosition(), offset + 500, deadChallengerSlot.getKind().getTimeout());

         // queue sound clip
         playUnitSound(deadChallengerSlot.getKind(), offset + 500);
      }
   }

}
