package QuateTro;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The physics on the table the game loaded (frame loop held): the shot set up by Game.aimActor,
 * rolled by Physics.simulate as state 21 does, contacts reported to Game.resolveCollision.
 */
public class PhysicsTest {

  static Object game;
  static Class<?> g;
  static Class<?> p;
  static Object[] balls;

  @BeforeClass
  public static void table() throws Exception {
    game = Pool.toAim();
    g = game.getClass();
    p = Pool.physics();
    balls = (Object[]) get(g, "actorSlots");
    // With the frame loop stopped, only this test's simulate calls move the balls.
    Pool.hold();
  }

  /** Only the cue ball and ball 1 on the table, at rest. */
  @Before
  public void clear() throws Exception {
    // Every ball but the cue ball and ball 1 is taken off, and all motion and spin are zeroed. The
    // count is reset so that contacts() shows only this test's pairs.
    for (Object b : balls) {
      set(b, "potted", b != balls[0] && b != balls[1]);
      set(b, "path", null);
      ((int[]) get(b, "velocity"))[0] = 0;
      ((int[]) get(b, "velocity"))[1] = 0;
      ((int[]) get(b, "spinAxis"))[0] = 0;
      ((int[]) get(b, "spinAxis"))[1] = 0;
    }
    set(g, "collisionCount", 0);
  }

  /**
   * Screen pixels go to 1 << 14 fixed point, with y negated because the game's y runs opposite to
   * the screen's. For example, put(b, 45, 140) stores x = 737280 and y = -2293760.
   */
  static void put(Object ball, int x, int y) throws Exception {
    set(ball, "x", x << 14);
    set(ball, "y", -y << 14);
  }

  static int px(Object ball) throws Exception {
    return getInt(ball, "x") >> 14;
  }

  static int py(Object ball) throws Exception {
    // This is the inverse of put: the value is negated first, then shifted.
    return -getInt(ball, "y") >> 14;
  }

  /** A shot of the cue ball as the player sets it: direction (screen px), strength, spin point. */
  static void strike(int dx, int dy, int strength, int spinUp) throws Throwable {
    // Direction uses the same fixed point and flipped y, so (0, -1) aims up the screen.
    int[] aim = (int[]) get(g, "aimDirection");
    aim[0] = dx << 14;
    aim[1] = -dy << 14;
    set(g, "aimStrength", strength);
    int[] spin = (int[]) get(g, "aimVector");
    spin[0] = 0;
    // Spin is given only along the shot: a negative spinUp is draw and a positive one is follow,
    // as drawAndFollowSpinActAtTheFirstContact relies on.
    spin[1] = -spinUp << 14;
    set(g, "autoAim", false);
    // autoAim is cleared so that aimActor takes the direction set above.
    Pool.invoke(g, "aimActor", balls[0], false);
  }

  static void roll(int ms) throws Throwable {
    // The simulation runs in 66 ms steps, rounded up, so roll(100) runs two steps (132 ms).
    for (int t = 0; t < ms; t += 66) {
      Pool.invoke(p, "simulate", 66);
    }
  }

