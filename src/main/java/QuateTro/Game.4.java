package QuateTro;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

// Part 5 of 11 of the Game class. It holds the code that routes shots along channels, expands
// and steps the search groups, follows the chosen path and runs the AI state machine.
// Its other members are declared in the other parts.
public final class Game extends Canvas implements Runnable {
	boolean running = false;
	static Physics actorA = null;
	static Physics actorB;
	static int counterG = 0;
	static int counterH;
	static int counterI;
	static int bonusIndex;
	static int count;
	static int activeFlags;
	static int[] actionMask = new int[8];
	static int counterP;
	static int counterV;
	static int counterW;
	static int counterX;
	static int[] intMap;
	static boolean animating;
	static Physics actorD;
	static int bestScore;
	static int bestMove;
	static boolean dirty;
	static Object[][] channelSlots = new Object[60][5];
	static int channelCount;
	static int counterB;
	static int chosenIndex;
	static byte byteFlag;
	static boolean flagF;
	static int counterD;
	static int counterE = 0;
	static boolean flagS;
	static boolean pendingFlag;
	static int aiMode;
	static boolean dirtyFlag;
	static int aimStrength;
	static Physics actorG;
	static Actor bannerSprite;
	static int levelIndex;
	static boolean autoSelect;
	static int[] bufferSlots = new int[2];
	static boolean pausedFlag;
	static Random random;
	int frameCount2;
	int instanceTag;
	int[] nextStates = new int[8];
	private static Object[] objectCache;
	private static byte mode;
	static int ignoredFlags;
	static int flags;
	static int cursorY;
	static boolean drawDirty;
	static int[] colorTable;
	static int[] levelOffsets;
	static int[][] channelTable = new int[5][2];
	static boolean cameraLocked;
	static boolean flagAJ;
	static int[] angleTable = buildAngleTable(0, 0);
	static Physics[] actorList;

	private void routeUnit(Physics unit, Object[] entry) {
		unit.body.x = unit.posX;
		unit.body.y = unit.posY;
		unit.body.shadeTable[0] = 0;
		unit.body.shadeTable[1] = 0;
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
					unit.body.shadeTable[0] = 0;
					unit.body.shadeTable[1] = 0;
					return;
				}

				unit.body.setPosition(unit.posX, unit.posY);
				long dist;
				switch(numTries) {
					case 0:
						int num = checkPoints[1] - unit.body.y;
						// This computes a mirror reflection. deltaA is the distance from the unit
						// to the edge, and directionX is that distance plus the target's distance
						// to the edge. Their ratio, as a 14-bit fixed-point fraction, gives how
						// far along the path the bounce lies. For example, -16384 / -65536 gives
						// dist 4096, or 0.25, so the bounce point is a quarter of the way from the
						// unit's y to the target's y.
						int deltaA = 221184 - unit.body.x;
						int directionX;
						if ((directionX = deltaA + 221184 - checkPoints[0]) == 0) {
							continue;
						}

						dist = (long)deltaA;
						if (directionX != 0) {
							dist = ((long)deltaA << 28) / (long)directionX;
							dist >>= 14;
						}

						buffer[0] = 221184;
						buffer[1] = unit.body.y + (int)((long)num * (int)dist >> 14);
						break;
					case 1:
						num = checkPoints[0] - unit.body.x;
						int deltaB = -204800 - unit.body.y;
						int directionY;
						if ((directionY = deltaB - 204800 - checkPoints[1]) == 0) {
							continue;
						}

						dist = (long)deltaB;
						if (directionY != 0) {
							dist = ((long)deltaB << 28) / (long)directionY;
							dist >>= 14;
						}

						buffer[0] = unit.body.x + (int)((long)num * (int)dist >> 14);
						buffer[1] = -204800;
						break;
					case 2:
						num = checkPoints[1] - unit.body.y;
						int deltaC = 1253376 - unit.body.x;
						if ((directionX = deltaC + 1253376 - checkPoints[0]) == 0) {
							continue;
						}

						dist = (long)deltaC;
						if (directionX != 0) {
							dist = ((long)deltaC << 28) / (long)directionX;
							dist >>= 14;
						}

						buffer[0] = 1253376;
						buffer[1] = unit.body.y + (int)((long)num * (int)dist >> 14);
						break;
					case 3:
						num = checkPoints[0] - unit.body.x;
						int deltaD = -2400256 - unit.body.y;
						if ((directionY = deltaD + (-2400256 - checkPoints[1])) == 0) {
							continue;
						}

						dist = (long)deltaD;
						if (directionY != 0) {
							dist = ((long)deltaD << 28) / (long)directionY;
							dist >>= 14;
						}

						buffer[0] = unit.body.x + (int)((long)num * (int)dist >> 14);
						buffer[1] = -2400256;
				}

