package com.zenvira.whitenoise.library.events;

import android.content.Context;
import android.util.Xml;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zenvira.library.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import plist.DataMap;
import plist.PListArray;
import plist.PListParser;

/**
 * Reads and writes the timer files kept in the app's files directory: timers.plist, an array of
 * event dictionaries, and the older timers.xml it replaced.
 */
public class TimerParser {

    public static final String TAG = "TimerParser";

    /**
     * A missing or unreadable file, or a root that is not an array, gives an empty list. Entries
     * that are not dictionaries are skipped.
     */
    public static List<Event> loadPropertyList(Context context, String fileName) {
        List<Event> events = new ArrayList<>();
        if (context == null || fileName == null || fileName.length() == 0) {
            return events;
        }

        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return events;
        }

        try {
            NSObject root = PListParser.parseFile(file);
            if (root instanceof NSArray) {
                for (NSObject child : ((NSArray) root).getArray()) {
                    if (child instanceof DataMap) {
                        events.add(new Event((DataMap) child));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read timers from " + fileName + ": " + e.getMessage());
        }

        Log.d(TAG, "Loaded " + events.size() + " timers from " + fileName);
        return events;
    }

    /**
     * Writes the events in list order as an XML property list array of their dictionaries.
     */
    public static void savePropertyList(Context context, String fileName, List<Event> events) {
        if (context == null || fileName == null || fileName.length() == 0 || events == null) {
            Log.e(TAG, "Failed to save timers: invalid params");
            return;
        }

        PListArray root = new PListArray(events.size());
        for (int i = 0; i < events.size(); i++) {
            root.setValue(i, events.get(i).getDictionary());
        }

        try {
            PropertyListParser.saveAsXML(root, context.getFileStreamPath(fileName));
            Log.d(TAG, "Saved " + events.size() + " timers to " + fileName);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save timers to " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Reads the legacy XML timer list. Each child of the root element is one event, and each of
     * its child elements is a key whose text is the value. An element that holds elements of its
     * own, such as eventExtras, becomes a nested dictionary. Text reads as a boolean for
     * true/false, as a number when it parses as one, and as a string otherwise. Any failure gives
     * the events read so far.
     */
    public static ArrayList<Event> parseTimerList(Context context, String fileName) {
        ArrayList<Event> events = new ArrayList<>();
        if (context == null || fileName == null || fileName.length() == 0) {
            return events;
        }

        FileInputStream stream = null;
        try {
            stream = context.openFileInput(fileName);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);

            // Move to the root element, then read each of its child elements as one event.
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    return events;
                }
            }

            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && type != XmlPullParser.END_TAG) {
                if (type == XmlPullParser.START_TAG) {
                    NSObject value = readValue(parser);
                    if (value instanceof DataMap) {
                        events.add(new Event((DataMap) value));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse timers from " + fileName + ": " + e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }

        Log.d(TAG, "Parsed " + events.size() + " timers from " + fileName);
        return events;
    }

    /**
     * Reads the element the parser stands on, up to and including its end tag.
     */
    private static NSObject readValue(XmlPullParser parser) throws Exception {
        DataMap dict = null;
        StringBuilder text = new StringBuilder();

        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                if (dict == null) {
                    dict = new DataMap();
                }
                String key = parser.getName();
                dict.put(key, readValue(parser));
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        if (dict != null) {
            return dict;
        }

        String value = text.toString().trim();
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return NSObject.fromJavaObject(Boolean.parseBoolean(value));
        }

        try {
            return NSObject.fromJavaObject(Long.parseLong(value));
        } catch (NumberFormatException notLong) {
            try {
                return NSObject.fromJavaObject(Double.parseDouble(value));
            } catch (NumberFormatException notDouble) {
                return NSObject.fromJavaObject(value);
            }
        }
    }
}
