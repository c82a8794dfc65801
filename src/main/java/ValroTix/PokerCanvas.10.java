package ValroTix;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PokerCanvas extends GameCanvas implements Runnable {

    static Image uiImage = null;
    static Graphics g = null;
    public static boolean isLoading = false;
    static int currentStage;

    public static Sprite cardSprite;
    public static Sprite introSprite;
    public static Sprite cardRenderer;
    public static Sprite leftSprite;
    private static long lastTime;
    public static Random random = new Random();

    public static Graphics graphics;
    public static Image cardSheetBlack;

    static int[] cursorPos2 = new int[2];
    // Paired start and end indices of text ranges
    public static short[] textRangeStart = {300, 308, 317, 323, 326};
    public static short[] textRangeEnd = {306, 315, 321, 324, 329};
    static int selectedCard = 0;
    static int cursorPos = 0;

    static int[] cardIndices;
    static byte[][] cardData;
    static byte[] tileData;
    static short[] battleScores;
    static int[][] clipStack = new int[10][6];
    static int[] bidCounts = new int[6];

    public static Player2 currentPlayer;
    static String statusText;

    static byte[] handFlags = new byte[5];
    static int[] roundFlags = new int[3];
    static boolean bidding;
    static String playerName;
    static String currentMessage;

    static Sprite cardBackSprite;
    static Sprite buttonSprite2;
    static Sprite menuBackSprite;
    static Sprite gameMode;
    static Sprite powerButton;
    static Sprite pauseButton;
    static Sprite arrow;
    static Sprite giftBox;
    static Sprite[] handSprites = new Sprite[5];

    static Sprite cardSprite2;
    static SpriteTrack indicator;
    static SpriteTrack[] tracks = new SpriteTrack[4];
    static SpriteTrack indicator2;
    static Sprite[] cardSprites = new Sprite[4];
    static SpriteTrack[] opponentSlotsAlt = new SpriteTrack[4];
    /**
     * Each branch picks a plain or a named-rank phrasing by coinFlip(); the named forms cover A,
     * K, Q, J, 8 and 2, and every other rank falls back to formatMessage on string 264.
     */
    static short[] indexArray = new short[4];
    static boolean[] box = new boolean[4];

    static String replayMassage;
    static int[] rank = new int[2];
    static String emptyText2;
    static int[] clipStack2 = new int[4];
    public static long introStart = 0L;
    static String emptyImg = "";
    static String entryMove;
    static Image uiImage2;
    static Graphics uiGraphics2;
    static String emptyText = "";
    static int pauseElapsed;
    static int beginIndex;
    static Element[] elements;
    static int[] cardRequests = new int[5];
    static short[] cardImageData = new short[5];
    static int[] clipStack3 = new int[5];
    static int[] bidValues = new int[5];
    static Player2[] players;

    // Rank names, indexed by card value
    public static String[] cardNames = new String[13];
    static Player[] midiPlayers = new Player[13];
    // Last started track, -1 if none
    static int currentSound = -1;
    // Replacements for two-digit escape codes
    static Hashtable escapeMap;

    /**
     * Builds the spoken text for a hand category given by moveCode, using the ranks in pl.cards;
     * codes outside 1 to 9 give an empty string.
     */
    private static String describeMove(int moveCode, Player2 pl) {
        switch (moveCode) {
            case 1:
                return cardNames[pl.cards[0]];
            case 2: {
                String s1;
                if (coinFlip() != 0) {
                    s1 = cardNames[pl.cards[0]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[0]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[0]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[0]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[0]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[0]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                } else {
                    s1 = formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                }
                return s1;
            }
            case 3: {
                StringBuffer s1;
                String s3;
                if (coinFlip() != 0) {
                    String s2 = cardNames[pl.cards[0]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[0]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[0]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[0]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[0]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[0]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                    // The second named rank comes from pl.cards[2], so this case expects the two
                    // ranks it names at positions 0 and 2.
                    String quad3 = cardNames[pl.cards[2]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[2]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[2]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[2]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[2]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[2]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[2]], "", "", "");
                    s1 = new StringBuffer().append(s2).append(getString(359));
                    s3 = quad3;
                } else {
                    s1 = new StringBuffer().append(formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "")).append(getString(359));
                    s3 = formatMessage(getString(264), cardNames[pl.cards[2]], "", "", "");
                }
                return s1.append(s3).toString();
            }
            case 4: {
                String s1;
                if (coinFlip() != 0) {
                    s1 = cardNames[pl.cards[0]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[0]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[0]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[0]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[0]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[0]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                } else {
                    s1 = formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                }
                return s1;
            }
            case 5:
                // Reads pl.cards[4], so the hand must hold at least five cards for this code and
                // for code 9.
                return new StringBuffer().append(cardNames[pl.cards[0]]).append(getString(357)).append(cardNames[pl.cards[4]]).toString();
            case 6:
                return new StringBuffer().append(cardNames[pl.cards[0]]).append(getString(358)).toString();
            case 7: {
                // Picked before the coin flip, so the joining phrase varies independently of how
                // the ranks are named.
                String quad1 = getString((Math.abs(random.nextInt()) & 1) != 0 ? 355 : 356);
                StringBuffer s2;
                String s4;
                if (coinFlip() != 0) {
                    String quad4 = cardNames[pl.cards[0]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[0]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[0]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[0]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[0]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[0]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                    // The second rank here is read from pl.cards[3], unlike code 3, which reads
                    // position 2.
                    String quad6 = cardNames[pl.cards[3]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[3]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[3]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[3]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[3]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[3]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[3]], "", "", "");
                    // Only the named-rank branch pads the joining phrase with spaces; the plain
                    // branch appends it directly.
                    s2 = new StringBuffer().append(quad4).append(" ").append(quad1).append(" ");
                    s4 = quad6;
                } else {
                    s2 = new StringBuffer().append(formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "")).append(quad1);
                    s4 = formatMessage(getString(264), cardNames[pl.cards[3]], "", "", "");
                }
                return s2.append(s4).toString();
            }
            case 8: {
                String s1;
                if (coinFlip() != 0) {
                    s1 = cardNames[pl.cards[0]].compareTo("A") == 0 ? getString(265)
                            : cardNames[pl.cards[0]].compareTo("K") == 0 ? getString(266)
                            : cardNames[pl.cards[0]].compareTo("Q") == 0 ? getString(267)
                            : cardNames[pl.cards[0]].compareTo("J") == 0 ? getString(268)
                            : cardNames[pl.cards[0]].compareTo("8") == 0 ? getString(269)
                            : cardNames[pl.cards[0]].compareTo("2") == 0
                            ? (Math.abs(random.nextInt()) & 1) != 0 ? getString(270) : getString(271)
                            : formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                } else {
                    s1 = formatMessage(getString(264), cardNames[pl.cards[0]], "", "", "");
                }
                return s1;
            }
            case 9:
                return new StringBuffer().append(cardNames[pl.cards[0]]).append(getString(357)).append(cardNames[pl.cards[4]]).toString();
            default:
                return "";
        }
    }

    /**
     * Loads all 13 MIDI tracks from one resource bundle; a track that fails to load stays null and
     * playMusic then skips it.
     */
    private static void loadMusic() {
        loadResource("/MidnightPoker/3");
        for (int loadIndex = 0; loadIndex < 13; loadIndex++) {
            try {
                // getResourceBytes(loadIndex) must be read between loadResource and
                // clearResources2, so the bundle has to stay loaded for the whole loop.
                midiPlayers[loadIndex] = Manager.createPlayer(new ByteArrayInputStream(getResourceBytes(loadIndex)), "audio/midi");
                midiPlayers[loadIndex].realize();
            } catch (Exception e) {
            }
        }
        clearResources2();
    }

    /**
     * Does nothing before any track has played, or while track 5 is current, so that track keeps
     * running through this call.
     */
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
                                    // Rewinding to 0 makes the next start() play the track from
                                    // the beginning instead of resuming.
                                    midiPlayers[i].setMediaTime(0L);
                                }
                            } catch (MediaException mediaExc) {
                            }
                    }
    }

    /**
     * Only plays while isLoading is true and once 3000 ms have passed since introStart; any
     * earlier request is dropped without touching currentSound.
     */
    private static void playMusic(int id) {
        if (!isLoading)
            return;
        if (System.currentTimeMillis() - introStart < 3000L)
            return;
        // An id of 13 or more leaves currentSound unchanged, but the array access below then
        // throws, since midiPlayers holds 13 entries.
        if (id < 13)
            currentSound = id;

        if (midiPlayers[id] != null)
            try {
                midiPlayers[id].start();
            } catch (Exception e) {
            }
    }

    // Replaces "\NN" codes found in escapeMap; "\\" stands for a backslash
    private static String expandEscapes(String t) {
        StringBuffer out = new StringBuffer();
        int len = t.length();
        for (int i = 0; i < len; i++) {
            char ch = t.charAt(i);
            char ch2 = '?';
            boolean isReplaced = false;
            boolean hasSecondDigit = false;
            boolean isEscape = false;
            // A backslash as the final character is copied through unchanged, since there is no
            // following character to read.
            if (ch == '\\' && i < len - 1) {
                isEscape = true;
                ch = t.charAt(++i);
                if (ch == '\\')
                    isEscape = false;
                else if (ch >= '0' && ch <= '9' && i < len - 2) {
                    hasSecondDigit = true;
                    ch2 = t.charAt(++i);
                    String replaced;
                    // The map key is the two digits as a string, for example "\07" looks up "07";
                    // an unknown code is written out unchanged, backslash included.
                    if (ch2 >= '0' && ch2 <= '9'
                            && (replaced = (String) escapeMap.get(new StringBuffer().append(ch).append("").append(ch2).toString())) != null) {
                        out.append(replaced);
                        isReplaced = true;
                    }
                }
            }
            // When nothing is replaced, every character consumed is written back, so "\4x" becomes
            // "\4x" again.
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

    /**
     * w and h only set the clip; the fill always covers 128 by 160 pixels from the origin, and the
     * clip trims it to the target rectangle.
     */
    private static void fillBackground(Graphics g, int color, int targetX, int targetY, int w, int h) {
        // The clip is saved first and restored at the end, so the caller's clip survives the
        // narrowing done here.
        pushClip();
        int[] rgbData = new int[128];
        for (int i = 0; i < rgbData.length; i++)
            rgbData[i] = color;

        setClipRect(targetX, targetY, w, h);
        for (int i = 0; i < 160; i++)
            g.drawRGB(rgbData, 0, 128, 0, i, 128, 1, true);
        popClip();
    }

    /**
     * Clears the static references so they can be garbage collected; any method that uses these
     * fields afterwards will fail with a null reference until they are set again.
     */
    public static void releaseResources() {
        uiImage = null; g = null; cardSprite = null; introSprite = null;
        cardRenderer = null; leftSprite = null; random = null; graphics = null;
        cardSheetBlack = null; cursorPos2 = null; textRangeStart = null; textRangeEnd = null;
        cardIndices = null; cardData = null; tileData = null; battleScores = null;
        clipStack = null; bidCounts = null; currentPlayer = null; statusText = null;
        handFlags = null; roundFlags = null; playerName = null; currentMessage = null;
        cardBackSprite = null; buttonSprite2 = null; menuBackSprite = null; gameMode = null;
        powerButton = null; pauseButton = null; arrow = null; giftBox = null;
        handSprites = null; cardSprite2 = null; indicator = null; tracks = null;
        indicator2 = null; cardSprites = null; opponentSlotsAlt = null; indexArray = null;
        box = null; replayMassage = null; rank = null; emptyText2 = null;
        clipStack2 = null; emptyImg = null; entryMove = null; uiImage2 = null;
        uiGraphics2 = null; emptyText = null; elements = null; cardRequests = null;
        cardImageData = null; clipStack3 = null; bidValues = null; players = null;
        cardNames = null; midiPlayers = null;
        // The collection is requested only after every reference above has been cleared, so the
        // released objects can be reclaimed.
        System.gc();
    }
}
