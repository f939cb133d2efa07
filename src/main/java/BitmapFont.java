/*
 * Draws strings in one of two bitmap fonts. Each font is stored as four glyph strip images, which
 * are loaded into shared static arrays the first time the font is used. layout maps each character
 * to a packed strip and glyph index and sums the text's pixel width. drawText and drawCharAt then
 * clip to each glyph cell and draw the whole strip shifted, so only that glyph shows. All tables
 * are indexed first by font number and then by strip, so they must stay in step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Bitmap font drawn from glyph strips of images loaded at runtime */

public final class BitmapFont {
    /**
     * Each font has four strings. A character's position in a string is its glyph index in the
     * matching strip image and glyphOffsets row. Strings are searched in order, and the first one
     * that contains the character wins.
     */
    private static final String[][] charsets = {
	{
	    "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a" +
	    "\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426" +
	    "\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f",
	    "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a" +
	    "\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446" +
	    "\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f",
	    ".,:;!?()<>+-0123456789",
	    "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
	},
	{
	    "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a" +
	    "\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426" +
	    "\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f",
	    "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a" +
	    "\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446" +
	    "\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f",
	    "0123456789.,!?:;/\"()+-*#@",
	    "abcdefghijklmnopqrstuvwxyz"
	},
    };

    /**
     * Filled on demand by loadImages and shared by all instances. A null entry means the strip is
     * not loaded yet; drawing then skips that glyph but still advances.
     */
    private static Image[][] glyphImages = {
	{ null, null, null, null },
	{ null, null, null, null }
    };

    /**
     * Two numbers per strip, read at i*2 and i*2+1 and passed unchanged to MainCanvas.loadImage.
     */
    private static int[][] glyphSourcePos = {
	// cyrillic-upper
	{ 35153, 2164,
	// cyrillic-lower
	37317, 1742,
	// punctuation
	39059, 1324,
	// latin-upper
	40383, 1894 },
	// cyrillic-upper
	{ 33879, 369,
	// cyrillic-lower
	34248, 331,
	// punctuation
	34579, 286,
	// latin-lower
	34865, 288 }
    };

    public static final int[] letterSpacing = { 0, 1 };
    public static final int[] spaceWidths = { 7, 5 };
    public static final int[] lineHeights = { 20, 14 };

    /**
     * For each strip, the left x position of each glyph in the strip image, with one entry more
     * than the strip has characters so the last glyph has an end. A glyph's width is the next
     * entry minus its own; for example, glyph 0 of font 0's first strip is 15 - 0 = 15 pixels.
     */
    private static final short[][][] glyphOffsets = {
	{
	    {
		0, 15, 26, 37, 46, 60, 69, 78, 96, 106, 119, 132, 145,
		160, 177, 190, 206, 218, 229, 240, 251, 264, 281, 294,
		308, 320, 338, 357, 371, 387, 398, 410, 430, 442
	    },
	    {
		0, 10, 22, 31, 39, 50, 61, 72, 87, 97, 107, 117, 128, 138,
		152, 162, 174, 183, 195, 204, 213, 225, 239, 248, 259, 269,
		283, 298, 310, 324, 334, 344, 360, 369
	    },
	    {
		0, 6, 12, 17, 23, 28, 38, 46, 53, 63, 73, 84, 92,
		104, 111, 122, 133, 144, 154, 165, 176, 187, 198
	    },
	    {
		0, 15, 26, 37, 49, 59, 69, 82, 94, 99, 107, 119, 128,
		145, 158, 174, 184, 200, 211, 221, 232, 243, 255, 273,
		286, 299, 312
	    }
	},
	{
	    {
		0, 8, 15, 22, 28, 37, 43, 49, 61, 68, 75, 82, 89, 97,
		107, 115, 123, 131, 138, 145, 151, 158, 168, 175, 184,
		192, 204, 217, 226, 235, 242, 249, 262, 270
	    },
	    {
		0, 6, 13, 19, 24, 32, 38, 44, 54, 59, 65, 71, 77, 84, 92, 99,
		106, 113, 120, 125, 131, 137, 147, 153, 161, 167, 177,
		188, 196, 204, 210, 215, 225, 231
	    },
	    {
		0, 7, 13, 20, 27, 34, 41, 48, 55, 62, 69, 71, 73,
		75, 81, 83, 85, 90, 94, 98, 102, 109, 113, 119, 127, 136
	    },
	    {
		0, 6, 13, 18, 25, 31, 36, 43, 50, 52, 55,
		61, 63, 73, 80, 87, 94, 101, 105, 110, 115, 122, 128,
		138, 144, 150, 155
	    },
	}
    };

