/*
 * Runs a small full-screen front end as a frame-driven state machine that draws into a 128×160
 * area of the midlet's shared off-screen image. A thread repaints about every 66 ms, and each
 * paint calls the current state's handler and then copies the buffer to the screen. Key callbacks
 * only record one flag bit, and updateState turns it into a once-per-press pressedKeys mask that
 * the handlers test. The usual path is intro stripes, sound choice, step-by-step loading of the
 * /d2 pack, a first-run splash, the four-entry main menu, an info screen and a progress bar, then
 * one of the midlet's start methods or its shop URL. Assets come from packed resource files read
 * through loadResourceFile and readResource, and text comes from a string table read by getString.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * updateState handles these state values: 0 sound choice, 1 intro, 2 main menu, 3 game-start
 * screen, 4 progress bar, 5 loading steps, 7 menu action, 8 splash, 9 info screen, 10 two-item
 * overlay, 11 three-item overlay and 12 about. State 6, and any other value, draws nothing.
 * Screens that last more than one frame count their frames in stateTimer. Several of them repaint
 * the whole buffer only while redraw is set, and after that touch only small clipped regions.
 */
final class DemoCanvas extends Canvas implements Runnable {

    /**
     * While true, run() skips repaint, but its frame timing keeps going.
     */
    boolean paused;
    /**
     * Once set, run() leaves its loop and paint stops drawing. Nothing here clears it again.
     */
    boolean finished = false;
    /**
     * Off-screen drawing target taken from the midlet. Every handler draws here, and paint copies
     * the matching screenImage to the real screen.
     */
    Graphics screenGraphics;
    Image screenImage;
    /**
     * Start of the current frame. run() waits until 66 ms have passed since this time before it
     * starts the next frame.
     */
    long lastFrameTime = System.currentTimeMillis();
    cMIDlet midlet;
    /**
     * Starts at 1, so the intro plays first.
     */
    int state = 1;
    Random random = new Random();
    /**
     * Per-state frame counter. Its meaning depends on the state: blink phase, loading step,
     * progress value or a flag for a full redraw.
     */
    int stateTimer = 0;
    SpriteFont titleSprite = null;
    SpriteFont textSprite = null;
    SpriteFont loadingBackdrop = null;
    SpriteFont panelSprite = null;
    SpriteFont levelSprite = null;
    SpriteFont frameSprite = null;
    SpriteFont backdropSprite = null;
    /**
     * One player slot, used with the MIDI bytes in midiStreams at the same index.
     */
    Player[] players = new Player[1];
    /**
     * Filled at loading step 1. playSound rewinds the stream before each play so the same bytes
     * can be played again.
     */
    ByteArrayInputStream[] midiStreams = new ByteArrayInputStream[1];
    /**
     * Highlight of the two-item overlay: false marks the first item, true the second (exit).
     */
    boolean secondItemSelected = false;
    /**
     * Highlighted row of the three-item overlay, 0 to 2.
     */
    int menuIndex = 0;
    int pendingKey = 7; // 7 means no key release is pending
    /**
     * Only states 2, 3 and 9 write this value. It names the screen that the overlays (10, 11) and
     * the about screen (12) return to.
     */
    int previousState = 2;
    /**
     * Starts at -1, so the first playIntro call makes it 0. The intro ends when it reaches 77.
     */
    int introFrame = -1;
    /**
     * One color per stripe band. drawStripes uses the first maxColors entries, so bands 4 to 7 are
     * white.
     */
    int[] palette = {
        0x333300,
        0x663300,
        0xCC6600,
        0xFF6633,
        0xFFFFFF,
        0xFFFFFF,
        0xFFFFFF,
        0xFFFFFF
    };
    /**
     * 8 bands × 20 rows × 2 edges = 320 entries: a left offset and a right offset for each row.
     */
    int[] stripeOffsets = new int[320];
    /**
     * Number of offsets in the pack header. Entry i spans offsets i to i+1, so there are
     * resourceCount - 1 readable entries.
     */
    int resourceCount;
    /**
     * Streaming mode only: index of the next entry the stream is positioned at. readResource only
     * moves it forward.
     */
    int resourceCursor;
    /**
     * Little-endian 32-bit offsets read from the header. The last one only marks where the final
     * entry ends.
     */
    int[] resourceOffsets;
    /**
     * Non-null only after a preloading loadResourceFile. readResource then serves entries from
     * here instead of the stream.
     */
    byte[][] resourceData;
    InputStream resourceStream;
    /**
     * String bytes, each string ended by one terminator byte. getString decodes slices of it.
     */
    private byte[] stringData;
    /**
     * For each string, the position one past its terminator. The start of string i is entry i-1,
     * or 0 when i is 0.
     */
    private short[] stringOffsets;
    /**
     * heldKeys as it was at the previous frame, used for edge detection.
     */
    int previousKeys;
    /**
     * Bits set in heldKeys this frame that were not set last frame, so each press is seen for
     * exactly one frame.
     */
    int pressedKeys;
    /**
     * Flag of the key currently down. keyPressed replaces it instead of OR-ing into it, so at most
     * one bit is ever set.
     */
    int heldKeys;
    /**
     * Flags of releases whose key was not down at the last frame. Only keyReleased writes this
     * field.
     */
    int releasedKeys;
    /**
     * Any positive value makes keyPressed and keyRepeated ignore input.
     */
    int inputLock;
    /**
     * Main-menu entry, 0 to 3. Entry 3 uses the backdrop layout and opens the shop URL instead of
     * a game.
     */
    int selectedIndex = 0;
    /**
     * Asks the current screen to repaint fully on its next frame. Each screen clears it once it
     * has done so.
     */
    boolean redraw = true;
    /**
     * Milliseconds added up by run() each frame. The sound-choice screen resets it to zero.
     */
    int elapsedTime;
    /**
     * Frames left before the selection moves up (upRepeat) or down (downRepeat). updateMainMenu
     * sets 1, so the move happens on the same frame's drawMenu.
     */
    int upRepeat;
    int downRepeat;
    /**
     * Index of the playing player slot, or -1 when none is playing.
     */
    int currentSound = -1;

    /**
     * The canvas becomes current before the thread starts, and screenImage is still null here.
     * paint therefore draws nothing until run() calls loadTitleAssets.
     */
    DemoCanvas(cMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        screenGraphics = midlet.screenGraphics;
        Display.getDisplay(midlet).setCurrent(this);
        // The frame loop runs on its own thread. Painting happens on the display thread through
        // repaint and serviceRepaints.
        new Thread(this).start();
    }

