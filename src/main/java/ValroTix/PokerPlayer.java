package ValroTix;

/**
 * One seat at the poker table. Actions: 1 fold, 2 bet, 3 check, 4 call, 5 raise.
 */
final class PokerPlayer {
    /**
     * Player name, as given to the constructor.
     */
    String name;
    /** Description line of a computer opponent. */
    String title;
    /** Personality of a computer opponent: the higher, the looser and bolder. */
    int kind;
    /** Screen position 0..4. */
    int seat;
    /** String id of the catchphrase. */
    int catchphraseId;
    boolean computer;
    boolean autoPlay;
    boolean cautious;
    boolean peeksAtCards;

    /** Money kept between games. */
    int bankroll;
    /** Table stack. */
    int chips;
    /** Paid in this betting round. */
    int roundBet;
    /** Paid in this hand. */
    int bet;
    /** Total this betting round is to reach with a bet or raise. */
    int betAmount;
    /** Typed amount and its number of digits. */
    int typedAmount;
    int typedDigits;
    int lastBet;

    boolean folded;
    boolean eliminated;
    boolean allIn;
    /** Hole cards; -1 = no card. */
    int[] holeRanks = new int[2];
    int[] holeSuits = new int[2];
    /** Best five cards. */
    int[] cards = new int[5];
    short[] bestSuits = new short[5];
    /** Hand category 1..9; -1 = out of the hand. */
    byte handRank;
    int cardsHeld;
    boolean revealed;
    boolean[] shown = new boolean[2];
    boolean hasActed;
    boolean rebought;
    /** Hand strength 0..100 and its snapshot. */
    int strength;
    int lastStrength;
    boolean[] achieved = new boolean[4];
    boolean[] bonusClaimed = new boolean[3];

    int handsPlayed;
    int handsDealt;
    int handsWon;
    int wins;
    int losses;
    int showdowns;
    int showdownsWon;
    int decisions;
    int folds;
    int checks;
    int calls;
    int raises;
    int allIns;
    int bets;
    int[] betsByRound = new int[5];
    int[] roundFolds = new int[5];
    int win;
    int push;
    int loss;
    int[] stats = new int[1];

    /** Cards by deal slot (rank | suit << 4): 0 and 1 hole cards, 3..7 the board; -1 = none. */
    private int[] slots = new int[8];
    /** Amount to pay on a call, set by commit. */
    private int toCall;
    /** The human's cards, seen by a peeking opponent. */
    private int[] peekRanks;
    private int[] peekSuits;

    /**
     * resetForHand runs here too, so every card slot starts at -1 and hands can be evaluated
     * before any deal.
     */
    PokerPlayer(String name, int kind, boolean computer) {
        this.name = name;
        this.kind = kind;
        this.computer = computer;
        resetForHand();
    }

    /**
     * card is rank | suit << 4. For example, 0x2A gives rank 10 and suit 2. Slot 2 is never filled
     * here, so it stays -1.
     */
    void dealCard(int card, int slot) {
        slots[slot] = card;
        if (slot < 2) {
            holeRanks[slot] = card & 15;
            holeSuits[slot] = card >> 4 & 3;
        }
    }

    /** Best five of the cards held, through PokerCanvas.evaluateHand. */
    void evaluateHand() {
        // Rates the seat's own hole cards against its board; rate passes other hole cards through
        // the same evaluate.
        handRank = (byte) evaluate(holeRanks, holeSuits, cards, bestSuits);
    }

    /**
     * Builds one 13-bit rank mask per suit from the eight slots, with the given hole cards in
     * place of slots 0 and 1. A card seen twice sets its bit and its count once.
     */
    private short evaluate(int[] ranks, int[] suits, int[] best, short[] bestS) {
        short[] masks = new short[4];
        byte[] counts = new byte[4];
        for (int i = 0; i < 8; i++) {
            int r = i < 2 ? ranks[i] : slots[i] & 15;
            int s = i < 2 ? suits[i] : slots[i] >> 4 & 3;
            // This check short-circuits first, so an empty slot (rank -1, or a -1 slot word) never
            // indexes masks with its bogus suit.
            if ((i < 2 ? r : slots[i]) >= 0 && (masks[s] & 1 << r) == 0) {
                masks[s] |= 1 << r;
                counts[s]++;
            }
        }
        // PokerCanvas.evaluateHand fills best from -1, so leftovers from an earlier call cannot
        // leak in.
        for (int i = 0; i < 5; i++) {
            best[i] = -1;
        }
        return PokerCanvas.evaluateHand(masks, best, bestS, counts);
    }

