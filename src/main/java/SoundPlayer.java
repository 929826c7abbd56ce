/*
 * Loads a table of encoded sounds, maps sound ids to slots, and plays one slot at a time through a
 * cached Player. loadSounds must run first; it fills parallel per-slot arrays whose index 0 is
 * never filled, so an unmapped id lands on slot 0 and plays nothing. playSound reads the volume
 * setting on every call and stops a sound from a different slot. A slot whose player cannot be
 * built or started is disabled for good.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	/**
	 * Indexed by volume level minus one, for levels 1 to 3.
	 */
	public static final byte[] volumeLevels =
	{
		0x21, 0x42, 0x64
	};
	private static final int VOLUME_MAX = 100;
	private static final String[] mimeSubtypes =
	{
		"midi", "x-wav", "mpeg", "basic", "x-tone-seq",
		"x-mid", "x-smaf", "amr", "amr-wb"
	};
	private static int currentVolume = VOLUME_MAX;
	public static boolean soundEnabled = true;
	private static int[] soundIndex;
	private static int[] loopCounts;
	private static final int LOOP_INFINITE = -1;
	private static final int LOOP_ONCE = 1;
	private static Object[] soundData;
	private static Player[] players;
	private static int[] playingSlots;
	/**
	 * Slot of the last started sound, or -1 when none.
	 */
	private static int currentSound = -1;

	/**
	 * Level 0 turns sound off and stops the playing sound; any other level must be 1 to 3.
	 */
	public static final void setVolume(int level)
	{
		if (level == 0)
		{
			if (soundEnabled)
			{
				soundEnabled = false;
				stopSound();
			}
			return;
		}
		soundEnabled = true;
		currentVolume = volumeLevels[level - 1];
	}

	public static final void playSound(int soundId)
	{
		// The low two bits of flagBits give the sound level.
		setVolume(ResourceManager.flagBits & 3);
		if (!soundEnabled)
			return;
		int slot = soundIndex[soundId];
		// A null entry is slot 0 or a slot disabled after an earlier failure.
		if (soundData[slot] == null)
			return;
		// The same slot is not stopped, so its cached player is simply started again.
		if (currentSound >= 0 && slot != currentSound)
			stopSound();
		Player player;
		if ((player = createPlayer(slot)) == null)
		{
			soundData[slot] = null;
			return;
		}
		try
		{
			player.prefetch();
			((VolumeControl) player.getControl("VolumeControl")).setLevel(currentVolume);
		}
		catch (Exception ex)
		{
		}
		try
		{
			player.start();
		}
		catch (Exception ex1)
		{
			releasePlayer(slot);
			soundData[slot] = null;
			return;
		}
		currentSound = slot;
	}

	private static Player createPlayer(int slot)
	{
		// Players are cached per slot and released by stopSound, or when one fails to start.
		if (players[slot] != null)
			return players[slot];
		Player p = null;
		byte[] data = (byte[]) soundData[slot];
		// The last byte of each sound holds its MIME subtype index.
		ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length - 1);
		try
		{
			p = Manager.createPlayer(bais, new StringBuffer().append("audio/").append(mimeSubtypes[data[data.length - 1]]).toString());
			p.realize();
			p.setLoopCount(loopCounts[slot]);
			players[slot] = p;
		}
		catch (Exception ex)
		{
			if (p != null)
			{
				try
				{
					p.close();
				}
				catch (Exception ex2)
				{
				}
				p = null;
			}
		}
		return p;
	}

	public static final void stopSound()
	{
		if (currentSound >= 0)
		{
			releasePlayer(currentSound);
			currentSound = -1;
		}
	}

	private static void releasePlayer(int slot)
	{
		Player p;
		if ((p = players[slot]) == null)
			return;
		try
		{
			p.stop();
		}
		catch (Exception ex)
		{
		}
		try
		{
			p.deallocate();
		}
		catch (Exception ex1)
		{
		}
		try
		{
			p.close();
		}
		catch (Exception ex2)
		{
		}
		players[slot] = null;
		playingSlots[slot] = -1;
		System.out.println(new StringBuffer().append("end stopSound:").append(slot).toString());
	}

	public final void playerUpdate(Player p, String event, Object eventData)
	{
	}

	/**
	 * Stream layout: a short count N, then for each sound a skipped byte, a short length L, L + 1
	 * bytes holding the audio plus its subtype byte, a short id count with one byte per id, and a
	 * skipped short. Ids 0 and 1 loop forever and others play once; a slot takes the loop count of
	 * the last id read.
	 */
	public static final void loadSounds(DataInputStream soundStream) throws IOException
	{
		// Seven entries, so only ids 0 to 6 can be mapped.
		soundIndex = new int[7];
		int totalSounds;
		soundData = new Object[(totalSounds = soundStream.readShort()) + 1];
		loopCounts = new int[totalSounds + 1];
		playingSlots = new int[totalSounds + 1];
		players = new Player[totalSounds + 1];
		for (int si = 1; si <= totalSounds; si++)
		{
			soundStream.readByte();
			byte[] audioBuffer = new byte[soundStream.readShort() + 1];
			soundStream.readFully(audioBuffer);
			soundData[si] = audioBuffer;
			loopCounts[si] = 1;
			playingSlots[si] = -1;
			int idCount = soundStream.readShort();
			while (idCount-- > 0)
			{
				int sndId = soundStream.readByte();
				soundIndex[sndId] = si;
				int loops = (sndId >= 0 && sndId <= 1)
					? LOOP_INFINITE : LOOP_ONCE;
				loopCounts[si] = loops;
			}
			soundStream.readShort();
		}
	}
}
