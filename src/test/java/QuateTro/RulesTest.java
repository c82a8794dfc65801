package QuateTro;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules after a shot, on a match as the game runs it (frame loop held): the contacts the
 * physics reported, then the rule machine (judgeShot), the shot's aftermath (applyShotResult) and
 * the change of turn (advanceTurn).
 */
public class RulesTest {

  static Object game;
  static Class<?> g;

  @BeforeClass
  public static void match() throws Exception {
    // One match serves every test, and each test sets up its own turn first.
    game = Pool.toAim();
    g = game.getClass();
    Pool.hold();
  }

  static Object ball(int number) throws Exception {
    // The game's bodies form a list from firstBody through next, and typeId is the ball number.
    for (Object b = get(g, "firstBody"); b != null; b = get(b, "next")) {
      if (getInt(b, "typeId") == number) {
        return b;
      }
    }
    throw new AssertionError("no ball " + number);
  }

  static Object pocket() throws Exception {
    return get(Pool.physics(), "firstPocket");
  }

  /** Player 0 (the human) to shoot with the given visits; groups as given or the table open. */
  static void turn(int player, int visits, boolean open) throws Exception {
    set(g, "currentPlayer", player);
    set(g, "visits", (byte) visits);
    set(g, "breakDone", true);
    set(g, "tableOpen", open);
    set(g, "cueInHand", false);
    set(g, "matchResult", (byte) 0);
    int[] masks = (int[]) get(g, "ballMasks");
    // 65278 is every object ball but the 8, 254 is balls 1 to 7, and 65024 is balls 9 to 15. Slots
    // 0 and 1 hold player 0's group and slots 4 and 5 hold player 1's.
    int solids = open ? 65278 : 254;
    int stripes = open ? 65278 : 65024;
    masks[0] = masks[1] = solids;
    masks[4] = masks[5] = stripes;
  }

  /** The contacts of a shot, pairs of (ball number or -1 for a pocket, -2 for a cushion). */
  static void shot(int... pairs) throws Throwable {
    Object[][] list = (Object[][]) get(g, "collisionPairs");
    for (int i = 0; i < pairs.length; i += 2) {
      list[i / 2][0] = ball(pairs[i]);
      // A cushion is stood for by the first entry of bodySlots.
      list[i / 2][1] = pairs[i + 1] == -1 ? pocket() : pairs[i + 1] == -2 ? ((Object[]) get(Pool.physics(), "bodySlots"))[0] : ball(pairs[i + 1]);
    }
    set(g, "collisionCount", pairs.length / 2);
    Pool.invoke(game, "judgeShot");
    Pool.invoke(game, "applyShotResult");
  }

  static int count() throws Exception {
    return getInt(g, "shotFlags");
  }

  @Test
  public void aLegalPotKeepsTheTurn() throws Throwable {
    turn(0, 1, false);
    shot(0, 3, 3, -1);
    // Of 0x2000 and 0x2, a legal pot sets only 0x2000; the miss below sets only 0x2.
    assertEquals(0x2000, count() & 0x2002);
    assertEquals(0, getInt(g, "currentPlayer"));
    assertEquals(Boolean.FALSE, get(g, "cueInHand"));
  }

  @Test
  public void aMissPassesTheTurnForOneVisit() throws Throwable {
    turn(0, 1, false);
    shot(0, 3, 3, -2);
    assertEquals(2, count() & 0x2002);
    assertEquals(1, getInt(g, "currentPlayer"));
    Pool.invoke(g, "advanceTurn");
    // The opponent gets one visit after a plain miss.
    assertEquals(1, getInt(g, "visits"));
  }

  @Test
  public void theWrongBallFirstIsAFoulGivingBallInHandAndTwoVisits() throws Throwable {
    turn(0, 1, false);
    shot(0, 10, 10, -2);
    assertEquals(0x44202, count() & 0x44202);
    assertEquals(1, getInt(g, "currentPlayer"));
    assertEquals(Boolean.TRUE, get(g, "cueInHand"));
    Pool.invoke(g, "advanceTurn");
    assertEquals(2, getInt(g, "visits"));
    // The first of the two visits may miss without losing the table.
    set(g, "cueInHand", false);
    // Player 1 is now the shooter, and misses with a visit to spare.
    shot(0, 10, 10, -2);
    assertEquals(1, getInt(g, "currentPlayer"));
    assertEquals(1, getInt(g, "visits"));
  }

  @Test
  public void theCueBallOffTheTableIsAFoul() throws Throwable {
    turn(0, 1, false);
    set(g, "autoSelect", true);
    Object cue = get(g, "cueBall");
    int x = getInt(cue, "x");
    set(cue, "x", 2 << 14);
    try {
      shot(0, 3, 3, -2);
    } finally {
      set(cue, "x", x);
    }
    assertEquals(0x4202, count() & 0x4202);
    assertEquals(1, getInt(g, "currentPlayer"));
    assertEquals(Boolean.TRUE, get(g, "cueInHand"));
  }

  @Test
  public void pottingTheCueBallIsAFoul() throws Throwable {
    turn(0, 1, false);
    shot(0, 3, 0, -1);
    assertEquals(0x40042, count() & 0x40042);
    assertEquals(1, getInt(g, "currentPlayer"));
    assertEquals(Boolean.TRUE, get(g, "cueInHand"));
  }

  @Test
  public void theBlackPottedOnTheOpenTableLosesTheGame() throws Throwable {
    turn(0, 1, true);
    shot(0, 8, 8, -1);
    // Of 0x10 and 0x8, this shot sets only 0x10.
    assertEquals(0x10, count() & 0x18);
    // The human's loss shows as matchResult 3 and endScreen 61; the same shot by the computer
    // gives endScreen 7.
    assertEquals(3, getInt(g, "matchResult"));
    assertEquals(61, getInt(g, "endScreen"));
    // The same shot by the computer player is the human's win.
    turn(1, 1, true);
    shot(0, 8, 8, -1);
    assertEquals(7, getInt(g, "endScreen"));
  }

  @Test
  public void theFirstPotOnTheOpenTableGivesTheGroup() throws Throwable {
    turn(0, 1, true);
    shot(0, 11, 11, -1);
    assertEquals(0x2180, count() & 0x2182);
    int[] masks = (int[]) get(g, "ballMasks");
    // Potting 11, a stripe, gives player 0 the stripes (65024) and player 1 the solids (254).
    assertEquals(65024, masks[0]);
    assertEquals(254, masks[4]);
  }
}
