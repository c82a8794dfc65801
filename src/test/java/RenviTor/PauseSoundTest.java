/*
 * Checks that throws play sound only with the launcher's flag on, and that hiding the canvas
 * freezes a throw in play until it is shown again.
 */
package RenviTor;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseSoundTest {

  @Test
  public void soundFollowsTheLauncherFlagAndTheGameHoldsWhileHidden() throws Exception {
    Object game = Bowling.start();
    Class<?> cc = type("RenviTor.ccMIDlet");
    Class<?> launcher = type("SellaNia.cMIDlet");
    set(launcher, "soundEnabled", false);
    press('5');
    assertEquals("no sound with the flag off", -1, getInt(cc, "currentSound"));
    waitForInt(game, "state", 0, 5000);
    set(launcher, "soundEnabled", true);
    press('5');
    waitFor(() -> {
      try {
        return getInt(cc, "currentSound") >= 0;
      } catch (Exception e) {
        return false;
      }
    }, 5000);
    call(game, "hideNotify");
    // Lets the hide take hold before t is sampled; over the next 1.2 s t must not move.
    Thread.sleep(200);
    int t = getInt(game, "t");
    Thread.sleep(1200);
    assertEquals("held while hidden", t, getInt(game, "t"));
    assertEquals(1, getInt(game, "state"));
    call(game, "showNotify");
    waitForInt(game, "state", 0, 5000);
  }
}
