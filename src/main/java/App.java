import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry MIDlet and also the repaint loop. run() sleeps between frames, and refresh() wakes it
 * early by notifying on the instance.
 */
public class App extends MIDlet implements Runnable {
	private static App instance;

	private GameScreen canvas;

	public static boolean destroyed = false;

	private static String platformUrl;
	public static boolean platformUrlValid;
	public static boolean platformUrlRequested = false;

	public static int deviceId = 0;

	public final void startApp () throws MIDletStateChangeException {
		// startApp may be called again after pauseApp, so setup runs only once, for the first
		// instance.
		if (instance == null) {
			instance = this;

			// The device switches set here must be in place before the canvas and the repaint
			// thread exist.
			detectPlatform();

			canvas = new GameScreen();
			Display.getDisplay(instance).setCurrent(canvas);

			new Thread(instance).start();
		}
	}

	public final void pauseApp () {
	}

	public final void destroyApp (boolean unconditional) throws MIDletStateChangeException {
		GameScreen.instance.saveRecord();
		SoundManager.stop();
		// Setting this flag makes the run() loop exit after its current wait.
		destroyed = true;
	}

	public static final void quit () {
		if (instance != null) {
			try {
				// Failures here are swallowed, and notifyDestroyed still runs from finally.
				instance.destroyApp(true);

				// The URL is opened only if the device check allowed it and the resource decoded
				// with a matching checksum.
				if (platformUrlRequested && platformUrlValid)
					instance.platformRequest(platformUrl);
			} catch (Exception e) {
			} finally {
				instance.notifyDestroyed();
			}

			// Clearing the instance makes later calls do nothing.
			instance = null;
		}
	}

	/**
	 * This must be synchronized because wait() needs the monitor. A notify from refresh() ends
	 * either wait early.
	 */
	public final synchronized void run () {
		while (!destroyed) {
			canvas.repaint(0, 0, 176, 208);

			try {
				// With no notify, one frame takes about 510 ms.
				wait(500);
				wait(10);
			} catch (InterruptedException e) {
			}
		}
	}

	public static final void refresh () {
		if (instance != null) {
			synchronized (instance) {
				instance.notify();
			}
		}
	}

	// maps the platform string to a device id and sets the device specific switches
	private void detectPlatform () {
		String platform = System.getProperty("microedition.platform");

		if (platform != null) {
			// Order matters: "Nokia6630/2." must be tested before "Nokia6630", or the shorter
			// prefix would catch it. An unknown or null platform leaves deviceId at 0.
			if (platform.startsWith("Nokia3650"))
				deviceId = 1;
			else if (platform.startsWith("Nokia3660"))
				deviceId = 2;
			else if (platform.startsWith("Nokia6600") || platform.startsWith("Nokia6620"))
				deviceId = 3;
			else if (platform.startsWith("Nokia6670"))
				deviceId = 4;
			else if (platform.startsWith("Nokia3230"))
				deviceId = 5;
			else if (platform.startsWith("Nokia6680") || platform.startsWith("Nokia6681") || platform.startsWith("Nokia6682"))
				deviceId = 6;
			else if (platform.startsWith("Nokia7610"))
				deviceId = 7;
			else if (platform.startsWith("Nokia7650"))
				deviceId = 8;
			else if (platform.startsWith("NokiaN-Gage"))
				deviceId = 9;
			else if (platform.startsWith("Nokia6630/2."))
				deviceId = 10;
			else if (platform.startsWith("Nokia6630"))
				deviceId = 11;
			else if (platform.startsWith("NokiaN70"))
				deviceId = 12;
			else if (platform.startsWith("Nokia6260"))
				deviceId = 13;
		}

		switch (deviceId) {
		case 1:
		case 2:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			SoundManager.sampledEnabled = true;
			break;
		}

		switch (deviceId) {
		case 1:
		case 2:
			GameScreen.lightMode = true;
			break;
		}

		// This probes for the media API. If it is absent, SoundManager.midiEnabled keeps its previous value.
		try {
			Class.forName("javax.microedition.media.Player");

			switch (deviceId) {
			case 2:
			case 8:
			case 11:
			case 13:
				SoundManager.midiEnabled = false;
				break;
			default:
				SoundManager.midiEnabled = true;
			}
		} catch (ClassNotFoundException e) {
		}

		String profiles = System.getProperty("microedition.profiles");
		// platformRequest needs MIDP 2.0. Devices 1 and 3 are excluded even when they report it.
		if (profiles != null && profiles.indexOf("MIDP-2.0") >= 0 && deviceId != 3 && deviceId != 1) {
			loadPayload();
		}
	}

	private void loadPayload () {
		DataInputStream data = null;

		try {
			data = new DataInputStream(getClass().getResourceAsStream("/pku"));

			// All of this arithmetic is int and wraps on overflow.
			int decodeModulus = data.readInt();
			int temp = decodeModulus * -decodeModulus;
			int decodePrime = temp * -temp;
			int decodeKey = data.readInt();
			int decodeBase = data.readInt();
			decodeKey ^= temp;
			decodeBase ^= decodePrime;

			int size = data.readUnsignedShort();
			// The buffer length is size masked to 10 bits.
			byte[] encodedUrl = new byte[size & 0x3FF];
			data.readFully(encodedUrl);

			int rolling = decodePrime;
			byte checksum = 0;

			temp = size;
			// Bytes are decoded from last to first. The checksum is the byte-wrapped sum of the
			// decoded bytes.
			while (--temp >= 0) {
				// A decodeBase of 0 throws here, which the catch turns into platformUrlValid = false.
				rolling = rolling * decodeKey % decodeBase;
				encodedUrl[temp] ^= rolling;
				checksum += encodedUrl[temp];
			}

			// On a mismatch, platformUrl keeps its previous value, and the false flag blocks its
			// use.
			if (data.readByte() == checksum) {
				platformUrl = new String(encodedUrl, "UTF-8");
				platformUrlValid = true;
			} else {
				platformUrlValid = false;
			}
		} catch (Exception e) {
			platformUrlValid = false;
		} finally {
			if (data != null)
				try { data.close(); } catch (Exception ee) {}
		}
	}
}
