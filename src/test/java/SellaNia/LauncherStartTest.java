/*
 * Starts the launcher headless and checks its way to the main menu: the sound choice, the splash
 * shown only on a first run, and the choice of strings by language. Each test starts its own
 * launcher and stop ends it afterwards.
 */
package SellaNia;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.util.MIDletSystemProperties;

public class LauncherStartTest {

  @After
  public void end() throws Exception {
    stop();
  }

  @Test
  public void introSoundChoiceAndLoadingReachTheMainMenu() throws Exception {
    Object midlet = start("en");
    Object canvas = get(midlet, "gameLoop");
    waitFor(() -> current() == canvas, 5000);
    waitForInt(canvas, "state", 0, 15000);
    // Soft key 2 chooses sound on, which sets soundEnabled before the splash (state 8) appears.
    press(-7);
    assertEquals(Boolean.TRUE, get(midlet.getClass(), "soundEnabled"));
    waitForInt(canvas, "state", 8, 5000);
    press(-5);
    waitForInt(canvas, "state", 2, 3000);
  }

  @Test
  public void firstRunShowsTheSplashAndTheNextStartGoesStraightToTheMenu() throws Exception {
    Object first = start("en");
    Object canvas = get(first, "gameLoop");
    waitForInt(canvas, "state", 0, 15000);
    press(-6);
    waitForInt(canvas, "state", 8, 5000);
    RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
    RecordStore demoPack = stores.openRecordStore("DemoPack", false);
    // Reaching the splash leaves one record in DemoPack, which marks that the first run has
    // happened.
    assertEquals(1, demoPack.getNumRecords());
    demoPack.closeRecordStore();
    MIDletBridge.getMIDletAccess().destroyApp(true);
    assertNotSame(first, midlet());

    // The device keeps its record stores for the next start.
    canvas = get(start("en"), "gameLoop");
    ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
    waitForInt(canvas, "state", 0, 15000);
    press(-6);
    // With the record present, the sound choice leads straight to the menu (state 2) without the
    // splash.
    waitForInt(canvas, "state", 2, 3000);
  }

  @Test
  public void frenchLanguagePropertySelectsTheFrenchStrings() throws Exception {
    // On a device with no locale the Language property decides.
    MIDletSystemProperties.setProperty("microedition.locale", null);
    Object midlet;
    try {
      midlet = start("fr");
    } finally {
      MIDletSystemProperties.clearProperty("microedition.locale");
    }
    Object canvas = get(midlet, "gameLoop");
    waitForInt(canvas, "state", 0, 15000);
    assertEquals(1, getInt(midlet.getClass(), "languageIndex"));
    // String 33 comes back as "Quitter", one of the French strings.
    assertEquals("Quitter", call(canvas, "getString", 33));
  }
}
