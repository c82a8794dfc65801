package ValroTix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite, font and animation data of one pack chunk, drawn into PokerCanvas.graphics.
 * Chunk layout, little-endian:
 * u16 F, then F frame boxes (s8 x, s8 y, u8 w, u8 h) relative to the draw point;
 * u16 I, then I + 1 u16 first rows of the animation items (the last one ends item I - 1),
 * then the rows, 5 bytes each: frame, delay, s8 dx, s8 dy, flags;
 * u8 line height, u8 space width, u8 gap after a glyph, u16 C, then C bytes mapping char code to
 * glyph frame + 1 (0 = none; C = 0 for a sprite that is not a font);
 * u8 P palettes, u8 K colours, P * K u32 ARGB colours (alpha 0 is transparent);
 * then per frame the pixels row by row as runs: u8 count, u8 colour index.
 */
final class Sprite {
    /** Scratch space for decoding, allocated by PokerCanvas.loadBuffers. */
    static byte[] tempBytes;
    static short[] tempShorts;

    /** Size of the text measured by the last setText. */
    static int textWidth;
    static int textHeight;
    /** Line height of the font that measured or drew text last. */
    static int lineHeight;

    /** Text colour style: the palette used for drawing, 0..6. */
    int colorIndex;
    /** Wrapping mode of drawTextBox: 0 wraps to the screen, 1 breaks only at '\n'. */
    int wrapMode;
    /** Pixels the text is shifted to the left. */
    int scrollOffset;
    /** Set by the game; not read here. */
    int frame;

    /** First frame-table row of each animation item. */
    short[] itemBase;
    /** Five bytes per animation row: frame, delay, x and y offset, flags. */
    byte[] frameTable;
    /** Four bytes per frame: signed x and y, unsigned width and height. */
    byte[] cellData;
    /** x position handed over before drawItem. */
    int drawX;

    private int fontHeight, spaceWidth, gap;
    private byte[] charMap;
    private int[][] palettes;
    private byte[] pixels;
    private int[] pixelStart;
    private Image[][] images;
    /** MIDP transforms for flag bits 1 and 2: none, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180. */
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

    Sprite() {
    }

    private static int u16(byte[] d, int i) {
        // Little-endian; both bytes are masked, so values run 0..65535.
        return (d[i] & 0xFF) | ((d[i + 1] & 0xFF) << 8);
    }

    /** A null chunk leaves the sprite empty; it then draws nothing. The chunk array is kept. */
    void setImage(byte[] data, int offset) {
        if (data == null)
            return;
        int n = u16(data, offset);
        offset += 2;
        cellData = new byte[n * 4];
        System.arraycopy(data, offset, cellData, 0, n * 4);
        offset += n * 4;
        int items = u16(data, offset);
        offset += 2;
        // Holds one entry more than there are items; the last entry closes the final item and
        // sizes frameTable.
        itemBase = new short[items + 1];
        for (int i = 0; i <= items; i++, offset += 2)
            itemBase[i] = (short) u16(data, offset);
        frameTable = new byte[itemBase[items] * 5];
        System.arraycopy(data, offset, frameTable, 0, frameTable.length);
        offset += frameTable.length;
        fontHeight = data[offset++] & 0xFF;
        spaceWidth = data[offset++] & 0xFF;
        gap = data[offset++] & 0xFF;
        int c = u16(data, offset);
        offset += 2;
        charMap = new byte[c];
        System.arraycopy(data, offset, charMap, 0, c);
        offset += c;
        int p = data[offset++] & 0xFF;
        int k = data[offset++] & 0xFF;
        palettes = new int[p][k];
        for (int i = 0; i < p; i++)
            for (int j = 0; j < k; j++, offset += 4)
                palettes[i][j] = u16(data, offset) | (u16(data, offset + 2) << 16);
        images = new Image[p][];
        // Frame f's runs start at pixelStart[f] in data.
        pixels = data;
        pixelStart = new int[n];
        for (int f = 0; f < n; f++) {
            pixelStart[f] = offset;
            // Skips whole runs until w * h pixels are covered. A frame of width or height 0 takes
            // no bytes.
            for (int left = (cellData[f * 4 + 2] & 0xFF) * (cellData[f * 4 + 3] & 0xFF); left > 0; offset += 2)
                left -= pixels[offset] & 0xFF;
        }
    }

    /** Builds the frame images of palette pal; a, b and c are not used. */
    void buildImages(int pal, int a, int b, int c) {
        // A palette index past the chunk's palettes builds nothing.
        if (images == null || pal >= images.length)
            return;
        int n = pixelStart.length;
        images[pal] = new Image[n];
        for (int f = 0; f < n; f++) {
            int w = cellData[f * 4 + 2] & 0xFF, h = cellData[f * 4 + 3] & 0xFF;
            // A zero-size frame keeps a null image, which drawFrame skips.
            if (w == 0 || h == 0)
                continue;
            int[] rgb = new int[w * h];
            for (int i = 0, o = pixelStart[f]; i < rgb.length; o += 2)
                for (int r = pixels[o] & 0xFF; r > 0; r--)
                    rgb[i++] = palettes[pal][pixels[o + 1] & 0xFF];
            // With alpha processing on, colours of alpha 0 draw transparent.
            images[pal][f] = Image.createRGBImage(rgb, w, h, true);
        }
    }

    /** f2 and f3 are not used. */
    void drawFrame(int frame, int x, int y, int f1, int f2, int f3) {
        drawFrame(frame, x, y, f1);
    }

