import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font with per-language letter ranges, character substitution and accent marks.
 * 
 * Data format:
 * The font data is stored in a DataInputStream with the following structure:
 * 
 * 1. Images
 *    - short imageCount         Number of font images
 *    - image frames             Read via GMIDlet, which also fills glyphSpans
 * 
 * 2. Substitution Table
 *    - UTF  substituteFrom      Characters to replace
 *    - UTF  substituteTo        Replacement characters
 *    - short substituteCount    Number of accent codes
 *    - byte[] substituteKerning Accent code for each substitution
 *    - short                    Ignored
 * 
 * 3. Per-font data
 *    - short                    Ignored
 *    - For each span of fonts:
 *      - UTF  extraChars        Characters beyond the letters that the font has glyphs for
 *      - short attrCount        Number of attributes
 *      - For each attribute:
 *        - byte tag             Attribute type
 *        - [value]              Attribute-specific data (varies by type)
 * 
 * Attribute types:
 *   0  [boolean] mirrored            Lowercase letters use the uppercase glyphs
 *   1  [short]+bytes glyphData       Glyph metrics (5 bytes/glyph); also sets glyphHeight
 *   2  [byte] spacing                Inter-glyph spacing
 *   3  [byte] upperOffsetY           Y-offset of accent marks on non-lowercase glyphs
 *   4  [byte] glyphHeight            Line height
 *   5  [byte] glyphOffsetX           X-offset of accent marks
 *   6  [byte] lowerOffsetY           Y-offset of accent marks on lowercase glyphs
 *   7  [byte] kerned                 Flag, not used when drawing
 *   8  [byte] spaceAdvance           Width of space character
 */
public final class BitmapFont {

	// ========== Core Rendering State ==========
	
	/** Graphics context for all draw operations */
	public static Graphics graphics;

	/** Number of font images */
	public static int imageCount;

	/** Sprite sheet image of each font */
	public static Image[] glyphImages;

	/** Number of fonts that share the data read at each index */
	public static short[] glyphSpans;

	// ========== Character Range Configuration ==========
	
	/** First uppercase character code (default 'A', changes per language) */
	public static int upperStart = 65;

	/** Last uppercase character code */
	public static int upperEnd = 90;

	/** First lowercase character code (default 'a') */
	public static int lowerStart = 97;

	/** Last lowercase character code */
	public static int lowerEnd = 122;

	/** Last minus first uppercase character code */
	private static int upperRange = upperEnd - upperStart;

	/** Last minus first lowercase character code */
	private static int lowerRange = lowerEnd - lowerStart;

	/** Sum of both ranges */
	private static int letterCount = upperRange + lowerRange;

	// ========== Glyph Substitution ==========
	
	/** Characters to be substituted */
	public static char[] substituteFrom;

	/** Replacement characters */
	private static char[] substituteTo;

	/** Accent code for each substitution (0 for none) */
	private static byte[] substituteKerning;

	/** Characters beyond the letters that each font has glyphs for, in glyph order */
	private static char[][] extraChars;

	// ========== Per-Font Rendering Data ==========
	
	/** Padding values; only copied between fonts of a span */
	private static byte[] glyphPad;

	/** Line height of each font */
	private static byte[] glyphHeight;

	/** X-offset of accent marks */
	private static byte[] glyphOffsetX;

	/** Y-offset of accent marks on lowercase characters */
	private static byte[] lowerOffsetY;

	/** Y-offset of accent marks on other characters, also used for vertical anchoring */
	private static byte[] upperOffsetY;

	/** Glyph data: [xPixel, yPixel, width, height, yOfs] per glyph */
	private static byte[][] glyphData;

	/** Flags for fonts that draw lowercase letters with the uppercase glyphs */
	private static boolean[] mirrored;

	/** Flag read from the font data, not used when drawing */
	private static boolean[] kerned;

	/** Space character advance width per font */
	private static byte[] spaceAdvance;

	/** Horizontal spacing between glyphs */
	public static byte[] spacing;

