/*
 * Calls the game's own rule methods directly through method handles looked up once before all
 * tests: hand evaluation on PokerPlayer, compareHands and distributePot on PokerCanvas, and a
 * seat's blind, commit, action and decision methods. Helpers build seats from packed cards, wrap
 * them in Record objects, and load PokerCanvas's static players, handRecords and pot fields before
 * paying out. The emulator run and those statics are shared by every test in the class, so each
 * test sets the fields it reads before calling in.
 */
package ValroTix;

import static SellaNia.Emulator.*;
import static ValroTix.Poker.*;
import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hand evaluation and comparison, pots and side pots, and a seat's betting moves, on the
 * classes as the emulator loads them.
 */
public class PokerRulesTest {

  /**
   * Suit codes, packed into a card above its rank as suit << 4.
   */
  private static final int C = 0, D = 1, H = 2, S = 3;
  private static Class<?> pc, playerType, rec;
  private static MethodHandle newPlayer, deal, evaluate, compare, distribute;

  @BeforeClass
  public static void load() throws Exception {
    // One emulator run serves the whole class, and stop runs once after the last test.
    start("en");
    pc = type("ValroTix.PokerCanvas");
    playerType = type("ValroTix.PokerPlayer");
    rec = type("ValroTix.Record");
    newPlayer = handle(playerType, "new", String.class, int.class, boolean.class);
    deal = handle(playerType, "dealCard", int.class, int.class);
    evaluate = handle(playerType, "evaluateHand");
    compare = handle(pc, "compareHands", rec, rec);
    distribute = handle(pc, "distributePot");
  }

  @AfterClass
  public static void end() throws Exception {
    stop();
  }

  private static Object seat(int chips) throws Throwable {
    Object p = newPlayer.invoke("", 0, true);
    set(p, "chips", chips);
    return p;
  }

  /** A seat holding two hole cards and a board; cards are rank 0 (two) .. 12 (ace), then suit. */
  private static Object hand(int... rs) throws Throwable {
    Object p = seat(0);
    // Arguments come in (rank, suit) pairs. The first two cards go to slots 0 and 1 and the board
    // to slot 3 onward, so seven pairs fill slots 0, 1 and 3..7.
    for (int i = 0; i < rs.length / 2; i++) {
      deal.invoke(p, rs[2 * i] | rs[2 * i + 1] << 4, i < 2 ? i : i + 1);
    }
    evaluate.invoke(p);
    return p;
  }

  private static Object record(Object p, int player) throws Throwable {
    Object r = handle(rec, "new").invoke();
    set(r, "player", (byte) player);
    set(r, "category", get(p, "handRank"));
    set(r, "ranks", get(p, "cards"));
    return r;
  }

  @Test
  public void sevenCardsGiveTheBestCategoryAndFive() throws Throwable {
    int[][] hands = {
      {12, H, 11, H, 10, H, 9, H, 8, H, 0, C, 1, D},   // royal straight flush
      {3, S, 3, H, 3, D, 3, C, 12, H, 0, C, 1, D},     // four fives, ace kicker
      {5, S, 5, H, 5, D, 9, C, 9, H, 0, C, 1, D},      // sevens full of jacks
      {0, S, 4, S, 7, S, 9, S, 11, S, 12, H, 12, D},   // a flush beats the pair of aces
      {12, S, 0, H, 1, D, 2, C, 3, H, 9, C, 9, D},     // the wheel, ace low
      {6, S, 6, H, 6, D, 11, C, 2, H, 0, C, 9, D},     // three eights
      {10, S, 10, H, 4, D, 4, C, 2, H, 2, C, 12, D},   // the best two of three pairs, ace kicker
      {7, S, 7, H, 12, D, 0, C, 2, H, 4, C, 9, D},     // a pair of nines
      {12, S, 10, H, 8, D, 6, C, 4, H, 2, C, 0, D},    // ace high
    };
    // Expected best five ranks, scoring cards first, then kickers. The wheel lists five down to
    // two and puts the ace last.
    int[][] best = {
      {12, 11, 10, 9, 8}, {3, 3, 3, 3, 12}, {5, 5, 5, 9, 9}, {11, 9, 7, 4, 0}, {3, 2, 1, 0, 12},
      {6, 6, 6, 11, 9}, {10, 10, 4, 4, 12}, {7, 7, 12, 9, 4}, {12, 10, 8, 6, 4},
    };
    for (int i = 0; i < hands.length; i++) {
      Object p = hand(hands[i]);
      // The hands run from category 9 down to 1, so hand i must rate 9 - i.
      assertEquals("hand " + i, (byte) (9 - i), get(p, "handRank"));
      assertArrayEquals("hand " + i, best[i], (int[]) get(p, "cards"));
    }
    // two trips: the full house takes its pair of sevens from two of the suits that hold a seven
    Object p = hand(9, S, 9, H, 9, D, 5, C, 5, H, 5, S, 0, D);
    // With two sets of trips, the ranks 9 make the three and the sevens the pair. The pair's two
    // suits must differ and must not be diamonds.
    assertEquals((byte) 7, get(p, "handRank"));
    short[] suits = (short[]) get(p, "bestSuits");
    assertTrue(suits[3] != D && suits[4] != D && suits[3] != suits[4]);
  }

