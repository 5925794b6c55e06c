/*
 * Wraps WhiteNoiseEngine.runEngineUpdate for the engine captured at construction, so the call can
 * be passed around as a Runnable.
 */
package com.zenvira.whitenoise.library;

public final class EngineUpdateRunnable implements Runnable
{
  public final WhiteNoiseEngine engine;

  public EngineUpdateRunnable(WhiteNoiseEngine engine)
  {
    this.engine = engine;
  }

  @Override
  public final void run()
  {
    WhiteNoiseEngine.runEngineUpdate(engine);
  }
}