    private String text;
    /**
     * One entry per character. It is -1 for a space or a character found in no strip; otherwise
     * the glyph index sits in the low 16 bits and the strip number is shifted left by 24.
     */
    private int[] glyphIndex;
    private int textWidth;
    /**
     * Set only by layout when the text is non-null; setText reuses it.
     */
    public int fontIndex;

    public BitmapFont(String text, int fontn) {
	layout(text, fontn);
    }

    // load the glyph images of the given font that are not loaded yet
    private static void loadImages(int fontn) {
	for (int i = 0; i < charsets[fontn].length; i++) {
	    if (glyphImages[fontn][i] == null)
		glyphImages[fontn][i] = MainCanvas.loadImage(
		    glyphSourcePos[fontn][i * 2],
		    glyphSourcePos[fontn][i * 2 + 1],
		    0);
	}
    }

//-----------------------------------------------------------------------------

    /**
     * height of font line for specific font
     */
    public static final int lineHeightFor(int fontn) {
	return lineHeights[fontn];
    }

    /**
     * height of font line for this font
     */
    public final int getLineHeight() {
	return lineHeights[fontIndex];
    }

    /**
     * width of this text
     */
    public final int getTextWidth() {
	return textWidth;
    }

    public final int getLength() {
	return text != null ? text.length() : 0;
    }

    public final String toString() {
	return text;
    }

    public final void setText(String text) {
	layout(text, fontIndex);
    }
    
    public final void clear() {
	this.text = null;
	glyphIndex = null;
    }

//-----------------------------------------------------------------------------

    // pack glyphs and determine text width
    private void layout(String newText, int fontn) {
	// Clearing first means a null text leaves the object empty, with fontIndex and textWidth
	// unchanged.
	clear();
	if (newText == null) return;
	fontIndex = fontn;
	// load glyphs for this font
	loadImages(fontn);
	text = newText;
	int spacing = letterSpacing[fontn];
	glyphIndex = new int[text.length()];
	// Starting at minus the spacing leaves one gap fewer than there are characters. In font 1,
	// "ab" gives -1 + 1 + 6 + 1 + 7 = 14.
	textWidth = -spacing;
	char ch;
	for (int i = 0; i < glyphIndex.length; i++) {
	    textWidth += spacing;
	    if ((ch = text.charAt(i)) != ' ') {
		int strip = 0;
		while (strip < charsets[fontn].length) {
		    glyphIndex[i] = charsets[fontn][strip].indexOf(ch);
		    if (glyphIndex[i] >= 0) break;
		    strip++;
		}
		if (glyphIndex[i] < 0) {
		    // character not in font
		    glyphIndex[i] = -1;
		    textWidth += spaceWidths[fontn];
		} else {
		    textWidth += glyphOffsets[fontn][strip][glyphIndex[i] + 1]
			- glyphOffsets[fontn][strip][glyphIndex[i]];
		    // The strip goes into the high bits only after the width is taken, because the width
		    // lookup needs the plain index.
		    glyphIndex[i] |= (strip << 24);
		}
	    } else {
		glyphIndex[i] = -1;
		textWidth += spaceWidths[fontn];
	    }
	}
    }

//-----------------------------------------------------------------------------

