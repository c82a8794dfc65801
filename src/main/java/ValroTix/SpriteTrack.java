/*
 * Plays sprite item animations for one owning Sprite in 15 slots. Each slot holds an item id, its
 * current row, the ticks spent on that row and a draw offset. start fills slot 0, sets count to 1
 * and activates the track. advance runs once per tick, moving rows forward by the owner's frame
 * delays and clearing slots that run out of rows. draw renders each live slot through the owner.
 */
package ValroTix;

/**
 * Tracks animated sprite items and their draw offsets.
 *
 */
public final class SpriteTrack {
    int[] bounds;

    public boolean active;
    public int[] itemIds;
    public int count;
    public int[] rows;
    public int[] rowTicks;
    public int[][] offsets;
    Sprite owner;

    SpriteTrack(Sprite sprite) {
        bounds = new int[4];

        itemIds = new int[15];
        rows = new int[15];
        rowTicks = new int[15];
        offsets = new int[15][2];
        owner = sprite;

        for (int i = 0; i < 15; i++) {
            itemIds[i] = -1;
            rows[i] = 0;
            rowTicks[i] = 0;
            offsets[i] = new int[2];
            offsets[i][0] = 0;
            offsets[i][1] = 0;
        }
        active = false;
    }

    /**
     * The offset is the given position plus the displacement stored at bytes 2 and 3 of the item's
     * first five-byte frame-table row.
     */
    final void start( int itemId, int[] position ) {
        itemIds[0] = itemId;
        rows[0] = 0;
        int index = (owner.itemBase[itemIds[0]] + rows[0]) * 5;
        offsets[0][0] = position[0] + owner.frameTable[index + 2];
        offsets[0][1] = position[1] + owner.frameTable[index + 3];
        rowTicks[0] = 0;
        count = 1;
        computeBounds();
        active = true;
    }

    final void advance() {
        if (owner != null && active) {
            int finished = 0;
            for (int i = 0; i < count; i++) {
                rowTicks[i]++;
                if (itemIds[i] != -1) {
                    // A row moves on once its tick count reaches the owner's delay; with a delay
                    // of 3, the row changes on every third call.
                    if (owner.frameDelay(itemIds[i], rows[i]) <= rowTicks[i]) {
                        rows[i]++;
                        rowTicks[i] = 0;
                    }
                    if (rows[i] < owner.frameCount(itemIds[i]))
					{ }
                    else {
                        // Past the last row the slot is reset to -1 and counted as finished; once
                        // every slot below count is finished, the track goes inactive.
                        rows[i] = 0;
                        itemIds[i] = -1;
                        rowTicks[i] = 0;
                        offsets[i][0] = 0;
                        offsets[i][1] = 0;
                        finished++;
                    }
                }
                else
                	finished++;
            }
            if (finished == count) {
                active = false;
            }
        }
    }

    final void draw(int x, int y) {
        if (owner != null && active) {
            for (int i = 0; i < count; i++) {
            	/* skip slots whose item has finished */
                if (itemIds[i] != -1) {
                    // The x position is passed through the owner's drawX field before each
                    // drawItem call, while y is passed as an argument.
                    owner.drawX = x;
                    owner.drawItem(itemIds[i], rows[i], offsets[i][0], offsets[i][1], y, 0, 0);
                }
            }
        }
    }

    /**
     * Byte 0 of the frame row selects a four-byte cell: signed x and y, then unsigned width and
     * height. Each pass overwrites bounds, so after the loop it holds the rectangle of the last
     * slot below count.
     */
    final void computeBounds() {
        for (int i = 0; i < count; i++) {
            int index = (owner.itemBase[itemIds[i]] + rows[i]) * 5;
            int cells = owner.frameTable[index] << 2;
            bounds[0] = owner.cellData[cells] + offsets[i][0];
            bounds[1] = owner.cellData[cells + 1] + offsets[i][1];
            bounds[2] = owner.cellData[cells + 2] & 0xff;
            bounds[3] = owner.cellData[cells + 3] & 0xff;
        }
    }
}
