package com.zenvira.library.helpers;

// Define the code block to be executed
public final class KeepAliveTask implements Runnable {
    @Override
    public final void run() {
        // Sending also schedules the next run 10 minutes later, so the task repeats until it is
        // canceled.
        TMAnalytics.sendKeepAlive();
    }
}