  /** The contacts reported, as "ball/type" of the second body. */
  static String contacts() throws Exception {
    Object[][] pairs = (Object[][]) get(g, "collisionPairs");
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < getInt(g, "collisionCount"); i++) {
      // Each entry gives the first body's typeId, then the second body's type.
      b.append(getInt(pairs[i][0], "typeId")).append('/').append(getInt(pairs[i][1], "type")).append(' ');
    }
    return b.toString();
  }

  @Test
  public void aBallRollsSlowsDownAndStops() throws Throwable {
    put(balls[0], 45, 140);
    put(balls[1], 20, 20);
    strike(0, -1, 8192, 0);
    roll(100);
    int early = ((int[]) get(balls[0], "velocity"))[1];
    roll(500);
    assertTrue(((int[]) get(balls[0], "velocity"))[1] < early);
    roll(6000);
    // No body is still moving.
    assertEquals(0, getInt(p, "movingCount"));
    // 97.5 px/s against 30 px/s² rolls about 158 px: up to the top cushion and back down.
    assertEquals("0/8 ", contacts());
    assertTrue(py(balls[0]) > 13 && py(balls[0]) < 60);
  }

  @Test
  public void aHeadOnHitStopsTheCueBallAndSendsTheOtherOn() throws Throwable {
    put(balls[0], 45, 120);
    put(balls[1], 45, 100);
    strike(0, -1, 6000, 0);
    roll(600);
    assertEquals("0/1 ", contacts().substring(0, 4));
    // The cue ball stops where it met ball 1, with the centres about 5 px apart (105 against 100).
    assertTrue(Math.abs(py(balls[0]) - 105) <= 2);
    assertTrue(py(balls[1]) < 80);
    // A straight hit gives ball 1 no sideways motion.
    assertEquals(45, px(balls[1]));
  }

  @Test
  public void drawAndFollowSpinActAtTheFirstContact() throws Throwable {
    put(balls[0], 45, 120);
    put(balls[1], 45, 100);
    strike(0, -1, 6000, -9);
    roll(1500);
    assertTrue("draw brings the cue ball back", py(balls[0]) > 110);
    clear();
    put(balls[0], 45, 120);
    put(balls[1], 45, 100);
    strike(0, -1, 6000, 9);
    roll(1500);
    assertTrue("follow takes it on", py(balls[0]) < 95);
  }

  @Test
  public void aBallBanksOffACushion() throws Throwable {
    put(balls[0], 60, 120);
    put(balls[1], 20, 20);
    strike(1, -1, 6000, 0);
    roll(600);
    int vx = ((int[]) get(balls[0], "velocity"))[0];
    assertTrue("bounced back from the right cushion", vx < 0);
    assertTrue(px(balls[0]) <= 77);
    assertEquals("0/8 ", contacts());
  }

  @Test
  public void aBallDropsIntoAPocketAndPlaysOnWhenPutBack() throws Throwable {
    // Along the diagonal: ball 1 into the bottom right pocket, the cue ball following it in.
    put(balls[0], 50, 120);
    put(balls[1], 65, 135);
    strike(1, 1, 6000, 9);
    roll(2000);
    assertEquals(Boolean.TRUE, get(balls[1], "potted"));
    assertEquals(false, call(get(balls[1], "sprite"), "inSlot"));
    assertEquals(Boolean.TRUE, get(balls[0], "potted"));
    // In order: the cue ball hits ball 1, ball 1 meets a pocket (type 2), and then the cue ball
    // meets a pocket.
    assertTrue(contacts(), contacts().startsWith("0/1 1/2 0/2"));
    // Ball in hand, as the placement states put it back: it rolls from there.
    set(balls[0], "potted", false);
    set(balls[0], "state", 3);
    put(balls[0], 45, 120);
    strike(0, -1, 6000, 0);
    roll(300);
    assertTrue(py(balls[0]) < 110);
  }

  @Test
  public void theAimPreviewFindsTheFirstBallWithoutReportingIt() throws Throwable {
    put(balls[0], 45, 120);
    put(balls[1], 45, 60);
    // The preview starts from a reset physics list.
    Pool.invoke(p, "reset");
    strike(0, -1, 16384, 0);
    Object probe = get(balls[0], "probe");
    // With true, aimActor sets up the probe, not the ball itself.
    Pool.invoke(g, "aimActor", probe, true);
    int left = (Integer) Pool.invoke(p, "stepBodies", get(p, "bodies"), 1000, true);
    assertTrue(left >= 0);
    assertEquals(1, getInt(get(p, "contact"), "type"));
    assertSame(get(balls[1], "probe"), get(p, "target"));
    // The probe stops 5 px short of ball 1 at 60, the same centre spacing as the head-on hit.
    assertEquals(65, -getInt(probe, "y") >> 14, 1);
    // The preview adds no collision pairs, so the rules never see it.
    assertEquals(0, getInt(g, "collisionCount"));
    // The real balls did not move.
    assertEquals(120, py(balls[0]));
  }

  @Test
  public void thePathTestSeesBallsAndCushionsInTheWay() throws Throwable {
    put(balls[0], 45, 120);
    put(balls[1], 45, 80);
    Pool.invoke(p, "clearList");
    Object probe = get(balls[0], "probe");
    set(probe, "active", 1);
    int[] v = (int[]) get(probe, "velocity");
    v[0] = 0;
    v[1] = 30 << 14;
    Object[] bodies = (Object[]) get(p, "bodies");
    // Going 30 px up in 1024 ms reaches y 90, clear of contact at 85, so the sweep runs nearly its
    // full time. At 60 px it meets ball 1, and 40 px to the right it meets the cushion.
    assertTrue((Integer) Pool.invoke(p, "sweep", bodies, 1024, false, true, false) >= 1016);
    v[1] = 60 << 14;
    assertTrue((Integer) Pool.invoke(p, "sweep", bodies, 1024, false, true, false) < 1016);
    v[0] = 40 << 14;
    v[1] = 0;
    assertTrue((Integer) Pool.invoke(p, "sweep", bodies, 1024, false, true, false) < 1016);
    set(probe, "active", 0);
    // Farther takes more strength; a ball on another is no place for the cue ball.
    assertTrue((Integer) Pool.invoke(p, "attenuate", 1638, 100 << 14) > (Integer) Pool.invoke(p, "attenuate", 1638, 50 << 14));
    // At 84 the cue ball is 4 px from ball 1 at 80, inside the 5 px spacing.
    put(balls[0], 45, 84);
    assertEquals(true, Pool.invoke(p, "isOverlapping", balls[0]));
  }
}
