/*
 * Tests the high-score table both through the running game and by calling HighScoreCanvas
 * directly. The flow test ends a game with a qualifying score, spells a name with the direction
 * keys, saves it with RIGHT_SOFT and reloads it in a new canvas. The other tests build a canvas
 * through freshTable with fixed rows and check where a score is placed, the qualifying threshold,
 * the character ring, and the bytes written by toBytes and read by fromBytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new high score: name entry, the table's order, its bytes in the record store "scores".
 * Runs the real MIDlet in MicroEmulator.
 */
public class HighScoreTest
{
	@Test
	public void aHighScoreAfterGameOverIsEnteredSavedAndLeadsToTheRestartPrompt() throws Exception
	{
		final CaveGameCanvas game = Phone.startGame();
		game.score = 5000;
		// 5000 beats the last row, so KEY_5 after game over leads to name entry.
		Phone.endByHealth(game);
		Phone.press(Phone.KEY_5);
		Phone.waitForScreen(HighScoreCanvas.class);
		HighScoreCanvas scores = (HighScoreCanvas) Phone.current();

		// UP and DOWN turn the current cell, LEFT and RIGHT move between cells: UP gives Z in cell
		// 1, DOWN gives a in cell 2, and after RIGHT then LEFT, DOWN turns a into b, spelling "Zb"
		// padded to six.
		Phone.pressAndWait(Phone.UP);
		Phone.pressAndWait(Phone.RIGHT);
		Phone.pressAndWait(Phone.DOWN);
		Phone.pressAndWait(Phone.RIGHT);
		Phone.pressAndWait(Phone.LEFT);
		Phone.pressAndWait(Phone.DOWN);
		Phone.pressAndWait(Phone.RIGHT_SOFT);
		assertTrue("the table shows", Phone.boolField(scores, "showingTable"));
		// 5000 is placed below Lou's 6000, and Gus with 2000 drops off the end.
		assertArrayEquals(new String[] {"Ana", "Tim", "Lou", "Zb    ", "Eve"}, (String[]) Phone.field(scores, "names"));
		assertArrayEquals(new int[] {10000, 8000, 6000, 5000, 4000}, Phone.ints(scores, "scores"));

		// The next start of the game loads the saved table.
		HighScoreCanvas nextStart = new HighScoreCanvas(Phone.midlet());
		// A new canvas loads from the record store, so equal rows show the table was saved.
		assertArrayEquals((String[]) Phone.field(scores, "names"), (String[]) Phone.field(nextStart, "names"));
		assertArrayEquals(Phone.ints(scores, "scores"), Phone.ints(nextStart, "scores"));

		Phone.press(Phone.FIRE);
		Phone.waitForScreen(CaveGameCanvas.class);
		// FIRE on the table returns to the game showing its restart prompt.
		assertTrue("restart prompt", Phone.boolField(game, "confirmRestart"));
	}

	@Test
	public void aNewScoreGoesAboveTheFirstLowerScoreAndATieStaysBelow() throws Exception
	{
		HighScoreCanvas table = freshTable();
		// 7000 goes above 6000, the first lower score, which pushes Lou to row 3 and drops the
		// last row.
		table.setNewScore(7000);
		table.insertScore();
		assertArrayEquals(new int[] {10000, 8000, 7000, 6000, 4000}, Phone.ints(table, "scores"));
		assertEquals("Lou", ((String[]) Phone.field(table, "names"))[3]);

		table = freshTable();
		// 6000 ties Lou and is placed below him.
		table.setNewScore(6000);
		Phone.setField(table, "enteredName", "NEW   ");
		table.insertScore();
		assertArrayEquals(new int[] {10000, 8000, 6000, 6000, 4000}, Phone.ints(table, "scores"));
		assertArrayEquals(new String[] {"Ana", "Tim", "Lou", "NEW   ", "Eve"}, (String[]) Phone.field(table, "names"));

		table = freshTable();
		// 20000 beats every row and goes to the top.
		table.setNewScore(20000);
		table.insertScore();
		assertArrayEquals(new int[] {20000, 10000, 8000, 6000, 4000}, Phone.ints(table, "scores"));
	}

