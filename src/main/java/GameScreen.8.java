import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static final int MAPMODE_LEVELSELECTION = 2;

	private static final int MAPMODE_GAME = 1;

	private static int[] pngPalette;
	private static int pngWidth;
	private static int pngHeight;
	private static int pngColorType;
	private static byte[] trnsChunkTag = "tRNS".getBytes();
	private static byte[] iendChunkTag = "IEND".getBytes();
	private static byte[] idatChunkTag = "IDAT".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	/**
	 * Each buffer is allocated at class load, together 2,555,780 bytes for the class's lifetime.
	 */
	private static byte[] compressedData = new byte[1277890];
	private static int compressedLength;
	private static byte[] inflatedData = new byte[1277890];
	private static int inflatedLength;
	private static int bitBuffer;
	private static int bitCount = 0;
	private static int readPosition = 0;
	private static byte[] resourceData;
	private static int progressPercent = 100;
	private static int screenWidth;
	private static int screenHeight;
	private static int frameCounter;
	private static int lastKeyCode = -1;
	private static int lastGameAction = -1;
	private static int viewX;
	private static int viewY;
	private static int scrollX;
	private static int scrollY;
	private static int animFrame;
	private static int tickCount;
	private static boolean repaintNeeded;
	private static int displayMode;
	private static byte[] mapData;
	private static short[] scriptData;
	private static int cursorState;
	private static int cursorX;
	private static int cursorX2;
	private static boolean needsLayout;
	private static DataInputStream resourceStream;
	private static boolean dataLoaded = false;
	private static boolean isRunning;
	/**
	 * Any key index used must stay within 0..131.
	 */
	private static boolean[] keyStates = new boolean[132];
	private static boolean isPointerPressed;
	private static boolean isPointerDragged;
	private static boolean isPointerReleased;
	private static boolean selectionActive;
	private static int[] selectionSlots = new int[5];
	private static int[] selectionValues = new int[5];
	private static int selectedSlot;
	private static int phase;
	private static boolean dragMode2;
	private static Node[] nodes;
	private static int[] changeLog;
	private static int[] counters;
	private static int itemSelection;
	private static Particle[] particles;
	private static int particleCount;
	private static int getAutoplayMode;
	private static String statusText;
	private static boolean idHasChildren;
	private static int currentBank;
	private static int pendingAction;
	private static int[] slotValues;
	private static int scrollNodeId;

	private static void updateSprite(Node node) {
		if (node.itemIds!=null) {
			int px=node.itemIds[0];
			int py=node.itemIds[1];
			int tx=node.itemIds[6];
			int ty=node.itemIds[7];
			int anchor=node.itemIds[4];
			int anchor2=node.itemIds[5];
			int minX=node.itemIds[9];
			int maxX=node.itemIds[8];
			int minY=node.itemIds[11];
			int maxY=node.itemIds[10];
			int relx=node.itemIds[2];
			int rely=node.itemIds[3];
			int goal_x=node.itemIds[28];
			int goal_y=node.itemIds[29];
			int sx=node.itemIds[12];
			int sy=node.itemIds[13];
			int svx=node.itemIds[14];
			int svy=node.itemIds[15];
			int sxmax=node.itemIds[16];
			int symax=node.itemIds[17];
			int vin=node.itemIds[18];
			int sprx=node.itemIds[22];
			int spry=node.itemIds[23];
			int acid=node.itemIds[27];
			int autowalkFromX=node.itemIds[30]<<8;
			int autowalkFromY=node.itemIds[31]<<8;
			int axmode=((node.flags&0x200)!=0)?1:0;
			int aymode=((node.flags&0x100)!=0)?1:0;
			int oldx=px;
			int oldy=py;
			int dtx=tx-anchor;
			int dty=ty-anchor2;
			int pathx=clampDeltaY(node, px);
			int pathy=clampDeltaX(node, py);
			// Flag 0x200 keeps the y path term and 0x100 keeps the x term; a cleared flag zeroes
			// it.
			if (axmode==0) {pathy=0;}
			if (aymode==0) {pathx=0;}
			int offx=px-relx;
			int offy=py-rely;
			// products are taken in int and widened afterwards
			long pathForceY=svy*pathy;
			long springForceY=sy*dty;
			long pathForceX=svx*pathx;
			long springForceX=sx*dtx;
			int walkMode=node.itemIds[21];
			int autowalkPlatformDy=0;
			int autowalkPlatformDy2=0;
			if (walkMode!=0) {
				int dyptr=node.itemIds[26];
				int dyptr2=node.itemIds[25];
				int sgnx=offx==0?0:offx<0?-1:1;
				int sgny=offy==0?0:offy<0?-1:1;
				long dx=offx-(long)sgnx*sxmax;
				long dy=offy-(long)sgny*symax;
				// Long division by sxmax and symax, so a nonzero walkMode needs both nonzero or
				// this throws ArithmeticException. The shift applies to the whole signed product.
				long ax=sgnx*(dx*dx/sxmax)>>1;
				long ay=sgny*(dy*dy/symax)>>1;

				int bastartx=0;
				int bastarty=0;
				// Pushes back toward the autowalk origin by itemIds[32]/[33] whole units, and not
				// at all when exactly on it.
				if ((px-autowalkFromX)>0){bastartx=-node.itemIds[32]<<8;}
				if ((px-autowalkFromX)<0){bastartx=node.itemIds[32]<<8;}
				if ((py-autowalkFromY)>0){bastarty=-node.itemIds[33]<<8;}
				if ((py-autowalkFromY)<0){bastarty=node.itemIds[33]<<8;}

				if (walkMode==1) {
					int nx=(dyptr2<<8)-(int)ax;
					int ny=(dyptr<<8)-(int)ay;
					int tnx=node.itemIds[24];
					// The addition happens before the shift.
					int ac=findClosestChild(node.widthTiles, bastartx+nx>>8, bastarty+ny>>8, tnx);
					int ac2=findClosestChild(node.widthTiles, (bastartx>>8)+dyptr2, (bastarty>>8)+dyptr, tnx);
					// The target is taken only when the projected and the unprojected probes hit
					// the same child.
					if (ac!=-1 && ac2!=-1 && ac==ac2) {
						Node node2=nodes[findSlotById(ac)];
						if (acid!=ac2) {
							setSpriteSlot(0, ac);
							node.itemIds[27]=ac;
							applySpriteFlag(node.widthTiles, 65536);
							acid=ac2;
						}
						if ((node.layerB==0)||(node.layerB==1)) {
							int posx=node2.goalX+(px>>8);
							int posy=node2.goalY+(py>>8);
							// Bits 1 and 8 of tnx add half or all of checkpointX. Bits 2 and 0x20
							// do the same for checkpointY.
							if ((tnx&1)!=0) {posx+=node2.checkpointX>>1;}
							if ((tnx&8)!=0) {posx+=node2.checkpointX;}
							if ((tnx&2)!=0) {posy+=node2.checkpointY>>1;}
							if ((tnx&0x20)!=0) {posy+=node2.checkpointY;}
							autowalkPlatformDy=(dyptr2-posx)<<8;
							autowalkPlatformDy2=(dyptr-posy)<<8;
						}
					}
				}
				if (walkMode==2||walkMode==3) {
					int step=node.itemIds[24];
					if (walkMode==2) { // along x
						int posx_snapped=roundToStep(bastartx+px+(int)ax, step);
						int posx_snapped2=roundToStep(bastartx+px, step);
						if ((posx_snapped>>8)<minX) {posx_snapped=minX<<8;}
						if ((posx_snapped2>>8)<minX) {posx_snapped2=minX<<8;}
						if ((posx_snapped>>8)>maxX) {posx_snapped=maxX<<8;}
						if ((posx_snapped2>>8)>maxX) {posx_snapped2=maxX<<8;}

						if (acid!=(posx_snapped>>8)) {
							// A step of zero throws here.
							setSpriteSlot(0, posx_snapped / step);
							applySpriteFlag(node.widthTiles, 65536);
							acid=(posx_snapped>>8);
						}

						// The pull toward the snapped spot applies only when the look-ahead and
						// the current position snap to the same spot.
						if (posx_snapped==posx_snapped2 && ((node.layerB==0)||(node.layerB==1))) {
							autowalkPlatformDy=posx_snapped-px;
						}
					}
					if (walkMode==3) { // along y
						int posy_snapped=roundToStep(bastarty+py+(int)ay, step);
						int posy_snapped2=roundToStep(bastarty+py, step);
						if ((posy_snapped>>8)<minY) {posy_snapped=minY<<8;}
						if ((posy_snapped2>>8)<minY) {posy_snapped2=minY<<8;}
						if ((posy_snapped>>8)>maxY) {posy_snapped=maxY<<8;}
						if ((posy_snapped2>>8)>maxY) {posy_snapped2=maxY<<8;}
						if (acid!=(posy_snapped>>8)) {
							setSpriteSlot(0, posy_snapped / step);
							applySpriteFlag(node.widthTiles, 65536);
							acid=(posy_snapped>>8);
						}
						if (posy_snapped==posy_snapped2 && ((node.layerB==0)||(node.layerB==1))) {
							autowalkPlatformDy2=posy_snapped-py;
						}
					}
				}
			}

			// dys
			if (goal_x!=Integer.MIN_VALUE) {
				final int dy=goal_x-px;
				// Integer.MIN_VALUE marks "no goal". Arithmetic shift clears the goal only for a
				// remainder of 0..255; a remainder of -1 gives -1 and keeps it active.
				if (dy>>8==0) {node.itemIds[28]=Integer.MIN_VALUE;}
				goal_x = dy;
			}
			else {goal_x = 0;}
			if (goal_y!=Integer.MIN_VALUE) {
				final int dy=goal_y-py;
				if (dy>>8==0) {node.itemIds[29]=Integer.MIN_VALUE;}
				goal_y = dy;
			}
			else {goal_y = 0;}

			// dys override
			if (goal_x!=0) {autowalkPlatformDy=0;}
			if (goal_y!=0) {autowalkPlatformDy2=0;}

			long platformForceX=sprx*autowalkPlatformDy;
			long platformForceY=spry*autowalkPlatformDy2;
			long goalForceX=sprx*goal_x;
			long goalForceY=spry*goal_y;
			int vel_dx=(int)(springForceX+pathForceX+platformForceX+goalForceX>>8);
			int vel_dy=(int)(springForceY+pathForceY+platformForceY+goalForceY>>8);
			// Cap in 1/256 units; itemIds[19] of 4 allows ±140.
			final int vmax=35*node.itemIds[19];
			final int vmay=35*node.itemIds[20];
			vel_dx=vel_dx<-vmax?-vmax:vel_dx>vmax?vmax:vel_dx;
			vel_dy=vel_dy<-vmay?-vmay:vel_dy>vmay?vmay:vel_dy;
			int dfx=offx+vel_dx;
			int dfy=offy+vel_dy;
			int fricx=sxmax;
			int fricy=symax;
			if ((pathx!=0)||(dtx!=0)) {fricx=sxmax*vin;}
			if ((pathy!=0)||(dty!=0)) {fricy=symax*vin;}
			fricx=fricx*-(dfx==0?0:dfx<0?-1:1);
			fricy=fricy*-(dfy==0?0:dfy<0?-1:1);
			// Friction may stop motion but never reverse it: dfx 3 with fricx -10 becomes 0.
			if (Math.abs(fricx)>Math.abs(dfx)) {fricx=-dfx;}
			if (Math.abs(fricy)>Math.abs(dfy)) {fricy=-dfy;}
			dfx=dfx+fricx;
			dfy=dfy+fricy;

			// scale the step down when it would overshoot the weighted average force
			int avgvy=(int)((goalForceY+platformForceY+pathForceY+springForceY)
					/((pathy!=0?svy:0)+sy+(autowalkPlatformDy2!=0?spry:0)+(goal_y!=0?spry:0)));
			// The average above divides by sy plus the active weights; if all of them are zero it
			// throws ArithmeticException.
			int reachy=dfy+(vel_dy>>1);
			int reachyAbs=Math.abs(reachy);
			if (vel_dy!=0
					&& (reachy==0?0:reachy<0?-1:1)==(avgvy==0?0:avgvy<0?-1:1)
					&& Math.abs(avgvy)<reachyAbs
					&& reachyAbs>0) {
				// Rescales to the average: with avg 100, vel 200 and reach 400, (100*200>>8)=78,
				// 78<<8=19968, /400=49, >>1 gives 24.
				vel_dy=(int)(((long)(int)((long)Math.abs(avgvy)*vel_dy>>8)<<8)/reachyAbs)>>1;
				dfy=(int)(((long)(int)((long)Math.abs(avgvy)*dfy>>8)<<8)/reachyAbs)>>1;
			}

			int avgvx=(int)((goalForceX+platformForceX+pathForceX+springForceX)
					/((pathx!=0?svx:0)+sx+(autowalkPlatformDy!=0?sprx:0)+(goal_x!=0?sprx:0)));
			int reachx=dfx+(vel_dx>>1);
			int reachxAbs=Math.abs(reachx);
			if (vel_dx!=0
					&& (reachx==0?0:reachx<0?-1:1)==(avgvx==0?0:avgvx<0?-1:1)
					&& Math.abs(avgvx)<reachxAbs
					&& reachxAbs>0) {
				vel_dx=(int)(((long)(int)((long)Math.abs(avgvx)*vel_dx>>8)<<8)/reachxAbs)>>1;
				dfx=(int)(((long)(int)((long)Math.abs(avgvx)*dfx>>8)<<8)/reachxAbs)>>1;
			}

			final int dfx2=dfx<-vmax?-vmax:dfx>vmax?vmax:dfx;
			final int dfy2=dfy<-vmay?-vmay:dfy>vmay?vmay:dfy;
			// Applies half the velocity on top of the clamped displacement.
			final int stepx=dfx2+(vel_dx>>1);
			final int stepy=dfy2+(vel_dy>>1);
			// Read back by getSpriteX and getSpriteY.
			node.itemIds[34]=stepx; node.itemIds[35]=stepy;

			// Saving the old position makes the next call's offx equal this tick's step, so that
			// offset acts as the velocity.
			node.itemIds[2]=oldx; node.itemIds[3]=oldy;
			node.itemIds[6]=tx; node.itemIds[7]=ty;
			node.itemIds[0]=px+stepx; node.itemIds[1]=py+stepy;
			node.itemIds[27]=acid;
		}
		// Children are updated even when this node has no itemIds; recursion depth equals tree
		// depth.
		for (int c = 0; c < node.childCount; c++) {
			updateSprite(nodes[getChildId(node, c)]);
		}
	}

	/**
	 * Returns the last x step stored by updateSprite, not a position.
	 */
	private static int getSpriteX(final int slot) {
		final int index = findSlotById(slot);
		return nodes[index].itemIds[34];
	}
	private static int getSpriteY(final int slot) {
		final int index = findSlotById(slot);
		return nodes[index].itemIds[35];
	}

	private static void setWorldMode(final int i) {
		// Repeating the current phase does nothing.
		if (i==phase) {return;}
		final int oldMapMode=phase;
		phase=i;

		// Decisions use the previous phase, which is why it is saved before phase is overwritten.
		if (oldMapMode==MAPMODE_LEVELSELECTION) {
			if (itemSelection!=-1&&isValidNode(itemSelection)) {disableBranch(itemSelection);}
		}

		if (i==MAPMODE_GAME) {
			if (getAutoplayMode!=-1) {setActiveSprite(getAutoplayMode);}
			else {setActiveSprite(0);}
		}
		if (oldMapMode==MAPMODE_GAME) {setActiveSprite(-1);}
	}

	/**
	 * Walks nextSibling from n and returns widthTiles of the first node whose maskBits contain
	 * every bit of i. A mask of 0 matches the first node, and a start of -1 yields -1.
	 */
	private static int getSpriteB(int n, int i) {
		int acid=n;
		while (acid!=-1) {
			final int index=findSlotById(acid);
			final Node node=nodes[index];
			if ((node.maskBits&i)==i) {
				return node.widthTiles;
			}
			acid=node.nextSibling;
		}
		// not found
		return -1;
	}

	private static int getStartingSprite(int n, int level, int layer) {
		int n2=computeParent(level, layer);
		return getSpriteB(n2, n);
	}
	private static void setSpriteSlot(int n, int acid) {
		changeLog[n]=acid;
	}

	private static void applySpriteFlag(int id, int n) {
		if (!dragMode2) { return; }
		if (id==-1) { return; } // end of list
		final int index=findSlotById(id);
		Node node=nodes[index];
		// Nodes without any of the bits in n pass the event down the sibling chain, recursing once
		// per skipped sibling. Only the first matching node handles it.
		if ((n & node.maskBits)==0) {applySpriteFlag(node.nextSibling, n);return;}
		// every set bit of n stamps the matching slot with the current frame
		int loop=n;
		// Only bits 0..23 stamp a slot. Higher bits of n still reach the checks below.
		for (int i=0; i<24; i++) {
			if ((loop&1)==1) {node.limitsLow[i]=animFrame;}
			loop=loop>>1;
		}

		if (n==128) {node.itemIds[30]=interpolatePosition(id);}
		if (n==4096) {node.itemIds[31]=mixChannels(id);}
		if (n==131072) {
			// drop all particles owned by this node
			for (int i=0; i<particleCount; i++) {
				if (particles[i].owner==id) {
					particleCount--;
					for (int ii=i; ii<particleCount; ii++) {
						particles[ii].type=particles[ii+1].type;
						particles[ii].owner=particles[ii+1].owner;
						particles[ii].value=particles[ii+1].value;
						particles[ii].extra=particles[ii+1].extra;
					}
					// The entries were shifted down, so the same index is checked again. Slots
					// past particleCount keep their old fields.
					i--;
				}
			}
		}

		// scripting...
		if (node.mode!=0) {
			Node node2=nodes[findSlotById(id)];
			switch (node2.mode) {
				case 1: {
					final int nFrame=getNodeType(id);
					if (n==4194304) {
						int block=getSlotValue(id, 0);
						byte b=(byte)getSlotValue(id, 3);
						if (block>=0) {
							// A negative block index skips the write. Block 2 also sets mapData[0]
							// and the volume.
							mapData[block]=b;
							if (block==2) {
								if (mapData[2]==0) {
									mapData[0]=0;
								} else {
									mapData[0]=1;
									loadSounds();
								}
								setVolume(mapData[2]);
							}
							handleStateChange(block);
						}
					}
					// Event 65536 brings the node into view only when its type is not 3; events
					// 256 and 8192 always do.
					if (n==65536 ? nFrame!=3 : n==256 || n==8192) {
						ensureNodeInView(id);
					}
					if (n==2097152) {
						int dx=changeLog[0], dy=changeLog[1];
						boolean ok=(getSlotValue(id, 4)!=0)?true:false;
						int left=0, right=0;
						if (ok==true) {
							// Equal magnitudes move nothing. In vertical mode an upward drag
							// raises the value; otherwise a rightward drag does.
							if (Math.abs(dx)<Math.abs(dy)) {
								if (dy<0){left=1;}
								if (dy>0){right=1;}
							}
						}
						else {
							if (Math.abs(dx)>Math.abs(dy)) {
								if (dx>0){left=1;}
								if (dx<0){right=1;}
							}
						}
						final int step=getSlotValue(id, 5);
						if (left==1) {setOffsetFromValue(id, computeClampedOffset(id)+step);}
						if (right==1) {setOffsetFromValue(id, computeClampedOffset(id)-step);}
					}
					if (n==64) {
						int val_start=getSlotValue(id, 1);
						int val_end=getSlotValue(id, 2);
						int w=getNodeWidth(id), h=getNodeHeight(id);
						int cval=val_end-val_start+1;
						boolean vertical=(getSlotValue(id, 4)!=0)?true:false;
						if (phase==MAPMODE_LEVELSELECTION) {
							int x=sumWidths(id, 0);
							int y=sumHeights(id, 0);
							int sx=cursorX-x;
							int sy=cursorX2-y;
							int val;
							// Maps the pointer across the width: values 0..9 over 100 pixels at sx
							// 55 give 5. Width or height zero throws.
							if (vertical==false) {val=val_start + cval*sx/w - ((cval+1)/w>>1);}
							else {val=val_start + cval*sy/h - ((cval+1)/h>>1);}
							setOffsetFromValue(id, val);
						}
					}
					break;
				}
				case 3:
					if (n==64) {setEnabled(id, !isEnabled(id));}
					break;
				default:
					break;
			}
		}

		final int[] tokens=node.tokens;
		final int token=tokens[0];

		if (token==7) {
			if (n==8388608) {
				final int progress=getProgress(id);
				// The label is redrawn only when progress differs from the cached bank.
				if (currentBank!=progress) {
					currentBank=progress;
					drawTrophyLabel(getSlotSecond(progress, 1));
				}
			}
		}

		if (n==64) {
			// Reads index 2908+tokens[1]*4+1, so tokens[1] 3 reads 2921.
			final short value=scriptData[2908+((tokens[1]<<2)+1)];
			byte var=mapData[15];
			// The parity of mapData[15] is flipped: 0 becomes 1, 1 becomes 0.
			final byte newval=(byte)((var+1)&1);
			switch(token) {
				case 2:
					handleKeyAction(tokens[1]);
					// Gives the selected slot's value, or 0 when no selection is active.
					if ((selectionActive&&selectedSlot>=0?selectionSlots[selectedSlot]:0)==1) {
						if (value==15) {mapData[15]=newval;}
						return;
					}
					break;
				case 3:
					queueEvent(14, 1);
					return;
				case 4:
					queueEvent(13, 1);
					return;
				case 5:
					if ((selectionActive&&selectedSlot>=0?selectionSlots[selectedSlot]:0)==1) {credits();}
					int action=selectionActive&&selectedSlot>=0?selectionSlots[selectedSlot]:0;
					switch(action) {
						case 1: pendingAction=2; break;
						case 3: pendingAction=3; break;
						case 4: pendingAction=5; break;
						case 6: pendingAction=17; break;
						case 7:
							// Layer 0 is re-enabled only once, since the flag is cleared.
							if (idHasChildren) {setLayerEnabled(0, true); updateLayout(); idHasChildren=false;}
							pendingAction=18;
							break;
						case 8:case 9:case 10:case 11:case 12:case 13:
							// Bank results above 4 all map to 24.
							switch(getSlotSecond(currentBank, 1)) {
								case 0: pendingAction=19; break;
								case 1: pendingAction=20; break;
								case 2: pendingAction=21; break;
								case 3: pendingAction=22; break;
								case 4: pendingAction=23; break;
								default: pendingAction=24; break;
							}
							break;
						case 16: pendingAction=29; break;
						case 17: pendingAction=28; break;
						case 18: pendingAction=1; break;
						case 20: pendingAction=34; break;
						case 21:case 22:case 23:case 24:
							switch(getSlotSecond(currentBank, 1)) {
								case 0: pendingAction=44; break;
								case 1: pendingAction=41; break;
								case 2: pendingAction=42; break;
								default: pendingAction=43; break;
							}
							break;
						default: pendingAction=-1; break;
					}
					// Runs even when no action matched and pendingAction is -1.
					updateLevelState();
					return;
				case 6:
					return;
				case 9:
					runScriptAction();
					return;
				case 1010:
					selectPage(3);
					return;
				case 1011:
					selectPage(1);
					return;
				case 1013:
					showPreviousPage();
					return;
				case 1014:
					showNextPage();
					return;
				case 1015:
					// Scrolls by 62 units per press.
					setNodePosition(scrollNodeId, 0, mixChannels(scrollNodeId)+51+11);
					return;
				case 1016:
					setNodePosition(scrollNodeId, 0, mixChannels(scrollNodeId)-51-11);
					return;
				default:
					break;
			}
		}
	}

}
