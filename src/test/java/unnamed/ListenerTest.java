/*
 * Checks that List.remove drops the Listener whose modifier matches the removed one by key, even
 * though other arguments differ.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListenerTest {

	@Test
	public void aUnitDropsAModifierByItsKey() {
		List<Listener> observers = new ArrayList<Listener>();
		observers.add(new Listener(new Modifier("poisoned", "p.png", "icon", "poisoned", false, 4, true)));
		observers.add(new Listener(new Modifier("blessed", "b.png", "icon", "blessed", true, 4, true)));

		// The second, third and last arguments differ from the stored listener's, yet equals must
		// still match it.
		observers.remove(new Listener(new Modifier("poisoned", "", "", "poisoned", false, 4, false)));

		assertEquals(1, observers.size());
		assertEquals("blessed", observers.get(0).key);
	}
}
