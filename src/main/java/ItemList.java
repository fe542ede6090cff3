/*
 * Manages a scrollable menu screen made of UiItem rows, with an optional top image and title, two
 * soft-key labels and an animated selection marker. Rows are added with addAt, addItem, addEntry
 * or addIndexedEntry, where type-2 text is word-wrapped by wrapText into several type-1 rows.
 * resetSelection must run after rows change: fitVisible works out the window of rows that fit, and
 * a starting selection and the soft-key labels are chosen. onKey moves that window or sends the
 * chosen item to the listener, and paint draws the header, soft keys, scroll arrows and visible
 * rows. The static thread, display and marker fields are shared by every list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList implements Runnable {
	/**
	 * Shared by all lists, so only one repaint loop runs; paint starts it and clears it, and run
	 * polls it to know when to stop.
	 */
	public static Thread repaintThread;
	public GameBase listener;
	public static GameBase display;
	public static Sprite selectionMarker;
	/**
	 * While set, it blocks up/down navigation, the NUM5 fallback to leftItem and the right soft
	 * key.
	 */
	public boolean busy = false;
	/**
	 * Soft-key items; onKey falls back to them when the selected row does not take the key, and
	 * updateLabels reads their labels and icons.
	 */
	public UiItem leftItem;
	public UiItem rightItem;
	private String leftLabel;
	private String rightLabel;
	private Image leftIcon;
	private Image rightIcon;
	public int rowHeight = 20;
	public int originX = 0;
	/**
	 * Row offset applied in paint; fitVisible also subtracts it from the height the rows may fill.
	 */
	public int originY = 10;
	public final Vector items = new Vector();
	public UiItem selectedItem;
	public int selectedIndex = -1;
	public int firstVisible;
	/**
	 * Stays -1 until fitVisible first runs; firstVisible plus this count bounds the rows that
	 * paint draws.
	 */
	public int visibleCount = -1;
	public final int width;
	public int height;
	/**
	 * A positive value replaces height - originY in fitVisible; a negative value adds its
	 * magnitude, so the default -1 adds one pixel.
	 */
	public int heightOverride = -1;
	public boolean animated;
	public int topImageIndex = -1;
	public int titleIndex = -1;
	/**
	 * Bit 0x100 stops the selection from wrapping between the first and last row.
	 */
	public int flags;
	public final int mode;
	public boolean showTopHint;
	public boolean showBottomHint;
	/**
	 * Font ids that paint gives to type 0 and 8 rows: focusStyle for the selected index,
	 * normalStyle otherwise.
	 */
	public int normalStyle = 0;
	public int focusStyle = 1;
	public int padding = 0;

	/**
	 * Reduces height by the space the header takes, the same amounts paint translates by. Example:
	 * 320 tall, a 40-pixel image and 16-pixel glyphs leave 320 - 40 - 16 - 24 = 240.
	 */
	public ItemList(int width, int height, int topImageIndex, int titleIndex, int mode) {
		this.mode = mode;
		this.width = width;
		this.height = height;
		if (topImageIndex >= 0) {
			this.topImageIndex = topImageIndex;
			this.height -= GMIDlet.getImageHeight(topImageIndex);
		}
		if (titleIndex >= 0) {
			this.titleIndex = titleIndex;
			this.height -= BitmapFont.getGlyphHeight(0);
		}
		if (titleIndex >= 0 || topImageIndex >= 0) {
			this.height -= 24;
		}
		// Replaces the field default of 0 for every list.
		originX = 18;
	}

	public final void addAt(UiItem item, int action) {
		item.action = action;
		addItem(item);
	}

	public final void addItem(UiItem item) {
		items.addElement(item);
		// The back-reference lets an item reach the list that holds it.
		item.form = this;
	}

	/**
	 * Builds one row for any type but 2 (or for a null object) and returns it; type-2 text becomes
	 * wrapped type-1 rows and the result is null. Any object that is not a String or String[]
	 * makes the cast throw ClassCastException.
	 */
	public final UiItem addEntry(int i, Object obj) {
		if (i != 2 || obj == null) {
			UiItem entry = new UiItem(i, null, obj);
			items.addElement(entry);
			entry.form = this;
			return entry;
		}
		// type 2: text that is split at line breaks / semicolons and wrapped into rows
		if (obj instanceof String) {
			String text = (String) obj;
			int end = 0;
			int start;
			// The first split point is the first newline, or the first semicolon only when there
			// is no newline. Example: "A;B" gives segments "A" and "B".
			if ((end = text.indexOf("\n")) < 0 && (end = text.indexOf(";")) < 0) {
				end = text.length();
			}
			// Text starting with a separator, or empty text, becomes one unwrapped row.
			if (end == 0) {
				UiItem row = new UiItem(1, null, text);
				items.addElement(row);
			} else {
				for (start = 0; start < end;) {
					// Wrapped ten pixels narrower than the list in font 0; each line gets yPos 0
					// so rows stack with no gap.
					String as[] = wrapText(text.substring(start, end), width - 10, 0);
					for (int i3 = 0; i3 < as.length; i3++) {
						UiItem row = new UiItem(1, null, as[i3]);
						row.yPos = 0;
						items.addElement(row);
					}

					start = end + 1;
					if ((end = text.indexOf("\n", start)) < 0 && (end = text.indexOf(";", start)) < 0) {
						end = text.length();
					}
				}

			}
		} else {
			int k = ((String[]) obj).length;
			for (int l = 0; l < k; l++) {
				addEntry(2, ((String[]) obj)[l]);
			}

		}
		return null;
	}

	/**
	 * Unlike addEntry, text splits only at newlines and wraps to the full width. For type 2, the
	 * wrapped text of obj and of GameBase.strings[j] can both be added in one call.
	 */
	public final UiItem addIndexedEntry(int i, int j, Object obj) {
		if (i != 2) {
			UiItem entry;
			// An index of -1 means no string index, so the other UiItem constructor is used.
			if (j != -1) {
				entry = new UiItem(i, j, obj);
			} else {
				entry = new UiItem(i, null, obj);
			}
			items.addElement(entry);
			entry.form = this;
			return entry;
		}
		if (obj != null) {
			if (obj instanceof String) {
				String text = (String) obj;
				int k = 0;
				int l;
				if ((k = text.indexOf("\n")) < 0) {
					k = text.length();
				}
				for (l = 0; l < k;) {
					String as1[] = wrapText(text.substring(l, k), width, 0);
					for (int i3 = 0; i3 < as1.length; i3++) {
						items.addElement(new UiItem(1, null, as1[i3]));
					}

					l = k + 1;
					if ((k = text.indexOf("\n", l)) < 0) {
						k = text.length();
					}
				}

			} else {
				int i1 = ((String[]) obj).length;
				for (int j1 = 0; j1 < i1; j1++) {
					addIndexedEntry(2, -1, ((String[]) obj)[j1]);
				}

			}
		}
		// For type 2, j indexes GameBase.strings. With neither a valid j nor obj, the text
		// "Error!" is added instead.
		if (j >= 0) {
			String s = GameBase.strings[j];
			int i2 = 0;
			int j2;
			if ((i2 = s.indexOf("\n")) < 0) {
				i2 = s.length();
			}
			for (j2 = 0; j2 < i2;) {
				String as[] = wrapText(s.substring(j2, i2), width, 0);
				for (int k2 = 0; k2 < as.length; k2++) {
					items.addElement(new UiItem(1, null, as[k2]));
				}

				j2 = i2 + 1;
				if ((i2 = s.indexOf("\n", j2)) < 0) {
					i2 = s.length();
				}
			}

		} else if (obj == null) {
			addIndexedEntry(2, -1, "Error!");
		}
		return null;
	}

	/**
	 * Scrolls to the top and selects the first interactive row in the visible window. With none,
	 * the last visible row is chosen; with no visible rows, selectedIndex becomes -1 and
	 * selectedItem keeps its old value.
	 */
	public final void resetSelection() {
		firstVisible = 0;
		selectedIndex = -1;
		fitVisible();
		int i = Math.min(visibleCount, items.size());
		do {
			if (++selectedIndex >= i || ((UiItem) items.elementAt(selectedIndex)).isInteractive()) {
				break;
			}
		} while (true);
		// The scan ran past the window, so it falls back to the last visible row.
		if (selectedIndex == i) {
			selectedIndex = i - 1;
		}
		if (selectedIndex >= 0) {
			selectedItem = (UiItem) items.elementAt(selectedIndex);
		}
		updateLabels();
	}

	/**
	 * Counts the rows, starting at firstVisible, whose heights plus yPos gaps fit before the
	 * bottom margin. Example: height 240, originY 10, glyph 16, override -1: limit 230 - 25 + 1 =
	 * 206, so ten 20-pixel rows fit and the eleventh (220) stops the count.
	 */
	private void fitVisible() {
		int i = 0;
		int j = items.size();
		int k = height - originY;
		if (heightOverride > 0) {
			k = heightOverride;
		}
		// Keeps a glyph height plus 10 pixels clear at the bottom for the soft keys and arrows.
		int l = k - (BitmapFont.getGlyphHeight(0) - 1 + 10);
		if (heightOverride < 0) {
			l -= heightOverride;
		}
		int i1;
		for (i1 = firstVisible; i1 < j; i1++) {
			UiItem item = (UiItem) items.elementAt(i1);
			if ((i += item.getContentHeight() + item.yPos) > l) {
				break;
			}
		}

		visibleCount = i1 - firstVisible;
	}

	/**
	 * The bound is one row beyond the window on either side, so a single step can bring a new row
	 * into view, and the window then scrolls one row at a time with a refit after each. The scan
	 * can stop on a non-interactive row when it reaches the bound.
	 */
	private void moveSelection(boolean up) {
		if (items.size() == 0) {
			return;
		}
		if (up) {
			int i = Math.max(0, firstVisible - 1);
			// wraps around to the other end unless flag 0x100 is set
			if (selectedIndex == i && (flags & 0x100) == 0) {
				selectedIndex = items.size() - 1;
				selectedItem = (UiItem) items.elementAt(selectedIndex);
				// Uses the count from the old window to show the end of the list, then refits.
				firstVisible = items.size() - visibleCount;
				fitVisible();
				return;
			}
			do {
				if (selectedIndex <= i) {
					break;
				}
				selectedIndex--;
				if (((UiItem) items.elementAt(selectedIndex)).isInteractive()) {
					break;
				}
			} while (true);
			for (; selectedIndex < firstVisible; fitVisible()) {
				firstVisible--;
			}

		} else {
			// Example: firstVisible 0, visibleCount 10, selection 9: the bound is 10, so the
			// selection steps to 10 and the loop below raises firstVisible to 1.
			int j = Math.min(items.size() - 1, firstVisible + visibleCount);
			if (selectedIndex == j && (flags & 0x100) == 0) {
				selectedIndex = 0;
				selectedItem = (UiItem) items.elementAt(selectedIndex);
				firstVisible = 0;
				fitVisible();
				return;
			}
			do {
				if (selectedIndex >= j) {
					break;
				}
				selectedIndex++;
				if (((UiItem) items.elementAt(selectedIndex)).isInteractive()) {
					break;
				}
			} while (true);
			for (; selectedIndex >= firstVisible + visibleCount; fitVisible()) {
				firstVisible++;
			}

		}

		selectedItem = (UiItem) items.elementAt(selectedIndex);
		updateLabels();
	}

	/**
	 * The soft-key labels are rebuilt from the selected row and the two soft-key items; an icon
	 * from an item's selectedIndex takes priority, and otherwise iconFor picks one from the label
	 * text.
	 */
	public final void updateLabels() {
		leftLabel = null;
		rightLabel = null;
		leftIcon = null;
		rightIcon = null;
		if (selectedItem != null) {
			if (leftItem != null && leftItem.type == 4) {
				leftLabel = GameBase.strings[leftItem.labelId];
				leftIcon = (Image) leftItem.content;
			} else if (selectedItem.type == 0) {
				// Since && binds tighter than ||, this reads (not String, not UiItem and no
				// resourceIds) or labelId != -1.
				if (!(selectedItem.content instanceof String) && !(selectedItem.content instanceof UiItem)
						&& selectedItem.resourceIds == null || selectedItem.labelId != -1) {
					if (mode != 7) {
						leftLabel = GameBase.strings[16];
					}
				} else {
					leftLabel = GameBase.strings[15];
				}
			} else if (selectedItem.type == 8) {
				leftLabel = GameBase.strings[15];
			}
		}
		if (leftLabel == null) {
			leftLabel = labelOf(leftItem);
		}
		// A highlighted selected row hides the right soft key, and onKey then ignores key -7.
		if (rightLabel == null && (selectedItem == null || !selectedItem.highlighted)) {
			rightLabel = labelOf(rightItem);
		}
		if (leftItem != null && leftItem.selectedIndex >= 0) {
			leftIcon = GMIDlet.images[leftItem.selectedIndex];
		}
		if (rightItem != null && rightItem.selectedIndex >= 0) {
			rightIcon = GMIDlet.images[rightItem.selectedIndex];
		}
		if (leftIcon == null) {
			leftIcon = iconFor(leftLabel);
		}
		if (rightIcon == null) {
			rightIcon = iconFor(rightLabel);
		}
	}

	/**
	 * Matches the label against the strings of the current language, so labels built from other
	 * text get no icon.
	 */
	private Image iconFor(String s) {
		if (s != null) {
			if (s.equals(GameBase.strings[15]) || s.equals(GameBase.strings[23]) || s.equals(GameBase.strings[6])) {
				return GMIDlet.images[41];
			}
			if (s.equals(GameBase.strings[16])) {
				return GMIDlet.images[40];
			}
			if (s.equals(GameBase.strings[14])) {
				return GMIDlet.images[38];
			}
			if (s.equals(GameBase.strings[24])) {
				return GMIDlet.images[39];
			}
		}
		return null;
	}

	/**
	 * Only types 0 and 3 have a label; type 0 uses String content as is, and both types otherwise
	 * read the first resource id.
	 */
	private static String labelOf(UiItem item) {
		if (item != null) {
			if (item.type == 0) {
				if (item.content instanceof String) {
					return (String) item.content;
				} else {
					return GameBase.strings[item.resourceIds[0]];
				}
			}
			if (item.type == 3) {
				return GameBase.strings[item.resourceIds[0]];
			}
		}
		return null;
	}

	/**
	 * Key -2 or NUM8 moves down, and -1 or NUM2 moves up. The other keys go to the selected type 0
	 * or 8 row, and if it does not take them, to the soft keys. The item that ends up chosen is
	 * passed to the listener.
	 */
	public final void onKey(int i) {
		UiItem obj = null;
		if ((i == -2 || i == Canvas.KEY_NUM8) && !busy) {
			moveSelection(false);
			display.repaint();
		} else if ((i == -1 || i == Canvas.KEY_NUM2) && !busy) {
			moveSelection(true);
			display.repaint();
		} else if (selectedItem != null && (selectedItem.type == 0 || selectedItem.type == 8)) {
			if (i == -3 || i == -4 || i == 0 || i == -6 || i == -5 || i == Canvas.KEY_NUM5 || i == Canvas.KEY_NUM4
					|| i == Canvas.KEY_NUM6) {
				obj = selectedItem;
				// Left keys step the option index back and other keys step it forward, wrapping at
				// both ends. Example: three options at index 0 and key -3 gives -1, so index 2.
				// The changed row is also passed to the listener.
				if ((selectedItem.content instanceof Object[]) && selectedItem.type == 0) {
					if (i == -3 || i == Canvas.KEY_NUM4) {
						if (--selectedItem.index < 0) {
							selectedItem.index = ((Object[]) selectedItem.content).length - 1;
						}
					} else if (++selectedItem.index == ((Object[]) selectedItem.content).length) {
						selectedItem.index = 0;
					}
				} else if (selectedItem.resourceIds != null && selectedItem.resourceIds.length > 1
						&& selectedItem.type == 0) {
					if (i == -3 || i == Canvas.KEY_NUM4) {
						if (--selectedItem.index < 0) {
							selectedItem.index = selectedItem.resourceIds.length - 1;
						}
					} else if (++selectedItem.index >= selectedItem.resourceIds.length) {
						selectedItem.index = 0;
					}
				} else if (i == -3 || i == -4 || i == Canvas.KEY_NUM4 || i == Canvas.KEY_NUM6) {
					obj = null;
				}
			}
			display.repaint();
		}
		// NUM5 reaches the left soft key only when not busy, but -6, -5 and 0 reach it even then.
		if (obj == null && (i == -6 || i == -5 || i == 0 || !busy && i == Canvas.KEY_NUM5) && leftItem != null) {
			obj = leftItem;
		}
		if (obj == null && i == -7 && rightItem != null && !busy
				&& (selectedItem == null || !selectedItem.highlighted)) {
			obj = rightItem;
		}
		// Type 3 items open the list held in their content; the listener is told first, and no
		// sound plays.
		if (obj != null && obj.type == 3) {
			if (listener != null) {
				listener.handleAction(obj, this);
			}
			display.setScreen((ItemList) obj.content);
			obj = null;
		}
		if (obj != null) {
			if (listener != null) {
				listener.handleAction(obj, this);
			}
			AudioManager.playSound(102);
		}
	}

	/**
	 * The header and soft keys are drawn first, then the graphics are moved by the header size and
	 * by the origin. Items are drawn only from firstVisible, and no more than visibleCount of
	 * them.
	 */
	public final void paint(Graphics g) {
		// Clearing the shared field is what makes a running repaint loop end.
		if (animated) {
			if (repaintThread == null) {
				repaintThread = new Thread(this);
				repaintThread.start();
			}
		} else {
			repaintThread = null;
		}
		if (selectionMarker != null) {
			selectionMarker.step();
		}
		if (topImageIndex >= 0) {
			// Subtracting the current translation cancels it, so the image centres on the display,
			// not the list.
			GMIDlet.drawImageAt(topImageIndex, -g.getTranslateX() + (display.getWidth() >> 1), 24, Graphics.TOP | Graphics.HCENTER);
			g.translate(0, GMIDlet.getImageHeight(topImageIndex));
		}
		if (titleIndex >= 0) {
			g.setColor(0xff5900);
			BitmapFont.drawString(0, GameBase.strings[titleIndex], width >> 1, 28, Graphics.TOP | Graphics.HCENTER);
			g.translate(0, BitmapFont.getGlyphHeight(0));
		}
		// These translations match the amounts the constructor removed from height, so height - 1
		// is the bottom edge of this list.
		if (topImageIndex >= 0 || titleIndex >= 0) {
			g.translate(0, 24);
		}
		if (leftLabel != null || rightLabel != null) {
			int leftX = -g.getTranslateX() + 2;
			int rightX = -g.getTranslateX() + GameBase.screenWidth - 2;
			if (leftIcon != null) {
				// A TOP anchor at height - 1 - icon height puts the icon's bottom edge where a
				// BOTTOM-anchored label would sit.
				g.drawImage(leftIcon, leftX, height - 1 - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
			} else if (leftLabel != null) {
				BitmapFont.drawString(0, leftLabel, leftX, height - 1, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (rightIcon != null) {
				g.drawImage(rightIcon, rightX, height - 1 - rightIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);
			} else if (rightLabel != null) {
				BitmapFont.drawString(0, rightLabel, rightX, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		int centerX = width >> 1;
		boolean canScrollDown = hasItemsBelow();
		boolean canScrollUp = hasItemsAbove();
		if (canScrollDown || canScrollUp || showTopHint || showBottomHint) {
			Image arrows;
			int halfArrowWidth = (arrows = GMIDlet.images[5]).getWidth() >> 1;
			int arrowHeight = arrows.getHeight();
			int arrowY = height - (arrowHeight >> 1) - 10;
			if (canScrollDown) {
				// Example: arrow image 32 wide, so halfArrowWidth is 16; with both arrows, down is
				// drawn at centerX - 16 and up at centerX, and a lone arrow sits at centerX - 8.
				GMIDlet.drawGridCellAt(5, centerX + (canScrollUp ? -halfArrowWidth : -(halfArrowWidth >> 1)), arrowY, 2, 1, 1, 0);
			}
			if (canScrollUp) {
				GMIDlet.drawGridCellAt(5, centerX + (canScrollDown ? 0 : -(halfArrowWidth >> 1)), arrowY, 2, 1, 0, 0);
			}
		}
		g.translate(originX, originY);
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		int remaining = visibleCount;
		for (int i = firstVisible; i < items.size(); i++) {
			UiItem item = (UiItem) items.elementAt(i);
			boolean focused = selectedItem != null && item == selectedItem
					&& (selectedItem.type == 0 || selectedItem.type == 8);
			if (selectionMarker != null && focused) {
				// Cancels the horizontal translation and shifts 6 more pixels left, so the marker
				// is placed from the screen edge and not from originX.
				int shift = g.getTranslateX() + 6;
				g.translate(-shift, 0);
				// Centres the marker on the selected row's content, moved down half a glyph plus
				// one when the row has a label.
				int markerY = selectedItem.yPos + (selectedItem.getContentHeight() >> 1);
				if (selectedItem.labelId != -1) {
					markerY += (BitmapFont.getGlyphHeight(item.fontId) >> 1) + 1;
				}
				selectionMarker.draw(18 - selectionMarker.getLeftBound(), markerY);
				g.translate(shift, 0);
			}
			if (item.type == 0 || item.type == 8) {
				if (i == selectedIndex) {
					item.fontId = focusStyle;
				} else {
					item.fontId = normalStyle;
				}
			}
			// Resets the clip to the whole display in translated coordinates before each row
			// draws.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
			display.paintOverlay(g, rowHeight, this, item, focused);
			item.paint(g, rowHeight);
			if (--remaining == 0) {
				break;
			}
		}

	}

	// Splits text into lines no wider than maxWidth in the given font; '|' acts as a line break.
	public static final String[] wrapText(String s, int maxWidth, int fontId) {
		// For Greek the ';' is the question mark, so '?' is swapped for it; a missing language
		// table is ignored.
		try {
			if ("el".equals(GameBase.languages[GameBase.languageIndex])) {
				s = s.replace('?', ';');
			}
		} catch (Exception ignored) {
		}

		// A word runs up to and includes the earliest break character, and its width is measured
		// trimmed, plus one space width if it had whitespace. A word that does not fit starts a
		// new line. One wider than maxWidth alone is cut by characters. Example with 6-pixel
		// glyphs and width 40: "Hello world" gives "Hello" and "world".
		String rest = s.replace('|', '\n');
		int lineWidth = 0;
		int lineCount = 0;
		String line = "";
		String result = "";
		while (rest != null && rest.length() > 0) {
			int breakAt = rest.length();
			for (int k = 0; k < breakChars.length; k++) {
				int pos;
				if ((pos = rest.indexOf(breakChars[k])) < breakAt && pos != -1) {
					breakAt = pos;
				}
			}

			String word;
			if (breakAt == rest.length()) {
				word = rest.substring(0, breakAt);
				rest = "";
			} else {
				word = rest.substring(0, breakAt + 1);
				rest = rest.substring(breakAt + 1, rest.length());
			}
			int wordWidth;
			if (word.length() <= 1) {
				wordWidth = BitmapFont.stringWidth(fontId, word);
			} else {
				wordWidth = BitmapFont.stringWidth(fontId, word.trim());
			}
			int spaceWidth = 0;
			if (word.trim().length() != word.length()) {
				spaceWidth = BitmapFont.stringWidth(fontId, " ");
			}
			// A line holding a newline is complete, so the next word always starts a new line.
			if (lineWidth + wordWidth + spaceWidth < maxWidth - 1 && line.indexOf('\n') == -1) {
				line = line + word;
				lineWidth += wordWidth + spaceWidth;
			} else {
				int charIndex = 0;
				if (wordWidth > maxWidth) {
					// the word alone is too wide: break it up by characters
					while (true) {
						if (charIndex >= word.length()) {
							break;
						}
						// Characters are added while they fit; when one does not, all but the last
						// character that fit are moved onto the line, one being held back.
						if (lineWidth + BitmapFont.charWidth(fontId, word.charAt(charIndex)) < maxWidth) {
							lineWidth += BitmapFont.charWidth(fontId, word.charAt(charIndex));
							charIndex++;
							continue;
						}
						if (charIndex > 1) {
							line = line + word.substring(0, charIndex - 1);
							word = word.substring(charIndex - 1, word.length());
							wordWidth = BitmapFont.stringWidth(fontId, word.trim());
						}
						// If the rest of the word now fits, the line is flushed and the word
						// starts the next one; otherwise the line is flushed and the rest is
						// scanned again.
						if (wordWidth < maxWidth) {
							if (line.indexOf('\n') == 0) {
								lineCount++;
							}
							result = result + line;
							if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
								result = result + '\n';
							}
							line = word;
							lineWidth = wordWidth + spaceWidth;
							lineCount++;
							break;
						}
						if (line.indexOf('\n') == 0) {
							lineCount++;
						}
						result = result + line;
						if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
							result = result + '\n';
						}
						line = "";
						lineCount++;
						lineWidth = 0;
						charIndex = 0;
					}
				} else {
					if (line.length() > 0) {
						result = result + line;
						// A line that already ends in its newline break character, or a word that
						// starts with one, supplies the separator, so none is added.
						if (line.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
							result = result + '\n';
						}
						if (word.indexOf('\n') != 0 || rest.indexOf('\n') == 0 && word.indexOf('\n') == 0
								|| line.indexOf('\n') != -1) {
							lineCount++;
						}
					}
					line = word;
					lineWidth = wordWidth + spaceWidth;
				}
			}
			// Flushes the last line once the input is used up.
			if (rest.length() == 0 && word.length() > 0) {
				result = result + line;
			}
		}

		// lineCount counts the separators written, so the array holds one more slot than that;
		// each piece is trimmed of the spaces and break characters it carried.
		String lines[] = new String[lineCount + 1];
		int newline = 0;
		for (int part = 0; newline != -1 && part < lines.length; part++) {
			String piece;
			if ((newline = result.indexOf("\n")) == -1) {
				piece = result.substring(0, result.length());
			} else {
				piece = result.substring(0, newline);
			}
			lines[part] = piece.trim();
			if (newline >= result.length() || newline == -1) {
				break;
			}
			result = result.substring(newline + 1, result.length());
		}

		return lines;
	}

	public final boolean hasItemsAbove() {
		return firstVisible > 0;
	}

	/**
	 * True while the window ends before the last row, which shows the down arrow.
	 */
	public final boolean hasItemsBelow() {
		return firstVisible + visibleCount < items.size();
	}

	/**
	 * Exits when paint() clears or replaces the shared repaintThread field. The check after
	 * sleeping avoids one extra repaint.
	 */
	public final void run() {
		// Sleeps 100 ms per pass, so an animated list repaints about ten times a second.
		while (repaintThread == Thread.currentThread()) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ie) {
			}
			if (repaintThread != Thread.currentThread()) {
				return;
			}
			display.repaint();
		}
	}

	/**
	 * A word may end after any of these characters, and that character stays with it; the earliest
	 * one found in the text wins, so their order here does not matter.
	 */
	private static char breakChars[] = { '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!' };
}
