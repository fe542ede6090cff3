import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Job 3: losing a level; with the TileMap collisions that the moves rest on. */
public class LoseTest extends Phone {
	@Test
	public void hazardsAndWalkersCostLivesAndTheLastOneEndsWithNothingRecorded() {
		start();
		toMainMenu();
		openLevel(7); // a walker comes the other way
		g.keyPressed(RIGHT);
		// Lives start at 3; the walker on level 7 takes one.
		waitFor("the walker to cost a life", () -> GameState.lives == 2);
		// Released so the held key does not carry into the next level.
		g.keyReleased(RIGHT);

		openLevel(5); // a hazard tile in the floor
		assertEquals(3, GameState.lives);
		g.keyPressed(RIGHT);
		waitFor("the hazard to cost a life", () -> GameState.lives == 2);
		// Holding right keeps running into the hazard until no life is left, which ends the level.
		runRight();
		waitScreen(68);
		assertEquals(0, GameState.lives);
		// A lost level records nothing: no best time, no time limit, progress stays at 1 and the
		// score at 0.
		assertEquals(0, GameCanvas.bestTimes[5]);
		assertEquals(0, GameCanvas.timeLimits[5]);
		assertEquals(1, GameCanvas.progress);
		assertEquals(0, GameBase.totalScore);
	}

	@Test
	public void tileMapStandsFallsStopsAtWallsAndCeilingsAndReportsHazards() throws Exception {
		start(); // loaded: sprites, font and levels
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lv5"));
		// Skips the level's header (a byte, a short and the image), so the stream stands at the
		// map.
		in.readByte();
		in.readShort();
		GMIDlet.readImage(in);
		TileMap map = new TileMap(176, 220);
		map.load(in);
		map.setBounds(0, 0, 1, 1);
		Sprite player = new Sprite(Sprite.templates[GameState.playerSpriteIndex]);
		player.behavior = 1;

		place(player, 40, 224); // on the floor
		// stepActor returns a set of bits; these cases show 2 standing, 0 in the air, 16 on a
		// hazard, 8 at a right wall and 1 at a ceiling.
		assertEquals(2, map.stepActor(player, 0));
		assertEquals(224, player.posY);

		place(player, 40, 100); // in the air: falls faster each step
		assertEquals(0, map.stepActor(player, 0));
		assertEquals(300, player.velFixedY);

		place(player, 200, 224); // over the hazard tile of column 12
		assertEquals(16, map.stepActor(player, 0));

		place(player, 360, 224); // running into the right wall
		player.velFixedX = 1536;
		assertEquals(2 | 8, map.stepActor(player, 8));
		// 23 * 16 - 6 = 362, six pixels left of column 23's left edge at 368.
		assertEquals(23 * 16 - 6, player.posX);
		assertEquals(0, player.velFixedX);

		place(player, 160, 215); // jumping under the platform of row 11
		player.velFixedY = -3003;
		assertEquals(1, map.stepActor(player, 0));
		// 12 * 16 + 20 + 1 = 213: pushed down out of the platform, and the upward speed turns to
		// falling.
		assertEquals(12 * 16 + 20 + 1, player.posY);
		assertTrue(player.velFixedY > 0);
	}

	/**
	 * Each case starts from this; velFixedX and velFixedY are set after it, where a case needs
	 * them.
	 */
	private static void place(Sprite sprite, int x, int y) {
		sprite.posX = x;
		sprite.posY = y;
		sprite.forcedDirection = 1;
		sprite.resetPosition();
	}
}
