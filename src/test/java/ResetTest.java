/*
 * In the full game, finishes level 0, enters a '#' code on the level list, then confirms its first
 * row, reset, and checks that progress, best time and score are cleared in memory and in the
 * store.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 13: reset progress, offered once the last level is reached. */
public class ResetTest extends Phone {
	@Test
	public void resetIsOfferedAfterTheLastLevelAndItsConfirmClearsAndSaves() throws Exception {
		start();
		GameBase.demo = false; // the full game
		toMainMenu();
		openLevel(0);
		runRight();
		waitScreen(68);
		press(RIGHT_SOFT);
		waitScreen(67);
		code("11*");
		press(RIGHT_SOFT);
		waitScreen(4);
		choose(12);
		waitScreen(67);
		assertEquals(501, g.currentScreen.selectedItem.action);
		press(FIRE);
		waitScreen(78);
		press(LEFT_SOFT);
		waitScreen(74);
		assertEquals(1, GameCanvas.progress);
		assertEquals(0, GameCanvas.bestTimes[0]);
		assertEquals(0, GameBase.totalScore);
		RecordStore store = RecordStore.openRecordStore("op", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// Byte 4 holds progress and bytes 6 to 9 the total score as an int, so a reset leaves 1
		// and zero.
		assertEquals(1, record[4]);
		assertEquals(0, record[6] | record[7] | record[8] | record[9]);
	}
}
