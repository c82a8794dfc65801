package QuateTro;

import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

   boolean stopRequested = false;
   static Game instance;
   public static int loaderState;

   private static Object[] objectCache;
   /**
    * Per-resource flag byte: bit 1 means requested, bit 2 means loaded, and bit 4 is also set on
    * load. Size 65 matches objectCache and the five bank sizes in initTables.
    */
   private static byte[] resourceFlags;
   /**
    * Layout: 0..4 hold the entry count of each of the five bank files, 5..9 the pending loads per
    * bank, and 10..14 the pending frees per bank.
    */
   private static int[] bankCounts;
   /**
    * Resume point for a time-limited load: the bank file being read, the next resource index, and
    * the entries left in that file. dataStream stays open between calls.
    */
   private static int loadFile = 0;
   private static int nextResource = 0;
   private static int entriesLeft = 0;
   private static DataInputStream dataStream = null;
   private static int pendingLoads = 0;
   private static int pendingFrees = 0;
   /**
    * One Player per sound channel. The channel count of 15 is also the limit that preparePlayer
    * checks against playerCount.
    */
   private static Player[] players = new Player[15];
   private static byte playerCount;
   private static boolean clipPlaying = false;
   private static int currentClip;
   public static byte[] glyphMap;
   private static Actor fontActor;
   private static Image[] fontImages = {null, null, null, null};
   private static int currentFont = -1;
   private static byte charSpacing;
   private static byte spaceWidth;
   private static byte tabWidth;
   private static byte lineHeight;
   private static int tokenEnd = 0;
   private static int tokenStart = 0;
   private static int currentBank = -1;
   static int previousKeys;
   static int keyState;
   static int keyRead;
   static int keyWrite;
   static int holdTimer;
   static boolean keyRepeat;
   static int[] keyQueue = new int[16];
   static int[] sineTable;
   static int[] sqrtTable;
   private static long[] crcTable;
   static Physics firstBody = null;
   static Actor recordActor;
   static Physics recordBody;
   static Physics lastBody = null;
   static int recordCursor = 0;
   static int recordCount;
   static int extraPos;
   static int[] segmentStart = null;
   static int segmentCount;
   static int upperSegments;
   static int lowerSegments;
   static int postCount;
   static int shotFlags;
   static int respotBalls;
   static boolean tableOpen;
   static int[] ballMasks = new int[8];
   static int[] cushionMask = new int[2];
   static int cushionContacts;
   static int pottedMask;
   static Physics[] currentPair;
   static int eventType;
   static int eventBall;
   static int eventOtherBall;
   int[] instanceSlots = new int[8];
   int instanceDepth;
   static int fallbackUsed;
   static int searchStage;
   static int sourceIndex;
   static int[] aiSettings;
   static int[][] groupRanges = new int[5][2];
   static boolean bankShots;
   static boolean comboShots;
   static Physics searchNode;
   static int bestScore;
   static int bestMove;
   static Object[][] channelSlots = new Object[60][5];
   static int channelCount;
   static int[] candidates = new int[24];
   static int candidateCount;
   static int chosenIndex;
   static byte retryCount;
   static boolean includeAll;
   static int placementSlot;
   static int excludedNodes = 0;
   int[] nextStates = new int[8];
   int instanceTag;
   boolean renderPending = false;
   static boolean skipRender = false;
   static boolean frameReady = true;
   static boolean dialogDismissed;
   static byte textKind;
   static int[] fadeBuffer = null;
   static boolean[] onBlackNotice = new boolean[2];
   static boolean strongShot;
   static boolean resumeRolling;
   static boolean resumeCharge;
   static boolean resumeStrike;
   static boolean resumeImpact;
   static boolean resumeCpuAim;
   static boolean aimLocked;
   static boolean resumeAiming;
   static boolean resumeAfterPause;
   static boolean restoreBanner;
   static boolean flagU;
   static boolean pendingFlag;
   static boolean guideDirty = true;
   static boolean flagX = false;
   static int guideX;
   static int guideY;
   static int cueGuideX;
   static int cueGuideY;
   static int targetGuideX;
   static int targetGuideY;
   static Physics guideTarget;
   static int bubbleStep;
   static int[] cueStart = newVector(0, 0);
   static boolean cuePlaced;
   static int linesPerPage;
   static int pageTotal;
   static int pageIndex;
   static int selectedMode;
   static int[][][] loadPlan;
   static boolean[] planLoaded;
   static int planRow;
   static int maxPlanRows;
   static int loadTotal;
   static int loadedCount;
   static int planStage;
   static int finishedCount;
   static int planEntry;
   static int recordResource;
   static int recordIndex;
   static int recordTotal;
   static int loadPhase;
   static boolean titleMenuClosed;
   static boolean pauseMenuClosed;
   static byte[] kindTable;
   static byte[] shadeBytes;
   static byte matchState;
   static int scoreBase;
   static int titleEntry;
   static int gameMode;
   static int menuId;
   static int[] introOffsets = {0, 2949120};
   static byte visits;
   static boolean dialogOpen;
   static boolean placementRequested;
   static byte onlyBallLeft;
   static byte matchResult;
   static boolean cueInHand;
   static boolean respotPending;
   static boolean shotReady;
   static boolean autoAim;
   static int[] aimVector = newVector(0, 0);
   static int aimStrength;
   static int powerLevel;
   static boolean powerRising = true;
   static boolean collisionEnabled;
   static long lastTickTime;
   static int[] aimDirection = newVector(0, 0);
   static int cueDistance = 131072;
   static Physics cueStick;
   static Physics cueBall;
   static Physics eightBall;
   static Physics placedBall;
   static String[] labelTable = new String[25];
   static Actor[] layers = new Actor[25];
   static Actor placementHint;
   static Actor compass;
   static Actor aimPreview;
   static Actor[] powerBars;
   static Actor[] groupBalls;
   static Actor[] avatars = new Actor[2];
   static Actor[] nameLabels;
   static Actor[] hudSprites = new Actor[2];
   static Actor[] answerLabels = new Actor[3];
   static Actor endWidget;
   static Actor vignette;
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
   static Actor messageSprite;
   static int messageLineCount;
   static int firstMessage;
   static int secondMessage;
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
   static int[] controllers = new int[2];
   static String[] playerNames = new String[2];
   static int currentPlayer;
   static boolean breakDone;
   static boolean foulFlag;
   static boolean autoSelect;
   static boolean ballHit;
   static int aimStep = 4096;
   static int moveStep = 16384;
   static int firstBallHit;
   static boolean collidedLeft;
   static boolean collidedRight;
   static int touchMask;
   static int touchBits;
   static int comboCount;
   static int hitCount;
   static int[] playerSlots = new int[2];
   static short[] startPositions = new short[32];
   static short[] lastPositions = new short[32];
   static byte[] frameDeltas = new byte[160];
   static int rounds;
   static int recordedFrames;
   static int replayedFrames;
   static int stepBudget;
   static int savedCollisionCount;
   static Physics ghostBall;
   static Physics[] pockets = new Physics[6];
   static Physics[] actorSlots = new Physics[16];
   static int[][] sortedActors = new int[15][2];
   static int sortedCount;
   static int sortedIndex;
   static int backswing;
   static boolean renderReady = true;
   static int tickMark;
   static boolean aimMoved;
   static Actor hoverSprite;
   static Actor cornerWidget;
   static Actor bannerWidget;
   static boolean replayFlag;
   static long lastKeyTime;
   static boolean needsRepaint;
   static boolean hasFocus;
   static boolean showLabels;
   static int[] playerShades = new int[2];
   static int colorIndex;
   static byte[] tableColors;
   static int dimColor;
   static int[] ballColors;
   static boolean shakeFlag;
   static int slideSpeed = 750;
   static boolean slideDone;
   static boolean backgroundRedrawn;
   static boolean ballsRolling;
   static int viewedPlayer;
   /**
    * Computed at class initialisation while currentPlayer still holds its default 0, so baseX starts
    * at 37.
    */
   static int baseX = 37 - currentPlayer * 37;
   static int baseY;
   static Actor[] extraSprites = new Actor[1];
   static Actor selectedWidget;
   static int messageType;
   static int bannerSequence;
   static int bannerTime;
   static boolean messageHidden;
   static boolean messagePending;
   static String[] messageLines = new String[5];
   static boolean glideDone;
   /** The screen a decided match ends on: 7 won, 61 lost, for the human player. */
   static int endScreen;
   static int nextScreen;
   static Image backgroundImage;
   static String[] stringTable;
   static String titleText;
   static String subtitleText;
   static int textLines;
   static int nextCreditLine;
   static int creditRows;
   static boolean groupsAssigned;
   static boolean[] groupNoticePending = new boolean[2];
   static boolean clipToTable;
   static boolean[] slotActive = new boolean[2];
   static int msgHead;
   static int msgTail;
   static int msgIndex;
   static String[] messageText = new String[4];
   static int[] messageCodes = new int[4];
   static SpriteSheet[] sheets = new SpriteSheet[16];
   static long timerEnd;
   int[] screenStack = new int[8];
   int screenDepth;
   static int drawX;
   static int drawY;
   static boolean skipFrameWait;
   boolean finished = true;
   boolean menuFlagSet;
   boolean loadingDone = false;
   boolean splashShown = true;
   long idleStart = 0L;
   boolean frameRequested = false;
   boolean running = true;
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
   static boolean inGame;
   static boolean overlayOpen;
   static boolean aimHidden;
   /** The aim preview runs on the probes; it is off from the strike to the end of the turn. */
   static boolean viewActive = true;
   static boolean showDeflection;
   static int markerSize = 5;
   static int selectColor;

   public static byte[] getBytes(int index) {
      return (byte[])objectCache[index];
   }

   public static Image getImage(int index) {
      return (Image)objectCache[index];
   }

   private static String lookupString(int index) {
      // High 16 bits pick a cached String[] resource and low 16 bits pick its element; 0x00020005
      // reads element 5 of objectCache[2].
      return ((String[])objectCache[index >>> 16])[index & 0xffff];
   }

   private static int getPendingCount() {
      return pendingLoads;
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
      } while((value -= bankCounts[idx]) >= 0);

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
    * Bank sizes 12 + 32 + 17 + 2 + 2 add up to the 65 cache slots. loaderState 1 means no work is
    * queued.
    */
   private static void initTables() {
      loaderState = 1;
      objectCache = new Object[65];
      resourceFlags = new byte[65];
      bankCounts = new int[15];
      bankCounts[0] = 12;
      bankCounts[1] = 32;
      bankCounts[2] = 17;
      bankCounts[3] = 2;
      bankCounts[4] = 2;
   }

   /**
    * Does nothing if the resource is already requested. If it is still loaded with a free pending,
    * it cancels that free instead of queueing a load. Any change moves loaderState from idle (1) to
    * pending (2).
    */
   public static void acquireResource(int index) {
      if((resourceFlags[index] & 1) == 0) {
         resourceFlags[index] = (byte)(resourceFlags[index] | 1);
         int slot = indexOfSlot(index);
         if((resourceFlags[index] & 2) == 0) {
            ++pendingLoads;
            ++bankCounts[slot + 5];
         } else {
            --bankCounts[slot + 10];
         }

         if(loaderState == 1) {
            loaderState = 2;
         }
      }

   }

   /**
    * Mirror of acquireResource: a loaded resource gets a queued free, and a resource that was
    * never loaded has its pending load cancelled.
    */
   public static void releaseResource(int index) {
      if((resourceFlags[index] & 1) != 0) {
         resourceFlags[index] = (byte)(resourceFlags[index] & -2);
         ++pendingFrees;
         int slot = indexOfSlot(index);
         if((resourceFlags[index] & 2) != 0) {
            ++bankCounts[slot + 10];
         } else {
            --bankCounts[slot + 5];
         }

         if(loaderState == 1) {
            loaderState = 2;
         }
      }

   }

   // Frees released resources, then loads requested ones from the bundled data files,
   // stopping early once timeLimit milliseconds have passed (-1 means no limit).
   public static int loadResources(int timeLimit) {
      int loaded = 0;
      load: {
         if(loaderState == 1) {
            loaded = -1;
         } else {
            loaderState = 3;
            int idx = 0;
            if(pendingFrees > 0) {
               // Free pass: scans a bank only while it still has pending frees. State 2 (loaded,
               // no longer requested) is dropped. idx += slotPos skips the rest of the bank so idx
               // stays at the next bank's first index.
               for(int bank = 0; bank < 5; ++bank) {
                  int slotPos = bankCounts[bank];

                  while(bankCounts[bank + 10] > 0) {
                     if((resourceFlags[idx] & 3) == 2) {
                        --pendingFrees;
                        objectCache[idx] = null;
                        resourceFlags[idx] = (byte)(resourceFlags[idx] & -3);
                        --bankCounts[bank + 10];
                     }

                     ++idx;
                     --slotPos;
                  }

                  idx += slotPos;
               }

               System.gc();
            }

            loaderState = 4;
            int resourceIndex = nextResource;
            long startTime = System.currentTimeMillis();

            // Starts at the saved bank so a time-limited call continues where the previous one
            // stopped.
            for(int fileIndex = loadFile; fileIndex < 5; ++fileIndex) {
               int remaining;
               if(loadFile == fileIndex && dataStream != null) {
                  remaining = entriesLeft;
               } else {
                  remaining = bankCounts[fileIndex];
                  entriesLeft = bankCounts[fileIndex];
               }

               if(bankCounts[fileIndex + 5] > 0) {
                  try {
                     // Files are "/QuateTro/<bank>". Banks 0 to 2 get the "_FR" suffix when
                     // cMIDlet.languageIndex is not 0.
                     if(loadFile != fileIndex || dataStream == null) {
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

                        loadFile = fileIndex;
                     }

                     while(bankCounts[fileIndex + 5] > 0) {
                        // Each entry is a varint length, then a type byte counted in that length,
                        // then the payload. Entries not in state 1 (requested, not loaded) are
                        // skipped by their length.
                        int len = readVarInt(dataStream);
                        if((resourceFlags[resourceIndex] & 3) == 1) {
                           ++loaded;
                           --pendingLoads;
                           int dataLength = len;
                           int resType = dataStream.readUnsignedByte();
                           --dataLength;
                           Object resource;
                           switch(resType) {
                              case 3: {
                                 // Type 3 holds a varint count of strings, each stored as a varint
                                 // length followed by its bytes.
                                 String[] strings = new String[readVarInt(dataStream)];

                                 for(int i = 0; i < strings.length; ++i) {
                                    byte[] data = new byte[readVarInt(dataStream)];
                                    dataStream.readFully(data);
                                    strings[i] = new String(data);
                                 }

                                 resource = strings;
                                 break;
                              }
                              case 4: {
                                 byte[] data = new byte[dataLength];
                                 dataStream.readFully(data);
                                 resource = javax.microedition.lcdui.Image.createImage(data, 0, dataLength);
                                 break;
                              }
                              default: {
                                 byte[] bytes = new byte[dataLength];
                                 dataStream.readFully(bytes);
                                 resource = bytes;
                                 break;
                              }
                           }

                           objectCache[resourceIndex] = resource;
                           resourceFlags[resourceIndex] = (byte)(resourceFlags[resourceIndex] | 6);
                           --bankCounts[fileIndex + 5];
                           System.gc();
                           Thread.yield();
                           long nowTime = System.currentTimeMillis();
                           // The time is checked only after a whole resource is loaded, so one
                           // large entry can run past timeLimit.
                           boolean outOfTime = timeLimit != -1 && nowTime - startTime >= timeLimit;
                           if(outOfTime) {
                              // Saves the resume point past the entry just loaded. If the file is
                              // used up, the cursor moves to the next bank and the stream closes.
                              ++resourceIndex;
                              nextResource = resourceIndex;
                              --remaining;
                              entriesLeft = remaining;
                              if(entriesLeft == 0) {
                                 if(pendingLoads == 0) {
                                    loaderState = 1;
                                    break load;
                                 }

                                 ++loadFile;
                                 ++nextResource;
                                 entriesLeft = 0;

                                 try {
                                    if(dataStream != null) {
                                       dataStream.close();
                                       dataStream = null;
                                       System.gc();
                                    }
                                 } catch (Exception ex) {
                                    ;
                                 }

                                 loaderState = 2;
                                 break load;
                              }

                              loaderState = 2;
                              return loaded;
                           }
                        } else {
                           dataStream.skip(len);
                        }

                        ++resourceIndex;
                        --remaining;
                        entriesLeft = remaining;
                     }

                     dataStream.close();
                     dataStream = null;
                     System.gc();
                  } catch (Exception ex) {
                     // A bank that fails closes its stream before the next bank opens one.
                     try {
                        dataStream.close();
                     } catch (Exception e) {
                        ;
                     }
                     dataStream = null;
                  }
               }

               // Skips the entries of this bank that were not read, so resourceIndex lines up with
               // the first index of the next bank.
               nextResource = resourceIndex += remaining;
               entriesLeft = remaining;
            }

            loaderState = 1;
         }
      }

      // The cursors reset only when a pass finishes or nothing was queued. A timed-out pass keeps
      // them and returns earlier.
      loadFile = 0;
      nextResource = 0;
      entriesLeft = 0;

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
      clipPlaying = false;
      playerCount = 0;
      currentClip = -1;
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

      playerCount = 15;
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
                  // At the limit of 15 created players only players[0] is checked for eviction.
                  if(playerCount >= 15) {
                     for(int i = 0; i >= 0; --i) {
                        if(players[i] != null) {
                           players[i].stop();
                           players[i].close();
                           players[i] = null;
                           --playerCount;
                           playerCount = playerCount < 0?0:playerCount;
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
                  ++playerCount;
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
    * clipPlaying is set while a clip is started. Without stopOthers, a clip that is still in
    * the STARTED state (400) is not interrupted. currentClip records the clip last started.
    */
   private static void playSoundClip(int clip, boolean stopOthers, int loopCount) {
      if(audioEnabled && clip != -1) {
         if(players[clip] != null) {
            if(!stopOthers && clipPlaying) {
               if(players[clip].getState() == 400) {
                  return;
               }

               clipPlaying = false;
               currentClip = -1;
            }

            if(players[clip].getState() == 400) {
               return;
            }
         }

         try {
            if(!stopOthers) {
               if(currentClip != -1 && players[currentClip].getState() == 400) {
                  return;
               }
            } else if(currentClip != -1) {
               players[currentClip].stop();
               clipPlaying = false;
               currentClip = -1;
            }

            if(players[clip] != null) {
               clipPlaying = true;
               players[clip].setLoopCount(loopCount);
               players[clip].start();
               currentClip = clip;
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

         clipPlaying = false;
         currentClip = -1;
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
    * Returns currentClip only when it is 0..4, has a player, and that player is still STARTED.
    * Otherwise it returns -1.
    */
   private static int getFinishedSound() {
      return currentClip <= 4 && currentClip != -1 && players[currentClip] != null?(players[currentClip].getState() != 400?-1:currentClip):-1;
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
      int green = (color & 0xff00) >> 8;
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
            if(t + lengths[i] <= length && text.regionMatches(false, t, from[i], 0, lengths[i])) {
               if(last < t) {
                  buffer.append(text.substring(last, t));
               }

               buffer.append(to[i]);
               last = t + lengths[i];
               // The loop's ++t then looks for the next token right after this one.
               t = last - 1;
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
   static void drawTextLines(Graphics graphics, String text, int x, int y, int font, int skipCount, int lineCount) {
      tokenEnd = 0;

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

         drawCentered(graphics, line, x, y, font);
         font = currentFont;
         // Line pitch is 5/4 of lineHeight, so a lineHeight of 8 steps y by 10 pixels.
         y += lineHeight * 5 >> 2;
      }

   }

    // Mirrors the image data of a PNG in place (style 1: horizontally, style 2: vertically)
    // and rewrites the zlib and chunk checksums.
    static void mirrorPng(final byte[] data, final int style) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            int height = 0;
            int rowBytes = 0;
            int swapNibbles = 0;
            dataInputStream.skip(8L);
            while (true) {
                final int chunkLength = dataInputStream.readInt();
                switch (dataInputStream.readInt()) {
                    default:
                        dataInputStream.skip(chunkLength);
                        break;
                    // IHDR
                    case 1229472850: {
                        final int width = dataInputStream.readInt();
                        height = dataInputStream.readInt();
                        final byte bitDepth = dataInputStream.readByte();
                        dataInputStream.readByte();
                        // rowBytes includes each row's leading filter byte and rounds a part byte
                        // up; e.g. width 21 at bitDepth 4 gives (84+7)/8+1 = 12.
                        rowBytes = (width * bitDepth + 7) / 8 + 1;
                        // At 4 bits two pixels share a byte, so a horizontal mirror must also swap
                        // the nibbles of every moved byte.
                        swapNibbles = (bitDepth == 4) ? 1 : 0;
                        // Skips the compression, filter and interlace bytes.
                        dataInputStream.skip(3L);
                        break;
                    }
                    // IDAT
                    case 1229209940: {
                        // After the length and type are read the stream sits at the chunk data, so
                        // subtracting 4 gives the offset of the type field, which the CRC covers
                        // together with the data.
                        final int chunkStart = data.length - dataInputStream.available() - 4;
                        // Skips the 4-byte type, the 2-byte zlib header and the 5-byte header of a
                        // stored deflate block, landing on the first row's filter byte, so the
                        // rows must lie uncompressed in a single block.
                        int index = chunkStart + 8 + 3;
                        // Byte pairs swapped per row, not counting the filter byte that left
                        // starts past.
                        final int halfRow = rowBytes - 1 >> 1;
                        final int end = index + height * rowBytes;
                        final int halfHeight = height >> 1;
                        final byte[] array = new byte[(style == 2) ? rowBytes : 1];
                        dataInputStream.skip(chunkLength);
                        for (int row = 0; row < height; ++row) {
                            if (style == 1) {
                                int right = index + rowBytes - 1;
                                int left = index + 1;
                                for (int k = 0; k < halfRow; ++k) {
                                    array[0] = data[right];
                                    final byte b = data[left];
                                    data[left++] = ((swapNibbles != 0) ? ((byte)((array[0] & 0xF) << 4 | (array[0] & 0xF0) >> 4)) : array[0]);
                                    data[right--] = ((swapNibbles != 0) ? ((byte)((b & 0xF) << 4 | (b & 0xF0) >> 4)) : b);
                                }
                            }
                            else {
                                // Any style other than 1 or 2 leaves the pixels as they are and
                                // only rewrites the checksums.
                                if (style != 2) {
                                    index = end;
                                    break;
                                }
                                final int top = index;
                                final int bottom = end - (row + 1) * rowBytes;
                                System.arraycopy(data, top, array, 0, rowBytes);
                                System.arraycopy(data, bottom, data, top, rowBytes);
                                System.arraycopy(array, 0, data, bottom, rowBytes);
                                // Each step swaps row r with row height-1-r, so stopping at half
                                // the rows keeps the image from being flipped back.
                                if (row + 1 >= halfHeight) {
                                    index = end;
                                    break;
                                }
                            }
                            index += rowBytes;
                        }
                        final int dataLength = rowBytes * height;
                        // After the loop index is the first byte past the rows, where the Adler-32
                        // trailer goes; the CRC is written at the offset the inner writeInt
                        // returns.
                        writeInt(data, writeInt(data, index, (int)adler32Update(1L, data, index - dataLength, dataLength)), crc32(data, chunkStart, chunkLength + 4));
                        break;
                    }
                    // IEND
                    case 1229278788: {
                        return;
                    }
                }
                // Skips the 4-byte CRC that follows every chunk's data.
                dataInputStream.skip(4L);
            }
        }
        catch (Exception ex) {
            // Malformed or truncated data ends the work silently; bytes already mirrored stay
            // mirrored.
            return;
        }
    }

    private static int readByte(final int n) {
        // Clearing recordCursor here also restarts any record walk loadSpriteRecord has in progress.
        final int value = getBytes(n)[recordCursor++] & 0xFF;
        recordCursor = 0;
        return value;
    }

    /**
     * Reads one record of a column-major table: count N in byte 0, then seven N-byte columns
     * (extra length, sequence, kind, x low, x high, y low, y high), then all extra bytes back to
     * back. recordCursor is the 1-based record cursor and 0 means start; returns the next index, or -1
     * after the last record, when recordCursor goes back to 0. Callers pass the returned value back
     * in.
     */
    private static int loadSpriteRecord(final int n, final int index) {
        final byte[] bytes = getBytes(n);
        byte[] extra = null;
        if (recordCursor == 0) {
            recordCount = bytes[recordCursor++] & 0xFF;
            // Extras start right after the seven columns; with N = 3 that is byte 1 + 21 = 22.
            extraPos = recordCursor + recordCount * 7;
        }
        int next = index;
        if (index < recordCount) {
            final int sequence = bytes[recordCursor + recordCount * 1] & 0xF;
            final byte kind = bytes[recordCursor + recordCount * 2];
            final int x = (bytes[recordCursor + recordCount * 3] & 0xFF) | (bytes[recordCursor + recordCount * 4] & 0xFF) << 8;
            final int y = (bytes[recordCursor + recordCount * 5] & 0xFF) | (bytes[recordCursor + recordCount * 6] & 0xFF) << 8;
            final int extraLength = bytes[recordCursor + recordCount * 0] & 0xFF;
            if (extraLength > 0) {
                extra = new byte[extraLength];
                for (int i = 0; i < extraLength; ++i) {
                    extra[i] = bytes[extraPos++];
                }
            }
            ++recordCursor;
            recordActor = null;
            if (kind != 25 && kind != 26) {
                // kindTable holds 9-byte entries per kind: sheet id and image id as ints at 0 and
                // 4, and the load mode byte at 8.
                final int offset = 9 * kind;
                final int imageId = readInt(kindTable, offset + 4);
                final int sheetId = readInt(kindTable, offset + 0);
                recordActor = new Actor(sheetId, imageId, -1, 0, false, kindTable[offset + 8]);
                recordActor.kind = kind;
                recordActor.slot = 0;
                recordActor.mode = sequence;
                recordActor.x = x;
                recordActor.y = y;
            }
            recordBody = null;
            if (kind >= 0 && kind <= 15) {
                recordActor.layer = 1;
                recordActor.local = true;
                recordBody = new Physics(1, null);
                // Positions are fixed point with 14 fractional bits, and the y axis is flipped.
                recordBody.moveTo(x << 14, -y << 14);
                setVector(recordBody.bounds, x << 14, -y << 14);
                actorSlots[kind] = recordBody;
            }
            else {
                if (kind == 25) {
                    // A kind 25 record needs at least three extra bytes, and slot indexes
                    // pockets, which has six entries.
                    final byte dx = extra[0];
                    final byte dy = extra[1];
                    final byte slot = extra[2];
                    recordBody = new Physics(2, null);
                    recordBody.moveTo(x << 14, -y << 14);
                    setVector(recordBody.bounds, x + dx << 14, -(y + dy) << 14);
                    pockets[slot] = recordBody;
                    next++;
                    if (next >= recordCount) {
                        next = -1;
                        recordCursor = 0;
                    }
                    // Returning here skips the linking below, so kind 25 and 26 bodies never join
                    // the list headed by firstBody.
                    return next;
                }
                if (kind == 26) {
                    // segmentStart holds the previous kind 26 point; when set, this point closes a
                    // segment from there.
                    if (segmentStart != null) {
                        recordBody = new Physics(8, null);
                        copyVector(recordBody.bounds, segmentStart);
                        setVector(recordBody.offsets, x << 14, -y << 14);
                        // every fourth segment goes to the upper part of the slot table
                        if (segmentCount++ % 4 == 0) {
                            Physics.bodySlots[18 + upperSegments++] = recordBody;
                        }
                        else {
                            Physics.bodySlots[lowerSegments++] = recordBody;
                        }
                        copyVector(recordBody.vertices, recordBody.offsets);
                        subtractVector(recordBody.vertices, segmentStart);
                        normalize(recordBody.vertices);
                        copyVector(recordBody.normals, recordBody.vertices);
                        perpendicular(recordBody.normals);
                    }
                    // Bit 1 of the first extra byte clear adds a type 16 body at this point.
                    if ((extra[0] & 0x2) == 0x0) {
                        recordBody = new Physics(16, null);
                        recordBody.moveTo(x << 14, -y << 14);
                        Physics.bodyList[postCount++] = recordBody;
                    }
                    // Bit 0 set ends the chain, so the next kind 26 point starts a new one.
                    segmentStart = ((extra[0] & 0x1) != 0x0) ? null : newVector(x << 14, -y << 14);
                    // typeId goes to the last body created for this point.
                    recordBody.typeId = kind;
                    if (++next >= recordCount) {
                        next = -1;
                        recordCursor = 0;
                    }
                    return next;
                }
            }
            recordBody.sprite = recordActor;
            recordBody.typeId = kind;
            // firstBody is the head and lastBody the tail of the list linked by next.
            if (lastBody == null) {
                firstBody = recordBody;
                lastBody = firstBody;
                recordBody.next = null;
            }
            else {
                lastBody.next = recordBody;
                recordBody.next = null;
                lastBody = recordBody;
            }
            switch (kind) {
                case 0: {
                    cueBall = recordBody;
                    break;
                }
                case 8: {
                    eightBall = recordBody;
                    break;
                }
                default:
                    break;
            }
        }
        next++;
        if (next >= recordCount) {
            next = -1;
            recordCursor = 0;
        }
        return next;
    }

    /**
     * Puts every listed body to sleep, then replays resource n with the same column layout as
     * loadSpriteRecord, extras unread. Each record goes to the first listed body whose typeId
     * equals its kind, so every kind in the table must have a body in the list, and a repeated
     * kind always hits the same body.
     */
    private static void rackBalls(final int resource) {
        for (Physics body = firstBody; body != null; body = body.next) {
            body.potted = true;
            body.outOfPlay = true;
            body.sprite.pop();
        }
        int offset = 0;
        acquireResource(resource);
        loadResources(-1);
        final byte[] bytes = getBytes(resource);
        // Skips the count byte.
        offset++;
        final int total = bytes[0] & 0xFF;
        for (int i = 0; i < total; ++i) {
            final byte sequence = bytes[offset + total * 1];
            final byte kind = bytes[offset + total * 2];
            final int x = (bytes[offset + total * 3] & 0xFF) | (bytes[offset + total * 4] & 0xFF) << 8;
            final int y = (bytes[offset + total * 5] & 0xFF) | (bytes[offset + total * 6] & 0xFF) << 8;
            ++offset;
            Physics body = firstBody;
            while (body.typeId != kind) {
                body = body.next;
            }
            body.outOfPlay = false;
            body.path = null;
            body.state = 3;
            if (kind != 25 && kind != 26) {
                body.sprite.mode = sequence;
                body.sprite.x = x;
                body.sprite.y = y;
                body.sprite.frame = 0;
                body.sprite.frameTicks = 0;
                body.sprite.id = -1;
            }
            // Only kinds 0 to 15 get a new physics position and wake up; other bodies only get
            // their actor state reset.
            if (kind >= 0 && kind <= 15) {
                body.moveTo(x << 14, -y << 14);
                setVector(body.bounds, x << 14, -y << 14);
                body.potted = false;
            }
            body.update();
        }
    }

    private static boolean isFreeMover(final Physics physics) {
        return physics.type == 1 && !physics.potted && physics != Game.cueBall;
    }

    private static boolean markOffTableBalls() {
        boolean result = false;
        // Walking down to slot 0 means the result is that of the lowest-numbered slot found out of
        // bounds; slot 0 yields false while bit 0x1000 of shotFlags is set, even if higher slots were
        // flagged.
        for (int n = 15; n >= 0; --n) {
            // 40960 is 2.5 in the 14-bit fixed point, a margin on each side of the bounds; a set
            // bit in respotBalls keeps a slot from being flagged twice.
            if ((respotBalls >> n & 0x1) == 0x0 && Game.actorSlots[n].path == null && ((Game.actorSlots[n].x + 40960 < 180224 || Game.actorSlots[n].x - 40960 > 1294336) || (-Game.actorSlots[n].y + 40960 < 163840 || -Game.actorSlots[n].y - 40960 > 2441216))) {
                boolean marked;
                if (n == 0) {
                    cueInHand = true;
                    cuePlaced = false;
                    // Slot 0 always sets the redraw flags but is flagged only when bit 0x1000 is
                    // clear.
                    if ((shotFlags & 0x1000) != 0x0) {
                        marked = false;
                    }
                    else {
                        respotBalls |= 1 << n;
                        respotPending = true;
                        marked = true;
                    }
                }
                else {
                    respotBalls |= 1 << n;
                    respotPending = true;
                    marked = true;
                }
                result = marked;
            }
        }
        return result;
    }

    private void applyShotResult() {
        final int player = currentPlayer;
        --visits;
        // autoSelect here is the value set at the end of the previous call. Setting 0x4202 now
        // lets the 0x2 and 0x200 checks below act in this same call.
        if ((shotFlags & 0x1) == 0x0 && autoSelect && markOffTableBalls()) {
            shotFlags |= 0x4202;
            firstMessage = 3014660;
        }
        cushionMask[player] = 0;
        if ((shotFlags & 0x8) != 0x0) {
            avatars[playerSlots[currentPlayer]].mode = 0;
            avatars[playerSlots[currentPlayer]].marked = true;
            avatars[playerSlots[1 - currentPlayer]].mode = 0;
            avatars[playerSlots[1 - currentPlayer]].marked = true;
            matchResult = 2;
        }
        if ((shotFlags & 0x10) != 0x0) {
            avatars[playerSlots[currentPlayer]].mode = 0;
            avatars[playerSlots[currentPlayer]].marked = true;
            avatars[playerSlots[1 - currentPlayer]].mode = 0;
            avatars[playerSlots[1 - currentPlayer]].marked = true;
            matchResult = 3;
        }
        // Checked last, so bit 0x20 wins over 0x10, which wins over 0x8.
        if ((shotFlags & 0x20) != 0x0) {
            matchResult = 1;
        }
        // The win screen when the human player (controller -1) won, or the other player lost.
        endScreen = (matchResult == 2) == (controllers[player] == -1) ? 7 : 61;
        if ((shotFlags & 0x1) != 0x0 || (!breakDone && (shotFlags & 0x10000) != 0x0)) {
            breakDone = false;
            cueInHand = true;
            cuePlaced = false;
            placementRequested = true;
            // cueBall's position is saved so the reset and updates below cannot move it; it is put
            // back afterwards.
            final int[] vector = new int[2];
            vector[0] = Game.cueBall.x;
            vector[1] = Game.cueBall.y;
            if (gameMode == 0) {
                initActorChain();
                rackBalls(61);
            }
            shakeActors();
            animateActors();
            updateActors();
            Game.cueBall.moveTo(vector[0], vector[1]);
            Game.cueBall.sprite.pop();
        }
        if ((shotFlags & 0x40) != 0x0 || (shotFlags & 0x4000) != 0x0) {
            cueInHand = true;
            cuePlaced = false;
        }
        if ((shotFlags & 0x80) != 0x0) {
            int current;
            int other;
            if ((shotFlags & 0x100) != 0x0) {
                current = 1 - currentPlayer;
                other = currentPlayer;
            }
            else {
                current = currentPlayer;
                other = 1 - currentPlayer;
            }
            assignGroups(current, other);
        }
        if (autoSelect && breakDone && gameMode == 0) {
            int currentCleared = 1;
            int otherCleared = 1;
            for (Physics body = Game.firstBody; body != null; body = body.next) {
                if (body.type == 1 && !body.potted) {
                    // ballMasks holds four ints per side; entry 0 is a bitmask of typeIds. A
                    // side is cleared when no awake type 1 body has its bit there; the mask then
                    // becomes 256, bit 8 alone.
                    if ((Game.ballMasks[(currentPlayer << 2) + 0] & 1 << body.typeId) != 0x0) {
                        currentCleared = 0;
                    }
                    if ((Game.ballMasks[(1 - currentPlayer << 2) + 0] & 1 << body.typeId) != 0x0) {
                        otherCleared = 0;
                    }
                }
            }
            if (currentCleared != 0 && (shotFlags & 0x8) == 0x0 && (shotFlags & 0x10) == 0x0) {
                Game.onBlackNotice[currentPlayer] = true;
                Game.ballMasks[(currentPlayer << 2) + 1] = 256;
                Game.ballMasks[(currentPlayer << 2) + 0] = 256;
                Game.groupBalls[currentPlayer].frame = 8;
            }
            if (otherCleared != 0 && (shotFlags & 0x10) == 0x0 && (shotFlags & 0x8) == 0x0) {
                Game.onBlackNotice[1 - currentPlayer] = true;
                Game.ballMasks[(1 - currentPlayer << 2) + 1] = 256;
                Game.ballMasks[(1 - currentPlayer << 2) + 0] = 256;
                Game.groupBalls[1 - currentPlayer].frame = 8;
            }
        }
        if ((shotFlags & 0x2) != 0x0) {
            comboCount = 0;
            // visits falls by one per call; the turn passes only once it reaches 0, and without bit
            // 0x2 it is held at 1 so the next call brings it to 0.
            if (visits <= 0) {
                avatars[playerSlots[currentPlayer]].mode = 0;
                avatars[playerSlots[currentPlayer]].marked = true;
                powerBars[currentPlayer].pop();
                nextPlayer();
                avatars[playerSlots[currentPlayer]].mode = 0;
                avatars[playerSlots[currentPlayer]].marked = true;
                powerBars[currentPlayer].push();
            }
        }
        else {
            ++comboCount;
            if (visits <= 0) {
                visits = 1;
            }
        }
        // Takes effect on the next call; the check at the top already used the old value.
        autoSelect = ((shotFlags & 0x800) == 0x0);
        // breakDone is still the previous call's value here, since it is recomputed below.
        if (controllers[player] == -1 && (shotFlags & 0x2000) != 0x0 && (shotFlags & 0x2) == 0x0 && hitCount > 0 && breakDone && (shotFlags & 0x10) == 0x0) {
            int score = 0;
            messageType = -1;
            int line = 0;
            // Only whether score is zero matters below; e.g. hitCount 3, comboCount 1 and
            // collidedLeft give 2 + 0 + 1 = 3 and two lines. At most four of the five messageLines
            // are filled.
            if (hitCount > 1) {
                score += hitCount - 1;
                Game.messageLines[line++] = new StringBuffer().append(lookupString(3211277)).append(" X").append(hitCount).toString();
                messagePending = true;
            }
            if (comboCount > 1) {
                score += comboCount - 1;
                Game.messageLines[line++] = new StringBuffer().append(lookupString(3211276)).append(" x").append(comboCount).toString();
                messagePending = true;
            }
            if (collidedLeft) {
                score++;
                Game.messageLines[line++] = new StringBuffer().append(lookupString(3211274)).append("!").toString();
                messagePending = true;
            }
            if (collidedRight) {
                score += 2;
                Game.messageLines[line] = new StringBuffer().append(lookupString(3211275)).append("!").toString();
                messagePending = true;
            }
            switch (score) {
                default: {
                    messageType = 0;
                    break;
                }
                case 0: {
                    break;
                }
            }
            if (messageType != -1) {
                messagePending = true;
                bannerSequence = 0;
                messageHidden = false;
            }
        }
        resetCollisionState();
        // The break counts as done unless bit 0x1 or 0x8000 is set; bit 0x40000 keeps it pending
        // only while it is not done yet.
        if ((shotFlags & 0x8000) == 0x0 && (shotFlags & 0x1) == 0x0 && (breakDone || (shotFlags & 0x40000) == 0x0)) {
            breakDone = true;
            if (gameMode == 0) {
                dialogOpen = false;
            }
        }
        else {
            breakDone = false;
            cueInHand = true;
            cuePlaced = false;
        }
        if ((shotFlags & 0x200) != 0x0) {
            queueMessageCode(firstMessage, 0);
        }
        if ((shotFlags & 0x400) != 0x0) {
            queueMessageCode(secondMessage, 0);
        }
    }

    /**
     * Counts set bits 0 to 16 of cushionContacts, 17 in all; always 0 unless gameMode is 0.
     */
    private static int countCushionBalls() {
        int total = 0;
        for (int n = 0; n <= 16; ++n) {
            if ((Game.cushionContacts >> n & 0x1) != 0x0 && gameMode == 0) {
                ++total;
            }
        }
        return total;
    }

    /**
     * Bits 0x1 and 0x200 make the next applyShotResult run its reset branch and queue firstMessage; in
     * gameMode 0 bits 0x400 and 0x2 also queue secondMessage and pass the turn.
     */
    private void rerack() {
        shotFlags |= 0x1;
        shotFlags |= 0x200;
        firstMessage = 3014659;
        if (gameMode == 0) {
            shotFlags |= 0x400;
            secondMessage = 3014666;
            shotFlags |= 0x2;
        }
        setInstanceSlot(-1);
    }

	// phase == 1: update the rule state with the current event (or finish the shot once no pair is left);
	// phase == 0: initialise the state
	private void updateState(int slot, int phase)
	{
		// Slot 0 routes by state: slot 1 before the break, then 6 while tableOpen and 11
		// otherwise. The other slots end the shot with setInstanceSlot(-1) once no pair is left.
		switch(slot)
		{
		default:
			break;

		case 4:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					shotFlags |= 0x1643;
					firstMessage = 3014657;
					secondMessage = 3014663;
					setInstanceSlot(-1);
					return;
				}
				if(eventType == 2 && eventBall == 8)
				{
					rerack();
					return;
				}
			}
			break;

		case 1:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					if(countCushionBalls() < 4)
					{
						if( ballHit )
							shotFlags |= 1;
						else
							shotFlags |= 32768;
						shotFlags |= 0x600;
						firstMessage = 3014658;
						secondMessage = 3014664;
					}
					shotFlags |= 2;
					setInstanceSlot(-1);
					return;
				}
				// Event types 8, 16, 32 and 64 all record a contact bit for eventBall.
				if((eventType & 0x78) != 0)
					cushionContacts |= 1 << eventBall;
				if(eventType == 2)
				{
					if(eventBall == 0)
					{
						// visits only drops from 2 to 1 here, never below 1.
						if(visits == 2)
							visits--;
						setInstanceSlot(3);
						return;
					}
					if(gameMode == 0 && eventBall == 8)
					{
						rerack();
						return;
					}
					// Sets bits 0-19, marking every ball as contacted.
					cushionContacts |= 0xfffff;
					setInstanceSlot(2);
					return;
				}
				if(eventType == 128)
				{
					if(visits == 2)
						visits--;
					setInstanceSlot(4);
					return;
				}
				if(eventType == 1)
					ballHit = true;
			} else
			if(phase == 0)
			{
				shotFlags |= 0x2000;
				ballHit = false;
				cushionContacts = 0;
				return;
			}
			break;

		case 2:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					setInstanceSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					cushionContacts |= 1 << eventBall;
				if(eventType == 2)
				{
					if(eventBall == 0)
					{
						if(visits == 2)
							visits--;
						setInstanceSlot(3);
						return;
					}
					if(gameMode == 0 && eventBall == 8)
					{
						rerack();
						return;
					}
					cushionContacts |= 0xfffff;
				}
			}
			break;

		case 0:
			if(phase == 1)
			{
				if(matchState != 4)
					return;
				if(gameMode != 0)
					return;
				if(!breakDone)
				{
					setInstanceSlot(1);
					return;
				}
				if(tableOpen)
					setInstanceSlot(6);
				else
					setInstanceSlot(11);
				return;
			} else
			if(phase == 0)
			{
				collisionIndex = 0;
				shotFlags = 0;
				return;
			}
			break;

		case 3:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					int newFlags;
					if(countCushionBalls() < 4)
					{
						firstMessage = 3014658;
						secondMessage = 3014664;
						newFlags = 1603;
					} else
					{
						newFlags = 66;
					}
					shotFlags |= newFlags;
					setInstanceSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					cushionContacts |= 1 << eventBall;
				if(eventType == 2)
				{
					if(eventBall == 8)
					{
						rerack();
						return;
					}
					if(eventBall != 0)
						cushionContacts |= 0xfffff;
				}
			}
			break;

		case 6:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					if(cushionContacts == 0 && visits == 1)
					{
						shotFlags |= 0x44200;
						firstMessage = 3014660;
					}
					shotFlags |= 2;
					setInstanceSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					cushionContacts |= 1 << eventBall;
				if(eventType == 2)
				{
					if(eventBall == 0)
					{
						if(visits == 2)
							visits--;
						setInstanceSlot(8);
						return;
					}
					if(eventBall == 8)
					{
						shotFlags |= 0x10;
						setInstanceSlot(-1);
						return;
					}
					// Variant 0 counts balls 9-15 (0xfe00); other variants only ball 3.
					if(gameMode == 0 ? (1 << eventBall & 0xfe00) != 0 : (1 << eventBall & 8) != 0)
						shotFlags |= 0x100;
					shotFlags |= 0x80;
					setInstanceSlot(7);
					return;
				} else
				if(eventType == 128 && eventBall == 0)
				{
					if(visits == 2)
						visits--;
					setInstanceSlot(9);
					return;
				}
				if(eventType == 1)
					if(eventBall == 0 && eventOtherBall == 8 || eventBall == 8 && eventOtherBall == 0)
					{
						if(!ballHit)
						{
							ballHit = true;
							if(gameMode == 0)
							{
								foulFlag = true;
								shotFlags |= 0x4002;
								setInstanceSlot(7);
								return;
							}
						}
					} else
					if(!ballHit)
					{
						cushionContacts = 0;
						ballHit = true;
						firstBallHit = eventBall;
						if(firstBallHit == 0)
							firstBallHit = eventOtherBall;
					}
			} else
			if(phase == 0)
			{
				cushionContacts = 0;
				shotFlags |= 0x2000;
				ballHit = false;
				// 65278 is 0xFEFE: bits 1-7 and 9-15, every ball number except 0 and 8.
				ballMasks[(currentPlayer << 2) + 0] = 65278;
				return;
			}
			break;

		case 7:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					if(foulFlag && visits == 1)
					{
						// -129 clears bit 0x80, which slot 6 sets when it sends a pocketed ball
						// here.
						shotFlags &= -129;
						shotFlags |= 0x44202;
						firstMessage = 3014660;
					}
					setInstanceSlot(-1);
					return;
				}
				if(eventType == 2)
					if(eventBall == 0)
					{
						shotFlags &= -129;
						shotFlags |= 2;
						if(visits == 2)
							visits--;
						setInstanceSlot(8);
						return;
					} else
                        if( eventBall == 8 )
                        {
                            shotFlags |= 0x10;
                            setInstanceSlot( -1 );
                            return;
                        }
			}
			break;

		case 12:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					if(foulFlag)
					{
						if(visits == 1)
						{
							shotFlags |= 0x44200;
							firstMessage = 3014660;
						}
						shotFlags |= 2;
					}
					setInstanceSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					cushionContacts |= 1 << eventBall;
				if(eventType == 2)
				{
					pottedMask |= 1 << eventBall;
					if(eventBall == 0)
					{
						if(visits == 2)
							visits--;
						setInstanceSlot(14);
						return;
					} else
                        if( eventBall == 8 )
                        {
                            shotFlags |= 0x10;
                            setInstanceSlot( -1 );
                            return;
                        }
				}
			}
			break;

		case 9:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					shotFlags |= 0x41642;
					firstMessage = 3014657;
					secondMessage = 3014663;
					setInstanceSlot(-1);
					return;
				}
				if(eventType == 2 && eventBall == 8)
				{
					shotFlags |= 0x10;
					setInstanceSlot(-1);
					return;
				}
			}
			break;

		case 8:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					shotFlags |= 0x40042;
					setInstanceSlot(-1);
					return;
				}
				if(eventType == 2 && eventBall == 8)
				{
					shotFlags |= 0x10;
					setInstanceSlot(-1);
					return;
				}
			}
			break;

		case 14:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					shotFlags |= 0x40042;
					setInstanceSlot(-1);
					return;
				}
				if(eventType == 2)
					if(eventBall == 8)
					{
						shotFlags |= 0x10;
						// Clears bits 0x200, 0x400 and 0x2 that may be set earlier in the shot.
						shotFlags &= -513;
						shotFlags &= -1025;
						shotFlags &= -3;
						setInstanceSlot(-1);
						return;
					} else
					if((ballMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0)
						shotFlags |= 0x2000;
			}
			break;

		case 15:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					shotFlags |= 0x41642;
					firstMessage = 3014657;
					secondMessage = 3014663;
					setInstanceSlot(-1);
					return;
				}
				if(eventType == 2 && (ballMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0)
				{
					shotFlags |= 0x2000;
					return;
				}
				if(eventType == 2 && eventBall == 8)
				{
					shotFlags |= 0x10;
					setInstanceSlot(-1);
					return;
				}
			}
			break;

		case 17:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					shotFlags |= 2;
					setInstanceSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					cushionContacts |= 1 << eventBall;
				if(eventType == 2)
				{
					if(eventBall == 0)
					{
						if(visits == 2)
							visits--;
						setInstanceSlot(14);
						return;
					}
					if(eventBall == 8)
					{
						if((ballMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0)
							shotFlags |= 8;
						else
							shotFlags |= 0x10;
						setInstanceSlot(-1);
					} else
					{
						shotFlags |= 0x2000;
					}
				}
			}
			break;

		case 11:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					if(visits == 1 && (!ballHit || cushionContacts == 0 && pottedMask == 0))
					{
						shotFlags |= 0x44200;
						firstMessage = 3014660;
					}
					shotFlags |= 2;
					setInstanceSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					cushionContacts |= 1 << eventBall;
				if(eventType == 2)
				{
					pottedMask |= 1 << eventBall;
					if(eventBall == 0)
					{
						if(visits == 2)
							visits--;
						shotFlags |= 0x44200;
						firstMessage = 3014660;
						setInstanceSlot(14);
						return;
					}
					if(eventBall == 8)
					{
						// Pocketing ball 8 here sets idleStart instead of ending the shot.
						idleStart = 60001L;
						return;
					}
					if((ballMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0)
					{
						shotFlags |= 0x2000;
						setInstanceSlot(12);
					} else
					{
						setInstanceSlot(17);
					}
				} else
				if(eventType == 128 && eventBall == 0)
				{
					if(visits == 2)
						visits--;
					setInstanceSlot(15);
					return;
				}
				if(eventType == 1 && !ballHit)
				{
					cushionContacts = 0;
					ballHit = true;
					firstBallHit = eventBall;
					if(firstBallHit == 0)
						firstBallHit = eventOtherBall;
					// Entry +1 of the player's masks lists the balls that may be hit first; any
					// other first ball sets foulFlag.
					foulFlag = (ballMasks[(currentPlayer << 2) + 1] & 1 << firstBallHit) == 0;
					if(foulFlag && (visits == 1 || gameMode == 0))
					{
						shotFlags |= 0x44200;
						firstMessage = 3014660;
						shotFlags |= 2;
					}
				}
			} else
			if(phase == 0)
			{
				cushionContacts = 0;
				pottedMask = 0;
				ballHit = false;
				return;
			}
			break;

		case 13:
			if(phase == 1)
			{
				if(currentPair == null)
				{
					for(Physics body = firstBody; body != null; body = body.next)
						if( isFreeMover(body) && body != eightBall && ((ballMasks[(currentPlayer << 2) + 0] & 1 << body.typeId) != 0 || foulFlag))
						{
							shotFlags |= 0x10;
							setInstanceSlot(-1);
							return;
						}

					shotFlags |= 8;
					setInstanceSlot(-1);
					return;
				}
				if(eventType == 2 && eventBall == 0)
				{
					shotFlags |= 0x10;
					setInstanceSlot(-1);
					return;
				}
			} else
			if(phase == 0)
			{
				// Assigns rather than ORs, dropping every flag left from earlier slots.
				shotFlags = 0x2000;
				return;
			}
			break;
		}
	}

	private static void loadTables()
	{
		// Two levels of 14 entries, read in k order; entry 6 is the minimum channel probability
		// and entry 11 the aiming error range.
		byte data[] = getBytes(50);
		aiSettings = new int[28];
		int i = 0;
		for(int j = 0; j < 2; j++)
		{
			for(int k = 0; k < 14; k++)
                if( k <= 6 )
                {
                    // Percent values become 1.0 = 16384 fixed point, e.g. 50 gives 8192.
                    aiSettings[j * 14 + k] = (readInt(data, i) << 14) / 100;
                    i += 4;
                } else
                if( k == 11 )
                {
                    aiSettings[j * 14 + k] = (readInt(data, i) << 14) / 100;
                    i += 4;
                } else
                if( k <= 10 )
                {
                    // Entries 7-10 are whole numbers shifted into the same fixed point.
                    aiSettings[j * 14 + k] = readInt(data, i) << 14;
                    i += 4;
                } else
                {
                    // Entries 12 and 13 are one unsigned byte each, so a level takes 50 bytes and
                    // both levels 100.
                    aiSettings[j * 14 + k] = data[i++] & 255;
                }

		}

        resetPaths();
	}

    // slot layout: [body, start vector, direction vector, previous slot, computed info]
    private static int addChannel( Physics node, int[] point, int[] direction, int[] info, Object[] prevSlot )
	{
        Object[] slot;
        (slot = channelSlots[channelCount])[0] = node;

        // Slot vectors are allocated once and reused; a null argument is stored as zero.
        if( slot[1] == null )
            slot[1] = new int[2];
        if( point != null )
            copyVector( (int[])slot[1], point );
        else
            setVector( (int[])slot[1], 0, 0 );

        if( slot[2] == null )
            slot[2] = new int[2];
        if( direction != null )
            copyVector( (int[])slot[2], direction );
        else
            setVector( (int[])slot[2], 0, 0 );

        slot[4] = info;
        slot[3] = prevSlot;

        return channelCount++;
	}

    //candidates[candidateCount*3+0] = index into channelSlots
	//candidates[candidateCount*3+1] = probability of the channel
	//candidates[candidateCount*3+2] = weight applied to that probability
    private static int addSource( int node )
	{
        // Only field 0 is set here; fields 1 and 2 are filled by computeLevel.
        candidates[candidateCount * 3 + 0] = node;

        return candidateCount++;
	}

	// info: {probability, accumulated length, acceleration, unused}; cached in slot 4
	private static int computeChannel( Object[] channel )
	{
        if( channel[4] != null )
        {
            return ((int[])channel[4])[0];
        }

		int info[] = new int[4];
        // The cache entry is stored before recursing, so a chain leading back into a slot still
        // being evaluated reads probability 0. Recursion stops at a slot whose info came from
        // addChannel, so every chain must end in one.
        channel[4] = info;
        Object[] prev = (Object[])channel[3];
        info[0] = computeChannel( prev );

        if( info[0] == 0 )
        {
            //channel terminates due to node
            return info[0] = 0;
        }

        int[] prevInfo = (int[])prev[4];

        int direction[] = cloneVector( (int[])channel[2] );
        Physics node = (Physics)prev[0];
        int prevDirection[] = cloneVector( (int[])prev[2] );

        info[1] = vectorLength( direction );
        info[2] = prevInfo[2]; //acceleration

        normalize( direction );
        normalize( prevDirection );

        if( node.type == 8 )
        {
            // Dividing by 6553/16384 (about 0.4) multiplies the needed acceleration by about 2.5
            // for a kind 8 body.
            info[2] = (int)( (((long)prevInfo[2]) << 28) / 6553L >> 14 );
        }
        else
        if( node.type == 1 )
        {
            int res = 16384;

            if( prevDirection[0] != 0 || prevDirection[1] != 0 ) {
                res = dotProduct( direction, prevDirection );
            }

            // A dot product of zero or less means the two directions are 90 degrees or more apart;
            // the channel is dropped.
            if( res <= 0 )
                return info[0] = 0;

            info[2] = res == 0 ? info[2] : (int)( (((long)info[2]) << 28) / res >> 14 );

            // Probability carries over scaled by res in 1.0 = 16384 units; for other body kinds it
            // passes through unchanged.
            info[0] = (int)( ((long)prevInfo[0]) * res >> 14 );
        }

        info[2] = Physics.attenuate( info[2], info[1] );
        info[1] += prevInfo[1];

        // Needing more than twice the unit acceleration (32768) makes the channel unusable.
        if( info[2] > 32768 )
            info[0] = 0;

        channel[4] = info;

        return info[0];
	}

    private int computeLevel( int index )
	{
        index *= 3;

        Object[] channel;
        Object[] last;
        Physics before = (Physics)( last = (Object[])(channel = channelSlots[candidates[index + 0]])[3] )[0];

        candidates[index + 1] = computeChannel( channel );

        if( candidates[index + 1] == 0 )
            return candidates[index + 2] = 0;

		// Channels below the current player level's minimum probability (table entry 6) are
		// rejected.
		if( candidates[index + 1] < aiSettings[playerSlots[currentPlayer] * 14 + 6] )
            return candidates[index + 2] = 0;

        boolean viaCushion = false;
		int hops = -1;
		int length = 0;

        Object[] link = channelSlots[candidates[index + 0]];
		collisionCount = 0;
        while( link != null )
        {
			Physics cur = ((Physics)link[0]);

            length += vectorLength( (int[])link[2] );

			hops++;
            if( cur.type == 8 )
                viaCushion = true;

            // Each pair is registered with the kind 1 body first; after a body of another kind,
            // before stays on the earlier body.
            if( before != null && cur != null )
            {
                if( cur.type != 1 )
				{
                    addCollisionPair( before, cur );
					cur = before;
				}
                else
				{
                    addCollisionPair( cur, before );
				}
			}

			before = cur;
            link = (Object[])link[3];
        }

        judgeShot();

        // Weight starts at 1.0; flag 0x8 quadruples it and skips every penalty, and flag 0x10
        // without 0x20 rejects the candidate.
        candidates[index + 2] = 16384;

        if( (shotFlags & 0x00000008) != 0 )
            candidates[index + 2] <<= 2;
        else
		{
            if( (shotFlags & 0x00000040) != 0 )
                candidates[index + 2] >>= 1;

            if( (shotFlags & 0x00002000) == 0 && gameMode == 0 )
                candidates[index + 2] >>= 1;

            if( (shotFlags & 0x00040000) != 0 || (shotFlags & 0x00004000) != 0 )
                candidates[index + 2] >>= 1;

            if( (shotFlags & 0x00000002) != 0 )
                candidates[index + 2] >>= 1;

            if( (shotFlags & 0x00000020) != 0 )
                candidates[index + 2] >>= 2;
            else
            if( (shotFlags & 0x00000010) != 0 )
                return candidates[index + 2] = 0;
        }

        if( viaCushion )
            candidates[index + 1] = (int)( ((long)candidates[index + 1]) * 8192L >> 14 );

		if( length > 0 )
            candidates[index + 1] = (int)( ((long)candidates[index + 1]) * (16384-(int)( (((long)length) << 28) / 20971520L >> 14 )) >> 14 );

		if( hops > 1 )
            candidates[index + 1] = (int)( ((long)candidates[index + 1]) * (((hops-1) << 14)==0 ? 16384 : (int)( 4398046511104L / ((hops-1) << 14) >> 14 )) >> 14 );

        int res = candidates[index + 1];

        // Only index 2 (the weight) is multiplied in, giving probability times weight in 1.0 =
        // 16384 units.
        for( int i = 2; i < 3; i++ )
            res = (int)( ((long)res) * candidates[index + i] >> 14 );

        return res;
	}

	private static void prepare(int candidate)
	{
        Object channel[];

        int info[] = (int[])( channel = channelSlots[candidates[candidate * 3 + 0]])[4];

        if( cueInHand )
        {
            Object[] prev;
            if( ( prev = (Object[])channel[3] ) != null )
            {
                Physics p = (Physics)prev[0];

                // Aiming at a ball points from the cue ball to the previous segment's body instead
                // of along the stored direction.
                setVector( aimDirection, p.x - cueBall.x, p.y - cueBall.y );
            }
            else
            {
                copyVector( aimDirection, (int[])channel[2] );
            }
        }
        else
            copyVector( aimDirection, (int[])channel[2] );

        int shift;
        if( (shift = aiSettings[playerSlots[currentPlayer] * 14 + 11]) != 0 )
        {
            // random aiming error within +/- shift
            shift -= (random.nextInt() & 0x00FFFFFF) % ((shift<<1) - 1);

            rotateVector( aimDirection, shift );
        }

        // Power is the channel's required acceleration (info[2]) with random jitter.
        aimStrength = randomJitter( info[2] );

        setVector( aimVector, 0, 0 );
        autoAim = false;
	}

    private static boolean checkClearance( Physics node )
	{
        int hit = 0;
        // The probe is active only during the sweep and is reset before returning.
        node.probe.active = 1;

        // Vertical speed above 0x1B0000 is swept in two halves; the second sweep starts from the
        // advanced position, then position and velocity are restored.
        if( Math.abs( node.probe.velocity[1] ) > 0x1B0000 )
        {
            // test a fast move in two halves
            setVector( node.probe.velocity, node.probe.velocity[0] >> 1, node.probe.velocity[1] >> 1 );

            if( (hit = Physics.sweep( Physics.bodies, 1024, false, true, false )) >= 1016 )
            {
                node.probe.moveTo( node.probe.x + node.probe.velocity[0], node.probe.y + node.probe.velocity[1] );

                hit = Physics.sweep( Physics.bodies, 1024, false, true, false );

                node.probe.moveTo( node.x, node.y );
            }

            setVector( node.probe.velocity, node.probe.velocity[0] << 1, node.probe.velocity[1] << 1 );
        }
        else
        {
            hit = Physics.sweep( Physics.bodies, 1024, false, true, false );
        }

        node.probe.active = 0;

        // A sweep result of 1016 or more out of 1024 counts as a clear path.
        if( hit >= 1016 )
            return true;

        return false;
	}

	private void routeUnit(Physics unit, Object[] entry) {
		unit.probe.x = unit.x;
		unit.probe.y = unit.y;
		unit.probe.velocity[0] = 0;
		unit.probe.velocity[1] = 0;
		int[] checkPoints;
		// Bank shots are only tried when the target point lies inside the same rectangle that
		// every bounce point and exit point is checked against below.
		if ((checkPoints = (int[])entry[1])[0] >= 221184 && checkPoints[0] <= 1253376 && checkPoints[1] >= -2400256 && checkPoints[1] <= -204800) {
			int[] buffer = new int[2];

			// Try reaching the target by bouncing off each of the four edges in turn.
			for(int numTries = 0; numTries < 4; ++numTries) {
				// Each accepted bounce adds two slots, so stopping at 58 keeps both within the 60
				// entries of channelSlots.
				if (channelCount >= 58) {
					unit.probe.velocity[0] = 0;
					unit.probe.velocity[1] = 0;
					return;
				}

				unit.probe.moveTo(unit.x, unit.y);
				long dist;
				switch(numTries) {
					case 0:
						int num = checkPoints[1] - unit.probe.y;
						// This computes a mirror reflection. deltaA is the distance from the unit
						// to the edge, and directionX is that distance plus the target's distance
						// to the edge. Their ratio, as a 14-bit fixed-point fraction, gives how
						// far along the path the bounce lies. For example, -16384 / -65536 gives
						// dist 4096, or 0.25, so the bounce point is a quarter of the way from the
						// unit's y to the target's y.
						int deltaA = 221184 - unit.probe.x;
						int directionX;
						if ((directionX = deltaA + 221184 - checkPoints[0]) == 0) {
							continue;
						}

						dist = deltaA;
						if (directionX != 0) {
							dist = ((long)deltaA << 28) / (long)directionX;
							dist >>= 14;
						}

						buffer[0] = 221184;
						buffer[1] = unit.probe.y + (int)((long)num * (int)dist >> 14);
						break;
					case 1:
						num = checkPoints[0] - unit.probe.x;
						int deltaB = -204800 - unit.probe.y;
						int directionY;
						if ((directionY = deltaB - 204800 - checkPoints[1]) == 0) {
							continue;
						}

						dist = deltaB;
						if (directionY != 0) {
							dist = ((long)deltaB << 28) / (long)directionY;
							dist >>= 14;
						}

						buffer[0] = unit.probe.x + (int)((long)num * (int)dist >> 14);
						buffer[1] = -204800;
						break;
					case 2:
						num = checkPoints[1] - unit.probe.y;
						int deltaC = 1253376 - unit.probe.x;
						if ((directionX = deltaC + 1253376 - checkPoints[0]) == 0) {
							continue;
						}

						dist = deltaC;
						if (directionX != 0) {
							dist = ((long)deltaC << 28) / (long)directionX;
							dist >>= 14;
						}

						buffer[0] = 1253376;
						buffer[1] = unit.probe.y + (int)((long)num * (int)dist >> 14);
						break;
					case 3:
						num = checkPoints[0] - unit.probe.x;
						int deltaD = -2400256 - unit.probe.y;
						if ((directionY = deltaD + (-2400256 - checkPoints[1])) == 0) {
							continue;
						}

						dist = deltaD;
						if (directionY != 0) {
							dist = ((long)deltaD << 28) / (long)directionY;
							dist >>= 14;
						}

						buffer[0] = unit.probe.x + (int)((long)num * (int)dist >> 14);
						buffer[1] = -2400256;
				}

				// On edges 0 and 2 the bounce y must lie in range and outside the band from
				// -1392640 to -1228800. On edges 1 and 3 the bounce x must lie between 180224 and
				// 1294336.
				if (numTries != 0 && numTries != 2 || buffer[1] <= -278528 && (buffer[1] >= -1228800 || buffer[1] <= -1392640) && buffer[1] >= -2441216) {
					if (numTries != 1 && numTries != 3 || buffer[0] >= 180224 && buffer[0] <= 1294336) {
						if (buffer[0] >= 221184 && buffer[0] <= 1253376 && buffer[1] >= -2400256 && buffer[1] <= -204800) {
							setVector(unit.probe.velocity, buffer[0] - unit.probe.x, buffer[1] - unit.probe.y);
							if (buffer[0] > 180224 && buffer[0] < 1294336 && buffer[1] > -2441216 && buffer[1] < -163840 && checkClearance(unit)) {
								unit.probe.moveTo(buffer[0], buffer[1]);
								setVector(unit.probe.velocity, checkPoints[0] - buffer[0], checkPoints[1] - buffer[1]);
								if (checkClearance(unit)) {
									unit.probe.moveTo(buffer[0], buffer[1]);
									setVector(unit.probe.velocity, checkPoints[0] - buffer[0], checkPoints[1] - buffer[1]);
									// Two slots are chained here. First a sentinel slot runs from
									// the bounce point to the target and links to entry. Then the
									// unit's slot runs from its start to the bounce point and
									// links to the sentinel.
									int sentinelSlot = addChannel(Physics.sentinel, buffer, unit.probe.velocity, null, entry);
									unit.probe.moveTo(unit.x, unit.y);
									setVector(unit.probe.velocity, buffer[0] - unit.probe.x, buffer[1] - unit.probe.y);
									int unitSlot = addChannel(unit, null, unit.probe.velocity, null, channelSlots[sentinelSlot]);
									// For cueBall, a path with a non-zero score keeps both slots.
									// The best score and its source index are kept in bestScore
									// and bestMove.
									if (unit == cueBall && candidateCount < 8) {
										int pathIndex = addSource(unitSlot);
										int pathScore = 0;
										if ((pathScore = computeLevel(pathIndex)) != 0) {
											if (bestScore < pathScore) {
												bestScore = pathScore;
												bestMove = pathIndex;
											}
											continue;
										}

										// A zero score undoes the source count here. The line below the
										// branch then removes both slots.
										--candidateCount;
									} else {
										int[] exitPoint = (int[])channelSlots[unitSlot][1];
										setVector(unit.probe.velocity, buffer[0] - unit.probe.x, buffer[1] - unit.probe.y);
										unit.probe.x = unit.x;
										unit.probe.y = unit.y;
										copyVector(exitPoint, unit.probe.velocity);
										normalize(exitPoint);
										// The exit point is the unit's position pushed back along
										// the shot by -81920, which is -5.0 in 14-bit fixed point.
										// The two slots are kept only when this point stays inside
										// the rectangle.
										scaleVector(exitPoint, -81920);
										setVector(exitPoint, unit.probe.x + exitPoint[0], unit.probe.y + exitPoint[1]);
										if (exitPoint[0] >= 221184 && exitPoint[0] <= 1253376 && exitPoint[1] >= -2400256 && exitPoint[1] <= -204800) {
											continue;
										}
									}

									channelCount -= 2;
								}
							}
						} else {
							setVector(unit.probe.velocity, 0, 0);
						}
					} else {
						setVector(unit.probe.velocity, 0, 0);
					}
				} else {
					setVector(unit.probe.velocity, 0, 0);
				}
			}

			unit.probe.x = unit.x;
			unit.probe.y = unit.y;
			setVector(unit.probe.velocity, 0, 0);
		}
	}

	private void pursueTarget(Physics physics, Object[] object) {
		physics.probe.x = physics.x;
		physics.probe.y = physics.y;
		physics.probe.velocity[0] = 0;
		physics.probe.velocity[1] = 0;
		int[] target;
		// This tries a direct shot from the unit's resting position to the entry's point. It uses
		// one slot, compared with two for a bank shot.
		setVector(physics.probe.velocity, (target = (int[])object[1])[0] - physics.probe.x, target[1] - physics.probe.y);
		if (checkClearance(physics)) {
			int taskIndex = addChannel(physics, null, physics.probe.velocity, null, object);
			if (physics == cueBall) {
				int sourceId;
				if ((sourceId = computeLevel(taskIndex = addSource(taskIndex))) != 0) {
					if (bestScore < sourceId) {
						bestScore = sourceId;
						bestMove = taskIndex;
					}
				} else {
					--candidateCount;
					--channelCount;
				}
			} else {
				int[] checkPoints = (int[])channelSlots[taskIndex][1];
				checkPoints[0] = physics.probe.velocity[0];
				checkPoints[1] = physics.probe.velocity[1];
				normalize(checkPoints);
				scaleVector(checkPoints, -81920);
				checkPoints[0] = physics.probe.x + checkPoints[0];
				checkPoints[1] = physics.probe.y + checkPoints[1];
				// An exit point outside the rectangle drops the single slot just added.
				if (checkPoints[0] < 221184 || checkPoints[0] > 1253376 || checkPoints[1] < -2400256 || checkPoints[1] > -204800) {
					--channelCount;
				}
			}
		}

		physics.probe.velocity[0] = 0;
		physics.probe.velocity[1] = 0;
	}

	private static int randomJitter(int n) {
		int jitter = 0;
		// The result is n scaled by one level factor, plus a second factor times a random
		// fraction. The 10 random bits are shifted to a 14-bit fraction from 0 to 16368.
		jitter = (int)((long)n * (long)aiSettings[playerSlots[currentPlayer] * 14 + 2] >> 14) + (int)((long)aiSettings[playerSlots[currentPlayer] * 14 + 5] * (long)((random.nextInt() & 1023) << 14 >> 10) >> 14);
		// A negative result becomes 819, not 0. Anything above 16384, which is 1.0, is capped.
		if (jitter < 0) {
			jitter = 819;
		} else if (jitter > 16384) {
			jitter = 16384;
		}

		return jitter;
	}

	private static void resetPaths() {
		int[] directions = new int[]{16384, 0, 1638, 16384};

		// Group 0 holds one slot per pocket of Physics.firstPocket, starting at slot 0.
		channelCount = 0;
		int lastIndex = 0;
		for(Physics f = Physics.firstPocket; f != null; f = f.nextNode) {
			lastIndex = addChannel(f, f.bounds, null, directions, null);
		}

		groupRanges[0][0] = 0;
		groupRanges[0][1] = lastIndex;
	}

	private void processGroup(int index, boolean boundaries) {
		// A start of 0 marks an empty group. Group 0 therefore never passes this check, and
		// expandGroup lets it through explicitly.
		if (groupRanges[index][0] != 0) {
			// The scan stops once all 60 slots are used or 8 sources are counted.
			for(int idx = groupRanges[index][0]; idx <= groupRanges[index][1] && channelCount < 60 && candidateCount < 8; ++idx) {
				Object[] channel = null;
				Physics p = (Physics)(channel = channelSlots[idx])[0];
				if (p.type != 1 || (ballMasks[(currentPlayer << 2) + 1] & 1 << p.typeId) != 0) {
					// Sentinel slots are only bounce hops, so they are never expanded again.
					if (channel[0] != Physics.sentinel) {
						if (boundaries) {
							routeUnit(cueBall, channel);
						} else {
							pursueTarget(cueBall, channel);
						}
					}
				}
			}
		}

		++searchStage;
		sourceIndex = 0;
	}

	private void expandGroup(int groupTo, int groupFrom, boolean boundaries) {
		// Each call expands one source slot, sourceIndex, of groupFrom. The first call records where
		// groupTo begins.
		if (sourceIndex == 0) {
			groupRanges[groupTo][0] = channelCount;
		}

		int idx = sourceIndex + groupRanges[groupFrom][0];
		if (groupRanges[groupFrom][0] != 0 || groupFrom == 0) {
			Object[] channel = channelSlots[idx];
			int j = 1;
			for(Physics p = searchNode = Physics.firstBall; (searchNode = p) != null; p = searchNode.nextNode) {
				// Each node gets the bit 1 << (position + 1). excludedNodes collects the nodes excluded
				// so far and is cleared only when the whole group is done.
				j <<= 1;
				int i = searchNode.typeId;
				// includeAll overrides every eligibility test.
				if (!searchNode.potted && (j & excludedNodes) == 0 && searchNode != channel[0] && (groupFrom != 0 || i != 0) || includeAll) {
					switch(gameMode) {
						case 0:
							Physics owner = (Physics)channel[0];
							if (owner.type == 1 && i == 0 && (ballMasks[(currentPlayer << 2) + 1] & 1 << owner.typeId) != 0 || groupFrom == 0 && (ballMasks[(currentPlayer << 2) + 0] & 1 << i) == 0) {
								excludedNodes |= j;
								continue;
							}
					}
				} else {
					continue;
				}

				if (channelCount >= 60 || candidateCount >= 8) {
					break;
				}

				if (boundaries) {
					routeUnit(searchNode, channel);
				} else {
					pursueTarget(searchNode, channel);
				}
			}
		}

		// A groupFrom with start 0 other than group 0 has an end of 0, so it finishes on the first
		// call. A groupTo that gained no slots is reset to the empty marker.
		if (idx >= groupRanges[groupFrom][1]) {
			if (groupRanges[groupTo][0] == channelCount) {
				groupRanges[groupTo][0] = 0;
				groupRanges[groupTo][1] = 0;
			} else {
				groupRanges[groupTo][1] = channelCount - 1;
			}

			++searchStage;
			sourceIndex = 0;
			excludedNodes = 0;
		} else {
			++sourceIndex;
		}

	}

	private void runSteps(int n) {
		for(int ticks = 0; ticks < n; ) {
			int steps = 0;
			// searchStage is the current stage. Stages whose bankShots or comboShots condition is
			// false are skipped without using up a tick. processGroup always moves to the next
			// stage, but expandGroup only does so after its last source slot.
			switch(searchStage) {
				case 0:
					expandGroup(1, 0, false);
					++steps;
					break;
				case 1:
					processGroup(1, false);
					++steps;
					break;
				case 2:
					if (bankShots) {
						processGroup(1, true);
						++steps;
					}
					break;
				case 3:
					if (bankShots) {
						expandGroup(2, 0, true);
						++steps;
					}
					break;
				case 4:
					if (bankShots) {
						processGroup(2, false);
						++steps;
					}
					break;
				case 5:
					if (comboShots) {
						expandGroup(3, 1, false);
						++steps;
					}
					break;
				case 6:
					if (comboShots) {
						processGroup(3, false);
						++steps;
					}
					break;
				case 7:
					if (comboShots && bankShots) {
						processGroup(3, true);
						++steps;
					}
					break;
				case 8:
					if (comboShots && bankShots) {
						expandGroup(4, 1, true);
						++steps;
					}
					break;
				case 9:
					if (comboShots && bankShots) {
						processGroup(4, false);
						++steps;
					}
			}

			ticks += steps;
			// Reaching stage 9 ends the batch. Later calls keep searchStage at 9 or above, which
			// changeState treats as finished.
			if (searchStage >= 9) {
				ticks = n;
				++searchStage;
			}

			if (steps == 0) {
				++searchStage;
			}
		}

	}

	private static void advancePath() {
		int i = 0;
		// This follows the slot at placementSlot within group 1, moving cueBall by steps of -163840
		// along its direction. When cueBall leaves the rectangle it moves on to the next slot.
		// placementSlot becomes -1 once group 1 runs out.
		if ((i = groupRanges[1][0]) != 0) {
			i += placementSlot;
			if (i <= groupRanges[1][1]) {
				Object[] channel;
				Physics p = (Physics)(channel = channelSlots[i])[0];
				int[] step = cloneVector((int[])channel[2]);
				normalize(step);
				scaleVector(step, -163840);
				cueBall.moveTo(p.x, p.y);

				while(step != null) {
					if (placementSlot == -1) {
						return;
					}

					cueBall.x += step[0];
					cueBall.y += step[1];
					if (-cueBall.y <= 204800 || -cueBall.y >= 2400256 || cueBall.x <= 221184 || cueBall.x >= 1253376) {
						++placementSlot;
						step = null;
						advancePath();
					}

					if (!Physics.isOverlapping(cueBall)) {
						return;
					}
				}

				return;
			}
		}

		placementSlot = -1;
	}

	private void changeState(int newState, int phase, boolean finished) {
		int[] vector;
		switch(newState) {
			case 0:
				if (phase == 1) {
					if (finished) {
						if (autoSelect && breakDone) {
							// Every transition first calls the current state with phase 2, then
							// stores the next state and enters it with phase 0.
							changeState(nextStates[instanceTag], 2, false);
							nextStates[instanceTag] = 1;
							changeState(1, 0, false);
						} else {
							changeState(nextStates[instanceTag], 2, false);
							nextStates[instanceTag] = -1;
							changeState(-1, 0, false);
						}

						return;
					}
				} else if (phase == 0) {
					if (!autoSelect) {
						setVector(aimDirection, 0, 16384);
						// The strength is a whole percentage drawn between two level factors, each
						// converted from 16384 to 100. For example, factors 8192 and 16384 become
						// 50 and 100. A draw of 20 then gives 16384 * 70 / 100 = 11468.
						aimStrength = 16384 * (randomInt((aiSettings[playerSlots[currentPlayer] * 14 + 4] * 100 >> 14) - (aiSettings[playerSlots[currentPlayer] * 14 + 3] * 100 >> 14)) + (aiSettings[playerSlots[currentPlayer] * 14 + 3] * 100 >> 14)) / 100;
					} else if (!breakDone) {
						cueBall.x = aiSettings[playerSlots[currentPlayer] * 14 + 9];
						cueBall.y = aiSettings[playerSlots[currentPlayer] * 14 + 10];
						vector = newVector(753664 - cueBall.x, -720896 - cueBall.y);
						setVector(aimDirection, vector[0], vector[1]);
						aimStrength = randomJitter(aiSettings[playerSlots[currentPlayer] * 14 + 1]);
					}

					resetPaths();
					retryCount = 0;
					includeAll = false;
					placementSlot = 0;
				}

				return;
			case 1:
				if (phase == 0) {
					skipFrameWait = true;
					fallbackUsed = 0;
					// retryCount 1 forces the combination stages on, retryCount 2 forces the bank-shot
					// stages on, and any other value uses the level's settings.
					if (retryCount == 1) {
						bankShots = aiSettings[playerSlots[currentPlayer] * 14 + 12] != 0;
						comboShots = true;
					} else if (retryCount == 2) {
						bankShots = true;
						comboShots = aiSettings[playerSlots[currentPlayer] * 14 + 13] != 0;
					} else {
						bankShots = aiSettings[playerSlots[currentPlayer] * 14 + 12] != 0;
						comboShots = aiSettings[playerSlots[currentPlayer] * 14 + 13] != 0;
					}

					candidateCount = 0;
					// The search restarts just after group 0, so the slots built by resetPaths
					// stay valid.
					channelCount = groupRanges[0][1] + 1;
					searchStage = 0;
					sourceIndex = 0;
					bestMove = -1;
					bestScore = 0;

					for(int z = 1; z < 5; ++z) {
						groupRanges[z][0] = 0;
						groupRanges[z][1] = 0;
					}

					Physics.clearList();
					searchNode = Physics.firstBall;
				} else if (phase == 1) {
					runSteps(2);
					if (resumeAfterPause) {
						resumeAfterPause = false;
						bannerSprite.local = false;
						pendingFlag = false;
					}

					if (finished) {
						if ((keyState & ~previousKeys & 32768) != 0 || pausedFlag) {
							pausedFlag = false;
							resumeAfterPause = true;
							bannerSprite.local = true;
							pendingFlag = true;
							pushScreen(26);
							return;
						}

						if (!cueInHand) {
							// The search ends when all stages are finished, a score of 8192 or
							// more is found, or the slot or source limit is reached.
							if (searchStage >= 9 || bestScore >= 8192 || channelCount >= 60 || candidateCount >= 8) {
								skipFrameWait = false;
								nextStates[instanceTag] = 5;
								changeState(5, 0, false);
								return;
							}
						} else if (searchStage >= 2 || bestScore >= 8192 || channelCount >= 60 || candidateCount >= 8) {
							if ((placementSlot == -1 || bestScore >= 8192) && placementSlot != 0) {
								skipFrameWait = false;
								nextStates[instanceTag] = 5;
								changeState(5, 0, false);
								return;
							}

							advancePath();
							if (placementSlot != -1) {
								++placementSlot;
								processGroup(1, false);
								return;
							}
						}
					}
				}

				return;
			case 3:
				// This is the fallback search. It aims straight at each eligible ball from a point
				// 5.0 behind it along the line from cueBall. fallbackUsed = 1 marks it for state 5.
				if (phase == 0) {
					fallbackUsed = 1;
					candidateCount = 0;
					channelCount = groupRanges[0][1] + 1;
					groupRanges[1][0] = channelCount;
					Physics.clearList();
					searchNode = Physics.firstBall;
					if (cueInHand) {
						cueBall.x = 737280;
						cueBall.y = -1966080;
					}

					Physics f;
					while((f = searchNode) != null) {
						if (!f.potted && (ballMasks[(currentPlayer << 2) + 0] & 1 << f.typeId) != 0) {
							vector = newVector(f.x - cueBall.x, f.y - cueBall.y);
							normalize(vector);
							scaleVector(vector, -81920);
							vector[0] = f.x + vector[0];
							vector[1] = f.y + vector[1];
							int[] weights = new int[]{16384, 0, 3276, 16384};
							addChannel(f, vector, null, weights, null);
						}

						searchNode = f.nextNode;
					}

					if (groupRanges[1][0] == channelCount) {
						groupRanges[1][0] = 0;
						groupRanges[1][1] = 0;
					} else {
						groupRanges[1][1] = channelCount - 1;
					}

					bestScore = 0;
				} else if (phase == 1) {
					processGroup(1, false);
					if (finished) {
						nextStates[instanceTag] = 5;
						changeState(5, 0, false);
						return;
					}
				}

				return;
			case 5:
				if (phase == 1) {
					chosenIndex = bestMove;
					if (finished) {
						// If the fallback also finds no move, state 1 is rerun with the next
						// retryCount, up to 3 times.
						if (chosenIndex < 0 && retryCount < 3 && fallbackUsed == 1) {
							++retryCount;
							changeState(nextStates[instanceTag], 2, false);
							nextStates[instanceTag] = 1;
							changeState(1, 0, false);
							return;
						}

						if (chosenIndex < 0 && fallbackUsed != 1) {
							includeAll = false;
							nextStates[instanceTag] = 3;
							changeState(3, 0, false);
						} else {
							nextStates[instanceTag] = 6;
							changeState(6, 0, false);
						}

						return;
					}
				}

				return;
			case 6:
				if (phase == 1) {
					if (finished) {
						changeState(nextStates[instanceTag], 2, false);
						nextStates[instanceTag] = -1;
						changeState(-1, 0, false);
						return;
					}
				} else if (phase == 0) {
					if (chosenIndex < 0) {
						// No move found: aim at the first eligible ball.
						Physics f;
						for(f = searchNode = Physics.firstBall; (searchNode = f) != null; f = searchNode.nextNode) {
							if (!searchNode.potted && (ballMasks[(currentPlayer << 2) + 0] & 1 << f.typeId) != 0) {
								setVector(aimDirection, (vector = newVector(f.x - cueBall.x, f.y - cueBall.y))[0], vector[1]);
								break;
							}
						}

						// 12288 is 0.75 of full strength.
						aimStrength = 12288;
					} else {
						prepare(chosenIndex);
					}

					return;
				}
		}

	}

    private static void setupDialog(final String text) {
        final String[] names = new String[2];
        // names[0] is the current player's name and names[1] the other's, paired by position with %a
        // and %p.
        names[0] = playerNames[currentPlayer];
        names[1] = playerNames[1 - currentPlayer];
        final String replaced = replaceTokens(text, placeholders, names);
        final String wrapped = wrapText(replaced, 87);
        messageSprite = allocNamedSprite(wrapped);
        messageSprite.kind = 79;
        messageSprite.id = 0;
        messageSprite.slot = 2;
        messageSprite.layer = 1;
        messageSprite.local = true;
        messageLineCount = countLines(wrapped);
        messageSprite.push();
        cornerWidget.frame = 97;
        cornerWidget.mode = 39;
        cornerWidget.instant = false;
        cornerWidget.local = true;
        cornerWidget.push();
        // A page shows three lines; leftWidget is shown only when the text has more.
        if (messageLineCount > 3) {
            leftWidget.push();
        }
        if (msgIndex >= 0) {
            switch (messageCodes[msgIndex]) {
                case 0: {
                    messageSprite.frame = 0;
                    cornerWidget.instant = true;
                    // Code 0 sizes the corner box to at most three lines, each of byte 2 of
                    // resource 35 plus 6 pixels, plus 3. Example: five lines with a byte of 8 give
                    // 3 * 14 + 3 = 45.
                    cornerWidget.mode = (((messageLineCount < 3) ? messageLineCount : 3) * ((SpriteSheet.cache[35].frameInfo[2] & 0xFF) + 6) + 3);
                    return;
                }
                default: {
                    messageSprite.frame = 1;
                    break;
                }
            }
        }
    }
    private static void queueMessageCode(final int key, final int code) {
        queueMessage(lookupString(key), code);
    }
    private static void queueMessage(final String text, final int code) {
        // Four-slot ring buffer: msgHead is the next write and msgTail the next read. With three
        // pending, a fourth write brings msgHead back to msgTail, which reads as empty.
        messageText[msgHead] = text;
        messageCodes[msgHead] = code;
        if (++msgHead >= 4) {
            msgHead = 0;
        }
    }
    
    private static int dequeueMessage() {
        if (isMessageQueueEmpty()) {
            return -1;
        }
        // Returns a slot index into messageText and messageCodes, or -1 when nothing is pending.
        final int index = msgTail;
        if (++msgTail >= 4) {
            msgTail = 0;
        }
        return index;
    }
    private static boolean isMessageQueueEmpty() {
        return msgHead == msgTail;
    }
    private static void flushMessages() {
        // Discards every pending message without clearing the arrays.
        msgHead = msgTail;
    }

    private static void scrollForward() {
        // messageSprite.id is the first visible line and moves a page of three. Example with 7
        // lines: 0, 3, 6; at 6 leftWidget is removed and forward stops.
        if (messageSprite.id < messageLineCount - 3) {
            messageSprite.id += 3;
            // leftArrow appears on leaving the first page and disappears on returning to it.
            if (messageSprite.id == 3) {
                leftArrow.push();
            }
            if (messageSprite.id >= messageLineCount - 3) {
                leftWidget.pop();
            }
        }
        layoutPanel();
    }
    private static void scrollBack() {
        if (messageSprite.id > 0) {
            messageSprite.id -= 3;
            if (messageSprite.id == 0) {
                leftArrow.pop();
            }
            if (messageSprite.id <= messageLineCount - 3) {
                leftWidget.push();
            }
        }
        layoutPanel();
    }
    private static void showItemPanel(int count, final int firstKey, final boolean withTitle, final boolean centered) {
        int height;
        // Height is 15 pixels plus 9 per item, so six items give 69. A title adds 8 pixels per
        // wrapped line plus one, and its key is the last one, firstKey + count - 1.
        height = 5 + count * 9 + 10;
        if (withTitle) {
            height += (countLines(wrapText(lookupString(firstKey + count - 1), 120)) + 1) * 8;
        }
        bannerWidget.x = 0;
        // This reads menuType, so openMenu must set it before calling here.
        if (menuType == 3) {
            bannerWidget.x = 19;
        }
        else if (menuType == 0) {
            height += 9;
        }
        if (!centered) {
            bannerWidget.y = 35;
        }
        else {
            // Centered panels sit around y = 75; a height of 69 gives y = 41.
            bannerWidget.y = 75 - (height >> 1);
        }
        bannerWidget.frame = 128;
        bannerWidget.mode = height;
        bannerWidget.instant = false;
        bannerWidget.slot = 2;
        bannerWidget.push();
    }
    
    private static void layoutItems(final int count, final int firstKey, final boolean withTitle, final boolean withText, final int top) {
        int max = 0;
        // The last key is the title, so only the first count - 1 entries set the width; with count
        // 1, max stays 0.
        for (int i = 0; i < count - 1; ++i) {
            final int maxLineWidth = maxLineWidth(lookupString(firstKey + i));
            if (maxLineWidth > max) {
                max = maxLineWidth;
            }
        }
        // Centers the widest entry on x = 64, half the 128-pixel screen, measured from the
        // banner's x.
        final int left = 64 - bannerWidget.x - (max >> 1) + 2;
        int startY;
        int gap;
        // A top of -1 anchors to the banner; any other value anchors to that y. Titled lists add
        // 17 pixels before the first row, untitled ones 5.
        if (top == -1) {
            if (withTitle) {
                startY = bannerWidget.y + 5;
                gap = 17;
            }
            else {
                startY = bannerWidget.y;
                gap = 5;
            }
        }
        else if (withTitle) {
            startY = top + 5;
            gap = 17;
        }
        else {
            startY = top;
            gap = 5;
        }
        final int firstY = startY + gap;
        for (int j = 0; j < count; ++j) {
            String label;
            if (withText) {
                // Row 4 always takes its text from key 3080211 rather than firstKey + 4.
                if (j == 4) {
                    label = wrapText(lookupString(3080211), 122);
                }
                else {
                    label = wrapText(lookupString(firstKey + j), 122);
                }
            }
            else {
                label = null;
            }
            listWidgets[j] = allocNamedSprite(label);
            int extraGap;
            // Rows are 9 pixels apart; key 3080219 adds 3 more per row.
            if (firstKey == 3080219) {
                extraGap = 3 * j;
            }
            else {
                extraGap = 0;
            }
            listWidgets[j].setupAnim(39, left, firstY + j * 9 + extraGap, -99, -99, 0, 6, 2, true);
            listWidgets[j].push();
        }
        if (withTitle) {
            listWidgets[count - 1].x = 64;
            listWidgets[count - 1].y = bannerWidget.y + 5;
            final Actor actor = listWidgets[count - 1];
            actor.id |= 0x1;
        }
        itemCount = count;
        // The arrow sits 7 pixels left of the first row and 1 lower. Key 3080202 gets no arrow,
        // though arrowWidget is still marked fixed.
        if (firstKey != 3080202) {
            arrowWidget.x = listWidgets[0].x - 5 - 2;
            arrowWidget.y = listWidgets[0].y + 1;
            arrowWidget.push();
        }
        arrowWidget.local = true;
        inputLocked = true;
    }
    
    private static void createItems(final int count, final int firstKey, final boolean withText) {
        // All entries share position (64, 120) and only the first is shown; moveSelection swaps
        // which one occupies the slot. No cursor is used.
        for (int i = 0; i < count; ++i) {
            String text;
            if (withText) {
                text = lookupString(firstKey + i);
            }
            else {
                text = null;
            }
            listWidgets[i] = allocNamedSprite(text);
            listWidgets[i].setupAnim(39, 64, 120, -99, -99, 1, 6, 2, false);
        }
        listWidgets[0].push();
        itemCount = count;
        inputLocked = false;
    }
    
    private static void openMenu(final int type) {
        // Selection restarts at 0 on every open.
        selectedIndex = 0;
        menuType = type;
        bannerWidget.local = true;
        switch (type) {
            case 0: {
                switch (menuId) {
                    case 3080202: {
                        showItemPanel(1, 3080202, true, true);
                        layoutItems(1, 3080202, false, false, -1);
                        // An itemTotal of 0 marks a single message with no selectable entries.
                        itemTotal = 0;
                        setSpriteName(listWidgets[0], wrapText(lookupString(3080202), 120));
                        // Key 3080202 gets 15 more pixels of banner height.
                        bannerWidget.mode += 15;
                        break;
                    }
                    default: {
                        showItemPanel(1, menuId, true, true);
                        layoutItems(1, menuId, false, false, -1);
                        itemTotal = 0;
                        setSpriteName(listWidgets[0], wrapText(lookupString(menuId), 120));
                        break;
                    }
                }
                for (int i = 0; i < 1; ++i) {
                    listWidgets[i].id = 1;
                    listWidgets[i].x = 64;
                    listWidgets[i].local = true;
                }
                bannerWidget.instant = true;
                return;
            }
            case 1: {
                showItemPanel(6, 3080206, true, true);
                layoutItems(6, 3080206, true, true, -1);
                // Six widgets are laid out, but the last is the title, so five are selectable.
                itemTotal = 5;
                pauseMenuClosed = false;
                for (int j = 0; j < 6; ++j) {
                    listWidgets[j].local = true;
                }
                listWidgets[1].frame = 3;
                return;
            }
            case 4: {
                System.out.println("Menu_CreateMenu() - 1 - kMenu_Help:");
                showItemPanel(4, 3080214, true, true);
                layoutItems(4, 3080214, true, true, -1);
                // Four widgets including the title leave three selectable.
                itemTotal = 3;
                bannerWidget.marked = true;
                break;
            }
            case 6: {
                createItems(10, 3080192, true);
                itemTotal = 10;
                // Redraws image 16 over the full 128×160 screen; anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                backGraphics.setClip(0, 0, 128, 160);
                backGraphics.drawImage(getImage(16), 0, 0, 20);
                titleMenuClosed = false;
                return;
            }
            default:
                break;
        }
    }
    
    private static void closeItems() {
        if (menuType == 1) {
            pauseMenuClosed = true;
        }
        else if (menuType == 6) {
            titleMenuClosed = true;
        }
        for (int i = 0; i < itemCount; ++i) {
            listWidgets[i].local = false;
            releaseSprite(listWidgets[i]);
        }
        // Only lists built by layoutItems set inputLocked and place the banner, so only those
        // remove it.
        if (inputLocked) {
            bannerWidget.pop();
        }
        // Menu type 0 keeps the arrow in its slot.
        if (menuType != 0) {
            arrowWidget.pop();
        }
    }
    
    private int moveSelection(final boolean slide, final boolean verticalOnly) {
        // Vertical keys give -1, 0 or 1. Unless verticalOnly is set, the horizontal axis is added,
        // so n ranges from -2 to 2 and opposite presses cancel.
        int n = keyAxis(131076, 1048832);
        if (!verticalOnly) {
            n += keyAxis(262160, 524352);
        }
        if (n != 0) {
            if (inputLocked) {
                arrowWidget.drawSelected(backGraphics, 0, 0);
                listWidgets[selectedIndex].marked = true;
                // Adding itemTotal keeps the dividend non-negative for n ≥ -itemTotal, since
                // Java's % keeps the sign of the dividend.
                selectedIndex = (selectedIndex + n + itemTotal) % itemTotal;
                arrowWidget.x = listWidgets[selectedIndex].x - 5 - 2;
                arrowWidget.y = listWidgets[selectedIndex].y + 1;
                arrowWidget.marked = true;
                listWidgets[selectedIndex].marked = true;
            }
            else if (!slide) {
                listWidgets[selectedIndex].pop();
                selectedIndex = (selectedIndex + n + itemTotal) % itemTotal;
                listWidgets[selectedIndex].push();
            }
            else {
                // Slide mode shows the entry two steps away in the travel direction and moves the
                // selection by one whatever |n| is.
                if (n < 0) {
                    slideDirection = -12;
                    listWidgets[(selectedIndex - 2 + itemTotal) % itemTotal].push();
                }
                else {
                    slideDirection = 12;
                    listWidgets[(selectedIndex + 2 + itemTotal) % itemTotal].push();
                }
                if (n < 0) {
                    --selectedIndex;
                }
                else {
                    ++selectedIndex;
                }
                selectedIndex = (selectedIndex + itemTotal) % itemTotal;
            }
        }
        return n;
    }
    
    private static int keyAxis(final int negativeKeys, final int positiveKeys) {
        // If both key groups are held, the negative one wins.
        if (isKeyActive(negativeKeys)) {
            return -1;
        }
        if (isKeyActive(positiveKeys)) {
            return 1;
        }
        return 0;
    }
    
    // The pattern holds (length, color) pairs; a length of 0 runs to the end of the line.
    // With alongDirection set, lengths are measured along the line instead of in pixels
    // and the line stops when the pattern runs out; otherwise the pattern repeats.
    public static void drawStripedLine(final Graphics graphics, int x1, int y1, final int x2, final int y2, final int[] pattern, final boolean alongDirection) {
        // The endpoint delta is shifted into the 14-bit fixed point used for the step vectors,
        // where 16384 stands for one unit.
        final int[] unit = cloneVector(newVector(x2 - x1 << 14, y2 - y1 << 14));
        normalize(unit);
        int steep = 0;
        int minor = y2 - y1;
        int major = x2 - x1;
        if (Math.abs(minor) > Math.abs(major)) {
            final int swap = minor;
            minor = major;
            major = swap;
            steep = 1;
        }
        int minStep = 0;
        int slope;
        if (major == 0) {
            slope = 0;
        }
        else {
            // Slope is minor over major in 8.8 fixed point. Example: a run of 10 with a rise of 3
            // gives 768 / 10 = 76, about 0.3 pixel per step.
            slope = (minor << 8) / major;
        }
        // After the swap above |slope| is at most 256, so every step adds exactly one to run:
        // slope >> 8 is 0 with minStep 1, or ±1 with minStep 0. Run therefore counts drawn pixels.
        if (slope >> 8 == 0) {
            minStep = 1;
        }
        int run = 0;
        int patternIndex = 0;
        // The pattern must hold at least one (length, color) pair, because its first color is set
        // before any pixel is drawn.
        graphics.setColor(pattern[1]);
        final int[] step = cloneVector(unit);
        if (steep != 0) {
            if (major > 0) {
                final int end = major + y1;
                int segment = pattern[0] == 0 ? Math.abs(end) : pattern[0];
                scaleVector(step, segment << 14);
                // If truncation leaves the scaled step with no positive y extent, it falls back to
                // one unit. Otherwise run >= 0 would move to the next pair on every pixel.
                if (step[1] >> 14 <= 0) {
                    step[0] = 0;
                    step[1] = 16384;
                }
                // Minor-axis position is in 8.8 fixed point; the added 128 is one half, so >> 8
                // rounds to the nearest pixel.
                int position = 128 + (x1 << 8);
                // The end coordinate is inclusive, so |major| + 1 pixels are drawn.
                for (; y1 <= end; y1++) {
                    if (alongDirection) {
                        // With alongDirection a segment ends when the pixel count reaches the
                        // major-axis component of the scaled step vector, not the raw segment
                        // length.
                        if (run >= step[1] >> 14) {
                            run = 0;
                            patternIndex += 2;
                            step[0] = unit[0];
                            step[1] = unit[1];
                            // In this mode the line stops when the pattern runs out instead of
                            // wrapping to the first pair.
                            if (patternIndex + 2 > pattern.length) {
                                return;
                            }
                            segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                            scaleVector(step, segment << 14);
                            if (step[1] >> 14 <= 0) {
                                step[0] = 0;
                                step[1] = 16384;
                            }
                            graphics.setColor(pattern[patternIndex + 1]);
                        }
                    }
                    else if (run >= segment) {
                        run = 0;
                        patternIndex += 2;
                        if (patternIndex + 2 > pattern.length) {
                            patternIndex = 0;
                        }
                        segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                        graphics.setColor(pattern[patternIndex + 1]);
                    }
                    graphics.drawLine(position >> 8, y1, position >> 8, y1);
                    position += slope;
                    run += Math.abs(slope >> 8) + minStep;
                }
                return;
            }
            final int end = major + y1;
            int segment = pattern[0] == 0 ? Math.abs(end) : pattern[0];
            scaleVector(step, segment << 14);
            // Drawing upward needs a negative step, so a non-negative y component is replaced by
            // minus one unit.
            if (step[1] >> 14 >= 0) {
                step[0] = 0;
                step[1] = -16384;
            }
            int position = 128 + (x1 << 8);
            for (; y1 >= end; y1--) {
                if (alongDirection) {
                    if (run >= Math.abs(step[1] >> 14)) {
                        run = 0;
                        patternIndex += 2;
                        step[0] = unit[0];
                        step[1] = unit[1];
                        if (patternIndex + 2 > pattern.length) {
                            return;
                        }
                        segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                        scaleVector(step, segment << 14);
                        if (step[1] >> 14 >= 0) {
                            step[0] = 0;
                            step[1] = -16384;
                        }
                        graphics.setColor(pattern[patternIndex + 1]);
                    }
                }
                else if (run >= segment) {
                    run = 0;
                    patternIndex += 2;
                    if (patternIndex + 2 > pattern.length) {
                        patternIndex = 0;
                    }
                    segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                    graphics.setColor(pattern[patternIndex + 1]);
                }
                graphics.drawLine(position >> 8, y1, position >> 8, y1);
                position -= slope;
                run += Math.abs(slope >> 8) + minStep;
            }
            return;
        }
        if (major > 0) {
            final int end = major + x1;
            int segment = pattern[0] == 0 ? Math.abs(end) : pattern[0];
            scaleVector(step, segment << 14);
            // Same one-unit fallback as the steep case, taken on the x component.
            if (step[0] >> 14 <= 0) {
                step[0] = 16384;
                step[1] = 0;
            }
            int position = 128 + (y1 << 8);
            for (; x1 <= end; x1++) {
                if (alongDirection) {
                    if (run >= step[0] >> 14) {
                        run = 0;
                        patternIndex += 2;
                        step[0] = unit[0];
                        step[1] = unit[1];
                        if (patternIndex + 2 > pattern.length) {
                            return;
                        }
                        segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                        scaleVector(step, segment << 14);
                        if (step[0] >> 14 <= 0) {
                            step[0] = 16384;
                            step[1] = 0;
                        }
                        graphics.setColor(pattern[patternIndex + 1]);
                    }
                }
                else if (run >= segment) {
                    run = 0;
                    patternIndex += 2;
                    if (patternIndex + 2 > pattern.length) {
                        patternIndex = 0;
                    }
                    segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                    graphics.setColor(pattern[patternIndex + 1]);
                }
                graphics.drawLine(x1, position >> 8, x1, position >> 8);
                position += slope;
                run += Math.abs(slope >> 8) + minStep;
            }
            return;
        }
        final int end = major + x1;
        int segment = pattern[0] == 0 ? Math.abs(end) : pattern[0];
        scaleVector(step, segment << 14);
        if (step[0] >> 14 >= 0) {
            step[0] = -16384;
            step[1] = 0;
        }
        int position = 128 + (y1 << 8);
        for (; x1 >= end; x1--) {
            if (alongDirection) {
                if (run >= Math.abs(step[0] >> 14)) {
                    run = 0;
                    patternIndex += 2;
                    step[0] = unit[0];
                    step[1] = unit[1];
                    if (patternIndex + 2 > pattern.length) {
                        return;
                    }
                    segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                    scaleVector(step, segment << 14);
                    if (step[0] >> 14 >= 0) {
                        step[0] = -16384;
                        step[1] = 0;
                    }
                    graphics.setColor(pattern[patternIndex + 1]);
                }
            }
            else if (run >= segment) {
                run = 0;
                patternIndex += 2;
                if (patternIndex + 2 > pattern.length) {
                    patternIndex = 0;
                }
                segment = pattern[patternIndex] == 0 ? Math.abs(end) : pattern[patternIndex];
                graphics.setColor(pattern[patternIndex + 1]);
            }
            graphics.drawLine(x1, position >> 8, x1, position >> 8);
            position -= slope;
            run += Math.abs(slope >> 8) + minStep;
        }
    }
    
    private static void advanceCollision() {
        // Once every recorded pair has been handed out, bits of -1, category 0 and a null
        // currentPair mark that no pair is current.
        if (collisionIndex >= collisionCount) {
            eventBall = -1;
            eventOtherBall = -1;
            eventType = 0;
            currentPair = null;
            return;
        }
        // Category comes from the second body of the pair, as in resolveCollision.
        eventType = collisionPairs[collisionIndex][1].type;
        eventBall = collisionPairs[collisionIndex][0].typeId;
        eventOtherBall = collisionPairs[collisionIndex][1].typeId;
        currentPair = collisionPairs[collisionIndex++];
    }
    
    private static void nextPlayer() {
        // Toggles between player 0 and player 1.
        if (++currentPlayer > 1) {
            currentPlayer = 0;
        }
    }
    
    // Collision Resolution
    static void resolveCollision(Physics sa, Physics sb) {
        // The pair is recorded before any check, so it is listed even when sa has no partner.
        // Bodies are flagged by 1 << bit, so bit must stay below 32.
        addCollisionPair(sa, sb);
        if (sa.sprite == null) return;
        // Reactions depend on the category of the second body; sa is read only for its bit.
        switch (sb.type) {
            case 1: {
                int aIdx = sa.typeId;
                int bIdx = sb.typeId;
                // Contact spreads the touchBits flag: if either body is already flagged, the other
                // becomes flagged too.
                if ((touchBits >> aIdx & 0x1) != 0x0) {
                    touchBits |= 1 << bIdx;
                }
                else if ((touchBits >> bIdx & 0x1) != 0x0) {
                    touchBits |= 1 << aIdx;
                }
                // touchMask records only contacts in which neither body has bit 0.
                if (aIdx != 0 && bIdx != 0) {
                    touchMask |= 1 << bIdx;
                    touchMask |= 1 << aIdx;
                }
                break;
            }
            case 2: {
                int aIdx = sa.typeId;
                // In gameMode 0 a category-2 hit counts only when the body's bit is set in
                // ballMasks entry currentPlayer * 4.
                if (gameMode == 0 && (ballMasks[(currentPlayer << 2) + 0] & 1 << aIdx) == 0x0) {
                    break;
                }
                ++hitCount;
                // Bit 0 never sets collidedLeft or collidedRight.
                if (aIdx != 0 && (touchBits & 1 << aIdx) != 0x0) {
                    collidedLeft = true;
                }
                if (aIdx != 0 && (touchMask & 1 << aIdx) != 0x0) {
                    collidedRight = true;
                }
                break;
            }
            case 8:
            case 16:
            case 32:
            case 64: {
                int aIdx = sa.typeId;
                touchBits |= 1 << aIdx;
                break;
            }
            default:
                break;
        }
        // All flags above are updated before this check, so turning collisionEnabled off silences
        // sounds without changing the bookkeeping.
        if (!collisionEnabled) return;
        int sndId;
        switch (sb.type) {
            case 1: sndId = 12; break;
            case 2: sndId = 13; break;
            case 8:
            case 16:
            case 32:
            // Categories 8 to 64 and unlisted categories play nothing; 128 and 256 share clip 10.
            case 64: return;
            case 128: sndId = 10; break;
            case 256: sndId = 10; break;
            default: return;
        }
        playSoundClip(sndId, true, 1);
    }

    private static void addCollisionPair(Physics sa, Physics sb) {
        // At most 75 pairs are kept; further pairs are dropped with a warning.
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        // Only an exact repeat of the last pair is skipped, so a pair recorded again later still
        // appears twice.
        if (collisionCount > 0 && sa == collisionPairs[collisionCount - 1][0] && sb == collisionPairs[collisionCount - 1][1]) {
            return;
        }
        collisionPairs[collisionCount][0] = sa;
        collisionPairs[collisionCount][1] = sb;
        ++collisionCount;
    }

    // Reset collision tracking state
    private static void resetCollisionState() {
        // The pair list, collisionCount and collisionIndex, is left untouched here.
        firstBallHit = 0;
        collidedLeft = false;
        collidedRight = false;
        touchMask = 0;
        touchBits = 0;
        hitCount = 0;
    }

    private static void resetGame() {
        viewedPlayer = 1;
        currentPlayer = 0;
        // baseX and baseY are zeroed before the arrow buttons are placed from them, at (-34, 131)
        // and (115, 131).
        baseX = 0;
        baseY = 0;
        for (Physics sp = firstBody; sp != null; sp = sp.next) sp.resetBody();
        flushMessages();
        groupNoticePending[0] = false;
        groupNoticePending[1] = false;
        groupsAssigned = false;
        cushionMask[0] = 0;
        cushionMask[1] = 0;
        comboCount = 0;
        animateActors();
        avatars[playerSlots[0]].playAnim(0);
        avatars[playerSlots[1]].playAnim(0);
        // cueDistance returns to its starting value.
        cueDistance = 131072;
        setVector(aimDirection, 0, 16384);
        rotateAim(0);
        updateActors();
        matchResult = 0;
        resetCollisionState();
        groupBalls[0].setPos(baseX - 37 + 3, baseY + 131);
        groupBalls[1].setPos(baseX + 115, baseY + 131);
        powerBars[0].setPos(29, 27);
        powerBars[1].setPos(93, 27);
        groupBalls[0].frame = 0;
        groupBalls[1].frame = 0;
        avatars[playerSlots[0]].local = true;
        avatars[playerSlots[1]].local = true;
        dialogOpen = false;
        aimStrength = 0;
        powerLevel = 0;
        setSpriteFlags(true, true, true, false);
    }
    // Reset match state and reload resources
    private static void setupMatch() {
        flushMessages();
        scoreBase = 0;
        gameMode = 0;
        selectedMode = 0;
        autoSelect = true;
        // currentPlayer is set before each setSlot call and returned to 0 afterward.
        // controllers[1] is 0 and controllers[0] is -1 when those calls run.
        currentPlayer = 1;
        controllers[1] = 0;
        setSlot(0);
        currentPlayer = 0;
        controllers[0] = -1;
        setSlot(1);
        currentPlayer = 0;
        nextScreen = 4;
        dialogOpen = false;
        aimStrength = 0;
        powerLevel = 0;
        // Resource 16 stays released. Resources 15 and 12 are released and acquired again, with
        // loadResources(-1) run after each phase.
        releaseResource(16);
        releaseResource(15);
        releaseResource(12);
        loadResources(-1);
        acquireResource(15);
        acquireResource(12);
        loadResources(-1);
    }

    
    private static void releaseAll() {
        if (groupBalls != null) {
            if (groupBalls[0] != null) {
                groupBalls[0].pop();
            }
            if (groupBalls[1] != null) {
                groupBalls[1].pop();
            }
        }
        if (cueStick != null && cueStick.sprite != null) {
            cueStick.sprite.pop();
            // With replayFlag set, fixed is cleared on these sprites and hoverSprite is removed;
            // the flag is consumed at the end.
            if (replayFlag) {
                cueStick.sprite.local = false;
            }
        }
        if (aimPreview != null) {
            aimPreview.pop();
            if (replayFlag) {
                aimPreview.local = false;
            }
        }
        disposeActors();
        if (nameLabels != null) {
            if (nameLabels[0] != null) {
                nameLabels[0].pop();
            }
            if (nameLabels[1] != null) {
                nameLabels[1].pop();
            }
        }
        if (avatars != null) {
            for (int i = 0; i < avatars.length; i++) {
                if (avatars[i] != null) {
                    avatars[i].pop();
                }
            }
        }
        if (replayFlag) {
            if (hoverSprite != null) {
                hoverSprite.pop();
            }
            replayFlag = false;
        }
        resetCircles();
        // Restores the field's starting value.
        cueDistance = 131072;
        shotReady = false;
        aimStrength = 0;
        powerLevel = 0;
    }
    
    private static void presimulate() {
        rounds = 0;
        stepBudget = 50;
        do {
            // A negative result refills stepBudget to 50 and counts one more round.
            stepBudget = Physics.advanceStep(Physics.bodies, stepBudget, false);
            if (stepBudget < 0) {
                stepBudget = 50;
                rounds++;
            } else {
                // The continue still tests hasMore; scanning stops early only when Physics.contact
                // is a ball (type 1).
                if (Physics.contact == null || Physics.contact.type != 1) {
                    continue;
                }
                break;
            }
        } while (cueBall.probe.hasMore());
        // Running out of work without touching a ball marks rounds as -1; a null contact
        // leaves the count as it is.
        if (Physics.contact != null && Physics.contact.type != 1) {
            rounds = -1;
        }
    }
    
    private static void drawLabels(Graphics graphics) {
        Physics node;
        // Starts after cueBall and stops at the first node with index above 15; numbers are drawn 2
        // pixels above each unsettled body.
        for (Physics physics = cueBall; (node = physics.nextNode) != null && node.typeId <= 15; physics = node) {
            if (!node.potted) {
                drawCentered(graphics, Integer.toString(node.typeId), node.sprite.x, node.sprite.y - 2, 0);
            }
        }
    }
    
    // Stores how far each of the 16 bodies moved since the last stored frame as byte deltas.
    private static void recordPositions() {
        // Each stored frame takes 32 bytes, two per body, so the 160-byte frameDeltas holds five
        // frames and recordedFrames must be below 5 on entry.
        int base = recordedFrames++ << 5;
        int index = 0;
        for (int slot = 0; slot < 16; slot++) {
            Physics physics;
            short sx = (short) ((physics = actorSlots[slot]).probe.x >> 14);
            short sy =  (short) (-(physics.probe.y >> 14));
            // A delta must fit a signed byte, -128 to 127; a larger jump between two stored frames
            // wraps around.
            frameDeltas[base++] = (byte) (sx - lastPositions[index]);
            frameDeltas[base++] = (byte) (sy - lastPositions[index + 1]);
            // lastPositions keeps the last stored position so the next frame stores only the
            // difference.
            lastPositions[index++] = sx;
            lastPositions[index++] = sy;
        }
    }
    
    // Plays back one stored frame of deltas and updates the sprites.
    private static void applyPositions() {
        // Playback adds each delta to lastPositions, the same running buffer recording writes. It
        // only reproduces the recorded path when lastPositions starts from the values recording
        // started from.
        int base = replayedFrames++ << 5;
        int index = 0;
        for (int slot = 0; slot < 16; slot++) {
            Physics physics = actorSlots[slot];
            byte dx = frameDeltas[base++];
            byte dy = frameDeltas[base++];
            short sx = lastPositions[index++] += dx;
            short sy = lastPositions[index++] += dy;
            physics.sprite.setPos(sx + baseX, sy + baseY);
            if ((dx != 0 || dy != 0) && physics.sprite.mode != 0) {
                physics.sprite.playAnim(0);
            } else if (sx == physics.probe.x >> 14 && sy == -(physics.probe.y >> 14)) {
                if (physics.probe.locked && !physics.probe.done) {
                    if (!physics.pinned) {
                        physics.attach(physics.probe);
                    }
                    physics.settle();
                } else if (physics.sprite.mode == 0) {
                    // random.nextInt() & 3 is 0 to 3, so bodies above index 8 get sequence 2 to 5
                    // at random and the rest always get 2.
                    physics.sprite.playAnim((physics.typeId > 8) ? ((random.nextInt() & 3) + 2) : 2);
                }
            }
        }
    }
    
    private static void initPositions() {
        int index = 0;
        for (int slot = 0; slot < 16; slot++) {
            short sx = (short) (actorSlots[slot].probe.x >> 14);
            short sy = (short) (-(actorSlots[slot].probe.y >> 14));
            // Both buffers get the same starting positions; startPositions keeps them while
            // lastPositions is overwritten frame by frame.
            startPositions[index] = sx;
            lastPositions[index++] = sx;
            startPositions[index] = sy;
            lastPositions[index++] = sy;
        }
    }
    
    /**
     * Unlike drawLabels, this includes start itself; it stops at null or the first index above 15.
     */
    private static void releaseChain(Physics start) {
        Physics physics = start;
        while (true) {
            Physics current = physics;
            if (physics == null) {
                return;
            }
            if (current.typeId > 15) {
                return;
            }
            if (!current.potted) {
                current.sprite.pop();
            }
            physics = current.nextNode;
        }
    }
    
    private static void retainChain(Physics start) {
        Physics physics = start;
        while (true) {
            Physics current = physics;
            if (physics == null) {
                return;
            }
            if (current.typeId > 15) {
                return;
            }
            if (!current.potted) {
                current.sprite.push();
            }
            physics = current.nextNode;
        }
    }
    
    private static void initActorChain() {
        int index = 1;
        Physics physics;
        for (Physics node = cueBall; (physics = node.nextNode) != null && physics.typeId <= 15; node = physics) {
            // The int at index * 9 + 4 in kindTable names this body's image, so initGrid must
            // have run first.
            physics.sprite.frames[0] = getImage(readInt(kindTable, 9 * index + 4));
            physics.sprite.kind = index;
            if (sheets[index] != null) {
                physics.sprite.sheet = sheets[index];
            }
            physics.typeId = index;
            index++;
        }
        ballMasks[0] = 65278;
        ballMasks[4] = 65278;
        tableOpen = true;
    }
    
    private void judgeShot() {
        this.instanceDepth = 0;
        this.instanceSlots[0] = 0;
        updateState(this.instanceSlots[0], 0);
        // The loop ends only when updateState or advanceCollision leaves -1 in
        // instanceSlots[instanceDepth].
        while (this.instanceSlots[this.instanceDepth] != -1) {
            updateState(this.instanceSlots[this.instanceDepth], 1);
            advanceCollision();
        }
    }
    
    private static void drawCrosshair(Graphics graphics, int x, int y) {
        // 16711680 is 0xFF0000, pure red. The cross is a 3-pixel centre with a 2-pixel tick six
        // pixels out on each side.
        graphics.setColor(16711680);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.drawLine(x - 1, y - 6, x + 1, y - 6);
        graphics.drawLine(x, y - 6, x, y - 6 + 1);
        graphics.drawLine(x - 1, y + 6, x + 1, y + 6);
        graphics.drawLine(x, y + 6, x, y + 6 - 1);
        graphics.drawLine(x - 6, y, x - 6 + 1, y);
        graphics.drawLine(x - 6, y - 1, x - 6, y + 1);
        graphics.drawLine(x + 6, y, x + 6 - 1, y);
        graphics.drawLine(x + 6, y - 1, x + 6, y + 1);
    }
    
    private static void layoutWidgets() {
        avatars[playerSlots[0]].setPos(baseX + 2 - 37, baseY + 128 - 9);
        avatars[playerSlots[1]].setPos(baseX + 125, baseY + 128 - 9);
        avatars[playerSlots[0]].setFlags(false, (byte) 1);
        avatars[playerSlots[1]].setFlags(true, (byte) 1);
        powerBars[0].setPos(29, 27);
        powerBars[1].setPos(93, 27);
        groupBalls[0].setPos(baseX - 37 + 3, baseY + 131);
        groupBalls[1].setPos(baseX + 115, baseY + 131);
        nameLabels[0].setPos(baseX + 2 - 37, baseY + 130 - 9);
        nameLabels[1].setPos(baseX + 94, baseY + 130 - 9);
        cueStick.update();
    }
    
    private static void updateWidgets() {
        avatars[playerSlots[0]].push();
        avatars[playerSlots[1]].push();
        powerBars[currentPlayer].push();
        if (!tableOpen && groupsAssigned) {
            groupBalls[0].instant = false;
            groupBalls[1].instant = false;
            groupBalls[0].push();
            groupBalls[1].push();
        } else {
            groupBalls[1].pop();
        }
        nameLabels[0].push();
        nameLabels[1].push();
        layoutWidgets();
    }
    
    private static void hideWidgets() {
        avatars[playerSlots[0]].pop();
        avatars[playerSlots[1]].pop();
        if (powerBars != null) {
            powerBars[0].pop();
            powerBars[1].pop();
        }
        if (groupBalls != null) {
            groupBalls[1].pop();
        }
        if (nameLabels != null) {
            nameLabels[0].pop();
            nameLabels[1].pop();
        }
    }
    
    private static void layoutPanel() {
        if (msgIndex >= 0) {
            // At most three entries show; fewer remain near the end of the list.
            int shownLines = (messageSprite.id <= messageLineCount - 3) ? 3 : (messageLineCount - messageSprite.id);
            // Example: a frame byte of 10 and three entries give 10 * 3 + 2 * 3 = 36.
            int span = (SpriteSheet.cache[35].frameInfo[2] & 0xFF) * shownLines + (shownLines - 1) * 3;
            switch (messageCodes[msgIndex]) {
            case 0:
                cornerWidget.setPos(15, 61);
                // The help text is centred within cornerWidget.sequence, then raised by 2.
                messageSprite.setPos(64, cornerWidget.y + (cornerWidget.mode - span >> 1) - 2);
                leftArrow.setPos(64, cornerWidget.y + 1);
                leftWidget.setPos(64, cornerWidget.y + cornerWidget.mode - 1);
                break;
            case 1:
                cornerWidget.setPos(2 + baseX, 74 + baseY);
                messageSprite.setPos(50 + baseX, cornerWidget.y + (cornerWidget.mode - span >> 1) + 1 - 2);
                leftArrow.setPos(50 + baseX, cornerWidget.y + 1);
                leftWidget.setPos(50 + baseX, cornerWidget.y + 39 - 1);
                break;
            case 2:
                cornerWidget.setPos(-10 + baseX, 74 + baseY);
                messageSprite.setPos(38 + baseX, cornerWidget.y + (cornerWidget.mode - span >> 1) - 2);
                leftArrow.setPos(38 + baseX, cornerWidget.y + 1);
                leftWidget.setPos(38 + baseX, cornerWidget.y + 39 - 1);
                break;
            default:
                break;
            }
        }
    }
    
    private static void setSlot(int slot) {
        playerSlots[currentPlayer] = slot;
        // A player whose controller is -1 (the keys) reuses playerShades[0] instead of slot + 1.
        playerShades[currentPlayer] = controllers[currentPlayer] == -1 ? playerShades[0] : slot + 1;
        Actor.loadShadeTable(playerShades[currentPlayer]);
        playerNames[currentPlayer] = lookupString(3211282 + slot);
        setSpriteName(nameLabels[currentPlayer], playerNames[currentPlayer]);
    }
    
    private static void setTimer(long delay) {
        timerEnd = startTime + delay;
    }
    
    /**
     * Expired only once startTime is strictly past timerEnd. After clearTimer timerEnd is 0, which
     * counts as expired while startTime is positive.
     */
    private static boolean timerExpired() {
        if (timerEnd < startTime) {
            return true;
        }
        return false;
    }
    
    static void clearTimer() {
        timerEnd = 0L;
    }
    
    // Entries are 4-byte values; -1 ends a row.
    private static int countEntries(byte[] data) {
        int count = 0;
        for (int i = 0; i < data.length - 1; i += 4) {
            // A trailing row with no closing -1 is not counted.
            if (readInt(data, i) == -1) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Number of entries in the given row; in [a, b, -1, c, -1] row 0 has 2 and row 1 has 1.
     */
    private static int countRun(byte[] data, int entry) {
        int seen = 0;
        int run = 0;
        for (int i = 0; i < data.length - 1 && seen <= entry; i += 4) {
            if (readInt(data, i) == -1) {
                if (++seen <= entry) {
                    run = 0;
                }
            } else {
                run++;
            }
        }
        return run;
    }
    
    // Byte offset at which the given row starts.
    private static int sumRun(byte[] data, int entry) {
        int seen = 0;
        int total = 0;
        int skipped = 0;
        int pastEnd = 0;
        for (int i = 0; i < data.length - 1 && seen <= entry; i += 4) {
            if (readInt(data, i) == -1) {
                if (++seen <= entry) {
                    skipped = 0;
                } else {
                    pastEnd = 1;
                }
            } else if (pastEnd == 0) {
                skipped++;
                total++;
            }
        }
        // Example: rows [a, b, -1, c, -1] and entry 1 give total 3 and skipped 1, so (3 - 1 + 1) *
        // 4 = 12, the byte offset of c; adding entry counts the -1 terminators passed.
        return (total - skipped + entry) * 4;
    }
    
    /**
     * Fills loadPlan[grid] with one row per -1-terminated row of resource indexId. Each index entry
     * picks a 9-byte record in table tableId, whose ints at +4 and then +0 are kept unless -1. The
     * first pass only counts, so each row is allocated at its exact size. Rows that keep nothing
     * stay null, which hasEntry treats as empty. The table is returned unless release is set.
     */
    private static byte[] loadGrid(int grid, int tableId, int indexId, boolean release) {
        acquireResource(tableId);
        acquireResource(indexId);
        loadResources(-1);
        byte[] table = getBytes(tableId);
        byte[] index = getBytes(indexId);
        if (loadPlan[grid] == null && loadPlan[grid] == null) {
            loadPlan[grid] = new int[countEntries(index)][];
            int k;
            for (int row = 0; row < loadPlan[grid].length; row++) {
                int count = 0;
                int run = countRun(index, row);
                int start;
                k = start = sumRun(index, row);
                while (k < run * 4 + start) {
                    int offset = 9 * readInt(index, k);
                    int imageId = readInt(table, offset + 4);
                    int sheetId = readInt(table, offset + 0);
                    if (imageId != -1) {
                        count++;
                    }
                    if (sheetId != -1) {
                        count++;
                    }
                    k += 4;
                }
                if (loadPlan[grid][row] == null && count > 0) {
                    loadPlan[grid][row] = new int[count];
                }
            }
            for (int row = 0; row < loadPlan[grid].length; row++) {
                int count = 0;
                int run = countRun(index, row);
                int start;
                for (k = start = sumRun(index, row); k < run * 4 + start; k += 4) {
                    int offset = 9 * readInt(index, k);
                    int imageId = readInt(table, offset + 4);
                    int sheetId = readInt(table, offset + 0);
                    if (imageId != -1) {
                        loadPlan[grid][row][count++] = imageId;
                    }
                    if (sheetId != -1) {
                        loadPlan[grid][row][count++] = sheetId;
                    }
                }
            }
        }
        // maxPlanRows ends up as the largest row count of any grid, and initGrid sizes planLoaded
        // from it.
        if (maxPlanRows < loadPlan[grid].length) {
            maxPlanRows = loadPlan[grid].length;
        }
        if (release) {
            releaseResource(tableId);
            loadResources(-1);
            table = null;
        }
        return table;
    }
    
    /**
     * Same rows as loadGrid, but the values are stored directly with no record lookup.
     */
    private static byte[] loadPairs(int grid, int index, boolean release) {
        acquireResource(index);
        loadResources(-1);
        byte[] table = getBytes(index);
        if (loadPlan[grid] == null) {
            if (loadPlan[grid] == null) {
                loadPlan[grid] = new int[countEntries(table)][];
                for (int i = 0; i < loadPlan[grid].length; i++) {
                    int run;
                    // Empty rows stay null; the fill loop never writes to them because a -1 moves
                    // straight on to the next row.
                    if ((run = countRun(table, i)) != 0) {
                        loadPlan[grid][i] = new int[countRun(table, i)];
                    }
                }
            }
            int row = 0;
            int col = 0;
            for (int i = 0; i < table.length - 1; i += 4) {
                if (readInt(table, i) == -1) {
                    row++;
                    col = 0;
                } else {
                    loadPlan[grid][row][col] = readInt(table, i);
                    col++;
                }
            }
            if (maxPlanRows < loadPlan[grid].length) {
                maxPlanRows = loadPlan[grid].length;
            }
        }
        if (release) {
            releaseResource(index);
            loadResources(-1);
            table = null;
        }
        return table;
    }
    
    private static int countPending(int slot) {
        if (loadPlan == null) {
            return 0;
        }
        int total = 0;
        // Grids 0 to 2 are not counted here; prepareLevel acquires their resources itself.
        for (int grid = 3; grid < loadPlan.length; grid++) {
            if (loadPlan[grid] != null) {
                if (slot < loadPlan[grid].length) {
                    if (loadPlan[grid][slot] != null) {
                        // Each row adds its length less one. Grid 3 rows also add the byte read
                        // from each of their resources, which are loaded first for that reason.
                        total += loadPlan[grid][slot].length - 1;
                        if (grid == 3) {
                            for (int k = 0; k < loadPlan[grid][slot].length; k++) {
                                acquireResource(loadPlan[grid][slot][k]);
                                loadResources(-1);
                                total += readByte(loadPlan[grid][slot][k]);
                            }
                        }
                    }
                }
            }
        }
        return total;
    }
    
    private static void prepareLevel(int level) {
        planStage = 0;
        finishedCount = 0;
        loadTotal = 0;
        loadedCount = 0;
        recordIndex = 0;
        recordTotal = 0;
        // isEnabled is true while planLoaded is null or shorter than planRow, so no counting
        // happens before initGrid.
        if (!isEnabled(planRow)) {
            loadTotal = countPending(level);
        }
        for (int grid = 0; grid < 3; grid++) {
            if (hasEntry(grid, level, 0)) {
                for (int k = 0; k < loadPlan[grid][level].length; k++) {
                    acquireResource(loadPlan[grid][level][k]);
                }
            }
        }
        if (!isEnabled(planRow)) {
            loadTotal += getPendingCount();
        }
    }
    
    /**
     * Loads one sprite record per call. On the first record of an entry its record count is read.
     * Once recordIndex reaches that count, the finished count goes into finishedCount and recordIndex
     * restarts at 0 for the next entry.
     */
    private static void pushEntry(int grid, int row, int col) {
        if (!hasEntry(grid, row, col)) {
            return;
        }
        if (recordIndex == 0) {
            recordResource = loadPlan[grid][row][col];
            recordTotal = readByte(recordResource);
        }
        loadSpriteRecord(recordResource, recordIndex);
        recordIndex++;
        if (recordIndex >= recordTotal) {
            finishedCount += recordIndex;
            recordIndex = 0;
            return;
        }
        planEntry--;
    }
    
    private static void loadEntry(int grid, int row, int col) {
        if (!hasEntry(grid, row, col)) {
            return;
        }
        acquireResource(loadPlan[grid][row][col]);
        // Resources are loaded in batches every loadTotal / 4 entries; loadTotal must be at least
        // 4 whenever col is non-zero, or the modulus divides by zero.
        if (col != 0 && col % (loadTotal / 4) == 0) {
            loadResources(-1);
        }
    }
    
    private static void initGrid() {
        if (loadPlan == null) {
            loadPlan = new int[5][][];
            // Release is false here so table 11 stays in kindTable, which initActorChain reads
            // with the same 9-byte record layout. All five loads must finish before planLoaded is
            // sized from maxPlanRows.
            kindTable = loadGrid(1, 11, 54, false);
            loadPairs(0, 55, true);
            loadPairs(2, 57, true);
            loadPairs(3, 56, true);
            loadPairs(4, 54, true);
            planLoaded = new boolean[maxPlanRows];
        }
    }
    
    private static boolean hasEntry(int grid, int row, int col) {
        if (loadPlan == null || grid >= loadPlan.length) {
            return false;
        }
        if (loadPlan[grid] == null || row >= loadPlan[grid].length) {
            return false;
        }
        if (loadPlan[grid][row] == null || col >= loadPlan[grid][row].length) {
            return false;
        }
        return true;
    }
    
    private static boolean isEnabled(int index) {
        if (planLoaded == null || index >= planLoaded.length || planLoaded[index]) {
            return true;
        }
        return false;
    }
    
    private static void buildBackground(int color) {
        Image image = getImage(43);
        Image overlay = getImage(42);
        // The previous background is dropped and collected before the new one is allocated, so the
        // old one can be reclaimed first.
        if (backgroundImage != null) {
            backgroundImage= null;
            System.gc();
        }
        int width = overlay.getWidth();
        int height = overlay.getHeight();
        backgroundImage = Image.createImage(width, height);
        Graphics graphics;
        (graphics = backgroundImage.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(image, 8, 7, 20);
        graphics.drawImage(image, 8, 7, 20);
        graphics.drawImage(overlay, 0, 0, 20);
        // createImage(Image) yields an immutable copy of the drawn buffer.
        backgroundImage = Image.createImage(backgroundImage);
        dimColor = scaleColor(color, 128);
    }
    
    private static void initWidgets() {
        int frameWidth = SpriteSheet.cache[35].frameInfo[2] & 0xFF;
        listWidgets[0] = allocNamedSprite(lookupString(3211265));
        listWidgets[0].kind = 39;
        listWidgets[0].x = 64;
        // Rows sit at y 80 offset by -w/2, 2w and 4w, where w is the frame byte of sheet 35.
        listWidgets[0].y = 80 - (frameWidth >> 1);
        listWidgets[1] = allocNamedSprite(lookupString(3211268));
        listWidgets[1].kind = 39;
        listWidgets[1].x = 64;
        listWidgets[1].y = 80 + (frameWidth << 1);
        listWidgets[2] = allocNamedSprite(lookupString(3211269));
        listWidgets[2].kind = 39;
        listWidgets[2].x = 64;
        listWidgets[2].y = 80 + (frameWidth << 2);
        for (int i = 0; i < 3; i++) {
            listWidgets[i].id = 1;
            listWidgets[i].slot = 2;
            listWidgets[i].layer = 6;
            listWidgets[i].local = true;
            listWidgets[i].push();
        }
        // The arrow sits 7 pixels left of the centred text of the middle row.
        arrowWidget.x = listWidgets[1].x - (textWidth(labelTable[listWidgets[1].mode]) >> 1) - 5 - 2;
        arrowWidget.y = listWidgets[1].y + 1;
        arrowWidget.push();
        arrowWidget.local = true;
    }
    
    private void stopAll() {
        disposeActors();
        hideWidgets();
        if (ghostBall != null) {
            Physics active;
            // Only one of ghostBall and cueStick is taken down: ghostBall while linked,
            // otherwise cueStick together with aimPreview.
            if (ghostBall.sprite.inSlot()) {
                active = ghostBall;
            } else {
                aimPreview.pop();
                active = cueStick;
            }
            active.sprite.pop();
        }
    }
    
    private static void updateFrame() {
        updateActors();
        updateWidgets();
        // aimLocked shows ghostBall in place of aimPreview and cueStick.
        if (aimLocked) {
            ghostBall.sprite.push();
            aimPreview.pop();
            cueStick.sprite.pop();
        } else {
            aimPreview.mode = 0;
            aimPreview.push();
            cueBall.sprite.local = aimPreview.local;
            cueStick.sprite.push();
        }
        if (ghostBall != null && ghostBall.sprite.inSlot()) {
            aimPreview.pop();
        }
    }
    
    // Moves cueBall by the pressed direction and clamps it to fixed limits.
    private static boolean handleMovement() {
        boolean moved = false;
        // Only one direction is applied per call: right wins over left, and vertical keys are read
        // only when neither horizontal key is active. A moveStep of 16384 is one whole unit after
        // the >> 14 used for positions elsewhere.
        if (isKeyActive(524352)) {
            moved = true;
            cueBall.shift(moveStep, 0);
            if (cueBall.x > 1253376) {
                cueBall.x = 1253376;
            }
        } else if (isKeyActive(262160)) {
            moved = true;
            cueBall.shift(-moveStep, 0);
            if (cueBall.x < 221184) {
                cueBall.x = 221184;
            }
        } else {
            int limit;
            if (isKeyActive(131076)) {
                moved = true;
                cueBall.shift(0, moveStep);
                // Positive y movement is capped at -204800, or at -1884160 while dialogOpen; the
                // opposite direction is floored at -2400256.
                if (dialogOpen) {
                    if (cueBall.y <= -1884160) {
                        return moved;
                    }
                    limit = -1884160;
                } else {
                    if (cueBall.y <= -204800) {
                        return moved;
                    }
                    limit = -204800;
                }
            } else {
                if (!isKeyActive(1048832)) {
                    return moved;
                }
                moved = true;
                cueBall.shift(0, -moveStep);
                if (cueBall.y >= -2400256) {
                    return moved;
                }
                limit = -2400256;
            }
            cueBall.y = limit;
        }
        // True whenever a direction was pressed, even when the clamp undid the move.
        return moved;
    }

    // Screen state handler: event 0 enters the state, 1 updates it, 2 leaves it.
    private void onStateEvent(int stateId, int event, boolean isTop)
    {
        // isTop is true only for the state on top of screenStack. Lower states are updated through
        // screenStack[screenDepth - 1] with isTop false. They then skip all input and transitions
        // and only advance their animation.
        switch (stateId)
        {
        case 0:
            if (event == 1)
            {
                if (isTop)
                {
                    planRow = 0;
                    nextScreen = 1;
                    replaceScreen(2);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                tickMark = 5;
                ballColors = ensureInts(ballColors, 51);
                return;
            }
            if (event == 2)
            {
                initTextSprites();
                finishLoading();
                acquireResource(54);
                acquireResource(55);
                acquireResource(56);
                acquireResource(57);
                acquireResource(11);
                loadPhase = -1;
                return;
            }
            return;
        case 1:
            if (event == 1)
            {
                if (isTop)
                {
                    audioEnabled = cMIDlet.soundEnabled;
                    if (audioEnabled)
                    {
                        tryPlay(0);
                    }
                    replaceScreen(37);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                Actor.loadShadeTable(playerShades[currentPlayer]);
                audioEnabled = true;
                initWidgets();
                backGraphics.setColor(0);
                backGraphics.setClip(0, 0, 128, 160);
                backGraphics.fillRect(0, 0, 128, 160);
                updateHud(-1, 3211267);
                keyRepeat = true;
                return;
            }
            if (event == 2)
            {
                sfxEnabled = audioEnabled;
                setBank(1);
                releaseSprite(listWidgets[0]);
                releaseSprite(listWidgets[1]);
                releaseSprite(listWidgets[2]);
                return;
            }
            return;
        case 2:
            if (event == 1)
            {
                updateLoading();
                if (isTop && loadPhase >= 5)
                {
                    replaceScreen(nextScreen);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                updateHud(-1, -1);
                if (planRow == 1)
                {
                    stopAllAudio();
                    frameReady = true;
                }
                if (isEnabled(planRow) && planRow != 0)
                {
                    replaceScreen(nextScreen);
                    return;
                }
                loadPhase = loadPhase == -1 ? 0 : 2;
                skipFrameWait = true;
                return;
            }
            if (event == 2)
            {
                skipFrameWait = false;
                if (planRow == 1)
                {
                    frameReady = true;
                }
                return;
            }
            return;
        case 4:
            inGame = true;
            if (event == 1)
            {
                updateScreen();
                if (isTop)
                {
                    // The checks run in a fixed order: queued messages, then sliding the view to
                    // the current player, respotting, cue-in-hand placement, aiming, and finally
                    // striking. Each check pushes one state and returns, so later checks wait
                    // until that state pops.
                    if (!isMessageQueueEmpty())
                    {
                        pushScreen(40);
                        return;
                    }
                    if (viewedPlayer != currentPlayer)
                    {
                        viewedPlayer = currentPlayer;
                        pushScreen(65);
                        return;
                    }
                    // Only one flagged ball is respotted per update: its bit in respotBalls is
                    // cleared and state 58 is pushed. The next flagged slot is handled after state
                    // 58 pops back here. Slot 0 is never visited.
                    if (respotPending)
                    {
                        int[] position = new int[2];
                        // The search starts at y = -720896 and moves 81920 per try. After six
                        // tries (-229376), the seventh step reaches -147456, which passes -204800.
                        // The ball then jumps to -802816 and the direction reverses.
                        int step = 81920;
                        for (int slot = 15; slot > 0; slot--)
                        {
                            if ((respotBalls >> slot & 1) != 0)
                            {
                                Physics ball = actorSlots[slot];
                                int startY = -720896;
                                // position keeps where the ball was before respotting. bounds
                                // receives the spot, and moveTo receives the old position.
                                setVector(position, ball.x, ball.y);
                                ball.x = 753664;
                                ball.y = startY;
                                // Slide along the spot line until the ball no longer overlaps another
                                while (Physics.isOverlapping(ball))
                                {
                                    ball.y += step;
                                    if (ball.y >= -204800)
                                    {
                                        ball.y = -802816;
                                        step = -step;
                                    }
                                }
                                ball.outOfPlay = false;
                                ball.potted = false;
                                ball.path = null;
                                ball.state = 3;
                                ball.sprite.playAnim(2);
                                setVector(ball.bounds, ball.x, ball.y);
                                ball.moveTo(position[0], position[1]);
                                placedBall = ball;
                                // A nextScreen of -1 makes state 58 pop straight back here instead
                                // of pushing another state.
                                nextScreen = -1;
                                respotBalls &= ~(1 << slot);
                                pushScreen(58);
                                return;
                            }
                        }
                        // This is reached only when no slot from 15 down to 1 still has its bit
                        // set in respotBalls.
                        respotPending = false;
                    }
                    if (placementRequested && !breakDone)
                    {
                        placedBall = cueBall;
                        // A controller id of -1 selects the interactive states 8 and 9. Any other
                        // id selects the automatic states 43 and 44.
                        nextScreen = controllers[currentPlayer] == -1 ? 8 : 43;
                        cueInHand = true;
                    }
                    if (cueInHand && !cuePlaced)
                    {
                        resetAim();
                        placedBall = cueBall;
                        nextScreen = controllers[currentPlayer] == -1 ? 8 : 43;
                        // State 43 is put on the stack by writing screenStack and sending its
                        // enter event directly. Its first update comes from the stack on a later
                        // frame.
                        if (nextScreen == 43)
                        {
                            screenDepth++;
                            screenStack[screenDepth] = 43;
                            onStateEvent(43, 0, false);
                            return;
                        }
                        // For interactive placement, bounds start at the fixed break spot before
                        // state 58 runs.
                        setVector(cueBall.bounds, 737280, -1966080);
                        pushScreen(58);
                        return;
                    }
                    // shotReady is set when states 17, 43 or 44 confirm a shot, and cleared when
                    // state 22 is left. It decides whether this turn aims (9 or 44) or strikes
                    // (18).
                    if (!shotReady)
                    {
                        collisionEnabled = false;
                        resetAim();
                        if (controllers[currentPlayer] == -1)
                        {
                            pushScreen(9);
                            return;
                        }
                        pushScreen(44);
                        return;
                    }
                    pushScreen(18);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                // Entering the turn hub clears cuePlaced, so a turn with cueInHand always goes
                // through placement again.
                cuePlaced = false;
                startGame();
                return;
            }
            if (event == 2)
            {
                hideWidgets();
                releaseAll();
                return;
            }
            return;
        case 6:
            finished = true;
            menuFlagSet = true;
            hideWidgets();
            setRootScreen(41);
            return;
        case 7:
            if (event == 1)
            {
                if (isTop && ((keyState & ~previousKeys) != 0 || timerExpired()))
                {
                    // The demo ends with the end screen.
                    idleStart = 60001L;
                    switch (scoreBase)
                    {
                    case 0:
                        {
                            endWidget.pop();
                            menuId = 3080204;
                            pushScreen(28);
                            return;
                        }
                    default:
                        break;
                    }
                }
                return;
            }
            if (event == 0)
            {
                setNeedsRepaint(true);
                updateHud(-1, 3211270);
                stopAllAudio();
                queueSound(2, true, 1);
                showWin();
                if (avatars[playerSlots[1]] != null)
                {
                    avatars[playerSlots[1]].local = true;
                }
                return;
            }
            if (event == 2)
            {
                hideWidgets();
                updateFrame();
                return;
            }
            return;
        case 8:
            inGame = true;
            if (event == 1)
            {
                // Bit 3 of frameIndex changes every 8 frames, so the hint shows for 8 frames and
                // hides for 8.
                if ((frameIndex & 8) != 0)
                {
                    placementHint.push();
                }
                else
                {
                    placementHint.pop();
                }
                if (aimLocked)
                {
                    aimLocked = false;
                    cueBall.sprite.local = false;
                    ghostBall.sprite.local = false;
                }
                if (!isMessageQueueEmpty())
                {
                    placementHint.pop();
                    pushScreen(40);
                    return;
                }
                updateScreen();
                fadeColor();
                // Holding the fast key raises moveStep by 4096 a frame from 16384 to the 65536 cap
                // in 12 frames. Releasing it resets the rate to 16384 at once.
                moveStep = handleMovement() ? Math.min(moveStep + 4096, 65536) : 16384;
                cueBall.update();
                ghostBall.update();
                if (isTop)
                {
                    if ((keyState & ~previousKeys & 0x8000) != 0 || pausedFlag)
                    {
                        aimLocked = true;
                        cueBall.sprite.local = true;
                        ghostBall.sprite.local = true;
                        placementHint.pop();
                        pushScreen(26);
                        return;
                    }
                    // Placement is accepted only where the cue ball overlaps no other ball.
                    // Otherwise the key press is ignored and placement continues.
                    if ((keyState & ~previousKeys & 0x200020) != 0 && !Physics.isOverlapping(cueBall))
                    {
                        ghostBall.sprite.playAnim(0);
                        playSoundClip(10, false, 1);
                        cuePlaced = true;
                        guideDirty = true;
                        popScreen();
                        return;
                    }
                    // This test reads the raw keyState, so the 0x200 bit opens state 42 even when it
                    // is set in previousKeys.
                    if (gameMode == 0 && (keyState & 0x200) != 0)
                    {
                        placementHint.pop();
                        pushScreen(42);
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                resetScreen();
                placementHint = allocNamedSprite(wrapText(lookupString(3211264), 91));
                placementHint.setupAnim(39, 45 + baseX, 140 + baseY, -99, -99, 1, 8, 2, false);
                return;
            }
            if (event == 2)
            {
                releaseSprite(placementHint);
                cueBall.sprite.setLayer(1);
                cueStick.update();
                if (placementRequested)
                {
                    placementRequested = false;
                    setNeedsRepaint(true);
                    cueStick.sprite.push();
                }
                // State 58 pops as soon as ghostBall.potted is true, so leaving placement sets
                // it to end any pending move.
                ghostBall.potted = true;
                cuePlaced = true;
                return;
            }
            return;
        case 9:
            if (event == 1)
            {
                // The state below (normally 4) gets an update with isTop false, which only
                // refreshes the screen, before aiming input is read.
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (isTop)
                {
                    if (resumeAiming)
                    {
                        guideDirty = true;
                        resumeAiming = false;
                        cueStick.sprite.local = false;
                    }
                    if (!isMessageQueueEmpty())
                    {
                        resumeAiming = true;
                        cueBall.sprite.local = true;
                        pushScreen(40);
                        return;
                    }
                    if (viewedPlayer != currentPlayer)
                    {
                        resumeAiming = true;
                        cueBall.sprite.local = true;
                        viewedPlayer = currentPlayer;
                        pushScreen(65);
                        return;
                    }
                    if (placementRequested && cueInHand)
                    {
                        cueBall.bounds[0] = cueBall.x;
                        cueBall.bounds[1] = cueBall.y;
                        placedBall = cueBall;
                        resumeAiming = true;
                        pushScreen(58);
                        return;
                    }
                    // Confirming replaces the aim state with charging (17). When 17 pops, control
                    // returns to the state below, not to aiming.
                    if ((keyState & ~previousKeys & 0x200020) != 0)
                    {
                        replaceScreen(17);
                        return;
                    }
                    if ((keyState & ~previousKeys & 0x8000) != 0 || pausedFlag)
                    {
                        if (statusWidget != null)
                        {
                            statusWidget.pop();
                        }
                        resumeAiming = true;
                        cueBall.sprite.local = true;
                        pushScreen(26);
                        return;
                    }
                    // The back key with the cue in hand only sets placementRequested. The check above
                    // acts on it on the next top update.
                    if ((keyState & ~previousKeys & 0x4000) != 0 && cueInHand)
                    {
                        placementRequested = true;
                    }
                    if (gameMode == 0 && (keyState & 0x200) != 0)
                    {
                        resumeAiming = true;
                        pushScreen(42);
                        return;
                    }
                }
                if (cueInHand && !isSlotActive(0))
                {
                    updateHud(3211272, 3211271);
                }
                aimMoved = false;
                // Fine rotation uses aimStep, the 0x400 bit turns by a fixed 2097152, and bits 2
                // and 8 cycle the target one step either way. Only the first matching branch
                // applies each frame.
                if (isKeyActive(1310992))
                {
                    aimMoved = true;
                    rotateAim(aimStep);
                }
                else if (isKeyActive(655428))
                {
                    aimMoved = true;
                    rotateAim(-aimStep);
                }
                else if ((keyState & ~previousKeys & 0x400) != 0)
                {
                    aimMoved = true;
                    rotateAim(2097152);
                }
                else
                {
                    if ((keyState & ~previousKeys & 2) != 0)
                    {
                        aimMoved = true;
                        cycleTarget(1);
                    }
                    else if ((keyState & ~previousKeys & 8) != 0)
                    {
                        aimMoved = true;
                        cycleTarget(-1);
                    }
                }
                if (aimMoved)
                {
                    aimPreview.mode = 0;
                    guideDirty = true;
                    // While any aim input is held, aimStep grows 4096, 12288, 20480, and so on,
                    // reaching the 98304 cap on the twelfth moving frame. It drops back to 4096 on
                    // the first frame without movement.
                    aimStep = Math.min(aimStep + 8192, 98304);
                    cueStick.update();
                }
                else
                {
                    aimStep = 4096;
                }
                if (breakDone && gameMode == 0 && onlyBallLeft != 0)
                {
                    // The hint icon is created once and kept. For a human player it blinks on
                    // alternate frames; otherwise it is only marked and never added here.
                    if (statusWidget == null)
                    {
                        statusWidget = new Actor();
                        statusWidget.setupAnim(89, 0, 0, -99, -99, -99, 1, 0, true);
                    }
                    statusWidget.frame = onlyBallLeft;
                    if (controllers[currentPlayer] == -1)
                    {
                        // Blink the hint for a human player
                        if ((frameIndex & 1) == 0)
                        {
                            statusWidget.push();
                        }
                        else
                        {
                            statusWidget.pop();
                        }
                    }
                    statusWidget.marked = true;
                }
                return;
            }
            if (event == 0)
            {
                guideDirty = true;
                resumeAiming = false;
                int leftKey;
                if (!cueInHand && scoreBase == 0)
                {
                    leftKey = -1;
                }
                else
                {
                    leftKey = 3211272;
                }
                updateHud(leftKey, 3211271);
                resetAim();
                setSpriteFlags(true, true, true, false);
                powerBars[0].pop();
                powerBars[1].pop();
                cueStick.sprite.push();
                cueStick.update();
                aimPreview.mode = 0;
                aimPreview.push();
                cueBall.sprite.local = false;
                sortActorsByAngle();
                setNeedsRepaint(true);
                return;
            }
            if (event == 2)
            {
                resumeAiming = false;
                if (statusWidget != null && statusWidget.inSlot())
                {
                    statusWidget.pop();
                }
                aimPreview.pop();
                cueBall.sprite.local = true;
                cueStick.sprite.mode = 1;
                setNeedsRepaint(true);
                return;
            }
            return;
        case 16:
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                cueStick.update();
                if (isTop)
                {
                    if ((keyState & ~previousKeys & 0x200020) != 0)
                    {
                        replaceScreen(17);
                        return;
                    }
                    if ((keyState & ~previousKeys & 0x8000) != 0 || pausedFlag)
                    {
                        pushScreen(26);
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                powerLevel = 0;
                cueBall.sprite.marked = true;
                setNeedsRepaint(true);
                keyRepeat = false;
                return;
            }
            return;
        case 17:
            inGame = true;
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (resumeCharge)
                {
                    updateHud(3211273, 3211271);
                    resumeCharge = false;
                    powerBars[currentPlayer].push();
                    cueStick.sprite.local = false;
                }
                if (isTop)
                {
                    if ((keyState & ~previousKeys & 0x8000) != 0 || pausedFlag)
                    {
                        resumeCharge = true;
                        powerBars[currentPlayer].pop();
                        cueStick.sprite.local = true;
                        pushScreen(26);
                        return;
                    }
                    if ((keyState & ~previousKeys & 0x200020) != 0)
                    {
                        shotReady = true;
                        popScreen();
                        return;
                    }
                    // Backing out zeroes the power and pops without setting shotReady. The turn
                    // hub then pushes aiming again.
                    if ((keyState & ~previousKeys & 0x4000) != 0)
                    {
                        powerLevel = 0;
                        cueStick.update();
                        needsRepaint = true;
                        popScreen();
                        return;
                    }
                }
                cueStick.update();
                updatePower();
                // aimStrength copies powerLevel every frame, so the strength at the moment of
                // confirming survives the powerLevel reset in state 19.
                aimStrength = powerLevel;
                keyRepeat = false;
                return;
            }
            if (event == 0)
            {
                resumeCharge = false;
                updateHud(3211273, 3211271);
                powerBars[currentPlayer].local = false;
                powerBars[currentPlayer].push();
                cueStick.sprite.mode = 5;
                powerRising = true;
                powerLevel = 0;
                cueStick.update();
                setNeedsRepaint(true);
                return;
            }
            if (event == 2)
            {
                cueStick.sprite.mode = 1;
                keyRepeat = true;
                return;
            }
            return;
        case 18:
            inGame = true;
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (resumeStrike)
                {
                    resumeStrike = false;
                    powerBars[currentPlayer].local = false;
                }
                cueStick.update();
                if (cueDistance == 40960)
                {
                    cueStick.sprite.mode = 9;
                }
                else if (cueDistance > backswing)
                {
                    cueStick.sprite.mode = 8;
                }
                if (isTop)
                {
                    if ((keyState & ~previousKeys & 0x8000) != 0 || pausedFlag)
                    {
                        resumeStrike = true;
                        powerBars[currentPlayer].local = true;
                        pushScreen(26);
                        return;
                    }
                    // On the break, the swap to 19 waits until recordedFrames reaches 3, unless
                    // rounds is -1. Until then, each frame either records the next frame or makes
                    // two sweep passes that reduce stepBudget.
                    if (rounds != -1 && !breakDone && recordedFrames != 3)
                    {
                        if (stepBudget <= 0)
                        {
                            if (recordedFrames < 3)
                            {
                                if (recordedFrames == 0)
                                {
                                    initPositions();
                                }
                                recordPositions();
                            }
                            stepBudget = 50;
                            return;
                        }
                        for (int pass = 0; pass < 2; pass++)
                        {
                            stepBudget = Physics.sweep(Physics.bodies, stepBudget, true);
                            if (stepBudget < 0)
                            {
                                return;
                            }
                        }
                    }
                    else if (cueDistance > backswing)
                    {
                        // collisionCount is saved here and restored in state 20, after the
                        // replayed frames have changed it.
                        savedCollisionCount = collisionCount;
                        replaceScreen(19);
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                beginStrike();
                return;
            }
            if (event == 2)
            {
                return;
            }
            return;
        case 19:
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (resumeImpact)
                {
                    cueStick.sprite.mode = 4;
                    powerBars[currentPlayer].local = false;
                    resumeImpact = false;
                }
                cueStick.update();
                if (isTop)
                {
                    if ((keyState & ~previousKeys & 0x8000) != 0 || pausedFlag)
                    {
                        resumeImpact = true;
                        cueStick.sprite.mode = 0;
                        powerBars[currentPlayer].local = true;
                        pushScreen(26);
                        return;
                    }
                    // The impact is played once cueDistance falls to 40960 or below. The break goes
                    // on to its replay (20); later shots go straight to rolling (21).
                    if (cueDistance <= 40960)
                    {
                        playSoundClip(14, true, 1);
                        if (!breakDone)
                        {
                            replaceScreen(20);
                            return;
                        }
                        replaceScreen(21);
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                powerBars[currentPlayer].local = false;
                // A aimStrength of 13108 or more marks a strong shot. The mark is cleared when this
                // state is left.
                if (aimStrength >= 13108)
                {
                    strongShot = true;
                }
                resumeImpact = false;
                cueStick.sprite.mode = 4;
                updateHud(-1, 3211271);
                return;
            }
            if (event == 2)
            {
                powerLevel = 0;
                cueStick.sprite.mode = 10;
                aimPreview.pop();
                aimPreview.local = false;
                slideSpeed = 750;
                needsRepaint = true;
                nameLabels[0].local = true;
                nameLabels[0].marked = true;
                groupBalls[0].marked = true;
                groupBalls[1].local = true;
                nameLabels[1].local = true;
                nameLabels[1].marked = true;
                groupBalls[1].marked = true;
                strongShot = false;
                return;
            }
            return;
        case 20:
            inGame = true;
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (isTop)
                {
                    if (rounds != -1 && !breakDone)
                    {
                        // Each frame with rounds left advances the physics by 50 and counts one
                        // round down. The replay starts only once rounds reaches 0.
                        if (rounds > 0)
                        {
                            Physics.simulate(50);
                            cueStick.update();
                            rounds--;
                            return;
                        }
                        if (replayedFrames < recordedFrames)
                        {
                            if (replayedFrames == 0)
                            {
                                // The first replayed frame snapshots all 32 ball-state entries
                                // into lastPositions and restarts the 600 ms timer checked in
                                // state 21.
                                System.arraycopy(startPositions, 0, lastPositions, 0, 32);
                                if (collisionCount > 0)
                                {
                                    playSoundClip(1, true, 1);
                                }
                                lastTickTime = startTime;
                                collisionEnabled = false;
                            }
                            applyPositions();
                            return;
                        }
                        // Every node on the Physics init list is simulated with its own phase, and
                        // every ball not potted is then redrawn, before rolling starts.
                        Physics initNode = Physics.headNode;
                        while (true)
                        {
                            Physics ball = initNode;
                            if (initNode == null)
                            {
                                break;
                            }
                            ball.advance(ball.phase);
                            initNode = ball.nextInit;
                        }
                        Physics listNode = firstBody;
                        while (true)
                        {
                            Physics ball = listNode;
                            if (listNode == null)
                            {
                                break;
                            }
                            if (!ball.potted)
                            {
                                ball.update();
                            }
                            listNode = ball.next;
                        }
                        collisionCount = savedCollisionCount;
                        replaceScreen(21);
                        return;
                    }
                    replaceScreen(21);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                updateHud(-1, 3211271);
                ballsRolling = true;
                collisionEnabled = true;
                aimActor(cueBall, false);
                replayedFrames = 0;
                setSpriteFlags(false, true, false, false);
                return;
            }
            if (event == 2)
            {
                ballsRolling = false;
                return;
            }
            return;
        case 21:
            inGame = true;
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (resumeRolling)
                {
                    resumeRolling = false;
                    // On resuming from pause, only balls still on the table are unfrozen.
                    for (int index = 0; index < 16; index++)
                    {
                        if (!actorSlots[index].potted)
                        {
                            actorSlots[index].sprite.local = false;
                        }
                    }
                    powerBars[currentPlayer].push();
                    setNeedsRepaint(true);
                    clipToTable = true;
                }
                if (cueStick.sprite.mode == 11)
                {
                    cueStick.sprite.mode = 0;
                    cueStick.sprite.pop();
                }
                else if (cueStick.sprite.mode != 0)
                {
                    cueStick.update();
                }
                if (!collisionEnabled && lastTickTime + 600L <= startTime)
                {
                    collisionEnabled = true;
                }
                // movingCount is cleared before each simulate call. A count still at 0 afterwards
                // ends the shot.
                Physics.movingCount = 0;
                // Once the break is done every step is 66. The break steps by the frame time,
                // capped at 132 so one long frame cannot jump the balls too far.
                Physics.simulate(breakDone ? 66 : Math.min(132, elapsed));
                // Check one ball per frame for leaving the table
                int slot = frameIndex & 0xf;
                Physics ball;
                if (((ball = actorSlots[slot]).x + 40960 < 16384 || ball.x - 40960 > 1458176 || -ball.y + 40960 < 0
                        || -ball.y - 40960 > 2605056) && !ball.outOfPlay)
                {
                    ball.outOfPlay = true;
                    ball.sprite.pop();
                }
                if (isTop)
                {
                    if ((keyState & ~previousKeys & 0x8000) != 0 || pausedFlag)
                    {
                        resumeRolling = true;
                        setSpriteFlags(true, true, false, false);
                        powerBars[currentPlayer].pop();
                        clipToTable = false;
                        pushScreen(26);
                        return;
                    }
                    if (Physics.movingCount == 0)
                    {
                        setSpriteFlags(true, true, true, false);
                        judgeShot();
                        replaceScreen(22);
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                drawX = 0;
                clipRect[0] = 128;
                clipRect[1] = 160;
                clipRect[2] = 0;
                clipRect[3] = 0;
                resumeRolling = false;
                updateHud(-1, 3211271);
                ballsRolling = true;
                if (breakDone)
                {
                    collisionEnabled = true;
                }
                Physics.reset();
                foulFlag = false;
                if (breakDone)
                {
                    needsRepaint = true;
                    clipToTable = false;
                    collisionCount = 0;
                    shotFlags = 0;
                    aimActor(cueBall, false);
                    setSpriteFlags(false, true, false, false);
                }
                // The cue-in-hand state is cleared at the start of every roll.
                cueInHand = false;
                return;
            }
            if (event == 2)
            {
                drawX = 0;
                ballsRolling = false;
                clipToTable = false;
                cueStick.sprite.mode = 0;
                cueStick.sprite.pop();
                return;
            }
            return;
        case 22:
            inGame = true;
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                if (isTop)
                {
                    if (!dialogDismissed)
                    {
                        // After a shot, the result banner (55) comes first, then queued messages,
                        // the view slide, and notices. The state pops only when the message queue
                        // is empty.
                        if (messagePending && scoreBase == 0 && autoSelect)
                        {
                            pushScreen(55);
                            return;
                        }
                        if (!isMessageQueueEmpty())
                        {
                            pushScreen(40);
                            return;
                        }
                        if (viewedPlayer != currentPlayer)
                        {
                            viewedPlayer = currentPlayer;
                            pushScreen(65);
                            return;
                        }
                        // ballMasks holds four ints per player, at index currentPlayer * 4. The
                        // notice is shown once, because onBlackNotice for that player is cleared
                        // here.
                        if (onBlackNotice[currentPlayer] && (ballMasks[(currentPlayer << 2) + 0] & 0x100) != 0)
                        {
                            onBlackNotice[currentPlayer] = false;
                            queueMessageCode(3014665, 0);
                        }
                        if (matchResult != 0)
                        {
                            // A decided match shows the win or lose screen, which then ends
                            // the demo.
                            pushScreen(endScreen);
                            return;
                        }
                        if (isMessageQueueEmpty())
                        {
                            popScreen();
                            return;
                        }
                    }
                    else
                    {
                        if ((keyState & ~previousKeys & 0x4000) != 0)
                        {
                            tryStart(11);
                            dialogDismissed = false;
                            pushScreen(28);
                            return;
                        }
                        if (gameMode == 0 && (keyState & 0x200) != 0)
                        {
                            pushScreen(42);
                            return;
                        }
                    }
                }
                return;
            }
            if (event == 0)
            {
                applyShotResult();
                // The badge switches to frame 8 only when the player's first mask word is exactly
                // 256, not merely when it contains that bit.
                if (gameMode == 0 && ballMasks[(currentPlayer << 2) + 0] == 256 && groupBalls[currentPlayer].frame != 8)
                {
                    groupBalls[currentPlayer].frame = 8;
                }
                setNeedsRepaint(true);
                return;
            }
            if (event == 2)
            {
                // cueDistance goes back to its initial 131072, and shotReady is cleared so the next
                // turn starts with aiming.
                cueDistance = 131072;
                shotReady = false;
                advanceTurn();
                return;
            }
            return;
        case 26:
            if (event == 1)
            {
                if (pauseMenuClosed)
                {
                    openMenu(1);
                    updateHud(3211266, 3211267);
                    setNeedsRepaint(true);
                    backgroundRedrawn = true;
                }
                // listWidgets[1] shows frame 2 while it is the selection and frame 3 otherwise.
                moveSelection(false, false);
                if (selectedIndex == 1)
                {
                    listWidgets[selectedIndex].frame = 2;
                }
                else
                {
                    listWidgets[1].frame = 3;
                }
                if (isTop)
                {
                    if ((keyState & ~previousKeys & 0x4000) != 0)
                    {
                        popScreen();
                        return;
                    }
                    // Pause menu choices: 0 resumes, 2 opens options (29), 3 quits through state
                    // 41, and 4 asks for confirmation with dialog 3080205.
                    if ((keyState & ~previousKeys & 0x208020) != 0)
                    {
                        if (selectedIndex == 0)
                        {
                            popScreen();
                            return;
                        }
                        if (selectedIndex == 2)
                        {
                            closeItems();
                            pushScreen(29);
                            return;
                        }
                        if (selectedIndex == 3)
                        {
                            closeItems();
                            menuId = 3080203;
                            if (!menuFlagSet)
                            {
                                finished = true;
                                menuFlagSet = true;
                            }
                            hideWidgets();
                            setRootScreen(41);
                            return;
                        }
                        if (selectedIndex == 4)
                        {
                            closeItems();
                            menuId = 3080205;
                            pushScreen(28);
                            return;
                        }
                    }
                }
                return;
            }
            if (event == 0)
            {
                // Redrawing is switched off while the pause menu is open. Leaving the menu
                // switches it back on.
                frameReady = false;
                cueStick.sprite.local = true;
                aimPreview.local = true;
                cueBall.sprite.local = true;
                updateScreen();
                backgroundRedrawn = true;
                openMenu(1);
                updateHud(3211266, 3211267);
                return;
            }
            if (event == 2)
            {
                cueStick.sprite.local = false;
                aimPreview.local = false;
                cueBall.sprite.local = false;
                releaseResource(16);
                releaseSlot(-1);
                updateHud(-1, 3211271);
                if (!pauseMenuClosed)
                {
                    closeItems();
                }
                needsRepaint = true;
                if (aimLocked)
                {
                    cueBall.sprite.local = false;
                    ghostBall.sprite.local = false;
                }
                // The stack entry below the menu decides what is restored. Under rolling (21), the
                // aim line and stick are removed again; under the result banner (55), its banner
                // and avatar are unfrozen.
                if (screenStack[screenDepth - 1] == 21)
                {
                    aimPreview.pop();
                    cueStick.sprite.pop();
                    setSpriteFlags(false, true, false, false);
                }
                if (hoverSprite.inSlot())
                {
                    cueBall.sprite.local = true;
                    cueStick.sprite.local = true;
                    hoverSprite.marked = true;
                }
                if (screenStack[screenDepth - 1] == 55)
                {
                    selectedWidget.local = false;
                    avatars[playerSlots[viewedPlayer]].local = false;
                    initDynamicMenu();
                }
                setNeedsRepaint(true);
                pausedFlag = false;
                frameReady = true;
                return;
            }
            return;
        case 28:
            if (event == 1)
            {
                updateMenu();
                if (isTop)
                {
                    // Dialog ids: 3080202 and 3080204 restart the game in mode 0, 3080203 quits
                    // with finished true, and 3080205 quits with finished false. The finished
                    // value is written only when menuFlagSet is still false.
                    if (selectedIndex == 0 && (keyState & ~previousKeys & 0x208020) != 0)
                    {
                        switch (menuId)
                        {
                        case 3080202:
                        case 3080204:
                            {
                                stopAllAudio();
                                setSpriteFlags(true, true, false, false);
                                powerLevel = 0;
                                aimStrength = 0;
                                resetCircles();
                                cueDistance = 131072;
                                shotReady = false;
                                skipFrameWait = false;
                                resumeImpact = false;
                                ghostBall.sprite.local = false;
                                powerBars[0].local = false;
                                powerBars[1].local = false;
                                powerBars[0].pop();
                                powerBars[1].pop();
                                switch (scoreBase)
                                {
                                case 0:
                                    currentPlayer = 0;
                                    setupMatch();
                                    setRootScreen(4);
                                    return;
                                default:
                                    break;
                                }
                                break;
                            }
                        case 3080203:
                            if (!menuFlagSet)
                            {
                                finished = true;
                                menuFlagSet = true;
                            }
                            hideWidgets();
                            setRootScreen(41);
                            return;
                        case 3080205:
                            if (!menuFlagSet)
                            {
                                finished = false;
                                menuFlagSet = true;
                            }
                            hideWidgets();
                            setRootScreen(41);
                            return;
                        default:
                            break;
                        }
                    }
                    // For the second choice, 3080202 and 3080204 return to the title (37), while
                    // 3080203 and 3080205 only close the dialog.
                    if (selectedIndex == 1 && (keyState & ~previousKeys & 0x208020) != 0)
                    {
                        switch (menuId)
                        {
                        case 3080202:
                            hideWidgets();
                            releaseAll();
                            setNeedsRepaint(true);
                            setRootScreen(37);
                            return;
                        case 3080203:
                            popScreen();
                            return;
                        case 3080204:
                            stopAllAudio();
                            hideWidgets();
                            tryPlay(0);
                            setRootScreen(37);
                            return;
                        case 3080205:
                            popScreen();
                            return;
                        default:
                            break;
                        }
                    }
                    // The third choice sets dialogDismissed and pops. State 22 then waits for the back
                    // key or the 0x200 bit instead of ending the turn.
                    if (selectedIndex == 2 && (keyState & ~previousKeys & 0x208020) != 0)
                    {
                        updateHud(3211266, -1);
                        dialogDismissed = true;
                        setNeedsRepaint(true);
                        popScreen();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                frameReady = true;
                openMenu(0);
                bannerWidget.marked = true;
                initSprites();
                updateHud(-1, 3211267);
                setNeedsRepaint(true);
                return;
            }
            if (event == 2)
            {
                for (int index = 0; index < itemTotal; index++)
                {
                    answerLabels[index].pop();
                }
                if (listWidgets[0] != null)
                {
                    closeItems();
                    arrowWidget.pop();
                }
                if (pausedFlag)
                {
                    pausedFlag = false;
                }
                return;
            }
            return;
        case 29:
            if (event == 1)
            {
                moveSelection(false, false);
                if (isTop)
                {
                    if ((keyState & ~previousKeys & 0x208020) != 0)
                    {
                        replaceScreen(70);
                        return;
                    }
                    if ((keyState & ~previousKeys & 0x4000) != 0)
                    {
                        popScreen();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                setNeedsRepaint(true);
                openMenu(4);
                updateHud(3211266, 3211267);
                arrowWidget.push();
                return;
            }
            if (event == 2)
            {
                closeItems();
                arrowWidget.pop();
                return;
            }
            return;
        case 37:
            if (event == 1)
            {
                updateMenuScroll();
                // The title acts on a choice only once pathLength reaches 5. The chosen index is
                // kept in titleEntry, which state 70 reads.
                if (isTop && pathLength == 5)
                {
                    fadeActive = true;
                    clipEnabled = false;
                    for (int index = 0; index < itemCount; index++)
                    {
                        listWidgets[index].pop();
                    }
                    cursorWidget.pop();
                    leftArrow.pop();
                    leftWidget.pop();
                    clipRect[0] = 0;
                    clipRect[1] = 0;
                    clipRect[2] = 128;
                    clipRect[3] = 160;
                    titleEntry = selectedIndex;
                    switch (selectedIndex)
                    {
                    case 0:
                        playSoundClip(11, true, 1);
                        setupMatch();
                        planRow = 1;
                        replaceScreen(2);
                        return;
                    case 7:
                        closeItems();
                        textKind = 2;
                        shakeFlag = false;
                        pushScreen(66);
                        return;
                    default:
                        break;
                    }
                }
                return;
            }
            if (event == 0)
            {
                aimLocked = false;
                frameReady = false;
                updateHud(-1, 3211267);
                keyRead = keyWrite;
                // Entering the title clears the key state, the previous keys and the hold timer.
                keyState = 0;
                previousKeys = 0;
                holdTimer = 0;
                keyState ^= keyState;
                keyState &= ~0x208020;
                currentPlayer = 0;
                Actor.loadShadeTable(playerShades[currentPlayer]);
                fadeActive = true;
                initLeftMenu();
                initTitle();
                cursorWidget.push();
                leftArrow.setPos(64, clipRect[1] - -2);
                leftArrow.push();
                leftWidget.setPos(64, clipRect[1] + clipRect[3]);
                leftWidget.push();
                setVector(aimDirection, 16384, 0);
                if (cueBall != null)
                {
                    cueBall.sprite.pop();
                }
                // Each record is 4 bytes, so colorIndex is shifted left by 2 to get its byte
                // offset.
                buildBackground(readInt(tableColors, colorIndex << 2));
                hasFocus = true;
                setNeedsRepaint(true);
                return;
            }
            if (event == 2)
            {
                cursorWidget.pop();
                // cursorWidget and titleWidget are set to null here. Entering state 37 calls
                // initLeftMenu before they are used again.
                cursorWidget = null;
                titleWidget.pop();
                titleWidget = null;
                if (!titleMenuClosed)
                {
                    closeItems();
                }
                hasFocus = false;
                fadeActive = false;
                leftArrow.pop();
                leftWidget.pop();
                setNeedsRepaint(true);
                return;
            }
            return;
        case 40:
            if (event == 1)
            {
                if (isTop)
                {
                    // Message codes 1 and 2 first slide the view to player 1 or player 0. The
                    // dialog text is built on the first top update after that, not on entry.
                    if (messageCodes[msgIndex] == 1 && viewedPlayer != 1)
                    {
                        viewedPlayer = 1;
                        pushScreen(65);
                        return;
                    }
                    if (messageCodes[msgIndex] == 2 && viewedPlayer != 0)
                    {
                        viewedPlayer = 0;
                        pushScreen(65);
                        return;
                    }
                    if (slideDone)
                    {
                        slideDone = false;
                        setupDialog(messageText[msgIndex]);
                        layoutPanel();
                    }
                    if ((keyState & ~previousKeys & 0x20004) != 0)
                    {
                        scrollBack();
                        messageSprite.marked = true;
                        cornerWidget.marked = true;
                        return;
                    }
                    if ((keyState & ~previousKeys) != 0)
                    {
                        messageSprite.marked = true;
                        cornerWidget.marked = true;
                        // Each key press scrolls one step. The box closes once messageSprite.id + 3
                        // reaches messageLineCount; for example, with 5 lines it closes when
                        // messageSprite.id is 2.
                        if (messageSprite.id + 3 >= messageLineCount)
                        {
                            setNeedsRepaint(true);
                            popScreen();
                            return;
                        }
                        scrollForward();
                    }
                }
                return;
            }
            if (event == 0)
            {
                setSpriteFlags(true, true, false, false);
                slideDone = true;
                msgIndex = dequeueMessage();
                // The stick and aim line are frozen only if the stick is on screen. They are
                // marked for redraw only when the pause overlay is not shown.
                if (cueStick.sprite.inSlot())
                {
                    cueStick.sprite.local = true;
                    aimPreview.local = true;
                    if (!hoverSprite.inSlot())
                    {
                        cueStick.sprite.marked = true;
                        aimPreview.marked = true;
                    }
                }
                updateHud(-1, 3211270);
                return;
            }
            if (event == 2)
            {
                msgIndex = -1;
                releaseButtons();
                if (cueStick != null && !hoverSprite.inSlot())
                {
                    cueStick.sprite.local = false;
                    aimPreview.local = false;
                }
                pausedFlag = false;
                return;
            }
            return;
        case 41:
            if (event == 1)
            {
                if (isTop)
                {
                    // The top state gets its leave event, and -1 is stored at the top of the
                    // stack. The enter event for -1 falls to the default case and does nothing;
                    // run() then ends and hands finished to GameMidlet.shutdown.
                    onStateEvent(screenStack[screenDepth], 2, false);
                    screenStack[screenDepth] = -1;
                    onStateEvent(-1, 0, false);
                    stopRequested = true;
                    return;
                }
                return;
            }
            if (event == 0)
            {
                return;
            }
            if (event == 2)
            {
                overlayOpen = false;
                return;
            }
            return;
        case 42:
            if (event == 1)
            {
                updateScreen();
                if (isTop)
                {
                    // While the 0x200 bit is held, the pause is extended 1000 ms past the current
                    // time. The state pops on the first other key press.
                    if ((keyState & 0x200) != 0)
                    {
                        timerEnd = startTime + 1000L;
                        showLabels = true;
                        return;
                    }
                    if (!timerExpired())
                    {
                        showLabels = true;
                        return;
                    }
                    updateScreen();
                    popScreen();
                    return;
                }
                return;
            }
            if (event == 0)
            {
                setTimer(1000L);
                // Every ball after the cue ball in the Physics list is frozen on entry and
                // unfrozen on leave.
                releaseChain(cueBall.next);
                return;
            }
            if (event == 2)
            {
                updateFrame();
                setNeedsRepaint(true);
                retainChain(cueBall.next);
                return;
            }
            return;
        case 43:
            if (event == 1)
            {
                changeState(nextStates[instanceTag], 1, true);
                cueStick.update();
                if (nextStates[instanceTag] == -1 && bannerSprite.mode != 2)
                {
                    bannerSprite.playAnim(2);
                    setTimer(500L);
                }
                else if (bubbleStep > 3 && bannerSprite.mode == 0)
                {
                    bannerSprite.playAnim(1);
                    bannerSprite.instant = true;
                }
                updateScreen();
                // Automatic placement finishes only after the sub-state reaches -1 and a key is
                // pressed. An overlapping cue ball is nudged by 65536 and tried again on the next
                // frame.
                if (isTop && nextStates[instanceTag] == -1 && timerExpired())
                {
                    if (!Physics.isOverlapping(cueBall))
                    {
                        // The first accepted placement runs state 58 to move the ball between
                        // cueStart and the chosen spot. The next accepted pass sets
                        // shotReady and returns to the turn hub.
                        if (!cuePlaced)
                        {
                            cuePlaced = true;
                            nextScreen = -1;
                            setVector(cueBall.bounds, cueBall.x, cueBall.y);
                            cueBall.moveTo(cueStart[0], cueStart[1]);
                            pushScreen(58);
                            return;
                        }
                        ghostBall.sprite.playAnim(0);
                        playSoundClip(10, false, 1);
                        shotReady = true;
                        powerLevel = aimStrength;
                        popScreen();
                        return;
                    }
                    cueBall.shift(65536, 0);
                }
                return;
            }
            if (event == 0)
            {
                cueStick.sprite.mode = 0;
                updateHud(-1, 3211271);
                cueBall.potted = false;
                cueBall.outOfPlay = false;
                cueBall.velocity[0] = 0;
                cueBall.velocity[1] = 0;
                cueBall.sprite.playAnim(2);
                cueBall.state = 3;
                setVector(cueStart, cueBall.x, cueBall.y);
                int startY;
                if (breakDone)
                {
                    cueBall.x = 737280;
                    startY = -1966080;
                }
                else
                {
                    // aiSettings holds 14 ints per entry, and offsets 9 and 10 give the cue
                    // ball's x and y. For example, playerSlots[1] = 2 reads indices 37 and 38.
                    cueBall.x = aiSettings[playerSlots[1] * 14 + 9];
                    startY = aiSettings[playerSlots[1] * 14 + 10];
                }
                cueBall.y = startY;
                needsRepaint = true;
                instanceTag = 0;
                nextStates[0] = 0;
                changeState(0, 0, false);
                bannerSprite.setPos(baseX + 114, baseY + 96);
                bannerSprite.playAnim(0);
                bannerSprite.instant = false;
                bannerSprite.push();
                return;
            }
            if (event == 2)
            {
                cueStick.update();
                if (placementRequested)
                {
                    placementRequested = false;
                    setNeedsRepaint(true);
                }
                cueStick.sprite.push();
                ghostBall.potted = true;
                bannerSprite.pop();
                bubbleStep = 0;
                updateFrame();
                cuePlaced = true;
                return;
            }
            return;
        case 44:
            if (event == 1)
            {
                onStateEvent(screenStack[screenDepth - 1], 1, false);
                changeState(nextStates[instanceTag], 1, true);
                if (resumeCpuAim)
                {
                    resumeCpuAim = false;
                    bannerSprite.push();
                    cueStick.sprite.push();
                }
                cueStick.update();
                if (nextStates[instanceTag] == -1 && bannerSprite.mode != 2)
                {
                    bannerSprite.playAnim(2);
                    setTimer(500L);
                }
                else if (bubbleStep >= 3 && bannerSprite.mode == 0)
                {
                    bannerSprite.playAnim(1);
                    bannerSprite.instant = true;
                }
                if (isTop)
                {
                    // The pause key bit is ignored while pendingFlag is set, but pausedFlag pauses
                    // in any case.
                    if (!pendingFlag && (keyState & ~previousKeys & 0x8000) != 0 || pausedFlag)
                    {
                        resumeCpuAim = true;
                        bannerSprite.pop();
                        bubbleStep = 0;
                        cueStick.sprite.pop();
                        pushScreen(26);
                        return;
                    }
                    // A finished sub-state and a key press move the shot strength into powerLevel
                    // and return to the turn hub, which then pushes the strike.
                    if (nextStates[instanceTag] == -1 && timerExpired())
                    {
                        powerBars[currentPlayer].push();
                        shotReady = true;
                        powerLevel = aimStrength;
                        popScreen();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                pendingFlag = false;
                updateHud(-1, 3211271);
                resumeCpuAim = false;
                instanceTag = 0;
                nextStates[0] = 0;
                changeState(0, 0, false);
                cueStick.update();
                cueStick.sprite.push();
                aimPreview.pop();
                bannerSprite.setPos(baseX + 114, baseY + 96);
                bannerSprite.playAnim(0);
                bannerSprite.instant = false;
                bannerSprite.push();
                cueStick.sprite.local = true;
                cueStick.sprite.marked = true;
                return;
            }
            if (event == 2)
            {
                bannerSprite.pop();
                cueStick.sprite.local = false;
                setNeedsRepaint(true);
                bubbleStep = 0;
                updateFrame();
                return;
            }
            return;
        case 55:
            if (event == 1)
            {
                if (pausedFlag)
                {
                    selectedWidget.local = true;
                    avatars[playerSlots[viewedPlayer]].local = true;
                    for (int index = 0; index < messageLines.length; index++)
                    {
                        if (messageLines[index] != null)
                        {
                            releaseSprite(listWidgets[index]);
                        }
                    }
                    updateScreen();
                    pushScreen(26);
                    return;
                }
                if (selectedWidget != null)
                {
                    // The countdown runs only once the banner reaches its last frame. At 0 the
                    // banner switches to sequence 1 without looping, and the state pops when that
                    // sequence ends. Without a banner, only the countdown is checked.
                    if (selectedWidget.animEnded() && bannerTime > 0)
                    {
                        bannerTime -= elapsed;
                        if (bannerTime <= 0)
                        {
                            selectedWidget.playAnim(1);
                            selectedWidget.instant = false;
                        }
                    }
                }
                else
                {
                    bannerTime -= elapsed;
                }
                if (isTop)
                {
                    if (selectedWidget != null)
                    {
                        if (bannerTime <= 0 && selectedWidget.animEnded())
                        {
                            popScreen();
                            return;
                        }
                    }
                    else if (bannerTime <= 0)
                    {
                        popScreen();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                showResult();
                return;
            }
            if (event == 2)
            {
                if (selectedWidget != null)
                {
                    selectedWidget.pop();
                    selectedWidget = null;
                }
                messagePending = false;
                avatars[playerSlots[currentPlayer]].mode = 0;
                avatars[playerSlots[currentPlayer]].local = true;
                for (int index = 0; index < messageLines.length; index++)
                {
                    if (messageLines[index] != null)
                    {
                        listWidgets[index].pop();
                        releaseSprite(listWidgets[index]);
                        messageLines[index] = null;
                    }
                }
                setNeedsRepaint(true);
                return;
            }
            return;
        case 58:
            if (event == 1)
            {
                if (resumeAfterPause)
                {
                    resumeAfterPause = false;
                    cueBall.sprite.local = false;
                    ghostBall.sprite.local = false;
                    ghostBall.sprite.push();
                    if (restoreBanner)
                    {
                        restoreBanner = false;
                        if (controllers[currentPlayer] != -1)
                        {
                            bannerSprite.push();
                        }
                    }
                }
                updateScreen();
                placedBall.update();
                ghostBall.update();
                if (cueInHand && !breakDone)
                {
                    dialogOpen = true;
                    fadeColor();
                }
                if (isTop)
                {
                    if ((keyState & ~previousKeys & 0x8000) != 0 || pausedFlag)
                    {
                        resumeAfterPause = true;
                        cueBall.sprite.local = true;
                        ghostBall.sprite.local = true;
                        if (bannerSprite.inSlot())
                        {
                            restoreBanner = true;
                        }
                        bannerSprite.pop();
                        ghostBall.sprite.pop();
                        pausedFlag = false;
                        pushScreen(26);
                        return;
                    }
                    // State 58 ends when ghostBall.potted is set, or when glideDone is set and
                    // the ghost reaches sequence 1. In the second case, a nextScreen other than -1
                    // is pushed instead of popping.
                    if (ghostBall.potted)
                    {
                        popScreen();
                        return;
                    }
                    if (glideDone && ghostBall.sprite.mode == 1)
                    {
                        if (nextScreen != -1)
                        {
                            pushScreen(nextScreen);
                            return;
                        }
                        popScreen();
                        return;
                    }
                    if (ghostBall.sprite.mode == 1)
                    {
                        placedBall.sprite.push();
                    }
                }
                return;
            }
            if (event == 0)
            {
                glideDone = false;
                ghostBall.sprite.playAnim(0);
                // States 8 and 43 set ghostBall.potted to true when they leave, so it must be
                // cleared here or this state would pop at once.
                ghostBall.potted = false;
                ghostBall.sprite.push();
                ghostBall.sprite.local = false;
                cueBall.sprite.local = false;
                cueBall.sprite.marked = true;
                cueStick.sprite.pop();
                aimPreview.pop();
                needsRepaint = true;
                skipRender = true;
                return;
            }
            if (event == 2)
            {
                skipRender = false;
                placedBall.update();
                placedBall.sprite.local = true;
                placedBall.sprite.marked = true;
                ghostBall.sprite.pop();
                cueBall.sprite.local = true;
                cueBall.sprite.marked = true;
                if (!cueInHand)
                {
                    updateHud(3211272, -1);
                }
                // When returning to interactive aiming in mode 0, the aim line is shown again.
                if (screenStack[screenDepth - 1] == 9 && scoreBase == 0)
                {
                    aimPreview.mode = 0;
                    aimPreview.push();
                    cueBall.sprite.local = false;
                }
                setNeedsRepaint(true);
                return;
            }
            return;
        case 61:
            if (event == 1)
            {
                if (timerExpired() || (keyState & ~previousKeys) != 0)
                {
                    pressed = true;
                    if (scoreBase == 0)
                    {
                        endWidget.pop();
                    }
                }
                if (isTop && ((keyState & ~previousKeys) != 0 || pressed))
                {
                    // The demo ends with the end screen.
                    idleStart = 60001L;
                    menuId = 3080202;
                    pushScreen(28);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                updateHud(-1, 3211270);
                stopAllAudio();
                queueSound(3, true, 1);
                setNeedsRepaint(true);
                showLose();
                if (avatars[playerSlots[1]] != null)
                {
                    avatars[playerSlots[1]].local = true;
                }
                return;
            }
            if (event == 2)
            {
                hideWidgets();
                updateFrame();
                return;
            }
            return;
        case 65:
            // The stick is updated on every event sent to this state, including enter and leave.
            cueStick.update();
            if (event == 1)
            {
                int done = 0;
                // Slide the view towards the current player's side
                if (viewedPlayer == 0)
                {
                    baseX += 12;
                    if (baseX >= 37)
                    {
                        baseX = 37;
                        done = 1;
                    }
                }
                else
                {
                    baseX -= 12;
                    if (baseX <= 0)
                    {
                        baseX = 0;
                        done = 1;
                    }
                }
                Physics listNode = firstBody;
                while (true)
                {
                    Physics ball = listNode;
                    if (listNode == null)
                    {
                        break;
                    }
                    if (!ball.potted)
                    {
                        ball.update();
                    }
                    listNode = ball.next;
                }
                layoutWidgets();
                setNeedsRepaint(true);
                if (isTop && done != 0)
                {
                    popScreen();
                    return;
                }
                return;
            }
            return;
        case 66:
            if (event == 1)
            {
                int remaining = updateMenuItems();
                if (isTop)
                {
                    // The text closes with the confirm keys if shakeFlag is set, otherwise
                    // with the back key. It also closes once updateMenuItems returns 0.
                    if (shakeFlag && (keyState & ~previousKeys & 0x208020) != 0 || remaining == 0)
                    {
                        closeText();
                        return;
                    }
                    if (!shakeFlag && (keyState & ~previousKeys & 0x4000) != 0 || remaining == 0)
                    {
                        closeText();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                loadVersion();
                int leftKey;
                int rightKey;
                if (shakeFlag)
                {
                    leftKey = -1;
                    rightKey = 3211270;
                }
                else
                {
                    leftKey = 3211266;
                    rightKey = -1;
                }
                updateHud(leftKey, rightKey);
                backGraphics.setClip(0, 0, 128, 160);
                drawBackground(backGraphics);
                loadStringTable();
                if (vignette == null)
                {
                    vignette = new Actor();
                    vignette.kind = 78;
                    vignette.slot = 2;
                    vignette.local = false;
                }
                vignette.push();
                return;
            }
            if (event == 2)
            {
                for (int index = 0; index < creditRows; index++)
                {
                    releaseSprite(listWidgets[index]);
                }
                for (int index = 0; index < textLines; index++)
                {
                    stringTable[index] = null;
                }
                stringTable = null;
                titleText = null;
                setBank(shakeFlag ? 1 : 0);
                setBank(1);
                vignette.pop();
                return;
            }
            return;
        case 69:
            if (event == 1)
            {
                if (pageTotal > 1)
                {
                    if (pageIndex == pageTotal - 1)
                    {
                        leftWidget.pop();
                    }
                    if (pageIndex == 0)
                    {
                        leftArrow.pop();
                    }
                }
                if (isTop)
                {
                    // The next-page keys work only before the last page. The up arrow reappears on
                    // leaving the first page, and the down arrow on coming back to the
                    // second-to-last page.
                    if ((keyState & ~previousKeys & 0x180140) != 0 && pageIndex < pageTotal - 1)
                    {
                        pageIndex++;
                        setNeedsRepaint(true);
                        drawCentered(backGraphics, subtitleText, 64, 15, 0);
                        if (textKind == 2)
                        {
                            drawWrappedText(backGraphics, stringTable[pageIndex], 64, 30, 0);
                        }
                        else
                        {
                            drawText(backGraphics, stringTable[pageIndex], 5, 30, 0);
                        }
                        if (pageTotal > 1 && pageIndex == 1)
                        {
                            leftArrow.push();
                        }
                    }
                    if ((keyState & ~previousKeys & 0x60014) != 0 && pageIndex > 0)
                    {
                        pageIndex--;
                        setNeedsRepaint(true);
                        drawCentered(backGraphics, subtitleText, 64, 15, 0);
                        if (textKind == 2)
                        {
                            drawWrappedText(backGraphics, stringTable[pageIndex], 64, 30, 0);
                        }
                        else
                        {
                            drawText(backGraphics, stringTable[pageIndex], 5, 30, 0);
                        }
                        if (pageTotal > 1 && pageIndex == pageTotal - 2)
                        {
                            leftWidget.push();
                        }
                    }
                    if (shakeFlag && (keyState & ~previousKeys & 0x208020) != 0)
                    {
                        closeText();
                        return;
                    }
                    if (!shakeFlag && (keyState & ~previousKeys & 0x4000) != 0)
                    {
                        closeText();
                        return;
                    }
                }
                return;
            }
            if (event == 0)
            {
                loadVersion();
                setNeedsRepaint(true);
                int leftKey;
                int rightKey;
                if (shakeFlag)
                {
                    leftKey = -1;
                    rightKey = 3211270;
                }
                else
                {
                    leftKey = 3211266;
                    rightKey = -1;
                }
                updateHud(leftKey, rightKey);
                linesPerPage = 12;
                if (stringTable == null)
                {
                    // Split the wrapped text into pages at line breaks (124) and soft breaks (127)
                    String text;
                    textLines = countLines(text = wrapText(titleText, 108));
                    pageTotal = textLines % linesPerPage == 0 ? textLines / linesPerPage : textLines / linesPerPage + 1;
                    stringTable = new String[pageTotal += 15];
                    int pageStart = 0;
                    int breakPos = -1;
                    int linesOnPage = 0;
                    pageIndex = 0;
                    int lastBreak = 0;
                    String prefix = "";
                    int carriedChars = 0;
                    int carriedLines = 0;
                    int lastNewline = 0;
                    for (int line = 0; line < textLines; line++)
                    {
                        int newline = text.indexOf(124, breakPos + 1);
                        int softBreak = text.indexOf(127, breakPos + 1);
                        breakPos = newline != -1 && softBreak != -1 ? Math.min(newline, softBreak)
                                : Math.max(newline, softBreak);
                        linesOnPage++;
                        scanLine:
                        {
                            // When no break remains, the rest of the text becomes one final page:
                            // breakPos moves to the end and linesOnPage is forced to a full page
                            // so the flush below runs.
                            if (breakPos == -1)
                            {
                                breakPos = text.length();
                                linesOnPage = linesPerPage;
                            }
                            else if (breakPos - lastNewline == 1 && linesOnPage == 1)
                            {
                                // A break directly after the previous newline, as the first line
                                // of a page, is skipped, so a page never opens with an empty line.
                                // linesOnPage is reset to 0 after the labelled block.
                                break scanLine;
                            }
                            // Lines reached after a non-adjacent newline are counted in
                            // carriedChars and carriedLines. When the page fills, line and
                            // breakPos are rewound by those counts, so the page ends at the last
                            // newline and the carried lines are scanned again for the next page.
                            if (lastNewline < newline && newline - lastNewline != 1)
                            {
                                carriedChars += breakPos - lastBreak;
                                carriedLines++;
                            }
                            else
                            {
                                carriedChars = 0;
                                carriedLines = 0;
                            }
                            lastNewline = newline;
                            lastBreak = breakPos;
                            if (linesOnPage < linesPerPage)
                            {
                                continue;
                            }
                            line -= carriedLines;
                            breakPos -= carriedChars;
                            if (pageStart < breakPos)
                            {
                                // From the second page on, each page starts with prefix. prefix is
                                // taken from the previous page's text only when that page contains
                                // a 124 break.
                                stringTable[pageIndex++] = new StringBuffer().append(prefix).append(text.substring(pageStart, breakPos)).toString();
                                if (stringTable[pageIndex - 1].indexOf(124, 0) != -1)
                                {
                                    prefix = buildPattern(text.substring(pageStart, breakPos));
                                }
                            }
                            pageStart = breakPos + 1;
                        }
                        linesOnPage = 0;
                    }
                }
                // This test still uses the allocated count, so subtracting the 15 spare slots
                // gives the estimated page count. pageTotal is only replaced by the number of
                // pages actually written after this test.
                if (pageTotal - 15 > 1)
                {
                    leftWidget.setPos(64, 150);
                    leftArrow.setPos(64, 10);
                    leftArrow.layer = 7;
                    leftWidget.layer = 7;
                    leftWidget.push();
                }
                // pageIndex now equals the number of pages filled. pageTotal becomes that number
                // and is the limit the paging keys use.
                pageTotal = pageIndex;
                pageIndex = 0;
                drawCentered(backGraphics, subtitleText, 64, 15, 0);
                if (textKind == 2)
                {
                    drawWrappedText(backGraphics, stringTable[pageIndex], 64, 30, 0);
                    return;
                }
                drawText(backGraphics, stringTable[pageIndex], 5, 30, 0);
                return;
            }
            if (event == 2)
            {
                setSpriteFlags(true, true, false, false);
                if (cueStick != null)
                {
                    cueStick.sprite.local = true;
                }
                if (renderPending)
                {
                    renderPending = false;
                    bannerSprite.push();
                }
                setNeedsRepaint(true);
                stringTable = null;
                subtitleText = null;
                titleText = null;
                setBank(0);
                leftArrow.pop();
                leftWidget.pop();
                return;
            }
            return;
        case 70:
            if (event == 1)
            {
                if (isTop)
                {
                    // The paged text (69) opens only when text was loaded. Choice 1 reached from
                    // title entry 6 returns to options (29) instead.
                    if (titleText != null && (selectedIndex != 1 || titleEntry != 6))
                    {
                        shakeFlag = false;
                        textKind = 3;
                        if (bannerSprite != null && bannerSprite.inSlot())
                        {
                            renderPending = true;
                            bannerSprite.pop();
                        }
                        pushScreen(69);
                        return;
                    }
                    replaceScreen(29);
                    return;
                }
                return;
            }
            if (event == 0)
            {
                titleText = null;
                if (replayFlag)
                {
                    hoverSprite.pop();
                }
                if (titleEntry != 6)
                {
                    stopAll();
                    if (groupBalls[currentPlayer].inSlot())
                    {
                        groupBalls[currentPlayer].pop();
                    }
                }
                int textId;
                switch (selectedIndex)
                {
                case 0:
                    subtitleText = lookupString(3080214);
                    titleText = lookupString(3080218);
                    stopAll();
                    return;
                case 1:
                    if (titleEntry != 6)
                    {
                        stopAll();
                        // Each help topic uses two string ids, the header at 3145728 + 2 * topic
                        // and the body right after it. For example, topic 3 uses 3145734 and
                        // 3145735.
                        subtitleText = lookupString(3145728 + (selectedMode << 1));
                        textId = 3145728 + (selectedMode << 1) + 1;
                        break;
                    }
                    subtitleText = lookupString(3145728 + (selectedMode << 1));
                    textId = 3145728;
                    break;
                case 2:
                    stopAll();
                    subtitleText = lookupString(3080220);
                    textId = 3080221;
                    break;
                // Other choices leave titleText null, so the next update goes back to state 29.
                default:
                    return;
                }
                titleText = lookupString(textId);
                return;
            }
            if (event == 2)
            {
                if (!hasFocus)
                {
                    updateWidgets();
                    powerBars[currentPlayer].pop();
                }
                if (titleEntry != 6)
                {
                    if (resumeStrike || resumeImpact || resumeStrike || resumeRolling || replayFlag || aimLocked || resumeCharge)
                    {
                        aimPreview.pop();
                        if (resumeCharge)
                        {
                            cueStick.sprite.local = true;
                        }
                    }
                    if (powerBars[currentPlayer].inSlot())
                    {
                        powerBars[currentPlayer].pop();
                    }
                    if (resumeRolling || aimLocked)
                    {
                        cueStick.sprite.pop();
                    }
                }
                if (replayFlag)
                {
                    hoverSprite.push();
                }
                titleText = null;
                return;
            }
            return;
        default:
            return;
        }
    }

    // ── State stack operations ──

    // Leaves the top screen and drops it from the stack
    private void popScreen() {
        onStateEvent(screenStack[screenDepth], 2, false);
        // Callers keep screenDepth above 0 here. At 0 the depth would drop to -1 and the next
        // screenStack[screenDepth] read would fail.
        screenStack[screenDepth--] = -1;
    }

    // Leaves every screen on the stack and starts over with the given one
    private void setRootScreen(int screenId) {
        // Screens leave from the top down, so each one gets its leave event (2) in reverse order
        // of entry. Emptied slots are reset to -1.
        while (screenDepth > 0) {
            onStateEvent(screenStack[screenDepth], 2, false);
            screenStack[screenDepth--] = -1;
        }
        // Slot 0 is reused, not cleared. The old root gets its leave event before being
        // overwritten, and the new screen gets its enter event (0) only after it sits in slot 0.
        onStateEvent(screenStack[0], 2, false);
        screenStack[0] = screenId;
        onStateEvent(screenId, 0, false);
    }

    // Enters a screen on top of the current one
    private void pushScreen(int screenId) {
        // Depth is raised before the store. The stack holds 8 entries, so nesting deeper than
        // index 7 is out of range.
        screenDepth++;
        screenStack[screenDepth] = screenId;
        onStateEvent(screenId, 0, false);
    }

    // Leaves the top screen and puts the given one in its place
    private void replaceScreen(int screenId) {
        // The leave event goes out while the old id is still in the slot, and the enter event only
        // after the new id replaces it.
        onStateEvent(screenStack[screenDepth], 2, false);
        screenStack[screenDepth] = screenId;
        onStateEvent(screenId, 0, false);
    }

    private void setInstanceSlot(int screenId) {
        // This writes at instanceDepth, not at screenDepth, and calls updateState() instead of
        // sending the enter event through onStateEvent().
        instanceSlots[instanceDepth] = screenId;
        updateState(screenId, 0);
    }

    public Game() {
        super();
        // All static resets run before instance is assigned, because resetState() sets instance to
        // null.
        resetState();
        Physics.resetState();
        Actor.resetLists();
        SpriteSheet.initCache();
        instance = this;
        random = new Random();
        this.setFullScreenMode(true);
        // The thread starts last, so run() sees random and instance already set.
        new Thread(this).start();
    }

    public final void enterGame() {
        // Bring the canvas back to the front after a pause
        if (GameMidlet.paused && !this.splashShown && !isShown()) {
            Display.getDisplay(GameMidlet.midlet).setCurrent(this);
        }
        // First-time initialization
        if (backBuffer == null) {
            backBuffer = GameMidlet.midlet.screenImage;
            backGraphics = backBuffer.getGraphics();
            initTables();
            this.screenDepth = 0;
            screenStack[0] = 0;
            onStateEvent(0, 0, false);
        }
        GameMidlet.paused = false;
        // Lets later showNotify() calls act. Before the first enterGame() they do nothing.
        resumed = true;
        this.repaint();
    }

    public final void run() {
        while (this.running && GameMidlet.instance != null && !this.stopRequested) {
            long currentTimeMillis = System.currentTimeMillis();
            // Skips the pass while a paint is in progress, so the loop never starts a second frame
            // on top of one still drawing.
            if (this.painting) {
                continue;
            }
            if (!GameMidlet.paused) {
                // During the splash the frame is built by calling paint(null) directly. With no
                // Graphics, paint() draws off-screen but never copies to the display.
                if (this.splashShown) {
                    this.paint(null);
                } else {
                    this.repaint();
                    this.serviceRepaints();
                }
            }
            Thread.yield();
            if (!this.frameRequested) {
                continue;
            }
            this.frameRequested = false;
            if (!GameMidlet.paused) {
                // Only unpaused time counts. The span covers this pass's paint and yield.
                this.idleStart += System.currentTimeMillis() - currentTimeMillis;
            }
            if (this.idleStart > 60000L && !GameMidlet.paused) {
                this.finished = true;
                break; // leave the loop once a minute has been counted
            }
        }
        // The loop also ends when the midlet instance is gone, and then shutdown is not called.
        if (GameMidlet.instance != null) {
            GameMidlet.shutdown(this.finished);
        }
    }

    //  Canvas paint override -- draws the game screen.
    //  Double-buffers through offscreenImage.

    public final void paint(Graphics graphics) {
        // The painting flag stops run() and the system paint callback from drawing at the same
        // time.
        if (this.painting || GameMidlet.paused) {
            return;
        }
        this.painting = true;
        Graphics offscreenGraphics = offscreenImage.getGraphics();
        drawFrame(offscreenGraphics);
        if (!GameMidlet.finished && !GameMidlet.paused && graphics != null) {
            // Anchor 0 places the image by its top-left corner at the origin.
            graphics.drawImage(offscreenImage, 0, 0, 0);
        }
        this.painting = false;
    }

    //  Main frame drawing -- called each game frame.
    //  Renders all layers and dispatches state-specific overlays.

    private void drawFrame(Graphics graphics) {
        // showNotify() sets this on resume. The first frame after that only clears it, first
        // ending the game if screen 26 is on top, and does not advance state.
        if (GameMidlet.finished) {
            if (this.screenStack[this.screenDepth] == 26) {
                closeItems();
            }
            GameMidlet.finished = false;
            Thread.yield();
            return;
        }
        this.waitForFrame();
        pollKeys(true);
        // The top screen gets event 1 once per frame. Event 0 is sent on entry and event 2 on
        // leaving.
        this.onStateEvent(this.screenStack[this.screenDepth], 1, true);
        // Each layer group goes through a pass with null before its drawing pass. The group passed
        // true draws into backBuffer, and the group passed false draws over it onto the frame.
        Actor.painting(null, true);
        Actor.painting(backGraphics, true);
        if (!this.splashShown && clipToTable) {
            // 80x156 window shifted by baseX/baseY. It stays in force for the rest of the frame
            // unless reset.
            graphics.setClip(5 + baseX, 4 + baseY, 80, 156);
        }
        if (!this.splashShown) {
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(backBuffer, drawX, drawY, 20);
        }
        Actor.painting(null, false);
        if (!this.splashShown) {
            Actor.painting(graphics, false);
        }
        backgroundRedrawn = false;

        // Loading screen overlay
        if (this.screenStack[this.screenDepth] == 2 && !this.splashShown) {
            // Resets the clip, since the table clip from above may still apply.
            graphics.setClip(0, 0, 128, 160);
            // 0xFFFFFF, white.
            graphics.setColor(16777215);
            // System face, plain style, small size.
            graphics.setFont(Font.getFont(0, 0, 8));
            // Anchor 17 is TOP|HCENTER, so x = 64 centres the text on the 128-pixel width.
            graphics.drawString(cMIDlet.languageIndex == 0 ? "Loading" : "Chargement", 64, 130, 17);
        }
        // Overlay drawn once when flagged
        if (showLabels && !this.splashShown) {
            drawLabels(graphics);
            showLabels = false;
        }
        // First frame transition
        if (this.splashShown && this.screenStack[this.screenDepth] == 37) {
            // Ends the splash. From the next pass run() draws through repaint() instead of
            // paint(null). Setting the canvas already shown again would hide it after showing it.
            if (Display.getDisplay(GameMidlet.midlet).getCurrent() != this) {
                Display.getDisplay(GameMidlet.midlet).setCurrent(this);
            }
            this.splashShown = false;
        }
        // A drawn frame lets run() count its time against the 60-second limit.
        this.frameRequested = true;
    }

    // Waits until at least 66 ms have passed since the previous frame
    private void waitForFrame() {
        // This is a busy wait: it yields until 66 ms have passed, about 15 frames a second. skipFrameWait
        // skips the wait. elapsed keeps the real interval, which may exceed 66.
        frameIndex++;
        this.previousTime = startTime;
        while (true) {
            startTime = System.currentTimeMillis();
            elapsed = (int) (startTime - this.previousTime);
            if (elapsed >= 66 || skipFrameWait) {
                return;
            }
            Thread.yield();
        }
    }

    public final void hideNotify() {
        GameMidlet.finished = false;
        GameMidlet.paused = true;
        // pausedFlag is raised only while frameReady is set, and it is cleared again below when screen
        // 0 is on top.
        if (frameReady) {
            pausedFlag = true;
        }
        stopAllAudio();
        stopAllAudio();
        // Input state is cleared, so no key stays held across the pause.
        keyRead = keyWrite;
        keyState = 0;
        previousKeys = 0;
        holdTimer = 0;
        keyState ^= keyState;
        // On screen 28 with this menu and the first entry selected, the selection moves to entry 1
        // and the widgets are marked for redraw. The arrow is placed one pixel below entry 1's
        // keyWrite.
        if (this.screenStack[this.screenDepth] == 28 && menuId == 3080205 && selectedIndex == 0) {
            arrowWidget.drawSelected(backGraphics, 0, 0);
            answerLabels[selectedIndex].marked = true;
            selectedIndex = 1;
            arrowWidget.y = answerLabels[selectedIndex].y + selectedIndex;
            arrowWidget.marked = true;
            answerLabels[selectedIndex].marked = true;
        }
        if (this.screenStack[this.screenDepth] == 0) {
            pausedFlag = false;
        }
    }

    public final void showNotify() {
        if (this.resumed) {
            // Makes the next drawFrame() skip one update, as described there.
            GameMidlet.finished = true;
            GameMidlet.paused = false;
            if (cueStick != null) {
                cueStick.sprite.marked = true;
            }
            keyRead = keyWrite;
            keyState = 0;
            previousKeys = 0;
            holdTimer = 0;
            keyState ^= keyState;
            // Shift the timestamp by the time spent in the background
            if (timerEnd != 0L) {
                // Keeps timerEnd the same distance before the current time as it was before the last
                // frame. For example, timerEnd 10000, startTime 12000 and a resume at 20000 give
                // 18000, so it is still 2000 ms behind. 0 means unset and is left alone.
                timerEnd = timerEnd - startTime + System.currentTimeMillis();
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        enqueueKey(keyMask(keyCode), 1);
        // This stores the frame time of the press, not the exact key time.
        lastKeyTime = startTime;
    }

    protected final void keyReleased(int keyCode) {
        enqueueKey(keyMask(keyCode), 0);
    }

    /**
     * Puts every static field back to a starting value so a new Game starts clean. It must cover
     * every static field, since statics outlive the instance.
     */
    private static void resetState() {
        // Core
        instance = null;
        loaderState = 0;
        objectCache = null;
        resourceFlags = null;
        bankCounts = null;
        loadFile = 0;
        nextResource = 0;
        entriesLeft = 0;

        // Streams
        dataStream = null;
        pendingLoads = 0;
        pendingFrees = 0;

        // Audio
        players = new Player[16];
        playerCount = 0;
        clipPlaying = false;
        currentClip = 0;

        // Save data
        glyphMap = null;

        // Rendering
        fontActor = null;
        fontImages = new Image[]{null, null, null, null};
        currentFont = -1;
        charSpacing = 0;
        spaceWidth = 0;
        tabWidth = 0;
        lineHeight = 0;
        tokenEnd = 0;
        tokenStart = 0;
        currentBank = -1;
        previousKeys = 0;
        keyState = 0;
        keyRead = 0;
        keyWrite = 0;
        holdTimer = 0;
        keyRepeat = false;
        keyQueue = new int[16];
        sineTable = null;
        sqrtTable = null;
        firstBody = null;
        recordActor = null;
        recordBody = null;
        lastBody = null;
        recordCursor = 0;
        recordCount = 0;
        extraPos = 0;
        segmentStart = null;
        segmentCount = 0;
        upperSegments = 0;
        lowerSegments = 0;
        postCount = 0;
        shotFlags = 0;
        respotBalls = 0;
        tableOpen = false;
        ballMasks = new int[8];
        cushionMask = new int[2];
        cushionContacts = 0;
        pottedMask = 0;
        currentPair = null;
        eventType = 0;
        eventBall = 0;
        eventOtherBall = 0;
        fallbackUsed = 0;
        searchStage = 0;
        sourceIndex = 0;
        aiSettings = null;
        groupRanges = new int[5][2];
        bankShots = false;
        comboShots = false;
        searchNode = null;
        bestScore = 0;
        bestMove = 0;
        channelSlots = new Object[60][5];
        channelCount = 0;
        candidates = new int[24];
        candidateCount = 0;
        chosenIndex = 0;
        retryCount = 0;
        includeAll = false;
        placementSlot = 0;
        excludedNodes = 0;
        frameReady = false;
        dialogDismissed = false;
        textKind = 0;
        fadeBuffer = null;
        onBlackNotice = new boolean[2];
        strongShot = false;
        resumeRolling = false;
        resumeCharge = false;
        resumeStrike = false;
        resumeImpact = false;
        resumeCpuAim = false;
        aimLocked = false;
        resumeAiming = false;
        resumeAfterPause = false;
        restoreBanner = false;
        flagU = false;
        guideDirty = true;
        flagX = false;
        guideX = 0;
        guideY = 0;
        cueGuideX = 0;
        cueGuideY = 0;
        targetGuideX = 0;
        targetGuideY = 0;
        guideTarget = null;
        bubbleStep = 0;
        cueStart = newVector(0, 0);
        cuePlaced = false;
        linesPerPage = 0;
        pageTotal = 0;
        pageIndex = 0;
        selectedMode = 0;
        loadPlan = null;
        planLoaded = null;
        planRow = 0;
        maxPlanRows = 0;
        loadTotal = 0;
        loadedCount = 0;
        planStage = 0;
        finishedCount = 0;
        planEntry = 0;
        recordResource = 0;
        recordIndex = 0;
        recordTotal = 0;
        loadPhase = 0;
        titleMenuClosed = false;
        pauseMenuClosed = false;
        kindTable = null;
        shadeBytes = null;
        matchState = 0;
        scoreBase = 0;
        titleEntry = 0;
        gameMode = 0;
        menuId = 0;
        visits = 0;
        dialogOpen = false;
        placementRequested = false;
        onlyBallLeft = 0;
        matchResult = 0;
        cueInHand = false;
        respotPending = false;
        shotReady = false;
        autoAim = false;
        aimVector = newVector(0, 0);
        aimStrength = 0;
        powerLevel = 0;
        powerRising = true;
        collisionEnabled = false;
        lastTickTime = 0L;
        aimDirection = newVector(0, 0);
        cueDistance = 131072;
        cueStick = null;
        cueBall = null;
        eightBall = null;
        placedBall = null;
        labelTable = new String[25];
        layers = new Actor[25];
        placementHint = null;
        compass = null;
        aimPreview = null;
        powerBars = null;
        groupBalls = null;
        avatars = new Actor[2];
        nameLabels = null;
        hudSprites = new Actor[2];
        answerLabels = new Actor[3];
        endWidget = null;
        vignette = null;
        bannerSprite = null;
        statusWidget = null;
        pressed = false;
        listWidgets = new Actor[12];
        menuType = 0;
        itemCount = 0;
        itemTotal = 0;
        inputLocked = false;
        selectedIndex = 0;
        arrowWidget = null;
        cursorWidget = null;
        titleWidget = null;
        fadeActive = false;
        drawingCompass = false;
        clipEnabled = false;
        clipRect = new int[4];
        clipRectB = new int[4];
        pathLength = 0;
        pathStep = 0;
        pathLimit = 0;
        slideDirection = 0;
        stepCount = 0;
        messageSprite = null;
        messageLineCount = 0;
        firstMessage = 0;
        secondMessage = 0;
        leftWidget = null;
        leftArrow = null;
        currentColor = 0;
        targetColor = 0;
        colorA = 0;
        colorB = 0;
        collisionPairs = new Physics[75][2];
        collisionCount = 0;
        collisionIndex = 0;
        controllers = new int[2];
        playerNames = new String[2];
        currentPlayer = 0;
        breakDone = false;
        foulFlag = false;
        autoSelect = false;
        ballHit = false;
        aimStep = 4096;
        moveStep = 16384;
        firstBallHit = 0;
        collidedLeft = false;
        collidedRight = false;
        touchMask = 0;
        touchBits = 0;
        comboCount = 0;
        hitCount = 0;
        playerSlots = new int[2];
        startPositions = new short[32];
        lastPositions = new short[32];
        frameDeltas = new byte[160];
        rounds = 0;
        recordedFrames = 0;
        replayedFrames = 0;
        stepBudget = 0;
        savedCollisionCount = 0;
        ghostBall = null;
        pockets = new Physics[6];
        actorSlots = new Physics[16];
        sortedActors = new int[15][2];
        sortedCount = 0;
        sortedIndex = 0;
        backswing = 0;
        renderReady = true;
        tickMark = 0;
        aimMoved = false;
        hoverSprite = null;
        cornerWidget = null;
        bannerWidget = null;
        replayFlag = false;
        lastKeyTime = 0L;
        needsRepaint = false;
        hasFocus = false;
        showLabels = false;
        playerShades = new int[2];
        tableColors = null;
        dimColor = 0;
        ballColors = null;
        shakeFlag = false;
        slideSpeed = 750;
        slideDone = false;
        backgroundRedrawn = false;
        ballsRolling = false;
        viewedPlayer = 0;
        // currentPlayer was set to 0 above, so baseX becomes 60.
        baseX = 60 - currentPlayer * 60;
        baseY = 0;
        extraSprites = new Actor[6];
        selectedWidget = null;
        messageType = 0;
        bannerSequence = 0;
        bannerTime = 0;
        messageHidden = false;
        messagePending = false;
        messageLines = new String[5];
        glideDone = false;
        viewActive = true;
        nextScreen = 0;
        backgroundImage = null;
        stringTable = null;
        titleText = null;
        subtitleText = null;
        textLines = 0;
        nextCreditLine = 0;
        creditRows = 0;
        groupsAssigned = false;
        groupNoticePending = new boolean[2];
        clipToTable = false;
        slotActive = new boolean[2];
        msgHead = 0;
        msgTail = 0;
        msgIndex = 0;
        messageText = new String[4];
        messageCodes = new int[4];
        sheets = new SpriteSheet[16];
        timerEnd = 0L;
        drawX = 0;
        drawY = 0;
        skipFrameWait = false;
        pausedFlag = false;
        audioEnabled = true;
        sfxEnabled = true;

        // Painting
        backBuffer = null;
        backGraphics = null;
        // The frame clock restarts from the reset, so the first waitForFrame() measures from here.
        startTime = System.currentTimeMillis();
        elapsed = 0;
        frameIndex = 0;
        random = null;
    }

    /**
     * Drops references so arrays, images and actors can be collected. Primitive fields keep their
     * values. resetState() must run before any of these are used again.
     */
    static void releaseResources() {
        instance = null;
        objectCache = null;
        resourceFlags = null;
        bankCounts = null;
        dataStream = null;
        players = null;
        glyphMap = null;
        fontActor = null;
        fontImages = null;
        keyQueue = null;
        sineTable = null;
        sqrtTable = null;
        firstBody = null;
        recordActor = null;
        recordBody = null;
        lastBody = null;
        segmentStart = null;
        ballMasks = null;
        cushionMask = null;
        currentPair = null;
        aiSettings = null;
        groupRanges = null;
        searchNode = null;
        channelSlots = null;
        candidates = null;
        fadeBuffer = null;
        onBlackNotice = null;
        guideTarget = null;
        cueStart = null;
        loadPlan = null;
        planLoaded = null;
        kindTable = null;
        shadeBytes = null;
        aimVector = null;
        aimDirection = null;
        cueStick = null;
        cueBall = null;
        eightBall = null;
        placedBall = null;
        labelTable = null;
        layers = null;
        placementHint = null;
        compass = null;
        aimPreview = null;
        powerBars = null;
        groupBalls = null;
        avatars = null;
        nameLabels = null;
        hudSprites = null;
        answerLabels = null;
        endWidget = null;
        vignette = null;
        bannerSprite = null;
        statusWidget = null;
        listWidgets = null;
        arrowWidget = null;
        cursorWidget = null;
        titleWidget = null;
        clipRect = null;
        clipRectB = null;
        messageSprite = null;
        leftWidget = null;
        leftArrow = null;
        collisionPairs = null;
        controllers = null;
        playerNames = null;
        playerSlots = null;
        startPositions = null;
        lastPositions = null;
        frameDeltas = null;
        ghostBall = null;
        pockets = null;
        actorSlots = null;
        sortedActors = null;
        hoverSprite = null;
        cornerWidget = null;
        bannerWidget = null;
        playerShades = null;
        ballColors = null;
        extraSprites = null;
        selectedWidget = null;
        messageLines = null;
        backgroundImage = null;
        stringTable = null;
        titleText = null;
        subtitleText = null;
        groupNoticePending = null;
        slotActive = null;
        messageText = null;
        messageCodes = null;
        sheets = null;
        backBuffer = null;
        backGraphics = null;
        random = null;
    }

	// Marks a soft line break (127) after the last word that still fits in the given width.
	private static String wrapText(String text, int maxWidth) {
		// lineWidth starts at minus one space width, so the first word is not charged a leading space.
		int wordWidth = 0;
		int lineWidth = -spaceWidth;
		int tabOffset = 0;
		int lastBreak = -1;
		if (text.length() == 0) {
			return text;
		}
		byte bytes[] = text.getBytes();
		for (int n = 0; n < bytes.length; n++) {
			if (bytes[n] == 32 || bytes[n] == 124 || bytes[n] == 127 || bytes[n] == '-') {
				if (lineWidth + tabOffset + wordWidth + spaceWidth > maxWidth) {
					bytes[lastBreak] = 127;
					lineWidth = wordWidth;
				} else {
					lineWidth = lineWidth + (wordWidth + spaceWidth);
				}
				// '|' resets both the line width and the tab offset. A soft break (127) resets
				// only the width.
				if (bytes[n] == 124) {
					lineWidth = -spaceWidth;
					tabOffset = 0;
				} else if (bytes[n] == 127) {
					lineWidth = -spaceWidth;
				}
				wordWidth = 0;
				lastBreak = n;
			} else if (bytes[n] == 37 && n + 1 < bytes.length && bytes[n + 1] == 116) {
				tabOffset += tabWidth;
				n++;
			} else if (bytes[n] != 95) {
				byte glyph;
				if ((glyph = glyphMap[bytes[n] & 0xff]) >= 0) {
					wordWidth += SpriteSheet.cache[35].frameInfo[glyph * 3 + 1] & 0xff;
					wordWidth += charSpacing;
				} else {
					wordWidth += spaceWidth;
				}
			}
		}

		if (lineWidth + tabOffset + wordWidth + spaceWidth > maxWidth) {
			bytes[lastBreak] = 127;
		}
		return new String(bytes);
	}

	private static Image recolorImage(int whiteColor, int keyColor) {
		int pixels[] = new int[fontImages[0].getWidth() * fontImages[0].getHeight()];
		fontImages[0].getRGB(pixels, 0, fontImages[0].getWidth(), 0, 0,
				fontImages[0].getWidth(), fontImages[0].getHeight());
		int colours[] = new int[10];
		int count = 0;
		for (int n = pixels.length - 1; n >= 0; n--) {
			boolean seen = false;
			for (int m = 0; m < count; m++) {
				if (colours[m] != pixels[n]) {
					continue;
				}
				seen = true;
				break;
			}

			if (!seen) {
				count++;
				colours[count - 1] = pixels[n];
			}
			// Pixels with either of these two exact values become keyColor, and opaque white (-1) becomes
			// whiteColor. All other pixels keep their colour.
			if (pixels[n] == -11206473 || pixels[n] == -11206469) {
				pixels[n] = keyColor;
			}
			if (pixels[n] == -1) {
				pixels[n] = whiteColor;
			}
		}

		Image image = Image.createRGBImage(pixels, fontImages[0].getWidth(),
				fontImages[0].getHeight(), true);
		System.gc();
		return image;
	}

	private static int countLines(String text) {
		int lines = 1;
		byte bytes[] = text.getBytes();
		for (int n = 0; n < bytes.length; n++) {
			if (bytes[n] == 124 || bytes[n] == 127) {
				lines++;
			}
		}

		// An empty string counts as zero lines, not one.
		if (bytes.length == 0) {
			return 0;
		}
		return lines;
	}

	// Returns the next line of s on each call, or null when there is none left.
	private static String nextToken(String text) {
		// The position is kept in tokenEnd and tokenStart across calls. Setting tokenEnd to 0 restarts
		// at the beginning, and tokenStart of -1 means the string is used up, so only one string can
		// be walked at a time.
		if (tokenEnd == 0) {
			tokenStart = 0;
		}
		if (tokenStart == -1) {
			return null;
		}
		boolean found = false;
		byte bytes[] = text.getBytes();
		for (tokenEnd = tokenStart; tokenEnd < bytes.length; tokenEnd++) {
			if (bytes[tokenEnd] == 124 || bytes[tokenEnd] == 127) {
				found = true;
				break;
			}
		}

		if (found) {
			// Two breaks in a row give an empty line.
			if (tokenEnd - tokenStart == 0) {
				tokenStart = tokenEnd + 1;
				tokenEnd++;
				return "";
			}
			String line = text.substring(tokenStart, tokenEnd);
			tokenStart = tokenEnd + 1;
			return line;
		} else {
			String rest = text.substring(tokenStart, bytes.length);
			// tokenEnd is left nonzero, so an empty string is not walked again from its start.
			tokenEnd = tokenStart = -1;
			return rest;
		}
	}

	private static int maxLineWidth(String text) {
		if (text.length() == 0) {
			return 0;
		}
		int widest = 0;
		tokenEnd = 0;
		String line;
		while ((line = nextToken(text)) != null)  {
			int width = textWidth(line);
			if (width > widest) {
				widest = width;
			}
		}

		return widest;
	}

	public static int drawWrappedText(Graphics g, String text, int x, int y,
			int font) {
		int lines = 0;
		tokenEnd = 0;
		String line;
		while ((line = nextToken(text)) != null)  {
			drawCentered(g, line, x, y, font);
			// The font selected by the end of one line carries over to the next line.
			font = currentFont;
			y += lineHeight;
			lines++;
		}

		return lines;
	}

	public static int drawCentered(Graphics g, String text, int x, int y, int font) {
		int width = textWidth(text);
		// The text is centred on x. For example, a width of 41 at x = 100 starts at 80.
		drawText(g, text, x - (width >> 1), y, font);
		return width;
	}

	private static void selectImage(int id) {
		if (currentFont == id) {
			return;
		}
		currentFont = id;
		// Id 1 draws with fontImages[0]; fontImages[1] is never filled.
		if (currentFont == 1) {
			currentFont = 0;
		}
		fontActor.setImage(fontImages[currentFont]);
	}

	// '_' followed by a digit switches the font image, "%t" adds a tab, '|' and 127 start a new line,
	// '^' followed by d, l, r or u draws an arrow glyph.
	public static void drawText(Graphics g, String text, int x, int y, int font) {
		int lineY = 0;
		int penX = 0;
		int tabX = 0;
		selectImage(font);
		byte bytes[] = text.getBytes();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int n = 0; n < bytes.length; n++) {
			// The clip is restored before each glyph, so a clip change made while drawing one
			// glyph does not carry over.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			if (bytes[n] == 95) {
				n++;
				if (n >= bytes.length) {
					break;
				}
				switch (bytes[n]) {
				case 49: // '1'
					selectImage(1);
					break;

				case 50: // '2'
					selectImage(2);
					break;

				default:
					selectImage(0);
					break;
				}
				continue;
			}
			if (bytes[n] == 37 && n + 1 < bytes.length && bytes[n + 1] == 116) {
				n++;
				tabX += tabWidth;
				continue;
			}
			if (bytes[n] == 124) {
				penX = 0;
				lineY += lineHeight;
				// Only a hard break clears the tab offset. Lines after a soft break keep the tab
				// indent.
				tabX = 0;
				continue;
			}
			if (bytes[n] == 127) {
				penX = 0;
				lineY += lineHeight;
				continue;
			}
			byte glyph = glyphMap[bytes[n] & 0xff];
			if (bytes[n] == 94) {
				n++;
				if (n >= bytes.length) {
					break;
				}
				switch (bytes[n]) {
				case 117:
					glyph = 73;
					break;

				case 100:
					glyph = 74;
					break;

				case 108:
					glyph = 75;
					break;

				case 114:
					glyph = 76;
					break;
				}
			}
			// Characters with a negative glyph index draw nothing and advance by one space width.
			if (glyph < 0) {
				penX += spaceWidth;
				continue;
			}
			int yOffset = 0;
			// These glyph indices are drawn 3 pixels higher.
			if (glyph >= 56 && glyph != 64 && glyph != 72) {
				yOffset -= 3;
			}
			fontActor.sheet.drawFrame(fontActor,
					glyph, x + penX + tabX, y + lineY + yOffset, 0, g);
			penX += SpriteSheet.cache[35].frameInfo[glyph * 3 + 1] & 0xff;
			penX += charSpacing;
		}

	}

	private static int textWidth(String text) {
		int width = 0;
		byte bytes[] = text.getBytes();
		for (int n = 0; n < bytes.length; n++) {
			if (bytes[n] == 95) {
				n++;
				continue;
			}
			byte glyph;
			if ((glyph = glyphMap[bytes[n] & 0xff]) >= 0) {
				width += SpriteSheet.cache[35].frameInfo[glyph * 3 + 1] & 0xff;
				width += charSpacing;
			} else {
				width += spaceWidth;
			}
		}

		return width;
	}

	private static void setMetrics(int spacing, int space, int tab, int height) {
		charSpacing = (byte) spacing;
		spaceWidth = (byte) space;
		tabWidth = (byte) tab;
		lineHeight = (byte) height;
	}

	private static void resetMetrics() {
		charSpacing = -1;
		spaceWidth = 3;
		tabWidth = 8;
		lineHeight = 9;
	}

	private static void setBank(int bank) {
		// Memory is collected only when the bank actually changes.
		if (currentBank == bank) {
			return;
		} else {
			currentBank = bank;
			System.gc();
			return;
		}
	}

	private void loadAssets() {
		Game.acquireResource(53);
		loadResources(-1);
		glyphMap = Game.getBytes(53);
		// The fonts are built once. Both recoloured images are derived from fontImages[0], so they
		// must come after it is set.
		if (fontImages[0] == null) {
			Game.acquireResource(7);
			Game.acquireResource(37);
			loadResources(-1);
			fontImages[0] = getImage(37);
			fontActor = new Actor(7, -1);
			fontActor.frames = new Image[1];
			fontActor.frames[0] = fontImages[0];
			Game.releaseResource(37);
			Game.releaseResource(7);
			loadResources(-1);
			setBank(0);
			fontImages[2] = recolorImage(-8355712, -11206473);
			fontImages[3] = recolorImage(-4144960, -11776948);
			resetMetrics();
		}
	}

	// Queues a key change in the 16-slot ring buffer; the top bit marks a press.
	private static void enqueueKey(int mask, int pressed) {
		holdTimer = 0;
		// keyRead is the read index and keyWrite the write index. The ring is full when writing
		// would reach the read index; then every pending entry is dropped and the key state is
		// cleared.
		if ((keyWrite + 1 & 0xf) == keyRead) {
			keyRead = keyWrite;

			keyState = previousKeys = 0;
			holdTimer = 0;
			return;
		}
		// Codes of zero, negative or 0x800000 and above are ignored, which keeps the top bit free
		// for the press flag. Unknown keys map to 0 in keyMask and end here.
		if (mask <= 0 || mask >= 0x800000) {
			return;
		}
		keyQueue[keyWrite] = pressed << 31 | mask;
		keyWrite = keyWrite + 1 & 0xf;
	}

	private static void pollKeys(boolean pause) {
		int changed = 0;
		boolean blocked = false;
		int repeat = 0;
		if (keyState != 0) {
			// Each step adds at most 127 ms, so one long frame cannot reach the 400 ms repeat
			// threshold at once.
			holdTimer += Math.min(elapsed, 127);
			if (holdTimer >= 400) {
				if (keyRepeat) {
					holdTimer = 0;
					repeat = 1;
				}
			}
		}
		while (keyRead != keyWrite && !blocked) {
			int pressed = keyQueue[keyRead] >>> 31;
			int mask = keyQueue[keyRead] & 0x7fffffff;

			if ((changed & mask) == 0 || pause) {
				// The bit is toggled only if the event changes the key: a press while the key is
				// up, or a release while it is down.
				if (((keyState ^ changed) & mask) != (pressed != 1 ? 0 : mask)) {
					changed ^= mask;
				}
				keyRead = keyRead + 1 & 0xf;
			} else if (pressed == 1) {
				if (((keyState ^ changed) & mask) == 0) {
					changed ^= mask;
				}
				keyRead = keyRead + 1 & 0xf;
			} else {
				int n;
				for (n = keyRead; n != keyWrite; n = n + 1 & 0xf) {
					if (keyQueue[n] == keyQueue[keyRead]) {
						break;
					}
				}

				if (n == keyWrite) {
					blocked = true;
				} else {
					keyRead = keyRead + 1 & 0xf;
				}
			}
		}

		previousKeys = keyState;

		keyState ^= changed;
		if (repeat != 0) {
			// On a repeat, every held key looks newly pressed on this poll, because
			// previousKeys is the inverse of keyState.
			previousKeys = ~keyState;
		}
	}

	private static int keyMask(int keyCode) {
		switch (keyCode) {
		default:
			return 0;

		case 48: // '0'
			return 1;

		case 49: // '1'
			return 2;

		case 50: // '2'
			return 4;

		case 51: // '3'
			return 8;

		case 52: // '4'
			return 16;

		case 53: // '5'
			return 32;

		case 54: // '6'
			return 64;

		case 55: // '7'
			return 128;

		case 56: // '8'
			return 256;

		case 57: // '9'
			return 512;

		case 35: // '#'
			return 1024;

		case 42: // '*'
			return 2048;

		case -5:
		case 8:
			return 2097152;

		case -3:
			return 262144;

		case -4:
			return 524288;

		case -2:
			return 1048576;

		case -1:
			return 131072;

		case -6:
			return 16384;

		case -7:
			return 32768;
		}
	}

	// Fixed-point square root, seeded from the sqrtTable table; keeps the sign of i.
	static int approxLength(int i) {
		int j;
		if ((j = Math.abs(i)) == 0) {
			return 1;
		}
		if (j >= 65536) {
			int k;
			int l;
			if (j >= 0x1000000) {
				if (j >= 0x10000000) {
					if (j >= 0x40000000) {
						if (j >= Integer.MAX_VALUE) {
							return 1023;
						}
						k = sqrtTable[j >> 24];
						l = 8;
					} else {
						k = sqrtTable[j >> 22];
						l = 7;
					}
				} else if (j >= 0x4000000) {
					k = sqrtTable[j >> 20];
					l = 6;
				} else {
					k = sqrtTable[j >> 18];
					l = 5;
				}
			} else if (j >= 0x100000) {
				if (j >= 0x400000) {
					k = sqrtTable[j >> 16];
					l = 4;
				} else {
					k = sqrtTable[j >> 14];
					l = 3;
				}
			} else if (j >= 0x40000) {
				k = sqrtTable[j >> 12];
				l = 2;
			} else {
				k = sqrtTable[j >> 10];
				l = 1;
			}
			k <<= l;
			// One Newton step from the seed, then a correction so that root squared never exceeds
			// j.
			int root = (k + 1 + j / k) / 2;
			if (root * root > j) {
				root--;
			}
			if (i > 0) {
				return root << 7;
			}
			return -(root << 7);
		}
		if (j >= 256) {
			int k;
			int l;
			if (j >= 4096) {
				if (j >= 16384) {
					k = sqrtTable[j >> 8];
					l = 0;
				} else {
					k = sqrtTable[j >> 6];
					l = 1;
				}
			} else if (j >= 1024) {
				k = sqrtTable[j >> 4];
				l = 2;
			} else {
				k = sqrtTable[j >> 2];
				l = 3;
			}
			int root = (k >> l) + 1;
			if (root * root > j) {
				root--;
			}
			if (i > 0) {
				return root << 7;
			}
			return -(root << 7);
		}
		int result = sqrtTable[j] >> 4 << 7;
		if (i > 0) {
			return result;
		}
		return -result;
	}

	static int sinFixed(int i) {
		int j;
		// The angle has 256 steps per turn and only its low 8 bits count. sineTable holds one
		// quarter, indexed 0..64, so it needs at least 65 entries.
		if ((j = i & 0xff) < 64) {
			return sineTable[j];
		}
		if (j < 128) {
			return sineTable[128 - j];
		}
		if (j < 192) {
			return -sineTable[j - 128];
		}
		return -sineTable[256 - j];
	}

	static int cosFixed(int i) {
		int j;
		if ((j = i & 0xff) < 64) {
			return sineTable[64 - j];
		}
		if (j < 128) {
			return -sineTable[j - 64];
		}
		if (j < 192) {
			return -sineTable[192 - j];
		}
		return sineTable[j - 192];
	}

	private static int sinAngle(int i) {
		// 0x100000 is 64 << 14, a quarter turn.
		return cosAngle(0x100000 - i);
	}

	// Interpolates between two table entries using the low 14 bits of the angle.
	private static int cosAngle(int i) {
		// The angle is in units of 256 * 16384 per turn. The low 14 bits weight the step between
		// entry k and entry k + 1.
		int j = i & 0x3fff;
		int k = (i >> 14) & 0xff;
		int l = cosFixed(k);
		return l + (int) ((long) j * (cosFixed(k + 1) - l) >> 14);
	}

	private static void loadMathTables() {
		if (sineTable == null) {
			Game.acquireResource(58);
			Game.acquireResource(59);
			loadResources(-1);
			byte sineBytes[] = Game.getBytes(58);
			// Each entry takes 4 bytes; any trailing bytes that do not fill a whole entry are
			// ignored.
			sineTable = new int[sineBytes.length >> 2];
			int j = 0;
			int offset = 0;
			while (j < sineTable.length) {
				sineTable[j] = readInt(sineBytes, offset);
				j++;
				offset += 4;
			}
		}
		if (sqrtTable == null) {
			byte sqrtBytes[] = Game.getBytes(59);
			sqrtTable = new int[sqrtBytes.length >> 2];
			int k = 0;
			int offset = 0;
			while (k < sqrtTable.length) {
				sqrtTable[k] = readInt(sqrtBytes, offset);
				k++;
				offset += 4;
			}
			// Both resources are released only after sqrtTable has been built.
			Game.releaseResource(59);
			Game.releaseResource(58);
		}
	}

	// Polynomial arc tangent; result is an angle in 256 steps per turn.
	private static int arcTangent(int i) {
		// The slope has 14 fraction bits. Beyond plus or minus 1.0 the result is a quarter turn
		// minus the arc tangent of the reciprocal: 2^42 / i >> 14 is (1/x) scaled by 16384.
		if (i > 16384) {
			return 64 - arcTangent(i == 0 ? 0x4000 : (int) ((0x40000000000L / (long) i) >> 14));
		}
		if (i < -16384) {
			return 192 - arcTangent(i == 0 ? 0x4000 : (int) ((0x40000000000L / (long) i) >> 14));
		}
		int j = i << 2;
		long l = (long) j * j >> 16;
		long r = 1365L * l >> 16;
		r = (r - 5579L) * l >> 16;
		r = (r + 11805L) * l >> 16;
		r = (r - 21646L) * l >> 16;
		r = (r + 65527L) * j >> 16;
		return (int) ((r << 8) / 411775L & 0xffL);
	}

	static int arcTangent2(int i, int j) {
		// A zero x component gives a straight vertical angle: 64 when i is zero or positive, 192
		// when it is negative.
		if (j == 0) {
			if (i < 0) {
				return 192;
			}
			return 64;
		}
		if (j < 0) {
			// A negative j mirrors the angle around 128, and masking keeps the result in 0..255.
			return 128 - arcTangent(-j == 0 ? i : (int) ((((long) i << 28) / (long) (-j)) >> 14)) & 0xff;
		}
		return arcTangent(j == 0 ? i : (int) (((((long) i << 28) / (long) j) >> 14))) & 0xff;
	}

	static int[] newVector(int x, int y) {
		return new int[]{
				x, y
		};
	}

	static int[] cloneVector(int vector[]) {
		return new int[]{vector[0], vector[1]};
	}

	private static void copyVector(int target[], int source[]) {
		target[0] = source[0];
		target[1] = source[1];
	}

	static void setVector(int vector[], int x, int y) {
		vector[0] = x;
		vector[1] = y;
	}

	static int vectorLength(int vector[]) {
		// Axis-aligned vectors skip the square root.
		if (vector[0] == 0) {
			return Math.abs(vector[1]);
		}
		if (vector[1] == 0) {
			return Math.abs(vector[0]);
		} else {
			return approxLength((int) (((long) vector[0] * (long) vector[0]) >> 14) + (int) (((long) vector[1] * (long) vector[1]) >> 14));
		}
	}

	static int vectorLengthSquared(int vector[]) {
		return (int) (((long) vector[0] * (long) vector[0]) >> 14) + (int) (((long) vector[1] * (long) vector[1]) >> 14);
	}

	static void normalize(int vector[]) {
		int length;
		// The vector is scaled to length 16384; a zero-length vector stays zero.
		if ((length = vectorLength(vector)) != 0) {
			vector[0] = ((int) (length == 0 ? vector[0] : ((((long) vector[0] << 28) / (long) length) >> 14)));
			vector[1] = ((int) (length == 0 ? vector[1] : ((((long) vector[1] << 28) / (long) length) >> 14)));
		} else {
			vector[0] = 0;
			vector[1] = 0;
		}
	}

	static void addVector(int vector[], int other[]) {
		vector[0] += other[0];
		vector[1] += other[1];
	}

	static void subtractVector(int vector[], int other[]) {
		vector[0] -= other[0];
		vector[1] -= other[1];
	}

	static void scaleVector(int vector[], int factor) {
		vector[0] = (int) (((long) vector[0] * (long) factor) >> 14);
		vector[1] = (int) (((long) vector[1] * (long) factor) >> 14);
	}

	static void divideVector(int vector[], int divisor) {
		vector[0] = (int) (divisor == 0 ? vector[0] : ((((long) vector[0] << 28) / (long) divisor) >> 14));
		vector[1] = (int) (divisor == 0 ? vector[1] : ((((long) vector[1] << 28) / (long) divisor) >> 14));
	}

	static int dotProduct(int vector[], int other[]) {
		return (int) (((long) vector[0] * (long) other[0]) >> 14) + (int) (((long) vector[1] * (long) other[1]) >> 14);
	}

	static void perpendicular(int vector[]) {
		int x = vector[0];
		vector[0] = -vector[1];
		vector[1] = x;
	}

	private static void rotateVector(int vector[], int i) {
		int j = cosAngle(i);
		i = sinAngle(i);
		int k = vector[0];
		vector[0] = (int) ((long) k * (long) j >> 14) - (int) ((long) vector[1] * (long) i >> 14);
		vector[1] = (int) ((long) k * (long) i >> 14) + (int) (((long) vector[1] * (long) j) >> 14);
	}

	private static long adler32Update(long adler, byte data[], int offset, int length) {
		long low = adler & 0xffffL;
		long high = adler >> 16 & 0xffffL;
		long sum = 0L;
		int remaining = length;
		do {
			if (remaining-- <= 0) {
				break;
			}
			sum = low + (long) (data[offset++] & 0xff);
			high += sum;
			// 0xfff1 (65521) is the Adler-32 modulus. The low half holds the byte sum and the high
			// half the sum of sums.
			low = sum % 0xfff1L;
			high %= 0xfff1L;
		} while (true);
		return low | high << 16;
	}

	private static void initCrcTable() {
		if (crcTable != null) {
			return;
		}
		crcTable = new long[256];
		for (int i = 0; i < 256; i++) {
			long l = i & 0xffff;
			for (int j = 0; j < 8; j++) {
				if ((l & 1L) != 0L) {
					// This is the reflected CRC-32 polynomial, as used by zip and PNG.
					l = 0xedb88320L ^ l >> 1;
				} else {
					l >>= 1;
				}
			}

			crcTable[i] = l & 0xffffffff;
		}

	}

	private static long crc32Update(long crc, byte data[], int offset, int length) {
		initCrcTable();
		int n = offset;
		long result = crc;
		for (; n < offset + length; n++) {
			result = crcTable[((int) result ^ data[n]) & 0xff] ^ result >> 8;
		}

		return result;
	}

	private static int crc32(byte data[], int offset, int length) {
		// The register starts at all ones and the result is inverted, as standard CRC-32 requires.
		long crc = crc32Update(0xffffffffL, data, offset, length);
		return (int) (crc ^ 0xffffffffL);
	}

	private static int readInt2(byte data[], int offset) {
		return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
	}

	private static int writeInt(byte data[], int offset, int value) {
		data[offset] = (byte) (value >> 24 & 0xff);
		data[offset + 1] = (byte) (value >> 16 & 0xff);
		data[offset + 2] = (byte) (value >> 8 & 0xff);
		data[offset + 3] = (byte) (value & 0xff);
		return offset + 4;
	}

	// Copies the payload into the record at offset 41 and appends a CRC-32 over bytes from offset 37.
	static void embedPayload(byte record[], byte payload[]) {
		// The payload length is read big-endian from offset 33 and capped at the payload size. For
		// example, 10 bytes fill offsets 41..50, the CRC covers offsets 37..50 (the 4 bytes at 37
		// plus the payload) and is written at 51..54, so the record needs at least 45 + length
		// bytes.
		int count = readInt2(record, 33);
		count = Math.min(count, payload.length);
		System.arraycopy(payload, 0, record, 41, count);
		writeInt(record, 41 + count, crc32(record, 37, count + 4));
	}

  private void setupKind(int type) {
    switch (type) {
      case 24:
          if(cueStick == null)
              cueStick = new Physics(0x200, new Actor());
          cueStick.typeId = 24;
          cueStick.sprite.setupAnim(24, 0, 0, -99, 0, 0, 3, 1, false);
          return;
      case 27:
          // Unlike the cases that check for null, cases 27, 61, 77 and 83 build new sprites on
          // every call.
          powerBars = new Actor[2];
          for(int i = 0; i < 2; i++)
          {
              powerBars[i] = new Actor();
              powerBars[i].setupAnim(27, 0, 0, 0, 0, 0, 1, 1, false);
          }

          break;
      case 35:
        loadAssets();
        setMetrics(-1, 3, 8, 9);
        return;

      case 41:
        if(arrowWidget == null)
            arrowWidget = new Actor();
        arrowWidget.setupAnim(41, 0, 0, -99, -99, -99, 5, 2, true);
        return;

      case 43:
          if(hoverSprite == null)
              hoverSprite = new Actor();
          hoverSprite.setupAnim(43, 0, 50, 0, -99, -99, -99, 2, true);
          return;

      case 46:
      case 47:
          initAvatar(type - 46);
          return;

      case 55:
        if(cornerWidget == null)
            cornerWidget = new Actor();
        cornerWidget.instant = false;
        cornerWidget.setupAnim(55, 17, 74, 0, -99, -99, 0, 2, false);
        return;

      case 58:
      {
          // kindTable holds 9-byte records indexed by type: the sheet id at +0, the image id at
          // +4 and the load mode byte at +8. Record 58 starts at 58 * 9 = 522.
          int imageId = readInt(kindTable, 526);
          int sheetId = readInt(kindTable, 522);
          byte loadMode = kindTable[530];
          if(leftArrow == null)
              leftArrow = new Actor(sheetId, imageId, -1, 0, false, loadMode);
          leftArrow.playAnim(0);
          leftArrow.slot = 2;
          leftArrow.layer = 2;
          if(leftWidget == null)
              leftWidget = new Actor(sheetId, imageId, -1, 0, false, loadMode);
          leftWidget.playAnim(1);
          leftWidget.slot = 2;
          leftWidget.layer = 2;
          return;
      }

      case 59:
      {
          int imageId = readInt(kindTable, 535);
          int sheetId = readInt(kindTable, 531);
          byte loadMode = kindTable[539];
          if(compass == null)
              compass = new Actor(sheetId, imageId, -1, 0, false, loadMode);
          // Passing compass.local keeps the sprite's current local setting.
          compass.setupAnim(59, 54, 45, 0, -99, -99, -99, 2, compass.local);
          return;
      }

      case 60:
        if(bannerWidget == null)
            bannerWidget = new Actor();
        bannerWidget.setupAnim(60, 0, 0, 0, 0, 0, 4, 2, true);
        return;

      case 61:
          groupBalls = new Actor[2];
          for(int i = 0; i < 2; i++)
          {
              groupBalls[i] = new Actor();
              groupBalls[i].setupAnim(61, 0, 0, 0, -99, -99, 1, 1, true);
          }

          // The left button sits 34 pixels right of baseX and the right one 115 pixels right of
          // it, both 131 below baseY.
          groupBalls[0].setPos((baseX - 37) + 3, baseY + 131);
          groupBalls[1].setPos(baseX + 115, baseY + 131);
          return;

      case 66:
      {
          int imageId = readInt(kindTable, 598);
          int sheetId = readInt(kindTable, 594);
          byte loadMode = kindTable[602];
          if(ghostBall == null)
              ghostBall = new Physics(0x200, new Actor(sheetId, imageId, -1, 0, false, loadMode));
          ghostBall.typeId = 66;
          ghostBall.sprite.slot = 1;
          ghostBall.sprite.kind = 66;
          ghostBall.sprite.setPos(45, 120);
          return;
      }

      case 67:
      {
          // This is the same 9-byte record layout. Only type 67 reaches this case, so index is 0
          // and matches the single extraSprites entry.
          int nodeOffset = 9 * type;
          int imageId = readInt(kindTable, nodeOffset + 4);
          int sheetId = readInt(kindTable, nodeOffset + 0);
          byte loadMode = kindTable[nodeOffset + 8];
          int index = type - 67;
          if(extraSprites[index] == null)
              extraSprites[index] = new Actor(sheetId, imageId, -1, 0, false, loadMode);
          extraSprites[index].setupAnim(type, 64, 80, 0, 0, -99, -99, 2, false);
          return;
      }

      case 77:
          bannerSprite = new Actor();
          bannerSprite.kind = 77;
          bannerSprite.slot = 1;
          bannerSprite.layer = 2;
          bannerSprite.local = false;
          return;

      case 83:
          aimPreview = new Actor();
          aimPreview.setupAnim(83, 0, 0, -99, -99, -99, 0, 0, false);
          aimPreview.instant = true;
          return;

      case 85:
          resetAudio();
          loadStartupResources();
          preloadAudio();
          return;

      case 86:
          acquireResource(50);
          loadResources(-1);
          loadTables();
          releaseResource(50);
          loadResources(-1);
          return;

      case 87:
        loadMathTables();
        return;

      case 88:
          loadTableColors();
          break;

      case 91:
        if(endWidget == null)
            endWidget = new Actor(4, 36);
        endWidget.setPos(64, 80);
        endWidget.slot = 1;
        endWidget.instant = false;
        return;

      default:
        break;
    }
}

private static void initAvatar(int idx) {
    // Records use the same 9-byte layout: idx 0 reads record 46 at offset 414, and idx 1 reads
    // record 47.
    int kind = idx + 46;
    int imageId = readInt(kindTable, 4 + kind * 9);
    int sheetId = readInt(kindTable, 0 + kind * 9);
    byte loadMode = kindTable[8 + kind * 9];
    if(avatars[idx] == null)
        avatars[idx] = new Actor(sheetId, imageId, -1, 0, false, loadMode);
    avatars[idx].setupAnim(46, 0, 0, -99, -99, -99, 1, 1, true);
}

  private static void shakeActors() {
    for(Physics body = cueBall; body != null && body.typeId <= 15; body = body.next) {
      // Masking with 0x28 leaves 0, 8, 32 or 40. The shift left and right by 14 cancel out, so
      // each step is 0, 1304, 5216 or 6520, and never negative. Walking stops at the first body
      // whose typeId is above 15.
      body.shift(0, (int)(163L * ((random.nextInt() & 0x28) << 14) >> 14));
      body.shift((int)(163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
    }
  }

  private static void animateActors() {
    for(Physics body = cueBall; body != null && body.typeId <= 15; body = body.next)
      body.sprite.playAnim(body.typeId <= 8 ? 2 : 2 + (random.nextInt() & 3));
  }

    // values are fixed-point with 14 fractional bits
    static void aimActor(Physics body, boolean tip) {
      // A tip shot always uses full strength, 16384 (1.0 in this fixed-point scale), whatever
      // aimStrength holds.
      int strength = tip ? 16384 : aimStrength;
    normalize(aimDirection);
    copyVector(body.basePos, aimDirection);
    body.scale = (int)(strength * 3194880L >> 14);
    if(autoAim && vectorLengthSquared(aimVector) <= 0x40000 && strength >= 12288)
    {
      // Only strength above 12288 (0.75) adds speed. Full strength 16384 gives 4096 * 1500 >> 14 =
      // 375, and drag is a third of that, 125.
      int speed = 1500 * (strength - 12288) >> 14;
      body.speed = speed;
      body.drag = speed / 3;
      return;
    }
    // Dividing a value shifted left by 28 by 147456 and then shifting right by 14 is the same as
    // dividing it by 9. So x is -aimVector[1]/9 and y is aimVector[0]/9, both with 14 fractional bits.
    // For example, aimVector[1] = -147456 gives x = 16384, which is 1.0.
    int x = (int)(((long)-aimVector[1] << 28) / 147456L >> 14);
    int y = (int)(((long)aimVector[0] << 28) / 147456L >> 14);
    copyVector(body.offset, aimDirection);
    scaleVector(body.offset, (int)(x * 3080192L >> 14));
    if(autoAim)
    {
      int side[] = new int[2];
      copyVector(side, aimDirection);
      perpendicular(side);
      scaleVector(side, (int)(y * 3080192L >> 14));
      subtractVector(body.offset, side);
    } else
    {
      scaleVector(body.offset, strength);
      body.rotation = (int)((long)strength * y >> 14);
    }
  }

  private static void rotateAim(int angle) {
    rotateVector(aimDirection, angle);
    // Clearing the index makes the next cycleTarget search again from the new heading instead of
    // stepping from the old target.
    sortedIndex = -1;
  }

  private static void cycleTarget(int dir) {
    if(sortedCount <= 0) return;

    if(sortedIndex < 0) {
      int degree = arcTangent2(aimDirection[1], aimDirection[0]);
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
    Physics body = actorSlots[sortedActors[sortedIndex][1]];
    setVector(aimDirection, body.x - cueBall.x, body.y - cueBall.y);
  }

/**
 * Collects enabled actors other than cueBall whose typeId bit is set in ballMasks[currentPlayer * 4 +
 * 1]. It then orders them by angle from cueBall, ascending, with a selection sort that swaps row
 * references. All 16 actorSlots entries must be non-null.
 */
private static void sortActorsByAngle() {
    sortedCount = 0;
    sortedIndex = -1;
    for(int idx = 0; idx < 16; idx++)
        if (!actorSlots[idx].potted && (actorSlots[idx] != cueBall) &&
            (ballMasks[(currentPlayer << 2) + 1] & 1 << actorSlots[idx].typeId) != 0) {
            int angle = arcTangent2(actorSlots[idx].y - cueBall.y, actorSlots[idx].x - cueBall.x);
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
    cueDistance = 0x20000;
    if(!breakDone)
      setVector(aimDirection, 0, 0x4000);
    rotateAim(0);
    setVector(aimVector, 0, 0);
    autoAim = false;
    aimStrength = 0;
    powerLevel = 0;
    powerRising = true;
    byte result = 0;
    byte ballIndex = 0;
    if(autoSelect && gameMode == 0) {
      // The loop stops once a second match is found. onlyBallLeft gets a slot index only when exactly one
      // actor qualifies, and gets 0 otherwise.
      for(int idx = 1; idx < 16 && result <= 1; idx++) {
        if(!actorSlots[idx].potted && (ballMasks[(currentPlayer << 2) + 0] & 1 << actorSlots[idx].typeId) != 0) {
          result++;
          ballIndex = (byte)idx;
        }
      }

      onlyBallLeft = result == 1 ? ballIndex : (byte)0;
    }
  }

 private static boolean isKeyActive(int keys) {
    if(
            (keyState & ~previousKeys & keys) != 0 ||
            ((keyState & keys) != 0 && lastKeyTime + 300L < startTime)
    )
      return true;
    return false;
  }

  private static boolean isSlotActive(int slot)
  {
    // -1 stands for no slot, as in updateHud.
    return slot >= 0 && slotActive[slot];
  }

  private void updateHud(int leftLabel, int rightLabel)
  {
    if(leftLabel != -1)
    {
      slotActive[0] = true;
      setSpriteName(hudSprites[0], lookupString(leftLabel));
      hudSprites[0].x = 2;
      hudSprites[0].y = 153;
      hudSprites[0].id = 0;
      hudSprites[0].push();
    } else
    {
      releaseSlot(0);
    }
    if(rightLabel != -1)
    {
      slotActive[1] = true;
      setSpriteName(hudSprites[1], lookupString(rightLabel));
      // This right-aligns the label with a 2-pixel margin on each side of the 128-pixel screen. A
      // text width of 40 gives x = 84.
      hudSprites[1].x = (128 - 2) - textWidth(lookupString(rightLabel)) - 2;
      hudSprites[1].y = 153;
      hudSprites[1].id = 0;
      hudSprites[1].push();
    } else
    {
      releaseSlot(1);
    }
  }

  private static void releaseSlot(int slot) {
    // Releasing a slot that is not active does nothing, so repeated releases are harmless.
    if(isSlotActive(slot)) {
      hudSprites[slot].pop();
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

      actorSlots[0].sprite.local = true;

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
    Actor.splash();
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

    private void setNeedsRepaint(boolean needed) {
        needsRepaint = needed;
        updateScreen();
    }

    private void updateScreen() {
        backgroundRedrawn = false;
        switch(screenStack[screenDepth]) {
            case 28:
            case 29:
            case 70:
                // At depth 0 these screens always repaint the background. Deeper in the stack they
                // repaint only while hasFocus is set.
                if(screenDepth == 0) {
                    backgroundRedrawn = true;
                    needsRepaint = false;
                    backGraphics.setClip(0, 0, 128, 160);
                    drawBackground(backGraphics);
                    return;
                } else
                if(screenDepth == 0 || hasFocus) {
                    if(hasFocus) {
                        backgroundRedrawn = true;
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
                    backgroundRedrawn = true;
                    needsRepaint = false;
                    if(clipEnabled)
                        backGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                    else
                        backGraphics.setClip(0, 0, 128, 160);
                    drawBackground(backGraphics);
                }
                return;

            default:
                // Other screens redraw the title image only when a repaint was requested. backgroundRedrawn
                // reports whether any redraw happened.
                if(!needsRepaint)
                    return;
                break;
        }
        backgroundRedrawn = true;
        needsRepaint = false;
        drawTitleImage();
    }

  static void drawSpinPanel(Graphics g, int offsetX, int offsetY) {
    g.setClip(offsetX, offsetY, 128, 60);
    drawBorder(g, offsetX, offsetY, 127, 59);
    g.setColor(0);
    g.setClip(offsetX + 2, offsetY + 2, 124, 56);
    g.fillRect(offsetX + 2, offsetY + 2, 127, 59);
      Actor.drawSphereButton(g, 0, offsetX + 54 - 10, offsetY + 30 - 10, 21);
    g.setClip(offsetX + 2, offsetY + 2, 124, 56);
    drawCrosshair(g, offsetX + 54 - 1, offsetY + 30 - 1);
    int dotX = aimVector[0] >> 14;
    int dotY = aimVector[1] >> 14;
    if(dotX >= 0) dotX++;
    if(dotY >= 0) dotY++;
    // The cast truncates toward zero. With the +1/-1 around it, 9 maps to 8, 0 maps to -1 and -10
    // maps to -9. The clamps below keep the dot within -9 to 8 of the centre.
    dotX = (int)(dotX * 0.9D);
    dotY = (int)(dotY * 0.9D);
    if(dotX >= 0) dotX--;
    if(dotY >= 0) dotY--;
    if(dotX == 8 && dotY == -1) dotX--;
    if(dotX == -1 && dotY == 8) dotY--;
    if(dotX == -10) dotX = -9;
    if(dotX == 9) dotX = 8;
    if(dotY == -10) dotY = -9;
    if(dotY == 9) dotY = 8;
    g.setColor(0x7c8e);
    g.fillArc(54 + offsetX - 2 + dotX, (30 + offsetY - 2) + dotY, 5, 5, 0, 360);
      compass.playAnim(autoAim ? 1 : 0);
      drawingCompass = true;
      int compassFrame = SpriteSheet.cache[compass.kind].blocks[compass.mode][1 + compass.frame] & 255;
      compass.paint(compassFrame, offsetX + 54 + dotX, offsetY + 30 + dotY, g);
      drawingCompass = false;
      drawText(g, lookupString(3211278), offsetX + 3, offsetY + 10, 0);
      drawText(g, lookupString(autoAim ? 3211280 : 3211279), offsetX + 68, offsetY + 10, 0);
      drawCentered(g, lookupString(3211281), 59, offsetY + 51, 0);
  }

  private static void updateActors() {
    for(Physics body = firstBody; body != null; body = body.next)
        if(!body.potted) {
            // Sprites of kind 0 are forced onto layer 1 before being added.
            if (body.sprite.kind == 0)
                body.sprite.layer = 1;
            body.sprite.push();
        }
}

private static void disposeActors() {
    for(Physics body = firstBody; body != null; body = body.next)
      body.sprite.pop();
  }

    private static Actor allocNamedSprite(String name) {
        for(int i = 0; i < 25; i++)
            if(layers[i].kind == -1) {
                labelTable[i] = name;
                // Kind -2 marks the layer as in use, and sequence stores its own index so
                // labelTable[sequence] finds its name.
                layers[i].kind = -2;
                layers[i].mode = i;
                layers[i].id = 0;
                return layers[i];
            }

        return null;
    }

  private static void setSpriteName(Actor sprite, String name) {
    if(sprite != null)
      labelTable[sprite.mode] = name;
  }

private static void releaseSprite(Actor sprite) {
    sprite.pop();
    // This undoes allocNamedSprite: the name is cleared and kind -1 makes the layer free again.
    labelTable[sprite.mode] = null;
    sprite.kind = -1;
    sprite.id = 0;
    sprite.frame = 0;
}

  private static void releaseButtons() {
    leftArrow.pop();
    leftWidget.pop();
    releaseSprite(messageSprite);
    cornerWidget.pop();
  }

    static boolean introDelay = true;


    private static void assignGroups(int first, int second) {
        tableOpen = false;
        groupsAssigned = true;
        groupNoticePending[0] = true;
        groupNoticePending[1] = true;

        // Each player owns four ballMasks entries, so first and second must be 0 or 1 to stay
        // inside the 8-entry array. Only the first two entries of each group are set.
        ballMasks[(first << 2) + 0] = 254;
        ballMasks[(second << 2) + 0] = 65024;
        ballMasks[(first << 2) + 1] = 254;
        ballMasks[(second << 2) + 1] = 65024;
        groupBalls[first].frame = 3;
        groupBalls[second].frame = 11;

        groupBalls[0].instant = false;
        groupBalls[1].instant = false;
        groupBalls[0].push();
        groupBalls[1].push();
    }

    private static void initTextSprites() {
        for (int i = 0; i < 25; i++) {
            layers[i] = new Actor();
            layers[i].kind = -1;
        }

        if (nameLabels == null) {
            nameLabels = new Actor[2];
        }

        if (nameLabels == null) {
            nameLabels = new Actor[2];
        }

        for (int i = 0; i < 2; i++) {
            nameLabels[i] = allocNamedSprite("");
            nameLabels[i].setupAnim(39, 0, 0, -99, -99, -99, 1, 1, true);
        }

        for (int i = 0; i < 2; i++) {

            hudSprites[i] = allocNamedSprite("");
            hudSprites[i].setupAnim(39, 0, 151, -99, -99, 0, 8, 2, false);
            answerLabels[i] = allocNamedSprite("");
            answerLabels[i].setupAnim(39, answerLabels[i].x, 151, -99, -99, 0, 8, 2, answerLabels[i].local);
            answerLabels[i] = allocNamedSprite("");
        }

        answerLabels[2] = allocNamedSprite("");
        answerLabels[2].setupAnim(39, 64, 151, -99, -99, 0, 8, 2, answerLabels[0].local);

    }

    private static void finishLoading() {
        // Nothing is left to do: the resources acquired after this call load in state 2.
    }

    /**
     * Loads only when data is null, so the caller must store the result to avoid reloading.
     */
    private static byte[] ensureBytes(byte[] data, int id) {
        if (data == null) {
            acquireResource(id);
            loadResources(-1);
            data = getBytes(id);
        }
        return data;
    }

    private static int[] ensureInts(int[] data, int id) {
        if (data == null) {
            acquireResource(id);
            loadResources(-1);
            byte[] bytes = getBytes(id);
            // Trailing bytes beyond a multiple of four are ignored; 10 bytes yield 2 ints.
            int[] pool = new int[bytes.length >> 2];
            int n = 0;
            for (int i = 0; i < pool.length; i++) {
                pool[i] = readInt(bytes, n);
                n += 4;
            }
            data = pool;
            // The raw bytes are released once copied into ints. ensureBytes keeps its resource
            // because it returns those bytes themselves.
            releaseResource(id);
            loadResources(-1);
        }
        return data;
    }

    private static void loadTableColors() {
        tableColors = ensureBytes(tableColors, 60);
    }


    static int centerX;
    static int menuBaseX;

    /**
     * Scrolls the wheel menu, keeps its entries wrapping around and
     * animates the cursor next to the selected entry.
     */
    private void updateMenuScroll() {
        int step = 0;

        if (fadeActive || titleMenuClosed) {

            openMenu(6);
            selectedIndex = titleEntry;
            listWidgets[0].pop();
            // Subtraction binds tighter than the shift, so this is (37 - height) / 2 added to 90,
            // which centres the frame inside the 90..127 band also used for clipRect; a height of
            // 9 gives 104.
            centerX = 90 + (37 - (SpriteSheet.cache[35].frameInfo[2] & 255) >> 1);

            int widest = 0;

            // Rows are laid out starting from the selected entry, so it lands on centerX with the
            // following entries below it. After half the entries minus one, rowY jumps to the top,
            // and the remaining entries wrap above. With 8 entries, rows 4 to 7 start at centerX -
            // 48.
            for (int rowY = centerX, i = 0, slot = selectedIndex; i < itemCount; ++slot) {
                if (slot >= itemCount) {
                    slot = 0;
                }

                listWidgets[slot].y = rowY;
                listWidgets[slot].local = true;
                if (i == (itemCount >> 1) - 1) {
                    rowY = centerX - (itemCount >> 1) * 12;
                } else {
                    rowY += 12;
                }

                int width;
                // Every index from 0 to itemCount-1 is visited exactly once, so widest ends up as
                // the width of the widest label, whatever order the rows are placed in.
                if ((width = maxLineWidth(labelTable[listWidgets[i].mode])) > widest) {
                    widest = width;
                }

                ++i;
            }

            cursorWidget.x = 64 - (widest >> 1) - 7;
            cursorWidget.y = 108;
            menuBaseX = cursorWidget.x;
        }

        // The + itemTotal before % keeps the index non-negative, because Java's % returns a
        // negative result for a negative left operand.
        listWidgets[(selectedIndex + 1 + itemTotal) % itemTotal].push();

        listWidgets[selectedIndex].push();
        listWidgets[(selectedIndex - 1 + itemTotal) % itemTotal].push();
        int clip = 0;

        if (fadeActive) {
            pathLength = 0;
            Actor.loadShadeTable(0);

            clipRect[clip++] = 0;
            clipRect[clip++] = 90;
            clipRect[clip++] = 128;
            clipRect[clip++] = 37;
            fadeActive = false;
            pathStep = 0;
            cursorWidget.x = cMIDlet.languageIndex == 0 ? 0 : 20;
            cursorWidget.y = 108;
            cursorWidget.push();
            leftArrow.setPos(64, clipRect[1] - -2);
            leftArrow.push();
            leftWidget.setPos(64, clipRect[1] + clipRect[3] - 2);
            leftWidget.push();
            updateHud(-1, 3211267);
        } else {
            clipEnabled = true;
        }

        int pressed;
        if ((keyState & ~previousKeys & 2129952) != 0) {
            pressed = 1;
        } else {
            pressed = 0;
        }

        // Each frame moves the rows 4 pixels toward slideDirection = 0, so a value of 12 takes
        // three frames. The two rows two places away are removed only while idle.
        if (slideDirection == 0 && pathLength < 2 && pressed == 0) {
            titleWidget.marked = true;
            listWidgets[(selectedIndex + 2 + itemTotal) % itemTotal].pop();
            listWidgets[(selectedIndex - 2 + itemTotal) % itemTotal].pop();
            moveSelection(true, false);
        } else if (slideDirection < 0 && pathLength < 2) {
            step = 4;
        } else if (slideDirection > 0 && pathLength < 2) {
            step = -4;
        }

        slideDirection += step;
        if (step != 0) {
            pathLength = 1;
            titleWidget.marked = true;
            int top = centerX - (itemCount >> 1) * 12;
            int bottom = centerX + (itemCount >> 1) * 12;

            for (int i = 0; i < itemCount; ++i) {
                listWidgets[i].y += step;
                // Rows leaving the band wrap to the other end. The span bottom - top equals
                // itemCount * 12, which is 96 for 8 entries, so spacing is kept.
                if (listWidgets[i].y >= bottom) {
                    listWidgets[i].y -= bottom - top;
                } else if (listWidgets[i].y < top) {
                    listWidgets[i].y += bottom - top;
                }

                listWidgets[i].marked = true;
            }

            setNeedsRepaint(true);

        }

        if (slideDirection == 0 && pathLength == 1) {
            pathLength = 0;
        }

        // The exit slide in phase 3 starts only from an idle menu and only for entries 0 and 7.
        if (pathLength == 0 && (keyState & ~previousKeys & 2129952) != 0 && (selectedIndex == 0 || selectedIndex == 7)) {
            pathLength = 3;
        }

        if (pathLength == 0 || pathLength == 1) {
            pathStep += 6;
        } else if (pathLength == 2) {
            pathStep += 12;
            // offset climbs by 12 while this window is 17 values wide (184 to 200 inclusive), so
            // the check cannot be stepped over. The wrap at 256 only happens after the window.
            if (pathStep >= 184 && pathStep <= 200) {
                tryStart(11);
                pathLength = 3;
                pathStep = cursorWidget.x;
            }

            cursorWidget.marked = true;
        } else if (pathLength == 3) {
            cursorWidget.x += 12;
            // The cursor stops at the selected label's left edge, which is its centre x minus half
            // its widest line.
            if (cursorWidget.x >= listWidgets[selectedIndex].x - (maxLineWidth(labelTable[listWidgets[selectedIndex].mode]) >> 1)) {
                cursorWidget.x = listWidgets[selectedIndex].x - (maxLineWidth(labelTable[listWidgets[selectedIndex].mode]) >> 1);
                pathLength = 4;
            }

            listWidgets[(selectedIndex + 1 + itemTotal) % itemTotal].marked = true;
            listWidgets[selectedIndex].marked = true;
            listWidgets[(selectedIndex - 1 + itemTotal) % itemTotal].marked = true;
            setNeedsRepaint(true);
        } else if (pathLength == 4) {
            listWidgets[selectedIndex].x += 16;
            // Phase 4 ends once the label's centre passes 192, pushing it past the 128-pixel
            // screen width.
            if (listWidgets[selectedIndex].x - 64 > 128) {
                pathLength = 5;
            }

            listWidgets[(selectedIndex + 1 + itemTotal) % itemTotal].marked = true;
            listWidgets[selectedIndex].marked = true;
            listWidgets[(selectedIndex - 1 + itemTotal) % itemTotal].marked = true;
            arrowWidget.x += 16;
            setNeedsRepaint(true);

        }
        if (pathLength <= 2) {
            // offset is held at 256 or below before sinFixed. A sine of 16384 gives shift = 16384
            // * 5 >> 14 = 5 pixels.
            if (pathStep > 256) {
                pathStep -= 256;
            }

            int sine = sinFixed(pathStep);
            int shift = sine * 5 >> 14;
            cursorWidget.x = menuBaseX + shift;
        }
    }

    private void startGame() {
        gameMode = selectedMode;

        matchState = 4;
        if (gameMode == 0) {
            initActorChain();
            rackBalls(61);
        }

        shakeActors();

        breakDone = false;
        shotReady = false;

        resetGame();


        matchResult = 0;
        hideWidgets();
        placementRequested = true;

        setNeedsRepaint(true);

        if (titleEntry == 0) {
            queueMessageCode(2949120 + introOffsets[playerSlots[1]], 1);

            if (introDelay) {
                // This blocks the calling thread for a second before the audio restarts, and an
                // interrupt only cuts the wait short.
                try {
                    Thread.sleep(1000L);
                } catch (Exception ignored) {
                }
            }

            stopAllAudio();
            queueSound(11, true, 1);
        }

    }


    private static void loadStringTable() {
        String credits;
        if (stringTable == null) {
            int index, start = 0;
            credits = wrapText(titleText, 118);
            textLines = countLines(credits);
            stringTable = new String[textLines];
            for (int i = 0; i < textLines; i++) {
                char delim1 = '|';
                char delim2 = (char) 127;
                // A line ends at whichever of '|' or char 127 comes first. When one is missing,
                // max picks the other, and when both are missing the line runs to the end.
                index = credits.indexOf(delim1, start);
                int softIndex = credits.indexOf(delim2, start);
                if (index == -1 || softIndex == -1) {
                    index = Math.max(index, softIndex);
                } else {
                    index = Math.min(index, softIndex);
                }
                if (index == -1) {
                    index = credits.length();
                }
                stringTable[i] = credits.substring(start, index);
                start = index + 1;
            }
        }

        // At most 8 credit rows are shown, 12 pixels apart, starting at y = 118.
        creditRows = Math.min(textLines, 8);
        nextCreditLine = 0;
        int index = 118;
        for (int i = 0; i < creditRows; i++) {
            listWidgets[i] = allocNamedSprite(stringTable[nextCreditLine]);
            listWidgets[i].setupAnim(39, 64, index, -99, -99, 1, 8, 1, false);
            listWidgets[i].push();
            index += 12;
            nextCreditLine++;
        }
    }

    private static int updateMenuItems() {
        int remainCount = creditRows;
        for (int i = 0; i < creditRows; i++) {
            listWidgets[i].y -= 2;
            // Rows scroll up 2 pixels per frame. A row passing y = 30 is reused 96 pixels (8 rows)
            // lower with the next string, or released when the strings run out.
            if (listWidgets[i].y < 30) {
                if (nextCreditLine < textLines) {
                    setSpriteName(listWidgets[i], stringTable[nextCreditLine++]);
                    listWidgets[i].y += 96;
                } else {
                    releaseSprite(listWidgets[i]);
                    remainCount--;
                }
            }
        }
        // Returns how many rows are still showing; 0 means the credits have finished.
        return remainCount;
    }

    private static void updatePower() {
        // The step grows with powerLevel, from 491 at 0 to 1965 at 16384. powerLevel ping-pongs
        // between 0 and 16384 and is clamped at each end before the direction flips.
        int step = (int) (powerLevel * 1474L >> 14) + 491;
        boolean rising;
        if (powerRising) {
            powerLevel += step;
            if (powerLevel <= 16384) {
                return;
            }

            powerLevel = 16384;
            rising = false;
        } else {
            powerLevel -= step;
            if (powerLevel >= 0) {
                return;
            }

            powerLevel = 0;
            rising = true;
        }

        powerRising = rising;
    }


    static void drawRing(Graphics graphics, int slot) {
        int channel;
        // Once the colours meet, currentColor flips between colorA and colorB, so the ring keeps
        // pulsing between the two.
        if (currentColor == targetColor) {
            currentColor = currentColor == colorA ? colorB : colorA;
        } else {
            int[] from = new int[]{(currentColor & 16711680) >> 16, (currentColor & 0xff00) >> 8, currentColor & 255};
            int[] to = new int[]{(targetColor & 16711680) >> 16, (targetColor & 0xff00) >> 8, targetColor & 255};

            // Each channel of targetColor moves toward currentColor by half the gap plus one,
            // which can never overshoot. A gap of 255 closes in 8 frames: 127, 63, 31, 15, 7, 3,
            // 1, 0.
            for (channel = 0; channel < 3; ++channel) {
                if (to[channel] < from[channel]) {
                    to[channel] += (from[channel] - to[channel] >> 1) + 1;
                } else if (to[channel] > from[channel]) {
                    to[channel] -= (to[channel] - from[channel] >> 1) + 1;
                }
            }

            targetColor = to[0] << 16 | to[1] << 8 | to[2];
        }

        graphics.setColor(targetColor);
        // The clip is reset to the full 128x160 screen so that an earlier clip cannot cut the
        // ring.
        graphics.setClip(0, 0, 128, 160);
        graphics.drawArc(actorSlots[slot].sprite.x - 2, actorSlots[slot].sprite.y - 2, 4, 4, 0, 360);
    }

    private static void initLeftMenu() {
        titleWidget = new Actor();
        titleWidget.setupAnim(82, 0, 0, -99, -99, -99, 7, 2, true);
        int clip = 0;
        clipRect[clip++] = 0;
        clipRect[clip++] = 90;
        clipRect[clip++] = 128;
        clipRect[clip++] = 37;
        titleWidget.push();
    }

    private static void initTitle() {
        cursorWidget = new Actor();
        cursorWidget.setupAnim(24, 30, 108, -99, -99, 0, 0, 2, false);
    }

    private static void initSprites() {
        itemTotal = 2;
        // Entry 1 is selected by default, and entry 0 only for those two menus while titleEntry is 0.
        selectedIndex = 1;
        if ((menuId == 3080202 || menuId == 3080204) && titleEntry == 0) {
            selectedIndex = 0;
        }

        int upperTextId = 3211269;
        int lowerTextId = 3211268;

        setSpriteName(answerLabels[1], lookupString(upperTextId));
        answerLabels[1].setupAnim(39, 64, bannerWidget.y + bannerWidget.mode - 9 - 3, -99, -99, 1, 8, 2, true);

        answerLabels[1].push();
        setSpriteName(answerLabels[0], lookupString(lowerTextId));
        answerLabels[0].setupAnim(39, 64, bannerWidget.y + bannerWidget.mode - (26 - 8) - 3 - 3, -99, -99, 1, 8, 2, true);
        answerLabels[0].push();
        arrowWidget.y = answerLabels[selectedIndex].y + 1;
        arrowWidget.local = true;
        arrowWidget.push();
    }


    private static void updateMenu() {
        int direction = 0;
        if ((keyState & ~previousKeys & 1573184) != 0) {
            direction = 1;
        } else if ((keyState & ~previousKeys & 393236) != 0) {
            direction = -1;
        }
        if (direction != 0) {
            arrowWidget.drawSelected(backGraphics, 0, 0);
            answerLabels[selectedIndex].marked = true;
            // The selection wraps within itemTotal entries.
            selectedIndex = (selectedIndex + direction + itemTotal) % itemTotal;
            int shift = 0;
            if (selectedIndex == 0) {
                shift = 1;
            }

            // For either index the arrow ends up one pixel below its label: index 0 adds shift 1,
            // and index 1 adds itself.
            arrowWidget.y = shift + answerLabels[selectedIndex].y + selectedIndex;
            arrowWidget.marked = true;
            {
                answerLabels[selectedIndex].marked = true;
            }
        }

    }

    private static void resetCircles() {
        if (actorSlots != null) {
            for (int i = 0; i < 16; ++i) {
                actorSlots[i].timer = 0;
                setVector(actorSlots[i].source, 0, 0);
                setVector(actorSlots[i].dest, 0, 0);
                actorSlots[i].angle = 0;
                actorSlots[i].velocity[0] = 0;
                actorSlots[i].velocity[1] = 0;
            }
        }

    }


    private void resetScreen() {
        aimLocked = false;
        ghostBall.sprite.push();
        ghostBall.sprite.local = false;
        updateHud(-1, 3211271);
        cueStick.sprite.mode = 0;
        cueBall.outOfPlay = false;
        cueBall.path = null;
        cueBall.potted = false;
        cueBall.velocity[0] = 0;
        cueBall.velocity[1] = 0;
        cueBall.sprite.playAnim(2);
        cueBall.sprite.setLayer(2);
        cueBall.sprite.push();
        cueBall.state = 3;

        if (placementRequested && !breakDone) {
            cueStick.sprite.pop();
            dialogOpen = true;
            setNeedsRepaint(true);
        } else {
            if (!cuePlaced) {
                cueBall.x = 737280;
                cueBall.y = -1966080;
            }

        }

        // Each palette entry takes four bytes of tableColors, so tableColors must be loaded
        // before this runs. colorB is white.
        colorA = readInt(tableColors, colorIndex << 2);
        colorB = 16777215;
    }

    private static void initDynamicMenu() {
        for (int i = 0; i < messageLines.length; ++i) {
            if (messageLines[i] != null) {
                listWidgets[i] = allocNamedSprite(messageLines[i]);
                listWidgets[i].kind = 39;
                listWidgets[i].setPos(64, 103 + i * 14);
                listWidgets[i].id = 1;
                listWidgets[i].local = true;
                listWidgets[i].push();
            }
        }

    }

    private void showResult() {
        setNeedsRepaint(true);

        // A messageType of -1 shows no extra sprite. extraSprites holds one entry, so 0 is the
        // only other valid value.
        if (messageType != -1) {
            selectedWidget = extraSprites[messageType];
            selectedWidget.playAnim(bannerSequence);
            selectedWidget.instant = messageHidden;
            selectedWidget.push();
        }

        bannerTime = 1500;
        initDynamicMenu();

        switch (messageType) {
            case 0:
                avatars[playerSlots[currentPlayer]].mode = 0;
                playSoundClip(8, true, 1);
                break;
            default:
                break;
        }

        avatars[playerSlots[currentPlayer]].local = false;
    }

    private void beginStrike() {
        updateHud(-1, 3211271);
        resumeStrike = false;
        needsRepaint = true;
        cueStick.sprite.mode = 9;
        // backswing is (aimStrength * 96 + 49152) / 4; strength 0 gives 12288 and strength 100
        // gives 14688.
        backswing = aimStrength * 96 + 49152 >> 2;
        viewActive = false;
        Physics.reset();
        collisionCount = 0;
        aimActor(cueBall.probe, false);
        if (!breakDone) {
            presimulate();
            recordedFrames = 0;
        }

    }

    private static void showWin() {
        hideWidgets();
        disposeActors();
        cueStick.sprite.pop();
        setTimer(3000L);
        endWidget.push();
        endWidget.mode = 2;
    }

    private static void showLose() {
        hideWidgets();
        disposeActors();
        cueStick.sprite.pop();
        pressed = false;
        setTimer(3000L);
        // The end widget is shown on a loss only while scoreBase is 0.
        if (scoreBase == 0) {
            endWidget.push();
            endWidget.mode = 0;
        }
    }

    private void updateLoading() {
        switch (loadPhase) {
            case 0: {
                int loaded = loadResources(500);
                if (loaded == -1) {
                    ++loadPhase;
                } else {
                    loadedCount += loaded;
                }
                break;
            }
            case 1:
                initGrid();
                ++loadPhase;
                break;
            case 2:
                prepareLevel(planRow);
                ++loadPhase;
                break;
            case 3:
                // A return of -1 marks the end of loading. The pending count is then added so
                // loadedCount catches up before per-entry loading starts at stage 3.
                int loaded = loadResources(500);
                if (loaded == -1) {
                    loadedCount += getPendingCount();
                    planStage = 3;
                    planEntry = 0;
                    ++loadPhase;
                } else {
                    loadedCount += loaded;
                }
                break;
            case 4:
                // One plan entry is processed per frame. The stage advances when the next cursor
                // position has no slot, and planLoaded is set only on reaching stage 5.
                if (!isEnabled(planRow)) {
                    switch (planStage) {
                        case 3:
                            pushEntry(planStage, planRow, planEntry);
                            break;
                        case 4:
                            if (hasEntry(planStage, planRow, planEntry)) {
                                setupKind(loadPlan[planStage][planRow][planEntry]);
                            }
                            break;
                        default:
                            loadEntry(planStage, planRow, planEntry);
                    }

                    ++planEntry;
                    ++loadedCount;
                    if (!hasEntry(planStage, planRow, planEntry)) {
                        ++planStage;
                        finishedCount += planEntry - 1;
                        planEntry = 0;
                    }

                    if (isEnabled(planRow)) {
                        ++loadPhase;
                    } else if (planStage == 5) {
                        ++loadPhase;
                        planLoaded[planRow] = true;
                    }
                }
                break;
            default:
                break;
        }

        if (loadPhase >= 3) {
            // loadTotal must be non-zero once loadPhase reaches 3. The bar is at most 34 pixels
            // inside the 36-pixel frame; 17 of 68 steps fills 8.
            int filled = 34 * loadedCount / loadTotal;

            backGraphics.setClip(0, 0, 128, 160);
            backGraphics.setColor(16724787);
            backGraphics.drawRect(46, 115, 36, 6);
            backGraphics.setColor(16777215);
            backGraphics.fillRect(47, 116, filled, 5);
        }

    }

    private static void announceGroup() {
        // This fires only for player 0 and clears groupNoticePending first, so the notice is queued
        // once until assignGroups sets it again. Frames other than 1, 3 and 11 return without a
        // message.
        if (currentPlayer == 0 && groupNoticePending[0]) {
            groupNoticePending[currentPlayer] = false;
            int messageCode;
            switch (groupBalls[currentPlayer].frame) {
                case 1:
                    messageCode = 3014668;
                    break;
                case 3:
                    messageCode = 3014670;
                    break;
                case 11:
                    messageCode = 3014669;
                    break;
                default:
                    return;
            }

            queueMessageCode(messageCode, 0);
        }

    }

    // Leaving the shot result: a change of turn leaves visits at 0 or below, and the incoming
    // player then gets two visits after a shot that gave ball in hand (0x40 or 0x4000), one
    // otherwise.
    private static void advanceTurn() {
        viewActive = true;
        if (visits <= 0) {
            visits = (byte) ((shotFlags & 0x4040) != 0 ? 2 : 1);
        }
        announceGroup();
    }

    private void closeText() {
        popScreen();
    }

    private static void loadVersion() {
        switch (textKind) {
            case 2:
                subtitleText = " ";
                acquireResource(44);
                loadResources(-1);
                // The "%s" in the looked-up string is replaced by the MIDlet-Version application
                // property.
                titleText = replaceFirst(lookupString(2883584), "%s", ((MIDlet) GameMidlet.midlet).getAppProperty("MIDlet-Version"));
                break;
            default:
                break;
        }

    }

    /**
     * Returns one "%t" for every occurrence of "%t" found from the last '|' onwards.
     */
    private static String buildPattern(String text) {
        if (text == null) {
            return "";
        } else {
            String token = new StringBuffer().append('%').append('t').toString();
            String result = "";
            int length = text.length();

            int found;
            // A string without '|' makes lastIndexOf return -1, which indexOf treats as 0, so the
            // whole text is searched. "a|%t x %t" gives "%t%t".
            for (int from = text.lastIndexOf('|', length); ((found = text.indexOf(token, from)) != -1) & found <= length; found = text.indexOf(token, from)) {
                result = new StringBuffer().append(result).append(token).toString();
                from = found + 1;
            }

            return result;
        }
    }

    private static void setSpriteFlags(boolean fixed, boolean includeFirst, boolean marked, boolean remove) {
        // When includeFirst is false, slot 0 is left unchanged. All 16 actorSlots are covered
        // otherwise.
        for (int i = includeFirst ? 0 : 1; i < 16; ++i) {
            actorSlots[i].sprite.local = fixed;
            (actorSlots[i].sprite).marked = marked;
            if (remove) {
                actorSlots[i].sprite.pop();
            }
        }

    }

    private void tryStart(int clip) {
        // These calls do nothing while getFinishedSound returns 0. tryStart plays the clip at
        // once, while tryPlay queues it.
        if (getFinishedSound() != 0) {
            playSoundClip(clip, true, 1);
        }

    }

    private void tryPlay(int clip) {
        if (getFinishedSound() != 0) {
            queueSound(clip, true, 1);
        }

    }
}
