package RenviTor;

import javax.microedition.lcdui.Graphics;

final class AnimationPlayer
{

    FrameData data = null; // loaded frame data
    boolean unmirrored = true; // render: false mirrors the frame horizontally
    int spriteIndex; // render: sprite ID
    int layer; // play: sprite image index
    int frameWidth; // resetFrame: current piece width
    int frameHeight; // resetFrame: current piece height
    int drawX; // render: world-space draw X
    int drawY; // render: world-space draw Y
    int anchor; // render: draw anchor
    int seqIndex; // play/setSequence: current sequence index
    int tickCount; // setSequence/render: entries advanced in current seq
    int seqPos; // play/render: current sequence entry position
    int seqEnd; // setSequence: sequence end offset
    int pieceStart; // play: frame piece range start
    int pieceEnd; // play: frame piece range end
    int frameIndex; // render: frame entry index of current piece
    int frameRef; // play/render: current frame entry index
    int pieceCursor; // play/render: piece loop cursor
    int elapsed; // render: ticks elapsed in frame
    int holdTicks; // play/render: ticks to hold frame (-1 = hold until forced)
    int flags; // render: frame render flags (bit 0 = flipH, bit 1 = flipV)
    int rotation; // render: rect orientation transform index
    boolean advanceNow = false; // render: force advance to next sequence entry
    Graphics graphics;

    // set/switch to a new sequence within the animation data
    final void setSequence(int sequenceIndex)
    {
        this.seqIndex = sequenceIndex;
        this.seqPos = this.data.blockOffsets[this.seqIndex] & 0xffff;
        this.tickCount = 0;
        this.seqEnd = this.data.blockOffsets[this.seqIndex + 1] & 0xffff;
        this.updateFrame();
    }

    // read current sequence entry: frame ref, hold count, handles a jump entry (0x1FFF = jump)
    private void updateFrame()
    {
        // Low 13 bits of the first two bytes give the frame ref; the top three bits of byte 1 hold
        // render flags.
        this.frameRef = (this.data.seqData[this.seqPos * 5] & 0xff | (this.data.seqData[this.seqPos * 5 + 1] & 0xff) << 8) & 0x1fff;
        if (this.frameRef == 0x1fff)
        {
            // A jump entry restarts at the block base plus byte 2; the target is read once, so a
            // jump pointing to another jump yields frame ref 0x1fff.
            this.seqPos = (this.data.blockOffsets[this.seqIndex] & 0xffff) + (this.data.seqData[this.seqPos * 5 + 2] & 0xff);
            this.frameRef = (this.data.seqData[this.seqPos * 5] & 0xff | (this.data.seqData[this.seqPos * 5 + 1] & 0xff) << 8) & 0x1fff;
        }
        this.elapsed = 0;
        this.pieceStart = this.data.offsets[this.frameRef] & 0xffff;
        this.pieceEnd = this.data.offsets[this.frameRef + 1] & 0xffff;
        this.holdTicks = this.data.seqData[this.seqPos * 5 + 2] & 0xff;
        // Zero hold means hold until advanceNow forces a step.
        if (this.holdTicks == 0)
        {
            this.holdTicks = -1;
        }
    }

    // wrap the offset by the remaining span and jump to it within the sequence
    private int skipTo(int amount)
    {
        // Span is measured from the current position, not the block start, yet the result is
        // applied from the block start. A zero span loops forever when amount is non-negative.
        int span = this.seqEnd - this.seqPos;
        while (amount >= span)
        {
            amount -= span;
        }
        this.seqPos = (this.data.blockOffsets[this.seqIndex] & 0xffff) + amount;
        this.updateFrame();
        return amount;
    }

    // sequence entries left until the end of the sequence
    final int remainingFrames()
    {
        return this.seqEnd - this.seqPos;
    }

    /**
     * Positions at offset from the sequence start and caches the first piece's width and height;
     * the frame must have at least one piece.
     */
    final void resetFrame(int offset)
    {
        this.seqPos = (this.data.blockOffsets[this.seqIndex] & 0xffff) + offset;
        this.updateFrame();
        this.pieceCursor = this.pieceStart;
        this.frameIndex = (this.data.rects[this.pieceCursor * 4] & 0xff | (this.data.rects[this.pieceCursor * 4 + 1] & 0xff) << 8) & 0x1fff;
        this.frameWidth = this.data.entries[this.frameIndex * 6 + 3] & 0xff;
        this.frameHeight = this.data.entries[this.frameIndex * 6 + 4] & 0xff;
    }