	// ========== Language Management ==========
	
	/** Current font resource path (/font, /font__el, /font__ru) */
	public static String fontPath;

	/** Scratch char buffer for String parameters (reduces allocation overhead) */
	private static char[] scratchChars = new char[64];

	// ========== Font Loading ==========
	
	/**
	 * Loads font resource based on current language setting.
	 * Main entry point for font initialization.
	 * 
	 * @param loader  Class used to access resources
	 */
	public static final void loadFont(Class loader) {

		if (updateLanguage()) {
			InputStream fontStream = loader.getResourceAsStream(fontPath);
			DataInputStream in = new DataInputStream(fontStream);

			try {
				readFont(in);
			} catch (Exception e) {
				// A missing or damaged resource leaves the font unloaded
			} finally {
				try {
					fontStream.close();
				} catch (Exception excep) {
				}
			}
		}
	}

	/**
	 * Updates language configuration based on game's language setting.
	 * Sets character ranges and determines font resource path.
	 * 
	 * @return  true if font path changed, false if unchanged
	 */
	public static final boolean updateLanguage() {

		// Get language index, default to 0 if not set
		byte languageIndex = GameBase.languageIndex;
		if (languageIndex == -1)
			languageIndex = 0x0;

		// Normalize language code to lowercase for comparison
		String languageCode = GameBase.languages[languageIndex].toLowerCase();
		String newFontPath;

		if (languageCode.equals("el")) {
			// Greek: U+0391-U+03C9 (Greek letters range)
			newFontPath = "/font__el";
			upperStart = 0x391;
			upperEnd = 0x3A9;
			lowerStart = 0x3B1;
			lowerEnd = 0x3C9;
		} else if (languageCode.equals("ru")) {
			// Russian/Cyrillic: U+0410-U+044F
			newFontPath = "/font__ru";
			upperStart = 0x410;
			upperEnd = 0x42F;
			lowerStart = 0x430;
			lowerEnd = 0x44F;
		} else {
			// Default Latin alphabet: A-Z / a-z
			newFontPath = "/font";
			upperStart = 0x41;
			upperEnd = 0x5A;
			lowerStart = 0x61;
			lowerEnd = 0x7A;
		}

		// Recalculate range sizes
		upperRange = upperEnd - upperStart;
		lowerRange = lowerEnd - lowerStart;
		letterCount = upperRange + lowerRange;

		// Check if font path changed
		boolean fontChanged = !newFontPath.equals(fontPath);

		// Clear old images if switching fonts
		if (fontChanged && glyphImages != null && glyphImages.length > 0) {
			// Null every old image so the previous language's sprite sheets can be collected
			// before the new font loads; the array itself is replaced later in readFont.
			for (int i = glyphImages.length - 1; i > -1; i--) {
				glyphImages[i] = null;
			}
		}

		// Stored even when unchanged, so a second call with the same language returns false and
		// loadFont skips the reload.
		fontPath = newFontPath;
		return fontChanged;
	}

