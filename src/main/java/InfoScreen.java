/*
 * Holds one page of the key=value texts, broken into lines that fit the small font's width, and
 * shows a window of them over the screen. Opening a page resets the scroll and wraps its text at
 * once, so paint and the scroll methods only ever work on the lines already stored. Open and close
 * both ask the canvas for a repaint.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/** A text box over the screen showing page p of text.txt (key "p" + p), wrapped and scrolled. */
public final class InfoScreen {
    public static boolean active;
    private static int page;
    private static int scroll;
    private static Vector lines = new Vector();

    private static final int X = 8, Y = 18, W = 160, H = 140;

    static void open(int p) {
        page = p;
        scroll = 0;
        active = true;
        GameCanvas.needsRepaint = true;
        wrap(TileRenderer.getText("p" + p));
    }

    public static void close() {
        active = false;
        GameCanvas.needsRepaint = true;
    }

    /** The page last opened; it stays readable after close. */
    public static int getPage() {
        return page;
    }

    public static void scrollUp() {
        if (scroll > 0) scroll--;
    }

    public static void scrollDown() {
        // Scrolling stops once the last line is in the window; for example, 10 lines in 7 rows
        // stop at scroll 3.
        if (scroll + rows() < lines.size()) scroll++;
    }

    private static int rows() {
        return H / Assets.fonts[0].getHeight();
    }

    /** Breaks the text at spaces into lines that fit the box. */
    private static void wrap(String text) {
        lines.removeAllElements();
        GameFont f = Assets.fonts[0];
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); ) {
            int j = text.indexOf(' ', i);
            if (j < 0) j = text.length();
            String word = text.substring(i, j);
            // A word only starts a new line when the line already holds text, so a word wider than
            // the box still gets a line of its own.
            if (line.length() > 0 && f.stringWidth(line + " " + word) > W - 8) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
            i = j + 1;
        }
        if (line.length() > 0) lines.addElement(line.toString());
    }

    public static void paint(Graphics g) {
        GameFont f = Assets.fonts[0];
        int fh = f.getHeight();
        // On the last page the box shrinks to the lines that are left below scroll.
        int n = Math.min(lines.size() - scroll, rows());
        g.setColor(0xE8E0C8);
        g.fillRect(X, Y, W, n * fh + 6);
        g.setColor(0x404040);
        g.drawRect(X, Y, W, n * fh + 6);
        for (int k = 0; k < n; k++) f.drawString(g, X + 4, Y + 3 + k * fh, (String) lines.elementAt(scroll + k));
    }
}
