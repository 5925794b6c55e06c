package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

/**
 * Asks the user to rate the app once it has been used for a while. Events (startup passes of the
 * main screen) and the days since the first one are counted in the "appRater" preferences. The
 * rating dialog asks for stars: a good rating offers the app's store page, a poor one offers to
 * send feedback. After either answer the app no longer asks; "not now" starts the count again.
 */
public class AppRater {

    public static final String TAG = "AppRater";

    private static final long EVENTS_UNTIL_PROMPT = 10;
    private static final long DAYS_UNTIL_PROMPT = 5;
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    // Ratings from this number of stars up count as good
    private static final int GOOD_RATING = 4;

    private static final String KEY_EVENTS = "events";
    private static final String KEY_FIRST_EVENT = "first_event";
    private static final String KEY_READY = "ready";
    private static final String KEY_DONE = "done";

    private static AppRater sInstance;

    private final Context mContext;
    private final PreferenceStore mStore;
    private boolean mEnabled = true;

    public static synchronized AppRater sharedInstance(Context context) {
        if(sInstance == null) {
            sInstance = new AppRater(context.getApplicationContext());
        }
        return sInstance;
    }

    private AppRater(Context context) {
        mContext = context;
        mStore = PreferenceStore.withName(context, "appRater");
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * The next event that may prompt asks at once, whatever the counts.
     */
    public void setReadyToRate() {
        mStore.putBool(KEY_READY, true);
        mStore.putBool(KEY_DONE, false);
    }

    /**
     * Counts one event and, if allowPrompt and the app has been used long enough, asks to rate.
     */
    public void recordEvent(Activity activity, boolean allowPrompt) {
        long now = System.currentTimeMillis();
        if(mStore.getLong(KEY_FIRST_EVENT, 0) == 0) {
            mStore.putLong(KEY_FIRST_EVENT, now);
        }
        mStore.putLong(KEY_EVENTS, mStore.getLong(KEY_EVENTS, 0) + 1);

        if(allowPrompt && mEnabled && isReadyToRate() && activity != null && !activity.isFinishing()) {
            showRatingDialog(activity);
        }
    }

    /**
     * Opens the app's page in the store; the app does not ask again.
     */
    public void rateApp(Activity activity) {
        mStore.putBool(KEY_DONE, true);
        mStore.putBool(KEY_READY, false);
        Utils.openURL(activity != null ? activity : mContext, Utils.getAppURL(mContext));
    }

    public String description() {
        return String.format(Locale.US, "AppRater enabled: %b, events: %d, days: %d, ready: %b, done: %b",
                mEnabled, mStore.getLong(KEY_EVENTS, 0), getDaysSinceFirstEvent(),
                mStore.getBool(KEY_READY, false), mStore.getBool(KEY_DONE, false));
    }

    private long getDaysSinceFirstEvent() {
        long first = mStore.getLong(KEY_FIRST_EVENT, 0);
        if(first == 0) return 0;
        return (System.currentTimeMillis() - first) / DAY_MILLIS;
    }

    private boolean isReadyToRate() {
        if(mStore.getBool(KEY_DONE, false)) return false;
        if(mStore.getBool(KEY_READY, false)) return true;
        return mStore.getLong(KEY_EVENTS, 0) >= EVENTS_UNTIL_PROMPT && getDaysSinceFirstEvent() >= DAYS_UNTIL_PROMPT;
    }

    /**
     * Counting starts again from now, so the app asks again after the same period.
     */
    private void postpone() {
        mStore.putBool(KEY_READY, false);
        mStore.putLong(KEY_EVENTS, 0);
        mStore.putLong(KEY_FIRST_EVENT, System.currentTimeMillis());
    }

    private void finishRating() {
        mStore.putBool(KEY_DONE, true);
        mStore.putBool(KEY_READY, false);
    }

    private void showRatingDialog(final Activity activity) {
        Log.d(TAG, "Asking to rate: " + description());
        final Bundle texts = RemoteConfigHelper.sharedInstance(mContext).getRatingValues();

        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1.0f);
        FrameLayout container = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        container.addView(ratingBar, params);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(texts.getString("neutralTitle"));
        builder.setMessage(texts.getString("neutralText"));
        builder.setView(container);
        builder.setNegativeButton(texts.getString("neutralAction"), (dialog, which) -> postpone());
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if(!fromUser) return;
            dialog.dismiss();
            if(rating >= GOOD_RATING) {
                showPositiveDialog(activity, texts);
            } else {
                showNegativeDialog(activity, texts);
            }
        });

        dialog.show();
    }

    private void showPositiveDialog(final Activity activity, Bundle texts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(texts.getString("positiveTitle"));
        builder.setMessage(texts.getString("positiveText"));
        builder.setPositiveButton(texts.getString("positiveAction"), (dialog, which) -> rateApp(activity));
        builder.setNegativeButton(texts.getString("neutralAction"), (dialog, which) -> postpone());
        builder.setCancelable(false);
        builder.create().show();
    }

    private void showNegativeDialog(final Activity activity, Bundle texts) {
        finishRating();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(texts.getString("negativeTitle"));
        builder.setMessage(texts.getString("negativeText"));
        builder.setPositiveButton(texts.getString("negativeAction"), (dialog, which) -> Utils.sendFeedback(activity));
        builder.setNegativeButton(texts.getString("neutralAction"), null);
        builder.create().show();
    }
}