    /**
     * draw all text
     */
    public final void drawText(Graphics g, int x, int y, int anchor) {
	if (text == null) return;
	// Intersect the clip with the screen, then save the result so it can be restored after the
	// per-glyph clips.
	g.clipRect(0, 0, 240, 320);
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipWidth = g.getClipWidth();
	int clipHeight = g.getClipHeight();
	int xshift = x, yshift = y;
	int lh = lineHeights[fontIndex];
	int spacing = letterSpacing[fontIndex];
	// Glyphs are drawn bottom-anchored, so y is normally the bottom line; TOP moves it down by one
	// line height.
	if ((anchor & Graphics.TOP) != 0)
	    yshift += lh;
	if ((anchor & Graphics.HCENTER) != 0)
	    xshift -= textWidth >> 1;
	else if ((anchor & Graphics.RIGHT) != 0)
	    xshift -= textWidth;
	Image img;
	int strip = 0, glyphX = 0;
	for (int i = 0; i < glyphIndex.length; i++) {
	    // Only -1 entries are negative, and clearing the low 16 bits keeps the sign.
	    if ((glyphIndex[i] & ~0xffff) < 0) {
		xshift += spaceWidths[fontIndex] + spacing;
	    } else {
		// Bits 24 to 27 hold the strip, which is enough for four strips.
		strip = (glyphIndex[i] & 0xfff0000) >> 24;
		img = glyphImages[fontIndex][strip];
		glyphX = glyphOffsets[fontIndex][strip][glyphIndex[i] & 0xffff];
		int glyphWidth = glyphOffsets[fontIndex][strip][(glyphIndex[i] & 0xffff) + 1]
		    - glyphX;
		// Clipping to one glyph cell while drawing the whole strip shifted left by glyphX shows only
		// that glyph.
		g.setClip(xshift, yshift - lh, glyphWidth, lh);
		if (img != null)
		    g.drawImage(img, xshift - glyphX, yshift, Graphics.BOTTOM | Graphics.LEFT);
		xshift += glyphWidth + spacing;
	    }
	}
	g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * draw character at index, as it is on the screen
     */
    public final void drawCharAt(Graphics g, int index, int x, int y, int anchor) {
	// A space or an unknown character draws nothing, but the clip is still reset at the end.
	if (text == null || index >= text.length()) return;
	int xshift = x, yshift = y;
	int lh = lineHeights[fontIndex];
	if ((anchor & Graphics.TOP) != 0)
	    yshift += lh;
	Image img;
	int strip = 0, glyphX = 0;
	if ((glyphIndex[index] & ~0xffff) >= 0) {
	    strip = (glyphIndex[index] & 0xfff0000) >> 24;
	    img = glyphImages[fontIndex][strip];
	    glyphX = glyphOffsets[fontIndex][strip][glyphIndex[index] & 0xffff];
	    int glyphWidth = glyphOffsets[fontIndex][strip][(glyphIndex[index] & 0xffff) + 1] - glyphX;
	    // Horizontal anchoring here uses this glyph's own width, not the width of the whole text.
	    if ((anchor & Graphics.HCENTER) != 0)
		xshift -= glyphWidth >> 1;
	    else if ((anchor & Graphics.RIGHT) != 0)
		xshift -= glyphWidth;
	    g.setClip(xshift, yshift - lh, glyphWidth, lh);
	    if (img != null)
		g.drawImage(img, xshift - glyphX, yshift, Graphics.BOTTOM | Graphics.LEFT);
	}
	// Resets the clip to the full screen rather than restoring the caller's clip.
	g.setClip(0, 0, 240, 320);
    }

//-----------------------------------------------------------------------------

    /**
     * width of character
     */
    public static final int charWidth(char ch, int fontn) {
	// Unlike the total width from layout, every result here includes one letter spacing.
	if (ch == ' ')
	    { return spaceWidths[fontn] + letterSpacing[fontn]; }
	int strip = 0;
	while (strip < charsets[fontn].length) {
	    int tmp = charsets[fontn][strip].indexOf(ch);
	    if (tmp >= 0)
		return glyphOffsets[fontn][strip][tmp + 1]
		    - glyphOffsets[fontn][strip][tmp] + letterSpacing[fontn];
	    strip++;
	}
	// character not in font
	return spaceWidths[fontn] + letterSpacing[fontn];
    }

//-----------------------------------------------------------------------------

    /**
     * character following to this in digit charset
     */
    static char nextDigitChar(char letter) {
	// Cycles through the Latin capitals, then the digits, then the dot. 'Z' gives '0', '.' wraps
	// to 'A', and a character outside the sequence also gives 'A'.
	String digseq = charsets[0][3] + "0123456789.";
	int tmp = -1;
	if ((tmp = digseq.indexOf(letter)) >= 0 && tmp < digseq.length() - 1)
	    return digseq.charAt(tmp + 1);
	else
	    return digseq.charAt(0);
    }

    /**
     * character previous to this in digit charset
     */
    static char prevDigitChar(char letter) {
	String digseq = charsets[0][3] + "0123456789.";
	int tmp = -1;
	// An index below 1 covers both the first character and a character not in the sequence; both
	// give '.'.
	if ((tmp = digseq.indexOf(letter)) < 1)
	    return digseq.charAt(digseq.length() - 1);
	else
	    return digseq.charAt(tmp - 1);
    }

}
