/*
 * Draws a tilted minimap of the board with unit markers, a viewport frame and unit counts, and
 * turns clicks and drags on it into viewport moves. The constructor bakes tile terrain into a
 * scaled frame sprite once. A rebuild starts when paint finds the cache dirty: it hatch-fills each
 * position in tileIndex, draws living on-board groups in two passes, outlines the viewport, adds
 * the overlay and grid, and squeezes the result into a trapezoid. Pointer input runs back through
 * the same geometry to tile coordinates, moves the viewport rectangle and notifies the listener.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import telvotia.datastructures.MapHeader;

public class MiniMap extends Widget {
   /**
    * Values are Tile objects, read only by loadSprites to build the tile bitmap and the first
    * tileIndex.
    */
   private final Map tiles;
   /**
    * Values are UnitGroup objects; drawUnits holds this map's monitor while it iterates them.
    */
   private final Map units;
   private final MapHeader header;
   private Rectangle viewport;
   private Sprite mapImage;
   /**
    * Positions that get the hatch fill, keyed by x, a StringTable separator and y. loadSprites,
    * addTileAt and removeTileAt must build the key the same way, and a repeated key replaces the
    * old Point.
    */
   private Map tileIndex = Collections.synchronizedMap(new HashMap());
   private Sprite terrainSprite;
   private Sprite overlaySprite;
   private Sprite gridSprite;
   private Sprite[] ownSprites;
   private Sprite[] friendlySprites;
   private Sprite[] hostileSprites;
   /**
    * Counts of living on-board groups by category, reset and recounted in each composeMinimap run
    * and shown by drawCounters.
    */
   private int ownCount = 0;
   private int friendlyCount = 0;
   private int hostileCount = 0;
   private ChangeListener changeListener;
   private static Color[] TERRAIN_COLORS;
   /**
    * Perspective image that paint reuses until setViewport or invalidateImage sets imageDirty; it
    * starts dirty so the first paint builds it.
    */
   private Image cachedImage;
   private boolean imageDirty = true;
   private BufferedImage hatchTexture;
   private byte ownerId;
   private int teamId;
   /**
    * Set to 2 in loadSprites, so internal images are built at double size and paint draws the
    * result down to 209 by 96.
    */
   private float scale;
   /**
    * Ratios from tile-bitmap pixels to the 135*scale by 120*scale area the bitmap is stretched
    * into; set in loadSprites before any composing.
    */
   private float pixelScaleX;
   private float pixelScaleY;
   /**
    * Last centred tile position from moveViewportTo, before the -1 and -2 offsets given to the
    * viewport.
    */
   private double cursorX;
   private double cursorY;
   /**
    * shadeMax 2 and shadeHalf 1 shape the depth curve in sourceRowFraction.
    */
   private float shadeMax = 2.0F;
   private float shadeHalf;
   private boolean dragging;
   private boolean enabled;
   private Sprite leftIcon;
   private Sprite centerIcon;
   private Sprite rightIcon;

   public MiniMap(int depth, MapHeader header, Map tiles, Map units, Game game, byte ownerId, int teamId) {
      super(depth);
      this.shadeHalf = this.shadeMax / 2.0F;
      this.dragging = false;
      this.enabled = true;
      this.header = header;
      this.tiles = tiles;
      this.units = units;
      this.ownerId = ownerId;
      this.teamId = teamId;
      // Runs last because it reads header and tiles, which must already be assigned.
      this.loadSprites(game);
   }

   public void setChangeListener(ChangeListener listener) {
      this.changeListener = listener;
   }

   public void setOwnerId(byte ownerId) {
      this.ownerId = ownerId;
   }

   private final void loadSprites(Game game) {
      // Tile bitmap sized from the map header: width is xSize*8-4, height ySize*4*1.5. For a 10x10
      // map that is 76 by 60 pixels.
      BufferedImage tileImage = new BufferedImage(((this.header.xSize << 2) << 1) - 4, (int)((this.header.ySize << 2) * 1.5F), BufferedImage.TYPE_INT_ARGB);
      Graphics2D tileGraphics = tileImage.createGraphics();
      // Cells that no tile covers stay black.
      tileGraphics.setColor(Color.BLACK);
      tileGraphics.fillRect(0, 0, tileImage.getWidth(), tileImage.getHeight());

      // Each tile is painted as an 8x8 block in its terrain's colour. terrain is used as a 1-based
      // index, so a value of 0 or above 7 throws ArrayIndexOutOfBounds.
      for(Tile tile : (Collection<Tile>)this.tiles.values()) {
         Point2D.Double pixel = this.toPixel(tile.position.x, tile.position.y);
         tileGraphics.setColor(TERRAIN_COLORS[tile.terrain - 1]);
         tileGraphics.fillRect((int)pixel.x - 4, (int)pixel.y, 8, 8);
         // Each tile also starts out in tileIndex, so it is hatched until removeTileAt drops it.
         this.tileIndex.put(String.valueOf(tile.position.x) + StringTable.get(1966) + tile.position.y, tile.position);
      }

      this.terrainSprite = game.loadSprite(StringTable.get(-23216));
      this.scale = 2.0F;
      // Frame size is the terrain sprite doubled; renderTerrain uses the same formula so the
      // overlay and grid match it.
      int width = (int)(this.terrainSprite.getWidth(this.getObserver()) * this.scale);
      int height = (int)(this.terrainSprite.getHeight(this.getObserver()) * this.scale);
      BufferedImage terrainImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D terrainGraphics = terrainImage.createGraphics();
      RenderingHints hints = new RenderingHints(new HashMap());
      hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
      hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
      hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      terrainGraphics.addRenderingHints(hints);
      int attempts = 0;

      // wait until the terrain image has been fully loaded
      while(!terrainGraphics.drawImage(this.terrainSprite.getImage(), 0, 0, width, height, this.getObserver())) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         // drawImage returns false while the image is still loading. The loop gives up on the
         // twelfth failed draw, after about 1.2 seconds of sleeping; an interrupt is only printed
         // and the wait goes on.
         if (attempts > 10) {
            throw new RuntimeException(StringTable.get(-23185));
         }

         ++attempts;
      }

      // Stretches the tile bitmap into a 135 by 120 area (270 by 240 at scale 2), inset 11 (22)
      // pixels from the frame corner.
      terrainGraphics.drawImage(tileImage, (int)(11.0F * this.scale), (int)(11.0F * this.scale), (int)(135.0F * this.scale), (int)(120.0F * this.scale), this.getObserver());
      // For a 10x10 map, the 76 by 60 bitmap gives pixelScaleX 270/76, about 3.55, and pixelScaleY
      // 240/60 = 4.0.
      this.pixelScaleX = 135.0F * this.scale / tileImage.getWidth();
      this.pixelScaleY = 120.0F * this.scale / tileImage.getHeight();
      this.mapImage = Sprite.fromImage(terrainImage);
      this.overlaySprite = game.loadSprite(StringTable.get(-23158));
      this.gridSprite = game.loadSprite(StringTable.get(-23122));
      Sprite hatchSprite = game.loadSprite(StringTable.get(-23087));
      this.hatchTexture = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
      int hatchAttempts = 0;

      // Same load wait for the 4x4 hatch tile, drawn with a null observer.
      while(!this.hatchTexture.createGraphics().drawImage(hatchSprite.getImage(), 0, 0, null)) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         if (hatchAttempts > 10) {
            throw new RuntimeException(StringTable.get(-23185));
         }

         ++hatchAttempts;
      }

      // Each category holds two sprites: drawUnits draws index 0 for every group in its first
      // pass, then index 1 on top in the second.
      this.ownSprites = new Sprite[2];
      this.ownSprites[0] = game.loadSprite(StringTable.get(-23047));
      this.ownSprites[1] = game.loadSprite(StringTable.get(-23009));
      this.friendlySprites = new Sprite[2];
      this.friendlySprites[0] = game.loadSprite(StringTable.get(-22974));
      this.friendlySprites[1] = game.loadSprite(StringTable.get(-22931));
      this.hostileSprites = new Sprite[2];
      this.hostileSprites[0] = game.loadSprite(StringTable.get(-22891));
      this.hostileSprites[1] = game.loadSprite(StringTable.get(-22850));
      this.leftIcon = game.loadSprite(StringTable.get(-22812));
      this.centerIcon = game.loadSprite(StringTable.get(-22776));
      this.rightIcon = game.loadSprite(StringTable.get(-22736));
   }

   // isometric projection of a tile coordinate into the minimap pixel space
   private final Point2D.Double toPixel(int tileX, int tileY) {
      Point point = new Point(tileX, tileY);
      Point2D.Double pixel = new Point2D.Double();
      // x = 4(x+y) and y = 6(y-x), since Math.ceil(6.0) is 6; tile (2,1) maps to (12,-6). Results
      // are in tile-bitmap pixels, before pixelScale is applied.
      pixel.x = 4 * point.y + 4 * point.x;
      pixel.y = point.y * Math.ceil(6.0D) - point.x * Math.ceil(6.0D);
      return pixel;
   }

   protected void paint(RenderContext context) {
      Graphics2D graphics = context.getGraphics();
      // A rebuild happens only here; otherwise the cached image is redrawn as it is.
      if (this.cachedImage == null || this.imageDirty) {
         this.cachedImage = this.renderTerrain(context);
         this.imageDirty = false;
      }

      // The cached image is 418 by 192 at scale 2 and is drawn scaled down to the widget size.
      graphics.drawImage(this.cachedImage, 0, 0, 209, 96, context.getObserver());
      // The counts come from the latest rebuild, so they change only when the image is rebuilt.
      this.drawCounters(context);
   }

   private final void drawCounters(RenderContext context) {
      Graphics2D graphics = context.getGraphics();
      graphics.setColor(Color.WHITE);
      graphics.setFont(ColorUtil.getFont(true, false, 12));
      graphics.drawImage(this.leftIcon.getImage(), 40, 92, context.getObserver(this.leftIcon));
      graphics.setColor(Color.BLACK);
      // Each number first gets a faint halo in the current colour, then the solid text on top. The
      // own and friendly counts get black halos; the hostile count gets a white halo under black
      // text.
      this.drawOutlinedText(context, graphics, 2, context.getAlpha(), String.valueOf(this.ownCount), 59, 107);
      graphics.setColor(Color.WHITE);
      graphics.drawString(String.valueOf(this.ownCount), 59, 107);
      graphics.drawImage(this.centerIcon.getImage(), 80, 92, context.getObserver(this.centerIcon));
      graphics.setColor(Color.BLACK);
      this.drawOutlinedText(context, graphics, 2, context.getAlpha(), String.valueOf(this.friendlyCount), 101, 107);
      graphics.setColor(ColorUtil.parse(StringTable.get(-23228)));
      graphics.drawString(String.valueOf(this.friendlyCount), 101, 107);
      graphics.drawImage(this.rightIcon.getImage(), 122, 92, context.getObserver(this.rightIcon));
      graphics.setColor(Color.WHITE);
      this.drawOutlinedText(context, graphics, 2, context.getAlpha(), String.valueOf(this.hostileCount), 143, 107);
      graphics.setColor(Color.BLACK);
      graphics.drawString(String.valueOf(this.hostileCount), 143, 107);
   }

   private final void drawOutlinedText(RenderContext context, Graphics2D graphics, int radius, float alpha, String text, int x, int y) {
      // With radius 2 the text is drawn 24 times, at each offset of a 5x5 square except the
      // centre.
      for(int dx = -radius; dx <= radius; ++dx) {
         for(int dy = -radius; dy <= radius; ++dy) {
            // At alpha 1, offset (1,0) gets about 0.67 and (2,2) about 0.18, since any zero offset
            // leaves a denominator of 1.5.
            if ((dx | dy) != 0) {
               // The halo strength is alpha cubed divided by (1.5 plus |dx|*|dy|), so the corners
               // are the faintest.
               context.setAlpha(alpha * alpha * alpha / (1.5F + (float)Math.abs(dx) * (float)Math.abs(dy)));
               graphics.drawString(text, x + dx, y + dy);
            }
         }
      }

      // Restores the plain alpha for the solid text drawn next.
      context.setAlpha(alpha);
   }

   private final Image renderTerrain(RenderContext context) {
      Sprite composed = this.composeMinimap(this.mapImage);
      // Overlay and grid are drawn straight onto the composed image, stretched over the full frame
      // size, with the grid one pixel lower.
      Graphics graphics = composed.getImage().getGraphics();
      ImageObserver observer = context.getObserver(this.terrainSprite);
      int width = (int)(this.terrainSprite.getWidth(observer) * this.scale);
      int height = (int)(this.terrainSprite.getHeight(observer) * this.scale);
      graphics.drawImage(this.overlaySprite.getImage(), 0, 0, width, height, context.getObserver(this.overlaySprite));
      graphics.drawImage(this.gridSprite.getImage(), 0, 1, width, height, context.getObserver(this.gridSprite));
      return this.applyPerspective((BufferedImage)composed.getImage(), this.scale);
   }

   private final Sprite composeMinimap(Sprite background) {
      // The layer matches the area the tile bitmap fills in the frame, so pixelScale coordinates
      // line up with it.
      BufferedImage layer = new BufferedImage((int)(135.0F * this.scale), (int)(120.0F * this.scale), BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = layer.createGraphics();
      graphics.setPaint(new TexturePaint(this.hatchTexture, new Rectangle(0, 0, 4, 4)));
      // A synchronized map must be locked by hand while its values are iterated; this also holds
      // off addTileAt and removeTileAt until the loop ends.
      synchronized(this.tileIndex) {
         for(Point point : (Collection<Point>)this.tileIndex.values()) {
            Point2D.Double topLeft = this.toPixel(point.x, point.y);
            Point2D.Double bottomRight = this.toPixel(point.x + 1, point.y + 1);
            Point2D.Double bottomLeft = this.toPixel(point.x, point.y + 1);
            // Each hatch rectangle spans one tile's projected corners, shifted by the same -4 used
            // when the bitmap was painted, and covers 8 by 6 projected units. Tile (0,0) at scales
            // 3.55 and 4.0 gives left -14, right 14, top 0, bottom 24.
            int left = (int)Math.round((topLeft.x - 4.0D) * this.pixelScaleX);
            int right = (int)Math.round((bottomRight.x - 4.0D) * this.pixelScaleX);
            int top = (int)Math.round(topLeft.y * this.pixelScaleY);
            int bottom = (int)Math.round(bottomLeft.y * this.pixelScaleY);
            graphics.fillRect(left, top, right - left, bottom - top);
         }
      }

      graphics.setPaint(null);
      // Cleared here because drawUnits only adds to them.
      this.ownCount = 0;
      this.friendlyCount = 0;
      this.hostileCount = 0;
      // First pass draws every group's index-0 sprite, second pass every index-1 sprite over them.
      // The counts grow by spriteIndex, so only the second pass adds, one per group.
      this.drawUnits(graphics, 0);
      this.drawUnits(graphics, 1);
      graphics.setColor(Color.WHITE);
      graphics.setStroke(new BasicStroke(3.0F));
      // The viewport is in tile units: its corner is (x*4, (y+2)*4) and its size width*4 by
      // height*4, each times pixelScale. A viewport at (5,3) sized 4x3, with scales 3.55 and 4.0,
      // is drawn at (71,80) with size 56 by 48.
      if (this.viewport != null) {
         graphics.drawRect((int)(this.viewport.getX() * 4.0D * this.pixelScaleX), (int)((this.viewport.getY() + 2.0D) * 4.0D * this.pixelScaleY), (int)((this.viewport.width << 2) * this.pixelScaleX), (int)((this.viewport.height << 2) * this.pixelScaleY));
      }

      BufferedImage result = new BufferedImage(background.getWidth(null), background.getHeight(null), BufferedImage.TYPE_INT_ARGB);
      result.createGraphics().drawImage(background.getImage(), 0, 0, null);
      // The layer goes at the same 11*scale inset the tile bitmap used in loadSprites, so hatches
      // and markers sit over their terrain.
      result.getGraphics().drawImage(layer, (int)(11.0F * this.scale), (int)(11.0F * this.scale), null);
      return Sprite.fromImage(result);
   }

   private final void drawUnits(Graphics2D graphics, int spriteIndex) {
      synchronized(this.units) {
         for(UnitGroup group : (Collection<UnitGroup>)this.units.values()) {
            // A group with no health left or not on the board is neither drawn nor counted.
            if (group.getHealth() > 0 && group.isOnBoard()) {
               Point2D.Double pixel = this.toPixel(group.getPosition().x, group.getPosition().y);
               Sprite sprite = this.ownSprites[spriteIndex];
               // Groups owned by ownerId count as the first group. Other groups are sorted by
               // whether getTeamId equals teamId.
               if (group.getOwnerId() != this.ownerId) {
                  if (group.getTeamId() == this.teamId) {
                     sprite = this.friendlySprites[spriteIndex];
                     this.friendlyCount += spriteIndex;
                  } else {
                     sprite = this.hostileSprites[spriteIndex];
                     this.hostileCount += spriteIndex;
                  }
               } else {
                  this.ownCount += spriteIndex;
               }

               // Markers are 14 by 14 projected units with their top-left at pixel.x-5, pixel.y-3,
               // then scaled by pixelScale.
               graphics.drawImage(sprite.getImage(), (int)((pixel.x - 7.0D + 2.0D) * this.pixelScaleX), (int)((pixel.y - 7.0D + 4.0D) * this.pixelScaleY), (int)(14.0F * this.pixelScaleX), (int)(14.0F * this.pixelScaleY), this.getObserver());
            }
         }
      }

   }

   // draws the map line by line as a trapezoid to give it a tilted perspective
   private final BufferedImage applyPerspective(BufferedImage source, float factor) {
      // Output is 209x96 times the factor, as a translucent image compatible with the screen.
      BufferedImage target = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage((int)(209.0F * factor), (int)(96.0F * factor), Transparency.TRANSLUCENT);
      Graphics2D graphics = target.createGraphics();
      RenderingHints hints = new RenderingHints(new HashMap());
      hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
      hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
      hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      graphics.addRenderingHints(hints);
      // One loop step per output row; the height is 192 at factor 2.
      int height = target.getHeight();

      for(float row = 0.0F; row < height; ++row) {
         // The inset shrinks linearly from 30*factor at the top row to near 0 at the bottom, which
         // narrows the far edge: at factor 2, row 0 has inset 60 and row 96 inset 30.
         int inset = (int)(30.0F * factor - row / height * (30.0F * factor));
         float sourceRow = this.sourceRowFraction((int)row, height);
         // This comes to row + 1, so each copied line lands one row below its loop row.
         int targetRow = Math.round((1.0F - (height - row - 1.0F) / height) * height);
         // Copies one source line, one pixel tall, stretched across the space between the insets.
         graphics.drawImage(source, inset, targetRow, target.getWidth() - inset, targetRow + 1, 0, (int)(sourceRow * source.getHeight(this.getObserver())), source.getWidth(this.getObserver()), (int)(sourceRow * source.getHeight(this.getObserver())) + 1, null);
      }

      return target;
   }

   private final float sourceRowFraction(int row, int height) {
      // Depth d runs from about 1 at the top row to 0 at the bottom, and the result is 1 -
      // d/(2-d), which squeezes the far rows. The bottom row samples 1.0 of the source height, the
      // middle row 1 - 0.5/1.5, about 0.67, and row 0 nearly 0.
      float depth = (float)(height - row - 1) / (float)height;
      depth *= this.shadeHalf;
      return 1.0F - depth / (this.shadeMax - depth);
   }

   @Override
   public int getWidth() {
      // Fixed display size, the same size paint draws the cached image at.
      return 209;
   }

   @Override
   public int getHeight() {
      return 96;
   }

   public void setViewport(Rectangle viewport) {
      // The rectangle is kept, not copied, so setLocation in moveViewportTo moves the caller's
      // rectangle too. It must be set before pointer input reaches moveViewportTo, which reads its
      // size.
      this.viewport = viewport;
      this.imageDirty = true;
   }

   public void removeTileAt(int tileX, int tileY) {
      // The key must be built exactly as in loadSprites. The change shows at the next rebuild,
      // which follows invalidateImage or setViewport.
      this.tileIndex.remove(String.valueOf(tileX) + StringTable.get(1966) + tileY);
   }

   public void addTileAt(int tileX, int tileY) {
      // Replaces any Point under the same key; like removeTileAt, the change shows only after the
      // next rebuild.
      this.tileIndex.put(String.valueOf(tileX) + StringTable.get(1966) + tileY, new Point(tileX, tileY));
   }

   public void invalidateImage() {
      this.imageDirty = true;
   }

   public boolean isRenderable() {
      return true;
   }

   // maps a click on the tilted minimap back to tile coordinates and centres the viewport there
   private final void moveViewportTo(Point point) {
      Point2D local = this.toLocal((int)point.getX(), (int)point.getY());
      // Undoes the row curve: the fraction for this row at the 96-pixel display height, times
      // 142*scale, minus the 11*scale frame inset.
      double mapY = this.sourceRowFraction((int)local.getY(), 96) * 142.0F * this.scale - 11.0F * this.scale;
      double depth = (96.0D - local.getY()) / 96.0D;
      // 104.5 is half of the 209-pixel width. The row half-width shrinks by up to 30 toward the
      // top, as in applyPerspective.
      double rowWidth = 104.5D - depth * 30.0D;
      // The offset from the centre is scaled up and divided by the row's shrink ratio, so the
      // narrow top rows reach the same map width as the bottom ones.
      double mapX = local.getX() - 104.5D;
      mapX *= this.scale;
      mapX /= rowWidth / 104.5D;
      mapX *= 0.7511961722488039D;
      // 67.5*scale is half of the 135*scale layer, so the origin moves from the centre to the
      // layer's left edge.
      mapX += 67.5F * this.scale;
      // From layer pixels back to tile units: divide by pixelScale, then by the 4 used when
      // drawing the viewport. In the 10x10 example, a click at the horizontal centre gives
      // 135/3.55 = 38, then 9.5.
      mapX /= this.pixelScaleX;
      mapX /= 4.0D;
      mapY /= this.pixelScaleY;
      mapY /= 4.0D;
      // Centres the viewport on the clicked tile: with width 4, the 9.5 becomes 7.5, and
      // setLocation stores (int)7.5 - 1 = 6.
      mapX -= this.viewport.getWidth() / 2.0D;
      mapY -= this.viewport.getHeight() / 2.0D;
      this.cursorX = mapX;
      this.cursorY = mapY;
      // The -2 undoes the +2 row offset used when the viewport frame is drawn.
      this.viewport.setLocation((int)mapX - 1, (int)mapY - 2);
      // Only one listener is held; if it is set, each move notifies it with this minimap as
      // source.
      if (this.changeListener != null) {
         this.changeListener.stateChanged(new ChangeEvent(this));
      }

   }

   public void handleMouse(MouseEvent event) {
      // While disabled, every pointer event is dropped, releases included, so dragging keeps its
      // old value.
      if (this.enabled) {
         switch(event.getID()) {
         // Events other than MOUSE_PRESSED, MOUSE_RELEASED and MOUSE_DRAGGED are ignored.
         case MouseEvent.MOUSE_PRESSED:
            this.onPress(event);
            break;
         case MouseEvent.MOUSE_RELEASED:
            this.onRelease(event);
            break;
         case MouseEvent.MOUSE_DRAGGED:
            this.onDrag(event);
         }

      }
   }

   private final void onDrag(MouseEvent event) {
      if (this.dragging) {
         this.moveViewportTo(event.getPoint());
      }

   }

   private final void onRelease(MouseEvent event) {
      if (event.getButton() == MouseEvent.BUTTON1) {
         this.dragging = false;
      }

   }

   private final void onPress(MouseEvent event) {
      // Any button moves the viewport, but only the primary button starts a drag. onRelease ends
      // the drag only for that button, and onDrag moves only while it lasts.
      if (event.getButton() == MouseEvent.BUTTON1) {
         this.dragging = true;
      }

      this.moveViewportTo(event.getPoint());
   }

   public int getCursorX() {
      // Truncated toward zero from the centred position, without the viewport offsets.
      return (int)this.cursorX;
   }

   public int getCursorY() {
      return (int)this.cursorY;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void addImages(Set sprites) {
      this.addImage(sprites, this.mapImage);
      this.addImage(sprites, this.terrainSprite);
      this.addImage(sprites, this.overlaySprite);
      this.addImage(sprites, this.gridSprite);
      this.addImage(sprites, this.ownSprites);
      this.addImage(sprites, this.friendlySprites);
      this.addImage(sprites, this.hostileSprites);
   }

   static {
      // Index = tile terrain - 1, which allows terrain values 1 to 7.
      TERRAIN_COLORS = new Color[]{new Color(58, 211, 58), new Color(169, 189, 67), new Color(38, 145, 0), new Color(144, 184, 131), new Color(216, 230, 212), new Color(0, 240, 255), new Color(255, 138, 0)};
   }
}
