package ValroTix;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas; this section draws the table, bets, player cards, community cards and menus.
public final class PokerCanvas extends GameCanvas implements Runnable {

   static Image screenImage = null;
   static boolean started;
   public static Graphics graphics = null;
   public static Random random = new Random();
   static int[] bidValues = new int[5];
   static boolean bidding;
   static short[] cardSuits = new short[5];
   static boolean gameEnded;
    static final int[] layoutMap = new int[] {
          2, 2, 2, 3, 4
    };
   private static long lastTickTime;
   static Player2[] players;
   static SpriteSheet buttonLayer;
   static byte cardRankMask;
   public static int playerIndex;
   static int chipsLeft = 0;
   public static int currentState;
   public static int currentSubState;
   static int levelNo;
   public static boolean clipEnabled;

   // Sprite layers for rendering
   public static SpriteSheet dialogLayer;
   public static SpriteSheet helpPanel;
   public static SpriteSheet buttonSprite;
   static SpriteSheet arrowSprite;
   public static SpriteSheet deckSprite;
   static SpriteSheet bgSprite;
   static SpriteSheet buttonSprite2;
   static SpriteSheet cancelSprite;
   static SpriteSheet aboutPanel;

   static int frameCount;
   public static boolean needsRedraw;

   static boolean autoPlay;
   static boolean confirmed;
   static int actionType;
   static int actionCount;
   static int callAmount3;
   static int betType;
   static int bettingRound;
   static int betBase;
   static int dealtCount;
   static int lastAction;
   static int activeIndex;
   static int betCount;
   public static int menuSelection;
   static int moneyBlink;
   static int cursorRow;
   static int cardSlot;

   static long gameStartTime;

   static boolean hasStraight;
   static boolean animForward;

   static SpriteTrack activeCard;
   static final int rgbPaletteA[];
   static final int blinkColors[];
   static final int rgbPaletteC[];
   static final int menuRowIds[];
   static final int indexRange[];
   static final int layoutOffsets[];
   static final int labelY0;
   static final int labelY1;
   static final int labelY2;

   // Avatar bubble positions
   static final int bubbleX[];
   static final int bubbleY[];
   static final int panelYs[];
   static final int iconXs[];
    static final int cardYs[];
   static final int betX[];
   static final int betY[];
   static final int cardX[];
   static final int cardY[];
   static final int chipX[];
   static final int chipY[];
   public static int gameState;
   public static int[] messageIds2;

    /**
     * Draws a bar of up to three segments from the local player's hand rating: thresholds depend
     * on betType (1 uses 37/43/49/55/61, otherwise 17/33/49/67/83). A rating above 100 draws
     * nothing past the label.
     */
    private static void drawBetControls() {
      deckSprite.colorIndex = 2;
      deckSprite.drawString(getString(12), 95, 150 - SpriteSheet.fontHeight, 20);

      buttonSprite2.drawFrame(18, 95, 150, 0);

      if (!players[playerIndex]
            .folded) {
         Player2 player = players[playerIndex];

         int callAmount;
         // Substate 3 reads the late rating, every other substate the early one.
         if (currentSubState == 3) {
            callAmount = player.lateRating;
         }
         else {
            callAmount = player.earlyRating;
         }

         // Each threshold returns early, so only the first matching tier is drawn; frame 20 acts
         // as a half segment and frame 19 as a full one, stepping 7 pixels right.
         if (callAmount <= (betType == 1 ? 37 : 17)) {
            buttonSprite2.drawFrame(20, 96, 150, 0);
            return;
         }

         if (callAmount <= (betType == 1 ? 43 : 33)) {
            buttonSprite2.drawFrame(19, 96, 150, 0);
            return;
         }

         if (betType == 1) {
            ;
         }
         // 49 is the same limit for both bet types.
         if (callAmount <= 49) {
            buttonSprite2.drawFrame(19, 96, 150, 0);
            buttonSprite2.drawFrame(20, 103, 150, 0);
            return;
         }

         if (callAmount <= (betType == 1 ? 55 : 67)) {
            buttonSprite2.drawFrame(19, 96, 150, 0);
            buttonSprite2.drawFrame(19, 103, 150, 0);
            return;
         }

         if (callAmount <= (betType == 1 ? 61 : 83)) {
            buttonSprite2.drawFrame(19, 96, 150, 0);
            buttonSprite2.drawFrame(19, 103, 150, 0);
            buttonSprite2.drawFrame(20, 110, 150, 0);
            return;
         }

         if (betType == 1) {
            ;
         }
         // Between the last tier limit and 100 three full segments are drawn; above 100 the bar
         // stays empty.
         if (callAmount > 100) {
            return;
         }

         buttonSprite2.drawFrame(19, 96, 150, 0);
         buttonSprite2.drawFrame(19, 103, 150, 0);
         buttonSprite2.drawFrame(19, 110, 150, 0);
      }
   }

