/*
 * Orders Events by their own compareTo; any non-Event argument throws ClassCastException.
 */
package app.main;

import com.zenvira.whitenoise.library.events.Event;

import java.util.Comparator;

public final class EventComparator implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) {
        return ((Event) lhs).compareTo((Event) rhs);
    }
}
