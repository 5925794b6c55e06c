/*
 * Shared base for the app's screen fragments: it finds the host activity's toolbar, tab bar and
 * action bar, and turns engine broadcasts into overridable hooks. A receiver registered on the
 * application context lives from onCreate to onDestroy, so broadcasts still arrive while the
 * fragment is not visible. Refresh and init broadcasts call refreshView, category changes call
 * onStateChanged, and scheduler updates call onSchedulerEvent, all empty here for subclasses to
 * fill. An audio failure shows a blocking dialog offering help or a restart.
 */
package com.zenvira.whitenoise.app.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import common.app.res.values.IdResources;
import common.app.res.values.StringResources;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.app.AppHelpers;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.ServiceController;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public abstract class WhiteNoiseFragment extends Fragment implements EngineBroadcastReceiver.EngineBroadcastListener {

    private EngineBroadcastReceiver engineReceiver;

    /**
     * Returns null when detached; otherwise the host's view with that id, which may itself be
     * null.
     */
    protected TabLayout getTabLayout() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return null;
        }

        return activity.findViewById(IdResources.tabLayout);
    }

    protected void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public Context getAppContext() {
        return CoreApp.getApp();
    }

    protected Toolbar getToolbar() {
        FragmentActivity activity = getActivity();

        if(activity == null) {
            return null;
        }

        return activity.findViewById(IdResources.toolbar);
    }

    /**
     * The TabLayout is handled as a HorizontalScrollView, its superclass, since only visibility
     * changes.
     */
    protected void hideTabBar() {
        HorizontalScrollView root = getTabLayout();
        if(root != null) {
            root.setVisibility(View.GONE);
        }
    }

    protected void onStateChanged() {

    }

    protected void onSchedulerEvent(Event event, int state) {

    }

    /**
     * The cast assumes an AppCompatActivity host; null while detached.
     */
    protected void invalidateMenu() {
        AppCompatActivity act = (AppCompatActivity)getActivity();
        if(act != null) {
            act.supportInvalidateOptionsMenu();
        }
    }

    protected void refreshView() {

    }

    protected ActionBar getActionBar() {
        AppCompatActivity act = (AppCompatActivity)getActivity();
        if(act == null) {
            return null;
        }
        return act.getSupportActionBar();
    }

    protected void checkMissingSounds() {
        FragmentActivity act = getActivity();

        // Only a CoreActivity host resolves missing sounds, for the current scene; other hosts do
        // nothing.
        if(act instanceof CoreActivity) {
            ((CoreActivity)act).resolveMissingSounds(WhiteNoiseEngine.sharedInstance(getAppContext()).getPlayItem().scene());
        }
    }

    protected void showTabBar() {
        HorizontalScrollView root = getTabLayout();
        if(root != null) {
            root.setVisibility(View.VISIBLE);
        }
    }

    public boolean onKey(int keyCode,  KeyEvent event) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register this fragment for engine broadcast notifications.
        engineReceiver = EngineBroadcastReceiver.newReceiver(this);
        // Registered on the application context, not the activity, matching the unregister in
        // onDestroy.
        engineReceiver.startListening(getAppContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister for broadcast notifications
        if(engineReceiver != null) {
            engineReceiver.stopListening(getAppContext());
            engineReceiver = null;
        }
    }

    public void onReceiveEngineBroadcast(Context receiver, Intent intent) {
        // A null intent or a missing or empty action is ignored; actions match without regard to
        // case.
        String action = intent != null ? intent.getAction() : "";

        if(action == null || action.length() == 0) {
            return;
        }

        if(action.equalsIgnoreCase("INIT_COMPLETE")) {
            Log.d("WhiteNoiseFragment", "Refreshing views from engine INIT_COMPLETE notification.");
            refreshView();
        } else if(action.equalsIgnoreCase("REFRESH_VIEWS")){
            Log.d("WhiteNoiseFragment", "Refreshing views from engine REFRESH_VIEWS notification.");
            refreshView();
        } else if(action.equalsIgnoreCase("CATEGORY_CHANGE")) {
            onStateChanged();
        } else if(action.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")) {
            // The event is read from a parcelable extra and its state from "eventState",
            // defaulting to 0 when absent.
            onSchedulerEvent((Event)intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event"), intent.getIntExtra("eventState", 0));
        } else if(action.equalsIgnoreCase("ERROR_AUDIO_FAIL")) {
            Log.e("WhiteNoiseFragment", "Received notification that audio has failed.");
            FragmentActivity act = getActivity();
            // The dialog needs an attached fragment for getString and a live activity to show in,
            // so it is skipped while finishing.
            if(!isAdded() || act == null || act.isFinishing()) {
                Log.d("WhiteNoiseFragment", "Unable to show audio failed alert while finishing.");
                return;
            }

            String appName = getString(R.string.app_name);
            String message = String.format(getString(R.string.error_audio_message), appName);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(StringResources.error_audio_title));
            builder.setMessage(message);
            builder.setCancelable(false);
            // Buttons get null listeners here and real ones after show, because replacing the
            // button's click listener keeps the dialog from closing on a tap.
            builder.setNegativeButton(StringResources.problem_title, null);
            builder.setPositiveButton(StringResources.restart, null);
            AlertDialog alert = builder.show();

            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> {
                AppHelpers.showProblemHelp(getActivity());
            });

            // Restart stops playback and then exits the app; help leaves the dialog open.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                WhiteNoiseEngine.sharedInstance(getAppContext()).stopSound();
                ServiceController.sharedInstance(getAppContext()).exitApp();
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not just the first.
        AppHelpers.onActivityResumed(getActivity());
    }
}
