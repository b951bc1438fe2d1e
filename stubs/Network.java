/**
 * Stand-in for the SMS billing service, which is not rebuilt here. It sends nothing and every
 * send ends unpaid: poll() never reports a paid message, and run() always ends with failed set.
 */
public final class Network implements Runnable
{
	public static boolean failed; // The last send ended without payment
	private String number, text; // The last message handed to send

	public static Network create()
	{
		return new Network();
	}

	// Keeps the message for run(); the caller starts the thread.
	public void send( String number, String text )
	{
		this.number = number;
		this.text = text;
		failed = false;
	}

	public void run()
	{
		// One frame passes before the screens see the send, then the sending page shows a while.
		pause( 150 );
		GameScreen2.smsSending = true;
		pause( 800 );
		GameUtils.log( "SMS to " + number + " not sent: " + text );
		failed = true;
	}

	// Whether the last send was paid: never, here.
	public static boolean poll()
	{
		return false;
	}

	private static void pause( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch ( InterruptedException ex ) {}
	}
}
