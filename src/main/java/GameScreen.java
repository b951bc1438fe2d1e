/*
 * Runs every screen outside actual play: the splash and logo screens, sound and continue prompts,
 * main menu, help and credits text, level map with mission briefing, shop, score tables, name
 * entry, the end-of-level tally and two SMS prompts. All of them form one state machine keyed on
 * the inherited currentState. update runs once when a state is entered, and tick and paint then
 * run its logic and drawing each frame. Handlers ask for a new state by writing nextState, and
 * most act only while nextState is negative. Progress, options, purchases, score tables and names
 * sit at fixed offsets in the shared saveData bytes, and saveGame stores them. Screens pass data
 * to each other through statics such as level, playerName and unlockRequired, and through
 * GameScreen2's score, mode and typeCounts.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the CommandListener for the name-entry Form, so Form commands come back through
 * commandAction below.
 */
public final class GameScreen extends GameUtils implements CommandListener {
	/**
	 * Logo picture that loadTitleImage or loadEndImage loads; the logo painters centre it on a
	 * fixed 240 by 320 area.
	 */
	public static Image image;

	/**
	 * Result of the score-upload SMS in state 103: -1 is idle, 111 means Network.poll reported
	 * success, and 112 means Network.failed was seen.
	 */
	public static int smsState;
	/**
	 * Same three values as smsState, used for the level-unlock SMS in state 104.
	 */
	public static int paymentState;
	
	/**
	 * Menu levels read from menu.bin, indexed [level][item][field]. Field 0 is a text id. Field 1
	 * is the link: 0 does nothing, a positive value is an action or state, -n opens level n, and
	 * below -20 it names an option list at level -link-20.
	 */
	private int[][][] menuTree;
	/**
	 * These are static and loadMainMenu does not reset them, so the menu reopens on the last level
	 * and item.
	 */
	private static int menuIndex = 0;
	private static int selectedItem = 0;
	private static int scrollOffset = 0;
	/**
	 * Tick of the last input or step, used to time menu animations and the two-tick key
	 * auto-repeat.
	 */
	private int enterTime;
	/**
	 * -1 when idle; otherwise the state to enter once the menu's 20-tick shake animation ends.
	 */
	private static int pendingAction;
	
	private String[] textLines;
	private String title;
	/**
	 * Its meaning depends on the screen: a line index for text pages, shop and map briefing; a
	 * pixel offset for credits and SMS screens; the table number on the rankings screen.
	 */
	private int scrollY;
	
	/**
	 * 0 shows the shop greeting, 1 browses items, 2 shows the exit text. The step only goes past 2
	 * on the key that leaves the shop.
	 */
	private int shopStep;
	/**
	 * Index 0..2 into the amounts and prices tables in updateShop and into the bought flags
	 * saveData[7..9].
	 */
	private int shopItem;

	/**
	 * Name stored in high-score tables; commandAction also writes it to save offset 10.
	 */
	public static String playerName;
	private TextField nameField;
	
	/**
	 * Current level, kept within 0..11 by the map and by level advancement.
	 */
	public static int level;
	/**
	 * Highest level the map lets the player pick.
	 */
	private static int maxLevel;
	/**
	 * Map slide animation: starts at plus or minus slideFrames and moves one step toward 0 each
	 * tick. The sign gives the direction, and input is ignored until it reaches 0.
	 */
	private static int mapSlide;
	/**
	 * Counts down from blinkFrames while the map is still; paintMap uses it to shrink the focus
	 * rectangle and blink the crosshair.
	 */
	private static int blinkCounter;
	private static int blinkFrames = 5;
	private static int slideFrames = 5;
	
	/**
	 * One row per level holding an x and y map position, read from map.bin.
	 */
	private static int[][] mapPositions;
	
	/**
	 * -1 while choosing a level on the map; 0 and up is the briefing line being shown.
	 */
	private static int missionStep;
	private static String mapLabel;
	/**
	 * Sprite id 6 or 7 chosen by the first character of a briefing line.
	 */
	private static int missionIcon;
	
	/**
	 * Sprites for the tally (state 12) and cutscene (state 14) screens. Their coordinates are half
	 * screen pixels, matching the half-size area passed to drawTiles.
	 */
	public static Sprite[] sprites;
	/**
	 * How many of each kind the tally has counted so far; slot 1 also serves the
	 * one-kind-at-a-time stages.
	 */
	public static int[] spriteCounts;
	/**
	 * In state 12 the tally stage. In state 14 the number of the cutscene being played.
	 */
	public static int gameOverStage;
	/**
	 * Set by updateGameOver when an odd level has just been finished for the first time; it sends
	 * the upload prompt on to the unlock prompt.
	 */
	static boolean unlockRequired;
	/**
	 * Vertical position kept clear below the tallest of sprites 119-123 and text; recomputed in
	 * paintTitle whenever the screen height changes.
	 */
	static int hintY;

	/**
	 * Prepares state 103. Clearing key and lastKey keeps the press that opened this screen from
	 * also confirming the send.
	 */
	private void showSharePrompt() {
		key = lastKey = 0;
		scrollY = 0;
		// Text is wrapped to the screen width here; updateSmsSend then scrolls it upward two
		// pixels per tick.
		textLines = wrapText("发送您的成绩，参加排名，即可赢得每月及季度年度玩家俱乐部大奖。积分上传1.5元。");
		smsState = -1;
		setCommands(missionLeftCmd, rightCmd);
	}

	/**
	 * Runs the set-up for the current state. tick and paint dispatch the per-frame logic
	 * and drawing for the same state numbers.
	 */
	public final void update() {
		loadMusic();
		// States this class sets but does not list here, such as 10 and 21, get no set-up from
		// this method.
		switch (currentState) {
			case 0:
				loadAdjustments();
				return;
			case 1:
			case 2:
				initCenteredText();
				return;
			case 102:
				loadEndImage();
				return;
			case 103:
				showSharePrompt();
				return;
			case 104:
				showUnlockPrompt();
				return;
			case 3:
				advanceIntro();
				return;
			case 101:
				loadTitleImage();
				return;
			case 100:
				loadMainMenu();
				return;
			case 4:
			case 6:
				initTextPage();
				return;
			case 5:
				initCredits();
				return;
			case 17:
				initShop();
				return;
			case 7:
			case 8:
				initRankings();
				return;
			case 14:
				initSprites();
				return;
			case 12:
				initGameOver();
				return;
			case 11:
				initMap();
				return;
			case 16:
			case 15:
				showNameEntryForm();
				return;
		}
	}

	/**
	 * Per-frame logic for the current state. A state missing from this switch has no logic in this
	 * class.
	 */
	public final void tick() {
		switch (currentState) {
			case 0:
				updateSplash();
				return;
			case 1:
			case 2:
				updateCenteredText();
				return;
			case 102:
				updateEndLogo();
				return;
			case 103:
				updateSmsSend();
				return;
			case 104:
				updateUnlockSms();
				return;
			case 3:
				updateIntro();
				return;
			case 101:
				updateLogo();
				return;
			case 100:
				updateMenu();
				return;
			case 4:
			case 6:
				updateTextPage();
				return;
			case 5:
				updateCredits();
				return;
			case 17:
				updateShop();
				return;
			case 7:
			case 8:
				updateRankings();
				return;
			case 11:
				updateMap();
				return;
			case 14:
				updateSprites();
				return;
			case 12:
				updateGameOver();
				return;
		}
	}

