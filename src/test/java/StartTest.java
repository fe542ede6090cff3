import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 1: start. Each run is a JVM of its own with the record store on disk, so the second is a restart. */
public class StartTest extends Phone {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void firstStartAsksTheLanguageASecondStartDoesNot() throws Exception {
		String first = run(StartTest.class, home.getRoot(), "first");
		// Splash (-3), loading (-1), menus (2); then language list, sound prompt, main menu.
		assertTrue(first, first.contains("states -3 -1 2; screens 7 10 4"));
		String second = run(StartTest.class, home.getRoot(), "second");
		assertTrue(second, second.contains("screens 10 4"));
		// The saved language skips the language list.
		assertFalse(second, second.contains("screens 7"));
	}

	/** Splash (-3), loading (-1), menus (2); then the screens seen on the way to the main menu. */
	public static void main(String[] args) {
		StringBuffer seen = new StringBuffer("states");
		// Started on a thread of its own, so this loop can watch screenState change.
		new Thread(() -> start("file")).start();
		int last = 0;
		while (g == null || g.currentScreen == null) {
			GameBase view = GameBase.instance;
			// last starts at 0, so only states other than 0 are recorded.
			if (view != null && view.screenState != last) {
				seen.append(' ').append(last = view.screenState);
			}
			sleep(5);
		}
		seen.append("; screens");
		if (args[0].equals("first")) {
			waitScreen(7);
			seen.append(" 7");
			press(FIRE);
		}
		waitScreen(10);
		seen.append(" 10");
		press(LEFT_SOFT);
		waitScreen(4);
		seen.append(" 4");
		System.out.println(seen);
		// Ends the JVM with the MIDlet still running; run() checks for exit code 0.
		System.exit(0);
	}

	/** readFrame, which loading rests on: slots, flags and stream alignment, whole block or one frame. */
	@Test
	public void readFrameFillsTheFramesSlotsAndKeepsTheStreamAligned() throws Exception {
		start(); // loaded: sprites, font and levels
		byte[] title = getClass().getResourceAsStream("/title__en").readAllBytes();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2 | 4); // several frames, type bit 4
		out.write(title); // the data's length, then the PNG
		// Three frames.
		out.writeShort(3);
		out.writeByte(0); // frame 1: no patches, as a short count
		out.writeShort(0);
		out.writeByte(1); // frame 2: one patch, rewriting the first byte as it is
		out.writeShort(0);
		out.writeByte(title[2]);
		// A marker after the block: reading it back proves readFrame consumed exactly the block.
		out.writeByte(0x55);
		byte[] block = bytes.toByteArray();

		Image[] images = new Image[4];
		short[] flags = new short[4];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(block));
		// Asks for one frame; the whole block is still consumed.
		GMIDlet.readFrame(in, images, flags, 1, 2, true);
		assertEquals(0x55, in.readByte());
		assertTrue(images[3] != null && images[1] == null && images[2] == null);
		// 3 | 1 << 10 | 128 = 1155.
		assertEquals(3 | 1 << 10 | 128, flags[1]);

		in = new DataInputStream(new ByteArrayInputStream(block));
		images = new Image[4];
		// -1 reads every frame, into slots 0 to 2.
		GMIDlet.readFrame(in, images, flags, 0, -1, true);
		assertEquals(0x55, in.readByte());
		assertTrue(images[0] != null && images[1] != null && images[2] != null && images[3] == null);
		// 3 | 7 << 8 | 128 = 1923.
		assertEquals(3 | 7 << 8 | 128, flags[0]);
	}
}