  @Test
  public void handsCompareByCategoryThenByTheCardsThatCountAndTieWhenEqual() throws Throwable {
    // Both hold a pair of aces. The king beats the queen as the next card, so the first record is
    // returned.
    Object acesKing = record(hand(12, S, 11, H, 12, D, 7, C, 4, H, 2, C, 0, D), 0);
    Object acesQueen = record(hand(12, C, 10, H, 12, H, 7, S, 4, D, 2, S, 0, H), 1);
    assertSame(acesKing, compare.invoke(acesKing, acesQueen));
    // Pairs of 9 and 5 beat pairs of 9 and 3 despite the ace kicker, because the second pair
    // counts first.
    Object jacksUp = record(hand(9, S, 9, H, 3, D, 3, C, 12, H, 1, C, 0, D), 0);
    Object jacksUpBetter = record(hand(9, C, 9, D, 5, D, 5, C, 2, H, 1, S, 0, H), 1);
    assertSame(jacksUpBetter, compare.invoke(jacksUp, jacksUpBetter));
    // Category decides first, whichever record is passed first.
    Object flush = record(hand(0, S, 4, S, 7, S, 9, S, 11, S, 12, H, 12, D), 0);
    Object straight = record(hand(12, C, 11, D, 10, H, 9, C, 8, D, 0, C, 1, D), 1);
    assertSame(flush, compare.invoke(straight, flush));
    // the board plays for both: a split
    Object boardA = record(hand(0, S, 1, H, 12, D, 11, C, 10, H, 9, C, 8, D), 0);
    Object boardB = record(hand(0, C, 1, D, 12, D, 11, C, 10, H, 9, C, 8, D), 1);
    assertNull(compare.invoke(boardA, boardB));
  }

  /** Seats with their hand bets and stacks; records in showdown order, best first. */
  private static void table(Object[] seats, int... order) throws Throwable {
    // The records are filled in the given order, so rs[0] is the best hand. pot sums every seat's
    // bet for the hand.
    Object ps = Array.newInstance(playerType, seats.length);
    Object rs = Array.newInstance(rec, seats.length);
    int pot = 0;
    for (int i = 0; i < seats.length; i++) {
      Array.set(ps, i, seats[i]);
      Array.set(rs, i, record(seats[order[i]], order[i]));
      pot += getInt(seats[i], "bet");
    }
    set(pc, "players", ps);
    set(pc, "handRecords", rs);
    set(pc, "playerCount", (byte) seats.length);
    set(pc, "accumulatedBet", pot);
    set(pc, "payoutPot", 0);
    // distributePot must move all of accumulatedBet into payoutPot.
    distribute.invoke();
    assertEquals(0, getInt(pc, "accumulatedBet"));
    assertEquals(pot, getInt(pc, "payoutPot"));
  }

  private static Object bet(Object p, int bet, int chips) throws Exception {
    set(p, "bet", bet);
    set(p, "chips", chips);
    return p;
  }

  private static int chips(Object p) throws Exception {
    return getInt(p, "chips");
  }

  @Test
  public void potPaysTheShortAllInItsShareSidePotsTheNextAndSplitsTies() throws Throwable {
    Object trips = bet(hand(6, S, 6, H, 6, D, 11, C, 2, H, 0, C, 9, D), 50, 0);
    Object twoPair = bet(hand(10, S, 10, H, 4, D, 4, C, 2, H, 0, C, 9, D), 200, 300);
    Object pair = bet(hand(7, S, 7, H, 12, D, 4, C, 2, H, 0, C, 9, D), 200, 300);
    // A folded seat with two cards and 20 in the pot. Its handRank is set to -1 below.
    Object folded = bet(hand(3, S, 3, H), 20, 480);
    set(folded, "handRank", (byte) -1);
    // Trips is all in for 50, so the main pot is 50 + 50 + 50 + 20 = 170 and goes to trips. The
    // side pot of 150 + 150 = 300 goes to twoPair, the best hand left. playerScores follows the
    // array order.
    table(new Object[] {pair, folded, trips, twoPair}, 2, 3, 0, 1);
    assertEquals(170, chips(trips));
    assertEquals(600, chips(twoPair));
    assertEquals(300, chips(pair));
    assertEquals(480, chips(folded));
    assertArrayEquals(new int[] {0, 0, 170, 300, 0}, (int[]) get(pc, "playerScores"));

    Object a = bet(hand(0, S, 1, H, 12, D, 11, C, 10, H, 9, C, 8, D), 100, 0);
    Object b = bet(hand(0, C, 1, D, 12, D, 11, C, 10, H, 9, C, 8, D), 100, 0);
    Object c = bet(hand(2, C, 3, D, 12, D, 11, C, 10, H, 5, C, 8, D), 100, 0);
    // a and b tie on the board, so the 300 pot splits 150 each and c gets nothing.
    table(new Object[] {a, b, c}, 0, 1, 2);
    assertEquals(150, chips(a));
    assertEquals(150, chips(b));
    assertEquals(0, chips(c));
  }

