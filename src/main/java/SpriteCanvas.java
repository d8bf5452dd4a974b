import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays a Image object in advanced graphics mode. Can also automatically animate an image
 * sequence. Fills the whole screen.
 */
public class SpriteCanvas extends FullCanvas implements Runnable
{

	private Image image = null;

    /** Has the canvas been repainted since the last show() */
    private boolean backgroundPainted = false;

    /** The thread for this object which repeatedly calls the run method */
    private Thread animThread;

    /** Listener to call when displayable has been dismissed by key press */
    private ClickListener listener = null;

	/** Background color */
	private int backgroundColor = 0xFFFFFF;

	/**
	 * 1000 / 50 gives 20 frames per second, as the field comment notes.
	 */
	private int frameDelay = 50;	// ms (20 fps)
	private int frame = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int rows = 0;
	private int framesPerRow = 0;
	private int frameTotal = 0;

    public SpriteCanvas()
    {
    	super();
    }

	/**
	 * Constructor
	 * @param path Path to the PNG file
	 */
	public SpriteCanvas(String path)
	{
		super();
		this.loadImage(path, 0, 0);
	}

	/**
	 * With frameTotal 0 and rows 1, paint takes the single-image branch and centres the whole
	 * image.
	 */
	public SpriteCanvas(String path, int bgColor)
	{
		super();
		this.loadSheet(path, 0, 0, 1);
		this.backgroundColor = bgColor;
	}

	public SpriteCanvas(String path, int frameWidth, int frameTotal)
	{
		super();
		this.loadSheet(path, frameWidth, frameTotal, 1);
	}

	public SpriteCanvas(String path, int frameWidth, int frameTotal, int bgColor)
	{
		super();
		this.loadSheet(path, frameWidth, frameTotal, 1);
		this.backgroundColor = bgColor;
	}

	public SpriteCanvas(String path, int frameWidth, int frameTotal, int bgColor, int rows)
	{
		super();
		this.loadSheet(path, frameWidth, frameTotal, rows);
		this.backgroundColor = bgColor;
	}

	public void loadImage(String path, int frameWidth, int frameTotal)
	{
		this.loadSheet(path, frameWidth, frameTotal, 1);
	}

	/**
	 * A sheet holds its frames in rows of framesPerRow each, with the given number of rows. For
	 * example, a 96 px tall image with rows 2 and frameTotal 8 gives 4 frames per row, each 48
	 * px high. rows must not be 0, or the division throws.
	 */
	public void loadSheet(String path, int frameWidth, int frameTotal, int rows)
	{
		this.frameWidth = frameWidth;
		this.frameTotal = frameTotal;
		this.rows = rows;

		this.framesPerRow = frameTotal / rows;

		try
		{
    		this.image = Image.createImage(path);
    	}
    	catch(IOException e)
    	{
    		// If loading fails, image stays as it was (null for a new canvas), so paint draws only
    		// the background.
    		System.out.println("Cannot load PNG: " + path);
    	}

    	if( this.image != null )
    	{
    		this.frameHeight = this.image.getHeight() / rows;
    	}
	}

	public void setImage(Image img)
	{
		this.image = img;
		this.frameHeight = this.image.getHeight();
		this.frameWidth = 0;
		this.frameTotal = 1;
		this.rows = 1;
		this.framesPerRow = 1;
	}

	public void setImageAt(Image img, int frameWidth, int frameTotal)
	{
		this.setSheet(img, frameWidth, frameTotal, 1);
	}

	public void setSheet(Image img, int frameWidth, int frameTotal, int rows)
	{
		this.image = img;
		this.frameWidth = frameWidth;
		this.frameTotal = frameTotal;
		this.frameHeight = this.image.getHeight() / rows;
		this.rows = rows;
		this.framesPerRow = frameTotal / rows;
	}

	/**
	 * frameHeight is divided again on every call, so calling this twice shrinks it twice.
	 */
	public void setScale(int scale)
	{
		this.rows = scale;
		this.frameHeight = frameHeight / this.rows;
		this.framesPerRow = frameTotal / rows;
	}

    public void setListener( ClickListener l )
    {
    	this.listener = l;
    }

    /**
     * Starts the default thread for this object.
     */
    public void start()
    {
        animThread = new Thread(this);
        animThread.start();
    }


    /**
     * Suspends this object's default thread.
     */
    public void stop()
    {
        // Clearing the field ends run() at its next loop check, since the loop continues only
        // while animThread is the current thread. Calling start() again begins a new thread, and
        // the old one exits.
        animThread = null;
    }

    /**
     * Sets the frame delay in milliseconds.
     * @param speed Delay between animating each frame in milliseconds.
     */
    public void setFrameDelay(int speed)
    {
        frameDelay = speed;
    }

    /**
     * Sets the background color
     * @param col Color as 0xRRGGBB
     */
    public void setBackground(int col)
    {
        this.backgroundColor = col;
    }

    /**
     * Called automatically by animation thread to move animation on from one frame to the next.
     */
    public void run()
    {
        Thread thisThread = Thread.currentThread();

        // Repeat the following code block repeatedly
        while( thisThread == animThread )
        {
            synchronized(this)
            {
                try
                {
					// frame wraps to 0 after frameTotal - 1. When frameTotal is 0 or 1 it stays at
					// 0.
					frame = ( frame >= this.frameTotal - 1 ) ? 0 : frame + 1;

                    this.repaint();
                    this.serviceRepaints();

                    // Freeze this thread for the number of milliseconds buffer time
                    this.wait(frameDelay);
                }
                catch( InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * Called when canvas needs repainting.
     */
    public void paint( Graphics g )
    {
    	// Paint the background once, but only once
		if(!backgroundPainted)
		{
	    	g.setClip(0, 0, getWidth(), getHeight());
		    g.setColor(backgroundColor);
		    g.fillRect(0, 0, this.getWidth(), this.getHeight());
		    backgroundPainted = true;
    	}

	    if(this.image != null)
	    {
	        if( this.frameTotal > 1 )
	        {
	        	int imgX = (this.getWidth() >> 1) - (this.frameWidth >> 1);
	        	int imgY = (this.getHeight() >> 1) - (this.frameHeight >> 1);

				// The whole sheet is drawn shifted so the wanted frame lands in the clip. For
				// example, with framesPerRow 4, frame 5 is column 1, row 1.
				int srcX = imgX - (frame % this.framesPerRow * this.frameWidth);
				int srcY = imgY - (frame / this.framesPerRow * this.frameHeight);

		    	g.setClip(imgX, imgY, this.frameWidth, this.frameHeight);
				g.drawImage(this.image, srcX, srcY, Graphics.TOP | Graphics.LEFT);
			} else
			{
	        	int imgX = (this.getWidth() >> 1) - (this.image.getWidth() >> 1);
	        	int imgY = (this.getHeight() >> 1) - (this.image.getHeight() >> 1);
				g.drawImage(this.image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
			}
		}
    }

    protected void hideNotify()
    {
    	backgroundPainted = false;
    }

    protected void keyReleased(int keyCode)
    {
    	if( this.listener != null)
    	{
    		this.listener.onDismissed(this);
    	}
    }

    protected void pointerPressed( int x, int y)
    {
    	if( this.listener != null)
    	{
    		this.listener.onDismissed(this);
    	}
    }

    public void releaseImage()
    {
    	if( this.image != null )
    	{
    		this.image = null;
    		System.gc();
    	}
    }
}
