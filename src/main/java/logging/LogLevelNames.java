/*
 * Maps an int log priority to a fixed upper-case name through a switch on the platform constants.
 */
package logging;

import android.util.Log;

/**
 * Names of the platform log levels (Log.VERBOSE 2 to Log.ASSERT 7) for log exports.
 */
public final class LogLevelNames {

    private LogLevelNames() {
    }

    public static String getName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            default:
                // Any other value keeps its number, so level 9 gives "LEVEL9" and 0 gives
                // "LEVEL0"; the result is never null.
                return "LEVEL" + level;
        }
    }
}
