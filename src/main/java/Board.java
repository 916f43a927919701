/**
 * The puzzle: the current level's cells, targets and crates, the player and the move count.
 * Map x runs along a text row of the level, map y down its rows.
 */
public final class Board {
    /** 0 void, 1 floor, 2 to 5 a wall 1 to 4 blocks high; row by row, mapWidth a row. */
    public static byte[] cells;
    public static boolean[] targets;
    public static boolean[] crates;
    public static int playerX, playerY, moves;

    /** Rebuilds the current level from its text and redraws the view. */
    public static void reset() {
        String[] rows = Engine.levels[Engine.currentLevel + 1];
        int w = 0;
        int h = rows.length - 1;
        for (int r = 1; r <= h; r++) w = Math.max(w, rows[r].length());
        cells = new byte[w * h];
        targets = new boolean[w * h];
        crates = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < rows[y + 1].length(); x++) {
                char c = rows[y + 1].charAt(x);
                int i = y * w + x;
                cells[i] = (byte) (c == '-' ? 0 : c == '#' ? 2 : c >= '2' && c <= '4' ? c - '0' + 1 : 1);
                targets[i] = c == '.' || c == '*' || c == '+';
                crates[i] = c == '$' || c == '*';
                if (c == '@' || c == '+') {
                    playerX = x;
                    playerY = y;
                }
            }
        }
        Engine.mapWidth = w;
        Engine.mapHeight = h;
        moves = 0;
        TileView.redraw();
    }

    /** Index of a map cell, or -1 off the map. */
    static int index(int x, int y) {
        return x < 0 || y < 0 || x >= Engine.mapWidth || y >= Engine.mapHeight ? -1 : y * Engine.mapWidth + x;
    }

    /**
     * Moves the player one cell: 4 +x, 5 +y, 6 -x, 7 -y. A crate ahead is pushed when the cell
     * beyond is free floor; walls, void and a blocked crate stop the move.
     */
    public static void select(int d) {
        if (Engine.stepWait > 0) return;
        int dx = d == 4 ? 1 : d == 6 ? -1 : 0;
        int dy = d == 5 ? 1 : d == 7 ? -1 : 0;
        int i = index(playerX + dx, playerY + dy);
        if (i < 0 || cells[i] != 1) return;
        if (crates[i]) {
            int j = index(playerX + 2 * dx, playerY + 2 * dy);
            if (j < 0 || cells[j] != 1 || crates[j]) return;
            crates[i] = false;
            crates[j] = true;
        }
        int x = playerX;
        int y = playerY;
        playerX += dx;
        playerY += dy;
        moves++;
        Engine.stepWait = 5;
        // The region for direction d is laid out around the cell the player leaves.
        TileView.drawRegion(x, y, d - 4);
        for (int k = 0; k < crates.length; k++) {
            if (crates[k] && !targets[k]) return;
        }
        Engine.levelSolved();
    }
}
