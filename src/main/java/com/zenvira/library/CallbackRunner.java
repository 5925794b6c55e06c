package com.zenvira.library;

/**
 * Runs the completion callback of a background task.
 *
 */
public final class CallbackRunner implements Runnable {

	public final BackgroundTask.Callback callback;
	
	public CallbackRunner(BackgroundTask.Callback callback) {
		this.callback = callback;
	}
	
	@Override
	public final void run() {
		// Runs on whichever thread executes this runnable; callback must be non-null.
		callback.onTaskCompleted();
	}

}
