/*
 * Entry activity that adds nothing of its own; onCreate only hands off to MainActivityBase.
 */
package com.zenvira.whitenoise.pro;

import android.os.Bundle;

import app.main.MainActivityBase;

public class MainActivity extends MainActivityBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

}
