/*
 * Drives a level from the cave run through the memory challenge and back, using key presses and
 * fields set by reflection. reachChallenge finishes a cave run by putting the cave on screen with
 * 1 distance left, checks that levelIndex has gone up by one, and carries on to the challenge's
 * title page. toAnswerPhase skips the title and countdown with FIRE; stepOnEverySafeTile and
 * walkTo follow WALK, reading whether the pointer's tile sinks from tileStates. The tests cover
 * winning rounds, failing by tile or by time, restarting after game over, and the end of the
 * episode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level flow, the memory challenge between levels, game over with its restart, and the
 * episode end. Runs the real MIDlet in MicroEmulator.
 */
public class LevelFlowTest
{
	/** A walk from the first pointer position that visits all sixteen tiles. */
	private static final int[] WALK = {
		Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT,
		Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.RIGHT,
		Phone.RIGHT
	};

	@Test
	public void theDistanceRunsDownWhileTheCaveIsOnScreenAndFiveLeadsIntoTheChallenge() throws Exception
	{
		final CaveGameCanvas game = Phone.startGame();
		// Sampled at the start; running down means falling more than 5 below this value.
		final int start = Phone.intField(game, "distanceLeft");
		Phone.waitFor("distance running down", new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.intField(game, "distanceLeft") < start - 5;
			}
		});

		// Turned away from the cave, the distance holds.
		Phone.hold(Phone.LEFT);
		// A caveX of -100 is the value that marks the cave as off screen.
		Phone.waitFor("cave off screen", new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.intField(game, "caveX") == -100;
			}
		});
		// Sampled once the cave is off screen, to check that the distance stays unchanged for 200
		// ms.
		int held = Phone.intField(game, "distanceLeft");
		Thread.sleep(200);
		assertEquals(held, Phone.intField(game, "distanceLeft"));
		Phone.release(Phone.LEFT);
		Phone.hold(Phone.RIGHT);
		Phone.waitFor("cave back on screen", new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.intField(game, "caveX") != -100;
			}
		});
		Phone.release(Phone.RIGHT);

		PlayCanvas challenge = reachChallenge(game);
		assertTrue(challenge.isShown());
	}

	@Test
	public void winningEveryRoundReturnsToTheLevelClearPageAndFiveStartsTheNextLevel() throws Exception
	{
		CaveGameCanvas game = Phone.startGame();
		// The challenge's points start from the game score, so 500 shows up in both sums.
		game.score = 500;
		PlayCanvas challenge = reachChallenge(game);

		// levelConfig[0]: two rounds with two sinking tiles, so fourteen safe tiles a round.
		toAnswerPhase(challenge);
		stepOnEverySafeTile(challenge);
		assertTrue(challenge.won);
		// Fourteen non-sinking tiles at 100 each add 1400.
		assertEquals(500 + 1400, challenge.points);
		Phone.pressAndWait(Phone.FIRE);
		assertFalse("the next round", challenge.won);

		toAnswerPhase(challenge);
		stepOnEverySafeTile(challenge);
		assertTrue(challenge.won);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(CaveGameCanvas.class);
		assertTrue(game.levelClearShown);
		// Two rounds of 1400 on top of 500 come to 3300.
		assertEquals(500 + 2800, game.score);

		// Health and orbs are lowered first, so the doubling (60 to 120) and the returned orb (1
		// to 2) can be seen.
		Phone.setField(game, "health", new Integer(60));
		Phone.setField(game, "powerOrbs", new Integer(1));
		Phone.pressAndWait(Phone.KEY_5);
		assertFalse(game.levelClearShown);
		assertEquals(1, game.levelIndex);
		assertTrue("the second level's distance", Phone.intField(game, "distanceLeft") > 1800);
		assertEquals("health doubles", 120, Phone.intField(game, "health"));
		assertEquals("one orb back", 2, Phone.intField(game, "powerOrbs"));
	}

	@Test
	public void aSinkingTileFailsTheRoundAndTheRestartStepsBackToTheLevelBeforeTheChallenge()
		throws Exception
	{
		CaveGameCanvas game = Phone.startGame();
		PlayCanvas challenge = reachChallenge(game);
		toAnswerPhase(challenge);

		// A safe tile counts once, however often it is stepped on.
		int safe = walkTo(challenge, false);
		// The second FIRE on the same tile adds nothing: the points stay at 100 and column 2 of
		// that tile reads 1.
		Phone.pressAndWait(Phone.FIRE);
		Phone.pressAndWait(Phone.FIRE);
		assertEquals(100, challenge.points);
		assertEquals(1, challenge.tileStates[safe][2]);
		assertFalse(challenge.failed);

		// The pointer then moves on to the first sinking tile of the walk, and FIRE on it fails
		// the round.
		walkTo(challenge, true);
		Phone.pressAndWait(Phone.FIRE);
		assertTrue(challenge.failed);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(CaveGameCanvas.class);
		assertTrue(game.gameOver);
		// Failing ends the game with the points gathered so far, 100.
		assertEquals(100, game.score);

		// The first KEY_5 shows the restart prompt and the second confirms it.
		Phone.pressAndWait(Phone.KEY_5);
		assertSame(game, Phone.current());
		assertTrue("restart prompt", Phone.boolField(game, "confirmRestart"));
		Phone.pressAndWait(Phone.KEY_5);
		assertFalse(game.gameOver);
		// The challenge had raised levelIndex to 1; the restart steps back to 0.
		assertEquals("the level just played", 0, game.levelIndex);
		assertEquals(0, game.score);
		assertEquals(170, Phone.intField(game, "health"));
		assertEquals(3, Phone.intField(game, "powerOrbs"));
	}

	@Test
	public void runningOutOfTimeFailsTheRound() throws Exception
	{
		final PlayCanvas challenge = reachChallenge(Phone.startGame());
		toAnswerPhase(challenge);
		// A deadline one second in the past makes the answer phase time out.
		Phone.setField(challenge, "deadline", new Long(System.currentTimeMillis() - 1000));
		Phone.waitFor("time out", new Phone.Condition()
		{
			public boolean holds()
			{
				return challenge.failed;
			}
		});
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(CaveGameCanvas.class);
	}

	@Test
	public void gameOverInTheCaveRestartsThatLevelOrLeavesToTheMenu() throws Exception
	{
		final CaveGameCanvas game = Phone.startGame();
		// Game over at level 2 without a challenge, so the restart keeps levelIndex at 2.
		game.levelIndex = 2;
		Phone.endByHealth(game);
		Phone.pressAndWait(Phone.KEY_5);
		Phone.pressAndWait(Phone.KEY_5);
		assertEquals("no step back without a challenge", 2, game.levelIndex);
		assertFalse(game.gameOver);
		assertEquals(170, Phone.intField(game, "health"));

		Phone.endByHealth(game);
		Phone.pressAndWait(Phone.KEY_5);
		// LEFT_SOFT on the restart prompt leaves to the menu.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(MenuCanvas.class);
		assertTrue("a finished game cannot be resumed", ((MenuCanvas) Phone.current()).resumeLocked);
	}

	@Test
	public void afterTheFourthChallengeTheEpisodeEndsAndLeadsToTheHighScoresNotTheRestart()
		throws Exception
	{
		CaveGameCanvas game = Phone.startGame();
		// levelIndex 3 leads to the fourth challenge.
		game.levelIndex = 3;
		PlayCanvas challenge = reachChallenge(game);

		// levelConfig[3]: five rounds with six sinking tiles.
		for(int round = 0; round < 5; round++)
		{
			toAnswerPhase(challenge);
			stepOnEverySafeTile(challenge);
			assertTrue(challenge.won);
			Phone.pressAndWait(Phone.FIRE);
		}
		Phone.waitForScreen(CaveGameCanvas.class);
		// Ten non-sinking tiles a round (16 - 6) at 100 each give 1000, and five rounds from a
		// score of 0 give 5000.
		assertEquals(5000, game.score);

		// Resuming on the level-clear page leaves the flight frozen behind it.
		Phone.pressAndWait(Phone.RIGHT_SOFT);
		Thread.sleep(200);
		assertTrue("the game loop runs", ((Thread) Phone.field(game, "gameThread")).isAlive());

		// The first KEY_5 shows the episode end; the second opens the high-score screen, where
		// RIGHT_SOFT and FIRE lead to the menu.
		Phone.pressAndWait(Phone.KEY_5);
		assertTrue(game.showEpisodeEnd);
		Phone.press(Phone.KEY_5);
		Phone.waitForScreen(HighScoreCanvas.class);
		Phone.pressAndWait(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(MenuCanvas.class);
		assertFalse(Phone.boolField(game, "confirmRestart"));
	}

	/** Finishes the cave run, then goes on with '5' (and past the tutorial after level 1). */
	private static PlayCanvas reachChallenge(final CaveGameCanvas game) throws Exception
	{
		// Saved before the run ends, because levelIndex goes up by one at level complete.
		final int level = game.levelIndex;
		synchronized(game)
		{
			// The cave is placed at the screen centre with 1 distance left so the next frames
			// finish the run; both writes happen under the game's monitor.
			Phone.setField(game, "caveX", new Integer(game.getWidth() / 2));
			Phone.setField(game, "distanceLeft", new Integer(1));
		}
		Phone.waitFor("level complete", new Phone.Condition()
		{
			public boolean holds()
			{
				return game.levelComplete;
			}
		});
		assertEquals(level + 1, game.levelIndex);
		// '1' on the cave's end page spends no orb, also after the last cave (levelIndex 4).
		int orbs = Phone.intField(game, "powerOrbs");
		int score = game.score;
		Phone.pressAndWait(Phone.KEY_1);
		assertEquals(orbs, Phone.intField(game, "powerOrbs"));
		assertEquals(score, game.score);
		Phone.pressAndWait(Phone.KEY_5);
		// Only after the first level does a tutorial page come between the cave and the challenge,
		// on the same canvas.
		if(level == 0)
		{
			assertTrue("the tutorial page", game.showingTutorial);
			assertSame(game, Phone.current());
			Phone.press(Phone.FIRE);
		}
		Phone.waitForScreen(PlayCanvas.class);
		PlayCanvas challenge = (PlayCanvas) Phone.current();
		// Every challenge begins on its title page.
		assertTrue(Phone.boolField(challenge, "showingTitle"));
		return challenge;
	}

	/** FIRE skips the title and the countdown. */
	private static void toAnswerPhase(PlayCanvas challenge) throws Exception
	{
		// Waits until a PlayCanvas is current before its flags are read.
		Phone.waitFor("round started", new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.current() instanceof PlayCanvas;
			}
		});
		// Presses FIRE once per pass until neither the title nor the countdown is showing.
		while(Phone.boolField(challenge, "showingTitle")
			|| Phone.boolField(challenge, "countingDown"))
		{
			Phone.pressAndWait(Phone.FIRE);
		}
	}

	private static boolean sinking(PlayCanvas challenge) throws Exception
	{
		// The pointer's tile is 2 * cursor + layer, so cursor 3 on layer 1 is tile 7; column 0
		// above 0 marks a sinking tile.
		int tile = 2 * Phone.intField(challenge, "cursor") + Phone.intField(challenge, "layer");
		return challenge.tileStates[tile][0] > 0;
	}

	private static void stepOnEverySafeTile(PlayCanvas challenge) throws Exception
	{
		// Runs one pass past the walk so the tile at its end is pressed too, and stops early once
		// the round is won.
		for(int step = 0; step <= WALK.length && !challenge.won; step++)
		{
			// Sinking tiles are skipped, since stepping on one fails the round.
			if(!sinking(challenge))
			{
				Phone.pressAndWait(Phone.FIRE);
			}
			if(step < WALK.length && !challenge.won)
			{
				Phone.pressAndWait(WALK[step]);
			}
		}
	}

	/** Moves the pointer to the first sinking or safe tile on the walk; returns its number. */
	private static int walkTo(PlayCanvas challenge, boolean sinkingTile) throws Exception
	{
		// Follows WALK from the start until the pointer's tile is the wanted kind.
		for(int step = 0; sinking(challenge) != sinkingTile; step++)
		{
			Phone.pressAndWait(WALK[step]);
		}
		return 2 * Phone.intField(challenge, "cursor") + Phone.intField(challenge, "layer");
	}
}
