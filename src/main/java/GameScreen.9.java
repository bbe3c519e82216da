import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
        implements Runnable, CommandListener
{
    private static int[] colorTable;
    private static int frameCounter;
    private static int frameCounter2;
    private static byte[] idatChunk = "IDAT".getBytes();

    private static int bitPos;

    private static int tickCounter = 0;
    private static Object[] cacheEntries;
    private static int clipWidth;
    private static int clipHeight;
    private static int animFrame;
    private static int frameDelta;
    private static int currentTime;
    private static int comboCount;
    private static boolean levelDirty = false;

    private static boolean debugMode;
    private static int[] eventKeys = new int[20];
    private static boolean hasBackground = false;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream outputStream;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadReader;
    private static boolean busy2;
    private static int[] selectionSlots = new int[5];
    private static int[] modeRanges = new int[5];
    private static int[] itemCache = new int[9];
    private static int phase;
    private static LevelData[] nodes;
    private static int[] actorOrder;
    private static int activeNode;
    private static Effect[] effects;
    private static int effectCount;
    private static int lastTick;
    private static int alertLevel;
    private static int bestScore;
    private static int cameraX;
    private static int cameraY;
    private static int[] actionSlots;
    private static String[] names;

    private static int scrollPos;
    private static int awCount;
    private static int ammo;
    private static int scrollStart;
    private static int bonusTimer;
    private static int fireDelay;
    private static int hitTimer;
    private static int camX;
    private static int fadeLevel;
    private static String currentKey;
    private static short levelCoords[] = new short[300];
    private static short[] itemRuns = new short[80];

    private static int levelCount;
    private static int cancelCount;
    private static int[] changeLog;
    private static int[] levelValues;
    private static int[] buttonIndex;
        /**
         * Handles a key on the active node and determines whether the move is allowed
         * @param node key code being handled
         * @param bReturn true to run the matching effects and movement
         * @return true if the move is allowed
         */
    private static boolean tryMove(int node, boolean bReturn)
	{
                // Captured before setWorldMode and the effects run, because those may change the
                // active node and the phase.
                int prevActive=activeNode;
                int prevPhase = phase;

	        setWorldMode(1);
		actorOrder[0] = node;
		applySpriteFlag(activeNode, bReturn ? 1 : 2);
		// 0 = nothing happened, 1 = moved, 2 = reached a node without flag 0x400, 3 = otherwise
		int result = 0;

		if(prevPhase==1)
		{
			int outcome = 0;
			if(bReturn)
			{
			int i;
			int matchIndex = 0;
			boolean bL2 = false;
			// Each pass applies only the matchIndex-th matching effect, and the next pass applies
			// the following one. Every matching effect therefore runs once, in table order, and
			// the loop ends on the first pass with no match. outcome reflects the last matched
			// target.
			do
			{
				i = -1;
                                int j = 0;
                                for (int k = 0; k < effectCount; k++)
                                {
                                    if (isKeyPressed(node, effects[k].keyMask))
                                    {
                                        if (isValidNode(effects[k].target))
                                        {
                                            if (animFrame > effects[k].minTime)
                                            {
                                                // only the effect at the current match index is applied
                                                if (j == matchIndex)
                                                {
                                                    int nodeIndex = effects[k].target;
                                                    int directive = effects[k].action;
                                                    if (!isContainerType(nodeIndex))
                                                    {
                                                        switch (directive)
                                                        {
                                                        case 0:
                                                            if (phase == 1)
                                                            {
                                                                setActiveSprite(nodeIndex);
                                                            }
                                                            break;

                                                        case 1:
                                                            int centreX = getNodeWidth(nodeIndex) >> 1;
                                                            actorOrder[2] = centreX;
                                                            int centreY = getNodeHeight(nodeIndex) >> 1;
                                                            actorOrder[3] = centreY;
                                                            applySpriteFlag(nodeIndex, 0x40);
                                                            break;
                                                        }
                                                    }
                                                    // Recorded even for container targets, which skip
                                                    // the directive, so they still count as a match and
                                                    // block arrow movement.
                                                    i = effects[k].target;
                                                }

                                                j++;
                                            }
                                        }
                                    }
                                }

                                if(i!=-1)
                                {
                                    bL2=true;
                                    if(isValidNode(i)&&(nodes[findSlotById(i)].timeLimit&0x400)==0)
                                    {
                                        outcome = 2;
                                    }
                                    else
                                    {
                                        outcome = 3;
                                    }
                                }
                                matchIndex++;
			} while(i != -1);
			
			if(!bL2)
			{
				boolean bMoved = false;
				int prevActive2 = activeNode;
				
				// Only the first pressed direction is used per call.
				if (isKeyPressed(node, 262148))
				{
					moveActiveBy(0, 1);
					bMoved= true;
				} 
				else if(isKeyPressed(node, 262144))
				{
					moveActiveBy(0, -1);
					bMoved = true;
				}
				else if(isKeyPressed(node, 262152))
				{
					moveActiveBy(-1, 0);
					bMoved = true;
				}
				else if(isKeyPressed(node, 262156))
				{
					moveActiveBy(1, 0);
					bMoved = true;
				}
				else if (isKeyPressed(node, 458768))
				{
					applySpriteFlag(activeNode, 0x40);
				}

				if(bMoved && prevActive2 != activeNode)
				{
					// Moving between two nodes that both carry 0x400 is reported as 3, not as a
					// move.
					boolean bLocked1 = (nodes[findSlotById(prevActive2)].timeLimit & 0x400) != 0;
					boolean bLocked2 = (nodes[findSlotById(activeNode)].timeLimit & 0x400) != 0;
					
					if(bLocked1 && bLocked2)
					{
						outcome = 3;
					}
					else
					{
						outcome = 1;
					}
				}
			}
			}
			result = outcome;
		}
		
		boolean b2 = false;

		if(prevActive != -1 && isValidNode(prevActive))
		{
			b2 = (nodes[findSlotById(prevActive)].timeLimit & 0x400) != 0;
		}

		dispatchPendingEvent();

		// A move is allowed when the active node changed to a different node, or when the result
		// is not 3 and the node active on entry lacks flag 0x400.
		return (result != 3 && !b2) || result == 1;
	}

        /**
         * Updates scroll values based on control width/height
         * @param node
         * @param bInit
         */
	private static void updateScrollBounds(int node, int bInit)
	{
		computeChildBounds(node);
		
		int h = getNodeHeight(node);
		int w = getNodeWidth(node);
                int h2 = -alertLevel;
                int h3 = h-cameraX;
		int w2 = -lastTick;
                int w3 = w-bestScore;
		
                // When w is below bestScore, the minimum is w-bestScore-1; for example, 100 and
                // 130 give -31. Otherwise the minimum is -1. The maximum is 1, or -lastTick+1 when
                // lastTick is negative.
                setBounds(node, w3 < 0 ? w3 - 1 : -1, h3 < 0 ? h3 - 1
                                : -1, w2 > 0 ? w2 + 1 : 1, h2 >
                                0 ? h2 + 1 : 1);
	}

        /**
         * Inserts a score
         * @param highScoreId management identifier used to load and save high scores
         * @param userName user name string
         * @param score score to insert
         * @param levelIndex value stored with the entry
         * @param curveIndex owner of the entry; 0 for none. An owner keeps only one entry
         * @param cgMini not used
         * @return index of recorded value or -1 if the score did not make the table
         */
	private static int insertScore(int highScoreId, String userName, int score, int levelIndex, int curveIndex, String cgMini)
	{
                // load the score table if needed
		if(cameraY != highScoreId || actionSlots == null)
			loadScores(highScoreId);

                // find the first entry with a lower score (highest first)
		int index = -1;
	
		for(int i = 0; i<10; i++)
		{
			// Uses <= so a new score goes below existing equal scores.
			if(score <= actionSlots[i])
				continue;
			if(curveIndex!=0)
                        {
                                int oI=-1;
                                // does this owner already have a slot?
                                for (int k = 0; k < 10; k++)
                                {
                                    // If an owner appears more than once, the last row found is
                                    // used.
                                    if (actionSlots[k + 40] == curveIndex)
                                    {
                                        oI = k;
                                    }
                                }  
                                if(oI==-1)
                                {
                                    // Shifts rows i to 8 down by one; row 9 is dropped.
                                    for (int j = 9 - 1; j >= i; j--)
                                    {
                                        //shift down for val
                                        for (int k = 0; k < 5;k++)
                                        {
                                            actionSlots[j + 1 + (k*10)] = actionSlots[j + (k*10)];
                                        }
                                        //shift down for string
                                        for (int k = 0; k < 2; k++)
                                        {
                                            names[j + 1 + (k*10)]=names[j+(k*10)];
                                        }
                                    }
                                }
                                else
                                   if(oI<i){// existing entry is already higher
                                       break;
                                   }
                                   else
                                   {// overwrite the owner's old entry
                                       // Shifts only rows i to oI-1, so the owner's old row at oI
                                       // is overwritten and no other row is lost.
                                       for(int j=oI-1;j>=i;j--)
                                       {//shift down for val
                                           for(int k=0;k<5;k++)
                                           {
                                               actionSlots[j+1+(k*10)]=actionSlots[j+(k*10)];
                                           }
                                           for(int k=0;k<2;k++)
                                           {
                                               names[j+1+(k*10)]=names[j+(k*10)];
                                           }
                                       }
                                   }
                        }
                        else
                        {
                            for(int j=9-1;j>=i;j--)
                            {//shift down for val
                                for(int k=0;k<5;k++)
                                {
                                    actionSlots[j+1+(k*10)]=actionSlots[j+(k*10)];
                                }
                                for(int k=0;k<2;k++)
                                {
                                    names[j+1+(k*10)]=names[j+(k*10)];
                                }
                            }
                        }
			
			// Table layout, 10 rows per column: scores 0-9, ranks 10-19, levelIndex 20-29, time in
			// seconds 30-39, owner 40-49. In names, 0-9 hold names and 10-19 hold empty strings.
			actionSlots[i] = score;
			actionSlots[i+10] = i;
			actionSlots[i+20] = levelIndex;

			actionSlots[i+30] = (int)(System.currentTimeMillis()/1000L);
			actionSlots[i+40]=curveIndex;
			names[i]=userName;
                        // writeUTF throws on null, so every name slot is filled before saving.
                        names[i+10]="";
			index = i;
			break;
		}
		
		if(index < 0)
			return -1;
                else
                {
			int lastScore = -1;
			int mmScoreId = 1;
			// Recalculate ranks; equal owned scores share a rank
			for(int i=0; i<10; i++)
			{
				// Only owned rows share ranks. Scores 50, 50, 40 with owners get ranks 1, 1, 3;
				// without owners they get 1, 2, 3.
				if(actionSlots[i] == lastScore && actionSlots[i+40]!=0)
				{
					actionSlots[i+10] = mmScoreId;
				}
				else
				{
					actionSlots[i+10] = i+1;
					mmScoreId = i+1;
					lastScore = actionSlots[i];
				}
			}
			
                        saveScores();
			
                        return index;
                }
	}

        /**
         * Loads a score table, resetting it to defaults if no record exists
         * @param levelId score management ID to load
         * @return true if a stored record was found
         */
	private static boolean loadScores(int levelId)
	{
		if(actionSlots == null)
		{
			actionSlots = new int[10*5];
			names = new String[10*2];
		}
		
                cameraY = levelId;

                byte byteNodes[];

		// The record name is "420" followed by the table id. Field order must match saveScores: 50
		// ints, then 20 UTF strings.
		if((byteNodes = loadRecord("420" + cameraY)) == null)
		{
			resetScores(levelId);
			return false;
		}
		
		try
		{
			
			// A read failure stops loading partway, leaving later slots with their previous
			// values, and true is still returned.
			loadBuffer = new ByteArrayInputStream(byteNodes);
			loadReader = new DataInputStream(loadBuffer);
			
			int j = 0;
                        
                        for(j=0;j<actionSlots.length;j++)
                        {
                            actionSlots[j]=loadReader.readInt();
                        }
                        
			for(j=0; j<names.length; j++)
				names[j] = loadReader.readUTF();
                        	
			loadBuffer = null;
			loadReader = null;
		}
		catch(Exception e)
		{}
		
		return true;
	}

        /**
         * Stream records to the record store
         * @return true on success, false otherwise
         */
	private static boolean saveScores()
	{
		// cameraY is set only by loading or resetting, so a negative value means there is no table
		// id to save under.
		if(cameraY < 0)	// invalid
			return false;
		
                boolean bSuccess = false;
		
		try
		{
			saveBuffer = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(saveBuffer);

                        int j = 0;

                        for(j=0;j<actionSlots.length;j++)
                        {
                            outputStream.writeInt(actionSlots[j]);
                        }

			for(j=0;j<names.length;j++)
				outputStream.writeUTF(names[j]);
 				
			byte[] data = saveBuffer.toByteArray();
				
			saveBuffer = null;
			outputStream = null;
				
			bSuccess=saveRecord("420"+cameraY,data);
		}
		catch(Exception e){}
		
		return bSuccess;
	}

        /**
         * Reset back to original scores from a specific level
         * @param levelId score management identifier to restore default scores
         * values for. Identifiers 0-3 take their values from the default table,
         * any other identifier gets zero scores
         */
        private static void resetScores(int levelId)
	{
		if(actionSlots == null)
		{
			actionSlots = new int[10*5];
			names = new String[10*2];
		}
		
                cameraY = levelId;
		
		for(int i=0;i<10;i++)
		{
                    actionSlots[i+10]=i+1;

			// Ids 0, 1 and 2 take rows 1, 2 and 3 of changeLog; id 3 takes row 0.
			switch(levelId)
			{
			case 0:
				actionSlots[i]=changeLog[1* 10+i];
				break;
			case 1:
				actionSlots[i]=changeLog[2* 10+i];
				break;
			case 2:
				actionSlots[i]=changeLog[3* 10+i];
				break;
			case 3:
				actionSlots[i]=changeLog[0* 10+i];
				break;
			default:
				actionSlots[i]=0;
				break;
			}

			actionSlots[i+20]=0;
			
			names[i]= "DRZ";
			
			actionSlots[i+40]=0;

			actionSlots[i+30] = (int)(System.currentTimeMillis()/1000L);

                        names[i+10]="";
		}

		saveScores();
	}

        /**
         * Converts scores to a string
         * @param levelId management identifier for the score table
         * @return the scores, each entry as rank and name after 0x14 and the score after 0x15
         */
	private static String exportScores(int levelId)
	{
		// Reloads only when a different table id is requested. Each entry reads as 0x14, rank,
		// space, name, 0x15, score.
		if(cameraY != levelId)
			loadScores(levelId);
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<10;i++)
		{
			buf.append((char)0x0014);
			buf.append(actionSlots[i+10]);
			buf.append(' ');
			buf.append(names[i]);

			buf.append((char)0x0015);
			buf.append(actionSlots[i]);
		}
		
		return buf.toString();
	}

        /**
         * Checks the timed scroll
         * @return true while the timed scroll is still running, false otherwise
         */
        private static boolean isScrollFinished()
	{
		// With ammo 0 this is false at once.
		if(scrollStart + ammo > animFrame)
			return true;
		else
			return false;
	}

        /**
         * Starts user scroll effect
         * @param max duration of the scroll
         * @param minRange distance to scroll
         */
	private static void startScroll(int max, int minRange)
	{
		// The start position is kept in awCount, and clearing fireDelay stops any momentum.
		awCount = scrollPos;
		scrollStart = animFrame;
		bonusTimer = minRange;
		ammo = max;
		fireDelay = 0;
	}

        /**
         * Add a delta to the existing scrolling value
         * @param v delta
         */
	private static void addScrollDelta(int v)
	{
		fireDelay += v;
		// Clearing bonusTimer drops the touch offset, so the momentum branch takes over.
		bonusTimer = 0;
	}

        /**
         * Clamp the current scroll position to a valid range
         */
	private static void clampScrollPos()
	{
		if(scrollPos < 0)
		{
			scrollPos = 0;
			return;
		}
		
	    // scrollPos is fixed point with 10 fraction bits, so a last coordinate of 600 limits it to
	    // 614400.
	    if(levelCount > 0 && scrollPos > (levelCoords[levelCount-1]<<10))
	    {
	    	scrollPos = levelCoords[levelCount-1]<<10;
	    	// hit edge  
	    	return;
	    }
	}

        /**
         * Update the scroll position and locate the current entry
         * based on it
         */
        private static void updateScroll()
	{
	    int i;

        if(currentKey==null){
                return;
	    }
	    
	    // An ammo of 0 means no timed scroll, so momentum or the touch offset applies instead.
	    if(scrollStart + ammo > animFrame && ammo != 0)
	    {
	    	// Eased timed scroll
	    	int t = (animFrame - scrollStart);
	    	
	    	int k = t - (ammo>>1);
	    	
	    	if(k < 0)
	    		k = -k;
	    	
	    	k = (ammo>>1) - k;

	    	// Quadratic ease-in-out over the duration: with h = ammo>>1, progress k runs from 0 to
	    	// ammo. For ammo=100, t=25 gives k=12, t=50 gives 50 and t=75 gives 88.
	    	k = (k * k) / (ammo>>1);
	    	
	    	k = (ammo>>1) - k;
	    	
	    	if(t-(ammo>>1) < 0)
	    		k = -k;
	    	
	    	k += (ammo>>1);
	    	
	    	// Multiplies before dividing so short durations keep precision. k never exceeds ammo,
	    	// so the product is at most ammo*bonusTimer.
	    	scrollPos = awCount + (k * bonusTimer)/ammo;
	    	return;
	    }
	    else
	    {
	    	if(fireDelay != 0)
		    {
		    	// Scroll off with decaying speed
		    	hitTimer += frameDelta;
		    	// Steps in fixed units of 10 so the decay rate does not depend on frame length.
		    	// Leftover time carries into the next frame.
		    	while(hitTimer > 10)
		    	{
		    		// awCount follows the position so a later timed or touched scroll starts from
		    		// here.
		    		awCount = scrollPos += fireDelay;
		    		
	    			// Velocity decays by 920/1024 (about 0.9) per step, so 1000 becomes 898.
	    			// Speeds between -9 and 9 snap to zero; otherwise the decay would never end.
	    			fireDelay = ((int)fireDelay * (int)920) >> 10;
	    			if(fireDelay > -10 && fireDelay < 10)
	    				fireDelay = 0;
		    		
		    		clampScrollPos();
		    		
		    		hitTimer-=10;
		    	}
		    }
		    else
		    {
		    	// Touched scrolling  
		    	scrollPos = awCount + bonusTimer;
		    }
	    }
	    
	    clampScrollPos();
	    
	    // Get new indexes 
	    for(i=0; i<levelCount; i++)
	    {
	    	// Reads levelCoords[i+1], so levelCount must stay below the array length of 300.
	    	// cancelCount keeps its previous value when no range contains the position.
	    	if(levelCoords[i] <= (scrollPos>>10) 
	    			&& levelCoords[i+1] > (scrollPos>>10))
	    	{
	    		cancelCount = i;
	    		break;
	    	}
	    }
	}

        /**
         * Set the current scroll target, with an optional immediate jump
         * @param scrollY2
         * @param bJump true to also set the current position
         */
	private static void setScrollTarget(int scrollY2, boolean bJump)
	{
            if (bJump)
            {
                fadeLevel = scrollY2;
            }
            // camX always takes the target; fadeLevel changes only on a jump.
            camX = scrollY2;
	}

}
