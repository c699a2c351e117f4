package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A named message tree exchanged with the server. Field values are Boolean, Byte, Short, Integer,
 * String, a child ProtocolMessage or a Vector of such values. A child or list asked for and not
 * yet present is created empty, so an outgoing message can be filled in place.
 */
public class ProtocolMessage {
    private final String name;
    /**
     * Insertion order is kept, and it is the order in which fields are written to the wire.
     */
    final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    ProtocolMessage(String name) {
        this.name = name;
    }

    /**
     * The schema starts with its hash; the root made from it is named by that hash and serves as
     * the factory of all messages.
     */
    public static ProtocolMessage parse(String schema) {
        // The name is the text before the first ';'. A schema without ';' throws
        // StringIndexOutOfBoundsException.
        return new ProtocolMessage(schema.substring(0, schema.indexOf(';')));
    }

    public ProtocolMessage createMessage(String name) {
        // Any name is accepted, and the new message has no link to this one.
        return new ProtocolMessage(name);
    }

    public String getName() {
        return name;
    }

    public boolean has(Object key) {
        return fields.containsKey(key);
    }

    public Object getValue(String key) {
        return fields.get(key);
    }

    public byte getByte(String key) {
        // Any stored Number is narrowed. For example, an Integer 300 read here gives 44. A missing
        // key throws NullPointerException.
        return ((Number) fields.get(key)).byteValue();
    }

    public short getShort(String key) {
        return ((Number) fields.get(key)).shortValue();
    }

    public int getInt(String key) {
        return ((Number) fields.get(key)).intValue();
    }

    public boolean getBoolean(String key) {
        // A missing key throws NullPointerException on unboxing.
        return (Boolean) fields.get(key);
    }

    public String getString(String key) {
        return (String) fields.get(key);
    }

    public Vector getList(String key) {
        // Just reading a missing list stores an empty one, which is then sent with the message. A
        // non-Vector value throws ClassCastException.
        Vector list = (Vector) fields.get(key);
        if (list == null) {
            list = new Vector();
            fields.put(key, list);
        }
        return list;
    }

    public ProtocolMessage getChild(Object key) {
        ProtocolMessage child = (ProtocolMessage) fields.get(key);
        if (child == null) {
            // The key must be a String here. The new child is stored, like a list in getList.
            child = addChild((String) key);
        }
        return child;
    }

    public ProtocolMessage addChild(String key) {
        ProtocolMessage child = new ProtocolMessage(key);
        // Replaces any value already under the key.
        fields.put(key, child);
        return child;
    }

    public void putChild(String key, ProtocolMessage child) {
        fields.put(key, child);
    }

    public void putValue(String key, Object value) {
        fields.put(key, value);
    }

    public void putInt(String key, int value) {
        fields.put(key, value);
    }

    public void putByte(String key, byte value) {
        fields.put(key, value);
    }

    public void putString(String key, String value) {
        fields.put(key, value);
    }

    public void setBoolean(String key, boolean value) {
        fields.put(key, value);
    }
}
