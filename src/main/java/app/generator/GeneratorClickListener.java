/*
 * Click listener bound to one GeneratorControlView; each click passes that control and the clicked
 * view to the static GeneratorControlView.showInputDialogFor.
 */
package app.generator;

import android.view.View;

import com.zenvira.whitenoise.generator.GeneratorControlView;

public final class GeneratorClickListener implements View.OnClickListener {
    public final GeneratorControlView control;

    public GeneratorClickListener(GeneratorControlView control) {
        this.control = control;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        GeneratorControlView.showInputDialogFor(this.control, view);
    }
}