	/**
	 * Main font deserialization method.
	 * Reads all font data from DataInputStream into static arrays.
	 * Fonts that follow the first one of a span copy its data.
	 * 
	 * @param in  Input stream containing font resource data
	 * @throws IOException  if read fails
	 */
	public static final void readFont(DataInputStream in) throws IOException {
		
		int spanIndex;
		String propertyKey;
		int propertyCount;
		int propertyTag;
		int attributeIndex;
		int subIndex;
		int baseIndex;
		int copyIndex;
		int tempSpan;

		// Sets the letter ranges before any data is read, so the glyph order in the stream must
		// match the current language.
		updateLanguage();
		imageCount = in.readShort();
		glyphImages = new Image[imageCount];
		glyphSpans = new short[imageCount];
		// The flag is raised only while frames are read and is cleared again before the tables
		// that follow.
		GMIDlet.skipFlags = true;

		spanIndex = 0;

		while (spanIndex < imageCount) {
			GMIDlet.readFrame(in, glyphImages, glyphSpans, spanIndex, -1, false);
			// readFrame stores the span length at the first index of a span; the loop skips the
			// fonts that share that frame data. A zero span here would loop forever.
			spanIndex += glyphSpans[spanIndex];
		}

		GMIDlet.skipFlags = false;
		substituteFrom = in.readUTF().toCharArray();
		substituteTo = in.readUTF().toCharArray();
		substituteKerning = new byte[in.readShort()];

		if (substituteKerning.length > 0)
			in.readFully(substituteKerning, 0x0, substituteKerning.length);

		// The value is read only to keep the stream position; the same holds for the short read
		// after the arrays are allocated.
		in.readShort();
		extraChars = new char[imageCount][];
		glyphHeight = new byte[imageCount];
		glyphPad = new byte[imageCount];
		glyphOffsetX = new byte[imageCount];
		lowerOffsetY = new byte[imageCount];
		upperOffsetY = new byte[imageCount];
		mirrored = new boolean[imageCount];
		kerned = new boolean[imageCount];
		glyphData = new byte[imageCount][];
		spacing = new byte[imageCount];
		spaceAdvance = new byte[imageCount];
		in.readShort();
		spanIndex = 0;

		while (spanIndex < imageCount) {
			// Kept before the attribute loop because spanIndex is advanced while copying to the
			// rest of the span.
			baseIndex = glyphSpans[spanIndex];
			propertyKey = in.readUTF();
			extraChars[spanIndex] = propertyKey.toCharArray();
			// These three are reset per span because the arrays are shared, and a span without the
			// attribute must not keep an older value.
			mirrored[spanIndex] = false;
			glyphData[spanIndex] = null;
			spacing[spanIndex] = 0;
			propertyCount = in.readShort();
			attributeIndex = propertyCount;

			while (--attributeIndex >= 0) {
				propertyTag = in.readByte();

				switch (propertyTag) {
					case 0:
						mirrored[spanIndex] = in.readBoolean();
						break;
					case 1:
						subIndex = in.readShort();
						glyphData[spanIndex] = new byte[subIndex];

						if (subIndex > 0)
							in.readFully(glyphData[spanIndex]);

						// Taken from the first glyph: height plus Y offset. A later tag 4
						// overrides it, and an empty glyph table throws here.
						glyphHeight[spanIndex] = (byte) (glyphData[spanIndex][0x3] + glyphData[spanIndex][0x4]);
						break;
					case 2:
						spacing[spanIndex] = in.readByte();
						break;
					case 3:
						upperOffsetY[spanIndex] = in.readByte();
						break;
					case 4:
						glyphHeight[spanIndex] = in.readByte();
						break;
					case 5:
						glyphOffsetX[spanIndex] = in.readByte();
						break;
					case 6:
						lowerOffsetY[spanIndex] = in.readByte();
						break;
					case 7:
						kerned[spanIndex] = in.readByte() != 0;
						break;
					case 8:
						spaceAdvance[spanIndex] = in.readByte();
				}
			}

			// With no positive space width given, the width of glyph 0 is used, so glyph data must
			// be present by this point.
			if (spaceAdvance[spanIndex] <= 0x0)
				spaceAdvance[spanIndex] = glyphData[spanIndex][0x2];

			tempSpan = baseIndex;

			// Copies every field from the previous font, so all fonts of a span alias the same
			// glyphData and extraChars arrays; a span of 3 copies twice.
			while (tempSpan > 0x1) {
				++spanIndex;
				copyIndex = spanIndex - 0x1;
				extraChars[spanIndex] = extraChars[copyIndex];
				glyphHeight[spanIndex] = glyphHeight[copyIndex];
				glyphPad[spanIndex] = glyphPad[copyIndex];
				mirrored[spanIndex] = mirrored[copyIndex];
				glyphData[spanIndex] = glyphData[copyIndex];
				spacing[spanIndex] = spacing[copyIndex];
				spaceAdvance[spanIndex] = spaceAdvance[copyIndex];
				glyphOffsetX[spanIndex] = glyphOffsetX[copyIndex];
				lowerOffsetY[spanIndex] = lowerOffsetY[copyIndex];
				upperOffsetY[spanIndex] = upperOffsetY[copyIndex];
				kerned[spanIndex] = kerned[copyIndex];
				--tempSpan;
			}

			++spanIndex;
		}

	}

