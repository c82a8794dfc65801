/*
 * Drives the launcher menus through real key presses with its frame loop running. The tests open
 * each game's info screen, start each game and end it through its own shutdown, use the overlay
 * menus and the full-version links, and pause or hide the launcher. Each test starts its own
 * launcher, and stop ends any left running after it. Link requests are picked up from
 * MicroEmulator's log messages.
 */
package SellaNia;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class DemoMenuTest {

  /**
   * Key codes as the display delivers them: UP, DOWN and FIRE, then soft keys 1 and 2.
   */
  private static final int UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

  @After
  public void end() throws Exception {
    stop();
  }

  /** The URLs that the MIDlet hands to platformRequest; headless MicroEmulator only reports them. */
  private static List<String> platformRequests() {
    // A Vector holds the URLs, as messages may be added from the emulator's thread while the test
    // reads the list.
    List<String> urls = new Vector<String>();
    Message.addListener((level, title, text, e) -> {
      if (text != null && text.startsWith("MIDlet requests that the device handle the following URL: ")) {
        // Keeps the URL that follows the first ": " in the message.
        urls.add(text.substring(text.indexOf(": ") + 2));
      }
    });
    return urls;
  }

  /** Confirms the info screen, then waits until the progress bar has started that game. */
  private static void startGame(Object midlet, Object canvas, String game) throws Exception {
    waitForInt(canvas, "state", 9, 2000);
    press(FIRE);
    waitFor(() -> {
      try {
        // The game has started once its field is set and the launcher has let go of its frame
        // loop.
        return get(midlet, game) != null && get(midlet, "gameLoop") == null;
      } catch (Exception e) {
        return false;
      }
    }, 3000);
  }

  /**
   * Ends the running game through its own shutdown, which hands back to restartOrExit. QuateTro's
   * loop is stopped so that its own thread calls the shutdown, as it does when a game ends.
   */
  private static void endGame(int game, boolean restart) throws Exception {
    Object midlet = midlet();
    if (game == 0) {
      // QuateTro's screen is asked to stop, so its own thread runs the shutdown; finished carries
      // the restart choice.
      Object screen = get(type("QuateTro.GameMidlet"), "screen");
      set(screen, "finished", restart);
      set(screen, "stopRequested", true);
    } else {
      call(type(game == 1 ? "RenviTor.ccMIDlet" : "ValroTix.GloftMHMP"), game == 1 ? "destroyMidlet" : "shutdown", restart);
    }
    waitFor(() -> {
      try {
        // Done once the game is gone and, on a restart, once the launcher's canvas is on screen
        // again.
        return get(midlet, "gameMidlet") == null && (!restart || current() == get(midlet, "gameLoop"));
      } catch (Exception e) {
        return false;
      }
    }, 5000);
  }

  private static void waitForExit(Object midlet) throws InterruptedException {
    // The current MIDlet changes once this launcher has been destroyed.
    waitFor(() -> midlet() != midlet, 3000);
  }

  @Test
  public void mainMenuWrapsAndOpensTheInfoScreenOfEachGame() throws Exception {
    Object canvas = mainMenu("en");
    // UP from entry 0 wraps to entry 3, and DOWN brings the cursor back to 0.
    press(UP);
    waitForInt(canvas, "selectedIndex", 3, 1000);
    press(DOWN);
    waitForInt(canvas, "selectedIndex", 0, 1000);
    for (int game = 0; game < 3; game++) {
      press(FIRE);
      waitForInt(canvas, "state", 9, 1000);
      assertEquals(game, getInt(canvas, "selectedIndex"));
      // Back through the overlay's "main menu" item, then on to the next entry.
      press(SOFT2);
      waitForInt(canvas, "state", 11, 1000);
      press(DOWN);
      press(FIRE);
      waitForInt(canvas, "state", 2, 1000);
      // One more DOWN moves the cursor to the next game's entry.
      press(DOWN);
    }
    // After the three games the cursor rests on the fourth entry, index 3.
    waitForInt(canvas, "selectedIndex", 3, 1000);
  }

  @Test
  public void eachGameStartsFromItsEntryAndComesBackToItsStartScreen() throws Exception {
    Object canvas = mainMenu("en");
    Object midlet = midlet();
    // Fields on the launcher that hold each running game, in menu order.
    String[] games = {"gameMidlet", "ccGame", "gloftGame"};
    press(FIRE);
    for (int game = 0; game < 3; game++) {
      startGame(midlet, canvas, games[game]);
      endGame(game, true);
      canvas = get(midlet, "gameLoop");
      // After a restart the launcher shows the game-start screen (state 3) with that game's entry
      // still selected.
      assertEquals(3, getInt(canvas, "state"));
      assertEquals(game, getInt(canvas, "selectedIndex"));
      assertNull(get(midlet, games[game]));
      // The game-start screen leads only to the full-version link, so the test opens the next
      // entry's info screen itself.
      set(canvas, "selectedIndex", Math.min(game + 1, 2));
      set(canvas, "state", 9);
    }
    startGame(midlet, canvas, games[2]);
    // Ending without a restart makes the launcher exit.
    endGame(2, false);
    waitForExit(midlet);
  }

  @Test
  public void overlayMenusContinueShowAboutAndExit() throws Exception {
    Object canvas = mainMenu("en");
    Object midlet = midlet();
    press(SOFT2);
    waitForInt(canvas, "state", 11, 1000);
    // UP wraps the overlay cursor from 0 to 2, DOWN brings it back, and DOWN again with FIRE opens
    // the About screen (state 12).
    press(UP);
    waitForInt(canvas, "menuIndex", 2, 1000);
    press(DOWN);
    waitForInt(canvas, "menuIndex", 0, 1000);
    press(DOWN);
    press(FIRE);
    waitForInt(canvas, "state", 12, 1000);
    assertEquals("1.0.0", ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
    press(SOFT1);
    waitForInt(canvas, "state", 2, 1000);
    press(SOFT2);
    waitForInt(canvas, "state", 11, 1000);
    // FIRE on item 0, continue, closes the overlay.
    press(FIRE);
    waitForInt(canvas, "state", 2, 1000);

    // The two-item menu belongs to the game-start screen shown after a game.
    press(FIRE);
    startGame(midlet, canvas, "gameMidlet");
    endGame(0, true);
    canvas = get(midlet, "gameLoop");
    press(SOFT2);
    waitForInt(canvas, "state", 10, 1000);
    press(DOWN);
    // This menu has two items, so its cursor is the flag secondItemSelected rather than an index.
    assertEquals(Boolean.TRUE, get(canvas, "secondItemSelected"));
    press(UP);
    // The first item returns to the game-start screen, state 3; the second exits the MIDlet.
    press(FIRE);
    waitForInt(canvas, "state", 3, 1000);
    press(SOFT2);
    waitForInt(canvas, "state", 10, 1000);
    press(DOWN);
    press(FIRE);
    waitForExit(midlet);
  }

  @Test
  public void fullVersionLinksRequestTheJadUrlsAndExit() throws Exception {
    // The listener is added before the launcher starts, so that no request is missed.
    List<String> urls = platformRequests();
    mainMenu("en");
    Object midlet = midlet();
    // UP wraps to the fourth entry, whose link request ends the MIDlet.
    press(UP);
    press(FIRE);
    waitForExit(midlet);

    Object canvas = mainMenu("en");
    midlet = midlet();
    press(FIRE);
    startGame(midlet, canvas, "gameMidlet");
    endGame(0, true);
    waitForInt(get(midlet, "gameLoop"), "state", 3, 1000);
    // FIRE on the game-start screen requests that game's link and exits.
    press(FIRE);
    waitForExit(midlet);
    waitFor(() -> urls.size() == 2, 2000);
    assertEquals("http://localhost:8080/index.jad", urls.get(0));
    assertEquals("http://localhost:8080/QuateTro.jad", urls.get(1));
  }

  @Test
  public void aMissingLinkPropertyIsLoggedAndTheMidletStillExits() throws Exception {
    List<String> urls = platformRequests();
    Object midlet = start("en");
    // The JAD has no Full-Version-Jad-URL-5.
    call(midlet, "openShopUrl", 4);
    waitForExit(midlet);
    // Gives a late message time to arrive before checking that none came.
    Thread.sleep(200);
    assertTrue(urls.isEmpty());
  }

  @Test
  public void pauseAndHidingOpenTheOverlayAndItsExitEndsTheMidlet() throws Exception {
    Object canvas = mainMenu("en");
    Object midlet = midlet();
    MIDletAccess ams = MIDletBridge.getMIDletAccess();
    // pauseApp opens the overlay and sets paused; startApp clears paused but leaves the overlay
    // open.
    ams.pauseApp();
    assertEquals(11, getInt(canvas, "state"));
    assertEquals(Boolean.TRUE, get(canvas, "paused"));
    ams.startApp();
    assertEquals(Boolean.FALSE, get(canvas, "paused"));
    press(FIRE);
    waitForInt(canvas, "state", 2, 1000);

    Display display = Display.getDisplay((MIDlet) midlet);
    // Showing another Displayable hides the canvas, which opens the overlay as a pause does.
    display.setCurrent(new Form("call"));
    waitForInt(canvas, "state", 11, 1000);
    display.setCurrent((Displayable) canvas);
    waitFor(() -> current() == canvas, 1000);
    // UP wraps the overlay cursor to its last item, exit.
    press(UP);
    press(FIRE);
    waitForExit(midlet);
  }
}
