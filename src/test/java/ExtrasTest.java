import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: extra levels; with countCompleted's count that opens them. */
public class ExtrasTest extends Phone {
	@Test
	public void extrasOpenAtThirteenCompletionsThenSlotsAndAWonSlotReturnsToTheList() {
		start();
		toMainMenu();
		UiItem row = (UiItem) g.mainMenu.items.elementAt(1);
		assertEquals(200, row.action);
		assertEquals(1, row.type); // locked: shown, not selectable
		press(DOWN);
		assertEquals(3, g.currentScreen.selectedItem.action);

		// eleven completions: levels 1-5 in time without a life lost, level 6 late without a life lost
		for (int level = 1; level <= 6; level++) {
			// A limit of 50 against a best time of 100 makes level 6 late.
			GameCanvas.timeLimits[level] = level < 6 ? 600 : 50;
			GameCanvas.bestTimes[level] = 100;
		}
		openLevel(0); // two more
		runRight();
		waitScreen(68);
		assertEquals(201, g.currentScreen.leftItem.action);
		assertEquals(0, row.type);
		press(LEFT_SOFT);
		waitScreen(76); // the unlock text
		press(RIGHT_SOFT);
		waitScreen(67);
		press(RIGHT_SOFT);
		waitScreen(4);

		choose(200);
		waitScreen(75);
		assertEquals(1, g.currentScreen.items.size());
		press(FIRE);
		// Slot 1 is level 26, the first extra level.
		waitFor("slot 1", () -> g.screenState == 1 && GameBase.currentLevel == 26 && !GameState.loading);
		runRight();
		waitScreen(75);
		// Winning a slot sets phase 8 and returns to the slot list, now with a second slot open.
		assertEquals(8, GameState.phase);
		assertEquals(2, g.currentScreen.items.size());
		assertEquals(162, g.currentScreen.selectedItem.action);
	}
}
