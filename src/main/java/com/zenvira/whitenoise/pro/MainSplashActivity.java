package com.zenvira.whitenoise.pro;

import com.zenvira.whitenoise.library.WhiteNoiseSplashActivity;

/**
 * Empty subclass; all splash behavior is inherited from WhiteNoiseSplashActivity.
 */
public class MainSplashActivity extends WhiteNoiseSplashActivity
{
}
