package com.zenvira.whitenoise.library.audio;

/**
 * Runs one 1/30 s animation frame on the engine given at construction.
 */
public final class AudioEngineRunnable implements Runnable {
	public final AudioEngine engine;

	public AudioEngineRunnable(AudioEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		engine.animate(1f / 30f);
	}
}
