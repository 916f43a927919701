import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

/**
 * Game state and rules: the state that GameCanvas dispatches keys by, what each key action does,
 * the per-frame update, the screens drawn per state and the map cells that TileView draws.
 */
public final class Engine {
    /** The current screen; GameCanvas dispatches keys by it. */
    public static int state;
    /** Set once the player skips the level-start glide, until the glide ends. */
    public static boolean fastMode;
    public static boolean canSkip, skipRequested;
    /** Whether the interrupted page may resume the game. */
    public static boolean resumeAvailable;
    /** The value of the main menu row last chosen: the page that state 16 opens. */
    public static int optionValue;
    /** The level's digit minus one, so level 0 is -1. */
    public static int currentLevel = -1;
    /** Scroll step in pixels, kept equal to TileView's by TileView.setZoom. */
    public static int scrollStep = 8;
    public static int mapWidth, mapHeight;

    /** Each level's code, then its rows, from levels.txt. */
    static String[][] levels = new String[10][];
    /** The highest level digit that may be played. */
    static int unlocked;
    /** Frames until the player may step again, so that a held key walks at a steady pace. */
    static int stepWait;
    private static boolean gameActive;
    private static int frames;

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static void prepare() {
        PuzzleBoard.computeLayout();
        TileView.init();
    }

