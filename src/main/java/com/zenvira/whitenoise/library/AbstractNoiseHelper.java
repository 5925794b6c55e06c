/*
 * An abstract class with no fields, methods or constructors of its own.
 */
package com.zenvira.whitenoise.library;

public abstract class AbstractNoiseHelper {}
