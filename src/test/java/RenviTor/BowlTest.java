/*
 * Bowls a whole game with the keys: a throw set up wide goes into the gutter, one set up down the
 * middle knocks pins, and the count of throws must match ten-pin rules.
 */
package RenviTor;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class BowlTest {

  /** Throws one ball with 5 and waits until the game is back to aiming or on the results. */
  private static void throwBall(Object game) throws Exception {
    press('5');
    waitFor(() -> {
      try {
        // State 1 lasts while a throw is in play.
        return getInt(game, "state") != 1;
      } catch (Exception e) {
        return false;
      }
    }, 5000);
  }

  @Test
  public void tenFramesAreBowledWithTheKeys() throws Exception {
    Object game = Bowling.start();
    int[] balls = (int[]) ((Object[]) get(Bowling.data(), "frames"))[0];
    for (int i = 0; i < 14; i++) {
      press('4');
    }
    for (int i = 0; i < 6; i++) {
      press('1');
    }
    throwBall(game);
    assertEquals("a gutter ball", 0, balls[0]);
    assertTrue(getInt(game, "ball") == 1 && getInt(game, "startX") == 40);
    for (int i = 0; i < 13; i++) {
      press(-4);
    }
    for (int i = 0; i < 6; i++) {
      press('3');
    }
    throwBall(game);
    assertTrue("a ball down the middle knocks pins", balls[1] > 0);
    int thrown = 2;
    while (getInt(game, "state") != 2) {
      throwBall(game);
      thrown++;
    }
    int expected = 0;
    for (int f = 0; f < 9; f++) {
      expected += balls[f * 2] == 10 ? 1 : 2;
    }
    // Tenth frame: three throws after a strike or a spare, else two; with no strike or spare
    // anywhere, 9 × 2 + 2 = 20.
    expected += balls[18] == 10 || balls[18] + balls[20] == 10 ? 3 : 2;
    assertEquals(expected, thrown);
  }
}
