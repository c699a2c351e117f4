package standin;

import java.applet.AudioClip;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;

import telvotia.TelvoTiaModule;
import unnamed.ChatPanel;
import unnamed.ClientContext;
import unnamed.GameHost;
import unnamed.ProtocolMessage;
import unnamed.SceneHost;
import unnamed.ScriptHandler;
import unnamed.Sprite;
import unnamed.StringTable;
import unnamed.TextFormatter;
import unnamed.TextInput;

/**
 * Stand-in for the host program that loads the module (not part of this tree): it is the
 * module's ClientContext and GameHost, makes the settings and the frame, and calls
 * TelvoTiaModule.connect. Art and sound files are not in the tree: a missing image gives a blank
 * placeholder of a fixed size, a missing sound is silent. Usage: Host [name [port]].
 */
public class Host extends ClientContext implements GameHost {

	static final int PLACEHOLDER_SIZE = 32;

	private final String playerName;
	private final Map<String, List<ScriptHandler>> listeners = new HashMap<String, List<ScriptHandler>>();
	private final List<TextFormatter> formatters = new ArrayList<TextFormatter>();
	private final ChatPanel panel = new ChatPanel(this, 100, 70, true, true, true);
	private final JFrame frame = new JFrame();
	private SceneHost scene;

	public Host(String playerName) {
		this.playerName = playerName;
	}

	public static void main(String[] args) {
		String name = args.length > 0 ? args[0] : "guest";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : GameServer.DEFAULT_PORT;
		Host host = new Host(name);
		if (!host.start(port)) {
			host.dispose();
		}
	}

	/** Makes the settings connect reads and connects the module; returns connect's result. */
	public boolean start(int port) {
		Hashtable settings = new Hashtable();
		settings.put(StringTable.get(20966), Long.valueOf(ClientContext.nanoTime()));
		// the game takes over the frame and removes its first component
		frame.getContentPane().add(new JLabel());
		frame.setSize(1024, 730);
		frame.setVisible(true);
		settings.put(StringTable.get(20954), frame);
		settings.put(StringTable.get(-28144), Integer.valueOf(port));
		settings.put(StringTable.get(-26030), "local");
		settings.put(StringTable.get(-26010), playerName);
		TelvoTiaModule module = new TelvoTiaModule() {
			// the host's chat: the lines the server relays come to the host, which shows them; the rest go to the module
			public void handleMessage(ProtocolMessage message) {
				if (message.getName().equals(StringTable.get(-25825))) {
					show(message.getString(StringTable.get(35)), message.getString(StringTable.get(1)));
				} else {
					super.handleMessage(message);
				}
			}
		};
		return module.connect(playerName, this, this, null, settings);
	}

	// ClientContext

	public Sprite loadImage(String key) {
		File file = new File(key);
		if (file.isFile()) {
			try {
				return new Sprite(ImageIO.read(file));
			} catch (IOException e) {
				logError(key, e, file.getPath());
			}
		}
		return new Sprite(new BufferedImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, BufferedImage.TYPE_INT_ARGB));
	}

	public AudioClip getClip(String key) {
		return new AudioClip() {
			public void play() {
			}

			public void loop() {
			}

			public void stop() {
			}
		};
	}

	public String getPlayerName() {
		return playerName;
	}

	public void logError(String message, Throwable error, String detail) {
		System.err.println(message + " " + detail);
		error.printStackTrace();
	}

	public void register(Class moduleClass) {
	}

	public String getSocketName() {
		return "localhost";
	}

	public synchronized void addListener(String key, ScriptHandler listener) {
		if (!listeners.containsKey(key)) {
			listeners.put(key, new ArrayList<ScriptHandler>());
		}
		listeners.get(key).add(listener);
	}

	public synchronized void removeListener(String key, ScriptHandler listener) {
		if (listeners.containsKey(key)) {
			listeners.get(key).remove(listener);
		}
	}

	/** Delivers a command to the listeners of a key, as the host's chat and command line do. */
	public boolean command(String key, String argument, String input) {
		List<ScriptHandler> targets;
		synchronized (this) {
			targets = new ArrayList<ScriptHandler>(listeners.containsKey(key) ? listeners.get(key) : new ArrayList<ScriptHandler>());
		}
		boolean consumed = false;
		for (ScriptHandler listener : targets) {
			consumed |= listener.handleCommand(key, argument, input, frame);
		}
		return consumed;
	}

	public void fireEvent(String event) {
		// the host has no sounds or pages of its own to release
	}

	public boolean isDevMode() {
		return false;
	}

	public boolean hasFeature(String feature) {
		return false;
	}

	public boolean isTracked(String name) {
		return false;
	}

	// GameHost

	public void setListener(SceneHost listener) {
		scene = listener;
	}

	public ChatPanel getPanel() {
		return panel;
	}

	/** The module's scene (its Game), as it registered itself with setListener. */
	public SceneHost getScene() {
		return scene;
	}

	/** Enter in the input sends its line. */
	public void setInput(final TextInput input) {
		input.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				say(input.getText());
				input.setText("");
			}
		});
	}

	public void addFormatter(TextFormatter formatter) {
		formatters.add(formatter);
	}

	/** Sends a line typed into the host's input to the game (the server relays it back to be shown). */
	public void say(String text) {
		command(StringTable.get(-25842), text, text);
	}

	/** Shows a chat line of the sender in the log as the game formats it (the sender's name as formatChatLine finds it). */
	public void show(String sender, String text) {
		String line = StringTable.get(2056) + sender + StringTable.get(-15281) + text;
		line = scene != null ? scene.formatChatLine(sender, text, line, 0) : line;
		for (TextFormatter formatter : formatters) {
			line = formatter.format(line, true, true);
		}
		panel.append(line);
	}

	public void showPage(String page, boolean replace, boolean focus) {
		System.out.println(page);
	}

	public void openWindow(String page, boolean replace, boolean focus) {
		System.out.println(page);
	}

	public void dispose() {
		frame.dispose();
	}
}
