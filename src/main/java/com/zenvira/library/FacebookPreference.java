/*
 * Preference row whose view is a Facebook login button inflated from its own layout instead of the
 * default preference layout.
 */
package com.zenvira.library;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.login.DefaultAudience;
import com.facebook.login.widget.LoginButton;
import com.zenvira.whitenoise.pro.R;

public class FacebookPreference extends Preference {

    public static final String TAG = "FacebookPreference";

    public FacebookPreference(Context context) {
        super(context);
    }

    public FacebookPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the standard preference view if inflation or setup throws, after logging the
     * exception. The login button asks for the FRIENDS audience.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {

        // Stays null only if inflation throws, and that path returns the default view instead.
        LinearLayout wrapper = null;

        try {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the preference framework adds the returned view to
            // parent itself.
            wrapper = (LinearLayout) inflater.inflate(R.layout.facebook_preference, parent, false);

            LoginButton facebookLogin = (LoginButton)wrapper.findViewById(R.id.fblogin_button);
            facebookLogin.setDefaultAudience(DefaultAudience.FRIENDS);

        }
        catch (Exception ex){
            Log.logException(TAG,"Error creating facebook login button preference",ex);
            return super.onCreateView(parent);
        }

        return wrapper;
    }

}