				// On edges 0 and 2 the bounce y must lie in range and outside the band from
				// -1392640 to -1228800. On edges 1 and 3 the bounce x must lie between 180224 and
				// 1294336.
				if (numTries != 0 && numTries != 2 || buffer[1] <= -278528 && (buffer[1] >= -1228800 || buffer[1] <= -1392640) && buffer[1] >= -2441216) {
					if (numTries != 1 && numTries != 3 || buffer[0] >= 180224 && buffer[0] <= 1294336) {
						if (buffer[0] >= 221184 && buffer[0] <= 1253376 && buffer[1] >= -2400256 && buffer[1] <= -204800) {
							setVector(unit.body.shadeTable, buffer[0] - unit.body.x, buffer[1] - unit.body.y);
							if (buffer[0] > 180224 && buffer[0] < 1294336 && buffer[1] > -2441216 && buffer[1] < -163840 && checkClearance(unit)) {
								unit.body.setPosition(buffer[0], buffer[1]);
								setVector(unit.body.shadeTable, checkPoints[0] - buffer[0], checkPoints[1] - buffer[1]);
								if (checkClearance(unit)) {
									unit.body.setPosition(buffer[0], buffer[1]);
									setVector(unit.body.shadeTable, checkPoints[0] - buffer[0], checkPoints[1] - buffer[1]);
									// Two slots are chained here. First a sentinel slot runs from
									// the bounce point to the target and links to entry. Then the
									// unit's slot runs from its start to the bounce point and
									// links to the sentinel.
									int sentinelSlot = addChannel(Physics.sentinel, buffer, unit.body.shadeTable, null, entry);
									unit.body.setPosition(unit.posX, unit.posY);
									setVector(unit.body.shadeTable, buffer[0] - unit.body.x, buffer[1] - unit.body.y);
									int enemyIndex = addChannel(unit, null, unit.body.shadeTable, null, channelSlots[sentinelSlot]);
									// For actorG, a path with a non-zero score keeps both slots.
									// The best score and its source index are kept in bestScore
									// and bestMove.
									if (unit == actorG && counterB < 8) {
										int pathIndex = addSource(enemyIndex);
										int pathScore = 0;
										if ((pathScore = computeLevel(pathIndex)) != 0) {
											if (bestScore < pathScore) {
												bestScore = pathScore;
												bestMove = pathIndex;
											}
											continue;
										}

										// A zero score undoes the source count here. Line 195 then
										// removes both slots.
										--counterB;
									} else {
										int[] exitPoint = (int[])channelSlots[enemyIndex][1];
										setVector(unit.body.shadeTable, buffer[0] - unit.body.x, buffer[1] - unit.body.y);
										unit.body.x = unit.posX;
										unit.body.y = unit.posY;
										copyVector(exitPoint, unit.body.shadeTable);
										applyPoints(exitPoint);
										// The exit point is the unit's position pushed back along
										// the shot by -81920, which is -5.0 in 14-bit fixed point.
										// The two slots are kept only when this point stays inside
										// the rectangle.
										scaleVector(exitPoint, -81920);
										setVector(exitPoint, unit.body.x + exitPoint[0], unit.body.y + exitPoint[1]);
										if (exitPoint[0] >= 221184 && exitPoint[0] <= 1253376 && exitPoint[1] >= -2400256 && exitPoint[1] <= -204800) {
											continue;
										}
									}

									channelCount -= 2;
								}
							}
						} else {
							setVector(unit.body.shadeTable, 0, 0);
						}
					} else {
						setVector(unit.body.shadeTable, 0, 0);
					}
				} else {
					setVector(unit.body.shadeTable, 0, 0);
				}
			}

			unit.body.x = unit.posX;
			unit.body.y = unit.posY;
			setVector(unit.body.shadeTable, 0, 0);
		}
	}

	private void pursueTarget(Physics physics, Object[] object) {
		physics.body.x = physics.posX;
		physics.body.y = physics.posY;
		physics.body.shadeTable[0] = 0;
		physics.body.shadeTable[1] = 0;
		int[] flickObject;
		// This tries a direct shot from the unit's resting position to the entry's point. It uses
		// one slot, compared with two for a bank shot.
		setVector(physics.body.shadeTable, (flickObject = (int[])object[1])[0] - physics.body.x, flickObject[1] - physics.body.y);
		if (checkClearance(physics)) {
			int taskIndex = addChannel(physics, null, physics.body.shadeTable, null, object);
			if (physics == actorG) {
				int sourceId;
				if ((sourceId = computeLevel(taskIndex = addSource(taskIndex))) != 0) {
					if (bestScore < sourceId) {
						bestScore = sourceId;
						bestMove = taskIndex;
					}
				} else {
					--counterB;
					--channelCount;
				}
			} else {
				int[] checkPoints = (int[])channelSlots[taskIndex][1];
				checkPoints[0] = physics.body.shadeTable[0];
				checkPoints[1] = physics.body.shadeTable[1];
				applyPoints(checkPoints);
				scaleVector(checkPoints, -81920);
				checkPoints[0] = physics.body.x + checkPoints[0];
				checkPoints[1] = physics.body.y + checkPoints[1];
				// An exit point outside the rectangle drops the single slot just added.
				if (checkPoints[0] < 221184 || checkPoints[0] > 1253376 || checkPoints[1] < -2400256 || checkPoints[1] > -204800) {
					--channelCount;
				}
			}
		}

		physics.body.shadeTable[0] = 0;
		physics.body.shadeTable[1] = 0;
	}

	private static int randomJitter(int n) {
		int rz = 0;
		// The result is n scaled by one level factor, plus a second factor times a random
		// fraction. The 10 random bits are shifted to a 14-bit fraction from 0 to 16368.
		rz = (int)((long)n * (long)intMap[bufferSlots[levelIndex] * 14 + 2] >> 14) + (int)((long)intMap[bufferSlots[levelIndex] * 14 + 5] * (long)((random.nextInt() & 1023) << 14 >> 10) >> 14);
		// A negative result becomes 819, not 0. Anything above 16384, which is 1.0, is capped.
		if (rz < 0) {
			rz = 819;
		} else if (rz > 16384) {
			rz = 16384;
		}

		return rz;
	}

	private static void resetPaths() {
		int[] directions = new int[]{16384, 0, 1638, 16384};

		// Group 0 holds one slot per node of Physics.head, starting at slot 0.
		channelCount = 0;
		int lastIndex = 0;
		for(Physics f = Physics.head; f != null; f = f.nextNode) {
			lastIndex = addChannel(f, f.childList, null, directions, null);
		}

		channelTable[0][0] = 0;
		channelTable[0][1] = lastIndex;
	}

	private void processGroup(int index, boolean flag) {
		// A start of 0 marks an empty group. Group 0 therefore never passes this check, and
		// expandGroup lets it through explicitly.
		if (channelTable[index][0] != 0) {
			// The scan stops once all 60 slots are used or 8 sources are counted.
			for(int idx = channelTable[index][0]; idx <= channelTable[index][1] && channelCount < 60 && counterB < 8; ++idx) {
				Object[] obj = null;
				Physics p = (Physics)(obj = channelSlots[idx])[0];
				if (p.category != 1 || (actionMask[(levelIndex << 2) + 1] & 1 << p.typeId) != 0) {
					// Sentinel slots are only bounce hops, so they are never expanded again.
					if (obj[0] != Physics.sentinel) {
						if (flag) {
							routeUnit(actorG, obj);
						} else {
							pursueTarget(actorG, obj);
						}
					}
				}
			}
		}

		++counterW;
		counterX = 0;
	}

	private void expandGroup(int groupTo, int groupFrom, boolean boundaries) {
		// Each call expands one source slot, counterX, of groupFrom. The first call records where
		// groupTo begins.
		if (counterX == 0) {
			channelTable[groupTo][0] = channelCount;
		}

		int idx = counterX + channelTable[groupFrom][0];
		if (channelTable[groupFrom][0] != 0 || groupFrom == 0) {
			Object[] obj = channelSlots[idx];
			int j = 1;
			for(Physics p = actorD = Physics.firstNode; (actorD = p) != null; p = actorD.nextNode) {
				// Each node gets the bit 1 << (position + 1). counterE collects the nodes excluded
				// so far and is cleared only when the whole group is done.
				j <<= 1;
				int i = actorD.typeId;
				// flagF overrides every eligibility test.
				if (!actorD.disabled && (j & counterE) == 0 && actorD != obj[0] && (groupFrom != 0 || i != 0) || flagF) {
					switch(aiMode) {
						case 0:
							Physics owner = (Physics)obj[0];
							if (owner.category == 1 && i == 0 && (actionMask[(levelIndex << 2) + 1] & 1 << owner.typeId) != 0 || groupFrom == 0 && (actionMask[(levelIndex << 2) + 0] & 1 << i) == 0) {
								counterE |= j;
								continue;
							}
					}
				} else {
					continue;
				}

				if (channelCount >= 60 || counterB >= 8) {
					break;
				}

				if (boundaries) {
					routeUnit(actorD, obj);
				} else {
					pursueTarget(actorD, obj);
				}
			}
		}

		// A groupFrom with start 0 other than group 0 has an end of 0, so it finishes on the first
		// call. A groupTo that gained no slots is reset to the empty marker.
		if (idx >= channelTable[groupFrom][1]) {
			if (channelTable[groupTo][0] == channelCount) {
				channelTable[groupTo][0] = 0;
				channelTable[groupTo][1] = 0;
			} else {
				channelTable[groupTo][1] = channelCount - 1;
			}

			++counterW;
			counterX = 0;
			counterE = 0;
		} else {
			++counterX;
		}

	}

	private void runSteps(int n) {
		for(int ticks = 0; ticks < n; ) {
			int steps = 0;
			// counterW is the current search stage. Stages whose dirty or animating condition is
			// false are skipped without using up a tick. processGroup always moves to the next
			// stage, but expandGroup only does so after its last source slot.
			switch(counterW) {
				case 0:
					expandGroup(1, 0, false);
					++steps;
					break;
				case 1:
					processGroup(1, false);
					++steps;
					break;
				case 2:
					if (dirty) {
						processGroup(1, true);
						++steps;
					}
					break;
				case 3:
					if (dirty) {
						expandGroup(2, 0, true);
						++steps;
					}
					break;
				case 4:
					if (dirty) {
						processGroup(2, false);
						++steps;
					}
					break;
				case 5:
					if (animating) {
						expandGroup(3, 1, false);
						++steps;
					}
					break;
				case 6:
					if (animating) {
						processGroup(3, false);
						++steps;
					}
					break;
				case 7:
					if (animating && dirty) {
						processGroup(3, true);
						++steps;
					}
					break;
				case 8:
					if (animating && dirty) {
						expandGroup(4, 1, true);
						++steps;
					}
					break;
				case 9:
					if (animating && dirty) {
						processGroup(4, false);
						++steps;
					}
			}

			ticks += steps;
			// Reaching stage 9 ends the batch. Later calls keep counterW at 9 or above, which
			// changeState treats as finished.
			if (counterW >= 9) {
				ticks = n;
				++counterW;
			}

			if (steps == 0) {
				++counterW;
			}
		}

	}

	private static void advancePath() {
		int i = 0;
		// This follows the slot at counterD within group 1, moving actorG by steps of -163840
		// along its direction. When actorG leaves the rectangle it moves on to the next slot.
		// counterD becomes -1 once group 1 runs out.
		if ((i = channelTable[1][0]) != 0) {
			i += counterD;
			if (i <= channelTable[1][1]) {
				Object[] oa;
				Physics p = (Physics)(oa = channelSlots[i])[0];
				int[] ta = scaleVector2((int[])oa[2]);
				applyPoints(ta);
				scaleVector(ta, -163840);
				actorG.setPosition(p.posX, p.posY);

				while(ta != null) {
					if (counterD == -1) {
						return;
					}

					actorG.posX += ta[0];
					actorG.posY += ta[1];
					if (-actorG.posY <= 204800 || -actorG.posY >= 2400256 || actorG.posX <= 221184 || actorG.posX >= 1253376) {
						++counterD;
						ta = null;
						advancePath();
					}

					if (!Physics.advanceBody(actorG)) {
						return;
					}
				}

				return;
			}
		}

		counterD = -1;
	}

	private void changeState(int newState, int phase, boolean finished) {
		int[] vector;
		switch(newState) {
			case 0:
				if (phase == 1) {
					if (finished) {
						if (autoSelect && cameraLocked) {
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
						setVector(angleTable, 0, 16384);
						// The strength is a whole percentage drawn between two level factors, each
						// converted from 16384 to 100. For example, factors 8192 and 16384 become
						// 50 and 100. A draw of 20 then gives 16384 * 70 / 100 = 11468.
						aimStrength = 16384 * (randomInt((intMap[bufferSlots[levelIndex] * 14 + 4] * 100 >> 14) - (intMap[bufferSlots[levelIndex] * 14 + 3] * 100 >> 14)) + (intMap[bufferSlots[levelIndex] * 14 + 3] * 100 >> 14)) / 100;
					} else if (!cameraLocked) {
						actorG.posX = intMap[bufferSlots[levelIndex] * 14 + 9];
						actorG.posY = intMap[bufferSlots[levelIndex] * 14 + 10];
						vector = buildAngleTable(753664 - actorG.posX, -720896 - actorG.posY);
						setVector(angleTable, vector[0], vector[1]);
						aimStrength = randomJitter(intMap[bufferSlots[levelIndex] * 14 + 1]);
					}

					resetPaths();
					byteFlag = 0;
					flagF = false;
					counterD = 0;
				}

				return;
			case 1:
				if (phase == 0) {
					flagAJ = true;
					counterV = 0;
					// byteFlag 1 forces the bank-shot stages on, byteFlag 2 forces the direct
					// stages on, and any other value uses the level's settings.
					if (byteFlag == 1) {
						dirty = intMap[bufferSlots[levelIndex] * 14 + 12] != 0;
						animating = true;
					} else if (byteFlag == 2) {
						dirty = true;
						animating = intMap[bufferSlots[levelIndex] * 14 + 13] != 0;
					} else {
						dirty = intMap[bufferSlots[levelIndex] * 14 + 12] != 0;
						animating = intMap[bufferSlots[levelIndex] * 14 + 13] != 0;
					}

					counterB = 0;
					// The search restarts just after group 0, so the slots built by resetPaths
					// stay valid.
					channelCount = channelTable[0][1] + 1;
					counterW = 0;
					counterX = 0;
					bestMove = -1;
					bestScore = 0;

					for(int z = 1; z < 5; ++z) {
						channelTable[z][0] = 0;
						channelTable[z][1] = 0;
					}

					Physics.clearList();
					actorD = Physics.firstNode;
				} else if (phase == 1) {
					runSteps(2);
					if (flagS) {
						flagS = false;
						bannerSprite.fixed = false;
						pendingFlag = false;
					}

					if (finished) {
						if ((flags & ~ignoredFlags & 32768) != 0 || pausedFlag) {
							pausedFlag = false;
							flagS = true;
							bannerSprite.fixed = true;
							pendingFlag = true;
							pushState(26);
							return;
						}

						if (!dirtyFlag) {
							// The search ends when all stages are finished, a score of 8192 or
							// more is found, or the slot or source limit is reached.
							if (counterW >= 9 || bestScore >= 8192 || channelCount >= 60 || counterB >= 8) {
								flagAJ = false;
								nextStates[instanceTag] = 5;
								changeState(5, 0, false);
								return;
							}
						} else if (counterW >= 2 || bestScore >= 8192 || channelCount >= 60 || counterB >= 8) {
							if ((counterD == -1 || bestScore >= 8192) && counterD != 0) {
								flagAJ = false;
								nextStates[instanceTag] = 5;
								changeState(5, 0, false);
								return;
							}

							advancePath();
							if (counterD != -1) {
								++counterD;
								processGroup(1, false);
								return;
							}
						}
					}
				}

				return;
			case 3:
				// This is the fallback search. It aims straight at each eligible ball from a point
				// 5.0 behind it along the line from actorG. counterV = 1 marks it for state 5.
				if (phase == 0) {
					counterV = 1;
					counterB = 0;
					channelCount = channelTable[0][1] + 1;
					channelTable[1][0] = channelCount;
					Physics.clearList();
					actorD = Physics.firstNode;
					if (dirtyFlag) {
						actorG.posX = 737280;
						actorG.posY = -1966080;
					}

					Physics f;
					while((f = actorD) != null) {
						if (!f.disabled && (actionMask[(levelIndex << 2) + 0] & 1 << f.typeId) != 0) {
							vector = buildAngleTable(f.posX - actorG.posX, f.posY - actorG.posY);
							applyPoints(vector);
							scaleVector(vector, -81920);
							vector[0] = f.posX + vector[0];
							vector[1] = f.posY + vector[1];
							int[] weights = new int[]{16384, 0, 3276, 16384};
							addChannel(f, vector, null, weights, null);
						}

						actorD = f.nextNode;
					}

					if (channelTable[1][0] == channelCount) {
						channelTable[1][0] = 0;
						channelTable[1][1] = 0;
					} else {
						channelTable[1][1] = channelCount - 1;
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
						// byteFlag, up to 3 times.
						if (chosenIndex < 0 && byteFlag < 3 && counterV == 1) {
							++byteFlag;
							changeState(nextStates[instanceTag], 2, false);
							nextStates[instanceTag] = 1;
							changeState(1, 0, false);
							return;
						}

						if (chosenIndex < 0 && counterV != 1) {
							flagF = false;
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
						for(f = actorD = Physics.firstNode; (actorD = f) != null; f = actorD.nextNode) {
							if (!actorD.disabled && (actionMask[(levelIndex << 2) + 0] & 1 << f.typeId) != 0) {
								setVector(angleTable, (vector = buildAngleTable(f.posX - actorG.posX, f.posY - actorG.posY))[0], vector[1]);
								break;
							}
						}

						// 12288 is 0.75 of full strength.
						aimStrength = 12288;
					} else {
						prepareChannel(chosenIndex);
					}

					return;
				}
		}

	}
}
