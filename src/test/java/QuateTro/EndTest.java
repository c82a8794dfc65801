/*
 * Ends a running pool game in three ways and checks that each one hands control back to the
 * launcher: potting the black on an open table, choosing Quit in the pause menu, and hitting the
 * demo time limit. backInTheLauncher holds the shared check on the emulator's current screen and
 * the midlet, and the @After method stops the emulator so every test starts from a fresh one.
 */
package QuateTro;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class EndTest {

  @After
  public void end() throws Exception {
    stop();
  }

  /** After the game the launcher's menu is back, on this game. */
  static void backInTheLauncher(Object midlet) throws Exception {
    // Waits up to ten seconds for the launcher canvas, then two more for its state 3, and expects
    // the selection back on the first item and the game midlet's reference cleared.
    waitFor(() -> current() != null && current().getClass().getName().equals("SellaNia.DemoCanvas"), 10000);
    waitForInt(current(), "state", 3, 2000);
    assertEquals(0, getInt(current(), "selectedIndex"));
    assertNull(get(midlet, "gameMidlet"));
  }

  @Test
  public void pottingTheBlackOnTheOpenTableShowsTheLoseScreenThenTheLauncher() throws Exception {
    Object game = Pool.toAim();
    Object midlet = midlet();
    Class<?> g = game.getClass();
    Object black = get(g, "firstBody");
    // Bodies are chained from firstBody through next; the black is the one whose typeId is 8.
    while (getInt(black, "typeId") != 8) {
      black = get(black, "next");
    }
    Object cue = get(g, "cueBall");
    set(g, "breakDone", true);
    set(g, "tableOpen", true);
    // The black 10 px from the bottom right pocket, the cue ball behind it on the same line.
    set(black, "x", 70 << 14);
    set(black, "y", -140 << 14);
    set(cue, "x", 60 << 14);
    set(cue, "y", -130 << 14);
    int[] aim = (int[]) get(g, "aimDirection");
    // Equal and opposite components point along the diagonal from the cue ball at (60, -130) to
    // the black at (70, -140), so the shot drives the black straight on.
    aim[0] = 11585;
    aim[1] = -11585;
    Pool.shoot(game, 6000);
    Pool.reach(game, 61, 20000);
    assertEquals(Boolean.TRUE, get(black, "potted"));
    assertEquals(3, getInt(g, "matchResult"));
    backInTheLauncher(midlet);
  }

  @Test
  public void quittingFromThePauseMenuReturnsToTheLauncher() throws Exception {
    Object game = Pool.toAim();
    Object midlet = midlet();
    Pool.press(-7);
    Pool.waitTop(game, 26, 2000);
    // Down to Quit, the fourth item.
    for (int i = 0; i < 10 && getInt(game.getClass(), "selectedIndex") != 3; i++) {
      Pool.press(-2);
    }
    Pool.press(-5);
    backInTheLauncher(midlet);
  }

  @Test
  public void theSixtySecondDemoLimitReturnsToTheLauncher() throws Exception {
    Object game = Pool.toAim();
    Object midlet = midlet();
    set(game, "idleStart", 59500L);
    backInTheLauncher(midlet);
  }
}
