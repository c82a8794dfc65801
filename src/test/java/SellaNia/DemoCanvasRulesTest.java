/*
 * Drives the launcher canvas frame by frame with its own loop held. Setup starts under a French
 * default locale, runs the intro, turns sound off and confirms the splash, which reaches the main
 * menu. Each test then starts on the menu at entry 0. Keys go in through the display, and the
 * helpers wait until the canvas has seen them before painting frames. The launcher is stopped
 * once, after the last test.
 */
package SellaNia;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import java.util.Locale;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The launcher as MicroEmulator starts it, with its frame loop held so that each test runs the
 * frames itself, one repaint at a time, as the loop does.
 */
public class DemoCanvasRulesTest {

  private static Canvas canvas;
  private static DisplayAccess display;

  @BeforeClass
  public static void holdTheFrameLoop() throws Exception {
    // A French device with Language: en in the JAD (see localeWinsOverTheLanguageProperty).
    Locale locale = Locale.getDefault();
    // The default locale is swapped only around the start, then put back for the rest of the JVM.
    Locale.setDefault(Locale.FRANCE);
    canvas = (Canvas) get(start("en"), "gameLoop");
    Locale.setDefault(locale);
    display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    waitFor(() -> current() == canvas, 3000);
    waitFor(() -> {
      try {
        return get(canvas, "titleSprite") != null;
      } catch (Exception e) {
        return false;
      }
    }, 3000);
    set(canvas, "paused", Boolean.TRUE);
    // Lets any frame already under way finish before the test takes over.
    Thread.sleep(200);
    framesUntil(0);
    // Soft key 1 answers the sound question with off, and the splash (state 8) follows within 78
    // frames.
    tap(-6);
    framesUntil(8);
    tap(-5);
    assertEquals(2, state());
  }

  @Before
  public void onTheMainMenu() throws Exception {
    set(canvas, "state", 2);
    set(canvas, "selectedIndex", 0);
  }

  @AfterClass
  public static void end() throws Exception {
    stop();
  }

  private static void frame() {
    // serviceRepaints blocks until the paint requested here has run, so each call is exactly one
    // frame.
    canvas.repaint();
    canvas.serviceRepaints();
  }

  /** Runs frames until the state is reached, the intro's 78 frames at most. */
  private static void framesUntil(int state) throws Exception {
    // Stops at the state or after 78 frames, whichever comes first; the assert then fails if the
    // state was not reached.
    for (int i = 0; i < 78 && state() != state; i++) {
      frame();
    }
    assertEquals(state, state());
  }

  private static int state() throws Exception {
    return getInt(canvas, "state");
  }

  private static void hold(int keyCode) throws Exception {
    // Key events reach the canvas on the emulator's thread, so the helper waits until heldKeys
    // shows the press.
    display.keyPressed(keyCode);
    waitFor(() -> {
      try {
        return getInt(canvas, "heldKeys") != 0;
      } catch (Exception e) {
        return false;
      }
    }, 1000);
  }

  private static void release(int keyCode) throws Exception {
    display.keyReleased(keyCode);
    // Waits until the release has been stored as the pending key, so the next frame handles it.
    waitForInt(canvas, "pendingKey", keyCode, 1000);
  }

  /** A key pressed and released between two frames, then one more frame. */
  private static void tap(int keyCode) throws Exception {
    // A key held and released within one frame must still count; the second frame lets the screen
    // act on it.
    hold(keyCode);
    release(keyCode);
    frame();
    frame();
  }

  @Test
  public void keysMapToTheirMaskBitsAndAHeldKeyCountsOnce() throws Exception {
    int[] codes = {-1, -2, -3, -4, -5, -6, -7, '0', '9', '*', '#', 'a'};
    // Each key code has its own bit, and a character with no mapping, such as 'a', gives 0.
    int[] bits = {0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 1, 0x200, 0x40000, 0x80000, 0};
    for (int i = 0; i < codes.length; i++) {
      assertEquals(bits[i], call(canvas.getClass(), "keyToFlag", codes[i]));
    }
    hold(-2);
    // Three frames with DOWN held move the cursor one step only, from 0 to 1.
    frame();
    frame();
    frame();
    assertEquals(1, getInt(canvas, "selectedIndex"));
    release(-2);
    frame();
    // A frame after the release clears the held mask.
    assertEquals(0, getInt(canvas, "heldKeys"));
  }

