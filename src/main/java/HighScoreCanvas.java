/*
 * Keeps a five-entry high-score table, drawn over the scroll image and font owned by the Icarus
 * object, and stored through ScoreStore in the "scores" store. The constructor restores saved
 * entries over the defaults, then loads the images. setNewScore switches to name entry, where keys
 * move a cursor and cycle letters. The commit key inserts the name by score, saves and shows the
 * table. In table mode any key hands control back through game.resumeOrMenu.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoreCanvas extends FullCanvas
{



	/** Table size */
	private final static int ENTRY_COUNT = 5;
	/** Name length in characters */
	private final static int NAME_LENGTH = 6;

	/**
	 * True draws the table and makes any key leave the screen; false draws name entry and makes
	 * keys edit the name.
	 */
	private boolean showingTable = true;

	private Icarus game = null;

	/**
	 * fromMenu is true when the table was opened from the menu, so it shows "Back". Otherwise it
	 * shows "Continue".
	 */
	private boolean fromMenu = false;

	/**
	 * Defaults stay until loadScores replaces them; entries run from highest to lowest, which
	 * insertScore depends on.
	 */
	private int[] scores = { 10000, 8000, 6000, 4000, 2000 };
	private String[] names = { "Ana", "Tim", "Lou", "Eve", "Gus" };

    private Image titleImage = null;

    private Image upArrow;

    private Image downArrow;

	private int cursor = 0;

	/**
	 * Must stay exactly NAME_LENGTH characters, because paint takes one substring per cell and
	 * keyPressed indexes it by cursor.
	 */
	private String enteredName = "      ";

	private int newScore = 0;

    public HighScoreCanvas( Icarus game )
    {
    	super();
		this.game = game;

    	// A store that does not exist, or any failure while reading it, leaves the default table
    	// in place.
    	this.loadScores();
    	this.loadImages();
    }

    public void loadImages()
    {
    	try
    	{
    		// Any exception is swallowed, so this image and any after it stay null.
    		this.titleImage = Image.createImage("/icarus/highscores.png");
    		this.upArrow = Image.createImage("/icarus/up_arrow.png");
    		this.downArrow = Image.createImage("/icarus/down_arrow.png");
    	} catch(Exception ex){}
    }

    public void releaseImages()
    {
    	this.titleImage = null;
    	this.upArrow = null;
    	this.downArrow = null;
    	System.gc();
    }

    public void setNewScore(int score)
    {
		this.newScore = score;
		this.showingTable = false;
		this.fromMenu = false;
    }

    public void showTable()
    {
		this.showingTable = true;
		this.fromMenu = true;
    }

	public void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// Centres the scroll image vertically; for example, a 208 px screen and a 176 px image
		// give startY 16.
		int startY = (this.getHeight() - game.scrollImage.getHeight()) / 2;
		g.drawImage(game.scrollImage, 0, startY, Graphics.TOP | Graphics.LEFT);

		g.drawImage( this.titleImage, 34, startY + 33, Graphics.TOP | Graphics.LEFT);

		if(this.showingTable)
		{

			int rowY = startY + 70;
			int leftX = 35;

			for(int i = 0; i < HighScoreCanvas.ENTRY_COUNT; i++)
			{
				game.gothicFont.drawString(g, (i+1) + ". " + this.names[i], leftX, rowY);
				// Right-aligns each score so it ends leftX pixels from the right edge.
				game.gothicFont.drawString(g, Integer.toString(this.scores[i]),
					this.getWidth() - game.gothicFont.stringWidth(Integer.toString(this.scores[i])) - leftX, rowY);
				// Rows are one and a half line heights apart.
				rowY += game.gothicFont.getLineHeight() + (game.gothicFont.getLineHeight() / 2);
			}

			if(this.fromMenu)
			{
				game.gothicFont.drawString(g, "Back", 5, getHeight() - 15);
			}
			else
			{
				game.gothicFont.drawString(g, "Continue", getWidth() - 5 - game.gothicFont.stringWidth("Continue"), getHeight() - 15);
			}
		}
		else
		{
			startY += 70;
			game.gothicFont.drawString(g, "Well Done!", (getWidth() - game.gothicFont.stringWidth("Well Done!")) / 2, startY);
			startY += game.gothicFont.getLineHeight() + (game.gothicFont.getLineHeight() / 2);
			game.gothicFont.drawString(g, "You got a new high score,", (getWidth() - game.gothicFont.stringWidth("You got a new high score,")) / 2, startY);
			startY += game.gothicFont.getLineHeight();
			game.gothicFont.drawString(g, "enter your name below.", (getWidth() - game.gothicFont.stringWidth("enter your name below.")) / 2, startY);

			startY += game.gothicFont.getLineHeight() * 2;
			int startX = 30;
			int cellWidth = 16;
			int cellSpacing = 4;

			// Draw boxes for each letter
			g.setColor(0x000000);
			for( int i = 0; i < HighScoreCanvas.NAME_LENGTH; i++)
			{
				g.drawRect(startX, startY, cellWidth, cellWidth);
				startX += cellWidth + cellSpacing;
			}

			// Draw cursor
			startX = 30;
			g.setColor(0xFFFFFF);
			// Cell x is 30 + cursor * 20, so cursor 2 frames the cell at x 70 with a white inner
			// and a black outer box.
			g.drawRect(startX + this.cursor * (cellWidth + cellSpacing) - 1, startY - 1, cellWidth + 2, cellWidth + 2);
			g.setColor(0x000000);
			g.drawRect(startX + this.cursor * (cellWidth + cellSpacing) - 2, startY - 2, cellWidth + 4, cellWidth + 4);

			g.drawImage(this.upArrow, startX + this.cursor * (cellWidth + cellSpacing) + 3, startY - upArrow.getHeight() - 3,
				Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.downArrow, startX + this.cursor * (cellWidth + cellSpacing) + 3, startY + cellWidth + 4,
				Graphics.TOP | Graphics.LEFT);

			// Draw letter contents
			for( int i = 0; i < HighScoreCanvas.NAME_LENGTH; i++)
			{
				String letter = this.enteredName.substring(i, i + 1);
				// Offset that centres the glyph within the 16 px cell.
				int letterX = (cellWidth - game.gothicFont.stringWidth(letter)) / 2;
				game.gothicFont.drawString(g, letter, startX + i * (cellWidth + cellSpacing) + letterX, startY + 3);
			}

			game.gothicFont.drawString(g, "Continue", getWidth() - 5 - game.gothicFont.stringWidth("Continue"), getHeight() - 15);
		}


	}

	public void keyRepeated(int keyCode)
	{
		// Holding a key repeats its action, so letters keep cycling while it is held.
		this.keyPressed(keyCode);
	}

	public void keyPressed(int keyCode)
	{
		if(this.showingTable)
		{
			game.resumeOrMenu();
			return;
		}

		// Right soft key
		if( keyCode == -7 || keyCode == 22)
		{
			// Insert, then save, so the stored bytes include the new entry; the next key press in
			// table mode then leaves through resumeOrMenu.
			this.insertScore();
			this.saveScores();
			this.showingTable = true;
			repaint();
			return;
		}

		int action = this.getGameAction(keyCode);

		if(action == RIGHT && this.cursor < (NAME_LENGTH - 1))
		{
			this.cursor++;
		}
		else if(action == LEFT && this.cursor > 0)
		{
			this.cursor--;
		}
		else if( action == UP)
		{
			// UP steps backward through the cycle space, Z to A, 9 to 0, z to a and back to space;
			// DOWN below walks the same cycle forward.
			char[] letters = enteredName.toCharArray();

			if(letters[this.cursor] == 'A')
			{
				letters[this.cursor] = '9';
			}
			else if(letters[this.cursor] == '0')
			{
				letters[this.cursor] = 'z';
			}
			else if(letters[this.cursor] == 'a')
			{
				letters[this.cursor] = ' ';
			}
			else if(letters[this.cursor] == ' ')
			{
				letters[this.cursor] = 'Z';
			}
			else
			{
				letters[this.cursor]--;
			}
			this.enteredName = new String(letters);
			repaint();
		}
		else if( action == DOWN)
		{
			char[] letters = enteredName.toCharArray();

			if(letters[this.cursor] == '9')
			{
				letters[this.cursor] = 'A';
			}
			else if(letters[this.cursor] == 'z')
			{
				letters[this.cursor] = '0';
			}
			else if(letters[this.cursor] == 'Z')
			{
				letters[this.cursor] = ' ';
			}
			else if(letters[this.cursor] == ' ')
			{
				letters[this.cursor] = 'a';
			}
			else
			{
				letters[this.cursor]++;
			}
			this.enteredName = new String(letters);
			repaint();
		}
		repaint();
	}

	public byte[] toBytes()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream( bout );
		try
		{
			for(int i = 0; i < HighScoreCanvas.ENTRY_COUNT; i++)
			{
				// Each entry is written as a UTF name followed by an int score, in table order,
				// and fromBytes reads them back the same way.
				dout.writeUTF(this.names[i]);
				dout.writeInt(this.scores[i]);
			}

        }
        catch( Exception err )
        {
			err.printStackTrace();
        }

		return bout.toByteArray();
	}

	public void fromBytes( byte[] bytes )
	{
		if(bytes == null) return;

		DataInputStream din =
			new DataInputStream( new ByteArrayInputStream(bytes) );
		try
		{
			for(int i = 0; i < HighScoreCanvas.ENTRY_COUNT; i++)
			{
				// A short or damaged record throws partway, leaving earlier entries replaced and
				// later ones unchanged.
				this.names[i] = din.readUTF();
				this.scores[i] = din.readInt();
			}
        }
        catch( Exception err )
        {
			err.printStackTrace();
        }

	}

	public void loadScores()
	{
		try
		{
			if(ScoreStore.storeExists("scores"))
			{
				// loadBytes gives null for a store with no records, and fromBytes then returns
				// without changes.
				this.fromBytes(ScoreStore.loadBytes("scores"));
			}
		}catch(Exception ex)
		{
		}
	}

	public void insertScore()
	{
		String[] newNames = new String[HighScoreCanvas.ENTRY_COUNT];
		int[] newScores = new int[HighScoreCanvas.ENTRY_COUNT];

		int oldIndex = 0;
		boolean inserted = false;

		for( int i = 0; i < HighScoreCanvas.ENTRY_COUNT; i++)
		{
			// The new score goes into the first slot it strictly beats, and later entries shift
			// down. For example, 7000 against 10000, 8000, 6000, 4000, 2000 gives 10000, 8000,
			// 7000, 6000, 4000. A score that beats no slot leaves the table unchanged.
			if(this.newScore > this.scores[i] && !inserted)
			{
				newNames[i] = this.enteredName;
				newScores[i] = this.newScore;
				inserted = true;
			}
			else
			{
				newNames[i] = this.names[oldIndex];
				newScores[i] = this.scores[oldIndex];
				oldIndex++;
			}
		}

		for( int i = 0; i < newNames.length; i++)
		{
			this.names[i] = newNames[i];
			this.scores[i] = newScores[i];
		}

	}

	public void saveScores()
	{
		try
		{
			// A failed save is ignored, so the new table exists only in memory until the next
			// save.
			ScoreStore.saveBytes(this.toBytes(), "scores");
        }
        catch( Exception err )
        {
        }
	}

	public boolean isHighScore(int score)
	{
		for( int i = 0; i < this.scores.length; i++)
		{
			// Strictly greater, so equalling the lowest score does not qualify; with a descending
			// table this amounts to beating the last entry.
			if(score > this.scores[i]) return true;
		}

		return false;
	}
}
