/*
 * A splash screen that waits for the sound engine to finish initialising before marking the app
 * ready. onStart registers an engine broadcast receiver and seeds the ready flag from the engine's
 * current state, so an engine that finished earlier still lets the splash proceed. After that,
 * INIT_COMPLETE sets ready and INIT_UPDATE replaces the progress text. onStop unregisters and
 * drops the receiver.
 */
package com.zenvira.whitenoise.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.zenvira.library.Log;
import com.zenvira.library.views.SplashActivity;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;
import com.zenvira.whitenoise.pro.R;

@SuppressLint("CustomSplashScreen")
public class WhiteNoiseSplashActivity extends SplashActivity implements EngineBroadcastReceiver.EngineBroadcastListener {

    private EngineBroadcastReceiver _engineReceiver;

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing or empty action is ignored.
        if( action == null || action.length() == 0 )
            return;

        if( "INIT_COMPLETE".equals(action) )
        {
            Log.i("SplashActivity", "Splash received INIT_COMPLETE. Launching MainActivity...");
            setAppReady(true);
        }
        else if( "INIT_UPDATE".equals(action))
        {
            // A missing or empty message falls back to the init_warming_up string resource.
            String message = intent.getStringExtra("init_message");
            if( message == null || message.length() == 0 )
            {
                message = getString(R.string.init_warming_up);
            }
            setProgressText(message);
        }
    }

    @Override
    protected void onStart() {
        // Listening starts before the engine state is read, so a completion broadcast sent between
        // the two steps is still caught.
        _engineReceiver = EngineBroadcastReceiver.newReceiver(this);
        _engineReceiver.startListening(this);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        setAppReady(engine.isInitialized());
        Log.i("SplashActivity", "Starting Splash with App Ready: " + isAppReady());

        super.onStart();
    }

    @Override
    protected void onStop() {
        if( _engineReceiver != null ) {
            _engineReceiver.stopListening(this);
            _engineReceiver = null;
        }
        super.onStop();
    }

}
