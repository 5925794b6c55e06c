package com.zenvira.whitenoisebase.app;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the older screens. handleIntent is the hook each screen overrides for the intent it was
 * started with; by default there is nothing to handle.
 */
public class BaseActivity extends AppCompatActivity {

    protected void handleIntent(Intent intent) {
    }
}
