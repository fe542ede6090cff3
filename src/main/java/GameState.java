import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One level being played: loads the level file, steps the player and the actors on the game
 * clock (about every 70 ms) and draws the map, the sprites and the HUD. Counters are static, so
 * the result screens read them after the game is finished.
 */
public final class GameState implements Runnable {
	public static Graphics graphics;
	public static boolean loading;
	public static boolean resumed;
	public static int phase;

	// movement settings from "/l"
	public static int gridWidth;
	public static int gridHeight;
	public static int maxSpeed;
	public static int acceleration;
	public static int braking;
	public static int steering;
	public static int friction;
	public static int bounce;
	public static int gravity;
	public static int[] speedCurve;
	public static int playerSpriteIndex;

	// result of the level, read by the result screens and recordResult
	public static int levelMode;
	public static int elapsedTime;
	public static int targetTime;
	public static int pickups;
	public static int pickupsTotal;
	public static int goals;
	public static int goalsTotal;
	public static int lives;
	public static int levelScore;
	public static int activeTrigger = -1;

	private static int level;
	private static boolean won;
	private static boolean hazard;
	private static String hint;
	private static int hintTimer;

	private final GameCanvas canvas;
	private TileMap map;
	private Sprite player;
	private Sprite[] actors;
	private int keys;
	private boolean onGround;
	// volatile: the worker polls isDone() in a loop of its own
	private volatile boolean done;
	private Thread clock;

	public GameState(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void start(int level) {
		GameState.level = level;
		GameCanvas.releaseSprites();
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lv" + level));
			levelMode = in.readByte();
			targetTime = in.readShort();
			// A positive entry in timeLimits overrides the limit stored in the level file.
			if (GameCanvas.timeLimits[level] > 0) {
				targetTime = GameCanvas.timeLimits[level];
			}
			map = new TileMap(GameBase.screenWidth, GameBase.screenHeight);
			map.tileset = GMIDlet.readImage(in);
			// gridWidth comes from "/l" and is set before load.
			map.tilesPerRow = gridWidth;
			map.load(in);
			map.setBounds(0, 0, 1, 1);
			map.createCache(GameBase.screenWidth, GameBase.screenHeight);

			actors = new Sprite[in.readShort()];
			pickupsTotal = 0;
			for (int n = 0; n < actors.length; n++) {
				byte behavior = in.readByte();
				Sprite actor = new Sprite();
				actor.load(in);
				actor.behavior = behavior;
				actor.activate();
				actor.reset();
				actor.refreshExtents();
				// Walkers, behaviour 8, are the only actors not counted as pickups.
				if (behavior != 8) {
					pickupsTotal++;
				}
				// Each retain here is matched by a release in finish().
				Sprite.retain(actor.spriteIndex);
				actors[n] = actor;
			}
			in.close();
		} catch (Exception e) {
			// a level that can't be read ends at once, as lost
			done = true;
			return;
		}
		goalsTotal = 0;
		for (int n = 0; n < map.triggers.length; n++) {
			// Trigger ids sit in bits 18-24. Only ids 1 to 31 count as goals, not the exit 0 or
			// hints from 32.
			int id = map.triggers[n] >> 18 & 0x7F;
			if (id >= 1 && id <= 31) {
				goalsTotal++;
			}
		}
		player = new Sprite(Sprite.templates[playerSpriteIndex]);
		player.behavior = 1;
		player.activate();
		Sprite.retain(playerSpriteIndex);
		Sprite.refreshImages();
		respawn();

		elapsedTime = 0;
		pickups = 0;
		goals = 0;
		levelScore = 0;
		phase = 0;
		activeTrigger = -1;
		hintTimer = 0;
		won = false;
		hazard = false;
		// A resumed game keeps the lives it had; a new one starts with 3.
		if (!resumed) {
			lives = 3;
		}
		loading = false;
		canvas.setScreen(null);
		AudioManager.playSound(GameBase.gameMusic);
	}

	private void respawn() {
		player.posX = map.initialX;
		player.posY = map.initialY;
		player.forcedDirection = 1;
		player.resetPosition();
		onGround = false;
	}

