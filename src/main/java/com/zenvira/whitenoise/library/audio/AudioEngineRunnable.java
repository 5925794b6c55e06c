package com.zenvira.whitenoise.library.audio;

/**
 * Forwards run() to AudioEngine$1.invokeAnimate with the engine given at construction.
 */
public final class AudioEngineRunnable implements Runnable {
	public final AudioEngine$1 engine;

	public AudioEngineRunnable(AudioEngine$1 engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		AudioEngine$1.invokeAnimate(engine);
	}
}
