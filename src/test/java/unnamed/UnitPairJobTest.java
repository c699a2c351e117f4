package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.GameServer;

public class UnitPairJobTest {

	/**
	 * Taking seat 2 offers the pair 1 and 2 (notice 17): both panels show over a shade that keeps a click on another
	 * seat from being sent, a choice is sent and takes them away.
	 */
	@Test
	public void bothPanelsShowAndTheChoiceIsSentAndRemovesThem() throws Exception {
		GameServer server = new GameServer(0, false, null, false);
		server.teams = true;
		server.pairs = true;
		try (GameRun run = new GameRun("guest", server)) {
			run.click(StringTable.get(-8141) + 2);
			run.widget(StringTable.get(-15428));
			run.widget(StringTable.get(-15423));
			for (int unit = 1; unit <= 2; unit++) {
				String name = "unit" + unit;
				assertTrue(name, run.children(StringTable.get(-24835) + unit).stream().anyMatch(w -> w instanceof TextBox && ((TextBox) w).getText().equals(name)));
			}

			List<Integer> before = run.commands();
			run.clickAt(run.centre(StringTable.get(-8141) + 3));
			run.click(StringTable.get(-23321) + 2);
			run.waitFor("the choice", () -> run.commands().contains(-6));
			// The command at before.size() is the first one sent after the panels showed; a -1
			// from the click on seat 3 would fail here.
			assertEquals(-6, (int) run.commands().get(before.size()));
			List<Integer> chosen = new ArrayList<Integer>();
			// received must be iterated under its own lock while the server thread may still add
			// to it.
			synchronized (run.server.received) {
				for (ProtocolMessage m : run.server.received)
					if (m.getName().equals(StringTable.get(-25832)) && m.getInt(StringTable.get(-26873)) == -6)
						chosen.add(m.getChild(StringTable.get(-31268)).getInt(StringTable.get(-31255)));
			}
			assertEquals(Arrays.asList(2), chosen);
			for (int key : new int[] { -15428, -15423, -25357 })
				assertNull(run.canvas().findWidget(StringTable.get(key)));
			// the server puts the chosen unit into the army
			run.waitFor("the unit in the army", () -> run.game().getLocalPlayer().items.equals(Arrays.asList((byte) 2)));
		}
	}
}
