/*
 * Shows a themed splash screen and then hands off to the app's main activity. onCreate styles the
 * layout from theme attributes (background, text and tint colors, footer text, image) and hides
 * the progress group. Each onStart posts a timer on the main looper and each onStop cancels it, so
 * the timeout fires only while the screen is visible. When it fires, a ready app launches the main
 * activity with the splash's own intent forwarded. Otherwise the progress group is shown, and a
 * later setAppReady(true) triggers the launch.
 */
package com.zenvira.library.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.AppResources;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    private static final String SPLASH_IMAGE_NAME = "splash";

    public static final String TAG = "SplashActivity";
    public static final long TRANSITION_TIME_MILLIS = 500;

    private Handler _handler;
    private Runnable _transitionRunnable;
    /**
     * Starts true, so unless setAppReady(false) is called before the timer fires, the first
     * timeout launches the main activity directly.
     */
    private boolean _appReady = true;

    /**
     * Static bridge that the timer lambda calls to reach the private instance method.
     */
    public static void onTransitionTimeout(SplashActivity instance) {
        instance.onTransitionTimeout();
    }

    private TextView _progressText;
    private ViewGroup _progressGroup;
    private void hideProgress(){
        if ( _progressGroup != null ){
            _progressGroup.setVisibility(View.INVISIBLE);
        }
    }

    private void onTransitionTimeout(){

        if ( isAppReady() ){
            Log.d(TAG, "App is ready, switching to main activity.");
            launchMainActivity(); // Switch to the main activity.
        } else {
            Log.d(TAG, "App is not ready, showing progress.");
            showProgress();
        }

    }

    private void showProgress(){
        if ( _progressGroup != null ){
            _progressGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any pending runnable first, so at most one timeout is queued. The handler is bound
     * to the main looper, so the timeout runs on the UI thread 500 ms after onStart.
     */
    private void startTransitionTimer(){
        stopTransitionTimer();
        _handler = new Handler(Looper.getMainLooper());

        _transitionRunnable = () -> onTransitionTimeout(this);
        Log.d(TAG, "Starting transition with delay: " + TRANSITION_TIME_MILLIS);
        _handler.postDelayed(_transitionRunnable, TRANSITION_TIME_MILLIS);
    }

    private void stopTransitionTimer(){
        if ( _handler != null ) {
            Log.d(TAG, "Stopping transition timer.");
            // removeCallbacks matches by instance, so it needs the same runnable that was posted.
            // Clearing both fields makes a second stop a no-op.
            _handler.removeCallbacks(_transitionRunnable);
            _handler = null;
            _transitionRunnable = null;
        }
    }

    public boolean isAppReady(){
        return _appReady;
    }

    protected void launchMainActivity(){

        try {
            Log.d(TAG, "Creating main activity intent...");
            Intent origIntent = getIntent();
            // Copying the splash intent carries its action, data and extras over to the main
            // activity, which is resolved by class name within this package.
            Intent mainIntent = new Intent(origIntent);
            mainIntent.setClassName(getPackageName(), Utils.getMainActivityClassName(this));

            mainIntent.putExtras(origIntent);
            // Together, CLEAR_TOP and SINGLE_TOP bring an existing main activity instance forward,
            // clear anything above it and deliver the intent to it rather than creating another.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Uri uri = mainIntent.getData();
            if (uri != null) {
                mainIntent.setData(uri);
                // Lets the main activity read the forwarded data URI.
                mainIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            startActivity(mainIntent);
            overridePendingTransition(AppResources.anim.fade_in, AppResources.anim.fade_out);
            // Finishing removes the splash from the back stack. On any exception the splash stays
            // open and shows a short toast.
            finish();

        } catch (Exception e) {
            Log.e(TAG, "Failed to start main activity: " + e.getMessage());
            Toast.makeText(this, "Failed to start activity!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.splash_activity);

        _progressGroup = findViewById(AppResources.id.progressGroup);
        _progressText = findViewById(AppResources.id.progressText);

        ProgressBar progress = findViewById(AppResources.id.progressBar);
        if ( progress != null ) {
            progress.setVisibility(View.GONE);
        }


        Resources.Theme theme = getTheme();
        TypedValue value = new TypedValue();
        int backgroundColor = 0;
        int textColor = 0;
        int tintColor = 0;
        CharSequence footerText = "";
        // A fresh TypedValue has resourceId 0, which here means no image has been chosen yet.
        int splashImageResId = value.resourceId;

        // The one TypedValue is reused for every lookup, so each result is copied out right after
        // its resolveAttribute call. With resolveRefs true, color references arrive as their final
        // value in data.
        if (theme.resolveAttribute(AppResources.attr.tm_splashBackgroundColor, value, true)){
            backgroundColor = value.data;
        }

        if (theme.resolveAttribute(AppResources.attr.tm_splashTextColor, value, true)){
            textColor = value.data;
        }

        if (theme.resolveAttribute(AppResources.attr.tm_splashTintColor, value, true)){
            tintColor = value.data;
        }

        if (theme.resolveAttribute(AppResources.attr.tm_splashFooterText, value, true)){
            footerText = value.string;
        }

        if (theme.resolveAttribute(AppResources.attr.tm_splashImage, value, true)){
            splashImageResId = value.resourceId;
        }

        View root = findViewById(AppResources.id.root);

        // Set the root layout background.
        if ( backgroundColor != 0 ){
            root.setBackgroundColor(backgroundColor);
        }

        // Load the splash icon.
        if ( splashImageResId == 0 ) {
            // Falls back to a drawable named splash in the app package. getIdentifier returns 0
            // when none exists, and then the layout's own image is kept.
            splashImageResId = getResources().getIdentifier(SPLASH_IMAGE_NAME, "drawable", getPackageName());
        }
        ImageView splashImage = findViewById(AppResources.id.splashImage);

        if (splashImageResId != 0){
            splashImage.setImageResource(splashImageResId);
        }

        // SRC_ATOP paints the tint only over the image's opaque pixels. As with the other colors,
        // a resolved value of 0 (fully transparent) is treated as unset.
        if (tintColor != 0){
            splashImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }


        TextView footer = findViewById(AppResources.id.splashFooter);

        if ( textColor != 0 ) {
            footer.setTextColor(textColor);
            _progressText.setTextColor(textColor);
        }

        // The footer text is applied inside the same try, so if loading the font throws, the
        // themed footer text is not set either.
        try {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans.otf");
            if ( typeface != null ){
                footer.setTypeface(typeface);
                _progressText.setTypeface(typeface);
            }

            if ( footerText != null && footerText.length() > 0 ){
                footer.setText(footerText);
            }

        } catch (Exception e){
            Log.w(TAG, "Failed to load custom font: " + e.getMessage());
        }

        // The progress group starts invisible and appears only if the timeout finds the app not
        // ready. The progress bar found earlier stays GONE either way.
        hideProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTransitionTimer();
    }

    @Override
    protected void onStop(){
        // Stopping before super cancels the pending timeout, so leaving the screen within 500 ms
        // does not launch. The next onStart restarts the full delay.
        stopTransitionTimer();
        super.onStop();
    }

    public void setAppReady(boolean ready){
        // Only a change has an effect: moving from false to true launches at once, while passing
        // the current value does nothing.
        if ( _appReady != ready ){
            _appReady = ready;
            if ( _appReady ) {
                // The app is ready, let's go!
                launchMainActivity();
            }
        }
    }

    protected void setProgressText(String text){
        if ( _progressText != null ){
            // Null is shown as empty text.
            _progressText.setText(text == null ? "" : text);
        }
    }

}
