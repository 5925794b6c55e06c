package com.zenvira.whitenoise.app.mixes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * One sound on the mix pad: its round icon at the sound's position, a glow knob around it whose
 * size follows the volume, and a badge when the sound's file is missing. update() lays these out
 * again from the sound's settings (or, while a moving sound plays, from its live position).
 */
class SoundItem
{
    // Icon size on a pad that is not shrunk, in dp
    private static final float ICON_SIZE_DP = 56.0f;
    // Resolution of the glow bitmap; it is stretched into knobBounds
    private static final int KNOB_BITMAP_SIZE = 128;

    final MixPadView view;
    final SoundInfo soundInfo;
    final boolean available;

    Bitmap iconBitmap;
    final RectF iconBounds = new RectF();

    Bitmap knobBitmap;
    final RectF knobBounds = new RectF();
    boolean knobVisible = false;
    boolean useKnobPaint = false;
    Paint knobPaint;

    Bitmap badgeBitmap;
    final Matrix badgeMatrix = new Matrix();
    boolean badgeVisible = false;

    // Set by the pad while the sound is held
    float touchScale = 1.0f;

    private final float iconSize;

    SoundItem(MixPadView view, SoundInfo soundInfo, boolean available)
    {
        this.view = view;
        this.soundInfo = soundInfo;
        this.available = available;

        Context context = view.context;
        this.iconSize = Utils.getPixelsForDensity(context, ICON_SIZE_DP);

        this.iconBitmap = SoundInfoUtils.getThumbnailForScene(context, new SoundScene(soundInfo), (int) this.iconSize, true);
        this.knobBitmap = createKnobBitmap();

        // The knob takes the sound's colour when it has one
        if (soundInfo.color != 0)
        {
            this.knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            this.knobPaint.setColorFilter(new PorterDuffColorFilter(soundInfo.color | 0xFF000000, PorterDuff.Mode.MULTIPLY));
            this.useKnobPaint = true;
        }

        if (!available)
        {
            this.badgeBitmap = createBadgeBitmap(context);
        }

        update();
    }

    private Bitmap createKnobBitmap()
    {
        Bitmap bitmap = Bitmap.createBitmap(KNOB_BITMAP_SIZE, KNOB_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float r = KNOB_BITMAP_SIZE / 2.0f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new RadialGradient(r, r, r, new int[] { Color.argb(160, 255, 255, 255), Color.argb(96, 255, 255, 255), Color.TRANSPARENT },
            new float[] { 0.0f, 0.6f, 1.0f }, Shader.TileMode.CLAMP));
        canvas.drawCircle(r, r, r, paint);
        return bitmap;
    }

    private Bitmap createBadgeBitmap(Context context)
    {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.mix_missing_badge);
        if (drawable == null)
        {
            return null;
        }

        int size = (int) (this.iconSize / 2.5f);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Lays out icon, knob and badge. The icon shrinks with the pad like the dude does; a moving
     * sound that is playing and not held follows its live position in the engine.
     */
    void update()
    {
        float x = soundInfo.x;
        float y = soundInfo.y;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(view.context);
        if (touchScale == 1.0f && soundInfo.speed > 0.0f && soundInfo.radius > 0.0f
            && soundInfo.streamIndex >= 0 && engine.isPlaying())
        {
            x = engine.getStreamCurrentX(soundInfo.streamIndex);
            y = engine.getStreamCurrentY(soundInfo.streamIndex);
        }

        float size = iconSize * touchScale;
        if (view.scale < 1.0f)
        {
            size *= view.scale;
        }

        MixPadView.layoutHandle(view, x, y, size, iconBounds);

        // Silent sounds show no knob; a full volume knob is three icons wide
        float knobSize = size * (1.0f + 2.0f * soundInfo.volume);
        MixPadView.layoutHandle(view, x, y, knobSize, knobBounds);
        knobVisible = available && soundInfo.volume > 0.0f;

        badgeVisible = !available && badgeBitmap != null;
        if (badgeVisible)
        {
            badgeMatrix.setTranslate(iconBounds.right - badgeBitmap.getWidth() * 0.75f, iconBounds.top - badgeBitmap.getHeight() * 0.25f);
        }
    }

    /**
     * Drops the bitmaps made for this item.
     */
    void release()
    {
        if (knobBitmap != null)
        {
            knobBitmap.recycle();
            knobBitmap = null;
        }
        if (badgeBitmap != null)
        {
            badgeBitmap.recycle();
            badgeBitmap = null;
        }
        iconBitmap = null;
    }
}
