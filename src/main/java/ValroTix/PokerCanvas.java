/*
 * Runs a single-table hold'em game on a 128x160 MIDP GameCanvas, from resource loading through the
 * main menu to hands between the human and four computer seats. A thread started in the
 * constructor calls repaint and serviceRepaints at most once per 100 ms until phase becomes 4.
 * Each paint latches the keys newly pressed since the last frame and dispatches on phase: loading
 * steps, the main menu, or the game, where updateState and updateGame advance gameState and the
 * hand step currentSubState before runScreenLogic draws the result. Almost all state is static and
 * shared between logic and drawing, so a frame's logic must run before its drawing. Resources come
 * from bundles of offset-indexed chunks loaded one at a time, text from a zero-terminated string
 * table, and hand strength from per-suit 13-bit rank masks.
 */
package ValroTix;
import SellaNia.cMIDlet;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;


/**
 * Implements Runnable so the canvas drives its own frame thread while it is the current Display
 * screen. Nearly every field is static, so menu, game and drawing state are shared by all methods
 * and outlive any one instance; the constructor and releaseResources reset only part of it.
 */
public final class PokerCanvas extends GameCanvas implements Runnable {
  /**
   * 550x10 off-screen strip that showMessage paints a new banner text into once; drawMessage then
   * only blits it at messageX, so scrolling costs one drawImage per frame. showMessage draws
   * through screenGraphics, which is why the strip is created in the very first loading step.
   */
  static Image tableImage = null;
  /**
   * Graphics of tableImage; showMessage swaps it into graphics for one drawString so the font
   * lands on the strip instead of the screen.
   */
  static Graphics screenGraphics = null;
  /**
   * Set by showNotify; while it holds, paint resets the clip to the full 128x160 screen before
   * each frame, and drawGameMenu clears it after forcing a full repaint of the menu background.
   */
  public static boolean clipEnabled;
  /**
   * Start position x, y handed to SpriteTrack.start.
   */
  public static int[] animPos = new int[2];
  /**
   * Holds either a start time or an elapsed span: each expression of the form now - idleStartTime
   * flips it between the two as the in-game menu opens or closes or the canvas is hidden or shown,
   * so time spent there is not counted. paint ends the run loop once more than 60 s have passed
   * from the start time while the table (phase 3, gameState 2) is up and no menu is pending.
   */
  private static long idleStartTime = 0L;
  /**
   * Gates playMusic and the sliding hint box on the main menu; while it is false no track is
   * started.
   */
  public static boolean playSounds = false;
  /**
   * Set by initResources; while true, startHand and applySeatAction route through the dealer
   * slide-in, sub-state 7, before the hand goes on.
   */
  static boolean ready;
  static boolean dirty;
  /**
   * Top-level screen read by renderScreen: 1 loading, 2 main menu, 3 game, 5 menu entry that runs
   * once and falls into 2, 6 game entry that runs once and falls into 3. A value with no case,
   * such as 4, draws only the soft keys, and 4 also ends the loop in run.
   */
  static int phase;
  public static Sprite cardRenderer;
  public static Sprite menuBackground;
  public static Sprite smallFont;
  public static Sprite helpPanel;
  public static Sprite cardBackSprite;
  /**
   * True while the canvas is hidden; run then skips painting, and hideNotify has already cleared
   * the key state.
   */
  public static boolean hidden;
  private static long frameTicks;
  /**
   * Step counter shared by three owners: the phase 1 loading sequence (starting at -1), the
   * in-game loading in runStateSetup, and the main-menu hint box, where it counts frames. Each
   * owner resets it to 0 when it takes over.
   */
  private static int screenStep;
  /**
   * When set, run sleeps 500 ms once after the next frame and clears it again.
   */
  private static boolean inMenu = false;
  public static Random random = new Random();
  /**
   * Selected row: 1..7 on the main menu, of which moveCursor lets only 1 and 6 be reached, or 0..5
   * on the help topic list.
   */
  public static int cursor;
  /**
   * Request to open the in-game menu. showNotify sets it when the canvas comes back over a running
   * table, and updateGame acts on it at the end of its frame.
   */
  static boolean menuOpen = false;
  /**
   * Start of the current frame; run busy-yields until 100 ms have passed since this time before
   * starting the next one.
   */
  static long elapsedTime = 0L;
  /**
   * Pixel size of the main-menu hint box; hintHeight also shrinks by 2 per frame while the box
   * slides away.
   */
  int hintWidth = 0;
  int hintHeight = 0;
  public static Graphics graphics;
  public static Image backImage;
  public static int cursorX2;
  public static int betAmount;
  /**
   * Target in-game state, copied into gameState by updateState once the frame delay has run out: 1
   * setup, 2 table, 3 in-game menu, 4 unlock list.
   */
  public static int pendingGameState;
  /**
   * Index of the human in players; runStateSetup sets it to 4, the last of the five slots, after
   * the four computer seats in 0..3.
   */
  public static int playerIndex;
  /**
   * Hand step that updateGame dispatches on. It takes pendingSubState only on frames where
   * gameState is 2, so a newly requested step always begins on the next table frame.
   */
  static int currentSubState;
  /**
   * Lower bound for moveCursor's wrap, paired with cursorMax.
   */
  static int cursorMin;
  /**
   * True for every menu mode except 0; updateMenu pulses the highlight colour only then.
   */
  static boolean modeChanged;
  /**
   * Holds the yes/no choice of the confirmation screens: true highlights and selects the left
   * button of drawConfirm. In the menus, key flags 0x1010 set it and 0x2040 clear it.
   */
  static boolean autoPlay;
  /**
   * Deal stage of the hand: 1 hole cards, 2 three board cards, 3 and 4 one board card each.
   * applyPendingState deals each stage once, and drawBoardCards holds back the cards of a stage
   * while its deal animation runs.
   */
  static int round;
  /**
   * Label indexes into softKeyLabelIds for the left and right soft key; -1 hides that label.
   */
  static int[] softKeys = new int[2];
  /**
   * Per help topic, the string id of its first page; helpLastIds holds the last, so a topic has
   * last - first + 1 pages, for topic 0 the ids 300..306, seven pages.
   */
  public static short[] helpFirstIds = new short[] { 300, 308, 317, 323, 326 };
  public static short[] helpLastIds = new short[] { 306, 315, 321, 324, 329 };
  /**
   * Key flags held at the previous paint, used to turn the held set into fresh presses.
   */
  static int prevKeysDown = 0;
  /**
   * Keys newly pressed since the previous paint, computed once per frame in paint. Every input
   * handler reads only this value, so a key held for many frames acts once.
   */
  static int keyState = 0;
  /**
   * Flag of the key currently held, written by keyPressed and keyRepeated and cleared on release.
   */
  static int keysDown = 0;
  /**
   * Keys released before any paint saw them; paint clears them from keysDown right after latching
   * them as pressed once.
   */
  static int quickReleases = 0;
  /**
   * While positive, keyPressed and keyRepeated ignore input; releases are still tracked.
   */
  static int inputBlock = 0;
  /**
   * Betting street 1..4, set by resolveBetting from round; 0 between startHand and the first
   * street. It sets the minimum bet (one big blind on streets 1 and 2, two on 3 and 4) and the
   * strength-meter thresholds.
   */
  static int bettingRound;
  /**
   * Byte offsets read from the loaded bundle's header; chunk i spans offsets i to i + 1.
   */
  static int[] chunkOffsets;
  /**
   * Data of the loaded bundle, one array per chunk, null where a chunk is empty.
   */
  static byte[][] chunkData;
  /**
   * Zero-terminated string table read by getString; setStringData installs it only once.
   */
  static byte[] stringData;
  /**
   * Per string, the byte index just past its terminator.
   */
  static short[] stringEnds;
  /**
   * Saved clips for pushClip and popClip, six ints each in currentClip's layout.
   */
  static int[][] clipStack = new int[10][6];
  /**
   * Highest total any seat has put in during the current street; a seat must match it to stay in.
   * A new street resets it to 0.
   */
  static int currentBet;
  /**
   * Current clip as x, y, right, bottom, width and height, kept in step with the Graphics clip by
   * setClipRect.
   */
  static int[] currentClip = new int[6];
  /**
   * Asks the drawing code for a full repaint of the current screen; most screens clear it after
   * drawing.
   */
  public static boolean needsRedraw;
  /**
   * Alternates the hand-end banner between the plain result and the result prefixed with string
   * 237.
   */
  public static boolean showPlainHint;
  /**
   * The human player, created once in initResources. Its bankroll carries over between games,
   * while chips is the stack at the table.
   */
  public static PokerPlayer currentPlayer;
  /**
   * Active in-game state run by updateState: 1 setup, 2 table, 3 in-game menu, 4 unlock list.
   */
  public static int gameState;
  /**
   * Next hand step, set through setPendingState and taken over by updateState.
   */
  public static int pendingSubState;
  /**
   * Title of the winner screen, drawn by drawWinnerScreen centred at slideX.
   */
  static String currentMessage;
  static int firstStateArg;
  static int secondStateArg;
  static int thirdStateArg;
  static byte[] handFlags = new byte[5];
  /**
   * Win sizes that grade the winning banner; runStateSetup sets them to the 500-chip stack divided
   * by 10, 2 and 1, that is 50, 250 and 500.
   */
  static int[] winThresholds = new int[3];
  /**
   * Toggled by the fourth key sequence in handleKeys; turning it off forces a full redraw.
   */
  static boolean needsPaint;
  /**
   * Size of the last bet or raise in the current street; a raise must reach currentBet +
   * raise_amount. startHand sets it to bigBlind, and every later street starts it at 0.
   */
  static int raise_amount;
  /**
   * Together with hintActive, puts applySeatAction into its timed blink branch; it also sends a
   * finished action through the dealer intro.
   */
  static boolean isAllIn;
  static boolean awaitingInput;
  /**
   * Enables the highlight pulse in menu modes that have one; text pages clear it.
   */
  static boolean blinkHighlight;
  /**
   * Set when only one seat is left after a fold, recording whether the human is among those who
   * folded.
   */
  static boolean humanFolded;
  /**
   * Marks that a sliding banner has reached the centre and paused, so the following frames slide
   * it out instead of in.
   */
  static boolean confirmPending;
  /**
   * True while the dealer sits at its rest point with the speech box; updateIntroSlide clears it
   * when the slide-out ends.
   */
  static boolean introActive;
  /**
   * While false, choosing fold with a free check on offer asks for confirmation first; accepted
   * actions clear it again.
   */
  static boolean checked;
  /**
   * Makes the winner title blink; set only for a win above winThresholds[1].
   */
  static boolean hasBonus;
  /**
   * Turns on updateGame's 200 ms cycle through the messageIds texts; set when a key is pressed
   * while the human's cards are revealed.
   */
  static boolean animating;
  /**
   * Start of the all-in hint; applySeatAction ends the hint 3500 ms later.
   */
  static long handStartTime;
  /**
   * Phase of a seat's turn: 1 choosing an action, 2 choosing the amount of a bet or raise.
   */
  static int turnPhase;
  static String statusText;
  static boolean bigFont;
  /**
   * In the in-game menu, true while a sub-page (statistics, controls, help, quit confirmation) is
   * open instead of the entry list.
   */
  static boolean gameEnded;
  /**
   * Asks scrollMessage and drawMessage to end a repeating banner on their next pass.
   */
  static boolean stopRepeatingMessage;
  /**
   * Page within the current help topic or the about text.
   */
  static int textPage;
  /**
   * Frames since the current hand step began; updateState makes it 1 on the first frame, which is
   * when steps do their one-time setup.
   */
  static int subStateFrames;
  /**
   * Toggles every winner-screen frame to blink the title and amount.
   */
  static int blinkPhase;
  /**
   * Blink interval of the all-in hint in ms; it shrinks by an eighth on every toggle, so the
   * blinking speeds up.
   */
  static int blinkPeriod;
  /**
   * Seat whose rebuy box is showing, or -1 when none is.
   */
  static int rebuySeat;
  /**
   * Hand hints counted this human turn: the hand description is shown only while it is 0, each 5 s
   * without input adds one, and a fresh key press resets it.
   */
  static int hintCount;
  static int menuSelection;
  /**
   * Counts in-game menu repaints; set to -1 when a menu is entered.
   */
  static int frameCount;
  /**
   * Number of offsets in the loaded bundle, so valid chunk indexes run from 0 to resourceCount -
   * 2.
   */
  static int resourceCount;
  static long gameStartTime;
  static int gameMode;
  static int cardsLeft;
  static boolean messageFixed;
  static String bonusText;
  String hintText;
  static int stateAfterIntro;
  static int cardIndex;
  static Sprite titleFont;
  static Sprite markerSprite;
  static Sprite iconSprite;
  static Sprite rankSprite;
  static Sprite cardFaceSprite;
  static Sprite suitSprite;
  static Sprite hudSprite;
  static Sprite tableBackground;
  static Sprite[] menuSprites = new Sprite[5];
  static Sprite chipSprite;
  /**
   * Animation of the pot label, started at the pot's corner when betting closes or the hand ends.
   */
  static SpriteTrack potTrack;
  static SpriteTrack[] opponentSlotsAlt = new SpriteTrack[4];
  /**
   * Animation of board cards being dealt; drawBoardCards and resolveBetting wait while it is
   * active.
   */
  static SpriteTrack boardDealTrack;
  static int betAmount3;
  static Sprite[] portraitSprites = new Sprite[4];
  /**
   * Per-seat action animations, indexed by table seat rather than by player index.
   */
  static SpriteTrack[] animators = new SpriteTrack[4];
  int hintMessage;
  /**
   * Per computer seat, the chance per mille of showing its cards after a hand: 600, or 300 for a
   * cautious player.
   */
  static short[] showChance = new short[4];
  static boolean[] seatFlags = new boolean[4];
  static boolean moneyBlinking;
  static int betAmount4;
  /**
   * Compared in applySeatAction, which waits until 1000 ms after this time before applying an
   * action.
   */
  static long lastActionTime;
  static int callAmount4;
  static boolean hintActive;
  static boolean hasStraightFlush;
  /**
   * Time of the last blink toggle of the all-in hint.
   */
  static long deadlineTime;
  /**
   * Time of the last round step in applySeatAction's all-in branch, which steps every 583 ms.
   */
  static long blindStartTime;
  /**
   * When the current rebuy box appeared; updateRebuys moves on 1000 ms later.
   */
  static long rebuyTime;
  /**
   * Refreshed on every frame of the all-in hint, so applySeatAction waits a full second after the
   * hint ends.
   */
  long frameDelta;
  static short messageId;
  /**
   * Blind-level line shown in the dealer's speech box, built by startHand from string 103.
   */
  static String footerText;
  /**
   * Choice inside the fold confirmation: true folds, false keeps the check.
   */
  static boolean foldChosen;
  static boolean animating3;
  long pauseTime;
  /**
   * Entry 0..5 of the in-game menu; while gameEnded is set it also picks the open sub-page.
   */
  static int gameMenuCursor;
  static boolean bonusTaken;
  static int actionCode;
  /**
   * When the dealer reached its rest point; its speech box and hold last 3000 ms from here.
   */
  static long introStartTime;
  /**
   * Dealer sprite x and y; x 128 is the start just off the right edge and x 63 the rest point.
   */
  static int[] dealerPos = new int[2];
  /**
   * Text of the pot amount, kept so the pot animation can be started from its width.
   */
  static String potLabel;
  /**
   * Pixel width of the banner text; scrolling ends once messageX + messageWidth reaches 0.
   */
  static int messageWidth;
  static long messageShownTime;
  /**
   * Width of the banner strip; scrolling text enters from this x.
   */
  static int bannerWidth;
  static boolean raised2;
  static boolean hasCall;
  /**
   * Frames updateState waits before applying a pending state, counted by delayFrames.
   */
  static int nextStateDelay;
  /**
   * Must be true for updateMenu to draw any menu mode.
   */
  static boolean menuEntered;
  /**
   * Whether the banner restarts from the right edge after it has scrolled off.
   */
  static boolean messageRepeats;
  static int cardsDealt2;
  static int recordIndex;
  static int choiceIndex;
  /**
   * Index into players of the seat to act; activeSeat is that player's table seat, which positions
   * and animators use.
   */
  static int activeIndex;
  /**
   * True while the fold confirmation is up; updateSelection then reads keys only for that choice.
   */
  static boolean confirmingFold;
  static boolean isPaused;
  static boolean soundOn;
  /**
   * Last four released keys for handleKeys, -1 in empty slots.
   */
  static int[] keyHistory = new int[4];
  /**
   * Flag of the last released key if it is one of the digit keys handleKeys collects, otherwise
   * -1.
   */
  static int lastReleasedKey;
  /**
   * Set when in-game loading ends; the next startHand plays track 5 once and clears it.
   */
  public static boolean exitRequested = false;
  /**
   * playMusic ignores every request for 3000 ms after this time.
   */
  public static long introStart = 0L;
  /**
   * -1 means no round has been dealt yet.
   */
  public static int dealtRound = -1;
  /**
   * Makes runScreenLogic skip one frame after the in-game menu closes, so the table is next drawn
   * from its resumed state.
   */
  static boolean hasPendingInput = false;
  final static int[] bonusTextIds = new int[] { 217, 218, 219 };
  static boolean introSkip = false;
  static String pendingMessage = "";
  /**
   * Time of the last step of updateGame's 200 ms message cycle.
   */
  static long lastAnimTime;
  static int dealAnimState;
  static String titleText;
  static int level2;
  /**
   * 75x65 capture of the table under the dealer's rest area, drawn by drawDealerIntro; null makes
   * updateIntroSlide capture it again.
   */
  static Image backgroundImage;
  /**
   * Graphics of backgroundImage, used once while the capture is drawn.
   */
  static Graphics cacheGraphics;
  public static int aiScore = 0;
  public static short fontScale;
  /**
   * Top rank of the best straight, flush or straight flush, set by evaluateHand and its helpers.
   */
  public static int bestRank = 0;
  /**
   * Highest card of the best straight across all suits, set by checkStraight; 3 marks the ace-low
   * straight.
   */
  public static int straightTop = 0;
  /**
   * Seat at which betting on the street closes: updateTurn ends the street when the turn reaches
   * it in phase 1. -1 means none yet; the first seat to act, or any bet or raise, sets it.
   */
  public static int raiserSeat;
  /**
   * Union of the four suit masks, set by checkStraight and reused by classifyHand.
   */
  public static short combinedMask = 0;
  /**
   * Banner text; the empty string means no banner, which several steps test to put their prompt
   * back up.
   */
  static String messageText = "";
  static boolean vibrationOn;
  static boolean showHelp;
  static int menuSelection2;
  static int bettingIndex2;
  static int bidText2;
  static int bettingIndex1;
  static int cardsSum;
  static int cardSlot2;
  static boolean roundOver;
  /**
   * One Record per player; showdown sorts them best hand first, and distributePot pays out in that
   * order.
   */
  static Record[] handRecords;
  /**
   * Stacks taken before the payout, so a player's winnings are its chips minus this entry.
   */
  static int[] stacksBeforePayout = new int[5];
  /**
   * Suit 0..3 of each board card, -1 for an empty slot.
   */
  static short[] boardSuits = new short[5];
  /**
   * Player indexes of the small blind, big blind, dealer button and hand winner.
   */
  static byte smallBlindSeat;
  static byte bigBlindSeat;
  static byte dealerSeat;
  static byte winnerSeat;
  static int bettingIndex;
  /**
   * Rank 0..12 of each board card, -1 for an empty slot.
   */
  static int[] boardRanks = new int[5];
  static int played;
  /**
   * Action code of the last completed turn; chooseAiAction counts raises (code 5) through it.
   */
  static int lastAction;
  static int raiseCount2;
  static int[] handValues = new int[5];
  /**
   * Set when the last street's betting closes; the hand then counts as a showdown in the
   * statistics.
   */
  static boolean showdown;
  static byte turnSeat;
  /**
   * Upper bound for moveCursor's wrap.
   */
  static int cursorMax;
  /**
   * Horizontal centre of the sliding banners; 64 is the screen centre where they pause.
   */
  static int slideX;
  /**
   * Table slots; 0..3 hold the computer players and playerIndex the human.
   */
  static PokerPlayer[] players;
  /**
   * Per suit, a 13-bit mask of the ranks already dealt this hand; drawCard draws again until it
   * hits a free bit.
   */
  short[] dealtCards = new short[4];
  /**
   * Display text of ranks 0..12, filled by setupTable with 2 through A.
   */
  public static String[] cardNames = new String[13];
  /**
   * One MIDI player per track id 0..12, created by loadMusic; null where creation failed.
   */
  static Player[] midiPlayers = new Player[13];
  /**
   * Last track id started; stopMusic does nothing while it is -1 or 5.
   */
  static int currentSound = -1;
  /**
   * Per board slot, the round up to which drawBoardCards hides the card while the deal animation
   * runs. The three first slots use 2, so during round 2 they stay hidden until boardDealTrack
   * stops.
   */
  static final int[] boardCardRounds = { 2, 2, 2, 3, 4 };
  /**
   * String ids of the street banners, indexed by round - 1.
   */
  final static int[] roundNameIds = new int[] { 0, 38, 39, 40 };
  /**
   * Four rows of four key flags, read by lookupInt at stride 4; handleKeys runs the action of the
   * row matching the last four released keys.
   */
  static final int[] cheatSequences = new int[] { 2, 8, 8, 128, 64, 8,
      16, 128, 128, 1, 1, 2, 2, 256, 2, 256 };
  /**
   * String ids of the seven main-menu rows, for cursor values 1..7.
   */
  final static int[] mainMenuIds = new int[] { 275, 276, 277, 278, 279,
      280, 281 };
  /**
   * String ids of the six help-topic rows; row 0 pages through every topic in turn.
   */
  final static int[] helpTopicIds = new int[] { 293, 294, 295, 296, 297, 298 };
  /**
   * String ids of the soft-key labels, indexed by the values kept in softKeys.
   */
  final static int[] softKeyLabelIds = new int[] { 284, 285, 289, 290, 286, 287, 288 };
  /**
   * Two ranks per starting hand, 12 hands in all, read with lookupByte at stride 2 by
   * checkStartingHand.
   */
  final static byte[] startingHandRanks = new byte[] { 12, 12, 11, 11, 10, 10, 9,
      9, 6, 6, 0, 0, 12, 11, 11, 12, 11, 7, 9, 3, 5, 0, 0, 5 };
  /**
   * Banner string of each of the 12 starting hands, parallel to startingHandRanks.
   */
  final static int[] startingHandNameIds = new int[] { 41, 43, 45, 46, 48, 50, 42, 42,
      44, 47, 49, 49 };
  /**
   * Name and title string of each opponent, indexed by opponent 0..3, the same index runStateSetup
   * passes to the other per-opponent tables.
   */
  final static int opponentNameIds[] = new int[] { 51, 54, 57, 60 };
  final static int opponentTitleIds[] = new int[] { 53, 56, 59, 62 };
  final static int catchphraseCounts[] = new int[] { 3, 5, 3, 4 };
  /**
   * Rows of five catchphrase ids per opponent, padded with -1; catchphraseCounts gives how many
   * leading entries of each row are real, so a random pick below that count never lands on
   * padding.
   */
  final static int catchphraseIds[] = new int[] { 221, 222, 223, -1, -1, 227, 228,
      229, 230, 231, 224, 225, 226, -1, -1, 232, 233, 234, 235, -1 };
  /**
   * Bundle chunk of each seat's portrait, indexed by seat.
   */
  final static int[] portraitChunks = new int[] { 8, 6, 7, 9 };
  /**
   * Bundle chunk of each seat's action sprite, indexed by seat.
   */
  final static int[] actionChunks = new int[] { 12, 13, 14, 15 };
  /**
   * Per opponent, an index into achievementLimits; the first four also go to the PokerPlayer
   * constructor and build stLevels.
   */
  final static int[] opponentKinds = new int[] { 6, 4, 2, 0, 1, 3, 3 };
  /**
   * Winning banners that handleTurnEnd steps through; index 4 opens the sequence for the smallest
   * wins.
   */
  static final int[] winMessageIds = new int[] { 31, 32, 33, 34, 35 };
  /**
   * Text ids of the statistics rows, six per page; the 15 entries make three pages, the last
   * holding 214, 215 and the -1 end mark.
   */
  static final int[] statRowIds = new int[] { 201, 202, 203, 204, 206, 207,
      208, 209, 210, 211, 212, 213, 214, 215, -1 };
  /**
   * Frame colours of the statistics rows, alternated by row parity.
   */
  static final int[] statRowColors = new int[] { 9868950, 4605510 };
  static final int[] winThresholdDivisors = new int[] { 10, 2, 1 };
  /**
   * Six-step highlight palettes indexed by blinkStep 0..5: this one for action-menu row 0,
   * blinkColors for row 1 and the menus, rgbPaletteC for row 2.
   */
  static final int[] rgbPaletteA = new int[] { 669194, 1328916,
      1989406, 2647592, 3306546, 3964732 };
  static final int[] blinkColors = new int[] { 3552822, 4671303, 5987163,
      6710886, 7631988, 8355711 };
  static final int[] rgbPaletteC = new int[] { 3541514, 4658196, 5971486,
      6694952, 7615026, 8338492 };
  /**
   * String id of each opponent's goal line on the unlock list.
   */
  static final int[] achievementTextIds = new int[] { 52, 55, 58, 61 };
  /**
   * Bankroll goals read through opponentKinds; the indexes 6, 4, 2 and 0 used there give stLevels
   * 2500, 10000, 47500 and 0.
   */
  static final int[] achievementLimits = new int[] { 0, 0, 47500, 0, 10000, 0,
      2500 };
  /**
   * Goals of the three bonuses; a total above 0, 5000 or 22500 lists the bonus until it is
   * claimed.
   */
  static final int[] bonusLimits = new int[] { 0, 5000, 22500 };
  /**
   * Hand category names, indexed by category - 1 for categories 1..9.
   */
  final static int[] handNameIds = new int[] { 263, 262, 261, 258, 257, 256, 254,
      253, 252 };
  /**
   * hudSprite frames drawn behind the three action-menu rows.
   */
  static final int[] menuRowIds = new int[] { 13, 14, 15 };
  /**
   * Identity map of board slots, so drawBoardCards draws slots in order 0..4.
   */
  static final int[] indexRange = new int[] { 0, 1, 2, 3, 4 };
  /**
   * Four texts cycled by updateGame every 200 ms once animating is set.
   */
  static final int[] messageIds = new int[] { 4, 5, 6, 7 };
  /**
   * Intro and line ids for table remarks, four per situation, from which maybeStartTableTalk picks
   * at random. The facing sets apply when the call costs the whole or half the stack; the board,
   * flush draw, straight and flush sets depend on the board cards and the chosen action.
   */
  static final int[] facingAllInCallIntroIds = new int[] { 63, 64, 65, 66 };
  static final int[] facingAllInIntroIds = new int[] { 67, 68, 69, 70 };
  static final int[] facingBigBetCallIntroIds = new int[] { 71, 72, 73, 74 };
  static final int[] facingBigBetIntroIds = new int[] { 75, 76, 77, 78 };
  static final int[] facingBigBetRaiseIntroIds = new int[] { 79, 80, 81, 82 };
  static final int[] boardBetIntroIds = new int[] { 83, 84, 85, 86 };
  static final int[] boardCheckIntroIds = new int[] { 87, 88, 89, 90 };
  static final int[] boardCallIntroIds = new int[] { 91, 92, 93, 94 };
  static final int[] boardOtherIntroIds = new int[] { 95, 96, 97, 98 };
  static final int[] boardRaiseIntroIds = new int[] { 99, 100, 101, 102 };
  static final int[] facingAllInCallLineIds = new int[] { 104, 105, 106, 107 };
  static final int[] facingAllInLineIds = new int[] { 108, 109, 110, 111 };
  static final int[] facingBigBetCallLineIds = new int[] { 112, 113, 114, 115 };
  static final int[] facingBigBetLineIds = new int[] { 116, 117, 118, 119 };
  static final int[] facingBigBetRaiseLineIds = new int[] { 120, 121, 122, 123 };
  static final int[] flushDrawBetLineIds = new int[] { 124, 125, 126, 127 };
  static final int[] flushDrawCheckLineIds = new int[] { 128, 129, 130, 131 };
  static final int[] flushDrawRiverCheckLineIds = new int[] { 144, 145, 146, 147 };
  static final int[] flushDrawCallLineIds = new int[] { 132, 133, 134, 135 };
  static final int[] flushDrawOtherLineIds = new int[] { 136, 137, 138, 139 };
  static final int[] flushDrawRaiseLineIds = new int[] { 140, 141, 142, 143 };
  static final int[] straightBetLineIds = new int[] { 148, 149, 150, 151 };
  static final int[] straightCheckLineIds = new int[] { 152, 153, 154, 155 };
  static final int[] straightRiverCheckLineIds = new int[] { 168, 169, 170, 171 };
  static final int[] straightCallLineIds = new int[] { 156, 157, 158, 159 };
  static final int[] straightOtherLineIds = new int[] { 160, 161, 162, 163 };
  static final int[] straightRaiseLineIds = new int[] { 164, 165, 166, 167 };
  static final int[] flushBetLineIds = new int[] { 172, 173, 174, 175 };
  static final int[] flushCheckLineIds = new int[] { 176, 153, 154, 155 };
  static final int[] flushCallLineIds = new int[] { 177, 178, 179, 180 };
  static final int[] flushOtherLineIds = new int[] { 181, 182, 183, 184 };
  static final int[] flushRaiseLineIds = new int[] { 185, 186, 187, 188 };
  static final int[] rgbColorsB = new int[] { 2190092, 7020812, 6118749 };
  static final int[] rgbColorsC = new int[] { 5627482, 14570842, 12829635 };
  static final int[] rankIds = new int[] { 9, 10, 11 };
  /**
   * Top y of the three action-menu rows; the label y values below sit 5, 2 and 2 pixels lower,
   * giving 14, 25 and 36.
   */
  static final int[] layoutOffsets = new int[] { 9, 23, 34 };
  static final int labelY0 = layoutOffsets[0] + 5;
  static final int labelY1 = layoutOffsets[1] + 2;
  static final int labelY2 = layoutOffsets[2] + 2;
  /**
   * Base numbers for the seat coordinate tables that follow; the x tables are built from
   * layoutHeights and the y tables from layoutWidths.
   */
  static final int[] layoutWidths = new int[] { 100, 80, 80, 100, 121 };
  static final int[] layoutHeights = new int[] { 8, 32, 90, 119, 56 };
  static final int[] buttonXs = new int[] { layoutHeights[0] + 11 + 8,
      layoutHeights[1] + 14 + 4, layoutHeights[2] + 3 - 16,
      layoutHeights[3] - 1 - 20 };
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
   * Top-left of each opponent's first card, by seat; the second card sits 15 pixels to the right.
   * Worked out: seat 0 at (-1, 116), seat 1 at (32, 91), seat 2 at (68, 91), seat 3 at (93, 121).
   */
  static final int[] seatCardX = new int[] { layoutHeights[0] - 9,
      layoutHeights[1], layoutHeights[2] - 22, layoutHeights[3] - 1 - 25 };
  static final int[] seatCardY = new int[] { layoutWidths[0] + 11 + 5,
      layoutWidths[1] + 11, layoutWidths[2] + 11, layoutWidths[3] + 11 + 10 };
  /**
   * seatRankX and seatSuitX are computed identically, so a card's rank and suit share a column.
   */
  static final int[] seatRankX = new int[] { seatCardX[0] + 7, seatCardX[1] + 7,
      seatCardX[2] + 7, seatCardX[3] + 7 };
  /**
   * The rank glyph sits 3 pixels and the suit glyph 12 pixels below the card top, both 7 pixels in
   * from its left edge.
   */
  static final int[] seatRankY = new int[] { seatCardY[0] + 3, seatCardY[1] + 3,
      seatCardY[2] + 3, seatCardY[3] + 3 };
  static final int[] seatSuitX = new int[] { seatCardX[0] + 7, seatCardX[1] + 7,
      seatCardX[2] + 7, seatCardX[3] + 7 };
  static final int[] seatSuitY = new int[] { seatCardY[0] + 12, seatCardY[1] + 12,
      seatCardY[2] + 12, seatCardY[3] + 12 };
  static final int[] logoYs = new int[] { layoutHeights[0] - 5,
      layoutHeights[1], layoutHeights[2] - 22, layoutHeights[3] - 1 - 22 };
  static final int[] arrowXs = new int[] { layoutWidths[0] + 11 + 14,
      layoutWidths[1] + 13, layoutWidths[2] + 11, layoutWidths[3] + 11 + 12 };
  /**
   * Per seat, the spot drawSeatHighlight marks; the fifth entry serves seat 4.
   */
  static final int[] chipXs = new int[] { layoutHeights[0] + 17,
      layoutHeights[1] + 8, layoutHeights[2] - 22, layoutHeights[3] - 21,
      layoutHeights[4] + 2 };
  static final int[] chipYs = new int[] { layoutWidths[0] + 26,
      layoutWidths[1] + 32, layoutWidths[2] + 32, layoutWidths[3] + 20,
      layoutWidths[4] + 6 };
  static final int[] rowYs = new int[] { 52, 56, 60, 64, 68 };
  /**
   * Per seat, the start point handed to that seat's action animations.
   */
  static final int[] badgeXs = new int[] { layoutHeights[0] + 28,
      layoutHeights[1] + 32, layoutHeights[2] - 7, layoutHeights[3] - 14 };
  static final int[] badgeYs = new int[] { layoutWidths[0] + 3,
      layoutWidths[1] + 3, layoutWidths[2] + 2, layoutWidths[3] - 2 };
  /**
   * Title string of each help topic 0..4.
   */
  static final int[] helpTitleIds = new int[] { 299, 307, 316, 322, 325 };
  /**
   * Lines of the controls help page: drawGameMenu joins the first 12 with newlines and appends the
   * 13th.
   */
  public static int[] controlsHelpIds = new int[] { 342, 343, 344, 345, 346, 347,
      348, 349, 350, 351, 352, 353, 354 };
  // Maps character codes to accented letters.
  static Hashtable accentChars;
  /**
   * x of the marker drawn under each board slot.
   */
  static final int[] markerXs = { 15, 39, 63, 89, 113 };

    public static int prevCursor;
    public static int currentState;
    /**
     * Top of clipStack. pushClip writes slot clipDepth + 1, so slot 0 is never filled and every
     * popClip must follow a pushClip.
     */
    static int clipDepth;
    /**
     * Set when a cursor moves; the menus then repaint only the old and new rows instead of the
     * whole screen.
     */
    public static boolean actionsTaken;
    /**
     * Palette index 0..5 that bounces between 1 and 5 while a highlight pulses.
     */
    static int blinkStep;
    /**
     * Direction of blinkStep's bounce.
     */
    static boolean animForward;
    /**
     * Help topic 0..4 shown by drawHelpPage.
     */
    static int helpTopic;
    /**
     * True when help was opened from topic row 0, so paging runs on across all topics.
     */
    static boolean allTopics;
    /**
     * Set by keyReleased; updateGame then hands the released key to handleKeys on its next frame.
     */
    static boolean sequencePending;
    static int messageScrollOffset;

    /**
     * Bankroll at game start, shown on the in-game loading screen.
     */
    public static int cstart;
    static Graphics g2 = null;

    /**
     * Seats at the table, 5 after setupTable.
     */
    static byte playerCount;
    /**
     * Frames since the last enterScreen; 1 on the first frame of a state, which several drawers
     * use for one-time work.
     */
    static int stateFrames;

