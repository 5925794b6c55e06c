/*
 * Shows a Facebook login button as a settings row, inflated from its own layout. Sharing
 * permissions requested through it default to the friends audience. It does not initialize the
 * Facebook SDK itself.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.login.DefaultAudience;
import com.facebook.login.widget.LoginButton;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.pro.R;

public class FacebookPreference extends Preference {

    public final static String TAG = "FacebookPreference";

    public FacebookPreference(Context context) {
        super(context);
    }

    public FacebookPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Falls back to the standard preference view if inflation or the button lookup throws. The error is logged.
     */
    @Override
    protected View onCreateView(ViewGroup parent){

        LinearLayout widget = null;

        try {
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(getContext().LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false so that the preference framework can attach the returned row.
            widget = (LinearLayout) layoutInflater.inflate(R.layout.facebook_preference, parent, false);
            // A layout without this ID, or one whose view is of another type, throws here, and the
            // catch below handles it.
            LoginButton loginButton = (LoginButton) widget.findViewById(R.id.fblogin_button);
            loginButton.setDefaultAudience(DefaultAudience.FRIENDS);

        } catch (Exception e) {
            Log.logException(TAG, "Error creating facebook login button preference", e);
            return super.onCreateView(parent);
        }

        return widget;
    }
}
