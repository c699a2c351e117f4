/*
 * Maps integer ids to fixed foreground and background colour pairs, built once on the first
 * getTheme call that finds the shared map empty. Some schemes also carry string properties, whose
 * names and values come from StringTable. DirectionArrow and other callers reach schemes only
 * through the static methods. hasProperty asks whether an id's scheme has one particular key.
 * getHexColor turns a unit's foreground, or DEFAULT_COLOR when there is none, into a string of
 * two-digit hex channels.
 */
package unnamed;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances exist only inside getTheme's table, because both the constructor and addProperty are
 * private.
 */
public class ColorScheme
{

    /**
     * Fallback foreground for getHexColor; its channels 255, 246 and 169 become ff, f6 and a9,
     * which need no padding.
     */
    public static final Color DEFAULT_COLOR = new Color(255, 246, 169);

    /**
     * Only the first call that sees an empty map fills it; every later call is a plain lookup. The
     * filled ids are -103 to -100 and -1 to 7. Any other id, such as 8 or -2, gives null, so
     * callers must handle a missing scheme.
     */
    public static ColorScheme getTheme(int id){
        if(SCHEMES.isEmpty()){
            // addProperty returns the same instance, so the chain leaves the fully built scheme as
            // the value stored in the map. The key at -20743 is the one hasProperty tests for.
            SCHEMES.put(-100, new ColorScheme(Color.BLACK, new Color(198,156,109)).addProperty(StringTable.get(-20743), StringTable.get(-20741)).addProperty(StringTable.get(-20702), StringTable.get(-20696)).addProperty(StringTable.get(-20645), StringTable.get(-20641)).addProperty(StringTable.get(26677), StringTable.get(-20616)).addProperty(StringTable.get(26710), StringTable.get(-20582)).addProperty(StringTable.get(-21387), StringTable.get(-20548)).addProperty(StringTable.get(-20514), StringTable.get(-20512)).addProperty(StringTable.get(26675), StringTable.get(-20478)).addProperty(StringTable.get(1968), StringTable.get(-20444)));
            SCHEMES.put(-101, new ColorScheme(Color.BLACK, new Color(109,188,179)).addProperty(StringTable.get(-20743), StringTable.get(-20410)).addProperty(StringTable.get(-20702), StringTable.get(-20374)).addProperty(StringTable.get(-20645), StringTable.get(-20326)).addProperty(StringTable.get(-20301), StringTable.get(-20298)).addProperty(StringTable.get(26677), StringTable.get(-20271)).addProperty(StringTable.get(26710), StringTable.get(-20240)).addProperty(StringTable.get(-21387), StringTable.get(-20209)).addProperty(StringTable.get(-20514), StringTable.get(-20178)).addProperty(StringTable.get(26675), StringTable.get(-20147)).addProperty(StringTable.get(1968), StringTable.get(-20116)));
            SCHEMES.put(-102, new ColorScheme(Color.WHITE, new Color(164,1,248)).addProperty(StringTable.get(-20743), StringTable.get(-20085)).addProperty(StringTable.get(-20702), StringTable.get(-20049)).addProperty(StringTable.get(-20645), StringTable.get(-20326)).addProperty(StringTable.get(26677), StringTable.get(-20001)).addProperty(StringTable.get(26710), StringTable.get(-19970)).addProperty(StringTable.get(-21387), StringTable.get(-19939)).addProperty(StringTable.get(-20514), StringTable.get(-19908)).addProperty(StringTable.get(26675), StringTable.get(-19877)).addProperty(StringTable.get(1968), StringTable.get(-19846)));
            SCHEMES.put(-103, new ColorScheme(Color.BLACK, new Color(255,172,111)).addProperty(StringTable.get(-20743), StringTable.get(-19815)).addProperty(StringTable.get(-20702), StringTable.get(-19780)).addProperty(StringTable.get(-20645), StringTable.get(-19733)).addProperty(StringTable.get(26677), StringTable.get(-19708)).addProperty(StringTable.get(26710), StringTable.get(-19678)).addProperty(StringTable.get(-21387), StringTable.get(-19648)).addProperty(StringTable.get(-20514), StringTable.get(-19618)).addProperty(StringTable.get(26675), StringTable.get(-19588)).addProperty(StringTable.get(1968), StringTable.get(-19558)));
            SCHEMES.put(-1, new ColorScheme(Color.BLACK, new Color(255,180,209)).addProperty(StringTable.get(-20743), StringTable.get(-19528)).addProperty(StringTable.get(-20702), StringTable.get(-19493)).addProperty(StringTable.get(-20645), StringTable.get(-20326)).addProperty(StringTable.get(26677), StringTable.get(-19446)).addProperty(StringTable.get(26710), StringTable.get(-19416)).addProperty(StringTable.get(-21387), StringTable.get(-19386)).addProperty(StringTable.get(-20514), StringTable.get(-19356)).addProperty(StringTable.get(26675), StringTable.get(-19326)).addProperty(StringTable.get(1968), StringTable.get(-19296)));
            // Key sets differ between schemes: 0 adds the keys at -19155 and -19122, 1 adds
            // -18809, and 2 adds all three. Consumers of getProperties therefore cannot assume a
            // fixed set of names.
            SCHEMES.put(0, new ColorScheme(Color.BLACK, new Color(138,183,128)).addProperty(StringTable.get(-20743), StringTable.get(-19266)).addProperty(StringTable.get(-20702), StringTable.get(-19229)).addProperty(StringTable.get(-20645), StringTable.get(-19180)).addProperty(StringTable.get(-19155), StringTable.get(-19151)).addProperty(StringTable.get(-19122), StringTable.get(-19118)).addProperty(StringTable.get(26677), StringTable.get(-19089)).addProperty(StringTable.get(26710), StringTable.get(-19057)).addProperty(StringTable.get(-21387), StringTable.get(-19025)).addProperty(StringTable.get(-20514), StringTable.get(-18993)).addProperty(StringTable.get(26675), StringTable.get(-18961)).addProperty(StringTable.get(1968), StringTable.get(-18929)));
            SCHEMES.put(1, new ColorScheme(Color.BLACK, new Color(255,217,49)).addProperty(StringTable.get(-20743), StringTable.get(-18897)).addProperty(StringTable.get(-20702), StringTable.get(-18859)).addProperty(StringTable.get(-20645), StringTable.get(-20641)).addProperty(StringTable.get(-18809), StringTable.get(-18806)).addProperty(StringTable.get(26677), StringTable.get(-18777)).addProperty(StringTable.get(26710), StringTable.get(-18744)).addProperty(StringTable.get(-21387), StringTable.get(-18711)).addProperty(StringTable.get(-20514), StringTable.get(-18678)).addProperty(StringTable.get(26675), StringTable.get(-18645)).addProperty(StringTable.get(1968), StringTable.get(-18612)));
            SCHEMES.put(2, new ColorScheme(Color.WHITE, new Color(110,165,56)).addProperty(StringTable.get(-20743), StringTable.get(-18579)).addProperty(StringTable.get(-20702), StringTable.get(-18543)).addProperty(StringTable.get(-19155), StringTable.get(-18495)).addProperty(StringTable.get(-19122), StringTable.get(-18467)).addProperty(StringTable.get(-18809), StringTable.get(-18439)).addProperty(StringTable.get(-20645), StringTable.get(-20641)).addProperty(StringTable.get(26677), StringTable.get(-18412)).addProperty(StringTable.get(26710), StringTable.get(-18381)).addProperty(StringTable.get(-21387), StringTable.get(-18350)).addProperty(StringTable.get(-20514), StringTable.get(-18319)).addProperty(StringTable.get(26675), StringTable.get(-18288)).addProperty(StringTable.get(1968), StringTable.get(-18257)));
            // Ids 3 to 7 get colours only, with an empty property map, so hasProperty is false for
            // them.
            SCHEMES.put(3, new ColorScheme(Color.BLACK, Color.LIGHT_GRAY));
            SCHEMES.put(4, new ColorScheme(Color.BLACK, Color.WHITE));
            SCHEMES.put(5, new ColorScheme(Color.WHITE, new Color(0,0,0)));
            SCHEMES.put(6, new ColorScheme(Color.BLACK, new Color(0,180,180)));
            SCHEMES.put(7, new ColorScheme(Color.BLACK, new Color(255,160,0)));
        }
        // The cast is needed because the map is raw; the int id is autoboxed for the lookup.
        return (ColorScheme)SCHEMES.get(id);
    }

