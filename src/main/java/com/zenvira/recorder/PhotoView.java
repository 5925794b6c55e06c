/*
 * An ImageView that lets the user place a focus marker over the shown picture and reports its
 * position as fractions from 0 to 1 of the picture's on-screen area. onLayout fits the drawable
 * inside the view, keeping its aspect ratio and centring it, to get imageRect. It then places the
 * marker from the stored fractions. Touches move the marker through moveFocusTo, which clamps it
 * inside imageRect and converts its centre back into fractions through setFocusX and setFocusY;
 * each of these notifies the listener. The marker is drawn, and touches are handled here, only
 * when the crosshair is not hidden, and it is hidden by default.
 */
package com.zenvira.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zenvira.whitenoise.pro.R;

public class PhotoView extends ImageView {
	
	/**
	 * The marker's bounds in view pixels. Its size stays the bitmap's size; only its position
	 * changes.
	 */
	private RectF focusRect;
	/**
	 * The area the picture actually covers inside the view, recomputed on every layout.
	 */
	private RectF imageRect;
	/**
	 * The focus as a fraction of imageRect; 0.5 on both axes is the picture's centre.
	 */
	private float focusX = 0.5f;
	private float focusY = 0.5f;
	
	private float touchStartX = 0.0f;
	private float touchStartY = 0.0f;
	/**
	 * Set when ACTION_DOWN lands anywhere inside imageRect, not only on the marker.
	 */
	private boolean touchInsideFocus = false;
	private Bitmap bitmap;
	
	/**
	 * Becomes true once the pointer has moved at least 10 px from the down point on either axis.
	 */
	private boolean dragging = false;
	
	private boolean crosshairHidden = true;
	private Paint paint;
	
	private PhotoUpdateListener photoUpdateListener;
	