    /** Flags: 1 mirrors, 2 flips upside down, 4 turns by 90 degrees. */
    void drawFrame(int frame, int x, int y, int flags) {
        if (images == null || frame < 0 || frame >= pixelStart.length)
            return;
        // A colorIndex beyond the palettes falls back to palette 0.
        int pal = colorIndex < images.length ? colorIndex : 0;
        if (images[pal] == null)
            buildImages(pal, 0, -1, -1);
        Image img = images[pal][frame];
        if (img == null)
            return;
        // Flag 4 overrides bits 1 and 2.
        int t = (flags & 4) != 0 ? 5 /* TRANS_ROT90 */ : TRANSFORMS[flags & 3];
        PokerCanvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t,
                x + cellData[frame * 4], y + cellData[frame * 4 + 1], Graphics.TOP | Graphics.LEFT);
    }

    private int charWidth(char ch) {
        // Map entries are frame + 1. Codes past the map or mapped to 0 take spaceWidth.
        int f = ch < charMap.length ? (charMap[ch] & 0xFF) - 1 : -1;
        return f < 0 ? spaceWidth : (cellData[f * 4 + 2] & 0xFF) + gap;
    }

    private int lineWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++)
            w += charWidth(s.charAt(i));
        return w;
    }

    private static int lines(String s) {
        int n = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
            n++;
        return n;
    }

    /** Measures the lines of s into textWidth and textHeight. */
    void setText(String s) {
        lineHeight = fontHeight;
        textWidth = 0;
        textHeight = lines(s) * fontHeight;
        // Uses <= so a trailing '\n' yields an empty last line, matching lines().
        for (int from = 0, to; from <= s.length(); from = to + 1) {
            to = s.indexOf('\n', from);
            if (to < 0)
                to = s.length();
            textWidth = Math.max(textWidth, lineWidth(s, from, to));
        }
    }

    /** Draws s with a Graphics anchor; '\n' starts a new line, each line aligned on its own. */
    void drawString(String s, int x, int y, int anchor) {
        if (charMap == null)
            return;
        lineHeight = fontHeight;
        int h = lines(s) * fontHeight;
        // Vertical anchoring uses the height of all lines; horizontal anchoring is applied per
        // line.
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= h / 2;
        for (int from = 0, to; from <= s.length(); from = to + 1, y += fontHeight) {
            to = s.indexOf('\n', from);
            if (to < 0)
                to = s.length();
            int cx = x - scrollOffset;
            if ((anchor & Graphics.RIGHT) != 0)
                cx -= lineWidth(s, from, to);
            else if ((anchor & Graphics.HCENTER) != 0)
                cx -= lineWidth(s, from, to) / 2;
            for (int i = from; i < to; i++) {
                char ch = s.charAt(i);
                // An unmapped char draws nothing (frame -1 is rejected) but still advances.
                if (ch < charMap.length)
                    drawFrame((charMap[ch] & 0xFF) - 1, cx, y, 0);
                cx += charWidth(ch);
            }
        }
    }

    /**
     * Draws s as drawString does, first breaking it at spaces so that each line fits the screen
     * beside the anchor point, unless wrapMode is 1. Returns the number of lines.
     */
    int drawTextBox(String s, int x, int y, int anchor) {
        if (charMap == null)
            return 0;
        if (wrapMode == 0) {
            // Assumes a 128-pixel-wide screen with a 4-pixel margin. For example, HCENTER at x 40
            // gives 2 * 40 - 4 = 76.
            int max = ((anchor & Graphics.HCENTER) != 0 ? 2 * Math.min(x, 128 - x)
                    : (anchor & Graphics.RIGHT) != 0 ? x : 128 - x) - 4;
            StringBuffer out = new StringBuffer();
            int w = 0;
            for (int from = 0, to; from <= s.length(); from = to + 1) {
                to = from;
                while (to < s.length() && s.charAt(to) != ' ' && s.charAt(to) != '\n')
                    to++;
                int ww = lineWidth(s, from, to);
                // Breaks only a non-empty line, so a word wider than max stands alone and
                // overflows.
                if (w > 0 && w + spaceWidth + ww > max) {
                    out.append('\n');
                    w = 0;
                } else if (from > 0 && s.charAt(from - 1) == ' ') {
                    out.append(' ');
                    w += spaceWidth;
                }
                out.append(s.substring(from, to));
                w += ww;
                // An explicit '\n' is kept and restarts the width count.
                if (to < s.length() && s.charAt(to) == '\n') {
                    out.append('\n');
                    w = 0;
                }
            }
            s = out.toString();
        }
        drawString(s, x, y, anchor);
        return lines(s);
    }

    int frameDelay(int item, int row) {
        return frameTable[(itemBase[item] + row) * 5 + 1];
    }

    int frameCount(int item) {
        // Reads the next item's first row, which is why itemBase has one extra entry.
        return itemBase[item + 1] - itemBase[item];
    }

    /** Draws one animation row: its frame at (drawX + dx, y + dy) with the row's flags. */
    void drawItem(int item, int row, int dx, int dy, int y, int a, int b) {
        int i = (itemBase[item] + row) * 5;
        // The row's own dx and dy bytes are not read here; the caller's offsets are used. a and b
        // are unused.
        drawFrame(frameTable[i] & 0xFF, drawX + dx, y + dy, frameTable[i + 4]);
    }

    /** Frees the frame images; they are built again when next drawn. */
    void release() {
        if (images != null)
            images = new Image[images.length][];
    }

    static void releaseAll() {
        tempBytes = null;
        tempShorts = null;
    }
}
