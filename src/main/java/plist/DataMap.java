package plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Map;
import java.util.Set;

/**
 * A property-list dictionary (dd-plist NSDictionary) whose nested dictionaries and arrays are
 * always DataMap and PListArray. It writes itself as an XML property list or as JSON; PListParser
 * reads both forms back.
 */
public class DataMap extends NSDictionary {

    public DataMap() {
        super();
    }

    /**
     * Every value stored goes through here, so nested containers are converted on the way in.
     */
    @Override
    public NSObject put(String key, NSObject obj) {
        return super.put(key, wrap(obj));
    }

    public NSObject putValue(String key, Object value) {
        return put(key, value);
    }

    public NSObject putObject(String key, NSObject value) {
        return put(key, value);
    }

    public NSObject putString(String key, String value) {
        return put(key, value);
    }

    public NSObject putInt(String key, int value) {
        return put(key, value);
    }

    public NSObject putArray(String key, PListArray array) {
        return put(key, array);
    }

    public NSObject getObject(String key) {
        return objectForKey(key);
    }

    public NSObject valueForKey(String key) {
        return objectForKey(key);
    }

    public boolean hasKey(String key) {
        return containsKey(key);
    }

    public Set<String> keys() {
        return keySet();
    }

    public String serialize() {
        return toXMLPropertyList();
    }

    public String toPropertyListString() {
        return toXMLPropertyList();
    }

    public String toXmlPropertyList() {
        return toXMLPropertyList();
    }

    public String toJson() {
        return PListParser.toJson(this);
    }

    /**
     * Turns plain dd-plist dictionaries and arrays (and Java maps, lists and arrays already
     * converted by NSObject.fromJavaObject) into DataMap and PListArray, recursively.
     */
    static NSObject wrap(NSObject value) {
        if (value instanceof NSDictionary && !(value instanceof DataMap)) {
            DataMap map = new DataMap();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) value).entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
            return map;
        }
        if (value instanceof NSArray && !(value instanceof PListArray)) {
            NSObject[] items = ((NSArray) value).getArray();
            PListArray array = new PListArray(items.length);
            for (int i = 0; i < items.length; i++) {
                array.setValue(i, items[i]);
            }
            return array;
        }
        return value;
    }
}
