import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from a PNG sheet holding four rows of glyphs (uppercase, lowercase, digits,
 * symbols) and a .dat text file giving each glyph's pixel width. Glyphs are found by character
 * code and clipped out of the sheet one at a time.
 */
public class GothicFont
{
  private static final int UPPER_COUNT = 26;
  private static final int LOWER_COUNT = 26;
  /**
   * Covers codes 48 to 64, so the ten digits plus the seven characters from ':' to '@'.
   */
  private static final int DIGIT_COUNT = 17;
  /**
   * Codes 33 to 47 fill slots 0 to 14, 91 to 96 fill 15 to 20, 123 to 126 fill 21 to 24 and code
   * 163 fills slot 25, which makes 26.
   */
  private static final int SYMBOL_COUNT = 26;

  private int[] upperWidths;
  private int[] upperOffsets;
  private int[] lowerWidths;
  private int[] lowerOffsets;
  private int[] digitWidths;
  private int[] digitOffsets;
  private int[] symbolWidths;
  private int[] symbolOffsets;

  private Image fontImage;
  private int spaceWidth;
  private int lineHeight;
  private int colour;

  // Number of pixels to leave between the end of one character and the 
  // start of the next.
  private int charSpacing;

  // The pixel spacing of characters in the PNG file. Not the pixel
  // spacing when using the font (see charSpacing), this is the actual space
  // between characters in the PNG image.
  private int imageCharSpacing;
  private int baseline;

  // Used to restric rendering of text to a rectangle - so 
  // it cannot draw outside of a defined area.
  private int regionY;
  /**
   * regionRight is an absolute x limit, while regionHeight is measured down from regionY.
   */
  private int regionRight;
  private int regionHeight;

  // Create a font from a png+data file. When defining 
  // names the suffixs ".png" and ".dat" will automatically
  // be appended to the filename.
  public GothicFont(String name)
  {
    // Defaults must be set before loadFont, because $ settings in the .dat file overwrite
    // baseline, colour and both spacings.
    spaceWidth = 4;
    colour = 0;
    charSpacing = 1;
    imageCharSpacing = 1;
    baseline = 0;
    regionY = 0;
    regionRight = 1000;
    regionHeight = 1000;

    String pngfn = name + ".png";
    // A leading "/" is added so the resource resolves from the root of the application archive
    // rather than relative to this class's package.
    if (pngfn.startsWith("/") == false) pngfn = "/" + pngfn;

    String datfn = name + ".dat";
    if (datfn.startsWith("/") == false) datfn = "/" + datfn;

    loadFont(pngfn, datfn);
  }

  // Create a font from a png+data file. When defining 
  // names the suffixs ".png" and ".dat" will automatically
  // be appended to the filename.
  public GothicFont(String name, Canvas canvas)
  {
    spaceWidth = 4;
    colour = 0;
    charSpacing = 1;
    imageCharSpacing = 1;
    baseline = 0;
    regionY = 0;
    regionRight = 1000;
    regionHeight = 1000;

    // Load in font description.
    String pngfn = name + ".png";
    if (pngfn.startsWith("/") == false) pngfn = "/" + pngfn;

    String datfn = name + ".dat";
    if (datfn.startsWith("/") == false) datfn = "/" + datfn;

    loadFont(pngfn, datfn);

    // Set drawing bounds to canvas.
    setBounds(0, canvas.getWidth(), canvas.getHeight());
  }

  // Create a font from a png+data file. When defining 
  // names the suffixs ".png" and ".dat" will automatically
  // be appended to the filename.
  public GothicFont(String name, int w, int h)
  {
    spaceWidth = 4;
    colour = 0;
    charSpacing = 1;
    imageCharSpacing = 1;
    baseline = 0;
    regionY = 0;
    regionRight = 1000;
    regionHeight = 1000;

    String pngfn = name + ".png";
    if (pngfn.startsWith("/") == false) pngfn = "/" + pngfn;

    String datfn = name + ".dat";
    if (datfn.startsWith("/") == false) datfn = "/" + datfn;

    loadFont(pngfn, datfn);
    setBounds(0, w, h);
  }

