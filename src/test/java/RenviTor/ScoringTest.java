/*
 * Checks bowling scoring through the shared game: strikes, spares, the tenth frame's bonus balls
 * and the money paid on the results screen. Each test bowls into a game reset by newGame, and the
 * helpers read player 0's total and ball array.
 */
package RenviTor;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScoringTest {

  private static Object game;
  private static Class<?> data;

  @BeforeClass
  public static void startTheGame() throws Exception {
    game = Bowling.start();
    data = Bowling.data();
    call(game, "hideNotify");
  }

  @Before
  public void newGame() throws Exception {
    // The game object is shared by the class, so each test starts from a reset game.
    call(game, "newGame");
  }

  private static int score() throws Exception {
    return ((int[]) get(data, "scores"))[0];
  }

  private static int[] balls() throws Exception {
    // Each ball takes one slot in player 0's array; a strike fills its frame's second slot with 0.
    return (int[]) ((Object[]) get(data, "frames"))[0];
  }

  @Test
  public void aStrikeEndsTheFrameAndAddsTheNextTwoBalls() throws Throwable {
    Bowling.bowl(game, 10);
    // One strike uses up a whole frame, so the frame index moves from 0 to 1 after one ball.
    assertEquals(1, getInt(game, "frame"));
    Bowling.bowl(game, 3, 4);
    // The strike earns 10 + 3 + 4 = 17, and the open frame adds 7, for a total of 24.
    assertEquals(10 + 7 + 7, score());
    assertArrayEquals(new int[] {10, 0, 3, 4}, java.util.Arrays.copyOf(balls(), 4));
  }

  @Test
  public void aSpareAddsTheNextBall() throws Throwable {
    Bowling.bowl(game, 6, 4, 5, 0);
    assertEquals(10 + 5 + 5, score());
  }

  @Test
  public void theTenthFrameGivesBonusBallsForAStrikeOrASpare() throws Throwable {
    // Eighteen zeros fill frames one to nine, so the next balls fall in the tenth frame.
    Bowling.bowl(game, new int[18]);
    Bowling.bowl(game, 3, 4);
    assertEquals("an open tenth ends the game", 2, getInt(game, "state"));
    assertEquals(0, getInt(type("RenviTor.ccMIDlet"), "bonusCount"));
    call(game, "newGame");
    Bowling.bowl(game, new int[18]);
    Bowling.bowl(game, 7, 3);
    assertEquals("a spare racks the pins for one more ball", 0, getInt(game, "state"));
    // pinState[0] reads 0 after the spare, as the pins are set up again for the bonus ball.
    assertEquals(0, ((int[]) get(game, "pinState"))[0]);
    Bowling.bowl(game, 10);
    assertEquals(2, getInt(game, "state"));
    // Gives 7 + 3 + 10 = 20, with the bonus ball counted once in the tenth frame.
    assertEquals(20, score());
    assertEquals(1, getInt(type("RenviTor.ccMIDlet"), "bonusCount"));
    call(game, "newGame");
    Bowling.bowl(game, new int[18]);
    // A tenth-frame strike gives two bonus balls: 10 + 5 + 3 = 18, and the bonus count is 2.
    Bowling.bowl(game, 10, 5, 3);
    assertEquals(18, score());
    assertEquals(2, getInt(type("RenviTor.ccMIDlet"), "bonusCount"));
    // Each bonus ball takes its own two-slot frame, so the balls land at indexes 18, 20 and 22.
    assertEquals(10, balls()[18]);
    assertEquals(5, balls()[20]);
    assertEquals(3, balls()[22]);
  }

  @Test
  public void theResultsPayForScoreSparesStrikesBonusAndAccuracy() throws Throwable {
    Bowling.bowl(game, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9, 1, 9);
    assertEquals(190, score());
    set(data, "bankBalance", 0);
    // With the flag set, drawResults adds the payout to the bank, which was zeroed just before so
    // that only the payout is counted.
    call(type("RenviTor.ccMIDlet"), "drawResults", 41, true);
    // 190 + 10 spares * 100 + 1 bonus ball * 50 + accuracy (10*5/12 + 90*10/12 = 79) * 5
    assertEquals(190 + 1000 + 50 + 395, getInt(data, "bankBalance"));
  }
}
