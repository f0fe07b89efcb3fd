/*
 * Runnable that passes its stored LifestreamNode to LifestreamNode.start when run.
 */
package app.ui;

public final class StartTask implements Runnable {
    private final LifestreamNode holder;

    StartTask(LifestreamNode holder) {
        this.holder = holder;
    }

    public final void run() {
        LifestreamNode.start(holder);
    }
}
