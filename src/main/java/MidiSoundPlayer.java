import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI files of pack 3, entry n holding sound n, through MMAPI. A device without sound
 * leaves every call without effect.
 */
final class MidiSoundPlayer implements SoundPlayer
{
	private Player[] players = new Player[5];
	private Player current = null;  // Player started last

	public final void init()
	{
		DataLoader.load(3);
		for(int id = 0; id < players.length; id++)
		{
			try
			{
				DataLoader.select(id);
				players[id] = Manager.createPlayer(new ByteArrayInputStream(DataLoader.data), "audio/midi");
				players[id].prefetch();
			}
			catch(Exception exception) { }  // ignore: that sound stays silent
			DataLoader.release();
		}
	}

	public final void play(int id)
	{
		if(!GameCanvas.soundEnabled)
			return;
		stop();
		current = players[id];
		try
		{
			current.start();
		}
		catch(Exception exception) { }  // ignore: no sound on this device
	}

	public final void stop()
	{
		try
		{
			current.stop();
		}
		catch(Exception exception) { }  // ignore: nothing plays
	}

	public final void release()
	{
		for(int id = 0; id < players.length; id++)
			if(players[id] != null)
				players[id].close();
		current = null;
	}
}
