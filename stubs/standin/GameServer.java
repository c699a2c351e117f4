package standin;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import telvotia.datastructures.MapHeader;
import unnamed.GameClient;
import unnamed.ProtocolMessage;
import unnamed.StringTable;
import unnamed.TileRelation;

/**
 * Stand-in for the game server (not part of this tree): accepts one client on a port of this
 * machine, answers the login with the map header, unit definitions, class matches and player
 * list, answers the lobby and army setup commands, runs the board with plain rules (a move goes
 * to the cell asked for if it is within the unit's move points, an attack hits an enemy within
 * range for the attacker's damage, an end turn switches phase) and ends with the results. No game
 * engine: the one opponent moves as far towards the nearest enemy as its move points allow and
 * attacks what is in range.
 * Usage: GameServer [port] [extended|standard] [beginner|advanced] [watcher]... [teams] [pairs] [turns=n] [extra] [closing] [ally].
 */
public class GameServer {

	public static final int DEFAULT_PORT = 4711;

	static final int SEATS = 3, WIDTH = 12, HEIGHT = 10, MAX_POINTS = 1000, MAX_UNITS = 6, TURNS = 10, PHASE_MS = 60000, LOBBY_SECONDS = 120;
	static final String OPPONENT = "opponent", WATCHER = "watcher", ALLY = "ally";
	static final byte LOBBY = 0, SETUP = 1, BOARD = 2, OVER = 3;
	// unit types: id, cost, damage, hit points, move points, range, how many of it the pool offers
	static final int[][] TYPES = {{0, 100, 30, 100, 3, 1, 3}, {1, 150, 25, 80, 2, 3, 3}, {2, 200, 40, 150, 4, 1, 3}, {3, 120, 20, 90, 3, 2, 2},
			{4, 250, 50, 200, 2, 1, 1}, {5, 80, 15, 60, 5, 1, 3}, {6, 300, 35, 120, 3, 4, 1}};
	// all definitions sent: the types and the tutorials' speaker, outside the pick strip (id below 0)
	static final int[][] DEFINITIONS = {TYPES[0], TYPES[1], TYPES[2], TYPES[3], TYPES[4], TYPES[5], TYPES[6], {-100, 0, 0, 1, 0, 0, 0}};

	static class Player {
		final String name;
		final byte id;
		byte seat, colour;
		boolean ready;
		int points, kills, losses, dealt, taken;
		final List<Byte> picks = new ArrayList<Byte>();

		Player(String name, byte id, byte seat) {
			this.name = name;
			this.id = id;
			this.seat = seat;
			this.colour = id;
		}
	}

	static class Unit {
		final int id;
		final Player owner;
		final int[] type;
		int x, y, hp;
		boolean moved, attacked;
		// the cells the client holds as the unit's reach, each with the neighbour it is reached from
		Map<Point, Point> reach = new HashMap<Point, Point>();

		Unit(int id, Player owner, int[] type, int x, int y) {
			this.id = id;
			this.owner = owner;
			this.type = type;
			this.x = x;
			this.y = y;
			this.hp = type[3];
		}
	}

	private final int port;
	private final boolean extended;
	private final String tutorial;
	/** How many ask to watch the game after the login (option watcher, once for each). */
	public int watchers;
	/** The map has two players a seat, so the lobby labels its seats (option teams). */
	public boolean teams;
	/** How many seats the game has (option seats=n). */
	public int seats = SEATS;
	/** Taking seat n offers the unit pair n and n + 1 (option pairs); the one chosen joins the army. */
	public boolean pairs;
	/** The game ends after this many turns (option turns=n). */
	public int turns = TURNS;
	/** The results show the extra column, each player's army points (option extra). */
	public boolean extraColumn;
	/** The game room closes once the results are sent: notice 10 (option closing). */
	public boolean closing;
	/** A teammate without units shares the player's seat on the board, for the team chat (option ally). */
	public boolean ally;
	private final ProtocolMessage factory = ProtocolMessage.parse("1713810228;");
	private ServerSocket server;
	private Socket socket;
	private Thread thread;
	private DataInputStream in;
	private DataOutputStream out;
	private byte stage = LOBBY;
	private byte phase;
	private int turn;
	private Player human;
	private final Player opponent = new Player(OPPONENT, (byte) 1, (byte) 2);
	private final List<Unit> units = new ArrayList<Unit>();
	/** Every message received from the client, in order (for tests to observe). */
	public final List<ProtocolMessage> received = java.util.Collections.synchronizedList(new ArrayList<ProtocolMessage>());