	// ========== Core Text Rendering ==========

	/**
	 * Core text rendering method - handles case mapping, substitution, and drawing.
	 * 
	 * Processing per character:
	 * 1. Map lowercase letters to uppercase glyphs where the font or language needs it
	 * 2. Look up characters outside the letter ranges in the substitution table
	 * 3. Select glyph (uppercase/lowercase/extra character/space)
	 * 4. Draw the glyph
	 * 5. Draw an accent mark over it if the substitution gave one (a lowercase 'i' gets its dot)
	 * 6. Advance to next position
	 * 
	 * Accent glyphs are the last glyphs of a font. Their Y offset differs for lowercase and other glyphs.
	 * 
	 * @param fontId   Font index
	 * @param chars    Character array to render
	 * @param start    Starting character index
	 * @param length   Number of characters to render
	 * @param glyphX   X position for rendering
	 * @param glyphY   Y position for rendering
	 * @param anchor   Graphics anchor flags (RIGHT, HCENTER, BOTTOM, VCENTER, TOP)
	 */
	public static final void drawChars(int fontId, char[] chars, int start, int length, int glyphX, int glyphY, int anchor) {

		char ch;
		boolean mirrorFlag;
		byte accentOffsetX;
		byte lowerAccentY;
		byte upperAccentY;
		int overlayOffset;
		byte kerningCode;
		boolean isUpper;
		boolean isLower;
		byte glyphH;
		int spriteY;
		int spriteX;
		byte glyphW;
		int letterIndex;
		int searchLen;
		int searchIdx;
		byte glyphOffsetY;
		char joinScan;
		char[] extraCharArray;
		int spriteBase;
		int overlaySpriteX;
		int overlaySpriteY;
		byte overlaySpriteW;
		byte overlaySpriteH;
		int kerningX;
		int kerningY;
		int lowerRangePlus2;
		byte baseW;
		Image baseImg;
		int charEnd;
		int charIndex;

		// An unloaded font or out-of-range id draws nothing; a negative id is not caught.
		if (glyphData != null && fontId < glyphData.length) {
			baseImg = glyphImages[fontId];
			accentOffsetX = glyphOffsetX[fontId];
			lowerAccentY = lowerOffsetY[fontId];
			upperAccentY = upperOffsetY[fontId];
			mirrorFlag = mirrored[fontId];
			// Five bytes per glyph, so a 300-byte table holds 60 glyphs. Accent glyphs are counted
			// back from this end.
			overlayOffset = glyphData[fontId].length / 0x5;
			// The width is measured over the drawn characters.
			if ((anchor & Graphics.RIGHT) != 0)
				glyphX -= charsWidth(fontId, chars, start, length);
			else if ((anchor & Graphics.HCENTER) != 0)
				glyphX -= charsWidth(fontId, chars, start, length) >> 1;
			if ((anchor & Graphics.BOTTOM) != 0) {
				glyphY -= (glyphHeight[fontId]);
			} else if ((anchor & Graphics.VCENTER) != 0) {
				glyphY -= (glyphHeight[fontId] >> 1);
				// Uses the height of the glyph before the last one (count - 1), minus the accent Y
				// offset, as the vertical anchor adjustment.
				glyphY += (glyphData[fontId][((overlayOffset - 10 + 0x9) * 5) + 3] - upperAccentY);
			} else if ((anchor & Graphics.TOP) != 0) {
				glyphY += (glyphData[fontId][((overlayOffset - 10 + 0x9) * 5) + 3] - upperAccentY);
			}

			letterIndex = 0;
			baseW = spacing[fontId];
			// Glyph index of the first extra character
			lowerRangePlus2 = letterCount + 2;
			// A mirrored font has no lowercase glyphs, so extra characters follow straight after
			// the uppercase block: 25 + 1 = 26 for Latin.
			if (mirrorFlag)
				lowerRangePlus2 = lowerRange + 1;
			charEnd = start + length;

			for (charIndex = start; charIndex < charEnd; ++charIndex) {
				ch = chars[charIndex];
				// In Greek or Cyrillic, ASCII lowercase is also folded through toCaseVariant,
				// which moves it by upperStart - lowerStart.
				if (mirrorFlag && (ch >= upperStart && ch <= upperEnd || ch >= lowerStart && ch <= lowerEnd
						|| lowerStart != 97 && ch >= 'a' && ch <= 'z'))
					ch = toCaseVariant(ch);
				else if (lowerStart != 97 && ch >= 'a' && ch <= 'z')
					ch = toCaseVariant(ch);
				kerningCode = 0;
				isUpper = ch >= upperStart && ch <= upperEnd;
				isLower = false;
				if (!isUpper && !mirrorFlag)
					isLower = ch >= lowerStart && ch <= lowerEnd;
				// Substitution is tried only for characters outside the letter ranges; the result
				// is classified again, since it may now be a letter.
				if (!isUpper && !isLower) {
					searchLen = substituteFrom.length;

					for (searchIdx = 0; searchIdx < searchLen; ++searchIdx) {
						if (substituteFrom[searchIdx] == ch) {
							ch = substituteTo[searchIdx];
							kerningCode = substituteKerning[searchIdx];
							if (mirrorFlag)
								ch = toCaseVariant(ch);
							break;
						}
					}

					isUpper = ch >= upperStart && ch <= upperEnd;
					isLower = false;
					if (!isUpper && !mirrorFlag)
						isLower = ch >= lowerStart && ch <= lowerEnd;
				}

				if (isUpper) {
					letterIndex = ch - upperStart;
				} else if (isLower) {
					letterIndex = ch - lowerStart + upperRange + 1;
					// A lowercase 'i' with no accent of its own gets accent code 10, drawn as its
					// dot.
					if (ch == 105 && kerningCode == 0x0)
						kerningCode = 10;
				} else if (ch == 32 || ch == 160) {
					// Space and no-break space take no glyph; they only advance by the space width
					// plus spacing.
					glyphX += (spaceAdvance[fontId] + baseW);
					continue;
				} else {
					searchLen = extraChars[fontId].length;
					joinScan = ch;
					if (mirrorFlag) {
						// In mirrored fonts these lowercase accented letters also match their
						// capital forms (199, 260, 280, 321) in the extra character list.
						if (ch == 231) {
							joinScan = 199;
						} else if (ch == 261) {
							joinScan = 260;
						} else if (ch == 281) {
							joinScan = 280;
						} else if (ch == 322) {
							joinScan = 321;
						}
					}

					extraCharArray = extraChars[fontId];

					// An unknown character keeps the previous glyph index
					for (int j = 0; j < searchLen; ++j) {
						char extraChar;
						if ((extraChar = extraCharArray[j]) == ch
								|| (mirrorFlag && extraChar == joinScan)) {
							letterIndex = j + lowerRangePlus2;
							break;
						}
					}

				}

				spriteBase = letterIndex * 0x5;
				// X and Y are masked to 0–255 because sprite sheet coordinates are stored
				// unsigned; width, height and Y offset stay signed.
				spriteX = glyphData[fontId][spriteBase++] & 0xFF;
				spriteY = glyphData[fontId][spriteBase++] & 0xFF;
				glyphW = glyphData[fontId][spriteBase++];
				glyphH = glyphData[fontId][spriteBase++];
				glyphOffsetY = glyphData[fontId][spriteBase];
				graphics.drawRegion(baseImg, spriteX, spriteY, glyphW, glyphH, 0x0, glyphX, glyphY + glyphOffsetY,
						Graphics.TOP | Graphics.LEFT);
				if (kerningCode > 0x0) {
					// Accent glyphs take the last ten slots: code 1 and code 2 both map to the
					// first one, and code k above 1 maps to slot k - 1. Code 10 with 60 glyphs
					// gives glyph 59.
					spriteBase = (overlayOffset - 10 + (kerningCode > 0x1 ? kerningCode - 0x1 : 0x1)) * 0x5;
					overlaySpriteX = glyphData[fontId][spriteBase++] & 0xFF;
					overlaySpriteY = glyphData[fontId][spriteBase++] & 0xFF;
					overlaySpriteW = glyphData[fontId][spriteBase++];
					overlaySpriteH = glyphData[fontId][spriteBase];
					if (kerningCode == 0x1) {
						// Codes 1 and 3 and above centre the accent over the glyph with different
						// rounding; code 2 aligns it to the right edge.
						kerningX = glyphW - overlaySpriteW + 0x2 >> 0x1;
					} else if (kerningCode == 0x2) {
						kerningX = glyphW - overlaySpriteW;
					} else {
						kerningX = glyphW - overlaySpriteW + 0x1 >> 0x1;
					}

					kerningX += accentOffsetX;
					// The accent sits on the glyph's top edge, shifted by the lowercase or other Y
					// offset, and is drawn upward by its own height.
					if (isLower)
						kerningY = glyphOffsetY + lowerAccentY;
					else
						kerningY = glyphOffsetY + upperAccentY;
					graphics.drawRegion(baseImg, overlaySpriteX, overlaySpriteY, overlaySpriteW, overlaySpriteH, 0x0,
							glyphX + kerningX, glyphY + kerningY - overlaySpriteH, Graphics.TOP | Graphics.LEFT);
				}

				glyphX += (glyphW + baseW);
			}
		}
	}

