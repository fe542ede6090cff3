/*
 * Draws a repeating tile map read from a compact row-encoded stream, and moves sprites against the
 * collision bits of its tiles. After load and setBounds, the map either keeps a ring-buffered
 * cache image, which moveView patches as the view scrolls and render copies out in up to four
 * pieces, or redraws every visible tile into GMIDlet.graphics on each render; a byte in the stream
 * picks the mode. All tile reads go through lookupTile, which keeps the decoded header of the last
 * row it read. Collision probes go through hasFlag, which ORs each flag byte it reads into the
 * static collisionFlags, so the stepping methods clear that field before probing and test bit 4
 * afterwards. Sprite positions and velocities use 8.8 fixed point in fixedX, fixedY, velFixedX and
 * velFixedY, while posX and posY hold whole pixels.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  /**
   * Set by load from the stream; when false, moveView and createCache do nothing and render draws
   * tiles directly.
   */
  private boolean active = true;
  /**
   * log2 of tileSize; the code shifts by tileShift and divides by tileSize interchangeably, so the
   * two must agree, and load forces tileSize back to 16.
   */
  public static int tileShift = 4;
  public static int tileSize = 16;

  public static int collisionFlags;

  /**
   * Pixel width of the region set by setBounds; offsetY is its height.
   */
  public int offsetX;

  public int offsetY;

  /**
   * One record per row: a four-byte header followed by the explicit tiles of its middle run, with
   * rowOffsets[row] indexing the header.
   */
  private byte[] rleData;

  private int columns;
  private int rows;
  public byte version;
  private short[] rowOffsets;
  /**
   * One byte per tile value: the top two bits pick the drawing transform, and the lower bits are
   * the collision bits tested with masks such as 1, 33, 37 and 55.
   */
  private byte[] tileFlags;
  /**
   * Packed entries decoded in triggerSprites; an entry set to -1 has fired and is skipped.
   */
  public int[] triggers;
  public byte[] triggerSizes;
  public int tileX;
  public int tileY;
  /**
   * Added to the x coordinate in moveView and render before it is turned into a tile column.
   */
  public int pixelBias;
  /**
   * Clamp range for originCol and originRow; the max values leave room for a whole view inside the
   * region.
   */
  private int minCol;
  private int minRow;
  private int maxCol;
  private int maxRow;
  /**
   * Tile value t from 3 upward draws tileset cell runStarts[t - 3] + 2, while tiles 1 and 2 draw
   * cells 0 and 1.
   */
  private int[] runStarts;
  public Image tileset;
  private Image cacheImage;
  private Graphics cacheGraphics;
  public int tilesPerRow;
  private int viewWidth;
  private int viewHeight;
  /**
   * First visible map tile; subX and subY are the cache column and row that hold it, which makes
   * the cache a ring buffer on both axes.
   */
  private int originCol;
  private int originRow;
  private int subX;
  private int subY;
  /**
   * View size in tiles, including the spare column and row needed for partly visible tiles.
   */
  private int viewCols;
  private int viewRows;
  public int initialX;
  public int initialY;
  /**
   * Header of cachedRow, as decoded by lookupTile; cachedPos indexes that row's first explicit
   * tile.
   */
  private int runStart;
  private int runBefore;
  private int runLength;
  private int runAfter;
  private int cachedRow;
  private int cachedPos;
  /**
   * Tile rectangle of the trigger under test; the end values are exclusive.
   */
  private int triggerX;
  private int triggerY;
  private int triggerEndX;
  private int triggerEndY;
  public static int lastTriggerX;
  
  /**
   * The image is created only once, so later calls with other sizes keep the first one. In cached
   * mode drawTile paints through cacheGraphics, so this has to run before the first moveView.
   */
  public final void createCache(int width, int height)
  {
    if (!active) {
      return;
    }
    // Same formula setBounds uses for viewCols, before its clamp: a width of 176 gives (176 + 8 +
    // 1) >> 4 = 11, plus 1 spare gives 12 columns.
    int cols = ((width + (tileSize >> 1) + 1 >> tileShift) + 1);
    int rows = ((height + (tileSize >> 1) + 1 >> tileShift) + 1);
    if (this.cacheImage == null) {
      this.cacheImage = Image.createImage(cols * tileSize, rows * tileSize);
      this.cacheGraphics = this.cacheImage.getGraphics();
    }
  }

  /**
   * Maps a value of either sign into 0..modulus-1, so modulus must be positive: wrap(-3, 10) adds
   * 10 once to give 7, and wrap(23, 10) gives 3.
   */
  public static final int wrap(int value, int modulus)
  {
    while (value < 0) {
      value += modulus;
    }
    if (value >= modulus)
      value %= modulus;
    return value;
  }

  public TileMap(int viewWidth, int viewHeight)
  {
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
  }

  /**
   * Returns true when the cache contents changed, and false when inactive or when the clamped
   * origin tile did not move.
   */
  public final boolean moveView(int px, int py)
  {
    if (!active) {
      return false;
    }
    px += this.pixelBias;

    int oldCol = this.originCol;
    int oldRow = this.originRow;

    // Pixel to tile: x = 37 with 16-pixel tiles gives column 2.
    this.originCol = (px >> tileShift);
    this.originRow = (py >> tileShift);

    if (this.originCol < this.minCol) {
      this.originCol = this.minCol;
    }
    if (this.originRow < this.minRow) {
      this.originRow = this.minRow;
    }
    if (this.originCol > this.maxCol) {
      this.originCol = this.maxCol;
    }
    if (this.originRow > this.maxRow) {
      this.originRow = this.maxRow;
    }
    int dCol = this.originCol - oldCol;
    int dRow = this.originRow - oldRow;

    if (dCol == 0 && dRow == 0) {
      return false;
    }

    int endCol = this.originCol + this.viewCols;
    int endRow = this.originRow + this.viewRows;

    // Large jumps redraw the whole cache; small steps only redraw the exposed edge
    if ((Math.abs(dCol) >= 2) || (Math.abs(dRow) >= 2)) {
      // The full redraw lays tiles out starting from cache cell 0.
      this.subX = 0;
      this.subY = 0;

      for (int col = this.originCol; col < endCol; col++) {
        for (int row = this.originRow; row < endRow; row++) {
          drawTile(col, row);
        }
      }
      return true;
    }

    // The slot that held the column that scrolled out becomes the new far edge: with viewCols 12
    // and subX 11, a one-tile step right gives subX 0, and column endCol - 1 lands in wrap(11 + 0,
    // 12) = 11, the old origin's slot.
    this.subX = wrap(this.subX + dCol, this.viewCols);
    this.subY = wrap(this.subY + dRow, this.viewRows);

    // A diagonal one-tile step redraws both an edge row and an edge column, so their shared corner
    // tile is drawn twice.
    if (dRow > 0) {
      for (int col = this.originCol; col < endCol; col++) {
        drawTile(col, endRow - 1);
      }
    }
    if (dRow < 0) {
      for (int col = this.originCol; col < endCol; col++) {
        drawTile(col, this.originRow);
      }
    }
    if (dCol > 0) {
      for (int row = this.originRow; row < endRow; row++) {
        drawTile(endCol - 1, row);
      }
    }
    if (dCol < 0) {
      for (int row = this.originRow; row < endRow; row++) {
        drawTile(this.originCol, row);
      }
    }
    return true;
  }

  public final void render(int px, int py)
  {
    px += this.pixelBias;

    if (this.active) {
      // Scroll offset in pixels inside the origin tile.
      int offX = px - (this.originCol << tileShift);
      int offY = py - (this.originRow << tileShift);

      // clipW is the screen width covered by cache columns from subX to the image's right edge;
      // the rest, rightW, comes from the image's left edge. With viewCols 12, subX 3, offX 5 and
      // viewWidth 176: clipW = min(176, 144 - 5) = 139 and rightW = 37.
      int clipW = Math.min(this.viewWidth, ((this.viewCols - this.subX << tileShift) - offX));
      int clipH = Math.min(this.viewHeight, ((this.viewRows - this.subY << tileShift) - offY));

      int rightW = this.viewWidth - clipW;
      int bottomH = this.viewHeight - clipH;

      if ((clipW > 0) && (clipH > 0)) {
        GMIDlet.graphics.setClip(0, 0, clipW, clipH);
        // Positions the image so cache pixel (subX * tileSize + offX, subY * tileSize + offY)
        // lands at screen (0, 0).
        GMIDlet.graphics.drawImage(this.cacheImage, -(offX + (this.subX << tileShift)), 
            -(offY + (this.subY << tileShift)), 
            Graphics.TOP | Graphics.LEFT);
      }
      if ((rightW > 0) && (clipH > 0)) {
        GMIDlet.graphics.setClip(clipW, 0, rightW, clipH);
        // Cache column 0 starts exactly at clipW, continuing the wrapped row of tiles.
        GMIDlet.graphics.drawImage(this.cacheImage, clipW, -(offY + (this.subY << tileShift)), Graphics.TOP | Graphics.LEFT);
      }

      if ((clipW > 0) && (bottomH > 0)) {
        GMIDlet.graphics.setClip(0, clipH, clipW, bottomH);
        GMIDlet.graphics.drawImage(this.cacheImage, -(offX + (this.subX << tileShift)), clipH, Graphics.TOP | Graphics.LEFT);
      }
      if ((rightW > 0) && (bottomH > 0)) {
        GMIDlet.graphics.setClip(clipW, clipH, rightW, bottomH);
        GMIDlet.graphics.drawImage(this.cacheImage, clipW, clipH, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      // Same clamping as moveView, but here the origin is recomputed on each call and nothing is
      // kept between frames.
      this.originCol = (px >> tileShift);
      this.originRow = (py >> tileShift);

      if (this.originCol < this.minCol) {
        this.originCol = this.minCol;
      }
      if (this.originRow < this.minRow) {
        this.originRow = this.minRow;
      }
      if (this.originCol > this.maxCol) {
        this.originCol = this.maxCol;
      }
      if (this.originRow > this.maxRow) {
        this.originRow = this.maxRow;
      }
      int endCol = this.originCol + this.viewCols;
      int endRow = this.originRow + this.viewRows;

      // drawTile now paints into GMIDlet.graphics, and the field keeps that reference after render
      // returns.
      this.cacheGraphics = GMIDlet.graphics;

      this.subX = 0;
      this.subY = 0;

      int shiftX = px - (this.originCol << tileShift);
      int shiftY = py - (this.originRow << tileShift);

      // Tiles are drawn at multiples of tileSize, so the sub-tile scroll comes from translating;
      // translating back afterwards restores the caller's origin.
      GMIDlet.graphics.translate(-shiftX, -shiftY);

      for (int col = this.originCol; col < endCol; col++) {
        for (int row = this.originRow; row < endRow; row++) {
          drawTile(col, row);
        }
      }
      GMIDlet.graphics.translate(shiftX, shiftY);
    }
  }

  // Each row starts with a 4-byte header: run start, tile before, run length, tile after
  private int lookupTile(int col, int row)
  {
    // Columns before runStart give runBefore, columns at or past runStart + runLength give
    // runAfter, and the rest are read from the stored bytes. A header (4, 7, 3, 9) gives 7 for
    // columns 0-3, stored bytes for 4-6 and 9 from 7 on; col and row must already be inside the
    // map.
    if (row != this.cachedRow) {
      this.cachedPos = this.rowOffsets[row];

      this.runStart = (this.rleData[(this.cachedPos++)] & 0xFF);
      this.runBefore = (this.rleData[(this.cachedPos++)] & 0xFF);
      this.runLength = (this.rleData[(this.cachedPos++)] & 0xFF);
      this.runAfter = (this.rleData[(this.cachedPos++)] & 0xFF);

      this.cachedRow = row;
    }

    if (col < this.runStart) {
      return this.runBefore;
    }
    if (col >= this.runStart + this.runLength) {
      return this.runAfter;
    }
    // Tile values are unsigned bytes, 0 to 255.
    return this.rleData[(this.cachedPos + col - this.runStart)] & 0xFF;
  }

  private void drawTile(int col, int row)
  {
    // Columns and rows wrap, so the map repeats beyond its own size.
    int tile = lookupTile(wrap(col, this.columns), 
      wrap(row, this.rows));

    int flags = this.tileFlags[tile] & 0xC0;

    // Tile 0 is skipped in direct mode since nothing behind it needs covering; in cached mode its
    // cell is cleared below, since the cell may still hold a tile that scrolled out.
    if ((!this.active) && 
      (tile == 0)) {
      return;
    }

    // Cell inside the ring buffer; the origin tile sits in cell (subX, subY).
    int destX = wrap(col - this.originCol + this.subX, this.viewCols) << tileShift;
    int destY = wrap(row - this.originRow + this.subY, this.viewRows) << tileShift;

    int srcIndex = tile - 1;

    if (tile == 0)
    {
      // White, as a new cache image starts
      this.cacheGraphics.setClip(destX, destY, tileSize, tileSize);
      this.cacheGraphics.setColor(0xFFFFFF);
      this.cacheGraphics.fillRect(destX, destY, tileSize, tileSize);
      return;
    }

    if (tile > 2)
    {
      srcIndex = this.runStarts[(tile - 3)] + 2;
    }

    // The top flag bits map to MIDP Sprite transforms: 0x40 gives 2 (mirror), 0x80 gives 1 (mirror
    // rotated 180, a vertical flip) and 0xC0 gives 3 (rotate 180).
    int rotation = 0;

    switch (flags)
    {
      case 64:
        rotation = 2;
        break;
      case 128:
        rotation = 1;
        break;
      case 192:
        rotation = 3;
    }

    // Keeps drawRegion from painting outside this tile's cell.
    this.cacheGraphics.setClip(destX, destY, tileSize, tileSize);

    // The tileset is a row-major grid: srcIndex 10 with 8 tiles per row reads from x 32, y 16.
    this.cacheGraphics.drawRegion(this.tileset, srcIndex % this.tilesPerRow << tileShift, 
      srcIndex / this.tilesPerRow << tileShift, 
      tileSize, 
      tileSize, 
      rotation, 
      destX, 
      destY, 
      Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Reads the header, row offsets, row data, tileset index table, flag table and trigger list in
   * this fixed order; the bytes that are read and dropped still have to be consumed to keep later
   * fields aligned.
   */
  public final void load(DataInputStream stream)
    throws IOException
  {
    this.version = stream.readByte();

    tileSize = stream.readByte();
    tileSize = 16;
    stream.readByte();

    this.columns = stream.readShort();
    this.rows = stream.readShort();

    this.active = (stream.readByte() != 0);

    stream.readByte();
    stream.readByte();

    this.initialX = stream.readShort();
    this.initialY = stream.readShort();

    // Subtracting base, the byte size of rows + 1 shorts, turns the stored offsets into indices
    // into rleData; the extra short read after them gives the end, and so the data length.
    int base = (this.rows + 1) * 2;
    this.rowOffsets = new short[this.rows];

    for (int row = 0; row < this.rows; row++) {
      this.rowOffsets[row] = (short)(stream.readShort() - base);
    }

    this.rleData = new byte[stream.readShort() - base];
    stream.readFully(this.rleData);

    // runCount pairs of (start, tile value) fill runStarts; runTableSize is one more than the
    // largest index, which tile values reach after subtracting 3.
    int runCount = stream.readByte() & 0xFF;
    int runTableSize = (stream.readByte() & 0xFF) + 1;
    this.runStarts = new int[runTableSize];

    while (runCount > 0) {
      int start = stream.readShort() - 3;
      this.runStarts[((stream.readByte() & 0xFF) - 3)] = start;
      runCount--;
    }

    byte fill = stream.readByte();
    // Each tile value gets the default flag byte, tiles 0 to 2 get none, then count (tile, flags)
    // pairs override single entries.
    this.tileFlags = new byte[runTableSize + 3];

    for (int idx = this.tileFlags.length - 1; idx >= 0; idx--) {
      this.tileFlags[idx] = fill;
    }
    this.tileFlags[0] = 0;
    this.tileFlags[1] = 0;
    this.tileFlags[2] = 0;

    int count = stream.readShort();
    while (count-- > 0) {
      this.tileFlags[(stream.readByte() & 0xFF)] = stream.readByte();
    }

    stream.readShort();
    stream.readByte();

    count = stream.readShort();
    this.triggers = new int[count];
    this.triggerSizes = new byte[count];

    for (int idx = 0; idx < count; idx++) {
      this.triggers[idx] = stream.readInt();
      this.triggerSizes[idx] = stream.readByte();
    }

    // No row is -1000, so the first lookupTile call always reads a header.
    this.cachedRow = -1000;
  }

  /**
   * Bounds count whole map repeats: on a 40 by 12 map, setBounds(0, 0, 2, 1) allows 80 columns by
   * 12 rows. This uses columns and rows, so it runs after load.
   */
  public final void setBounds(int fromCol, int fromRow, int toCol, int toRow)
  {
    int widthCells = (toCol - fromCol) * this.columns;
    int heightCells = (toRow - fromRow) * this.rows;

    this.offsetX = (widthCells << tileShift);
    this.offsetY = (heightCells << tileShift);

    this.viewCols = (((this.viewWidth + (tileSize >> 1) + 1 >> tileShift) + 1) + 0);
    this.viewRows = (((this.viewHeight + (tileSize >> 1) + 1 >> tileShift) + 1) + 0);

    // A region smaller than the view is shown with fewer cached columns or rows.
    if (this.viewCols > widthCells) {
      this.viewCols = widthCells;
    }
    if (this.viewRows > heightCells) {
      this.viewRows = heightCells;
    }
    this.minCol = (fromCol * this.columns);
    this.minRow = (fromRow * this.rows);

    this.maxCol = (toCol * this.columns - this.viewCols);
    this.maxRow = (toRow * this.rows - this.viewRows);

    // Far below minCol, so the next moveView sees a column change of at least 2 and redraws the
    // whole cache.
    this.originCol = -1073741824;
  }

  public final boolean isSolidAt(int pixelX, int pixelY)
  {
    // Mask 55 covers bits 1, 2, 4, 16 and 32.
    return hasFlag(pixelX / tileSize, pixelY / tileSize, 55);
  }

  private boolean hasFlag(int col, int row, int mask)
  {
    // The % keeps non-negative coordinates on the map; the reduced tile position is left in tileX
    // and tileY.
    this.tileX = (col % this.columns);
    this.tileY = (row % this.rows);

    byte flags = this.tileFlags[lookupTile(this.tileX, this.tileY)];

    collisionFlags |= flags;

    if ((flags & mask) != 0) {
      return true;
    }
    return false;
  }

  /**
   * One movement step: vertical first (falling or standing, else rising), then a wall probe at the
   * leading edge. The result combines bit 1 (ceiling), bit 2 (landed) and bit 4 or 8 (wall side);
   * a return of 16 for a tile with flag bit 4 comes at once.
   */
  public final byte stepActor(Sprite sprite, int input)
  {
    byte result = 0;

    if (sprite.velFixedY >= 0) {
      int posX = sprite.posX;
      int nextY = sprite.fixedY + sprite.velFixedY >> 8;

      // Foot columns are inset by one pixel, so a sprite flush against a wall does not probe the
      // wall's column.
      int leftCol = (posX - sprite.halfWidth + 1) / tileSize;
      int rightCol = (posX + sprite.halfWidth - 1) / tileSize;
      int row = nextY / tileSize;

      collisionFlags = 0;

      boolean leftHit = hasFlag(leftCol, row, 1);
      boolean rightHit = hasFlag(rightCol, row, 1);

      if ((leftHit) || (rightHit)) {
        if (sprite.velFixedY > 0) {
          sprite.velFixedY = 0;

          if (sprite.behavior == 1)
          {
            sprite.stunTimer = 14;
          }
        } else if ((sprite.behavior == 1))
        {
          // Reached when standing (velFixedY 0) with one foot over a tile that lacks both bits 1
          // and 32; stunTimer becomes 26 if that free foot is on the forcedDirection side.
          if ((!hasFlag(leftCol, row, 33)) || (!hasFlag(rightCol, row, 33))) {
            if ((sprite.animId != 26) && (sprite.animId != 27))
            {

              if (sprite.forcedDirection == 1) {
                if (!rightHit) {
                  sprite.stunTimer = 26;
                }
              } else if (!leftHit) {
                sprite.stunTimer = 26;
              }
            }
          }
        }

        // Feet snap to the top edge of the row that was hit.
        sprite.posY = (row * tileSize);
        sprite.fixedY = (sprite.posY << 8);
        result = 2;
      } else {
        if ((collisionFlags & 0x4) != 0)
        {
          return 16;
        }
        // Gravity adds 300 per step; above 3600 the speed is pulled back to 3600 unless it is
        // exactly 3899.
        if (sprite.velFixedY > 3600) {
          if (sprite.velFixedY != 3899) {
            sprite.velFixedY = 3600;
          }
        } else {
          sprite.velFixedY += 300;
          if (sprite.velFixedY == 0) {
            sprite.velFixedY = 1;
          }
        }
      }
    } else if (sprite.velFixedY < 0) {
      // Gravity is applied before the head probe; a velocity reaching exactly 0 becomes 1, keeping
      // it apart from the 0 that landing assigns.
      sprite.velFixedY += 300;
      if (sprite.velFixedY == 0) {
        sprite.velFixedY = 1;
      }
      int posX = sprite.posX;
      int nextY = (sprite.fixedY + sprite.velFixedY >> 8) - sprite.heightOffset;

      int leftCol = (posX - sprite.halfWidth + 1) / tileSize;
      int rightCol = (posX + sprite.halfWidth - 1) / tileSize;
      int row = nextY / tileSize;

      collisionFlags = 0;

      if ((hasFlag(leftCol, row, 33)) || (
        hasFlag(rightCol, row, 33))) {
        sprite.velFixedY = 1;
        // Puts the head just below the ceiling tile: row 3 with heightOffset 20 gives posY = 64 +
        // 20 + 1 = 85.
        sprite.posY = ((row + 1) * tileSize + sprite.heightOffset + 1);
        sprite.fixedY = (sprite.posY << 8);
        result = 1;
      } else if (sprite.posY < sprite.heightOffset + 1) {
        sprite.velFixedY = 1;
        sprite.posY = sprite.heightOffset;
        sprite.fixedY = (sprite.posY << 8);
        result = 1;
      }

      if ((collisionFlags & 0x4) != 0) {
        sprite.velFixedY = 1;
        return 16;
      }
    }

    if ((sprite.velFixedX != 0) || (input != 0)) {
      int probeX;
      if ((sprite.velFixedX > 0) || (sprite.forcedDirection == 1)) {
        // Past the region's right end (maxCol + viewCols tiles), the probe is pulled back half a
        // tile.
        if ((probeX = (sprite.fixedX + sprite.velFixedX >> 8) + sprite.halfWidth) >= (this.maxCol + this.viewCols) * tileSize)
        {
          probeX -= (tileSize >> 1);
        }
      } else {
        probeX = (sprite.fixedX + sprite.velFixedX >> 8) - sprite.halfWidth - 1;
      }
      int probeY = sprite.fixedY + sprite.velFixedY >> 8;

      int probeCol = probeX / tileSize;
      // Probe heights at 4/5 and 1/5 of heightOffset above the feet: feet at y 100 with
      // heightOffset 20 probe y 84 and y 96.
      int rowA = (probeY - sprite.heightOffset * 4 / 5) / tileSize;
      int rowB = (probeY - sprite.heightOffset / 5) / tileSize;

      collisionFlags = 0;
      boolean hitA = hasFlag(probeCol, rowA, 37);
      // Saved per probe, since the second probe starts from a cleared collisionFlags.
      int flagsA = collisionFlags;

      collisionFlags = 0;

      boolean hitB = hasFlag(probeCol, rowB, 37);
      int flagsB = collisionFlags;

      if ((hitA) || (hitB)) {
        int nudge = 0;

        if (sprite.behavior == 1)
        {
          // collisionFlags holds only the lower probe's flags here.
          if ((collisionFlags & 0x4) != 0) {
            return 16;
          }

          int playerCol = sprite.posX / tileSize;

          // Tile row just under the feet after this step's vertical move.
          int playerRow = (sprite.posY - 1 + (sprite.velFixedY >> 8) + tileSize) / tileSize;

          if ((sprite.velFixedY >= 0) && ((hasFlag(playerCol, playerRow, 1)) || 
            (hasFlag(playerCol, playerRow + 1, 1)))) {
            sprite.steps = -1;
            if (sprite.stunTimer == 7)
              sprite.stunTimer = 4;
          } else if (((flagsA & 0x1) != 0) && 
            ((flagsB & 0x1) != 0)) {
            if ((input & 0x1) != 0) {
              int nextCol = (sprite.posX + (sprite.forcedDirection == 1 ? tileSize : -tileSize)) / tileSize;

              int probeRow = (sprite.posY - sprite.heightOffset - 2) / tileSize;
              if ((hasFlag(playerCol, probeRow, 1)) || 
                (hasFlag(nextCol, probeRow, 37))) {
                sprite.velFixedY = -921;
                sprite.steps = -1;
                sprite.stunTimer = 8;
              } else {
                sprite.velFixedY = -2002;
                sprite.steps = -1;
                sprite.stunTimer = 28;
                nudge = 1;
              }
            } else if ((input & 0xC) != 0) {
              sprite.velFixedY = 112;
              sprite.steps = 99;
              sprite.stunTimer = 7;
            } else if (sprite.velFixedY > 225)
            {
              sprite.velFixedY = 225;

              if (sprite.steps == -1) {
                sprite.steps = 99;
                sprite.stunTimer = 7;
              } else if (sprite.steps == 0) {
                nudge = 1;
                sprite.stunTimer = 4;
              }
            } }
        }
        // The wall side comes from forcedDirection, not from the velocity sign; nudge adds one
        // pixel of distance.
        byte dirBits;
        if (sprite.forcedDirection == 1) {
          sprite.posX = (probeCol * tileSize - sprite.halfWidth - nudge);
          dirBits = (byte)(result | 0x8);
        } else {
          sprite.posX = ((probeCol + 1) * tileSize + sprite.halfWidth + nudge);
          dirBits = (byte)(result | 0x4);
        }
        sprite.fixedX = (sprite.posX << 8);
        sprite.velFixedX = 0;
        // With nudge 1 the whole result becomes 0, dropping even the landing and ceiling bits;
        // with nudge 0 it keeps them plus wall bit 8 or 4.
        result = (byte)(dirBits * (1 - nudge));
      }
    }

    return result;
  }

  /**
   * Feet-only probe whatever the velocity sign: returns 2 on landing, or 16 on a flag-bit-4 tile
   * after advancing the animation id by one and calling step.
   */
  public final byte stepFall(Sprite sprite, int unused)
  {
    byte result = 0;

    int posX = sprite.posX;
    int nextY = sprite.fixedY + sprite.velFixedY >> 8;

    int leftCol = (posX - sprite.halfWidth) / tileSize;
    int rightCol = (posX + sprite.halfWidth - 1) / tileSize;
    int row = nextY / tileSize;

    collisionFlags = 0;

    if ((hasFlag(leftCol, row, 33)) || 
      (hasFlag(rightCol, row, 33))) {
      sprite.posY = (row * tileSize);
      sprite.fixedY = (sprite.posY << 8);
      result = 2;
      sprite.velFixedY = 0;
    } else {
      if ((collisionFlags & 0x4) != 0) {
        sprite.setAnimation(sprite.animId + 1);
        sprite.step();
        sprite.velFixedY = 0;
        return 16;
      }

      // Above 3600 the speed is set to 3600, otherwise 300 is added, so one step can reach 3900:
      // 3600 becomes 3900, then 3600.
      sprite.velFixedY = ((sprite.velFixedY > 3600) ? 3600 : sprite.velFixedY + 300);
    }
    return result;
  }

  /**
   * Returns 12 (both wall bits) when the tiles ahead at head or mid height match mask 37, or the
   * tile ahead under the feet lacks bits 1 and 32; otherwise 0. A velFixedX of 0 counts as moving
   * left.
   */
  public final byte stepSlide(Sprite sprite, int unused)
  {
    int dir = sprite.velFixedX > 0 ? 1 : -1;

    // Next pixel x, pulled back one pixel against motion; the probed column sits halfWidth + 1
    // right of it for dir 1, or halfWidth - 1 left of it for dir -1.
    int footX = (sprite.fixedX + (sprite.velFixedX + -dir * 256) >> 8) + 
      sprite.halfWidth + dir * sprite.halfWidth;
    // Half a tile above the feet, so rowBelow is the tile under the feet.
    int midY = sprite.posY - (tileSize >> 1);

    int col = (footX - sprite.halfWidth + 1) / tileSize;

    int rowAbove = (midY - tileSize) / tileSize;
    int rowMid = midY / tileSize;
    int rowBelow = (midY + tileSize) / tileSize;

    collisionFlags = 0;

    if ((hasFlag(col, rowAbove, 37))) return 12;
    if ((hasFlag(col, rowMid, 37))) return 12;
    if (!hasFlag(col, rowBelow, 33)) {
      return 12;
    }

    return 0;
  }

  /**
   * Tests eight points on the box after one velocity step: corners inset by a quarter of halfWidth
   * and an eighth of heightOffset, top and bottom centres, and both sides at mid height.
   */
  public final boolean isTouching(Sprite sprite)
  {
    int left = sprite.posX - sprite.halfWidth + (sprite.velFixedX >> 8);
    int right = sprite.posX + sprite.halfWidth + (sprite.velFixedX >> 8);
    int centerX = sprite.posX + (sprite.velFixedX >> 8);

    int top = sprite.posY - sprite.heightOffset + (sprite.velFixedY >> 8);
    int bottom = sprite.posY + (sprite.velFixedY >> 8);
    int midY = sprite.posY - (sprite.heightOffset >> 1) + (sprite.velFixedY >> 8);

    int padX = sprite.halfWidth >> 2;
    int padY = sprite.heightOffset >> 3;

    return (
      (isSolidAt(left + padX, top + padY)) || 
      (isSolidAt(left + padX, bottom - padY)) || 
      (isSolidAt(right - padX, top + padY)) || 
      (isSolidAt(right - padX, bottom - padY)) || 
      (isSolidAt(centerX, top)) || 
      (isSolidAt(centerX, bottom)) || 
      (isSolidAt(left, midY)) || 
      (isSolidAt(right, midY)));
  }

  /**
   * Checks only the first matching case: a left wall while moving left (4), a right wall while
   * moving right (8), or else flag bit 4 at any corner (16, stopping all motion).
   */
  public final int resolveCollision(Sprite sprite)
  {
    int result = 0;

    int leftCol = (sprite.posX - sprite.halfWidth) / tileSize;
    int rightCol = (sprite.posX + sprite.halfWidth) / tileSize;
    int topRow = (sprite.posY - sprite.heightOffset) / tileSize;
    int bottomRow = sprite.posY / tileSize;

    if ((sprite.velFixedX < 0) && (
      (hasFlag(leftCol, topRow, 1)) || 
      (hasFlag(leftCol, bottomRow, 1)))) {
      sprite.velFixedX = 0;
      result = 4;
    } else if ((sprite.velFixedX > 0) && (
      (hasFlag(rightCol, topRow, 1)) || 
      (hasFlag(rightCol, bottomRow, 1)))) {
      sprite.velFixedX = 0;
      result = 8;
    } else if ((
      (hasFlag(leftCol, topRow, 4)) || 
      (hasFlag(leftCol, bottomRow, 4)) || 
      (hasFlag(rightCol, topRow, 4)) || 
      (hasFlag(rightCol, bottomRow, 4)))) {
      sprite.velFixedX = 0;
      sprite.velFixedY = 0;
      result = 16;
    }

    return result;
  }

  /**
   * Moves in count sub-steps of velocity / divisor, bouncing off tiles with bits 1 or 32 by
   * reversing one velocity component. Returns 3 after a vertical bounce, 12 after a horizontal
   * one, and 4 on a flag-bit-4 tile; a call with depth 0 can recurse once.
   */
  public final byte moveSteps(Sprite sprite, int divisor, int count, int depth)
  {
    byte result = 0;

    int startFixedX = sprite.fixedX;
    int startFixedY = sprite.fixedY;

    for (int step = 0; step < count; step++) {
      sprite.fixedX += sprite.velFixedX / divisor;
      sprite.fixedY += sprite.velFixedY / divisor;

      int pixelX = sprite.fixedX >> 8;
      int pixelY = sprite.fixedY >> 8;

      int tileCol = pixelX / tileSize;
      int tileRow = pixelY / tileSize;

      collisionFlags = 0;

      // The nearer axis to the tile centre is not the one crossed: a tile centred at (8, 8) with
      // the sprite at (9, 2) gives distX 1 < distY 6, so it entered through the top or bottom and
      // velFixedY flips.
      if (hasFlag(tileCol, tileRow, 33)) {
        int tileCenterX = (tileCol * tileSize + (tileSize >> 1)) << 8;
        int tileCenterY = (tileRow * tileSize + (tileSize >> 1)) << 8;

        int distX = Math.abs(sprite.fixedX - tileCenterX);
        int distY = Math.abs(sprite.fixedY - tileCenterY);

        // A tie is broken by moving 1/256 pixel against the motion, so one axis wins.
        if (distX == distY) {
          if (sprite.velFixedY > 0) {
            sprite.fixedY--;
          } else if (sprite.velFixedY < 0) {
            sprite.fixedY++;
          } else if (sprite.velFixedX > 0) {
            sprite.fixedX--;
          } else {
            sprite.fixedX++;
          }
          distX = Math.abs(sprite.fixedX - tileCenterX);
          distY = Math.abs(sprite.fixedY - tileCenterY);
        }
        if (distX < distY) {
          sprite.velFixedY *= -1;
          result = 3;
        } else {
          sprite.velFixedX *= -1;
          result = 12;
        }

        // Looks one sub-step ahead with the reversed velocity to see whether the bounce frees the
        // sprite.
        int nextFixedX = sprite.fixedX + sprite.velFixedX / divisor;
        int nextFixedY = sprite.fixedY + sprite.velFixedY / divisor;

        if (hasFlag((nextFixedX >> 8) / tileSize, 
          (nextFixedY >> 8) / tileSize, 33)) {
          if (result == 3)
            sprite.velFixedY *= -1;
          else {
            sprite.velFixedX *= -1;
          }
          // The velocity is back to its value before the bounce, so this steps back along the
          // original path.
          sprite.fixedX -= sprite.velFixedX / divisor;
          sprite.fixedY -= sprite.velFixedY / divisor;

          // Retry once with finer sub-steps before flipping the other axis
          if (++depth < 2) {
            // Four sub-steps of divisor * 4 cover the same distance as one sub-step here.
            result = moveSteps(sprite, divisor * 4, 4, depth);
          } else {
            // Tries reversing the other axis instead; if that also lands in a solid tile, the
            // first axis is reversed again, so both components end up reversed.
            int backX = nextFixedX - sprite.velFixedX / divisor;
            int backY = nextFixedY - sprite.velFixedY / divisor;

            if (result == 3) {
              sprite.velFixedX *= -1;
            } else {
              sprite.velFixedY *= -1;
            }

            int checkX = backX + sprite.velFixedX / divisor;
            int checkY = backY + sprite.velFixedY / divisor;

            if (hasFlag((checkX >> 8) / tileSize, 
              (checkY >> 8) / tileSize, 33)) {
              if (result == 3)
                sprite.velFixedY *= -1;
              else
                sprite.velFixedX *= -1;
            }
          }
        }
      } else if ((collisionFlags & 0x4) != 0) {
        // Returns before posX and posY are refreshed from the fixed-point values.
        if (sprite.behavior == 4) {
          GameState.onHazardHit();
        }
        return 4;
      }
    }
    if (result == 0) {
      // Rebuilt from the full velocity so integer division loses no motion: velocity 301 with
      // divisor 4 moves 75 per sub-step, 300 in total, and this gives 301.
      sprite.fixedX = (startFixedX + sprite.velFixedX);
      sprite.fixedY = (startFixedY + sprite.velFixedY);
    }
    sprite.posX = (sprite.fixedX >> 8);
    sprite.posY = (sprite.fixedY >> 8);

    return result;
  }

  /**
   * Fires entries whose tile rectangle overlaps the sprite's tile box, which reaches 2 pixels
   * below the feet. Entry bits: 0-8 x, 9-17 y, 18-24 id, 25 repeat, 29-30 mode; a failed mode
   * check or a matching active id returns from the whole method, so later entries wait for another
   * call.
   */
  public final void triggerSprites(Sprite sprite, boolean playerSide)
  {
    int minCol = (sprite.posX - sprite.halfWidth) / tileSize;
    int maxCol = (sprite.posX + sprite.halfWidth) / tileSize;
    int minRow = (sprite.posY - sprite.heightOffset) / tileSize;
    int maxRow = (sprite.posY + 2) / tileSize;

    for (int index = 0; index < this.triggers.length; index++) {
      int entry;
      if ((entry = this.triggers[index]) != -1)
      {

        this.triggerX = (entry & 0x1FF);
        this.triggerY = (entry >> 9 & 0x1FF);
        // Size byte high nibble is the width and low nibble the height: 0x23 gives 2 tiles wide, 3
        // tall.
        this.triggerEndX = (this.triggerX + (this.triggerSizes[index] >> 4 & 0xF));
        this.triggerEndY = (this.triggerY + (this.triggerSizes[index] & 0xF));

        if ((minCol < this.triggerEndX) && (maxCol >= this.triggerX) && (minRow < this.triggerEndY) && 
          (maxRow >= this.triggerY))
        {
          int mode;

          // Mode 1 needs a behavior-1 sprite with playerSide, mode 2 any other behavior, mode 3
          // playerSide; mode 0 always passes.
          if ((mode = entry >> 29 & 0x3) != 0) {
            if ((mode == 1) && (
              (sprite.behavior != 1) || (!playerSide))) {
              return;
            }
            if ((mode == 2) && 
              (sprite.behavior == 1)) {
              return;
            }
            if ((mode == 3) && (!playerSide)) {
              return;
            }
          }

          int triggerId;

          if ((triggerId = entry >> 18 & 0x7F) == GameState.activeTrigger)
          {
            return;
          }
          // Entries without the repeat bit fire only once
          if ((entry >> 25 & 0x1) == 0)
          {
            this.triggers[index] = -1;
          }

          // Centre pixel of the trigger's first column, assuming 16-pixel tiles: x 5 gives 88.
          lastTriggerX = this.triggerX * 16 + 8;
          GameState.runTrigger(triggerId, (short)this.triggerX, (short)this.triggerY);
        }
      }
    }
  }
}
