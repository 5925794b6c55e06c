package com.zenvira.whitenoise.app.mixes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zenvira.library.Log;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MixPadView extends View
{
    
    /**
     * Shrinks r by inset on each side (a negative inset grows it), tests the point, then undoes
     * the inset. The caller's rect is changed only for the length of this call. A null rect never
     * hits.
     */
    private boolean containsWithInset(RectF r, float x, float y, float inset)
    {
        boolean result = false;
        
        if (r == null)
        {
            return false;
        }
        
        r.inset(inset, inset);
        result = r.contains(x, y);
        r.inset(-inset, -inset);
        
        return result;
    }
    
    // Accessors used by the sound item classes
    static boolean hitTest(MixPadView view, RectF r, float x, float y,
        float inset)
    {
        return view.containsWithInset(r, x, y, inset);
    }
    
    /**
     * Lets sound items place a square handle from spatial coordinates without reaching into this
     * view's private layout code.
     */
    static RectF layoutHandle(MixPadView view, float spatialX, float spatialY,
        float size, RectF rect)
    {
        return view.positionHandle(spatialX, spatialY, size, rect);
    }
    
    // Lets the gesture listeners find the sound under a point
    static SoundItem soundAt(MixPadView view, float x, float y)
    {
        return view.findSoundAt(new PointF(x, y));
    }
    
    // Sounds responsible for all of the sound items on this mix pad
    private List<SoundInfo> sounds;
    
    // The bitmap that represent the sound graph background
    private Bitmap mixGraphBitmap;
    
    // The bitmap that represents the "dude" sitting on the sound graph
    private Bitmap mixDudeBitmap;
    
    // This holds bounds for the entire graph (Centered in the middle of
    // control)
    RectF graphBounds;
    // This holds the bounds for our current dude
    private RectF dudeBounds;
    
    // Define the graph width and height (the size of the graph image)
    private float graphWidth = 256.0f, graphHeight = 256.0f;
    // Define the dude width and height
    private float dudeWidth = 128.0f, dudeHeight = 128.0f;
    // The scalar to apply to the images
    float scale = 1.0f;
    
    // Array containing all of the current sound items
    ArrayList<SoundItem> soundItems;
    
    // Context
    Context context = null;
    
    // Array containing all of the active touch events
    private ArrayList<ActiveTouch> activeTouches;
    
    public MixPadView(Context context)
    {
        super(context);
        init(context);
    }
    
    public MixPadView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    public MixPadView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context)
    {
        Log.d("MixPadView", "Init MixPadView");
        
        this.context = context;
        
        // Load bitmap resource and its dimensions
        Resources resources = getResources();
        
        // With inJustDecodeBounds set, decodeResource returns no bitmap and only fills
        // outWidth/outHeight. inScaled is off, so those are the raw resource pixel sizes without
        // density scaling.
        BitmapFactory.Options bitmapSizes = new BitmapFactory.Options();
        bitmapSizes.inScaled = false;
        bitmapSizes.inJustDecodeBounds = true;
        
        // Load mix graph bitmap
        this.graphBounds = new RectF();
        // This stays null after init. The real bitmap is decoded in onDraw at its on-screen size.
        this.mixGraphBitmap = BitmapFactory.decodeResource(resources,
            R.drawable.mix_graph, bitmapSizes);
        this.graphWidth = bitmapSizes.outWidth;
        this.graphHeight = bitmapSizes.outHeight;
        this.graphBounds.left = 0.0f;
        this.graphBounds.top = 0.0f;
        this.graphBounds.right = this.graphWidth;
        this.graphBounds.bottom = this.graphHeight;
        
        // Load mix dude bitmap
        this.dudeBounds = new RectF();
        // The same options object is reused, so outWidth/outHeight now hold the dude's size and
        // the graph's size is gone.
        this.mixDudeBitmap = BitmapFactory.decodeResource(resources,
            R.drawable.mix_dude, bitmapSizes);
        this.dudeWidth = bitmapSizes.outWidth;
        this.dudeHeight = bitmapSizes.outHeight;
        this.dudeBounds.left = 0.0f;
        this.dudeBounds.top = 0.0f;
        this.dudeBounds.right = this.dudeWidth;
        this.dudeBounds.bottom = this.dudeHeight;
        
        // Create empty arrays
        this.soundItems = new ArrayList<SoundItem>();
        this.activeTouches = new ArrayList<ActiveTouch>();
        
        // Create gesture detector to capture window events
        this.gestureDetector = new GestureDetector(this.context,
            new GestureListener(this));
        this.scaleDetector = new ScaleGestureDetector(this.context,
            new ScaleListener(this));
    }
    
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    
    /*
     * Load the sounds of a mix into the mix pad
     */
    public void setSounds(List<SoundInfo> s)
    {
        // Clear the current sound items
        this.release();
        
        // Items are already cleared, so a null or empty list leaves the pad empty but still
        // repaints.
        if (s == null || s.isEmpty())
        {
            Log.w("MixPadView",
                "WARNING: Attempted to load an empty mix in mix pad!");
            postInvalidate();
            return;
        }
        
        // Assign to our sounds since we now have a valid mix
        this.sounds = s;
        
        // Enumerate all the sounds in the specified scene and add the items to
        // the mix pad
        List<SoundInfo> soundList = this.sounds;
        for (int i = 0; i < soundList.size(); i++)
        {
            SoundInfo soundInfo = soundList.get(i);
            boolean available = !SoundInfoUtils.isSoundMissing(this.context, soundInfo.filename);
            SoundItem soundItem = new SoundItem(this, soundInfo, available);
            this.soundItems.add(soundItem);
        }
        
        postInvalidate();
    }
    
    /**
     * Does nothing until a mix scene has been loaded.
     */
    final void sceneChanged()
    {
        // Push the updated sounds to the engine
        if (sounds != null)
        {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.context);
            engine.applyStreams();
        }
    }
    
    /*
     * Clears all sounds from the mix pad
     */
    public void release()
    {
        // Iterate over all sounds and destroy their caches
        for (int i = 0; i < this.soundItems.size(); i++)
        {
            SoundItem soundItem = this.soundItems.get(i);
            soundItem.release();
        }
        
        this.soundItems.clear();
    }
    
    OnSoundClickListener soundClickListener;
    
    public void setOnSoundClickListener(OnSoundClickListener listener)
    {
        this.soundClickListener = listener;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // Clear canvas with black
        canvas.drawColor(Color.BLACK);
        
        // Center the graph image
        float newGraphWidth = 0.0f;
        float newGraphHeight = 0.0f;
        // The graph fits the shorter side of the canvas. For example, a 1080x1920 canvas with a
        // 512 px wide graph gives scale 2.109 and a 1080x1080 graph with its top at 420.
        if (canvas.getWidth() > canvas.getHeight())
        {
            this.scale = ((float)canvas.getHeight()) / this.graphHeight;
            // A zero-sized canvas gives scale 0, so 1 is used instead.
            if (this.scale <= 0.0f)
            {
                this.scale = 1.0f;
            }
            newGraphWidth = this.graphWidth * this.scale;
            newGraphHeight = canvas.getHeight();
        }
        else
        {
            this.scale = ((float)canvas.getWidth()) / this.graphWidth;
            if (this.scale <= 0.0f)
            {
                this.scale = 1.0f;
            }
            newGraphWidth = canvas.getWidth();
            newGraphHeight = this.graphHeight * this.scale;
        }
        
        this.graphBounds.left = canvas.getWidth() / 2.0f
            - newGraphWidth / 2.0f;
        this.graphBounds.top = canvas.getHeight() / 2.0f
            - newGraphHeight / 2.0f;
        this.graphBounds.right = this.graphBounds.left + newGraphWidth;
        this.graphBounds.bottom = this.graphBounds.top + newGraphHeight;
        
        // Decoded only once, at the first draw's size. Later size changes just stretch this bitmap
        // into graphBounds.
        if (this.mixGraphBitmap == null)
        {
            this.mixGraphBitmap = ImageUtils.decodeBitmapResource(this.context,
                R.drawable.mix_graph, (int)newGraphWidth, (int)newGraphHeight);
        }
                
        // Center the dude, but use his native width/height
        float newDudeWidth = this.dudeWidth;
        float newDudeHeight = this.dudeHeight;
        
        // Only resize dude if we are shrinking
        if (this.scale < 1.0f)
        {
            newDudeWidth *= this.scale;
            newDudeHeight *= this.scale;
        }
        
        this.dudeBounds.left = this.graphBounds.centerX()
            - newDudeWidth / 2.0f;
        this.dudeBounds.top = this.graphBounds.centerY()
            - newDudeHeight / 2.0f;
        this.dudeBounds.right = this.dudeBounds.left + newDudeWidth;
        this.dudeBounds.bottom = this.dudeBounds.top + newDudeHeight;
        
        if (this.mixDudeBitmap == null)
        {
            this.mixDudeBitmap = ImageUtils.decodeBitmapResource(this.context,
                R.drawable.mix_dude, (int)newDudeWidth, (int)newDudeHeight);
        }
        
        // Draw the mix graph
        if (this.mixGraphBitmap != null)
        {
            canvas.drawBitmap(this.mixGraphBitmap, null, this.graphBounds, null);
        }
        
        if (this.mixDudeBitmap != null)
        {
            canvas.drawBitmap(this.mixDudeBitmap, null, this.dudeBounds, null);
        }
        
        // Whether knob paints and overlays are shown
        boolean addedMode = WhiteNoiseEngine.sharedInstance(this.context).getPlayItem().isMixes();
        
        // Draw the volume knobs for all the sounds
        for (int i = 0; i < this.soundItems.size(); i++)
        {
            SoundItem item = this.soundItems.get(i);
            item.update();
            
            if (item.knobVisible && item.knobBitmap != null)
            {
                // The knob paint is applied only while the mix is being edited.
                Paint p = addedMode && item.useKnobPaint ? item.knobPaint : null;
                canvas.drawBitmap(item.knobBitmap, null, item.knobBounds, p);
            }
        }
        
        // Draw all of the sound icons for each sound
        for (int i = 0; i < this.soundItems.size(); i++)
        {
            SoundItem item = this.soundItems.get(i);
            item.update();
            
            if (item.iconBitmap != null)
            {
                canvas.drawBitmap(item.iconBitmap, null, item.iconBounds, null);
            }
        }
        
        // Draw the overlay bitmaps
        for (int i = 0; i < this.soundItems.size(); i++)
        {
            SoundItem item = this.soundItems.get(i);
            item.update();
            
            if (item.badgeVisible && addedMode && item.badgeBitmap != null)
            {
                canvas.drawBitmap(item.badgeBitmap, item.badgeMatrix, null);
            }
        }
    }
    
    /**
     * The view's center in its own coordinates, the same space as touch events and the canvas.
     */
    private float getViewCenterX()
    {
        return (getWidth() / 2.0f);
    }
    
    private float getViewCenterY()
    {
        return (getHeight() / 2.0f);
    }
    
    /**
     * A point outside radius 1 is moved onto the circle at the same angle, so (3,4) becomes
     * (0.6,0.8). The given p is reused if there is one.
     */
    private PointF clampToUnitCircle(float x, float y, PointF p)
    {
        if (p == null)
        {
            p = new PointF();
        }
        
        float distance = (float)Math.sqrt(x * x + y * y);
        if (distance > 1.0f)
        {
            float angle = (float)Math.atan2(y, x);
            p.x = (float)Math.cos(angle);
            p.y = (float)Math.sin(angle);
        }
        else
        {
            p.x = x;
            p.y = y;
        }
        
        return p;
    }
    
    /**
     * Spatial coordinates in -1..1 map to half the graph size around the view center. With a 1000
     * px wide graph, spatialX 0.5 lands 250 px right of center.
     */
    private RectF positionHandle(float spatialX, float spatialY, float size,
        RectF rect)
    {
        if (rect == null)
        {
            rect = new RectF();
        }
        
        float viewX = getViewCenterX() + ((graphBounds.width() * spatialX) / 2.0f);
        float viewY = getViewCenterY() + ((graphBounds.height() * spatialY) / 2.0f);
        
        rect.left = viewX - size / 2.0f;
        rect.top = viewY - size / 2.0f;
        rect.right = rect.left + size;
        rect.bottom = rect.top + size;
        
        return rect;
    }
    
    private float distance(PointF a, PointF b)
    {
        float dx = (a.x - b.x);
        float dy = (a.y - b.y);
        return (float)Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Among the items whose icon or knob contains the point, returns the one whose icon center is
     * nearest. Returns null if none is hit. On ties the earlier item wins.
     */
    private SoundItem findSoundAt(PointF p)
    {
        SoundItem selectedSound = null;
        float closest = -1.0f;
        
        PointF center = new PointF();
        
        // Iterate through sounds and pick the best one to select
        for (int i = 0; i < this.soundItems.size(); i++)
        {
            SoundItem item = this.soundItems.get(i);
            
            // A positive inset shrinks the knob's hit rect. Volume 0.5 trims 40 px from each side.
            float knobSize = 80.0f * item.soundInfo.volume;
            
            center.x = item.iconBounds.centerX();
            center.y = item.iconBounds.centerY();
            
            float dist = distance(center, p);
            
            // closest stays negative until the first hit is found.
            if (closest < 0.0f || dist < closest)
            {
                // Check sound icon bounds and see if the touch point is inside
                if (containsWithInset(item.iconBounds, p.x, p.y, 0.0f) == true ||
                    containsWithInset(item.knobBounds, p.x, p.y, knobSize) == true)
                {
                    // Great, this sound is now the new selected sound
                    selectedSound = item;
                    closest = dist;
                }
            }
        }
        
        return selectedSound;
    }
    
    /**
     * Returns the first touch with this pointer id, or null.
     */
    private ActiveTouch findTouchByPointer(int pointerId)
    {
        ActiveTouch result = null;
        for (int i = 0; i < this.activeTouches.size(); i++)
        {
            ActiveTouch t = this.activeTouches.get(i);
            if (t.pointerId == pointerId)
            {
                result = t;
                break;
            }
        }
        
        return result;
    }
    
    private boolean removeTouchByPointer(int pointerId)
    {
        boolean result = false;
        for (int i = 0; i < this.activeTouches.size(); i++)
        {
            ActiveTouch t = this.activeTouches.get(i);
            if (t.pointerId == pointerId)
            {
                this.activeTouches.remove(i);
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    private void clearTouches()
    {
        for (int i = 0; i < this.activeTouches.size(); i++)
        {
            ActiveTouch t = this.activeTouches.get(i);
            t.item.touchScale = 1.0f;
            t.item.update();
        }
        this.activeTouches.clear();
        postInvalidate();
    }
    
    /*
     * Handle the onTouchEvent
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        
        // Let the gesture recognizer get first dibs
        boolean gestureHandled = this.gestureDetector != null &&
            this.gestureDetector.onTouchEvent(event);
        if (gestureHandled)
            return true;
        
        // Handle scale events
        if (this.scaleDetector != null)
        {
            boolean scaleDetectorHandledEvent = this.scaleDetector.onTouchEvent(event);
            boolean scaleDetectorDetectingScale = this.scaleDetector.isInProgress();
            // During a pinch all drags are dropped, so the fingers of the pinch don't also move
            // sounds.
            if (scaleDetectorHandledEvent && scaleDetectorDetectingScale)
            {
                clearTouches();
                return true;
            }
        }
        
        // Grab the action
        int action = event.getActionMasked();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // The touch location without scaling by the view bounds
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                
                // Attempt to find a sound item at this location
                SoundItem item = findSoundAt(new PointF(x, y));
                if (item != null)
                {
                    ActiveTouch touch = new ActiveTouch(this);
                    touch.pointerId = pointerId;
                    touch.item = item;
                    // The held sound is enlarged. The release branch sets it back to 1.0.
                    touch.item.touchScale = 1.2f;
                    touch.item.update();
                    touch.startPoint = new PointF(x, y);
                    touch.currentPoint = new PointF(x, y);
                    touch.lastPoint = new PointF(x, y);
                    touch.originalCenter = new PointF(item.soundInfo.x,
                        item.soundInfo.y);
                    
                    // Move selected sound to end of list so it renders last in
                    // case there are overlapping sounds
                    int soundIndex = this.soundItems.indexOf(item);
                    if (soundIndex >= 0)
                    {
                        Collections.swap(this.soundItems, soundIndex,
                            this.soundItems.size() - 1);
                    }
                    
                    this.activeTouches.add(touch);
                    handled = true;
                }
            }
                break;
                
            case MotionEvent.ACTION_MOVE:
            {
                for (int i = 0; i < this.activeTouches.size(); i++)
                {
                    ActiveTouch touch = this.activeTouches.get(i);
                    if (touch == null)
                        continue;
                    
                    // A tracked pointer may be missing from this event. -1 means skip it.
                    int pointerIndex = event.findPointerIndex(touch.pointerId);
                    if (pointerIndex == -1)
                        continue;
                    
                    // Update touch coordinates for new event
                    touch.currentPoint.x = event.getX(pointerIndex);
                    touch.currentPoint.y = event.getY(pointerIndex);
                    
                    // How much did the bubble move based on the last touch
                    // event?
                    float deltaX = touch.currentPoint.x - touch.lastPoint.x;
                    float deltaY = touch.currentPoint.y - touch.lastPoint.y;
                    
                    // Set the last touch coordinate
                    touch.lastPoint.x = touch.currentPoint.x;
                    touch.lastPoint.y = touch.currentPoint.y;
                    
                    // Update sound icon bounds
                    // Offset the bounds to center it on the updated coordinates
                    touch.item.iconBounds.offset(deltaX, deltaY);
                    
                    // Compute spatial angle relative to center of the graph
                    float tx = touch.item.iconBounds.centerX();
                    float ty = touch.item.iconBounds.centerY();
                    
                    // Normalized to the graph's half-size. An icon 250 px right of center on a
                    // 1000 px wide graph gives 0.5.
                    float centerX = (tx - getViewCenterX()) / (graphBounds.width() / 2.0f);
                    float centerY = (ty - getViewCenterY()) / (graphBounds.height() / 2.0f);
                    
                    // Calculate new sound position in the unit circle
                    PointF p = clampToUnitCircle(centerX, centerY, null);
                    
                    // Update sound settings
                    touch.item.soundInfo.x = p.x;
                    touch.item.soundInfo.y = p.y;
                    
                    touch.item.update();
                    
                    handled = true;
                }
                
                // Runs on every move event, even when no touch is being tracked.
                sceneChanged();
                postInvalidate();
            }
                break;
                
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                if (action == MotionEvent.ACTION_CANCEL)
                {
                    clearTouches();
                    handled = true;
                    break;
                }
                
                // Find the ending pointer id
                int activePointerIndex = event.getActionIndex();
                int endingPointerId = event.getPointerId(activePointerIndex);
                
                ActiveTouch touch = findTouchByPointer(endingPointerId);
                if (touch != null)
                {
                    // Restore the normal scale of the released sound
                    touch.item.touchScale = 1.0f;
                    touch.item.update();
                    
                    // Remove touch event since we're done with it
                    removeTouchByPointer(endingPointerId);
                    
                    postInvalidate();
                }
                
                // Release events are always reported as handled, even when no sound was held.
                handled = true;
            }
                break;
                
            default:
                handled = super.onTouchEvent(event);
                break;
        }
        
        // Return status of handled event
        return handled;
    }
    
    /*
     * Cause all of the sound items to refresh their cached data
     */
    public synchronized void updateSounds()
    {
        if (this.soundItems == null)
            return;
        
        // Iterate over all sounds and refresh them
        for (int i = 0; i < this.soundItems.size(); i++)
        {
            SoundItem soundItem = this.soundItems.get(i);
            soundItem.update();
        }
        
        postInvalidate();
    }
}
