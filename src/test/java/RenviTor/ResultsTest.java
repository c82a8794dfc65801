/*
 * Bowls a perfect game and checks the score and the bank payout once the results screen has run.
 * It then checks that the payout was written to the record store.
 */
package RenviTor;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ResultsTest {

  @Test
  public void winningsAreAddedToTheBankAndSaved() throws Throwable {
    Object game = Bowling.start();
    Class<?> data = Bowling.data();
    set(data, "bankBalance", 1000);
    Bowling.bowl(game, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
    assertEquals(300, ((int[]) get(data, "scores"))[0]);
    // The payout arrives while the results screen counts up, so the test waits for its last step
    // before it reads the bank.
    waitForInt(game, "resultStep", 49, 5000);
    // score 300, 12 strikes at $250, 2 bonus balls at $50, accuracy 100% at $5
    assertEquals(1000 + 300 + 3000 + 100 + 500, getInt(data, "bankBalance"));
    set(data, "bankBalance", 0);
    // persistGame(false) loads from the record store. Zeroing the bank first proves that 4900
    // comes from the saved record and not from memory.
    call(type("RenviTor.ccMIDlet"), "persistGame", false);
    assertEquals(4900, getInt(data, "bankBalance"));
  }
}
