/*
 * Pairs a byte type with an item list; neither reference changes after construction.
 */
package unnamed;

import java.util.List;

public class ItemGroup {
    public final byte type;
    public final List items;

    public ItemGroup(byte type, List items) {
        this.type = type;
        this.items = items;
    }
}
