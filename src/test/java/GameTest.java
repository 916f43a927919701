/*
 * Drives the game headlessly from JUnit. start() boots the MIDlet in MicroEmulator and waits for
 * the game canvas. It records what happens while the menu curtain opens, then stops the game loop
 * and joins its thread, so only frame() advances the game after that. frame() calls the private
 * handleState reflectively, then Engine.update, then paints into the shared offscreen image that
 * colorAt reads. Tests share static state and run in name order, so a_ runs first, while start()'s
 * values are still fresh, and the z test runs last, since it replaces canvas and ends a new loop.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The game in headless MicroEmulator. After the start, the game loop is stopped and each frame
 * is run here as the loop runs it (key dispatch, engine update, paint), so a key press acts once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Raw device key codes handed straight to keyPressed, unlike the arrow codes, which arrow()
     * asks the canvas for.
     */
    static final int FIRE = -5, LEFT_SOFT = -21, RIGHT_SOFT = -22;
    static GameCanvas canvas;
    static Method handleState;
    static Image screen;
    /**
     * Set once by start() while the real loop is still running and read only by the a_ test.
     */
    static boolean sawSplash, curtainAtMenu;
    /**
     * rowWhileCurtain keeps the highest TileRenderer.option seen while the curtain is active, so
     * one stray change at any moment makes it non-zero.
     */
    static int stateAtMenu, rowWhileCurtain, rowAfterCurtain;
    /**
     * Filled from the emulator's message callback, which may run on another thread; Vector's
     * methods are synchronized.
     */
    static final Vector messages = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // The record store is kept in memory, so unlocked levels and names start fresh in each run
        // and leave nothing on disk.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        Object current;
        // Polls the displayed item until it is the game canvas, with no time limit; any splash
        // seen on the way sets sawSplash.
        while (!((current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()) instanceof GameCanvas)) {
            sawSplash |= current instanceof SplashCanvas;
            Thread.sleep(1);
        }
        canvas = (GameCanvas) current;
        // Frames paint here instead of to a device screen; 176 by 182 is the size every pixel
        // check assumes.
        screen = Image.createImage(176, 182);
        stateAtMenu = Engine.state;
        curtainAtMenu = PuzzleBoard.transitionActive;
        // Key 8 held while the curtain opens, on the running game loop.
        canvas.keyPressed(Canvas.KEY_NUM8);
        // The game loop is still running here, so the held key 8 is seen by the real loop while
        // the curtain is up.
        while (PuzzleBoard.transitionActive) {
            rowWhileCurtain = Math.max(rowWhileCurtain, TileRenderer.option);
            Thread.sleep(1);
        }
        // Waits up to about 5000 one-millisecond sleeps for the row to move once the curtain has
        // gone.
        for (int i = 0; i < 5000 && TileRenderer.option == 0; i++) Thread.sleep(1);
        rowAfterCurtain = TileRenderer.option;
        canvas.keyReleased(Canvas.KEY_NUM8);
        // From here no loop thread runs, so a key press takes effect only in the next frame()
        // call.
        GameCanvas.setRunning(false);
        GameCanvas.getGameThread().join();
        handleState = GameCanvas.class.getDeclaredMethod("handleState");
        handleState.setAccessible(true);
        // Collects the text of each message the emulator shows; the vendor-address test waits on
        // these.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
    }

    /**
     * Steps are in the loop's order: keys are dispatched, then the engine updates, then a paint.
     */
    static void frame() throws Exception {
        handleState.invoke(canvas);
        Engine.update();
        // The non-short-circuit & always calls isFastMode(), and the paint is skipped only when
        // both fast flags are set.
        if (!(TileRenderer.isFastMode() & Engine.fastMode)) canvas.paint(screen.getGraphics());
    }

    /**
     * The key is held for exactly one frame and released before the next, so the game acts on it
     * once.
     */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
    }

    /**
     * A count of zero presses nothing; mainMenuRowsAndSoftKeys relies on this for row 0.
     */
    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) press(key);
    }

    static int arrow(int action) {
        return canvas.getKeyCode(action);
    }

    /** Loads level d as the code entry and the picker do, and plays its glide out. */
    static void play(int d) throws Exception {
        // Lets any load already running finish first, so it cannot overwrite the level set below.
        loaded();
        // currentLevel is set to d - 1 before state 14, the way the picker leaves it: choosing 1
        // there gives currentLevel 0.
        Engine.currentLevel = d - 1;
        Engine.changeState(14);
        // The load runs off the frame loop, so this sleeps instead of stepping frames until state
        // 14 ends.
        loaded();
        while (Engine.state != 0) frame();
        // Five extra frames let the first in-game frames run before a test sends keys.
        for (int f = 0; f < 5; f++) frame();
    }

    /**
     * Returns at once if no load is running; otherwise it blocks, with no limit, until state 14
     * changes and reports the new state.
     */
    static int loaded() throws Exception {
        while (Engine.state == 14) Thread.sleep(1);
        return Engine.state;
    }

    /**
     * Clearing the curtain flag and the row lets a test use the menu at once from row 0, without
     * waiting for the curtain.
     */
    static void menu() throws Exception {
        Engine.changeState(6);
        PuzzleBoard.transitionActive = false;
        TileRenderer.option = 0;
    }

    /** The map's colour on screen at the cell's anchor, up by dy. */
    static int colorAt(int x, int y, int dy) throws Exception {
        TileView.paintBuffer(screen.getGraphics());
        int[] p = {x, y};
        TileView.toScreen(p, 0);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, p[0] - 20, p[1] - 9 - dy, 1, 1);
        // The mask drops the alpha byte, so results compare with plain 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Each digit's char value is used as a key code; MIDP's KEY_NUM codes equal the digit
     * characters, so '9' presses KEY_NUM9.
     */
    static void keys(String moves) throws Exception {
        for (int i = 0; i < moves.length(); i++) {
            press(moves.charAt(i));
            // Four more frames after each key let a move settle before the next key is sent.
            for (int f = 0; f < 4; f++) frame();
        }
    }

    @Test
    public void a_startShowsSplashThenMenuWithCurtainHoldingKeys() {
        assertTrue(sawSplash);
        assertEquals(6, stateAtMenu);
        assertTrue(curtainAtMenu);
        assertEquals(0, rowWhileCurtain);
        assertEquals(1, rowAfterCurtain);
    }

    @Test
    public void mainMenuRowsAndSoftKeys() throws Exception {
        // Row r is reached by r downs from row 0; a page of -1 means that row's target has no page
        // to check.
        int[] states = {0, 13, 18, 16, 16, 7};
        int[] pages = {-1, -1, 5, 6, 7, -1};
        for (int row = 0; row < 6; row++) {
            menu();
            press(arrow(Canvas.DOWN), row);
            press(FIRE);
            assertEquals(states[row], Engine.state);
            if (pages[row] >= 0) assertEquals(pages[row], InfoScreen.getPage());
        }
        menu();
        // From row 0, key 2 wraps round to row 5, the last of six rows, and key 8 wraps back to 0.
        press(Canvas.KEY_NUM2);
        assertEquals(5, TileRenderer.option);
        press(Canvas.KEY_NUM8);
        assertEquals(0, TileRenderer.option);
        press(RIGHT_SOFT);
        assertEquals(7, Engine.state);
        menu();
        press(LEFT_SOFT);
        assertEquals(0, Engine.state);
    }

    @Test
    public void exitQuestionOtherKeyGoesBack() throws Exception {
        menu();
        press(RIGHT_SOFT);
        press(Canvas.KEY_NUM1);
        assertEquals(6, Engine.state);
    }

    @Test
    public void loadingShowsProgressThenGlideEndsOnPlayer() throws Exception {
        Engine.currentLevel = 1;
        Engine.changeState(14);
        assertTrue(PuzzleBoard.transitionActive);
        while (Engine.state == 14) Thread.sleep(1);
        assertEquals(1, Engine.state);
        frame();
        int[] bar = new int[1];
        screen.getRGB(bar, 0, 1, 150, 165, 1, 1);
        // After the first frame of state 1 the pixel at (150, 165) is pure green, part of the
        // progress drawing.
        assertEquals(0x00FF00, bar[0] & 0xFFFFFF);
        assertEquals(1, Board.playerX);
        assertEquals(2, Board.playerY);
        while (Engine.state == 1) frame();
        // The glide ends with the view centred on the player and no offset left.
        assertEquals(Board.playerX, TileView.originX);
        assertEquals(Board.playerY, TileView.originY);
        assertEquals(0, TileView.offsetX);
        assertEquals(0, TileView.offsetY);
    }

    @Test
    public void glideSkipsOnceAllowedWithFastFrames() throws Exception {
        Engine.currentLevel = 0;
        Engine.changeState(14);
        while (Engine.state == 14) Thread.sleep(1);
        canvas.keyPressed(FIRE);
        int frames = 0;
        while (!Engine.skipRequested) {
            frame();
            frames++;
        }
        assertEquals(11, frames);
        frame();
        assertTrue(Engine.fastMode & TileRenderer.isFastMode());
        canvas.keyReleased(FIRE);
        while (Engine.state == 1) frame();
        // After a skipped glide, fast mode is off again and the curtain is running.
        assertTrue(PuzzleBoard.transitionActive);
        assertFalse(Engine.fastMode);
        assertEquals(Board.playerX, TileView.originX);
    }

    @Test
    public void movesPushAndBlockedMoves() throws Exception {
        // Level 3 begins with blue at cell (3, 3); the failed '7' and the later '1' add no moves.
        play(3);
        int blue = 0x3050E0;
                assertEquals(blue, colorAt(3, 3, 11));
        keys("7");
        assertEquals(0, Board.moves);
        keys("93");
        assertEquals(2, Board.moves);
        assertEquals(blue, colorAt(4, 2, 11));
        assertFalse(blue == colorAt(4, 3, 11));
        keys("1");
        assertEquals(4, Board.playerX);
        assertEquals(2, Board.moves);
        keys("317");
        // crates is indexed row by row, seven cells wide: cell (3, 3) is 3 * 7 + 3 = 24.
        assertTrue(Board.crates[3 * 7 + 3]);
        assertEquals(5, Board.moves);
        keys("7");
        assertEquals(3, Board.playerX);
        assertEquals(2, Board.playerY);
        assertEquals(5, Board.moves);
        assertEquals(0xE0A030, colorAt(3, 3, 9));
        // After star the move count is 0, the player's y is 3 and the crate is back at (3, 2)
        // instead of (3, 3).
        press(Canvas.KEY_STAR);
        assertEquals(0, Board.moves);
        assertEquals(3, Board.playerY);
        assertTrue(Board.crates[2 * 7 + 3]);
        assertFalse(Board.crates[3 * 7 + 3]);
    }

    @Test
    public void arrowsScrollAndKey5OrALongWalkRecentres() throws Exception {
        play(9);
        press(arrow(Canvas.UP), 7);
        // Seven up-arrow presses scroll the view away from where it followed the player.
        assertFalse(TileView.originX == Board.playerX && TileView.offsetY == 0);
        press(Canvas.KEY_NUM5);
        assertEquals(0, Engine.state);
        assertEquals(Board.playerX, TileView.originX);
        assertEquals(0, TileView.offsetY);
        press(arrow(Canvas.RIGHT), 11);
        // After "711" the view has not followed the player, but the next move recentres it on the
        // player.
        keys("711");
        assertFalse(TileView.originX == Board.playerX);
        keys("1");
        assertEquals(Board.playerX, TileView.originX);
        assertEquals(Board.playerY, TileView.originY);
    }

    @Test
    public void tapOnNeighbourMovesOnlyThere() throws Exception {
        play(3);
        int[] p = {4, 3};
        TileView.toScreen(p, 0);
        // The tap lands 20 left of and 18 above the anchor of (4, 3), which is next to the player,
        // and moves it there.
        canvas.pointerPressed(p[0] - 20, p[1] - 18);
        frame();
        assertEquals(4, Board.playerX);
        p = new int[] {2, 3};
        TileView.toScreen(p, 0);
        // (2, 3) is now two cells from the player, so this tap moves nothing and the count stays
        // 1.
        canvas.pointerPressed(p[0] - 20, p[1] - 18);
        frame();
        assertEquals(4, Board.playerX);
        assertEquals(1, Board.moves);
    }

    @Test
    public void solvedBoxUnlocksAndAdvancesAndLastLevelEnds() throws Exception {
        play(0);
        keys("9");
        // One '9' solves level 0, which gives state 17 and unlocks level 1.
        assertEquals(17, Engine.state);
        assertTrue(Engine.isLevelUnlocked(1));
        assertEquals(0x30C040, colorAt(3, 1, 12));
        press(Canvas.KEY_NUM9);
        // A key 9 right after solving is ignored; after ten frames the same key loads the next
        // level.
        assertEquals(17, Engine.state);
        for (int i = 0; i < 10; i++) frame();
        press(Canvas.KEY_NUM9);
        assertEquals(1, loaded());
        assertEquals(0, Engine.currentLevel);
        play(9);
        // These moves solve level 9; after the frames, FIRE gives state 5, and the right soft key
        // opens page 9 in state 10.
        keys("31393111997119977171337933931");
        for (int i = 0; i < 10; i++) frame();
        press(FIRE);
        assertEquals(5, Engine.state);
        press(RIGHT_SOFT);
        assertEquals(10, Engine.state);
        assertEquals(9, InfoScreen.getPage());
    }

    @Test
    public void ringMovesAroundCentreAndOpensCells() throws Exception {
        play(3);
        // Cell 0 is selected first; the steps below end on cell 4 and then cell 1.
        TileRenderer.gridSelect(0);
        press(FIRE);
        assertEquals(4, Engine.state);
        assertEquals(1, InfoScreen.getPage());
        assertTrue(InfoScreen.active);
        press(arrow(Canvas.DOWN));
        assertEquals(4, TileRenderer.gridCell);
        press(arrow(Canvas.RIGHT));
        press(arrow(Canvas.UP));
        press(arrow(Canvas.UP));
        press(arrow(Canvas.RIGHT));
        assertEquals(1, TileRenderer.gridCell);
        press(LEFT_SOFT);
        assertEquals(0, Engine.state);
        assertFalse(InfoScreen.active);
        press(FIRE);
        // Key 9 in state 4 opens name entry, state 12, and key 6 during play opens the picker,
        // state 13.
        press(Canvas.KEY_NUM9);
        assertEquals(12, Engine.state);
        play(3);
        press(Canvas.KEY_NUM6);
        assertEquals(13, Engine.state);
    }

    @Test
    public void pausePageLeavesForMenuOrGoesBack() throws Exception {
        play(3);
        press(RIGHT_SOFT);
        assertEquals(10, Engine.state);
        assertEquals(2, InfoScreen.getPage());
        press(RIGHT_SOFT);
        assertEquals(0, Engine.state);
        press(RIGHT_SOFT);
        // Leaving from the pause page ends the game and starts the menu curtain.
        press(LEFT_SOFT);
        assertEquals(6, Engine.state);
        assertFalse(Engine.isGameActive());
        assertTrue(PuzzleBoard.transitionActive);
    }

    @Test
    public void restartQuestion() throws Exception {
        play(3);
        keys("9");
        press(Canvas.KEY_POUND);
        assertEquals(3, InfoScreen.getPage());
        // The right soft key turns down the restart and keeps the one move; the left soft key
        // restarts with 0 moves.
        press(RIGHT_SOFT);
        assertEquals(1, Board.moves);
        press(Canvas.KEY_POUND);
        press(LEFT_SOFT);
        assertEquals(0, Board.moves);
        assertEquals(0, Engine.state);
    }

    @Test
    public void interruptedPageResumesOnlyAGame() throws Exception {
        play(3);
        // Pausing the MIDlet during play opens page 4 in state 10, and the left soft key resumes
        // the game.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(10, Engine.state);
        assertEquals(4, InfoScreen.getPage());
        press(LEFT_SOFT);
        assertEquals(0, Engine.state);
        menu();
        // Opening the same page from the menu, the left soft key leaves state 10 unchanged.
        Engine.rightSoftAction(4);
        press(LEFT_SOFT);
        assertEquals(10, Engine.state);
        press(RIGHT_SOFT);
        assertEquals(0, Engine.state);
    }

    @Test
    public void helpPages() throws Exception {
        play(3);
        press(LEFT_SOFT);
        assertEquals(18, Engine.state);
        assertEquals(0, InfoScreen.getPage());
        press(RIGHT_SOFT);
        assertEquals(0, Engine.state);
        menu();
        press(arrow(Canvas.DOWN), 2);
        press(FIRE);
        press(RIGHT_SOFT);
        assertEquals(6, Engine.state);
        press(FIRE);
        press(LEFT_SOFT);
        assertEquals(0, Engine.state);
        assertFalse(InfoScreen.active);
    }

    @Test
    public void aboutAndMoreGamesOpenVendorAddresses() throws Exception {
        String platform = System.getProperty("microedition.platform");
        menu();
        press(arrow(Canvas.DOWN), 3);
        press(FIRE);
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(6, Engine.state);
        press(arrow(Canvas.DOWN));
        press(FIRE);
        press(LEFT_SOFT);
        // Waits up to about five seconds for both messages, since they come through the emulator's
        // message callback.
        for (int i = 0; i < 5000 && messages.size() < 2; i++) Thread.sleep(1);
        String all = messages.toString();
        // Both addresses contain the microedition.platform system property.
        assertTrue(all, all.indexOf("http://wap.gamevendor.example/" + platform + "/xp") >= 0);
        assertTrue(all, all.indexOf("http://jag.gamevendor.example/" + platform) >= 0);
    }

    @Test
    public void levelPickerSelectsUnlockedAndLoadsAfterScroll() throws Exception {
        // With three levels unlocked, a right arrow from level 3 leaves the selection at 3.
        Engine.unlocked = 3;
        play(3);
        press(Canvas.KEY_NUM0);
        assertEquals(13, Engine.state);
        assertEquals(3, PuzzleBoard.getSelected());
        press(Canvas.KEY_NUM5);
        press(arrow(Canvas.RIGHT));
        assertEquals(3, PuzzleBoard.getSelected());
        press(arrow(Canvas.LEFT));
        assertEquals(2, PuzzleBoard.getSelected());
        press(Canvas.KEY_NUM1);
        assertEquals(1, PuzzleBoard.getSelected());
        press(Canvas.KEY_POUND);
        int frames = 0;
        while (Engine.state == 13) {
            frame();
            frames++;
        }
        // Pound does not load at once: the picker scrolls for more than 16 frames before state 13
        // ends.
        assertTrue(frames > 16);
        assertEquals(0, Engine.currentLevel);
        play(1);
        press(Canvas.KEY_NUM0);
        // Star closes the picker without loading and returns to play.
        press(Canvas.KEY_STAR);
        assertEquals(0, Engine.state);
    }

    @Test
    public void levelCodeUnlocksAndLoadsOnlyARightCode() throws Exception {
        play(0);
        press(FIRE);
        press(Canvas.KEY_NUM3);
        assertEquals(11, Engine.state);
        press(arrow(Canvas.RIGHT));
        press(FIRE);
        // FIRE on the unchanged code AAAA stays in entry and loads nothing.
        assertEquals(11, Engine.state);
        assertEquals("AAAA", TileRenderer.entry.toString());
        // D, then places 3, 2 and 1 of DONE as left wraps round.
        press(arrow(Canvas.UP), 3);
        press(arrow(Canvas.LEFT));
        press(arrow(Canvas.UP), 4);
        press(arrow(Canvas.LEFT));
        // Thirteen downs from A wrap through Z to N, the same letter as thirteen ups.
        press(arrow(Canvas.DOWN), 13);
        press(arrow(Canvas.LEFT));
        press(arrow(Canvas.UP), 14);
        assertEquals("DONE", TileRenderer.entry.toString());
        press(LEFT_SOFT);
        // Accepting DONE loads a level with currentLevel set to 8 and unlocks level 9.
        assertEquals(1, loaded());
        assertEquals(8, Engine.currentLevel);
        assertTrue(Engine.isLevelUnlocked(9));
    }

    @Test
    public void nameEntryAddsRemovesAndKeeps() throws Exception {
        play(3);
        press(FIRE);
        press(Canvas.KEY_NUM9);
        assertEquals(12, Engine.state);
        press(arrow(Canvas.UP));
        press(arrow(Canvas.RIGHT));
        press(arrow(Canvas.DOWN));
        // Up makes B, right adds a place holding A, and down on A wraps to Z.
        assertEquals("BZ", TileRenderer.entry.toString());
        press(arrow(Canvas.LEFT));
        press(arrow(Canvas.RIGHT), 9);
        // The left arrow drops the Z; nine right presses give only seven more letters, so the name
        // stops at eight.
        assertEquals("BAAAAAAA", TileRenderer.entry.toString());
        press(FIRE);
        assertEquals(0, Engine.state);
        assertEquals("BAAAAAAA", TileRenderer.name);
        press(FIRE);
        press(Canvas.KEY_NUM9);
        // Star leaves name entry without changing the saved name.
        press(Canvas.KEY_STAR);
        assertEquals(0, Engine.state);
        assertEquals("BAAAAAAA", TileRenderer.name);
    }

    @Test
    public void zExitOnFireStopsLoopAndReleasesView() throws Exception {
        // A new canvas gets its own game thread, so exiting from the exit question can be checked
        // on a live loop.
        canvas = new GameCanvas(false);
        Thread loop = GameCanvas.getGameThread();
        Engine.state = 7;
        canvas.keyPressed(FIRE);
        loop.join(5000);
        assertFalse(loop.isAlive());
        java.lang.reflect.Field buffers = TileView.class.getDeclaredField("bufferImages");
        buffers.setAccessible(true);
        // Once the loop has ended, the first view buffer is null, which this reads through
        // reflection.
        assertNull(((Object[]) buffers.get(null))[0]);
    }
}
