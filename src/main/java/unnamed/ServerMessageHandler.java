/*
 * Turns named server messages into calls on a board view, and opens the server connection that
 * delivers them. connect parses the protocol definition, registers the class with the context,
 * waits until two seconds have passed since a start time kept in settings, then builds the view
 * and a GameClient, starts the client and hands it to the view. sendLogin sends a single login
 * message and switches the client mode. handleMessage then picks a handler by message name. Most
 * handlers walk a list of nested entries, build value objects and pass the whole batch to the
 * view. The handlers depend on the gameView and context fields, which only connect sets, so
 * connect has to run before any of them.
 */
package unnamed;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;

import telvotia.datastructures.MapHeader;

/**
 * Acts both as the listener handed to GameClient (as its last constructor argument) and as the
 * message dispatcher. A single instance keeps the connection, the view and the login flag for one
 * session.
 */
public class ServerMessageHandler implements ServerListener, ConnectionListener {
    /**
     * Created and started in connect; sendLogin sends through it, so calling sendLogin before
     * connect fails on a null client.
     */
    private GameClient client;
    /**
     * Every handler ends in a call on this view, so it must be assigned before any message is
     * handled.
     */
    private BoardView gameView;
    /**
     * Raw table read with keys from StringTable; connect reads the start time, frame and numeric
     * setting from it, and sendLogin reads the login id and the fallback name.
     */
    private java.util.Hashtable settings;
    /**
     * Replaced in connect by the parsed definition; used to create outgoing messages and passed to
     * the view as its message source.
     */
    private ProtocolMessage protocol;
    /**
     * Supplies the player name used by sendLogin, handleMapHeader and error logging, and receives
     * the registration and logged errors.
     */
    private ClientContext context;
    /**
     * Guards sendLogin so the login message goes out once per handler instance; it is set only
     * after a successful send.
     */
    private boolean loginSent = false;
    /**
     * Stored by connect and returned by getUserName; it stays null until connect runs.
     */
    private String userName;