	private static int copyToScratch(String text) {
		int length;
		// The buffer only grows, so it is shared across calls and is not safe to use from two
		// threads at once.
		if (scratchChars.length < (length = text.length())) {
			scratchChars = new char[length];
		}
		text.getChars(0x0, length, scratchChars, 0x0);
		return length;
	}

	public static final void drawString(int fontId, String text, int startX, int startY, int anchor) {
		int length = copyToScratch(text);
		drawChars(fontId, scratchChars, 0x0, length, startX, startY, anchor);
	}

	/**
	 * Calculates total pixel width of a string without rendering.
	 * 
	 * @param fontId  Font index
	 * @param str     String to measure
	 * @return        Total width in pixels, or -1 if invalid font
	 */
	public static final int stringWidth(int fontId, String str) {

		// Validate input
		if (glyphData == null || fontId >= glyphData.length)
			return -1;

		int totalWidth = 0;
		int len = str.length();

		// Sum width of each character
		for (int i = 0; i < len; i++) {
			totalWidth += charWidth(fontId, str.charAt(i));
		}

		// Subtract final spacing (no trailing space)
		totalWidth -= spacing[fontId];

		return totalWidth;
	}

	public static final int charsWidth(int fontId, char[] chars, int start, int length) {
		int resultWidth;
		int charIndex;
		if (start > chars.length) {
			return 0x0;
		}

		resultWidth = 0;

		for (charIndex = start; charIndex < start + length; ++charIndex) {
			resultWidth += charWidth(fontId, chars[charIndex]);
		}

		return resultWidth - spacing[fontId];
	}

