package ValroTix;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

public class SpriteTest {

  @After
  public void end() throws Exception {
    stop();
  }

  private static boolean ink(Image img, int x, int y) {
    int[] px = new int[1];
    img.getRGB(px, 0, 1, x, y, 1, 1);
    // Any pixel not opaque white counts as ink; a new mutable image starts white.
    return px[0] != 0xFFFFFFFF;
  }

  /** The small font of pack 1, as the game loads it: glyphs 4 px wide, 5 px apart, lines 9 px. */
  @Test
  public void textIsMeasuredAnchoredAndWrapped() throws Exception {
    launch(2, "en");
    Class<?> c = type("ValroTix.PokerCanvas");
    waitForInt(c, "phase", 2, 20000);
    set(c, "hidden", true); // holds the frame loop, which owns graphics
    // Gives the frame loop time to see hidden before graphics is replaced.
    Thread.sleep(300);
    Object font = get(c, "smallFont");
    call(font, "setText", "ab\ncde");
    // The longest line, "cde", is 3 glyphs × 5 = 15 wide; two lines × 9 = 18 high.
    assertEquals(15, getInt(type("ValroTix.Sprite"), "textWidth"));
    assertEquals(18, getInt(type("ValroTix.Sprite"), "textHeight"));

    Image img = Image.createImage(128, 160);
    set(c, "graphics", img.getGraphics());
    set(font, "colorIndex", 2);
    // Each line is centred on its own: "ab" from 59, "cde" from 57 on the next line.
    call(font, "drawString", "ab\ncde", 64, 10, Graphics.HCENTER);
    assertTrue(ink(img, 59, 12) && !ink(img, 58, 12) && ink(img, 57, 21) && !ink(img, 56, 21));
    // Right and bottom: the text ends at x and its line above y.
    call(font, "drawString", "ab", 120, 40, Graphics.RIGHT | Graphics.BOTTOM);
    // "ab" is 10 wide from 110: glyphs at 110-113 and 115-118, with 119 blank.
    assertTrue(ink(img, 110, 35) && !ink(img, 109, 35) && ink(img, 118, 35) && !ink(img, 119, 35));
    assertFalse(ink(img, 112, 40));

    // Five 4-letter words fit beside the centre of the screen, the sixth goes to a new line;
    // wrapMode 1 breaks only at '\n'.
    String text = "aaaa bbbb cccc dddd eeee ffff gggg";
    // Returns the number of lines drawn.
    assertEquals(2, call(font, "drawTextBox", text, 64, 100, Graphics.HCENTER));
    set(font, "wrapMode", 1);
    assertEquals(1, call(font, "drawTextBox", text, 64, 100, Graphics.HCENTER));
    assertEquals(2, call(font, "drawTextBox", "aaaa\nbbbb", 64, 100, Graphics.HCENTER));
  }
}
