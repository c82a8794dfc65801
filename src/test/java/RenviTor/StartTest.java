package RenviTor;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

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
    Thread.sleep(200);
    int[] rgb = new int[1];
    call(get(data, "buffer"), "getRGB", rgb, 0, 1, 64, 80, 1, 1);
    assertEquals(0xd0a060, rgb[0] & 0xffffff);
  }
}
