/*
 * Implements CustomLogger by mapping each level method to a numeric level and passing the message
 * to an asynchronous putLog on WhiteNoiseDBAsync. The stored rows can be exported to a text file:
 * exportLog runs an ExportLogTask in the background and notifies an optional listener when it
 * finishes. runExport forwards to writeLog, which reads the rows from the synchronous
 * WhiteNoiseDB, opened by the constructor if needed.
 */
package com.zenvira.whitenoise.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.logging.CustomLogger;
import com.zenvira.library.utils.Utils;
import logging.LogLevelNames;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WNLogger implements CustomLogger {

    public final static String TAG = "WNLogger";

    public final static int LOGGER_MAX = 20000;

    /**
     * The level values match the android.util.Log priority constants, VERBOSE 2 through ASSERT 7.
     */
    public final static int LOGGER_VERBOSE = 2;
    public final static int LOGGER_DEBUG = 3;
    public final static int LOGGER_INFO = 4;
    public final static int LOGGER_WARN = 5;
    public final static int LOGGER_ERROR = 6;
    public final static int LOGGER_ASSERT = 7;

    public interface ExportListener {
        public void onExportComplete();
    }

    public static void runExport(int level, String path, int count) {
        writeLog(level, path, count);
    }

    /**
     * The listener may be null; when given, it is called from the BackgroundTask completion
     * callback.
     */
    public static void exportLog(final String path, final int level, final int count, final ExportListener listener) {

        BackgroundTask.run(new ExportLogTask(level, path, count), new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                if (listener != null) {
                    listener.onExportComplete();
                }
            }
        });
    }

    /**
     * Writes nothing, and leaves any file at path untouched, when getLog returns no rows. limit is
     * a size cap in kilobytes, and zero or less means no cap.
     */
    private static void writeLog(int level, String path, int limit) {

        WhiteNoiseDB database = WhiteNoiseDB.sharedInstance();
        List<ContentValues> values = database.getLog(level, "");
        if (values.size() == 0) {
            return;
        }

        FileOutputStream out = null;
        BufferedOutputStream bOut = null;
        try {
            out = new FileOutputStream(path);
            bOut = new BufferedOutputStream(out, 8 * 1024);

            long written = 0;
            for (int i = 0; i < values.size(); ++i) {

                // A failing row is logged and skipped without ending the export.
                try {
                    ContentValues value = values.get(i);
                    Integer levelValue = value.getAsInteger("level");
                    String levelString = LogLevelNames.getName(levelValue);

                    String dateValue = value.getAsString("date");
                    Date date = DBUtils.getDateFromSqlDate(dateValue);
                    // Stored dates are parsed as GMT and printed in the device's default zone with
                    // its offset; if parsing fails, the raw stored string is written instead.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
                    formatter.setTimeZone(TimeZone.getDefault());
                    String dateStr = date != null ? formatter.format(date) : dateValue;

                    String module = value.getAsString("module");
                    String message = value.getAsString("message");

                    // Each line holds the level name, date, module and message, separated by two
                    // spaces.
                    String logLine = String.format(Locale.US, "%s  %s  %s  %s\n", levelString, dateStr, module, message);

                    byte[] bytes = logLine.getBytes();
                    // The check uses integer kilobytes, so with limit 1 a running total of up to
                    // 2047 bytes still passes (2047 / 1024 = 1), and the row that would reach 2048
                    // stops the export.
                    if (limit > 0 && (written + bytes.length) / 1024 > limit) {
                        break;
                    }

                    bOut.write(bytes);
                    written += bytes.length;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to read or write value: " + e.getMessage());
                }
            }

            bOut.flush();
        } catch (Exception e) {
            Log.e(TAG, "Failed to export log to file: " + e.getMessage());
        }

        Utils.tryCloseHandle(bOut);
        Utils.tryCloseHandle(out);
    }

    private static void log(int level, String module, String message) {
        WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
        // Each call passes a fresh DatabaseResultCallback and neither waits for nor inspects the
        // write.
        db.putLog(level, module, message, new WhiteNoiseDBAsync.DatabaseResultCallback<>());
    }

    public WNLogger(Context context) {
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        if (!db.isOpen()) {
            db.open(context);
        }

        // Uses android.util.Log directly, so this message goes to logcat and not through this
        // logger.
        Log.i(TAG, "Initialized database " + TAG);
    }

    @Override
    public void a(String module, String message) {
        log(LOGGER_ASSERT, module, message);
    }

    @Override
    public void d(String module, String message) {
        log(LOGGER_DEBUG, module, message);
    }

    @Override
    public void e(String module, String message) {
        log(LOGGER_ERROR, module, message);
    }

    @Override
    public void e(String module, String message, Throwable tr) {
        // A null message becomes empty and the throwable's message is appended on a new line. For
        // example, a null message with throwable message boom logs a newline followed by boom.
        if (message == null)
            message = "";
        if (tr != null) {
            message = message + "\n" + tr.getMessage();
        }
        log(LOGGER_ERROR, module, message);
    }

    @Override
    public void i(String module, String message) {
        log(LOGGER_INFO, module, message);
    }

    @Override
    public void v(String module, String message) {
        log(LOGGER_VERBOSE, module, message);
    }

    @Override
    public void w(String module, String message) {
        log(LOGGER_WARN, module, message);
    }
}