	@Test
	public void onlyAScoreAboveTheLastRowIsAHighScore() throws Exception
	{
		HighScoreCanvas table = freshTable();
		// The last row holds 2000; only a strictly greater score qualifies.
		assertTrue(table.isHighScore(2001));
		assertFalse(table.isHighScore(2000));
		assertFalse(table.isHighScore(0));
	}

	@Test
	public void upAndDownTurnACellThroughItsRingBothWays() throws Exception
	{
		HighScoreCanvas table = freshTable();
		table.setNewScore(3000);
		// Turning up from a space runs Z to A, then 9 to 0, then z to a, and back to the space;
		// DOWN runs the same ring backwards.
		String up = ring(table, Phone.UP);
		assertEquals(" ZYXWVUTSRQPONMLKJIHGFEDCBA9876543210zyxwvutsrqponmlkjihgfedcba ", up);
		assertEquals(new StringBuffer(up).reverse().toString(), ring(table, Phone.DOWN));
	}

	@Test
	public void theTableSurvivesItsBytesAndShortDataKeepsTheRowsNotRead() throws Exception
	{
		HighScoreCanvas table = freshTable();
		table.setNewScore(9000);
		table.insertScore();
		// Bytes of the table after 9000 was inserted as row 1.
		byte[] bytes = table.toBytes();

		HighScoreCanvas copy = freshTable();
		copy.fromBytes(bytes);
		assertArrayEquals((String[]) Phone.field(table, "names"), (String[]) Phone.field(copy, "names"));
		assertArrayEquals(Phone.ints(table, "scores"), Phone.ints(copy, "scores"));

		HighScoreCanvas partial = freshTable();
		// "Ana" and 10000, then the entered name of six spaces and 9000.
		byte[] firstTwoRows = new byte[(2 + 3 + 4) + (2 + 6 + 4)];
		// Two rows of a 2-byte length, the name's bytes and a 4-byte score: 2 + 3 + 4 = 9 and 2 +
		// 6 + 4 = 12, so 21 bytes.
		System.arraycopy(bytes, 0, firstTwoRows, 0, firstTwoRows.length);
		partial.fromBytes(firstTwoRows);
		partial.fromBytes(null);
		// Rows 0 and 1 come from the bytes; rows 2 to 4 keep freshTable's 6000, 4000 and 2000, and
		// the null call changes nothing.
		assertArrayEquals(new int[] {10000, 9000, 6000, 4000, 2000}, Phone.ints(partial, "scores"));
	}

	/** A table with the default rows, whatever the record store holds. */
	private static HighScoreCanvas freshTable() throws Exception
	{
		// Gets the MIDlet past its splash before a canvas is built.
		Phone.mainMenu();
		HighScoreCanvas table = new HighScoreCanvas(Phone.midlet());
		// These rows replace whatever the constructor loaded from the record store.
		Phone.setField(table, "scores", new int[] {10000, 8000, 6000, 4000, 2000});
		Phone.setField(table, "names", new String[] {"Ana", "Tim", "Lou", "Eve", "Gus"});
		return table;
	}

	/** Turns the first cell a full turn with one key, from a space back to a space. */
	private static String ring(HighScoreCanvas table, int key) throws Exception
	{
		// Starts with the space the cell holds and stops at the next space, or at 100 characters
		// if none comes.
		StringBuffer seen = new StringBuffer(" ");
		do
		{
			table.keyPressed(key);
			seen.append(((String) Phone.field(table, "enteredName")).charAt(0));
		}
		while(seen.charAt(seen.length() - 1) != ' ' && seen.length() < 100);
		return seen.toString();
	}
}
