package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Unit record identified by name; most position and slot fields start at -1 to mean unset.
 */
public class UnitInfo {

    public final String name;
    public int slot;
    public List items;
    public int count;
    public boolean active;
    public byte rank;
    public byte stance;
    public byte facing;
    public int row;
    public int column;

    public UnitInfo(String id) {
        name = id;
        slot = -1;
        items = new ArrayList();
        active = false;
        count = 0;
        rank = 0;
        stance = 0;
        facing = -1;
        row = -1;
        column = -1;
    }

    /**
     * Equality uses the name only, so units with the same name are equal whatever their other
     * fields hold.
     */
    @Override
    public boolean equals(Object other) {
        if ((other instanceof UnitInfo) && (((UnitInfo) other).name.equals(name))) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