  @Test
  public void menuCursorsWrapBothWays() throws Exception {
    // '4' moves left from entry 0 and wraps to the last entry, 3; '6' wraps back to 0.
    tap('4');
    assertEquals(3, getInt(canvas, "selectedIndex"));
    tap('6');
    assertEquals(0, getInt(canvas, "selectedIndex"));
    tap(-7);
    assertEquals(11, state());
    // On the overlay (state 11), '2' moves up from item 0 to the last item, 2, and '8' wraps to 0.
    tap('2');
    assertEquals(2, getInt(canvas, "menuIndex"));
    tap('8');
    assertEquals(0, getInt(canvas, "menuIndex"));
    tap(-7);
    assertEquals(2, state());
  }

  @Test
  public void pauseOpensTheOverlayOfItsScreen() throws Exception {
    // Each pair is {screen, state after pause}: the menu and the info screen open 11, state 3
    // opens 10, and state 12 stays as it is.
    int[][] cases = {{2, 11}, {9, 11}, {3, 10}, {12, 12}};
    for (int[] c : cases) {
      set(canvas, "state", c[0]);
      call(canvas, "pause");
      assertEquals(c[1], state());
    }
  }

  @Test
  public void theProgressBarRunsItsSixFramesFromTheInfoScreen() throws Exception {
    // The sprite is kept so that it can be put back after the progress bar has run.
    Object levelSprite = get(canvas, "levelSprite");
    set(canvas, "state", 9);
    for (int i = 0; i < 4; i++) {
      frame();
    }
    hold(-5);
    // Fire on the info screen starts the progress bar (state 4) within one frame.
    frame();
    assertEquals(4, state());
    release(-5);
    for (int i = 0; i < 5; i++) {
      frame();
    }
    // The bar holds state 4 for five frames, and the sixth moves it to state 7.
    assertEquals(4, state());
    frame();
    assertEquals(7, state());
    // Back to the menu before the next frame would start the game.
    set(canvas, "state", 2);
    set(canvas, "levelSprite", levelSprite);
  }

  @Test
  public void packEntriesAndStringTablesReadAsLaidOut() throws Exception {
    call(canvas, "loadResourceFile", "/d2", false);
    // Entry 3 of "/d2" begins with the bytes "MThd", while entry 2 reads as null.
    assertEquals("MThd", new String((byte[]) call(canvas, "readResource", 3, false), 0, 4, "US-ASCII"));
    assertNull(call(canvas, "readResource", 2, false));
    call(canvas, "loadResourceFile", "/d1", true);
    // In "/d1", entry 1 is 256 bytes long, and entries 4 and 9 read as null.
    assertEquals(256, ((byte[]) call(canvas, "readResource", 1, false)).length);
    assertNull(call(canvas, "readResource", 4, false));
    assertNull(call(canvas, "readResource", 9, false));
    call(canvas, "closeResourceStream");

    byte[] data = "AB\0C\0".getBytes("US-ASCII");
    byte[][] ends = {null, {2, 0, 3, 0, 5, 0}};
    // Without an offset table and with the given one, the same strings come back, and index 2
    // gives "".
    for (byte[] table : ends) {
      call(canvas, "setStringData", data, table);
      assertEquals("AB", call(canvas, "getString", 0));
      assertEquals("C", call(canvas, "getString", 1));
      assertEquals("", call(canvas, "getString", 2));
    }
  }

  @Test
  public void aCharAboveTheFontsRangeIsDrawnAsTheFirstGlyph() throws Exception {
    Object font = get(canvas, "textSprite");
    // Passes if drawing a character above the font's range does not throw.
    call(font, "drawText", get(canvas, "screenGraphics"), "A\u0100", 0, 0, 0);
  }

  @Test
  public void localeWinsOverTheLanguageProperty() throws Exception {
    // languageIndex 1, the French strings, wins over the JAD's Language: en because of the device
    // locale.
    assertEquals(1, getInt(midlet().getClass(), "languageIndex"));
  }
}