  // Create a font from a png+data file. When defining 
  // names the suffixs ".png" and ".dat" will automatically
  // be appended to the filename.
  public GothicFont(String name, int imageCharSpacing)
  {
    spaceWidth = 4;
    colour = 0;
    charSpacing = 1;
    this.imageCharSpacing = imageCharSpacing;
    baseline = 0;
    regionY = 0;
    regionRight = 1000;
    regionHeight = 1000;


    String pngfn = name + ".png";
    if (pngfn.startsWith("/") == false) pngfn = "/" + pngfn;

    String datfn = name + ".dat";
    if (datfn.startsWith("/") == false) datfn = "/" + datfn;

    // loadFont parses settings after the assignment above, so a $png_character_spacing line in the
    // .dat file replaces the value passed in here.
    loadFont(pngfn, datfn);
  }

  /**
   * A glyph is skipped only when its left edge is past maxright, so one straddling the edge is
   * still drawn in full.
   */
  public void setBounds(int miny, int maxright, int maxheight)
  {
    regionY = miny;
    regionRight = maxright;
    regionHeight = maxheight;
  }

  // Load the font image and its character width data.
  private void loadFont(String pngfn, String datfn)
  {
    System.out.println("Loading font " + pngfn + " ...");

    try
    {
      // If the image cannot be loaded the method returns before any width table is created, so
      // later measure or draw calls throw NullPointerException.
      fontImage = Image.createImage(pngfn);
    }
    catch (Exception e)
    {
      System.out.println("Unable to load font resource: " + pngfn);
      return;
    }

    // Calculate the line height, the image file has a single line at the bottom that
    // does not count as part of the height, hence the -3 and then divide by 4 
    // because there are four lines of text in the font file.
    lineHeight = (fontImage.getHeight() - 3) >> 2;

    // Set before the settings are parsed so that a $baseline line can override it. Example: a
    // 67-pixel-high sheet gives (67 - 3) >> 2 = 16.
    baseline = lineHeight;

    // Read the dat file.
    String datString = readText(datfn);
    // Lines are split on '\n' only, so with "\r\n" endings each width line keeps a '\r' and
    // Integer.parseInt fails on its last column. A missing .dat resource makes readText return "",
    // this Vector is then empty and elementAt below throws.
    Vector srcLines = splitString("\n", datString);

    // Settings start with $ the first line that doesn't is the 
    // beginning of the letter widths and offsets.

    // Read the settings.
    int idx = 0;
    // None of these loops checks the Vector size. The file must hold all four width lines in the
    // order uppercase, lowercase, digits, symbols, and blank, # and $ lines may come before any of
    // them.
    while (true)
    {
      // Skip lines starting with # and lines with no content, parse settings.
      if (((String) srcLines.elementAt(idx)).length() == 0 || ((String) srcLines.elementAt(idx)).startsWith("#") || ((String) srcLines.elementAt(idx)).startsWith("$"))
      {
        if (((String) srcLines.elementAt(idx)).startsWith("$"))
        {
          String setting = (String) srcLines.elementAt(idx);
          parseSetting(setting);
        }
        idx++;
      }
      else
      {
        break;
      }
    }

    // Read uppercase character offsets.
    String upperWidthLine = (String) srcLines.elementAt(idx++);

    while (true)
    {
      // Skip lines starting with # and lines with no content, parse settings.
      if (((String) srcLines.elementAt(idx)).length() == 0 || ((String) srcLines.elementAt(idx)).startsWith("#") || ((String) srcLines.elementAt(idx)).startsWith("$"))
      {
        if (((String) srcLines.elementAt(idx)).startsWith("$"))
        {
          String setting = (String) srcLines.elementAt(idx);
          parseSetting(setting);
        }
        idx++;
      }
      else
      {
        break;
      }
    }

    // Read lowercase character offsets.
    String lowerWidthLine = (String) srcLines.elementAt(idx++);

    while (true)
    {
      // Skip lines starting with # and lines with no content, parse settings.
      if (((String) srcLines.elementAt(idx)).length() == 0 || ((String) srcLines.elementAt(idx)).startsWith("#") || ((String) srcLines.elementAt(idx)).startsWith("$"))
      {
        if (((String) srcLines.elementAt(idx)).startsWith("$"))
        {
          String setting = (String) srcLines.elementAt(idx);
          parseSetting(setting);
        }
        idx++;
      }
      else
      {
        break;
      }
    }

    // Read numeric character offsets.
    String numberWidthLine = (String) srcLines.elementAt(idx++);

    while (true)
    {
      // Skip lines starting with # and lines with no content, parse settings.
      if (((String) srcLines.elementAt(idx)).length() == 0 || ((String) srcLines.elementAt(idx)).startsWith("#") || ((String) srcLines.elementAt(idx)).startsWith("$"))
      {
        if (((String) srcLines.elementAt(idx)).startsWith("$"))
        {
          String setting = (String) srcLines.elementAt(idx);
          parseSetting(setting);
        }
        idx++;
      }
      else
      {
        break;
      }
    }

    // Read symbol character offsets.
    String symbolWidthLine = (String) srcLines.elementAt(idx++);

    // Split the character width definitions into vectors.
    Vector upperColumns = splitString(",", upperWidthLine);
    // Every setting between the width lines is applied before any offsets are computed, so only
    // the last png_character_spacing value counts, and it counts for every row.
    Vector lowerColumns = splitString(",", lowerWidthLine);
    Vector numberColumns = splitString(",", numberWidthLine);
    Vector symbolColumns = splitString(",", symbolWidthLine);

    // Generate empty offset and width arrays.
    upperWidths = new int[UPPER_COUNT];
    upperOffsets = new int[UPPER_COUNT];
    lowerWidths = new int[LOWER_COUNT];
    lowerOffsets = new int[LOWER_COUNT];
    digitWidths = new int[DIGIT_COUNT];
    digitOffsets = new int[DIGIT_COUNT];
    symbolWidths = new int[SYMBOL_COUNT];
    symbolOffsets = new int[SYMBOL_COUNT];

    // Entries not listed in the file keep width and offset 0, so those characters draw nothing and
    // advance only by charSpacing.
    for (int i = 0; i < upperWidths.length; i++)
    {
      upperOffsets[i] = upperWidths[i] = 0;
    }
    for (int i = 0; i < lowerWidths.length; i++)
    {
      lowerOffsets[i] = lowerWidths[i] = 0;
    }
    for (int i = 0; i < digitWidths.length; i++)
    {
      digitOffsets[i] = digitWidths[i] = 0;
    }
    for (int i = 0; i < symbolWidths.length; i++)
    {
      symbolOffsets[i] = symbolWidths[i] = 0;
    }

    // Parse the upper case width/offset data.
    Enumeration uppercaseEnumeration = upperColumns.elements();
    // Offsets are running sums of width plus imageCharSpacing; widths 5, 7, 6 with spacing 1 give
    // offsets 0, 6, 14.
    int curoffset = 0;
    int curidx = 0;
    while (uppercaseEnumeration.hasMoreElements())
    {
      if (curidx >= upperWidths.length)
      {
        // All the widths for this set of characters have been read.
        System.out.println("Warning: Too many character widths defined for uppercase characters");
        break;
      }
      // Integer.parseInt does not trim, so columns must be written without spaces, as "5,7,6". A
      // NumberFormatException here is not caught and is thrown out of the constructor.
      upperWidths[curidx] = Integer.parseInt((String) uppercaseEnumeration.nextElement());
      upperOffsets[curidx] = curoffset;
      curoffset += (upperWidths[curidx++] + imageCharSpacing);
    }

    // Check ranges were defined.
    if (curidx < upperWidths.length)
    {
      System.out.println("Warning: Missing " + (upperWidths.length - curidx) + " character definitions for uppercase characters");
    }

    // Parse the lower case width/offset data.
    Enumeration lowercaseEnumeration = lowerColumns.elements();
    curoffset = 0;
    curidx = 0;
    while (lowercaseEnumeration.hasMoreElements())
    {
      if (curidx >= lowerWidths.length)
      {
        // All the widths for this set of characters have been read.
        System.out.println("Warning: Too many character widths defined for lowercase characters");
        break;
      }
      lowerWidths[curidx] = Integer.parseInt((String) lowercaseEnumeration.nextElement());
      lowerOffsets[curidx] = curoffset;
      curoffset += (lowerWidths[curidx++] + imageCharSpacing);
    }

    // Check ranges were defined.
    if (curidx < lowerWidths.length)
    {
      System.out.println("Warning: Missing " + (lowerWidths.length - curidx) + " character definitions for lowercase characters");
    }

    // Parse the number width/offset data.
    Enumeration numbercaseEnumeration = numberColumns.elements();
    curoffset = 0;
    curidx = 0;
    while (numbercaseEnumeration.hasMoreElements())
    {
      if (curidx >= digitWidths.length)
      {
        // All the widths for this set of characters have been read.
        System.out.println("Warning: Too many character widths defined for number characters");
        break;
      }
      digitWidths[curidx] = Integer.parseInt((String) numbercaseEnumeration.nextElement());
      digitOffsets[curidx] = curoffset;
      curoffset += (digitWidths[curidx++] + imageCharSpacing);
    }

    // Check ranges were defined.
    if (curidx < digitWidths.length)
    {
      System.out.println("Warning: Missing " + (digitWidths.length - curidx) + " character definitions for number characters");
    }

    // Parse the symbol width/offset data.
    Enumeration symbolcaseEnumeration = symbolColumns.elements();
    curoffset = 0;
    curidx = 0;
    while (symbolcaseEnumeration.hasMoreElements())
    {
      if (curidx >= symbolWidths.length)
      {
        // All the widths for this set of characters have been read.
        System.out.println("Warning: Too many character widths defined for symbol characters");
        break;
      }
      symbolWidths[curidx] = Integer.parseInt((String) symbolcaseEnumeration.nextElement());
      symbolOffsets[curidx] = curoffset;
      curoffset += (symbolWidths[curidx++] + imageCharSpacing);
    }

    // Check ranges were defined.
    if (curidx < symbolWidths.length)
    {
      System.out.println("Warning: Missing " + (symbolWidths.length - curidx) + " character definitions for symbol characters");
    }



    // Release the temporary strings.
    datString = null;
    srcLines = null;
    upperColumns = null;
    lowerColumns = null;
    numberColumns = null;

    // Only a request; the runtime may ignore it.
    System.gc();
  }

