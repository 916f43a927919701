import javax.microedition.lcdui.Graphics;

/**
 * Level picker panel: a 3x3 keypad of level digits plus 0, with a small
 * screen above it that scrolls bitmap digits between levels.
 */
public final class PuzzleBoard {
    public static boolean transitionActive;
    private static int cellW, cellH;
    private static TileRenderer sprite;
    private static int scrollDigit, scrollRowOffset;
    private static int targetDigit;
    private static int scrollPosition;
    private static int scrollDirection;
    private static boolean scrolling;
    /** Bitmap rows of the digit glyphs, one short per row. */
    public static short[] glyphs;

    private static int blinkTimer;
    private static int scrollTick;
    private static int selectedIdx;
    private static int curtainWidth;
    private static int progress;
    private static int outerW, outerH;
    private static int panelW, panelH;
    private static int keyW, keyH;
    private static int top_cell_x, top_cell_y;
    private static int panel_outer_x, panel_outer_y;
    private static StringBuffer keyText = new StringBuffer();

    /**
     * Must run before any drawing here, since sprite and all sizes are set only in this method.
     * Frame 5 gives the digit cell size, frame 0 the key size and frame 7 the margin.
     */
    public static void computeLayout() {
        sprite = Assets.sprites[10];
        cellW = sprite.getFrameWidth(5);
        cellH = sprite.getFrameHeight(5);

        keyW = sprite.getFrameWidth(0);
        keyH = sprite.getFrameHeight(0);

        // The screen is 12 cells wide and 9 tall. Example: 2x2 px cells give a 24x18 px screen.
        panelH = cellH * 9;
        panelW = cellW * 12;
        outerW = 3*keyW + 3*sprite.getFrameWidth(7);
        outerH = 4*keyH + 3*sprite.getFrameHeight(7) + sprite.getFrameHeight(7)/2 + panelH;
        top_cell_x = sprite.getFrameWidth(7) + sprite.getFrameWidth(7)/2;
        top_cell_y = panelH + 2*sprite.getFrameHeight(7);
        panel_outer_x = (outerW - panelW) / 2;
        panel_outer_y = sprite.getFrameHeight(7) + sprite.getFrameHeight(7)/2;
    }

    /** Draws one pixel of a glyph as a lit or unlit cell. */
    private final static void drawCell(Graphics g, int dx, int dy, boolean on) {
        int tile = on ? 5 : 6;
        sprite.drawFrame(g, tile, dx, dy);
    }

    /** Draws 7 glyph rows starting at row {@code offset}, 5 pixels per row. */
    private final static void drawGlyph(Graphics g, int x, int y, int offset) {
        int rowY = y;
        int glyphRow = offset;
        int row = 0;
        // Exactly 7 rows are drawn per glyph.
        while (row++ < 7) {
            int colX = x;
            // Offsets past the end of glyphs draw a blank row.
            short bits = glyphRow >= 0 && glyphRow >= glyphs.length ? 0 : glyphs[glyphRow];
            // Masks 8, 16, 32, 64 and 128 give five columns, bit 3 leftmost; bits 0 to 2 are never
            // drawn.
            for (short mask = 8; mask != 256; mask <<= 1) {
                drawCell(g, colX, rowY, (bits & mask) != 0);
                colX += cellW;
            }
            rowY += cellH;
            glyphRow++;
        }
    }

    /** Draws the arrow glyph for the current scroll direction. */
    private final static void drawArrow(Graphics g, int x, int y) {
        int xs = 0;
        if (scrollDirection > 0) {
            // xs is scrollRowOffset when it is 0 or 1, otherwise 0, so the glyph start moves by at
            // most one row.
            if (scrollRowOffset < 2) xs = scrollRowOffset;
            drawGlyph(g, x, y, 80 - xs);
        } else if (scrollDirection < 0) {
            if (scrollRowOffset < 2) xs = scrollRowOffset;
            drawGlyph(g, x, y, 88 + xs);
        } else {
            drawGlyph(g, x, y, 80 + 16);
        }
    }

    /** Draws the scrolling digit. */
    private final static void drawScrollDigit(Graphics g, int x, int y) {
        // Each digit occupies 8 glyph rows starting at 8 times its value, so part-way through a
        // scroll the 7 rows drawn span two digits.
        drawGlyph(g, x, y, scrollPosition);
    }

    private static synchronized void drawScreen(Graphics g, int x, int y) {
        drawArrow(g, x, y);
        drawScrollDigit(g, x + 5 * cellW, y);
    }

    private static final synchronized void startScroll(int start, int target) {
        // Direction is +1 when the target is above the start, otherwise -1; run is called at once
        // so the row and offset match the new position.
        scrollPosition = 8 * start;
        targetDigit = target;
        scrollDirection = target > start ? 1 : -1;
        scrolling = true;
        updateScroll();
        blinkTimer = 20;
        scrollTick = 4;
    }

    /** Scrolls the screen from the current level to the selected one. */
    public static void syncSelection() {
        // The screen shows currentLevel + 1; no scroll starts when that already equals the
        // selection.
        if (Engine.currentLevel + 1 != selectedIdx) startScroll(Engine.currentLevel + 1, selectedIdx);
    }

