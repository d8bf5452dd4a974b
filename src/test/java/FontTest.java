/*
 * Checks GothicFont against a font loaded by the name "testfont": its settings, the character
 * widths read from its width lines, string splitting, and line wrapping. testFont starts the
 * MIDlet first because images load through the emulator, while splitString is static and is tested
 * without a font.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * GothicFont: the .dat file's settings and width lines, splitting, wrapping and hyphenation.
 * Images load through MicroEmulator, so the MIDlet runs.
 */
public class FontTest
{
	/**
	 * The MIDlet must be running before the font is built, since its images load through
	 * MicroEmulator.
	 */
	private static GothicFont testFont() throws Exception
	{
		Phone.midlet();
		return new GothicFont("testfont");
	}

	@Test
	public void settingsAndWidthLinesAreReadAroundCommentsAndBlankLines() throws Exception
	{
		GothicFont font = testFont();
		assertEquals("(31 - 3) / 4", 7, font.getLineHeight());
		assertEquals(12, Phone.intField(font, "baseline"));
		assertEquals(255, Phone.intField(font, "colour"));
		assertEquals("the illegal value is skipped", 2, font.getCharSpacing());
		assertEquals("the last spacing counts", 1, Phone.intField(font, "imageCharSpacing"));
		int[] upperOffsets = Phone.ints(font, "upperOffsets");
		assertEquals(6, upperOffsets[1]);
		assertEquals(14, upperOffsets[2]);

		// A is 5 and B is 7, each followed by the char spacing of 2: 5 + 2 + 7 + 2 = 16.
		assertEquals(5 + 2 + 7 + 2, font.stringWidth("AB"));
		assertEquals("a width left out is 0", 2, font.stringWidth("Z"));
		assertEquals(4 + 2 + 4 + 3 + 2, font.stringWidth("a 0"));
		// Four symbols at 4 each, spacing included, come to 16.
		assertEquals("symbols", 4 * 4, font.stringWidth(".[{\u00a3"));
		// charWidth gives the same width as a one-character stringWidth, spacing included.
		assertEquals(font.stringWidth("b"), font.charWidth('b'));
	}

	@Test
	public void splitStringKeepsEmptyPiecesAndATrailingOne()
	{
		// Delimiters match as whole strings: "::::" is two "::" with an empty piece between them,
		// and a trailing delimiter leaves an empty last piece.
		assertEquals(pieces(new String[] {"a", "b", ""}), GothicFont.splitString(",", "a,b,"));
		assertEquals(pieces(new String[] {"a", "", "b"}), GothicFont.splitString("::", "a::::b"));
		assertEquals(pieces(new String[] {"x"}), GothicFont.splitString(",", "x"));
		// A string of only spaces gives no pieces at all, not one blank piece.
		assertEquals(0, GothicFont.splitString(",", "  ").size());
	}

	@Test
	public void wrapTextMovesWordsDownAndHyphenatesWordsWiderThanTheLine() throws Exception
	{
		GothicFont font = testFont();
		// Lowercase letters are 6 pixels with their spacing; the hyphen is 4.
		assertEquals("aaaa\nbbbb\n", font.wrapText("aaaa bbbb", 40));
		// An empty line in the input stays empty, and the leading spaces of the next line are
		// dropped.
		assertEquals("aa bb\n\ncc\n", font.wrapText("aa bb\n\n  cc", 40));
		// A lone six-letter word, 36 px, fits the line but comes out after an empty line.
		assertEquals("\naaaaaa\n", font.wrapText("aaaaaa", 40));
		// Ten a's are 60 px, wider than 40; six a's plus the hyphen, 36 + 4 = 40, fill a line and
		// the other four follow.
		assertEquals("\naaaaaa-\naaaa\n", font.wrapText("aaaaaaaaaa", 40));
		// Thirteen b's split as 6 + hyphen, 6 + hyphen, then 1; the short word "a" keeps a line to
		// itself.
		assertEquals("a\nbbbbbb-\nbbbbbb-\nb\n", font.wrapText("a bbbbbbbbbbbbb", 40));
	}

	private static Vector pieces(String[] parts)
	{
		Vector v = new Vector();
		for(int i = 0; i < parts.length; i++)
		{
			v.addElement(parts[i]);
		}
		return v;
	}
}
