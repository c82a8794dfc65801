/*
 * Checks the bowling game's save record. One test finishes a gutter game and reads the bank
 * straight out of the raw record, then restarts the game to see the bank come back. The other sets
 * every saved field, saves with persistGame(true), wipes the fields, loads with persistGame(false)
 * and compares. The static game field is shared, so the restart replaces it for any test that runs
 * after it.
 */
package RenviTor;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

  private static Object game;
  private static Class<?> data;
  private static Class<?> cc;

  @BeforeClass
  public static void startTheGame() throws Exception {
    game = Bowling.start();
    data = Bowling.data();
    cc = type("RenviTor.ccMIDlet");
  }

  @Test
  public void theBankComesBackOnTheNextStart() throws Throwable {
    Object midlet = midlet();
    call(game, "showNotify");
    set(data, "bankBalance", 777);
    // Twenty zero balls make a complete gutter game, which takes play on to the end-of-game
    // screens.
    Bowling.bowl(game, new int[20]);
    // Confirms with the fire key until the launcher's frame loop is set again, giving up after ten
    // presses.
    for (int i = 0; i < 10 && get(midlet, "gameLoop") == null; i++) {
      press(-5);
    }
    Object store = call(type("javax.microedition.rms.RecordStore"), "openRecordStore", "RenviTor", false);
    byte[] record = (byte[]) call(store, "getRecord", 1);
    // The record is a fixed 154 bytes, and the bank sits at offsets 143 to 146 as a big-endian
    // int.
    assertEquals(154, record.length);
    assertEquals(777, (record[143] & 0xff) << 24 | (record[144] & 0xff) << 16 | (record[145] & 0xff) << 8 | record[146] & 0xff);
    set(data, "bankBalance", 0);
    // A fresh start must load the bank from the record, since memory was just zeroed.
    // Bowling.game() returns the new instance once it exists.
    call(midlet, "startCcGame");
    waitFor(() -> Bowling.game() != null, 5000);
    assertEquals(777, getInt(data, "bankBalance"));
    game = Bowling.game();
  }

  @Test
  public void everySavedValueSurvivesTheRecord() throws Exception {
    call(game, "hideNotify");
    set(data, "soundSetting", true);
    set(data, "musicSetting", true);
    int[] scores = (int[]) get(data, "highScores");
    String[] names = (String[]) get(data, "highScoreNames");
    byte[] levels = (byte[]) get(data, "difficultyLevels");
    byte[] items = (byte[]) get(data, "powerups");
    for (int i = 0; i < 10; i++) {
      scores[i] = 1000000 * i + 7;
      names[i] = "AB" + i + " Z";
      levels[i] = (byte) (i * 3);
    }
    for (int i = 0; i < 11; i++) {
      items[i] = (byte) (i % 4);
    }
    set(data, "playerName", "BOB 42");
    set(data, "teleportCount", -3);
    set(data, "bankBalance", 1500000000);
    set(data, "email", (short) -2);
    set(data, "loop", (byte) 9);
    // The save writes these values; the wipe that follows gives the load something to overwrite.
    assertEquals(Boolean.TRUE, call(cc, "persistGame", true));
    set(data, "soundSetting", false);
    set(data, "musicSetting", false);
    for (int i = 0; i < 10; i++) {
      scores[i] = 0;
      names[i] = "";
      levels[i] = 0;
    }
    // The items array is cleared with fill because it has 11 entries, one more than the ten score
    // rows.
    java.util.Arrays.fill(items, (byte) 0);
    set(data, "playerName", "");
    set(data, "teleportCount", 0);
    set(data, "bankBalance", 0);
    set(data, "email", (short) 0);
    set(data, "loop", (byte) 0);
    assertEquals(Boolean.TRUE, call(cc, "persistGame", false));
    assertEquals(Boolean.TRUE, get(data, "soundSetting"));
    assertEquals(Boolean.TRUE, get(data, "musicSetting"));
    for (int i = 0; i < 10; i++) {
      assertEquals(1000000 * i + 7, scores[i]);
      // Names come back padded with spaces to eight characters: "AB0 Z" becomes "AB0 Z   ".
      assertEquals("AB" + i + " Z   ", names[i]);
      assertEquals(i * 3, levels[i]);
    }
    for (int i = 0; i < 11; i++) {
      assertEquals(i % 4, items[i]);
    }
    assertEquals("BOB 42  ", get(data, "playerName"));
    assertEquals(-3, getInt(data, "teleportCount"));
    // A bank of 1500000000 comes back as 999999999, the largest value the save keeps.
    assertEquals("capped", 999999999, getInt(data, "bankBalance"));
    assertEquals(-2, getInt(data, "email"));
    assertEquals(9, getInt(data, "loop"));
  }
}
