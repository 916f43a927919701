import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite sheet of rectangular frames, plus the static screen helpers the canvas calls:
 * texts, input, view, the main menu's option list, the ring of eight cells and the letter entry.
 */
public final class TileRenderer {
    private final Image image;
    /** x, y, width and height of each frame in the sheet. */
    private final short[] frames;

    /** Kept for the vibration when a level is solved. */
    static Display display;
    /** key=value lines of /res/text.txt. */
    static Hashtable texts = new Hashtable();
    /** Last tap in buffer pixels, until the engine takes it. */
    static int tapX, tapY;
    static boolean tapped;
    /** Steps left of the level-start glide. */
    static int glideSteps;

    /** Questions answered with key 5 default to no. */
    public static boolean defaultAnswer = false;

    /** Main menu rows: Play, Levels, Help, About, More games, Exit. */
    private static final byte[] OPTION_TARGETS = {8, 13, 18, 16, 16, 7};
    private static final byte[] OPTION_VALUES = {0, 0, 0, 6, 7, 0};
    static int option;

    /** Ring cells clockwise from the top: glide, code, levels, name, menu, exit, help, back. */
    private static final byte[] GRID_TARGETS = {1, 11, 13, 12, 6, 7, 18, 8};
    /** Ring cell at each place of the 3x3 grid, row by row; the centre, -1, is skipped. */
    static final byte[] GRID = {7, 0, 1, 6, -1, 2, 5, 4, 3};
    static int gridCell;

    /** Letters being entered, the place the cursor is on and the most places allowed. */
    static StringBuffer entry = new StringBuffer();
    static int cursor, entryMax;
    /** The player's name, shown in the solved box. */
    static String name = "";

    TileRenderer(Image image, short[] frames) {
        this.image = image;
        this.frames = frames;
    }

    public int getFrameWidth(int frame) {
        return frames[frame * 4 + 2];
    }

    public int getFrameHeight(int frame) {
        return frames[frame * 4 + 3];
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        int i = frame * 4;
        // Transform 0 is Sprite.TRANS_NONE.
        g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setDisplay(Display d) {
        display = d;
    }

    /** The text for key, or an empty string when text.txt has none. */
    public static String getText(String key) {
        String s = (String) texts.get(key);
        return s == null ? "" : s;
    }

    public static void setNumberText(int n, StringBuffer sb) {
        sb.setLength(0);
        sb.append(n);
    }

    /** Red at 0 to green at 100; values outside are clamped. */
    public static int getColor(int v) {
        v = v < 0 ? 0 : v > 100 ? 100 : v;
        return (255 * (100 - v) / 100 << 16) | (255 * v / 100 << 8);
    }

    public static void handlePointer(int x, int y) {
        tapX = x;
        tapY = y;
        tapped = true;
    }

    public static void clearInput() {
        tapped = false;
    }

    public static void moveMenuCursor(int d) {
        TileView.moveDirection(d);
    }

    /** Re-centres the view when the player has left it. */
    public static void refresh() {
        if (!TileView.isVisible(Board.playerX, Board.playerY)) TileView.setOrigin(Board.playerX, Board.playerY);
        GameCanvas.needsRepaint = true;
    }

    public static boolean isFastMode() {
        return glideSteps > 0;
    }

    public static void optionUp() {
        option = (option + OPTION_TARGETS.length - 1) % OPTION_TARGETS.length;
    }

    public static void optionDown() {
        option = (option + 1) % OPTION_TARGETS.length;
    }

    public static int getOptionValue() {
        return OPTION_VALUES[option];
    }

    public static int optionTarget() {
        return OPTION_TARGETS[option];
    }

    /** Left soft in the menu: back to the game. */
    public static int optionBackTarget() {
        return 8;
    }

    /** Right soft in the menu: the exit question. */
    public static int optionCancelTarget() {
        return 7;
    }

    /** The menu takes no keys while the curtain moves. */
    public static boolean isOptionLocked() {
        return PuzzleBoard.transitionActive;
    }

    public static void gridUp() {
        gridMove(0, -1);
    }

    public static void gridDown() {
        gridMove(0, 1);
    }

    public static void gridLeft() {
        gridMove(-1, 0);
    }

    public static void gridRight() {
        gridMove(1, 0);
    }

    /** Moves to the neighbouring place of the grid, over the centre; the edges stop it. */
    private static void gridMove(int dc, int dr) {
        int p = 0;
        while (GRID[p] != gridCell) p++;
        int c = p % 3 + dc;
        int r = p / 3 + dr;
        if (c == 1 && r == 1) {
            c += dc;
            r += dr;
        }
        if (c >= 0 && c < 3 && r >= 0 && r < 3) gridCell = GRID[r * 3 + c];
    }

    public static void gridSelect(int cell) {
        gridCell = cell;
    }

    public static int gridTarget() {
        return GRID_TARGETS[gridCell];
    }

    /** Fire in play opens the ring. */
    public static int getMenuTarget() {
        return 4;
    }

    /** Opens the entry: four places of A for a level code, else the name so far, up to max. */
    static void openEntry(int max) {
        entryMax = max;
        entry.setLength(0);
        entry.append(max == 4 ? "AAAA" : name.length() > 0 ? name : "A");
        cursor = max == 4 ? 0 : entry.length() - 1;
    }

    public static void entryUp() {
        shiftLetter(1);
    }

    public static void entryDown() {
        shiftLetter(25);
    }

    private static void shiftLetter(int d) {
        entry.setCharAt(cursor, (char) ('A' + (entry.charAt(cursor) - 'A' + d) % 26));
    }

    public static void entryAdvance() {
        entry.append('A');
        cursor = entry.length() - 1;
    }

    /** Removes the last place; one always stays. */
    public static void entryBack() {
        int n = entry.length() - 1;
        if (n < 1) return;
        entry.setLength(n);
        if (cursor >= n) cursor = n - 1;
    }

    public static void entryLeft() {
        cursor = (cursor + entry.length() - 1) % entry.length();
    }

    public static boolean isEntryFull() {
        return entry.length() >= entryMax;
    }

    /** A level's code unlocks and loads that level; anything else starts the entry again. */
    public static void confirmEntry() {
        String code = entry.toString();
        for (int d = 0; d < 10; d++) {
            if (code.equals(Engine.levels[d][0])) {
                if (d > Engine.unlocked) Engine.unlocked = d;
                Engine.currentLevel = d - 1;
                closeEntry();
                Engine.changeState(14);
                return;
            }
        }
        openEntry(4);
    }

    public static void confirmName() {
        name = entry.toString();
        closeEntry();
        Engine.state = 8;
    }

    public static void closeEntry() {
        entry.setLength(0);
    }
}