    /** Reads the levels and builds level 0; false when they cannot be read. */
    public static boolean initialize() {
        try {
            Vector lines = Assets.readLines("/res/levels.txt");
            int n = 0;
            int start = 0;
            for (int i = 0; i <= lines.size(); i++) {
                if (i < lines.size() && ((String) lines.elementAt(i)).length() > 0) continue;
                // A blank line, or the end, closes the level that started at start.
                if (i > start && n < 10) {
                    levels[n] = new String[i - start];
                    for (int k = start; k < i; k++) levels[n][k - start] = (String) lines.elementAt(k);
                    n++;
                }
                start = i + 1;
            }
            if (n < 10) return false;
            Board.reset();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void init(boolean lowGraphics) {
        TileView.setZoom(lowGraphics ? 0 : 1);
        changeState(74);
    }

    /** Enters a state, opening what it shows; 74 is the main menu behind the closing curtain. */
    public static void changeState(int s) {
        switch (s) {
            case 74:
                PuzzleBoard.startSlide();
                s = 6;
                // fall through
            case 6:
                gameActive = false;
                InfoScreen.close();
                break;
            case 1:
                startGlide();
                return;
            case 4:
                InfoScreen.open(1);
                break;
            case 11:
                TileRenderer.openEntry(4);
                break;
            case 12:
                TileRenderer.openEntry(8);
                break;
            case 13:
                PuzzleBoard.selectIndex(currentLevel + 1);
                break;
            case 14:
                PuzzleBoard.startSlide();
                PuzzleBoard.setProgress(0);
                // Set before the worker starts, since the worker leaves state 14 when done.
                state = 14;
                GameCanvas.startWorker();
                return;
            case 16:
                InfoScreen.open(optionValue);
                break;
            case 18:
                InfoScreen.open(5);
                break;
        }
        state = s;
    }

    /** Worker tasks; 0 loads the current level and then glides to the player. */
    static void runTask(int task) {
        if (task == 0) {
            Board.reset();
            PuzzleBoard.setProgress(100);
            GameMidlet.instance.canvas.requestRepaint();
            startGlide();
        }
    }

    /** Puts the view six cells before the player along -x, to glide back to him. */
    private static void startGlide() {
        TileView.setOrigin(Board.playerX - 6, Board.playerY);
        TileRenderer.glideSteps = 6 * 12 / scrollStep;
        canSkip = false;
        skipRequested = false;
        fastMode = false;
        frames = 0;
        state = 1;
    }

    public static void update() {
        switch (state) {
            case 0:
                gameActive = true;
                if (stepWait > 0) stepWait--;
                if (TileRenderer.tapped) {
                    int[] p = {TileRenderer.tapX, TileRenderer.tapY};
                    TileRenderer.clearInput();
                    TileView.toWorld(p, 0);
                    int dx = p[0] - Board.playerX;
                    int dy = p[1] - Board.playerY;
                    if (abs(dx) + abs(dy) == 1) {
                        Board.select(dx == 1 ? 4 : dy == 1 ? 5 : dx == -1 ? 6 : 7);
                        TileRenderer.refresh();
                    }
                }
                break;
            case 1:
                if (++frames >= 10) canSkip = true;
                if (skipRequested) fastMode = true;
                // The glide waits while the curtain opens over it, unless skipped.
                if (fastMode | !PuzzleBoard.transitionActive) {
                    if (TileRenderer.glideSteps > 0) {
                        TileView.moveDirectionSmooth(4);
                        TileRenderer.glideSteps--;
                    } else {
                        TileView.setOrigin(Board.playerX, Board.playerY);
                        fastMode = false;
                        state = 0;
                        GameCanvas.needsRepaint = true;
                    }
                }
                break;
            case 8:
                // Centred on the player to the pixel, however far the view was scrolled.
                TileView.originX = Board.playerX;
                TileView.originY = Board.playerY;
                TileView.offsetX = 0;
                TileView.offsetY = 0;
                TileView.reset();
                state = 0;
                break;
            case 13:
                PuzzleBoard.advanceScroll();
                if (PuzzleBoard.isSettled()) {
                    currentLevel = PuzzleBoard.getSelected() - 1;
                    changeState(14);
                }
                break;
            case 17:
                frames++;
                break;
        }
    }

    /** Called by Board when every crate stands on a target. */
    static void levelSolved() {
        if (currentLevel + 2 > unlocked) unlocked = currentLevel + 2;
        TileRenderer.display.vibrate(300);
        frames = 0;
        state = 17;
    }

    /** Any key on the solved box, once it has been up a moment: the next level, or the end. */
    public static void advance() {
        // A move key still held from the solving move must not skip the box.
        if (frames < 10) return;
        if (currentLevel < 8) {
            currentLevel++;
            changeState(14);
        } else {
            state = 5;
        }
    }

    public static boolean isLevelUnlocked(int d) {
        return d <= unlocked;
    }

    public static boolean isGameActive() {
        return gameActive;
    }

    public static void hotkey0() {
        changeState(13);
    }

    /** Restarts the level. */
    public static void hotkeyStar() {
        Board.reset();
        state = 8;
    }

    public static void hotkeyPound() {
        rightSoftAction(3);
    }

    public static void hotkey2() {
        ringCell(0);
    }

    public static void hotkey4() {
        ringCell(6);
    }

    public static void hotkey6() {
        ringCell(2);
    }

    public static void hotkey8() {
        ringCell(4);
    }

    private static void ringCell(int cell) {
        TileRenderer.gridSelect(cell);
        changeState(TileRenderer.gridTarget());
    }

    /** Opens help page p. */
    public static void leftSoftAction(int p) {
        InfoScreen.open(p);
        state = 18;
    }

    /** Opens in-game page p: 2 paused, 3 restart, 4 interrupted, 9 the end. */
    public static void rightSoftAction(int p) {
        resumeAvailable = isGameActive();
        InfoScreen.open(p);
        state = 10;
    }

    public static void resumeGame() {
        resumeAvailable = false;
        InfoScreen.close();
        state = 8;
    }

    /** Left soft on help page 5: play. */
    public static void pageAction() {
        InfoScreen.close();
        state = 8;
    }

    public static void confirm(boolean yes) {
        if (yes) {
            GameMidlet.instance.exit();
        } else {
            dismiss();
        }
    }

    public static void dismiss() {
        state = isGameActive() ? 8 : 6;
    }

    /** Adds the handset's platform name to a vendor address. */
    public static String buildUrl(String base) {
        return base + System.getProperty("microedition.platform");
    }

    public static void openUrl(String url) {
        try {
            GameMidlet.instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    /**
     * A wall cell's block at layer 1 to 4, raised by 8 px a layer; layer 0 the floor. The cell's
     * diamond is centred 12 px right of sx and 20 px below sy.
     */
    public static void drawLayer(Graphics g, int x, int y, int sx, int sy, int layer) {
        int i = Board.index(x, y);
        if (i < 0) return;
        if (layer == 0) {
            if (Board.cells[i] > 0) Assets.sprites[0].drawFrame(g, 0, sx, sy + 14);
        } else if (Board.cells[i] > layer) {
            Assets.sprites[0].drawFrame(g, 2 - (layer & 1), sx + 4, sy + 10 - 8 * (layer - 1));
        }
    }

    public static void drawFloorDetail(Graphics g, int x, int y, int sx, int sy) {
        int i = Board.index(x, y);
        if (i >= 0 && Board.targets[i]) Assets.sprites[0].drawFrame(g, 3, sx + 6, sy + 17);
    }

    public static void drawCellObjects(Graphics g, int x, int y, int sx, int sy) {
        int i = Board.index(x, y);
        if (i >= 0 && Board.crates[i]) Assets.sprites[0].drawFrame(g, 4, sx + 5, sy + 10);
    }

    public static void drawCellActors(Graphics g, int x, int y, int sx, int sy) {
        if (x == Board.playerX && y == Board.playerY) Assets.sprites[0].drawFrame(g, 5, sx + 7, sy + 6);
    }

    /** Marks a crate that stands on a target. */
    public static void drawCellOverlay(Graphics g, int x, int y, int sx, int sy) {
        int i = Board.index(x, y);
        if (i >= 0 && Board.crates[i] && Board.targets[i]) Assets.sprites[0].drawFrame(g, 6, sx + 8, sy + 12);
    }

    public static void paint(Graphics g) {
        GameFont small = Assets.fonts[0];
        int fh = small.getHeight();
        boolean map = gameActive | state <= 1;
        g.setColor(map ? 0 : 0x506478);
        g.fillRect(0, 0, 176, 182);
        if (map) {
            TileView.paintBuffer(g);
            g.setColor(0xE8E0C8);
            g.fillRect(0, 0, 176, fh + 2);
            small.drawString(g, 2, 1, TileRenderer.getText("lv") + " " + (currentLevel + 1));
            String moves = TileRenderer.getText("mv") + " " + Board.moves;
            small.drawString(g, 174 - small.stringWidth(moves), 1, moves);
        }
        switch (state) {
            case 4:
                for (int p = 0; p < 9; p++) {
                    int c = TileRenderer.GRID[p];
                    if (c < 0) continue;
                    int x = 16 + p % 3 * 48;
                    int y = 60 + p / 3 * 28;
                    g.setColor(c == TileRenderer.gridCell ? 0xFFE060 : 0xE8E0C8);
                    g.fillRect(x, y, 46, 26);
                    center(g, small, TileRenderer.getText("c" + c), x + 23, y + 13 - fh / 2);
                }
                break;
            case 5:
                box(g, TileRenderer.getText("e"), "", "");
                break;
            case 6:
                center(g, Assets.fonts[1], TileRenderer.getText("t"), 88, 24);
                for (int r = 0; r < 6; r++) {
                    g.setColor(r == TileRenderer.option ? 0xFFE060 : 0xE8E0C8);
                    g.fillRect(38, 44 + r * 19, 100, 17);
                    center(g, small, TileRenderer.getText("m" + r), 88, 52 + r * 19 - fh / 2);
                }
                break;
            case 7:
                box(g, TileRenderer.getText("q"), "", "");
                break;
            case 11:
            case 12:
                // The place under the cursor is shown in brackets.
                StringBuffer sb = new StringBuffer(TileRenderer.entry.toString());
                sb.insert(TileRenderer.cursor + 1, ']').insert(TileRenderer.cursor, '[');
                box(g, TileRenderer.getText(state == 11 ? "cd" : "nm"), sb.toString(), "");
                break;
            case 13:
                PuzzleBoard.paintBoard(g);
                break;
            case 17:
                box(g, TileRenderer.getText("w") + " " + TileRenderer.name,
                        TileRenderer.getText("mv") + " " + Board.moves,
                        currentLevel < 8 ? TileRenderer.getText("cd") + " " + levels[currentLevel + 2][0] : "");
                break;
        }
        if (InfoScreen.active) InfoScreen.paint(g);
        String key = InfoScreen.active ? "p" + InfoScreen.getPage() : "" + state;
        String left = TileRenderer.getText("L" + key);
        String right = TileRenderer.getText("R" + key);
        // The bottom panel also covers the rows under the map buffer that it never draws.
        g.setColor(0xE8E0C8);
        g.fillRect(0, 159, 176, 23);
        small.drawString(g, 2, 170 - fh / 2, left);
        small.drawString(g, 174 - small.stringWidth(right), 170 - fh / 2, right);
        PuzzleBoard.paintSlide(g);
    }

    private static void center(Graphics g, GameFont f, String s, int x, int y) {
        f.drawString(g, x - f.stringWidth(s) / 2, y, s);
    }

    /** A box of three centred lines in the middle of the screen. */
    private static void box(Graphics g, String a, String b, String c) {
        int fh = Assets.fonts[1].getHeight();
        g.setColor(0xE8E0C8);
        g.fillRect(16, 60, 144, 3 * fh + 12);
        g.setColor(0x404040);
        g.drawRect(16, 60, 144, 3 * fh + 12);
        center(g, Assets.fonts[1], a, 88, 66);
        center(g, Assets.fonts[0], b, 88, 66 + fh);
        center(g, Assets.fonts[0], c, 88, 66 + 2 * fh);
    }
}
