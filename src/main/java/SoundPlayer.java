import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{

	public static SoundPlayer instance = null;

    /**
     * Level passed to VolumeControl; 0 means sound is disabled.
     */
    private static int volume = 90; //Level of Sounds

	private static final String[] extensions = { ".mid", ".wav" };
	private static final String[] soundNames = { "s1", "s2", "s3", "s4", "s5" };
	/**
	 * Each entry indexes both extensions and the MIME type in createPlayer.
	 */
	private static final int[] soundTypes = { 0, 0, 0, 0, 0 }; // 0 - MIDI, 1 = WAV
  /**
   * An entry stays null when its resource is missing or creation fails; every access checks for
   * null.
   */
  private Player[] players;
  private int currentIndex = -1;
	/**
	 * Set by stopPlayer when the current player was running; resumePlayer acts only while it is 0
	 * or more.
	 */
	private static int playingIndex = -1;
	private static long playingTime = -1;

	/**
	 * Creates an instance of the player if needed
	 */
	static void init()
	{
		if (instance == null)
		{
			instance = new SoundPlayer();
		}
	}

	/**
	 * @return boolean that determines if player is enabled or not
	 */
	static boolean isEnabled()
	{
	return volume != 0;
	}

	/**
	 * @post volume = 90
	 */
	static void enable()
	{
    // Set before resumeAll, since resumePlayer does nothing while volume is 0.
    volume = 90;
    resumeAll();
	}

	/**
	 * @post volume = 0
	 */
	static void disable()
	{
    // Stopping first records the running sound, so a later enable can resume it.
    stopAll();
    volume = 0;
	}

	/**
	 * Stops all media
	 */
	public static void stopAll()
	{
		if (instance != null)
		{
			instance.stopPlayer();
		}
	}

	/**
	 * Frees the media resources of every created player; startPlayer and resumePlayer prefetch
	 * them again.
	 */
	public static void releaseAll()
	{
		if (instance == null)
		{
			return;
		}
		for (int i = 0; i < instance.players.length; i++)
		{
			try
			{
				if (instance.players[i] != null && instance.players[i].getState() != Player.CLOSED)
				{
					instance.players[i].deallocate();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Plays a specified sound
	 * @param soundIdx
	 */
	public static void play(final int soundIdx)
	{
		if (instance != null && volume > 0)
		{
			instance.startPlayer(soundIdx);
		}
	}

	/**
	 * Resumes a previous paused player
	 */
	public static void resumeAll()
	{
		if (instance != null)
		{
			instance.resumePlayer();
		}
	}



  static void stopVibration(){
    try{
      if (GMidlet.instance != null){
        // A duration of 0 turns vibration off.
        Display.getDisplay(GMidlet.instance).vibrate(0);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }//try
  }


	// private stuff

	private SoundPlayer()
	{
		// creates the players for sounds
		players = new Player[soundNames.length];
		for (int i = 0; i < players.length; i++)
		{
			// Loop the first sound endlessly (-1), others play once.
			players[i] = createPlayer("/" + soundNames[i] + extensions[soundTypes[i]], soundTypes[i], i == 0 ? -1 : 1);
		}
	}

	/**
	 * Creates and gets a new player instance according to the given arguments
	 *
	 * @param resourceLocation
	 * @param soundType mediaType to play
	 * @param loopCount
	 */
  private final Player createPlayer(final String resourceLocation, final int soundType, final int loopCount)
	{
		Player player = null;

		try
		{
      // A missing resource leaves the player null; any exception below also yields null.
      final InputStream stream = getClass().getResourceAsStream(resourceLocation);
			if (stream != null)
			{
				player = Manager.createPlayer(stream, soundType == 0 ? "audio/midi" : "audio/x-wav");
				if (player != null)
				{
					player.realize();
				}//if
        player.setLoopCount(loopCount);
			}//if
		}
		catch (Exception ex)
		{
			System.out.println("wrong sound:"+resourceLocation);
			ex.printStackTrace();
			player = null;
		}//try
    return player;
	}


	/**
	 * Starts a specific player.
	 *
	 * @param playerIndex
	 */
	private void startPlayer(final int playerIndex)
	{
		if (
				players != null
				&&	playerIndex >= 0
				&&	playerIndex < players.length
				&&	players[playerIndex] != null
		)
		{
			try
			{
				// Replaying the running sound is a no-op; another index stops the current one
				// first, so only one sound plays at a time.
				if (playerIndex == currentIndex)
				{
					if (players[playerIndex].getState() == Player.STARTED)
					{
						return;
					}
				}
				else
				{
					// stop the current player
					stopPlayer();
				}
				// Recorded even when volume is 0, so this player becomes current without being
				// started.
				currentIndex = playerIndex;
        final VolumeControl vc = (VolumeControl)((Controllable)players[playerIndex]).getControl("VolumeControl");
				if (vc != null)
				{
					vc.setLevel(volume);
				}
				if (volume > 0)
				{
					players[playerIndex].prefetch();
					players[playerIndex].start();
				}
			}
			catch (Exception ex)
			{
				// mark the player as stopped
				currentIndex = -1;
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stops the current player
	 */
	private void stopPlayer()
	{
		if (
				players != null
				&& currentIndex >= 0
				&& players[currentIndex] != null
		)
		{
			try
			{
				// Only a started player is recorded for resume; otherwise nothing will be resumed.
				if (
            players[currentIndex].getState() == Player.STARTED
        )
				{
					playingIndex = currentIndex;
					playingTime = players[currentIndex].getMediaTime();
					// TIME_UNKNOWN is stored as 0.
					if (playingTime == javax.microedition.media.Player.TIME_UNKNOWN)
					{
						playingTime = 0;
					}
				}
				else
				{
					playingIndex = -1;
				}

				// After deallocate the player must be prefetched again, which startPlayer and
				// resumePlayer both do.
				if (players[currentIndex].getState() != Player.CLOSED)
				{
					// stop the player
					players[currentIndex].stop();
					// free all resources
					players[currentIndex].deallocate();
					// give chance for other threads
					Thread.yield();
				}
			}
			catch (Exception ex)
			{
      	ex.printStackTrace();
			}

		}
	}

	/**
	 * Resumes a paused player
	 */
	private void resumePlayer()
	{
		if (playingIndex < 0)
		{
			return;
		}

		if (
				players != null
				&& currentIndex >= 0
				&& currentIndex < players.length
				&& players[currentIndex] != null && SoundPlayer.volume > 0
		)
		{
			try
			{
				final VolumeControl vc = (VolumeControl)((Controllable)players[currentIndex]).getControl("VolumeControl");
				if (vc != null)
				{
					vc.setLevel(SoundPlayer.volume);
				}
				if (players[currentIndex].getState() != Player.CLOSED)
				{
					players[currentIndex].prefetch();
					players[currentIndex].start();
				}
				// Cleared so a second resume does not restart the sound.
				playingIndex = -1;
			}
			catch (Exception ex)
			{
				// On failure the player is released and both indexes are forgotten.
				if (players[currentIndex].getState() != Player.CLOSED)
				{
					players[currentIndex].deallocate();
				}
				// mark the player as stopped
				currentIndex = -1;
				playingIndex = -1;
        ex.printStackTrace();
			}//try
		}//if
	}
}
