/*
 * Wraps WhiteNoiseEngine.runEngineStop for the engine captured at construction, so the call can be
 * passed around as a Runnable.
 */
package com.zenvira.whitenoise.library;

public final class EngineStopRunnable implements Runnable
{
  public final WhiteNoiseEngine engine;

  public EngineStopRunnable(WhiteNoiseEngine engine)
  {
    this.engine = engine;
  }

  @Override
  public final void run()
  {
    WhiteNoiseEngine.runEngineStop(engine);
  }
}
