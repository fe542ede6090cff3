/*
 * Walks the options rows from the main menu, changing each setting with RIGHT and checking it at
 * once in memory, then leaves with the right soft key and reads the first record of the "op"
 * store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 5: the options screen. */
public class OptionsTest extends Phone {
	@Test
	public void volumeSoundModeVibrationAndLanguageChangeAndAreSavedOnLeaving() throws Exception {
		start();
		toMainMenu();
		choose(7);
		waitScreen(3);
		// The DOWN presses below count on the rows coming in this order: volume, sound mode,
		// vibration, language.
		assertEquals(20, g.currentScreen.selectedItem.action);
		press(RIGHT); // music volume 1 -> 2
		assertEquals(2, GameBase.getSaved(1));
		press(DOWN);
		press(RIGHT); // sound mode: music + effects -> music
		assertEquals(0, GameBase.getSaved(2));
		press(DOWN);
		press(RIGHT); // vibration on -> off
		assertEquals(0, GameBase.getSaved(0));
		press(DOWN);
		assertEquals("Play", GameBase.strings[4]);
		press(RIGHT); // English -> French
		assertEquals(1, GameBase.languageIndex);
		assertEquals("Jouer", GameBase.strings[4]);
		assertEquals("Niveaux bonus", ((UiItem) g.mainMenu.items.elementAt(1)).content);
		assertEquals("/font", BitmapFont.fontPath);
		assertTrue(BitmapFont.getGlyphHeight(0) > 0);

		press(RIGHT_SOFT);
		waitScreen(4);
		RecordStore store = RecordStore.openRecordStore("op", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The record starts with the three saved settings by index, then the language index: 0, 2,
		// 0 and 1 here.
		assertArrayEquals(new byte[] { 0, 2, 0, 1 }, Arrays.copyOf(record, 4));
	}
}
