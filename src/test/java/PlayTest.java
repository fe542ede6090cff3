/*
 * Plays level 0 from the menus to its exit and checks what is recorded, scored and saved. It then
 * sets GameState through result and calls recordResult directly, to see how best times, time
 * limits and the four result bytes of a level combine over runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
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
		assertEquals(0, GameBase.currentLevel);
		assertEquals(3, GameState.pickupsTotal);
		// scrolled a tile at a time, the ring cache shows no cell of the left wall in this empty row
		Sprite player = (Sprite) field(GameBase.game, "player");
		g.keyPressed(RIGHT);
		waitFor("column 14", () -> player.posX > 14 * 16);
		g.keyReleased(RIGHT);
		sleep(300);
		Image cache = (Image) field(field(GameBase.game, "map"), "cacheImage");
		int[] row = new int[cache.getWidth()];
		// Reads the pixel row at y = 2 * 16 + 8 = 40, the middle of tile row 2; every pixel there
		// must be opaque white, 0xffffffff.
		cache.getRGB(row, 0, row.length, 0, 2 * 16 + 8, row.length, 1);
		for (int x = 0; x < row.length; x++) {
			assertEquals("x " + x, 0xffffffff, row[x]);
		}
		runRight();
		waitScreen(68);

		assertTrue(GameState.elapsedTime > 0);
		assertEquals(GameState.elapsedTime, GameCanvas.bestTimes[0]);
		assertEquals(GameState.targetTime, GameCanvas.timeLimits[0]);
		assertEquals(0, GameCanvas.results[0]); // no life lost
		assertEquals(2, GameCanvas.progress);
		// The score here is a fixed 300 plus 10 for each pickup collected.
		assertEquals(3 * 100 + GameState.pickups * 10, GameState.levelScore);
		assertEquals(GameState.levelScore, GameBase.totalScore);

		// saved: saveData, language, then progress, levelCount and the total score
		RecordStore store = RecordStore.openRecordStore("op", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The four skipped bytes are the settings and the language; after the progress and level
		// count bytes, the ints are the total score and then level 0's best time.
		record.skipBytes(4);
		assertEquals(2, record.readByte());
		assertEquals(31, record.readByte());
		assertEquals(GameBase.totalScore, record.readInt());
		assertEquals(GameCanvas.bestTimes[0], record.readInt());

		press(LEFT_SOFT); // next level
		waitFor("level 1", () -> g.screenState == 1 && GameBase.currentLevel == 1 && !GameState.loading);
	}

	@Test
	public void recordResultKeepsTheBestOfEachRunAndTightensTheTimeLimit() {
		start();
		GameCanvas canvas = (GameCanvas) GameBase.instance;
		int score = GameBase.totalScore;
		GameCanvas.selectedLevel = 9;
		GameState.levelMode = 1; // scored by items
		// As the assertions show, the first result byte follows lives lost and keeps the lowest:
		// level 9 loses 1 and then 2 and keeps 1, level 10 loses 1 and then 0 and keeps 0.
		result(300, 0, 2, 1, 1, 3, 3, 50);
		canvas.recordResult(true);
		result(200, 0, 1, 0, 1, 3, 3, 40);
		canvas.recordResult(true);
		assertEquals(200, GameCanvas.bestTimes[9]);
		// Scored by items, the time limit becomes -1, while the best time keeps the lower 200 of
		// the two runs.
		assertEquals(-1, GameCanvas.timeLimits[9]);
		assertEquals("1 1 3 3", results(9));

		GameCanvas.selectedLevel = 10;
		GameState.levelMode = 0; // timed
		result(500, 400, 2, 0, 0, 0, 0, 30);
		canvas.recordResult(true);
		assertEquals(400, GameCanvas.timeLimits[10]);
		assertEquals("1 0 0 0", results(10));
		result(450, 420, 3, 0, 0, 0, 0, 20);
		canvas.recordResult(true);
		assertEquals(400, GameCanvas.timeLimits[10]); // the lower of limit, best time and target
		// Limit 400, best 450 and target 420 give 400, which recordResult also writes back into
		// targetTime.
		assertEquals(400, GameState.targetTime);
		assertEquals(450, GameCanvas.bestTimes[10]);
		assertEquals("0 0 0 0", results(10));
		// Every run's score is added, improved or not: 50 + 40 + 30 + 20 = 140.
		assertEquals(score + 140, GameBase.totalScore);
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void result(int time, int target, int lives, int goals, int goalsTotal, int pickups, int pickupsTotal, int score) {
		GameState.elapsedTime = time;
		GameState.targetTime = target;
		GameState.lives = lives;
		GameState.goals = goals;
		GameState.goalsTotal = goalsTotal;
		GameState.pickups = pickups;
		GameState.pickupsTotal = pickupsTotal;
		GameState.levelScore = score;
	}

	/**
	 * Each level has four bytes, so level n starts at index 4 * n.
	 */
	private static String results(int level) {
		byte[] r = GameCanvas.results;
		return r[4 * level] + " " + r[4 * level + 1] + " " + r[4 * level + 2] + " " + r[4 * level + 3];
	}
}
