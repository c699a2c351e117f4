package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.RGBImageFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A widget that shows a list of items, one per row, each with a name and an
 * icon carrying a number.
 * 
 * The number of slots displayed in the image is always constant: it is the
 * count given at construction, regardless of how many items are in the list.
 *
 */
public class PlayerRowPanel extends Widget {

	private ClientContext resources; // image loading
        
	// all of the widget's images
	private Sprite tileImage;	// background tile (repeated)
	private Sprite flagImage; 	// header image, drawn only in compact mode
	private Sprite frameImage; 	// top bar of the image
	private Sprite barImage; 	// bottom bar of the image
	private Sprite slotImage; 	// separator drawn for each slot
	private Sprite highlightImage; 	// highlight drawn behind active items
	private Sprite[] iconImages;	// icons drawn next to each item's name
	
	private Sprite cachedImage; 	// cachedImage of the bitmap for this widget
	
	private List items; // List<UnitInfo>
	
	private int count; // number of displayed (usable) unit slots
	private int width; // width of this widget
	private int height; // height of this widget
	
	private boolean compact;	// compact: draws the header image above the slots
	private boolean vertical; 	// vertical layout: taller rows, names not centered
	
	public PlayerRowPanel(int depth, String name, int count, boolean compact, boolean vertical, int maxWidth, ClientContext resources) {
		super(depth, name);
		this.count = count;
		this.resources = resources;
		items = Collections.synchronizedList(new ArrayList());
		this.width = maxWidth;
		// Rows are 45 pixels tall in vertical mode and 26 otherwise, plus 43 for the compact
		// header; for example 4 horizontal compact rows give 4*26+43 = 147.
		this.height = count * ((vertical) ? 45 : 26) + ((compact) ? 43 : 0);		
		this.compact = compact;		
		this.vertical = vertical;		
		cachedImage = null;
		loadImages();
		buildImage();
	}

	public PlayerRowPanel(int depth, String name, int count, boolean compact, ClientContext resources) {
		super(depth, name);
		this.count = count;
		this.resources = resources;
		// Unlike the other constructor this list is not synchronized, so the lock taken in
		// paint only guards against threads that also lock it.
		items = new ArrayList();
		this.width = 477;
		// vertical is still false here because it is assigned only afterwards, so rows are always
		// 26 pixels in this constructor.
		this.height = count * ((vertical) ? 45 : 26) + ((compact) ? 43 : 0);		
		this.compact = compact;
		this.vertical = false;		
		cachedImage = null;
		loadImages();
		buildImage();
	}
	
	/**
	 * Build the widgets cached image, which does not include the actual names
	 * and levels of the items in the list.
	 * @return returns a Sprite object of the cachedImage.
	 */
	private final Sprite buildImage() {
		
		if (cachedImage == null) {
			boolean loaded = true;
			// The extra 22 pixels leave room for the 11-pixel top bar and the 11-pixel bottom bar
			// around the body.
			Image img = new BufferedImage(width, height + 22, BufferedImage.TYPE_INT_ARGB);
			Graphics g = img.getGraphics();

			// draw top bar...		
			int imageXOffset=0;
			// The body is shifted down by the 11-pixel top bar, so every row and tile is drawn at
			// this offset.
			int imageYOffset=11;
			
			loaded &= g.drawImage(frameImage.getImage(), 0 ,
						(compact) ? 0 : 2,
						 width, 
						imageYOffset, 
						null);
								
			// calculate offset of tiles:

			int imageWidth = tileImage.getWidth(null);
			int imageHeight = tileImage.getHeight(null);		
			
			// A zero or negative tile size would make the fill loops never advance, so tiling is
			// skipped and the image is left uncached.
			if (imageWidth <= 0 || imageHeight <= 0)
			{
				loaded = false;
			}
			else
			{
				int spacing = 0;
				// fill the inner space with tiles...
				for (int yStart = 0; yStart < height; yStart += imageHeight + spacing) {
					for (int xStart = 0; xStart < width; xStart += imageWidth + spacing) {
						int xEnd = Math.min(xStart + imageWidth, width);
						int yEnd = Math.min(yStart + imageHeight, height);
						// draw image - if there is a "remainder" at the end,
						// then the image must be cut off as well:
						loaded &= g.drawImage(tileImage.getImage(), xStart
								+ imageXOffset, yStart
								+ imageYOffset, 
								xEnd + imageXOffset,
								yEnd + imageYOffset, 0, 0, (xEnd-1)%imageWidth + 1, (yEnd-1)%imageHeight+1, null);
					
					}
				}
			}
			if (compact) {
				loaded &=g.drawImage(flagImage.getImage(), 0,
					imageYOffset,
					width, 
					43, 		
					null); // draw flag
								
			}
		
			// draw slot images:
			for (int i = 0; i < count; i++) {
				loaded &= g.drawImage(slotImage.getImage(), 
						0,
						imageYOffset 
						+((compact) ? 43:0)
						+ i*((vertical) ? 45 : 26),
						width, 
						2, 
						null); 
			}
			
			// draw bottom bar...
			loaded &=g.drawImage(barImage.getImage(), 0,
							height + imageYOffset, 
							width,
							11, null);

			// The fade is applied every time, even when the result is not cached.
			Sprite faded = applyFade(Sprite.fromImage(img));

			// drawImage returns false while any image is still loading, so an incomplete image is
			// returned for this paint but rebuilt on the next call.
			if (loaded) {
				cachedImage = faded;
			}
			
			return faded;
		}
		
		return cachedImage;
	}	
	
