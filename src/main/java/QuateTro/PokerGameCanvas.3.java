package QuateTro;

import SellaNia.cMIDlet;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class PokerGameCanvas extends Canvas implements Runnable {
    static Graphics backGraphics;
    static Image backgroundImage;

    public static int frameCount;
    boolean running = false;
    private static Object[] objectCache;
    private static byte[] dataBuffer;
    private static DataInputStream dataStream = null;
    private static Player[] players = new Player[15];
    private static byte mode;
    private static boolean paused = false;

    public static byte[] saveData;

    static int flags;
    static int ignoredFlags;

    private static byte menuStep;
    private static byte charSpacing;
    private static Actor activeSprite;

    static boolean introDelay = true;

    static int heldKeys;
    static int releasedKeys;
    static int keyTimer;
    static int[] valueTable;
    static int[] lookupTable;
    static Physics selectedBody;
    static Physics targetBody = null;
    static int screenIndex;
    static boolean waitingForInput;
    static int[] actionMask = new int[8];
    static int stepCount;
    static int roundCount;
    static boolean scrolling;
    static int layerCount;
    static byte screenType;
    static boolean aimingActive;
    static boolean panelOpen;
    static boolean shotPending;
    static boolean ballPlaced;
    static int gameCounter;
    static int levelScore;
    static int stagePoints;
    static int selectedMode;
    static int[][][] loadPlan;
    static boolean[] levelLoaded;
    static int rowIndex;
    static int selectionState;
    static int totalSteps;
    static int loadedSteps;
    static int loadStage;
    static int loadOffset;
    static int loadCursor;
    static int menuTimer;
    static int menuDelay;
    static int scrollSpeed;
    static int loadPhase;
    static boolean menuReset;
    static byte[] levelFlags;
    static byte gameState;
    static int scoreBase;
    static int playMode;
    static int aiMode;
    static int menuId;
    static int[] colorSteps = {0, 2949120};
    static boolean dialogOpen;
    static boolean gameStarted;
    static byte messageState;
    static boolean shotTaken;
    static int aimStrength;
    static int aimAngle;
    static boolean increasing = true;
    static int fixedStep = 131072;
    static Physics cueStick;
    static Physics cueBall;
    static String[] labelTable = new String[25];
    static Actor[] layers = new Actor[25];
    static Actor titleSprite;
    static Actor[] footerSprites;
    static Actor[] hudSprites = new Actor[2];
    static Actor[] menuLabels = new Actor[3];
    static Actor endWidget;
    static boolean cancelled;
    static Actor[] listWidgets = new Actor[12];
    static int listOffset;
    static int itemCount;
    static int itemTotal;
    static int selectedIndex;
    static Actor cursorWidget;
    static boolean needsLayout;
    static boolean clipEnabled;
    static int[] clipRect = new int[4];
    static int offset;
    static int stateDepth;
    static Actor leftWidget;
    static Actor leftArrow;
    static int collisionCount;
    static int levelIndex;
    static int[] bufferSlots = new int[2];
    static short[] historyBuffer = new short[32];
    static int pendingCount;
    static Physics cursorActor;
    static Physics[] actorSlots = new Physics[16];
    static int speedBase;
    static Actor bannerWidget;
    static boolean needsRepaint;
    static int paletteIndex;
    static byte[] compressedData;
    static Actor[] extraSprites = new Actor[1];
    static Actor selectedWidget;
    static int messageType;
    static int messageTimer;
    static int messageDelay;
    static boolean messageHidden;
    static String[] messageLines = new String[5];
    static String[] stringTable;
    static String titleText;
    static String separator;
    static int stringCount;
    static int stringIndex;
    static int visibleCount;
    static boolean touchActive;
    static boolean[] buttonHeld = new boolean[2];


    private static void configureSlots(int first, int second) {
        waitingForInput = false;
        touchActive = true;
        buttonHeld[0] = true;
        buttonHeld[1] = true;

        // Each slot owns four actionMask entries, so first and second must be 0 or 1 to stay
        // inside the 8-entry array. Only the first two entries of each group are set.
        actionMask[(first << 2) + 0] = 254;
        actionMask[(second << 2) + 0] = 65024;
        actionMask[(first << 2) + 1] = 254;
        actionMask[(second << 2) + 1] = 65024;
        arrowButtons[first].frame = 3;
        arrowButtons[second].frame = 11;

        (arrowButtons[0]).looping = false;
        (arrowButtons[1]).looping = false;
        arrowButtons[0].addToSlot();
        arrowButtons[1].addToSlot();
    }

    private static void initMenus2() {
        for (int i = 0; i < 25; i++) {
            layers[i] = new Actor();
            layers[i].kind = -1;
        }

        if (footerSprites == null) {
            footerSprites = new Actor[2];
        }

        if (footerSprites == null) {
            footerSprites = new Actor[2];
        }

        for (int i = 0; i < 2; i++) {
            footerSprites[i] = allocNamedSprite("");
            footerSprites[i].configure(39, 0, 0, -99, -99, -99, 1, 1, true);
        }

        for (int i = 0; i < 2; i++) {

            hudSprites[i] = allocNamedSprite("");
            hudSprites[i].configure(39, 0, 151, -99, -99, 0, 8, 2, false);
            menuLabels[i] = allocNamedSprite("");
            menuLabels[i].configure(39, menuLabels[i].x, 151, -99, -99, 0, 8, 2, menuLabels[i].fixed);
            menuLabels[i] = allocNamedSprite("");
        }

        menuLabels[2] = allocNamedSprite("");
        menuLabels[2].configure(39, 64, 151, -99, -99, 0, 8, 2, menuLabels[0].fixed);

    }

    /**
     * Loads only when data is null, so the caller must store the result to avoid reloading.
     */
    private static byte[] ensureBytes(byte[] data, int id) {
        if (data == null) {
            acquireResource(id);
            loadResources(-1);
            data = getBytes(id);
        }
        return data;
    }

    private static int[] ensureInts(int[] data, int id) {
        if (data == null) {
            acquireResource(id);
            loadResources(-1);
            byte[] bytes = getBytes(id);
            // Trailing bytes beyond a multiple of four are ignored; 10 bytes yield 2 ints.
            int[] pool = new int[bytes.length >> 2];
            int n = 0;
            for (int i = 0; i < pool.length; i++) {
                pool[i] = readInt(bytes, n);
                n += 4;
            }
            data = pool;
            // The raw bytes are released once copied into ints. ensureBytes keeps its resource
            // because it returns those bytes themselves.
            releaseResource(id);
            loadResources(-1);
        }
        return data;
    }

    private static void loadCompressedData() {
        compressedData = ensureBytes(compressedData, 60);
    }


    static int centerX;


    static int slideDirection;
    static int baseX;
    static int phase;

    static Actor[] arrowButtons;
    static Actor[] choiceWidgets = new Actor[2];

    /**
     * Scrolls the wheel menu, keeps its entries wrapping around and
     * animates the cursor next to the selected entry.
     */
    private void updateMenuScroll() {
        int step = 0;

        if (needsLayout || menuReset) {

            openMenu(6);
            selectedIndex = playMode;
            listWidgets[0].removeFromSlot();
            // Subtraction binds tighter than the shift, so this is (37 - height) / 2 added to 90,
            // which centres the frame inside the 90..127 band also used for clipRect; a height of
            // 9 gives 104.
            centerX = 90 + (37 - (SpriteSheet.cache[35].frameInfo[2] & 255) >> 1);

            int widest = 0;

            // Rows are laid out starting from the selected entry, so it lands on centerX with the
            // following entries below it. After half the entries minus one, rowY jumps to the top,
            // and the remaining entries wrap above. With 8 entries, rows 4 to 7 start at centerX -
            // 48.
            for (int rowY = centerX, i = 0, slot = selectedIndex; i < itemCount; ++slot) {
                if (slot >= itemCount) {
                    slot = 0;
                }

                listWidgets[slot].y = rowY;
                (listWidgets[slot]).fixed = true;
                if (i == (itemCount >> 1) - 1) {
                    rowY = centerX - (itemCount >> 1) * 12;
                } else {
                    rowY += 12;
                }

                int width;
                // Every index from 0 to itemCount-1 is visited exactly once, so widest ends up as
                // the width of the widest label, whatever order the rows are placed in.
                if ((width = maxLineWidth(labelTable[(listWidgets[i]).sequence])) > widest) {
                    widest = width;
                }

                ++i;
            }

            (cursorWidget).x = 64 - (widest >> 1) - 7;
            (cursorWidget).y = 108;
            baseX = (cursorWidget).x;
        }

        // The + itemTotal before % keeps the index non-negative, because Java's % returns a
        // negative result for a negative left operand.
        listWidgets[(selectedIndex + 1 + itemTotal) % itemTotal].addToSlot();

        listWidgets[selectedIndex].addToSlot();
        listWidgets[(selectedIndex - 1 + itemTotal) % itemTotal].addToSlot();
        int clip = 0;

        if (needsLayout) {
            phase = 0;
            Actor.loadShadeTable(0);

            clipRect[clip++] = 0;
            clipRect[clip++] = 90;
            clipRect[clip++] = 128;
            clipRect[clip++] = 37;
            needsLayout = false;
            offset = 0;
            (cursorWidget).x = cMIDlet.languageIndex == 0 ? 0 : 20;
            (cursorWidget).y = 108;
            cursorWidget.addToSlot();
            (leftArrow).setPosition(64, clipRect[1] - -2);
            (leftArrow).addToSlot();
            (leftWidget).setPosition(64, clipRect[1] + clipRect[3] - 2);
            (leftWidget).addToSlot();
            updateHud(-1, 3211267);
        } else {
            clipEnabled = true;
        }

        int pressed;
        if ((flags & ~ignoredFlags & 2129952) != 0) {
            pressed = 1;
        } else {
            pressed = 0;
        }

        // Each frame moves the rows 4 pixels toward slideDirection = 0, so a value of 12 takes
        // three frames. The two rows two places away are removed only while idle.
        if (slideDirection == 0 && phase < 2 && pressed == 0) {
            titleWidget.marked = true;
            listWidgets[(selectedIndex + 2 + itemTotal) % itemTotal].removeFromSlot();
            listWidgets[(selectedIndex - 2 + itemTotal) % itemTotal].removeFromSlot();
            refreshMenu(true, false);
        } else if (slideDirection < 0 && phase < 2) {
            step = 4;
        } else if (slideDirection > 0 && phase < 2) {
            step = -4;
        }

        slideDirection += step;
        if (step != 0) {
            phase = 1;
            titleWidget.marked = true;
            int top = centerX - (itemCount >> 1) * 12;
            int bottom = centerX + (itemCount >> 1) * 12;

            for (int i = 0; i < itemCount; ++i) {
                listWidgets[i].y += step;
                // Rows leaving the band wrap to the other end. The span bottom - top equals
                // itemCount * 12, which is 96 for 8 entries, so spacing is kept.
                if (listWidgets[i].y >= bottom) {
                    (listWidgets[i]).y -= bottom - top;
                } else if ((listWidgets[i]).y < top) {
                    (listWidgets[i]).y += bottom - top;
                }

                (listWidgets[i]).marked = true;
            }

            setNeedsRepaint(true);

        }

        if (slideDirection == 0 && phase == 1) {
            phase = 0;
        }

        // The exit slide in phase 3 starts only from an idle menu and only for entries 0 and 7.
        if (phase == 0 && (flags & ~ignoredFlags & 2129952) != 0 && (selectedIndex == 0 || selectedIndex == 7)) {
            phase = 3;
        }

        if (phase == 0 || phase == 1) {
            offset += 6;
        } else if (phase == 2) {
            offset += 12;
            // offset climbs by 12 while this window is 17 values wide (184 to 200 inclusive), so
            // the check cannot be stepped over. The wrap at 256 only happens after the window.
            if (offset >= 184 && offset <= 200) {
                tryStart(11);
                phase = 3;
                offset = (cursorWidget).x;
            }

            (cursorWidget).marked = true;
        } else if (phase == 3) {
            (cursorWidget).x += 12;
            // The cursor stops at the selected label's left edge, which is its centre x minus half
            // its widest line.
            if ((cursorWidget).x >= listWidgets[selectedIndex].x - (maxLineWidth(labelTable[(listWidgets[selectedIndex]).sequence]) >> 1)) {
                (cursorWidget).x = listWidgets[selectedIndex].x - (maxLineWidth(labelTable[listWidgets[selectedIndex].sequence]) >> 1);
                phase = 4;
            }

            listWidgets[(selectedIndex + 1 + itemTotal) % itemTotal].marked = true;
            listWidgets[selectedIndex].marked = true;
            listWidgets[(selectedIndex - 1 + itemTotal) % itemTotal].marked = true;
            setNeedsRepaint(true);
        } else if (phase == 4) {
            (listWidgets[selectedIndex]).x += 16;
            // Phase 4 ends once the label's centre passes 192, pushing it past the 128-pixel
            // screen width.
            if (listWidgets[selectedIndex].x - 64 > 128) {
                phase = 5;
            }

            listWidgets[(selectedIndex + 1 + itemTotal) % itemTotal].marked = true;
            listWidgets[selectedIndex].marked = true;
            listWidgets[(selectedIndex - 1 + itemTotal) % itemTotal].marked = true;
            (arrowWidget).x += 16;
            setNeedsRepaint(true);

        }
        if (phase <= 2) {
            // offset is held at 256 or below before sinFixed. A sine of 16384 gives shift = 16384
            // * 5 >> 14 = 5 pixels.
            if (offset > 256) {
                offset -= 256;
            }

            int sine = sinFixed(offset);
            int shift = sine * 5 >> 14;
            (cursorWidget).x = baseX + shift;
        }
    }

    static boolean cameraLocked;

    private void startGame() {
        aiMode = selectedMode;

        gameState = 4;
        if (aiMode == 0) {
            resetStage();
            resetLevel(61);
        }

        shakeActors();

        cameraLocked = false;
        shotTaken = false;

        resetGame();


        messageState = 0;
        resetSelection();
        gameStarted = true;

        setNeedsRepaint(true);

        if (playMode == 0) {
            queueMessageCode(2949120 + colorSteps[bufferSlots[1]], 1);

            if (introDelay) {
                // This blocks the calling thread for a second before the audio restarts, and an
                // interrupt only cuts the wait short.
                try {
                    Thread.sleep(1000L);
                } catch (Exception ignored) {
                }
            }

            stopAllAudio();
            queueSound(11, true, 1);
        }

    }


    private static void loadStringTable() {
        String credits;
        if (stringTable == null) {
            int index, start = 0;
            credits = wrapText(titleText, 118);
            stringCount = countLines(credits);
            stringTable = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                char delim1 = '|';
                char delim2 = (char) 127;
                // A line ends at whichever of '|' or char 127 comes first. When one is missing,
                // max picks the other, and when both are missing the line runs to the end.
                index = credits.indexOf(delim1, start);
                int index2 = credits.indexOf(delim2, start);
                if (index == -1 || index2 == -1) {
                    index = Math.max(index, index2);
                } else {
                    index = Math.min(index, index2);
                }
                if (index == -1) {
                    index = credits.length();
                }
                stringTable[i] = credits.substring(start, index);
                start = index + 1;
            }
        }

        // At most 8 credit rows are shown, 12 pixels apart, starting at y = 118.
        visibleCount = Math.min(stringCount, 8);
        stringIndex = 0;
        int index = 118;
        for (int i = 0; i < visibleCount; i++) {
            listWidgets[i] = allocNamedSprite(stringTable[stringIndex]);
            listWidgets[i].configure(39, 64, index, -99, -99, 1, 8, 1, false);
            listWidgets[i].addToSlot();
            index += 12;
            stringIndex++;
        }
    }

    private static int updateMenuItems() {
        int remainCount = visibleCount;
        for (int i = 0; i < visibleCount; i++) {
            listWidgets[i].y -= 2;
            // Rows scroll up 2 pixels per frame. A row passing y = 30 is reused 96 pixels (8 rows)
            // lower with the next string, or released when the strings run out.
            if (listWidgets[i].y < 30) {
                if (stringIndex < stringCount) {
                    setSpriteName(listWidgets[i], stringTable[stringIndex++]);
                    listWidgets[i].y += 96;
                } else {
                    releaseSprite(listWidgets[i]);
                    remainCount--;
                }
            }
        }
        // Returns how many rows are still showing; 0 means the credits have finished.
        return remainCount;
    }

    private static void updateFade() {
        // The step grows with aimAngle, from 491 at 0 to 1965 at 16384. aimAngle ping-pongs
        // between 0 and 16384 and is clamped at each end before the direction flips.
        int step = (int) (aimAngle * 1474L >> 14) + 491;
        boolean rising;
        if (increasing) {
            aimAngle += step;
            if (aimAngle <= 16384) {
                return;
            }

            aimAngle = 16384;
            rising = false;
        } else {
            aimAngle -= step;
            if (aimAngle >= 0) {
                return;
            }

            aimAngle = 0;
            rising = true;
        }

        increasing = rising;
    }

    static int currentColor;
    static int targetColor;
    static int colorA;
    static int colorB;


    static void drawRing(Graphics graphics, int slot) {
        int channel;
        // Once the colours meet, currentColor flips between colorA and colorB, so the ring keeps
        // pulsing between the two.
        if (currentColor == targetColor) {
            currentColor = currentColor == colorA ? colorB : colorA;
        } else {
            int[] from = new int[]{(currentColor & 16711680) >> 16, (currentColor & '\uff00') >> 8, currentColor & 255};
            int[] to = new int[]{(targetColor & 16711680) >> 16, (targetColor & '\uff00') >> 8, targetColor & 255};

            // Each channel of targetColor moves toward currentColor by half the gap plus one,
            // which can never overshoot. A gap of 255 closes in 8 frames: 127, 63, 31, 15, 7, 3,
            // 1, 0.
            for (channel = 0; channel < 3; ++channel) {
                if (to[channel] < from[channel]) {
                    to[channel] += (from[channel] - to[channel] >> 1) + 1;
                } else if (to[channel] > from[channel]) {
                    to[channel] -= (to[channel] - from[channel] >> 1) + 1;
                }
            }

            targetColor = to[0] << 16 | to[1] << 8 | to[2];
        }

        graphics.setColor(targetColor);
        // The clip is reset to the full 128x160 screen so that an earlier clip cannot cut the
        // ring.
        graphics.setClip(0, 0, 128, 160);
        graphics.drawArc(actorSlots[slot].body.x - 2, actorSlots[slot].body.y - 2, 4, 4, 0, 360);
    }

    static Actor titleWidget;

    private static void initLeftMenu() {
        titleWidget = new Actor();
        titleWidget.configure(82, 0, 0, -99, -99, -99, 7, 2, true);
        int clip = 0;
        clipRect[clip++] = 0;
        clipRect[clip++] = 90;
        clipRect[clip++] = 128;
        clipRect[clip++] = 37;
        titleWidget.addToSlot();
    }

    private static void initTitle() {
        cursorWidget = new Actor();
        cursorWidget.configure(24, 30, 108, -99, -99, 0, 0, 2, false);
    }

    private static void initSprites() {
        itemTotal = 2;
        // Entry 1 is selected by default, and entry 0 only for those two menus in playMode 0.
        selectedIndex = 1;
        if ((menuId == 3080202 || menuId == 3080204) && playMode == 0) {
            selectedIndex = 0;
        }

        int upperTextId = 3211269;
        int lowerTextId = 3211268;

        setSpriteName(menuLabels[1], lookupString(upperTextId));
        menuLabels[1].configure(39, 64, bannerWidget.y + bannerWidget.sequence - 9 - 3 - 0 + 0, -99, -99, 1, 8, 2, true);

        menuLabels[1].addToSlot();
        setSpriteName(menuLabels[0], lookupString(lowerTextId));
        menuLabels[0].configure(39, 64, bannerWidget.y + bannerWidget.sequence - ((26 - 8)) - 3 - 0 + 0 - 3, -99, -99, 1, 8, 2, true);
        menuLabels[0].addToSlot();
        arrowWidget.y = menuLabels[selectedIndex].y + 1;
        arrowWidget.fixed = true;
        arrowWidget.addToSlot();
    }

    static Actor arrowWidget;


    private static void moveSelection() {
        int direction = 0;
        if ((flags & ~ignoredFlags & 1573184) != 0) {
            direction = 1;
        } else if ((flags & ~ignoredFlags & 393236) != 0) {
            direction = -1;
        }
        if (direction != 0) {
            arrowWidget.drawStripe(backGraphics, 0, 0);
            (menuLabels[selectedIndex]).marked = true;
            // The selection wraps within itemTotal entries.
            selectedIndex = (selectedIndex + direction + itemTotal) % itemTotal;
            int shift = 0;
            if (selectedIndex == 0) {
                shift = 1;
            }

            // For either index the arrow ends up one pixel below its label: index 0 adds shift 1,
            // and index 1 adds itself.
            arrowWidget.y = shift + menuLabels[selectedIndex].y + selectedIndex;
            arrowWidget.marked = true;
            {
                (menuLabels[selectedIndex]).marked = true;
            }
        }

    }

    private static void resetCircles() {
        if (actorSlots != null) {
            for (int i = 0; i < '\u0010'; ++i) {
                actorSlots[i].timer = 0;
                setPoint(actorSlots[i].source, 0, 0);
                setPoint(actorSlots[i].dest, 0, 0);
                actorSlots[i].angle = 0;
                actorSlots[i].velocityX = 0;
                actorSlots[i].velocityY = 0;
            }
        }

    }


    private void resetScreen() {
        shotPending = false;
        cursorActor.body.addToSlot();
        cursorActor.body.fixed = false;
        updateHud(-1, 3211271);
        cueStick.body.sequence = 0;
        cueBall.active = false;
        cueBall.path = null;
        cueBall.settled = false;
        cueBall.velocityX = 0;
        cueBall.velocityY = 0;
        cueBall.body.setSequence(2);
        cueBall.body.setLayer(2);
        cueBall.body.addToSlot();
        cueBall.state = 3;

        if (gameStarted && !cameraLocked) {
            cueStick.body.removeFromSlot();
            dialogOpen = true;
            setNeedsRepaint(true);
        } else {
            if (!ballPlaced) {
                cueBall.limitX = 737280;
                cueBall.limitY = -1966080;
            }

        }

        // Each palette entry takes four bytes of compressedData, so compressedData must be loaded
        // before this runs. colorB is white.
        colorA = readInt(compressedData, paletteIndex << 2);
        colorB = 16777215;
    }

    private static void initDynamicMenu() {
        for (int i = 0; i < messageLines.length; ++i) {
            if (messageLines[i] != null) {
                (listWidgets[i]) = allocNamedSprite(messageLines[i]);
                (listWidgets[i]).kind = 39;
                (listWidgets[i]).setPosition(64, 103 + i * 14);
                (listWidgets[i]).pendingSequence = 1;
                (listWidgets[i]).fixed = true;
                (listWidgets[i]).addToSlot();
            }
        }

    }

    private void updateFrame() {
        setNeedsRepaint(true);

        // A messageType of -1 shows no extra sprite. extraSprites holds one entry, so 0 is the
        // only other valid value.
        if (messageType != -1) {
            selectedWidget = extraSprites[messageType];
            selectedWidget.setSequence(messageTimer);
            selectedWidget.looping = messageHidden;
            selectedWidget.addToSlot();
        }

        messageDelay = 1500;
        initDynamicMenu();

        switch (messageType) {
            case 0:
                choiceWidgets[bufferSlots[levelIndex]].sequence = 0;
                playSoundClip(8, true, 1);
                break;
            default:
                break;
        }

        choiceWidgets[bufferSlots[levelIndex]].fixed = false;
    }

    private void setupWorld() {
        updateHud(-1, 3211271);
        aimingActive = false;
        needsRepaint = true;
        cueStick.body.sequence = 9;
        // speedBase is (aimStrength * 96 + 49152) / 4; strength 0 gives 12288 and strength 100
        // gives 14688.
        speedBase = aimStrength * 96 + 49152 >> 2;
        Physics.reset();
        collisionCount = 0;
        aimActor(cueBall.link, false);
        if (!cameraLocked) {
            initLevelCounters();
            pendingCount = 0;
        }

    }

    private static void showWin() {
        resetSelection();
        disposeActors();
        cueStick.body.removeFromSlot();
        startTimer(3000L);
        endWidget.addToSlot();
        endWidget.sequence = 2;
    }

    private static void showLose() {
        resetSelection();
        disposeActors();
        cueStick.body.removeFromSlot();
        cancelled = false;
        startTimer(3000L);
        // The end widget is shown on a loss only while scoreBase is 0.
        if (scoreBase == 0) {
            endWidget.addToSlot();
            endWidget.sequence = 0;
        }
    }

    private void updateLoading() {
        switch (loadPhase) {
            case 0:
                loadedSteps += loadResources(500);
                if (loadedSteps == -1) {
                    ++loadPhase;
                }
                break;
            case 1:
                prepareSequence();
                ++loadPhase;
                break;
            case 2:
                setupPanel(rowIndex);
                ++loadPhase;
                break;
            case 3:
                // A return of -1 marks the end of loading. The pending count is then added so
                // loadedSteps catches up before per-entry loading starts at stage 3.
                int loaded = loadResources(500);
                if (loaded == -1) {
                    loadedSteps += getPendingCount();
                    loadStage = 3;
                    loadCursor = 0;
                    ++loadPhase;
                } else {
                    loadedSteps += loaded;
                }
                break;
            case 4:
                // One plan entry is processed per frame. The stage advances when the next cursor
                // position has no slot, and levelLoaded is set only on reaching stage 5.
                if (!isDone(rowIndex)) {
                    switch (loadStage) {
                        case 3:
                            loadImages(loadStage, rowIndex, loadCursor);
                            break;
                        case 4:
                            if (hasSlot(loadStage, rowIndex, loadCursor)) {
                                setupScreen(loadPlan[loadStage][rowIndex][loadCursor]);
                            }
                            break;
                        default:
                            loadEntry(loadStage, rowIndex, loadCursor);
                    }

                    ++loadCursor;
                    ++loadedSteps;
                    if (!hasSlot(loadStage, rowIndex, loadCursor)) {
                        ++loadStage;
                        loadOffset += loadCursor - 1;
                        loadCursor = 0;
                    }

                    if (isDone(rowIndex)) {
                        ++loadPhase;
                    } else if (loadStage == 5) {
                        ++loadPhase;
                        levelLoaded[rowIndex] = true;
                    }
                }
                break;
            default:
                break;
        }

        if (loadPhase >= 3) {
            // totalSteps must be non-zero once loadPhase reaches 3. The bar is at most 34 pixels
            // inside the 36-pixel frame; 17 of 68 steps fills 8.
            int filled = 34 * loadedSteps / totalSteps;

            backGraphics.setClip(0, 0, 128, 160);
            backGraphics.setColor(16724787);
            backGraphics.drawRect(46, 115, 36, 6);
            backGraphics.setColor(16777215);
            backGraphics.fillRect(47, 116, filled, 5);
        }

    }

    private static void handleSelection() {
        // This fires only for slot 0 and clears buttonHeld first, so a held button queues one
        // message until configureSlots sets it again. Frames other than 1, 3 and 11 return without
        // a message.
        if (levelIndex == 0 && buttonHeld[0]) {
            buttonHeld[levelIndex] = false;
            int messageCode;
            switch (arrowButtons[levelIndex].frame) {
                case 1:
                    messageCode = 3014668;
                    break;
                case 3:
                    messageCode = 3014670;
                    break;
                case 11:
                    messageCode = 3014669;
                    break;
                default:
                    return;
            }

            queueMessageCode(messageCode, 0);
        }

    }

    private void updateAll() {
        popState();
    }

    private static void loadVersion() {
        switch (screenType) {
            case 2:
                separator = " ";
                acquireResource(44);
                loadResources(-1);
                // The "%s" in the looked-up string is replaced by the MIDlet-Version application
                // property.
                titleText = replaceFirst(lookupString(2883584), "%s", ((MIDlet) GameMidlet.midlet).getAppProperty("MIDlet-Version"));
                break;
            default:
                break;
        }

    }

    /**
     * Returns one "%t" for every occurrence of "%t" found from the last '|' onwards.
     */
    private static String buildPattern(String text) {
        if (text == null) {
            return "";
        } else {
            String token = new StringBuffer().append('%').append('t').toString();
            String result = "";
            int length = text.length();

            int found;
            // A string without '|' makes lastIndexOf return -1, which indexOf treats as 0, so the
            // whole text is searched. "a|%t x %t" gives "%t%t".
            for (int from = text.lastIndexOf('|', length); ((found = text.indexOf(token, from)) != -1) & found <= length; found = text.indexOf(token, from)) {
                result = new StringBuffer().append(result).append(token).toString();
                from = found + 1;
            }

            return result;
        }
    }

    private static void setSpriteFlags(boolean fixed, boolean includeFirst, boolean marked, boolean remove) {
        // When includeFirst is false, slot 0 is left unchanged. All 16 actorSlots are covered
        // otherwise.
        for (int i = includeFirst ? 0 : 1; i < 16; ++i) {
            actorSlots[i].body.fixed = fixed;
            (actorSlots[i].body).marked = marked;
            if (remove) {
                actorSlots[i].body.removeFromSlot();
            }
        }

    }

    private void tryStart(int clip) {
        // These calls do nothing while getFinishedSound returns 0. tryStart plays the clip at
        // once, while tryPlay queues it.
        if (getFinishedSound() != 0) {
            playSoundClip(clip, true, 1);
        }

    }

    private void tryPlay(int clip) {
        if (getFinishedSound() != 0) {
            queueSound(clip, true, 1);
        }

    }


}