    /** Strength 0..100 of the given hole cards with this seat's board. */
    private int rate(int[] ranks, int[] suits) {
        int[] best = new int[5];
        int category = evaluate(ranks, suits, best, new short[5]);
        // With no flop (slot 3 empty), the starting-hand value is used. 102400 / 100 = 1024 and
        // toStrength shifts by 10, so the value comes back unscaled.
        if (slots[3] < 0) {
            return toStrength(evaluateCards(best, 102400));
        }
        // For example, category 2 with best[0] = 12 gives 22 + 10 - 5 = 27. Only the top is
        // clamped.
        int v = category * 11 + best[0] * 10 / 12 - 5;
        return v > 100 ? 100 : v;
    }

    /** Performs the action and returns the chips moved into the pot. */
    int applyAction(int action) {
        // Marked as acted even on a fold or a check.
        hasActed = true;
        switch (action) {
            case 1:
                folded = true;
                return 0;
            case 2:
            case 5:
                // Statistics count the human seat only.
                if (!computer) {
                    if (action == 2) {
                        bets++;
                    } else {
                        raises++;
                    }
                }
                // Pays only the difference to the target, since roundBet already sits in the pot.
                return pay(betAmount - roundBet);
            case 4:
                return pay(toCall);
        }
        return 0;
    }

    /**
     * Clamps to 0..chips, so a short stack pays what it has and a stale negative amount pays
     * nothing.
     */
    private int pay(int amount) {
        if (amount > chips) {
            amount = chips;
        }
        if (amount < 0) {
            amount = 0;
        }
        chips -= amount;
        roundBet += amount;
        bet += amount;
        // All-in only when this payment empties the stack; a seat already at 0 paying 0 is not
        // flagged again.
        if (chips == 0 && amount > 0) {
            allIn = true;
            if (!computer) {
                allIns++;
            }
        }
        return amount;
    }

    /** Sets the amount to pay on the next call. */
    void commit(int amount) {
        toCall = amount;
    }

    /** Posts a blind and returns what was paid. */
    int blindCost(int amount) {
        return pay(amount);
    }

    /** Adds winnings to the table stack. */
    void commitChips(int amount) {
        chips += amount;
    }

    /**
     * Computer choice: 1 fold, 2 bet, 3 check, 4 call or 5 raise; for 2 and 5 betAmount holds the
     * total to reach, at least toReach.
     */
    int decideAction(int pot, int biggestStack, int toReach, boolean canCheck, boolean callIsAllIn, short round,
            boolean isDealer, int allInCount, boolean isSmallBlind) {
        // Nothing is owed when a check is allowed or this seat is already at or above the current
        // bet.
        int need = PokerCanvas.currentBet - roundBet;
        if (need < 0 || canCheck) {
            need = 0;
        }
        // Random noise of -6..6 (0..12 minus 6). Each kind step adds 2, and kind 3 is neutral.
        int s = strength + kind * 2 - 6 + Math.abs(PokerCanvas.random.nextInt()) % 13 - 6;
        // Parsed as isDealer || (isSmallBlind && need == 0).
        if (isDealer || isSmallBlind && need == 0) {
            s += 4;
        }
        // More all-ins already on the table make calling harder.
        int callLine = (round == 1 ? 30 : 15) + allInCount * 3;
        int raiseLine = (round == 1 ? 62 : 38) + (cautious ? 6 : 0);
        if (need > 0) {
            // the bigger the bet against the pot, the more it takes to go on
            callLine += need * 40 / (pot + need);
        }
        // A call would take the whole stack, so raising is off. This needs 10 more than callLine,
        // and 10 more again with a stack over half the biggest.
        if (need >= chips && need > 0 || callIsAllIn) {
            if (need == 0) {
                return 3;
            }
            return s >= callLine + 10 + (chips > biggestStack / 2 ? 10 : 0) ? 4 : 1;
        }
        // Only kind 4 and up bluff, about 1 time in 20.
        boolean bluff = kind >= 4 && Math.abs(PokerCanvas.random.nextInt()) % 20 == 0;
        if (s >= raiseLine || bluff) {
            int target = toReach;
            if (s >= raiseLine + 20) {
                // Adds half the pot, rounded down to a multiple of 10. For example, pot 95 gives
                // 40.
                target += pot / 20 * 10;
            }
            // No more than the whole stack plus what is already in this round.
            if (target > chips + roundBet) {
                target = chips + roundBet;
            }
            // If the capped target does not beat the current bet, the seat falls through to check
            // or call.
            if (target > PokerCanvas.currentBet) {
                betAmount = target;
                return PokerCanvas.currentBet == 0 ? 2 : 5;
            }
        }
        if (need == 0) {
            return 3;
        }
        return s >= callLine ? 4 : 1;
    }

