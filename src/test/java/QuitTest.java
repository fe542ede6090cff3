/*
 * On the quit confirm, the right soft key goes back to the main menu and the left one ends the
 * MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 11: quit and its confirm. */
public class QuitTest extends Phone {
	@Test
	public void quitConfirmEndsTheMIDletAndNoGoesBack() {
		start();
		toMainMenu();
		choose(202);
		waitScreen(77);
		press(RIGHT_SOFT);
		waitScreen(4);
		assertFalse(ended());
		choose(202);
		waitScreen(77);
		press(LEFT_SOFT);
		waitFor("the MIDlet to end", Phone::ended);
	}
}
