/*
 * Image view that can show a draggable crosshair bitmap over its picture and reports where the
 * crosshair sits as fractions of the displayed image. onLayout works out the rectangle the picture
 * actually fills and re-places the crosshair from the stored fractions. Drags and releases move
 * the crosshair through moveFocusTo, which keeps it inside that rectangle and feeds the setters;
 * these clamp to 0..1 and notify the listener. While the crosshair is hidden it is not drawn, and
 * touches go to the default ImageView handling.
 */
package com.zenvira.whitenoise.recorder;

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

import com.zenvira.whitenoise.library.ResourceIds;

public class PhotoView extends ImageView
{
    private PhotoUpdateListener listener;
    /**
     * Focus as a fraction of the displayed image width and height, 0..1; 0.5 starts the crosshair
     * at the centre.
     */
    private float focusX = 0.5f;
    private float focusY = 0.5f;
    private Paint paint;

    private Bitmap focusBitmap;
    /**
     * Keeps the bitmap's size; only its position in view pixels changes.
     */
    private RectF bitmapRect;
    /**
     * Area the picture fills inside the view, set in onLayout and empty until the first layout.
     */
    private RectF bounds;

    private float touchStartX = 0;
    private float touchStartY = 0;
    private boolean touchingFocus = false;
    private boolean focusMoved = false;
    private boolean crosshairHidden = true;
    
    public PhotoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context)
    {
        BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(ResourceIds.drawable.recording_focus);
        focusBitmap = bitmapDrawable.getBitmap();

        bitmapRect = new RectF(0, 0, focusBitmap.getWidth(), focusBitmap.getHeight());
        bounds = new RectF(0, 0, 0, 0);
        paint = new Paint();

        paint.setColor(Color.RED);
    }

    private void moveFocusTo(float x, float y)
    {
        // Centre the bitmap on the point, then push it back inside bounds on each side. Example:
        // bounds 250..750 wide, bitmap 100 wide, and x = 260 puts left at 210, pulled to 250. The
        // centre is then 300 and focusX becomes (300 - 250) / 500 = 0.1, so the focus never gets
        // closer to an edge than half the bitmap.
        float desiredLeft = x - (bitmapRect.width() / 2);
        float desiredTop = y - (bitmapRect.height() / 2);
        bitmapRect.offsetTo(desiredLeft, desiredTop);

        if(bitmapRect.left <= bounds.left) {
            bitmapRect.offsetTo(bounds.left, bitmapRect.top);
        }
        if(bitmapRect.right >= bounds.right) {
            float left = bounds.right - bitmapRect.width();
            bitmapRect.offsetTo(left, bitmapRect.top);
        }
        if(bitmapRect.top <= bounds.top) {
            bitmapRect.offsetTo(bitmapRect.left, bounds.top);
        }
        if(bitmapRect.bottom >= bounds.bottom) {
            float top = bounds.bottom - bitmapRect.height();
            bitmapRect.offsetTo(bitmapRect.left, top);
        }

        // Update focus
        float x2 = bitmapRect.centerX() - bounds.left;
        float y2 = bitmapRect.centerY() - bounds.top;

        // Each setter notifies the listener, so one move gives two onFocusChanged calls, the first
        // with the new x and the old y.
        setFocusX(x2 / bounds.width());
        setFocusY(y2 / bounds.height());
    }
    
    public float getFocusX()
    {
        return focusX;
    }

    public float getFocusY()
    {
        return focusY;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(!crosshairHidden) {
            canvas.drawBitmap(focusBitmap, null, bitmapRect, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // The listener hears onLayoutReady before bounds are recomputed in this pass.
        if(changed) {
            if(listener != null) {
                listener.onLayoutReady();
            }
        }

        float finalwidth = 0;
        float finalheight = 0;

        float bounds_width = getMeasuredWidth();
        float bounds_height = getMeasuredHeight();
        // getDrawable() is dereferenced, so an image must be set before the view is laid out.
        float image_width = getDrawable().getIntrinsicWidth();
        float image_height = getDrawable().getIntrinsicHeight();

        // Fit the image inside the view keeping its aspect ratio. Example: a 1000x500 view and a
        // 400x400 image give 1.25 <= 2.5, so the image shows at 500x500 and, centred, bounds
        // become 250..750 by 0..500.
        if (bounds_height / image_height <= bounds_width / image_width) {
            finalwidth = image_width * bounds_height / image_height;
            finalheight = bounds_height;
        } else {
            finalheight = image_height * bounds_width / image_width;
            finalwidth = bounds_width;
        }

        float center_x = (getWidth() / 2);
        bounds.left = center_x - (finalwidth / 2f);
        bounds.right = center_x + (finalwidth / 2f);

        float center_y = (getHeight() / 2);
        bounds.top = center_y - (finalheight / 2f);
        bounds.bottom = center_y + (finalheight / 2f);

        // Re-place the crosshair from the stored fractions so it keeps its relative spot when the
        // size changes.
        moveFocusTo(focusX * bounds.width() + bounds.left, focusY * bounds.height() + bounds.top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(crosshairHidden) {
            return super.onTouchEvent(event);
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchStartX = event.getX();
            touchStartY = event.getY();

            // A drag counts only if it starts on the picture itself.
            if (bounds.contains(touchStartX, touchStartY)) {
                touchingFocus = true;
                touchStartX = event.getX();
                touchStartY = event.getY();
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if(touchingFocus) 
            {
                // Move the crosshair here
                float x = event.getX();
                float y = event.getY();

                float distance_x = Math.abs(x - touchStartX);
                float distance_y = Math.abs(y - touchStartY);

                // Movement of under 10 pixels on both axes is ignored; distance is always measured
                // from the down point, not the last move.
                if(distance_x >= 10 || distance_y >= 10)
                {
                    focusMoved = true;
                    moveFocusTo(x, y);
                    postInvalidate();
                }

                return true;
            } 
        }
        else if(event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            boolean success = touchingFocus && focusMoved;
            touchStartX = 0;
            touchStartY = 0;
            touchingFocus = false;
            focusMoved = false;
            if(success) {
                return true;
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // On release the crosshair jumps to the lift point, clamped into bounds, whether or
            // not a drag took place.
            float x = event.getX();
            float y = event.getY();
            
            moveFocusTo(x, y);
            postInvalidate();

            boolean success = touchingFocus && focusMoved;
            touchStartX = 0;
            touchStartY = 0;
            touchingFocus = false;
            focusMoved = false;
            // Only a real drag consumes the release; otherwise it goes on to the default handling,
            // such as a click.
            if(success) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    public void setCrosshairHidden(boolean hidden) {
        crosshairHidden = hidden;
        postInvalidate();
    }

    public void setFocusX(float x)
    {
        if(x < 0) {
            x = 0;
        }
        if(x > 1) {
            x = 1;
        }
        
        this.focusX = x;
        if(listener != null)
        {
            listener.onFocusChanged(focusX, focusY);
        }
    }

    public void setFocusY(float y)
    {
        if(y < 0) {
            y = 0;
        }
        if(y > 1) {
            y = 1;
        }

        this.focusY = y;
        if(listener != null)
        {
            listener.onFocusChanged(focusX, focusY);
        }
    }

    public void setPhotoUpdateListener(PhotoUpdateListener listener)
    {
        this.listener = listener;
    }

    public interface PhotoUpdateListener
    {
        public void onLayoutReady();
        public void onFocusChanged(float x, float y);
    }

}
