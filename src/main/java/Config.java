/**
 * Starting values and constants read by the game.
 */
public final class Config
{
	
	
	///// VARIABLES
	
	public static boolean adjusted = false; // Pause the game
	public static boolean gameOver = false; // Stop running the level

	public static boolean soundOn = false; // Turn on the sound
 	public static int healthBase = 30; // The player's max health on mission 0, or while saveData[9] is 0
	public static int healthFull = 45; // The player's max health otherwise, and the health that fills the health bar
 	public static int defaultHealth = 5; // the health of an object, and the player's max health before a level sets it
	public static int type6Health = 9; // the health of objects of types 6 and 20
	public static int type28Health = 3; // the health of objects of type 28
	public static int type5Health = 4; // the health of objects of type 5
	public static int type7AimSpeed = 3; // a type 7 character holds fire while its aimTimer is above 9 minus this
	/**
	 * Depends on GameUtils.lineHeight, so GameUtils initialises first. drawText uses this as
	 * the label box height.
	 */
	public static final int headerHeight = GameUtils.lineHeight + 3; // the height of the status bar
	


	///// CONSTANTS

	public static final String RECORD_NAME = "a"; // The name of the record store to read/write


	///// END OF FILE
}
