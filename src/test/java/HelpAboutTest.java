import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: help pages and About; with the text wrapping that their rows rest on. */
public class HelpAboutTest extends Phone {
	@Test
	public void helpPagesShowTheirSectionAndAboutTheVersion() {
		start();
		toMainMenu();
		choose(13);
		waitScreen(73);
		choose(158); // "Keys": help section 29
		waitScreen(1024);
		assertEquals("Left and right: 4 and 6 or the arrows. Jump: 2, 5, up or fire. Pause: left soft key.", rows(item -> item.content, " "));
		press(RIGHT_SOFT);
		waitScreen(73);
		press(RIGHT_SOFT);
		waitScreen(4);
		choose(14);
		waitScreen(1024);
		String about = rows(item -> item.content, " ");
		assertTrue(about, about.endsWith("A small platform game. Version: 1.0.0"));
	}

	@Test
	public void wrapTextBreaksAtBarsAndSpacesAndCutsLongWords() {
		start();
		toMainMenu(); // the font is loaded once a language is set
		int width = BitmapFont.stringWidth(0, "aaa bbb ") + 2; // a word is measured with its space
		// '|' forces a line break and is not kept in either line.
		assertArrayEquals(new String[] { "ab", "cd" }, ItemList.wrapText("ab|cd", 100, 0));
		// width fits "aaa bbb " but not "ccc" as well, so the line breaks before ccc.
		assertArrayEquals(new String[] { "aaa bbb", "ccc" }, ItemList.wrapText("aaa bbb ccc", width, 0));
		String[] cut = ItemList.wrapText("abcdefghijklmnop", 40, 0);
		assertTrue(cut.length > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < cut.length; i++) {
			// Each cut piece must stay narrower than the width.
			assertTrue(cut[i], BitmapFont.stringWidth(0, cut[i]) < 40);
			joined.append(cut[i]);
		}
		// Cutting long words loses no characters.
		assertEquals("abcdefghijklmnop", joined.toString());
	}

	private static void assertArrayEquals(Object[] expected, Object[] actual) {
		// The actual array is the failure message, so a mismatch shows its contents.
		org.junit.Assert.assertArrayEquals(java.util.Arrays.toString(actual), expected, actual);
	}
}