  /**
   * Handles one "$key=value" line. Key and value are trimmed and lowercased, every known value is
   * an integer, and a value that fails to parse keeps the previous setting. Unknown keys are
   * ignored.
   */
  private void parseSetting(String s)
  {
    String key = "";
    String setting = "";
    System.out.println("Parsing setting " + s);

    if (s.startsWith("$") == true)
    {
      s = s.substring(1);

      // Extract the value.
      int eqIdx = s.indexOf("=");

      if (eqIdx >= 0)
      {
        // Valid.
        key = s.substring(0, eqIdx);
        setting = s.substring(eqIdx + 1);

        key = key.toLowerCase();
        key = key.trim();
        setting = setting.toLowerCase();
        setting = setting.trim();

        if (key.equals("baseline") == true)
        {
          try
          {
            baseline = Integer.parseInt(setting);
          }
          catch (NumberFormatException nfe)
          {
            System.out.println("Warning: Illegal integer setting value $" + s);
          }
        }
        else if (key.equals("colour") == true)
        {
          try
          {
            colour = Integer.parseInt(setting);
          }
          catch (NumberFormatException mfe)
          {
            System.out.println("Warning: Illegal integer setting value $" + s);
          }
        }
        else if (key.equals("png_character_spacing") == true)
        {
          try
          {
            imageCharSpacing = Integer.parseInt(setting);
          }
          catch (NumberFormatException mfe)
          {
            System.out.println("Warning: Illegal integer setting value $" + s);
          }
        }
        else if (key.equals("font_spacing") == true)
        {
          try
          {
            charSpacing = Integer.parseInt(setting);
          }
          catch (NumberFormatException mfe)
          {
            System.out.println("Warning: Illegal integer setting value $" + s);
          }
        }
        else
        {
          // Unknown setting, ignored.
        }
      }
      else
      {
        // Invalid setting.
        System.out.println("Warning: Invalid setting $" + s);
      }
    }
  }

