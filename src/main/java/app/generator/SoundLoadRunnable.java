/*
 * Runnable that captures a WhiteNoiseGenerator, a GeneratorState and a Handler, and when run
 * passes all three to the static WhiteNoiseGenerator.generateInBackground. The thread it runs on
 * depends on whoever posts or executes it.
 */
package app.generator;

import android.os.Handler;

import com.zenvira.whitenoise.generator.WhiteNoiseGenerator;

public final class SoundLoadRunnable implements Runnable {
    public final WhiteNoiseGenerator generator;
    public final GeneratorState state;
    public final Handler handler;

    public SoundLoadRunnable(WhiteNoiseGenerator generator, GeneratorState state, Handler handler) {
        this.generator = generator;
        this.state = state;
        this.handler = handler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        WhiteNoiseGenerator.generateInBackground(this.generator, this.state, this.handler);
    }
}
