/*
 * Runnable that, when run, calls RecordingFragment.bridgeRunGeniusLoop for the fragment it was
 * built with.
 */
package app.recorder;

public final class RecorderStopRunnable implements Runnable {
    public final RecordingFragment owner;

    public RecorderStopRunnable(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        RecordingFragment.bridgeRunGeniusLoop(owner);
    }
}
