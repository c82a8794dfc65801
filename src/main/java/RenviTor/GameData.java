package RenviTor;

import SellaNia.cMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bowling game: one player bowls ten frames on a lane seen from above, then the results screen
 * adds the winnings to the bank and the game hands back to the launcher.
 */
final class GameData extends Canvas implements Runnable
{
    static final String IMAGES = "/RenviTor/IMG.pak";
    static final String SHEETS = "/RenviTor/ANIM.pak";
    static final String SOUNDS = "/RenviTor/SND.pak";
    static final String TEXTS = "/RenviTor/TEXT.pak";
    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // pins in lane units (8 per pixel; the lane is 480 wide, the ball starts at 1080)
    static final int[] PIN_X = { 240, 168, 312, 96, 240, 384, 24, 168, 312, 456 };
    /**
     * Pin 0 is nearest the foul line; rows of 1, 2, 3 and 4 pins, 125 units apart and 144 across.
     */
    static final int[] PIN_Y = { 480, 355, 355, 230, 230, 230, 105, 105, 105, 105 };
    static Image buffer;

    // image slots filled by ccMIDlet.loadImageResource and drawn by AnimationPlayer
    static Image[] images = new Image[20];
    static Graphics graphics; // results screen target (128x160)
    static Graphics backBuffer;
    static Graphics frontBuffer;
    static boolean useBackBuffer;
    static AnimationPlayer spriteDrawer = new AnimationPlayer();
    static FrameData[] spriteSheets = new FrameData[8];
    // piece orientation code (bit 0 = flip H, bit 1 = flip V, bit 2 = rotate) -> Sprite transform
    static int[] transforms = { 0, 2, 1, 3, 5, 4, 7, 6 };
    static String[] texts;

    // saved values (ccMIDlet.persistGame)
    static byte currentHero;
    static boolean soundSetting;
    static boolean musicSetting;
    static int[] highScores = new int[10];
    static String[] highScoreNames = new String[10];
    static byte[] difficultyLevels = new byte[10];
    static String playerName = "";
    static int teleportCount;
    static byte[] powerups = new byte[11];
    static short email;
    static byte loop;
    static int bankBalance; // in $
    static String[] heroNames = new String[1]; // player name per hero, null = default name

    // players and the game's score sheet (ccMIDlet.drawResults)
    static int[] playerCharacters = new int[1];
    static int activePlayer;
    static String[] playerNames = new String[1];
    static int[] scores = new int[1];
    static int[][] frames = new int[1][23]; // pins per ball; tenth frame in slots 18, 20, 22
    static int prizeMoney;


    int state; // 0 aiming, 1 rolling, 2 results
    int frame; // 0..9
    int ball; // ball of the frame
    int slot; // next slot of frames[0]
    int startX = 240; // ball position on the foul line
    int aim = 192; // angle, 192 = straight down the lane
    /**
     * hook bends the throw; t is the position along the curve, 0..64; settle counts quiet ticks
     * after it.
     */
    int hook, t, ballX, ballY, settle, resultStep, drawnStep, key;
    boolean gutter, paused, done;
    int[] pinX = new int[10], pinY = new int[10], pinAngle = new int[10], pinSpeed = new int[10];
    int[] pinState = new int[10]; // 0 standing, 1 knocked by this ball, 2 cleared

    static void applyHero(String name)
    {
        // the saved hero becomes the player's character; a null name shows the hero's default name
        playerCharacters[0] = currentHero;
        playerNames[0] = name;
    }

    // color: 0 labels and names (white), 1 numbers and amounts (yellow)
    static void drawText(String s, int a, int color, int x, int y, int anchor)
    {
        graphics.setFont(FONT);
        graphics.setColor(color == 0 ? 0xffffff : 0xffff00);
        graphics.drawString(s, x, y, anchor);
    }

