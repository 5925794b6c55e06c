/*
 * Runnable that ImportFragment.reloadImports hands to BackgroundTask; it refills the fragment's
 * importFiles from the captured activity, and the task callback then refreshes the view.
 */
package app.imports;

import android.app.Activity;

public final class ImportFileLoadTask implements Runnable {
    public final ImportFragment fragment;
    public final Activity activity;

    public ImportFileLoadTask(ImportFragment importFragment, Activity activity) {
        this.fragment = importFragment;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ImportFragment.runLoadImportFiles(this.fragment, this.activity);
    }
}
