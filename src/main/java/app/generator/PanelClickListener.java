/*
 * Click listener holding a GeneratorCoreActivity; each click calls the static
 * GeneratorCoreActivity.onPreviewClick with that activity and the clicked view.
 */
package app.generator;

import android.view.View;

import com.zenvira.whitenoise.generator.GeneratorCoreActivity;

public final class PanelClickListener implements View.OnClickListener {
    public final GeneratorCoreActivity panel;

    public PanelClickListener(GeneratorCoreActivity panel) {
        this.panel = panel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        GeneratorCoreActivity.onPreviewClick(this.panel, view);
    }
}
