import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen page showing either the about text or the story text, centred on the game's scroll
 * image and scrolled one line at a time.
 */
public class OptionsMenu extends FullCanvas
{
  // Available pages.
  public static final int PAGE_ABOUT = 0;
  public static final int PAGE_STORY = 1;

  private Image arrowImage = null;
  private Icarus game = null;
  private int page = 0;

  // Text can be scrollable.
  private int scrollOffset = 0;
  /**
   * Number of wrapped lines shown at once.
   */
  private int maxLines = 11;
  /**
   * Set by drawText when the last line is drawn; keyPressed reads it to stop scrolling down, so it
   * reflects the most recent paint.
   */
  private boolean atEnd = false;
  private boolean showArrow = false;

  // Longer text is stored locally here.
  private String aboutText = "This game is brought to you by Northwind Games Ltd.\n\nFor more information visit www.northwind-games.example or contact us on support@northwind-games.example";
  private String storyText = "Episode 1 - The Caves of Mordred\n\nGareth, Lamorak, Tristan and Percivale have been taken to the caves of Mordred. Fly between the caves to rescue the knights but look out for Modred's giant bats, sent to end your quest! You'll need nerves of steel to make it to each cave with only your bow and arrow to protect you.\n\nSteer Arthur with the joystick and fire arrows by pressing the joystick button, dodge and weave past the evil bats on your way to each of the caves to reach your destiny!\n\nArthur also has the ability to cast a 'Super Nova' spell to destroy all enemies, but be careful, he can only hold 3 magic power orbs to cast the spell at any one time so use them wisely. Use the '1' key to cast the spell.\n\nAt times a scout balloon will pass by, shoot it down to recieve a bonus!";

  public OptionsMenu(Icarus _game)
  {
    // Store reference to the game, used to leave this screen.
    game = _game;

    // Start on page 0.
    page = 0;

    try
    {
      // A failed load is ignored and leaves arrowImage null.
      arrowImage = Image.createImage("/icarus/arrows.png");
    }
    catch (Exception e)
    {
    }
  }

  public void paint(Graphics g)
  {
    // Blank the background to black.
    g.setColor(0x000000);
    g.fillRect(0, 0, getWidth(), getHeight());

    int y = (getHeight() - game.scrollImage.getHeight()) / 2;
    g.drawImage(game.scrollImage, 0, y, Graphics.TOP | Graphics.LEFT);

    if (page == PAGE_ABOUT)
    {
      drawText(g, aboutText);
    }
    else
    {
      drawText(g, storyText);
    }

    // drawText above sets showArrow, so it always matches the page being painted.
    if (showArrow == true)
    {
      // Draw a scroll arrow.
      g.drawImage(arrowImage, (getWidth() - arrowImage.getWidth()) / 2, y + 187, Graphics.TOP | Graphics.LEFT);
    }

    // Draw the 'back' option.
    game.gothicFont.drawString(g, "Back", 5, getHeight() - 15);
  }

  /**
   * A new page always starts at the top.
   */
  public void setPage(int pageNumber)
  {
    page = pageNumber;
    scrollOffset = 0;
    atEnd = false;
  }

  public void drawText(Graphics g, String text)
  {
    int w = getWidth();
    int h = getHeight();
    int y = 0;
    int lnum = 0;

    GothicFont font = game.gothicFont;

    // Wrapped text ends in '\n', so the Vector holds a final empty line that counts towards
    // maxLines.
    Vector lines = GothicFont.splitString("\n", game.gothicFont.wrapText(text, 140));

    // Centre the text vertically.
    y = (h - (lines.size() * (game.gothicFont.getLineHeight() - 2))) / 2;
    // Lines are placed lineHeight - 2 apart. With lineHeight 16 and 11 lines the block is 154 px
    // tall, so on a 208-pixel screen it starts at y = 27.
    showArrow = false;

    // Too many lines to fit at once: fill the visible area and show the arrow.
    if (lines.size() > maxLines)
    {
      y = (h - (maxLines * (game.gothicFont.getLineHeight() - 2))) / 2;
      showArrow = true;
    }

    for (int i = 0; i < lines.size(); i++)
    {
      if (i >= scrollOffset)
      {
        // Draw the line; stop once the screen is full.
        text = (String) lines.elementAt(i);
        game.gothicFont.drawString(g, text, (w - game.gothicFont.stringWidth(text)) / 2, y);
        y += game.gothicFont.getLineHeight() - 2;
        lnum++;

        if (lnum == maxLines)
        {
          if (i == lines.size() - 1)
          {
            // Quit and store the end marker of the text. This can be
            // used to stop moving down.
            atEnd = true;
            return;
          }

          // Quit early as the screen is full.
          atEnd = false;
          return;
        }

        // Check for end of text.
        if (i == lines.size() - 1)
        {
          // No more text.
          atEnd = true;
        }
      }
    }

  }

  // Handle key presses.
  public void keyPressed(int keyCode)
  {
    // These two key codes leave the screen before any game action is looked up.
    if (keyCode == -6 || keyCode == 21)
    {
      game.resumeOrMenu();
    }
    else
    {
      int action = getGameAction(keyCode);

      if (action == UP)
      {
        // Scroll up if possible.
        if (scrollOffset > 0)
        {
          scrollOffset--;
        }
        repaint();
      }
      else if (action == DOWN)
      {
        // Scroll down if possible, only if there is a next line
        // to scroll to.
        if (atEnd == false)
        {
          // atEnd comes from the last paint, so each press moves at most one line past what was
          // shown.
          scrollOffset++;
        }
        repaint();
      }
      else
      {
        // Any other key leaves the screen.
        game.resumeOrMenu();
      }
    }
  }
}
