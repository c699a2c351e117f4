package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;

import standin.Host;

public class ConnectJobTest {

	@Test
	public void loginReachesTheServerOnceAndTheMapHeaderOpensTheSeatLobby() throws Exception {
		try (GameRun run = new GameRun(false, null, false)) {
			assertTrue(run.connected);
			// the seat lobby: one seat panel per seat of the map header, on the canvas in the window
			run.widget(StringTable.get(-8461) + 1);
			assertTrue(run.canvas().isShowing());
			// Exactly one message of this name: it is not sent again once the lobby opens.
			assertEquals(1, Collections.frequency(run.received(), StringTable.get(-26026)));
		}
	}

	@Test
	public void connectingWhereNoServerListensReturnsFalse() throws Exception {
		int port;
		// The port comes from a socket that is closed again at once, so nothing listens there
		// unless another process takes it meanwhile.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Host host = new Host("guest");
		try {
			assertFalse(host.start(port));
		} finally {
			// The host is disposed on the event thread even though its start failed.
			GameRun.onEdt(() -> {
				host.dispose();
				return null;
			});
		}
	}
}
