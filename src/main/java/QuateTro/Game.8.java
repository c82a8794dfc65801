package QuateTro;

import SellaNia.cMIDlet;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that runs its own game-loop thread and keeps its screens on a stack. Almost all state is
 * static, so it lives past any one instance, and resetState() must run before a new instance uses
 * it.
 */
public final class Game extends Canvas implements Runnable {

    boolean stopRequested = false;
    static Game instance;
    public static int frameCount;

    private static Object[] objectCache;
    private static byte[] dataBuffer;
    private static int[] dataSlots;
    private static int bufferPos = 0;
    private static int bufferLimit = 0;
    private static int bufferMark = 0;

    private static DataInputStream dataStream = null;
    private static int inputOffset = 0;
    private static int inputLength = 0;

    private static Player[] players = new Player[15];
    private static byte mode;
    private static boolean paused = false;
    private static int selectedIndex2;
    public static byte[] saveData;
    private static Actor activeSprite;
    private static Image[] images = {null, null, null, null};
    private static int currentImageId = -1;
    private static byte subState;
    private static byte menuStep;
    private static byte state;
    private static byte lineHeight;
    private static int loadPhase = 0;
    private static int loadStep = 0;
    private static int loadCount = -1;
    static int ignoredFlags;
    static int flags;
    static int cursorX;
    static int cursorY;
    static int holdTimer;
    static boolean drawDirty;
    static int[] channelVolumes = new int[16];
    static int[] colorTable;
    static int[] levelOffsets;
    private static long[] crcTable;
    static Physics actorA = null;
    static Actor activeCue;
    static Physics actorB;
    static Physics activeActor = null;
    static int counterG = 0;
    static int counterH;
    static int counterI;
    static int[] indexMap = null;
    static int counterJ;
    static int counterK;
    static int counterL;
    static int bonusIndex;
    static int count;
    static int activeFlags;
    static boolean flagC;
    static int[] actionMask = new int[8];
    static int[] cushionMask = new int[2];
    static int counterP;
    static int counterQ;
    static Physics[] actorList;
    static int counterR;
    static int counterS;
    static int counterT;
    int[] instanceSlots = new int[8];
    int frameCount2;
    static int counterV;
    static int counterW;
    static int counterX;
    static int[] intMap;
    static int[][] channelTable = new int[5][2];
    static boolean dirty;
    static boolean animating;
    static Physics actorD;
    static int bestScore;
    static int bestMove;
    static Object[][] channelSlots = new Object[60][5];
    static int channelCount;
    static int[] intBuffer = new int[24];
    static int counterB;
    static int chosenIndex;
    static byte byteFlag;
    static boolean flagF;
    static int counterD;
    static int counterE = 0;
    static boolean flagI = true;
    static boolean flagJ;
    static byte byteB;
    static int[] fadeBuffer = null;
    static boolean[] boolArray = new boolean[2];
    static boolean flagK;
    static boolean flagL;
    static boolean flagM;
    static boolean flagN;
    static boolean flagO;
    static boolean flagP;
    static boolean flagQ;
    static boolean flagR;
    static boolean flagS;
    static boolean flagT;
    static boolean flagU;
    static boolean flagW = true;
    static boolean flagX = false;
    static int counterG2;
    static int counterH2;
    static int counterI2;
    static int counterJ2;
    static int counterK2;
    static int counterL2;
    static Physics actorE;
    static int tally;
    static int[] intArrayB = buildAngleTable(0, 0);
    static boolean flagY;
    static int counterN2;
    static int counterO2;
    static int counterP2;
    static int counterQ2;
    static int[][][] int3Grid;
    static boolean[] boolArrayB;
    static int counterR2;
    static int columnIndex;
    static int counterT2;
    static int counterU;
    static int counterV2;
    static int counterW2;
    static int counterZ2;
    static int counterAA2;
    static int counterAB;
    static int counterAC;
    static int counterAD;
    static boolean flagZ;
    static boolean flagAA;
    static byte[] byteBufferB;
    static byte[] byteBufferC;
    static byte byteC;
    static int scoreBase;
    static int stateAF;
    static int aiMode;
    static int menuId;
    static byte byteD;
    static boolean dialogOpen;
    static boolean flagCC;
    static byte byteE;
    static byte bombPhase;
    static boolean dirtyFlag;
    static boolean flagEE;
    static boolean flagFF;
    static boolean autoAim;
    static int[] aimVector = buildAngleTable(0, 0);
    static int aimStrength;
    static int aimAngle;
    static boolean flagHH = true;
    static boolean collisionEnabled;
    static long lastTickTime;
    static int[] angleTable = buildAngleTable(0, 0);
    static int maxScale = 131072;
    static Physics actorF;
    static Physics actorG;
    static Physics actorH;
    static Physics actorI;
    static String[] labelTable = new String[25];
    static Actor[] layers = new Actor[25];
    static Actor layerB;
    static Actor compass;
    static Actor cursorSprite;
    static Actor[] layerArrayB;
    static Actor[] arrowButtons;
    static Actor[] choiceWidgets = new Actor[2];
    static Actor[] layerArrayE;
    static Actor[] hudSprites = new Actor[2];
    static Actor[] layerArrayG = new Actor[3];
    static Actor endWidget;
    static Actor layerF;
    static Actor bannerSprite;
    static int selectedIndex;
    static Actor arrowWidget;
    static int nextEventA;
    static int nextEventB;
    static int currentColor;
    static long lastShotTime;
    static boolean flagZZ;
    static boolean flagAC;
    static int baseX = 37 - levelIndex * 37;
    static int baseY;
    static boolean flagAI;
    static long longC;
    int[] screenStack = new int[8];
    int screenDepth;
    static int drawX;
    static int drawY;
    static boolean flagAJ;
    boolean finished = true;
    boolean splashShown = true;
    long idleMillis = 0L;
    boolean frameRequested = false;
    boolean running = true;
    boolean resumed;
    static boolean pausedFlag;
    static Image backBuffer;
    static Graphics backGraphics;
    volatile boolean painting;
    /**
     * Timestamp of the last paced frame. waitForFrame() measures each frame from this value, and
     * showNotify() measures background time against it.
     */
    static long startTime = System.currentTimeMillis();
    long previousTime;
    static int elapsed;
    static int frameIndex;
    static Random random;
    /**
     * 128x160 off-screen frame. The loading-text clip and its centre x of 64 in drawFrame() assume
     * this size.
     */
    Image offscreenImage = Image.createImage(128, 160);

