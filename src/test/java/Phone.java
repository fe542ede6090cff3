import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet in MicroEmulator's headless mode inside this JVM (one MIDlet
 * per JVM; surefire forks per test class), presses keys the way the host does and waits for the
 * state that the program keeps.
 */
public class Phone {
	/**
	 * Key codes as the host sends them; '#' and digits are passed as their characters.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/** What the host and the MIDlet printed, for platformRequest's URLs. */
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	static GameBase g;

	static GameBase start() {
		return start("memory");
	}

	/** Starts from the built JAD (its properties reach getAppProperty) and waits for the first screen. */
	static GameBase start(String rms) {
		if (g != null) {
			return g; // one MIDlet per JVM: the tests of a class share it
		}
		// Output is teed into log so opened() can find the URLs the host prints.
		System.setOut(new PrintStream(tee(System.out), true));
		System.setErr(new PrintStream(tee(System.err), true));
		Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", rms,
			"--propertiesjad", "target/gmidlet.jad", "GMIDlet" }));
		// Daemon, so the JVM can exit with the host still running.
		host.setDaemon(true);
		host.start();
		waitFor("the first screen", () -> GameBase.instance != null && GameBase.instance.currentScreen != null);
		return g = GameBase.instance;
	}

	private static OutputStream tee(OutputStream out) {
		return new OutputStream() {
			public void write(int b) {
				synchronized (log) {
					log.write(b);
				}
				// A failing original stream is ignored; log still gets the byte.
				try {
					out.write(b);
				} catch (Exception e) {
				}
			}
		};
	}

	static String log() {
		synchronized (log) {
			return log.toString();
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// 20 seconds; the failure message carries the screen, states, level and lives.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; screen " + mode() + ", state " + g.screenState + "/" + g.threadState
					+ ", level " + GameBase.currentLevel + ", lives " + GameState.lives);
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static int mode() {
		ItemList screen = g == null ? null : g.currentScreen;
		// -100 when nothing is shown yet; it matches none of the modes these tests wait for.
		return screen == null ? -100 : screen.mode;
	}

	/** One field of each row of the current list, joined. */
	static String rows(Function<UiItem, Object> field, String separator) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < g.currentScreen.items.size(); i++) {
			text.append(i > 0 ? separator : "").append(field.apply((UiItem) g.currentScreen.items.elementAt(i)));
		}
		return text.toString();
	}

	static void waitScreen(int mode) {
		// Also needs screenState 2, the menus, so a screen still being set up does not count.
		waitFor("screen " + mode, () -> mode() == mode && g.screenState == 2);
	}

	/** Presses and releases a key; in the menus, waits until the worker has handled it. */
	static void press(int key) {
		g.keyPressed(key);
		g.keyReleased(key);
		// a game's worker takes only the left soft key
		waitFor("the key to be taken", () -> g.pendingKey == 0 || g.threadState != 3 && key != LEFT_SOFT);
		// Gives the handled key time to show its effect.
		sleep(150);
	}

	/** A '#' code: '#' and three keys. */
	static void code(String keys) {
		// openLevel(5) sends '#', '0', '5', '0'.
		press('#');
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}

	/** Moves down the current list to the row with this action and fires it. */
	static void choose(int action) {
		// At most 20 presses; the assert below fails if the action was never reached.
		for (int i = 0; i < 20 && g.currentScreen.selectedItem.action != action; i++) {
			press(DOWN);
		}
		assertEquals(action, g.currentScreen.selectedItem.action);
		press(FIRE);
	}

	/** First start: language list, the first language, "yes" to sound, the main menu (if not there yet). */
	static void toMainMenu() {
		// The tests of a class share one MIDlet, so a later test may already be here.
		if (mode() == 4) {
			return;
		}
		waitScreen(7);
		press(FIRE);
		waitScreen(10);
		press(LEFT_SOFT);
		waitScreen(4);
	}

	/** Opens a level by its '#' code and waits until it is being played. */
	static void openLevel(int level) {
		// Level 5 gives "050", level 12 gives "120".
		code((level < 10 ? "0" : "") + level + "0");
		waitFor("level " + level, () -> g.screenState == 1 && GameBase.currentLevel == level && !GameState.loading);
	}

	/** Holds right until the level ends, and waits for the screen that follows. */
	static void runRight() {
		g.keyPressed(RIGHT);
		// threadState 3 with no game means the worker is back in the menus.
		waitFor("the level to end", () -> g.threadState == 3 && GameBase.game == null);
		g.keyReleased(RIGHT);
		sleep(200); // the worker clears the pending key once back in the menus
	}

	static boolean ended() {
		// Ended only when the state is -1 and the worker thread has died.
		return g.threadState == -1 && !GameBase.thread.isAlive();
	}

	static String opened() {
		String marker = "handle the following URL: ";
		String text = log();
		int at = text.lastIndexOf(marker);
		// The last URL printed, up to the first whitespace.
		return at < 0 ? null : text.substring(at + marker.length()).split("\\s")[0];
	}

	/** Runs main's main(args) in a JVM of its own, its record store under home; returns what it printed. */
	static String run(Class<?> main, File home, String... args) throws Exception {
		String[] command = new String[5 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		// user.home places the "file" record store under home.
		command[1] = "-Duser.home=" + home;
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = main.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The process must exit with 0; its output is the failure message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
