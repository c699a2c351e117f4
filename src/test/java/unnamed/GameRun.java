package unnamed;

import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import standin.GameServer;
import standin.Host;

/**
 * One run of the program as the README starts it, for the job tests: {@code new GameRun(extended, tutorial, watcher)}
 * starts the stand-in GameServer on a free port (extended or standard board, a tutorial key such as
 * StringTable.get(-13796) or null, one watcher asking to watch; {@code new GameRun(name, server)} takes a server made
 * with {@code new GameServer(0, ...)} and its public options set) and the stand-in Host against it (Host.start ->
 * TelvoTiaModule.connect, which returns once the client is connected). {@link #game()} and {@link #canvas()} give the
 * Game the module registered with the host and its GameCanvas; {@link #waitFor} polls a condition for up to 20 s;
 * {@link #click} clicks a named widget with the mouse on the canvas; {@link #mouse} and {@link #key} work the mouse and
 * the keyboard as a user does (java.awt.Robot: keys go to the window's focus owner); {@link #type} types with the
 * keyboard and {@link #say} also presses Enter; {@link #received}
 * lists the names of the messages the server got, {@link #commands} the codes of its commands (-25832); the host's chat
 * log is {@code host.getPanel()}. {@link #onEdt} runs a call on the event thread. Close the run at the end (window,
 * client and server), e.g. with try-with-resources.
 */
public class GameRun implements AutoCloseable {

	/**
	 * 20 s, the limit for every waitFor and until.
	 */
	static final long WAIT_MS = 20000;

	public final GameServer server;
	public final Host host;
	public final boolean connected;
	private final Robot robot = new Robot();

	public GameRun(boolean extended, String tutorial, boolean watcher) throws Exception {
		this("guest", extended, tutorial, watcher);
	}

	public GameRun(String name, boolean extended, String tutorial, boolean watcher) throws Exception {
		this(name, new GameServer(0, extended, tutorial, watcher));
	}

	/** Starts the given (not yet started) server, e.g. with its public options set, and the host against it. */
	public GameRun(String name, GameServer server) throws Exception {
		this.server = server;
		server.start();
		host = new Host(name);
		// The outcome is recorded rather than failed on, so a test can assert it.
		connected = host.start(server.getPort());
	}

	public Game game() {
		// This is null until the module registers a game with the host; canvas() waits for that.
		return (Game) host.getScene();
	}

	/** The game's canvas, once the first screen has built the window. */
	public GameCanvas canvas() {
		waitFor("the game canvas", () -> game() != null && game().getCanvas() != null);
		return game().getCanvas();
	}

	public void waitFor(String what, BooleanSupplier condition) {
		until(what, condition, null);
	}

