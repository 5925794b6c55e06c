package com.zenvira.whitenoise.pro;

import core.SplashActivityBase;

/**
 * Empty subclass; all splash behavior is inherited from SplashActivityBase.
 */
public class MainSplashActivity extends SplashActivityBase
{
}
