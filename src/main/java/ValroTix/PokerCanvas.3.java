package ValroTix;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PokerCanvas extends GameCanvas implements Runnable {

    private static long idleStartTime = 0;
    static boolean ready = false;
    static byte[] tileData = null;
    static short[] cardIndices2 = null;
    static int resourceCount = 0;
    static int[] cardIndices = null;
    static byte[][] cardData = null;

    static final int fontSizes[] = { 3, 5, 3, 4 };
    static int blinkPhase = 0;
    static final int[] keyCodes = { 221, 222, 223, -1, -1, 227, 228, 229, 230, 231, 224, 225, 226, -1, -1, 232, 233, 234, 235, -1 };

    public static Sprite deckSprite;
    public static Sprite cardRenderer;
    public static Sprite helpPanel;
    public static Sprite buttonSprite;

    public static Random random = new Random();       // random number generator
    public static int cursorX2;

    static long elapsedTime = 0;
    static int frameCount = 0;
    private static int level = 0;
    static int[] keyHistory = new int[4];
    static int keyState = 0;

    static final int[] screenLayoutA = { 51, 54, 57, 60 };
    static final int[] screenLayoutB = { 53, 56, 59, 62 };
    static boolean menuOpen = false;
    // Drawing resources
    public static Graphics graphics;
    static Image tableImage = null;
    static Graphics g2 = null;

    public static int playerIndex;              // local player index in players array

    private static int phase;
    static int dealerPos2[] = { 0, 0 };
    static int[][] clipStack = new int[10][6];
    public static int gameState; 
    public static Player2 currentPlayer;
    static final int[] attributeMasks = { 2, 8, 8, 128, 64, 8, 16, 128, 128, 1, 1, 2, 2, 256, 2, 256 };
    public static int activeSeat2 = 0;
    public static int chipsLeft;

    public static int currentState2;
    public static int currentSubState;
    public static int phase2;
    static int bettingRound;
    static int chatIndex;

    public static int aiScore = 0;
    static int actionCount2;
    static int[] bidCounts = new int[6];

    static byte playerCount;
    public static boolean needsRedraw;              // full redraw flag
    public static int bestRank = 0;
    public static int betAmount;
    static int callAmount3;
    static int dealtCount;
    static int flashTimer;

    static int[] roundFlags = new int[3];

    static int auxCounter;
    private static long savedTime;
    private static boolean suspended = false;
    static boolean waiting;
    static boolean endOfTurn;
    static boolean checked;
    static boolean confirmed;
    static boolean bidding;
    static boolean animating;
    static boolean abortRequested;
    static long lastAnimTime;
    static int animFrame;
    static boolean bigFont;
    static boolean animating2;
    static int actionCode;
    static int activeIndex;
    static int activeSeat;
    static int foldedSeat;
    static int cursorRow;
    static int actionType;
    static int pendingAction;
    static int betBase;
    static long gameStartTime;
    static int animFrame2;
    static boolean animForward;
    static Sprite cardBackSprite;
    static Sprite buttonSprite2;
    static Sprite aboutPanel;
    static Sprite bgSprite;
    static Sprite cancelSprite;
    static Sprite buttonLayer;
    static Sprite arrowSprite;
    static Sprite[] buttonSprites = new Sprite[5];
    static Sprite deckSprite2;
    static SpriteTrack activeCard;
    static SpriteTrack[] animators = new SpriteTrack[4];
    static SpriteTrack animator;
    static int callAmount;
    static Sprite[] cardSprites = new Sprite[4];
    int tick;
    static short[] cardWidths = new short[4];
    static boolean[] cardSelected = new boolean[4];
    static int stepCount;
    static int stepLimit;
    static boolean isAllIn;
    static boolean hintActive;
    static long handStartTime;
    static int turnTimer;
    static boolean introActive;
    static int blindLevel;
    static long introStartTime;
    static int[] dealerPos = new int[2];
    static int dragIndex;
    static long focusTime;
    static int focusTarget;
    static int scrollPos;
    static boolean gameEnded;
    static int dealIndex;
    static int nextStateDelay;
    static int cursorX;
    static int cursorY;
    static boolean isMuted;
    static boolean needsPaint;
    static boolean needsLayout;
    static int highCard;
    public static boolean exitRequested = false;
    public static long introStart = 0L;
    public static int selectedIndex = -1;
    static int handCount;
    static int trackIndex;
    static int dealtCount2;
    static int accumulatedBet;
    static Player2[] players;
    static final int[] iconIds2 = { 8, 6, 7, 9 };
    static final int[] cardIconIds = { 12, 13, 14, 15 };
    static final int[] cardOrder = { 6, 4, 2, 0, 1, 3, 3 };
    static final int[] dealerSeats;
    static final int[] messageIds;
    static final int[] xPositions;
    static final int[] yPositions;

    private static boolean loadResource(String resourcePath) {
        clearResources2();
        try {
            System.gc();
            // Reads one packed resource: a little-endian 16-bit count, then that many
            // little-endian 32-bit offsets, then the chunk bytes back to back. Chunk i spans
            // offsets[i] to offsets[i+1], so a count of N yields only N-1 chunks. On any exception
            // it returns false, and the tables keep whatever had been filled in by then.
            InputStream stream = "".getClass().getResourceAsStream(resourcePath);
            System.gc();
            // Read resource count (little-endian 16-bit)
            resourceCount = stream.read() & 0xFF;
            resourceCount += (stream.read() & 0xFF) << 8;
            // Read offsets table
            cardIndices = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                cardIndices[i] = stream.read() & 0xFF;
                cardIndices[i] += (stream.read() & 0xFF) << 8;
                cardIndices[i] += (stream.read() & 0xFF) << 16;
                cardIndices[i] += (stream.read() & 0xFF) << 24;
            }
            // Read chunks
            cardData = new byte[resourceCount][];

            // The last offset only marks the end of the previous chunk, so the loop stops at
            // resourceCount - 1. Offsets 0, 10, 10, 25 give chunk 0 ten bytes, no array for chunk
            // 1, and fifteen bytes for chunk 2.
            for (int i = 0; i < (resourceCount - 1); i++) {
                int size = cardIndices[i + 1] - cardIndices[i]; // compute size
                if (size > 0) {
                    cardData[i] = new byte[size];
                    // A single read call may return fewer bytes than asked for. The rest of that
                    // chunk then stays zero and the following chunk starts at the wrong place in
                    // the stream.
                    stream.read(cardData[i]);
                }
            }
            stream.close();
            System.gc();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    private static void clearResources2() {
        cardIndices = null;
        cardData = null;
        resourceCount = 0;
        System.gc();
    }

    private static byte[] getResourceBytes(int index) {
        // Only indices below resourceCount - 1 name real chunks. Out-of-range and zero-length
        // entries return null, so callers such as setImage must accept null.
        if (index >= 0 && index < resourceCount - 1) {
            int size = cardIndices[index + 1] - cardIndices[index];
            if (size == 0) {
                return null;
            }
            return cardData[index];
        }
        return null;
    }

    private static boolean setStringData(byte[] data, byte[] indexData) {
        // The string table is installed only once. Later calls are refused until tileData is
        // cleared, and a null data array is never installed.
        if (tileData != null || data == null) {
            return false;
        }
        tileData = data;
        int len;
        if (indexData != null) {
            // The index block is a little-endian 16-bit count followed by that many little-endian
            // 16-bit end offsets. Each offset points one byte past its string's terminator.
            len = (indexData[0] & 0xFF) | ((indexData[1] & 0xFF) << 8);
            cardIndices2 = new short[len];
            for (int i = 0; i < len; i++) {
                cardIndices2[i] = (short) ((indexData[(i * 2) + 2] & 0xFF) + ((indexData[(i * 2) + 2 + 1] & 0xFF) << 8));
            }
        }
        else {
            buildStringOffsets();
        }
        return true;
    }

    /**
     * Without an index block the offsets come from the data itself. Each zero byte ends a string,
     * and the offset after it is recorded, so "ab\0c\0" gives offsets 3 and 5.
     */
    private static void buildStringOffsets() {
        int count = 0;

        for (int i = 0; i < tileData.length; ++i) {
            if (tileData[i] == 0) {
                ++count;
            }
        }

        cardIndices2 = new short[count];
        int index = 0;

        for (int i = 0; i < tileData.length; ++i) {
            if (tileData[i] == 0) {
                cardIndices2[index++] = (short) (i + 1);
            }
        }
    }

    private static String getString(int index) {
        if (tileData == null)
            return "";
        if (index < 0 || index >= cardIndices2.length)
            return "";

        // String i runs from the previous end offset, or from 0 for the first string, up to one
        // byte before its own offset. That excludes the zero terminator, so offsets 3 and 5 give
        // lengths 2 and 1.
        int begin = (index == 0) ? 0 : (cardIndices2[index - 1] & 0xFFFF);

        int end = (cardIndices2[index] & 0xFFFF) - begin - 1;

        if (end == 0)
            return "";

        char[] chars = new char[end];
        for (int i = 0; i < end; ++i) {
            // Each byte is widened to a char on its own, so only single-byte text comes back
            // intact.
            chars[i] = (char) (tileData[begin + i] & 0xFF);
        }

        return new String(chars);
    }

    /**
     * Saves the current clip from bidCounts onto a stack of 10 slots. When actionCount2 reaches 9,
     * every entry moves up one slot, the top entry is overwritten, and the depth drops back to 8
     * before the push.
     */
    private static void pushClip() {
        if (actionCount2 == 9) {
            for (int i = 0; i < 9; i++) {
                System.arraycopy(clipStack[i], 0, clipStack[i + 1], 0, 6);
            }   --actionCount2;
        }
        System.arraycopy(bidCounts, 0, clipStack[actionCount2 + 1], 0, 6);
        ++actionCount2;
    }

    private static void popClip() {
        // A negative depth means nothing was saved, so the current clip is left as it is.
        if (actionCount2 < 0) {
            return;
        }
        System.arraycopy(clipStack[actionCount2], 0, bidCounts, 0, 6);
        --actionCount2;
        // bidCounts keeps x, y, right, bottom, width, height, and setClip needs x, y and then
        // width and height from slots 4 and 5.
        graphics.setClip(bidCounts[0], bidCounts[1], bidCounts[4], bidCounts[5]);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // Rectangles are trimmed to the 128x160 screen. If the trimmed width or height is zero or
        // less, or the origin lies off-screen, the cached clip is zeroed but graphics' own clip is
        // left unchanged.
        if (x < 128 && y < 160) {
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            if (x + w > 128) w = 128 - x;
            if (y + h > 160) h = 160 - y;

            if (w > 0 && h > 0) {
                bidCounts[4] = w;
                bidCounts[5] = h;
                bidCounts[0] = x;
                bidCounts[1] = y;
                bidCounts[2] = x + w;
                bidCounts[3] = y + h;
                graphics.setClip(x, y, w, h);
                return;
            }
            for (int i = 0; i < bidCounts.length; i++) {
                bidCounts[i] = 0;
            }
            return;
        }
        for (int i = 0; i < bidCounts.length; i++) {
            bidCounts[i] = 0;
        }
    }

    private static void fillRectColor(int x, int y, int w, int h, int color) {
        int oldColor = graphics.getColor();
        // A colour of -1 means "draw in the current colour". The previous colour is always
        // restored afterwards.
        if (color == -1) {
            color = oldColor;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(oldColor);
    }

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
     * Draws the outer rounded rect in color2, one pixel larger, then the inner one in color1, so
     * color2 shows as a one-pixel border. A -1 in color2 falls back to color1, or to the current
     * colour if that is also -1.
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

    private static void resetClip() {
        setClipRect(0, 0, 128, 160);
        // This fills the whole screen in the current graphics colour, because -1 is passed.
        fillRectColor(0, 0, 128, 160, -1);
    }

    /**
     * Schedules a move to screen i. updateState switches screens only after the delay counter runs
     * out.
     */
    private static void enterScreen(int i) {
        chipsLeft = i;
        dealtCount = 0;
        needsRedraw = true;
    }

    private static void setPendingState(int i) {
        phase2 = i;
        chatIndex = 0;
    }

    private static void setDelay(int i) {
        nextStateDelay = i;
        cursorX = 0;
    }

    // Appends the current input to the key history.
    // Returns true if a completed key sequence triggered an action.
    private static boolean handleKeys() {
        // Reset the history when there is no input
        if (cursorY == -1) {
            for (int i = 0; i < 4; i++) {
                keyHistory[i] = -1;
            }
            return false;
        }

        // Track incoming key states
        for (int i = 0; i < 4; i++) {
            // Each press fills the first free slot. On the fourth press, all four slots are
            // compared with the 4-entry rows of attributeMasks, and the history is cleared whether
            // or not a row matched.
            if (keyHistory[i] == -1) {
                keyHistory[i] = cursorY;

                if (i == 3) {
                    boolean actionTaken = false;

                    // Check for predefined key sequences
                    for (int p = 0; p < 4; p++) {
                        if (keyHistory[0] == lookupInt(attributeMasks, p, 0, 4)
                                && keyHistory[1] == lookupInt(attributeMasks, p, 1, 4)
                                && keyHistory[2] == lookupInt(attributeMasks, p, 2, 4)
                                && keyHistory[3] == lookupInt(attributeMasks, p, 3, 4)) {

                            switch (p) {
                                case 0: // Collect every player's stack into the local player
                                    for (int j = 0; j < 4; j++) {
                                        // The stack is collected before it is zeroed. Reversing
                                        // the order would add nothing, and for j == playerIndex it
                                        // would wipe the player's own winnings.
                                        players[playerIndex].collect(players[j].stack);
                                        players[j].stack = 0;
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
                                    players[playerIndex].stack = 0;
                                    setPendingState(1);
                                    actionTaken = true;
                                    break;

                                case 3:
                                    needsPaint = !needsPaint;
                                    if (!needsPaint) {
                                        needsRedraw = true;
                                    }
                                    break;
                            }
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

    private static void startGame() {
        dealIndex = 0;
        level = 0;
        cursorX = 1;
        needsRedraw = true;
        cursorX2 = currentPlayer.chips;
    }

    // Runs one loading step per call; level advances after each step.
    private static void runStateSetup() {
        System.gc();
        switch (level) {
            case 0: {
                dealtCount = 1;
                setSoftKeys(-1, -1);
                break;
            }
            case 1: {
                if (buttonSprite != null) {
                    buttonSprite.release();
                }
                selectedIndex = -1;
                System.gc();
                animating2 = false;
                bigFont = false;
                animating = false;
                abortRequested = false;
                activeIndex = 0;
                activeSeat = activeIndex;
                foldedSeat = -1;
                actionType = 0;
                actionCode = 0;
                // Only the first playerCount - 1 opponent entries are reset, and the arrays hold
                // 4, so playerCount must not exceed 5.
                for (int i = 0; i < (playerCount - 1); i++) {
                    cardWidths[i] = 600;
                    cardSelected[i] = false;
                }
                checked = false;
                confirmed = false;
                bidding = false;
                callAmount = 0;
                cursorRow = 1;
                lastAnimTime = 0;
                animFrame = 0;
                betBase = 0;
                gameStartTime = 0;
                isAllIn = false;
                hintActive = false;
                handStartTime = 0;
                introActive = false;
                blindLevel = 12;
                introStartTime = 0;
                dealerPos[0] = 128;
                dealerPos[1] = 95;
                animFrame2 = 0;
                animForward = true;
                dragIndex = -1;
                focusTime = 0;
                dealtCount2 = 0;
                accumulatedBet = 0;
                needsPaint = false;
                for (int i = 0; i < 4; i++) {
                    keyHistory[i] = -1;
                }
                break;
            }
            case 2: {
                if (phase != 3) {
                    break;
                }
                // With playerIndex 4, the four seats filled below are opponents and the local
                // player goes into slot 4 in the next step. This only runs when phase is 3.
                playerIndex = 4;

                int s = cardOrder[2];
                Player2 entity = new Player2("", s, true);
                seatPlayer(entity);
                players[0].seat = 2;
                players[0].name = getString(screenLayoutA[2]);
                players[0].title = getString(screenLayoutB[2]);
                // Math.abs(Integer.MIN_VALUE) is still negative, so on that one value s can come
                // out negative.
                s = (Math.abs(random.nextInt()) % fontSizes[2]);
                players[0].cardCode = lookupInt(keyCodes, 2, s, 5);
                players[0].folded = false;
                players[0].allIn = false;
                s = 500;
                players[0].stack = s;
                players[0].setPosition(playerIndex, 0);

                s = cardOrder[1];
                entity = new Player2("", s, true);
                seatPlayer(entity);
                players[1].seat = 1;
                players[1].name = getString(screenLayoutA[1]);
                players[1].title = getString(screenLayoutB[1]);
                s = (Math.abs(random.nextInt()) % fontSizes[1]);
                players[1].cardCode = lookupInt(keyCodes, 1, s, 5);
                players[1].folded = false;
                players[1].allIn = false;
                s = 500;
                players[1].stack = s;
                players[1].setPosition(playerIndex, 1);

                s = cardOrder[3];
                entity = new Player2("", s, true);
                seatPlayer(entity);
                players[2].seat = 3;
                players[2].name = getString(screenLayoutA[3]);
                players[2].title = getString(screenLayoutB[3]);
                s = (Math.abs(random.nextInt()) % fontSizes[3]);
                players[2].cardCode = lookupInt(keyCodes, 3, s, 5);
                players[2].folded = false;
                players[2].allIn = false;
                s = 500;
                players[2].stack = s;
                players[2].setPosition(playerIndex, 2);

                s = cardOrder[0];
                entity = new Player2("", s, true);
                seatPlayer(entity);
                players[3].seat = 0;
                players[3].name = getString(screenLayoutA[0]);
                players[3].title = getString(screenLayoutB[0]);
                s = (Math.abs(random.nextInt()) % fontSizes[0]);
                players[3].cardCode = lookupInt(keyCodes, 0, s, 5);
                players[3].folded = false;
                players[3].allIn = false;
                s = 500;
                players[3].stack = s;
                players[3].setPosition(playerIndex, 3);

                break;
            }
            case 3: {
                int s = 0;
                if (phase == 3) {
                    if (players[playerIndex] == null) {
                        seatPlayer(currentPlayer);
                    }
                    players[playerIndex].folded = false;
                    players[playerIndex].setPosition(playerIndex, playerIndex);
                    s = 500;
                    players[playerIndex].stack = s;
                    int chips;
                    // The 500 chips placed at the table come out of the player's chips, and the
                    // total never goes below zero.
                    if (players[playerIndex].chips > s) {
                        chips = players[playerIndex].chips - s;
                    }
                    else {
                        chips = 0;
                    }
                    players[playerIndex].chips = chips;
                    players[playerIndex].lastBet = 0;
                    for (int i = 0; i < 4; i++) {
                        players[i].clearRound();
                    }
                }
                for (int i = 0; i < 3; i++) {
                    // s stays 0 outside phase 3, so every roundFlags entry becomes 0. dealerSeats
                    // must not contain 0, or the division throws.
                    roundFlags[i] = s / dealerSeats[i];
                }
                clearMessage();
                break;
            }
            case 4: {
                // Buffers are freed before the resource is loaded, to leave room for the chunk
                // arrays.
                releaseBuffers();
                loadResource("/MidnightPoker/2");
                System.gc();
                aboutPanel = new Sprite();
                aboutPanel.setImage(getResourceBytes(4), 0);
                aboutPanel.setBounds(0, 0, -1, -1);
                System.gc();
                for (int i = 0; i < 4; i++) {
                    cardSprites[i] = new Sprite();
                    int pi = iconIds2[players[i].seat];
                    cardSprites[i].setImage(getResourceBytes(pi), 0);
                    cardSprites[i].setBounds(0, 0, -1, -1);
                }
                break;
            }
            case 5: {
                int offset = 0;
                currentPlayer.shown[0] = true;
                cardBackSprite = new Sprite();
                cardBackSprite.setImage(getResourceBytes(17), 0);
                cardBackSprite.setBounds(0, 0, -1, -1);

                cancelSprite = new Sprite();
                cancelSprite.setImage(getResourceBytes(1), 0);
                cancelSprite.setBounds(0, 0, -1, -1);

                bgSprite = new Sprite();
                bgSprite.setImage(getResourceBytes(0), 0);
                bgSprite.setBounds(0, 0, -1, -1);

                activeCard = new SpriteTrack(bgSprite);
                break;
            }
            case 6: {
                buttonLayer = new Sprite();
                buttonLayer.setImage(getResourceBytes(10), 0);
                buttonLayer.setBounds(0, 0, -1, -1);

                arrowSprite = new Sprite();
                arrowSprite.setImage(getResourceBytes(11), 0);
                arrowSprite.setBounds(0, 0, -1, -1);
                arrowSprite.setBounds(1, 0, -1, -1);

                cardRenderer = new Sprite();
                cardRenderer.setImage(getResourceBytes(18), 0);
                // Chunk data is dropped once every sprite for this step has been built. Step 7
                // loads the same resource again.
                clearResources2();
                break;
            }
            case 7: {
                loadResource("/MidnightPoker/2");

                int index;
                for (int i = 0; i < 4; i++) {
                    index = i;
                    if (phase == 3) {
                        index = players[i].seat;
                    }
                    buttonSprites[i] = new Sprite();
                    buttonSprites[i].setImage(getResourceBytes(cardIconIds[index]), 0);
                    animators[i] = new SpriteTrack(buttonSprites[i]);
                    buttonSprites[i].setBounds(0, 0, -1, -1);
                }

                buttonSprites[4] = new Sprite();
                buttonSprites[4].setImage(getResourceBytes(16), 0);
                buttonSprites[4].setBounds(0, 0, -1, -1);

                deckSprite2 = new Sprite();
                deckSprite2.setImage(getResourceBytes(5), 0);
                deckSprite2.setBounds(0, 0, -1, -1);
                clearResources2();

                chatIndex = 0;
                dealtCount = 0;
                needsRedraw = false;

                finishLoading();

                System.gc();

                break;
            }
            default: {
                menuOpen = false;
                enterScreen(4);
                setPendingState(1);
                cursorRow = 1;
                buttonSprite2.frame = 0;
                level = 0;
                endOfTurn = true;
                exitRequested = true;
                clearResources2();
                System.gc();
                setSoftKeys(-1, -1);
                stopMusic();
            }
        }
        System.gc();
        ++level;
    }

    private void updateState() {
        if (chipsLeft != 1 || currentState2 != 3) {
            if (currentState2 == 2) {
                scrollMessage();
            }
            // A screen change waits nextStateDelay + 1 frames. setDelay resets the counter to 0.
            if (cursorX <= nextStateDelay) {
                ++cursorX;
                return;
            }
            ++dealtCount;
            currentState2 = chipsLeft;
            if (currentState2 == 2) {
                ++chatIndex;
                currentSubState = phase2;
            }
        }
        switch (currentState2) {
            case 1: {
                runStateSetup();
                break;
            }
            case 2: {
                updateGame();
                break;
            }
            case 3: {
                handleKeyInput();
                break;
            }
            case 4: {
                updateAnimations();
                break;
            }
        }
    }

    private void updateGame() {
        int i;
        if (needsLayout) {
            for (i = 0; i < 4; i++) {
                animators[i].active = false;
            }
            handleKeyInput();
        }
        if (isMuted) {
            isMuted = false;
            if (handleKeys()) {
                return;
            }
        }
        // The paused banner is redrawn at most every 200 ms. Each redraw cycles through messages 0
        // to 3.
        if (animating && System.currentTimeMillis() - lastAnimTime > 200L) {
            pushClip();
            setClipRect(0, 0, 128, 160);
            drawLayout(false, false);
            drawTable();
            drawPlayerCards();
            drawTitle(null, false);
            drawPanels();
            drawHoleCards();
            drawPlayerBubbles();
            drawSeatHighlight(-1);
            popClip();
            showMessage(getString(messageIds[animFrame]), true, true);
            animFrame = animFrame == 3 ? 0 : animFrame + 1;
            lastAnimTime = System.currentTimeMillis();
        }

        // A key press while the player is revealed and not in a menu substate stops every animator
        // and aborts the turn. Bit 131072 in keyState excludes that key.
        if (players[playerIndex].revealed && currentSubState != 5
                && currentSubState != 1 && currentSubState != 2
                && currentSubState != 8 && currentSubState != 9
                && keyState != 0 && (keyState & 131072) == 0) {
            animating = true;
            showMessage(getString(messageIds[0]), true, true);
            activeCard.active = false;
            animator.active = false;
            for (i = 0; i < 4; i++) {
                animators[i].active = false;
            }
            abortRequested = true;
            lastAnimTime = System.currentTimeMillis();
        }

        long now = System.currentTimeMillis();

        switch (currentSubState) {
            case 1:
                processTurn();
                break;

            case 2:
                if (exitRequested) {
                    playMusic(5);
                    exitRequested = false;
                    introStart = System.currentTimeMillis();
                }
                startHand();
                break;

            case 3:
                updateWinners();
                break;

            case 4:
                updateTurn();
                break;

            case 5:
                handleTurnEnd();
                break;

            case 6:
                updateStageTimer(activeIndex);
                break;

            case 7:
                updateIntroSlide();
                break;

            case 8:
                updateDialog();
                break;

            case 9:
                updatePlayerScores();
                break;

            case 10:
                updateTextScroll();
                break;

            case 11:
                updateFocus();
                break;
        }

        if ((keyState & 65536) != 0 || menuOpen) {
            enterScreen(3);
            highCard = 2;
            gameEnded = false;
            frameCount = -1;
            setPendingState2(0);
            menuOpen = false;
            // Turns the idle start time into the elapsed duration, so the pause can be subtracted
            // when play resumes.
            idleStartTime = System.currentTimeMillis() - idleStartTime;
        }
    }

    private void applyPendingState() {
        // Each betting stage is dealt once. Calling this repeatedly with an unchanged callAmount3
        // does nothing.
        if (selectedIndex == callAmount3) {
            return;
        }
        selectedIndex = callAmount3;
        switch (callAmount3) {
            case 1: {
                computeCallAmount();
                dealHoleCards();
                playMusic(11);
                break;
            }
            case 2: {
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
}
