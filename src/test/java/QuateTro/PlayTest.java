/*
 * Plays shots through the keys on a running match: aiming turns and reverses, the group key aims
 * at a ball of the group, a full-power break scatters the rack, and after a weak miss the computer
 * player strikes.
 */
package QuateTro;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PlayTest {

  static int[] aim(Class<?> g) throws Exception {
    return ((int[]) get(g, "aimDirection")).clone();
  }

  /**
   * Turn between two aim vectors in 14-bit fixed point (16384 = 1): the cross product shifted back
   * by 14, zero when the aim did not turn.
   */
  static int cross(int[] a, int[] b) {
    return (int) (((long) a[0] * b[1] - (long) a[1] * b[0]) >> 14);
  }

  @After
  public void end() throws Exception {
    // Each test launches anew through Pool, so the run is stopped after each.
    stop();
  }

  @Test
  public void theComputerPlaysItsShotAfterAMiss() throws Exception {
    Object game = Pool.toAim();
    Class<?> g = game.getClass();
    int[] table = (int[]) get(g, "aimDirection");
    // Down the table, away from the rack, at power 3000, so the shot misses and the turn passes.
    table[0] = 0;
    table[1] = -16384;
    Pool.shoot(game, 3000);
    long end = System.currentTimeMillis() + 30000;
    // Up to 30 s for player 1 to reach state 18, closing message boxes (state 40) on the way.
    while (!(getInt(g, "currentPlayer") == 1 && Pool.top(game) == 18)) {
      assertTrue("the computer player did not shoot", System.currentTimeMillis() < end);
      if (Pool.top(game) == 40) {
        Pool.press(-5);
      }
      Thread.sleep(20);
    }
    // It aimed and set a power of its own, and its aim line is back on the table as it strikes.
    assertTrue(getInt(g, "aimStrength") > 0);
    assertEquals(true, call(get(g, "aimPreview"), "inSlot"));
  }

  @Test
  public void aimSetPowerAndShootMoveTheBalls() throws Exception {
    Object game = Pool.toAim();
    Class<?> g = game.getClass();
    int[] start = aim(g);
    Pool.press(-4);
    assertTrue("right turns the cue", cross(start, aim(g)) != 0);
    int[] turned = aim(g);
    Pool.press(35);
    int[] back = aim(g);
    assertEquals(-turned[0], back[0], 64);
    assertEquals(-turned[1], back[1], 64);

    // With a group to play (solids for player 0), 1 and 3 aim at the balls of that group.
    ((int[]) get(g, "ballMasks"))[1] = 254;
    Pool.press(-5);
    Pool.waitTop(game, 17, 3000);
    Pool.press(-6);
    Pool.reach(game, 9, 3000);
    Pool.press(49);
    int[] a = aim(g);
    Object[] balls = (Object[]) get(g, "actorSlots");
    int cx = getInt(balls[0], "x"), cy = getInt(balls[0], "y");
    int hits = 0;
    for (int i = 1; i < 8; i++) {
      int[] to = {getInt(balls[i], "x") - cx, getInt(balls[i], "y") - cy};
      long len = (long) Math.sqrt((double) to[0] * to[0] + (double) to[1] * to[1]);
      // The cross product over the offset's length is 16384 times the sine of the angle: under 256
      // keeps the ball within about 1/64 radian of the line, and a positive dot product keeps it
      // ahead.
      if (Math.abs(((long) a[0] * to[1] - (long) a[1] * to[0]) / len) < 256 && (long) a[0] * to[0] + (long) a[1] * to[1] > 0) {
        hits++;
      }
    }
    assertTrue("1 aims at a solid", hits > 0);

    // Straight up at the rack at full power.
    int[] table = (int[]) get(g, "aimDirection");
    table[0] = 0;
    table[1] = 16384;
    Pool.shoot(game, 16384);
    Pool.waitTop(game, 18, 3000);
    int[][] rack = new int[16][];
    for (int i = 0; i < 16; i++) {
      rack[i] = new int[] {getInt(balls[i], "x"), getInt(balls[i], "y")};
    }
    // The balls move, collide, bank and drop through the physics while the shot rolls.
    Pool.waitTop(game, 21, 10000);
    int moved = 0;
    int pairs = 0;
    // Samples until the roll (state 21) ends, keeping the last values; a ball has moved when its x
    // and y shifts together pass 3 px.
    while (Pool.top(game) == 21) {
      moved = 0;
      for (int i = 1; i < 16; i++) {
        if (Math.abs(getInt(balls[i], "x") - rack[i][0]) + Math.abs(getInt(balls[i], "y") - rack[i][1]) > 3 << 14) {
          moved++;
        }
      }
      pairs = getInt(g, "collisionCount");
      Thread.sleep(20);
    }
    assertTrue("balls moved: " + moved, moved >= 4);
    assertTrue("contacts: " + pairs, pairs >= 10);
  }
}
