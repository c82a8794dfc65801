package SellaNia;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the launcher as MicroEmulator runs it: headless, its classes loaded by the MIDlet class
 * loader from target/classes, with the JAD's properties. The MIDlet's objects belong to that
 * loader, so tests reach them by name through reflection.
 */
public final class Emulator {

  private Emulator() {}

  /** Starts {@code SellaNia.cMIDlet} with the JAD's Language property set as given. */
  public static Object start(String language) throws Exception {
    // The (?m) flag lets ^ and $ match at each line, so only the Language line is replaced.
    String jad = new String(Files.readAllBytes(new File("src/main/jad/SellaNia.jad").toPath()), "UTF-8")
        .replaceAll("(?m)^Language: .*$", "Language: " + language);
    File file = File.createTempFile("SellaNia", ".jad");
    file.deleteOnExit();
    try (FileWriter out = new FileWriter(file)) {
      out.write(jad);
    }
    // Headless.main returns before the MIDlet exists, so its arrival is awaited below.
    Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad", file.getPath(), "SellaNia.cMIDlet"});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
    return MIDletBridge.getCurrentMIDlet();
  }

  /**
   * Starts the launcher, then game 0 (QuateTro), 1 (RenviTor) or 2 (ValroTix) the way its menu
   * does once a game's start screen is confirmed.
   */
  public static Object launch(int game, String language) throws Exception {
    Object midlet = start(language);
    Object canvas = get(midlet, "gameLoop");
    waitFor(() -> current() == canvas, 5000);
    // The index picks the launcher method that starts that game.
    call(midlet, new String[] {"startMidletGame", "startCcGame", "startGloftGame"}[game]);
    return midlet;
  }

  /**
   * Starts the launcher and takes it through the sound choice (off) and the first-run splash to
   * the main menu; returns the menu canvas.
   */
  public static Object mainMenu(String language) throws Exception {
    Object canvas = get(start(language), "gameLoop");
    // The intro takes several seconds before it reaches the sound choice, state 0.
    waitForInt(canvas, "state", 0, 15000);
    // The left soft key turns sound off.
    press(-6);
    waitForInt(canvas, "state", 8, 5000);
    press(-5);
    waitForInt(canvas, "state", 2, 3000);
    return canvas;
  }

  /** Ends a launcher that a test left running, so that its frame loop stops. */
  public static void stop() throws Exception {
    // Only the launcher is destroyed; when a game MIDlet is current, it is left alone.
    if (midlet() != null && midlet().getClass().getName().equals("SellaNia.cMIDlet")) {
      MIDletBridge.getMIDletAccess().destroyApp(true);
    }
  }

  public static Object midlet() {
    return MIDletBridge.getCurrentMIDlet();
  }

  /** The Displayable on screen. */
  public static Object current() {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    return display == null ? null : display.getCurrent();
  }

  /** Presses and releases a key, with a pause after each so that the frame loop sees it. */
  public static void press(int keyCode) throws InterruptedException {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    // Each pause spans a few frames, so the loop sees the key held and then released.
    Thread.sleep(150);
    display.keyReleased(keyCode);
    Thread.sleep(150);
  }

  /** A class of the MIDlet, as its class loader has it. */
  public static Class<?> type(String name) throws ClassNotFoundException {
    // The MIDlet's class loader must be used, because the same name loaded by the test's own
    // loader is a different class.
    return Class.forName(name, true, midlet().getClass().getClassLoader());
  }

  private static Field field(Object target, String name) throws NoSuchFieldException {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    // Subclass first, so a field in a subclass hides one of the same name higher up.
    for (; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** Reads a field; a Class target reads a static one. */
  public static Object get(Object target, String name) throws Exception {
    return field(target, name).get(target instanceof Class ? null : target);
  }

  public static int getInt(Object target, String name) throws Exception {
    // Works for byte, short and int fields, and fails with a ClassCastException on a boolean.
    return ((Number) get(target, name)).intValue();
  }

  public static void set(Object target, String name, Object value) throws Exception {
    field(target, name).set(target instanceof Class ? null : target, value);
  }

  /** Calls the method of that name and argument count; a Class target calls a static one. */
  public static Object call(Object target, String name, Object... args) throws Exception {
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        // Only the name and the argument count are matched, so among overloads with the same count
        // the first one found is called.
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(target instanceof Class ? null : target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Waits until the condition holds; fails after the given milliseconds. */
  public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      // The condition is checked before the deadline, so a condition that holds at the last moment
      // still passes.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  /** Waits until the field holds the value; a failed read counts as not yet. */
  public static void waitForInt(Object target, String name, int value, long millis) throws InterruptedException {
    waitFor(() -> {
      try {
        return getInt(target, name) == value;
      } catch (Exception e) {
        return false;
      }
    }, millis);
  }
}
