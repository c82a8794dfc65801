package QuateTro;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable {
    boolean running = false;
    static Game instance;
    public static int currentState;
    private static Object[] objectCache;
    private static byte[] dataBuffer;
    private static DataInputStream dataStream = null;
    private static Player[] players = new Player[15];
    private static byte mode;
    static int flags;
    static int ignoredFlags;
    static int cursorX;
    static int cursorY;
    static int viewOffset;
    static int[] colorTable;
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
    static int[] actionMask = new int[8];
    static int[] cushionMask = new int[2];
    static int counterP;
    static int counterQ;
    static Physics[] actorList;
    static int counterR;
    static int counterW;
    static boolean ready;
    static int counterY;
    static Object[][] objectTable = new Object[60][5];
    static byte byteFlag;
    static byte byteB;
    static boolean[] boolArray = new boolean[2];
    static int counterG2;
    static int counterH2;
    static boolean flagY;
    static int counterP2;
    static byte[] byteBufferB;
    static int aiMode;
    static byte byteD;
    static boolean dialogOpen;
    static boolean flagCC;
    static byte bombPhase;
    static boolean dirtyFlag;
    static boolean flagEE;
    static Physics actorG;
    static Physics actorH;
    static Actor[] layerArrayB;
    static Actor[] arrowButtons;
    static Actor[] choiceWidgets = new Actor[2];
    static int nextEventA;
    static int nextEventB;
    static int[] bufferIndex = new int[2];
    static int levelIndex;
    static boolean cameraLocked;
    static boolean autoSelect;
    static boolean collidedLeft;
    static boolean collidedRight;
    static int comboCount;
    static int hitCount;
    static int[] bufferSlots = new int[2];
    static Physics[] enemySprites = new Physics[6];
    static Physics[] actorSlots = new Physics[16];
    static int messageType;
    static int messageTimer;
    static boolean messageHidden;
    static boolean messagePending;
    static String[] messageLines = new String[5];

    // Mirrors the image data of a PNG in place (style 1: horizontally, style 2: vertically)
    // and rewrites the zlib and chunk checksums.
    static void decodePng(final byte[] data, final int style) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            int height = 0;
            int rowBytes = 0;
            int swapNibbles = 0;
            dataInputStream.skip(8L);
            while (true) {
                final int chunkLength = dataInputStream.readInt();
                switch (dataInputStream.readInt()) {
                    default:
                        dataInputStream.skip(chunkLength);
                        break;
                    // IHDR
                    case 1229472850: {
                        final int width = dataInputStream.readInt();
                        height = dataInputStream.readInt();
                        final byte bitDepth = dataInputStream.readByte();
                        dataInputStream.readByte();
                        // rowBytes includes each row's leading filter byte; e.g. width 20 at
                        // bitDepth 4 gives 20*4/8+1 = 11.
                        rowBytes = width * bitDepth / 8 + 1;
                        // At 4 bits two pixels share a byte, so a horizontal mirror must also swap
                        // the nibbles of every moved byte.
                        swapNibbles = (bitDepth == 4) ? 1 : 0;
                        // Skips the compression, filter and interlace bytes.
                        dataInputStream.skip(3L);
                        break;
                    }
                    // IDAT
                    case 1229209940: {
                        // After the length and type are read the stream sits at the chunk data, so
                        // subtracting 4 gives the offset of the type field, which the CRC covers
                        // together with the data.
                        final int chunkStart = data.length - dataInputStream.available() - 4;
                        // Skips the 4-byte type, the 2-byte zlib header and the 5-byte header of a
                        // stored deflate block, landing on the first row's filter byte, so the
                        // rows must lie uncompressed in a single block.
                        int index = chunkStart + 8 + 3;
                        // Byte pairs swapped per row, not counting the filter byte that left
                        // starts past.
                        final int halfRow = rowBytes - 1 >> 1;
                        final int end = index + height * rowBytes;
                        final int halfHeight = height >> 1;
                        final byte[] array = new byte[(style == 2) ? rowBytes : 1];
                        dataInputStream.skip(chunkLength);
                        for (int row = 0; row < height; ++row) {
                            if (style == 1) {
                                int right = index + rowBytes - 1;
                                int left = index + 1;
                                for (int k = 0; k < halfRow; ++k) {
                                    array[0] = data[right];
                                    final byte b = data[left];
                                    data[left++] = ((swapNibbles != 0) ? ((byte)((array[0] & 0xF) << 4 | (array[0] & 0xF0) >> 4)) : array[0]);
                                    data[right--] = ((swapNibbles != 0) ? ((byte)((b & 0xF) << 4 | (b & 0xF0) >> 4)) : b);
                                }
                            }
                            else {
                                // Any style other than 1 or 2 leaves the pixels as they are and
                                // only rewrites the checksums.
                                if (style != 2) {
                                    index = end;
                                    break;
                                }
                                final int top = index;
                                final int bottom = end - (row + 1) * rowBytes;
                                System.arraycopy(data, top, array, 0, rowBytes);
                                System.arraycopy(data, bottom, data, top, rowBytes);
                                System.arraycopy(array, 0, data, bottom, rowBytes);
                                // Each step swaps row r with row height-1-r, so stopping at half
                                // the rows keeps the image from being flipped back.
                                if (row + 1 >= halfHeight) {
                                    index = end;
                                    break;
                                }
                            }
                            index += rowBytes;
                        }
                        final int dataLength = rowBytes * height;
                        // After the loop index is the first byte past the rows, where the Adler-32
                        // trailer goes; the CRC is written at the offset the inner writeInt
                        // returns.
                        writeInt(data, writeInt(data, index, (int)adler32Update(1L, data, index - dataLength, dataLength)), crc32(data, chunkStart, chunkLength + 4));
                        break;
                    }
                    // IEND
                    case 1229278788: {
                        return;
                    }
                }
                // Skips the 4-byte CRC that follows every chunk's data.
                dataInputStream.skip(4L);
            }
        }
        catch (Exception ex) {
            // Malformed or truncated data ends the work silently; bytes already mirrored stay
            // mirrored.
            return;
        }
    }

    private static int readByte(final int n) {
        // Clearing counterG here also restarts any record walk loadSpriteRecord has in progress.
        final int value = getBytes(n)[counterG++] & 0xFF;
        counterG = 0;
        return value;
    }

    /**
     * Reads one record of a column-major table: count N in byte 0, then seven N-byte columns
     * (extra length, sequence, kind, x low, x high, y low, y high), then all extra bytes back to
     * back. counterG is the 1-based record cursor and 0 means start; returns the next index, or -1
     * after the last record, when counterG goes back to 0. Callers pass the returned value back
     * in.
     */
    private static int loadSpriteRecord(final int n, final int index) {
        final byte[] bytes = getBytes(n);
        byte[] extra = null;
        if (counterG == 0) {
            counterH = bytes[counterG++] & 0xFF;
            // Extras start right after the seven columns; with N = 3 that is byte 1 + 21 = 22.
            counterI = counterG + counterH * 7;
        }
        int next = index;
        if (index < counterH) {
            final int sequence = bytes[counterG + counterH * 1] & 0xF;
            final byte kind = bytes[counterG + counterH * 2];
            final int x = (bytes[counterG + counterH * 3] & 0xFF) | (bytes[counterG + counterH * 4] & 0xFF) << 8;
            final int y = (bytes[counterG + counterH * 5] & 0xFF) | (bytes[counterG + counterH * 6] & 0xFF) << 8;
            final int extraLength = bytes[counterG + counterH * 0] & 0xFF;
            if (extraLength > 0) {
                extra = new byte[extraLength];
                for (int i = 0; i < extraLength; ++i) {
                    extra[i] = bytes[counterI++];
                }
            }
            ++counterG;
            activeCue = null;
            if (kind != 25 && kind != 26) {
                // byteBufferB holds 9-byte entries per kind: ints at offsets 0 and 4 and a byte at
                // 8.
                final int offset = 9 * kind;
                final int secondValue = readInt(byteBufferB, offset + 4);
                final int firstValue = readInt(byteBufferB, offset + 0);
                activeCue = new Actor(firstValue, secondValue, -1, 0, false, byteBufferB[offset + 8]);
                activeCue.kind = kind;
                activeCue.slot = 0;
                activeCue.sequence = sequence;
                activeCue.x = x;
                activeCue.y = y;
            }
            actorB = null;
            if (kind >= 0 && kind <= 15) {
                activeCue.layer = 1;
                activeCue.fixed = true;
                actorB = new Physics(1, null);
                // Positions are fixed point with 14 fractional bits, and the y axis is flipped.
                actorB.moveTo(x << 14, -y << 14);
                setVector(actorB.matrix, x << 14, -y << 14);
                actorSlots[kind] = actorB;
            }
            else {
                if (kind == 25) {
                    // A kind 25 record needs at least three extra bytes, and slot indexes
                    // enemySprites, which has six entries.
                    final byte dx = extra[0];
                    final byte dy = extra[1];
                    final byte slot = extra[2];
                    actorB = new Physics(2, null);
                    actorB.moveTo(x << 14, -y << 14);
                    setVector(actorB.matrix, x + dx << 14, -(y + dy) << 14);
                    enemySprites[slot] = actorB;
                    next++;
                    if (next >= counterH) {
                        next = -1;
                        counterG = 0;
                    }
                    // Returning here skips the linking below, so kind 25 and 26 bodies never join
                    // the list headed by actorA.
                    return next;
                }
                if (kind == 26) {
                    // indexMap holds the table built at the previous kind 26 point; when set, this
                    // point closes a segment from there.
                    if (indexMap != null) {
                        actorB = new Physics(8, null);
                        copyVector(actorB.matrix, indexMap);
                        setVector(actorB.offsets, x << 14, -y << 14);
                        // every fourth segment goes to the upper part of the slot table
                        if (counterJ++ % 4 == 0) {
                            Physics.bodySlots[18 + counterK++] = actorB;
                        }
                        else {
                            Physics.bodySlots[counterL++] = actorB;
                        }
                        copyVector(actorB.vertices, actorB.offsets);
                        subtractVector(actorB.vertices, indexMap);
                        applyPoints(actorB.vertices);
                        copyVector(actorB.normals, actorB.vertices);
                        perpendicular(actorB.normals);
                    }
                    // Bit 1 of the first extra byte clear adds a type 16 body at this point.
                    if ((extra[0] & 0x2) == 0x0) {
                        actorB = new Physics(16, null);
                        actorB.moveTo(x << 14, -y << 14);
                        Physics.bodyList[bonusIndex++] = actorB;
                    }
                    // Bit 0 set ends the chain, so the next kind 26 point starts a new one.
                    indexMap = ((extra[0] & 0x1) != 0x0) ? null : buildAngleTable(x << 14, -y << 14);
                    // objectId goes to the last body created for this point.
                    actorB.objectId = kind;
                    if (++next >= counterH) {
                        next = -1;
                        counterG = 0;
                    }
                    return next;
                }
            }
            actorB.actor = activeCue;
            actorB.objectId = kind;
            // actorA is the head and activeActor the tail of the list linked by nextBody.
            if (activeActor == null) {
                actorA = actorB;
                activeActor = actorA;
                actorB.nextBody = null;
            }
            else {
                activeActor.nextBody = actorB;
                actorB.nextBody = null;
                activeActor = actorB;
            }
            switch (kind) {
                case 0: {
                    actorG = actorB;
                    break;
                }
                case 8: {
                    actorH = actorB;
                    break;
                }
                default:
                    break;
            }
        }
        next++;
        if (next >= counterH) {
            next = -1;
            counterG = 0;
        }
        return next;
    }

    /**
     * Puts every listed body to sleep, then replays resource n with the same column layout as
     * loadSpriteRecord, extras unread. Each record goes to the first listed body whose objectId
     * equals its kind, so every kind in the table must have a body in the list, and a repeated
     * kind always hits the same body.
     */
    private static void resetLevel(final int n) {
        for (Physics body = actorA; body != null; body = body.nextBody) {
            body.asleep = true;
            body.skipUpdate = true;
            body.actor.removeFromSlot();
        }
        int offset = 0;
        acquireResource(n);
        loadResources(-1);
        final byte[] bytes = getBytes(n);
        // Skips the count byte.
        offset++;
        final int total = bytes[0] & 0xFF;
        for (int i = 0; i < total; ++i) {
            final byte sequence = bytes[offset + total * 1];
            final byte kind = bytes[offset + total * 2];
            final int x = (bytes[offset + total * 3] & 0xFF) | (bytes[offset + total * 4] & 0xFF) << 8;
            final int y = (bytes[offset + total * 5] & 0xFF) | (bytes[offset + total * 6] & 0xFF) << 8;
            ++offset;
            Physics body = actorA;
            while (body.objectId != kind) {
                body = body.nextBody;
            }
            body.skipUpdate = false;
            body.angleTable = null;
            body.state = 3;
            if (kind != 25 && kind != 26) {
                body.actor.sequence = sequence;
                body.actor.x = x;
                body.actor.y = y;
                body.actor.frame = 0;
                body.actor.frameTimer = 0;
                body.actor.pendingSequence = -1;
            }
            // Only kinds 0 to 15 get a new physics position and wake up; other bodies only get
            // their actor state reset.
            if (kind >= 0 && kind <= 15) {
                body.moveTo(x << 14, -y << 14);
                setVector(body.matrix, x << 14, -y << 14);
                body.asleep = false;
            }
            body.update();
        }
    }

    private static boolean isFreeMover(final Physics physics) {
        return physics.type == 1 && !physics.asleep && physics != Game.actorG;
    }

    private static boolean markOffscreenSprites() {
        boolean result = false;
        // Walking down to slot 0 means the result is that of the lowest-numbered slot found out of
        // bounds; slot 0 yields false while bit 0x1000 of count is set, even if higher slots were
        // flagged.
        for (int n = 15; n >= 0; --n) {
            // 40960 is 2.5 in the 14-bit fixed point, a margin on each side of the bounds; a set
            // bit in activeFlags keeps a slot from being flagged twice.
            if ((activeFlags >> n & 0x1) == 0x0 && Game.actorSlots[n].angleTable == null && ((Game.actorSlots[n].posX + 40960 < 180224 || Game.actorSlots[n].posX - 40960 > 1294336) || (-Game.actorSlots[n].posY + 40960 < 163840 || -Game.actorSlots[n].posY - 40960 > 2441216))) {
                boolean marked;
                if (n == 0) {
                    dirtyFlag = true;
                    flagY = false;
                    // Slot 0 always sets the redraw flags but is flagged only when bit 0x1000 is
                    // clear.
                    if ((count & 0x1000) != 0x0) {
                        marked = false;
                    }
                    else {
                        activeFlags |= 1 << n;
                        flagEE = true;
                        marked = true;
                    }
                }
                else {
                    activeFlags |= 1 << n;
                    flagEE = true;
                    marked = true;
                }
                result = marked;
            }
        }
        return result;
    }

    private void updateFrame2() {
        final int levelIndex = this.levelIndex;
        --byteD;
        // autoSelect here is the value set at the end of the previous call. Setting 0x4202 now
        // lets the 0x2 and 0x200 checks below act in this same call.
        if ((count & 0x1) == 0x0 && autoSelect && markOffscreenSprites()) {
            count |= 0x4202;
            nextEventA = 3014660;
        }
        cushionMask[levelIndex] = 0;
        if ((count & 0x8) != 0x0) {
            choiceWidgets[bufferSlots[this.levelIndex]].sequence = 0;
            choiceWidgets[bufferSlots[this.levelIndex]].marked = true;
            choiceWidgets[bufferSlots[1 - this.levelIndex]].sequence = 0;
            choiceWidgets[bufferSlots[1 - this.levelIndex]].marked = true;
            bombPhase = 2;
        }
        if ((count & 0x10) != 0x0) {
            choiceWidgets[bufferSlots[this.levelIndex]].sequence = 0;
            choiceWidgets[bufferSlots[this.levelIndex]].marked = true;
            choiceWidgets[bufferSlots[1 - this.levelIndex]].sequence = 0;
            choiceWidgets[bufferSlots[1 - this.levelIndex]].marked = true;
            bombPhase = 3;
        }
        // Checked last, so bit 0x20 wins over 0x10, which wins over 0x8.
        if ((count & 0x20) != 0x0) {
            bombPhase = 1;
        }
        if ((count & 0x1) != 0x0 || (!cameraLocked && (count & 0x10000) != 0x0)) {
            cameraLocked = false;
            dirtyFlag = (true);
            flagY = false;
            flagCC = true;
            // actorG's position is saved so the reset and updates below cannot move it; it is put
            // back afterwards.
            final int[] vector = new int[2];
            vector[0] = Game.actorG.posX;
            vector[1] = Game.actorG.posY;
            if (aiMode == 0) {
                resetPlayers();
                resetLevel(61);
            }
            shakeActors();
            animateActors();
            updateActors();
            Game.actorG.moveTo(vector[0], vector[1]);
            Game.actorG.actor.removeFromSlot();
        }
        if ((count & 0x40) != 0x0 || (count & 0x4000) != 0x0) {
            dirtyFlag = (true);
            flagY = false;
        }
        if ((count & 0x80) != 0x0) {
            int current;
            int other;
            if ((count & 0x100) != 0x0) {
                current = 1 - this.levelIndex;
                other = this.levelIndex;
            }
            else {
                current = this.levelIndex;
                other = 1 - this.levelIndex;
            }
            switchSides(current, other);
        }
        if (autoSelect && cameraLocked && aiMode == 0) {
            int currentCleared = 1;
            int otherCleared = 1;
            for (Physics body = Game.actorA; body != null; body = body.nextBody) {
                if (body.type == 1 && !body.asleep) {
                    // actionMask holds four ints per side; entry 0 is a bitmask of objectIds. A
                    // side is cleared when no awake type 1 body has its bit there; the mask then
                    // becomes 256, bit 8 alone.
                    if ((Game.actionMask[(this.levelIndex << 2) + 0] & 1 << body.objectId) != 0x0) {
                        currentCleared = 0;
                    }
                    if ((Game.actionMask[(1 - this.levelIndex << 2) + 0] & 1 << body.objectId) != 0x0) {
                        otherCleared = 0;
                    }
                }
            }
            if (currentCleared != 0 && (count & 0x8) == 0x0 && (count & 0x10) == 0x0) {
                Game.boolArray[this.levelIndex] = true;
                Game.actionMask[(this.levelIndex << 2) + 1] = 256;
                Game.actionMask[(this.levelIndex << 2) + 0] = 256;
                Game.arrowButtons[this.levelIndex].frame = 8;
            }
            if (otherCleared != 0 && (count & 0x10) == 0x0 && (count & 0x8) == 0x0) {
                Game.boolArray[1 - this.levelIndex] = true;
                Game.actionMask[(1 - this.levelIndex << 2) + 1] = 256;
                Game.actionMask[(1 - this.levelIndex << 2) + 0] = 256;
                Game.arrowButtons[1 - this.levelIndex].frame = 8;
            }
        }
        if ((count & 0x2) != 0x0) {
            comboCount = 0;
            // byteD falls by one per call; the tab changes only once it reaches 0, and without bit
            // 0x2 it is held at 1 so the next call brings it to 0.
            if (byteD <= 0) {
                choiceWidgets[bufferSlots[this.levelIndex]].sequence = 0;
                choiceWidgets[bufferSlots[this.levelIndex]].marked = true;
                layerArrayB[this.levelIndex].removeFromSlot();
                nextTab();
                choiceWidgets[bufferSlots[this.levelIndex]].sequence = 0;
                choiceWidgets[bufferSlots[this.levelIndex]].marked = true;
                layerArrayB[this.levelIndex].addToSlot();
            }
        }
        else {
            ++comboCount;
            if (byteD <= 0) {
                byteD = 1;
            }
        }
        // Takes effect on the next call; the check at the top already used the old value.
        autoSelect = ((count & 0x800) == 0x0);
        // cameraLocked is still the previous call's value here, since it is recomputed below.
        if (bufferIndex[levelIndex] == -1 && (count & 0x2000) != 0x0 && (count & 0x2) == 0x0 && hitCount > 0 && cameraLocked && (count & 0x10) == 0x0) {
            int score = 0;
            messageType = -1;
            int line = 0;
            // Only whether score is zero matters below; e.g. hitCount 3, comboCount 1 and
            // collidedLeft give 2 + 0 + 1 = 3 and two lines. At most four of the five messageLines
            // are filled.
            if (hitCount > 1) {
                score += hitCount - 1;
                Game.messageLines[line++] = new StringBuffer().append(lookupString(3211277)).append(" X").append(hitCount).toString();
                messagePending = true;
            }
            if (comboCount > 1) {
                score += comboCount - 1;
                Game.messageLines[line++] = new StringBuffer().append(lookupString(3211276)).append(" x").append(comboCount).toString();
                messagePending = true;
            }
            if (collidedLeft) {
                score++;
                Game.messageLines[line++] = new StringBuffer().append(lookupString(3211274)).append("!").toString();
                messagePending = true;
            }
            if (collidedRight) {
                score += 2;
                Game.messageLines[line] = new StringBuffer().append(lookupString(3211275)).append("!").toString();
                messagePending = true;
            }
            switch (score) {
                default: {
                    messageType = 0;
                    break;
                }
                case 0: {
                    break;
                }
            }
            if (messageType != -1) {
                messagePending = true;
                messageTimer = 0;
                messageHidden = false;
            }
        }
        resetCollisionState();
        // Locks unless bit 0x1 or 0x8000 is set; bit 0x40000 blocks locking only when not already
        // locked.
        if ((count & 0x8000) == 0x0 && (count & 0x1) == 0x0 && (cameraLocked || (count & 0x40000) == 0x0)) {
            cameraLocked = true;
            if (aiMode == 0) {
                dialogOpen = false;
            }
        }
        else {
            cameraLocked = false;
            dirtyFlag = (true);
            flagY = false;
        }
        if ((count & 0x200) != 0x0) {
            queueMessageCode(nextEventA, 0);
        }
        if ((count & 0x400) != 0x0) {
            queueMessageCode(nextEventB, 0);
        }
    }

    /**
     * Counts set bits 0 to 16 of counterP, 17 in all; always 0 unless aiMode is 0.
     */
    private static int countFlags() {
        int total = 0;
        for (int n = 0; n <= 16; ++n) {
            if ((Game.counterP >> n & 0x1) != 0x0 && aiMode == 0) {
                ++total;
            }
        }
        return total;
    }

    /**
     * Bits 0x1 and 0x200 make the next updateFrame2 run its reset branch and queue nextEventA; in
     * aiMode 0 bits 0x400 and 0x2 also queue nextEventB and trigger the tab change.
     */
    private void setRunState() {
        count |= 0x1;
        count |= 0x200;
        nextEventA = 3014659;
        if (aiMode == 0) {
            count |= 0x400;
            nextEventB = 3014666;
            count |= 0x2;
        }
        setSlot(-1);
    }
}
