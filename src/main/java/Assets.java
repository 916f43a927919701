import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/** Loads the sprite sheets, fonts, texts and digit glyphs once, behind the splash screen. */
public final class Assets {
    /** Index 0 the map tiles, index 10 the level picker's keypad; the rest stay null. */
    public static TileRenderer[] sprites = new TileRenderer[11];
    /** 0 small, 1 medium. */
    public static GameFont[] fonts = new GameFont[2];

    /**
     * Rows of the 5 by 7 digit glyphs 0 to 9, the up arrow, the down arrow and the resting glyph,
     * 16 the leftmost column.
     */
    private static final byte[] GLYPH_ROWS = {
        0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E,
        0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E,
        0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F,
        0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E,
        0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02,
        0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E,
        0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E,
        0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08,
        0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E,
        0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C,
        0x04, 0x0E, 0x15, 0x04, 0x04, 0x04, 0x04,
        0x04, 0x04, 0x04, 0x04, 0x15, 0x0E, 0x04,
        0x00, 0x00, 0x0E, 0x0E, 0x0E, 0x00, 0x00,
    };

    public static void load() {
        try {
            // Frames as x, y, width, height: floor, wall block, darker wall block, target mark,
            // crate, player, placed-crate mark.
            sprites[0] = new TileRenderer(Image.createImage("/res/tiles.png"), new short[] {
                0, 0, 24, 12,  24, 0, 16, 16,  40, 0, 16, 16,  56, 0, 12, 6,
                68, 0, 14, 14,  82, 0, 10, 18,  92, 0, 8, 4 });
            // Locked key, lit key, left side key, unlocked key, right side key, lit and unlit
            // digit cell, two corner pieces.
            sprites[10] = new TileRenderer(Image.createImage("/res/keypad.png"), new short[] {
                0, 0, 24, 16,  24, 0, 24, 16,  48, 0, 24, 16,  72, 0, 24, 16,  96, 0, 24, 16,
                120, 0, 3, 3,  123, 0, 3, 3,  126, 0, 6, 6,  132, 0, 6, 6 });
            fonts[0] = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x000000);
            fonts[1] = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x202060);

            Vector lines = readLines("/res/text.txt");
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                int eq = line.indexOf('=');
                if (eq > 0) TileRenderer.texts.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Eight rows a glyph, the eighth blank, so a scroll between two digits leaves a gap.
        short[] glyphs = new short[13 * 8];
        for (int i = 0; i < GLYPH_ROWS.length; i++) {
            for (int col = 0; col < 5; col++) {
                if ((GLYPH_ROWS[i] & (16 >> col)) != 0) glyphs[i / 7 * 8 + i % 7] |= 8 << col;
            }
        }
        PuzzleBoard.glyphs = glyphs;
    }

    /** Reads a resource as ASCII lines. */
    static Vector readLines(String path) throws IOException {
        InputStream in = Assets.class.getResourceAsStream(path);
        if (in == null) throw new IOException(path);
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        in.close();
        lines.addElement(line.toString());
        return lines;
    }
}