    /**
     * The connection result is the client's isConnected value right after setup; a failure to
     * start the client does not roll back the view, which is already created and given the client.
     * The settings table must hold a Long start time under its key, or the unboxing cast on the
     * elapsed-time line throws before anything is built.
     */
    public boolean connect(String userName, ClientContext context, GameHost host, ProtocolMessage protocol, Hashtable settings) {
        this.userName = userName;
        this.context = context;
        this.settings = settings;
        // protocol definition shared with the server
        this.protocol = ProtocolMessage.parse("1713810228;20;PROTOCOL_HASH;CONFIRM_PROTOCOL_HASH;PROTOCOL_CONFIRMED;PROTOCOL_DATA;CHANGE_PROTOCOL;TERRAIN_INFO;TERRAIN_INFORMATION;TILE_ID;UNIT_CLASS;CLASS_MATCH_INFO;CLASS_MATCHING;MATCH_LIST;UNIT_INFO;SPECIAL_INFORMATION;UNIT_INFORMATION;UNIT_TYPE_ID;UNIT_NAME;GRAPHICS;SOUND;DESCRIPTION;WORLD;SMILEYS;LEVEL;COSTS;PARTS;DAMAGE;DAMAGE_TYPE;RANGE;ATTACKCOUNT;ARMOR;ARMORTYPE;HITPOINTS;REGENERATION;MOVEMENTPOINTS;MOVEMENTCOUNT;HITANDRUN;SIGHTPOINTS;ATTACKBONUS;ARMORBONUS;SPECIALS;OFFSET;PROJECTILE;PROJECTILEOFFSET;IDLEFILE;IDLEOFFSET;MOVEFILE;MOVEOFFSET;ATTACKFILE;ATTACKOFFSET;BOUNCE_ALTITUDE;EXPLOSIONFILE;DYINGFILE;DYINGOFFSET;FOREST_OVERLAY;FOREST_OVERLAY_OFFSET;WATER_OVERLAY;WATER_OVERLAY_OFFSET;GRASS_SHADOW;WATER_SHADOW;FOREST_SHADOW;SHADOW;SELECT_MOVE_SOUND;MOVE_START_SOUND;MOVE_SOUND;MOVE_SOUND_LOOP;MOVE_ARRIVE_SOUND;SELECT_ATTACK_SOUND;ATTACK_START_SOUND;ATTACK_HIT_SOUND;GETS_HIT_SOUND;DYING_SOUND;PROJECTILE_ROTATION_ADAPTION;PROJECTILE_DELAY;ATTACK_IDLE_RESET;FORMATION_TYPE;FORMATION_SPACING;PROJECTILE_VANISH_DELAY;OVERALL_OFFSET;DEFAULT_OFFSET;ATTACKFILE2;ATTACKOFFSET2;ATTACK_HIT_SOUND2;IDLEFILE2;IDLEOFFSET2;EXPLOSIONFILE_Z;EXPLOSIONFILE2;EXPLOSIONFILE2_Z;AVAILABILITY;PRO;CON;ISFLYING;MIN_RANGE;MAX_RANGE;OVER_MAX_RANGE;BONUS;SPECIAL;SPECIAL_NAME;PARAMETERS;XOFF;YOFF;SPECIAL_IMAGE;SPECIAL_DESCRIPTION;MAP_NAME;PLAYER_NUMBER;TEAM_NUMBER;AVAILABLE_POINTS;MAX_UNITS;GAME_MODE;MAPSIZE_X;MAPSIZE_Y;MAP_HEADER;PLAYER_ID;TILE_UPDATE;INIT_CLIENT;HEX_POSITION;X_POSITION;Y_POSITION;ENEMY_INFO;INIT_ENEMYS;USER;COLORCODE;XP;XP_TO_GO;UNIT_UPDATE;NEW_UNITS;UNIT_ID;PATH_UPDATE;UPDATE_POSSIBLE_MOVES;PREDECESSOR;MOVE_UPDATE;UPDATE_MOVES;VISIBILITY;SIGHT_UPDATE;UPDATE_SIGHT;REMOVED;ATTACK_UPDATE;UPDATE_POSSIBLE_ATTACKS;ENEMY_ID;DAMAGE_UPDATE;UPDATE_DAMAGE;ATTACKER;DAMAGE_BONI;META_INFORMATION;TEXT;META_INFO;UNIT_ACTION;UPDATE_UNIT_ACTION;ACTION_POSSIBLE;GAME_OBJECT_DEFINITION;INIT_GAME_OBJECTS;OBJECT_TYPE_ID;CITY_SETUP;INIT_CITIES;CITY_NAME;CITY_POSITION;SPAWN_COUNTER;CITY_TYPE;DOMINATION_ZONE;UPDATE_DOMINATION;GAME_OBJECT_UPDATE;UPDATE_GAME_OBJECT;OBJECT_ID;SPECIAL_INFO;UPDATE_SPECIALS;SPECIAL_OVERLAY;OVERLAY_UNDER;ACTIVE;PLAYER_STATISTIC;NEXT_TUTORIAL;GAME_STATISTIC;STATISTIC;STAT_NAME;STAT_VALUE;LOBBY_USER_INFO;LOBBY_INFO;POINTS;READY;UPDATE_TILES;COMMAND;EDITOR_COMMAND_ANSWER;PASSWORD;KNOCK_ON_SERVER;ACTION;APPROVE;APPROVE_PLAYER;REMOVE_PLAYER;SPECIAL_COMMAND;GAME_OBJECT;SEND_MAP_TO_EDITOR;SEND_MAP_TO_SERVER;OBJECT_DATA;SAVE_MAP_ON_SERVER;EDITOR_COMMAND;;5;;20;;;9;;23;;27;11;28;12;;11;25;12;;2;;2;;28;31;;11;29;12;;11;28;12;;35;36;37;38;39;40;41;42;43;44;45;46;47;48;49;50;51;52;53;54;55;56;57;58;59;60;61;11;62;12;11;63;12;11;64;12;11;65;12;11;66;12;11;67;12;11;68;12;69;70;71;72;73;74;75;76;77;78;79;80;11;81;12;11;82;12;83;84;11;85;12;11;86;12;11;87;12;11;88;12;11;89;12;11;90;12;91;92;93;94;95;96;97;98;11;99;12;11;100;12;11;101;12;11;102;12;11;103;12;104;105;106;107;11;108;12;11;109;12;110;28;;116;120;121;;11;32;12;11;33;12;;2;;9;;9;;9;;9;;9;;9;;2;;4;;2;;4;;2;;111;112;113;;6;;4;;2;;4;;4;;6;;6;;1;;6;;11;114;12;;11;114;12;;11;115;12;;118;119;;9;;60;;9;;60;;9;;60;;9;;60;;4;;9;;9;;60;;9;;60;;9;;60;;9;;9;;9;;9;;9;;9;;9;;4;;9;;9;;9;;9;;9;;9;;1;;4;;4;;2;;60;;4;;60;;60;;9;;60;;9;;9;;60;;1;;9;;1;;2;;9;;9;;1;;2;;2;;2;;2;;116;39;117;;9;;9;;4;;4;;9;;9;;9;;2;;2;;4;;2;;2;;2;;2;;122;123;124;125;126;127;128;129;;2;;134;27;;131;124;11;132;12;;135;136;;4;;4;;139;140;131;124;42;141;142;;11;137;12;;9;;2;;4;;4;;145;131;124;35;140;;11;143;12;;4;;145;134;148;;11;146;12;;2;;145;134;151;;11;149;12;;1;;134;154;;11;152;12;;1;;145;157;;11;155;12;;4;;145;45;160;134;161;;11;158;12;;4;;2;;2;;9;;162;163;;145;167;;11;165;12;;1;;170;37;;11;168;12;;2;;173;174;175;131;176;;11;171;12;;9;;134;;2;;2;;134;131;;11;177;12;;181;170;134;;11;179;12;;2;;116;121;120;184;185;145;186;;11;182;12;;9;;1;;1;;131;11;190;12;;1;;11;187;12;188;;191;192;;9;;4;;139;11;35;12;124;195;140;42;141;142;196;;11;193;12;;4;;1;;11;132;12;;9;;198;;9;;139;200;;145;134;;1;;139;203;;139;;139;198;;181;210;134;;130;11;124;12;11;132;12;11;207;12;;139;130;11;124;12;11;132;12;11;207;12;;9;;209;;139;198;;:;");
        // Registration happens before the wait and before any network work, so the context knows
        // the class even if the later steps throw.
        registerWith(this.context);
        // let at least two seconds pass since the stored start time
        long elapsedMillis = (ClientContext.nanoTime() - (Long) settings.get(StringTable.get(20966))) / 1000000;
        // The difference is divided by 1,000,000 to get elapsedMillis. For a difference of
        // 750,000,000 the sleep lasts 2000 - 750 = 1250 ms. For 2,500,000,000 the difference is
        // 2500 ms, so there is no sleep at all.
        if (elapsedMillis < 2000) {
            try {
                Thread.sleep(2000 - elapsedMillis);
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short; the trace is printed and connect goes on
                // to build the view and client as usual.
                e.printStackTrace();
            }
        }
        // The view is created before the client, so it already exists when the client starts and
        // any message handling that follows can reach it.
        gameView = new Game(context, host, (JFrame) settings.get(StringTable.get(20954)));
        String socketName = context.getSocketName();
        // The setting is turned into text with + "" before parsing, so it may be stored as a
        // number or a string. A value that is not a valid int throws NumberFormatException out of
        // connect before the client exists. The parsed value is passed as a one-element int array.
        this.client = new GameClient(this.protocol, socketName, new int[]{Integer.parseInt(settings.get(StringTable.get(-28144)) + "")}, this);
        client.start();
        // The client and the message source are handed to the view only after start(), so the client
        // is already running when the view gets them.
        gameView.setGameClient(client);
        gameView.setMessageSource(this.protocol);
        // The result reflects the connection state right after that hand-over; false is also
        // printed to stderr before being returned.
        boolean connected = client.isConnected();
        if (!connected) {
            System.err.println(StringTable.get(-28133));
        }
        return connected;
    }

