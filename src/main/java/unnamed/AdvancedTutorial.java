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

            setFlag(StringTable.get(-14079), true, false);
            showAvatarDialog(StringTable.get(-13755), StringTable.get(-13749), (byte) -100, 500, 490, true);
            showSpeech(-7000, StringTable.get(-13755), StringTable.get(-12569), (byte) 0, false);
            // Speech needs the avatar widget to be present before dialog lines are queued.
            waitForWidget(StringTable.get(-13755));

            sleep(1000);

            say(0, StringTable.get(-13755), StringTable.get(-12559));
            say(0, StringTable.get(-13755), StringTable.get(-12481));
            say(0, StringTable.get(-13755), StringTable.get(-12429));

            showLabel(StringTable.get(-13168), StringTable.get(-13156));
            showLabel(StringTable.get(-13104), StringTable.get(-13092));

            // The extra label only exists on large maps.
            if (Session.isLargeMap()) {
                showLabel(StringTable.get(-13136), StringTable.get(-13120));
            }

            say(0, StringTable.get(-13755), StringTable.get(-12336));
            say(0, StringTable.get(-13755), StringTable.get(-12178));

            clearNotices();

            showLabelOffset(StringTable.get(-12091), StringTable.get(-12076), 0, 30);

            say(0, StringTable.get(-13755), StringTable.get(-12063));
            say(0, StringTable.get(-13755), StringTable.get(-11979));

            clearNotices();

            showLabelOffset(StringTable.get(-11915), StringTable.get(-12076), 0, -20);

            say(0, StringTable.get(-13755), StringTable.get(-11899));
            say(-1, StringTable.get(-13755), StringTable.get(-11799));

            clearNotices();

            showLabel(StringTable.get(-13168), StringTable.get(-13156));
            setFlag(StringTable.get(-13156), true, true);
            // Blocks until the first item count is reached; the flag is lowered right after so the
            // highlight does not outlive the step.
            waitForItems(new int[]{0});
            setFlag(StringTable.get(-13156), false, false);

            clearNotices();

            showLabel(StringTable.get(-13104), new StringBuilder(StringTable.get(-23321)).append(Session.getName()).append(StringTable.get(-11631)).toString());

            say(-1, StringTable.get(-13755), StringTable.get(-11628));

            sleep(2500);

            // Large maps wait for 8 in the third slot, small maps for 2; both paths then share the
            // same follow-up line.
            if (Session.isLargeMap()) {
                say(-1, StringTable.get(-13755), StringTable.get(-11565));

                showLabel(StringTable.get(-13136), StringTable.get(-13120));
                setFlag(StringTable.get(-13120), true, true);
                waitForItems(new int[]{0, 0, 8});
                setFlag(StringTable.get(-13120), false, false);

                clearNotices();

                say(0, StringTable.get(-13755), StringTable.get(-11498));
                say(0, StringTable.get(-13755), StringTable.get(-11493));
            } else {
                say(-1, StringTable.get(-13755), StringTable.get(-11400));

                showLabel(StringTable.get(-13104), StringTable.get(-13092));

                setFlag(StringTable.get(-13092), true, true);

                waitForItems(new int[]{0, 0, 2});

                setFlag(StringTable.get(-13092), false, false);

                clearNotices();

                say(0, StringTable.get(-13755), StringTable.get(-11498));
                say(0, StringTable.get(-13755), StringTable.get(-11332));
            }

            // Large maps repeat the small-map step afterwards, so on large maps both targets are
            // practised.
            if (Session.isLargeMap()) {
                showLabelOffset(StringTable.get(-11915), StringTable.get(-12076), 0, -20);

                say(0, StringTable.get(-13755), StringTable.get(-11263));
                say(-1, StringTable.get(-13755), StringTable.get(-11400));

                showLabel(StringTable.get(-13104), StringTable.get(-13092));
                setFlag(StringTable.get(-13092), true, true);
                waitForItems(new int[]{0, 0, 2});
                setFlag(StringTable.get(-13092), false, false);

                clearNotices();

                say(0, StringTable.get(-13755), StringTable.get(-11498));
                say(0, StringTable.get(-13755), StringTable.get(-11190));

                resetReply();
                clearNotices();

                sleep(4000);
            }

            say(0, StringTable.get(-13755), StringTable.get(-11112));

            resetReply();
            clearNotices();

            showLabelOffset(StringTable.get(-11091), StringTable.get(-24835), 100, 40);

            say(-1, StringTable.get(-13755), StringTable.get(-11081));

            sleep(4000);

            showLabel(StringTable.get(-13104), new StringBuilder(StringTable.get(-23321)).append(Session.getName()).append(StringTable.get(-10894)).toString());

            // Waits for a reply value of 2 before going on.
            waitForReply(2);

            say(2500, StringTable.get(-13755), StringTable.get(-10891));

            clearNotices();

            showLabelAt(StringTable.get(-10874), 220, 125);

            say(0, StringTable.get(-13755), StringTable.get(-10865));

            sleep(1000);

            clearNotices();

            say(0, StringTable.get(-13755), StringTable.get(-10741));
            say(0, StringTable.get(-13755), StringTable.get(-10643));
            say(-1, StringTable.get(-13755), StringTable.get(-10572));

            showLabel(StringTable.get(-13104), new StringBuilder(StringTable.get(-23321)).append(Session.getName()).append(StringTable.get(-10894)).toString());

            // The player-specific flag name must be built exactly as in the matching label and the
            // later clear, or the flag stays raised.
            setFlag(new StringBuilder(StringTable.get(-23321)).append(Session.getName()).append(StringTable.get(-10894)).toString(), true, true);

            waitForItems(new int[]{0, 0});

            setFlag(new StringBuilder(StringTable.get(-23321)).append(Session.getName()).append(StringTable.get(-10894)).toString(), false, false);

            clearNotices();

            showLabel(StringTable.get(-13104), StringTable.get(-13092));

            say(-1, StringTable.get(-13755), StringTable.get(-10453));

            setFlag(StringTable.get(-13092), true, true);

            waitForItems(new int[]{0, 0, 2});

            setFlag(StringTable.get(-13092), false, false);

            clearNotices();

            say(0, StringTable.get(-13755), StringTable.get(-10403));
            say(0, StringTable.get(-13755), StringTable.get(-10393));
            say(0, StringTable.get(-13755), StringTable.get(-10313));
            say(-1, StringTable.get(-13755), "Klicke jetzt auf \u201eReady\u201c und los geht\u2019s!");

            showLabelOffset(StringTable.get(-13168), StringTable.get(-14574), -10, 20);

            // Raised only after the whole script has run; an interrupt skips it.
            setFlag(StringTable.get(-14574), true, false);
        } catch (InterruptedException ex) {
            clearNotices();
            resetFlags(true);
            fireItemEvents();
            System.out.println(StringTable.get(-10237));
        }
    }
}
