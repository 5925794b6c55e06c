package com.zenvira.whitenoise.library.billing;

import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.pro.R;

/**
 * Base of the app's screens that follow the licence state kept by LicenseHelper. It also styles
 * the window and starts and stops the screen's ads with the screen.
 */
public abstract class WhiteNoiseLicenseActivity extends CoreActivity {

    /**
     * True once the licence check answered 561 (POLICY_DENIED), the same status for which
     * WhiteNoiseLicenseApp disables the app.
     */
    public boolean isAppDisabled() {
        return LicenseHelper.sharedInstance(this).getPolicyState() == LicenseHelper.POLICY_DENIED;
    }

    /**
     * Draws the status bar in the app's dark primary colour.
     */
    public void applyWindowStyle() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    /**
     * Ads run while the screen is started.
     */
    protected void onAdStart() {

    }

    protected void onAdStop() {

    }

    @Override
    public void onStart() {
        super.onStart();
        onAdStart();
    }

    @Override
    public void onStop() {
        onAdStop();
        super.onStop();
    }
}