    public final void resumeDisplay() {
        if (paused) {
            paused = false;
            // Setting the canvas that is already current would hide it again in MicroEmulator.
            if (!isShown()) {
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
    }

    /**
     * The system hid the canvas. pause() moves active screens to their pause overlay, so the
     * player sees a menu on return.
     */
    protected final void hideNotify() {
        paused = true;
        pause();
    }

    protected final void showNotify() {
        // Clearing paused lets run() start repainting again.
        paused = false;
        resumeDisplay();
    }

    /**
     * Can be called by the midlet as well as by hideNotify. Only the main menu and info screen
     * (moved to 11) and the game-start screen (moved to 10) are affected. Other states keep
     * running as they were.
     */
    public final void pause() {
        paused = true;
        if ((state == 2) || (state == 9)) {
            state = 11;
        } else if (state == 3) {
            state = 10;
        }
        // Opens the overlay with its first item highlighted and a full redraw.
        if ((state == 10) || (state == 11)) {
            stateTimer = 0;
            redraw = true;
            secondItemSelected = false;
            menuIndex = 0;
        }
        // Clears all key masks so a key held when the pause happened does not count as a new press
        // afterwards.
        setInputLock(0);
    }

    /**
     * The sound is stopped first, because releaseSprites then drops the players array itself.
     */
    public final void shutdown() {
        stopSound(currentSound);
        finished = true;
        releaseSprites();
        System.gc();
    }

    /**
     * Points the drawing fields at the midlet's buffer and preloads the whole /d1 pack. Resource 0
     * becomes the title sprite. The pack stays loaded until loadMenuAssets reads from it and
     * closes it.
     */
    private void loadTitleAssets() {
        screenImage = midlet.screenImage;
        screenGraphics = midlet.screenGraphics;
        // Preload mode, so loadMenuAssets can later read entries 1 to 8 in any order.
        loadResourceFile("/d1", true);
        titleSprite = new SpriteFont();
        titleSprite.loadData(readResource(0, false), 0);
    }

    /**
     * Reads from the /d1 pack that loadTitleAssets loaded. The string table and offsets come from
     * entries 3 and 4 when languageIndex is 0, and from entries 5 and 6 otherwise. Then it builds
     * the text, backdrop and level sprites and closes the pack.
     */
    private void loadMenuAssets() {
        if (cMIDlet.languageIndex == 0) {
            setStringData(readResource(3, false),
                    readResource(4, false));
            // The string arrays are already kept by setStringData, so their pack entries are
            // dropped early.
            releaseResource(3);
            releaseResource(4);
        } else {
            setStringData(readResource(5, false),
                    readResource(6, false));
            releaseResource(5);
            releaseResource(6);
        }
        // charMap must be set before loadData and computeLineHeight, in this order, as the code
        // does here.
        textSprite = new SpriteFont();
        textSprite.charMap = readResource(1, false);
        textSprite.loadData(readResource(2, false), 0);
        textSprite.computeLineHeight();
        backdropSprite = new SpriteFont();
        backdropSprite.loadData(readResource(7, false), 0);
        levelSprite = new SpriteFont();
        levelSprite.loadData(readResource(8, false), 0);
        // Clears resourceData. Any later readResource call returns null until another pack is
        // loaded.
        closeResourceStream();
    }

    /**
     * textSprite is kept, so screens that still draw text keep working after this call.
     */
    private void releaseSprites() {
        this.titleSprite = null;
        this.loadingBackdrop = null;
        this.panelSprite = null;
        this.levelSprite = null;
        this.frameSprite = null;
        this.backdropSprite = null;
        this.stripeOffsets = null;
        this.palette = null;
        this.players = null;
        this.midiStreams = null;
        System.gc();
    }

    /**
     * Frame loop. It repaints synchronously, busy-waits with yield until 66 ms have passed since
     * lastFrameTime (about 15 frames per second), then adds the real frame length to elapsedTime.
     */
    @Override
    public final void run() {
        try {
            loadTitleAssets();
            while (!this.finished) {
                if (!this.paused) {
                    this.repaint();
                    this.serviceRepaints();
                }
                try {
                    // A slow frame that already took longer than 66 ms skips the wait entirely. No
                    // frames are dropped or made up.
                    while (System.currentTimeMillis() - this.lastFrameTime < 66L) {
                        Thread.yield();
                    }
                } catch (Exception ignored) {
                }
                this.elapsedTime += (int) (System.currentTimeMillis() - this.lastFrameTime);
                this.lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            System.out.println("Exception in JGame.run " + e);
        }
    }

    /**
     * Runs the state handler, then copies the buffer to the screen.
     */
    protected final void paint(Graphics graphics) {
        if (this.screenImage != null && this.screenGraphics != null && !this.finished) {
            try {
                // A failing handler only logs. The buffer is still shown and the loop keeps
                // running.
                this.updateState();
            } catch (Exception e) {
                System.out.println("Exception " + e + " in paint");
            }
            if (this.screenImage != null && this.screenGraphics != null) {
                // The buffer is drawn from the screen's origin.
                graphics.drawImage(this.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // A first release is held back in pendingKey until a frame has run. A key pressed
                // and released between two frames is therefore still seen as pressed. It is
                // replayed here through keyReleased.
                if (this.pendingKey != 7) {
                    this.keyReleased(this.pendingKey);
                    this.pendingKey = 7;
                }
            }
        }
    }

    /**
     * Computes the per-frame key edges, then calls exactly one handler chosen by state.
     */
    private void updateState() {
        if (!this.finished) {
            // Example: heldKeys 0x20 with previousKeys 0 gives pressedKeys 0x20. On the next frame
            // previousKeys is also 0x20, so pressedKeys becomes 0.
            this.pressedKeys = this.heldKeys & ~this.previousKeys;
            this.previousKeys = this.heldKeys;
            switch (this.state) {
                case 0:
                    this.drawSoundChoice();
                    break;
                case 1:
                    // Once the intro reports it is done, control moves to the sound choice with a
                    // fresh timer.
                    if (playIntro()) {
                        this.state = 0;
                        this.stateTimer = 0;
                    }
                    break;
                case 2:
                    this.previousState = this.state;
                    this.updateMainMenu();
                    break;
                case 3:
                    this.previousState = this.state;
                    this.drawGameStart();
                    break;
                case 4:
                    this.updateLoading();
                    break;
                case 5:
                    this.runLoadingSteps();
                    break;
                case 6:
                default:
                    break;
                case 7:
                    runMenuAction();
                    break;
                case 8:
                    this.drawSplash();
                    break;
                case 9:
                    this.previousState = this.state;
                    this.drawInfoScreen();
                    break;
                case 10:
                    this.drawTwoItemMenu();
                    break;
                case 11:
                    this.drawThreeItemMenu();
                    break;
                case 12:
                    this.drawAboutScreen();
            }
        }
    }
    
    /**
     * Fills stripeOffsets in order: band i, row j, then the left offset and the right offset.
     */
    private void initStripes() {
        int index = 0;
        for (int i = 0; i < 8; ++i)
        {
            for (int j = 0; j < 20; ++j)
            {
                int curve = j - 10;
                if (curve < 0) {
                    curve = -curve;
                }
                curve *= curve;
                // (j-10)² goes from 100 at the row edges down to 0 in the middle, which bows the
                // stripe edges. Math.abs of nextInt() % 50 adds 0 to 49. Example: band 1, row 10
                // gives 20 + 0 + random, so 20 to 69.
                stripeOffsets[index++] = (i * 20) + curve + Math.abs(random.nextInt() % 50);
                stripeOffsets[index++] = (i * 20) + curve + Math.abs(random.nextInt() % 50);
            }
        }
    }

    /**
     * Draws bands 0 to maxColors-1 on the same rows, 70 to 89, so later bands draw over earlier
     * ones. offset pushes both edges outward by offset*10 pixels.
     */
    private void drawStripes(int maxColors, int offset) {
        int index = 0;
        for (int i = 0; i < maxColors; ++i) {
            screenGraphics.setColor(palette[i]);
            for (int j = 0; j < 20; ++j) {
                // The left end moves left and the right end (128 minus the right offset) moves
                // right as offset grows.
                int x1 = stripeOffsets[index++] - (offset * 10);
                int x2 = 128 - stripeOffsets[index++] + (offset * 10);
                // Rows whose ends cross are skipped, so a large inward offset leaves that row
                // blank.
                if (x1 < x2) {
                    screenGraphics.drawLine(x1, 70 + j, x2, 70 + j);
                }
            }
        }
    }

    /**
     * Returns true once the intro has finished. Each call is one frame, and the screen only
     * changes on certain values of introFrame.
     */
    private boolean playIntro() {
        // Tested before the increment: the title pack is reloaded on the first call (stateTimer 0)
        // and on the call that moves introFrame from 10 to 11.
        if ((this.introFrame == 10) || (this.stateTimer == 0)) {
            loadTitleAssets();
        }
        ++this.introFrame;
        // Tested after the increment: the screen is cleared to black on the first call and when
        // introFrame becomes 10. stateTimer only counts these two clears.
        if ((this.introFrame == 10) || (this.stateTimer == 0)) {
            this.screenGraphics.setColor(0x000000);
            this.screenGraphics.fillRect(0, 0, 128, 160);
            ++this.stateTimer;
        }
        if (this.introFrame == 10) {
            this.initStripes();
        }
        // Rows 60 to 99 are blacked out each frame from 11 to 19, so each stripe frame starts from
        // an empty band.
        if ((this.introFrame >= 11) && (this.introFrame <= 19)) {
            this.screenGraphics.setColor(0x000000);
            this.screenGraphics.fillRect(0, 60, 128, 40);
        }
        // Frames 11 to 14 draw 2, 4, 6 and 8 bands with offset 14, 10, 6 and 2. The edges move
        // inward by 140, 100, 60 and 20 pixels, so the stripes close in.
        if ((this.introFrame >= 11) && (this.introFrame <= 14)) {
            int count = (introFrame - 10) * 2;
            drawStripes(count, (9 - count) * 2);
        }
        // Frames 15 to 18 draw 2, 4, 6 and 8 bands with offset equal to the count, so the stripes
        // widen again.
        if ((this.introFrame >= 15) && (this.introFrame <= 18)) {
            int count = (introFrame - 14) * 2;
            drawStripes(count, count);
        }
        if ((this.introFrame == 19) && (this.titleSprite != null)) {
            this.titleSprite.drawGlyphFrames(this.screenGraphics, 0, 64, 80, 0, 0, 0);
        }
        // About 78 frames of at least 66 ms each, so roughly five seconds, before the menu assets
        // load.
        if (this.introFrame == 77) {
            loadMenuAssets();
            return true;
        }
        return false;
    }

    /**
     * Pack format: a 2-byte little-endian entry count, then that many 4-byte little-endian
     * offsets, then the data. With preload, every entry is read into resourceData and the stream
     * is closed. Otherwise the stream stays open for readResource to read forward.
     */
    private void loadResourceFile(String path, boolean preload) {
        this.closeResourceStream();
        try {
            // String.class resolves the absolute path from the root of the application's
            // resources.
            this.resourceStream = "a".getClass().getResourceAsStream(path);
            // A missing resource makes getResourceAsStream return null. The exception from this
            // read is swallowed, resourceCount stays 0, and every readResource call then returns
            // null.
            this.resourceCount = this.resourceStream.read() & 255;
            this.resourceCount += (this.resourceStream.read() & 255) << 8;
            this.resourceOffsets = new int[this.resourceCount];
            for (int i = 0; i < this.resourceCount; ++i) {
                this.resourceOffsets[i] = this.resourceStream.read() & 255;
                this.resourceOffsets[i] += (this.resourceStream.read() & 255) << 8;
                this.resourceOffsets[i] += (this.resourceStream.read() & 255) << 16;
                this.resourceOffsets[i] += (this.resourceStream.read() & 255) << 24;
            }
            if (preload) {
                this.resourceData = new byte[this.resourceCount][];
                // The last offset only ends the previous entry, so resourceCount - 1 entries are
                // read. Zero-length entries stay null.
                for (int i = 0; i < this.resourceCount - 1; ++i) {
                    int length = this.resourceOffsets[i + 1] - this.resourceOffsets[i];
                    if (length > 0) {
                        this.resourceData[i] = new byte[length];
                        this.resourceStream.read(this.resourceData[i]);
                    }
                }
                this.resourceStream.close();
                this.resourceStream = null;
                System.gc();
            } else {
                // Streaming mode starts at entry 0, since the stream is now positioned just past
                // the header.
                this.resourceCursor = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Resets the loader to empty, in both modes, so later readResource calls return null.
     */
    private void closeResourceStream() {
        if (this.resourceStream != null) {
            try {
                this.resourceStream.close();
                this.resourceStream = null;
            } catch (Exception e) {
            }
        }
        this.resourceOffsets = null;
        this.resourceData = null;
        this.resourceCount = 0;
        System.gc();
    }

    /**
     * Frees one preloaded entry. In streaming mode resourceData is null and this does nothing.
     */
    private void releaseResource(int index) {
        if (index >= 0 && index < this.resourceCount - 1 && this.resourceData != null) {
            this.resourceData[index] = null;
        }
    }

    /**
     * With copy false, the preloaded array itself is returned, so callers share it with
     * resourceData. Zero-length and out-of-range entries return null.
     */
    private byte[] readResource(int index, boolean copy) {
        if (index >= 0 && index < this.resourceCount - 1) {
            int length = this.resourceOffsets[index + 1] - this.resourceOffsets[index];
            if (length == 0) {
                return null;
            } else if (this.resourceData != null) {
                // Copying lets the caller keep or change the bytes on its own, separate from the
                // preloaded entry.
                if (copy) {
                    byte[] result = new byte[length];
                    System.arraycopy(this.resourceData[index], 0, result, 0, length);
                    return result;
                } else {
                    return this.resourceData[index];
                }
            } else {
                // Resources are streamed in order; earlier entries can no longer be read
                byte[] result = null;
                try {
                    // Example: after reading entry 2 the cursor is 3, so a later request for entry
                    // 1 returns null.
                    if (index < this.resourceCursor) {
                        return null;
                    }
                    // Offsets are measured within the data section. Skipping the gap from the
                    // cursor entry to the wanted one positions the stream at its start. Example:
                    // cursor 0, index 2 skips offsets[2] - offsets[0] bytes.
                    int skip = this.resourceOffsets[index] - this.resourceOffsets[this.resourceCursor];
                    if (skip > 0) {
                        this.resourceStream.skip(skip);
                    }
                    result = new byte[length];
                    this.resourceStream.read(result);
                    // The stream now sits at the start of the next entry.
                    this.resourceCursor = index + 1;
                } catch (Exception e) {
                }
                System.gc();
                return result;
            }
        } else {
            return null;
        }
    }

    /**
     * offsets, when given, holds a 2-byte count and then 2-byte end positions. When it is null,
     * the positions are found by scanning data for zero bytes. Both forms store one past each
     * terminator.
     */
    private void setStringData(byte[] data, byte[] offsets) {
        this.stringData = data;
        if (offsets != null) {
            // Little-endian count. Example: bytes 03 00 give three strings, read from byte 2
            // onward in pairs.
            int count = (offsets[0] & 255) | ((offsets[1] & 255) << 8);
            this.stringOffsets = new short[count];
            for (int pos = 2, i = 0; i < count; ++i) {
                this.stringOffsets[i] = (short) ((offsets[pos++] & 255) + ((offsets[pos++] & 255) << 8));
            }
        } else {
            // Fallback: count the zero terminators, then record i + 1 for each one. Example:
            // "AB\0C\0" gives the offsets 3 and 5.
            int count = 0;
            for (int i = 0; i < this.stringData.length; ++i) {
                if (this.stringData[i] == 0) {
                    ++count;
                }
            }
            this.stringOffsets = new short[count];
            for (int i = 0, n = 0; i < this.stringData.length; ++i) {
                if (this.stringData[i] == 0) {
                    this.stringOffsets[n++] = (short) (i + 1);
                }
            }
        }
    }

    /**
     * Needs setStringData to have run first. Out-of-range indexes give an empty string.
     */
    private String getString(int index) {
        if (index >= 0 && index < this.stringOffsets.length) {
            // Masking with 65535 treats the stored shorts as unsigned, so positions up to 65535
            // work. Example with offsets 3 and 5: index 1 starts at 3 and has length 5 - 3 - 1 =
            // 1, giving "C".
            int start = (index == 0) ? 0 : (this.stringOffsets[index - 1] & 65535);
            int length = (this.stringOffsets[index] & 65535) - start - 1;
            return (length == 0) ? "" : new String(this.stringData, start, length);
        } else {
            return "";
        }
    }

    /**
     * Clearing the masks as well as setting the lock means no key state carries over across the
     * change.
     */
    private void setInputLock(int lock) {
        this.inputLock = lock;
        this.previousKeys = 0;
        this.pressedKeys = 0;
        this.heldKeys = 0;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        if (this.inputLock > 0) {
            return;
        }
        // Replaces rather than adds, so only the latest key counts. Unmapped keys give 0 and clear
        // heldKeys.
        this.heldKeys = keyToFlag(keyCode);
    }

    @Override
    protected final void keyRepeated(int keyCode) {
        if (this.inputLock > 0) {
            return;
        }
        this.heldKeys = keyToFlag(keyCode);
    }

    /**
     * Not blocked by inputLock. The first release is deferred to paint. A release that comes while
     * one is already pending is handled at once.
     */
    @Override
    protected final void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);
        // 7 is the "nothing pending" marker, so this path stores the code and returns without
        // touching the masks.
        if (this.pendingKey == 7) {
            this.pendingKey = keyCode;
        } else if ((this.previousKeys & flag) != 0) {
            this.heldKeys &= ~flag;
        } else {
            this.releasedKeys |= flag;
        }
    }

    // Maps a key code to its bit in the key masks
    private static int keyToFlag(int keyCode) {
        // Digit keys '0' to '9' (codes 48 to 57) get bits 0 to 9. Absolute codes 1 to 7 get bits
        // 10 to 16. '*' (42) gets bit 18 and '#' (35) gets bit 19. Any other code gives 0.
        switch (Math.abs(keyCode)) {
            case 48:
                return 1;
            case 49:
                return 2;
            case -1000:
                return 131072;
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 32768;
            case 7:
                return 65536;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 35:
                return 524288;
            case 42:
                return 262144;
            default:
                return 0;
        }
    }

    /**
     * Draws a small downward triangle in the bottom-right corner: an outer triangle, then a
     * smaller one inside it in the accent color.
     */
    private void drawCursor() {
        // MIDP setColor ignores the top byte, so the 0xFF alpha prefixes in this class have no
        // effect.
        this.screenGraphics.setColor(0xFF000000);
        this.screenGraphics.fillTriangle(119, 154, 127, 154, 123, 158);
        this.screenGraphics.setColor(0xFFB6902A);
        this.screenGraphics.fillTriangle(121, 155, 125, 155, 123, 157);
    }

//  *** Main menu ***
    private void drawMenu(boolean animate) {
        // Moves the selection, then draws the main menu. While redraw is set it draws the full
        // screen. Otherwise it repaints only the animated regions. With animate false the
        // countdowns are not used and the side panels stay at inset 2.
        if (animate) {
            if (upRepeat > 0) {
                upRepeat--;
                if (upRepeat == 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 3;
                    }
                    redraw = true;
                }
            }
            if (downRepeat > 0) {
                downRepeat--;
                if (downRepeat == 0) {
                    selectedIndex++;
                    if (selectedIndex >= 4) {
                        selectedIndex = 0;
                    }
                    redraw = true;
                }
            }
        }
        // A full redraw also resets stateTimer, so the blink phase starts over.
        if (redraw) {
            this.screenGraphics.setClip(0, 0, 128, 160);
            stateTimer = 0;
            if (selectedIndex < 3) {
                drawGradient();
            } else {
                drawBackdrop();
            }
        } else {
            // Partial frame: entries 0 to 2 repaint rows 70 to 90. Entry 3 repaints two 20-pixel
            // columns at the sides of those rows and the strip of rows 117 to 148 that holds its
            // text box.
            if (selectedIndex < 3) {
                this.screenGraphics.setClip(0, 70, 128, 21);
                drawGradient();
            } else {
                this.screenGraphics.setClip(0, 70, 20, 21);
                drawBackdrop();
                this.screenGraphics.setClip(108, 70, 20, 21);
                drawBackdrop();
                this.screenGraphics.setClip(0, 117, 128, 32);
                drawBackdrop();
            }
        }
        this.screenGraphics.setClip(0, 0, 128, 160);
        if (selectedIndex == 3) {
            if (redraw) {
                backdropSprite.drawGlyphFrames(this.screenGraphics, 0, 64, 0, 0, 0, 0);
            }
            // The box is drawn while stateTimer is 0 to 3. On 4 to 7 the clipped backdrop repaint
            // at the top of this method leaves it erased, so it blinks with an eight-frame period.
            if (stateTimer < 4) {
                int width;
                // measureText leaves its result in the static SpriteFont.maxLineWidth. The box
                // width is the larger of the two lines.
                textSprite.measureText(getString(2));
                width = SpriteFont.maxLineWidth;
                textSprite.measureText(getString(12));
                if (width < SpriteFont.maxLineWidth) {
                    width = SpriteFont.maxLineWidth;
                }
                this.screenGraphics.setColor(0xFFDB0606);
                // Centered on x = 64, two pixels wider than the text on each side. Example: width
                // 60 gives x = 32 and a fill 64 pixels wide. It is two text lines tall plus 6.
                this.screenGraphics.fillRect(64 - (width >> 1) - 2, 118, width + 4, (SpriteFont.textHeight << 1) + 6);
                this.screenGraphics.setColor(0xFFFFFFFF);
                this.screenGraphics.drawRect(64 - (width >> 1) - 2 - 1, 117, width + 4 + 1, (SpriteFont.textHeight << 1) + 6 + 1);
                this.textSprite.paletteIndex = 0;
                this.textSprite.drawText(this.screenGraphics, getString(2), 64, 120, 17);
                this.textSprite.drawText(this.screenGraphics, getString(12), 64, 122 + SpriteFont.textHeight, 17);
            }
            if (redraw) {
                textSprite.paletteIndex = 1;
                this.textSprite.drawMultiline(this.screenGraphics, getString(19 + this.selectedIndex), 64, 80, 3);
            }
        } else {
            if (redraw) {
                // Entry n uses frame 2n on a full redraw and frame 2n+1 on later frames. Example:
                // entry 1 uses frames 2 and 3.
                this.frameSprite.drawGlyphFrames(this.screenGraphics, (this.selectedIndex << 1), 64, 80, 0, 0, 0);
                this.levelSprite.drawGlyphFrames(this.screenGraphics, this.selectedIndex, 64, 0, 0, 0, 0);
                this.textSprite.paletteIndex = 1;
                this.textSprite.drawMultiline(this.screenGraphics, getString(19 + this.selectedIndex), 64, 145, 3);
            } else {
                this.frameSprite.drawGlyphFrames(this.screenGraphics, (this.selectedIndex << 1) + 1, 64, 80, 0, 0, 0);
                // Here the box shows on phases 4 to 7, the opposite half of the cycle from entry
                // 3's box.
                if (stateTimer >= 4) {
                    this.textSprite.measureText(getString(2));
                    int width = SpriteFont.maxLineWidth;
                    this.textSprite.measureText(getString(4));
                    if (width < SpriteFont.maxLineWidth) {
                        width = SpriteFont.maxLineWidth;
                    }
                    this.screenGraphics.setColor(0xFFDB0606);
                    this.screenGraphics.fillRect(64 - (width >> 1) - 2, 80 - SpriteFont.textHeight - 3, width + 4, (SpriteFont.textHeight << 1) + 6);
                    this.textSprite.paletteIndex = 0;
                    this.textSprite.drawText(this.screenGraphics, getString(2), 64, 80 - SpriteFont.textHeight + 2, 3);
                    this.textSprite.drawText(this.screenGraphics, getString(4), 64, 80 + SpriteFont.textHeight - 3, 3);
                }
            }
        }
        // When animated, the inset is |3 - stateTimer| + 2. Over stateTimer 0 to 7 it goes 5, 4,
        // 3, 2, 3, 4, 5, 6, so the two side panels move in and out.
        int inset = 2;
        if (animate) {
            inset = 3 - stateTimer;
            if (inset < 0) {
                inset = -inset;
            }
            inset += 2;
        }
        this.panelSprite.drawGlyphFrames(this.screenGraphics, 0, inset, 80, 0, 0, 0);
        this.panelSprite.drawGlyphFrames(this.screenGraphics, 1, 114 - inset, 80, 0, 0, 0);
        this.drawCursor();
        if (redraw) {
            redraw = false;
        }
    }

    /**
     * Handles one frame of the main menu: starts a move, draws, advances the blink phase, then
     * handles back or select.
     */
    private void updateMainMenu() {
        // 0x1414 is the flags for codes 1 and 3 and the digits '2' and '4'. Only one bit can be
        // set, so at most one branch runs.
        if ((pressedKeys & 0x1414) != 0) {
            upRepeat = 1;
            this.downRepeat = 0;
        } else if ((pressedKeys & 0x2940) != 0) {
            upRepeat = 0;
            this.downRepeat = 1;
        }
        this.drawMenu(true);
        // Kept in 0 to 7. drawMenu has already used this frame's value.
        this.stateTimer++;
        this.stateTimer &= 7;

        // Code 7 opens the three-item overlay. Returning here also keeps code 7 out of the 0x14020
        // tests below.
        if ((pressedKeys & 0x10000) != 0) {
            redraw = true;
            stateTimer = 0;
            state = 11;
            return;
        }
        // 0x14020 is codes 5 and 7 and the digit '5'. Because code 7 was handled above, only code
        // 5 or '5' gets here.
        if ((selectedIndex == 3)
                && ((pressedKeys & 0x14020) != 0)) {
            this.finished = true;
            midlet.openShopUrl(this.selectedIndex);
            return;
        }
        // Any game entry plays sound 0 and opens its info screen.
        if ((pressedKeys & 0x14020) != 0) {
            this.playSound(0);
            this.state = 9;
            this.redraw = true;
        }
    }

    /**
     * Overlay with two items (continue and exit) drawn over the screen it was opened from. It
     * restores that screen's look inside the overlay area, then draws the panel and handles input.
     */
    private void drawTwoItemMenu() {
        // The whole menu is drawn only on the first overlay frame, because drawMenu clears redraw.
        // Later frames only repaint the band behind the panel.
        if (previousState == 2) { //Main Menu
            if (redraw) {
                drawMenu(true);
            }
            if (selectedIndex < 3) {
                screenGraphics.setClip(0, 54, 128, 52);
                drawGradient();
                levelSprite.drawGlyphFrames(this.screenGraphics, this.selectedIndex, 64, 80, 0, 0, 0);
            } else {
                screenGraphics.setClip(0, 54, 128, 96);
                drawBackdrop();
            }
        }
        if (previousState == 3) {
            screenGraphics.setClip(0, 131, 128, 22);
            drawBackdrop();
        }
        // Held at 1 while the overlay is up. The screens it returns to reset the timer themselves
        // on their redraw pass.
        stateTimer = 1;
        screenGraphics.setClip(0, 54, 128, 52);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 54, 128, 52);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawLine(0, 54, 128, 54);
        screenGraphics.drawLine(0, 105, 128, 105);
        // The highlight box sits behind the first text row (y 65) or the second (y 84).
        if (!secondItemSelected) {
            screenGraphics.setColor(0xFFB6902A);
            screenGraphics.fillRect(14, 65, 100, 12);
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawRect(14, 65, 100, 12);
        } else {
            screenGraphics.setColor(0xFFB6902A);
            screenGraphics.fillRect(14, 84, 100, 12);
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawRect(14, 84, 100, 12);
        }
        textSprite.paletteIndex = 0;
        textSprite.drawText(this.screenGraphics, getString(30), 64, 71, 3);
        textSprite.drawText(this.screenGraphics, getString(33), 64, 90, 3);
        // 0xd04 is codes 1 and 2 and the digits '2' and '8'. Two items, so up and down both just
        // toggle.
        if ((pressedKeys & 0xd04) != 0) {
            secondItemSelected = !secondItemSelected;
        }
        // 0x4020 is code 5 and the digit '5'.
        if ((pressedKeys & 0x4020) != 0) {
            if (!secondItemSelected) {
                stateTimer = 0;
                redraw = true;
                secondItemSelected = false;
                state = previousState;
            } else { //Exit 
                stateTimer = 0;
                shutdown();
                midlet.exitApp();
                finished = true;
            }
        }
        // Code 7 also returns, with the highlight left as it was.
        if ((pressedKeys & 0x10000) != 0) {
            redraw = true;
            state = previousState;
        }
    }

    /**
     * Like drawTwoItemMenu, but with three rows. The middle row leads to the main menu when the
     * overlay was opened from the info screen (9), and to the about screen otherwise.
     */
    private void drawThreeItemMenu() {
        if (previousState == 2) { //Main Menu
            if (redraw) {
                drawMenu(true);
            }
            if (selectedIndex < 3) {
                screenGraphics.setClip(0, 54, 128, 52);
                drawGradient();
                levelSprite.drawGlyphFrames(this.screenGraphics, this.selectedIndex, 64, 80, 0, 0, 0);
            } else {
                screenGraphics.setClip(0, 54, 128, 96);
                drawBackdrop();
            }
        } else if (previousState == 3) {
            screenGraphics.setClip(0, 131, 128, 22);
            drawBackdrop();
        } else if (previousState == 9) {
            if (redraw) {
                screenGraphics.setClip(0, 0, 128, 160);
                drawBackdrop();
                backdropSprite.drawGlyphFrames(screenGraphics, 0, 64, 0, 0, 0, 0);
                drawCursor();
                redraw = false;
            }
        }
        stateTimer = 1;
        screenGraphics.setClip(0, 54, 128, 52);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 54, 128, 52);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawLine(0, 54, 128, 54);
        screenGraphics.drawLine(0, 105, 128, 105);
        if (menuIndex == 0) {
            screenGraphics.setColor(0xFFB6902A);
            screenGraphics.fillRect(14, 60, 100, 12);
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawRect(14, 60, 100, 12);
        } else if (menuIndex == 1) {
            screenGraphics.setColor(0xFFB6902A);
            screenGraphics.fillRect(14, 74, 100, 12);
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawRect(14, 74, 100, 12);
        } else if (menuIndex == 2) {
            screenGraphics.setColor(0xFFB6902A);
            screenGraphics.fillRect(14, 88, 100, 12);
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawRect(14, 88, 100, 12);
        }
        textSprite.paletteIndex = 0;
        textSprite.drawText(this.screenGraphics, getString(30), 64, 66, 3);
        // The middle label follows the same previousState test as its action below.
        if (previousState == 9) {
            textSprite.drawText(this.screenGraphics, getString(31), 64, 80, 3);
        } else {
            textSprite.drawText(this.screenGraphics, getString(32), 64, 80, 3);
        }
        textSprite.drawText(this.screenGraphics, getString(33), 64, 94, 3);
        // 0x900 (code 2, '8') moves down and 0x404 (code 1, '2') moves up, both wrapping. Example:
        // row 2 moving down becomes row 0.
        if ((pressedKeys & 0x900) != 0) {
            menuIndex = (menuIndex == 2) ? 0 : (menuIndex + 1);
        }
        if ((pressedKeys & 0x404) != 0) {
            menuIndex = (menuIndex == 0) ? 2 : (menuIndex - 1);
        }
        if ((pressedKeys & 0x4020) != 0) {
            if (menuIndex == 0) { //Return to previous screen
                stateTimer = 0;
                menuIndex = 0;
                redraw = true;
                state = previousState;
            } else if (menuIndex == 1) { //Main menu or about screen
                // State 12 leaves previousState as it is, so the about screen returns to the
                // screen the overlay was opened from.
                if (previousState == 9) {
                    stateTimer = 0;
                    menuIndex = 0;
                    redraw = true;
                    state = 2;
                } else {
                    stateTimer = 0;
                    menuIndex = 0;
                    redraw = true;
                    state = 12;
                }
            } else if (menuIndex == 2) { //Exit 
                shutdown();
                midlet.exitApp();
            }
        }
        if ((pressedKeys & 0x10000) != 0) {
            redraw = true;
            state = previousState;
        }
    }

    /**
     * Fills the 160 rows with 31 horizontal bands in 16.16 fixed point. The color rises from black
     * to its peak in the middle band and back down. Red is always 0.
     */
    private void drawGradient() {
        int y = 0;
        int base = 0 << 16;
        int greenEnd = 57 << 16;
        int blueEnd = 156 << 16;
        // Per-level steps: with level 15, green is (greenStep*15)>>16 = 53 and blue is 146. So the
        // middle band is (0, 53, 146).
        int greenStep = (greenEnd - base) / 16;
        int blueStep = (blueEnd - base) / 16;
        // 160/31 rows per band, about 5.16, truncated to 338250 in 16.16 fixed point.
        int stepY = (160 << 16) / 31;
        for (int band = 0; band < 31; ++band) {
            // Bands 0 to 15 use levels 0 to 15, and bands 16 to 30 use 14 down to 0.
            int level = (band > 15) ? (31 - band - 1) : band;
            this.screenGraphics.setColor(
                    0xFF000000
                    | ((base + 0 * level) >> 16) << 16
                    | ((base + greenStep * level) >> 16) << 8
                    | ((base + blueStep * level) >> 16) << 0);
            // The +1 overlaps neighboring bands so rounding leaves no gaps. Example: band 0 covers
            // rows 0 to 5, and band 30 covers rows 154 to 159.
            this.screenGraphics.fillRect(0, y >> 16, 128, ((y + stepY) >> 16) - (y >> 16) + 1);
            y += stepY;
        }
    }
    /**
     * Fills the screen in the accent color, then a white ellipse whose bounding box runs from y =
     * -29 to 29. Only its lower half shows at the top.
     */
    private void drawBackdrop() {
        screenGraphics.setColor(0xFFB6902A);
        screenGraphics.fillRect(0, 0, 128, 160);
        screenGraphics.setColor(0xffFFFFFF);
        // An arc angle of 360 draws the full ellipse. The 180 start angle does not change the
        // shape.
        screenGraphics.fillArc(-6, -29, 140, 58, 180, 360);
    }

    /**
     * Game-start screen for the selected entry. It blinks a two-line box at rows 131 and below,
     * and select opens the shop URL.
     */
    private void drawGameStart() {
        int width;
        // Lazy load for when this state is reached before the intro has loaded the menu assets.
        if (textSprite == null) {
            loadMenuAssets();
        }
        textSprite.measureText(getString(2));
        width = SpriteFont.maxLineWidth;
        textSprite.measureText(getString(14));
        if (width < SpriteFont.maxLineWidth) {
            width = SpriteFont.maxLineWidth;
        }
        // The first frame after a redraw paints everything. Later frames only touch the box area.
        if (redraw) {
            stateTimer = 0;
            redraw = false;
        }
        if (stateTimer == 0) {
            //Background       
            this.screenGraphics.setClip(0, 0, 128, 160);
            drawBackdrop();
            drawCursor();
            backdropSprite.drawGlyphFrames(this.screenGraphics, 0, 64, 0, 0, 0, 0);
            levelSprite.drawGlyphFrames(this.screenGraphics, this.selectedIndex + 3, 64, 80, 0, 0, 0);

            textSprite.paletteIndex = 1;
            textSprite.drawMultiline(this.screenGraphics, getString(16 + selectedIndex), 64, 124, 3);
            textSprite.drawMultiline(this.screenGraphics, getString(36), 64, 45, 3);
        }
        // Timer values: 0 only on the full-draw frame. After that it cycles 1 to 9: it erases the
        // box at 1 and draws it at 5. The box is hidden for 4 frames and shown for 5.
        if (stateTimer == 1) {
            this.screenGraphics.setClip(64 - (width >> 1) - 2 - 1, 131, width + 4 + 2, (SpriteFont.textHeight << 1) + 6 + 2);
            drawBackdrop();
        }
        if (stateTimer == 5) {
            this.screenGraphics.setClip(64 - (width >> 1) - 2 - 1, 131, width + 4 + 2, (SpriteFont.textHeight << 1) + 6 + 2);
            this.screenGraphics.setColor(0xFFDB0606);
            this.screenGraphics.fillRect(64 - (width >> 1) - 2, 132, width + 4, (SpriteFont.textHeight << 1) + 6);
            this.screenGraphics.setColor(0xFFFFFFFF);
            this.screenGraphics.drawRect(64 - (width >> 1) - 2 - 1, 131, width + 4 + 1, (SpriteFont.textHeight << 1) + 6 + 1);
            this.textSprite.paletteIndex = 0;
            this.textSprite.drawText(this.screenGraphics, getString(2), 64, 134, 17);
            this.textSprite.drawText(this.screenGraphics, getString(14), 64, 136 + SpriteFont.textHeight, 17);
        }
        // The reset comes after the tests and before the increment, so the value 9 frame acts as
        // the last shown frame and the next frame is 1, not 0.
        if (stateTimer >= 9) {
            stateTimer = 0;
        }
        stateTimer++;
        // Code 7 opens the two-item overlay, which then repaints the box area below it. Otherwise
        // code 5 or '5' ends the loop and opens the shop URL.
        if ((pressedKeys & 0x10000) != 0) {
            state = 10;
        } else if ((pressedKeys & 0x14020) != 0) {
            finished = true;
            midlet.openShopUrl(selectedIndex);
        }
    }

    /**
     * Info screen for the selected entry, with the same blink cycle as drawGameStart using the box
     * at row 117. Select starts the progress bar before the game starts.
     */
    private void drawInfoScreen() {
        int width;
        if (textSprite == null) {
            loadMenuAssets();
        }
        textSprite.measureText(getString(2));
        width = SpriteFont.maxLineWidth;
        textSprite.measureText(getString(13));
        if (width < SpriteFont.maxLineWidth) {
            width = SpriteFont.maxLineWidth;
        }
        if (redraw) {
            stateTimer = 0;
            redraw = false;
        }
        if (stateTimer == 0) {
            //Background                           
            this.screenGraphics.setClip(0, 0, 128, 160);
            drawBackdrop();
            drawCursor();
            backdropSprite.drawGlyphFrames(this.screenGraphics, 0, 64, 0, 0, 0, 0);

            textSprite.paletteIndex = 1;
            textSprite.drawMultiline(this.screenGraphics, getString(24 + selectedIndex), 64, 80, 3);
        }
        if (stateTimer == 1) {
            this.screenGraphics.setClip(64 - (width >> 1) - 2 - 1, 117, width + 4 + 2, (SpriteFont.textHeight << 1) + 6 + 2);
            drawBackdrop();
        }
        if (stateTimer == 5) {
            this.screenGraphics.setClip(64 - (width >> 1) - 2 - 1, 117, width + 4 + 2, (SpriteFont.textHeight << 1) + 6 + 2);
            this.screenGraphics.setColor(0xFFDB0606);
            this.screenGraphics.fillRect(64 - (width >> 1) - 2, 118, width + 4 + 2, (SpriteFont.textHeight << 1) + 6);
            this.screenGraphics.setColor(0xFFFFFFFF);
            this.screenGraphics.drawRect(64 - (width >> 1) - 2 - 1, 117, width + 4 + 1, (SpriteFont.textHeight << 1) + 6 + 1);
            this.textSprite.paletteIndex = 0;
            this.textSprite.drawText(this.screenGraphics, getString(2), 64, 120, 17);
            this.textSprite.drawText(this.screenGraphics, getString(13), 64, 120 + SpriteFont.textHeight + 2, 17);
        }
        if (stateTimer >= 9) {
            stateTimer = 0;
        }
        stateTimer++;
        // Code 7 opens the three-item overlay.
        if ((pressedKeys & 0x10000) != 0) {
            redraw = true;
            state = 11;
        } else if ((pressedKeys & 0x4020) != 0) {
            redraw = true;
            stateTimer = 0;
            state = 4;
            levelSprite = null;
            titleSprite = null;
            System.gc();
        }
    }

    /**
     * Splash shown when the record store was empty. It blinks a one-line box with the same cycle
     * as drawGameStart, and select goes to the main menu.
     */
    private void drawSplash() {
        int width;
        textSprite.measureText(getString(3));
        width = SpriteFont.maxLineWidth;

        if (textSprite == null) {
            loadMenuAssets();
        }
        if (titleSprite == null) {
            loadTitleAssets();
        }
        // A full draw happens only when redraw is set. runLoadingSteps sets it before choosing
        // this state.
        if (redraw) {
            stateTimer = 0;
            redraw = false;
        }
        if (stateTimer == 0) {
            this.screenGraphics.setClip(0, 0, 128, 160);
            drawBackdrop();

            backdropSprite.drawGlyphFrames(this.screenGraphics, 0, 64, 0, 0, 0, 0);
            this.titleSprite.drawGlyphFrames(this.screenGraphics, 0, 64, 50, 0, 0, 0);
            this.textSprite.paletteIndex = 1;
            this.textSprite.drawMultiline(this.screenGraphics, getString(23), 64, 98, 3);

        }
        if (stateTimer == 1) {
            this.screenGraphics.setClip(64 - (width >> 1) - 2 - 1, 130, width + 4 + 2, SpriteFont.textHeight + 4 + 2);
            drawBackdrop();
        }
        if (stateTimer == 5) {
            this.screenGraphics.setClip(64 - (width >> 1) - 2 - 1, 130, width + 4 + 2, SpriteFont.textHeight + 4 + 2);
            this.screenGraphics.setColor(0xFFDB0606);
            this.screenGraphics.fillRect(64 - (width >> 1) - 2, 131, width + 4, SpriteFont.textHeight + 6);
            this.screenGraphics.setColor(0xFFFFFFFF);
            this.screenGraphics.drawRect(64 - (width >> 1) - 2 - 1, 130, width + 4 + 1, SpriteFont.textHeight + 4 + 1);
            this.textSprite.paletteIndex = 0;
            this.textSprite.drawText(this.screenGraphics, getString(3), 64, 133, 17);
        }

        if (stateTimer >= 9) {
            stateTimer = 0;
        }
        stateTimer++;
        // Codes 5 and 7 and the digit '5' all leave the splash the same way.
        if ((pressedKeys & 0x14020) != 0) {
            state = 2;
            redraw = true;
        }
    }

    /**
     * Redraws the whole screen every frame. Code 6 chooses sound off, code 7 chooses sound on, and
     * both then start the loading steps from step 0.
     */
    private void drawSoundChoice() {
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 0, 128, 160);
        this.textSprite.paletteIndex = 1;
        this.textSprite.drawText(this.screenGraphics, getString(1), 64, 80, 17);
        this.textSprite.paletteIndex = 1;
        this.textSprite.drawText(this.screenGraphics, getString(28), 2, 158, 36);

        this.textSprite.drawText(this.screenGraphics, getString(27), 126, 158, 40);
        // pressedKeys has at most one bit set, so only one of these branches can run in a frame.
        if ((this.pressedKeys & (0x8000)) != 0) // sound off
        {
            cMIDlet.soundEnabled = false;
            elapsedTime = 0;
            state = 5;
            stateTimer = 0;
        }
        if ((this.pressedKeys & (0x10000)) != 0) // sound on
        {
            cMIDlet.soundEnabled = true;
            elapsedTime = 0;
            state = 5;
            stateTimer = 0;
        }
    }

    /**
     * About screen, drawn once per redraw. The version comes from the MIDlet-Version attribute.
     * Code 6 goes back.
     */
    private void drawAboutScreen() {
        if (redraw) {
            this.screenGraphics.setColor(0xFFB6902A);
            this.screenGraphics.setClip(0, 0, 128, 160);
            this.screenGraphics.fillRect(0, 0, 128, 160);
            this.textSprite.paletteIndex = 1;
            this.textSprite.drawText(this.screenGraphics, getString(5), 64, 50, 3);
            this.textSprite.drawText(this.screenGraphics, getString(9), 64, 80, 3);
            // getAppProperty returns the value from the application descriptor or manifest.
            this.textSprite.drawText(this.screenGraphics, (getString(10) + " " + cMIDlet.instance.getAppProperty("MIDlet-Version")), 64, 110, 3);
            this.textSprite.paletteIndex = 1;
            this.textSprite.drawText(this.screenGraphics, getString(29), 2, 158, 36);
            redraw = false;
        }
        // previousState is still 2 or 3 here, since the three-item overlay opened this screen.
        if ((this.pressedKeys & (0x8000)) != 0) {
            redraw = true;
            stateTimer = 0;
            state = previousState;
        }
    }

    /**
     * Draws the gradient, a thin bar outline and the loading text. The bar fills 82 pixels over
     * progress 0 to 7.
     */
    private void drawProgressBar(int progress) {
        if (redraw) {
            this.screenGraphics.setClip(0, 0, 128, 160);
            redraw = false;
        }
        // Values above 7 are capped, so the fill never runs past the outline.
        if (progress > 7) {
            progress = 7;
        }

        //Draw background
        drawGradient();

        this.screenGraphics.setColor(0xFF0052DE);
        this.screenGraphics.drawRect(22, 87, 84, 2);
        this.screenGraphics.setColor(0xFFFFFFFF);
        // Integer math: progress 3 gives 82*3/7 = 35, a line from x 23 to 58. Progress 6 gives 70.
        this.screenGraphics.drawLine(23, 88, 23 + (82 * progress / 7), 88);

        //Text
        if (this.textSprite != null) {
            this.textSprite.paletteIndex = 1;
            this.textSprite.drawMultiline(this.screenGraphics, getString(15), 64, 73, 3);
        }
    }
    /**
     * One loading step per frame, chosen by stateTimer and ended at step 10. The screen is drawn
     * before the step runs, so each step's result shows on the next frame.
     */
    private void runLoadingSteps() {
        // Nothing is drawn until step 2 has built loadingBackdrop.
        if (this.loadingBackdrop != null) {
            this.screenGraphics.setColor(0xff000000);
            this.screenGraphics.fillRect(0, 0, 128, 12);
            this.screenGraphics.fillRect(0, 148, 128, 12);

            this.loadingBackdrop.drawGlyphFrames(this.screenGraphics, 0, 64, 80, 0, 0, 0);
            this.loadingBackdrop.drawGlyphFrames(this.screenGraphics, 1, 64, 80, 0, 0, 0);

            if (this.textSprite != null) {
                this.textSprite.paletteIndex = 1;
                this.textSprite.drawText(this.screenGraphics, getString(11), 64, 125, 17);
                this.screenGraphics.setColor(0xFF005CFE);
                this.screenGraphics.fillRect(41, 135, 46, 5);
                this.screenGraphics.setColor(0xffffffff);
                // Fill width is 46*stateTimer/11. Example: stateTimer 3 gives 12, and stateTimer
                // 10 gives 41.
                this.screenGraphics.fillRect(42, 136, 46 * stateTimer / 11, 3);
            }
        }
        // The post-increment means case n runs while stateTimer becomes n + 1. Case 10 sets it
        // back to 0.
        switch (stateTimer++) {
            case 0:
                loadResourceFile("/d2", true);
                break;
            case 1:
                for (int i = 0; i < 1; ++i) {
                    // The stream wraps the pack's own array. That array stays reachable through
                    // the stream after step 7 clears resourceData.
                    midiStreams[i] = new ByteArrayInputStream(readResource(3 + i, false));
                }
                break;
            case 2:
                this.loadingBackdrop = new SpriteFont();
                this.loadingBackdrop.loadData(readResource(0, false), 0);
                break;
            case 3:
                this.panelSprite = new SpriteFont();
                this.panelSprite.loadData(readResource(1, false), 0);
                break;
            case 4:
                this.frameSprite = new SpriteFont();
                this.frameSprite.loadData(readResource(2, false), 0);
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                // Drops the /d2 pack. Any /d2 entries a sprite still needs must already have been
                // loaded in steps 2 to 4.
                this.closeResourceStream();
                break;
            case 8:
                System.gc();
                break;
            case 9:
                break;
            case 10:
                redraw = true;
                try {
                    RecordStore rs;
                    // An empty store means a first run: one dummy record is added and the splash
                    // is shown. Any later run finds a record and goes straight to the main menu.
                    if ((rs = RecordStore.openRecordStore("DemoPack", true)).getNumRecords() > 0) {
                        state = 2;
                    } else {
                        state = 8;
                        rs.addRecord(new byte[1], 0, 1);
                    }
                    rs.closeRecordStore();
                } catch (Exception e) {
                    System.out.println("Exception with recordstore: " + e);
                }
                // If the record store throws, state stays 5 and this reset makes the next frame
                // start again from step 0, reloading /d2.
                stateTimer = 0;
                upRepeat = 0;
                downRepeat = 0;
        }
    }

    /**
     * Does nothing when no sound is playing. The player is stopped, then deallocated, then
     * closed.
     */
    private void stopSound(int index) {
        // Every caller here passes currentSound, so the guard and index refer to the same slot.
        if (currentSound < 0) {
            return;
        }
        try {
            if (players[index].getState() == Player.STARTED) {
                players[index].stop();
            }
            if (players[index].getState() == Player.PREFETCHED) {
                players[index].deallocate();
            }
            // Cleared before close, so even if close throws, no sound stays marked as playing.
            this.currentSound = -1;
            this.players[index].close();
            this.players[index] = null;
        } catch (Exception e) {
            System.out.println("Stop Sound Exception" + e);
        }
    }

    /**
     * Does nothing when sound is off. Otherwise it stops the current sound, then builds a new MIDI
     * player from the stored bytes for each play.
     */
    private void playSound(int index) {
        if (!cMIDlet.soundEnabled) {
            return;
        }
        try {
            stopSound(currentSound);
            // reset() rewinds the ByteArrayInputStream to its start, which lets the same bytes
            // feed a new player on every call.
            this.midiStreams[index].reset();
            this.players[index] = Manager.createPlayer(this.midiStreams[index], "audio/midi");
            this.players[index].realize();
            this.players[index].prefetch();
            ((VolumeControl) this.players[index].getControl("VolumeControl")).setLevel(100);
            this.players[index].start();
            currentSound = index;
        } catch (Exception e) {
            System.out.println("NR=" + index + "EXCEPTION " + e);
        }
    }

    /**
     * Shows progress 0 to 5 over six frames. The frame that draws 5 moves to state 7, where
     * runMenuAction draws progress 6.
     */
    private void updateLoading() {
        this.drawProgressBar(stateTimer++);
        if (this.stateTimer > 5) {
            this.state = 7;
        }
    }

    /**
     * Calls the start method for the selected entry. Nothing here changes state, so this runs on
     * every frame for as long as the canvas keeps painting in state 7.
     */
    private void runMenuAction() {
        this.drawProgressBar(this.stateTimer);
        // Entries 0 to 2 start their games. Entry 3 ends the loop and opens the shop URL.
        switch (this.selectedIndex) {
            case 0:
                this.midlet.startMidletGame();
                break;
            case 1:
                this.midlet.startCcGame();
                break;
            case 2:
                this.midlet.startGloftGame();
                break;
            case 3:
                this.finished = true;
                this.midlet.openShopUrl(this.selectedIndex);
        }
    }
}