    // ── State stack operations ──

    // Leaves the top screen and drops it from the stack
    private void popScreen() {
        onStateEvent(screenStack[screenDepth], 2, false);
        // Callers keep screenDepth above 0 here. At 0 the depth would drop to -1 and the next
        // screenStack[screenDepth] read would fail.
        screenStack[screenDepth--] = -1;
    }

    // Leaves every screen on the stack and starts over with the given one
    private void setRootScreen(int screenId) {
        // Screens leave from the top down, so each one gets its leave event (2) in reverse order
        // of entry. Emptied slots are reset to -1.
        while (screenDepth > 0) {
            onStateEvent(screenStack[screenDepth], 2, false);
            screenStack[screenDepth--] = -1;
        }
        // Slot 0 is reused, not cleared. The old root gets its leave event before being
        // overwritten, and the new screen gets its enter event (0) only after it sits in slot 0.
        onStateEvent(screenStack[0], 2, false);
        screenStack[0] = screenId;
        onStateEvent(screenId, 0, false);
    }

    // Enters a screen on top of the current one
    private void pushScreen(int screenId) {
        // Depth is raised before the store. The stack holds 8 entries, so nesting deeper than
        // index 7 is out of range.
        screenDepth++;
        screenStack[screenDepth] = screenId;
        onStateEvent(screenId, 0, false);
    }