	/**
	 * Applies a horizontal fading filter to the edges of the specified image.
	 * @param image The source image.
	 */
	private final Sprite applyFade(Sprite image)
	{
		EdgeFadeFilter edgeFade = new EdgeFadeFilter(image);
		FilteredImageSource filterImage = new FilteredImageSource(image.getImage().getSource(), edgeFade);
		
		return Sprite.fromImage(Toolkit.getDefaultToolkit().createImage(filterImage));
	}
	
	/**
	 * Loads all images required by the display, except player names and scores.
	 */
	private final void loadImages() {
		// critical static images:
		if (resources == null) {
			// Every image comes from resources, so without it the widget cannot be built at all.
			throw new RuntimeException(StringTable.get(-14823));
		}
		if (tileImage == null) {
			tileImage = resources.loadImage(StringTable.get(-14794));
		}
		
		if (flagImage == null) {
			flagImage = resources.loadImage(StringTable.get(-14757));
		}
		
		if (frameImage == null) {
			frameImage = resources.loadImage(StringTable.get(-14722));
		}
		
		if (slotImage == null) {
			slotImage = resources.loadImage(StringTable.get(-14692));
		}
		
		if (highlightImage == null) {
			highlightImage = resources.loadImage(StringTable.get(-14663));
			// The highlight gets the same edge fade as the background so it blends into the faded
			// borders.
			highlightImage = applyFade(highlightImage);
		}		
				
		if (barImage == null) {
			barImage = resources.loadImage(StringTable.get(-14632));
		}		
		
		if (iconImages == null) {
			iconImages = new Sprite[Game.TIER_THRESHOLDS.length];
			for (int iconRank = 0; iconRank < Game.TIER_THRESHOLDS.length; iconRank++) {
				// Icon files are numbered from 1 while the array is indexed from 0.
				iconImages[iconRank] = resources.loadImage(StringTable.get(-25551) + (iconRank + 1) + StringTable.get(-25521));
			}				
		}				
	}
	
	/**
	 * Paints the cached background image and then every item in the list.
	 */
	protected void paint(RenderContext ctx) {				
		
		Graphics g = ctx.getGraphics();
		
		Sprite image = buildImage();
		
		g.drawImage(image.getImage(), 0, 0, null);

		// lock on items while painting
		int pos = 0;
		// Holding the list lock keeps the iterator valid while other threads add or remove items
		// on the synchronized list.
		synchronized (items) {

			// paint each item with position
			for (Iterator i = items.iterator(); i.hasNext(); pos++) {
				UnitInfo item = (UnitInfo) i.next();
				paintItem(item, ctx, pos);
			}
		}
	}

