package app.imports;

import java.util.Comparator;

import com.google.gson.JsonObject;

/**
 * Sorts import file entries newest first; any other element type fails with ClassCastException.
 */
public final class ImportDateComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ImportListAdapter.compareImports((JsonObject) obj, (JsonObject) obj2);
    }
}
