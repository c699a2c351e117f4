package unnamed;

/**
 * Scripted first tutorial run on its own thread; each step blocks until the player acts, and an
 * interrupt ends the script early.
 */
public class BeginnerTutorial extends ScriptThread {

    public BeginnerTutorial(LobbyScreen2 lobbyScreen2, Container container2, Game game) {
        super(lobbyScreen2, container2, game);
    }

    @Override
    public void run() {
        System.out.println(StringTable.get(-13786));

        try {
            // Starts from a known flag state so a previous script's leftovers do not leak into
            // this one.
            resetFlags(false);

            setFlag(StringTable.get(-14079), true, false);
            showAvatarDialog(StringTable.get(-13755), StringTable.get(-13749), (byte) -100, 500, 490, true);
            showSpeech(-7000, StringTable.get(-13755), StringTable.get(-13739), (byte) 0, false);
            // Blocks until the avatar widget exists, so the speech that follows has a target.
            waitForWidget(StringTable.get(-13755));

            sleep(1000);

            say(0, StringTable.get(-13755), new StringBuilder(StringTable.get(-13728)).append(Session.getName()).append(StringTable.get(16494)).toString());
            say(0, StringTable.get(-13755), StringTable.get(-13716));
            say(0, StringTable.get(-13755), StringTable.get(-13622));
            say(0, StringTable.get(-13755), StringTable.get(-13504));

            // Large and small maps use different wording and different item targets later, so both
            // branches must stay in step.
            if (Session.isLargeMap()) {
                say(-1, StringTable.get(-13755), StringTable.get(-13439));
            } else {
                say(-1, StringTable.get(-13755), StringTable.get(-13304));
            }

            showLabel(StringTable.get(-13168), StringTable.get(-13156));

            setFlag(StringTable.get(-13156), true, false);
            setFlag(new StringBuilder(StringTable.get(-23321)).append(Session.getName()).append(StringTable.get(-13140)).toString(), true, false);

            if (Session.isLargeMap()) {
                showLabel(StringTable.get(-13136), StringTable.get(-13120));

                setFlag(StringTable.get(-13120), true, false);

                // Waits until the item state reaches the given counts; the third entry is 8 on
                // large maps and 2 on small ones.
                waitForItems(new int[]{0, 0, 8});
            } else {
                showLabel(StringTable.get(-13104), StringTable.get(-13092));

                setFlag(StringTable.get(-13092), true, false);

                waitForItems(new int[]{0, 0, 2});
            }

            // Every flag raised for this step is lowered again, including the player-specific one
            // built from the session name, which must be rebuilt with the same pieces to match.
            setFlag(new StringBuilder(StringTable.get(-23321)).append(Session.getName()).append(StringTable.get(-13140)).toString(), false, false);
            setFlag(StringTable.get(-13156), false, false);
            setFlag(StringTable.get(-13092), false, false);
            setFlag(StringTable.get(-13120), false, false);

            clearNotices();

            say(0, StringTable.get(-13755), StringTable.get(-13076));
            say(0, StringTable.get(-13755), StringTable.get(-12980));
            say(-1, StringTable.get(-13755), StringTable.get(-12928));

            showLabel(StringTable.get(-12741), StringTable.get(-12727));
            setFlag(StringTable.get(-12727), true, true);

            if (Session.isLargeMap()) {
                // Same targets as before plus a fourth entry of 1, so the earlier progress must
                // still hold.
                waitForItems(new int[]{0, 0, 8, 1});
            } else {
                waitForItems(new int[]{0, 0, 2, 1});
            }

            clearNotices();

            say(-1, StringTable.get(-13755), StringTable.get(-12711));

            // Raised last, only when every step has completed.
            setFlag(StringTable.get(-14574), true, false);
        } catch (InterruptedException ex) {
            clearNotices();
            resetFlags(true);
            fireItemEvents();
            System.out.println(StringTable.get(-12633));
        }

        // Printed whether the script finished or was interrupted.
        System.out.println(StringTable.get(-12598));
    }
}
