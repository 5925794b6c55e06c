package com.zenvira.whitenoise.library.database;

/**
 * Background work of WNLogger.exportLog: writes the log table to a file.
 */
class ExportLogTask implements Runnable {

    private final int level;
    private final String path;
    private final int count;

    ExportLogTask(int level, String path, int count) {
        this.level = level;
        this.path = path;
        this.count = count;
    }

    @Override
    public void run() {
        WNLogger.runExport(level, path, count);
    }
}
