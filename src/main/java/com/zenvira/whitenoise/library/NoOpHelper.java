/*
 * Offers an empty static method that does nothing when called.
 */
package com.zenvira.whitenoise.library;

public abstract class NoOpHelper {

  public static void noOp() {}
}
