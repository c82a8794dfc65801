package QuateTro;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

  @Test
  public void theLauncherStartsTheGameThroughLoadingToTheTitleMenu() throws Exception {
    launch(0, "en");
    Object game = Pool.game();
    Pool.waitTop(game, 37, 20000);
    assertSame(game, current());
    // The loading screen ran its five stages.
    assertEquals(5, getInt(game.getClass(), "loadPhase"));
    assertEquals(Boolean.FALSE, get(type("QuateTro.GameMidlet"), "paused"));
    Class<?> g = game.getClass();
    // The title wheel: Play and About are its entries 0 and 7.
    assertEquals("Play", call(g, "lookupString", 0x2F0000));
    assertEquals("About", call(g, "lookupString", 0x2F0007));
    // The tables of the bank: a quarter sine and the square-root seeds.
    assertEquals(16384, ((int[]) get(g, "sineTable"))[64]);
    // 1.0 in gives 1.0 out, in 1 << 14 fixed point.
    assertEquals(16384, call(g, "approxLength", 16384));

    // Up three times on the wheel of ten reaches About: the credits, with the version. The wheel
    // reads keys only while it stands still.
    for (int i = 0; i < 4; i++) {
      // Both values must be zero before each key, because keys sent while the wheel moves are not
      // read.
      waitForInt(g, "slideDirection", 0, 3000);
      waitForInt(g, "pathLength", 0, 3000);
      // Three presses of up, then select.
      Pool.press(i < 3 ? -1 : -5);
    }
    Pool.waitTop(game, 66, 5000);
    assertTrue(((String) get(g, "titleText")).contains("1.0.0"));
  }
}
