/*
 * Shows a Facebook Like button for a fixed page as a settings row. Every constructor makes sure
 * the Facebook SDK is initialized before a view can be built. onCreateView inflates the row layout
 * and configures the LikeView. setFragment hands the host fragment to the current LikeView, or
 * keeps it for the next view that is created.
 */
package com.zenvira.library.views;

import android.app.Fragment;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.LikeView;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.pro.R;

public class FBLikePreference extends Preference {

    public final static String TAG = "FBLikePreference";
    private LikeView mLikeView;
    private Fragment mFragment;

    public FBLikePreference(Context context) {
        super(context);
        commonInit(context);
    }

    public FBLikePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public FBLikePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    private void commonInit(Context context) {
        // The SDK is initialized at most once, however many instances are built.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent){

        super.onCreateView(parent);
        LinearLayout widget = null;

        try {
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(getContext().LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false because the preference framework adds the returned view to the
            // list itself.
            widget = (LinearLayout) layoutInflater.inflate(R.layout.fblike_preference, parent, false);
            mLikeView = (LikeView) widget.findViewById(R.id.fblike_button);
            mLikeView.setEnabled(true);
            // The PAGE type tells the widget that the object ID names a page.
            mLikeView.setObjectIdAndType(
                    "https://www.facebook.com/ExamplePage",
                    LikeView.ObjectType.PAGE
            );

            mLikeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
            mLikeView.setLikeViewStyle(LikeView.Style.STANDARD);
            mLikeView.setHorizontalAlignment(LikeView.HorizontalAlignment.CENTER);
            // Like errors are only logged, and the user sees nothing.
            mLikeView.setOnErrorListener(new LikeView.ErrorListener() {
                @Override
                public void onError(FacebookException e) {
                    Log.e(TAG, "Facebook like error: "+e.getMessage());
                }
            });

            // Applies a fragment that was set before this view existed.
            if (mFragment != null) {
                mLikeView.setFragment(mFragment);
            }

        } catch (Exception e) {
            // If no widget could be built, the default preference view is returned. The error is logged here.
            Log.logException(TAG, "Error creating facebook like button preference", e);
            return super.onCreateView(parent);
        }

        return widget;
    }

    /**
     * Works before or after onCreateView. Only the most recently created LikeView is updated.
     */
    public void setFragment(Fragment fragment) {
        mFragment = fragment;
        if (mLikeView != null) {
            mLikeView.setFragment(mFragment);
        }
    }
}
