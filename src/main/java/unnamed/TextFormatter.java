package unnamed;

/** Rewrites a chat line before it is shown (PrefixFormatterOne/Two). */
public interface TextFormatter {

	/**
	 * Returns the text to show in place of the given line.
	 */
	String format(String text, boolean last, boolean first);
}
