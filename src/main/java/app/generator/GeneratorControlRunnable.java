/*
 * Runnable that carries a GeneratorControlView and a smooth flag fixed at construction, and when
 * run passes both to the static GeneratorControlView.notifyValueChangedFor.
 */
package app.generator;

import com.zenvira.whitenoise.generator.GeneratorControlView;

public final class GeneratorControlRunnable implements Runnable {
    public final GeneratorControlView control;
    public final boolean smooth;

    public GeneratorControlRunnable(GeneratorControlView control, boolean smooth) {
        this.control = control;
        this.smooth = smooth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GeneratorControlView.notifyValueChangedFor(this.control, this.smooth);
    }
}