	/**
	 * Returns pixel width of a single character.
	 * 
	 * Algorithm summary:
	 * 1. Determine if uppercase, lowercase, substitute, or extra glyph
	 * 2. Calculate correct index in position array
	 * 3. Extract width from glyphData[index]
	 * 4. Add spacing to get advance width
	 * 
	 * @param fontId  Font index
	 * @param ch      Character to measure
	 * @return        Width in pixels, or -1 if invalid font
	 */
	public static final int charWidth(int fontId, char ch) {

		// Validate font ID
		if (glyphData == null || fontId >= glyphData.length)
			return -1;

		char convertedChar = ch;
		int glyphIndex = 0;
		boolean isMirrored = mirrored[fontId];
		// Case is decided before substitution, unlike in drawChars, so widths can differ from
		// drawn glyphs for substituted characters.
		boolean isUppercase = (convertedChar >= upperStart && convertedChar <= upperEnd);

		// Check if lowercase (but only if not mirrored)
		boolean isLowercase = false;
		if (!isUppercase && !isMirrored) {
			isLowercase = (convertedChar >= lowerStart && convertedChar <= lowerEnd);
		}

		// Apply glyph substitution if needed
		if (!isUppercase && !isLowercase) {
			for (int i = 0; i < substituteFrom.length; i++) {
				if (substituteFrom[i] == convertedChar) {
					convertedChar = substituteTo[i];
					break;
				}
			}
		}

		// Map to uppercase glyphs where needed
		if (isMirrored && ((convertedChar >= upperStart && convertedChar <= upperEnd) ||
				(convertedChar >= lowerStart && convertedChar <= lowerEnd) ||
				(lowerStart != 97 && convertedChar >= 'a' && convertedChar <= 'z'))) {
			// Font draws lowercase with uppercase glyphs
			convertedChar = toCaseVariant(convertedChar);
		} else if (lowerStart != 97 && convertedChar >= 'a' && convertedChar <= 'z') {
			// Non-mirrored but custom lowercase range
			convertedChar = toCaseVariant(convertedChar);
		}

		// Calculate glyph index based on character type
		if (convertedChar >= upperStart && convertedChar <= upperEnd) {
			// Uppercase range: 0 to upperRange
			glyphIndex = convertedChar - upperStart;
		} else if (convertedChar >= lowerStart && convertedChar <= lowerEnd) {
			// Lowercase range: (upperRange + 1) to (upperRange + 1 + lowerRange)
			glyphIndex = convertedChar - lowerStart + upperRange + 1;
			// In a mirrored font lowercase uses the uppercase block, so the index is moved back by
			// upperRange + 1.
			if (isMirrored) {
				// Adjust index for mirrored mode
				glyphIndex -= (upperRange + 1);
			}
		} else {
			// Handle space and special characters
			if (convertedChar == 32 || convertedChar == 160) {
				// Space character (regular or non-breaking)
				return spaceAdvance[fontId] + spacing[fontId];
			}

			// Check extra character mapping
			char[] extraCharArray = extraChars[fontId];
			int extraCharLen = extraCharArray.length;
			for (int i = 0; i < extraCharLen; i++) {
				if (extraCharArray[i] == convertedChar) {
					if (isMirrored) {
						glyphIndex = i + letterCount - lowerRange + 1;
					} else {
						// Special characters start after letters
						glyphIndex = i + letterCount + 2;
					}
					return glyphData[fontId][glyphIndex * 5 + 2] + spacing[fontId];
				}
			}

			// Fallback - use calculated glyphIndex
			return glyphData[fontId][glyphIndex * 5 + 2] + spacing[fontId];
		}

		// Return calculated width from glyphData
		return glyphData[fontId][glyphIndex * 5 + 2] + spacing[fontId];
	}

	public static final char toCaseVariant(char ch) {

		// Map lowercase to uppercase based on current ranges
		if (ch >= upperStart && ch <= upperEnd) {
			// Character is uppercase, return as is
			return ch;
		} else if (ch == 962) {
			// Special case: Greek final sigma (lowercase form)
			return 931; // Capital sigma
		} else {
			// Convert lowercase to uppercase by offsetting
			return (char) (ch + upperStart - lowerStart);
		}
	}

	public static final int getGlyphHeight(int fontId) {
		if (glyphHeight == null || fontId >= glyphHeight.length) {
			return -1;
		} else {
			return glyphHeight[fontId];
		}
	}
}
