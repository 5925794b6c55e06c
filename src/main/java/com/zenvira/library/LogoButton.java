/*
 * Button-like RelativeLayout made of a logo image and a text label, inflated from logo_button.
 * When built from XML, initLogoButton reads the logo visibility, image, text, color, size and both
 * alignments from the LogoButton styleable, then applies the alignments through setLogoAlign and
 * setTextAlign. setTextAlign places the text next to the logo when both share the left or right
 * side; otherwise the text fills the button.
 */
package com.zenvira.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zenvira.whitenoise.pro.R;

public class LogoButton extends RelativeLayout {

    public static final String TAG = "LogoButton";

    /**
     * The integers the XML logoAlign and textAlign attributes must use to match the alignment
     * branches below.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;

    private Context mContext;
    private TextView mButtonTextView;
    private ImageView mLogoImageView;
    /**
     * setTextAlign reads this to decide whether the text must sit beside the logo.
     */
    private int mLogoAlign = ALIGN_LEFT;
    private int mTextAlign = ALIGN_CENTER;

    public LogoButton(Context context) {
        super(context);
        initLogoButton(context, null);
    }

    public LogoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLogoButton(context, attrs);
    }

    public LogoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLogoButton(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LogoButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLogoButton(context, attrs);
    }

    private void initLogoButton(Context context, AttributeSet attrs) {

        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.logo_button, this);

        mLogoImageView = (ImageView)findViewById(R.id.logoImage);
        mButtonTextView = (TextView)findViewById(R.id.buttonText);

        // Code-built instances skip all styling, including setClickable, and keep the layout's
        // defaults.
        if (attrs != null ) {

            TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs,R.styleable.LogoButton, 0,0);

            try {

                setClickable(true);

                boolean showLogo = a.getBoolean(R.styleable.LogoButton_showLogo, true);
                mLogoImageView.setVisibility(showLogo ? VISIBLE : GONE);

                // mLogoAlign must hold the XML value before setTextAlign runs below, because that
                // method compares against it.
                mLogoAlign = a.getInteger(R.styleable.LogoButton_logoAlign, ALIGN_LEFT);
                setLogoAlign(mLogoAlign);

                Drawable d = a.getDrawable(R.styleable.LogoButton_logoSrc);
                mLogoImageView.setImageDrawable(d);

                String text = a.getString(R.styleable.LogoButton_text);
                mButtonTextView.setText(text);

                mTextAlign = a.getInteger(R.styleable.LogoButton_textAlign, ALIGN_CENTER);
                setTextAlign(mTextAlign);

                int color = a.getColor(R.styleable.LogoButton_textColor, Color.WHITE);
                mButtonTextView.setTextColor(color);

                // The default of 0 leaves the layout's text size; positive values go through
                // setTextSize(float), which takes scaled pixels (sp).
                int textSize = a.getInteger(R.styleable.LogoButton_textSize, 0);
                if (textSize > 0) {
                    mButtonTextView.setTextSize((float)textSize);
                }

            } finally {
                // Recycled in finally so the TypedArray is released even if a lookup throws.
                a.recycle();
            }

        }

    }


    private RelativeLayout.LayoutParams newLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * Left and right pin the logo to that parent edge; any other value adds no rule. Only the
     * layout params change here, so mLogoAlign, which setTextAlign compares against, keeps the
     * value set in initLogoButton.
     */
    public void setLogoAlign(int align) {
        if (mLogoImageView != null) {

            LayoutParams lp = newLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

            if (align == ALIGN_LEFT) {
                lp.addRule(ALIGN_PARENT_LEFT);
            } else if (align == ALIGN_RIGHT) {
                lp.addRule(ALIGN_PARENT_RIGHT);
            }

            mLogoImageView.setLayoutParams(lp);

        }
    }

    public void setText(String text) {
        if (mButtonTextView != null) {
            mButtonTextView.setText(text);
        }
    }

    public void setTextAlign(int align) {

        // Stored before the view check so the alignment is kept even when the child views are
        // missing.
        mTextAlign = align;

        if (mButtonTextView != null && mLogoImageView != null) {

            if (align == ALIGN_LEFT) {
                mButtonTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else if (align == ALIGN_RIGHT) {
                mButtonTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else if (align == ALIGN_CENTER) {
                mButtonTextView.setGravity(Gravity.CENTER);
            }

            // Example: logo left and text left puts the text RIGHT_OF the logo, with a left margin
            // from Utils.getPixelsForDensity(mContext, 5.0f). Logo left with text centered adds no
            // rule, so the text spans the whole button.
            LayoutParams lp = newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            if (mLogoAlign == mTextAlign) {
                if (mTextAlign == ALIGN_RIGHT) {
                    lp.addRule(LEFT_OF, mLogoImageView.getId());
                    lp.rightMargin = Utils.getPixelsForDensity(mContext,5.0f);
                } else if (mTextAlign == ALIGN_LEFT) {
                    lp.addRule(RIGHT_OF, mLogoImageView.getId());
                    lp.leftMargin = Utils.getPixelsForDensity(mContext,5.0f);
                }
            }

            mButtonTextView.setLayoutParams(lp);
        }
    }
}
