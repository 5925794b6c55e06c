// Stand-in for the app's ad controller (ads.AdController; app.ads.AdController is the same): there
// is no ad provider, so no ad is ever loaded or shown. Settings the code makes are kept; config
// values are unset (false / 0).
package ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdController {

    private boolean mEnabled = false;
    private boolean mAdsEnabled = false;
    private boolean mBannerDebug = false;
    private boolean mAdsHidden = false;

    /** No provider: always null. */
    public Object getAdProvider() {
        return null;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setAdsEnabled(boolean enabled) {
        mAdsEnabled = enabled;
    }

    public void setAdsHidden(boolean hidden) {
        mAdsHidden = hidden;
    }

    public void setBannerDebug(boolean enabled) {
        mBannerDebug = enabled;
    }

    public boolean getConfigBoolean(String key) {
        return false;
    }

    public int getConfigInt(String key) {
        return 0;
    }

    public boolean isPrivacyOptionsRequired() {
        return false;
    }

    public void showDebugInfo(TextView textView) {
        if (textView != null) {
            textView.setText("No ad provider");
        }
    }

    public void start() {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    public void refreshLayout() {
    }

    public void pauseAds() {
    }

    public void resumeAds() {
    }

    public void reloadAds() {
    }

    public void updateConsentDebug() {
    }

    public void showMediationDebugger() {
    }

    public void showPrivacyOptions(Activity activity) {
    }

    public void attachBanner(ViewGroup container, int bannerId) {
    }

    public void attachAds(ViewGroup container, int adContainerId) {
    }

    public void attachAd(ViewGroup parent) {
    }

    public void detachAd(ViewGroup parent) {
    }

    public void showAdView(ViewGroup container) {
    }

    public void destroyAdView(ViewGroup container) {
    }
}
