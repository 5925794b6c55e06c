package plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;

/**
 * A fixed-size property-list array (dd-plist NSArray) whose nested dictionaries and arrays are
 * DataMap and PListArray. Slots never set stay null.
 */
public class PListArray extends NSArray {

    public PListArray() {
        super(0);
    }

    public PListArray(int length) {
        super(length);
    }

    @Override
    public void setValue(int index, Object value) {
        super.setValue(index, value == null ? null : DataMap.wrap(value instanceof NSObject ? (NSObject) value : NSObject.fromJavaObject(value)));
    }

    public void set(int index, Object value) {
        setValue(index, value);
    }

    public NSObject get(int index) {
        return objectAtIndex(index);
    }

    public NSObject objectAt(int index) {
        return objectAtIndex(index);
    }

    public int size() {
        return count();
    }

    public String toXmlPropertyList() {
        return toXMLPropertyList();
    }
}
