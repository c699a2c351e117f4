package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/** Static colour and font helpers. */
public class ColorUtil {

	private static final Map<String, Font> fonts = new HashMap<String, Font>();

	/** Parses "#rrggbb" (or "0x..."); a token that cannot be parsed gives grey. */
	public static Color parse(String hex) {
		try {
			return Color.decode(hex.trim());
		} catch (RuntimeException e) {
			return Color.GRAY;
		}
	}

	public static synchronized Font getFont(boolean bold, boolean italic, int size) {
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		String key = style + ":" + size;
		Font f = fonts.get(key);
		if (f == null) {
			f = new Font("Dialog", style, size);
			fonts.put(key, f);
		}
		return f;
	}

	public static boolean isDark(Color c) {
		return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() < 128;
	}

	/** Cuts the text so that it and the ellipsis fit in maxWidth pixels. */
	public static String truncate(String text, int maxWidth, Font font, String ellipsis) {
		FontMetrics fm = metrics(font);
		if (fm.stringWidth(text) <= maxWidth)
			return text;
		int n = text.length();
		while (n > 0 && fm.stringWidth(text.substring(0, n) + ellipsis) > maxWidth)
			n--;
		return text.substring(0, n) + ellipsis;
	}

	static synchronized FontMetrics metrics(Font font) {
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
	}
}
