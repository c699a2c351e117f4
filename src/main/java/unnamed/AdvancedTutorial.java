/*
 * Runs a scripted walkthrough from run(). It places a guide unit under the -13755 key and posts a
 * chain of hints to it. It points markers at screen elements, and at each hands-on step it enables
 * one element, blocks in waitForItems until the expected item sequence arrives, then disables that
 * element again. The session supplies the player name, used to build per-player element keys, and
 * the map size, which adds a step on large maps. An InterruptedException from any call in the try
 * block skips the remaining steps and runs the cleanup in the catch block.
 */
package unnamed;

public class AdvancedTutorial extends ScriptThread {

    public AdvancedTutorial(LobbyScreen2 lobbyScreen, Container container, Game game) {
        super(lobbyScreen, container, game);
    }

    @Override
    public void run() {
        try {
            // Paired with resetAllowed(true) in the catch block; a run that finishes normally
            // never reaches that call and ends by enabling the -14574 element instead.
            resetAllowed(false);

            setAllowed(StringTable.get(-14079), true, false);
            showUnit(StringTable.get(-13755), StringTable.get(-13749), (byte) -100, 500, 490, true);
            showHint(-7000, StringTable.get(-13755), StringTable.get(-12569), (byte) 0, false);
            // Every hint below is addressed to the same -13755 key that showUnit just used, so the
            // script waits for that widget before the pause and the hint chain.
            waitForWidget(StringTable.get(-13755));

            sleep(1000);

            showHint(0, StringTable.get(-13755), StringTable.get(-12559));
            showHint(0, StringTable.get(-13755), StringTable.get(-12481));
            showHint(0, StringTable.get(-13755), StringTable.get(-12429));

            // Element keys are the -10062 string with a number appended by string concatenation,
            // so + 0 yields that string followed by the character 0; suffix 8 is marked only on
            // large maps.
            showMarker(StringTable.get(-13168), StringTable.get(-10062) + 0);
            showMarker(StringTable.get(-13104), StringTable.get(-10062) + 2);

            if (session.isLargeMap()) {
                showMarker(StringTable.get(-13136), StringTable.get(-10062) + 8);
            }

            showHint(0, StringTable.get(-13755), StringTable.get(-12336));
            showHint(0, StringTable.get(-13755), StringTable.get(-12178));

            clearMarkers();

            showMarker(StringTable.get(-12091), StringTable.get(-12076), 0, 30);

            showHint(0, StringTable.get(-13755), StringTable.get(-12063));
            showHint(0, StringTable.get(-13755), StringTable.get(-11979));

            clearMarkers();

            showMarker(StringTable.get(-11915), StringTable.get(-12076), 0, -20);

            showHint(0, StringTable.get(-13755), StringTable.get(-11899));
            showHint(-1, StringTable.get(-13755), StringTable.get(-11799));

            clearMarkers();

            showMarker(StringTable.get(-13168), StringTable.get(-10062) + 0);
            // Hands-on steps keep this order: marker, setAllowed(key, true, true), waitForItems,
            // setAllowed(key, false, false), clearMarkers, so the element is enabled only while
            // the script waits. For the -10062 elements the expected array ends with the element's
            // suffix: {0} here, {0, 0, 8} for suffix 8 and {0, 0, 2} for suffix 2.
            setAllowed(StringTable.get(-10062) + 0, true, true);
            waitForItems(new int[]{0});
            setAllowed(StringTable.get(-10062) + 0, false, false);

            clearMarkers();

            // Per-player key: the -23321 string, the session's current player name, the 1966
            // string and an index; it is rebuilt each time it is used, with index 2 further down.
            showMarker(StringTable.get(-13104), new StringBuilder(StringTable.get(-23321)).append(session.getPlayerName()).append(StringTable.get(1966)).append(0).toString());

            showHint(-1, StringTable.get(-13755), StringTable.get(-11628));

            sleep(2500);

            // Map size splits the path. A large map waits for {0}, {0, 0, 8}, then {0, 0, 2} in
            // the second large-map block, then {0, 0} and {0, 0, 2} below. A small map waits for
            // {0}, {0, 0, 2} from the else branch, then {0, 0} and {0, 0, 2}.
            if (session.isLargeMap()) {
                showHint(-1, StringTable.get(-13755), StringTable.get(-11565));

                showMarker(StringTable.get(-13136), StringTable.get(-10062) + 8);
                setAllowed(StringTable.get(-10062) + 8, true, true);
                waitForItems(new int[]{0, 0, 8});
                setAllowed(StringTable.get(-10062) + 8, false, false);

                clearMarkers();

                showHint(0, StringTable.get(-13755), StringTable.get(-11498));
                showHint(0, StringTable.get(-13755), StringTable.get(-11493));
            } else {
                showHint(-1, StringTable.get(-13755), StringTable.get(-11400));

                showMarker(StringTable.get(-13104), StringTable.get(-10062) + 2);

                setAllowed(StringTable.get(-10062) + 2, true, true);

                waitForItems(new int[]{0, 0, 2});

                setAllowed(StringTable.get(-10062) + 2, false, false);

                clearMarkers();

                showHint(0, StringTable.get(-13755), StringTable.get(-11498));
                showHint(0, StringTable.get(-13755), StringTable.get(-11332));
            }

            // Only large maps run this block; it repeats the suffix-2 step and the -11400 hint
            // that small maps got in the else branch.
            if (session.isLargeMap()) {
                showMarker(StringTable.get(-11915), StringTable.get(-12076), 0, -20);

                showHint(0, StringTable.get(-13755), StringTable.get(-11263));
                showHint(-1, StringTable.get(-13755), StringTable.get(-11400));

                showMarker(StringTable.get(-13104), StringTable.get(-10062) + 2);
                setAllowed(StringTable.get(-10062) + 2, true, true);
                waitForItems(new int[]{0, 0, 2});
                setAllowed(StringTable.get(-10062) + 2, false, false);

                clearMarkers();

                showHint(0, StringTable.get(-13755), StringTable.get(-11498));
                showHint(0, StringTable.get(-13755), StringTable.get(-11190));

                resetReply();
                clearMarkers();

                sleep(4000);
            }

            showHint(0, StringTable.get(-13755), StringTable.get(-11112));

            // Reached on every map size before waitForReply(2); large maps have also called it in
            // the block above.
            resetReply();
            clearMarkers();

            showMarker(StringTable.get(-11091), StringTable.get(-24835), 100, 40);

            showHint(-1, StringTable.get(-13755), StringTable.get(-11081));

            sleep(4000);

            showMarker(StringTable.get(-13104), new StringBuilder(StringTable.get(-23321)).append(session.getPlayerName()).append(StringTable.get(1966)).append(2).toString());

            waitForReply(2);

            showHint(2500, StringTable.get(-13755), StringTable.get(-10891));

            clearMarkers();

            showMarker(StringTable.get(-10874), 220, 125);

            showHint(0, StringTable.get(-13755), StringTable.get(-10865));

            sleep(1000);

            clearMarkers();

            showHint(0, StringTable.get(-13755), StringTable.get(-10741));
            showHint(0, StringTable.get(-13755), StringTable.get(-10643));
            showHint(-1, StringTable.get(-13755), StringTable.get(-10572));

            showMarker(StringTable.get(-13104), new StringBuilder(StringTable.get(-23321)).append(session.getPlayerName()).append(StringTable.get(1966)).append(2).toString());

            // Enabling and disabling build the key the same way from the same session name, so the
            // element opened for waitForItems({0, 0}) is the one closed afterwards.
            setAllowed(new StringBuilder(StringTable.get(-23321)).append(session.getPlayerName()).append(StringTable.get(1966)).append(2).toString(), true, true);

            waitForItems(new int[]{0, 0});

            setAllowed(new StringBuilder(StringTable.get(-23321)).append(session.getPlayerName()).append(StringTable.get(1966)).append(2).toString(), false, false);

            clearMarkers();

            showMarker(StringTable.get(-13104), StringTable.get(-10062) + 2);

            showHint(-1, StringTable.get(-13755), StringTable.get(-10453));

            setAllowed(StringTable.get(-10062) + 2, true, true);

            waitForItems(new int[]{0, 0, 2});

            setAllowed(StringTable.get(-10062) + 2, false, false);

            clearMarkers();

            showHint(0, StringTable.get(-13755), StringTable.get(-10403));
            showHint(0, StringTable.get(-13755), StringTable.get(-10393));
            showHint(0, StringTable.get(-13755), StringTable.get(-10313));
            // This hint text is a literal, not a StringTable lookup, so table changes do not
            // affect it.
            showHint(-1, StringTable.get(-13755), "Klicke jetzt auf \u201eReady\u201c und los geht\u2019s!");

            showMarker(StringTable.get(-13168), StringTable.get(-14574), -10, 20);

            // Left enabled when the script ends; no later call disables it.
            setAllowed(StringTable.get(-14574), true, false);
        } catch (InterruptedException ex) {
            clearMarkers();
            resetAllowed(true);
            triggerItemWidgets();
            System.out.println(StringTable.get(-10237));
        }
    }
}
