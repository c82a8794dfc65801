package QuateTro;

import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable {

   boolean running = false;
   static Game instance;
   public static int frameCount;

   private static Object[] objectCache;
   /**
    * Per-resource flag byte: bit 1 means requested, bit 2 means loaded, and bit 4 is also set on
    * load. Size 65 matches objectCache and the five bank sizes in initTables.
    */
   private static byte[] dataBuffer;
   /**
    * Layout: 0..4 hold the entry count of each of the five bank files, 5..9 the pending loads per
    * bank, and 10..14 the pending frees per bank.
    */
   private static int[] dataSlots;
   /**
    * Resume point for a time-limited load: the bank file being read, the next resource index, and
    * the entries left in that file. dataStream stays open between calls.
    */
   private static int bufferPos = 0;
   private static int bufferLimit = 0;
   private static int bufferMark = 0;
   private static DataInputStream dataStream = null;
   private static int inputOffset = 0;
   private static int inputLength = 0;
   /**
    * One Player per sound channel. The channel count of 15 is also the limit that preparePlayer
    * checks against mode.
    */
   private static Player[] players = new Player[15];
   private static byte mode;
   private static boolean paused = false;
   private static int selectedIndex2;
   public static byte[] saveData;
   private static Actor spareActor;
   private static Image[] images = {null, null, null, null};
   private static int currentImageId = -1;
   private static byte charSpacing;
   private static byte menuStep;
   private static byte state;
   private static byte lineHeight;
   private static int scrollX = 0;
   private static int scrollY = 0;
   private static int currentBank = -1;
   static int ignoredFlags;
   static int flags;
   static int cursorX;
   static int cursorY;
   static int holdTimer;
   static boolean drawDirty;
   static int[] channelVolumes = new int[16];
   static int[] colorTable;
   static int[] levelOffsets;
   private static long[] crcTable;
   static Physics actorA = null;
   static Actor activeCue;
   static Physics actorB;
   static Physics activeActor = null;
   static int counterG = 0;
   static int counterH;
   static int counterI;
   static int[] indexMap = null;
   static int counterJ;
   static int counterK;
   static int counterL;
   static int bonusIndex;
   static int count;
   static int activeFlags;
   static boolean flagC;
   static int[] actionMask = new int[8];
   static int[] cushionMask = new int[2];
   static int counterP;
   static int counterQ;
   static Physics[] actorList;
   static int counterR;
   static int counterS;
   static int counterT;
   int[] instanceSlots = new int[8];
   int frameCount2;
   static int counterV;
   static int counterW;
   static int counterX;
   static int[] intMap;
   static int[][] coordPairs = new int[5][2];
   static boolean dirty;
   static boolean animating;
   static Physics actorD;
   static int bestScore;
   static int bestMove;
   static Object[][] channelSlots = new Object[60][5];
   static int channelCount;
   static int[] intBuffer = new int[24];
   static int counterB;
   static int chosenIndex;
   static byte byteFlag;
   static boolean flagF;
   static int counterD;
   static int counterE = 0;
   int[] nextStates = new int[8];
   int instanceTag;
   boolean renderPending = false;
   static boolean skipRender = false;
   static boolean frameReady = true;
   static boolean flagJ;
   static byte byteB;
   static int[] fadeBuffer = null;
   static boolean[] boolArray = new boolean[2];
   static boolean flagK;
   static boolean flagL;
   static boolean flagM;
   static boolean flagN;
   static boolean flagO;
   static boolean flagP;
   static boolean aimLocked;
   static boolean flagR;
   static boolean flagS;
   static boolean flagT;
   static boolean flagU;
   static boolean pendingFlag;
   static boolean flagW = true;
   static boolean flagX = false;
   static int counterG2;
   static int counterH2;
   static int counterI2;
   static int counterJ2;
   static int counterK2;
   static int counterL2;
   static Physics actorE;
   static int tally;
   static int[] intArrayB = buildAngleTable(0, 0);
   static boolean flagY;
   static int counterN2;
   static int counterO2;
   static int counterP2;
   static int counterQ2;
   static int[][][] int3Grid;
   static boolean[] boolArrayB;
   static int pathIndex;
   static int columnIndex;
   static int counterT2;
   static int counterU;
   static int counterV2;
   static int counterW2;
   static int counterZ2;
   static int counterAA2;
   static int counterAB;
   static int counterAC;
   static int counterAD;
   static boolean flagZ;
   static boolean flagAA;
   static byte[] byteBufferB;
   static byte[] byteBufferC;
   static byte byteC;
   static int scoreBase;
   static int stateAF;
   static int aiMode;
   static int menuId;
   static int[] colorSteps = {0, 2949120};
   static byte byteD;
   static boolean dialogOpen;
   static boolean flagCC;
   static byte byteE;
   static byte bombPhase;
   static boolean dirtyFlag;
   static boolean flagEE;
   static boolean flagFF;
   static boolean autoAim;
   static int[] aimVector = buildAngleTable(0, 0);
   static int aimStrength;
   static int aimAngle;
   static boolean flagHH = true;
   static boolean collisionEnabled;
   static long lastTickTime;
   static int[] angleTable = buildAngleTable(0, 0);
   static int maxScale = 131072;
   static Physics actorF;
   static Physics actorG;
   static Physics actorH;
   static Physics actorI;
   static String[] labelTable = new String[25];
   static Actor[] layers = new Actor[25];
   static Actor layerB;
   static Actor compass;
   static Actor cursorSprite;
   static Actor[] layerArrayB;
   static Actor[] arrowButtons;
   static Actor[] choiceWidgets = new Actor[2];
   static Actor[] layerArrayE;
   static Actor[] hudSprites = new Actor[2];
   static Actor[] layerArrayG = new Actor[3];
   static Actor endWidget;
   static Actor layerF;
   static Actor bannerSprite;
   static Actor statusWidget;
   static boolean pressed;
   static Actor[] listWidgets = new Actor[12];
   static int menuType;
   static int itemCount;
   static int itemTotal;
   static boolean inputLocked;
   static int selectedIndex;
   static Actor arrowWidget;
   static Actor cursorWidget;
   static Actor titleWidget;
   static boolean fadeActive;
   static boolean drawingCompass;
   static boolean clipEnabled;
   static int[] clipRect = new int[4];
   static int[] clipRectB = new int[4];
   static int pathLength;
   static int pathStep;
   static int pathLimit;
   static int slideDirection;
   static int stepCount;
   static Actor helpSprite;
   static int pageCount;
   static int nextEventA;
   static int nextEventB;
   static Actor leftWidget;
   static Actor leftArrow;
   static String[] placeholders = {"%a", "%p"};
   static int currentColor;
   static int targetColor;
   static int colorA;
   static int colorB;
   static Physics[][] collisionPairs = new Physics[75][2];
   static int collisionCount;
   static int collisionIndex;
   static int[] bufferIndex = new int[2];
   static String[] tabLabels = new String[2];
   static int levelIndex;
   static boolean cameraLocked;
   static boolean foulFlag;
   static boolean autoSelect;
   static boolean optionEnabled;
   static int fixedOne = 4096;
   static int fixedScale = 16384;
   static int collisionFlags;
   static boolean collidedLeft;
   static boolean collidedRight;
   static int touchMask;
   static int touchBits;
   static int comboCount;
   static int hitCount;
   static int[] bufferSlots = new int[2];
   static short[] shortBuffer = new short[32];
   static short[] shortBufferB = new short[32];
   static byte[] paletteBytes = new byte[160];
   static int phaseA;
   static int phaseB;
   static int phaseC;
   static int phaseD;
   static int phaseE;
   static Physics cursorActor;
   static Physics[] enemySprites = new Physics[6];
   static Physics[] actorSlots = new Physics[16];
   static int[][] sortedActors = new int[15][2];
   static int sortedCount;
   static int sortedIndex;
   static int sortMark;
   static boolean renderReady = true;
   static int tickMark;
   static boolean pauseRequested;
   static Actor hoverSprite;
   static Actor cornerWidget;
   static Actor bannerWidget;
   static boolean replayFlag;
   static long lastShotTime;
   static boolean needsRepaint2;
   static boolean hasFocus2;
   static boolean flagZZ;
   static int[] dialogPos = new int[2];
   static int scrollTicks;
   static byte[] compressedData;
   static int loadIndex;
   static int[] pointBuffer;
   static boolean shakeFlag;
   static int slideSpeed = 750;
   static boolean slideDone;
   static boolean flagAC;
   static boolean flagAD;
   static int tickAccum;
   /**
    * Computed at class initialisation while levelIndex still holds its default 0, so baseX starts
    * at 37.
    */
   static int baseX = 37 - levelIndex * 37;
   static int baseY;
   static Actor[] extraSprites = new Actor[1];
   static Actor selectedWidget;
   static int messageType;
   static int messageTimer;
   static int messageSlot;
   static boolean messageHidden;
   static boolean messagePending;
   static String[] messageLines = new String[5];
   static boolean messageDone;
   static int slotCount;
   static Image backgroundImage;
   static String[] stringTable;
   static String titleText;
   static String subtitleText;
   static int pageWidth;
   static int pageHeight;
   static int pageRows;
   static boolean touchActive;
   static boolean[] buttonHeld = new boolean[2];
   static boolean flagAI;
   static boolean[] slotActive = new boolean[2];
   static int msgHead;
   static int msgTail;
   static int msgIndex;
   static String[] messageText = new String[4];
   static int[] messageCodes = new int[4];
   static Sheet[] sheets = new Sheet[16];
   static long longC;
   int[] screenStack = new int[8];
   int screenDepth;
   static int drawX;
   static int drawY;
   static boolean flagAJ;
   boolean finished = true;
   boolean loadingDone = false;
   boolean splashShown = true;
   long idleStart = 0L;
   boolean frameRequested = false;
   boolean running2 = true;
   boolean resumed;
   static boolean pausedFlag;
   static boolean audioEnabled = true;
   static boolean sfxEnabled = true;
   static Image backBuffer;
   static Graphics backGraphics;
   volatile boolean painting;
   static long startTime = System.currentTimeMillis();
   long previousTime;
   static int elapsed;
   static int frameIndex;
   static Random random;
   Image offscreenImage = Image.createImage(128, 160);

   public static byte[] getBytes(int index) {
      return (byte[])objectCache[index];
   }

   public static Image getImage(int index) {
      return (Image)objectCache[index];
   }

   private static String lookupString(int index) {
      // High 16 bits pick a cached String[] resource and low 16 bits pick its element; 0x00020005
      // reads element 5 of objectCache[2].
      return ((String[])objectCache[index >>> 16])[index & '\uffff'];
   }

   private static int getPendingCount() {
      return inputOffset;
   }

   /**
    * Maps a resource index to its bank by subtracting bank sizes until the value goes negative.
    * With sizes 12, 32, 17, 2, 2, index 63 gives 51, 19, 2, 0, -2, which is bank 4. The index must
    * be 0..64.
    */
   private static int indexOfSlot(int value) {
      int idx = -1;

      do {
         ++idx;
      } while((value -= dataSlots[idx]) >= 0);

      return idx;
   }

   // Reads a variable-length integer, 7 bits per byte, high bit set on continuation bytes.
   private static int readVarInt(DataInputStream stream) {
      int result = 0;

      try {
         byte value;
         do {
            value = stream.readByte();
            result = result << 7 | value & 0x7F;
         } while(value < 0);
      } catch (Exception ex) {
         ;
      }

      return result;
   }

   /**
    * Bank sizes 12 + 32 + 17 + 2 + 2 add up to the 65 cache slots. frameCount 1 means no work is
    * queued.
    */
   private static void initTables() {
      frameCount = 1;
      objectCache = new Object[65];
      dataBuffer = new byte[65];
      dataSlots = new int[15];
      dataSlots[0] = 12;
      dataSlots[1] = 32;
      dataSlots[2] = 17;
      dataSlots[3] = 2;
      dataSlots[4] = 2;
   }

   /**
    * Does nothing if the resource is already requested. If it is still loaded with a free pending,
    * it cancels that free instead of queueing a load. Any change moves frameCount from idle (1) to
    * pending (2).
    */
   public static void acquireResource(int index) {
      if((dataBuffer[index] & 1) == 0) {
         dataBuffer[index] = (byte)(dataBuffer[index] | 1);
         ++inputOffset;
         int slot = indexOfSlot(index);
         if((dataBuffer[index] & 2) == 0) {
            ++dataSlots[slot + 5];
         } else {
            --dataSlots[slot + 10];
         }

         if(frameCount == 1) {
            frameCount = 2;
         }
      }

   }

   /**
    * Mirror of acquireResource: a loaded resource gets a queued free, and a resource that was
    * never loaded has its pending load cancelled.
    */
   public static void releaseResource(int index) {
      if((dataBuffer[index] & 1) != 0) {
         dataBuffer[index] = (byte)(dataBuffer[index] & -2);
         ++inputLength;
         int slot = indexOfSlot(index);
         if((dataBuffer[index] & 2) != 0) {
            ++dataSlots[slot + 10];
         } else {
            --dataSlots[slot + 5];
         }

         if(frameCount == 1) {
            frameCount = 2;
         }
      }

   }

   // Frees released resources, then loads requested ones from the bundled data files,
   // stopping early once timeLimit milliseconds have passed (-1 means no limit).
   public static int loadResources(int timeLimit) {
      int loaded = 0;
      load: {
         if(frameCount == 1) {
            loaded = -1;
         } else {
            frameCount = 3;
            int idx = 0;
            if(inputLength > 0) {
               // Free pass: scans a bank only while it still has pending frees. State 2 (loaded,
               // no longer requested) is dropped. idx += slotPos skips the rest of the bank so idx
               // stays at the next bank's first index.
               for(int bank = 0; bank < 5; ++bank) {
                  int slotPos = dataSlots[bank];

                  while(dataSlots[bank + 10] > 0) {
                     if((dataBuffer[idx] & 3) == 2) {
                        --inputLength;
                        objectCache[idx] = null;
                        dataBuffer[idx] = (byte)(dataBuffer[idx] & -3);
                        --dataSlots[bank + 10];
                     }

                     ++idx;
                     --slotPos;
                  }

                  idx += slotPos;
               }

               System.gc();
            }

            frameCount = 4;
            int resourceIndex = bufferLimit;
            long startTime = System.currentTimeMillis();

            // Starts at the saved bank so a time-limited call continues where the previous one
            // stopped.
            for(int fileIndex = bufferPos; fileIndex < 5; ++fileIndex) {
               int remaining;
               if(bufferPos == fileIndex && dataStream != null) {
                  remaining = bufferMark;
               } else {
                  remaining = dataSlots[fileIndex];
                  bufferMark = dataSlots[fileIndex];
               }

               if(dataSlots[fileIndex + 5] > 0) {
                  try {
                     // Files are "/QuateTro/<bank>". Banks 0 to 2 get the "_FR" suffix when
                     // cMIDlet.languageIndex is not 0.
                     if(bufferPos != fileIndex || dataStream == null) {
                        if(cMIDlet.languageIndex == 0) {
                           dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream(new StringBuffer().append("/QuateTro/").append(String.valueOf(fileIndex)).toString()));
                        } else if(fileIndex == 0) {
                           dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream(new StringBuffer().append("/QuateTro/").append(String.valueOf(fileIndex)).append("_FR").toString()));
                        } else if(fileIndex == 1) {
                           dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream(new StringBuffer().append("/QuateTro/").append(String.valueOf(fileIndex)).append("_FR").toString()));
                        } else if(fileIndex == 2) {
                           dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream(new StringBuffer().append("/QuateTro/").append(String.valueOf(fileIndex)).append("_FR").toString()));
                        } else {
                           dataStream = new DataInputStream((new Object()).getClass().getResourceAsStream(new StringBuffer().append("/QuateTro/").append(String.valueOf(fileIndex)).toString()));
                        }

                        bufferPos = fileIndex;
                     }

                     while(dataSlots[fileIndex + 5] > 0) {
                        // Each entry is a varint length, then a type byte counted in that length,
                        // then the payload. Entries not in state 1 (requested, not loaded) are
                        // skipped by their length.
                        int len = readVarInt(dataStream);
                        if((dataBuffer[resourceIndex] & 3) == 1) {
                           ++loaded;
                           --inputOffset;
                           int dataLength = len;
                           int resType = dataStream.readUnsignedByte();
                           --dataLength;
                           Object resource;
                           switch(resType) {
                              case 3: {
                                 // Type 3 holds a varint count of strings, each stored as a varint
                                 // length followed by its bytes.
                                 String[] strArr = new String[readVarInt(dataStream)];

                                 for(int i = 0; i < strArr.length; ++i) {
                                    byte[] data = new byte[readVarInt(dataStream)];
                                    dataStream.read(data);
                                    strArr[i] = new String(data);
                                 }

                                 resource = strArr;
                                 break;
                              }
                              case 4: {
                                 byte[] data = new byte[dataLength];
                                 dataStream.read(data);
                                 resource = javax.microedition.lcdui.Image.createImage(data, 0, dataLength);
                                 break;
                              }
                              default: {
                                 byte[] bytes = new byte[dataLength];
                                 dataStream.read(bytes);
                                 resource = bytes;
                                 break;
                              }
                           }

                           objectCache[resourceIndex] = resource;
                           dataBuffer[resourceIndex] = (byte)(dataBuffer[resourceIndex] | 6);
                           --dataSlots[fileIndex + 5];
                           System.gc();
                           Thread.yield();
                           long nowTime = System.currentTimeMillis();
                           // The time is checked only after a whole resource is loaded, so one
                           // large entry can run past timeLimit.
                           boolean outOfTime = timeLimit != -1 && nowTime - startTime >= (long)timeLimit;
                           if(outOfTime) {
                              // Saves the resume point past the entry just loaded. If the file is
                              // used up, the cursor moves to the next bank and the stream closes.
                              ++resourceIndex;
                              bufferLimit = resourceIndex;
                              --remaining;
                              bufferMark = remaining;
                              if(bufferMark == 0) {
                                 if(inputOffset == 0) {
                                    frameCount = 1;
                                    break load;
                                 }

                                 ++bufferPos;
                                 ++bufferLimit;
                                 bufferMark = 0;

                                 try {
                                    if(dataStream != null) {
                                       dataStream.close();
                                       dataStream = null;
                                       System.gc();
                                    }
                                 } catch (Exception ex) {
                                    ;
                                 }

                                 frameCount = 2;
                                 break load;
                              }

                              frameCount = 2;
                              return loaded;
                           }
                        } else {
                           dataStream.skip(len);
                        }

                        ++resourceIndex;
                        --remaining;
                        bufferMark = remaining;
                     }

                     dataStream.close();
                     dataStream = null;
                     System.gc();
                  } catch (Exception ex) {
                     ;
                  }
               }

               // Skips the entries of this bank that were not read, so resourceIndex lines up with
               // the first index of the next bank.
               bufferLimit = resourceIndex += remaining;
               bufferMark = remaining;
            }

            frameCount = 1;
         }
      }

      // The cursors reset only when a pass finishes or nothing was queued. A timed-out pass keeps
      // them and returns earlier.
      bufferPos = 0;
      bufferLimit = 0;
      bufferMark = 0;

      try {
         if(dataStream != null) {
            dataStream.close();
            dataStream = null;
            System.gc();
         }
      } catch (Exception ex) {
         ;
      }

      return loaded;
   }

   private static void resetAudio() {
      paused = false;
      mode = 0;
      selectedIndex2 = -1;
   }

   private static Player createPlayer(int index, String mimeType) {
      Player player = null;
      ByteArrayInputStream stream = new ByteArrayInputStream(getBytes(index));

      try {
         player = Manager.createPlayer(stream, mimeType);
         stream.close();
      } catch (Exception ex) {
         ;
      }

      return player;
   }

   private void preloadAudio() {
      for(int i = 14; i > -1; --i) {
         preparePlayer(i);
      }

      mode = 15;
   }

   /**
    * Only channels 0 and 1 have sound data (cache slots 63 and 64); any other channel just stops
    * all audio. An existing player is stopped and reused rather than rebuilt.
    */
   private void preparePlayer(int channel) {
      int soundSlot;
      if((soundSlot = soundSlotFor(channel)) != -1) {
         if(objectCache[soundSlot] == null) {
            loadStartupResources();
         }

         if(players[channel] != null) {
            try {
               players[channel].stop();
            } catch (Exception ex) {
               ;
            }
         } else {
            try {
               stopAllAudio();
               if(players[channel] == null) {
                  // mode counts the players created. At the limit of 15 only players[0] is checked
                  // for eviction.
                  if(mode >= 15) {
                     for(int i = 0; i >= 0; --i) {
                        if(players[i] != null) {
                           players[i].stop();
                           players[i].close();
                           players[i] = null;
                           --mode;
                           mode = mode < 0?0:mode;
                           break;
                        }
                     }
                  }

                  // Channel 0 holds MIDI and the other channels hold WAV.
                  if(channel == 0) {
                     players[channel] = createPlayer(soundSlot, "audio/midi");
                  } else {
                     players[channel] = createPlayer(soundSlot, "audio/x-wav");
                  }

                  players[channel].realize();
                  players[channel].prefetch();
                  ++mode;
               }
            } catch (Exception ex) {
               ;
            }
         }

      } else {
         stopAllAudio();
      }
   }

   /**
    * The paused field is set while a clip is started. Without stopOthers, a clip that is still in
    * the STARTED state (400) is not interrupted. selectedIndex2 records the clip last started.
    */
   private static void playSoundClip(int clip, boolean stopOthers, int loopCount) {
      if(audioEnabled && clip != -1) {
         if(players[clip] != null) {
            if(!stopOthers && paused) {
               if(players[clip].getState() == 400) {
                  return;
               }

               paused = false;
               selectedIndex2 = -1;
            }

            if(players[clip].getState() == 400) {
               return;
            }
         }

         try {
            if(!stopOthers) {
               if(selectedIndex2 != -1 && players[selectedIndex2].getState() == 400) {
                  return;
               }
            } else if(selectedIndex2 != -1) {
               paused = false;
               selectedIndex2 = -1;
            }

            if(players[clip] != null) {
               paused = true;
               players[clip].setLoopCount(loopCount);
               players[clip].start();
               selectedIndex2 = clip;
            }
         } catch (Exception ex) {
            ;
         }

      }
   }

   static void stopAllAudio() {
      try {
         for(int i = 0; i < 15; ++i) {
            if(players[i] != null) {
               players[i].stop();
               // After stopping, channel 0 is realized again and rewound so the next start plays
               // from the beginning.
               if(i == 0) {
                  players[i].realize();
                  players[i].setMediaTime(0L);
               }
            }
         }

         paused = false;
         selectedIndex2 = -1;
      } catch (Exception ex) {
         ;
      }

   }

   private void queueSound(int channel, boolean stopOthers, int loopCount) {
      if(sfxEnabled && channel != -1) {
         playSoundClip(channel, stopOthers, loopCount);
      }

   }

   /**
    * Returns selectedIndex2 only when it is 0..4, has a player, and that player is still STARTED.
    * Otherwise it returns -1.
    */
   private static int getFinishedSound() {
      return selectedIndex2 <= 4 && selectedIndex2 != -1 && players[selectedIndex2] != null?(players[selectedIndex2].getState() != 400?-1:selectedIndex2):-1;
   }

   /**
    * Requests both sound resources and loads them with no time limit.
    */
   private static void loadStartupResources() {
      acquireResource(63);
      acquireResource(64);
      loadResources(-1);
   }

   private static int soundSlotFor(int channel) {
      switch(channel) {
      case 0:
         return 63;
      case 1:
         return 64;
      default:
         return -1;
      }
   }

   /**
    * Little-endian: bytes 0x34 0x12 give 0x1234.
    */
   static int readUnsignedShort(byte[] bytes, int offset) {
      return ((bytes[offset] & 255) << 0) + ((bytes[offset + 1] & 255) << 8);
   }

   /**
    * Big-endian, unlike readUnsignedShort: bytes 0x00 0x00 0x01 0x02 give 0x0102.
    */
   static int readInt(byte[] bytes, int offset) {
      return ((bytes[offset] & 255) << 24) + ((bytes[offset + 1] & 255) << 16) + ((bytes[offset + 2] & 255) << 8) + ((bytes[offset + 3] & 255) << 0);
   }

   /**
    * For bound > 0 the result is in 0..bound-1. For bound <= 0 it is the absolute value of a
    * random int, and Integer.MIN_VALUE stays negative. A new Random is built on every call.
    */
   private static int randomInt(int bound) {
      int value = (new Random()).nextInt();
      if(bound > 0) {
         value %= bound;
      }

      return value < 0?-value:value;
   }

   // Rescales an RGB color so that its brightest channel equals factor.
   static int scaleColor(int color, int factor) {
      int red = (color & 16711680) >> 16;
      int green = (color & '\uff00') >> 8;
      int blue = (color & 255) >> 0;
      int max = red > green?red:green;
      max = max > blue?max:blue;
      red = red * factor / max;
      green = green * factor / max;
      blue = blue * factor / max;
      return red << 16 | green << 8 | blue << 0;
   }

   /**
    * from and to are paired by index, and to needs at least as many entries as from. At each
    * position the first matching token in array order wins, and the inserted text is not scanned
    * again.
    */
   private static String replaceTokens(String text, String[] from, String[] to) {
      int last = 0;
      int length = text.length();
      int[] lengths = new int[from.length];
      StringBuffer buffer = new StringBuffer(length);

      int t;
      for(t = 0; t < from.length; ++t) {
         lengths[t] = from[t].length();
      }

      for(t = 0; t < length; ++t) {
         for(int i = 0; i < from.length; ++i) {
            if(t + lengths[i] < length && text.regionMatches(false, t, from[i], 0, lengths[i])) {
               if(last < t) {
                  buffer.append(text.substring(last, t));
               }

               buffer.append(to[i]);
               last = t += lengths[i];
               break;
            }
         }
      }

      if(last < length) {
         buffer.append(text.substring(last, length));
      }

      return buffer.toString();
   }

   /**
    * Only the first occurrence is replaced. If target is absent, the same text is returned.
    */
   private static String replaceFirst(String text, String target, String replacement) {
      int index;
      if((index = text.indexOf(target)) < 0) {
         return text;
      } else {
         StringBuffer buffer = new StringBuffer(text);
         buffer.delete(index, index + target.length());
         buffer.insert(index, replacement);
         return buffer.toString();
      }
   }

   /**
    * The first skipCount lines are read and not drawn. Drawing stops early when nextToken returns
    * null.
    */
   static void drawTextLines(Graphics graphics, String text, int x, int y, int lineWidth, int skipCount, int lineCount) {
      scrollX = 0;

      for(int i = 0; i < skipCount; ++i) {
         if(nextToken(text) == null) {
            return;
         }
      }

      for(int i = 0; i < lineCount; ++i) {
         String line;
         if((line = nextToken(text)) == null) {
            return;
         }

         drawCentered(graphics, line, x, y, lineWidth);
         lineWidth = currentImageId;
         // Line pitch is 5/4 of lineHeight, so a lineHeight of 8 steps y by 10 pixels.
         y += lineHeight * 5 >> 2;
      }

   }
}
