import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of the game's fonts: a colour and a small system font (the bitmap font art is missing).
 * Also the soft-key tests of MainCanvas.handleKey, which phones number differently.
 */
public final class FontRenderer {
    private final int colour;
    private final Font font;

    // clearKeyPressed takes no argument, so it answers for the code the soft-key tests last saw.
    private static int lastKeyCode;

    public FontRenderer(int colour, boolean bold) {
        this.colour = colour;
        this.font = Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    // Text wider than maxWidth loses its last characters rather than spilling out of its box.
    public void drawStringWidth(Graphics g, String s, int x, int y, int maxWidth, int anchor) {
        // One character at a time is dropped from the end. A box narrower than the first character
        // draws an empty string.
        int end = s.length();
        while (end > 0 && font.substringWidth(s, 0, end) > maxWidth) {
            end--;
        }
        drawString(g, s.substring(0, end), x, y, anchor);
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int lineHeight() {
        return font.getHeight();
    }

    /**
     * The flag is ignored. The count uses the same wrap as drawLines, so the two agree on the
     * number of lines.
     */
    public int countLines(byte[] text, int width, boolean unused) {
        return wrap(decode(text), width).size();
    }

    /**
     * Draws the wrapped lines from pixel startPixel of the text block on, those that fit whole
     * in height pixels below y; returns the pixel height drawn, so that MainCanvas can add
     * startPixel back and divide by lineHeight to know the line reached.
     */
    public int drawLines(Graphics g, byte[] text, int x, int y, int width, int height, int startPixel, int anchor) {
        Vector<String> lines = wrap(decode(text), width);
        int lineHeight = lineHeight();
        int drawn = 0;
        for (int i = startPixel / lineHeight; i < lines.size() && drawn + lineHeight <= height; i++) {
            drawString(g, lines.elementAt(i), x, y + drawn, anchor);
            drawn += lineHeight;
        }
        return drawn;
    }

    public static byte[] encode(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            // Every MIDP phone has UTF-8; this only satisfies the checked exception.
            return s.getBytes();
        }
    }

    private static String decode(byte[] text) {
        try {
            return new String(text, "UTF-8");
        } catch (Exception e) {
            return new String(text);
        }
    }

    // Greedy wrap on spaces; '\n' always ends a line; a word wider than width gets its own line.
    private Vector<String> wrap(String text, int width) {
        Vector<String> lines = new Vector<String>();
        int start = 0;
        // '<=' also handles the text after the last '\n'. Empty text gives one empty line, and a
        // trailing '\n' adds an empty last line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrapParagraph(text.substring(start, end), width, lines);
            start = end + 1;
        }
        return lines;
    }

    private void wrapParagraph(String paragraph, int width, Vector<String> lines) {
        String line = "";
        int start = 0;
        // '<=' takes the word after the last space. Two spaces in a row give an empty word, which
        // keeps the extra space in the line.
        while (start <= paragraph.length()) {
            int end = paragraph.indexOf(' ', start);
            if (end < 0) {
                end = paragraph.length();
            }
            String word = paragraph.substring(start, end);
            // StringBuffer, not '+': javac turns '+' into StringBuilder, which CLDC lacks.
            String longer = line.length() == 0 ? word : new StringBuffer(line).append(' ').append(word).toString();
            // A word only moves to a new line when the current line already holds something, so a
            // word wider than width is never split.
            if (line.length() > 0 && font.stringWidth(longer) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = longer;
            }
            start = end + 1;
        }
        // Each paragraph adds at least one line, even when it is empty.
        lines.addElement(line);
    }

    public static boolean isLeftSoftKey(int code) {
        // The code is recorded whatever the answer, for clearKeyPressed.
        lastKeyCode = code;
        return code == -6 || code == -21 || code == 21 || code == 57345;
    }

    public static boolean isRightSoftKey(int code) {
        lastKeyCode = code;
        return code == -7 || code == -22 || code == 22 || code == 57346;
    }

    public static boolean clearKeyPressed() {
        return lastKeyCode == -8;
    }
}