    /** Selects level digit {@code val} if that level is unlocked. */
    public static final synchronized void selectIndex(int val) {
        // Locked levels are ignored, which is what the move methods rely on when they land on a
        // locked digit.
        if (!Engine.isLevelUnlocked(val)) return;
        scrollPosition = 8 * (Engine.currentLevel+1);
        targetDigit = Engine.currentLevel+1;
        scrollDirection = 0;
        // With scrolling false, isSettled stays false and advanceScroll does not move the
        // screen.
        scrolling = false;
        updateScroll();
        blinkTimer = 20;
        selectedIdx = val;
    }

    public static final int getSelected() { return selectedIdx; }

    public static void selectPrevious() {
        int v = selectedIdx;
        // With 5 selected and unlocked, the loop stops at v = 4 and selectIndex(4) applies its own
        // unlock check. From 0 nothing happens.
        while (v >= 1) { if (Engine.isLevelUnlocked(v--)) break; }
        if (v >= 1) selectIndex(v);
    }

    public static void selectNext() {
        int v = selectedIdx;
        // With 5 selected and unlocked, v ends at 6. From 9, v becomes 10 and nothing is selected,
        // so 0 is never reached this way.
        while (v <= 9 && !Engine.isLevelUnlocked(v++)) { }
        if (v <= 9) selectIndex(v);
    }

    public static void moveUp() {
        int v = selectedIdx;
        if (v != 0) {
            // Keys form rows 1-3, 4-6 and 7-9, with 0 under 8. Stepping by 3 skips locked keys and
            // stops at the top row.
            do { v = v - 3; } while (v >= 1 && !Engine.isLevelUnlocked(v));
            if (v < 1) return;
        } else v = 8;          // from 0 up to the middle of the bottom row
        selectIndex(v);
    }

    public static void moveDown() {
        int v = selectedIdx;
        if (v == 0) return;     // 0 is the bottom key
        if (v != 8) {
            do { v = v + 3; } while (v <= 9 && !Engine.isLevelUnlocked(v));
            if (v > 9) return;
        } else v = 0;           // from 8 down to 0
        selectIndex(v);
    }

    /** True once a scroll has reached its target digit. */
    public static final boolean isSettled() {
        // Settled only while scrolling, and only at the target digit with a zero row offset.
        return scrolling ? (scrollDigit == targetDigit & scrollRowOffset == 0) : false;
    }

    /** Per-frame scroll advance, every fourth tick. */
    public static final synchronized void advanceScroll() {
        // Movement happens when scrollTick is 4, once every four calls, 2 rows at a time, so one
        // digit of 8 rows takes 16 calls.
        if (!isSettled() & scrolling & scrollTick == 4) {
            scrollPosition += 2*scrollDirection;
        }
        updateScroll();
    }

    /** Updates the scroll row/offset and ticks the blink and step counters. */
    private static final synchronized void updateScroll() {
        // Example: scrollPosition 18 gives digit 2 at row offset 2.
        scrollDigit = scrollPosition / 8;
        scrollRowOffset = scrollPosition % 8;
        blinkTimer--;
        // Once set to 20 the timer cycles 20 down to 1; the selected key is lit for the upper half
        // of the cycle.
        if (blinkTimer == 0) {
            blinkTimer = 20;
        }
        scrollTick--;
        // scrollTick cycles 3, 2, 1, 4 after each call, which gates advanceScroll.
        if (scrollTick == 0) {
            scrollTick = 4;
        }
    }

