/*
 * Forwards each check-state change of a row's favorite check box to the owning SceneAdapter, which
 * reads the row position from the box's tag.
 */
package app.imports;

import android.widget.CompoundButton;

public final class FavoriteCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SceneAdapter adapter;

    public FavoriteCheckListener(SceneAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.onRowCheckChanged(buttonView, isChecked);
    }
}