    /**
     * Draws a card back frame chosen by suit, then its rank glyph; suits 0 and 1 switch the rank
     * to colour index 1, the rest to 0.
     */
    private static void drawCardPair(int suit1, int x1, int y1, int rank2, int x2, int y2) {
      buttonLayer.drawFrameAt(suit1, x1, y1, 0, 0, 0);
      arrowSprite.colorIndex = ((
            suit1 == 0)
            || (suit1 == 1) ? 1 : 0);
      arrowSprite.drawFrameAt(rank2, x2, y2, 0, 0, 0);
   }

    /**
     * Draws a card-shaped rounded box. Types 0 and 1 use the light fill, 2 and 3 the dark fill;
     * odd types draw the wider 33-pixel box with a left-edge highlight, even types the 14-pixel
     * one. Any other type leaves chipWidth at 0 and the colours at 0.
     */
    private static void drawChip(int type, int x, int y) {
      int chipWidth = 0;
      int bgColor = 0;
      int highlightColor = 0;
      switch (type) {
         case 0:
            bgColor = -2827564;
            highlightColor = -5986652;
            chipWidth = 0;
            break;
         case 1:
            bgColor = -2827564;
            highlightColor = -5986652;
            chipWidth = 1;
            break;
         case 2:
            bgColor = -8616316;
            highlightColor = -10195348;
            chipWidth = 0;
            break;
         case 3:
            bgColor = -8616316;
            highlightColor = -10195348;
            chipWidth = 1;
            break;
         default:
            break;
      }

      // The current colour is restored at the end so callers keep their drawing colour.
      int savedColor = graphics.getColor();

      if (chipWidth != 0) {
         graphics.setColor(bgColor);
         graphics.fillRoundRect(x + 1, y + 1, 32, 20, 3, 3);
         graphics.setColor(-16777216);
         graphics.drawRoundRect(x, y, 33, 21, 3, 3);
         graphics.setColor(highlightColor);
         graphics.drawLine(x, y + 1, x, y + 1);
         graphics.drawLine(x - 1, y + 2, x - 1, y + 21);
      }
      else {
         graphics.setColor(bgColor);
         graphics.fillRoundRect(x + 1, y + 1, 13, 20, 3, 3);
         graphics.setColor(-16777216);
         graphics.drawRoundRect(x, y, 14, 21, 3, 3);
      }

      graphics.setColor(savedColor);
   }

    /**
     * A value of -1 in holeRanks marks an undealt card; the backing boxes appear once either card
     * is dealt, drawn in the dark style when the player has folded.
     */
    private static void drawPlayerCards() {
      Player2 player = players[playerIndex];

      if ((player.holeRanks[0] != -1) || (player.holeRanks[1] != -1)) {
         drawChip(player.folded ? 2 : 0, 47, 139);
         drawChip(player.folded ? 3 : 1, 60, 139);
      }

      if (player.holeRanks[0] != -1) {
         drawCardPair(player.holeSuits[0], 53, 152, player.holeRanks[0], 53, 143);
      }

      if (player.holeRanks[1] != -1) {
         drawCardPair(player.holeSuits[1], 66, 152, player.holeRanks[1], 66, 143);
      }

      buttonSprite2.drawFrame(1, 118, 150, 0);

      // Marks the active player when an action is pending and that player has not yet acted.
      if ((actionType != 0) && (!players[activeIndex].hasActed)) {
         buttonSprite2.drawFrame(1, 0, 141, 4);
      }
   }

    /**
     * Substate 9 hides all bet bubbles. Eliminated players and zero bets are skipped.
     */
    private static void drawPlayerBubbles() {
      if (currentSubState == 9) {
         return;
      }

      new String();
      deckSprite.colorIndex = 2;

      for (int j = 0; j < 5; ) {
         Player2 player = players[j];

         if (player.eliminated) {
            ;
         }
         else {
            int i = player.seat;

            if (player.bet != 0) {
               String s = new StringBuffer().append("$").append(player.bet).toString();
               // The return value is not stored, so s is drawn unchanged.
               abbreviateLabel(s, player.bet);

               // Seats 0 and 1 use anchor 4, seats 2 and 3 anchor 8, seat 4 anchor 1, so labels
               // line up with their side of the table.
               if (i < 2) {
                  deckSprite.drawString(s, bubbleX[i], bubbleY[i], 4);
               }
               else if (i < 4) {
                  deckSprite.drawString(s, bubbleX[i], bubbleY[i], 8);
               }
               else {
                  deckSprite.drawString(s, bubbleX[i], bubbleY[i], 1);
               }
            }
         }

         j++;
      }
   }

