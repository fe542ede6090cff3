import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 2: a level played to its exit from the menus; with the rules it rests on. */
public class PlayTest extends Phone {
	@Test
	public void levelPlayedToItsExitIsRecordedSavedAndOpensTheNext() throws Exception {
		start();
		toMainMenu();
		choose(12);
		waitScreen(74); // the first level type's intro
		press(LEFT_SOFT);
		waitFor("level 0", () -> g.screenState == 1 && !GameState.loading);
		assertEquals(0, GameBase.startPage);
		assertEquals(3, GameState.pickupsTotal);
		runRight();
		waitScreen(68);

		assertTrue(GameState.elapsedTime > 0);
		assertEquals(GameState.elapsedTime, GameCanvas.bestTimes[0]);
		assertEquals(GameState.targetTime, GameCanvas.timeLimits[0]);
		assertEquals(0, GameCanvas.results[0]); // no life lost
		assertEquals(2, GameCanvas.progress);
		assertEquals(3 * 100 + GameState.pickups * 10, GameState.levelScore);
		assertEquals(GameState.levelScore, GameBase.totalScore);

		// saved: saveData, language, then progress, levelCount and the total score
		RecordStore store = RecordStore.openRecordStore("op", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		record.skipBytes(4);
		assertEquals(2, record.readByte());
		assertEquals(31, record.readByte());
		assertEquals(GameBase.totalScore, record.readInt());
		assertEquals(GameCanvas.bestTimes[0], record.readInt());

		press(LEFT_SOFT); // next level
		waitFor("level 1", () -> g.screenState == 1 && GameBase.startPage == 1 && !GameState.loading);
	}
}
