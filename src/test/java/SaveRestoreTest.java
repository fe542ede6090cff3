/*
 * Runs main three times, each in its own JVM over one temporary home: "play" changes settings and
 * finishes level 0, "check" restarts and prints what was loaded, and after the store file is
 * overwritten with three bytes, "damaged" starts fresh. Each run prints one tagged line built by
 * state, and the test compares those lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 16: save and restore, across a restart (a second JVM over the same record store). */
public class SaveRestoreTest extends Phone {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void settingsLanguageProgressAndScoreSurviveARestartAndADamagedStoreIsDropped() throws Exception {
		String played = line(run(SaveRestoreTest.class, home.getRoot(), "play"), "saved");
		String loaded = line(run(SaveRestoreTest.class, home.getRoot(), "check"), "loaded");
		// Vibration off, volume 1, sound mode 2 and French, with progress 2 after level 0.
		assertTrue(played, played.startsWith("language 1 settings 0 1 2 progress 2 best "));
		// The whole line, session values included, must match after the restart.
		assertEquals(played, loaded);

		File store = Files.walk(home.getRoot().toPath()).filter(p -> p.endsWith("op.rs")).findFirst().get().toFile();
		try (FileOutputStream out = new FileOutputStream(store)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		String fresh = line(run(SaveRestoreTest.class, home.getRoot(), "damaged"), "fresh");
		// The session part is cut off before comparing; a damaged store gives the defaults of
		// language 0, vibration on and progress 1.
		assertEquals("language 0 settings 1 0 2 progress 1 best 0 score 0", fresh.substring(0, fresh.indexOf(" session")));
	}

	private static String line(String output, String tag) {
		for (String line : output.split("\n")) {
			if (line.startsWith(tag + " ")) {
				return line.substring(tag.length() + 1);
			}
		}
		throw new AssertionError(output);
	}

	public static void main(String[] args) {
		start("file");
		String step = args[0];
		if (step.equals("play")) {
			toMainMenu();
			choose(7);
			waitScreen(3);
			press(DOWN);
			press(DOWN);
			press(RIGHT); // vibration off
			press(DOWN);
			press(RIGHT); // French
			press(RIGHT_SOFT);
			waitScreen(4);
			openLevel(0);
			runRight();
			waitScreen(68);
			System.out.println("saved " + state(GameBase.getSaved(1)));
		} else if (step.equals("check")) {
			waitScreen(10); // the language is known: no language list
			System.out.println("loaded " + state(GameBase.savedLevel));
		} else {
			waitScreen(7);
			System.out.println("fresh " + state(GameBase.getSaved(1)));
		}
		// Ends this JVM; run then expects exit code 0.
		System.exit(0);
	}

	/** music is passed in: the sound prompt turns it off until answered. */
	private static String state(int music) {
		return "language " + GameBase.languageIndex + " settings " + GameBase.getSaved(0) + " " + music + " "
			+ GameBase.getSaved(2) + " progress " + GameCanvas.progress + " best " + GameCanvas.bestTimes[0] + " score "
			+ GameBase.totalScore + " session " + Audio.sessionStart + " " + Audio.sessionId + " " + Audio.sessionSeed;
	}
}
