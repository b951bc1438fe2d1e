/*
 * Drives a full-screen game canvas. start sizes the shared GameUtils layout and enters state 0.
 * update advances the current screen one tick, runs a fade whenever a next state is queued, and
 * then repaints synchronously. changeScreen picks the screen object by state number and clears the
 * key and tick counters. Key codes are remapped to game actions before reaching the screen, taps
 * in two corner boxes act as soft keys, and hiding the canvas saves and pauses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements PlayerListener
{
	private static GameUtils screen;

	public final void start() {
		setFullScreenMode(true);
		// The play area leaves out one text line plus 2 pixels, which paint fills as the soft key
		// bar.
		GameUtils.init(getWidth(), getHeight() - (GameUtils.lineHeight + 2), this);
		GameUtils.lastInputTime = System.currentTimeMillis();
		GameUtils.nextState = 0;
		changeScreen();
	}

	public static final void changeScreen() {
		GameUtils.currentState = GameUtils.nextState;
		// -1 marks that no change is pending, because update only acts when nextState is 0 or
		// more.
		GameUtils.nextState = -1;
		switch (GameUtils.currentState) {
		case 10:
			Application.instance.notifyDestroyed();
			// falls through to the default screen
		default:
			// Every state other than 20 and 21 gets GameScreen, including state 10 after it asks
			// the application to be destroyed.
			screen = new GameScreen();
			break;
		case 20:
		case 21:
			screen = new GameScreen2();
			break;
		}
		screen.update();
		GameUtils.lastKey = 0;
		GameUtils.key = 0;
		GameUtils.tick = 0;
	}

	public final void update() {
		GameUtils.tick++;
		screen.tick();
		GameUtils.key = 0;
		// On the first pending frame transitionStep is below 0, so the fade starts; later frames
		// step it, and the screen changes only once stepFade returns true.
		if (GameUtils.nextState >= 0) {
			if (GameUtils.transitionStep < 0)
				GameUtils.startFade();
			else if (GameUtils.stepFade())
				changeScreen();
		}
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		long now = System.currentTimeMillis();
		// Saves once 29 seconds pass without a key press, and repeats on every paint until a key
		// resets lastInputTime.
		if (now - GameUtils.lastInputTime >= 29000L) {
			GameUtils.saveGame();
		}
		g.setFont(GameUtils.font);
		g.setColor(0);
		screen.paint(g);
		if (GameUtils.transitionStep > 0) {
			GameUtils.drawFade(g);
		}
		// these states draw no soft key bar
		switch (GameUtils.currentState) {
		case 101:
		case 102:
		case 0:
			return;
		}
		// The clip and fill cover only the rows below screenHeight; the anchors 36 and 40 are
		// BOTTOM|LEFT and BOTTOM|RIGHT.
		g.setClip(0, GameUtils.screenHeight, GameUtils.screenWidth, getHeight() - GameUtils.screenHeight);
		g.setColor(0x5E0000);
		g.fillRect(0, GameUtils.screenHeight, GameUtils.screenWidth, getHeight() - GameUtils.screenHeight);
		g.setColor(0xFFFF00);
		if (GameUtils.softKeyCommands != null && GameUtils.softKeyCommands[0] != null) {
			g.drawString(GameUtils.softKeyCommands[0].getLabel(), 1, getHeight() - 1, 36);
		}
		if (GameUtils.softKeyCommands != null && GameUtils.softKeyCommands[1] != null) {
			g.drawString(GameUtils.softKeyCommands[1].getLabel(), GameUtils.screenWidth - 1, getHeight() - 1, 40);
		}
	}

	public final int getGameAction(int keyCode) {
		// In states 4, 5 and 6 the soft keys skip the remapping below.
		if (GameUtils.currentState == 4 || GameUtils.currentState == 6 || GameUtils.currentState == 5) {
			if (keyCode == -7 || keyCode == -11) {
				return -7;
			}
			if (keyCode == -6) {
				return keyCode;
			}
		}
		int action = 0;
		try {
			action = super.getGameAction(keyCode);
		} catch (Exception e) {
		}
		// Digit keys map to the Canvas actions UP, LEFT, FIRE, RIGHT and DOWN; '1', '3', '7' and
		// '9' are set to 0 so their raw code is returned.
		switch (keyCode) {
		case 49:
		case 51:
		case 55:
		case 57:
			action = 0;
			break;
		case 50:
			action = 1;
			break;
		case 52:
			action = 2;
			break;
		case 53:
			action = 8;
			break;
		case 54:
			action = 5;
			break;
		case 56:
			action = 6;
			break;
		case 42:
			action = 42;
			break;
		case 35:
			action = 35;
			break;
		// The left soft key acts as FIRE, or as 48 in states 20 and 21 while GameScreen2.menuIndex
		// is -1.
		case -6:
			action = 8;
			if (GameUtils.currentState == 20 || GameUtils.currentState == 21) {
				if (GameScreen2.menuIndex == -1) {
					action = 48;
				}
			}
			break;
		}
		// -11 is treated as the right soft key
		if (keyCode == -11) {
			return -7;
		}
		// Unmapped keys and the right soft key are returned unchanged.
		if (action == 0 || keyCode == -7) {
			return keyCode;
		}
		return action;
	}

	public final void keyPressed(int keyCode) {
		GameUtils.lastInputTime = System.currentTimeMillis();
		// Key presses are dropped while a fade is being drawn.
		if (GameUtils.transitionStep > 0) {
			return;
		}
		keyCode = getGameAction(keyCode);
		GameUtils.lastKey = keyCode;
		GameUtils.key = keyCode;
		screen.onKey(keyCode);
	}

	public final void keyReleased(int keyCode) {
		GameUtils.lastKey = 0;
		screen.onRelease();
	}

	public final void pointerPressed(int x, int y) {
		// touch areas of the left and right soft keys
		if (x >= 0 && x <= 26 && y >= 302 && y <= 320) {
			keyPressed(-6);
		}
		if (x > 214 && x <= 240 && y >= 302 && y <= 320) {
			keyPressed(-7);
		}
	}

	public final void pointerReleased(int x, int y) {
		// Both soft keys are released because the pressed one is not recorded.
		keyReleased(-6);
		keyReleased(-7);
	}

	public final void hideNotify() {
		GameUtils.saveGame();
		// The GameScreen2 menu is reset only when it is loaded and no popup or fade is active.
		if ((GameUtils.currentState == 21 || GameUtils.currentState == 20) && GameScreen2.loaded && GameScreen2.popupLines == null && GameScreen2.fadeState < 0) {
			GameScreen2.resetMenu();
		}
		Application.paused = true;
		GameUtils.lastKey = 0;
		screen.onRelease();
	}

	public final void showNotify() {
		Application.paused = false;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// Playback stops when the audio device is lost and restarts when it returns; media errors
		// are ignored.
		if (event.equals("deviceUnavailable")) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
		} else if (event.equals("deviceAvailable")) {
			try {
				player.start();
			} catch (MediaException e2) {
			}
		}
	}

}
