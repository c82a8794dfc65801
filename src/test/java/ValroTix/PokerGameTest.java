/*
 * Runs the poker game end to end under the emulator: each test presses keys, then reads or sets
 * the canvas class's static fields and a seat's fields by reflection through the shared helpers.
 * Most tests start from the menu or the table, wait for the human's turn, and assert on state
 * numbers such as currentState, gameState and currentSubState. Fields are set mid-run to force a
 * case: a huge stack so the human never goes broke, handsPlayed to reach a blind rise, a zero
 * stack to trigger a rebuy, and an old idle start time to pass the sixty-second limit. stop runs
 * after every test.
 */
package ValroTix;

import static SellaNia.Emulator.*;
import static ValroTix.Poker.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The game's jobs, each from the launcher's third entry as MicroEmulator runs it. */
public class PokerGameTest {

  @After
  public void end() throws Exception {
    stop();
  }

  @Test
  public void startsFromTheLauncherThroughLoadingToItsMenu() throws Exception {
    // The menu opens in state 0 with the cursor on entry 1, and string 275 is its play label in
    // English ("Jouer" in the French test below).
    Class<?> c = menu("en");
    assertEquals(0, getInt(c, "currentState"));
    assertEquals(1, getInt(c, "cursor"));
    assertEquals("Play", call(c, "getString", 275));
    assertEquals("\u00c7A \u00da", call(c, "expandEscapes", "\\62A \\46"));
    // One DOWN press takes the cursor from 1 to 6. FIRE there opens state 3, and SOFT1 returns to
    // state 0 with the cursor back on 1.
    press(DOWN);
    waitForInt(c, "cursor", 6, 1000);
    press(FIRE);
    waitForInt(c, "currentState", 3, 1000);
    press(SOFT1);
    waitForInt(c, "currentState", 0, 1000);
    assertEquals(1, getInt(c, "cursor"));
    // FIRE on entry 1 starts play, shown by phase reaching 3.
    press(FIRE);
    waitForInt(c, "phase", 3, 1000);
  }

  @Test
  public void goalsThenHandsWithBlindsDealingAndFourBettingRounds() throws Exception {
    Class<?> c = menu("en");
    // FIRE leads to gameState 4 and a second FIRE to sub-state 7, whose footer must show the 10
    // and 20 blinds.
    press(FIRE);
    waitForInt(c, "gameState", 4, 20000);
    press(FIRE);
    waitForInt(c, "currentSubState", 7, 5000);
    String blinds = (String) get(c, "footerText");
    assertTrue(blinds, blinds.contains("10") && blinds.contains("20"));
    humanTurn(c, 30000);
    assertEquals(10, getInt(c, "smallBlind"));
    assertEquals(20, getInt(c, "bigBlind"));
    // The blind seats follow the dealer modulo five seats: dealer 4 gives small blind 0 and big
    // blind 1.
    int dealer = getInt(c, "dealerSeat"), small = getInt(c, "smallBlindSeat");
    assertEquals((dealer + 1) % 5, small);
    assertEquals((small + 1) % 5, getInt(c, "bigBlindSeat"));
    // Every seat holds its second hole card, while boardRanks[0] is still -1 because no board card
    // is out yet.
    for (int i = 0; i < 5; i++) {
      assertNotEquals(-1, ((int[]) get(player(c, i), "holeRanks"))[1]);
    }
    assertEquals(-1, ((int[]) get(c, "boardRanks"))[0]);
    // the human, who calls everything, is not to go broke here
    set(player(c, 4), "chips", 100000);
    // Three hands at least, one of them through the river to a showdown; the deck is full again
    // for each hand.
    boolean showdown = false;
    // Runs at least three hands and keeps going until one reaches a showdown. The assert stops a
    // run with no showdown at seven hands instead of letting it loop on.
    for (int hand = 1; hand <= 3 || !showdown; hand++) {
      assertTrue(hand < 8);
      // Sub-state 5 ends a hand. More than one live seat at that point means a showdown, which
      // must have gone to round 4.
      playUntil(c, () -> is(c, "currentSubState", 5), 120000);
      if (live(c) > 1) {
        showdown = true;
        assertEquals(4, getInt(c, "round"));
        java.util.Set<Integer> cards = new java.util.HashSet<Integer>();
        int[] board = (int[]) get(c, "boardRanks");
        short[] suits = (short[]) get(c, "boardSuits");
        // Each card is packed as rank | suit << 4, so 5 board and 10 hole cards give 15 distinct
        // values only if no card was dealt twice.
        for (int i = 0; i < 5; i++) {
          cards.add(board[i] | suits[i] << 4);
        }
        for (int i = 0; i < 5; i++) {
          int[] r = (int[]) get(player(c, i), "holeRanks"), s = (int[]) get(player(c, i), "holeSuits");
          cards.add(r[0] | s[0] << 4);
          cards.add(r[1] | s[1] << 4);
        }
        assertEquals(15, cards.size());
      }
      // The hand counter is pushed to 10 only after three hands and a showdown. Pushing it also
      // ends the loop, since hand becomes 4 and showdown is true.
      if (hand >= 3 && showdown) {
        // blinds rise every ten hands: the next one is the eleventh (its start waits for this screen)
        set(player(c, 4), "handsPlayed", 10);
      }
      // Waits for the end screen to go, so the next pass cannot match the same hand's sub-state 5
      // again.
      playUntil(c, () -> !is(c, "currentSubState", 5), 20000);
    }
    // Sub-state 4 of the eleventh hand is reached with the blinds doubled from 10/20 to 20/40.
    playUntil(c, () -> is(c, "currentSubState", 4), 60000);
    assertEquals(20, getInt(c, "smallBlind"));
    assertEquals(40, getInt(c, "bigBlind"));
  }

