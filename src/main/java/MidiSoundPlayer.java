import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI files of pack 3, entry n holding sound n, through MMAPI. Each play gets a new
 * player, as a player may be closed once its sound has ended. A device without sound leaves every
 * call without effect.
 */
final class MidiSoundPlayer implements SoundPlayer
{
	/**
	 * Ids 0..4; any other id makes play throw inside its try, so nothing plays.
	 */
	private byte[][] sounds = new byte[5][];
	private Player current = null;  // Player of the sound started last

	public final void init()
	{
		DataLoader.load(3);
		for(int id = 0; id < sounds.length; id++)
		{
			DataLoader.select(id);
			sounds[id] = DataLoader.data;
		}
		// All five entries are copied into sounds first, so the loader's buffer can go.
		DataLoader.release();
	}

	public final void play(int id)
	{
		if(!GameCanvas.soundEnabled)
			return;
		// The last player is closed first, so at most one sound plays.
		release();
		try
		{
			// A missing entry leaves a null array here, which is caught like a device without
			// sound.
			current = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
			current.start();
		}
		catch(Exception exception) { }  // ignore: no sound on this device
	}

	public final void stop()
	{
		try
		{
			// With no sound started, current is null and the call is caught.
			current.stop();
		}
		catch(Exception exception) { }  // ignore: nothing plays
	}

	public final void release()
	{
		if(current != null)
			current.close();
		current = null;
	}
}
