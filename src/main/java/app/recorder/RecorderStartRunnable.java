/*
 * Runnable that, when run, calls RecordingFragment.bridgeUpdateProgress for the fragment it was
 * built with.
 */
package app.recorder;

public final class RecorderStartRunnable implements Runnable {
    public final RecordingFragment owner;

    public RecorderStartRunnable(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        RecordingFragment.bridgeUpdateProgress(owner);
    }
}
