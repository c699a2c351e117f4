/*
 * Sends one message tree through GameClient over a loopback socket and back. A peer thread reads
 * one message with GameClient.read, writes it back with GameClient.write, then waits. The client
 * sends the message from its sendLogin callback, and its listener queues whatever it receives. The
 * test checks that each value kind survives the trip.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GameClientTest {

	@Test
	public void messageTreeGoesToThePeerAndBack() throws Exception {
		// Port 0 picks a free port.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// the peer echoes one message
		Thread peer = new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				GameClient.write(out, 0L, GameClient.read(in));
				// Blocks until the client sends more or closes, so the socket stays open until
				// then.
				in.read();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		peer.start();

		ProtocolMessage root = ProtocolMessage.parse("1713810228;20;PROTOCOL_HASH;;:;");
		ProtocolMessage m = root.createMessage("unit");
		m.putByte("b", (byte) -3);
		m.putValue("s", (short) 300);
		m.putInt("i", 70000);
		m.setBoolean("z", true);
		m.putString("t", "text");
		// getChild gives a child to fill, and putChild stores it back under the same key.
		ProtocolMessage pos = m.getChild("pos");
		pos.putInt("x", 4);
		m.putChild("pos", pos);
		m.getList("bytes").add((byte) 1);
		m.getList("bytes").add((byte) 2);
		m.getList("names").add("a");
		ProtocolMessage entry = m.createMessage("entry");
		entry.getChild("offset").putInt("y", -5);
		m.getList("entries").add(entry);

		BlockingQueue<ProtocolMessage> received = new LinkedBlockingQueue<>();
		// A one-element array, so that the listener's sendLogin can reach the client, which is
		// only built after the listener.
		GameClient[] client = new GameClient[1];
		client[0] = new GameClient(root, "localhost", new int[] {server.getLocalPort()}, new ServerListener() {
			public void handleMessage(ProtocolMessage message) {
				received.add(message);
			}

			public void onReady() {
			}

			public void sendLogin() {
				// The tree goes out when the client asks for a login.
				client[0].send(m);
			}

			public void onTimeout() {
			}

			public void onClosed() {
			}

			public String getUserName() {
				return "u";
			}
		});
		client[0].start();
		assertTrue(client[0].isConnected());

		// Waits up to 10 s for the echo and closes both ends before checking it, so a null result
		// still releases the sockets.
		ProtocolMessage back = received.poll(10, TimeUnit.SECONDS);
		client[0].close();
		server.close();
		assertNotNull(back);
		assertEquals("unit", back.getName());
		assertEquals(-3, back.getByte("b"));
		assertEquals(300, back.getShort("s"));
		assertEquals(70000, back.getInt("i"));
		assertTrue(back.getBoolean("z"));
		assertEquals("text", back.getString("t"));
		// The (Object) cast selects the getChild overload that takes an Object key.
		assertEquals(4, back.getChild((Object) "pos").getInt("x"));
		assertTrue(back.has("i"));
		assertFalse(back.has("missing"));
		assertEquals(70000, back.getValue("i"));
		Vector bytes = back.getList("bytes");
		assertEquals(Byte.valueOf((byte) 2), (Byte) bytes.get(1));
		assertArrayEquals(new String[] {"a"}, (String[]) back.getList("names").toArray(new String[0]));
		ProtocolMessage e = (ProtocolMessage) back.getList("entries").get(0);
		assertEquals(-5, e.getChild((Object) "offset").getInt("y"));
	}
}