    // Leaves the top screen and puts the given one in its place
    private void replaceScreen(int screenId) {
        // The leave event goes out while the old id is still in the slot, and the enter event only
        // after the new id replaces it.
        onStateEvent(screenStack[screenDepth], 2, false);
        screenStack[screenDepth] = screenId;
        onStateEvent(screenId, 0, false);
    }

    private void setInstanceSlot(int screenId) {
        // This writes at frameCount2, not at screenDepth, and calls setupScreen() instead of
        // sending the enter event through onStateEvent().
        instanceSlots[frameCount2] = screenId;
        setupScreen(screenId, 0);
    }

    public Game() {
        super();
        // All static resets run before instance is assigned, because resetState() sets instance to
        // null.
        resetState();
        Physics.resetState();
        Actor.resetState();
        SpriteSheet.resetState();
        instance = this;
        random = new Random();
        this.setFullScreenMode(true);
        // The thread starts last, so run() sees random and instance already set.
        new Thread(this).start();
    }

    public final void enterGame() {
        // Bring the canvas back to the front after a pause
        if (GameMidlet.paused && !this.splashShown) {
            Display.getDisplay(GameMidlet.midlet).setCurrent(this);
        }
        // First-time initialization
        if (backBuffer == null) {
            backBuffer = GameMidlet.midlet.backBuffer;
            backGraphics = backBuffer.getGraphics();
            initTables();
            this.screenDepth = 0;
            screenStack[0] = 0;
            onStateEvent(0, 0, false);
        }
        GameMidlet.paused = false;
        // Lets later showNotify() calls act. Before the first enterGame() they do nothing.
        resumed = true;
        this.repaint();
    }

    public final void run() {
        while (this.running && GameMidlet.instance != null && !this.stopRequested) {
            long currentTimeMillis = System.currentTimeMillis();
            // Skips the pass while a paint is in progress, so the loop never starts a second frame
            // on top of one still drawing.
            if (this.painting) {
                continue;
            }
            if (!GameMidlet.paused) {
                // During the splash the frame is built by calling paint(null) directly. With no
                // Graphics, paint() draws off-screen but never copies to the display.
                if (this.splashShown) {
                    this.paint(null);
                } else {
                    this.repaint();
                    this.serviceRepaints();
                }
            }
            Thread.yield();
            if (!this.frameRequested) {
                continue;
            }
            this.frameRequested = false;
            if (!GameMidlet.paused) {
                // Only unpaused time counts. The span covers this pass's paint and yield.
                this.idleMillis += System.currentTimeMillis() - currentTimeMillis;
            }
            if (this.idleMillis > 60000L && !GameMidlet.paused) {
                this.finished = true;
                break; // leave the loop once a minute has been counted
            }
        }
        // The loop also ends when the midlet instance is gone, and then shutdown is not called.
        if (GameMidlet.instance != null) {
            GameMidlet.shutdown(this.finished);
        }
    }

    //  Canvas paint override -- draws the game screen.
    //  Double-buffers through offscreenImage.

    public final void paint(Graphics graphics) {
        // The painting flag stops run() and the system paint callback from drawing at the same
        // time.
        if (this.painting || GameMidlet.paused) {
            return;
        }
        this.painting = true;
        Graphics offscreenGraphics = offscreenImage.getGraphics();
        drawFrame(offscreenGraphics);
        if (!GameMidlet.finished && !GameMidlet.paused && graphics != null) {
            // Anchor 0 places the image by its top-left corner at the origin.
            graphics.drawImage(offscreenImage, 0, 0, 0);
        }
        this.painting = false;
    }

    //  Main frame drawing -- called each game frame.
    //  Renders all layers and dispatches state-specific overlays.