	/** Does the action (e.g. a click) until the condition holds, for up to 20 s. */
	public void until(String what, BooleanSupplier condition, Runnable action) {
		long end = System.currentTimeMillis() + WAIT_MS;
		// The condition is evaluated on the event thread, so it reads widget state between event
		// handlers. It is checked before the action, so a condition that already holds triggers no
		// action.
		while (!onEdt(condition::getAsBoolean)) {
			// The deadline is checked only after a failed check, so a condition that comes true
			// late still passes.
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what);
			if (action != null)
				action.run();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The named widget on the canvas, waited for. */
	public Widget widget(String name) {
		GameCanvas canvas = canvas();
		waitFor("widget " + name, () -> canvas.findWidget(name) != null);
		return canvas.findWidget(name);
	}

	/**
	 * Clicks the named widget once it is on the canvas: moves the mouse to the point nearest its centre where a click
	 * reaches it (a widget without a command, which a screen's own mouse handling takes: where it or a widget without a
	 * command placed on it is on top), presses and releases there; fails where no click can reach it.
	 */
	public void click(String name) {
		GameCanvas canvas = canvas();
		// The widget must also be visible, since an invisible widget takes no click.
		waitFor("widget " + name + " to click", () -> canvas.findWidget(name) != null && canvas.findWidget(name).isVisible());
		click(canvas.findWidget(name));
	}

	/** Clicks the widget (e.g. one without a name, found with {@link #widgetAt}) as {@link #click(String)} does. */
	public void click(Widget w) {
		GameCanvas canvas = canvas();
		Point at = onEdt(() -> {
			paintNow(canvas);
			Point2D.Double p = new Point2D.Double();
			// Searches outward from the centre in the widget's own coordinates, along the two axes
			// only, up to half its larger side. The first hit wins, tried right, left, down, up;
			// at d = 0 all four steps are the centre.
			for (int d = 0; d < Math.max(w.getWidth(), w.getHeight()) / 2; d++)
				for (int[] step : new int[][] { { d, 0 }, { -d, 0 }, { 0, d }, { 0, -d } }) {
					w.sceneTransform().transform(new Point2D.Double(step[0], step[1]), p);
					// topAt is told whether w has a command. A widget without one counts as hit
					// when placedOn finds it under the top widget.
					Widget top = canvas.topAt((int) p.x, (int) p.y, w.getValue() != null);
					if (top == w || w.getValue() == null && placedOn(top, w, canvas))
						return new Point((int) p.x, (int) p.y);
				}
			return null;
		});
		// fail throws, so clickAt is never reached with null.
		if (at == null)
			fail("no click reaches " + w.getName());
		clickAt(at);
	}

	/** The widget with the command under the scene point (x, y), waited for. */
	public Widget widgetAt(int x, int y, String command) {
		GameCanvas canvas = canvas();
		waitFor("a widget with command " + command + " at " + x + ", " + y, () -> !canvas.findWidgetsAt(x, y, command).isEmpty());
		return (Widget) canvas.findWidgetsAt(x, y, command).get(0);
	}

	/**
	 * Does with the mouse (java.awt.Robot) at the scene point what makes the mouse event of button 1
	 * (MouseEvent.MOUSE_MOVED, MOUSE_PRESSED, MOUSE_DRAGGED, MOUSE_RELEASED): a click at a point is a move, a press and a
	 * release there.
	 */
	public void mouse(int id, int x, int y) {
		mouse(id, x, y, MouseEvent.BUTTON1);
	}

	/** As {@link #mouse(int, int, int)} with the button (MouseEvent.BUTTON1 or BUTTON3). */
	public void mouse(int id, int x, int y, int button) {
		GameCanvas canvas = canvas();
		// Scene points are taken as canvas pixels and offset by the canvas's position on screen.
		Point origin = onEdt(canvas::getLocationOnScreen);
		robot.mouseMove(origin.x + x, origin.y + y);
		if (id == MouseEvent.MOUSE_PRESSED)
			robot.mousePress(InputEvent.getMaskForButton(button));
		else if (id == MouseEvent.MOUSE_RELEASED)
			robot.mouseRelease(InputEvent.getMaskForButton(button));
		// waitForIdle lets the event queue handle the generated event before the next step.
		robot.waitForIdle();
	}

	/** The scene point of the named widget's centre, waited for. */
	public Point centre(String name) {
		return placed(widget(name));
	}

	/**
	 * Lets the canvas paint a frame now, as the screen shows one before the user acts on it: that applies the placements
	 * given so far (setBounds only queues one) and runs the callbacks of those that ended. On the event thread.
	 */
	private static void paintNow(GameCanvas canvas) {
		// paintImmediately paints at once rather than queueing a repaint, so it must run on the
		// event thread; both callers call it inside onEdt.
		canvas.paintImmediately(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/** The scene point of the widget's centre as the canvas shows it now. */
	private Point placed(Widget w) {
		GameCanvas canvas = canvas();
		return onEdt(() -> {
			paintNow(canvas);
			// The widget's origin (0, 0) is taken as its centre, the same point click's search
			// starts from at d = 0.
			Point2D p = w.sceneTransform().transform(new Point2D.Double(), null);
			return new Point((int) p.getX(), (int) p.getY());
		});
	}

	/** Clicks at the scene point as the user's mouse does, whatever is on top there: a move, a press and a release. */
	public void clickAt(Point p) {
		clickAt(p, MouseEvent.BUTTON1);
	}

	/** Clicks the button (MouseEvent.BUTTON1 or BUTTON3) at the scene point: a move, a press and a release. */
	public void clickAt(Point p, int button) {
		// The move comes before the press, so the canvas sees the pointer arrive at the point as
		// it would for a user.
		for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			mouse(id, p.x, p.y, button);
	}

	/** The scene point of the board cell (x, y) (the centre of its tile widget), waited for. */
	public Point cellPoint(int x, int y) {
		return placed(widget(x + StringTable.get(1966) + y));
	}

	/** Moves the mouse to the board cell (x, y), then clicks the button (MouseEvent.BUTTON1 or BUTTON3) there. */
	public void clickCell(int x, int y, int button) {
		clickAt(cellPoint(x, y), button);
	}

	/** The widgets on the canvas placed under the named parent (the canvas lists its widgets to no one). */
	@SuppressWarnings("unchecked")
	public List<Widget> children(String parent) {
		GameCanvas canvas = canvas();
		return onEdt(() -> {
			// Reads the private field "widgets" by reflection; renaming that field breaks this at
			// run time, not at compile time.
			Field f = Container.class.getDeclaredField("widgets");
			f.setAccessible(true);
			List<Widget> children = new ArrayList<Widget>();
			// The list is copied while holding the canvas's lock, so code that changes it under
			// the same lock is not read midway.
			synchronized (canvas) {
				for (Widget w : (List<Widget>) f.get(canvas))
					if (parent.equals(w.getParent()))
						children.add(w);
			}
			return children;
		});
	}

	/**
	 * Presses and releases the key with the keyboard (java.awt.Robot), with the modifiers held (InputEvent.CTRL_MASK
	 * or CTRL_DOWN_MASK, SHIFT_MASK or SHIFT_DOWN_MASK, or 0): it goes to the window's focus owner.
	 */
	public void key(int code, int modifiers) {
		List<Integer> held = new ArrayList<Integer>();
		// Old and new mask styles are both accepted. Modifiers are pressed before the key and
		// released after it.
		if ((modifiers & (InputEvent.CTRL_MASK | InputEvent.CTRL_DOWN_MASK)) != 0)
			held.add(KeyEvent.VK_CONTROL);
		if ((modifiers & (InputEvent.SHIFT_MASK | InputEvent.SHIFT_DOWN_MASK)) != 0)
			held.add(KeyEvent.VK_SHIFT);
		for (int k : held)
			robot.keyPress(k);
		robot.keyPress(code);
		robot.keyRelease(code);
		for (int k : held)
			robot.keyRelease(k);
		robot.waitForIdle();
	}

	/** Sends a command as the screens do: message -25832 with the code and the child (x, y). */
	public void command(int code, int x, int y) {
		// The message is built from the game's message source and sent through its client, so it
		// shares the screens' connection and arrives in order with their commands.
		ProtocolMessage m = game().getMessageSource().createMessage(StringTable.get(-25832));
		m.putInt(StringTable.get(-26873), code);
		ProtocolMessage p = m.getChild(StringTable.get(-31268));
		p.putInt(StringTable.get(-31255), x);
		p.putInt(StringTable.get(-31244), y);
		m.putChild(StringTable.get(-31268), p);
		game().getGameClient().send(m);
	}

	/**
	 * Passes the lobby (seat 0, ready) and army setup (the unit types picked, ready) by their commands and returns once
	 * the board has begun (the server's start notice handled); the player's units get the ids 1, 2, ... in pick order.
	 */
	public void toBoard(int... types) {
		widget(StringTable.get(-8461) + 1);
		command(-1, 0, 0);
		click(StringTable.get(-14574));
		// The type commands go out in order, and unit ids 1, 2, ... follow that order; with no
		// types the army has no units.
		for (int type : types)
			command(-2, type, 1);
		command(-3, 0, 0);
		// the server's start notice adds a label for each player (the map is of game mode 1)
		waitFor("the game to begin", () -> commands().contains(-12) && canvas().findWidget(StringTable.get(-21088) + 0) != null);
	}

	/** Clicks the board's end-turn button until the server has one more end turn (-4): it takes none in the second after a phase begins. */
	public void endTurn() {
		// The count is taken before the first click. Clicks repeat every 50 ms because the button
		// takes none in a phase's first second.
		int before = Collections.frequency(commands(), -4);
		until("an end turn", () -> Collections.frequency(commands(), -4) > before, () -> click(StringTable.get(-16409)));
	}

	/** Whether top is a widget without a command placed on w (a screen's own mouse handling finds w under it). */
	private static boolean placedOn(Widget top, Widget w, Container canvas) {
		// Walks up at most 20 parents, stopping at a widget that has a command or whose parent is
		// not found; the bound also stops a loop of parents.
		for (int i = 0; top != null && top.getValue() == null && i < 20; top = canvas.findWidget(top.getParent()), i++)
			if (top == w)
				return true;
		return false;
	}

	/** Types the text (letters, digits and spaces) with the keyboard into the focus owner. */
	public void type(String text) {
		for (char c : text.toCharArray())
			key(KeyEvent.getExtendedKeyCodeForChar(c), Character.isUpperCase(c) ? InputEvent.SHIFT_DOWN_MASK : 0);
	}

	/** Types the line with the keyboard into the focus owner and presses Enter. */
	public void say(String line) {
		type(line);
		key(KeyEvent.VK_ENTER, 0);
	}

	/** The names of the messages the server received, in order. */
	public List<String> received() {
		// The copy is made under the lock on server.received, the same lock a test holds to keep
		// the server waiting.
		List<String> names = new ArrayList<String>();
		synchronized (server.received) {
			for (ProtocolMessage m : server.received)
				names.add(m.getName());
		}
		return names;
	}

	/** The codes of the commands (-25832) the server received, in order. */
	public List<Integer> commands() {
		List<Integer> codes = new ArrayList<Integer>();
		synchronized (server.received) {
			for (ProtocolMessage m : server.received)
				if (m.getName().equals(StringTable.get(-25832)))
					codes.add(m.getInt(StringTable.get(-26873)));
		}
		return codes;
	}

	public static <T> T onEdt(Callable<T> call) {
		// The list carries the result out of the lambda. On the event thread the call runs
		// directly, since invokeAndWait throws an Error when called from that thread.
		List<T> result = new ArrayList<T>();
		try {
			if (EventQueue.isDispatchThread())
				return call.call();
			EventQueue.invokeAndWait(() -> {
				try {
					result.add(call.call());
				} catch (Exception e) {
					// A checked exception is wrapped here, and invokeAndWait wraps it again, so it
					// reaches the catch below.
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get(0);
	}

	/** Closes the server, lets the client handle what it still has (until it sees the end), then the window. */
	public void close() throws Exception {
		// The server closes first; the window is disposed only after the client has seen the end,
		// so the client can still handle what it has.
		server.close();
		waitFor("the client to see the end", () -> !game().getGameClient().isConnected());
		onEdt(() -> {
			host.dispose();
			return null;
		});
	}
}
