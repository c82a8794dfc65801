package QuateTro;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PokerGameCanvas extends Canvas implements Runnable {

	boolean active = false;

	static PokerGameCanvas instance;

	private static Object[] resources;

	private static DataInputStream dataStream = null;

	public static byte[] saveData;

	private static Sprite activeSprite;

	private static Image[] images = {null, null, null, null};

	private static int currentImageId = -1;

	private static byte charSpacing;
	private static byte menuStep;
	private static byte state;
	private static byte lineHeight;

	private static int scrollX = 0;
	private static int scrollY = 0;

	private static int currentBank = -1;

	static int previousKeyState;
	static int keyState;

	static int cursorX;
	static int cursorY;

	static int holdTimer;

	static boolean drawDirty;

	static int[] channelVolumes = new int[16];

	static int[] colorTable;
	static int[] levelOffsets;

	static Entity currentEntity = null;
	static Sprite mainSprite;
	static int[] valueList = null;
	static int[] slotValues = new int[8];
	static Entity[] entities;
	static int[][] pointPairs = new int[5][2];

	static int elapsed;

	// Marks a soft line break (127) after the last word that still fits in the given width.
	private static String wrapText(String s, int i) {
		// k starts at minus one space width, so the first word is not charged a leading space.
		int j = 0;
		int k = -menuStep;
		int l = 0;
		int i1 = -1;
		if (s.length() == 0) {
			return s;
		}
		byte abyte0[] = s.getBytes();
		for (int j1 = 0; j1 < abyte0.length; j1++) {
			if (abyte0[j1] == 32 || abyte0[j1] == 124 || abyte0[j1] == 127 || abyte0[j1] == '-') {
				if (k + l + j + menuStep > i) {
					abyte0[i1] = 127;
					k = j;
				} else {
					k = k + (j + menuStep);
				}
				// '|' resets both the line width and the tab offset. A soft break (127) resets
				// only the width.
				if (abyte0[j1] == 124) {
					k = -menuStep;
					l = 0;
				} else if (abyte0[j1] == 127) {
					k = -menuStep;
				}
				j = 0;
				i1 = j1;
			} else if (abyte0[j1] == 37 && j1 + 1 < abyte0.length && abyte0[j1 + 1] == 116) {
				l += state;
			} else if (abyte0[j1] != 95) {
				byte byte0;
				if ((byte0 = saveData[abyte0[j1] & 0xff]) >= 0) {
					j += Dialog.cache[35].frameInfo[byte0 * 3 + 1] & 0xff;
					j += charSpacing;
				} else {
					j += menuStep;
				}
			}
		}

		if (k + j + menuStep > i) {
			abyte0[i1] = 127;
		}
		return new String(abyte0);
	}

	private static Image recolorImage(int i, int j) {
		int ai[] = new int[images[0].getWidth() * images[0].getHeight()];
		images[0].getRGB(ai, 0, images[0].getWidth(), 0, 0,
				images[0].getWidth(), images[0].getHeight());
		int ai1[] = new int[10];
		int count = 0;
		for (int j1 = ai.length - 1; j1 >= 0; j1--) {
			boolean flag = false;
			for (int l1 = 0; l1 < count; l1++) {
				if (ai1[l1] != ai[j1]) {
					continue;
				}
				flag = true;
				break;
			}

			if (!flag) {
				count++;
				ai1[count - 1] = ai[j1];
			}
			// Pixels with either of these two exact values become j, and opaque white (-1) becomes
			// i. All other pixels keep their colour.
			if (ai[j1] == -11206473 || ai[j1] == -11206469) {
				ai[j1] = j;
			}
			if (ai[j1] == -1) {
				ai[j1] = i;
			}
		}

		Image image = Image.createRGBImage(ai, images[0].getWidth(),
				images[0].getHeight(), true);
		System.gc();
		return image;
	}

	private static int countLines(String s) {
		int i = 1;
		byte abyte0[] = s.getBytes();
		for (int j = 0; j < abyte0.length; j++) {
			if (abyte0[j] == 124 || abyte0[j] == 127) {
				i++;
			}
		}

		// An empty string counts as zero lines, not one.
		if (abyte0.length == 0) {
			return 0;
		}
		return i;
	}

	// Returns the next line of s on each call, or null when there is none left.
	private static String nextToken(String s) {
		// The position is kept in scrollX and scrollY across calls. Setting scrollX to 0 restarts
		// at the beginning, and scrollY of -1 means the string is used up, so only one string can
		// be walked at a time.
		if (scrollX == 0) {
			scrollY = 0;
		}
		if (scrollY == -1) {
			return null;
		}
		boolean flag = false;
		byte abyte0[] = s.getBytes();
		for (scrollX = scrollY; scrollX < abyte0.length; scrollX++) {
			if (abyte0[scrollX] == 124 || abyte0[scrollX] == 127) {
				flag = true;
				break;
			}
		}

		if (flag) {
			// Two breaks in a row give an empty line.
			if (scrollX - scrollY == 0) {
				scrollY = scrollX + 1;
				scrollX++;
				return "";
			}
			String s1 = s.substring(scrollY, scrollX);
			scrollY = scrollX + 1;
			return s1;
		} else {
			String s2 = s.substring(scrollY, abyte0.length);
			scrollY = -1;
			return s2;
		}
	}

	private static int maxLineWidth(String s) {
		if (s.length() == 0) {
			return 0;
		}
		int i = 0;
		scrollX = 0;
		String s1;
		while ((s1 = nextToken(s)) != null)  {
			int j = textWidth(s1);
			if (j > i) {
				i = j;
			}
		}

		return i;
	}

	public static int drawWrappedText(Graphics g, String s, int i, int j,
			int k) {
		int l = 0;
		scrollX = 0;
		String s1;
		while ((s1 = nextToken(s)) != null)  {
			drawCentered(g, s1, i, j, k);
			// The font selected by the end of one line carries over to the next line.
			k = currentImageId;
			j += lineHeight;
			l++;
		}

		return l;
	}

	public static int drawCentered(Graphics g, String s, int i, int j, int k) {
		int l = textWidth(s);
		// The text is centred on i. For example, a width of 41 at x = 100 starts at 80.
		drawText(g, s, i - (l >> 1), j, k);
		return l;
	}

	private static void selectImage(int i) {
		if (currentImageId == i) {
			return;
		}
		currentImageId = i;
		// Id 1 draws with images[0]; images[1] is never filled.
		if (currentImageId == 1) {
			currentImageId = 0;
		}
		activeSprite.setImage(images[currentImageId]);
	}

	// '_' followed by a digit switches the font image, "%t" adds a tab, '|' and 127 start a new line,
	// '^' followed by d, l, r or u draws an arrow glyph.
	public static void drawText(Graphics g, String s, int i, int j, int k) {
		int l = 0;
		int i1 = 0;
		int j1 = 0;
		selectImage(k);
		byte abyte0[] = s.getBytes();
		int i3 = g.getClipX();
		int j3 = g.getClipY();
		int k3 = g.getClipWidth();
		int l3 = g.getClipHeight();
		for (int l1 = 0; l1 < abyte0.length; l1++) {
			// The clip is restored before each glyph, so a clip change made while drawing one
			// glyph does not carry over.
			g.setClip(i3, j3, k3, l3);
			if (abyte0[l1] == 95) {
				l1++;
				if (l1 >= abyte0.length) {
					break;
				}
				switch (abyte0[l1]) {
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
			if (abyte0[l1] == 37 && l1 + 1 < abyte0.length && abyte0[l1 + 1] == 116) {
				l1++;
				j1 += state;
				continue;
			}
			if (abyte0[l1] == 124) {
				i1 = 0;
				l += lineHeight;
				// Only a hard break clears the tab offset. Lines after a soft break keep the tab
				// indent.
				j1 = 0;
				continue;
			}
			if (abyte0[l1] == 127) {
				i1 = 0;
				l += lineHeight;
				continue;
			}
			byte byte0 = saveData[abyte0[l1] & 0xff];
			if (abyte0[l1] == 94) {
				l1++;
				if (l1 >= abyte0.length) {
					break;
				}
				switch (abyte0[l1]) {
				case 117:
					byte0 = 73;
					break;

				case 100:
					byte0 = 74;
					break;

				case 108:
					byte0 = 75;
					break;

				case 114:
					byte0 = 76;
					break;
				}
			}
			// Characters with a negative glyph index draw nothing and advance by one space width.
			if (byte0 < 0) {
				i1 += menuStep;
				continue;
			}
			int yOffset = 0;
			// These glyph indices are drawn 3 pixels higher.
			if (byte0 >= 56 && byte0 != 64 && byte0 != 72) {
				yOffset -= 3;
			}
			activeSprite.spriteData.drawFrame(activeSprite,
					byte0, i + i1 + j1, j + l + yOffset, 0, g);
			i1 += Dialog.cache[35].frameInfo[byte0 * 3 + 1] & 0xff;
			i1 += charSpacing;
		}

	}

	private static int textWidth(String s) {
		int i = 0;
		byte abyte0[] = s.getBytes();
		for (int j = 0; j < abyte0.length; j++) {
			if (abyte0[j] == 95) {
				j++;
				continue;
			}
			byte byte0;
			if ((byte0 = saveData[abyte0[j] & 0xff]) >= 0) {
				i += Dialog.cache[35].frameInfo[byte0 * 3 + 1] & 0xff;
				i += charSpacing;
			} else {
				i += menuStep;
			}
		}

		return i;
	}

	private static void setMetrics(int i, int j, int k, int l) {
		charSpacing = (byte) i;
		menuStep = (byte) j;
		state = (byte) k;
		lineHeight = (byte) l;
	}

	private static void resetMetrics() {
		charSpacing = -1;
		menuStep = 3;
		state = 8;
		lineHeight = 9;
	}

	private static void setBank(int i) {
		// Memory is collected only when the bank actually changes.
		if (currentBank == i) {
			return;
		} else {
			currentBank = i;
			System.gc();
			return;
		}
	}

	private void loadAssets() {
		PokerGameCanvas.acquireResource(53);
		loadResources(-1);
		saveData = PokerGameCanvas.getBytes(53);
		// The fonts are built once. Both recoloured images are derived from images[0], so they
		// must come after it is set.
		if (images[0] == null) {
			PokerGameCanvas.acquireResource(7);
			PokerGameCanvas.acquireResource(37);
			loadResources(-1);
			images[0] = getImage(37);
			activeSprite = new Sprite(7, -1);
			activeSprite.frames = new Image[1];
			activeSprite.frames[0] = images[0];
			PokerGameCanvas.releaseResource(37);
			PokerGameCanvas.releaseResource(7);
			loadResources(-1);
			setBank(0);
			images[2] = recolorImage(-8355712, -11206473);
			images[3] = recolorImage(-4144960, -11776948);
			resetMetrics();
		}
	}

	// Queues a key change in the 16-slot ring buffer; the top bit marks a release.
	private static void enqueueKey(int i, int j) {
		holdTimer = 0;
		// cursorX is the read index and cursorY the write index. The ring is full when writing
		// would reach the read index; then every pending entry is dropped and the key state is
		// cleared.
		if ((cursorY + 1 & 0xf) == cursorX) {
			cursorX = cursorY;

			keyState = previousKeyState = 0;
			holdTimer = 0;
			return;
		}
		// Codes of zero, negative or 0x800000 and above are ignored, which keeps the top bit free
		// for the release flag. Unknown keys map to 0 in keyMask and end here.
		if (i <= 0 || i >= 0x800000) {
			return;
		}
		channelVolumes[cursorY] = j << 31 | i;
		cursorY = cursorY + 1 & 0xf;
	}

	private static void pollKeys(boolean pause) {
		int changed = 0;
		boolean flag = false;
		int i = 0;
		if (keyState != 0) {
			// Each step adds at most 127 ms, so one long frame cannot reach the 400 ms repeat
			// threshold at once.
			holdTimer += Math.min(elapsed, 127);
			if (holdTimer >= 400) {
				if (drawDirty) {
					holdTimer = 0;
					i = 1;
				}
			}
		}
		while (cursorX != cursorY && !flag) {
			int j = channelVolumes[cursorX] >>> 31;
			int k = channelVolumes[cursorX] & 0x7fffffff;

			if ((changed & k) == 0 || pause) {
				// The bit is toggled only if the event changes the key: a press while the key is
				// up, or a release while it is down.
				if (((keyState ^ changed) & k) != (j != 1 ? 0 : k)) {
					changed ^= k;
				}
				cursorX = cursorX + 1 & 0xf;
			} else if (j == 1) {
				if (((keyState ^ changed) & k) == 0) {
					changed ^= k;
				}
				cursorX = cursorX + 1 & 0xf;
			} else {
				int l;
				for (l = cursorX; l != cursorY; l = l + 1 & 0xf) {
					if (channelVolumes[l] == channelVolumes[cursorX]) {
						break;
					}
				}

				if (l == cursorY) {
					flag = true;
				} else {
					cursorX = cursorX + 1 & 0xf;
				}
			}
		}

		previousKeyState = keyState;

		keyState ^= changed;
		if (i != 0) {
			// On a repeat, every held key looks newly pressed on this poll, because
			// previousKeyState is the inverse of keyState.
			previousKeyState = ~keyState;
		}
	}

	private static int keyMask(int i) {
		switch (i) {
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

	// Fixed-point square root, seeded from the levelOffsets table; keeps the sign of i.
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
						k = levelOffsets[j >> 24];
						l = 8;
					} else {
						k = levelOffsets[j >> 22];
						l = 7;
					}
				} else if (j >= 0x4000000) {
					k = levelOffsets[j >> 20];
					l = 6;
				} else {
					k = levelOffsets[j >> 18];
					l = 5;
				}
			} else if (j >= 0x100000) {
				if (j >= 0x400000) {
					k = levelOffsets[j >> 16];
					l = 4;
				} else {
					k = levelOffsets[j >> 14];
					l = 3;
				}
			} else if (j >= 0x40000) {
				k = levelOffsets[j >> 12];
				l = 2;
			} else {
				k = levelOffsets[j >> 10];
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
			int i1;
			int j1;
			if (j >= 4096) {
				if (j >= 16384) {
					i1 = levelOffsets[j >> 8];
					j1 = 0;
				} else {
					i1 = levelOffsets[j >> 6];
					j1 = 1;
				}
			} else if (j >= 1024) {
				i1 = levelOffsets[j >> 4];
				j1 = 2;
			} else {
				i1 = levelOffsets[j >> 2];
				j1 = 3;
			}
			int root = (i1 >> j1) + 1;
			if (root * root > j) {
				root--;
			}
			if (i > 0) {
				return root << 7;
			}
			return -(root << 7);
		}
		int k1 = levelOffsets[j] >> 4 << 7;
		if (i > 0) {
			return k1;
		}
		return -k1;
	}

	static int sinFixed(int i) {
		int j;
		// The angle has 256 steps per turn and only its low 8 bits count. colorTable holds one
		// quarter, indexed 0..64, so it needs at least 65 entries.
		if ((j = i & 0xff) < 64) {
			return colorTable[j];
		}
		if (j < 128) {
			return colorTable[128 - j];
		}
		if (j < 192) {
			return -colorTable[j - 128];
		}
		return -colorTable[256 - j];
	}

	static int cosFixed(int i) {
		int j;
		if ((j = i & 0xff) < 64) {
			return colorTable[64 - j];
		}
		if (j < 128) {
			return -colorTable[j - 64];
		}
		if (j < 192) {
			return -colorTable[192 - j];
		}
		return colorTable[j - 192];
	}

	private static int cosAngle(int i) {
		// 0x100000 is 64 << 14, a quarter turn.
		return sinAngle(0x100000 - i);
	}

	// Interpolates between two table entries using the low 14 bits of the angle.
	private static int sinAngle(int i) {
		// The angle is in units of 256 * 16384 per turn. The low 14 bits weight the step between
		// entry k and entry k + 1.
		int j = i & 0x3fff;
		int k = (i >> 14) & 0xff;
		int l = cosFixed(k);
		return l + (int) ((long) j * (cosFixed(k + 1) - l) >> 14);
	}

	private static void initTables2() {
		if (colorTable == null) {
			PokerGameCanvas.acquireResource(58);
			PokerGameCanvas.acquireResource(59);
			loadResources(-1);
			byte abyte0[] = PokerGameCanvas.getBytes(58);
			// Each entry takes 4 bytes; any trailing bytes that do not fill a whole entry are
			// ignored.
			colorTable = new int[abyte0.length >> 2];
			int j = 0;
			int l = 0;
			while (j < colorTable.length) {
				colorTable[j] = readInt(abyte0, l);
				j++;
				l += 4;
			}
		}
		if (levelOffsets == null) {
			byte abyte1[] = PokerGameCanvas.getBytes(59);
			levelOffsets = new int[abyte1.length >> 2];
			int k = 0;
			int i1 = 0;
			while (k < levelOffsets.length) {
				levelOffsets[k] = readInt(abyte1, i1);
				k++;
				i1 += 4;
			}
			// Both resources are released only after levelOffsets has been built.
			PokerGameCanvas.releaseResource(59);
			PokerGameCanvas.releaseResource(58);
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

	static int[] buildAngleTable(int i, int j) {
		int ai[];
		return ai = new int[]{
				i, j
		};
	}

	static int[] cloneVector(int ai[]) {
		int ai1[];
		return ai1 = new int[]{ai[0], ai[1]};
	}

	private static void copyVector(int ai[], int ai1[]) {
		ai[0] = ai1[0];
		ai[1] = ai1[1];
	}

	static void setVector(int ai[], int i, int j) {
		ai[0] = i;
		ai[1] = j;
	}

	static int vectorLength(int ai[]) {
		// Axis-aligned vectors skip the square root.
		if (ai[0] == 0) {
			return Math.abs(ai[1]);
		}
		if (ai[1] == 0) {
			return Math.abs(ai[0]);
		} else {
			return approxLength((int) (((long) ai[0] * (long) ai[0]) >> 14) + (int) (((long) ai[1] * (long) ai[1]) >> 14));
		}
	}

	static int vectorLengthSquared(int ai[]) {
		return (int) (((long) ai[0] * (long) ai[0]) >> 14) + (int) (((long) ai[1] * (long) ai[1]) >> 14);
	}

	static void applyPoints(int ai[]) {
		int i;
		// The vector is scaled to length 16384; a zero-length vector stays zero.
		if ((i = vectorLength(ai)) != 0) {
			ai[0] = ((int) (i == 0 ? ai[0] : ((((long) ai[0] << 28) / (long) i) >> 14)));
			ai[1] = ((int) (i == 0 ? ai[1] : ((((long) ai[1] << 28) / (long) i) >> 14)));
		} else {
			ai[0] = 0;
			ai[1] = 0;
		}
	}

	static void addVector(int ai[], int ai1[]) {
		ai[0] += ai1[0];
		ai[1] += ai1[1];
	}

	static void subtractVector(int ai[], int ai1[]) {
		ai[0] -= ai1[0];
		ai[1] -= ai1[1];
	}

	static void scaleVector(int ai[], int i) {
		ai[0] = (int) (((long) ai[0] * (long) i) >> 14);
		ai[1] = (int) (((long) ai[1] * (long) i) >> 14);
	}

	static void divideVector(int ai[], int i) {
		ai[0] = (int) (i == 0 ? ai[0] : ((((long) ai[0] << 28) / (long) i) >> 14));
		ai[1] = (int) (i == 0 ? ai[1] : ((((long) ai[1] << 28) / (long) i) >> 14));
	}

	static int dotProduct(int ai[], int ai1[]) {
		return (int) (((long) ai[0] * (long) ai1[0]) >> 14) + (int) (((long) ai[1] * (long) ai1[1]) >> 14);
	}

	static void perpendicular(int ai[]) {
		int i = ai[0];
		ai[0] = -ai[1];
		ai[1] = i;
	}

	private static void rotateVector(int ai[], int i) {
		int j = sinAngle(i);
		i = cosAngle(i);
		int k = ai[0];
		ai[0] = (int) ((long) k * (long) j >> 14) - (int) ((long) ai[1] * (long) i >> 14);
		ai[1] = (int) ((long) k * (long) i >> 14) + (int) (((long) ai[1] * (long) j) >> 14);
	}

	private static long adler32Update(long l, byte abyte0[], int i, int j) {
		long l1 = l & 0xffffL;
		long l2 = l >> 16 & 0xffffL;
		long l3 = 0L;
		int k = j;
		do {
			if (k-- <= 0) {
				break;
			}
			l3 = l1 + (long) (abyte0[i++] & 0xff);
			l2 += l3;
			// 0xfff1 (65521) is the Adler-32 modulus. The low half holds the byte sum and the high
			// half the sum of sums.
			l1 = l3 % 0xfff1L;
			l2 %= 0xfff1L;
		} while (true);
		return l1 | l2 << 16;
	}

	private static long crcTable[];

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

	private static long crc32Update(long l, byte abyte0[], int i, int j) {
		initCrcTable();
		int k = i;
		long l1 = l;
		for (; k < i + j; k++) {
			l1 = crcTable[((int) l1 ^ abyte0[k]) & 0xff] ^ l1 >> 8;
		}

		return l1;
	}

	private static int crc32(byte abyte0[], int i, int j) {
		// The register starts at all ones and the result is inverted, as standard CRC-32 requires.
		long l = crc32Update(0xffffffffL, abyte0, i, j);
		return (int) (l ^ 0xffffffffL);
	}

	private static int readInt2(byte abyte0[], int i) {
		return ((abyte0[i] & 0xff) << 24) + ((abyte0[i + 1] & 0xff) << 16) + ((abyte0[i + 2] & 0xff) << 8) + (abyte0[i + 3] & 0xff);
	}

	private static int writeInt(byte abyte0[], int i, int j) {
		abyte0[i] = (byte) (j >> 24 & 0xff);
		abyte0[i + 1] = (byte) (j >> 16 & 0xff);
		abyte0[i + 2] = (byte) (j >> 8 & 0xff);
		abyte0[i + 3] = (byte) (j & 0xff);
		return i + 4;
	}

	// Copies the payload into the record at offset 41 and appends a CRC-32 over bytes from offset 37.
	static void embedPayload(byte abyte0[], byte abyte1[]) {
		// The payload length is read big-endian from offset 33 and capped at the payload size. For
		// example, 10 bytes fill offsets 41..50, the CRC covers offsets 37..50 (the 4 bytes at 37
		// plus the payload) and is written at 51..54, so the record needs at least 45 + length
		// bytes.
		int i = readInt2(abyte0, 33);
		i = Math.min(i, abyte1.length);
		System.arraycopy(abyte1, 0, abyte0, 41, i);
		int j = 41 + i;
		writeInt(abyte0, j, crc32(abyte0, 37, i + 4));
	}
}