    final void init()
    {
        setFullScreenMode(true);
        buffer = Image.createImage(128, 160);
        graphics = backBuffer = frontBuffer = buffer.getGraphics();
        for (int i = 0; i < 10; i++)
            if (highScoreNames[i] == null)
                highScoreNames[i] = "";
        ccMIDlet.persistGame(false);
        soundSetting = cMIDlet.soundEnabled;
        ccMIDlet.loadMathTables();
        ccMIDlet.resetSound();
        ccMIDlet.loadSound(0, SOUNDS); // throw
        ccMIDlet.loadSound(1, SOUNDS); // strike
        ccMIDlet.loadSound(2, SOUNDS); // results
        ccMIDlet.loadSound(10, SOUNDS); // pin hit
        ccMIDlet.loadImageResource(IMAGES, 12, 0, 0);
        ccMIDlet.loadImageResource(IMAGES, 19, 1, 0);
        (spriteSheets[1] = new FrameData()).loadData(SHEETS, 0);
        (spriteSheets[7] = new FrameData()).loadData(SHEETS, 1);
        // If the text pack fails to read, the game still starts, with texts null or partly filled.
        try
        {
            ccMIDlet.openResourceFile(TEXTS);
            ccMIDlet.seekResource(0);
            DataInputStream in = new DataInputStream(ccMIDlet.resourceStream);
            texts = new String[in.readUnsignedShort()];
            for (int i = 0; i < texts.length; i++)
                texts[i] = in.readUTF();
            ccMIDlet.closeResource();
        }
        catch (Exception e)
        {
        }
        newGame();
        Display.getDisplay(ccMIDlet.midlet).setCurrent(this);
    }

    final void newGame()
    {
        // A fresh array, so balls not yet bowled count 0.
        frames[0] = new int[23];
        scores[0] = frame = ball = slot = state = 0;
        ccMIDlet.bonusCount = 0;
        setUp(true);
    }

    // racks the pins or clears the knocked ones, and puts the ball back on the foul line
    private void setUp(boolean rack)
    {
        for (int i = 0; i < 10; i++)
        {
            if (rack)
            {
                pinState[i] = 0;
                pinX[i] = PIN_X[i];
                pinY[i] = PIN_Y[i];
            }
            else if (pinState[i] == 1)
                pinState[i] = 2;
            pinSpeed[i] = 0;
        }
        ballX = startX;
        ballY = 1080;
        state = 0;
    }

    // stores the pins of the ball just bowled and moves on: frames 0..8 in slots 2f and 2f+1, the tenth in 18, 20, 22
    final void finishBall(int pins)
    {
        int[] f = frames[0];
        f[slot] = pins;
        scores[0] = score(f);
        ball++;
        // The frame is over after a strike or a second ball.
        boolean rack = pins == 10 || ball == 2, end = false;
        if (pins == 10)
            ccMIDlet.playSound(1, 1, 100, 0);
        if (frame < 9)
        {
            if (rack)
            {
                frame++;
                ball = 0;
            }
            // slot = 2·frame + ball: a strike in frame index 3 moves to frame 4, slot 8.
            slot = frame * 2 + ball;
        }
        else
        {
            // strike or spare earns the bonus balls, each on a new rack once all pins are down
            rack = ball == 1 ? f[18] == 10 : f[18] == 10 ? f[20] == 10 : f[18] + f[20] == 10;
            // Ends after three balls, or after two without a strike or spare.
            end = ball == 3 || ball == 2 && f[18] + f[20] < 10;
            // The tenth frame's balls go to slots 18, 20 and 22.
            slot = 18 + ball * 2;
        }
        if (end)
        {
            ccMIDlet.bonusCount = f[18] == 10 ? 2 : f[18] + f[20] == 10 ? 1 : 0;
            resultStep = 0;
            drawnStep = -1;
            state = 2;
        }
        else
            setUp(rack);
    }

    // ten-pin score; balls not yet bowled count 0
    static int score(int[] f)
    {
        // r lists the balls in order; a strike in frames 1..9 takes one entry, so at most 21.
        // Strike, 7, 2 scores 19 for frame one.
        int[] r = new int[21];
        int n = 0, s = 0;
        for (int i = 0; i < 9; i++)
        {
            r[n++] = f[i * 2];
            if (f[i * 2] < 10)
                r[n++] = f[i * 2 + 1];
        }
        r[n++] = f[18];
        r[n++] = f[20];
        r[n] = f[22];
        for (int i = 0, k = 0; i < 10; i++)
        {
            if (r[k] == 10)
                s += 10 + r[k + 1] + r[k + 2];
            else
                s += r[k] + r[k + 1] + (r[k] + r[k + 1] == 10 ? r[k + 2] : 0);
            // A strike frame uses one ball of r, other frames two.
            k += r[k] == 10 ? 1 : 2;
        }
        return s;
    }

