/*
 * Adapts WhiteNoiseEngine.CrossFadeListener so that a completed fade calls
 * WhiteNoiseEngine$11.invokeFadeInComplete with the object given at construction.
 */
package com.zenvira.whitenoise.library;

public final class CrossFadeCompleteListener implements WhiteNoiseEngine.CrossFadeListener
{
  public final WhiteNoiseEngine$11 outerClass;

  public CrossFadeCompleteListener(WhiteNoiseEngine$11 engine)
  {
    outerClass = engine;
  }

  @Override
  public final void onFadeComplete()
  {
    WhiteNoiseEngine$11.invokeFadeInComplete(outerClass);
  }
}
