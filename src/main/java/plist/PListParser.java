/*
 * Turns bytes, streams or files into property-list trees, and turns such trees into JSON text.
 * parseFile opens the file and hands it to parseStream, which buffers the whole stream and passes
 * the bytes to parse. parse skips a leading byte order mark and white space, tries strict JSON
 * when the first character is a brace or bracket, and otherwise gives the buffer to dd-plist,
 * wrapping the result. fromJson and toJsonElement map between Gson trees and dd-plist objects
 * recursively. No state is kept between calls.
 */
package plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads property lists (XML, binary or ASCII, through dd-plist's PropertyListParser) and the JSON
 * written by DataMap.toJson. Dictionaries come back as DataMap and arrays as PListArray. Empty
 * input gives null.
 */
public class PListParser {

    public static NSObject parse(byte[] bytes) throws Exception {
        if (bytes == null) {
            return null;
        }

        int start = 0;
        // Skip a UTF-8 byte order mark and leading white space.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            start = 3;
        }
        // Each byte is tested as a code point, and bytes of 0x80 and above widen to negative ints,
        // so only ASCII white space is skipped; for "  <plist", start ends at 2.
        while (start < bytes.length && Character.isWhitespace(bytes[start])) {
            start++;
        }
        // Input holding only a byte order mark and white space counts as empty.
        if (start >= bytes.length) {
            return null;
        }

        // An ASCII property list may also open with '{', so JSON is tried first and anything it
        // rejects goes to the property list parser.
        if (bytes[start] == '{' || bytes[start] == '[') {
            // The text is decoded as UTF-8 from the first non-blank byte on.
            NSObject json = parseJson(new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8));
            // A brace or bracket can only give an object or array, so null here means strict JSON
            // rejected the text.
            if (json != null) {
                return json;
            }
        }

        // dd-plist gets the full buffer, mark and leading white space included.
        NSObject root = PropertyListParser.parse(bytes);
        return root == null ? null : DataMap.wrap(root);
    }

    public static NSObject parseStream(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The stream is read to its end but left open; closing it is the caller's job, as
        // parseFile does.
        return parse(out.toByteArray());
    }

    public static NSObject parseFile(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            return parseStream(in);
        } finally {
            // Runs even when parsing throws.
            in.close();
        }
    }

    /**
     * Strict JSON only; returns null when the text is not a single JSON value.
     */
    private static NSObject parseJson(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(false);
            JsonElement element = new Gson().getAdapter(JsonElement.class).read(reader);
            // Anything after the first value, such as "{} x", leads to null, either through this
            // check or through the exception caught below.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                return null;
            }
            return fromJson(element);
        } catch (Exception e) {
            return null;
        }
    }

    private static NSObject fromJson(JsonElement element) {
        // Callers drop a null result, so JSON null values vanish from objects and arrays.
        if (element == null || element.isJsonNull()) {
            return null;
        }

        if (element.isJsonObject()) {
            DataMap map = new DataMap();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                NSObject value = fromJson(entry.getValue());
                if (value != null) {
                    map.put(entry.getKey(), value);
                }
            }
            return map;
        }

        if (element.isJsonArray()) {
            List<NSObject> items = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                NSObject value = fromJson(item);
                if (value != null) {
                    items.add(value);
                }
            }
            // The array is sized to the kept items, so [1,null,2] becomes a two-slot array with no
            // empty slots.
            PListArray array = new PListArray(items.size());
            for (int i = 0; i < items.size(); i++) {
                array.setValue(i, items.get(i));
            }
            return array;
        }

        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return new NSNumber(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            String number = primitive.getAsString();
            // "42" becomes the long 42, while "4.0" and "1e3" become doubles;
            // "99999999999999999999" overflows a long and falls through to a double.
            if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
                try {
                    return new NSNumber(Long.parseLong(number));
                } catch (NumberFormatException e) {
                    // Too large for a long; kept as a real below.
                }
            }
            return new NSNumber(primitive.getAsDouble());
        }
        return new NSString(primitive.getAsString());
    }

    /**
     * DataMap.toJson calls this.
     */
    static String toJson(NSObject object) {
        return new Gson().toJson(toJsonElement(object));
    }

    private static JsonElement toJsonElement(NSObject object) {
        if (object instanceof NSDictionary) {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                // Null values are left out, matching how fromJson drops JSON nulls.
                if (entry.getValue() != null) {
                    json.add(entry.getKey(), toJsonElement(entry.getValue()));
                }
            }
            return json;
        }

        if (object instanceof NSArray || object instanceof NSSet) {
            JsonArray json = new JsonArray();
            // A set is written as an array, so it reads back as a PListArray.
            NSObject[] items = object instanceof NSArray ? ((NSArray) object).getArray() : ((NSSet) object).allObjects();
            for (NSObject item : items) {
                if (item != null) {
                    json.add(toJsonElement(item));
                }
            }
            return json;
        }

        if (object instanceof NSNumber) {
            NSNumber number = (NSNumber) object;
            // Booleans stay JSON true/false, integers are written as longs and any other number as
            // a double.
            if (number.isBoolean()) {
                return new JsonPrimitive(number.boolValue());
            }
            if (number.isInteger()) {
                return new JsonPrimitive(number.longValue());
            }
            return new JsonPrimitive(number.doubleValue());
        }

        if (object instanceof NSDate) {
            // Same form DBUtils reads back as a modify date.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // Dates are written in GMT to whole seconds, so milliseconds are lost, and fromJson
            // reads them back as plain strings.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return new JsonPrimitive(format.format(((NSDate) object).getDate()));
        }

        if (object instanceof NSData) {
            // Binary data becomes a base64 string and reads back as an NSString, not NSData.
            return new JsonPrimitive(((NSData) object).getBase64EncodedData());
        }

        if (object instanceof NSString) {
            return new JsonPrimitive(((NSString) object).getContent());
        }

        // Any other type is written as the string form of its Java object.
        return new JsonPrimitive(String.valueOf(object.toJavaObject()));
    }
}
