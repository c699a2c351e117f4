package unnamed;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.swing.event.ChangeListener;

/**
 * Central controller of the map screen. It receives game events, mouse and keyboard input and
 * slider changes, and turns them into sprite updates and server requests. Most input handlers
 * return early unless enabled, active, or gameOver is set.
 */
public class GameScreen2 implements GameListener, MouseListener,
    MouseMotionListener, KeyListener, ActionListener, ChangeListener {
  
  public static boolean       debugMode = AppConfig.debug;
  
  private static boolean initialized = true;
  
  private final static String labelKeys[] =
                                              { StringTable.get(-15688),
      StringTable.get(-15673), StringTable.get(-15658), StringTable.get(-15644),
      StringTable.get(-15630), StringTable.get(-15614)
                                              };
  
  private final static String buttonKeys[] =
                                               { StringTable.get(-15598),
      StringTable.get(-15580), StringTable.get(-15562), StringTable.get(-15543),
      StringTable.get(-15524), StringTable.get(-15505)
                                               };
  private final static String labelsC[] =
                                            { StringTable.get(-31178),
      StringTable.get(2498), StringTable.get(-31146), StringTable.get(-31121),
      StringTable.get(-31085), StringTable.get(-31067), StringTable.get(-31049)
                                            };
  private final static String iconKeys[] =
                                             { StringTable.get(2524),
      StringTable.get(2524), StringTable.get(2540), StringTable.get(2524),
      StringTable.get(2524), StringTable.get(2524), StringTable.get(2524)
                                             };
  private final static String hintKeys[] =
                                             { StringTable.get(-17448),
      StringTable.get(-17451), StringTable.get(18603), StringTable.get(-17454),
      StringTable.get(-17469), StringTable.get(1936)
                                             };
  
  /**
   * Each row holds three direction indices. The rows are rotations of one another, for example {8,
   * 1, 7} and {7, 8, 1}.
   */
  private static final byte neighbourTable[][] =
                                                 { { 8, 1, 7 }, { 2, 3, 9 },
      { 4, 5, 6 }, { 7, 8, 1 }, { 3, 9, 2 }, { 6, 4, 5 }
                                                 };
  
  private static final String directionNames[] =
                                                   { StringTable.get(2419),
      StringTable.get(2425), StringTable.get(11591), StringTable.get(2458),
      StringTable.get(2442), StringTable.get(18615)
                                                   };
  
  private static final int blockedCounts[][] =
                                                 { new int[6], new int[6],
      new int[6], new int[6], new int[6], new int[6], new int[6]
                                                 };
  
  private final static Object nullKey  = StringTable.get(-15486),
      emptyKey = StringTable.get(-15476);
  
  private int          originX, originY;
  
  private long         elapsedTicks = 0L;
  
  private GameContext  game;
  
  private SceneGraph   canvas;
  
  private Map          unitsById;
  private Set          overlaySet;
  private LinkedHashMap cells;
  
  private SpriteImage  board;
  
  private int          cellWidth, cellHeight;
  
  private Button       hoverButton;
  
  private LayerManager layerManager;
  
  private boolean      enabled;
  
  private int          offsetX, offsetY;
  
  private float        zoom = 1;
  
  private Sprite       mapSprite;
  
  private boolean      active;
  
  private Slot         selectedUnit;
  
  private byte         mode;
  
  private boolean      hoverTracking;
  
  private boolean      locked;
  
  private int          anchorX, anchorY;
  
  private Point2D      anchor;
  
  private boolean      rightPressed;
  private boolean      busy;
  private Cell         hovered;
  
  private TextInput    inputField;
  
  private boolean      checkedA   = false;
  
  private int          selectionCount;
  
  private Rectangle    bounds     = new Rectangle();
  
  /**
   * Hotkey table indexed by digit key 0 to 9. Its length of 10 must match the digit range handled
   * in keyReleased.
   */
  private Slot         numberedItems[] =
  new Slot[10];
  
  private CursorIcon   cursorIcon;
  
  private boolean      debugMode2 = false;
  
  private List         items      = new ArrayList();
  
  private boolean      closed     = false;
  private boolean      shown      = false;
  private int          count      = 0;
  private boolean      first      = true;
  
  private boolean      gameOver   = false;
  
  private Button       hintLabel, cancelButton, exitButton;
  
  /**
   * Every request in this class follows the same shape: a panel with an integer code plus one
   * child holding an id and a flag. This one sends code -12 with id 0 and flag 0.
   */
  private final void sendStartupRequest() {
    PanelSpec panel =
    game.getMessageFactory().create(StringTable.get(-25832));
    panel.putInt(StringTable.get(-26873), -12);
    PanelSpec p =
    panel.createChild(StringTable.get(-31268));
    p.putInt(StringTable.get(-31255), 0);
    p.putInt(StringTable.get(-31244), 0);
    panel.putChild(StringTable.get(-31268), p);
    game.getConnection().send(panel);
  }
  
  private final void updateView() {
    updateView(0);
  }
  
  /**
   * Clamps the pan offset to the map, applies it to the map sprite over the given duration in ms,
   * then refreshes markers and the visible cell range. Does nothing while disabled, so offsets set
   * in that state are only clamped on the next enabled call.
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
    // If the whole map is narrower than the 781 px view, it is pinned at one cell from the left.
    // Otherwise the right edge may not pass the view. With cellWidth 20, zoom 1 and xSize 30, the
    // map is 1200 px wide and offsetX is held at or above -(1200 - 781) = -419.
    if (game.getMap().xSize < 781.0F / ((cellWidth << 1) * zoom)) {
      offsetX = (int) (cellWidth * zoom);
    } else if (offsetX - 781 < -(game.getMap().xSize * ((cellWidth << 1) * zoom))) {
      offsetX = -(game.getMap().xSize * (int) ((cellWidth << 1) * zoom) - 781);
    }
    // Rows advance by 1.5 cell heights, and the 647 px view height is the vertical counterpart of
    // 781. The extra 3 cell heights and 78 px leave room below the last row.
    double minRows = 647.0 / (cellHeight * 1.75 * zoom);
    if (game.getMap().ySize < minRows) {
      offsetY = (int) (cellHeight * 1.75 * zoom) << 1;
    } else if (offsetY - 647 < -(game.getMap().ySize * (int) (cellHeight * 1.5F * zoom))
        - cellHeight * 3 * zoom + 78.0F) {
      offsetY = -(game.getMap().ySize * (int) (cellHeight * 1.5F * zoom) - 647)
          - (int) (cellHeight * 3 * zoom) + 78;
    }
    mapSprite.setPlacement(new Placement(duration, offsetX, offsetY, zoom, 0.0F, -1, false));
    
    // Markers are reported at most once. Each one is dropped from items as soon as it becomes
    // visible.
    for (Iterator iterator = items.iterator(); iterator.hasNext();) {
      if (sendIfVisible((MapMarker) iterator.next())) {
        iterator.remove();
      }
    }
    
    // Converts the pixel offset into the first visible column and row. Two extra rows are added so
    // partly shown rows at the edges are still included.
    int firstColumn = (int) -(offsetX / (cellWidth * zoom));
    int firstRow = (int) -(offsetY / (cellHeight * zoom));
    int columns = (int) (bounds.width / (cellWidth * zoom));
    int rows = (int) (bounds.height / (cellHeight * zoom)) + 2;
    layerManager.setVisibleArea(new Rectangle(firstColumn, firstRow, columns, rows));
  }
  
  // Reports the marker to the server once it lies inside the visible area
  private final boolean sendIfVisible(MapMarker marker) {
    Point2D.Double pixel = gridToPixelDouble(marker.x, marker.y);
    pixel.x *= (double) zoom;
    pixel.y *= (double) zoom;
    pixel.x += (double) offsetX;
    pixel.y += (double) offsetY;
    if (bounds.contains(pixel)) {
      PanelSpec panel =
      game.getMessageFactory().create(StringTable.get(-25832));
      panel.putInt(StringTable.get(-26873), -8);
      PanelSpec p =
      panel.createChild(StringTable.get(-31268));
      p.putInt(StringTable.get(-31255), marker.id);
      p.putInt(StringTable.get(-31244), 0);
      panel.putChild(StringTable.get(-31268), p);
      game.getConnection().send(panel);
      return true;
    }
    return false;
  }
  
  public void centerOn(Slot slot) {
    centerOn(slot, false);
  }
  
  /**
   * Recenters only when the slot's cell is off screen, unless force is set. A slot with no
   * position is ignored.
   */
  public void centerOn(Slot slot, boolean force) {
    if (slot.getPosition() != null) {
      Point2D.Double pixel = gridToPixel(slot.getPosition());
      pixel.x *= (double) zoom;
      pixel.y *= (double) zoom;
      pixel.x += (double) offsetX;
      pixel.y += (double) offsetY;
      if (!bounds.contains(pixel) || force) {
        centerOnTile(slot.getPosition().x, slot.getPosition().y);
      }
    }
  }
  
  public void centerOnTile(int x, int y) {
    Point2D.Double pixel = gridToPixelDouble(x, y);
    centerOnPixel((int) pixel.x, (int) pixel.y);
  }
  
  /**
   * Sets the offset so the given unzoomed pixel lands at the center of bounds. With bounds at x 0
   * and width 800, pixel x 1000 gives offsetX = -(1000 - 400) = -600. The view then animates there
   * over 500 ms.
   */
  public void centerOnPixel(int x, int y) {
    // Any running pan animation is stopped first so it cannot override the new placement.
    mapSprite.stopAnimation();
    offsetX = -(x - (bounds.x + bounds.width / 2));
    offsetY = -(y - (bounds.y + bounds.height / 2));
    updateView(500);
  }
  
  /**
   * Pans by the distance moved since the last recorded mouse position. That anchor is updated by
   * the mouseMoved call at the end, so that call must stay after the pan.
   */
  public void mouseDragged(MouseEvent mouseEvent) {
    if (!closed && !locked && active) {
      // While checkedA is set, dragging that starts over the matching sprite group does not pan.
      if (checkedA
          && !canvas.findAt(mouseEvent.getX(), mouseEvent.getY(), StringTable.get(-21093)).isEmpty()) {
        return;
      }
      canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      int deltaX = mouseEvent.getX() - anchorX;
      int deltaY = mouseEvent.getY() - anchorY;
      offsetX += deltaX;
      offsetY += deltaY;
      updateView();
    }
    mouseMoved(mouseEvent);
  }
  
  public void mouseMoved(MouseEvent mouseEvent) {
    try {
      // A pressed unit locks panning until the pointer moves more than 20 px from the press point
      // inside the map, but never while the right button is held.
      if (anchor != null && !closed && locked && bounds.contains(mouseEvent.getPoint())
          && mouseEvent.getPoint().distance(anchor) > 20.0 && !rightPressed) {
        locked = false;
      }
      anchorX = mouseEvent.getX();
      anchorY = mouseEvent.getY();
      Cell tile = findCellAt(mouseEvent.getPoint());
      if (enabled && hoverTracking) {
        setHoveredCell(bounds.contains(mouseEvent.getPoint()) ? tile : null);
      }
      // In mode 1 the selected unit turns to face the hovered cell, and a hovered valid target is
      // highlighted.
      if (selectedUnit != null && tile != null && mode == 1 && selectedUnit.isSelectable()
          && selectedUnit.canTurn() && !selectedUnit.hasActed()) {
        updateFacing(selectedUnit, tile.position);
        if (tile.getUnit() != null && selectedUnit.getTargets().contains(tile.getUnit())) {
          showTarget(tile.getUnit());
        }
      }
      // Debug overlay: the marked cells follow the direction from the selected unit to the hovered
      // cell.
      if (shown && selectedUnit != null && tile != null) {
        count = Direction.indexBetween(selectedUnit.getPosition(), tile.position);
        markCellsAt(selectedUnit, count, false);
      }
      // The previous tooltip is removed on every move. A new one is shown only over matching
      // sprites outside the map area.
      canvas.remove(StringTable.get(-21565));
      if (!bounds.contains(mouseEvent.getPoint())) {
        Vector list = canvas.getSpritesAt(mouseEvent.getX(), mouseEvent.getY());
        if (list.size() > 0) {
          Sprite top = (Sprite) list.get(0);
          if (top.getGroup().equals(StringTable.get(-21110))) {
            showTooltip(top, mouseEvent);
          } else if (top.getTag() != null && top.getTag().startsWith(StringTable.get(-24599))) {
            showTooltip(top, mouseEvent);
          }
        }
      } else if (!busy) {
        highlightCell(tile);
      }
      updateCursorIcon(mouseEvent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private final void updateCursorIcon(MouseEvent mouseEvent) {
    // Cleared first, so the icon disappears whenever none of the cases below applies.
    cursorIcon.clear();
    if (selectedUnit != null && bounds.contains(mouseEvent.getPoint())) {
      if (mode == 0) {
        if (selectedUnit.isSelectable()) {
          Cell tile = findCellAt(mouseEvent.getPoint());
          // Mode 0 shows a move icon only for an empty cell in the unit's move set. Units that
          // ignore terrain always get it; others get a different icon only if the terrain rule
          // lists their type.
          if (tile != null && selectedUnit.getMoves().containsKey(tile.position)
              && tile.getUnit() == null) {
            if (selectedUnit.getKind().ignoresTerrain()) {
              cursorIcon.setImage(game.getImage(StringTable.get(-21368)));
            } else {
              TerrainRule rule = game.getTerrainRule(tile.terrain);
              byte type = selectedUnit.getKind().getType();
              if (rule != null && rule.types.contains(type)) {
                cursorIcon.setImage(game.getImage(StringTable.get(-21335)));
              }
            }
          }
        }
      } else if (mode == 1 && selectedUnit.isSelectable()) {
        Cell tile = findCellAt(mouseEvent.getPoint());
        if (tile != null && tile.getUnit() != null
            && selectedUnit.getTargets().contains(tile.getUnit())) {
          byte type = selectedUnit.getKind().getType();
          TypeRule rule = game.getTypeRule(type);
          byte targetType = tile.getUnit().getKind().getType();
          if (selectedUnit.getKind().getCategory().equals(emptyKey)) {
            cursorIcon.setImage(game.getImage(StringTable.get(-21301)));
          } else if (tileDistance(selectedUnit.getPosition(), tile.position)
              > selectedUnit.getKind().getRanges()[1]) {
            if (rule != null && rule.types.contains(targetType)) {
              cursorIcon.setImage(game.getImage(StringTable.get(-21268)));
            } else {
              cursorIcon.setImage(game.getImage(StringTable.get(-21222)));
            }
          } else if (rule != null && rule.types.contains(targetType)) {
            cursorIcon.setImage(game.getImage(StringTable.get(-21182)));
          } else {
            cursorIcon.setImage(game.getImage(StringTable.get(-21143)));
          }
        }
      }
      cursorIcon.moveTo(new Placement(mouseEvent.getX(), mouseEvent.getY()));
    }
  }
  
  /**
   * Raises the target's sprite alpha to 192 and adds a red cursor. hideTarget restores the alpha
   * to 128 and removes that cursor.
   */
  private final void showTarget(Slot slot) {
    Sprite unitSprite = canvas.find(slot.getId() + StringTable.get(26710));
    if (unitSprite != null) {
      unitSprite.fade(new AlphaEffect(0, 192, false));
    }
    Sprite cursor = createCursor(slot.getId() + StringTable.get(-21387),
        StringTable.get(-21385), 2000000, Color.RED);
    Point2D.Double coords = gridToPixel(slot.getPosition());
    cursor.setPlacement(new Placement(0, (int) coords.x, (int) coords.y, 255));
  }
  
  private final void hideTarget(Slot slot) {
    if (slot == null) {
      return;
    }
    Sprite unitSprite = canvas.find(slot.getId() + StringTable.get(26710));
    if (unitSprite != null) {
      unitSprite.fade(new AlphaEffect(0, 128, false));
    }
    canvas.remove(slot.getId() + StringTable.get(-21387));
  }
  
  private final void updateFacing(Slot slot, Point point) {
    UnitSprite unitSprite = (UnitSprite) canvas.find(StringTable.get(-23321) + slot.getId());
    if (unitSprite != null) {
      Direction direction = Direction.between(slot.getPosition(), point);
      if (direction != null) {
        int index = direction.getIndex();
        unitSprite.turn(1, index, game);
        if (shown && selectedUnit == slot) {
          markCellsAt(slot, index, false);
        }
      }
    }
  }
  
  private final void showTooltip(Sprite sprite, MouseEvent mouseEvent) {

    canvas.remove(StringTable.get(-21565));
    canvas.remove(StringTable.get(-21557));

    String text = sprite.getTag();

    // The tag prefix selects the tooltip text. For prefixed tags the text is the part after the
    // first occurrence of the prefix.
    if (sprite.getTag().startsWith(StringTable.get(-21544)))
      text = sprite.getTag().split(StringTable.get(-21544))[1];
    else if (sprite.getTag().startsWith(StringTable.get(-21527)))
      text = sprite.getTag().split(StringTable.get(-21527))[1];
    else if (sprite.getTag().startsWith(StringTable.get(-21504)))
      text = sprite.getTag().split(StringTable.get(-21504))[1];
    else if (sprite.getTag().equals(StringTable.get(-24434)))
      text = StringTable.get(-21486);
    else if (sprite.getTag().equals(StringTable.get(-24620)))
      text = StringTable.get(-21474);
    else if (sprite.getTag().equals(StringTable.get(-24324)))
      text = StringTable.get(-21463);
    else if (sprite.getTag().equals(StringTable.get(-24497)))
      text = StringTable.get(-21444);
    else if (sprite.getTag().equals(StringTable.get(-24300)))
      text = StringTable.get(-21415);
    else if (sprite.getTag().equals(StringTable.get(-24481)))
      text = StringTable.get(-21399);

    CellInfo tooltip =
    new CellInfo(3000004, StringTable.get(-21565),
                             text, (byte) 0, 11,
                             1, null);

    tooltip.setStyle(0);
    tooltip.setTag(StringTable.get(-24183));

    int pointX = mouseEvent.getX();

    // Keeps the tooltip from running off the right edge. It is placed 27 px above the pointer,
    // centered on its own height.
    if (pointX + tooltip.getWidth() / 2 > canvas.getWidth()) {
      pointX = canvas.getWidth() - tooltip.getWidth() / 2;
    }

    tooltip.setPlacement(new Placement(pointX, mouseEvent.getY()
                                         - tooltip.getHeight() / 2 - 27));

    canvas.add(tooltip);
  }
  
  public void mouseClicked(MouseEvent mouseEvent) {

    if (!enabled || !active) {
      return;
    }

    if (!bounds.contains(mouseEvent.getPoint())) {
      return;
    }

    if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
      Cell tile = findCellAt(mouseEvent.getPoint());
      // A left click on an empty cell clears both the selection and the hover.
      if (tile != null && tile.getUnit() == null) {
        synchronized (this) {
          selectItem((Slot) null);
          setHoverTile((Slot) null);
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
    
    // Press handling only runs while gameOver is set; otherwise locked, hovered and anchor stay
    // unchanged.
    if (!gameOver) {
      return;
    }
    
    if (!bounds.contains(mouseEvent.getPoint())) {
      this.locked = true;
      
    } else {
      if (mouseEvent.getButton() == MouseEvent.BUTTON1) {
        Cell tile = findCellAt(mouseEvent.getPoint());
        // Remembers the pressed cell. A release counts as a click only if it ends on the same
        // cell.
        if (tile != null && tile.getUnit() != null) {
          hovered = tile;
          this.locked = true;
          anchor = mouseEvent.getPoint();
        }
        
        if (checkedA) {
          list = canvas.getClickableAt(mouseEvent.getPoint().x, mouseEvent.getPoint().y);
          if (list.size() > 0) {
            
            Sprite top = (Sprite) list.get(0);
            
            if (StringTable.get(-23255).equals(top.getTag())) {
              
              closed = true;
            }
            
          }
        }
        
      } else if (mouseEvent.getButton() == MouseEvent.BUTTON3) {
        Cell tile = findCellAt(mouseEvent.getPoint());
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

    canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    if (inputEvent.getButton() == MouseEvent.BUTTON1) {

      CellInfo overlay = findCellInfoAt(inputEvent.getPoint());

      // The first release on an overlay opens it, and the next one sends code -6. The id is the
      // tag text before the separator, parsed as a byte, so it must be numeric and within -128 to
      // 127 or parseByte throws.
      if (overlay != null) {
        if (!overlay.isOpen()) {
          overlay.open();
        } else {
          byte id =
          Byte.parseByte(overlay.getTag().split(
                                                   StringTable
                                                       .get(1966))[0]);
          PanelSpec panel =
          game.getMessageFactory().create(StringTable.get(-25832));
          panel.putInt(StringTable.get(-26873), -6);
          PanelSpec p =
          panel.createChild(StringTable.get(-31268));
          p.putInt(StringTable.get(-31255), id);
          p.putInt(StringTable.get(-31244), 0);
          panel.putChild(StringTable.get(-31268), p);

          game.getConnection().send(panel);
        }

        return;
      }
    }

    if (!enabled || !active) {
      return;
    }

    if (bounds.contains(inputEvent.getPoint())) {
      Cell tile = findCellAt(inputEvent.getPoint());
      
      if (debugMode && tile != null) {
        System.out.println((new StringBuilder(StringTable.get(-21591))).append(tile).toString());
        if (tile.getUnit() != null  && tile.getUnit().isMarked()) {
          System.out.println(StringTable.get(-21576));
        }
      }
      if (inputEvent.getButton() == MouseEvent.BUTTON1 && tile != null
          && tile.equals(hovered)) {
        handleCellClick(tile);
      } else if (inputEvent.getButton() == MouseEvent.BUTTON3) {
        
        trySelectCell(tile);
        this.rightPressed = false;

      }
    }
    // Every release that gets this far clears the pan lock and the closed flag.
    this.locked = false;

    closed = false;

  }
  
  @Override
  public void keyPressed(KeyEvent keyEvent) {}
  
  @Override
  public void keyReleased(KeyEvent keyEvent) {
    int index;
    
    boolean shiftDown = (keyEvent.getModifiers() & KeyEvent.SHIFT_MASK) != 0;
    boolean altDown = (keyEvent.getModifiers() & KeyEvent.ALT_MASK) != 0;
    boolean ctrlDown = (keyEvent.getModifiers() & KeyEvent.CTRL_MASK) != 0;
    
    if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
      if (checkedA) {
        this.updateOverlay(true, true, true);
      } else {
        if (first) {
          inputField.setText(game.getInputText());
          first = false;
        }
        this.showOverlay(true, true);
      }
    }
    
    if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
      selectItem((Slot) null);
      buildBottomBar(true);
      clearSelection();
    }
    
    if (keyEvent.getKeyCode() == KeyEvent.VK_T
        && ctrlDown && !altDown && !shiftDown) {
      toggleHelp();
    }
    if (keyEvent.getKeyCode() == KeyEvent.VK_P
        && ctrlDown && !altDown && !shiftDown) {
      toggleDetails();
    }
    
    if (debugMode) {
      if (keyEvent.getKeyCode() == KeyEvent.VK_F2) {
        PanelSpec panel =
        game.getMessageFactory().create(StringTable.get(-25832));
        panel.putInt(StringTable.get(-26873), -2);
        PanelSpec p =
        panel.createChild(StringTable.get(-31268));
        p.putInt(StringTable.get(-31255), 0);
        p.putInt(StringTable.get(-31244), 0);
        panel.putChild(StringTable.get(-31268), p);
        game.getConnection().send(panel);
      }
      
      if (keyEvent.getKeyCode() == KeyEvent.VK_D
          && ctrlDown) {
        canvas.setDebugDraw(!canvas.isDebugDraw());
      }
      
      if (keyEvent.getKeyCode() == KeyEvent.VK_F
          && ctrlDown) {
        this.shown = !this.shown;
        markCellsAt(this.selectedUnit, count, false);
      }
      // Debug direction override: the digit is stored as-is, but the index is taken modulo 8, so 9
      // shows direction 1.
      if (this.shown && keyEvent.getKeyChar() >= '0'
          && keyEvent.getKeyChar() <= '9') {
        this.count =
        new Integer(Character.toString(keyEvent.getKeyChar()));
        markCellsAt(this.selectedUnit, this.count % 8, false);
      }
      
      if (keyEvent.getKeyCode() == KeyEvent.VK_TAB
          && shiftDown && ctrlDown) {
        PanelSpec panel =
        game.getMessageFactory().create(StringTable.get(-25832));
        panel.putInt(StringTable.get(-26873), -5);
        PanelSpec p =
        panel.createChild(StringTable.get(-31268));
        p.putInt(StringTable.get(-31255), 0);
        p.putInt(StringTable.get(-31244), 0);
        panel.putChild(StringTable.get(-31268), p);
        game.getConnection().send(panel);
      }
      
      // Zoom steps halve or double the offset together with the zoom, so the same map point stays
      // under the origin. The sprite moves to the new placement over 500 ms.
      if (keyEvent.getKeyCode() == KeyEvent.VK_MINUS) {
        zoom /= 2;
        canvas.find(StringTable.get(-25708))
        .setPlacement(new Placement(500, offsetX / 2, offsetY / 2,
                zoom, 0, -1, false));
        offsetX /= 2;
        offsetY /= 2;
      }
      if (keyEvent.getKeyCode() == KeyEvent.VK_PLUS) {
        zoom *= 2;
        canvas.find(StringTable.get(-25708))
        .setPlacement(new Placement(500, offsetX << 1, offsetY << 1,
                zoom, 0, -1, false));
        offsetX <<= 1;
        offsetY <<= 1;
      }
    }
    if (checkedA || !this.active)
      return;
    
    if (keyEvent.getKeyCode() == KeyEvent.VK_SPACE) {
      advancePending();
    }
    if (keyEvent.isControlDown() && keyEvent.getKeyCode() >= KeyEvent.VK_0
        && keyEvent.getKeyCode() <= KeyEvent.VK_9) {
      // VK_0 to VK_9 are the codes 48 to 57, so subtracting 48 gives a slot index from 0 to 9.
      index = keyEvent.getKeyCode() - 48;
      // Ctrl+digit stores the current selection under that digit, but only with no selection or
      // one owned by this player. The previous holder's hotkey is reset to -1, and with no
      // selection the digit is simply cleared.
      if (selectedUnit == null
          || (selectedUnit != null
          && selectedUnit.getOwnerId() == game.getPlayer().id)) {
        if (numberedItems[index] != null)
          numberedItems[index].setHotkey((byte) -1);
        numberedItems[index] = selectedUnit;
        if (selectedUnit != null)
          selectedUnit.setHotkey((byte) index);
      }
    } else if (keyEvent.getKeyCode() >= KeyEvent.VK_0
        && keyEvent.getKeyCode() <= KeyEvent.VK_9) {
      index = keyEvent.getKeyCode() - 48;
      if (numberedItems[index] != null) {
        // Pressing the digit of the already selected unit recenters on it instead of reselecting
        // it.
        if (selectedUnit != null
            && selectedUnit.getId() == numberedItems[index].getId())
          centerOn(selectedUnit);
        else
          selectItem(numberedItems[index]);
      }
    }
    
  }
  
  private final void selectItem(Slot slot) {

    // With debugMode2 on, a deselect with flag 0 is sent for the old unit before a select with
    // flag 1 for the new one.
    if (debugMode2 && slot != null) {

      if (selectedUnit != null) {
        PanelSpec panel =
        game.getMessageFactory().create(StringTable.get(-25832));
        panel.putInt(StringTable.get(-26873), -7);
        PanelSpec p =
        panel.createChild(StringTable.get(-31268));
        p.putInt(StringTable.get(-31255), selectedUnit.getId());
        p.putInt(StringTable.get(-31244), 0);
        panel.putChild(StringTable.get(-31268), p);
        game.getConnection().send(panel);
      }

      PanelSpec panel =
      game.getMessageFactory().create(StringTable.get(-25832));
      panel.putInt(StringTable.get(-26873), -7);
      PanelSpec p =
      panel.createChild(StringTable.get(-31268));
      p.putInt(StringTable.get(-31255), slot.getId());
      p.putInt(StringTable.get(-31244), 1);
      panel.putChild(StringTable.get(-31268), p);
      game.getConnection().send(panel);
    } else if (debugMode2 && slot == null && selectedUnit != null) {
      PanelSpec panel =
      game.getMessageFactory().create(StringTable.get(-25832));
      panel.putInt(StringTable.get(-26873), -7);
      PanelSpec p =
      panel.createChild(StringTable.get(-31268));
      p.putInt(StringTable.get(-31255), selectedUnit.getId());
      p.putInt(StringTable.get(-31244), 0);
      panel.putChild(StringTable.get(-31268), p);
      game.getConnection().send(panel);
    }

    selectTile(slot);
    
    if (slot == null) {
      
      if (hoverButton != null) {
        hoverButton.stopAnimation();
        hoverButton
        .fade(new AlphaEffect(500, 0, false));
      }
      if (gameOver) {
        resetSelectionSets();
      }
      canvas.removeGroup(StringTable.get(-21944));
      resetAllViews();
      if (mode == 1)
        drawChildTiles((Slot) null);
    } else if (!busy) {
      // Mode 0 shows the path and resets the range rings. Mode 1 draws the ranges and fades the
      // three range buttons to half alpha.
      if (mode == 0) {
        highlightPath(selectedUnit);
        
        hoverButton.fade(new AlphaEffect(500, -1, false));
        
        resetSelectionSets();
      } else if (mode == 1) {
        drawChildTiles(selectedUnit);
        updateSelectionSets(selectedUnit);
        
        exitButton.stopAnimation();
        exitButton.fade(new AlphaEffect(500, 128,
                                                 false));
        
        hintLabel.stopAnimation();
        hintLabel.fade(new AlphaEffect(500, 128,
                                                false));
        
        cancelButton.stopAnimation();
        cancelButton.fade(new AlphaEffect(500, 128, false));
      }
    }
    
  }
  
  private final void resetSelectionSets() {

    canvas.removeGroup(hintLabel.getTag());
    exitButton.stopAnimation();
    exitButton.fade(new AlphaEffect(500, 0, false));

    hintLabel.stopAnimation();
    hintLabel.fade(new AlphaEffect(500, 0, false));

    cancelButton.stopAnimation();
    cancelButton.fade(new AlphaEffect(500, 0, false));
    
  }
  
  /**
   * Ranges are indexed 0, 1 and 2. The cells up to range 1 become the first marker ring, minus the
   * cells up to range 0 when that range is distinct and above 1. The cells beyond range 1 up to
   * range 2 become the second ring. With ranges {2, 4, 6}, distances 3 to 4 and 5 to 6 are marked.
   */
  private final void updateSelectionSets(Slot slot) {
    
    canvas.removeGroup(hintLabel.getTag());
    
    int d[] = slot.getKind().getRanges();
    Set Y =
    collectReachable(slot.getPosition(), d[1]);
    notifyNeighbours(Y, hintLabel);
    
    // nullSet is the same set object as Y, so removeAll below also changes Y.
    Set nullSet = Y;
    
    if (d[0] != d[1] && d[0] > 1) {

      Set x = collectReachable(slot.getPosition(), d[0]);

      nullSet.removeAll(x);

      notifyNeighbours(x, exitButton);
    } else {
      exitButton.stopAnimation();
      exitButton.fade(new AlphaEffect(500, 0, false));
      exitButton.setCells(new HashSet());
    }
    
    addMarkers(nullSet, 128, StringTable.get(-21667));
    
    // Recomputed because the earlier set was trimmed by the inner range.
    nullSet = collectReachable(slot.getPosition(), d[1]);
    
    if (d[1] != d[2]) {
      Set y = collectReachable(slot.getPosition(), d[2]);
      
      notifyNeighbours(y, cancelButton);
      
      y.removeAll(nullSet);
      
      addMarkers(y, 128, StringTable.get(-21631));
    } else {
      cancelButton.stopAnimation();
      cancelButton.fade(new AlphaEffect(500, 0, false));
      cancelButton.setCells(new HashSet());
    }
    
  }
  
  /**
   * Occupied cells get no marker. Every marker carries hintLabel's tag, so a single removeGroup on
   * that tag clears them all.
   */
  private final void addMarkers(Set set, int alpha, String markerName) {
    
    SpriteImage marker = game.getImage(markerName);
    
    for (Iterator iterator = set.iterator(); iterator.hasNext();) {
      Cell cell = (Cell) iterator.next();
      
      if (cell.getUnit() == null) {
        Point2D.Double coords = gridToPixel(cell.position);
        String caption = cell.position.x + StringTable.get(1966)
        + cell.position.y + StringTable.get(-21678);
        
        Caption text =
        new Caption(2000000, caption, marker, null,
        null, null);
        
        text.setTag(hintLabel.getTag());
        text.setPlacement(new Placement(0, (int) coords.x,
                                                (int) coords.y, alpha));
        
        canvas.add(text);
      }
    }
    
  }
  
}
