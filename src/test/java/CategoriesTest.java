import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: level categories. */
public class CategoriesTest extends Phone {
	@Test
	public void eachCategoryListsTheReachedNamedLevelsOfItsTypeAndReplaysOne() {
		start();
		toMainMenu();
		openLevel(0);
		runRight();
		waitScreen(68);
		press(RIGHT_SOFT); // to the level menu
		waitScreen(67);
		assertEquals("151 152", actions()); // next level, the one type reached so far
		choose(152);
		waitScreen(69);
		// Actions are 100 + level. Levels 0 and 1 are the type-0 levels reached so far.
		assertEquals("100 101", actions());
		assertTrue(GameCanvas.bestTimes[0] > 0); // shown beside the selected level
		choose(100);
		waitFor("level 0 again", () -> g.screenState == 1 && GameBase.currentLevel == 0 && !GameState.loading);
		runRight();
		waitScreen(68);

		code("11*"); // all levels reached
		press(LEFT_SOFT); // a replay leads back to the level menu
		waitScreen(67);
		// 152 plus the type picks a category, so 153 is type 1, levels 3 to 7.
		choose(153);
		waitScreen(70);
		assertEquals("103 104 105 107", actions()); // type 1 without the unnamed level 6
	}

	private static String actions() {
		return rows(item -> item.action, " ");
	}
}
