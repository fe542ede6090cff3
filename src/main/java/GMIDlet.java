/*
 * Serves as the MIDlet entry point and holds the static state shared by the game's drawing and
 * loading code: the graphics context, an image table with a parallel table of flag shorts, and
 * glyph widths. On its first start it configures audio, gets the display and starts a full-screen
 * game canvas. A pause forwards to that canvas's hideNotify, and a destroy sets the canvas's
 * threadState to -1. The loaders read length-prefixed image data from a stream. readFrame builds
 * animation frames by patching bytes of one base image. The draw helpers cut cells from grid
 * sheets to draw glyphs and numbers right to left.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet
{
	/**
	 * The draw helpers use this directly, so it must be assigned before any of them is called.
	 */
	public static Graphics graphics;
	public static Display display;
	public static Image[] images;
	/**
	 * Parallel to images, filled by readFrame: the low byte holds the frame count, bits 8 and up
	 * mark decoded frame indices, and 128 is set when the type byte has bit 4.
	 */
	public static short[] imageFlags;
	public static GMIDlet instance;
	public static GameBase gameView;
	/**
	 * When true, readFrame stores only the frame count and the 128 bit, without the frame bits.
	 */
	public static boolean skipFlags = false;
	/**
	 * Indexed by charset >> 3, so image ids 8 to 15 share entry 1.
	 */
	public static int[] glyphWidths;
	
	public GMIDlet()
	{
		instance = this;
	}
	
	public final void startApp() throws MIDletStateChangeException
	{
		// The null check limits setup to the first start, so a resume after pauseApp builds
		// nothing new.
		if(display == null)
		{
			AudioManager.configureForDevice();
			display = Display.getDisplay(this);
			initView();
		}
	}
	
	public final void initView()
	{
		gameView = new GameCanvas(this);
		
		gameView.setFullScreenMode(true);
		// run() makes the canvas current (its state 1); setting it here too would, on a host
		// whose getCurrent() lags, post a second hide after the show and stall the worker.
		gameView.start();
	}
	
	public final void pauseApp()
	{
		if(gameView != null)
		{
			gameView.hideNotify();
		}
	}
	
	public final void destroyApp(boolean unconditional)
	{
		stopGame();
	}
	
	public final void stopGame()
	{
		gameView.threadState = -1;
	}
	
	public static final void allocateImages(int iNumImages)
	{
		// Both arrays are sized together, and any images loaded before are dropped.
		images = new Image[iNumImages];
		imageFlags = new short[images.length];
	}
	
	public static final int getImageWidth(int iImageId)
	{
		return images[iImageId].getWidth();
	}
	
	public static final int getImageHeight(int iImageId)
	{
		return images[iImageId].getHeight();
	}
	
	/**
	 * Reads a single frame or a group of frames contained in an animation from an
	 * input stream.
	 * @param in input stream to read from
	 * @param[in,out] aImages target array to store images in
	 * @param[in,out] aFlags target array to store image flags in
	 * @param iFirstImage starting offset within images array
	 * @param iFrameToRead which frame index to read (negative for all frames)
	 * @param bUseFirstImage whether to append frame images to iFirstImage offset
	 * @exception IOException
	 */
	public static final void readFrame(DataInputStream in, Image[] aImages, short[] aFlags, int iFirstImage, int iFrameToRead, boolean bUseFirstImage) throws IOException
	{
		byte[] abFrameData;
		short iFrameCount = 0;
		
		// Stream layout: type byte, data length short, data bytes, then for multi-frame records a
		// frame count short and one patch list for each frame after frame 0.
		final byte iFrameType = in.readByte();
		final short iFrameDataLen = in.readShort();
		// Type bit 2 clear means a single frame, so any requested frame index becomes 0.
		boolean bIsSingleFrame = (iFrameType & 2) == 0;
		short riSelectedVariants = 0;
		
		if(bIsSingleFrame)
		{
			iFrameToRead = 0;
		}
		
		// A zero length returns before any frame count is read, and the flags are left untouched.
		if(iFrameDataLen == 0)
		{
			return;
		}
		
		abFrameData = new byte[iFrameDataLen];
		in.readFully(abFrameData);
		
		iFrameCount = 1;
		if(!bIsSingleFrame)
		{
			iFrameCount = in.readShort();
		}
		
		// ---------- decodes all animation frames from the beginning -----------
		if(iFrameToRead < 0)
		{
			int iDestinationImageIndex = iFirstImage;
			
			byte[] abVariantData = new byte[iFrameDataLen];
			
			for(int iCurFrame = 0; iCurFrame < iFrameCount; ++iCurFrame)
			{
				// This parses as 1 << (8 + iCurFrame), so frame 3 sets bit 11; frames past 7 leave
				// no bit once the value is narrowed to short.
				riSelectedVariants |= (1 << 8 + iCurFrame);
				
				// Each variant restarts from the base data, so patches apply to frame 0 and do not
				// add up across frames.
				System.arraycopy(abFrameData, 0, abVariantData, 0, abFrameData.length);
				
				if(iCurFrame > 0)
				{
					// The patch count is an unsigned byte from 1 to 255, or 0 followed by a short
					// count. Each patch is a short offset plus a byte value, which is why skips
					// use count * 3.
					int iColorChangeCount = toUnsigned(in.readByte());
					if(iColorChangeCount == 0) {
						iColorChangeCount = in.readShort();
					}
					
					for(int iCurColorChange = 0; iCurColorChange < iColorChangeCount; ++iCurColorChange)
					{
						abVariantData[in.readShort()] = in.readByte();
					}
				}
				
				// An existing image is kept, but its patches were still consumed above, so the
				// stream stays aligned.
				if(aImages[iDestinationImageIndex] == null)
				{
					aImages[iDestinationImageIndex] = Image.createImage(abVariantData, 0, abVariantData.length);
					try
					{
						Thread.sleep(50L);
					}
					catch(InterruptedException e)
					{
						// ignored
					}
				}
				
				++iDestinationImageIndex;
			}
		}
		// --------------------------------------------------------------
		else {
			// ------------ applies byte changes of the single selected frame ------------
			int iCurFrame = 0;
			if(iFrameToRead > 0)
			{
				// Frame 0 has no patch list, so skipping starts at frame 1. With iFrameToRead 3,
				// frames 1 and 2 are skipped, frame 3 is applied, and iCurFrame ends at 3.
				while(++iCurFrame < iFrameToRead)
				{
					int iFrameColorChangeCount = toUnsigned(in.readByte());
					if(iFrameColorChangeCount == 0) {
						iFrameColorChangeCount = in.readShort();
					}
					in.skipBytes(iFrameColorChangeCount * 3);
				}
				
				int iColorChangeCount = toUnsigned(in.readByte());
				if(iColorChangeCount == 0) {
					iColorChangeCount = in.readShort();
				}
				
				for(int iCurColorChange = 0; iCurColorChange < iColorChangeCount; ++iCurColorChange) {
					abFrameData[in.readShort()] = in.readByte();
				}
			}
			// --------------------------------------------------------------
			
			riSelectedVariants = (short)(riSelectedVariants | (1 << 8 + iFrameToRead));
			
			// ---------------- creates and stores frame image ----------------
			final int iDestinationImageIndex = iFirstImage + (bUseFirstImage ? iFrameToRead : 0);
			// The two branches reduce to aImages[iDestinationImageIndex] != null, since that index
			// equals iFirstImage when bUseFirstImage is false.
			if(!bUseFirstImage && aImages[iFirstImage] != null || bUseFirstImage && aImages[iDestinationImageIndex] != null)
			{
				// image already created - not changing
			}
			else {
				Image frameImage = Image.createImage(abFrameData, 0, abFrameData.length);
				
				try
				{
					Thread.sleep(50L);
				}
				catch(InterruptedException e)
				{
					// ignored
				}
				
				if(!bUseFirstImage)
				{
					aImages[iFirstImage] = frameImage;
				}
				else {
					aImages[iDestinationImageIndex] = frameImage;
				}
			}
			// --------------------------------------------------------------
			
			while(++iCurFrame < iFrameCount)
			{
				int iFrameColorChangeCount = toUnsigned(in.readByte());
				if(iFrameColorChangeCount == 0) {
					iFrameColorChangeCount = in.readShort();
				}
				in.skipBytes(iFrameColorChangeCount * 3);
			}
		}
		
		// Flags go only to iFirstImage and are overwritten on each call.
		aFlags[iFirstImage] = (short)(byte)iFrameCount;
		if(!skipFlags)
		{
			aFlags[iFirstImage] |= riSelectedVariants;
		}
		
		if((iFrameType & 4) != 0)
		{
			aFlags[iFirstImage] |= 128;
		}
	}
	
	/**
	 * Reads an image from stream, the length of its data block given by a leading two-byte value.
	 * @param in input stream
	 * @exception IOException
	 */
	public static final Image readImage(DataInputStream in) throws IOException
	{
		// Unlike readImageAt, no type byte comes before the length.
		final short iFrameDataLen = in.readShort();
		final byte[] abFrameData;
		abFrameData = new byte[iFrameDataLen];
		in.readFully(abFrameData);
		return Image.createImage(abFrameData, 0, iFrameDataLen);
	}
	
	public static final Image readImageAt(DataInputStream in, int iIndex) throws IOException
	{
		Image image = null;
		// A negative index loads the image without touching the table.
		if(iIndex >= 0)
		{
			images[iIndex] = null;
		}
		
		// The type byte is read and discarded to keep the stream aligned.
		in.readByte();
		
		final short iFrameDataLen = in.readShort();
		// A zero or negative length returns null and leaves the slot cleared.
		if(iFrameDataLen > 0)
		{
			final byte[] abFrameData;
			abFrameData = new byte[iFrameDataLen];
			in.readFully(abFrameData, 0, iFrameDataLen);
			image = Image.createImage(abFrameData, 0, iFrameDataLen);
			try
			{
				Thread.sleep(50L);
			}
			catch(InterruptedException e)
			{
				// ignored
			}
			
			if(iIndex >= 0)
			{
				images[iIndex] = image;
			}
		}
		
		return image;
	}
	
	public static final void drawImage(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}
	
	public static final void drawImageAt(int i, int x, int y, int anchor)
	{
		graphics.drawImage(images[i], x, y, anchor);
	}
	
	public static final void drawGridCellAt(int i, int x, int y, int numX, int numY, int cellX, int cellY)
	{
		drawGridCell(images[i], x, y, numX, numY, cellX, cellY);
	}
	
	public static final void drawGridCell(Image image, int x, int y, int numX, int numY, int cellX, int cellY)
	{
		// For example, a 120-pixel sheet with numX 12 gives 10-pixel cells, so cellX 3 starts at x
		// 30.
		final int iFrameWidth = image.getWidth() / numX;
		final int iFrameHeight = image.getHeight() / numY;
		graphics.drawRegion(image, cellX * iFrameWidth, cellY * iFrameHeight, iFrameWidth, iFrameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static final int drawGlyph(int charset, int x, int y, int row)
	{
		// x is the right edge; the glyph occupies the width before it, and the return value leaves
		// a one-pixel gap for the next glyph to the left.
		x -= glyphWidths[charset >> 3];
		drawGridCellAt(charset, x, y, 12, 1, row, 0);
		return x - 1;
	}
	
	/**
	 * Digits are drawn least significant first, moving left; cell 10 is the blank. For iMax 42 and
	 * iLength 4 without padding, the cells are 2, 4, 10, 10, and a value of 0 still shows one 0.
	 */
	public static final int drawNumber(int charset, int iMax, int iLength, int x, int y, boolean padleadzeros)
	{
		final int width = glyphWidths[charset >> 3];
		x -= width;
		for(int i = 0; i < iLength; ++i)
		{
			int at = 10;
			if(iMax > 0)
			{
				at = iMax % 10;
			}
			else if(iMax == 0 && (padleadzeros || i == 0))
			{
				at = 0;
			}
			drawGridCellAt(charset, x, y, 12, 1, at, 0);
			x -= width + 1;
			iMax /= 10;
		}
		// This is one pixel left of the leftmost cell, matching drawGlyph's return.
		return x + width;
	}
	
	public static final int toUnsigned(byte b)
	{
		return b & 255;
	}
	
	public static final void vibrate()
	{
		// check for vibration flag
		if(GameBase.getSaved(0) == 1)
		{
			// The vibration lasts 300 ms.
			Display.getDisplay(instance).vibrate(300);
		}
	}
	
	public static final String[] readStringArray(DataInputStream in) throws IOException
	{
		// A short count comes first, then that many readUTF strings.
		final short iCount = in.readShort();
		final String[] strings = new String[iCount];
		for(int i = 0; i < iCount; ++i)
		{
			strings[i] = in.readUTF();
		}
		return strings;
	}
}
