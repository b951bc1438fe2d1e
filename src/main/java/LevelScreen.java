/*
 * Runs the in-game screen: it reads tuning values, builds a level, then on each tick updates the
 * entity layers, spawns enemies, moves the camera and draws the world, HUD, menus and popups. A
 * level is either streamed from a level resource as the view scrolls upward, or generated at
 * random as one screen. Entities live in seven static layers that addEntity keeps ordered. Layer 0
 * and object shadows are painted only into cacheImage, a wrapping background buffer that
 * advanceCache extends upward and drawCacheRegion repaints. The call order is update(), then
 * tick() calling startLevel once GameUtils.tick passes 30, which sets loaded; until then render
 * shows the loading screen and key handlers return. World coordinates are half the screen's
 * pixels, so every draw doubles them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen extends GameUtils
{
	/**
	 * Camera and level sizes are in world units, which are half a screen pixel, so the visible
	 * width is screenWidth/2. shakeX and shakeY hold the offset added to the view this tick; tick
	 * removes it before moving the camera again. minViewY is the lowest viewY allowed.
	 */
	public static int viewX=0, viewY=0, shakeFrames, shakeX, shakeY, tickCount, levelWidth, minViewY=0, levelHeight;
	/**
	 * Seven entity lists, each filled from index 0 and ending at the first null. Layers 1 to 4 are
	 * drawn merged by posY, layers 5 and 6 are drawn on top, and layer 0 is painted only into the
	 * cache.
	 */
	public static Sprite[][] layers;
	public static int themeIndex;
	/**
	 * Indexed by themeIndex.
	 */
	public static final int[] highlightColors={0xFFFFFF, 0xFFFFFF, 0, 0, 0};
	public static final int[] warningColors={0, 0, 0xFF0000, 0xFF0000, 0xFF0000};
	public static Sprite player;
	/**
	 * A menu is an array of submenus, and each item is {text index, action}. A negative action
	 * opens submenu -action, a positive one runs a command in tick, and 0 only returns.
	 */
	private static int[][][] currentMenu;
	/**
	 * Root item i opens submenu i, which drawMenu and tick rely on when they highlight or return
	 * to the root item matching menuIndex.
	 */
	private static final int[][][] mainMenu={
		{{2, 0}, {4,-1}, {5,-2}},
		{{6, 3}, {7, 4}},
		{{8, 5}, {9, 0}}
	};
	private final int[][][] pauseMenu={{{30, 6}, {5,5}}};
	/**
	 * menuIndex is the open submenu, or -1 when no menu is shown. menuCursor is the highlighted
	 * item in it.
	 */
	private static int menuIndex, menuCursor;
	/**
	 * 0 for a level loaded from a resource (state 21) and 1 for a generated level, as set by
	 * startLevel.
	 */
	public static int gameMode;
	public static boolean loaded;
	public static int[] counters=new int[Sprite.sheetKind.length+3-5];
	public static int enemyBudget, waveNumber, waveCooldown, score, bonusPoints;
	private static int popupTimer;
	public static int stage;
	public static int elapsedTime;
	private boolean paused;
	public static String message;
	public static int messageTimer;
	public static boolean[] hintShown;
	public static String[] popupLines;
	public static int endTimer;
	/**
	 * Starts true, and startLevel clears it.
	 */
	public static boolean gameOver=true;
	/**
	 * Cache of the level background, twice the world size in pixels. Its lower half-height rows
	 * form a ring: world row cacheTop sits at ring row cacheOffset, and rows above that ring
	 * position hold the part that wrapped.
	 */
	public static Image cacheImage;
	public static Graphics cacheGraphics;
	/**
	 * nextSpawnY is the Y of the next record in levelStream; records are read once cacheTop
	 * reaches it.
	 */
	public static int cacheTop, cacheOffset, nextSpawnY;
	public static DataInputStream levelStream;
	private static Image hudImage;
	private static Graphics hudGraphics;
	/**
	 * Dirty flags for the off-screen HUD image; drawHud repaints only the flagged parts and then
	 * clears all three.
	 */
	public static boolean redrawAll, redrawHealth, redrawBar;
	/**
	 * Vertical offset of the second background tile grid.
	 */
	public static int ditherOffset=-6;
	/**
	 * Random frame variant 0 to 3 per tile, with two rows per grid row: even rows for the first
	 * grid and odd rows for the second.
	 */
	public static int[][] tileVariants;
	public static String[] loadingLines;
	/**
	 * When set, the next tick skips stopVibrate once, then clears the flag.
	 */
	public static boolean skipUpdate;
	
	/**
	 * Opens the root of the main menu and clears any message; tick does the same when it sees
	 * command -7 outside a menu.
	 */
	public static final void resetMenu()
	{
		messageTimer=-1;
		message=null;
		currentMenu=mainMenu;
		menuIndex=0;
		menuCursor=0;
		Sprite.pendingCommand=0;
		GameUtils.setCommands(GameUtils.leftCmd, GameUtils.mapLeftCmd);
	}
	
	/**
	 * Only states 20 and 21 use the layers; any other state puts the entity into the last free
	 * slot of GameScreen.sprites, and drops it if none is free.
	 */
	public static final void addEntity(Sprite entity, int layer)
	{
		if (GameUtils.currentState==20 || GameUtils.currentState==21)
		{
			Sprite[] array=layers[layer];
			int pos;
			
			// Objects of types 10 to 12 are capped at two of the same type per layer. The count
			// loop stops early once two are found.
			if (entity.kind==1 && entity.typeId>=10 && entity.typeId<=12)
			{
				int myCounter=0;
				
				for (pos=0; myCounter<2 && pos<array.length && array[pos]!=null; pos++)
				{
					if (array[pos].typeId==entity.typeId) ++myCounter;
				}
				
				if (myCounter>=2) return;
			}
			
			// Layers 0, 5 and 6 just append. The others stay sorted by posY, and among equal posY
			// by descending posX, because the entity goes before the first entry with a larger
			// posY or with an equal posY and a posX no greater than its own.
			for (pos=0; pos<array.length && array[pos]!=null; pos++)
			{
				if (!(layer==0 || layer==6 || layer==5) &&
				    (array[pos].posY>entity.posY ||
				     array[pos].posY==entity.posY && array[pos].posX<=entity.posX)) break;
			}
			
			int pos2;
			
			// pos2 ends at the first null, which is where the shifted tail will end.
			for (pos2=pos; pos2<array.length && array[pos2]!=null; pos2++) ;
			
			// When the list is full, it is regrown to ten spare slots beyond the current count, so
			// the shift below always has room.
			if (pos2>=array.length)
			{
				Sprite[] temp=array;
				
				array=new Sprite[pos2+10];
				
				for (int i=array.length-1; i>=temp.length; --i) array[i]=null;
				for (int i=temp.length-1; i>=0; --i) array[i]=temp[i];
				layers[layer]=array;
			}
			
			// Shifts the tail one slot right to open index pos.
			while (pos2>pos)
			{
				array[pos2]=array[pos2-1];
				--pos2;
			}
			
			array[pos]=entity;
			
			// Layer 0 exists only as pixels in the cache, so a decal added inside or below the
			// cached band must be painted into it now, or it would not show until that area is
			// redrawn.
			if (layer==0 && cacheImage!=null && entity.posY>=cacheTop)
			{
				drawCacheRegion(entity.posX, entity.posY-GameUtils.spriteHeight(176+entity.typeId),
				                entity.posX+GameUtils.getFrameWidth(176+entity.typeId), entity.posY);
			}
		}
		else
		{
			for (int i=GameScreen.sprites.length-1; i>=0; --i)
			{
				if (GameScreen.sprites[i]==null)
				{
					GameScreen.sprites[i]=entity;
					break;
				}
			}
		}
	}
	
	/**
	 * Extends the cache upward whenever the view has scrolled above cacheTop. It moves cacheTop
	 * up, culls entities that have fallen below the cached band, streams in new level records, and
	 * paints the newly exposed band.
	 */
	public static final void advanceCache()
	{
		if (cacheImage!=null && viewY<cacheTop)
		{
			int oldCacheTop=cacheTop;
			// Aims the top 16 units above the view top plus a small margin, but never so high that
			// the cache's bottom would rise above levelHeight.
			int newCacheTop=Math.min(viewY-shakeY+dialogY+3-cacheImage.getHeight()/2+16, levelHeight-cacheImage.getHeight()/2);
			if (newCacheTop>=oldCacheTop) return;
			// An offset of 0 means the ring is used up at the top, so writing restarts at the
			// bottom of the ring half.
			if (cacheOffset==0) cacheOffset=cacheImage.getHeight()/2;
			// A single step may not wrap past ring row 0. For example, with cacheOffset 30, old
			// top 500 and a target of 450, the top moves only to 470 and the offset becomes 0; the
			// next call resets the offset and continues.
			if (cacheOffset<oldCacheTop-newCacheTop) newCacheTop=oldCacheTop-cacheOffset;
			cacheOffset-=oldCacheTop-newCacheTop;
			// The clip is the ring band that the new rows will occupy, from the new cacheOffset
			// down by the distance moved.
			cacheGraphics.setClip(0, 2*cacheOffset, 2*levelWidth, 2*(oldCacheTop-newCacheTop));
			cacheTop=newCacheTop;
			int cacheHeightEnd=cacheTop+cacheImage.getHeight()/2;
			
			for (int j=layers.length-1; j>=0; --j)
			{
				Sprite[] tempList=layers[j];
				int deadCount=0;
				
				for (int i=0; i<tempList.length && tempList[i]!=null; ++i)
				{
					// An entity is dropped once its top lies below the cache's bottom by more than
					// a margin: 50 units for kind 0, or its sprite height for kind 1. Survivors
					// are shifted down over the gaps, which keeps the order intact.
					if ((tempList[i].kind==0 && cacheHeightEnd<tempList[i].posY-tempList[i].height-50) ||
					    (tempList[i].kind==1 &&
					     cacheHeightEnd<tempList[i].posY-tempList[i].height-GameUtils.spriteHeight(176+tempList[i].typeId)))
					{
						++deadCount;
						tempList[i]=null;
					}
					else if (deadCount>0)
					{
						tempList[i-deadCount]=tempList[i];
						tempList[i]=null;
					}
				}
			}
			
			// Each level record is a Sprite state followed by a short giving the Y of the next
			// record. Records are read while cacheTop has reached that Y, so the level appears as
			// the view climbs.
			if (gameMode==0 && levelStream!=null)
			{
				try
				{
					while (cacheTop<=nextSpawnY)
					{
						Sprite entity=new Sprite();
						entity.readState(levelStream);
						if (entity.kind==1)
						{
							int objType;
							
							// Objects without objectInfo go to layer 0, which is painted into the
							// cache. The listed types go to layer 1, and all other objects go to
							// layer 3. Anything that is not kind 1 goes to layer 4.
							if (Sprite.objectInfo[entity.typeId]==null) objType=0;
							else if (entity.typeId==12 || entity.typeId==10 || entity.typeId==32 || entity.typeId==11 ||
							         entity.typeId==15 || entity.typeId==29 || entity.typeId==30) objType=1;
							else objType=3;
							
							addEntity(entity, objType);
						}
						else
						{
							if (GameScreen.level==4 && entity.typeId==6) showHint(28);
							addEntity(entity, 4);
						}
						nextSpawnY=levelStream.readShort();
					}
				}
				catch (Exception e)
				{
					// Any read failure, such as reaching the end of the stream, parks nextSpawnY
					// at -10, so the loop no longer runs while cacheTop stays above -10.
					nextSpawnY=-10;
				}
			}
			
			// Clamps the clip back to the full image after the band is drawn.
			drawCacheRegion(0, newCacheTop, levelWidth, oldCacheTop);
			cacheGraphics.setClip(0, 0, 2*levelWidth, cacheImage.getHeight());
		}
	}
	
	private void renderWorld(Graphics g)
	{
		// In debugDraw mode a white fill replaces the cache.
		if (Sprite.debugDraw)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, dialogY);
		}
		else if (cacheImage!=null)
		{
			// The ring is drawn twice, stacked, so the wrapped rows above the ring position appear
			// directly below the rest and the background reads as one continuous strip.
			g.drawImage(cacheImage, -2*viewX, 2*(cacheTop-viewY-cacheOffset), Graphics.LEFT|Graphics.TOP);
			g.drawImage(cacheImage, -2*viewX, 2*(cacheTop-viewY-cacheOffset+cacheImage.getHeight()/2), Graphics.LEFT|Graphics.TOP);
		}
		
		// Black bars cover any part of the view outside the level, for example when the level is
		// narrower than the screen.
		if (viewX<0)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, -2*viewX, 2*dialogY);
		}
		if (viewX+screenWidth/2>levelWidth)
		{
			g.setColor(0x000000);
			g.fillRect(2*(levelWidth-viewX), 0, screenWidth-2*(levelWidth-viewX), 2*dialogY);
		}
		
		int[] layerPos=new int[6];
		boolean drawing=true;
		
		// Merges layers 1 to 4, each in posY order, by painting the head with the smallest posY
		// until all are exhausted. With equal posY the higher layer wins, because the scan runs
		// from 4 down and uses a strict comparison.
		while (drawing)
		{
			int curLayer=-1;
			int curPosY=levelHeight+100;
			
			for (int i=4; i>0; --i)
			{
				if (layerPos[i]<layers[i].length && layers[i][layerPos[i]]!=null &&
				    layers[i][layerPos[i]].posY<curPosY)
				{
					curLayer=i;
					curPosY=layers[curLayer][layerPos[curLayer]].posY;
				}
			}
			
			if (curLayer<0) drawing=false;
			else
			{
				layers[curLayer][layerPos[curLayer]].paint(g);
				++layerPos[curLayer];
			}
		}
		
		// Draws the target marker at the player's target point.
		if (Sprite.globalTargeting || tickCount>=tick)
		{
			GameUtils.drawImage(g, 124, 2*(player.targetX-viewX),
			                    2*(player.targetY-viewY), Graphics.HCENTER|Graphics.VCENTER);
		}
		
		if (layers[5]!=null)
		{
			for (int i=0; i<layers[5].length && layers[5][i]!=null; ++i) layers[5][i].paint(g);
		}
		
		if (layers[6]!=null)
		{
			for (int i=0; i<layers[6].length && layers[6][i]!=null; ++i) layers[6][i].paint(g);
		}
		
		drawHud(g);
		
		// End sequence: black bars frame the player and close in, then a bordered box with a
		// result text appears in the larger bar. Text 12 is used when the player's health ran out
		// in mode 0; otherwise it is text 13.
		if (endTimer>0)
		{
			int endScreenY1=(player.posY-player.depth-20-10-viewY)*2;
			int endScreenY2=(player.posY+10-viewY)*2;
			
			// Bars close in from the top and bottom over the first ten frames
			if (endTimer<10)
			{
				endScreenY1=endScreenY1*endTimer/10;
				// Interpolates the lower edge from screenHeight toward its target. For example, at
				// endTimer 5 it is halfway between them.
				endScreenY2=(endScreenY2*endTimer+(10-endTimer)*screenHeight)/10;
			}
			
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, endScreenY1);
			g.fillRect(0, endScreenY2, screenWidth, screenHeight-endScreenY2);
			
			if (endTimer>10)
			{
				g.setColor(0xFF0000);
				String[] lines=GameScreen.wrapText(GameUtils.getText(player.health<=0 && gameMode==0?12:13));
				int maxWidth=0, totalHeight;
				for (int i=0; i<lines.length; ++i)
					maxWidth=Math.max(maxWidth, font.stringWidth(lines[i]));
				maxWidth+=8;
				totalHeight=lines.length*(lineHeight+1)+8;
				
				int boxTop;
				
				// The box goes into whichever black bar is taller, centred there and kept on
				// screen.
				if (endScreenY1>screenHeight-endScreenY2)
					boxTop=Math.max(0, (endScreenY1-totalHeight)/2);
				else
					boxTop=Math.min(screenHeight-totalHeight-1, endScreenY2+(screenHeight-endScreenY2-totalHeight)/2);
				g.drawRect((screenWidth-maxWidth)/2+1, boxTop+1, maxWidth-3, totalHeight-3);
				
				// Four one-pixel lines around the inset rectangle give the box cut corners.
				g.fillRect((screenWidth-maxWidth)/2+2, boxTop, maxWidth-4, 1);
				g.fillRect((screenWidth-maxWidth)/2+2, boxTop+totalHeight-1, maxWidth-4, 1);
				g.fillRect((screenWidth-maxWidth)/2, boxTop+2, 1, totalHeight-4);
				g.fillRect((screenWidth-maxWidth)/2+maxWidth-1, boxTop+2, 1, totalHeight-4);
				
				for (int i=0; i<lines.length; ++i)
				{
					g.drawString(lines[i], (screenWidth-font.stringWidth(lines[i]))/2, boxTop+3+(lineHeight+1)*i,
					             Graphics.LEFT|Graphics.TOP);
				}
			}
		}
		
		// The message shows in red for its first 20 ticks, then in the theme's highlight colour,
		// until tick clears it at 50.
		if (message!=null && endTimer<0)
		{
			if (messageTimer<=20) g.setColor(0xFF0000);
			else g.setColor(highlightColors[themeIndex]);
			
			String[] lines=GameScreen.wrapText(message);
			for (int i=0; i<lines.length; ++i)
				g.drawString(lines[i], 1, 1+(i+1)*(lineHeight+1), Graphics.LEFT|Graphics.TOP);
		}
		
		// Nothing is drawn here during the end sequence. Otherwise, while Sprite.cooldown is
		// positive, a banner blinks by swapping its fill and border colours every 10 ticks.
		if (endTimer>=0) ;
		else if (Sprite.cooldown>0)
		{
			int boxWidth=font.stringWidth(GameUtils.getText(14))+6;
			
			if (tick/10%2==0) g.setColor(0x000000);
			else g.setColor(0xFF0000);
			g.fillRect((screenWidth-boxWidth)/2, 2, boxWidth, lineHeight+2);
			if (tick/10%2==0) g.setColor(0xFF0000);
			else g.setColor(0x000000);
			g.drawRect((screenWidth-boxWidth)/2-1, 1, boxWidth+1, lineHeight+3);
			g.drawString(GameUtils.getText(14), screenWidth/2, 4, Graphics.HCENTER|Graphics.TOP);
		}
	}
	
	/**
	 * Paints into the off-screen HUD image only the parts marked dirty, then copies the image
	 * below the play area at 2*dialogY.
	 */
	private void drawHud(Graphics g)
	{
		int weaponWidth=0;
		for (int i=0; i<4; ++i)
			weaponWidth=Math.max(weaponWidth, GameUtils.getFrameWidth(119+i));
		
		int hudHeight=hudImage.getHeight();
		int ammoWidth=font.stringWidth("99");
		// The space left for the health bar after the ammo icon, two digits of ammo, the widest
		// weapon frame and the padding.
		int hudTextHalfWidth=screenWidth-GameUtils.getFrameWidth(123)-ammoWidth-weaponWidth-12-1;
		
		int healthBarWidth=hudTextHalfWidth;
		int frameNo;
		
		Graphics g2=hudGraphics;
		g2.setFont(font);
		
		if (redrawAll)
		{
			g2.setColor(0x000000);
			g2.fillRect(0, 0, screenWidth, hudHeight);
		}
		
		if (redrawAll || redrawBar)
		{
			int maxHealth=Sprite.maxHp[player.typeId], x=1;
			
			// Bar length scales with max health, with healthFull as the full width. For example,
			// 50 health against healthFull 100 over a width of 80 gives 40 pixels.
			maxHealth=maxHealth*healthBarWidth/Config.healthFull;
			
			g2.setColor(0x555555);
			// Grey background for the bar, with its two left corners blacked out.
			g2.fillRect(x+2, (hudHeight-6)/2, maxHealth+1, 7);
			g2.setColor(0x000000);
			g2.fillRect(x+2, (hudHeight-6)/2, 1, 1);
			g2.fillRect(x+2, (hudHeight-6)/2+6, 1, 1);
			
			g2.setColor(0x000000);
			// Fill colour: green above half of max health, yellow above a quarter, red otherwise.
			// The fill length is the bar length scaled by health over max health.
			if (player.health>Sprite.maxHp[player.typeId]/2)
				g2.setColor(0x00FF00);
			else if (player.health>Sprite.maxHp[player.typeId]/4)
				g2.setColor(0xFFFF00);
			else
				g2.setColor(0xFF0000);
			g2.fillRect(x+2, (hudHeight-6)/2, maxHealth*player.health/Sprite.maxHp[player.typeId], 6);
		}
		
		if (redrawAll || redrawHealth)
		{
			// In a partial redraw, the old ammo icon, ammo digits and weapon icon are cleared
			// before they are repainted.
			if (!redrawAll)
			{
				g2.setColor(0x000000);
				g2.fillRect(hudTextHalfWidth+3+3, (hudHeight-GameUtils.spriteHeight(123))/2,
				            GameUtils.getFrameWidth(123), GameUtils.spriteHeight(123));
				g2.fillRect(hudTextHalfWidth+3+3+GameUtils.getFrameWidth(123)+1, 0,
				            ammoWidth, hudHeight);
				g2.fillRect(screenWidth-3-weaponWidth, 0, weaponWidth, hudHeight);
			}
			
			frameNo=119+player.weaponIndex;
			// Ammo is shown only for weapons 1 and 2.
			if (player.weaponIndex==1 || player.weaponIndex==2)
			{
				GameUtils.drawImage(g2, 123, hudTextHalfWidth+3+3,
				                    (hudHeight-GameUtils.spriteHeight(123))/2, Graphics.LEFT|Graphics.TOP);
				g2.setColor(0xFFFFFF);
				g2.drawString(Integer.toString(player.ammo[player.weaponIndex]),
				              hudTextHalfWidth+3+3+GameUtils.getFrameWidth(123)+1, (hudHeight-lineHeight)/2,
				              Graphics.LEFT|Graphics.TOP);
			}
			
			g2.setColor(0x000000);
			// Clears a strip left of the weapon icon, then draws the icon right-aligned so it is
			// centred in the widest weapon's column.
			g2.fillRect(screenWidth-3-(weaponWidth+GameUtils.getFrameWidth(frameNo))/2-4, 0, 5, hudHeight);
			GameUtils.drawImage(g2, frameNo, screenWidth-3-(weaponWidth-GameUtils.getFrameWidth(frameNo))/2,
			                    (hudHeight-GameUtils.spriteHeight(frameNo))/2, Graphics.RIGHT|Graphics.TOP);
		}
		
		g.drawImage(hudImage, 0, 2*dialogY, Graphics.LEFT|Graphics.TOP);
		redrawAll=false;
		redrawBar=false;
		redrawHealth=false;
	}
	
	/**
	 * Draws the hint popup as a full-width dark band with yellow rules, centred vertically. While
	 * popupLines is set, tick does nothing, and a FIRE key press in onKeyPressed closes the popup.
	 */
	private void drawPopup(Graphics g)
	{
		if (popupLines==null) return;
		
		int popupHeight=popupLines.length*(lineHeight+1)+3;
		int popupTop=(screenHeight-popupHeight)/2;
		
		g.setColor(0x5E0000);
		g.fillRect(0, popupTop+1, screenWidth, popupHeight-2);
		g.setColor(0xFFFF00);
		g.fillRect(0, popupTop+1, screenWidth, 1);
		g.fillRect(0, popupTop+popupHeight-1, screenWidth, 1);
		
		for (int i=0; i<popupLines.length; ++i)
		{
			g.drawString(popupLines[i], screenWidth/2, popupTop+2+i*(lineHeight+1),
			             Graphics.HCENTER|Graphics.TOP);
		}
	}
	
	/**
	 * Draws the root menu, then, if a submenu is open, draws that submenu over it. In the root,
	 * the highlighted item is the one that opened the submenu, because root item i opens submenu
	 * i.
	 */
	private void drawMenu(Graphics g)
	{
		if (menuIndex<0) return;
		int m, menuWidth, menuHeight, menuTop;
		
		m=0;
		while (m>=0)
		{
			menuWidth=0;
			for (int i=currentMenu[m].length-1; i>=0; --i)
				menuWidth=Math.max(menuWidth, font.stringWidth(GameUtils.getText(currentMenu[m][i][0])));
			menuWidth+=6;
			menuHeight=currentMenu[m].length*lineHeight+3;
			menuTop=(screenHeight-menuHeight)/2;
			
			g.setColor(0x5E0000);
			g.fillRect((screenWidth-menuWidth)/2+1, menuTop+1, menuWidth-1, menuHeight-1);
			g.setColor(0xFFFF00);
			g.drawRect((screenWidth-menuWidth)/2, menuTop, menuWidth, menuHeight);
			
			int itemTop=menuTop+2;
			
			for (int i=0; i<currentMenu[m].length; ++i)
			{
				if (m==menuIndex && i==menuCursor || m!=menuIndex && i==menuIndex)
				{
					g.setColor(0xCA0000);
					g.fillRect((screenWidth-menuWidth)/2+2, itemTop, menuWidth-3, lineHeight);
					g.setColor(0xFFFFFF);
				}
				else
					g.setColor(0x888888);
				g.drawString(GameUtils.getText(currentMenu[m][i][0]), screenWidth/2, itemTop, Graphics.HCENTER|Graphics.TOP);
				itemTop+=lineHeight;
			}
			
			// At most two passes: first menu 0, then menuIndex if it differs from 0.
			if (m!=menuIndex) m=menuIndex;
			else m=-1;
		}
	}
	
	/**
	 * Hides the menu and reads tuning values for saveData[2]; Integer.valueOf throws on any
	 * non-numeric entry. The level itself is built by startLevel once tick() sees GameUtils.tick past
	 * 30.
	 */
	public final void update()
	{
		loaded=false;
		stopMusic();
		menuIndex=-1;
		
		loadFile("ADJUSTMENTS_"+saveData[2]+".txt");
		Config.healthBase=Integer.valueOf(getText(3)).intValue();
		Config.healthFull=Integer.valueOf(getText(4)).intValue();
		// maxHp[i] takes text entry i from index 5 upward. Indices 1 to 4 are set later from
		// healthBase or healthFull.
		for (int i=5; i<Sprite.maxHp.length; ++i)
			Sprite.maxHp[i]=Integer.valueOf(getText(5+i-5)).intValue();
		for (int i=0; i<Sprite.attackPower.length; ++i)
		{
			Sprite.attackPower[i]=Integer.valueOf(getText(14+i)).intValue();
			Sprite.shotLimit[i]=Integer.valueOf(getText(21+i)).intValue();
			Sprite.shotRange[i]=Integer.valueOf(getText(28+i)).intValue();
		}
		Config.type7AimSpeed=Integer.valueOf(getText(35)).intValue();
		Config.type28Health=Integer.valueOf(getText(37)).intValue();
		Config.type5Health=Integer.valueOf(getText(39)).intValue();
		Config.type6Health=Integer.valueOf(getText(41)).intValue();
		Config.defaultHealth=Integer.valueOf(getText(43)).intValue();
		
		loadText("loading_messages.txt");
		// Picks a random entry among labels as the loading text.
		loadingLines=GameScreen.wrapText(getText(randomInt(labels.length)));
		// From here getText indexes game_messages.txt, so the loading text has to be wrapped
		// before this.
		loadText("game_messages.txt");
		
		// No soft commands are shown while loading; startLevel restores them.
		setCommands(null, null);
	}
	
	/**
	 * Called from tick once loading is shown. It saves, frees images, resets all per-level state,
	 * builds the level and sets loaded last.
	 */
	private void startLevel()
	{
		// In state 21 the byte is 1+(3*level+saveData[2])*2; for example, level 2 with saveData[2]
		// 1 gives 15. Other states store 0.
		if (currentState==21) saveData[0]=(byte)(1+(3*GameScreen.level+saveData[2])*2);
		else saveData[0]=0;
		
		if (currentState==21) ;
		else
		{
			Sprite.maxHp[2]=Config.healthFull;
			Sprite.maxHp[1]=Config.healthFull;
			Sprite.maxHp[4]=Config.healthFull;
			Sprite.maxHp[3]=Config.healthFull;
		}
		
		saveGame();
		clearImageCache();
		System.gc();
		Thread.yield();
		hintShown=new boolean[11];
		tickCount=0;
		Sprite.globalTargeting=false;
		cacheOffset=0;
		
		stage=saveData[2]+1;
		// gameMode must be set before allocateLayers, which chooses between generating and loading
		// the level from it.
		if (currentState==21) gameMode=0;
		else gameMode=1;
		
		redrawAll=true;
		viewY=screenHeight;
		initEntities();
		// Object info and effects must be loaded before allocateLayers, because advanceCache and
		// drawCacheRegion read Sprite.objectInfo while building the level.
		Sprite.loadObjectInfo();
		Sprite.loadEffects();
		bonusPoints=0;
		for (int i=counters.length-1; i>=0; --i) counters[i]=0;
		allocateLayers();
		
		elapsedTime=0;
		shakeFrames=0;
		shakeX=0;
		shakeY=0;
		score=0;
		messageTimer=-1;
		message=null;
		gameOver=false;
		popupTimer=0;
		endTimer=-1;
		messageTimer=-1;
		Sprite.comboCount=0;
		Sprite.pendingCommand=0;
		Sprite.lastSpawnTick=0;
		Sprite.cooldown=0;
		Sprite.gunCooldown=0;
		paused=false;
		for (int i=0; i<hintShown.length; ++i) hintShown[i]=false;
		// Set last, because tick and drawing use layers and player only once loaded is true.
		loaded=true;
		setCommands(downCommand, weaponCommand);
	}
	
	/**
	 * Loads sprite frames and moves.
	 */
	private void initEntities()
	{
		Sprite.loadFrames();
		Sprite.loadMoves();
	}
	
	/**
	 * Builds a one-screen arena: a random theme background, an optional type 0 object, scattered
	 * scenery in layer 3 and the player in layer 4. The first enemy wave starts with a budget of
	 * 5.
	 */
	public static final void generateLevel()
	{
		themeIndex=1;
		waveNumber=0;
		enemyBudget=5;
		waveCooldown=0;
		levelWidth=screenWidth/2;
		levelHeight=dialogY;
		allocTiles();
		// cacheTop starts below the level with viewY at 0, so the advanceCache call below caches
		// the whole one-screen level in a single pass.
		cacheTop=levelHeight+3;
		viewY=0;
		
		int entityCount=0;
		
		if (randomInt(2)==0)
		{
			Sprite median=new Sprite();
			
			median.initObject(0, 0, 0);
			median.posX=20+randomInt((levelWidth-20-20)-median.width);
			median.posY=18+randomInt((levelHeight-18-18)-median.depth)+median.depth;
			addEntity(median, 3);
		}
		
		// One scenery attempt per 900 square units. For example, a 120 by 140 level gives 18
		// attempts.
		entityCount=levelWidth*levelHeight/900;
		for (; entityCount>0; --entityCount)
		{
			Sprite entity=new Sprite();
			
			entity.initObject(0, 0, randomInt(2)==0?2:4);
			entity.posX=20+randomInt((levelWidth-20-20)-entity.width);
			entity.posY=33+entity.depth+randomInt(levelHeight-15-36-entity.depth);
			
			boolean isAloneInTile=true;
			
			for (int i=0; isAloneInTile && i<layers[3].length && layers[3][i]!=null; ++i)
			{
				Sprite other=layers[3][i];
				
				// A candidate is skipped if it comes within 20 units horizontally or 18 vertically
				// of any object already in layer 3, so scenery never overlaps.
				if (!(other.posX-20<entity.posX+entity.width && entity.posX-20<other.posX+other.width &&
				      other.posY-other.depth-18<entity.posY && entity.posY-entity.depth-18<other.posY))
					;
				else isAloneInTile=false;
			}
			
			if (isAloneInTile) addEntity(entity, 3);
		}
		
		advanceCache();
		
		Sprite entity=new Sprite();
		
		entity.init(0, 0, 1);
		entity.posX=20+randomInt((levelWidth-20-20)-entity.width);
		entity.posY=20+entity.depth+randomInt((levelHeight-20-20)-entity.depth);
		// Re-rolls the player's position until moveTo accepts it.
		while (!entity.moveTo(entity.posX, entity.posY, entity.width, entity.depth, false))
		{
			entity.posX=20+randomInt((levelWidth-20-20)-entity.width);
			entity.posY=20+entity.depth+randomInt((levelHeight-20-20)-entity.depth);
		}
		
		player=entity;
		addEntity(entity, 4);
	}
	
	/**
	 * Creates the cache and HUD images only once and reuses them across levels. It gives each of
	 * the seven layers 10 slots, shares the layers with Sprite, and then builds the level for the
	 * current gameMode.
	 */
	public static final void allocateLayers()
	{
		// The cache is at least 176 world units wide, and its height covers the play area plus 36
		// units of margin.
		int cacheWidth=Math.max(176, screenWidth/2);
		
		if (cacheImage==null)
		{
			cacheImage=Image.createImage(2*cacheWidth, 2*(dialogY+20+16));
			cacheGraphics=cacheImage.getGraphics();
		}
		if (hudImage==null)
		{
			hudImage=Image.createImage(240, 34);
			hudGraphics=hudImage.getGraphics();
		}
		
		viewY=0;
		layers=new Sprite[7][];
		for (int i=layers.length-1; i>=0; --i)
		{
			layers[i]=new Sprite[10];
		}
		Sprite.actorGroups=layers;
		
		if (gameMode==1) generateLevel();
		else loadLevel();
		
		Sprite.player=player;
	}
	
	/**
	 * Repaints a world rectangle of the cache from the background, layer 0 decals and layer 3
	 * shadows. The rectangle is clamped to the level and to the cached band.
	 */
	public static final void drawCacheRegion(int left, int top, int right, int bottom)
	{
		if (left<0) left=0;
		if (right>levelWidth) right=levelWidth;
		if ((top=Math.max(top, cacheTop))<0) top=0;
		bottom=Math.min(bottom, cacheTop+cacheImage.getHeight()/2);
		bottom=Math.min(bottom, levelHeight);
		
		if (top>=bottom) return;
		
		// The cache image wraps around, so split regions crossing its midpoint
		if (top-cacheTop+cacheOffset<cacheImage.getHeight()/2 &&
		    bottom-cacheTop+cacheOffset>cacheImage.getHeight()/2)
		{
			drawCacheRegion(left, cacheTop+cacheImage.getHeight()/2-cacheOffset, right, bottom);
			bottom=cacheTop+cacheImage.getHeight()/2-cacheOffset;
		}
		
		// tempY is the world Y at ring row 0. Rows in the wrapped part sit one half-height further
		// down.
		int tempY=cacheTop-cacheOffset;
		
		if (top-tempY>=cacheImage.getHeight()/2) tempY+=cacheImage.getHeight()/2;
		
		Graphics g=cacheGraphics;
		g.setClip(2*left, 2*(top-tempY), 2*(right-left),
		          2*(bottom-top));
		
		drawBackground(g, left, top, right-left, bottom-top,
		               tempY);
		
		// Decals are bottom-anchored at posY with frame 176+typeId. Those wholly outside the
		// rectangle are skipped.
		for (int i=0; i<layers[0].length && layers[0][i]!=null; ++i)
		{
			if (layers[0][i].posX>=right ||
			    layers[0][i].posX+GameUtils.getFrameWidth(176+layers[0][i].typeId)<left ||
			    layers[0][i].posY<top ||
			    layers[0][i].posY-GameUtils.spriteHeight(176+layers[0][i].typeId)>=bottom) ;
			else GameUtils.drawImage(g, 176+layers[0][i].typeId, 2*layers[0][i].posX, 2*(layers[0][i].posY-tempY), Graphics.LEFT|Graphics.BOTTOM);
		}
		
		// Layer 3 objects whose objectInfo row has more than four entries get a shadow. The shadow
		// frame is 211 plus entry 4, offset from the object by entries 5 and 6.
		for (int i=0; i<layers[3].length && layers[3][i]!=null; ++i)
		{
			if (layers[3][i].dead) continue;
			if (Sprite.objectInfo[layers[3][i].typeId].length<=4) continue;
			int shadowID=Sprite.objectInfo[layers[3][i].typeId][4];
			int shadowX=layers[3][i].posX+Sprite.objectInfo[layers[3][i].typeId][5];
			int shadowY=layers[3][i].posY+Sprite.objectInfo[layers[3][i].typeId][6];
			if (shadowX>=right ||
			    shadowX+GameUtils.getFrameWidth(211+shadowID)<left ||
			    shadowY<top ||
			    shadowY-GameUtils.spriteHeight(211+shadowID)>=bottom) ;
			else GameUtils.drawImage(g, 211+shadowID, 2*shadowX, 2*(shadowY-tempY), Graphics.LEFT|Graphics.BOTTOM);
		}
		
		g.setClip(0, 0, cacheImage.getWidth(), cacheImage.getHeight());
	}
	
	/**
	 * Draws two interleaved 32 by 16 tile grids offset against each other. In states 20 and 21 the
	 * frames come from tileVariants; otherwise a fixed diagonal pattern is used. The x and y
	 * ranges include every tile that overlaps the rectangle.
	 */
	public static final void drawBackground(Graphics g, int left, int top, int width, int height, int shiftY)
	{
		// For level 70 in a loaded mission, the part above Y 160 is filled red and tiled with
		// frame 234 instead, and the rectangle is then trimmed to start at 160.
		if (currentState==21 && gameMode==0 && GameScreen.level==70 &&
		    top<160)
		{
			g.setColor(0xFF0000);
			g.fillRect(left, top-shiftY, width, Math.min(top+height, 160)-top+shiftY);
			int fillBottomY=Math.min(top+height, 160);
			int tileWidth=getFrameWidth(234)/2;
			int tileHeight=spriteHeight(234)/2;
			
			for (int x=(left+0)/tileWidth; x<=(left+width+0-1)/tileWidth; ++x)
			{
				for (int y=(top+0)/tileHeight; y<=(fillBottomY+0-1)/tileHeight; ++y)
				{
					int frameX=2*((x*tileWidth)+0);
					int frameY=2*((y*tileHeight+0)-shiftY);
					
					GameUtils.drawImage(g, 234, frameX, frameY, Graphics.LEFT|Graphics.TOP);
				}
			}
			
			height+=top-160;
			top=160;
		}
		
		int sheetWidth=getFrameWidth(172)/2;
		int sheetHeight=spriteHeight(172)/2;
		
		for (int x=(left-(-8)-sheetWidth+1)/32; x<=(left+width-1-(-8))/32; ++x)
		{
			for (int y=(top-(-14)-sheetHeight+1)/16; y<=(top+height-1-(-14))/16; ++y)
			{
				int frameID;
				if (currentState==21 || currentState==20) frameID=172+tileVariants[x][2*y];
				else frameID=172+(x+y)%4;
				int frameX=2*((x*32)+(-8));
				int frameY=2*((y*16+(-14))-shiftY);
				
				GameUtils.drawImage(g, frameID, frameX, frameY, Graphics.LEFT|Graphics.TOP);
			}
		}
		
		for (int x=(left-(8)-sheetWidth+1)/32; x<=(left+width-1-(8))/32; ++x)
		{
			for (int y=(top-(ditherOffset)-sheetHeight+1)/16; y<=(top+height-1-(ditherOffset))/16; ++y)
			{
				int frameID;
				if (currentState==21 || currentState==20) frameID=172+tileVariants[x][2*y+1];
				else frameID=172+(x+4-y%4)%4;
				int frameX=2*((x*32)+(8));
				int frameY=2*((y*16+(ditherOffset))-shiftY);
				
				GameUtils.drawImage(g, frameID, frameX, frameY, Graphics.LEFT|Graphics.TOP);
			}
		}
	}
	
	/**
	 * Sizes tileVariants to cover the level with two columns per 32-unit column and two rows per 8
	 * units of height, each with a random variant 0 to 3.
	 */
	public static final void allocTiles()
	{
		int widthInTiles=(levelWidth-1-(-8))/32+1;
		int heightInTiles=(levelHeight-1-(-14))/8+1;
		
		tileVariants=new int[2*widthInTiles][];
		
		for (int x=0; x<tileVariants.length; ++x)
		{
			tileVariants[x]=new int[2*heightInTiles];
			for (int y=0; y<tileVariants[x].length; ++y)
				tileVariants[x][y]=randomInt(4);
		}
	}
	
	/**
	 * Reads the level header: a theme byte, then shorts for width, height and the first record's
	 * Y. The remaining records are read by advanceCache. If reading fails, the level keeps a size
	 * of 0.
	 */
	public static final void loadLevel()
	{
		levelWidth=0;
		levelHeight=0;
		minViewY=0;
		
		try
		{
			levelStream=new DataInputStream(new ByteArrayInputStream(Application.readResource("level"+GameScreen.level+".bin")));
			themeIndex=levelStream.readByte();
			levelWidth=levelStream.readShort();
			levelHeight=levelStream.readShort();
			allocTiles();
			cacheTop=levelHeight;
			// The view starts at the bottom of the level, and the level is revealed as it scrolls
			// up.
			viewY=levelHeight-dialogY;
			nextSpawnY=levelStream.readShort();
		}
		catch (Exception e) {}
		
		advanceCache();
		
		player=new Sprite();
		player.init(0, 0, 1);
		// The first mission, or saveData[9] 0, gives characters 1–4 healthBase; otherwise
		// healthFull.
		if (GameScreen.level==0 || saveData[9]==0)
		{
			Sprite.maxHp[2]=Config.healthBase;
			Sprite.maxHp[1]=Config.healthBase;
			Sprite.maxHp[4]=Config.healthBase;
			Sprite.maxHp[3]=Config.healthBase;
		}
		else
		{
			Sprite.maxHp[2]=Config.healthFull;
			Sprite.maxHp[1]=Config.healthFull;
			Sprite.maxHp[4]=Config.healthFull;
			Sprite.maxHp[3]=Config.healthFull;
		}
		// Starts at full health, since characters 1 to 4 share the same max.
		player.health=Sprite.maxHp[2];
		if (GameScreen.level!=0)
		{
			// After the first mission, bonus points and the ammo for weapons 1 and 2 carry over
			// from the save data.
			bonusPoints=readInt(1264+3*GameScreen.level);
			player.ammo[1]=saveData[7];
			player.ammo[2]=saveData[8];
		}
		
		// The player starts centred on the bottom edge, marked dead, with a projectile sprite in
		// layer 2 starting from the same point.
		player.posX=(levelWidth-player.width)/2;
		player.animState=1;
		player.posY=levelHeight;
		player.dead=true;
		
		{
			Sprite silhouette=new Sprite();
			
			silhouette.initProjectile(player.posX+player.width/2, levelHeight, screenHeight, 42);
			silhouette.animId=33;
			addEntity(silhouette, 2);
		}
	}
	
	/**
	 * Used only in gameMode 1. It adds at most one enemy per call while the count is under
	 * 2+score/2000; for example, a score of 4500 allows 4.
	 */
	private void trySpawnEnemy()
	{
		// Starts at -1 so that one entry, the player that generateLevel put in layer 4, is not
		// counted.
		int activeEnemyCount=-1;
		
		for (int i=0; layers[4]!=null && i<layers[4].length; ++i)
		{
			if (layers[4][i]!=null)
				++activeEnemyCount;
		}
		
		if (activeEnemyCount<2+score/2000)
		{
			Sprite entity=new Sprite();
			
			// Type 6 has a 1 in 10 chance; otherwise the enemy is type 5.
			entity.init(0, 0, randomInt(10)==0?6:5);
			int referenceX=player.posX+player.width/2;
			int referenceY=player.posY-player.depth/2;
			int refDirX=referenceX-levelWidth/2;
			int refDirY=referenceY-levelHeight/2;
			int startX, startY;
			
			// The enemy enters from a random edge axis, on the side opposite the player: at the
			// top when the player is in the lower half, at the left when the player is right of
			// centre, and so on.
			if (randomInt(2)==0)
			{
				startX=0+randomInt(levelWidth-entity.width);
				if (refDirY>0) startY=25+entity.depth;
				else startY=levelHeight;
			}
			else
			{
				startY=25+entity.depth+randomInt(levelHeight-entity.depth-25);
				if (refDirX>0) startX=0;
				else startX=levelWidth;
			}
			
			// Only a placement accepted by moveTo spends the wave budget.
			if (entity.moveTo(startX, startY, entity.width, entity.depth, false))
			{
				--enemyBudget;
				addEntity(entity, 4);
			}
		}
	}
	
	/**
	 * The lines are centred above a rule, with text 0 of the current text file at the bottom.
	 */
	private void drawLoadingScreen(Graphics g)
	{
		int lineIndex;
		
		g.setColor(0x5E0000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFF00);
		String[] y=loadingLines;
		for (lineIndex=0; lineIndex<y.length; ++lineIndex)
			g.drawString(y[lineIndex], screenWidth/2, (screenHeight-2-lineHeight-y.length*(lineHeight+1))/2+lineIndex*lineHeight, Graphics.HCENTER|Graphics.TOP);
		g.fillRect(0, screenHeight-2-lineHeight, screenWidth, 1);
		g.setColor(0xFF0000);
		g.drawString(GameUtils.getText(0), screenWidth/2, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
	}
	
	public final void render(Graphics g)
	{
		// World, menu and popup are drawn in that order, so the popup covers the menu.
		if (!loaded)
		{
			drawLoadingScreen(g);
			return;
		}
		
		renderWorld(g);
		
		drawMenu(g);
		
		drawPopup(g);
	}
	
	/**
	 * Before loading finishes, each call only waits for startLevel. Afterwards the order is: menu
	 * input, pause and toggle commands, entity passes, wave spawning, re-sorting, end check,
	 * message timer, camera and cache, and the end-sequence timer.
	 */
	public final void tick()
	{
		// While Config.gameOver is set, the player's health is forced to 30 every tick. Any
		// exception, such as one from a null player before loading, is ignored.
		if (Config.gameOver)
		{
			try
			{
				player.health=30;
			}
			catch (Exception e){}
		}
		if (!skipUpdate) stopVibrate();
		skipUpdate=false;
		if (!loaded)
		{
			if (tick>30) startLevel();
			return;
		}
		
		if (menuIndex>=0)
		{
			// Up and down wrap around the menu. Center either opens a submenu or runs an action,
			// and then falls to the code after the switch, as command -7 does. Other commands do
			// nothing.
			menuInput:
			{
				switch (Sprite.pendingCommand)
				{
				case -7:
					break;
					
				case 1: // up
					if (menuCursor>0) --menuCursor;
					else menuCursor=currentMenu[menuIndex].length-1;
					
					break menuInput;
					
				case 6: // down
					if (menuCursor<currentMenu[menuIndex].length-1) ++menuCursor;
					else menuCursor=0;
					
					break menuInput;
					
				case 8: // center
					if (currentMenu[menuIndex][menuCursor][1]<0)
					{
						menuIndex=-currentMenu[menuIndex][menuCursor][1];
						menuCursor=0;
						break menuInput;
					}
					else if (currentMenu[menuIndex][menuCursor][1]>0)
					{
						// Actions 1 to 4 write save flags 5 and 6. Flag 5 is the one command 35
						// toggles. Action 5 requests state 100, and action 6 re-enters the current
						// state.
						switch (currentMenu[menuIndex][menuCursor][1])
						{
						case 1:
							saveData[5]=0;
							saveGame();
							break;

						case 2:
							saveData[5]=1;
							saveGame();
							break;

						case 3:
							saveData[6]=0;
							saveGame();
							break;

						case 4:
							saveData[6]=1;
							saveGame();
							break;

						case 5:
							nextState=100;
							break;

						case 6:
							nextState=currentState;
							break;
						}
					}
					break;
					
				default:
					break menuInput;
				}
				// In the main menu, any action closes the root and restores the game commands, or
				// returns from a submenu to the root with the cursor on the item that opened it.
				// The pause menu stays open.
				if (currentMenu==mainMenu)
				{
					if (menuIndex==0)
					{
						menuIndex=-1;
						setCommands(downCommand, weaponCommand);
					}
					else
					{
						menuCursor=menuIndex;
						menuIndex=0;
					}
				}
			}
			
			Sprite.pendingCommand=0;
			
			return;
		}
		
		if (Sprite.pendingCommand==-7)
		{
			messageTimer=-1;
			message=null;
			currentMenu=mainMenu;
			menuIndex=0;
			menuCursor=0;
			Sprite.pendingCommand=0;
			setCommands(leftCmd, mapLeftCmd);
			return;
		}
		
		// A shown hint popup freezes the game until onKeyPressed closes it.
		if (popupLines!=null) return;
		// Command 35 toggles save flag 5 and shows the matching message. Music stops when the flag
		// becomes 1.
		if (endTimer<0 && Sprite.pendingCommand==35)
		{
			if (saveData[5]==0)
			{
				saveData[5]=1;
				stopMusic();
				message=getText(11);
			}
			else
			{
				saveData[5]=0;
				message=getText(10);
			}
			saveGame();
			messageTimer=0;
			Sprite.pendingCommand=0;
		}
		
		if (paused) return;
		
		if (endTimer<0)
		{
			elapsedTime++;
		}
		
		Sprite.comboWindow++;
		
		// Every updateAlt runs before any update, from layer 6 down to 1; layer 0 is never updated. Dead
		// entries are removed only after both passes.
		for (int i=layers.length-1; i>=1; --i)
		{
			for (int j=0; layers[i]!=null && layers[i].length>j && layers[i][j]!=null; ++j)
			{
				layers[i][j].updateAlt();
			}
		}
		
		for (int i=layers.length-1; i>=1; --i)
		{
			for (int j=0; layers[i]!=null && layers[i].length>j && layers[i][j]!=null; ++j)
			{
				layers[i][j].update();
			}
		}
		
		// Compacts each list in place by shifting live entries down over dead ones, so the lists
		// stay null-terminated and in order.
		for (int i=layers.length-1; i>=1; --i)
		{
			int deadCount=0;
			
			for (int j=0; layers[i]!=null && layers[i].length>j && layers[i][j]!=null; ++j)
			{
				if (layers[i][j].dead)
				{
					++deadCount;
					layers[i][j]=null;
				}
				else if (deadCount>0)
				{
					layers[i][j-deadCount]=layers[i][j];
					layers[i][j]=null;
				}
			}
		}
		
		if (gameMode==1)
		{
			// When a wave's budget is spent, the next wave waits 100 ticks, gets a budget of 5
			// times its number, and tries to place one object each of types 10 to 12. Each object
			// gets four moveTo checks, and addEntity keeps at most two of each type.
			if (waveCooldown>0) --waveCooldown;
			else if (enemyBudget<=0)
			{
				waveNumber++;
				enemyBudget=5*waveNumber;
				waveCooldown=100;
				
				for (int i=10; i<=12; ++i)
				{
					Sprite entity=new Sprite();
					entity.initObject(0, 0, i);
					entity.posX=randomInt(levelWidth-entity.width);
					entity.posY=25+entity.depth+randomInt(levelHeight-25-entity.depth);
					int j;
					for (j=3; j>=0 && !entity.moveTo(entity.posX, entity.posY, entity.width, entity.depth, false); --j)
					{
						entity.posX=randomInt(levelWidth-entity.width);
						entity.posY=25+entity.depth+randomInt(levelHeight-25-entity.depth);
					}
					if (j>=0) addEntity(entity, 1);
				}
			}
			else
			{
				trySpawnEnemy();
			}
		}
		
		// Layers 4 to 6 move, so each tick an insertion-sort pass restores posY order. Stepping
		// back after each swap moves an entry as far up as it needs to go.
		for (int i=layers.length-1; i>=0; --i)
		{
			if (layers[i]==null || i<4) ;
			else
			{
				int j=1;
				
				while (j<layers[i].length && layers[i][j]!=null)
				{
					if (layers[i][j].posY<layers[i][j-1].posY)
					{
						Sprite temp=layers[i][j];
						
						layers[i][j]=layers[i][j-1];
						layers[i][j-1]=temp;
						if (j>1) --j;
					}
					else ++j;
				}
			}
		}
		
		// In a loaded level, reaching within 40 units of the top with health left starts the end
		// sequence as a win.
		if (gameMode==0 && player.posY-player.depth<40 && player.health>0 && endTimer<0)
		{
			endTimer=0;
			gameOver=true;
		}
		
		if (endTimer==0)
			setCommands(null, null);
		
		if (messageTimer>=0)
		{
			++messageTimer;
			if (messageTimer>=50 && endTimer<0)
			{
				messageTimer=-1;
				message=null;
			}
		}
		
		if (player!=null)
		{
			// The camera first removes last tick's shake, then follows the player. Horizontally it
			// moves 3 units per tick outside a 3-unit dead zone. Vertically it halves the gap each
			// tick; for example, viewY 100 with a target of 140 becomes 120.
			viewX-=shakeX;
			viewY-=shakeY;
			
			shakeX=0;
			shakeY=0;
			
			if (levelWidth<screenWidth/2) viewX=-(screenWidth/2-levelWidth);
			else
			{
				int temp=player.posX+player.width/2-screenWidth/4;
				
				if (viewX<temp-3) viewX+=3;
				else if (viewX>temp+3) viewX-=3;
			}
			int temp=player.posY;
			viewY+=(temp-dialogY-viewY)/2;
			if (viewX+screenWidth/2>levelWidth) viewX=levelWidth-screenWidth/2;
			if (viewX<0) viewX=0;
			if (viewY+dialogY>levelHeight) viewY=levelHeight-dialogY;
			if (viewY<minViewY) viewY=minViewY;
			
			// Shake adds a fresh random offset of -3 to 3 on each axis, which is removed on the
			// next tick.
			if (shakeFrames>0)
			{
				shakeX=randomInt(7)-3;
				shakeY=randomInt(7)-3;
				viewX+=shakeX;
				viewY+=shakeY;
				--shakeFrames;
			}
			
			if (viewY<cacheTop)
			{
				advanceCache();
			}
		}
		
		if (popupTimer>0) --popupTimer;
		
		// After 50 end frames, a win in a loaded level or any end in a generated one (where
		// gameOver becomes score>0) goes to state 14. Otherwise the pause menu opens.
		if (endTimer>50)
		{
			if (gameMode==1) gameOver=score>0;
			if (gameOver || gameMode==1)
			{
				nextState=14;
			}
			else if (menuIndex<0)
			{
				currentMenu=pauseMenu;
				menuIndex=0;
				menuCursor=0;
				Sprite.pendingCommand=0;
				setCommands(null, mapLeftCmd);
			}
		}
		else if (endTimer>=0)
		{
			++endTimer;
		}
	}
	
	public static final void addScore(int amount)
	{
		score+=amount;
		// Restarts a ten-tick countdown that tick decreases.
		popupTimer=10;
	}
	
	/**
	 * Hint indices run 19 to 29. A hint shows only in state 21, and only if Config.adjusted is
	 * set or the mission is at least saveData[1261] with saveData[2] not above 0. It shows once
	 * per level and at most twice overall, counted in saveData[1480+index-19].
	 */
	public static final void showHint(int index)
	{
		if (hintShown[index-19] || currentState!=21)
			;
		else if (!Config.adjusted &&
		         (GameScreen.level<saveData[1261] ||
		          saveData[2]>0))
			;
		else
		{
			if (saveData[1480+index-19]<2)
			{
				++saveData[1480+index-19];
				saveGame();
			}
			else return;
			hintShown[index-19]=true;
			popupLines=GameScreen.wrapText(getText(index));
			
			// Clears any pending command so it does not act behind the popup, and shows only the
			// command that goes with the popup.
			Sprite.pendingCommand=0;
			setCommands(null, rightCmd);
		}
	}
	
	public final void onKeyPressed(int keyCode)
	{
		if (!loaded) return;
		
		// Keys are ignored during the end sequence unless a menu is open. While a popup is shown,
		// only FIRE, read from GameUtils.key rather than keyCode, is used, and it closes the
		// popup.
		if (endTimer>=0 && menuIndex<0) ;
		else
		{
			if (popupLines==null)
			{
				player.onKeyPressed(keyCode);
			}
			else
			{
				if (GameUtils.key==8/*FIRE*/)
				{
					popupLines=null;
					setCommands(downCommand, weaponCommand);
					GameUtils.key=0;
				}
			}
		}
	}
	
	/**
	 * Key releases go straight to the player once loaded, even while a popup or menu is shown.
	 */
	public final void onKeyReleased()
	{
		if (!loaded) return;
		
		player.onKeyReleased();
	}
}
