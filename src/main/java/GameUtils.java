import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers shared by every screen: screen size, save buffer, string tables, image cache,
 * fade, PNG assembly and sound. The empty instance methods are hooks that GameCanvas calls on the
 * current screen object.
 */
public class GameUtils
{

	
	///// VARIABLES
	
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE); // The game font
	/**
	 * Computed at class initialisation from font, so font must stay declared above this
	 * line.
	 */
	public static int lineHeight = GameUtils.font.getHeight() ; // The height of the game font
	private static Random random = new Random();
	public static int screenWidth, screenHeight, dialogY; // The screen dimensions
	public static GameCanvas displayable; // The canvas object holding the game
	public static int currentState, nextState; // The current game state, the new game state
	public static byte[] saveData; // The game data stored on the mobile phone
	public static int tick,lastKey,key; // The frame counter and key code
	public static long lastInputTime; // The time of the last key press, for the idle autosave
	static
	{
		textOkCmd = new Command( "", Command.SCREEN, 2 );
	}
	/**
	 * Only weaponCommand is created by this declaration; the others stay null until init.
	 * GameCanvas compares soft key slot 0 to weaponCommand by identity, so this object must not be
	 * replaced.
	 */
	public static Command leftCmd, startLeftCmd, mapLeftCmd, rightCmd, downCommand, startRightCmd, mapRightCmd, textLeftCmd, textRightCmd, missionLeftCmd, shopLeftCmd, textOkCmd, weaponCommand = new Command( "更换武器", Command.SCREEN, 1 ); // Different commands used to create the menu
	public static Command[] softKeyCommands; // Array of menu commands used for the left and right softkeys
	private static Image[] imageCache; // Cache that holds soft images used in the game
	private static long[] imageUseTimes; // The time a soft image was last used
	private static int imageCacheTick = 0; // The time right now in soft image iterations
	/**
	 * The sweep runs once the tick passes 2 * 100 = 200. An image last requested at tick 150
	 * survives with its time reset to 0. It is then dropped at the next sweep unless it is
	 * requested again at tick 100 or later.
	 */
	private static int imageCacheLimit = 100; // Use time below which a cached image is dropped
	public static String[] labels; // The definitions of the text commands
	public static int transitionStep; // The frame to be used in the screen fading transition
	private static int frameIndex[][]; // Image id and sub-frame index of each frame
	private static int frameData[][][]; // Array with every frame in the game
	public static int plteTag = 'P' << 24 | 'L' << 16 | 'T' << 8 | 'E'; // The PLTE tag
	private static byte[] midiData; // Array holding the midi music file
	private static Player musicPlayer; // The game player object responsible for playing music
	private static int vibrateDelay = 0; // Number of music calls to skip after a vibration




	///// METHODS
	
	// Initializes the resources
	public static final void init( int screenWidth, int screenHeight, GameCanvas canvas )
	{
		GameUtils.screenWidth = screenWidth;
		GameUtils.screenHeight = screenHeight;
		// Centres a dialog row of at least 15 pixels, 2 pixels higher. For example, height 300 and
		// font 20 gives 150 - 10 - 2 = 138.
		GameUtils.dialogY = GameUtils.screenHeight / 2 - Math.max( GameUtils.lineHeight, 15) / 2 - 2;
		GameUtils.displayable = canvas;
		// Must be allocated before loadRecordStore. A shorter stored record leaves the tail zero,
		// and a longer one is cut to 1491 bytes.
		saveData = new byte[1491];
		loadRecordStore(); // load the data from the record store
		
		// Load the commands displayed in menus
		loadText( "command_labels.txt" );
		// getText reads whichever table was loaded last, so every command is built before a later
		// loadText can replace the table.
		leftCmd = new Command( getText( 0 ), Command.SCREEN, 2 );
		startLeftCmd = new Command( getText( 1 ), Command.SCREEN, 2 );
		mapLeftCmd = new Command( getText( 2 ), Command.SCREEN, 1 );
		rightCmd = new Command( getText( 3 ), Command.SCREEN, 1);
		downCommand = new Command( getText( 4 ), Command.SCREEN, 1 );
		startRightCmd = new Command( getText( 5 ), Command.SCREEN, 1 );
		new Command( getText( 6 ), Command.SCREEN, 1 );
		mapRightCmd = new Command( getText( 7 ), Command.SCREEN, 1 );
		textLeftCmd = new Command( getText( 8 ), Command.SCREEN, 1 );
		textRightCmd = new Command( getText( 9 ), Command.SCREEN, 2 );
		missionLeftCmd = new Command( getText( 10 ), Command.SCREEN, 2 );
		shopLeftCmd = new Command( getText( 10 ), Command.SCREEN, 1 );
		// Name slot: 16 bytes at offset 10 in writeUTF form, so at most 14 encoded bytes. An
		// all-zero slot reads back as "".
		GameScreen.playerName = readString( 10, 16 ).trim(); // read player's name
		
		// An empty name or one over 7 characters gets entry 4 of the high score table. labels then
		// stays set to that table.
		if ( GameScreen.playerName.length() == 0 || GameScreen.playerName.length() > 7 )
		{
			loadText("high_scores.txt");
			GameScreen.playerName = getText( 4 );
		}
		// Rows of two signed bytes: image id, then sub-frame index. A sub-frame of -1 means the
		// whole image.
		frameIndex = loadIntMatrix( "framesInfo.bin", 2, true );
	}
	
	
	public static final String readString( int offset, int length ) // Read a string from a record store
	{
		String string = "";
		// The stream is limited to this slot. If the stored UTF length runs past the slot, readUTF
		// fails and "" is returned.
		DataInputStream dis = new DataInputStream( new ByteArrayInputStream( saveData, offset, length ) );
		try
		{
			string = dis.readUTF();
			dis.close();
		}
		catch ( Exception ex ) {}
		
		return string;
	}
	
	
	/**
	 * Writes a 2-byte length and then the encoded text. Callers keep this within the slot; a
	 * 7-letter ASCII name takes 9 bytes.
	 */
	public static final void saveText( String string, int offset ) // Write a string to a record store
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(); // create a byte array output stream
		DataOutputStream outStream = new DataOutputStream( out ); // create a data output stream
		try
		{
			outStream.writeUTF( string );
			outStream.close();
		}
		catch ( Exception ex ) {}
		byte[] result = out.toByteArray();
		System.arraycopy( result, 0, saveData, offset, result.length );
	}


	public static final void setCommands( Command leftCmd, Command rightCmd ) // Set the commands shown on the two soft keys
	{
		if ( softKeyCommands == null )
		{
			softKeyCommands = new Command[2];
		}
		// Slot 0 is drawn at the left edge and is tested with key -6 in GameCanvas.getGameAction.
		// Slot 1 is drawn at the right edge.
		softKeyCommands[0] = rightCmd;
		softKeyCommands[1] = leftCmd;
	}


	/**
	 * Returns a cached image, loading it on a miss. Ids must be 0 to 234, the cache size.
	 */
	public static final Image getImage( int id )
	{
		Image image;
		imageCacheTick++; // increase the image cache time
		if ( imageCacheTick > imageCacheLimit * 2 ) // if the time is past the limit
		{
			imageCacheTick = 0; // reset the cycle
			for ( int i = 0 ; i < 235 ; ++i ) // for each cached image
			{
				if ( imageCache[i] != null ) // if the image is being used
				{
					if ( imageUseTimes[i] < imageCacheLimit ) // if it's not used enough
					{
						imageCache[i] = null; // remove it
						imageUseTimes[i] = 0L; // clear it use time
					}
					else
					{
						imageUseTimes[i] = 0L; // reset the use time
					}
				}
			}
		}
		// These ids share one cached image, so only the first id of each group is ever loaded.
		if ( id == 115 || id == 116 )
		{
			id = 114;
		}
		if ( id == 224 || id == 225 )
		{
			id = 223;
		}
		if ( imageCache == null ) // create the image cache and use time
		{
			imageCache = new Image[235]; 
			imageUseTimes = new long[235];
		}
		// Stamped before the lookup, so hits and fresh loads both count as a use in this cycle.
		imageUseTimes[id] = imageCacheTick; // set the use time of the image
		if ( imageCache[id] != null ) // if the image is in cache
		{
			image = imageCache[id]; // give it
		}
		else // otherwise, load the image
		{
			boolean loaded = false; // track whether or not the image is loaded
			// Loading is retried until an image is created. No retry limit exists.
			while ( !loaded ) // while the image is not loaded
			{
				try
				{
					
					// This id set must match the ranges in createPaletteImage. These entries are
					// complete PNG files; all other ids are in the packed form read by
					// encodeBytesAsPng.
					if ( ( id >= 172 && id < 176 ) || id == 182 || id == 196 || id == 207 )
					{
						image = createPaletteImage( id );
					}
					else
					{
						byte[] data = Application.readEntryAt( id ); // read the image data
						data = encodeBytesAsPng( data );
						image = Image.createImage( data, 0, data.length ); // create the image
					}
				}
				catch ( Exception ex ) // otherwise
				{
					image = null;
				}
				if ( image != null ) // if the image is not null
				{
					imageCache[id] = image; // set it in the cache
					loaded = true; // set 'loaded' to true
				}
			}
			image = imageCache[id]; // set the image
		}
		return image; // return the image
	}


	/**
	 * Requires a prior getImage call, since that call creates the arrays. The gc and sleep give
	 * the collector time to free image memory before new loads.
	 */
	public static final void clearImageCache() // Clear the image cache
	{
		for ( int i = 0 ; i < 235 ; ++i ) // for each image in the cache
		{
			imageCache[i] = null; // clear the image
			imageUseTimes[i] = 0L; // reset the use time
		}
		// Force the JVM to collect the garbage
		System.gc();
		Thread.yield();
		try
		{
			Thread.sleep( 50 );
		}
		catch ( Exception ex ) {}
	}


	public static final byte[] readResource( String name ) // Read a resource
	{
		try
		{
			return Application.readResource( name );
		}
		catch ( Exception e )
		{
			return null;
		}
	}
	
	public static final byte[] readResourceById( int id ) // Read a resource
	{
		try
		{
			return Application.readEntryAt( id );
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	
	/**
	 * Rows are resource length / width, and trailing bytes are ignored. Unsigned mode maps byte -1
	 * to 255; signed mode keeps -1. A missing resource throws on .length.
	 */
	public static final int[][] loadIntMatrix( String dataFile, int width, boolean			signed )
	{
		byte[] tmp;
		int[][] result = new int[( tmp = GameUtils.readResource( dataFile ) ).length / width][width];
		for ( int i = 0 ; i < result.length ; ++i ) // for each row
		{
			result[i] = new int[width]; // create a new array with the given width
			for ( int j = 0 ; j < width ; ++j ) // for each element in the row
			{
				if ( !signed && tmp[i * width + j] < 0 )
				{
					result[i][j] = ( tmp[i * width + j] + 256 );
				}
				else
				{
					result[i][j] = ( tmp[i * width + j] );
				}
			}
		}
		return result;
	}
	
	
	public static final void loadText( String name ) // Load the strings into the game
	{
		try
		{
			// "command_labels.txt" becomes the table key "STR_COMMAND_LABELS". A name without a
			// dot throws, and labels is left unchanged.
			int stri = name.indexOf( "." );
			labels =  GameStrings.lookup( "STR_" + name.substring( 0, stri ).toUpperCase() );
		}
		catch ( Exception e )
		{
			log("Error: " + e);
		}
	}


	/**
	 * Every entry must end with '|'; text after the last pipe is dropped. "a|b|c" gives {"a","b"},
	 * "a||" gives {"a",""}, and text with no pipe sets labels to null.
	 */
	public static final void loadFile( String name ) // Load the strings and separate the parts with a pipe
	{
		// Read the resource from a file
		String list = new String( readResource( name ) );
		String[] tmp = null; // Array at first is null
		for ( int last = 0, next = 0 ; last >= 0 && last < list.length() ;  )
		{
			if ( ( next = list.indexOf( '|', last ) ) >= 0 ) // If there is a pipe character...
			{
				if ( tmp != null ) // and the array is not 'null'
				{
					String tmp2[] = tmp; // copy 'tmp' into 'tmp2'
					tmp = new String[tmp.length + 1]; // 'tmp' consists of 'tmp2' and another 'null' string
					for ( int j = tmp2.length - 1 ; j >= 0 ; --j ) // for each element in 'tmp2'
					{
						tmp[j] = tmp2[j]; // ...copy the elements into 'tmp'
					}
				}
				else
				{
					tmp = new String[1]; // size the 'tmp' array at 1
				}
				tmp[tmp.length - 1] = list.substring( last, next ); // get the string before next
				last = next + 1; // continue after the pipe character
			}
			else
			{
				last = -1; // no more pipes, stop
			}
		}
		labels = tmp; // set the labels on the resource
	}


	public static final String getText( int index ) // Get the string from the resource
	{
		// Out-of-range indexes give null rather than throwing. labels itself must already be set.
		if ( index < 0 || index >= labels.length )
		{
			return null;
		}
		return labels[index];
	}

	
	/**
	 * Hooks overridden by GameScreen and LevelScreen; GameCanvas drives them.
	 */
	public void update()
	{
	}
	
	
	public void paint( Graphics g )
	{
	}

	
	public void tick()
	{
	}

	
	public void onKey( int keyCode )
	{
	}
	
	
	public void onRelease()
	{
	}


	public static final void startFade() // Start a fade transition
	{
		// From 1, stepFade returns false five times and then true at step 6, so a transition lasts
		// seven ticks.
		transitionStep = 1; // set the transition step to '1'
	}


	public static final void drawFade( Graphics g ) // Draw the fade for the transition
	{
		// These states never show the fade.
		if ( ( GameUtils.currentState == 101 || GameUtils.currentState ==102 || GameUtils.currentState ==0) )
		{
			return;
		}
		if ( transitionStep > 0 )
		{
			g.setColor( 0 );
			// Each band covers step/10 of the width. At width 240 and step 5 both bands reach 120
			// and meet. The extra pixel on the right band covers rounding.
			g.fillRect( 0, 0, screenWidth * transitionStep / 10, screenHeight ); //left band
			g.fillRect( screenWidth - screenWidth * transitionStep / 10, 0, screenWidth * transitionStep / 10 + 1, screenHeight ); //right band
		}
	}


	public static final boolean stepFade() // Run the next fade step on the fade transition
	{
		if ( transitionStep > 5 )
		{
			transitionStep = -1;
			return true;
		}
		++transitionStep;
		return false;
	}

	
	public static final void drawText( Graphics g, String label, int posX, int posY)
	{
		final int widthExt = GameUtils.font.stringWidth(label);
		final int height = Config.headerHeight;
		final int barWidth = 6;
		
		// Begin outlining the box...
		g.setColor( 0xFFFFAA ); // color of the box outline
		for ( int i = 1 ; i < barWidth ; ++i ) // from the left side of the box
		{
			// The sloped sides rise toward the label. With height 23, column 1 is 3 pixels tall
			// and column 5 is 19.
			g.fillRect( posX + i, posY + ( height - ( height * i / barWidth ) ), 1, ( height * i / barWidth ) );
		}
		g.fillRect( ( posX + barWidth + 1 ) - 1, posY, widthExt + 2, 1 ); // the top of the box
		for ( int i = 1 ; i < barWidth ; ++i ) // from the right side of the box
		{
			g.fillRect( posX + widthExt + 2 * ( barWidth + 1 ) - i - 1, posY + ( height - ( height * i / barWidth ) ), 1, ( height * i / barWidth ) );
		}
		
		// Fill the interior of the box as white
		g.setColor( 0xFFFFFF );
		g.fillRect( ( posX + barWidth + 1 ) - 1, posY + 1, widthExt + 2, height - 1 ); // middle box

		// Draw the label in red
		g.setColor( 0xff0000 ); // red
		g.drawString( label, posX + barWidth + 1, posY + 2, Graphics.LEFT | Graphics.TOP );
		
		// Leaves the outline colour set for the caller.
		g.setColor( 0xFFFFAA ); // color of the box outline
	}

	
	public static final void drawUpArrow( Graphics g, int posX, int posY, int width, int height )
	{
		for ( int i = 1 ; i <= height ; ++i )
		{
			// Row i is width*i/height wide and centred, forming a triangle. With width 100 and
			// height 10, row 1 is 10 wide at offset 45. A zero size draws nothing and never
			// divides.
			g.fillRect( posX + ( width - width * i / height ) / 2, posY + i - 1, width * i / height, 1 );
		}
	}


	public static final void drawDownArrow( Graphics g, int posX, int posY, int width, int height )
	{
		for ( int i = 1 ; i <= height ; ++i )
		{
			g.fillRect( posX + ( width - width * i / height ) / 2, posY + height - i, width * i / height, 1 );
		}
	}


	public static final void drawLeftArrow( Graphics g, int posX, int posY, int width, int height )
	{
		for ( int i = 1 ; i <= width ; ++i )
		{
			g.fillRect( posX + i - 1, posY + ( height - height * i / width ) / 2, 1, height * i / width );
		}
	}


	public static final void drawRightArrow( Graphics g, int posX, int posY, int width, int height )
	{
		for ( int i = 1 ; i <= width ; ++i )
		{
			g.fillRect( posX + width - i, posY + ( height - height * i / width ) / 2, 1, height * i / width );
		}
	}



	public final static void loadFrameData( int id ) // Load the frames from the file
	{
		// Each file is loaded once, and the array grows to id + 1 with existing entries kept.
		if ( frameData == null || frameData.length <= id || frameData[id] == null )
		{
			if ( frameData == null )
			{
				frameData = new int[id + 1][][];
			}
			else if ( frameData.length <= id )
			{
				int frames[][][] = frameData;
				frameData = new int[id + 1][][];
				System.arraycopy( frames, 0, frameData, 0, frames.length );
			}
			// Rows of four unsigned bytes. Columns 2 and 3 are read as frame width and height.
			frameData[id] =
					loadIntMatrix( Integer.toString( id ) + ".bin", 4, false );
		}
	}
	



	public static final void drawImage( Graphics g, int frame, int x, int y, int anchor ) // Draw an image on the graphics object
	{
		// Frame 10001 is drawn as image 6. Any failure draws nothing.
		if ( frame == 10001 )
		{
			frame = 6;
		}
		try
		{
			g.drawImage( getImage( frame ), x, y, anchor );
		}
		catch ( Exception ex ) {}
	}


	public final static int spriteHeight( int i )
	{
		// A sub-frame of -1 takes its size from the whole image.
		if ( frameIndex[i][1] == -1 )
		{
			return getImage( frameIndex[i][0] ).getHeight();
		}
		loadFrameData( frameIndex[i][0] );
		return frameData[frameIndex[i][0]][frameIndex[i][1]][3];
	}

	 

	public final static int getFrameWidth( int i )
	{
		if ( frameIndex[i][1] == -1 )
		{
			return getImage( frameIndex[i][0] ).getWidth();
		}
		loadFrameData( frameIndex[i][0] );
		return frameData[frameIndex[i][0]][frameIndex[i][1]][2];
	}
	

	public static final int randomInt( int max ) // Return a random integer less than the max value
	{
		// A max of zero or below gives 0.
		if ( max <= 0 )
		{
			return 0;
		}
		return Math.abs( random.nextInt() ) % max;
	}
	
	
	public static final void setInt( int integer, int pos ) // Write a 24-bit integer
	{
		for ( int i = 0 ; i < 3 ; ++i )
		{
			// Little-endian; bits above 23 are dropped, so 0x123456 is stored as 56 34 12.
			// readInt returns 0 to 16777215, so negative values do not round-trip.
			saveData[pos + i] = (byte) ( ( integer >> ( 8 * i ) ) & 0xFF );
		}
	}


	public static final int readInt( int pos ) // Read a 24-bit integer
	{
		int integer = 0;
		for ( int i = 0 ; i < 3 ; ++i )
		{
			integer += ( saveData[pos + i] & 0xFF ) << ( 8 * i );
		}
		return integer;
	}




	public static final void saveGame() // Save the game data to the record store
	{
		byte[] data = saveData;
		RecordStore recordStore = null;
		try
		{
			recordStore =
					RecordStore.openRecordStore( Config.RECORD_NAME, true );
			if ( recordStore.getNumRecords() > 0 ) // if the record store already exists
			{
				// Overwrites the most recently added record, the same one loadRecordStore reads.
				// Errors are ignored, but the store is closed.
				recordStore.setRecord( recordStore.getNextRecordID() - 1,
									   data, 0, data.length );
			}
			else
			{
				recordStore.addRecord( data, 0, data.length );
			}
			recordStore.closeRecordStore();
		}
		catch ( Exception ex )
		{
			try { recordStore.closeRecordStore(); } catch ( Exception e ) {}
		}
	}
	
	
	private static void loadRecordStore() // Load the game data from the record store
	{
		try
		{
			byte[] data = null;
			RecordStore recordStore =
					RecordStore.openRecordStore( Config.RECORD_NAME, false );
			data = recordStore.getRecord( recordStore.getNextRecordID() - 1 );
			recordStore.closeRecordStore();
			for ( int i = Math.min( GameUtils.saveData.length, data.length ) -1; i >= 0; --i )
			{
				GameUtils.saveData[i] = data[i];
			}
		}
		catch ( Exception ex ) {}
	}


	/**
	 * Big-endian, as PNG stores chunk lengths and types.
	 */
	public static final int readInt32( byte[] b, int pos ) // Read a big-endian 32-bit integer
	{
		return ( ( b[pos] & 255 ) << 24 ) | ( ( b[pos + 1] & 255 ) << 16 ) |
				( ( b[pos + 2] & 255 ) << 8 ) | ( b[pos + 3] & 255 );
	}
	
	//palette png image
	public static final Image createPaletteImage( int i )
	{
		byte[] pngBytes = readResourceById( i );
		// Theme 1 uses the palette stored in the image.
		if(GameScreen2.levelType != 1)
		{
			byte[] patchImage ; 
			if ( i >= 172 && i < 176 )
			{
				patchImage = readResource( "1_" + Integer.toString( GameScreen2.levelType ) + ".plte" );
			}
			else if(i == 182 || i == 196)
			{
				patchImage = readResource( "house_" + Integer.toString( GameScreen2.levelType ) + ".plte" );
			}
			else if(i == 207)
			{
				patchImage = readResource( "16_" + Integer.toString( GameScreen2.levelType ) + ".plte" );
			}
			else{
				patchImage = null;
			}
			// Find the PLTE chunk and replace its data and CRC with the theme palette
			int index = 8;
			int length = readInt32( pngBytes, index );
			while ( readInt32( pngBytes, index + 4 ) != plteTag )
			{
				index += 12 + length;
				length = GameUtils.readInt32( pngBytes, index );
			}
			index += 8;
			// Copies the palette data and its CRC from byte 8 of the theme file. Both palettes
			// must have the same length.
			for ( int j = 0 ; j < length + 4 ; ++j )
			{
				pngBytes[index + j] = patchImage[j + 8];
			}
		}
		return Image.createImage( pngBytes, 0, pngBytes.length );
	}
	
	// The sound screen keeps no options of its own beyond saveData[5]
	public static final void initSoundOptions()
	{
	}
	
	public static final void loadMusic( )
	{
		try
		{
			midiData = GameUtils.readResource("0.mid");
		}
		catch ( Exception ex )
		{
		}
	}
	
	/**
	 * Only id 0 plays. It is skipped while a vibration delay is pending, while playing, or when
	 * save byte 5 is nonzero. On the first call getState throws and is ignored.
	 */
	public static final void playMusic( int musicId )
	{
		if ( vibrateDelay > 0 )
		{
			vibrateDelay--;
			return;
			}
		try
		{
				if ( musicPlayer.getState() == Player.STARTED )
				{
					return;
				}
			}
			catch ( Exception ex )
			{
			}
		if ( musicId != 0 ) 
		{
			return; 
		}
		if ( saveData[5] != 0 ) {
			return;		
			}
		try
		{
			if ( musicPlayer == null )
			{
				// midiData must already be loaded by loadMusic.
				musicPlayer =
						Manager.createPlayer( new ByteArrayInputStream(
						midiData ), "audio/midi" );
				musicPlayer.addPlayerListener( displayable );
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.start();
			}
			else
			{
				musicPlayer.stop();
				musicPlayer.start();
			}
		}
		catch ( Exception ex )
		{
		}
	}
	
	public static final void restartMusic(int musicID)
	{
		playMusic(musicID);
	}
	
	public static final void stopMusic()
	{
		try
		{
			if ( musicPlayer != null )
			{
				// Closing stops the music; clearing the reference makes the next playMusic build a
				// new player.
				musicPlayer.close();
				musicPlayer = null;
			}
		}
		catch ( Exception ex )
		{
		}
	}
	
	/**
	 * No vibration while music plays or when save byte 6 is nonzero. Afterwards the next two
	 * playMusic calls return early.
	 */
	public static final void vibrate()
	{
		try
		{
				if ( musicPlayer.getState() == Player.STARTED )
				{
					return;
				}
			}
			catch ( Exception ex )
			{
			}
		try{
			if ( saveData[6] != 0 ) {
				return;		
			}
			vibrateDelay = 2;
			Display.getDisplay(Application.instance).vibrate(100); 
		}catch(Throwable exception)  {}
	}
	
	public static final void stopVibrate()
	{
		try
		{
			Display.getDisplay(Application.instance).vibrate(0);
		}
		catch ( Throwable ex )
		{
		}
	}
	
	//debug method
	public static final void log(String op)
	{
		System.out.println(op);
	}
	
	
	
	/**
	 * Writes signature, IHDR, PLTE, optional tRNS, IDAT and IEND. idat must already hold
	 * compressed PNG image data. skip holds (start, count) pairs into 16-bit palette entries, and
	 * size -1 means the rest of idat.
	 */
	public static final byte[] encodePng( int w, int h, int depth,
										  byte[] idat, int offset, int size,
										  byte[] plteChunk, int plteOffset,
										  int[] skip,
										  int alpha_table, int alpha_idx )
			throws Exception
	{
		// Number of indexed colors.
		int ncolors = 0;
		if ( size == -1 )
		{
			size = idat.length - offset;
		}
		for ( int j = 0 ; j != skip.length ; j += 2 ) // pairs of start index and count
		{
			ncolors += skip[j + 1];
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream( baos );
		// Resets the shared CRC. Each chunk's CRC covers type and data but not the length, so
		// every chunk ends with crcFinish. Two encodes must not interleave.
		crcFinish(); // Reset the CRC
		// Write PNG signature.
		dos.write( pngSignature );
		// Write IHDR chunk.
		dos.writeInt( 0x0D ); // chunk data size
		dos.write( ihdrType );
		crcUpdateAll( ihdrType );
		dos.writeInt( w );
		crcUpdateInt( w );
		dos.writeInt( h );
		crcUpdateInt( h );
		dos.writeByte( depth );
		crcUpdateByte( depth );
		dos.writeByte( 0x03 );	// color type 3: indexed color
		crcUpdateByte( 0x03 );
		dos.writeByte( 0x00 );	// standard
		crcUpdateByte( 0x00 );
		dos.writeByte( 0x00 );	// standard
		crcUpdateByte( 0x00 );
		dos.writeByte( 0x00 );	// non-interlaced
		crcUpdateByte( 0x00 );
		dos.writeInt( crcFinish() );
		// Write PLTE chunk.
		dos.writeInt( ncolors * 3 ); // chunk data size
		dos.write( plteType );
		crcUpdateAll( plteType );
		for ( int j = 0 ; j != skip.length ; j += 2 )
		{
			for ( int l = skip[j] ; l != skip[j] + skip[j + 1] ;
				  ++l )
			{
				// 16-bit entry holding 4-bit alpha, red, green and blue
				int index =
						( ( plteChunk[plteOffset + 2 * l] << 8 ) & 0xff00 ) |
						( plteChunk[plteOffset + 2 * l + 1] & 0x00ff );
				// 4 bits per channel, widened by repeating the nibble. 0xF3A0 gives red 0x33,
				// green 0xAA and blue 0x00.
				int red = index >> 8;
				int green = index >> 4;
				int blue = index;
				red &= 0xf;
				green &= 0xf;
				blue &= 0xf;
				red |= red << 4;
				green |= green << 4;
				blue |= blue << 4;
				dos.writeByte( ( ( byte )red ) );
				crcUpdateByte( ( ( byte )red ) );
				dos.writeByte( ( ( byte )green ) );
				crcUpdateByte( ( ( byte )green ) );
				dos.writeByte( ( ( byte )blue ) );
				crcUpdateByte( ( ( byte )blue ) );
			}
		}
		dos.writeInt( crcFinish() );
		// Write tRNS chunk.
		if ( alpha_table >= 0 && alpha_idx == 255 )
		{
			// Single byte: palette entry 0 gets alpha alpha_table.
			dos.writeInt( 1 );
			dos.write( trnsType );
			crcUpdateAll( trnsType );
			dos.writeByte( alpha_table );
			crcUpdateByte( alpha_table );
			dos.writeInt( crcFinish() );
		}
		else if ( alpha_table >= 0 && alpha_idx != 255 )
		{
			dos.writeInt( ncolors );
			dos.write( trnsType );
			crcUpdateAll( trnsType );
			for ( int j = 0 ; j != ncolors ; ++j )
			{
				// Every entry gets alpha alpha_idx, except entry alpha_table, which is fully
				// transparent.
				if ( j != alpha_table )
				{
					dos.write( alpha_idx );
					crcUpdateByte( alpha_idx );
				}
				else
				{
					dos.write( 0 );
					crcUpdateByte( 0 );
				}
			}
			dos.writeInt( crcFinish() );
		}
		else if ( alpha_table == -2 ) // alpha taken from the palette entries
		{
			dos.writeInt( ncolors );
			dos.write( trnsType );
			crcUpdateAll( trnsType );
			for ( int j = 0 ; j != skip.length ; j += 2 )
			{
				for ( int l = skip[j] ; l != skip[j] + skip[j + 1] ;
					  ++l )
				{
					int t = plteChunk[plteOffset + 2 * l] << 8;
					t &= 0xff00;
					int k = plteChunk[plteOffset + 2 * l + 1] & 0xff;
					int u = t | k;
					// The top nibble is the alpha. 0xF3A0 gives 0xFF.
					u >>= 12;
					u &= 0xf;
					u |= u << 4;
					dos.writeByte( ( ( byte )u ) );
					crcUpdateByte( ( ( byte )u ) );
				}
			}
			dos.writeInt( crcFinish() );
		}
		// Write IDAT chunk.
		dos.writeInt( size ); // chunk data size
		dos.write( idatType );
		crcUpdateAll( idatType );
		dos.write( idat, offset, size );
		crcUpdate( idat, offset, size );
		dos.writeInt( crcFinish() );
		// Write IEND chunk.
		dos.writeInt( 0 ); // chunk data size
		dos.write( iendType );
		crcUpdateAll( iendType );
		dos.writeInt( crcFinish() );
		dos.close();
		return baos.toByteArray();
	}
	
	
	
	public static final byte[] encodeBytesAsPng( byte[] bytes ) throws Exception
	{
		// Packed layout: depth, width, height, palette count n, then n 16-bit entries, then image
		// data. Width and height are at most 255. With n = 16 the image data starts at 4 + 32 =
		// 36.
		final byte depth = bytes[0];
		final int width = bytes[1] & 0xff;
		final int height = bytes[2] & 0xff;
		final int plteCount = bytes[3] & 0xff;
		return encodePng( width, height, depth, bytes,
				4 + plteCount * 2, -1, bytes, 4,
				new int[]{0, plteCount},
				-2, 255 );
	}
	
	public static final byte[] pngSignature =
	{
		(byte) 137, 'P', 'N', 'G', (byte) 13, (byte) 10, (byte) 26, (byte) 10
	};
	
	public static final byte[] ihdrType = { 'I', 'H', 'D', 'R' };
	public static final byte[] plteType = { 'P', 'L', 'T', 'E' };
	public static final byte[] idatType = { 'I', 'D', 'A', 'T' };
	public static final byte[] iendType = { 'I', 'E', 'N', 'D' };
	public static final byte[] trnsType = { 't', 'R', 'N', 'S' };
	/**
	 * All ones is the CRC-32 starting value, restored by each crcFinish.
	 */
	public static int crc = -1;
	
	public static final int crcFinish()
	{
		int result = ~crc;
		crc = -1;
		return result;
	}
	
	public static final void crcUpdateByte(int b)
	{
		// Masking after the signed shift acts as an unsigned shift.
		crc = GameUtils.crcTable[( crc ^ (byte) b ) & 0xff]
				^ ( ( crc >> 8 ) & 0x00ffffff );
	}
	
	public static final void crcUpdateAll( byte[] bytes )
	{
		crcUpdate(bytes, 0, bytes.length);
	}
	
	public static final void crcUpdate( byte[] b, int off, int len )
	{
		for ( int i = 0 ; i < len ; ++i )
		{
			crcUpdateByte( b[i + off] );
		}
	}
	
	public static final void crcUpdateInt(int i)
	{
		crcUpdateByte((byte)(i >> 24));
		crcUpdateByte((byte)(i >> 16));
		crcUpdateByte((byte)(i >> 8));
		crcUpdateByte((byte)i);
	}
	
	public static final int[] crcTable = new int[256];
	
	static
	{
		// Build the CRC-32 table from the bit positions of the polynomial's terms
		final byte[] shift_bits =
		{
			0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26
		};
		int poly = 0;
		for ( int b = 0 ; b < shift_bits.length ; ++b )
		{
			// Builds the CRC-32 polynomial in reflected form, which PNG chunk CRCs use.
			poly |= ( 1 << ( 31 - shift_bits[b] ) );
		}
		for ( int i = 0 ; i < 256 ; ++i )
		{
			int c = i;
			for ( int j = 0 ; j < 8 ; ++j )
			{
				// Masking the signed shift clears the sign bit, as an unsigned shift would.
				c = ( ( c & 1 ) != 0 ) ? ( poly ^ ( c >> 1 & 0x7fffffff ) )
						: ( c >> 1 & 0x7fffffff );
			}
			crcTable[i] = c;
		}
	}

}
