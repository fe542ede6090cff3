import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  /**
   * Decoded images by image index. An image's alternates sit in the slots right after it, and draw
   * picks one by frameOffset.
   */
  private static Image[] frameImages;
  /**
   * Per image index, the low 7 bits hold how many alternate slots follow it. Both draw and
   * refreshImages read only those bits.
   */
  private static short[] frameFlags;
  /**
   * Each animation holds the loop count at 0, the type at 1 and the end action at 2, then entries
   * from index 6. A type 4 entry is two shorts: duration and variant. Other types use four shorts
   * per entry: duration, x step, y step, and a fourth read as the variant when bit 0x10 of the
   * type is set.
   */
  public short[][] animations;
  /**
   * Null when no animation plays.
   */
  public short[] currentAnim;
  /**
   * Set by loadFrameData for every image index that some frame record names. refreshImages only
   * frees or loads such indices.
   */
  private static boolean[] loaded;
  /**
   * Per image index, how many parts of retained variants use it. refreshImages frees images at 0
   * and loads those above 0.
   */
  private static int[] refCounts;
  /**
   * Next index to read in currentAnim. 6 is the first entry, and 0 means the animation has
   * stopped.
   */
  private int animPos;
  /**
   * Calls left for the current entry. advanceAnimation moves on when its decrement reaches -1.
   */
  private int frameTimer;
  private int loopCount;
  public int variant;
  /**
   * Facing as set by computeDirection: 0 for negative dy, 1 for positive dx, 2 for positive dy, 3
   * for negative dx.
   */
  public int direction;
  /**
   * When 0 or more it overrides computeDirection and the bound getters. At -1, movement decides.
   */
  public int forcedDirection = -1;
  public int posX;
  public int posY;
  public int dx;
  public int dy;
  public int speedX = 0;
  public int speedY = 0;
  public int threshold = 200;
  public int inset = 5;
  public int initialDirection = -1;
  public boolean visible = true;
  public short startX;
  public short startY;
  public int timeout = -1;
  public byte moveType = 0;
  public byte behavior = 0;
  public int motionBits;
  public byte spare;
  public byte defaultMove = 0;
  public int defaultDir = 1;
  public byte nextAnim = 0;
  public int restAnim = 0;
  public boolean active = false;
  /**
   * Index into templates, checked in copyFrom.
   */
  public int spriteIndex;
  public int stunTimer = 0;
  /**
   * Each variant is five header bytes followed by 4-byte parts. The header holds the orientation
   * type, then the left, top, right and bottom bounds as signed bytes. Each part holds an x
   * offset, a y offset and a big-endian frame record index.
   */
  public byte[][] variants;
  public int frameOffset;
  /**
   * -1 when no animation plays. End actions 8 and 32 play animId plus one.
   */
  public int animId = -1;
  public int instanceCount = 0;
  /**
   * Bit mask of parts to draw when maskIndex is negative. -1 draws every part.
   */
  public long frameMask = -1L;
  public int[][] variantMasks;
  public int maskIndex = -1;
  /**
   * Chooses the bit order of part masks: true maps the first part to the highest bit, false maps
   * it to bit 0.
   */
  public boolean useBitmask = true;
  /**
   * Flat table of 5-byte frame records, filled by loadFrameData and indexed by 5 times the frame
   * index.
   */
  public static byte[] frameData;
  /**
   * Per sprite index, the prototype that load copies from. Its instanceCount numbers the copies.
   */
  public static Sprite[] templates;
  /**
   * Per template, 1 while retained and 0 otherwise, because retain and retainAt return early when
   * it is nonzero.
   */
  private static int[] templateRefs;
  // The animation that retainAt counted, plus one; 0 when the whole template was retained.
  private static int[] retainedAnims;
  /**
   * Position in fixed point with 8 fractional bits. applyVelocity derives posX and posY by
   * shifting right 8.
   */
  public int fixedX;
  public int fixedY;
  /**
   * Fixed-point velocity per tick, where 256 is one pixel.
   */
  public int velFixedX;
  public int velFixedY;
  /**
   * Tick count given to moveTo. -1 means no timed move, as bounceOff sets it.
   */
  public short steps = -1;

  public boolean paused = false;
  /**
   * Half of right minus left bound, set by resetPosition and refreshExtents for the box tests
   * below.
   */
  public int halfWidth;
  /**
   * Bottom bound minus top bound. resetPosition sets it to -1 when the bottom bound is positive.
   */
  public int heightOffset;
  public boolean landed = false;

  // Each frame record is 5 bytes: source x, source y, width, height and image index.
  public static final void loadFrameData(DataInputStream in)
    throws IOException
  {
    // The total record count comes first, then groups, each giving a frame count and one image
    // index shared by all its frames. Example: groups (2 frames, image 7) and (1 frame, image 3)
    // fill 15 bytes whose image bytes are 7, 7, 3. allocate must run first because loaded is
    // indexed here.
    frameData = new byte[in.readShort() * 5];
    int i = 0;
    for (int k = in.readShort(); k > 0; k--)
    {
      int m = in.readShort();
      byte b = in.readByte();
      for (int i2 = m; i2 > 0; i2--)
      {
        in.readFully(frameData, i, 4);
        i += 4;
        frameData[(i++)] = b;
        loaded[(b & 0xFF)] = true;
      }
    }
  }

  /**
   * Sizes all per-image arrays to count slots. Image indices from frame records, plus their
   * alternate slots, must stay below count.
   */
  public static final void allocate(int count)
  {
    frameImages = new Image[count];
    loaded = new boolean[count];
    refCounts = new int[count];
    frameFlags = new short[count];
  }

  public Sprite() {
  }

  public Sprite(Sprite other) {
    copyFrom(other);
  }

  /**
   * Reads a template index, copies that template, then applies per-instance overrides. frameOffset
   * is zeroed before the overrides, so only tag 11 sets it.
   */
  public final void load(DataInputStream in)
    throws IOException
  {
    this.spriteIndex = in.readByte();
    copyFrom(templates[this.spriteIndex]);
    this.frameOffset = 0;
    // Each property is a tag byte followed by its value.
    for (short s = in.readShort(); --s >= 0; )
      switch (in.readByte())
      {
      case 0:
        // One value feeds both fields, so reset later forces this facing.
        this.initialDirection = (this.defaultDir = in.readShort());
        break;
      case 1:
        this.startX = in.readShort();
        break;
      case 2:
        this.startY = in.readShort();
        break;
      case 3:
        this.speedX = in.readByte();
        break;
      case 4:
        this.speedY = in.readByte();
        break;
      case 5:
        this.visible = in.readBoolean();
        break;
      case 6:
        this.posX = in.readShort();
        break;
      case 7:
        this.posY = in.readShort();
        break;
      case 8:
        this.threshold = (in.readByte() & 0xFF);
        break;
      case 9:
        // Stored as the byte times 10, so a byte of 12 gives 120.
        this.timeout = ((in.readByte() & 0xFF) * 10);
        break;
      case 10:
        this.inset = (in.readByte() & 0xFF);
        break;
      case 11:
        this.frameOffset = in.readByte();
        break;
      case 12:
        this.stunTimer = in.readByte();
        break;
      case 13:
        this.restAnim = in.readByte();
        break;
      case 14:
        this.defaultMove = in.readByte();
        break;
      case 15:
        this.nextAnim = in.readByte();
      }
  }

  /**
   * Reads a flag word, then the variants, then the animations. Flag bit 0 means each variant
   * carries masks, and bit 2 sets useBitmask. The two leading shorts are read and dropped.
   */
  public final void loadVariants(DataInputStream in)
    throws IOException
  {
    in.readShort();
    in.readShort();
    long l1 = in.readLong();
    boolean hasMasks = (l1 & 0x1) != 0L;
    this.useBitmask = (l1 & 0x4) != 0L;
    short s1 = in.readShort();
    this.variants = new byte[s1][];
    for (int j = 0; j < s1; j++) {
      byte[] parts = new byte[5 + in.readShort() * 4];
      if (hasMasks)
      {
        in.readFully(parts, 0, 5);
        short s5;
        if ((s5 = in.readShort()) > 0)
        {
          // Created only when some variant has masks, sized for all variants. Variants without
          // masks keep a null row.
          if (this.variantMasks == null) this.variantMasks = new int[s1][];
          this.variantMasks[j] = new int[s5];
          for (int k = 0; k < s5; k++)
            this.variantMasks[j][k] = in.readInt();
        }
        if (parts.length - 5 > 0)
          in.readFully(parts, 5, parts.length - 5);
      }
      else {
        in.readFully(parts);
      }
      this.variants[j] = parts;
    }
    this.animations = new short[in.readShort()][];
    for (int i1 = 0; i1 < this.animations.length; i1++) {
      short s3 = in.readShort();
      byte b = in.readByte();
      short[] anim;
      (anim = new short[6 + (b == 4 ? 2 : 4) * s3])[1] = b;
      anim[0] = in.readByte();
      anim[2] = in.readByte();
      for (int n = 6; n < anim.length; n++)
        anim[n] = in.readShort();
      // Slots 3 to 5 are not read from the stream.
      anim[3] = 32767;
      this.animations[i1] = anim;
    }
  }

  public final void activate()
  {
    this.active = true;
  }

  /**
   * Inclusive box test in world coordinates, using each sprite's bounds for its stored facing, so
   * touching edges count. Facing comes from direction as draw last stored it, unless
   * forcedDirection is set.
   */
  public final boolean overlaps(Sprite other)
  {
    return this.posX + getRightBound() >= other.posX + other.getLeftBound()
        && this.posX + getLeftBound() <= other.posX + other.getRightBound()
        && this.posY + getBottomBound() >= other.posY + other.getTopBound()
        && this.posY + getTopBound() <= other.posY + other.getBottomBound();
  }

  /**
   * Draws each part at its offset from the sprite position plus the given offset, and returns
   * false without drawing when inactive or hidden. Facing is recomputed here and stored in
   * direction.
   */
  public final boolean draw(int offsetX, int offsetY)
  {
    if ((!this.active) || (!this.visible)) return false;
    int k = offsetX + this.posX;
    int m = offsetY + this.posY;
    this.direction = computeDirection();
    int n = 0;

    byte[] parts = this.variants[this.variant];
    // Pick the drawing transform for the current direction.
    switch (this.direction) {
    case 0:
      if (parts[0] == 4) n = 6;
      else {
        n = 0; }
      break;
    case 1:
      if (parts[0] == 4) n = 0;
      else n = 0;
      break;
    case 2:
      if (parts[0] == 3)
        n = 1;
      else if (parts[0] == 4) n = 5;
      else {
        n = 0; }
      break;
    case 3:
      if (parts[0] == 2)
        n = 2;
      else if (parts[0] == 4)
        n = 3;
      else {
        n = 0;
      }
      break;
    }

    long mask;
    // A variant mask overrides frameMask. The int widens to long, so a mask of -1 still means
    // every part.
    if (this.maskIndex >= 0 && this.variantMasks[this.variant] != null)
      mask = this.variantMasks[this.variant][this.maskIndex];
    else
      mask = this.frameMask;

    long l = 0L;

    // This is the bit for the current part. With useBitmask it starts at bit parts-1 and shifts
    // right; otherwise it starts at bit 0 and shifts left. Example: 3 parts give 4, 2, 1 or 1, 2,
    // 4.
    if (this.useBitmask) l = 1L << (parts.length - 5 >> 2) - 1; else
      l = 1L;
    for (int i1 = 5; i1 < parts.length; )
    {
      // Parts whose bit is cleared in the mask are skipped.
      if ((mask != -1L) && ((mask & l) == 0L)) {
        i1 += 4;
        if (this.useBitmask)
          l >>= 1;
        else
          l <<= 1;
      }
      else {
        if (this.useBitmask)
          l >>= 1;
        else {
          l <<= 1;
        }
        int i2 = parts[(i1++)];
        int j2 = parts[(i1++)];
        int m1 = (short) ((parts[(i1++)] & 0xFF) << 8 | parts[(i1++)] & 0xFF);

        int i4 = 5 * m1;
        int srcX = frameData[i4] & 0xFF;
        int srcY = frameData[i4 + 1] & 0xFF;
        byte width = frameData[i4 + 2];
        byte height = frameData[i4 + 3];
        int i3 = frameData[i4 + 4] & 0xFF;
        short s2 = frameFlags[i3];
        // Picks an alternate image when frameOffset is within the count in frameFlags. With a
        // count of 3, offset 2 uses slot i3+2 and offset 5 falls back to i3.
        int n1 = this.frameOffset < (s2 & 0x7F) ? this.frameOffset : 0;

        Image image = frameImages[i3 + n1];

        // Mirrors the part's offset about the sprite origin so its box flips with the image. An x
        // offset of 2 with width 10 becomes -12 when facing 3.
        if ((parts[0] == 2) || (parts[0] == 4) || (parts[0] == 8))
        {
          switch (this.direction) {
          case 2:
            j2 = -j2 - height;
            break;
          case 3:
            i2 = -i2 - width;
            break;
          }
        }
        GameBase.graphics.drawRegion(image, srcX, srcY, width, height, n, k + i2, m + j2, Graphics.TOP | Graphics.LEFT);
      }
    }
    return true;
  }

  /**
   * Returns the facing implied by dx and dy for the variant's orientation type, storing it only
   * when forcedDirection applies. Type 2 uses only dx and keeps 1 or 3 when still, defaulting to
   * 3. Type 3 uses only dy, defaulting to 0. Type 4 picks the larger axis, ties go to dy, and it
   * keeps the old facing when both are 0.
   */
  public final int computeDirection() {
    if (this.forcedDirection >= 0) return this.direction = this.forcedDirection;
    int i = this.direction;
    switch (this.variants[this.variant][0]) {
    case 2:
      if (this.dx != 0) {
        if (this.dx < 0)
          i = 3;
        else
          i = 1;
      }
      else if ((i != 1) && (i != 3))
        i = 3;
      break;
    case 3:
      if (this.dy != 0) {
        if (this.dy < 0)
          i = 0;
        else
          i = 2;
      }
      else if ((i != 2) && (i != 0))
        i = 0;
      break;
    case 4:
      if (Math.abs(this.dy) < Math.abs(this.dx))
        if (this.dx != 0) {
          if (this.dx < 0)
            i = 3;
          else
            i = 1;
        }
        else;
      else if (this.dy != 0) {
        if (this.dy < 0)
          i = 0;
        else {
          i = 2;
        }
      }
      break;
    }
    return i;
  }

  /**
   * Advances the animation before moving, so a velocity set by a new entry applies to this tick's
   * move.
   */
  public final void step()
  {
    if (!this.active) return;
    advanceAnimation();

    this.posX += this.dx;
    this.posY += this.dy;
  }

  /**
   * Zeroing frameTimer makes the next advanceAnimation load the first entry at once. Callers run
   * step right after, so the entry takes effect in the same tick.
   */
  public final void setAnimation(int index) {
    this.currentAnim = this.animations[index];
    this.animPos = 6; this.loopCount = 0; this.frameTimer = 0;
    this.animId = index;
  }

  /**
   * Number of entries in an animation that carries variants, 0 otherwise. With 4-short entries a
   * length of 6+4n gives 1+(4n-3)/4 = n; with type 4 it gives 1+(2n-1)/2 = n.
   */
  public final int frameCount(int index) {
    short[] anim;
    if (((anim = this.animations[index])[1] & 0x10) > 0 || anim[1] == 4) {
      int i = anim.length;
      if (anim[1] != 4) return 1 + (i - 6 - 3) / 4;
      return 1 + (i - 6 - 1) / 2;
    }
    return 0;
  }

  /**
   * Consumes entries while the timer expires, so an entry lasts its duration in calls and
   * duration-0 entries are applied and passed within one call. Example: duration 2 loads with
   * timer 2, drops to 1 in that call and to 0 in the next, and the third call moves on.
   */
  public final void advanceAnimation()
  {
    short[] anim = this.currentAnim;
    short s = 0;
    int i;
    if ((anim == null) || (this.animPos <= 0)) return;

    while (--this.frameTimer == -1)
    {
      if (this.animPos == anim.length)
      {
        // An anim[0] of 0 or less never ends the animation. Otherwise it ends after that many
        // passes.
        if ((++this.loopCount >= anim[0]) && (anim[0] > 0))
        {
          // anim[2] selects what happens after the last loop.
          switch (anim[2] & 0xFF) {
          // Hides the sprite, then leaves the switch to stop the animation as any unlisted action
          // does.
          case 2:
            this.visible = false;
            this.landed = false;
            break;
          case 1:
            // Action 1 restarts and resets the sprite to its start state, which may swap in
            // restAnim.
            this.animPos = 6;

            if ((anim[1] != 2) && (anim[1] != 3))
              this.frameTimer = 0;
            reset(); return;
          case 4:
            // Action 4 chains to nextAnim and resyncs the fixed-point state with zero velocity.
            setAnimation(this.nextAnim);
            step();

            resetPosition(); return;
          case 8:
            // Action 8 plays the following animation index. A positive bottom bound sets
            // heightOffset to -1, as resetPosition does.
            setAnimation(this.animId + 1);
            step();

            i = refreshExtents();
            if (this.variants[i][4] > 0)
              this.heightOffset = -1;
            return;
          case 32:
            // Action 32 swaps forcedDirection between 1 and 3, with any other value becoming 1,
            // then plays the next animation. For behavior 8 it also recomputes velocity and points
            // the x part along the new facing. Action 16 below does the same with restAnim and no
            // turn.
            this.forcedDirection = (this.forcedDirection == 1 ? 3 : 1);

            setAnimation(++this.animId);
            step();

            i = refreshExtents(); if (this.variants[i][4] > 0)
              this.heightOffset = -1;
            if (this.behavior == 8)
            {
              // Converts speed units to fixed point: speedX 5 gives (80<<8)/10/22 = 93, about 0.36
              // pixels per tick.
              this.velFixedX = (((this.speedX * 16 << 8) / 10 / 22));
              this.velFixedY = (((this.speedY * 16 << 8) / 10 / 22));

              if ((this.forcedDirection == 3) && (this.velFixedX > 0))
                this.velFixedX *= -1;
              else if ((this.forcedDirection == 1) && (this.velFixedX < 0))
                this.velFixedX *= -1;
            }
            return;
          case 16:
            setAnimation(this.restAnim);
            step();

            i = refreshExtents(); if (this.variants[i][4] > 0)
              this.heightOffset = -1;
            if (this.behavior == 8)
            {
              this.velFixedX = (((this.speedX * 16 << 8) / 10 / 22));
              this.velFixedY = (((this.speedY * 16 << 8) / 10 / 22));

              if ((this.forcedDirection == 3) && (this.velFixedX > 0))
                this.velFixedX *= -1;
              else if ((this.forcedDirection == 1) && (this.velFixedX < 0))
                this.velFixedX *= -1;
            }
            return;
          }

          // Stopping leaves the last dx, dy and variant in place.
          this.animPos = 0;
          this.currentAnim = null;
          this.animId = -1;
          return;
        }

        this.animPos = 6;
        // Zeroing the timer makes the loop condition true again, so the first entry loads in this
        // same call.
        if ((anim[1] != 2) && (anim[1] != 3))
          this.frameTimer = 0;
        continue;
      }

      this.frameTimer = (anim[(this.animPos++)]);
      int j = 0; s = 0;
      // Type 4 entries carry no step. Their low type bits, 4, match no case below, so they leave
      // dx and dy unchanged.
      if (anim[1] != 4) {
        j = anim[(this.animPos++)];
        s = anim[(this.animPos++)];
      }
      if (((anim[1] & 0x10) > 0) || (anim[1] == 4))
        this.variant = anim[(this.animPos++)];
      // For horizontal variants facing 3, the x step is negated so that a positive step moves the
      // way the sprite faces. Facing is judged before this entry updates dx.
      if ((this.variants[this.variant][0] == 2) && (computeDirection() == 3))
        j = -j;
      // Low type bits of 1 add the step to the velocity, 0 replaces it, and other values leave it.
      switch (anim[1] & 0xF) {
      case 1:
        this.dx += j;
        this.dy += s;
        break;
      case 0:
        this.dx = j;
        this.dy = s;
      }
    }
  }

  /**
   * Bounds are relative to posX, and facing 3 mirrors them: left -4 and right 6 become -6 and 4.
   * An out-of-range variant prints a message and yields 0.
   */
  public final int getLeftBound()
  {
    if (this.variant >= this.variants.length) {
      System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
      return 0;
    }
    if ((this.forcedDirection != -1 ? this.forcedDirection : this.direction) == 3)
      return -this.variants[this.variant][3];
    return this.variants[this.variant][1];
  }

  public final int getTopBound()
  {
    if (this.variant >= this.variants.length) {
      System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
      return 0;
    }
    return this.variants[this.variant][2];
  }

  public final int getRightBound()
  {
    if (this.variant >= this.variants.length) {
      System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
      return 0;
    }
    if ((this.forcedDirection != -1 ? this.forcedDirection : this.direction) == 3)
      return -this.variants[this.variant][1];
    return this.variants[this.variant][3];
  }

  public final int getBottomBound()
  {
    if (this.variant >= this.variants.length) {
      System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
      return 0;
    }
    // One less than the stored bottom, so a stored 0 gives -1 for the inclusive test in overlaps.
    return this.variants[this.variant][4] - 1;
  }

  /**
   * Must run before load or copyFrom, which index templates.
   */
  public static final void allocateTemplates(int count)
  {
    templates = new Sprite[count];
    templateRefs = new int[count];
    retainedAnims = new int[count];
  }

  /**
   * Copies per-instance settings and shares the variant, mask and animation arrays by reference,
   * so changing one in place affects the template and all copies. Each copy bumps its template's
   * instanceCount and takes the new value. defaultDir, defaultMove, direction and motion state are
   * not copied.
   */
  public final void copyFrom(Sprite other)
  {
    this.spriteIndex = other.spriteIndex;
    if ((this.spriteIndex < 0) || (this.spriteIndex >= templates.length))
      throw new IllegalArgumentException("ERROR: sprite index " + this.spriteIndex + " nenalezen");
    this.variantMasks = other.variantMasks;
    this.maskIndex = other.maskIndex;
    this.useBitmask = other.useBitmask;
    this.frameOffset = other.frameOffset;
    this.variants = other.variants;
    this.visible = other.visible;
    this.moveType = other.moveType;
    this.posX = other.posX;
    this.posY = other.posY;
    this.startX = other.startX;
    this.startY = other.startY;
    this.speedX = other.speedX;
    this.speedY = other.speedY;
    this.threshold = other.threshold;
    this.inset = other.inset;
    this.timeout = other.timeout;
    this.initialDirection = other.initialDirection;
    this.behavior = other.behavior;
    this.stunTimer = other.stunTimer;
    this.instanceCount = (++templates[this.spriteIndex].instanceCount);
    this.restAnim = other.restAnim;
    this.nextAnim = other.nextAnim;
    this.animations = other.animations;
  }

  /**
   * Counts every variant's images for the template, on the first retain only. Later calls do
   * nothing until release.
   */
  public static final void retain(int index)
  {
    if (templateRefs[index] != 0) return;
    templateRefs[index] += 1;
    templates[index].addRefs(1);
  }

  /**
   * Counts only the variants used by one animation and records which, so release undoes the same
   * set.
   */
  public static final void retainAt(int index, int animIndex)
  {
    if (templateRefs[index] != 0) return;
    templateRefs[index] += 1;
    retainedAnims[index] = animIndex + 1;
    templates[index].addAnimRefs(animIndex, 1);
  }

  /**
   * Does nothing unless retained. It uncounts with the same scope it was retained with, then
   * clears the record.
   */
  public static final void release(int index)
  {
    if (templateRefs[index] <= 0) return;
    templateRefs[index] -= 1;
    // Only the frames that were counted are uncounted.
    if (retainedAnims[index] > 0)
      templates[index].addAnimRefs(retainedAnims[index] - 1, -1);
    else
      templates[index].addRefs(-1);
    retainedAnims[index] = 0;
  }

  /**
   * Covers every variant of the template, including those no animation uses.
   */
  private void addRefs(int delta) {
    for (int i = 0; i < this.variants.length; i++)
      addFrameRef(i, delta);
  }

  private void addAnimRefs(int animIndex, int delta) {
    short[] anim;
    // Animations without variant entries change no counts.
    if (((anim = this.animations[animIndex])[1] & 0x10) <= 0 && anim[1] != 4) return;
    int i = frameCount(animIndex);
    if (anim[1] != 4) {
      for (int j = 0; j < i; j++) addFrameRef(anim[(6 + (3 + j * 4))], delta);
    } else
      for (int j = 0; j < i; j++) addFrameRef(anim[(6 + (1 + j * 2))], delta);
  }

  /**
   * Adds delta once per part, so an image used by two parts counts twice. Retain and release stay
   * balanced because they walk the same parts.
   */
  private void addFrameRef(int variantIndex, int delta) {
    byte[] parts = this.variants[variantIndex];

    for (int i = 5; i < parts.length; ) {
      // Skips the two offset bytes to reach the frame index.
      i += 2;
      int j = (short) ((parts[(i++)] & 0xFF) << 8) | parts[(i++)] & 0xFF;
      int k = frameData[(5 * j + 4)] & 0xFF;
      refCounts[k] += delta;
    }
  }

  /**
   * Frees images that no retained template uses, together with their alternate slots. It then
   * loads each used but absent image from the resource "/s" followed by the index. All freeing
   * finishes before any loading starts.
   */
  public static final void refreshImages()
  {
    int j = refCounts.length;
    for (int i = 0; i < j; i++) {
      if (loaded[i] && (refCounts[i] == 0) && (frameImages[i] != null))
      {
        frameImages[i] = null;
        int n = frameFlags[i] & 0x7F;
        frameFlags[i] = 0;

        for (int i1 = 0; i1 < n; i1++)
          frameImages[(i + i1)] = null;
      }
    }
    Class cls = GMIDlet.instance.getClass();
    for (int i = 0; i < j; i++)
      if (loaded[i] && (refCounts[i] > 0) && (frameImages[i] == null))
        try
        {
          DataInputStream in = new DataInputStream(cls.getResourceAsStream(new StringBuffer().append("/s").append(i).toString()));
          GMIDlet.readFrame(in, frameImages, frameFlags, i, -1, true);
          in.close();
        }
        catch (IOException e)
        {
          // an image that fails to load stays unloaded
        }
  }

  /**
   * Recomputes extents and snaps the fixed position to posX and posY with zero velocity. Bounds
   * left -6, right 6, top -20, bottom 0 give halfWidth 6 and heightOffset 20. A bottom of 2 sets
   * -1, which hitsSprite never accepts as a target.
   */
  public final void resetPosition()
  {
    int i = this.variant;
    this.halfWidth = this.variants[i][3] - this.variants[i][1] >> 1;
    this.heightOffset = this.variants[i][4] - this.variants[i][2];
    if (this.variants[i][4] > 0) this.heightOffset = -1;

    this.fixedX = (this.posX << 8);
    this.fixedY = (this.posY << 8);
    this.velFixedX = 0;
    this.velFixedY = 0;
  }

  /**
   * Same extents without the positive-bottom rule. It returns the variant so callers can apply
   * that rule.
   */
  public final int refreshExtents()
  {
    int i = this.variant;
    this.halfWidth = this.variants[i][3] - this.variants[i][1] >> 1;
    this.heightOffset = this.variants[i][4] - this.variants[i][2];
    return i;
  }

  /**
   * Integrates velocity and floors through the arithmetic shift, so fixedX -1 gives posX -1. The
   * result is nonzero when either velocity is.
   */
  public final int applyVelocity()
  {
    this.fixedX += this.velFixedX;
    this.fixedY += this.velFixedY;
    this.posX = (this.fixedX >> 8);
    this.posY = (this.fixedY >> 8);
    this.motionBits = (this.velFixedX | this.velFixedY);
    return this.motionBits;
  }

  /**
   * True when the boxes overlap. Each spans halfWidth left and halfWidth-1 right of posX, and
   * heightOffset rows ending at posY. Only other's heightOffset must be positive.
   */
  public final boolean hitsSprite(Sprite other)
  {
    if (other.heightOffset > 0
        && this.posX + this.halfWidth - 1 >= other.posX - other.halfWidth
        && this.posX - this.halfWidth <= other.posX + other.halfWidth - 1
        && this.posY - this.heightOffset + 1 <= other.posY
        && this.posY >= other.posY - other.heightOffset + 1)
      return true;
    return false;
  }

  /**
   * Inclusive on all sides, from posY - heightOffset to posY.
   */
  public final boolean containsPoint(int x, int y)
  {
    if (this.posX + this.halfWidth >= x && this.posX - this.halfWidth <= x && this.posY >= y && this.posY - this.heightOffset <= y)
      return true;
    return false;
  }

  public final void bounceOff(Sprite other, int flags)
  {
    if (other.posY > this.posY) return;
    // Lands the other sprite only if its previous position, one tick of velocity back, was at or
    // above this sprite's top.
    if (other.posY - (other.velFixedY >> 8) <= this.posY - this.heightOffset) {
      // Sets other on this sprite's top and gives it this sprite's vertical velocity, so it moves
      // along.
      other.posY = (this.posY - this.heightOffset);
      other.fixedY = (other.posY << 8);
      other.velFixedY = this.velFixedY;
      // Flag bit 1 lifts other 5 pixels and launches it up at -3003, about 11.7 pixels per tick.
      // It also cancels any timed move.
      if ((flags & 0x1) != 0) {
        other.posY -= 5;
        other.fixedY = (other.posY << 8);
        other.velFixedY = -3003;

        other.steps = -1;
        other.stunTimer = 2;
      }
    }
  }

  /**
   * Returns 4 when other is falling and its fixed y is within its velocity plus 300 of this
   * sprite's top, else 3. Example: top at 25600 and other at 25800 falling at 256 gives 200 < 556,
   * so 4.
   */
  public final int classifySide(Sprite other, int flags)
  {
    if ((other.velFixedY > 0) &&
      (other.fixedY - (this.fixedY - (this.heightOffset << 8)) < other.velFixedY + 300)) return 4;

    return 3;
  }

  /**
   * Restores the start state: position, speeds as fixed-point velocity, default movement and
   * facing, and restAnim when not negative. The step runs that animation's first entry at once,
   * moving an active sprite by the entry's velocity.
   */
  public final void reset()
  {
    this.posX = this.startX;
    this.posY = this.startY;
    this.dx = 0;
    this.dy = 0;
    this.moveType = this.defaultMove;
    this.landed = false;
    this.fixedX = (this.posX << 8);
    this.fixedY = (this.posY << 8);
    this.velFixedX = (((this.speedX * 16 << 8) / 10 / 22));
    this.velFixedY = (((this.speedY * 16 << 8) / 10 / 22));

    if (this.restAnim >= 0)
    {
      setAnimation(this.restAnim);

      step();
    }
    if (this.defaultDir > -1)
      this.forcedDirection = this.defaultDir;
    else
      this.forcedDirection = -1;
    this.visible = true;
    // Behavior 2 starts hidden and turns a non-negative stunTimer into -(t+1), so 0 becomes -1 and
    // 4 becomes -5. Negative values stay, so repeated resets do not flip it back.
    if (this.behavior == 2)
    {
      this.visible = false;
      if (this.stunTimer >= 0)
        this.stunTimer = ((this.stunTimer + 1) * -1);
    }
  }

  /**
   * A positive count moves at a constant fixed-point velocity: from x 10 to 50 in 8 steps gives
   * (40<<8)/8 = 1280, 5 pixels per tick. A count of zero or less jumps at once.
   */
  public final void moveTo(int targetX, int targetY, short stepCount)
  {
    this.steps = stepCount;
    if (this.steps <= 0) {
      this.posX = targetX;
      this.posY = targetY;

      this.fixedX = (this.posX << 8);
      this.fixedY = (this.posY << 8);
      this.velFixedX = 0;
      this.velFixedY = 0; return;
    }
    this.fixedX = (this.posX << 8);
    this.fixedY = (this.posY << 8);
    this.velFixedX = ((targetX - this.posX << 8) / this.steps);

    this.velFixedY = ((targetY - this.posY << 8) / this.steps);
  }
}