  @Test
  public void theHumanRaisesChecksAndFoldsAndTheComputersAnswerAndTalk() throws Exception {
    Class<?> c = table();
    humanTurn(c, 30000);
    Object me = player(c, 4);
    set(me, "chips", 5000);
    // UP then FIRE opens the raise picker (actionOptions 5). It starts at the minimum raise,
    // currentBet plus raise_amount, e.g. 20 + 20 = 40.
    press(UP);
    press(FIRE);
    waitForInt(c, "actionOptions", 5, 2000);
    int min = getInt(c, "currentBet") + getInt(c, "raise_amount");
    assertEquals(min, getInt(me, "betAmount"));
    // A second UP and FIRE adds one step of 10.
    press(UP);
    press(FIRE);
    assertEquals(min + 10, getInt(me, "betAmount"));
    // a typed amount: under the minimum raise it is refused, then a bigger one is taken
    int bet = getInt(c, "currentBet");
    // '*' switches to typing an amount (actionOptions 12).
    press('*');
    waitForInt(c, "actionOptions", 12, 1000);
    press(DOWN);
    // An amount 10 under the minimum leaves currentBet unchanged and resets typedAmount to 0.
    typeNumber(min - 10);
    press(FIRE);
    assertEquals(bet, getInt(c, "currentBet"));
    assertEquals(0, getInt(me, "typedAmount"));
    // 300 or the minimum, whichever is larger, so the typed raise is always valid.
    int raise = Math.max(300, min);
    typeNumber(raise);
    set(c, "commentChance", (short) 990);
    set(c, "commentMade", false);
    // commentChance and commentMade were set just before this press, so a computer remark is
    // expected in answer to the raise.
    press(FIRE);
    waitForInt(c, "currentBet", raise, 2000);
    assertEquals(raise, getInt(me, "roundBet"));
    // a computer facing the big raise makes a remark; each one calls, raises or folds
    waitFor(() -> flag(c, "speechActive"), 15000);
    assertNotEquals("", get(c, "speechText"));
    playUntil(c, () -> !is(c, "round", 1) || is(c, "currentSubState", 5), 60000);
    // Once the round moves on or the hand ends, each computer seat must have folded, gone all in
    // or matched the raise.
    for (int i = 0; i < 4; i++) {
      Object p = player(c, i);
      assertTrue(flag(p, "folded") || flag(p, "allIn") || getInt(p, "bet") >= raise);
    }
    // On the next turn, FIRE on the default option checks or calls, so the two counters together
    // rise by one.
    nextTurn(c, 60000);
    int moves = getInt(me, "checks") + getInt(me, "calls");
    press(FIRE);
    assertEquals(moves + 1, getInt(me, "checks") + getInt(me, "calls"));
    nextTurn(c, 60000);
    // DOWN then FIRE folds. If a confirmation appears, LEFT then FIRE accepts it.
    press(DOWN);
    press(FIRE);
    if (flag(c, "confirmingFold")) {
      press(LEFT);
      press(FIRE);
    }
    waitFor(() -> flag(me, "folded"), 2000);
  }