    /**
     * Draws the community cards in slot order via indexRange; -1 in bidValues marks an empty slot.
     */
    private static void drawHoleCards() {
      for (int i = 0; i < 5; i++) {
         if (bidValues[indexRange[i]] == -1) {
            continue;
         }

         // While the deal animation runs, a card whose layoutMap round has not yet been passed is
         // held back so it appears once the animation reaches it.
         if ((bettingRound <= layoutMap[indexRange[i]])
               && (activeCard.running)) {
            continue;
         }

         bgSprite.drawFrame(15, 45 + (i * 15), 23, 0);
         drawCardPair(cardSuits[indexRange[i]], 52 + (i * 15), 36, bidValues[indexRange[i]], 52 + (i * 15), 26);
         cancelSprite.drawFrame(4, cardYs[indexRange[i]], 117, 0);
      }
   }

    /**
     * -1 selects the player at cardRankMask. Draws a 2x2 white dot with a one-pixel yellow border
     * on each side at that seat's chip position.
     */
    private static void drawSeatHighlight(int index) {
      if (index == -1) {
         index = cardRankMask;
      }

      int i = players[index].seat;

      fillRectColor(chipX[i], chipY[i], 2, 2, 0xFFFFFF);
      fillRectColor(chipX[i] - 1, chipY[i], 1, 2, 0xFFCC00);
      fillRectColor(chipX[i] + 2, chipY[i], 1, 2, 0xFFCC00);
      fillRectColor(chipX[i], chipY[i] - 1, 2, 1, 0xFFCC00);
      fillRectColor(chipX[i], chipY[i] + 2, 2, 1, 0xFFCC00);
   }

