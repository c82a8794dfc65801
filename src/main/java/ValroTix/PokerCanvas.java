package ValroTix;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class PokerCanvas extends GameCanvas implements Runnable {
  static Image tableImage = null;
  static Graphics screenGraphics = null;
  public static boolean clipEnabled;
  /**
   * Two entries, read as x and y.
   */
  public static int[] cursorPos = new int[2];
  private static long idleStartTime = 0L;
  public static boolean isLoading = false;
  static boolean ready;
  static boolean dirty;
  static int phase;
  public static Sprite cardRenderer;
  public static Sprite buttonSprite;
  public static Sprite deckSprite;
  public static Sprite helpPanel;
  public static Sprite cardBackSprite;
  public static boolean hidden;
  private static int gameState;
  private static long lastTickTime;
  private static int level;
  private static boolean inMenu = false;
  public static Random random = new Random();
  public static int cursor;
  static boolean menuOpen = false;
  static long elapsedTime = 0L;
  int hintWidth = 0;
  int hintHeight = 0;
  public static Graphics graphics;
  public static Image backImage;
  public static int cursorX2;
  public static int betAmount;
  public static int chipsLeft;
  public static int playerIndex;
  static int currentSubState;
  static int bonus;
  static boolean modeChanged;
  static boolean autoPlay;
  static int callAmount3;
  static int[] cursorPos2 = new int[2];
  public static short[] labelIdsA = new short[] { 300, 308, 317, 323, 326 };
  public static short[] cardOffsets = new short[] { 306, 315, 321, 324, 329 };
  static int betAmount2 = 0;
  static int keyState = 0;
  static int callAmount2 = 0;
  static int drawCount = 0;
  static int dealerPos2 = 0;
  static int betType;
  static int[] cardIndices;
  static byte[][] cardData;
  static byte[] tileData;
  static short[] cardSuits;
  /**
   * Ten saved entries of six ints each.
   */
  static int[][] clipStack = new int[10][6];
  static int currentBet;
  static int[] opponentAttrs = new int[6];
  public static boolean needsRedraw;
  public static boolean confirmed;
  public static Player2 currentPlayer;
  public static int subState2;
  public static int subState;
  public static int currentState;
  public static int currentState2;
  static String currentMessage;
  static int firstStateArg;
  static int secondStateArg;
  static int thirdStateArg;
  static byte[] handFlags = new byte[5];
  static int[] playerScores = new int[3];
  static boolean needsPaint;
  static int minRaise;
  static boolean isAllIn;
  static boolean awaitingInput;
  static boolean isChecked;
  static boolean bidding;
  static boolean confirmPending;
  static boolean introActive;
  static boolean checked;
  static boolean hasBonus;
  static boolean animating;
  static long handStartTime;
  static int flashTimer;
  static String statusText;
  static boolean bigFont;
  static boolean gameEnded;
  static boolean forcedShow;
  static int levelNo;
  static int chatIndex;
  static int blinkPhase;
  static int blinkPeriod;
  static int dragIndex;
  static int cardDrawCount;
  static int menuSelection;
  static int frameCount;
  static int resourceCount;
  static long gameStartTime;
  static int gameMode;
  static int cardsLeft;
  static boolean isCashGame;
  static String bonusText;
  String hintText;
  static int dealer;
  static int cardIndex;
  static Sprite dialogLayer;
  static Sprite cancelSprite;
  static Sprite iconSprite;
  static Sprite arrowSprite;
  static Sprite bgSprite;
  static Sprite buttonLayer;
  static Sprite buttonSprite2;
  static Sprite aboutPanel;
  static Sprite[] menuSprites = new Sprite[5];
  static Sprite chipSprite;
  static SpriteTrack animator;
  static SpriteTrack[] opponentSlotsAlt = new SpriteTrack[4];
  static SpriteTrack activeCard;
  static int betAmount3;
  static Sprite[] cardSprites = new Sprite[4];
  static SpriteTrack[] animators = new SpriteTrack[4];
  int hintMessage;
  static short[] cardWidths = new short[4];
  static boolean[] seatFlags = new boolean[4];
  static boolean hasStraight;
  static int betAmount4;
  static int currentPlayerIndex;
  static long lastActionTime;
  static int callAmount4;
  static boolean hintActive;
  static boolean hasStraightFlush;
  static long deadlineTime;
  static long blindStartTime;
  static long focusTime;
  long frameDelta;
  static short messageId;
  static String footerText;
  static boolean raised;
  static boolean animating3;
  long pauseTime;
  static int cardSlot;
  static boolean bonusTaken;
  static int actionCode;
  static long introStartTime;
  static int[] dealerPos = new int[2];
  static String playerName;
  static int animFrame3;
  static long elapsedTime2;
  static int jackpotAmount;
  static boolean raised2;
  static boolean hasCall;
  static int nextStateDelay;
  static boolean isCalling;
  static boolean isTournament;
  static int cardsDealt2;
  static int recordIndex;
  static int choiceIndex;
  static int activeIndex;
  static boolean inGame;
  static boolean isPaused;
  static boolean soundOn;
  static int[] keyHistory = new int[4];
  static int cursorY;
  public static boolean exitRequested = false;
  public static long introStart = 0L;
  /**
   * -1 means nothing is selected.
   */
  public static int selectedIndex = -1;
  static boolean hasPendingInput = false;
  final static int[] bonusTextIds = new int[] { 217, 218, 219 };
  static boolean introSkip = false;
  /**
   * Starts as an empty string rather than null, so it can be read before any message is set.
   */
  static String pendingMessage = "";
  static long lastAnimTime;
  static int dealAnimState;
  static String titleText;
  static int level2;
  static Image backgroundImage;
  static Graphics cacheGraphics;
  public static int aiScore = 0;
  public static short fontScale;
  public static int bestRank = 0;
  public static int activeSeat2 = 0;
  public static int foldedSeat;
  public static short combinedMask = 0;
  static String emptyText = "";
  static boolean vibrationOn;
  static boolean showHelp;
  static int menuSelection2;
  static int bettingIndex2;
  static int bidText2;
  static int bettingIndex1;
  static int cardsSum;
  static int cardSlot2;
  static boolean roundOver;
  static Record[] opponents;
  static int[] kickerValues = new int[5];
  static short[] cardIndices2 = new short[5];
  static byte leftSeat;
  static byte activeSeatIndex;
  static byte dealerSeat;
  static byte winnerSeat;
  static int bettingIndex;
  static int[] bidValues = new int[5];
  static int played;
  static int lastAction;
  static int raiseCount2;
  static int[] handValues = new int[5];
  static boolean showdown;
  static byte turnSeat;
  static int cursorMax;
  static int callAmount;
  static Player2[] players;
  short[] slotWidths = new short[4];
  public static String[] cardNames = new String[13];
  static Player[] midiPlayers = new Player[13];
  /**
   * -1 means no sound is selected.
   */
  static int currentSound = -1;
  static final int[] bonusTable2 = { 2, 2, 2, 3, 4 };
  final static int[] menuIds = new int[] { 0, 38, 39, 40 };
  static final int[] attributeMasks = new int[] { 2, 8, 8, 128, 64, 8,
      16, 128, 128, 1, 1, 2, 2, 256, 2, 256 };
  final static int[] menuIds2 = new int[] { 275, 276, 277, 278, 279,
      280, 281 };
  final static int[] buttonIds = new int[] { 293, 294, 295, 296, 297, 298 };
  final static int[] iconIds = new int[] { 284, 285, 289, 290, 286, 287, 288 };
  final static byte[] cardSuitTable = new byte[] { 12, 12, 11, 11, 10, 10, 9,
      9, 6, 6, 0, 0, 12, 11, 11, 12, 11, 7, 9, 3, 5, 0, 0, 5 };
  final static int[] handTextIds = new int[] { 41, 43, 45, 46, 48, 50, 42, 42,
      44, 47, 49, 49 };
  final static int screenLayoutA[] = new int[] { 51, 54, 57, 60 };
  final static int screenLayoutB[] = new int[] { 53, 56, 59, 62 };
  final static int fontSizes[] = new int[] { 3, 5, 3, 4 };
  final static int keyCodes[] = new int[] { 221, 222, 223, -1, -1, 227, 228,
      229, 230, 231, 224, 225, 226, -1, -1, 232, 233, 234, 235, -1 };
  final static int[] iconIds2 = new int[] { 8, 6, 7, 9 };
  final static int[] cardIconIds = new int[] { 12, 13, 14, 15 };
  final static int[] cardOrder = new int[] { 6, 4, 2, 0, 1, 3, 3 };
  static final int[] cardRankIds = new int[] { 31, 32, 33, 34, 35 };
  static final int[] choiceTable1 = new int[] { 201, 202, 203, 204, 206, 207,
      208, 209, 210, 211, 212, 213, 214, 215, -1 };
  static final int[] choiceTable2 = new int[] { 9868950, 4605510 };
  static final int[] dealerSeats = new int[] { 10, 2, 1 };
  static final int[] rgbPaletteA = new int[] { 669194, 1328916,
      1989406, 2647592, 3306546, 3964732 };
  static final int[] blinkColors = new int[] { 3552822, 4671303, 5987163,
      6710886, 7631988, 8355711 };
  static final int[] rgbPaletteC = new int[] { 3541514, 4658196, 5971486,
      6694952, 7615026, 8338492 };
  static final int[] achievementTextIds = new int[] { 52, 55, 58, 61 };
  static final int[] achievementLimits = new int[] { 0, 0, 47500, 0, 10000, 0,
      2500 };
  static final int[] bonusLimits = new int[] { 0, 5000, 22500 };
  final static int[] labelIds = new int[] { 263, 262, 261, 258, 257, 256, 254,
      253, 252 };
  static final int[] menuRowIds = new int[] { 13, 14, 15 };
  static final int[] indexRange = new int[] { 0, 1, 2, 3, 4 };
  static final int[] messageIds = new int[] { 4, 5, 6, 7 };
  static final int[] choiceTable3 = new int[] { 63, 64, 65, 66 };
  static final int[] choiceTable4 = new int[] { 67, 68, 69, 70 };
  static final int[] choiceTable5 = new int[] { 71, 72, 73, 74 };
  static final int[] choiceTable6 = new int[] { 75, 76, 77, 78 };
  static final int[] choiceTable7 = new int[] { 79, 80, 81, 82 };
  static final int[] choiceTable8 = new int[] { 83, 84, 85, 86 };
  static final int[] choiceTable9 = new int[] { 87, 88, 89, 90 };
  static final int[] choiceTable10 = new int[] { 91, 92, 93, 94 };
  static final int[] choiceTable11 = new int[] { 95, 96, 97, 98 };
  static final int[] choiceTable12 = new int[] { 99, 100, 101, 102 };
  static final int[] choiceTable13 = new int[] { 104, 105, 106, 107 };
  static final int[] bonusTable = new int[] { 108, 109, 110, 111 };
  static final int[] choiceTable15 = new int[] { 112, 113, 114, 115 };
  static final int[] choiceTable16 = new int[] { 116, 117, 118, 119 };
  static final int[] choiceTable17 = new int[] { 120, 121, 122, 123 };
  static final int[] choiceTable18 = new int[] { 124, 125, 126, 127 };
  static final int[] choiceTable19 = new int[] { 128, 129, 130, 131 };
  static final int[] choiceTable20 = new int[] { 144, 145, 146, 147 };
  static final int[] choiceTable21 = new int[] { 132, 133, 134, 135 };
  static final int[] choiceTable22 = new int[] { 136, 137, 138, 139 };
  static final int[] choiceTable23 = new int[] { 140, 141, 142, 143 };
  static final int[] choiceTable24 = new int[] { 148, 149, 150, 151 };
  static final int[] choiceTable25 = new int[] { 152, 153, 154, 155 };
  static final int[] choiceTable26 = new int[] { 168, 169, 170, 171 };
  static final int[] choiceTable27 = new int[] { 156, 157, 158, 159 };
  static final int[] choiceTable28 = new int[] { 160, 161, 162, 163 };
  static final int[] choiceTable29 = new int[] { 164, 165, 166, 167 };
  static final int[] choiceTable30 = new int[] { 172, 173, 174, 175 };
  static final int[] choiceTable31 = new int[] { 176, 153, 154, 155 };
  static final int[] choiceTable32 = new int[] { 177, 178, 179, 180 };
  static final int[] choiceTable33 = new int[] { 181, 182, 183, 184 };
  static final int[] choiceTable34 = new int[] { 185, 186, 187, 188 };
  static final int[] rgbColorsB = new int[] { 2190092, 7020812, 6118749 };
  static final int[] rgbColorsC = new int[] { 5627482, 14570842, 12829635 };
  static final int[] rankIds = new int[] { 9, 10, 11 };
  static final int[] layoutOffsets = new int[] { 9, 23, 34 };
  /**
   * Label rows derived from layoutOffsets: 9+5=14, 23+2=25, 34+2=36.
   */
  static final int labelY0 = layoutOffsets[0] + 5;
  static final int labelY1 = layoutOffsets[1] + 2;
  static final int labelY2 = layoutOffsets[2] + 2;
  static final int[] layoutWidths = new int[] { 100, 80, 80, 100, 121 };
  static final int[] layoutHeights = new int[] { 8, 32, 90, 119, 56 };
  /**
   * Per-seat button x values, derived from layoutHeights: 8+11+8=27, 32+14+4=50, 90+3-16=77,
   * 119-1-20=98.
   */
  static final int[] buttonXs = new int[] { layoutHeights[0] + 11 + 8,
      layoutHeights[1] + 14 + 4, layoutHeights[2] + 3 - 16,
      layoutHeights[3] - 1 - 20 };
  /**
   * Button widths from layoutWidths: 100+25-6=119, 80+28+2=110, 80+28+4=112, 100+22+3=125.
   */
  static final int[] buttonWidths = new int[] { layoutWidths[0] + 25 - 6,
      layoutWidths[1] + 28 + 2, layoutWidths[2] + 28 + 4,
      layoutWidths[3] + 22 + 3 };
  static final int[] buttonYs = new int[] { layoutHeights[0] - 8,
      layoutHeights[1] - 12, layoutHeights[2] - 10, layoutHeights[3] - 21 };
  static final int[] labelXs = new int[] { layoutWidths[0] + 9,
      layoutWidths[1] + 4, layoutWidths[2] + 4, layoutWidths[3] + 14 };
  static final int[] bubbleX = new int[] { layoutHeights[0] + 13,
      layoutHeights[1] + 14, layoutHeights[2] + 5, layoutHeights[3] - 17,
      layoutHeights[4] - 1 };
  static final int[] bubbleY = new int[] { layoutWidths[0] + 21,
      layoutWidths[1] + 24, layoutWidths[2] + 24, layoutWidths[3] + 25,
      layoutWidths[4] + 1 };
  /**
   * Four seat entries only. The fifth layout value is not used here.
   */
  static final int[] panelYs = new int[] { layoutHeights[0] - 9,
      layoutHeights[1], layoutHeights[2] - 22, layoutHeights[3] - 1 - 25 };
  static final int[] iconXs = new int[] { layoutWidths[0] + 11 + 5,
      layoutWidths[1] + 11, layoutWidths[2] + 11, layoutWidths[3] + 11 + 10 };
  /**
   * betX and cardX are computed identically, so bets and cards share a column per seat.
   */
  static final int[] betX = new int[] { panelYs[0] + 7, panelYs[1] + 7,
      panelYs[2] + 7, panelYs[3] + 7 };
  static final int[] betY = new int[] { iconXs[0] + 3, iconXs[1] + 3,
      iconXs[2] + 3, iconXs[3] + 3 };
  static final int[] cardX = new int[] { panelYs[0] + 7, panelYs[1] + 7,
      panelYs[2] + 7, panelYs[3] + 7 };
  static final int[] cardY = new int[] { iconXs[0] + 12, iconXs[1] + 12,
      iconXs[2] + 12, iconXs[3] + 12 };
  static final int[] logoYs = new int[] { layoutHeights[0] - 5,
      layoutHeights[1], layoutHeights[2] - 22, layoutHeights[3] - 1 - 22 };
  static final int[] arrowXs = new int[] { layoutWidths[0] + 11 + 14,
      layoutWidths[1] + 13, layoutWidths[2] + 11, layoutWidths[3] + 11 + 12 };
  static final int[] chipXs = new int[] { layoutHeights[0] + 17,
      layoutHeights[1] + 8, layoutHeights[2] - 22, layoutHeights[3] - 21,
      layoutHeights[4] + 2 };
  static final int[] chipYs = new int[] { layoutWidths[0] + 26,
      layoutWidths[1] + 32, layoutWidths[2] + 32, layoutWidths[3] + 20,
      layoutWidths[4] + 6 };
  static final int[] rowYs = new int[] { 52, 56, 60, 64, 68 };
  static final int[] badgeXs = new int[] { layoutHeights[0] + 28,
      layoutHeights[1] + 32, layoutHeights[2] - 7, layoutHeights[3] - 14 };
  static final int[] badgeYs = new int[] { layoutWidths[0] + 3,
      layoutWidths[1] + 3, layoutWidths[2] + 2, layoutWidths[3] - 2 };
  static final int[] levelTitleIds = new int[] { 299, 307, 316, 322, 325 };
  public static int[] messageIds2 = new int[] { 342, 343, 344, 345, 346, 347,
      348, 349, 350, 351, 352, 353, 354 };
  // Maps character codes to accented letters.
  static Hashtable accentChars;

  static {
    int[] evenSeats = { 0, 2 };
    int[] oddSeats = { 1, 3 };
    int[] textRange = { 53, 66 };
    int[] textRange2 = { 53, 66 };
    int[] chipX = { 7, 30, 55, 79, 101 };
    int[] chipY = { 19, 41, 63, 87, 110 };
    int[] cardYs = { 15, 39, 63, 89, 113 };
    int[] slotXs = { 2, 30, 64, 92 };
    int[] slotYs = { 92, 75, 75, 92 };
    int[] handOrder = { 6, 7, 4, 2, 3 };
    byte[][] patternFlags = { { 1, 1, 1, 1, 1 }, { -1, -1, -1, -1, -1 },
        { 1, 1, 1, 1, 1 }, { -1, -1, -1, -1, -1 }, { 1, 0, 2, 3, 1 },
        { 1, 0, 2, 1, 0 }, { 1, 1, 1, 1, 1 }, { 1, 1, 0, 0, 2 },
        { 1, 0, 2, 1, 1 }, { 1, 0, 1, 0, 2 }, { 1, 0, 1, 2, 3 },
        { 1, 0, 2, 3, 0 }, { -1, -1, -1, -1, -1 } };
    byte[][] patternCards = { { 12, 11, 10, 9, 8 }, { -1, -1, -1, -1, -1 },
        { 3, 4, 5, 6, 7 }, { -1, -1, -1, -1, -1 }, { 12, 12, 12, 12, -117 },
        { 12, 12, 12, 6, 6 }, { 7, 11, 3, 1, 9 }, { 12, 0, 1, 2, 3 },
        { 12, 12, 12, -117, -118 }, { 12, 12, 6, 6, -124 },
        { 12, 12, -120, -127, -126 }, { 12, -121, -128, -120, -126 },
        { -1, -1, -1, -1, -1 } };
    accentChars = new Hashtable<>();
    accentChars.put("46", "\u00da");
    accentChars.put("52", "\u00c1");
    accentChars.put("62", "\u00c7");
  }

  // Reads cell (row, col) of a flattened table; -1 when past the end.
  static int lookupInt(int[] x, int row, int col, int stride) {
    // Only the upper bound is checked, and the row and column are folded into one flat index
    // first. With stride 4, row 2 and col 1 read index 9, so a 9-element table returns -1. A
    // negative index is not caught and still throws.
    if ((row * stride) + col > x.length - 1)
      return -1;
    return x[row * stride + col];
  }

  /**
   * Same flattened lookup as lookupInt, for byte tables. A stored -1 cannot be told apart from an
   * out-of-range read.
   */
  private static byte lookupByte(byte[] x, int row, int col, int stride) {
    if ((row * stride) + col > x.length - 1)
      return -1;
    return x[row * stride + col];
  }

  public PokerCanvas() {
    super(false);

    level = 0;
    needsRedraw = true;
    clipEnabled = false;

    // The canvas becomes current and full-screen before the loop thread starts, so the first
    // repaint already sees the full-screen size.
    Display.getDisplay(GloftMHMP.midlet).setCurrent(this);
    setFullScreenMode(true);
    // From here on, run() executes alongside the rest of the constructor. The level and screen set
    // below can change while frames are already ticking.
    new Thread(this).start();

    needsRedraw = true;
    // -1 is written after the thread starts and replaces the 0 set above.
    level = -1;

    setSoftKeys(-1, -1);
    setScreen(1);
  }

  /**
   * Each state and substate is written twice, to currentState/currentState2 and
   * subState/subState2. Any code that compares the pair sees them equal right after this call. A
   * redraw is always requested.
   */
  private static void setScreenState(int newState, int newCurrentState, int firstArg, int secondArg, int thirdArg, int newSubState) {
    gameState = newState;
    currentState = newCurrentState;
    currentState2 = newCurrentState;
    subState = newSubState;
    subState2 = newSubState;
    firstStateArg = firstArg;
    secondStateArg = secondArg;
    thirdStateArg = thirdArg;
    needsRedraw = true;
  }

  protected final void showNotify() {
    System.gc();
    needsRedraw = true;
    clipEnabled = true;
    introSkip = true;
    // Auto play is switched off when the canvas comes back in state 3, substate 3.
    if (gameState == 3 && subState == 3) {
      autoPlay = false;
    }

    // The menu flag is recomputed on every show and is true only in state 3, substate 2. It is
    // cleared otherwise, even if it was set before hiding.
    menuOpen = gameState == 3 && subState == 2;
    if (gameState == 2) {
      autoPlay = false;
      isCalling = true;
    }

    hidden = false;

    // Turns the stored pause moment back into an elapsed-time base.
    if (gameState == 3 && subState == 2)
      idleStartTime = System.currentTimeMillis() - idleStartTime;

    // The intro clock restarts on return, so time spent hidden is not counted against this intro.
    if (currentState == 7 && dealerPos[0] == 63) {
      introStartTime = System.currentTimeMillis();
    }

  }

  protected final void hideNotify() {
    if (gameState == 3 && subState == 2)
      idleStartTime = System.currentTimeMillis() - idleStartTime;

    hidden = true;

    // Key and call values are cleared so a key held down when the canvas was hidden does not stay
    // pressed after return.
    keyState = 0;
    callAmount2 = 0;

    // Music is stopped whenever the canvas is hidden. Nothing in showNotify restarts it.
    stopMusic();
    System.gc();
  }

  final void refreshDisplay() {
    System.gc();
    Display.getDisplay(GloftMHMP.midlet).setCurrent(this);
  }

  public final void run() {
    // Minimum frame time in milliseconds for the wait loop below.
    int min = 100;
    Thread.yield();
    lastTickTime = 0L;
    elapsedTime = System.currentTimeMillis();
    // State 4 is the only exit from the loop. Reaching it shuts the MIDlet down after the current
    // frame.
    while (gameState != 4) {
      Thread.yield();
      // While hidden the loop only yields and spins: no frame counting, painting or timing
      // happens. Because elapsedTime is not updated, the first visible frame after a hide skips
      // the wait.
      if (hidden) {
        continue;
      }
      // Counts frames, not milliseconds, despite the name.
      lastTickTime += 1L;
      repaint();
      // Painting is completed synchronously, so the frame time below includes the paint.
      serviceRepaints();

      // Holds the loop for half a second once, then clears the flag. It fires only when the flag
      // is set again.
      if (inMenu) {
        try {
          Thread.sleep(500L);
        } catch (Exception exception) {
        }
        inMenu = false;
      }

      // A collection is forced when less than 64 KB (65536 bytes) are free.
      if (Runtime.getRuntime().freeMemory() < 65536L) {
        System.gc();
      }
      // Caps the loop at one frame per 100 ms.
      while (System.currentTimeMillis() - elapsedTime < min) {
        Thread.yield();
      }

      // Taken after the wait, so the 100 ms spacing is measured from the end of one wait to the
      // end of the next.
      elapsedTime = System.currentTimeMillis();
    }
    GloftMHMP.shutdown(true);
  }

  private static void loadBuffers() {
    // Shared scratch space of 40960 bytes and 16384 shorts used by Sprite. It must be allocated
    // before sprite code uses these fields.
    Sprite.tempBytes = new byte[40960];
    Sprite.tempShorts = new short[16384];
  }

  /**
   * Dropping both references lets the collector reclaim the scratch space. Sprite code that
   * touches them afterwards would hit null.
   */
  private static void releaseBuffers() {
    Sprite.tempBytes = null;
    Sprite.tempShorts = null;
  }

}
