package QuateTro;

import SellaNia.cMIDlet;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable
{
    boolean running = false;
    static Game instance;
    public static int frameCount;
    private static Object[] objectCache;
    private static byte[] dataBuffer;
    private static int[] dataSlots;
    private static DataInputStream dataStream = null;
    private static Player[] players = new Player[15];
    private static byte mode;
    private static boolean paused = false;
    public static byte[] saveData;
    private static Actor activeSprite;
    private static byte charSpacing;
    private static byte menuStep;
    private static byte state;
    private static byte lineHeight;
    static int ignoredFlags;
    /**
     * Keys count as pressed only where flags is set and ignoredFlags is clear. The one exception
     * is the 0x200 bit, which is tested on flags alone.
     */
    static int flags;
    static int cursorX;
    static int cursorY;
    static int holdTimer;
    static boolean drawDirty;
    static int[] channelVolumes = new int[16];
    static int[] colorTable;
    static int[] levelOffsets;
    static Physics firstBall = null;
    static Physics activeActor = null;
    static int[] indexMap = null;
    static int scrollStep;
    static int loadCounter;
    static int count;
    static int activeFlags;
    static boolean optionEnabled;
    /**
     * Four ints per player, addressed as currentPlayer * 4.
     */
    static int[] actionMask = new int[8];
    static int[] cushionMask = new int[2];
    static int queueHead;
    static int queueTail;
    static int timer;
    int updateCount;
    static int velocity;
    static int[] tablePositions;
    static boolean dirty;
    static boolean animating;
    static int channelCount;
    static int chosenIndex;
    static int displayIndex;
    static int eventCount = 0;
    /**
     * Each entry is the current step of the sub-state machine run by handleSubState for states 43
     * and 44. -1 means that machine has finished.
     */
    int[] nextStates = new int[8];
    int instanceTag;
    boolean resumePending = false;
    static boolean inTransition = false;
    static boolean redrawEnabled = true;
    static boolean endPending;
    static byte textLayout;
    static boolean[] playerFlags = new boolean[2];
    static boolean strongShot;
    static boolean resumeRolling;
    static boolean resumeCharge;
    static boolean resumeStrike;
    static boolean resumeImpact;
    static boolean resumeCue;
    static boolean resumePlacing;
    static boolean resumeAiming;
    static boolean resumeMoving;
    static boolean restoreIndicator;
    static boolean pendingFlag;
    static boolean aimChanged = true;
    static int levelNumber;
    static int menuCounter;
    static int tally;
    static int[] savedCuePosition = makePoint(0, 0);
    static boolean cuePlaced;
    static int linesPerPage;
    static int pageCount;
    static int pageIndex;
    static int helpTopic;
    static int[][][] levelGrids;
    static boolean[] slotFlags;
    static int phase;
    static int turnCount;
    static int roundCount;
    static int viewIndex;
    static int zoomLevel;
    static int playerScore;
    static int opponentScore;
    static int loadStage;
    static boolean keepMenu;
    static boolean menuRebuild;
    static byte[] levelData;
    static byte[] tableData;
    static int gameMode;
    static int previousSelection;
    static int inputMode;
    static int dialogId;
    static byte difficulty;
    static boolean aiMoving;
    static boolean skipRequested;
    static byte hintFrame;
    static byte pendingEvent;
    static boolean cueInHand;
    static boolean respotPending;
    static boolean shotReady;
    static int shotPower;
    static int powerLevel;
    static boolean showGuide = true;
    static boolean delayElapsed;
    static long lastTickTime;
    static int[] viewOrigin = makePoint(0, 0);
    /**
     * 131072 is the starting speed. It is restored when state 22 is left and when a game restarts
     * from dialog 28.
     */
    static int cueSpeed = 131072;
    static Physics cueStick;
    static Physics cueBall;
    static Physics movingBall;
    static Actor[] sprites = new Actor[25];
    static Actor placementHint;
    static Actor aimLine;
    static Actor[] playerPanels;
    static Actor[] playerBadges;
    static Actor[] playerAvatars = new Actor[2];
    static Actor[] scoreBars;
    static Actor[] menuIcons = new Actor[3];
    static Actor endBanner;
    static Actor infoIcon;
    static Actor progressIcon;
    static Actor hintIcon;
    static boolean exitRequested;
    static Actor[] menuItems = new Actor[12];
    static int menuLength;
    static int mainMenuCount;
    static int menuIconCount;
    static int selectedIndex;
    static Actor menuFrame;
    static Actor titleLogo;
    static Actor titleSprite;
    static boolean titleActive;
    static boolean titleIntro;
    static int[] clipRect = new int[4];
    static int introStep;
    static int scrollOffset;
    static int scrollTarget;
    static int scrollLimit;
    static int animationTick;
    static Actor messageBox;
    static int messageLength;
    static int messageStart;
    static Actor downArrow;
    static Actor upArrow;
    static int pottedCount;
    /**
     * -1 selects the interactive placement and aiming states. Any other value selects the
     * automatic ones.
     */
    static int[] controllerIds = new int[2];
    static int currentPlayer;
    static boolean breakShot;
    static boolean foulCommitted;
    static boolean resultReady;
    /**
     * pushStep starts at 4096 and grows while aiming. pushRate starts at 16384 and grows while
     * placing.
     */
    static int pushStep = 4096;
    static int pushRate = 16384;
    static int[] playerSlots = new int[2];
    /**
     * State 20 copies all 32 entries into savedBallStates when its first sub-stage starts.
     */
    static short[] ballStates = new short[32];
    static short[] savedBallStates = new short[32];
    static int rounds;
    static int stage;
    static int subStage;
    static int waitTimer;
    static int savedAim;
    static Physics ghostBall;
    /**
     * Balls are indexed by slot 0..15. Bit n of activeFlags marks slot n for respotting.
     */
    static Physics[] balls = new Physics[16];
    static int threshold;
    static int loadDelay;
    static boolean moved;
    static Actor pauseOverlay;
    static Actor messageArrow;
    static Actor menuCursor;
    static boolean overlayShown;
    static boolean sceneChanged;
    static boolean inMainMenu;
    static boolean pauseRequested;
    static int[] playerPalettes = new int[2];
    static int recordIndex;
    static byte[] records;
    static int[] loadedData;
    static boolean confirmWithSelect;
    /**
     * Restored to 750 each time the impact state (19) is left.
     */
    static int delay = 750;
    static boolean textPending;
    static boolean needsRedraw;
    static boolean lockInput;
    static int viewPlayer;
    static int baseX = 37 - ((QuateTro.Game) null).currentPlayer * 37;
    static int baseY;
    static Actor resultBanner;
    static int countdown;
    static boolean messagePending;
    static String[] messageLines = new String[5];
    static boolean exitPending;
    static int nextState;
    static String[] pageTexts;
    static String bodyText;
    static String headerText;
    static int lineTotal;
    static int listCount;
    static boolean resetPending;
    static int msgIndex;
    static String[] messageText = new String[4];
    static int[] messageCodes = new int[4];
    static long pauseUntil;
    /**
     * screenStack holds up to 8 state ids, and screenDepth is the index of the top one. Several
     * states read screenStack[screenDepth - 1] to forward updates to the state below or to decide
     * what to restore.
     */
    int[] screenStack = new int[8];
    int screenDepth;
    static int drawX;
    static boolean pressed;
    /**
     * Set by the quit paths through state 41: true for 3080203, false for 3080205.
     */
    boolean finished = true;
    static int elapsed;

    // Screen state handler: event 0 enters the state, 1 updates it, 2 leaves it.
    private void onStateEvent(int stateId, int event, boolean isTop)
    {
        // isTop is true only for the state on top of screenStack. Lower states are updated through
        // screenStack[screenDepth - 1] with isTop false. They then skip all input and transitions
        // and only advance their animation.
        switch (stateId)
        {
        case 0:
            if (event == 1)
            {
                if (isTop)
                {
                    phase = 0;
                    nextState = 1;
                    swapState(2);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                loadDelay = 5;
                loadedData = loadInts(loadedData, 51);
                return;
            }
            if (event == 2)
            {
                releaseLoader();
                finishLoading();
                acquireResource(54);
                acquireResource(55);
                acquireResource(56);
                acquireResource(57);
                acquireResource(11);
                loadStage = -1;
                return;
            }
            return;
        case 1:
            if (event == 1)
            {
                if (isTop)
                {
                    musicOn = cMIDlet.soundEnabled;
                    if (musicOn)
                    {
                        playMusic(0);
                    }
                    swapState(37);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                Actor.setPalette(playerPalettes[currentPlayer]);
                musicOn = true;
                prepareSplash();
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                updateHud(-1, 3211267);
                drawDirty = true;
                return;
            }
            if (event == 2)
            {
                musicWanted = musicOn;
                setMenuMode(1);
                releaseSprite(menuItems[0]);
                releaseSprite(menuItems[1]);
                releaseSprite(menuItems[2]);
                return;
            }
            return;
        case 2:
            if (event == 1)
            {
                updateLoading();
                if (isTop && loadStage >= 5)
                {
                    swapState(nextState);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                updateHud(-1, -1);
                if (phase == 1)
                {
                    stopSounds();
                    redrawEnabled = true;
                }
                if (loadPhase(phase) && phase != 0)
                {
                    swapState(nextState);
                    return;
                }
                loadStage = loadStage == -1 ? 0 : 2;
                pressed = true;
                return;
            }
            if (event == 2)
            {
                pressed = false;
                if (phase == 1)
                {
                    redrawEnabled = true;
                }
                return;
            }
            return;
        case 4:
            inGame = true;
            if (event == 1)
            {
                updateScreen();
                if (isTop)
                {
                    // The checks run in a fixed order: queued messages, then sliding the view to
                    // the current player, respotting, cue-in-hand placement, aiming, and finally
                    // striking. Each check pushes one state and returns, so later checks wait
                    // until that state pops.
                    if (!isMessageQueueEmpty())
                    {
                        pushState(40);
                        return;
                    }
                    if (viewPlayer != currentPlayer)
                    {
                        viewPlayer = currentPlayer;
                        pushState(65);
                        return;
                    }
                    // Only one flagged ball is respotted per update: its bit in activeFlags is
                    // cleared and state 58 is pushed. The next flagged slot is handled after state
                    // 58 pops back here. Slot 0 is never visited.
                    if (respotPending)
                    {
                        int[] position = new int[2];
                        // The search starts at y = -720896 and moves 81920 per try. After six
                        // tries (-229376), the seventh step reaches -147456, which passes -204800.
                        // The ball then jumps to -802816 and the direction reverses.
                        int step = 81920;
                        for (int slot = 15; slot > 0; slot--)
                        {
                            if ((activeFlags >> slot & 1) != 0)
                            {
                                Physics ball = balls[slot];
                                int startY = -720896;
                                // position keeps where the ball was before respotting. bounds
                                // receives the spot, and moveTo receives the old position.
                                setVector(position, ball.x, ball.y);
                                ball.x = 753664;
                                ball.y = startY;
                                // Slide along the spot line until the ball no longer overlaps another
                                while (Physics.isOverlapping(ball))
                                {
                                    ball.y += step;
                                    if (ball.y >= -204800)
                                    {
                                        ball.y = -802816;
                                        step = -step;
                                    }
                                }
                                ball.outOfPlay = false;
                                ball.potted = false;
                                ball.path = null;
                                ball.stage = 3;
                                ball.sprite.setSequence(2);
                                setVector(ball.bounds, ball.x, ball.y);
                                ball.moveTo(position[0], position[1]);
                                movingBall = ball;
                                // A nextState of -1 makes state 58 pop straight back here instead
                                // of pushing another state.
                                nextState = -1;
                                activeFlags &= ~(1 << slot);
                                pushState(58);
                                return;
                            }
                        }
                        // This is reached only when no slot from 15 down to 1 still has its bit
                        // set in activeFlags.
                        respotPending = false;
                    }
                    if (skipRequested && !breakShot)
                    {
                        movingBall = cueBall;
                        // A controller id of -1 selects the interactive states 8 and 9. Any other
                        // id selects the automatic states 43 and 44.
                        nextState = controllerIds[currentPlayer] == -1 ? 8 : 43;
                        cueInHand = true;
                    }
                    if (cueInHand && !cuePlaced)
                    {
                        resetAim();
                        movingBall = cueBall;
                        nextState = controllerIds[currentPlayer] == -1 ? 8 : 43;
                        // State 43 is put on the stack by writing screenStack and sending its
                        // enter event directly. Its first update comes from the stack on a later
                        // frame.
                        if (nextState == 43)
                        {
                            screenDepth++;
                            screenStack[screenDepth] = 43;
                            onStateEvent(43, 0, false);
                            return;
                        }
                        // For interactive placement, bounds start at the fixed break spot, which
                        // is also used at line 1803, before state 58 runs.
                        setVector(cueBall.bounds, 737280, -1966080);
                        pushState(58);
                        return;
                    }
                    // shotReady is set when states 17, 43 or 44 confirm a shot, and cleared when
                    // state 22 is left. It decides whether this turn aims (9 or 44) or strikes
                    // (18).
                    if (!shotReady)
                    {
                        delayElapsed = false;
                        resetAim();
                        if (controllerIds[currentPlayer] == -1)
                        {
                            pushState(9);
                            return;
                        }
                        pushState(44);
                        return;
                    }
                    pushState(18);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                // Entering the turn hub clears cuePlaced, so a turn with cueInHand always goes
                // through placement again.
                cuePlaced = false;
                beginTurn();
                return;
            }
            if (event == 2)
            {
                clearSelection();
                resetBoard();
                return;
            }
            return;
        case 6:
            finished = true;
            menuFlagSet = true;
            clearSelection();
            replaceState(41);
            return;
        case 7:
            if (event == 1)
            {
                if (isTop && ((flags & ~ignoredFlags) != 0 || isAnyPressed()))
                {
                    switch (gameMode)
                    {
                    case 0:
                        {
                            endBanner.removeFromSlot();
                            dialogId = 3080204;
                            pushState(28);
                            return;
                        }
                    default:
                        break;
                    }
                }
                return;
            }
            if (event == 0)
            {
                setNeedsRepaint(true);
                updateHud(-1, 3211270);
                stopSounds();
                playMusicTrack(2, true, 1);
                showWinScreen();
                if (playerAvatars[playerSlots[1]] != null)
                {
                    playerAvatars[playerSlots[1]].fixed = true;
                }
                return;
            }
            if (event == 2)
            {
                clearSelection();
                restoreView();
                return;
            }
            return;
        case 8:
            inGame = true;
            if (event == 1)
            {
                // Bit 3 of frameIndex changes every 8 frames, so the hint shows for 8 frames and
                // hides for 8.
                if ((frameIndex & 8) != 0)
                {
                    placementHint.addToSlot();
                }
                else
                {
                    placementHint.removeFromSlot();
                }
                if (resumePlacing)
                {
                    resumePlacing = false;
                    cueBall.sprite.fixed = false;
                    ghostBall.sprite.fixed = false;
                }
                if (!isMessageQueueEmpty())
                {
                    placementHint.removeFromSlot();
                    pushState(40);
                    return;
                }
                updateScreen();
                updatePlacement();
                // Holding the fast key raises pushRate by 4096 a frame from 16384 to the 65536 cap
                // in 12 frames. Releasing it resets the rate to 16384 at once.
                pushRate = isFastKeyHeld() ? Math.min(pushRate + 4096, 65536) : 16384;
                cueBall.update();
                ghostBall.update();
                if (isTop)
                {
                    if ((flags & ~ignoredFlags & 0x8000) != 0 || pauseKey)
                    {
                        resumePlacing = true;
                        cueBall.sprite.fixed = true;
                        ghostBall.sprite.fixed = true;
                        placementHint.removeFromSlot();
                        pushState(26);
                        return;
                    }
                    // Placement is accepted only where the cue ball overlaps no other ball.
                    // Otherwise the key press is ignored and placement continues.
                    if ((flags & ~ignoredFlags & 0x200020) != 0 && !Physics.isOverlapping(cueBall))
                    {
                        ghostBall.sprite.setSequence(0);
                        playSoundClip(10, false, 1);
                        cuePlaced = true;
                        aimChanged = true;
                        popState();
                        return;
                    }
                    // This test reads the raw flags, so the 0x200 bit opens state 42 even when it
                    // is set in ignoredFlags.
                    if (inputMode == 0 && (flags & 0x200) != 0)
                    {
                        placementHint.removeFromSlot();
                        pushState(42);
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                preparePlacement();
                placementHint = createTextSprite(wrapText(lookupString(3211264), 91));
                placementHint.configure(39, 45 + baseX, 140 + baseY, -99, -99, 1, 8, 2, false);
                return;
            }
            if (event == 2)
            {
                releaseSprite(placementHint);
                cueBall.sprite.setLayer(1);
                cueStick.update();
                if (skipRequested)
                {
                    skipRequested = false;
                    setNeedsRepaint(true);
                    cueStick.sprite.addToSlot();
                }
                // State 58 pops as soon as ghostBall.potted is true (line 2037), so leaving
                // placement sets it to end any pending move.
                ghostBall.potted = true;
                cuePlaced = true;
                return;
            }
            return;
        case 9:
            if (event == 1)
            {
                // The state below (normally 4) gets an update with isTop false, which only
                // refreshes the screen, before aiming input is read.
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (isTop)
                {
                    if (resumeAiming)
                    {
                        aimChanged = true;
                        resumeAiming = false;
                        cueStick.sprite.fixed = false;
                    }
                    if (!isMessageQueueEmpty())
                    {
                        resumeAiming = true;
                        cueBall.sprite.fixed = true;
                        pushState(40);
                        return;
                    }
                    if (viewPlayer != currentPlayer)
                    {
                        resumeAiming = true;
                        cueBall.sprite.fixed = true;
                        viewPlayer = currentPlayer;
                        pushState(65);
                        return;
                    }
                    if (skipRequested && cueInHand)
                    {
                        cueBall.bounds[0] = cueBall.x;
                        cueBall.bounds[1] = cueBall.y;
                        movingBall = cueBall;
                        resumeAiming = true;
                        pushState(58);
                        return;
                    }
                    // Confirming replaces the aim state with charging (17). When 17 pops, control
                    // returns to the state below, not to aiming.
                    if ((flags & ~ignoredFlags & 0x200020) != 0)
                    {
                        swapState(17);
                        return;
                    }
                    if ((flags & ~ignoredFlags & 0x8000) != 0 || pauseKey)
                    {
                        if (hintIcon != null)
                        {
                            hintIcon.removeFromSlot();
                        }
                        resumeAiming = true;
                        cueBall.sprite.fixed = true;
                        pushState(26);
                        return;
                    }
                    // The back key with the cue in hand only sets skipRequested. Line 595 acts on
                    // it on the next top update.
                    if ((flags & ~ignoredFlags & 0x4000) != 0 && cueInHand)
                    {
                        skipRequested = true;
                    }
                    if (inputMode == 0 && (flags & 0x200) != 0)
                    {
                        resumeAiming = true;
                        pushState(42);
                        return;
                    }
                }
                if (cueInHand && !isChoiceBlocked(0))
                {
                    updateHud(3211272, 3211271);
                }
                moved = false;
                // Fine rotation uses pushStep, the 0x400 bit turns by a fixed 2097152, and bits 2
                // and 8 cycle the target one step either way. Only the first matching branch
                // applies each frame.
                if (isFlagActive(1310992))
                {
                    moved = true;
                    setCameraYaw(pushStep);
                }
                else if (isFlagActive(655428))
                {
                    moved = true;
                    setCameraYaw(-pushStep);
                }
                else if ((flags & ~ignoredFlags & 0x400) != 0)
                {
                    moved = true;
                    setCameraYaw(2097152);
                }
                else
                {
                    int direction;
                    if ((flags & ~ignoredFlags & 2) != 0)
                    {
                        moved = true;
                        direction = 1;
                        cycleTarget(direction);
                    }
                    else if ((flags & ~ignoredFlags & 8) != 0)
                    {
                        moved = true;
                        direction = -1;
                        cycleTarget(direction);
                    }
                }
                if (moved)
                {
                    aimLine.sequence = 0;
                    aimChanged = true;
                    // While any aim input is held, pushStep grows 4096, 12288, 20480, and so on,
                    // reaching the 98304 cap on the twelfth moving frame. It drops back to 4096 on
                    // the first frame without movement.
                    pushStep = Math.min(pushStep + 8192, 98304);
                    cueStick.update();
                }
                else
                {
                    pushStep = 4096;
                }
                if (breakShot && inputMode == 0 && hintFrame != 0)
                {
                    // The hint icon is created once and kept. For a human player it blinks on
                    // alternate frames; otherwise it is only marked and never added here.
                    if (hintIcon == null)
                    {
                        hintIcon = new Actor();
                        hintIcon.configure(89, 0, 0, -99, -99, -99, 1, 0, true);
                    }
                    hintIcon.frame = (short) hintFrame;
                    if (controllerIds[currentPlayer] == -1)
                    {
                        // Blink the hint for a human player
                        if ((frameIndex & 1) == 0)
                        {
                            hintIcon.addToSlot();
                        }
                        else
                        {
                            hintIcon.removeFromSlot();
                        }
                    }
                    hintIcon.marked = true;
                }
                return;
            }
            if (event == 0)
            {
                aimChanged = true;
                resumeAiming = false;
                Game self;
                int leftKey;
                if (!cueInHand && gameMode == 0)
                {
                    self = this;
                    leftKey = -1;
                }
                else
                {
                    self = this;
                    leftKey = 3211272;
                }
                self.updateHud(leftKey, 3211271);
                resetAim();
                setSpriteFlags(true, true, true, false);
                playerPanels[0].removeFromSlot();
                playerPanels[1].removeFromSlot();
                cueStick.sprite.addToSlot();
                cueStick.update();
                aimLine.sequence = 0;
                aimLine.addToSlot();
                cueBall.sprite.fixed = false;
                showAimGuide();
                setNeedsRepaint(true);
                return;
            }
            if (event == 2)
            {
                resumeAiming = false;
                if (hintIcon != null && hintIcon.isLinked())
                {
                    hintIcon.removeFromSlot();
                }
                aimLine.removeFromSlot();
                cueBall.sprite.fixed = true;
                cueStick.sprite.sequence = 1;
                setNeedsRepaint(true);
                return;
            }
            return;
        case 16:
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                cueStick.update();
                if (isTop)
                {
                    if ((flags & ~ignoredFlags & 0x200020) != 0)
                    {
                        swapState(17);
                        return;
                    }
                    if ((flags & ~ignoredFlags & 0x8000) != 0 || pauseKey)
                    {
                        pushState(26);
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                powerLevel = 0;
                cueBall.sprite.marked = true;
                setNeedsRepaint(true);
                drawDirty = false;
                return;
            }
            return;
        case 17:
            inGame = true;
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (resumeCharge)
                {
                    updateHud(3211273, 3211271);
                    resumeCharge = false;
                    playerPanels[currentPlayer].addToSlot();
                    cueStick.sprite.fixed = false;
                }
                if (isTop)
                {
                    if ((flags & ~ignoredFlags & 0x8000) != 0 || pauseKey)
                    {
                        resumeCharge = true;
                        playerPanels[currentPlayer].removeFromSlot();
                        cueStick.sprite.fixed = true;
                        pushState(26);
                        return;
                    }
                    if ((flags & ~ignoredFlags & 0x200020) != 0)
                    {
                        shotReady = true;
                        popState();
                        return;
                    }
                    // Backing out zeroes the power and pops without setting shotReady. The turn
                    // hub then pushes aiming again.
                    if ((flags & ~ignoredFlags & 0x4000) != 0)
                    {
                        powerLevel = 0;
                        cueStick.update();
                        sceneChanged = true;
                        popState();
                        return;
                    }
                }
                cueStick.update();
                updatePower();
                // shotPower copies powerLevel every frame, so the strength at the moment of
                // confirming survives the powerLevel reset in state 19.
                shotPower = powerLevel;
                drawDirty = false;
                return;
            }
            if (event == 0)
            {
                resumeCharge = false;
                updateHud(3211273, 3211271);
                playerPanels[currentPlayer].fixed = false;
                playerPanels[currentPlayer].addToSlot();
                cueStick.sprite.sequence = 5;
                showGuide = true;
                powerLevel = 0;
                cueStick.update();
                setNeedsRepaint(true);
                return;
            }
            if (event == 2)
            {
                cueStick.sprite.sequence = 1;
                drawDirty = true;
                return;
            }
            return;
        case 18:
            inGame = true;
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (resumeStrike)
                {
                    resumeStrike = false;
                    playerPanels[currentPlayer].fixed = false;
                }
                cueStick.update();
                Actor stickSprite;
                int sequence;
                if (cueSpeed == 40960)
                {
                    stickSprite = cueStick.sprite;
                    sequence = 9;
                    stickSprite.sequence = sequence;
                }
                else if (cueSpeed > threshold)
                {
                    stickSprite = cueStick.sprite;
                    sequence = 8;
                    stickSprite.sequence = sequence;
                }
                if (isTop)
                {
                    if ((flags & ~ignoredFlags & 0x8000) != 0 || pauseKey)
                    {
                        resumeStrike = true;
                        playerPanels[currentPlayer].fixed = true;
                        pushState(26);
                        return;
                    }
                    // The swap to 19 waits until stage reaches 3, unless rounds is -1 or this is
                    // the break shot. Until then, each frame either runs the next stage or makes
                    // two sweep passes that reduce waitTimer.
                    if (rounds != -1 && !breakShot && stage != 3)
                    {
                        if (waitTimer <= 0)
                        {
                            if (stage < 3)
                            {
                                if (stage == 0)
                                {
                                    prepareStage();
                                }
                                runStage();
                            }
                            waitTimer = 50;
                            return;
                        }
                        for (int pass = 0; pass < 2; pass++)
                        {
                            waitTimer = Physics.sweep(Physics.weights, waitTimer, true);
                            if (waitTimer < 0)
                            {
                                return;
                            }
                        }
                    }
                    else if (cueSpeed > threshold)
                    {
                        // pottedCount is saved here and restored in state 20 at line 1038, after
                        // the replayed sub-stages have changed it.
                        savedAim = pottedCount;
                        swapState(19);
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                advanceAim();
                return;
            }
            if (event == 2)
            {
                return;
            }
            return;
        case 19:
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (resumeImpact)
                {
                    cueStick.sprite.sequence = 4;
                    playerPanels[currentPlayer].fixed = false;
                    resumeImpact = false;
                }
                cueStick.update();
                if (isTop)
                {
                    if ((flags & ~ignoredFlags & 0x8000) != 0 || pauseKey)
                    {
                        resumeImpact = true;
                        cueStick.sprite.sequence = 0;
                        playerPanels[currentPlayer].fixed = true;
                        pushState(26);
                        return;
                    }
                    // The impact is played once cueSpeed falls to 40960 or below. The break skips
                    // state 20 and goes straight to rolling (21).
                    if (cueSpeed <= 40960)
                    {
                        if (powerLevel > 8192) {}
                        playSoundClip(14, true, 1);
                        if (!breakShot)
                        {
                            swapState(20);
                            return;
                        }
                        swapState(21);
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                playerPanels[currentPlayer].fixed = false;
                // A shotPower of 13108 or more marks a strong shot. The mark is cleared when this
                // state is left.
                if (shotPower >= 13108)
                {
                    strongShot = true;
                }
                resumeImpact = false;
                cueStick.sprite.sequence = 4;
                updateHud(-1, 3211271);
                return;
            }
            if (event == 2)
            {
                powerLevel = 0;
                cueStick.sprite.sequence = 10;
                aimLine.removeFromSlot();
                aimLine.fixed = false;
                delay = 750;
                sceneChanged = true;
                scoreBars[0].fixed = true;
                scoreBars[0].marked = true;
                playerBadges[0].marked = true;
                playerBadges[1].fixed = true;
                scoreBars[1].fixed = true;
                scoreBars[1].marked = true;
                playerBadges[1].marked = true;
                strongShot = false;
                return;
            }
            return;
        case 20:
            inGame = true;
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (isTop)
                {
                    if (rounds != -1 && !breakShot)
                    {
                        // Each frame with rounds left advances the physics by 50 and counts one
                        // round down. Sub-stages start only once rounds reaches 0.
                        if (rounds > 0)
                        {
                            Physics.simulate(50);
                            cueStick.update();
                            rounds--;
                            return;
                        }
                        if (subStage < stage)
                        {
                            if (subStage == 0)
                            {
                                // The first sub-stage snapshots all 32 ball-state entries into
                                // savedBallStates and restarts the 600 ms timer checked at line
                                // 1091.
                                System.arraycopy(ballStates, 0, savedBallStates, 0, 32);
                                if (pottedCount > 0)
                                {
                                    playSoundClip(1, true, 1);
                                }
                                lastTickTime = currentTime;
                                delayElapsed = false;
                            }
                            runSubStage();
                            return;
                        }
                        // Every node on the Physics init list is simulated with its own phase, and
                        // every ball not potted is then redrawn, before rolling starts.
                        Physics initNode = Physics.headNode;
                        while (true)
                        {
                            Physics ball = initNode;
                            if (initNode == null)
                            {
                                break;
                            }
                            ball.simulate(ball.phase);
                            initNode = ball.nextInit;
                        }
                        Physics listNode = firstBall;
                        while (true)
                        {
                            Physics ball = listNode;
                            if (listNode == null)
                            {
                                break;
                            }
                            if (!ball.potted)
                            {
                                ball.update();
                            }
                            listNode = ball.next;
                        }
                        pottedCount = savedAim;
                        swapState(21);
                        return;
                    }
                    swapState(21);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                updateHud(-1, 3211271);
                lockInput = true;
                delayElapsed = true;
                launchBall(cueBall, false);
                subStage = 0;
                setSpriteFlags(false, true, false, false);
                return;
            }
            if (event == 2)
            {
                lockInput = false;
                return;
            }
            return;
        case 21:
            inGame = true;
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (resumeRolling)
                {
                    resumeRolling = false;
                    // On resuming from pause, only balls still on the table are unfrozen.
                    for (int index = 0; index < 16; index++)
                    {
                        if (!balls[index].potted)
                        {
                            balls[index].sprite.fixed = false;
                        }
                    }
                    playerPanels[currentPlayer].addToSlot();
                    setNeedsRepaint(true);
                    resetPending = true;
                }
                if (cueStick.sprite.sequence == 11)
                {
                    cueStick.sprite.sequence = 0;
                    cueStick.sprite.removeFromSlot();
                }
                else if (cueStick.sprite.sequence != 0)
                {
                    cueStick.update();
                }
                if (!delayElapsed && lastTickTime + 600L <= currentTime)
                {
                    delayElapsed = true;
                }
                // movingCount is cleared before each simulate call. A count still at 0 afterwards
                // ends the shot at line 1117.
                Physics.movingCount = 0;
                // The break always steps 66. Other shots step by the frame time, capped at 132 so
                // one long frame cannot jump the balls too far.
                Physics.simulate(breakShot ? 66 : Math.min(132, elapsed));
                // Check one ball per frame for leaving the table
                int slot = frameIndex & 0xf;
                Physics ball;
                if (((ball = balls[slot]).x + 40960 < 16384 || ball.x - 40960 > 1458176 || -ball.y + 40960 < 0
                        || -ball.y - 40960 > 2605056) && !ball.outOfPlay)
                {
                    ball.outOfPlay = true;
                    ball.sprite.removeFromSlot();
                }
                if (isTop)
                {
                    if ((flags & ~ignoredFlags & 0x8000) != 0 || pauseKey)
                    {
                        resumeRolling = true;
                        setSpriteFlags(true, true, false, false);
                        playerPanels[currentPlayer].removeFromSlot();
                        resetPending = false;
                        pushState(26);
                        return;
                    }
                    if (Physics.movingCount == 0)
                    {
                        setSpriteFlags(true, true, true, false);
                        finishShot();
                        swapState(22);
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                drawX = 0;
                clipRect[0] = 128;
                clipRect[1] = 160;
                clipRect[2] = 0;
                clipRect[3] = 0;
                resumeRolling = false;
                updateHud(-1, 3211271);
                lockInput = true;
                if (breakShot)
                {
                    delayElapsed = true;
                }
                Physics.reset();
                foulCommitted = false;
                if (breakShot)
                {
                    sceneChanged = true;
                    resetPending = false;
                    pottedCount = 0;
                    count = 0;
                    launchBall(cueBall, false);
                    setSpriteFlags(false, true, false, false);
                }
                // The cue-in-hand state is cleared at the start of every roll.
                cueInHand = false;
                return;
            }
            if (event == 2)
            {
                drawX = 0;
                lockInput = false;
                resetPending = false;
                cueStick.sprite.sequence = 0;
                cueStick.sprite.removeFromSlot();
                return;
            }
            return;
        case 22:
            inGame = true;
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (isTop)
                {
                    if (!endPending)
                    {
                        // After a shot, the result banner (55) comes first, then queued messages,
                        // the view slide, and notices. The state pops only when the message queue
                        // is empty.
                        if (messagePending && gameMode == 0 && resultReady)
                        {
                            pushState(55);
                            return;
                        }
                        if (!isMessageQueueEmpty())
                        {
                            pushState(40);
                            return;
                        }
                        if (viewPlayer != currentPlayer)
                        {
                            viewPlayer = currentPlayer;
                            pushState(65);
                            return;
                        }
                        // actionMask holds four ints per player, at index currentPlayer * 4. The
                        // notice is shown once, because playerFlags for that player is cleared
                        // here.
                        if (playerFlags[currentPlayer] && (actionMask[(currentPlayer << 2) + 0] & 0x100) != 0)
                        {
                            playerFlags[currentPlayer] = false;
                            showNotice(3014665, 0);
                        }
                        if (pendingEvent != 0)
                        {
                            // While pendingEvent is nonzero, this state only pushes nextEventTime
                            // to 60001 and stays. Its checks run again on the next frame.
                            nextEventTime = 60001L;
                            return;
                        }
                        if (isMessageQueueEmpty())
                        {
                            popState();
                            return;
                        }
                    }
                    else
                    {
                        if ((flags & ~ignoredFlags & 0x4000) != 0)
                        {
                            playEffect(11);
                            endPending = false;
                            pushState(28);
                            return;
                        }
                        if (inputMode == 0 && (flags & 0x200) != 0)
                        {
                            pushState(42);
                            return;
                        }
                    }
                }
                return;
            }
            if (event == 0)
            {
                endTurn();
                // The badge switches to frame 8 only when the player's first mask word is exactly
                // 256, not merely when it contains that bit.
                if (inputMode == 0 && actionMask[(currentPlayer << 2) + 0] == 256 && playerBadges[currentPlayer].frame != 8)
                {
                    playerBadges[currentPlayer].frame = 8;
                }
                setNeedsRepaint(true);
                return;
            }
            if (event == 2)
            {
                // cueSpeed goes back to its initial 131072, and shotReady is cleared so the next
                // turn starts with aiming.
                cueSpeed = 131072;
                shotReady = false;
                advanceTurn();
                return;
            }
            return;
        case 26:
            if (event == 1)
            {
                if (menuRebuild)
                {
                    openMenu(1);
                    updateHud(3211266, 3211267);
                    setNeedsRepaint(true);
                    needsRedraw = true;
                }
                // menuItems[1] shows frame 2 while it is the selection and frame 3 otherwise.
                moveSelection(false, false);
                Actor item;
                short frame;
                if (selectedIndex == 1)
                {
                    item = menuItems[selectedIndex];
                    frame = 2;
                }
                else
                {
                    item = menuItems[1];
                    frame = 3;
                }
                item.frame = frame;
                if (isTop)
                {
                    if ((flags & ~ignoredFlags & 0x4000) != 0)
                    {
                        popState();
                        return;
                    }
                    // Pause menu choices: 0 resumes, 2 opens options (29), 3 quits through state
                    // 41, and 4 asks for confirmation with dialog 3080205.
                    if ((flags & ~ignoredFlags & 0x208020) != 0)
                    {
                        if (selectedIndex == 0)
                        {
                            popState();
                            return;
                        }
                        if (selectedIndex == 2)
                        {
                            closeMenu();
                            pushState(29);
                            return;
                        }
                        if (selectedIndex == 3)
                        {
                            closeMenu();
                            dialogId = 3080203;
                            if (!menuFlagSet)
                            {
                                finished = true;
                                menuFlagSet = true;
                            }
                            clearSelection();
                            replaceState(41);
                            return;
                        }
                        if (selectedIndex == 4)
                        {
                            closeMenu();
                            dialogId = 3080205;
                            pushState(28);
                            return;
                        }
                    }
                }
                return;
            }
            if (event == 0)
            {
                // Redrawing is switched off while the pause menu is open. Leaving the menu
                // switches it back on.
                redrawEnabled = false;
                cueStick.sprite.fixed = true;
                aimLine.fixed = true;
                cueBall.sprite.fixed = true;
                updateScreen();
                needsRedraw = true;
                openMenu(1);
                updateHud(3211266, 3211267);
                return;
            }
            if (event == 2)
            {
                cueStick.sprite.fixed = false;
                aimLine.fixed = false;
                cueBall.sprite.fixed = false;
                releaseResource(16);
                releaseSlot(-1);
                updateHud(-1, 3211271);
                if (!menuRebuild)
                {
                    closeMenu();
                }
                sceneChanged = true;
                if (resumePlacing)
                {
                    cueBall.sprite.fixed = false;
                    ghostBall.sprite.fixed = false;
                }
                // The stack entry below the menu decides what is restored. Under rolling (21), the
                // aim line and stick are removed again; under the result banner (55), its banner
                // and avatar are unfrozen.
                if (screenStack[screenDepth - 1] == 21)
                {
                    aimLine.removeFromSlot();
                    cueStick.sprite.removeFromSlot();
                    setSpriteFlags(false, true, false, false);
                }
                if (pauseOverlay.isLinked())
                {
                    cueBall.sprite.fixed = true;
                    cueStick.sprite.fixed = true;
                    pauseOverlay.marked = true;
                }
                if (screenStack[screenDepth - 1] == 55)
                {
                    resultBanner.fixed = false;
                    playerAvatars[playerSlots[viewPlayer]].fixed = false;
                    resetDialog();
                }
                setNeedsRepaint(true);
                pauseKey = false;
                redrawEnabled = true;
                return;
            }
            return;
        case 28:
            if (event == 1)
            {
                updateMenu();
                if (isTop)
                {
                    // Dialog ids: 3080202 and 3080204 restart the game in mode 0, 3080203 quits
                    // with finished true, and 3080205 quits with finished false. The finished
                    // value is written only when menuFlagSet is still false.
                    if (selectedIndex == 0 && (flags & ~ignoredFlags & 0x208020) != 0)
                    {
                        switch (dialogId)
                        {
                        case 3080202:
                        case 3080204:
                            {
                                stopSounds();
                                setSpriteFlags(true, true, false, false);
                                powerLevel = 0;
                                shotPower = 0;
                                resetShotState();
                                cueSpeed = 131072;
                                shotReady = false;
                                pressed = false;
                                resumeImpact = false;
                                ghostBall.sprite.fixed = false;
                                playerPanels[0].fixed = false;
                                playerPanels[1].fixed = false;
                                playerPanels[0].removeFromSlot();
                                playerPanels[1].removeFromSlot();
                                switch (gameMode)
                                {
                                case 0:
                                    currentPlayer = 0;
                                    startGame();
                                    replaceState(4);
                                    return;
                                default:
                                    break;
                                }
                                break;
                            }
                        case 3080203:
                            if (!menuFlagSet)
                            {
                                finished = true;
                                menuFlagSet = true;
                            }
                            clearSelection();
                            replaceState(41);
                            return;
                        case 3080205:
                            if (!menuFlagSet)
                            {
                                finished = false;
                                menuFlagSet = true;
                            }
                            clearSelection();
                            replaceState(41);
                            return;
                        default:
                            break;
                        }
                    }
                    // For the second choice, 3080202 and 3080204 return to the title (37), while
                    // 3080203 and 3080205 only close the dialog.
                    if (selectedIndex == 1 && (flags & ~ignoredFlags & 0x208020) != 0)
                    {
                        switch (dialogId)
                        {
                        case 3080202:
                            clearSelection();
                            resetBoard();
                            setNeedsRepaint(true);
                            replaceState(37);
                            return;
                        case 3080203:
                            popState();
                            return;
                        case 3080204:
                            stopSounds();
                            clearSelection();
                            playMusic(0);
                            replaceState(37);
                            return;
                        case 3080205:
                            popState();
                            return;
                        default:
                            break;
                        }
                    }
                    // The third choice sets endPending and pops. State 22 then waits for the back
                    // key or the 0x200 bit instead of ending the turn.
                    if (selectedIndex == 2 && (flags & ~ignoredFlags & 0x208020) != 0)
                    {
                        updateHud(3211266, -1);
                        endPending = true;
                        setNeedsRepaint(true);
                        popState();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                redrawEnabled = true;
                openMenu(0);
                menuCursor.marked = true;
                buildConfirmMenu();
                updateHud(-1, 3211267);
                setNeedsRepaint(true);
                return;
            }
            if (event == 2)
            {
                for (int index = 0; index < menuIconCount; index++)
                {
                    menuIcons[index].removeFromSlot();
                }
                if (menuItems[0] != null)
                {
                    closeMenu();
                    menuFrame.removeFromSlot();
                }
                if (pauseKey)
                {
                    pauseKey = false;
                }
                return;
            }
            return;
        case 29:
            if (event == 1)
            {
                moveSelection(false, false);
                if (isTop)
                {
                    if ((flags & ~ignoredFlags & 0x208020) != 0)
                    {
                        swapState(70);
                        return;
                    }
                    if ((flags & ~ignoredFlags & 0x4000) != 0)
                    {
                        popState();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                setNeedsRepaint(true);
                openMenu(4);
                updateHud(3211266, 3211267);
                menuFrame.addToSlot();
                return;
            }
            if (event == 2)
            {
                closeMenu();
                menuFrame.removeFromSlot();
                return;
            }
            return;
        case 37:
            if (event == 1)
            {
                updateTitle();
                // The title acts on a choice only once introStep reaches 5. The chosen index is
                // kept in previousSelection, which state 70 reads.
                if (isTop && introStep == 5)
                {
                    titleActive = true;
                    titleIntro = false;
                    for (int index = 0; index < mainMenuCount; index++)
                    {
                        menuItems[index].removeFromSlot();
                    }
                    titleLogo.removeFromSlot();
                    upArrow.removeFromSlot();
                    downArrow.removeFromSlot();
                    clipRect[0] = 0;
                    clipRect[1] = 0;
                    clipRect[2] = 128;
                    clipRect[3] = 160;
                    previousSelection = selectedIndex;
                    switch (selectedIndex)
                    {
                    case 0:
                        playSoundClip(11, true, 1);
                        startGame();
                        phase = 1;
                        swapState(2);
                        return;
                    case 7:
                        closeMenu();
                        textLayout = 2;
                        confirmWithSelect = false;
                        pushState(66);
                        return;
                    default:
                        break;
                    }
                }
                return;
            }
            if (event == 0)
            {
                resumePlacing = false;
                redrawEnabled = false;
                updateHud(-1, 3211267);
                cursorX = cursorY;
                // Entering the title clears all held and ignored input bits and the hold timer.
                flags = 0;
                ignoredFlags = 0;
                holdTimer = 0;
                flags ^= flags;
                flags &= ~0x208020;
                currentPlayer = 0;
                Actor.setPalette(playerPalettes[currentPlayer]);
                titleActive = true;
                loadTitle();
                buildMainMenu();
                titleLogo.addToSlot();
                upArrow.setPosition(64, clipRect[1] - -2);
                upArrow.addToSlot();
                downArrow.setPosition(64, clipRect[1] + clipRect[3]);
                downArrow.addToSlot();
                setVector(viewOrigin, 16384, 0);
                if (cueBall != null)
                {
                    cueBall.sprite.removeFromSlot();
                }
                // Each record is 4 bytes, so recordIndex is shifted left by 2 to get its byte
                // offset.
                applyRecord(readInt(records, recordIndex << 2));
                inMainMenu = true;
                setNeedsRepaint(true);
                return;
            }
            if (event == 2)
            {
                titleLogo.removeFromSlot();
                // titleLogo and titleSprite are set to null here. Entering state 37 calls
                // loadTitle before line 1580 uses them.
                titleLogo = null;
                titleSprite.removeFromSlot();
                titleSprite = null;
                if (!keepMenu)
                {
                    closeMenu();
                }
                inMainMenu = false;
                titleActive = false;
                upArrow.removeFromSlot();
                downArrow.removeFromSlot();
                setNeedsRepaint(true);
                return;
            }
            return;
        case 40:
            if (event == 1)
            {
                if (isTop)
                {
                    // Message codes 1 and 2 first slide the view to player 1 or player 0. The
                    // dialog text is built on the first top update after that, not on entry.
                    if (messageCodes[msgIndex] == 1 && viewPlayer != 1)
                    {
                        viewPlayer = 1;
                        pushState(65);
                        return;
                    }
                    if (messageCodes[msgIndex] == 2 && viewPlayer != 0)
                    {
                        viewPlayer = 0;
                        pushState(65);
                        return;
                    }
                    if (textPending)
                    {
                        textPending = false;
                        setupDialog(messageText[msgIndex]);
                        refreshText();
                    }
                    if ((flags & ~ignoredFlags & 0x20004) != 0)
                    {
                        scrollBack();
                        messageBox.marked = true;
                        messageArrow.marked = true;
                        return;
                    }
                    if ((flags & ~ignoredFlags) != 0)
                    {
                        messageBox.marked = true;
                        messageArrow.marked = true;
                        // Each key press scrolls one step. The box closes once lineIndex + 3
                        // reaches messageLength; for example, with 5 lines it closes when
                        // lineIndex is 2.
                        if (messageBox.lineIndex + 3 >= messageLength)
                        {
                            setNeedsRepaint(true);
                            popState();
                            return;
                        }
                        scrollForward();
                    }
                }
                return;
            }
            if (event == 0)
            {
                setSpriteFlags(true, true, false, false);
                textPending = true;
                msgIndex = dequeueMessage();
                // The stick and aim line are frozen only if the stick is on screen. They are
                // marked for redraw only when the pause overlay is not shown.
                if (cueStick.sprite.isLinked())
                {
                    cueStick.sprite.fixed = true;
                    aimLine.fixed = true;
                    if (!pauseOverlay.isLinked())
                    {
                        cueStick.sprite.marked = true;
                        aimLine.marked = true;
                    }
                }
                updateHud(-1, 3211270);
                return;
            }
            if (event == 2)
            {
                msgIndex = -1;
                closeDialog();
                if (cueStick != null && !pauseOverlay.isLinked())
                {
                    cueStick.sprite.fixed = false;
                    aimLine.fixed = false;
                }
                pauseKey = false;
                return;
            }
            return;
        case 41:
            if (event == 1)
            {
                if (isTop)
                {
                    // The top state gets its leave event, and -1 is stored at the top of the
                    // stack. The enter event for -1 falls to the default case and does nothing.
                    onStateEvent(screenStack[screenDepth], 2, false);
                    screenStack[screenDepth] = -1;
                    onStateEvent(-1, 0, false);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                return;
            }
            if (event == 2)
            {
                overlayOpen = false;
                return;
            }
            return;
        case 42:
            if (event == 1)
            {
                updateScreen();
                if (isTop)
                {
                    // While the 0x200 bit is held, the pause is extended 1000 ms past the current
                    // time. The state pops on the first other key press.
                    if ((flags & 0x200) != 0)
                    {
                        pauseUntil = currentTime + 1000L;
                        pauseRequested = true;
                        return;
                    }
                    if (!isAnyPressed())
                    {
                        pauseRequested = true;
                        return;
                    }
                    updateScreen();
                    popState();
                    return;
                }
                return;
            }
            if (event == 0)
            {
                scheduleDelay(1000L);
                // Every ball after the cue ball in the Physics list is frozen on entry and
                // unfrozen on leave.
                freezeFrom(cueBall.next);
                return;
            }
            if (event == 2)
            {
                restoreView();
                setNeedsRepaint(true);
                unfreezeFrom(cueBall.next);
                return;
            }
            return;
        case 43:
            if (event == 1)
            {
                handleSubState(nextStates[instanceTag], 1, true);
                cueStick.update();
                if (nextStates[instanceTag] == -1 && progressIcon.sequence != 2)
                {
                    progressIcon.setSequence(2);
                    scheduleDelay(500L);
                }
                else if (tally > 3 && progressIcon.sequence == 0)
                {
                    progressIcon.setSequence(1);
                    progressIcon.looping = true;
                }
                updateScreen();
                // Automatic placement finishes only after the sub-state reaches -1 and a key is
                // pressed. An overlapping cue ball is nudged by 65536 and tried again on the next
                // frame.
                if (isTop && nextStates[instanceTag] == -1 && isAnyPressed())
                {
                    if (!Physics.isOverlapping(cueBall))
                    {
                        // The first accepted placement runs state 58 to move the ball between
                        // savedCuePosition and the chosen spot. The next accepted pass sets
                        // shotReady and returns to the turn hub.
                        if (!cuePlaced)
                        {
                            cuePlaced = true;
                            nextState = -1;
                            setVector(cueBall.bounds, cueBall.x, cueBall.y);
                            cueBall.moveTo(savedCuePosition[0], savedCuePosition[1]);
                            pushState(58);
                            return;
                        }
                        ghostBall.sprite.setSequence(0);
                        playSoundClip(10, false, 1);
                        shotReady = true;
                        powerLevel = shotPower;
                        popState();
                        return;
                    }
                    cueBall.nudge(65536, 0);
                }
                return;
            }
            if (event == 0)
            {
                cueStick.sprite.sequence = 0;
                updateHud(-1, 3211271);
                cueBall.potted = false;
                cueBall.outOfPlay = false;
                cueBall.speedX = 0;
                cueBall.speedY = 0;
                cueBall.sprite.setSequence(2);
                cueBall.stage = 3;
                setVector(savedCuePosition, cueBall.x, cueBall.y);
                Physics ball;
                int startY;
                if (breakShot)
                {
                    cueBall.x = 737280;
                    ball = cueBall;
                    startY = -1966080;
                }
                else
                {
                    // tablePositions holds 14 ints per entry, and offsets 9 and 10 give the cue
                    // ball's x and y. For example, playerSlots[1] = 2 reads indices 37 and 38.
                    cueBall.x = tablePositions[playerSlots[1] * 14 + 9];
                    ball = cueBall;
                    startY = tablePositions[playerSlots[1] * 14 + 10];
                }
                ball.y = startY;
                sceneChanged = true;
                instanceTag = 0;
                nextStates[0] = 0;
                handleSubState(0, 0, false);
                progressIcon.setPosition(baseX + 114, baseY + 96);
                progressIcon.setSequence(0);
                progressIcon.looping = false;
                progressIcon.addToSlot();
                return;
            }
            if (event == 2)
            {
                cueStick.update();
                if (skipRequested)
                {
                    skipRequested = false;
                    setNeedsRepaint(true);
                }
                cueStick.sprite.addToSlot();
                ghostBall.potted = true;
                progressIcon.removeFromSlot();
                tally = 0;
                restoreView();
                cuePlaced = true;
                return;
            }
            return;
        case 44:
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                handleSubState(nextStates[instanceTag], 1, true);
                if (resumeCue)
                {
                    resumeCue = false;
                    progressIcon.addToSlot();
                    cueStick.sprite.addToSlot();
                }
                cueStick.update();
                if (nextStates[instanceTag] == -1 && progressIcon.sequence != 2)
                {
                    progressIcon.setSequence(2);
                    scheduleDelay(500L);
                }
                else if (tally >= 3 && progressIcon.sequence == 0)
                {
                    progressIcon.setSequence(1);
                    progressIcon.looping = true;
                }
                if (isTop)
                {
                    // The pause key bit is ignored while pendingFlag is set, but pauseKey pauses
                    // in any case.
                    if (!pendingFlag && (flags & ~ignoredFlags & 0x8000) != 0 || pauseKey)
                    {
                        resumeCue = true;
                        progressIcon.removeFromSlot();
                        tally = 0;
                        cueStick.sprite.removeFromSlot();
                        pushState(26);
                        return;
                    }
                    // A finished sub-state and a key press move the shot strength into powerLevel
                    // and return to the turn hub, which then pushes the strike.
                    if (nextStates[instanceTag] == -1 && isAnyPressed())
                    {
                        playerPanels[currentPlayer].addToSlot();
                        shotReady = true;
                        powerLevel = shotPower;
                        popState();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                pendingFlag = false;
                updateHud(-1, 3211271);
                resumeCue = false;
                instanceTag = 0;
                nextStates[0] = 0;
                handleSubState(0, 0, false);
                cueStick.update();
                cueStick.sprite.addToSlot();
                aimLine.removeFromSlot();
                progressIcon.setPosition(baseX + 114, baseY + 96);
                progressIcon.setSequence(0);
                progressIcon.looping = false;
                progressIcon.addToSlot();
                cueStick.sprite.fixed = true;
                cueStick.sprite.marked = true;
                return;
            }
            if (event == 2)
            {
                progressIcon.removeFromSlot();
                cueStick.sprite.fixed = false;
                setNeedsRepaint(true);
                tally = 0;
                restoreView();
                return;
            }
            return;
        case 55:
            if (event == 1)
            {
                if (pauseKey)
                {
                    resultBanner.fixed = true;
                    playerAvatars[playerSlots[viewPlayer]].fixed = true;
                    for (int index = 0; index < messageLines.length; index++)
                    {
                        if (messageLines[index] != null)
                        {
                            releaseSprite(menuItems[index]);
                        }
                    }
                    updateScreen();
                    pushState(26);
                    return;
                }
                if (resultBanner != null)
                {
                    // The countdown runs only once the banner reaches its last frame. At 0 the
                    // banner switches to sequence 1 without looping, and the state pops when that
                    // sequence ends. Without a banner, only the countdown is checked.
                    if (resultBanner.isLastFrame() && countdown > 0)
                    {
                        countdown -= elapsed;
                        if (countdown <= 0)
                        {
                            resultBanner.setSequence(1);
                            resultBanner.looping = false;
                        }
                    }
                }
                else
                {
                    countdown -= elapsed;
                }
                if (isTop)
                {
                    if (resultBanner != null)
                    {
                        if (countdown <= 0 && resultBanner.isLastFrame())
                        {
                            popState();
                            return;
                        }
                    }
                    else if (countdown <= 0)
                    {
                        popState();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                showResult();
                return;
            }
            if (event == 2)
            {
                if (resultBanner != null)
                {
                    resultBanner.removeFromSlot();
                    resultBanner = null;
                }
                messagePending = false;
                playerAvatars[playerSlots[currentPlayer]].sequence = 0;
                playerAvatars[playerSlots[currentPlayer]].fixed = true;
                for (int index = 0; index < messageLines.length; index++)
                {
                    if (messageLines[index] != null)
                    {
                        menuItems[index].removeFromSlot();
                        releaseSprite(menuItems[index]);
                        messageLines[index] = null;
                    }
                }
                setNeedsRepaint(true);
                return;
            }
            return;
        case 58:
            if (event == 1)
            {
                if (resumeMoving)
                {
                    resumeMoving = false;
                    cueBall.sprite.fixed = false;
                    ghostBall.sprite.fixed = false;
                    ghostBall.sprite.addToSlot();
                    if (restoreIndicator)
                    {
                        restoreIndicator = false;
                        if (controllerIds[currentPlayer] != -1)
                        {
                            progressIcon.addToSlot();
                        }
                    }
                }
                updateScreen();
                movingBall.update();
                ghostBall.update();
                if (cueInHand && !breakShot)
                {
                    aiMoving = true;
                    updatePlacement();
                }
                if (isTop)
                {
                    if ((flags & ~ignoredFlags & 0x8000) != 0 || pauseKey)
                    {
                        resumeMoving = true;
                        cueBall.sprite.fixed = true;
                        ghostBall.sprite.fixed = true;
                        if (progressIcon.isLinked())
                        {
                            restoreIndicator = true;
                        }
                        progressIcon.removeFromSlot();
                        ghostBall.sprite.removeFromSlot();
                        pauseKey = false;
                        pushState(26);
                        return;
                    }
                    // State 58 ends when ghostBall.potted is set, or when exitPending is set and
                    // the ghost reaches sequence 1. In the second case, a nextState other than -1
                    // is pushed instead of popping.
                    if (ghostBall.potted)
                    {
                        popState();
                        return;
                    }
                    if (exitPending && ghostBall.sprite.sequence == 1)
                    {
                        if (nextState != -1)
                        {
                            pushState(nextState);
                            return;
                        }
                        popState();
                        return;
                    }
                    if (ghostBall.sprite.sequence == 1)
                    {
                        movingBall.sprite.addToSlot();
                    }
                }
                return;
            }
            if (event == 0)
            {
                exitPending = false;
                ghostBall.sprite.setSequence(0);
                // States 8 and 43 set ghostBall.potted to true when they leave, so it must be
                // cleared here or this state would pop at once.
                ghostBall.potted = false;
                ghostBall.sprite.addToSlot();
                ghostBall.sprite.fixed = false;
                cueBall.sprite.fixed = false;
                cueBall.sprite.marked = true;
                cueStick.sprite.removeFromSlot();
                aimLine.removeFromSlot();
                sceneChanged = true;
                inTransition = true;
                return;
            }
            if (event == 2)
            {
                inTransition = false;
                movingBall.update();
                movingBall.sprite.fixed = true;
                movingBall.sprite.marked = true;
                ghostBall.sprite.removeFromSlot();
                cueBall.sprite.fixed = true;
                cueBall.sprite.marked = true;
                if (!cueInHand)
                {
                    updateHud(3211272, -1);
                }
                // When returning to interactive aiming in mode 0, the aim line is shown again.
                if (screenStack[screenDepth - 1] == 9 && gameMode == 0)
                {
                    aimLine.sequence = 0;
                    aimLine.addToSlot();
                    cueBall.sprite.fixed = false;
                }
                setNeedsRepaint(true);
                return;
            }
            return;
        case 61:
            if (event == 1)
            {
                if (isAnyPressed() || (flags & ~ignoredFlags) != 0)
                {
                    exitRequested = true;
                    if (gameMode == 0)
                    {
                        endBanner.removeFromSlot();
                    }
                }
                if (isTop && ((flags & ~ignoredFlags) != 0 || exitRequested))
                {
                    dialogId = 3080202;
                    pushState(28);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                updateHud(-1, 3211270);
                stopSounds();
                playMusicTrack(3, true, 1);
                setNeedsRepaint(true);
                showLoseScreen();
                if (playerAvatars[playerSlots[1]] != null)
                {
                    playerAvatars[playerSlots[1]].fixed = true;
                }
                return;
            }
            if (event == 2)
            {
                clearSelection();
                restoreView();
                return;
            }
            return;
        case 65:
            // The stick is updated on every event sent to this state, including enter and leave.
            cueStick.update();
            if (event == 1)
            {
                int done = 0;
                int limit;
                // Slide the view towards the current player's side
                if (viewPlayer == 0)
                {
                    baseX += 12;
                    if (baseX >= 37)
                    {
                        limit = 37;
                        baseX = limit;
                        done = 1;
                    }
                }
                else
                {
                    baseX -= 12;
                    if (baseX <= 0)
                    {
                        limit = 0;
                        baseX = limit;
                        done = 1;
                    }
                }
                Physics listNode = firstBall;
                while (true)
                {
                    Physics ball = listNode;
                    if (listNode == null)
                    {
                        break;
                    }
                    if (!ball.potted)
                    {
                        ball.update();
                    }
                    listNode = ball.next;
                }
                updateSlide();
                setNeedsRepaint(true);
                if (isTop && done != 0)
                {
                    popState();
                    return;
                }
                return;
            }
            return;
        case 66:
            if (event == 1)
            {
                int remaining = tickCredits();
                if (isTop)
                {
                    // The text closes with the confirm keys if confirmWithSelect is set, otherwise
                    // with the back key. It also closes once tickCredits returns 0.
                    if (confirmWithSelect && (flags & ~ignoredFlags & 0x208020) != 0 || remaining == 0)
                    {
                        closeText();
                        return;
                    }
                    if (!confirmWithSelect && (flags & ~ignoredFlags & 0x4000) != 0 || remaining == 0)
                    {
                        closeText();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                openText();
                Game self;
                int leftKey;
                int rightKey;
                if (confirmWithSelect)
                {
                    self = this;
                    leftKey = -1;
                    rightKey = 3211270;
                }
                else
                {
                    self = this;
                    leftKey = 3211266;
                    rightKey = -1;
                }
                self.updateHud(leftKey, rightKey);
                graphics.setClip(0, 0, 128, 160);
                drawBackground(graphics);
                startCredits();
                if (infoIcon == null)
                {
                    infoIcon = new Actor();
                    infoIcon.imageId = 78;
                    infoIcon.drawMode = 2;
                    infoIcon.fixed = false;
                }
                infoIcon.addToSlot();
                return;
            }
            if (event == 2)
            {
                for (int index = 0; index < listCount; index++)
                {
                    releaseSprite(menuItems[index]);
                }
                for (int index = 0; index < lineTotal; index++)
                {
                    pageTexts[index] = null;
                }
                pageTexts = null;
                bodyText = null;
                setMenuMode(confirmWithSelect ? 1 : 0);
                setMenuMode(1);
                infoIcon.removeFromSlot();
                return;
            }
            return;
        case 69:
            if (event == 1)
            {
                if (pageCount > 1)
                {
                    if (pageIndex == pageCount - 1)
                    {
                        downArrow.removeFromSlot();
                    }
                    if (pageIndex == 0)
                    {
                        upArrow.removeFromSlot();
                    }
                }
                if (isTop)
                {
                    // The next-page keys work only before the last page. The up arrow reappears on
                    // leaving the first page, and the down arrow on coming back to the
                    // second-to-last page.
                    if ((flags & ~ignoredFlags & 0x180140) != 0 && pageIndex < pageCount - 1)
                    {
                        pageIndex++;
                        setNeedsRepaint(true);
                        drawCentered(graphics, headerText, 64, 15, 0);
                        if (textLayout == 2)
                        {
                            drawWrappedText(graphics, pageTexts[pageIndex], 64, 30, 0);
                        }
                        else
                        {
                            drawText(graphics, pageTexts[pageIndex], 5, 30, 0);
                        }
                        if (pageCount > 1 && pageIndex == 1)
                        {
                            upArrow.addToSlot();
                        }
                    }
                    if ((flags & ~ignoredFlags & 0x60014) != 0 && pageIndex > 0)
                    {
                        pageIndex--;
                        setNeedsRepaint(true);
                        drawCentered(graphics, headerText, 64, 15, 0);
                        if (textLayout == 2)
                        {
                            drawWrappedText(graphics, pageTexts[pageIndex], 64, 30, 0);
                        }
                        else
                        {
                            drawText(graphics, pageTexts[pageIndex], 5, 30, 0);
                        }
                        if (pageCount > 1 && pageIndex == pageCount - 2)
                        {
                            downArrow.addToSlot();
                        }
                    }
                    if (confirmWithSelect && (flags & ~ignoredFlags & 0x208020) != 0)
                    {
                        closeText();
                        return;
                    }
                    if (!confirmWithSelect && (flags & ~ignoredFlags & 0x4000) != 0)
                    {
                        closeText();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                openText();
                setNeedsRepaint(true);
                Game self;
                int leftKey;
                int rightKey;
                if (confirmWithSelect)
                {
                    self = this;
                    leftKey = -1;
                    rightKey = 3211270;
                }
                else
                {
                    self = this;
                    leftKey = 3211266;
                    rightKey = -1;
                }
                self.updateHud(leftKey, rightKey);
                linesPerPage = 12;
                if (pageTexts == null)
                {
                    // Split the wrapped text into pages at line breaks (124) and soft breaks (127)
                    String text;
                    lineTotal = countLines(text = wrapText(bodyText, 108));
                    pageCount = lineTotal % linesPerPage == 0 ? lineTotal / linesPerPage : lineTotal / linesPerPage + 1;
                    pageTexts = new String[pageCount += 15];
                    int pageStart = 0;
                    int breakPos = -1;
                    int linesOnPage = 0;
                    pageIndex = 0;
                    int lastBreak = 0;
                    String prefix = "";
                    int carriedChars = 0;
                    int carriedLines = 0;
                    int lastNewline = 0;
                    for (int line = 0; line < lineTotal; line++)
                    {
                        int newline = text.indexOf(124, breakPos + 1);
                        int softBreak = text.indexOf(127, breakPos + 1);
                        breakPos = newline != -1 && softBreak != -1 ? Math.min(newline, softBreak)
                                : Math.max(newline, softBreak);
                        linesOnPage++;
                        scanLine:
                        {
                            // When no break remains, the rest of the text becomes one final page:
                            // breakPos moves to the end and linesOnPage is forced to a full page
                            // so the flush below runs.
                            if (breakPos == -1)
                            {
                                breakPos = text.length();
                                linesOnPage = linesPerPage;
                            }
                            else if (breakPos - lastNewline == 1 && linesOnPage == 1)
                            {
                                // A break directly after the previous newline, as the first line
                                // of a page, is skipped, so a page never opens with an empty line.
                                // linesOnPage is reset to 0 after the labelled block.
                                break scanLine;
                            }
                            // Lines reached after a non-adjacent newline are counted in
                            // carriedChars and carriedLines. When the page fills, line and
                            // breakPos are rewound by those counts, so the page ends at the last
                            // newline and the carried lines are scanned again for the next page.
                            if (lastNewline < newline && newline - lastNewline != 1)
                            {
                                carriedChars += breakPos - lastBreak;
                                carriedLines++;
                            }
                            else
                            {
                                carriedChars = 0;
                                carriedLines = 0;
                            }
                            lastNewline = newline;
                            lastBreak = breakPos;
                            if (linesOnPage < linesPerPage)
                            {
                                continue;
                            }
                            line -= carriedLines;
                            breakPos -= carriedChars;
                            if (pageStart < breakPos)
                            {
                                // From the second page on, each page starts with prefix. prefix is
                                // taken from the previous page's text only when that page contains
                                // a 124 break.
                                pageTexts[pageIndex++] = new StringBuffer().append(prefix).append(text.substring(pageStart, breakPos)).toString();
                                if (pageTexts[pageIndex - 1].indexOf(124, 0) != -1)
                                {
                                    prefix = trailingFormat(text.substring(pageStart, breakPos));
                                }
                            }
                            pageStart = breakPos + 1;
                        }
                        linesOnPage = 0;
                    }
                }
                // This test still uses the allocated count, so subtracting the 15 spare slots
                // gives the estimated page count. pageCount is only replaced by the number of
                // pages actually written after this test.
                if (pageCount - 15 > 1)
                {
                    downArrow.setPosition(64, 150);
                    upArrow.setPosition(64, 10);
                    upArrow.anchor = 7;
                    downArrow.anchor = 7;
                    downArrow.addToSlot();
                }
                // pageIndex now equals the number of pages filled. pageCount becomes that number
                // and is the limit the paging keys use.
                pageCount = pageIndex;
                pageIndex = 0;
                drawCentered(graphics, headerText, 64, 15, 0);
                if (textLayout == 2)
                {
                    drawWrappedText(graphics, pageTexts[pageIndex], 64, 30, 0);
                    return;
                }
                drawText(graphics, pageTexts[pageIndex], 5, 30, 0);
                return;
            }
            if (event == 2)
            {
                setSpriteFlags(true, true, false, false);
                if (cueStick != null)
                {
                    cueStick.sprite.fixed = true;
                }
                if (resumePending)
                {
                    resumePending = false;
                    progressIcon.addToSlot();
                }
                setNeedsRepaint(true);
                pageTexts = null;
                headerText = null;
                bodyText = null;
                setMenuMode(0);
                upArrow.removeFromSlot();
                downArrow.removeFromSlot();
                return;
            }
            return;
        case 70:
            if (event == 1)
            {
                if (isTop)
                {
                    // The paged text (69) opens only when text was loaded. Choice 1 reached from
                    // title entry 6 returns to options (29) instead.
                    if (bodyText != null && (selectedIndex != 1 || previousSelection != 6))
                    {
                        confirmWithSelect = false;
                        textLayout = 3;
                        if (progressIcon != null && progressIcon.isLinked())
                        {
                            resumePending = true;
                            progressIcon.removeFromSlot();
                        }
                        pushState(69);
                        return;
                    }
                    swapState(29);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                bodyText = null;
                if (overlayShown)
                {
                    pauseOverlay.removeFromSlot();
                }
                if (previousSelection != 6)
                {
                    prepareText();
                    if (playerBadges[currentPlayer].isLinked())
                    {
                        playerBadges[currentPlayer].removeFromSlot();
                    }
                }
                int textId;
                switch (selectedIndex)
                {
                case 0:
                    headerText = lookupString(3080214);
                    bodyText = lookupString(3080218);
                    prepareText();
                    return;
                case 1:
                    if (previousSelection != 6)
                    {
                        prepareText();
                        // Each help topic uses two string ids, the header at 3145728 + 2 * topic
                        // and the body right after it. For example, topic 3 uses 3145734 and
                        // 3145735.
                        headerText = lookupString(3145728 + (helpTopic << 1));
                        textId = 3145728 + (helpTopic << 1) + 1;
                        break;
                    }
                    headerText = lookupString(3145728 + (helpTopic << 1));
                    textId = 3145728;
                    break;
                case 2:
                    prepareText();
                    headerText = lookupString(3080220);
                    textId = 3080221;
                    break;
                // Other choices leave bodyText null, so the next update goes back to state 29.
                default:
                    return;
                }
                bodyText = lookupString(textId);
                return;
            }
            if (event == 2)
            {
                if (!inMainMenu)
                {
                    prepareBoard();
                    playerPanels[currentPlayer].removeFromSlot();
                }
                if (previousSelection != 6)
                {
                    if (resumeStrike || resumeImpact || resumeStrike || resumeRolling || overlayShown || resumePlacing || resumeCharge)
                    {
                        aimLine.removeFromSlot();
                        if (resumeCharge)
                        {
                            cueStick.sprite.fixed = true;
                        }
                    }
                    if (playerPanels[currentPlayer].isLinked())
                    {
                        playerPanels[currentPlayer].removeFromSlot();
                    }
                    if (resumeRolling || resumePlacing)
                    {
                        cueStick.sprite.removeFromSlot();
                    }
                }
                if (overlayShown)
                {
                    pauseOverlay.addToSlot();
                }
                bodyText = null;
                return;
            }
            return;
        default:
            return;
        }
    }
}
