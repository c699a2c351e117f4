/*
 * Pairs a fixed byte id with a replaceable, initially empty HashMap of raw entries.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ByteKeyedMap {

    public final byte id;
    public Map entries;

    public ByteKeyedMap(byte id2) {
        id = id2;
        entries = new HashMap();
    }
}
