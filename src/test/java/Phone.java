import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real Icarus MIDlet once per JVM in MicroEmulator's headless launcher and
 * drives it with the key codes of the default device, through the emulator's own event queue.
 */
public class Phone
{
	/**
	 * Key codes of the emulator's default device; 49 and 53 are the character codes of '1' and
	 * '5'.
	 */
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int KEY_1 = 49;
	public static final int KEY_5 = 53;

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	private static Icarus midlet;

	/** Starts the MIDlet on the first call and returns the running one. */
	public static synchronized Icarus midlet()
	{
		// The method is synchronized, so two threads never start two emulators.
		if(midlet == null)
		{
			// With the system class loader, Icarus is the same class the tests cast to and read by
			// reflection.
			Headless.main(new String[] {"--usesystemclassloader", "Icarus"});
			midlet = (Icarus) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	public static Displayable current()
	{
		return midlet().display.getCurrent();
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	public static void press(int keyCode)
	{
		// one access for both, since a key that quits takes the MIDlet's display away
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	/** Holds a key down until release is called. */
	public static void hold(int keyCode) throws Exception
	{
		display().keyPressed(keyCode);
		settle();
	}

	public static void release(int keyCode) throws Exception
	{
		display().keyReleased(keyCode);
		settle();
	}

	/** Presses a key and waits until the emulator has handed it to the canvas. */
	public static void pressAndWait(int keyCode) throws Exception
	{
		press(keyCode);
		settle();
	}

	/** Waits until every event queued before this call has been handled. */
	public static void settle() throws Exception
	{
		final boolean[] done = {false};
		// callSerially runs after the events queued before it, so done marks that they have all
		// been handled.
		midlet().display.callSerially(new Runnable()
		{
			public void run()
			{
				done[0] = true;
			}
		});
		waitFor("queued events handled", new Condition()
		{
			public boolean holds()
			{
				return done[0];
			}
		});
	}

	public static void waitFor(String what, Condition condition) throws Exception
	{
		// Polls every 20 ms for up to 15 s; the AssertionError makes JUnit report a timeout as a
		// failure.
		long end = System.currentTimeMillis() + 15000;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static void waitForScreen(final Class screen) throws Exception
	{
		waitFor(screen.getName() + " on screen", new Condition()
		{
			public boolean holds()
			{
				return screen.isInstance(current());
			}
		});
	}

	/** Brings the MIDlet from its splash to the main menu, on the first call only. */
	public static MenuCanvas mainMenu() throws Exception
	{
		// mainMenu stays null until the splash has been passed.
		if(field(midlet(), "mainMenu") == null)
		{
			waitForScreen(SpriteCanvas.class);
			// FIRE is pressed only once the splash itself is current, so the key is not lost on a
			// screen shown before it.
			waitFor("splash shown", new Condition()
			{
				public boolean holds() throws Exception
				{
					return current() == field(midlet, "splashCanvas");
				}
			});
			press(FIRE);
			waitForScreen(MenuCanvas.class);
		}
		return (MenuCanvas) field(midlet, "mainMenu");
	}

	/**
	 * Shows the main menu from wherever an earlier test left the MIDlet, with entry 0 selected.
	 */
	public static MenuCanvas toMainMenu() throws Exception
	{
		mainMenu();
		MenuCanvas menu = (MenuCanvas) field(midlet, "mainMenu");
		// Shown directly, whatever screen is current; a running game is left as it is.
		midlet.display.setCurrent(menu);
		waitForScreen(MenuCanvas.class);
		// UP reaches entry 0 from any entry, skipping a locked 1.
		while(menu.selectedIndex != 0)
		{
			pressAndWait(UP);
		}
		return menu;
	}

	/** Starts a new game from the main menu and dismisses its instructions page. */
	public static CaveGameCanvas startGame() throws Exception
	{
		toMainMenu();
		press(FIRE);
		waitForScreen(CaveGameCanvas.class);
		final CaveGameCanvas game = (CaveGameCanvas) current();
		waitFor("instructions", new Condition()
		{
			public boolean holds()
			{
				return game.showingInstructions;
			}
		});
		// Key 5 dismisses the instructions and starts play.
		pressAndWait(KEY_5);
		return game;
	}

	/** Ends the game by emptying its health, as a bat's last bite does. */
	public static void endByHealth(final CaveGameCanvas game) throws Exception
	{
		// Only health is set; the test then waits for the game loop to end the game.
		setField(game, "health", new Integer(0));
		waitFor("game over", new Condition()
		{
			public boolean holds()
			{
				return game.gameOver;
			}
		});
	}

	public static int intField(Object owner, String name) throws Exception
	{
		return ((Integer) field(owner, name)).intValue();
	}

	public static boolean boolField(Object owner, String name) throws Exception
	{
		return ((Boolean) field(owner, name)).booleanValue();
	}

	public static int[] ints(Object owner, String name) throws Exception
	{
		return (int[]) field(owner, name);
	}

	public static Object field(Object owner, String name) throws Exception
	{
		// getDeclaredField looks only in the object's own class, not its superclasses;
		// setAccessible reaches private fields.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static void setField(Object owner, String name, Object value) throws Exception
	{
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
