/*
 * Key events become numbered action codes, which a game loop thread hands to a handler for the
 * current engine state. The constructor starts that thread, and each pass dispatches input, calls
 * Engine.update, repaints and then waits out the rest of the frame. The key event thread and the
 * loop thread share pendingAction, pressed and released. keyPressed sets pressed, handleState
 * clears it, and a release that comes before its press was handled delays the clearing of that
 * action by one tick. needsRepaint tells paint whether to draw at all.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas. Key presses are turned into a pending action code, which a
 * tick thread hands to the handler of the current engine state.
 *
 * <p>Action codes: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..16 the digit,
 * pound and star keys, 17 left soft key, 18 right soft key, 19 key 5.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Recomputed at the top of every loop pass: 1 ms in fast mode outside state 6, otherwise 30
     * ms.
     */
    public static int frameDelay = 30;
    /**
     * Read by the loop condition each pass, so setRunning(false) ends the loop only after the
     * current pass finishes.
     */
    private static boolean running = false;

    /** Set whenever the screen must be redrawn; cleared by {@link #paint(Graphics)}. */
    public static boolean needsRepaint = false;

    /** The action queued by the most recent key event. */
    private int pendingAction = 0;
    /** Set by a key press until the tick thread starts to handle its action. */
    private boolean pressed = false;
    /**
     * Set by a release that came before its press was handled; that action is cleared one tick
     * later.
     */
    private boolean released = false;
    /**
     * Kept so other code can reach the loop thread through getGameThread.
     */
    private static Thread gameThread;

    /**
     * Any exception during setup is swallowed, so if Engine.init throws, running is not set here
     * and no loop thread is started.
     */
    public GameCanvas(boolean lowGraphics) {
        try {
            TileRenderer.setDisplay(Display.getDisplay(GameMidlet.instance));
            Engine.init(lowGraphics);
            running = true;
            needsRepaint = true;
            gameThread = new Thread(this);
            gameThread.start();
            // Runs after the thread has started; pressed is still false, so the pending action is
            // zeroed and the renderer's input is cleared.
            resetInput();
        } catch (Exception ex) {
        }
    }

    /** Main loop: input dispatch, engine update, repaint, frame pacing. */
    public final void run() {
        try {
        // MAIN GAME LOOP
        while (running) {

            // Taken before input and update, so the time spent on input, update and painting is
            // subtracted from the frame delay.
            long startTime = System.currentTimeMillis();

            // Fast mode runs 1 ms frames and skips repainting
            frameDelay = TileRenderer.isFastMode() & Engine.fastMode & Engine.state != 6 ? 1 : 30;

            // Process pending input actions
            handleState();

            // Runs after handleState, so anything an action changed is updated in the same pass.
            Engine.update();

            // This is the same test used for frameDelay, so fast mode skips both the repaint and
            // the 30 ms pacing.
            if (!(TileRenderer.isFastMode() & Engine.fastMode & Engine.state != 6)) {
                repaint();
                serviceRepaints();
            }

            // Frame rate control: sleep remaining ms or yield
            long endTime = System.currentTimeMillis();
            // Example: a 30 ms frame whose work took 12 ms waits 18 ms; if the work took 35 ms,
            // sleepTime is -5 and the thread only yields.
            long sleepTime = frameDelay - (endTime - startTime);
            if (sleepTime > 0) {
                synchronized (this) {
                    // wait is used instead of sleep and releases this object's monitor while
                    // waiting, and paint synchronizes on the same monitor.
                    this.wait(sleepTime);
                }
            } else {
                Thread.yield();
            }
        }

        } catch (Exception ex) {
            // Any exception ends the loop, so the game thread stops after printing the trace.
            ex.printStackTrace();
        }
    }

    public static void startWorker() {
        // Each call starts a new WorkerThread, and this class keeps no reference to it.
        new WorkerThread(0).start();
    }

    /**
     * Runs on the key event thread. It only records an action code; the loop thread acts on it at
     * its next pass.
     */
    public final void keyPressed(int keyCode) {
        needsRepaint = true;
        pressed = true;
        // A new press cancels any deferred release, so the action it stores is not cleared by an
        // earlier tap.
        released = false;

        switch (keyCode) {
            // The digit codes are not in key order, e.g. KEY_NUM2 gives 13 and KEY_NUM3 gives 8.
            // Each state's switch relies on this exact table.
            case KEY_NUM0:  pendingAction =  6; return;
            case KEY_NUM1:  pendingAction =  7; return;
            case KEY_NUM2:  pendingAction = 13; return;
            case KEY_NUM3:  pendingAction = 8; return;
            case KEY_NUM4:  pendingAction = 14; return;
            case KEY_NUM5:  pendingAction = 19; return;
            case KEY_NUM6:  pendingAction = 15; return;
            case KEY_NUM7:  pendingAction = 9; return;
            case KEY_NUM8:  pendingAction = 16; return;
            case KEY_NUM9:  pendingAction = 10; return;
            case KEY_POUND: pendingAction = 11; return;
            case KEY_STAR:  pendingAction = 12; return;
            // Soft keys
            case -21: pendingAction = 17; return;
            case -22: pendingAction = 18; return;
            default:
                int gameAction = 0;
                try {
                    // getGameAction can throw for a key code it does not know; gameAction then
                    // stays 0 and the key falls to the raw-code case.
                    gameAction = getGameAction(keyCode);
                } catch (IllegalArgumentException ex) {
                }
                switch (gameAction) {
                    case Canvas.UP:
                        pendingAction = 1;
                        break;
                    case Canvas.LEFT:
                        pendingAction = 3;
                        break;
                    case Canvas.RIGHT:
                        pendingAction = 4;
                        break;
                    case Canvas.DOWN:
                        pendingAction = 2;
                        break;
                    case Canvas.FIRE:
                        pendingAction = 5;
                        break;
                    default:
                        // An unmapped key stores its raw key code. handleState acts on it only if
                        // it equals a code listed for the current state; in most states any other
                        // value stays pending until release.
                        pendingAction = keyCode;
                        break;
                }
                return;
        }
    }

    public final void keyReleased(int keyCode) {
        // Clearing on release is what stops a held action from repeating. A press not yet handled
        // keeps its action for one tick, so a short tap is not lost.
        if (pressed) released = true;
        else resetInput();
    }

    /** Forwards a touch, translated from the centered screen to board coordinates. */
    public final void pointerPressed(int x, int y) {
        // The board is 168 pixels wide and centered. Example: on a 240-pixel-wide screen leftPad
        // is 36, so a touch at x=100 is passed on as 100-36+24=88.
        int leftPad = getWidth() / 2 - 84;

        TileRenderer.handlePointer(x - leftPad + 24, y + 12);
    }

    /** Reset the pending action and any held input. */
    private void resetInput() {
        // A press that came while an action was being handled keeps its own action.
        if (!pressed) pendingAction = 0;
        // Runs even when a newer press kept pendingAction.
        TileRenderer.clearInput();
    }

    /**
     * Dispatches the pending action for the current engine state. Actions
     * that return before {@link #resetInput()} stay pending and repeat on
     * the next tick while the key is held.
     */
    private void handleState() {
        // A tap released before its tick has now had that tick.
        if (released & !pressed) {
            // Tap trace: press and release both happen between ticks. On the first tick pressed is
            // still true, so the action is dispatched once. On the next tick this branch clears it
            // before dispatch, so a tap acts exactly once.
            released = false;
            resetInput();
        }
        // Cleared before dispatch, so a key pressed while this pass runs sets pressed again and
        // resetInput keeps the newer action.
        pressed = false;
        // States with no case here, such as 2, 3, 8 or 14, leave the action untouched until the
        // key is released.
        switch (Engine.state) {

            case 0:
                switch (pendingAction) {
                    // Menu cursor moves return before resetInput, so a held direction repeats once
                    // per tick.
                    case 1:  TileRenderer.moveMenuCursor(6); return;
                    case 2:  TileRenderer.moveMenuCursor(4); return;
                    case 3:  TileRenderer.moveMenuCursor(5); return;
                    case 4:  TileRenderer.moveMenuCursor(7); return;
                    case 5:  Engine.changeState(TileRenderer.getMenuTarget()); break;
                    case 6:  Engine.hotkey0(); break;
                    // Board selection also returns without a reset and repeats while the key is
                    // held.
                    case 7:  Board.select(6); TileRenderer.refresh(); return;
                    case 8:  Board.select(7); TileRenderer.refresh(); return;
                    case 9:  Board.select(5); TileRenderer.refresh(); return;
                    case 10: Board.select(4); TileRenderer.refresh(); return;
                    case 11: Engine.hotkeyPound(); break;
                    case 12: Engine.hotkeyStar(); break;
                    case 13: Engine.hotkey2(); break;
                    case 14: Engine.hotkey4(); break;
                    case 15: Engine.hotkey6(); break;
                    case 16: Engine.hotkey8(); break;
                    case 17: Engine.leftSoftAction(0); break;
                    case 18: Engine.rightSoftAction(2); break;
                    case 19: Engine.confirm(TileRenderer.defaultAnswer); break;
                    // An action this state does not use stays pending instead of being cleared.
                    default: return;
                }
                resetInput();
                return;

            case 1:
                switch (pendingAction) {
                    case 5:
                    case 18:
                        // When skipping is not allowed the action is not reset. It stays pending
                        // while held and is tried again on each tick.
                        if (Engine.canSkip) {
                            Engine.skipRequested = true;
                            resetInput();
                        }
                        break;
                    default:
                        break;
                }
                return;

            case 4:
                switch (pendingAction) {
                    // Unlike the menu in state 0, grid moves reset after each step, so a held key
                    // moves one cell per press.
                    case 1: TileRenderer.gridUp(); break;
                    case 2: TileRenderer.gridDown(); break;
                    case 3: TileRenderer.gridLeft(); break;
                    case 4: TileRenderer.gridRight(); break;
                    case 5:
                        InfoScreen.close();
                        Engine.changeState(TileRenderer.gridTarget());
                        break;
                    // Digit keys pick cells through selectGridCell; e.g. code 13 (key 2) picks
                    // cell 0 and code 8 (key 3) picks cell 1.
                    case 7:  selectGridCell(7); break;
                    case 8:  selectGridCell(1); break;
                    case 9:  selectGridCell(5); break;
                    case 10: selectGridCell(3); break;
                    case 13: selectGridCell(0); break;
                    case 14: selectGridCell(6); break;
                    case 15: selectGridCell(2); break;
                    case 16: selectGridCell(4); break;
                    case 17:
                    case 19:
                        InfoScreen.close();
                        Engine.state = 0;
                        break;
                    case 18:
                        InfoScreen.close();
                        Engine.changeState(TileRenderer.gridTarget());
                        break;
                    default: return;
                }
                resetInput();
                return;

            case 5:
                if (pendingAction == 18) {
                    Engine.rightSoftAction(9);
                    resetInput();
                }
                return;

            case 6:
                // While the option list is locked nothing is reset, so the key's action waits
                // until the lock lifts or the key is released.
                if (!TileRenderer.isOptionLocked()) {
                    switch (pendingAction) {
                        case 1:
                        case 13:
                            TileRenderer.optionUp();
                            break;
                        case 2:
                        case 16:
                            TileRenderer.optionDown();
                            break;
                        case 5:
                            // The chosen value is stored before changeState runs.
                            Engine.optionValue = TileRenderer.getOptionValue();
                            Engine.changeState(TileRenderer.optionTarget());
                            break;
                        case 17:
                            Engine.changeState(TileRenderer.optionBackTarget());
                            break;
                        case 18:
                            Engine.changeState(TileRenderer.optionCancelTarget());
                            break;
                        default: return;
                    }
                    resetInput();
                }
                return;

            case 7:
                // Fire or key 5 answers yes.
                if (pendingAction == 5 | pendingAction == 19) {
                    Engine.confirm(true);
                    resetInput();
                    return;
                }
                // Any other key calls dismiss without a reset, so a held key calls it again on
                // each tick until release.
                if (pendingAction != 0) {
                    Engine.dismiss();
                }
                return;

            case 10:
                switch (pendingAction) {
                    case 1:
                        InfoScreen.scrollUp();
                        break;
                    case 2:
                        InfoScreen.scrollDown();
                        break;
                    case 17:
                        // These are separate ifs, not else-ifs. Each one reads the page again
                        // after the calls above it.
                        if (InfoScreen.getPage() == 3) {
                            InfoScreen.close();
                            Engine.hotkeyStar();
                        }
                        // Resuming also needs Engine.resumeAvailable; without it, left soft does
                        // nothing on page 4 but the action is still reset.
                        if (InfoScreen.getPage() == 4 && Engine.resumeAvailable) {
                            Engine.resumeGame();
                        }
                        if (InfoScreen.getPage() == 2 & InfoScreen.active) {
                            Engine.changeState(74);
                        }
                        break;
                    case 18:
                        InfoScreen.close();
                        // Sets the state directly instead of going through changeState.
                        Engine.state = 8;
                        break;
                    default: return;
                }
                resetInput();
                return;

            case 11:
                switch (pendingAction) {
                    case 1: TileRenderer.entryUp(); break;
                    case 2: TileRenderer.entryDown(); break;
                    case 3: TileRenderer.entryLeft(); break;
                    // In this state right calls entryBack, while in state 12 left does.
                    case 4: TileRenderer.entryBack(); break;
                    case 5:
                    case 17:
                        TileRenderer.confirmEntry();
                        TileRenderer.refresh();
                        break;
                    case 18:
                        TileRenderer.closeEntry();
                        Board.reset();
                        Engine.state = 0;
                        break;
                    default: return;
                }
                resetInput();
                return;

            case 12:
                switch (pendingAction) {
                    case 1: TileRenderer.entryUp(); break;
                    case 2: TileRenderer.entryDown(); break;
                    case 3: TileRenderer.entryBack(); break;
                    case 4:
                        // The entry advances only while it is not full, but the action is reset
                        // either way.
                        if (!TileRenderer.isEntryFull()) {
                            TileRenderer.entryAdvance();
                        }
                        break;
                    case 5:
                    case 17:
                        TileRenderer.confirmName();
                        TileRenderer.refresh();
                        break;
                    // Star (12) and right soft (18) both cancel name entry, reset the board and go
                    // back to state 0.
                    case 12:
                    case 18:
                        TileRenderer.closeEntry();
                        Board.reset();
                        Engine.state = 0;
                        break;
                    default: return;
                }
                resetInput();
                return;

            // Level picker: digit keys pick a level directly
            case 13:
                // The digit codes map back to their own digits here. Codes 6, 7, 13, 8, 14, 19,
                // 15, 9, 16 and 10 are keys 0 to 9 and select levels 0 to 9.
                switch (pendingAction) {
                    case 1: PuzzleBoard.moveUp(); break;
                    case 2: PuzzleBoard.moveDown(); break;
                    case 3: PuzzleBoard.selectPrevious(); break;
                    case 4: PuzzleBoard.selectNext(); break;
                    case 5:
                    case 18:
                        PuzzleBoard.syncSelection();
                        break;
                    case 6:  PuzzleBoard.selectIndex(0); break;
                    case 7:  PuzzleBoard.selectIndex(1); break;
                    case 8:  PuzzleBoard.selectIndex(3); break;
                    case 9:  PuzzleBoard.selectIndex(7); break;
                    case 10: PuzzleBoard.selectIndex(9); break;
                    // Pound has the same effect as fire and right soft: it scrolls the screen to
                    // the selected level.
                    case 11: PuzzleBoard.syncSelection(); break;
                    case 12: Engine.state = 0; break;
                    case 13: PuzzleBoard.selectIndex(2); break;
                    case 14: PuzzleBoard.selectIndex(4); break;
                    case 15: PuzzleBoard.selectIndex(6); break;
                    case 16: PuzzleBoard.selectIndex(8); break;
                    case 17: Engine.state = 0; break;
                    case 19: PuzzleBoard.selectIndex(5); break;
                    default: return;
                }
                resetInput();
                return;

            case 16:
                switch (pendingAction) {
                    case 1:
                        InfoScreen.scrollUp();
                        break;
                    case 2:
                        InfoScreen.scrollDown();
                        break;
                    case 17:
                        if (InfoScreen.getPage() == 7) {
                            // Page 7 opens a URL built from one base; every other page builds from
                            // a second base and appends a path suffix.
                            Engine.openUrl(Engine.buildUrl("http://jag.gamevendor.example/"));
                        } else {
                            Engine.openUrl(Engine.buildUrl("http://wap.gamevendor.example/") + "/xp");
                        }
                        break;
                    case 18:
                        InfoScreen.close();
                        Engine.state = 6;
                        break;
                    default: return;
                }
                resetInput();
                return;

            case 17:
                // Any key advances, and the action is always reset, even when none was pending.
                if (pendingAction != 0) {
                    Engine.advance();
                }
                resetInput();
                return;

            case 18:
                switch (pendingAction) {
                    // Scrolling returns before any reset, so unlike state 10 a held key keeps
                    // scrolling on each tick.
                    case 1:
                        InfoScreen.scrollUp();
                        return;
                    case 2:
                        InfoScreen.scrollDown();
                        return;
                    case 17:
                        if (InfoScreen.getPage() == 5) {
                            Engine.pageAction();
                        }
                        resetInput();
                        return;
                    case 18:
                        InfoScreen.close();
                        // Closing goes back to state 8 while a game is active, otherwise to state
                        // 6.
                        Engine.state = Engine.isGameActive() ? 8 : 6;
                        resetInput();
                        return;
                    default:
                        return;
                }

            default:
                return;
        }
    }

    /** Picks a grid cell by index and leaves the grid screen. */
    private static void selectGridCell(int cell) {
        // gridTarget is read only after the cell has been selected and the info screen has been
        // closed.
        TileRenderer.gridSelect(cell);
        InfoScreen.close();
        Engine.changeState(TileRenderer.gridTarget());
    }

    public final void requestRepaint() {
        // The flag is set first; otherwise paint would return without drawing.
        needsRepaint = true;
        repaint();
        serviceRepaints();
    }

    /** Renders the engine only when a redraw was requested. */
    public final synchronized void paint(Graphics g) {
        // A paint the system asks for while no redraw was requested draws nothing and leaves the
        // previous frame on screen.
        if (!needsRepaint) return;
        needsRepaint = false;
        // Clip to the full 176x182 canvas region before rendering.
        g.setClip(0, 0, 176, 182);

        Engine.paint(g);
    }

    public static boolean setRunning(boolean v) {
        // Returns its argument, so a caller can set and test the flag in one expression.
        running = v;
        return v;
    }

    public static Thread getGameThread() {
        return gameThread;
    }
}