    /**
     * Draws the three-row side menu and labels for the given screen; screens other than those
     * listed draw only the rows.
     */
    private static void drawScreenTitle(int screen) {
      pushClip();

      int baseColor = 0;

      // The highlight colour comes from the palette of the selected row, indexed by levelNo as the
      // pulse step.
      if (cursorRow == 0) {
         baseColor = rgbPaletteA[levelNo];
      }
      else
          if (cursorRow == 1) {
            baseColor = blinkColors[levelNo];
         }
         else
             if (cursorRow == 2) {
            baseColor = rgbPaletteC[levelNo];
            }

      // levelNo bounces between 1 and 5: reaching 6 steps back to 5 and reverses, reaching 0 steps
      // up to 1 and reverses, so palette index 0 is used only before the first bounce.
      levelNo = animForward ? levelNo + 1 : levelNo - 1;

      if (levelNo >= 6) {
         levelNo--;
         animForward = false;
      }
      else if (levelNo <= 0) {
         levelNo++;
         animForward = true;
      }

      for (int i = 0; i < 3; i++) {
         // Clip to each 37x14 row so the fill and button frame cannot bleed into neighbours.
         setClipRect(2, layoutOffsets[i], 37, 14);

         if (cursorRow == i) {
            fillRectColor(2, layoutOffsets[i], 37, 14, baseColor);
         }
         else {
            fillRectColor(2, layoutOffsets[i], 37, 14, -1);
         }

         buttonSprite2.drawFrame(menuRowIds[i], 2, layoutOffsets[i], 0);
      }

      // Widen the clip again for labels, leaving the top 8 pixels out.
      setClipRect(0, 8, 128, 152);

      deckSprite.colorIndex = 2;

      switch (screen) {
         case 1:

            // The selected row uses colour index 2, the others 0.
            deckSprite.colorIndex = ((cursorRow == 0) ? 2 : 0);
            deckSprite.drawString(getString(23), 4, labelY0, 4);

            deckSprite.colorIndex = ((cursorRow == 1) ? 2 : 0);
            deckSprite.drawString(getString(24), 4, labelY1, 4);

            deckSprite.colorIndex = ((cursorRow == 2) ? 2 : 0);
            deckSprite.drawString(getString(25), 4, labelY2, 4);
            break;
         case 2:

            deckSprite.colorIndex = ((cursorRow == 0) ? 2 : 0);
            deckSprite.drawString(getString(26), 4, labelY0, 4);

            deckSprite.colorIndex = ((cursorRow == 1) ? 2 : 0);
            deckSprite.drawString(getString(24), 4, labelY1, 4);

            deckSprite.colorIndex = ((cursorRow == 2) ? 2 : 0);
            deckSprite.drawString(getString(25), 4, labelY2, 4);
            break;
         case 3:
            deckSprite.colorIndex = ((cursorRow == 0) ? 2 : 0);
            deckSprite.drawString(getString(26), 4, labelY0, 4);

            deckSprite.colorIndex = ((cursorRow == 1) ? 2 : 0);
            deckSprite.drawString(getString(27), 4, labelY1, 4);

            deckSprite.colorIndex = ((cursorRow == 2) ? 2 : 0);
            deckSprite.drawString(getString(25), 4, labelY2, 4);
            break;
         case 4:
         case 16:
            // Screens 4 and 16 leave the first row without a label.
            deckSprite.drawString("", 4, labelY0, 4);

            deckSprite.colorIndex = ((cursorRow == 1) ? 2 : 0);
            deckSprite.drawString(getString(27), 4, labelY1, 4);

            deckSprite.colorIndex = ((cursorRow == 2) ? 2 : 0);
            deckSprite.drawString(getString(25), 4, labelY2, 4);
            break;
         case 5:
            // Shows the active player's money as "$" and the amount at the top left.
            int money = players[activeIndex].money;
            String s = new String();
            s = new StringBuffer().append("$").append(money).toString();

            buttonSprite2.drawFrame(0, 0, 0, 0);

            buttonSprite2.drawFrame(16, 29, layoutOffsets[0] + 6, 0);
            buttonSprite2.drawFrame(17, 29, layoutOffsets[2] + 6, 0);

            deckSprite.colorIndex = ((cursorRow == 0) ? 2 : 0);
            deckSprite.drawString(getString(29), 4, labelY0, 4);

            deckSprite.colorIndex = ((cursorRow == 1) ? 2 : 0);
            deckSprite.drawString(getString(28), 4, labelY1, 4);

            deckSprite.colorIndex = ((cursorRow == 2) ? 2 : 0);
            deckSprite.drawString(getString(30), 4, labelY2, 4);

            buttonSprite2.drawFrame(21, 0, 67, 0);

            deckSprite.colorIndex = 0;
            deckSprite.drawString(getString(2), 3, 69, 4);

            deckSprite.colorIndex = 2;
            deckSprite.drawString(s, 3, 0, 4);
            break;
         case 6:

            deckSprite.colorIndex = ((cursorRow == 0) ? 2 : 0);
            deckSprite.drawString(getString(21), 4, labelY0, 4);

            deckSprite.colorIndex = ((cursorRow == 1) ? 2 : 0);
            deckSprite.drawString(getString(22), 4, labelY1, 4);
            break;
         case 12:
            String s1 = new String();
            deckSprite.colorIndex = ((cursorRow == 0) ? 2 : 0);
            deckSprite.drawString(getString(1), 4, labelY0, 4);

            deckSprite.colorIndex = ((cursorRow == 1) ? 2 : 0);
            deckSprite.drawString(getString(28), 4, labelY1, 4);

            deckSprite.colorIndex = ((cursorRow == 2) ? 2 : 0);
            deckSprite.drawString(getString(13), 4, labelY2, 4);

            int money1 = players[activeIndex].money;
            s1 = new StringBuffer().append("$").append(money1).toString();

            // Blink the money amount between two colours
            if (hasStraight) {
               // While hasStraight is set the colour alternates between 2 and 3 on every redraw.
               moneyBlink = (moneyBlink == 2) ? 3 : 2;
               deckSprite.colorIndex = moneyBlink;
            }
            else {
               deckSprite.colorIndex = 2;
            }

            deckSprite.drawString(s1, 3, 0, 4);
            break;
         // Pops the clip pushed above before returning, so pushes and pops stay balanced.
         default:
            popClip();
            return;
      }

      popClip();
   }

