/*
 * Builds on-canvas panels that show the stats of one or two unit definitions, and sends the
 * player's pick to the game client. openUnitPair reads two byte ids from a key and builds one
 * panel per distinct id through createUnitPanel, which fills the panel through
 * populateUnitDetails. It then sets three successive Bounds on each panel, and the last panel's
 * second Bounds carries a ScreenRefresher callback that runs buildLayout to add a dimming layer, a
 * top bar and a text pane. handleSelectionEvent turns a panel button's action command back into a
 * unit id, sends it in a message, and then calls removeDetailPanels to drop every group these
 * methods create. Widgets are tied together only by parent names built from string-table prefixes
 * plus the unit id, so the same prefix must be used when a widget is created and when it is looked
 * up.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class UnitPanels {

    /**
     * The key must hold two byte values split by the separator entry. A part that does not parse
     * as a byte throws NumberFormatException, and a key with fewer than two parts throws
     * ArrayIndexOutOfBoundsException at the second split.
     */
    public static void openUnitPair(String key, Game game, boolean instant) {
        byte first = Byte.parseByte(key.split(StringTable.get(1966))[0]);
        byte second = Byte.parseByte(key.split(StringTable.get(1966))[1]);
        // The fourth argument is true only when both ids match. It switches the action button to a
        // fixed caption instead of the unit name plus suffix.
        Widget panel = createUnitPanel(first, game, StringTable.get(-15428), first == second);
        // Equal ids give one panel at x 504. Different ids give two panels at x 268 and 751, all
        // at y 327. In each case the same three Bounds steps are applied, and the second step's
        // first argument is 0 when instant is set and 2000 otherwise.
        if (first == second) {
            panel.setBounds(new Bounds(0, 0, 0, 1f, 0f, 0, false));
            // Only this panel's middle Bounds gets the callback, and the flag passed is false, so
            // buildLayout later runs with showActions false for a single unit.
            Bounds bounds = new Bounds(instant ? 0 : 2000, 504, 327, 1f, 0f, 0, false);
            bounds.setCallback(new ScreenRefresher(game, false));
            panel.setBounds(bounds);
            panel.setBounds(new Bounds(1000, 504, 327));
        } else {
            panel.setBounds(new Bounds(0, 0, 0, 1f, 0f, 0, false));
            // The first of two panels gets no callback, so the layout is rebuilt once, from the
            // second panel's Bounds below.
            panel.setBounds(new Bounds(instant ? 0 : 2000, 268, 327, 1f, 0f, 0, false));
            panel.setBounds(new Bounds(1000, 268, 327));
            Widget other = createUnitPanel(second, game, StringTable.get(-15423), false);
            other.setBounds(new Bounds(0, 0, 0, 1f, 0f, 0, false));
            Bounds bounds = new Bounds(instant ? 0 : 2000, 751, 327, 1f, 0f, 0, false);
            // Here the refresher carries true, so the pair case builds the layout with showActions
            // true.
            bounds.setCallback(new ScreenRefresher(game, true));
            other.setBounds(bounds);
            other.setBounds(new Bounds(1000, 751, 327));
        }
    }

    /**
     * Creates a group named by the key, then a banner image named by a banner prefix plus the unit
     * id, then the details and finally the action button. It returns the group widget so the
     * caller moves the whole panel at once.
     */
    private static Widget createUnitPanel(byte unitId, Game game, String key, boolean single) {
        Container root = game.getCanvas();
        root.addGroup(key);
        Widget banner = new ImageWidget(3000010, new StringBuilder(StringTable.get(-31279)).append(unitId).toString(), game.loadSprite(StringTable.get(-15407)), null, null, null);
        banner.setParent(key);
        banner.setBounds(new Bounds(0, 0));
        root.addWidget(banner);
        EntityData data = (EntityData) game.getUnitDefinitions().get(unitId);
        // The banner must already be on the canvas at this point: populateUnitDetails looks it up
        // by name and sizes its own container from the banner's width and height.
        populateUnitDetails(data, game);
        // The button's command is the selection prefix, the separator and the unit id.
        // handleSelectionEvent checks that prefix and reads element 1 after splitting on the same
        // separator, so both sides must keep this exact layout.
        LabelBox actions = new LabelBox(3000012, new StringBuilder(StringTable.get(-23321)).append(unitId).toString(), StringTable.get(-22011), StringTable.get(-16396), 37, 10,
                single ? StringTable.get(-15349) : new StringBuilder(String.valueOf(data.getName())).append(StringTable.get(-15344)).toString(), 11, Color.WHITE, Color.BLACK, new StringBuilder(StringTable.get(-15418)).append(StringTable.get(1966)).append(unitId).toString());
        actions.setParent(new StringBuilder(StringTable.get(-31279)).append(unitId).toString());
        // Places the button relative to the banner's centre. For a 400 by 300 banner it lands at
        // (28, 113).
        actions.setBounds(new Bounds(-banner.getWidth() / 2 + 228, -banner.getHeight() / 2 + 263));
        actions.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        root.addWidget(actions);
        return root.findWidget(key);
    }

    /**
     * Ignores every command that does not start with the selection prefix. A matching command
     * without a separator would throw when index 1 is read.
     */
    public static void handleSelectionEvent(ActionEvent event, Game game, boolean selectFirst) {
        if (event.getActionCommand().startsWith(StringTable.get(-15418))) {
            byte unitId = Byte.parseByte(event.getActionCommand().split(StringTable.get(1966))[1]);
            ProtocolMessage message = game.getMessageSource().createMessage(StringTable.get(-25832));
            // The top-level integer field is -6 when selectFirst is true and -9 otherwise. The
            // child then gets the unit id and a fixed 0.
            message.putInt(StringTable.get(-26873), (selectFirst ? -6 : -9));
            ProtocolMessage child = message.getChild(StringTable.get(-31268));
            child.putInt(StringTable.get(-31255), unitId);
            child.putInt(StringTable.get(-31244), 0);
            // The child is stored back under the same key it was read from after its fields are
            // filled, so the outgoing message carries the new values.
            message.putChild(StringTable.get(-31268), child);
            game.getGameClient().send(message);
            // Panels are removed only after send returns, so a send that throws leaves them on
            // screen.
            removeDetailPanels(game);
        }
    }

    /**
     * Removes both possible panel groups and the layout group that buildLayout creates, so it can
     * be called after either the single or the paired view.
     */
    public static void removeDetailPanels(Game game) {
        game.getCanvas().removeGroup(StringTable.get(-15428));
        game.getCanvas().removeGroup(StringTable.get(-15423));
        game.getCanvas().removeGroup(StringTable.get(-25357));
    }

    /**
     * Builds every detail widget under a child group named by the details prefix plus the unit id.
     * That child group is attached to the banner group of the same id. Nearly all positions below
     * are fixed pixel offsets inside that group.
     */
    private static void populateUnitDetails(EntityData unit, Game game) {
        Container root = game.getCanvas();
        root.addChildGroup(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(),
                new StringBuilder(StringTable.get(-31279)).append(unit.getId()).toString());
        Widget frame = root.findWidget(new StringBuilder(StringTable.get(-31279)).append(unit.getId()).toString());
        Widget container = root.findWidget(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
        // Moves the container back by half the frame's size, so the offsets below are measured
        // from the frame's corner and not its centre. For a 400 by 300 frame the container sits at
        // (-200, -150).
        container.setBounds(new Bounds(-frame.getWidth() / 2, -frame.getHeight() / 2));
        Color shade = Color.WHITE;
        // Five fixed labels follow: the unit name, a header, the description and two column
        // headers at x 261 and 373.
        TextBox label = new TextBox(3000013, unit.getName(), 11, 1, shade, Color.BLACK);
        label.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
        label.setOutline(1);
        label.setBounds(new Bounds(98, 34));
        root.addWidget(label);
        label = new TextBox(3000013, StringTable.get(-24819), 11, 1, shade, Color.BLACK);
        label.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
        label.setOutline(1);
        label.setBounds(new Bounds(321, 34));
        root.addWidget(label);
        label = new TextBox(3000013, unit.getDescription(), 11, 0, shade, Color.BLACK);
        label.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
        label.setOutline(1);
        label.setBounds(new Bounds(321, 79));
        root.addWidget(label);
        label = new TextBox(3000013, StringTable.get(-24806), 11, 1, shade, Color.BLACK);
        label.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
        label.setOutline(1);
        label.setBounds(new Bounds(261, 131));
        root.addWidget(label);
        label = new TextBox(3000013, StringTable.get(-24802), 11, 1, shade, Color.BLACK);
        label.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
        label.setOutline(1);
        label.setBounds(new Bounds(373, 131));
        root.addWidget(label);
        // The group names fill a column starting at x 202 and the link names fill one starting at
        // x 333. Both start at y 160 and are laid out independently, so the two columns may differ
        // in length.
        String[] offensive = unit.getGroups();
        String[] defensive = unit.getLinkNames();
        int x = 202;
        int y = 160;
        // Each entry gets a marker sprite at (x, y) and text whose left edge sits 8 px to its
        // right. Heading entries get 5 extra px above them, and y then moves down by the text
        // height plus 2. With 14 px plain entries, rows fall at y 160, 176 and 192.
        for (int i = 0; i < offensive.length; i++) {
            TextBox text = new TextBox(3000013, offensive[i], 11, 0, shade, Color.BLACK);
            if (text.isHeading()) {
                y += 5;
            }
            text.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            text.setOutline(1);
            text.setBounds(new Bounds(x + 8 + text.getWidth() / 2, y));
            root.addWidget(text);
            addSprite(3000013, game.loadSprite(StringTable.get(-24795)), null, new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(), x, y, null, root);
            y += text.getHeight() + 2;
        }
        x = 333;
        y = 160;
        for (int i = 0; i < defensive.length; i++) {
            TextBox text = new TextBox(3000013, defensive[i], 11, 0, shade, Color.BLACK);
            if (text.isHeading()) {
                y += 5;
            }
            text.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            text.setOutline(1);
            text.setBounds(new Bounds(x + 8 + text.getWidth() / 2, y));
            root.addWidget(text);
            addSprite(3000013, game.loadSprite(StringTable.get(-24795)), null, new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(), x, y, null, root);
            y += text.getHeight() + 2;
        }
        // The backing sprite's name includes the local player's colour index, so the same unit
        // shows in that player's colour.
        addNamedSprite(3000012, StringTable.get(-24755),
                game.loadSprite(new StringBuilder(StringTable.get(-24742)).append(game.getLocalPlayer().colorIndex).append(StringTable.get(17601)).toString()), null,
                new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(), 97, 89, null, root);
        StackedUnitSprite crest = new StackedUnitSprite(3000013, null, new UnitGroup(unit, 0, 0, 0, false), null, game);
        crest.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
        // Only the first element of getOffset is used, as a horizontal shift of the crest from x
        // 97.
        crest.setBounds(new Bounds(97 + unit.getOffset()[0], 99));
        root.addWidget(crest);
        String[] levels = new String[] { StringTable.get(-24706), StringTable.get(-24689), StringTable.get(-24672), StringTable.get(-24655) };
        // getAttackType indexes a four-entry table, so it must be between 0 and 3 or this throws.
        Sprite levelSprite = game.loadSprite(new StringBuilder(StringTable.get(-24650)).append(levels[unit.getAttackType()]).append(StringTable.get(17601)).toString());
        addNamedSprite(3000012, StringTable.get(-24620), levelSprite, null, new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(),
                98 + levelSprite.getWidth(null) / 2, 149 + levelSprite.getHeight(null) / 2, StringTable.get(-24599), root);
        // getRanges must return at least two values, with index 0 shown as the minimum and index 1
        // as the maximum.
        int minRange = unit.getRanges()[0];
        int maxRange = unit.getRanges()[1];
        String rangeText;
        // Shows one number when min and max range are equal, else the two joined by a separator;
        // for example, 4 and 7 give "4", separator, "7".
        if (minRange == maxRange) {
            rangeText = new StringBuilder().append(minRange).toString();
        } else {
            rangeText = new StringBuilder(String.valueOf(minRange)).append(StringTable.get(2396)).append(maxRange).toString();
        }
        // Subtracting half the width keeps the text's right edge at x 156, and adding half the
        // height keeps its top at y 152. For example, text 20 px wide is centred at x 146.
        TextBox rangeLabel = new TextBox(3000012, rangeText, 11, 1, Color.WHITE, Color.BLACK);
        rangeLabel.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
        rangeLabel.setOutline(1);
        rangeLabel.setBounds(new Bounds(156 - rangeLabel.getWidth() / 2, 152 + rangeLabel.getHeight() / 2));
        root.addWidget(rangeLabel);
        Sprite speedSprite = game.loadSprite(StringTable.get(-24594));
        // Stat rows sit 20 px apart, at y 149, 169 and 189 for icons and 152, 172 and 192 for
        // text. Outside extended mode the kind icon and getRange take row 169 and speed moves to
        // row 189. In extended mode speed takes row 169 instead.
        if (!game.isExtendedMode()) {
            String[] types = new String[] { StringTable.get(2022), StringTable.get(-24547), StringTable.get(-24540) };
            // getKind must be between 0 and 2.
            Sprite typeSprite = game.loadSprite(new StringBuilder(StringTable.get(-24533)).append(types[unit.getKind()]).append(StringTable.get(17601)).toString());
            addNamedSprite(3000012, StringTable.get(-24497), typeSprite, null, new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(),
                    98 + typeSprite.getWidth(null) / 2, 169 + typeSprite.getHeight(null) / 2, StringTable.get(-24599), root);
            // Shows getRange as a single number; it is a separate value from the minimum and
            // maximum shown above.
            TextBox statText = new TextBox(3000012, new StringBuilder().append(unit.getRange()).toString(), 11, 1, Color.WHITE, Color.BLACK);
            statText.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            statText.setOutline(1);
            statText.setBounds(new Bounds(156 - statText.getWidth() / 2, 172 + statText.getHeight() / 2));
            root.addWidget(statText);
            addNamedSprite(3000012, StringTable.get(-24481), speedSprite, null, new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(),
                    98 + speedSprite.getWidth(null) / 2, 189 + speedSprite.getHeight(null) / 2, StringTable.get(-24599), root);
            statText = new TextBox(3000012, new StringBuilder().append(unit.getSpeed()).toString(), 11, 1, Color.WHITE, Color.BLACK);
            statText.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            statText.setOutline(1);
            statText.setBounds(new Bounds(156 - statText.getWidth() / 2, 192 + statText.getHeight() / 2));
            root.addWidget(statText);
        } else {
            addNamedSprite(3000012, StringTable.get(-24481), speedSprite, null, new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(),
                    98 + speedSprite.getWidth(null) / 2, 169 + speedSprite.getHeight(null) / 2, StringTable.get(-24599), root);
            TextBox speedText = new TextBox(3000012, new StringBuilder().append(unit.getSpeed()).toString(), 11, 1, Color.WHITE, Color.BLACK);
            speedText.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            speedText.setOutline(1);
            speedText.setBounds(new Bounds(156 - speedText.getWidth() / 2, 172 + speedText.getHeight() / 2));
            root.addWidget(speedText);
        }
        String[] armor = new String[] { StringTable.get(-24461), StringTable.get(-24452), StringTable.get(-24443), StringTable.get(-24655) };
        // Uses the same attack type index as the level sprite, so this also needs 0 to 3.
        Sprite armorSprite = game.loadSprite(new StringBuilder(StringTable.get(-24650)).append(armor[unit.getAttackType()]).append(StringTable.get(17601)).toString());
        addNamedSprite(3000012, StringTable.get(-24434), armorSprite, null, new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(),
                34 + armorSprite.getWidth(null) / 2, 149 + armorSprite.getHeight(null) / 2, StringTable.get(-24599), root);
        // An empty string is shown when the count is zero or negative, so the row is blank and
        // does not show 0.
        TextBox armorLabel = new TextBox(3000012, new StringBuilder().append((unit.getCount() > 0) ? unit.getCount() : "").toString(), 11, 1, Color.WHITE, Color.BLACK);
        armorLabel.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
        armorLabel.setOutline(1);
        armorLabel.setBounds(new Bounds(96 - armorLabel.getWidth() / 2, 152 + armorLabel.getHeight() / 2));
        root.addWidget(armorLabel);
        // Shown only when the radius is not exactly 1. The value is cut to an int before printing,
        // so 2.7 shows as 2 followed by the suffix. The text sits to the left of x 85, on the same
        // line as the count.
        if (unit.getRadius() != 1f) {
            TextBox modText = new TextBox(3000012, new StringBuilder(String.valueOf((int) unit.getRadius())).append(StringTable.get(-24417)).toString(), 11, 1,
                    ColorUtil.parse(StringTable.get(-24414)), Color.BLACK);
            modText.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            modText.setOutline(1);
            modText.setBounds(new Bounds(85 - modText.getWidth(), 152 + armorLabel.getHeight() / 2));
            root.addWidget(modText);
        }
        Sprite healthSprite = game.loadSprite(StringTable.get(-24402));
        // Extended mode puts health on row 169 and adds a row at y 217 with the target piece and
        // its items. Otherwise the stamina row takes 169 and health drops to 189.
        if (game.isExtendedMode()) {
            addNamedSprite(3000012, StringTable.get(-24300), healthSprite, null, new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(),
                    34 + healthSprite.getWidth(null) / 2, 169 + healthSprite.getHeight(null) / 2, StringTable.get(-24599), root);
            TextBox healthText = new TextBox(3000012, new StringBuilder().append(unit.getHealth()).toString(), 11, 1, Color.WHITE, Color.BLACK);
            healthText.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            healthText.setOutline(1);
            healthText.setBounds(new Bounds(96 - healthText.getWidth() / 2, 172 + healthText.getHeight() / 2));
            root.addWidget(healthText);
            if (unit.getDivisor() != 1f) {
                // Unlike the radius, the divisor is printed as a float, so 1.5 shows as 1.5 and 2
                // shows as 2.0 before the suffix.
                TextBox modText = new TextBox(3000012, new StringBuilder(String.valueOf(unit.getDivisor())).append(StringTable.get(-24417)).toString(), 11, 1,
                        ColorUtil.parse(StringTable.get(-24414)), Color.BLACK);
                modText.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
                modText.setOutline(1);
                modText.setBounds(new Bounds(85 - modText.getWidth(), 172 + healthText.getHeight() / 2));
                root.addWidget(modText);
            }
            // The priority byte serves as a piece id. It picks the icon art and name from
            // GameScreen2 and later picks the item group shown after it.
            byte targetId = unit.getPriority();
            String key = GameScreen2.pieceArtPath(targetId, false);
            String id = GameScreen2.pieceLabel(targetId);
            ImageWidget targetIcon = new ImageWidget(3000012, id, game.loadSprite(key), null, null, StringTable.get(-24599));
            targetIcon.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            targetIcon.setBounds(new Bounds(59 - targetIcon.getWidth() / 2, 217 - targetIcon.getHeight() / 2));
            root.addWidget(targetIcon);
            TextBox targetLabel = new TextBox(3000012, StringTable.get(-24286), 11, 1, Color.WHITE);
            targetLabel.setOutlineColor(Color.BLACK);
            targetLabel.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            targetLabel.setBounds(new Bounds(98 - targetLabel.getWidth() / 2, 217 - targetLabel.getHeight() / 2));
            root.addWidget(targetLabel);
            // The item group's list is cast without a check, so any entry that is not a Byte
            // throws ClassCastException inside the loop.
            ItemGroup inventory = game.getItemGroup(targetId);
            // Item icons start right of the label and run left to right. Each step adds the icon
            // width minus 2, so neighbours overlap by 2 px. With 16 px icons and a 30 px label,
            // the centres fall at 108, 122 and 136.
            int offsetX = 85 + targetLabel.getWidth() / 2;
            for (Byte item : (List<Byte>) inventory.items) {
                String gemKey = GameScreen2.pieceArtPath(item.byteValue(), true);
                String gemId = GameScreen2.pieceLabel(item.byteValue());
                ImageWidget gemIcon = new ImageWidget(3000012, gemId, game.loadSprite(gemKey), null, null, StringTable.get(-24599));
                gemIcon.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
                gemIcon.setBounds(new Bounds(offsetX + gemIcon.getWidth() / 2, 217 - gemIcon.getHeight() / 2));
                root.addWidget(gemIcon);
                offsetX += gemIcon.getWidth() - 2;
            }
        } else {
            Sprite staminaSprite = game.loadSprite(StringTable.get(-24364));
            addNamedSprite(3000012, StringTable.get(-24324), staminaSprite, null, new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(),
                    34 + staminaSprite.getWidth(null) / 2, 169 + staminaSprite.getHeight(null) / 2, StringTable.get(-24599), root);
            // One of two prefixes is chosen by the power's sign, and zero counts as non-negative.
            // A negative value still brings its own minus sign, because the number itself is
            // appended after the prefix.
            TextBox staminaText = new TextBox(3000012, new StringBuilder(String.valueOf((unit.getPower() >= 0) ? StringTable.get(-24306) : StringTable.get(-24303))).append(unit.getPower()).toString(), 11, 1,
                    Color.WHITE, Color.BLACK);
            staminaText.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            staminaText.setOutline(1);
            staminaText.setBounds(new Bounds(96 - staminaText.getWidth() / 2, 172 + staminaText.getHeight() / 2));
            root.addWidget(staminaText);
            addNamedSprite(3000012, StringTable.get(-24300), healthSprite, null, new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString(),
                    34 + healthSprite.getWidth(null) / 2, 189 + healthSprite.getHeight(null) / 2, StringTable.get(-24599), root);
            TextBox healthText = new TextBox(3000012, new StringBuilder().append(unit.getHealth()).toString(), 11, 1, Color.WHITE, Color.BLACK);
            healthText.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            healthText.setOutline(1);
            healthText.setBounds(new Bounds(96 - healthText.getWidth() / 2, 192 + healthText.getHeight() / 2));
            root.addWidget(healthText);
            if (unit.getDivisor() != 1f) {
                TextBox modText = new TextBox(3000012, new StringBuilder(String.valueOf(unit.getDivisor())).append(StringTable.get(-24417)).toString(), 11, 1,
                        ColorUtil.parse(StringTable.get(-24414)), Color.BLACK);
                modText.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
                modText.setOutline(1);
                modText.setBounds(new Bounds(85 - modText.getWidth(), 192 + healthText.getHeight() / 2));
                root.addWidget(modText);
            }
        }
        List<Widget> flags = new ArrayList<>();
        // The flag icon and the number appear only for counts above 1, while the count row above
        // already shows any count above 0.
        if (unit.getCount() > 1) {
            ImageWidget flagIcon = new ImageWidget(3000012, game.loadSprite(StringTable.get(-24276)), null, null, null);
            flagIcon.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            flags.add(flagIcon);
            root.addWidget(flagIcon);
            TextBox flagText = new TextBox(3000012, new StringBuilder(String.valueOf(unit.getCount())).toString(), 11, 1, Color.WHITE, Color.BLACK);
            flagText.setOutline(1);
            flagText.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
            flags.add(flagText);
            root.addWidget(flagText);
        }
        // This disabled label repeats the health value. Its left edge sits at x 59 and its top at
        // y 117.
        LabelBox valueLabel = new LabelBox(3000012, null, StringTable.get(-24234), null, 25, 20, new StringBuilder().append(unit.getHealth()).toString(), 11, Color.WHITE, Color.BLACK,
                null);
        valueLabel.setParent(new StringBuilder(StringTable.get(-24835)).append(unit.getId()).toString());
        valueLabel.setEnabled(false);
        valueLabel.setBounds(new Bounds(valueLabel.getWidth() / 2 + 59, 117 + valueLabel.getHeight() / 2));
        valueLabel.setTextStyle(1);
        root.addWidget(valueLabel);
    }

    /**
     * Adds an unnamed image widget. Its parent and position are set before the widget is handed to
     * the root.
     */
    private static void addSprite(int depth, Sprite sprite, Sprite hoverImage, String parent, int x, int y, String command, Container root) {
        Widget holder = new ImageWidget(depth, sprite, hoverImage, null, command);
        holder.setParent(parent);
        holder.setBounds(new Bounds(x, y));
        root.addWidget(holder);
    }

    /**
     * Same as addSprite, except that the widget gets a name, so it can be looked up by that name
     * later.
     */
    private static void addNamedSprite(int depth, String name, Sprite sprite, Sprite hoverImage, String parent, int x, int y, String command, Container root) {
        Widget holder = new ImageWidget(depth, name, sprite, hoverImage, null, command);
        holder.setParent(parent);
        holder.setBounds(new Bounds(x, y));
        root.addWidget(holder);
    }

    /**
     * Builds the layout group that removeDetailPanels also removes. It holds a dimming button over
     * the whole 1008 by 691 area, a backdrop clipped to a 58 px top strip, end pieces and corners,
     * a bar and a text pane whose content depends on showActions.
     */
    private static void buildLayout(Game game, boolean showActions) {
        Container root = game.getCanvas();
        root.addGroup(StringTable.get(-25357));
        root.findWidget(StringTable.get(-25357)).setBounds(new Bounds(0, 0));
        Button dimButton = new Button(3000000, null, ColorUtil.parse(StringTable.get(-25348)), new Rectangle(1008, 691), false);
        dimButton.setParent(StringTable.get(-25357));
        dimButton.setBounds(new Bounds(0, 504, 345, 1f, 0f, -128, false));
        root.addWidget(dimButton);
        Widget base = new Backdrop(3000012, StringTable.get(-25336), game.loadSprite(StringTable.get(-25327)), 4, 1, 0, 0);
        base.setParent(StringTable.get(-25357));
        // The clip rectangle is as wide as the backdrop but only 58 px tall, measured from its
        // top-left corner, so only the top strip shows. 58 is the same height as the bar row and
        // the text pane below.
        base.setBounds(new Bounds(0, base.getWidth() / 2, base.getHeight() / 2, 1f, 0f, -1, false, new Rectangle(-base.getWidth() / 2, -base.getHeight() / 2, base.getWidth(), 58)));
        root.addWidget(base);
        Sprite scrollLeft = game.loadSprite(StringTable.get(-25293));
        addSprite(3000012, scrollLeft, null, StringTable.get(-25357), scrollLeft.getWidth(null) / 2, 58 + scrollLeft.getHeight(null) / 2, null, root);
        Sprite scrollRight = game.loadSprite(StringTable.get(-25252));
        // The right end piece is placed from the root's width, so it follows the canvas size, not
        // the fixed 1008 used for the dimming button.
        addSprite(3000012, scrollRight, null, StringTable.get(-25357), root.getWidth() - scrollRight.getWidth(null) / 2, 58 + scrollRight.getHeight(null) / 2, null, root);
        Sprite[] barSprites = new Sprite[3];
        barSprites[0] = game.loadSprite(StringTable.get(-25210));
        barSprites[1] = game.loadSprite(StringTable.get(-25210));
        barSprites[2] = game.loadSprite(StringTable.get(-25210));
        // The bar spans the root's width minus twice the end-piece width, plus 24. With a 1008 px
        // root and 40 px pieces it is 952 px wide, running from x 26 to 978. It therefore overlaps
        // the left piece by 14 px and the right piece by 10 px.
        Widget titleBar = new ProgressBar(3000013, null, barSprites, root.getWidth() - (scrollRight.getWidth(null) << 1) + 24, 12);
        titleBar.setParent(StringTable.get(-25357));
        titleBar.setBounds(new Bounds(titleBar.getWidth() / 2 + scrollRight.getWidth(null) - 14, 58 + titleBar.getHeight() / 2));
        root.addWidget(titleBar);
        Sprite corner = game.loadSprite(StringTable.get(-25177));
        // The same corner sprite is drawn four times, at both sides and at two heights, 43 px
        // apart.
        addSprite(3000013, corner, null, StringTable.get(-25357), corner.getWidth(null) / 2 - 4, corner.getHeight(null) / 2 - 2, null, root);
        addSprite(3000013, corner, null, StringTable.get(-25357), corner.getWidth(null) / 2 - 4, corner.getHeight(null) / 2 + 41, null, root);
        addSprite(3000013, corner, null, StringTable.get(-25357), root.getWidth() - corner.getWidth(null) / 2 + 4, corner.getHeight(null) / 2 - 2, null, root);
        addSprite(3000013, corner, null, StringTable.get(-25357), root.getWidth() - corner.getWidth(null) / 2 + 4, corner.getHeight(null) / 2 + 41, null, root);
        ScrollPane scrollArea = new ScrollPane(3000012, game.getContext(), root, null, root.getWidth(), 58);
        scrollArea.setParent(StringTable.get(-25357));
        scrollArea.setBounds(new Bounds(scrollArea.getWidth() / 2, scrollArea.getHeight() / 2));
        root.addWidget(scrollArea);
        // The pane text is built from four pieces: a template, one of two pieces chosen by
        // showActions, a fixed middle piece, then another piece chosen by showActions.
        String template = StringTable.get(-25146);
        String textStart;
        if (showActions) {
            textStart = new StringBuilder(String.valueOf(template)).append(StringTable.get(-25109)).toString();
        } else {
            textStart = new StringBuilder(String.valueOf(template)).append(StringTable.get(-25073)).toString();
        }
        String textMiddle = new StringBuilder(String.valueOf(textStart)).append(StringTable.get(-25049)).toString();
        String xml;
        if (showActions) {
            xml = new StringBuilder(String.valueOf(textMiddle)).append(StringTable.get(-25034)).toString();
        } else {
            xml = new StringBuilder(String.valueOf(textMiddle)).append(StringTable.get(-24915)).toString();
        }
        scrollArea.setText(xml);
    }

    /**
     * Click handler attached as a Bounds callback in openUnitPair. When it fires, it builds the
     * layout using the flag it was created with.
     */
    private static class ScreenRefresher implements ClickHandler {

        private Game game;
        /**
         * Passed on as buildLayout's showActions flag: false for a single panel and true for a
         * pair.
         */
        private boolean selectFirst;

        public ScreenRefresher(Game game, boolean selectFirst) {
            this.game = game;
            this.selectFirst = selectFirst;
        }

        @Override
        public void onAction(Widget src) {
            UnitPanels.buildLayout(game, selectFirst);
        }
    }
}
