/*
 * Static support routines for the game: starting and tearing down the game thread, fixed-point
 * trig and square-root lookups loaded from a packed math resource, effect playback through
 * javax.microedition.media players, reading entries out of packed resource files, building
 * single-frame images, saving settings and scores to a record store, and drawing the step-by-step
 * results screen. Packed files are read in a fixed order: openResourceFile caches the entry table,
 * seekResource opens a fresh stream at one entry, the caller reads, and closeResource ends it.
 * That order matters because every reader shares the one static resourceStream. Sound calls need
 * resetSound first, which allocates the twelve sample slots. Angles use 256 units per full turn.
 */
package RenviTor;

import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ccMIDlet {
   
    /**
     * Set by the constructor and cleared by destroyMidlet.
     */
    static ccMIDlet instance = null;
    public static cMIDlet midlet;

    
    /**
     * Set by startGame and cleared by destroyMidlet; while it is non-null, startGame does nothing.
     */
    static GameData game = null;
    
    /**
     * Header length of the open pack: 2 count bytes plus 4 per entry. Example: 3 entries make 14.
     */
    static int headerSize;
    /**
     * Shown on the results screen's bonus row, each worth 50.
     */
    static int bonusCount = 0;
    
    /**
     * Records this object and the host MIDlet in the static fields. Everything else here is
     * static, so a second construction simply replaces both references.
     */
    public ccMIDlet(cMIDlet midlet)
    {
        instance = this;    
        this.midlet = midlet;
    }
    
    // set once the results screen has paused before the totals
    static boolean scoreDelayShown = false;
    
    /**
     * Output of interpolatePoint; read both right after the call, because the next call overwrites
     * them.
     */
    public static int interpX;public static int interpY; // interp point
    
    // sound player
    static byte[][] soundData;
    static      Player songPlayer;
    
    /**
     * Stream left open by seekResource at an entry's first byte; closeResource closes and clears
     * it, so each seek needs one matching close.
     */
    static InputStream resourceStream;
    /**
     * Path whose header table is currently loaded; openResourceFile compares it by reference.
     */
    static String resourcePath;
    
    /**
     * Slot of the last requested effect, -1 after resetSound.
     */
    private static int currentSound;
    /**
     * Priority of that effect; in playSound a smaller number takes precedence.
     */
    private static int currentPriority;
    static boolean soundPaused;
    
    /**
     * Entry count read from the pack header.
     */
    static int resourceCount;
    /**
     * Offset of each entry, measured from the end of the header.
     */
    static int[] resourceOffsets;
    static int[] resourceSizes; // actual resource sizes
    
    /**
     * Creates, initialises and starts the game thread only when none exists. init runs on the
     * caller's thread before the thread starts, so GameData is set up before its run loop begins.
     * After destroyMidlet clears game, the next call builds a new one.
     */
    public static void startGame(){
        if(game == null)
        {
        game = new GameData();
        game.init();
        new Thread(game).start();
        }
    }

   /**
    * Drops the game and the static instance, then hands control to the host MIDlet with the splash
    * flag. midlet is cleared only after restartOrExit returns, so that call still has a target.
    */
   public static void destroyMidlet(boolean showSplash){

        try {
            game = null;
        } catch (Exception ex) {
            System.out.println("notifyDestroyed error");
            ex.printStackTrace();
        }
        ccMIDlet.instance = null;
        System.gc();
        midlet.restartOrExit(showSplash);
        midlet = null;
        System.gc();
    }
    
    
    /**
     * Fills the four lookup tables from entries 0 to 3 of the math pack and seeds random. Each
     * entry is read as 257 little-endian 4-byte ints through seekResource and closeResource.
     * Returns false if any step throws, in which case the tables may be only partly filled.
     */
    static boolean loadMathTables()
    {
        try
        {
            openResourceFile("/RenviTor/MATH.pak");
            
            // read sin table
            seekResource(0);
            sinTable = new int[257];
            // Shifting left 6 and then arithmetically right 8 divides by 4 and keeps the sign, for
            // values within about ±33 million. Example: a stored 65536 becomes 16384. The cos and
            // tan reads below use the same scaling.
            for(int i = 0; i < 257; i += 1)
                sinTable[i] = ((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8) | ((resourceStream.read() & 0xff) << 16) | ((resourceStream.read() & 0xff) << 24)) << 6 >> 8;
            closeResource(); // close temp resourcestream
            
            // read cos table
            seekResource(1);
            cosTable = new int[257];
            for(int i = 0; i < 257; i += 1)
                cosTable[i] = ((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8) | ((resourceStream.read() & 0xff) << 16) | ((resourceStream.read() & 0xff) << 24)) << 6 >> 8;
            closeResource(); // close temp resourcestream
            
            // read tan table
            seekResource(2);
            tanTable = new int[257];
            for(int i = 0; i < 257; i += 1)
                tanTable[i] = ((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8) | ((resourceStream.read() & 0xff) << 16) | ((resourceStream.read() & 0xff) << 24)) << 6 >> 8;
            closeResource(); // close temp resourcestream
            
            // read square root table
            seekResource(3);
            sqrtTable = new int[257];
            // Only 256 of the 257 entries are read and they are not rescaled, unlike the trig
            // tables; entry 256 stays 0.
            for(int i = 0; i < 256; i += 1)
                sqrtTable[i] = ((resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8) | ((resourceStream.read() & 0xff) << 16) | ((resourceStream.read() & 0xff) << 24));
            closeResource(); // close temp resourcestream
            
            // Seeded from the clock so each run differs; randomRange reads this field, so
            // loadMathTables must run before it.
            random = new Random(System.currentTimeMillis());
        }
        catch(Exception ex)
        {
            return false;
        }
        
        System.gc(); // garbage pick up

        return true;
    }
    
    /**
     * Squared length without the root, ready for sqrtLookup. Components up to 32767 each stay
     * within int, since 2 · 32767² is 2,147,352,578.
     */
    static int squareSum(int A, int B)
    {
        return (A*A)+(B*B);
    }

    /**
     * Returns a value from min up to max - 1 by taking a non-negative nextInt modulo the span;
     * equal bounds return that value. Example: min 3 and max 7 give 3 + r % 4, so 3 to 6.
     */
    static int randomRange(int min, int max)
    {
        // get a random value between min and max
        // considering min is less than max
        
        if(max != min)
	{
            int r;
            if((r = random.nextInt()) < 0)
                r *= -1;

            return min + (r % (max - min));
        }
        
        return max; // or min		
    }

    /**
     * Masking with 0xff wraps any angle into one turn: -1 reads entry 255 and 320 reads entry 64,
     * so only entries 0 to 255 are reachable. sinLookup below masks the same way.
     */
    static int cosLookup(int angle)
    {
        return cosTable[angle & 0xff];
    }

    static int sinLookup(int angle)
    {
        return sinTable[angle & 0xff];
    }

    /**
     * Approximates an arctangent from Z, the tangent times 256, with two rational curves. Up to 45
     * degrees (Z ≤ 256) it adds to base A; above that it subtracts from B. Examples: Z = 256 gives
     * A + 65536 / 1968 = A + 33; Z = 512 gives B - 131072 / 6576 = B - 19.
     */
    private static int arctanAngle(int A, int B, int Z)
    {
        if(Z <= 256)
	{
            A += 256 * Z / (1536 + 432 * Z * Z / 65536);
        }
	else
	{
            A = B - Z * 256 / (432 + Z * Z * 6 / 256);
        }

        return A;		
    }

    /**
     * Returns the direction of (X, Y) counterclockwise from +X, with +Y at 64 and -X at 128. Each
     * quadrant passes the positive ratio |Y| · 256 / |X| to arctanAngle with that quadrant's
     * bases, and mirrors the result where the angle runs the other way. Points on an axis are
     * returned directly, and (0, 0) gives 0.
     */
    static int atan2Angle(int X, int Y)
    {
        // Math.atan2 with table and polynomial
        
        if(X > 0)
	{
            if(Y > 0)
	    {
                return arctanAngle(0, 64, Y * 256 / X);
            }
            else if(Y == 0)
	    {
                return 0;
            }
            else
	    {
                // A small negative Y can round the ratio to 0 and return 256, which the masked
                // lookups treat as 0. Example: X = 1000 and Y = -1 give 256.
                return 256 - arctanAngle(0, 64, -(Y * 256) / X);
            }
        }
        else if(X == 0)
	{
            if(Y > 0)
	    {
                return 64;
            }
            else if(Y == 0)
	    {
                return 0;
            }
            else
	    {
                return 192;
            }
        }
        else
	{
            if(Y > 0)
	    {
                return 128 - arctanAngle(0, 64, -(Y * 256) / X);
            }
            else if(Y == 0)
	    {
                return 128;
            }
            else
	    {
                // With both coordinates negative the ratio is already positive, so this quadrant
                // needs no mirroring and starts from 128.
                return arctanAngle(128, 192, Y * 256 / X);
            }		
        }
    }

    /**
     * Integer square root of Z. Each range shifts Z into the 0..255 table index and scales the
     * entry back; every two bits of shift change the final shift by one. Example: Z = 300 reads
     * sqrtTable[75] >> 3.
     */
    static int sqrtLookup(int Z)
    {
        // The tests split Z at powers of four, so each branch's right shift lands the table index
        // in 64 to 255 (64 to 127 in the top branch). Only Z below 256 reads the table directly.
        if(Z >= 65536)
	{
            if(Z >= 16777216)
	    {
                if(Z >= 268435456)
		{
                    if(Z >= 1073741824)
		    {
                        return sqrtTable[Z >> 24] << 8;
                    }
                    else
		    {
                        return sqrtTable[Z >> 22] << 7;
                    }
                }
                else
		{
                    if(Z >= 67108864)
		    {
                        return sqrtTable[Z >> 20] << 6;
                    }
                    else
		    {
                        return sqrtTable[Z >> 18] << 5;
                    }
                }
            }
            else
	    {
                if(Z >= 1048576)
		{
                    if(Z >= 4194304)
		    {
                        return sqrtTable[Z >> 16] << 4;
                    }
                    else
		    {
                        return sqrtTable[Z >> 14] << 3;
                    }
                }
                else
		{
                    if(Z >= 262144)
		    {
                        return sqrtTable[Z >> 12] << 2;
                    }
                    else
		    {
                        return sqrtTable[Z >> 10] << 1;
                    }
                }
            }
        }
        else
	{
            if(Z >= 256)
	    {
                if(Z >= 4096)
		{
                    if(Z >= 16384)
		    {
                        return sqrtTable[Z >> 8];
                    }
                    else
		    {
                        return sqrtTable[Z >> 6] >> 1;
                    }
                }
                else
		{
                    if(Z >= 1024)
		    {
                        return sqrtTable[Z >> 4] >> 2;
                    }
                    else
		    {
                        return sqrtTable[Z >> 2] >> 3;
                    }
                }
            }
            else
	    {
                // Negative Z returns 0 instead of indexing the table.
                if(Z >= 0)
		{
                    return sqrtTable[Z] >> 4;
                }
                else
		{
                    return 0;
                }
            }
        }
    }
     
    /**
     * The weights (64 - t)², 2t(64 - t) and t² always total 4096, so dividing by 4096 gives the
     * curve point: t64 = 0 yields p0 and 64 yields p2. Example: t64 = 32 gives weights 1024, 2048
     * and 1024, so the point is (p0 + 2·p1 + p2) / 4. The division truncates toward zero.
     */
    static void interpolatePoint(int p0_X, int p0_Y, int p1_X, int p1_Y, int p2_X, int p2_Y, int t64)
    {
        // quadratic Bezier point, t64 in 0..64
        
        int t64Sq = t64 * t64;
	int r = 64 - t64;
	int rSqr = r * r;

        interpX = (rSqr * p0_X) + (2 * r * t64 * p1_X) + (t64Sq * p2_X);
        interpX /= 4096;

        interpY = (rSqr * p0_Y) + (2 * r * t64 * p1_Y) + (t64Sq * p2_Y);
        interpY /= 4096;
    }

    
    /**
     * Slots 10 and 11 are played as WAV and lower slots as MIDI, so each slot must have been
     * loaded with data of that kind.
     */
    private static String getAudioMimeType(int audioID) {
        if(audioID >= 10)
            return "audio/x-wav";
        
        return "audio/midi";
    }

    /**
     * Clears the playing state and allocates the twelve empty sample slots that loadSound and
     * createSoundPlayer index. Priority 100 lets any request up to 100 replace the current sound.
     */
    static void resetSound(){
        currentSound = -1;
        currentPriority = 100;
        soundPaused = false;
        
        if (ccMIDlet.soundData !=null)
            ccMIDlet.soundData = null;
        ccMIDlet.soundData = new byte[12][];
    }
    
    /**
     * Stops both players and drops every sample. soundData is null afterwards, so resetSound must
     * run again before any sample is loaded.
     */
    static void releaseSound(){
            ccMIDlet.stopAllAudio();

            for(int i = 0; i < 12; i += 1)
                ccMIDlet.soundData[i] = null;

            ccMIDlet.soundData = null;

            // garbage collector
            System.gc();
    }
    
    /**
     * Loads entry soundID of the pack at resPath into the slot with the same number, so slot and
     * entry index coincide. IDs of 12 or more are ignored.
     */
    static void loadSound(int soundID, String resPath)
    {
        if(soundID >= 12)
            return;
        
        openResourceFile(resPath); // resource file
        readSoundData(soundID, new ByteArrayInputStream(readResource(soundID, null)));
    }
    
    private static void readSoundData(int soundID, InputStream stream)
    {
        if(soundID >= 12)
            return;

        try
        {
            if(soundData[soundID] != null)
                soundData[soundID] = null;

            // A ByteArrayInputStream reports its remaining length, so the slot is sized to the
            // whole resource and filled by one read. Both calls see the same count because nothing
            // is consumed in between.
            soundData[soundID] = new byte[stream.available()];
            
            stream.read(soundData[soundID], 0, stream.available());
        }
        catch(Exception ex)
        {}
    }
    
    /**
     * Builds a player from the slot's bytes with the slot's MIME type and starts it. Any exception
     * is swallowed, so the result can be null or a player that never started; playSound stores it
     * as the current player either way.
     */
    private static Player createSoundPlayer(int soundID, int loopCount)
    {
        Player player = null; // assign later
        
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[soundID]), getAudioMimeType(soundID)); // mime-type
            
            if(player != null)
            {

                 player.realize();
                 player.prefetch();
                 
                 // The loop count has to be set before start, because the media API rejects the
                 // change on a started player; -1 loops until stopped.
                 player.setLoopCount(loopCount); // loopcount
                 
                 player.start();
            }
        }
        catch(Exception ex)
        {}
        
        return player;
    }

    /**
     * Plays one sample on the single effects player, replacing whatever is playing unless the
     * check below blocks it. If sound is switched off or the ID is 12 or more, it does nothing.
     */
    static void playSound(int soundID, int loopCount, int volume, int priority)
    {
            if(!cMIDlet.soundEnabled) // sound
                return;
        
        if(soundID >= 12)
            return;
        
        // a started player keeps playing the same sound or one of higher priority
        if(!(currentPlayer == null || currentPlayer.getState() != Player.STARTED) && (soundID == currentSound || priority > currentPriority))
                return;
        
        // Example: while a priority-5 sound is started, a request with priority 7 is dropped, and
        // 5 or 3 replaces it unless it is the same sound. Once the player has finished, any
        // request plays.
        try {
                // stop prev. sound
                stopSound();
                
                // create player
                currentPlayer = createSoundPlayer(soundID, loopCount);

                soundPaused = false;
                
                currentSound = soundID;
                currentPriority = priority;
        } catch (Exception ex) {
        }
    }
      
    /**
     * Stops, releases and closes the effects player and clears the reference, so the next
     * playSound builds a fresh player; errors are swallowed.
     */
    static void stopSound()
    {
        try
        {
            if(currentPlayer != null)
            {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer.close();
                currentPlayer = null;
                
                System.gc();
            }
        }
        catch(Exception ex)
        {}
    }
    
    /**
     * Pauses a started player by stopping it while keeping it for resumeSound. A player in any
     * other state is released instead, leaving nothing to resume. The soundPaused flag makes
     * repeated calls harmless.
     */
    static void pauseSound()
    {
        if(soundPaused)
            return;
        
        if (currentPlayer == null)
            return;
        
        try
        {
            if (currentPlayer.getState() == Player.STARTED) {
                
                currentPlayer.stop();
                soundPaused = true;
            }
            else
                stopSound(); // not playing - release it
        }
        catch(Exception ex)
        {}
    }
    
    /**
     * Restarts the kept player from where stop left it; with no player it does nothing.
     */
    static void resumeSound()
    {
        try
        {
                if(currentPlayer != null)
                {
                    currentPlayer.start();
                    soundPaused = false;
                }
        }
        catch(Exception ex)
        {}
    }
    
    private static void stopSong()
    {
        try
        {
            if(songPlayer != null)
            {
                songPlayer.stop();
                songPlayer.deallocate();
                songPlayer.close();
                songPlayer = null;
                
                System.gc();
            }
        }
        catch(Exception ex)
        {}
    }
    
    /**
     * Stops both the effect and the song player; releaseSound relies on this before it drops the
     * samples.
     */
    private static void stopAllAudio()
    {
        stopSound();
        stopSong();
    }


    
    /**
     * Reads a pack header: a 16-bit little-endian entry count, then one 32-bit little-endian
     * offset per entry. The stream is closed afterwards, and seekResource reopens the file for
     * each entry. Returns false and forgets the path when the open or any read throws.
     */
    static boolean openResourceFile(String path)
    {
        // This compares references, not contents: the cached table is reused only when the same
        // String object is passed again, which holds for a repeated string literal.
        if(path == ccMIDlet.resourcePath)
            return true;
        
        // resourcePath is set before the read and cleared again if the open fails.
        ccMIDlet.resourcePath = path;
        
        try
        {
            // open resource input stream
            resourceStream = ccMIDlet.resourcePath.getClass().getResourceAsStream(path);
            
            // get resource file count (16 bit)
            resourceCount = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
            
            // calculate header size
            headerSize = 2 + (resourceCount << 2);
            
            //create new list of resource offsets and sizes
            ccMIDlet.resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            
            //create resource table -
            for(int i = 0; i < resourceCount; i += 1)
            {
                // read offset
                ccMIDlet.resourceOffsets[i] = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8) | ((resourceStream.read() & 0xff) << 16) | ((resourceStream.read() & 0xff) << 24);
                
                // Each size is the gap to the next offset, filled one step late. The last entry
                // has no next offset, so its size stays 0. Example: offsets 0, 120 and 300 give
                // sizes 120, 180 and 0.
                if(i == 0)
                    continue;
                
                // read actual size
                resourceSizes[i - 1] = ccMIDlet.resourceOffsets[i] - ccMIDlet.resourceOffsets[i - 1];
            }
            
            // close input stream
            resourceStream.close();
            resourceStream = null;
            
            // garbage pick up
            System.gc();
            
            return true;
        }
        catch(Exception ex)
        {
            ccMIDlet.resourcePath = null;
        }
        
        return false;
    }
    
    /**
     * Reads a whole entry, or readBuffer.length bytes of it when a buffer is given, and then
     * closes the stream. Returns null for an index outside the table; a failed read still returns
     * the buffer holding whatever arrived.
     */
    private static byte[] readResource(int resIndex, byte[] readBuffer)
    {
        if(resIndex < 0 || resIndex >= resourceCount)
            return null;
        
        // set resourcestream to correct position
        seekResource(resIndex);
        
        // read resource
        try
        {
            // read whole resource
            if(readBuffer == null)
                readBuffer = new byte[resourceSizes[resIndex]];
            
            readFully(readBuffer, 0, readBuffer.length);
        }
        catch (Exception ex)
        {}
        
        // close resource
        closeResource();
        
        // garbage pick up
        System.gc();
        
        return readBuffer;
    }
    
    /**
     * Opens a new stream on the current pack and skips to the entry's first byte, leaving it in
     * resourceStream for the caller to read and then close. An index outside the table leaves
     * resourceStream as it was.
     */
    static void seekResource(int resIndex)
    {
        if(resIndex < 0 || resIndex >= resourceCount)
            return;
        
        try
        {
            resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            
            // Offsets count from the end of the header. Example: with 3 entries headerSize is 14,
            // so an entry at offset 120 begins at byte 134.
            resourceStream.skip(ccMIDlet.resourceOffsets[resIndex] + headerSize);
        }
        catch(Exception ex)
        {}
    }

    /**
     * Reads until len bytes are in or the stream ends, as one read call may return fewer; returns
     * the count read.
     */
    static int readFully(byte[] buffer, int offset, int len) throws IOException
    {
        int done = 0;
        int n;
        // A read that returns 0 or -1 ends the loop, so a short stream yields a count below len.
        while(done < len && (n = resourceStream.read(buffer, offset + done, len - done)) > 0)
            done += n;
        return done;
    }

    /**
     * Closes and clears the entry stream; any exception, including one from no stream being open,
     * is ignored.
     */
    static void closeResource()
    {
        try
        {
            resourceStream.close();
            resourceStream = null;
        }
        catch(Exception ex)
        {}
    }
    
    /**
     * Builds one frame of an image entry into GameData.images[imageSlot] and returns 1; it also
     * returns 1 at once if the slot is already filled. A short read, a bad frame number or any
     * exception returns -1. The entry starts with four 16-bit little-endian lengths, then the
     * shared head, the shared tail, and frameCount frames of equal length.
     */
    static int loadImageResource(String imagePath, int imageSlot, int resIndex, int frame)
    {
        // prevent reloading
        if(GameData.images[imageSlot] != null)
            return 1; // already loaded!
        
        try
        {
            openResourceFile(imagePath);
            
            // seek to actual image
            seekResource(resIndex);
            
            // read just needed info
            int headLength = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
            int tailLength = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
            int frameLength = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
            int frameCount = (resourceStream.read() & 0xff) | ((resourceStream.read() & 0xff) << 8);
            
            // read header
            byte[] imgData = new byte[headLength + frameLength + tailLength]; // assign here
            
            // The image is assembled as head, chosen frame, tail. Example: head 40, tail 12, frame
            // length 200, frame 2: the head fills 0 to 39 and the tail 240 to 251, the 400 bytes
            // of frames 0 and 1 are skipped, then the frame fills 40 to 239.
            if(readFully(imgData, 0, headLength) != headLength)
                return -1;
            
            if(readFully(imgData, headLength + frameLength, tailLength) != tailLength)
                return -1;
            
            // The frame number is checked only after head and tail are read, because the tail
            // comes before the frames in the stream; frame must be below frameCount.
            if(frameCount <= frame)
                return -1;
            
            if(frame != 0)
            {
                resourceStream.skip(frame * frameLength);
            }
            
            if(readFully(imgData, headLength, frameLength) != frameLength)
                return -1;
            
            // create sprite here
            GameData.images[imageSlot] = Image.createImage(imgData, 0, headLength + frameLength + tailLength);
        }
        catch(Exception ex)
        { 
            return -1;
        }
        finally
        {
            // Runs on every return once the try has begun, so the stream opened by seekResource is
            // closed.
            closeResource();
        }
        
        System.gc();
        
        return 1;
    }

    
    /**
     * Each table holds 257 entries filled by loadMathTables; sin and cos are read through the
     * masked lookups and sqrt through sqrtLookup.
     */
    static int[] sinTable;
    static int[] cosTable;   
    static int[] tanTable;
    static int[] sqrtTable;
    
    /**
     * Null until loadMathTables runs.
     */
    static Random random = null;
    
    /**
     * Packs up to 8 characters into codes: A-Z become 0-25 and digits 27-36, while a space, any
     * other character and the padding become 26. Example: "AB1" gives 0, 1, 28, 26, 26, 26, 26,
     * 26. The result is always 8 bytes.
     */
    private static byte[] encodeName(String name)
    {
        byte[] encoded=null;
        int strlen;
        
        encoded = new byte[8];
        strlen = name.length();
        
        for(int i = 0; i < 8; i += 1)
        {
            char charVal;
            
            if(i < strlen)
	    {
                if((charVal = name.charAt(i)) >= 65 && charVal <= 90)
		{
                    encoded[i] = (byte)(charVal - 65);
                    continue;
                }
		else if(charVal == 32)
		{
                    encoded[i] = 26;
                    continue;
                }
		else if(charVal >= 48 && charVal <= 57)
		{
                    encoded[i] = (byte)((27 + charVal) - 48);
                    continue;
                }
		else
		{
                    encoded[i] = 26;
                    continue;
                }
            }
            
            // if greater than strlen
            encoded[i] = 26;
        }
        
        return encoded;
    }

    /**
     * Reverses encodeName over at most 8 bytes: 0-25 become letters, 26 a space and 27-36 digits.
     * Codes above 37 and negative bytes become a space. Padding comes back as trailing spaces, so
     * "AB1" returns "AB1" followed by five spaces.
     */
    private static String decodeName(byte[] encoded)
    {
        int length;
        String name;
        char ch;
        
        name = new String();
        length = encoded.length;
        
        for(int i = 0; i < 8 && i < length; i += 1)
	{
            if((ch = (char)encoded[i]) >= 0 && ch <= 37)
	    {
                if(ch >= 0 && ch < 26)
		{
                    ch = (char)(65 + ch);
                }
		else if(ch == 26)
		{
                    ch = 32;
                }
		else
		{
                    // Example: code 28 gives '0' + 1, which is '1'.
                    ch = (char)(48 + ((ch - 26) - 1));
                }
            }
	    else
	    {
                ch = 32;
            }

            name = name + String.valueOf(ch);
        }

        return name;
    }
    
    /**
     * Saves (writeGame true) or loads the single settings record in the store named RenviTor,
     * creating the store if needed. Returns false on a store error, a missing record, or a record
     * shorter than 154 bytes. The store is closed on every path.
     */
    static boolean persistGame(boolean writeGame)
    {
        RecordStore recordStore =null;
        
        // store temporary variables here to save on stack size
        int nameLength;
        
        try
        {
            // open record store
            recordStore = RecordStore.openRecordStore("RenviTor", true);
            
            RecordEnumeration recordEnumeration = 
                    recordStore.enumerateRecords(null, null, false);
            
            if(writeGame)
            {
                // Record layout: 0 hero, 2 sound, 3 music, 4-43 ten big-endian scores, 44-123 ten
                // 8-byte names, 124-133 difficulty levels, 134-141 player name, 142 teleport
                // count, 143-146 bank balance, 147-149 power-ups, 150-151 email with the low byte
                // first, 152 loop. Bytes 1 and 153 are left 0.
                byte[] gameData = null;
                byte[] nameBytes;
                
                // write game!
                gameData = new byte[154];
                
                // save hero, sound and music settings
                gameData[0] = GameData.currentHero;
                gameData[2] = (byte)(GameData.soundSetting ? 1 : 0);
                gameData[3] = (byte)(GameData.musicSetting ? 1 : 0);
                
                // high scores
                for(int i = 0; i < 10; i++)
                {
                    // store highscore
                    gameData[4 + 4*i] = (byte)(GameData.highScores[i] >>> 24);
                    gameData[4 + 4*i + 1] = (byte)(GameData.highScores[i] >>> 16);
                    gameData[4 + 4*i + 2] = (byte)(GameData.highScores[i] >>> 8);
                    gameData[4 + 4*i + 3] = (byte)(GameData.highScores[i] & 0xff);
                    
                    // store name
                    
                    nameBytes = encodeName(GameData.highScoreNames[i]); // encode
                    
                    nameLength = nameBytes.length;
                    
                    for(int j = 0; j < 8; j++)
                    {
                        if(j < nameLength)
                            gameData[44 + 8*i + j] = nameBytes[j];
                        else
                            gameData[44 + 8*i + j] = 26;//0x1A
                    }
                }
                    
                // store difficulty levels
                for(int i = 0; i < 10; i++)
                {
                    gameData[124 + i] = GameData.difficultyLevels[i];
                }
                
                // store name string
                nameBytes = encodeName(GameData.playerName);
                
                nameLength = nameBytes.length;
                for(int j = 0; j < 8; j++)
                {
                    if(j < nameLength)
                        gameData[134 + j] = nameBytes[j];
                    else
                        gameData[134 + j] = -1;
                }
                
                // store teleport count
                gameData[134 + 8] = (byte)GameData.teleportCount;
                
                // power-ups, two bits each
                int powerupBits = 0;
                // Eleven 2-bit values fill 22 bits across three bytes. Example: powerups[0] = 1
                // and powerups[1] = 3, with the rest 0, give bits 1101, so the low byte is 13.
                for(int i = 0; i < 11; i++)
                    powerupBits |= ((GameData.powerups[i] & 3) << i*2);
                gameData[134 + 8 + 5] = (byte)(powerupBits & (0x000000ff));
                gameData[134 + 8 + 6] = (byte)((powerupBits >> 8) & (0x000000ff));
                gameData[134 + 8 + 7] = (byte)((powerupBits >> 16) & (0x000000ff));
                
                // store email value and loop
                gameData[134 + 8 + 8] = (byte)(GameData.email & (0x00ff));
                gameData[134 + 8 + 9] = (byte)((GameData.email >> 8) & (0x00ff));
                gameData[134 + 8 + 10] = GameData.loop;
                
                // store bank balance
                if(GameData.bankBalance > 999999999)
                    GameData.bankBalance = 999999999;
                
                // bankBalance is big-endian at 143..146, just after the teleport byte at 142.
                gameData[134 + 1 + 8] = (byte)(GameData.bankBalance >>> 24);
                gameData[134 + 2 + 8] = (byte)(GameData.bankBalance >>> 16);
                gameData[134 + 3 + 8] = (byte)(GameData.bankBalance >>> 8);
                gameData[134 + 4 + 8] = (byte)(GameData.bankBalance & 0xff);
                
                // Only the first record is used, and it is overwritten in place, so saving adds no
                // records once one exists.
                if(recordEnumeration.hasNextElement()){
                    recordStore.setRecord(recordEnumeration.nextRecordId(), gameData, 0, gameData.length); // overwrite
                }else{
                    recordStore.addRecord(gameData, 0, gameData.length); // first time save
                }
            }
            else
            {
                byte[] gameData = null;
                byte[] nameBytes;
                
                // With no saved record, nextRecordId throws InvalidRecordIDException, and the
                // catch below turns that into a false return.
                try {
                    // load game!
                    
                    gameData = recordStore.getRecord(recordEnumeration.nextRecordId());
                    
                    // Shorter records are rejected, leaving every setting untouched.
                    if(gameData.length < 154)
                        return false;
                    
                    // load hero, sound and music settings
                    GameData.currentHero = gameData[0];
                    
                    GameData.soundSetting = (gameData[2] == 1);
                    GameData.musicSetting = (gameData[3] == 1);
                    
                    // high scores
                    for(int i = 0; i < 10; i++)
                    {
                        // read highscore
                        GameData.highScores[i] = (gameData[4 + 4*i] & 0xff) << 24;
                        GameData.highScores[i] |= (gameData[4 + 4*i + 1] & 0xff) << 16;
                        GameData.highScores[i] |= (gameData[4 + 4*i + 2] & 0xff) << 8;
                        GameData.highScores[i] |= (gameData[4 + 4*i + 3] & 0xff);
                        
                        // read name
                        nameBytes = new byte[8];
                        
                        for(int j = 0; j < 8; j++)
                            nameBytes[j] = gameData[44 + 8*i + j];
                        
                        GameData.highScoreNames[i] = decodeName(nameBytes); // decode
                    }
                    
                    // difficulty levels
                    for(int i = 0; i < 10; i++)
                        GameData.difficultyLevels[i] = gameData[124 + i];
                    
                    // read name string - save to name buffer
                    nameBytes = new byte[8];
                    // The copy stops at a negative byte. Encoded names hold only codes 0-36, so a
                    // name saved by this class is copied whole.
                    for(int j = 0; j < 8 && gameData[134 + j] >= 0; j++)
                        nameBytes[j] = gameData[134 + j];
                    
                    GameData.playerName = decodeName(nameBytes); // decode
                    
                    // read teleport count
                    GameData.teleportCount = gameData[134+8];
                    
                    // read bank balance
                    GameData.bankBalance = (gameData[134+1+8] & 0xff) << 24;
                    GameData.bankBalance |= (gameData[134+2+8] & 0xff) << 16;
                    GameData.bankBalance |= (gameData[134+3+8] & 0xff) << 8;
                    GameData.bankBalance |= (gameData[134+4+8] & 0xff);
                    
                    // power-ups, two bits each
                    int powerupBits = 0;
                    // Reassembles the three little-endian bytes and splits them back into 2-bit
                    // values, the inverse of the save.
                    powerupBits |= gameData[134+5+8] & 0xff;
                    powerupBits |= (gameData[134+6+8] & 0xff) << 8;
                    powerupBits |= (gameData[134+7+8] & 0xff) << 16;
                    
                    for(int i = 0; i < 11; i++)
                        GameData.powerups[i] = (byte)((powerupBits >> i*2) & 3);
                    
                    // read email value and loop
                    GameData.email = (short)(gameData[134+8+8] & 0xff);
                    // The high byte is combined at int width and then narrowed by the compound
                    // assignment.
                    GameData.email |= (gameData[134+8+9] & 0xff) << 8;
                    GameData.loop = gameData[134+8+10];
                    
                    // currentHero indexes heroNames directly; a corrupt byte throws outside
                    // the caught exception types.
                    GameData.applyHero(GameData.heroNames[GameData.currentHero]);
                    
                }
                catch(InvalidRecordIDException ex)
                {
                    // not existing - ignore
                    recordEnumeration.reset();
                    
                    return false;
                }
            }
        }
        catch(RecordStoreException ex)
        {
            // some error - ignore
            return false;
        }
        finally
        {
            // close record store
            try
            {
                if(recordStore != null){
                    recordStore.closeRecordStore();
                }
            }catch(Exception ex){}
        }
        
        System.gc();
        
        return true;
    }
    
    // draws the end of game results screen step by step
    static void drawResults(int step, boolean update)
    {
        // Draws one frame of the results screen for the given step; each later stage returns early
        // until its step is reached, so the caller animates it by raising step. Stages: box and
        // portrait from step 0, name from 7, score table from 14, accuracy bar from 21, money from
        // 41, rating from 48. update marks the call that may apply the one-time effects.
        String[] labels = new String[5];
        int[] values = new int[5];
        int[] counts = new int[5];
        
        // results box slides in during the first steps
        int boxTop = step >= 7 ? 0 : 142 - step * 17;
        // Slide-in example: step 0 puts the top at 142 and step 3 at 91. Steps 0 and 1 give
        // negative heights, so nothing is filled until step 2, with a height of 11.
        GameData.graphics.setClip(7, 23 + boxTop, 112, 119 - boxTop);
        GameData.graphics.setColor(0);
        GameData.graphics.fillRect(7, 23 + boxTop, 112, 119 - boxTop);
        GameData.graphics.setColor(16777215);
        GameData.graphics.setClip(0, 0, 128, 160);
        GameData.graphics.drawRect(7, 23 + boxTop, 112, 119 - boxTop);
        
        // player portrait
        GameData.graphics.setClip(2, 12, 23, 23);
        GameData.graphics.setColor(0);
        GameData.graphics.fillRect(2, 12, 22, 22);
        // The portrait frame is the active player's character number.
        GameData.spriteDrawer.play(3, 13, GameData.spriteSheets[1], 12, 0 + GameData.playerCharacters[GameData.activePlayer], 0);
        GameData.graphics.setColor(16777215);
        GameData.graphics.drawRect(2, 12, 22, 22);
        GameData.graphics.setClip(0, 0, 128, 160);
        
        if(step < 7)
            return;
        
        // player name
        if(GameData.playerNames[GameData.activePlayer] != null && GameData.playerNames[GameData.activePlayer] != "UNASSIGNED")
            GameData.drawText(GameData.playerNames[GameData.activePlayer], 0, 0, 30, 26, 20);
        else
            GameData.drawText(GameData.texts[163 + GameData.playerCharacters[GameData.activePlayer]], 0, 0, 30, 26, 20);
        
        if(step < 14)
            return;
        
        // Row values: the score, spares at 100 each, strikes at 250, bonusCount at 50, and
        // accuracy at 5.
        values[0] = GameData.scores[0];
        labels[0] = "" + values[0];
        
        // counts[1] = spares, counts[2] = strikes
        counts[2] = 0;
        counts[1] = 0;
        int firstBalls = 0;
        int secondBalls = 0;
        // frames[0] holds two entries per frame for frames 0-8, while the tenth frame uses entries
        // 18, 20 and 22. firstBalls and secondBalls add up the first and second throws for the
        // accuracy figure.
        for(int frame = 0; frame < 9; frame++)
        {
            if(GameData.frames[0][frame * 2] == 10)
                counts[2]++;
            else if(GameData.frames[0][frame * 2] + GameData.frames[0][frame * 2 + 1] == 10)
                counts[1]++;
            
            firstBalls += GameData.frames[0][frame * 2];
            secondBalls += GameData.frames[0][frame * 2 + 1];
        }
        
        // last frame
        int firstTotal = firstBalls + GameData.frames[0][18];
        // A strike opens two bonus throws at 20 and 22. Another strike at 20 makes 22 a first
        // throw as well; otherwise 20 and 22 can form a spare. A spare from 18 plus 20 earns one
        // bonus throw at 22. Example: 10, 10, 10 adds three strikes and 30 to firstTotal.
        if(GameData.frames[0][18] == 10)
        {
            counts[2]++;
            firstTotal += GameData.frames[0][20];
            if(GameData.frames[0][20] != 10)
            {
                secondBalls += GameData.frames[0][22];
                if(GameData.frames[0][20] + GameData.frames[0][22] == 10)
                    counts[1]++;
            }
            else
            {
                firstTotal += GameData.frames[0][22];
                counts[2]++;
                if(GameData.frames[0][22] == 10)
                    counts[2]++;
            }
        }
        else
        {
            secondBalls += GameData.frames[0][20];
            if(GameData.frames[0][18] + GameData.frames[0][20] == 10)
            {
                counts[1]++;
                if(GameData.frames[0][22] == 10)
                    counts[2]++;
            }
        }
        
        // First throws weigh twice as much as second throws, capped at 100. Example: a perfect
        // game has firstTotal 120 and scores 100; nine 9-1 frames and a 9-1-x tenth give
        // firstTotal 90 and secondBalls 10, so 4 + 75 = 79.
        int accuracy = Math.min(100, (secondBalls * 5) / 12 + (firstTotal * 10) / 12);
        
        values[1] = counts[1] * 100;
        labels[1] = "*100";
        values[2] = counts[2] * 250;
        labels[2] = "*250";
        counts[3] = bonusCount;
        values[3] = counts[3] * 50;
        labels[3] = "*50";
        values[4] = 5 * accuracy;
        labels[4] = "*5";
        
        int total = 0;
        for(int k = 0; k < 5; k++)
            total += values[k];
        
        // Draws rows 0-3 with texts 36-39. The count column appears only for spares, strikes and
        // bonus, and row 4 (accuracy) is drawn separately once the bar stage starts.
        int textIndex = 36;
        int row = 0;
        while(textIndex < 40)
        {
            GameData.drawText(GameData.texts[textIndex], 0, 0, 12, 37 + row * 11, 20);
            if(row == 1 || row == 2 || row == 3)
                GameData.drawText("" + counts[row], 0, 1, 62, 37 + row * 11, 24);
            
            GameData.drawText(labels[row], 0, 0, 65, 37 + row * 11, 20);
            GameData.drawText("" + values[row], 0, 1, 116, 37 + row * 11, 24);
            textIndex++;
            row++;
        }
        
        if(step < 21)
            return;
        
        // accuracy bar, one segment per step
        GameData.drawText(GameData.texts[41], 0, 0, 12, 83, 20);
        GameData.graphics.setColor(16777215);
        GameData.graphics.drawLine(48, 92, 78, 92);
        // One segment per 10% of accuracy, with one more revealed per step after 21, so step 21
        // shows only segment 0. Segment k sits at x = 48 + 3k with height k + 2.
        for(int bar = 0; bar < accuracy / 10; bar++)
        {
            if(step - 21 < bar)
                return;
            
            // The colour runs from red to yellow over segments 0-4 (green 0 to 200), then red
            // fades from 255 to 55 over segments 5-9. Example: segment 5 is pure yellow.
            if(bar < 5)
                GameData.graphics.setColor(255, bar * 50, 0);
            else
                GameData.graphics.setColor(255 - (bar - 5) * 50, 255, 0);
            
            GameData.graphics.fillRect(48 + bar * 3, 92 - bar - 2, 3, bar + 2);
        }
        
        GameData.drawText("" + accuracy + "%", 0, 1, 116, 83, 24);
        GameData.drawText(GameData.texts[42], 0, 0, 12, 94, 20);
        GameData.drawText("" + accuracy, 0, 1, 64, 94, 24);
        GameData.drawText(labels[4], 0, 0, 65, 94, 20);
        GameData.drawText("" + values[4], 0, 1, 116, 94, 24);
        
        // Any call below step 41 stops before the money lines; the first call reaching this point
        // before step 34 also sets the static flag.
        if(!scoreDelayShown && step < 34)
        {
            scoreDelayShown = true;
            return;
        }
        
        if(step < 41)
            return;
        
        // add the winnings once and save
        if(step == 41 && update)
        {
            // Only the call with step exactly 41 and update true adds the total and saves, so
            // redraws without update, or at later steps, do not pay twice.
            GameData.bankBalance += total;
            persistGame(true);
        }
        
        GameData.drawText(GameData.texts[43], 0, 0, 40, 108, 20);
        GameData.drawText("$" + total, 0, 1, 116, 108, 24);
        GameData.drawText(GameData.texts[44], 0, 0, 40, 116, 20);
        GameData.drawText("$" + GameData.prizeMoney, 0, 1, 116, 116, 24);
        GameData.drawText("$ " + GameData.bankBalance, 0, 1, 72, 26, 20);
        GameData.graphics.setClip(0, 0, 128, 160);
        GameData.spriteDrawer.play(21, 114, GameData.spriteSheets[7], 19, 2, 0);
        
        if(step < 48)
            return;
        
        // Sound 2 plays once, at step 49 with update set; step 48 draws the rating without sound.
        if(step == 49 && update)
            playSound(2, 1, 100, 0);
        
        // rating text by accuracy
        int rating = accuracy == 100 ? 6 : accuracy / 16;
        // The rating index is accuracy / 16, so 0-15 selects text 45 and 96-100 select text 51.
        // Example: 79 gives 4, which is text 49.
        GameData.drawText(GameData.texts[45 + rating], 0, 0, 64, 129, 17);
    }
    
    // next step at which the results screen shows new content, -1 when done
    static int nextResultStep(int step)
    {
        // Returns the next step at which drawResults changes stage: 7, 21, 34, 41, then 48, and -1
        // from 48 on. Steps 14 and 49, which drawResults also tests, are not returned.
        if(step < 7)
            return 7;
        if(step < 21)
            return 21;
        if(step < 34)
            return 34;
        if(step < 41)
            return 41;
        if(step < 48)
            return 48;
        return -1;
    }

    /**
     * The effects player shared by playSound, stopSound, pauseSound and resumeSound; null when no
     * player is held.
     */
    private static Player currentPlayer;
}