    private void drawFrame(Graphics graphics) {
        // showNotify() sets this on resume. The first frame after that only clears it, first
        // ending the game if screen 26 is on top, and does not advance state.
        if (GameMidlet.finished) {
            if (this.screenStack[this.screenDepth] == 26) {
                endGame();
            }
            GameMidlet.finished = false;
            Thread.yield();
            return;
        }
        this.waitForFrame();
        pollKeys(true);
        // The top screen gets event 1 once per frame. Event 0 is sent on entry and event 2 on
        // leaving.
        this.onStateEvent(this.screenStack[this.screenDepth], 1, true);
        // Each layer group goes through a pass with null before its drawing pass. The group passed
        // true draws into backBuffer, and the group passed false draws over it onto the frame.
        Actor.renderSlots(null, true);
        Actor.renderSlots(backGraphics, true);
        if (!this.splashShown && flagAI) {
            // 80x156 window shifted by baseX/baseY. It stays in force for the rest of the frame
            // unless reset.
            graphics.setClip(5 + baseX, 4 + baseY, 80, 156);
        }
        if (!this.splashShown) {
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(backBuffer, drawX, drawY, 20);
        }
        Actor.renderSlots(null, false);
        if (!this.splashShown) {
            Actor.renderSlots(graphics, false);
        }
        flagAC = false;

        // Loading screen overlay
        if (this.screenStack[this.screenDepth] == 2 && !this.splashShown) {
            // Resets the clip, since the table clip from above may still apply.
            graphics.setClip(0, 0, 128, 160);
            // 0xFFFFFF, white.
            graphics.setColor(16777215);
            // System face, plain style, small size.
            graphics.setFont(Font.getFont(0, 0, 8));
            // Anchor 17 is TOP|HCENTER, so x = 64 centres the text on the 128-pixel width.
            graphics.drawString(cMIDlet.languageIndex == 0 ? "Loading" : "Chargement", 64, 130, 17);
        }
        // Overlay drawn once when flagged
        if (flagZZ && !this.splashShown) {
            drawOverlay(graphics);
            flagZZ = false;
        }
        // First frame transition
        if (this.splashShown && this.screenStack[this.screenDepth] == 37) {
            // Ends the splash. From the next pass run() draws through repaint() instead of
            // paint(null).
            Display.getDisplay(GameMidlet.midlet).setCurrent(this);
            this.splashShown = false;
        }
    }

    // Waits until at least 66 ms have passed since the previous frame
    private void waitForFrame() {
        // This is a busy wait: it yields until 66 ms have passed, about 15 frames a second. flagAJ
        // skips the wait. elapsed keeps the real interval, which may exceed 66.
        frameIndex++;
        this.previousTime = startTime;
        while (true) {
            startTime = System.currentTimeMillis();
            elapsed = (int) (startTime - this.previousTime);
            if (elapsed >= 66 || flagAJ) {
                return;
            }
            Thread.yield();
        }
    }

    public final void hideNotify() {
        GameMidlet.finished = false;
        GameMidlet.paused = true;
        // pausedFlag is raised only while flagI is set, and it is cleared again below when screen
        // 0 is on top.
        if (flagI) {
            pausedFlag = true;
        }
        stopAllAudio();
        stopAllAudio();
        // Input state is cleared, so no key stays held across the pause.
        cursorX = cursorY;
        flags = 0;
        ignoredFlags = 0;
        holdTimer = 0;
        flags ^= flags;
        // On screen 28 with this menu and the first entry selected, the selection moves to entry 1
        // and the widgets are marked for redraw. The arrow is placed one pixel below entry 1's
        // cursorY.
        if (this.screenStack[this.screenDepth] == 28 && menuId == 3080205 && selectedIndex == 0) {
            arrowWidget.paintAt(backGraphics, 0, 0);
            layerArrayG[selectedIndex].flagC = true;
            selectedIndex = 1;
            arrowWidget.cursorY = layerArrayG[selectedIndex].cursorY + selectedIndex;
            arrowWidget.flagC = true;
            layerArrayG[selectedIndex].flagC = true;
        }
        if (this.screenStack[this.screenDepth] == 0) {
            pausedFlag = false;
        }
    }

