/*
 * Plays one of a set of preloaded sound players on a low-priority background thread, and also
 * triggers vibration. The constructor builds one Player per sound name by trying four audio
 * formats in turn, then starts the thread. play(int, int) only records a pending request under the
 * object lock. run polls for that request and starts the player once no earlier sound is still
 * STARTED. LastSound, the player started last, is shared by isPlayed, stop and the polling loop.
 * destroy stops playback, ends the loop, closes the players and waits for the thread to finish.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SoundManager implements Runnable
{
    public  static boolean SoundIsOn = false;
    public  static boolean VibraIsOn = false;
    private static MIDlet   myMidlet;
    private static Canvas   myCanvas;
    /**
     * Passed to setLoopCount; when it is -1 (loop forever), isPlayed reports true without checking
     * the player state.
     */
    private        int      loopCount = 1;
         /**
          * Volatile so that the loop in run sees the false written by destroy from another thread.
          */
         private volatile boolean isRunning;
         /**
          * Together with SoundMelody this forms the pending request: it is set under the lock in
          * play(int, int) and cleared in run.
          */
         private boolean Enable = false;

    private Thread soundThread;
    public  Player[] Players;
    public  Player SoundMelody;
    public  Player LastSound;

    public SoundManager(MIDlet mid, Canvas cas, String[] AllSoundStrings)
    {
        myMidlet = mid;
        myCanvas = cas;
        int i;

        Players = new Player[AllSoundStrings.length];

        for(i = 0; i < AllSoundStrings.length; i++)
            Players[i] = createPlayer(AllSoundStrings[i]);

        isRunning = true;
        soundThread = new Thread(this);
        soundThread.setPriority(Thread.MIN_PRIORITY);
        soundThread.start();
    }

    public Player createPlayer(String SoundName)
    {
    	Player tmpPlayer = null;
        int     i;
        // MIME types are paired by index with ext, and this order is the order of attempts, so
        // "shot" tries shot.mid first, then shot.amr, and so on.
        String  sounds[] = { "audio/midi",  "audio/amr",  "audio/x-wav",  "audio/mmf"};
        String	ext[]    = { ".mid",        ".amr",       ".wav",         ".mmf"       };

        // Stops at the first format whose resource can be created, realized and prefetched; any
        // exception, including one from a missing resource, resets the player to null and moves
        // on.
        for (i = 0; tmpPlayer == null && i < sounds.length; i++)
        {
            try
            {
				tmpPlayer = Manager.createPlayer(getClass().getResourceAsStream(SoundName + ext[i]), sounds[i]);
				tmpPlayer.realize();
				tmpPlayer.prefetch();
            }
            catch(Exception e) { tmpPlayer = null; }
        }
        // A null result is still stored in Players, and play(int, int) ignores such entries.
        if(tmpPlayer == null)
        	System.out.println("Not found: " + SoundName);
		return tmpPlayer;
    }

    public void destroy()
    {
        stop();
        isRunning = false;
        for(int i = 0; i < Players.length; i++)
            if(Players[i] != null)
                Players[i].close();
        Players = null;
        // The loop in run exits within one 10 ms sleep after isRunning turns false, so this join
        // returns shortly.
        try	{ soundThread.join();	} catch(Exception e){}
        soundThread = null;
    }

    public boolean isPlayed()
    {
        if(LastSound != null)
        {
            if(loopCount == -1)
            	return true;
			if(LastSound.getState() == Player.STARTED)
            	return true;
        }
        return false;
    }

    private boolean play(Player NewSound)
    {
		// While the previous sound is STARTED this returns false and the request stays pending, so
		// run retries on every poll until that sound ends.
		if(LastSound != null)
		{
    	    if(LastSound.getState() == Player.STARTED)
				return false;
        }

        try
        {
            NewSound.setLoopCount(loopCount);
            NewSound.start();
			LastSound = NewSound;
            return true;
        }
        catch(Exception e)
        {
        	// Recorded even on failure, so that stop can halt it and clear it.
        	LastSound = NewSound;
            stop();
           	return false;
        }
    }

    public synchronized void play(int SoundNumber, int lCount)
    {
        if(!SoundIsOn || Players[SoundNumber] == null)
        	return;
        // A later call made before the thread picks up the request overwrites it, so only the
        // latest request plays.
        loopCount = lCount;
        SoundMelody = Players[SoundNumber];
        Enable = true;
	}

    public void run()
    {
        while(isRunning)
        {
            // Read once so that the same player is both started and compared below, even if
            // play(int, int) replaces SoundMelody in the meantime.
            Player melody = SoundMelody;
            if(Enable && play(melody))
            {
                synchronized(this)
                {
                    // a sound asked for while this one started stays asked for
                    if(SoundMelody == melody)
                    {
                        Enable = false;
                        SoundMelody = null;
                    }
                }
            }

            Thread.yield();
            // This 10 ms sleep sets the polling rate for pending requests.
            try	 {	Thread.sleep(10);} catch(InterruptedException e) {}
        }
    }

    public void setPriority(String prt)
    {
		int new_priority;
		if(prt.equals("NORM_PRIORITY"))
			new_priority = Thread.NORM_PRIORITY;
        else if(prt.equals("MIN_PRIORITY"))
        	new_priority = Thread.MIN_PRIORITY;
        else if(prt.equals("MAX_PRIORITY"))
        	new_priority = Thread.MAX_PRIORITY;
        else
        	return;
    	// Unrecognised strings return earlier, leaving the priority unchanged.
    	soundThread.setPriority(new_priority);
    }

    public void stop()
    {
        if(LastSound != null)
        {
    	    if(LastSound.getState() == Player.STARTED)
            {
                try	{LastSound.stop();}
                catch(Exception e){ }
           	}
            // Cleared even when the sound was not started, so isPlayed then reports false.
            LastSound = null;
        }
    }

	/**
	 * Static, so it uses the MIDlet saved by the most recent constructor; any exception from the
	 * device is swallowed.
	 */
	public static void vibrate(int vib_duration)
	{
		if(VibraIsOn)
		{
			try	{Display.getDisplay(myMidlet).vibrate(vib_duration);}
	  		catch(Exception e) {}
		}
	}
}
