package ValroTix;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PokerCanvas extends GameCanvas implements Runnable {
    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    static boolean enabled;
    public static SpriteSheet cardRenderer;
    public static SpriteSheet overlaySprite;
    private static long lastTime;
    public static Graphics graphics;
    static int tickCount = 0;
    static int phase = 0;
    static int[] valueTable;
    static SpriteSheet cardBackSprite;
    static SpriteSheet aboutPanel;
    static SpriteSheet bgSprite;
    static SpriteSheet cancelSprite;
    static SpriteSheet buttonLayer;
    static SpriteSheet arrowSprite;
    static SpriteSheet[] buttonSprites = new SpriteSheet[5];
    static SpriteSheet deckSprite2;
    static Animator activeCard;
    static Animator[] animators = new Animator[4];
    static SpriteSheet[] cardSprites = new SpriteSheet[4];
    static Animator[] opponentSlotsAlt = new Animator[4];
    static int cardSlot;
    static boolean isCalling;
    static int selection;
    static Image backgroundImage;
    static Graphics cacheGraphics;
    // Top rank of the best straight found by checkStraight.
    public static int activeSeat2 = 0;
    // Suit holding five or more cards, set by findHighSuit.
    public static short highSuit;
    // Highest rank in the flush suit, set by findHighSuit.
    public static int highestCard = 0;
    // Top rank of the evaluated straight, straight flush or flush.
    public static int bestRank = 0;
    // Highest rank held in three or more suits, set by detectFlush.
    public static int betAmount;
    // All ranks present in any suit, set by checkStraight.
    public static short combinedMask = 0;

    // Draws a small corner mark in a 6x5 box: a triangle on the left when suit is 1,
    // mirrored to the right otherwise, plus a diagonal and a vertical edge line.
    private static void drawCardCorner(int x, int y, int suit, int topSuitColor, int botSuitColor) {
        // The mark is drawn one pixel below y, inside a 6x5 clip.
        y++;
        // pushClip is balanced by popClip at the end. An early return between them would leave the
        // clip narrowed.
        pushClip();
        setClipRect(x, y, 6, 5);
        int w;
        if (suit == 1) {
            fillRectColor(x + 1, y, 4, 1, topSuitColor);
            fillRectColor(x + 1, y + 1, 3, 1, topSuitColor);
            fillRectColor(x + 1, y + 2, 2, 1, topSuitColor);
            fillRectColor(x + 1, y + 3, 1, 1, topSuitColor);
            // The caller's colour is saved and restored, because the drawLine below changes it.
            int iOld = graphics.getColor();
            graphics.setColor(topSuitColor);
            graphics.fillRect(x + 1, y + 3 - 1, 1, 1);
            graphics.setColor(botSuitColor);
            graphics.drawLine(x + 5, y, x + 1, y + 4);
            graphics.setColor(iOld);
            w = x;
        } else {
            fillRectColor(x + 1, y, 4, 1, topSuitColor);
            fillRectColor(x + 2, y + 1, 3, 1, topSuitColor);
            fillRectColor(x + 3, y + 2, 2, 1, topSuitColor);
            fillRectColor(x + 4, y + 3, 1, 1, topSuitColor);
            int iOld = graphics.getColor();
            graphics.setColor(topSuitColor);
            graphics.fillRect(x + 4, y + 3 - 1, 1, 1);
            graphics.setColor(botSuitColor);
            graphics.drawLine(x, y, x + 4, y + 4);
            graphics.setColor(iOld);
            w = x + 5;
        }
        fillRectColor(w, y, 1, 5, botSuitColor);
        popClip();
    }

    // Stores the requested slot and raises the pending flag.
    private static void setPendingState2(int requestedState) {
        // isCalling marks cardSlot as a request that something else still has to act on.
        cardSlot = requestedState;
        isCalling = true;
    }

    // Drops sprite and image references and runs the garbage collector.
    private static void clearResources() {
        cardBackSprite = null;
        cardRenderer = null;
        aboutPanel = null;
        bgSprite = null;
        cancelSprite = null;
        buttonLayer = null;
        arrowSprite = null;
        // Five button slots are released along with removePlayer for indices 4 down to 0.
        for (int i = 4; i >= 0; i--) {
            buttonSprites[i] = null;
            removePlayer(i);
        }
        deckSprite2 = null;
        cacheGraphics = null;
        backgroundImage = null;
        // The collector runs once after the large images are dropped and again after the remaining
        // references are cleared.
        System.gc();
        activeCard = null;
        for (int j = 0; j < 4; j++) {
            opponentSlotsAlt[j] = null;
            cardSprites[j] = null;
            animators[j] = null;
        }
        System.gc();
    }

    // Returns the better of two records by category, then values; null on a tie.
    private static Record compareHands(Record a, Record b) {
        // The category index decides first. values[0] breaks ties, and then the category picks
        // which further slots matter.
        if (a.index > b.index)
            return a;
        if (a.index < b.index)
            return b;
        if (a.values[0] > b.values[0])
            return a;
        if (a.values[0] < b.values[0])
            return b;
        switch (a.index) {
            case 1:
            case 5:
            case 6:
            case 9:
                for (byte i = 1; i < 5; i++) {
                    if (a.values[i] > b.values[i])
                        return a;
                    if (a.values[i] < b.values[i])
                        return b;
                }

                break;
            case 2:
                if (a.values[2] > b.values[2])
                    return a;
                if (a.values[2] < b.values[2])
                    return b;
                if (a.values[3] > b.values[3])
                    return a;
                if (a.values[3] < b.values[3])
                    return b;
                if (a.values[4] > b.values[4])
                    return a;
                if (a.values[4] < b.values[4])
                    return b;
                break;
            case 3:
                if (a.values[2] > b.values[2])
                    return a;
                if (a.values[2] < b.values[2])
                    return b;
                if (a.values[4] > b.values[4])
                    return a;
                if (a.values[4] < b.values[4])
                    return b;
                break;
            case 4:
                if (a.values[3] > b.values[3])
                    return a;
                if (a.values[3] < b.values[3])
                    return b;
                if (a.values[4] > b.values[4])
                    return a;
                if (a.values[4] < b.values[4])
                    return b;
                break;
            case 7:
                if (a.values[3] > b.values[3])
                    return a;
                if (a.values[3] < b.values[3])
                    return b;
                break;
            case 8:
                if (a.values[4] > b.values[4])
                    return a;
                if (a.values[4] < b.values[4])
                    return b;
                break;
        }
        return null;
    }

    // Finds the best five-card hand from per-suit rank masks, trying the categories from
    // the strongest down; fills the chosen ranks and suits and returns the category (1..9), or -1.
    static short evaluateHand(short rankMasks[], int permRanks[], short permSuits[], byte rankSuitCounts[]) {
        int state = 9;
        short ret = -1;
        // Each bit is a rank from 0 to 12, one mask per suit. ANDing every pair of suits and ORing
        // the six results marks the ranks held in at least two suits. For example, rank 5 in suits
        // 0 and 2 sets bit 5.
        int pairMask = rankMasks[1] & rankMasks[0] | rankMasks[1] & rankMasks[3] | rankMasks[1] & rankMasks[2] | rankMasks[0] & rankMasks[3] | rankMasks[0] & rankMasks[2] | rankMasks[3] & rankMasks[2];
        // Later cases test this against -1 to mean that no rank is paired.
        int topPair = highestBit(pairMask);
        // These three are reset on every call because checkStraight and findHighSuit only write
        // them on success. Without the reset, a value left over from an earlier hand would leak
        // into this one.
        activeSeat2 = 0;
        highestCard = 0;
        bestRank = 0;
        // Each failed category moves the state one step down: 9, 8, 7, 3, 2, then 1. High card
        // always succeeds, so a hand with nothing lands there on exactly the sixth pass. With
        // fewer passes such a hand would return -1.
        for (int pass = 0; pass < 6; pass++) {
            switch (state) {
                // High card takes the five highest distinct ranks. When a rank appears in several
                // suits, its suit is chosen in the order 1, 0, 3, 2, and each rank is used only
                // once.
                case 1: {
                    ret = 1;
                    int count = 0;
                    for (int rank = 12; rank >= 0 && count < 5; rank--)
                        if ((rankMasks[1] >> rank & 1) == 1) {
                            permRanks[count] = rank;
                            permSuits[count++] = 1;
                        } else if ((rankMasks[0] >> rank & 1) == 1) {
                            permRanks[count] = rank;
                            permSuits[count++] = 0;
                        } else if ((rankMasks[3] >> rank & 1) == 1) {
                            permRanks[count] = rank;
                            permSuits[count++] = 3;
                        } else if ((rankMasks[2] >> rank & 1) == 1) {
                            permRanks[count] = rank;
                            permSuits[count++] = 2;
                        }

                    break;
                }
                case 2:
                    if (topPair != -1) {
                        if ((ret = bestCombo(rankMasks, permRanks, permSuits, pairMask, topPair)) == -1)
                            state = 1;
                        break;
                    }
                    state = 1;
                    break;
                case 3:
                    if (topPair != -1) {
                        if ((ret = evaluateTwoPair(rankMasks, permRanks, permSuits, pairMask, topPair)) == -1)
                            state = 2;
                        break;
                    }
                    state = 2;
                    break;
                case 7:
                    if ((ret = evaluateThreeKind(rankMasks, permRanks, permSuits, pairMask)) == -1)
                        state = 3;
                    break;
                case 8:
                    // Four of a kind needs the rank in every suit, so it is skipped when no rank
                    // is even paired.
                    if (topPair != -1) {
                        if ((ret = evaluateQuads(rankMasks, permRanks, permSuits)) == -1)
                            state = 7;
                        break;
                    }
                    state = 7;
                    break;
                case 9:
                    // A result of 9 arrives with the cards already filled in, and the check after
                    // the switch returns it. Anything other than a flush or straight falls through
                    // to four of a kind.
                    if ((ret = classifyHand(rankMasks, permRanks, permSuits, rankSuitCounts)) != 9) {
                        if (ret == 6) {
                            // Flush: the five highest ranks of the flush suit.
                            bestRank = highestCard;
                            permRanks[0] = highestCard;
                            permSuits[0] = highSuit;
                            // The top rank is cleared so that each later pick is the next lower
                            // rank in the suit. A flush suit holding 11, 9, 7, 4, 2 and 1 yields
                            // 11, 9, 7, 4, 2.
                            int remaining = rankMasks[highSuit] & ~(1 << highestCard);
                            for (int i = 1; i < 5; i++) {
                                permRanks[i] = highestBit(remaining);
                                permSuits[i] = highSuit;
                                remaining &= ~(1 << permRanks[i]);
                            }
                            break;
                        }
                        if (ret == 5) {
                            // Straight: five ranks down from the top, the ace played low when the top is 3.
                            bestRank = activeSeat2;
                            permRanks[0] = activeSeat2;
                            permRanks[1] = activeSeat2 - 1;
                            permRanks[2] = activeSeat2 - 2;
                            permRanks[3] = activeSeat2 - 3;
                            // A top rank of 3 means the ace-low straight 3, 2, 1, 0, with rank 12
                            // played as the ace.
                            permRanks[4] = activeSeat2 == 3 ? 12 : activeSeat2 - 4;
                            permSuits[0] = suitOfBit(rankMasks, activeSeat2);
                            permSuits[1] = suitOfBit(rankMasks, activeSeat2 - 1);
                            permSuits[2] = suitOfBit(rankMasks, activeSeat2 - 2);
                            permSuits[3] = suitOfBit(rankMasks, activeSeat2 - 3);
                            if (activeSeat2 == 3) {
                                permSuits[4] = suitOfBit(rankMasks, 12);
                                break;
                            }
                            permSuits[4] = suitOfBit(rankMasks, activeSeat2 - 4);
                            break;
                        }
                        state = 8;
                    }
                    break;
                default:
                    break;
            }
            if (ret != -1)
                return ret;
        }
        return -1;
    }

    // Breaks a tie between two hands of the same category: -1 if the first is better,
    // 1 if the second is, 0 if equal.
    static short compareKickers(int rank0[], int rank1[], int index) {
        // The sign is inverted from the usual comparator: -1 means rank0 wins. Callers must pass
        // arrays filled by evaluateHand for the same category.
        switch (index) {
            case 1:
            case 5:
            case 6:
            case 9:
                for (int i = 0; i < 5; i++) {
                    if (rank0[i] > rank1[i])
                        return -1;
                    if (rank0[i] < rank1[i])
                        return 1;
                }

                break;
            case 2:
                if (rank0[0] > rank1[0])
                    return -1;
                if (rank0[0] < rank1[0])
                    return 1;
                if (rank0[2] > rank1[2])
                    return -1;
                if (rank0[2] < rank1[2])
                    return 1;
                if (rank0[3] > rank1[3])
                    return -1;
                if (rank0[3] < rank1[3])
                    return 1;
                if (rank0[4] < rank1[4])
                    return -1;
                if (rank0[4] > rank1[4])
                    return 1;
                break;
            case 3:
                if (rank0[0] > rank1[0])
                    return -1;
                if (rank0[0] < rank1[0])
                    return 1;
                if (rank0[2] > rank1[2])
                    return -1;
                if (rank0[2] < rank1[2])
                    return 1;
                if (rank0[4] > rank1[4])
                    return -1;
                if (rank0[4] < rank1[4])
                    return 1;
                break;
            case 4:
                if (rank0[0] > rank1[0])
                    return -1;
                if (rank0[0] < rank1[0])
                    return 1;
                if (rank0[3] > rank1[3])
                    return -1;
                if (rank0[3] < rank1[3])
                    return 1;
                if (rank0[4] > rank1[4])
                    return -1;
                if (rank0[4] < rank1[4])
                    return 1;
                break;
            case 7:
                if (rank0[0] > rank1[0])
                    return -1;
                if (rank0[0] < rank1[0])
                    return 1;
                if (rank0[3] > rank1[3])
                    return -1;
                if (rank0[3] < rank1[3])
                    return 1;
                break;
            case 8:
                if (rank0[0] > rank1[0])
                    return -1;
                if (rank0[0] < rank1[0])
                    return 1;
                if (rank0[4] > rank1[4])
                    return -1;
                if (rank0[4] < rank1[4])
                    return 1;
                break;
        }
        return 0;
    }

    // Returns 9 for a straight flush (filling its cards), 6 for a flush, 5 for a straight, else -1.
    private static short classifyHand(short rankMasks[], int permRanks[], short permSuits[], byte rankSuitCounts[]) {
        boolean hasStraight = checkStraight(rankMasks);
        boolean hasFlush = findHighSuit(rankMasks, rankSuitCounts);
        if (hasStraight && hasFlush) {
            // Only ranks that are both in the flush suit and part of the combined straight mask
            // can form a straight flush.
            int suitMask = combinedMask & rankMasks[highSuit];
            // Look for five consecutive ranks within the flush suit, highest first.
            for (int top = activeSeat2; top >= 3; top--) {
                // This tests the five bits from top-4 up to top, and 0x1f means all five are
                // present. The loop stops at 3 so the shift never goes negative.
                if ((suitMask >> top - 4 & 0x1f) == 31) {
                    bestRank = top;
                    for (int i = 0; i < 5; i++) {
                        permRanks[i] = bestRank - i;
                        permSuits[i] = suitOfBit(rankMasks, permRanks[i]);
                    }
                    return 9;
                }
            }
            // Ace-low straight flush.
            if ((suitMask & 4111) == 4111) {
                bestRank = 3;
                permRanks[0] = 3;
                permSuits[0] = suitOfBit(rankMasks, permRanks[0]);
                permRanks[1] = 2;
                permSuits[1] = suitOfBit(rankMasks, permRanks[1]);
                permRanks[2] = 1;
                permSuits[2] = suitOfBit(rankMasks, permRanks[2]);
                permRanks[3] = 0;
                permSuits[3] = suitOfBit(rankMasks, permRanks[3]);
                permRanks[4] = 12;
                permSuits[4] = suitOfBit(rankMasks, permRanks[4]);
                return 9;
            }
            // hasFlush is always true on this path, so a straight and a flush that don't coincide
            // report as a flush, the higher category. The two lines after it are never reached.
            if (hasFlush)
                return 6;
            if (hasStraight)
                return 5;
            return 0;
        }
        if (hasFlush)
            return 6;
        if (hasStraight)
            return 5;
        return -1;
    }

    // Four of a kind: the highest rank present in all four suits plus the best kicker.
    private static short evaluateQuads(short rankMasks[], int permRanks[], short permSuits[]) {
        int iAll = rankMasks[0] & rankMasks[1] & rankMasks[2] & rankMasks[3];
        if (iAll != 0) {
            int topQ = highestBit(iAll);
            permRanks[0] = topQ;
            permRanks[1] = topQ;
            permRanks[2] = topQ;
            permRanks[3] = topQ;
            permSuits[0] = 0;
            permSuits[1] = 1;
            permSuits[2] = 2;
            permSuits[3] = 3;
            // The kicker may come from any suit, but the quad rank is excluded.
            permRanks[4] = highestBit((rankMasks[0] | rankMasks[1] | rankMasks[2] | rankMasks[3]) & ~(1 << topQ));
            permSuits[4] = suitOfBit(rankMasks, permRanks[4]);

            return 8;
        }
        return -1;
    }

    // Three of a kind: returns 7 for a full house when another pair exists, else 4 with two kickers; -1 without trips.
    private static short evaluateThreeKind(short rankMasks[], int permRanks[], short permSuits[], int pairMask) {
        if (detectFlush(rankMasks)) {
            // pairMask still contains the trips rank, so it is cleared here. Any other rank seen
            // twice or more, including a second trips, completes a full house.
            int pair2Raw = pairMask & ~(1 << betAmount);
            if (pair2Raw != 0) {
                int pair2 = highestBit(pair2Raw);
                permRanks[0] = betAmount;
                permRanks[1] = betAmount;
                permRanks[2] = betAmount;
                permRanks[3] = pair2;
                permRanks[4] = pair2;
                // Exactly one suit can lack the trips rank, or none when it is a quad. The three
                // suits listed are the ones that hold it, tested in the order 1, 0, 3.
                if ((rankMasks[1] & 1 << betAmount) == 0) {
                    permSuits[0] = 0;
                    permSuits[1] = 3;
                    permSuits[2] = 2;
                } else if ((rankMasks[0] & 1 << betAmount) == 0) {
                    permSuits[0] = 1;
                    permSuits[1] = 3;
                    permSuits[2] = 2;
                } else if ((rankMasks[3] & 1 << betAmount) == 0) {
                    permSuits[0] = 0;
                    permSuits[1] = 1;
                    permSuits[2] = 2;
                } else {
                    permSuits[0] = 0;
                    permSuits[1] = 3;
                    permSuits[2] = 1;
                }
                // Two suits holding pair2 are found by checking which pair of suits lacks it. When
                // it is in three or four suits, the final branch uses suits 1 and 0.
                if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[0] & 1 << pair2) == 0) {
                    permSuits[3] = 3;
                    permSuits[4] = 2;
                } else if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[3] & 1 << pair2) == 0) {
                    permSuits[3] = 0;
                    permSuits[4] = 2;
                } else if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[2] & 1 << pair2) == 0) {
                    permSuits[3] = 0;
                    permSuits[4] = 3;
                } else if ((rankMasks[0] & 1 << pair2) == 0 && (rankMasks[3] & 1 << pair2) == 0) {
                    permSuits[3] = 1;
                    permSuits[4] = 2;
                } else if ((rankMasks[0] & 1 << pair2) == 0 && (rankMasks[2] & 1 << pair2) == 0) {
                    permSuits[3] = 1;
                    permSuits[4] = 3;
                } else {
                    permSuits[3] = 1;
                    permSuits[4] = 0;
                }
                return 7;
            }
            permRanks[0] = betAmount;
            permRanks[1] = betAmount;
            permRanks[2] = betAmount;
            // The trips rank is removed so that the two kickers are the two highest other ranks,
            // in any suit.
            int allSeen = (rankMasks[0] | rankMasks[1] | rankMasks[2] | rankMasks[3]) & ~(1 << betAmount);
            permRanks[3] = highestBit(allSeen);
            permRanks[4] = highestBit(allSeen & ~(1 << permRanks[3]));
            if ((rankMasks[1] & 1 << betAmount) == 0) {
                permSuits[0] = 0;
                permSuits[1] = 3;
                permSuits[2] = 2;
            } else if ((rankMasks[0] & 1 << betAmount) == 0) {
                permSuits[0] = 1;
                permSuits[1] = 3;
                permSuits[2] = 2;
            } else if ((rankMasks[3] & 1 << betAmount) == 0) {
                permSuits[0] = 0;
                permSuits[1] = 1;
                permSuits[2] = 2;
            } else {
                permSuits[0] = 0;
                permSuits[1] = 3;
                permSuits[2] = 1;
            }
            permSuits[3] = suitOfBit(rankMasks, permRanks[3]);
            permSuits[4] = suitOfBit(rankMasks, permRanks[4]);

            return 4;
        }
        return -1;
    }

    // Finds the first suit with at least five cards and records its highest rank above 5.
    private static boolean findHighSuit(short rankMasks[], byte rankSuitCounts[]) {
        for (int suit = 0; suit < 4; suit++)
            if (rankSuitCounts[suit] >= 5) {
                highSuit = (short) suit;
                // The scan starts at 13, above the highest rank bit of 12, and stops above 5. A
                // suit of five cards always has a rank above 5, since its lowest possible five
                // ranks run from 0 to 4.
                for (int rank = 13; rank > 5; rank--)
                    if ((rankMasks[highSuit] >> rank & 1) == 1) {
                        highestCard = rank;
                        break;
                    }
                return true;
            }
        return false;
    }

    // Looks for five consecutive ranks across all suits, highest first, then the ace-low straight.
    private static boolean checkStraight(short rankMasks[]) {
        combinedMask = (short) (rankMasks[0] | rankMasks[1] | rankMasks[2] | rankMasks[3]);
        // The start is 8 so that the top rank, low+4, never exceeds 12. Scanning downward keeps
        // the highest straight.
        for (int low = 8; low >= 0; low--)
            if ((combinedMask >> low & 0x1f) == 31) {
                activeSeat2 = low + 4;
                return true;
            }
        // 0x100F marks ranks 0 to 3 plus the ace at 12. It is checked last because it is the
        // lowest straight.
        if ((combinedMask & 0x100f) == 4111) {
            activeSeat2 = 3;
            return true;
        } else {
            return false;
        }
    }

    // Finds ranks held in at least three suits and stores the highest in betAmount.
    private static boolean detectFlush(short rankMasks[]) {
        // Each of the four terms is one choice of three suits, so the result marks ranks held at
        // least three times.
        int iAll = rankMasks[1] & rankMasks[0] & rankMasks[3] | rankMasks[1] & rankMasks[3] & rankMasks[2] | rankMasks[1] & rankMasks[0] & rankMasks[2] | rankMasks[0] & rankMasks[3] & rankMasks[2];
        if (iAll != 0) {
            betAmount = highestBit(iAll);
            return true;
        }
        return false;
    }

    // Two pair: the top pair, the next pair and the best remaining kicker; -1 without a second pair.
    private static short evaluateTwoPair(short rankMasks[], int permRanks[], short permSuits[], int pairMask, int topPair) {
        short ret = -1;
        int pair2 = pairMask;
        int pair1 = topPair;
        if (pair1 != -1) {
            pair2 &= ~(1 << pair1);
            if (pair2 != 0) {
                pair2 = highestBit(pair2);
                // The kicker is the highest rank not used by either pair. It may be a third pair's
                // rank.
                int kicker = highestBit((rankMasks[1] | rankMasks[0] | rankMasks[3] | rankMasks[2]) & ~(1 << pair1) & ~(1 << pair2));
                permRanks[0] = pair1;
                permRanks[1] = pair1;
                permRanks[2] = pair2;
                permRanks[3] = pair2;
                permRanks[4] = kicker;
                // This finds two suits that hold pair1 by locating the two that lack it. A rank in
                // three or four suits falls to suits 1 and 0.
                if ((rankMasks[1] & 1 << pair1) == 0 && (rankMasks[0] & 1 << pair1) == 0) {
                    permSuits[0] = 3;
                    permSuits[1] = 2;
                } else if ((rankMasks[1] & 1 << pair1) == 0 && (rankMasks[3] & 1 << pair1) == 0) {
                    permSuits[0] = 0;
                    permSuits[1] = 2;
                } else if ((rankMasks[1] & 1 << pair1) == 0 && (rankMasks[2] & 1 << pair1) == 0) {
                    permSuits[0] = 0;
                    permSuits[1] = 3;
                } else if ((rankMasks[0] & 1 << pair1) == 0 && (rankMasks[3] & 1 << pair1) == 0) {
                    permSuits[0] = 1;
                    permSuits[1] = 2;
                } else if ((rankMasks[0] & 1 << pair1) == 0 && (rankMasks[2] & 1 << pair1) == 0) {
                    permSuits[0] = 1;
                    permSuits[1] = 3;
                } else {
                    permSuits[0] = 1;
                    permSuits[1] = 0;
                }
                if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[0] & 1 << pair2) == 0) {
                    permSuits[2] = 3;
                    permSuits[3] = 2;
                } else if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[3] & 1 << pair2) == 0) {
                    permSuits[2] = 0;
                    permSuits[3] = 2;
                } else if ((rankMasks[1] & 1 << pair2) == 0 && (rankMasks[2] & 1 << pair2) == 0) {
                    permSuits[2] = 0;
                    permSuits[3] = 3;
                } else if ((rankMasks[0] & 1 << pair2) == 0 && (rankMasks[3] & 1 << pair2) == 0) {
                    permSuits[2] = 1;
                    permSuits[3] = 2;
                } else if ((rankMasks[0] & 1 << pair2) == 0 && (rankMasks[2] & 1 << pair2) == 0) {
                    permSuits[2] = 1;
                    permSuits[3] = 3;
                } else {
                    permSuits[2] = 1;
                    permSuits[3] = 0;
                }
                permSuits[4] = suitOfBit(rankMasks, kicker);
                ret = 3;
            }
        }
        return ret;
    }

}
