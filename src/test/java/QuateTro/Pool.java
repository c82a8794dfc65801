package QuateTro;

import static SellaNia.Emulator.*;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the launcher, then this game from its first entry, and drives the game by its states. */
final class Pool {

  private Pool() {}

  static Object start(String language) throws Exception {
    launch(0, language);
    Object game = game();
    // State 37 is the title menu.
    waitTop(game, 37, 20000);
    return game;
  }

  static Object game() throws Exception {
    return get(type("QuateTro.GameMidlet"), "screen");
  }

  static Class<?> physics() throws Exception {
    return type("QuateTro.Physics");
  }

  /** The state on top of the screen stack. */
  static int top(Object game) throws Exception {
    // screenStack is indexed by screenDepth, so this reads the topmost state.
    return ((int[]) get(game, "screenStack"))[getInt(game, "screenDepth")];
  }

  static void waitTop(Object game, int state, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (top(game) != state) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + top(game) + " instead of " + state);
      }
      Thread.sleep(20);
    }
  }

  /** Waits for the state on top, closing message boxes (state 40) on the way. */
  static void reach(Object game, int state, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (top(game) != state) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + top(game) + " instead of " + state);
      }
      if (top(game) == 40) {
        press(-5);
      }
      Thread.sleep(50);
    }
  }

  /**
   * Presses a key and holds it until a frame has read it, then releases it and waits until a frame
   * has read the release. The game reads its key queue once a frame, and a press and a release
   * read in the same frame cancel out, so a fixed hold loses the key when a frame runs long. A
   * press dropped with the queue (entering the title, hideNotify, showNotify) is made again; a
   * second press of a held key changes nothing.
   */
  static void press(int keyCode) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    Class<?> g = type("QuateTro.Game");
    // This is the key's bit in keyState.
    int bit = (Integer) call(g, "keyMask", keyCode);
    long end = System.currentTimeMillis() + 5000;
    display.keyPressed(keyCode);
    while (!read(g, bit, true)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("key " + keyCode + " not read");
      }
      // When the queue is empty (read meets write), the press was dropped with the queue and is
      // made again.
      if (getInt(g, "keyRead") == getInt(g, "keyWrite")) {
        display.keyPressed(keyCode);
      }
      Thread.sleep(20);
    }
    display.keyReleased(keyCode);
    waitFor(() -> read(g, bit, false), 5000);
  }

  /** Whether the game holds the key as down or up, or has ended (then no frame reads it). */
  private static boolean read(Class<?> g, int bit, boolean down) {
    try {
      // A game that has ended counts as read, so a key that closes the game does not time out.
      return ((getInt(g, "keyState") & bit) != 0) == down || get(type("QuateTro.GameMidlet"), "instance") == null;
    } catch (Exception e) {
      // A failed read counts as not yet read and is retried until the timeout.
      return false;
    }
  }

  /** From the title: Play, the cue ball placed behind the line, aiming (state 9). */
  static Object toAim() throws Exception {
    Object game = start("en");
    press(-5);
    reach(game, 8, 20000);
    press(-5);
    reach(game, 9, 5000);
    return game;
  }

  /** From aiming: power (16384 = full) held on the meter, then the strike. */
  static void shoot(Object game, int power) throws Exception {
    Class<?> g = game.getClass();
    press(-5);
    waitTop(game, 17, 3000);
    long end = System.currentTimeMillis() + 1000;
    // The value is pinned for a full second because the running meter keeps changing powerLevel.
    while (System.currentTimeMillis() < end) {
      set(g, "powerLevel", power);
      set(g, "powerRising", true);
    }
    press(-5);
  }

  /** Stops the frame loop so that a test can work on the game's objects alone. */
  static void hold() throws Exception {
    set(type("QuateTro.GameMidlet"), "paused", true);
    // This gives a frame already under way time to finish.
    Thread.sleep(300);
  }

  /**
   * Calls a method of the game through a method handle: repeated reflective calls make the JDK
   * define an accessor class that the MIDlet class loader refuses.
   */
  static Object invoke(Object target, String name, Object... args) throws Throwable {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Method m : c.getDeclaredMethods()) {
      // The first method with this name and number of parameters is taken; overloads of the same
      // arity are not told apart.
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        if (target instanceof Class) {
          // A static method is called with no receiver.
          return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
        }
        Object[] all = new Object[args.length + 1];
        all[0] = target;
        System.arraycopy(args, 0, all, 1, args.length);
        return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
      }
    }
    throw new NoSuchMethodException(name);
  }
}
