/*
 * Generates, into the directory named by the first argument, every binary resource the game loads:
 * the "/l" settings file, the menu images "/mi", the sprites "/spr" and "/s<i>", "/font", "/lang",
 * the title and text files for each language, and the level files "/lv0" to "/lv30". Each file is
 * built by a Body lambda that writes through a big-endian DataOutputStream and is then stored by
 * write. Images are single-colour PNGs, wrapped by sized (a short length first) and by frame (a
 * type byte before that). main sets dir before any write, so it must stay the first step.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes every resource the MIDlet reads, in the binary form its readers expect. Art is plain
 * single-colour PNG placeholders, sound is short silent WAV. Run by the build:
 * java src/build/Resources.java OUTPUT_DIR
 */
public class Resources {
	/**
	 * Set once by main; write resolves every file name against it.
	 */
	static File dir;
	static final String[] LANGS = { "en", "fr" };
	static final int BLACK = 0x000000, NAVY = 0x12004d, GREY = 0x808080;
	/**
	 * Indices into SPRITES, also written as sprite ids in "/l" and in the level actor records.
	 */
	static final int PLAYER = 0, PICKUP = 1, WALKER = 2, MARKER = 3, FLAG = 4, PAIR = 5, BOTTOM = 6;
	// sprite image sizes and colours, one image and one template per sprite
	static final int[][] SPRITES = { { 12, 20, 0x2040ff }, { 10, 10, 0xffd000 }, { 14, 14, 0xe02020 },
		{ 8, 8, 0xff5900 }, { 16, 12, 0x20a020 }, { 8, 8, 0x61b7fb }, { 40, 10, GREY } };
	/**
	 * Every level from 0 to LEVEL_COUNT - 1 gets a level file, but only the first LEVELS get a
	 * lock name and a type in "/l".
	 */
	static final int LEVEL_COUNT = 31, LEVELS = 22;
	/**
	 * Level positions below use 16 pixels a tile, so the map is 384 x 240 pixels and its floor row
	 * starts at y 224.
	 */
	static final int COLS = 24, ROWS = 15;

	public static void main(String[] args) throws IOException {
		// With no argument this throws before anything is written; mkdirs also creates missing
		// parents and does nothing if the directory exists.
		dir = new File(args[0]);
		dir.mkdirs();
		writeL();
		writeMi();
		writeSprites();
		writeFont();
		writeLang();
		for (String lang : LANGS) {
			write("/title__" + lang, sized(png(120, 40, NAVY)));
			write("/subtitle__" + lang, sized(png(100, 10, GREY)));
			write("/lp__" + lang, sized(png(40, 14, lang.equals("en") ? 0x2040ff : 0x20a020)));
			writeTexts(lang);
		}
		for (int level = 0; level < LEVEL_COUNT; level++) {
			writeLevel(level);
		}
	}