	public PhotoView(Context context) {
		super(context);
		initResources(context);
	}
	
	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}
	
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}
	
	private void initResources(Context context) {
		// The resource must be a bitmap drawable, or this cast throws.
		BitmapDrawable draw = (BitmapDrawable)context.getResources().getDrawable(R.drawable.recording_focus);
		bitmap = draw.getBitmap();
		
		// Starts at the origin with the bitmap's pixel size; onLayout moves it into place.
		focusRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		imageRect = new RectF(0, 0, 0, 0);
		
		paint = new Paint();
		paint.setColor(Color.RED);
	}
	
	public float getFocusX() {
		return focusX;
	}
	
	public float getFocusY() {
		return focusY;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// focusRect has the bitmap's own size, so the bitmap is drawn unscaled.
		if ( !crosshairHidden )
			canvas.drawBitmap(bitmap, null, focusRect, null);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// The listener is told before imageRect and the marker are recomputed in this same pass.
		if ( changed && photoUpdateListener != null ){
			photoUpdateListener.onPhotoLayout();
		}
		
		// Calculate image rect
		float imageW = this.getMeasuredWidth();
		float imageH = this.getMeasuredHeight();
		// Needs a drawable to be set; the intrinsic size gives the picture's aspect ratio.
		float drawableW = this.getDrawable().getIntrinsicWidth();
		float drawableH = this.getDrawable().getIntrinsicHeight();	
		
		float heightRatio = (float)imageH / (float)drawableH;
		float widthRatio = (float)imageW / (float)drawableW;
		
		// The smaller ratio limits the fit. For a view of 1000x800 and a drawable of 2000x1000,
		// the ratios are 0.8 and 0.5, so the else branch gives a height of 1000*1000/2000 = 500.
		// The picture then spans top 150 to bottom 650.
		if ( heightRatio <= widthRatio ) { // Take vertical size and figure out what width should be
			imageW = (drawableW * imageH) / drawableH;
		}
		else { // Take horizontal size and figure out what height should be
			imageH = (drawableH * imageW) / drawableW;
		}
		// left, top, right, bottom
		float midW = (this.getWidth() / 2);
		imageRect.left = midW - (imageW / 2.0f);
		imageRect.right = midW + (imageW / 2.0f);
		
		float midH = (this.getHeight() / 2);
		imageRect.top =  midH - (imageH / 2.0f);
		imageRect.bottom = midH + (imageH / 2.0f);		
		
		// Position focus point
		float focusXPixel = imageRect.left + (imageRect.width() * focusX);
		float focusYPixel = imageRect.top + (imageRect.height() * focusY);
		
		// Also rewrites the fractions and notifies the listener, so every layout reports a focus
		// change.
		moveFocusTo(focusXPixel, focusYPixel);
	}
	
	/**
	 * Centres the marker on (x, y), pushes it back inside imageRect, and then derives the
	 * fractions from where it ended up.
	 */
	private void moveFocusTo(float x, float y) {
		// Move to new center
		float left = x - focusRect.width() / 2.0f;
		float top = y - focusRect.height() / 2.0f;
		
		focusRect.offsetTo(left, top);
		
		// Clamp
		if ( focusRect.left <= imageRect.left ) {
			focusRect.offsetTo(imageRect.left, focusRect.top);
		}
		if ( focusRect.right >= imageRect.right ) {
			focusRect.offsetTo(imageRect.right - focusRect.width(), focusRect.top);
		}
		if ( focusRect.top <= imageRect.top ) {
			focusRect.offsetTo(focusRect.left, imageRect.top);
		}
		if ( focusRect.bottom >= imageRect.bottom ) {
			focusRect.offsetTo(focusRect.left, imageRect.bottom - focusRect.height());
		}
		
		// Update focus value
		float newFocusX = ( focusRect.centerX() - imageRect.left ) / imageRect.width();
		float newFocusY = ( focusRect.centerY() - imageRect.top ) / imageRect.height();
		
		// setFocusX notifies with the new X but the old Y, then setFocusY notifies again, so each
		// move gives two callbacks.
		setFocusX(newFocusX);
		setFocusY(newFocusY);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		
		boolean ret = false;
		
		// While hidden, every event goes straight to ImageView.
		if ( crosshairHidden ) {
			ret = super.onTouchEvent(evt);
		}
		else {
			if ( evt.getAction() == MotionEvent.ACTION_DOWN ) {
				
				touchStartX = evt.getX();
				touchStartY = evt.getY();
				
				// Only a down inside the picture arms dragging; a down outside leaves moves
				// unhandled here.
				if ( imageRect.contains (touchStartX, touchStartY ) ) { // Inside our photo
					touchInsideFocus = true;
					touchStartX = evt.getX();
					touchStartY = evt.getY();
				}
			}
			else if ( evt.getAction() == MotionEvent.ACTION_MOVE ) {
				if ( touchInsideFocus ) {
					
					float currX = evt.getX();
					float currY = evt.getY();
					
					float dx = Math.abs(currX - touchStartX);
					float dy = Math.abs(currY - touchStartY);
	
					// The threshold is 10 raw pixels, not dp, so jitter below it does not move the
					// marker.
					if ((dx >= 10) ||  (dy >= 10) ) { // user has moved enough						
						dragging = true;
						
						// Move crosshair
						moveFocusTo(currX, currY);
						
						postInvalidate();
					}
					// Once armed, every move is consumed, even below the threshold.
					return true;
				}
			}
			else if ( evt.getAction() == MotionEvent.ACTION_CANCEL ) {
				// A cancel clears the gesture state and is consumed only if a drag had started.
				boolean tapped = false;
				
				if ( touchInsideFocus ) { // Was inside image
					if ( dragging ) {
						tapped = true;
					}
				}
				
				// The reset has to happen before the early return, or the next gesture would start
				// already armed.
				touchStartX = touchStartY = 0.0f;
				touchInsideFocus = false;
				dragging = false;
				
				if ( tapped ) { // Eat event
					return true;
				}
			}
			else if ( evt.getAction() == MotionEvent.ACTION_UP ) {
				boolean tapped = false;
				
				// The lift point always moves the marker, even when the gesture began outside the
				// picture; clamping keeps it inside imageRect.
				moveFocusTo(evt.getX(), evt.getY());
				postInvalidate();
				
				if ( touchInsideFocus ) { // Was inside image
					if ( dragging ) {
						tapped = true;
					}
				}
				
				touchStartX = touchStartY = 0.0f;
				touchInsideFocus = false;
				dragging = false;
				
				// A lift that ends a drag is consumed. Any other lift reaches ImageView, so its
				// normal click handling can run.
				if ( tapped ) { // Eat event
					return true;
				}
			}
			// The result for ACTION_DOWN comes from ImageView, and Android delivers the rest of a
			// gesture only when that result is true.
			ret = super.onTouchEvent(evt);
		}
		
		return ret;
	}
	
	public void setFocusX(float x) {
		// Clamped into 0..1: -0.2 becomes 0 and 1.3 becomes 1.
		focusX = x < 0.0f ? 0.0f : x;
		focusX = focusX > 1.0f ? 1.0f : focusX;
		
		if ( photoUpdateListener != null ){
			photoUpdateListener.onFocusPointChanged(focusX, focusY);
		}
	}
	
	public void setFocusY(float y) {
		focusY = y < 0.0f ? 0.0f : y;
		focusY = focusY > 1.0f ? 1.0f : focusY;
		
		if ( photoUpdateListener != null ){
			photoUpdateListener.onFocusPointChanged(focusX, focusY);
		}
	}
	
	/**
	 * postInvalidate lets this be called off the UI thread.
	 */
	public void setCrosshairHidden(boolean hidden) {
		crosshairHidden = hidden;
		postInvalidate();
	}
	
	public void setPhotoUpdateListener(PhotoUpdateListener listener) {
		photoUpdateListener = listener;
	}
}
