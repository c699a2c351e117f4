/*
 * Connects to the game server over TCP and exchanges frames, each a mode followed by a tagged
 * binary message tree, in both directions. start tries the ports in order and keeps the first
 * socket that connects, then starts a daemon reader thread. That thread calls onReady and
 * sendLogin on the listener, then passes each decoded message to handleMessage until a read fails,
 * and finally closes the connection and calls onClosed. send runs on the caller's thread, takes a
 * lock on the output stream, and puts the mode last given to setMode in front of the message.
 * write and read are static, and their value codec mirrors itself byte for byte.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Socket client to the game server. Each frame on the wire, both ways, is the sender's mode (a
 * long) followed by one message tree (see write).
 */
public class GameClient {
    /**
     * Timeout in milliseconds for each port's connect attempt.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    private final String host;
    private final int[] ports;
    private final ServerListener listener;
    private Socket socket;
    private DataOutputStream out;
    /**
     * Volatile because the reader thread clears it through close while other threads check it in
     * send and isConnected.
     */
    private volatile boolean connected;
    private long mode;

    public GameClient(ProtocolMessage protocol, String host, int[] ports, ServerListener listener) {
        this.host = host;
        this.ports = ports;
        this.listener = listener;
    }

    /**
     * Opens the connection on the first port that answers, then reads the server's messages in a
     * background thread.
     */
    public void start() {
        // Set when any port timed out. If every port fails with some other IOException, start
        // returns without notifying the listener.
        boolean timedOut = false;
        for (int port : ports) {
            try {
                Socket candidate = new Socket();
                candidate.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                // socket and out are assigned only after connect succeeds, so a port that fails
                // never leaves a half-open socket in these fields.
                socket = candidate;
                out = new DataOutputStream(new BufferedOutputStream(candidate.getOutputStream()));
                connected = true;
                break;
            } catch (SocketTimeoutException e) {
                timedOut = true;
            } catch (IOException e) {
                // try the next port
            }
        }
        if (!connected) {
            if (timedOut) {
                listener.onTimeout();
            }
            return;
        }
        // The reader is a daemon thread, so a connection that is still open does not keep the JVM
        // alive on exit.
        Thread reader = new Thread(this::receive);
        reader.setDaemon(true);
        reader.start();
    }

    private void receive() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // Both callbacks run on the reader thread, after the input stream is open and before
            // the first message is read.
            listener.onReady();
            listener.sendLogin();
            // The loop ends only by an exception. This includes the EOFException at end of stream
            // and the SocketException thrown when close shuts the socket during a blocking read.
            while (true) {
                listener.handleMessage(read(in));
            }
        } catch (IOException e) {
            // the server closed the connection or close() was called
        } finally {
            // The finally block also runs when handleMessage throws a RuntimeException, so the
            // connection is closed and onClosed is called however the loop ends.
            close();
            listener.onClosed();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void send(ProtocolMessage message) {
        if (!connected) {
            return;
        }
        try {
            // Locking on out keeps frames sent from different threads from interleaving on the
            // stream.
            synchronized (out) {
                write(out, mode, message);
            }
        } catch (IOException e) {
            // After a failed write the socket is closed. The reader's blocking read then fails,
            // and the reader reports onClosed.
            close();
        }
    }

    /**
     * The mode travels in front of every message sent from now on.
     */
    public void setMode(long mode) {
        this.mode = mode;
    }

    public void close() {
        // connected is cleared first so that later send calls return without writing. close may
        // run twice, and closing a socket that is already closed does nothing.
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Writes one frame: the mode, then the message as name, field count and per field its key and
     * tagged value.
     */
    public static void write(DataOutputStream out, long mode, ProtocolMessage message) throws IOException {
        out.writeLong(mode);
        writeMessage(out, message);
        out.flush();
    }

    /**
     * Reads one frame written by write and returns its message.
     */
    public static ProtocolMessage read(DataInputStream in) throws IOException {
        // The mode sent by the server is read and discarded.
        in.readLong();
        return readMessage(in);
    }

    private static void writeMessage(DataOutputStream out, ProtocolMessage message) throws IOException {
        out.writeUTF(message.getName());
        // The field count comes before the entries. Fields are written in the map's iteration
        // order and read back in the same order.
        out.writeInt(message.fields.size());
        for (Map.Entry<String, Object> field : message.fields.entrySet()) {
            out.writeUTF(field.getKey());
            writeValue(out, field.getValue());
        }
    }

    private static ProtocolMessage readMessage(DataInputStream in) throws IOException {
        ProtocolMessage message = new ProtocolMessage(in.readUTF());
        // A count of zero or less gives a message with no fields.
        for (int remaining = in.readInt(); remaining > 0; remaining--) {
            String key = in.readUTF();
            message.fields.put(key, readValue(in));
        }
        return message;
    }

    /**
     * Each value is a one-byte tag followed by its payload. For example, Integer 5 becomes 'I' and
     * then the four bytes 00 00 00 05. A type not listed here, such as Long, throws an IOException
     * naming its class, and in send that closes the connection.
     */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte('N');
        } else if (value instanceof Boolean) {
            out.writeByte('Z');
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Byte) {
            out.writeByte('B');
            out.writeByte((Byte) value);
        } else if (value instanceof Short) {
            out.writeByte('S');
            out.writeShort((Short) value);
        } else if (value instanceof Integer) {
            out.writeByte('I');
            out.writeInt((Integer) value);
        } else if (value instanceof String) {
            out.writeByte('T');
            out.writeUTF((String) value);
        } else if (value instanceof ProtocolMessage) {
            out.writeByte('M');
            writeMessage(out, (ProtocolMessage) value);
        } else if (value instanceof List) {
            out.writeByte('L');
            // The element count is followed by each element through writeValue, so lists may
            // contain messages and lists to any depth.
            out.writeInt(((List) value).size());
            for (Object element : (List) value) {
                writeValue(out, element);
            }
        } else {
            throw new IOException(value.getClass().getName());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case 'N':
                return null;
            case 'Z':
                return in.readBoolean();
            case 'B':
                return in.readByte();
            case 'S':
                return in.readShort();
            case 'I':
                return in.readInt();
            case 'T':
                return in.readUTF();
            case 'M':
                return readMessage(in);
            case 'L':
                // A list always decodes as a Vector, whatever List type was written, which matches
                // the cast in ProtocolMessage.getList.
                Vector list = new Vector();
                for (int remaining = in.readInt(); remaining > 0; remaining--) {
                    list.add(readValue(in));
                }
                return list;
            default:
                // An unknown tag throws an IOException, which in receive ends the connection.
                throw new IOException(String.valueOf(tag));
        }
    }
}
