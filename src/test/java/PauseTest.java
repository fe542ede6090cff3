/*
 * Opens level 5 and loses a life on it, then uses the pause menu to continue, to restart and to
 * quit, checking that the clock stops while paused and that a restart keeps the lives left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the pause menu of a game. */
public class PauseTest extends Phone {
	@Test
	public void pauseContinueRestartKeepingLivesAndQuitToTheMenu() {
		start();
		toMainMenu();
		openLevel(5);
		g.keyPressed(RIGHT);
		waitFor("a life lost", () -> GameState.lives == 2);
		g.keyReleased(RIGHT);

		press(LEFT_SOFT);
		waitScreen(6);
		int time = GameState.elapsedTime;
		sleep(300);
		assertEquals("the clock stands while paused", time, GameState.elapsedTime);
		choose(16);
		waitFor("the game to go on", () -> g.screenState == 1 && GameState.elapsedTime > time);

		press(LEFT_SOFT);
		waitScreen(6);
		choose(17);
		// A restart counts as done once play resumes with the clock below its value at the pause.
		waitFor("the restart", () -> g.screenState == 1 && !GameState.loading && GameState.elapsedTime < time);
		assertEquals(5, GameBase.currentLevel);
		assertEquals(2, GameState.lives);

		press(LEFT_SOFT);
		waitScreen(6);
		choose(5);
		waitScreen(2);
		press(LEFT_SOFT);
		waitScreen(4);
		waitFor("the game to be finished", () -> GameBase.game == null);
	}
}