  @Test
  public void showdownPaysTheBestHandAndABrokeComputerBuysBackIn() throws Throwable {
    Class<?> c = table();
    humanTurn(c, 30000);
    set(player(c, 4), "chips", 100000);
    // Adds up every chip on the table: the forced 100000 human stack, each computer's stack and
    // bet, and the human's bet. Chips only move between seats and the pot, so this sum must
    // survive the payout.
    int total = 100000;
    for (int i = 0; i < 4; i++) {
      total += getInt(player(c, i), "chips") + getInt(player(c, i), "bet");
    }
    total += getInt(player(c, 4), "bet");
    int start = total;
    // Catches the end screen a few frames in, with at least two seats live. At that point the
    // records are ranked and paid, but the next hand has not begun.
    playUntil(c, () -> is(c, "currentSubState", 5) && getInt0(c, "subStateFrames") >= 2 && getInt0(c, "subStateFrames") <= 15
        && live0(c) > 1, 300000);
    Object[] ranked = (Object[]) get(c, "handRecords");
    Class<?> rec = type("ValroTix.Record");
    // compareHands returns the better of two records, or null when they tie.
    java.lang.invoke.MethodHandle compare = handle(canvas(), "compareHands", rec, rec);
    assertEquals(getInt(c, "winnerIndex"), ((Number) get(ranked[0], "player")).intValue());
    // No seat that stayed in may beat the first record.
    for (int i = 1; i < 5; i++) {
      Object p = player(c, ((Number) get(ranked[i], "player")).intValue());
      if (!flag(p, "folded")) {
        Object better = compare.invoke(ranked[0], ranked[i]);
        assertTrue(better == null || better == ranked[0]);
      }
    }
    // splitPot is true exactly when the top two records tie.
    assertEquals(compare.invoke(ranked[0], ranked[1]) == null, flag(c, "splitPot"));
    int sum = 0, won = 0;
    for (int i = 0; i < 5; i++) {
      sum += getInt(player(c, i), "chips");
      won += ((int[]) get(c, "playerScores"))[i];
    }
    // Stacks plus what remains in accumulatedBet must equal the starting total, and playerScores
    // must add up to payoutPot.
    assertEquals(start, sum + getInt(c, "accumulatedBet"));
    assertEquals(won, getInt(c, "payoutPot"));
    // a computer that loses everything is offered one rebuy and takes it. Broke seats are offered
    // from the highest down, so the highest computer seat that did not win goes broke: only the
    // winner (with chips) and the human (never offered) sit above it, whatever else this game did.
    int broke = getInt(c, "winnerIndex") == 3 ? 2 : 3;
    Object p = player(c, broke);
    set(p, "rebought", false);
    set(p, "eliminated", false);
    set(p, "chips", 0);
    // Sub-state 11 is the rebuy offer, and rebuySeat must name the seat just made broke.
    playUntil(c, () -> is(c, "currentSubState", 11), 20000);
    assertEquals(broke, getInt(c, "rebuySeat"));
    // the next hand starts with the new stack (its blind, if any, moved into its bet)
    waitFor(() -> is(c, "currentSubState", 3) || is(c, "currentSubState", 4), 20000);
    // The rebuy stack is 500, counted as chips plus bet because a blind may already have moved
    // into the bet.
    assertTrue(flag(p, "rebought"));
    assertEquals(500, getInt(p, "chips") + getInt(p, "bet"));
  }

