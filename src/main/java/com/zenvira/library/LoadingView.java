/*
 * Loading panel: every constructor inflates the loading_view layout into this RelativeLayout and
 * keeps its label and progress bar. show and hide toggle the whole panel, while startAnimating and
 * stopAnimating only toggle the indicator's visibility.
 */
package com.zenvira.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zenvira.whitenoise.pro.R;

public class LoadingView extends RelativeLayout {

    public static final String TAG = "LoadingView";

    private Context mContext;
    private TextView mLoadingTextView;
    private ProgressBar mLoadingIndicator;

    public LoadingView(Context context) {
        super(context);
        initLoadingView(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoadingView(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLoadingView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLoadingView(context, attrs);
    }

    private void initLoadingView(Context context, AttributeSet attrs) {
        mContext = context;
        // Inflating with this as the root attaches the layout's views as children, so the lookups
        // below search this view's own subtree.
        LayoutInflater.from(mContext).inflate(R.layout.loading_view, this);

        mLoadingTextView = findViewById(R.id.loadingLabel);
        mLoadingIndicator = findViewById(R.id.loadingProgress);
    }

    public void hide() {
        // GONE frees the panel's layout space, unlike the INVISIBLE that stopAnimating uses for
        // the indicator.
        this.setVisibility(View.GONE);
    }

    public void setText(String text) {
        // findViewById returns null if the layout lacks that id, so this guard and the one on the
        // indicator keep calls from throwing.
        if (mLoadingTextView != null) {
            mLoadingTextView.setText(text);
        }
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    public void startAnimating() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void stopAnimating() {
        if (mLoadingIndicator != null) {
            // INVISIBLE hides the indicator but keeps its space in the layout.
            mLoadingIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