	public final void render() {
		Graphics g = graphics;
		int w = GameBase.screenWidth;
		int h = GameBase.screenHeight;
		g.setClip(0, 0, w, h);
		if (loading || player == null) {
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			return;
		}
		int x = Math.max(0, Math.min(player.posX - (w >> 1), map.offsetX - w));
		int y = Math.max(0, Math.min(player.posY - (h >> 1), map.offsetY - h));
		map.moveView(x, y);
		map.render(x, y);
		g.setClip(0, 0, w, h);
		for (int n = 0; n < actors.length; n++) {
			actors[n].draw(-x, -y);
		}
		player.draw(-x, -y);

		// HUD: lives and items on the left, the clock (m:ss) on the right
		int width = GMIDlet.glyphWidths[1] + 1;
		GMIDlet.drawNumber(15, lives, 1, 2 + width, 2, true);
		GMIDlet.drawNumber(15, pickups, 2, 4 + 3 * width, 2, true);
		// A tick is about 70 ms and >> 10 divides by 1024. 600 ticks give 42000 >> 10 = 41 s, a
		// little under the 42 s that passed.
		int seconds = elapsedTime * 70 >> 10;
		x = GMIDlet.drawNumber(9, seconds % 60, 2, w - 2, 2, true);
		x = GMIDlet.drawGlyph(9, x - 1, 2, 11);
		GMIDlet.drawNumber(9, seconds / 60, 2, x, 2, false);
		if (hintTimer > 0 && hint != null) {
			BitmapFont.drawString(0, hint, w >> 1, h - 4, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public final boolean isDone() {
		return done;
	}

	public final void pause() {
		// run() ends once clock is no longer its own thread, after the tick in progress. resume()
		// starts a fresh one.
		clock = null;
	}

	public final void resume() {
		if (clock == null && !done) {
			clock = new Thread(this);
			clock.start();
		}
	}

	public final void finish() {
		pause();
		if (actors != null) {
			for (int n = 0; n < actors.length; n++) {
				Sprite.release(actors[n].spriteIndex);
			}
		}
		Sprite.release(playerSpriteIndex);
		canvas.loadSprites();
	}

	/** The game clock: one tick about every 70 ms until paused or done. */
	public final void run() {
		Thread self = Thread.currentThread();
		while (clock == self && !done) {
			long begin = System.currentTimeMillis();
			tick();
			canvas.repaint();
			// Sleep only what is left of the 70 ms; a tick that took longer is followed at once.
			long rest = 70L - (System.currentTimeMillis() - begin);
			if (rest > 0) {
				try {
					Thread.sleep(rest);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void tick() {
		elapsedTime++;
		if (hintTimer > 0) {
			hintTimer--;
		}
		int input = keys;
		// held keys give the target speed; acceleration and braking on the ground, steering in
		// the air
		int target = (input & 4) != 0 ? -maxSpeed : (input & 8) != 0 ? maxSpeed : 0;
		if (target != 0) {
			player.forcedDirection = target > 0 ? 1 : 3;
		}
		// Settings are scaled by 16: acceleration 32 from "/l" changes the speed by 512 a tick.
		int change = (onGround ? (target != 0 ? acceleration : braking) : steering) << 4;
		if (player.velFixedX < target) {
			// Clamped so the speed reaches target but never passes it.
			player.velFixedX = Math.min(player.velFixedX + change, target);
		} else {
			player.velFixedX = Math.max(player.velFixedX - change, target);
		}
		if (onGround && (input & 1) != 0) {
			// A jump starts only from the ground state left by the previous tick.
			player.velFixedY = -3003;
		}
		int result = map.stepActor(player, input);
		player.applyVelocity();
		onGround = (result & 2) != 0;
		// Bit 16 of the step result or a hazard hit costs a life before any trigger or actor is
		// checked.
		if ((result & 16) != 0 || hazard) {
			loseLife();
			return;
		}
		map.triggerSprites(player, true);
		if (won) {
			// 3 lives, 3 pickups and 1 goal give 300 + 30 + 50 = 380.
			levelScore = lives * 100 + pickups * 10 + goals * 50;
			canvas.recordResult(true);
			GameCanvas.unlockLevel(level + 1);
			// Phase 8 follows a won extra slot, levels 26 to 30.
			phase = level >= 26 && level <= 30 ? 8 : 0;
			done = true;
			return;
		}
		for (int n = 0; n < actors.length; n++) {
			Sprite actor = actors[n];
			if (!actor.visible) {
				// a hidden behaviour-2 pickup counts its timer up to 0, then shows
				if (actor.behavior == 2 && actor.stunTimer < 0 && ++actor.stunTimer == 0) {
					actor.visible = true;
				}
			} else if (actor.behavior == 8) {
				// Result 12 turns the walker round; 4 - d swaps directions 1 and 3.
				if (map.stepSlide(actor, 0) == 12) {
					actor.velFixedX = -actor.velFixedX;
					actor.forcedDirection = 4 - actor.forcedDirection;
				}
				actor.applyVelocity();
				if (player.overlaps(actor)) {
					// Touching a walker on any side but 4 costs a life; on side 4 the player
					// bounces off.
					if (actor.classifySide(player, 0) != 4) {
						loseLife();
						return;
					}
					actor.bounceOff(player, 1);
				}
			} else if (player.overlaps(actor)) {
				// The pickup is hidden at once, so it is never counted twice.
				actor.visible = false;
				pickups++;
			}
		}
	}

	private void loseLife() {
		hazard = false;
		GMIDlet.vibrate();
		// lives never goes below 0; losing the last one ends the level.
		if (--lives <= 0) {
			lives = 0;
			done = true;
		} else {
			respawn();
		}
	}

	public final void onKey(int key) {
		keys |= keyBit(key);
	}

	public final void onKeyRelease(int key) {
		keys &= ~keyBit(key);
	}

	private static int keyBit(int key) {
		// Digits arrive as character codes: 50 and 53 are 2 and 5, 52 is 4, 54 is 6, the keys the
		// help text names.
		switch (key) {
			case -1 :
			case -5 :
			case 50 :
			case 53 :
				return 1;
			case -3 :
			case 52 :
				return 4;
			case -4 :
			case 54 :
				return 8;
		}
		return 0;
	}

	public final void onText(String text) {
		canvas.onText(text);
	}

	public static final void onHazardHit() {
		hazard = true;
	}

	/** Id 0 is the exit, 1 to 31 goals, 32 and up show the level's hint of that number. */
	public static final void runTrigger(int id, short col, short row) {
		activeTrigger = id;
		if (id == 0) {
			won = true;
		} else if (id < 32) {
			goals++;
		} else {
			hint = GameCanvas.getLabel(level, id - 32);
			// 40 ticks is about 2.8 s.
			hintTimer = 40;
		}
	}

	/**
	 * A framed bar of width w and height h at x, y, filled value / max: fill with a shine line
	 * on top and a shade line below, the empty part, a two-tone frame and a shadow under it.
	 */
	public static final void drawProgressBar(int max, int value, int x, int y, int h, int w, int fill, int shade, int empty, int frame, int frameLight, int shine, int shadow, int last) {
		Graphics g = graphics;
		int inner = w - 2;
		// value is capped at max, and max 0 draws an empty bar. With max 10, value 5 and w 42, 20
		// of the 40 inner pixels are filled.
		int filled = max > 0 ? Math.min(value, max) * inner / max : 0;
		g.setColor(shadow);
		g.fillRect(x + 1, y + h, w, 1);
		g.setColor(empty);
		g.fillRect(x + 1, y + 1, inner, h - 2);
		g.setColor(fill);
		g.fillRect(x + 1, y + 1, filled, h - 2);
		g.setColor(shine);
		g.fillRect(x + 1, y + 1, filled, 1);
		g.setColor(shade);
		g.fillRect(x + 1, y + h - 2, filled, 1);
		g.setColor(frame);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(frameLight);
		g.drawLine(x + 1, y, x + w - 2, y);
	}
}
