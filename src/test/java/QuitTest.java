import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quit, in a JVM of its own since it ends the MIDlet: entry 5 destroys it and stops the game's
 * thread.
 */
public class QuitTest
{
	@Test
	public void entryFiveDestroysTheMidletAndStopsAStartedGame() throws Exception
	{
		final Icarus midlet = Phone.midlet();
		CaveGameCanvas game = Phone.startGame();
		// Held now because quitting clears the field; this reference still lets the thread be
		// joined.
		Thread gameThread = (Thread) Phone.field(game, "gameThread");
		assertNotNull(gameThread);

		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScreen(MenuCanvas.class);
		Phone.pressAndWait(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet gone", new Phone.Condition()
		{
			public boolean holds()
			{
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		// Bounded so a thread that never stops fails below rather than hangs.
		gameThread.join(5000);
		assertFalse(gameThread.isAlive());
		assertNull(Phone.field(game, "gameThread"));
	}
}
