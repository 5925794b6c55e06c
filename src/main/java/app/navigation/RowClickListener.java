/*
 * Captures a list view, a position and an item view at construction. Each onClick passes those
 * three, plus the clicked view, to the static NavigationStaticListView.dispatchItemClick, so the
 * handler knows which row fired.
 */
package app.navigation;

import android.view.View;

import com.zenvira.whitenoise.app.navigation.NavigationStaticListView;

public final class RowClickListener implements View.OnClickListener {
    public final NavigationStaticListView listView;
    public final int position;
    public final View itemView;

    public RowClickListener(NavigationStaticListView listView, int position, View itemView) {
        this.listView = listView;
        this.position = position;
        this.itemView = itemView;
    }

    @Override
    public final void onClick(View p0) {
        NavigationStaticListView.dispatchItemClick(this.listView, this.position, this.itemView, p0);
    }
}
