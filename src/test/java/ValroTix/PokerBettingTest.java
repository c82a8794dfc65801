package ValroTix;

import static SellaNia.Emulator.*;
import static ValroTix.Poker.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The minimum a raise must reach on the turn and the river, where a bet is two big blinds. */
public class PokerBettingTest {

  @After
  public void end() throws Exception {
    stop();
  }

  @Test
  public void aRaiseUnderTheLastRaiseIsRefusedEvenAboveTwoBigBlinds() throws Exception {
    Class<?> c = table();
    humanTurn(c, 30000);
    Object me = player(c, 4);
    set(me, "chips", 100000);
    playUntil(c, () -> getInt0(c, "bettingRound") >= 3 && humanTurnNow(c), 300000);
    // a bet of 100 before the human
    set(c, "currentBet", 100);
    set(c, "raise_amount", 100);
    set(c, "turnStarted", true);
    waitFor(() -> humanTurnNow(c) && is(c, "actionOptions", 3), 2000);
    press(UP);
    press(FIRE);
    waitForInt(c, "actionOptions", 5, 2000);
    // The raise starts at the bet plus the last raise: 100 + 100 = 200.
    assertEquals(200, getInt(me, "betAmount"));
    press('*');
    typeNumber(60);
    press(FIRE);
    // 60 is under that minimum, so the bet stays 100 and entry (options 12) stays open.
    assertEquals(100, getInt(c, "currentBet"));
    assertEquals(12, getInt(c, "actionOptions"));
    typeNumber(200);
    press(FIRE);
    assertEquals(200, getInt(c, "currentBet"));
    // Raising 100 to 200 keeps the last raise at 100.
    assertEquals(100, getInt(c, "raise_amount"));
  }
}
