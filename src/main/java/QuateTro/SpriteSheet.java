/*
 * Parses packed sprite-sheet bytes into per-frame source rectangles, sequence tables and blocks.
 * It keeps one parsed sheet per id in a static cache, where the id is the data's first byte.
 * getSheet is the entry point: it grows the cache when needed and parses a sheet only the first
 * time its id is seen. drawFrame looks up a frame's source position and size and hands them to
 * drawClipped, which trims the rectangle and draws the actor's image so that only that region
 * shows. After releaseCache the cache is null, so initCache has to run before getSheet is called
 * again.
 */
package QuateTro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprites class. Parses sprite sheet data and holds onto the
 * relevant variables until releaseCache() is invoked. Note that the cache only
 * grows...
 * 
 *
 */
final class SpriteSheet
{
    /**
     * Slot i holds the sheet whose data starts with id byte i.
     */
    static SpriteSheet[] cache = new SpriteSheet[95];
    int sheetIndex;
    short frameCount;
    short sequenceCount;
    short blockCount;
    byte[] frameInfo;
    byte[] frameRects;
    byte[] sequenceInfo;
    byte[][] sequenceFrames;
    byte[][] blocks;

    private SpriteSheet()
    {
    }

    static SpriteSheet getSheet(byte[] sheetData)
    {
        int index;
        // Grows to double, or to index + 1 when that is larger, so cache[index] exists.
        if ((index = sheetData[0] & 0xff) >= cache.length)
        {
            int capacity = cache.length << 1; /* doubles the capacity */
			// Example: with 95 slots and id 200, doubling gives 190, which is still too small, so
			// the capacity becomes 201.
			if (index >= capacity)
			{
				capacity = index + 1;
			}
			SpriteSheet[] newCache = new SpriteSheet[capacity];
			System.arraycopy(cache, 0, newCache, 0, cache.length);
			cache = newCache;
		}
		// Data whose first byte matches an already cached id is not parsed again; the earlier
		// sheet is returned.
		if (cache[index] == null)
		{
			cache[index] = new SpriteSheet();
			cache[index].load(sheetData); /* reads and loads sprite data */
		}
		return cache[index];
	}

