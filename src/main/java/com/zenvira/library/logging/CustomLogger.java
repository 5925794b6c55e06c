package com.zenvira.library.logging;

/**
 * A log destination added with Log.addLogger; Log hands it every line after the platform log.
 */
public interface CustomLogger {
    void a(String tag, String message);
    void d(String tag, String message);
    void e(String tag, String message);
    void e(String tag, String message, Throwable t);
    void i(String tag, String message);
    void v(String tag, String message);
    void w(String tag, String message);
}
