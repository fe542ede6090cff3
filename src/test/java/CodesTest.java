import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: '#' codes, in the menus and in a game. */
public class CodesTest extends Phone {
	@Test
	public void codesOpenLevelsUnlockPauseAndGoBack() {
		start();
		toMainMenu();
		code("12*");
		assertEquals(3, GameCanvas.progress);
		openLevel(5); // #050
		code("12*");
		assertEquals(5, GameCanvas.progress);
		code("71*");
		waitScreen(6);
		choose(16);
		waitFor("the game", () -> g.screenState == 1);
		openLevel(1); // #010 in a game
		code("71*");
		waitScreen(6);
		choose(5);
		waitScreen(2);
		press(LEFT_SOFT);
		waitFor("the menu", () -> mode() == 4 && GameBase.game == null);

		code("11*");
		// 22 is every named-range level, LEVELS in the resource build.
		assertEquals(22, GameCanvas.progress);
		code("21*");
		waitScreen(4);
		choose(200);
		waitScreen(75);
		// One extra slot is open before "23*", and all five after it.
		assertEquals(1, g.currentScreen.items.size());
		code("93*");
		waitScreen(4);
		code("23*");
		choose(200);
		waitScreen(75);
		assertEquals(5, g.currentScreen.items.size());

		openLevel(23); // a level past the named ones: it has a level file and a lock entry
		runRight();
		waitScreen(68);
		// A level past the named ones still records its best time.
		assertTrue(GameCanvas.bestTimes[23] > 0);
		press(LEFT_SOFT); // keys are still taken: the trial's buy screen
		waitScreen(-1);
	}
}