    static int auxCounter;
    private static long savedTime;
    private static boolean suspended = false;
    static boolean waiting;
    static boolean endOfTurn;
    /**
     * Set by the reveal shortcut in updateGame; streets and turns then run without animations or
     * sliding banners.
     */
    static boolean skipAnimations;
    static int animFrame;
    static boolean animating2;
    static int activeSeat;
    /**
     * Selected row 0..2 of the action menu.
     */
    static int cursorRow;
    /**
     * Action code of the current turn, 0 while undecided: 1 marks the seat folded, 2 opens betting
     * with no bet to match, 3 checks, 4 calls by topping the stake up to currentBet, 5 raises over
     * an existing bet.
     */
    static int chosenAction;
    static int pendingAction;
    static int betBase;
    /**
     * Action sprites by seat, plus one shared sprite at index 4.
     */
    static Sprite[] actionSprites = new Sprite[5];
    static Sprite dealerSprite;
    int tick;
    /**
     * Per computer seat, whether it shows its cards after a hand the human folded.
     */
    static boolean[] willShowCards = new boolean[4];
    static int stepCount;
    static int stepLimit;
    static int turnTimer;
    /**
     * Dealer slide step in pixels: 12 at the start, shrinking by an eighth per frame on the way
     * in.
     */
    static int slideSpeed;
    static int focusTarget;
    static int scrollPos;
    /**
     * Page 0..2 of the statistics screen.
     */
    static int statsPage;
    /**
     * Frames counted toward nextStateDelay.
     */
    static int delayFrames;
    /**
     * When set, updateGame stops the seat animations and runs the in-game menu handler.
     */
    static boolean needsLayout;
    /**
     * State the in-game menu returns to, 2 for the table.
     */
    static int resumeScreen;
    static int handCount;
    static int trackIndex;
    /**
     * Total won this hand; the payout step counts it down as playerScores drain.
     */
    static int payoutPot;
    /**
     * Chips in the pot: the blinds plus every amount applyAction returns; distributePot takes the
     * payouts from it.
     */
    static int accumulatedBet;

	static Image astream = null;
	public static boolean settingFlag;
	static boolean modeFlag;
	public static Sprite extraSprite;
	static long startTime = 0L;
	public static int savedAmount;
	static int index;
	static int stateValue;
	static int roundValue;
	public static int screenValue;
	static int modeValue;
	static int stepValue;
	static int countValue;
	static boolean turnStarted;
	/**
	 * Which action menu the human sees: 1 offers bet, check or fold with no bet to match; 2 raise,
	 * check or fold; 3 raise, call or fold; 4 and 16 call or fold; 5 amount stepping; 6 fold
	 * confirmation; 7 bet placed; 12 typed amount.
	 */
	static int actionOptions;
	/**
	 * Step of each raise press while stepping an amount: smallBlind, or bigBlind once presses have
	 * kept coming for 500 ms.
	 */
	static int betSelection;
	/**
	 * When the current run of amount presses began, 0 when none is running.
	 */
	static long inputTime;
	static int extraValue;
	String text;
	static boolean messageShown;
	static int messageState;
	static int isValidRaise;
	static boolean isInitialBlind;
	/**
	 * Current big blind, set each hand to 20 times the blind level.
	 */
	static int bigBlind;
	/**
	 * Bankroll goal of each of the four opponents, looked up through opponentKinds: 2500, 10000,
	 * 47500 and 0.
	 */
	static final int[] stLevels = { achievementLimits[opponentKinds[0]], achievementLimits[opponentKinds[1]],
			achievementLimits[opponentKinds[2]], achievementLimits[opponentKinds[3]] };


   static Image screenImage = null;
   static boolean started;
   static int actionCount;
   static int betCount;
   /**
    * Colour of the blinking chip amount, toggled between 2 and 3.
    */
   static int moneyBlink;

    static Image splashImage = null;
    static boolean initialized;
    private static long lastFrameTime;
    static int canvasWidth;
    static int canvasHeight;
    static int[] pointerPos = new int[2];
    static int keysHeld = 0;
    static int keysReleased = 0;
    static int lastKeyState = 0;
    static int pointerX;
    static int pointerY;
    public static boolean paused;
    public static int menuIndex;
    public static int menuTop;
    public static int menuSize;
    public static int menuScroll;
    static int tableLevel;
    static boolean musicOn;
    static boolean hintsOn;
    /**
     * When set and the human has folded, finishHand asks whether to see the computer cards before
     * the next hand.
     */
    static boolean askShowCards;
    /**
     * Silences action sounds and table remarks.
     */
    static boolean quietMode;
    /**
     * Choice 0 or 1 in the show-cards prompt; 0 shows the cards.
     */
    static int promptChoice;
    /**
     * 1 starts the next hand straight away unless the show-cards prompt applies.
     */
    static int continueMode = 1;
    static Sprite menuFont;
    static Sprite buttonFont;
    static Sprite chipFont;
    static int animationStep;
    int bankAmount;
    static boolean showCardsPrompt;
    static int bubbleIndex;
    static int bubbleFrame;
    static long bubbleStartTime;
    /**
     * How long a table remark stays up, in hundredths of a second; 200 gives 2 s.
     */
    static int bubbleDuration;
    static boolean bubbleVisible;
    /**
     * True while a table remark is on screen.
     */
    static boolean speechActive;
    static long speechStartTime;
    static long lastCommentTime;
    /**
     * Accumulated chance per mille of a table remark. It grows on every turn that has a remark
     * ready and drops to 0 when one is shown.
     */
    static short commentChance;
    static String speechIntro;
    /**
     * True while a remark is showing; maybeStartTableTalk picks no new remark until
     * drawTableScreen clears it.
     */
    static boolean commentMade;
    static String speechText;
    /**
     * Start of the human's current hint period, reset on each fresh key press and each hint.
     */
    static long lastHintTime;
    static int scrollOffset;
    static int revealStep;

public static Sprite auxSprite;
public static boolean statusFlag;
static int tickCount;
static int lastKeyCode = 0;
static int heldKeys = 0;
static int prevState;
static boolean optionEnabled;
static boolean allInDeclared;
static Sprite tableSprite;
static int blinkToggle;
static int turnCounter;
static int waitCounter;
static int winMessageIndex;
static int scrollLimit;
/**
 * Per player, the hand's winnings, negative for losses, counted down during the payout step.
 */
static int[] playerScores = new int[5];
/**
 * True when the two best hands tie.
 */
static boolean splitPot;
/**
 * Player index of the best hand, or of the last player left when everyone else folded.
 */
static byte winnerIndex;

    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    static boolean enabled;
    public static Sprite overlaySprite;
    private static long lastTime;
    static int[] valueTable;
    static int selection;
    // Suit holding five or more cards, set by findHighSuit.
    public static short highSuit;
    // Highest rank in the flush suit, set by findHighSuit.
    public static int highestCard = 0;
    // Highest rank held in three or more suits, set by detectFlush.
    public static int tripsRank;

  static int[] intTable;
  static short[] shortTable;
  static int messageHeight;
  /**
   * x of the banner strip image; scrollMessage moves it 4 pixels left per frame.
   */
  static int messageX;
  static int idleTicks;
  /**
   * Current small blind, 10 times the blind level.
   */
  static int smallBlind;

    static int currentStage;

    public static Sprite cardSprite;
    public static Sprite introSprite;
    public static Sprite leftSprite;
    public static Image cardSheetBlack;
    static int selectedCard = 0;
    static Sprite giftBox;
    static short[] indexArray = new short[4];
    static boolean[] box = new boolean[4];

    static String replayMassage;
    static int[] rank = new int[2];
    static String emptyText2;
    static int[] clipStack2 = new int[4];
    static String emptyImg = "";
    static String entryMove;
    static Image uiImage2;
    static Graphics uiGraphics2;
    static int pauseElapsed;
    static int beginIndex;
    static int[] cardRequests = new int[5];
    static short[] cardImageData = new short[5];
    static int[] clipStack3 = new int[5];

    static Image cachedImage = null;
    public static Sprite statusBanner;
    public static boolean soundEnabled;
    private static long suspendTime;
    static int lastKey = 0;
    static int keyRepeat = 0;
    static int keyHeld = 0;
    static int keyTimer = 0;
    public static boolean gamePaused;
    /**
     * Per player, how far its turn intro has run this street: 0 highlights the seat, 1 lets a
     * computer player evaluate, 2 is done.
     */
    static byte[] seatSteps = new byte[5];
    static boolean showdownDone;
    static boolean dealing;
    static int choiceCursor;
    static int drawStep;
    static Sprite titleBanner;
    static Sprite footerBanner;
    static Sprite leftBanner;
    static Sprite rightBanner;
    static boolean bonusActive;
    static int scrollTop;
    static int scrollRows;
    static boolean highlightSeat;
    static short potShare;
    static boolean winShown;
    static boolean raiseDelay;
    long raiseDelayStart;
    static boolean handFinished;

  static {
    // Only accentChars outlives this block; the local tables are dropped when it ends.
    int[] evenSeats = { 0, 2 };
    int[] oddSeats = { 1, 3 };
    int[] textRange = { 53, 66 };
    int[] textRange2 = { 53, 66 };
    int[] chipX = { 7, 30, 55, 79, 101 };
    int[] chipY = { 19, 41, 63, 87, 110 };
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
    // Keys are the two digits following a backslash in a string, so expandEscapes replaces such a
    // three-character code with the mapped letter.
    accentChars = new Hashtable<>();
    accentChars.put("46", "\u00da");
    accentChars.put("52", "\u00c1");
    accentChars.put("62", "\u00c7");
  }

  // Reads cell (row, col) of a flattened table; -1 when past the end.
  static int lookupInt(int[] x, int row, int col, int stride) {
    // With stride 4, cell (2, 1) is x[9]. Any cell past the array end, including a short last row,
    // reads as -1, which callers treat as an empty slot.
    if ((row * stride) + col > x.length - 1)
      return -1;
    return x[row * stride + col];
  }

  /**
   * Same lookup over bytes; -1 past the end can never equal a rank 0..12, so no starting hand
   * matches beyond the table.
   */
  private static byte lookupByte(byte[] x, int row, int col, int stride) {
    if ((row * stride) + col > x.length - 1)
      return -1;
    return x[row * stride + col];
  }

  /**
   * The start order matters: state is reset, the canvas is made current, the frame thread starts,
   * and only then is the first loading step set up while frames may already be running.
   */
  public PokerCanvas() {
    // false keeps key events flowing to keyPressed and keyReleased, which is how all input reaches
    // this class.
    super(false);
    // A second start finds phase 4 from the last run, which would end the new loop at once.
    phase = 0;

    screenStep = 0;
    needsRedraw = true;
    clipEnabled = false;

    Display.getDisplay(GloftMHMP.midlet).setCurrent(this);
    setFullScreenMode(true);
    // From here on, run() executes alongside the rest of the constructor. The screenStep and screen set
    // below can change while frames are already ticking.
    new Thread(this).start();

    // screenStep -1 makes the first loading frame create the banner strip and scratch buffers
    // before any chunk is read.
    needsRedraw = true;
    screenStep = -1;

    setSoftKeys(-1, -1);
    // Phase 1 starts the step-per-frame loading in renderScreen.
    setScreen(1);
  }

  /**
   * Each state and substate is written twice, to currentSubState/pendingSubState and
   * gameState/pendingGameState. Any code that compares the pair sees them equal right after this call. A
   * redraw is always requested.
   */
  private static void setScreenState(int newPhase, int newSubState, int firstArg, int secondArg, int thirdArg, int newGameState) {
    // phase is written directly as well as through setScreen, so callers may use this alone to
    // jump between screens.
    phase = newPhase;
    currentSubState = newSubState;
    pendingSubState = newSubState;
    gameState = newGameState;
    pendingGameState = newGameState;
    firstStateArg = firstArg;
    secondStateArg = secondArg;
    thirdStateArg = thirdArg;
    needsRedraw = true;
  }

  /**
   * Called when the canvas becomes visible; it forces a full repaint and pauses any running game
   * behind the in-game menu.
   */
  protected final void showNotify() {
    // Frees memory left by whatever screen covered the canvas before repainting starts.
    System.gc();
    needsRedraw = true;
    // Makes paint reset the clip to the full screen, since the returning frame must cover whatever
    // was drawn over it.
    clipEnabled = true;
    introSkip = true;
    // Returning over the in-game menu selects no again, so the quit confirmation is not accepted
    // by a stray key.
    if (phase == 3 && gameState == 3) {
      autoPlay = false;
    }

    // Returning over a running table requests the in-game menu, so play stays paused until the
    // player resumes it.
    menuOpen = phase == 3 && gameState == 2;
    if (phase == 2) {
      autoPlay = false;
      menuEntered = true;
    }

    hidden = false;

    // Turns the stored pause moment back into an elapsed-time base.
    if (phase == 3 && gameState == 2)
      idleStartTime = System.currentTimeMillis() - idleStartTime;

    // The dealer was resting at its stop point when the canvas was hidden, so its three-second
    // hold starts again.
    if (currentSubState == 7 && dealerPos[0] == 63) {
      introStartTime = System.currentTimeMillis();
    }

  }

  protected final void hideNotify() {
    // Setting the canvas that is already current again (refreshDisplay) has the emulator send a
    // hide after the show; the canvas is still shown then, and it is no hide.
    if (isShown())
      return;
    // Flips the idle timer to an elapsed span while hidden, so the hidden time does not count
    // toward the 60 s idle limit.
    if (phase == 3 && gameState == 2)
      idleStartTime = System.currentTimeMillis() - idleStartTime;

    hidden = true;

    // Drops held and fresh keys, so a key released while hidden does not stay down once the canvas
    // is back.
    keyState = 0;
    keysDown = 0;

    // Stops a playing track; playback is not resumed on show.
    stopMusic();
    System.gc();
  }

  /**
   * Making the already current canvas current again triggers the show/hide pair handled above.
   */
  final void refreshDisplay() {
    System.gc();
    Display.getDisplay(GloftMHMP.midlet).setCurrent(this);
  }

  /**
   * Frame loop: each pass paints one frame synchronously, then waits out the rest of its 100 ms.
   * Leaving the loop (phase 4) shuts the MIDlet down.
   */
  public final void run() {
    int min = 100;
    Thread.yield();
    frameTicks = 0L;
    elapsedTime = System.currentTimeMillis();
    // setScreen(4), reached from the idle limit, finishHand or the in-game menu, is the only exit.
    while (phase != 4) {
      Thread.yield();
      // While hidden, the loop spins on Thread.yield without painting or counting frames.
      if (hidden) {
        continue;
      }
      frameTicks += 1L;
      // serviceRepaints makes paint finish before the loop goes on, so each pass is exactly one
      // logic-and-draw frame.
      repaint();
      serviceRepaints();

      if (inMenu) {
        try {
          Thread.sleep(500L);
        } catch (Exception exception) {
        }
        inMenu = false;
      }

      // Collects garbage when less than 64 KB of heap is free, before the next frame allocates.
      if (Runtime.getRuntime().freeMemory() < 65536L) {
        System.gc();
      }
      // Caps the loop at one frame per 100 ms.
      while (System.currentTimeMillis() - elapsedTime < min) {
        Thread.yield();
      }

      elapsedTime = System.currentTimeMillis();
    }
    // Runs after the loop has ended, on this frame thread.
    GloftMHMP.shutdown(true);
  }

  /**
   * Allocates Sprite.tempBytes (40960 bytes) and Sprite.tempShorts (16384 entries) for the loading
   * steps that follow; releaseBuffers drops them again.
   */
  private static void loadBuffers() {
    Sprite.tempBytes = new byte[40960];
    Sprite.tempShorts = new short[16384];
  }

  private static void releaseBuffers() {
    Sprite.tempBytes = null;
    Sprite.tempShorts = null;
  }


