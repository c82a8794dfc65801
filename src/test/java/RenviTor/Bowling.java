package RenviTor;

import static SellaNia.Emulator.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

/** Starts the launcher, then this game from its entry, and hands back the game canvas. */
final class Bowling {

  private Bowling() {}

  static Object start() throws Exception {
    launch(1, "en");
    // This waits until the canvas shown is the game itself.
    waitFor(() -> current() != null && current() == game(), 10000);
    return game();
  }

  static Object game() {
    try {
      // It gives null until the game exists, so waitFor keeps polling.
      return get(type("RenviTor.ccMIDlet"), "game");
    } catch (Exception e) {
      return null;
    }
  }

  static Class<?> data() throws Exception {
    return type("RenviTor.GameData");
  }

  /**
   * Records balls through the game's own step after a throw. A method handle, as repeated
   * reflective calls make the JDK define an accessor class that the MIDlet class loader refuses.
   */
  static void bowl(Object game, int... pins) throws Throwable {
    Method m = game.getClass().getDeclaredMethod("finishBall", int.class);
    m.setAccessible(true);
    // One handle serves every ball.
    MethodHandle h = MethodHandles.lookup().unreflect(m);
    for (int p : pins) {
      // Each value is the pin count of one ball.
      h.invoke(game, p);
    }
  }
}
