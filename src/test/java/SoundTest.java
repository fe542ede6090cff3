import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 15: music with the settings, and hiding and showing the MIDlet (sound through SilentMixer). */
public class SoundTest extends Phone {
	@Test
	public void musicFollowsTheSettingsAndHidingStopsItAndPausesAGame() {
		start();
		toMainMenu();
		// Track 0 is the menu music, 1 the game music, -1 none.
		waitFor("menu music", () -> AudioManager.currentMusicIndex == 0);
		choose(7);
		waitScreen(3);
		// Volume 1 -> 0 turns music off.
		press(LEFT); // volume: off
		assertEquals(-1, AudioManager.currentMusicIndex);
		press(RIGHT); // on again
		assertEquals(0, AudioManager.currentMusicIndex);
		press(DOWN);
		press(LEFT); // sound mode: effects only
		assertEquals(-1, AudioManager.currentMusicIndex);
		press(RIGHT); // music and effects
		assertEquals(0, AudioManager.currentMusicIndex);
		press(RIGHT_SOFT);
		waitScreen(4);

		// Showing another Displayable hides the canvas, as when another application comes to the
		// front.
		GMIDlet.display.setCurrent(new Form("another application"));
		waitFor("menu music to stop", () -> AudioManager.currentMusicIndex == -1);
		GMIDlet.display.setCurrent(g);
		waitFor("menu music again", () -> AudioManager.currentMusicIndex == 0);

		openLevel(0);
		waitFor("game music", () -> AudioManager.currentMusicIndex == 1);
		GMIDlet.display.setCurrent(new Form("another application"));
		waitFor("the game to stop", () -> AudioManager.currentMusicIndex == -1);
		int time = GameState.elapsedTime;
		sleep(300);
		// The clock stands while hidden.
		assertEquals(time, GameState.elapsedTime);
		GMIDlet.display.setCurrent(g);
		waitScreen(6); // shown again on the pause menu
		choose(16);
		waitFor("game music again", () -> AudioManager.currentMusicIndex == 1 && GameState.elapsedTime > time);
	}
}
