package unnamed;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.event.ChangeListener;

public class GameScreen2
  implements GameListener, MouseListener, MouseMotionListener, KeyListener, ActionListener, ChangeListener
{
  public static boolean debugMode = SystemClock.debug;
  private static boolean initialized = true;
  private static final String[] buttonLabels = {
    StringTable.get(-15708),
    StringTable.get(-15697)
  };
  private static final String[] labelKeys = {
    StringTable.get(-15688),
    StringTable.get(-15673),
    StringTable.get(-15658),
    StringTable.get(-15644),
    StringTable.get(-15630),
    StringTable.get(-15614)
  };
  private static final String[] buttonKeys = {
    StringTable.get(-15598),
    StringTable.get(-15580),
    StringTable.get(-15562),
    StringTable.get(-15543),
    StringTable.get(-15524),
    StringTable.get(-15505)
  };
  private static final String[] labelsC = {
    StringTable.get(-31178),
    StringTable.get(2498),
    StringTable.get(-31146),
    StringTable.get(-31121),
    StringTable.get(-31085),
    StringTable.get(-31067),
    StringTable.get(-31049)
  };
  private static final String[] iconKeys = {
    StringTable.get(2524),
    StringTable.get(2524),
    StringTable.get(2540),
    StringTable.get(2524),
    StringTable.get(2524),
    StringTable.get(2524),
    StringTable.get(2524)
  };
  private static final String[] hintKeys = {
    StringTable.get(-17448),
    StringTable.get(-17451),
    StringTable.get(18603),
    StringTable.get(-17454),
    StringTable.get(-17469),
    StringTable.get(1936)
  };
  private static final byte[][] neighbourTable = {
    {8, 1, 7},
    {2, 3, 9},
    {4, 5, 6},
    {7, 8, 1},
    {3, 9, 2},
    {6, 4, 5}
  };
  private static final String[] markerKeys = {
    StringTable.get(2419),
    StringTable.get(2425),
    StringTable.get(11591),
    StringTable.get(2458),
    StringTable.get(2442),
    StringTable.get(18615)
  };
  private static final int[][] blockedCounts = {
    new int[6],
    new int[6],
    new int[6],
    new int[6],
    new int[6],
    new int[6],
    new int[6]
  };
  private static final Object primaryKey = StringTable.get(-15486);
  private static final Object secondaryKey = StringTable.get(-15476);
  private int lastMouseX;
  private int lastMouseY;
  private long elapsedTicks = 0L;
  private Game game;
  private Container canvas;
  private Map unitsById;
  private Set overlaySet;
  private LinkedHashMap cells;
  private int cellWidth;
  private int cellHeight;
  private Sprite[][] grid;
  private Widget cursor;
  private byte currentLayer = -1;
  private byte filterType;
  private MiniMap infoPanel;
  private LabelBox overlay;
  private boolean active;
  private UnitGroup selectedUnit;
  private byte mode;
  private boolean dragging;
  private boolean animating;
  private boolean busy;
  private ImageRow hoverPanel;
  private ColorUtil chatBox;
  private ColorUtil console;
  private boolean debugMode2 = false;
  private List items = new ArrayList<>();
  private UnitGroup hoverTile;
  private static int[] edgeOffsets;
  
  /**
   * Maps a tile coordinate and kind to one flat index into a board whose row stride is xSize. Edge
   * tiles are shifted first: BEFORE moves y down one and AFTER moves x up one, so both sides of a
   * shared edge reach the same slot.
   */
  public int computeIndex(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Tile paramTile)
  {
    if (paramInt3 == TileKind.EDGE.id()) {
      if (TileRelation.BEFORE.ordinal() == paramInt4) {
        paramInt2--;
      } else if (TileRelation.AFTER.ordinal() == paramInt4) {
        paramInt1++;
      }
    }
    // Worked example with xSize 4 and (x 1, y 3) for a non-edge kind: i = 4, j = 2, so index = 120
    // + 80 + 4 = 204. The k * 30 base keeps negative j from taking the index below zero until j
    // reaches -3.
    int i = paramInt2 + paramInt1;
    int j = paramInt2 - paramInt1;
    int k = game.getBoard().xSize;
    int index = k * 30 + k * 10 * j + i;
    // Kinds 1 to edgeOffsets.length each add their own multiple of xSize; kind 0 and any larger
    // kind get no offset.
    if ((paramInt3 >= 1) && (paramInt3 <= edgeOffsets.length)) {
      index += edgeOffsets[(paramInt3 - 1)] * k;
    }
    return index;
  }
  
  /**
   * Floor and ceil of y / 2 split odd rows unevenly. For (3, 5) this gives (3 - 2, 3 + 3) = (1,
   * 6). For negative y they round the other way: (3, -3) gives (5, 2).
   */
  private final Point toIsoGrid(int x, int y)
  {
    return new Point((int)(x - Math.floor(y / 2.0)), (int)(x + Math.ceil(y / 2.0)));
  }
  
  /**
   * The int cast truncates toward zero, so an odd sum loses its half. For (3, 4) this gives (3,
   * 1).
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
   * Both grid axes add cellWidth to pixel x, while pixel y grows with y - x in steps of ceil(1.5 *
   * cellHeight). With cellWidth 20 and cellHeight 10, (2, 3) maps to (100, 15).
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
   * Builds one stack of widgets per entry, all in a group named by the entry id, so they can be
   * found and moved together. The first constructor argument runs from 1999995 for the background
   * to 2000003 for the selection widget and is distinct for each layer.
   */
  public void setHighlights(List paramList) {
    UnitBadge.init(this.game.getScheduler());
    
    for (UnitEntry entry : (List<UnitEntry>) paramList) {
      
      boolean active = entry.layer == this.currentLayer;
      
      Entity sprite = this.game.getEntity((int) entry.entityType);
      
      UnitGroup unit = new UnitGroup(sprite, entry.layer, entry.type, entry.id, active);
      
      // Registered before the badge is built, because the badge reads the unit back out of
      // unitsById.
      this.unitsById.put(entry.id, unit);
      
      Sprite backgroundSprite = this.game.loadSprite(StringTable.get(-16977) + entry.imageName + StringTable.get(17601), true);
      
      ImageWidget widgetBg = new ImageWidget(1999995, entry.id + "", backgroundSprite, null, null, null);
      
      widgetBg.setGroup(StringTable.get(-25708));
      
      this.canvas.add(widgetBg);
      
      StackedUnitSprite shapeSprite = new StackedUnitSprite(2000001, StringTable.get(-23321) + entry.id, unit, null, this.game);
      
      shapeSprite.selectVariant(1, TileRelation.CENTER.code(), this.game);
      
      shapeSprite.setGroup(entry.id + "");
      
      shapeSprite.setBounds(new Bounds(0 + sprite.getPosition()[0], 10 + sprite.getPosition()[1]));
      
      this.canvas.add(shapeSprite);
      
      StackIcon selectionIndicator = new StackIcon(1999996, StringTable.get(-22036) + entry.id, unit, this.game.getScheduler());
      
      selectionIndicator.setGroup(entry.id + "");
      
      selectionIndicator.setBounds(new Bounds(0 + sprite.getOffset()[0], 10 + sprite.getOffset()[1]));
      
      this.canvas.add(selectionIndicator);
      
      UnitBadge unitBadge = new UnitBadge(2000002, (UnitGroup) unitsById.get(entry.id), active, entry.type == filterType, this);
      
      unitBadge.setGroup(entry.id + "");
      
      unitBadge.setBounds(new Bounds(-3, 24 - unitBadge.getHeight() / 2));
      
      this.canvas.add(unitBadge);
      
      UnitInfo unitProto = this.game.getUnitInfo((int) entry.layer);
      
      // An entry whose layer has no unit info gets facing 0.
      byte unitValue = unitProto != null ? unitProto.facing : 0;
      
      SelectionListener unitWidget = new SelectionListener(2000003, null, entry.layer, (byte)unitValue, active, this.game, SelectionListener.Style.PLAIN);
      
      unitWidget.setGroup(entry.id + "");
      
      unitWidget.setBounds(new Bounds(0, 24 - unitWidget.getHeight() / 2));
      
      this.canvas.add(unitWidget);
      
      BackgroundOverlay unitAnimation = new BackgroundOverlay(2000000, this.game.getSprite(StringTable.get(-16965)), this.game.getSprite(StringTable.get(-16916)), unit);
      
      unitAnimation.setGroup(entry.id + "");
      
      unitAnimation.setBounds(new Bounds(0, 0));
      
      this.canvas.add(unitAnimation);
      
      // A negative currentLayer means no layer is chosen, so nothing joins the overlay set.
      if ((this.currentLayer >= 0) && (unit.getStrength() == this.currentLayer))
        overlaySet.add(unit);
    }
    this.canvas.refresh();
  }
  
  /**
   * Units on the new layer are added and their badges activated. Units from an earlier layer are
   * never removed from overlaySet here.
   */
  public void setMode(byte paramByte)
  {
    this.currentLayer = paramByte;
    for (UnitGroup localUnit : (Collection<UnitGroup>) this.unitsById.values()) {
      if (localUnit.getStrength() == this.currentLayer) {
        overlaySet.add(localUnit);
        UnitBadge badge = (UnitBadge)this.canvas.find(localUnit.getId() + StringTable.get(-17297));
        badge.setActive(true);
      }
    }
  }
  
  public void toggleMode(byte layer) {
    this.filterType = layer;
  }
  
  // Dispatches a command code received with its argument string
  public void setLabel(byte paramByte, String paramString) {
    switch (paramByte) {
    case 0: 
      handleStart(paramString);
      break;
    case 1: 
      handleStatus(paramString);
      break;
    case 2: 
      handleMoveCount(paramString);
      break;
    case 3: 
      handlePhase(paramString);
      break;
    case 4: 
      handleUnitChoice(paramString);
      break;
    case 5: 
      setActiveState(paramString);
      break;
    case 6: 
      handleScroll(paramString);
      break;
    case 7: 
      handleTurnChange(paramString);
      break;
    case 8: 
      setDragging(paramString);
      break;
    case 9: 
      setAnimating(paramString);
      break;
    case 10: 
      this.game.getFrame().dispose();
      break;
    case 14: 
      showChatMessage(paramString);
      break;
    case 15: 
      showConsoleMessage(paramString);
      break;
    case 16: 
      setUnitLabel(paramString);
      break;
    case 18: 
      this.debugMode2 = paramString.toLowerCase().equals(StringTable.get(2017));
      break;
    case 19: 
      queueMove(paramString);
      break;
    case 20: 
      moveUnit(paramString);
      break;
    case 21: 
      showPointer(paramString);
      break;
    case 22: 
      selectById(paramString);
      break;
    case 23: 
      toggleIndicator(paramString);
      break;
    case 24: 
      handleTimer(paramString);
      break;
    case 26: 
      dimMarker(paramString);
      break;
    default: 
      break;
    }
  }
  
  private final void dimMarker(String paramString) {
    int id = Integer.parseInt(paramString);
    
    // The marker image is swapped only when its animation widget exists; an unknown id does
    // nothing.
    Widget localZoomAnim = this.canvas.find(StringTable.get(-21088) + id);
    
    if (localZoomAnim != null) {
      localZoomAnim.applyEffect(new AlphaEffect(500, 128, false));
      
      Widget markerImage = this.canvas.find(StringTable.get(-21031) + id);
      
      if (markerImage != null) {
        ((ImageWidget)markerImage).setImage(this.game.getSprite(StringTable.get(-17343)));
      }
    }
  }
  
  private final void handleTimer(String paramString) {
    Button localObject = (Button)this.canvas.find(StringTable.get(-22001));
    
    // Only the marked form switches the button to red. The warning is scheduled only when a second
    // field follows the separator, so a bare message recolors the button without arming any delay.
    if (paramString.startsWith(StringTable.get(-17346))) {
      BackgroundOverlay.setDrawingSuppressed(true);
      
      localObject.setColor(Color.RED);
      
      if (paramString.split(StringTable.get(1966)).length > 1) {
        int delay = Integer.parseInt(paramString.split(StringTable.get(1966))[1]);
        
        this.game.getScheduler().schedule(createWarningAction(delay, localObject));
      }
      
    } else {
      // The pending warning is cancelled before the button turns green, so a late fire cannot turn
      // it yellow afterwards.
      this.game.getScheduler().cancel(StringTable.get(-17361));
      
      BackgroundOverlay.setDrawingSuppressed(false);
      localObject.setColor(Color.GREEN);
      this.canvas.remove(StringTable.get(-21703));
    }
  }
  
  // Turns the button yellow once the given number of milliseconds has passed
  private final TimedAction createWarningAction(int delayMs, Button button) {
    return new TimedAction(System.nanoTime() + delayMs * 1000000L, StringTable.get(-17361)) {
      public void fire() {
        button.setColor(Color.YELLOW);
      }
    };
  }
  
  private final void toggleIndicator(String paramString) {
    if ((paramString.equals(StringTable.get(2017))) || (paramString.equals(StringTable.get(9192))))
    {
      // Checked first so a repeated on-message does not stack a second indicator.
      if (this.canvas.find(StringTable.get(-17409)) == null) {
        ImageWidget label = new ImageWidget(3000005, StringTable.get(-17409), this.game.getSprite(StringTable.get(-17398)), null, null, null);
        
        label.setGroup(StringTable.get(-17497));
        label.setBounds(new Bounds(this.canvas.getWidth() - 225 + this.overlay.getWidth() / 2, 632 + this.overlay.getHeight() / 2 - 30));
        
        this.canvas.addOverlay(label);
      }
    }
    else if ((!paramString.equals(StringTable.get(2017))) && (!paramString.equals(StringTable.get(9192)))) {
      this.canvas.remove(StringTable.get(-17409));
    }
  }
  
  private final void selectById(String paramString) {
    Byte localByte1 = Byte.parseByte(paramString);
    // -1 clears the selection; an id with no unit is ignored rather than clearing it.
    if (localByte1.byteValue() == -1) {
      selectItem((UnitGroup)null);
    }
    else {
      UnitGroup unit = (UnitGroup)this.unitsById.get(localByte1);
      if (unit != null) {
        selectItem(unit);
      }
    }
  }
  
  /**
   * A name equal to the clear keyword removes every pointer in both groups. Otherwise any old
   * pointer with this name is removed first, so each name shows at most one pointer, and a
   * position equal to the keyword only removes it.
   */
  private final void showPointer(String paramString) {
    String[] parts = paramString.split(StringTable.get(1966));
    String name = parts[0];
    
    if (name.equals(StringTable.get(4167))) {
      this.canvas.removeGroup(StringTable.get(-17510));
      this.canvas.removeGroup(StringTable.get(-17497));
    } else if (parts.length > 1) {
      this.canvas.remove(StringTable.get(-17475) + name);
      
      if (!parts[1].equals(StringTable.get(4167)))
      {
        int x = Integer.parseInt(parts[1].split(StringTable.get(17526))[0]);
        int y = Integer.parseInt(parts[1].split(StringTable.get(17526))[1]);
        String variant = StringTable.get(-17469);
        // Default offset puts the pointer up and to the right; the three recognised variants
        // mirror it into the other quadrants. A variant that fails the pattern keeps the default
        // sprite and offset.
        int offsetX = 25;
        int offsetY = -35;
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
        // Screen-fixed pointers use the higher depth and keep raw pixel coordinates; board
        // pointers are converted from grid to pixels and grouped apart, so each kind can be
        // cleared on its own.
        int depth = screenFixed != 0 ? 3000005 : 2000006;
        
        Sprite pointerSprite = 
          this.game.getSprite(StringTable.get(-17445) + variant + StringTable.get(-17418));
        
        ImageWidget pointer = new ImageWidget(depth, StringTable.get(-17475) + name, pointerSprite, null, null, null);
        if (screenFixed == 0) {
          Point2D.Double pd = gridToPixelDouble(x, y);
          x = (int)pd.x;
          y = (int)pd.y;
        }
        pointer.setGroup(screenFixed != 0 ? StringTable.get(-17497) : StringTable.get(-17510));
        pointer.setBounds(new Bounds(x + offsetX, y + offsetY));
        this.canvas.addOverlay(pointer);
      }
    }
  }
  
  private final void moveUnit(String paramString) {
    int id = Integer.parseInt(paramString.split(StringTable.get(1966))[0]);
    int x = Integer.parseInt(paramString.split(StringTable.get(1966))[1].split(StringTable.get(17526))[0]);
    int y = Integer.parseInt(paramString.split(StringTable.get(1966))[1].split(StringTable.get(17526))[1]);
    
    UnitGroup unit = (UnitGroup)this.unitsById.get(id);
    
    if ((unit != null) && (unit.getPosition() != null))
      updateOverlayAt(unit, new Point(x, y));
  }
  
  private final void queueMove(String paramString) {
    int id = Integer.parseInt(paramString.split(StringTable.get(1966))[0]);
    int x = Integer.parseInt(paramString.split(StringTable.get(1966))[1].split(StringTable.get(17526))[0]);
    int y = Integer.parseInt(paramString.split(StringTable.get(1966))[1].split(StringTable.get(17526))[1]);
    MoveEntry item = new MoveEntry(id, x, y);
    // Moves already in view are dropped; only the others are queued in items.
    if (!isInView(item)) {
      this.items.add(item);
    }
  }
  
  private final void setUnitLabel(String paramString) {
    // Limit 2 keeps any further separators inside the label text.
    String[] parts = paramString.split(StringTable.get(1669), 2);
    byte unitIndex = Byte.parseByte(parts[0]);
    String label = parts[1];
    
    UnitGroup unit = (UnitGroup)this.unitsById.get(unitIndex);
    
    if (unit != null) {
      unit.setLabel(label);
    }
  }
  
  private final void showConsoleMessage(String paramString) {
    this.console.clear();
    
    ColorUtil localObject = this.console;
    
    Game localObject2 = this.game;
    
    localObject.append(localObject2.formatPlayerName(localObject2.getOwnUnitInfo().name) + paramString);
  }
  
  private final void showChatMessage(String paramString) {
    this.chatBox.clear();
    this.chatBox.append(replacePlayerTags(paramString));
  }
  
  // Replaces each player's tag in the text with that player's formatted name
  private final String replacePlayerTags(String text) {
    for (UnitInfo info : (List<UnitInfo>) this.game.getUnitInfos()) {
      text = text.replace(StringTable.get(-17524) + info.id + StringTable.get(10239), this.game.formatPlayerName(info.name));
    }
    return text;
  }
  
  private final void setAnimating(String paramString) {
    if (paramString.equals(StringTable.get(2017))) {
      this.animating = true;
      
      this.overlay.setBounds(new Bounds(this.canvas.getWidth() - 225 + this.overlay.getWidth() / 2, 632 + this.overlay.getHeight() / 2));
      
      this.elapsedTicks = SystemClock.now();
    }
    else if (paramString.equals(StringTable.get(8492))) {
      this.animating = false;
      this.overlay.setBounds(new Bounds(0, this.canvas.getWidth() - 225 + this.overlay.getWidth() / 2, 632 + this.overlay.getHeight() / 2, 1.0F, 0.0F, 0, false));
    }
  }
  
  private final void setDragging(String paramString) {
    if (paramString.equals(StringTable.get(2017))) {
      this.dragging = true;
    } else if (paramString.equals(StringTable.get(8492))) {
      this.dragging = false;
    }
  }
  
  private final void handleScroll(String paramString) {
    scrollTo(Integer.parseInt(paramString.split(StringTable.get(1669))[0]), Integer.parseInt(paramString.split(StringTable.get(1669))[1]));
  }
  
  /**
   * Deactivating also clears the selection. Any value other than the two keywords leaves the state
   * as it was, but the info panel is still synced to it.
   */
  private final void setActiveState(String paramString) {
    if (paramString.equals(StringTable.get(2017))) {
      this.active = true;
      BackgroundOverlay.setBackgroundEnabled(true);
    } else if (paramString.equals(StringTable.get(8492))) {
      this.active = false;
      selectItem((UnitGroup)null);
      BackgroundOverlay.setBackgroundEnabled(false);
    }
    if (this.infoPanel != null) {
      this.infoPanel.setEnabled(this.active);
    }
  }
  
  /**
   * Held under the instance lock so that unmarking the old unit and marking the new one happen
   * together. The old unit is unmarked before the field is overwritten, so at most one unit stays
   * reversed.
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
      // Child tiles are drawn only in mode 1 and only while not busy.
      if ((mode == 1) && (!busy)) {
        drawChildTiles(unit);
      }
      updateSelectionHighlight(hoverTile, selectedUnit);
      canvas.removeGroup(StringTable.get(-17669));
      // Details are shown only for a real unit while dragging. Otherwise mode 0 resets all views
      // and the cursor collapses to zero size.
      if ((unit != null) && (dragging)) {
        drawTileDetails(unit);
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
   * The first unit's shape is faded with alpha 0 and the second's is restored with -1; either
   * argument may be null.
   */
  private final void updateSelectionHighlight(UnitGroup paramTileIndex1, UnitGroup t2) {
    if (paramTileIndex1 != null)
    {
      Widget localWidget1 = canvas.find(StringTable.get(-23321) + paramTileIndex1.getId() + StringTable.get(-23303));
      if (localWidget1 != null) {
        localWidget1.applyEffect(new AlphaEffect(0, 0, false));
      }
    }
    if (t2 != null) {
      Widget localWidget2 = canvas.find(StringTable.get(-23321) + t2.getId() + StringTable.get(-23303));
      if (localWidget2 != null) {
        localWidget2.applyEffect(new AlphaEffect(0, -1, false));
      }
    }
  }
}