    /**
     * Draws face-up hole cards for seats 0 to 3 that are still in; a card is skipped if its suit
     * or rank is -1. Each second card sits 15 pixels right of the first.
     */
    private static void drawBets() {
      for (int index = 0; index < 4; ) {
         if ((!players[index].folded)
               && (!players[index].eliminated)) {
            int i = players[index].seat;

            if ((players[index].holeSuits[0] != -1) && (players[index].holeRanks[0] != -1)) {
               bgSprite.drawFrame(15, panelYs[i], iconXs[i], 0);
               drawCardPair(players[index].holeSuits[0], cardX[i], cardY[i], players[index].holeRanks[0], betX[i], betY[i]);
            }

            if ((players[index].holeSuits[1] != -1) && (players[index].holeRanks[1] != -1)) {
               bgSprite.drawFrame(15, panelYs[i] + 15, iconXs[i], 0);
               drawCardPair(players[index].holeSuits[1], cardX[i] + 15, cardY[i], players[index].holeRanks[1], betX[i] + 15, betY[i]);
            }
         }

         index++;
      }
   }

    /**
     * Shows the showdown. Community cards in the winner's best five get frame 15, the rest frame
     * 16. winner must hold 5 entries with winner[0] the best hand.
     */
    private static void drawSeatBets(HandRecord[] winner) {
      byte group = winner[0].group;
      Player2 player = players[group];

      boolean match = true;
      int x = 0;
      int cardX1 = 0;
      int y1 = 0;
      int cardY1 = 0;
      int x1 = 0;
      int bet_y1 = 0;

      // match is reset after every card so one hit does not affect the next card.
      for (int i = 0; i < 5; i++) {
         for (int j = 0; j < 5; j++) {
            if ((player.bestRanks[j] == bidValues[i])
                  && (player.bestSuits[j] == cardSuits[i])) {
               bgSprite.drawFrame(15, 45 + (i * 15), 23, 0);
               match = false;
               break;
            }
         }

         if (match) {
            bgSprite.drawFrame(16, 45 + (i * 15), 23, 0);
         }

         drawCardPair(cardSuits[i], 52 + (i * 15), 36, bidValues[i], 52 + (i * 15), 26);

         match = true;
      }

      for (int i = 0; i < 5; i++) {
         if ((players[winner[i].group].eliminated)
               || (players[winner[i].group].folded)) {
            continue;
         }

         player = players[winner[i].group];

         // The local player's cards sit at fixed positions at the bottom; others use the per-seat
         // tables indexed by group.
         if (winner[i].group == playerIndex) {
            x = 47;
            y1 = 139;
            cardX1 = 53;
            cardY1 = 152;
            x1 = 53;
            bet_y1 = 143;
         }
         else {
            x = panelYs[winner[i].group];
            y1 = iconXs[winner[i].group];
            cardX1 = cardX[winner[i].group];
            cardY1 = cardY[winner[i].group];
            x1 = betX[winner[i].group];
            bet_y1 = betY[winner[i].group];
         }

         // A null result from compareHands is treated as a tie with the winner; only then are each
         // hole card's frames chosen by whether it is in the best five. Losing hands always get
         // the dark style.
         if (compareHands(winner[0], winner[i]) == null) {
            for (int k = 0; k < 5; k++) {
               if ((player.bestRanks[k] == player.holeRanks[0])
                     && (player.bestSuits[k] == player.holeSuits[0])) {
                  match = false;
                  break;
               }
            }
            if (match)    {
               if (winner[i].group == playerIndex) {
                  drawChip(2, x, y1);
               }
               else {
                  bgSprite.drawFrame(16, x, y1, 0);
               }
            }
            else
                if (winner[i].group == playerIndex) {
                  drawChip(0, x, y1);
            }
            else {
                  bgSprite.drawFrame(15, x, y1, 0);
            }

            drawCardPair(player.holeSuits[0], cardX1, cardY1, player.holeRanks[0], x1, bet_y1);
            match = true;

            for (int k = 0; k < 5; k++) {
               if ((player.bestRanks[k] == player.holeRanks[1])
                     && (player.bestSuits[k] == player.holeSuits[1])) {
                  match = false;
                  break;
               }
            }

            // Coordinates are reloaded for the second card, 13 or 15 pixels right of the first.
            if (winner[i].group == playerIndex) {
               x = 60;
               y1 = 139;
               cardX1 = 66;
               cardY1 = 152;
               x1 = 66;
               bet_y1 = 143;
            }
            else {
               x = panelYs[winner[i].group] + 15;
               y1 = iconXs[winner[i].group];
               cardX1 = cardX[winner[i].group] + 15;
               cardY1 = cardY[winner[i].group];
               x1 = betX[winner[i].group] + 15;
               bet_y1 = betY[winner[i].group];
            }

            if (match) {
               if (winner[i].group == playerIndex) {
                  drawChip(3, x, y1);
               }
               else {
                  bgSprite.drawFrame(16, x, y1, 0);
               }
            }
            else if (winner[i].group == playerIndex) {
               drawChip(1, x, y1);
            }
            else {
               bgSprite.drawFrame(15, x, y1, 0);
            }
            match = true;
         }
         else {
            if (winner[i].group == playerIndex) {
               drawChip(2, x, y1);
            }
            else {
               bgSprite.drawFrame(16, x, y1, 0);
            }

            drawCardPair(player.holeSuits[0], cardX1, cardY1, player.holeRanks[0], x1, bet_y1);
            match = true;

            if (winner[i].group == playerIndex) {
               x = 60;
               y1 = 139;
               cardX1 = 66;
               cardY1 = 152;
               x1 = 66;
               bet_y1 = 143;
            }
            else {
               x = panelYs[winner[i].group] + 15;
               y1 = iconXs[winner[i].group];
               cardX1 = cardX[winner[i].group] + 15;
               cardY1 = cardY[winner[i].group];
               x1 = betX[winner[i].group] + 15;
               bet_y1 = betY[winner[i].group];
            }

            if (winner[i].group == playerIndex) {
               drawChip(3, x, y1);
            }
            else {
               bgSprite.drawFrame(16, x, y1, 0);
            }
         }

         drawCardPair(player.holeSuits[1], cardX1, cardY1, player.holeRanks[1], x1, bet_y1);
      }
   }

