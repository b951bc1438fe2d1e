/**
 * Starting values and constants read by the game.
 */
public final class Config
{
	
	
	///// VARIABLES
	
	public static boolean adjusted = false; // Pause the game
	public static boolean gameOver = false; // Stop running the level

	public static boolean soundOn = false; // Turn on the sound
 	public static int healthBase = 30; // The X placement of the Player at the start
	public static int healthFull = 45; // The Y placement of the Player at the start
 	public static int lives = 5; // the number of player lives to start the game
	public static int maxLevel = 9;
	public static int stepSize = 3;
	public static int shotSpeed = 4; // Set how fast the player will be allowed to shoot
	public static int bombCount = 3; // the number of player bombs to start the game
	/**
	 * Depends on GameUtils.fontHeight, so GameUtils initialises first. drawLabelBox uses this as
	 * the label box height.
	 */
	public static final int headerHeight = GameUtils.lineHeight + 3; // the height of the status bar
	


	///// CONSTANTS

	public static final String RECORD_NAME = "a"; // The name of the record store to read/write


	///// END OF FILE
}
