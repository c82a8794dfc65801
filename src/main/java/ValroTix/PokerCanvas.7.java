package ValroTix;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PokerCanvas extends GameCanvas implements Runnable{
static Image splashImage = null;
public static int[] cursorPos = new int[2];
private static long idleStartTime = 0L;
static boolean ready;
static int blinkPhase;
public static Sprite deckSprite;
public static Sprite dialogLayer;
public static Sprite helpPanel;
public static Sprite auxSprite;
public static boolean statusFlag;
private static long lastTickTime;
public static Random random = new Random();
public static int playerIndex;
static boolean menuOpen = false;
public static Graphics graphics;
public static int cursor;
public static int currentState;
static int cursorMax;
static int bonus;
static boolean autoPlay;
static int tickCount;
public static short[] textIds = {306, 315, 321, 324, 329};
static int lastKeyCode = 0;
static int keyState = 0;
static int heldKeys = 0;
public static boolean needsRedraw;
public static boolean menuChanged;
public static Player2 currentPlayer;
public static int currentSubState;
public static int phase2;
static int prevState;
static int betType;
static int flashTimer;
static int[] roundFlags = new int[3];
static boolean hasBonus;
static int dealer;
static boolean endOfTurn;
static boolean optionEnabled;
static boolean confirmed;
static boolean bidding;
static boolean confirmPending;
static boolean animating;
static String playerName;
static boolean bigFont;
static boolean allInDeclared;
static boolean pendingInput;
static int actionsCount;
static int activeIndex;
static int activeSeat;
static int foldedSeat;
static int actionCount;
static int cursorRow;
static int actionType;
static int lastAction;
static String currentMessage;
String hintText;
static int chatIndex;
static int dealtCount;
static Sprite buttonSprite2;
static Sprite tableSprite;
static Sprite deckSprite2;
static Animator[] animators = new Animator[4];
static Animator animator;
static int callAmount;
static Sprite[] cardSprites = new Sprite[4];
int bankAmount;
static int bettingRound;
static int blinkToggle;
static long deadlineTime;
static int blinkPeriod;
static boolean isAllIn;
static boolean hintActive;
static long handStartTime;
static long blindStartTime;
static long lastActionTime;
long frameDelta;
static int turnCounter;
static boolean introActive;
static int blindLevel;
static long introStartTime;
static int[] dealerPos = new int[2];
static String footerText;
static int dragIndex;
static long focusTime;
static int waitCounter;
static boolean isChecked;
static int levelPage;
static boolean gameEnded;
static int dealIndex;
static boolean needsLayout;
static int highCard;
public static int selectedIndex = -1;
static boolean hasPendingInput = false;
static boolean introSkip = false;
static String bonusText;
static int deckOffset;
static Image backgroundImage;
static Graphics cacheGraphics;
static String emptyText = "";
static int scrollPos;
static int scrollLimit;
static int menuIndex;
static boolean forcedShow;
static PokerGameCanvas[] opponents;
static byte playerCount;
static byte cardSlot;
static byte leftSeat;
static int dealtCount2;
static int[] playerScores = new int[5];
static int accumulatedBet;
static int currentBet;
static int minRaise;
static int[] kickerValues = new int[5];
static boolean isStraightFlush;
static byte currentPlayerIndex;
static int bigBlind;
static Player2[] players;
static final int[] cardRankIds;
static final int[] rankTable;
static final int[] suitTable;

private void handleTurnEnd() {
animating = false;
selectedIndex = -1;
if(chatIndex == 1){ 

// Show the hands and determine the winner
confirmPending = false;
int fe = 0;
int oneAliveSeat = -1;

for (int i = 0; i < playerCount; ++i) {
    if (!players[i].sitOut && !players[i].folded) {
        players[i].reset();
        oneAliveSeat = i;
    } else {
        players[i].slot = -1;
        fe++;
    }
}
showdown();

for (int i = 0; i < playerCount; ++i) {
    playerScores[i] = 0;
}

distributePot();

if (isStraightFlush) {
    currentMessage = getString(37);
}
else 
{
    if (currentPlayerIndex == playerIndex) {
        stopMusic();
        playMusic(0x6);
        Math.abs(random.nextInt());

        // The winning message depends on how the local win compares with the two round thresholds;
        // only a win above both turns on the bonus blink.
        if (playerScores[playerIndex] <= roundFlags[0]) {
            currentMessage = getString(cardRankIds[4]);
            deckOffset = 4;
            hasBonus = false;
            
        } else if (playerScores[playerIndex] <= roundFlags[1]) {
            currentMessage = getString(cardRankIds[0]);
            deckOffset = 0;
            hasBonus = false;
        } else {
            currentMessage = getString(cardRankIds[0]);
            deckOffset = 0;
            hasBonus = true;
        }

        bonusText = new StringBuffer().append("$").append(playerScores[currentPlayerIndex]).toString();
        callAmount = 64;
    }
    else 
    {
        currentMessage = new StringBuffer().append(players[currentPlayerIndex].name).append(" ").append(getString(36)).append(" $").append(playerScores[currentPlayerIndex]).toString();
        playMusic(0x7);
        // Other winners' messages start left of the screen by one text width, so the scroll code
        // slides them in 8 pixels per frame until they reach 64.
        callAmount = -Sprite.textWidth;
    }
}

hintText = emptyText;

// Everyone but one player folded
if (fe == playerCount - 1) {
    String message = formatMessage(getString(currentPlayerIndex != playerIndex ? 240 : 241), players[oneAliveSeat].name, "","",""); 
    showMessage(message, false, false);
    hintText = message;
    isStraightFlush = false;
    currentPlayerIndex = (byte) oneAliveSeat;
}

dialogLayer.setText(currentMessage);
playerName = new StringBuffer().append("").append(dealtCount2).toString();
abbreviateLabel(playerName, dealtCount2);
deckSprite.setText(playerName);
// The pot label is right-aligned with a 5 pixel margin against x 125, using the width measured
// when its text was set.
cursorPos[0] = 125 - Sprite.textWidth - 5;
cursorPos[1] = 13;
animator.start(0, cursorPos);
}

// Text scroll
if (currentPlayerIndex == playerIndex && !isStraightFlush) {

if (deckOffset < 5) {
    currentMessage = getString(cardRankIds[deckOffset]);
    deckOffset++;
}

}
else {
    if (callAmount >= 64) {
            callAmount = 64;
        } else if (callAmount < 64) {
            callAmount += 8;
        }
}

// emptyText is only ever read here, so this branch toggles on every call: one call shows the hint
// alone, the next shows the prefixed line, and so on.
if (emptyText.compareTo("") == 0) {
        if (confirmed) {
            showMessage(hintText, false, false);
            confirmed = false;
        } else {
            String message = new StringBuffer().append(getString(237)).append("                        ").append(hintText).toString();

            showMessage(message, true, false);
            confirmed = true;
        }
    }

// Any key except 0x20000 ends the hand and updates the player's statistics
if(keyState != 0 && ( keyState & 0x20000) == 0 ){

if((bigFont) && (!players[playerIndex].folded)) {
    players[playerIndex].roundsPlayed++;
}
if (currentPlayerIndex == playerIndex) {
    players[playerIndex].turns++;
    if ((bigFont)) {
        players[playerIndex].showCount++;
        bigFont = false;
    }
}
if (!players[playerIndex].folded) {
    players[playerIndex].stats[0]++;
}

setPendingState(9);
playMusic(0x8);
chatIndex = 0;
forcedShow=true;
}
}

private static void renderFrame2(){
    if (backgroundImage != null) {
        graphics.drawImage(backgroundImage, 128, 160, 40);
    }

    deckSprite2.drawFrame(0, dealerPos[0], dealerPos[1], 0, 0, 0);
    buttonSprite2.drawAt(1, 118, 150, 0);

    pushClip();
    // Speech box shown for three seconds once the slide-in has finished
    if (introActive && System.currentTimeMillis() - introStartTime < 3000L) {
        deckSprite.setText(footerText);

        int introBoxHeight = Sprite.textHeight + 6;
        int introBoxWidth = Sprite.textWidth + 7;
        // The speech box ends at x 83 and is clamped at the left edge, so wide text grows to the
        // right rather than leaving the screen.
        int introBoxX = 83 - introBoxWidth < 0 ? 0 : 83 - introBoxWidth;
        int introBoxY = 116 - introBoxHeight;

        drawRoundedBox(introBoxX, introBoxY, introBoxWidth, introBoxHeight, 2034791, 5854945);
        deckSprite.mode = 0;
        deckSprite.drawText(footerText, introBoxX + (introBoxWidth - Sprite.textWidth) / 2, introBoxY + (introBoxHeight - Sprite.textHeight) / 2, 4);

        drawCardCorner(introBoxX + (introBoxWidth - 10), introBoxY + (introBoxHeight - 1), 0, 2034791, 5854945);
    }
    popClip();
}


private static void renderGameScreen() {
int activePlayers = 0;

for (int i = 0; i < playerCount; i++) {
    if (!players[i].folded && !players[i].sitOut) {
        activePlayers++;
    }
}

if (phase2 == 5) {

pushClip();
    dialogLayer.setText(currentMessage);

    
    setClipRect(0, 52 , 128, Sprite.textHeight);

  drawTable(false, false);
  if (chatIndex == 1 || dealtCount == 1) {
        drawKickerRow(kickerValues, true);
        drawPot(dealtCount2);
        drawSeatMarkers();  

        if (currentPlayerIndex != playerIndex) {
            byte turnIndex = currentPlayerIndex;

            pushClip();
            setClipRect(4, 12, 33, 34);

            fillRectColor(4, 12, 33, 34, 0);

            cardSprites[turnIndex].drawFrame(0, 4, 13, 0, 0, 0);
            fillRectColor(4, 11, 32, 1, 5854945);
            fillRectColor(4, 45, 32, 1, 5854945);
            fillRectColor(4, 11, 1, 35, 5854945);
            fillRectColor(37, 13, 1, 31, 5854945);
            fillRectColor(36, 12, 1, 1, 5854945);
            fillRectColor(36, 44, 1, 1, 5854945);
            popClip();
        }
    }

    if (currentPlayerIndex == playerIndex) {

        pushClip();
        setClipRect(4, 12, 33, 34);
        fillRectColor(4, 12, 33, 34, 0);
        buttonSprite2.drawFrame(10 + dealtCount % 6, 20, 29, 0, 0, 0);
        popClip();
    }

    // Blink control
    blinkPhase = blinkPhase == 0 ? 1 : 0;

    int mode;

if (hasBonus) {
    mode = blinkPhase;
}
else {
    mode = 0;
}

    dialogLayer.mode = mode;
    if (currentMessage != null) {
        dialogLayer.drawText(currentMessage, callAmount, 52, 1);
    }

    // The amount line appears only after the scroll has shown all five rank messages, which leaves
    // deckOffset at 5.
    if (currentPlayerIndex == playerIndex && deckOffset >= 5){
        dialogLayer.mode = blinkPhase;

        pushClip();

        setClipRect(0, 52 + Sprite.textHeight, 128 , Sprite.textHeight);
        dialogLayer.drawText(bonusText, 64, 52 + Sprite.textHeight, 1);
        popClip();
    }

popClip();
}

if (activePlayers != 1 && phase2 == 5) {
    pushClip();
    setClipRect(0, 0, 128, 160);
    drawSeatBets(opponents);

    if (players[playerIndex].folded) {
        drawFoldedOverlay();
    }

    popClip();
}
}

/**
 *   Applies the pending action of the given seat once a second has passed
 *   since the last action and the active animation has stopped, then moves
 *   on to the next state. While an all-in hint is showing, only its timers run.
 */
private void updateStageTimer(int seat) {
long currentTime = System.currentTimeMillis();

if (isAllIn && hintActive) {

    if (currentTime - deadlineTime >= blinkPeriod) {
        blinkToggle ^= 1;
        deadlineTime = currentTime;
        // Each toggle shortens the blink period by an eighth, so the all-in hint blinks faster the
        // longer it stays up; for example 400 ms becomes 350, then 307.
        blinkPeriod -= blinkPeriod >> 3;
    }

    if (currentTime - handStartTime >= 3500L) {

        hintActive = false;
        needsRedraw = true;
        playModeSound(actionType);
    }

    if (currentTime - blindStartTime >= 583L) {

        bettingRound++;
        blindStartTime = currentTime;
    } 

    frameDelta = currentTime;
    return;
}

boolean isPlayerActive = animators[activeSeat].active;

// An action is applied only after a second since the last action, a second since the all-in hint
// last ran, and once the seat's animator has stopped; otherwise the call does nothing.
if (currentTime - lastActionTime >= 1000L && currentTime - frameDelta >= 1000L && !isPlayerActive) {

    bankAmount++;

    if (actionType != 0x5 && actionType != 0x2 && actionType != 0x4) {
        if (actionType == 0x3) {
            getString(14);
        } else if (actionType == 0x1) {
            getString(15);
        }
    } else {

        int newSeatPlayer = 0;
        int currentBet2 = currentBet;

        if (actionType == 0x4) {
            // For action 4 the seat first commits the gap between the current bet and the active
            // player's seat amount, and that table bet then stays at the current bet.
            players[seat].commit(currentBet - players[activeIndex].seat);
            newSeatPlayer = currentBet;
        }

        int betAmount = players[seat].applyAction(actionType);

        if (actionType == 0x2 || actionType == 0x5) {
            newSeatPlayer = players[seat].seat;
        }

        accumulatedBet += betAmount;
        // Actions 2 and 5 set the table bet to the seat's new total, action 4 keeps it at the old
        // bet, and any other action reaches this line with zero.
        currentBet = newSeatPlayer;

        if (actionType == 0x2) {
            getString(17);
        } else if (actionType == 0x5) {
            getString(18);
            allInDeclared = true;
        } else {
            getString(16);
        }

        if ((actionType == 0x5 || actionType == 0x2)) {
            // The minimum raise becomes the size of this raise; for example a bet going from 20 to
            // 50 makes the next legal raise at least 30.
            minRaise = currentBet - currentBet2;
        }
    }

    if (activeIndex != foldedSeat) {

        // The marker seat is set by the first action of a round and moved by every raise (2) or
        // all-in (5), so play goes round again to the last raiser.
        if (foldedSeat == -1 || actionType == 0x2 || actionType == 0x5) {
            foldedSeat = activeIndex;
        }

        if (actionType == 0x1) {
            players[activeIndex].folded = true;
        }

        if (isAllIn) {

            int activeCount = 0;

            for (int i = 0; i < playerCount; i++) {
                if (!players[i].sitOut && !players[i].folded) {
                    activeCount++;
                }
            }

            // With a single player left in, state 5 ends the hand at once; bidding records whether
            // that survivor is someone other than the local player.
            if (activeCount == 1) {
                bidding = players[playerIndex].folded;
                dealer = 0x5;
            } else {
                dealer = 0x4;
            }

            // While ready is set, the all-in path goes to state 7 and leaves the action fields
            // untouched, so they are still set when that state runs.
            if (ready) {
                setPendingState(7);
                return;
            }

            isAllIn = false;
            actionType = 0x0;
            actionsCount = 0x0;
            lastAction = actionType;
            flashTimer = 0x1;
            pendingInput = true;
            needsRedraw = true;
            selectSeat(activeIndex);
            setPendingState(dealer);
            return;
        }

        selectSeat(activeIndex);

        if (actionType == 0x3 || actionType == 0x4 || actionType == 0x5 || actionType == 0x2) {
            setPendingState(0x4);
        } else if (actionType == 0x1) {

            int remainingPlayers = 0;

            for (int i = 0; i < playerCount; i++) {
                if (!players[i].sitOut && !players[i].folded) {
                    remainingPlayers++;
                }
            }

            int nextState;
            if (remainingPlayers == 1) {
                bidding = players[playerIndex].folded;
                nextState = 0x5;
            } else {
                nextState = 0x4;
            }

            setPendingState(nextState);
        }

        lastAction = actionType;
        actionsCount = 0x0;
        actionType = 0x0;
        flashTimer = 0x1;
        pendingInput = true;
        needsRedraw = true;
    }
}
}


/**
 *   Slides the dealer in, holds for three seconds, then slides it out and
 *   switches to the pending state.
 */
private static void updateIntroSlide() {

if (introActive || animating) {
    if (System.currentTimeMillis() - introStartTime >= 3000L || animating) {
            if (dealerPos[0] == 63) {
                needsRedraw = true;
                introSkip = true;
                renderIntro();
            }


        if (dealerPos[0] < 128) {
            dealerPos[0] += blindLevel;
        } else {
            // The slide-out ends once x reaches 128; state 2 just clears the intro, while states 4
            // and 5 also reset the action fields and select the active seat before the pending
            // state is set.
            switch (dealer) {
                case 2:
                    needsRedraw = true;
                    introActive = false;
                    blindLevel = 12;
                    introStartTime = 0L;
                    dealerPos[0] = 128;
                    dealerPos[1] = 95;
                    cacheGraphics = null;
                    backgroundImage = null;
                    break;
                case 4:
                case 5:
                    cacheGraphics = null;
                    backgroundImage = null;
                    lastAction = actionType;
                    actionType = 0x0;
                    actionsCount = 0x0;
                    flashTimer = 0x1;
                    pendingInput = true;
                    needsRedraw = true;
                    introActive = false;
                    isAllIn = false;
                    blindLevel = 12;
                    introStartTime = 0L;
                    dealerPos[0] = 128;
                    dealerPos[1] = 95;
                    selectSeat(activeIndex);
                    break;
                default:
                    break;
            }

            setPendingState(dealer);
            endOfTurn = false;
        }
    } 
} else {
    if (dealerPos[0] > 63) {

        // Render the intro once into an off-screen cache
        if (backgroundImage == null) {
            // The intro is drawn once into a 75 by 65 cache image, so each slide frame only copies
            // that image; translating by -53,-95 puts the intro's screen area at the image origin.
            backgroundImage = Image.createImage(0x4b, 0x41);
            cacheGraphics = backgroundImage.getGraphics();

            Graphics savedGraphics = graphics;
            graphics = cacheGraphics;

            graphics.translate(-53, -95);
            introSkip = true;
            renderIntro();

            // The translation and the screen Graphics must both be put back before returning, or
            // every later drawing call would go into the cache image.
            graphics.translate(53, 95);
            graphics = savedGraphics;

            System.gc();
        }

        dealerPos[0] -= blindLevel;
        blindLevel -= blindLevel >> 3;
    } else {
        // The dealer stops exactly at 63, and the hold timer and the later slide-out both test for
        // that value.
        dealerPos[0] = 63;
        introActive = true;
        introStartTime = System.currentTimeMillis();
        blindLevel = 12;
    }
}

}

/**
 *   Counts each player's winnings down by a fifth (at least one) and takes the
 *   same amount from the pot. When every count is zero, or a key other than
 *   0x20000 is pressed, clears them and moves to state 1.
 */
private static void updatePlayerScores() {
int bankruptCount = 0;

for (int i = 0; i < playerCount; i++) {
    if (playerScores[i] != 0) {
        // Winnings drain by a fifth each frame, but never by less than one, so small amounts still
        // reach zero; for example 12 goes to 10, 8, 7, 6, 5, 4, 4 and onward until zero.
        int drain = playerScores[i] / 5;
        if (drain < 1) {
            drain = 1;
        }

        playerScores[i] -= drain;

        // A drain past zero is clamped and not taken from the pot, so the pot only loses what was
        // really counted down.
        if (playerScores[i] < 0) {
            playerScores[i] = 0;
        } else {
            dealtCount2 -= drain;
        }
    }

    if (playerScores[i] <= 0) {
        bankruptCount++;
    }
}

// Any key except 0x20000 skips the count-down; clearing every score and the pot here keeps a skip
// from leaving amounts behind.
if (bankruptCount == playerCount ||
    (keyState != 0 && (keyState & 0x20000) == 0)) {
    for (int i = 0; i < playerCount; i++) {
        playerScores[i] = 0;
    }

    dealtCount2 = 0;
    setPendingState(0x1);
    cursorRow = 1;
}

}



private static void updateTextScroll(){
    if (confirmPending) {
        if (callAmount >= 128) {
            setPendingState(0x4);
            confirmPending = false;
            return;
        }
    } else {
        // Before confirmation the text slides in by 8 per frame and stops at 64, then waits for
        // the delay and slides on to 128, where state 4 starts.
        if (callAmount >= 64) {
            callAmount = 64;
            setDelay(0x5);
            confirmPending = true;
            return;
        }

        // This second test can never be true, because the test above already returns for any value
        // of 64 or more.
        if (callAmount >= 64) {
            return;
        }
    }

    callAmount += 8;
}

private static void updateFocus() {
    if (System.currentTimeMillis() - focusTime >= 1000L) {
        players[dragIndex].decided = true;

        // Only seats after dragIndex are searched, and the local player's seat is skipped; with no
        // seat left to decide, the state goes back to 1.
        for (int i = dragIndex + 1; i < 5; i++) {
            if (players[i].sitOut && !players[i].decided && i != playerIndex) {
                dragIndex = i;
                focusTime = System.currentTimeMillis();
                needsRedraw = true;
                return;
            }
        }

        dragIndex = -1;
        focusTime = 0L;
        setPendingState(0x1);
    }
}

private static void handleKeyInput() {
    if (gameEnded && levelPage == 2) {

        if (currentState == 2) {
            if ((keyState & 0x8000) != 0) {
                gameEnded = false;
            }

            moveCursor();
            handleModeSelect();
            return;
        }
        if (currentState == 5) {
            handleLevelInput();
        }
        return;
    }

    if (!gameEnded) {
        setSoftKeys(1, 0);
    }

    // Left / right: change menu page
    if ((keyState & 0x400) != 0 ||
        (keyState & 4) != 0) {
        if (!gameEnded) {
            // Menu pages wrap round from 0 to 5; changing page is blocked while a sub-screen is
            // open.
            levelPage--;

            if (levelPage < 0) {
                levelPage = 5;
            }

            menuChanged = true;
        }
    } else if (((keyState & 0x800) != 0 ||
                (keyState & 0x100) != 0) &&
               !gameEnded) {
        levelPage++;

        if (levelPage > 5) {
            levelPage = 0;
        }

        menuChanged = true;
    }

    if ((keyState & 0x1000) != 0 ||
        (keyState & 0x10) != 0) {
        // Up
        if (gameEnded && dealIndex > 0) {
            dealIndex--;
        }

        autoPlay = true;
        menuChanged = true;
    } else if ((keyState & 0x2000) != 0 ||
               (keyState & 0x40) != 0) {
        // Down
        if (gameEnded && dealIndex < 2) {
            dealIndex++;
        }

        autoPlay = false;
        menuChanged = true;
    } else if ((keyState & 0x4000) != 0 ||
               (keyState & 0x20) != 0 ||
               (keyState & 0x10000) != 0) {
        // Select
        if (levelPage == 0) {

            menuOpen = false;

            if (needsLayout) {
                needsLayout = false;
            } else {
                enterScreen(highCard);
                hasPendingInput = true;
                if (currentSubState == 7) {
                    introSkip = true;
                }
            }

            setSoftKeys(-1, -1);
            needsRedraw = true;
            // idleStartTime becomes the time spent in the menu, which is used as a duration from
            // here on.
            idleStartTime = System.currentTimeMillis() - idleStartTime;
            if (currentSubState == 7 && dealerPos[0] == 63) {
                introStartTime = System.currentTimeMillis();
            }
        } else if (levelPage == 1) {
            setSoftKeys(-1, -1);
            needsRedraw = true;
            currentPlayer.chips += currentPlayer.pendingWin;
            currentPlayer.pendingWin = 0;
            setScreen(4);
            return;
        } else if (levelPage == 3) {
            if (!gameEnded) {
                dealIndex = 0;
                setSoftKeys(1, -1);
                gameEnded = true;
                needsRedraw = true;
            }
        } else if (levelPage == 4) {
            if (!gameEnded) {
                gameEnded = true;
                needsRedraw = true;
                setSoftKeys(1, -1);
                loadBuffers();
                loadResource("/MidnightPoker/2");
                helpPanel = new Sprite();
                helpPanel.loadData(getResourceBytes(2), 0);
                clearResources2();
                releaseBuffers();
            }
        } else if (levelPage == 5 && !gameEnded) {
            gameEnded = true;
            needsRedraw = true;
            autoPlay = false;
        } else if (levelPage == 5 && autoPlay) {
            currentPlayer.chips += currentPlayer.pendingWin;
            currentPlayer.pendingWin = 0;

            System.gc();
            // Closing from page 5 first moves the pending win into the chip count, so it is kept
            // when the game ends.
            GloftMHMP.shutdown(false);
            return;
        } else if (levelPage == 5 && !autoPlay && gameEnded) {
            gameEnded = false;
            needsRedraw = true;
        } else if (levelPage == 2) {
            gameEnded = true;
            needsRedraw = true;
            currentState = 2;
            cursor = 0;
            cursorMax = 5;
            bonus = 0;
            isChecked = true;
            setSoftKeys(1, 0);
        }

        needsRedraw = true;
        return;
    } else if ((keyState & 0x8000) != 0) {
        // Back
        if (gameEnded) {
            setSoftKeys(1, 0);

            if (levelPage == 4) {
                pushClip();
                setClipRect(0, 0, 128, 27);
                drawTable(false, false);
                popClip();
            }

            if (helpPanel != null) {
                helpPanel = null;
            }

            gameEnded = false;
            needsRedraw = true;
            levelPage = 0;
            System.gc();
            return;
        }

        if ((keyState & 0x8000) != 0) {
            menuOpen = false;

            if (needsLayout) {
                needsLayout = false;
            } else {
                enterScreen(highCard);
                hasPendingInput = true;
            }
            setSoftKeys(-1, -1);
            needsRedraw = true;
            idleStartTime = System.currentTimeMillis() - idleStartTime;
            if (currentSubState == 7) {
                if (dealerPos[0] == 63) {
                    introStartTime = System.currentTimeMillis();
                }
                introSkip = true;
                return;
            }
        } else {
            currentPlayer.chips += currentPlayer.pendingWin;
            currentPlayer.pendingWin = 0;
            setScreen(2);
        }
    }
    }


private static void computeNextState(int phase) {

    Player2 player2 = players[activeIndex];
    int pendingAmount = accumulatedBet;
    int player2Chips = maxChips();
    int requiredRaise;

    // Each time the last action was an all-in, the count passed to the AI goes up by one, and it
    // is never reset in this method.
    if (lastAction == 0x5) {
        ++actionCount;
    }

    if (phase == 1) {
        requiredRaise = currentBet + minRaise;

        boolean checked = actionsCount == 0x2;
        boolean feCode = actionsCount == 0x4 || actionsCount == 0x10;
        boolean shouldRaise = activeIndex == cardSlot;
        boolean shouldReraise = activeIndex == leftSeat;

        actionType = player2.decideAction(pendingAmount, player2Chips, requiredRaise, checked, feCode, (short) betType, shouldRaise, actionCount, shouldReraise);
    } else {
        requiredRaise = currentBet;

        // With no bet yet, an opening bet is one big blind when betType is 2 and two big blinds
        // otherwise.
        if (requiredRaise == 0x0) {

            if (betType == 0x2) {
                requiredRaise = bigBlind;
            } else {
                requiredRaise = bigBlind * 2;
            }
        }

        if (actionsCount == 0x3) {
            requiredRaise += minRaise;
        }

        boolean checked = actionsCount == 0x2 || actionsCount == 0x1;
        boolean feCode = actionsCount == 0x4 || actionsCount == 0x10;
        boolean shouldRaise = activeIndex == cardSlot;

        actionType = player2.decideAction(pendingAmount, player2Chips, requiredRaise, checked, feCode, (short) betType, shouldRaise, actionCount, false);
    }

}

}
