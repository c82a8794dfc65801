/*
 * Exercises edge cases of the game's helpers by calling them through reflection on the class that
 * @BeforeClass loads once in English and holds for all tests. The helpers covered are token
 * replacement in messages, sprite sheet lookup with a high id, a frame drawn outside the clip,
 * vertical mirroring of a packed PNG, sprite allocation with no free layer, and wrapping of empty
 * text. png and chunk build a minimal valid PNG by hand so the mirroring result can be compared
 * byte for byte. Tests that change shared static state put it back afterwards.
 */
package QuateTro;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ErrorPathTest {

  static Class<?> g;

  @BeforeClass
  public static void loaded() throws Exception {
    g = Pool.start("en").getClass();
    Pool.hold();
  }

  @Test
  public void playerNamesReplaceTokensAtTheEndAndSideBySide() throws Throwable {
    Object tokens = get(g, "placeholders");
    String[] names = {"You", "CPU"};
    // Covers a token at the very end of the text and two tokens with nothing between them, each
    // replaced by its own name.
    assertEquals("Foul by You", Pool.invoke(g, "replaceTokens", "Foul by %a", tokens, names));
    assertEquals("YouCPU!", Pool.invoke(g, "replaceTokens", "%a%p!", tokens, names));
  }

  @Test
  public void aSheetWithAHighIdGrowsTheCache() throws Throwable {
    // The first byte is the sheet id; 200 is cast because it is above the byte range.
    Object sheet = Pool.invoke(type("QuateTro.SpriteSheet"), "getSheet", new byte[] {(byte) 200, 0, 0, 0, 0});
    assertEquals(200, getInt(sheet, "sheetIndex"));
  }

  @Test
  public void aFrameRightOfTheClipDrawsNothing() throws Throwable {
    // One 4x4 frame at x 4 of an 8x4 red image, drawn at x 10, right of a clip 8 wide.
    Object sheet = Pool.invoke(type("QuateTro.SpriteSheet"), "getSheet", new byte[] {(byte) 201, 0, 1, 0, 0, 0, 4, 4, 4, 0, 0, 0});
    Image image = Image.createImage(8, 4);
    Graphics red = image.getGraphics();
    red.setColor(0xFF0000);
    red.fillRect(0, 0, 8, 4);
    Constructor<?> actor = type("QuateTro.Actor").getDeclaredConstructor();
    // The no-argument constructor is not public, so it is opened before use.
    actor.setAccessible(true);
    Object frames = actor.newInstance();
    call(frames, "setImage", image);
    Image screen = Image.createImage(16, 4);
    Graphics graphics = screen.getGraphics();
    graphics.setClip(0, 0, 8, 4);
    set(g, "drawingCompass", true);
    Pool.invoke(sheet, "drawFrame", frames, 0, 10, 0, 0, graphics);
    set(g, "drawingCompass", false);
    int[] pixels = new int[64];
    screen.getRGB(pixels, 0, 16, 0, 0, 16, 4);
    for (int pixel : pixels) {
      // The alpha bits are masked off so only the colour is compared; any red pixel on the 16x4
      // screen fails the test.
      assertNotEquals(0xFF0000, pixel & 0xFFFFFF);
    }
  }

  @Test
  public void aFourBitImageOfOddWidthFlipsWholeRows() throws Throwable {
    // Width 3 at 4 bits takes two bytes a row after the filter byte.
    byte[] image = png(3, 2, new byte[] {0, 0x12, 0x30, 0, 0x45, 0x60});
    Pool.invoke(g, "mirrorPng", image, 2);
    // Only the order of the rows changes: each row moves whole with its filter byte, and the half
    // byte of padding at the end of each row stays where it was.
    assertArrayEquals(png(3, 2, new byte[] {0, 0x45, 0x60, 0, 0x12, 0x30}), image);
  }

  /** A PNG of 4-bit indexed rows, each with its filter byte, in one stored deflate block. */
  static byte[] png(int width, int height, byte[] rows) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The eight-byte PNG signature.
    out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
    chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {4, 3, 0, 0, 0}).array());
    Adler32 adler = new Adler32();
    adler.update(rows);
    // Eleven extra bytes: a two-byte zlib header, one byte for the final stored block, LEN and its
    // complement as little-endian shorts (hence reverseBytes on the big-endian buffer), and the
    // big-endian Adler-32 of the rows.
    chunk(out, "IDAT", ByteBuffer.allocate(rows.length + 11).put(new byte[] {0x78, 1, 1})
        .putShort(Short.reverseBytes((short) rows.length)).putShort(Short.reverseBytes((short) ~rows.length))
        .put(rows).putInt((int) adler.getValue()).array());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
    // The CRC covers the chunk type and data but not the length field written before them.
    byte[] typed = ByteBuffer.allocate(data.length + 4).put(type.getBytes()).put(data).array();
    CRC32 crc = new CRC32();
    crc.update(typed);
    out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
    out.write(typed, 0, typed.length);
    out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
  }

  @Test
  public void aNamedSpriteWithEveryLayerInUseIsNone() throws Throwable {
    Object[] layers = (Object[]) get(g, "layers");
    int[] kinds = new int[layers.length];
    for (int i = 0; i < layers.length; i++) {
      kinds[i] = getInt(layers[i], "kind");
      set(layers[i], "kind", -2);
    }
    try {
      assertNull(Pool.invoke(g, "allocNamedSprite", "Foul"));
    } finally {
      for (int i = 0; i < layers.length; i++) {
        set(layers[i], "kind", kinds[i]);
      }
    }
  }

  @Test(timeout = 20000)
  public void anEmptyTextDrawsOneEmptyLine() throws Throwable {
    // An empty string must still count as one line; the timeout makes the test fail instead of
    // hanging if wrapping never ends.
    assertEquals(1, Pool.invoke(g, "drawWrappedText", Image.createImage(8, 8).getGraphics(), "", 64, 30, 0));
  }
}
