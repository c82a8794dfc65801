package ValroTix;

import SellaNia.cMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class PokerCanvas extends GameCanvas implements Runnable
{
    static Image tableImage = null;
    static Graphics screenGraphics = null;
    public static boolean clipEnabled;
    public static int[] cursorPos = new int[2];
    private static long idleStartTime = 0L;
    public static boolean isLoading = false;
    static boolean ready;
    static boolean dirty;
    static int blinkPhase;
    public static Sprite deckSprite;
    public static Sprite dialogLayer;
    public static Sprite helpPanel;
    public static Sprite buttonSprite;
    public static boolean hidden;
    private static int phase;
    private static long lastTickTime;
    private static int level;
    static boolean menuOpen = false;
    int hintHeight = 0;
    int hintWidth = 0;
    public static Graphics graphics;
    public static Image backImage;
    public static int cursor;
    public static int gameState;
    public static int currentState;
    static int cursorMax;
    static int bonus;
    static boolean modeChanged;
    static boolean autoPlay;
    static int frameCount;
    static int[] cursorPos2 = new int[2];
    public static short[] labelIdsA = {300, 308, 317, 323, 326};
    public static short[] cardOffsets = {306, 315, 321, 324, 329};
    static int betAmount2 = 0;
    static int keyState = 0;
    static int callAmount2 = 0;
    static int drawCount = 0;
    static int dealerPos2 = 0;
    static int actionCount2;
    public static boolean needsRedraw;
    public static boolean actionsTaken;
    public static Player2 currentPlayer;
    public static int chipsLeft;
    public static int currentState2;
    static int flashTimer;
    static boolean inGame;
    static int levelNo;
    static int animFrame2;
    static boolean animForward;
    static Sprite buttonSprite2;
    static Sprite iconSprite;
    static SpriteTrack animator;
    static int levelPage;
    static boolean allLevels;
    static boolean isChecked;
    static boolean isCalling;
    static int nextStateDelay;
    static int cursorY;
    static boolean isMuted;
    static int jackpotAmount;
    static int cardsDealt;
    static int currentSound = -1;
    static final int[] menuIds2 = {275, 276, 277, 278, 279, 280, 281};
    static final int[] buttonIds = {293, 294, 295, 296, 297, 298};
    static final int[] iconIds = {284, 285, 289, 290, 286, 287, 288};
    static final int[] blinkColors;
    static final int[] levelTitleIds;

    private void renderScreen()
    {
        // Cases 5 and 6 fall through on purpose: they initialise a screen and then run the first
        // frame of the state they switched to (2 and 3).
        switch (phase)
        {
            case 1:
            {
                System.gc();

                // resources are loaded one step per frame
                switch (level)
                {

                // Phase 1 loads one step per frame so the progress icon can be redrawn between
                // steps; level counts the steps and passing 7 moves to screen 5.
                case -1:
                    tableImage = Image.createImage(550, 10);
                    screenGraphics = tableImage.getGraphics();
                    loadBuffers();

                    setClipRect(0, 0, 128, 160);
                    fillRectColor(0, 0, 128, 160, 0x000000);
                    level = 0;
                    return;

                case 0:
                    loadResource("/MidnightPoker/1");
                    iconSprite = new Sprite();
                    iconSprite.loadSprite(getResourceBytes(2), 0);
                    level++;
                    break;

                case 1:
                    deckSprite = new Sprite();
                    deckSprite.loadSprite(getResourceBytes(0), 0);
                    deckSprite.setFrame(0, 0, -1, -1);
                    deckSprite.setFrame(2, 0, -1, -1);

                    dialogLayer = new Sprite();
                    dialogLayer.loadSprite(getResourceBytes(1), 0);
                    dialogLayer.setFrame(0, 0, -1, -1);
                    setStringData(getResourceBytes(cMIDlet.language == 1 ? 5 : 4), null);
                    level++;
                    break;

                case 2:

                    buttonSprite = new Sprite();
                    buttonSprite.loadSprite(getResourceBytes(3), 0);
                    buttonSprite.setFrame(0, 0, -1, -1);

                    clearResources2();
                    level++;
                    break;

                case 3:
                    loadResource("/MidnightPoker/2");
                    buttonSprite2 = new Sprite();
                    buttonSprite2.loadSprite(getResourceBytes(3), 0);
                    buttonSprite2.setFrame(0, 0, -1, -1);
                    animator = new SpriteTrack(buttonSprite2);
                    clearResources2();
                    releaseBuffers();
                    level++;
                    break;

                case 4:
                    loadMusic();
                    level++;
                    break;

                case 5:
                    initResources();
                    level++;
                    break;

                case 6:
                    level++;
                    break;

                case 7:
                    level++;
                    break;

                }

                System.gc();

                if (level > 7)
                {
                    needsRedraw = true;
                    actionsTaken = true;
                    level = 0;
                    setScreen(5);
                }
                else
                {
                    setClipRect(0, 0, 128, 160);
                    fillRectColor(0, 0, 128, 160, 0x000000);

                    // Progress frame index follows the load step, so frames 8 upward are shown as
                    // level grows from 1 to 7.
                    iconSprite.drawFrame(8 + (level - 1), 64, 80, 0, 0, 0);

                    if (cMIDlet.language == 1)
                        iconSprite.drawFrame(16, 59, 116, 0, 0, 1);

                    else
                        iconSprite.drawFrame(15, 64, 116, 0, 0, 1);
                }

                break;
            }
            case 5:
            {
                setSoftKeys(-1, -1);
                cursor = 1;
                needsRedraw = true;
                isCalling = true;
                inGame = false;
                if (currentSound != 2)
                {
                    stopMusic();
                }
                setScreen(2);
                level = 0;
                cursorMax = 7;
                bonus = 1;
                setMode(0);
                setSoftKeys(-1, 0);
            }
            case 2:
            {
                handleInput();

                updateMenu();
                if (isLoading)
                {
                    // build the hint box on the first frame, then slide it in, hold it and slide it out
                    if (level == 0)
                    {
                        // Box height fits two text lines plus 10 px padding, width is the wider of
                        // title and body plus 7 px for the border.
                        String title = getString(340);
                        String body = getString(341);
                        deckSprite.setText(title);
                        hintHeight = 10 + 2 * Sprite.lineHeight;
                        hintWidth = Sprite.textWidth;
                        deckSprite.setText(body);

                        if (Sprite.textWidth > hintWidth)
                            hintWidth = Sprite.textWidth;

                        hintWidth += 7;
                        backImage = Image.createImage(hintWidth, hintHeight);

                        Graphics tmpGraphics = backImage.getGraphics();
                        tmpGraphics.setColor(0x004400);
                        tmpGraphics.fillRect(0, 0, hintWidth, hintHeight);
                        tmpGraphics.setColor(0xFFFFFF);
                        tmpGraphics.drawRect(2, 2, hintWidth - 4, hintHeight - 4);

                        // draw the text into the box image instead of the screen
                        Graphics savedGraphics = graphics;

                        graphics = tmpGraphics;
                        deckSprite.textStyle = 0;
                        deckSprite.drawText(title, 4, 4, Graphics.LEFT | Graphics.TOP);
                        deckSprite.drawText(body, 4, 15, Graphics.LEFT | Graphics.TOP);

                        graphics = savedGraphics;
                        playMusic(2);
                    }

                    // Slide in 2 px per frame until the whole box shows, hold until level 60, then
                    // shrink 2 px per frame, repainting the uncovered 2-px strip from the
                    // background frame. After hintHeight hits 0 the image is released.
                    if (2 * level <= hintHeight)
                    {
                        graphics.drawImage(backImage, 0, 160 - 2 * level, Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        if (level <= 60)
                        {
                            graphics.drawImage(backImage, 0, 160 - hintHeight, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            if (level > 60 && hintHeight > 0)
                            {
                                hintHeight -= 2;
                                graphics.drawImage(backImage, 0, 160 - hintHeight, Graphics.LEFT | Graphics.TOP);
                                graphics.setClip(0, 160 - hintHeight - 2, hintWidth, 2);
                                buttonSprite.drawFrame(0, 0, 0, 0, 0, 0);
                                graphics.setClip(0, 0, 128, 160);
                            }
                            else
                            {
                                backImage = null;
                            }
                        }
                    }

                    level++;
                }

                break;
            }

            case 6:
            {
                setupTable(5);
                startGame();
                setScreen(3);
            }
            case 3:
            {
                updateState();
                runScreenLogic();
                break;
            }
        }

        drawSoftKeys();
    }

    private static String formatMessage(String template, String arg1, String arg2, String arg3, String arg4)
    {
        String[] values = {arg1, arg2, arg3, arg4};
        String result = "";
        int argIndex = 0;
        int pos;

        // "%x" takes the next argument, "|%" stands for a literal '%'
        while ((pos = template.indexOf("%")) >= 0)
        {
            // pos > 0 is implied once pos != 0, so only the preceding '|' decides between argument
            // and literal.
            if (pos == 0 || (pos > 0 && template.charAt(pos - 1) != '|'))
                {
                    if (values[argIndex] != null)
                        result = result + template.substring(0, pos) + values[argIndex++];
                    else
                        result = result + template.substring(0, pos) + " ";

                    template = template.substring(pos + 2, template.length());
                }
            else
                {
                    result = result + template.substring(0, pos - 1) + "%";
                    template = template.substring(pos + 1, template.length());
                }
        }

        result += template;
        return result;
    }

    public final void paint(Graphics g)
    {
        graphics = g;

        // keys pressed since the previous frame
        keyState = ~betAmount2 & callAmount2;
        // Must run after keyState is computed, or the press would be masked by its own current
        // state and never seen.
        betAmount2 = callAmount2;

        if (clipEnabled)
        {
            graphics.setClip(0, 0, 128, 160);
        }

        try
        {
            renderScreen();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Idle timeout: after 60 s in this in-game state without the menu open, switch to screen
        // 4. idleStartTime is only read here.
        if (phase == 3 && currentState2 == 2 && chipsLeft != 3 && !menuOpen)
        {
            if (System.currentTimeMillis() - idleStartTime > 60000L)
            {
                graphics.setClip(0, 0, 128, 160); // reset clip before screen transition
                setScreen(4);
                return;
            }
        }
    }

    private boolean initResources()
    {
        dirty = true;
        ready = true;

        cursorPos2[0] = -1;
        cursorPos2[1] = -1;

        lastTickTime = 0L;

        setupTable(5);
        currentPlayer = new Player2(getString(0), 0, false);
        actionCount2 = 0;

        return true;
    }

    private static void setScreen(int newPhase)
    {
        phase = newPhase;
        switch (newPhase)
        {
            case 1:
                setScreenState(1, 0, 0, 0, 0, 0);
                break;
            case 2:
                setScreenState(2, 0, 0, 0, 0, 0);
                break;
            case 3:
                setScreenState(3, 1, 1, 1, 1, 1);
                startGame();
                break;
            case 5:
                clearResources();
                level = 0;
                break;
        }
    }

    private static void setMode(int mode)
    {
        // Any mode other than 0 counts as changed, which enables the blink animation in
        // updateMenu.
        modeChanged = mode != 0;
        currentState = mode;
    }

    private static boolean drawHeader(boolean z1)
    {
        if (z1 || needsRedraw)
        {
            fillRectColor(-1, 27, 130, 106, 0x000000);
            drawRectColor(-1, 27, 129, 105, 0xFFFFFF);

            return false;
        }

        return false;
    }

    private static void setSoftKeys(int i1, int i2)
    {
        cursorPos2[0] = i1;
        cursorPos2[1] = i2;
    }

    private static void drawSoftKeys()
    {
        if (deckSprite != null)
        {
            deckSprite.textStyle = 0;

            if (cursorPos2[0] != -1)
                deckSprite.drawText(getString(iconIds[cursorPos2[0]]), 1, 149, Graphics.LEFT);

            if (cursorPos2[1] != -1)
                deckSprite.drawText(getString(iconIds[cursorPos2[1]]), 127, 149, Graphics.RIGHT);
        }
    }

    private static void drawConfirm(int i1, int i2, boolean z1)
    {
        if (i1 != -1)
        {
            dialogLayer.textStyle = 2;
            dialogLayer.drawText(getString(i1), 64, 44, Graphics.HCENTER);
        }

        if (i2 != -1)
        {
            deckSprite.textStyle = 0;
            deckSprite.drawTextBox(getString(i2), 64, 80, 3);
        }

        // left button
        String yes = getString(289);
        if (z1) yes = ">" + yes + "<";

        dialogLayer.textStyle = z1 ? 2 : 0;
        dialogLayer.drawText(yes, 32, 107, Graphics.HCENTER);

        // right button
        String no = getString(290);
        if (!z1) no = ">" + no + "<";

        dialogLayer.textStyle = z1 ? 0 : 2;
        dialogLayer.drawText(no, 96, 107, Graphics.HCENTER);
    }

    private static void updateMenu()
    {
        if (needsRedraw)
        {
            if (buttonSprite == null)
            {
                // load the button sprite if it is not loaded yet
                loadResource("/1");
                buttonSprite = new Sprite();
                buttonSprite.loadSprite(getResourceBytes(3), 0);
                clearResources2();
            }

            graphics.setClip(0, 0, 128, 160);
            buttonSprite.drawFrame(0, 0, 0, 0, 0, 0);
            fillBackground(graphics, 0x9F000000, -1, 27, 130, 106);
            drawRectColor(-1, 27, 129, 105, 0xFFFFFF);
        }

        if (modeChanged && isChecked)
        {
            // Ping-pong animFrame2 between 1 and 5 to index blinkColors for the highlight bar.
            animFrame2 = animForward ? animFrame2 + 1 : animFrame2 - 1;

            if (animFrame2 >= 6)
            {
                animForward = false;
                animFrame2--;
            }
            else if (animFrame2 <= 0)
            {
                animForward = true;
                animFrame2++;
            }
        }

        if (isCalling)
        {
            switch (currentState)
            {

                case 0:
                    if (needsRedraw)
                    {
                        dialogLayer.textStyle = 2;
                        dialogLayer.drawText(getString(274), 64, 22, Graphics.HCENTER);

                        // Entries 1 and 6 are drawn in style 0 and the rest in style 1; moveCursor
                        // below only lets the cursor stop on 1 and 6 in mode 0.
                        for (int i = 0; i < 7; i++)
                        {
                            deckSprite.textStyle = cursor == i + 1 ? 6 : (i + 1 == 1 || i + 1 == 6) ? 0 : 1;
                            deckSprite.drawText(cursor == i + 1 ? "> " + expandEscapes(getString(menuIds2[i])) : expandEscapes(getString(menuIds2[i])), 64, 42 + 10 * i, Graphics.HCENTER);
                        }
                    }
                    else if (actionsTaken)
                    {
                        deckSprite.textStyle = 6;
                        deckSprite.drawText(getString(menuIds2[cursor - 1]), 64, 42 + 10 * (cursor - 1), Graphics.HCENTER);
                        deckSprite.textStyle = 0;
                        deckSprite.drawText(getString(menuIds2[gameState - 1]), 64, 42 + 10 * (gameState - 1), Graphics.HCENTER);
                    }

                    break;

                case 2:
                    drawMainMenu(false);

                    break;

                case 4:
                    if (needsRedraw)
                    {
                        drawConfirm(282, 283, autoPlay);
                    }

                    break;

                case 3:
                    if (needsRedraw)
                    {
                        dialogLayer.textStyle = 2;
                        dialogLayer.drawText(getString(330), 64, 48, Graphics.HCENTER);

                        if (levelNo > 0)
                            dialogLayer.drawText("<", 10, 48, Graphics.HCENTER);

                        if (levelNo < 0)
                            dialogLayer.drawText(">", 118, 48, Graphics.HCENTER);

                        for (int i = 0; i < 10; i++)
                        {
                            // Lines are message ids 331 to 338 only; id 338 gets the application
                            // version appended from the MIDlet property.
                            int msgId = 331 + levelNo * 10 + i;
                            if (msgId >= 339)
                                break;

                            String text = msgId == 338 ? getString(338) + " " + ((MIDlet) GloftMHMP.midlet).getAppProperty("MIDlet-Version") : getString(msgId);
                            deckSprite.drawText(text, 64, 57 + Sprite.lineHeight * i, Graphics.HCENTER);
                        }

                        needsRedraw = false;
                    }

                    break;

                case 5:
                    drawLevelSelect();

                    break;

            }
        }

        // The redraw flags are consumed once per frame after all drawing has used them.
        if (needsRedraw || actionsTaken)
        {
            needsRedraw = false;
            actionsTaken = false;
        }
    }

    private static String wrapText(String text, int charsPerLine, int maxWidth)
    {
        int lineStart = 0;
        // step is the character budget per line, e.g. maxWidth 126, charsPerLine 5 gives 126/5-1 =
        // 24. A line containing no space before its limit walks end back past lineStart and can
        // reach index -1.
        int step = maxWidth / charsPerLine - 1;
        int end = step;
        String wrapped = "";

        while (end < text.length())
        {
            // step back to the last space of the line
            while (text.charAt(end) != ' ')
                end--;

            wrapped += text.substring(lineStart, end) + "\n";
            lineStart = end + 1;
            end = lineStart + step;
        }

        wrapped += text.substring(lineStart);
        return wrapped;
    }

    private static void drawLevelSelect()
    {
        dialogLayer.textStyle = 2;
        dialogLayer.drawText(getString(levelTitleIds[levelPage]), 64, 48, Graphics.HCENTER);

        if (levelNo > 0 || (allLevels && levelPage > 0))
            dialogLayer.drawText("<", 10, 48, Graphics.HCENTER);

        if (levelNo < cardOffsets[levelPage] - labelIdsA[levelPage] || (allLevels && levelPage < 4))
            dialogLayer.drawText(">", 118, 48, Graphics.HCENTER);

        deckSprite.textStyle = 0;
        // Wrap mode is forced to 1 just for this box and restored afterwards so other text keeps
        // its mode.
        int savedWrapMode = deckSprite.wrapMode;
        deckSprite.wrapMode = 1;
        deckSprite.drawTextBox(wrapText(getString(labelIdsA[levelPage] + levelNo), 5, 126), 2, 57, Graphics.LEFT);
        deckSprite.wrapMode = savedWrapMode;
    }

    private static void drawMainMenu(boolean z1)
    {
        fillRectColor(0, 49 + 11 * cursor, 129, 11, blinkColors[animFrame2]);

        if (needsRedraw)
        {
            dialogLayer.textStyle = 0;
            dialogLayer.drawText(getString(292), 64, 34, Graphics.HCENTER);

            for (int i = 0; i < 7 - (z1 ? 1 : 0); i++)
            {
                deckSprite.textStyle = cursor == i ? 3 : 0;
                deckSprite.drawText(getString(buttonIds[i]), 2, 50 + 11 * i, Graphics.LEFT);
            }
        }
        else
        {
            if (actionsTaken)
            {
                fillRectColor(0, 49 + 11 * gameState, 128, 11, 0x000000);
                deckSprite.textStyle = 0;
                deckSprite.drawText(getString(buttonIds[gameState]), 2, 50 + 11 * gameState, Graphics.LEFT);
            }

            deckSprite.textStyle = 6;
            deckSprite.drawText(getString(buttonIds[cursor]), 2, 50 + 11 * cursor, Graphics.LEFT);
        }
    }

    private static void moveCursor()
    {
        if ((keyState & 0x404) != 0)
        {
            gameState = cursor;
            cursor--;

            if (cursor < bonus)
                cursor = cursorMax;

            // In mode 0 only entries 1 and 6 are selectable, so moving up from 6 lands on 1 and
            // wrapping goes back to 6.
            if (currentState == 0)
            {
                if (cursor == 5)
                    cursor = 1;

                if (cursor == 7)
                    cursor = 6;
            }

            actionsTaken = true;
        }

        if ((keyState & 0x900) != 0)
        {
            gameState = cursor;
            cursor++;

            if (cursor > cursorMax)
                cursor = bonus;

            // Moving down from 1 jumps to 6, and from 6 wraps to 1.
            if (currentState == 0)
            {
                if (cursor == 2)
                    cursor = 6;

                if (cursor == 7)
                    cursor = 1;
            }

            actionsTaken = true;
        }
    }

    private static void handleInput()
    {
        moveCursor();

        if ((keyState & 0x1fd74) != 0)
            needsRedraw = true;

        if ((keyState & 0x2040) != 0)
            autoPlay = false;

        if ((keyState & 0x1010) != 0)
            autoPlay = true;

        if ((keyState & 0x8000) != 0 && (currentState == 2 || currentState == 4))
        {
            cursor = 1;
            cursorMax = 7;
            bonus = 1;
            setMode(0);
            setSoftKeys(-1, 0);
        }

        switch (currentState)
        {

            case 0:
                if ((keyState & 0x14020) != 0)
                    switch (cursor)
                    {

                        case 1:
                            setScreen(6);
                            stopMusic();
                            playMusic(4);
                            setSoftKeys(-1, -1);
                            return;

                        case 6:
                            frameCount = -1;
                            setSoftKeys(1, 0);
                            levelNo = 0;
                            setSoftKeys(1, -1);
                            isChecked = false;
                            setMode(3);
                            break;
                    }

                break;

            case 2:
                handleModeSelect();
                return;

            case 3:
                if ((keyState & 0x2040) != 0)
                {
                    levelNo++;
                    if (levelNo == 1)
                        levelNo = 0;

                    autoPlay = false;
                }
                else
                if ((keyState & 0x1010) != 0)
                {
                    levelNo--;
                    if (levelNo < 0)
                        levelNo = 0;

                    autoPlay = true;
                }
                if ((keyState & 0x8000) != 0)
                {
                    cursor = 1;
                    cursorMax = 7;
                    bonus = 1;
                    setMode(0);
                    setSoftKeys(-1, 0);
                    return;
                }

                break;

            case 4:
                if ((keyState & 0x14020) != 0)
                {
                    if (autoPlay)
                    {
                        GloftMHMP.shutdown(false);
                        return;
                    }
                    else
                    {
                        cursor = 7;
                        cursorMax = 7;
                        bonus = 1;
                        setMode(0);
                        setSoftKeys(-1, 0);
                        return;
                    }
                }
                break;

            case 5:
                handleLevelInput();
                return;
        }
    }

    private static void handleLevelInput()
    {
        if ((keyState & 0x2040) != 0)
        {
            levelNo++;
            setSoftKeys(1, -1);

            // levelNo may reach cardOffsets-labelIdsA for the page; one past that either advances
            // to the next page when all pages are shown, or is stepped back.
            if (levelNo == cardOffsets[levelPage] - labelIdsA[levelPage] + 1)
            {
                if (allLevels)
                {
                    if (levelPage < 4)
                    {
                        levelPage++;
                        levelNo = 0;
                    }
                    else
                        levelNo--;
                }
                else
                    levelNo--;
            }

            autoPlay = false;
        }
        else
        if ((keyState & 0x1010) != 0)
        {
            levelNo--;
            setSoftKeys(1, -1);
            if (levelNo < 0)
                if (currentState == 5)
                {
                    if (allLevels)
                    {
                        levelPage--;
                        levelNo = 0;
                        if (levelPage < 0)
                            levelPage = 0;
                    }
                    else
                        levelNo = 0;
                }
                else
                    levelNo = 0;
        }
        else
        if ((keyState & 0x8000) != 0)
        {
            cursor = 0;
            // During play (phase 3) the mode list has one entry fewer, matching drawMainMenu(true)
            // drawing six rows.
            cursorMax = 6 - (phase == 3 ? 1 : 0);
            bonus = 0;
            isChecked = true;
            setMode(2);
            setSoftKeys(1, 0);
        }
    }

    private static void handleModeSelect()
    {
        if ((keyState & 0x14020) != 0)
            switch (cursor)
            {

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // entry 0 shows all pages, the others one page each
                    allLevels = cursor == 0;
                    levelPage = allLevels ? 0 : cursor - 1;
                    setSoftKeys(1, -1);
                    isChecked = false;
                    levelNo = 0;
                    setMode(5);
                    break;
            }
    }

    public final void keyPressed(int keyCode)
    {
        // While dealerPos2 is positive, presses and repeats are dropped entirely; releases are
        // still processed below.
        if (dealerPos2 > 0)
            return;

        callAmount2 = keyToFlag(keyCode);
    }

    protected final void keyRepeated(int keyCode)
    {
        if (dealerPos2 > 0)
            return;

        callAmount2 = keyToFlag(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        int flag = keyToFlag(keyCode);

        // A key released after paint has already latched it is cleared from the held set. A key
        // released before any frame saw it goes into drawCount instead, so a quick tap is not lost
        // from callAmount2 here.
        if ((betAmount2 & flag) != 0)
        {
            callAmount2 &= ~flag;
        }
        else
        {
            drawCount |= flag;
        }

        // remember released digit keys other than 5
        cursorY = (keyToFlag(keyCode) & 1) != 0 || (keyToFlag(keyCode) & 2) != 0 || (keyToFlag(keyCode) & 4) != 0 || (keyToFlag(keyCode) & 8) != 0 || (keyToFlag(keyCode) & 0x10) != 0 || (keyToFlag(keyCode) & 0x40) != 0 || (keyToFlag(keyCode) & 0x80) != 0 || (keyToFlag(keyCode) & 0x100) != 0 || (keyToFlag(keyCode) & 0x200) != 0 ? keyToFlag(keyCode) : -1;

        isMuted = true;
    }

    /**
     * Each key maps to one distinct bit so several keys can share one int mask. 0x404 is NUM2 or
     * code -1, 0x900 is NUM8 or code -2, 0x2040 is NUM6 or code -4, 0x1010 is NUM4 or code -3,
     * 0x14020 is NUM5, code -5 or code -7, and 0x8000 is code -6. Unknown keys map to 0 and are
     * ignored.
     */
    private static int keyToFlag(int key)
    {
        switch (key)
        {

            case KEY_NUM0:
                return 1;

            case KEY_NUM1:
                return 2;

            case KEY_NUM2:
                return 4;

            case KEY_NUM3:
                return 8;

            case KEY_NUM4:
                return 16;

            case KEY_NUM5:
                return 32;

            case KEY_NUM6:
                return 64;

            case KEY_NUM7:
                return 128;

            case KEY_NUM8:
                return 256;

            case KEY_NUM9:
                return 512;

            case -1:
                return 1024;

            case -2:
                return 2048;

            case -3:
                return 4096;

            case -4:
                return 8192;

            case -5:
                return 16384;

            case -6:
                return 32768;

            case -7:
                return 65536;

            case KEY_STAR:
                return 262144;

            case KEY_POUND:
                return 524288;

            case -23:
                return 131072;

        }

        return 0;
    }
}
