/*
 * Adapts the LicenseHelper policy callback to WhiteNoiseLicenseApp by passing each status it
 * receives to handlePolicyUpdated for the app given at construction.
 */
package com.zenvira.whitenoise.library.billing;

import com.zenvira.library.billing.LicenseHelper;

public final class PolicyUpdateCallback implements LicenseHelper.PolicyUpdatedCallback {
    public final WhiteNoiseLicenseApp app;

    public PolicyUpdateCallback(WhiteNoiseLicenseApp app) {
        super();
        this.app = app;
    }

    @Override
    public final void onPolicyUpdated(int status) {
        WhiteNoiseLicenseApp.handlePolicyUpdated(this.app, status);
    }
}
