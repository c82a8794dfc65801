package ValroTix;

import static SellaNia.Emulator.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/** Starts the launcher, then this game from its entry, and takes it to its menu or its table. */
final class Poker {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

  private Poker() {}

  static Class<?> canvas() throws Exception {
    return type("ValroTix.PokerCanvas");
  }

  /** The game's own main menu, after its loading steps. */
  static Class<?> menu(String language) throws Exception {
    launch(2, language);
    Class<?> c = canvas();
    // Phase 2 is the game's own menu, which it reaches only after its loading steps.
    waitForInt(c, "phase", 2, 20000);
    return c;
  }

  /** Play, then the goals screen confirmed: the table, with the first hand under way. */
  static Class<?> table() throws Exception {
    Class<?> c = menu("en");
    press(FIRE);
    // gameState 4 is the goals screen, and 2 is the table.
    waitForInt(c, "gameState", 4, 20000);
    press(FIRE);
    waitForInt(c, "gameState", 2, 5000);
    return c;
  }

  static Object player(Class<?> c, int index) throws Exception {
    return ((Object[]) get(c, "players"))[index];
  }

  static int getInt0(Class<?> c, String field) {
    try {
      return getInt(c, field);
    } catch (Exception e) {
      return 0;
    }
  }

  static boolean is(Class<?> c, String field, int value) {
    try {
      return getInt(c, field) == value;
    } catch (Exception e) {
      return false;
    }
  }

  /** The human may act: betting sub-state, the human's turn, the options shown. */
  static boolean humanTurnNow(Class<?> c) {
    // All of these must hold, or a FIRE press could land before the turn has been set up or while
    // no options are shown.
    return is(c, "currentSubState", 4) && is(c, "activeIndex", 4) && !is(c, "actionOptions", 0)
        && !is(c, "actionOptions", 7) && is(c, "turnPhase", 1) && !flag(c, "turnStarted");
  }

  static void humanTurn(Class<?> c, long millis) throws InterruptedException {
    waitFor(() -> humanTurnNow(c), millis);
  }

  /**
   * Checks or calls on each of the human's turns, and ends each hand's result screen, until the
   * condition holds. The demo clock is kept fresh, so that the 60-second limit does not end it.
   */
  static void playUntil(Class<?> c, BooleanSupplier done, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out: " + state(c));
      }
      set(c, "idleStartTime", System.currentTimeMillis());
      // A result screen is ended only after it has been shown for more than 15 frames.
      if (humanTurnNow(c) || is(c, "currentSubState", 5) && getInt(c, "subStateFrames") > 15) {
        press(FIRE);
      } else {
        // press already sleeps 300 ms, so only the idle pass needs its own sleep.
        Thread.sleep(50);
      }
    }
  }

  /** Waits for the human's next turn, ending the result screens of the hands before it. */
  static void nextTurn(Class<?> c, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!humanTurnNow(c)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out: " + state(c));
      }
      set(c, "idleStartTime", System.currentTimeMillis());
      if (is(c, "currentSubState", 5) && getInt(c, "subStateFrames") > 15) {
        press(FIRE);
      }
      Thread.sleep(50);
    }
  }

  static String state(Class<?> c) throws Exception {
    StringBuilder b = new StringBuilder();
    for (String n : new String[] {"phase", "gameState", "currentSubState", "pendingSubState", "subStateFrames", "activeIndex",
        "actionOptions", "turnPhase", "turnStarted", "round", "bettingRound", "raiserSeat", "currentBet", "accumulatedBet"}) {
      b.append(n).append('=').append(get(c, n)).append(' ');
    }
    for (int i = 0; i < 5; i++) {
      Object p = player(c, i);
      b.append("\n p").append(i).append(" chips=").append(get(p, "chips")).append(" folded=").append(get(p, "folded"))
          .append(" elim=").append(get(p, "eliminated")).append(" allIn=").append(get(p, "allIn"));
    }
    return b.toString();
  }

  /** Players still in the hand; 0 when the table cannot be read. */
  static int live0(Class<?> c) {
    try {
      return live(c);
    } catch (Exception e) {
      return 0;
    }
  }

  /** Players still in the hand. */
  static int live(Class<?> c) throws Exception {
    int n = 0;
    for (int i = 0; i < 5; i++) {
      // A player counts only if neither folded nor eliminated, and an unreadable flag counts as
      // false.
      n += flag(player(c, i), "folded") || flag(player(c, i), "eliminated") ? 0 : 1;
    }
    return n;
  }

  /** Types a number on the digit keys. */
  static void typeNumber(int n) throws InterruptedException {
    for (char d : String.valueOf(n).toCharArray()) {
      // A digit's key code is its character, '0' to '9'.
      press(d);
    }
  }

  static boolean flag(Object target, String field) {
    try {
      return (Boolean) get(target, field);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * A method (or, with name "new", a constructor) of a MIDlet class as a handle; an instance
   * method is bound to the target. Handles, as repeated reflective calls make the JDK define an
   * accessor class that the MIDlet class loader refuses.
   */
  static MethodHandle handle(Object target, String name, Class<?>... types) throws Exception {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    if (name.equals("new")) {
      Constructor<?> k = c.getDeclaredConstructor(types);
      k.setAccessible(true);
      return MethodHandles.lookup().unreflectConstructor(k);
    }
    Method m = c.getDeclaredMethod(name, types);
    m.setAccessible(true);
    MethodHandle h = MethodHandles.lookup().unreflect(m);
    // An instance method called with a Class target stays unbound, so the caller passes the
    // receiver as its first argument.
    return Modifier.isStatic(m.getModifiers()) || target instanceof Class ? h : h.bindTo(target);
  }
}
