/*
 * Preference row that hosts a LikeView for a fixed page object, styled as a standard, centered
 * button with an inline auxiliary view. Each constructor calls commonInit, which calls aa.a(c)
 * only when aa.a() returns false. A fragment given to setFragment is applied to the like view as
 * soon as both exist, whichever arrives first.
 */
package com.zenvira.library;

import android.app.Fragment;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.FacebookException;
import com.facebook.aa;
import com.facebook.share.widget.LikeView;
import com.zenvira.whitenoise.pro.R;

public class FBLikePreference extends Preference {

    public static final String TAG = "FBLikePreference";

    private LikeView mLikeView;
    /**
     * May be set before the view is built; onCreateView applies it then.
     */
    private Fragment mFragment;

    public FBLikePreference(Context context) {
        super(context);
        commonInit(context);
    }

    public FBLikePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public FBLikePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context);
    }

    private void commonInit (Context c){
        if(!aa.a()) {
            aa.a(c);
        }
    }

    /**
     * Returns the view built by super if inflating or configuring the button throws for any
     * reason. The exception is logged and not rethrown.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        LinearLayout wrapper = null;

        try {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the preference framework adds the returned view to
            // parent itself.
            wrapper = (LinearLayout) inflater.inflate(R.layout.fblike_preference, parent, false);

            mLikeView = (LikeView) wrapper.findViewById(R.id.fblike_button);
            mLikeView.setEnabled(true);
            mLikeView.setObjectIdAndType("http://www.facebook.com/ExamplePage", LikeView.ObjectType.PAGE);
            mLikeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
            mLikeView.setLikeViewStyle(LikeView.Style.STANDARD);
            mLikeView.setHorizontalAlignment(LikeView.HorizontalAlignment.CENTER);
            mLikeView.setOnErrorListener(new LikeView.OnErrorListener() {
                @Override
                public void onError(FacebookException error) {
                    String message = error.getMessage();
                    // Errors are logged with their message only and are not rethrown.
                    Log.e(TAG,"Facebook like error: " + message);
                }
            });

            if (mFragment != null) {
                mLikeView.setFragment(mFragment);
            }
        }
        catch (Exception ex){
            Log.logException(TAG,"Error creating facebook like button preference",ex);
            return super.onCreateView(parent);
        }

        return wrapper;
    }

    /**
     * Stores the fragment for a later onCreateView and, if the like view already exists, applies
     * it now; a null argument is passed to an existing like view as is.
     */
    public void setFragment(Fragment f) {
        mFragment = f;
        if (mLikeView != null) {
            mLikeView.setFragment(mFragment);
        }
    }

}