    /**
     * Only registers a fresh instance's class with the context. It neither connects nor keeps the
     * instance, so that object's fields stay unset.
     */
    public static void start(ClientContext context) {
        new ServerMessageHandler()
                .registerWith(context);
    }

    /**
     * Registers the runtime class, not this instance, so any subclass registers itself under its
     * own class.
     */
    private final void registerWith(ClientContext context) {
        context.register(getClass());
    }

    /**
     * Empty: the ready notification triggers nothing here, and login is sent only when sendLogin
     * is called.
     */
    @Override
    public void onReady() {
    }

    @Override
    public void sendLogin() {
        // A second call is ignored only after a first call has completed. If send throws,
        // loginSent stays false and a later call tries again.
        if (!loginSent) {
            String id = (String) settings.get(StringTable.get(-26030));
            ProtocolMessage login = protocol.createMessage(StringTable.get(-26026));
            // The context's player name wins when it is non-null. Otherwise the name comes from
            // settings, so a null in both places sends a null name.
            login.putString(StringTable.get(35), context.getPlayerName() != null ? context.getPlayerName() : (String) settings
                    .get(StringTable.get(-26010)));
            login.putString(StringTable.get(-25999), id);
            client.send(login);
            // The mode is switched only after the login message has been handed to the client, so
            // the login itself goes out under the earlier mode.
            client.setMode(1L);
            loginSent = true;
        }
    }

    /**
     * Compares the message name against each StringTable entry in turn, and the first equal name
     * wins, so the order of the branches matters if two entries share a name. An unknown name is
     * only printed to stdout. Any exception thrown by a handler is caught and logged with the
     * player name joined to the message name, so a malformed message drops just that batch and
     * does not stop later messages.
     */
    public void handleMessage(ProtocolMessage msg) {
        try {
            if (msg.getName().equals(StringTable.get(-26397))) {
                handleTileOwners(msg);
            } else if (msg.getName().equals(StringTable.get(-26379))) {
                handleItemGroups(msg);
            } else if (msg.getName().equals(StringTable.get(-26364))) {
                handleTerrainGroups(msg);
            } else if (msg.getName().equals(StringTable.get(-26344))) {
                handleUnitModifiers(msg);
            } else if (msg.getName().equals(StringTable.get(-26328))) {
                handleUnitDefinitions(msg);
            } else if (msg.getName().equals(StringTable.get(-30782))) {
                handleMapHeader(msg);
            } else if (msg.getName().equals(StringTable.get(-26311))) {
                handleBoardSetup(msg);
            } else if (msg.getName().equals(StringTable.get(-26299))) {
                handleNewUnits(msg);
            } else if (msg.getName().equals(StringTable.get(-26289))) {
                handleUnitPositions(msg);
            } else if (msg.getName().equals(StringTable.get(-26276))) {
                handleVisibleCells(msg);
            } else if (msg.getName().equals(StringTable.get(-26263))) {
                handlePathSteps(msg);
            } else if (msg.getName().equals(StringTable.get(-26241))) {
                handleAttackUpdate(msg);
            } else if (msg.getName().equals(StringTable.get(-26217))) {
                handleDamage(msg);
            } else if (msg.getName().equals(StringTable.get(-26203))) {
                handleUnitVisibility(msg);
            } else if (msg.getName().equals(StringTable.get(-26184))) {
                handleResults(msg);
            } else if (msg.getName().equals(StringTable.get(-26169))) {
                handleLobbyPlayers(msg);
            } else if (msg.getName().equals(StringTable.get(-26158))) {
                handleSeatEntries(msg);
            } else if (msg.getName().equals(StringTable.get(-26140))) {
                handleLabels(msg);
            } else if (msg.getName().equals(StringTable.get(-26121))) {
                // The notice is passed straight to the view with one byte and one string, without
                // a separate handler.
                gameView.showNotice(msg.getByte(StringTable.get(-26111)), msg
                        .getString(StringTable.get(1106)));
            } else if (msg.getName().equals(StringTable.get(-26094))) {
                handlePlayers(msg);
            } else if (msg.getName().equals(StringTable.get(-26082))) {
                handleTileUpdate(msg);
            } else if (msg.getName().equals(StringTable.get(-26069))) {
                handleCities(msg);
            } else {
                System.out.println(msg.getName());
            }
        } catch (Exception e) {
            this.context
                    .logError(StringTable.get(-26057), e,
                            this.context.getPlayerName() + StringTable.get(-26053) + msg.getName());
        }

    }

    /**
     * Each entry gives a type byte plus the bytes found in a nested child's list. These are
     * wrapped as ItemGroups in arrival order and handed to the view in one call, which replaces
     * the groups through a setter.
     */
    private final void handleItemGroups(ProtocolMessage msg) {

        List<ItemGroup> groups = new ArrayList<ItemGroup>();
        Vector entries = msg.getList(StringTable.get(-26425));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            byte type = data.getByte(StringTable.get(-27061));
            List<Byte> items = new ArrayList<Byte>();
            // Unlike handleTerrainGroups, the byte list here is read from a nested child and not
            // directly from the entry.
            Vector itemList = data.getChild(StringTable.get(-26408)).getList(StringTable
                    .get(-27061));
            Iterator j = itemList.iterator();
            while (j.hasNext()) {
                Byte item = (Byte) j.next();
                items.add(item);
            }
            groups.add(new ItemGroup(type, items));
        }

