/*
 * Compound view that inflates an image and a label into itself and positions them with
 * RelativeLayout rules: the logo on the left or right edge, the text placed by gravity and, when
 * it is on the logo's side, laid out beside the logo with a small margin. When attributes are
 * given, construction applies logo visibility, drawable, text, color, size and both alignments.
 * setTextAlign compares its value with the stored logo alignment, so the initializer stores and
 * applies logo alignment before text alignment.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.AppResources;
import com.zenvira.library.utils.Utils;

/**
 * This view represents a logo button. It will display a logo and optionally text on an
 * aligned row (left or right).
 */
public class LogoButton extends RelativeLayout {
	public static final String TAG = "LogoButton";

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	public static final int ALIGN_CENTER = 2;
	
	/**
	 * Both fields hold ALIGN_ constants; the logo defaults to left and the text to centre.
	 */
	private int mLogoAlign = 0;
	private int mTextAlign = 2;
	private ImageView mLogoImageView;
	private TextView mButtonTextView;
	private Context mContext;

    public LogoButton(Context context) {
		super(context);
        initLogoButton(context, null);
    }

    public LogoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLogoButton(context, attrs);
    }

    public LogoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLogoButton(context, attrs);
    }

    @TargetApi(21)
    public LogoButton(Context context, AttributeSet attrs, int defStyle, int defStyleExt) {
        super(context, attrs, defStyle, defStyleExt);
        initLogoButton(context, attrs);
    }

    private void initLogoButton(Context context, AttributeSet attrs) {
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(AppResources.layout.logo_button, this);

        mLogoImageView = findViewById(AppResources.id.logoImage);
        mButtonTextView = findViewById(AppResources.id.buttonText);

        // Without attributes the views keep their inflated defaults and the button is not made
        // clickable here.
        if (attrs != null) {
            TypedArray b = mContext.getTheme().obtainStyledAttributes(attrs, AppResources.styleable.LogoButton, 0, 0);
            try {
                setClickable(true);

                boolean showLogo = b.getBoolean(AppResources.styleable.LogoButton_showLogo, true);
                mLogoImageView.setVisibility(showLogo ? VISIBLE : GONE);

                // Stored before setTextAlign below, which compares against this field.
                mLogoAlign = b.getInteger(AppResources.styleable.LogoButton_logoAlign, ALIGN_LEFT);
                setLogoAlign(mLogoAlign);

                Drawable logoAlt = b.getDrawable(AppResources.styleable.LogoButton_logoSrc);
                mLogoImageView.setImageDrawable(logoAlt);

                String text = b.getString(AppResources.styleable.LogoButton_text);
                mButtonTextView.setText(text);

                // setTextAlign stores its argument in mTextAlign, then decides placement from
                // the fields.
                mTextAlign = b.getInteger(AppResources.styleable.LogoButton_textAlign, ALIGN_CENTER);
                setTextAlign(mTextAlign);

                // Defaults to opaque white when the attribute is missing.
                int color = b.getColor(AppResources.styleable.LogoButton_textColor, 0xFFFFFFFF);
                mButtonTextView.setTextColor(color);

                // Passed to setTextSize, which treats the number as scaled pixels; 0 or less keeps
                // the size from the layout.
                int textSize = b.getInteger(AppResources.styleable.LogoButton_textSize, 0);
                if (textSize > 0) {
                    mButtonTextView.setTextSize(textSize);
                }
            }
            finally {
                // Recycled in finally so the TypedArray is released even if a lookup throws.
                b.recycle();
            }
        }
    }

    private RelativeLayout.LayoutParams newLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * Set the logo alignment property. Align the logo to the left or right side.
     * @param align One of ALIGN_LEFT or ALIGN_RIGHT
     */
    public void setLogoAlign(int align) {
		if (mLogoImageView != null) {
			// Fresh params replace any earlier rules; ALIGN_CENTER or any other value adds no
			// rule, leaving RelativeLayout's default left placement.
			RelativeLayout.LayoutParams b = newLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.MATCH_PARENT);
			
			if (align == ALIGN_LEFT) {
				b.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else if (align == ALIGN_RIGHT) {
				b.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}			
			mLogoImageView.setLayoutParams(b);
		}
	}

    public void setLogoResourceId(int id) {
        if (mLogoImageView != null) {
            mLogoImageView.setImageResource(id);
        }
    }
    
    public void setText(String text) {
    	if (mButtonTextView != null) {
    		mButtonTextView.setText(text);
    	}
    }
    
    /**
     * Set the text alignment property. If there is text on this button, where it
     * is aligned to.
     *
     * @param align One of ALIGN_LEFT, ALIGN_RIGHT or ALIGN_CENTER
     */
    public void setTextAlign(int align) {
    	// Stored first because the side-matching check below reads the field.
    	mTextAlign = align;
    	if (mButtonTextView != null && mLogoImageView != null) {
        	// Change the alignment of the inset margin text
            if (align == ALIGN_LEFT) {
            	mButtonTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else if (align == ALIGN_RIGHT) {
            	mButtonTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else if (align == ALIGN_CENTER) {
            	mButtonTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			}

            RelativeLayout.LayoutParams b = newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
            // Only when text and logo share the left or right side is the text anchored beside the
            // logo, with a 5 dp gap converted to pixels; otherwise it fills the parent and relies
            // on gravity alone.
            if ( mLogoAlign == mTextAlign) {
            	if (mTextAlign == ALIGN_RIGHT) {
                    b.addRule(RelativeLayout.LEFT_OF, mLogoImageView.getId());
                    b.rightMargin = (int)Utils.getPixelsForDensity(mContext, 5.0f);
				} else if (mTextAlign == ALIGN_LEFT) {
                    b.addRule(RelativeLayout.RIGHT_OF, mLogoImageView.getId());
                    b.leftMargin = (int)Utils.getPixelsForDensity(mContext, 5.0f);
				}
			}
            
			mButtonTextView.setLayoutParams(b);
		}
	}
}
