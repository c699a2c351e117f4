/*
 * Equality and hashing use only name, so two records with the same name match in hash-based
 * collections whatever their seat, level or items. name must be non-null, because hashCode calls
 * name.hashCode().
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Player record identified by name; the seat, level and experience fields start at -1 to mean unset.
 */
public class UnitInfo {

    public final String name;
    public int seat;
    public List items;
    public int count;
    public boolean active;
    public byte colorIndex;
    public byte id;
    public byte level;
    public int experience;
    public int experienceToNext;

    public UnitInfo(String id) {
        name = id;
        seat = -1;
        items = new ArrayList();
        active = false;
        count = 0;
        colorIndex = 0;
        // this. is needed because the constructor parameter id holds the name.
        this.id = 0;
        level = -1;
        experience = -1;
        experienceToNext = -1;
    }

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
