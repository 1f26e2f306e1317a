/*
 * Drives the main menu, its yes-or-no questions, the settings and saving across two runs, reading
 * item state through MenuScreen.findInfo on a Pages.screens entry. Page 2 is the main menu, 3 the
 * settings, 4 the new-game question and 6 the exit question; the constants are main menu item ids
 * as MenuScreen.focusId reports them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu, settings and saving, driven with keys as a user drives them. */
public class MenuTest
{
	private static final int CONTINUE = 0, NEW_GAME = 1, SETTINGS = 3, HELP = 4, MORE_GAMES = 5, ABOUT = 6, EXIT = 7;

	/** The state of item id of menu page index, as MenuScreen.findInfo(page, id) gives it. */
	static int[] item(int index, int id)
	{
		// The page is fetched from the Pages.screens array by index and passed with the id to the
		// static findInfo.
		return (int[]) Phone.call("MenuScreen", "findInfo", java.lang.reflect.Array.get(Phone.get("Pages", "screens"), index), id);
	}

	private static boolean shown(int id)
	{
		// Bit 0 of element 2 marks an item as shown on the main menu.
		return (item(2, id)[2] & 1) != 0;
	}

	@Test
	public void newGameContinueAndTheQuestionBeforeANewGame()
	{
		Phone.startToMainMenu();
		assertFalse("no Continue before a game", shown(CONTINUE));
		assertFalse("no more-games item without its link", shown(MORE_GAMES));

		Phone.choose(NEW_GAME);
		Phone.waitFor("the bet menu", () -> Phone.integer(Phone.game(), "screenId") == 4);
		// A first new game starts at 100 coins.
		assertEquals(100, Phone.integer("GameScreen", "coins"));

		// Faking progress (555 coins, two gallery bits) makes Continue appear and take the focus.
		Phone.set("GameScreen", "coins", 555);
		Phone.set("InfoScreen", "unlocked", 3);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		assertTrue(shown(CONTINUE));
		assertEquals(CONTINUE, Phone.integer("MenuScreen", "focusId"));
		Phone.choose(CONTINUE);
		Phone.waitFor("the bet menu", () -> Phone.integer(Phone.game(), "screenId") == 4);

		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		Phone.choose(NEW_GAME);
		Phone.waitFor("the new-game question", () -> Phone.onPage(4));
		// FIRE on the question's default answer keeps the game; LEFT then FIRE resets coins to 100
		// and unlocked to 0.
		Phone.key(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		assertEquals("no keeps the game", 555, Phone.integer("GameScreen", "coins"));
		assertEquals(3, Phone.integer("InfoScreen", "unlocked"));

		Phone.choose(NEW_GAME);
		Phone.waitFor("the new-game question", () -> Phone.onPage(4));
		Phone.key(Phone.LEFT);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the bet menu", () -> Phone.integer(Phone.game(), "screenId") == 4);
		assertEquals(100, Phone.integer("GameScreen", "coins"));
		assertEquals(0, Phone.integer("InfoScreen", "unlocked"));
	}

	@Test
	public void helpAboutAndExit()
	{
		Phone.startToMainMenu();
		for (int item : new int[] {HELP, ABOUT})
		{
			Phone.choose(item);
			// Help and About are not Pages entries, so the page index is -1; screenType 1 with no
			// transition marks them open.
			Phone.waitFor("the page", () -> Phone.page() == -1 && Phone.integer("MenuScreen", "screenType") == 1 && Phone.integer("MenuScreen", "transitionFrames") == 0);
			Phone.key(Phone.UP);
			Phone.waitFor("the main menu", () -> Phone.onPage(2));
		}

		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the exit question", () -> Phone.onPage(6));
		// FIRE on the exit question's default answer stays in the menu; RIGHT then FIRE ends the
		// MIDlet.
		Phone.key(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		assertFalse(Phone.ended());

		Phone.choose(EXIT);
		Phone.waitFor("the exit question", () -> Phone.onPage(6));
		Phone.key(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the end", Phone::ended);
	}

	@Test
	public void settingsAreAppliedAndShownAgain()
	{
		Phone.startToMainMenu();
		assertTrue(Boolean.TRUE.equals(Phone.get("SoundManager", "musicEnabled")));
		Phone.choose(SETTINGS);
		Phone.waitFor("the settings", () -> Phone.onPage(3));
		// The volume item starts at 5; two RIGHTs give 7, which SoundManager stores as 70.
		assertEquals(5, item(3, 2)[4]);

		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		// DOWN from item 0 lands on item 2 because the hidden effects toggle is skipped.
		assertEquals("the effects toggle is hidden without sampled sound", 2, Phone.integer("MenuScreen", "focusId"));
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		assertFalse((Boolean) Phone.get("SoundManager", "musicEnabled"));
		assertEquals(70, Phone.integer("SoundManager", "volume"));

		Phone.choose(SETTINGS);
		Phone.waitFor("the settings", () -> Phone.onPage(3));
		assertEquals(0, item(3, 0)[4]);
		assertEquals(7, item(3, 2)[4]);
	}

	@Test
	public void whatOneRunSavesTheNextReads()
	{
		Phone.start();
		Phone.waitFor("the language list", () -> Phone.onPage(0));
		// Two DOWNs pick the third language; LEFT then FIRE on the bet menu gives tierIndex 4.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the sound question", () -> Phone.onPage(1));
		Phone.key(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		Phone.choose(NEW_GAME);
		Phone.waitFor("the bet menu", () -> Phone.integer(Phone.game(), "screenId") == 4);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.FIRE);
		assertEquals(4, Phone.integer(Phone.game(), "tierIndex"));
		Phone.set("GameScreen", "coins", 777);
		Phone.set("SoundManager", "volume", 30);
		Phone.press('#');
		Phone.waitFor("the end", Phone::ended);

		Phone.startAgain();
		Phone.waitFor("the language list", () -> Phone.onPage(0));
		// The next run restores the language focus, coins, tier, volume, and a bet of 9 for tier
		// 4.
		assertEquals(2, Phone.integer("MenuScreen", "focusId"));
		assertEquals(777, Phone.integer("GameScreen", "coins"));
		assertEquals(4, Phone.integer(Phone.game(), "tierIndex"));
		assertEquals(9, Phone.integer(Phone.game(), "currentBet"));
		assertEquals(30, Phone.integer("SoundManager", "volume"));
		Phone.key(Phone.FIRE);
		Phone.waitFor("the sound question", () -> Phone.onPage(1));
		Phone.key(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		assertTrue(shown(CONTINUE));
	}
}
