package QuateTro;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    boolean running = false;
    static Game instance;
    public static int frameCount;
    private static Object[] objectCache;
    private static DataInputStream dataStream = null;
    static int cursorY;
    static Physics actorB;
    static int counterL;
    static boolean flagC;
    static int[] actionMask = new int[8];
    static int counterP;
    static int counterQ;
    int[] instanceSlots = new int[8];
    int frameCount2;
    static int bestScore;
    static int bestMove;
    int instanceTag;
    static boolean[] boolArray = new boolean[2];
    static boolean flagO;
    static boolean flagP;
    static boolean flagQ;
    static int counterK2;
    static int counterL2;
    static int tally;
    static int counterN2;
    static int counterO2;
    static int counterP2;
    static int counterQ2;
    static int[][][] int3Grid;
    static boolean[] boolArrayB;
    static int sourceId;
    static int columnIndex;
    static int counterT2;
    static int counterU;
    static int counterV2;
    static int counterW2;
    static int counterZ2;
    static int counterAA2;
    static int counterAB;
    static int counterAC;
    static byte[] byteBufferB;
    static byte[] byteBufferC;
    static byte byteD;
    static boolean dialogOpen;
    static boolean flagFF;
    static int aimStrength;
    static int aimAngle;
    static int maxScale = 131072;
    static Physics actorF;
    static Physics actorG;
    static String[] labelTable = new String[25];
    static Actor[] layers = new Actor[25];
    static Actor cursorSprite;
    static Actor[] layerArrayB;
    static Actor[] arrowButtons;
    static Actor[] choiceWidgets = new Actor[2];
    static Actor[] layerArrayE;
    static Actor[] listWidgets = new Actor[12];
    static Actor arrowWidget;
    static Actor helpSprite;
    static int pageCount;
    static Actor leftWidget;
    static Actor leftArrow;
    static Physics[][] collisionPairs = new Physics[75][2];
    static int[] bufferIndex = new int[2];
    static String[] tabLabels = new String[2];
    static int levelIndex;
    static int moveStep = 16384;
    static int[] bufferSlots = new int[2];
    static short[] shortBuffer = new short[32];
    static short[] shortBufferB = new short[32];
    static byte[] deltaBytes = new byte[160];
    static int levelStep;
    static int tickA;
    static int tickB;
    static int pollCount;
    static Physics cursorActor;
    static Physics[] actorSlots = new Physics[16];
    static Actor hoverSprite;
    static Actor cornerWidget;
    static boolean needsReset;
    static boolean needsRepaint;
    static boolean hasFocus;
    static int[] trackIds = new int[2];
    static int bgLevel;
    /**
     * levelIndex is still 0 when this initializer runs, so baseX starts at 37.
     */
    static int baseX = 37 - levelIndex * 37;
    static int baseY;
    static Image backgroundImage;
    static boolean touchActive;
    static int msgIndex;
    static int[] messageCodes = new int[4];
    static SpriteSheet[] sheets = new SpriteSheet[16];
    static long longC;
    static long startTime = System.currentTimeMillis();
    static Random random;
    
    private static void releaseAll() {
        if (arrowButtons != null) {
            if (arrowButtons[0] != null) {
                arrowButtons[0].removeFromSlot();
            }
            if (arrowButtons[1] != null) {
                arrowButtons[1].removeFromSlot();
            }
        }
        if (actorF != null && actorF.actor != null) {
            actorF.actor.removeFromSlot();
            // With needsReset set, fixed is cleared on these sprites and hoverSprite is removed;
            // the flag is consumed at the end.
            if (needsReset) {
                actorF.actor.fixed = false;
            }
        }
        if (cursorSprite != null) {
            cursorSprite.removeFromSlot();
            if (needsReset) {
                cursorSprite.fixed = false;
            }
        }
        disposeActors();
        if (layerArrayE != null) {
            if (layerArrayE[0] != null) {
                layerArrayE[0].removeFromSlot();
            }
            if (layerArrayE[1] != null) {
                layerArrayE[1].removeFromSlot();
            }
        }
        if (choiceWidgets != null) {
            for (int i = 0; i < choiceWidgets.length; i++) {
                if (choiceWidgets[i] != null) {
                    choiceWidgets[i].removeFromSlot();
                }
            }
        }
        if (needsReset) {
            if (hoverSprite != null) {
                hoverSprite.removeFromSlot();
            }
            needsReset = false;
        }
        resetCircles();
        // Restores the field's starting value.
        maxScale = 131072;
        flagFF = false;
        aimStrength = 0;
        aimAngle = 0;
    }
    
    private static void scanLevels() {
        levelStep = 0;
        pollCount = 50;
        do {
            // A negative result refills pollCount to 50 and counts one more levelStep.
            pollCount = Physics.advanceStep(Physics.stepSize, pollCount, false);
            if (pollCount < 0) {
                pollCount = 50;
                levelStep++;
            } else {
                // The continue still tests hasMore; scanning stops early only when Physics.current
                // reaches state 1.
                if (Physics.current == null || Physics.current.state != 1) {
                    continue;
                }
                break;
            }
        } while (actorG.body.hasMore());
        // Running out of work without reaching state 1 marks levelStep as -1; a null current
        // leaves the count as it is.
        if (Physics.current != null && Physics.current.state != 1) {
            levelStep = -1;
        }
    }
    
    private static void drawLabels(Graphics graphics) {
        Physics node;
        // Starts after actorG and stops at the first node with index above 15; numbers are drawn 2
        // pixels above each unsettled body.
        for (Physics physics = actorG; (node = physics.nextNode) != null && node.index <= 15; physics = node) {
            if (!node.settled) {
                drawCentered(graphics, Integer.toString(node.index), node.actor.x, node.actor.y - 2, 0);
            }
        }
    }
    
    // Stores how far each of the 16 bodies moved since the last stored frame as byte deltas.
    private static void recordPositions() {
        // Each stored frame takes 32 bytes, two per body, so the 160-byte deltaBytes holds five
        // frames and tickA must be below 5 on entry.
        int base = tickA++ << 5;
        int index = 0;
        for (int slot = 0; slot < 16; slot++) {
            Physics physics;
            short sx = (short) ((physics = actorSlots[slot]).body.posX >> 14);
            short sy =  (short) (-(physics.body.posY >> 14));
            // A delta must fit a signed byte, -128 to 127; a larger jump between two stored frames
            // wraps around.
            deltaBytes[base++] = (byte) (sx - shortBufferB[index]);
            deltaBytes[base++] = (byte) (sy - shortBufferB[index + 1]);
            // shortBufferB keeps the last stored position so the next frame stores only the
            // difference.
            shortBufferB[index++] = sx;
            shortBufferB[index++] = sy;
        }
    }
    
    // Plays back one stored frame of deltas and updates the sprites.
    private static void applyPositions() {
        // Playback adds each delta to shortBufferB, the same running buffer recording writes. It
        // only reproduces the recorded path when shortBufferB starts from the values recording
        // started from.
        int base = tickB++ << 5;
        int index = 0;
        for (int slot = 0; slot < 16; slot++) {
            Physics physics = actorSlots[slot];
            byte dx = deltaBytes[base++];
            byte dy = deltaBytes[base++];
            short[] shorts = shortBufferB;
            int i4 = index;
            index++;
            short sx = (shorts[i4] += (short) dx);
            short[] shorts2 = shortBufferB;
            int i5 = index;
            index++;
            short sy = (shorts2[i5] += (short) dy);
            physics.actor.setPosition(sx + baseX, sy + baseY);
            if ((dx != 0 || dy != 0) && physics.actor.sequence != 0) {
                physics.actor.setSequence(0);
            } else if (sx == physics.body.posX >> 14 && sy == -(physics.body.posY >> 14)) {
                if (physics.body.locked && !physics.body.done) {
                    if (!physics.pinned) {
                        physics.attach(physics.body);
                    }
                    physics.settle();
                } else if (physics.actor.sequence == 0) {
                    // random.nextInt() & 3 is 0 to 3, so bodies above index 8 get sequence 2 to 5
                    // at random and the rest always get 2.
                    physics.actor.setSequence((physics.index > 8) ? ((random.nextInt() & 3) + 2) : 2);
                }
            }
        }
    }
    
    private static void initPositions() {
        int index = 0;
        for (int slot = 0; slot < 16; slot++) {
            short sx = (short) (actorSlots[slot].body.posX >> 14);
            short sy = (short) (-(actorSlots[slot].body.posY >> 14));
            // Both buffers get the same starting positions; shortBuffer keeps them while
            // shortBufferB is overwritten frame by frame.
            shortBuffer[index] = (short) sx;
            shortBufferB[index++] = (short) sx;
            shortBuffer[index] = (short) sy;
            shortBufferB[index++] = (short) sy;
        }
    }
    
    /**
     * Unlike drawLabels, this includes start itself; it stops at null or the first index above 15.
     */
    private static void releaseChain(Physics start) {
        Physics physics = start;
        while (true) {
            Physics current = physics;
            if (physics == null) {
                return;
            }
            if (current.index > 15) {
                return;
            }
            if (!current.settled) {
                current.actor.removeFromSlot();
            }
            physics = current.nextNode;
        }
    }
    
    private static void retainChain(Physics start) {
        Physics physics = start;
        while (true) {
            Physics current = physics;
            if (physics == null) {
                return;
            }
            if (current.index > 15) {
                return;
            }
            if (!current.settled) {
                current.actor.addToSlot();
            }
            physics = current.nextNode;
        }
    }
    
    private static void initActorChain() {
        int index = 1;
        Physics physics;
        for (Physics node = actorG; (physics = node.nextNode) != null && physics.index <= 15; node = physics) {
            // The int at index * 9 + 4 in byteBufferB names this body's image, so initGrid must
            // have run first.
            physics.actor.frames[0] = getImage(readInt(byteBufferB, 9 * (0 + index) + 4));
            physics.actor.kind = index;
            if (sheets[index] != null) {
                physics.actor.spriteData = sheets[index];
            }
            physics.index = index;
            index++;
        }
        actionMask[0] = 65278;
        actionMask[4] = 65278;
        flagC = true;
    }
    
    private void walkGraph() {
        this.frameCount2 = 0;
        this.instanceSlots[0] = 0;
        handleAction(this.instanceSlots[0], 0);
        // The loop ends only when handleAction or advanceCollision leaves -1 in
        // instanceSlots[frameCount2].
        while (this.instanceSlots[this.frameCount2] != -1) {
            handleAction(this.instanceSlots[this.frameCount2], 1);
            advanceCollision();
        }
    }
    
    private static void drawCrosshair(Graphics graphics, int x, int y) {
        // 16711680 is 0xFF0000, pure red. The cross is a 3-pixel centre with a 2-pixel tick six
        // pixels out on each side.
        graphics.setColor(16711680);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.drawLine(x - 1, y - 6, x + 1, y - 6);
        graphics.drawLine(x, y - 6, x, y - 6 + 1);
        graphics.drawLine(x - 1, y + 6, x + 1, y + 6);
        graphics.drawLine(x, y + 6, x, y + 6 - 1);
        graphics.drawLine(x - 6, y, x - 6 + 1, y);
        graphics.drawLine(x - 6, y - 1, x - 6, y + 1);
        graphics.drawLine(x + 6, y, x + 6 - 1, y);
        graphics.drawLine(x + 6, y - 1, x + 6, y + 1);
    }
    
    private static void layoutWidgets() {
        choiceWidgets[bufferSlots[0]].setPosition(baseX + 2 - 37, baseY + 128 - 9);
        choiceWidgets[bufferSlots[1]].setPosition(baseX + 125, baseY + 128 - 9);
        choiceWidgets[bufferSlots[0]].setFlag(false, (byte) 1);
        choiceWidgets[bufferSlots[1]].setFlag(true, (byte) 1);
        layerArrayB[0].setPosition(29, 27);
        layerArrayB[1].setPosition(93, 27);
        arrowButtons[0].setPosition(baseX - 37 + 3, baseY + 131);
        arrowButtons[1].setPosition(baseX + 115, baseY + 131);
        layerArrayE[0].setPosition(baseX + 2 - 37, baseY + 130 - 9);
        layerArrayE[1].setPosition(baseX + 94, baseY + 130 - 9);
        actorF.sync();
    }
    
    private static void updateWidgets() {
        choiceWidgets[bufferSlots[0]].addToSlot();
        choiceWidgets[bufferSlots[1]].addToSlot();
        layerArrayB[levelIndex].addToSlot();
        if (!flagC && touchActive) {
            arrowButtons[0].looping = false;
            arrowButtons[1].looping = false;
            arrowButtons[0].addToSlot();
            arrowButtons[1].addToSlot();
        } else {
            arrowButtons[1].removeFromSlot();
        }
        layerArrayE[0].addToSlot();
        layerArrayE[1].addToSlot();
        layoutWidgets();
    }
    
    private static void hideWidgets() {
        choiceWidgets[bufferSlots[0]].removeFromSlot();
        choiceWidgets[bufferSlots[1]].removeFromSlot();
        if (layerArrayB != null) {
            layerArrayB[0].removeFromSlot();
            layerArrayB[1].removeFromSlot();
        }
        if (arrowButtons != null) {
            arrowButtons[1].removeFromSlot();
        }
        if (layerArrayE != null) {
            layerArrayE[0].removeFromSlot();
            layerArrayE[1].removeFromSlot();
        }
    }
    
    private static void layoutPanel() {
        if (msgIndex >= 0) {
            // At most three entries show; fewer remain near the end of the list.
            int pageCount = (helpSprite.pendingSequence <= Game.pageCount - 3) ? 3 : (Game.pageCount - helpSprite.pendingSequence);
            // Example: a frame byte of 10 and three entries give 10 * 3 + 2 * 3 = 36.
            int span = (SpriteSheet.cache[35].frameInfo[2] & 0xFF) * pageCount + (pageCount - 1) * 3;
            switch (messageCodes[msgIndex]) {
            case 0:
                cornerWidget.setPosition(15, 61);
                // The help text is centred within cornerWidget.sequence, then raised by 2.
                helpSprite.setPosition(64, cornerWidget.y + (cornerWidget.sequence - span >> 1) - 2);
                leftArrow.setPosition(64, cornerWidget.y + 1);
                leftWidget.setPosition(64, cornerWidget.y + cornerWidget.sequence - 1);
                break;
            case 1:
                cornerWidget.setPosition(2 + baseX, 74 + baseY);
                helpSprite.setPosition(50 + baseX, cornerWidget.y + (cornerWidget.sequence - span >> 1) + 1 - 2);
                leftArrow.setPosition(50 + baseX, cornerWidget.y + 1);
                leftWidget.setPosition(50 + baseX, cornerWidget.y + 39 - 1);
                break;
            case 2:
                cornerWidget.setPosition(-10 + baseX, 74 + baseY);
                helpSprite.setPosition(38 + baseX, cornerWidget.y + (cornerWidget.sequence - span >> 1) - 2);
                leftArrow.setPosition(38 + baseX, cornerWidget.y + 1);
                leftWidget.setPosition(38 + baseX, cornerWidget.y + 39 - 1);
                break;
            default:
                break;
            }
        }
    }
    
    private static void setSlot(int slot) {
        bufferSlots[levelIndex] = slot;
        // A level whose bufferIndex is -1 reuses trackIds[0] instead of slot + 1.
        trackIds[levelIndex] = bufferIndex[levelIndex] == -1 ? trackIds[0] : slot + 1;
        Actor.setTrack(trackIds[levelIndex]);
        tabLabels[levelIndex] = lookupString(3211282 + slot);
        setSpriteName(layerArrayE[levelIndex], tabLabels[levelIndex]);
    }
    
    private static void setTimer(long delay) {
        longC = startTime + delay;
    }
    
    /**
     * Expired only once startTime is strictly past longC. After clearTimer longC is 0, which
     * counts as expired while startTime is positive.
     */
    private static boolean timerExpired() {
        if (longC < startTime) {
            return true;
        }
        return false;
    }
    
    private static void clearTimer() {
        longC = 0L;
    }
    
    // Entries are 4-byte values; -1 ends a row.
    private static int countEntries(byte[] data) {
        int count = 0;
        for (int i = 0; i < data.length - 1; i += 4) {
            // A trailing row with no closing -1 is not counted.
            if (readInt(data, i) == -1) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Number of entries in the given row; in [a, b, -1, c, -1] row 0 has 2 and row 1 has 1.
     */
    private static int countRun(byte[] data, int entry) {
        int seen = 0;
        int run = 0;
        for (int i = 0; i < data.length - 1 && seen <= entry; i += 4) {
            if (readInt(data, i) == -1) {
                if (++seen <= entry) {
                    run = 0;
                }
            } else {
                run++;
            }
        }
        return run;
    }
    
    // Byte offset at which the given row starts.
    private static int sumRun(byte[] data, int entry) {
        int seen = 0;
        int total = 0;
        int skipped = 0;
        int pastEnd = 0;
        for (int i = 0; i < data.length - 1 && seen <= entry; i += 4) {
            if (readInt(data, i) == -1) {
                if (++seen <= entry) {
                    skipped = 0;
                } else {
                    pastEnd = 1;
                }
            } else if (pastEnd == 0) {
                skipped++;
                total++;
            }
        }
        // Example: rows [a, b, -1, c, -1] and entry 1 give total 3 and skipped 1, so (3 - 1 + 1) *
        // 4 = 12, the byte offset of c; adding entry counts the -1 terminators passed.
        return (total - skipped + entry) * 4;
    }
    
    /**
     * Fills int3Grid[grid] with one row per -1-terminated row of resource indexB. Each index entry
     * picks a 9-byte record in table indexA, whose ints at +4 and then +0 are kept unless -1. The
     * first pass only counts, so each row is allocated at its exact size. Rows that keep nothing
     * stay null, which hasEntry treats as empty. The table is returned unless release is set.
     */
    private static byte[] loadGrid(int grid, int indexA, int indexB, boolean release) {
        Object unusedA = null;
        Object unusedB = null;
        acquireResource(indexA);
        acquireResource(indexB);
        loadResources(-1);
        byte[] table = getBytes(indexA);
        byte[] index = getBytes(indexB);
        if (int3Grid[grid] == null && int3Grid[grid] == null) {
            int3Grid[grid] = new int[countEntries(index)][];
            int pad1 = 0, pad2 = 0, pad3 = 0, pad4 = 0, pad5 = 0;
            int k;
            for (int row = 0; row < int3Grid[grid].length; row++) {
                int count = 0;
                int run = countRun(index, row);
                int start;
                k = start = sumRun(index, row);
                while (k < run * 4 + start) {
                    int offset = 9 * readInt(index, k);
                    int valueA = readInt(table, offset + 4);
                    int valueB = readInt(table, offset + 0);
                    if (valueA != -1) {
                        count++;
                    }
                    if (valueB != -1) {
                        count++;
                    }
                    k += 4;
                }
                if (int3Grid[grid][row] == null && count > 0) {
                    int3Grid[grid][row] = new int[count];
                }
            }
            for (int row = 0; row < int3Grid[grid].length; row++) {
                int count = 0;
                int run = countRun(index, row);
                int start;
                for (k = start = sumRun(index, row); k < run * 4 + start; k += 4) {
                    int offset = 9 * readInt(index, k);
                    int valueA = readInt(table, offset + 4);
                    int valueB = readInt(table, offset + 0);
                    if (valueA != -1) {
                        int3Grid[grid][row][count++] = valueA;
                    }
                    if (valueB != -1) {
                        int3Grid[grid][row][count++] = valueB;
                    }
                }
            }
        }
        // columnIndex ends up as the largest row count of any grid, and initGrid sizes boolArrayB
        // from it.
        if (columnIndex < int3Grid[grid].length) {
            columnIndex = int3Grid[grid].length;
        }
        if (release) {
            releaseResource(indexA);
            loadResources(-1);
            table = null;
        }
        return table;
    }
    
    /**
     * Same rows as loadGrid, but the values are stored directly with no record lookup.
     */
    private static byte[] loadPairs(int grid, int index, boolean release) {
        Object unused = null;
        acquireResource(index);
        loadResources(-1);
        byte[] table = getBytes(index);
        if (int3Grid[grid] == null) {
            if (int3Grid[grid] == null) {
                int3Grid[grid] = new int[countEntries(table)][];
                for (int i = 0; i < int3Grid[grid].length; i++) {
                    int run;
                    // Empty rows stay null; the fill loop never writes to them because a -1 moves
                    // straight on to the next row.
                    if ((run = countRun(table, i)) != 0) {
                        int3Grid[grid][i] = new int[countRun(table, i)];
                    }
                }
            }
            int row = 0;
            int col = 0;
            for (int i = 0; i < table.length - 1; i += 4) {
                if (readInt(table, i) == -1) {
                    row++;
                    col = 0;
                } else {
                    int3Grid[grid][row][col] = readInt(table, i);
                    col++;
                }
            }
            if (columnIndex < int3Grid[grid].length) {
                columnIndex = int3Grid[grid].length;
            }
        }
        if (release) {
            releaseResource(index);
            loadResources(-1);
            table = null;
        }
        return table;
    }
    
    private static int countPending(int slot) {
        if (int3Grid == null) {
            return 0;
        }
        int total = 0;
        // Grids 0 to 2 are not counted here; prepareLevel acquires their resources itself.
        for (int grid = 3; grid < int3Grid.length; grid++) {
            if (int3Grid[grid] != null) {
                if (slot < int3Grid[grid].length) {
                    if (int3Grid[grid][slot] != null) {
                        // Each row adds its length less one. Grid 3 rows also add the byte read
                        // from each of their resources, which are loaded first for that reason.
                        total += int3Grid[grid][slot].length - 1;
                        if (grid == 3) {
                            for (int k = 0; k < int3Grid[grid][slot].length; k++) {
                                acquireResource(int3Grid[grid][slot][k]);
                                loadResources(-1);
                                total += readByte(int3Grid[grid][slot][k]);
                            }
                        }
                    }
                }
            }
        }
        return total;
    }
    
    private static void prepareLevel(int level) {
        counterV2 = 0;
        counterW2 = 0;
        counterT2 = 0;
        counterU = 0;
        counterAB = 0;
        counterAC = 0;
        // isEnabled is true while boolArrayB is null or shorter than sourceId, so no counting
        // happens before initGrid.
        if (!isEnabled(sourceId)) {
            counterT2 = countPending(level);
        }
        for (int grid = 0; grid < 3; grid++) {
            if (hasEntry(grid, level, 0)) {
                for (int k = 0; k < int3Grid[grid][level].length; k++) {
                    acquireResource(int3Grid[grid][level][k]);
                }
            }
        }
        if (!isEnabled(sourceId)) {
            counterT2 += getPendingCount();
        }
    }
    
    /**
     * Loads one sprite record per call. On the first record of an entry its record count is read.
     * Once counterAB reaches that count, the finished count goes into counterW2 and counterAB
     * restarts at 0 for the next entry.
     */
    private static void pushEntry(int grid, int row, int col) {
        if (!hasEntry(grid, row, col)) {
            return;
        }
        if (counterAB == 0) {
            counterAA2 = int3Grid[grid][row][col];
            counterAC = readByte(counterAA2);
        }
        loadSpriteRecord(counterAA2, counterAB);
        counterAB++;
        if (counterAB >= counterAC) {
            counterW2 += counterAB;
            counterAB = 0;
            return;
        }
        counterZ2--;
    }
    
    private static void loadEntry(int grid, int row, int col) {
        if (!hasEntry(grid, row, col)) {
            return;
        }
        acquireResource(int3Grid[grid][row][col]);
        // Resources are loaded in batches every counterT2 / 4 entries; counterT2 must be at least
        // 4 whenever col is non-zero, or the modulus divides by zero.
        if (col != 0 && col % (counterT2 / 4) == 0) {
            loadResources(-1);
        }
    }
    
    private static void initGrid() {
        if (int3Grid == null) {
            int3Grid = new int[5][][];
            // Release is false here so table 11 stays in byteBufferB, which initActorChain reads
            // with the same 9-byte record layout. All five loads must finish before boolArrayB is
            // sized from columnIndex.
            byteBufferB = loadGrid(1, 11, 54, false);
            loadPairs(0, 55, true);
            loadPairs(2, 57, true);
            loadPairs(3, 56, true);
            loadPairs(4, 54, true);
            boolArrayB = new boolean[columnIndex];
        }
    }
    
    private static boolean hasEntry(int grid, int row, int col) {
        if (int3Grid == null || grid >= int3Grid.length) {
            return false;
        }
        if (int3Grid[grid] == null || row >= int3Grid[grid].length) {
            return false;
        }
        if (int3Grid[grid][row] == null || col >= int3Grid[grid][row].length) {
            return false;
        }
        return true;
    }
    
    private static boolean isEnabled(int index) {
        if (boolArrayB == null || index >= boolArrayB.length || boolArrayB[index]) {
            return true;
        }
        return false;
    }
    
    private static void buildBackground(int level) {
        Object unused = null;
        Image image = getImage(43);
        Image image1 = getImage(42);
        // The previous background is dropped and collected before the new one is allocated, so the
        // old one can be reclaimed first.
        if (backgroundImage != null) {
            backgroundImage= null;
            System.gc();
        }
        int width = image1.getWidth();
        int height = image1.getHeight();
        backgroundImage = Image.createImage(width, height);
        Graphics graphics;
        (graphics = backgroundImage.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(image, 8, 7, 20);
        graphics.drawImage(image, 8, 7, 20);
        graphics.drawImage(image1, 0, 0, 20);
        // createImage(Image) yields an immutable copy of the drawn buffer.
        backgroundImage = Image.createImage(backgroundImage);
        bgLevel = scaleColor(level, 128);
    }
    
    private static void initWidgets() {
        int frameWidth = SpriteSheet.cache[35].frameInfo[2] & 0xFF;
        listWidgets[0] = allocNamedSprite(lookupString(3211265));
        listWidgets[0].kind = 39;
        listWidgets[0].x = 64;
        // Rows sit at y 80 offset by -w/2, 2w and 4w, where w is the frame byte of sheet 35.
        listWidgets[0].y = 80 - (frameWidth >> 1);
        listWidgets[1] = allocNamedSprite(lookupString(3211268));
        listWidgets[1].kind = 39;
        listWidgets[1].x = 64;
        listWidgets[1].y = 80 + (frameWidth << 1);
        listWidgets[2] = allocNamedSprite(lookupString(3211269));
        listWidgets[2].kind = 39;
        listWidgets[2].x = 64;
        listWidgets[2].y = 80 + (frameWidth << 2);
        for (int i = 0; i < 3; i++) {
            listWidgets[i].pendingSequence = 1;
            listWidgets[i].slot = 2;
            listWidgets[i].layer = 6;
            listWidgets[i].fixed = true;
            listWidgets[i].addToSlot();
        }
        // The arrow sits 7 pixels left of the centred text of the middle row.
        arrowWidget.x = listWidgets[1].x - (textWidth(labelTable[listWidgets[1].sequence]) >> 1) - 5 - 2;
        arrowWidget.y = listWidgets[1].y + 1;
        arrowWidget.addToSlot();
        arrowWidget.fixed = true;
    }
    
    private void stopAll() {
        disposeActors();
        hideWidgets();
        if (cursorActor != null) {
            Physics active;
            // Only one of cursorActor and actorF is taken down: cursorActor while linked,
            // otherwise actorF together with cursorSprite.
            if (cursorActor.actor.isLinked()) {
                active = cursorActor;
            } else {
                cursorSprite.removeFromSlot();
                active = actorF;
            }
            active.actor.removeFromSlot();
        }
    }
    
    private static void updateFrame() {
        updateActors();
        updateWidgets();
        // flagQ shows cursorActor in place of cursorSprite and actorF.
        if (flagQ) {
            cursorActor.actor.addToSlot();
            cursorSprite.removeFromSlot();
            actorF.actor.removeFromSlot();
        } else {
            cursorSprite.sequence = 0;
            actorG.actor.fixed = cursorSprite.fixed;
            actorF.actor.addToSlot();
        }
        if (cursorActor != null && cursorActor.actor.isLinked()) {
            cursorSprite.removeFromSlot();
        }
    }
    
    // Moves actorG by the pressed direction and clamps it to fixed limits.
    private static boolean handleMovement() {
        boolean moved = false;
        Physics target;
        // Only one direction is applied per call: right wins over left, and vertical keys are read
        // only when neither horizontal key is active. A moveStep of 16384 is one whole unit after
        // the >> 14 used for positions elsewhere.
        if (isFlagActive(524352)) {
            moved = true;
            actorG.shift(moveStep, 0);
            if (actorG.posX > 1253376) {
                actorG.posX = 1253376;
            }
        } else if (isFlagActive(262160)) {
            moved = true;
            actorG.shift(-moveStep, 0);
            if (actorG.posX < 221184) {
                actorG.posX = 221184;
            }
        } else {
            int limit;
            if (isFlagActive(131076)) {
                moved = true;
                actorG.shift(0, moveStep);
                // Positive y movement is capped at -204800, or at -1884160 while dialogOpen; the
                // opposite direction is floored at -2400256.
                if (dialogOpen) {
                    if (actorG.posY <= -1884160) {
                        return moved;
                    }
                    target = actorG;
                    limit = -1884160;
                } else {
                    if (actorG.posY <= -204800) {
                        return moved;
                    }
                    target = actorG;
                    limit = -204800;
                }
            } else {
                if (!isFlagActive(1048832)) {
                    return moved;
                }
                moved = true;
                actorG.shift(0, -moveStep);
                if (actorG.posY >= -2400256) {
                    return moved;
                }
                target = actorG;
                limit = -2400256;
            }
            target.posY = limit;
        }
        // True whenever a direction was pressed, even when the clamp undid the move.
        return moved;
    }
}
