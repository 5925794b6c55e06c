/*
 * Forwards list item clicks to the static NavigationActivity.handleItemClick, passing the owning
 * activity along with p0, p1 and p2, so the handler knows which activity receives the click.
 */
package app.navigation;

import android.view.View;
import android.widget.ListAdapter;

import com.zenvira.whitenoise.app.navigation.NavigationActivity;
import com.zenvira.whitenoise.app.navigation.NavigationStaticListView;

public final class ItemClickAdapter implements NavigationStaticListView.ItemClickListener {
    public final NavigationActivity owner;

    public ItemClickAdapter(NavigationActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(ListAdapter p0, int p1, View p2) {
        NavigationActivity.handleItemClick(this.owner, p0, p1, p2);
    }
}