    public final void run()
    {
        while (ccMIDlet.game == this && !done)
        {
            long start = System.currentTimeMillis();
            if (!paused)
            {
                update();
                // During results the lane is drawn once more, with the final ball, before
                // drawResults takes over.
                if (state < 2 || drawnStep < 0) // the lane, last drawn with the final ball
                    render();
            }
            repaint();
            serviceRepaints();
            try
            {
                // About 30 ms a tick, sleeping at least 5 ms.
                Thread.sleep(Math.max(5, 30 - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException e)
            {
            }
        }
        ccMIDlet.releaseSound();
        if (done)
            ccMIDlet.destroyMidlet(true);
    }

    private void update()
    {
        int k = key;
        // Taken and cleared, so a press acts once and only the last press between ticks counts.
        key = 0;
        if (state == 0)
        {
            // 4/6 move the ball, 1/3 turn the aim, 5 throws
            if (k == LEFT || k == RIGHT)
                startX = Math.max(40, Math.min(440, startX + (k == LEFT ? -16 : 16)));
            else if (k == KEY_NUM1 || k == KEY_NUM3)
                aim = Math.max(180, Math.min(204, aim + (k == KEY_NUM1 ? -1 : 1)));
            else if (k == FIRE)
            {
                state = 1;
                t = settle = 0;
                gutter = false;
                hook = ccMIDlet.randomRange(-40, 41);
                ccMIDlet.playSound(0, 1, 100, 1);
            }
            ballX = startX;
        }
        else if (state == 1)
            roll();
        else
        {
            if (k == FIRE)
            {
                // A negative next step ends the game.
                int next = ccMIDlet.nextResultStep(resultStep);
                if (next < 0)
                {
                    done = true;
                    return;
                }
                resultStep = next;
            }
            if (resultStep != drawnStep)
                ccMIDlet.drawResults(drawnStep = resultStep, true);
            if (resultStep < 49)
                resultStep++;
        }
    }

    // one tick of the throw: the ball follows a curve to the end of the lane, knocked pins fly and knock others
    private void roll()
    {
        if (t < 64)
        {
            // t runs to 64 in steps of 3, about 22 ticks.
            t = Math.min(64, t + 3);
            int ex = startX + ccMIDlet.cosLookup(aim) * 1200 / 256, ey = 1080 + ccMIDlet.sinLookup(aim) * 1200 / 256;
            // The curve's middle point is the midpoint shifted sideways by hook, bending the
            // throw.
            ccMIDlet.interpolatePoint(startX, 1080, (startX + ex) / 2 + hook, (1080 + ey) / 2, ex, ey, t);
            ballY = ccMIDlet.interpY;
            // Once the curve leaves 0..480 the ball is in the gutter. It is parked just off the
            // lane and knocks no more pins, while ballY still follows.
            if (!gutter && (gutter = ccMIDlet.interpX < 0 || ccMIDlet.interpX > 480))
                ballX = ccMIDlet.interpX < 0 ? -56 : 536;
            if (!gutter)
                ballX = ccMIDlet.interpX;
            for (int i = 0; i < 10; i++)
                if (!gutter && pinState[i] == 0 && near(ballX, ballY, i, 80))
                    knock(i, ballX, ballY, 48);
        }
        boolean moving = false;
        for (int i = 0; i < 10; i++)
        {
            if (pinSpeed[i] <= 0)
                continue;
            moving = true;
            pinX[i] += ccMIDlet.cosLookup(pinAngle[i]) * pinSpeed[i] / 256;
            pinY[i] += ccMIDlet.sinLookup(pinAngle[i]) * pinSpeed[i] / 256;
            // off the side boards
            if ((pinX[i] < -100 ? -1 : pinX[i] > 580 ? 1 : 0) * ccMIDlet.cosLookup(pinAngle[i]) > 0)
                pinAngle[i] = 128 - pinAngle[i];
            // A pin stops past y -40, otherwise it slows by 3 per tick; a negative speed counts as
            // stopped.
            pinSpeed[i] = pinY[i] < -40 ? 0 : pinSpeed[i] - 3;
            for (int j = 0; j < 10; j++)
                if (pinState[j] == 0 && near(pinX[i], pinY[i], j, 58))
                    knock(j, pinX[i], pinY[i], pinSpeed[i] * 3 / 4);
        }
        // Waits more than 10 quiet ticks after the curve ends, then counts the pins knocked by
        // this ball.
        if (t == 64 && !moving && ++settle > 10)
        {
            int n = 0;
            for (int i = 0; i < 10; i++)
                if (pinState[i] == 1)
                    n++;
            finishBall(n);
        }
    }

    private boolean near(int x, int y, int pin, int d)
    {
        return ccMIDlet.sqrtLookup(ccMIDlet.squareSum(pinX[pin] - x, pinY[pin] - y)) < d;
    }

    // the pin falls and flies away from what hit it
    private void knock(int pin, int x, int y, int speed)
    {
        pinState[pin] = 1;
        // Flies away from the hitter, with a small random turn.
        pinAngle[pin] = ccMIDlet.atan2Angle(pinX[pin] - x, pinY[pin] - y) + ccMIDlet.randomRange(-10, 11);
        pinSpeed[pin] = speed;
        ccMIDlet.playSound(10, 1, 100, 0);
    }

    private void render()
    {
        Graphics g = graphics;
        g.setClip(0, 0, 128, 160);
        g.setColor(0x102040);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0x503010);
        g.fillRect(20, 14, 88, 146);
        g.setColor(0xd0a060);
        g.fillRect(34, 14, 60, 146);
        g.setColor(0xc00000);
        g.drawLine(34, 156, 93, 156);
        for (int i = 0; i < 10; i++)
        {
            if (pinState[i] < 2)
            {
                g.setColor(pinState[i] == 0 ? 0xffffff : 0x808080);
                // Lane units over 8 are pixels from x 34; the offsets centre the 8 px pin and 12
                // px ball.
                g.fillArc(30 + pinX[i] / 8, 10 + pinY[i] / 8, 8, 8, 0, 360);
            }
        }
        g.setColor(0x2040ff);
        g.fillArc(28 + ballX / 8, 8 + ballY / 8, 12, 12, 0, 360);
        if (state == 0)
        {
            g.setColor(0xff0000);
            g.drawLine(34 + ballX / 8, 14 + ballY / 8, 34 + (ballX + ccMIDlet.cosLookup(aim) * 320 / 256) / 8, 14 + (ballY + ccMIDlet.sinLookup(aim) * 320 / 256) / 8);
        }
        // score sheet
        for (int f = 0; f < 10; f++)
        {
            g.setColor(f == frame ? 0x404080 : 0);
            // The tenth frame's box is double width.
            g.fillRect(2 + f * 11, 0, f < 9 ? 11 : 22, 12);
            g.setColor(0xffffff);
            g.drawRect(2 + f * 11, 0, f < 9 ? 11 : 22, 12);
            drawText(marks(f), 0, 1, 3 + f * 11, 0, 20);
        }
        drawText("" + scores[0], 0, 1, 127, 14, 24);
    }

    // the marks of a frame's balls bowled so far: X strike, / spare, - no pin
    private String marks(int f)
    {
        String m = "";
        int up = 10;
        boolean rack = true; // the ball is the first on a full rack
        // Only slots already bowled; in the tenth frame every second slot from 18.
        for (int s = f < 9 ? f * 2 : 18; s < slot && s < (f < 9 ? f * 2 + 2 : 23); s += f < 9 ? 1 : 2)
        {
            int p = frames[0][s];
            // A ball that clears all standing pins is X on a full rack, / otherwise.
            m += p == up ? (rack ? "X" : "/") : p == 0 ? "-" : "" + p;
            if (f < 9 && rack && p == 10)
                break;
            // After all pins are down the next ball faces a full rack.
            up = (rack = p == up) ? 10 : up - p;
        }
        return m;
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(buffer, (getWidth() - 128) / 2, (getHeight() - 160) / 2, 20);
    }

    protected final void keyPressed(int k)
    {
        try
        {
            // 4/6/5 stand for left, right and fire; 1 and 3 pass through as they are.
            // getGameAction can throw on an unknown key code.
            key = k == KEY_NUM1 || k == KEY_NUM3 ? k : k == KEY_NUM4 ? LEFT : k == KEY_NUM6 ? RIGHT : k == KEY_NUM5 ? FIRE : getGameAction(k);
        }
        catch (Exception e)
        {
        }
    }

    protected final void hideNotify()
    {
        paused = true;
        ccMIDlet.pauseSound();
    }

    protected final void showNotify()
    {
        paused = false;
        ccMIDlet.resumeSound();
    }
}
