import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A handset font with the colour it is drawn in; strings are anchored at their top left. */
public final class GameFont {
    private final Font font;
    private final int color;

    public GameFont(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public void drawString(Graphics g, int x, int y, String s) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(Graphics g, int x, int y, StringBuffer s) {
        drawString(g, x, y, s.toString());
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
