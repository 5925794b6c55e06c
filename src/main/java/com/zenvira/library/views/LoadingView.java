/*
 * Compound view that inflates a label and a progress indicator into itself and lets callers change
 * the text and hide or show either the indicator or the whole view. Every constructor funnels into
 * one initializer that inflates the layout with this view as parent and looks up the two children.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.AppResources;

/**
 * This view represents a static loading message. It is basically the same as a
 * spinner with an indeterminate progress indicator, but a little easier to
 * setup and configure. Once you create it, update the textview and start or stop
 * animating the loader.
 */
public class LoadingView extends RelativeLayout {
	public static final String TAG = "LoadingView";

	private ProgressBar mLoadingIndicator;
	private TextView mLoadingTextView;
	private Context mContext;

    public LoadingView(Context context) {
		super(context);
        initLoadingView(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoadingView(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLoadingView(context, attrs);
    }

    @TargetApi(21)
    public LoadingView(Context context, AttributeSet attrs, int defStyle, int defStyleExt) {
        super(context, attrs, defStyle, defStyleExt);
        initLoadingView(context, attrs);
    }

    /**
     * Inflating with this view as root attaches the layout's children to it, so findViewById here
     * finds the label and indicator.
     */
    private void initLoadingView(Context context, AttributeSet attrs) {
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(AppResources.layout.loading_view, this);

        mLoadingTextView = findViewById(AppResources.id.loadingLabel);
        mLoadingIndicator = findViewById(AppResources.id.loadingProgress);
    }

    /**
     * GONE removes the whole view from layout, unlike stopAnimating, which hides only the
     * indicator.
     */
    public void hide() {
    	setVisibility(View.GONE);
    }
    
    public void setText(String text) {
    	// If the layout lacks the expected id the field is null and this call does nothing.
    	if (mLoadingTextView != null) {
    		mLoadingTextView.setText(text);
    	}
    }

    public void show() {
    	setVisibility(View.VISIBLE);
    }

    public void startAnimating() {
    	if (mLoadingIndicator != null) {
    		mLoadingIndicator.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * INVISIBLE keeps the indicator's space in the layout, so the label does not shift when
     * animation stops.
     */
    public void stopAnimating() {
    	if (mLoadingIndicator != null) {
    		mLoadingIndicator.setVisibility(View.INVISIBLE);
    	}
    }
}
