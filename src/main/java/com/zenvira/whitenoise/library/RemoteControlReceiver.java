/*
 * Receives media-button broadcasts and turns released keys into playback commands on the shared
 * WhiteNoiseEngine instance. onReceive sets up logging and hands the intent to handleMediaButton,
 * which is public and static so other code can call it directly. Two gates are checked in order
 * before the engine is touched: the static ignoreRemoteEvents flag, then the
 * "disable_remote_controls" preference. After the key is dispatched, the engine is asked to
 * refresh views.
 */
package com.zenvira.whitenoise.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

public class RemoteControlReceiver extends BroadcastReceiver
{
    /**
     * Starts as true, so every media button is dropped until other code sets it to false. Being
     * static, it is shared by all receiver instances and by direct callers of handleMediaButton.
     */
    public static boolean ignoreRemoteEvents = true;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Allow logging initialization
        com.zenvira.library.Log.init(context, true);

        // Handle media buttons
        handleMediaButton(context, intent);
    }

    /**
     * Returns true only when the event reached the engine without an exception. It returns false
     * for a wrong action, a non-release event, either gate being closed, or a thrown exception.
     */
    public static boolean handleMediaButton(Context context, Intent intent) 
    {
        String intentAction = intent.getAction();
        if (intentAction == null || !intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) 
        {
            return false;
        }

        // Only act on key release
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_UP)
            return false;

        // The engine does not want remote control events
        final int keyCode = event.getKeyCode();
        // Resolved before the gates so that the messages for dropped events can name the key.
        final String keyName = keyName(keyCode);
        if (ignoreRemoteEvents)
        {
            Log.d("RemoteControlReceiver", "Ignoring remote media button event with name: " + keyName + "(" + keyCode + "). Engine does not want events.");
            return false;
        }

        // The user has disabled remote control events
        SharedPreferences prefs = context.getSharedPreferences(Utils.getPrefsName(context), Context.MODE_PRIVATE);
        // A missing preference reads as false, so remote controls stay enabled unless the user has
        // set it.
        boolean disableRemoteControls = prefs.getBoolean("disable_remote_controls", false);
        if (disableRemoteControls)
        {
            Log.d("RemoteControlReceiver", "Ignoring remote media button event with name: " + keyName + "(" + keyCode + "). Remote controls disabled by user.");
            return false;
        }

        Log.d("RemoteControlReceiver", "Received remote media button event with name: " + keyName);
        try
        {
            // Exceptions from getting the engine or from any of its calls are caught below,
            // logged, and turned into a false result.
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
            switch (keyCode)
            {
                // Previous and next each end with the same playSound() call the PLAY key makes.
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    engine.prevScene(false);
                    engine.playSound();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    engine.nextScene(false);
                    engine.playSound();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    engine.stopSound();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    engine.playSound();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    engine.togglePlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    engine.stopSound();
                    break;
            }

            // Also runs for key codes outside the switch. For example, a release of any other key
            // still refreshes views and returns true.
            engine.notifyApp("REFRESH_VIEWS", null);
            return true;
        }
        catch (Exception e)
        {
            Log.e("RemoteControlReceiver", "Exception handling remote media button event: " + e.getMessage());
        }

        return false;
    }

    /**
     * Maps only the six handled media keys; any other code gives "UNKNOWN". The name is used only
     * in log messages.
     */
    private static String keyName(int keyCode)
    {
        String keyName = "UNKNOWN";
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                keyName = "PREVIOUS";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                keyName = "NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                keyName = "PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                keyName = "PLAY";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                keyName = "STOP";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                keyName = "PLAY_PAUSE";
                break;
        }

        return keyName;
    }
}
