/*
 * Buys gallery pictures with coins set by reflection, pans and switches between bought pictures,
 * and opens the falling-items show once all five are bought. InfoScreen.state goes from NORMAL to
 * INTERACTING while a picture is open, and unlocked holds one bit per bought slot; the gallery is
 * screen 21 and the show screen 24.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gallery (InfoScreen) and the falling-items show, driven with keys. */
public class GalleryTest
{
	/**
	 * The two InfoScreen.state values the tests wait on.
	 */
	private static final int NORMAL = 0, INTERACTING = 3;

	private static int screen()
	{
		return Phone.integer(Phone.game(), "screenId");
	}

	private static int state()
	{
		return Phone.integer("InfoScreen", "state");
	}

	private static int coins()
	{
		return Phone.integer("GameScreen", "coins");
	}

	private static void openFromMenu(int coins)
	{
		Phone.startToMainMenu();
		// Coins are set after reaching the menu and before choose(2) opens the gallery.
		Phone.set("GameScreen", "coins", coins);
		Phone.choose(2);
		Phone.waitFor("the gallery", () -> screen() == 21);
	}

	/** Moves the gallery's selection to a slot with the arrows. */
	private static void select(int slot)
	{
		// Only RIGHT is pressed, so reaching a slot left of the current one relies on the
		// selection cycling round.
		while (Phone.integer("InfoScreen", "selected") != slot)
			Phone.key(Phone.RIGHT);
	}

	/** Buys the selected slot and waits through the price count-down into the picture, then closes it. */
	private static void buy()
	{
		Phone.key(Phone.FIRE);
		Phone.waitFor("the bought picture", () -> state() == INTERACTING);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the gallery", () -> state() == NORMAL);
	}

	@Test
	public void buyingTakesThePriceOnlyWithEnoughCoinsAndIsSaved()
	{
		// 3500 coins buy slot 0 for 1000, leaving 2500, which is too little for slot 1's 3000, so
		// state stays NORMAL.
		openFromMenu(3500);
		select(0);
		buy();
		assertEquals(2500, coins());
		assertEquals(1, Phone.integer("InfoScreen", "unlocked"));

		select(1);
		Phone.key(Phone.FIRE);
		Phone.frames(5);
		assertEquals("3000 is more than 2500", NORMAL, state());
		assertEquals(2500, coins());
		assertEquals(1, Phone.integer("InfoScreen", "unlocked"));

		// Slot -1 leads back to the main menu; after # ends the run, startAgain keeps the record
		// store and unlocked reads 1 again.
		select(-1);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		Phone.press('#');
		Phone.waitFor("the end", Phone::ended);
		Phone.startAgain();
		Phone.waitFor("the language list", () -> Phone.onPage(0));
		assertEquals(1, Phone.integer("InfoScreen", "unlocked"));
	}

	@Test
	public void aBoughtPictureIsPannedAndSwitched()
	{
		openFromMenu(6000);
		select(0);
		buy();
		select(2);
		buy();
		select(0);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the picture", () -> state() == INTERACTING);
		assertNotNull(Phone.get("InfoScreen", "pendingImage"));
		// A picture opens with panX at 25; after the RIGHT and DOWN holds panX is 48 and panY 58.
		assertEquals(25, Phone.integer("InfoScreen", "panX"));
		Phone.hold(Phone.RIGHT, 1500);
		Phone.hold(Phone.DOWN, 2000);
		assertEquals(48, Phone.integer("InfoScreen", "panX"));
		assertEquals(58, Phone.integer("InfoScreen", "panY"));

		// 3 jumps to the next bought picture, skipping unbought slot 1, and wraps from 2 to 0; 1
		// steps back.
		Phone.key('3');
		Phone.waitFor("the next bought picture", () -> state() == INTERACTING && Phone.integer("InfoScreen", "selected") == 2);
		Phone.key('3');
		Phone.waitFor("round to the first", () -> state() == INTERACTING && Phone.integer("InfoScreen", "selected") == 0);
		Phone.key('1');
		Phone.waitFor("the previous bought picture", () -> state() == INTERACTING && Phone.integer("InfoScreen", "selected") == 2);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the gallery", () -> state() == NORMAL);
	}

	@Test
	public void allFiveBoughtOpenTheShow()
	{
		// 25000 coins buy all five exactly, leaving 0; bit 32 stays clear until the fifth purchase
		// makes unlocked 63.
		openFromMenu(25000);
		for (int slot = 0; slot < 5; slot++)
		{
			assertEquals(0, Phone.integer("InfoScreen", "unlocked") & 32);
			select(slot);
			buy();
		}
		assertEquals(0, coins());
		assertEquals(63, Phone.integer("InfoScreen", "unlocked"));
		select(5);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the falling-items show", () -> screen() == 24);
		Phone.frames(30);
		assertTrue(((java.util.Vector<?>) Phone.get(Phone.game(), "particles")).size() > 0);
		Phone.key(Phone.UP);
		Phone.waitFor("the gallery", () -> screen() == 21);
	}
}
