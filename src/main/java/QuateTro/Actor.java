/*
 * Holds one drawable element: either a sprite-sheet animation or a procedurally drawn widget
 * chosen by kind. Actors live in three static singly linked lists (actorTable slots), each kept in
 * ascending layer order by push/sortAdd and unlinked by pop/remove. Each painting pass walks the
 * slots in order. Given a Graphics, it computes a per-kind value and dispatches through doPaint;
 * given null, it advances animation counters. Resources are acquired from Game, loaded, read as
 * bytes and then released. The static tables are shared by every actor, and releaseLists nulls
 * them until resetLists rebuilds them.
 */
package QuateTro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Actor {
    /**
     * Per shade index, filled by loadShadeTable from the odd-numbered words of that shade's record
     * in resource 52; stays null until that shade is loaded.
     */
    static int[][] colorTables = new int[10][];
    /**
     * Per shade index, filled by loadShadeTable from the even-numbered words of the record.
     * drawCueStick passes the entry for the current player's shade to Game.drawStripedLine, so
     * that shade must be loaded before the stick is drawn.
     */
    static int[][] shadeTable = new int[10][];
    static int boardIndicatorPrev = 255;
    /**
     * Heads of the three draw lists, indexed by slot 0..2; remove scans all three, while contains
     * and sortAdd look at one slot only.
     */
    static Actor[] actorTable = new Actor[3];
    SpriteSheet sheet;
    /**
     * Link to the following actor in the same slot list; null at the tail and after remove unlinks
     * the actor.
     */
    private Actor next;
    /**
     * Sort key within a slot list. Lower layers come first and are therefore painted first,
     * underneath.
     */
    int layer;
    int slot;
    Image[] frames;
    /**
     * Selects the doPaint branch: -1 draws nothing, listed numbers pick a widget, and anything
     * else paints a sheet sequence. loadAnim sets it to the sheet index.
     */
    int kind;
    int x;
    int y;
    /**
     * Bit 1 mirrors parts horizontally and bit 2 vertically in paint.
     */
    byte flags;
    /**
     * Current frame within the mode's sequence list for sheet actors; widgets reuse it as a width,
     * a number, a colour index or a highlight switch.
     */
    short frame;
    /**
     * For sheet actors, a pending mode that updateAnim switches to on its next call; -1 means
     * none. Widgets reuse it as a colour or a text option.
     */
    int id = -1;
    /**
     * Counts update calls since the last frame change; compared against frameDelay.
     */
    byte frameTicks;
    byte frameDelay = 1;
    /**
     * Row of the sheet's blocks table being played; widgets reuse it as a labelTable index, a
     * height or a sub-style.
     */
    int mode;
    /**
     * For sheet actors, true loops the animation and false holds its last frame; several widgets
     * treat it as a highlight or blink switch.
     */
    boolean instant = true;
    /**
     * Set when a local actor needs drawing in the next active pass; painting clears it once drawn.
     */
    boolean marked;
    /**
     * Local actors are drawn only in active passes and skipped in the others.
     */
    boolean local;

    Actor() {

    }

    /**
     * Loads the sheet and image with no palette and loadMode 0, so frames holds the single cached
     * image, and releases the resources at once.
     */
    Actor(int sheetId, int imageId) {
        this.loadAnim(sheetId, imageId, -1, true, 0);
    }

    /**
     * Forwards to loadAnim; instant here controls whether the resources are released, not the
     * animation loop flag.
     */
    Actor(int sheetId, int imageId, int paletteId, int action, boolean instant, int loadMode) {
        this.loadAnim(sheetId, imageId, paletteId, instant, loadMode);
    }

    /**
     * -99 means keep the current value for kind, frame, mode, id, layer and slot, while x, y and
     * local are always overwritten. Example: setupAnim(-99, 10, 20, 0, -99, -99, 2, -99, false)
     * keeps kind, mode, id and slot, and sets frame 0 and layer 2.
     */
    final void setupAnim(int kind, int x, int y, int frame, int mode, int id, int layer, int slot, boolean local) {
        if (kind != -99) {
            this.kind = (short) kind;
        }
        this.x = x;
        this.y = y;
        if (frame != -99) {
            this.frame = (short) frame;
        }
        if (mode != -99) {
            this.mode = mode;
        }
        if (id != -99) {
            this.id = id;
        }
        if (layer != -99) {
            this.layer = layer;
        }
        if (slot != -99) {
            this.slot = slot;
        }
        this.local = local;
    }

    /**
     * Every id other than -1 is acquired before the single loadResources call, so all of them are
     * resident when getBytes runs. sheetId is then read without a -1 check, so callers must supply
     * a real sheet.
     */
    private void loadAnim(int sheetId, int imageId, int paletteId, boolean instantLoad, int loadMode) {
        if (sheetId != -1) {
            Game.acquireResource(sheetId);
        }
        if (imageId != -1) {
            Game.acquireResource(imageId);
        }
        if (paletteId != -1) {
            Game.acquireResource(paletteId);
        }
        // Must come after the acquires and before any getBytes below.
        Game.loadResources(-1);

        this.sheet = SpriteSheet.getSheet(Game.getBytes(sheetId));
        // kind takes the sheet index, which sends doPaint to its default branch unless setupAnim
        // later overrides kind.
        this.kind = this.sheet.sheetIndex;
        
        if (imageId != -1) {
            // A nonzero loadMode decodes from raw bytes, because the transformed copies need the
            // data itself rather than a cached Image.
            if (loadMode != 0) {
                byte[] imageData = Game.getBytes(imageId);
                
                if (paletteId != -1) {
                    Game.embedPayload(imageData, Game.getBytes(paletteId));
                }
                
                // frames 1..3 are transformed variants of the same image data
                this.frames = new Image[4];
                this.frames[0] = Image.createImage(imageData, 0, imageData.length);
                
                // Each bit of loadMode adds one transformed copy: bit 1 fills frames[1], bit 2
                // frames[2], and both bits together or bit 8 fill frames[3]. mirrorPng mutates
                // imageData in place, so the extra shifts below first undo or combine earlier ones
                // before each image is decoded.
                if ((loadMode & 1) != 0) {
                    Game.mirrorPng(imageData, 1);
                    this.frames[1] = Image.createImage(imageData, 0, imageData.length);
                }
                
                if ((loadMode & 2) != 0) {
                    if ((loadMode & 1) != 0) {
                        Game.mirrorPng(imageData, 1);
                    }
                    Game.mirrorPng(imageData, 2);
                    this.frames[2] = Image.createImage(imageData, 0, imageData.length);
                }
                
                // Worked cases: loadMode 3 applies shift 1 (frames[1]), undoes it and applies 2
                // (frames[2]), then reapplies 1 so frames[3] has both. loadMode 8 applies 1 then 2
                // here. loadMode 9 already carries shift 1, so only 2 is added.
                if ((loadMode & 3) == 3 || (loadMode & 8) != 0) {
                    if ((loadMode & 2) != 0) {
                        Game.mirrorPng(imageData, 1);
                    } else {
                        if ((loadMode & 1) == 0) {
                            Game.mirrorPng(imageData, 1);
                        }
                        Game.mirrorPng(imageData, 2);
                    }
                    this.frames[3] = Image.createImage(imageData, 0, imageData.length);
                }
            } else if (paletteId != -1) {
                byte[] imageData = Game.getBytes(imageId);
                Game.embedPayload(imageData, Game.getBytes(paletteId));
                
                this.frames = new Image[1];
                this.frames[0] = Image.createImage(imageData, 0, imageData.length);
            } else {
                this.frames = new Image[1];
                this.frames[0] = Game.getImage(imageId);
            }
        }

        // Releases happen in the reverse order of acquisition, followed by one loadResources call
        // to apply them.
        if (instantLoad) {
            if (paletteId != -1) {
                Game.releaseResource(paletteId);
            }
            
            if (imageId != -1) {
                Game.releaseResource(imageId);
            }
            
            if (sheetId != -1) {
                Game.releaseResource(sheetId);
            }
            
            Game.loadResources(-1);
        }
    }

    /**
     * A pending id takes priority: it becomes the mode and restarts at frame 0 without waiting for
     * the delay. Otherwise the frame advances once frameTicks reaches frameDelay. Example: with
     * frameDelay 3, the frame steps on every third call. Past the sequence's frame count, it wraps
     * to 0 if instant is set, or else stays on the last frame.
     */
    private void updateAnim() {
        this.frameTicks++;
        
        if (this.id != -1) {
            this.mode = this.id;
            this.frame = 0;
            this.frameTicks = 0;
            this.id = -1;
        } else if (this.frameTicks >= this.frameDelay) {
            this.frameTicks = 0;
            this.frame++;
            
            // blocks[mode][0] is the number of frames in the mode; blocks[mode][1 + frame] names
            // the sequence shown on that frame.
            if (this.frame >= (SpriteSheet.cache[this.sheet.sheetIndex].blocks[this.mode][0] & 0xff)) {
                if (this.instant) {
                    this.frame = 0;
                } else {
                    this.frame--;
                }
            }
        }
        
        // sequenceInfo holds two bytes per sequence: the low 7 bits of the even byte give the
        // delay read here, and the odd byte gives the part count used by paint. The delay is
        // refreshed for the frame now showing.
        this.frameDelay = (byte) (SpriteSheet.cache[this.sheet.sheetIndex].sequenceInfo[
            (SpriteSheet.cache[this.sheet.sheetIndex].blocks[this.mode][1 + this.frame] & 0xff) << 1] & 0x7F);
    }

    /**
     * Starts the mode at once and sets it to loop. frameDelay keeps its old value until the next
     * updateAnim refreshes it.
     */
    final void playAnim(int mode) {
        this.mode = (short) mode;
        this.frame = 0;
        this.frameTicks = 0;
        this.id = -1;
        this.instant = true;
    }

    final void setPos(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /**
     * Valid indices depend on the loadMode used: 0 always exists, and 1..3 are null unless their
     * bits were set.
     */
    final Image getFrame(int frame) {
        return this.frames[frame];
    }

    /**
     * Creates a one-entry array only when none exists; an existing array keeps its other entries
     * and only entry 0 is replaced.
     */
    final void setImage(Image image) {
        if (this.frames == null) {
            this.frames = new Image[1];
        }
        this.frames[0] = image;
    }

    /**
     * Checks only the list for this.slot, not the other two.
     */
    final boolean inSlot() {
        return contains(this, this.slot);
    }

    /**
     * Does nothing if the actor is already in this.slot's list.
     */
    final void push() {
        sortAdd(this, this.slot);
    }

    /**
     * Returns the slot the actor was found in, or -1 if it was in no list.
     */
    final int pop() {
        return remove(this);
    }

    /**
     * Example: setFlags(true, (byte) 1) turns on horizontal mirroring, and setFlags(false, (byte)
     * 3) clears both mirror bits.
     */
    final void setFlags(boolean enabled, byte bits) {
        if (enabled) {
            this.flags = (byte) (this.flags | bits);
        } else {
            this.flags = (byte) (this.flags & (~bits));
        }
    }

    /**
     * The actor must be unlinked before its layer changes so that push reinserts it at the right
     * sorted place; it goes into this.slot, which need not be the slot pop found.
     */
    final void setLayer(int layer) {
        pop();
        this.layer = layer;
        push();
    }

    /**
     * True while on the last frame. With instant false, the frame is held there, so this stays
     * true until the mode changes.
     */
    final boolean animEnded() {
        return this.frame == (SpriteSheet.cache[this.sheet.sheetIndex].blocks[this.mode][0] & 0xff) - 1;
    }

    /**
     * Draws a shaded ball: a base disc, then two smaller, lighter discs offset toward the
     * top-left. Colours above 8 get a base disc in ballColors[0] with a 4-pixel band of their own
     * colour across the middle. col must be a valid index into Game.ballColors.
     */
    static void drawSphereButton(Graphics g, int col, int x, int y, int size) {
        g.setClip(x, y, size, size);
        // a quarter of the inverse colour, added once or twice for the highlight rings
        int delta = 0xffffff - Game.ballColors[col];
        // Each channel is masked back to its own byte after the shift, so no bits leak into the
        // channel below. Example: 0x404040 gives an inverse of 0xBFBFBF and a delta of 0x2F2F2F,
        // so the rings are 0x6F6F6F and 0x9E9E9E, and no channel can pass 0xFF.
        delta = 0xff0000 & (delta & 0xff0000) >> 2 | 0xff00 & (delta & 0xff00) >> 2 | 0xff & (delta & 0xff) >> 2;
        
        if (col > 8) {
            g.setColor(Game.ballColors[0]);
        } else {
            g.setColor(Game.ballColors[col]);
        }
        g.fillArc(x, y, size, size, 0, 360);
        
        if (col > 8) {
            // Clip is narrowed to a 4-pixel band centred vertically, so only that strip of the
            // second disc shows.
            g.setClip(x, y + (size >> 1) - 2, size, 4);
            g.setColor(Game.ballColors[col]);
            g.fillArc(x, y, size, size, 0, 360);
        }
        
        g.setColor(Game.ballColors[col] + delta);
        g.fillArc(x + 1, y + 1, size - 4, size - 4, 0, 360);
        g.setColor(Game.ballColors[col] + (delta << 1));
        g.fillArc(x + 2, y + 2, size - 7, size - 7, 0, 360);
    }

    /**
     * In instant mode, the actor marks itself so that every active pass redraws it, then draws a
     * pulsing red ring with the frame number. Otherwise it draws a 10-pixel ball of colour frame.
     */
    private void drawCircle(int x, int y, Graphics g) {
        g.setClip(x, y, 10, 11);
        
        if (this.instant) {
            this.marked = true;
            // 16711680 is 0xFF0000. The scale runs 255, 239, … down to 15 as the low four bits of
            // frameIndex go from 0 to 15, then jumps back, so the ring fades over every 16 frames.
            int color = Game.scaleColor(16711680,
                255 - (Game.frameIndex & 0xF) * 16);
            g.setClip(0, 0, 128, 160);
            g.setColor(color);
            g.drawArc(x - 1, y - 1, 11, 11, 0, 360);
            Game.drawCentered(g, Integer.toString(this.frame), x + 4, y + 1, 0);
        } else {
            drawSphereButton(g, this.frame, x, y, 10);
        }
    }

    /**
     * Blacks out rows 0..41 and 118..159 of the 128x160 screen, leaving a band from row 42 to row
     * 117.
     */
    private static void drawVignette(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, 42);
        g.fillRect(0, 118, 128, 42);
    }

    /**
     * Mode 0 grows the bubble with step: the switch falls through, so step 0 draws only the
     * smallest dot, 1 adds the middle dot, and 2 or 3 add the large cloud. Modes 1 and 2 draw the
     * full bubble with animated dots or image 17 inside it.
     */
    private void drawThoughtBubble(int step, int x, int y, Graphics g) {
        g.setColor(0x00FFFFFF);
        g.setClip(0, 0, 128, 160);
        
        if (this.mode == 0) {
            switch (step) {
                case 2:
                case 3:
                    g.fillArc(x - 40, y - 46, 30, 26, 0, 360);
                case 1:
                    g.fillArc(x - 21, y - 20, 7, 6, 0, 360);
                case 0:
                    g.fillArc(x - 12, y - 12, 5, 3, 0, 360);
                    break;
                default:
                    break;
            }
        } else if (this.mode == 1) {
            g.setColor(0x00FFFFFF);
            g.fillArc(x - 40, y - 46, 30, 26, 0, 360);
            g.fillArc(x - 21, y - 20, 7, 6, 0, 360);
            g.fillArc(x - 12, y - 12, 5, 3, 0, 360);
            g.setColor(0);
            
            // step % 3 of 0, 1 or 2 draws 1, 2 or 3 dots, 5 pixels apart.
            for (int i = 0; i <= step % 3; i++) {
                g.fillArc(x - 32 + i * 5, y - 31, 4, 4, 0, 360);
            }
        } else if (this.mode == 2) {
            g.setColor(0x00FFFFFF);
            g.fillArc(x - 40, y - 46, 30, 26, 0, 360);
            g.fillArc(x - 21, y - 20, 7, 6, 0, 360);
            g.fillArc(x - 12, y - 12, 5, 3, 0, 360);
            g.setColor(16777215);
            g.drawImage(Game.getImage(17), x - 30, y - 41, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clips image 41 so only its bottom level pixels of the 96-pixel height show. Example: level
     * 48 gives hidden 48, so the clip starts at y + 48 and is 48 pixels tall.
     */
    private static void drawPowerBar(int level, int x, int y, Graphics g) {
        int hidden = 96 - level;
        g.setClip(x, y + hidden, 6, 96 - hidden);
        g.drawImage(Game.getImage(41), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a 75-pixel line from (x, y) in the direction angle + 128, using the current player's
     * striped shade. One or two 1-pixel offset copies are added to thicken it. cosFixed and
     * sinFixed results are shifted right by 14, so they are 14-bit fixed point, and y is
     * subtracted because screen y grows downward.
     */
    private static void drawCueStick(int angle, int x, int y, Graphics g) {
        if (Game.aimHidden) {
            return;
        }

        // offsets of the thickening lines drawn beside the main line
        int dx = 0;
        int dy = 0;
        int dx2 = 0;
        int dy2 = 0;
        int doubled = 0;

        // Each angle band picks the offset for the extra line; the doubled bands also add a second
        // offset line. Angles below 10 or above 245 get a single copy one pixel lower.
        if (angle >= 10 && angle <= 245) {
            if (angle < 52) {
                doubled = 1;
                dx = 1;
                dy = 1;
                dx2 = 1;
            } else if (angle < 74) {
                dx = 1;
            } else if (angle < 117) {
                doubled = 1;
                dx = 1;
                dy = -1;
                dy2 = -1;
            } else if (angle < 138) {
                dy = -1;
            } else if (angle < 181) {
                doubled = 1;
                dx = -1;
                dy = -1;
                dx2 = -1;
            } else if (angle < 202) {
                dx = -1;
            } else {
                doubled = 1;
                dx = -1;
                dy = 1;
                dy2 = 1;
            }
        } else {
            dy = 1;
        }

        int side = 0;

        // Angles 1..127, and exactly 0 or 128, use the offsets as given; all other angles use them
        // negated.
        if (angle > 0 && angle < 128) {
            side = 1;
        } else if (angle == 0 || angle == 128) {
            side = 2;
        }

        int turned = angle + 128;
        int endX = x + (Game.cosFixed(turned) * 75 >> 14);
        int endY = y - (Game.sinFixed(turned) * 75 >> 14);

        g.setClip(0, 0, 128, 160);
        if (side == 1) {
            Game.drawStripedLine(g, x + dx, y + dy,
                endX + dx, endY + dy,
                shadeTable[Game.playerShades[Game.currentPlayer]], true);
            
            if (doubled != 0) {
                Game.drawStripedLine(g, x + dx2, y + dy2,
                    endX + dx2, endY + dy2,
                    shadeTable[Game.playerShades[Game.currentPlayer]], true);
            }
        } else if (side == 2) {
            Game.drawStripedLine(g, x + dx, y + dy,
                endX + dx, endY + dy,
                shadeTable[Game.playerShades[Game.currentPlayer]], true);
            
            if (doubled != 0) {
                Game.drawStripedLine(g, x + dx2, y + dy2,
                    endX + dx2, endY + dy2,
                    shadeTable[Game.playerShades[Game.currentPlayer]], true);
            }
        } else {
            Game.drawStripedLine(g, x - dx, y - dy,
                endX - dx, endY - dy,
                shadeTable[Game.playerShades[Game.currentPlayer]], true);
            
            if (doubled != 0) {
                Game.drawStripedLine(g, x - dx2, y - dy2,
                    endX - dx2, endY - dy2,
                    shadeTable[Game.playerShades[Game.currentPlayer]], true);
            }
        }

        // The main line is drawn last so it lies over the offset copies.
        Game.drawStripedLine(g, x, y,
            endX, endY,
            shadeTable[Game.playerShades[Game.currentPlayer]], true);
    }

    /**
     * Draws a small white, downward-pointing triangle with a black outline in the bottom-right
     * corner, its tip on the last screen row.
     */
    private static void drawTurnMarker(Graphics g) {
        g.setColor(0x00FFFFFF);
        g.setClip(0, 0, 128, 160);
        g.fillTriangle(120, 159, 115, 154, 125, 154);
        g.setColor(0);
        g.drawLine(120, 159, 115, 154);
        g.drawLine(115, 154, 125, 154);
        g.drawLine(125, 154, 120, 159);
    }

    /**
     * Nothing is drawn when the labelTable entry for mode is null or empty. The text "select" is
     * replaced by the turn marker. Otherwise id 1 chooses wrapped text, and frame is passed
     * through to the text routine.
     */
    private void drawLabel(int x, int y, Graphics g) {
        String label = "";
        
        if (Game.labelTable[this.mode] == null || 
            Game.labelTable[this.mode].length() <= 0) {
            return;
        }
        
        label += Game.labelTable[this.mode];
        
        if (label.equals("select")) {
            drawTurnMarker(g);
        } else {
            if (this.id == 1) {
                Game.drawWrappedText(g, label, x, y, this.frame);
            } else {
                Game.drawText(g, label, x, y, this.frame);
            }
        }
    }

    /**
     * Skips null or empty entries and otherwise passes frame, id and 3 through to
     * Game.drawTextLines.
     */
    private void drawTitle(int x, int y, Graphics g) {
        if (Game.labelTable[this.mode] != null && 
            Game.labelTable[this.mode].length() > 0) {
            Game.drawTextLines(g, Game.labelTable[this.mode], x, y,
                this.frame, this.id, 3);
        }
    }

    private static void drawSpinSelector(int x, int y, Graphics g) {
        g.setClip(0, 0, 128, 160);
        Game.drawSpinPanel(g, x, y);
    }

    /**
     * frame is used as the panel width and mode as its height, and the clip matches the panel.
     */
    private void drawHandRect(int x, int y, Graphics g) {
        g.setClip(x, y, this.frame, this.mode);
        Game.drawPanel(g, x, y, this.frame, this.mode, 0);
    }

    /**
     * frame and mode give the clip size. instant draws a full-width (128) plain panel at row y;
     * otherwise a rounded panel is drawn at x with 16777215 (0xFFFFFF) as its colour argument.
     */
    private void drawBoardRect(int x, int y, Graphics g) {
        g.setClip(x, y, this.frame, this.mode);
        
        if (this.instant) {
            Game.drawPanel(g, 0, y, 128, this.mode, 0);
        } else {
            Game.drawRoundPanel(g, x, y, this.frame, this.mode, 16777215, 0);
        }
    }

    /**
     * id holds the box's fill colour. With frame 1, the cursor colour switches between blue and
     * red each time bit 2 of frameIndex changes, which is every 4 frames. instant adds a white
     * mark inside the box.
     */
    private void drawCheckbox(Graphics g) {
        g.setClip(this.x, this.y - 1, 12, 8);
        g.setColor(this.id);
        g.fillRect(this.x, this.y - 1, 11, 7);
        g.setColor(0x333399);
        g.drawRect(this.x, this.y - 1, 11, 7);
        
        if (this.frame == 1) {
            g.setColor((Game.frameIndex & 4) != 0 ? 0x333399 : 0xFF0000);
        }
        
        drawSelectionCursor(g, this.x, this.y - 1);
        
        if (this.instant) {
            g.setClip(0, 0, 128, 160);
            g.setColor(0x00FFFFFF);
            g.fillRect(this.x + 3, this.y + 2, 6, 4);
            g.drawArc(this.x + 4, this.y, 3, 2, 0, 360);
        }
    }

    /**
     * Draws two small arrowheads in the current colour, centred on row y + 3: one pointing left
     * just before x, and one pointing right just after an 11-pixel box starting at x.
     */
    private static void drawSelectionCursor(Graphics g, int x, int y) {
        g.setClip(x - 5 - 2, 3 + y - 2, x - 7, 3 + y);
        g.drawLine(x - 5, 3 + y - 2, x - 5, 3 + y + 2);
        g.drawLine(x - 5 - 1, 3 + y - 1, x - 6, 3 + y + 1);
        g.drawLine(x - 5 - 2, 3 + y, x - 7, 3 + y);
        g.setClip(x + 11 + 5, 3 + y - 2, x + 11 + 7, 3 + y);
        g.drawLine(x + 11 + 5, 3 + y - 2, x + 11 + 5, 3 + y + 2);
        g.drawLine(x + 11 + 6, 3 + y - 1, x + 11 + 6, 3 + y + 1);
        g.drawLine(x + 11 + 7, 3 + y, x + 11 + 7, 3 + y);
    }

    /**
     * Runs only while Game.viewActive. It resets Physics and aims the cue ball's probe before
     * drawScene simulates the guide, and the instant flag decides whether the guide is actually
     * drawn.
     */
    private void drawAimPreview(Graphics g) {
        if (Game.viewActive) {
            Physics.reset();
            Game.aimActor(Game.cueBall.probe, true);
            this.mode = 1;
            drawScene(g, this.instant);
        }
    }

    /**
     * Fills an 11-pixel band across the full width from y - 3, with lines along its top and bottom
     * edges in lineColor.
     */
    final void drawSelected(Graphics g, int fillColor, int lineColor) {
        g.setClip(0, this.y - 4, 128, 12);
        g.setColor(fillColor);
        g.fillRect(0, this.y - 3, 128, 11);
        g.setColor(lineColor);
        g.drawLine(0, this.y - 3, 128, this.y - 3);
        g.drawLine(0, this.y + 7, 128, this.y + 7);
    }

    /**
     * The cursor colour switches between blue and red every 4 frames while instant is set, and
     * stays blue otherwise.
     */
    private void drawToggle(Graphics g, int val) {
        drawLabel(this.x, this.y, g);
        
        if (this.instant) {
            if ((Game.frameIndex & 4) != 0) {
                g.setColor(0x333399);
            } else {
                g.setColor(0xFF0000);
            }
        } else {
            g.setColor(0x333399);
        }
        
        drawSelectionCursor(g, this.x - 5, this.y - 1);
    }

    /**
     * Draws sequence seq as a set of parts. The odd byte of sequenceInfo gives the part count, and
     * sequenceFrames[seq] stores four entries per part: x offset, y offset, frame and flip bits.
     * Each part's flip bits are XORed with the actor's mirror flags.
     */
    final void paint(int seq, int baseX, int baseY, Graphics g) {
        int partCount = SpriteSheet.cache[this.sheet.sheetIndex].sequenceInfo[(seq << 1) + 1] & 0xFF;
        
        for (int i = 0; i < partCount; i++) {
            int x = SpriteSheet.cache[this.sheet.sheetIndex].sequenceFrames[seq][(i << 2) + 0];
            int y = SpriteSheet.cache[this.sheet.sheetIndex].sequenceFrames[seq][(i << 2) + 1];
            int frame = SpriteSheet.cache[this.sheet.sheetIndex].sequenceFrames[seq][(i << 2) + 2] & 0xFF;
            int partFlip = SpriteSheet.cache[this.sheet.sheetIndex].sequenceFrames[seq][(i << 2) + 3];
            
            int flip = 0;
            int xr = 0;
            int yr = 0;
            
            // mirror the part when the actor is flipped, toggling the part's own flip bits
            if ((this.flags & 1) != 0) {
                // A mirrored part sits at baseX - x - width. Example: baseX 50, x 4 and width 10
                // put the unmirrored part at 54 and the mirrored part at 36, so it reaches back to
                // 46, the same distance from baseX on the other side.
                xr = baseX - x - (SpriteSheet.cache[this.sheet.sheetIndex].frameInfo[frame * 3 + 1] & 0xFF);
                if ((partFlip & 1) == 0) {
                    flip |= 1;
                }
            } else {
                xr = baseX + x;
                if ((partFlip & 1) != 0) {
                    flip |= 1;
                }
            }
            
            if ((this.flags & 2) != 0) {
                // Same reflection about baseY, using entry 2 of the frame's frameInfo record as
                // the height.
                yr = baseY - y - (SpriteSheet.cache[this.sheet.sheetIndex].frameInfo[frame * 3 + 2] & 0xFF);
                if ((partFlip & 2) == 0) {
                    flip |= 2;
                }
            } else {
                yr = baseY + y;
                if ((partFlip & 2) != 0) {
                    flip |= 2;
                }
            }
            
            this.sheet.drawFrame(this, frame, xr, yr, flip, g);
        }
    }

    /**
     * val's meaning depends on kind: an aim angle for 24, bar pixels for 27, the bubble step for
     * 77, and otherwise the sequence to paint. Kinds with their own drawing ignore it.
     */
    private void doPaint(int val, Graphics g) {
        switch (this.kind) {
        case -1:
            return;
        case 24:
            drawCueStick(val, this.x, this.y, g);
            break;
        case 27:
            drawPowerBar(val, this.x, this.y, g);
            break;
        case 39:
            drawLabel(this.x, this.y, g);
            break;
        case 41:
            drawSelected(g, 0x444466, 0x9999CC);
            break;
        case 43:
            drawSpinSelector(this.x, this.y, g);
            break;
        case 55:
            drawBoardRect(this.x, this.y, g);
            break;
        case 60:
            drawHandRect(this.x, this.y, g);
            break;
        case 61:
            drawCircle(this.x, this.y, g);
            break;
        case 77:
            drawThoughtBubble(val, this.x, this.y, g);
            break;
        case 78:
            drawVignette(g);
            break;
        case 79:
            drawTitle(this.x, this.y, g);
            break;
        case 81:
            drawCheckbox(g);
            break;
        case 82:
            // Draws image 16 twice, once clipped to the 15-pixel strip just above Game.clipRect
            // and once to the 15-pixel strip just below it.
            g.setClip(Game.clipRect[0], Game.clipRect[1] - 15, 
                Game.clipRect[2], 15);
            g.drawImage(Game.getImage(16), 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(Game.clipRect[0], 
                Game.clipRect[1] + Game.clipRect[3], 
                Game.clipRect[2], 15);
            g.drawImage(Game.getImage(16), 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
        case 83:
            drawAimPreview(g);
            break;
        case 89:
            Game.drawRing(g, this.frame);
            break;
        case 90:
            drawToggle(g, val);
            break;
        default:
            paint(val, this.x, this.y, g);
            break;
        }
    }

    /**
     * Identity comparison along one slot's list; null is never found.
     */
    private static boolean contains(Actor actor, int slot) {
        if (actor == null) {
            return false;
        }
        
        for (Actor p = actorTable[slot]; p != null; p = p.next) {
            if (actor == p) {
                return true;
            }
        }
        
        return false;
    }

    // inserts into the slot's list, kept in ascending layer order
    private static void sortAdd(Actor actor, int slot) {
        if (actor == null) {
            return;
        }
        
        // An actor already in this list is left in place, so pushing it twice cannot create a
        // cycle.
        for (Actor p = actorTable[slot]; p != null; p = p.next) {
            if (actor == p) {
                return;
            }
        }

        // Local actors are marked on insertion so that the next active pass draws them.
        if (actor.local) {
            actor.marked = true;
        }
        
        if (actorTable[slot] == null) {
            actor.next = null;
            actorTable[slot] = actor;
            return;
        }

        // With a single element, the new actor goes after the head only if its layer is strictly
        // greater; an equal layer goes in front.
        if (actorTable[slot].next == null) {
            if (actor.layer > actorTable[slot].layer) {
                actorTable[slot].next = actor;
                actor.next = null;
            } else {
                actor.next = actorTable[slot];
                actorTable[slot] = actor;
            }
            return;
        }

        // Inserts before the first successor whose layer is >= the new one, so the new actor lands
        // ahead of actors with an equal layer. Example: layers 1, 3, 3, 5 plus a new 3 gives 1,
        // 3(new), 3, 3, 5.
        if (actor.layer > actorTable[slot].layer) {
            Actor p = actorTable[slot];
            Actor after;
            
            while ((after = p.next) != null) {
                if (actor.layer <= after.layer) {
                    p.next = actor;
                    actor.next = after;
                    return;
                }
                p = after;
            }
            
            p.next = actor;
            actor.next = null;
        } else {
            actor.next = actorTable[slot];
            actorTable[slot] = actor;
        }
    }

    /**
     * Checks slots 0, 1 and 2 in order and unlinks the first match, clearing its next link and
     * returning that slot.
     */
    private static int remove(Actor actor) {
        Actor p;
        
        for (int slot = 0; slot < 3; slot++) {
            p = actorTable[slot];
            
            if (p == actor) {
                actorTable[slot] = actorTable[slot].next;
                actor.next = null;
                return slot;
            }
            
            while (p != null) {
                if (p.next == actor) {
                    p.next = actor.next;
                    actor.next = null;
                    return slot;
                }
                p = p.next;
            }
        }
        return -1;
    }

    /**
     * With a Graphics it draws every listed actor, otherwise it only advances animations. active
     * selects local actors only, and then only those marked since the last pass unless the
     * background was redrawn; the mark is cleared as it is drawn.
     */
    static void painting(Graphics g, boolean active) {
        int slot;
        int value;
        
        // Popups are drawn first, so the listed actors paint over them.
        drawPopups(g, active);

        // Slots are walked in order, so actors in slot 2 paint over those in slots 0 and 1.
        for (slot = 0; slot < 3; slot++) {
            Actor q = actorTable[slot];
            
            while (q != null) {
                boolean ok = true;
                
                if (active) {
                    if (q.local) {
                        if (g != null) {
                            if (Game.backgroundRedrawn || q.marked) {
                                q.marked = false;
                            } else {
                                ok = false;
                            }
                        }
                    } else {
                        ok = false;
                    }
                } else if (q.local) {
                    ok = false;
                }
                
                if (ok) {
                    if (g != null) {
                        // Kinds in the first group draw from their own fields and get value 0;
                        // sheet-animated kinds get the sequence for their current frame.
                        value = 0;
                        
                        switch (q.kind) {
                        case -1:
                        case 16:
                        case 39:
                        case 41:
                        case 43:
                        case 55:
                        case 60:
                        case 61:
                        case 78:
                        case 79:
                        case 81:
                        case 82:
                        case 83:
                        case 84:
                        case 89:
                        case 90:
                            break;
                        case 24:
                            value = Game.arcTangent2(Game.aimDirection[1],
                                Game.aimDirection[0]);
                            break;
                        case 27:
                            // powerLevel is 14-bit fixed point; 16384 maps to a full 96-pixel bar.
                            value = Game.powerLevel * 96 >> 14;
                            break;
                        case 77:
                            // Post-increment, so each painted thought bubble advances the shared
                            // step counter.
                            value = Game.bubbleStep++;
                            break;
                        default:
                            // Reads the sequence number stored for the current frame of the
                            // current mode.
                            value = SpriteSheet.cache[q.sheet.sheetIndex].blocks[q.mode][1 + q.frame] & 0xFF;
                            break;
                        }
                        
                        q.doPaint(value, g);
                    } else {
                        // Only kinds that fall to the default branch advance their animation; kind
                        // 27 copies the bar height into frame, and all other widgets are left
                        // untouched.
                        switch (q.kind) {
                        case -1:
                        case 16:
                        case 24:
                        case 39:
                        case 41:
                        case 43:
                        case 55:
                        case 60:
                        case 61:
                        case 77:
                        case 78:
                        case 79:
                        case 81:
                        case 82:
                        case 83:
                        case 84:
                        case 89:
                        case 90:
                            break;
                        case 27:
                            q.frame = (short) (Game.powerLevel * 96 >> 14);
                            break;
                        default:
                            q.updateAnim();
                            break;
                        }
                    }
                }
                
                q = q.next;
            }
        }
    }

    /**
     * Runs only with a Graphics and a non-empty slot 1. It walks slot 0 for actors on layers 1 and
     * 2, filtering them like painting but without clearing marked. Each one gets a 5-pixel dot in
     * selectColor. Pocket positions are 14-bit fixed point with y negated. Any pocket within 11
     * pixels on both axes is drawn as a black disc clipped to the dot's box, covering the dot
     * where they overlap.
     */
    private static void drawPopups(Graphics g, boolean enabled) {
        if (g != null && actorTable != null && actorTable[1] != null) {
            
            for (Actor p = actorTable[0]; p != null; p = p.next) {
                if (p.layer != 1 && p.layer != 2) {
                    continue;
                }
                
                boolean ok = true;
                
                if (enabled) {
                    if (p.local) {
                        if (Game.backgroundRedrawn || p.marked) {
                            ok = true;
                        } else {
                            ok = false;
                        }
                    } else {
                        ok = false;
                    }
                } else if (p.local) {
                    ok = false;
                }
                
                if (ok) {
                    g.setClip(Game.baseX + 11, Game.baseY + 10, 
                        Game.baseX + 68, Game.baseY + 140);
                    
                    g.clipRect(12 + Game.baseX, 
                        11, 67, 138);
                    
                    g.setColor(Game.selectColor);
                    g.fillArc(p.x - 1, p.y - 1, 5, 5, 0, 360);
                    
                    for (int i = 0; i < 6; i++) {
                        if (Math.abs(p.x - (Game.baseX + 
                                (Game.pockets[i].x >> 14))) >= 11 || 
                            Math.abs(p.y - (Game.baseY + (-Game.pockets[i].y >> 14))) >= 11) {
                            continue;
                        }
                        
                        g.setClip(p.x - 1, p.y - 1, 5, 5);
                        g.setColor(0);
                        g.fillArc(Game.baseX + 
                                (Game.pockets[i].x >> 14) - 6 + 1, 
                            Game.baseY + ((-Game.pockets[i].y >> 14) - 6) + 1, 
                            12, 12, 0, 360);
                    }
                }
            }
        }
    }

    /**
     * Draws the image on the back buffer at baseX - 37 and its mirror at baseX + 91, both aligned
     * at baseY.
     */
    static void splash() {
        Game.backGraphics.setClip(0, 0, 128, 160);
        
        // Release first so the following acquire reloads resource 12 fresh; the second image is
        // the same data after mirrorPng, drawn on the far side.
        Game.releaseResource(12);
        Game.loadResources(-1);
        Game.acquireResource(12);
        Game.loadResources(-1);
        
        byte[] data = Game.getBytes(12);
        Image image = Image.createImage(data, 0, data.length);
        Game.mirrorPng(data, 1);
        Image mirrored = Image.createImage(data, 0, data.length);
        
        Game.backGraphics.drawImage(image, Game.baseX - 37, 
            Game.baseY, Graphics.TOP | Graphics.LEFT);
        Game.backGraphics.drawImage(mirrored, Game.baseX + 91, 
            Game.baseY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears the probe's spin and the collision count before a preview run. A moving probe is set
     * to 1228800, which is 75 << 14, i.e. speed 75 in 14-bit fixed point.
     */
    private static void resetCounters() {
        Game.collisionCount = 0;
        Game.cueBall.probe.spinX = 0;
        Game.cueBall.probe.spinY = 0;
        Game.setVector(Game.cueBall.probe.spinAxis, 0, 0);
        Game.cueBall.probe.spin = 0;
        
        if (Game.cueBall.probe.speed != 0) {
            Game.cueBall.probe.speed = 1228800;
        }
    }

    private static void drawScene(Graphics g, boolean enabled) {
        int i;
        
        if (Game.aimHidden) {
            return;
        }

        // The costly step simulation runs only when a refresh is requested, and the loop stops
        // after the first step that reports a contact.
        if (Game.guideDirty) {
            int contacts = 0;
            // 1000 is the step budget handed to stepBodies. A negative result restores the budget
            // and keeps looping while Physics.busy is set.
            i = 1000;
            Game.showDeflection = false;
            
            resetCounters();
            g.setClip(0, 0, 128, 160);
            Physics.busy = 1;
            
            while (Physics.busy != 0 && contacts < 1) {
                Physics.busy = 0;
                
                i = Physics.stepBodies(Physics.bodies, i, true);
                
                if (i >= 0) {
                    // Contact type 1 records the struck body and its position projected 10
                    // velocity steps ahead, in pixels with y negated.
                    if (Physics.contact.type == 1) {
                        Game.guideTarget = Physics.target;
                        Game.targetGuideX = (Game.guideTarget.x + 
                                Game.guideTarget.velocity[0] * 10) >> 14;
                        Game.targetGuideY = -(Game.guideTarget.y + 
                                Game.guideTarget.velocity[1] * 10) >> 14;
                    } else {
                        Game.guideTarget = null;
                    }

                    // Both branches count the contact, so the loop ends after the first contact;
                    // types 1, 8 and 16 also enable the deflection lines.
                    if (Physics.contact.type != 1 && Physics.contact.type != 8 && 
                        Physics.contact.type != 16) {
                        contacts++;
                    } else {
                        Game.showDeflection = true;
                        contacts++;
                    }
                } else {
                    i = 1000;
                }
            }
            
            Game.guideDirty = false;
            // The guide point is where the probe stopped, converted from 14-bit fixed point to
            // pixels with y flipped.
            Game.guideX = Game.cueBall.probe.x >> 14;
            Game.guideY = -Game.cueBall.probe.y >> 14;
            
            // Above 16384 (speed 1.0), the cue guide is projected 10 steps along the probe's
            // velocity; otherwise it sits on the guide point.
            if (Game.cueBall.probe.speed > 16384) {
                Game.cueGuideX = (Game.cueBall.probe.x + 
                        Game.cueBall.probe.velocity[0] * 10) >> 14;
                Game.cueGuideY = -(Game.cueBall.probe.y + 
                        Game.cueBall.probe.velocity[1] * 10) >> 14;
            } else {
                Game.cueGuideX = Game.guideX;
                Game.cueGuideY = Game.guideY;
            }
        }
        if (enabled) {
            g.setClip(0, 0, 128, 160);
            int markerX = Game.guideX - 2 + Game.baseX;
            int markerY = Game.guideY - 2 + Game.baseY - 1;

            // The marker is moved one pixel lower when the contact was with another body.
            if (Physics.contact.type == 1) {
                markerY++;
            }

            g.setColor(Game.ballColors[0]);
            g.drawLine(Game.cueBall.sprite.x, Game.cueBall.sprite.y, 
                Game.guideX + Game.baseX, 
                Game.guideY + Game.baseY + 1);

            if (Game.showDeflection) {
                g.setColor(Game.ballColors[0]);
                g.drawLine(Game.cueGuideX + Game.baseX,
                    Game.cueGuideY + Game.baseY, 
                    Game.guideX + Game.baseX,
                    Game.guideY + Game.baseY);
                
                if (Game.guideTarget != null) {
                    // i is reused here as the target's typeId: 8 or below draws a solid line in
                    // that ball's colour, and above 8 draws a line striped in 3-pixel runs with
                    // ballColors[0].
                    if ((i = Game.guideTarget.typeId) <= 8 && enabled) {
                        g.setColor(Game.ballColors[i]);
                        g.drawLine(Game.targetGuideX + Game.baseX, 
                            Game.targetGuideY + Game.baseY,
                            Game.guideTarget.sprite.x, 
                            Game.guideTarget.sprite.y);
                    } else if (enabled) {
                        int[] col = {3, Game.ballColors[0], 3, Game.ballColors[i]};
                        Game.drawStripedLine(g, 
                            Game.targetGuideX + Game.baseX, 
                            Game.targetGuideY + Game.baseY,
                            Game.guideTarget.sprite.x, 
                            Game.guideTarget.sprite.y, col, false);
                    }
                }

                g.setClip(0, 0, 128, 160);
                // The table colour is read from tableColors at byte offset colorIndex * 4.
                g.setColor(Game.readInt(Game.tableColors, 
                    Game.colorIndex << 2));
                g.fillArc(markerX + 1, markerY + 2, Game.markerSize - 1, 
                    Game.markerSize - 1, 0, 360);
                g.setColor(0x00FFFFFF);
                g.drawArc(markerX, markerY + 1, Game.markerSize, 
                    Game.markerSize, 0, 360);
            }
        }
        
        // Runs on every call that passes the aimHidden check, even when the guide was not
        // recomputed.
        Game.cueBall.probe.speed = 0;
    }

    /**
     * Builds the two 10-entry tables for a shade once; later calls return early. Resource 52 is
     * loaded once and kept in Game.shadeBytes. Each shade takes 24 bytes, or six 4-byte words:
     * example shade 2 reads offsets 48..71. shadeTable gets words 0, 2 and 4, and colorTables gets
     * words 1, 3 and 5, with the same fixed 1, 47, 1, 25, 1 entries between them.
     */
    static void loadShadeTable(int shade) {
        if (shadeTable[shade] != null && colorTables[shade] != null) {
            return;
        }
        
        if (Game.shadeBytes == null) {
            Game.acquireResource(52);
            Game.loadResources(-1);
            Game.shadeBytes = Game.getBytes(52);
        }
        
        int off = shade * 24;
        int[] col = new int[6];
        
        for (int j = 0; j < 6; j++) {
            col[j] = Game.readInt(Game.shadeBytes, off);
            off += 4;
        }
        
        shadeTable[shade] = new int[10];
        colorTables[shade] = new int[10];
        shadeTable[shade][0] = 1;
        colorTables[shade][0] = 1;
        shadeTable[shade][1] = col[4];
        colorTables[shade][1] = col[5];
        shadeTable[shade][2] = 47;
        colorTables[shade][2] = 47;
        shadeTable[shade][3] = col[0];
        colorTables[shade][3] = col[1];
        shadeTable[shade][4] = 1;
        colorTables[shade][4] = 1;
        shadeTable[shade][5] = col[4];
        colorTables[shade][5] = col[5];
        shadeTable[shade][6] = 25;
        colorTables[shade][6] = 25;
        shadeTable[shade][7] = col[2];
        colorTables[shade][7] = col[3];
        shadeTable[shade][8] = 1;
        colorTables[shade][8] = 1;
        shadeTable[shade][9] = col[4];
        colorTables[shade][9] = col[5];
    }

    /**
     * Resets all static state; releaseLists nulls it, so no actor may be pushed or painted between
     * releaseLists and the next resetLists.
     */
    static void resetLists() {
        colorTables = new int[10][];
        shadeTable = new int[10][];
        boardIndicatorPrev = 255;
        actorTable = new Actor[3];
    }

    static void releaseLists() {
        colorTables = null;
        shadeTable = null;
        actorTable = null;
    }
}
