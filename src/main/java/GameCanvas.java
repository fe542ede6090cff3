/*
 * Loads the game's resources at startup, keeps per-level progress in static tables, saves and
 * restores that progress, and builds and paints the menu screens. onInit runs first: it reads the
 * "/l" table (images, physics constants, level locks and types, sprite indices) and the "/spr"
 * templates that loadSprites, createScreen and the paint hooks rely on. After a level,
 * recordResult stores its outcome in bestTimes, timeLimits and results, and unlockLevel advances
 * progress or extraProgress. countCompleted turns those tables into a score from 0 to 26, which
 * drives getPageIndex, the stats text and the progress bar. handleAction maps item action ids to
 * new screens from createScreen or to openLevel, and the result and menu screens in turn set the
 * action ids that later come back through handleAction.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu-side canvas of the game: loads level tables and sprites, saves and restores progress,
 * builds the menu screens and routes their actions by each item's action id.
 */
public final class GameCanvas extends GameBase {
    /**
     * Count of main levels reached, starting at 1; progress - 1 indexes levelLocks and levelTypes
     * for the newest reachable level. unlockLevel caps it at 22, or at 5 in demo mode.
     */
    public static int progress = 1;
    /**
     * Stays 0 until readExtra restores a save or onInit reads the level table; onInit only
     * allocates the per-level tables while this is still 0, so tables sized by a restored save are
     * kept.
     */
    public static int levelCount = 0;
    /**
     * Copied from GameBase.currentLevel by openLevel; recordResult and the result screen index the
     * per-level tables with it.
     */
    public static int selectedLevel;
    /**
     * One byte per level read from "/l". A negative value hides the level from the category lists
     * and makes unlockLevel step past it. A value of 0 or more is added to 11 to pick the level's
     * name in GameBase.texts.
     */
    public static byte[] levelLocks;
    /**
     * Category of each level, 0 to 3; it selects category screen 69 to 72, menu action 152 to 155
     * and icon image 29 + type.
     */
    public static byte[] levelTypes;
    /**
     * Sprite template for ItemList.selectionMarker; stays -1 unless an extra record of type 0 in
     * "/l" sets it, and loadSprites and releaseSprites skip the marker while it is negative.
     */
    private static int markerIndex = -1;
    /**
     * Set from an extra record of type 1 in "/l"; stays -1 otherwise.
     */
    public static int flagIndex = -1;
    private static int bottomSpriteIndex;
    public static Sprite bottomSprite;
    private static int pairSpriteIndex;
    public static Sprite[] pairSprites;
    /**
     * Best elapsed time per level, in the same units as GameState.elapsedTime; 0 means the level
     * has never been finished, which recordResult, countCompleted and the category screens test.
     */
    public static int[] bestTimes;
    /**
     * Per level: -1 for levels scored by counts (modes 1, 3 and 8), otherwise the smallest target
     * time recorded; 0 while unfinished.
     */
    public static int[] timeLimits;
    /**
     * Four bytes per level starting at index level << 2. Count-scored levels store goals, goals
     * total, pickups and pickups total. Timed levels use only the first byte, which holds 3 -
     * GameState.lives.
     */
    public static byte[] results;
    /**
     * Set by unlockLevel when progress has just advanced; setupRetryButton reads it to offer the
     * next level instead of a replay.
     */
    public static boolean retryFlag;
    /**
     * Height of image 20, taken in loadSprites; clearScreen places image 36 this far above the
     * bottom edge plus that image's own height.
     */
    public int bottomBarHeight;
    /**
     * Wrapped lines of the stats text for the result screen; createScreen(68) fills it and
     * afterPaint mode 68 draws it, so it is null until that screen has been built.
     */
    private String[] menuLines;
    /**
     * Index of the extra slot last opened, or -1; createScreen(75) preselects the slot after it.
     */
    private int selectedSlot;
    /**
     * 0 while no extra level is open, otherwise the highest extra level number reached, 26 to 30.
     * It is saved as the last byte of the state, and the extras menu lists extraProgress - 25
     * entries.
     */
    private static int extraProgress = 0;

    public GameCanvas(GMIDlet parent) {
        super(parent);
        selectedSlot = -1;
        menuLines = null;
    }

