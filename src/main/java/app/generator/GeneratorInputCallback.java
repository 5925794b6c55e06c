/*
 * InputDialog callback bound to one GeneratorControlView; each received string is passed unparsed,
 * together with the control, to the static GeneratorControlView.applyTypedValueFor.
 */
package app.generator;

import com.zenvira.library.views.InputDialog;
import com.zenvira.whitenoise.generator.GeneratorControlView;

public final class GeneratorInputCallback implements InputDialog.InputCallback {
    public final GeneratorControlView control;

    public GeneratorInputCallback(GeneratorControlView control) {
        this.control = control;
    }

    @Override // com.zenvira.library.views.InputDialog.InputCallback
    public final void onTextReceived(String str) {
        GeneratorControlView.applyTypedValueFor(this.control, str);
    }
}
