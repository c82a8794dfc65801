/*
 * Checks that the launcher's sound flag turns the game's audio on with the title music playing,
 * and that a French launcher gives French strings with audio off.
 */
package QuateTro;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SoundAndFrenchTest {

  @After
  public void end() throws Exception {
    stop();
  }

  @Test
  public void theLaunchersSoundFlagTurnsTheGamesSoundOn() throws Exception {
    Object midlet = start("en");
    set(midlet.getClass(), "soundEnabled", true);
    call(midlet, "startMidletGame");
    Object game = Pool.game();
    Pool.waitTop(game, 37, 20000);
    Class<?> g = game.getClass();
    assertEquals(Boolean.TRUE, get(g, "audioEnabled"));
    // The title music (clip 0, the MIDI of the bank) was started.
    assertNotNull(((Object[]) get(g, "players"))[0]);
    assertEquals(0, getInt(g, "currentClip"));
  }

  @Test
  public void aFrenchLauncherGivesTheFrenchTables() throws Exception {
    Object game = Pool.start("fr");
    // Key 0x2F0000 is the title's first entry, Play in English.
    assertEquals("Jouer", call(game.getClass(), "lookupString", 0x2F0000));
    assertEquals(Boolean.FALSE, get(game.getClass(), "audioEnabled"));
    // Without the flag no clip was started, so it stays -1.
    assertEquals(-1, getInt(game.getClass(), "currentClip"));
  }
}
