/*
 * Finishes a game of zero pins, then checks that leaving the results goes back to the launcher
 * menu on this game's entry, with the game, its sound and its loop thread released.
 */
package RenviTor;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ExitTest {

  @Test
  public void theEndOfTheResultsGoesBackToTheLauncherMenuOnThisGame() throws Throwable {
    Object game = Bowling.start();
    Object midlet = midlet();
    Bowling.bowl(game, new int[20]);
    // Up to ten presses, until the launcher's menu object is set.
    for (int i = 0; i < 10 && get(midlet, "gameLoop") == null; i++) {
      press(-5);
    }
    Object menu = get(midlet, "gameLoop");
    waitFor(() -> current() == menu, 3000);
    assertEquals(1, getInt(menu, "selectedIndex"));
    assertNull(get(midlet, "ccGame"));
    Class<?> cc = type("RenviTor.ccMIDlet");
    assertNull(get(cc, "game"));
    assertNull("sound released", get(cc, "soundData"));
    Thread.sleep(100);
    assertFalse("game loop ended", Thread.getAllStackTraces().values().stream()
        .anyMatch(s -> Arrays.stream(s).anyMatch(e -> e.getClassName().equals("RenviTor.GameData"))));
  }
}
