import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet drives every screen change by hand. The int state picks what run() builds on a worker
 * thread, so heavy loading happens while the loading canvas is shown instead of blocking the UI
 * thread.
 */
public class Icarus extends MIDlet
                           implements Runnable, GameListener, ClickListener
{

	public Display display;

	private SpriteCanvas loadingCanvas;
	private SpriteCanvas splashCanvas;

    private CaveGameCanvas gameCanvas = null;

    private MenuCanvas mainMenu = null;

    private HighScoreCanvas scoresCanvas = null;

    private OptionsMenu optionsMenu = null;

	/**
	 * Current state of the application:
	 *
	 * 0 = Splash screen
	 * 1 = Main menu
	 * 2 = Game
	 */
	private int state = 0;

	public boolean backToRestartPrompt = false;

	public GothicFont gothicFont;

	public Image scrollImage;

	/**
	 * Constructor
	 */
    public Icarus()
    {
    	// The loading canvas is shown before the thread starts, so the user sees it while the
    	// splash image loads in run() with state still 0.
    	display = Display.getDisplay(this);
    	loadingCanvas = new SpriteCanvas("/loading.png", 0);
    	display.setCurrent(loadingCanvas);
       	(new Thread(this)).start();
    }

    /**
     * Called when the MIDlet is started.
     */
    public void startApp()
    {
    	/* Do nothing */
    }

    /**
     * Called when the MIDlet is paused. For example, when an incoming
     * phone call is made.
     */
    public void pauseApp()
    {
    }

    /**
     * Called when the MIDlet is destroyed.
     */
    public void destroyApp(boolean unconditional)
    {
    	// gameCanvas stays null until the first game starts, so quitting from the menu before
    	// playing must not touch it.
    	if(this.gameCanvas != null)
    	{
    		this.gameCanvas.stopGame();
    	}
    }

    public void onGameResult(CaveGameCanvas game, int result)
    {
    	/* Back to main menu */
		game.pauseGame();
		this.mainMenu.setResumeEnabled(true);
    	this.display.setCurrent(this.mainMenu);
    }

    /**
     * Handle game menu option change from game canvas.
     */
    public void resumeOrMenu()
    {
    	// backToRestartPrompt is set by checkHighScore() when a high score came from a game where
    	// showEpisodeEnd is false. In that case leaving the score table returns to the game's
    	// restart prompt instead of the main menu.
    	if(this.backToRestartPrompt)
    	{
    		this.gameCanvas.showRestartPrompt();
    		this.backToRestartPrompt = false;	// reset
    		this.display.setCurrent(this.gameCanvas);
    	}
    	else
    	{
    		this.display.setCurrent(this.mainMenu);
    	}
    }

    /**
     * Shows the game over screen of the game canvas.
     */
    public void showGameOver()
    {
		this.gameCanvas.showGameOver();
    	this.display.setCurrent(this.gameCanvas);
    }

    /**
     * Shows the level clear screen of the game canvas.
     */
    public void showLevelClear()
    {
		this.gameCanvas.showLevelClear();
    	this.display.setCurrent(this.gameCanvas);
    }

    /**
     * Check whether game over score achieved a high score.
     * If so, display the high score entry screen
     */
    public void checkHighScore()
    {
		// Resume (item and command 1) is turned off here because a finished game cannot be
		// resumed, and onGameResult turns it back on.
		this.mainMenu.setResumeEnabled(false);
		if(this.scoresCanvas.isHighScore(this.gameCanvas.score))
		{
			if(!this.gameCanvas.showEpisodeEnd)
			{
				this.backToRestartPrompt = true;
			}
			else
			{
				this.backToRestartPrompt = false;
			}
			this.scoresCanvas.setNewScore(this.gameCanvas.score);
			this.display.setCurrent(this.scoresCanvas);
		}
		else
		{
			if(!this.gameCanvas.showEpisodeEnd)
			{
				gameCanvas.showRestartPrompt();
			}
			else
			{
				this.display.setCurrent(this.mainMenu);
			}
		}
    }

    /**
     * Command codes: 0 start or restart, 1 resume, 2 high score table, 3 and 4 options menu in
     * mode 1 or 0, 5 quit. Commands 1 to 4 assume run() with state 1 has already built the menus,
     * and command 1 also needs a game canvas.
     */
    public void handleCommand(int command)
    {
       	/* Start the game */
    	if(command == 0)
    	{
    		// The first start builds the game canvas on a worker thread behind the loading screen.
    		// Later starts reuse it, which is why state must be set to 2 before the thread starts.
    		if(gameCanvas == null)
    		{
	    		display.setCurrent(loadingCanvas);
	       		state = 2;
	    		(new Thread(this)).start();
    		}
    		else
    		{
    			gameCanvas.startGame(true);
    			display.setCurrent(gameCanvas);
    		}
    	}
    	else if(command == 1)
    	{
    		gameCanvas.resumeGame();
    		display.setCurrent(gameCanvas);
    	}
		else if(command == 2)
		{
			this.backToRestartPrompt = false;
			this.scoresCanvas.showTable();
			this.display.setCurrent(this.scoresCanvas);
		}
		else if(command == 3)
		{
			optionsMenu.setPage(1);
			display.setCurrent(optionsMenu);
		}
		else if(command == 4)
		{
			optionsMenu.setPage(0);
			display.setCurrent(optionsMenu);
		}
        else if(command == 5)
        {
            destroyApp(false);
            this.notifyDestroyed();
        }
    }


	/**
	 * Runs once per started thread. Each start reads state to decide which stage to build: 0
	 * splash, 1 menus and shared resources, 2 game.
	 */
	public void run()
	{

		if(state == 0)
		{
			/* Load splash screen in same thread once 'Loading...' loaded */
	    	splashCanvas = new SpriteCanvas("/icarus/splash.png", 0);
	    	splashCanvas.setListener(this);
			display.setCurrent(splashCanvas);
		}
		else if(state == 1)
		{
			/* Release splash screen */
			splashCanvas.releaseImage();
			// The splash image is dropped before the menu images load, so both never sit in memory
			// at once.
			splashCanvas = null;
			System.gc();

			/* Display main menu */
			this.mainMenu = new MenuCanvas(this);
			this.optionsMenu = new OptionsMenu(this);
			this.scoresCanvas = new HighScoreCanvas(this);
			try
			{
				// If this fails, scrollImage stays null, and HighScoreCanvas.paint reads its
				// height.
				this.scrollImage = Image.createImage("/icarus/scroll.png");
			} catch(Exception ex)
			{
				ex.printStackTrace();
			}


			this.gothicFont = new GothicFont("/icarus/fonts/gothic_outline", 0);
			// -1 is 0xFFFFFFFF, so all colour bits are set.
			gothicFont.setColor(-1);
			display.setCurrent(mainMenu);

		}
		else if(state == 2)
		{
			/* Start game */
			gameCanvas = new CaveGameCanvas(this, this);
			this.gameCanvas.startGame(true);
	    	display.setCurrent(gameCanvas);
		}
	}

	/** Called by a displayable when it has been dismissed */
	public void onDismissed(Canvas canvas)
	{
		/* SplashCanvas Dismissed */
		if(canvas == splashCanvas)
		{
    		// Any key or tap on the splash ends up here. The loading screen is shown while the
    		// menus load on a new thread with state 1.
    		display.setCurrent(loadingCanvas);

       		state = 1;
    		(new Thread(this)).start();
		}
	}

}
