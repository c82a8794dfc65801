/*
 * Parses a packed sprite-font resource into glyph sizes, frame records, palettes and per-glyph
 * pixel data, then draws text and sprite frames with it on a MIDP Graphics. Text drawing maps each
 * char through charMap to a frame, drawFrame applies the frame's offsets and flip flags, and
 * drawGlyph decodes the glyph into the shared pixelBuffer with the current palette before building
 * an RGB image. loadData must run before any drawing, and computeLineHeight before multi-line
 * layout, or lineHeight stays 0. The static regionStart/regionEnd and measurement results are
 * shared by every instance, so drawMultiline's region must be reset to -1 for later calls to cover
 * the whole string.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFont {

  /**
   * Scratch ARGB buffer shared by all instances; each decodeGlyph overwrites it, so a glyph's
   * width times height must not exceed 128*128 pixels.
   */
  public static int[] pixelBuffer = new int[128 * 128];
  int glyphCount;
  byte[] glyphOffsetX;
  byte[] glyphOffsetY;
  byte[] glyphWidth;
  byte[] glyphHeight;
  byte[] glyphFrameCount;
  short[] glyphFrameStart;
  /**
   * Four bytes per frame: glyph index, signed x offset, signed y offset and flag bits whose low
   * four XOR into the draw flags.
   */
  byte[] frameData;
  byte[] charMapKey;
  short[] charMapValue;
  byte[] frameMeta;
  int[][] palettes;
  int paletteCount;
  int paletteIndex;
  boolean hasAlpha;
  short pixelFormat;
  byte[] pixelData;
  int[] pixelOffsets;
  /**
   * Indexed by palette then glyph; an existing entry is drawn instead of decoding pixels.
   */
  Image[][] imageCache;
  static int maxLineWidth;
  static int textHeight;
  /**
   * Indexed by char codes 0 to 255 to give a frame index; text methods need it assigned with at
   * least 256 entries.
   */
  byte[] charMap;
  private int lineHeight = 0;
  /**
   * Char range [regionStart, regionEnd) used by measureText and drawText; -1 means the string
   * start or end.
   */
  static int regionStart = -1;
  static int regionEnd = -1;

  SpriteFont() {}

  final void loadData(byte[] data, int offset) {
    try {
      System.gc();
      // Layout: two skipped bytes, a little-endian 32-bit flag word, then 16-bit little-endian
      // counts each followed by their records.
      offset += 2;
      int flags = (data[offset++] & 0xFF)
          + ((data[offset++] & 0xFF) << 8)
          + ((data[offset++] & 0xFF) << 16)
          + ((data[offset++] & 0xFF) << 24);
      glyphCount = (data[offset++] & 0xFF)
          + ((data[offset++] & 0xFF) << 8);
      int i;
      if (glyphCount > 0) {
        // Flag bit 2 says each glyph record carries x and y offset bytes before width and height.
        if ((flags & 2) != 0) {
          glyphOffsetX = new byte[glyphCount];
          glyphOffsetY = new byte[glyphCount];
        }
        glyphWidth = new byte[glyphCount];
        glyphHeight = new byte[glyphCount];
        for (i = 0; i < glyphCount; i++) {
          if ((flags & 2) != 0) {
            glyphOffsetX[i] = data[offset++];
            glyphOffsetY[i] = data[offset++];
          }
          glyphWidth[i] = data[offset++];
          glyphHeight[i] = data[offset++];
        }
      }
      i = (data[offset++] & 0xFF)
          + ((data[offset++] & 0xFF) << 8);
      if (i > 0) {
        // Each frame is four bytes, so 3 frames copy 12 bytes.
        frameData = new byte[i * 4];
        System.arraycopy(data, offset, frameData, 0, frameData.length);
        offset += frameData.length;
      }
      i = (data[offset++] & 0xFF)
          + ((data[offset++] & 0xFF) << 8);
      if (i > 0) {
        glyphFrameCount = new byte[i];
        glyphFrameStart = new short[i];
        for (int j = 0; j < i; j++) {
          glyphFrameCount[j] = data[offset++];
          // The second byte of each group record is skipped.
          offset++;
          glyphFrameStart[j] = (short) ((data[offset++] & 0xFF)
              + ((data[offset++] & 0xFF) << 8));
        }
        // Four more bytes per group follow the group records and are stepped over unread.
        offset += i * 4;
      }
      i = (data[offset++] & 0xFF)
          + ((data[offset++] & 0xFF) << 8);
      if (i > 0) {
        frameMeta = new byte[i * 5];
        System.arraycopy(data, offset, frameMeta, 0, frameMeta.length);
        offset += frameMeta.length;
      }
      i = (data[offset++] & 0xFF)
          + ((data[offset++] & 0xFF) << 8);
      if (i > 0) {
        charMapKey = new byte[i];
        charMapValue = new short[i];
        for (int j = 0; j < i; j++) {
          charMapKey[j] = data[offset++];
          charMapValue[j] = (short) ((data[offset++] & 0xFF)
              + ((data[offset++] & 0xFF) << 8));
        }
      }
      // A font with no glyphs ends here, with no palette or pixel section to read.
      if (glyphCount <= 0) {
        System.gc();
        return;
      }
      short paletteFormat = (short) ((data[offset++] & 0xFF)
          + ((data[offset++] & 0xFF) << 8));
      paletteCount = data[offset++] & 0xFF;
      int colorCount = data[offset++] & 0xFF;
      // A stored count of 0 stands for 256 colors, since one byte cannot hold 256.
      if (colorCount == 0) {
        colorCount = 256;
      }
      palettes = new int[16][];
      // A local counter shadows the field, so the field that selects the drawing palette keeps its
      // value.
      int paletteIndex = 0;
      while (paletteIndex < paletteCount) {
        palettes[paletteIndex] = new int[colorCount];
        int colorIndex = 0;
        switch (paletteFormat) {
          case -30584: // 0x8888
            while (colorIndex < colorCount) {
              int b = data[offset++] & 0xFF;
              int g = (data[offset++] & 0xFF) << 8;
              int r = (data[offset++] & 0xFF) << 16;
              int a = (data[offset++] & 0xFF) << 24;
              int color = a + r + g + b;
              // Any color that is not fully opaque makes images be built with alpha.
              if ((color & 0xFF000000) != 0xFF000000) {
                hasAlpha = true;
              }
              palettes[paletteIndex][colorIndex] = color;
              colorIndex++;
            }
            break;
          case 17476: // 0x4444
            while (colorIndex < colorCount) {
              int argb = data[offset++] & 0xFF;
              argb += (data[offset++] & 0xFF) << 8;
              if ((argb & 0xF000) != 61440) {
                hasAlpha = true;
              }
              // Each 4-bit channel is repeated into both nibbles of its byte: 0xF80C becomes alpha
              // 0xFF, red 0x88, green 0x00, blue 0xCC.
              palettes[paletteIndex][colorIndex] =
                  ((argb & 0xF000) << 16)
                      | ((argb & 0xF000) << 12)
                      | ((argb & 0xF00) << 12)
                      | ((argb & 0xF00) << 8)
                      | ((argb & 0xF0) << 8)
                      | ((argb & 0xF0) << 4)
                      | ((argb & 0xF) << 4)
                      | (argb & 0xF);
              colorIndex++;
            }
            break;
          case 21781: // 0x5515
            while (colorIndex < colorCount) {
              int argb = data[offset++] & 0xFF;
              argb += (data[offset++] & 0xFF) << 8;
              int alpha = 0xFF000000;
              // Only the top bit marks opacity; when clear the pixel is fully transparent. The
              // 5-bit channels shift to the top of each byte, so 0xFFFF becomes 0xFFF8F8F8.
              if ((argb & 0x8000) != 32768) {
                alpha = 0;
                hasAlpha = true;
              }
              palettes[paletteIndex][colorIndex] =
                  alpha
                      | ((argb & 0x7C00) << 9)
                      | ((argb & 0x3E0) << 6)
                      | ((argb & 0x1F) << 3);
              colorIndex++;
            }
            break;
          case 25861: // 0x6505
            while (colorIndex < colorCount) {
              int argb = data[offset++] & 0xFF;
              argb += (data[offset++] & 0xFF) << 8;
              int alpha = 0xFF000000;
              // In this 5-6-5 format the single value 0xF81F is a color key drawn fully
              // transparent.
              if (argb == 63519) { // 0xF81F
                alpha = 0;
                hasAlpha = true;
              }
              palettes[paletteIndex][colorIndex] =
                  alpha
                      | ((argb & 0xF800) << 8)
                      | ((argb & 0x7E0) << 5)
                      | ((argb & 0x1F) << 3);
              colorIndex++;
            }
            break;
        }
        paletteIndex++;
      }
      pixelFormat = (short) ((data[offset++] & 0xFF)
          + ((data[offset++] & 0xFF) << 8));
      if (glyphCount > 0) {
        pixelOffsets = new int[glyphCount];
        int totalSize = 0;
        // First pass only walks the length-prefixed blocks to find each glyph's start and the
        // total size, so pixelData can be allocated once before the second pass copies.
        int scanOffset = offset;
        for (int j = 0; j < glyphCount; j++) {
          int len = (data[scanOffset++] & 0xFF)
              + ((data[scanOffset++] & 0xFF) << 8);
          pixelOffsets[j] = totalSize;
          scanOffset += len;
          totalSize += len;
        }
        pixelData = new byte[totalSize];
        for (int j = 0; j < glyphCount; j++) {
          int len = (data[offset++] & 0xFF)
              + ((data[offset++] & 0xFF) << 8);
          System.arraycopy(data, offset, pixelData, pixelOffsets[j], len);
          offset += len;
        }
      }
      System.gc();
    } catch (Exception e) {
    }
  }

  /**
   * Draws every frame of group startIndex at the same origin, in stored order, so later frames
   * paint over earlier ones.
   */
  final void drawGlyphFrames(Graphics g, int startIndex, int x, int y, int drawFlags, int unusedA, int unusedB) {
    int count = glyphFrameCount[startIndex] & 0xFF;
    for (int i = 0; i < count; i++) {
      drawFrame(g, startIndex, i, x, y, drawFlags);
    }
  }

  private void drawFrame(Graphics g, int startIndex, int frameIndex, int x, int y, int drawFlags) {
    // Frames of a group are consecutive records starting at glyphFrameStart, each four bytes wide.
    int fd = (glyphFrameStart[startIndex] + frameIndex) << 2;
    int frameFlags = frameData[fd + 3] & 0xFF;
    int glyphIndex = frameData[fd] & 0xFF;
    // A horizontal flip mirrors the offset and then subtracts the glyph width so the glyph ends at
    // the mirrored point: x 50, offset 3, width 10 gives drawX 37.
    int drawX = (drawFlags & 1) != 0 ? x - frameData[fd + 1] : x + frameData[fd + 1];
    int drawY = (drawFlags & 2) != 0 ? y - frameData[fd + 2] : y + frameData[fd + 2];
    if ((drawFlags & 1) != 0) {
      drawX -= glyphWidth[glyphIndex] & 0xFF;
    }
    if ((drawFlags & 2) != 0) {
      drawY -= glyphHeight[glyphIndex] & 0xFF;
    }
    // XOR lets a frame stored flipped turn back when the whole group is drawn flipped.
    drawGlyph(g, glyphIndex, drawX, drawY, drawFlags ^ (frameFlags & 15));
  }

  private void drawGlyph(Graphics g, int glyphIndex, int x, int y, int drawFlags) {
    int w = glyphWidth[glyphIndex] & 0xFF;
    int h = glyphHeight[glyphIndex] & 0xFF;
    // Zero-size glyphs are skipped before any decoding or image creation.
    if (w <= 0 || h <= 0) {
      return;
    }
    Image img = null;
    if (imageCache != null && imageCache[paletteIndex] != null) {
      img = imageCache[paletteIndex][glyphIndex];
    }
    if (img == null) {
      int[] rgb = decodeGlyph(glyphIndex);
      if (rgb == null) {
        return;
      }
      img = Image.createRGBImage(rgb, w, h, hasAlpha);
    }
    int imgW = img.getWidth();
    int imgH = img.getHeight();
    // Bit 1 is a horizontal flip and bit 2 a vertical flip; both together equal a 180-degree
    // rotation, and a vertical flip alone is a mirror plus 180-degree rotation.
    if ((drawFlags & 1) != 0) {
      if ((drawFlags & 2) != 0) {
        // Anchor 0 is treated as TOP|LEFT.
        g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_ROT180, x, y, 0);
      } else {
        g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR, x, y, 0);
      }
    } else if ((drawFlags & 2) != 0) {
      g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
    } else {
      g.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_NONE, x, y, 0);
    }
  }

  private int[] decodeGlyph(int glyphIndex) {
    // Returns null when no pixel data or palette is loaded, which makes drawGlyph draw nothing.
    if (pixelData == null || pixelOffsets == null) {
      return null;
    }
    int w = glyphWidth[glyphIndex] & 0xFF;
    int h = glyphHeight[glyphIndex] & 0xFF;
    int[] buf = pixelBuffer;
    int[] pal = palettes[paletteIndex];
    if (pal == null) {
      return null;
    }
    byte[] data = pixelData;
    int dataOffset = pixelOffsets[glyphIndex];
    int pixelIndex = 0;
    int totalPixels = w * h;
    // A byte above 127 is a run of (byte - 128) pixels of the palette index in the next byte;
    // otherwise the byte is itself one pixel's index. 0x83 0x05 gives three pixels of pal[5].
    if (pixelFormat == 10225) { // RLE
      while (pixelIndex < totalPixels) {
        int b = data[dataOffset++] & 0xFF;
        int color;
        if (b > 127) {
          color = pal[data[dataOffset++] & 0xFF];
          int count = b - 128;
          while (count-- > 0) {
            buf[pixelIndex++] = color;
          }
        } else {
          buf[pixelIndex++] = pal[b];
        }
      }
    } else if (pixelFormat == 5632) { // 4 bits per pixel
      while (pixelIndex < totalPixels) {
        // The high nibble is the left pixel of each pair.
        buf[pixelIndex++] = pal[((data[dataOffset] >> 4) & 15)];
        buf[pixelIndex++] = pal[(data[dataOffset] & 15)];
        dataOffset++;
      }
    } else if (pixelFormat == 1024) { // 2 bits per pixel
      while (pixelIndex < totalPixels) {
        // Pixels are taken from the most significant bit pair downward, four per byte.
        buf[pixelIndex++] = pal[((data[dataOffset] >> 6) & 3)];
        buf[pixelIndex++] = pal[((data[dataOffset] >> 4) & 3)];
        buf[pixelIndex++] = pal[((data[dataOffset] >> 2) & 3)];
        buf[pixelIndex++] = pal[(data[dataOffset] & 3)];
        dataOffset++;
      }
    } else if (pixelFormat == 512) { // 1 bit per pixel
      while (pixelIndex < totalPixels) {
        buf[pixelIndex++] = pal[((data[dataOffset] >> 7) & 1)];
        buf[pixelIndex++] = pal[((data[dataOffset] >> 6) & 1)];
        buf[pixelIndex++] = pal[((data[dataOffset] >> 5) & 1)];
        buf[pixelIndex++] = pal[((data[dataOffset] >> 4) & 1)];
        buf[pixelIndex++] = pal[((data[dataOffset] >> 3) & 1)];
        buf[pixelIndex++] = pal[((data[dataOffset] >> 2) & 1)];
        buf[pixelIndex++] = pal[((data[dataOffset] >> 1) & 1)];
        buf[pixelIndex++] = pal[(data[dataOffset] & 1)];
        dataOffset++;
      }
    } else if (pixelFormat == 22018) { // 8 bits per pixel
      while (pixelIndex < totalPixels) {
        buf[pixelIndex++] = pal[data[dataOffset++] & 0xFF];
      }
    } else if (pixelFormat == 22258) { // RLE with literal runs
      // A byte above 127 is followed by (byte - 128) literal indices; otherwise it counts a run of
      // the next index. 0x03 0x07 gives three pixels of pal[7]; 0x82 0x01 0x02 gives pal[1] then
      // pal[2].
      while (pixelIndex < totalPixels) {
        int b = data[dataOffset++] & 0xFF;
        if (b > 127) {
          int count = b - 128;
          while (count-- > 0) {
            buf[pixelIndex++] = pal[data[dataOffset++] & 0xFF];
          }
        } else {
          int color = pal[data[dataOffset++] & 0xFF];
          int count = b;
          while (count-- > 0) {
            buf[pixelIndex++] = color;
          }
        }
      }
    }
    return buf;
  }

  final void computeLineHeight() {
    // Line spacing is half of glyph 0's height, so a 12-pixel glyph gives lineHeight 6 and a line
    // advance of 18.
    lineHeight = (glyphHeight[0] & 0xFF) >> 1;
  }

  /**
   * Puts the widest line in maxLineWidth and the total height in textHeight. Code 1 skips the next
   * char; code 2 uses the next char as a frame index.
   */
  final void measureText(String text) {
    maxLineWidth = 0;
    // Starts with one line of height even for empty text; each newline adds another advance.
    textHeight = glyphHeight[0] & 0xFF;
    int lineWidth = 0;
    // Honors the shared region, so drawMultiline can measure one line of a longer string.
    int startPos = regionStart >= 0 ? regionStart : 0;
    int endPos = regionEnd >= 0 ? regionEnd : text.length();
    for (int i = startPos; i < endPos; i++) {
      char ch = text.charAt(i);
      int charIndex;
      int charWidth;
      if (ch > ' ') {
        // Chars above 0xFF fall back to charMap[0] so the index stays inside the 256-entry map.
        if (ch > '\u00ff') {
          System.out.println("Unknown char: " + (int) ch);
          ch = '\0';
        }
        if (charMap == null) {
          System.out.println("ERROR: _map_char is null !!!");
          break;
        }
        charIndex = charMap[ch] & 0xFF;
        int fd = charIndex << 2;
        int glyphIndex = frameData[fd] & 0xFF;
        // A char's advance is its glyph width minus the frame's x offset.
        charWidth = (glyphWidth[glyphIndex] & 0xFF) - frameData[fd + 1];
      } else if (ch == ' ') {
        // Space has no frame and advances by glyph 0's width.
        charWidth = glyphWidth[0] & 0xFF;
      } else if (ch == '\n') {
        if (lineWidth > maxLineWidth) {
          maxLineWidth = lineWidth;
        }
        lineWidth = 0;
        textHeight += lineHeight + (glyphHeight[0] & 0xFF);
        continue;
      } else if (ch == 1) {
        i++;
        continue;
      } else if (ch == 2) {
        i++;
        charIndex = text.charAt(i);
        int fd = charIndex << 2;
        int glyphIndex = frameData[fd] & 0xFF;
        charWidth = (glyphWidth[glyphIndex] & 0xFF) - frameData[fd + 1];
      } else {
        continue;
      }
      // The first frame's x offset is added after every char as spacing.
      lineWidth += charWidth + frameData[1];
    }
    if (lineWidth > maxLineWidth) {
      maxLineWidth = lineWidth;
    }
    // Removes the spacing added after the last char so the width ends at the last glyph.
    if (maxLineWidth > 0) {
      maxLineWidth -= frameData[1];
    }
  }

  final void drawText(Graphics g, String text, int x, int y, int align) {
    // Shifts up by the first frame's y offset so the text top sits at y.
    y -= frameData[2];
    // Only right, hcenter, bottom and vcenter need measuring; left and top draw from x and y as
    // given.
    if ((align & 43) != 0) { // right, hcenter, bottom or vcenter
      measureText(text);
      if ((align & 8) != 0) {
        x -= maxLineWidth;
      } else if ((align & 1) != 0) {
        x -= maxLineWidth >> 1;
      }
      if ((align & 32) != 0) {
        y -= textHeight;
      } else if ((align & 2) != 0) {
        y -= textHeight >> 1;
      }
    }
    int curX = x;
    int curY = y;
    // Code 1 switches palettes mid-string; the saved value is restored at the end so color changes
    // last only for this call.
    int savedPaletteIndex = paletteIndex;
    int startPos = regionStart >= 0 ? regionStart : 0;
    int endPos = regionEnd >= 0 ? regionEnd : text.length();
    for (int i = startPos; i < endPos; i++) {
      char ch = text.charAt(i);
      int frameIndex;
      int charWidth;
      // Code 2 takes the next char as a raw frame index, drawing icons that charMap does not
      // reach.
      if (ch == 2) {
        i++;
        frameIndex = text.charAt(i);
        int fd = frameIndex << 2;
        int glyphIndex = frameData[fd] & 0xFF;
        drawFrame(g, 0, frameIndex, curX, curY, 0);
        charWidth = (glyphWidth[glyphIndex] & 0xFF) - frameData[fd + 1];
      } else {
        if (ch == ' ') {
          charWidth = glyphWidth[0] & 0xFF;
        } else if (ch == '\n') {
          curX = x;
          curY += lineHeight + (glyphHeight[0] & 0xFF);
          continue;
        } else if (ch == 1) {
          i++;
          // The char after code 1 is the new palette index.
          paletteIndex = text.charAt(i);
          continue;
        } else if (ch > ' ') {
          // Chars above 0xFF are drawn as charMap[0], as measureText measures them.
          if (ch > '\u00ff') {
            ch = '\0';
          }
          // charWidth first holds the frame index from charMap and is then overwritten with the
          // advance.
          charWidth = charMap[ch] & 0xFF;
          int fd = charWidth << 2;
          int glyphIndex = frameData[fd] & 0xFF;
          drawFrame(g, 0, charWidth, curX, curY, 0);
          charWidth = (glyphWidth[glyphIndex] & 0xFF) - frameData[fd + 1];
        } else {
          continue;
        }
      }
      curX += charWidth + frameData[1];
    }
    paletteIndex = savedPaletteIndex;
  }

  final void drawMultiline(Graphics g, String text, int x, int y, int align) {
    int lineCount = 0;
    int len = text.length();
    // Holds the index of each newline, then the string length as the end of the last line.
    int[] lineBreaks = new int[100];
    for (int i = 0; i < len; i++) {
      if (text.charAt(i) == '\n') {
        lineBreaks[lineCount++] = i;
      }
    }
    lineBreaks[lineCount++] = len;
    int lineH = lineHeight + (glyphHeight[0] & 0xFF);
    // Shifts the whole block once; with 3 lines and an 18-pixel advance, bottom moves y up by 36
    // and vcenter by 18.
    if ((align & 32) != 0) { // bottom
      y -= lineH * (lineCount - 1);
    } else if ((align & 2) != 0) { // vcenter
      y -= (lineH * (lineCount - 1)) >> 1;
    }
    for (int i = 0; i < lineCount; i++) {
      regionStart = i > 0 ? lineBreaks[i - 1] + 1 : 0;
      regionEnd = lineBreaks[i];
      // drawText aligns each line again on its own, horizontally by its own width.
      drawText(g, text, x, y + i * lineH, align);
    }
    // Resets the shared region so later measureText and drawText calls use the whole string.
    regionStart = -1;
    regionEnd = -1;
  }
}
