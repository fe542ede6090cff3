/*
 * Runs the whole program on one Canvas: a worker thread started from start() steps through the
 * numeric threadState machine in run(), and paint() draws the splash, the loading view, the
 * current menu list or the game, chosen by screenState. Key presses arrive on the LCDUI thread and
 * either go straight to the running game or are handed to the loop through pendingKey under
 * sleepLock. Menus are built from numeric ids in createScreen, and their item actions come back
 * through handleAction. Settings, the language index, session values and five high scores are
 * saved to the record store "op" by saveState/saveRecord and read back by loadState in the same
 * byte order, while per-language text resources are found by loadLanguages and loaded by
 * loadTextsForLanguage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameBase extends Canvas implements Runnable {
	/**
	 * Set by the constructor; static helpers such as loadTexts and loadTextsForLanguage reach the
	 * canvas through it, so a GameBase must be constructed before they run.
	 */
	public static GameBase instance = null;

	/**
	 * Absolute time in milliseconds after which the menu loop plays sound 0 once; Long.MAX_VALUE
	 * means nothing is scheduled. consumeTick sets it to showTime + 1000 after the canvas is shown
	 * again.
	 */
	public long wakeTime = Long.MAX_VALUE;
	public static GMIDlet midlet;
	public static Graphics graphics;
	/**
	 * Null while no game is running; the wake sound, setSaved and the options list all test it to
	 * decide menu music and menu contents.
	 */
	public static GameState game;
	public final Display display;
	public Image splash;
	/**
	 * Picks the splash resource "/br" + splashIndex and stretches the intro timeout to
	 * (splashIndex + 1) * 1500 ms.
	 */
	public byte splashIndex;

	public static int screenWidth;
	public static int screenHeight;
	public static int gameMusic = 1;
	// -3 splash, -1 loading, 1 in game, 2 menu screens
	public int screenState = -3;
	/**
	 * Values used by run(): 1 on the calling thread, 2 init, 3 menu loop, 4 start a level, 5 game
	 * loop, -1 quit.
	 */
	public int threadState = 1;

	/**
	 * Holds the three key codes typed after '#'.
	 */
	private StringBuffer keyBuffer = new StringBuffer(3);
	private boolean inCode;
	public static Thread thread;
	/**
	 * Written by keyPressed and read-and-cleared by the loop thread, both under sleepLock; 0 means
	 * no key, and -6 pauses a running game.
	 */
	public int pendingKey;
	/**
	 * showTime is cleared and hideTime set by hideNotify; a nonzero hideTime makes consumeTick
	 * block until showNotify sets showTime again.
	 */
	public long showTime;
	public long hideTime;

	//Thread LCDUI
	private final Object paintLock = new Object(); // synchronises paint
	/**
	 * Guards the pendingKey handoff and is also the monitor the loop waits on, both for frame
	 * pacing and while the canvas is hidden.
	 */
	private final Object sleepLock = new Object();

	//Main Menu
	public static int pageIndex;
	public static int currentLevel;
	public ItemList currentScreen;
	public ItemList mainMenu, optionsMenu;

	//Data
	public static byte[] saveData = { 1, 0, 2 };
	/**
	 * Holds the byte at saveData[1] that showPlayScreen takes before muting; -1 means nothing was
	 * stored, and action 21 writes it back.
	 */
	public static byte savedLevel = -1;
	public static String[] strings;
	public static byte languageCount;
	/**
	 * Stays -1 from the constructor until loadState or loadLanguages sets it.
	 */
	public static byte languageIndex;
	public static String[] languages;
	/**
	 * When null, the main menu has no portal entry.
	 */
	public static String portalUrl;

	//Highscores
	public static int[] scores;
	/**
	 * names and scores each get five slots in loadState; saveRecord writes a null name as "".
	 */
	public static String[] names;
	public static int totalScore;
	public Sprite flagSprite = null;
	/**
	 * While true, paint draws nothing, so a language switch never paints half-loaded strings or
	 * fonts.
	 */
	public boolean suspended = false;
	 
	public static boolean demoLimitReached = false;

	public static String[] texts;
	public static String[][] pages;
	public static boolean demo;
	public static String demoUrl;

	/**
	 * Publishes this canvas through static fields before anything else runs; the session start
	 * time set here is overwritten if loadState finds a saved record.
	 */
	public GameBase(GMIDlet midlet) {
		GameBase.midlet = midlet;
		display = Display.getDisplay(midlet);
		instance = this;
		ItemList.display = this;

		GameBase.languageIndex = -1;
		Audio.sessionStart = System.currentTimeMillis();

	}

	/**
	 * Calls run() on the caller's thread: with threadState 1 it makes this canvas current, starts
	 * the worker thread and returns at once.
	 */
	public final void start() {
		run();
	}

	public final void paint(Graphics g) {
		if (suspended)
            return;
        
		// The Graphics of this paint call is copied into the static fields of other classes so
		// their drawing code targets the current frame.
		graphics = g;

		GMIDlet.graphics = graphics;
		BitmapFont.graphics = graphics;
		GameState.graphics = graphics;

		if (screenState == 1) {
			game.render();
			return;
		}
		if (screenState == -3) {
			drawSplash();
			return;
		}
		if (screenState == -1) {
			drawLoading();
			return;
		}
		if (currentScreen == null) {
			return;
		}
		clearScreen();
		// Lists carrying flag 0x2000, such as the options list when it has a language row, paint
		// under paintLock.
		if ((currentScreen.flags & 0x2000) != 0) {
			synchronized (paintLock) {
				currentScreen.paint(GMIDlet.graphics);
			}
		} else {
			currentScreen.paint(graphics);
		}
		afterPaint();
	}

	public void drawSplash() {
		int w = getWidth();
		int h = getHeight();
		// 16777215 is 0xFFFFFF, white; the whole screen is cleared before the splash image is
		// centred.
		graphics.setColor(16777215);
		graphics.setClip(0, 0, w, h);
		graphics.fillRect(0, 0, w, h);
		int x = w / 2;
		int y = h / 2;
		if (splash != null) {
			graphics.drawImage(splash, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public void clearScreen() {
		GMIDlet.graphics.setColor(16777215);
		GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void afterPaint() {}

	public void paintOverlay(Graphics g, int anchor, ItemList list, UiItem item, boolean active) {
		// Draws only for lists with flag 0x10000, set on the language list, and only for the
		// active item.
		if ((list.flags & 0x10000) == 0 || !active) {
			return;
		}
		int x = 0;
		// Anchor bit 1 moves the flag left by half the screen width, so a 240 pixel wide screen
		// gives x = -120 and the sprite at x = -116.
		if ((anchor & 1) != 0) {
			x += -(screenWidth >> 1);
		}
		// step() is called on each paint, so the flag animation advances once per drawn frame.
		if (flagSprite != null) {
			flagSprite.draw(x + 4, item.yPos);
			flagSprite.step();
		}
	}

	public void drawLoading() {}

	public final void loadSplash() {
		try {
			// With splashIndex 0 the resource is "/br0"; any failure is swallowed and leaves
			// splash as it was, so drawSplash may draw only white.
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/br" + splashIndex));
			splash = GMIDlet.readImageAt(data, -1);
			data.close();
		} catch (Exception e) {}
	}

	/**
	 * Returns true only when the loading phase has timed out; the caller passes the same start
	 * time each tick.
	 */
	public final boolean checkSplashTimeout(long startMillis) {
		long elapsedTime = System.currentTimeMillis() - startMillis;
		long SPLASH_COUNT = 1; // the number of splashes
		// Timeouts are measured from one start time: splash 0 ends after 1500 ms, splashIndex then
		// becomes 1, and loading ends once elapsed passes 3000 ms.
		long timeout = (splashIndex + 1) * 1500;

		// While the splash is still showing
		if (screenState == -3 && elapsedTime > timeout) {
			// With one splash, the first increment makes splashIndex 1 and goes straight to
			// loading.
			splashIndex++;
			if (splashIndex >= SPLASH_COUNT) {
				// On to loading
				screenState = -1;
				splash = null; // frees memory
			} else {
				loadSplash();
			}

			repaintNow();
			return false;
		}

		// When loading ends (its timeout has passed)
		if (screenState == -1 && elapsedTime > timeout) {
			// On to the main menu
			if (mainMenu != null) {
			    // Without a main menu the state stays -1, but true is still returned.
			    screenState = 2;
			}
            return true; // tells the caller that the intro is over
		}

		return false;
	}

	public void onInit() {}

	/**
	 * The time recorded here ends the wait loop in consumeTick.
	 */
	public final void showNotify() {
		showTime = System.currentTimeMillis();
	}

	/**
	 * Also cancels any pending wake sound, stops all audio and pauses a running game; consumeTick
	 * sees hideTime on the next tick.
	 */
	public final void hideNotify() {
		hideTime = System.currentTimeMillis();
		showTime = 0L;
		wakeTime = Long.MAX_VALUE;
		AudioManager.stopAll();
		if (game != null) {
			game.pause();
		}
		
	}

	/**
	 * serviceRepaints blocks until the pending paint has finished, so each loop step draws exactly
	 * what it just updated.
	 */
	public final void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * The nested loops exit only through the returns: once in case 1 on the calling thread, and
	 * once threadState becomes -1 on the worker thread.
	 */
	public final void run() {
		screenWidth = getWidth();
		screenHeight = getHeight();

		while (true) {
			while (true) {
				while (true) {
					while (threadState != -1) {
						switch (threadState) {
							// Runs on the thread that called start(); the new thread re-enters
							// run() with threadState 2 and does the real work.
							case 1 :
								if (display.getCurrent() != this) {
									display.setCurrent(this);
								}

								threadState = 2;
								GameBase.thread = new Thread(this);
								GameBase.thread.start();
								return;
							case 2 :
								onInit();
								threadState = 3;
								break;
							case 3 :
								// Menu loop: each pass handles wake time, one pending key and one
								// repaint, then waits out the rest of a 70 ms frame, so a 20 ms
								// pass waits 50 ms.
								while (threadState == 3) {
									consumeTick();
									long now;
									// The wake sound plays only while no game is running.
									if ((now = System.currentTimeMillis()) > wakeTime) {
										wakeTime = Long.MAX_VALUE;
										if (game == null) {
											AudioManager.playSound(0);
										}
									}

									int key;
									// Taking and clearing the key in one locked step keeps a key
									// pressed in the meantime from being lost or handled twice.
									synchronized (sleepLock) {
										key = pendingKey;
										pendingKey = 0;
									}
									if (key != 0) {
										dispatchKey(key);
									}
								    repaintNow();
									long elapsed = System.currentTimeMillis() - now;
				                    Thread.yield(); // gives the repaint thread a turn
									if (elapsed < 70L) {
									    synchronized (sleepLock) {
                                            try {
                                                sleepLock.wait(70L - elapsed);
                                            } catch (InterruptedException e) {}
                                        }
									}
								}
								break;
							// Marks the game as loading, starts currentLevel, then moves to the
							// game loop.
							case 4 :
								GameState.loading = true;

								game.start(currentLevel);
								threadState = 5;
								break;
							case 5 :
								while (threadState == 5) {
									boolean paused;
									// consumeTick returns true after a hide/show cycle; that, or
									// pending key -6, pauses the game and opens optionsMenu.
									if (!(paused = consumeTick()) && pendingKey != -6) {
										if (game.isDone()) {
											ItemList page;
											// The result screen is built before the game is
											// finished and cleared, and shown after: screen 66
											// stands while the state is saved and the menu
											// images come back.
											int screenId = GameState.phase == 8 ? 75 : 68;
											page = createScreen(screenId, null);
											setScreen(createScreen(66, null));

											saveState();
											threadState = 3;
											game.finish();
											setScreen(page);
											game = null;
											onReady();
											pendingKey = 0;
											break;
										}
									} else {
										pendingKey = 0;
										threadState = 3;
										game.pause();
										optionsMenu.resetSelection();
										setScreen(optionsMenu);
										// A pause caused by hiding has already stopped audio in
										// hideNotify, so only a key pause stops it here.
										if (!paused) {
											AudioManager.stopAll();
										}
										break;
									}
								}
								break;
						}
					}

					// Reached only when threadState is -1: audio stops and the MIDlet ends.
					AudioManager.stopAll();
					midlet.notifyDestroyed();
					return;
				}
			}
		}
	}

	public final void dispatchKey(int key) {
		if (currentScreen == null) {
			return;
		}
		// In mode 9, key -5 and the digits '4', '5' and '6' are ignored.
		if (currentScreen.mode == 9) {
			if (key == -5 || key == KEY_NUM5 || key == KEY_NUM4 || key == KEY_NUM6) {
				return;
			}
			currentScreen.onKey(key);
		} else {
			currentScreen.onKey(key);
		}
	}

	public void onReady() {
		
	}

	/**
	 * Text codes are routed by threadState: menus in state 3, the game in state 5; in any other
	 * state they are dropped.
	 */
	public final void dispatchText(String text) {
		switch (threadState) {
			case 3 :
				onText(text);
				break;
			case 5 :
				game.onText(text);
				break;
			}
	}

	public void onText(String text) {}

	/**
	 * Runs on the LCDUI thread. The first key of a session seeds Audio.sessionId from the clock
	 * and draws a 32-bit seed.
	 */
	public final void keyPressed(int key) {
		if (Audio.sessionId == 0) {
			Audio.sessionId = (int) System.currentTimeMillis();
			Audio.sessionSeed = Audio.generate(32);
		}

		// '#' starts a three-key code
		if (inCode) {
			// Each key code is stored as a char, so typing # 7 1 * builds "71*" and turns the
			// final key into -6 (pause); "93*" gives -7, "57*" passes '*' on unchanged, and any
			// other code goes to dispatchText.
			keyBuffer.append((char) key);
			if (keyBuffer.length() == 3) {
				String code = keyBuffer.toString();
				if (!code.equals("57*")) {
					if (code.equals("71*")) {
						key = -6;
					} else if (code.equals("93*")) {
						key = -7;
					} else {
						dispatchText(code);
					}
				}
				keyBuffer.setLength(0);
				inCode = false;
			}
		} else if (key == KEY_POUND) {
			inCode = true;
		}
		// In game, keys go directly to the game, except -6, which goes through pendingKey so the
		// loop thread can pause.
		if (screenState == 1 && key != -6) {
			game.onKey(key);
		} else {
			synchronized (sleepLock) {
				pendingKey = key;
			}
		}
	}

	public final void keyReleased(int keyCode) {
		if (screenState == 1) {
			game.onKeyRelease(keyCode);
		}
	}

	public void writeState(DataOutputStream out) throws Exception {}

	/**
	 * Must be called with data positioned just after the strings array, because texts and then 26
	 * page arrays are read next from the same stream.
	 */
	public static final void loadTexts(DataInputStream data) throws IOException {
		// Ids 43–45 are the music level labels of the options screen, and id 55 combines ids 47
		// and 56, both options of the second setting.
		GameBase.strings[43] = "II";
		GameBase.strings[44] = "IIII";
		GameBase.strings[45] = "IIIIII";
		GameBase.strings[55] = GameBase.strings[47] + " + " + GameBase.strings[56];
		
		// strings must have more than 56 entries for the assignments above.
		GameBase.texts = GameBase.readStrings(data);
		GameBase.pages = new String[26][];
		int n = 0;
		while (n < 26) {
			GameBase.pages[n] = GameBase.readStrings(data);
			++n;
		}
		// Relabels main menu item 1 with the new language's text.
		if (GameBase.instance.mainMenu != null) {
			((UiItem) GameBase.instance.mainMenu.items.elementAt(1)).content = GameBase.texts[29];
		}

    	// The cast means the instance must be a GameCanvas.
    	GMIDlet.images[0] = ((GameCanvas) GameBase.instance).loadImage("/title__");
    	 
	}

	/**
	 * Record layout: the three saveData bytes, languageIndex, whatever writeState adds, then the
	 * saveRecord fields; loadState reads them in this order. Any exception is swallowed and
	 * nothing is stored.
	 */
	public final void saveState() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).write(saveData);
			// readExtra must read exactly what writeState writes, or the session and score fields
			// will be misread.
			out.writeByte(languageIndex);
			
			writeState(out);
			saveRecord(out, buffer, true);
		} catch (Exception e) {}
	}

	/**
	 * saveData holds three setting bytes; loadState overwrites them from the record, and they are
	 * the first bytes saved.
	 */
	public static final byte getSaved(int index) {
		return saveData[index];
	}

	/**
	 * The value is narrowed to a byte before being stored.
	 */
	public static final void setSaved(int index, int value) {
		int previous = saveData[index];
		saveData[index] = (byte) value;
		// Volume 0 stops all sound; a nonzero volume after 0 restarts menu music when no game is
		// running.
		if (index == 1) { //Music
			if (value == 0) {
				AudioManager.stopAll();
			} else {
				AudioManager.setVolume(value);
				if (game == null && previous == 0) {
					AudioManager.playSound(0);
				}
			}
		}
		// With music on, setting index 2 from 1 to 0 or 2 starts menu music outside a game, and
		// setting it from 0 or 2 to 1 stops all sound.
		if (index == 2 && saveData[1] > 0) {
			if (previous == 1 && (value == 0 || value == 2) && game == null) {
				AudioManager.playSound(0);
			}
			if (value == 1 && (previous == 0 || previous == 2)) {
				AudioManager.stopAll();
			}
		}
	}
	/**
	 * Stores the music byte in savedLevel, mutes with setSaved(1, 0), which stops all sound, then
	 * shows play screen 10.
	 */
	private void showPlayScreen(boolean b) {
    	savedLevel = getSaved(1);
		setSaved(1, 0);
		
		setScreen(createScreen(10, mainMenu));
	}
	/**
	 * With more than one language the picker (screen 7) is shown; picking an entry leads through
	 * the default branch of handleAction to the same play screen.
	 */
	public final void restart(boolean pickLanguage) {
		if (pickLanguage && languageCount > 1) {
			setScreen(createScreen(7, null));
			return;
		}
		BitmapFont.loadFont(getClass());
		
		showPlayScreen(false);
		
	}
	/**
	 * Returns null for ids that match neither the help range nor a case.
	 */
	public ItemList createScreen(int id, ItemList back) {
		ItemList screen = null;

		UiItem item;
		ItemList list;
		// Ids 14 to 17 map to help sections 28 to 31 (id 14 gives 1 + 0 + 27 = 28); no case
		// matches them, so the help list is returned.
		if (id >= 14 && id < 18) {
			screen = createHelp(1 + (id - 14) + 27, back);
		}
		switch (id) {
			case 1 :
				(list = new ItemList(getWidth() - 10, getHeight(), 0, -1, id)).rowHeight = 5;
				list.originX = list.width / 2;
				list.addIndexedEntry(2, 30, null);
				list.leftItem = new UiItem(0, 23);
				list.rightItem = new UiItem(3, 24, back);
				list.listener = this;
				list.resetSelection();
				screen = list;
				break;
			case 2 :
				(list = new ItemList(getWidth() - 10, getHeight(), 0, -1, id)).rowHeight = 17;
				list.originX = list.width / 2;
				list.addEntry(2, strings[40]);
				(item = new UiItem(0, 23, mainMenu)).action = 6;
				list.leftItem = item;
				list.rightItem = new UiItem(3, 24, optionsMenu);
				list.listener = this;
				list.resetSelection();
				screen = list;
				break;
			case 3 :
				(list = new ItemList(getWidth() - 10, getHeight(), 0, -1, id)).padding = 0;

				(item = new UiItem(0, new int[] { 22, 43, 44, 45 }, null)).labelId = 57;
				item.action = 20;
				item.index = getSaved(1);
				list.addAt(item, item.action);

				(item = new UiItem(0, new int[] { 47, 56, 55 }, null)).labelId = 18;
				item.action = 8;
				item.index = getSaved(2);
				list.addAt(item, item.action);

				(item = new UiItem(0, new int[] { 22, 21 }, null)).labelId = 19;
				item.action = 9;
				item.index = getSaved(0);
				list.addAt(item, item.action);

				// The language row appears only outside a game and with more than one language,
				// and its flag makes the list paint under paintLock.
				if (game == null && languageCount > 1) {
					int[] labels = new int[languageCount];
					for (int n = 0; n < languageCount; ++n) {
						labels[n] = 12;
					}

					(item = new UiItem(0, labels, null)).labelId = 11; //MAIN LANGUAGE
					item.action = 10;
					item.index = languageIndex;
					item.yPos = 2;
					list.addAt(item, item.action);
					list.flags |= 0x2000;
				}

				(item = new UiItem(3, 14, back)).action = 11;
				list.rightItem = item;
				list.listener = this;
				list.resetSelection();
				screen = list;
				break;
			case 4 :
				// Building the main menu also builds optionsMenu through createScreen(6), so both
				// exist from here on.
				mainMenu = new ItemList(getWidth() - 10, getHeight(), 0, -1, id);
				
				mainMenu.flags |= 1;
				
				mainMenu.rowHeight = 20;
				
				item = new UiItem(0, 4);
  				mainMenu.addAt(item, 12);
  				
  				item = new UiItem(0, 28);
  				mainMenu.addAt(item, 3);
  				
				if (portalUrl != null) {
					item = new UiItem(0, 41);
					mainMenu.addAt(item, 18);
				}
				item = new UiItem(0, 3);
				mainMenu.addAt(item, 7);
				item = new UiItem(0, 7);
				mainMenu.addAt(item, 13);
				item = new UiItem(0, 8);
				mainMenu.addAt(item, 14);
				
				item = new UiItem(0, 1);
				mainMenu.addAt(item, 202);
				
				mainMenu.resetSelection();
				mainMenu.listener = this;
				createScreen(6, null);
				screen = mainMenu;
				break;
			case 6 :
				(list = optionsMenu = new ItemList(getWidth() - 10, getHeight(), 0, -1, id)).flags |= 1;
				
				item = new UiItem(0, 17);
				list.addAt(item, 16);

				item = new UiItem(0, 5);
				list.addAt(item, 17);

				item = new UiItem(0, 3);
				list.addAt(item, 7);

				item = new UiItem(0, 7);
				list.addAt(item, 13);

				item = new UiItem(0, 13);
				list.addAt(item, 5);

				list.resetSelection();
				list.listener = this;
				screen = list;
				break;
			case 7 :
				ItemList languageList;
				(languageList = new ItemList(getWidth() - 10, getHeight(), 0, -1, id)).rowHeight = 17;
				// Reads mainMenu.width, so the main menu must be built first.
				languageList.originX = (mainMenu.width >> 1) + 5;
				languageList.flags |= 0x10000;
				languageList.heightOverride = screenHeight - languageList.originY - 24 - GMIDlet.getImageHeight(5) - 10;
	
				// An entry whose picture fails to load is skipped, yet each entry keeps action 25
				// + n, so it still maps to language n.
				for (int n = 0; n < languageCount; n++) {
					DataInputStream data = null;
					try {
						data = new DataInputStream(getClass().getResourceAsStream("/lp__".concat(languages[n])));
						item = languageList.addEntry(0, GMIDlet.readImage(data));
						item.action = 25 + n;
					} catch (Exception e) {
						System.out.println("language picture read error:" + languages[n]);
					} finally {
						if (data != null) {
							try {
								data.close();
							} catch (Exception e) {}
						}
	
					}
				}
	
				(item = new UiItem(4, null, GMIDlet.images[41])).labelId = 0;
				languageList.leftItem = item;
				languageList.resetSelection();
				languageList.listener = this;
				// A negative flagIndex leaves flagSprite as it was, and paintOverlay then draws no
				// flag.
				if (GameCanvas.flagIndex >= 0) {
					flagSprite = new Sprite(Sprite.templates[GameCanvas.flagIndex]);
					flagSprite.activate();
					Sprite.retainAt(GameCanvas.flagIndex, 0);
					Sprite.refreshImages();
					flagSprite.visible = true;
					flagSprite.setAnimation(4);
				}
	
				screen = languageList;
				break;
			case 8 :
				ItemList portalList;
				(portalList = new ItemList(getWidth() - 10, getHeight(), 0, -1, id)).rowHeight = 17;
				portalList.originX = (mainMenu.width >> 1) + 5;
				portalList.addEntry(2, strings[42]);
				portalList.leftItem = new UiItem(0, 23, mainMenu);
				portalList.leftItem.action = 19;
				portalList.rightItem = new UiItem(3, 24, mainMenu);
				portalList.resetSelection();
				portalList.listener = this;
				screen = portalList;
				break;
			case 10 : //MENU PLAY
				ItemList playList;
				(playList = new ItemList(getWidth() - 10, getHeight(), -1, -1, id)).rowHeight = 17;
				playList.originX = (playList.width) / 2;
				// Vertically centres the image, the text and 40 pixels of spacing: height 320,
				// image 100 and glyph 12 give originY (320 - 100 - 12 - 40) / 2 = 84.
				playList.originY = (playList.height - GMIDlet.getImageHeight(3) - BitmapFont.getGlyphHeight(0) - 40) / 2;
				
				playList.addItem(new UiItem(4, null, GMIDlet.images[3]));

				(item = new UiItem(1, 46, null)).fontId = 0;
				item.yPos = 20;
				
				playList.addItem(item);

				(item = new UiItem(0, 23)).action = 21; //LEFT NEW GAME
				playList.leftItem = item;
				playList.rightItem = new UiItem(3, 24, back);
				playList.rightItem.action = 22; //CONTINUE PLAY
				playList.listener = this;
				playList.resetSelection();
				
				screen = playList;
				break;
			case 13 :
				screen = createHelp(33, back);
				break;
			case 20 :
				list = new ItemList(screenWidth - 10, screenHeight, 0, -1, -1);
				list.flags = 256;
				list.rowHeight = 17;
				list.originX = screenWidth >> 1;
				// readDemoMessage also sets demoUrl, so it must run before the test below that
				// chooses the buttons.
				list.addEntry(2, readDemoMessage());
				if (demoUrl != null) {
					list.leftItem = new UiItem(0, 23);
					list.leftItem.action = 58; //BUY NOW
					list.rightItem = new UiItem(3, 24, mainMenu);
				} else {
					list.rightItem = new UiItem(3, 14, mainMenu);
				}
				list.listener = this;
				list.resetSelection();
				screen = list;
				break;
			case 21 :
				(list = new ItemList(screenWidth - 10, screenHeight, 0, -1, -1)).flags = 256;
				list.rowHeight = 17;
				list.originX =screenWidth >> 1;
				list.addIndexedEntry(2, 59, null);
				list.leftItem = new UiItem(0, 23);
				list.leftItem.action = 60;
				list.rightItem = new UiItem(3, 24, back);
				list.resetSelection();
				list.listener = this;
				screen = list;
				break;
			case 77 :
				(list = new ItemList(getWidth() - 10, getHeight(), 0, -1, id)).rowHeight = 17;
				list.originX = (list.width) / 2;
				list.addEntry(2, strings[58]);
				(item = new UiItem(0, 23, null)).action = 4;
				list.leftItem = item;
				list.rightItem = new UiItem(3, 24, mainMenu);
				list.listener = this;
				list.resetSelection();
				screen = list;
		}

		return screen;
	}

	public void handleAction(UiItem item, ItemList list) {
		if (item == null) {
			return;
		}
		// Language-list entries use action 25 + n, so entry 27 selects language 2.
		switch (item.action) {
			// Language-list entries fall through to the default branch.
			case 3 :
				setScreen(createScreen(9, list));
				break;
			case 4 : //QUIT
				midlet.stopGame();
				break;
			case 5 :
				setScreen(createScreen(2, list));
				break;
			case 6 :
				setScreen(mainMenu);
				if (game != null) {
					game.finish();
				}
				game = null;
				onReady();
				break;
			case 7 :
				setScreen(createScreen(3, list));
				break;
			case 8 :
				setSaved(2, item.index);
				break;
			case 9 :
				setSaved(0, item.index);
				if (item.index > 0) {
					GMIDlet.vibrate();
				}
				break;
			case 10 : //LANGUAGE
				if (languageCount > 1) {
					languageIndex = (byte) item.index;
					// Suspending paint while strings and font reload keeps paint from reading a
					// half-replaced state; the early return skips the rest of the switch.
					suspended = true;
					loadTextsForLanguage();
					BitmapFont.loadFont(getClass());
					currentScreen.updateLabels();
					suspended = false;
					return;
				}
				break;
			case 11 :
				saveState();
				break;
			case 14 :
				setScreen(createScreen(13, list));
				break;
			// A null screen makes setScreen switch to in-game and resume; threadState 5 hands the
			// loop to the game.
			case 16 : //CONTINUE GAME
				setScreen(null);
				threadState = 5;
				AudioManager.playSound(gameMusic);
				break;
			case 18 :
				setScreen(createScreen(8, list));
				break;
			case 19 : //OPEN URL PORTAL
				openUrl(portalUrl);
				break;
			case 20 :
				setSaved(1, item.index);
				
				break;
			// Restores the music byte stored by showPlayScreen, or 1 if none above 0 was stored,
			// and sets index 2 to 2 if it is negative.
			case 21 : //NEW GAME / BACK
				if (savedLevel > 0) {
					setSaved(1, savedLevel);
				} else {
					setSaved(1, 1);
				}
				if (getSaved(2) < 0) {
					setSaved(2, 2);
				}
				
				setScreen(mainMenu); // On to the main menu
				GMIDlet.images[3] = null; // drops the title image
				mainMenu.resetSelection(); // resets the menu selection
				break;
			case 22 : //MAIN MENU
				GMIDlet.images[3] = null;
				mainMenu.resetSelection();
				break;
			case 57 :
				setScreen(createScreen(20, list));
				break;
			// The URL request is tried, and the app is destroyed either way.
			case 58 : //BUY
				try {
					midlet.platformRequest(demoUrl);
				} catch (Exception e) {}

				midlet.destroyApp(true);
				break;
			case 59 :
				setScreen(createScreen(21, mainMenu));
				break;
			case 60 : //PAGE ID COMMUNITY URL
				openUrl(Audio.buildUrl(pageIndex, languages[languageIndex]));
				break;
			case 202 :
				setScreen(createScreen(77, list));
				break;
			default :
				// Actions 25 to 45 pick a language, so 27 selects index 2; it is saved at once,
				// before the play screen is shown.
				if (item.action >= 25 && item.action <= 45 && languageCount > 1) { //request language
					languageIndex = (byte) (item.action - 25);
					loadTextsForLanguage();
					BitmapFont.loadFont(getClass());
					saveState();
					showPlayScreen(true);
				}

		}
	}

	/**
	 * A null list switches to in-game drawing and needs game to be non-null.
	 */
	public final void setScreen(ItemList list) {
		if (list != null) {
			currentScreen = list;
			// A list leaves the loading state only when it is the main menu, and any list ends the
			// in-game state.
			if (screenState == -1 && list == mainMenu || screenState == 1) {
				screenState = 2;
			}

			currentScreen.updateLabels();
			if (list == mainMenu) {
				AudioManager.playSound(0);
			}
		} else {
			ItemList.repaintThread = null;
			screenState = 1;
			game.resume();
		}

	}

	/**
	 * Returns true once per hide: hideTime is cleared first, then the thread polls every 100 ms
	 * until showNotify records a show time.
	 */
	public final boolean consumeTick() {
		if (hideTime > 0L) {
			hideTime = 0L;

			do {
				if (showTime > 0L) {
					// Back on a menu without a game, menu music is scheduled one second after
					// showing.
					if (screenState == 2 && game == null) {
						wakeTime = showTime + 1000L;
					}

					return true;
				}
				synchronized (sleepLock) {
					try {
						sleepLock.wait(100L);
					} catch (InterruptedException e) {}
				}
			} while (true);
		}
		return false;
	}

	/**
	 * Format: a signed short count, then that many writeUTF strings; a negative count throws
	 * NegativeArraySizeException.
	 */
	public static final String[] readStrings(DataInputStream data)
		throws IOException {
		short len = data.readShort();
		String[] result = new String[len];
		for (int i = 0; i < len; ++i) {
			result[i] = data.readUTF();
		}
		return result;
	}

	/**
	 * The resource holds strings, then texts and pages read by loadTexts; on any failure it
	 * retries once with language 0, and a failure at index 0 ends the retries.
	 */
	public static final synchronized void loadTextsForLanguage() {
		try {
			DataInputStream data = new DataInputStream(instance.getClass()
				.getResourceAsStream("/text__" + languages[languageIndex] + ".txt"));
        
			// Cleared before reading, so a failed read leaves strings null.
			GameBase.strings = null;
			GameBase.strings = readStrings(data);
			loadTexts(data);

			data.close();
		} catch (Exception exception) {
			if (languageIndex != 0) {
				languageIndex = 0;
				loadTextsForLanguage();
			}
		}
	}

	/**
	 * Returns true only when no language index was set yet and one is chosen here.
	 */
	public final boolean loadLanguages() {
		// "/lang" holds a string array of language codes followed by key/value UTF pairs; reading
		// ends only when an exception such as end-of-file is thrown.
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/lang"));

		//Obtain languages
		try {
			while (true) {
				languages = GMIDlet.readStringArray(data);

				languageCount = 0;
				
				// Compacts in place: with codes [en, xx, fr] and no text for xx, the first two
				// slots become en and fr and languageCount is 2. A missing resource gives a null
				// stream, whose close throws.
				for (int n = 0; n < languages.length; n++) {
					try {
						DataInputStream text = new DataInputStream(getClass().getResourceAsStream("/text__" + languages[n] + ".txt"));
						text.close();
						System.gc();
					} catch (Exception e) {
						languages[n] = null;
						continue;
					}
    			    languages[languageCount++] = languages[n];
				}

				while (true) {
					String key = data.readUTF();
					// Only these three keys are checked; "demo" has no value read.
					if ("portalJadURL".equals(key) || "portalURL".equals(key)) {
						portalUrl = GameBase.resolveUrl(data.readUTF());
					}
					if ("communityURL".equals(key)) {
						Audio.communityUrl = GameBase.resolveUrl(data.readUTF());
					}
					if ("demo".equals(key)) {
						demo = true;
					}
				}
			}
		} catch (Exception e) {
			// End of data lands here, so this is the normal path. The locale is matched by prefix,
			// so "fr-FR" selects "fr"; with no match or no locale, index 0 is used.
			boolean detected = false;
			String locale = null;
			if (languageIndex < 0) {
				if ((locale = System.getProperty("microedition.locale")) != null) {
					languageIndex = 0;
					while (languageIndex < languageCount && !locale.startsWith(languages[languageIndex])) {
						++languageIndex;
					}

					if (languageIndex >= languageCount) {
						languageIndex = 0;
					}
				} else {
					languageIndex = 0;
				}
				detected = true;
			}

			return detected;
		} finally {
			try {
				data.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Non-"jad:" strings are returned unchanged; "jad:" strings name an application property.
	 */
	private static String resolveUrl(String url) {
		if (!url.startsWith("jad:")) {
			return url;
		} else {
			// With "jad:K|P" and a nonblank P (split at the last '|', char code 124), property K
			// is fetched and "P&url=" plus its encoded value is returned, or the bare value if the
			// result exceeds 128 characters; a missing property gives null.
			int separator;
			String spec;
			if ((separator = (spec = url.substring(4)).lastIndexOf(124)) != -1
				&& spec.substring(separator + 1).trim().length() != 0) {
				String key = spec.substring(0, separator);
				String prefix = spec.substring(separator + 1);
				String value;
				if ((value = midlet.getAppProperty(key)) == null) {
					return null;
				} else {
					String result;
					return (result = prefix + "&url=" + urlEncode(value)).length() > 128
						? value
						: result;
				}
			} else {
				// Without '|' or with a blank part after it, only the property named before it is
				// returned.
				String propertyKey = separator == -1 ? spec : spec.substring(0, separator);
				return midlet.getAppProperty(propertyKey);
			}
		}
	}

	/**
	 * Keeps letters, digits, '-', '_' and '.', turns spaces into '+', and escapes other chars as
	 * '%' plus uppercase hex of the char code: '/' becomes "%2F", but '\n' becomes "%A", with a
	 * single digit.
	 */
	private static String urlEncode(String text) {
		StringBuffer buffer = new StringBuffer();

		for (int n = 0; n < text.length(); ++n) {
			char c;
			if ((c = text.charAt(n)) == ' ') {
				buffer.append("+");
			} else if ((c < '0' || c > '9')
				&& (c < 'A' || c > 'Z')
				&& (c < 'a' || c > 'z')) {
				if (c != '-' && c != '_' && c != '.') {
					buffer.append("%");
					buffer.append(Integer.toHexString(c).toUpperCase());
				} else {
					buffer.append(c);
				}
			} else {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}

	//SCROLLER HELP
	public final ItemList createHelp(int section, ItemList back) {
        // Reopens the language text file and skips section groups, each a short count of
        // short-length-prefixed strings, as writeUTF stores them; the strings array is group 0 and
        // texts group 1. Exceptions are swallowed, so the caller may get null.
        ItemList list = null;
        try {
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/text__" + languages[languageIndex] + ".txt"));
        	
			(list = new ItemList(getWidth() - 20, getHeight(), 0, -1, 1024)).flags = 256;
			list.rowHeight = 20;
			list.originX = 10;
			int n;
			short count;
			// skip the sections before the requested one
			for (n = 0; n < section; ++n) {
				count = data.readShort();
				
				for (int m = 0; m < count; ++m) {
				    data.skipBytes(data.readShort());
				}
			}

			count = data.readShort();
			for (n = 0; n < count; ++n) {
			    list.addEntry(2, data.readUTF());
			}

			data.close();
			// Section 33 is the help opened by action 14; it ends with the MIDlet-Version
			// property.
			if (section == 33) {
				list.addEntry(1, strings[25] + ": " + midlet.getAppProperty("MIDlet-Version"));
			}
			
			list.rightItem = new UiItem(3, 14, back);
			list.resetSelection();
        } catch (Exception e) {
        }
        return list;

    }
    
	/**
	 * Appends session values and five score/name pairs after whatever the caller already wrote,
	 * then stores the buffer as record 1.
	 */
	public static final void saveRecord(DataOutputStream outData, ByteArrayOutputStream outStream, boolean close)
		throws Exception {
		outData.writeLong(Audio.sessionStart);
		outData.writeInt(Audio.sessionId);
		outData.writeInt(Audio.sessionSeed);

		for (int n = 0; n < 5; ++n) {
			outData.writeInt(scores[n]);
			if (names[n] != null) {
				outData.writeUTF(names[n]);
			} else {
				outData.writeUTF("");
			}
		}

		// Closing the DataOutputStream flushes it before the bytes are taken.
		if (close) {
			outStream.close();
			outData.close();
		}

		byte[] outBuffer = outStream.toByteArray();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("op", true);
            // In the record store the first added record gets id 1, so later saves overwrite that
            // same record.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(outBuffer, 0, outBuffer.length);
            } else {
                recordStore.setRecord(1, outBuffer, 0, outBuffer.length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
        }
        	
	}

	public void readExtra(DataInputStream data1) throws Exception {
		
	}

	/**
	 * Any failure opening or reading record 1 deletes the store, so the next save starts a new
	 * one. A loaded languageIndex of 0 or more makes loadLanguages skip locale detection.
	 */
	public final void loadState() {
        boolean failed = false;
        DataInputStream data = null;
        RecordStore store = null;
        
        if (RecordStore.listRecordStores() != null) {
            try {
                store = RecordStore.openRecordStore("op", false);
                data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } catch (Exception e) {
                failed = true;
            } finally {
                try {
                    if (store != null)
                        store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
                if (failed) {
                    try {
                        RecordStore.deleteRecordStore("op");
                    } catch (RecordStoreException ignored) {
                    }
                  
                }
            }
        } 

        // New score arrays are created even without a record, leaving zero scores and null names.
        scores = new int[5];
        names = new String[5];
        if (data != null) {
            try {
                // Fields are read in the order saveState wrote them; on failure, fields read
                // before the error keep their new values, and scores and names are reset.
                data.readFully(saveData);
                languageIndex = data.readByte();
                
                readExtra(data);
                Audio.sessionStart = data.readLong();
                Audio.sessionId = data.readInt();
                Audio.sessionSeed = data.readInt();
                for (int n = 0; n < 5; ++n) {
                    scores[n] = data.readInt();
                    names[n] = data.readUTF();
                }
            } catch (Exception e) {
                for (int n = 0; n < 5; ++n) {
                	scores[n] = 0;
                	names[n] = null;
                }
            } finally {
                try {
                    if (data != null)
                        data.close();
                } catch (IOException ignored) {
                }
            }
        }
    }  
	
	/**
	 * Rereads "/lang", skips the language list and scans keys for this language's message and buy
	 * URL until the stream ends.
	 */
	private String readDemoMessage() {
    	 InputStream inputStream = null;
    	 String text = null;
	     inputStream = getClass().getResourceAsStream("/lang");
	     
	     try {
	         DataInputStream dataInputStream = new DataInputStream(inputStream);
	         //Obtain languages
	         GMIDlet.readStringArray(dataInputStream);

	         //Screen message key
	         String demoMsg = "demoMsg__" + languages[languageIndex].toLowerCase();
	         String demoUrlKey = "demoURL__" +languages[languageIndex].toLowerCase();
	         // demoUrl is reset first, so the buy button appears only when a URL was found for the
	         // current language; with code "EN" the keys are "demoMsg__en" and "demoURL__en".
	         demoUrl = null;
	         for (; ;) {
	             String key = dataInputStream.readUTF();
	             if (demoMsg.equals(key)) {
	                 text = dataInputStream.readUTF();
	             }
	             if (demoUrlKey.equals(key)) {
	            	 demoUrl = dataInputStream.readUTF();
	             }
	         }
	     } catch (Exception exception) {
	     } finally {
	         try {
	             if (inputStream != null) {
	                 inputStream.close();
	                 inputStream = null;
	             }
	         } catch (Exception exception) {
	         }
	     }

	     return text;
    }
	/**
	 * A null URL does nothing; otherwise the request is made and the app is destroyed even if the
	 * request throws.
	 */
	private final void openUrl(String url) {
		if (url == null) return;
		try {
			midlet.platformRequest(url);
    	} catch (Exception e) { 
    	}
		
		midlet.destroyApp(true);
    	
	}
}
