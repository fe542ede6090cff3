/*
 * In the demo, two '#' codes take progress to 5, where it stays even after level 4 is won; the buy
 * screen follows, and from the level list row 57 leads to it again and opens the buy address. The
 * second test calls unlockLevel directly and restores demo and progress at its end for the tests
 * that share the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the trial; with unlockLevel's rules. */
public class TrialTest extends Phone {
	@Test
	public void progressStopsAtFiveThenTheBuyScreenBackAndBuy() {
		start();
		toMainMenu();
		assertTrue(GameBase.demo);
		code("12*");
		code("12*");
		assertEquals(5, GameCanvas.progress);
		openLevel(4);
		runRight();
		waitScreen(68);
		assertEquals(5, GameCanvas.progress);
		assertTrue(GameCanvas.bestTimes[4] > 0);
		press(LEFT_SOFT);
		waitScreen(-1); // buy screen
		press(RIGHT_SOFT);
		waitScreen(4);
		choose(12);
		waitScreen(67);
		assertEquals(57, g.currentScreen.selectedItem.action);
		press(FIRE);
		waitScreen(-1);
		press(LEFT_SOFT);
		waitFor("the MIDlet to end", Phone::ended);
		assertEquals("http://localhost/buy?lang=en", opened());
	}

	@Test
	public void unlockLevelStepsPastUnnamedLevelsAndKeepsToItsBounds() {
		start(); // level locks loaded
		boolean demo = GameBase.demo;
		GameBase.demo = false;
		GameCanvas.progress = 6;
		assertTrue(GameCanvas.unlockLevel(6)); // level 6 is unnamed: progress passes it
		assertEquals(8, GameCanvas.progress);
		assertTrue(GameCanvas.retryFlag);
		// Each call resets retryFlag: true after an unlock, false when nothing changed.
		assertTrue(!GameCanvas.unlockLevel(3)); // an earlier level changes nothing
		assertEquals(8, GameCanvas.progress);
		assertTrue(!GameCanvas.retryFlag);
		GameCanvas.progress = 22;
		GameCanvas.unlockLevel(22);
		assertEquals(22, GameCanvas.progress);
		GameCanvas.unlockLevel(27); // an extra slot opens the next slot, not a level
		assertEquals(22, GameCanvas.progress);
		GameBase.demo = true;
		GameCanvas.progress = 5;
		GameCanvas.unlockLevel(5);
		assertEquals(5, GameCanvas.progress);
		// In the demo, progress stays at 5 and demoLimitReached is set instead.
		assertTrue(GameBase.demoLimitReached);
		GameBase.demoLimitReached = false;
		GameBase.demo = demo;
		GameCanvas.progress = 1;
	}
}
