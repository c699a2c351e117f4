package unnamed;

/**
 * Scripted advanced tutorial; it walks through labels, waits for player actions and ends by
 * raising the final flag.
 */
public class AdvancedTutorial extends ScriptThread {

    public AdvancedTutorial(LobbyScreen2 lobbyScreen2, Container container2, Game game) {
        super(lobbyScreen2, container2, game);
    }

    @Override
    public void run() {
        try {
            // Clears flags left by any earlier script before this one raises its own.
            resetFlags(false);

            setFlag(StringTable.lookup(-14079), true, false);
            showAvatarDialog(StringTable.lookup(-13755), StringTable.lookup(-13749), (byte) -100, 500, 490, true);
            showSpeech(-7000, StringTable.lookup(-13755), StringTable.lookup(-12569), (byte) 0, false);
            // Speech needs the avatar widget to be present before dialog lines are queued.
            waitForWidget(StringTable.lookup(-13755));

            sleep(1000);

            say(0, StringTable.lookup(-13755), StringTable.lookup(-12559));
            say(0, StringTable.lookup(-13755), StringTable.lookup(-12481));
            say(0, StringTable.lookup(-13755), StringTable.lookup(-12429));

            showLabel(StringTable.lookup(-13168), StringTable.lookup(-13156));
            showLabel(StringTable.lookup(-13104), StringTable.lookup(-13092));

            // The extra label only exists on large maps.
            if (Session.isLargeMap()) {
                showLabel(StringTable.lookup(-13136), StringTable.lookup(-13120));
            }

            say(0, StringTable.lookup(-13755), StringTable.lookup(-12336));
            say(0, StringTable.lookup(-13755), StringTable.lookup(-12178));

            clearNotices();

            showLabelOffset(StringTable.lookup(-12091), StringTable.lookup(-12076), 0, 30);

            say(0, StringTable.lookup(-13755), StringTable.lookup(-12063));
            say(0, StringTable.lookup(-13755), StringTable.lookup(-11979));

            clearNotices();

            showLabelOffset(StringTable.lookup(-11915), StringTable.lookup(-12076), 0, -20);

            say(0, StringTable.lookup(-13755), StringTable.lookup(-11899));
            say(-1, StringTable.lookup(-13755), StringTable.lookup(-11799));

            clearNotices();

            showLabel(StringTable.lookup(-13168), StringTable.lookup(-13156));
            setFlag(StringTable.lookup(-13156), true, true);
            // Blocks until the first item count is reached; the flag is lowered right after so the
            // highlight does not outlive the step.
            waitForItems(new int[]{0});
            setFlag(StringTable.lookup(-13156), false, false);

            clearNotices();

            showLabel(StringTable.lookup(-13104), new StringBuilder(StringTable.lookup(-23321)).append(Session.getName()).append(StringTable.lookup(-11631)).toString());

            say(-1, StringTable.lookup(-13755), StringTable.lookup(-11628));

            sleep(2500);

            // Large maps wait for 8 in the third slot, small maps for 2; both paths then share the
            // same follow-up line.
            if (Session.isLargeMap()) {
                say(-1, StringTable.lookup(-13755), StringTable.lookup(-11565));

                showLabel(StringTable.lookup(-13136), StringTable.lookup(-13120));
                setFlag(StringTable.lookup(-13120), true, true);
                waitForItems(new int[]{0, 0, 8});
                setFlag(StringTable.lookup(-13120), false, false);

                clearNotices();

                say(0, StringTable.lookup(-13755), StringTable.lookup(-11498));
                say(0, StringTable.lookup(-13755), StringTable.lookup(-11493));
            } else {
                say(-1, StringTable.lookup(-13755), StringTable.lookup(-11400));

                showLabel(StringTable.lookup(-13104), StringTable.lookup(-13092));

                setFlag(StringTable.lookup(-13092), true, true);

                waitForItems(new int[]{0, 0, 2});

                setFlag(StringTable.lookup(-13092), false, false);

                clearNotices();

                say(0, StringTable.lookup(-13755), StringTable.lookup(-11498));
                say(0, StringTable.lookup(-13755), StringTable.lookup(-11332));
            }

            // Large maps repeat the small-map step afterwards, so on large maps both targets are
            // practised.
            if (Session.isLargeMap()) {
                showLabelOffset(StringTable.lookup(-11915), StringTable.lookup(-12076), 0, -20);

                say(0, StringTable.lookup(-13755), StringTable.lookup(-11263));
                say(-1, StringTable.lookup(-13755), StringTable.lookup(-11400));

                showLabel(StringTable.lookup(-13104), StringTable.lookup(-13092));
                setFlag(StringTable.lookup(-13092), true, true);
                waitForItems(new int[]{0, 0, 2});
                setFlag(StringTable.lookup(-13092), false, false);

                clearNotices();

                say(0, StringTable.lookup(-13755), StringTable.lookup(-11498));
                say(0, StringTable.lookup(-13755), StringTable.lookup(-11190));

                resetReply();
                clearNotices();

                sleep(4000);
            }

            say(0, StringTable.lookup(-13755), StringTable.lookup(-11112));

            resetReply();
            clearNotices();

            showLabelOffset(StringTable.lookup(-11091), StringTable.lookup(-24835), 100, 40);

            say(-1, StringTable.lookup(-13755), StringTable.lookup(-11081));

            sleep(4000);

            showLabel(StringTable.lookup(-13104), new StringBuilder(StringTable.lookup(-23321)).append(Session.getName()).append(StringTable.lookup(-10894)).toString());

            // Waits for a reply value of 2 before going on.
            waitForReply(2);

            say(2500, StringTable.lookup(-13755), StringTable.lookup(-10891));

            clearNotices();

            showLabelAt(StringTable.lookup(-10874), 220, 125);

            say(0, StringTable.lookup(-13755), StringTable.lookup(-10865));

            sleep(1000);

            clearNotices();

            say(0, StringTable.lookup(-13755), StringTable.lookup(-10741));
            say(0, StringTable.lookup(-13755), StringTable.lookup(-10643));
            say(-1, StringTable.lookup(-13755), StringTable.lookup(-10572));

            showLabel(StringTable.lookup(-13104), new StringBuilder(StringTable.lookup(-23321)).append(Session.getName()).append(StringTable.lookup(-10894)).toString());

            // The player-specific flag name must be built exactly as in the matching label and the
            // later clear, or the flag stays raised.
            setFlag(new StringBuilder(StringTable.lookup(-23321)).append(Session.getName()).append(StringTable.lookup(-10894)).toString(), true, true);

            waitForItems(new int[]{0, 0});

            setFlag(new StringBuilder(StringTable.lookup(-23321)).append(Session.getName()).append(StringTable.lookup(-10894)).toString(), false, false);

            clearNotices();

            showLabel(StringTable.lookup(-13104), StringTable.lookup(-13092));

            say(-1, StringTable.lookup(-13755), StringTable.lookup(-10453));

            setFlag(StringTable.lookup(-13092), true, true);

            waitForItems(new int[]{0, 0, 2});

            setFlag(StringTable.lookup(-13092), false, false);

            clearNotices();

            say(0, StringTable.lookup(-13755), StringTable.lookup(-10403));
            say(0, StringTable.lookup(-13755), StringTable.lookup(-10393));
            say(0, StringTable.lookup(-13755), StringTable.lookup(-10313));
            say(-1, StringTable.lookup(-13755), "Klicke jetzt auf \u201eReady\u201c und los geht\u2019s!");

            showLabelOffset(StringTable.lookup(-13168), StringTable.lookup(-14574), -10, 20);

            // Raised only after the whole script has run; an interrupt skips it.
            setFlag(StringTable.lookup(-14574), true, false);
        } catch (InterruptedException ex) {
            clearNotices();
            resetFlags(true);
            fireItemEvents();
            System.out.println(StringTable.lookup(-10237));
        }
    }
}