    /**
     * Redraws the frame; on the first deal or a requested full repaint the whole 128x160
     * background is drawn and soft keys set.
     */
    private static void renderFrame() {
      // Repaint the whole screen when requested
      if ((dealtCount == 1)
            || (clipEnabled)) {
         clipEnabled = false;
         pushClip();
         setClipRect(0, 0, 128, 160);

         //DRAW BG
         drawBackground(false, false);
         popClip();

         needsRedraw = true;
         if (dealtCount == 1) {
            setSoftKeys(1, 0);
         }
      }

      // drawHeader redraws only in state 3 with a pending redraw; a true result ends this frame.
      boolean doRedraw = ((currentState == 3) && (needsRedraw));

      if (drawHeader(doRedraw)) {
         return;
      }

      // Redraw the top and bottom strips
      if (needsRedraw) {
         // Only the top and bottom 27-pixel strips are repainted, leaving the middle untouched.
         ++frameCount;

         pushClip();
         setClipRect(0, 133, 128, 27);
         drawBackground(false, false);

         setClipRect(0, 0, 128, 27);
         drawBackground(false, false);

         popClip();
      }

      if (currentState == 3) {
         // After the game ends, cardSlot picks the page: 3 stats, 4 help, 5 confirm, 2 menu or
         // level select. Pages draw once and clear or use needsRedraw.
         if (gameEnded) {
            // draw statistics
            if (cardSlot == 3) {
               drawStatsPage();
			   return;
            }
            else          if (cardSlot == 4) {
               //open help page
               if (needsRedraw) {
                  helpPanel.drawFrameAt(0, 0, 37, 0, 0, 0);
                  String helpText = "";
                  for (int index = 0; index < 12; index++) {
                     // Joins 13 help strings with newlines and no trailing newline after the last.
                     helpText = new StringBuffer().append(helpText).append(getString(messageIds2[index])).toString();
                     helpText += "\n";
                  }

                  // add last line
                  helpText = new StringBuffer().append(helpText).append(getString(messageIds2[12])).toString();

                  deckSprite.drawText(helpText, 0, 37, 4);
                  needsRedraw = false;
                  return;
               }
            }
            else if (cardSlot == 5) {
               int confirm = 0;
               int cancel = 0;

               if (needsRedraw) {
                  drawConfirm(195, 196, autoPlay);
                  return;
               }
            }
            else if (cardSlot == 2) {
               if (menuSelection == 2) {
                  drawMainMenu(true);
               }
               if (menuSelection == 5) {
                  drawLevelSelect();
                  return;
               }
            }

            return;
         }

         drawHeader(true);

         int i = 0;
         // Lists six menu entries from string 189 upward, 11 pixels apart, with the cardSlot entry
         // highlighted.
         for (; i < 6; ) {
            dialogLayer
                  .colorIndex = ((cardSlot == i) ? 2 : 0);
            dialogLayer
                  .drawString(getString(189 + i),
                  64, 43 + (11 * i) + 9, 1);

            i++;
         }
      }
   }

}