  @Test
  public void inGameMenuResumesAndShowsHelpAndStatisticsAndADigitSequenceTakesEveryStack() throws Exception {
    Class<?> c = table();
    humanTurn(c, 30000);
    // SOFT2 opens the in-game menu (gameState 3) with its cursor on the first entry.
    press(SOFT2);
    waitForInt(c, "gameState", 3, 2000);
    assertEquals(0, getInt(c, "gameMenuCursor"));
    // Three DOWNs and FIRE set gameEnded. Three RIGHTs turn to statsPage 2, and SOFT1 clears
    // gameEnded again.
    for (int i = 0; i < 3; i++) {
      press(DOWN);
    }
    press(FIRE);
    assertTrue(flag(c, "gameEnded"));
    for (int i = 0; i < 3; i++) {
      press(RIGHT);
    }
    assertEquals(2, getInt(c, "statsPage"));
    press(SOFT1);
    assertFalse(flag(c, "gameEnded"));
    // Two DOWNs and FIRE give currentState 2, and FIRE again gives state 5, where RIGHT turns
    // textPage. Each SOFT1 steps back one level.
    press(DOWN);
    press(DOWN);
    press(FIRE);
    assertEquals(2, getInt(c, "currentState"));
    press(FIRE);
    assertEquals(5, getInt(c, "currentState"));
    press(RIGHT);
    assertEquals(1, getInt(c, "textPage"));
    press(SOFT1);
    assertEquals(2, getInt(c, "currentState"));
    press(SOFT1);
    assertFalse(flag(c, "gameEnded"));
    // Two UPs and FIRE on the first entry resume play in gameState 2.
    press(UP);
    press(UP);
    press(FIRE);
    waitForInt(c, "gameState", 2, 2000);
    humanTurn(c, 5000);
    // Typing 1337 on the human's turn moves every stack to seat 4. The four computers are left
    // with 0 chips and the total is unchanged.
    int stacks = 0;
    for (int i = 0; i < 5; i++) {
      stacks += getInt(player(c, i), "chips");
    }
    typeNumber(1337);
    assertEquals(stacks, getInt(player(c, 4), "chips"));
    for (int i = 0; i < 4; i++) {
      assertEquals(0, getInt(player(c, i), "chips"));
    }
  }

  @Test
  public void inFrenchWithMusicTheGameGoesBackToTheLauncherOnQuitAndAfterSixtySeconds() throws Exception {
    // The French run starts with sound on. The launcher must be the current display before the
    // game is started from it.
    Object midlet = start("fr");
    set(midlet.getClass(), "soundEnabled", true);
    Object launcher = get(midlet, "gameLoop");
    waitFor(() -> current() == launcher, 5000);
    call(midlet, "startGloftGame");
    Class<?> c = canvas();
    waitForInt(c, "phase", 2, 20000);
    assertEquals("Jouer", call(c, "getString", 275));
    waitForInt(c, "currentSound", 2, 5000);
    press(FIRE);
    waitForInt(c, "gameState", 4, 20000);
    press(FIRE);
    waitForInt(c, "gameState", 2, 5000);
    // From the in-game menu, the second entry quits to the launcher, which shows index 2 selected
    // in state 3.
    press(SOFT2);
    waitForInt(c, "gameState", 3, 2000);
    press(DOWN);
    press(FIRE);
    waitFor(() -> current() == get0(midlet, "gameLoop"), 5000);
    assertEquals(2, getInt(current(), "selectedIndex"));
    assertEquals(3, getInt(current(), "state"));
    // a second start, cut off by the demo limit
    call(midlet, "startGloftGame");
    waitForInt(c, "phase", 2, 20000);
    press(FIRE);
    waitForInt(c, "gameState", 4, 20000);
    press(FIRE);
    waitForInt(c, "gameState", 2, 5000);
    set(c, "idleStartTime", System.currentTimeMillis() - 61000);
    // idleStartTime was moved 61 seconds back, past the sixty-second limit, so the game returns to
    // the launcher on its own.
    waitFor(() -> current() == get0(midlet, "gameLoop"), 5000);
    assertEquals(2, getInt(current(), "selectedIndex"));
  }

  /**
   * Turns any reflection failure into null, so the polling lambdas compare against null instead of
   * throwing.
   */
  private static Object get0(Object target, String field) {
    try {
      return get(target, field);
    } catch (Exception e) {
      return null;
    }
  }
}