	/**
	 * Scrolls the prompt, waits for a send that is under way, and handles the confirm and back
	 * keys. After a failure the text is fixed at scroll 30 so the failure notice stays still.
	 */
	private void updateSmsSend() {
		if(smsState != 112)
			scrollY += 2;
		else {
			scrollY = 30;
		}
		// Same header height the painter uses: half the height left after sprites 1 and 2, never
		// below 0.
		int headerHeight = Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2, 0);
		int footerY = screenHeight + textLines.length * (lineHeight + 1) - scrollY;
		// Restarts the scroll once the last line's bottom has passed above the red header rule, so
		// the text loops.
		if (footerY < headerHeight + spriteHeight(1) + 2) {
			scrollY = 0;
		}
		if (nextState < 0) {
			if (GameScreen2.smsSending) {
				// Blocks this tick while the send thread runs, repainting every 10 ms so the
				// sending notice stays on screen. The loop ends only when Network.poll succeeds or
				// Network.failed is set.
				while(true) {
					if(Network.poll()) {
						smsState = 111;
						setCommands(leftCmd, rightCmd);
					} else{
						if(!Network.failed) {
							((Canvas)displayable).repaint();
							((Canvas)displayable).serviceRepaints();
							try
							{
								Thread.sleep(10);
							}
							catch(java.lang.Exception ex) { }
							continue;
						} else {
							key = lastKey = 0;
							smsState = 112;
							textLines = wrapText("短信未发送");
							setCommands(null, rightCmd);
						}
					}
					// The loop is only entered while smsSending is true, so this toggle clears it.
					GameScreen2.smsSending = !GameScreen2.smsSending;
					break;
				}
			}
			// On success, go to the unlock prompt if an unlock is owed, otherwise go to the map.
			if(smsState == 111) {
				smsState = -1;
				if(unlockRequired)
					nextState = 104;
				else
					nextState = 11;
			}
			if (key == 8) {
				// After a failure the confirm key only dismisses the notice and moves on. It also
				// clears Network.failed so the next attempt starts fresh.
				if(smsState == 112) {
					smsState = -1;
					if(key == 8) {
						if(unlockRequired) {
							nextState = 104;
						} else {
							nextState = 11;
						}
					}
					Network.failed = false;					
				} else {
					// Removing both commands stops further presses while the message is queued.
					// The score goes into the message body, and the send runs on its own thread so
					// this loop can keep polling.
					setCommands(null, null);
					GameScreen2.net.send("33000015", "YXSC15 "+Application.smsChannel+"003151 "+GameScreen2.score);
					Thread t = new Thread(GameScreen2.net);
					t.start();
				}
			}
			// Back skips the upload, but not while a send is pending or while the failure notice
			// is shown.
			if(key == -7 && !GameScreen2.smsSending && smsState != 112) {
				if(unlockRequired) {
					nextState = 104;
				} else {
					nextState = 11;
				}
			}
		}
	}

	/**
	 * Prepares state 104. It clears unlockRequired so the prompt is not asked for again, and saves
	 * this level's bonus and score before any payment.
	 */
	private void showUnlockPrompt() {
		scrollY = 0;
		textLines = wrapText("想玩更多的关卡吗？后面的关卡内容更精彩。关卡开启1.5元。");
		paymentState = -1;
		setCommands(leftCmd, mapRightCmd);
		unlockRequired = false;
		saveLevelScore(GameScreen2.score, level);
	}

	/**
	 * Same flow as updateSmsSend, but for the level-unlock message. It uses paymentState and
	 * returns to the menu instead of the map when declined or failed.
	 */
	private void updateUnlockSms() {
		if(paymentState != 112)
			scrollY += 2;
		else {
			scrollY = 30;
		}
		int headerHeight = Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2, 0);
		int footerY = screenHeight + textLines.length * (lineHeight + 1) - scrollY;
		if (footerY < headerHeight + spriteHeight(1) + 2) {
			scrollY = 0;
		}
		if (nextState < 0) {
			if (GameScreen2.smsSending) {
				while(true) {
					if(Network.poll()) {
						paymentState = 111;
						setCommands(leftCmd, rightCmd);
					} else{
						if(!Network.failed) {
							((Canvas)displayable).repaint();
							((Canvas)displayable).serviceRepaints();
							try
							{
								Thread.sleep(10);
							}
							catch(java.lang.Exception ex) { }
							continue;
						} else {
							key = lastKey = 0;
							paymentState = 112;
							textLines = wrapText("短信未发送");
							setCommands(null, rightCmd);
						}
					}
					GameScreen2.smsSending = !GameScreen2.smsSending;
					break;
				}
			}
			// Payment confirmed: raise the unlock mark for the current difficulty to at least
			// level + 1.
			if(paymentState == 111) {
				paymentState = -1;
				if (saveData[1261 + saveData[2]] <= level) {
					saveData[1261 + saveData[2]] = (byte) (level + 1);
				}
				// When the run ended with gameOverFlag set, also move to the next level (capped at
				// 11) and write the resume code. Example: level 3 on difficulty 1 gives 2 + 2 * (9
				// + 1) = 22, which updateCenteredText later decodes back to level 3, difficulty 1,
				// map state.
				if(GameScreen2.gameOverFlag) {
					level = Math.min(level + 1, 11);
					saveData[0] = (byte) (2 + 2 * (3 * level + saveData[2]));
					saveGame();
				}
				nextState = 11;
			}
			if (key == 8) {
				if(paymentState == 112) {
					paymentState = -1;
					if(key == 8) {
						nextState = 100;
					}
					Network.failed = false;					
				} else {
					setCommands(null, null);
					// The body is fixed here; unlike the upload message it carries no score.
					GameScreen2.net.send("33000015", "YXBY15 "+Application.smsChannel+"003151 IF2");
					Thread t = new Thread(GameScreen2.net);
					t.start();
				}
			}
			if(key == -7 && !GameScreen2.smsSending && smsState != 112) {
				nextState = 100;
			}
		}
	}

	/**
	 * Draws the unlock prompt: rising text that fades near the bottom edge, a black header area
	 * with sprite 1 that hides lines scrolled past it, and a red rule under the header.
	 */
	private void paintSmsText(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int offset;
		// While the send thread is running, only a centred notice is drawn.
		if(GameScreen2.smsSending) {
			g.setColor(16777215);
			g.drawString("短信发送中", screenWidth / 2, screenHeight / 2, 17);
			return;
		}
		int headerHeight = Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2, 0);
		// Skips lines whose top is still above the header's bottom edge and starts drawing at the
		// first line that can show.
		int firstVisibleLine = Math.max(0, (headerHeight + spriteHeight(1) + 2 - (screenHeight - scrollY)) / (lineHeight + 1));
		int currentLine = screenHeight + firstVisibleLine * (lineHeight + 1) - scrollY;
		int lineIndex = firstVisibleLine;
		while (currentLine < screenHeight && lineIndex < textLines.length) {
			if (currentLine < screenHeight - 20) {
				g.setColor(16777215);
			} else {
				g.setColor(255 * (screenHeight - currentLine) / 20, 255 * (screenHeight - currentLine) / 20, 255 * (screenHeight - currentLine) / 20);
			}
			g.drawString(textLines[lineIndex], screenWidth / 2, currentLine + 0, 17);
			
			currentLine += lineHeight + 1;
			lineIndex++;
		}
		offset = spriteHeight(2) + spriteHeight(1);
		offset = Math.max((screenHeight - offset) / 2, 0);
		// The header is painted over the text so lines scrolling upward vanish behind it.
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, offset + spriteHeight(1) + 1);
		g.setColor(16711680);
		g.fillRect(0, offset + spriteHeight(1) + 1, screenWidth, 1);
		drawImage(g, 1, screenWidth / 2, offset / 4, 17);
	}

	/**
	 * Draws the upload prompt for state 103, with the same layout as paintSmsText.
	 */
	private void paintSmsTextAlt(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int offset;
		if(GameScreen2.smsSending) {
			g.setColor(16777215);
			g.drawString("短信发送中", screenWidth / 2, screenHeight / 2, 17);
			return;
		}
		int headerHeight = Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2, 0);
		int firstVisibleLine = Math.max(0, (headerHeight + spriteHeight(1) + 2 - (screenHeight - scrollY)) / (lineHeight + 1));
		int currentLine = screenHeight + firstVisibleLine * (lineHeight + 1) - scrollY;
		int lineIndex = firstVisibleLine;
		while (currentLine < screenHeight && lineIndex < textLines.length) {
			if (currentLine < screenHeight - 20) {
				g.setColor(16777215);
			} else {
				g.setColor(255 * (screenHeight - currentLine) / 20, 255 * (screenHeight - currentLine) / 20, 255 * (screenHeight - currentLine) / 20);
			}
			g.drawString(textLines[lineIndex], screenWidth / 2, currentLine + 0, 17);
			
			currentLine += lineHeight + 1;
			lineIndex++;
		}
		offset = spriteHeight(2) + spriteHeight(1);
		offset = Math.max((screenHeight - offset) / 2, 0);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, offset + spriteHeight(1) + 1);
		g.setColor(16711680);
		g.fillRect(0, offset + spriteHeight(1) + 1, screenWidth, 1);
		drawImage(g, 1, screenWidth / 2, offset / 4, 17);
	}

	/**
	 * Per-frame drawing for the current state, printing the state number to System.out each frame.
	 * States 15 and 16 have no drawing here.
	 */
	public final void paint(Graphics g) {
		System.out.println("gameState : " + currentState);
		switch (currentState) {
			case 0:
				paintTitle(g);
				return;
			case 1:
			case 2:
				paintCenteredText(g);
				return;
			case 3:
				paintIntroScene(g);
				return;
			case 4:
			case 6:
				paintTextPage(g);
				return;
			case 5:
				paintCredits(g);
				return;
			case 7:
			case 8:
				paintRankings(g);
				return;
			case 11:
				paintMap(g);
				return;
			case 14:
				paintSprites(g);
				return;
			case 17:
				paintShop(g);
				return;
			case 12:
				paintGameOver(g);
				return;
			case 100:
				paintMenu(g);
				return;
			case 101:
				paintLogo(g);
				return;
			case 102:
				paintEndLogo(g);
				return;
			case 103:
				paintSmsTextAlt(g);
				return;
			case 104:
				paintSmsText(g);
				return;
		}
	}

	/**
	 * Prepares the title state 0. The ADJUSTMENTS file sets Config.adjusted, which opens every
	 * level and skips the menu pruning. Integer.valueOf throws if text entry 1 is not a number.
	 */
	private void loadAdjustments() {
		image = null;
		loadFile("ADJUSTMENTS_0.txt");
		Config.adjusted = Integer.valueOf(getText(1)).intValue() == 1;
		setCommands(startLeftCmd, startRightCmd);
	}

	private void paintTitle(Graphics g) {
		// Reserves lineHeight + 2 pixels at the bottom of the canvas and redoes the layout only
		// when the canvas height changes.
		if (((Displayable)displayable).getHeight() - (lineHeight + 2) != screenHeight) {
			screenHeight = ((Displayable)displayable).getHeight() - (lineHeight + 2);
			int h = spriteHeight(123);
			for (int i = 0; i <= 2; i++) {
				h = Math.max(h, spriteHeight(119 + i));
			}
			hintY = screenHeight - Math.max(lineHeight, h) - 2;
		}
		g.setColor(16777215);
		// The fill and the centred picture assume a 240 by 320 screen whatever the real size.
		g.fillRect(0, 0, 240, 320);
		drawImage(g, 0, 120, 160, 3);
	}

	/**
	 * Leaves the title after five ticks or on the confirm key, going to the continue screen.
	 */
	private void updateSplash() {
		if (tick > 5 || lastKey == 8) {
			nextState = 2;
		}
	}

	private void advanceIntro() {
		setCommands(startLeftCmd, startRightCmd);
	}

	/**
	 * Intro scene timed by tick. Every two ticks after tick 10 one more of ten sprite-3 figures
	 * appears. At the same times a sprite 4 drops in a ten-frame arc. Sprite 2 slides in from the
	 * right during the first ten ticks.
	 */
	private void paintIntroScene(Graphics g) {

		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; 10 + i * 2 < tick && i < 10; i++) {
			drawImage(g, 3, (1 + i) * screenWidth / 11, Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2, 0) + spriteHeight(1) + (10 - i) * screenHeight / 30 + i * 7 % 11 - 11, 3);
		}
		for (int i = 0; 10 + i * 2 < tick && i < 10; i++) {
			int j = tick - (10 + i * 2);
			if (j < 10) {
				drawImage(g, 4, (screenWidth - 58) * (10 - j) / 10, screenHeight - 8 + j * (j - 8 + i % 3), 40);
			}
		}
		drawImage(g, 1, screenWidth / 2, Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 4, 0), 17);
		if (10 <= tick) {
			drawImage(g, 2, screenWidth, screenHeight, 40);
		} else {
			// Before tick 10 sprite 2 is pushed right by a shrinking share of its width. Example:
			// at tick 4 it sits 6/10 of its width off the edge.
			drawImage(g, 2, screenWidth + getFrameWidth(2) * (10 - tick) / 10, screenHeight, 40);
		}
		// Sprite 5 flashes on even ticks from 10 to 30; updateIntro plays sound 0 on the same
		// ticks.
		if ((10 <= tick) && (30 >= tick) && ((tick - 10) % 2 == 0)) {
			drawImage(g, 5, screenWidth - 183, screenHeight - 139, 20);
		}
	}

	private void updateIntro() {
		if ((10 <= tick) && (30 >= tick) && ((tick - 10) % 2 == 0)) {
			playMusic(0);
		}
		// Back goes to state 10, while confirm or reaching tick 40 goes to the main menu.
		if (key == -7) {
			nextState = 10;
			return;
		}
		if ((key == 8) || (tick >= 40)) {
			nextState = 100;
		}
	}
	
	/**
	 * Builds the menu for state 100 and then, unless Config.adjusted is set, trims it by unlock
	 * progress. Any read or parse failure is swallowed, leaving whatever tree was built so far.
	 */
	private void loadMainMenu() {
		pendingAction = -1;
		loadText("menu.txt");
		try {
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(Application.readResource("menu.bin")));
			menuTree = null;
			// The first byte holds the top-level item count as a negative number.
			readMenuTree(is, -is.readByte());
			if (!Config.adjusted) {
				// With less than level 3 unlocked on the first difficulty, the first root item
				// takes over the link of the first entry in the level it opened, skipping that
				// level.
				if (saveData[1261] < 3) {
					menuTree[0][0][1] = menuTree[-menuTree[0][0][1]][0][1];
				} else if (saveData[1261] <= 11) {
					int level = -menuTree[0][0][1];
					int len = menuTree[level].length - 1;
					int[][] itemBuf = new int[len][];
					for (int i = 0; i < itemBuf.length; i++) {
						itemBuf[i] = menuTree[level][i];
					}
					menuTree[level] = itemBuf;					
				} else if (saveData[1262] <= 11) {
					int level = 2;
					int len = menuTree[level].length - 1;
					int[][] itemBuf = new int[len][];
					for (int i = 0; i < itemBuf.length; i++) {
						itemBuf[i] = menuTree[level][i];
					}
					menuTree[level] = itemBuf;
				}
			}
		} catch (Exception e) {
		}
		setCommands(leftCmd, mapLeftCmd);
	}
	
	// Negative link bytes open a submenu; below -20 they open an option list.
	private void readMenuTree(DataInputStream in, int count)
			throws Exception {
		// Reads count two-byte items and appends their list to menuTree before reading any child,
		// so a level's index is its position in read order.
		int[][] items = new int[count][];
		if (menuTree != null) {
			int[][][] oldTree = menuTree;
			menuTree = new int[oldTree.length + 1][][];
			for (int i = oldTree.length - 1; i >= 0; i--) {
				menuTree[i] = oldTree[i];
			}
		} else {
			menuTree = new int[1][][];
		}
		menuTree[(menuTree.length - 1)] = items;
		for (int i = 0; i < count; i++) {
			items[i] = new int[2];
			items[i][0] = in.readByte();
			byte value;
			// The stored link is taken before the recursive call grows the tree, so
			// -menuTree.length is exactly the index the child gets. Example: with 3 levels read,
			// byte -2 opens a 2-item level stored as link -3, and byte -23 opens a 3-item option
			// list stored as -23.
			items[i][1] = ((value = in.readByte()) < 0 ? value < -20 ? -20 - menuTree.length : -menuTree.length
					: value);
			if (value < 0)
				readMenuTree(in, value < -20 ? -value - 20 : -value);
		}
	}

	/**
	 * Draws the menu panel, header sprite, scroll arrows, highlight bar and items. While a delayed
	 * action is pending it shakes the whole view and rains sprites 137-140.
	 */
	private void paintMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int shakeX = 0;
		int shakeY = 0;
		if (pendingAction >= 0) {
			shakeX = randomInt(11) - 5;
			shakeY = randomInt(5);
			g.translate(shakeX, shakeY);
		}
		int menuTop = spriteHeight(1) + Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2, 0) + 1;
		// Moves the panel top down so the height below it is a whole number of rows of lineHeight
		// + 2.
		menuTop = menuTop + (screenHeight - menuTop - 1) % (lineHeight + 2);
		// Panel width is at least three quarters of the screen (or sprite 1's width) and grows to
		// fit the widest item. For an option list it fits the widest choice plus room for the two
		// arrows.
		int menuWidth = Math.max(3 * screenWidth / 4 - 4, getFrameWidth(1));
		for (int i = 0; i < menuTree[menuIndex].length; i++) {
			if (menuTree[menuIndex][i][1] < -20) {
				int optionIdx = -menuTree[menuIndex][i][1] - 20;
				for (int j = 0; j < menuTree[optionIdx].length; j++) {
					menuWidth = Math.max(menuWidth, font.stringWidth(getText(menuTree[optionIdx][j][0])) + 2 * (lineHeight - 1) / 2 + 4);
				}
			} else {
				menuWidth = Math.max(menuWidth, font.stringWidth(getText(menuTree[menuIndex][i][0])));
			}
		}
		menuWidth += 4;
		
		drawImage(g, 1, Math.min((screenWidth - getFrameWidth(1)) / 2, menuWidth - 1 - getFrameWidth(1)) / 6, Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2, 0) / 4, 20);
		
		g.setColor(16776960);
		g.fillRect(0, menuTop, screenWidth, 1);
		g.fillRect(menuWidth, 0, 1, screenHeight);
		menuTop++;
		g.setColor(6160384);
		g.fillRect(0, menuTop, menuWidth, screenHeight - menuTop);
		
		int maxVisible;
		// When every item fits, scrolling is reset. Otherwise the window follows the selection and
		// is clamped so it never runs past the last item.
		if ((maxVisible = (screenHeight - menuTop) / (lineHeight + 2)) >= menuTree[menuIndex].length) {
			scrollOffset = 0;
		} else {
			if (scrollOffset > selectedItem) {
				scrollOffset = selectedItem;
			} else if (scrollOffset + maxVisible - 1 < selectedItem) {
				scrollOffset = (selectedItem - (maxVisible - 1));
			}
			if (scrollOffset + maxVisible >= menuTree[menuIndex].length) {
				scrollOffset = (menuTree[menuIndex].length - maxVisible);
			}
			g.setColor(16777215);
			int arrowSize;
			// Arrow size comes from the header height and side margin, with 5 pixels as the
			// minimum.
			if ((arrowSize = Math.min((spriteHeight(1) - 3) / 2, ((screenWidth - getFrameWidth(1)) / 2 - 2) / 2)) < 5) {
				arrowSize = 5;
			}
			if (scrollOffset > 0) {
				drawUpArrow(g, 1, menuTop - 3 - 2 * arrowSize, 2 * arrowSize - 1, arrowSize);
			}
			if (scrollOffset + maxVisible < menuTree[menuIndex].length) {
				drawDownArrow(g, 1, menuTop - 2 - arrowSize, 2 * arrowSize - 1, arrowSize);
			}
		}
		
		g.setColor(13238272);
		g.fillRect(1, menuTop + (selectedItem - scrollOffset) * (lineHeight + 2), menuWidth - 2, lineHeight + 2);
		
		// Sprite 3 appears beside the selected text for three ticks after each move. For an option
		// list it follows the current choice's text.
		if (enterTime + 2 >= tick) {
			if (menuTree[menuIndex][selectedItem][1] < -20) {
				drawImage(g, 3, font.stringWidth(getText(menuTree[(-menuTree[menuIndex][selectedItem][1] - 20)][saveData[(-menuTree[menuIndex][selectedItem][1] - 20)]][0])) / 2 + menuWidth / 2 + 2, menuTop + (selectedItem - scrollOffset) * (lineHeight + 2) + (lineHeight + 2 - spriteHeight(3)) / 2 - 4, 20);
			} else {
				drawImage(g, 3, font.stringWidth(getText(menuTree[menuIndex][selectedItem][0])) + 4, menuTop + (selectedItem - scrollOffset) * (lineHeight + 2) + (lineHeight + 2 - spriteHeight(3)) / 2 - 4, 20);
			}
		}
		
		int introStart = enterTime + 30;
		// Replays the intro's falling sprites and flashes starting 30 ticks after the last input.
		if (enterTime <= tick + 30) {
			for (int j = 0; introStart + j * 2 < tick && j < 10; j++) {
				int k = tick - (introStart + j * 2);
				if (k < 10) {
					drawImage(g, 4, (screenWidth - 58) * (10 - k) / 10, screenHeight - 8 + k * (k - 8 + j % 3), 40);
				}
			}
			drawImage(g, 2, screenWidth, screenHeight, 40);
			if (introStart <= tick && introStart + 20 >= tick && (tick - introStart) % 2 == 0) {
				drawImage(g, 5, screenWidth - 183, screenHeight - 139, 20);
			}
		} else {
			drawImage(g, 2, screenWidth, screenHeight, 40);
		}
		
		for (int i = scrollOffset; i < Math.min(menuTree[menuIndex].length, scrollOffset + maxVisible); i++) {
			if (i != selectedItem) {
				g.setColor(16776960);
			} else {
				g.setColor(16777215);
			}
			menuTop++;
			// Option lists show their current choice, taken from saveData at the list's own index,
			// centred with arrows only where a neighbouring choice exists. Choice 2 is drawn in
			// green.
			if (menuTree[menuIndex][i][1] < -20) {
				int textHeight = lineHeight;
				int optionIdx = -menuTree[menuIndex][i][1] - 20;
				int optionValue = saveData[optionIdx];
				if (i == selectedItem) {
					if (optionValue > 0) {
						drawLeftArrow(g, (menuWidth - font.stringWidth(getText(menuTree[optionIdx][optionValue][0]))) / 2 - textHeight, menuTop, (textHeight + 1) / 2, textHeight);
					}
					if (optionValue < menuTree[optionIdx].length - 1) {
						drawRightArrow(g, menuWidth / 2 + font.stringWidth(getText(menuTree[optionIdx][optionValue][0])), menuTop, (textHeight + 1) / 2, textHeight);
					}
				}
				if (optionValue == 2) {
					g.setColor(65280);
				}
				g.drawString(getText(menuTree[optionIdx][optionValue][0]), menuWidth / 2, menuTop, 17);
			} else {
				g.drawString(getText(menuTree[menuIndex][i][0]), 2, menuTop, 20);
			}
			menuTop += lineHeight + 1;
		}
		
		if (pendingAction >= 0) {
			for (int i = 0; i < 4; i++) {
				if (enterTime + i <= tick) {
					for (int j = 0; j < 5; j++) {
						int x = tick - i - enterTime;
						drawImage(g, 137 + i, j * screenWidth / 5 + (x + j) % 5, ((x + j * (1 + x % 7)) % (10 + x % 5) * screenHeight / (10 + x % 5)), 17);
					}
				}
			}
			// Undoes the shake translation so later drawing is not offset.
			g.translate(-shakeX, -shakeY);
		}
	}

	/**
	 * Handles menu input. Actions 20 and 11 are delayed so the shake can play before the state
	 * changes.
	 */
	private void updateMenu() {
		int introStart;
		if ((introStart = enterTime + 30) <= tick) {
			if ((enterTime <= tick + 30) && (introStart <= tick) && (introStart + 20 >= tick) && ((tick - introStart) % 2 == 0)) {
				playMusic(0);
			}
		}
		
		// While an action is pending, input is ignored. Sound 5 plays, and after 20 ticks the
		// pending state is requested.
		if (pendingAction >= 0) {
			stopMusic();
			playMusic(5);
			if ((nextState < 0) && (enterTime + 20 < tick)) {
				nextState = pendingAction;
			}
			return;
		}
		if (key == 1) {
			// Adding the length before taking the remainder wraps the move. Example: with 4 items,
			// moving up from item 0 gives (0 + 3) % 4 = 3.
			selectedItem = (selectedItem + menuTree[menuIndex].length - 1) % menuTree[menuIndex].length;
			enterTime = tick;
		}
		if (key == 6) {
			selectedItem = (selectedItem + menuTree[menuIndex].length + 1) % menuTree[menuIndex].length;
			enterTime = tick;
		}
		// Confirm on a submenu link opens that level; on a positive link it runs the action.
		// Option lists are left to the block below.
		if ((key == 8) && (menuTree[menuIndex][selectedItem][1] >= -20)) {
			if (menuTree[menuIndex][selectedItem][1] < 0) {
				menuIndex = -menuTree[menuIndex][selectedItem][1];
				selectedItem = 0;
				enterTime = tick;
				return;
			}		
			int action;
			if ((action = menuTree[menuIndex][selectedItem][1]) != 0) {
				switch (action) {
					case 20:
					case 11:
						pendingAction = action;
						enterTime = tick;
						break;
					// Action 101 returns to the root level instead of changing state.
					case 101:
						menuIndex = 0;
						selectedItem = 0;
						enterTime = tick;
						break;
					default:
						nextState = action;
				}
			}
		}
		// Left, right and confirm change an option list's choice. Left and right stop at the ends,
		// while confirm wraps. Example: 3 choices at 2, confirm gives (2 + 3 + 1) % 3 = 0. Each
		// change is saved at once.
		if (((key == 5) || (key == 2) || (key == 8)) && (menuTree[menuIndex][selectedItem][1] < -20)) {
			int direction = -1;
			if ((key == 5) || (key == 8)) {
				direction = 1;
			}
			int optionIdx = -menuTree[menuIndex][selectedItem][1] - 20;
			if ((key == 8) || ((key == 5) && (saveData[optionIdx] + 1 < menuTree[optionIdx].length)) || ((key == 2) && (saveData[optionIdx] > 0))) {
				saveData[optionIdx] = (byte)((saveData[optionIdx] + menuTree[optionIdx].length + direction) % menuTree[optionIdx].length);
				saveGame();
				// List 2 is the difficulty, so changing it reloads level from that difficulty's
				// unlock mark.
				if (optionIdx == 2) {
					level = saveData[1261 + saveData[2]];
				}
			}
		}
		if (key == -7) {
			if (menuIndex > 0) {
				int i = 0;
				int j = 0;
				// Finds the parent by scanning every level for the item that links to the current
				// one, then reopens the parent on that item.
				while (menuTree[i][j][1] != -menuIndex) {
					j++;
					if (j >= menuTree[i].length) {
						i++;
						j = 0;
					}
				}
				menuIndex = i;
				selectedItem = j;
				enterTime = tick;
			} else if (currentState == 100) {
				menuIndex = -menuTree[0][(menuTree[0].length - 1)][1];
				selectedItem = 0;
				enterTime = tick;
			}
		}
	}

	/**
	 * Prepares help (6) or about (4) as a header title over scrollable wrapped lines.
	 */
	private void initTextPage() {
		switch (currentState) {
			case 6:
				loadText("instructions.txt");
				textLines = wrapText(getText(1));
				break;
			case 4:
				loadText("about.txt");
				textLines = wrapText(getText(1));
				break;
		}
		title = getText(0);
		scrollY = 0;
		enterTime = 0;
		setCommands(leftCmd, textOkCmd);
	}

	private void paintTextPage(Graphics g) {
		g.setColor(0);
		// Visible rows are whatever fits under the header. Leftover pixels are split above and
		// below to centre the block.
		int visibleLines = (screenHeight - 1 - Config.headerHeight) / (lineHeight + 1);
		int headerTop = (screenHeight - visibleLines * (lineHeight + 1) - Config.headerHeight - 1) / 2;
		g.fillRect(0, 0, screenWidth, headerTop + Config.headerHeight);
		g.fillRect(0, headerTop + visibleLines * (lineHeight + 1) + Config.headerHeight + 1, screenWidth, screenHeight - (headerTop + visibleLines * (lineHeight + 1) + Config.headerHeight + 1));
		g.setColor(16777215);
		int arrowSize = (Config.headerHeight - 1) / 2;
		if (scrollY > 0) {
			drawUpArrow(g, font.stringWidth(title) + 14, headerTop, 2 * arrowSize - 1, arrowSize);
		}
		if (scrollY + visibleLines < textLines.length) {
			drawDownArrow(g, font.stringWidth(title) + 14, headerTop + arrowSize + 1, 2 * arrowSize - 1, arrowSize);
		}
		drawText(g, title, 0, headerTop);
		int lineY = headerTop + Config.headerHeight;
		g.fillRect(0, lineY, screenWidth, visibleLines * (lineHeight + 1) + 1);
		g.setColor(0);
		lineY++;
		// Draws lines from scrollY until the window or the text runs out.
		for (int i = 0; (i < visibleLines) && (scrollY + i < textLines.length); i++) {
			g.drawString(textLines[(scrollY + i)], screenWidth / 2, lineY, 17);
			lineY += lineHeight + 1;
		}
	}

	private void updateTextPage() {
		if (nextState < 0) {
			// Auto-repeat: when no new press arrived but a key is still held, the held key acts
			// again every two ticks.
			if ((key == 0) && (lastKey != 0) && (enterTime + 2 <= tick)) {
				key = lastKey;
			}
			if (key == 1) {
				enterTime = tick;
				if (scrollY > 0) {
					scrollY -= 1;
				}
			}
			if (key == 6) {
				enterTime = tick;
				// Scrolling down stops once the last line is inside the window.
				if (scrollY + (screenHeight - 1 - Config.headerHeight) / (lineHeight + 1) < textLines.length) {
					scrollY += 1;
				}
			}
			if (key == -7) {
				switch (currentState) {
					case 6:
					case 4:
						nextState = 100;
						break;
				}
			}
		}
	}
	
	/**
	 * Splits text at newlines, then breaks over-wide segments at spaces so each line fits within
	 * screenWidth - 2 in the shared font. Each line has carriage returns turned into spaces and is
	 * trimmed. An empty string returns null because no line is ever added.
	 */
	public static final String[] wrapText(String text) {
		int i;
		String[] lines = null;
		Font lineFont = font;
		int j = screenWidth - 2;
		for (int k = 0; k < text.length(); k = i + 1) {
			if ((i = text.indexOf('\n', k)) < 0) {
				i = text.length() - 1;
			}
			// The scan moves m from space to space until the text up to m no longer fits or no
			// space is left. The break is then placed at the space before that point.
			if (lineFont.stringWidth(text.substring(k, i + 1)) > j) {
				int m = k;
				while ((lineFont.stringWidth(text.substring(k, m + 1)) <= j) && ((m = text.indexOf(' ', m + 1)) >= 0)) {
				}
				if (m < 0) {
					i = text.lastIndexOf(' ');
				} else {
					i = text.lastIndexOf(' ', m - 1);
				}
				// When no space gives a break past the line start, the line is cut character by
				// character just before it would reach the width.
				if (i <= k) {
					for (i = k + 1; lineFont.stringWidth(text.substring(k, i + 2)) < j; i++) {
					}
				}
			}
			// The array grows by one per line, copying the earlier entries.
			if (lines != null) {
				String[] oldLines = lines;
				lines = new String[lines.length + 1];
				for (int n = 0; n < oldLines.length; n++) {
					lines[n] = oldLines[n];
				}
			} else {
				lines = new String[1];
			}
			// A newline ending a segment is dropped; any other end character stays on the line.
			if (text.charAt(i) == '\n') {
				lines[(lines.length - 1)] = text.substring(k, i);
			} else {
				lines[(lines.length - 1)] = text.substring(k, i + 1);
			}
			lines[(lines.length - 1)] = lines[(lines.length - 1)].replace('\r', ' ').trim();
		}
		return lines;
	}

	/**
	 * Prepares the sound prompt (1) or continue prompt (2). Its title and text come from entries 0
	 * and 1 of the loaded file.
	 */
	private void initCenteredText() {
		switch (currentState) {
			case 1:
				loadText("sound_screen.txt");
				initSoundOptions();
				break;
			case 2:
				loadText("continue_screen.txt");
				break;
		}
		title = getText(0);
		textLines = wrapText(getText(1));
		scrollY = 0;
		enterTime = 0;
		setCommands(textRightCmd, textLeftCmd);
	}

	private void paintCenteredText(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int headerHeight = Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2, 0);
		drawImage(g, 1, screenWidth / 2, headerHeight / 4, 17);
		// Centres the text block vertically in the space under the header sprite.
		int textY = (screenHeight + headerHeight + spriteHeight(1) - textLines.length * (lineHeight + 1)) / 2;
		g.setColor(16777215);
		for (int i = 0; i < textLines.length; i++) {
			g.drawString(textLines[(scrollY + i)], screenWidth / 2, textY, 17);
			textY += lineHeight + 1;
		}
	}

	private void updateCenteredText() {
		if (nextState < 0) {
			if ((key == 0) && (lastKey != 0) && (enterTime + 2 <= tick)) {
				key = lastKey;
			}
			// On the sound prompt, confirm stores 0 in saveData[5] and back stores 1. Either way
			// the game goes to the continue prompt if a resume code exists, otherwise to the
			// intro.
			if (key == 8) {
				switch (currentState) {
					case 1:
						saveData[5] = 0;
						if (saveData[0] > 0) {
							nextState = 2;
						} else {
							nextState = 3;
						}
						break;
					case 2:
						// Decodes the resume code. Example: 22 gives (21 / 2) = 10, so difficulty
						// 10 % 3 = 1 and level 10 / 3 = 3. An even code resumes on the map (11);
						// an odd one goes straight to state 21.
						saveData[2] = (byte)((saveData[0] - 1) / 2 % 3);
						level = (saveData[0] - 1) / 2 / 3;
						if (saveData[0] % 2 == 1) {
							nextState = 21;
						} else {
							nextState = 11;
						}
						break;
				}
			}
			if (key == -7) {
				switch (currentState) {
					case 1:
						saveData[5] = 1;
						if (saveData[0] > 0) {
							nextState = 2;
						} else {
							nextState = 3;
						}
						break;
					case 2:
						// Declining to continue starts from the intro.
						nextState = 3;
						break;
				}
			}
		}
	}
	
	/**
	 * Prepares the shop. It clears all three bought flags and copies the previous level's bonus
	 * from 1372 + 3 * (level - 1) into this level's budget slot 1264 + 3 * level. updateMap only
	 * opens the shop for levels above 0, so level - 1 never goes negative.
	 */
	private void initShop() {
		shopStep = 0;
		shopItem = 0;
		loadText("enter_shop.txt");
		title = getText(0);
		textLines = wrapText(getText(1 + level % (labels.length - 1)));
		scrollY = 0;
		enterTime = 0;
		for (int i = 0; i < 3; i++) {
			saveData[(7 + i)] = 0;
		}
		int currentScore = readInt(1372 + 3 * (level - 1));
		setInt(currentScore, (1264 + 3 * level));
		// With no budget the shop is skipped straight to state 21.
		if (currentScore == 0) {
			transitionStep = 5;
			nextState = 21;
		} else {
			setCommands(leftCmd, startRightCmd);
		}
	}

	private void paintShop(Graphics g) {
		g.setColor(0);
		// The top margin leaves room for the item sprites 120-121 above the title and for the shop
		// keeper sprite 8 at twice its height.
		int offset = 2 + Config.headerHeight + Math.max(spriteHeight(120), spriteHeight(121));
		offset = Math.max(offset, 2 * spriteHeight(8));
		int visibleLines = (screenHeight - 1 - offset) / (lineHeight + 1);
		int y = offset - Config.headerHeight + (screenHeight - visibleLines * (lineHeight + 1) - offset - 1) / 2;
		g.fillRect(0, 0, screenWidth, y + Config.headerHeight);
		g.fillRect(0, y + visibleLines * (lineHeight + 1) + Config.headerHeight + 1, screenWidth, screenHeight - (y + visibleLines * (lineHeight + 1) + Config.headerHeight + 1));
		g.setColor(16777215);
		int width;
		int j, k;
		if (shopStep == 1) {
			width = Math.max(spriteHeight(120), spriteHeight(121));
			offset = Math.max(getFrameWidth(120), getFrameWidth(121));
			j = 0;
			// Counts items not yet bought; the browse arrows show only when there is more than one
			// to switch between.
			for (int i = 0; i < 3; i++) {
				if (saveData[(7 + i)] != 0) {
					continue;
				}
				j++;
			}
			if (j > 1) {
				drawLeftArrow(g, 1, y - width - 1, (width + 1) / 2, width);
				drawRightArrow(g, 3 + width / 2 + 2 + offset, y - width - 1, (width + 1) / 2, width);
			}
			drawImage(g, 120 + shopItem, 3 + width / 2 + offset / 2, y - 1, 33);
		}
		drawImage(g, 8, screenWidth, y + Config.headerHeight, 40);
		
		width = (Config.headerHeight - 1) / 2;
		if (scrollY > 0) {
			drawUpArrow(g, font.stringWidth(title) + 14, y, 2 * width - 1, width);
		}
		if (scrollY + visibleLines < textLines.length) {
			drawDownArrow(g, font.stringWidth(title) + 14, y + width + 1, 2 * width - 1, width);
		}
		drawText(g, title, 0, y);
		
		y += Config.headerHeight;
		g.fillRect(0, y, screenWidth, visibleLines * (lineHeight + 1) + 1);
		g.setColor(0);
		y++;
		for (k = 0; (k < visibleLines) && (scrollY + k < textLines.length); k++) {
			g.drawString(textLines[(scrollY + k)], 1, y, 20);
			y += lineHeight + 1;
		}
	}

	/**
	 * Runs the shop. Items 0, 1 and 2 give 18, 4 and 1 units for 300, 800 and 500 points. The
	 * amount is written into saveData[7 + item] and the price comes off the budget.
	 */
	private void updateShop() {
		int currentScore = readInt(1264 + 3 * level);
		if (nextState >= 0) {
			return;
		}
		int[] amounts = { 18, 4, 1 };
		int[] prices = { 300, 800, 500 };
		if ((key == 0) && (lastKey != 0) && (enterTime + 2 <= tick)) {
			key = lastKey;
		}
		if (key == 1) {
			enterTime = tick;
			if (scrollY > 0) {
				scrollY -= 1;
			}
		}
		if (key == 6) {
			enterTime = tick;
			if (scrollY + (screenHeight - 1 - Config.headerHeight) / (lineHeight + 1) < textLines.length) {
				scrollY += 1;
			}
		}
		// Left and right step to the next unbought item, skipping any already bought. It always
		// finds one because shopStep leaves 1 once all three are bought.
		if (((key == 2) || (key == 5)) && (shopStep == 1)) {
			lastKey = 0;
			enterTime = tick;
			int i = 1;
			if (key == 2) {
				i = -1;
			}
			// skip items that were already bought
			shopItem = (shopItem + 3 + i) % 3;
			while (saveData[(7 + shopItem)] != 0) {
				shopItem = (shopItem + 3 + i) % 3;
			}
			String s = getText(shopItem);
			if (shopItem != 2) {
				// Item 2's description leaves out the amount line.
				s = s + '\n' + getText(3) + amounts[shopItem] + '\n';
			} else {
				s = s + '\n';
			}
			textLines = wrapText(s + getText(4) + prices[shopItem] + '\n' + getText(5) + currentScore);
			scrollY = 0;
			// The buy command appears only when the budget covers the price.
			if (currentScore >= prices[shopItem]) {
				setCommands(shopLeftCmd, mapRightCmd);
			} else {
				setCommands(shopLeftCmd, null);
			}
		}
		// Confirm moves from greeting to browsing. When browsing, it buys only if the budget
		// covers the price and otherwise stays on the item. From the exit text it leaves to state
		// 21.
		if (key == 8) {
			lastKey = 0;
			shopStep += 1;
			if (shopStep == 1) {
				loadText("shop.txt");
				String s = getText(shopItem);
				if (shopItem != 2) {
					s = s + '\n' + getText(3) + amounts[shopItem] + '\n';
				} else {
					s = s + '\n';
				}
				textLines = wrapText(s + getText(4) + prices[shopItem] + '\n' + getText(5) + currentScore);
				scrollY = 0;
				if (currentScore >= prices[shopItem]) {
					setCommands(shopLeftCmd, mapRightCmd);
				} else {
					setCommands(shopLeftCmd, null);
				}
			} else if (shopStep == 2) {
				shopStep -= 1;
				// Example: budget 900 buys item 0, leaving 600 and storing 18; the view moves to
				// item 1, which at 800 shows no buy command.
				if (currentScore >= prices[shopItem]) {
					currentScore -= prices[shopItem];
					saveData[(7 + shopItem)] = (byte)amounts[shopItem];
					setInt(currentScore, (1264 + 3 * level));
					int i;
					for (i = 0; (i < 3) && (saveData[(7 + i)] != 0); i++) {
					}
					// Once all three are bought, the exit text is shown at once.
					if (i >= 3) {
						shopStep += 1;
						loadText("exit_shop.txt");
						textLines = wrapText(getText(level % labels.length));
						scrollY = 0;
						setCommands(leftCmd, rightCmd);
					} else {
						shopItem = i;
						String s = getText(shopItem);
						if (shopItem != 2) {
							s = s + '\n' + getText(3) + amounts[shopItem] + '\n';
						} else {
							s = s + '\n';
						}
						textLines = wrapText(s + getText(4) + prices[shopItem] + '\n' + getText(5) + currentScore);
						scrollY = 0;
						if (currentScore >= prices[shopItem]) {
							setCommands(shopLeftCmd, mapRightCmd);
						} else {
							setCommands(shopLeftCmd, null);
						}
					}
				}
			} else {
				nextState = 21;
			}
		}
		if (key == -7) {
			if (shopStep == 1) {
				shopStep += 1;
				loadText("exit_shop.txt");
				// Back while browsing shows a different exit text when nothing was bought. Back
				// from the greeting or exit text returns to the map.
				if ((saveData[7] == 0) && (saveData[8] == 0) && (saveData[9] == 0)) {
					textLines = wrapText(getText(0));
				} else {
					textLines = wrapText(getText(1 + level % (labels.length - 1)));
				}
				scrollY = 0;
				setCommands(leftCmd, rightCmd);
			} else {
				nextState = 11;
			}
		}
		// Keys are cleared every tick, so each press acts only once here.
		key = lastKey = 0;
	}

	/**
	 * Prepares state 7 (per-level tables) or state 8 (the extra table). The title comes from
	 * menu.txt. choose_mission.txt is then loaded so getText(scrollY) gives level names.
	 */
	private void initRankings() {
		loadText("menu.txt");
		switch (currentState) {
			case 7:
				title = getText(13);
				break;
			case 8:
				title = getText(14);
				break;
		}
		loadText("choose_mission.txt");
		scrollY = 0;
		setCommands(null, rightCmd);
	}

	private void paintRankings(Graphics g) {
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (currentState == 8) {
			// State 8 is fixed to table 12, which holds mode-1 scores.
			scrollY = 12;
		}
		int[] scores = new int[5];
		for (int i = 0; i < scores.length; i++) {
			// Each table has five 3-byte scores starting at offset 26 and five 16-byte names
			// starting at offset 221, giving 15 and 80 bytes per table.
			scores[i] = readInt(26 + 3 * (scrollY * 5 + i));
		}
		String[] names = new String[5];
		int j = 221 + scrollY * 16 * 5;
		for (int k = 0; k < names.length; k++) {
			names[k] = readString(j + k * 16, 16);
		}
		// Splits the screen into seven text rows and eight equal gaps.
		int m = (screenHeight - 7 * lineHeight) / 8;
		int n = m + (lineHeight + m);
		g.setColor(16776960);
		g.drawString(title, screenWidth / 2, m, 17);
		if (currentState == 7) {
			g.setColor(16711680);
			g.drawString(getText(scrollY), screenWidth / 2, n, 17);
			drawLeftArrow(g, 1, n, (lineHeight + 1) / 2, lineHeight);
			drawRightArrow(g, screenWidth - (lineHeight + 1) / 2 - 2, n, (lineHeight + 1) / 2, lineHeight);
		}
		n += lineHeight + m - m / 2;
		g.setColor(16776960);
		g.fillRect(0, n - 1, screenWidth, 1);
		for (int k = 0; k < scores.length; k++) {
			if (k % 2 == 0) {
				g.setColor(3158064);
				g.fillRect(0, n, screenWidth, lineHeight + m);
				g.setColor(16776960);
			}
			String digits = Integer.toString(scores[k]);
			// Scores are zero-padded to six digits, so 4210 shows as 004210.
			while (digits.length() < 6) {
				digits = '0' + digits;
			}
			g.drawString(digits, screenWidth - 1, n + m / 2, 24);
			g.drawString(names[k], 1, n + m / 2, 20);
			n += lineHeight + m;
		}
	}

	private void updateRankings() {
		if (key == 2) {
			// Left and right cycle through tables 0..11 with wraparound; confirm returns to the
			// menu.
			scrollY = ((scrollY + 11) % 12);
		}
		if (key == 5) {
			scrollY = ((scrollY + 1) % 12);
		}
		if (key == 8) {
			nextState = 100;
		}
		key = 0;
	}
	
	/**
	 * Inserts score into the table for the current level, or into table 12 in mode 1. Scores above
	 * six digits clear GameScreen2.score and are not saved.
	 */
	private static void saveScore(int score) {
		int i;
		if (score > 999999) {
			GameScreen2.score = 0;
			return;
		}
		System.out.println("saveScore:" + score);
		if (GameScreen2.mode == 1) {
			i = 12;
		} else {
			i = level;
		}
		int[] scores = new int[5];
		for (int j = 0; j < scores.length; j++) {
			scores[j] = readInt(26 + 3 * (i * 5 + j));
		}
		int j;
		// The new score goes before the first lower score, so a tie stays behind the older entry.
		// Example: 500,400,300,200,100 with 350 gives 500,400,350,300,200, and 100 drops out.
		for (j = 0; (j < scores.length) && (scores[j] >= score); j++) {
		}
		if (j < scores.length) {
			String[] names = new String[5];
			int k = 221 + i * 16 * 5;
			for (int m = 0; m < names.length; m++) {
				names[m] = readString(k + m * 16, 16);
			}
			int m;
			for (m = scores.length - 1; m > j; m--) {
				scores[m] = scores[m - 1];
				names[m] = names[m - 1];
			}
			scores[j] = score;
			names[j] = playerName;
			for (m = 0; m < scores.length; m++) {
				setInt(scores[m], 26 + 3 * (i * 5 + m));
			}
			for (m = 0; m < names.length; m++) {
				saveText(names[m], 221 + i * 16 * 5 + m * 16);
			}
			saveGame();
		}
	}
	
	/**
	 * Returns the rank the score would take, from 0 to 4, or 5 when it does not qualify. When it
	 * qualifies it also requests name entry (state 15).
	 */
	private static int checkHighScore(int score, int scoreMode) {
		System.out.println("checkForHighScore:" + score + ":" + scoreMode);
		int i;
		if (scoreMode == 1) {
			i = 12;
		} else {
			i = level;
		}
		int[] scores = new int[5];
		for (int j = 0; j < scores.length; j++) {
			scores[j] = readInt(26 + 3 * (i * 5 + j));
		}
		int j;
		for (j = 0; (j < scores.length) && (scores[j] >= score); j++) {
		}
		int k = j;
		if (k < scores.length) {
			nextState = 15;
		}
		return k;
	}

	/**
	 * States 15 and 16 hand the display to an LCDUI Form, which is why tick and paint have
	 * no entries for them. commandAction puts the canvas back.
	 */
	private void showNameEntryForm() {
		loadText("high_scores.txt");
		String message = "";
		if (currentState == 15) {
			// For a new high score the message includes its 1-based rank and the score; state 16
			// shows only the name request.
			message += getText(0) + (checkHighScore(GameScreen2.score, GameScreen2.mode) + 1) + getText(1) + (GameScreen2.score) + getText(2);
		}
		message += getText(3);
		
		Form form = new Form(null);
		form.append(message);
		// The field starts with the current name and holds at most four characters with no input
		// restriction.
		nameField = new TextField("", playerName, 4, 0);
		form.append(nameField);
		form.addCommand(rightCmd);
		form.setCommandListener(this);
		Display.getDisplay(Application.instance).setCurrent(form);
	}

	/**
	 * Accepts the name from the Form. An empty or blank name is ignored and the Form stays up.
	 */
	public final void commandAction(Command c, Displayable d) {
		String name;
		if ((name = nameField.getString().replace('\n', ' ').trim()).length() <= 0) {
			return;
		}
		if (GameScreen2.mode == 0) {
			nextState = 7;
		} else {
			nextState = 8;
		}
		// A changed name is stored at save offset 10 at once. In state 16 it is also persisted,
		// since no score save follows there.
		if (name.compareTo(playerName) != 0) {
			saveText(playerName = name, 10);
			if (currentState == 16) {
				saveGame();
			}
		}
		// In state 15 the score is filed and the rankings for the mode follow; state 16 returns to
		// the menu instead.
		if (currentState == 15) {
			saveScore(GameScreen2.score);
		} else {
			nextState = 100;
		}
		GameCanvas.changeScreen();
		transitionStep = -1;
		Display.getDisplay(Application.instance).setCurrent(displayable);
	}

	/**
	 * Prepares the map. When only level 0 is open, the level choice is skipped and the first
	 * briefing line is shown at once.
	 */
	private void initMap() {
		if (Config.adjusted) {
			maxLevel = 11;
		} else {
			maxLevel = Math.min(11, saveData[1261 + saveData[2]]);
		}
		loadText("choose_mission.txt");
		mapSlide = 0;
		mapPositions = loadIntMatrix("map.bin", 2, false);
		mapLabel = getText(level);
		if (maxLevel == 0) {
			blinkCounter = 0;
			missionStep = 0;
			loadText("mission" + level + ".txt");
			String s = getText(missionStep);
			mapSlide = slideFrames;
			// Each briefing line starts with a marker character and a separator. 'R' picks sprite
			// 6 and anything else picks 7; the text starts at index 2.
			if (s.charAt(0) == 'R') {
				missionIcon = 6;
			} else {
				missionIcon = 7;
			}
			textLines = wrapText(s.substring(2));
			scrollY = 0;
			setCommands(missionLeftCmd, startRightCmd);
		} else {
			missionStep = -1;
			blinkCounter = blinkFrames;
			setCommands(leftCmd, mapLeftCmd);
		}
	}

	private void paintMap(Graphics g) {
		int oldLevel;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int iconWidth = Math.max(getFrameWidth(6), getFrameWidth(7));
		int iconHeight = Math.max(spriteHeight(6), spriteHeight(7));
		// While choosing, the previous level is the neighbour the slide came from: level - 1 for a
		// rightward slide and level + 1 for a leftward one, wrapping within 0..maxLevel.
		if (missionStep < 0) {
			if (mapSlide < 0) {
				oldLevel = (level + maxLevel) % (maxLevel + 1);
			} else {
				oldLevel = (level + 1) % (maxLevel + 1);
			}
		} else {
			oldLevel = level;
		}
		if (level > 11) {
			level = 0;
			mapLabel = getText(level);
		}
		// The cursor is blended between the two positions by the slide. Example: slideFrames 5 and
		// mapSlide 3 give (2 * current + 3 * previous) / 5. Doubling then scales it to the map
		// drawing.
		int oldX = (mapPositions[level][0] * (slideFrames - Math.abs(mapSlide)) + mapPositions[oldLevel][0] * Math.abs(mapSlide)) / slideFrames;
		int oldY = (mapPositions[level][1] * (slideFrames - Math.abs(mapSlide)) + mapPositions[oldLevel][1] * Math.abs(mapSlide)) / slideFrames;
		int mapX = 2 * oldX;
		int mapY = 2 * oldY;
		int arrowSize = (Config.headerHeight + 1) / 2;
		int textY;
		// When choosing, the label bar sits near the bottom. In a briefing it sits higher, aligned
		// so whole text rows fill the space below it.
		if (missionStep < 0) {
			textY = Math.min(Math.max(2 * spriteHeight(9), screenHeight - Config.headerHeight - 3), screenHeight - Config.headerHeight);
		} else {
			textY = Math.max(iconHeight - Config.headerHeight, Math.min(2 * spriteHeight(9), screenHeight - 3 * (lineHeight + 1) - 1 - Config.headerHeight));
			textY += (screenHeight - textY - Config.headerHeight - 1) % (lineHeight + 1);
		}
		int mapOffsetX;
		// A small map is centred. Otherwise the view follows the cursor, clamped so it never
		// leaves the map edges. The vertical offset works the same way against the area above the
		// text.
		if (2 * getFrameWidth(9) < screenWidth) {
			mapOffsetX = (screenWidth - getFrameWidth(9)) / 2;
		} else {
			mapOffsetX = screenWidth / 2 - mapX;
			if (mapOffsetX > 0) {
				mapOffsetX = 0;
			}
			if (mapOffsetX + 2 * getFrameWidth(9) < screenWidth) {
				mapOffsetX = screenWidth - 2 * getFrameWidth(9);
			}
		}
		int mapOffsetY;
		if (textY + Config.headerHeight >= 2 * spriteHeight(9)) {
			mapOffsetY = Math.max(0, (textY - 2 * spriteHeight(9)) / 2);
		} else {
			mapOffsetY = (textY + Config.headerHeight) / 2 - mapY;
			if (mapOffsetY > 0) {
				mapOffsetY = 0;
			}
			if (mapOffsetY + 2 * spriteHeight(9) < textY + Config.headerHeight) {
				mapOffsetY = textY + Config.headerHeight - 2 * spriteHeight(9);
			}
		}
		if (missionStep >= 0) {
			// In a briefing, the view shifts so the cursor is not hidden under the scroll arrows
			// or the mission icon.
			if (mapX + mapOffsetX <= 2 * arrowSize + 1 && mapY + mapOffsetY >= textY - 2 * arrowSize - 3) {
				mapOffsetX = 2 * arrowSize + 1 - mapX;
			} else if (mapX + mapOffsetX >= screenWidth - iconWidth - 3 && mapY + mapOffsetY >= textY + Config.headerHeight - iconHeight) {
				mapOffsetX = screenWidth - iconWidth - 3 - mapX;
			}
		}
		drawImage(g, 9, mapOffsetX, mapOffsetY, 20);
		if (blinkCounter % 2 == 0 || mapSlide != 0) {
			g.setColor(16776960);
			g.fillRect(mapX + mapOffsetX, 0, 1, screenHeight);
			g.fillRect(0, mapY + mapOffsetY, screenWidth, 1);
		}
		if (mapSlide == 0) {
			g.setColor(16711680);
			// The red rectangle shrinks from the whole map area to a small box at the cursor as
			// blinkCounter goes from blinkFrames to 0.
			g.drawRect((mapX + mapOffsetX - 1) * (blinkFrames - blinkCounter) / blinkFrames, (mapY + mapOffsetY - 1) * (blinkFrames - blinkCounter) / blinkFrames, (screenWidth * blinkCounter + 2 * (blinkFrames - blinkCounter)) / blinkFrames, (textY * blinkCounter + 2 * (blinkFrames - blinkCounter)) / blinkFrames);
		}
		int slide = 0;
		if (missionStep < 0) {
			slide = mapSlide;
		}
		if (slide != 0) {
			// During a slide the old label moves out on one side while the new one moves in from
			// the other.
			drawText(g, getText(oldLevel), -screenWidth * slide / slideFrames - (slide < 0 ? screenWidth : -screenWidth), textY);
		}
		if (missionStep >= 0) {
			drawImage(g, missionIcon, screenWidth + getFrameWidth(missionIcon) * mapSlide / slideFrames, textY + Config.headerHeight, 40);
		}
		drawText(g, mapLabel, -screenWidth * slide / slideFrames, textY);
		g.fillRect(0, textY + Config.headerHeight, screenWidth, screenHeight - (textY + Config.headerHeight));
		if (slide != 0) {
			g.setColor(0);
			g.fillRect(-screenWidth * mapSlide / slideFrames - (mapSlide < 0 ? 0 : -screenWidth) - 1, textY + Config.headerHeight, 1, screenHeight - (textY + Config.headerHeight));
		}
		if (missionStep >= 0) {
			if (mapSlide == 0) {
				g.setColor(16777215);
				if (scrollY > 0) {
					drawUpArrow(g, 1, textY - 2 * arrowSize - 2, 2 * arrowSize - 1, arrowSize);
				}
				if (scrollY + (screenHeight - textY - Config.headerHeight) / (lineHeight + 1) < textLines.length) {
					drawDownArrow(g, 1, textY - arrowSize - 1, 2 * arrowSize - 1, arrowSize);
				}
				g.setColor(0);
				int y = textY + Config.headerHeight + 1;
				for (int i = 0; (y < screenHeight) && (scrollY + i < textLines.length); i++) {
					g.drawString(textLines[(scrollY + i)], 1, y, 20);
					y += lineHeight + 1;
				}
			}
		} else if ((mapSlide == 0) && (maxLevel >= 1)) {
			g.setColor(16777215);
			int arrowX = font.stringWidth(mapLabel) + 14 + 1;
			int arrowY = textY + Config.headerHeight - 2 * arrowSize;
			if (level > 0) {
				drawLeftArrow(g, arrowX, arrowY, arrowSize, 2 * arrowSize - 1);
			}
			if (level < maxLevel) {
				drawRightArrow(g, arrowX + arrowSize + 1, arrowY, arrowSize, 2 * arrowSize - 1);
			}
		}
	}

	/**
	 * Runs the map. While choosing, left and right move between levels 0..maxLevel with a slide.
	 * In a briefing, up and down scroll and confirm goes to the next line. Input is taken only
	 * when no slide is running.
	 */
	private void updateMap() {
		if (blinkCounter > 0 && mapSlide == 0) {
			blinkCounter -= 1;
		}
		if (key != 0 && mapSlide == 0) {
			if (missionStep < 0) {
				if (key == 2 && level > 0) {
					level = (level + maxLevel) % (maxLevel + 1);
					mapSlide = slideFrames;
					mapLabel = getText(level);
					blinkCounter = blinkFrames - 1;
				}
				if (key == 5 && maxLevel > level) {
					level = (level + 1) % (maxLevel + 1);
					mapSlide = -slideFrames;
					mapLabel = getText(level);
					blinkCounter = blinkFrames - 1;
				}
			} else {
				if (key == 1) {
					enterTime = tick;
					if (scrollY > 0) {
						scrollY -= 1;
					}
				}
				if (key == 6) {
					enterTime = tick;
					int textY = Math.max(2 * spriteHeight(6), 2 * spriteHeight(7));
					if (missionStep != -1) {
						textY = Math.max(textY - Config.headerHeight, Math.min(2 * spriteHeight(9), screenHeight - 3 * (lineHeight + 1) - 1 - Config.headerHeight));
					}
					textY += (screenHeight - textY - Config.headerHeight - 1) % (lineHeight + 1);
					if (scrollY + (screenHeight - textY - Config.headerHeight) / (lineHeight + 1) < textLines.length) {
						scrollY += 1;
					}
				}
			}
			if (key == 8) {
				missionStep += 1;
				if (missionStep == 0) {
					blinkCounter = 0;
					loadText("mission" + level + ".txt");
					setCommands(missionLeftCmd, startRightCmd);
				}
				String s;
				if ((s = getText(missionStep)) == null) {
					if (level == 0) {
						nextState = 21;
					} else {
						nextState = 17;
					}
				} else {
					mapSlide = slideFrames;
					if (s.charAt(0) == 'R') {
						missionIcon = 6;
					} else {
						missionIcon = 7;
					}
					textLines = wrapText(s.substring(2));
					scrollY = 0;
				}
			}
			// Back in a briefing skips the rest of it. Back while choosing returns to the menu.
			if (key == -7) {
				if (missionStep >= 0) {
					if (level == 0) {
						nextState = 21;
					} else {
						nextState = 17;
					}
				} else {
					nextState = 100;
				}
			}
		}
		// The slide moves one step toward 0 each tick.
		if (mapSlide > 0) {
			mapSlide -= 1;
		} else if (mapSlide < 0) {
			mapSlide += 1;
		}
	}

	/**
	 * Stores the bonus and files the score for levels up to 10, then persists. levelScore is used
	 * but levelIndex is not.
	 */
	public static final void saveLevelScore(int levelScore, int levelIndex) {
		if (level <= 10) {
			setInt(GameScreen2.bonus, (1372 + 3 * level));
			saveScore(levelScore);
		}
		saveGame();
	}

	/**
	 * Like saveLevelScore, but it first raises the current difficulty's unlock mark to levelIndex
	 * + 1 and accepts level 11 too.
	 */
	public static final void saveLevelProgress(int levelScore, int levelIndex) {
		System.out.println("Save " + levelScore);
		if (saveData[1261 + saveData[2]] <= levelIndex) {
			saveData[1261 + saveData[2]] = (byte)(1 + levelIndex);
		}
		if (level <= 11) {
			setInt(GameScreen2.bonus, (1372 + 3 * level));
			saveScore(levelScore);
		}
		saveGame();
	}

	/**
	 * Prepares the tally. It places the player sprite at centre left and resets the tile camera so
	 * drawTiles shows the map origin.
	 */
	private void initGameOver() {
		System.out.println("initGameOver");
		sprites = new Sprite[4];
		spriteCounts = new int[3];
		sprites[3] = new Sprite();
		sprites[3].init(0, (screenHeight - 4) / 2, 1);
		sprites[3].posX = ((screenWidth - 2 * sprites[3].width) / 2);
		sprites[3].direction = 1;
		sprites[3].animState = 1;
		
		gameOverStage = 0;
		
		GameScreen2.camX = 0;
		GameScreen2.camY = 0;
		GameScreen2.bufferTop = 0;
		GameScreen2.bufferOffset = 0;
		
		loadText("game_over.txt");
		textLines = wrapText(getText(0));
		setCommands(null, startRightCmd);
	}

	private void paintGameOver(Graphics g) {
		GameScreen2.drawTiles(g, 0, 0, screenWidth / 2, screenHeight / 2, 0);
		// Once the tally is done, only the closing message panel is drawn over the tiles. That is
		// stage typeCounts.length + 1 while waiting, or + 2 after leaving is requested.
		if (gameOverStage == GameScreen2.typeCounts.length + 1 && nextState < 0 || gameOverStage == GameScreen2.typeCounts.length + 2 && nextState >= 0) {
			int panelWidth = screenWidth - 2;
			int panelHeight = (lineHeight + 1) * textLines.length + 1;
			int panelY = (screenHeight - panelHeight) / 2;
			g.setColor(9474192);
			g.fillRect(1, panelY - 1, panelWidth + 1, 1);
			g.fillRect(0, panelY - 1, 1, panelHeight + 2);
			g.setColor(3158064);
			g.fillRect(1, panelY + panelHeight, panelWidth + 1, 1);
			g.fillRect(1 + panelWidth, panelY, 1, panelHeight);
			g.setColor(6316128);
			g.fillRect(1, panelY, panelWidth, panelHeight);
			g.setColor(16776960);
			for (int i = 0; i < textLines.length; i++) {
				g.drawString(textLines[i], screenWidth / 2, panelY + 1 + i * (lineHeight + 1), 17);
			}
			return;
		}
		g.setFont(Font.getFont(0, 1, 8));
		for (int i = 0; i < 3; i++) {
			if (sprites[i] != null) {
				sprites[i].paint(g);
				playMusic(0);
				if (spriteCounts[i] > 0) {
					String countStr = "x" + spriteCounts[i];
					int countX = screenWidth - 1;
					g.setColor(0);
					// Each count is drawn twice, offset by a pixel, to give black shadowed red
					// text next to its sprite.
					g.drawString(countStr, countX + 1, textLines.length * (lineHeight + 1) + (screenHeight - textLines.length * (lineHeight + 1)) * (i + 1) / 4 + 1, 40);
					g.setColor(16711680);
					g.drawString(countStr, countX, textLines.length * (lineHeight + 1) + (screenHeight - textLines.length * (lineHeight + 1)) * (i + 1) / 4, 40);
				}
			}
		}
		g.setFont(font);
		sprites[3].paint(g);
		int panelWidth = 0;
		for (int i = 0; i < textLines.length; i++) {
			panelWidth = Math.max(panelWidth, font.stringWidth(textLines[i]));
		}
		panelWidth += 2;
		int panelHeight = (lineHeight + 1) * textLines.length + 1;
		int panelX = (screenWidth - panelWidth) / 2;
		g.setColor(9474192);
		g.fillRect(panelX, 2, panelWidth + 1, 1);
		g.fillRect(panelX - 1, 2, 1, panelHeight + 2);
		g.setColor(3158064);
		g.fillRect(panelX, 3 + panelHeight, panelWidth + 1, 1);
		g.fillRect(panelX + panelWidth, 3, 1, panelHeight);
		g.setColor(6316128);
		g.fillRect(panelX, 3, panelWidth, panelHeight);
		g.setColor(16776960);
		for (int i = 0; i < textLines.length; i++) {
			g.drawString(textLines[i], screenWidth / 2, 4 + i * (lineHeight + 1), 17);
		}
		// After all kinds are counted, a score box and a rating box appear. The rating is text 3
		// plus thousands of points, capped at 4. Example: 2500 gives text 5, and anything from
		// 4000 up gives text 7.
		if (gameOverStage >= GameScreen2.typeCounts.length) {
			int scoreLines = 2;
			String bonusStr = getText(3 + Math.min(GameScreen2.score / 1000, 4));
			int scoreWidth = Math.max(panelWidth, 10 + font.stringWidth(getText(1) + GameScreen2.score));
			if (10 + font.stringWidth(getText(1) + bonusStr) < screenWidth - 2) {
				scoreWidth = Math.max(scoreWidth, 10 + font.stringWidth(getText(2) + bonusStr));
			} else {
				// the rating does not fit beside its label, so it gets its own line
				scoreWidth = Math.max(Math.max(scoreWidth, 2 + font.stringWidth(getText(2))), 2 + font.stringWidth(bonusStr));
				scoreLines = 3;
			}
			int scoreTop = (screenHeight + 3 + panelHeight - (lineHeight + 1) * scoreLines - 4) / 2;
			int scoreWidthX = (screenWidth - scoreWidth) / 2;
			int lineHeightBox = lineHeight + 2;
			g.setColor(7368816);
			g.fillRect(scoreWidthX, scoreTop - 1, scoreWidth + 1, 1);
			g.fillRect(scoreWidthX - 1, scoreTop - 1, 1, lineHeightBox + 2);
			g.setColor(3158064);
			g.fillRect(scoreWidthX, scoreTop + lineHeightBox, scoreWidth + 1, 1);
			g.fillRect(scoreWidthX + scoreWidth, scoreTop, 1, lineHeightBox);
			g.setColor(5263440);
			g.fillRect(scoreWidthX, scoreTop, scoreWidth, lineHeightBox);
			g.setColor(16776960);
			g.drawString(getText(1), scoreWidthX + 1, scoreTop + 1, 20);
			g.drawString(Integer.toString(GameScreen2.score), scoreWidthX + scoreWidth - 2, scoreTop + 1, 24);
			int bonusTop = scoreTop + (lineHeightBox + 2);
			int bonusHeight = (lineHeight + 1) * (scoreLines - 1) + 1;
			g.setColor(6316128);
			g.fillRect(scoreWidthX, bonusTop - 1, scoreWidth + 1, 1);
			g.fillRect(scoreWidthX - 1, bonusTop - 1, 1, bonusHeight + 2);
			g.setColor(2105376);
			g.fillRect(scoreWidthX, bonusTop + bonusHeight, scoreWidth + 1, 1);
			g.fillRect(scoreWidthX + scoreWidth, bonusTop, 1, bonusHeight);
			g.setColor(3487029);
			g.fillRect(scoreWidthX, bonusTop, scoreWidth, bonusHeight);
			g.setColor(16776960);
			g.drawString(getText(2), scoreWidthX + 1, bonusTop + 1, 20);
			g.drawString(bonusStr, scoreWidthX + scoreWidth - 2, bonusTop + 1 + (lineHeight + 1) * (scoreLines - 2), 24);
		}
	}

	/**
	 * Animates the tally. The first three kinds are counted up one per two ticks, each in turn.
	 * Every later kind in typeCounts then gets its own row, one at a time. Confirm skips to the
	 * next phase.
	 */
	private void updateGameOver() {
		sprites[3].swinging = 0;
		int spacing;
		int i;
		if (gameOverStage < 3) {
			// The loop stops at the first kind still busy, so kinds finish one after another.
			// Finished sprites have dead cleared and stay on screen.
			for (spacing = 1, i = 0; i < 3 && spacing != 0; i++) {
				if (GameScreen2.typeCounts[i] != 0) {
					if (spriteCounts[i] < GameScreen2.typeCounts[i]) {
						if (sprites[i] == null) {
							sprites[i] = new Sprite();
							sprites[i].init(0, (textLines.length * (lineHeight + 1) + (screenHeight - textLines.length * (lineHeight + 1)) * (i + 1) / 4) / 2, 5 + i);
							sprites[i].posX = ((screenWidth / 3 - sprites[i].width / 2) / 2);
							sprites[i].direction = 8;
						}
						spacing = 0;
						sprites[3].swinging = tick % 2;
						if (tick % 2 == 1) {
							spriteCounts[i] += 1;
							sprites[i].hurtUntil = tick;
							sprites[i].attackType = 0;
						}
					} else if (sprites[i].kind == 0) {
						spacing = 0;
						sprites[i].initProjectile(sprites[i].posX + sprites[i].width / 2, sprites[i].posY, 0, Sprite.attackAnim[sprites[i].typeId]);
						sprites[i].animId = 33;
					} else {
						sprites[i].updateAlt();
						if (sprites[i].dead) {
							sprites[i].dead = false;
						} else {
							spacing = 0;
						}
					}
				}
			}
			// When all three first kinds are done, the later kinds begin from stage 3 with fresh
			// sprites.
			if (i >= 3 && spacing != 0) {
				gameOverStage = 3;
				spriteCounts[0] = 0;
				spriteCounts[1] = 0;
				spriteCounts[2] = 0;
				sprites[0] = null;
				sprites[1] = null;
				sprites[2] = null;
			}
		}
		
		if (gameOverStage >= 3 && gameOverStage < GameScreen2.typeCounts.length) {
			// Kinds with a zero count are skipped.
			while (gameOverStage < GameScreen2.typeCounts.length && GameScreen2.typeCounts[gameOverStage] == 0) {
				gameOverStage += 1;
				spriteCounts[1] = 0;
			}
			if (gameOverStage < GameScreen2.typeCounts.length) {
				if (spriteCounts[1] < GameScreen2.typeCounts[gameOverStage]) {
					if (sprites[1] == null) {
						sprites[1] = new Sprite();
						// Indexes past the sprite sheets are shown as objects instead, with fixed
						// types 6, 5 or 20.
						if (5 + gameOverStage < Sprite.sheetKind.length) {
							sprites[1].init(0, (textLines.length * (lineHeight + 1) + (screenHeight - textLines.length * (lineHeight + 1)) / 2) / 2, 5 + gameOverStage);
							sprites[1].posX = ((screenWidth / 3 - sprites[1].width / 2) / 2);
							spacing = spriteHeight(Sprite.frameBase[sprites[1].moveGroup]);
							sprites[1].posY = (sprites[1].posY + spacing / 2);
						} else {
							spacing = 20;
							if (5 + gameOverStage == Sprite.sheetKind.length) {
								spacing = 6;
							} else if (5 + gameOverStage == Sprite.sheetKind.length + 1) {
								spacing = 5;
							}
							sprites[1].initObject(0, (textLines.length * (lineHeight + 1) + (screenHeight - textLines.length * (lineHeight + 1)) / 2) / 2, spacing);
							sprites[1].posX = ((screenWidth / 3 - sprites[1].width / 2) / 2);
							spacing = spriteHeight(176 + sprites[1].typeId);
							sprites[1].posY = (sprites[1].posY + spacing / 2 / 2);
						}
					}
					sprites[3].swinging = tick % 2;
					if (tick % 2 == 1) {
						spriteCounts[1] += 1;
						sprites[1].hurtUntil = tick;
						sprites[1].attackType = 0;
						if (sprites[1].kind == 1) {
							sprites[1].posY += 1;
						}
					} else if (sprites[1].kind == 1) {
						sprites[1].posY -= 1;
					}
				}
				else if (sprites[1].dead == false) {
					// Once counted, the sprite's health is set negative so its update runs it out.
					// The stage advances when it is dead.
					if (sprites[1].health >= 0) {
						sprites[1].health = -1;
					}
					if (sprites[1].kind == 1) {
						sprites[1].updateAlt();
					} else {
						sprites[1].update();
					}
				} else {
					gameOverStage += 1;
					spriteCounts[1] = 0;
					sprites[0] = null;
					sprites[1] = null;
					sprites[2] = null;
				}
			}
		}
		if (key == 8 && nextState < 0) {
			if (gameOverStage < 3) {
				gameOverStage = 3;
			} else if (gameOverStage < GameScreen2.typeCounts.length) {
				gameOverStage = GameScreen2.typeCounts.length;
			} else {
				gameOverStage += 1;
			}
			spriteCounts[0] = 0;
			spriteCounts[1] = 0;
			spriteCounts[2] = 0;
			sprites[0] = null;
			sprites[1] = null;
			sprites[2] = null;
		}
		key = 0;
		// Leaving the tally. In mode 0 it may first show an extra message for level 2 on
		// difficulty 0 or level 11 on the first two difficulties. That happens only the first time
		// such a level is cleared, and the next confirm moves on.
		if (gameOverStage >= GameScreen2.typeCounts.length + 1 && nextState < 0) {
			if (GameScreen2.mode == 0) {
				if (!Config.adjusted && gameOverStage == GameScreen2.typeCounts.length + 1 && saveData[1261 + saveData[2]] <= level) {
					if (level == 2 && saveData[2] == 0) {
						textLines = wrapText(getText(8));
						return;
					}
					if (level == 11 && saveData[2] < 2) {
						textLines = wrapText(getText(9 + saveData[2]));
						return;
					}
				}
				// Clearing an odd level below 11 for the first time owes an unlock, so progress is
				// not raised here but after payment in state 104. Other levels save progress now.
				if ((level % 2 == 1) && (saveData[1261 + saveData[2]] <= level) && (level != 11)) {
					unlockRequired = true;
				} else {
					unlockRequired = false;
					saveLevelProgress(GameScreen2.score, level);
				}
				if(GameScreen2.gameOverFlag && !unlockRequired) {
					level = Math.min(level + 1, 11);
					saveData[0] = (byte) (2 + 2 * (3 * level + saveData[2]));
					saveGame();
				}
				// Mode 0 always continues to the upload prompt. Other modes go to the menu or, for
				// a qualifying score, to name entry.
				nextState = 103;
				return;
			}
			nextState = 100;
			if (GameScreen2.gameOverFlag) {
				checkHighScore(GameScreen2.score, GameScreen2.mode);
			}
		}
	}

	/**
	 * Prepares the cutscene state 14 by choosing one of its scenes at random.
	 */
	private void initSprites() {
		sprites = new Sprite[20];
		GameScreen2.camX = 0;
		GameScreen2.camY = 0;
		GameScreen2.bufferTop = 0;
		GameScreen2.bufferOffset = 0;
		gameOverStage = randomInt(4);
		setCommands(null, startRightCmd);
	}

	private void paintSprites(Graphics g) {
		GameScreen2.drawTiles(g, 0, 0, screenWidth / 2, screenHeight / 2, 0);
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].paint(g);
			}
		}
	}

	/**
	 * Plays the chosen scene. Input is hidden from the sprite updates and restored at the end, so
	 * confirm can still skip to the tally.
	 */
	private void updateSprites() {
		boolean done = false;
		int savedKey = key;
		key = 0;
		int spriteIdx;
		// Scene 0: two figures walk right. Once the second passes mid-screen the first turns back,
		// and the scene ends when it leaves on the left.
		if (gameOverStage == 0) {
			if (sprites[0] == null) {
				sprites[0] = new Sprite();
				sprites[0].init(0, 0, 1);
				sprites[0].posX = ((-sprites[0].width - 5) / 2);
				sprites[0].posY = ((screenHeight / 2 + sprites[0].depth + 5) / 2);
				sprites[0].direction = 6;
				sprites[1] = new Sprite();
				sprites[1].init(0, 0, 6);
				sprites[1].posX = ((sprites[0].posX - screenWidth / 3) / 2);
				sprites[1].posY = ((screenHeight / 2 + sprites[1].depth + 5) / 2);
				sprites[1].direction = 6;
			}
			if (sprites[0].direction == 6) {
				Sprite.pendingCommand = 5;
			} else {
				Sprite.pendingCommand = 2;
			}
			for (spriteIdx = 0; spriteIdx < sprites.length; spriteIdx++) {
				if (sprites[spriteIdx] != null) {
					sprites[spriteIdx].update();
				}
			}
			if (sprites[1].posX > screenWidth / 2 + 5 && sprites[0].direction == 6) {
				sprites[0].init(sprites[0].posX, sprites[0].posY, 3);
				sprites[0].direction = 4;
			}
			if (sprites[0].direction == 4 && sprites[0].posX + sprites[0].width < 0) {
				done = true;
			}
		} else if (gameOverStage == 1 || gameOverStage == 2) {
			// Scenes 1 and 2: the hero sits in the middle slot. Enemies fill the slots below it,
			// and slots above it hold the hero's other sprites.
			int centerIdx = sprites.length / 2;
			if (sprites[centerIdx] == null) {
				sprites[centerIdx] = new Sprite();
				sprites[centerIdx].init(0, 0, 1);
				sprites[centerIdx].posX = ((screenWidth - sprites[centerIdx].width) / 2 / 2);
				sprites[centerIdx].posY = ((screenHeight - 5) / 2);
				sprites[centerIdx].direction = 2;
				sprites[centerIdx].animState = 1;
				if (gameOverStage == 2) {
					int startIdx = Math.max(0, centerIdx - screenWidth / sprites[centerIdx].width);
					for (int i = startIdx; i < centerIdx; i++) {
						sprites[i] = new Sprite();
						sprites[i].init((i - startIdx) * screenWidth / (centerIdx - startIdx) / 2, -2, 5);
						sprites[i].direction = 8;
					}
				}
			}
			// Scene 1 adds an enemy at a random x every four ticks until tick 100, into the
			// highest free slot below the hero.
			if (gameOverStage == 1 && (tick % 4 == 0) && (tick < 100)) {
				int i = centerIdx - 1;
				while ((i >= 0) && (sprites[i] != null)) {
					i -= 1;
				}
				if (i >= 0) {
					sprites[i] = new Sprite();
					sprites[i].init(0, 0, 5);
					sprites[i].posX = (randomInt(screenWidth - sprites[i].width) / 2);
					sprites[i].posY = (-2);
					sprites[i].direction = 8;
				}
			}
			sprites[centerIdx].swinging = 0;
			// The hero faces the nearest enemy within a cone that widens with distance. It strikes
			// on even ticks once that enemy is past a quarter of the screen height.
			if (sprites[(centerIdx - 1)] != null) {
				spriteIdx = (sprites[centerIdx].posY - sprites[(centerIdx - 1)].posY) / 2;
				if (sprites[(centerIdx - 1)].posX - sprites[centerIdx].posX > spriteIdx) {
					sprites[centerIdx].direction = 3;
				} else if (sprites[(centerIdx - 1)].posX - sprites[centerIdx].posX < -spriteIdx) {
					sprites[centerIdx].direction = 1;
				} else {
					sprites[centerIdx].direction = 2;
				}
				if ((sprites[(centerIdx + 1)] == null) && (sprites[(centerIdx - 1)].posY > screenHeight / 2 / 2) && (tick % 2 == 0)) {
					sprites[centerIdx].swinging = 1;
					sprites[(centerIdx - 1)].health = 0;
					playMusic(0);
					sprites[(centerIdx - 1)].attackType = ((gameOverStage == 1) ? 2 : 0);
				}
			} else if (gameOverStage == 2 || tick > 100) {
				Sprite.pendingCommand = 1;
				sprites[centerIdx].update();
			}
			for (spriteIdx = centerIdx + 1; spriteIdx < sprites.length; spriteIdx++) {
				if (sprites[spriteIdx] != null) {
					sprites[spriteIdx].updateAlt();
				}
			}
			Sprite.pendingCommand = 6;
			for (spriteIdx = 0; spriteIdx < centerIdx; spriteIdx++) {
				if (sprites[spriteIdx] != null) {
					sprites[spriteIdx].update();
				}
			}
			int deadLeft = 0;
			// Dead enemies are removed and the rest shift toward the hero, so the slot just below
			// it always holds the nearest one.
			for (spriteIdx = centerIdx; spriteIdx >= 0; spriteIdx--) {
				if (sprites[spriteIdx] != null) {
					if (sprites[spriteIdx].dead) {
						sprites[spriteIdx] = null;
						deadLeft += 1;
					} else if (deadLeft > 0) {
						sprites[(spriteIdx + deadLeft)] = sprites[spriteIdx];
						sprites[spriteIdx] = null;
					}
				}
			}
			int deadRight = 0;
			for (spriteIdx = sprites.length - 1; spriteIdx > centerIdx; spriteIdx--) {
				if (sprites[spriteIdx] != null) {
					if (sprites[spriteIdx].dead) {
						deadRight += 1;
					} else if (deadRight > 0) {
						sprites[(spriteIdx + deadRight)] = sprites[spriteIdx];
						sprites[spriteIdx] = null;
					}
				}
			}
			// The scene ends when the hero has walked off the top.
			if (sprites[centerIdx].posY < 5) {
				done = true;
			}
		}
		
		// Scene 3: two figures walk toward each other and both fall when they meet, while a third
		// walks up and off the top.
		if (gameOverStage == 3) {
			if (sprites[0] == null) {
				sprites[0] = new Sprite();
				sprites[0].init(0, 0, 1);
				sprites[0].posX = ((screenWidth - sprites[0].width) / 2 / 2);
				sprites[0].posY = ((screenHeight / 2 + sprites[0].depth) / 2);
				sprites[0].direction = 2;
				sprites[1] = new Sprite();
				sprites[1].init(0, 0, 6);
				sprites[1].posX = ((sprites[1].posX - sprites[1].width - 5) / 2);
				sprites[1].posY = ((screenHeight / 2 + sprites[1].depth) / 2);
				sprites[1].direction = 6;
				sprites[2] = new Sprite();
				sprites[2].init((screenWidth + 5) / 2, 0, 6);
				sprites[2].posY = ((screenHeight / 2 + sprites[2].depth) / 2);
				sprites[2].direction = 4;
			}
			if (sprites[0].posX < sprites[1].posX + 30) {
				Sprite.pendingCommand = 1;
				sprites[0].update();
			}
			if (!sprites[1].dead) {
				if (sprites[2].posX - sprites[1].posX < sprites[1].width) {
					sprites[1].health = 0;
					sprites[2].health = 0;
				}
				Sprite.pendingCommand = 5;
				sprites[1].update();
			}
			if (!sprites[2].dead) {
				Sprite.pendingCommand = 2;
				sprites[2].update();
			}
			for (spriteIdx = 3; spriteIdx < sprites.length; spriteIdx++) {
				if (sprites[spriteIdx] != null) {
					sprites[spriteIdx].updateAlt();
				}
			}
			if (sprites[0].posY < 0) {
				done = true;
			}
		}
		key = savedKey;
		if (key == 8 || done) {
			nextState = 12;
		}
	}

	/**
	 * Prepares the credits as scrolling wrapped text.
	 */
	private void initCredits() {
		loadText("credits.txt");
		textLines = wrapText(getText(0));
		scrollY = 0;
		enterTime = 0;
		setCommands(leftCmd, textOkCmd);
	}

	private void paintCredits(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int visibleLines = 0;
		int scrollLine = Math.max(0, (Math.max((screenHeight - spriteHeight(2) - spriteHeight(1)) / 2, 0) + spriteHeight(1) + 2 - (screenHeight - scrollY)) / (lineHeight + 1));
		int currentLine = screenHeight + scrollLine * (lineHeight + 1) - scrollY;
		int lineIndex = scrollLine;

		while (currentLine < screenHeight && lineIndex < textLines.length) {
			if (currentLine < screenHeight - 20) {
				g.setColor(16777215);
			} else {
				g.setColor(255 * (screenHeight - currentLine) / 20, 255 * (screenHeight - currentLine) / 20, 255 * (screenHeight - currentLine) / 20);
			}
			g.drawString(textLines[lineIndex], screenWidth / 2, currentLine + 0, 17);
			
			currentLine += lineHeight + 1;
			lineIndex++;
		}
		visibleLines = spriteHeight(2) + spriteHeight(1);
		visibleLines = Math.max((screenHeight - visibleLines) / 2, 0);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, visibleLines + spriteHeight(1) + 1);
		g.setColor(16711680);
		g.fillRect(0, visibleLines + spriteHeight(1) + 1, screenWidth, 1);
		drawImage(g, 1, screenWidth / 2, visibleLines / 4, 17);
	}

	/**
	 * Scrolls up two pixels a tick. Holding up reverses it to two back, holding down doubles it.
	 * The credits end on back or when the last line passes under the header.
	 */
	private void updateCredits() {
		scrollY += 2;
		if (nextState < 0) {
			if (lastKey == 1) {
				scrollY -= 4;
				if (scrollY < 0) {
					scrollY = 0;
				}
			}
			if (lastKey == 6) {
				scrollY += 2;
			}
			int topOffset = spriteHeight(2) + spriteHeight(1);
			if (key == -7 || screenHeight + textLines.length * (lineHeight + 1) - scrollY < Math.max((screenHeight - topOffset) / 2, 0) + spriteHeight(1) + 2) {
				nextState = 100;
			}
		}
	}
	
	/**
	 * Loads the first logo for state 101 and reloads Config.adjusted. A failed image load is only
	 * printed.
	 */
	private void loadTitleImage() {
		loadFile("ADJUSTMENTS_0.txt");
		Config.adjusted = Integer.valueOf(getText(1)).intValue() == 1;
		
		try {
			image = Application.loadImage(1999);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setCommands(startLeftCmd, startRightCmd);
	}
	
	private void paintLogo(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 320);
		// Subtraction binds tighter than the shift, so each coordinate is (240 - size) / 2,
		// centring the image.
		g.drawImage(image, 240 - image.getWidth() >> 1, 320 - image.getHeight() >> 1, 20);
	}

	/**
	 * The logo screens each last five ticks or until confirm, going 101 to 102 to the title state
	 * 0.
	 */
	private void updateLogo() {
		if (tick > 5 || lastKey == 8) {
			nextState = 102;
		}
	}

	private void loadEndImage() {
		loadFile("ADJUSTMENTS_0.txt");
		Config.adjusted = Integer.valueOf(getText(1)).intValue() == 1;
		
		try {
			image = Application.loadImage(2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setCommands(startLeftCmd, startRightCmd);
	}
	
	private void paintEndLogo(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(image, 240 - image.getWidth() >> 1, 320 - image.getHeight() >> 1, 20);
	}

	private void updateEndLogo() {
		if (tick > 5 || lastKey == 8) {
			nextState = 0;
		}
	}

}
