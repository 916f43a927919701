/** Runs an engine task off the game loop, so the loading screen keeps being drawn. */
public final class WorkerThread extends Thread {
    private final int task;

    /** Task 0 loads the current level. */
    public WorkerThread(int task) {
        this.task = task;
    }

    public void run() {
        Engine.runTask(task);
    }
}
