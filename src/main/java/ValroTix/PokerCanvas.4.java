package ValroTix;

import SellaNia.cMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PokerCanvas
extends GameCanvas
implements Runnable {
	static Image astream = null;
	public static boolean settingFlag;
	private static long cresize = 0L;
	static boolean modeFlag;
	static int auxCounter;
	public static Sprite smallFont;
	public static Sprite bigFont;
	public static Sprite extraSprite;
	private static long savedTime;
	private static int level;
	public static int playerIndex;
	static long startTime = 0L;
	public static Graphics graphics;
	public static int cstart;
	public static int savedAmount;
	static int index;
	static int keyState = 0;
	static int stateValue;
	static int roundValue;
	public static boolean needPaint;
	public static Player2 currentPlayer;
	public static int targetScreen;
	public static int gap;
	public static int screenValue;
	static int modeValue;
	static int dord;
	static int flashTimer;
	static int stepValue;
	static boolean inGame;
	static boolean raised;
	static boolean checked;
	static int countValue;
	static boolean animating2;
	static boolean tableDirty;
	static int execOption;
	static int cgap;
	static int startval;
	static int cursor;
	static int hintId;
	static int ai;
	static int flashval;
	static long ds;
	static int extraValue;
	String text;
	static int who;
	static Sprite iconSprite;
	static boolean messageShown;
	long elapsedTime2;
	static int messageState;
	static int nextStateDelay;
	static int cdown;
	static boolean wake = false;
	static final int[] bonusNameIds = {217, 218, 219};
	static int isValidRaise;
	static boolean isInitialBlind;
	static int betval;
	static int callval;
	static int addval;
	static int boardval;
	static Player2[] players;
	static final int[] goalNameIds;
	static final int[] stLevels;
	static final int[] nstLevels;

	/**
	 * When inGame is set, up and down only set or clear raised, and confirm commits the result and
	 * leaves the sub-choice.
	 */
	private static void updateSelection() {
		if (inGame) {
			if ((keyState & 16) != 0 || (keyState & 4096) != 0) {
				raised = true;
				return;
			}
			if ((keyState & 64) != 0 || (keyState & 8192) != 0) {
				raised = false;
				return;
			}
			if (((keyState & 16384) != 0 || (keyState & 32) != 0)) {
				if (raised) {
					hintId = 1;
					players[cgap].selected = true;
					checked = false;
				} else {
					hintId = 3;
				}
				inGame = false;
				return;
			}
		} else {
			if ((keyState & 4) != 0 || (keyState & 1024) != 0) {
				// The cursor wraps over 0..2. When execOption is 4 or 16 the lowest slot is 1, so
				// option 0 cannot be reached.
				int i = execOption == 4 || execOption == 16 ? 1 : 0;
				if (cursor == i) {
					cursor = 2;
				} else {
					cursor--;
				}
			} else if ((keyState & 256) != 0 || (keyState & 2048) != 0) {
				if (cursor == 2) {
					if (execOption == 4 || execOption == 16) {
						cursor = 1;
					} else {
						cursor = 0;
					}
				} else {
					cursor++;
				}
			} else if ((keyState & 32) != 0 || (keyState & 16384) != 0) {
				int i;
				if (cursor == 0) {
					if (execOption == 1) {
						hintId = 2;
					} else if (execOption == 3 || execOption == 2) {
						hintId = 5;
					}
					checked = false;
					return;
				}
				if (cursor == 1) {
					if (execOption != 3 && execOption != 4) {
						hintId = 3;
					} else {
						hintId = 4;
						// The stake is first topped up by the difference between callval and the
						// player's stack, then paid out.
						players[cgap].addBet(callval - players[cgap].stack);
						i = players[cgap].payout(hintId);
						betval += i;
					}
					checked = false;
					isInitialBlind = true;
				} else {
					if (cursor != 2) {
						return;
					}
					// For execOption 1 or 2, option 2 opens the sub-choice (inGame) only when
					// checked is false. Otherwise it takes the hintId 1 path at once and selects
					// the current seat.
					if ((execOption == 1 || execOption == 2) && !checked) {
						inGame = true;
						raised = false;
					} else {
						hintId = 1;
						players[cgap].selected = true;
						checked = false;
						isInitialBlind = true;
					}
				}
				cursor = 1;
			}
		}
	}
	private void handleInput2() {
		Player2 player;
		// i is the player's total, callAmount plus stack. placeBet uses it only to choose the
		// rejection message.
		int i = (player = players[cgap]).callAmount + player.stack;
		if (execOption == 12) {

			// number keys append a digit to the typed amount
			if (player.raiseCount < 6 && ((keyState & 2) != 0 || (keyState & 0x4) != 0 || (keyState & 0x8) != 0
					|| (keyState & 16) != 0 || (keyState & 32) != 0 || (keyState & 0x40) != 0
					|| (keyState & 0x80) != 0 || (keyState & 0x100) != 0 || (keyState & 0x200)!=0 || (keyState & 1)!=0 && player.raiseCount != 0)) {
				// Each digit key appends one decimal digit: with 12 typed, pressing 3 gives 12 *
				// 10 + 3 = 123. raiseCount counts the digits and is capped below 6, so the typed
				// amount stays at most 999999. Zero is taken only after a first digit, so the
				// amount never starts with 0.
				if ((keyState & 2) != 0) player.chipStep = player.chipStep * 10 + 1;
				else if ((keyState & 0x4) != 0) player.chipStep = player.chipStep * 10 + 2;
				else if ((keyState & 0x8) != 0) player.chipStep = player.chipStep * 10 + 3;
				else if ((keyState & 16) != 0) player.chipStep = player.chipStep * 10 + 4;
				else if ((keyState & 32) != 0) player.chipStep = player.chipStep * 10 + 5;
				else if ((keyState & 0x40) != 0) player.chipStep = player.chipStep * 10 + 6;
				else if ((keyState & 0x80) != 0) player.chipStep = player.chipStep * 10 + 7;
				else if ((keyState & 0x100) != 0) player.chipStep = player.chipStep * 10 + 8;
				else if ((keyState & 0x200) != 0) player.chipStep = player.chipStep * 10 + 9;
				else if ((keyState & 1) != 0 && player.raiseCount != 0) player.chipStep = player.chipStep * 10;
				player.callAmount = player.chipStep;
				player.raiseCount++;
			}

			if ((keyState & 0x4000) == 0) {
				if ((keyState & 0x8000) != 0) {
					if (player.raiseCount > 0) {
						player.raiseCount--;
						// Backspace drops the last digit by integer division: 123 becomes 12.
						// callAmount is kept equal to the typed value.
						player.chipStep /= 10;
						player.callAmount = player.chipStep;
						return;
					}
					// Backspace with no digits typed leaves number entry and switches execOption
					// to 5.
					needPaint = true;
					showMessage(" ", false, true);
					execOption = 5;
					return;
				}
				if ((keyState & 0x400) != 0) {
					if (cursor == 0) {
						cursor = 2;
						return;
					}
					cursor--;
					return;
				}
				if ((keyState & 0x800) != 0) {
					if (cursor == 2) {
						cursor = 0;
						return;
					}
					cursor++;
					return;
				}
				return;
			}

			if (cursor == 0) {
				player.startRound();
				cursor = 1;
				return;
			}

			if (cursor == 1) {
				placeBet(player, i);

				player.raiseCount = 0;
				player.chipStep = 0;
				return;
			}

			if (cursor != 2) {
				return;
			}
		} else {
			if (ds == 0L) ds = System.currentTimeMillis();
			// Once more than 500 ms have passed since ds was first set, the step for each raise
			// press becomes boardval.
			if (System.currentTimeMillis() - ds > 500L) {
				flashval = boardval;
			}
			if ((keyState & 4) != 0 || (keyState & 0x400) != 0) {
				if (cursor == 0) {
					cursor = 2;
					return;
				}
				cursor--;
				return;
			}

			if ((keyState & 0x100) != 0 || (keyState & 0x800) != 0) {
				if (cursor == 2) {
					cursor = 0;
					return;
				}
				cursor++;
				return;
			}

			if ((keyState & 0x20) != 0 || (keyState & 0x4000) != 0) {
				if (cursor == 0) {
					int j;
					// A raise press that would take callAmount past maxBet is ignored, so the
					// amount never goes above maxBet.
					if ((j = player.callAmount + flashval) <= player.maxBet) {
						player.callAmount = j;
					}
					return;
				}
				if (cursor == 2) {
					int j = player.callAmount - flashval;
					if (hintId == 2) {
						if ((dord == 1 || dord == 2) && j >= boardval) {
							player.callAmount = j;
							return;
						}
						// The minimum raise depends on dord. It is boardval for dord 1 or 2 and
						// twice boardval for dord 3 or 4. With boardval 50 these give 50 and 100.
						if ((dord == 4 || dord == 3) && j >= boardval << 1) {
							player.callAmount = j;
							return;
						}
						String s;
						int minimum;
						if (dord != 1 && dord != 2) {
							s = R(248);
							minimum = boardval << 1;
						} else {
							s = R(247);
							minimum = boardval;
						}
						showMessage(formatText(s, "" + minimum, "", "", ""), false, false);
						isValidRaise = 0;
						return;
					}
					// Apart from hintId 2, a lowered amount must still reach the last raise,
					// callval + addval. For example, 100 + 150 means at least 250.
					if (j >= callval + addval) {
						player.callAmount = j;
						return;
					}

					showMessage(R(245), false, false);
					isValidRaise = 0;
					return;
				}
				if (cursor == 1) {
					placeBet(player, i);
					cursor = 1;
					return;
				}
				return;
			}

			if ((keyState & 0x40000) != 0) {
				player.raiseCount = 0;
				player.chipStep = 0;
				execOption = 12;
				showMessage(R(244), true, false);
				return;
			}

			if ((keyState & 0x80000) != 0) {
				player.startRound();
				cursor = 1;
				return;
			}

			if ((keyState & 0x8000) == 0) {
				return;
			}
		}

		// This is the shared exit for cancel in both modes. It clears the typed amount, the call
		// amount and the hint, and forces a repaint.
		player.raiseCount = 0;
		player.chipStep = 0;
		player.callAmount = 0;
		flashTimer = 1;
		showMessage(" ", false, true);
		needPaint = true;
		tableDirty = true;
		cursor = 1;
		execOption = 0;
		flashTimer = 1;
		hintId = 0;
	}
	private void placeBet(Player2 player, int i) {
		// A bet is accepted if it meets the minimum for its hintId and is within maxBet. It is
		// also accepted when it equals maxBet exactly, whether or not it meets the minimum.
		if ((hintId == 5 && player.callAmount >= callval + addval
				|| (hintId == 2 && (dord == 1 || dord == 2) && player.callAmount >= boardval || (dord == 4 || dord == 3) && player.callAmount >= boardval << 1) && player.callAmount <= player.maxBet)
				&& player.callAmount <= player.maxBet || player.callAmount == player.maxBet) {
			// i is reused to hold the previous callval, so addval becomes the size of this raise.
			// If callval goes from 100 to 250, addval is 150, and the next raise must reach 400.
			i = callval;
			int j = player.payout(hintId);
			betval += j;
			callval = player.stack;
			if (hintId == 5 || hintId == 2) {
				addval = callval - i;
			}

			playMusic(9);
			// startval is set to this seat when none is recorded (-1) or when this bet is hintId 2
			// or 5.
			if (startval == -1 || hintId == 2 || hintId == 5) {
				startval = cgap;
			}

			players[(cgap)].bet++;
			selectSeat(cgap);
			setPendingState(4);
			if (hintId == 2) {
				players[(playerIndex)].win++;
			}
			else if (animating2) {
				players[(playerIndex)].push++;
			}
			else {
				players[(playerIndex)].loss++;
			}
			ai = hintId;
			hintId = 0;
			flashTimer = 1;
			execOption = 7;
			tableDirty = true;
			needPaint = true;
			player.raiseCount = 0;
			player.chipStep = 0;

			isInitialBlind = true;
			return;
		}

		// A rejected bet shows a minimum or limit message and clears the typed digits. callAmount
		// is left as it was.
		String s;
		if (hintId == 2) {
			if (i <= (dord != 1 && dord != 2 ? boardval << 1 : boardval)) {
				String text;
				int minimum;
				if (dord != 1 && dord != 2) {
					text = R(248);
					minimum = boardval << 1;
				} else {
					text = R(247);
					minimum = boardval;
				}
				s = formatText(text, "" + minimum, "", "", "");
			} else {
				s = R(246);
			}
		} else {
			if (i <= callval + addval) {
				String text;
				int minimum;
				if (dord != 1 && dord != 2) {
					text = R(248);
					minimum = boardval << 1;
				} else {
					text = R(247);
					minimum = boardval;
				}
				s = formatText(text, "" + minimum, "", "", "");
			} else {
				s = R(i > player.maxBet ? 246 : 245);
			}
		}
		showMessage(s, false, false);
		player.raiseCount = 0;
		player.chipStep = 0;
		messageShown = true;
		messageState = 2;
		elapsedTime2 = System.currentTimeMillis();
	}
	private static void runScreenLogic() {
		// A set wake flag makes this call do nothing and clears the flag.
		if (wake) {
			wake = false;
			return;
		}
		// Nothing is drawn until cdown exceeds nextStateDelay.
		if (cdown > nextStateDelay) {
			switch (gap) {

			case 1: 
				// Only levels 1..8 are drawn. The icon frame is level - 1.
				if (level > 0 && level <= 8 && gap == targetScreen) {
					resetClip();
					bigFont.textStyle = 2;
					bigFont.drawText(R(291), 64, 20, 1);
					bigFont.textStyle = 1;
					bigFont.drawText("$" + cstart, 64, 20 + Sprite.lineHeight, 1);
					iconSprite.drawFrame(level - 1, 64, 75, 0, 0, 0);
					if (cMIDlet.variant == 1) {
						iconSprite.drawFrame(16, 59, 122, 0, 0, 1);
					}
					else {
						iconSprite.drawFrame(15, 64, 122, 0, 0, 1);
					}
				}
				return;

			case 2: 
				drawPrompt();
				return;

			case 3:
				renderFrame();
				return;

			case 4:
				drawUnlockableList();
				return;

			default:
				break;
			}
		}
	}

	private static void drawUnlockableList() {
		int i;
		if (needPaint && targetScreen == 4) {
			setDialogMode(true, true);
			drawHeader(needPaint);
			bigFont.textStyle = 0;
			bigFont.drawText(R(216), 64, 48, 1);
			int j;
			j = smallFont.drawWrapped(R(220), 64, 48 + Sprite.lineHeight + 10, 1);
			// The goal list starts below the wrapped text, allowing 11 px for each wrapped line
			// plus a 20 px gap.
			int k = 48 + Sprite.lineHeight + 11 * j + 20;
			int modeCnt = 0;
			// Goals are measured against chips plus maxBet, and a threshold counts only when
			// strictly exceeded.
			i = currentPlayer.chips + currentPlayer.maxBet;
			int l;
			for(l = 0; l<4; l++) {
				// The list shows only goals whose threshold is passed and which are not yet
				// marked.
				if (i > stLevels[l] && !currentPlayer.achieved[l]) {
					smallFont.drawText("> " + R(goalNameIds[l]), 12, k + (Sprite.lineHeight) * modeCnt, 4);
					modeCnt++;
				}
			}
			for(l = 0; l<3; l++) {
				if (i > nstLevels[l] && !currentPlayer.bonusClaimed[l]) {
					smallFont.drawText("> " + R(bonusNameIds[l]), 12, k + (Sprite.lineHeight) * modeCnt, 4);
					modeCnt++;
				}
			}

		}
	}
	private static void updateUnlocks() {
		int k;
		int l;
		// If no goal or bonus is pending, the screen moves on to screen 2 straight away.
		if (who == 1) {
			setSoftKeys(-1, 0);
			k = 0;
			l = currentPlayer.chips + currentPlayer.maxBet;
			for(int i = 0; i<4; i++) {
				if(l > stLevels[i] && !currentPlayer.achieved[i]) {
					k = 1;
					break;
				}
			}
			if (k == 0) {
				for(int i = 0; i<3; i++) {
					if(l > nstLevels[i] && !currentPlayer.bonusClaimed[i]) {
						k = 1;
						break;
					}
				}
			}

			if (k == 0) {
				changeScreen(2);
				setPendingState(1);
				setSoftKeys(-1, -1);
				cresize = System.currentTimeMillis();
			}
		}
		// The mask combines three key bits, so any of those keys confirms. Confirming marks every
		// qualifying goal and bonus, so they are not listed again.
		if ((keyState & 0x14020) != 0) {
			changeScreen(2);
			setPendingState(1);
			setSoftKeys(-1, -1);
			
			k = currentPlayer.chips + currentPlayer.maxBet;
			for(int i = 0; i<4; i++) {
				if(k > stLevels[i] && !currentPlayer.achieved[i]) {
					currentPlayer.achieved[i] = true;
				}
			}
			for(int i = 0; i<3; i++) {
				if(k > nstLevels[i] && !currentPlayer.bonusClaimed[i]) {
					currentPlayer.bonusClaimed[i] = true;
				}
			}
			

			cresize = System.currentTimeMillis();
		}
	}
	// diagonal hatch over the whole screen
	private static void drawBackground() {
		graphics.setColor(0);
		// The lines are spaced 2 px apart, over 160 starting rows and then 128 starting columns.
		for (int i = 0; i < 160; i += 2) {
			graphics.drawLine(0, i, 160, 160 + i);
		}
		for (int i = 0; i < 128; i += 2) {
			graphics.drawLine(i, 0, 128 + i, 128);
		}
	}
}