  @Test
  public void aSeatPaysBlindsCallsAndRaisesUpToItsStack() throws Throwable {
    MethodHandle blind = handle(playerType, "blindCost", int.class);
    MethodHandle commit = handle(playerType, "commit", int.class);
    MethodHandle act = handle(playerType, "applyAction", int.class);
    Object p = seat(100);
    // The seat pays 20, then 50, then 30, which adds up to its 100 stack. The raise to 200 is
    // therefore cut to the last 30 and leaves the seat all in, with roundBet and bet both 100.
    assertEquals(20, (int) blind.invoke(p, 20));
    commit.invoke(p, 50);
    assertEquals(50, (int) act.invoke(p, 4));
    set(p, "betAmount", 200);
    assertEquals(30, (int) act.invoke(p, 5));
    assertEquals(0, chips(p));
    assertEquals(100, getInt(p, "roundBet"));
    assertEquals(100, getInt(p, "bet"));
    assertTrue(flag(p, "allIn"));
    // A 10 stack against a 20 blind pays 10 and goes all in. Action 1 then pays 0 and marks the
    // seat folded.
    Object shortStack = seat(10);
    assertEquals(10, (int) blind.invoke(shortStack, 20));
    assertTrue(flag(shortStack, "allIn"));
    assertEquals(0, (int) act.invoke(shortStack, 1));
    assertTrue(flag(shortStack, "folded"));
  }

  @Test
  public void computerPlayersChooseOnlyMovesTheTableAllows() throws Throwable {
    MethodHandle decide = handle(playerType, "decideAction", int.class, int.class, int.class, boolean.class, boolean.class,
        short.class, boolean.class, int.class, boolean.class);
    // Fixed seeds for the case generator and for the game's random make the 2000 cases repeatable.
    Random r = new Random(7);
    set(pc, "random", new Random(3));
    int raises = 0, folds = 0;
    for (int i = 0; i < 2000; i++) {
      Object p = newPlayer.invoke("", 2 * r.nextInt(4), true);
      // roundBet is 0, 10 or 20, and currentBet adds 0 to 60 in steps of 20 on top of it.
      // allInOnly holds when calling would take the whole stack.
      int chips = 10 + r.nextInt(500), roundBet = r.nextInt(3) * 10, currentBet = roundBet + r.nextInt(4) * 20;
      boolean canCheck = currentBet == roundBet;
      boolean allInOnly = !canCheck && currentBet - roundBet >= chips;
      set(p, "chips", chips);
      set(p, "roundBet", roundBet);
      set(p, "strength", r.nextInt(101));
      set(pc, "currentBet", currentBet);
      // The minimum raise target is the larger of currentBet and 20, plus 20, e.g. currentBet 60
      // gives 80.
      int toReach = Math.max(currentBet, 20) + 20;
      int a = (int) decide.invoke(p, 30 + r.nextInt(300), 500, toReach, canCheck, allInOnly, (short) (1 + r.nextInt(4)),
          r.nextBoolean(), 0, false);
      String at = "case " + i + ": " + a;
      // With nothing owed, only codes 3, 2 and 5 are allowed. Facing a bet, only 1, 4, or 5 when
      // more than an all-in call is possible.
      if (canCheck) {
        assertTrue(at, a == 3 || a == 2 || a == 5);
      } else {
        assertTrue(at, a == 1 || a == 4 || a == 5 && !allInOnly);
      }
      if (a == 2 || a == 5) {
        int amount = getInt(p, "betAmount");
        // The amount must exceed currentBet, reach toReach unless it is the whole stack, and never
        // pass chips + roundBet. Code 2 is used only when currentBet is 0. Example: with 30 chips,
        // roundBet 10 and toReach 50, the only valid amount is 40.
        assertTrue(at, amount > currentBet && (amount >= toReach || amount == chips + roundBet) && amount <= chips + roundBet);
        assertEquals(at, currentBet == 0 ? 2 : 5, a);
        raises++;
      }
      if (a == 1) {
        folds++;
      }
    }
    // Raises and folds must each occur more than 100 times, so both paths above are exercised.
    assertTrue(raises > 100 && folds > 100);
  }
}
