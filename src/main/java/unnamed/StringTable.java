package unnamed;

/**
 * Stand-in for the program's hidden string table, which is not in this tree and is not decoded.
 * Every key gives a token made from the key alone: the same for the same key, different for
 * different keys, showing no text.
 */
public final class StringTable {

	private StringTable() {
	}

	public static String get(int key) {
		// The key in angle brackets: key 42 gives "<42>". Distinct keys give distinct tokens.
		return "<" + key + ">";
	}
}
