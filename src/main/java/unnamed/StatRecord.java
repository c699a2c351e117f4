package unnamed;

/**
 * Plain record of a stat's name, level, cost and byte-sized kind, flags and tier; all fields start
 * at their Java defaults.
 */
public class StatRecord {

    private String name;
    private int level;
    private int cost;
    private byte kind;
    private byte flags;
    private byte tier;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public int getCost() {
        return cost;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public byte getKind() {
        return kind;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public byte getFlags() {
        return flags;
    }

    public void setTier(byte tier) {
        this.tier = tier;
    }

    public byte getTier() {
        return tier;
    }
}
