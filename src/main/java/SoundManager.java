/*
 * Plays a looping background track and short effects by index, once load has read one MIDI track
 * and 17 samples from a stream. Index 0 is the music and goes to a MIDI Player when midiEnabled,
 * else to a sampled Sound; other indices use sampled Sounds only. Both enable flags must be set
 * before load, since they decide what it builds, and play calls stop before starting anything.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

	private static Player player;
	private static VolumeControl volumeControl;

	private static Sound currentSound;
	private static Sound[] sounds;

	private static int currentIndex = -1;
	

	/**
	 * Passed both to VolumeControl.setLevel, which takes 0 to 100, and to Sound.setGain.
	 */
	public static int volume      = 50;
	public static boolean musicEnabled = true;
	public static boolean soundEffectsEnabled = true;


	public static boolean soundDeclined;
	public static boolean midiEnabled = false;
	public static boolean sampledEnabled = false;


	
	public static final void load(DataInputStream dis) throws IOException {
		
        // The MIDI block is read even when MIDI is off, so the sample entries after it stay
        // aligned.
        byte[] b = new byte[dis.readUnsignedShort()];
        dis.readFully(b);
		if (midiEnabled) {
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(b), "audio/midi");
				player.prefetch();
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
			} catch (Exception e) {
				// A null player makes play ignore index 0 while midiEnabled.
				player = null;
			}
		}

		
		if (sampledEnabled) {
			sounds = new Sound[17];
		 }

		// sample data is always consumed from the stream, even when unused
		for (int i = 0; i < 17; ++i) {
			
			b = new byte[dis.readShort()];
			dis.readFully(b);
			if (sampledEnabled) sounds[i] = new Sound(b, 1);
		}
	}
	
	
	public static final void play(int index) {
		if (App.destroyed) return;
		// Index 0 already sounding is skipped so the music is not restarted.
		if ((player == null && sounds == null)
				|| (index == 0 && midiEnabled && player == null)
				|| (index == currentIndex && index == 0)
				|| ((index == 0 && !musicEnabled)
				|| (index != 0 && !soundEffectsEnabled))) {
			return;
		}

		SoundManager.stop();

		if (midiEnabled && index == 0) {
			try {
				// A device may offer no volume control; the music then plays at its own volume.
				if (volumeControl != null) volumeControl.setLevel(volume);
				player.setLoopCount(-1);
				player.start();
				currentIndex = index;
			} catch (MediaException me) {
			}
		} else if (sampledEnabled) {
			(currentSound = sounds[currentIndex = index]).setGain(volume);
			// index 0 is the background track and loops forever
			currentSound.play(index == 0 ? 0 : 1);
			currentIndex = index;
		}
	}

	public static final void stop() {
		if (App.destroyed) return;
		if (player == null && sounds == null) return;
		if (currentIndex != -1) {
			if (player != null) {
				try{
					player.stop();
					// Rewinding makes the next start begin the track from its start.
					player.setMediaTime(0L);
				} catch(MediaException e) {}
			}
			
			if (currentSound != null) {
				currentSound.stop();
				currentSound = null;
			}
			currentIndex = -1;
		}
	}
}
