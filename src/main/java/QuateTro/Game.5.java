package QuateTro;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable {
    boolean running = false;
    static Game instance;
    public static int frameCount;
    private static Object[] objectCache;
    private static byte[] dataBuffer;
    private static DataInputStream dataStream = null;
    private static Player[] players = new Player[15];
    private static byte mode;
    public static byte[] saveData;
    static int timerValue;
    static int stateValue;
    static int stepValue;
    static int[] workTable;
    static int[] auxTable;
    static Physics bodyListHead = null;  // Head of the body linked list
    static Physics activeActor = null;
    static int actorCounter;
    static int[] actionMask = new int[8];
    static int[] cushionMask = new int[2];
    static Physics[] actorList;  // Collision pair currently being processed
    static int pairCategory;
    static int pairBitFirst;
    static int pairBitSecond;
    static boolean dirty;
    static Physics auxBody;
    static int bestScore;
    static int iterationCount;
    static int collisionTicks;
    static int actorIndex;
    static int hitIndex = 0;
    int instanceTag;
    static boolean[] boolArray = new boolean[2];
    static boolean pendingFlag;
    static boolean optionFlag;
    static int bounceOffset;
    static int verticalCount;
    static int horizontalCount;
    static int lookupIndex;
    static int dynamicsCount;
    static int[][][] int3Grid;
    static boolean[] flagTable;
    static int activeCount;
    static boolean itemListClosed;
    static boolean mainMenuClosed;
    static int scoreBase;
    static int aiMode;
    static int menuId;
    static boolean turnFlag;
    static byte bombPhase;
    static int aimStrength;
    static int aimAngle;
    static boolean collisionEnabled;
    static long lastTickTime;
    static int[] angleTable = buildAngleTable(0, 0);
    static int maxScale = 131072;
    // UI elements
    static String[] labelTable = new String[25];
    static Actor[] headerWidgets;
    static Actor[] arrowButtons;
    static Actor[] choiceWidgets = new Actor[2];
    static Actor[] listWidgets = new Actor[12];
    static int menuType;  // Menu type: 0, 1, 3, 4 or 6
    static int itemCount;
    static int itemTotal;
    static boolean cursorVisible;
    static int selectedIndex;
    static Actor arrowWidget;
    static int slideDirection;  // Slide step when cycling items
    static Actor helpSprite;
    static int pageCount;  // Lines in the help text
    static Actor leftWidget;
    static Actor leftArrow;
    static String[] placeholders = {"%a", "%p"};
    static Physics[][] collisionPairs = new Physics[75][2];
    static int collisionCount;
    static int collisionIndex;
    static int[] bufferIndex = new int[2];
    static String[] tabLabels = new String[2];
    static int levelIndex;
    static boolean autoSelect;
    // Game state - collision detection
    static int collisionFlags;
    static boolean collidedLeft;
    static boolean collidedRight;
    static int touchMask;
    static int touchBits;
    static int comboCount;
    static int hitCount;
    static int[] bufferSlots = new int[2];
    static Actor cornerWidget;
    static Actor bannerWidget;
    static int tickAccum;
    /**
     * Reading a static field through a null-typed expression dereferences nothing. levelIndex is
     * still 0 during class initialization, so baseX starts at 37.
     */
    static int baseX = 37 - ((QuateTro.Game) null).levelIndex * 37;
    static int baseY;
    static int slotCount;
    static boolean touchActive;
    static boolean[] buttonHeld = new boolean[2];
    static int msgHead;
    static int msgTail;
    static int msgIndex;
    static String[] messageText = new String[4];
    static int[] messageCodes = new int[4];
    static Graphics backGraphics;
    private static void setupDialog(final String text) {
        final String[] names = new String[2];
        if (levelIndex == 0) {}
        // names[0] is the current tab's label and names[1] the other's, paired by position with %a
        // and %p.
        names[0] = tabLabels[levelIndex];
        names[1] = tabLabels[1 - levelIndex];
        final String replaced = replaceTokens(text, placeholders, names);
        final String wrapped = wrapText(replaced, 87);
        helpSprite = allocNamedSprite(wrapped);
        helpSprite.wrapWidth = 79;
        helpSprite.pendingSequence = 0;
        helpSprite.slot = 2;
        helpSprite.layer = 1;
        helpSprite.fixed = true;
        pageCount = countLines(wrapped);
        helpSprite.addToSlot();
        cornerWidget.frame = 97;
        cornerWidget.sequence = 39;
        cornerWidget.looping = false;
        cornerWidget.fixed = true;
        cornerWidget.addToSlot();
        // A page shows three lines; leftWidget is shown only when the text has more.
        if (pageCount > 3) {
            leftWidget.addToSlot();
        }
        if (msgIndex >= 0) {
            switch (messageCodes[msgIndex]) {
                case 0: {
                    helpSprite.frame = 0;
                    cornerWidget.looping = true;
                    // Code 0 sizes the corner box to at most three lines, each of byte 2 of
                    // resource 35 plus 6 pixels, plus 3. Example: five lines with a byte of 8 give
                    // 3 * 14 + 3 = 45.
                    cornerWidget.sequence = (((pageCount < 3) ? pageCount : 3) * ((Resources.cache[35].data[2] & 0xFF) + 6) + 3);
                    return;
                }
                default: {
                    helpSprite.frame = 1;
                    break;
                }
            }
        }
    }
    private static void queueMessageCode(final int key, final int code) {
        queueMessage(lookupString(key), code);
    }
    private static void queueMessage(final String text, final int code) {
        // Four-slot ring buffer: msgHead is the next write and msgTail the next read. With three
        // pending, a fourth write brings msgHead back to msgTail, which reads as empty.
        messageText[msgHead] = text;
        messageCodes[msgHead] = code;
        if (++msgHead >= 4) {
            msgHead = 0;
        }
    }
    
    private static int dequeueMessage() {
        if (isMessageQueueEmpty()) {
            return -1;
        }
        // Returns a slot index into messageText and messageCodes, or -1 when nothing is pending.
        final int index = msgTail;
        if (++msgTail >= 4) {
            msgTail = 0;
        }
        return index;
    }
    private static boolean isMessageQueueEmpty() {
        return msgHead == msgTail;
    }
    private static void flushMessages() {
        // Discards every pending message without clearing the arrays.
        msgHead = msgTail;
    }

    private static void scrollForward() {
        // pendingSequence is the first visible line and moves a page of three. Example with 7
        // lines: 0, 3, 6; at 6 leftWidget is removed and forward stops.
        if (helpSprite.pendingSequence < pageCount - 1) {
            helpSprite.pendingSequence += 3;
            // leftArrow appears on leaving the first page and disappears on returning to it.
            if (helpSprite.pendingSequence == 3) {
                leftArrow.addToSlot();
            }
            if (helpSprite.pendingSequence >= pageCount - 3) {
                leftWidget.removeFromSlot();
            }
        }
        syncMenu();
    }
    private static void scrollBack() {
        if (helpSprite.pendingSequence > 0) {
            helpSprite.pendingSequence -= 3;
            if (helpSprite.pendingSequence == 0) {
                leftArrow.removeFromSlot();
            }
            if (helpSprite.pendingSequence <= pageCount - 3) {
                leftWidget.addToSlot();
            }
        }
        syncMenu();
    }
    private static void showItemPanel(int count, final int firstKey, final boolean withTitle, final boolean centered) {
        int height;
        final int spare = 0;
        // Height is 15 pixels plus 9 per item, so six items give 69. A title adds 8 pixels per
        // wrapped line plus one, and its key is the last one, firstKey + count - 1.
        height = 5 + count * 9 + 10;
        if (withTitle) {
            height += (countLines(wrapText(lookupString(firstKey + count - 1), 120)) + 1) * 8;
        }
        bannerWidget.x = 0;
        // This reads menuType, so openMenu must set it before calling here.
        if (menuType == 3) {
            bannerWidget.x = 19;
        }
        else if (menuType == 0) {
            height += 9;
        }
        if (!centered) {
            bannerWidget.y = 35;
        }
        else {
            // Centered panels sit around y = 75; a height of 69 gives y = 41.
            bannerWidget.y = 75 - (height >> 1);
        }
        bannerWidget.frame = 128;
        bannerWidget.sequence = height;
        bannerWidget.looping = false;
        bannerWidget.slot = 2;
        bannerWidget.addToSlot();
    }
    
    private static void layoutItems(final int count, final int firstKey, final boolean withTitle, final boolean withText, final int top) {
        int max = 0;
        // The last key is the title, so only the first count - 1 entries set the width; with count
        // 1, max stays 0.
        for (int i = 0; i < count - 1; ++i) {
            final int maxLineWidth = maxLineWidth(lookupString(firstKey + i));
            if (maxLineWidth > max) {
                max = maxLineWidth;
            }
        }
        // Centers the widest entry on x = 64, half the 128-pixel screen, measured from the
        // banner's x.
        final int left = 64 - bannerWidget.x - (max >> 1) + 2;
        int startY;
        int gap;
        // A top of -1 anchors to the banner; any other value anchors to that y. Titled lists add
        // 17 pixels before the first row, untitled ones 5.
        if (top == -1) {
            if (withTitle) {
                startY = bannerWidget.y + 5;
                gap = 17;
            }
            else {
                startY = bannerWidget.y;
                gap = 5;
            }
        }
        else if (withTitle) {
            startY = top + 5;
            gap = 17;
        }
        else {
            startY = top;
            gap = 5;
        }
        final int firstY = startY + gap;
        for (int j = 0; j < count; ++j) {
            Actor[] targets;
            int index;
            String label;
            if (withText) {
                // Row 4 always takes its text from key 3080211 rather than firstKey + 4.
                if (j == 4) {
                    final String lookupString = lookupString(3080211);
                    targets = listWidgets;
                    index = j;
                    label = wrapText(lookupString, 122);
                }
                else {
                    final String lookupString2 = lookupString(firstKey + j);
                    targets = listWidgets;
                    index = j;
                    label = wrapText(lookupString2, 122);
                }
            }
            else {
                targets = listWidgets;
                index = j;
                label = null;
            }
            targets[index] = allocNamedSprite(label);
            int extraGap;
            // Rows are 9 pixels apart; key 3080219 adds 3 more per row.
            if (firstKey == 3080219) {
                extraGap = 3 * j;
            }
            else {
                extraGap = 0;
            }
            listWidgets[j].configure(39, left, firstY + j * 9 + extraGap, -99, -99, 0, 6, 2, true);
            listWidgets[j].addToSlot();
        }
        if (withTitle) {
            listWidgets[count - 1].x = 64;
            listWidgets[count - 1].y = bannerWidget.y + 5;
            final Actor actor = listWidgets[count - 1];
            actor.pendingSequence |= 0x1;
        }
        itemCount = count;
        // The arrow sits 7 pixels left of the first row and 1 lower. Key 3080202 gets no arrow,
        // though arrowWidget is still marked fixed.
        if (firstKey != 3080202) {
            arrowWidget.x = listWidgets[0].x - 5 - 2;
            arrowWidget.y = listWidgets[0].y + 1;
            arrowWidget.addToSlot();
        }
        arrowWidget.fixed = true;
        cursorVisible = true;
    }
    
    private static void createItems(final int count, final int firstKey, final boolean withText) {
        // All entries share position (64, 120) and only the first is shown; moveSelection swaps
        // which one occupies the slot. No cursor is used.
        for (int i = 0; i < count; ++i) {
            Actor[] targets;
            int index;
            String s;
            if (withText) {
                targets = listWidgets;
                index = i;
                s = lookupString(firstKey + i);
            }
            else {
                targets = listWidgets;
                index = i;
                s = null;
            }
            targets[index] = allocNamedSprite(s);
            listWidgets[i].configure(39, 64, 120, -99, -99, 1, 6, 2, false);
        }
        listWidgets[0].addToSlot();
        itemCount = count;
        cursorVisible = false;
    }
    
    private static void openMenu(final int type) {
        // Selection restarts at 0 on every open.
        selectedIndex = 0;
        menuType = type;
        bannerWidget.fixed = true;
        switch (type) {
            case 0: {
                int spare = 0;
                switch (menuId) {
                    case 3080202: {
                        showItemPanel(1, 3080202, true, true);
                        layoutItems(1, 3080202, false, false, -1);
                        // An itemTotal of 0 marks a single message with no selectable entries.
                        itemTotal = 0;
                        setSpriteName(listWidgets[0], wrapText(lookupString(3080202), 120));
                        // Key 3080202 gets 15 more pixels of banner height.
                        bannerWidget.sequence += 15;
                        break;
                    }
                    default: {
                        showItemPanel(1, menuId, true, true);
                        layoutItems(1, menuId, false, false, -1);
                        itemTotal = 0;
                        setSpriteName(listWidgets[0], wrapText(lookupString(menuId), 120));
                        break;
                    }
                }
                for (int i = 0; i < 1; ++i) {
                    listWidgets[i].pendingSequence = 1;
                    listWidgets[i].x = 64;
                    listWidgets[i].fixed = true;
                }
                bannerWidget.looping = true;
                return;
            }
            case 1: {
                showItemPanel(6, 3080206, true, true);
                layoutItems(6, 3080206, true, true, -1);
                // Six widgets are laid out, but the last is the title, so five are selectable.
                itemTotal = 5;
                mainMenuClosed = false;
                for (int j = 0; j < 7; ++j) {
                    listWidgets[j].fixed = true;
                }
                listWidgets[1].frame = 3;
                return;
            }
            case 4: {
                System.out.println("Menu_CreateMenu() - 1 - kMenu_Help:");
                showItemPanel(4, 3080214, true, true);
                layoutItems(4, 3080214, true, true, -1);
                // Four widgets including the title leave three selectable.
                itemTotal = 3;
                bannerWidget.marked = true;
                break;
            }
            case 6: {
                createItems(10, 3080192, true);
                itemTotal = 10;
                // Redraws image 16 over the full 128×160 screen; anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                backGraphics.setClip(0, 0, 128, 160);
                backGraphics.drawImage(getImage(16), 0, 0, 20);
                itemListClosed = false;
                return;
            }
            default:
                break;
        }
    }
    
    private static void refreshItems() {
        if (menuType == 1) {
            mainMenuClosed = true;
        }
        else if (menuType == 6) {
            itemListClosed = true;
        }
        for (int i = 0; i < itemCount; ++i) {
            listWidgets[i].fixed = false;
            releaseSprite(listWidgets[i]);
        }
        // Only lists built by layoutItems set cursorVisible and place the banner, so only those
        // remove it.
        if (cursorVisible) {
            bannerWidget.removeFromSlot();
        }
        // Menu type 0 keeps the arrow in its slot.
        if (menuType != 0) {
            arrowWidget.removeFromSlot();
        }
    }
    
    private int moveSelection(final boolean slide, final boolean verticalOnly) {
        // Vertical keys give -1, 0 or 1. Unless verticalOnly is set, the horizontal axis is added,
        // so n ranges from -2 to 2 and opposite presses cancel.
        int n = keyAxis(131076, 1048832);
        if (!verticalOnly) {
            n += keyAxis(262160, 524352);
        }
        if (n != 0) {
            if (cursorVisible) {
                arrowWidget.drawStripe(backGraphics, 0, 0);
                listWidgets[selectedIndex].marked = true;
                // Adding itemTotal keeps the dividend non-negative for n ≥ -itemTotal, since
                // Java's % keeps the sign of the dividend.
                selectedIndex = (selectedIndex + n + itemTotal) % itemTotal;
                arrowWidget.x = listWidgets[selectedIndex].x - 5 - 2;
                arrowWidget.y = listWidgets[selectedIndex].y + 1;
                arrowWidget.marked = true;
                listWidgets[selectedIndex].marked = true;
            }
            else if (!slide) {
                listWidgets[selectedIndex].removeFromSlot();
                selectedIndex = (selectedIndex + n + itemTotal) % itemTotal;
                listWidgets[selectedIndex].addToSlot();
            }
            else {
                // Slide mode shows the entry two steps away in the travel direction and moves the
                // selection by one whatever |n| is.
                if (n < 0) {
                    slideDirection = -12;
                    listWidgets[(selectedIndex - 2 + itemTotal) % itemTotal].addToSlot();
                }
                else {
                    slideDirection = 12;
                    listWidgets[(selectedIndex + 2 + itemTotal) % itemTotal].addToSlot();
                }
                if (n < 0) {
                    --selectedIndex;
                }
                else {
                    ++selectedIndex;
                }
                selectedIndex = (selectedIndex + itemTotal) % itemTotal;
            }
        }
        return n;
    }
    
    private static int keyAxis(final int negativeKeys, final int positiveKeys) {
        // If both key groups are held, the negative one wins.
        if (isFlagActive(negativeKeys)) {
            return -1;
        }
        if (isFlagActive(positiveKeys)) {
            return 1;
        }
        return 0;
    }
    
    // The pattern holds (length, color) pairs; a length of 0 runs to the end of the line.
    // With alongDirection set, lengths are measured along the line instead of in pixels
    // and the line stops when the pattern runs out; otherwise the pattern repeats.
    public static void drawStripedLine(final Graphics graphics, int x1, int y1, final int x2, final int y2, final int[] pattern, final boolean alongDirection) {
        // The endpoint delta is shifted into the 14-bit fixed point used for the step vectors,
        // where 16384 stands for one unit.
        final int[] unit = cloneVector(buildAngleTable(x2 - x1 << 14, y2 - y1 << 14));
        applyPoints(unit);
        int steep = 0;
        int minor = y2 - y1;
        int major = x2 - x1;
        if (Math.abs(minor) > Math.abs(major)) {
            final int swap = minor;
            minor = major;
            major = swap;
            steep = 1;
        }
        int minStep = 0;
        int slope;
        if (major == 0) {
            slope = 0;
        }
        else {
            // Slope is minor over major in 8.8 fixed point. Example: a run of 10 with a rise of 3
            // gives 768 / 10 = 76, about 0.3 pixel per step.
            slope = (minor << 8) / major;
        }
        // After the swap above |slope| is at most 256, so every step adds exactly one to run:
        // slope >> 8 is 0 with minStep 1, or ±1 with minStep 0. Run therefore counts drawn pixels.
        if (slope >> 8 == 0) {
            minStep = 1;
        }
        int run = 0;
        int patternIndex = 0;
        int spare = 0;
        // The pattern must hold at least one (length, color) pair, because its first color is set
        // before any pixel is drawn.
        graphics.setColor(pattern[1]);
        final int[] step = cloneVector(unit);
        if (steep != 0) {
            if (major > 0) {
                final int end = major + y1;
                int segment = pattern[0] == 0 ? Math.abs(end) : pattern[0];
                scaleVector(step, segment << 14);
                // If truncation leaves the scaled step with no positive y extent, it falls back to
                // one unit. Otherwise run >= 0 would move to the next pair on every pixel.
                if (step[1] >> 14 <= 0) {
                    step[0] = 0;
                    step[1] = 16384;
                }
                // Minor-axis position is in 8.8 fixed point; the added 128 is one half, so >> 8
                // rounds to the nearest pixel.
                int position = 128 + (x1 << 8);
                // The end coordinate is inclusive, so |major| + 1 pixels are drawn.
                for (; y1 <= end; y1++) {
                    if (alongDirection) {
                        // With alongDirection a segment ends when the pixel count reaches the
                        // major-axis component of the scaled step vector, not the raw segment
                        // length.
                        if (run >= step[1] >> 14) {
                            run = 0;
                            patternIndex += 2;
                            step[0] = unit[0];
                            step[1] = unit[1];
                            // In this mode the line stops when the pattern runs out instead of
                            // wrapping to the first pair.
                            if (patternIndex + 2 > pattern.length) {
                                return;
                            }
                            segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                            scaleVector(step, segment << 14);
                            if (step[1] >> 14 <= 0) {
                                step[0] = 0;
                                step[1] = 16384;
                            }
                            graphics.setColor(pattern[patternIndex + 1]);
                        }
                    }
                    else if (run >= segment) {
                        run = 0;
                        patternIndex += 2;
                        if (patternIndex + 2 > pattern.length) {
                            patternIndex = 0;
                        }
                        segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                        graphics.setColor(pattern[patternIndex + 1]);
                    }
                    graphics.drawLine(position >> 8, y1, position >> 8, y1);
                    position += slope;
                    run += Math.abs(slope >> 8) + minStep;
                }
                return;
            }
            final int end = major + y1;
            int segment = pattern[0] == 0 ? Math.abs(end) : pattern[0];
            scaleVector(step, segment << 14);
            // Drawing upward needs a negative step, so a non-negative y component is replaced by
            // minus one unit.
            if (step[1] >> 14 >= 0) {
                step[0] = 0;
                step[1] = -16384;
            }
            int position = 128 + (x1 << 8);
            for (; y1 >= end; y1--) {
                if (alongDirection) {
                    if (run >= Math.abs(step[1] >> 14)) {
                        run = 0;
                        patternIndex += 2;
                        step[0] = unit[0];
                        step[1] = unit[1];
                        if (patternIndex + 2 > pattern.length) {
                            return;
                        }
                        segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                        scaleVector(step, segment << 14);
                        if (step[1] >> 14 >= 0) {
                            step[0] = 0;
                            step[1] = -16384;
                        }
                        graphics.setColor(pattern[patternIndex + 1]);
                    }
                }
                else if (run >= segment) {
                    run = 0;
                    patternIndex += 2;
                    if (patternIndex + 2 > pattern.length) {
                        patternIndex = 0;
                    }
                    segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                    graphics.setColor(pattern[patternIndex + 1]);
                }
                graphics.drawLine(position >> 8, y1, position >> 8, y1);
                position -= slope;
                run += Math.abs(slope >> 8) + minStep;
            }
            return;
        }
        if (major > 0) {
            final int end = major + x1;
            int segment = pattern[0] == 0 ? Math.abs(end) : pattern[0];
            scaleVector(step, segment << 14);
            // Same one-unit fallback as the steep case, taken on the x component.
            if (step[0] >> 14 <= 0) {
                step[0] = 16384;
                step[1] = 0;
            }
            int position = 128 + (y1 << 8);
            for (; x1 <= end; x1++) {
                if (alongDirection) {
                    if (run >= step[0] >> 14) {
                        run = 0;
                        patternIndex += 2;
                        step[0] = unit[0];
                        step[1] = unit[1];
                        if (patternIndex + 2 > pattern.length) {
                            return;
                        }
                        segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                        scaleVector(step, segment << 14);
                        if (step[0] >> 14 <= 0) {
                            step[0] = 16384;
                            step[1] = 0;
                        }
                        graphics.setColor(pattern[patternIndex + 1]);
                    }
                }
                else if (run >= segment) {
                    run = 0;
                    patternIndex += 2;
                    if (patternIndex + 2 > pattern.length) {
                        patternIndex = 0;
                    }
                    segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                    graphics.setColor(pattern[patternIndex + 1]);
                }
                graphics.drawLine(x1, position >> 8, x1, position >> 8);
                position += slope;
                run += Math.abs(slope >> 8) + minStep;
            }
            return;
        }
        final int end = major + x1;
        int segment = pattern[0] == 0 ? Math.abs(end) : pattern[0];
        scaleVector(step, segment << 14);
        if (step[0] >> 14 >= 0) {
            step[0] = -16384;
            step[1] = 0;
        }
        int position = 128 + (y1 << 8);
        for (; x1 >= end; x1--) {
            if (alongDirection) {
                if (run >= Math.abs(step[0] >> 14)) {
                    run = 0;
                    patternIndex += 2;
                    step[0] = unit[0];
                    step[1] = unit[1];
                    if (patternIndex + 2 > pattern.length) {
                        return;
                    }
                    segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                    scaleVector(step, segment << 14);
                    if (step[0] >> 14 >= 0) {
                        step[0] = -16384;
                        step[1] = 0;
                    }
                    graphics.setColor(pattern[patternIndex + 1]);
                }
            }
            else if (run >= segment) {
                run = 0;
                patternIndex += 2;
                if (patternIndex + 2 > pattern.length) {
                    patternIndex = 0;
                }
                segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                graphics.setColor(pattern[patternIndex + 1]);
            }
            graphics.drawLine(x1, position >> 8, x1, position >> 8);
            position -= slope;
            run += Math.abs(slope >> 8) + minStep;
        }
    }
    
    private static void advanceCollision() {
        // Once every recorded pair has been handed out, bits of -1, category 0 and a null
        // actorList mark that no pair is current.
        if (collisionIndex >= collisionCount) {
            pairBitFirst = -1;
            pairBitSecond = -1;
            pairCategory = 0;
            actorList = null;
            return;
        }
        // Category comes from the second body of the pair, as in resolveCollision.
        pairCategory = collisionPairs[collisionIndex][1].category;
        pairBitFirst = collisionPairs[collisionIndex][0].bit;
        pairBitSecond = collisionPairs[collisionIndex][1].bit;
        actorList = collisionPairs[collisionIndex++];
    }
    
    private static void nextTab() {
        // Toggles between tab 0 and tab 1.
        if (++levelIndex > 1) {
            levelIndex = 0;
        }
    }
    
    // Collision Resolution
    static void resolveCollision(Physics sa, Physics sb) {
        // The pair is recorded before any check, so it is listed even when sa has no partner.
        // Bodies are flagged by 1 << bit, so bit must stay below 32.
        addCollisionPair(sa, sb);
        if (sa.partner == null) return;
        // Reactions depend on the category of the second body; sa is read only for its bit.
        switch (sb.category) {
            case 1: {
                int aIdx = sa.bit;
                int bIdx = sb.bit;
                // Contact spreads the touchBits flag: if either body is already flagged, the other
                // becomes flagged too.
                if ((touchBits >> aIdx & 0x1) != 0x0) {
                    touchBits |= 1 << bIdx;
                }
                else if ((touchBits >> bIdx & 0x1) != 0x0) {
                    touchBits |= 1 << aIdx;
                }
                // touchMask records only contacts in which neither body has bit 0.
                if (aIdx != 0 && bIdx != 0) {
                    touchMask |= 1 << bIdx;
                    touchMask |= 1 << aIdx;
                }
                break;
            }
            case 2: {
                int aIdx = sa.bit;
                // In aiMode 0 a category-2 hit counts only when the body's bit is set in
                // actionMask entry levelIndex * 4.
                if (aiMode == 0 && (actionMask[(levelIndex << 2) + 0x0] & 1 << aIdx) == 0x0) {
                    break;
                }
                ++hitCount;
                // Bit 0 never sets collidedLeft or collidedRight.
                if (aIdx != 0 && (touchBits & 1 << aIdx) != 0x0) {
                    collidedLeft = true;
                }
                if (aIdx != 0 && (touchMask & 1 << aIdx) != 0x0) {
                    collidedRight = true;
                }
                break;
            }
            case 8:
            case 16:
            case 32:
            case 64: {
                int aIdx = sa.bit;
                touchBits |= 1 << aIdx;
                break;
            }
            default:
                break;
        }
        // All flags above are updated before this check, so turning collisionEnabled off silences
        // sounds without changing the bookkeeping.
        if (!collisionEnabled) return;
        int sndId;
        switch (sb.category) {
            case 1: sndId = 12; break;
            case 2: sndId = 13; break;
            case 8:
            case 16:
            case 32:
            // Categories 8 to 64 and unlisted categories play nothing; 128 and 256 share clip 10.
            case 64: return;
            case 128: sndId = 10; break;
            case 256: sndId = 10; break;
            default: return;
        }
        playSoundClip(sndId, true, 1);
    }

    private static void addCollisionPair(Physics sa, Physics sb) {
        // At most 75 pairs are kept; further pairs are dropped with a warning.
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        // Only an exact repeat of the last pair is skipped, so a pair recorded again later still
        // appears twice.
        if (collisionCount > 0 && sa == collisionPairs[collisionCount - 1][0] && sb == collisionPairs[collisionCount - 1][1]) {
            return;
        }
        collisionPairs[collisionCount][0] = sa;
        collisionPairs[collisionCount][1] = sb;
        ++collisionCount;
    }

    // Reset collision tracking state
    private static void resetCollisionState() {
        // The pair list, collisionCount and collisionIndex, is left untouched here.
        collisionFlags = 0;
        collidedLeft = false;
        collidedRight = false;
        touchMask = 0;
        touchBits = 0;
        hitCount = 0;
    }

    private static void resetGame() {
        tickAccum = 1;
        levelIndex = 0;
        // baseX and baseY are zeroed before the arrow buttons are placed from them, at (-34, 131)
        // and (115, 131).
        baseX = 0;
        baseY = 0;
        for (Physics sp = bodyListHead; sp != null; sp = sp.next) sp.reset();
        flushMessages();
        buttonHeld[0] = false;
        buttonHeld[1] = false;
        touchActive = false;
        cushionMask[0] = 0;
        cushionMask[1] = 0;
        comboCount = 0;
        animateActors();
        choiceWidgets[bufferSlots[0]].setState(0);
        choiceWidgets[bufferSlots[1]].setState(0);
        // maxScale returns to its starting value.
        maxScale = 131072;
        setVector(angleTable, 0, 16384);
        setCameraYaw(0);
        updateActors();
        bombPhase = 0;
        resetCollisionState();
        arrowButtons[0].setPosition(baseX - 37 + 3, baseY + 131);
        arrowButtons[1].setPosition(baseX + 115, baseY + 131);
        headerWidgets[0].setPosition(29, 27);
        headerWidgets[1].setPosition(93, 27);
        arrowButtons[0].frame = 0;
        arrowButtons[1].frame = 0;
        choiceWidgets[bufferSlots[0]].fixed = true;
        choiceWidgets[bufferSlots[1]].fixed = true;
        turnFlag = false;
        aimStrength = 0;
        aimAngle = 0;
        setSpriteFlags(true, true, true, false);
    }
    // Reset match state and reload resources
    private static void initMenus() {
        flushMessages();
        scoreBase = 0;
        aiMode = 0;
        dynamicsCount = 0;
        autoSelect = true;
        // levelIndex is set before each initBuffer call and returned to 0 afterward.
        // bufferIndex[1] is 0 and bufferIndex[0] is -1 when those calls run.
        levelIndex = 1;
        bufferIndex[1] = 0;
        initBuffer(0);
        levelIndex = 0;
        bufferIndex[0] = -1;
        initBuffer(1);
        levelIndex = 0;
        slotCount = 4;
        turnFlag = false;
        aimStrength = 0;
        aimAngle = 0;
        // Resource 16 stays released. Resources 15 and 12 are released and acquired again, with
        // loadResources(-1) run after each phase.
        releaseResource(16);
        releaseResource(15);
        releaseResource(12);
        loadResources(-1);
        acquireResource(15);
        acquireResource(12);
        loadResources(-1);
    }
}
