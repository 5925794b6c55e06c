/*
 * Static logging facade that writes each message to the Android system log through android() and
 * then passes the same call to every registered CustomLogger, in the order they were added. The
 * loggers live in one static list shared by all callers: addLogger and removeLogger change it, and
 * each level method walks it by index. line picks a level method from a numeric level. bundle and
 * exception build their text and then route it through d and e.
 */
package com.zenvira.library;

import android.os.Bundle;

import com.zenvira.library.logging.CustomLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class Log {
	
	/**
	 * Holds each logger instance at most once, because addLogger checks contains before adding.
	 */
	private static final List<CustomLogger> mCustomLoggers = new ArrayList<CustomLogger>();
	public static final String TAG = "Log";

    public static void a(String tag, String message) {
        android(android.util.Log.ASSERT, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).a(tag, message);
        }
    }

	public static void addLogger(CustomLogger logger) {
		
		if (logger == null) {
			return;
		}
		
		// contains compares with equals, so adding the same instance twice keeps a single entry.
		if (!mCustomLoggers.contains(logger)) {
			mCustomLoggers.add(logger);
		}
		
	}
	
	public static void android(int level, String tag, String message) {
		android.util.Log.println(level, tag, message);
	}
	
	/**
	 * An empty or null tag falls back to TAG, and a non-empty message replaces the default header.
	 * Each bundle key is then logged as its own debug line.
	 */
	public static void bundle(String tag, String message, Bundle bundle) {
		String header = "Bundle: ";
		
		if (tag == null || tag.length() == 0) {
			tag = TAG;
		}
		
		if (message != null && message.length() > 0) {
			header = message;
		}
		
		d(tag, header);
		
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				d(tag, key + " : " + bundle.get(key));
			}
		} else {
			d(tag, "(null)");
		}
		
	}
	
	public static void d(String tag, String message) {
        android(android.util.Log.DEBUG, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).d(tag, message);
        }
    }
	
	public static void e(String tag, String message) {
        android(android.util.Log.ERROR, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).e(tag, message);
        }
    }
	
	/**
	 * The throwable is passed only to the custom loggers; the Android log receives just the
	 * message.
	 */
	public static void e(String tag, String message, Throwable t) {
        android(android.util.Log.ERROR, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).e(tag, message, t);
        }
    }
	
	/**
	 * Nothing is logged when e is null. When the exception has no message, the full stack trace is
	 * written instead.
	 */
	public static void exception(String tag, String extMessage, Exception e) {
	
		if (e != null) {
			String message = e.getMessage();
			if (message != null && message.length() > 0) {
				e(tag, extMessage + ": " + message);
			} else {
				StringWriter sw = new StringWriter();
	            PrintWriter pw = new PrintWriter(sw);
	            e.printStackTrace(pw);
	    		String exceptionAsString = sw.toString();
	    		pw.close();
	    		
	    		e(tag, extMessage + ": " + "Unknown cause, printing stack trace. \n" + exceptionAsString);
				
			}
		}
		
	}
	
	public static void i(String tag, String message) {
        android(android.util.Log.INFO, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).i(tag, message);
        }
    }
	
	/**
	 * Any value that is not one of the six Android levels, for example 99, is logged at debug
	 * level.
	 */
	public static void line(int level, String tag, String message) {
		
		switch(level) {
		case android.util.Log.VERBOSE:
			v(tag, message);
			break;
			
		case android.util.Log.DEBUG:
			d(tag, message);
			break;
			
		case android.util.Log.INFO:
			i(tag, message);
			break;
			
		case android.util.Log.WARN:
			w(tag, message);
			break;
			
		case android.util.Log.ERROR:
			e(tag, message);
			break;
			
		case android.util.Log.ASSERT:
			a(tag, message);
			break;
			
		default:
			d(tag, message);
			break;
		}
	}
	
	/**
	 * Removes every logger whose simple class name matches, not only the first one.
	 */
	public static void removeLogger(String className) {
		
		if (className == null || className.length() == 0) {
			return;
		}
		
		for (int i = 0; i < mCustomLoggers.size(); i++) {
			String current = mCustomLoggers.get(i).getClass().getSimpleName();
			if (className.equals(current)) {
				mCustomLoggers.remove(i);
				// Stepping back re-checks the element that shifted into slot i. For example, with
				// [A, B, B] and "B", the first B is removed at i=1, i returns to 0, and the next
				// pass removes the second B, which is now at index 1.
				i--;
			}
		}
		
	}
	
	public static void v(String tag, String message) {
        android(android.util.Log.VERBOSE, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).v(tag, message);
        }
    }
	
	public static void w(String tag, String message) {
        android(android.util.Log.WARN, tag, message);
        for (int i = 0; i < mCustomLoggers.size(); i++) {
            mCustomLoggers.get(i).w(tag, message);
        }
    }
}
