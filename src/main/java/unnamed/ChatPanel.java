package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The text of a chat log: the last limit lines, oldest first, each at most lineLength characters (longer
 * lines are wrapped when wrap is set). The view (a ScrollPane) shows the lines scrolled up by the scroll offset;
 * new lines bring the view back to the newest line unless the scroll lock holds it.
 */
public class ChatPanel {

	private final List<String> lines = new ArrayList<String>();
	private final int limit;
	private final int lineLength;
	private final boolean wrap;
	private boolean scrollable;
	private boolean scrollLock;
	private int scroll;
	private ScrollPane target;

	public ChatPanel(ClientContext context, int limit, int lineLength, boolean scrollable, boolean scrollLock, boolean wrap) {
		this.limit = limit;
		this.lineLength = lineLength;
		this.scrollable = scrollable;
		this.scrollLock = scrollLock;
		this.wrap = wrap;
	}

	/** Adds a line (or several, split at '\n'); the oldest lines beyond the limit are dropped. */
	public synchronized void append(String text) {
		int added = 0;
		for (String line : text.split("\n", -1)) {
			while (wrap && lineLength > 0 && line.length() > lineLength) {
				int cut = line.lastIndexOf(' ', lineLength);
				if (cut <= 0)
					cut = lineLength;
				lines.add(line.substring(0, cut));
				line = line.substring(cut).trim();
				added++;
			}
			lines.add(line);
			added++;
		}
		while (lines.size() > limit)
			lines.remove(0);
		if (scrollLock && scroll > 0)
			scroll = Math.min(scroll + added, lines.size());
		else
			scroll = 0;
		changed();
	}

	public synchronized void clear() {
		lines.clear();
		scroll = 0;
		changed();
	}

	/** Replaces the text with the given one. */
	public synchronized void setText(String text) {
		lines.clear();
		append(text);
	}

	/** Back to the newest line. */
	public synchronized void reset() {
		scroll = 0;
		changed();
	}

	public synchronized List<String> getLines() {
		return new ArrayList<String>(lines);
	}

	/** How many lines the view is scrolled up from the newest. */
	public synchronized int getScroll() {
		return scroll;
	}

	/** Scrolls up (positive) or down by lines for a view of visible lines; nothing when not scrollable. */
	public synchronized void scrollBy(int delta, int visible) {
		if (!scrollable)
			return;
		scroll = Math.max(0, Math.min(scroll + delta, lines.size() - visible));
		changed();
	}

	/** Scrolls a view of visible lines to the oldest line. */
	public synchronized void scrollToTop(int visible) {
		scroll = Math.max(lines.size() - visible, 0);
		changed();
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setScrollLock(boolean scrollLock) {
		this.scrollLock = scrollLock;
	}

	/** The view repainted when the text changes (null: none). */
	public void setTarget(ScrollPane target) {
		this.target = target;
	}

	private void changed() {
		ScrollPane t = target;
		if (t != null)
			t.refresh();
	}
}