	public GameServer(int port, boolean extended, String tutorial, boolean watcher) {
		this.port = port;
		this.extended = extended;
		this.tutorial = tutorial;
		this.watchers = watcher ? 1 : 0;
		opponent.ready = true;
		opponent.picks.add((byte) 0);
		opponent.picks.add((byte) 1);
		opponent.points = TYPES[0][1] + TYPES[1][1];
	}

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		boolean extended = false;
		String tutorial = null;
		int watchers = 0;
		boolean teams = false;
		int seats = SEATS;
		boolean pairs = false;
		int turns = TURNS;
		boolean extraColumn = false;
		boolean closing = false;
		boolean ally = false;
		for (String arg : args) {
			if (arg.equals("watcher")) {
				watchers++;
			} else if (arg.equals("teams")) {
				teams = true;
			} else if (arg.startsWith("seats=")) {
				seats = Integer.parseInt(arg.substring(6));
			} else if (arg.equals("pairs")) {
				pairs = true;
			} else if (arg.startsWith("turns=")) {
				turns = Integer.parseInt(arg.substring(6));
			} else if (arg.equals("extra")) {
				extraColumn = true;
			} else if (arg.equals("closing")) {
				closing = true;
			} else if (arg.equals("ally")) {
				ally = true;
			} else if (arg.equals("extended")) {
				extended = true;
			} else if (arg.equals("standard")) {
				extended = false;
			} else if (arg.equals("advanced")) {
				tutorial = StringTable.get(-15111);
			} else if (arg.equals("beginner")) {
				tutorial = StringTable.get(-13796);
			} else {
				port = Integer.parseInt(arg);
			}
		}
		GameServer server = new GameServer(port, extended, tutorial, false);
		server.watchers = watchers;
		server.teams = teams;
		server.seats = seats;
		server.pairs = pairs;
		server.turns = turns;
		server.extraColumn = extraColumn;
		server.closing = closing;
		server.ally = ally;
		server.start();
		System.out.println("listening on localhost:" + server.getPort());
	}

	/** Opens the port and serves one client in the background. */
	public void start() throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getByName("localhost"));
		thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		});
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		if (socket != null) {
			socket.close();
		}
	}

	private void serve() {
		try {
			socket = server.accept();
			openStreams(socket);
			ProtocolMessage message;
			while ((message = receive()) != null) {
				received.add(message);
				handle(message);
			}
		} catch (IOException e) {
			// the client closed the connection or close() was called
		} finally {
			try {
				close();
			} catch (IOException e) {
			}
		}
	}

	// --- the client's messages ---

	private void handle(ProtocolMessage m) throws IOException {
		String name = m.getName();
		if (name.equals(StringTable.get(-26026))) {
			login(m.getString(StringTable.get(35)));
		} else if (name.equals(StringTable.get(-25832))) {
			ProtocolMessage p = m.getChild(StringTable.get(-31268));
			command(m.getInt(StringTable.get(-26873)), p.getInt(StringTable.get(-31255)), p.getInt(StringTable.get(-31244)));
		} else if (name.equals(StringTable.get(-25825))) {
			// a chat line goes to every player in the game, the sender too
			send(m);
		} else if (name.equals(StringTable.get(-8268)) || name.equals(StringTable.get(-8577))) {
			// a player's button and a watcher's answer change no seat: the list is sent again
			send(playerList(human, opponent));
		}
	}

	private void login(String name) throws IOException {
		human = new Player(name, (byte) 0, (byte) 0);
		send(unitDefinitions());
		send(mapHeader());
		send(seatEntries());
		send(playerList(human, opponent));
		// the game is open: the lobby shows the player buttons and the leave button, and the seconds it stays open
		notice(13, "");
		notice(11, String.valueOf(LOBBY_SECONDS));
		for (int i = 1; i <= watchers; i++) {
			// someone asks to watch the game; the client answers with the watcher message
			notice(12, i == 1 ? WATCHER : WATCHER + i);
		}
	}

	private void command(int code, int x, int y) throws IOException {
		if (stage == BOARD && code > 0) {
			boardAction(code, x, y);
		} else if (code == -1 && stage == LOBBY && x != opponent.seat && x >= 0 && x < seats) {
			human.seat = (byte) x;
			send(playerList(human));
			if (pairs) {
				notice(17, x + StringTable.get(1966) + (x + 1) % TYPES.length);
			}
		} else if ((code == -6 || code == -9) && stage == LOBBY) {
			// the unit chosen from the pair offered in the lobby joins the army (-9: chosen on the game's own screen)
			pick((byte) x, true);
		} else if (code == -5 && stage == LOBBY) {
			// leaving the seat takes the player off the seats until they sit again
			human.seat = -1;
			send(playerList(human));
		} else if (code == -4 && stage == BOARD) {
			endTurn();
		} else if (code == -4 && stage != OVER) {
			human.colour = (byte) x;
			send(playerList(human));
		} else if (code == -3 && stage == LOBBY && human.seat >= 0) {
			human.ready = true;
			send(playerList(human));
			startSetup();
		} else if (code == -3 && stage == SETUP) {
			human.ready = true;
			send(playerList(human));
			startGame();
		} else if (code == -2 && stage == SETUP) {
			pick((byte) x, y == 1);
		} else if (code == -12 && stage == BOARD) {
			// the client has built its board: the positions again, the phase, and the game begins
			send(positions(units, true));
			phaseNotice();
			notice(0, StringTable.get(-20811));
		}
	}

	private void startSetup() throws IOException {
		stage = SETUP;
		human.ready = false;
		opponent.ready = true;
		String event = -2 + StringTable.get(16488) + 120;
		notice(1, tutorial != null ? event + StringTable.get(16488) + tutorial : event);
		send(playerList(human, opponent));
	}

	/** Adds a unit type to the army if points and slots allow, or takes one out. */
	private void pick(byte type, boolean add) throws IOException {
		if (type < 0 || type >= TYPES.length) {
			return;
		}
		if (add && human.points + TYPES[type][1] <= MAX_POINTS && human.picks.size() < MAX_UNITS) {
			human.picks.add(type);
			human.points += TYPES[type][1];
		} else if (!add && human.picks.remove(Byte.valueOf(type))) {
			human.points -= TYPES[type][1];
		}
		send(playerList(human));
	}

	private void startGame() throws IOException {
		stage = BOARD;
		if (extended) {
			notice(25, "");
		}
		// each army stands at its side of the map, one unit a row
		int id = 1;
		int row = 2;
		for (Byte type : human.picks) {
			units.add(new Unit(id++, human, TYPES[type], 1, row++));
		}
		row = 2;
		for (Byte type : opponent.picks) {
			Point cell = cell(WIDTH - 2, row++);
			units.add(new Unit(id++, opponent, TYPES[type], cell.x, cell.y));
		}
		send(terrainClasses());
		send(classGroups());
		send(board());
		send(cities());
		send(visibleCells());
		send(players());
		send(unitList());
		send(unitVisibility());
		notice(0, StringTable.get(-21020));
		send(positions(units, true));
		turn = 1;
		phase = 0;
		startPhase();
	}

	// --- the board's plain rules ---

	private void boardAction(int unitId, int x, int y) throws IOException {
		Unit unit = find(unitId);
		if (unit == null || unit.owner != human) {
			return;
		}
		if (phase == 0 && !unit.moved) {
			Map<Point, Point> reach = reachable(unit);
			if (reach.containsKey(new Point(x, y))) {
				sendReach(unit, new HashMap<Point, Point>());
				unit.x = x;
				unit.y = y;
				unit.moved = true;
				List<Unit> moved = new ArrayList<Unit>();
				moved.add(unit);
				send(positions(moved, true));
				// the unit now stands in the way of the others that have not moved, or has left it
				for (Unit other : units) {
					if (other.owner == human && !other.moved) {
						sendReach(other, reachable(other));
					}
				}
			}
		} else if (phase == 1 && !unit.attacked) {
			Unit target = unitAt(x, y);
			if (target != null && target.owner != human && distance(unit, target) <= unit.type[5]) {
				unit.attacked = true;
				attack(unit, target);
				// a unit killed is no one's target any more
				send(targets());
			}
		}
	}

	private void attack(Unit attacker, Unit target) throws IOException {
		int damage = Math.min(attacker.type[2], target.hp);
		target.hp -= damage;
		attacker.owner.dealt += damage;
		target.owner.taken += damage;
		send(damage(target, damage, attacker));
		if (target.hp <= 0) {
			units.remove(target);
			attacker.owner.kills++;
			target.owner.losses++;
			List<Unit> dead = new ArrayList<Unit>();
			dead.add(target);
			send(positions(dead, false));
		}
	}

	private void endTurn() throws IOException {
		if (phase == 0) {
			for (Unit unit : units) {
				if (unit.owner == opponent) {
					stepTowardsEnemy(unit);
				}
			}
			send(positions(units, true));
			phase = 1;
		} else {
			for (Unit unit : new ArrayList<Unit>(units)) {
				if (unit.owner == opponent && units.contains(unit)) {
					Unit target = nearestEnemy(unit);
					if (target != null && distance(unit, target) <= unit.type[5]) {
						attack(unit, target);
					}
				}
			}
			if (count(human) == 0 || count(opponent) == 0 || turn >= turns) {
				stage = OVER;
				// the end of the game: the board shows the winner's name and takes no more input, then the results
				notice(7, count(human) >= count(opponent) ? human.name : opponent.name);
				send(results());
				if (closing) {
					notice(10, "");
				}
				return;
			}
			phase = 0;
			turn++;
		}
		startPhase();
	}

	/** Resets the units for the phase and tells the client what its units may do in it. */
	private void startPhase() throws IOException {
		for (Unit unit : units) {
			unit.moved = false;
			unit.attacked = false;
		}
		if (phase == 0) {
			for (Unit unit : units) {
				if (unit.owner == human) {
					sendReach(unit, reachable(unit));
				}
			}
		} else {
			send(targets());
		}
		phaseNotice();
	}

	/** Sends the unit's reach as it is now: the cells the client holds that it lost are taken out. */
	private void sendReach(Unit unit, Map<Point, Point> reach) throws IOException {
		Map<Point, Point> lost = new HashMap<Point, Point>(unit.reach);
		lost.keySet().removeAll(reach.keySet());
		if (!lost.isEmpty()) {
			send(moves(unit, lost, true));
		}
		if (!reach.isEmpty()) {
			send(moves(unit, reach, false));
		}
		unit.reach = reach;
	}

	private void phaseNotice() throws IOException {
		notice(1, phase + StringTable.get(16488) + PHASE_MS);
	}

	private void stepTowardsEnemy(Unit unit) {
		Unit target = nearestEnemy(unit);
		if (target == null || distance(unit, target) <= unit.type[5]) {
			return;
		}
		Point best = null;
		for (Point cell : reachable(unit).keySet()) {
			if (best == null || TileRelation.distance(cell, new Point(target.x, target.y)) < TileRelation.distance(best, new Point(target.x, target.y))) {
				best = cell;
			}
		}
		if (best != null) {
			unit.x = best.x;
			unit.y = best.y;
		}
	}

	private Unit nearestEnemy(Unit unit) {
		Unit nearest = null;
		for (Unit other : units) {
			if (other.owner != unit.owner && (nearest == null || distance(unit, other) < distance(unit, nearest))) {
				nearest = other;
			}
		}
		return nearest;
	}

	/** Free cells within the unit's move points, each with the neighbour it is reached from. */
	Map<Point, Point> reachable(Unit unit) {
		Map<Point, Point> reach = new HashMap<Point, Point>();
		Map<Point, Integer> cost = new HashMap<Point, Integer>();
		LinkedList<Point> open = new LinkedList<Point>();
		Point start = new Point(unit.x, unit.y);
		cost.put(start, 0);
		open.add(start);
		while (!open.isEmpty()) {
			Point cell = open.removeFirst();
			if (cost.get(cell) >= unit.type[4]) {
				continue;
			}
			for (Point next : neighbours(cell)) {
				if (!cost.containsKey(next) && unitAt(next.x, next.y) == null) {
					cost.put(next, cost.get(cell) + 1);
					reach.put(next, cell);
					open.add(next);
				}
			}
		}
		return reach;
	}

	/** The six hex neighbours on the map; (1,1) and (-1,-1) are neighbours, (1,-1) and (-1,1) not. */
	static List<Point> neighbours(Point cell) {
		List<Point> list = new ArrayList<Point>();
		int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}};
		for (int[] step : steps) {
			Point next = new Point(cell.x + step[0], cell.y + step[1]);
			if (onMap(next)) {
				list.add(next);
			}
		}
		return list;
	}

	/**
	 * The map is WIDTH columns by HEIGHT rows on screen; the cell of a column and row is the grid
	 * point the client's board places there (GameScreen2.toIsoGrid).
	 */
	public static Point cell(int column, int row) {
		return new Point(column - Math.floorDiv(row, 2), column + row - Math.floorDiv(row, 2));
	}

	static boolean onMap(Point cell) {
		int row = cell.y - cell.x;
		int column = cell.x + Math.floorDiv(row, 2);
		return row >= 0 && row < HEIGHT && column >= 0 && column < WIDTH;
	}

	static int distance(Unit a, Unit b) {
		return TileRelation.distance(new Point(a.x, a.y), new Point(b.x, b.y));
	}

	/** Where the unit stands now, or null once it is gone (for tests to observe). */
	public Point position(int unitId) {
		for (Unit unit : units.toArray(new Unit[0])) {
			if (unit.id == unitId) {
				return new Point(unit.x, unit.y);
			}
		}
		return null;
	}

	private Unit find(int id) {
		for (Unit unit : units) {
			if (unit.id == id) {
				return unit;
			}
		}
		return null;
	}

	private Unit unitAt(int x, int y) {
		for (Unit unit : units) {
			if (unit.x == x && unit.y == y) {
				return unit;
			}
		}
		return null;
	}

	private int count(Player player) {
		int n = 0;
		for (Unit unit : units) {
			if (unit.owner == player) {
				n++;
			}
		}
		return n;
	}

	// --- the messages the client reads ---

	private void notice(int type, String text) throws IOException {
		ProtocolMessage m = message(-26121);
		m.putByte(StringTable.get(-26111), (byte) type);
		m.putString(StringTable.get(1106), text);
		send(m);
	}

	private ProtocolMessage mapHeader() {
		MapHeader header = new MapHeader();
		header.mapName = "standin";
		header.numPlayers = teams ? 2 * seats : 2;
		header.numTeams = seats;
		header.xSize = WIDTH;
		header.ySize = HEIGHT;
		header.gameMode = 1;
		header.maxPoints = MAX_POINTS;
		header.maxUnits = MAX_UNITS;
		return header.writeTo(factory);
	}

	private ProtocolMessage playerList(Player... players) {
		ProtocolMessage m = message(-26169);
		for (Player p : players) {
			ProtocolMessage e = element(m, -26649);
			e.putString(StringTable.get(35), p.name);
			e.putByte(StringTable.get(-30851), p.seat);
			e.putInt(StringTable.get(-26633), p.points);
			e.putByte(StringTable.get(-26985), p.colour);
			e.setBoolean(StringTable.get(-26626), p.ready);
			e.putByte(StringTable.get(-28014), (byte) 1);
			e.putInt(StringTable.get(-26965), 0);
			e.putInt(StringTable.get(-26962), 100);
			list(e, -28089);
			for (Byte type : p.picks) {
				add(e, -28089, type);
			}
		}
		return m;
	}

	private ProtocolMessage seatEntries() {
		ProtocolMessage m = message(-26158);
		for (byte seat = 0; seat < seats; seat++) {
			ProtocolMessage e = element(m, -26620);
			e.putByte(StringTable.get(-26597), seat);
			e.putString(StringTable.get(-28066), "seat" + seat);
		}
		return m;
	}

	private ProtocolMessage unitDefinitions() {
		ProtocolMessage m = message(-26328);
		list(m, -28099);
		for (int[] type : DEFINITIONS) {
			ProtocolMessage e = element(m, -28099);
			e.putByte(StringTable.get(-28089), (byte) type[0]);
			e.putString(StringTable.get(-28076), "unit" + type[0]);
			e.putString(StringTable.get(-28066), "unit" + type[0]);
			offset(e, -28057);
			for (int key : new int[]{21239, -28040, -28028, -28022}) {
				e.putString(StringTable.get(key), "");
			}
			e.putByte(StringTable.get(-28014), (byte) 1);
			e.putInt(StringTable.get(-28008), type[1]);
			e.putByte(StringTable.get(-28002), (byte) 1);
			e.putInt(StringTable.get(-27996), type[2]);
			// the damage type: a unit that reaches beyond its neighbours shoots (1), the others strike (0)
			e.putByte(StringTable.get(-27989), (byte) (type[5] > 1 ? 1 : 0));
			ProtocolMessage range = child(e, -27977);
			range.putByte(StringTable.get(-27956), (byte) 1);
			range.putByte(StringTable.get(-27946), (byte) type[5]);
			e.putValue(StringTable.get(-27936), Short.valueOf((short) 1));
			e.putInt(StringTable.get(-27924), 0);
			e.putByte(StringTable.get(-27918), (byte) 0);
			e.putInt(StringTable.get(-27908), type[3]);
			e.putInt(StringTable.get(-27898), 0);
			e.putValue(StringTable.get(-27885), Short.valueOf((short) type[4]));
			e.putValue(StringTable.get(-27870), Short.valueOf((short) 1));
			e.setBoolean(StringTable.get(-27856), false);
			e.putValue(StringTable.get(-27846), Short.valueOf((short) 4));
			for (int key : new int[]{-27834, -27816}) {
				ProtocolMessage bonus = child(e, key);
				list(bonus, -27822);
				for (int n = 0; n < 3; n++) {
					add(bonus, -27822, Byte.valueOf((byte) 0));
				}
			}
			ProtocolMessage specials = child(e, -27805);
			list(specials, -27796);
			for (int key : new int[]{-27764, -27656, -27642, -27620, -27583, -27548, -27535, -27522, -27508, -27466, -27123}) {
				e.putString(StringTable.get(key), "");
			}
			// one file or sound name in each list, one offset in each other offset list
			for (int key : new int[]{-27736, -27716, -27696, -27501, -27483, -27439, -27419, -27400, -27383, -27368, -27205, -27179, -27161}) {
				add(e, key, "unit" + type[0]);
			}
			for (int key : new int[]{-27727, -27707, -27685, -27193, -27151}) {
				offset(element(e, key), -28057);
			}
			// a shot leaves from one of six points, one for each sixth of a turn of its direction
			for (int n = 0; n < 6; n++) {
				ProtocolMessage point = child(element(e, -27753), -28057);
				point.putInt(StringTable.get(-28050), n);
				point.putInt(StringTable.get(-28045), 10 * n);
			}
			list(e, -27078);
			list(e, -27074);
			for (int key : new int[]{-27672, -27455, -27327, -27310, -27259}) {
				e.putInt(StringTable.get(key), 0);
			}
			for (int key : new int[]{-27632, -27605, -27569, -27277, -27235, -27220}) {
				ProtocolMessage holder = child(e, key);
				offset(holder, -28057);
			}
			for (int key : new int[]{-27356, -27139, -27108, -27070}) {
				e.setBoolean(StringTable.get(key), false);
			}
			e.putByte(StringTable.get(-27292), (byte) 0);
			e.putByte(StringTable.get(-27091), (byte) type[6]);
			e.putByte(StringTable.get(-27061), (byte) 1);
		}
		ProtocolMessage c = element(m, -27050);
		c.putString(StringTable.get(-27788), "class1");
		c.putString(StringTable.get(-27030), "");
		c.putString(StringTable.get(-27016), "");
		return m;
	}

	private ProtocolMessage board() {
		ProtocolMessage m = message(-26311);
		m.putByte(StringTable.get(-30851), human.seat);
		m.putByte(StringTable.get(-26975), human.id);
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				ProtocolMessage e = element(m, -31042);
				Point cell = cell(x, y);
				position(e, cell.x, cell.y);
				// plain land (TileKind 1) with a strip of forest (3) in the middle
				e.putByte(StringTable.get(-31233), (byte) (x == WIDTH / 2 ? 3 : 1));
			}
		}
		return m;
	}

	private ProtocolMessage players() {
		ProtocolMessage m = message(-26094);
		Player teammate = new Player(ALLY, (byte) 2, human.seat);
		for (Player p : ally ? new Player[]{human, opponent, teammate} : new Player[]{human, opponent}) {
			ProtocolMessage e = element(m, -26996);
			e.putString(StringTable.get(35), p.name);
			e.putByte(StringTable.get(-26985), p.colour);
			e.putByte(StringTable.get(-26975), p.id);
			e.putByte(StringTable.get(-30851), p.seat);
			e.putByte(StringTable.get(-28014), (byte) 1);
			e.putInt(StringTable.get(-26965), 0);
			e.putInt(StringTable.get(-26962), 100);
		}
		return m;
	}

	private ProtocolMessage unitList() {
		ProtocolMessage m = message(-26299);
		for (Unit unit : units) {
			ProtocolMessage e = element(m, -26885);
			e.putInt(StringTable.get(-26873), unit.id);
			e.putByte(StringTable.get(-26975), unit.owner.id);
			e.putByte(StringTable.get(-30851), unit.owner.seat);
			e.putByte(StringTable.get(-28089), (byte) unit.type[0]);
			e.putByte(StringTable.get(-26985), unit.owner.colour);
		}
		return m;
	}

	/** A city at each side of the map, in the middle row, each held by the player of that side. */
	private ProtocolMessage cities() {
		ProtocolMessage m = message(-26069);
		Player[] owners = {human, opponent};
		for (int n = 0; n < owners.length; n++) {
			ProtocolMessage e = element(m, -26513);
			Point cell = cell(n == 0 ? 0 : WIDTH - 1, HEIGHT / 2);
			position(child(e, -26502), cell.x, cell.y);
			e.putString(StringTable.get(-26488), "city" + n);
			e.putByte(StringTable.get(-26478), (byte) 0);
			e.putByte(StringTable.get(-26975), owners[n].id);
			e.putByte(StringTable.get(-26464), (byte) 1);
		}
		return m;
	}

	/** The whole map is in sight: every cell is shown (no fog of war in the stand-in). */
	private ProtocolMessage visibleCells() {
		ProtocolMessage m = message(-26276);
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				ProtocolMessage e = element(m, -26842);
				Point cell = cell(x, y);
				position(e, cell.x, cell.y);
				e.setBoolean(StringTable.get(-26829), true);
			}
		}
		return m;
	}

	private ProtocolMessage unitVisibility() {
		ProtocolMessage m = message(-26203);
		for (Unit unit : units) {
			ProtocolMessage e = element(m, -26739);
			e.putInt(StringTable.get(-26873), unit.id);
			e.setBoolean(StringTable.get(-26727), true);
		}
		return m;
	}

	/** Each terrain kind (TileKind ids 1..8) with the unit classes that get its bonus (none here). */
	private ProtocolMessage terrainClasses() {
		ProtocolMessage m = message(-26364);
		for (byte kind = 1; kind <= 8; kind++) {
			ProtocolMessage e = element(m, -26438);
			e.putByte(StringTable.get(-31233), kind);
			list(e, -27061);
		}
		return m;
	}

	/** The one unit class and the classes it matches. */
	private ProtocolMessage classGroups() {
		ProtocolMessage m = message(-26379);
		ProtocolMessage e = element(m, -26425);
		e.putByte(StringTable.get(-27061), (byte) 1);
		ProtocolMessage members = child(e, -26408);
		list(members, -27061);
		add(members, -27061, Byte.valueOf((byte) 1));
		return m;
	}

	private ProtocolMessage positions(List<Unit> list, boolean present) {
		ProtocolMessage m = message(-26289);
		for (Unit unit : list) {
			ProtocolMessage e = element(m, -26865);
			position(e, unit.x, unit.y);
			e.putInt(StringTable.get(-26873), unit.id);
			e.setBoolean(StringTable.get(-26853), present);
		}
		return m;
	}

	/** The reachable cells of a unit, each with the direction of the cell it is reached from; -1 removes. */
	private ProtocolMessage moves(Unit unit, Map<Point, Point> reach, boolean remove) {
		ProtocolMessage m = message(-26263);
		for (Map.Entry<Point, Point> cell : reach.entrySet()) {
			ProtocolMessage e = element(m, -26821);
			position(e, cell.getKey().x, cell.getKey().y);
			e.putInt(StringTable.get(-26873), unit.id);
			e.putByte(StringTable.get(-26809), remove ? -1 : (byte) TileRelation.direction(cell.getKey(), cell.getValue()));
		}
		return m;
	}

	/** Every enemy in range of each of the player's units. */
	private ProtocolMessage targets() {
		ProtocolMessage m = message(-26241);
		list(m, -26797);
		for (Unit unit : units) {
			for (Unit target : units) {
				if (unit.owner == human && target.owner != human && distance(unit, target) <= unit.type[5]) {
					ProtocolMessage e = element(m, -26797);
					e.putInt(StringTable.get(-26873), unit.id);
					e.putInt(StringTable.get(-26783), target.id);
				}
			}
		}
		return m;
	}

	private ProtocolMessage damage(Unit target, int amount, Unit attacker) {
		ProtocolMessage m = message(-26217);
		ProtocolMessage e = element(m, -26774);
		e.putInt(StringTable.get(-26873), target.id);
		e.putInt(StringTable.get(-27996), amount);
		e.putInt(StringTable.get(-26760), attacker.id);
		position(e, attacker.x, attacker.y);
		if (extended) {
			e.putByte(StringTable.get(-26751), (byte) (target.hp <= 0 ? 1 : 0));
		}
		return m;
	}

	private ProtocolMessage results() {
		ProtocolMessage m = message(-26184);
		boolean humanWon = count(human) >= count(opponent);
		for (Player p : new Player[]{human, opponent}) {
			ProtocolMessage e = element(m, -26711);
			e.putByte(StringTable.get(-26975), p.id);
			int place = (p == human) == humanWon ? 1 : 2;
			int[][] stats = {{-9007, place}, {-9282, p.kills}, {-9273, p.losses}, {-9267, p.dealt}, {-9256, p.taken}, {-9243, count(p)}, {-9289, extraColumn ? p.points : -1}};
			for (int[] stat : stats) {
				ProtocolMessage s = element(e, -26694);
				s.putString(StringTable.get(-26684), StringTable.get(stat[0]));
				s.putInt(StringTable.get(-26674), stat[1]);
			}
		}
		m.setBoolean(StringTable.get(-26663), true);
		return m;
	}

	// --- building messages with ProtocolMessage, sent with GameClient's wire encoding ---

	private void openStreams(Socket socket) throws IOException {
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	private ProtocolMessage receive() throws IOException {
		try {
			return GameClient.read(in);
		} catch (EOFException e) {
			return null;
		}
	}

	private synchronized void send(ProtocolMessage m) throws IOException {
		GameClient.write(out, 1L, m);
	}

	private ProtocolMessage message(int key) {
		return factory.createMessage(StringTable.get(key));
	}

	/** A new element of the list under the key, added to it. */
	private ProtocolMessage element(ProtocolMessage m, int key) {
		ProtocolMessage e = factory.createMessage(StringTable.get(key));
		m.getList(StringTable.get(key)).add(e);
		return e;
	}

	private static Vector list(ProtocolMessage m, int key) {
		return m.getList(StringTable.get(key));
	}

	private static void add(ProtocolMessage m, int key, Object value) {
		m.getList(StringTable.get(key)).add(value);
	}

	private static ProtocolMessage child(ProtocolMessage m, int key) {
		return m.getChild(StringTable.get(key));
	}

	private static void position(ProtocolMessage m, int x, int y) {
		ProtocolMessage p = child(m, -31268);
		p.putInt(StringTable.get(-31255), x);
		p.putInt(StringTable.get(-31244), y);
	}

	/** An {x, y} offset child under the key, here always 0, 0. */
	private static void offset(ProtocolMessage m, int key) {
		ProtocolMessage p = child(m, key);
		p.putInt(StringTable.get(-28050), 0);
		p.putInt(StringTable.get(-28045), 0);
	}
}
