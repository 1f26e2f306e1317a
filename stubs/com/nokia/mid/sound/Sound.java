/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, the phone's speaker: it hands the
 * sampled sound to MIDP's media API, where the device has one, and stays silent where no player
 * can be made.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound
{
	private Player player;

	public Sound(byte[] data, int type)
	{
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.prefetch();
		}
		catch (Exception e)
		{
			player = null;
		}
	}

	/**
	 * gain is 0 to 255; the media API's level is 0 to 100.
	 */
	public void setGain(int gain)
	{
		if (player != null)
		{
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(gain * 100 / 255);
		}
	}

	/**
	 * loops 0 plays forever.
	 */
	public void play(int loops)
	{
		try
		{
			player.setLoopCount(loops == 0 ? -1 : loops);
			player.start();
		}
		catch (Exception e)
		{
		}
	}

	public void stop()
	{
		try
		{
			player.stop();
		}
		catch (Exception e)
		{
		}
	}
}
