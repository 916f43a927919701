/*
 * Keeps an isometric map view in a 216 by 174 off-screen image and updates it piece by piece.
 * Callers set the center cell with setOrigin or move it by pixels through scroll, moveDirection
 * and moveDirectionSmooth. Scroll shifts the buffer with copyArea and asks drawStrip to repaint
 * only the row or column of cells it uncovers, while large jumps and origin changes fall back to
 * redraw. All tile painting goes through drawTiles, which hands each cell to Engine in two passes,
 * and paintBuffer then copies the buffer to the screen. State is static and shared: origin, pixel
 * offset, step size and scan order persist between calls, and init must run before any drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileView {

    // Viewport size in cells and world coordinates of the center of the viewport
    public static int cellSize, originX, originY;
    // Offset of the center of the viewport from the basic isometric picture.
    public static int offsetX, offsetY;
    /**
     * Pixels moved per moveDirection call; stays 3 until setZoom picks 12, 8 or 6.
     */
    private static int stepSize = 3;
    /**
     * init creates slot 0 and release clears both slots; bufferIndex picks the slot every draw and
     * paint uses, and init and reset set it to 0.
     */
    private static Image[] bufferImages = new Image[2];
    private static Graphics[] bufferGraphics = new Graphics[2];
    private static byte bufferIndex;
    /**
     * Scratch point reused by isVisible so a visibility check allocates nothing; calls sharing it
     * must not overlap.
     */
    private static int[] tmpPoint = new int[2];
    /**
     * Scan order read by drawTiles; only drawRegion sets it, so redraw and drawStrip use whatever
     * the last drawRegion left, false at class load.
     */
    private static boolean reversed;

    private TileView() {
    }

    public static void init() {
        originX = 0;
        originY = 0;
        offsetX = 0;
        offsetY = 0;
        // 40 px wider than the 176 px width paintBuffer centers it on, which is 9 whole cell
        // widths of 24 px, exactly the width redraw fills.
        bufferImages[0] = Image.createImage(176+40, 172+2);
        bufferGraphics[0] = bufferImages[0].getGraphics();
        bufferIndex = 0;
        cellSize = 23;
    }

    /**
     * After this the buffers are gone, so init must run again before any redraw, scroll or
     * paintBuffer.
     */
    public static void release() {
        for (int i = 0; i < 2; i++) {
            bufferImages[i] = null;
            bufferGraphics[i] = null;
        }
    }

    public static void reset() {
        bufferIndex = 0;
        redraw();
    }

    /**
     * Works in place, taking the cell relative to the origin shifted by cellSize/2: with cellSize
     * 23, zero offsets and z 0 the origin cell becomes 11,11 and lands at x 108, y 22*6-48 = 84.
     * Each step in map x moves 12 px right and 6 down, each step in map y 12 px left and 6 down,
     * and z lifts the point.
     */
    public static void toScreen(int[] point, int z) {
        point[0] -= originX;
        point[0] += cellSize / 2;
        point[1] -= originY;
        point[1] += cellSize / 2;
        int x = (point[0] - point[1]) * 24 / 2 + 108 + offsetX;
        int y = (point[0] + point[1]) * 12 / 2 - 54 + 6 - z + offsetY;
        point[0] = x;
        point[1] = y;
    }

    /**
     * Inverts toScreen in hundredths to keep precision through the divide by 12, adding half a
     * cell when cellSize is odd; pixel 108,84 with origin 0,0, zero offsets and z 0 gives
     * (5400+8400)/12-1150+50 = 50 and (8400-5400)/12-1150+900+50 = 50, both 0 after /100, so it
     * returns the origin cell.
     */
    public static void toWorld(int[] point, int z) {
        int delta = 0;
        if ((cellSize & 1) > 0)
            delta = 50;
        int x = (point[0] - offsetX) * 100 / 2;
        int y = (point[1] - offsetY) * 100;
        int worldX = originX * 100 + ((x + (y + z * 100)) / 12 - cellSize * 100 / 2 + delta);
        int worldY = originY * 100 + ((-x + (y + z * 100)) / 12 - cellSize * 100 / 2 + 450 * 2 + delta);
        point[0] = worldX / 100;
        point[1] = worldY / 100;
    }

    public static boolean isVisible(int x, int y) {
        tmpPoint[0] = x;
        tmpPoint[1] = y;
        toScreen(tmpPoint, 0);
        // The cell counts as visible when its height-0 point from toScreen lies within x 24..192
        // and y 12..174, ends included.
        return (tmpPoint[0] >= 2 * 12) & (tmpPoint[0] <= 192) & (tmpPoint[1] >= 12) & (tmpPoint[1] <= 12 + (144 + 18));
    }

    /**
     * Paints current frame to the specified graphics object.
     */
    public static synchronized void paintBuffer(Graphics g) {
        // (176-216)/2 = -20 shows the middle 176 columns of the wider buffer, and -9 lifts it; the
        // class lock keeps this from running during a moveDirection call.
        g.drawImage(bufferImages[bufferIndex], (176 - (176+40)) / 2, -9, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets the world coordinates of the viewport center.
     */
    public static void setOrigin(int x, int y) {
        // An unchanged origin returns without clearing the pixel offset or redrawing.
        if ((originX != x) | (originY != y)) {
            originX = x;
            originY = y;
            offsetX = 0;
            offsetY = 0;
            redraw();
        }
    }

    /**
     * Values other than 0, 1 and 2 leave both the step and Engine.scrollStep unchanged.
     */
    public static void setZoom(int value) {
        switch (value) {
            case 0:
                stepSize = 24 / 2;
                Engine.scrollStep = 24 / 2;
                break;
            case 1:
                stepSize = 16 / 2;
                Engine.scrollStep = 16 / 2;
                break;
            case 2:
                stepSize = 12 / 2;
                Engine.scrollStep = 12 / 2;
                break;
        }
    }

    /**
     * Moves viewpoint one step in the specified direction.
     */
    public static synchronized void moveDirection(int direction) {
        // Codes 4 and 6 move vertically, 5 and 7 horizontally; any other code returns before
        // scroll, so needsRepaint is left alone.
        int dx = 0;
        int dy = 0;
        switch (direction) {
            case 4:
                dy = -stepSize;
                break;
            case 5:
                dx = stepSize;
                break;
            case 6:
                dy = stepSize;
                break;
            case 7:
                dx = -stepSize;
                break;
            default:
                return;
        }
        scroll(dx, dy);
    }

    /**
     * Moves viewpoint one step smoothly in the specified direction.
     */
    public static synchronized void moveDirectionSmooth(int direction) {
        // Each direction becomes two axis-aligned scroll calls summing to a 2:1 diagonal, e.g.
        // with stepSize 12 direction 5 scrolls (12,0) then (0,-6); each half passes scroll's edge
        // checks on its own, so one can be refused while the other moves.
        int dx;
        int dy;
        switch (direction) {
            default:
                return;
            case 4:
                scroll(0, -stepSize / 2);
                dx = -stepSize;
                dy = 0;
                break;
            case 5:
                scroll(stepSize, 0);
                dx = 0;
                dy = -stepSize / 2;
                break;
            case 6:
                scroll(0, stepSize / 2);
                dx = stepSize;
                dy = 0;
                break;
            case 7:
                scroll(-stepSize, 0);
                dx = 0;
                dy = stepSize / 2;
                break;
        }
        scroll(dx, dy);
    }

    /**
     * Moves view window dx,dy pixels relative to current viewpoint. Uses copyArea to shift image in the buffer.
     */
    public static void scroll(int dx, int dy) {
        // Set even when the move is refused below.
        GameCanvas.needsRepaint = true;
        // Viewport exceeds the global boundaries. If we want to move in the wrong direction, you get here and scroll ignored.
        if (((dy == 0) & (dx == 0))) {
            return;
        }
        if (((dy == 0) & (dx < 0)) & ((originX == (Engine.mapWidth - 1)) | (originY == 0))) {
            return;
        }
        if (((dy == 0) & (dx > 0)) & ((originX == 0) | (originY == (Engine.mapHeight - 1)))) {
            return;
        }
        if (((dy > 0) & (dx == 0)) & ((originX == 0) | (originY == 0))) {
            return;
        }
        if (((dy < 0) & (dx == 0)) & ((originX == (Engine.mapWidth - 1)) | (originY == (Engine.mapHeight - 1)))) {
            return;
        }
        if (((dy > 0) & (dx > 0)) & (originX == 0)) {
            return;
        }
        if (((dy > 0) & (dx < 0)) & (originY == 0)) {
            return;
        }
        if (((dy < 0) & (dx > 0)) & (originY == (Engine.mapHeight - 1))) {
            return;
        }
        if (((dy < 0) & (dx < 0)) & (originX == (Engine.mapWidth - 1))) {
            return;
        }
        // Viewpoint moves in at least one direction, more than a fixed border cell. we calculate a new origin and draw the area from scratch.
        if (((Engine.abs(dx) > 24) | (Engine.abs(dy) > 12))) {
            // Matches the per-cell updates further down: dx 0 and dy -36 give 36/12 = 3 for both,
            // the same as three offsetY <= -12 steps each adding 1 to originX and originY.
            int movedXCells = (-dy - (dx / 2)) / 12;
            int movedYCells = (-dy + (dx / 2)) / 12;
            originX += movedXCells;
            originY += movedYCells;
            offsetX = 0;
            offsetY = 0;
            redraw();
            return;
        }
        // Clamp the step to the next cell border; the excess is shifted after the origin update.
        int excessX = 0;
        int excessY = 0;
        // Example: offsetX 20 and dx 12 sum to 32, so excessX = 8 and dx = 4; the buffer shifts 4
        // px, offsetX reaches 24 and the origin steps, then the other 8 px are shifted and become
        // the new offsetX.
        if ((dx + offsetX) > 24) {
            excessX = dx - 24 + offsetX;
            dx = 24 - offsetX;
        } else if ((dx + offsetX) < -24) {
            excessX = dx + 24 + offsetX;
            dx = -24 - offsetX;
        }
        if ((dy + offsetY) > 12) {
            excessY = dy - 12 + offsetY;
            dy = 12 - offsetY;
        } else if ((dy + offsetY) < -12) {
            excessY = dy + 12 + offsetY;
            dy = -12 - offsetY;
        }
        // Shifts the whole buffer by dx,dy, and drawStrip below repaints the strip this uncovers.
        // The anchor is spelled out as TOP | LEFT, since the emulator's copyArea refuses 0.
        bufferGraphics[bufferIndex].copyArea(0, 0, 216, 174, dx, dy, Graphics.TOP | Graphics.LEFT);
        // The clamp keeps offsetX within -24..24 and offsetY within -12..12 here.
        offsetX += dx;
        offsetY += dy;
        // Check for origin movement
        if (offsetX >= 24) {
            originX--;
            originY++;
            offsetX = 0;
            drawStrip(2);
        } else if (offsetX <= -24) {
            originX++;
            originY--;
            offsetX = 0;
            drawStrip(8);
        } else if ((((offsetX == 0) | (((offsetX - dx) < 0) & (offsetX > 0))) & (dx > 0))) {
            drawStrip(2);
        } else if ((((offsetX == 0) | (((offsetX - dx) > 0) & (offsetX < 0))) & (dx < 0))) {
            drawStrip(8);
        }
        // Same rule on the vertical axis with 12 px, where a step moves both origin coordinates
        // together.
        if (offsetY >= 12) {
            originX--;
            originY--;
            offsetY = 0;
            drawStrip(0);
        } else if (offsetY <= -12) {
            originX++;
            originY++;
            offsetY = 0;
            drawStrip(4);
        } else if ((((offsetY == 0) | (((offsetY - dy) < 0) & (offsetY > 0))) & (dy > 0))) {
            drawStrip(0);
        } else if ((((offsetY == 0) | (((offsetY - dy) > 0) & (offsetY < 0))) & (dy < 0))) {
            drawStrip(4);
        }
        // Runs after the origin update so the offset restarts from the leftover pixels.
        if (((excessX != 0) | (excessY != 0))) {
            bufferGraphics[bufferIndex].copyArea(0, 0, 216, 174, excessX, excessY, Graphics.TOP | Graphics.LEFT);
        }
        if (excessX != 0) {
            offsetX = excessX;
        }
        if (excessY != 0) {
            offsetY = excessY;
        }
    }

    /**
     * Maps a scroll direction to the viewport-relative cell rectangle uncovered at that edge,
     * given as x, y, width and height in cells; codes other than 0, 2, 4 and 8 draw nothing.
     */
    private static void drawStrip(int direction) {
        int vx = 0;
        int vy = 0;
        int vw = 0;
        int vh = 0;
        switch (direction) {
            case 8:
                vx = 8;
                vy = 1;
                vw = 1;
                vh = 15;
                break;
            case 2:
                vx = 0;
                vy = 9;
                vw = 1;
                vh = 16;
                break;
            case 4:
                vx = 13;
                vy = 22;
                vw = 10;
                vh = 1;
                break;
            case 0:
                vx = 0;
                vy = 9;
                vw = 10;
                vh = 1;
                break;
            default:
                return;
        }
        drawTiles(vx, vy, vw, vh);
    }

    /**
     * Redraws central part of the viewport and border.
     */
    public static void redraw() {
        GameCanvas.needsRepaint = true;
        // Viewport cell 0,9 spanning 9 by 14 cells: with zero offsets drawTiles starts this at
        // pixel 0,0 and covers 216 by 168 px, scanning 14+9+2 = 25 rows and columns.
        drawTiles(0, 0 + 9, 0 + 9, 1 + 7 + 6);
    }

    /**
     * Redraws specified cell in the viewport.
     */
    public static void drawRegion(int x, int y, int rendererId) {
        // Each renderer id picks a cell box around the map cell and a scan order; an unlisted id
        // leaves the box 0 by 0 and so an empty clip, and id -1 keeps the previous order.
        int dx = 0;
        int dy = 0;
        int w = 0;
        int h = 0;
        GameCanvas.needsRepaint = true;
        switch (rendererId) {
            case 0:
                dx = 3;
                dy = 2;
                w = 2;
                h = 4;
                reversed = true;
                break;
            case 1:
                dx = 4;
                dy = 1;
                w = 2;
                h = 4;
                reversed = false;
                break;
            case 2:
                dx = 4;
                dy = 1;
                w = 2;
                h = 4;
                reversed = true;
                break;
            case 3:
                dx = 3;
                dy = 2;
                w = 2;
                h = 4;
                reversed = false;
                break;
            case 20:
                dx = 4;
                dy = 2;
                w = 2;
                h = 5;
                reversed = false;
                break;
            case -1:
                dx = 3;
                dy = 2;
                w = 1;
                h = 4;
                break;
        }
        // Converts the map cell to viewport-relative cells, undoing the shift drawTiles adds back;
        // a cell equal to the origin with id 1 and cellSize 23 gives x 11-4 = 7, y 11-1 = 10.
        drawTiles(x - originX + cellSize / 2 - dx, y - originY + cellSize / 2 - dy, w, h);
    }

    public static void drawTiles(int x, int y, int xLength, int yLength) {
        // Get screen position of the desired starting tile.
        int topTileX = (x - y) * 24 / 2 + 108 + offsetX;
        int topTileY = (x + y) * 12 / 2 - 54 + offsetY;
        x += originX - cellSize / 2;
        y += originY - cellSize / 2;
        int width = xLength * 24;
        int height = yLength * 12;
        // Save graphics clip parameters and set up such that it cuts all tiles out of viewport rect.
        int startMapY = y - xLength;
        int startX = topTileX + (xLength * 24 / 2);
        int startY = topTileY - xLength * 12 / 2;
        int scanSize = yLength + xLength + 1 + 1;
        int oldClipX = bufferGraphics[bufferIndex].getClipX();
        int oldClipY = bufferGraphics[bufferIndex].getClipY();
        int oldClipHeight = bufferGraphics[bufferIndex].getClipHeight();
        int oldClipWidth = bufferGraphics[bufferIndex].getClipWidth();
        // setClip replaces the current clip, so the old one is saved above and restored at the
        // end; the black fill clears stale pixels first.
        bufferGraphics[bufferIndex].setClip(topTileX, topTileY, width, height);
        bufferGraphics[bufferIndex].setColor(0x000000);
        bufferGraphics[bufferIndex].fillRect(topTileX, topTileY, width, height);
        int tileY = 0, tileX = 0, row = 0, col = 0;
        // The first pass draws layer 0 and floor detail for every tile and the second the upper
        // layers, objects and actors, so no floor drawn later covers something standing on a
        // neighbouring tile.
        for (row = 0; row < scanSize; row++) {
            tileY = startY + 6 * row;
            // Unreversed, row steps advance map x and column steps map y; reversed swaps the two
            // axes, and the screen steps follow toScreen's 12 px across and 6 px down per cell.
            tileX = reversed ? startX - 12 * (row ) : startX + 12 * (row );
            for (col = 0; col < scanSize; col++) {
            if (   (tileX >= topTileX   & tileY >= topTileY - 6   & tileX <= ( topTileX + width )   & tileY < ( topTileY + height + 24 ) )   ) {
            if(reversed) drawTile(bufferGraphics[bufferIndex], tileX, tileY, x + col, startMapY + row);
            else drawTile(bufferGraphics[bufferIndex], tileX, tileY, x + row, startMapY + col);
            }
            tileX = reversed ? tileX + 12 : tileX - 12;
            tileY += 6;
            }
        }
        for (row = 0; row < scanSize; row++) {
            tileY = startY + 6 * row;
            tileX = reversed ? startX - 12 * (row ) : startX + 12 * (row );
            for (col = 0; col < scanSize; col++) {
            if (   (tileX >= topTileX   & tileY >= topTileY - 6   & tileX <= ( topTileX + width )   & tileY < ( topTileY + height + 24 ) )   ) {
            if(reversed) drawTileOverlay(bufferGraphics[bufferIndex], tileX, tileY, x + col, startMapY + row);
            else drawTileOverlay(bufferGraphics[bufferIndex], tileX, tileY, x + row, startMapY + col);
            }
            tileX = reversed ? tileX + 12 : tileX - 12;
            tileY += 6;
            }
        }
        bufferGraphics[bufferIndex].setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static void drawTile(Graphics g, int x, int y, int mapx, int mapy) {
        // Moves the anchor from drawTiles 12 px left and 20 px up to the point each Engine draw
        // call receives.
        final int screenX = x - 12;
        final int screenY = y - 20;
        Engine.drawLayer(g, mapx, mapy, screenX, screenY, 0);
        Engine.drawFloorDetail(g, mapx, mapy, screenX, screenY);
    }

    private static void drawTileOverlay(Graphics g, int x, int y, int mapx, int mapy) {
        final int screenX = x - 12;
        final int screenY = y - 20;
        Engine.drawLayer(g, mapx, mapy, screenX, screenY, 1);
        Engine.drawLayer(g, mapx, mapy, screenX, screenY, 2);
        Engine.drawLayer(g, mapx, mapy, screenX, screenY, 3);
        Engine.drawLayer(g, mapx, mapy, screenX, screenY, 4);
        Engine.drawCellObjects(g, mapx, mapy, screenX, screenY);
        Engine.drawCellActors(g, mapx, mapy, screenX, screenY);
        Engine.drawCellOverlay(g, mapx, mapy, screenX, screenY);
    }
}
