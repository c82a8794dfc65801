package ValroTix;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PokerCanvas extends GameCanvas implements Runnable {
  static Image tableImage = null;
  static Graphics screenGraphics = null;
  private static long idleStartTime = 0L;
  public static Sprite deckSprite;
  public static Sprite cardRenderer;
  public static Sprite helpPanel;
  public static Sprite buttonSprite;
  private static long lastTickTime;
  public static Random random = new Random();
  public static int playerIndex;
  static long elapsedTime = 0L;
  int hintHeight = 0;
  public static Graphics graphics;
  public static short[] cardOffsets = new short[] { 306, 315, 321, 324, 329 };
  static int keyState = 0;
  static int dealerPos2 = 0;
  static int[] intTable;
  static short[] shortTable;
  static boolean bidding;
  static int activeSeat;
  static int foldedSeat;
  static Sprite buttonSprite2;
  static Sprite aboutPanel;
  static int cursorX;
  static int cursorY;
  static int highCard;
  public static int selectedIndex = -1;
  static int cardDrawCount;
  static int deckOffset;
  public static int activeSeat2 = 0;
  public static int aiScore = 0;
  public static int bestRank = 0;
  public static int extraValue;
  static String emptyText = "";
  static boolean isTournament;
  static boolean isCashGame;
  static int animFrame3;
  static int animIndex;
  static int messageScroll;
  static int jackpotAmount;
  static int cardsDealt;
  static int idleTicks;
  static boolean forcedShow;
  static Record[] opponents;
  static int[] bidValues = new int[5];
  static short[] cardSuits = new short[5];
  static byte playerCount;
  static byte cardRankMask;
  static byte leftSeat;
  static byte activeSeatIndex;
  static int dealtCount2;
  static int[] playerScores = new int[5];
  static int accumulatedBet;
  static int currentBet;
  static int[] kickerValues = new int[5];
  static boolean isStraightFlush;
  static byte currentPlayerIndex;
  static int bigBlind;
  static int cardsRemaining;
  static Player2[] players;
  short[] slotWidths = new short[4];
  public static String[] cardNames = new String[13];

  private static short bestCombo(short[] p_suits, int[] p_best, short[] p_rank, int p_bits, int p_defV)
  {
    int l_i1;
    int l_i2 = -1;
    int l_i3 = -1;
    int l_i4 = -1;

    // A pair rank of -1 means no pair was found; the caller gets -1 and p_best and p_rank stay
    // untouched.
    if (p_defV == -1)
      return -1;

    // Each p_suits entry is a 13-bit rank mask for one suit, so OR-ing the four gives every rank
    // held in any suit. Bit 0 is the 2 and bit 12 the ace, matching cardNames.
    l_i1 = p_suits[1] | p_suits[0] | p_suits[3] | p_suits[2];
    // The three kickers are taken highest first, each time masking out the pair rank and the
    // kickers already chosen. If fewer ranks remain, highestBit returns -1 for the missing ones.
    l_i2 = highestBit(l_i1 & ~(1 << p_defV));
    l_i3 = highestBit(l_i1 & ~(1 << p_defV) & ~(1 << l_i2));
    l_i4 = highestBit(l_i1 & ~(1 << p_defV) & ~(1 << l_i2) & ~(1 << l_i3));

    p_best[0] = p_defV;
    p_best[1] = p_defV;
    p_best[2] = l_i2;
    p_best[3] = l_i3;
    p_best[4] = l_i4;

    // Les deux couleurs de la paire
    if (((p_suits[1] & (1 << p_defV)) == 0) && ((p_suits[0] & (1 << p_defV)) == 0))
    {
      p_rank[0] = 3;
      p_rank[1] = 2;
    }
    else if (((p_suits[1] & (1 << p_defV)) == 0) && ((p_suits[3] & (1 << p_defV)) == 0))
    {
      p_rank[0] = 0;
      p_rank[1] = 2;
    }
    else if (((p_suits[1] & (1 << p_defV)) == 0) && ((p_suits[2] & (1 << p_defV)) == 0))
    {
      p_rank[0] = 0;
      p_rank[1] = 3;
    }
    else if (((p_suits[0] & (1 << p_defV)) == 0) && ((p_suits[3] & (1 << p_defV)) == 0))
    {
      p_rank[0] = 1;
      p_rank[1] = 2;
    }
    else if (((p_suits[0] & (1 << p_defV)) == 0) && ((p_suits[2] & (1 << p_defV)) == 0))
    {
      p_rank[0] = 1;
      p_rank[1] = 3;
    }
    else
    {
      p_rank[0] = 1;
      p_rank[1] = 0;
    }

    // The suit order 1, 0, 3, 2 matches the order used for the pair, so a rank held in several
    // suits always resolves to the same suit.
    p_rank[2] = suitOfBit(p_suits, l_i2);
    p_rank[3] = suitOfBit(p_suits, l_i3);
    p_rank[4] = suitOfBit(p_suits, l_i4);
    
    // The value 2 is the category code for one pair; p_bits is not used.
    return 2;
  }

  private static int highestBit(int p_bits)
  {
    // Only bits 12 down to 0 are scanned, so ranks above the ace are ignored; on an empty mask the
    // result is -1.
    for (int l_bit = 12; l_bit >= 0; l_bit--)
    {
      if (((p_bits >> l_bit) & 1) == 1)
        return l_bit;
    }
    return -1;
  }

  private static short suitOfBit(short[] p_suits, int p_value)
  {
    // With p_value of -1, Java masks the shift count to 31, so 1 << -1 tests bit 31. That bit is
    // never set in a 13-bit short mask, so the result is -1.
    if ((p_suits[1] & (1 << p_value)) != 0)
      return 1;
    else if ((p_suits[0] & (1 << p_value)) != 0)
      return 0;
    else if ((p_suits[3] & (1 << p_value)) != 0)
      return 3;
    else if ((p_suits[2] & (1 << p_value)) != 0)
      return 2;
      
    return -1;
  }

  private static boolean isStraight(int p_bits)
  {
    // The start runs from 8 down to 0, so the five-bit window covers ranks 0 to 12 and never
    // passes the ace. Each mask is a three-bit subset of five; 0x1C keeps the window's top three,
    // for instance.
    for (int l_i = 8; l_i >= 0; l_i--)
    {
      // On cherche 3 cartes parmi 5 valeurs consecutives
      if (((p_bits >> l_i) & 0x1C) == 0x1C) // 28
        return true;
      if (((p_bits >> l_i) & 0x1A) == 0x1A) // 26
        return true;
      if (((p_bits >> l_i) & 0x19) == 0x19) // 25
        return true;
      if (((p_bits >> l_i) & 0x16) == 0x16) // 22
        return true;
      if (((p_bits >> l_i) & 0x15) == 0x15) // 21
        return true;
      if (((p_bits >> l_i) & 0x13) == 0x13) // 19
        return true;
      if (((p_bits >> l_i) & 0x0E) == 0x0E) // 14
        return true;
      if (((p_bits >> l_i) & 0x0D) == 0x0D) // 13
        return true;
      if (((p_bits >> l_i) & 0x0B) == 0x0B) // 11
        return true;
      if (((p_bits >> l_i) & 0x07) == 0x07) // 7
        return true;
    }

    // L'As avec deux des quatre plus petites valeurs
    if ((p_bits & 4108) == 4108)
      return true;
    if ((p_bits & 4106) == 4106)
      return true;
    if ((p_bits & 4105) == 4105)
      return true;
    if ((p_bits & 4102) == 4102)
      return true;
    if ((p_bits & 4101) == 4101)
      return true;
    if ((p_bits & 4099) == 4099)
      return true;

    return false;
  }

  private static void clearMessage()
  {
    // Resets the banner: 128 is the scroll restart position, and the empty text marks that no
    // message is showing.
    idleTicks = 0;
    jackpotAmount = 128;
    messageScroll = 0;
    animFrame3 = 0;
    animIndex = 0;
    emptyText = "";
  }

  private static void scrollMessage()
  {
    if (emptyText.compareTo("") != 0)
    {
      // A banner has scrolled fully off the left once its position plus its width reaches 0 or
      // less. A tournament banner then wraps back to the right edge and any other banner is
      // cleared.
      if (messageScroll + animFrame3 <= 0)
      {
        if (isTournament == false)
          emptyText = "";
        else
          messageScroll = jackpotAmount;
      }
      else
        messageScroll -= 4;

      if ((forcedShow == false) || (isTournament == false))
        return;
      emptyText = "";
      isTournament = false;
      forcedShow = false;
    }
    else if ((keyState != 0) && ((keyState & 0x20000) == 0))
    {
      idleTicks += 1;
      return;
    }
    idleTicks = 0;
  }

  private static boolean drawMessage()
  {
    boolean l_ret = false;

    pushClip();

    if (emptyText.compareTo("") != 0)
    {
      // Clipping to jackpotAmount - 4 by the text height keeps the scrolling image inside the
      // banner strip. pushClip and popClip bracket this so the caller's clip survives.
      setClipRect(0, 0, jackpotAmount - 4, animIndex);
      graphics.setColor(0xFF481C1C);
      graphics.fillRect(0, 0, 150, 10);
      // Cash-game banners are drawn fixed at x = 4 instead of scrolling.
      if (isCashGame == true)
        graphics.drawImage(tableImage, 4, 0, 0);
      else
        graphics.drawImage(tableImage, messageScroll, 0, 0);
      l_ret = true;
    }

    if ((forcedShow == true) && (isTournament == true))
    {
      setMessageFlags(false, false);
      l_ret = true;
    }

    popClip();
    return l_ret;
  }

  private static void showMessage(String p_text, boolean p_isTournament, boolean p_isCash)
  {
    // The same text is not rendered again, so showing it again does not restart the scroll.
    if (p_text.compareTo(emptyText) != 0)
    {
      int l_color = graphics.getColor();
      emptyText = p_text;
      isTournament = p_isTournament;
      isCashGame = p_isCash;
      forcedShow = false;
      messageScroll = jackpotAmount;
      measureMessage();
      screenGraphics.setColor(0xFF481C1C);
      screenGraphics.fillRect(0, 0, 550, 10);
      Graphics l_g = graphics;
      // graphics is briefly pointed at the off-screen buffer, because drawText draws through the
      // static graphics field. It is restored straight after, together with the saved colour.
      graphics = screenGraphics;
      deckSprite.scrollOffset = cardsDealt;
      deckSprite.drawText(emptyText, 0, 0, 4);
      graphics = l_g;
      graphics.setColor(l_color);
    }
  }

  private static void measureMessage()
  {
    if (emptyText.compareTo("") != 0)
    {
      deckSprite.setText(emptyText);
      animFrame3 = Sprite.textWidth;
      animIndex = Sprite.textHeight;
    }
  }

  private void setupTable(int p_nbPlayers)
  {
    // The arrays below are sized to playerCount, while kickerValues, bidValues and playerScores
    // are fixed at 5; more than 5 players would overrun them.
    playerCount = (byte)p_nbPlayers;
    cardRankMask = 0;
    accumulatedBet = 0;
    currentBet = 0;
    isStraightFlush = false;
    bigBlind = 0;
    cardsRemaining = 0;
    currentPlayerIndex = 0;
    for (int l_i = 0; l_i < 5; l_i++)
      kickerValues[l_i] = 0;
    for (int l_i = 0; l_i < playerCount; l_i++)
      playerScores[l_i] = 0;
    dealtCount2 = 0;
    for (int l_i = 0; l_i < 4; l_i++)
      slotWidths[l_i] = 0;
    players = new Player2[playerCount];
    opponents = new Record[playerCount];
    for (int l_i = 0; l_i < p_nbPlayers; l_i++)
    {
      // Seats start empty; seatPlayer fills the first null seat.
      players[l_i] = null;
      opponents[l_i] = new Record();
    }
    cardNames[0] = "2";
    cardNames[1] = "3";
    cardNames[2] = "4";
    cardNames[3] = "5";
    cardNames[4] = "6";
    cardNames[5] = "7";
    cardNames[6] = "8";
    cardNames[7] = "9";
    cardNames[8] = "10";
    cardNames[9] = "J";
    cardNames[10] = "Q";
    cardNames[11] = "K";
    cardNames[12] = "A";
  }

  private static byte seatPlayer(Player2 p_player)
  {
    for (int l_p = 0; l_p < playerCount; l_p++)
    {
      if (players[l_p] == null)
      {
        players[l_p] = p_player;
        return (byte)l_p;
      }
    }
    // The result is -1 when every seat is taken.
    return -1;
  }

  private static boolean removePlayer(int p_p)
  {
    // Only the upper bound is checked; a negative index would throw.
    if (p_p >= playerCount)
      return false;
    players[p_p] = null;
    return true;
  }

  private static void advanceTurn()
  {
    int l_lastPlayer = cardRankMask;
    int l_player = 0;
    boolean l_cond = false;

    // Seats are searched in a circle starting after the current one, wrapping from the last seat
    // to 0.
    if (cardRankMask == playerCount - 1)
    {
      l_player = 0;
      l_cond = true;
    }
    else
    {
      l_player = cardRankMask;
      l_cond = false;
    }

    do
    {
      if (l_cond == false)
      {
        cardRankMask = (byte)++l_player;
        l_cond = true;
      }
      else
      {
        cardRankMask = (byte)l_player;
        if ((players[cardRankMask].folded == true) || (players[cardRankMask].allIn == true) || (players[cardRankMask].chips == 0))
        {
          // If the loop wraps back to the starting seat with nobody able to act, cardRankMask is
          // left on that seat. A seat that is folded, all-in or has no chips is skipped.
          if (l_lastPlayer == cardRankMask) // Plus personne de disponible
            return;
          if (cardRankMask == playerCount - 1)
          {
            l_player = 0;
            l_cond = true;
            continue;
          }
          else
          {
            l_player = cardRankMask;
            l_cond = false;
            continue;
          }
        }
        else // C'est le tour de ce joueur
          return;
      }
    }
    while (true);
  }

  private void clearBoard()
  {
    int l_i;

    for (l_i = 0; l_i < 4; l_i++)
      slotWidths[l_i] = 0;
    for (l_i = 0; l_i < 5; l_i++)
    {
      bidValues[l_i] = -1;
      cardSuits[l_i] = -1;
    }
    for (l_i = 0; l_i < playerCount; l_i++)
    {
      opponents[l_i].group = -1;
      opponents[l_i].index = -1;
      opponents[l_i].values = null;
    }
  }

  private static void computeCallAmount()
  {
    accumulatedBet = players[leftSeat].blindCost(cardsRemaining);
    accumulatedBet += players[activeSeatIndex].blindCost(bigBlind);
    currentBet = bigBlind;
  }

  private int drawCard()
  {
    int l_color = 0;
    int l_value = 0;
    do
    {
      // Draws are repeated until an unused suit and rank pair comes up. The loop never ends if all
      // 52 cards are already marked in slotWidths.
      l_color = (Math.abs(PokerCanvas.random.nextInt())) % 4;
      l_value = (Math.abs(PokerCanvas.random.nextInt())) % 13;
    }
    while ((((slotWidths[l_color] >> l_value) & 1) != 0));
    
    this.slotWidths[l_color] = (short)((int)this.slotWidths[l_color] | 1 << l_value);

    // A card is packed as rank in the low 4 bits and suit in bits 4 and 5. For example, the ace of
    // suit 2 is 12 | 2 << 4 = 44.
    return (l_value | (l_color << 4));
  } // drawCard

  private void dealHoleCards()
  {
    int l_card, l_p, l_pos;
    for (l_card = 0; l_card < 2; l_card++)
    {
      // Dealing starts left of seat cardRankMask, one card per round to each seat still in, over
      // two rounds.
      l_pos = cardRankMask + 1;
      for (l_p = 0; l_p < playerCount; l_p++)
      {
        if (l_pos == playerCount)
          l_pos = 0;
        if (players[l_pos].folded == false)
          players[l_pos].dealCard(drawCard(), l_card);
        l_pos++;
      }
    }
  }

  private void dealFlop()
  {
    for (int l_flop = 0; l_flop < 3; l_flop++)
    {
      int l_card = drawCard();
      bidValues[l_flop] = l_card & 0xF;
      cardSuits[l_flop] = (short)((l_card >> 4) & 3);
      for (int l_p = 0; l_p < playerCount; l_p++)
      {
        // Board cards go into each player's card slots from index 3 upward, after that player's
        // own cards.
        players[l_p].dealCard(l_card, l_p + 3);
        players[l_p].cardsHeld = 0;
      }
    }
  }

  private void dealTurn()
  {
    int l_card = drawCard();
    bidValues[3] = l_card & 0xF;
    cardSuits[3] = (short)((l_card >> 4) & 3);
    for (int l_p = 0; l_p < playerCount; l_p++)
      players[l_p].dealCard(l_card, l_p + 3);
  }

  private void dealRiver()
  {
    int l_card = drawCard();
    bidValues[4] = l_card & 0xF;
    cardSuits[4] = (short)((l_card >> 4) & 3);
    for (int l_p = 0; l_p < playerCount; l_p++)
      players[l_p].dealCard(l_card, l_p + 3);
  }

  private void dealMissingCards()
  {
    for (int l_cntr = 0; l_cntr < 5; l_cntr++)
    {
      if (bidValues[l_cntr] == -1)
      {
        int l_card = drawCard();
        bidValues[l_cntr] = l_card & 0xF;
        cardSuits[l_cntr] = (short)((l_card >> 4) & 3);
        // Only seats 0 and 1 receive the board cards filled in here, so this assumes a heads-up
        // table.
        players[0].dealCard(l_card, l_cntr + 3);
        players[1].dealCard(l_card, l_cntr + 3);
      }
   }
  }


  private void showdown()
  {
    boolean
      l_trctr = false;
    int
      l_outeri,
      l_innerj;
    Record l_rec = null;
    String
      l_text = "";

    for (int l_i = 0; l_i < playerCount; l_i++)
    {
      opponents[l_i].group = (byte)l_i;
      opponents[l_i].index = players[l_i].handRank;
      opponents[l_i].values = players[l_i].cards;
    }
    l_outeri = 0;
    while (l_outeri < playerCount - 1)
    {
      l_innerj = 0;
      // This is a bubble sort with the best hand moved to index 0. compareHands returns the
      // winning record, or null on a tie, and a tie is only flagged.
      while (l_innerj < playerCount - l_outeri - 1)
      {
        l_rec = compareHands(opponents[l_innerj], opponents[l_innerj+1]);
        if (l_rec == null)
          l_trctr = true;
        else if (l_rec.group != opponents[l_innerj].group)
        {
          opponents[l_innerj+1] = opponents[l_innerj];
          opponents[l_innerj] = l_rec;
        }
        l_innerj += 1;
      }
      l_outeri += 1;
   }

   isStraightFlush = false;
   currentPlayerIndex = -1;
   if (l_trctr == true)
   {
     // A split pot is declared only if the top two hands tie; a tie further down does not count.
     if (compareHands(opponents[0], opponents[1]) == null)
       isStraightFlush = true;
   }
   currentPlayerIndex = opponents[0].group;

   // On compte jusqu'a 2 joueurs ni couches ni a tapis
   int l_contestantsCount = 0;
   // Stops once a second seat is found that is neither folded nor all-in. It reads players[0..4],
   // so it needs at least five seats or a second such seat before the end.
   for (int l_p = 0; (l_p < 5) && ((players[l_p].folded == true) || (players[l_p].allIn == true) || (++l_contestantsCount != 2)); l_p++);
   if (l_contestantsCount < 2)
     return;

   Player2 l_pw = players[opponents[0].group];
   String
     l_r1 = getString(isStraightFlush ? 242 : ((currentPlayerIndex == playerIndex) ? 238 : 239)),
     l_r2 = describeMove(l_pw.handRank, l_pw);
   int l_rnd;
   switch (l_pw.handRank)
   {
     case 1:
       if (isStraightFlush == true)
         l_text = getString(263) + l_r2;
       else
         l_text = formatMessage(l_r1, getString(263), l_r2, "", "");
       break;
     case 2:
       l_text = formatMessage(l_r1, getString(262), l_r2, "", "");
       break;
     case 3:
       l_text = formatMessage(l_r1, getString(261), l_r2, "", "");
       break;
     case 4:
       l_rnd = Math.abs(random.nextInt()) & 3;
       l_text = formatMessage(l_r1, getString(((l_rnd == 0) || (l_rnd == 1)) ? 258 : ((l_rnd == 2) ? 259 : 260)), l_r2, "", "");
       break;
     case 5:
       l_text = formatMessage(l_r1, getString(257), l_r2, "", "");
       break;
    case 6:
      l_text = formatMessage(l_r1, getString(256), l_r2, "", "");
      break;
    case 7:
      l_rnd = Math.abs(random.nextInt()) & 1;
      l_text = formatMessage(l_r1, getString((l_rnd != 0) ? 254 : 255), l_r2, "", "");
      break;
    case 8:
      l_text = formatMessage(l_r1, getString(253), l_r2, "", "");
      break;
    case 9:
      // For the rank-9 category, a first card of 12 (ace) uses its own text with no hand
      // description.
      if (l_pw.cards[0] == 12) // 12 : As
        l_text = formatMessage(l_r1, getString(251), "", "", "");
      else
        l_text = formatMessage(l_r1, getString(252), l_r2, "", "");
      break;
     }
     cardsDealt = 0;
     showMessage(l_text, false, false);
  }

  private static void distributePot()
  {
    int
      l_i,
      l_j,
      l_k,
      l_nbWinners;
    
    // Stacks before payout are saved so the winnings of each seat can be taken as the difference
    // afterwards.
    for (l_i = 0; l_i < playerCount; l_i++)
      kickerValues[opponents[l_i].group] = players[opponents[l_i].group].chips;
    for (l_i = 0; l_i < playerCount; l_i++)
    {
      if (accumulatedBet == 0)
        break;
      players[opponents[l_i].group].commitChips(players[opponents[l_i].group].bet);
      accumulatedBet -= players[opponents[l_i].group].bet;
      l_nbWinners = 1;
      for (l_j = l_i + 1; l_j < playerCount; l_j++)
      {
        if (compareHands(opponents[l_j], opponents[l_i]) == null)
          l_nbWinners += 1;
      }
      // Each losing seat's bet is split among the tied winners. Each winner's cut is capped at
      // that winner's own bet, then divided by the number of winners, for example a 90 cap split
      // three ways gives 30 each. Integer division can leave chips in the losing bet.
      for (l_j = l_i + l_nbWinners; l_j < playerCount; l_j++)
      {
        if ((players[opponents[l_j].group].folded == false))
        {
          int
            l_share,
            l_cap = players[opponents[l_j].group].bet;
          for (l_k = 0; l_k < l_nbWinners; l_k++)
          {
            l_share = l_cap;
            if (l_share > players[opponents[(l_i + l_k)].group].bet)
              l_share = players[opponents[(l_i + l_k)].group].bet;
            l_share = l_share / l_nbWinners;
            players[opponents[(l_i + l_k)].group].commitChips(l_share);
            accumulatedBet -= l_share;
            players[opponents[l_j].group].bet -= l_share;
          }
        }
      }
      // Whatever is left of the last-ranked seat's bet goes back to that seat.
      if (l_i == playerCount - 1)
      {
        if (players[opponents[l_i].group].bet != 0)
          players[opponents[l_i].group].commitChips(players[opponents[l_i].group].bet);
      }
      players[opponents[l_i].group].bet = 0;
      playerScores[opponents[l_i].group] = players[opponents[l_i].group].chips - kickerValues[opponents[l_i].group];
      dealtCount2 += playerScores[opponents[l_i].group];
    }
  }

  private static int maxChips()
  {
    int
      l_i,
      l_chips,
      l_big = players[0].chips;
    for (l_i = 1; l_i < playerCount; l_i++)
    {
      if ((l_chips = players[l_i].chips) > l_big)
        l_big = l_chips;
     }
     return l_big;
  }

  private static int coinFlip()
  {
    // When string 0 equals this value, the result is always 1 instead of a random 0 or 1.
    if (getString(0).compareTo("VOUS") == 0)
      return 1;
    return (Math.abs(PokerCanvas.random.nextInt())) & 1;
  }
}
