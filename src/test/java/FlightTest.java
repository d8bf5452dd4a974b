/*
 * Drives the running MIDlet through the cave flight with key presses, then checks and sets the
 * game canvas's fields by reflection through Phone. Every test except the first begins with
 * Phone.startGame, so it starts from main menu entry 0 with the instructions already dismissed.
 * Hit and prize tests pause the game with RIGHT_SOFT, lay out bats, the sight or the bonus item by
 * hand, and call checkShots themselves through landArrow. The private helpers poll with
 * Phone.waitFor, which fails after its 15-second limit if the condition never holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cave flight: starting a game, steering, shooting bats and bonus items, the power orb,
 * bites, pausing and leaving to the menu. Runs the real MIDlet in MicroEmulator.
 */
public class FlightTest
{
	/**
	 * The bob offset placeBatInFront gives each bat it places, the value these tests use for a bat
	 * level with the centred sight.
	 */
	private static final int CENTRE_BOB = 30;

	@Test
	public void menuEntryZeroShowsTheInstructionsAndAnyKeyBeginsPlay() throws Exception
	{
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(CaveGameCanvas.class);
		final CaveGameCanvas game = (CaveGameCanvas) Phone.current();
		assertTrue(game.showingInstructions);
		// frameCounter is read, then read again after 200 ms; equal values show the game loop did
		// not advance while the instructions were up.
		final int frames = Phone.intField(game, "frameCounter");
		Thread.sleep(200);
		assertEquals("no play behind the instructions", frames, Phone.intField(game, "frameCounter"));

		// KEY_1 closes the instructions here, while startGame uses KEY_5, so the check covers a
		// key other than the usual one.
		Phone.pressAndWait(Phone.KEY_1);
		assertFalse(game.showingInstructions);
		// Play counts as started once more than three frames have passed since the sample.
		Phone.waitFor("play", new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.intField(game, "frameCounter") > frames + 3;
			}
		});

		// A later entry 0 starts again from the first level with a clean score.
		game.levelIndex = 2;
		// The level and score are moved away from their starting values so the reset on a later
		// entry 0 can be seen.
		game.score = 700;
		Phone.pressAndWait(Phone.LEFT_SOFT);
		Phone.waitForScreen(MenuCanvas.class);
		// assertSame shows that a new game reuses the same canvas object and resets its fields
		// instead of creating another canvas.
		assertSame(game, Phone.startGame());
		assertEquals(0, game.levelIndex);
		assertEquals(0, game.score);
		// 170 health and 3 orbs are the starting values that the other tests count from, such as
		// the bite's 170 - 15.
		assertEquals(170, Phone.intField(game, "health"));
		assertEquals(3, Phone.intField(game, "powerOrbs"));
	}

	@Test
	public void directionKeysSteerTheViewAndTheSightWithinItsBounds() throws Exception
	{
		final CaveGameCanvas game = Phone.startGame();
		// Sampled before steering, so the scroll change can be checked afterwards.
		int scroll = Phone.intField(game, "backgroundScrollX");

		// steerUntil releases LEFT once the offset reaches -35, so the check after the sleep shows
		// the sight stays at its limit.
		steerUntil(game, Phone.LEFT, "sightOffsetX", -35);
		assertTrue("the view scrolls", scroll != Phone.intField(game, "backgroundScrollX"));
		Thread.sleep(200);
		assertEquals("held at 35 px", -35, Phone.intField(game, "sightOffsetX"));

		// Each steer starts where the last one stopped, so RIGHT crosses the whole range from -35
		// to 35.
		steerUntil(game, Phone.RIGHT, "sightOffsetX", 35);
		steerUntil(game, Phone.UP, "sightOffsetY", -35);
		steerUntil(game, Phone.DOWN, "sightOffsetY", 35);

		// Releasing stops the sight where it is.
		Phone.hold(Phone.UP);
		// A 150 ms hold moves the sight up from 35 without reaching the limit, so the stop happens
		// in the middle of the range.
		Thread.sleep(150);
		Phone.release(Phone.UP);
		// Waiting for a few frames after the release lets any movement already under way finish
		// before the position is sampled.
		waitForFramesAfter(game, Phone.intField(game, "frameCounter"));
		int stopped = Phone.intField(game, "sightOffsetY");
		assertTrue(stopped < 35);
		Thread.sleep(200);
		assertEquals(stopped, Phone.intField(game, "sightOffsetY"));
		// steerState reads 0 once every direction key is up.
		assertEquals(0, Phone.intField(game, "steerState"));
	}

	@Test
	public void fireShootsOneArrowThatHitsTheBatInFront() throws Exception
	{
		final CaveGameCanvas game = Phone.startGame();
		// Bat 0 is placed 500 away, inside the reach that the 1500 case in the next test lacks.
		placeBatInFront(game, 0, 500);

		// The second FIRE comes while the first arrow is still flying, and the score shows only
		// one 100-point hit.
		Phone.pressAndWait(Phone.FIRE);
		Phone.pressAndWait(Phone.FIRE);
		waitForArrowToLand(game);
		assertEquals("one arrow, one hit", 100, game.score);
		// Each hit takes one of the 3 hit points: 3 - 1 = 2.
		assertEquals(2, Phone.ints(game, "batHitPoints")[0]);

		Phone.pressAndWait(Phone.FIRE);
		waitForArrowToLand(game);
		Phone.pressAndWait(Phone.FIRE);
		waitForArrowToLand(game);
		// Three hits at 100 each, 300 in all, use up the bat's 3 hit points.
		assertEquals(300, game.score);
		// placeBatInFront sets the fall timer to -1; any value of 0 or more marks a falling bat.
		assertTrue("the last hit point sends the bat falling", Phone.ints(game, "batFallTimer")[0] >= 0);
	}

	@Test
	public void theHitTestNeedsTheSightOnABatInFrontThatIsNotFalling() throws Exception
	{
		CaveGameCanvas game = Phone.startGame();
		// RIGHT_SOFT pauses the game, so between the setup and landArrow the loop neither moves
		// the bats nor lands arrows.
		Phone.pressAndWait(Phone.RIGHT_SOFT);

		// Beside the bat.
		placeBatInFront(game, 0, 500);
		// Moving the bat 40 px sideways from the screen centre takes it out from under the sight.
		Phone.ints(game, "batX")[0] += 40;
		landArrow(game);
		assertEquals(0, game.score);

		// Under the sight but more than 60 degrees to the side.
		placeBatInFront(game, 0, 500);
		Phone.ints(game, "batAngle")[0] = 90;
		landArrow(game);
		assertEquals(0, game.score);

		// Too far away to be hit.
		placeBatInFront(game, 0, 1500);
		landArrow(game);
		assertEquals(0, game.score);

		// A falling bat is not hit again.
		placeBatInFront(game, 0, 500);
		// Any fall timer at 0 or above counts as falling, so 5 is enough.
		Phone.ints(game, "batFallTimer")[0] = 5;
		landArrow(game);
		assertEquals(0, game.score);

		// Only the nearest of two bats under the sight takes the hit.
		placeBatInFront(game, 0, 500);
		// The score has stayed 0 through the misses above; bat 1 at 300 is nearer than bat 0 at
		// 500, so only bat 1 drops to 2 hit points.
		placeBatInFront(game, 1, 300);
		landArrow(game);
		assertEquals(100, game.score);
		assertEquals(3, Phone.ints(game, "batHitPoints")[0]);
		assertEquals(2, Phone.ints(game, "batHitPoints")[1]);
	}

	@Test
	public void shootingTheBonusItemGivesItsPrizeWithTheSwapsForUselessPrizes() throws Exception
	{
		CaveGameCanvas game = Phone.startGame();
		// Paused, so only the prize helper's single checkShots call can take the item.
		Phone.pressAndWait(Phone.RIGHT_SOFT);

		// The point items add their face value to the score.
		assertEquals(2000, prize(game, CaveGameCanvas.ITEM_2000_PTS));
		assertEquals(4000, prize(game, CaveGameCanvas.ITEM_4000_PTS));
		assertEquals(6000, prize(game, CaveGameCanvas.ITEM_6000_PTS));

		// With fewer than three orbs, the power orb adds one orb and no points: 1 becomes 2.
		Phone.setField(game, "powerOrbs", new Integer(1));
		assertEquals(0, prize(game, CaveGameCanvas.ITEM_POWER_ORB));
		assertEquals(2, Phone.intField(game, "powerOrbs"));

		// 150 is below the cap, so the health bonus goes to health and adds no points.
		Phone.setField(game, "health", new Integer(150));
		assertEquals(0, prize(game, CaveGameCanvas.ITEM_HEALTH_BONUS));
		assertEquals("capped at 170", 170, Phone.intField(game, "health"));

		// At full health the health bonus becomes 4000 points.
		assertEquals(4000, prize(game, CaveGameCanvas.ITEM_HEALTH_BONUS));

		// With three orbs the power orb becomes a super nova: every bat falls, 100 points each.
		Phone.setField(game, "powerOrbs", new Integer(3));
		assertEquals(300, prize(game, CaveGameCanvas.ITEM_POWER_ORB));
		assertEquals(3, Phone.intField(game, "powerOrbs"));
		// superNovaTimer starts at 8 and the orb count stays at 3.
		assertEquals(8, Phone.intField(game, "superNovaTimer"));
		// Bats 0 to 2 are the level's three bats, which the key-one test also counts.
		for(int bat = 0; bat < 3; bat++)
		{
			assertTrue(Phone.ints(game, "batFallTimer")[bat] >= 0);
		}
	}

	@Test
	public void keyOneSpendsAPowerOrbAndEveryBatFalls() throws Exception
	{
		CaveGameCanvas game = Phone.startGame();
		// One KEY_1 spends one orb at once, taking the count from 3 to 2.
		Phone.pressAndWait(Phone.KEY_1);
		assertEquals(2, Phone.intField(game, "powerOrbs"));
		assertEquals("100 points for each of the level's three bats", 300, game.score);
		for(int bat = 0; bat < 3; bat++)
		{
			assertTrue(Phone.ints(game, "batFallTimer")[bat] >= 0);
		}

		// The first two presses spend the last two orbs, 300 points each, making 900; the third
		// finds no orb and adds nothing.
		Phone.pressAndWait(Phone.KEY_1);
		Phone.pressAndWait(Phone.KEY_1);
		Phone.pressAndWait(Phone.KEY_1);
		assertEquals("no orb left to spend", 0, Phone.intField(game, "powerOrbs"));
		assertEquals(900, game.score);
	}

	@Test
	public void aBatThatReachesThePlayerBitesAndHealthAtZeroEndsTheGame() throws Exception
	{
		final CaveGameCanvas game = Phone.startGame();
		// Distance 0 puts bat 0 right at the player, where it bites.
		placeBatInFront(game, 0, 0);
		Phone.waitFor("the bite drained", new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				// Waits for health 155, which is 170 - 15, with damageTimer back at 0, so the bite
				// has finished draining.
				return Phone.intField(game, "health") == 170 - 5 * 3 && Phone.intField(game, "damageTimer") == 0;
			}
		});
		assertFalse(game.gameOver);

		// 10 is less than the 15 that one bite took, so the next bite ends the game.
		Phone.setField(game, "health", new Integer(10));
		placeBatInFront(game, 0, 0);
		Phone.waitFor("game over", new Phone.Condition()
		{
			public boolean holds()
			{
				return game.gameOver;
			}
		});
	}

	@Test
	public void theSoftKeysPauseAndLeaveAndResumeReturnsToTheGame() throws Exception
	{
		final CaveGameCanvas game = Phone.startGame();
		// RIGHT_SOFT toggles pause: the first press stops frameCounter and the second starts it
		// again.
		Phone.pressAndWait(Phone.RIGHT_SOFT);
		int frames = Phone.intField(game, "frameCounter");
		Thread.sleep(200);
		assertEquals("paused", frames, Phone.intField(game, "frameCounter"));
		Phone.pressAndWait(Phone.RIGHT_SOFT);
		waitForFramesAfter(game, frames);

		game.score = 1200;
		Phone.pressAndWait(Phone.LEFT_SOFT);
		Phone.waitForScreen(MenuCanvas.class);
		MenuCanvas menu = (MenuCanvas) Phone.current();
		// Once a game has run, entry 1 is unlocked, so DOWN from entry 0 lands on it.
		assertFalse(menu.resumeLocked);
		Phone.pressAndWait(Phone.DOWN);
		assertEquals(1, menu.selectedIndex);
		frames = Phone.intField(game, "frameCounter");
		// FIRE on entry 1 returns to the same game with its score of 1200 kept, while entry 0
		// resets the score.
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(CaveGameCanvas.class);
		waitForFramesAfter(game, frames);
		assertEquals("where it was", 1200, game.score);
	}

	@Test
	public void theCosineTableIsTheSineTableShiftedByNinetyDegrees() throws Exception
	{
		CaveGameCanvas game = Phone.startGame();
		int[] sin = Phone.ints(game, "sinTable");
		int[] cos = Phone.ints(game, "cosTable");
		for(int degree = 0; degree < 360; degree++)
		{
			// cos at d must equal sin at d + 90, wrapped with % 360; for example, cos[300] is
			// compared with sin[30].
			assertEquals("cos " + degree, sin[(degree + 90) % 360], cos[degree]);
		}
		// cos[270] matches sin[0], which this check expects to be 0.
		assertEquals(0, cos[270]);
	}

	/**
	 * Holds the key until the named offset equals limit exactly, then releases it.
	 */
	private static void steerUntil(final CaveGameCanvas game, int key, final String offset, final int limit)
		throws Exception
	{
		Phone.hold(key);
		Phone.waitFor(offset + " at " + limit, new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.intField(game, offset) == limit;
			}
		});
		Phone.release(key);
	}

	/** Puts a bat straight ahead under a centred sight, approaching with full hit points. */
	private static void placeBatInFront(CaveGameCanvas game, int bat, int distance) throws Exception
	{
		// All the writes happen while holding the game's monitor, so any code that locks on the
		// game sees the bat either before or after the whole setup.
		synchronized(game)
		{
			Phone.setField(game, "sightOffsetX", new Integer(0));
			Phone.setField(game, "sightOffsetY", new Integer(0));
			Phone.ints(game, "batAngle")[bat] = 0;
			Phone.ints(game, "batDistance")[bat] = distance;
			Phone.ints(game, "batBobOffset")[bat] = CENTRE_BOB;
			Phone.ints(game, "batHitPoints")[bat] = 3;
			((boolean[]) Phone.field(game, "batReturning"))[bat] = true;
			// -1 clears both timers; it is the not-falling value that the other tests compare
			// against.
			Phone.ints(game, "batFallTimer")[bat] = -1;
			Phone.ints(game, "batDiveTimer")[bat] = -1;
			// The screen centre, where a sight with both offsets at 0 points.
			Phone.ints(game, "batX")[bat] = game.getWidth() / 2;
			Phone.ints(game, "batY")[bat] = game.getHeight() / 2;
		}
	}

	/** With the game paused, lets an arrow in flight land on its last tick. */
	private static void landArrow(CaveGameCanvas game) throws Exception
	{
		// 9 is the tick just before 10, the value waitForArrowToLand waits for; one checkShots
		// call then runs the landing while the paused loop leaves it alone.
		Phone.ints(game, "shotTimer")[0] = 9;
		game.checkShots();
	}

	/** Shoots the bonus item under the sight, returning the points it gave. */
	private static int prize(CaveGameCanvas game, int type) throws Exception
	{
		Phone.setField(game, "sightOffsetX", new Integer(0));
		// The sight sits 20 px above the centre, and the item 10 px left of the centre, so the
		// arrow lands on the item.
		Phone.setField(game, "sightOffsetY", new Integer(-20));
		Phone.setField(game, "itemTimer", new Integer(0));
		Phone.setField(game, "itemX", new Integer(game.getWidth() / 2 - 10));
		Phone.setField(game, "nextItemType", new Integer(type));
		int before = game.score;
		landArrow(game);
		// An itemTimer of 300 or more after the shot marks the item as taken.
		assertTrue("the item is taken", Phone.intField(game, "itemTimer") >= 300);
		return game.score - before;
	}

	private static void waitForArrowToLand(final CaveGameCanvas game) throws Exception
	{
		Phone.waitFor("arrow landed", new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.ints(game, "shotTimer")[0] == 10;
			}
		});
	}

	private static void waitForFramesAfter(final CaveGameCanvas game, final int frames) throws Exception
	{
		Phone.waitFor("frames", new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				// More than three frames past the sample, so at least four frames have run.
				return Phone.intField(game, "frameCounter") > frames + 3;
			}
		});
	}
}
