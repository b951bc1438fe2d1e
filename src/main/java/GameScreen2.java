/*
 * Runs the playing screen. It covers a level that scrolls upward, whose floor tiles and ground
 * sprites are painted into a double-scale back buffer used as a ring, along with seven sprite
 * layers, a HUD strip, menus, pop-ups and an SMS purchase flow. tick() drives everything: it waits
 * for loading, calls startLevel, then handles SMS sub-states, menu keys, sprite updates, spawning,
 * camera follow and buffer scrolling. Level data streams from a packed resource: loadLevel reads
 * its header and first spawn y, and scrollBuffer keeps reading records as the camera climbs past
 * nextSpawnY. All shared state is static and also read by Sprite through actorGroups and player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameUtils
{

	/**
	 * While true, tick polls Network in a loop and paintSms shows only the sending notice; tick
	 * flips it back once a result arrives.
	 */
	public static boolean smsSending = false;
	public static Network net = Network.create();
	/**
	 * SMS sub-state, SMS_IDLE when no SMS screen is up. prevState holds the request that was
	 * actually sent, so the confirm and fail branches know what to grant or undo, and so each
	 * request is sent only once.
	 */
	public static int state;
	public static final int SMS_IDLE = -1;
	public static final int SMS_MSG1 = 105;
	public static final int SMS_MSG2 = 106;
	public static final int SMS_SHOP = 107;
	public static final int SMS_CONFIRM = 111;
	public static final int SMS_FAILED = 112;
	public static String[] messages;
	public static int prevState;
	/**
	 * Pixels the SMS text has scrolled up. It grows by 2 per tick, returns to 0 once the last line
	 * passes under the header, and is pinned to 30 on failure.
	 */
	private static int scrollOffset = 0;
	/**
	 * World coordinates of the view's top-left corner. The view spans screenWidth/2 by dialogY
	 * world pixels, since everything is drawn at scale 2.
	 */
	public static int camX = 0;
	public static int camY = 0;
	/**
	 * shakeX/shakeY are the random offset added to the camera this tick; the next camera update
	 * subtracts them before following the player.
	 */
	public static int shakeTicks;
	public static int shakeX;
	public static int shakeY;
	/**
	 * The targeting marker is drawn while hintTimer is at least the global tick.
	 */
	public static int hintTimer;
	public static int levelWidth;
	/**
	 * Lower bound for camY after following.
	 */
	public static int minY = 0;
	public static int levelHeight;
	/**
	 * Layer 0 holds ground sprites painted into the back buffer, layers 1 to 4 are merged by y
	 * when painted, and 5 and 6 are drawn on top. Each array is packed: live entries come first
	 * and the first null ends the list.
	 */
	public static Sprite[][] spriteLayers;
	public static int levelType;
	/**
	 * Indexed by levelType to colour messages once they stop being red.
	 */
	public static final int[] textColors =
	{ 0xFFFFFF, 0xFFFFFF, 0, 0, 0 };
	public static final int[] shadowColors =
	{ 0, 0, 0xFF0000, 0xFF0000, 0xFF0000 };
	public static Sprite player;
	/**
	 * Each submenu is a list of {text id, action}. A negative action opens submenu -action (for
	 * example {4,-1} opens submenu 1, so root row n opens submenu n), a positive action runs a
	 * case in tick, and 0 just closes.
	 */
	private static final int[][][] menuRoot =
	{
	{ { 2, 0 }, { 4, -1 }, { 5, -2 }, { 31, -3 } },
	{ { 6, 3 }, { 7, 4 } },
	{ { 8, 5 }, { 9, 0 } },
	{ { 32, 107 }, { 33, 108 }, { 34, 109 } } };
	/**
	 * Menu shown after the closing fade when the level was not finished; action 6 restarts the
	 * current state and 5 goes to state 100.
	 */
	private final int[][][] menuSub =
	{
	{ { 30, 6 }, { 5, 5 } } };
	/**
	 * -1 means no menu is open; otherwise it is the open submenu's index in menuItems, with
	 * menuSelect as its highlighted row.
	 */
	public static int menuIndex;
	private static int menuSelect;
	/**
	 * 0 streams a level from a file (game state); 1 is the single-screen wave arena (test state).
	 */
	public static int mode;
	public static final int MODE_TEST = 20;
	public static final int MODE_GAME = 21;
	public static boolean loaded;
	public static int[] typeCounts = new int[Sprite.sheetKind.length + 3 - 5];
	/**
	 * Arena wave counters: spawnLeft enemies remain in the current wave, and spawnCooldown ticks
	 * pass before spawning resumes.
	 */
	public static int spawnLeft;
	public static int wave;
	public static int spawnCooldown;
	public static int score;
	public static int bonus;
	private static int comboTimer;
	public static int levelNo;
	public static int ticks;
	private boolean paused;
	public static String message;
	public static int messageTimer;
	public static boolean[] usedFlags;
	public static String[] popupLines;
	/**
	 * -1 while playing. 0 starts the closing letterbox, then it rises by one per tick: 1 to 9
	 * shrink the view, above 10 the end text shows, and above 50 the end handling in tick runs.
	 */
	public static int fadeState;
	public static boolean gameOverFlag = true;
	/**
	 * Twice bw wide and 2*(dialogY+36) tall, so it holds H/2 world rows, where H is the image
	 * height. bufferTop is the topmost buffered world row and bufferOffset the image row that
	 * stores it. Rows above bufferOffset hold the wrapped part, which lies H/2 world rows lower.
	 */
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int bufferTop;
	public static int bufferOffset;
	/**
	 * World y of the next record in levelStream; each record is read once bufferTop reaches it.
	 */
	public static int nextSpawnY;
	public static DataInputStream levelStream;
	private static Image hudImage;
	private static Graphics hudGraphics;
	/**
	 * The three flags ask paintHud to redraw the whole strip, the health bar, or the ammo and
	 * weapon icon; paintHud clears them after drawing.
	 */
	public static boolean hpDirty;
	public static boolean ammoDirty;
	public static boolean hudDirty;
	/**
	 * Vertical offset of the second tile grid in drawTiles.
	 */
	public static int patternOffset = -6;
	/**
	 * Per-cell tile variant. Column i uses index 2j for the first grid and 2j+1 for the second.
	 */
	public static int[][] tileVariants;
	public static String[] loadingText;
	public static boolean skipTick;

	/**
	 * Opens the root menu. Commands are switched only when coming from play (menuIndex -1), and
	 * any queued command is dropped so it does not act on the menu.
	 */
	public static final void resetMenu()
	{
		if (menuIndex == -1)
			setCommands(leftCmd, mapLeftCmd);
		messageTimer = -1;
		message = null;
		menuItems = menuRoot;
		menuIndex = 0;
		menuSelect = 0;
		Sprite.pendingCommand = 0;
	}

	/**
	 * In the game and test states, inserts s into a layer at its sorted place; in other states it
	 * goes into the last null slot of GameScreen.sprites and is dropped if there is none.
	 */
	public static final void addSprite(Sprite s, int layer)
	{
		if (currentState == MODE_TEST || currentState == MODE_GAME)
		{
			Sprite[] arr = spriteLayers[layer];
			// Objects 10 to 12 are capped at two copies per layer. Only entries before the first
			// null are counted, so the count stops at 2.
			if (s.kind == 1 && (s.typeId >= 10 && s.typeId <= 12))
			{
				int c = 0;
				for (int i = 0; c < 2 && i < arr.length; i++)
					if (arr[i] != null)
						c += arr[i].typeId == s.typeId ? 1 : 0;
					else
						break;
				if (c >= 2)
					return;
			}
			// Layers 0, 5 and 6 append. The others step past entries that are higher, or at the
			// same y but further right, so s goes before the first lower entry.
			int ind = 0;
			for (; ind < arr.length
					&& arr[ind] != null
					&& (layer == 0 || layer == 6 || layer == 5
							|| arr[ind].posY < s.posY || (arr[ind].posY == s.posY && arr[ind].posX > s.posX)); ind++)
				;
			// e ends on the first null, the current length of the packed list.
			int e = ind;
			for (; e < arr.length && arr[e] != null; e++)
				;
			// A full array grows by 10 slots (10 becomes 20) and is stored back into spriteLayers,
			// which Sprite.actorGroups shares, so Sprite code sees the new array.
			if (e >= arr.length)
			{
				Sprite o[] = arr;
				arr = new Sprite[e + 10];
				for (int i = arr.length - 1; i >= o.length; i--)
					arr[i] = null;
				for (int i = o.length - 1; i >= 0; i--)
					arr[i] = o[i];
				spriteLayers[layer] = arr;
			}
			// Shifts the tail one slot right to open position ind; the slot at e is null or newly
			// grown.
			for (; e > ind; e--)
				arr[e] = arr[e - 1];
			arr[ind] = s;
			// Ground sprites are baked into the back buffer, so adding one inside the buffered
			// rows repaints its bottom-anchored rectangle there.
			if (layer == 0 && backBuffer != null && s.posY >= bufferTop)
				repaintRegion(s.posX, s.posY - spriteHeight(176 + s.typeId), s.posX
						+ getFrameWidth(176 + s.typeId), s.posY);
		}
		else
		{
			int i = GameScreen.sprites.length - 1;
			for (; i >= 0 && GameScreen.sprites[i] != null; i--)
				;
			if (i >= 0)
				GameScreen.sprites[i] = s;
		}
	}

	/**
	 * Moves the ring buffer's top edge up to follow the camera, frees sprites that fell below it,
	 * reads newly reached level records and paints only the exposed rows.
	 */
	public static final void scrollBuffer()
	{
		if (backBuffer == null || camY >= bufferTop)
			return;
		int top = bufferTop;
		// New top row. It keeps the buffer's bottom a few rows below the view's bottom, without
		// shake, and never lets the buffer extend past levelHeight. Example with H/2=180,
		// dialogY=144, camY=900, bufferTop=1000: bot = 900+144+3-180+16 = 883, a shift of 117.
		int bot = Math.min(camY - shakeY + dialogY + 3 - backBuffer.getHeight()
				/ 2 + 16, levelHeight - backBuffer.getHeight() / 2);
		if (bot >= top)
			return;
		// An offset of 0 wraps to the end of the ring. If the shift exceeds the free rows before
		// the stored top, this call moves only that far. In the example 0 becomes 180, and 180-117
		// = 63.
		if (bufferOffset == 0)
			bufferOffset = backBuffer.getHeight() / 2;
		if (bufferOffset < top - bot)
			bot = top - bufferOffset;
		bufferOffset -= top - bot;
		// Limits drawing to the rows about to be reused while they are cleared and repainted.
		backGraphics.setClip(0, 2 * bufferOffset, 2 * levelWidth, 2 * (top - bot));
		bufferTop = bot;
		int limit = bufferTop + backBuffer.getHeight() / 2;
		// drop sprites that have scrolled out below the buffer
		for (int j = spriteLayers.length - 1; j >= 0; j--)
		{
			Sprite[] arr = spriteLayers[j];
			int shift = 0;
			for (int i = 0; i < arr.length && arr[i] != null; i++)
			{
				// Sprites whose top is past the new bottom edge, by 50 for kind 0 or by their
				// image height for kind 1, are removed. Later entries slide down by the number
				// removed so the list stays packed.
				if (((arr[i].kind == 0 && limit < arr[i].posY - arr[i].height - 50))
						|| (arr[i].kind == 1 && limit < arr[i].posY - arr[i].height
								- spriteHeight(176 + arr[i].typeId)))
				{
					shift++;
					arr[i] = null;
				}
				else if (shift > 0)
				{
					arr[i - shift] = arr[i];
					arr[i] = null;
				}
			}
		}
		// Records come in the order they are reached while scrolling up. Each holds a sprite state
		// followed by the y of the next record.
		if (mode == 0 && levelStream != null)
			try
			{
				while (bufferTop <= nextSpawnY)
				{
					Sprite s = new Sprite();
					s.readState(levelStream);
					if (s.kind == 1)
					{
						int ll;
						// Kind-1 objects with no objectInfo go to layer 0 and are baked into the
						// buffer; the listed types go to layer 1 and the rest to layer 3. Other
						// kinds go to layer 4.
						if (Sprite.objectInfo[s.typeId] == null)
							ll = 0;
						else if (s.typeId == 12 || s.typeId == 10 || s.typeId == 32
								|| s.typeId == 11 || s.typeId == 15 || s.typeId == 29
								|| s.typeId == 30)
							ll = 1;
						else
							ll = 3;
						addSprite(s, ll);
					}
					else
					{
						if (GameScreen.level == 4 && s.typeId == 6)
							unlockBonus(28);
						addSprite(s, 4);
					}
					nextSpawnY = levelStream.readShort();
				}
			}
			catch (Exception e)
			{
				// On a read error, such as the stream ending, the next spawn is set above the top,
				// so later calls read nothing while bufferTop stays at or above -10.
				nextSpawnY = -10;
			}
		repaintRegion(0, bot, levelWidth, top);
		backGraphics.setClip(0, 0, 2 * levelWidth, backBuffer.getHeight());
	}

	/**
	 * Draws the visible world, HUD, closing letterbox, message and cooldown banner.
	 */
	private void paintWorld(Graphics g)
	{
		if (Sprite.debugDraw)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, dialogY);
		}
		else if (backBuffer != null)
		{
			// The ring buffer is drawn twice, the second copy H/2 world rows lower, so the wrapped
			// rows appear below the unwrapped ones.
			g.drawImage(backBuffer, -2 * camX, 2 * (bufferTop - camY - bufferOffset), 20);
			g.drawImage(backBuffer, -2 * camX, 2 * (bufferTop - camY - bufferOffset
					+ backBuffer.getHeight() / 2), 20);
		}
		// Black bars cover view columns that lie outside the level on the left or right.
		if (camX < 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, -2 * camX, 2 * dialogY);
		}
		if (camX + screenWidth / 2 > levelWidth)
		{
			g.setColor(0);
			g.fillRect(2 * (levelWidth - camX), 0, screenWidth - 2
					* (levelWidth - camX), 2 * dialogY);
		}

		// merge layers 1..4 so that sprites are painted in y order
		int[] arr = new int[6];
		boolean loop = true;
		while (loop)
		{
			// Each pass picks the layer whose next sprite has the smallest posY. Ties go to the
			// higher layer because the scan starts at 4 and uses strict less-than. This relies on
			// each layer being sorted by y.
			int best = -1;
			int bestY = levelHeight + 100;
			for (int i = 4; i > 0; i--)
				if (arr[i] < spriteLayers[i].length
						&& spriteLayers[i][arr[i]] != null)
					if (spriteLayers[i][arr[i]].posY < bestY)
					{
						best = i;
						bestY = spriteLayers[i][arr[i]].posY;
					}
			if (best < 0)
				loop = false;
			else
			{
				spriteLayers[best][arr[best]].paint(g);
				arr[best]++;
			}
		}
		if (Sprite.globalTargeting || hintTimer >= tick)
			drawImage(g, 124, 2 * (player.targetX - camX), 2 * (player.targetY
					- camY), 3);
		if (spriteLayers[5] != null)
			for (int i = 0; i < spriteLayers[5].length && spriteLayers[5][i] != null; i++)
				spriteLayers[5][i].paint(g);
		if (spriteLayers[6] != null)
			for (int i = 0; i < spriteLayers[6].length && spriteLayers[6][i] != null; i++)
				spriteLayers[6][i].paint(g);
		paintHud(g);
		if (fadeState >= 0)
		{
			int f = fadeState;
			if (f > 0)
			{
				// from is the height of the top bar and to is where the bottom bar starts, framing
				// the player. For f below 10 they move in from the edges. At f=5, from is half its
				// target and to is midway between the target and screenHeight.
				int from = (player.posY - player.depth - 20 - 10 - camY) * 2;
				int to = (player.posY + 10 - camY) * 2;
				int e = 0;
				if (f < 10)
				{
					from = from * f / 10;
					to = (to * f + (10 - f) * screenHeight) / 10;
				}
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, e + from);
				g.fillRect(0, to, screenWidth, screenHeight - to);
				if (f > 10)
				{
					g.setColor(0xFF0000);
					// Text 12 when the player died in file mode, else 13, boxed in whichever black
					// bar is taller.
					String[] s = GameScreen.wrapText(getText(player.health <= 0
							&& mode == 0 ? 12 : 13));
					int w = 0;
					for (int i = 0; i < s.length; i++)
						w = Math.max(w, font.stringWidth(s[i]));
					w += 8;
					int h = s.length * (lineHeight + 1) + 8;
					int y;
					if (from > screenHeight - to)
						y = Math.max(0, (from - h) / 2);
					else
						y = Math.min(screenHeight - h - 1, to + (screenHeight - to - h) / 2);
					g.drawRect((screenWidth - w) / 2 + 1, e + y + 1, w - 3, h - 3);
					g.fillRect((screenWidth - w) / 2 + 2, e + y, w - 4, 1);
					g.fillRect((screenWidth - w) / 2 + 2, e + y + h - 1, w - 4, 1);
					g.fillRect((screenWidth - w) / 2, e + y + 2, 1, h - 4);
					g.fillRect((screenWidth - w) / 2 + w - 1, e + y + 2, 1, h - 4);
					for (int i = 0; i < s.length; i++)
						g.drawString(s[i], (screenWidth - font.stringWidth(s[i])) / 2, e
								+ y + 3 + (lineHeight + 1) * i, 20);
				}
			}
		}
		if (message != null && fadeState < 0)
		{
			// The message is red for its first 20 ticks and then takes the level's text colour.
			// This makes levelType an index from 0 to 4.
			if (messageTimer <= 20)
				g.setColor(0xFF0000);
			else
				g.setColor(textColors[levelType]);
			String[] s = GameScreen.wrapText(message);
			for (int i = 0; i < s.length; i++)
				g.drawString(s[i], 1, 1 + (i + 1) * (lineHeight + 1),
						20);
		}
		if (fadeState >= 0)
			return;
		else if (Sprite.cooldown > 0)
		{
			int w = font.stringWidth(getText(14)) + 6;
			// The banner colours swap every 10 ticks, so the box and its border blink.
			if ((tick / 10) % 2 == 0)
				g.setColor(0x000000);
			else
				g.setColor(0xFF0000);
			g.fillRect((screenWidth - w) / 2, 2, w, lineHeight + 2);
			if ((tick / 10) % 2 == 0)
				g.setColor(0xFF0000);
			else
				g.setColor(0x000000);
			g.drawRect((screenWidth - w) / 2 - 1, 1, w + 1, lineHeight + 3);
			g.drawString(getText(14), screenWidth / 2, 4,
					17);
		}
	}

	/**
	 * Redraws only the dirty parts of the off-screen HUD strip, then blits it below the world at
	 * 2*dialogY in unscaled screen pixels.
	 */
	private void paintHud(Graphics g)
	{
		int wp = 0;
		for (int i = 0; i < 4; i++)
			wp = Math.max(wp, getFrameWidth(119 + i));
		int aw_max = font.stringWidth("99");
		// Room left for the health bar after the ammo icon, two ammo digits, the widest weapon
		// icon and 13 pixels of margins.
		int hpw = screenWidth - getFrameWidth(123) - aw_max - wp - 12 - 1;
		int hpMax = 0;
		Graphics gr = hudGraphics;
		gr.setFont(font);
		if (hpDirty)
		{
			gr.setColor(0x000000);
			gr.fillRect(0, 0, screenWidth, 24);
		}
		if (hpDirty || hudDirty)
		{
			// The grey track is scaled by the type's max hp over healthFull, so a raised max hp
			// gives a longer bar. Example: hpw=100, healthFull=200, max 100 gives 50 px, and
			// health 30 fills 15 px in yellow, since 30 is at most 50 and above 25.
			hpMax = Sprite.maxHp[player.typeId] * hpw / Config.healthFull;
			gr.setColor(0x555555);
			gr.fillRect(3, 7, hpMax + 1, 7);
			gr.setColor(0x000000);
			gr.fillRect(3, 7, 1, 1);
			gr.fillRect(3, 13, 1, 1);
			gr.setColor(0x000000);
			if (player.health > Sprite.maxHp[player.typeId] / 2)
				gr.setColor(0x00FF00);
			else if (player.health > Sprite.maxHp[player.typeId] / 4)
				gr.setColor(0xFFFF00);
			else
				gr.setColor(0xFF0000);
			gr.fillRect(3, 7, hpMax * player.health / Sprite.maxHp[player.typeId], 6);
		}
		if (hpDirty || ammoDirty)
		{
			// When hpDirty is set the whole strip was already cleared, so only the ammo and weapon
			// areas are cleared here.
			if (!hpDirty)
			{
				gr.setColor(0x000000);
				gr.fillRect(hpw + 6, (20 - spriteHeight(123)) / 2, getFrameWidth(123),
						spriteHeight(123));
				gr.fillRect(hpw + getFrameWidth(123) + 6 + 1, 0, aw_max, 20);
				gr.fillRect(screenWidth - 3 - wp, 0, wp, 20);
			}
			if (player.weaponIndex == 1 || player.weaponIndex == 2)
			{
				drawImage(gr, 123, hpw + 6, (20 - spriteHeight(123)) / 2, 20);
				gr.setColor(0xFFFFFF);
				// Ammo is displayed capped at 99, matching the two-digit width reserved in hpw.
				if (player.ammo[player.weaponIndex] > 99)
					gr.drawString(Integer.toString(99), hpw + getFrameWidth(123) + 6 + 1,
							(20 - lineHeight) / 2, 20);
				else
					gr.drawString(Integer.toString(player.ammo[player.weaponIndex]), hpw
							+ getFrameWidth(123) + 6 + 1,
							(20 - lineHeight) / 2, 20);
			}
			gr.setColor(0x000000);
			gr.fillRect(screenWidth - 3 - (wp + getFrameWidth(119 + player.weaponIndex)) / 2 - 4, 0, 5, 20);
			// The weapon icon is centred in the wp-wide slot at the right edge, using anchor
			// TOP|RIGHT.
			drawImage(gr, 119 + player.weaponIndex, screenWidth - 3
					- (wp - getFrameWidth((119 + player.weaponIndex))) / 2, (20 - spriteHeight(119
					+ player.weaponIndex)) / 2, 24);
		}

		g.drawImage(hudImage, 0, 2 * dialogY, 20);
		hpDirty = hudDirty = ammoDirty = false;
	}

	/**
	 * Draws the pop-up text, if any, in a full-width band centred vertically.
	 */
	private void paintPopup(Graphics g)
	{
		if (popupLines == null)
			return;
		int h = popupLines.length * (lineHeight + 1) + 3;
		int y = (screenHeight - h) / 2;
		g.setColor(0x5E0000);
		g.fillRect(0, y + 1, screenWidth, h - 2);
		g.setColor(0xFFFF00);
		g.fillRect(0, y + 1, screenWidth, 1);
		g.fillRect(0, y + h - 1, screenWidth, 1);
		for (int i = 0; i < popupLines.length; i++)
			g.drawString(popupLines[i], screenWidth / 2, y + 2 + i * (lineHeight + 1), 17);
	}

	private static int[][][] menuItems;

	/**
	 * Fills the screen, then draws the root page first and the open submenu on top when menuIndex
	 * is not 0. On the root page behind a submenu, row menuIndex is highlighted: the row that
	 * opened it.
	 */
	private void paintMenu(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (menuIndex < 0)
			return;
		// the root menu is drawn first, then the open submenu on top of it
		int i = 0;
		while (i >= 0)
		{
			int w = 0;
			for (int j = menuItems[i].length - 1; j >= 0; j--)
				w = Math.max(w, font.
						stringWidth(getText(menuItems[i][j][0])));
			w += 6;
			int h = menuItems[i].length * lineHeight + 3;
			int x = (screenWidth - w) / 2;
			int y = (screenHeight - h) / 2;
			g.setColor(0x5E0000);
			g.fillRect(x + 1, y + 1, w - 1, h - 1);
			g.setColor(0xFFFF00);
			g.drawRect(x, y, w, h);
			y += 2;
			for (int j = 0; j < menuItems[i].length; j++)
			{
				if ((i == menuIndex && j == menuSelect)
						|| (i != menuIndex && j == menuIndex))
				{
					g.setColor(0xCA0000);
					g.fillRect(x + 2, y, w - 3, lineHeight);
					g.setColor(0xFFFFFF);
				}
				else
					g.setColor(0x888888);
				g.drawString(getText(menuItems[i][j][0]), screenWidth / 2, y, 17);
				y += lineHeight;
			}
			if (i != menuIndex)
				i = menuIndex;
			else
				i = -1;
		}
	}

	/**
	 * Prepares loading. It clears loaded and the menu, reads tuning numbers from the difficulty's
	 * adjustments text into Config and Sprite, and picks a random loading message. tick then calls
	 * startLevel once the global tick passes 30. Integer.valueOf throws if any line is not a
	 * number.
	 */
	public final void update()
	{
		loaded = false;
		stopMusic();
		menuIndex = -1;
		int i = 0;
		loadFile("ADJUSTMENTS_" + saveData[2] + ".txt");
		Config.healthBase = Integer.valueOf(getText(3));
		Config.healthFull = Integer.valueOf(getText(4));
		for (i = 5; i < Sprite.maxHp.length; i++)
			Sprite.maxHp[i] = Integer.valueOf(getText(5 + i - 5));
		for (i = 0; i < Sprite.attackPower.length; i++)
		{
			Sprite.attackPower[i] = Integer.valueOf(getText(14 + i));
			Sprite.shotLimit[i] = Integer.valueOf(getText(21 + i));
			Sprite.shotRange[i] = Integer.valueOf(getText(28 + i));
		}
		Config.type7AimSpeed = Integer.valueOf(getText(35));
		Config.type28Health = Integer.valueOf(getText(37));
		Config.type5Health = Integer.valueOf(getText(39));
		Config.type6Health = Integer.valueOf(getText(41));
		Config.defaultHealth = Integer.valueOf(getText(43));
		loadText("loading_messages.txt");
		loadingText = GameScreen.wrapText(getText(randomInt(labels.length)));
		loadText("game_messages.txt");
		setCommands(null, null);
	}

	/**
	 * Saves a progress code, frees cached images and builds a fresh level. In game mode the code
	 * is 1 + (3*level + difficulty)*2, for example level 2 with difficulty 1 gives 15; in test
	 * mode it is 0, with full max hp.
	 */
	private void startLevel()
	{
		if (currentState == MODE_GAME)
		{
			saveData[0] = (byte) (1 + (3 * GameScreen.level + saveData[2]) * 2);
		}
		else
		{
			saveData[0] = 0;
			Sprite.maxHp[2] = Config.healthFull;
			Sprite.maxHp[1] = Config.healthFull;
			Sprite.maxHp[4] = Config.healthFull;
			Sprite.maxHp[3] = Config.healthFull;
		}
		saveGame();
		clearImageCache();
		System.gc();
		Thread.yield();
		usedFlags = new boolean[11];
		hintTimer = 0;
		Sprite.globalTargeting = false;
		bufferOffset = 0;
		levelNo = saveData[2] + 1;
		// mode must be set before createBuffers, which chooses placePlayer or loadLevel from it.
		if (currentState == MODE_GAME)
			mode = 0;
		else
			mode = 1;
		hpDirty = true;
		camY = screenHeight;
		// Frames, moves and object info load before createBuffers, because loading the level adds
		// sprites and reads Sprite.objectInfo.
		initLevel();
		Sprite.loadObjectInfo();
		Sprite.loadEffects();
		bonus = 0;
		for (int i = typeCounts.length - 1; i >= 0; i--)
			typeCounts[i] = 0;
		createBuffers();
		ticks = 0;
		shakeTicks = 0;
		shakeX = 0;
		shakeY = 0;
		score = 0;
		messageTimer = -1;
		message = null;
		gameOverFlag = false;
		comboTimer = 0;
		fadeState = -1;
		messageTimer = -1;
		Sprite.comboCount = 0;
		Sprite.pendingCommand = 0;
		Sprite.lastSpawnTick = 0;
		Sprite.cooldown = 0;
		Sprite.gunCooldown = 0;
		paused = false;
		state = -1;
		prevState = -1;
		smsSending = false;
		for (int i = 0; i < usedFlags.length; i++)
			usedFlags[i] = false;
		// Set last, so tick and paint switch to gameplay only after every structure exists.
		loaded = true;
		setCommands(downCommand, weaponCommand);
	}

	private void initLevel()
	{
		Sprite.loadFrames();
		Sprite.loadMoves();
	}

	/**
	 * Builds the one-screen arena: a level as big as the view, fresh tile variants, and the player
	 * at a random spot that moveTo accepts. There is no retry limit.
	 */
	public static final void placePlayer()
	{
		levelType = 1;
		wave = 0;
		spawnLeft = 5;
		spawnCooldown = 0;
		levelWidth = screenWidth / 2;
		levelHeight = dialogY;
		allocTiles();
		// bufferTop starts below the level, so camY 0 is above it and the first camera update
		// triggers scrollBuffer, which paints the whole buffer.
		bufferTop = levelHeight + 3;
		camY = 0;
		Sprite s = new Sprite();
		s.init(0, 0, 1);
		s.posX = 20 + randomInt(levelWidth - 40 - s.width);
		s.posY = 20 + s.depth + randomInt(levelHeight - 40 - s.depth);
		while (!s.moveTo(s.posX, s.posY, s.width, s.depth, false))
		{
			s.posX = 20 + randomInt(levelWidth - 40 - s.width);
			s.posY = 20 + s.depth + randomInt(levelHeight - 40 - s.depth);
		}
		player = s;
		addSprite(s, 4);
	}

	/**
	 * The two images are created once and reused across levels; layers, the player and level
	 * content are rebuilt each call.
	 */
	public static final void createBuffers()
	{
		int bw = Math.max(176, screenWidth / 2);
		if (backBuffer == null)
		{
			backBuffer = Image.createImage(2 * bw, 2 * (dialogY + 20 + 16));
			backGraphics = backBuffer.getGraphics();
		}
		if (hudImage == null)
		{
			hudImage = Image.createImage(240, 34);
			hudGraphics = hudImage.getGraphics();
		}
		camY = 0;
		spriteLayers = new Sprite[7][];
		for (int i = spriteLayers.length - 1; i >= 0; i--)
		{
			spriteLayers[i] = new Sprite[10];
		}
		// Sprite sees the same outer array, so layer arrays replaced when addSprite grows them
		// stay visible to it.
		Sprite.actorGroups = spriteLayers;
		if (mode == 1)
			placePlayer();
		else
			loadLevel();
		Sprite.player = player;
	}

	/**
	 * Repaints the tiles, ground sprites and layer-3 overlays of a world rectangle into the ring
	 * buffer, clamped to the level and the buffered rows.
	 */
	public static final void repaintRegion(int left, int top, int right, int bottom)
	{
		if (left < 0)
			left = 0;
		if (right > levelWidth)
			right = levelWidth;
		if ((top = Math.max(top, bufferTop)) < 0)
			top = 0;
		if ((bottom = Math.min(Math.min(bottom, bufferTop + backBuffer.getHeight()
				/ 2), levelHeight)) <= top)
			return;
		// the buffer is used as a ring: split regions that wrap around its end
		if (top - bufferTop + bufferOffset < backBuffer.getHeight() / 2
				&& bottom - bufferTop + bufferOffset > backBuffer.getHeight() / 2)
		{
			repaintRegion(left, backBuffer.getHeight() / 2 + bufferTop
					- bufferOffset, right, bottom);
			bottom = backBuffer.getHeight() / 2 + bufferTop - bufferOffset;
		}
		// t is the world y of image row 0 for this piece, moved down by H/2 for the wrapped part.
		int t = bufferTop - bufferOffset;
		if (top - t >= backBuffer.getHeight() / 2)
			t += backBuffer.getHeight() / 2;
		Graphics g = backGraphics;
		g.setClip(2 * left, 2 * (top - t), 2 * (right - left), 2 * (bottom - top));
		drawTiles(g, left, top, right - left, bottom - top, t);
		// Ground sprites are bottom-left anchored (36), so a sprite is drawn when its posY lies in
		// the region and its top is above the bottom edge.
		for (int i = 0; i < spriteLayers[0].length && spriteLayers[0][i] != null; i++)
			if (spriteLayers[0][i].posX < right
					&& spriteLayers[0][i].posX
							+ getFrameWidth(176 + spriteLayers[0][i].typeId) >= left
					&& spriteLayers[0][i].posY >= top
					&& spriteLayers[0][i].posY - spriteHeight(176 + spriteLayers[0][i].typeId) < bottom)
			{
				drawImage(g, 176 + spriteLayers[0][i].typeId, 2 * spriteLayers[0][i].posX,
						2 * (spriteLayers[0][i].posY - t), 36);
			}
		for (int i = 0; i < spriteLayers[3].length && spriteLayers[3][i] != null; i++)
		{
			if (spriteLayers[3][i].dead)
				continue;
			// Objects whose info has more than four values carry an overlay frame at [4], drawn at
			// offsets [5] and [6] from the object.
			if (Sprite.objectInfo[spriteLayers[3][i].typeId].length > 4)
			{
				int f = Sprite.objectInfo[spriteLayers[3][i].typeId][4];
				int x = spriteLayers[3][i].posX
						+ Sprite.objectInfo[spriteLayers[3][i].typeId][5];
				int y = spriteLayers[3][i].posY
						+ Sprite.objectInfo[spriteLayers[3][i].typeId][6];
				if (x < right && x + getFrameWidth(211 + f) >= left && y >= top
						&& y - spriteHeight(211 + f) < bottom)
					drawImage(g, 211 + f, 2 * x, 2 * (y - t), 36);
			}
		}
		g.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
	}

	/**
	 * Paints floor tiles for world rectangle (x, y, w, h) into g, shifted up by t. In game state
	 * file mode on level 70, rows above 160 get a red fill with tile 234 instead, and only the
	 * rest gets normal tiles.
	 */
	public static final void drawTiles(Graphics g, int x, int y, int w, int h, int t)
	{
		if (currentState == MODE_GAME && mode == 0 && GameScreen.level == 70 && y < 160)
		{
			g.setColor(0xFF0000);
			g.fillRect(x, y - t, w, Math.min(y + h, 160) - y + t);
			int limit = Math.min(y + h, 160);
			int ww = getFrameWidth(234) / 2;
			int hh = spriteHeight(234) / 2;
			for (int i = x / ww; i <= (x + w - 1) / ww; i++)
				for (int j = y / hh; j <= (limit - 1) / hh; j++)
					drawImage(g, 234, 2 * (i * ww), 2 * (j * hh - t), 20);
			h += y - 160;
			y = 160;
		}
		// Two 32 by 16 grids, the second offset 16 px horizontally from the first, are drawn over
		// every cell that touches the rectangle. Outside game and test states the variant comes
		// from a fixed (i+j) pattern.
		int halfW = getFrameWidth(172) / 2;
		int halfH = spriteHeight(172) / 2;
		for (int i = (x + 8 - halfW + 1) / 32; i <= (x + w - 1 + 8) / 32; i++)
			for (int j = (y + 14 - halfH + 1) / 16; j <= (y + h - 1 + 14) / 16; j++)
			{
				drawImage(g, 172 + (currentState == MODE_GAME || currentState == MODE_TEST ? tileVariants[i][j * 2] : (i + j) % 4), 2 * (-8 + 32 * i), 2 * (-14 + 16 * j - t), 20);
			}
		for (int i = (x - 8 - halfW + 1) / 32; i <= (x + w - 1 - 8) / 32; i++)
			for (int j = (y - patternOffset - halfH + 1) / 16; j <= (y + h - 1 - patternOffset) / 16; j++)
			{
				drawImage(g, 172 + (currentState == MODE_GAME || currentState == MODE_TEST ? tileVariants[i][j * 2 + 1] : (i + 4 - j % 4) % 4), 2 * (8 + 32 * i), 2 * (patternOffset + 16 * j - t), 20);
			}
	}

	/**
	 * Sizes the variant table to cover every column and row that drawTiles can index for the
	 * current level size. Example: levelWidth 120 gives 2*((127/32)+1) = 8 columns.
	 */
	public static final void allocTiles()
	{
		int w = 2 * ((levelWidth - 1 + 8) / 32 + 1);
		int h = 2 * ((levelHeight - 1 + 14) / 8 + 1);
		tileVariants = new int[w][];
		for (int i = 0; i < w; i++)
		{
			tileVariants[i] = new int[h];
			for (int j = 0; j < h; j++)
				tileVariants[i][j] = randomInt(4);
		}
	}

	/**
	 * Opens the level file and reads a byte levelType and shorts for width, height and the first
	 * spawn y. On failure the level stays 0 by 0. bufferTop at the bottom, with the camera showing
	 * the bottom screen, lets scrollBuffer fill the first view.
	 */
	public static final void loadLevel()
	{
		levelWidth = 0;
		levelHeight = 0;
		minY = 0;
		try
		{
			levelStream = new DataInputStream(new ByteArrayInputStream(
					Application.readPackedResource("level" + GameScreen.level + ".bin")));
			levelType = levelStream.readByte();
			levelWidth = levelStream.readShort();
			levelHeight = levelStream.readShort();
			allocTiles();
			bufferTop = levelHeight;
			camY = levelHeight - dialogY;
			nextSpawnY = levelStream.readShort();
		}
		catch (Exception e)
		{
		}
		scrollBuffer();
		player = new Sprite();
		player.init(0, 0, 1);
		// Max hp is full when the level is not 0 and save byte 9 is set; otherwise it is the base
		// value. The player starts at that max.
		if (GameScreen.level != 0 && saveData[9] != 0)
		{
			Sprite.maxHp[2] = Config.healthFull;
			Sprite.maxHp[1] = Config.healthFull;
			Sprite.maxHp[4] = Config.healthFull;
			Sprite.maxHp[3] = Config.healthFull;
		}
		else
		{
			Sprite.maxHp[2] = Config.healthBase;
			Sprite.maxHp[1] = Config.healthBase;
			Sprite.maxHp[4] = Config.healthBase;
			Sprite.maxHp[3] = Config.healthBase;
		}
		player.health = Sprite.maxHp[2];
		// Past level 0 the bonus and both ammo counts come from the save.
		if (GameScreen.level != 0)
		{
			bonus = readInt(1264 + 3 * GameScreen.level);
			player.ammo[1] = saveData[7];
			player.ammo[2] = saveData[8];
		}
		player.posX = (levelWidth - player.width) / 2;
		player.animState = 1;
		// The player starts centred on the bottom edge, marked dead and not in any layer. The SMS
		// revive path is the one shown that adds it to layer 4.
		player.posY = levelHeight;
		player.dead = true;
		{
			Sprite s = new Sprite();
			s.initProjectile(player.posX + player.width / 2, levelHeight, screenHeight, 42);
			s.animId = 33;
			addSprite(s, 2);
		}
	}

	/**
	 * Adds an arena enemy when layer 4 holds fewer than the cap. The count starts at -1, so one
	 * entry is not counted. The cap is 2 + score/2000; for score 4500 that is 4.
	 */
	private void spawnEnemy()
	{
		int c = -1;
		for (int i = 0; spriteLayers[4] != null && i < spriteLayers[4].length; i++)
			if (spriteLayers[4][i] != null)
				c++;
		if (c < 2 + score / 2000)
		{
			Sprite s = new Sprite();
			// One call in ten gives type 6; the rest give type 5.
			s.init(0, 0, randomInt(10) == 0 ? 6 : 5);
			int dx = player.posX + player.width / 2 - levelWidth / 2;
			int dy = player.posY - player.depth / 2 - levelHeight / 2;
			int x, y;
			// enter from the edge farthest from the player
			if (randomInt(2) == 0)
			{
				x = 0 + randomInt(levelWidth - s.width);
				if (dy > 0)
					y = 25 + s.depth;
				else
					y = levelHeight;
			}
			else
			{
				y = 25 + s.depth + randomInt(levelHeight - s.depth - 25);
				if (dx > 0)
					x = 0;
				else
					x = levelWidth;
			}
			// spawnLeft drops only when moveTo accepts the spot; otherwise nothing spawns and a
			// later tick tries again.
			if (s.moveTo(x, y, s.width, s.depth, false))
			{
				spawnLeft--;
				addSprite(s, 4);
			}
		}
	}

	private void paintLoading(Graphics g)
	{
		g.setColor(0x5E0000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFF00);
		String[] s = loadingText;
		for (int i = 0; i < s.length; i++)
			g.drawString(s[i], screenWidth / 2, (screenHeight - 2 - lineHeight - s.length * (lineHeight + 1)) / 2 + i * lineHeight, 17);
		g.fillRect(0, screenHeight - 2 - lineHeight, screenWidth, 1);
		g.setColor(0xFF0000);
		g.drawString(getText(0), screenWidth / 2, screenHeight - 1, 33);
	}

	/**
	 * While no menu is open it shows loading text until loaded, else the world. Menu, pop-up and
	 * SMS layers are then drawn over it in that order.
	 */
	public final void paint(Graphics g)
	{
		if (menuIndex == -1)
		{
			if (!loaded)
			{
				paintLoading(g);
				return;
			}
			paintWorld(g);
		}
		if (menuIndex != -1)
			paintMenu(g);
		paintPopup(g);
		paintSms(g);
	}

	/**
	 * Marks kind-2 type-16 sprites in layers 1 to 6 dead; the next tick's compaction removes them.
	 */
	public static final void clearSpecialSprites()
	{
		for (int i = spriteLayers.length - 1; i >= 1; i--)
			for (int j = 0; spriteLayers[i] != null && spriteLayers[i].length > j
					&& spriteLayers[i][j] != null; j++)
				if (spriteLayers[i][j].kind == 2
						&& spriteLayers[i][j].typeId == 16)
					spriteLayers[i][j].dead = true;
	}

	/**
	 * Draws the scrolling SMS text under a header image; the header is painted last so lines
	 * scrolling under it are hidden.
	 */
	public final void paintSms(Graphics g)
	{
		if (state == SMS_IDLE)
			return;
		{
			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (smsSending)
			{
				g.setColor(0xFFFFFF);
				g.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d", screenWidth / 2, screenHeight / 2,
						17);
				return;
			}
			// o is the first message line that lies below the header, so lines hidden behind it
			// are not drawn.
			int o = Math.max(0, (Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2,
					0)
					+ spriteHeight(1) + 2 - (screenHeight - scrollOffset))
					/ (lineHeight + 1));
			int y = screenHeight + o * (lineHeight + 1) - scrollOffset;
			for (; y < screenHeight && o < messages.length; y += lineHeight + 1, o++)
			{
				// lines fade out towards the bottom edge
				if (y < screenHeight - 20)
					g.setColor(0xFFFFFF);
				else
					g.setColor(255 * (screenHeight - y) / 20, 255 * (screenHeight - y) / 20,
							255 * (screenHeight - y) / 20);
				g.drawString(messages[o], screenWidth / 2, y, 17);
			}
			{
				int y1 = Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2, 0) - 40;
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, y1 + spriteHeight(1) + 1);
				g.setColor(0xFF0000);
				g.fillRect(0, y1 + spriteHeight(1) + 1, screenWidth, 1);
				drawImage(g, 1, screenWidth / 2, y1 / 4, 17);
			}
		}
	}

	/**
	 * Advances one frame: loading wait, SMS flow, menu input, global commands, sprite updates,
	 * spawning, sorting, end checks, camera, then the end-of-level fade.
	 */
	public final void tick()
	{
		// While this flag is set the player's health is kept at least 100. The catch absorbs the
		// NullPointerException from before a player exists.
		if (Config.gameOver)
			try
			{
				if (player.health < 100)
					player.health = 100;
			}
			catch (Exception e)
			{
			}
		// skipTick lets vibration run through one more tick.
		if (!skipTick)
			stopVibrate();
		skipTick = false;
		if (!loaded)
		{
			if (tick > 30)
			{
				startLevel();
			}
			return;
		}
		// A confirm key (8) sends the revive request on a new Network thread. Back (-7) cancels:
		// the arena starts its closing fade, and file mode goes to state 100.
		if (state == SMS_MSG1 && prevState != SMS_MSG1)
		{
			System.out.println("substate1:" + messages[0]);
			if (key == 8)
			{
				setCommands(null, null);
				System.out.println("reborn hero start.");
				prevState = state;
				net.send("10000000", "YXBY15 " + Application.smsChannel + "APP_ID IF5");
				Thread t = new Thread(net);
				t.start();
			}
			if (key == -7)
			{
				prevState = SMS_IDLE;
				state = SMS_IDLE;
				if (mode == 1)
				{
					displayable.showNotify();
					fadeState = 0;
				}
				else
					nextState = 100;
			}
		}
		// The score upload needs no key; it is sent as soon as this state is entered.
		if (state == SMS_MSG2 && prevState != SMS_MSG2)
		{
			setCommands(null, null);
			System.out.println("substate2:uploadScore");
			prevState = state;
			net.send("10000000", "YXSC15 " + Application.smsChannel + "APP_ID "
					+ score);
			Thread t = new Thread(net);
			t.start();
		}
		if ((state == SMS_SHOP || state == SMS_SHOP + 1 || state == SMS_SHOP + 2)
				&& prevState != SMS_SHOP && prevState != SMS_SHOP + 1
				&& prevState != SMS_SHOP + 2)
		{
			System.out.println("substate344444444444444444444444444444444444444");
			if (key == 8)
			{
				setCommands(null, null);
				System.out.println("printOK");
				prevState = state;
				switch (state)
				{
					case SMS_SHOP:
						net.send("10000000", "YXBY15 " + Application.smsChannel + "APP_ID IF3");
						break;
					case SMS_SHOP + 1:
						net.send("10000000", "YXBY15 " + Application.smsChannel + "APP_ID IF3");
						break;
					case SMS_SHOP + 2:
						net.send("10000000", "YXBY15 " + Application.smsChannel + "APP_ID IF3");
						break;
				}
				Thread t = new Thread(net);
				t.start();
			}
			if (key == -7)
			{
				System.out.println("printBACK");
				prevState = SMS_IDLE;
				state = SMS_IDLE;
			}
		}
		// wait here until the SMS thread reports a result
		if (smsSending)
			while (true)
			{
				if (Network.poll())
				{
					System.out.println("okkkkkkkkkkkkkkkkkk");
					state = SMS_CONFIRM;
					setCommands(leftCmd, mapLeftCmd);
				}
				else if (Network.failed)
				{
					System.out.println("onnnnnnnnnnnnnnnnnnn");
					state = SMS_FAILED;
					messages = GameScreen.wrapText("\u77ed\u4fe1\u672a\u53d1\u9001");
					setCommands(null, rightCmd);
				}
				else
				{
					((Canvas) displayable).repaint();
					((Canvas) displayable).serviceRepaints();
					try
					{
						Thread.sleep(10);
						continue;
					}
					catch (Exception e)
					{
						continue;
					}
				}
				smsSending = !smsSending;
				break;
			}
		// Grants follow prevState: a revive restores 30 health and puts the player back in layer
		// 4, shop 107 sets max hp to full and heals, and 108 and 109 select weapons 1 and 2 with 8
		// and 4 more shots.
		if (state == SMS_CONFIRM)
		{
			System.out.println("substate: send sms ok");
			switch (prevState)
			{

				case SMS_MSG1:
					clearSpecialSprites();
					player.health = 30;
					player.dead = false;
					player.animState = 1;
					hudDirty = true;
					fadeState = -1;

					Sprite.player = player;
					addSprite(player, 4);
					System.out.println("reborn hero ok:" + player.health + "REmoveie:"
							+ player.dead);
					break;
				case SMS_MSG2:
					nextState = 100;
					break;
				case SMS_SHOP:
					Sprite.maxHp[2] = Config.healthFull;
					Sprite.maxHp[1] = Config.healthFull;
					Sprite.maxHp[4] =
							Config.healthFull;
					Sprite.maxHp[3] =
							Config.healthFull;
					player.health = Sprite.maxHp[2];
					hudDirty = true;
					break;
				case SMS_SHOP + 1:
					player.weaponIndex = 1;
					player.ammo[1] += 8;
					ammoDirty = true;
					break;
				case SMS_SHOP + 2:
					player.weaponIndex = 2;
					player.ammo[2] += 4;
					ammoDirty = true;
					break;
			}
			state = SMS_IDLE;
			prevState = SMS_IDLE;
		}
		// Waits for key 8. A failed revive continues the death fade, a failed upload goes to state
		// 11, and a failed purchase clears Network.failed and returns to play when the root menu
		// is current.
		if (state == SMS_FAILED)
		{
			setCommands(null, rightCmd);
			System.out.println("substate5:send  sms fail");
			switch (prevState)
			{
				case SMS_MSG1:
					if (key == 8)
					{
						displayable.showNotify();
						fadeState = 0;
						prevState = SMS_IDLE;
						state = SMS_IDLE;
					}
					break;
				case SMS_MSG2:
					if (key == 8)
					{
						nextState = 11;
						prevState = SMS_IDLE;
						state = SMS_IDLE;
					}
					break;
				case SMS_SHOP:
				case SMS_SHOP + 1:
				case SMS_SHOP + 2:
					if (key == 8)
					{
						System.out.println("buy failed");
						prevState = SMS_IDLE;
						state = SMS_IDLE;
						Network.failed = false;
						if (menuItems == menuRoot)
						{
							menuIndex = -1;
							setCommands(downCommand, weaponCommand);
						}
					}
					break;
			}
		}

		// Any SMS screen pauses gameplay. The text scrolls by 2 px per tick and restarts once its
		// last line is above the header's bottom edge.
		if (state != SMS_IDLE)
		{
			System.out.println("substate6:" + messages[0]);
			if (state == SMS_FAILED)
			{
				scrollOffset = 30;
				return;
			}
			scrollOffset += 2;
			int w = screenHeight - spriteHeight(2) - spriteHeight(1);
			int y1 = Math.max(w / 2, 0);
			if (screenHeight + messages.length * (lineHeight + 1) - scrollOffset < y1 + spriteHeight(1) + 2){
				scrollOffset = 0;
			}
			return;

		}
		else if (menuIndex >= 0)
		{
			// set when the key leaves the current submenu (or closes the root menu)
			boolean closeMenu = false;
			// Command codes: -7 is back, 1 up, 6 down and 8 select. Up and down wrap, so pressing
			// up on row 0 of a three-row page selects row 2.
			switch (Sprite.pendingCommand)
			{
				case -7:
					closeMenu = true;
					break;
				case 1:
					if (menuSelect > 0)
						menuSelect--;
					else
						menuSelect = menuItems[menuIndex].length - 1;
					break;
				case 6:
					if (menuSelect < menuItems[menuIndex].length - 1)
						menuSelect++;
					else
						menuSelect = 0;
					break;
				case 8:
					if (menuItems[menuIndex][menuSelect][1] < 0)
					{
						// Submenu 1 opens on the entry stored in saveData[6].
						menuIndex = -menuItems[menuIndex][menuSelect][1];
						if (menuIndex == 1)
							menuSelect = saveData[6];
						else
							menuSelect = 0;
					}
					else
					{
						// Actions 1 and 2 set save byte 5, which command 35 also toggles, and
						// actions 3 and 4 set save byte 6. Each is saved at once. Actions 107 to
						// 109 open a shop SMS screen.
						if (menuItems[menuIndex][menuSelect][1] > 0)
						{
							switch (menuItems[menuIndex][menuSelect][1])
							{
								case 1:
									saveData[5] = 0;
									saveGame();
									break;
								case 2:
									saveData[5] = 1;
									saveGame();
									break;
								case 3:
									saveData[6] = 0;
									saveGame();
									break;
								case 4:
									saveData[6] = 1;
									saveGame();
									break;
								case 5:
									nextState = 100;
									break;
								case 6:
									nextState = currentState;
									break;
								case 107:
									state = SMS_SHOP;
									setCommands(leftCmd, mapRightCmd);
									messages = GameScreen.wrapText("\u4f60\u60f3\u8981\u8fc7\u5173\uff0c\u53ef\u751f\u547d\u503c\u53c8\u4e0d\u8db3\u600e\u4e48\u529e\uff1f\u60a8\u53ef\u4ee5\u4f7f\u7528\u5e78\u8fd0\u7b26\u3002\u5b83\u80fd\u8ba9\u4f60\u62e5\u6709\u66f4\u591a\u7684\u751f\u547d\u503c\u4e0a\u9650\u30021.5\u5143\u3002");
									break;
								case 108:
									state = SMS_SHOP + 1;
									messages = GameScreen.wrapText("\u60f3\u6709\u66f4\u5f3a\u7684\u653b\u51fb\u80fd\u529b\u5417\uff1f\u7206\u88c2\u5f13\u53ef\u4ee5\u4f7f\u60a8\u75db\u5feb\u6dcb\u6f13\u7684\u6b7c\u706d\u654c\u4eba\u3002\u63a8\u8350\u60a8\u4f7f\u7528\uff01\u88c5\u5907\u4e00\u652f\u7206\u88c2\u5f13\u53ef\u83b7\u5f978\u53d1\u70ae\u5f39\u30021.5\u5143\u3002");
									setCommands(leftCmd, mapRightCmd);
									break;
								case 109:
									state = SMS_SHOP + 2;
									messages = GameScreen.wrapText("\u5a01\u529b\u5de8\u5927\u7684\u706b\u7bad\u70ae\u9686\u91cd\u767b\u573a\uff0c\u5b83\u53ef\u4ee5\u8ba9\u4f60\u5728\u7728\u773c\u95f4\u4e0d\u8d39\u5439\u7070\u4e4b\u529b\u5c31\u628a\u654c\u4eba\u6d88\u706d\u5e72\u51c0\u3002\u88c5\u5907\u4e00\u652f\u706b\u7bad\u70ae\u53ef\u83b7\u5f974\u53d1\u70ae\u5f39\u30021.5\u5143\u3002");
									setCommands(leftCmd, mapRightCmd);
									break;
							}
						}
						closeMenu = true;
					}
					break;
			}
			// Only the root menu closes this way. From page 0 play resumes; from a submenu it
			// returns to page 0 with the opening row selected. menuSub stays open until an action
			// changes nextState.
			if (closeMenu && menuItems == menuRoot)
				if (menuIndex == 0)
				{
					menuIndex = -1;
					setCommands(downCommand, weaponCommand);
				}
				else
				{
					menuSelect = menuIndex;
					menuIndex = 0;
				}
			Sprite.pendingCommand = 0;
			return;
		}
		// Back during play opens the root menu.
		if (Sprite.pendingCommand == -7)
		{
			messageTimer = -1;
			message = null;
			menuItems = menuRoot;
			menuIndex = 0;
			menuSelect = 0;
			Sprite.pendingCommand = 0;
			setCommands(leftCmd, mapLeftCmd);
			return;
		}
		// An open pop-up freezes play until onKey dismisses it.
		if (popupLines != null)
			return;
		// Toggles save byte 5, stopping music when it becomes 1, and shows a confirming message
		// for messageTimer.
		if (fadeState < 0 && Sprite.pendingCommand == 35)
		{
			if (saveData[5] == 0)
			{
				saveData[5] = 1;
				stopMusic();
				message = getText(11);
			}
			else
			{
				saveData[5] = 0;
				message = getText(10);
			}
			saveGame();
			messageTimer = 0;
			Sprite.pendingCommand = 0;
		}
		if (paused)
			return;
		if (fadeState < 0)
			ticks++;
		Sprite.comboWindow++;
		// Every sprite in layers 1 to 6 runs updateAlt before any runs update; layer 0 is not
		// updated.
		for (int i = spriteLayers.length - 1; i >= 1; i--)
			for (int j = 0; spriteLayers[i] != null && spriteLayers[i].length > j
					&& spriteLayers[i][j] != null; j++)
				spriteLayers[i][j].updateAlt();
		for (int i = spriteLayers.length - 1; i >= 1; i--)
			for (int j = 0; spriteLayers[i] != null && spriteLayers[i].length > j
					&& spriteLayers[i][j] != null; j++)
				spriteLayers[i][j].update();
		// Removes dead sprites and slides later ones down, keeping order and the packed layout.
		for (int i = spriteLayers.length - 1; i >= 1; i--)
		{
			int sh = 0;
			for (int j = 0; spriteLayers[i] != null && spriteLayers[i].length > j
					&& spriteLayers[i][j] != null; j++)
				if (spriteLayers[i][j].dead)
				{
					sh++;
					spriteLayers[i][j] = null;
				}
				else if (sh > 0)
				{
					spriteLayers[i][j - sh] = spriteLayers[i][j];
					spriteLayers[i][j] = null;
				}
		}
		if (mode == 1)
		{
			if (spawnCooldown > 0)
				spawnCooldown--;
			else
			{
				// When a wave is used up, the next one has 5 times its number of enemies (wave 2
				// gives 10) and waits 100 ticks. Objects 10 to 12 are each placed with up to four
				// moveTo tries and dropped if all fail.
				if (spawnLeft <= 0)
				{
					Sprite s;
					wave++;
					spawnLeft = wave * 5;
					spawnCooldown = 100;
					for (int i = 10; i <= 12; i++)
					{
						s = new Sprite();
						s.initObject(0, 0, i);
						s.posX = randomInt(levelWidth - s.width);
						s.posY = 25 + s.depth + randomInt(levelHeight - 25 - s.depth);
						int j = 4 - 1;
						for (; j >= 0 && !s.moveTo(s.posX, s.posY, s.width, s.depth, false); j--)
						{
							s.posX = randomInt(levelWidth - s.width);
							s.posY = 25 + s.depth + randomInt(levelHeight - 25 - s.depth);
						}
						if (j >= 0)
						{
							addSprite(s, 1);
						}
					}
				}
				else
					spawnEnemy();
			}
		}
		// keep the upper layers sorted by y
		for (int i = spriteLayers.length - 1; i >= 0; i--)
		{
			// Only layers 4 to 6 are re-sorted by posY. After a swap the scan steps back one, so a
			// sprite that moved up bubbles to its place; this is an insertion sort.
			if (spriteLayers[i] != null && i >= 4)
			{
				int init = 1;
				int j = init;
				while (j < spriteLayers[i].length
						&& spriteLayers[i][j] != null)
				{
					if (spriteLayers[i][j].posY < spriteLayers[i][j - 1].posY)
					{
						Sprite s = spriteLayers[i][j];
						spriteLayers[i][j] = spriteLayers[i][j - 1];
						spriteLayers[i][j - 1] = s;
						if (j > init)
							j--;
						continue;
					}
					j++;
				}
			}
		}
		if (mode == 0)
		{
			// In file mode, a live player reaching within 40 px of the top starts the closing fade
			// with the level counted as finished.
			if (player.posY - player.depth < 40 && player.health > 0 && fadeState < 0)
			{
				fadeState = 0;
				gameOverFlag = true;
			}
		}
		if (fadeState == 0)
		{
			setCommands(null, null);
		}
		if (messageTimer >= 0)
		{
			messageTimer++;
			// Messages last 50 ticks, but any message shown when the fade starts is kept.
			if (messageTimer >= 50 && fadeState < 0)
			{
				messageTimer = -1;
				message = null;
			}
		}
		if (player != null)
		{
			// The last shake is removed before following, so the offset never accumulates.
			camX -= shakeX;
			camY -= shakeY;
			shakeX = 0;
			shakeY = 0;
			if (levelWidth < screenWidth / 2)
				camX = -(screenWidth / 2 - levelWidth);
			else
			{
				// Horizontal follow moves 3 px per tick and ignores gaps of 3 px or less. Vertical
				// follow halves the distance to player.posY - dialogY: camY 500 with target 476
				// becomes 488.
				int j = player.posX + player.width / 2 - screenWidth / 4;
				if (camX < j - 3)
					camX += 3;
				else if (camX > j + 3)
					camX -= 3;
			}
			int tar = player.posY;
			camY += (tar - dialogY - camY) / 2;
			if (camX + screenWidth / 2 > levelWidth)
				camX = levelWidth - screenWidth / 2;
			if (camX < 0)
				camX = 0;
			if (camY + dialogY > levelHeight)
				camY = levelHeight - dialogY;
			if (camY < minY)
				camY = minY;
			// Shake is added after clamping, so the view can lie up to 3 px past the bounds.
			if (shakeTicks > 0)
			{
				shakeX = randomInt(7) - 3;
				shakeY = randomInt(7) - 3;
				camX += shakeX;
				camY += shakeY;
				shakeTicks--;
			}
			if (camY < bufferTop)
				scrollBuffer();
		}
		if (comboTimer > 0)
			comboTimer--;
		// Arena runs count as finished when they scored. Finished and arena runs move to state 14,
		// while a failed file-mode level opens menuSub.
		if (fadeState > 50)
		{
			if (mode == 1)
				gameOverFlag = score > 0;
			if (gameOverFlag || mode == 1)
			{
				nextState = 14;
				return;
			}
			if (menuIndex < 0)
			{
				menuItems = menuSub;
				menuIndex = 0;
				menuSelect = 0;
				Sprite.pendingCommand = 0;
				setCommands(null, mapLeftCmd);
				return;
			}
		}
		else if (fadeState >= 0)
			fadeState++;
	}

	/**
	 * Also restarts the 10-tick combo window.
	 */
	public static final void addScore(int delta)
	{
		score += delta;
		comboTimer = 10;
	}

	/**
	 * Shows bonus text id `level` at most once per level run and twice per save, for ids 19 to 29,
	 * which index usedFlags from 0. Example: 28 uses usedFlags[9] and save byte 1489.
	 */
	public static final void unlockBonus(int level)
	{
		if (usedFlags[level - 19] || currentState != MODE_GAME
				|| !(Config.adjusted || (GameScreen.level >= saveData[1261] && saveData[2] <= 0)))
			return;
		if (saveData[1480 + level - 19] < 2)
		{
			saveData[1480 + level - 19]++;
			saveGame();
			usedFlags[level - 19] = true;
			popupLines = GameScreen.wrapText(getText(level));
			Sprite.pendingCommand = 0;
			setCommands(null, rightCmd);
		}
	}

	/**
	 * Ignores keys while loading, or while fading with no menu. A pop-up swallows keys until 8 or
	 * 48 closes it.
	 */
	public final void onKey(int keyState)
	{
		if (!loaded)
			return;
		if (fadeState >= 0 && menuIndex < 0)
			return;
		if (popupLines == null)
		{
			player.onKeyPressed(keyState);
		}
		else if (GameScreen2.key == 8
				|| GameScreen2.key == 48)
		{
			popupLines = null;
			setCommands(downCommand, weaponCommand);
			GameScreen2.key = 0;

		}
	}

	public final void onRelease()
	{
		if (!loaded)
			return;
		player.onKeyReleased();
	}
}
