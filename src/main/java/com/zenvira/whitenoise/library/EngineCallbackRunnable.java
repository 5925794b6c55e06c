/*
 * Wraps WhiteNoiseEngine.runEngineCallback for the engine captured at construction, so the call
 * can be passed around as a Runnable.
 */
package com.zenvira.whitenoise.library;

public final class EngineCallbackRunnable implements Runnable
{
  public final WhiteNoiseEngine engine;

  public EngineCallbackRunnable(WhiteNoiseEngine engine)
  {
    this.engine = engine;
  }

  @Override
  public final void run()
  {
    WhiteNoiseEngine.runEngineCallback(engine);
  }
}