        gameView.setItemGroups(groups);

    }

    /**
     * Builds one TypedGroup per entry from a type byte and the entry's own byte list, keeping the
     * order of the entries. An empty outer list still reaches the view, as an empty list.
     */
    private final void handleTerrainGroups(ProtocolMessage msg) {

        List<TypedGroup> groups = new ArrayList<TypedGroup>();
        Vector entries = msg.getList(StringTable.get(-26438));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            byte type = data.getByte(StringTable.get(-31233));
            List<Byte> members = new ArrayList<Byte>();
            Vector memberList = data.getList(StringTable.get(-27061));
            Iterator j = memberList.iterator();
            while (j.hasNext()) {
                Byte member = (Byte) j.next();
                members.add(member);
            }
            groups.add(new TypedGroup(type, members));
        }

        gameView.setTerrainGroups(groups);

    }

    /**
     * For each entry, reads x and y from the position child and an owner byte, and makes a
     * MoveUpdate. The whole list goes to the view in one call. An entry without the position child
     * fails on the getInt call, and the exception is logged by handleMessage.
     */
    private final void handleTileOwners(ProtocolMessage msg) {

        List<MoveUpdate> moves = new ArrayList<MoveUpdate>();
        Vector entries = msg.getList(StringTable.get(-26454));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            // Reusing msg for the position child leaves the outer message alone, since the list
            // was already read into entries.
            msg = data.getChild(StringTable.get(-31268));
            int x = msg.getInt(StringTable.get(-31255));
            int y = msg.getInt(StringTable.get(-31244));
            byte ownerId = data.getByte(StringTable.get(-26975));
            moves.add(new MoveUpdate(x, y, ownerId));
        }

        gameView.updateTileOwners(moves);

    }

    /**
     * Each record takes its position from a child two levels deep (an outer child, then the
     * position child), unlike the other handlers, which read the position child directly. Name,
     * tier, owner and kind come from the entry itself.
     */
    private final void handleCities(ProtocolMessage msg) {
        List<StatRecord> records = new ArrayList<StatRecord>();
        Vector entries = msg.getList(StringTable.get(-26513));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            msg = data.getChild(StringTable.get(-26502)).getChild(StringTable.get(-31268));
            int x = msg.getInt(StringTable.get(-31255));
            int y = msg.getInt(StringTable.get(-31244));
            StatRecord record = new StatRecord();
            record.setName(data.getString(StringTable.get(-26488)));
            record.setX(x);
            record.setY(y);
            record.setTier(data.getByte(StringTable.get(-26478)));
            record.setOwnerId(data.getByte(StringTable.get(-26975)));
            record.setKind(data.getByte(StringTable.get(-26464)));
            records.add(record);
        }
        gameView.updateCities(records);
    }

    /**
     * Same cell layout as the board cells in handleBoardSetup: a position child plus a terrain
     * byte. Here the cells go to updateTiles as a partial update instead of building the board.
     */
    private final void handleTileUpdate(ProtocolMessage msg) {

        List<SeatLocation> locations = new ArrayList<SeatLocation>();
        Vector entries = msg.getList(StringTable.get(-31042));
        // An empty list skips the view call altogether, so the cells are left as they were
        // rather than being cleared.
        if (!entries.isEmpty()) {
            Iterator i = entries.iterator();
            while (i.hasNext()) {
                ProtocolMessage data = (ProtocolMessage) i.next();
                msg = data.getChild(StringTable.get(-31268));
                int x = msg.getInt(StringTable.get(-31255));
                int y = msg.getInt(StringTable.get(-31244));
                Point position = new Point(x, y);
                byte terrain = data.getByte(StringTable.get(-31233));
                locations.add(new SeatLocation(position, terrain));
            }
            gameView.updateTiles(locations);
        }
    }

    /**
     * Modifier arguments follow the order of the reads: three strings, a fourth string, a boolean,
     * an int id, then a boolean. handleUnitDefinitions fills the same constructor with only the
     * first three strings.
     */
    private final void handleUnitModifiers(ProtocolMessage msg) {
        List<Modifier> modifiers = new ArrayList<Modifier>();
        Vector entries = msg.getList(StringTable.get(-26563));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            modifiers.add(new Modifier(data.getString(StringTable.get(-27788)), data
                    .getString(StringTable.get(-27016)), data.getString(StringTable.get(-27030)), data
                    .getString(StringTable.get(-26550)), data.getBoolean(StringTable.get(-26534)),
                    data.getInt(StringTable.get(-26873)), data.getBoolean(StringTable.get(-26520))));
        }
        gameView.updateUnitModifiers(modifiers);
    }

    /**
     * The position child is looked up twice, once for x and once for y. A missing child therefore
     * fails on the x read before any ItemUpdate is added.
     */
    private final void handleLabels(ProtocolMessage msg) {
        List<ItemUpdate> updates = new ArrayList<ItemUpdate>();
        Vector entries = msg.getList(StringTable.get(-26582));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            updates.add(new ItemUpdate(data.getByte(StringTable.get(-29337)), data
                    .getByte(StringTable.get(-26597)), data.getChild(StringTable.get(-31268)).getInt(StringTable.get(-31255)),
                    data.getChild(StringTable.get(-31268)).getInt(StringTable.get(-31244))));
        }
        gameView.updateLabels(updates);
    }

    /**
     * Entries are keyed by their seat byte in a HashMap. When two entries share a seat, the later
     * one overwrites the earlier, and the view receives the map with no fixed order.
     */
    private final void handleSeatEntries(ProtocolMessage msg) {

        Map bySeat = new HashMap();
        Vector entries = msg.getList(StringTable.get(-26620));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            SeatEntry seatEntry = new SeatEntry(data.getByte(StringTable.get(-26597)), data
                    .getString(StringTable.get(-28066)));
            bySeat.put(seatEntry.seat, seatEntry);
        }

        gameView.setSeatEntries(bySeat);

    }

    /**
     * Fields are assigned straight onto each UnitInfo after it is built from the name. The byte
     * list found under the entry is appended to player.items, so items keep the order of the list.
     */
    private final void handleLobbyPlayers(ProtocolMessage msg) {

        List<UnitInfo> players = new ArrayList<UnitInfo>();
        Vector entries = msg.getList(StringTable.get(-26649));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            UnitInfo player = new UnitInfo(data.getString(StringTable.get(35)));
            player.seat = data.getByte(StringTable.get(-30851));
            player.count = data.getInt(StringTable.get(-26633));
            player.colorIndex = data.getByte(StringTable.get(-26985));
            player.active = data.getBoolean(StringTable.get(-26626));
            player.level = data.getByte(StringTable.get(-28014));
            player.experience = data.getInt(StringTable.get(-26965));
            player.experienceToNext = data.getInt(StringTable.get(-26962));
            Vector itemList = data.getList(StringTable.get(-28089));
            Iterator j = itemList.iterator();
            while (j.hasNext()) {
                Byte item = (Byte) j.next();
                player.items.add(item);
            }
            players.add(player);
        }

        gameView.updateLobbyPlayers(players);

    }

    /**
     * For each entry, a ByteKeyedMap is keyed by the owner byte and filled from name/value pairs.
     * Each pair's string becomes the key and its int the value, so repeated names within an entry
     * follow put semantics.
     */
    private final void handleResults(ProtocolMessage msg) {

        List<ByteKeyedMap> list = new ArrayList<ByteKeyedMap>();
        Vector entries = msg.getList(StringTable.get(-26711));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            ByteKeyedMap map = new ByteKeyedMap(data.getByte(StringTable.get(-26975)));
            Vector pairs = data.getList(StringTable.get(-26694));
            Iterator j = pairs.iterator();
            while (j.hasNext()) {
                ProtocolMessage pair = (ProtocolMessage) j.next();
                map.entries.put(pair.getString(StringTable.get(-26684)), pair
                        .getInt(StringTable.get(-26674)));
            }
            list.add(map);
        }
        // The flag is read after the list and passed through, letting the view decide whether to
        // show the button below the results.
        boolean showButton = msg.getBoolean(StringTable.get(-26663));

        gameView.showResults(list, showButton);

    }

    /**
     * One IntBoolPair per entry, from an int id and a boolean. The list keeps the order of the
     * entries.
     */
    private final void handleUnitVisibility(ProtocolMessage msg) {

        List<IntBoolPair> pairs = new ArrayList<IntBoolPair>();
        Vector entries = msg.getList(StringTable.get(-26739));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            int id = data.getInt(StringTable.get(-26873));
            boolean enabled = data
                    .getBoolean(StringTable.get(-26727));
            pairs.add(new IntBoolPair(id, enabled));
        }

        gameView.updateUnitVisibility(pairs);

    }

    /**
     * UnitEvent gets an id, two ints and the x and y of the position child, in that order. Because
     * the view's mode is checked per entry, a mode change in the middle of a batch would give only
     * some of the events a state.
     */
    private final void handleDamage(ProtocolMessage msg) {

        List<UnitEvent> events = new ArrayList<UnitEvent>();
        Vector entries = msg.getList(StringTable.get(-26774));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            UnitEvent event = new UnitEvent(data.getInt(StringTable.get(-26873)),
                    data.getInt(StringTable.get(-27996)), data.getInt(StringTable.get(-26760)),
                    data.getChild(StringTable.get(-31268)).getInt(StringTable.get(-31255)), data
                    .getChild(StringTable.get(-31268)).getInt(StringTable.get(-31244)));
            // The state byte is read only in extended mode; otherwise, the events are passed on
            // without it.
            if (gameView.isExtendedMode()) {
                event.setState(data.getByte(StringTable.get(-26751)));
            }
            events.add(event);
        }

        gameView.updateHealth(events);
    }

    /**
     * Pairs two ints from each entry (the same id key used by other handlers, plus a second int)
     * into a GridPoint. The list goes to updateTargets unfiltered.
     */
    private final void handleAttackUpdate(ProtocolMessage msg) {

        List<GridPoint> points = new ArrayList<GridPoint>();
        Vector entries = msg.getList(StringTable.get(-26797));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            GridPoint point = new GridPoint(data.getInt(StringTable.get(-26873)),
                    data.getInt(StringTable.get(-26783)));
            points.add(point);
        }

        gameView.updateTargets(points);

    }

    /**
     * The HashSet drops entries that SeatKey treats as equal and does not keep the order in which
     * they arrived. So the view gets the distinct steps, not their sequence.
     */
    private final void handlePathSteps(ProtocolMessage msg) {

        Set<SeatKey> set = new HashSet<SeatKey>();
        Vector entries = msg.getList(StringTable.get(-26821));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            msg = data.getChild(StringTable.get(-31268));
            int x = msg.getInt(StringTable.get(-31255));
            int y = msg.getInt(StringTable.get(-31244));
            Point position = new Point(x, y);
            int id = data.getInt(StringTable.get(-26873));
            byte direction = data.getByte(StringTable.get(-26809));
            set.add(new SeatKey(id, position, direction));
        }

        gameView.updatePathSteps(set);

    }

    /**
     * The Point is built and then taken apart again into x and y for TileKey. As with path steps,
     * the HashSet keeps only distinct keys and loses the arrival order.
     */
    private final void handleVisibleCells(ProtocolMessage msg) {

        Set<TileKey> set = new HashSet<TileKey>();
        Vector entries = msg.getList(StringTable.get(-26842));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            msg = data.getChild(StringTable.get(-31268));
            int x = msg.getInt(StringTable.get(-31255));
            int y = msg.getInt(StringTable.get(-31244));
            Point position = new Point(x, y);
            boolean visible = data.getBoolean(StringTable.get(-26829));
            set.add(new TileKey(position.x, position.y, visible));
        }

        gameView.updateVisibleCells(set);
    }

    /**
     * A LinkedList keeps the entries in arrival order. Each position pairs a unit id with the
     * position child's x and y and a presence flag.
     */
    private final void handleUnitPositions(ProtocolMessage msg) {

        List<UnitPosition> positions = new LinkedList<UnitPosition>();
        Vector entries = msg.getList(StringTable.get(-26865));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            msg = data.getChild(StringTable.get(-31268));
            int x = msg.getInt(StringTable.get(-31255));
            int y = msg.getInt(StringTable.get(-31244));
            Point position = new Point(x, y);
            int id = data.getInt(StringTable.get(-26873));
            boolean present = data.getBoolean(StringTable.get(-26853));
            positions.add(new UnitPosition(id, position.x, position.y,
                    present));
        }

        gameView.updateUnitPositions(positions);

    }

    /**
     * Builds every UnitEntry from an int id and four bytes before touching the view, so an
     * exception in any entry leaves the board neither shown nor updated.
     */
    private final void handleNewUnits(ProtocolMessage msg) {

        List<UnitEntry> units = new ArrayList<UnitEntry>();
        Vector entries = msg.getList(StringTable.get(-26885));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            UnitEntry unit = new UnitEntry(data.getInt(StringTable.get(-26873)),
                    data.getByte(StringTable.get(-26975)),
                    data.getByte(StringTable.get(-30851)),
                    data.getByte(StringTable.get(-28089)),
                    data.getByte(StringTable.get(-26985)));
            units.add(unit);
        }

        // The board is shown before the unit update, so the new units are applied to the
        // shown board.
        gameView.showBoard();
        gameView.addUnits(units);

    }

    private final void handleBoardSetup(ProtocolMessage msg) {
        // A seat byte of -1 means no board is built; the view only shows a message. For example, 0
        // or 3 lead to showBoard and buildBoard, while -1 leads to showMessage only. The same key
        // is read again below for setLocalSeat.
        if (msg.getByte(StringTable.get(-30851)) != -1) {
            // showBoard, local player id and local seat are set before the board cells so those
            // cells land on the updated view.
            gameView.showBoard();
            gameView.setLocalPlayerId(msg.getByte(StringTable.get(-26975)));
            gameView.setLocalSeat(msg.getByte(StringTable.get(-30851)));

            // The cells are all collected before buildBoard is called, so a failing entry leaves
            // the view with the new local ids but no board cells.
            List<SeatLocation> locations = new ArrayList<SeatLocation>();
            Vector entries = msg.getList(StringTable.get(-31042));
            Iterator i = entries.iterator();
            while (i.hasNext()) {
                ProtocolMessage data = (ProtocolMessage) i.next();
                msg = data.getChild(StringTable.get(-31268));
                int x = msg.getInt(StringTable.get(-31255));
                int y = msg.getInt(StringTable.get(-31244));
                Point position = new Point(x, y);
                byte terrain = data.getByte(StringTable.get(-31233));
                locations.add(new SeatLocation(position, terrain));
            }
            gameView.buildBoard(locations);
        } else {
            gameView.showMessage(StringTable.get(-26921));
        }

    }

    private final void handlePlayers(ProtocolMessage msg) {

        List<UnitType> players = new ArrayList<UnitType>();
        Vector entries = msg.getList(StringTable.get(-26996));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            UnitType player = new UnitType(data.getString(StringTable.get(35)),
                    data.getByte(StringTable.get(-26985)),
                    data.getByte(StringTable.get(-26975)),
                    data.getByte(StringTable.get(-30851)),
                    data.getByte(StringTable.get(-28014)),
                    data.getInt(StringTable.get(-26965)),
                    data.getInt(StringTable.get(-26962)));
            players.add(player);
        }

        gameView.updatePlayers(players);

    }

    /**
     * Map size, player count and mode are read as single bytes, so each must lie in -128..127. The
     * byte stored in header.numTeams is read again under the same key and passed to enterLobby as
     * its last argument.
     */
    private final void handleMapHeader(ProtocolMessage msg) {
        MapHeader header = new MapHeader();
        header.mapName = msg.getString(StringTable.get(-30874));
        header.numPlayers = msg.getByte(StringTable.get(-30865));
        header.numTeams = msg.getByte(StringTable.get(-30851));
        header.xSize = msg.getByte(StringTable.get(-30802));
        header.ySize = msg.getByte(StringTable.get(-30792));
        header.gameMode = msg.getByte(StringTable.get(-30812));
        // maxPoints is read before the header is loaded, so a missing field makes the whole
        // message fail before loadHeader runs.
        int maxPoints = msg.getInt(StringTable.get(-30839));
        byte maxUnits = msg.getByte(StringTable.get(-30822));

        // The header is loaded before the lobby is entered, so the lobby sees the new map.
        gameView.loadHeader(header);

        // The lobby is entered only when maxPoints is positive; zero or negative just loads the
        // header.
        if (maxPoints > 0) {
            gameView.enterLobby(context.getPlayerName(), maxPoints,
                    maxUnits, msg.getByte(StringTable.get(-30851)));
        }
    }

    /**
     * Turns each definition entry into an EntityData with one long sequence of reads; any missing
     * child or list throws and is logged by handleMessage. In that case no definitions and no
     * classes reach the view, because both setter calls come after the loop. The class list is
     * read from the outer message only after setUnitDefinitions.
     */
    private final void handleUnitDefinitions(ProtocolMessage msg) {

        List<EntityData> definitions = new ArrayList<EntityData>();
        Vector entries = msg.getList(StringTable.get(-28099));
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) i.next();
            EntityData def = new EntityData();
            def.setId(data.getByte(StringTable.get(-28089)));
            def.setName(data.getString(StringTable.get(-28076)));
            def.setDescription(data.getString(StringTable.get(-28066)));
            // Pairs of coordinates are always read from the same child key with two int keys. The
            // same pattern recurs below for the rewards, spawns, mask, bonus, base, extra and
            // every animation offset.
            int[] offset = new int[2];
            offset[0] = data.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050));
            offset[1] = data.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045));
            def.setOffset(offset);
            def.setIcon(data.getString(StringTable.get(21239)));
            def.setSound(data.getString(StringTable.get(-28040)));
            def.setAlias(data.getString(StringTable.get(-28028)));
            // Only one string is sent for the keys, so the array always has length one.
            def.setKeys(new String[]{data.getString(StringTable.get(-28022))});
            def.setMode(data.getByte(StringTable.get(-28014)));
            def.setLimit(data.getInt(StringTable.get(-28008)));
            def.setDivisor(data.getByte(StringTable.get(-28002)));
            def.setCount(data.getInt(StringTable.get(-27996)));
            def.setAttackType(data.getByte(StringTable.get(-27989)));
            ProtocolMessage range = data.getChild(StringTable.get(-27977));
            // the third value falls back to the second one when it is not sent
            boolean hasExtra = range.has(StringTable.get(-27971));
            // Worked case: with first value 1 and second value 3, a message lacking the third key
            // gives {1, 3, 3}; with the third key set to 5 it gives {1, 3, 5}. Each value is a
            // byte widened to int.
            def.setRanges(new int[]{range.getByte(StringTable.get(-27956)), range.getByte(StringTable.get(-27946)),
                    hasExtra ? range.getByte(StringTable.get(-27971))
                    : range.getByte(StringTable.get(-27946))});
            def.setRadius(data.getShort(StringTable.get(-27936)));
            def.setRange(data.getInt(StringTable.get(-27924)));
            def.setKind(data.getByte(StringTable.get(-27918)));
            def.setHealth(data.getInt(StringTable.get(-27908)));
            def.setPower(data.getInt(StringTable.get(-27898)));
            def.setSpeed(data.getShort(StringTable.get(-27885)));
            def.setWeight(data.getShort(StringTable.get(-27870)));
            def.setSolid(data.getBoolean(StringTable.get(-27856)));
            def.setScale(data.getShort(StringTable.get(-27846)));
            int[] attackBonus = new int[3];
            // Reads exactly the first three entries of the byte list. A list with fewer than three
            // entries throws from Vector.get, and the whole message is logged and dropped. Entries
            // beyond three are ignored.
            for (int n = 0; n < 3; n++) {
                attackBonus[n] = ((Byte) data.getChild(StringTable.get(-27834)).getList(StringTable.get(-27822)).get(n)).byteValue();
            }
            def.setSizes(attackBonus);
            int[] armorBonus = new int[3];
            // Same three-entry rule as the block above, but read from a different child, with the
            // result going to setExtents.
            for (int n = 0; n < 3; n++) {
                armorBonus[n] = ((Byte) data.getChild(StringTable.get(-27816)).getList(StringTable.get(-27822)).get(n)).byteValue();
            }
            def.setExtents(armorBonus);
            List<String> specials = new ArrayList<String>();
            Vector specialList = data.getChild(StringTable.get(-27805)).getList(StringTable.get(-27796));
            Iterator j = specialList.iterator();
            while (j.hasNext()) {
                ProtocolMessage special = (ProtocolMessage) j.next();
                String name = special.getString(StringTable.get(-27788));
                String parameters = special.getString(StringTable.get(-27775));
                // Each special becomes one string: its name, then the separator from StringTable,
                // then its parameters, so parsing them back depends on that separator not
                // occurring inside the name.
                specials.add(name + StringTable.get(1966) + parameters);
            }
            def.setFrames(specials.toArray(new String[0]));
            def.setLabel(data.getString(StringTable.get(-27764)));
            Vector projectileList = data.getList(StringTable.get(-27753));
            // The outer array is sized by the list, so an empty list gives a zero-length array
            // rather than null. Each row always holds exactly two ints (x then y). The idle, move,
            // attack and second-animation blocks below follow the same layout.
            int[][] projectileOffsets = new int[projectileList.size()][];
            for (int n = 0; n < projectileList.size(); n++) {
                ProtocolMessage entry = (ProtocolMessage) projectileList.get(n);
                projectileOffsets[n] = new int[2];
                projectileOffsets[n][0] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050));
                projectileOffsets[n][1] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045));
            }
            def.setProjectileOffsets(projectileOffsets);
            // The cast works because toArray is given a String[0], which makes it return a String
            // array; an element that is not a String would throw ArrayStoreException.
            def.setIdleFiles((String[]) data.getList(StringTable.get(-27736)).toArray(new String[0]));
            Vector idleList = data.getList(StringTable.get(-27727));
            int[][] idleOffsets = new int[idleList.size()][];
            for (int n = 0; n < idleList.size(); n++) {
                ProtocolMessage entry = (ProtocolMessage) idleList.get(n);
                idleOffsets[n] = new int[2];
                idleOffsets[n][0] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050));
                idleOffsets[n][1] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045));
            }
            def.setIdleOffsets(idleOffsets);
            def.setMoveFiles((String[]) data.getList(StringTable.get(-27716)).toArray(new String[0]));
            Vector moveList = data.getList(StringTable.get(-27707));
            int[][] moveOffsets = new int[moveList.size()][];
            for (int n = 0; n < moveList.size(); n++) {
                ProtocolMessage entry = (ProtocolMessage) moveList.get(n);
                moveOffsets[n] = new int[2];
                moveOffsets[n][0] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050));
                moveOffsets[n][1] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045));
            }
            def.setMoveOffsets(moveOffsets);
            def.setAttackFiles((String[]) data.getList(StringTable.get(-27696)).toArray(new String[0]));
            Vector attackList = data.getList(StringTable.get(-27685));
            int[][] attackOffsets = new int[attackList.size()][];
            for (int n = 0; n < attackList.size(); n++) {
                ProtocolMessage entry = (ProtocolMessage) attackList.get(n);
                attackOffsets[n] = new int[2];
                attackOffsets[n][0] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050));
                attackOffsets[n][1] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045));
            }
            def.setAttackOffsets(attackOffsets);
            def.setTimeout(data.getInt(StringTable.get(-27672)));
            def.setTitle(data.getString(StringTable.get(-27656)));
            def.setSubtitle(data.getString(StringTable.get(-27642)));
            // The outer child is looked up separately for each coordinate, so a missing outer
            // child throws on the x read. The same holds for the spawn, mask, base and extra
            // pairs.
            def.setRewards(new int[]{data.getChild(StringTable.get(-27632)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050)),
                    data.getChild(StringTable.get(-27632)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045))});
            def.setCaption(data.getString(StringTable.get(-27620)));
            def.setSpawns(new int[]{data.getChild(StringTable.get(-27605)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050)),
                    data.getChild(StringTable.get(-27605)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045))});
            def.setFooter(data.getString(StringTable.get(-27583)));
            def.setMask(new int[]{data.getChild(StringTable.get(-27569)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050)),
                    data.getChild(StringTable.get(-27569)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045))});
            def.setTrigger(data.getString(StringTable.get(-27548)));
            def.setEffect(data.getString(StringTable.get(-27535)));
            def.setTarget(data.getString(StringTable.get(-27522)));
            def.setSource(data.getString(StringTable.get(-27508)));
            def.setTitles((String[]) data.getList(StringTable.get(-27501)).toArray(new String[0]));
            def.setLabels((String[]) data.getList(StringTable.get(-27483)).toArray(new String[0]));
            def.setHint(data.getString(StringTable.get(-27466)));
            def.setDelay(data.getInt(StringTable.get(-27455)));
            def.setPlainNames((String[]) data.getList(StringTable.get(-27439)).toArray(new String[0]));
            def.setIcons((String[]) data.getList(StringTable.get(-27419)).toArray(new String[0]));
            def.setFrameNames((String[]) data.getList(StringTable.get(-27400)).toArray(new String[0]));
            def.setNameOptions((String[]) data.getList(StringTable.get(-27383)).toArray(new String[0]));
            def.setHitSoundOptions((String[]) data.getList(StringTable.get(-27368)).toArray(new String[0]));
            def.setLocked(data.getBoolean(StringTable.get(-27356)));
            def.setLevelCount(data.getInt(StringTable.get(-27327)));
            def.setRecoveryTime(data.getInt(StringTable.get(-27310)));
            def.setPhase(data.getByte(StringTable.get(-27292)));
            int[] spacing = new int[2];
            spacing[0] = data.getChild(StringTable.get(-27277)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050));
            spacing[1] = data.getChild(StringTable.get(-27277)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045));
            def.setBonus(spacing);
            def.setStock(data.getInt(StringTable.get(-27259)));
            def.setBase(new int[]{data.getChild(StringTable.get(-27235)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050)),
                    data.getChild(StringTable.get(-27235)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045))});
            def.setExtra(new int[]{data.getChild(StringTable.get(-27220)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050)),
                    data.getChild(StringTable.get(-27220)).getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045))});
            def.setSecondAttackFiles((String[]) data.getList(StringTable.get(-27205)).toArray(new String[0]));
            Vector secondAttackList = data.getList(StringTable.get(-27193));
            int[][] secondAttackOffsets = new int[secondAttackList.size()][];
            for (int n = 0; n < secondAttackList.size(); n++) {
                ProtocolMessage entry = (ProtocolMessage) secondAttackList.get(n);
                secondAttackOffsets[n] = new int[2];
                secondAttackOffsets[n][0] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050));
                secondAttackOffsets[n][1] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045));
            }
            def.setSecondAttackOffsets(secondAttackOffsets);
            def.setTooltips((String[]) data.getList(StringTable.get(-27179)).toArray(new String[0]));
            def.setSecondIdleFiles((String[]) data.getList(StringTable.get(-27161)).toArray(new String[0]));
            Vector secondIdleList = data.getList(StringTable.get(-27151));
            int[][] secondIdleOffsets = new int[secondIdleList.size()][];
            for (int n = 0; n < secondIdleList.size(); n++) {
                ProtocolMessage entry = (ProtocolMessage) secondIdleList.get(n);
                secondIdleOffsets[n] = new int[2];
                secondIdleOffsets[n][0] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28050));
                secondIdleOffsets[n][1] = entry.getChild(StringTable.get(-28057)).getInt(StringTable.get(-28045));
            }
            def.setSecondIdleOffsets(secondIdleOffsets);
            def.setVisible(data.getBoolean(StringTable.get(-27139)));
            def.setNote(data.getString(StringTable.get(-27123)));
            def.setActive(data.getBoolean(StringTable.get(-27108)));
            def.setCategory(data.getByte(StringTable.get(-27091)));
            def.setGroups((String[]) data.getList(StringTable.get(-27078)).toArray(new String[0]));
            def.setLinkNames((String[]) data.getList(StringTable.get(-27074)).toArray(new String[0]));
            // Unlike the earlier fields, these last two are optional. When a key is absent its
            // setter is never called, so the EntityData keeps whatever the constructor gave it.
            if (data.has(StringTable.get(-27070))) {
                def.setEnabled(data.getBoolean(StringTable.get(-27070)));
            }
            if (data.has(StringTable.get(-27061))) {
                def.setPriority(data.getByte(StringTable.get(-27061)));
            }
            definitions.add(def);
        }

        gameView.setUnitDefinitions(definitions);

        List<Modifier> classes = new ArrayList<Modifier>();
        // The classes come from a second list on the outer message, not from the definition
        // entries. If this part fails, the definitions have already been handed to the view.
        Vector classList = msg.getList(StringTable.get(-27050));
        Iterator k = classList.iterator();
        while (k.hasNext()) {
            ProtocolMessage data = (ProtocolMessage) k.next();
            String name = data.getString(StringTable.get(-27788));
            String extra = data.getString(StringTable.get(-27030));
            String detail = data.getString(StringTable.get(-27016));
            // Only name, detail and extra are sent here; the remaining fields are filled with
            // null, false, 0 and false, unlike the full records in handleUnitModifiers.
            classes.add(new Modifier(name, detail, extra, null, false, 0, false));
        }

        gameView.setModifiers(classes);
    }

    /**
     * Empty: closing the connection changes no state here, and loginSent stays true.
     */
    public void onClosed() {
    }

    /**
     * Empty: messages are handled through handleMessage, so this callback drops what it receives.
     */
    public void onProtocolMessage(ProtocolMessage message) {
    }

    /**
     * Empty: a timeout neither resets loginSent nor touches the view.
     */
    @Override
    public void onTimeout() {
    }

    @Override
    public String getUserName() {
        // Returns the name stored by connect, or null if connect has not run.
        return userName;
    }

}