    public final void showNotify() {
        if (this.resumed) {
            // Makes the next drawFrame() skip one update, as described there.
            GameMidlet.finished = true;
            GameMidlet.paused = false;
            if (actorF != null) {
                actorF.spriteSheet.drawDirty = true;
            }
            cursorX = cursorY;
            flags = 0;
            ignoredFlags = 0;
            holdTimer = 0;
            flags ^= flags;
            // Shift the timestamp by the time spent in the background
            if (longC != 0L) {
                // Keeps longC the same distance before the current time as it was before the last
                // frame. For example, longC 10000, startTime 12000 and a resume at 20000 give
                // 18000, so it is still 2000 ms behind. 0 means unset and is left alone.
                longC = longC - startTime + System.currentTimeMillis();
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        enqueueKey(keyMask(keyCode), 1);
        // This stores the frame time of the press, not the exact key time.
        lastShotTime = startTime;
    }

    protected final void keyReleased(int keyCode) {
        enqueueKey(keyMask(keyCode), 0);
    }

    /**
     * Puts every static field back to a starting value so a new Game starts clean. It must cover
     * every static field, since statics outlive the instance.
     */
    private static void resetState() {
        // Core
        instance = null;
        frameCount = 0;
        objectCache = null;
        dataBuffer = null;
        dataSlots = null;
        bufferPos = 0;
        bufferLimit = 0;
        bufferMark = 0;

        // Streams
        dataStream = null;
        inputOffset = 0;
        inputLength = 0;

        // Audio
        players = new Player[16];
        mode = 0;
        paused = false;
        selectedIndex2 = 0;

        // Save data
        saveData = null;

        // Rendering
        activeSprite = null;
        images = new Image[]{null, null, null, null};
        currentImageId = -1;
        subState = 0;
        menuStep = 0;
        state = 0;
        lineHeight = 0;
        loadPhase = 0;
        loadStep = 0;
        loadCount = -1;
        ignoredFlags = 0;
        flags = 0;
        cursorX = 0;
        cursorY = 0;
        holdTimer = 0;
        drawDirty = false;
        channelVolumes = new int[16];
        colorTable = null;
        levelOffsets = null;
        actorA = null;
        activeCue = null;
        actorB = null;
        activeActor = null;
        counterG = 0;
        counterH = 0;
        counterI = 0;
        indexMap = null;
        counterJ = 0;
        counterK = 0;
        counterL = 0;
        bonusIndex = 0;
        count = 0;
        activeFlags = 0;
        flagC = false;
        actionMask = new int[8];
        cushionMask = new int[2];
        counterP = 0;
        counterQ = 0;
        actorList = null;
        counterR = 0;
        counterS = 0;
        counterT = 0;
        counterV = 0;
        counterW = 0;
        counterX = 0;
        intMap = null;
        channelTable = new int[5][2];
        dirty = false;
        animating = false;
        actorD = null;
        bestScore = 0;
        bestMove = 0;
        channelSlots = new Object[60][5];
        channelCount = 0;
        intBuffer = new int[24];
        counterB = 0;
        chosenIndex = 0;
        byteFlag = 0;
        flagF = false;
        counterD = 0;
        counterE = 0;
        flagI = false;
        flagJ = false;
        byteB = 0;
        fadeBuffer = null;
        boolArray = new boolean[2];
        flagK = false;
        flagL = false;
        flagM = false;
        flagN = false;
        flagO = false;
        flagP = false;
        flagQ = false;
        flagR = false;
        flagS = false;
        flagT = false;
        flagU = false;
        flagW = true;
        flagX = false;
        counterG2 = 0;
        counterH2 = 0;
        counterI2 = 0;
        counterJ2 = 0;
        counterK2 = 0;
        counterL2 = 0;
        actorE = null;
        tally = 0;
        intArrayB = buildAngleTable(0, 0);
        flagY = false;
        counterN2 = 0;
        counterO2 = 0;
        counterP2 = 0;
        counterQ2 = 0;
        int3Grid = (int[][][]) null;
        boolArrayB = null;
        counterR2 = 0;
        columnIndex = 0;
        counterT2 = 0;
        counterU = 0;
        counterV2 = 0;
        counterW2 = 0;
        counterZ2 = 0;
        counterAA2 = 0;
        counterAB = 0;
        counterAC = 0;
        counterAD = 0;
        flagZ = false;
        flagAA = false;
        byteBufferB = null;
        byteBufferC = null;
        byteC = 0;
        scoreBase = 0;
        stateAF = 0;
        aiMode = 0;
        menuId = 0;
        byteD = 0;
        dialogOpen = false;
        flagCC = false;
        byteE = 0;
        bombPhase = 0;
        dirtyFlag = false;
        flagEE = false;
        flagFF = false;
        autoAim = false;
        aimVector = buildAngleTable(0, 0);
        aimStrength = 0;
        aimAngle = 0;
        flagHH = true;
        collisionEnabled = false;
        lastTickTime = 0L;
        angleTable = buildAngleTable(0, 0);
        maxScale = 131072;
        actorF = null;
        actorG = null;
        actorH = null;
        actorI = null;
        labelTable = new String[25];
        layers = new Actor[25];
        layerB = null;
        compass = null;
        cursorSprite = null;
        layerArrayB = null;
        arrowButtons = null;
        choiceWidgets = new Actor[2];
        layerArrayE = null;
        hudSprites = new Actor[2];
        layerArrayG = new Actor[3];
        endWidget = null;
        layerF = null;
        bannerSprite = null;
        titleSprite = null;
        flagJJ = false;
        spriteSlots = new Actor[12];
        menuType = 0;
        itemCount = 0;
        itemTotal = 0;
        flagKK = false;
        selectedIndex = 0;
        arrowWidget = null;
        cursorWidget = null;
        titleWidget = null;
        flagLL = false;
        flagMM = false;
        flagNN = false;
        clipRect = new int[4];
        clipRectB = new int[4];
        winTimer = 0;
        loseTimer = 0;
        loadProgress = 0;
        slideDirection = 0;
        updateCount = 0;
        helpSprite = null;
        pageCount = 0;
        nextEventA = 0;
        nextEventB = 0;
        leftWidget = null;
        leftArrow = null;
        currentColor = 0;
        targetColor = 0;
        colorA = 0;
        colorB = 0;
        collisionPairs = new Physics[75][2];
        collisionCount = 0;
        collisionIndex = 0;
        bufferIndex = new int[2];
        tabLabels = new String[2];
        levelIndex = 0;
        flagOO = false;
        foulFlag = false;
        aimLocked = false;
        autoSelect = false;
        fixedScale = 4096;
        fixedScaleB = 16384;
        collisionFlags = 0;
        collidedLeft = false;
        collidedRight = false;
        touchMask = 0;
        touchBits = 0;
        comboCount = 0;
        hitCount = 0;
        bufferSlots = new int[2];
        shortBuffer = new short[32];
        shortBufferB = new short[32];
        byteBufferD = new byte[160];
        pathStepA = 0;
        pathStepB = 0;
        pathStepC = 0;
        pathStepD = 0;
        pathStepE = 0;
        cursorActor = null;
        enemySprites = new Physics[6];
        actorSlots = new Physics[16];
        sortedActors = new int[15][2];
        sortedCount = 0;
        sortedIndex = 0;
        sortPass = 0;
        flagUU = true;
        sortStep = 0;
        flagVV = false;
        hoverSprite = null;
        cornerWidget = null;
        bannerWidget = null;
        flagWW = false;
        lastShotTime = 0L;
        needsRepaint = false;
        hasFocus = false;
        flagZZ = false;
        tickBuffer = new int[2];
        compressedData = null;
        tickCountB = 0;
        scratchArray = null;
        flagAA2 = false;
        timeLimit = 750;
        flagAB = false;
        flagAC = false;
        flagAD = false;
        tickAccum = 0;
        // levelIndex was set to 0 above, so baseX becomes 60.
        baseX = 60 - levelIndex * 60;
        baseY = 0;
        extraSprites = new Actor[6];
        selectedWidget = null;
        messageType = 0;
        messageTimer = 0;
        messageCount = 0;
        messageHidden = false;
        messagePending = false;
        messageLines = new String[5];
        flagAG = false;
        slotCount = 0;
        backgroundImage = null;
        stringTable = null;
        titleText = null;
        subtitleText = null;
        textOffsetX = 0;
        textOffsetY = 0;
        textPhase = 0;
        touchActive = false;
        buttonHeld = new boolean[2];
        flagAI = false;
        slotActive = new boolean[2];
        msgHead = 0;
        msgTail = 0;
        msgIndex = 0;
        messageText = new String[4];
        messageCodes = new int[4];
        spriteSheets = new SpriteSheet[16];
        longC = 0L;
        drawX = 0;
        drawY = 0;
        flagAJ = false;
        pausedFlag = false;
        flagAR = true;
        flagAS = true;

        // Painting
        backBuffer = null;
        backGraphics = null;
        // The frame clock restarts from the reset, so the first waitForFrame() measures from here.
        startTime = System.currentTimeMillis();
        elapsed = 0;
        frameIndex = 0;
        random = null;
    }

    /**
     * Drops references so arrays, images and actors can be collected. Primitive fields keep their
     * values. resetState() must run before any of these are used again.
     */
    static void releaseResources() {
        instance = null;
        objectCache = null;
        dataBuffer = null;
        dataSlots = null;
        dataStream = null;
        players = null;
        saveData = null;
        activeSprite = null;
        images = null;
        channelVolumes = null;
        colorTable = null;
        levelOffsets = null;
        actorA = null;
        activeCue = null;
        actorB = null;
        activeActor = null;
        indexMap = null;
        actionMask = null;
        cushionMask = null;
        actorList = null;
        intMap = null;
        channelTable = null;
        actorD = null;
        channelSlots = null;
        intBuffer = null;
        fadeBuffer = null;
        boolArray = null;
        actorE = null;
        intArrayB = null;
        int3Grid = null;
        boolArrayB = null;
        byteBufferB = null;
        byteBufferC = null;
        aimVector = null;
        angleTable = null;
        actorF = null;
        actorG = null;
        actorH = null;
        actorI = null;
        labelTable = null;
        layers = null;
        layerB = null;
        compass = null;
        cursorSprite = null;
        layerArrayB = null;
        arrowButtons = null;
        choiceWidgets = null;
        layerArrayE = null;
        hudSprites = null;
        layerArrayG = null;
        endWidget = null;
        layerF = null;
        bannerSprite = null;
        titleSprite = null;
        spriteSlots = null;
        arrowWidget = null;
        cursorWidget = null;
        titleWidget = null;
        clipRect = null;
        clipRectB = null;
        helpSprite = null;
        leftWidget = null;
        leftArrow = null;
        collisionPairs = null;
        bufferIndex = null;
        tabLabels = null;
        bufferSlots = null;
        shortBuffer = null;
        shortBufferB = null;
        byteBufferD = null;
        cursorActor = null;
        enemySprites = null;
        actorSlots = null;
        sortedActors = null;
        hoverSprite = null;
        cornerWidget = null;
        bannerWidget = null;
        tickBuffer = null;
        scratchArray = null;
        extraSprites = null;
        selectedWidget = null;
        messageLines = null;
        backgroundImage = null;
        stringTable = null;
        titleText = null;
        subtitleText = null;
        buttonHeld = null;
        slotActive = null;
        messageText = null;
        messageCodes = null;
        spriteSheets = null;
        backBuffer = null;
        backGraphics = null;
        random = null;
    }
}
