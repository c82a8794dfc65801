/*
 * MIDlet entry point that shows a menu canvas and hands control to one of three games, forwarding
 * every lifecycle call to whichever is active. The fields gameMidlet, gloftGame, ccGame and
 * gameLoop are checked in that order, and the first non-null one gets the call. Starting a game
 * shuts down the canvas, creates and shows the game, then drops the canvas; restartOrExit later
 * clears the game and either rebuilds the canvas or exits. A 128x160 off-screen image and its
 * Graphics are made in the constructor.
 */
package SellaNia;

import RenviTor.ccMIDlet;

import ValroTix.GloftMHMP;

import QuateTro.GameMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

  public static cMIDlet instance;
  public DemoCanvas gameLoop;
  public static boolean soundEnabled;
  public static int languageIndex;
  public Image screenImage = null;
  public Graphics screenGraphics = null;
  public GameMidlet gameMidlet = null;
  public ccMIDlet ccGame = null;
  public GloftMHMP gloftGame = null;

  public cMIDlet() {
    // The device locale takes precedence over the Language app property. Without a match
    // languageIndex keeps its current value. A device may have no locale.
    String locale = System.getProperty("microedition.locale");
    if (locale != null && locale.startsWith("fr")) {
      System.out.println("French");
      languageIndex = 1;
    }
    else if (getAppProperty("Language") != null) {
      if (getAppProperty("Language").startsWith("en")) {
        System.out.println("English");
        languageIndex = 0;
      }
      else if (getAppProperty("Language").startsWith("fr")) {
        System.out.println("French");
        languageIndex = 1;
      }
    }
    else {
      System.out.println("English");
    }
    // The static instance is set before the canvas is built, so code reached from DemoCanvas can
    // use it.
    instance = this;
    createScreenBuffer();
    gameLoop = new DemoCanvas(this);
  }

  public final void startApp() {
    if (gameMidlet != null) {
      GameMidlet.showScreen();
      return;
    }
    if (gloftGame != null) {
      GloftMHMP.update();
      return;
    }
    // ccGame is checked after gloftGame, so only one game should be set at a time.
    if (ccGame != null) {
      ccMIDlet.startGame();
      return;
    }
    if (gameLoop != null) {
      gameLoop.resumeDisplay();
    }
  }

  public final void pauseApp() {
    try {
      if (gameMidlet != null) {
        GameMidlet.pause();
        return;
      }
      if (gloftGame != null) {
        GloftMHMP.requestStop();
        return;
      }
      if (ccGame != null) {
        // While the cc game runs, pause does nothing, not even pausing the canvas.
        return;
      }
      if (gameLoop != null) {
        gameLoop.pause();
      }
    } catch (Exception e) {
      System.out.println("Exception " + e + " in pauseApp");
    }
  }

  public final void destroyApp(boolean unconditional) {
    try {
      // The games pass their argument on to restartOrExit, where true reopens the menu; the AMS
      // ends the MIDlet here, so they are told to exit.
      if (gameMidlet != null) {
        GameMidlet.shutdown(false);
        return;
      }
      if (gloftGame != null) {
        GloftMHMP.shutdown(false);
        return;
      }
      if (ccGame != null) {
        ccMIDlet.destroyMidlet(false);
        return;
      }
      if (gameLoop != null) {
        exitApp();
      }
    } catch (Exception e) {
      System.out.println("Exception " + e + " in destroyApp");
    }
  }

  final void releaseGameLoop() {
    if (gameLoop != null) {
      // Flags the canvas finished before dropping the reference, so its own code can see it should
      // stop.
      gameLoop.finished = true;
      gameLoop = null;
    }
    System.gc();
  }

  public final void startMidletGame() {
    // The game is created and shown before the canvas reference is released.
    gameLoop.shutdown();
    gameMidlet = new GameMidlet(this);
    GameMidlet.showScreen();
    releaseGameLoop();
  }

  public final void startGloftGame() {
    gameLoop.shutdown();
    gloftGame = new GloftMHMP(this);
    GloftMHMP.update();
    releaseGameLoop();
  }

  public final void startCcGame() {
    gameLoop.shutdown();
    ccGame = new ccMIDlet(this);
    ccMIDlet.startGame();
    releaseGameLoop();
  }

  public final void restartOrExit(boolean restart) {
    // The last game is found before the fields are cleared: 0 for gameMidlet, 1 for ccGame,
    // otherwise 2.
    int lastGame = gameMidlet != null ? 0 : (ccGame != null ? 1 : 2);
    gameMidlet = null;
    gloftGame = null;
    ccGame = null;
    System.gc();
    if (restart) {
      gameLoop = new DemoCanvas(this);
      gameLoop.selectedIndex = lastGame;
      // The new canvas opens on the previous game's entry in state 3.
      gameLoop.state = 3;
    }
    else {
      exitApp();
    }
  }

  final void exitApp() {
    releaseGameLoop();
    notifyDestroyed();
  }

  final void openShopUrl(int index) {
    gameLoop.shutdown();
    releaseGameLoop();
    // Index 0 reads the property ending in -1. A missing property leaves url null, so trim throws
    // and the message is printed before exit.
    String url = getAppProperty(new StringBuffer().append("Full-Version-Jad-URL-").append(index + 1).toString());
    try {
      Thread.sleep(10L);
      System.out.println(new StringBuffer().append("Browsing: ").append(url.trim()).toString());
      platformRequest(url);
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Exception ").append(e).append(" in cGame.Shop_Update").toString());
    }
    // The MIDlet ends whether or not the platform request succeeded.
    notifyDestroyed();
  }

  final void createScreenBuffer() {
    try {
      // On failure both fields stay null and only the exception is printed.
      screenImage = Image.createImage(128, 160);
      screenGraphics = screenImage.getGraphics();
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("Exception ").append(e).append(" in cMIDlet()").toString());
    }
  }
}
