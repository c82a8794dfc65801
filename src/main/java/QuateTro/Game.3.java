package QuateTro;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {

	boolean running = false;
	static Game instance;
	private static byte[] resourceData;
	private static DataInputStream resourceStream = null;
	static int screenState;
	static int[] frameData;
	static Body firstBall = null;
	static Scene scene;
	static Body selectedBody;
	static int tickCount = 0;
	static int subState;
	static int shotFlags;
	static int keyState;
	static boolean tableOpen;
	/**
	 * Four ints per player, indexed (currentPlayer << 2) + n; entries 0 and 1 are used here.
	 */
	static int[] playerBallMasks = new int[8];
	static int[] tempVector = new int[2];
	static int contactMask;
	static int pocketedMask;
	static Body[] activeBodies;
	static int eventType;
	static int eventBall;
	static int eventOtherBall;
	static int frameTicks;
	static int[] aiTables;
	static int[][] pointPairs = new int[5][2];
	/**
	 * Up to 60 segments of 5 slots; addChannel has no bounds check, so segmentCount must stay
	 * below 60.
	 */
	static Object[][] shotSegments = new Object[60][5];
	static int segmentCount;
	/**
	 * Three ints per candidate, so at most 8 candidates; addSource has no bounds check.
	 */
	static int[] candidates = new int[24];
	static int candidateCount;
	static int frameIndex;
	static byte playMode;
	static int gameVariant;
	static byte visits;
	static boolean aimAtBall;
	static boolean aimDone;
	static int[] aimOffset = newVector(0, 0);
	static int shotPower;
	static int[] aimDirection = newVector(0, 0);
	static Body cueBall;
	static Body eightBall;
	static int primaryMessage;
	static int secondaryMessage;
	static int pairCount;
	static int shotCounter;
	static int currentPlayer;
	static boolean breakDone;
	static boolean wrongFirstHit;
	static boolean firstContactSeen;
	static int firstHitBall;
	static int[] playerLevels = new int[2];
	long stateTimer = 0L;
	static Random m_random;

	// j == 1: update the rule state with the current event (or finish the shot when no bodies move);
	// j == 0: initialise the state
	private void updateState(int i, int j)
	{
		// Slot 0 routes by state: slot 1 before the break, then 6 while tableOpen and 11
		// otherwise. The other slots end the shot with setSlot(-1) once nothing moves.
		switch(i)
		{
		default:
			break;

		case 4: // '\004'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					shotFlags |= 0x1643;
					primaryMessage = 3014657;
					secondaryMessage = 3014663;
					setSlot(-1);
					return;
				}
				if(eventType == 2 && eventBall == 8)
				{
					endGame();
					return;
				}
			}
			break;

		case 1: // '\001'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					if(countBalls() < 4)
					{
						if( firstContactSeen )
							shotFlags |= 1;
						else
							shotFlags |= 32768;
						shotFlags |= 0x600;
						primaryMessage = 3014658;
						secondaryMessage = 3014664;
					}
					shotFlags |= 2;
					setSlot(-1);
					return;
				}
				// Event types 8, 16, 32 and 64 all record a contact bit for eventBall.
				if((eventType & 0x78) != 0)
					contactMask |= 1 << eventBall;
				if(eventType == 2)
				{
					if(eventBall == 0)
					{
						// visits only drops from 2 to 1 here, never below 1.
						if(visits == 2)
							visits--;
						setSlot(3);
						return;
					}
					if(gameVariant == 0 && eventBall == 8)
					{
						endGame();
						return;
					}
					// Sets bits 0-19, marking every ball as contacted.
					contactMask |= 0xfffff;
					setSlot(2);
					return;
				}
				if(eventType == 128)
				{
					if(visits == 2)
						visits--;
					setSlot(4);
					return;
				}
				if(eventType == 1)
					firstContactSeen = true;
			} else
			if(j == 0)
			{
				shotFlags |= 0x2000;
				firstContactSeen = false;
				contactMask = 0;
				return;
			}
			break;

		case 2: // '\002'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					setSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					contactMask |= 1 << eventBall;
				if(eventType == 2)
				{
					if(eventBall == 0)
					{
						if(visits == 2)
							visits--;
						setSlot(3);
						return;
					}
					if(gameVariant == 0 && eventBall == 8)
					{
						endGame();
						return;
					}
					contactMask |= 0xfffff;
				}
			}
			break;

		case 0: // '\0'
			if(j == 1)
			{
				if(playMode != 4)
					return;
				if(gameVariant != 0)
					return;
				if(!breakDone)
				{
					setSlot(1);
					return;
				}
				if(tableOpen)
					setSlot(6);
				else
					setSlot(11);
				return;
			} else
			if(j == 0)
			{
				shotCounter = 0;
				shotFlags = 0;
				return;
			}
			break;

		case 3: // '\003'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					int k1;
					if(countBalls() < 4)
					{
						primaryMessage = 3014658;
						secondaryMessage = 3014664;
						k1 = 1603;
					} else
					{
						k1 = 66;
					}
					shotFlags |= k1;
					setSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					contactMask |= 1 << eventBall;
				if(eventType == 2)
				{
					if(eventBall == 8)
					{
						endGame();
						return;
					}
					if(eventBall != 0)
						contactMask |= 0xfffff;
				}
			}
			break;

		case 6: // '\006'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					if(contactMask == 0 && visits == 1)
					{
						shotFlags |= 0x44200;
						primaryMessage = 3014660;
					}
					shotFlags |= 2;
					setSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					contactMask |= 1 << eventBall;
				if(eventType == 2)
				{
					if(eventBall == 0)
					{
						if(visits == 2)
							visits--;
						setSlot(8);
						return;
					}
					if(eventBall == 8)
					{
						shotFlags |= 0x10;
						setSlot(-1);
						return;
					}
					// Variant 0 counts balls 9-15 (0xfe00); other variants only ball 3.
					if(gameVariant == 0 ? (1 << eventBall & 0xfe00) != 0 : (1 << eventBall & 8) != 0)
						shotFlags |= 0x100;
					shotFlags |= 0x80;
					setSlot(7);
					return;
				} else
				if(eventType == 128 && eventBall == 0)
				{
					if(visits == 2)
						visits--;
					setSlot(9);
					return;
				}
				if(eventType == 1)
					if(eventBall == 0 && eventOtherBall == 8 || eventBall == 8 && eventOtherBall == 0)
					{
						if(!firstContactSeen)
						{
							firstContactSeen = true;
							if(gameVariant == 0)
							{
								wrongFirstHit = true;
								shotFlags |= 0x4002;
								setSlot(7);
								return;
							}
						}
					} else
					if(!firstContactSeen)
					{
						contactMask = 0;
						firstContactSeen = true;
						firstHitBall = eventBall;
						if(firstHitBall == 0)
							firstHitBall = eventOtherBall;
					}
			} else
			if(j == 0)
			{
				contactMask = 0;
				shotFlags |= 0x2000;
				firstContactSeen = false;
				// 65278 is 0xFEFE: bits 1-7 and 9-15, every ball number except 0 and 8.
				playerBallMasks[(currentPlayer << 2) + 0] = 65278;
				return;
			}
			break;

		case 7: // '\007'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					if(wrongFirstHit && visits == 1)
					{
						// -129 clears bit 0x80, which slot 6 sets when it sends a pocketed ball
						// here.
						shotFlags &= -129;
						shotFlags |= 0x44202;
						primaryMessage = 3014660;
					}
					setSlot(-1);
					return;
				}
				if(eventType == 2)
					if(eventBall == 0)
					{
						shotFlags &= -129;
						shotFlags |= 2;
						if(visits == 2)
							visits--;
						setSlot(8);
						return;
					} else
                        if( eventBall == 8 )
                        {
                            shotFlags |= 0x10;
                            setSlot( -1 );
                            return;
                        }
			}
			break;

		case 12: // '\f'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					if(wrongFirstHit)
					{
						if(visits == 1)
						{
							shotFlags |= 0x44200;
							primaryMessage = 3014660;
						}
						shotFlags |= 2;
					}
					setSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					contactMask |= 1 << eventBall;
				if(eventType == 2)
				{
					pocketedMask |= 1 << eventBall;
					if(eventBall == 0)
					{
						if(visits == 2)
							visits--;
						setSlot(14);
						return;
					} else
                        if( eventBall == 8 )
                        {
                            shotFlags |= 0x10;
                            setSlot( -1 );
                            return;
                        }
				}
			}
			break;

		case 9: // '\t'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					shotFlags |= 0x41642;
					primaryMessage = 3014657;
					secondaryMessage = 3014663;
					setSlot(-1);
					return;
				}
				if(eventType == 2 && eventBall == 8)
				{
					shotFlags |= 0x10;
					setSlot(-1);
					return;
				}
			}
			break;

		case 8: // '\b'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					shotFlags |= 0x40042;
					setSlot(-1);
					return;
				}
				if(eventType == 2 && eventBall == 8)
				{
					shotFlags |= 0x10;
					setSlot(-1);
					return;
				}
			}
			break;

		case 14: // '\016'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					shotFlags |= 0x40042;
					setSlot(-1);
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
						setSlot(-1);
						return;
					} else
					if((playerBallMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0)
						shotFlags |= 0x2000;
			}
			break;

		case 15: // '\017'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					shotFlags |= 0x41642;
					primaryMessage = 3014657;
					secondaryMessage = 3014663;
					setSlot(-1);
					return;
				}
				if(eventType == 2 && (playerBallMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0)
				{
					shotFlags |= 0x2000;
					return;
				}
				if(eventType == 2 && eventBall == 8)
				{
					shotFlags |= 0x10;
					setSlot(-1);
					return;
				}
			}
			break;

		case 17: // '\021'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					shotFlags |= 2;
					setSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					contactMask |= 1 << eventBall;
				if(eventType == 2)
				{
					if(eventBall == 0)
					{
						if(visits == 2)
							visits--;
						setSlot(14);
						return;
					}
					if(eventBall == 8)
					{
						if((playerBallMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0)
							shotFlags |= 8;
						else
							shotFlags |= 0x10;
						setSlot(-1);
					} else
					{
						shotFlags |= 0x2000;
					}
				}
			}
			break;

		case 11: // '\013'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					if(visits == 1 && (!firstContactSeen || contactMask == 0 && pocketedMask == 0))
					{
						shotFlags |= 0x44200;
						primaryMessage = 3014660;
					}
					shotFlags |= 2;
					setSlot(-1);
					return;
				}
				if((eventType & 0x78) != 0)
					contactMask |= 1 << eventBall;
				if(eventType == 2)
				{
					pocketedMask |= 1 << eventBall;
					if(eventBall == 0)
					{
						if(visits == 2)
							visits--;
						shotFlags |= 0x44200;
						primaryMessage = 3014660;
						setSlot(14);
						return;
					}
					if(eventBall == 8)
					{
						// Pocketing ball 8 here sets stateTimer instead of ending the shot.
						stateTimer = 60001L;
						return;
					}
					if((playerBallMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0)
					{
						shotFlags |= 0x2000;
						setSlot(12);
					} else
					{
						setSlot(17);
					}
				} else
				if(eventType == 128 && eventBall == 0)
				{
					if(visits == 2)
						visits--;
					setSlot(15);
					return;
				}
				if(eventType == 1 && !firstContactSeen)
				{
					contactMask = 0;
					firstContactSeen = true;
					firstHitBall = eventBall;
					if(firstHitBall == 0)
						firstHitBall = eventOtherBall;
					// Entry +1 of the player's masks lists the balls that may be hit first; any
					// other first ball sets wrongFirstHit.
					wrongFirstHit = (playerBallMasks[(currentPlayer << 2) + 1] & 1 << firstHitBall) == 0;
					if(wrongFirstHit && (visits == 1 || gameVariant == 0))
					{
						shotFlags |= 0x44200;
						primaryMessage = 3014660;
						shotFlags |= 2;
					}
				}
			} else
			if(j == 0)
			{
				contactMask = 0;
				pocketedMask = 0;
				firstContactSeen = false;
				return;
			}
			break;

		case 13: // '\r'
			if(j == 1)
			{
				if(activeBodies == null)
				{
					for(Body body = firstBall; body != null; body = body.next)
						if( isFreeMover(body) && body != eightBall && ((playerBallMasks[(currentPlayer << 2) + 0] & 1 << body.number) != 0 || wrongFirstHit))
						{
							shotFlags |= 0x10;
							setSlot(-1);
							return;
						}

					shotFlags |= 8;
					setSlot(-1);
					return;
				}
				if(eventType == 2 && eventBall == 0)
				{
					shotFlags |= 0x10;
					setSlot(-1);
					return;
				}
			} else
			if(j == 0)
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
		byte data[] = loadResource(50);
		aiTables = new int[28];
		int i = 0;
		for(int j = 0; j < 2; j++)
		{
			for(int k = 0; k < 14; k++)
                if( k <= 6 )
                {
                    // Percent values become 1.0 = 16384 fixed point, e.g. 50 gives 8192.
                    aiTables[j * 14 + k] = (readInt(data, i) << 14) / 100;
                    i += 4;
                } else
                if( k == 11 )
                {
                    aiTables[j * 14 + k] = (readInt(data, i) << 14) / 100;
                    i += 4;
                } else
                if( k <= 10 )
                {
                    // Entries 7-10 are whole numbers shifted into the same fixed point.
                    aiTables[j * 14 + k] = readInt(data, i) << 14;
                    i += 4;
                } else
                {
                    // Entries 12 and 13 are one unsigned byte each, so a level takes 50 bytes and
                    // both levels 100.
                    aiTables[j * 14 + k] = data[i++] & 255;
                }

		}

        resetPaths();
	}

    // slot layout: [body, start vector, direction vector, previous slot, computed info]
    private static int addChannel( Body node, int[] vec1, int[] vec2, int[] info_slot, Object[] list_slot )
	{
        Object[] slot;
        (slot = shotSegments[segmentCount])[0] = node;

        // Slot vectors are allocated once and reused; a null argument is stored as zero.
        if( slot[1] == null )
            slot[1] = new int[2];
        if( vec1 != null )
            copyVector( (int[])slot[1], vec1 );
        else
            setVector( (int[])slot[1], 0, 0 );

        if( slot[2] == null )
            slot[2] = new int[2];
        if( vec2 != null )
            copyVector( (int[])slot[2], vec2 );
        else
            setVector( (int[])slot[2], 0, 0 );

        slot[4] = info_slot;
        slot[3] = list_slot;

        return segmentCount++;
	}

    //candidates[candidateCount*3+0] = index into shotSegments
	//candidates[candidateCount*3+1] = probability of the channel
	//candidates[candidateCount*3+2] = weight applied to that probability
    private static int addSource( int node )
	{
        // Only field 0 is set here; fields 1 and 2 are filled by computeLevel.
        candidates[candidateCount * 3 + 0] = node;

        return candidateCount++;
	}

	// info: {probability, accumulated length, acceleration, unused}; cached in slot 4
	private static int computeChannel( Object[] list_slot )
	{
        if( list_slot[4] != null )
        {
            return ((int[])list_slot[4])[0];
        }

		int v9[] = new int[4];
        // The cache entry is stored before recursing, so a chain leading back into a slot still
        // being evaluated reads probability 0. Recursion stops at a slot whose info came from
        // addChannel, so every chain must end in one.
        list_slot[4] = v9;
        Object[] prev = (Object[])list_slot[3];
        v9[0] = computeChannel( prev );

        if( v9[0] == 0 )
        {
            //channel terminates due to node
            return v9[0] = 0;
        }

        int[] info_slot_1 = (int[])prev[4];

        int vec2[] = cloneVector( (int[])list_slot[2] );
        Body node = (Body)prev[0];
        int vec[] = cloneVector( (int[])prev[2] );

        v9[1] = vectorLength( vec2 );
        v9[2] = info_slot_1[2]; //acceleration

        applyPoints( vec2 );
        applyPoints( vec );

        if( node.kind == 8 )
        {
            // Dividing by 6553/16384 (about 0.4) multiplies the needed acceleration by about 2.5
            // for a kind 8 body.
            v9[2] = (int)( (((long)info_slot_1[2]) << 28) / 6553L >> 14 );
        }
        else
        if( node.kind == 1 )
        {
            int res = 16384;

            if( vec[0] != 0 || vec[1] != 0 ) {
                res = dotProduct( vec2, vec );
            }

            // A dot product of zero or less means the two directions are 90 degrees or more apart;
            // the channel is dropped.
            if( res <= 0 )
                return v9[0] = 0;

            v9[2] = res == 0 ? v9[2] : (int)( (((long)v9[2]) << 28) / res >> 14 );

            // Probability carries over scaled by res in 1.0 = 16384 units; for other body kinds it
            // passes through unchanged.
            v9[0] = (int)( ((long)info_slot_1[0]) * res >> 14 );
        }

        v9[2] = Body.attenuate( v9[2], v9[1] );
        v9[1] += info_slot_1[1];

        // Needing more than twice the unit acceleration (32768) makes the channel unusable.
        if( v9[2] > 32768 )
            v9[0] = 0;

        list_slot[4] = v9;

        return v9[0];
	}

    private int computeLevel( int index )
	{
        index *= 3;

        Object[] _this;
        Object[] last;
        Body before = (Body)( last = (Object[])(_this = shotSegments[candidates[index + 0]])[3] )[0];

        candidates[index + 1] = computeChannel( _this );

        if( candidates[index + 1] == 0 )
            return candidates[index + 2] = 0;

		// Channels below the current player level's minimum probability (table entry 6) are
		// rejected.
		if( candidates[index + 1] < aiTables[playerLevels[currentPlayer] * 14 + 6] )
            return candidates[index + 2] = 0;

        boolean is_shoot_red = false;
		int total_elim = -1;
		int length = 0;

        Object[] v23 = shotSegments[candidates[index + 0]];
		pairCount = 0;
        while( v23 != null )
        {
			Body cur = ((Body)v23[0]);

            length += vectorLength( (int[])v23[2] );

			total_elim++;
            if( cur.kind == 8 )
                is_shoot_red = true;

            // Each pair is registered with the kind 1 body first; after a body of another kind,
            // before stays on the earlier body.
            if( before != null && cur != null )
            {
                if( cur.kind != 1 )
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
            v23 = (Object[])v23[3];
        }

        closeChannel();

        // Weight starts at 1.0; flag 0x8 quadruples it and skips every penalty, and flag 0x10
        // without 0x20 rejects the candidate.
        candidates[index + 2] = 16384;

        if( (shotFlags & 0x00000008) != 0 )
            candidates[index + 2] <<= 2;
        else
		{
            if( (shotFlags & 0x00000040) != 0 )
                candidates[index + 2] >>= 1;

            if( (shotFlags & 0x00002000) == 0 && gameVariant == 0 )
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

        if( is_shoot_red )
            candidates[index + 1] = (int)( ((long)candidates[index + 1]) * 8192L >> 14 );

		if( length > 0 )
            candidates[index + 1] = (int)( ((long)candidates[index + 1]) * (16384-(int)( (((long)length) << 28) / 20971520L >> 14 )) >> 14 );

		if( total_elim > 1 )
            candidates[index + 1] = (int)( ((long)candidates[index + 1]) * (((total_elim-1) << 14)==0 ? 16384 : (int)( 4398046511104L / ((total_elim-1) << 14) >> 14 )) >> 14 );

        int res = candidates[index + 1];

        // Only index 2 (the weight) is multiplied in, giving probability times weight in 1.0 =
        // 16384 units.
        for( int i = 2; i < 3; i++ )
            res = (int)( ((long)res) * candidates[index + i] >> 14 );

        return res;
	}

	private static void prepare(int i)
	{
        Object _this[];

        int info[] = (int[])( _this = shotSegments[candidates[i * 3 + 0]])[4];

        if( aimAtBall )
        {
            Object[] prev;
            if( ( prev = (Object[])_this[3] ) != null )
            {
                Body p = (Body)prev[0];

                // Aiming at a ball points from the cue ball to the previous segment's body instead
                // of along the stored direction.
                setVector( aimDirection, p.x - cueBall.x, p.y - cueBall.y );
            }
            else
            {
                copyVector( aimDirection, (int[])_this[2] );
            }
        }
        else
            copyVector( aimDirection, (int[])_this[2] );

        int shift;
        if( (shift = aiTables[playerLevels[currentPlayer] * 14 + 11]) != 0 )
        {
            // random aiming error within +/- shift
            shift -= (m_random.nextInt() & 0x00FFFFFF) % ((shift<<1) - 1);

            rotateVector( aimDirection, shift );
        }

        // Power is the channel's required acceleration (info[2]) with random jitter.
        shotPower = randomJitter( info[2] );

        setVector( aimOffset, 0, 0 );
        aimDone = false;
	}

    private static boolean checkClearance( Body node )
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

            if( (hit = Body.sweep( Body.sweepBuffer, 1024, false, true, false )) >= 1016 )
            {
                node.probe.setPosition( node.probe.x + node.probe.velocity[0], node.probe.y + node.probe.velocity[1] );

                hit = Body.sweep( Body.sweepBuffer, 1024, false, true, false );

                node.probe.setPosition( node.x, node.y );
            }

            setVector( node.probe.velocity, node.probe.velocity[0] << 1, node.probe.velocity[1] << 1 );
        }
        else
        {
            hit = Body.sweep( Body.sweepBuffer, 1024, false, true, false );
        }

        node.probe.active = 0;

        // A sweep result of 1016 or more out of 1024 counts as a clear path.
        if( hit >= 1016 )
            return true;

        return false;
	}

}