    /**
     * Reads frames from "/mi" into image slots 22 to 34, then builds the menu sprites from the
     * templates that onInit loaded, so it must run after the "/spr" loop. An IOException ends the
     * frame loop early and leaves the remaining slots as they were.
     */
    public final void loadSprites() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/mi"));
        try {
            for (int slot = 22; slot <= 34; slot++)
                GMIDlet.readFrame(dis, GMIDlet.images, GMIDlet.imageFlags, slot, -1, false);
        } catch (IOException ex) {
        } finally {
            try {
                dis.close();
            } catch (Exception exception) {
            }
        }
        // Image 20 is read from "/l" in onInit, so its height is known here.
        bottomBarHeight = GMIDlet.getImageHeight(20);
        if (markerIndex >= 0) {
            // A fresh copy of the template each call, set to animation 0; the retain below keeps
            // the template's data loaded until releaseSprites releases the same index.
            ItemList.selectionMarker = new Sprite(Sprite.templates[markerIndex]);
            ItemList.selectionMarker.activate();
            ItemList.selectionMarker.visible = true;
            ItemList.selectionMarker.setAnimation(0);
            Sprite.retain(markerIndex);
        }
        // Bottom and pair sprites are kept across release calls and only built once; the
        // selection marker is rebuilt on every call.
        if (bottomSprite == null) {
            bottomSprite = new Sprite(Sprite.templates[bottomSpriteIndex]);
            bottomSprite.activate();
            bottomSprite.visible = true;
            bottomSprite.setAnimation(0);
            bottomSprite.step();
            Sprite.retain(bottomSpriteIndex);
        }
        if (pairSprites == null) {
            pairSprites = new Sprite[2];
            // Slot 0 holds the shared template object itself, while slot 1 is a separate copy set
            // to animation 1; the draw code picks slot 0 or slot 1 to show one of the two states.
            pairSprites[0] = Sprite.templates[pairSpriteIndex];
            pairSprites[0].activate();
            pairSprites[0].visible = true;
            pairSprites[0].setAnimation(0);
            pairSprites[0].step();
            pairSprites[1] = new Sprite(Sprite.templates[pairSpriteIndex]);
            pairSprites[1].activate();
            pairSprites[1].visible = true;
            pairSprites[1].setAnimation(1);
            pairSprites[1].step();
            Sprite.retain(pairSpriteIndex);
        }
        // Called after the retains so the image data for the retained templates is brought up to
        // date.
        Sprite.refreshImages();
    }

    /**
     * Opens the resource named by the title plus the current language code, for example "/title__"
     * with code "it" opens "/title__it". Returns null when reading throws an IOException.
     */
    public final Image loadImage(String title) {
        Image image = null;
        DataInputStream bais = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append(title).append(GameBase.languages[GameBase.languageIndex]).toString()));
        try {
            image = GMIDlet.readImage(bais);
        } catch (IOException ioexception) {
        } finally {
            try {
                bais.close();
            } catch (Exception exception) {
            }
        }
        return image;
    }

    /**
     * Frees what loadSprites made: image slots 22 to 34, the subtitle image in slot 37, the
     * selection marker and the pair sprites, releasing each template index it retained.
     * bottomSprite and its template stay.
     */
    public static final void releaseSprites() {
        for (int slot = 22; slot <= 34; slot++)
            GMIDlet.images[slot] = null;

        GMIDlet.images[37] = null;
        if (markerIndex >= 0) {
            ItemList.selectionMarker = null;
            Sprite.release(markerIndex);
        }
        if (pairSpriteIndex >= 0) {
            pairSprites = null;
            Sprite.release(pairSpriteIndex);
        }
        Sprite.refreshImages();
    }

    /**
     * Startup loader: restores the saved state first, then parses "/l" and "/spr" in a fixed field
     * order, then opens the main menu and waits for the base class before calling restart. Every
     * exception after loadLanguages is swallowed, so a short or damaged resource stops loading
     * part way through and leaves the remaining fields at their defaults.
     */
    public final void onInit() {
        long loadStart = System.currentTimeMillis();
        super.screenState = -3;
        // Runs before the level table is read, so a restored levelCount keeps the saved table
        // sizes below.
        loadState();
        boolean loadRes = loadLanguages();
        try {
            final Image loadingIcon = loadImage("/title__");
            DataInputStream dataStream;
            dataStream = new DataInputStream(getClass().getResourceAsStream("/l"));
            // First byte of "/l" is the image count; the byte after it is read only to skip it.
            byte imgCount = dataStream.readByte();
            dataStream.readByte();
            GMIDlet.allocateImages(imgCount);
            int imgIdx = 0;
            imgIdx++;
            // Slot 0 is read so the stream stays aligned, then the localized title image replaces
            // it.
            GMIDlet.readImageAt(dataStream, 0);
            // the localized title image takes slot 0
            GMIDlet.images[0] = loadingIcon;
            imgIdx++;
            GMIDlet.readImageAt(dataStream, 1);
            while (imgIdx < imgCount) {
                GMIDlet.readImageAt(dataStream, imgIdx++);
            }

            if (!GameBase.demo) {
                // The image in slot 4 is drawn only in demo mode, so it is dropped otherwise.
                GMIDlet.images[4] = null;
            }
            String lang = GameBase.languages[GameBase.languageIndex];
            // The subtitle is loaded for every language except "it" and "de", so slot 37 stays
            // null for those two and the paint code skips it.
            if (!lang.equals("it") && !lang.equals("de")) {
                GMIDlet.images[37] = loadImage("/subtitle__");
            }
            GMIDlet.glyphWidths = new int[2];
            // Each of images 9 and 15 is split into 12 equal glyph columns; for example a width of
            // 96 gives glyphs 8 pixels wide.
            GMIDlet.glyphWidths[0] = GMIDlet.getImageWidth(9) / 12;
            GMIDlet.glyphWidths[1] = GMIDlet.getImageWidth(15) / 12;
            // The count byte is always consumed to keep the stream aligned, but it only sizes the
            // tables when no save set levelCount first.
            if (levelCount == 0) {
                levelCount = dataStream.readByte();
                bestTimes = new int[levelCount];
                timeLimits = new int[levelCount];
                results = new byte[4 * levelCount];
            } else {
                dataStream.readByte();
            }
            AudioManager.readSounds(dataStream);
            dataStream.readShort();
            GameState.gridWidth = dataStream.readByte();
            GameState.gridHeight = dataStream.readByte();
            dataStream.readShort();
            // Masked to 0 to 255 and multiplied by 32, so a stored 5 becomes a maxSpeed of 160.
            final int accelVal = dataStream.readByte() & 0xff;
            GameState.maxSpeed = accelVal * 2 * 16;
            GameState.acceleration = dataStream.readByte();
            GameState.braking = dataStream.readByte();
            GameState.steering = dataStream.readByte();
            // percentages converted to 8.8 fixed point, scaled by 16
            GameState.friction = (dataStream.readByte() * 16 << 8) / 100;
            GameState.bounce = (dataStream.readByte() * 16 << 8) / 100;
            GameState.gravity = (dataStream.readByte() * 16 << 8) / 100;
            short comboCount;
            // Stored as value pairs: entries at even indices are percentages converted like
            // friction, entries at odd indices are kept as raw bytes.
            GameState.speedCurve = new int[comboCount = dataStream.readShort()];
            for (int idx = 0; idx < comboCount; idx++) {
                if ((idx & 1) == 1) {
                    GameState.speedCurve[idx] = dataStream.readByte();
                } else {
                    GameState.speedCurve[idx] = (dataStream.readByte() * 16 << 8) / 100;
                }
            }
            // Each table is a short length followed by that many bytes.
            levelLocks = new byte[dataStream.readShort()];
            dataStream.readFully(levelLocks);
            levelTypes = new byte[dataStream.readShort()];
            dataStream.readFully(levelTypes);
            bottomSpriteIndex = dataStream.readByte();
            GameState.playerSpriteIndex = dataStream.readByte();
            pairSpriteIndex = dataStream.readByte();
            short extraCount = dataStream.readShort();
            // Pre-decrementing the count and looping down to 0 reads exactly extraCount records.
            // Types 0 and 1 are each followed by one value byte; a record of any other type reads
            // nothing more.
            for (int n = --extraCount; n >= 0; n--) {
                switch (dataStream.readByte()) {
                    case 0:
                        markerIndex = dataStream.readByte();
                        break;

                    case 1:
                        flagIndex = dataStream.readByte();
                        break;
                }
            }
            short numBlocks = dataStream.readShort();

            // skipped records
            for (int i = 0; i < numBlocks; i++) {
                dataStream.readByte();
                dataStream.readByte();
                dataStream.readShort();
            }

            dataStream.close();
            // "/spr" starts with a byte count for the sprite pool, masked to 0 to 255, then frame
            // data, then a short template count and one template per entry.
            dataStream = new DataInputStream(getClass().getResourceAsStream("/spr"));

            try {
                Sprite.allocate(dataStream.readByte() & 255);
                Sprite.loadFrameData(dataStream);
                short templateCount = dataStream.readShort();
                Sprite.allocateTemplates(templateCount);
                for (int i = 0; i < templateCount; i++) {
                    final Sprite tmpl = new Sprite();
                    tmpl.spriteIndex = i;
                    tmpl.loadVariants(dataStream);
                    Sprite.templates[i] = tmpl;
                    // Checked after every template so a long load still keeps the splash timing.
                    checkSplashTimeout(loadStart);
                }
            } catch (Exception exception1) {
            } finally {
                try {
                    dataStream.close();
                } catch (Exception exception) {
                }
            }
            GameBase.loadTextsForLanguage();
            // Needs the templates just loaded and the sprite indices from "/l".
            loadSprites();
            createScreen(4, null);
            // Blocks the loading thread, polling every 20 ms, until the base class reports
            // screenState 2.
            while (super.screenState != 2) {
                checkSplashTimeout(loadStart);
                try {
                    Thread.sleep(20L);
                } catch (Exception exception) {
                }
            }
            // Receives the result of loadLanguages taken before the resources were read.
            restart(loadRes);
            // Dropping the splash logo makes drawSplash return early from now on.
            GMIDlet.images[1] = null;
        } catch (Exception exception) {
        }
    }

    /**
     * Reads the saved state in the same order writeState writes it: progress, level count, total
     * score, a best time and a time limit per level, 4 * levelCount result bytes, then
     * extraProgress. The tables are reallocated to the saved count. An exception part way through
     * leaves the fields read so far set.
     */
    public final void readExtra(DataInputStream dis) {
        try {
            progress = dis.readByte();
            levelCount = dis.readByte();
            bestTimes = new int[levelCount];
            timeLimits = new int[levelCount];
            results = new byte[4 * levelCount];
            GameBase.totalScore = dis.readInt();
            for (int i = 0; i < bestTimes.length; i++) {
                bestTimes[i] = dis.readInt();
                timeLimits[i] = dis.readInt();
            }

            dis.readFully(results);
            extraProgress = dis.readByte();
        } catch (Exception exception) {
        }
    }

    /**
     * Writes progress and levelCount as single bytes. The per-level ints are interleaved exactly
     * as readExtra reads them back, so the two methods must change together.
     */
    public final void writeState(DataOutputStream dos) {
        try {
            dos.writeByte((byte) progress);
            dos.writeByte((byte) levelCount);
            dos.writeInt(GameBase.totalScore);
            for (int i = 0; i < bestTimes.length; i++) {
                dos.writeInt(bestTimes[i]);
                dos.writeInt(timeLimits[i]);
            }

            dos.write(results);
            dos.writeByte(extraProgress);
        } catch (Exception exception) {
        }
    }

    /**
     * Zeroes the main-level records, the result bytes and the total score and saves at once.
     * levelCount and extraProgress are kept.
     */
    private void resetProgress() {
        progress = 1;
        for (int i = 0; i < levelCount; i++) {
            bestTimes[i] = 0;
            timeLimits[i] = 0;
        }

        for (int i = 0; i < 4 * levelCount; i++)
            results[i] = 0;

        GameBase.totalScore = 0;
        saveState();
    }

    /**
     * Takes a code of at least three characters: the first two digits form a level index and the
     * third character selects the command. For example "050" gives high 0 and idx 5 and opens
     * level 5 when levelCount is above 5. A '*' in the third place gives ('*' - 48) & 0xff = 250,
     * so those codes never take the level branch.
     */
    public final void onText(String cmd) {
        short high = (short) ((cmd.charAt(2) - 48) & 0xff);
        short idx = (short)  (10 * (cmd.charAt(0) - 48 & 0xff) + (cmd.charAt(1) - 48 & 0xff));
        if (high == 0) {
            if (idx < levelCount) {
                GameBase.currentLevel = idx;
                GameState.resumed = false;
                openLevel();
            }
        } else if (cmd.equals("12*")) {
            unlockLevel(progress + 1);
        } else if (cmd.equals("11*")) {
            // Moves progress to 22, then steps back past any trailing levels whose lock value is
            // negative.
            progress = 22;
            while (levelLocks[progress - 1] < 0)
                progress--;

        } else if (cmd.equals("13*")) {
            // recognised, no action
        } else if (cmd.equals("21*")) {
            // Rebuilding menu 4 lets createScreen switch the extras item to its enabled style now
            // that extraProgress is at least 26.
            extraProgress = 26;
            setScreen(createScreen(4, null));
        } else if (cmd.equals("23*")) {
            extraProgress = 30;
            setScreen(createScreen(4, null));
        }
    }

    /**
     * Paints the startup splash: a dark fill, the logo centred, the two tag images at the top
     * left, the title image at the bottom centre and, in demo mode, image 4 at the top right.
     */
    public final void drawSplash() {
        // The splash is painted while "/l" is still being read: before the images exist, and
        // before the later slots are filled.
        Image image = GMIDlet.images == null ? null : GMIDlet.images[1];
        if (image == null)
            return;
        int w = GameBase.screenWidth;
        int h0 = GameBase.screenHeight;
        GameBase.graphics.setColor(0x12004d);
        GameBase.graphics.fillRect(0, 0, w, h0);
        int cx = w >> 1;
        int logoY = h0 >> 1;
        GameBase.graphics.drawImage(image, cx, logoY, Graphics.HCENTER | Graphics.VCENTER);
        Image tag1 = GMIDlet.images[35];
        if (tag1 != null)
            GameBase.graphics.drawImage(tag1, 10, 5, Graphics.LEFT | Graphics.TOP);
        Image tag2 = GMIDlet.images[37];
        if (tag2 != null)
            GameBase.graphics.drawImage(tag2, 8, 20, Graphics.LEFT | Graphics.TOP);
        Image titleImg = GMIDlet.images[0];
        if (titleImg != null)
            GameBase.graphics.drawImage(titleImg, cx, GameBase.screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);
        if (GameBase.demo && GMIDlet.images[4] != null)
            GMIDlet.drawImageAt(4, GameBase.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
    }

    public final void paintOverlay(Graphics g, int anchor, ItemList list, UiItem item, boolean active) {
        super.paintOverlay(g, anchor, list, item, active);
        // Action 500 marks the progress row of the stats screen, which draws the marker sprite
        // and the completion bar.
        if (item.action == 500) {
            pairSprites[0].draw(5, item.yPos + 24);
            // Stepped once per paint so the marker animates while the stats screen is shown.
            pairSprites[0].step();
            // Passes countCompleted, which never exceeds 26, the first argument given here.
            GameState.drawProgressBar(26, countCompleted(), 24, 28, 13, 110, 0x61b7fb, 0x4583a0, 0xcebda4, 0xca5200, 0xee6f00, 0xb0dbfd, 0x3d516b,
                    0);
        }
    }

    /**
     * Draws per-screen extras on top of the list for the result screen (68), the level loading
     * screen (5) and the four category screens (69 to 72). Coordinates subtract the current
     * translation so they land at fixed screen positions whatever offset the list painting left.
     */
    public final void afterPaint() {
        Graphics g = GMIDlet.graphics;
        switch (super.currentScreen.mode) {
            default:
                break;

            case 68:
                int x0 = -g.getTranslateX() + 12;
                int x1 = -g.getTranslateX() + 138;
                int y = -g.getTranslateY() + 95;
                int col = -g.getTranslateX() + 152;
                int row = 0;
                int fontHeight = BitmapFont.getGlyphHeight(row);
                int stepY = BitmapFont.getGlyphHeight(row) + 2;
                // modes 1, 3 and 8 are scored by collected items instead of time
                boolean competitive = (GameState.levelMode != 1) && (GameState.levelMode != 3) && (GameState.levelMode != 8);
                BitmapFont.drawString(row, GameBase.texts[6], x0, y, Graphics.TOP | Graphics.LEFT);
                y += fontHeight;
                // One row per line wrapped from the stats text when the screen was built.
                for (int page = 0; page < menuLines.length; page++) {
                    BitmapFont.drawString(row, menuLines[page], x0, y, Graphics.TOP | Graphics.LEFT);
                    y += stepY;
                }

                y += fontHeight;
                // Time units are converted to seconds by * 70 >> 10, about 70 / 1024; for example
                // 8778 gives 600 s, shown as 10:00.
                int elapsedMin = (GameState.elapsedTime * 70) >> 10;
                int elapsedSec = elapsedMin % 60;
                elapsedMin /= 60;
                BitmapFont.drawString(row, GameBase.texts[32], x0, y, Graphics.TOP | Graphics.LEFT);
                // Seconds below 10 get a leading zero, so 65 seconds shows as 1:05.
                String timeStr = (new StringBuffer()).append("").append(elapsedMin).append(elapsedSec < 10 ? ":0" : ":").append(elapsedSec).toString();
                BitmapFont.drawString(row, timeStr, x1, y, Graphics.TOP | Graphics.RIGHT);
                // pairSprites[0] marks a run that finished within the target time.
                if (competitive && GameState.elapsedTime <= GameState.targetTime) {
                    if (pairSprites != null)
                        pairSprites[0].draw(col, y + 8);
                }

                y += stepY;
                if (competitive) {
                    int limitMin = (GameState.targetTime * 70) >> 10;
                    int limitSec = limitMin % 60;
                    limitMin /= 60;
                    BitmapFont.drawString(row, GameBase.texts[33], x0, y, Graphics.TOP | Graphics.LEFT);
                    timeStr = (new StringBuffer()).append("").append(limitMin).append(limitSec < 10 ? ":0" : ":").append(limitSec).toString();
                    BitmapFont.drawString(row, timeStr, x1, y, Graphics.TOP | Graphics.RIGHT);
                    y += stepY;
                    // For timed levels this first result byte holds 3 - lives from recordResult; a
                    // value of 0 gets the marker.
                    byte prevVal = results[selectedLevel << 2];
                    BitmapFont.drawString(row, GameBase.texts[36], x0, y, Graphics.TOP | Graphics.LEFT);
                    String valStr = (new StringBuffer()).append("").append(prevVal).toString();
                    BitmapFont.drawString(row, valStr, x1, y, Graphics.TOP | Graphics.RIGHT);
                    if (prevVal == 0) {
                        if (pairSprites != null)
                            pairSprites[0].draw(col, y + 8);
                    }
                } else {
                    if (GameState.pickupsTotal > 0) {
                        BitmapFont.drawString(row, GameBase.texts[34], x0, y, Graphics.TOP | Graphics.LEFT);
                        String cntStr = (new StringBuffer()).append(GameState.pickups).append("/").append(GameState.pickupsTotal).toString();
                        BitmapFont.drawString(row, cntStr, x1, y, Graphics.TOP | Graphics.RIGHT);
                        if (pairSprites != null) {
                            // Sprite 0 when every pickup was collected, sprite 1 otherwise; the
                            // goals row below uses the same rule.
                            int colorIdx = GameState.pickups != GameState.pickupsTotal ? 1 : 0;
                            pairSprites[colorIdx].draw(col, y + 8);
                        }
                        y += stepY;
                    }
                    if (GameState.goalsTotal > 0) {
                        BitmapFont.drawString(row, GameBase.texts[35], x0, y, Graphics.TOP | Graphics.LEFT);
                        String cntStr = (new StringBuffer()).append(GameState.goals).append("/").append(GameState.goalsTotal).toString();
                        BitmapFont.drawString(row, cntStr, x1, y, Graphics.TOP | Graphics.RIGHT);
                        if (pairSprites != null) {
                            int colorIdx = GameState.goals != GameState.goalsTotal ? 1 : 0;
                            pairSprites[colorIdx].draw(col, y + 8);
                        }
                    }
                }

                // Stepped once after all draws so the animation moves one frame per paint however
                // many rows drew the sprite.
                if (pairSprites != null)
                    pairSprites[0].step();
                break;

            case 5:
                if (bottomSprite != null) {
                    // Drawn at the top-left edge, 68 pixels down, with the animation advanced
                    // after each draw.
                    int dy = -g.getTranslateY() + 68;
                    bottomSprite.draw(0, dy);
                    bottomSprite.step();
                }
                break;

            case 69:
            case 70:
            case 71:
            case 72:
                // Level entries carry action 100 + level index, so subtracting 100 gives the
                // index into bestTimes.
                int idx = super.currentScreen.selectedItem.action - 100;
                int bestTime;
                // Nothing is drawn for a level whose best time is still 0, meaning it was never
                // finished.
                if ((bestTime = bestTimes[idx]) != 0) {
                    int col1 = -g.getTranslateX() + 8;
                    int nextY0 = -g.getTranslateY() + 138;
                    int rightX = -g.getTranslateX() + 132;
                    int leftX = -g.getTranslateX() + 146;
                    int step0 = BitmapFont.getGlyphHeight(0) + 5;
                    int rowIdx0 = 0;
                    int timeMin0 = (bestTime * 70) >> 10;
                    int timeSec0 = timeMin0 % 60;
                    timeMin0 /= 60;
                    BitmapFont.drawString(rowIdx0, GameBase.texts[32], col1, nextY0, Graphics.TOP | Graphics.LEFT);
                    String timeStr0 = (new StringBuffer()).append("").append(timeMin0).append(timeSec0 < 10 ? ":0" : ":").append(timeSec0).toString();
                    BitmapFont.drawString(rowIdx0, timeStr0, rightX, nextY0, Graphics.TOP | Graphics.RIGHT);
                    int limitTime0 = timeLimits[idx];
                    // For a timed level, sprite 0 shows the best time within the recorded limit
                    // and sprite 1 shows it over the limit.
                    if (limitTime0 != -1)
                        pairSprites[bestTime <= limitTime0 ? 0 : 1].draw(leftX, nextY0 + 8);
                    int nextY1 = nextY0 + step0;
                    // A limit of -1 marks a count-scored level. Its rows show pickups (bytes 2 and
                    // 3) and then goals (bytes 0 and 1), each only when its total is above 0.
                    if (limitTime0 == -1) {
                        int base = idx << 2;
                        byte v0 = results[base++];
                        byte v1 = results[base++];
                        byte v2 = results[base++];
                        byte v3 = results[base];
                        if (v3 > 0) {
                            BitmapFont.drawString(rowIdx0, GameBase.texts[34], col1, nextY1, Graphics.TOP | Graphics.LEFT);
                            String m0 = (new StringBuffer()).append(v2).append("/").append(v3).toString();
                            BitmapFont.drawString(rowIdx0, m0, rightX, nextY1, Graphics.TOP | Graphics.RIGHT);
                            pairSprites[v2 == v3 ? 0 : 1].draw(leftX, nextY1 + 8);
                            nextY1 += step0;
                        }
                        if (v1 > 0) {
                            BitmapFont.drawString(rowIdx0, GameBase.texts[35], col1, nextY1, Graphics.TOP | Graphics.LEFT);
                            String m1 = (new StringBuffer()).append(v0).append("/").append(v1).toString();
                            BitmapFont.drawString(rowIdx0, m1, rightX, nextY1, Graphics.TOP | Graphics.RIGHT);
                            pairSprites[v0 == v1 ? 0 : 1].draw(leftX, nextY1 + 8);
                        }
                    } else {
                        byte starVal = results[idx << 2];
                        int limMin = (limitTime0 * 70) >> 10;
                        int limSec = limMin % 60;
                        limMin /= 60;
                        BitmapFont.drawString(rowIdx0, GameBase.texts[33], col1, nextY1, Graphics.TOP | Graphics.LEFT);
                        String limStr = (new StringBuffer()).append("").append(limMin).append(limSec < 10 ? ":0" : ":").append(limSec).toString();
                        BitmapFont.drawString(rowIdx0, limStr, rightX, nextY1, Graphics.TOP | Graphics.RIGHT);
                        nextY1 += step0;
                        BitmapFont.drawString(rowIdx0, GameBase.texts[36], col1, nextY1, Graphics.TOP | Graphics.LEFT);
                        String starStr = (new StringBuffer()).append("").append(starVal).toString();
                        BitmapFont.drawString(rowIdx0, starStr, rightX, nextY1, Graphics.TOP | Graphics.RIGHT);
                        // Timed levels draw sprite 0 only when the stored 3 - lives value is 0.
                        pairSprites[starVal != 0 ? 1 : 0].draw(leftX, nextY1 + 8);
                    }
                    pairSprites[0].step();
                }
                break;
        }
    }

    /**
     * Repaints the background before a menu is drawn. Every mode gets a white fill; mode 10 stops
     * there. Other modes get corner images and an icon picked by the mode and selected action,
     * unless flag 0x100 is set, then a dark header band that ends where image 36 sits.
     */
    public final void clearScreen() {
        Graphics g = GMIDlet.graphics;
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
        if (super.currentScreen.mode != 10) {
            if ((super.currentScreen.flags & 0x100) == 0) {
                if (super.currentScreen.mode == 67) {
                    if (GMIDlet.images[21] != null)
                        GMIDlet.drawImageAt(21, 0, GameBase.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    if (GMIDlet.images[20] != null)
                        GMIDlet.drawImageAt(20, GameBase.screenWidth, GameBase.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    int iconIdx = -1;
                    // Icons 29 to 32 follow category types 0 to 3, so action 151 (continue) shows
                    // the icon of the newest level's type.
                    switch (super.currentScreen.selectedItem.action) {
                        case 151:
                            iconIdx = levelTypes[progress - 1] + 29;
                            break;

                        case 152:
                            iconIdx = 29;
                            break;

                        case 153:
                            iconIdx = 30;
                            break;

                        case 154:
                            iconIdx = 31;
                            break;

                        case 155:
                            iconIdx = 32;
                            break;

                        default:
                            break;
                    }
                    if (iconIdx != -1)
                        GMIDlet.drawImageAt(iconIdx, 0, GameBase.screenHeight - 19, Graphics.BOTTOM | Graphics.LEFT);
                } else if (super.currentScreen.mode == 74) {
                    if (GMIDlet.images[21] != null)
                        GMIDlet.drawImageAt(21, 0, GameBase.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    if (GMIDlet.images[20] != null)
                        GMIDlet.drawImageAt(20, GameBase.screenWidth, GameBase.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    GMIDlet.drawImageAt(29 + levelTypes[progress - 1], 0, GameBase.screenHeight - 19, Graphics.BOTTOM | Graphics.LEFT);
                } else if (super.currentScreen.mode == 9) {
                    GMIDlet.drawImageAt(34, GameBase.screenWidth, 49, Graphics.TOP | Graphics.RIGHT);
                    // The grid cell column comes from getPageIndex(countCompleted()), 0 to 4, the
                    // same index that picks the stats text.
                    GMIDlet.drawGridCellAt(33, 124, 45, 5, 1, getPageIndex(countCompleted()), 0);
                } else if (super.currentScreen.mode == 68) {
                    GMIDlet.drawImageAt(34, GameBase.screenWidth, 49, Graphics.TOP | Graphics.RIGHT);
                    GMIDlet.drawGridCellAt(33, 124, 45, 5, 1, getPageIndex(countCompleted()), 0);
                    if (GMIDlet.images[21] != null)
                        GMIDlet.drawImageAt(21, 0, GameBase.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    int iconIdx = -1;
                    switch (super.currentScreen.mode) {
                        case 4:
                            if (super.currentScreen.selectedItem.action == 12) {
                                iconIdx = 22;
                            } else if (super.currentScreen.selectedItem.action == 200) {
                                iconIdx = 26;
                            } else {
                                // Other main-menu entries show icon 22 + (selectedIndex - 1), so
                                // the entry at index 1 shows image 22.
                                iconIdx = 22 + (super.currentScreen.selectedIndex - 1);
                            }
                            break;

                        case 73:
                        case 75:
                            iconIdx = 26;
                            break;

                        case 3:
                            if (GameBase.game == null) {
                                iconIdx = 25;
                            }
                            break;

                        case 8:
                            iconIdx = 24;
                            break;

                        case 2:
                            iconIdx = 28;
                            break;
                    }
                    // Mode 7 leaves out both corner images.
                    if (GMIDlet.images[21] != null && super.currentScreen.mode != 7)
                        GMIDlet.drawImageAt(21, 0, GameBase.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    if (iconIdx != -1 && GMIDlet.images[iconIdx] != null)
                        GMIDlet.drawImageAt(iconIdx, 64, 119, Graphics.TOP | Graphics.LEFT);
                    if (GMIDlet.images[20] != null && super.currentScreen.mode != 7)
                        GMIDlet.drawImageAt(20, GameBase.screenWidth, GameBase.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            // Example: screen height 208, bottomBarHeight 20 and image 36 of height 10 give topY
            // 178, so the dark band covers rows 0 to 177.
            int topY = GameBase.screenHeight - bottomBarHeight - GMIDlet.getImageHeight(36);
            g.setColor(0x12004d);
            g.fillRect(0, 0, GameBase.screenWidth, topY);

            GMIDlet.drawImageAt(36, 0, topY, Graphics.LEFT | Graphics.TOP);
            if (GMIDlet.images[19] != null)
                GMIDlet.drawImageAt(19, 0, topY, Graphics.LEFT | Graphics.TOP);

            if (GameBase.demo)
                GMIDlet.drawImageAt(4, GameBase.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

            GMIDlet.drawImageAt(35, 14, 6, Graphics.LEFT | Graphics.TOP);
            // The loading screen overrides the band with a fixed split at row 134: dark above,
            // white below, with image 36 on the seam.
            if (super.currentScreen.mode == 5) {
                g.setColor(0x12004d);
                g.fillRect(0, 0, GameBase.screenWidth, 134);
                g.setColor(0xffffff);
                g.fillRect(0, 134, GameBase.screenWidth, GameBase.screenHeight - 134);
                GMIDlet.drawImageAt(36, 0, 134, Graphics.LEFT | Graphics.TOP);
                if (GameBase.demo)
                    GMIDlet.drawImageAt(4, GameBase.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Builds the list for a scheme id. The base class is asked first; only scheme 4 from the base
     * is altered here. Any other id is built locally, and the method returns null when neither
     * knows it. The action ids set here are the ones handleAction and setupRetryButton later
     * dispatch.
     */
    public final ItemList createScreen(int schemeIdx, ItemList parentList) {
        ItemList list = super.createScreen(schemeIdx, parentList);
        if (list != null) {
            if (schemeIdx == 4) {
                UiItem item;
                // The extras item goes in at position 1, which createScreen(68) relies on when it
                // enables mainMenu.items.elementAt(1). Below 26 it is built as type 1 with font 2,
                // the style used for the locked entry.
                if (extraProgress >= 26) {
                    item = new UiItem(0, -1, GameBase.texts[29]);
                } else {
                    item = new UiItem(1, -1, GameBase.texts[29]);
                    item.fontId = 2;
                }
                item.action = 200;
                list.items.insertElementAt(item, 1);
                list.resetSelection();
            }
            return list;
        }
        switch (schemeIdx) {
            default:
                break;

            case 5:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), -1, -1, schemeIdx);
                list.flags |= 1;
                list.rowHeight = 17;
                list.originX = (super.mainMenu.width >> 1) + 5;
                list.originY = 148;
                list.addIndexedEntry(1, 31, null);
                // Extra levels 26 to 30 show texts[30] with a number from 1, so level 27 shows
                // number 2. Other levels show their name from 11 + lock value only when that value
                // is not negative.
                if (GameBase.currentLevel >= 26 && GameBase.currentLevel <= 30) {
                    UiItem item = new UiItem(1, -1, (new StringBuffer()).append(GameBase.texts[30]).append(" ").append((GameBase.currentLevel - 26) + 1).toString());
                    item.fontId = 0;
                    list.addItem(item);
                } else {
                    byte lockVal;
                    if ((lockVal = levelLocks[GameBase.currentLevel]) >= 0) {
                        UiItem item = new UiItem(1, -1, GameBase.texts[11 + lockVal]);
                        item.fontId = 0;
                        list.addItem(item);
                    }
                }

                list.resetSelection();
                break;

            case 9:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), 0, -1, schemeIdx);
                list.flags |= 265;
                UiItem item = list.addEntry(1, (new StringBuffer()).append(GameBase.strings[32]).append(":").toString());
                item = list.addEntry(1, Integer.toString(GameBase.totalScore));
                item.fontId = 0;
                int completed = countCompleted();
                item = list.addEntry(1, (new StringBuffer()).append(GameBase.texts[5]).append(":").toString());
                // Action 500 makes paintOverlay draw the progress sprite and bar on this row.
                item.action = 500;
                item.yPos = 10;
                int pageIdx = getPageIndex(completed);
                item = list.addEntry(1, (new StringBuffer()).append(GameBase.texts[6]).append(":").toString());
                item.yPos = 20;
                String wrapped[] = ItemList.wrapText(GameBase.texts[pageIdx], super.getWidth() - 10, 0);
                // Lines added by addEntry are found by their positions from the list size before
                // the call, and each is set to font 0.
                int insertAt = list.items.size();
                list.addEntry(2, wrapped);
                for (int idx = 0; idx < wrapped.length; idx++) {
                    item = (UiItem) list.items.elementAt(idx + insertAt);
                    item.fontId = 0;
                }

                // When Audio.communityUrl is set, an extra row is added and the left soft item
                // gets action 59.
                if (Audio.communityUrl != null) {
                    UiItem subItem = new UiItem(1, 60);
                    subItem.fontId = 1;
                    subItem.yPos <<= 2;
                    list.addItem(subItem);
                    UiItem colorItem = new UiItem(4, null, GMIDlet.images[42]);
                    colorItem.labelId = 60;
                    colorItem.action = 59;
                    list.leftItem = colorItem;
                }
                list.rightItem = new UiItem(3, 14, super.mainMenu);
                list.listener = this;
                list.resetSelection();
                break;

            case 66:
                list = new ItemList(GameBase.screenWidth - 10, GameBase.screenHeight, 0, -1, schemeIdx);
                list.flags |= 0x20000;
                list.rowHeight = 17;
                list.originX = (super.mainMenu.width >> 1) + 5;
                item = list.addEntry(1, "");
                item.labelId = 38;
                list.leftItem = null;
                list.rightItem = null;
                list.resetSelection();
                break;

            case 67:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), 0, -1, schemeIdx);
                list.flags |= 1;
                list.listener = this;
                list.rightItem = new UiItem(3, 14, super.mainMenu);
                // The first entry continues the newest level (151). In demo mode at 5 levels
                // reached it gets action 57 instead, and once all 22 are reached it offers the
                // reset prompt (501).
                if (GameBase.demo && progress >= 5) {
                    list.addAt(new UiItem(0, 6), 57);
                } else {
                    if (progress < 22)
                        list.addAt(new UiItem(0, 6), 151);
                    else
                        list.addAt(new UiItem(0, 61), 501);
                }
                // One category entry per type up to the newest level's type, so type 2 gives
                // entries with actions 152, 153 and 154.
                int typeCount = levelTypes[progress - 1] + 1;
                for (int idx = 0; idx < typeCount; idx++)
                    list.addAt(new UiItem(0, -1, GameBase.texts[7 + idx]), 152 + idx);
                list.resetSelection();
                break;

            case 68:
                list = new ItemList(GameBase.screenWidth - 10, GameBase.screenHeight, 0, -1, schemeIdx);
                list.leftItem = new UiItem(0, 6);
                // The left action is chosen in order: the demo limit first (cleared so it shows
                // once), then the first time 13 or more completions are reached with no extra
                // level open, then all levels reached, then the normal next or replay choice.
                if (GameBase.demo && GameBase.demoLimitReached) {
                    GameBase.demoLimitReached = false;
                    list.leftItem.action = 57;
                } else if (extraProgress == 0 && countCompleted() >= 13) {
                    // Opens the first extra level and enables the main-menu extras item in place,
                    // so the main menu does not need rebuilding.
                    extraProgress = 26;
                    UiItem first = (UiItem) super.mainMenu.items.elementAt(1);
                    first.type = 0;
                    first.fontId = 0;
                    list.leftItem.action = 201;
                } else if (progress == 22) {
                    list.leftItem.action = 6;
                    list.rightItem = null;
                } else {
                    setupRetryButton(list);
                }
                list.listener = this;
                list.resetSelection();
                pageIdx = getPageIndex(countCompleted());
                // Wrapped here so afterPaint mode 68 can draw the lines on every paint without
                // wrapping again.
                menuLines = ItemList.wrapText(GameBase.texts[pageIdx], super.getWidth() - 10, 0);
                break;

            case 69:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), 0, -1, schemeIdx);
                list.flags |= 1;
                list.listener = this;
                list.rightItem = new UiItem(0, 14);
                list.rightItem.action = 12;
                // Each category screen lists reached levels of one type whose lock value is not
                // negative, tagged with action 100 + index.
                for (int levelIdx = 0; levelIdx < progress; levelIdx++) {
                    byte lockState;
                    if (levelTypes[levelIdx] == 0 && (lockState = levelLocks[levelIdx]) >= 0)
                        list.addAt(new UiItem(0, -1, GameBase.texts[11 + lockState]), 100 + levelIdx);
                }
                list.resetSelection();
                break;

            case 70:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), 0, -1, schemeIdx);
                list.flags |= 1;
                list.listener = this;
                list.rightItem = new UiItem(0, 14);
                list.rightItem.action = 12;
                for (int levelIdx = 0; levelIdx < progress; levelIdx++) {
                    byte lockState;
                    if (levelTypes[levelIdx] == 1 && (lockState = levelLocks[levelIdx]) >= 0)
                        list.addAt(new UiItem(0, -1, GameBase.texts[11 + lockState]), 100 + levelIdx);
                }
                list.resetSelection();
                break;

            case 71:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), 0, -1, schemeIdx);
                list.flags |= 1;
                list.listener = this;
                list.rightItem = new UiItem(0, 14);
                list.rightItem.action = 12;
                for (int levelIdx = 0; levelIdx < progress; levelIdx++) {
                    byte lockState;
                    if (levelTypes[levelIdx] == 2 && (lockState = levelLocks[levelIdx]) >= 0)
                        list.addAt(new UiItem(0, -1, GameBase.texts[11 + lockState]), 100 + levelIdx);
                }
                list.resetSelection();
                break;

            case 72:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), 0, -1, schemeIdx);
                list.flags |= 1;
                list.listener = this;
                list.rightItem = new UiItem(0, 14);
                list.rightItem.action = 12;
                for (int levelIdx = 0; levelIdx < progress; levelIdx++) {
                    byte lockState;
                    if (levelTypes[levelIdx] == 3 && (lockState = levelLocks[levelIdx]) >= 0)
                        list.addAt(new UiItem(0, -1, GameBase.texts[11 + lockState]), 100 + levelIdx);
                }
                list.resetSelection();
                break;

            case 73:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), 0, -1, schemeIdx);
                list.flags |= 1;
                list.listener = this;
                list.rightItem = new UiItem(3, 14, parentList);
                // Help entries take actions 157 to 160, which handleAction maps to screens 14 to
                // 17.
                for (int msgIdx = 0; msgIdx < 4; msgIdx++)
                    list.addAt(new UiItem(0, -1, GameBase.texts[25 + msgIdx]), 157 + msgIdx);
                list.resetSelection();
                break;

            case 78:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), 0, -1, schemeIdx);
                list.rowHeight = 17;
                list.originX = list.width / 2;
                list.addEntry(2, GameBase.strings[62]);
                UiItem leftBtn = new UiItem(0, 23, super.mainMenu);
                // Action 502 resets progress in handleAction and then continues into the level
                // menu.
                leftBtn.action = 502;
                list.leftItem = leftBtn;
                list.rightItem = new UiItem(3, 24, parentList);
                list.listener = this;
                list.resetSelection();
                break;

            case 74:
                list = new ItemList(GameBase.screenWidth - 10, GameBase.screenHeight, 0, -1, schemeIdx);
                list.rowHeight = 17;
                list.originX = GameBase.screenWidth >> 1;
                // Introduces the newest level's category by its name, texts[7 + type]; the left
                // button plays that level (151).
                item = new UiItem(1, -1, GameBase.texts[7 + levelTypes[progress - 1]]);
                item.yPos = 34;
                list.addItem(item);
                list.leftItem = new UiItem(0, 6);
                list.leftItem.action = 151;
                list.listener = this;
                list.resetSelection();
                break;

            case 75:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), 0, -1, schemeIdx);
                list.flags |= 1;
                // One entry per opened extra slot; for example extraProgress 28 gives endIdx 2 and
                // entries with actions 161 to 163.
                int endIdx = extraProgress - 26;
                for (int slotIdx = 0; slotIdx <= endIdx; slotIdx++) {
                    UiItem slotItem = new UiItem(0, -1, (new StringBuffer()).append(GameBase.texts[30]).append(" ").append(slotIdx + 1).toString());
                    list.addAt(slotItem, 161 + slotIdx);
                }

                list.listener = this;
                list.rightItem = new UiItem(3, 14, super.mainMenu);
                list.resetSelection();
                // Preselects the slot after the one last played: selectedSlot -1 gives entry 0,
                // and slot 1 gives entry 2.
                int startIdx = (selectedSlot + 1) % 5;
                list.selectedIndex = startIdx;
                list.selectedItem = (UiItem) list.items.elementAt(startIdx);
                break;

            case 76:
                list = new ItemList(super.getWidth() - 10, super.getHeight(), 0, -1, schemeIdx);
                list.flags |= 1;
                String lines[] = ItemList.wrapText(GameBase.texts[31], super.getWidth() - 10, 0);
                for (byte idx = 0; idx < lines.length; idx++) {
                    list.addEntry(1, lines[idx]);
                }

                list.listener = this;
                list.leftItem = new UiItem(0, 6);
                // The left soft item must exist before setupRetryButton sets its action.
                setupRetryButton(list);
                list.resetSelection();
                break;
        }
        return list;
    }

    /**
     * Sets the left and right soft actions for the result screens. After progress advanced, the
     * left action is 156 (category intro) when the new level's type differs from the one before
     * it, and 151 (play next level) when it is the same; the right action goes to the level menu
     * (150). Otherwise the left action replays the level list (150), or is 3 when level 20 was
     * played.
     */
    private void setupRetryButton(ItemList itemList) {
        if (retryFlag) {
            boolean newType = levelTypes[progress - 2] != levelTypes[progress - 1];
            itemList.leftItem.action = newType ? 156 : 151;
            itemList.rightItem = new UiItem(0, 14);
            itemList.rightItem.action = 150;
        } else if (selectedLevel == 20) {
            itemList.leftItem.action = 3;
        } else {
            itemList.leftItem.action = 150;
        }
    }

    public final void handleAction(UiItem item, ItemList parentList) {
        // The base class handles the action first, and a null item ends dispatch after that.
        super.handleAction(item, parentList);
        if (item == null)
            return;
        // Action ranges dispatch before the switch: 157 to 160 open help screens 14 to 17, 100 to
        // 131 open that level, 161 to 165 open extra slots 26 to 30.
        if (item.action >= 157 && item.action < 161) {
            // Returns at once so the switch below does not also run for these ranges.
            setScreen(createScreen(14 + (item.action - 157), parentList));
            return;
        }
        if (item.action >= 100 && item.action < 132) {
            GameBase.currentLevel = item.action - 100;
            GameState.resumed = false;
            openLevel();
            return;
        }
        if (item.action >= 161 && item.action <= 165) {
            int slotIdx = item.action - 161;
            // Slot 0 maps to level 26, so action 163 opens level 28; the slot is kept for
            // preselection in the extras menu.
            GameBase.currentLevel = 26 + slotIdx;
            GameState.resumed = false;
            selectedSlot = slotIdx;
            openLevel();
            return;
        }
        switch (item.action) {
            case 10:
                // Reloads the title image into slot 0 for the current language index.
                GMIDlet.images[0] = loadImage("/title__");
                break;

            case 502:
                resetProgress();
                // falls through to the level menu

            case 12:
                // Goes to the level menu, or to the category intro for the first level while
                // progress is still 1.
                byte screenIdx = (byte) (progress != 1 ? 67 : 74);
                setScreen(createScreen(screenIdx, parentList));
                break;

            case 13:
                setScreen(createScreen(73, parentList));
                break;

            case 17:
                // Reopens the level with GameState.resumed set, unlike the fresh starts elsewhere,
                // which clear it.
                GameState.resumed = true;
                openLevel();
                break;

            case 150:
                setScreen(createScreen(67, null));
                break;

            case 151:
                // Plays the newest reached level.
                GameBase.currentLevel = progress - 1;
                GameState.resumed = false;
                openLevel();
                break;

            case 152:
                setScreen(createScreen(69, null));
                break;

            case 153:
                setScreen(createScreen(70, null));
                break;

            case 154:
                setScreen(createScreen(71, null));
                break;

            case 155:
                setScreen(createScreen(72, null));
                break;

            case 156:
                setScreen(createScreen(74, parentList));
                break;

            case 200:
                // Cleared so the extras menu preselects its first entry; with no extra level open
                // the help screen 32 is shown instead.
                selectedSlot = -1;
                if (extraProgress > 0)
                    setScreen(createScreen(75, parentList));
                else
                    setScreen(createHelp(32, parentList));
                break;

            case 201:
                setScreen(createScreen(76, parentList));
                break;

            case 501:
                setScreen(createScreen(78, parentList));
                break;
        }
    }

    /**
     * Finishes any running game first, then starts a new GameState for GameBase.currentLevel.
     * selectedLevel is set before the loading screen is built, and threadState 4 is set last,
     * after the screen change.
     */
    private void openLevel() {
        if (GameBase.game != null)
            GameBase.game.finish();
        selectedLevel = GameBase.currentLevel;
        GameBase.game = new GameState(this);
        setScreen(createScreen(5, null));
        super.threadState = 4;
    }

    /**
     * Marks a level as finished. Levels 27 to 30 only raise extraProgress, never lower it, and
     * return false. For other levels, progress moves to level + 1 when level is not below it and
     * the method returns true; otherwise retryFlag is cleared and it returns false.
     */
    public static final boolean unlockLevel(int level) {
        if (level > 26) {
            if (level <= 30 && level > extraProgress) {
                extraProgress = level;
            }
        } else {
            if (level >= progress) {
                // Example: progress 3 and level 3 give progress 4; if levelLocks[3] is negative,
                // the recursive call unlocks level 4 and progress becomes 5, so hidden levels are
                // passed over.
                progress = level + 1;
                retryFlag = true;
                // In demo mode progress is capped at 5 and the demo-limit flag is raised, which
                // the result screen (68) then turns into its left button action.
                if (GameBase.demo && progress > 5) {
                    progress = 5;
                    GameBase.demoLimitReached = true;
                    retryFlag = false;
                } else if (progress > 22) {
                    progress = 22;
                    retryFlag = false;
                } else if (levelLocks[progress - 1] < 0) {
                    unlockLevel(progress);
                    retryFlag = true;
                }
                return true;
            }
            retryFlag = false;
        }
        return false;
    }

    /**
     * Stores the finished run for selectedLevel, then adds GameState.levelScore to the total and
     * plays sound 0. A first finish (best time 0) stores the run as it is. Later runs keep the
     * best of each value: the lowest time, the highest counts and the lowest 3 - lives.
     */
    public final void recordResult(boolean flag) {
        if (bestTimes[selectedLevel] == 0) {
            bestTimes[selectedLevel] = GameState.elapsedTime;
            if (GameState.levelMode == 1 || GameState.levelMode == 3 || GameState.levelMode == 8) {
                timeLimits[selectedLevel] = -1;
                int idx = selectedLevel << 2;
                results[idx++] = (byte) GameState.goals;
                results[idx++] = (byte) GameState.goalsTotal;
                results[idx++] = (byte) GameState.pickups;
                results[idx] = (byte) GameState.pickupsTotal;
            } else {
                timeLimits[selectedLevel] = GameState.targetTime;
                results[selectedLevel << 2] = (byte) (3 - GameState.lives);
            }
        } else if (GameState.levelMode == 1 || GameState.levelMode == 3 || GameState.levelMode == 8) {
            bestTimes[selectedLevel] = Math.min(GameState.elapsedTime, bestTimes[selectedLevel]);
            timeLimits[selectedLevel] = -1;
            int idx = selectedLevel << 2;
            // The left side's index is taken before idx++ runs, so results[idx - 1] reads the same
            // byte being replaced.
            results[idx++] = (byte) Math.max(GameState.goals, results[idx - 1]);
            results[idx++] = (byte) GameState.goalsTotal;
            results[idx++] = (byte) Math.max(GameState.pickups, results[idx - 1]);
            results[idx] = (byte) GameState.pickupsTotal;
        } else {
            int tmpTime = Math.min(timeLimits[selectedLevel], bestTimes[selectedLevel]);
            // The limit becomes the smallest of the old limit, the old best time and the new
            // target, and it is copied back to GameState.targetTime so the result screen shows it.
            timeLimits[selectedLevel] = Math.min(GameState.targetTime, tmpTime);
            GameState.targetTime = timeLimits[selectedLevel];
            bestTimes[selectedLevel] = Math.min(GameState.elapsedTime, bestTimes[selectedLevel]);
            results[selectedLevel << 2] = (byte) Math.min(3 - GameState.lives, results[selectedLevel << 2]);
        }
        GameBase.totalScore += GameState.levelScore;
        AudioManager.playSound(0);
    }

    /**
     * Looks up GameBase.pages by row and column; both must be in range.
     */
    public static final String getLabel(int rowIdx, int colIdx) {
        return GameBase.pages[rowIdx][colIdx];
    }

    /**
     * Maps 1 to 26 completions onto 0 to 4 by ((completed - 1) * 5) / 26: 6 gives 0, 7 gives 1 and
     * 26 gives 4; 0 completions also give 0.
     */
    private static int getPageIndex(int completed) {
        if (completed > 0)
            return ((completed - 1) * 5) / 26;
        return 0;
    }

    /**
     * Scores up to two points per finished level. A count-scored level scores once for all goals
     * and once for all pickups, each only when its total is above 0. A timed level scores once for
     * a best time within its limit and once when its result byte is 0. Unfinished levels, with a
     * limit of 0, score nothing.
     */
    private int countCompleted() {
        int completed = 0;
        for (int i = 0; i < bestTimes.length; i++) {
            int t = timeLimits[i];
            if (t == -1) {
                int idx = i << 2;
                byte b1 = results[idx++];
                byte b2 = results[idx++];
                // After the two increments, results[idx - 1] is the total byte just read, so an
                // empty total of 0 never counts.
                if (b1 == b2 && results[idx - 1] > 0)
                    completed++;
                b1 = results[idx++];
                b2 = results[idx++];
                if (b1 == b2 && results[idx - 1] > 0)
                    completed++;
            } else if (t != 0) {
                if (bestTimes[i] <= timeLimits[i])
                    completed++;
                if (results[i << 2] == 0)
                    completed++;
            }
        }

        // The sum is capped at 26, the largest value getPageIndex and the progress bar take.
        if (completed > 26)
            completed = 26;
        return completed;
    }

}
