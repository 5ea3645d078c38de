/*
 * Draws and measures text with bitmap glyph sheets instead of platform fonts. init must run once
 * before any other method, because all of them read the static tables it fills. It builds a
 * character table and, for each of four font sets, a cell size and a per-glyph advance array taken
 * from Renderer resources. A character's position in that table is also its cell in a sheet of 16
 * columns and 9 rows. A Font is matched to a set through per-set size bits, and drawing also
 * prefers a set whose stored colour matches the requested colour.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private static char[] CHARSET;

    private static byte[] CELL_WIDTHS;
    private static byte[] CELL_HEIGHTS;

    private static byte[][] GLYPH_ADVANCES;

    /**
     * Linear search through the character table, returning -1 when the character is not present.
     */
    private static final int indexOf(char ch) {
	char[] charset = CHARSET;
	for (int j = 0; j < charset.length; j++) if (ch == charset[j]) return j;
	return -1;
    }

    public static void init() {
	if (CHARSET == null) {
	    // The order of this table fixes each glyph's index, and through it the glyph's cell in the
	    // sheet, so entries cannot be reordered independently of the images.
	    CHARSET=(" !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*\u00bd\u00bc\u00be  \u0082\u200b\n\u00a0\u00ad").toCharArray();
            CELL_WIDTHS = new byte[4];
            CELL_HEIGHTS = new byte[4];
            GLYPH_ADVANCES = new byte[4][];
            for (int j = 0; j < 4; j++) {
                // Field 0 of each set is the glyph sheet image and field 1 is its advance table;
                // fields 2 and 3 are read later as a size mask and a colour.
                int image = Renderer.getValue(8, j, 0);
                int advances = Renderer.getValue(8, j, 1);
                // The sheet is a 16 by 9 grid, so for example a 128 by 90 image gives 8 by 10
                // cells.
                CELL_WIDTHS[j] = (byte) (Renderer.getWidth(image) / 16);
                CELL_HEIGHTS[j] = (byte) (Renderer.getHeight(image) / 9);
                GLYPH_ADVANCES[j] = Renderer.getBytes(advances);
            }
	}
    }

    public static final int lineHeight(Font font) {
	return CELL_HEIGHTS[fontIndex(font)];
    }

    public static final int charAdvance(Font font, char ch) {
	int glyph;
	switch (ch) {
	// This character is measured and drawn as glyph 0, the first entry of the table.
	case '\u0093':
	    glyph = 0;
	    break;
	default:
	    glyph = indexOf(ch);
	    switch (glyph) {
	    // These table positions are treated as absent, so they measure 0 and are skipped when
	    // drawing.
	    case 0x90:
	    case 0x91:
	    case 0x92:
	    case 0x94:
		glyph = -1;
	    }
	}

        byte advance = 0;
        if (glyph != -1) {
            int set = fontIndex(font);
            advance = GLYPH_ADVANCES[set][glyph];
        }
	return advance;
    }

    public static final int stringWidth(Font font, String str) {
	return rangeWidth(font, str, 0, str.length());
    }

    /**
     * Only positive advances are summed, so absent or zero-width glyphs add nothing.
     */
    public static final int rangeWidth(Font font, String str, int start, int length) {
	int px = 0, strlen = str.length();
        // A range running past the end of the string is cut off at the string's end.
        int limit = (start + length);
        if (limit > strlen) limit = strlen;
	for (int i = start; i < limit; i++) {
            int advance = charAdvance(font, str.charAt(i));
	    if (advance > 0) px += advance;
	}
	return px;
    }

    public static void drawString(Graphics g, Font font, int color, String str, int x, int y, int anchor) {
        drawStringRange(g, font, color, str, x, y, 0, 0, str.length(), anchor);
    }

    private static void drawStringRange(Graphics g, Font font, int color, String str, int x, int y, int spacing, int start, int end, int anchor) {
        // Anchor bits follow MIDP Graphics: 1 is HCENTER, 8 is RIGHT, 0x20 is BOTTOM and 0x40 is
        // BASELINE, so TOP|LEFT leaves x and y unchanged.
        if (anchor != 0) {
            if ((anchor & 1) != 0) {
                // Centring uses the width of the whole string rather than the start..end range.
                // For example, a 50 px string moves left by 25 px.
                x -= stringWidth(font, str) >> 1;
            } else if ((anchor & 8) != 0) {
                x -= stringWidth(font, str);
            }
            if ((anchor & 0x20) != 0) {
                y -= lineHeight(font);
            } else if ((anchor & 0x40) != 0) {
                // BASELINE raises the text by two pixels less than BOTTOM does.
                y -= lineHeight(font)-2;
            }
        }
        int set = findFontSet(font, color);
        Image image = Renderer.getImageResource(Renderer.getValue(8, set, 0));
        int cellW = CELL_WIDTHS[set], cellH = CELL_HEIGHTS[set];
        byte[] widths = GLYPH_ADVANCES[set];

        // start is not clamped; only end is limited to the string length.
        if (end > str.length()) end = str.length();

	// Each glyph narrows the clip to its own cell, so the caller's clip is saved here and restored
	// after the loop.
	Gfx.pushClip(g);
        for (int i = start; i < end; i++) {
            char ch = str.charAt(i);
	    int glyph;
	    switch (ch) {
	    case '\u0093':
		glyph = 0;
		break;
	    default:
		glyph = indexOf(ch);
		switch (glyph) {
		case 0x90:
		case 0x91:
		case 0x92:
		case 0x94:
		    glyph = -1;
		}
	    }

            if (glyph == -1) continue;
            int advance = widths[glyph];
            if (advance > 0) {

		// For example, glyph 37 is column 5 (37 & 15) and row 2 (37 >> 4) of the sheet.
		int tileX = glyph&0xf, tileY = glyph >> 4;
                if (Gfx.clipRect(g, x, y, cellW, cellH)) {
                    // The whole sheet is drawn offset so the glyph cell lands at x; clipping to
                    // the cell is expected to be set by Gfx.clipRect.
                    g.drawImage(image, x-tileX*cellW, y-tileY*cellH, Graphics.LEFT | Graphics.TOP);
                }
                // The pen moves only for glyphs with a positive advance. spacing is 0 when called
                // through drawString.
                x += advance+spacing;
	    }
	}
	Gfx.popClip(g);
    }

    /**
     * The first set whose mask shares a bit with the font size is chosen, falling back to set 0. A
     * size of 0 (MIDP SIZE_MEDIUM) becomes 1 so it can match a mask bit.
     */
    private static final int fontIndex(Font font) {
        int size = font.getSize();
        if (size == 0) size++;

        for (int i = 0; i < 4; i++) {
            if ((size & Renderer.getValue(8, i, 2)) != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Prefers a set matching both color and size, falling back to the size-only choice.
     */
    private static final int findFontSet(Font font, int color) {
        int size = font.getSize();
        if (size == 0) size++;

        for (int i = 0; i < 4; i++) {
            int setColor = Renderer.getValue(8, i, 3);
            if (setColor == color && (size & Renderer.getValue(8, i, 2)) != 0) {
                return i;
            }
        }
        return fontIndex(font);
    }
}
