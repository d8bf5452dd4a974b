/*
 * Draws a six-entry main menu over game.scrollImage, with a pair of arrows marking the selected
 * row. Up and down keys move the selection and fire passes the selected index to
 * Icarus.handleCommand. Entry 1 is skipped during navigation while resumeLocked is true.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu with six entries, 0..5; entry 1, resume, can be locked and is then skipped.
 */
public class MenuCanvas extends FullCanvas {

	public Image menuImage = null;
	public Image arrowLeftImage = null;
	public Image arrowRightImage = null;
    private Icarus game = null;
    /**
     * Row 0..5; paint places the arrows 16 px apart, starting 80 px below the top of the menu
     * image.
     */
    public int selectedIndex = 0;
    public boolean resumeLocked = true;
	
	public MenuCanvas(Icarus midlet) {
		this.game = midlet;
		loadImages();
	}

	//release images
	public void releaseImages() {
			menuImage = null;
			arrowLeftImage = null;
			arrowRightImage = null;
			// The fields stay null until loadImages runs again, which must happen before the next
			// paint.
			System.gc();
	}
	
	//load images
	public void loadImages() {
            // A failed load is ignored and leaves the images after it null.
            try {
                menuImage = Image.createImage("/icarus/mainmenu.png");
                arrowLeftImage = Image.createImage("/icarus/arrow.png");
                arrowRightImage = Image.createImage("/icarus/arrow2.png");
            } catch (Exception e) {
            }
	}

	public void paint(Graphics g){
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
        int screenY = (getHeight() - game.scrollImage.getHeight()) / 2;
        g.drawImage(game.scrollImage, 0, screenY, Graphics.LEFT | Graphics.TOP);
		g.drawImage(menuImage, 0, screenY, Graphics.LEFT | Graphics.TOP);
		g.drawImage(arrowLeftImage, 25, screenY + 80 + (selectedIndex * 16), Graphics.LEFT | Graphics.TOP);
		// The right arrow is right-aligned using the left arrow's width.
		g.drawImage(arrowRightImage, getWidth() - 25 - arrowLeftImage.getWidth(), screenY + 80 + (selectedIndex * 16), Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * resumeLocked becomes the opposite of b.
	 */
	public void setResumeEnabled(boolean b) {
		if (b) {
			resumeLocked = false;
		}
		else {
			resumeLocked = true;
		}
	}

	public void keyPressed(int keyCode) {
			int action = getGameAction(keyCode);
			
			if (action == Canvas.DOWN) {
				selectedIndex++;
				// With the lock on at row 0, DOWN gives 1 and then 2; the wrap from 6 to 0 is
				// checked after the skip.
				if (resumeLocked & selectedIndex == 1) {
					selectedIndex = 2;
				}
				if (selectedIndex == 6) {
					selectedIndex = 0;
				}
			}
			else if (action == Canvas.UP) {
				selectedIndex--;
				// With the lock on at row 2, UP gives 1 and then 0; from 0, UP gives -1, which
				// wraps to 5.
				if (resumeLocked & selectedIndex == 1) {
					selectedIndex = 0;
				}
				if (selectedIndex == -1) {
					selectedIndex = 5;
				}
			}
			else if (action == Canvas.FIRE) {
				game.handleCommand(selectedIndex);
			}        
			
			repaint();
	}
}
