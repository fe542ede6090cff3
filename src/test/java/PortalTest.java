/*
 * Confirms the portal row with the left soft key; the MIDlet ends after the host is asked to open
 * the portal address.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: the portal row and its confirm. */
public class PortalTest extends Phone {
	@Test
	public void portalConfirmOpensThePortalAndEndsTheMIDlet() {
		start();
		toMainMenu();
		choose(18);
		waitScreen(8);
		press(LEFT_SOFT);
		waitFor("the MIDlet to end", Phone::ended);
		assertEquals("http://localhost/portal", opened());
	}
}