    /**
     * Per-frame dispatcher on phase. Cases 5 and 6 have no break, so each runs its one-time setup
     * and falls into the screen it switched to within the same frame. The soft keys are drawn
     * last, over any screen.
     */
    private void renderScreen()
    {
        switch (phase)
        {
            case 1:
            {
                // Each loading step allocates large arrays, so memory is collected before and
                // after it.
                System.gc();

                // resources are loaded one step per frame
                switch (screenStep)
                {

                // Phase 1 loads one step per frame so the progress icon can be redrawn between
                // steps; screenStep counts the steps and passing 7 moves to screen 5.
                case -1:
                    // The banner strip must exist before any showMessage call and before loading
                    // reaches the string table.
                    tableImage = Image.createImage(550, 10);
                    screenGraphics = tableImage.getGraphics();
                    loadBuffers();

                    // Blacks out the screen once; the progress icon is drawn over it from the next
                    // step on.
                    setClipRect(0, 0, 128, 160);
                    fillRectColor(0, 0, 128, 160, 0x000000);
                    screenStep = 0;
                    return;

                case 0:
                    // Bundle 1 carries the progress icon, both fonts and the string tables; it
                    // stays loaded across steps 0 to 2.
                    loadResource("/MidnightPoker/1");
                    iconSprite = new Sprite();
                    iconSprite.setImage(getResourceBytes(2), 0);
                    screenStep++;
                    break;

                case 1:
                    smallFont = new Sprite();
                    smallFont.setImage(getResourceBytes(0), 0);
                    smallFont.buildImages(0, 0, -1, -1);
                    smallFont.buildImages(2, 0, -1, -1);

                    titleFont = new Sprite();
                    titleFont.setImage(getResourceBytes(1), 0);
                    titleFont.buildImages(0, 0, -1, -1);
                    // Chunk 5 holds the strings when cMIDlet.languageIndex is 1, chunk 4
                    // otherwise; setStringData refuses a second install.
                    setStringData(getResourceBytes(cMIDlet.languageIndex == 1 ? 5 : 4), null);
                    screenStep++;
                    break;

                case 2:

                    menuBackground = new Sprite();
                    menuBackground.setImage(getResourceBytes(3), 0);
                    menuBackground.buildImages(0, 0, -1, -1);

                    // Releases bundle 1 before step 3 loads bundle 2, so only one bundle is in
                    // memory at a time.
                    unloadResource();
                    screenStep++;
                    break;

                case 3:
                    loadResource("/MidnightPoker/2");
                    hudSprite = new Sprite();
                    hudSprite.setImage(getResourceBytes(3), 0);
                    hudSprite.buildImages(0, 0, -1, -1);
                    potTrack = new SpriteTrack(hudSprite);
                    unloadResource();
                    // The last sprite built during loading is done, so the scratch buffers go;
                    // runStateSetup and the help page reload them when needed.
                    releaseBuffers();
                    screenStep++;
                    break;

                case 4:
                    // Loads all 13 tracks from bundle 3 in this one step.
                    loadMusic();
                    screenStep++;
                    break;

                case 5:
                    initResources();
                    screenStep++;
                    break;

                // Steps 6 and 7 only count, giving the progress icon two more frames.
                case 6:
                    screenStep++;
                    break;

                case 7:
                    screenStep++;
                    break;

                }

                System.gc();

                // Case 7 leaves screenStep at 8, so the menu entry runs after eight steps in
                // total.
                if (screenStep > 7)
                {
                    needsRedraw = true;
                    actionsTaken = true;
                    screenStep = 0;
                    setScreen(5);
                }
                else
                {
                    // The black clear and icon are redrawn every step, because the frame's
                    // Graphics starts from whatever the previous frame left.
                    setClipRect(0, 0, 128, 160);
                    fillRectColor(0, 0, 128, 160, 0x000000);

                    // Progress frame index follows the load step, so frames 8 upward are shown as
                    // screenStep grows from 1 to 7.
                    iconSprite.drawFrame(8 + (screenStep - 1), 64, 80, 0, 0, 0);

                    // The caption frame differs by cMIDlet.languageIndex: frame 16 at x 59 for
                    // index 1, frame 15 centred at x 64 otherwise.
                    if (cMIDlet.languageIndex == 1)
                        iconSprite.drawFrame(16, 59, 116, 0, 0, 1);

                    else
                        iconSprite.drawFrame(15, 64, 116, 0, 0, 1);
                }

                break;
            }
            // Menu entry, run once: resets the menu to the main list with row 1 selected, keeps
            // track 2 playing if it is already on, then falls into case 2.
            case 5:
            {
                setSoftKeys(-1, -1);
                cursor = 1;
                needsRedraw = true;
                menuEntered = true;
                confirmingFold = false;
                // Track 2 is the menu tune, so it is left running when coming back to the menu.
                if (currentSound != 2)
                {
                    stopMusic();
                }
                setScreen(2);
                screenStep = 0;
                // Main-menu cursor range 1..7 of the seven mainMenuIds rows.
                cursorMax = 7;
                cursorMin = 1;
                setMode(0);
                setSoftKeys(-1, 0);
            }
            // Main menu: input is read first, so a press changes the cursor before updateMenu
            // draws the same frame.
            case 2:
            {
                handleInput();

                updateMenu();
                if (playSounds)
                {
                    // build the hint box on the first frame, then slide it in, hold it and slide it out
                    if (screenStep == 0)
                    {
                        // Strings 340 and 341 are the hint box title and body.
                        String title = getString(340);
                        String body = getString(341);
                        smallFont.setText(title);
                        // Two text lines plus 10 pixels of padding; the width is that of the wider
                        // line plus 7.
                        hintHeight = 10 + 2 * Sprite.lineHeight;
                        hintWidth = Sprite.textWidth;
                        smallFont.setText(body);

                        if (Sprite.textWidth > hintWidth)
                            hintWidth = Sprite.textWidth;

                        hintWidth += 7;
                        backImage = Image.createImage(hintWidth, hintHeight);

                        // The box is built once into backImage, so the slide only blits it.
                        Graphics tmpGraphics = backImage.getGraphics();
                        tmpGraphics.setColor(0x004400);
                        tmpGraphics.fillRect(0, 0, hintWidth, hintHeight);
                        tmpGraphics.setColor(0xFFFFFF);
                        tmpGraphics.drawRect(2, 2, hintWidth - 4, hintHeight - 4);

                        // draw the text into the box image instead of the screen
                        Graphics savedGraphics = graphics;

                        graphics = tmpGraphics;
                        // Colour index 0 is set before drawing; the same font is shared with the
                        // menu text.
                        smallFont.colorIndex = 0;
                        smallFont.drawString(title, 4, 4, Graphics.LEFT | Graphics.TOP);
                        smallFont.drawString(body, 4, 15, Graphics.LEFT | Graphics.TOP);

                        graphics = savedGraphics;
                        // The hint box appears together with track 2.
                        playMusic(2);
                    }

                    // Slide in 2 px per frame until the whole box shows, hold until screenStep 60, then
                    // shrink 2 px per frame, repainting the uncovered 2-px strip from the
                    // background frame. After hintHeight hits 0 the image is released.
                    if (2 * screenStep <= hintHeight)
                    {
                        graphics.drawImage(backImage, 0, 160 - 2 * screenStep, Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        if (screenStep <= 60)
                        {
                            graphics.drawImage(backImage, 0, 160 - hintHeight, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            if (screenStep > 60 && hintHeight > 0)
                            {
                                hintHeight -= 2;
                                graphics.drawImage(backImage, 0, 160 - hintHeight, Graphics.LEFT | Graphics.TOP);
                                graphics.setClip(0, 160 - hintHeight - 2, hintWidth, 2);
                                menuBackground.drawFrame(0, 0, 0, 0, 0, 0);
                                graphics.setClip(0, 0, 128, 160);
                            }
                            else
                            {
                                backImage = null;
                            }
                        }
                    }

                    // screenStep counts hint frames here; the box goes in at 2 px per frame, stays
                    // up to frame 60, then shrinks.
                    screenStep++;
                }

                break;
            }

            // Game entry, run once: seats five players, resets the per-game counters, switches to
            // phase 3 and falls into it in the same frame.
            case 6:
            {
                setupTable(5);
                startGame();
                setScreen(3);
            }
            // In-game frame: updateState advances the logic, then runScreenLogic draws what it
            // left.
            case 3:
            {
                updateState();
                runScreenLogic();
                break;
            }
        }

        drawSoftKeys();
    }

    /**
     * Fills a template from up to four arguments. Example: "Min %d|%" with "50" gives "Min 50%":
     * the first % takes "50" and skips the letter after it, and "|%" becomes a literal percent.
     * Templates may hold at most four placeholders.
     */
    private static String formatMessage(String template, String arg1, String arg2, String arg3, String arg4)
    {
        // A null argument is printed as one space and not consumed, so the next placeholder gets
        // the same argument again.
        String[] values = {arg1, arg2, arg3, arg4};
        String result = "";
        int argIndex = 0;
        int pos;

        // "%x" takes the next argument, "|%" stands for a literal '%'
        while ((pos = template.indexOf("%")) >= 0)
        {
            // A % at position 0 can never be escaped, since no '|' can precede it.
            if (pos == 0 || (pos > 0 && template.charAt(pos - 1) != '|'))
                {
                    if (values[argIndex] != null)
                        result = result + template.substring(0, pos) + values[argIndex++];
                    else
                        result = result + template.substring(0, pos) + " ";

                    // The character after % is only a placeholder letter, so any letter works.
                    template = template.substring(pos + 2, template.length());
                }
            else
                {
                    // The '|' before % is dropped and a literal % kept.
                    result = result + template.substring(0, pos - 1) + "%";
                    template = template.substring(pos + 1, template.length());
                }
        }

        // Whatever follows the last placeholder is appended unchanged.
        result += template;
        return result;
    }

    /**
     * Called once per frame through serviceRepaints. It latches input, runs the current screen's
     * logic and drawing, and enforces the 60 s idle limit on the table.
     */
    public final void paint(Graphics g)
    {
        // All drawing helpers use this static field, so it is refreshed to the frame's Graphics
        // first.
        graphics = g;

        // keys pressed since the previous frame
        keyState = ~prevKeysDown & keysDown;
        // Example: holding key 4 gives keysDown 16; on the first frame prevKeysDown is 0, so
        // keyState is 16; on the next, prevKeysDown is 16 and keyState is 0.
        prevKeysDown = keysDown;
        // A key released before a frame saw it counts as pressed for this one frame.
        keysDown &= ~quickReleases;
        // Cleared after use, so a tap counts once.
        quickReleases = 0;

        if (clipEnabled)
        {
            graphics.setClip(0, 0, 128, 160);
        }

        // An exception in a frame is printed and the loop carries on with the next frame; state
        // left half-updated stays as it is.
        try
        {
            renderScreen();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Idle limit: only on the table, not with the in-game menu requested or pending.
        if (phase == 3 && gameState == 2 && pendingGameState != 3 && !menuOpen)
        {
            if (System.currentTimeMillis() - idleStartTime > 60000L)
            {
                graphics.setClip(0, 0, 128, 160); // reset clip before screen transition
                setScreen(4);
                return;
            }
        }
    }

    /**
     * Final loading step of phase 1: seats five empty slots and creates the human player named by
     * string 0. Always returns true.
     */
    private boolean initResources()
    {
        dirty = true;
        ready = true;

        softKeys[0] = -1;
        softKeys[1] = -1;

        frameTicks = 0L;

        // setupTable creates five empty slots; runStateSetup fills them when a game starts.
        setupTable(5);
        // currentPlayer is created only here, so its bankroll and statistics carry over from game
        // to game.
        currentPlayer = new PokerPlayer(getString(0), 0, false);
        clipDepth = 0;

        return true;
    }

    /**
     * Switches the top-level screen; only phases 1, 2, 3 and 5 get extra setup here, while 4 and 6
     * just set phase.
     */
    private static void setScreen(int newPhase)
    {
        phase = newPhase;
        switch (newPhase)
        {
            case 1:
                setScreenState(1, 0, 0, 0, 0, 0);
                break;
            case 2:
                setScreenState(2, 0, 0, 0, 0, 0);
                break;
            // Entering the game starts at in-game state 1 (setup) with every state field set to 1.
            case 3:
                setScreenState(3, 1, 1, 1, 1, 1);
                startGame();
                break;
            // Going back to the menu drops all table sprites and players first.
            case 5:
                clearResources();
                screenStep = 0;
                break;
        }
    }

    /**
     * Mode 0 is the main menu; any other mode sets modeChanged, which enables the highlight pulse.
     */
    private static void setMode(int mode)
    {
        modeChanged = mode != 0;
        currentState = mode;
    }

    /**
     * Clears and frames the central panel from y 27 to 133 on a forced or requested redraw.
     * Returns false either way.
     */
    private static boolean drawHeader(boolean force)
    {
        if (force || needsRedraw)
        {
            fillRectColor(-1, 27, 130, 106, 0x000000);
            drawRectColor(-1, 27, 129, 105, 0xFFFFFF);

            return false;
        }

        return false;
    }

    /**
     * Values are indexes into softKeyLabelIds; -1 hides a label.
     */
    private static void setSoftKeys(int leftKey, int rightKey)
    {
        softKeys[0] = leftKey;
        softKeys[1] = rightKey;
    }

    /**
     * Labels sit at y 149, left-aligned at x 1 and right-aligned at x 127; nothing is drawn before
     * smallFont is loaded.
     */
    private static void drawSoftKeys()
    {
        if (smallFont != null)
        {
            smallFont.colorIndex = 0;

            if (softKeys[0] != -1)
                smallFont.drawString(getString(softKeyLabelIds[softKeys[0]]), 1, 149, Graphics.LEFT);

            if (softKeys[1] != -1)
                smallFont.drawString(getString(softKeyLabelIds[softKeys[1]]), 127, 149, Graphics.RIGHT);
        }
    }

    /**
     * Yes/no screen used by the main menu and the in-game menu. Either title or text may be -1 to
     * skip it. The selected button is wrapped in > < and drawn in colour 2.
     */
    private static void drawConfirm(int titleId, int textId, boolean yesSelected)
    {
        if (titleId != -1)
        {
            titleFont.colorIndex = 2;
            titleFont.drawString(getString(titleId), 64, 44, Graphics.HCENTER);
        }

        if (textId != -1)
        {
            smallFont.colorIndex = 0;
            smallFont.drawTextBox(getString(textId), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
        }

        // left button
        String yes = getString(289);
        // Strings 289 and 290 are the two button labels, centred at x 32 and x 96.
        if (yesSelected) yes = ">" + yes + "<";

        titleFont.colorIndex = yesSelected ? 2 : 0;
        titleFont.drawString(yes, 32, 107, Graphics.HCENTER);

        // right button
        String no = getString(290);
        if (!yesSelected) no = ">" + no + "<";

        titleFont.colorIndex = yesSelected ? 0 : 2;
        titleFont.drawString(no, 96, 107, Graphics.HCENTER);
    }

    /**
     * Draws the main-menu modes: 0 list, 2 help topics, 3 about text, 4 quit confirmation, 5 help
     * page. A full redraw happens on needsRedraw; otherwise only rows touched by a cursor move are
     * repainted.
     */
    private static void updateMenu()
    {
        if (needsRedraw)
        {
            // The button sprite is loaded on demand if no loading step has created it yet.
            if (menuBackground == null)
            {
                // load the button sprite if it is not loaded yet
                loadResource("/MidnightPoker/1");
                menuBackground = new Sprite();
                menuBackground.setImage(getResourceBytes(3), 0);
                unloadResource();
            }

            graphics.setClip(0, 0, 128, 160);
            menuBackground.drawFrame(0, 0, 0, 0, 0, 0);
            // Darkens the panel over the background with a translucent fill, then frames it.
            fillBackground(graphics, 0x9F000000, -1, 27, 130, 106);
            drawRectColor(-1, 27, 129, 105, 0xFFFFFF);
        }

        // The highlight pulses only outside the main list and when the mode enables it.
        if (modeChanged && blinkHighlight)
        {
            // Ping-pong blinkStep between 1 and 5 to index blinkColors for the highlight bar.
            blinkStep = animForward ? blinkStep + 1 : blinkStep - 1;

            // Hitting 6 steps back to 5 and reverses, hitting 0 steps up to 1 and reverses, so the
            // index stays within blinkColors.
            if (blinkStep >= 6)
            {
                animForward = false;
                blinkStep--;
            }
            else if (blinkStep <= 0)
            {
                animForward = true;
                blinkStep++;
            }
        }

        if (menuEntered)
        {
            switch (currentState)
            {

                // Main list: rows 1 and 6 are drawn in colour 0 and the other rows in colour 1,
                // which matches the rows moveCursor can reach.
                case 0:
                    if (needsRedraw)
                    {
                        titleFont.colorIndex = 2;
                        titleFont.drawString(getString(274), 64, 22, Graphics.HCENTER);

                        for (int i = 0; i < 7; i++)
                        {
                            // The selected row gets colour 6 and a "> " prefix.
                            smallFont.colorIndex = cursor == i + 1 ? 6 : (i + 1 == 1 || i + 1 == 6) ? 0 : 1;
                            smallFont.drawString(cursor == i + 1 ? "> " + expandEscapes(getString(mainMenuIds[i])) : expandEscapes(getString(mainMenuIds[i])), 64, 42 + 10 * i, Graphics.HCENTER);
                        }
                    }
                    else if (actionsTaken)
                    {
                        // On a cursor move without full redraw, the new row is repainted
                        // highlighted and the old one plain, each at y 42 + 10 per row.
                        smallFont.colorIndex = 6;
                        smallFont.drawString(getString(mainMenuIds[cursor - 1]), 64, 42 + 10 * (cursor - 1), Graphics.HCENTER);
                        smallFont.colorIndex = 0;
                        smallFont.drawString(getString(mainMenuIds[prevCursor - 1]), 64, 42 + 10 * (prevCursor - 1), Graphics.HCENTER);
                    }

                    break;

                // Help topic list for the main menu.
                case 2:
                    drawTopicList(false);

                    break;

                // Quit confirmation with strings 282 and 283.
                case 4:
                    if (needsRedraw)
                    {
                        drawConfirm(282, 283, autoPlay);
                    }

                    break;

                // About text: strings 331 to 338, at most 10 per page, with the application
                // version appended to string 338.
                case 3:
                    if (needsRedraw)
                    {
                        titleFont.colorIndex = 2;
                        titleFont.drawString(getString(330), 64, 48, Graphics.HCENTER);

                        if (textPage > 0)
                            titleFont.drawString("<", 10, 48, Graphics.HCENTER);

                        if (textPage < 0)
                            titleFont.drawString(">", 118, 48, Graphics.HCENTER);

                        for (int i = 0; i < 10; i++)
                        {
                            int msgId = 331 + textPage * 10 + i;
                            if (msgId >= 339)
                                break;

                            // The version comes from the MIDlet-Version property of the running
                            // MIDlet.
                            String text = msgId == 338 ? getString(338) + " " + ((MIDlet) GloftMHMP.midlet).getAppProperty("MIDlet-Version") : getString(msgId);
                            smallFont.drawString(text, 64, 57 + Sprite.lineHeight * i, Graphics.HCENTER);
                        }

                        // Drawn once; later frames leave the text as it is until the next redraw.
                        needsRedraw = false;
                    }

                    break;

                case 5:
                    drawHelpPage();

                    break;

            }
        }

        // Both flags are consumed here, after every mode had the chance to read them.
        if (needsRedraw || actionsTaken)
        {
            needsRedraw = false;
            actionsTaken = false;
        }
    }

    /**
     * Wraps text by character count: with charsPerLine 5 and maxWidth 126, a line holds up to 126
     * / 5 - 1 = 24 characters, broken at the last space at or before that position. Every
     * 24-character window must contain a space.
     */
    private static String wrapText(String text, int charsPerLine, int maxWidth)
    {
        int lineStart = 0;
        int step = maxWidth / charsPerLine - 1;
        int end = step;
        String wrapped = "";

        // Only text longer than one window gets breaks; the rest is appended whole.
        while (end < text.length())
        {
            // step back to the last space of the line
            while (text.charAt(end) != ' ')
                end--;

            // The space itself is dropped, and the next line starts just after it.
            wrapped += text.substring(lineStart, end) + "\n";
            lineStart = end + 1;
            end = lineStart + step;
        }

        wrapped += text.substring(lineStart);
        return wrapped;
    }

    /**
     * Draws one help page: the topic title, arrows where paging is possible, and the page text
     * wrapped into the panel.
     */
    private static void drawHelpPage()
    {
        titleFont.colorIndex = 2;
        titleFont.drawString(getString(helpTitleIds[helpTopic]), 64, 48, Graphics.HCENTER);

        // The left arrow shows while an earlier page or, in all-topics mode, an earlier topic
        // exists.
        if (textPage > 0 || (allTopics && helpTopic > 0))
            titleFont.drawString("<", 10, 48, Graphics.HCENTER);

        // The right arrow shows while a later page of the topic or, in all-topics mode, a later
        // topic exists.
        if (textPage < helpLastIds[helpTopic] - helpFirstIds[helpTopic] || (allTopics && helpTopic < 4))
            titleFont.drawString(">", 118, 48, Graphics.HCENTER);

        smallFont.colorIndex = 0;
        // The font's wrap mode is swapped for this page only and restored afterwards, since the
        // font is shared.
        int savedWrapMode = smallFont.wrapMode;
        smallFont.wrapMode = 1;
        // Page text id is the topic's first id plus textPage.
        smallFont.drawTextBox(wrapText(getString(helpFirstIds[helpTopic] + textPage), 5, 126), 2, 57, Graphics.LEFT);
        smallFont.wrapMode = savedWrapMode;
    }

    /**
     * Help topic list: a pulsing bar marks the selected row, 11 pixels per row starting at y 49.
     */
    private static void drawTopicList(boolean inGameMenu)
    {
        // The bar is drawn every frame with the current pulse colour, under the row text.
        fillRectColor(0, 49 + 11 * cursor, 129, 11, blinkColors[blinkStep]);

        if (needsRedraw)
        {
            titleFont.colorIndex = 0;
            titleFont.drawString(getString(292), 64, 34, Graphics.HCENTER);

            for (int i = 0; i < helpTopicIds.length; i++)
            {
                smallFont.colorIndex = cursor == i ? 3 : 0;
                smallFont.drawString(getString(helpTopicIds[i]), 2, 50 + 11 * i, Graphics.LEFT);
            }
        }
        else
        {
            // On a cursor move the old row's bar is blacked out and its text redrawn plain.
            if (actionsTaken)
            {
                fillRectColor(0, 49 + 11 * prevCursor, 128, 11, 0x000000);
                smallFont.colorIndex = 0;
                smallFont.drawString(getString(helpTopicIds[prevCursor]), 2, 50 + 11 * prevCursor, Graphics.LEFT);
            }

            smallFont.colorIndex = 6;
            smallFont.drawString(getString(helpTopicIds[cursor]), 2, 50 + 11 * cursor, Graphics.LEFT);
        }
    }

    /**
     * Moves cursor within cursorMin..cursorMax, wrapping at both ends. On the main list it jumps
     * over rows 2..5 and 7: from 1, down gives 2 and then 6; from 6, up gives 5 and then 1.
     */
    private static void moveCursor()
    {
        // Flag 0x404 combines KEY_NUM2's 4 with key code -1's 1024.
        if ((keyState & 0x404) != 0)
        {
            prevCursor = cursor;
            cursor--;

            // Wraps from the top row to the bottom.
            if (cursor < cursorMin)
                cursor = cursorMax;

            // Upward, 5 becomes 1 and 7 becomes 6, so from 1 the path 0, 7 ends on 6.
            if (currentState == 0)
            {
                if (cursor == 5)
                    cursor = 1;

                if (cursor == 7)
                    cursor = 6;
            }

            actionsTaken = true;
        }

        // Flag 0x900 combines KEY_NUM8's 256 with key code -2's 2048.
        if ((keyState & 0x900) != 0)
        {
            prevCursor = cursor;
            cursor++;

            if (cursor > cursorMax)
                cursor = cursorMin;

            // Downward, 2 becomes 6 and 7 becomes 1.
            if (currentState == 0)
            {
                if (cursor == 2)
                    cursor = 6;

                if (cursor == 7)
                    cursor = 1;
            }

            actionsTaken = true;
        }
    }

    /**
     * Main-menu input: moves the cursor, updates the yes/no choice, handles back, then acts on the
     * current mode.
     */
    private static void handleInput()
    {
        moveCursor();

        // Any of the -1 to -7 key codes or the 2, 4, 5, 6 and 8 keys forces a full redraw.
        if ((keyState & 0x1fd74) != 0)
            needsRedraw = true;

        // Flags 0x2040 (KEY_NUM6 or key code -4) select no, and flags 0x1010 (KEY_NUM4 or key code
        // -3) select yes.
        if ((keyState & 0x2040) != 0)
            autoPlay = false;

        if ((keyState & 0x1010) != 0)
            autoPlay = true;

        // Key code -6 (flag 0x8000) returns from topics or the quit confirmation to the main list.
        if ((keyState & 0x8000) != 0 && (currentState == 2 || currentState == 4))
        {
            cursor = 1;
            cursorMax = 7;
            cursorMin = 1;
            setMode(0);
            setSoftKeys(-1, 0);
        }

        switch (currentState)
        {

            case 0:
                // Confirm is any of KEY_NUM5 or key codes -5 and -7, flag 0x14020.
                if ((keyState & 0x14020) != 0)
                    switch (cursor)
                    {

                        case 1:
                            // Phase 6 seats the table and starts the game on the next frame.
                            setScreen(6);
                            stopMusic();
                            playMusic(4);
                            setSoftKeys(-1, -1);
                            return;

                        // Row 6 opens the about text as mode 3.
                        case 6:
                            frameCount = -1;
                            setSoftKeys(1, 0);
                            textPage = 0;
                            setSoftKeys(1, -1);
                            blinkHighlight = false;
                            setMode(3);
                            break;
                    }

                break;

            // Help topics handle confirm themselves, and nothing else applies here.
            case 2:
                handleTopicSelect();
                return;

            // The about text has one page, so stepping right brings textPage back to 0.
            case 3:
                if ((keyState & 0x2040) != 0)
                {
                    textPage++;
                    if (textPage == 1)
                        textPage = 0;

                    autoPlay = false;
                }
                else
                if ((keyState & 0x1010) != 0)
                {
                    textPage--;
                    if (textPage < 0)
                        textPage = 0;

                    autoPlay = true;
                }
                // Back returns to the main list.
                if ((keyState & 0x8000) != 0)
                {
                    cursor = 1;
                    cursorMax = 7;
                    cursorMin = 1;
                    setMode(0);
                    setSoftKeys(-1, 0);
                    return;
                }

                break;

            case 4:
                // Confirming yes quits; confirming no returns to the main list with row 7
                // selected.
                if ((keyState & 0x14020) != 0)
                {
                    if (autoPlay)
                    {
                        GloftMHMP.shutdown(false);
                        return;
                    }
                    else
                    {
                        cursor = 7;
                        cursorMax = 7;
                        cursorMin = 1;
                        setMode(0);
                        setSoftKeys(-1, 0);
                        return;
                    }
                }
                break;

            // Help pages page through text and return to the topic list on back.
            case 5:
                handleHelpInput();
                return;
        }
    }

    /**
     * Paging input for help pages, shared by the main menu and the in-game menu.
     */
    private static void handleHelpInput()
    {
        if ((keyState & 0x2040) != 0)
        {
            textPage++;
            // Only the left soft key label stays while reading.
            setSoftKeys(1, -1);

            // textPage may reach helpLastIds-helpFirstIds for the topic; one past that either advances
            // to the next topic when all topics are shown, or is stepped back.
            if (textPage == helpLastIds[helpTopic] - helpFirstIds[helpTopic] + 1)
            {
                if (allTopics)
                {
                    if (helpTopic < 4)
                    {
                        helpTopic++;
                        textPage = 0;
                    }
                    else
                        textPage--;
                }
                else
                    textPage--;
            }

            // The same keys also move the yes/no choice elsewhere, so it is reset here.
            autoPlay = false;
        }
        else
        if ((keyState & 0x1010) != 0)
        {
            textPage--;
            setSoftKeys(1, -1);
            // Stepping back from page 0 in all-topics mode goes to page 0 of the previous topic,
            // never below topic 0.
            if (textPage < 0)
                if (currentState == 5)
                {
                    if (allTopics)
                    {
                        helpTopic--;
                        textPage = 0;
                        if (helpTopic < 0)
                            helpTopic = 0;
                    }
                    else
                        textPage = 0;
                }
                else
                    textPage = 0;
        }
        else
        if ((keyState & 0x8000) != 0)
        {
            // Back returns to the topic list with the first row selected.
            cursor = 0;
            // The topic list has the six entries of helpTopicIds, as drawTopicList draws them.
            cursorMax = 5;
            cursorMin = 0;
            blinkHighlight = true;
            setMode(2);
            setSoftKeys(1, 0);
        }
    }

    /**
     * Opens the topic under the cursor on confirm (flag 0x14020).
     */
    private static void handleTopicSelect()
    {
        if ((keyState & 0x14020) != 0)
            switch (cursor)
            {

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // entry 0 shows all topics, the others one topic each
                    allTopics = cursor == 0;
                    helpTopic = allTopics ? 0 : cursor - 1;
                    setSoftKeys(1, -1);
                    blinkHighlight = false;
                    textPage = 0;
                    setMode(5);
                    break;
            }
    }

    /**
     * keysDown takes only the newest key's flag rather than adding it, so a second key pressed
     * while one is held replaces it.
     */
    public final void keyPressed(int keyCode)
    {
        // While inputBlock is positive, presses and repeats are dropped entirely; releases are
        // still processed below.
        if (inputBlock > 0)
            return;

        // Keys without a flag give 0, which clears keysDown.
        keysDown = keyToFlag(keyCode);
    }

    /**
     * A repeat sets the same flag that is already held, so paint sees no new press from it.
     */
    protected final void keyRepeated(int keyCode)
    {
        if (inputBlock > 0)
            return;

        keysDown = keyToFlag(keyCode);
    }

    /**
     * Tracks releases for paint and records the key for the sequence detector.
     */
    protected final void keyReleased(int keyCode)
    {
        // Computed before any state changes, so an unknown key gives 0 and changes nothing.
        int flag = keyToFlag(keyCode);

        // A key released after paint has already latched it is cleared from the held set. A key
        // released before any frame saw it goes into quickReleases instead, so a quick tap is not lost:
        // the next frame sees it pressed once and then drops it.
        if ((prevKeysDown & flag) != 0)
        {
            keysDown &= ~flag;
        }
        else
        {
            quickReleases |= flag;
        }

        // remember released digit keys other than 5
        lastReleasedKey = (keyToFlag(keyCode) & 1) != 0 || (keyToFlag(keyCode) & 2) != 0 || (keyToFlag(keyCode) & 4) != 0 || (keyToFlag(keyCode) & 8) != 0 || (keyToFlag(keyCode) & 0x10) != 0 || (keyToFlag(keyCode) & 0x40) != 0 || (keyToFlag(keyCode) & 0x80) != 0 || (keyToFlag(keyCode) & 0x100) != 0 || (keyToFlag(keyCode) & 0x200) != 0 ? keyToFlag(keyCode) : -1;

        // The next updateGame frame passes lastReleasedKey to handleKeys, where -1 clears the
        // history.
        sequencePending = true;
    }

    /**
     * Maps a key code to one bit per key. Digits 0..9 take bits 0..9; codes -1 to -7 take bits
     * 10..16; code -23 takes bit 17 (0x20000), which most "any key" checks exclude; star and pound
     * take bits 18 and 19.
     */
    private static int keyToFlag(int key)
    {
        switch (key)
        {

            case KEY_NUM0:
                return 1;

            case KEY_NUM1:
                return 2;

            case KEY_NUM2:
                return 4;

            case KEY_NUM3:
                return 8;

            case KEY_NUM4:
                return 16;

            case KEY_NUM5:
                return 32;

            case KEY_NUM6:
                return 64;

            case KEY_NUM7:
                return 128;

            case KEY_NUM8:
                return 256;

            case KEY_NUM9:
                return 512;

            case -1:
                return 1024;

            case -2:
                return 2048;

            case -3:
                return 4096;

            case -4:
                return 8192;

            case -5:
                return 16384;

            case -6:
                return 32768;

            case -7:
                return 65536;

            case KEY_STAR:
                return 262144;

            case KEY_POUND:
                return 524288;

            case -23:
                return 131072;

        }

        // Any other key maps to 0 and is ignored.
        return 0;
    }


    /**
     * Reads a bundle: a 16-bit little-endian count, that many 32-bit little-endian offsets, then
     * chunk bytes in order. Example: count 3 with offsets 0, 100 and 250 gives chunks of 100 and
     * 150 bytes. Returns false on any failure, such as a missing resource.
     */
    private static boolean loadResource(String resourcePath) {
        // Only one bundle is kept, so any earlier one is released first.
        unloadResource();
        try {
            System.gc();
            // getResourceAsStream returns null for a missing path, which fails at the first read
            // and ends in the false return.
            InputStream stream = "".getClass().getResourceAsStream(resourcePath);
            System.gc();
            // Read resource count (little-endian 16-bit)
            resourceCount = stream.read() & 0xFF;
            // Each byte is masked with 0xFF before shifting, so bytes above 127 do not turn
            // negative.
            resourceCount += (stream.read() & 0xFF) << 8;
            // Read offsets table
            chunkOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                chunkOffsets[i] = stream.read() & 0xFF;
                chunkOffsets[i] += (stream.read() & 0xFF) << 8;
                chunkOffsets[i] += (stream.read() & 0xFF) << 16;
                chunkOffsets[i] += (stream.read() & 0xFF) << 24;
            }
            // Read chunks
            chunkData = new byte[resourceCount][];

            // Chunks are read back to back from right after the header; only the differences
            // between offsets matter, not their absolute values.
            for (int i = 0; i < (resourceCount - 1); i++) {
                int size = chunkOffsets[i + 1] - chunkOffsets[i]; // compute size
                // An empty chunk stays null, which getResourceBytes reports as null too.
                if (size > 0) {
                    chunkData[i] = new byte[size];
                    // A read call may return fewer bytes than asked for, so it is repeated until
                    // the chunk is full.
                    for (int got = 0, n; got < size && (n = stream.read(chunkData[i], got, size - got)) > 0; got += n) {
                    }
                }
            }
            // Reaching this point means every chunk was read.
            stream.close();
            System.gc();
            return true;
        }
        catch (Exception ex) {
            // The partly filled tables stay in place on failure.
            return false;
        }
    }

    /**
     * Drops the bundle tables; getResourceBytes returns null until the next load.
     */
    private static void unloadResource() {
        chunkOffsets = null;
        chunkData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns the chunk at index, or null when it is out of range or empty; valid only between
     * loadResource and unloadResource.
     */
    private static byte[] getResourceBytes(int index) {
        if (index >= 0 && index < resourceCount - 1) {
            int size = chunkOffsets[index + 1] - chunkOffsets[index];
            if (size == 0) {
                return null;
            }
            return chunkData[index];
        }
        return null;
    }

    /**
     * Installs the string table once; the index can come from a separate array or be built from
     * the zero terminators.
     */
    private static boolean setStringData(byte[] data, byte[] indexData) {
        // The string table is installed only once. Later calls are refused until stringData is
        // cleared, and a null data array is never installed.
        if (stringData != null || data == null) {
            return false;
        }
        stringData = data;
        int len;
        if (indexData != null) {
            // A separate index holds a 16-bit little-endian count, then one 16-bit end offset per
            // string.
            len = (indexData[0] & 0xFF) | ((indexData[1] & 0xFF) << 8);
            stringEnds = new short[len];
            for (int i = 0; i < len; i++) {
                stringEnds[i] = (short) ((indexData[(i * 2) + 2] & 0xFF) + ((indexData[(i * 2) + 2 + 1] & 0xFF) << 8));
            }
        }
        else {
            // Without an index, the ends are found by scanning for zero bytes.
            buildStringOffsets();
        }
        return true;
    }

    /**
     * Records, for each zero byte, the index just after it. Example: bytes "AB", 0, "C", 0 give
     * ends 3 and 5, so string 0 is "AB" and string 1 is "C".
     */
    private static void buildStringOffsets() {
        int count = 0;

        for (int i = 0; i < stringData.length; ++i) {
            if (stringData[i] == 0) {
                ++count;
            }
        }

        // The first pass counts terminators so the array has exactly one slot per string.
        stringEnds = new short[count];
        int index = 0;

        for (int i = 0; i < stringData.length; ++i) {
            if (stringData[i] == 0) {
                // Positions are stored in shorts and read back with & 0xFFFF, so the table may be
                // up to 65535 bytes long.
                stringEnds[index++] = (short) (i + 1);
            }
        }
    }

    /**
     * Returns string index from the table, or "" when no table is loaded or the index is out of
     * range.
     */
    private static String getString(int index) {
        if (stringData == null)
            return "";
        if (index < 0 || index >= stringEnds.length)
            return "";

        // Each string starts right after the previous one's terminator; string 0 starts at byte 0.
        int begin = (index == 0) ? 0 : (stringEnds[index - 1] & 0xFFFF);

        // The length excludes the terminator: with ends 3 and 5, string 1 runs from byte 3 for 5 -
        // 3 - 1 = 1 character.
        int length = (stringEnds[index] & 0xFFFF) - begin - 1;

        if (length == 0)
            return "";

        char[] chars = new char[length];
        for (int i = 0; i < length; ++i) {
            // Each byte becomes one char from 0 to 255, so the table is read as single-byte text.
            chars[i] = (char) (stringData[begin + i] & 0xFF);
        }

        return new String(chars);
    }

    /**
     * Saves the current clip from currentClip onto a stack of 10 slots. When clipDepth reaches 9,
     * every entry moves down one slot, the oldest is dropped, and the depth drops back to 8 before
     * the push.
     */
    private static void pushClip() {
        // On overflow the oldest saved clip is lost, and a popClip past that point restores a
        // zeroed clip.
        if (clipDepth == 9) {
            for (int i = 0; i < 9; i++) {
                System.arraycopy(clipStack[i + 1], 0, clipStack[i], 0, 6);
            }   --clipDepth;
        }
        // The clip is only saved here; the caller sets the new one with setClipRect.
        System.arraycopy(currentClip, 0, clipStack[clipDepth + 1], 0, 6);
        ++clipDepth;
    }

    /**
     * Restores the last clip saved by pushClip.
     */
    private static void popClip() {
        // A pop below the bottom does nothing.
        if (clipDepth < 0) {
            return;
        }
        System.arraycopy(clipStack[clipDepth], 0, currentClip, 0, 6);
        --clipDepth;
        // currentClip keeps x, y, right, bottom, width, height, and setClip needs x, y and then
        // width and height from slots 4 and 5.
        graphics.setClip(currentClip[0], currentClip[1], currentClip[4], currentClip[5]);
    }

    /**
     * Clamps a clip to the 128x160 screen, stores it in currentClip and applies it. Example: (-5,
     * 150, 20, 20) becomes (0, 150, 20, 10).
     */
    private static void setClipRect(int x, int y, int w, int h) {
        // A rectangle starting right of or below the screen zeroes currentClip and leaves the
        // Graphics clip unchanged.
        if (x < 128 && y < 160) {
            // Negative x or y is moved to 0 without shrinking the width or height.
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            if (x + w > 128) w = 128 - x;
            if (y + h > 160) h = 160 - y;

            // Only a non-empty clipped rectangle reaches the Graphics clip.
            if (w > 0 && h > 0) {
                currentClip[4] = w;
                currentClip[5] = h;
                currentClip[0] = x;
                currentClip[1] = y;
                currentClip[2] = x + w;
                currentClip[3] = y + h;
                graphics.setClip(x, y, w, h);
                return;
            }
            for (int i = 0; i < currentClip.length; i++) {
                currentClip[i] = 0;
            }
            return;
        }
        for (int i = 0; i < currentClip.length; i++) {
            currentClip[i] = 0;
        }
    }

    /**
     * Fills with a colour and restores the previous one; -1 uses the current colour.
     */
    private static void fillRectColor(int x, int y, int w, int h, int color) {
        int oldColor = graphics.getColor();
        if (color == -1) {
            color = oldColor;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(oldColor);
    }

    /**
     * Outline version of fillRectColor, with the same -1 rule and colour restore.
     */
    private static void drawRectColor(int x, int y, int w, int h, int color) {
        int oldColor = graphics.getColor();
        if (color == -1) {
            color = oldColor;
        }
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(oldColor);
    }

    /**
     * Draws a rounded box with a one-pixel border: the outer rectangle in color2, then the inner
     * one inset by a pixel in color1. color2 -1 copies color1, and color1 -1 uses the current
     * colour.
     */
    private static void drawRoundedBox(int x, int y, int w, int h, int color1, int color2) {
        int oldColor = graphics.getColor();
        if (color2 == -1) {
            color2 = color1 == -1 ? oldColor : color1;
        }
        graphics.setColor(color2);
        graphics.fillRoundRect(x, y, w + 1, h + 1, 5, 5);
        if (color1 == -1) {
            color1 = oldColor;
        }
        graphics.setColor(color1);
        graphics.fillRoundRect(x + 1, y + 1, w - 1, h - 1, 5, 5);
        graphics.setColor(oldColor);
    }

    /**
     * Sets a full-screen clip and fills it with the current colour.
     */
    private static void resetClip() {
        setClipRect(0, 0, 128, 160);
        fillRectColor(0, 0, 128, 160, -1);
    }

    /**
     * Requests an in-game state change; stateFrames restarts so the new state sees 1 on its first
     * frame.
     */
    private static void enterScreen(int state) {
        pendingGameState = state;
        stateFrames = 0;
        needsRedraw = true;
    }

    /**
     * Requests a new hand step; subStateFrames restarts so the step sees 1 on its first frame.
     */
    private static void setPendingState(int subState) {
        pendingSubState = subState;
        subStateFrames = 0;
    }

    /**
     * Holds state changes for frames + 1 frames: updateState keeps counting delayFrames while it
     * is at most nextStateDelay. setDelay(5) pauses 6 frames.
     */
    private static void setDelay(int frames) {
        nextStateDelay = frames;
        delayFrames = 0;
    }

    // Appends the current input to the key history.
    // Returns true if a completed key sequence triggered an action.
    private static boolean handleKeys() {
        // Reset the history when there is no input
        if (lastReleasedKey == -1) {
            // A release of a key outside the collected set breaks any half-entered sequence.
            for (int i = 0; i < 4; i++) {
                keyHistory[i] = -1;
            }
            return false;
        }

        // Track incoming key states
        for (int i = 0; i < 4; i++) {
            // Each press fills the first free slot. On the fourth press, all four slots are
            // compared with the 4-entry rows of cheatSequences, and the history is cleared whether
            // or not a row matched.
            if (keyHistory[i] == -1) {
                keyHistory[i] = lastReleasedKey;

                if (i == 3) {
                    boolean actionTaken = false;

                    // Check for predefined key sequences
                    for (int p = 0; p < 4; p++) {
                        // Row p of cheatSequences is read as entries 4p to 4p + 3.
                        if (keyHistory[0] == lookupInt(cheatSequences, p, 0, 4)
                                && keyHistory[1] == lookupInt(cheatSequences, p, 1, 4)
                                && keyHistory[2] == lookupInt(cheatSequences, p, 2, 4)
                                && keyHistory[3] == lookupInt(cheatSequences, p, 3, 4)) {

                            // Rows 0 to 2 end the current hand step by moving to sub-state 1 or 5.
                            switch (p) {
                                case 0: // Collect every player's stack into the local player
                                    for (int j = 0; j < 4; j++) {
                                        players[playerIndex].commitChips(players[j].chips);
                                        players[j].chips = 0;
                                    }
                                    setPendingState(1);
                                    actionTaken = true;
                                    break;

                                case 1: // Show all cards
                                    for (int j = 0; j < 4; j++) {
                                        players[j].revealed = true;
                                    }
                                    setPendingState(5);
                                    actionTaken = true;
                                    break;


                                case 2: // Empty the local player's stack
                                    players[playerIndex].chips = 0;
                                    setPendingState(1);
                                    actionTaken = true;
                                    break;

                                case 3:
                                    // This row leaves actionTaken false, so the frame goes on
                                    // normally.
                                    needsPaint = !needsPaint;
                                    if (!needsPaint) {
                                        needsRedraw = true;
                                    }
                                    break;
                            }
                            // Only the first matching row runs.
                            break;
                        }
                    }

                    // Reset for next sequence
                    for (int j = 0; j < 4; j++) {
                        keyHistory[j] = -1;
                    }
                    return actionTaken;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Resets the counters of the in-game loading sequence; called when phase 3 starts.
     */
    private static void startGame() {
        statsPage = 0;
        screenStep = 0;
        delayFrames = 1;
        needsRedraw = true;
        // The loading screen shows this bankroll while the table loads.
        cstart = currentPlayer.bankroll;
    }

    // Runs one loading step per call; screenStep advances after each step.
    private static void runStateSetup() {
        // Each step allocates large objects, so memory is collected before and after it.
        System.gc();
        switch (screenStep) {
            // Step 0 only hides the soft keys; the loading screen draws from step 1 on.
            case 0: {
                stateFrames = 1;
                setSoftKeys(-1, -1);
                break;
            }
            // Resets every per-game flag and position to its starting value.
            case 1: {
                // The menu background is released before the table sprites are built.
                if (menuBackground != null) {
                    menuBackground.release();
                }
                dealtRound = -1;
                System.gc();
                animating2 = false;
                showdown = false;
                animating = false;
                skipAnimations = false;
                activeIndex = 0;
                activeSeat = activeIndex;
                raiserSeat = -1;
                chosenAction = 0;
                actionCode = 0;
                // Resets the show chance of the four computer seats, playerCount - 1 of them.
                for (int i = 0; i < (playerCount - 1); i++) {
                    showChance[i] = 600;
                    willShowCards[i] = false;
                }
                checked = false;
                showPlainHint = false;
                humanFolded = false;
                slideX = 0;
                cursorRow = 1;
                lastAnimTime = 0;
                animFrame = 0;
                betBase = 0;
                gameStartTime = 0;
                isAllIn = false;
                hintActive = false;
                handStartTime = 0;
                introActive = false;
                slideSpeed = 12;
                introStartTime = 0;
                // The dealer starts just off the right edge at y 95.
                dealerPos[0] = 128;
                dealerPos[1] = 95;
                blinkStep = 0;
                animForward = true;
                rebuySeat = -1;
                rebuyTime = 0;
                payoutPot = 0;
                accumulatedBet = 0;
                needsPaint = false;
                for (int i = 0; i < 4; i++) {
                    keyHistory[i] = -1;
                }
                break;
            }
            // Seats the four computer players in slots 0..3 in the order of opponents 2, 1, 3 and
            // 0, so slot 0 sits at seat 2 and slot 3 at seat 0.
            case 2: {
                // Outside phase 3 there is no table to fill.
                if (phase != 3) {
                    break;
                }
                // The human takes the last slot, 4.
                playerIndex = 4;

                int s = opponentKinds[2];
                PokerPlayer opponent = new PokerPlayer("", s, true);
                seatPlayer(opponent);
                players[0].seat = 2;
                players[0].name = getString(opponentNameIds[2]);
                players[0].title = getString(opponentTitleIds[2]);
                // Picks catchphrase s below the opponent's count, so padding entries are never
                // drawn.
                s = (Math.abs(random.nextInt()) % catchphraseCounts[2]);
                players[0].catchphraseId = lookupInt(catchphraseIds, 2, s, 5);
                players[0].folded = false;
                players[0].allIn = false;
                // Every computer player starts with 500 chips.
                s = 500;
                players[0].chips = s;
                players[0].setPosition(playerIndex, 0);

                s = opponentKinds[1];
                opponent = new PokerPlayer("", s, true);
                seatPlayer(opponent);
                players[1].seat = 1;
                players[1].name = getString(opponentNameIds[1]);
                players[1].title = getString(opponentTitleIds[1]);
                s = (Math.abs(random.nextInt()) % catchphraseCounts[1]);
                players[1].catchphraseId = lookupInt(catchphraseIds, 1, s, 5);
                players[1].folded = false;
                players[1].allIn = false;
                s = 500;
                players[1].chips = s;
                players[1].setPosition(playerIndex, 1);

                s = opponentKinds[3];
                opponent = new PokerPlayer("", s, true);
                seatPlayer(opponent);
                players[2].seat = 3;
                players[2].name = getString(opponentNameIds[3]);
                players[2].title = getString(opponentTitleIds[3]);
                s = (Math.abs(random.nextInt()) % catchphraseCounts[3]);
                players[2].catchphraseId = lookupInt(catchphraseIds, 3, s, 5);
                players[2].folded = false;
                players[2].allIn = false;
                s = 500;
                players[2].chips = s;
                players[2].setPosition(playerIndex, 2);

                s = opponentKinds[0];
                opponent = new PokerPlayer("", s, true);
                seatPlayer(opponent);
                players[3].seat = 0;
                players[3].name = getString(opponentNameIds[0]);
                players[3].title = getString(opponentTitleIds[0]);
                s = (Math.abs(random.nextInt()) % catchphraseCounts[0]);
                players[3].catchphraseId = lookupInt(catchphraseIds, 0, s, 5);
                players[3].folded = false;
                players[3].allIn = false;
                s = 500;
                players[3].chips = s;
                players[3].setPosition(playerIndex, 3);

                break;
            }
            // Seats the human if needed and buys it into the table for 500 chips. Example:
            // bankroll 1200 leaves 700 in the bankroll; bankroll 300 leaves 0 and still gives 500
            // chips.
            case 3: {
                int s = 0;
                if (phase == 3) {
                    // On a second game the human is already seated, so the same object is reused.
                    if (players[playerIndex] == null) {
                        seatPlayer(currentPlayer);
                    }
                    players[playerIndex].folded = false;
                    players[playerIndex].setPosition(playerIndex, playerIndex);
                    s = 500;
                    players[playerIndex].chips = s;
                    int chips;
                    if (players[playerIndex].bankroll > s) {
                        chips = players[playerIndex].bankroll - s;
                    }
                    else {
                        chips = 0;
                    }
                    players[playerIndex].bankroll = chips;
                    players[playerIndex].lastBet = 0;
                    for (int i = 0; i < 4; i++) {
                        // Clears per-round data of the four computer players and of slot 4 is left
                        // to its own reset.
                        players[i].clearRound();
                    }
                }
                for (int i = 0; i < 3; i++) {
                    // s stays 0 outside phase 3, so every winThresholds entry becomes 0.
                    // winThresholdDivisors must not contain 0, or the division throws.
                    winThresholds[i] = s / winThresholdDivisors[i];
                }
                // Starts the table with no banner.
                clearMessage();
                break;
            }
            // Loads bundle 2 and builds the table background and one portrait per slot, picked by
            // that player's seat.
            case 4: {
                // The scratch buffers are released before the bundle loads.
                releaseBuffers();
                loadResource("/MidnightPoker/2");
                System.gc();
                tableBackground = new Sprite();
                tableBackground.setImage(getResourceBytes(4), 0);
                tableBackground.buildImages(0, 0, -1, -1);
                System.gc();
                for (int i = 0; i < 4; i++) {
                    portraitSprites[i] = new Sprite();
                    portraitSprites[i].setImage(getResourceBytes(portraitChunks[players[i].seat]), 0);
                    portraitSprites[i].buildImages(0, 0, -1, -1);
                }
                break;
            }
            // Builds card backs, markers and card faces from bundle 2, which stays loaded until
            // step 6.
            case 5: {
                int offset = 0;
                // The human's first card is flagged as shown.
                currentPlayer.shown[0] = true;
                cardBackSprite = new Sprite();
                cardBackSprite.setImage(getResourceBytes(17), 0);
                cardBackSprite.buildImages(0, 0, -1, -1);

                markerSprite = new Sprite();
                markerSprite.setImage(getResourceBytes(1), 0);
                markerSprite.buildImages(0, 0, -1, -1);

                cardFaceSprite = new Sprite();
                cardFaceSprite.setImage(getResourceBytes(0), 0);
                cardFaceSprite.buildImages(0, 0, -1, -1);

                // The deal animation uses the card face sprite.
                boardDealTrack = new SpriteTrack(cardFaceSprite);
                break;
            }
            // Builds suit and rank glyphs and the card renderer, then releases bundle 2.
            case 6: {
                suitSprite = new Sprite();
                suitSprite.setImage(getResourceBytes(10), 0);
                suitSprite.buildImages(0, 0, -1, -1);

                rankSprite = new Sprite();
                rankSprite.setImage(getResourceBytes(11), 0);
                rankSprite.buildImages(0, 0, -1, -1);
                rankSprite.buildImages(1, 0, -1, -1);

                cardRenderer = new Sprite();
                cardRenderer.setImage(getResourceBytes(18), 0);
                unloadResource();
                break;
            }
            // Reloads bundle 2 for the action sprites and the dealer.
            case 7: {
                loadResource("/MidnightPoker/2");

                int index;
                for (int i = 0; i < 4; i++) {
                    index = i;
                    if (phase == 3) {
                        index = players[i].seat;
                    }
                    // Stored by seat, as the turn code plays them.
                    actionSprites[index] = new Sprite();
                    actionSprites[index].setImage(getResourceBytes(actionChunks[index]), 0);
                    animators[index] = new SpriteTrack(actionSprites[index]);
                    actionSprites[index].buildImages(0, 0, -1, -1);
                }

                // A fifth action sprite, shared, from chunk 16.
                actionSprites[4] = new Sprite();
                actionSprites[4].setImage(getResourceBytes(16), 0);
                actionSprites[4].buildImages(0, 0, -1, -1);

                dealerSprite = new Sprite();
                dealerSprite.setImage(getResourceBytes(5), 0);
                dealerSprite.buildImages(0, 0, -1, -1);
                unloadResource();

                // Counters start fresh for the table that follows.
                subStateFrames = 0;
                stateFrames = 0;
                needsRedraw = false;

                // Empties the board before the first hand.
                finishLoading();

                System.gc();

                break;
            }
            // After step 7, loading ends: the unlock list (state 4) comes first, with the
            // hand-start step queued behind it.
            default: {
                menuOpen = false;
                // State 4 either shows goals already reached or passes straight to the table.
                enterScreen(4);
                setPendingState(1);
                cursorRow = 1;
                hudSprite.frame = 0;
                screenStep = 0;
                endOfTurn = true;
                // Makes the first startHand play track 5.
                exitRequested = true;
                unloadResource();
                System.gc();
                setSoftKeys(-1, -1);
                stopMusic();
            }
        }
        System.gc();
        // Advances after every step, including the final one.
        ++screenStep;
    }

    /**
     * Applies a pending in-game state after the frame delay, then runs the logic of the current
     * state.
     */
    private void updateState() {
        // While the in-game menu is up and setup is pending, the delay and transition are skipped
        // and the menu keeps running.
        if (pendingGameState != 1 || gameState != 3) {
            // The banner scrolls even on frames that wait out a delay.
            if (gameState == 2) {
                scrollMessage();
            }
            // Returns early until the delay has run out.
            if (delayFrames <= nextStateDelay) {
                ++delayFrames;
                return;
            }
            // Counts frames since enterScreen; a new state sees 1 here on its first frame.
            ++stateFrames;
            gameState = pendingGameState;
            // The hand step only changes while the table is the active state.
            if (gameState == 2) {
                ++subStateFrames;
                currentSubState = pendingSubState;
            }
        }
        // 1 setup, 2 table, 3 in-game menu, 4 unlock list.
        switch (gameState) {
            case 1: {
                runStateSetup();
                break;
            }
            case 2: {
                updateGame();
                break;
            }
            case 3: {
                handleGameMenuInput();
                break;
            }
            case 4: {
                updateUnlocks();
                break;
            }
        }
    }

    /**
     * Runs one table frame: input shortcuts, then the current hand step, then the in-game menu
     * check.
     */
    private void updateGame() {
        int i;
        // Stops the seat animations while the menu handler runs.
        if (needsLayout) {
            for (i = 0; i < 4; i++) {
                animators[i].active = false;
            }
            handleGameMenuInput();
        }
        // A released key is fed to handleKeys once; a completed sequence ends the frame.
        if (sequencePending) {
            sequencePending = false;
            if (handleKeys()) {
                return;
            }
        }
        // Every 200 ms, redraws the table and shows the next of the four messageIds texts, cycling
        // 0, 1, 2, 3, 0.
        if (animating && System.currentTimeMillis() - lastAnimTime > 200L) {
            // The clip is saved and widened to the full screen for the redraw, then restored.
            pushClip();
            setClipRect(0, 0, 128, 160);
            renderIntro();
            popClip();
            showMessage(getString(messageIds[animFrame]), true, true);
            animFrame = animFrame == 3 ? 0 : animFrame + 1;
            lastAnimTime = System.currentTimeMillis();
        }

        // Once the human's cards are revealed by the second key sequence, any fresh key except
        // flag 0x20000 outside sub-states 1, 2, 5, 8 and 9 stops every running animation and sets
        // skipAnimations, so the rest of the hand runs without them.
        if (players[playerIndex].revealed && currentSubState != 5
                && currentSubState != 1 && currentSubState != 2
                && currentSubState != 8 && currentSubState != 9
                && keyState != 0 && (keyState & 131072) == 0) {
            animating = true;
            showMessage(getString(messageIds[0]), true, true);
            boardDealTrack.active = false;
            potTrack.active = false;
            for (i = 0; i < 4; i++) {
                animators[i].active = false;
            }
            skipAnimations = true;
            lastAnimTime = System.currentTimeMillis();
        }

        long now = System.currentTimeMillis();

        // Hand steps: 1 between hands, 2 hand start, 3 street deal and banner, 4 turns, 5 hand
        // end, 6 seat action, 7 dealer intro, 8 shown cards, 9 payout, 10 starting-hand banner, 11
        // rebuy.
        switch (currentSubState) {
            case 1:
                finishHand();
                break;

            case 2:
                // Track 5 plays once, at the first hand after loading.
                if (exitRequested) {
                    playMusic(5);
                    exitRequested = false;
                    introStart = System.currentTimeMillis();
                }
                startHand();
                break;

            case 3:
                resolveBetting();
                break;

            case 4:
                updateTurn();
                break;

            case 5:
                handleTurnEnd();
                break;

            case 6:
                applySeatAction(activeIndex);
                break;

            case 7:
                updateIntroSlide();
                break;

            case 8:
                handleShowCardsPrompt();
                break;

            case 9:
                updatePlayerScores();
                break;

            case 10:
                updateTextScroll();
                break;

            case 11:
                updateRebuys();
                break;
        }

        // Key code -7 (flag 65536) or a menuOpen request opens the in-game menu at entry 0 and
        // flips idleStartTime to an elapsed span, which freezes the idle timer.
        if ((keyState & 65536) != 0 || menuOpen) {
            enterScreen(3);
            resumeScreen = 2;
            gameEnded = false;
            frameCount = -1;
            selectGameMenuEntry(0);
            menuOpen = false;
            idleStartTime = System.currentTimeMillis() - idleStartTime;
        }
    }

    /**
     * Deals the cards of the current round once: round 1 posts the blinds and deals two cards to
     * each seat, rounds 2 to 4 burn a card and then deal three, one and one board cards.
     */
    private void applyPendingState() {
        // Each betting stage is dealt once. Calling this repeatedly with an unchanged round
        // does nothing.
        if (dealtRound == round) {
            return;
        }
        // Recorded before dealing, so a second call in the same round returns at once.
        dealtRound = round;
        switch (round) {
            case 1: {
                // The blinds are posted before the hole cards are dealt.
                computeCallAmount();
                dealHoleCards();
                playMusic(11);
                break;
            }
            case 2: {
                // drawCard's result is discarded: the card is marked dealt and never shown.
                drawCard();
                dealFlop();
                break;
            }
            case 3: {
                drawCard();
                dealTurn();
                break;
            }
            case 4: {
                drawCard();
                dealRiver();
                break;
            }
        }
    }


	/**
	 * When confirmingFold is set, up and down only set or clear foldChosen, and confirm commits the result and
	 * leaves the sub-choice.
	 */
	private static void updateSelection() {
		// Fold confirmation: one pair of keys picks fold, the other keeps the check; confirm
		// decides.
		if (confirmingFold) {
			// Flags 16 and 4096 are KEY_NUM4 and key code -3.
			if ((keyState & 16) != 0 || (keyState & 4096) != 0) {
				foldChosen = true;
				return;
			}
			// Flags 64 and 8192 are KEY_NUM6 and key code -4.
			if ((keyState & 64) != 0 || (keyState & 8192) != 0) {
				foldChosen = false;
				return;
			}
			// Confirm is key code -5 (flag 16384) or KEY_NUM5 (flag 32).
			if (((keyState & 16384) != 0 || (keyState & 32) != 0)) {
				if (foldChosen) {
					// Code 1 marks the seat folded here, before the turn code moves on.
					chosenAction = 1;
					players[activeIndex].folded = true;
					checked = false;
				} else {
					// Code 3 keeps the check.
					chosenAction = 3;
				}
				confirmingFold = false;
				return;
			}
		} else {
			// Flags 4 and 1024 are KEY_NUM2 and key code -1; they move the cursor up.
			if ((keyState & 4) != 0 || (keyState & 1024) != 0) {
				// The cursor wraps over 0..2. When actionOptions is 4 or 16 the lowest slot is 1, so
				// option 0 cannot be reached.
				int i = actionOptions == 4 || actionOptions == 16 ? 1 : 0;
				if (cursorRow == i) {
					cursorRow = 2;
				} else {
					cursorRow--;
				}
			} else if ((keyState & 256) != 0 || (keyState & 2048) != 0) {
				// Down wraps from row 2 back to the lowest reachable row.
				if (cursorRow == 2) {
					if (actionOptions == 4 || actionOptions == 16) {
						cursorRow = 1;
					} else {
						cursorRow = 0;
					}
				} else {
					cursorRow++;
				}
			} else if ((keyState & 32) != 0 || (keyState & 16384) != 0) {
				int i;
				// Row 0 picks code 2 with no bet to match (options 1) or code 5 over an existing
				// bet (options 2 or 3); other options give no action.
				if (cursorRow == 0) {
					if (actionOptions == 1) {
						chosenAction = 2;
					} else if (actionOptions == 3 || actionOptions == 2) {
						chosenAction = 5;
					}
					checked = false;
					return;
				}
				// Row 1 checks (code 3) unless a bet must be matched (options 3 or 4), where it
				// calls (code 4).
				if (cursorRow == 1) {
					if (actionOptions != 3 && actionOptions != 4) {
						chosenAction = 3;
					} else {
						chosenAction = 4;
						// The stake is first topped up by the difference between currentBet and the
						// player's stack, then paid out.
						players[activeIndex].commit(currentBet - players[activeIndex].roundBet);
						i = players[activeIndex].applyAction(chosenAction);
						accumulatedBet += i;
					}
					checked = false;
					// Set on each accepted action.
					isInitialBlind = true;
				} else {
					// Any other row does nothing.
					if (cursorRow != 2) {
						return;
					}
					// For actionOptions 1 or 2, option 2 opens the sub-choice (confirmingFold) only when
					// checked is false. Otherwise it takes the chosenAction 1 path at once and selects
					// the current seat.
					if ((actionOptions == 1 || actionOptions == 2) && !checked) {
						confirmingFold = true;
						foldChosen = false;
					} else {
						chosenAction = 1;
						players[activeIndex].folded = true;
						checked = false;
						isInitialBlind = true;
					}
				}
				// The cursor returns to the middle row after a confirm.
				cursorRow = 1;
			}
		}
	}
	/**
	 * Amount input during turn phase 2. In typed mode (options 12) digit keys build the amount;
	 * otherwise up and down move the cursor, confirm on row 0 raises the amount by betSelection,
	 * row 2 lowers it within the minimum, and row 1 places the bet. Back cancels to the action
	 * menu.
	 */
	private void handleAmountInput() {
		PokerPlayer player;
		// i is the typed total, betAmount plus what was paid this round. placeBet uses it only to
		// choose the rejection message.
		int i = (player = players[activeIndex]).betAmount + player.roundBet;
		// Typed mode: digits, backspace on key code -6, cursor moves on codes -1 and -2, confirm
		// on code -5.
		if (actionOptions == 12) {

			// number keys append a digit to the typed amount
			if (player.typedDigits < 6 && ((keyState & 2) != 0 || (keyState & 0x4) != 0 || (keyState & 0x8) != 0
					|| (keyState & 16) != 0 || (keyState & 32) != 0 || (keyState & 0x40) != 0
					|| (keyState & 0x80) != 0 || (keyState & 0x100) != 0 || (keyState & 0x200)!=0 || (keyState & 1)!=0 && player.typedDigits != 0)) {
				// Each digit key appends one decimal digit: with 12 typed, pressing 3 gives 12 *
				// 10 + 3 = 123. typedDigits counts the digits and is capped below 6, so the typed
				// amount stays at most 999999. Zero is taken only after a first digit, so the
				// amount never starts with 0.
				if ((keyState & 2) != 0) player.typedAmount = player.typedAmount * 10 + 1;
				else if ((keyState & 0x4) != 0) player.typedAmount = player.typedAmount * 10 + 2;
				else if ((keyState & 0x8) != 0) player.typedAmount = player.typedAmount * 10 + 3;
				else if ((keyState & 16) != 0) player.typedAmount = player.typedAmount * 10 + 4;
				else if ((keyState & 32) != 0) player.typedAmount = player.typedAmount * 10 + 5;
				else if ((keyState & 0x40) != 0) player.typedAmount = player.typedAmount * 10 + 6;
				else if ((keyState & 0x80) != 0) player.typedAmount = player.typedAmount * 10 + 7;
				else if ((keyState & 0x100) != 0) player.typedAmount = player.typedAmount * 10 + 8;
				else if ((keyState & 0x200) != 0) player.typedAmount = player.typedAmount * 10 + 9;
				else if ((keyState & 1) != 0 && player.typedDigits != 0) player.typedAmount = player.typedAmount * 10;
				// betAmount follows the typed value on every digit.
				player.betAmount = player.typedAmount;
				player.typedDigits++;
			}

			// Everything below needs key code -5 (flag 0x4000) pressed.
			if ((keyState & 0x4000) == 0) {
				if ((keyState & 0x8000) != 0) {
					if (player.typedDigits > 0) {
						player.typedDigits--;
						// Backspace drops the last digit by integer division: 123 becomes 12.
						// betAmount is kept equal to the typed value.
						player.typedAmount /= 10;
						player.betAmount = player.typedAmount;
						return;
					}
					// Backspace with no digits typed leaves number entry and switches actionOptions
					// to 5.
					needsRedraw = true;
					showMessage(" ", false, true);
					actionOptions = 5;
					return;
				}
				// Flags 0x400 and 0x800 are key codes -1 and -2.
				if ((keyState & 0x400) != 0) {
					if (cursorRow == 0) {
						cursorRow = 2;
						return;
					}
					cursorRow--;
					return;
				}
				if ((keyState & 0x800) != 0) {
					if (cursorRow == 2) {
						cursorRow = 0;
						return;
					}
					cursorRow++;
					return;
				}
				return;
			}

			// Row 0 in typed mode calls the player's startRound and moves the cursor to row 1.
			if (cursorRow == 0) {
				player.startRound();
				cursorRow = 1;
				return;
			}

			// Row 1 tries to place the typed amount.
			if (cursorRow == 1) {
				placeBet(player, i);

				player.typedDigits = 0;
				player.typedAmount = 0;
				return;
			}

			// Row 2 falls through to the cancel code at the end.
			if (cursorRow != 2) {
				return;
			}
		} else {
			// updateTurn sets inputTime back to 0 and betSelection to smallBlind on every frame
			// without a fresh press, so the bigger step applies only while presses keep coming for
			// more than 500 ms.
			if (inputTime == 0L) inputTime = System.currentTimeMillis();
			// Once more than 500 ms have passed since inputTime was first set, the step for each raise
			// press becomes bigBlind.
			if (System.currentTimeMillis() - inputTime > 500L) {
				betSelection = bigBlind;
			}
			// KEY_NUM2 or key code -1 moves up, wrapping from row 0 to row 2.
			if ((keyState & 4) != 0 || (keyState & 0x400) != 0) {
				if (cursorRow == 0) {
					cursorRow = 2;
					return;
				}
				cursorRow--;
				return;
			}

			// KEY_NUM8 or key code -2 moves down, wrapping from row 2 to row 0.
			if ((keyState & 0x100) != 0 || (keyState & 0x800) != 0) {
				if (cursorRow == 2) {
					cursorRow = 0;
					return;
				}
				cursorRow++;
				return;
			}

			// Confirm is KEY_NUM5 or key code -5.
			if ((keyState & 0x20) != 0 || (keyState & 0x4000) != 0) {
				if (cursorRow == 0) {
					int j;
					// A raise press that would take betAmount past chips is ignored, so the
					// amount never goes above chips.
					if ((j = player.betAmount + betSelection) <= player.chips) {
						player.betAmount = j;
					}
					return;
				}
				if (cursorRow == 2) {
					// Lowering by betSelection is accepted only while the amount stays at or above
					// the minimum.
					int j = player.betAmount - betSelection;
					if (chosenAction == 2) {
						if ((bettingRound == 1 || bettingRound == 2) && j >= bigBlind) {
							player.betAmount = j;
							return;
						}
						// The minimum raise depends on bettingRound. It is bigBlind for bettingRound 1 or 2 and
						// twice bigBlind for bettingRound 3 or 4. With bigBlind 50 these give 50 and 100.
						if ((bettingRound == 4 || bettingRound == 3) && j >= bigBlind << 1) {
							player.betAmount = j;
							return;
						}
						String s;
						int minimum;
						if (bettingRound != 1 && bettingRound != 2) {
							s = getString(248);
							minimum = bigBlind << 1;
						} else {
							s = getString(247);
							minimum = bigBlind;
						}
						// The message names the minimum the amount would have fallen below.
						showMessage(formatMessage(s, "" + minimum, "", "", ""), false, false);
						isValidRaise = 0;
						return;
					}
					// Apart from chosenAction 2, a lowered amount must still reach the last raise,
					// currentBet + raise_amount. For example, 100 + 150 means at least 250.
					if (j >= currentBet + raise_amount) {
						player.betAmount = j;
						return;
					}

					showMessage(getString(245), false, false);
					isValidRaise = 0;
					return;
				}
				if (cursorRow == 1) {
					placeBet(player, i);
					cursorRow = 1;
					return;
				}
				return;
			}

			// Star (flag 0x40000) switches to typed entry with an empty amount.
			if ((keyState & 0x40000) != 0) {
				player.typedDigits = 0;
				player.typedAmount = 0;
				actionOptions = 12;
				showMessage(getString(244), true, false);
				return;
			}

			// Pound (flag 0x80000) calls startRound like row 0 in typed mode.
			if ((keyState & 0x80000) != 0) {
				player.startRound();
				cursorRow = 1;
				return;
			}

			// Only back (key code -6) reaches the cancel code; any other key ends here.
			if ((keyState & 0x8000) == 0) {
				return;
			}
		}

		// Cancel: clears the amount and returns the human to turn phase 1 with no action chosen,
		// the menu rebuilt on the next frame.
		player.typedDigits = 0;
		player.typedAmount = 0;
		player.betAmount = 0;
		turnPhase = 1;
		showMessage(" ", false, true);
		needsRedraw = true;
		turnStarted = true;
		cursorRow = 1;
		actionOptions = 0;
		turnPhase = 1;
		chosenAction = 0;
	}
	/**
	 * Commits the human's bet or raise when its amount is valid, or shows why it is not. i is
	 * betAmount plus roundBet and only chooses the rejection message.
	 */
	private void placeBet(PokerPlayer player, int i) {
		// A bet is accepted if it meets the minimum for its chosenAction and is within chips. It is
		// also accepted when it equals chips exactly, whether or not it meets the minimum.
		if ((chosenAction == 5 && player.betAmount >= currentBet + raise_amount
				|| chosenAction == 2 && ((bettingRound == 1 || bettingRound == 2) && player.betAmount >= bigBlind || (bettingRound == 4 || bettingRound == 3) && player.betAmount >= bigBlind << 1))
				&& player.betAmount <= player.chips || player.betAmount == player.chips) {
			// i is reused to hold the previous currentBet, so raise_amount becomes the size of this raise.
			// If currentBet goes from 100 to 250, raise_amount is 150, and the next raise must reach 400.
			i = currentBet;
			// applyAction returns the chips moved to the pot, which is added to accumulatedBet.
			accumulatedBet += player.applyAction(chosenAction);
			// The new level to match is this seat's total for the street.
			currentBet = player.roundBet;
			if (chosenAction == 5 || chosenAction == 2) {
				raise_amount = currentBet - i;
			}

			// Track 9 plays on every accepted bet.
			playMusic(9);
			// raiserSeat is set to this seat when none is recorded (-1) or when this bet is chosenAction 2
			// or 5.
			if (raiserSeat == -1 || chosenAction == 2 || chosenAction == 5) {
				raiserSeat = activeIndex;
			}

			// Counts a decision for the statistics' per-decision percentages.
			players[activeIndex].decisions++;
			// Bets (code 2) are counted per street for the statistics rows 212 to 215.
			if (chosenAction == 2) {
				player.betsByRound[bettingRound]++;
			}
			// Passes the turn to the next seat that can act.
			selectSeat(activeIndex);
			setPendingState(4);
			if (chosenAction == 2) {
				players[playerIndex].win++;
			}
			else if (animating2) {
				players[playerIndex].push++;
			}
			else {
				players[playerIndex].loss++;
			}
			lastAction = chosenAction;
			chosenAction = 0;
			turnPhase = 1;
			// Options 7 hides the action menu until the next turn starts.
			actionOptions = 7;
			turnStarted = true;
			needsRedraw = true;
			player.typedDigits = 0;
			player.typedAmount = 0;

			isInitialBlind = true;
			return;
		}

		// A rejected bet shows a minimum or limit message and clears the typed digits. betAmount
		// is left as it was.
		String s;
		// Rejection of an opening bet: an amount up to the minimum names the minimum, anything
		// larger must have exceeded the chips.
		if (chosenAction == 2) {
			// The minimum is one big blind on streets 1 and 2 and two big blinds on 3 and 4.
			if (i <= (bettingRound != 1 && bettingRound != 2 ? bigBlind << 1 : bigBlind)) {
				String text;
				int minimum;
				if (bettingRound != 1 && bettingRound != 2) {
					text = getString(248);
					minimum = bigBlind << 1;
				} else {
					text = getString(247);
					minimum = bigBlind;
				}
				s = formatMessage(text, "" + minimum, "", "", "");
			} else {
				s = getString(246);
			}
		} else {
			// Rejection of a raise: an amount up to the last raise level names the street minimum;
			// above it, string 246 is used when it exceeds chips and 245 otherwise.
			if (i <= currentBet + raise_amount) {
				String text;
				int minimum;
				if (bettingRound != 1 && bettingRound != 2) {
					text = getString(248);
					minimum = bigBlind << 1;
				} else {
					text = getString(247);
					minimum = bigBlind;
				}
				s = formatMessage(text, "" + minimum, "", "", "");
			} else {
				s = getString(i > player.chips ? 246 : 245);
			}
		}
		showMessage(s, false, false);
		player.typedDigits = 0;
		player.typedAmount = 0;
		// Marks the rejection message as shown, with its time.
		messageShown = true;
		messageState = 2;
		messageShownTime = System.currentTimeMillis();
	}
	/**
	 * Draws the current in-game state after updateState has run its logic.
	 */
	private static void runScreenLogic() {
		if (hasPendingInput) {
			hasPendingInput = false;
			return;
		}
		// Nothing is drawn until delayFrames exceeds nextStateDelay.
		if (delayFrames > nextStateDelay) {
			switch (gameState) {

			case 1: 
				// Only steps 1..8 are drawn. The icon frame is screenStep - 1.
				if (screenStep > 0 && screenStep <= 8 && gameState == pendingGameState) {
					resetClip();
					titleFont.colorIndex = 2;
					titleFont.drawString(getString(291), 64, 20, Graphics.HCENTER);
					titleFont.colorIndex = 1;
					titleFont.drawString("$" + cstart, 64, 20 + Sprite.lineHeight, Graphics.HCENTER);
					iconSprite.drawFrame(screenStep - 1, 64, 75, 0, 0, 0);
					if (cMIDlet.languageIndex == 1) {
						iconSprite.drawFrame(16, 59, 122, 0, 0, 1);
					}
					else {
						iconSprite.drawFrame(15, 64, 122, 0, 0, 1);
					}
				}
				return;

			// The table.
			case 2: 
				drawTableScreen();
				return;

			// The in-game menu.
			case 3:
				drawGameMenu();
				return;

			// The unlock list.
			case 4:
				drawUnlockableList();
				return;

			default:
				break;
			}
		}
	}

	/**
	 * Lists every goal and bonus reached but not yet claimed, drawn once when state 4 is entered.
	 * Example: with 12000 in total, the goals of 2500, 10000 and 0 and the bonuses of 0 and 5000
	 * are listed unless already taken.
	 */
	private static void drawUnlockableList() {
		int i;
		if (needsRedraw && pendingGameState == 4) {
			// The table background is the backdrop for the panel.
			drawLayout(true, true);
			drawHeader(needsRedraw);
			titleFont.colorIndex = 0;
			titleFont.drawString(getString(216), 64, 48, Graphics.HCENTER);
			int j;
			// drawTextBox returns the number of lines drawn, which places the list below the text.
			j = smallFont.drawTextBox(getString(220), 64, 48 + Sprite.lineHeight + 10, Graphics.HCENTER);
			// The list starts 20 pixels below the text, at 11 pixels per text line.
			int k = 48 + Sprite.lineHeight + 11 * j + 20;
			int listedCount = 0;
			// Goals are measured against bankroll plus table chips, and a threshold counts only when
			// strictly exceeded.
			i = currentPlayer.bankroll + currentPlayer.chips;
			int l;
			// The four opponent goals come first, in opponent order.
			for(l = 0; l<4; l++) {
				if (i > stLevels[l] && !currentPlayer.achieved[l]) {
					smallFont.drawString("> " + getString(achievementTextIds[l]), 12, k + (Sprite.lineHeight) * listedCount, Graphics.LEFT);
					listedCount++;
				}
			}
			// The three bonuses follow.
			for(l = 0; l<3; l++) {
				if (i > bonusLimits[l] && !currentPlayer.bonusClaimed[l]) {
					smallFont.drawString("> " + getString(bonusTextIds[l]), 12, k + (Sprite.lineHeight) * listedCount, Graphics.LEFT);
					listedCount++;
				}
			}

		}
	}
	/**
	 * State 4: with nothing to list on its first frame it goes straight to the table; otherwise a
	 * confirm marks every reached goal and bonus taken and goes to the table.
	 */
	private static void updateUnlocks() {
		int k;
		int l;
		// The check runs only on the first frame of the state.
		if (stateFrames == 1) {
			setSoftKeys(-1, 0);
			k = 0;
			// The same total as the list: bankroll plus table chips.
			l = currentPlayer.bankroll + currentPlayer.chips;
			for(int i = 0; i<4; i++) {
				if(l > stLevels[i] && !currentPlayer.achieved[i]) {
					k = 1;
					break;
				}
			}
			if (k == 0) {
				for(int i = 0; i<3; i++) {
					if(l > bonusLimits[i] && !currentPlayer.bonusClaimed[i]) {
						k = 1;
						break;
					}
				}
			}

			// Nothing to show: the table starts at once with the idle timer restarted.
			if (k == 0) {
				enterScreen(2);
				setPendingState(1);
				setSoftKeys(-1, -1);
				idleStartTime = System.currentTimeMillis();
			}
		}
		// Confirm (flag 0x14020) closes the list.
		if ((keyState & 0x14020) != 0) {
			enterScreen(2);
			setPendingState(1);
			setSoftKeys(-1, -1);
			
			// Claims exactly what the list showed, using the same strict comparisons.
			k = currentPlayer.bankroll + currentPlayer.chips;
			for(int i = 0; i<4; i++) {
				if(k > stLevels[i] && !currentPlayer.achieved[i]) {
					currentPlayer.achieved[i] = true;
				}
			}
			for(int i = 0; i<3; i++) {
				if(k > bonusLimits[i] && !currentPlayer.bonusClaimed[i]) {
					currentPlayer.bonusClaimed[i] = true;
				}
			}
			

			// The idle timer starts when the table starts.
			idleStartTime = System.currentTimeMillis();
		}
	}
	// diagonal hatch over the whole screen
	private static void drawHatch() {
		// Black lines every 2 pixels at 45 degrees in two passes, dimming the area under them.
		graphics.setColor(0);
		for (int i = 0; i < 160; i += 2) {
			graphics.drawLine(0, i, 160, 160 + i);
		}
		for (int i = 0; i < 128; i += 2) {
			graphics.drawLine(i, 0, 128 + i, 128);
		}
	}


    /**
     * Draws a bar of up to three segments from the local player's hand rating: thresholds depend
     * on bettingRound (1 uses 37/43/49/55/61, otherwise 17/33/49/67/83). A rating above 100 draws
     * nothing past the label.
     */
    private static void drawBetControls() {
      // Label and frame of the strength meter at the bottom right.
      smallFont.colorIndex = 2;
      smallFont.drawString(getString(12), 95, 150 - Sprite.lineHeight, Graphics.TOP | Graphics.LEFT);

      hudSprite.drawFrame(18, 95, 150, 0);

      // A folded human gets the frame without any segment.
      if (!players[playerIndex]
            .folded) {
         PokerPlayer player = players[playerIndex];

         int meterValue;
         // During the street banner, the rating from before the new cards is shown, so the meter
         // changes only once the street starts.
         if (currentSubState == 3) {
            meterValue = player.lastStrength;
         }
         else {
            meterValue = player.strength;
         }

         // Frame 19 marks a full step and frame 20 a half step; the thresholds differ between the
         // first street and the later ones. Example: on street 2 a rating of 50 is above 49 and at
         // most 67, giving two frame-19 steps.
         if (meterValue <= (bettingRound == 1 ? 37 : 17)) {
            hudSprite.drawFrame(20, 96, 150, 0);
            return;
         }

         if (meterValue <= (bettingRound == 1 ? 43 : 33)) {
            hudSprite.drawFrame(19, 96, 150, 0);
            return;
         }

         if (bettingRound == 1) {
            ;
         }
         if (meterValue <= 49) {
            hudSprite.drawFrame(19, 96, 150, 0);
            hudSprite.drawFrame(20, 103, 150, 0);
            return;
         }

         if (meterValue <= (bettingRound == 1 ? 55 : 67)) {
            hudSprite.drawFrame(19, 96, 150, 0);
            hudSprite.drawFrame(19, 103, 150, 0);
            return;
         }

         if (meterValue <= (bettingRound == 1 ? 61 : 83)) {
            hudSprite.drawFrame(19, 96, 150, 0);
            hudSprite.drawFrame(19, 103, 150, 0);
            hudSprite.drawFrame(20, 110, 150, 0);
            return;
         }

         if (bettingRound == 1) {
            ;
         }
         if (meterValue > 100) {
            return;
         }

         hudSprite.drawFrame(19, 96, 150, 0);
         hudSprite.drawFrame(19, 103, 150, 0);
         hudSprite.drawFrame(19, 110, 150, 0);
      }
   }

    /**
     * Draws one card's suit and rank; suits 0 and 1 draw their rank in colour 1, the others in
     * colour 0.
     */
    private static void drawCardPair(int suit, int suitX, int suitY, int rank, int rankX, int rankY) {
      suitSprite.drawFrame(suit, suitX, suitY, 0, 0, 0);
      rankSprite.colorIndex = ((
            suit == 0)
            || (suit == 1) ? 1 : 0);
      rankSprite.drawFrame(rank, rankX, rankY, 0, 0, 0);
   }

    /**
     * Draws a card face for the human: types 0 and 1 for cards in play, 2 and 3 with the second
     * colour pair, and types 1 and 3 in the 33-pixel width with an extra edge line, 0 and 2 in the
     * 14-pixel width.
     */
    private static void drawChip(int type, int x, int y) {
      int chipWidth = 0;
      int bgColor = 0;
      int highlightColor = 0;
      // Type values outside 0..3 keep zero colours and the narrow shape.
      switch (type) {
         case 0:
            bgColor = -2827564;
            highlightColor = -5986652;
            chipWidth = 0;
            break;
         case 1:
            bgColor = -2827564;
            highlightColor = -5986652;
            chipWidth = 1;
            break;
         case 2:
            bgColor = -8616316;
            highlightColor = -10195348;
            chipWidth = 0;
            break;
         case 3:
            bgColor = -8616316;
            highlightColor = -10195348;
            chipWidth = 1;
            break;
         default:
            break;
      }

      int savedColor = graphics.getColor();

      // The wide card also draws a highlight line down its left edge.
      if (chipWidth != 0) {
         graphics.setColor(bgColor);
         graphics.fillRoundRect(x + 1, y + 1, 32, 20, 3, 3);
         graphics.setColor(-16777216);
         graphics.drawRoundRect(x, y, 33, 21, 3, 3);
         graphics.setColor(highlightColor);
         graphics.drawLine(x, y + 1, x, y + 1);
         graphics.drawLine(x - 1, y + 2, x - 1, y + 21);
      }
      else {
         graphics.setColor(bgColor);
         graphics.fillRoundRect(x + 1, y + 1, 13, 20, 3, 3);
         graphics.setColor(-16777216);
         graphics.drawRoundRect(x, y, 14, 21, 3, 3);
      }

      graphics.setColor(savedColor);
   }

    /**
     * The human's two cards at x 47 and 60 on y 139, using the alternative colour pair while
     * folded.
     */
    private static void drawPlayerCards() {
      PokerPlayer player = players[playerIndex];

      // Cards are drawn only once the human has been dealt any.
      if ((player.holeRanks[0] != -1) || (player.holeRanks[1] != -1)) {
         drawChip(player.folded ? 2 : 0, 47, 139);
         drawChip(player.folded ? 3 : 1, 60, 139);
      }

      if (player.holeRanks[0] != -1) {
         drawCardPair(player.holeSuits[0], 53, 152, player.holeRanks[0], 53, 143);
      }

      if (player.holeRanks[1] != -1) {
         drawCardPair(player.holeSuits[1], 66, 152, player.holeRanks[1], 66, 143);
      }

      // hudSprite frame 1 at the bottom right.
      hudSprite.drawFrame(1, 118, 150, 0);

      // A marker shows while an action is chosen and the seat has not acted yet.
      if ((chosenAction != 0) && (!players[activeIndex].hasActed)) {
         hudSprite.drawFrame(1, 0, 141, 4);
      }
   }

    /**
     * Draws each player's bet next to its seat; skipped during the payout.
     */
    private static void drawPlayerBubbles() {
      if (currentSubState == 9) {
         return;
      }

      new String();
      smallFont.colorIndex = 2;

      // Walks five slots, matching setupTable's five players.
      for (int j = 0; j < 5; ) {
         PokerPlayer player = players[j];

         if (player.eliminated) {
            ;
         }
         else {
            int i = player.seat;

            // A player with no bet draws nothing; amounts of 10000 and more are shortened to the K
            // form.
            if (player.bet != 0) {
               String s = new StringBuffer().append("$").append(player.bet).toString();
               s = formatThousands(s, player.bet);

               // Seats 0 and 1 align left, 2 and 3 right, and any higher seat is centred.
               if (i < 2) {
                  smallFont.drawString(s, bubbleX[i], bubbleY[i], Graphics.LEFT);
               }
               else if (i < 4) {
                  smallFont.drawString(s, bubbleX[i], bubbleY[i], Graphics.RIGHT);
               }
               else {
                  smallFont.drawString(s, bubbleX[i], bubbleY[i], Graphics.HCENTER);
               }
            }
         }

         j++;
      }
   }

    /**
     * Draws the community cards in slot order via indexRange; -1 in boardRanks marks an empty slot.
     */
    private static void drawBoardCards() {
      // Slot i is drawn at x 45 + 15i, so the five cards sit 15 pixels apart from x 45.
      for (int i = 0; i < 5; i++) {
         if (boardRanks[indexRange[i]] == -1) {
            continue;
         }

         // While the deal animation runs, a card whose boardCardRounds round has not yet been passed is
         // held back so it appears once the animation reaches it.
         if ((round <= boardCardRounds[indexRange[i]])
               && (boardDealTrack.active)) {
            continue;
         }

         cardFaceSprite.drawFrame(15, 45 + (i * 15), 23, 0);
         drawCardPair(boardSuits[indexRange[i]], 52 + (i * 15), 36, boardRanks[indexRange[i]], 52 + (i * 15), 26);
         // Every drawn card also gets its marker below the table.
         markerSprite.drawFrame(4, markerXs[indexRange[i]], 117, 0);
      }
   }

    /**
     * -1 selects the player at dealerSeat. Draws a 2x2 white dot with a one-pixel yellow border
     * on each side at that seat's chip position.
     */
    private static void drawSeatHighlight(int index) {
      // -1 is the dealer button, so this is how the button is drawn.
      if (index == -1) {
         index = dealerSeat;
      }

      // Positions come from the player's seat, not its slot.
      int i = players[index].seat;

      fillRectColor(chipXs[i], chipYs[i], 2, 2, 0xFFFFFF);
      fillRectColor(chipXs[i] - 1, chipYs[i], 1, 2, 0xFFCC00);
      fillRectColor(chipXs[i] + 2, chipYs[i], 1, 2, 0xFFCC00);
      fillRectColor(chipXs[i], chipYs[i] - 1, 2, 1, 0xFFCC00);
      fillRectColor(chipXs[i], chipYs[i] + 2, 2, 1, 0xFFCC00);
   }

    /**
     * Draws the three-row side menu and labels for the given action options; options other than
     * those listed draw only the rows.
     */
    private static void drawActionMenu(int options) {
      // The menu draws with its own clips, restored at the end.
      pushClip();

      int baseColor = 0;

      // The highlight colour comes from the palette of the selected row, indexed by blinkStep as the
      // pulse step.
      if (cursorRow == 0) {
         baseColor = rgbPaletteA[blinkStep];
      }
      else
          if (cursorRow == 1) {
            baseColor = blinkColors[blinkStep];
         }
         else
             if (cursorRow == 2) {
            baseColor = rgbPaletteC[blinkStep];
            }

      // blinkStep bounces between 1 and 5: reaching 6 steps back to 5 and reverses, reaching 0 steps
      // up to 1 and reverses, so palette index 0 is used only before the first bounce.
      blinkStep = animForward ? blinkStep + 1 : blinkStep - 1;

      if (blinkStep >= 6) {
         blinkStep--;
         animForward = false;
      }
      else if (blinkStep <= 0) {
         blinkStep++;
         animForward = true;
      }

      // Each row gets its own clip; only the selected row gets the pulse colour, the others the
      // current colour.
      for (int i = 0; i < 3; i++) {
         setClipRect(2, layoutOffsets[i], 37, 14);

         if (cursorRow == i) {
            fillRectColor(2, layoutOffsets[i], 37, 14, baseColor);
         }
         else {
            fillRectColor(2, layoutOffsets[i], 37, 14, -1);
         }

         hudSprite.drawFrame(menuRowIds[i], 2, layoutOffsets[i], 0);
      }

      // Labels draw across the whole table area below the top 8 pixels.
      setClipRect(0, 8, 128, 152);

      smallFont.colorIndex = 2;

      switch (options) {
         // Options 1: row 0 opens betting, row 1 checks, row 2 folds.
         case 1:

            smallFont.colorIndex = ((cursorRow == 0) ? 2 : 0);
            smallFont.drawString(getString(23), 4, labelY0, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 1) ? 2 : 0);
            smallFont.drawString(getString(24), 4, labelY1, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 2) ? 2 : 0);
            smallFont.drawString(getString(25), 4, labelY2, Graphics.LEFT);
            break;
         case 2:

            smallFont.colorIndex = ((cursorRow == 0) ? 2 : 0);
            smallFont.drawString(getString(26), 4, labelY0, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 1) ? 2 : 0);
            smallFont.drawString(getString(24), 4, labelY1, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 2) ? 2 : 0);
            smallFont.drawString(getString(25), 4, labelY2, Graphics.LEFT);
            break;
         case 3:
            smallFont.colorIndex = ((cursorRow == 0) ? 2 : 0);
            smallFont.drawString(getString(26), 4, labelY0, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 1) ? 2 : 0);
            smallFont.drawString(getString(27), 4, labelY1, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 2) ? 2 : 0);
            smallFont.drawString(getString(25), 4, labelY2, Graphics.LEFT);
            break;
         // Call or fold only; row 0 draws empty and updateSelection keeps the cursor off it.
         case 4:
         case 16:
            smallFont.drawString("", 4, labelY0, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 1) ? 2 : 0);
            smallFont.drawString(getString(27), 4, labelY1, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 2) ? 2 : 0);
            smallFont.drawString(getString(25), 4, labelY2, Graphics.LEFT);
            break;
         // Amount stepping: the chip count at the top left, arrows beside rows 0 and 2, and the
         // string 2 caption under the menu.
         case 5:
            int money = players[activeIndex].chips;
            String s = new String();
            s = new StringBuffer().append("$").append(money).toString();

            hudSprite.drawFrame(0, 0, 0, 0);

            hudSprite.drawFrame(16, 29, layoutOffsets[0] + 6, 0);
            hudSprite.drawFrame(17, 29, layoutOffsets[2] + 6, 0);

            smallFont.colorIndex = ((cursorRow == 0) ? 2 : 0);
            smallFont.drawString(getString(29), 4, labelY0, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 1) ? 2 : 0);
            smallFont.drawString(getString(28), 4, labelY1, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 2) ? 2 : 0);
            smallFont.drawString(getString(30), 4, labelY2, Graphics.LEFT);

            hudSprite.drawFrame(21, 0, 67, 0);

            smallFont.colorIndex = 0;
            smallFont.drawString(getString(2), 3, 69, Graphics.LEFT);

            smallFont.colorIndex = 2;
            smallFont.drawString(s, 3, 0, Graphics.LEFT);
            break;
         // Fold confirmation with two rows.
         case 6:

            smallFont.colorIndex = ((cursorRow == 0) ? 2 : 0);
            smallFont.drawString(getString(21), 4, labelY0, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 1) ? 2 : 0);
            smallFont.drawString(getString(22), 4, labelY1, Graphics.LEFT);
            break;
         // Typed amount: the chips blink while moneyBlinking is set.
         case 12:
            String moneyText;
            smallFont.colorIndex = ((cursorRow == 0) ? 2 : 0);
            smallFont.drawString(getString(1), 4, labelY0, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 1) ? 2 : 0);
            smallFont.drawString(getString(28), 4, labelY1, Graphics.LEFT);

            smallFont.colorIndex = ((cursorRow == 2) ? 2 : 0);
            smallFont.drawString(getString(13), 4, labelY2, Graphics.LEFT);

            moneyText = new StringBuffer().append("$").append(players[activeIndex].chips).toString();

            // Blink the money amount between two colours
            if (moneyBlinking) {
               // While moneyBlinking is set the colour alternates between 2 and 3 on every redraw.
               moneyBlink = (moneyBlink == 2) ? 3 : 2;
               smallFont.colorIndex = moneyBlink;
            }
            else {
               smallFont.colorIndex = 2;
            }

            smallFont.drawString(moneyText, 3, 0, Graphics.LEFT);
            break;
         // Options without a case restore the clip and draw no labels.
         default:
            popClip();
            return;
      }

      popClip();
   }

    /**
     * Draws the face of each live opponent's dealt cards at its seat.
     */
    private static void drawRevealedCards() {
      for (int index = 0; index < 4; ) {
         if ((!players[index].folded)
               && (!players[index].eliminated)) {
            int i = players[index].seat;

            // A card is drawn only when both its suit and rank are known.
            if ((players[index].holeSuits[0] != -1) && (players[index].holeRanks[0] != -1)) {
               cardFaceSprite.drawFrame(15, seatCardX[i], seatCardY[i], 0);
               drawCardPair(players[index].holeSuits[0], seatSuitX[i], seatSuitY[i], players[index].holeRanks[0], seatRankX[i], seatRankY[i]);
            }

            if ((players[index].holeSuits[1] != -1) && (players[index].holeRanks[1] != -1)) {
               cardFaceSprite.drawFrame(15, seatCardX[i] + 15, seatCardY[i], 0);
               drawCardPair(players[index].holeSuits[1], seatSuitX[i] + 15, seatSuitY[i], players[index].holeRanks[1], seatRankX[i] + 15, seatRankY[i]);
            }
         }

         index++;
      }
   }

    /**
     * Shows the showdown. Community cards in the winner's best five get frame 15, the rest frame
     * 16. ranked must hold 5 entries with ranked[0] the best hand.
     */
    private static void drawShowdownCards(Record[] ranked) {
      // The first loop marks board cards of the winner's best five; the second draws each player's
      // hole cards, lit when they count.
      PokerPlayer player = players[ranked[0].player];

      // match starts true and turns false when a card is found among the best five; it is reset
      // after each card.
      boolean match = true;
      int x = 0;
      int suitX = 0;
      int y = 0;
      int suitY = 0;
      int rankX = 0;
      int rankY = 0;

      for (int i = 0; i < 5; i++) {
         for (int j = 0; j < 5; j++) {
            // A board card counts when its rank and suit both appear at the same position of the
            // winner's cards and bestSuits.
            if ((player.cards[j] == boardRanks[i])
                  && (player.bestSuits[j] == boardSuits[i])) {
               cardFaceSprite.drawFrame(15, 45 + (i * 15), 23, 0);
               match = false;
               break;
            }
         }

         if (match) {
            cardFaceSprite.drawFrame(16, 45 + (i * 15), 23, 0);
         }

         drawCardPair(boardSuits[i], 52 + (i * 15), 36, boardRanks[i], 52 + (i * 15), 26);

         match = true;
      }

      // ranked holds every player, so the loop skips the folded and eliminated.
      for (int i = 0; i < 5; i++) {
         if ((players[ranked[i].player].eliminated)
               || (players[ranked[i].player].folded)) {
            continue;
         }

         player = players[ranked[i].player];

         // The local player's cards sit at fixed positions at the bottom; others use the per-seat
         // tables indexed by the player's seat.
         if (ranked[i].player == playerIndex) {
            x = 47;
            y = 139;
            suitX = 53;
            suitY = 152;
            rankX = 53;
            rankY = 143;
         }
         else {
            x = seatCardX[player.seat];
            y = seatCardY[player.seat];
            suitX = seatSuitX[player.seat];
            suitY = seatSuitY[player.seat];
            rankX = seatRankX[player.seat];
            rankY = seatRankY[player.seat];
         }

         // Only hands tied with the best one have their hole cards compared; other hands draw both
         // cards dimmed.
         if (compareHands(ranked[0], ranked[i]) == null) {
            // A hole card counts when it is among that player's own best five.
            for (int k = 0; k < 5; k++) {
               if ((player.cards[k] == player.holeRanks[0])
                     && (player.bestSuits[k] == player.holeSuits[0])) {
                  match = false;
                  break;
               }
            }
            if (match)    {
               if (ranked[i].player == playerIndex) {
                  drawChip(2, x, y);
               }
               else {
                  cardFaceSprite.drawFrame(16, x, y, 0);
               }
            }
            else
                if (ranked[i].player == playerIndex) {
                  drawChip(0, x, y);
            }
            else {
                  cardFaceSprite.drawFrame(15, x, y, 0);
            }

            drawCardPair(player.holeSuits[0], suitX, suitY, player.holeRanks[0], rankX, rankY);
            match = true;

            for (int k = 0; k < 5; k++) {
               if ((player.cards[k] == player.holeRanks[1])
                     && (player.bestSuits[k] == player.holeSuits[1])) {
                  match = false;
                  break;
               }
            }

            // The second card sits at fixed x 60 for the human or 15 pixels right for the others.
            if (ranked[i].player == playerIndex) {
               x = 60;
               y = 139;
               suitX = 66;
               suitY = 152;
               rankX = 66;
               rankY = 143;
            }
            else {
               x = seatCardX[player.seat] + 15;
               y = seatCardY[player.seat];
               suitX = seatSuitX[player.seat] + 15;
               suitY = seatSuitY[player.seat];
               rankX = seatRankX[player.seat] + 15;
               rankY = seatRankY[player.seat];
            }

            if (match) {
               if (ranked[i].player == playerIndex) {
                  drawChip(3, x, y);
               }
               else {
                  cardFaceSprite.drawFrame(16, x, y, 0);
               }
            }
            else if (ranked[i].player == playerIndex) {
               drawChip(1, x, y);
            }
            else {
               cardFaceSprite.drawFrame(15, x, y, 0);
            }
            match = true;
         }
         else {
            if (ranked[i].player == playerIndex) {
               drawChip(2, x, y);
            }
            else {
               cardFaceSprite.drawFrame(16, x, y, 0);
            }

            drawCardPair(player.holeSuits[0], suitX, suitY, player.holeRanks[0], rankX, rankY);
            match = true;

            if (ranked[i].player == playerIndex) {
               x = 60;
               y = 139;
               suitX = 66;
               suitY = 152;
               rankX = 66;
               rankY = 143;
            }
            else {
               x = seatCardX[player.seat] + 15;
               y = seatCardY[player.seat];
               suitX = seatSuitX[player.seat] + 15;
               suitY = seatSuitY[player.seat];
               rankX = seatRankX[player.seat] + 15;
               rankY = seatRankY[player.seat];
            }

            if (ranked[i].player == playerIndex) {
               drawChip(3, x, y);
            }
            else {
               cardFaceSprite.drawFrame(16, x, y, 0);
            }
         }

         // Both branches leave the second card's position set here.
         drawCardPair(player.holeSuits[1], suitX, suitY, player.holeRanks[1], rankX, rankY);
      }
   }

    /**
     * In-game menu: a full background repaint when needed, the top and bottom strips on each
     * redraw, then either the open sub-page or the six-entry list.
     */
    private static void drawGameMenu() {
      // Repaint the whole screen when requested
      if ((stateFrames == 1)
            || (clipEnabled)) {
         clipEnabled = false;
         pushClip();
         setClipRect(0, 0, 128, 160);

         //DRAW BG
         drawLayout(false, false);
         popClip();

         needsRedraw = true;
         if (stateFrames == 1) {
            setSoftKeys(1, 0);
         }
      }

      // The panel is cleared only while the menu itself is the active state.
      boolean doRedraw = ((gameState == 3) && (needsRedraw));

      if (drawHeader(doRedraw)) {
         return;
      }

      // Redraw the top and bottom strips
      if (needsRedraw) {
         // Counts menu repaints.
         ++frameCount;

         pushClip();
         // The strips above and below the panel are repainted from the table background.
         setClipRect(0, 133, 128, 27);
         drawLayout(false, false);

         setClipRect(0, 0, 128, 27);
         drawLayout(false, false);

         popClip();
      }

      if (gameState == 3) {
         // After the game ends, gameMenuCursor picks the page: 3 stats, 4 help, 5 confirm, 2 menu or
         // help page. Pages draw once and clear or use needsRedraw.
         if (gameEnded) {
            // draw statistics
            if (gameMenuCursor == 3) {
               drawStatsScreen();
			   return;
            }
            else          if (gameMenuCursor == 4) {
               //open help page
               if (needsRedraw) {
                  // The controls page is drawn once; the panel sprite was loaded when the page
                  // opened.
                  helpPanel.drawFrame(0, 0, 37, 0, 0, 0);
                  String helpText = "";
                  // The 13 lines are joined into one string, so the font lays them out in one
                  // call.
                  for (int index = 0; index < 12; index++) {
                     helpText = new StringBuffer().append(helpText).append(getString(controlsHelpIds[index])).toString();
                     helpText += "\n";
                  }

                  // add last line
                  helpText = new StringBuffer().append(helpText).append(getString(controlsHelpIds[12])).toString();

                  smallFont.drawString(helpText, 0, 37, Graphics.LEFT);
                  needsRedraw = false;
                  return;
               }
            }
            else if (gameMenuCursor == 5) {
               int confirm = 0;
               int cancel = 0;

               if (needsRedraw) {
                  // The quit confirmation with strings 195 and 196.
                  drawConfirm(195, 196, autoPlay);
                  return;
               }
            }
            else if (gameMenuCursor == 2) {
               // Help from the in-game menu: the topic list or a page, by mode.
               if (currentState == 2) {
                  drawTopicList(true);
               }
               if (currentState == 5) {
                  drawHelpPage();
                  return;
               }
            }

            return;
         }

         // Entry list: the panel is cleared every redraw before the six entries.
         drawHeader(true);

         int i = 0;
         // Lists six menu entries from string 189 upward, 11 pixels apart, with the gameMenuCursor entry
         // highlighted.
         for (; i < 6; ) {
            titleFont
                  .colorIndex = ((gameMenuCursor == i) ? 2 : 0);
            titleFont
                  .drawString(getString(189 + i),
                  64, 43 + (11 * i) + 9, Graphics.HCENTER);

            i++;
         }
      }
   }


    /**
     * Statistics page: bankroll and win rate at the top, then up to six rows of this page.
     */
    private static void drawStatsScreen() {
        smallFont.colorIndex = 0;
        titleFont.colorIndex = 2;
        titleFont.drawString(getString(192), 64, 29, Graphics.HCENTER);
        // 15 rows at six per page give 2 full pages plus one partial, 3 in all.
        int pageCount = statRowIds.length / 6;
        if (statRowIds.length % 6 != 0) {
            pageCount++;
        }
        int firstRow = 0;
        // Arrows show where another page exists.
        if (statsPage > 0) {
            smallFont.drawString("<", 1, 44, Graphics.LEFT);
        }
        if (statsPage < pageCount - 1) {
            smallFont.drawString(">", 127, 44, Graphics.RIGHT);
        }
        smallFont.colorIndex = 0;
        // Bankroll and win rate come from the seated human; the rows below from currentPlayer.
        String bankText = formatMessage(getString(199), players[playerIndex].bankroll + "", "", "", "");
        smallFont.drawString(bankText, 64, 40, Graphics.HCENTER);
        int winRate = 0;
        // Win rate rounds down: 3 wins and 1 loss give 75.
        if (players[playerIndex].wins + players[playerIndex].losses != 0) {
            winRate = players[playerIndex].wins * 100 / (players[playerIndex].wins + players[playerIndex].losses);
        }
        String text = formatMessage(getString(200), players[playerIndex].wins + "",
                players[playerIndex].losses + "", winRate + "", "");
        smallFont.drawString(text, 64, 51, Graphics.HCENTER);
        int y = 62;
        // Rows where lookupInt returns -1 draw nothing and do not advance y, so a short last page
        // leaves the remaining space empty.
        for (int row = 0; row < 6; row++) {
            int textId;
            // lookupInt returns -1 past the table end, which ends this page early.
            if ((textId = lookupInt(statRowIds, statsPage, row, 6)) != -1) {
                // Row backgrounds alternate between the two statRowColors entries by the parity of the
                // row.
                drawRectColor(0, y, 128, 11, statRowColors[row & 1]);
                // Row labels sit left and values right.
                smallFont.drawString(getString(textId), 1, y + 1, Graphics.LEFT);
                // Every percentage guards its divisor, so an empty statistic shows 0%.
                int percent = 0;
                // Rows without a case keep the previous value text
                switch (textId) {
                    case 201:
                        text = "" + currentPlayer.handsPlayed;
                        break;
                    case 202:
                        if (currentPlayer.handsPlayed != 0) {
                            percent = currentPlayer.handsWon * 100 / currentPlayer.handsPlayed;
                        }
                        text = percent + "%";
                        break;
                    case 203:
                        if (currentPlayer.wins + currentPlayer.losses != 0) {
                            percent = currentPlayer.wins * 100 / (currentPlayer.wins + currentPlayer.losses);
                        }
                        text = "" + percent + "%";
                        break;
                    case 204:
                        if (currentPlayer.showdowns != 0) {
                            percent = currentPlayer.showdownsWon * 100 / currentPlayer.showdowns;
                        }
                        text = percent + "%";
                        break;
                    case 206:
                        if (currentPlayer.decisions != 0) {
                            percent = currentPlayer.folds * 100 / currentPlayer.decisions;
                        }
                        text = percent + "%";
                        break;
                    case 207:
                        if (currentPlayer.decisions != 0) {
                            percent = currentPlayer.checks * 100 / currentPlayer.decisions;
                        }
                        text = percent + "%";
                        break;
                    case 208:
                        if (currentPlayer.decisions != 0) {
                            percent = currentPlayer.calls * 100 / currentPlayer.decisions;
                        }
                        text = percent + "%";
                        break;
                    case 209:
                        if (currentPlayer.decisions != 0) {
                            percent = currentPlayer.raises * 100 / currentPlayer.decisions;
                        }
                        // Text id 205 has no case of its own.
                        text = percent + "%";
                        break;
                    case 210:
                        if (currentPlayer.decisions != 0) {
                            percent = currentPlayer.allIns * 100 / currentPlayer.decisions;
                        }
                        text = percent + "%";
                        break;
                    case 211:
                        if (currentPlayer.decisions != 0) {
                            percent = currentPlayer.bets * 100 / currentPlayer.decisions;
                        }
                        text = percent + "%";
                        break;
                    case 212:
                        if (currentPlayer.bets != 0) {
                            percent = currentPlayer.betsByRound[1] * 100 / currentPlayer.bets;
                        }
                        text = percent + "%";
                        break;
                    case 213:
                        if (currentPlayer.bets != 0) {
                            percent = currentPlayer.betsByRound[2] * 100 / currentPlayer.bets;
                        }
                        text = percent + "%";
                        break;
                    case 214:
                        if (currentPlayer.bets != 0) {
                            percent = currentPlayer.betsByRound[3] * 100 / currentPlayer.bets;
                        }
                        text = percent + "%";
                        break;
                    case 215:
                        if (currentPlayer.bets != 0) {
                            percent = currentPlayer.betsByRound[4] * 100 / currentPlayer.bets;
                        }
                        text = percent + "%";
                        break;
                    default:
                        break;
                }
                smallFont.drawString(text, 127, y + 1, Graphics.RIGHT);
                // Rows are 11 pixels apart.
                y += 11;
            }
        }
    }

    /**
     * Passes the turn to the next seat that can act, plays the sound of the human's action when
     * the turn leaves the human, and starts hint timing when it reaches the human.
     */
    private static void selectSeat(int fromSeat) {
        // The seat is searched from fromSeat, not from the current activeIndex.
        activeIndex = findNextSeat(fromSeat);
        activeSeat = players[activeIndex].seat;

        // The sound follows the action just taken by the seat the turn leaves.
        if (fromSeat == playerIndex) {
            playActionSound(chosenAction);
        }

        if (activeIndex == playerIndex) {
            // Starting the human turn resets lastHintTime and hintCount, so timing and draw
            // counting begin fresh on each turn.
            lastHintTime = System.currentTimeMillis();
            hintCount = 0;
        }
    }

    private static int findNextSeat(int fromSeat) {
        // Wraps from the last slot to 0, so after slot 4 the search continues at 0.
        int next = (fromSeat == playerCount - 1) ? 0 : fromSeat + 1;
        // The loop skips folded, bot-flagged and zero-chip seats, and it stops at raiserSeat even
        // when that seat would be skipped. That stop is the only exit when every seat qualifies
        // for skipping, so it prevents an endless loop.
        while (players[next].eliminated || players[next].folded || players[next].chips == 0) {
            if (next == raiserSeat) break;
            next = (next == playerCount - 1) ? 0 : next + 1;
        }
        return next;
    }

    // Lets every peeking player see the human player's hole cards
    private static void updatePeekingPlayers() {
        // Hands the human's hole cards to each player flagged as peeking.
        for (int seat = 0; seat < playerCount; seat++) {
            if (players[seat].peeksAtCards) {
                PokerPlayer peeker = players[seat];
                // A peeker is left out only in bettingRound 1 when it is both a bot and folded.
                if (bettingRound != 1 || !players[seat].folded || !players[seat].eliminated) {
                    PokerPlayer human = players[playerIndex];
                    peeker.peekCards(human.holeRanks, human.holeSuits);
                }
            }
        }
    }

    // Shortens amounts of 10000 and more to a "K" form
    private static String formatThousands(String text, int amount) {
        // Shortens amounts of 10000 and more by moving the last three characters right and
        // dropping the last one. Example: "$12345" gives "$12.34K".
        if (amount >= 10000) {
            // The dot goes before the last three characters, which then lose their last digit.
            int start = text.length() - 3;
            char carry = '.';
            char[] chars = text.toCharArray();
            // Each character moves one place right; the character pushed off the end is lost.
            for (int k = start; k < text.length(); k++) {
                char current = chars[k];
                chars[k] = carry;
                carry = current;
            }
            String shortened = new String(chars);
            return new StringBuffer().append(shortened).append("K").toString();
        }
        return text;
    }

    /**
     * Plays the sound of an action code unless quietMode is set.
     */
    private static void playActionSound(int action) {
        if (!quietMode) {
            int sound;
            // Actions 2, 4 and 5 share sound 9, action 3 plays sound 12, and action 1 plays sound 10.
            // Any other action stays silent.
            if (action != 2 && action != 5 && action != 4) {
                if (action == 3) {
                    sound = 12;
                } else {
                    if (action != 1) {
                        return;
                    }
                    sound = 10;
                }
            } else {
                sound = 9;
            }
            playMusic(sound);
        }
    }

    // Picks a remark of the active player from the bet size and the board, shown with a random chance
    private static void maybeStartTableTalk() {
        // In quiet mode no remark is picked and any showing one is hidden.
        if (quietMode) {
            bubbleVisible = false;
            speechActive = false;
            return;
        }
        // While a remark is still showing, only the action sound plays.
        if (!commentMade) {
            boolean hasComment = false;
            // The board-based remarks are only considered when no chance has built up yet.
            boolean firstChance = commentChance == 0;
            int introId = 0;
            int lineId = 0;
            int[] lines;
            // Facing a bet that takes the whole stack or more: the chance grows by 330 per mille.
            if (players[activeIndex].chips <= currentBet - players[activeIndex].roundBet) {
                commentChance += 330;
                hasComment = true;
                if (chosenAction == 4) {
                    introId = facingAllInCallIntroIds[Math.abs(random.nextInt()) % 4];
                    lines = facingAllInCallLineIds;
                } else {
                    introId = facingAllInIntroIds[Math.abs(random.nextInt()) % 4];
                    lines = facingAllInLineIds;
                }
                // The line set follows the chosen action; the intro is picked separately.
                lineId = lines[Math.abs(random.nextInt()) % 4];
            } else if (players[activeIndex].chips >> 1 <= currentBet - players[activeIndex].roundBet) {
                // Facing a bet of at least half the stack: the chance grows by 100.
                commentChance += 100;
                hasComment = true;
                if (chosenAction == 4) {
                    introId = facingBigBetCallIntroIds[Math.abs(random.nextInt()) % 4];
                    lines = facingBigBetCallLineIds;
                } else if (chosenAction == 5) {
                    // Only the big-bet branch uses a separate intro and line set for chosenAction 5;
                    // the all-in branch treats 5 like the other non-river actions.
                    introId = facingBigBetRaiseIntroIds[Math.abs(random.nextInt()) % 4];
                    lines = facingBigBetRaiseLineIds;
                } else {
                    introId = facingBigBetIntroIds[Math.abs(random.nextInt()) % 4];
                    lines = facingBigBetLineIds;
                }
                lineId = lines[Math.abs(random.nextInt()) % 4];
            }
            // Board remarks need a board, so they start from street 2.
            if (firstChance && !hasComment && bettingRound >= 2) {
                // Rank bits of the board cards, one mask per suit
                short[] suitRanks = {0, 0, 0, 0};
                // Each board card sets bit rank in the mask of its suit.
                for (int card = 0; card < 5; card++) {
                    if (boardRanks[card] != -1) {
                        suitRanks[boardSuits[card]] |= 1 << boardRanks[card];
                    }
                }
                lines = null;
                // detectFlush here finds a rank in three or more suits on the board, which takes
                // the flush line sets.
                if (!detectFlush(suitRanks)) {
                    // isStraight accepts any three of five adjacent ranks on the board.
                    boolean straight = isStraight(suitRanks[0] | suitRanks[1] | suitRanks[2] | suitRanks[3]);
                    // Three cards of one suit on the board
                    boolean flushDraw = false;
                    // Three cards of one suit on the board count as a flush draw.
                    for (int suit = 0; suit < 4 && !flushDraw; suit++) {
                        if (suitRanks[suit] <= 0) {
                            continue;
                        }
                        short count = 0;
                        for (int rank = 0; rank < 13; rank++) {
                            if (((1 << rank) & suitRanks[suit]) != 0) {
                                count++;
                            }
                            if (count == 3) {
                                flushDraw = true;
                                break;
                            }
                        }
                    }
                    if (flushDraw) {
                        // Flush draws and straights add 150 to the chance.
                        commentChance += 150;
                        hasComment = true;
                        if (chosenAction == 4) {
                            introId = boardCallIntroIds[Math.abs(random.nextInt()) % 4];
                            lines = flushDrawCallLineIds;
                        } else if (chosenAction == 2) {
                            introId = boardBetIntroIds[Math.abs(random.nextInt()) % 4];
                            lines = flushDrawBetLineIds;
                        } else if (chosenAction == 3) {
                            introId = boardCheckIntroIds[Math.abs(random.nextInt()) % 4];
                            // On the river (bettingRound 4) a check takes other lines, for both
                            // flush draws and straights.
                            lines = bettingRound == 4 ? flushDrawRiverCheckLineIds : flushDrawCheckLineIds;
                        } else if (chosenAction == 5) {
                            introId = boardRaiseIntroIds[Math.abs(random.nextInt()) % 4];
                            lines = flushDrawRaiseLineIds;
                        } else {
                            introId = boardOtherIntroIds[Math.abs(random.nextInt()) % 4];
                            lines = flushDrawOtherLineIds;
                        }
                    } else if (straight) {
                        commentChance += 150;
                        hasComment = true;
                        if (chosenAction == 4) {
                            introId = boardCallIntroIds[Math.abs(random.nextInt()) % 4];
                            lines = straightCallLineIds;
                        } else if (chosenAction == 2) {
                            introId = boardBetIntroIds[Math.abs(random.nextInt()) % 4];
                            lines = straightBetLineIds;
                        } else if (chosenAction == 3) {
                            introId = boardCheckIntroIds[Math.abs(random.nextInt()) % 4];
                            lines = bettingRound == 4 ? straightRiverCheckLineIds : straightCheckLineIds;
                        } else if (chosenAction == 5) {
                            introId = boardRaiseIntroIds[Math.abs(random.nextInt()) % 4];
                            lines = straightRaiseLineIds;
                        } else {
                            introId = boardOtherIntroIds[Math.abs(random.nextInt()) % 4];
                            lines = straightOtherLineIds;
                        }
                    }
                } else {
                    // A rank in three or more suits adds 300.
                    commentChance += 300;
                    hasComment = true;
                    if (chosenAction == 4) {
                        introId = boardCallIntroIds[Math.abs(random.nextInt()) % 4];
                        lines = flushCallLineIds;
                    } else if (chosenAction == 2) {
                        introId = boardBetIntroIds[Math.abs(random.nextInt()) % 4];
                        lines = flushBetLineIds;
                    } else if (chosenAction == 3) {
                        introId = boardCheckIntroIds[Math.abs(random.nextInt()) % 4];
                        lines = flushCheckLineIds;
                    } else if (chosenAction != 5) {
                        introId = boardOtherIntroIds[Math.abs(random.nextInt()) % 4];
                        lines = bettingRound == 4 ? flushCheckLineIds : flushOtherLineIds;
                    } else {
                        introId = boardRaiseIntroIds[Math.abs(random.nextInt()) % 4];
                        lines = flushRaiseLineIds;
                    }
                }
                // No matching situation leaves lines null, and no line is picked.
                if (lines != null) {
                    lineId = lines[Math.abs(random.nextInt()) % 4];
                }
            }
            if (hasComment) {
                // The remark shows when a roll of 0..999 is at most the accumulated chance.
                // Example: two big-bet turns in a row build 200, so the second shows a remark
                // about one time in five.
                int roll = Math.abs(random.nextInt()) % 1000;
                if (commentChance != 0 && roll <= commentChance) {
                    bubbleVisible = true;
                    bubbleIndex = -1;
                    bubbleFrame = 0;
                    // Shown for 2 s, which drawTableScreen measures as bubbleDuration times 10 ms.
                    bubbleDuration = 200;
                    bubbleStartTime = System.currentTimeMillis();
                    speechActive = true;
                    speechStartTime = System.currentTimeMillis();
                    needsRedraw = true;
                    // The chance resets once a remark shows.
                    commentChance = 0;
                    commentMade = true;
                    speechIntro = getString(introId);
                    // The player's name fills the line's placeholders.
                    speechText = formatMessage(getString(lineId), players[activeIndex].name, players[activeIndex].name,
                            players[activeIndex].name, "");
                    // Track 1 plays with the remark instead of the action sound.
                    playMusic(1);
                } else {
                    playActionSound(chosenAction);
                }
            } else {
                playActionSound(chosenAction);
            }
        } else {
            playActionSound(chosenAction);
        }
        // Updated on every call, whether a remark was shown or not.
        lastCommentTime = System.currentTimeMillis();
    }

    /**
     * Checks the player's two cards against the starting-hand table in dealt order and stores the
     * banner text in bonusText on a match.
     */
    private static boolean checkStartingHand(int seat) {
        PokerPlayer player;
        // An empty slot has no hand to check.
        if ((player = players[seat]) == null) {
            return false;
        }
        // startingHandRanks holds two ranks per hand for 12 hands. The search runs from entry 11 down,
        // so the first match found is the one at the highest index.
        for (int hand = 11; hand >= 0; hand--) {
            // Ranks are compared in the order dealt, so a table pair matches only in that order.
            if (player.holeRanks[0] == lookupByte(startingHandRanks, hand, 0, 2)
                    && player.holeRanks[1] == lookupByte(startingHandRanks, hand, 1, 2)) {
                // The last two entries only count when the suits differ
                if (hand != 10 && hand != 11 || player.holeSuits[0] != player.holeSuits[1]) {
                    // bonusText then becomes the banner of the starting-hand step, sub-state 10.
                    bonusText = getString(startingHandNameIds[hand]);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Between hands: handles broke seats, ends the game when too few players remain, and otherwise
     * starts the next hand, possibly after the show-cards prompt.
     */
    private void finishHand() {
        // The human's cards of the finished hand go to the peeking players first.
        updatePeekingPlayers();
        int eliminated = 0;
        // Seats are checked from the last down, so the highest broke computer seat gets its rebuy
        // first.
        for (int seat = playerCount - 1; seat >= 0; seat--) {
            if (players[seat].chips == 0) {
                // A broke computer seat that has not rebought gets one rebuy; this step returns
                // here after it.
                if (!players[seat].rebought && rebuySeat == -1 && seat != playerIndex) {
                    rebuySeat = seat;
                    rebuyTime = System.currentTimeMillis();
                    setPendingState(11);
                    return;
                }
                // A broke seat with its rebuy used, or the human, is out.
                players[seat].eliminated = true;
                getString(19);
                eliminated++;
            }
        }
        // With five seats, play goes on while no more than two are out and the human is still in;
        // three or four out, or the human out, ends the game.
        if (eliminated != playerCount - 1 && !players[playerIndex].eliminated && eliminated != playerCount - 2) {
            // Straight to the next hand unless the human folded and the prompt is on.
            if (continueMode == 1 && !(askShowCards && players[playerIndex].folded)) {
                clearBoard();
                for (int seat = 0; seat < playerCount; seat++) {
                    if (!players[seat].eliminated) {
                        players[seat].resetForHand();
                    }
                }
                needsRedraw = true;
                setPendingState(2);
                return;
            }
            // The show-cards prompt: up and down switch promptChoice, confirm decides.
            if (askShowCards && players[playerIndex].folded) {
                // Left or up
                if ((keyState & 4) != 0 || (keyState & 0x400) != 0) {
                    if (promptChoice == 0) {
                        promptChoice = 1;
                        return;
                    }
                    promptChoice--;
                    return;
                }
                // Right or down
                if ((keyState & 0x100) != 0 || (keyState & 0x800) != 0) {
                    if (promptChoice == 1) {
                        promptChoice = 0;
                        return;
                    }
                    promptChoice++;
                    return;
                }
                // Confirm
                if ((keyState & 0x4000) == 0 && (keyState & 0x20) == 0) {
                    return;
                }
                // Choice 0 rolls, for each live computer seat, whether it shows its cards.
                if (promptChoice == 0) {
                    showMessage(getString(237), true, false);
                    revealStep = 0;
                    setPendingState(8);
                    // Each remaining computer player decides whether to show its cards
                    for (int seat = 0; seat < playerCount - 1; seat++) {
                        if (!players[seat].eliminated) {
                            // A roll of 0..999 at or below 600 shows the cards; cautious players
                            // use 300.
                            int roll = Math.abs(random.nextInt()) % 1000;
                            PokerPlayer player = players[seat];
                            showChance[seat] = 600;
                            if (player.cautious) {
                                showChance[seat] = 300;
                            }
                            if (roll > showChance[seat]) {
                                continue;
                            }
                            willShowCards[seat] = true;
                        } else {
                            willShowCards[seat] = false;
                        }
                    }
                    return;
                }
                // Choice 1 skips straight to the next hand.
                if (promptChoice != 1) {
                    return;
                }
                clearBoard();
                for (int seat = 0; seat < playerCount; seat++) {
                    if (!players[seat].eliminated) {
                        players[seat].resetForHand();
                    }
                }
            } else {
                // Here continueMode is not 1 and there is no prompt, so the next hand starts
                // without clearing the board.
                for (int seat = 0; seat < playerCount; seat++) {
                    if (!players[seat].eliminated) {
                        players[seat].resetForHand();
                    }
                }
            }
            needsRedraw = true;
            setPendingState(2);
            return;
        }
        // Game over: the dealer capture is dropped and phase 4 ends the run loop.
        cacheGraphics = null;
        backgroundImage = null;
        System.gc();
        setScreen(4);
    }

    /**
     * Sub-state 8 shows the computer cards chosen to be shown; any key except flag 0x20000 starts
     * the next hand.
     */
    private void handleShowCardsPrompt() {
        if (!showCardsPrompt) {
            // One call draws every chosen seat, so it runs at most once per frame.
            for (int seat = 0; seat < 4; seat++) {
                if (willShowCards[seat]) {
                    showBotCards();
                    break;
                }
            }
            // Waits for a fresh key other than flag 0x20000.
            if (keyState == 0 || (keyState & 0x20000) != 0) {
                return;
            }
            clearBoard();
            for (int seat = 0; seat < playerCount; seat++) {
                if (!players[seat].eliminated) {
                    players[seat].resetForHand();
                }
            }
        } else {
            // With showCardsPrompt set, flags 0x1000 and 0x10 show the cards, and flags 0x2000 and
            // 0x40 skip them.
            if ((keyState & 0x1000) == 0 && (keyState & 0x10) == 0) {
                if ((keyState & 0x2000) == 0 && (keyState & 0x40) == 0) {
                    return;
                }
                for (int seat = 0; seat < playerCount; seat++) {
                    if (!players[seat].eliminated) {
                        players[seat].resetForHand();
                    }
                }
                needsRedraw = true;
                setPendingState(2);
                showCardsPrompt = false;
                return;
            }
            showBotCards();
            showMessage(getString(237), true, false);
            revealStep = 0;
            for (int seat = 0; seat < playerCount; seat++) {
                if (!players[seat].eliminated) {
                    players[seat].resetForHand();
                }
            }
        }
        // Both paths start the next hand.
        needsRedraw = true;
        setPendingState(2);
    }


/**
 * Sub-state 5, end of hand. The first frame ranks the hands, pays the pot and builds the winner
 * banner; later frames slide or step the banner until a key sends the hand to the payout step.
 */
private void handleTurnEnd() {
animating = false;
dealtRound = -1;
// One-time work on the first frame of the step.
if(subStateFrames == 1){ 

// Show the hands and determine the winner
confirmPending = false;
// outCount counts folded or eliminated players, and oneAliveSeat ends on the last live one.
int outCount = 0;
int oneAliveSeat = -1;

for (int i = 0; i < playerCount; ++i) {
    if (!players[i].eliminated && !players[i].folded) {
        // Only live players have their hand evaluated.
        players[i].evaluateHand();
        oneAliveSeat = i;
    } else {
        // -1 ranks below every real category, so these players sort last.
        players[i].handRank = -1;
        outCount++;
    }
}
// Sorts handRecords, sets winnerIndex and splitPot and shows the hand text.
showdown();

// Winnings start at 0 before distributePot fills them.
for (int i = 0; i < playerCount; ++i) {
    playerScores[i] = 0;
}

distributePot();

// A split pot gets string 37 as its banner.
if (splitPot) {
    currentMessage = getString(37);
}
else 
{
    // A human win grades the banner by the amount won: at most 50 starts at message 4, at most 250
    // at message 0 without blink, above that at message 0 with blink. Example: winning 200 gives
    // message 0, no blink.
    if (winnerIndex == playerIndex) {
        stopMusic();
        playMusic(6);
        // A random number is drawn and discarded.
        Math.abs(random.nextInt());

        // The winning message depends on how the local win compares with the two win thresholds;
        // only a win above both turns on the bonus blink.
        if (playerScores[playerIndex] <= winThresholds[0]) {
            currentMessage = getString(winMessageIds[4]);
            winMessageIndex = 4;
            hasBonus = false;
            
        } else if (playerScores[playerIndex] <= winThresholds[1]) {
            currentMessage = getString(winMessageIds[0]);
            winMessageIndex = 0;
            hasBonus = false;
        } else {
            currentMessage = getString(winMessageIds[0]);
            winMessageIndex = 0;
            hasBonus = true;
        }

        // The amount line shows the human's winnings.
        bonusText = new StringBuffer().append("$").append(playerScores[winnerIndex]).toString();
        // A human win starts its banner at the centre.
        slideX = 64;
    }
    else 
    {
        // Another player's win names them and the amount, sliding in from off the left edge.
        currentMessage = new StringBuffer().append(players[winnerIndex].name).append(" ").append(getString(36)).append(" $").append(playerScores[winnerIndex]).toString();
        playMusic(7);
        titleFont.setText(currentMessage);
        // Starts the banner just out of view on the left.
        slideX = -Sprite.textWidth;
    }
}

// The banner alternates between the showdown text and the prefixed line.
hintText = messageText;

// Everyone but one player folded
if (outCount == playerCount - 1) {
    // Everyone but one folded: the survivor wins, the text names them, and no split applies.
    String message = formatMessage(getString(winnerIndex != playerIndex ? 240 : 241), players[oneAliveSeat].name, "","",""); 
    showMessage(message, false, false);
    hintText = message;
    splitPot = false;
    winnerIndex = (byte) oneAliveSeat;
}

// Measures the banner so its width is known.
titleFont.setText(currentMessage);
// The pot label shows the total paid out, shortened from 10000.
potLabel = new StringBuffer().append(payoutPot).toString();
potLabel = formatThousands(potLabel, payoutPot);
smallFont.setText(potLabel);
animPos[0] = 125 - Sprite.textWidth - 5;
animPos[1] = 13;
// The pot animation starts at the label's left edge.
potTrack.start(0, animPos);
}

// Text scroll
if (winnerIndex == playerIndex && !splitPot) {

// A human win steps through the remaining win messages, one per frame, until the index passes 4;
// drawWinnerScreen then adds the amount line.
if (winMessageIndex < 5) {
    currentMessage = getString(winMessageIds[winMessageIndex]);
    winMessageIndex++;
}

}
else {
    // Other banners slide 8 pixels per frame up to the centre.
    if (slideX >= 64) {
            slideX = 64;
        } else if (slideX < 64) {
            slideX += 8;
        }
}

// Runs only while no banner is showing, and alternates each time: one call shows the hint alone,
// the next shows the prefixed line, and so on.
if (messageText.compareTo("") == 0) {
        if (showPlainHint) {
            showMessage(hintText, false, false);
            showPlainHint = false;
        } else {
            String message = new StringBuffer().append(getString(237)).append("                        ").append(hintText).toString();

            showMessage(message, true, false);
            showPlainHint = true;
        }
    }

// Any key except 0x20000 ends the hand and updates the player's statistics
if(keyState != 0 && ( keyState & 0x20000) == 0 ){

// A showdown counts for the human only when it had not folded.
if((showdown) && (!players[playerIndex].folded)) {
    players[playerIndex].showdowns++;
}
// A human win adds to hands won, wins and, at a showdown, showdowns won.
if (winnerIndex == playerIndex) {
    players[playerIndex].handsWon++;
    players[playerIndex].wins++;
    if ((showdown)) {
        players[playerIndex].showdownsWon++;
    }
} else if (!players[playerIndex].folded) {
    players[playerIndex].losses++;
}
showdown = false;
// stats[0] counts hands the human played to the end.
if (!players[playerIndex].folded) {
    players[playerIndex].stats[0]++;
}

// Sub-state 9 then counts the winnings into the stacks.
setPendingState(9);
playMusic(8);
subStateFrames = 0;
// Ends a repeating banner on its next pass.
stopRepeatingMessage=true;
}
}

/**
 * Dealer intro: the cached table piece under the dealer, the dealer at dealerPos, and the speech
 * box during the hold.
 */
private static void drawDealerIntro(){
    // The capture is anchored at its bottom-right corner, so it covers x 53..127 and y 95..159.
    if (backgroundImage != null) {
        graphics.drawImage(backgroundImage, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
    }

    dealerSprite.drawFrame(0, dealerPos[0], dealerPos[1], 0, 0, 0);
    hudSprite.drawFrame(1, 118, 150, 0);

    // The box draws under a saved clip.
    pushClip();
    // Speech box shown for three seconds once the slide-in has finished
    if (introActive && System.currentTimeMillis() - introStartTime < 3000L) {
        smallFont.setText(footerText);

        // The box is 6 pixels taller and 7 wider than the text.
        int introBoxHeight = Sprite.textHeight + 6;
        int introBoxWidth = Sprite.textWidth + 7;
        // The box ends at x 83, moved right only as far as needed to stay on screen.
        int introBoxX = 83 - introBoxWidth < 0 ? 0 : 83 - introBoxWidth;
        // Its bottom edge is at y 116.
        int introBoxY = 116 - introBoxHeight;

        drawRoundedBox(introBoxX, introBoxY, introBoxWidth, introBoxHeight, 2034791, 5854945);
        smallFont.colorIndex = 0;
        smallFont.drawString(footerText, introBoxX + (introBoxWidth - Sprite.textWidth) / 2, introBoxY + (introBoxHeight - Sprite.textHeight) / 2, Graphics.LEFT);

        // A corner mark under the box's right end, as a speech tail.
        drawCardCorner(introBoxX + (introBoxWidth - 10), introBoxY + (introBoxHeight - 1), 0, 2034791, 5854945);
    }
    popClip();
}


/**
 * Winner screen: the banner row at y 52 and, while more than one player is live, the showdown
 * cards on top.
 */
private static void drawWinnerScreen() {
int activePlayers = 0;

// Counts live players to decide whether cards are shown.
for (int i = 0; i < playerCount; i++) {
    if (!players[i].folded && !players[i].eliminated) {
        activePlayers++;
    }
}

// Draws only while the hand end is still the pending step.
if (pendingSubState == 5) {

pushClip();
    titleFont.setText(currentMessage);

    
    // Clipped to the banner row, so only that strip is repainted each frame.
    setClipRect(0, 52 , 128, Sprite.textHeight);

  drawLayout(false, false);
  // Stacks, pot, dealer button and the winner's portrait are drawn once, on the first frame.
  if (subStateFrames == 1 || stateFrames == 1) {
        // Stacks from before the payout, so the winnings appear only during the count.
        drawStacks(stacksBeforePayout, true);
        drawPot(payoutPot);
        drawSeatMarkers();  

        if (winnerIndex != playerIndex) {
            byte turnIndex = winnerIndex;

            pushClip();
            setClipRect(4, 12, 33, 34);

            fillRectColor(4, 12, 33, 34, 0);

            // An opponent winner's portrait at the top left, framed in lines.
            portraitSprites[turnIndex].drawFrame(0, 4, 13, 0, 0, 0);
            fillRectColor(4, 11, 32, 1, 5854945);
            fillRectColor(4, 45, 32, 1, 5854945);
            fillRectColor(4, 11, 1, 35, 5854945);
            fillRectColor(37, 13, 1, 31, 5854945);
            fillRectColor(36, 12, 1, 1, 5854945);
            fillRectColor(36, 44, 1, 1, 5854945);
            popClip();
        }
    }

    // A human winner gets an animated frame instead, cycling six hudSprite frames.
    if (winnerIndex == playerIndex) {

        pushClip();
        setClipRect(4, 12, 33, 34);
        fillRectColor(4, 12, 33, 34, 0);
        hudSprite.drawFrame(10 + stateFrames % 6, 20, 29, 0, 0, 0);
        popClip();
    }

    // Blink control
    blinkPhase = blinkPhase == 0 ? 1 : 0;

    int mode;

// Only a graded big win blinks the title.
if (hasBonus) {
    mode = blinkPhase;
}
else {
    mode = 0;
}

    titleFont.colorIndex = mode;
    if (currentMessage != null) {
        // The title is centred at slideX, so a slide moves its centre.
        titleFont.drawString(currentMessage, slideX, 52, Graphics.HCENTER);
    }

    // The amount line appears only after the scroll has shown all five win messages, which leaves
    // winMessageIndex at 5.
    if (winnerIndex == playerIndex && winMessageIndex >= 5){
        titleFont.colorIndex = blinkPhase;

        pushClip();

        setClipRect(0, 52 + Sprite.textHeight, 128 , Sprite.textHeight);
        titleFont.drawString(bonusText, 64, 52 + Sprite.textHeight, Graphics.HCENTER);
        popClip();
    }

popClip();
}

// Cards show only when more than one player reached the end.
if (activePlayers != 1 && pendingSubState == 5) {
    pushClip();
    setClipRect(0, 0, 128, 160);
    drawShowdownCards(handRecords);

    // A folded human sees the hatch over the showdown.
    if (players[playerIndex].folded) {
        drawHatch();
    }

    popClip();
}
}

/**
 *   Applies the pending action of the given seat once a second has passed
 *   since the last action and the active animation has stopped, then moves
 *   on to the next state. While an all-in hint is showing, only its timers run.
 */
private void applySeatAction(int seat) {
// Sub-state 6: applies the active seat's chosen action to the chips, then picks the next step.
long currentTime = System.currentTimeMillis();

// All-in hint: only timers run, so nothing is applied until it ends.
if (isAllIn && hintActive) {

    if (currentTime - deadlineTime >= blinkPeriod) {
        blinkToggle ^= 1;
        deadlineTime = currentTime;
        // Each toggle shortens the blink period by an eighth.
        blinkPeriod -= blinkPeriod >> 3;
    }

    // The hint ends after 3500 ms, with the action's sound.
    if (currentTime - handStartTime >= 3500L) {

        hintActive = false;
        needsRedraw = true;
        playActionSound(chosenAction);
    }

    // round advances every 583 ms while the hint runs.
    if (currentTime - blindStartTime >= 583L) {

        round++;
        blindStartTime = currentTime;
    } 

    frameDelta = currentTime;
    return;
}

// The seat's own animation must finish first.
boolean seatAnimating = animators[activeSeat].active;

// Waits a second after the last action and after the hint.
if (currentTime - lastActionTime >= 1000L && currentTime - frameDelta >= 1000L && !seatAnimating) {

    bankAmount++;

    // Check and fold move no chips here.
    if (chosenAction != 5 && chosenAction != 2 && chosenAction != 4) {
        if (chosenAction == 3) {
            getString(14);
        } else if (chosenAction == 1) {
            getString(15);
        }
    } else {

        // Call, bet and raise move chips. Example: with currentBet 40, a raise to 100 makes
        // raise_amount 60.
        int newBet = 0;
        int previousBet = currentBet;

        // A call first tops up the seat to currentBet, then applyAction runs.
        if (chosenAction == 4) {
            players[seat].commit(currentBet - players[activeIndex].roundBet);
            newBet = currentBet;
        }

        int betAmount = players[seat].applyAction(chosenAction);

        // Bets and raises set the new level to the seat's street total.
        if (chosenAction == 2 || chosenAction == 5) {
            newBet = players[seat].roundBet;
        }

        // The pot grows by what applyAction returned.
        accumulatedBet += betAmount;
        // A call leaves currentBet as it was; bets and raises set it to the new total.
        currentBet = newBet;

        if (chosenAction == 2) {
            getString(17);
        } else if (chosenAction == 5) {
            getString(18);
            allInDeclared = true;
        } else {
            getString(16);
        }

        if ((chosenAction == 5 || chosenAction == 2)) {
            raise_amount = currentBet - previousBet;
        }
    }

    // Nothing is applied when the active seat is the closing seat, and the next frame runs this
    // step again.
    if (activeIndex != raiserSeat) {

        // Bets and raises make this seat the closing seat.
        if (raiserSeat == -1 || chosenAction == 2 || chosenAction == 5) {
            raiserSeat = activeIndex;
        }

        // A fold marks the player here.
        if (chosenAction == 1) {
            players[activeIndex].folded = true;
        }

        // All-in: decides whether the hand ends or continues, then goes through the dealer intro
        // if ready.
        if (isAllIn) {

            int activeCount = 0;

            for (int i = 0; i < playerCount; i++) {
                if (!players[i].eliminated && !players[i].folded) {
                    activeCount++;
                }
            }

            // With a single player left in, state 5 ends the hand at once; humanFolded records whether
            // that survivor is someone other than the local player.
            if (activeCount == 1) {
                humanFolded = players[playerIndex].folded;
                stateAfterIntro = 5;
            } else {
                stateAfterIntro = 4;
            }

            // The dealer intro runs before stateAfterIntro.
            if (ready) {
                setPendingState(7);
                return;
            }

            // Without the intro, the turn passes on directly.
            isAllIn = false;
            chosenAction = 0;
            actionOptions = 0;
            lastAction = chosenAction;
            turnPhase = 1;
            turnStarted = true;
            needsRedraw = true;
            selectSeat(activeIndex);
            setPendingState(stateAfterIntro);
            return;
        }

        selectSeat(activeIndex);

        // After check, call, bet or raise, the next seat's turn begins.
        if (chosenAction == 3 || chosenAction == 4 || chosenAction == 5 || chosenAction == 2) {
            setPendingState(4);
        } else if (chosenAction == 1) {

            // After a fold, the hand ends when one player remains.
            int remainingPlayers = 0;

            for (int i = 0; i < playerCount; i++) {
                if (!players[i].eliminated && !players[i].folded) {
                    remainingPlayers++;
                }
            }

            int nextState;
            if (remainingPlayers == 1) {
                humanFolded = players[playerIndex].folded;
                nextState = 5;
            } else {
                nextState = 4;
            }

            setPendingState(nextState);
        }

        // Resets the turn so the next seat starts from phase 1.
        lastAction = chosenAction;
        actionOptions = 0;
        chosenAction = 0;
        turnPhase = 1;
        turnStarted = true;
        needsRedraw = true;
    }
}
}


/**
 *   Slides the dealer in, holds for three seconds, then slides it out and
 *   switches to the pending state.
 */
private static void updateIntroSlide() {

// The hold or slide-out part runs after the dealer has stopped, or while the reveal cycle runs.
if (introActive || animating) {
    if (System.currentTimeMillis() - introStartTime >= 3000L || animating) {
            // Leaving the rest point repaints the full table once, since the capture covers only
            // part of it.
            if (dealerPos[0] == 63) {
                needsRedraw = true;
                introSkip = true;
                renderIntro();
            }


        // Slides out 12 pixels per frame: from 63 it passes 128 after six frames.
        if (dealerPos[0] < 128) {
            dealerPos[0] += slideSpeed;
        } else {
            // Once off screen, resets for the step that follows.
            switch (stateAfterIntro) {
                // Before a hand (stateAfterIntro 2), the intro state is reset and startHand runs
                // again.
                case 2:
                    needsRedraw = true;
                    introActive = false;
                    slideSpeed = 12;
                    introStartTime = 0L;
                    dealerPos[0] = 128;
                    dealerPos[1] = 95;
                    cacheGraphics = null;
                    backgroundImage = null;
                    break;
                // After an all-in, the turn passes on as well.
                case 4:
                case 5:
                    cacheGraphics = null;
                    backgroundImage = null;
                    lastAction = chosenAction;
                    chosenAction = 0;
                    actionOptions = 0;
                    turnPhase = 1;
                    turnStarted = true;
                    needsRedraw = true;
                    introActive = false;
                    isAllIn = false;
                    slideSpeed = 12;
                    introStartTime = 0L;
                    dealerPos[0] = 128;
                    dealerPos[1] = 95;
                    selectSeat(activeIndex);
                    break;
                default:
                    break;
            }

            // Both cases continue with stateAfterIntro; endOfTurn clears so startHand does not
            // come back here.
            setPendingState(stateAfterIntro);
            endOfTurn = false;
        }
    } 
} else {
    // Sliding in: the table piece is captured once, then the dealer moves left with a shrinking
    // step.
    if (dealerPos[0] > 63) {

        // Render the intro once into an off-screen cache
        if (backgroundImage == null) {
            // Captures a 75x65 piece of the table the dealer will cover.
            backgroundImage = Image.createImage(75, 65);
            cacheGraphics = backgroundImage.getGraphics();

            Graphics savedGraphics = graphics;
            graphics = cacheGraphics;

            // Shifting the origin by (-53, -95) makes screen point (53, 95) the capture's
            // top-left.
            graphics.translate(-53, -95);
            introSkip = true;
            renderIntro();

            // The origin is shifted back and graphics restored.
            graphics.translate(53, 95);
            graphics = savedGraphics;

            System.gc();
        }

        // From 128, the steps 12, 11, 10, 9, 8, 7, 7 and 7 bring x to 57, then it snaps to 63.
        dealerPos[0] -= slideSpeed;
        slideSpeed -= slideSpeed >> 3;
    } else {
        // Snaps to the rest point and starts the three-second hold.
        dealerPos[0] = 63;
        introActive = true;
        introStartTime = System.currentTimeMillis();
        slideSpeed = 12;
    }
}

}

/**
 *   Counts each player's winnings down by a fifth (at least one) and takes the
 *   same amount from the pot. When every count is zero, or a key other than
 *   0x20000 is pressed, clears them and moves to state 1.
 */
private static void updatePlayerScores() {
// Counts players whose winnings are done, including losers.
int bankruptCount = 0;

for (int i = 0; i < playerCount; i++) {
    if (playerScores[i] != 0) {
        // Takes a fifth, at least 1: 23 goes to 19, 16, 13, 11, 9, then down by 1.
        int drain = playerScores[i] / 5;
        if (drain < 1) {
            drain = 1;
        }

        playerScores[i] -= drain;

        // A negative amount, a loss, drops to 0 on the first frame without touching the pot.
        if (playerScores[i] < 0) {
            playerScores[i] = 0;
        } else {
            // The pot falls with each paid step.
            payoutPot -= drain;
        }
    }

    if (playerScores[i] <= 0) {
        bankruptCount++;
    }
}

// Ends when every amount is done, or on any key except flag 0x20000.
if (bankruptCount == playerCount ||
    (keyState != 0 && (keyState & 0x20000) == 0)) {
    for (int i = 0; i < playerCount; i++) {
        playerScores[i] = 0;
    }

    // Anything still uncounted is dropped, and the next hand starts.
    payoutPot = 0;
    setPendingState(1);
    cursorRow = 1;
}

}



/**
 * Sub-state 10: slides the starting-hand banner in 8 pixels per frame to the centre, pauses 6
 * frames, then slides it out and starts the turns.
 */
private static void updateTextScroll(){
    // After the pause, the banner leaves until it is off the right edge.
    if (confirmPending) {
        if (slideX >= 128) {
            setPendingState(4);
            confirmPending = false;
            return;
        }
    } else {
        // Reaching the centre starts a 6-frame hold through setDelay.
        if (slideX >= 64) {
            slideX = 64;
            setDelay(5);
            confirmPending = true;
            return;
        }

        if (slideX >= 64) {
            return;
        }
    }

    // Moves 8 pixels per frame.
    slideX += 8;
}

/**
 * Sub-state 11: each broke computer seat gets its rebuy box for a second.
 */
private static void updateRebuys() {
    // Waits one second per box.
    if (System.currentTimeMillis() - rebuyTime >= 1000L) {
        // The seat buys back in with a new table stack.
        players[rebuySeat].rebought = true;
        players[rebuySeat].chips = 500;

        // Only seats after rebuySeat are searched, and the local player's seat is skipped; with no
        // seat left to decide, the state goes back to 1.
        for (int i = rebuySeat + 1; i < 5; i++) {
            if (players[i].eliminated && !players[i].rebought && i != playerIndex) {
                rebuySeat = i;
                rebuyTime = System.currentTimeMillis();
                needsRedraw = true;
                return;
            }
        }

        // No seats left: back to the between-hands step.
        rebuySeat = -1;
        rebuyTime = 0L;
        setPendingState(1);
    }
}

/**
 * In-game menu input: left and right move between entries, up and down page statistics and pick
 * yes or no, confirm opens the entry, back closes a sub-page or the menu.
 */
private static void handleGameMenuInput() {
    // Help in the in-game menu uses the main-menu topic and page handlers.
    if (gameEnded && gameMenuCursor == 2) {

        // Back from the topic list returns to the entry list.
        if (currentState == 2) {
            if ((keyState & 0x8000) != 0) {
                gameEnded = false;
            }

            moveCursor();
            handleTopicSelect();
            return;
        }
        // Pages are handled as in the main menu.
        if (currentState == 5) {
            handleHelpInput();
        }
        return;
    }

    // The list shows both soft keys.
    if (!gameEnded) {
        setSoftKeys(1, 0);
    }

    // Left / right: change menu page
    if ((keyState & 0x400) != 0 ||
        (keyState & 4) != 0) {
        // Flags 0x400 and 4 (key code -1, KEY_NUM2) move up and wrap from 0 to 5.
        if (!gameEnded) {
            gameMenuCursor--;

            if (gameMenuCursor < 0) {
                gameMenuCursor = 5;
            }

            actionsTaken = true;
        }
    } else if (((keyState & 0x800) != 0 ||
                (keyState & 0x100) != 0) &&
               !gameEnded) {
        // Flags 0x800 and 0x100 (key code -2, KEY_NUM8) move down and wrap from 5 to 0.
        gameMenuCursor++;

        if (gameMenuCursor > 5) {
            gameMenuCursor = 0;
        }

        actionsTaken = true;
    }

    if ((keyState & 0x1000) != 0 ||
        (keyState & 0x10) != 0) {
        // Up
        if (gameEnded && statsPage > 0) {
            // Pages run 0..2, matching the three statistics pages.
            statsPage--;
        }

        // The same keys select yes and no in the quit confirmation.
        autoPlay = true;
        actionsTaken = true;
    } else if ((keyState & 0x2000) != 0 ||
               (keyState & 0x40) != 0) {
        // Down
        if (gameEnded && statsPage < 2) {
            statsPage++;
        }

        autoPlay = false;
        actionsTaken = true;
    } else if ((keyState & 0x4000) != 0 ||
               (keyState & 0x20) != 0 ||
               (keyState & 0x10000) != 0) {
        // Select
        if (gameMenuCursor == 0) {

            menuOpen = false;

            // Entry 0 closes the menu and returns to the table; the idle timer flips back to a
            // start time.
            if (needsLayout) {
                needsLayout = false;
            } else {
                enterScreen(resumeScreen);
                // The table skips one drawing frame to start from its resumed state.
                hasPendingInput = true;
                if (currentSubState == 7) {
                    introSkip = true;
                }
            }

            setSoftKeys(-1, -1);
            needsRedraw = true;
            idleStartTime = System.currentTimeMillis() - idleStartTime;
            if (currentSubState == 7 && dealerPos[0] == 63) {
                introStartTime = System.currentTimeMillis();
            }
        } else if (gameMenuCursor == 1) {
            // Entry 1 banks the table chips into the bankroll and ends the game through phase 4.
            setSoftKeys(-1, -1);
            needsRedraw = true;
            currentPlayer.bankroll += currentPlayer.chips;
            currentPlayer.chips = 0;
            setScreen(4);
            return;
        } else if (gameMenuCursor == 3) {
            // Entry 3 opens the statistics on page 0.
            if (!gameEnded) {
                statsPage = 0;
                setSoftKeys(1, -1);
                gameEnded = true;
                needsRedraw = true;
            }
        } else if (gameMenuCursor == 4) {
            // Entry 4 loads the controls panel from bundle 2, with scratch buffers only while it
            // builds.
            if (!gameEnded) {
                gameEnded = true;
                needsRedraw = true;
                setSoftKeys(1, -1);
                loadBuffers();
                loadResource("/MidnightPoker/2");
                helpPanel = new Sprite();
                helpPanel.setImage(getResourceBytes(2), 0);
                unloadResource();
                releaseBuffers();
            }
        } else if (gameMenuCursor == 5 && !gameEnded) {
            // Entry 5 opens the quit confirmation with no selected.
            gameEnded = true;
            needsRedraw = true;
            autoPlay = false;
        } else if (gameMenuCursor == 5 && autoPlay) {
            // Yes banks the chips and shuts the MIDlet down.
            currentPlayer.bankroll += currentPlayer.chips;
            currentPlayer.chips = 0;

            System.gc();
            GloftMHMP.shutdown(false);
            return;
        } else if (gameMenuCursor == 5 && !autoPlay && gameEnded) {
            // No closes the confirmation.
            gameEnded = false;
            needsRedraw = true;
        } else if (gameMenuCursor == 2) {
            // Entry 2 opens the help topic list.
            gameEnded = true;
            needsRedraw = true;
            currentState = 2;
            cursor = 0;
            cursorMax = 5;
            cursorMin = 0;
            blinkHighlight = true;
            setSoftKeys(1, 0);
        }

        needsRedraw = true;
        return;
    } else if ((keyState & 0x8000) != 0) {
        // Back
        if (gameEnded) {
            // Back from a sub-page returns to the entry list and drops the controls panel.
            setSoftKeys(1, 0);

            // The controls page covers the top strip, which is repainted from the table.
            if (gameMenuCursor == 4) {
                pushClip();
                setClipRect(0, 0, 128, 27);
                drawLayout(false, false);
                popClip();
            }

            if (helpPanel != null) {
                helpPanel = null;
            }

            gameEnded = false;
            needsRedraw = true;
            gameMenuCursor = 0;
            System.gc();
            return;
        }

        // Back from the list closes the menu, as entry 0 does.
        if ((keyState & 0x8000) != 0) {
            menuOpen = false;

            if (needsLayout) {
                needsLayout = false;
            } else {
                enterScreen(resumeScreen);
                hasPendingInput = true;
            }
            setSoftKeys(-1, -1);
            needsRedraw = true;
            idleStartTime = System.currentTimeMillis() - idleStartTime;
            if (currentSubState == 7) {
                if (dealerPos[0] == 63) {
                    introStartTime = System.currentTimeMillis();
                }
                introSkip = true;
                return;
            }
        } else {
            currentPlayer.bankroll += currentPlayer.chips;
            currentPlayer.chips = 0;
            setScreen(2);
        }
    }
    }


/**
 * Asks the computer player for an action; stage 1 is the first street, any other value a later
 * street.
 */
private static void chooseAiAction(int stage) {

    // The active player decides, with the pot, the biggest stack and the amount to reach.
    PokerPlayer player = players[activeIndex];
    int pot = accumulatedBet;
    int biggestStack = maxChips();
    int toReach;

    // Counts calls made after a raise, which decideAction gets as actionCount.
    if (lastAction == 5) {
        ++actionCount;
    }

    if (stage == 1) {
        // First street: the amount to reach is the next raise level.
        toReach = currentBet + raise_amount;

        // Options 2 means the big blind may check.
        boolean canCheck = actionOptions == 2;
        boolean callIsAllIn = actionOptions == 4 || actionOptions == 16;
        boolean isDealer = activeIndex == dealerSeat;
        boolean isSmallBlind = activeIndex == smallBlindSeat;

        chosenAction = player.decideAction(pot, biggestStack, toReach, canCheck, callIsAllIn, (short) bettingRound, isDealer, actionCount, isSmallBlind);
    } else {
        // Later streets: the amount to reach is the current bet, or the opening bet when nothing
        // is bet yet.
        toReach = currentBet;

        // With no bet yet, an opening bet is one big blind when bettingRound is 2 and two big blinds
        // otherwise.
        if (toReach == 0) {

            if (bettingRound == 2) {
                toReach = bigBlind;
            } else {
                toReach = bigBlind * 2;
            }
        }

        // Facing a bet with a raise possible, the raise level is added. Example: currentBet 40
        // with raise_amount 40 gives 80.
        if (actionOptions == 3) {
            toReach += raise_amount;
        }

        // Options 1 or 2 mean a check is possible.
        boolean canCheck = actionOptions == 2 || actionOptions == 1;
        boolean callIsAllIn = actionOptions == 4 || actionOptions == 16;
        boolean isDealer = activeIndex == dealerSeat;

        // The small-blind flag is only passed on the first street.
        chosenAction = player.decideAction(pot, biggestStack, toReach, canCheck, callIsAllIn, (short) bettingRound, isDealer, actionCount, false);
    }

}


    // Draws a small corner mark in a 6x5 box: a triangle on the left when suit is 1,
    // mirrored to the right otherwise, plus a diagonal and a vertical edge line.
    private static void drawCardCorner(int x, int y, int suit, int topSuitColor, int botSuitColor) {
        // Moves down a pixel so the mark sits under the box edge.
        y++;
        pushClip();
        setClipRect(x, y, 6, 5);
        int w;
        // Suit 1 draws a left triangle; other values draw it mirrored.
        if (suit == 1) {
            fillRectColor(x + 1, y, 4, 1, topSuitColor);
            fillRectColor(x + 1, y + 1, 3, 1, topSuitColor);
            fillRectColor(x + 1, y + 2, 2, 1, topSuitColor);
            fillRectColor(x + 1, y + 3, 1, 1, topSuitColor);
            int iOld = graphics.getColor();
            graphics.setColor(topSuitColor);
            graphics.fillRect(x + 1, y + 3 - 1, 1, 1);
            graphics.setColor(botSuitColor);
            graphics.drawLine(x + 5, y, x + 1, y + 4);
            graphics.setColor(iOld);
            w = x;
        } else {
            fillRectColor(x + 1, y, 4, 1, topSuitColor);
            fillRectColor(x + 2, y + 1, 3, 1, topSuitColor);
            fillRectColor(x + 3, y + 2, 2, 1, topSuitColor);
            fillRectColor(x + 4, y + 3, 1, 1, topSuitColor);
            int iOld = graphics.getColor();
            graphics.setColor(topSuitColor);
            graphics.fillRect(x + 4, y + 3 - 1, 1, 1);
            graphics.setColor(botSuitColor);
            graphics.drawLine(x, y, x + 4, y + 4);
            graphics.setColor(iOld);
            w = x + 5;
        }
        // The vertical edge line, on the side set above.
        fillRectColor(w, y, 1, 5, botSuitColor);
        popClip();
    }

    // Stores the requested menu entry and raises the pending flag.
    private static void selectGameMenuEntry(int entry) {
        // menuEntered is never cleared again; updateMenu draws the main menu only once it is set.
        gameMenuCursor = entry;
        // The main menu only draws once this flag is set.
        menuEntered = true;
    }

    // Drops sprite and image references and runs the garbage collector.
    private static void clearResources() {
        // Drops every table sprite and image before the main menu loads.
        cardBackSprite = null;
        cardRenderer = null;
        tableBackground = null;
        cardFaceSprite = null;
        markerSprite = null;
        suitSprite = null;
        rankSprite = null;
        // Empties all five slots and action sprites, highest first.
        for (int i = 4; i >= 0; i--) {
            actionSprites[i] = null;
            removePlayer(i);
        }
        dealerSprite = null;
        cacheGraphics = null;
        backgroundImage = null;
        System.gc();
        // Second collection after the animations are dropped.
        boardDealTrack = null;
        for (int j = 0; j < 4; j++) {
            opponentSlotsAlt[j] = null;
            portraitSprites[j] = null;
            animators[j] = null;
        }
        System.gc();
    }

    // Returns the better of two records by category, then values; null on a tie.
    private static Record compareHands(Record a, Record b) {
        // The category decides first. ranks[0] breaks ties, and then the category picks
        // which further slots matter.
        if (a.category > b.category)
            return a;
        // A higher category wins outright; -1 marks a folded or eliminated player.
        if (a.category < b.category)
            return b;
        if (a.ranks[0] > b.ranks[0])
            return a;
        if (a.ranks[0] < b.ranks[0])
            return b;
        // The slots compared follow evaluateHand's layout: one pair has the pair in 0..1 and
        // kickers in 2..4; two pair has pairs in 0..1 and 2..3 with the kicker in 4; three of a
        // kind has the trips in 0..2; full house the pair in 3..4; four of a kind the kicker in 4.
        switch (a.category) {
            // High card, straight, flush and straight flush compare all five slots.
            case 1:
            case 5:
            case 6:
            case 9:
                for (byte i = 1; i < 5; i++) {
                    if (a.ranks[i] > b.ranks[i])
                        return a;
                    if (a.ranks[i] < b.ranks[i])
                        return b;
                }

                break;
            // One pair: kickers in 2, 3 and 4.
            case 2:
                if (a.ranks[2] > b.ranks[2])
                    return a;
                if (a.ranks[2] < b.ranks[2])
                    return b;
                if (a.ranks[3] > b.ranks[3])
                    return a;
                if (a.ranks[3] < b.ranks[3])
                    return b;
                if (a.ranks[4] > b.ranks[4])
                    return a;
                if (a.ranks[4] < b.ranks[4])
                    return b;
                break;
            // Two pair: second pair in 2, then the kicker in 4. Example: kings and sevens beat
            // kings and fives on slot 2, 5 against 3.
            case 3:
                if (a.ranks[2] > b.ranks[2])
                    return a;
                if (a.ranks[2] < b.ranks[2])
                    return b;
                if (a.ranks[4] > b.ranks[4])
                    return a;
                if (a.ranks[4] < b.ranks[4])
                    return b;
                break;
            // Three of a kind: kickers in 3 and 4.
            case 4:
                if (a.ranks[3] > b.ranks[3])
                    return a;
                if (a.ranks[3] < b.ranks[3])
                    return b;
                if (a.ranks[4] > b.ranks[4])
                    return a;
                if (a.ranks[4] < b.ranks[4])
                    return b;
                break;
            // Full house: the pair in slot 3.
            case 7:
                if (a.ranks[3] > b.ranks[3])
                    return a;
                if (a.ranks[3] < b.ranks[3])
                    return b;
                break;
            // Four of a kind: the kicker in 4.
            case 8:
                if (a.ranks[4] > b.ranks[4])
                    return a;
                if (a.ranks[4] < b.ranks[4])
                    return b;
                break;
        }
        // Null means a tie, which showdown and distributePot treat as a split.
        return null;
    }

    // Finds the best five-card hand from per-suit rank masks, trying the categories from
    // the strongest down; fills the chosen ranks and suits and returns the category (1..9), or -1.
    static short evaluateHand(short rankMasks[], int permRanks[], short permSuits[], byte rankSuitCounts[]) {
        // Starting state, then lower ones are tried as each test fails: 9 checks straight flush,
        // flush and straight; 8 four of a kind; 7 full house and three of a kind; 3 two pair; 2
        // one pair; 1 high card.
        int state = 9;
        short ret = -1;
        // pairMask has bit r set for every rank held in at least two suits.
        int pairMask = rankMasks[1] & rankMasks[0] | rankMasks[1] & rankMasks[3] | rankMasks[1] & rankMasks[2] | rankMasks[0] & rankMasks[3] | rankMasks[0] & rankMasks[2] | rankMasks[3] & rankMasks[2];
        // Highest rank held twice, or -1.
        int topPair = highestBit(pairMask);
        // Reset so the helpers set them fresh.
        straightTop = 0;
        highestCard = 0;
        bestRank = 0;
        for (int pass = 0; pass < 6; pass++) {
            switch (state) {
                case 1: {
                    ret = 1;
                    int count = 0;
                    for (int rank = 12; rank >= 0 && count < 5; rank--)
                        if ((rankMasks[1] >> rank & 1) == 1) {
                            permRanks[count] = rank;
                            permSuits[count++] = 1;
                        } else if ((rankMasks[0] >> rank & 1) == 1) {
                            permRanks[count] = rank;
                            permSuits[count++] = 0;
                        } else if ((rankMasks[3] >> rank & 1) == 1) {
                            permRanks[count] = rank;
                            permSuits[count++] = 3;
                        } else if ((rankMasks[2] >> rank & 1) == 1) {
                            permRanks[count] = rank;
                            permSuits[count++] = 2;
                        }

                    break;
                }
                case 2:
                    if (topPair != -1) {
                        if ((ret = evaluateOnePair(rankMasks, permRanks, permSuits, pairMask, topPair)) == -1)
                            state = 1;
                        break;
                    }
                    state = 1;
                    break;
                case 3:
                    if (topPair != -1) {
                        if ((ret = evaluateTwoPair(rankMasks, permRanks, permSuits, pairMask, topPair)) == -1)
                            state = 2;
                        break;
                    }
                    state = 2;
                    break;
                case 7:
                    if ((ret = evaluateThreeKind(rankMasks, permRanks, permSuits, pairMask)) == -1)
                        state = 3;
                    break;
                case 8:
                    if (topPair != -1) {
                        if ((ret = evaluateQuads(rankMasks, permRanks, permSuits)) == -1)
                            state = 7;
                        break;
                    }
                    state = 7;
                    break;
                case 9:
                    if ((ret = classifyHand(rankMasks, permRanks, permSuits, rankSuitCounts)) != 9) {
                        if (ret == 6) {
                            // Flush: the five highest ranks of the flush suit.
                            bestRank = highestCard;
                            permRanks[0] = highestCard;
                            permSuits[0] = highSuit;
                            int remaining = rankMasks[highSuit] & ~(1 << highestCard);
                            for (int i = 1; i < 5; i++) {
                                permRanks[i] = highestBit(remaining);
                                permSuits[i] = highSuit;
                                remaining &= ~(1 << permRanks[i]);
                            }
                            break;
                        }
                        if (ret == 5) {
                            // Straight: five ranks down from the top, the ace played low when the top is 3.
                            bestRank = straightTop;
                            permRanks[0] = straightTop;
                            permRanks[1] = straightTop - 1;
                            permRanks[2] = straightTop - 2;
                            permRanks[3] = straightTop - 3;
                            permRanks[4] = straightTop == 3 ? 12 : straightTop - 4;
                            permSuits[0] = suitOfBit(rankMasks, straightTop);
                            permSuits[1] = suitOfBit(rankMasks, straightTop - 1);
                            permSuits[2] = suitOfBit(rankMasks, straightTop - 2);
                            permSuits[3] = suitOfBit(rankMasks, straightTop - 3);
                            if (straightTop == 3) {
                                permSuits[4] = suitOfBit(rankMasks, 12);
                                break;
                            }
                            permSuits[4] = suitOfBit(rankMasks, straightTop - 4);
                            break;
                        }
                        state = 8;
                    }
                    break;
                default:
                    break;
            }
            if (ret != -1)
                return ret;
        }
        return -1;
    }

    // Breaks a tie between two hands of the same category: -1 if the first is better,
    // 1 if the second is, 0 if equal.
    static short compareKickers(int firstRanks[], int secondRanks[], int category) {
        // The sign is inverted from the usual comparator: -1 means firstRanks wins. Callers must pass
        // arrays filled by evaluateHand for the same category.
        switch (category) {
            case 1:
            case 5:
            case 6:
            case 9:
                for (int i = 0; i < 5; i++) {
                    if (firstRanks[i] > secondRanks[i])
                        return -1;
                    if (firstRanks[i] < secondRanks[i])
                        return 1;
                }

                break;
            case 2:
                if (firstRanks[0] > secondRanks[0])
                    return -1;
                if (firstRanks[0] < secondRanks[0])
                    return 1;
                if (firstRanks[2] > secondRanks[2])
                    return -1;
                if (firstRanks[2] < secondRanks[2])
                    return 1;
                if (firstRanks[3] > secondRanks[3])
                    return -1;
                if (firstRanks[3] < secondRanks[3])
                    return 1;
                if (firstRanks[4] > secondRanks[4])
                    return -1;
                if (firstRanks[4] < secondRanks[4])
                    return 1;
                break;
            case 3:
                if (firstRanks[0] > secondRanks[0])
                    return -1;
                if (firstRanks[0] < secondRanks[0])
                    return 1;
                if (firstRanks[2] > secondRanks[2])
                    return -1;
                if (firstRanks[2] < secondRanks[2])
                    return 1;
                if (firstRanks[4] > secondRanks[4])
                    return -1;
                if (firstRanks[4] < secondRanks[4])
                    return 1;
                break;
            case 4:
                if (firstRanks[0] > secondRanks[0])
                    return -1;
                if (firstRanks[0] < secondRanks[0])
                    return 1;
                if (firstRanks[3] > secondRanks[3])
                    return -1;
                if (firstRanks[3] < secondRanks[3])
                    return 1;
                if (firstRanks[4] > secondRanks[4])
                    return -1;
                if (firstRanks[4] < secondRanks[4])
                    return 1;
                break;
            case 7:
                if (firstRanks[0] > secondRanks[0])
                    return -1;
                if (firstRanks[0] < secondRanks[0])
                    return 1;
                if (firstRanks[3] > secondRanks[3])
                    return -1;
                if (firstRanks[3] < secondRanks[3])
                    return 1;
                break;
            case 8:
                if (firstRanks[0] > secondRanks[0])
                    return -1;
                if (firstRanks[0] < secondRanks[0])
                    return 1;
                if (firstRanks[4] > secondRanks[4])
                    return -1;
                if (firstRanks[4] < secondRanks[4])
                    return 1;
                break;
        }
        return 0;
    }

    // Returns 9 for a straight flush (filling its cards), 6 for a flush, 5 for a straight, else -1.
    private static short classifyHand(short rankMasks[], int permRanks[], short permSuits[], byte rankSuitCounts[]) {
        boolean hasStraight = checkStraight(rankMasks);
        boolean hasFlush = findHighSuit(rankMasks, rankSuitCounts);
        if (hasStraight && hasFlush) {
            int suitMask = combinedMask & rankMasks[highSuit];
            // Look for five consecutive ranks within the flush suit, highest first.
            for (int top = straightTop; top >= 3; top--) {
                if ((suitMask >> top - 4 & 0x1f) == 31) {
                    bestRank = top;
                    for (int i = 0; i < 5; i++) {
                        permRanks[i] = bestRank - i;
                        permSuits[i] = suitOfBit(rankMasks, permRanks[i]);
                    }
                    return 9;
                }
            }
            // Ace-low straight flush.
            if ((suitMask & 4111) == 4111) {
                bestRank = 3;
                permRanks[0] = 3;
                permSuits[0] = suitOfBit(rankMasks, permRanks[0]);
                permRanks[1] = 2;
                permSuits[1] = suitOfBit(rankMasks, permRanks[1]);
                permRanks[2] = 1;
                permSuits[2] = suitOfBit(rankMasks, permRanks[2]);
                permRanks[3] = 0;
                permSuits[3] = suitOfBit(rankMasks, permRanks[3]);
                permRanks[4] = 12;
                permSuits[4] = suitOfBit(rankMasks, permRanks[4]);
                return 9;
            }
            if (hasFlush)
                return 6;
            if (hasStraight)
                return 5;
            return 0;
        }
        if (hasFlush)
            return 6;
        if (hasStraight)
            return 5;
        return -1;
    }

    // Four of a kind: the highest rank present in all four suits plus the best kicker.
    private static short evaluateQuads(short rankMasks[], int permRanks[], short permSuits[]) {
        int iAll = rankMasks[0] & rankMasks[1] & rankMasks[2] & rankMasks[3];
        if (iAll != 0) {
            int topQ = highestBit(iAll);
            permRanks[0] = topQ;
            permRanks[1] = topQ;
            permRanks[2] = topQ;
            permRanks[3] = topQ;
            permSuits[0] = 0;
            permSuits[1] = 1;
            permSuits[2] = 2;
            permSuits[3] = 3;
            permRanks[4] = highestBit((rankMasks[0] | rankMasks[1] | rankMasks[2] | rankMasks[3]) & ~(1 << topQ));
            permSuits[4] = suitOfBit(rankMasks, permRanks[4]);

            return 8;
        }
        return -1;
    }

    // Three of a kind: returns 7 for a full house when another pair exists, else 4 with two kickers; -1 without trips.
    private static short evaluateThreeKind(short rankMasks[], int permRanks[], short permSuits[], int pairMask) {
        if (detectFlush(rankMasks)) {
            int pair2Raw = pairMask & ~(1 << tripsRank);
            if (pair2Raw != 0) {
                int pair2 = highestBit(pair2Raw);
                permRanks[0] = tripsRank;
                permRanks[1] = tripsRank;
                permRanks[2] = tripsRank;
                permRanks[3] = pair2;
                permRanks[4] = pair2;
                if ((rankMasks[1] & 1 << tripsRank) == 0) {
                    permSuits[0] = 0;
                    permSuits[1] = 3;
                    permSuits[2] = 2;
                } else if ((rankMasks[0] & 1 << tripsRank) == 0) {
                    permSuits[0] = 1;
                    permSuits[1] = 3;
                    permSuits[2] = 2;
                } else if ((rankMasks[3] & 1 << tripsRank) == 0) {
                    permSuits[0] = 0;
                    permSuits[1] = 1;
                    permSuits[2] = 2;
                } else {
                    permSuits[0] = 0;
                    permSuits[1] = 3;
                    permSuits[2] = 1;
                }
                // Two suits holding pair2 are found by checking which pair of suits lacks it. When
                // it is in three suits, one of them 1 or 0, suits 3 and 2 hold it; in four suits,
                // the final branch uses suits 1 and 0.
                if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[0] & 1 << pair2) == 0) {
                    permSuits[3] = 3;
                    permSuits[4] = 2;
                } else if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[3] & 1 << pair2) == 0) {
                    permSuits[3] = 0;
                    permSuits[4] = 2;
                } else if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[2] & 1 << pair2) == 0) {
                    permSuits[3] = 0;
                    permSuits[4] = 3;
                } else if ((rankMasks[0] & 1 << pair2) == 0 && (rankMasks[3] & 1 << pair2) == 0) {
                    permSuits[3] = 1;
                    permSuits[4] = 2;
                } else if ((rankMasks[0] & 1 << pair2) == 0 && (rankMasks[2] & 1 << pair2) == 0) {
                    permSuits[3] = 1;
                    permSuits[4] = 3;
                } else if ((rankMasks[1] & 1 << pair2) == 0 || (rankMasks[0] & 1 << pair2) == 0) {
                    permSuits[3] = 3;
                    permSuits[4] = 2;
                } else {
                    permSuits[3] = 1;
                    permSuits[4] = 0;
                }
                return 7;
            }
            permRanks[0] = tripsRank;
            permRanks[1] = tripsRank;
            permRanks[2] = tripsRank;
            int allSeen = (rankMasks[0] | rankMasks[1] | rankMasks[2] | rankMasks[3]) & ~(1 << tripsRank);
            permRanks[3] = highestBit(allSeen);
            permRanks[4] = highestBit(allSeen & ~(1 << permRanks[3]));
            if ((rankMasks[1] & 1 << tripsRank) == 0) {
                permSuits[0] = 0;
                permSuits[1] = 3;
                permSuits[2] = 2;
            } else if ((rankMasks[0] & 1 << tripsRank) == 0) {
                permSuits[0] = 1;
                permSuits[1] = 3;
                permSuits[2] = 2;
            } else if ((rankMasks[3] & 1 << tripsRank) == 0) {
                permSuits[0] = 0;
                permSuits[1] = 1;
                permSuits[2] = 2;
            } else {
                permSuits[0] = 0;
                permSuits[1] = 3;
                permSuits[2] = 1;
            }
            permSuits[3] = suitOfBit(rankMasks, permRanks[3]);
            permSuits[4] = suitOfBit(rankMasks, permRanks[4]);

            return 4;
        }
        return -1;
    }

    // Finds the first suit with at least five cards and records its highest rank above 5.
    private static boolean findHighSuit(short rankMasks[], byte rankSuitCounts[]) {
        for (int suit = 0; suit < 4; suit++)
            if (rankSuitCounts[suit] >= 5) {
                highSuit = (short) suit;
                for (int rank = 13; rank > 5; rank--)
                    if ((rankMasks[highSuit] >> rank & 1) == 1) {
                        highestCard = rank;
                        break;
                    }
                return true;
            }
        return false;
    }

    // Looks for five consecutive ranks across all suits, highest first, then the ace-low straight.
    private static boolean checkStraight(short rankMasks[]) {
        combinedMask = (short) (rankMasks[0] | rankMasks[1] | rankMasks[2] | rankMasks[3]);
        for (int low = 8; low >= 0; low--)
            if ((combinedMask >> low & 0x1f) == 31) {
                straightTop = low + 4;
                return true;
            }
        if ((combinedMask & 0x100f) == 4111) {
            straightTop = 3;
            return true;
        } else {
            return false;
        }
    }

    // Finds ranks held in at least three suits and stores the highest in tripsRank.
    private static boolean detectFlush(short rankMasks[]) {
        int iAll = rankMasks[1] & rankMasks[0] & rankMasks[3] | rankMasks[1] & rankMasks[3] & rankMasks[2] | rankMasks[1] & rankMasks[0] & rankMasks[2] | rankMasks[0] & rankMasks[3] & rankMasks[2];
        if (iAll != 0) {
            tripsRank = highestBit(iAll);
            return true;
        }
        return false;
    }

    // Two pair: the top pair, the next pair and the best remaining kicker; -1 without a second pair.
    private static short evaluateTwoPair(short rankMasks[], int permRanks[], short permSuits[], int pairMask, int topPair) {
        short ret = -1;
        int pair2 = pairMask;
        int pair1 = topPair;
        if (pair1 != -1) {
            pair2 &= ~(1 << pair1);
            if (pair2 != 0) {
                pair2 = highestBit(pair2);
                int kicker = highestBit((rankMasks[1] | rankMasks[0] | rankMasks[3] | rankMasks[2]) & ~(1 << pair1) & ~(1 << pair2));
                permRanks[0] = pair1;
                permRanks[1] = pair1;
                permRanks[2] = pair2;
                permRanks[3] = pair2;
                permRanks[4] = kicker;
                if ((rankMasks[1] & 1 << pair1) == 0 && (rankMasks[0] & 1 << pair1) == 0) {
                    permSuits[0] = 3;
                    permSuits[1] = 2;
                } else if ((rankMasks[1] & 1 << pair1) == 0 && (rankMasks[3] & 1 << pair1) == 0) {
                    permSuits[0] = 0;
                    permSuits[1] = 2;
                } else if ((rankMasks[1] & 1 << pair1) == 0 && (rankMasks[2] & 1 << pair1) == 0) {
                    permSuits[0] = 0;
                    permSuits[1] = 3;
                } else if ((rankMasks[0] & 1 << pair1) == 0 && (rankMasks[3] & 1 << pair1) == 0) {
                    permSuits[0] = 1;
                    permSuits[1] = 2;
                } else if ((rankMasks[0] & 1 << pair1) == 0 && (rankMasks[2] & 1 << pair1) == 0) {
                    permSuits[0] = 1;
                    permSuits[1] = 3;
                } else {
                    permSuits[0] = 1;
                    permSuits[1] = 0;
                }
                if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[0] & 1 << pair2) == 0) {
                    permSuits[2] = 3;
                    permSuits[3] = 2;
                } else if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[3] & 1 << pair2) == 0) {
                    permSuits[2] = 0;
                    permSuits[3] = 2;
                } else if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[2] & 1 << pair2) == 0) {
                    permSuits[2] = 0;
                    permSuits[3] = 3;
                } else if ((rankMasks[0] & 1 << pair2) == 0 && (rankMasks[3] & 1 << pair2) == 0) {
                    permSuits[2] = 1;
                    permSuits[3] = 2;
                } else if ((rankMasks[0] & 1 << pair2) == 0 && (rankMasks[2] & 1 << pair2) == 0) {
                    permSuits[2] = 1;
                    permSuits[3] = 3;
                } else {
                    permSuits[2] = 1;
                    permSuits[3] = 0;
                }
                permSuits[4] = suitOfBit(rankMasks, kicker);
                ret = 3;
            }
        }
        return ret;
    }


  private static short evaluateOnePair(short[] rankMasks, int[] permRanks, short[] permSuits, int pairMask, int topPair)
  {
    int allRanks;
    int kicker1 = -1;
    int kicker2 = -1;
    int kicker3 = -1;

    // A pair rank of -1 means no pair was found; the caller gets -1 and permRanks and permSuits stay
    // untouched.
    if (topPair == -1)
      return -1;

    // Each rankMasks entry is a 13-bit rank mask for one suit, so OR-ing the four gives every rank
    // held in any suit. Bit 0 is the 2 and bit 12 the ace, matching cardNames.
    allRanks = rankMasks[1] | rankMasks[0] | rankMasks[3] | rankMasks[2];
    kicker1 = highestBit(allRanks & ~(1 << topPair));
    kicker2 = highestBit(allRanks & ~(1 << topPair) & ~(1 << kicker1));
    kicker3 = highestBit(allRanks & ~(1 << topPair) & ~(1 << kicker1) & ~(1 << kicker2));

    permRanks[0] = topPair;
    permRanks[1] = topPair;
    permRanks[2] = kicker1;
    permRanks[3] = kicker2;
    permRanks[4] = kicker3;

    // Les deux couleurs de la paire
    if (((rankMasks[1] & (1 << topPair)) == 0) && ((rankMasks[0] & (1 << topPair)) == 0))
    {
      permSuits[0] = 3;
      permSuits[1] = 2;
    }
    else if (((rankMasks[1] & (1 << topPair)) == 0) && ((rankMasks[3] & (1 << topPair)) == 0))
    {
      permSuits[0] = 0;
      permSuits[1] = 2;
    }
    else if (((rankMasks[1] & (1 << topPair)) == 0) && ((rankMasks[2] & (1 << topPair)) == 0))
    {
      permSuits[0] = 0;
      permSuits[1] = 3;
    }
    else if (((rankMasks[0] & (1 << topPair)) == 0) && ((rankMasks[3] & (1 << topPair)) == 0))
    {
      permSuits[0] = 1;
      permSuits[1] = 2;
    }
    else if (((rankMasks[0] & (1 << topPair)) == 0) && ((rankMasks[2] & (1 << topPair)) == 0))
    {
      permSuits[0] = 1;
      permSuits[1] = 3;
    }
    else
    {
      permSuits[0] = 1;
      permSuits[1] = 0;
    }

    permSuits[2] = suitOfBit(rankMasks, kicker1);
    permSuits[3] = suitOfBit(rankMasks, kicker2);
    permSuits[4] = suitOfBit(rankMasks, kicker3);
    
    // The value 2 is the category code for one pair; pairMask is not used.
    return 2;
  }

  private static int highestBit(int p_bits)
  {
    for (int l_bit = 12; l_bit >= 0; l_bit--)
    {
      if (((p_bits >> l_bit) & 1) == 1)
        return l_bit;
    }
    return -1;
  }

  private static short suitOfBit(short[] p_suits, int p_value)
  {
    if ((p_suits[1] & (1 << p_value)) != 0)
      return 1;
    else if ((p_suits[0] & (1 << p_value)) != 0)
      return 0;
    else if ((p_suits[3] & (1 << p_value)) != 0)
      return 3;
    else if ((p_suits[2] & (1 << p_value)) != 0)
      return 2;
      
    return -1;
  }

  private static boolean isStraight(int p_bits)
  {
    for (int l_i = 8; l_i >= 0; l_i--)
    {
      // On cherche 3 cartes parmi 5 valeurs consecutives
      if (((p_bits >> l_i) & 0x1C) == 0x1C) // 28
        return true;
      if (((p_bits >> l_i) & 0x1A) == 0x1A) // 26
        return true;
      if (((p_bits >> l_i) & 0x19) == 0x19) // 25
        return true;
      if (((p_bits >> l_i) & 0x16) == 0x16) // 22
        return true;
      if (((p_bits >> l_i) & 0x15) == 0x15) // 21
        return true;
      if (((p_bits >> l_i) & 0x13) == 0x13) // 19
        return true;
      if (((p_bits >> l_i) & 0x0E) == 0x0E) // 14
        return true;
      if (((p_bits >> l_i) & 0x0D) == 0x0D) // 13
        return true;
      if (((p_bits >> l_i) & 0x0B) == 0x0B) // 11
        return true;
      if (((p_bits >> l_i) & 0x07) == 0x07) // 7
        return true;
    }

    // L'As avec deux des quatre plus petites valeurs
    if ((p_bits & 4108) == 4108)
      return true;
    if ((p_bits & 4106) == 4106)
      return true;
    if ((p_bits & 4105) == 4105)
      return true;
    if ((p_bits & 4102) == 4102)
      return true;
    if ((p_bits & 4101) == 4101)
      return true;
    if ((p_bits & 4099) == 4099)
      return true;

    return false;
  }

  private static void clearMessage()
  {
    idleTicks = 0;
    bannerWidth = 128;
    messageX = 0;
    messageWidth = 0;
    messageHeight = 0;
    messageText = "";
  }

  private static void scrollMessage()
  {
    if (messageText.compareTo("") != 0)
    {
      if (messageX + messageWidth <= 0)
      {
        if (messageRepeats == false)
          messageText = "";
        else
          messageX = bannerWidth;
      }
      else
        messageX -= 4;

      if ((stopRepeatingMessage == false) || (messageRepeats == false))
        return;
      messageText = "";
      messageRepeats = false;
      stopRepeatingMessage = false;
    }
    else if ((keyState != 0) && ((keyState & 0x20000) == 0))
    {
      idleTicks += 1;
      return;
    }
    idleTicks = 0;
  }

  private static boolean drawMessage()
  {
    boolean l_ret = false;

    pushClip();

    if (messageText.compareTo("") != 0)
    {
      // Clipping to bannerWidth - 4 by the text height keeps the scrolling image inside the
      // banner strip. pushClip and popClip bracket this so the caller's clip survives.
      setClipRect(0, 0, bannerWidth - 4, messageHeight);
      graphics.setColor(0xFF481C1C);
      graphics.fillRect(0, 0, 150, 10);
      if (messageFixed == true)
        graphics.drawImage(tableImage, 4, 0, 0);
      else
        graphics.drawImage(tableImage, messageX, 0, 0);
      l_ret = true;
    }

    if ((stopRepeatingMessage == true) && (messageRepeats == true))
    {
      setMessageFlags(false, false);
      l_ret = true;
    }

    popClip();
    return l_ret;
  }

  private static void showMessage(String p_text, boolean p_repeats, boolean p_fixed)
  {
    if (p_text.compareTo(messageText) != 0)
    {
      int l_color = graphics.getColor();
      messageText = p_text;
      messageRepeats = p_repeats;
      messageFixed = p_fixed;
      stopRepeatingMessage = false;
      messageX = bannerWidth;
      measureMessage();
      screenGraphics.setColor(0xFF481C1C);
      screenGraphics.fillRect(0, 0, 550, 10);
      Graphics l_g = graphics;
      graphics = screenGraphics;
      smallFont.scrollOffset = messageScrollOffset;
      smallFont.drawString(messageText, 0, 0, Graphics.LEFT);
      graphics = l_g;
      graphics.setColor(l_color);
    }
  }

  private static void measureMessage()
  {
    if (messageText.compareTo("") != 0)
    {
      smallFont.setText(messageText);
      messageWidth = Sprite.textWidth;
      messageHeight = Sprite.textHeight;
    }
  }

  private void setupTable(int p_nbPlayers)
  {
    // The arrays below are sized to playerCount, while stacksBeforePayout, boardRanks and playerScores
    // are fixed at 5; more than 5 players would overrun them.
    playerCount = (byte)p_nbPlayers;
    dealerSeat = 0;
    accumulatedBet = 0;
    currentBet = 0;
    splitPot = false;
    bigBlind = 0;
    smallBlind = 0;
    winnerIndex = 0;
    for (int l_i = 0; l_i < 5; l_i++)
      stacksBeforePayout[l_i] = 0;
    for (int l_i = 0; l_i < playerCount; l_i++)
      playerScores[l_i] = 0;
    payoutPot = 0;
    for (int l_i = 0; l_i < 4; l_i++)
      dealtCards[l_i] = 0;
    players = new PokerPlayer[playerCount];
    handRecords = new Record[playerCount];
    for (int l_i = 0; l_i < p_nbPlayers; l_i++)
    {
      players[l_i] = null;
      handRecords[l_i] = new Record();
    }
    cardNames[0] = "2";
    cardNames[1] = "3";
    cardNames[2] = "4";
    cardNames[3] = "5";
    cardNames[4] = "6";
    cardNames[5] = "7";
    cardNames[6] = "8";
    cardNames[7] = "9";
    cardNames[8] = "10";
    cardNames[9] = "J";
    cardNames[10] = "Q";
    cardNames[11] = "K";
    cardNames[12] = "A";
  }

  private static byte seatPlayer(PokerPlayer p_player)
  {
    for (int l_p = 0; l_p < playerCount; l_p++)
    {
      if (players[l_p] == null)
      {
        players[l_p] = p_player;
        return (byte)l_p;
      }
    }
    return -1;
  }

  private static boolean removePlayer(int p_seat)
  {
    if (p_seat >= playerCount)
      return false;
    players[p_seat] = null;
    return true;
  }

  private static void advanceTurn()
  {
    int l_lastPlayer = dealerSeat;
    int l_player = 0;
    boolean l_stepped = false;

    if (dealerSeat == playerCount - 1)
    {
      l_player = 0;
      l_stepped = true;
    }
    else
    {
      l_player = dealerSeat;
      l_stepped = false;
    }

    do
    {
      if (l_stepped == false)
      {
        dealerSeat = (byte)++l_player;
        l_stepped = true;
      }
      else
      {
        dealerSeat = (byte)l_player;
        if ((players[dealerSeat].folded == true) || (players[dealerSeat].allIn == true) || (players[dealerSeat].chips == 0))
        {
          // If the loop wraps back to the starting seat with nobody able to act, dealerSeat is
          // left on that seat. A seat that is folded, all-in or has no chips is skipped.
          if (l_lastPlayer == dealerSeat) // Plus personne de disponible
            return;
          if (dealerSeat == playerCount - 1)
          {
            l_player = 0;
            l_stepped = true;
            continue;
          }
          else
          {
            l_player = dealerSeat;
            l_stepped = false;
            continue;
          }
        }
        else // C'est le tour de ce joueur
          return;
      }
    }
    while (true);
  }

  private void clearBoard()
  {
    int l_i;

    for (l_i = 0; l_i < 4; l_i++)
      dealtCards[l_i] = 0;
    for (l_i = 0; l_i < 5; l_i++)
    {
      boardRanks[l_i] = -1;
      boardSuits[l_i] = -1;
    }
    for (l_i = 0; l_i < playerCount; l_i++)
    {
      handRecords[l_i].player = -1;
      handRecords[l_i].category = -1;
      handRecords[l_i].ranks = null;
    }
  }

  private static void computeCallAmount()
  {
    accumulatedBet = players[smallBlindSeat].blindCost(smallBlind);
    accumulatedBet += players[bigBlindSeat].blindCost(bigBlind);
    currentBet = bigBlind;
  }

  private int drawCard()
  {
    int l_color = 0;
    int l_value = 0;
    do
    {
      // Draws are repeated until an unused suit and rank pair comes up. The loop never ends if all
      // 52 cards are already marked in dealtCards.
      l_color = (Math.abs(PokerCanvas.random.nextInt())) % 4;
      l_value = (Math.abs(PokerCanvas.random.nextInt())) % 13;
    }
    while ((((dealtCards[l_color] >> l_value) & 1) != 0));
    
    this.dealtCards[l_color] = (short)(this.dealtCards[l_color] | 1 << l_value);

    return (l_value | (l_color << 4));
  } // drawCard

  private void dealHoleCards()
  {
    int l_card, l_p, l_pos;
    for (l_card = 0; l_card < 2; l_card++)
    {
      // Dealing starts left of seat dealerSeat, one card per round to each seat still in, over
      // two rounds.
      l_pos = dealerSeat + 1;
      for (l_p = 0; l_p < playerCount; l_p++)
      {
        if (l_pos == playerCount)
          l_pos = 0;
        if (players[l_pos].folded == false)
          players[l_pos].dealCard(drawCard(), l_card);
        l_pos++;
      }
    }
  }

  private void dealFlop()
  {
    for (int l_flop = 0; l_flop < 3; l_flop++)
    {
      int l_card = drawCard();
      boardRanks[l_flop] = l_card & 0xF;
      boardSuits[l_flop] = (short)((l_card >> 4) & 3);
      for (int l_p = 0; l_p < playerCount; l_p++)
      {
        players[l_p].dealCard(l_card, l_flop + 3);
        players[l_p].cardsHeld = 0;
      }
    }
  }

  private void dealTurn()
  {
    int l_card = drawCard();
    boardRanks[3] = l_card & 0xF;
    boardSuits[3] = (short)((l_card >> 4) & 3);
    for (int l_p = 0; l_p < playerCount; l_p++)
      players[l_p].dealCard(l_card, 6);
  }

  private void dealRiver()
  {
    int l_card = drawCard();
    boardRanks[4] = l_card & 0xF;
    boardSuits[4] = (short)((l_card >> 4) & 3);
    for (int l_p = 0; l_p < playerCount; l_p++)
      players[l_p].dealCard(l_card, 7);
  }

  private void dealMissingCards()
  {
    for (int l_cntr = 0; l_cntr < 5; l_cntr++)
    {
      if (boardRanks[l_cntr] == -1)
      {
        int l_card = drawCard();
        boardRanks[l_cntr] = l_card & 0xF;
        boardSuits[l_cntr] = (short)((l_card >> 4) & 3);
        players[0].dealCard(l_card, l_cntr + 3);
        players[1].dealCard(l_card, l_cntr + 3);
      }
   }
  }


  private void showdown()
  {
    boolean
      l_tie = false;
    int
      l_outeri,
      l_innerj;
    Record l_rec = null;
    String
      l_text = "";

    for (int l_i = 0; l_i < playerCount; l_i++)
    {
      handRecords[l_i].player = (byte)l_i;
      handRecords[l_i].category = players[l_i].handRank;
      handRecords[l_i].ranks = players[l_i].cards;
    }
    l_outeri = 0;
    while (l_outeri < playerCount - 1)
    {
      l_innerj = 0;
      while (l_innerj < playerCount - l_outeri - 1)
      {
        l_rec = compareHands(handRecords[l_innerj], handRecords[l_innerj+1]);
        if (l_rec == null)
          l_tie = true;
        else if (l_rec.player != handRecords[l_innerj].player)
        {
          handRecords[l_innerj+1] = handRecords[l_innerj];
          handRecords[l_innerj] = l_rec;
        }
        l_innerj += 1;
      }
      l_outeri += 1;
   }

   splitPot = false;
   winnerIndex = -1;
   if (l_tie == true)
   {
     if (compareHands(handRecords[0], handRecords[1]) == null)
       splitPot = true;
   }
   winnerIndex = handRecords[0].player;

   // On compte jusqu'a 2 joueurs ni couches ni a tapis
   int l_contestantsCount = 0;
   // Stops once a second seat is found that is neither folded nor all-in.
   for (int l_p = 0; (l_p < playerCount) && ((players[l_p].folded == true) || (players[l_p].allIn == true) || (++l_contestantsCount != 2)); l_p++);
   if (l_contestantsCount < 2)
     return;

   PokerPlayer l_winner = players[handRecords[0].player];
   String
     l_template = getString(splitPot ? 242 : ((winnerIndex == playerIndex) ? 238 : 239)),
     l_handText = describeHand(l_winner.handRank, l_winner);
   int l_rnd;
   switch (l_winner.handRank)
   {
     case 1:
       if (splitPot == true)
         l_text = getString(263) + l_handText;
       else
         l_text = formatMessage(l_template, getString(263), l_handText, "", "");
       break;
     case 2:
       l_text = formatMessage(l_template, getString(262), l_handText, "", "");
       break;
     case 3:
       l_text = formatMessage(l_template, getString(261), l_handText, "", "");
       break;
     case 4:
       l_rnd = Math.abs(random.nextInt()) & 3;
       l_text = formatMessage(l_template, getString(((l_rnd == 0) || (l_rnd == 1)) ? 258 : ((l_rnd == 2) ? 259 : 260)), l_handText, "", "");
       break;
     case 5:
       l_text = formatMessage(l_template, getString(257), l_handText, "", "");
       break;
    case 6:
      l_text = formatMessage(l_template, getString(256), l_handText, "", "");
      break;
    case 7:
      l_rnd = Math.abs(random.nextInt()) & 1;
      l_text = formatMessage(l_template, getString((l_rnd != 0) ? 254 : 255), l_handText, "", "");
      break;
    case 8:
      l_text = formatMessage(l_template, getString(253), l_handText, "", "");
      break;
    case 9:
      if (l_winner.cards[0] == 12) // 12 : As
        l_text = formatMessage(l_template, getString(251), "", "", "");
      else
        l_text = formatMessage(l_template, getString(252), l_handText, "", "");
      break;
     }
     messageScrollOffset = 0;
     showMessage(l_text, false, false);
  }

  private static void distributePot()
  {
    int
      l_i,
      l_j,
      l_k,
      l_nbWinners;
    
    for (l_i = 0; l_i < playerCount; l_i++)
      stacksBeforePayout[handRecords[l_i].player] = players[handRecords[l_i].player].chips;
    for (l_i = 0; l_i < playerCount; l_i++)
    {
      if (accumulatedBet == 0)
        break;
      players[handRecords[l_i].player].commitChips(players[handRecords[l_i].player].bet);
      accumulatedBet -= players[handRecords[l_i].player].bet;
      l_nbWinners = 1;
      for (l_j = l_i + 1; l_j < playerCount; l_j++)
      {
        if (compareHands(handRecords[l_j], handRecords[l_i]) == null)
          l_nbWinners += 1;
      }
      for (l_j = l_i + l_nbWinners; l_j < playerCount; l_j++)
      {
        {
          int
            l_share,
            l_cap = players[handRecords[l_j].player].bet;
          for (l_k = 0; l_k < l_nbWinners; l_k++)
          {
            l_share = l_cap;
            if (l_share > players[handRecords[(l_i + l_k)].player].bet)
              l_share = players[handRecords[(l_i + l_k)].player].bet;
            l_share = l_share / l_nbWinners;
            players[handRecords[(l_i + l_k)].player].commitChips(l_share);
            accumulatedBet -= l_share;
            players[handRecords[l_j].player].bet -= l_share;
          }
        }
      }
      if (l_i == playerCount - 1)
      {
        if (players[handRecords[l_i].player].bet != 0)
          players[handRecords[l_i].player].commitChips(players[handRecords[l_i].player].bet);
      }
      players[handRecords[l_i].player].bet = 0;
      playerScores[handRecords[l_i].player] = players[handRecords[l_i].player].chips - stacksBeforePayout[handRecords[l_i].player];
      payoutPot += playerScores[handRecords[l_i].player];
    }
  }

  private static int maxChips()
  {
    int
      l_i,
      l_chips,
      l_big = players[0].chips;
    for (l_i = 1; l_i < playerCount; l_i++)
    {
      if ((l_chips = players[l_i].chips) > l_big)
        l_big = l_chips;
     }
     return l_big;
  }

  private static int coinFlip()
  {
    if (getString(0).compareTo("VOUS") == 0)
      return 1;
    return (Math.abs(PokerCanvas.random.nextInt())) & 1;
  }


    /**
     * Builds the spoken text for a hand category given by category, using the ranks in pl.cards;
     * codes outside 1 to 9 give an empty string.
     * Each branch picks a plain or a named-rank phrasing by coinFlip(); the named forms cover A,
     * K, Q, J, 8 and 2, and every other rank falls back to formatMessage on string 264.
     */
    private static String describeHand(int category, PokerPlayer pl) {
        switch (category) {
            case 1:
                return cardNames[pl.cards[0]];
            case 2: {
                String text;
                if (coinFlip() != 0) {
                    text = cardNames[pl.cards[0]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[0]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[0]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[0]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[0]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[0]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                } else {
                    text = formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                }
                return text;
            }
            case 3: {
                StringBuffer text;
                String lowPart;
                if (coinFlip() != 0) {
                    String highName = cardNames[pl.cards[0]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[0]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[0]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[0]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[0]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[0]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                    String lowName = cardNames[pl.cards[2]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[2]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[2]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[2]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[2]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[2]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[2]], "", "", "");
                    text = new StringBuffer().append(highName).append(getString(359));
                    lowPart = lowName;
                } else {
                    text = new StringBuffer().append(formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "")).append(getString(359));
                    lowPart = formatMessage(getString(264), cardNames[pl.cards[2]], "", "", "");
                }
                return text.append(lowPart).toString();
            }
            case 4: {
                String text;
                if (coinFlip() != 0) {
                    text = cardNames[pl.cards[0]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[0]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[0]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[0]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[0]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[0]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                } else {
                    text = formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                }
                return text;
            }
            case 5:
                return new StringBuffer().append(cardNames[pl.cards[0]]).append(getString(357)).append(cardNames[pl.cards[4]]).toString();
            case 6:
                return new StringBuffer().append(cardNames[pl.cards[0]]).append(getString(358)).toString();
            case 7: {
                String joiner = getString((Math.abs(random.nextInt()) & 1) != 0 ? 355 : 356);
                StringBuffer text;
                String lowPart;
                if (coinFlip() != 0) {
                    String highName = cardNames[pl.cards[0]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[0]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[0]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[0]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[0]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[0]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                    String lowName = cardNames[pl.cards[3]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[3]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[3]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[3]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[3]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[3]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[3]], "", "", "");
                    text = new StringBuffer().append(highName).append(" ").append(joiner).append(" ");
                    lowPart = lowName;
                } else {
                    text = new StringBuffer().append(formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "")).append(joiner);
                    lowPart = formatMessage(getString(264), cardNames[pl.cards[3]], "", "", "");
                }
                return text.append(lowPart).toString();
            }
            case 8: {
                String text;
                if (coinFlip() != 0) {
                    text = cardNames[pl.cards[0]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[0]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[0]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[0]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[0]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[0]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                } else {
                    text = formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                }
                return text;
            }
            case 9:
                return new StringBuffer().append(cardNames[pl.cards[0]]).append(getString(357)).append(cardNames[pl.cards[4]]).toString();
            default:
                return "";
        }
    }

    private static void loadMusic() {
        loadResource("/MidnightPoker/3");
        for (int loadIndex = 0; loadIndex < 13; loadIndex++) {
            try {
                // getResourceBytes(loadIndex) must be read between loadResource and
                // unloadResource, so the bundle has to stay loaded for the whole loop.
                midiPlayers[loadIndex] = Manager.createPlayer(new ByteArrayInputStream(getResourceBytes(loadIndex)), "audio/midi");
                midiPlayers[loadIndex].realize();
            } catch (Exception e) {
            }
        }
        unloadResource();
    }

    private static void stopMusic() {
        if (currentSound != -1)
            if (currentSound != 5)
                if (midiPlayers != null)
                    for (int i = 0; i < 13; i++) {
                        if (midiPlayers[i] != null)
                            try {
                                // 400 = Player.STARTED
                                if (midiPlayers[i].getState() == 400) {
                                    midiPlayers[i].stop();
                                    midiPlayers[i].setMediaTime(0L);
                                }
                            } catch (MediaException mediaExc) {
                            }
                    }
    }

    /**
     * Only plays while playSounds is true and once 3000 ms have passed since introStart; any
     * earlier request is dropped without touching currentSound.
     */
    private static void playMusic(int id) {
        if (!playSounds)
            return;
        if (System.currentTimeMillis() - introStart < 3000L)
            return;
        if (id < 13)
            currentSound = id;

        if (midiPlayers[id] != null)
            try {
                midiPlayers[id].start();
            } catch (Exception e) {
            }
    }

    // Replaces "\NN" codes found in accentChars; "\\" stands for a backslash
    private static String expandEscapes(String t) {
        StringBuffer out = new StringBuffer();
        int len = t.length();
        for (int i = 0; i < len; i++) {
            char ch = t.charAt(i);
            char ch2 = '?';
            boolean isReplaced = false;
            boolean hasSecondDigit = false;
            boolean isEscape = false;
            if (ch == '\\' && i < len - 1) {
                isEscape = true;
                ch = t.charAt(++i);
                if (ch == '\\')
                    isEscape = false;
                else if (ch >= '0' && ch <= '9' && i < len - 1) {
                    hasSecondDigit = true;
                    ch2 = t.charAt(++i);
                    String replaced;
                    if (ch2 >= '0' && ch2 <= '9'
                            && (replaced = (String) accentChars.get(new StringBuffer().append(ch).append(ch2).toString())) != null) {
                        out.append(replaced);
                        isReplaced = true;
                    }
                }
            }
            if (!isReplaced) {
                if (isEscape)
                    out.append('\\');
                out.append(ch);
                if (hasSecondDigit)
                    out.append(ch2);
            }
        }
        return out.toString();
    }

    private static void fillBackground(Graphics g, int color, int targetX, int targetY, int w, int h) {
        pushClip();
        int[] rgbData = new int[128];
        for (int i = 0; i < rgbData.length; i++)
            rgbData[i] = color;

        setClipRect(targetX, targetY, w, h);
        // The row goes through an image: MicroEmulator writes drawRGB pixels with neither the clip
        // nor the alpha.
        Image row = Image.createRGBImage(rgbData, 128, 1, true);
        for (int i = 0; i < 160; i++)
            g.drawImage(row, 0, i, Graphics.TOP | Graphics.LEFT);
        popClip();
    }

    /**
     * Clears the static references so they can be garbage collected.
     */
    public static void releaseResources() {
        // The arrays and objects created with the class stay, since a second start uses them.
        tableImage = null; screenGraphics = null; cardSprite = null; introSprite = null;
        cardRenderer = null; leftSprite = null; graphics = null;
        cardSheetBlack = null;
        chunkOffsets = null; chunkData = null; stringData = null; stringEnds = null;
        currentPlayer = null; statusText = null;
        handFlags = null; potLabel = null; currentMessage = null;
        cardBackSprite = null; hudSprite = null; tableBackground = null; cardFaceSprite = null;
        markerSprite = null; suitSprite = null; rankSprite = null; giftBox = null;
        dealerSprite = null; boardDealTrack = null;
        potTrack = null; indexArray = null;
        box = null; replayMassage = null; rank = null; emptyText2 = null;
        clipStack2 = null; emptyImg = null; entryMove = null; uiImage2 = null;
        uiGraphics2 = null; cardRequests = null;
        cardImageData = null; clipStack3 = null; players = null;
        // The music players are closed, which also stops a track still playing; the next start
        // loads them again.
        for (int i = 0; i < 13; i++)
            if (midiPlayers[i] != null) {
                try {
                    midiPlayers[i].close();
                } catch (Exception e) {
                }
                midiPlayers[i] = null;
            }
        System.gc();
    }


    private static void startHand() {
        // blinds grow every ten hands
        int level = currentPlayer.handsPlayed / 10 + 1;
        int oldSmallBlind = smallBlind;
        bigBlind = 20 * level;
        smallBlind = 10 * level;
        raise_amount = bigBlind;
        if (oldSmallBlind < smallBlind) {
            String text;
            String arg1;
            String arg2;
            String arg3;
            if (currentPlayer.handsPlayed == 0) {
                text = getString(273);
                arg1 = "" + smallBlind;
                arg2 = "" + bigBlind;
                arg3 = "";
            } else {
                text = getString(272);
                arg1 = "" + currentPlayer.handsPlayed;
                arg2 = "" + smallBlind;
                arg3 = "" + bigBlind;
            }
            showMessage(formatMessage(text, arg1, arg2, arg3, ""), false, false);
        }
        // When a level notice is queued, the hand is deferred. State 7 is set and the message is
        // parked in footerText, and nothing below runs, so no chips or seats are reset yet.
        if (ready && endOfTurn) {
            stateAfterIntro = 2;
            setPendingState(7);
            footerText = formatMessage(getString(103), "" + smallBlind, "" + bigBlind, "", "");
            return;
        }
        endOfTurn = false;
        showdownDone = false;
        bonusActive = false;
        dealing = false;
        skipAnimations = false;
        humanFolded = false;
        cursorRow = 1;
        for (int i = 0; i < seatFlags.length; i++) {
            seatFlags[i] = false;
        }
        int activeCount = 0;
        for (int i = 0; i < playerCount; i++) {
            if (!players[i].eliminated) {
                players[i].folded = false;
                players[i].roundBet = 0;
                players[i].betAmount = 0;
                players[i].bet = 0;
                activeCount++;
            }
        }
        betSelection = smallBlind;
        inputTime = 0L;
        advanceTurn();
        // small blind: next seat still in the game after the dealer, or the dealer when heads-up
        if (activeCount != 2) {
            byte seat = dealerSeat;
            do {
                seat = seat == playerCount - 1 ? 0 : (byte) (seat + 1);
                smallBlindSeat = seat;
            } while (players[smallBlindSeat].eliminated);
        } else {
            smallBlindSeat = dealerSeat;
        }
        // big blind: next seat still in the game after the small blind
        byte nextSeat = smallBlindSeat;
        do {
            nextSeat = nextSeat == playerCount - 1 ? 0 : (byte) (nextSeat + 1);
            bigBlindSeat = nextSeat;
        } while (players[bigBlindSeat].eliminated);
        // raiserSeat is set to the big blind only for the duration of selectSeat and is cleared
        // right after. Betting therefore starts with no recorded raiser, and the first acting
        // human sets it.
        raiserSeat = bigBlindSeat;
        selectSeat(bigBlindSeat);
        raiserSeat = -1;
        lastAction = 0;
        needsRedraw = true;
        chosenAction = 0;
        actionOptions = 0;
        // The banner of the first round.
        titleFont.setText(getString(roundNameIds[0]));
        slideX = -Sprite.textWidth;
        setPendingState(3);
        players[playerIndex].lastStrength = players[playerIndex].strength;
        round = 1;
        bettingRound = 0;
        players[playerIndex].handsDealt++;
        players[playerIndex].handsPlayed++;
        messageText = "";
    }

    private void resolveBetting() {
        if (subStateFrames == 1) {
            applyPendingState();
            if (round != 1) {
                raise_amount = 0;
            }
            potShare = 0;
            winShown = false;
            confirmPending = false;
        }
        int remaining = playerCount;
        for (int i = 0; i < playerCount; i++) {
            if (players[i].eliminated || players[i].folded || players[i].chips == 0) {
                remaining--;
            }
        }
        if ((!boardDealTrack.active || skipAnimations || round == 1)
                && (round == 1 || remaining <= 1 || skipAnimations || slideX >= 128 + Sprite.textWidth + 20)) {
            for (int i = 0; i < 5; i++) {
                seatSteps[i] = 0;
            }
            if (round != 1) {
                players[playerIndex].collectBets();
                players[playerIndex].resetBets();
            } else {
                players[playerIndex].evaluateRound((short) round);
                players[playerIndex].strength = PokerPlayer.toStrength(PokerPlayer.evaluateCards(players[playerIndex].cards, 102400));
            }
            if (round == 1) {
                if (checkStartingHand(playerIndex)) {
                    titleFont.setText(bonusText);
                    slideX = -Sprite.textWidth;
                    setPendingState(10);
                    confirmPending = false;
                } else {
                    setPendingState(4);
                }
            } else {
                setPendingState(4);
            }
            dealing = false;
            turnStarted = true;
            turnPhase = 1;
        }
        if ((!boardDealTrack.active || skipAnimations || round == 1)
                && (round == 1 || remaining <= 1 || skipAnimations || slideX >= 128 + Sprite.textWidth)) {
            switch (round) {
                case 1:
                    bettingRound = 1;
                    break;
                case 2:
                    bettingRound = 2;
                    break;
                case 3:
                    bettingRound = 3;
                    break;
                case 4:
                    bettingRound = 4;
                    break;
                default:
                    break;
            }
            if (remaining <= 1 && bettingRound != 1) {
                titleFont.setText(getString(roundNameIds[round - 1]));
                slideX = -Sprite.textWidth;
                setPendingState(3);
                players[playerIndex].lastStrength = players[playerIndex].strength;
                animPos[0] = 45;
                animPos[1] = 23;
                if (bettingRound == 1) {
                    round = 2;
                    if (!skipAnimations) {
                        boardDealTrack.start(3, animPos);
                    }
                } else if (bettingRound == 2) {
                    round = 3;
                    if (!skipAnimations) {
                        boardDealTrack.start(4, animPos);
                    }
                } else if (bettingRound == 3) {
                    round = 4;
                    if (!skipAnimations) {
                        boardDealTrack.start(5, animPos);
                    }
                } else {
                    chosenAction = 0;
                    lastAction = 0;
                    choiceCursor = 0;
                    showdown = true;
                    setPendingState(5);
                }
            }
        }
        if (!skipAnimations) {
            // slide the round banner in, pause in the middle, then slide it out
            int offset;
            // The banner moves 8 pixels per frame up to 64, pauses there with effect 5, then moves
            // on. It stops once it is 20 pixels past 128 plus the banner width, where the wait
            // above ends. With one or fewer seats able to act, it is pinned at 64.
            if (remaining > 1) {
                if (confirmPending) {
                    titleFont.setText(getString(roundNameIds[round - 1]));
                    if (slideX >= 128 + Sprite.textWidth + 20) {
                        return;
                    }
                    offset = slideX + 8;
                } else {
                    if (slideX >= 64) {
                        slideX = 64;
                        setDelay(5);
                        confirmPending = true;
                        return;
                    }
                    if (slideX >= 64) {
                        return;
                    }
                    offset = slideX + 8;
                }
            } else {
                offset = 64;
            }
            slideX = offset;
        }
    }

    private void updateTurn() {
        if (!skipAnimations) {
            if (seatSteps[activeIndex] == 0) {
                highlightSeat = true;
                seatSteps[activeIndex]++;
                return;
            }
            if (seatSteps[activeIndex] == 1) {
                highlightSeat = false;
                if (players[activeIndex].computer && !players[activeIndex].eliminated && !players[activeIndex].folded) {
                    players[activeIndex].evaluateRound((short) round);
                }
                seatSteps[activeIndex]++;
            }
        }
        if (activeIndex == raiserSeat && turnPhase == 1) {
            if (!skipAnimations) {
                smallFont.setText(potLabel);
                animPos[0] = 125 - Sprite.textWidth - 5;
                animPos[1] = 13;
                potTrack.start(0, animPos);
            }
            chosenAction = 0;
            lastAction = 0;
            actionOptions = 0;
            choiceCursor = 0;
            for (int i = 0; i < playerCount; i++) {
                players[i].betAmount = 0;
                players[i].roundBet = 0;
            }
            titleFont.setText(getString(roundNameIds[round - 1]));
            slideX = -Sprite.textWidth;
            setPendingState(3);
            players[playerIndex].lastStrength = players[playerIndex].strength;
            if (!skipAnimations) {
                animPos[0] = 45;
                animPos[1] = 23;
            }
            if (bettingRound == 1) {
                round = 2;
                if (!skipAnimations) {
                    boardDealTrack.start(3, animPos);
                }
            } else if (bettingRound == 2) {
                round = 3;
                if (!skipAnimations) {
                    boardDealTrack.start(4, animPos);
                }
            } else if (bettingRound == 3) {
                round = 4;
                if (!skipAnimations) {
                    boardDealTrack.start(5, animPos);
                }
            } else {
                showdown = true;
                handFinished = true;
                setPendingState(5);
            }
            if (gameMode == 3) {
                playMusic(3);
            }
            // As in startHand, raiserSeat is set only while selectSeat runs. The next round opens
            // from the dealer with no raiser and a current bet of 0.
            raiserSeat = dealerSeat;
            selectSeat(dealerSeat);
            raiserSeat = -1;
            currentBet = 0;
            return;
        }
        if (activeIndex == playerIndex && keyState != 0 && (keyState & 0x20000) == 0) {
            lastHintTime = System.currentTimeMillis();
            resetHint();
        }
        if (activeIndex == playerIndex && hintCount < 1 && round > 1) {
            PokerPlayer player = players[playerIndex];
            player.evaluateHand();
            String playerHand = describeHand(player.handRank, player);
            String msg = getString(250) + getString(handNameIds[player.handRank - 1]) + playerHand;
            if (messageText.compareTo(msg) != 0) {
                showMessage(msg, false, false);
            }
        }
        if (activeIndex == playerIndex && System.currentTimeMillis() - lastHintTime > 5000L) {
            playMusic(0);
            lastHintTime = System.currentTimeMillis();
            hintCount++;
        }
        turn: switch (bettingRound) {
            case 1:
                switch (turnPhase) {
                    case 1:
                        if (turnStarted) {
                            int brokeCount = 0;
                            for (int i = 0; i < playerCount; i++) {
                                if (i != activeIndex && players[i].chips == 0) {
                                    brokeCount++;
                                }
                            }
                            int options;
                            if (activeIndex != bigBlindSeat) {
                                options = brokeCount != playerCount - 1
                                        && currentBet - players[activeIndex].roundBet < players[activeIndex].chips ? 3 : 4;
                            } else if (currentBet == bigBlind) {
                                options = brokeCount != playerCount - 1
                                        && currentBet - players[activeIndex].roundBet < players[activeIndex].chips ? 2 : 16;
                            } else {
                                options = brokeCount != playerCount - 1 && currentBet < players[activeIndex].chips ? 3 : 4;
                            }
                            actionOptions = options;
                            // The human is shown the amount to call unless there is nothing to call.
                            if (activeIndex == playerIndex && (actionOptions != 2 && actionOptions != 1)) {
                                showMessage(formatMessage(getString(236), "" + (currentBet - players[playerIndex].roundBet),
                                        "", "", ""), true, false);
                            }
                            turnStarted = false;
                            break turn;
                        }
                        if (messageText.compareTo("") == 0 && activeIndex == playerIndex
                                && (actionOptions != 2 && actionOptions != 1)) {
                            showMessage(formatMessage(getString(236), "" + (currentBet - players[playerIndex].roundBet), "",
                                    "", ""), true, false);
                        }
                        if (!players[activeIndex].computer && !players[activeIndex].autoPlay) {
                            if (keyState != 0 && (keyState & 0x20000) == 0) {
                                updateSelection();
                                if (chosenAction != 5 && chosenAction != 2) {
                                    if (chosenAction == 3 || chosenAction == 4 || chosenAction == 1) {
                                        // The first seat to act in a round becomes raiserSeat,
                                        // which is how updateTurn detects that action has come
                                        // back around.
                                        if (raiserSeat == -1) {
                                            raiserSeat = activeIndex;
                                        }
                                        players[activeIndex].decisions++;
                                        selectSeat(activeIndex);
                                        if (activeIndex != raiserSeat) {
                                            setPendingState(4);
                                        }
                                        turnStarted = true;
                                        needsRedraw = true;
                                    }
                                    if (chosenAction != 3 && chosenAction != 4) {
                                        if (chosenAction == 1) {
                                            int inHand = 0;
                                            for (int i = 0; i < playerCount; i++) {
                                                if (!players[i].eliminated && !players[i].folded) {
                                                    inHand++;
                                                }
                                            }
                                            if (inHand == 1) {
                                                humanFolded = players[playerIndex].folded;
                                                handFinished = true;
                                                setPendingState(5);
                                                return;
                                            }
                                            lastAction = chosenAction;
                                            chosenAction = 0;
                                            turnPhase = 1;
                                            getString(15);
                                            players[playerIndex].folds++;
                                            players[playerIndex].roundFolds[round]++;
                                            showMessage(getString(249), true, false);
                                            break turn;
                                        }
                                        break;
                                    }
                                    getString(chosenAction == 3 ? 14 : 16);
                                    if (chosenAction == 3) {
                                        players[playerIndex].checks++;
                                    } else {
                                        players[playerIndex].calls++;
                                    }
                                    lastAction = chosenAction;
                                    chosenAction = 0;
                                    turnPhase = 1;
                                    break turn;
                                }
                                int textId;
                                if (chosenAction == 2) {
                                    PokerPlayer player;
                                    int amount;
                                    if (bettingRound != 1 && bettingRound != 2) {
                                        player = players[activeIndex];
                                        amount = bigBlind << 1;
                                    } else {
                                        player = players[activeIndex];
                                        amount = bigBlind;
                                    }
                                    player.betAmount = amount;
                                    textId = 17;
                                } else {
                                    players[activeIndex].betAmount = currentBet + raise_amount;
                                    textId = 18;
                                }
                                getString(textId);
                                if (players[activeIndex].betAmount > players[activeIndex].chips) {
                                    players[activeIndex].betAmount = players[activeIndex].chips;
                                }
                                turnPhase = 2;
                                showMessage(getString(243), true, false);
                                messageX = 0;
                                turnStarted = true;
                                needsRedraw = true;
                                break turn;
                            }
                            break;
                        }
                        // A computer seat chooses its action through chooseAiAction. Human seats
                        // under auto-play fall through here with whatever chosenAction already
                        // holds.
                        if (players[activeIndex].computer) {
                            chooseAiAction(1);
                        }
                        if (chosenAction != 5 && chosenAction != 2) {
                            animPos[0] = badgeXs[activeSeat];
                            animPos[1] = badgeYs[activeSeat];
                            if (chosenAction != 3 && chosenAction != 4) {
                                if (chosenAction == 1) {
                                    if (!skipAnimations) {
                                        animators[activeSeat].start(0, animPos);
                                    }
                                    maybeStartTableTalk();
                                    setPendingState(6);
                                    needsRedraw = true;
                                    break turn;
                                }
                                break;
                            }
                            if (chosenAction == 3) {
                                if (!skipAnimations) {
                                    animators[activeSeat].start(1, animPos);
                                }
                            } else if (!skipAnimations) {
                                animators[activeSeat].start(2, animPos);
                            }
                            maybeStartTableTalk();
                            setPendingState(6);
                            needsRedraw = true;
                            break turn;
                        }
                        turnPhase = 2;
                        turnStarted = true;
                        break turn;
                    case 2:
                        if (turnStarted) {
                            cursorRow = 1;
                            actionOptions = 5;
                            turnStarted = false;
                            break turn;
                        }
                        if (!players[activeIndex].computer && !players[activeIndex].autoPlay) {
                            if (raiseDelay) {
                                if (System.currentTimeMillis() - raiseDelayStart >= 200L) {
                                    players[activeIndex].betAmount = currentBet + raise_amount;
                                    raiseDelay = false;
                                    break turn;
                                }
                                break;
                            }
                            if (messageText.compareTo("") == 0) {
                                showMessage(getString(243), true, false);
                                messageX = 0;
                            }
                            if (keyState != 0 && (keyState & 0x20000) == 0) {
                                handleAmountInput();
                                break turn;
                            }
                            inputTime = 0L;
                            betSelection = smallBlind;
                            break;
                        }
                        if (players[activeIndex].betAmount != currentBet) {
                            animPos[0] = badgeXs[activeSeat];
                            animPos[1] = badgeYs[activeSeat];
                            if (!skipAnimations) {
                                animators[activeSeat].start(2, animPos);
                            }
                            maybeStartTableTalk();
                            setPendingState(6);
                            needsRedraw = true;
                            break turn;
                        }
                        animPos[0] = badgeXs[activeSeat];
                        animPos[1] = badgeYs[activeSeat];
                        if (!skipAnimations) {
                            animators[activeSeat].start(1, animPos);
                            playMusic(12);
                        }
                        maybeStartTableTalk();
                        setPendingState(6);
                        needsRedraw = true;
                        break turn;
                    default:
                        break;
                }
                return;
            case 2:
            case 3:
            case 4:
                switch (turnPhase) {
                    case 1:
                        if (turnStarted) {
                            int options;
                            if (currentBet == 0) {
                                options = 1;
                            } else {
                                int brokeCount = 0;
                                for (int i = 0; i < playerCount; i++) {
                                    if (i != activeIndex && players[i].chips == 0) {
                                        brokeCount++;
                                    }
                                }
                                options = brokeCount != playerCount - 1
                                        && currentBet - players[activeIndex].roundBet < players[activeIndex].chips ? 3 : 4;
                            }
                            actionOptions = options;
                            if (activeIndex == playerIndex && actionOptions != 1) {
                                showMessage(formatMessage(getString(236), "" + (currentBet - players[playerIndex].roundBet),
                                        "", "", ""), true, false);
                            }
                            turnStarted = false;
                            break turn;
                        }
                        if (messageText.compareTo("") == 0 && activeIndex == playerIndex && actionOptions != 1) {
                            showMessage(formatMessage(getString(236), "" + (currentBet - players[playerIndex].roundBet), "",
                                    "", ""), true, false);
                        }
                        if (!players[activeIndex].computer && !players[activeIndex].autoPlay) {
                            if (keyState != 0 && (keyState & 0x20000) == 0) {
                                updateSelection();
                                if (chosenAction != 5 && chosenAction != 2) {
                                    if (chosenAction != 3 && chosenAction != 4 && chosenAction != 1) {
                                        break;
                                    }
                                    if (raiserSeat == -1) {
                                        raiserSeat = activeIndex;
                                    }
                                    players[activeIndex].decisions++;
                                    selectSeat(activeIndex);
                                    if (activeIndex != raiserSeat) {
                                        setPendingState(4);
                                    }
                                    turnStarted = true;
                                    needsRedraw = true;
                                    getString(chosenAction == 3 ? 14 : 16);
                                    // Any action that is neither call nor check is counted as a
                                    // fold here, before the fold test below.
                                    if (chosenAction == 4) {
                                        players[playerIndex].calls++;
                                    } else if (chosenAction == 3) {
                                        players[playerIndex].checks++;
                                    } else {
                                        players[playerIndex].folds++;
                                        players[playerIndex].roundFolds[round]++;
                                    }
                                    if (chosenAction == 1) {
                                        int inHand = 0;
                                        for (int i = 0; i < playerCount; i++) {
                                            if (!players[i].eliminated && !players[i].folded) {
                                                inHand++;
                                            }
                                        }
                                        if (inHand == 1) {
                                            humanFolded = players[playerIndex].folded;
                                            handFinished = true;
                                            setPendingState(5);
                                            lastAction = chosenAction;
                                            chosenAction = 0;
                                            turnPhase = 1;
                                            return;
                                        }
                                        getString(15);
                                        showMessage(getString(249), true, false);
                                    }
                                    lastAction = chosenAction;
                                    chosenAction = 0;
                                    turnPhase = 1;
                                    break turn;
                                }
                                int textId;
                                if (chosenAction == 2) {
                                    PokerPlayer player;
                                    int amount;
                                    if (bettingRound != 1 && bettingRound != 2) {
                                        player = players[activeIndex];
                                        amount = bigBlind << 1;
                                    } else {
                                        player = players[activeIndex];
                                        amount = bigBlind;
                                    }
                                    player.betAmount = amount;
                                    textId = 17;
                                } else {
                                    players[activeIndex].betAmount = currentBet + raise_amount;
                                    textId = 18;
                                }
                                getString(textId);
                                if (players[activeIndex].betAmount > players[activeIndex].chips) {
                                    players[activeIndex].betAmount = players[activeIndex].chips;
                                }
                                needsRedraw = true;
                                turnPhase = 2;
                                showMessage(getString(243), true, false);
                                messageX = 0;
                                turnStarted = true;
                                break turn;
                            }
                            break;
                        }
                        if (players[activeIndex].computer) {
                            chooseAiAction(bettingRound);
                        }
                        if (chosenAction != 5 && chosenAction != 2) {
                            if (chosenAction != 3 && chosenAction != 4) {
                                if (chosenAction == 1) {
                                    if (!skipAnimations) {
                                        animPos[0] = badgeXs[activeSeat];
                                        animPos[1] = badgeYs[activeSeat];
                                        animators[activeSeat].start(0, animPos);
                                    }
                                    maybeStartTableTalk();
                                    setPendingState(6);
                                    needsRedraw = true;
                                    break turn;
                                }
                                break;
                            }
                            if (!skipAnimations) {
                                animPos[0] = badgeXs[activeSeat];
                                animPos[1] = badgeYs[activeSeat];
                                if (chosenAction == 3) {
                                    animators[activeSeat].start(1, animPos);
                                } else {
                                    animators[activeSeat].start(2, animPos);
                                }
                            }
                            maybeStartTableTalk();
                            setPendingState(6);
                            needsRedraw = true;
                            break turn;
                        }
                        turnPhase = 2;
                        turnStarted = true;
                        break turn;
                    case 2:
                        if (turnStarted) {
                            cursorRow = 1;
                            actionOptions = 5;
                            turnStarted = false;
                            break turn;
                        }
                        if (!players[activeIndex].computer && !players[activeIndex].autoPlay) {
                            if (messageText.compareTo("") == 0) {
                                showMessage(getString(243), true, false);
                                messageX = 0;
                            }
                            if (keyState != 0 && (keyState & 0x20000) == 0) {
                                handleAmountInput();
                                break turn;
                            }
                            inputTime = 0L;
                            betSelection = smallBlind;
                            break;
                        }
                        if (players[activeIndex].betAmount != currentBet) {
                            if (!skipAnimations) {
                                animPos[0] = badgeXs[activeSeat];
                                animPos[1] = badgeYs[activeSeat];
                                animators[activeSeat].start(2, animPos);
                            }
                            maybeStartTableTalk();
                            setPendingState(6);
                            needsRedraw = true;
                            break turn;
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                setScreen(5);
                break;
        }
    }

    /**
     * Table renderer of in-game state 2: the table, then what the sub-state shows on it. The
     * winner screen (sub-state 5) draws over the table it finds, so the table is drawn there on
     * its first frame only.
     */
    private static void drawTableScreen() {
        pushClip();
        setClipRect(0, 0, 128, 160);
        if (currentSubState != 5 || subStateFrames == 1 || stateFrames == 1) {
            renderIntro();
        }
        switch (currentSubState) {
            case 3:
            case 10:
                // The street banner (none before the flop) or the starting-hand banner.
                if (currentSubState == 10 || round > 1) {
                    titleFont.colorIndex = 2;
                    titleFont.drawString(currentSubState == 3 ? getString(roundNameIds[round - 1]) : bonusText, slideX, 52, Graphics.HCENTER);
                }
                break;
            case 5:
                drawWinnerScreen();
                break;
            case 8:
                showBotCards();
                break;
            case 7:
                drawDealerIntro();
                break;
            case 11:
                if (rebuySeat != -1) {
                    drawRoundedBox(24, 56, 80, 24, 2034791, 5854945);
                    smallFont.colorIndex = 0;
                    smallFont.drawString(players[rebuySeat].name, 64, 58, Graphics.HCENTER);
                    smallFont.drawString("$500", 64, 58 + Sprite.lineHeight, Graphics.HCENTER);
                }
                break;
        }
        if (currentSubState != 5 && currentSubState != 7) {
            drawBetControls();
            if (currentSubState == 4 && activeIndex == playerIndex && actionOptions != 0 && actionOptions != 7) {
                drawActionMenu(confirmingFold ? 6 : actionOptions);
                if (actionOptions == 5 || actionOptions == 12) {
                    smallFont.colorIndex = 2;
                    smallFont.drawString("$" + players[playerIndex].betAmount, 3, 69 + Sprite.lineHeight, Graphics.LEFT);
                }
            }
        }
        boardDealTrack.draw(0, 0);
        boardDealTrack.advance();
        potTrack.draw(0, 0);
        potTrack.advance();
        for (int i = 0; i < 4; i++) {
            animators[i].draw(0, 0);
            animators[i].advance();
        }
        // A table remark stays up for bubbleDuration hundredths of a second; the next one may
        // come once it is gone.
        if (speechActive) {
            if (System.currentTimeMillis() - speechStartTime < bubbleDuration * 10) {
                smallFont.setText(speechIntro);
                int w = Sprite.textWidth;
                smallFont.setText(speechText);
                if (Sprite.textWidth > w) {
                    w = Sprite.textWidth;
                }
                drawRoundedBox(60 - w / 2, 60, w + 8, 2 * Sprite.lineHeight + 4, 2034791, 5854945);
                smallFont.colorIndex = 0;
                smallFont.drawString(speechIntro, 64, 62, Graphics.HCENTER);
                smallFont.drawString(speechText, 64, 62 + Sprite.lineHeight, Graphics.HCENTER);
            } else {
                speechActive = false;
                bubbleVisible = false;
                commentMade = false;
            }
        }
        drawMessage();
        popClip();
    }

    /**
     * Repaints the table background inside the current clip.
     */
    private static void drawLayout(boolean z1, boolean z2) {
        graphics.setColor(0x0B4A2A);
        graphics.fillRect(0, 0, 128, 160);
        if (tableBackground != null) {
            tableBackground.drawFrame(0, 0, 0, 0);
        }
    }

    /**
     * The opponents: card backs (face up once revealed), names and stacks.
     */
    private static void drawTable() {
        boolean faceUp = false;
        for (int i = 0; i < 4; i++) {
            PokerPlayer p = players[i];
            int s = p.seat;
            if (p.eliminated) {
                continue;
            }
            if (!p.folded && p.holeRanks[0] != -1) {
                if (p.revealed) {
                    faceUp = true;
                } else {
                    cardBackSprite.drawFrame(0, seatCardX[s], seatCardY[s], 0);
                    cardBackSprite.drawFrame(0, seatCardX[s] + 15, seatCardY[s], 0);
                }
            }
            drawStack(i, p.chips - playerScores[i]);
        }
        if (faceUp) {
            drawRevealedCards();
        }
    }

    // Name and stack of player i beside its seat; the human's stack sits at the bottom left.
    private static void drawStack(int i, int value) {
        PokerPlayer p = players[i];
        smallFont.colorIndex = p.folded || p.eliminated ? 1 : i == activeIndex && currentSubState == 4 ? 2 : 0;
        if (i == playerIndex) {
            smallFont.drawString("$" + value, 1, 139, Graphics.LEFT);
            return;
        }
        int x = seatCardX[p.seat] + 15;
        int y = seatCardY[p.seat] - 1 - 2 * Sprite.lineHeight;
        smallFont.drawString(p.name, x, y, Graphics.HCENTER);
        smallFont.drawString("$" + value, x, y + Sprite.lineHeight, Graphics.HCENTER);
    }

    /**
     * The pot label at the top right; null shows the pot, or the winnings while they are paid.
     */
    private static void drawPotLabel(String text, boolean highlighted) {
        if (text == null) {
            text = potLabel = "" + (currentSubState == 5 || currentSubState == 9 ? payoutPot : accumulatedBet);
        }
        smallFont.colorIndex = highlighted ? 2 : 0;
        smallFont.drawString(text, 125, 13, Graphics.RIGHT);
    }

    private static void drawHumanStack() {
        drawStack(playerIndex, players[playerIndex].chips - playerScores[playerIndex]);
    }

    // Winner screen: each player's stack as given.
    private static void drawStacks(int[] values, boolean includeHuman) {
        pushClip();
        setClipRect(0, 0, 128, 160);
        for (int i = 0; i < playerCount; i++) {
            if ((includeHuman || i != playerIndex) && !players[i].eliminated) {
                drawStack(i, values[i]);
            }
        }
        popClip();
    }

    private static void drawPot(int amount) {
        pushClip();
        setClipRect(0, 0, 128, 160);
        drawPotLabel("" + amount, true);
        popClip();
    }

    // Winner screen: the dealer dot and a frame round the winner's cards.
    private static void drawSeatMarkers() {
        pushClip();
        setClipRect(0, 0, 128, 160);
        drawSeatHighlight(-1);
        if (winnerIndex >= 0 && !splitPot) {
            if (winnerIndex == playerIndex) {
                drawRectColor(46, 138, 29, 23, 0xFFCC00);
            } else {
                int s = players[winnerIndex].seat;
                drawRectColor(seatCardX[s] - 1, seatCardY[s] - 1, 31, 23, 0xFFCC00);
            }
        }
        popClip();
    }

    /**
     * Draws the table without what moves on it; the dealer intro caches the part x 53..127,
     * y 95..159 of it.
     */
    private static void renderIntro() {
        drawLayout(false, false);
        drawTable();
        drawPlayerCards();
        drawPotLabel(null, false);
        drawHumanStack();
        drawBoardCards();
        drawPlayerBubbles();
        drawSeatHighlight(-1);
    }

    // The cards of the opponents who agreed to show them.
    private static void showBotCards() {
        for (int i = 0; i < 4; i++) {
            PokerPlayer p = players[i];
            if (willShowCards[i] && p.holeRanks[0] != -1) {
                int s = p.seat;
                for (int c = 0; c < 2; c++) {
                    cardFaceSprite.drawFrame(15, seatCardX[s] + 15 * c, seatCardY[s], 0);
                    drawCardPair(p.holeSuits[c], seatSuitX[s] + 15 * c, seatSuitY[s], p.holeRanks[c], seatRankX[s] + 15 * c, seatRankY[s]);
                }
            }
        }
    }

    /**
     * Last loading step: the board starts empty.
     */
    private static void finishLoading() {
        for (int i = 0; i < 5; i++) {
            boardRanks[i] = -1;
            boardSuits[i] = -1;
        }
    }

    private static void setMessageFlags(boolean repeats, boolean stop) {
        messageRepeats = repeats;
        stopRepeatingMessage = stop;
    }

    private static void resetHint() {
        hintCount = 0;
    }


}