    /** Sets strength from the cards seen so far, and from the peeked cards when there are any. */
    void evaluateRound(short round) {
        evaluateHand();
        strength = rate(holeRanks, holeSuits);
        // Both peeked cards must be dealt. If the human rates higher, strength drops by 20;
        // otherwise, even on a tie, it rises by 20.
        if (peekRanks != null && peekRanks[0] >= 0 && peekRanks[1] >= 0) {
            strength += rate(peekRanks, peekSuits) > strength ? -20 : 20;
        }
    }

    /**
     * Starting-hand value of the two best ranks (a pair, or high and low card), scaled so that
     * 100 equals scale.
     */
    static int evaluateCards(int[] cards, int scale) {
        int v;
        if (cards[0] < 0 || cards[1] < 0) {
            v = cards[0] < 0 ? 0 : cards[0] * 3;
        } else if (cards[0] == cards[1]) {
            v = 50 + cards[0] * 4;
        } else {
            v = cards[0] * 4 + cards[1] * 2 + (cards[0] - cards[1] == 1 ? 6 : 0);
        }
        // For example, ranks 12 and 11 give 48 + 22 + 6 = 76 for the connected pair of cards; a
        // pair of 12s gives 98.
        return v * (scale / 100);
    }

    static int toStrength(int value) {
        // Divides by 1024, undoing the scale 102400 used in rate.
        return value >> 10;
    }

    /** A peeking opponent sees these cards from now on. */
    void peekCards(int[] ranks, int[] suits) {
        // The arrays are stored, not copied, so later writes to them change what this seat sees.
        peekRanks = ranks;
        peekSuits = suits;
    }

    /**
     * Stack, statistics and peeked cards persist across hands.
     */
    void resetForHand() {
        for (int i = 0; i < 8; i++) {
            slots[i] = -1;
        }
        for (int i = 0; i < 2; i++) {
            holeRanks[i] = -1;
            holeSuits[i] = -1;
        }
        for (int i = 0; i < 5; i++) {
            cards[i] = -1;
        }
        folded = false;
        allIn = false;
        revealed = false;
        hasActed = false;
        handRank = 0;
        strength = 0;
        roundBet = 0;
        bet = 0;
        betAmount = 0;
        toCall = 0;
    }

    /** A new game at the table. */
    void clearRound() {
        resetForHand();
        eliminated = false;
        rebought = false;
    }

    /** Strength on the new board, for the meter. */
    void collectBets() {
        // evaluateRound does not read the round argument.
        evaluateRound((short) 2);
    }

    void resetBets() {
        // bet, the total for the hand, is kept.
        roundBet = 0;
        betAmount = 0;
        toCall = 0;
    }

    /** Everything: the amount becomes the whole stack. */
    void startRound() {
        betAmount = chips;
    }

    /** Takes a place at a table where humanIndex is the human's: computer seats get their manner. */
    void setPosition(int humanIndex, int index) {
        computer = index != humanIndex;
        // The human seat is never cautious and never peeks.
        cautious = computer && kind < 3;
        peeksAtCards = computer && kind == 0;
    }

    /** A player keeps nothing shared. */
    static void releaseAll() {
    }
}
