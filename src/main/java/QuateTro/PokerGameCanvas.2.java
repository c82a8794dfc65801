package QuateTro;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class PokerGameCanvas extends Canvas implements Runnable {
  boolean running = false;
  static PokerGameCanvas instance;
  public static int frameCount;
  private static Object[] objectCache;
  private static byte[] dataBuffer;
  private static int[] dataSlots;
  private static DataInputStream dataStream = null;
  private static Player[] players = new Player[15];
  private static byte mode;
  public static byte[] saveData;
  private static Player2 activeSprite;
  private static byte charSpacing;
  private static byte menuStep;
  private static byte state;
  static int ignoredFlags;
  static int flags;
  static int cursorX;
  static int cursorY;
  static int[] channelVolumes = new int[16];
  static int[] colorTable;
  static Effect actorA = null;
  static Effect activeActor = null;
  static int counterI;
  static int counterJ;
  static int counterK;
  static int count;
  static int[] actionMask = new int[8];
  static int counterQ;
  static Effect[] actorList;
  static int counterR;
  static int counterT;
  int frameCount2;
  static int counterV;
  static int counterW;
  static int bestScore;
  static int bestMove;
  static int channelCount;
  static byte byteB;
  static int[] fadeBuffer = null;
  static boolean[] boolArray = new boolean[2];
  static boolean flagL;
  static boolean flagM;
  static int[][][] counterNumbers;
  static int counterAB;
  static byte[] byteBufferB;
  static int aiMode;
  static boolean dialogOpen;
  static byte byteE;
  static boolean autoAim;
  static int[] aimVector = newVector(0, 0);
  static int aimStrength;
  static int aimAngle;
  static boolean flagHH = true;
  static int[] angleTable = newVector(0, 0);
  static int maxScale = 131072;
  static Effect actorF;
  static Effect actorG;
  static String[] labelTable = new String[25];
  static Player2[] layers = new Player2[25];
  static Player2 compass;
  static Player2 cursorSprite;
  static Player2[] layerArrayB;
  static Player2[] arrowButtons;
  static Player2[] choiceWidgets = new Player2[2];
  static Player2[] hudSprites = new Player2[2];
  static Player2 endWidget;
  static Player2 bannerSprite;
  static Player2 arrowWidget;
  static boolean drawingCompass;
  static boolean clipEnabled;
  static int[] clipRect = new int[4];
  static Player2 helpSprite;
  static Player2 leftWidget;
  static Player2 leftArrow;
  static int currentColor;
  static int targetColor;
  static int colorA;
  static int colorB;
  static int collisionCount;
  static int levelIndex;
  static boolean cameraLocked;
  static boolean autoSelect;
  static Effect cursorActor;
  static Effect[] actorSlots = new Effect[16];
  static int[][] sortedActors = new int[15][2];
  static int sortedCount;
  static int sortedIndex;
  static Player2 hoverSprite;
  static Player2 cornerWidget;
  static Player2 bannerWidget;
  static long lastShotTime;
  static boolean needsRepaint;
  static boolean hasFocus;
  static boolean flagAC;
  /**
   * This is evaluated once at class load, while levelIndex still has its default of 0, so baseX
   * starts at 37.
   */
  static int baseX = 37 - levelIndex * 37;
  static int baseY;
  static Player2[] extraSprites = new Player2[1];
  static Image backgroundImage;
  static boolean[] slotActive = new boolean[2];
  int screenStack[] = new int[8];
  int screenDepth;
  static Graphics backGraphics;
  static long startTime = System.currentTimeMillis();
  static Random random;

  private void setupScreen(int type) {
    switch (type) {
      case 24: // '\030'
          if(actorF == null)
              actorF = new Effect(0x200, new Player2());
          actorF.typeId = 24;
          actorF.sprite.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
          return;
      case 27: // '\033'
          // Unlike the cases that check for null, cases 27, 61, 77 and 83 build new sprites on
          // every call.
          layerArrayB = new Player2[2];
          for(int i = 0; i < 2; i++)
          {
              layerArrayB[i] = new Player2();
              layerArrayB[i].configure(27, 0, 0, 0, 0, 0, 1, 1, false);
          }

          break;
      case 35:
        loadAssets();
        setMetrics(-1, 3, 8, 9);
        return;

      case 41: // ')'
        if(arrowWidget == null)
            arrowWidget = new Player2();
        arrowWidget.configure(41, 0, 0, -99, -99, -99, 5, 2, true);
        return;

      case 43: // '+'
          if(hoverSprite == null)
              hoverSprite = new Player2();
          hoverSprite.configure(43, 0, 50, 0, -99, -99, -99, 2, true);
          return;

      case 46: // '.'
      case 47: // '/'
          initSideSprite(type - 46);
          return;

      case 55: // '7'
        if(cornerWidget == null)
            cornerWidget = new Player2();
        cornerWidget.looping = false;
        cornerWidget.configure(55, 17, 74, 0, -99, -99, 0, 2, false);
        return;

      case 58: // ':'
      {
          // byteBufferB holds 9-byte records indexed by type: an int x at +0, an int y at +4 and a
          // layer byte at +8. Record 58 starts at 58 * 9 = 522.
          int y = readInt(byteBufferB, 526);
          int x = readInt(byteBufferB, 522);
          byte layer = byteBufferB[530];
          if(leftArrow == null)
              leftArrow = new Player2(x, y, -1, 0, false, layer);
          leftArrow.setSequence(0);
          leftArrow.slot = 2;
          leftArrow.layer = 2;
          if(leftWidget == null)
              leftWidget = new Player2(x, y, -1, 0, false, layer);
          leftWidget.setSequence(1);
          leftWidget.slot = 2;
          leftWidget.layer = 2;
          return;
      }

      case 59: // ';'
      {
          int compassY = readInt(byteBufferB, 535);
          int compassX = readInt(byteBufferB, 531);
          byte layer1 = byteBufferB[539];
          if(compass == null)
              compass = new Player2(compassX, compassY, -1, 0, false, layer1);
          // Passing compass.fixed keeps the sprite's current fixed setting.
          compass.configure(59, 54, 45, 0, -99, -99, -99, 2, compass.fixed);
          return;
      }

      case 60: // '<'
        if(bannerWidget == null)
            bannerWidget = new Player2();
        bannerWidget.configure(60, 0, 0, 0, 0, 0, 4, 2, true);
        return;

      case 61: // '='
          arrowButtons = new Player2[2];
          for(int i1 = 0; i1 < 2; i1++)
          {
              arrowButtons[i1] = new Player2();
              arrowButtons[i1].configure(61, 0, 0, 0, -99, -99, 1, 1, true);
          }

          // The left button sits 34 pixels right of baseX and the right one 115 pixels right of
          // it, both 131 below baseY.
          arrowButtons[0].setPosition((baseX - 37) + 3, baseY + 131);
          arrowButtons[1].setPosition(baseX + 115, baseY + 131);
          return;

      case 66: // 'B'
      {
          int y = readInt(byteBufferB, 598);
          int x = readInt(byteBufferB, 594);
          byte layer = byteBufferB[602];
          if(cursorActor == null)
              cursorActor = new Effect(0x200, new Player2(x, y, -1, 0, false, layer));
          cursorActor.typeId = 66;
          cursorActor.sprite.slot = 1;
          cursorActor.sprite.kind = 66;
          cursorActor.sprite.setPosition(45, 120);
          return;
      }

      case 67: // 'C'
      {
          // This is the same 9-byte record layout. Only type 67 reaches this case, so nodeIdx is 0
          // and matches the single extraSprites entry.
          int nodeOffset = 9 * type;
          int y = readInt(byteBufferB, nodeOffset + 4);
          int x = readInt(byteBufferB, nodeOffset + 0);
          byte layer = byteBufferB[nodeOffset + 8];
          int nodeIdx = type - 67;
          if(extraSprites[nodeIdx] == null)
              extraSprites[nodeIdx] = new Player2(x, y, -1, 0, false, layer);
          extraSprites[nodeIdx].configure(type, 64, 80, 0, 0, -99, -99, 2, false);
          return;
      }

      case 77: // 'M'
          bannerSprite = new Player2();
          bannerSprite.kind = 77;
          bannerSprite.slot = 1;
          bannerSprite.layer = 2;
          bannerSprite.fixed = false;
          return;

      case 83: // 'S'
          cursorSprite = new Player2();
          cursorSprite.configure(83, 0, 0, -99, -99, -99, 0, 0, false);
          cursorSprite.looping = true;
          return;

      case 85: // 'U'
          resetAudio();
          loadStartupResources();
          preloadAudio();
          return;

      case 86: // 'V'
          acquireResource(50);
          loadResources(-1);
          initTables();
          releaseResource(50);
          loadResources(-1);
          return;

      case 87: // 'W'
        initTables2();
        return;

      case 88: // 'X'
          loadCompressedData();
          break;

      case 91: // '['
        if(endWidget == null)
            endWidget = new Player2(4, 36);
        endWidget.setPosition(64, 80);
        endWidget.slot = 1;
        endWidget.looping = false;
        return;

      default:
        break;
    }
}

private static void initSideSprite(int idx) {
    // Records use the same 9-byte layout: idx 0 reads record 46 at offset 414, and idx 1 reads
    // record 47.
    int nodeIdx = idx + 46;
    int y = readInt(byteBufferB, 4 + nodeIdx * 9);
    int x = readInt(byteBufferB, 0 + nodeIdx * 9);
    byte layer = byteBufferB[8 + nodeIdx * 9];
    if(choiceWidgets[idx] == null)
        choiceWidgets[idx] = new Player2(x, y, -1, 0, false, layer);
    choiceWidgets[idx].configure(46, 0, 0, -99, -99, -99, 1, 1, true);
}

  private static void shakeActors() {
    for(Effect effect = actorG; effect != null && effect.typeId <= 15; effect = effect.next) {
      // Masking with 0x28 leaves 0, 8, 32 or 40. The shift left and right by 14 cancel out, so
      // each step is 0, 1304, 5216 or 6520, and never negative. Walking stops at the first effect
      // whose typeId is above 15.
      effect.shift(0, (int)(163L * ((random.nextInt() & 0x28) << 14) >> 14));
      effect.shift((int)(163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
    }
  }

  private static void animateActors() {
    for(Effect effect = actorG; effect != null && effect.typeId <= 15; effect = effect.next)
      effect.sprite.setSequence(effect.typeId <= 8 ? 2 : 2 + (random.nextInt() & 3));
  }

    // values are fixed-point with 14 fractional bits
    static void aimActor(Effect effect, boolean tip) {
      // A tip shot always uses full strength, 16384 (1.0 in this fixed-point scale), whatever
      // aimStrength holds.
      int strength = tip ? 16384 : aimStrength;
    // aimBak refers to the same array as aimVector. It is not a copy.
    int aimBak[] = aimVector;
    applyPoints(angleTable);
    copyVector(effect.basePos, angleTable);
    effect.scale = (int)(strength * 3194880L >> 14);
    if(autoAim && vectorLengthSquared(aimBak) <= 0x40000 && strength >= 12288)
    {
      int tmp = (strength - 12288) * 1;
      // Only strength above 12288 (0.75) adds speed. Full strength 16384 gives 4096 * 1500 >> 14 =
      // 375, and drag is a third of that, 125.
      int speed = 1500 * tmp >> 14;
      effect.speed = speed;
      effect.drag = speed / 3;
      return;
    }
    // Dividing a value shifted left by 28 by 147456 and then shifting right by 14 is the same as
    // dividing it by 9. So x is -aimBak[1]/9 and y is aimBak[0]/9, both with 14 fractional bits.
    // For example, aimBak[1] = -147456 gives x = 16384, which is 1.0.
    int x = (int)(((long)-aimBak[1] << 28) / 147456L >> 14);
    int y = (int)(((long)aimBak[0] << 28) / 147456L >> 14);
    copyVector(effect.offset, angleTable);
    scaleVector(effect.offset, (int)(x * 3080192L >> 14));
    if(autoAim)
    {
      int tmp1[] = new int[2];
      copyVector(tmp1, angleTable);
      perpendicular(tmp1);
      scaleVector(tmp1, (int)(y * 3080192L >> 14));
      subtractVector(effect.offset, tmp1);
    } else
    {
      scaleVector(effect.offset, strength);
      effect.rotation = (int)((long)strength * y >> 14);
    }
  }

  private static void setCameraYaw(int angle) {
    rotateVector(angleTable, angle);
    // Clearing the index makes the next cycleTarget search again from the new heading instead of
    // stepping from the old target.
    sortedIndex = -1;
  }

  private static void cycleTarget(int dir) {
    if(sortedCount <= 0) return;

    if(sortedIndex < 0) {
      int degree = arcTangent2(angleTable[1], angleTable[0]);
      // find the first target whose angle is not below the current one
      for(sortedIndex = -1; ++sortedIndex < sortedCount && degree > sortedActors[sortedIndex][0];);
      sortedIndex += dir;
      // Moving forward lands on that first target itself, and moving back lands on the one just
      // before it.
      if(dir > 0) sortedIndex--;
    } else
      sortedIndex += dir;

    // This wraps in both directions: -1 becomes sortedCount - 1, and sortedCount becomes 0. The
    // early return above keeps this from taking a modulo by zero.
    sortedIndex = (sortedIndex + sortedCount) % sortedCount;
    Effect effect = actorSlots[sortedActors[sortedIndex][1]];
    setVector(angleTable, effect.x - actorG.x, effect.y - actorG.y);
  }

/**
 * Collects enabled actors other than actorG whose typeId bit is set in actionMask[levelIndex * 4 +
 * 1]. It then orders them by angle from actorG, ascending, with a selection sort that swaps row
 * references. All 16 actorSlots entries must be non-null.
 */
private static void sortActorsByDistance() {
    sortedCount = 0;
    sortedIndex = -1;
    for(int idx = 0; idx < 16; idx++)
        if (!actorSlots[idx].disabled && (actorSlots[idx] != actorG) &&
            (actionMask[(levelIndex << 2) + 1] & 1 << actorSlots[idx].typeId) != 0) {
            int angle = arcTangent2(actorSlots[idx].y - actorG.y, actorSlots[idx].x - actorG.x);
            sortedActors[sortedCount][1] = idx;
            sortedActors[sortedCount][0] = angle;
            sortedCount++;
        }

        for(int i = 0; i < sortedCount; i++) {
            int k = i;
            for(int j = i + 1; j < sortedCount; j++)
                if(sortedActors[j][0] < sortedActors[k][0]) k = j;
    
            int aux[] = sortedActors[i];
            sortedActors[i] = sortedActors[k];
            sortedActors[k] = aux;
        }
    
    }

  private static void resetAim() {
    collisionCount = 0;
    maxScale = 0x20000;
    if(!cameraLocked)
      setVector(angleTable, 0, 0x4000);
    setCameraYaw(0);
    setVector(aimVector, 0, 0);
    autoAim = false;
    aimStrength = 0;
    aimAngle = 0;
    flagHH = true;
    byte result = 0;
    byte containerIdx = 0;
    if(autoSelect && aiMode == 0) {
      // The loop stops once a second match is found. byteE gets a slot index only when exactly one
      // actor qualifies, and gets 0 otherwise.
      for(int idx = 1; idx < 16 && result <= 1; idx++) {
        if(!actorSlots[idx].disabled && (actionMask[(levelIndex << 2) + 0] & 1 << actorSlots[idx].typeId) != 0) {
          result++;
          containerIdx = (byte)idx;
        }
      }

      byteE = result == 1 ? containerIdx : (byte)0;
    }
  }

 private static boolean isFlagActive(int flag) {
    if(
            (flags & ~ignoredFlags & flag) != 0 ||
            ((flags & flag) != 0 && lastShotTime + 300L < startTime)
    )
      return true;
    return false;
  }

  private static boolean isSlotActive(int slot)
  {
    return slotActive[slot];
  }

  private void updateHud(int idx, int idx1)
  {
    if(idx != -1)
    {
      slotActive[0] = true;
      setSpriteName(hudSprites[0], lookupString(idx));
      hudSprites[0].x = 2;
      hudSprites[0].y = 153;
      hudSprites[0].pendingSequence = 0;
      hudSprites[0].addToSlot();
    } else
    {
      releaseSlot(0);
    }
    if(idx1 != -1)
    {
      slotActive[1] = true;
      setSpriteName(hudSprites[1], lookupString(idx1));
      // This right-aligns the label with a 2-pixel margin on each side of the 128-pixel screen. A
      // text width of 40 gives x = 84.
      hudSprites[1].x = (128 - 2) - textWidth(lookupString(idx1)) - 2;
      hudSprites[1].y = 153;
      hudSprites[1].pendingSequence = 0;
      hudSprites[1].addToSlot();
    } else
    {
      releaseSlot(1);
    }
  }

  private static void releaseSlot(int slot) {
    // Releasing a slot that is not active does nothing, so repeated releases are harmless.
    if(isSlotActive(slot)) {
      hudSprites[slot].removeFromSlot();
      slotActive[slot] = false;
    }
  }

  private static void drawBorder(Graphics g, int x, int y, int width, int h) {
    g.setColor(0x7893f3);
    g.drawRect(x + 1, y + 1, width - 2, h - 2);
    g.setColor(0xfff9ff);
    g.drawRect(x, y, width, h);
  }
   static void drawPanel(Graphics g,
          int x, int y,
          int width, int height,
          int fillColor) {

      actorSlots[0].sprite.fixed = true;

      // Heights below 45 lose 3 pixels, and below 15 after that they lose 2 more. For example, 40
      // becomes 37 and 16 becomes 11.
      if (height < 45) {
          height -= 3;
          if (height < 15) {
              height -= 2;
          }
      }

      g.setClip(x, y, width, height);

      g.setColor(0xffffff);
      g.drawRect(x, y, width, height - 1);
      g.setColor(fillColor);
      g.fillRect(x, y + 1, width, height - 2);
  }

  static void drawRoundPanel(Graphics g,
          int x, int y,
          int width, int height,
          int bgColor,
          int border) {

      g.setClip(x, y, width, height);
      g.setColor(bgColor);
      // Width and height minus one keep the outline inside the clip.
      g.fillRoundRect(x, y, width - 1, height - 1, 9, 9);
      g.setColor(border);
      g.drawRoundRect(x, y, width - 1, height - 1, 9, 9);
  }
    private static void drawColorBox() {
        int topY = dialogOpen ? 114 : 10;
        // drawRect covers one pixel more than its height, so the clip is taller than the rectangle
        // to keep the bottom edge at row 149.
        backGraphics.setClip(11 + baseX, topY, 69, (149 - topY) + 2);
        backGraphics.drawRect(11 + baseX, topY, 68, 149 - topY);
    }

    private void fadeColor() {
        // Once targetColor has reached currentColor, currentColor swaps between colorA and colorB,
        // so the box keeps pulsing between the two.
        if(currentColor == targetColor)
            currentColor = ((currentColor == colorA) ? colorB : colorA);
        else {
            int curC[] = {
                    (currentColor & 0xff0000) >> 16,
                    (currentColor & 0xff00) >> 8,
                    currentColor & 0xff
            };
            int nextC[] = {
                    (targetColor & 0xff0000) >> 16,
                    (targetColor & 0xff00) >> 8,
                    targetColor & 0xff
            };
            // Each channel of targetColor moves half the gap plus one toward currentColor and
            // never overshoots. For example, 200 toward 100 gives 149, and a gap of 1 or 2 closes
            // at once.
            for(int i = 0; i < 3; i++)
                if(nextC[i] < curC[i])
                    nextC[i] += ((curC[i] - nextC[i]) >> 1) + 1;
                else
                if(nextC[i] > curC[i])
                    nextC[i] -= ((nextC[i] - curC[i]) >> 1) + 1;

            targetColor = nextC[0] << 16 | nextC[1] << 8 | nextC[2];
        }

        backGraphics.setColor(targetColor);
        drawColorBox();
    }

  private static void drawTitleImage() {
    Player2.drawSplash();
    backGraphics.setClip(baseX, baseY, baseX + 79 + 14, 160 + baseY);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    backGraphics.drawImage(backgroundImage, baseX, baseY, 20);
  }

  private static void drawBackground(Graphics g) {
      acquireResource(16);
      loadResources(-1);
      g.drawImage(getImage(16), 0, 0, 20);
      if(fadeBuffer == null) {
          // 640 pixels is one 128 x 5 strip. Drawing it 32 times covers all 160 rows. processAlpha
          // is true, so the top byte of each ARGB pixel is drawn as alpha.
          fadeBuffer = new int[640];
          for(int k = 0, col = 0xcfa5b4e5; k < fadeBuffer.length; k++)
              fadeBuffer[k] = col;
  
      }
      for(int j = 0; j < 160; j += 5)
          g.drawRGB(fadeBuffer, 0, 128, 0, j, 128, 5, true);
  
  }

    private void setNeedsRepaint(boolean flag) {
        needsRepaint = flag;
        updateScreen();
    }

    private void updateScreen() {
        flagAC = false;
        switch(screenStack[screenDepth]) {
            case 28:
            case 29:
            case 70:
                // At depth 0 these screens always repaint the background. Deeper in the stack they
                // repaint only while hasFocus is set.
                if(screenDepth == 0) {
                    flagAC = true;
                    needsRepaint = false;
                    backGraphics.setClip(0, 0, 128, 160);
                    drawBackground(backGraphics);
                    return;
                } else
                if(screenDepth == 0 || hasFocus) {
                    if(hasFocus) {
                        flagAC = true;
                        needsRepaint = false;
                        backGraphics.setClip(0, 0, 128, 160);
                        drawBackground(backGraphics);
                    }
                    return;
                }
                break;

            case 37:
                needsRepaint = false;
                if(clipEnabled)
                    backGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                else
                    backGraphics.setClip(0, 0, 128, 160);
                Image image;
                if((image = getImage(16)) == null)
                {
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, 0, 128, 160);
                } else
                {
                    backGraphics.drawImage(image, 0, 0, 20);
                }
                return;

            case 66:
            case 69:
                if(needsRepaint)
                {
                    flagAC = true;
                    needsRepaint = false;
                    if(clipEnabled)
                        backGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    else
                        backGraphics.setClip(0, 0, 128, 160);
                    drawBackground(backGraphics);
                }
                return;

            default:
                // Other screens redraw the title image only when a repaint was requested. flagAC
                // reports whether any redraw happened.
                if(!needsRepaint)
                    return;
                break;
        }
        flagAC = true;
        needsRepaint = false;
        drawTitleImage();
    }

  static void drawMiniMap(Graphics g, int offsetX, int offsetY) {
    g.setClip(offsetX, offsetY, 128, 60);
    drawBorder(g, offsetX, offsetY, 127, 59);
    g.setColor(0);
    g.setClip(offsetX + 2, offsetY + 2, 124, 56);
    g.fillRect(offsetX + 2, offsetY + 2, 127, 59);
      Player2.drawOrb(g, 0, offsetX + 54 - 10, offsetY + 30 - 10, 21);
    g.setClip(offsetX + 2, offsetY + 2, 124, 56);
    drawCompassRing(g, offsetX + 54 - 1, offsetY + 30 - 1);
    int miniMapAngleX = aimVector[0] >> 14;
    int miniMapAngleY = aimVector[1] >> 14;
    if(miniMapAngleX >= 0) miniMapAngleX++;
    if(miniMapAngleY >= 0) miniMapAngleY++;
    // The cast truncates toward zero. With the +1/-1 around it, 9 maps to 8, 0 maps to -1 and -10
    // maps to -9. The clamps below keep the dot within -9 to 8 of the centre.
    miniMapAngleX = (int)((double)miniMapAngleX * 0.90000000000000002D);
    miniMapAngleY = (int)((double)miniMapAngleY * 0.90000000000000002D);
    if(miniMapAngleX >= 0) miniMapAngleX--;
    if(miniMapAngleY >= 0) miniMapAngleY--;
    if(miniMapAngleX == 8 && miniMapAngleY == -1) miniMapAngleX--;
    if(miniMapAngleX == -1 && miniMapAngleY == 8) miniMapAngleY--;
    if(miniMapAngleX == -10) miniMapAngleX = -9;
    if(miniMapAngleX == 9) miniMapAngleX = 8;
    if(miniMapAngleY == -10) miniMapAngleY = -9;
    if(miniMapAngleY == 9) miniMapAngleY = 8;
    g.setColor(0x7c8e);
    g.fillArc(54 + offsetX - 2 + miniMapAngleX, (30 + offsetY - 2) + miniMapAngleY, 5, 5, 0, 360);
      compass.setSequence(autoAim ? 1 : 0);
      drawingCompass = true;
      int compassFrame = Dialog.cache[compass.kind].blocks[compass.sequence][1 + compass.frame] & 255;
      compass.drawFrameAt(compassFrame, offsetX + 54 + miniMapAngleX, offsetY + 30 + miniMapAngleY, g);
      drawingCompass = false;
      drawText(g, lookupString(3211278), offsetX + 3, offsetY + 10, 0);
      drawText(g, lookupString(autoAim ? 3211280 : 3211279), offsetX + 68, offsetY + 10, 0);
      drawCentered(g, lookupString(3211281), 59, offsetY + 51, 0);
  }

  private static void updateActors() {
    for(Effect effect = actorA; effect != null; effect = effect.next)
        if(!effect.finished) {
            // Sprites of kind 0 are forced onto layer 1 before being added.
            if (effect.sprite.kind == 0)
                effect.sprite.layer = 1;
            effect.sprite.addToSlot();
        }
}

private static void disposeActors() {
    for(Effect effect = actorA; effect != null; effect = effect.next)
      effect.sprite.removeFromSlot();
  }

    private static Player2 allocNamedSprite(String name) {
        for(int i = 0; i < 25; i++)
            if(layers[i].kind == -1) {
                labelTable[i] = name;
                // Kind -2 marks the layer as in use, and sequence stores its own index so
                // labelTable[sequence] finds its name.
                layers[i].kind = -2;
                layers[i].sequence = i;
                layers[i].pendingSequence = 0;
                return layers[i];
            }

        return layers[25];
    }

  private static void setSpriteName(Player2 sprite, String name) {
    if(sprite != null)
      labelTable[sprite.sequence] = name;
  }

private static void releaseSprite(Player2 sprite) {
    sprite.removeFromSlot();
    // This undoes allocNamedSprite: the name is cleared and kind -1 makes the layer free again.
    labelTable[sprite.sequence] = null;
    sprite.kind = -1;
    sprite.pendingSequence = 0;
    sprite.frame = 0;
}

  private static void releaseButtons() {
    leftArrow.removeFromSlot();
    leftWidget.removeFromSlot();
    releaseSprite(helpSprite);
    cornerWidget.removeFromSlot();
  }
}
