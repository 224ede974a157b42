/*
 * A job on the link that Handler runs: sendRequest first, then each received message to
 * handlePacket until isDone or isFailed. A task with progress shows a progress screen and, once
 * done, a screen whose actions go to dispatchAction; a silent task's failure is not shown.
 */
package unnamed;

public abstract class Task {
    final boolean progress;
    final boolean silent;

    protected Task(boolean progress, boolean silent) {
        this.progress = progress;
        this.silent = silent;
    }

    protected abstract void sendRequest();

    protected abstract boolean handlePacket(Message msg);

    public abstract boolean isDone();

    public abstract boolean isFailed();

    public int getProgress() {
        return 0;
    }

    public void dispatchAction(int actionType) {
    }
}
