/*
 * Runnable that ImportFragment.onStart passes to BackgroundTask to mark imports as seen.
 */
package app.imports;

public final class MarkSeenRunnable implements Runnable {
    public final ImportFragment fragment;

    public MarkSeenRunnable(ImportFragment importFragment) {
        this.fragment = importFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ImportFragment.runMarkImportsSeen(this.fragment);
    }
}