    public static void paintBoard(Graphics g) {
        // Keeps the flag set so the board redraws every frame for the blink and scroll.
        GameCanvas.needsRepaint = true;

        // Centres the panel on the 176x182 canvas, then moves it 10 px down. Example: outerW 150
        // gives ox 13.
        int ox = (176 - outerW) / 2;
        int oy = (182 - outerH) / 2 + 10;

        // Background with a bevelled border.
        g.setColor(0x90A6BB); g.fillRect(ox, oy, outerW, outerH);
        g.setColor(0xCBCBCB);
        g.drawLine(ox+1, oy, ox+outerW-2, oy);
        g.drawLine(ox, oy+1, ox, oy+outerH-2);
        g.setColor(0x3C3C3C);
        g.drawLine(ox+1, oy+outerH-1, ox+outerW-2, oy+outerH-1);
        g.drawLine(ox+outerW-1, oy+1, ox+outerW-1, oy+outerH-2);

        // Corner pieces.
        sprite.drawFrame(g,7,ox+2,oy+2);
        sprite.drawFrame(g,8,ox+outerW - sprite.getFrameWidth(8)-2,oy+2);
        sprite.drawFrame(g,8,ox+2,oy+outerH - sprite.getFrameHeight(7)-2);
        sprite.drawFrame(g,7,ox+outerW - sprite.getFrameWidth(8)-2,oy+outerH - sprite.getFrameHeight(7)-2);

        // Keys 1..9; the selected one blinks, locked ones are dimmed.
        for (int row=0,cy=oy+top_cell_y; row<3; row++,cy+=keyH) {
            for (int col=0,cx=ox+top_cell_x; col<3; col++,cx+=keyW) {
                int idx = row*3+col+1;
                if (idx == selectedIdx) {
                    if (blinkTimer > 10) sprite.drawFrame(g,1,cx,cy);
                    else sprite.drawFrame(g,3,cx,cy);
                } else if (Engine.isLevelUnlocked(idx)) {
                    sprite.drawFrame(g,3,cx,cy);
                } else {
                    sprite.drawFrame(g,0,cx,cy);
                }
                TileRenderer.setNumberText(idx, keyText);
                Assets.fonts[0].drawString(g,cx+7,cy+5,keyText);
            }
        }

        // Key 0 below the middle column.
        int dig0x = ox + top_cell_x + keyW;
        int dig0y = oy + top_cell_y + keyH*3;
        if (selectedIdx == 0) {
            if (blinkTimer > 10) sprite.drawFrame(g,1,dig0x,dig0y);
            else sprite.drawFrame(g,3,dig0x,dig0y);
        } else if (Engine.isLevelUnlocked(0)) {
            sprite.drawFrame(g,3,dig0x,dig0y);
        } else {
            sprite.drawFrame(g,0,dig0x,dig0y);
        }
        Assets.fonts[0].drawString(g,dig0x+7,dig0y+5,"0");

        // Side keys next to 0.
        sprite.drawFrame(g, 2, ox + top_cell_x, oy + top_cell_y + 3 * keyH);
        sprite.drawFrame(g, 4, ox + top_cell_x + keyW * 2, oy + top_cell_y + 3 * keyH);

        // Black digit screen with a sunken border.
        g.setColor(0x000000); g.fillRect(ox+panel_outer_x, oy+panel_outer_y, panelW, panelH);
        g.setColor(0x3C3C3C);
        g.drawLine(ox+panel_outer_x,           oy+panel_outer_y-1,  ox+panel_outer_x+panelW-1, oy+panel_outer_y-1);
        g.drawLine(ox+panel_outer_x-1,         oy+panel_outer_y,    ox+panel_outer_x-1,        oy+panel_outer_y+panelH-1);
        g.setColor(0xCBCBCB);
        g.drawLine(ox+panel_outer_x,           oy+panel_outer_y+panelH,    ox+panel_outer_x+panelW-1, oy+panel_outer_y+panelH);
        g.drawLine(ox+panel_outer_x+panelW,    oy+panel_outer_y,    ox+panel_outer_x+panelW,   oy+panel_outer_y+panelH-1);

        // Glyphs start one cell in from the screen's top-left corner.
        drawScreen(g, ox+panel_outer_x+cellW, oy+panel_outer_y+cellH);
    }

    /** Starts the curtain transition fully closed. */
    public static void startSlide() {
        transitionActive = true;
        // 88 is half the 176 px width, so the two halves meet in the middle.
        curtainWidth = 88;
    }

    /** Sets the progress percentage shown while the curtain is closed. */
    public static void setProgress(int p) { progress = p; }

    /**
     * Draws the two curtain halves; while fully closed it shows a progress
     * bar with a caption. The curtain opens 5 px per frame except in state 14.
     */
    public static void paintSlide(Graphics g) {
        if (!transitionActive) return;
        // Stepping 5 from 88 reaches -2 after 18 steps; that frame is still drawn and is the last.
        if (curtainWidth <= 0) transitionActive = false;
        GameCanvas.needsRepaint = true;

        g.setColor(0xA1835E);
        g.fillRect(0, 0, curtainWidth, 182);
        g.fillRect(176 - curtainWidth, 0, curtainWidth, 182);

        // Edge lines.
        g.setColor(0xB7B7A7); g.fillRect(curtainWidth-1, 0, 1, 182);
        g.fillRect(176 - curtainWidth, 0, 1, 182);
        g.setColor(0); g.fillRect(curtainWidth-5, 0, 4, 182);
        g.fillRect(176 - curtainWidth+1, 0, 4, 182);
        g.setColor(0xD0D0D0); g.fillRect(curtainWidth-7, 0, 2, 182);
        g.fillRect(176 - curtainWidth+5, 0, 2, 182);

        // Progress bar + text caption while fully closed.
        if (curtainWidth == 88) {
            int th = Assets.fonts[1].getHeight();
            int by = 162;
            g.setColor(0xCAB293); g.fillRect(10, by, 156, th + 2);
            // Example: 0% gives colour index -20, 50% gives 40, 100% gives 100.
            g.setColor(TileRenderer.getColor(progress*120/100 - 20));
            // Example: 50% fills 78 of the 156 px bar.
            g.fillRect(10, by, progress * 156 / 100, th + 2);
            g.setColor(0xFFFFFF); g.drawRect(10, by, 156, th + 2);
            Assets.fonts[1].drawString(g, 88 - Assets.fonts[1].stringWidth(TileRenderer.getText("g14")) / 2, by + 1, TileRenderer.getText("g14"));
        }
        // State 14 holds the curtain closed.
        if (Engine.state != 14) curtainWidth -= 5;
    }
}
