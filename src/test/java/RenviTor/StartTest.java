/*
 * Starts the bowling game and checks its loaded tables, strings, images and the first lane pixels
 * it draws. It then reloads one sprite sheet through a stream that hands out at most three bytes
 * per read, and checks the result against the sheet the game loaded itself.
 */
package RenviTor;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;

import org.junit.Test;

public class StartTest {

  @Test
  public void theGameLoadsAndShowsItsLane() throws Exception {
    Object game = Bowling.start();
    Class<?> data = Bowling.data();
    assertEquals(0, getInt(game, "state"));
    assertEquals(256, call(type("RenviTor.ccMIDlet"), "sinLookup", 64));
    assertEquals("Score", ((String[]) get(data, "texts"))[36]);
    assertNotNull(((Object[]) get(data, "images"))[12]);
    // Gives the game time to draw a frame into its buffer before a pixel is read.
    Thread.sleep(200);
    int[] rgb = new int[1];
    call(get(data, "buffer"), "getRGB", rgb, 0, 1, 64, 80, 1, 1);
    // Reads the pixel at (64, 80) and masks off the alpha byte before comparing the colour.
    assertEquals(0xd0a060, rgb[0] & 0xffffff);

    // A stream may hand out fewer bytes than asked on each read: a sprite sheet still loads.
    call(game, "hideNotify");
    Class<?> cc = type("RenviTor.ccMIDlet");
    String sheets = "/RenviTor/ANIM.pak";
    call(cc, "openResourceFile", sheets);
    // Reads entry 0 of the pack, whose bytes then back the short-reading stream.
    byte[] sheet = (byte[]) call(cc, "readResource", 0, null);
    set(cc, "resourceCount", 0); // seekResource then keeps the stream set here
    set(cc, "resourceStream", new ByteArrayInputStream(sheet) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        // Caps each read at three bytes, so loadData must loop until it has all it asked for.
        return super.read(b, off, Math.min(len, 3));
      }
    });
    Constructor<?> frameData = type("RenviTor.FrameData").getDeclaredConstructor();
    frameData.setAccessible(true);
    Object frames = frameData.newInstance();
    assertEquals(true, call(frames, "loadData", sheets, 0));
    Object loaded = ((Object[]) get(data, "spriteSheets"))[1];
    // The sheet built from short reads must have the same sequence bytes as sprite sheet 1.
    assertArrayEquals((byte[]) get(loaded, "seqData"), (byte[]) get(frames, "seqData"));
  }
}
