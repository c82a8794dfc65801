/*
 * Loads one resource from a pak file through ccMIDlet's static stream, reading five sections in a
 * fixed order: frame entries, piece rects, piece offsets, sequence entries and sequence block
 * offsets. Counts are stored low byte first. The offset and block tables are stored as one-byte
 * lengths and rebuilt as running totals with n + 1 slots, so range i runs from t[i] up to t[i +
 * 1]. loadData returns true only when every section has been read, and the resource is closed on
 * every path.
 */
package RenviTor;

final class FrameData
{

    short entryCount; // frame entries: 6 bytes each
    byte[] entries = null;
    short rectCount; // piece rects: 4 bytes each
    byte[] rects = null;
    short offsetCount; // sub-entry offset table
    short[] offsets = null;
    short seqCount; // sequence entries: 5 bytes each
    byte[] seqData = null;
    short blockCount; // sequence block offsets
    short[] blockOffsets = null;

    final boolean loadData(String pakPath, int resourceIndex)
    {
        ccMIDlet.openResourceFile(pakPath);
        ccMIDlet.seekResource(resourceIndex);
        try
        {
            // The count is stored low byte first, and the & 0xffff masks below treat it as
            // unsigned.
            entryCount = (short) (ccMIDlet.resourceStream.read() | ccMIDlet.resourceStream.read() << 8);
            entries = new byte[(entryCount & 0xffff) * 6];
            // Short data returns false; callers must treat the object as unusable.
            if (ccMIDlet.readFully(entries, 0, (entryCount & 0xffff) * 6) != (entryCount & 0xffff) * 6)
            {
                return false;
            }
            rectCount = (short) (ccMIDlet.resourceStream.read() | ccMIDlet.resourceStream.read() << 8);
            rects = new byte[(rectCount & 0xffff) * 4];
            if (ccMIDlet.readFully(rects, 0, (rectCount & 0xffff) * 4) != (rectCount & 0xffff) * 4)
            {
                return false;
            }
            offsetCount = (short) (ccMIDlet.resourceStream.read() | ccMIDlet.resourceStream.read() << 8);
            offsets = new short[(offsetCount & 0xffff) + 1];
            offsets[0] = 0;
            for (int i = 1; i < (offsetCount & 0xffff) + 1; i++)
            {
                // Example: stored lengths 3 and 2 give offsets 0, 3, 5, so entry 0 covers pieces 0
                // to 2 and entry 1 covers pieces 3 to 4.
                offsets[i] = (short) ((offsets[i - 1] & 0xffff) + (ccMIDlet.resourceStream.read() & 0xff));
            }
            seqCount = (short) (ccMIDlet.resourceStream.read() | ccMIDlet.resourceStream.read() << 8);
            seqData = new byte[(seqCount & 0xffff) * 5];
            if (ccMIDlet.readFully(seqData, 0, (seqCount & 0xffff) * 5) != (seqCount & 0xffff) * 5)
            {
                return false;
            }
            this.blockCount = (short) (ccMIDlet.resourceStream.read() & 0xff | (ccMIDlet.resourceStream.read() & 0xff) << 8);
            blockOffsets = new short[(this.blockCount & 0xffff) + 1];
            blockOffsets[0] = 0;
            for (int i = 1; i < (this.blockCount & 0xffff) + 1; i++)
            {
                // Built the same way as offsets; AnimationPlayer uses slots i and i + 1 as the
                // start and end of sequence i.
                blockOffsets[i] = (short) ((blockOffsets[i - 1] & 0xffff) + (ccMIDlet.resourceStream.read() & 0xff));
            }
            System.gc();
            return true;
        }
        catch (Exception err)
        {
            // Any exception, including an array index error from bad data, reports failure.
            return false;
        }
        finally
        {
            ccMIDlet.closeResource();
        }
    }
}
