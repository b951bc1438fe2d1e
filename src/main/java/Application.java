/*
 * MIDlet entry point that creates the game canvas, drives it from a background loop thread and
 * hands out resource bytes. Bytes come from plain jar resources through readResource, or from two
 * packed blobs, "/b" and "/a", which are each read in full on first use into static offset tables
 * and data arrays. readPackedResource turns a name into a "/b" entry index by its position in
 * resourceNames, while readEntryAt takes a "/a" index directly. The constructor must run first,
 * since every reader calls getClass() on the static instance. run() calls canvas.update() about
 * every frameDelay milliseconds until quit is set, and skips updates while paused.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Application extends MIDlet implements Runnable, CommandListener
{
	/**
	 * Set by the constructor; the resource readers call getClass() on it.
	 */
	public static Application instance;

	public GameCanvas canvas;
	
	private static boolean quit;
	public static boolean paused;	
	private boolean started = false;
	
	// SMS channel taken from the application properties
	public static String smsChannel;
	
	// Resources
	public static String[] resourceNames = { "0.mid","1.bin","1_0.plte","1_2.plte","1_3.plte",
		"1_4.plte","10.bin","11.bin","13.bin","14.bin","15.bin","16_0.plte","16_2.plte",
		"16_3.plte","16_4.plte","2.bin","3.bin","4.bin","5.bin","6.bin","7.bin","8.bin",
		"9.bin","ADJUSTMENTS_0.txt","ADJUSTMENTS_1.txt","ADJUSTMENTS_2.txt","char_frames.bin",
		"char_moves.bin","dune_2.plte","dune_3.plte","dune_4.plte","effects.bin","framesInfo.bin",
		"house_0.plte","house_2.plte","house_3.plte","house_4.plte","level0.bin","level1.bin","level10.bin",
		"level11.bin","level2.bin","level3.bin","level4.bin","level5.bin","level6.bin","level7.bin",
		"level8.bin","level9.bin","map.bin","menu.bin","objects_info.bin"}; 
	/**
	 * Built on the first findResourceIndex call; maps each name to its position in resourceNames.
	 */
	public static Hashtable resourceIndex = null;
	/**
	 * Running totals of entry sizes, so entry i spans packOffsets[i] up to packOffsets[i + 1] in
	 * packData.
	 */
	public static int[] packOffsets;
	public static byte[] packData;
		
	public static int[] entryOffsets;
	public static byte[] entryData;
	
	public static final Image loadImage(int imgId) throws Exception 
	{
		// These three ids load from the jar root and every other id from /frames/, e.g. 7 gives
		// "/frames/7.png" and 15 gives "/15.png".
		if(imgId != 1999 && imgId != 2000 && imgId != 15)
			return Image.createImage("/frames/" + imgId + ".png");
		return Image.createImage("/" + imgId + ".png");
	}
	public static final int findResourceIndex(String name)
	{
		if (resourceIndex == null)
		{
			resourceIndex = new Hashtable(100);
			for (int i = 0; i < resourceNames.length; i++)
			{
				resourceIndex.put(resourceNames[i], new Integer(i));
			}
		}
		Integer index;
		// An unknown name gives -1, which readPackedResource turns into null.
		if ((index = (Integer)resourceIndex.get(name)) == null)
		{
			return -1;
		}
		return index;
	}
		
	public static final byte[] readResource(String name) throws Exception
	{
		System.out.println("Application getResource():" + name + " In");
		
		InputStream is = instance.getClass().getResourceAsStream(name);
		int len = 0;
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// len stays non-negative until read() reports end of stream with -1, which ends the loop.
		while (len >= 0)
		{
			if ((len = is.read(buffer, 0, buffer.length)) > 0)
			{
				bos.write(buffer, 0, len);
			}
		}
		is.close();
		
		System.out.println("Application getResource():" + name + " Out");
		
		return bos.toByteArray();
	}
	
	public static final byte[] readPackedResource(String name) throws Exception
	{
		int ri;
		if ((ri = findResourceIndex(name)) == -1)
		{
			return null;
		}
		if (packOffsets == null)
		{
			// Read the pack file: little-endian entry count, entry sizes, then the data
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/b"));
			
			// Each byte is read signed and 256 is added to negatives to make it unsigned; bytes
			// 0x34 then 0x01 give 52 + 1 * 256 = 308 entries.
			int packEntryCount = dis.readByte();
			if (packEntryCount < 0) packEntryCount += 256;
			int high = dis.readByte();
			if (high < 0) high += 256;
			packEntryCount += high * 256;
			
			packOffsets = new int[packEntryCount];
			packOffsets[0] = 0;
			// Each later byte pair is a size added to the previous offset; sizes 10 and 20 give
			// offsets 0, 10, 30.
			for (int i = 1; i < packEntryCount; i++)
			{
				int low = dis.readByte();
				if (low < 0) low += 256;
				high = dis.readByte();
				if (high < 0) high += 256;
				packOffsets[i] = packOffsets[i - 1] + (low + high * 256);
			}
			
			// Data length equals the last offset, because the first offset is 0.
			packData = new byte[packOffsets[packEntryCount - 1] - packOffsets[0]];
			int packDataRead = 0;
			// read() may return fewer bytes than asked for, so it repeats until the array is full.
			while (packDataRead < packData.length)
			{
				int len;
				if ((len = dis.read(packData, packDataRead, packData.length - packDataRead)) > 0)
				{
					packDataRead += len;
				}
			}
			dis.close();
		}
		
		// ri + 1 must be below the entry count read from the pack.
		byte[] result = new byte[packOffsets[ri + 1] - packOffsets[ri]];
		System.arraycopy(packData, packOffsets[ri], result, 0, packOffsets[ri + 1] - packOffsets[ri]);
		return result;
	}

	public static final byte[] readEntryAt(int index) throws Exception
	{
		// Same layout as "/b", but the caller addresses an entry by number instead of by name.
		if (entryOffsets == null)
		{
			// Read the entries file: little-endian entry count, entry sizes, then the data
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/a"));
			
			int entryCount = dis.readByte();
			if (entryCount < 0) entryCount += 256;
			int high = dis.readByte();
			if (high < 0) high += 256;
			entryCount += high * 256;
			
			entryOffsets = new int[entryCount];
			entryOffsets[0] = 0;
			for (int i = 1; i < entryCount; i++)
			{
				int low = dis.readByte();
				if (low < 0) low += 256;
				high = dis.readByte();
				if (high < 0) high += 256;
				entryOffsets[i] = entryOffsets[i - 1] + (low + high * 256);
			}
			
			entryData = new byte[entryOffsets[entryCount - 1] - entryOffsets[0]];
			int entryDataRead = 0;
			while (entryDataRead < entryData.length)
			{
				int len;
				if ((len = dis.read(entryData, entryDataRead, entryData.length - entryDataRead)) > 0)
				{
					entryDataRead += len;
				}
			}
			dis.close();
		}
		
		// index must be between 0 and the entry count minus 2.
		byte[] result = new byte[entryOffsets[index + 1] - entryOffsets[index]];
		System.arraycopy(entryData, entryOffsets[index], result, 0, entryOffsets[index + 1] - entryOffsets[index]);
		return result;
	}
	
	/**
	 * Milliseconds from the start of one canvas update to the start of the next.
	 */
	private static int frameDelay = 100;
	
	public Application()
	{
		instance = this;
		// quit is static, so it is cleared here to let the new loop run.
		quit = false;
		
		// Initialize the canvas
		canvas = new GameCanvas();
		canvas.start();
		
		// Read the properties
		try
		{
			smsChannel = getAppProperty("SMS-Channel");
			// "03E" is used when the property is missing or empty, and also when reading it
			// throws.
			if (smsChannel == null || smsChannel.length() <= 0)
			{
				smsChannel = "03E";
			}
		}
		catch (Exception et)
		{
			smsChannel = "03E";
		}
		
		System.out.println("Tile:172");
	}

	public final void run()
	{
		long lastTime = System.currentTimeMillis();
		
		while (!quit)
		{
			if (!paused)
			{
				canvas.update();
				
				// Delay
				while (lastTime + frameDelay > System.currentTimeMillis())
				{
					Thread.yield();
				}
				lastTime = System.currentTimeMillis();
			}
			
			try{
				// This also runs while paused, so a paused loop sleeps instead of spinning.
				Thread.sleep(10);
			}catch (Exception t) { }
			Thread.yield();
		}
	}
	
	public final void startApp() throws MIDletStateChangeException
	{
		// Only the first call shows the canvas and starts the loop thread; later calls just notify
		// the canvas, as pauseApp leaves the thread running.
		if (!started)
		{		
			paused = false;
				
			// Show the canvas and start the thread
			started = true;
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(this).start();
		}
		else
			canvas.showNotify();
	}

	public final void pauseApp()
	{
		// Hide the canvas
		canvas.hideNotify();
	}

	public final void destroyApp(boolean doesReallyWish) throws MIDletStateChangeException
	{		
	}

	public final void commandAction(Command c, Displayable d)
	{
		// The first soft key command presses key -7 and any other command presses -6; nothing
		// happens while softKeyCommands is null.
		if(GameUtils.softKeyCommands != null)
		{
			if(c == GameUtils.softKeyCommands[0])
				canvas.keyPressed(-7);
			else
				canvas.keyPressed(-6);
		}
	}
}
