/*
 * Drives the main menu with key presses: moving the selection with its wrap and the locked resume
 * entry, and opening the high-score table, the story page and the about page, then getting back
 * from each. The arrow test also calls drawText directly on an image's Graphics to check when
 * showArrow and atEnd are set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The main menu, the high-score table it opens, and the story and about pages. Runs the real
 * MIDlet in MicroEmulator.
 */
public class MenuTest
{
	@Test
	public void upAndDownWrapAndSkipTheLockedResumeEntry() throws Exception
	{
		MenuCanvas menu = Phone.toMainMenu();
		// With entry 1 locked, DOWN from 0 goes to 2 and wraps from 5 to 0, and UP skips 1 the
		// other way.
		assertTrue("locked before the first game", menu.resumeLocked);
		int[] down = {2, 3, 4, 5, 0};
		for(int i = 0; i < down.length; i++)
		{
			Phone.pressAndWait(Phone.DOWN);
			assertEquals(down[i], menu.selectedIndex);
		}
		int[] up = {5, 4, 3, 2, 0};
		for(int i = 0; i < up.length; i++)
		{
			Phone.pressAndWait(Phone.UP);
			assertEquals(up[i], menu.selectedIndex);
		}

		Phone.startGame();
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(MenuCanvas.class);
		Phone.pressAndWait(Phone.DOWN);
		// Once a game has started, entry 1 can be reached.
		assertEquals("resume once a game runs", 1, menu.selectedIndex);
		Phone.pressAndWait(Phone.UP);
		assertEquals(0, menu.selectedIndex);
	}

	@Test
	public void entryTwoShowsTheDefaultTableAndAnyKeyGoesBack() throws Exception
	{
		selectEntry(2);
		Phone.waitForScreen(HighScoreCanvas.class);
		HighScoreCanvas table = (HighScoreCanvas) Phone.current();
		String[] names = (String[]) Phone.field(table, "names");
		int[] scores = Phone.ints(table, "scores");
		assertEquals("Ana", names[0]);
		assertEquals("Gus", names[4]);
		assertEquals(10000, scores[0]);
		assertEquals(2000, scores[4]);

		// KEY_5 stands for any key leaving the table.
		Phone.press(Phone.KEY_5);
		Phone.waitForScreen(MenuCanvas.class);
	}

	@Test
	public void theStoryScrollsALineAtATimeBetweenItsEndsAndTheSoftKeyGoesBack() throws Exception
	{
		final OptionsMenu page = openPage(3);
		assertEquals(OptionsMenu.PAGE_STORY, Phone.intField(page, "page"));
		// showArrow is set once the story has been drawn.
		Phone.waitFor("the arrow for a story longer than the page", new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.boolField(page, "showArrow");
			}
		});

		int offset = 0;
		while(!Phone.boolField(page, "atEnd"))
		{
			// Each DOWN moves one line; serviceRepaints makes the page draw, which updates atEnd
			// before the loop reads it.
			Phone.pressAndWait(Phone.DOWN);
			page.serviceRepaints();
			assertEquals("one line", ++offset, Phone.intField(page, "scrollOffset"));
		}
		assertTrue(offset > 0);
		Phone.pressAndWait(Phone.DOWN);
		assertEquals("stops at the end", offset, Phone.intField(page, "scrollOffset"));

		while(offset > 0)
		{
			Phone.pressAndWait(Phone.UP);
			assertEquals(--offset, Phone.intField(page, "scrollOffset"));
		}
		Phone.pressAndWait(Phone.UP);
		assertEquals("stops at the top", 0, Phone.intField(page, "scrollOffset"));

		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(MenuCanvas.class);
	}

	@Test
	public void entryFourShowsTheAboutPageAndAnyOtherKeyGoesBack() throws Exception
	{
		OptionsMenu page = openPage(4);
		assertEquals(OptionsMenu.PAGE_ABOUT, Phone.intField(page, "page"));
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(MenuCanvas.class);
	}

	@Test
	public void theArrowShowsOnlyForTextLongerThanThePage() throws Exception
	{
		Phone.mainMenu();
		OptionsMenu page = new OptionsMenu(Phone.midlet());
		// A 176 by 220 image gives drawText a Graphics without the page being on screen.
		Graphics g = Image.createImage(176, 220).getGraphics();
		page.drawText(g, "A short page\n\nof four lines");
		assertFalse(Phone.boolField(page, "showArrow"));
		assertTrue(Phone.boolField(page, "atEnd"));

		// Twelve lines are more than the page holds, so the arrow shows and the text is not at its
		// end.
		page.drawText(g, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12");
		assertTrue(Phone.boolField(page, "showArrow"));
		assertFalse(Phone.boolField(page, "atEnd"));
	}

	private static void selectEntry(int entry) throws Exception
	{
		MenuCanvas menu = Phone.toMainMenu();
		// DOWN skips a locked entry, so this loop reaches only entries that are unlocked.
		while(menu.selectedIndex != entry)
		{
			Phone.pressAndWait(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	private static OptionsMenu openPage(int entry) throws Exception
	{
		selectEntry(entry);
		Phone.waitForScreen(OptionsMenu.class);
		return (OptionsMenu) Phone.current();
	}
}
