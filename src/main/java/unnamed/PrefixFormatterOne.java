/*
 * While the owner's helpVisible flag is set, prepends the -15467 string to any text not already
 * starting with it or with the -15463 string; otherwise returns the text unchanged.
 */
package unnamed;

class PrefixFormatterOne implements TextFormatter {

    final GameScreen2 owner;

    PrefixFormatterOne(GameScreen2 owner) {
        this.owner = owner;
    }

    public String format(String text, boolean last, boolean first) {
        if (owner.helpVisible) {
            if ((!text.startsWith(StringTable.get(-15467))) && (!text.startsWith(StringTable.get(-15463)))) {
                text = StringTable.get(-15467) + text;
            }
        }

        return text;
    }
}