    // render all pieces of current frame, then tick and advance the sequence
    final void render(int x, int y, Graphics g)
    {
        this.pieceCursor = this.pieceStart;
        while (this.pieceCursor < this.pieceEnd)
        {
            this.frameIndex = (this.data.rects[this.pieceCursor * 4] & 0xff | (this.data.rects[this.pieceCursor * 4 + 1] & 0xff) << 8) & 0x1fff;
            // Flags come from the sequence entry, so every piece of the frame shares them.
            this.flags = (this.data.seqData[this.seqPos * 5 + 1] & 0xff) >> 5;
            this.rotation = (this.data.rects[this.pieceCursor * 4 + 1] & 0xff) >> 5;
            // Offsets are signed bytes, so pieces can sit left of or above the anchor.
            this.drawX = this.data.seqData[this.seqPos * 5 + 3] + this.data.rects[this.pieceCursor * 4 + 2];
            this.drawY = this.data.seqData[this.seqPos * 5 + 4] + this.data.rects[this.pieceCursor * 4 + 3];
            if (!this.unmirrored)
            {
                // When mirrored the horizontal flip bit is inverted.
                this.flags = (this.flags & 1) == 0 ? this.flags | 1 : this.flags & ~1;
            }
            if ((this.flags & 2) != 0)
            {
                // Flipping negates the offset around the anchor and toggles the matching rotation
                // bit, so image and position flip together.
                this.drawY *= -1;
                this.rotation = (this.rotation & 2) != 0 ? this.rotation & ~2 : this.rotation | 2;
            }
            if ((this.flags & 1) != 0)
            {
                this.drawX *= -1;
                this.rotation = (this.rotation & 1) != 0 ? this.rotation & ~1 : this.rotation | 1;
            }
            this.drawX += x;
            this.drawY += y;
            // Only entries with the high bit set are drawn; others are skipped.
            if ((this.data.entries[this.frameIndex * 6] & 0xff & 0x80) != 0)
            {
                this.anchor = this.data.entries[this.frameIndex * 6] & 0xff & 0x7f;
                this.spriteIndex = this.layer;
                // Overwrites the value computed above: the anchor follows the flips applied, as the
                // offsets were negated around it (20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT).
                this.anchor = ((this.flags & 1) != 0 ? Graphics.RIGHT : Graphics.LEFT) | ((this.flags & 2) != 0 ? Graphics.BOTTOM : Graphics.TOP);
                g.drawRegion(GameData.images[this.spriteIndex], this.data.entries[this.frameIndex * 6 + 1] & 0xff, this.data.entries[this.frameIndex * 6 + 2] & 0xff, this.data.entries[this.frameIndex * 6 + 3] & 0xff, this.data.entries[this.frameIndex * 6 + 4] & 0xff, GameData.transforms[this.rotation], this.drawX, this.drawY, this.anchor);
            }
            this.pieceCursor++;
        }
        this.elapsed++;
        if (this.advanceNow || this.holdTicks != -1)
        {
            // Advances once elapsed exceeds half the hold, e.g. hold 5 advances on the third
            // render.
            if (this.advanceNow || this.elapsed > this.holdTicks / 2)
            {
                this.seqPos++;
                this.tickCount++;
                if (this.seqPos < this.seqEnd)
                {
                    this.updateFrame();
                }
                else
                {
                    // At the end the position stays on the last entry, so the animation freezes
                    // there instead of looping.
                    this.seqPos--;
                }
            }
            // The forced advance lasts for one step only.
            this.advanceNow = false;
        }
    }

    // initialize animation playback on given data, skip into the sequence and draw one frame
    final int play(int x, int y, FrameData frameData, int layer, int sequenceIndex, int skip)
    {
        this.graphics = GameData.useBackBuffer ? GameData.backBuffer : GameData.frontBuffer;
        // Forces the first render to step one entry past the skipped position.
        this.advanceNow = true;
        this.data = frameData;
        this.layer = layer;
        this.setSequence(sequenceIndex);
        // Returns the skip after wrapping by the span.
        int skipped = this.skipTo(skip);
        this.render(x, y, this.graphics);
        return skipped;
    }
}
