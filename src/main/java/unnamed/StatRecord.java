package unnamed;

/**
 * Plain record of a city's name, x, y and byte-sized kind, owner id and tier; all fields start
 * at their Java defaults.
 */
public class StatRecord {

    private String name;
    private int x;
    private int y;
    private byte kind;
    private byte ownerId;
    private byte tier;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return y;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public byte getKind() {
        return kind;
    }

    public void setOwnerId(byte ownerId) {
        this.ownerId = ownerId;
    }

    public byte getOwnerId() {
        return ownerId;
    }

    public void setTier(byte tier) {
        this.tier = tier;
    }

    public byte getTier() {
        return tier;
    }
}
