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
        System.out.println(StringTable.lookup(-13786));

        try {
            // Starts from a known flag state so a previous script's leftovers do not leak into
            // this one.
            resetFlags(false);

            setFlag(StringTable.lookup(-14079), true, false);
            showAvatarDialog(StringTable.lookup(-13755), StringTable.lookup(-13749), (byte) -100, 500, 490, true);
            showSpeech(-7000, StringTable.lookup(-13755), StringTable.lookup(-13739), (byte) 0, false);
            // Blocks until the avatar widget exists, so the speech that follows has a target.
            waitForWidget(StringTable.lookup(-13755));

            sleep(1000);

            say(0, StringTable.lookup(-13755), new StringBuilder(StringTable.lookup(-13728)).append(Session.getName()).append(StringTable.lookup(16494)).toString());
            say(0, StringTable.lookup(-13755), StringTable.lookup(-13716));
            say(0, StringTable.lookup(-13755), StringTable.lookup(-13622));
            say(0, StringTable.lookup(-13755), StringTable.lookup(-13504));

            // Large and small maps use different wording and different item targets later, so both
            // branches must stay in step.
            if (Session.isLargeMap()) {
                say(-1, StringTable.lookup(-13755), StringTable.lookup(-13439));
            } else {
                say(-1, StringTable.lookup(-13755), StringTable.lookup(-13304));
            }

            showLabel(StringTable.lookup(-13168), StringTable.lookup(-13156));

            setFlag(StringTable.lookup(-13156), true, false);
            setFlag(new StringBuilder(StringTable.lookup(-23321)).append(Session.getName()).append(StringTable.lookup(-13140)).toString(), true, false);

            if (Session.isLargeMap()) {
                showLabel(StringTable.lookup(-13136), StringTable.lookup(-13120));

                setFlag(StringTable.lookup(-13120), true, false);

                // Waits until the item state reaches the given counts; the third entry is 8 on
                // large maps and 2 on small ones.
                waitForItems(new int[]{0, 0, 8});
            } else {
                showLabel(StringTable.lookup(-13104), StringTable.lookup(-13092));

                setFlag(StringTable.lookup(-13092), true, false);

                waitForItems(new int[]{0, 0, 2});
            }

            // Every flag raised for this step is lowered again, including the player-specific one
            // built from the session name, which must be rebuilt with the same pieces to match.
            setFlag(new StringBuilder(StringTable.lookup(-23321)).append(Session.getName()).append(StringTable.lookup(-13140)).toString(), false, false);
            setFlag(StringTable.lookup(-13156), false, false);
            setFlag(StringTable.lookup(-13092), false, false);
            setFlag(StringTable.lookup(-13120), false, false);

            clearNotices();

            say(0, StringTable.lookup(-13755), StringTable.lookup(-13076));
            say(0, StringTable.lookup(-13755), StringTable.lookup(-12980));
            say(-1, StringTable.lookup(-13755), StringTable.lookup(-12928));

            showLabel(StringTable.lookup(-12741), StringTable.lookup(-12727));
            setFlag(StringTable.lookup(-12727), true, true);

            if (Session.isLargeMap()) {
                // Same targets as before plus a fourth entry of 1, so the earlier progress must
                // still hold.
                waitForItems(new int[]{0, 0, 8, 1});
            } else {
                waitForItems(new int[]{0, 0, 2, 1});
            }

            clearNotices();

            say(-1, StringTable.lookup(-13755), StringTable.lookup(-12711));

            // Raised last, only when every step has completed.
            setFlag(StringTable.lookup(-14574), true, false);
        } catch (InterruptedException ex) {
            clearNotices();
            resetFlags(true);
            fireItemEvents();
            System.out.println(StringTable.lookup(-12633));
        }

        // Printed whether the script finished or was interrupted.
        System.out.println(StringTable.lookup(-12598));
    }
}
