/*
 * Checks that a key on the splash reaches the main menu, and that the MIDlet has loaded its scroll
 * image and a font with a line height of 16 and a positive width for "Back".
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest
{
	@Test
	public void aKeyOnTheSplashShowsTheMainMenuWithTheScrollAndTheFont() throws Exception
	{
		MenuCanvas menu = Phone.mainMenu();
		Icarus midlet = Phone.midlet();

		assertTrue(menu.isShown());
		assertNotNull(midlet.scrollImage);
		assertNotNull(midlet.gothicFont);
		assertTrue(midlet.gothicFont.getLineHeight() == 16);
		assertTrue(midlet.gothicFont.stringWidth("Back") > 0);
	}
}
