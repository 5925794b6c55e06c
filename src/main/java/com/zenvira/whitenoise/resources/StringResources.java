package com.zenvira.whitenoise.resources;

/**
 * String resources under the names the code uses, as the generated R constants.
 */
@SuppressWarnings("ALL")
public abstract class StringResources
    {
    }
