/*
 * Runs the short walkthrough. It shows a guide unit and a chain of hints, one of them a greeting
 * built around the session's player name. Then come two hands-on steps that enable elements and
 * block in waitForItems, with the element and the expected item array chosen by map size. An
 * InterruptedException skips to the cleanup in the catch block, and the closing log line prints
 * either way.
 */
package unnamed;

public class BeginnerTutorial extends ScriptThread {

    public BeginnerTutorial(LobbyScreen2 lobbyScreen, Container container, Game game) {
        super(lobbyScreen, container, game);
    }

    @Override
    public void run() {
        System.out.println(StringTable.get(-13786));

        try {
            resetAllowed(false);

            setAllowed(StringTable.get(-14079), true, false);
            showUnit(StringTable.get(-13755), StringTable.get(-13749), (byte) -100, 500, 490, true);
            showHint(-7000, StringTable.get(-13755), StringTable.get(-13739), (byte) 0, false);
            waitForWidget(StringTable.get(-13755));

            sleep(1000);

            showHint(0, StringTable.get(-13755), new StringBuilder(StringTable.get(-13728)).append(session.getPlayerName()).append(StringTable.get(16494)).toString());
            showHint(0, StringTable.get(-13755), StringTable.get(-13716));
            showHint(0, StringTable.get(-13755), StringTable.get(-13622));
            showHint(0, StringTable.get(-13755), StringTable.get(-13504));

            if (session.isLargeMap()) {
                showHint(-1, StringTable.get(-13755), StringTable.get(-13439));
            } else {
                showHint(-1, StringTable.get(-13755), StringTable.get(-13304));
            }

            showMarker(StringTable.get(-13168), StringTable.get(-10062) + 0);

            // Both starting elements are enabled with a false third argument and stay enabled
            // until the block of disables after the wait.
            setAllowed(StringTable.get(-10062) + 0, true, false);
            setAllowed(new StringBuilder(StringTable.get(-23321)).append(session.getPlayerName()).append(StringTable.get(-13140)).toString(), true, false);

            // Large maps mark and wait on suffix 8 with {0, 0, 8}; other maps use suffix 2 with
            // {0, 0, 2}.
            if (session.isLargeMap()) {
                showMarker(StringTable.get(-13136), StringTable.get(-10062) + 8);

                setAllowed(StringTable.get(-10062) + 8, true, false);

                waitForItems(new int[]{0, 0, 8});
            } else {
                showMarker(StringTable.get(-13104), StringTable.get(-10062) + 2);

                setAllowed(StringTable.get(-10062) + 2, true, false);

                waitForItems(new int[]{0, 0, 2});
            }

            // All four are disabled whatever the map size, so one of the +2 and +8 calls targets
            // an element this run never enabled.
            setAllowed(new StringBuilder(StringTable.get(-23321)).append(session.getPlayerName()).append(StringTable.get(-13140)).toString(), false, false);
            setAllowed(StringTable.get(-10062) + 0, false, false);
            setAllowed(StringTable.get(-10062) + 2, false, false);
            setAllowed(StringTable.get(-10062) + 8, false, false);

            clearMarkers();

            showHint(0, StringTable.get(-13755), StringTable.get(-13076));
            showHint(0, StringTable.get(-13755), StringTable.get(-12980));
            showHint(-1, StringTable.get(-13755), StringTable.get(-12928));

            showMarker(StringTable.get(-12741), StringTable.get(-10062) + 1);
            // Suffix 1 stays enabled afterwards. The expected array extends the previous one with
            // 1: {0, 0, 8, 1} on large maps, {0, 0, 2, 1} otherwise.
            setAllowed(StringTable.get(-10062) + 1, true, true);

            if (session.isLargeMap()) {
                waitForItems(new int[]{0, 0, 8, 1});
            } else {
                waitForItems(new int[]{0, 0, 2, 1});
            }

            clearMarkers();

            showHint(-1, StringTable.get(-13755), StringTable.get(-12711));

            setAllowed(StringTable.get(-14574), true, false);
        } catch (InterruptedException ex) {
            clearMarkers();
            resetAllowed(true);
            triggerItemWidgets();
            System.out.println(StringTable.get(-12633));
        }

        // Reached after both a normal finish and an interruption, since the catch block does not
        // return.
        System.out.println(StringTable.get(-12598));
    }
}
