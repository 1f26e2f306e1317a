/*
 * Drives the running game through Phone's reflection helpers to check in-game keys, the sound
 * switches and how the platform string sets the device id and flags. Each test starts a fresh
 * MIDlet with an empty record store, waits on GameScreen's screenId or a menu page, then reads or
 * writes static fields of SoundManager, GameScreen and App. A currentIndex of -1 is what the tests
 * read as nothing playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/** Keys in the game, sound, and the device switches. */
public class DeviceTest
{
	/**
	 * Reads screenId off the live GameScreen instance, so it is only usable once Phone has waited
	 * for the canvas.
	 */
	private static int screen()
	{
		return Phone.integer(Phone.game(), "screenId");
	}

	private static void waitForScreen(int id)
	{
		// Phone.waitFor retries every 10 ms for up to 20 seconds, then fails naming the current
		// screen and page.
		Phone.waitFor("screen " + id, () -> screen() == id);
	}

	@Test
	public void starSoftKeyAndZeroInTheGame()
	{
		Phone.startToMainMenu();
		// Phone.key already lets four frames pass, so the page can be checked at once without
		// waiting.
		Phone.key('*');
		assertTrue("the menu is a screen where * does nothing", Phone.onPage(2));
		Phone.choose(1);
		waitForScreen(4);

		// In the bet menu (screen 4), * opens screen 21 and the right soft key returns to 4.
		Phone.key('*');
		waitForScreen(21);
		Phone.key(Phone.RIGHT_SOFT);
		waitForScreen(4);

		// With roundScore forced to 50, leaving the bet menu banks it: the 100 starting coins plus
		// 50 give the expected 150.
		Phone.set(Phone.game(), "roundScore", 50);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		assertEquals("the round's winnings are banked", 150, Phone.integer("GameScreen", "coins"));
		assertEquals(0, Phone.integer(Phone.game(), "roundScore"));

		assertEquals("music plays on the menu", 0, Phone.integer("SoundManager", "currentIndex"));
		// 0 switches music and effects off together; five frames give the sound loop time to drop
		// currentIndex to -1.
		Phone.key('0');
		assertFalse((Boolean) Phone.get("SoundManager", "musicEnabled"));
		assertFalse((Boolean) Phone.get("SoundManager", "soundEffectsEnabled"));
		Phone.frames(5);
		assertEquals("silent while off", -1, Phone.integer("SoundManager", "currentIndex"));
		// as on a phone whose MIDI player offers no volume control
		Phone.set("SoundManager", "volumeControl", null);
		// Music must come back even with volumeControl null, so the test waits for index 0 rather
		// than asserting at once.
		Phone.key('0');
		assertTrue((Boolean) Phone.get("SoundManager", "musicEnabled"));
		assertTrue((Boolean) Phone.get("SoundManager", "soundEffectsEnabled"));
		Phone.waitFor("the music again", () -> Phone.integer("SoundManager", "currentIndex") == 0);
	}

	@Test
	public void theSoundQuestionsNoLeavesSoundOffUntilTurnedOn()
	{
		Phone.start();
		Phone.waitFor("the language list", () -> Phone.onPage(0));
		// FIRE takes the first language; DOWN then FIRE answers no to the sound question.
		Phone.key(Phone.FIRE);
		Phone.waitFor("the sound question", () -> Phone.onPage(1));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		assertFalse((Boolean) Phone.get("SoundManager", "musicEnabled"));
		assertFalse((Boolean) Phone.get("SoundManager", "soundEffectsEnabled"));
		Phone.frames(5);
		assertEquals(-1, Phone.integer("SoundManager", "currentIndex"));

		// Opens settings (page 3); FIRE on its first item and the right soft key turn music on and
		// return to the menu.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the settings", () -> Phone.onPage(3));
		Phone.key(Phone.FIRE);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		assertTrue((Boolean) Phone.get("SoundManager", "musicEnabled"));
		Phone.waitFor("the music", () -> Phone.integer("SoundManager", "currentIndex") == 0);

		// # is only pressed, never released, because the MIDlet ends on it.
		Phone.press('#');
		Phone.waitFor("the end", Phone::ended);
		assertEquals("the end stops the music", -1, Phone.integer("SoundManager", "currentIndex"));
		// A direct play(0) after the end must not start anything.
		Phone.call("SoundManager", "play", 0);
		assertEquals("and nothing plays after it", -1, Phone.integer("SoundManager", "currentIndex"));
	}

	@Test
	public void aNokia3650PlaysInLightModeWithSampledSound()
	{
		Phone.startOn("org/microemu/device/default/nokia3650.xml");
		assertEquals(1, Phone.integer("App", "deviceId"));
		assertTrue((Boolean) Phone.get("GameScreen", "lightMode"));
		assertTrue((Boolean) Phone.get("SoundManager", "sampledEnabled"));
		Phone.answerStartQuestions();
		// as load leaves it where the MIDI player cannot be made: music is skipped, effects play
		Phone.set("SoundManager", "player", null);
		// With player null, stop must still leave currentIndex at -1 after five frames.
		Phone.call("SoundManager", "stop");
		Phone.frames(5);
		assertEquals(-1, Phone.integer("SoundManager", "currentIndex"));
		Phone.choose(1);
		waitForScreen(4);
		assertNull("no item sprites in light mode", Phone.get(Phone.game(), "itemSprites"));
		// Effects still play in light mode, seen as a currentIndex above 0.
		Phone.waitFor("an effect", () -> Phone.integer("SoundManager", "currentIndex") > 0);

		// Holding FIRE for 600 ms on the bet menu starts the spin (screen 5).
		Phone.hold(Phone.FIRE, 600);
		waitForScreen(5);
		// the reels stop on a row that wins nothing
		java.util.Arrays.fill((int[]) Phone.get(Phone.game(), "reelOffsets"), 28);
		// The non-winning stop passes through screen 10 before the bet menu.
		waitForScreen(10);
		waitForScreen(4);
	}

	/** App.detectPlatform: platform strings to device ids and switches, longer prefixes first. */
	@Test
	public void platformStrings()
	{
		Phone.start();
		Object app = Phone.get("App", "instance");
		String[] platforms = {"Nokia3660/1.0", "Nokia6630/2.39", "Nokia6630/4.03", "Nokia6600", "SonyEricssonK750"};
		int[] ids = {2, 10, 11, 3, 0};
		boolean[] sampled = {true, true, true, false, false};
		boolean[] midi = {false, true, false, true, true};
		for (int i = 0; i < platforms.length; i++)
		{
			// For each case the property is set, the three switches reset, and detectPlatform
			// rerun on the same App instance; for example both Nokia6630 strings share a prefix
			// yet give ids 10 and 11, and only id 2 turns on lightMode.
			MIDletSystemProperties.setProperty("microedition.platform", platforms[i]);
			Phone.set("App", "deviceId", 0);
			Phone.set("SoundManager", "sampledEnabled", false);
			Phone.set("GameScreen", "lightMode", false);
			Phone.call(app, "detectPlatform");
			assertEquals(platforms[i], ids[i], Phone.integer("App", "deviceId"));
			assertEquals(platforms[i], sampled[i], Phone.get("SoundManager", "sampledEnabled"));
			assertEquals(platforms[i], midi[i], Phone.get("SoundManager", "midiEnabled"));
			assertEquals(platforms[i], ids[i] == 2, Phone.get("GameScreen", "lightMode"));
			// None of the strings contains /pku, so platformUrlValid stays false.
			assertFalse("no link without /pku", (Boolean) Phone.get("App", "platformUrlValid"));
		}
	}
}
