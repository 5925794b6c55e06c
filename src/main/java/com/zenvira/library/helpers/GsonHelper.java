/*
 * Converts between JSON text, streams, org.json objects and Gson trees, and reads typed values out
 * of JsonObjects without throwing. Parsers return null on failure, serializers return an empty
 * string or empty object, and the typed getters return the caller's default; failures are caught
 * and logged under TAG. The getters all start from getJsonElementForKey and then coerce only JSON
 * primitives, so arrays, objects and JSON null give the default.
 */
package com.zenvira.library.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import android.text.TextUtils;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GsonHelper {
    public static final String TAG = "GsonHelper";

    /**
     * Returns null when the text parses to something other than an array, or does not parse at
     * all.
     */
    public static JsonArray arrayFromString(String jsonStr) {
        try {
            Gson g = new GsonBuilder().create();
            return g.fromJson(jsonStr, JsonArray.class);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse json string: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Empties the object in place by removing each key through the key-set iterator; a null object
     * is ignored.
     */
    public static void clear(JsonObject jsonObject) {
        if (jsonObject == null) return;

        Iterator<String> keys = jsonObject.keySet().iterator();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }

    public static boolean containsKey(JsonObject jsonObject, String key) {
        if (jsonObject == null) return false;
        return jsonObject.has(key);
    }

    /**
     * Round-trips through JSON text: the Gson tree is serialized and then parsed by org.json. On
     * failure the result is an empty JSONObject rather than null, so a failed conversion looks the
     * same as an empty one.
     */
    public static JSONObject convertGsonObject(JsonObject jsonObject) {
        try {
            Gson g = new GsonBuilder().create();
            String outString = g.toJson(jsonObject);
            return new JSONObject(outString);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to convert gson to JSONObject: " + ex.getMessage());
        }

        return new JSONObject();
    }

    /**
     * Copies each top-level key into a new Gson object, and a null input gives an empty object. A
     * failure on one key is logged and only that key is dropped.
     */
    public static JsonObject convertJSONObject(org.json.JSONObject jsonObject) {
        JsonObject out = new JsonObject();

        if (jsonObject == null) return out;

        Iterator<String> keys = jsonObject.keys();
        JsonParser parser = new JsonParser();
        while(keys.hasNext()) {
            try {
                String key = keys.next();
                Object incoming = jsonObject.get(key);
                if(incoming != null) {
                    JsonElement newValue = null;
                    // Strings are wrapped as they are, not parsed, so the string "42" stays a JSON
                    // string instead of becoming the number 42.
                    if(incoming instanceof String) {
                        newValue = new JsonPrimitive((String) incoming);
                    } else {
                        // Every other value is turned back into text and parsed leniently, so a
                        // nested JSONObject {"a":1} becomes a JsonObject, 7 becomes a number
                        // primitive and JSONObject.NULL ("null") becomes JsonNull.
                        String prepared = incoming.toString().trim();
                        JsonReader jsonReader = new JsonReader(new StringReader(prepared));
                        jsonReader.setLenient(true);
                        newValue = parser.parse(jsonReader);
                        Utils.tryCloseHandle(jsonReader);
                    }

                    if(newValue != null) {
                        out.add(key, newValue);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to copy value: " + ex.getMessage());
            }
        }

        return out;
    }

    /**
     * Adds deep copies of each source entry, so later changes to either object do not reach the
     * other. Destination keys with the same name are overwritten, keys only in the destination are
     * kept, and a null on either side does nothing.
     */
    public static void copy(JsonObject sourceObject, JsonObject destinationObject) {
        if (sourceObject == null || destinationObject == null) return;

        for (Map.Entry<String, JsonElement> entry : sourceObject.entrySet()) {
            destinationObject.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }

    /**
     * Reads a single JSON object from the stream with the default charset and returns null on
     * failure. The reader goes to Utils.tryCloseHandle on both success and failure, and it is
     * still null if creating it failed.
     */
    public static JsonObject fromStream(InputStream stream) {
        JsonObject jsonObject = null;
        JsonReader reader = null;

        try {
            Gson g = new GsonBuilder().create();
            reader = g.newJsonReader(new InputStreamReader(stream));
            jsonObject = g.fromJson(reader, JsonObject.class);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to read json from stream: " + ex.getMessage());
        }

        Utils.tryCloseHandle(reader);

        return jsonObject;
    }

    /**
     * Returns null for text that is not a JSON object, such as "[1]", or that fails to parse.
     */
    public static JsonObject fromString(String jsonStr) {
        try {
            Gson g = new GsonBuilder().create();
            return g.fromJson(jsonStr, JsonObject.class);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse json string: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Produces a plain Java value: true stays a Boolean, 3 stays a Number, "x" becomes a String,
     * and a nested object becomes its compact JSON text. Null, JSON null, arrays and conversion
     * failures all give "".
     */
    public static Object getAsObject(JsonElement element) {
        if (element == null) return "";
        try {
            if (element.isJsonPrimitive()) {
                JsonPrimitive pv = element.getAsJsonPrimitive();
                if (pv.isBoolean()) {
                    return pv.getAsBoolean();
                } else if (pv.isNumber()) {
                    return pv.getAsNumber();
                }
                return pv.getAsString();
            } else if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                return toString(object);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to convert element to string: " + ex.getMessage());
        }

        return "";
    }

    /**
     * A number is true when its int value is at least 1, so 1 and 5 give true, while 0, -2 and 0.9
     * (truncated to 0) give false. A string goes through Boolean.parseBoolean, so "TRUE" gives
     * true and "yes" gives false.
     */
    public static boolean getBoolForKey(JsonObject jsonObject, String key, boolean def) {
        JsonElement element = getJsonElementForKey(jsonObject, key);
        boolean result = def;

        if (element == null) {
            return result;
        }

        if (element.isJsonPrimitive()) {
            try {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isJsonNull()) {
                    result = def;
                } else if (primitive.isBoolean()) {
                    result = primitive.getAsBoolean();
                } else if (primitive.isNumber()) {
                    result = primitive.getAsInt() >= 1 ? true : false;
                } else if (primitive.isString()) {
                    result = Boolean.parseBoolean(primitive.getAsString());
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to read object for key: " + key + " as boolean: " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Numbers are read directly and strings are parsed, so 2 gives 2.0 and "2.5" gives 2.5. A
     * string such as "abc" throws inside the try, and the default is returned.
     */
    public static double getDoubleForKey(JsonObject jsonObject, String key, double def) {
        JsonElement element = getJsonElementForKey(jsonObject, key);
        double result = def;

        if (element == null) {
            return result;
        }

        if (element.isJsonPrimitive()) {
            try {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isJsonNull()) {
                    result = def;
                } else if (primitive.isNumber()) {
                    result = primitive.getAsDouble();
                } else if (primitive.isString()) {
                    String value = primitive.getAsString();
                    result = Double.parseDouble(value);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to read object for key: " + key + " as double: " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Follows the same rules as getDoubleForKey at float precision: "1e3" gives 1000.0, and an
     * unparsable string keeps the default.
     */
    public static float getFloatForKey(JsonObject jsonObject, String key, float def) {
        JsonElement element = getJsonElementForKey(jsonObject, key);
        float result = def;

        if (element == null) {
            return result;
        }

        if (element.isJsonPrimitive()) {
            try {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isJsonNull()) {
                    result = def;
                } else if (primitive.isNumber()) {
                    result = primitive.getAsFloat();
                } else if (primitive.isString()) {
                    String value = primitive.getAsString();
                    result = Float.parseFloat(value);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to read object for key: " + key + " as float: " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * A string must be a whole decimal number in int range. "12" gives 12, but "12.5" or
     * "3000000000" makes Integer.parseInt throw, and the default is kept.
     */
    public static int getIntForKey(JsonObject jsonObject, String key, int def) {
        JsonElement element = getJsonElementForKey(jsonObject, key);
        int result = def;

        if (element == null) {
            return result;
        }

        if (element.isJsonPrimitive()) {
            try {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isJsonNull()) {
                    result = def;
                } else if (primitive.isNumber()) {
                    result = primitive.getAsInt();
                } else if (primitive.isString()) {
                    String value = primitive.getAsString();
                    result = Integer.parseInt(value);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to read object for key: " + key + " as int: " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Gives the value only when it is an array; a missing key, a null object or any other type
     * gives null.
     */
    public static JsonArray getJsonArrayForKey(JsonObject jsonObject, String key) {
        JsonElement element = getJsonElementForKey(jsonObject, key);
        if(element != null) {
            if(element.isJsonArray()) {
                return element.getAsJsonArray();
            }
        }

        return null;
    }

    /**
     * Single lookup used by every getter here. A present key that holds JSON null returns
     * JsonNull, not null.
     */
    public static JsonElement getJsonElementForKey(JsonObject jsonObject, String key) {
        if(jsonObject != null) {
            if(jsonObject.has(key)) {
                return jsonObject.get(key);
            }
        }

        return null;
    }

    /**
     * Same as getJsonArrayForKey, but for nested objects.
     */
    public static JsonObject getJsonObjectForKey(JsonObject jsonObject, String key) {
        JsonElement element = getJsonElementForKey(jsonObject, key);
        if(element != null) {
            if(element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        }

        return null;
    }

    /**
     * Same coercion as getIntForKey with long range, so "3000000000" parses here.
     */
    public static long getLongForKey(JsonObject jsonObject, String key, long def) {
        JsonElement element = getJsonElementForKey(jsonObject, key);
        long result = def;

        if (element == null) {
            return result;
        }

        if (element.isJsonPrimitive()) {
            try {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isJsonNull()) {
                    result = def;
                } else if (primitive.isNumber()) {
                    result = primitive.getAsLong();
                } else if (primitive.isString()) {
                    String value = primitive.getAsString();
                    result = Long.parseLong(value);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to read object for key: " + key + " as long: " + ex.getMessage());
            }
        }

        return result;
    }

    public static String getStringForKey(JsonObject jsonObject, String key) {
        return getStringForKey(jsonObject, key, null);
    }

    /**
     * Returns only string primitives: a number 5 or a boolean true keeps the default and is not
     * converted to "5" or "true".
     */
    public static String getStringForKey(JsonObject jsonObject, String key, String def) {
        JsonElement element = getJsonElementForKey(jsonObject, key);
        String result = def;

        if (element == null) {
            return result;
        }

        if (element.isJsonPrimitive()) {
            try {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isJsonNull()) {
                    result = def;
                } else if (primitive.isString()) {
                    result = primitive.getAsString();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to read object for key: " + key + " as string: " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Unlike getStringForKey, this converts any primitive to text, so 5 at the index gives "5". An
     * index at or past the end, a null array or a non-primitive element gives the default.
     */
    public static String getStringFromArray(JsonArray jsonArray, int index, String def) {
        String result = def;

        if(jsonArray != null) {
            if (index < jsonArray.size()) {
                JsonElement element = jsonArray.get(index);
                if (element != null) {
                    if (element.isJsonPrimitive()) {
                        result = element.getAsString();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes every override entry into original and returns that same object, so the caller's
     * object is changed. Values are shared with override, not copied. For {"a":1,"b":2} merged
     * with {"b":3,"c":4}, the result is {"a":1,"b":3,"c":4}.
     */
    public static JsonObject merge(JsonObject original, JsonObject override) {
        if (override == null) return original;

        for (Map.Entry<String, JsonElement> entry : override.entrySet()) {
            if (!original.has(entry.getKey())) {
                original.add(entry.getKey(), entry.getValue());
            } else {
                if (!original.get(entry.getKey()).equals(entry.getValue())) {
                    original.remove(entry.getKey());
                    original.add(entry.getKey(), entry.getValue());
                }
            }
        }

        return original;
    }

    /**
     * Each set overload ignores a null object or a null or empty key, and replaces any value
     * already under the key.
     */
    public static void set(JsonObject jsonObject, String key, long val) {
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(key)) {
            jsonObject.add(key, new JsonPrimitive(val));
        }
    }

    public static void set(JsonObject jsonObject, String key, String val) {
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(key)) {
            jsonObject.add(key, new JsonPrimitive(val));
        }
    }

    public static void set(JsonObject jsonObject, String key, boolean val) {
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(key)) {
            jsonObject.add(key, new JsonPrimitive(val));
        }
    }

    public static String toString(JsonObject jsonObject) {
        return toString(jsonObject, false);
    }

    /**
     * Returns "" for a null object or a serialization failure; prettyPrint spreads the output over
     * indented lines.
     */
    public static String toString(JsonObject jsonObject, boolean prettyPrint) {
        if (jsonObject == null) return "";

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            if (prettyPrint) {
                gsonBuilder.setPrettyPrinting();
            }

            Gson g = gsonBuilder.create();
            return g.toJson(jsonObject);
        } catch (Exception ex) {
            Log.e(TAG, "Error converting to JSON string: " + ex.getMessage());
        }

        return "";
    }
}
