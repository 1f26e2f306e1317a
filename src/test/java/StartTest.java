/*
 * Follows a first start: splash page 8, language list page 0, where DOWN and FIRE set language 1,
 * then the sound question, and the main menu on screen 23 with assets loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashLanguageSoundQuestionAndIntroLeadToTheMainMenu()
	{
		Phone.start();
		Phone.waitFor("the splash", () -> Phone.onPage(8));
		Phone.waitFor("the language list", () -> Phone.onPage(0));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(1, Phone.integer("Pages", "language"));
		Phone.waitFor("the sound question", () -> Phone.onPage(1));
		Phone.key(Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.onPage(2));
		assertEquals(23, Phone.integer(Phone.game(), "screenId"));
		assertTrue((Boolean) Phone.get("GameScreen", "assetsLoaded"));
	}
}