	/**
	 * Draw each unit item in the list..
	 * @param item The UnitInfo object to draw.
	 * @param ctx The render context used for rendering transparency..
	 * @param position The position of the unit item. This determines its Y offset for centering
	 * the text.
	 */
	private final void paintItem(UnitInfo item, RenderContext ctx, int position) {
		
		// item.colorIndex must be a valid index into BoardView.palette, or painting throws.
		Color armyColor = (BoardView.palette[item.colorIndex]);
		
		boolean dark = ColorUtil.isDark(armyColor);
		Color textColor = (dark) ? Color.WHITE : Color.BLACK;
		Color shadowColor = Color.BLACK;
    
		Graphics2D g = ctx.getGraphics();
		Font font = ColorUtil.getFont(true, false, 12);
		
		g.setFont(font);

		float alpha = ctx.getAlpha();
		
		// center name horizontally unless vertical..
		FontMetrics metrics = g.getFontMetrics();
		Rectangle2D rect = metrics.getStringBounds(item.name, g);
		
		g.setColor(shadowColor);
		
		// Baseline of the text for this row: the bottom of the row raised by 7 pixels in vertical
		// mode and lowered by 1 otherwise.
		int yPos = ((compact) ? 43 : 0) 
			+ ((vertical) ? 45 : 26) * position
			+ ((vertical) ? 45 : 26) 
			+ (((vertical) ? -5 : 3) -2)
					; 
		
		int xPos = (int) ((vertical) ? 0 : (width/2) - rect.getWidth()/2);
		
		if (item.active) {
			// draw highlight
		
			int highlightY = yPos - (((vertical) ? 29 : 17));
			g.drawImage(this.highlightImage.getImage(), 0, highlightY, width, 
					((vertical) ? 45 : 26), null);
		}
		
		// cut unit name if too long...
		String text = item.name;
		if (!vertical) {
			// Only horizontal rows are cut to 215 pixels; vertical rows draw the full name.
			text = ColorUtil.truncate(text, 215, font, StringTable.get(7824));
		}
				
		// draw String with shadow...
		for(int xo = -2; xo <= 2; xo++)
		{
			for(int yo = -2; yo <= 2; yo++)
			{
				// Skips the centre offset so only the surrounding shadow copies are drawn here.
				if((xo | yo) == 0) continue;
								
				// Shadow copies get fainter with diagonal distance and fade with the cube of the
				// context alpha.
				ctx.setAlpha(alpha*alpha*alpha / (1.5f + Math.abs(xo) * Math.abs(yo)));
				g.drawString(text, xPos + xo, yPos + yo);
			}
		}
		
		// Restores the alpha that the shadow loop lowered before drawing the real text.
		ctx.setAlpha(alpha);
		
		// draw string
		g.setColor(armyColor);
		g.drawString(text, xPos, yPos);	
		
		int iconRank = Game.tierFor(item.level);
		
		// draw icon image
		Sprite icon = iconImages[iconRank];

		ImageObserver observer = ctx.getObserver(icon);
		
		int xStart = xPos-icon.getWidth(observer)-3;
		int yStart = yPos-icon.getHeight(observer)+8;
		g.drawImage(icon.getImage(), 
				xStart, 
				yStart, 
				observer);		

		// draw level value
		g.setFont(ColorUtil.getFont(true, false, 11));
		
		String levelText = "" + item.level;
				
		metrics = g.getFontMetrics();
		rect = metrics.getStringBounds(levelText, g);		
		
		// Centres the number over the icon, measured with the smaller 11-point font.
		xStart += (icon.getWidth(observer)/2 - rect.getWidth()/2);
		yStart += (icon.getHeight(observer)/2 +4);

		// draw with shadow
		g.setColor(Color.BLACK);
		for(int xo = -1; xo <= 1; xo++)
		{
			for(int yo = -1; yo <= 1; yo++)
			{
				if((xo | yo) == 0) continue;
								
				ctx.setAlpha(alpha*alpha*alpha / (1.5f + Math.abs(xo) * Math.abs(yo)));
				g.drawString(levelText, xStart + xo, yStart + yo);
			}
		}
		ctx.setAlpha(alpha);
		g.setColor(Color.WHITE);
		g.drawString(levelText, xStart, yStart);		
		
	}
	
	@Override
	public int getWidth() {
		return width;
	}
	
	@Override
	public int getHeight() {
		return height;
	}
	
	/**
	 * Adds the specified item to the list.
	 * @param item The item to add.
	 */
	public void addItem(UnitInfo item) {
		// Skips duplicates, so each item appears at most once.
		if (!items.contains(item)) {
			items.add(item);
		}
	}
	
	/**
	 * Removes an item from the list
	 * @param item The item to remove
	 */
	public void removeItem(UnitInfo item) {
		items.remove(item);
	}
	
	/**
	 * Returns the index of an item.
	 * @param item The item to locate.
	 * @return The item's index, or -1 if not found.
	 */
	public int indexOfItem(UnitInfo item) {
		return items.indexOf(item);
	}
	
	/**
	 * Adds all resources used by the widget to the collection.
	 * @param images The collection to receive all resources.
	 */
	public void addImages(Set images)
	{
		addImage(images, tileImage);
		addImage(images, flagImage);
		addImage(images, frameImage);
		addImage(images, barImage);
		addImage(images, slotImage);
		addImage(images, highlightImage);
		addImage(images, iconImages);
		addImage(images, cachedImage);
	}

	/**
	 * Applies a horizontal fading filter to the edges of an image.
	 */
	private static class EdgeFadeFilter extends RGBImageFilter
	{	
		/** The size of the fading area **/
		private static final int FADE_SIZE = 110;
		
		/** The source image */
		private final Sprite image;
		
		/** 
		 * Creates a new EdgeFadeFilter object. 
		 * @param image The target image.
		 */
		public EdgeFadeFilter(Sprite image)
		{
			this.image = image;
		}
		
		/**
		 * This method applies the fading to a pixel. 
		 */
		@Override
		public final int filterRGB(int x, int y, int rgb)
		{
			int b = (rgb & 255);
			int g = ((rgb >> 8) & 255);
			int r = ((rgb >> 16) & 255);
			int a = ((rgb >> 24) & 255);
			
			// 1.8181819 is 100/55, so across the 55-pixel half of FADE_SIZE the scale goes from 0
			// to 100 percent of the original alpha.
			float percentPerPixel = 1.8181819F;
			
			// The right fade starts 55 pixels before the right edge; the left fade covers x from 0
			// to 55.
			if(x >= image.getWidth(null)-FADE_SIZE/2) a = (int)((a / 100f) * ((FADE_SIZE/2-(x-(image.getWidth(null)-FADE_SIZE/2))) * percentPerPixel));
			if(x <= FADE_SIZE/2) a = (int)((a / 100f) * (x * percentPerPixel));
			
			return (a << 24 | r << 16 | g << 8 | b);
		}
	}
}