    /**
     * True only for a known id whose scheme has the key at -20743. Going by the table, that is
     * -103 to -100 and -1 to 2; ids 3 to 7 and unknown ids give false.
     */
    public static boolean hasProperty(int id){
        ColorScheme scheme = getTheme(id);
        if(scheme != null && scheme.getProperties().containsKey(StringTable.get(-20743)))
            return true;
        return false;
    }

    /**
     * Raw map from boxed Integer id to ColorScheme, shared by all callers and filled only by
     * getTheme.
     */
    private static final Map SCHEMES = new HashMap();

    /**
     * Property name to value, both strings, filled only while getTheme builds the table.
     */
    private Map properties = new HashMap();
    private Color background;
    private Color foreground;

    /**
     * The stored colours end up exactly as passed in, null included.
     */
    private ColorScheme(Color background, Color foreground){
        this.background = Color.BLACK;
        this.foreground = Color.WHITE;
        this.background = background;
        this.foreground = foreground;
    }

    /**
     * A repeated name replaces the earlier value, as HashMap.put does.
     */
    private final ColorScheme addProperty(String name, String value){
        properties.put(name, value);
        return this;
    }

    /**
     * Hands out the live map rather than a copy, so a caller's edits are seen by every later
     * lookup of the same id.
     */
    public Map getProperties(){
        return properties;
    }

    public Color getBackground(){
        return background;
    }

    public Color getForeground(){
        return foreground;
    }

    /**
     * Uses the foreground of the unit's scheme and falls back to DEFAULT_COLOR when the unit is null or
     * has no scheme. Each channel becomes two hex digits: for green 180, toHexString gives "b4",
     * which is already two characters and is left as it is.
     */
    public static String getHexColor(EntityData unit){
        Color color = null;
        if(unit != null){
            ColorScheme theme = getTheme(unit.getId());
            if(theme != null)
                color = theme.getForeground();
        }
        if(color == null)
            color = DEFAULT_COLOR;
        // Each channel from 0 to 255 gives one or two hex digits, and padLeft brings it up to at
        // least two. For example, blue 9 gives "9", which is padded, while 200 gives "c8", which
        // is left alone.
        return (new StringBuilder()).append(padLeft(Integer.toHexString(color.getRed()), StringTable.get(7945), 2)).append(padLeft(Integer.toHexString(color.getGreen()), StringTable.get(7945), 2)).append(padLeft(Integer.toHexString(color.getBlue()), StringTable.get(7945), 2)).toString();
    }

    /**
     * Prepends pad until text is at least length long. A value that is already long enough comes back
     * unchanged, and pad must not be empty or the loop never ends.
     */
    private static String padLeft(String text, String pad, int length){
        // Each pass prepends the whole pad string, so a pad longer than one character can
        // overshoot length.
        for(; text.length() < length; text = (new StringBuilder()).append(pad).append(text).toString());
        return text;
    }
}
