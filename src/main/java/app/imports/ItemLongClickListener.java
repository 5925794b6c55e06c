/*
 * Forwards list long clicks to ImportFragment.handleItemLongClick, which returns false so the long
 * click stays unconsumed.
 */
package app.imports;

import android.view.View;
import android.widget.AdapterView;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    @Override // android.widget.AdapterView.OnItemLongClickListener
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        return ImportFragment.handleItemLongClick(adapterView, view, position, id);
    }
}
