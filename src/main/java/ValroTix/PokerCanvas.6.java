package ValroTix;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PokerCanvas extends GameCanvas implements Runnable {
    static Image splashImage = null;
    static boolean initialized;
    public static BitmapFont font;
    public static BitmapFont titleFont;
    public static BitmapFont smallFont;
    private static long lastFrameTime;
    public static Random random = new Random();
    public static int playerIndex;
    public static Graphics graphics;
    static int canvasWidth;
    static int canvasHeight;
    static int[] pointerPos = new int[2];
    static int keyState = 0;
    static int keysHeld = 0;
    static int keysReleased = 0;
    static int lastKeyState = 0;
    static int pointerX;
    static int pointerY;
    public static boolean needsRedraw;
    public static boolean paused;
    public static Player2 profile;
    public static int menuIndex;
    public static int menuTop;
    public static int menuSize;
    public static int menuScroll;
    static String startingHandName;
    static int tableLevel;
    static int gameMode;
    static boolean musicOn;
    static boolean vibrationOn;
    static boolean hintsOn;
    static boolean askShowCards;
    static boolean quietMode;
    static int activeIndex;
    static int activeSeat;
    static int foldedSeat;
    static int promptChoice;
    static int actionType;
    static int blindLevel;
    static int continueMode;
    static int handCount;
    static BitmapFont menuFont;
    static BitmapFont buttonFont;
    static BitmapFont chipFont;
    static int animationStep;
    int bankAmount;
    static short[] showChance = new short[4];
    static boolean[] willShowCards = new boolean[4];
    static boolean showCardsPrompt;
    static int bubbleIndex;
    static int bubbleFrame;
    static long bubbleStartTime;
    static int bubbleDuration;
    static boolean bubbleVisible;
    static boolean speechActive;
    static long speechStartTime;
    static long lastCommentTime;
    static short commentChance;
    static String speechIntro;
    static boolean commentMade;
    static String speechText;
    static int rebuySeat;
    static long rebuyTime;
    static int statsPage;
    static long lastInput;
    static int cardDrawCount;
    static Image cacheImage;
    static Graphics cacheGraphics;
    static int scrollOffset;
    static int revealStep;
    static int[] boardRanks = new int[5];
    static short[] boardSuits = new short[5];
    static byte playerCount;
    static int highestBet;
    static Player2[] players;
    static final byte[] cardSuitTable = {
        0x0c, 0x0c, 0x0b, 0x0b, 0x0a, 0x0a,
        0x09, 0x09, 0x06, 0x06, 0x00, 0x00,
        0x0c, 0x0b, 0x0b, 0x0c, 0x0b, 0x07,
        0x09, 0x03, 0x05, 0x00, 0x00, 0x05,
    };
    static final int[] handTextIds = { 41, 43, 45, 46, 48, 50, 42, 42, 44, 47, 49, 49 };
    static final int[] statItems;
    static final int[] rowColors;
    static final int[] allInRiverIntros;
    static final int[] allInIntros;
    static final int[] bigBetRiverIntros;
    static final int[] bigBetIntros;
    static final int[] bigBetFinalIntros;
    static final int[] flopIntros;
    static final int[] turnIntros;
    static final int[] riverIntros;
    static final int[] defaultIntros;
    static final int[] finalIntros;
    static final int[] allInRiverLines;
    static final int[] allInLines;
    static final int[] bigBetRiverLines;
    static final int[] bigBetLines;
    static final int[] bigBetFinalLines;
    static final int[] flushDrawFlopLines;
    static final int[] flushDrawTurnLines;
    static final int[] flushDrawTurnAltLines;
    static final int[] flushDrawRiverLines;
    static final int[] flushDrawLines;
    static final int[] flushDrawFinalLines;
    static final int[] straightFlopLines;
    static final int[] straightTurnLines;
    static final int[] straightTurnAltLines;
    static final int[] straightRiverLines;
    static final int[] straightLines;
    static final int[] straightFinalLines;
    static final int[] flushFlopLines;
    static final int[] flushTurnLines;
    static final int[] flushRiverLines;
    static final int[] flushLines;
    static final int[] flushFinalLines;

    private static void drawStatsScreen() {
        font.style = 0;
        titleFont.style = 2;
        titleFont.drawString(getString(192), 64, 29, 1);
        // Six statistic rows fit on a page, so the page count rounds up; for example, 14 items
        // give 2 full pages plus 1 partial page, 3 pages in all.
        int pageCount = statItems.length / 6;
        if (statItems.length % 6 != 0) {
            pageCount++;
        }
        int firstRow = 0;
        // Arrows appear only when a neighbouring page exists: "<" is left-aligned at x=1 and ">"
        // is right-aligned at x=127.
        if (statsPage > 0) {
            font.drawString("<", 1, 44, 4);
        }
        if (statsPage < pageCount - 1) {
            font.drawString(">", 127, 44, 8);
        }
        font.style = 0;
        String bankText = formatMessage(getString(199), players[playerIndex].bankroll + "", "", "", "");
        font.drawString(bankText, 64, 40, 1);
        int winRate = 0;
        // The win rate stays 0 when no games are recorded, which avoids a division by zero; for
        // example, 3 wins and 1 loss give 3*100/4 = 75.
        if (players[playerIndex].wins + players[playerIndex].losses != 0) {
            winRate = players[playerIndex].wins * 100 / (players[playerIndex].wins + players[playerIndex].losses);
        }
        String text = formatMessage(getString(200), players[playerIndex].wins + "",
                players[playerIndex].losses + "", winRate + "", "");
        font.drawString(text, 64, 51, 1);
        int y = 62;
        // Rows where pageEntry returns -1 draw nothing and do not advance y, so a short last page
        // leaves the remaining space empty.
        for (int row = 0; row < 6; row++) {
            int textId;
            if ((textId = pageEntry(statItems, statsPage, row, 6)) != -1) {
                // Row backgrounds alternate between the two rowColors entries by the parity of the
                // row.
                drawRectColor(0, y, 128, 11, rowColors[row & 1]);
                font.drawString(getString(textId), 1, y + 1, 4);
                int percent = 0;
                // Rows without a case keep the previous value text
                switch (textId) {
                    case 201:
                        text = "" + profile.handsPlayed;
                        break;
                    case 202:
                        if (profile.handsPlayed != 0) {
                            // All percentages use integer division and truncate; for example, 2 of
                            // 3 hands won shows as 66.
                            percent = profile.handsWon * 100 / profile.handsPlayed;
                        }
                        text = "%" + percent;
                        break;
                    case 203:
                        if (profile.wins + profile.losses != 0) {
                            percent = profile.wins * 100 / (profile.wins + profile.losses);
                        }
                        text = "" + percent + "%";
                        break;
                    case 204:
                        if (profile.showdowns != 0) {
                            percent = profile.showdownsWon * 100 / profile.showdowns;
                        }
                        text = "%" + percent;
                        break;
                    case 206:
                        if (profile.decisions != 0) {
                            percent = profile.folds * 100 / profile.decisions;
                        }
                        text = "%" + percent;
                        break;
                    case 207:
                        if (profile.decisions != 0) {
                            percent = profile.checks * 100 / profile.decisions;
                        }
                        text = "%" + percent;
                        break;
                    case 208:
                        if (profile.decisions != 0) {
                            percent = profile.calls * 100 / profile.decisions;
                        }
                        text = "%" + percent;
                        break;
                    case 209:
                        if (profile.decisions != 0) {
                            percent = profile.raises * 100 / profile.decisions;
                        }
                        // Text ids 203 and 205 are drawn differently here: 203 puts the percent
                        // sign after the number, and 205 has no case of its own.
                        text = "%" + percent;
                        break;
                    case 210:
                        if (profile.decisions != 0) {
                            percent = profile.allIns * 100 / profile.decisions;
                        }
                        text = "%" + percent;
                        break;
                    case 211:
                        if (profile.decisions != 0) {
                            percent = profile.bets * 100 / profile.decisions;
                        }
                        text = "%" + percent;
                        break;
                    case 212:
                        if (profile.bets != 0) {
                            // Street shares divide per-round bet counts by total bets; index 0 of
                            // betsByRound is never shown.
                            percent = profile.betsByRound[1] * 100 / profile.bets;
                        }
                        text = "%" + percent;
                        break;
                    case 213:
                        if (profile.bets != 0) {
                            percent = profile.betsByRound[2] * 100 / profile.bets;
                        }
                        text = "%" + percent;
                        break;
                    case 214:
                        if (profile.bets != 0) {
                            percent = profile.betsByRound[3] * 100 / profile.bets;
                        }
                        text = "%" + percent;
                        break;
                    case 215:
                        if (profile.bets != 0) {
                            percent = profile.betsByRound[4] * 100 / profile.bets;
                        }
                        text = "%" + percent;
                        break;
                    default:
                        break;
                }
                font.drawString(text, 127, y + 1, 8);
                y += 11;
            }
        }
    }

    private static void selectSeat(int fromSeat) {
        // activeIndex is the index into the players array, and activeSeat is that player's own
        // seat number; the two are kept separately.
        activeIndex = findNextSeat(fromSeat);
        activeSeat = players[activeIndex].seat;

        // The action sound plays only when the turn passes away from the human player's index.
        if (fromSeat == playerIndex) {
            playModeSound(actionType);
        }

        if (activeIndex == playerIndex) {
            // Starting the human turn resets lastInput and cardDrawCount, so timing and draw
            // counting begin fresh on each turn.
            lastInput = System.currentTimeMillis();
            cardDrawCount = 0;
        }
    }

    private static int findNextSeat(int fromSeat) {
        // Seats wrap around, so from the last index (playerCount-1) the search continues at 0.
        int next = (fromSeat == playerCount - 1) ? 0 : fromSeat + 1;
        // The loop skips folded, bot-flagged and zero-chip seats, and it stops at foldedSeat even
        // when that seat would be skipped. That stop is the only exit when every seat qualifies
        // for skipping, so it prevents an endless loop.
        while (players[next].folded || players[next].isBot || players[next].chips == 0) {
            if (next == foldedSeat) break;
            next = (next == playerCount - 1) ? 0 : next + 1;
        }
        return next;
    }

    // Lets every peeking player see the human player's hole cards
    private static void updatePeekingPlayers() {
        for (int seat = 0; seat < playerCount; seat++) {
            if (players[seat].peeksAtCards) {
                Player2 peeker = players[seat];
                // A peeker is left out only in gameMode 1 when it is both a bot and folded.
                if (gameMode != 1 || !players[seat].isBot || !players[seat].folded) {
                    Player2 human = players[playerIndex];
                    peeker.peekCards(human.cardRanks, human.cardSuits);
                }
            }
        }
    }

    // Shortens amounts of 10000 and more to a "K" form; the result is not used
    private static void formatThousands(String text, int amount) {
        if (amount >= 10000) {
            // The last three digits shift right by one and a '.' is inserted before them; for
            // example, "12345" becomes "12.34" with the 5 dropped, and then "K" is appended.
            int start = text.length() - 3;
            char carry = '.';
            char[] chars = text.toCharArray();
            for (int k = start; k < text.length(); k++) {
                char current = chars[k];
                chars[k] = carry;
                carry = current;
            }
            String shortened = new String(chars);
            new StringBuffer().append(shortened).append("K").toString();
        }
    }

    private static void playModeSound(int mode) {
        if (!quietMode) {
            int sound;
            // Modes 2, 4 and 5 share sound 9, mode 3 plays sound 12, and mode 1 plays sound 10.
            // Any other mode stays silent.
            if (mode != 2 && mode != 5 && mode != 4) {
                if (mode == 3) {
                    sound = 12;
                } else {
                    if (mode != 1) {
                        return;
                    }
                    sound = 10;
                }
            } else {
                sound = 9;
            }
            playSound(sound);
        }
    }

    // Picks a remark of the active player from the bet size and the board, shown with a random chance
    private static void maybeStartTableTalk() {
        if (quietMode) {
            bubbleVisible = false;
            speechActive = false;
            return;
        }
        if (!commentMade) {
            boolean hasComment = false;
            // The board-texture remarks below are considered only while commentChance is still 0,
            // that is, when no remark chance has built up since the last remark.
            boolean firstChance = commentChance == 0;
            int introId = 0;
            int lineId = 0;
            int[] lines;
            // The active player cannot cover the amount still owed, so calling would put them all
            // in; this gives the largest added chance, 330 out of 1000.
            if (players[activeIndex].chips <= highestBet - players[activeIndex].roundBet) {
                commentChance += 330;
                hasComment = true;
                if (actionType == 4) {
                    introId = allInRiverIntros[Math.abs(random.nextInt()) % 4];
                    lines = allInRiverLines;
                } else {
                    introId = allInIntros[Math.abs(random.nextInt()) % 4];
                    lines = allInLines;
                }
                lineId = lines[Math.abs(random.nextInt()) % 4];
            } else if (players[activeIndex].chips >> 1 <= highestBet - players[activeIndex].roundBet) {
                commentChance += 100;
                hasComment = true;
                if (actionType == 4) {
                    introId = bigBetRiverIntros[Math.abs(random.nextInt()) % 4];
                    lines = bigBetRiverLines;
                } else if (actionType == 5) {
                    // Only the big-bet branch uses a separate intro and line set for actionType 5;
                    // the all-in branch treats 5 like the other non-river actions.
                    introId = bigBetFinalIntros[Math.abs(random.nextInt()) % 4];
                    lines = bigBetFinalLines;
                } else {
                    introId = bigBetIntros[Math.abs(random.nextInt()) % 4];
                    lines = bigBetLines;
                }
                lineId = lines[Math.abs(random.nextInt()) % 4];
            }
            if (firstChance && !hasComment && gameMode >= 2) {
                // Rank bits of the board cards, one mask per suit
                short[] suitRanks = {0, 0, 0, 0};
                for (int card = 0; card < 5; card++) {
                    if (boardRanks[card] != -1) {
                        // Each suit's mask gets bit r set for rank r, and empty board slots marked
                        // -1 are skipped; for example, ranks 2 and 5 of suit 1 give suitRanks[1] =
                        // 0b100100.
                        suitRanks[boardSuits[card]] |= (short) (1 << boardRanks[card]);
                    }
                }
                lines = null;
                if (!detectFlush(suitRanks)) {
                    // Only the union of the four suit masks matters for the straight test, so the
                    // suits are ignored.
                    boolean straight = isStraight(suitRanks[0] | suitRanks[1] | suitRanks[2] | suitRanks[3]);
                    // Three cards of one suit on the board
                    boolean flushDraw = false;
                    for (int suit = 0; suit < 4 && !flushDraw; suit++) {
                        // Suits with no board cards are skipped; the masks use at most 13 bits, so
                        // a short never turns negative here.
                        if (suitRanks[suit] <= 0) {
                            continue;
                        }
                        short count = 0;
                        for (int rank = 0; rank < 13; rank++) {
                            if (((short) (1 << rank) & suitRanks[suit]) != 0) {
                                count++;
                            }
                            // Counting stops as soon as a third card of the suit is found.
                            if (count == 3) {
                                flushDraw = true;
                                break;
                            }
                        }
                    }
                    if (flushDraw) {
                        commentChance += 150;
                        hasComment = true;
                        if (actionType == 4) {
                            introId = riverIntros[Math.abs(random.nextInt()) % 4];
                            lines = flushDrawRiverLines;
                        } else if (actionType == 2) {
                            introId = flopIntros[Math.abs(random.nextInt()) % 4];
                            lines = flushDrawFlopLines;
                        } else if (actionType == 3) {
                            introId = turnIntros[Math.abs(random.nextInt()) % 4];
                            // gameMode 4 uses alternate turn lines for both flush draws and
                            // straights.
                            lines = gameMode == 4 ? flushDrawTurnAltLines : flushDrawTurnLines;
                        } else if (actionType == 5) {
                            introId = finalIntros[Math.abs(random.nextInt()) % 4];
                            lines = flushDrawFinalLines;
                        } else {
                            introId = defaultIntros[Math.abs(random.nextInt()) % 4];
                            lines = flushDrawLines;
                        }
                    } else if (straight) {
                        commentChance += 150;
                        hasComment = true;
                        if (actionType == 4) {
                            introId = riverIntros[Math.abs(random.nextInt()) % 4];
                            lines = straightRiverLines;
                        } else if (actionType == 2) {
                            introId = flopIntros[Math.abs(random.nextInt()) % 4];
                            lines = straightFlopLines;
                        } else if (actionType == 3) {
                            introId = turnIntros[Math.abs(random.nextInt()) % 4];
                            lines = gameMode == 4 ? straightTurnAltLines : straightTurnLines;
                        } else if (actionType == 5) {
                            introId = finalIntros[Math.abs(random.nextInt()) % 4];
                            lines = straightFinalLines;
                        } else {
                            introId = defaultIntros[Math.abs(random.nextInt()) % 4];
                            lines = straightLines;
                        }
                    }
                } else {
                    // A made flush on the board adds 300, twice the 150 added for a flush draw or
                    // a straight.
                    commentChance += 300;
                    hasComment = true;
                    if (actionType == 4) {
                        introId = riverIntros[Math.abs(random.nextInt()) % 4];
                        lines = flushRiverLines;
                    } else if (actionType == 2) {
                        introId = flopIntros[Math.abs(random.nextInt()) % 4];
                        lines = flushFlopLines;
                    } else if (actionType == 3) {
                        introId = turnIntros[Math.abs(random.nextInt()) % 4];
                        lines = flushTurnLines;
                    } else if (actionType != 5) {
                        introId = defaultIntros[Math.abs(random.nextInt()) % 4];
                        lines = gameMode == 4 ? flushTurnLines : flushLines;
                    } else {
                        introId = finalIntros[Math.abs(random.nextInt()) % 4];
                        lines = flushFinalLines;
                    }
                }
                // lines stays null when the board shows neither a flush, a flush draw nor a
                // straight, and then lineId stays 0.
                if (lines != null) {
                    lineId = lines[Math.abs(random.nextInt()) % 4];
                }
            }
            if (hasComment) {
                int roll = Math.abs(random.nextInt()) % 1000;
                // The remark shows when a roll in 0..999 is no higher than the accumulated
                // commentChance. Because the chance carries over after a failed roll, later
                // remarks grow more likely until one is shown.
                if (commentChance != 0 && roll <= commentChance) {
                    bubbleVisible = true;
                    bubbleIndex = -1;
                    bubbleFrame = 0;
                    bubbleDuration = 200;
                    bubbleStartTime = System.currentTimeMillis();
                    speechActive = true;
                    speechStartTime = System.currentTimeMillis();
                    needsRedraw = true;
                    // Showing a remark resets the chance, and commentMade blocks further remarks
                    // until it is cleared.
                    commentChance = 0;
                    commentMade = true;
                    speechIntro = getString(introId);
                    // The player's name fills the first three placeholders, so a line may use any
                    // of them.
                    speechText = formatMessage(getString(lineId), players[activeIndex].name, players[activeIndex].name,
                            players[activeIndex].name, "");
                    playSound(1);
                } else {
                    playModeSound(actionType);
                }
            } else {
                playModeSound(actionType);
            }
        } else {
            playModeSound(actionType);
        }
        // The time is recorded on every call, whether or not a remark was shown.
        lastCommentTime = System.currentTimeMillis();
    }

    private static boolean checkStartingHand(int seat) {
        Player2 player;
        if ((player = players[seat]) == null) {
            return false;
        }
        // cardSuitTable holds two ranks per hand for 12 hands. The search runs from entry 11 down,
        // so the first match found is the one at the highest index.
        for (int hand = 11; hand >= 0; hand--) {
            if (player.cardRanks[0] == tableEntry(cardSuitTable, hand, 0, 2)
                    && player.cardRanks[1] == tableEntry(cardSuitTable, hand, 1, 2)) {
                // The last two entries only count when the suits differ
                if (hand != 10 && hand != 11 || player.cardSuits[0] != player.cardSuits[1]) {
                    startingHandName = getString(handTextIds[hand]);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private void finishHand() {
        updatePeekingPlayers();
        int eliminated = 0;
        // Seats are scanned from the highest index down, so the highest broke seat is offered a
        // rebuy first.
        for (int seat = playerCount - 1; seat >= 0; seat--) {
            if (players[seat].chips == 0) {
                // A rebuy is offered only to a computer seat that has not rebought, and only when
                // no rebuy is already pending. The hand then ends in state 11 and waits.
                if (!players[seat].rebought && rebuySeat == -1 && seat != playerIndex) {
                    rebuySeat = seat;
                    rebuyTime = System.currentTimeMillis();
                    setGameState(11);
                    return;
                }
                players[seat].folded = true;
                getString(19);
                // Broke seats are marked folded and counted as eliminated.
                eliminated++;
            }
        }
        // Play continues only while at least three players have chips and the human is still in.
        // Otherwise the cache is released and screen 4 is shown.
        if (eliminated != playerCount - 1 && !players[playerIndex].folded && eliminated != playerCount - 2) {
            if (continueMode == 1 && !(askShowCards && players[playerIndex].isBot)) {
                prepareNextHand();
                for (int seat = 0; seat < playerCount; seat++) {
                    if (!players[seat].folded) {
                        players[seat].resetForHand();
                    }
                }
                needsRedraw = true;
                setGameState(2);
                return;
            }
            if (askShowCards && players[playerIndex].isBot) {
                // Left or up
                if ((keyState & 4) != 0 || (keyState & 0x400) != 0) {
                    // promptChoice has two values, and left or right wraps between them: 0 becomes
                    // 1 and 1 becomes 0.
                    if (promptChoice == 0) {
                        promptChoice = 1;
                        return;
                    }
                    promptChoice--;
                    return;
                }
                // Right or down
                if ((keyState & 0x100) != 0 || (keyState & 0x800) != 0) {
                    if (promptChoice == 1) {
                        promptChoice = 0;
                        return;
                    }
                    promptChoice++;
                    return;
                }
                // Confirm
                if ((keyState & 0x4000) == 0 && (keyState & 0x20) == 0) {
                    return;
                }
                if (promptChoice == 0) {
                    showMessage(getString(237), true, false);
                    revealStep = 0;
                    setGameState(8);
                    // Each remaining computer player decides whether to show its cards
                    for (int seat = 0; seat < playerCount - 1; seat++) {
                        if (!players[seat].folded) {
                            int roll = Math.abs(random.nextInt()) % 1000;
                            Player2 player = players[seat];
                            showChance[seat] = 600;
                            if (player.cautious) {
                                showChance[seat] = 300;
                            }
                            // A roll above the chance means the cards stay hidden; cautious
                            // players show with 30% odds and the others with 60%.
                            if (roll > showChance[seat]) {
                                continue;
                            }
                            willShowCards[seat] = true;
                        } else {
                            willShowCards[seat] = false;
                        }
                    }
                    return;
                }
                if (promptChoice != 1) {
                    return;
                }
                prepareNextHand();
                for (int seat = 0; seat < playerCount; seat++) {
                    if (!players[seat].folded) {
                        players[seat].resetForHand();
                    }
                }
            } else {
                for (int seat = 0; seat < playerCount; seat++) {
                    if (!players[seat].folded) {
                        players[seat].resetForHand();
                    }
                }
            }
            needsRedraw = true;
            setGameState(2);
            return;
        }
        cacheGraphics = null;
        cacheImage = null;
        System.gc();
        switchScreen(4);
    }

    private void handleShowCardsPrompt() {
        if (!showCardsPrompt) {
            for (int seat = 0; seat < 4; seat++) {
                if (willShowCards[seat]) {
                    showBotCards();
                    break;
                }
            }
            // Without a key press, or while bit 0x20000 is set, the prompt stays up and is checked
            // again on the next call.
            if (keyState == 0 || (keyState & 0x20000) != 0) {
                return;
            }
            prepareNextHand();
            for (int seat = 0; seat < playerCount; seat++) {
                if (!players[seat].folded) {
                    players[seat].resetForHand();
                }
            }
        } else {
            // Keys 0x1000 and 0x10 reveal the bot cards, keys 0x2000 and 0x40 skip the reveal, and
            // any other key does nothing.
            if ((keyState & 0x1000) == 0 && (keyState & 0x10) == 0) {
                if ((keyState & 0x2000) == 0 && (keyState & 0x40) == 0) {
                    return;
                }
                for (int seat = 0; seat < playerCount; seat++) {
                    if (!players[seat].folded) {
                        players[seat].resetForHand();
                    }
                }
                needsRedraw = true;
                setGameState(2);
                showCardsPrompt = false;
                return;
            }
            showBotCards();
            showMessage(getString(237), true, false);
            revealStep = 0;
            for (int seat = 0; seat < playerCount; seat++) {
                if (!players[seat].folded) {
                    players[seat].resetForHand();
                }
            }
        }
        needsRedraw = true;
        setGameState(2);
    }
}
