package unnamed;

/** A text format: the prefix and suffix put around a text, and a limit of characters for it (-1: none). */
public class TextUtil {

	private final String prefix;
	private final int limit;
	private final String suffix;

	private TextUtil(String prefix, int limit, String suffix) {
		// A null prefix or suffix counts as empty, so apply never adds "null".
		this.prefix = prefix == null ? "" : prefix;
		this.limit = limit;
		this.suffix = suffix == null ? "" : suffix;
	}

	public static TextUtil format(String prefix, int limit, String suffix) {
		return new TextUtil(prefix, limit, suffix);
	}

	/** The text cut to the limit, between the prefix and the suffix. */
	public String apply(String text) {
		if (text == null)
			text = "";
		// A negative limit means no cut. For example, limit 3 turns "hello" into "hel".
		if (limit >= 0 && text.length() > limit)
			text = text.substring(0, limit);
		return prefix + text + suffix;
	}
}