	/**
	 * Mode bit 0 mirrors horizontally and bit 1 vertically. On a mirrored axis, trimming the left
	 * or top edge does not move the source origin, because that coordinate is recomputed from the
	 * far image edge below.
	 */
	private static void drawClipped(Actor pActor, int x, int y, int srcX, int srcY, int width, int height, int mode, Graphics g)
	{
		if (x < 0)
		{
			if ((width += x) <= 0)
			{
				return;
			}
			if ((mode & 1) == 0)
			{
				srcX -= x;
			}
			x = 0;
		}
		if (y < 0)
		{
			if ((height += y) <= 0)
			{
				return;
			}
			if ((mode & 2) == 0)
			{
				srcY -= y;
			}
			y = 0;
		}
		// While drawing the compass, the current clip is saved in Game.clipRectB and intersected
		// with the sprite rectangle, and an empty result skips the draw; otherwise the clip is
		// simply replaced.
		if (Game.drawingCompass)
		{
			Game.clipRectB[0] = g.getClipX();
			Game.clipRectB[1] = g.getClipY();
			Game.clipRectB[2] = g.getClipWidth();
			Game.clipRectB[3] = g.getClipHeight();
			int right = x + width;
			int bottom = y + height;
			int clipRight = Game.clipRectB[0] + Game.clipRectB[2];
			int clipBottom = Game.clipRectB[1] + Game.clipRectB[3];
			int left = x > Game.clipRectB[0] ? x : Game.clipRectB[0];
			int top = y > Game.clipRectB[1] ? y : Game.clipRectB[1];
			int newRight = right < clipRight ? right : clipRight;
			int newBottom = bottom < clipBottom ? bottom : clipBottom;
			g.setClip(left, top, newRight - left, newBottom - top);
			if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0)
			{
				return;
			}
		}
		else
		{
			g.setClip(x, y, width, height);
		}
		Image img = pActor.getFrame(mode & 0xf);
		if ((mode & 1) != 0)
		{
			// A mirrored source x is counted from the right edge: image width 64, srcX 8 and width
			// 16 give 40.
			srcX = img.getWidth() - srcX - width;
		}
		if ((mode & 2) != 0)
		{
			srcY = img.getHeight() - srcY - height;
		}
		// The whole image is drawn with anchor 20 (TOP|LEFT), shifted back by the source origin,
		// so the clip exposes exactly the source region at (x, y).
		g.drawImage(img, x - srcX, y - srcY, 20);
	}

	/* 
	 * Draws one frame of this sheet, clipped, using the actor's image.
	 */
	final void drawFrame(Actor pActor, int frame, int x, int y, int mode, Graphics graphics) {
		// frameRects holds four bytes per frame, the source x and y as unsigned shorts; frameInfo
		// holds three bytes per frame, with the width at offset 1 and the height at offset 2.
		drawClipped(pActor, x, y, Game.readUnsignedShort(cache[sheetIndex].frameRects, frame << 2),
				Game.readUnsignedShort(cache[sheetIndex].frameRects, (frame << 2) + 2), cache[sheetIndex].frameInfo[frame * 3 + 1] & 0xff,
				cache[sheetIndex].frameInfo[frame * 3 + 2] & 0xff, mode, graphics);
	}

	/**
	 * Reads the respective sprite data like frame types offsets and frame
	 * sequence info.
	 * 
	 * @param sdata
	 *            The sprite sheet data bytes.
	 */
	private void load(byte[] sdata) {
		// Header: byte 0 is the id, byte 2 the frame count, byte 3 the sequence count and byte 4
		// the block count; byte 1 is not read. Seven-byte frame records follow from offset 5.
		sheetIndex = sdata[0] & 0xFF;
		frameCount = (short) (sdata[2] & 0xFF);
		sequenceCount = (short) (sdata[3] & 0xFF);
		blockCount = (short) (sdata[4] & 0xFF);
		frameInfo = new byte[frameCount * 3];
		frameRects = new byte[frameCount << 2];
		int index = 5;
		for (int i = 0; i < frameCount; i++) {
			int infoPos = i * 3;
			frameInfo[infoPos] = sdata[index++];
			frameInfo[infoPos + 1] = sdata[index++];
			frameInfo[infoPos + 2] = sdata[index++];
			System.arraycopy(sdata, index, frameRects, i << 2, 4);
			index += 4;
		}
		int seqPos = index;
		sequenceFrames = new byte[sequenceCount][];
		sequenceInfo = new byte[sequenceCount << 1];
		for (int i = 0; i < sequenceCount; i++) {
			byte header = sdata[seqPos];
			int infoIndex = i << 1;
			sequenceInfo[infoIndex] = sdata[seqPos++];
			sequenceInfo[infoIndex + 1] = sdata[seqPos++];
			// A header byte with its high bit set is followed by four extra bytes, which are
			// skipped.
			if ((header & 0x80) != 0) {
				seqPos += 4;
			}
			// The count is read through cache[sheetIndex], which works because getSheet stores
			// this object in the cache before calling load. Each part takes four bytes.
			sequenceFrames[i] = new byte[(cache[sheetIndex].sequenceInfo[(i << 1) + 1] & 0xff) << 2];
			int partCount = sequenceInfo[(i << 1) + 1] & 0xff;
			for (int f = 0; f < partCount; f++) {
				System.arraycopy(sdata, seqPos, sequenceFrames[i], f << 2, 4);
				seqPos += 4;
			}
		}

		int blockPos = seqPos;
		blocks = new byte[blockCount][];
		for (int i = 0; i < blockCount; i++) {
			// Each block begins with a length byte L and occupies L + 1 bytes including it, all of
			// which are copied.
			int block = sdata[blockPos] & 0xff;
			blocks[i] = new byte[block + 1];
			System.arraycopy(sdata, blockPos, blocks[i], 0, block + 1);
			blockPos += blocks[i].length;
		}
	}

	/**
	 * Resets the cache to its initial capacity.
	 */
	static void initCache() {
		cache = new SpriteSheet[95];
	}

	/**
	 * Releases cached sprite array.
	 */
	static void releaseCache() {
		cache = null;
	}
}
