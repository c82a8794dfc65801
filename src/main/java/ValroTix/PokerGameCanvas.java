package ValroTix;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PokerGameCanvas extends GameCanvas implements Runnable
{
    static Image cachedImage = null;
    public static int[] animationArea = new int[2];
    static boolean levelNotice;
    public static Sprite resultBanner;
    public static Sprite roundBanner;
    public static Sprite statusBanner;
    public static boolean soundEnabled;
    private static long suspendTime;
    private static boolean suspended = false;
    public static Random random = new Random();
    public static int humanSeat;
    static int frameCount;
    static boolean needsLayout;
    public static short[] textOffsets = {306, 315, 321, 324, 329};
    static int lastKey = 0;
    static int keyState = 0;
    static int keyRepeat = 0;
    static int keyHeld = 0;
    static int keyTimer = 0;
    public static boolean repaintNeeded;
    public static boolean gamePaused;
    public static Player2 currentPlayer;
    public static int gameMode;
    static String bonusText;
    static int round;
    static int bettingRound;
    static int turnPhase;
    static byte[] seatSteps = new byte[5];
    static boolean showdownDone;
    static int pendingMode;
    static boolean levelNoticePending;
    static boolean humanFolded;
    static boolean labelShown;
    static boolean skipAnimations;
    static int menuIndex;
    static String roundEndText;
    static boolean showdown;
    static boolean dealing;
    static boolean turnStarted;
    static int actionOptions;
    static int currentSeat;
    static int seatSlot;
    static int lastRaiser;
    static int choiceCursor;
    static int cursor;
    static int chosenAction;
    static int lastAction;
    static int betSelection;
    static long inputTime;
    static int updateStep;
    static int drawStep;
    static Sprite titleBanner;
    static Sprite footerBanner;
    static Sprite leftBanner;
    static Sprite rightBanner;
    static SpriteTrack roundTrack;
    static SpriteTrack[] seatTracks = new SpriteTrack[4];
    static SpriteTrack bannerTrack;
    static int labelOffset;
    static boolean[] seatFlags = new boolean[4];
    static boolean bonusActive;
    static int scrollTop;
    static int scrollRows;
    static boolean highlightSeat;
    static short potShare;
    static boolean winShown;
    static boolean raiseDelay;
    long raiseDelayStart;
    static String pendingMessage;
    public static int selectedIndex = -1;
    static long lastHintTime;
    static int hintCount;
    static String currentMessage = "";
    static int messageScroll;
    static boolean handFinished;
    static byte players;
    static byte dealerSeat;
    static byte smallBlindSeat;
    static byte bigBlindSeat;
    static int currentBet;
    static int raise_amount;
    static int bigBlind;
    static int smallBlind;
    static Player2[] players2;
    static final int[] roundNameIds = {0, 38, 39, 40};
    static final int[] handNameIds;
    static final int[] seatY;
    static final int[] seatX;

    private static void startHand() {
        // blinds grow every ten hands
        int level = currentPlayer.handsPlayed / 10 + 1;
        int oldSmallBlind = smallBlind;
        bigBlind = 20 * level;
        smallBlind = 10 * level;
        raise_amount = bigBlind;
        // Blind values are recomputed before this comparison, so the message only appears when the
        // level actually went up. Example: after 10 hands the level is 2, giving blinds of 20 and
        // 40, which exceed the old small blind of 10.
        if (oldSmallBlind < smallBlind) {
            String text;
            String arg1;
            String arg2;
            String arg3;
            // On the very first hand, the old small blind is still 0, so this branch announces the
            // opening blinds instead of a level change.
            if (currentPlayer.handsPlayed == 0) {
                text = getString(273);
                arg1 = "" + smallBlind;
                arg2 = "" + bigBlind;
                arg3 = "";
            } else {
                text = getString(272);
                arg1 = "" + currentPlayer.handsPlayed;
                arg2 = "" + smallBlind;
                arg3 = "" + bigBlind;
            }
            showMessage(formatMessage(text, arg1, arg2, arg3, ""), false, false);
        }
        // When a level notice is queued, the hand is deferred. State 7 is set and the message is
        // parked in pendingMessage, and nothing below runs, so no chips or seats are reset yet.
        if (levelNotice && levelNoticePending) {
            pendingMode = 2;
            setPendingState(7);
            pendingMessage = formatMessage(getString(103), "" + smallBlind, "" + bigBlind, "", "");
            return;
        }
        levelNoticePending = false;
        showdownDone = false;
        bonusActive = false;
        dealing = false;
        skipAnimations = false;
        humanFolded = false;
        cursor = 1;
        for (int i = 0; i < seatFlags.length; i++) {
            seatFlags[i] = false;
        }
        int activeCount = 0;
        // Only seats still in the game are reset and counted. Eliminated seats keep their old bet
        // fields, and every later loop skips or checks them.
        for (int i = 0; i < players; i++) {
            if (!players2[i].eliminated) {
                players2[i].folded = false;
                players2[i].roundBet = 0;
                players2[i].betAmount = 0;
                players2[i].handBet = 0;
                activeCount++;
            }
        }
        betSelection = smallBlind;
        inputTime = 0L;
        advanceTurn();
        // small blind: next seat still in the game after the dealer, or the dealer when heads-up
        if (activeCount != 2) {
            byte seat = dealerSeat;
            do {
                // Wraps from the last seat back to seat 0. This loop never ends if every seat is
                // eliminated, so it relies on at least one live seat besides the dealer.
                seat = seat == players - 1 ? 0 : (byte) (seat + 1);
                smallBlindSeat = seat;
            } while (players2[smallBlindSeat].eliminated);
        } else {
            smallBlindSeat = dealerSeat;
        }
        // big blind: next seat still in the game after the small blind
        byte nextSeat = smallBlindSeat;
        do {
            nextSeat = nextSeat == players - 1 ? 0 : (byte) (nextSeat + 1);
            bigBlindSeat = nextSeat;
        } while (players2[bigBlindSeat].eliminated);
        // lastRaiser is set to the big blind only for the duration of selectSeat and is cleared
        // right after. Betting therefore starts with no recorded raiser, and the first acting
        // human sets it.
        lastRaiser = bigBlindSeat;
        selectSeat(bigBlindSeat);
        lastRaiser = -1;
        lastAction = 0;
        repaintNeeded = true;
        chosenAction = 0;
        actionOptions = 0;
        // round still holds the previous hand's value here. It is reset to 1 only a few lines
        // below, so this banner reads the old round's name id.
        roundBanner.setText(getString(roundNameIds[round - 1]));
        labelOffset = -Sprite.width;
        setPendingState(3);
        // The human's strength is snapshotted before a new round starts. Every later place that
        // sets state 3 does the same.
        players2[humanSeat].lastStrength = players2[humanSeat].strength;
        round = 1;
        bettingRound = 0;
        players2[humanSeat].handsDealt++;
        players2[humanSeat].handsPlayed++;
        currentMessage = "";
    }

    private void resolveBetting() {
        // The one-time reset for this resolve cycle runs only on the first update step. Later
        // steps leave potShare and the banner flags alone.
        if (updateStep == 1) {
            applyPendingState();
            // raise_amount stays at the big blind only in round 1. In later rounds it is cleared,
            // so a raise adds nothing until it is set again.
            if (round != 1) {
                raise_amount = 0;
            }
            potShare = 0;
            winShown = false;
            labelShown = false;
        }
        // remaining counts seats that can still act. Eliminated, folded and all-in (zero chips)
        // seats are subtracted. A value of 1 or less means no further betting can happen.
        int remaining = players;
        for (int i = 0; i < players; i++) {
            if (players2[i].eliminated || players2[i].folded || players2[i].chips == 0) {
                remaining--;
            }
        }
        // Waits until the round animation is done and the banner has slid 20 pixels past the right
        // edge. This test is 20 pixels stricter than the one below, so the rollover block below
        // can run while this block is still waiting.
        if ((!roundTrack.playing || skipAnimations || round == 1)
                && (round == 1 || remaining <= 1 || skipAnimations || labelOffset >= 128 + Sprite.width + 20)) {
            for (int i = 0; i < 5; i++) {
                seatSteps[i] = 0;
            }
            if (round != 1) {
                players2[humanSeat].collectBets();
                players2[humanSeat].resetBets();
            } else {
                // In round 1 the hand is evaluated and its strength stored, not bets collected.
                // Bets are collected only when leaving later rounds.
                players2[humanSeat].evaluateRound((short) round);
                players2[humanSeat].strength = Player2.toStrength(Player2.evaluateCards(players2[humanSeat].cards, 102400));
            }
            if (round == 1) {
                // A qualifying starting hand shows the bonus banner through state 10 instead of
                // moving straight to state 4.
                if (checkHandRank(humanSeat)) {
                    roundBanner.setText(bonusText);
                    labelOffset = -Sprite.width;
                    setPendingState(10);
                    labelShown = false;
                } else {
                    setPendingState(4);
                }
            } else {
                setPendingState(4);
            }
            dealing = false;
            turnStarted = true;
            turnPhase = 1;
        }
        if ((!roundTrack.playing || skipAnimations || round == 1)
                && (round == 1 || remaining <= 1 || skipAnimations || labelOffset >= 128 + Sprite.width)) {
            // bettingRound tracks round one-to-one for rounds 1 to 4. Any other value leaves it
            // unchanged.
            switch (round) {
                case 1:
                    bettingRound = 1;
                    break;
                case 2:
                    bettingRound = 2;
                    break;
                case 3:
                    bettingRound = 3;
                    break;
                case 4:
                    bettingRound = 4;
                    break;
                default:
                    break;
            }
            // When at most one seat can act past the first betting round, the remaining streets
            // are run without betting. Each pass advances one round and plays its animation, then
            // showdown follows after round 4.
            if (remaining <= 1 && bettingRound != 1) {
                roundBanner.setText(getString(roundNameIds[round - 1]));
                labelOffset = -Sprite.width;
                setPendingState(3);
                players2[humanSeat].lastStrength = players2[humanSeat].strength;
                // The fixed position where the round animation plays. The same pair is reused in
                // updateTurn.
                animationArea[0] = 45;
                animationArea[1] = 23;
                if (bettingRound == 1) {
                    round = 2;
                    if (!skipAnimations) {
                        roundTrack.play(3, animationArea);
                    }
                } else if (bettingRound == 2) {
                    round = 3;
                    if (!skipAnimations) {
                        roundTrack.play(4, animationArea);
                    }
                } else if (bettingRound == 3) {
                    round = 4;
                    if (!skipAnimations) {
                        roundTrack.play(5, animationArea);
                    }
                } else {
                    chosenAction = 0;
                    lastAction = 0;
                    choiceCursor = 0;
                    showdown = true;
                    setPendingState(5);
                }
            }
        }
        if (!skipAnimations) {
            // slide the round banner in, pause in the middle, then slide it out
            int offset;
            // The banner moves 8 pixels per frame up to 64, pauses there with effect 5, then moves
            // on. It stops once it passes 128 plus the banner width. With one or fewer seats able
            // to act, it is pinned at 64.
            if (remaining > 1) {
                if (labelShown) {
                    roundBanner.setText(getString(roundNameIds[round - 1]));
                    if (labelOffset > 128 + Sprite.width) {
                        return;
                    }
                    offset = labelOffset + 8;
                } else {
                    if (labelOffset >= 64) {
                        labelOffset = 64;
                        startEffect(5);
                        labelShown = true;
                        return;
                    }
                    // This check can never be true, because the branch above already returned for
                    // every value of 64 or more.
                    if (labelOffset >= 64) {
                        return;
                    }
                    offset = labelOffset + 8;
                }
            } else {
                offset = 64;
            }
            labelOffset = offset;
        }
    }

    private void updateTurn() {
        if (!skipAnimations) {
            // Animated turns take two frames before acting. The first highlights the seat, and the
            // second clears the highlight and lets a live computer seat evaluate. When animations
            // are skipped, both steps are bypassed.
            if (seatSteps[currentSeat] == 0) {
                highlightSeat = true;
                seatSteps[currentSeat]++;
                return;
            }
            if (seatSteps[currentSeat] == 1) {
                highlightSeat = false;
                if (players2[currentSeat].computer && !players2[currentSeat].eliminated && !players2[currentSeat].folded) {
                    players2[currentSeat].evaluateRound((short) round);
                }
                seatSteps[currentSeat]++;
            }
        }
        // Action has come back around to the last raiser, so the betting round is over. Per-round
        // bets are cleared, and the game moves to the next round or, after round 4, to showdown.
        if (currentSeat == lastRaiser && turnPhase == 1) {
            if (!skipAnimations) {
                resultBanner.setText(roundEndText);
                animationArea[0] = 125 - Sprite.width - 5;
                animationArea[1] = 13;
                bannerTrack.play(0, animationArea);
            }
            chosenAction = 0;
            lastAction = 0;
            actionOptions = 0;
            choiceCursor = 0;
            for (int i = 0; i < players; i++) {
                players2[i].betAmount = 0;
                players2[i].roundBet = 0;
            }
            roundBanner.setText(getString(roundNameIds[round - 1]));
            labelOffset = -Sprite.width;
            setPendingState(3);
            players2[humanSeat].lastStrength = players2[humanSeat].strength;
            if (!skipAnimations) {
                animationArea[0] = 45;
                animationArea[1] = 23;
            }
            if (bettingRound == 1) {
                round = 2;
                if (!skipAnimations) {
                    roundTrack.play(3, animationArea);
                }
            } else if (bettingRound == 2) {
                round = 3;
                if (!skipAnimations) {
                    roundTrack.play(4, animationArea);
                }
            } else if (bettingRound == 3) {
                round = 4;
                if (!skipAnimations) {
                    roundTrack.play(5, animationArea);
                }
            } else {
                showdown = true;
                handFinished = true;
                setPendingState(5);
            }
            if (gameMode == 3) {
                playMusic(3);
            }
            // As in startHand, lastRaiser is set only while selectSeat runs. The next round opens
            // from the dealer with no raiser and a current bet of 0.
            lastRaiser = dealerSeat;
            selectSeat(dealerSeat);
            lastRaiser = -1;
            currentBet = 0;
            return;
        }
        // Any key except the one with bit 0x20000 restarts the idle-hint timer and the hint count.
        if (currentSeat == humanSeat && keyState != 0 && (keyState & 0x20000) == 0) {
            lastHintTime = System.currentTimeMillis();
            resetHint();
        }
        // Until a hint has fired, the human's current made hand is shown from round 2 on. The
        // message is resent only when its text changes, so the same line does not keep
        // reappearing.
        if (currentSeat == humanSeat && hintCount < 1 && round > 1) {
            Player2 player = players2[humanSeat];
            player.evaluateHand();
            String playerHand = describeHand(player.handType, player);
            String msg = getString(250) + getString(handNameIds[player.handType - 1]) + playerHand;
            if (currentMessage.compareTo(msg) != 0) {
                showMessage(msg, false, false);
            }
        }
        // After 5 seconds of the human being idle, a cue sound plays and hintCount rises. This
        // also switches off the hand description above until resetHint is called.
        if (currentSeat == humanSeat && System.currentTimeMillis() - lastHintTime > 5000L) {
            playMusic(0);
            lastHintTime = System.currentTimeMillis();
            hintCount++;
        }
        turn: switch (bettingRound) {
            case 1:
                switch (turnPhase) {
                    case 1:
                        if (turnStarted) {
                            int brokeCount = 0;
                            for (int i = 0; i < players; i++) {
                                if (i != currentSeat && players2[i].chips == 0) {
                                    brokeCount++;
                                }
                            }
                            int options;
                            // The values are bit flags for the choices shown. A seat that is not
                            // the big blind gets 3, or 4 when calling would take all its chips or
                            // everyone else is broke. An unraised big blind gets 2, or 16 under
                            // the same conditions.
                            if (currentSeat != bigBlindSeat) {
                                options = brokeCount != players - 1
                                        && currentBet - players2[currentSeat].roundBet < players2[currentSeat].chips ? 3 : 4;
                            } else if (currentBet == bigBlind) {
                                options = brokeCount != players - 1
                                        && currentBet - players2[currentSeat].roundBet < players2[currentSeat].chips ? 2 : 16;
                            } else {
                                // Facing a raise, the big blind compares the full currentBet
                                // against its chips, without subtracting its roundBet.
                                options = brokeCount != players - 1 && currentBet < players2[currentSeat].chips ? 3 : 4;
                            }
                            actionOptions = options;
                            // This condition is always true, because no value equals both 2 and 1.
                            // The human is always shown the amount to call.
                            if (currentSeat == humanSeat && (actionOptions != 2 || actionOptions != 1)) {
                                showMessage(formatMessage(getString(236), "" + (currentBet - players2[humanSeat].roundBet),
                                        "", "", ""), true, false);
                            }
                            turnStarted = false;
                            break turn;
                        }
                        if (currentMessage.compareTo("") == 0 && currentSeat == humanSeat
                                && (actionOptions != 2 || actionOptions != 1)) {
                            showMessage(formatMessage(getString(236), "" + (currentBet - players2[humanSeat].roundBet), "",
                                    "", ""), true, false);
                        }
                        // For a human seat not on auto-play, the action comes from the keys. Fold,
                        // call and all-in finish the turn, while bet and raise move on to phase 2
                        // to choose an amount.
                        if (!players2[currentSeat].computer && !players2[currentSeat].autoPlay) {
                            if (keyState != 0 && (keyState & 0x20000) == 0) {
                                handleActionInput();
                                if (chosenAction != 5 && chosenAction != 2) {
                                    if (chosenAction == 3 || chosenAction == 4 || chosenAction == 1) {
                                        // The first seat to act in a round becomes lastRaiser,
                                        // which is how updateTurn detects that action has come
                                        // back around.
                                        if (lastRaiser == -1) {
                                            lastRaiser = currentSeat;
                                        }
                                        players2[currentSeat].actionCount++;
                                        selectSeat(currentSeat);
                                        if (currentSeat != lastRaiser) {
                                            setPendingState(4);
                                        }
                                        turnStarted = true;
                                        repaintNeeded = true;
                                    }
                                    if (chosenAction != 3 && chosenAction != 4) {
                                        if (chosenAction == 1) {
                                            int inHand = 0;
                                            for (int i = 0; i < players; i++) {
                                                if (!players2[i].eliminated && !players2[i].folded) {
                                                    inHand++;
                                                }
                                            }
                                            // If this fold leaves one player in the hand, the hand
                                            // ends at once through state 5 without waiting for
                                            // later rounds.
                                            if (inHand == 1) {
                                                humanFolded = players2[humanSeat].folded;
                                                handFinished = true;
                                                setPendingState(5);
                                                return;
                                            }
                                            lastAction = chosenAction;
                                            chosenAction = 0;
                                            turnPhase = 1;
                                            getString(15);
                                            players2[humanSeat].folds++;
                                            players2[humanSeat].roundFolds[round]++;
                                            showMessage(getString(249), true, false);
                                            break turn;
                                        }
                                        break;
                                    }
                                    getString(chosenAction == 3 ? 14 : 16);
                                    if (chosenAction == 3) {
                                        players2[humanSeat].calls++;
                                    } else {
                                        players2[humanSeat].allIns++;
                                    }
                                    lastAction = chosenAction;
                                    chosenAction = 0;
                                    turnPhase = 1;
                                    break turn;
                                }
                                int textId;
                                if (chosenAction == 2) {
                                    Player2 player;
                                    int amount;
                                    // The opening bet is one big blind in the first two rounds and
                                    // two big blinds in rounds 3 and 4. Example: with a big blind
                                    // of 40, that is 40 or 80.
                                    if (bettingRound != 1 && bettingRound != 2) {
                                        player = players2[currentSeat];
                                        amount = bigBlind << 1;
                                    } else {
                                        player = players2[currentSeat];
                                        amount = bigBlind;
                                    }
                                    player.betAmount = amount;
                                    textId = 17;
                                } else {
                                    players2[currentSeat].betAmount = currentBet + raise_amount;
                                    textId = 18;
                                }
                                getString(textId);
                                // Any bet is capped at the seat's chips, so a short stack bets
                                // whatever it has left.
                                if (players2[currentSeat].betAmount > players2[currentSeat].chips) {
                                    players2[currentSeat].betAmount = players2[currentSeat].chips;
                                }
                                turnPhase = 2;
                                showMessage(getString(243), true, false);
                                messageScroll = 0;
                                turnStarted = true;
                                repaintNeeded = true;
                                break turn;
                            }
                            break;
                        }
                        // A computer seat chooses its action through computeNextState. Human seats
                        // under auto-play fall through here with whatever chosenAction already
                        // holds.
                        if (players2[currentSeat].computer) {
                            computeNextState(1);
                        }
                        // chosenAction values 5 and 2 fall through to phase 2 to set an amount.
                        // Values 3 and 4 play call and all-in animation 1 or 2, value 1 plays fold
                        // animation 0, and any other value ends the switch.
                        if (chosenAction != 5 && chosenAction != 2) {
                            animationArea[0] = seatX[seatSlot];
                            animationArea[1] = seatY[seatSlot];
                            if (chosenAction != 3 && chosenAction != 4) {
                                if (chosenAction == 1) {
                                    if (!skipAnimations) {
                                        seatTracks[seatSlot].play(0, animationArea);
                                    }
                                    chooseAiPlay();
                                    setPendingState(6);
                                    repaintNeeded = true;
                                    break turn;
                                }
                                break;
                            }
                            if (chosenAction == 3) {
                                if (!skipAnimations) {
                                    seatTracks[seatSlot].play(1, animationArea);
                                }
                            } else if (!skipAnimations) {
                                seatTracks[seatSlot].play(2, animationArea);
                            }
                            chooseAiPlay();
                            setPendingState(6);
                            repaintNeeded = true;
                            break turn;
                        }
                        turnPhase = 2;
                        turnStarted = true;
                        break turn;
                    case 2:
                        if (turnStarted) {
                            cursor = 1;
                            actionOptions = 5;
                            turnStarted = false;
                            break turn;
                        }
                        if (!players2[currentSeat].computer && !players2[currentSeat].autoPlay) {
                            // After a raise key, the raise amount is applied only after a 200 ms
                            // delay. This only happens in the first betting round; later rounds
                            // have no such delay.
                            if (raiseDelay) {
                                if (System.currentTimeMillis() - raiseDelayStart >= 200L) {
                                    players2[currentSeat].betAmount = currentBet + raise_amount;
                                    raiseDelay = false;
                                    break turn;
                                }
                                break;
                            }
                            if (currentMessage.compareTo("") == 0) {
                                showMessage(getString(243), true, false);
                                messageScroll = 0;
                            }
                            if (keyState != 0 && (keyState & 0x20000) == 0) {
                                handleBetInput();
                                break turn;
                            }
                            // With no key held, the repeat timer and step size reset, so the next
                            // press starts again from small-blind increments.
                            inputTime = 0L;
                            betSelection = smallBlind;
                            break;
                        }
                        // A computer bet that differs from currentBet counts as a raise and plays
                        // animation 2. An equal bet plays animation 1 with sound 12.
                        if (players2[currentSeat].betAmount != currentBet) {
                            animationArea[0] = seatX[seatSlot];
                            animationArea[1] = seatY[seatSlot];
                            if (!skipAnimations) {
                                seatTracks[seatSlot].play(2, animationArea);
                            }
                            chooseAiPlay();
                            setPendingState(6);
                            repaintNeeded = true;
                            break turn;
                        }
                        animationArea[0] = seatX[seatSlot];
                        animationArea[1] = seatY[seatSlot];
                        if (!skipAnimations) {
                            seatTracks[seatSlot].play(1, animationArea);
                            playMusic(12);
                        }
                        chooseAiPlay();
                        setPendingState(6);
                        repaintNeeded = true;
                        break turn;
                    default:
                        break;
                }
                return;
            case 2:
            case 3:
            case 4:
                switch (turnPhase) {
                    case 1:
                        if (turnStarted) {
                            int options;
                            // Unlike the first round, an unbet round opens with check and bet only
                            // (option value 1). Once there is a bet, the same call or all-in rule
                            // as the first round applies.
                            if (currentBet == 0) {
                                options = 1;
                            } else {
                                int brokeCount = 0;
                                for (int i = 0; i < players; i++) {
                                    if (i != currentSeat && players2[i].chips == 0) {
                                        brokeCount++;
                                    }
                                }
                                options = brokeCount != players - 1
                                        && currentBet - players2[currentSeat].roundBet < players2[currentSeat].chips ? 3 : 4;
                            }
                            actionOptions = options;
                            if (currentSeat == humanSeat && actionOptions != 1) {
                                showMessage(formatMessage(getString(236), "" + (currentBet - players2[humanSeat].roundBet),
                                        "", "", ""), true, false);
                            }
                            turnStarted = false;
                            break turn;
                        }
                        if (currentMessage.compareTo("") == 0 && currentSeat == humanSeat && actionOptions != 1) {
                            showMessage(formatMessage(getString(236), "" + (currentBet - players2[humanSeat].roundBet), "",
                                    "", ""), true, false);
                        }
                        if (!players2[currentSeat].computer && !players2[currentSeat].autoPlay) {
                            if (keyState != 0 && (keyState & 0x20000) == 0) {
                                handleActionInput();
                                if (chosenAction != 5 && chosenAction != 2) {
                                    if (chosenAction != 3 && chosenAction != 4 && chosenAction != 1) {
                                        break;
                                    }
                                    if (lastRaiser == -1) {
                                        lastRaiser = currentSeat;
                                    }
                                    players2[currentSeat].actionCount++;
                                    selectSeat(currentSeat);
                                    if (currentSeat != lastRaiser) {
                                        setPendingState(4);
                                    }
                                    turnStarted = true;
                                    repaintNeeded = true;
                                    getString(chosenAction == 3 ? 14 : 16);
                                    // The first betting round checks calls first, but this branch
                                    // checks all-in first. Any action that is neither all-in nor
                                    // call is counted as a fold here, before the fold test below.
                                    if (chosenAction == 4) {
                                        players2[humanSeat].allIns++;
                                    } else if (chosenAction == 3) {
                                        players2[humanSeat].calls++;
                                    } else {
                                        players2[humanSeat].folds++;
                                        players2[humanSeat].roundFolds[round]++;
                                    }
                                    if (chosenAction == 1) {
                                        int inHand = 0;
                                        for (int i = 0; i < players; i++) {
                                            if (!players2[i].eliminated && !players2[i].folded) {
                                                inHand++;
                                            }
                                        }
                                        // When one player is left, lastAction and turnPhase are
                                        // also reset before returning, which the first-round
                                        // version does not do.
                                        if (inHand == 1) {
                                            humanFolded = players2[humanSeat].folded;
                                            handFinished = true;
                                            setPendingState(5);
                                            lastAction = chosenAction;
                                            chosenAction = 0;
                                            turnPhase = 1;
                                            return;
                                        }
                                        getString(15);
                                        showMessage(getString(249), true, false);
                                    }
                                    lastAction = chosenAction;
                                    chosenAction = 0;
                                    turnPhase = 1;
                                    break turn;
                                }
                                int textId;
                                if (chosenAction == 2) {
                                    Player2 player;
                                    int amount;
                                    if (bettingRound != 1 && bettingRound != 2) {
                                        player = players2[currentSeat];
                                        amount = bigBlind << 1;
                                    } else {
                                        player = players2[currentSeat];
                                        amount = bigBlind;
                                    }
                                    player.betAmount = amount;
                                    textId = 17;
                                } else {
                                    players2[currentSeat].betAmount = currentBet + raise_amount;
                                    textId = 18;
                                }
                                getString(textId);
                                if (players2[currentSeat].betAmount > players2[currentSeat].chips) {
                                    players2[currentSeat].betAmount = players2[currentSeat].chips;
                                }
                                repaintNeeded = true;
                                turnPhase = 2;
                                showMessage(getString(243), true, false);
                                messageScroll = 0;
                                turnStarted = true;
                                break turn;
                            }
                            break;
                        }
                        if (players2[currentSeat].computer) {
                            computeNextState(bettingRound);
                        }
                        if (chosenAction != 5 && chosenAction != 2) {
                            if (chosenAction != 3 && chosenAction != 4) {
                                if (chosenAction == 1) {
                                    if (!skipAnimations) {
                                        animationArea[0] = seatX[seatSlot];
                                        animationArea[1] = seatY[seatSlot];
                                        seatTracks[seatSlot].play(0, animationArea);
                                    }
                                    chooseAiPlay();
                                    setPendingState(6);
                                    repaintNeeded = true;
                                    break turn;
                                }
                                break;
                            }
                            if (!skipAnimations) {
                                animationArea[0] = seatX[seatSlot];
                                animationArea[1] = seatY[seatSlot];
                                if (chosenAction == 3) {
                                    seatTracks[seatSlot].play(1, animationArea);
                                } else {
                                    seatTracks[seatSlot].play(2, animationArea);
                                }
                            }
                            chooseAiPlay();
                            setPendingState(6);
                            repaintNeeded = true;
                            break turn;
                        }
                        turnPhase = 2;
                        turnStarted = true;
                        break turn;
                    case 2:
                        if (turnStarted) {
                            cursor = 1;
                            actionOptions = 5;
                            turnStarted = false;
                            break turn;
                        }
                        if (!players2[currentSeat].computer && !players2[currentSeat].autoPlay) {
                            if (currentMessage.compareTo("") == 0) {
                                showMessage(getString(243), true, false);
                                messageScroll = 0;
                            }
                            if (keyState != 0 && (keyState & 0x20000) == 0) {
                                handleBetInput();
                                break turn;
                            }
                            inputTime = 0L;
                            betSelection = smallBlind;
                            break;
                        }
                        // In these rounds, a computer bet equal to currentBet does nothing here.
                        // Only a raise animates and advances the state.
                        if (players2[currentSeat].betAmount != currentBet) {
                            if (!skipAnimations) {
                                animationArea[0] = seatX[seatSlot];
                                animationArea[1] = seatY[seatSlot];
                                seatTracks[seatSlot].play(2, animationArea);
                            }
                            chooseAiPlay();
                            setPendingState(6);
                            repaintNeeded = true;
                            break turn;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // A betting round outside 1 to 4 sends the game to screen 5.
            default:
                setScreen(5);
                break;
        }
    }
}
