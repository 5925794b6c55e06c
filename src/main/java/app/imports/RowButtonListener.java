/*
 * Forwards clicks on a row's image button to SceneAdapter.onRowButtonClicked, passing the button
 * it was built for and the clicked view, whose tag must hold an Integer row position.
 */
package app.imports;

import android.view.View;
import android.widget.ImageButton;

public final class RowButtonListener implements View.OnClickListener {
    public final SceneAdapter adapter;
    public final ImageButton button;

    public RowButtonListener(SceneAdapter adapter, ImageButton button) {
        this.adapter = adapter;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        adapter.onRowButtonClicked(button, view);
    }
}
