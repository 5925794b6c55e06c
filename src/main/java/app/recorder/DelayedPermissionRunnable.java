/*
 * Runnable that holds a fragment and a boolean result and, when run, passes both to
 * RecordingFragment.bridgeStartMeter.
 */
package app.recorder;

public final class DelayedPermissionRunnable implements Runnable {
    public final RecordingFragment owner;
    public final boolean granted;

    public DelayedPermissionRunnable(RecordingFragment owner, boolean granted) {
        this.owner = owner;
        this.granted = granted;
    }

    @Override
    public final void run() {
        RecordingFragment.bridgeStartMeter(owner, granted);
    }
}
