package QuateTro;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

  @Test
  public void nineShowsTheNumbersAndTheSoftKeyPausesWithResumeHelpAndInterruption() throws Exception {
    Object game = Pool.toAim();
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(57);
    // Holding 9 brings up state 42, and releasing it returns to aiming (9).
    Pool.waitTop(game, 42, 2000);
    // The balls give way to their numbers while 9 is held.
    Object ball = ((Object[]) get(game.getClass(), "actorSlots"))[5];
    assertEquals(false, call(get(ball, "sprite"), "inSlot"));
    display.keyReleased(57);
    Pool.waitTop(game, 9, 3000);
    assertEquals(true, call(get(ball, "sprite"), "inSlot"));

    // The pause menu lays out six rows; the seventh entry, a free row left from the title's
    // wheel, stays as it was.
    Object seventh = ((Object[]) get(game.getClass(), "listWidgets"))[6];
    Pool.press(-7);
    Pool.waitTop(game, 26, 2000);
    assertEquals(false, get(seventh, "local"));
    Pool.press(-5);
    Pool.waitTop(game, 9, 2000);

    Pool.press(-7);
    Pool.waitTop(game, 26, 2000);
    // Down to Help, the third item.
    for (int i = 0; i < 10 && getInt(game.getClass(), "selectedIndex") != 2; i++) {
      Pool.press(-2);
    }
    Pool.press(-5);
    Pool.waitTop(game, 29, 2000);
    // Each -6 backs out one level: from Help to the pause menu (26), then to aiming (9).
    Pool.press(-6);
    Pool.waitTop(game, 26, 2000);
    Pool.press(-6);
    Pool.waitTop(game, 9, 2000);

    // A call or another screen: the game stops, and on return the pause menu is up.
    call(game, "hideNotify");
    assertEquals(Boolean.TRUE, get(type("QuateTro.GameMidlet"), "paused"));
    call(game, "showNotify");
    Pool.waitTop(game, 26, 2000);
  }

  @Test
  public void minimizingAndRestoringTheWindowLeavesTheGameRunning() throws Exception {
    Object game = Pool.toAim();
    // What MicroEmulator's window does on iconify and restore.
    MIDletAccess ams = MIDletBridge.getMIDletAccess();
    ams.pauseApp();
    ams.startApp();
    // MicroEmulator pauses the canvas again about a second after a setCurrent of the canvas shown.
    Thread.sleep(1500);
    // Frames are counted only after that second pause has passed, so a frame index that still
    // changes a second later shows the loop is running.
    int frame = getInt(game.getClass(), "frameIndex");
    Thread.sleep(1000);
    assertNotEquals(frame, getInt(game.getClass(), "frameIndex"));
    // The pause menu still opens and closes from the keys, so key input survived the pause and
    // restart.
    Pool.press(-7);
    Pool.waitTop(game, 26, 2000);
    Pool.press(-5);
    Pool.waitTop(game, 9, 2000);
  }
}
