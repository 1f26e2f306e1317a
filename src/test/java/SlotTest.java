import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The slot round, the double-up and the bonus rounds, played with keys. */
public class SlotTest
{
	/** Strip indexes that put symbol 6 on the middle row of every reel: line 0 pays 20. */
	private static final int[] SIXES = {0, 0, 7, 1, 1};

	private static int screen()
	{
		return Phone.integer(Phone.game(), "screenId");
	}

	private static void waitForScreen(int id)
	{
		Phone.waitFor("screen " + id, () -> screen() == id);
	}

	/**
	 * Starts a new game, chooses one payline and mode x2 on the bet menu (a bet of 2), holds FIRE
	 * on the start button, and lets the reels stop on the given strip indexes.
	 */
	private static void spin(int[] stops)
	{
		Phone.startToMainMenu();
		Phone.choose(1);
		waitForScreen(4);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals(2, Phone.integer(Phone.game(), "currentBet"));
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		assertEquals(4, Phone.integer(Phone.game(), "selectedSlot"));
		Phone.hold(Phone.FIRE, 600);
		waitForScreen(5);
		assertEquals("the bet is paid", 98, Phone.integer("GameScreen", "coins"));
		int[] offsets = (int[]) Phone.get(Phone.game(), "reelOffsets");
		for (int reel = 0; reel < 5; reel++)
			offsets[reel] = stops[reel] * 28;
	}

	private static int roundScore()
	{
		return Phone.integer(Phone.game(), "roundScore");
	}

	@Test
	public void aLineWinIsCollectedIntoTheCoins()
	{
		spin(SIXES);
		waitForScreen(9);
		waitForScreen(12);
		Phone.frames(2);
		assertEquals("20 for the line, times mode x2", 40, roundScore());
		Phone.key(Phone.LEFT);
		Phone.key(Phone.FIRE);
		waitForScreen(4);
		Phone.waitFor("the win paid in", () -> roundScore() == 0 && Phone.integer("GameScreen", "coins") == 138);
	}

	@Test
	public void fiveDoublingsEndOnTheResultScreen()
	{
		spin(SIXES);
		for (int doubling = 1; doubling <= 5; doubling++)
		{
			waitForScreen(12);
			Phone.key(Phone.FIRE);
			waitForScreen(13);
			// The arrow's side decides; it is held on the winning side for this press.
			Phone.set(Phone.game(), "swingDirection", -100);
			Phone.key(Phone.FIRE);
			assertEquals(40 << doubling, roundScore());
		}
		waitForScreen(20);
		waitForScreen(4);
		Phone.waitFor("the win paid in", () -> Phone.integer("GameScreen", "coins") == 98 + 1280);
	}

	@Test
	public void aLostDoubleUpReturnsToTheBetMenuWithNothing()
	{
		spin(SIXES);
		waitForScreen(12);
		Phone.key(Phone.FIRE);
		waitForScreen(13);
		Phone.set(Phone.game(), "swingDirection", 100);
		Phone.key(Phone.FIRE);
		assertEquals(10, screen());
		assertEquals(0, roundScore());
		waitForScreen(4);
		Phone.frames(10);
		assertEquals(98, Phone.integer("GameScreen", "coins"));
	}

	@Test
	public void aSpecialSymbolLeadsToTheOptionRoundAndItsWinnings()
	{
		spin(new int[] {0, 0, 3, 1, 1});
		waitForScreen(11);
		waitForScreen(14);
		Phone.sleep(500);
		Phone.key(Phone.FIRE);
		waitForScreen(15);
		int won = roundScore();
		assertTrue("5, 10, 15 or 20 times mode x2", won % 10 == 0 && won >= 10 && won <= 40);
		Phone.key(Phone.FIRE);
		waitForScreen(4);
		Phone.waitFor("the winnings paid in", () -> Phone.integer("GameScreen", "coins") == 98 + won);
	}

	/** checkWin on chosen stops: the first matching pattern pays, and a special symbol comes first. */
	@Test
	public void checkWinRules()
	{
		Phone.startToMainMenu();
		Object game = Phone.game();
		Phone.set(game, "tierIndex", 1);
		int[] positions = (int[]) Phone.get(game, "reelPositions");
		int[] rewards = (int[]) Phone.get(game, "rewardPerLane");

		// 6, 6, 7, 6, 3 on line 0: the four-symbol pattern fails on the last reel, the next pays 15.
		int[] stops = {0, 0, 44, 1, 16};
		for (int reel = 0; reel < 5; reel++)
			positions[reel] = stops[reel] * 28;
		assertTrue((Boolean) Phone.call(game, "checkWin"));
		assertEquals(15, rewards[0]);
		assertEquals(0, Phone.integer(game, "specialMask"));

		// symbol 9 just above the middle row of the middle reel wins the pendulum round outright
		positions[2] = 15 * 28;
		assertTrue((Boolean) Phone.call(game, "checkWin"));
		assertEquals(512, Phone.integer(game, "specialMask"));

		// 5, 4, 6, ... matches no pattern
		positions[0] = 3 * 28;
		positions[1] = 2 * 28;
		positions[2] = 7 * 28;
		assertFalse((Boolean) Phone.call(game, "checkWin"));
		assertEquals(0, rewards[0]);
	}
}
