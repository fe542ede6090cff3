import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renderable list item. Each item paints itself according to its {@link #type} and reports its height for layout.
 */
public final class UiItem {
	
	public int selectedIndex = -1;
	
	public boolean highlighted;

	/** Pixel offsets for positioning */
	public int xOffset, yPos = 2;

	/** Type identifier determining rendering behavior */
	public int type;

	/** Content data that varies by type (String, Image, Sprite, etc.) */
	public Object content;

	/** String table ids of the text */
	public int[] resourceIds = null;

	/** String table id of a label drawn above the content, -1 for none */
	public int labelId;

	/** Owning list; supplies the label font and the animation flag */
	public ItemList form;

	/** Selected entry of array content; for type 9 the x offset of the second column */
	public int index;

	/** Font index for text rendering */
	public int fontId;

	/** Action id handed to the list's listener */
	public int action;

	public UiItem(int type, int[] resourceIds, Object content) {

		this.type = type;
		this.resourceIds = resourceIds;
		this.content = content;
		labelId = -1;
		initType(type);
	}

	public UiItem(int type, int resourceId, Object content) {
		
		this.type = type;

		// Single resource ID becomes array of one
		if (resourceId >= 0) {
			resourceIds = new int[1];
			resourceIds[0] = resourceId;
		}

		this.content = content;
		labelId = -1;
		initType(type);
	}

	public UiItem(int type, int resourceId) {

		this.type = type;

		// Single resource ID becomes array of one
		if (resourceId >= 0) {
			resourceIds = new int[1];
			resourceIds[0] = resourceId;
		}

		content = null;
		labelId = -1;
		initType(type);
	}

	/**
	 * Initialize type-specific state.
	 */
	private void initType(int type) {
		switch (type) {
			case 0: // TEXT
				fontId = 0;
				break;

			case 6: // SPRITE
				((Sprite) content).activate();
				((Sprite) content).visible = true;
				fontId = 0;
				break;

			default:
				fontId = 0;
				break;
		}
	}

	/**
	 * Paints the item at the current translation and moves the translation below it.
	 * Renders the label and content based on type.
	 * Sprites are stepped when the owning list is animated.
	 */
	public final void paint(Graphics g, int anchor) {
		
		int labelH;
		int j;

		labelH = 0;

		// Paint label above content if present
		if (labelId != -1) {
			// The label uses the list's padding value as its font id, with 2 pixels of gap below
			// it.
			labelH = BitmapFont.getGlyphHeight(form.padding) + 2;

			if (GameBase.strings != null && GameBase.strings[labelId] != null)
				BitmapFont.drawString(form.padding, GameBase.strings[labelId], 0, yPos, anchor);

			// The label height is undone in the final translate, so the overall offset stays at
			// yPos plus the content height.
			g.translate(0, labelH);
		}

		// Paint content based on type
		if (content != null) {
			
			switch (type) {
				case 0: // TEXT - String content
					j = xOffset;
					if (content instanceof String) {
						BitmapFont.drawString(fontId, (String) content, j, yPos, anchor);
					} else if (content instanceof String[]) {
						BitmapFont.drawString(fontId, ((String[]) content)[index], j, yPos, anchor);
					} else if (content instanceof UiItem) {
						((UiItem) content).paint(g, anchor);
					} else if (content instanceof Image) {
						GMIDlet.drawImage((Image) content, 0, yPos, anchor);
					} else if (content instanceof UiItem[]) {
						((UiItem[]) content)[index].paint(g, anchor);
					}
					break;

				case 1: // HEADER
					BitmapFont.drawString(fontId, (String) content, xOffset, yPos, anchor);
					break;

				case 4: // IMAGE
					if (content instanceof byte[]) {
						if (((byte[]) content).length == 2) {
							GMIDlet.drawImageAt(((byte[]) content)[0], 0, yPos, ((byte[]) content)[1]);
						} else {
							// Grid cell, shifted left by the first resource id
							j = 0;
							if (resourceIds != null)
								j = resourceIds[0];
							GMIDlet.drawGridCellAt(((byte[]) content)[0], -j, yPos, ((byte[]) content)[1],
									((byte[]) content)[2], ((byte[]) content)[3], ((byte[]) content)[4]);
						}
					} else if (content instanceof Image) {
						GMIDlet.drawImage((Image) content, 0, yPos, anchor);
					}
					break;

				case 5: // PROGRESS_BAR and variants
					g.setColor(14737632);

					byte progress = ((byte[]) content)[0];
					if (((byte[]) content).length == 3) {
						// Simple progress bar (no marker)
						g.fillRect(-(((byte[]) content)[1] >> 1), yPos,
								((byte[]) content)[1] * Math.min(progress, 100) / 100, ((byte[]) content)[2]);
					} else {
						// Moving marker bar
						j = ((byte[]) content)[1] >> 2;
						// The marker is a quarter of the bar width and moves from the left end to
						// the right end as progress goes from 0 to 100.
						g.fillRect((((byte[]) content)[1] - j) * progress / 100 - (((byte[]) content)[1] >> 1), yPos, j,
								((byte[]) content)[2]);

						// Advance marker position
						((byte[]) content)[0] = (byte) ((progress + ((byte[]) content)[3]) % 101);
					}

					g.setColor(16770816);
					g.drawRect(-(((byte[]) content)[1] >> 1), yPos, ((byte[]) content)[1], ((byte[]) content)[2]);
					break;

				case 6:
				{
					if (form.animated) {
						((Sprite) content).step();
					}
					((Sprite) content).draw(0, yPos);
					break;
				}

				case 8: // MULTILINE_TEXT - String array
				{
					int lineY = yPos;
					int lineH = BitmapFont.getGlyphHeight(fontId) + 2;
					for (int line = 0; line < ((String[]) content).length; line++) {
						BitmapFont.drawString(fontId, ((String[]) content)[line], xOffset, lineY, anchor);
						lineY += lineH;
					}
					break;
				}

				case 9: // MENU_ITEM - two-column text (label + value/action)
				{
					String[] strArray = (String[]) content;
					BitmapFont.drawString(fontId, strArray[0], xOffset, yPos, Graphics.TOP | Graphics.LEFT);
					// The value is right-aligned, so it ends at xOffset + index.
					BitmapFont.drawString(fontId, strArray[1], xOffset + index, yPos, Graphics.TOP | Graphics.RIGHT);
				}
					break;

			}

			// For TEXT type with UiItem content, return early: a nested item already moved the
			// translation itself, so skipping here keeps it from being moved twice.
			if (type == 0 && (content instanceof UiItem || content instanceof UiItem[])) {
				return;
			}
		}

		// Text from the string table
		if (resourceIds != null) {
			switch (type) {
				case 0: // TEXT
					// With several ids the entry at index is shown, but only while the string
					// table is loaded; a single id is used without that check.
					if (resourceIds.length > 1 && index < resourceIds.length) {
						if (GameBase.strings != null)
							BitmapFont.drawString(fontId, GameBase.strings[resourceIds[index]], xOffset, yPos,
									anchor);
					} else
						BitmapFont.drawString(fontId, GameBase.strings[resourceIds[0]], xOffset, yPos, anchor);
					break;
				case 1: // HEADER - simple text
					BitmapFont.drawString(fontId, GameBase.strings[resourceIds[0]], xOffset, yPos, anchor);
					break;
				case 8: // MULTILINE_TEXT - one line for each id
					j = 0;
					int k = BitmapFont.getGlyphHeight(fontId) + 2;
					for (int line = 0; line < resourceIds.length; line++) {
						BitmapFont.drawString(fontId, GameBase.strings[resourceIds[line]], xOffset, yPos + j, anchor);

						j += k;
					}
			}
		}

		// Translate down to account for item height
		g.translate(0, (yPos + getContentHeight() - labelH));
	}

	/**
	 * Whether this item is selectable: types 0, 3 and 8.
	 */
	public final boolean isInteractive() {
		
		return type == 3 || type == 0 || type == 8;
	}

	/**
	 * Calculate total pixel height of this item.
	 * Accounts for the label and content-specific height.
	 */
	public final int getContentHeight() {
		
		int extra = 0;

		// Add label height and spacing
		if (labelId != -1) {
			extra = BitmapFont.getGlyphHeight(form.padding) + 2;
		}

		// If has dynamic content, calculate from it
		if (content != null) {
			switch (type) {
				case 0: // TEXT
					if (content instanceof UiItem) {
						return extra + ((UiItem) content).getContentHeight();
					} else if (content instanceof UiItem[]) {
						return extra + ((UiItem[]) content)[index].getContentHeight();
					} else if (content instanceof Image) {
						return extra + ((Image) content).getHeight();
					}
					return extra + BitmapFont.getGlyphHeight(fontId);

				case 1: // HEADER
				case 9:
					if (content instanceof UiItem) {
						return extra + ((UiItem) content).getContentHeight();
					}
					if (content instanceof UiItem[]) {
						return extra + ((UiItem[]) content)[index].getContentHeight();
					}
					return extra + BitmapFont.getGlyphHeight(fontId);

				case 4: // IMAGE
					if (content instanceof byte[]) {
						if (((byte[]) content).length == 2) {
							return extra + GMIDlet.getImageHeight(((byte[]) content)[0]);
						} else {
							// Image height divided by the cell count in [2]
							return extra + GMIDlet.getImageHeight(((byte[]) content)[0]) / ((byte[]) content)[2];
						}
					} else if (content instanceof Image) {
						return extra + ((Image) content).getHeight();
					}
					// Unreachable for byte[] content; other content types would throw on this
					// cast.
					return extra + ((byte[]) content)[2];
				case 6:
				{
					return extra + ((Sprite) content).getTopBound() + ((Sprite) content).getBottomBound();
				}

				case 5: // PROGRESS_BAR
					return extra + ((byte[]) content)[2];

				case 8: // MULTILINE_TEXT - array of strings
					return extra + ((String[]) content).length * (BitmapFont.getGlyphHeight(fontId) + 2);

			}
		}

		// Otherwise use the string table ids
		if (resourceIds != null) {
			switch (type) {
				case 0:
				case 1:
					return extra + BitmapFont.getGlyphHeight(fontId);
				case 8: // MULTILINE_TEXT from resources
					// Each id counts as one line with a 2-pixel gap, matching the spacing used
					// when drawing multiline text.
					return extra + resourceIds.length * (BitmapFont.getGlyphHeight(fontId) + 2);
			}
		}

		return extra;
	}
}