	static void write(String name, byte[] data) throws IOException {
		// Drops the leading '/' of the resource path, so "/lv3" becomes the file lv3 in dir; an
		// existing file is overwritten.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name.substring(1)))) {
			out.write(data);
		}
	}

	/**
	 * Exists because the java.util.function interfaces can't throw IOException.
	 */
	interface Body {
		void to(DataOutputStream out) throws IOException;
	}

	static byte[] bytes(Body body) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		body.to(out);
		out.flush();
		return buffer.toByteArray();
	}

	/** A plain PNG; with several colours, cells of equal width side by side. */
	static byte[] png(int w, int h, int... colours) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// The last cell takes any remainder: for w 10 and three colours, cell is 3, and x 9 gives
		// 3, which min clamps to 2. png(32, 16, GREY, red) gives two 16-pixel columns.
		int cell = w / colours.length;
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				image.setRGB(x, y, colours[Math.min(x / cell, colours.length - 1)]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** GMIDlet.readImage: a short length, then the PNG. */
	static byte[] sized(byte[] png) throws IOException {
		return bytes(out -> {
			// writeShort keeps only the low 16 bits, so the PNG must stay below 65536 bytes; these
			// placeholders are far smaller.
			out.writeShort(png.length);
			out.write(png);
		});
	}

	/** GMIDlet.readFrame / readImageAt: a frame type byte (0, one frame), then readImage's form. */
	static byte[] frame(byte[] png) throws IOException {
		return bytes(out -> {
			out.writeByte(0);
			out.write(sized(png));
		});
	}

	static byte[] empty() {
		// In frame's layout this is type 0 followed by a zero length, a slot with no PNG bytes.
		return new byte[] { 0, 0, 0 };
	}

	/** 0.1 s of 8 kHz 8-bit mono silence. */
	static byte[] silentWav() throws IOException {
		// 8000 samples a second for 0.1 s, one byte each.
		int n = 800;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("RIFF".getBytes());
		// The RIFF size counts everything after this field: 4 for "WAVE", 8 for the fmt header, 16
		// for its body and 8 for the data header, making 36, plus n.
		le(out, 36 + n, 4);
		out.write("WAVEfmt ".getBytes());
		le(out, 16, 4);
		// PCM, one channel, 8000 Hz, byte rate 8000 (rate x channels x 1 byte), block align 1, 8
		// bits.
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, 8000, 4);
		le(out, 8000, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.write("data".getBytes());
		le(out, n, 4);
		for (int i = 0; i < n; i++) {
			// 8-bit WAV samples are unsigned, so 0x80 is the midpoint, which is silence.
			out.write(0x80);
		}
		return out.toByteArray();
	}

	static void le(ByteArrayOutputStream out, int value, int count) {
		for (int i = 0; i < count; i++) {
			// Little-endian, as WAV needs, unlike the DataOutputStream writes elsewhere; 836 with
			// count 4 gives 0x44, 0x03, 0, 0.
			out.write(value >> (8 * i) & 0xff);
		}
	}

	/** Size and colour of each of the 43 image slots of "/l"; null is an empty block. */
	static int[] slot(int i) {
		// Slots with no case fall through to null, which writeL turns into empty().
		switch (i) {
			case 0: return new int[] { 120, 40, NAVY };
			case 1: return new int[] { 60, 60, NAVY };
			case 3: return new int[] { 100, 30, NAVY };
			case 4: return new int[] { 30, 12, 0xff5900 };
			case 5: return new int[] { 16, 8, GREY };
			case 9: case 15: return new int[] { 72, 8, BLACK };
			case 19: return new int[] { 176, 10, NAVY };
			case 20: case 21: return new int[] { 60, 18, GREY };
			case 35: return new int[] { 40, 14, 0xff5900 };
			case 36: return new int[] { 176, 6, GREY };
			case 37: return new int[] { 100, 10, GREY };
			case 38: case 39: case 40: case 41: case 42: return new int[] { 14, 14, GREY };
		}
		return null;
	}

	static void writeL() throws IOException {
		write("/l", bytes(out -> {
			out.writeByte(43);
			out.writeByte(0);
			for (int i = 0; i < 43; i++) {
				int[] s = slot(i);
				out.write(s == null ? empty() : frame(png(s[0], s[1], s[2])));
			}
			// The level count lets the reader size its tables for each level.
			out.writeByte(LEVEL_COUNT);
			// sounds: id 0 menu music, id 1 game music, both silent WAV (mime index 1)
			byte[] wav = silentWav();
			out.writeShort(2);
			for (int id = 0; id < 2; id++) {
				out.writeByte(4);
				out.writeShort(wav.length);
				out.write(wav);
				out.writeByte(1);
				out.writeShort(1);
				out.writeByte(id);
				out.writeShort(0);
			}
			out.writeShort(0);
			out.writeByte(2); // gridWidth: tiles per row of a tileset
			out.writeByte(1); // gridHeight
			out.writeShort(0);
			out.writeByte(24); // maxSpeed 24 * 32 = 6 pixels a tick
			out.writeByte(32); // acceleration
			out.writeByte(48); // braking
			out.writeByte(16); // steering
			out.writeByte(50); // friction
			out.writeByte(30); // bounce
			out.writeByte(70); // gravity
			out.writeShort(2);
			out.writeByte(100);
			out.writeByte(4);
			// level locks, one a level: names texts[11..24]; negative: an unnamed level (progress
			// passes it) or a level past the 22 named ones (the slots have their own labels)
			byte[] locks = new byte[LEVEL_COUNT];
			// Counts only the levels that get a name, so the names stay contiguous: levels 0-5 get
			// 0-5, level 6 gets -1, 7 gets 6, and so on to 21, which gets 13. That makes 14 names,
			// matching texts[11..24].
			int name = 0;
			for (int i = 0; i < LEVEL_COUNT; i++) {
				locks[i] = (byte) (i >= LEVELS || unnamed(i) ? -1 : name++);
			}
			out.writeShort(LEVEL_COUNT);
			out.write(locks);
			out.writeShort(LEVELS);
			for (int i = 0; i < LEVELS; i++) {
				// type() splits the 22 levels as 0-2, 3-7, 8-13 and 14-21.
				out.writeByte(type(i));
			}
			out.writeByte(BOTTOM);
			out.writeByte(PLAYER);
			out.writeByte(PAIR);
			out.writeShort(2);
			out.writeByte(0);
			out.writeByte(MARKER);
			out.writeByte(1);
			out.writeByte(FLAG);
			out.writeShort(0);
		}));
	}

	static boolean unnamed(int level) {
		// Eight unnamed levels below LEVELS, leaving 22 - 8 = 14 named ones.
		return level == 6 || level == 8 || level == 10 || level == 12 || level == 14 || level == 16 || level == 18 || level == 19;
	}

	static int type(int level) {
		return level < 3 ? 0 : level < 8 ? 1 : level < 14 ? 2 : 3;
	}

	/** Image slots 22 to 34: main-menu icons, level-type icons, the rank strip, the stats picture. */
	static void writeMi() throws IOException {
		write("/mi", bytes(out -> {
			// Thirteen frames with no count before them: seven 40 x 40 menu icons (22-28), four 16
			// x 16 type icons (29-32), the strip (33) and the picture (34).
			for (int i = 22; i <= 34; i++) {
				byte[] png = i <= 28 ? png(40, 40, 0xff5900) : i <= 32 ? png(16, 16, GREY) : i == 33 ? png(100, 20, 0x61b7fb) : png(50, 50, NAVY);
				out.write(frame(png));
			}
		}));
	}

	/** "/spr": frames (one per image) and a template per sprite; "/s<i>": the images. */
	static void writeSprites() throws IOException {
		int count = SPRITES.length;
		write("/spr", bytes(out -> {
			// The sprite count goes out once as a byte and twice as a short, once before the
			// frames and once before the templates.
			out.writeByte(count);
			out.writeShort(count);
			out.writeShort(count);
			for (int i = 0; i < count; i++) {
				out.writeShort(1);
				out.writeByte(i);
				// One frame per image: image i, source rectangle 0, 0, w, h. The sizes fit a byte
				// because none exceeds 40.
				out.write(new byte[] { 0, 0, (byte) SPRITES[i][0], (byte) SPRITES[i][1] });
			}
			out.writeShort(count);
			for (int i = 0; i < count; i++) {
				int w = SPRITES[i][0], h = SPRITES[i][1];
				out.writeShort(0);
				out.writeShort(0);
				out.writeLong(0);
				out.writeShort(1); // one variant: type 0, box left, top, right, bottom, one part
				out.writeShort(1);
				// The box is anchored at the bottom centre; w - w / 2 keeps the full width for odd
				// widths. For the 12 x 20 player it is -6, -20, 6, 0.
				out.write(new byte[] { 0, (byte) -(w / 2), (byte) -h, (byte) (w - w / 2), 0 });
				// The part's offset is the box's top-left corner, so the image fills the box.
				out.write(new byte[] { (byte) -(w / 2), (byte) -h });
				// Frame i, which writeSprites pairs with image i above.
				out.writeShort(i);
				out.writeShort(5); // five looping animations of one frame of variant 0
				for (int a = 0; a < 5; a++) {
					out.writeShort(1);
					out.writeByte(0x10);
					out.writeByte(0);
					out.writeByte(0);
					out.writeShort(5);
					out.writeShort(0);
					out.writeShort(0);
					out.writeShort(0);
				}
			}
		}));
		for (int i = 0; i < count; i++) {
			// Each image is stored in frame form under its sprite index.
			write("/s" + i, frame(png(SPRITES[i][0], SPRITES[i][1], SPRITES[i][2])));
		}
	}

	/**
	 * 33 characters, so writeFont counts 52 + 33 + 10 = 95 glyphs.
	 */
	static final String EXTRA = "0123456789.,:;!?-+/()'\"%&*#=_<>|@";

	/** "/font": three fonts sharing one glyph sheet; every glyph is a 5 x 8 cell of it. */
	static void writeFont() throws IOException {
		write("/font", bytes(out -> {
			out.writeShort(3);
			out.writeByte(2);
			byte[] png = png(8, 8, GREY);
			out.writeShort(png.length);
			out.write(png);
			out.writeShort(3);
			for (int f = 1; f < 3; f++) {
				out.writeByte(0);
				out.writeShort(0);
			}
			// The four accented characters pair in order with the four plain letters on the next
			// line, so both strings must stay the same length.
			out.writeUTF("\u00e9\u00e8\u00e0\u00e7");
			out.writeUTF("eeac");
			out.writeShort(4);
			out.write(new byte[] { 2, 3, 3, 4 });
			out.writeShort(0);
			out.writeShort(0);
			out.writeUTF(EXTRA);
			out.writeShort(3);
			int glyphs = 52 + EXTRA.length() + 10;
			out.writeByte(1);
			out.writeShort(glyphs * 5);
			for (int i = 0; i < glyphs; i++) {
				// The last ten glyphs are 3 x 2 cells and the rest 5 x 8; every cell starts at 0,
				// 0 of the 8 x 8 sheet.
				boolean accent = i >= glyphs - 10;
				out.write(new byte[] { 0, 0, (byte) (accent ? 3 : 5), (byte) (accent ? 2 : 8), 0 });
			}
			out.writeByte(2);
			out.writeByte(1);
			out.writeByte(4);
			out.writeByte(10);
		}));
	}

	static void writeLang() throws IOException {
		write("/lang", bytes(out -> {
			out.writeShort(LANGS.length);
			for (String lang : LANGS) {
				out.writeUTF(lang);
			}
			// Key and value strings follow the language list in pairs, each a writeUTF string (a
			// 2-byte length, then modified UTF-8).
			out.writeUTF("portalURL");
			out.writeUTF("http://localhost/portal");
			out.writeUTF("communityURL");
			out.writeUTF("http://localhost/community");
			out.writeUTF("demo");
			out.writeUTF("demoMsg__en");
			out.writeUTF("This trial has five levels. Buy the full game to play them all.");
			out.writeUTF("demoURL__en");
			out.writeUTF("http://localhost/buy?lang=en");
			out.writeUTF("demoMsg__fr");
			out.writeUTF("Cet essai a cinq niveaux. Achetez le jeu complet pour tout jouer.");
			out.writeUTF("demoURL__fr");
			out.writeUTF("http://localhost/buy?lang=fr");
		}));
	}

	static void array(DataOutputStream out, String... items) throws IOException {
		out.writeShort(items.length);
		for (String item : items) {
			out.writeUTF(item);
		}
	}

	static void writeTexts(String lang) throws IOException {
		boolean en = lang.equals("en");
		write("/text__" + lang + ".txt", bytes(out -> {
			// Every one of the 63 indices gets a numbered default; the pairs below replace the
			// ones the menus use.
			String[] strings = new String[63];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = en ? "Text " + i : "Texte " + i;
			}
			String[][] pairs = {
				{ "1", "Quit", "Quitter" }, { "3", "Options", "Options" }, { "4", "Play", "Jouer" },
				{ "5", "Restart", "Recommencer" }, { "6", "Next", "Suivant" }, { "7", "Help", "Aide" },
				{ "8", "About", "A propos" }, { "11", "Language", "Langue" }, { "12", "English", "Francais" },
				{ "13", "Main menu", "Menu principal" }, { "14", "Back", "Retour" }, { "15", "Select", "Choisir" },
				{ "16", "Change", "Changer" }, { "17", "Continue", "Continuer" }, { "18", "Sound", "Son" },
				{ "19", "Vibration", "Vibration" }, { "21", "On", "Oui" }, { "22", "Off", "Non" },
				{ "23", "Yes", "Oui" }, { "24", "No", "Non" }, { "25", "Version", "Version" },
				{ "28", "Statistics", "Statistiques" }, { "30", "Quit the game?", "Quitter le jeu?" },
				{ "31", "Level", "Niveau" }, { "32", "Score", "Score" },
				{ "40", "Quit to the main menu?", "Retour au menu principal?" },
				{ "41", "More games", "Plus de jeux" }, { "42", "Open the games portal?", "Ouvrir le portail de jeux?" },
				{ "46", "Enable sound?", "Activer le son?" }, { "47", "Music", "Musique" },
				{ "56", "Effects", "Effets" }, { "57", "Music volume", "Volume" },
				{ "58", "Really quit?", "Vraiment quitter?" }, { "59", "Visit the community page?", "Visiter la communaute?" },
				{ "60", "Community", "Communaute" }, { "61", "Reset progress", "Effacer la progression" },
				{ "62", "Clear all progress?", "Effacer toute la progression?" } };
			for (String[] pair : pairs) {
				strings[Integer.parseInt(pair[0])] = en ? pair[1] : pair[2];
			}
			array(out, strings);

			// Layout: 0-10 rank, stat and world names, 11-24 the 14 stage names that the lock
			// bytes in "/l" index, 25-36 the twelve help and stats words.
			String[] texts = new String[37];
			String[] enTexts = { "Beginner", "Runner", "Jumper", "Expert", "Master", "Completion", "Rank",
				"Meadow", "Caves", "Forest", "Castle" };
			String[] frTexts = { "Debutant", "Coureur", "Sauteur", "Expert", "Maitre", "Progression", "Rang",
				"Prairie", "Grottes", "Foret", "Chateau" };
			for (int i = 0; i < 11; i++) {
				texts[i] = en ? enTexts[i] : frTexts[i];
			}
			for (int i = 0; i < 14; i++) {
				texts[11 + i] = (en ? "Stage " : "Etape ") + (i + 1);
			}
			String[] rest = en
				? new String[] { "How to play", "Keys", "Scoring", "Tips", "Extra levels", "Slot",
					"Extra levels are open: five slots to play.", "Time", "Limit", "Items", "Goals", "Lives lost" }
				: new String[] { "Comment jouer", "Touches", "Points", "Conseils", "Niveaux bonus", "Case",
					"Les niveaux bonus sont ouverts: cinq cases a jouer.", "Temps", "Limite", "Objets", "Buts", "Vies perdues" };
			System.arraycopy(rest, 0, texts, 25, rest.length);
			array(out, texts);

			// One hint list per level 0 to 25. Only those levels get the id-32 trigger in
			// writeLevel, which points at entry 0 of the list.
			for (int level = 0; level < 26; level++) {
				array(out, en ? "Jump over the red tiles." : "Sautez les cases rouges.");
			}
			array(out, en ? "Run to the exit at the right end of each level." : "Courez vers la sortie a droite de chaque niveau.");
			array(out, en ? "Left and right: 4 and 6 or the arrows." : "Gauche et droite: 4 et 6 ou les fleches.",
				en ? "Jump: 2, 5, up or fire." : "Saut: 2, 5, haut ou feu.", en ? "Pause: left soft key." : "Pause: touche gauche.");
			array(out, en ? "Items and goals score points, and so do the lives you keep." : "Objets, buts et vies gardees donnent des points.");
			array(out, en ? "Land on a walker to bounce off it." : "Sautez sur un marcheur pour rebondir.");
			array(out, en ? "Finish more levels to open the extra levels." : "Finissez plus de niveaux pour ouvrir les niveaux bonus.");
			array(out, en ? "A small platform game." : "Un petit jeu de plateformes.");
		}));
	}

	/**
	 * A level: mode, time limit, tileset, the TileMap block (floor, walls, a hazard tile, the exit
	 * and goal triggers), then the actors (behaviour byte and a Sprite record each).
	 */
	static void writeLevel(int level) throws IOException {
		// Odd levels below 22 get mode byte 1 and an extra goal trigger.
		boolean items = level < LEVELS && level % 2 == 1;
		// the trial's levels 0-4, levels 22-25 and the extra slots are plain runs; hazards and walkers follow
		boolean hazard = level % 3 == 2 && level >= 5 && level < LEVELS;
		boolean walker = level % 3 == 1 && level >= 5 && level < LEVELS;
		int[][] tiles = new int[ROWS][COLS];
		for (int c = 0; c < COLS; c++) {
			// A solid floor row, two side walls and a three-tile ledge at row 11. A hazard level
			// swaps floor column 12 for tile 2.
			tiles[ROWS - 1][c] = 1;
		}
		for (int r = 0; r < ROWS; r++) {
			tiles[r][0] = 1;
			tiles[r][COLS - 1] = 1;
		}
		for (int c = 9; c <= 11; c++) {
			tiles[11][c] = 1;
		}
		if (hazard) {
			tiles[ROWS - 1][12] = 2;
		}
		write("/lv" + level, bytes(out -> {
			out.writeByte(items ? 1 : 0);
			out.writeShort(600);
			out.write(sized(png(32, 16, GREY, 0xe02020)));
			out.writeByte(1);
			out.writeByte(16);
			out.writeByte(0);
			out.writeShort(COLS);
			out.writeShort(ROWS);
			out.writeByte(1); // draw through the cache
			out.writeByte(0);
			out.writeByte(0);
			out.writeShort(40);
			out.writeShort((ROWS - 1) * 16);
			// rows of one run each (start 0, tile before 0, length COLS, tile after 0), offsets
			// counted from a table of ROWS + 1 shorts
			int base = (ROWS + 1) * 2, row = 4 + COLS;
			for (int r = 0; r <= ROWS; r++) {
				out.writeShort(base + r * row);
			}
			for (int r = 0; r < ROWS; r++) {
				out.write(new byte[] { 0, 0, COLS, 0 });
				for (int c = 0; c < COLS; c++) {
					out.writeByte(tiles[r][c]);
				}
			}
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(0);
			out.writeShort(2);
			out.writeByte(1);
			out.writeByte(33); // solid
			out.writeByte(2);
			out.writeByte(4); // hazard
			out.writeShort(0);
			out.writeByte(0);
			// triggers: entry bits 0-8 column, 9-17 row, 18-24 id; size high nibble width, low height
			int triggers = level < 26 ? 2 : 1;
			out.writeShort(triggers + (items ? 1 : 0));
			// The exit, id 0, sits at column 21, row 13: 21 | 13 << 9 = 6677. Its size 0x12 is 1
			// wide and 2 high.
			out.writeInt((COLS - 3) | (ROWS - 2) << 9);
			out.writeByte(0x12);
			if (items) {
				// Goal id 1 at column 16 on the floor row.
				out.writeInt(16 | (ROWS - 2) << 9 | 1 << 18);
				out.writeByte(0x12);
			}
			if (level < 26) {
				// Id 32 at column 4, which selects hint 0 of this level's list.
				out.writeInt(4 | (ROWS - 2) << 9 | 32 << 18);
				out.writeByte(0x12);
			}
			int floor = (ROWS - 1) * 16;
			out.writeShort(walker ? 4 : 3);
			// Two plain pickups, one on the floor at x 100 and one on the ledge's middle tile at x
			// 168, y 176; then a behaviour-2 pickup with timer 20.
			pickup(out, 0, 100, floor, -1);
			pickup(out, 0, 10 * 16 + 8, 11 * 16, -1);
			pickup(out, 2, 260, floor, 20);
			if (walker) {
				// Behaviour 8, then the WALKER sprite and three keyed properties: key 1 x 240, key
				// 2 the floor y, and key 3 -20.
				out.writeByte(8);
				out.writeByte(WALKER);
				out.writeShort(3);
				out.writeByte(1);
				out.writeShort(15 * 16);
				out.writeByte(2);
				out.writeShort(floor);
				out.writeByte(3);
				out.writeByte(-20);
			}
		}));
	}

	/**
	 * Each property is a key byte followed by its value: 1 for x and 2 for y as shorts, and 12 for
	 * the timer as a byte. A negative timer drops the timer property and gives a count of 2.
	 */
	static void pickup(DataOutputStream out, int behaviour, int x, int y, int timer) throws IOException {
		out.writeByte(behaviour);
		out.writeByte(PICKUP);
		out.writeShort(timer < 0 ? 2 : 3);
		out.writeByte(1);
		out.writeShort(x);
		out.writeByte(2);
		out.writeShort(y);
		if (timer >= 0) {
			out.writeByte(12);
			out.writeByte(timer);
		}
	}
}