  // Draw a string at the specified location.
  public int drawString(Graphics g, String s, int x, int y)
  {
    // A background of -1 means no fill, and a width of 0 disables wrapping.
    return drawStringWrapped(g, s, x, y, -1, 0);
  }

  // Draw a string with a background at the specified location.
  public int drawStringWithBackground(Graphics g, String s, int x, int y, int bgcolour)
  {
    return drawStringWrapped(g, s, x, y, bgcolour, 0);
  }

  // Draw a string at the specified location.
  public int drawStringWrapped(Graphics g, String s, int x, int y, int bgcolour, int _width)
  {
    // Store the current clip so it can be restored later.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    int offsetx = 0;
    int lines = 1;
    char[] wbuf;
    // A positive _width wraps the text first, and any negative bgcolour skips the background.
    // Returns one more than the number of '\n'; wrapped text always ends in '\n', so the count
    // includes a trailing empty line.
    if (_width > 0) s = wrapText(s, _width);

    wbuf = s.toCharArray();
    if (bgcolour >= 0)
    {
      // Background colour requested for text.
      int pixels = measureChars(wbuf);
      g.setColor(bgcolour);
      // The fill is one lineHeight tall and as wide as all characters together, since measureChars
      // adds nothing for '\n'.
      g.fillRect(x, y, pixels, lineHeight);
    }

    for (int i = 0; i < wbuf.length; i++)
    {
      // Codes map to tables as in measureChars. The vertical shift in each drawImage picks the
      // sheet row: uppercase at 0, lowercase at lineHeight + 1, digits at 2 * lineHeight + 2,
      // symbols at 3 * lineHeight + 3. With lineHeight 16 those rows start at 0, 17, 34 and 51.
      int cidx = wbuf[i];
      boolean inWindow = true;

      // Characters outside the drawing region are measured but not drawn.
      if (x + offsetx > regionRight || x + offsetx < -15) inWindow = false;
      // The left limit of -15 keeps glyphs that start a little left of x = 0 partly visible.
      // Skipped glyphs still advance offsetx so the following ones stay in place.
      if (y < regionY - lineHeight || y > regionY + regionHeight) inWindow = false;

      // Symbol
      if (wbuf[i] == '\n')
      {
        // Change height
        y += lineHeight;
        offsetx = 0;
        lines++;
      }
      else if (cidx == 32)
      {
        // Space character
        offsetx += spaceWidth;
      }
      else if (cidx >= 33 && cidx <= 47)
      {
        // Symbol
        cidx -= 33;
        if (inWindow == true)
        {
          // Clip to the glyph cell, then draw the whole sheet shifted left by the glyph's offset
          // so only that glyph shows.
          g.setClip(x + offsetx, y, symbolWidths[cidx], lineHeight);
          g.drawImage(fontImage, x - symbolOffsets[cidx] + offsetx,
                  y - (lineHeight << 1) - lineHeight - 3, Graphics.TOP | Graphics.LEFT);
        }
        offsetx += (symbolWidths[cidx] + charSpacing);
      }
      else if (cidx >= 48 && cidx <= 64)
      {
        // Number
        cidx -= 48;
        if (inWindow == true)
        {
          g.setClip(x + offsetx, y, digitWidths[cidx], lineHeight);
          g.drawImage(fontImage, x - digitOffsets[cidx] + offsetx, y - (lineHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
        }
        offsetx += (digitWidths[cidx] + charSpacing);
      }
      else if (cidx >= 65 && cidx <= 90)
      {
        // Uppercase
        cidx -= 65;
        if (inWindow == true)
        {
          g.setClip(x + offsetx, y, upperWidths[cidx], lineHeight);
          g.drawImage(fontImage, x - upperOffsets[cidx] + offsetx, y, Graphics.TOP | Graphics.LEFT);
        }
        offsetx += (upperWidths[cidx] + charSpacing);
      }
      else if (cidx >= 91 && cidx <= 96)
      {
        // Symbol
        // Re-map into the symbol table.
        cidx -= 91;
        // '[' to '`' go to symbol slots 15 to 20.
        cidx += 15;

        if (inWindow == true)
        {
          g.setClip(x + offsetx, y, symbolWidths[cidx], lineHeight);
          g.drawImage(fontImage, x - symbolOffsets[cidx] + offsetx, y - (lineHeight << 1) - lineHeight - 3, Graphics.TOP | Graphics.LEFT);
        }
        offsetx += (symbolWidths[cidx] + charSpacing);
      }
      else if (cidx >= 97 && cidx <= 122)
      {
        // Lowercase
        cidx -= 97;
        if (inWindow == true)
        {
          g.setClip(x + offsetx, y, lowerWidths[cidx], lineHeight);
          g.drawImage(fontImage, x - lowerOffsets[cidx] + offsetx, y - (lineHeight) - 1, Graphics.TOP | Graphics.LEFT);
        }
        offsetx += (lowerWidths[cidx] + charSpacing);
      }
      else if (cidx >= 123 && cidx <= 126)
      {
        // Symbol
        // Re-map into the symbol table.
        cidx -= 123;
        // '{' to '~' go to symbol slots 21 to 24.
        cidx += 21;

        if (inWindow == true)
        {
          g.setClip(x + offsetx, y, symbolWidths[cidx], lineHeight);
          g.drawImage(fontImage, x - symbolOffsets[cidx] + offsetx, y - (lineHeight << 1) - lineHeight - 3, Graphics.TOP | Graphics.LEFT);
        }
        offsetx += (symbolWidths[cidx] + charSpacing);
      }
      else if (cidx == 163)
      {
        // Symbol
        // Re-map into the symbol table.
        cidx -= 163;
        // Code 163 ('£') goes to the last symbol slot, 25.
        cidx += 25;
        if (inWindow == true)
        {
          g.setClip(x + offsetx, y, symbolWidths[cidx], lineHeight);
          g.drawImage(fontImage, x - symbolOffsets[cidx] + offsetx, y - (lineHeight << 1) - lineHeight - 3, Graphics.TOP | Graphics.LEFT);
        }
        offsetx += (symbolWidths[cidx] + charSpacing);
      }
      else
      {
        // Any other character, including '\r' and tab, is neither drawn nor advances the pen.
        System.out.println("Warning: No symbol for " + wbuf[i] + " (" + cidx + ")");
      }
    }
    // Restore the previous clip region.
    g.setClip(clipX, clipY, clipW, clipH);
    return lines;
  }

  // Return the width in pixels for the specified string.
  public int stringWidth(String s)
  {
    // Convert to character array. Then iterate over it.
    char[] wbuf = s.toCharArray();

    return measureChars(wbuf);
  }

  // Return the width in pixels for the specified characters.
  public int measureChars(char[] wbuf)
  {
    // Adds glyph width plus charSpacing per character, so the result includes a trailing
    // charSpacing: widths 5 and 7 with spacing 1 give 14. Spaces add spaceWidth only; '\n' and
    // unmapped characters add nothing, so multi-line text gives the width of all lines together.
    int i;
    int cidx;
    int pixels = 0;
    cidx = 0;

    try
    {
      // Runs from the end; order does not matter for a sum.
      for (i = wbuf.length; i != 0; i--)
      {
        cidx = wbuf[i - 1];

        if (wbuf[i - 1] == '[')
        {
          System.out.println("offset[" + cidx);
        }

        // Symbol
        if (cidx == 32)
        {
          // Space character
          pixels += spaceWidth;
        }
        else if (cidx >= 33 && cidx <= 47)
        {
          // Symbol
          cidx -= 33;
          pixels += (symbolWidths[cidx] + charSpacing);
        }
        else if (cidx >= 48 && cidx <= 64)
        {
          // Number
          cidx -= 48;
          pixels += (digitWidths[cidx] + charSpacing);
        }
        else if (cidx >= 65 && cidx <= 90)
        {
          // Uppercase
          cidx -= 65;
          pixels += (upperWidths[cidx] + charSpacing);
        }
        else if (cidx >= 91 && cidx <= 96)
        {
          // Symbol
          // Re-map into the symbol table.
          cidx -= 91;
          cidx += 15;
          pixels += (symbolWidths[cidx] + charSpacing);
        }
        else if (cidx >= 97 && cidx <= 122)
        {
          // Lowercase
          cidx -= 97;
          pixels += (lowerWidths[cidx] + charSpacing);
        }
        else if (cidx >= 123 && cidx <= 126)
        {
          // Symbol
          // Re-map into the symbol table.
          cidx -= 123;
          cidx += 21;
          pixels += (symbolWidths[cidx] + charSpacing);
        }
        else if (cidx == 163)
        {
          // Symbol
          // Re-map into the symbol table.
          cidx -= 163;
          cidx += 25;
          pixels += (symbolWidths[cidx] + charSpacing);
        }
      }
    }
    catch (Exception e)
    {
      // On any exception, such as width tables left null by a failed image load, the sum reached
      // so far is returned.
      System.out.println("offset=" + cidx);
    }

    return pixels;
  }

  // Return the width in pixels for the specified character.
  public int charWidth(char chr)
  {
    // Same mapping and spacing rule as measureChars for a single character; unmapped characters
    // give 0.
    int width = 0;
    int cidx = 0;

    cidx = chr;

    // Symbol
    if (cidx == 32)
    {
      // Space character
      width = spaceWidth;
    }
    else if (cidx >= 33 && cidx <= 47)
    {
      // Symbol
      cidx -= 33;
      width = (symbolWidths[cidx] + charSpacing);
    }
    else if (cidx >= 48 && cidx <= 64)
    {
      // Number
      cidx -= 48;
      width = (digitWidths[cidx] + charSpacing);
    }
    else if (cidx >= 65 && cidx <= 90)
    {
      // Uppercase
      cidx -= 65;
      width = (upperWidths[cidx] + charSpacing);
    }
    else if (cidx >= 91 && cidx <= 96)
    {
      // Symbol
      width = (symbolWidths[cidx - 91 + 15] + charSpacing);
    }
    else if (cidx >= 97 && cidx <= 122)
    {
      // Lowercase
      cidx -= 97;
      width = (lowerWidths[cidx] + charSpacing);
    }
    else if (cidx >= 123 && cidx <= 126)
    {
      // Symbol
      width = (symbolWidths[cidx - 123 + 21] + charSpacing);
    }
    else if (cidx == 163)
    {
      // Symbol
      width = (symbolWidths[cidx - 163 + 25] + charSpacing);
    }
    return width;
  }

  // Return the height of the font in pixels.
  public int getLineHeight()
  {
    return lineHeight;
  }

  // Return the height of the font in pixels.
  public int getFontHeight()
  {
    return lineHeight;
  }

  public void setColor(int color)
  {
    colour = color;
  }

  public void setCharSpacing(int spacing)
  {
    charSpacing = spacing;
  }

  public int getCharSpacing()
  {
    return charSpacing;
  }

  public void setSpaceWidth(int _spaceWidth)
  {
    spaceWidth = _spaceWidth;
  }

  public int getSpaceWidth()
  {
    return spaceWidth;
  }

  /**
   * Reads byte by byte and turns each byte into one char, so only single-byte text decodes as
   * written. A missing resource gives "" with no message.
   */
  private String readText(String filename)
  {
    InputStream fin;
    StringBuffer sb = new StringBuffer();
    try
    {
      fin = null;
      if ((fin = this.getClass().getResourceAsStream(filename)) != null)
      {
        int chr;
        while ((chr = fin.read()) != -1)
        {
          sb.append((char) chr);
        }
        fin.close();
      }
    }
    catch (Exception e)
    {
      System.out.println("Unable to load text resource: " + filename);
      return "";
    }
    return sb.toString();
  }

  /**
   * Splits on every occurrence of seperator. Empty or whitespace-only input gives an empty Vector,
   * and a trailing separator gives a final empty element: "a,b," yields "a", "b", "". The loop
   * count starts at the trimmed length and drops by one per piece.
   */
  public static Vector splitString(String seperator, String s)
  {
    Vector dest = new Vector();

    int len = s.trim().length();
    while (len != 0)
    {
      int sepIdx = s.indexOf(seperator);
      if (sepIdx < 0)
      {
        // End of string reached.
        dest.addElement(s);
        break;
      }

      String svalue = s.substring(0, sepIdx);

      // Cut from string.
      s = s.substring(sepIdx +  seperator.length(), s.length());
      dest.addElement(svalue);

      len--;
    }
    return dest;
  }

  /**
   * Formats an int array as "[a,b,c]".
   */
  private String arrayToString(int[] arr)
  {
    StringBuffer sb = new StringBuffer();
    sb.append('[');
    for (int i = 0; i < arr.length; i++)
    {
      if (i > 0) sb.append(',');
      sb.append(arr[i]);
    }
    sb.append(']');

    return sb.toString();
  }

  // Wrap around text to fit the clip region.
  public String wrapText(String source, int linewidth)
  {
    // Split passed string by new lines, each line should be processed to wrap
    // it into a maximum width and them merged back into the dest string.

    // Empty string for processed text.
    StringBuffer wrapped = new StringBuffer("");

    // Process each line separately and merge together at the end.
    Vector wlines = splitString("\n", source);
    int numLines = wlines.size();

    for (int i = 0; i < numLines; i++)
    {
      String wline = (String) wlines.elementAt(i);
      wline = wline.trim();
      Vector wcomps = splitString(" ", wline);

      // Process each word in the line.
      int cursize = 0;
      int numWords = wcomps.size();
      for (int j = 0; j < numWords; j++)
      {
        String word = (String) wcomps.elementAt(j);

        // The 4 is a fixed space width, separate from spaceWidth. A word moves down when cursize +
        // 4 + wordwidth reaches linewidth.
        int wordwidth = stringWidth(word);

        // If the word would overflow the current line, move to the line below.
        if (cursize + 4 + wordwidth >= linewidth)
        {
          // Also taken for the first word of a line, so a word at least linewidth - 4 wide is
          // preceded by a newline even when the line is empty.
          wrapped.append('\n');

          if (wordwidth > linewidth)
          {
            // If word is larger than the whole line, break it up into 
            // hyphenated chunks. The line goes on after the last chunk.
            String chunks = breakWord(word, linewidth);
            wrapped.append(chunks);
            cursize = stringWidth(chunks.substring(chunks.lastIndexOf('\n') + 1));
          }
          else
          {
            // Otherwise, word is small enough t fit on a line.
            wrapped.append(word);
            cursize = wordwidth;
          }
        }
        else
        {
          // Word fits, place it in the current line.
          if (cursize > 0)
          {
            wrapped.append(' ');
            cursize += 4;
          }

          wrapped.append(word);
          cursize += wordwidth;
        }
      }
      // Every source line ends with '\n', the last one too.
      wrapped.append("\n");
    }
    return wrapped.toString();
  }

  // Break up word into separate hyphenated words.
  private String breakWord(String s, int linewidth)
  {
    // Room for a hyphen is kept on every line. When the next character would pass linewidth, a '-'
    // and '\n' are written and the character starts the new line. Example: linewidth 20, hyphen 4
    // and characters 5 wide give three characters per line (10 + 4 + 5 = 19 fits, 15 + 4 + 5 = 24
    // does not).
    StringBuffer sb = new StringBuffer("");

    // Keep a line length counter - we need to know 
    // if we are going to need to draw over the end of
    // the text region.
    int length = 0;
    int hyphenLength = charWidth('-');

    // Pick off each character, then keep adding them to the current 
    // line until we stray over the edge. At this point add a hyphen,
    // then add a line break and the character. This may need to
    // be done more than once, but when finished each line 
    // should display OK.
    int slen = s.length();
    for (int i = 0; i < slen; i++)
    {
      char c = s.charAt(i);
      int charWidth = charWidth(c);

      if (length + hyphenLength + charWidth > linewidth)
      {
        // Reset line length to include the new character.
        length = charWidth;

        // Slot in the hyphen and add a newline.
        sb.append('-');
        sb.append('\n');
        sb.append(c);
      }
      else
      {
        // Not gone over the edge add the character
        // and keep a length counter. We will need to 
        // check again.
        sb.append(c);
        length += charWidth;
      }
    }
    return sb.toString();
  }

  /**
   * After this every draw or measure call throws NullPointerException, so the font has to be
   * constructed again.
   */
  public void dispose()
  {
    upperWidths = null;
    upperOffsets = null;
    lowerWidths = null;
    lowerOffsets = null;
    digitWidths = null;
    digitOffsets = null;
    symbolWidths = null;
    symbolOffsets = null;

    fontImage = null;
  }
}
