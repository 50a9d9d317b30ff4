/*
 * Draws a volume dial: an arc of 16 grey ticks, with the first level+1 ticks drawn over in blue,
 * an icon in the middle and the level number as text. The level comes either from setProgress or
 * from a drag inside a ring around the dial, where onTouchEvent turns the touch angle into a level
 * from 0 to 15, reports it through LevelCallback and redraws. Sizes come from the measured width
 * in init, which onSizeChanged reruns on every resize. The mute state is read from the app-wide
 * volume settings on each draw and picks the icon and whether the number shows.
 */
package com.cyleto.ry.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;

public class EQVolumeView extends View {

    private Context context;
    private int barColor = 0xFF9E9E9E; // grey: the ticks above the level
    /**
     * The tick step is 1.55π divided by this count, but only the first count minus 5 (16) ticks
     * are drawn as the grey arc.
     */
    private float segmentCount = 21;
    /**
     * Used only to place the centre icon; the ticks and the touch test use centerX for both axes.
     */
    private int centerY;
    private int centerX;

    private Drawable normalDrawable;
    private int textColor = 0xFF1E88E5;
    private float textSize = 40;
    private LevelCallback callback;
    private Paint paint;
    private Paint textPaint;
    private int level = 0;

    private Bitmap normalBitmap;
    private Bitmap alternateBitmap;
    private int progressColor = 0xFF1E88E5; // blue: the ticks up to the level


    /**
     * Stays the identity in this view, so the copies onDraw makes of the icons come out unchanged.
     */
    private Matrix matrix = new Matrix();
    private Drawable alternateDrawable;
    /**
     * Set by a press inside the ring; a move is handled only after such a press.
     */
    private boolean dragging;
    /**
     * Touch angle in whole degrees, clockwise from the right of the centre, before and after it is
     * mapped onto the arc.
     */
    private int angle;

    public EQVolumeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public EQVolumeView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // The centre icon: the app's volume icon, and its muted icon while muted.
        normalDrawable = context.getResources().getDrawable(R.mipmap.sound);
        alternateDrawable = context.getResources().getDrawable(R.mipmap.sounddialog_mute);
    }

    /**
     * Stretches the bitmap to exactly the given size, unfiltered, and recycles the source, so the
     * caller must not use the source again; init passes only the throwaway output of
     * drawableToBitmap.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int destWidth, int destHeight) {
        if (bitmap == null) {
            return null;
        }

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // prepare matrix from scaling
        Matrix matrix = new Matrix();
        float scaleWidth = (float) destWidth / (float) width;
        float scaleHeight = (float) destHeight / (float) height;

        // scale
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, false);

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return resizedBitmap;
    }

    /**
     * The intrinsic size must be positive, or createBitmap throws.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Create a bitmap of the drawable's size, without alpha for opaque drawables
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        // Draw the drawable on the canvas,
        // so that changes have been written in bitmap
        Canvas canvas = new Canvas(bitmap);
        // draw paints only inside the bounds, so the bounds are set to cover the whole new bitmap
        // first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        // Return the resulting bitmap
        return bitmap;
    }

    /**
     * Draws 16 radial ticks, each from radius centerX in to 68% of it, around the point (centerX,
     * centerX); with sine for x and minus cosine for y, angles grow clockwise from straight up,
     * starting half a step past a fixed angle.
     */
    private void drawBackground(Canvas canvas) {
        paint.setColor(barColor);
        float angle = (float)(Math.PI * 1.55f / segmentCount);
        float orientationMid = 4.4505897f +  angle / 2;
        for (int i = 0; i < segmentCount - 5; i++) {
            canvas.drawLine(
                    centerX + (float) Math.sin(orientationMid + i * angle)
                            * centerX,
                    centerX - (float) Math.cos(orientationMid + i * angle)
                            * centerX,
                    centerX + (float) Math.sin(orientationMid + i * angle)
                            * (centerX - centerX * 0.32f),
                    centerX - (float) Math.cos(orientationMid + i * angle)
                            * (centerX - centerX * 0.32f), paint);
        }
    }

    /**
     * Rebuilds paints and icons from the measured size, so measure must have run; each icon is
     * scaled to a centerX square, for example 250x250 when the view measures 500x400.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(barColor);
        paint.setStrokeWidth(13);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        centerY = getMeasuredHeight() / 2;
        centerX = getMeasuredWidth() / 2;

        if (normalDrawable != null) {
            Bitmap rawNormalBitmap = drawableToBitmap(normalDrawable);
            normalBitmap = scaleBitmap(rawNormalBitmap, centerX, centerX);
        }

        if (alternateDrawable != null) {
            Bitmap rawAlternateBitmap = drawableToBitmap(alternateDrawable);
            alternateBitmap = scaleBitmap(rawAlternateBitmap, centerX, centerX);
        }
    }

    /**
     * Uses the same geometry as the grey arc and draws from tick 0 to tick level inclusive, so
     * level 15 covers all 16 grey ticks.
     */
    private void drawLevel(Canvas canvas) {
        paint.setColor(progressColor);
        float angle = (float)(Math.PI * 1.55f / segmentCount);
        float orientationMid = 4.4505897f +  angle / 2;
        for (int i = 0; i < level + 1; i++) {
            canvas.drawLine(centerX + (float) Math.sin(orientationMid + i * angle)
                    * centerX,
                    centerX - (float) Math.cos(orientationMid + i * angle)
                            * centerX,
                    centerX + (float) Math.sin(orientationMid + i * angle)
                            * (centerX - centerX * 0.32f),
                    centerX - (float) Math.cos(orientationMid + i * angle)
                            * (centerX - centerX * 0.32f), paint);
        }
    }

    public void refresh() {
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawLevel(canvas);

        String levelStr = level + "";
        int textWidth = (int) textPaint.measureText(levelStr);

        // While muted, the muted icon is shown and the level text is emptied, so no number is
        // drawn.
        if (AppContent.getInstance().volumeSettings.isMuted()) {
            if (alternateBitmap != null) {
                Bitmap newAlternateBitmap = Bitmap.createBitmap(alternateBitmap,
                        0, 0, alternateBitmap.getWidth(),
                        alternateBitmap.getHeight(), matrix, true);

                // The icon is centred on centerX with its top at 65% of the half height; a 500x400
                // view with a 250 px icon puts it at (125, 130).
                canvas.drawBitmap(newAlternateBitmap, centerX - alternateBitmap.getWidth() / 2,
                        centerY * 0.65f, null);
            }

            levelStr = "";
        } else if (normalBitmap != null) {
            Bitmap newNormalBitmap = Bitmap.createBitmap(normalBitmap, 0, 0,
                    normalBitmap.getWidth(),
                    normalBitmap.getHeight(), matrix, true);

            canvas.drawBitmap(newNormalBitmap, centerX - normalBitmap.getWidth() / 2,
                    centerY * 0.65f, null);
        }

        // The number is centred on centerX, with its baseline at 85% of centerX, 212.5 for centerX
        // 250.
        canvas.drawText(levelStr, centerX - textWidth / 2, centerX - centerX
                * 0.15f, textPaint);
    }

    /**
     * The smaller offered size becomes the height, and a quarter of it is added to the width: an
     * offer of 400x600 gives 500x400.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        int smallest = Math.min(measureWidth, measureHeight);
        int padding = smallest / 4;
        setMeasuredDimension(smallest + padding, smallest);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs on every resize, so the centre and the icons follow the new size.
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Measured from (centerX, centerX), the same centre the ticks are drawn around.
        float distance = (float) Math
                .sqrt((event.getX() - centerX)
                        * (event.getX() - centerX)
                        + (event.getY() - centerX)
                        * (event.getY() - centerX));
        // Only a ring counts: touches farther than centerX+30 or within centerX-80 of the centre
        // are refused.
        if (distance > centerX + 30) { // out of circle
            return false;
        } else if(distance <= centerX - 80){
            return false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Nothing in this view clears dragging, so once a press has landed in the
                    // ring, later moves are handled too.
                    dragging = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) {
                        return false;
                    }
                    float touchX = event.getX();
                    float touchY = event.getY();
                    double an;
                    float l1;
                    float l2;
                    float l3;
                    // l1 and l2 are the horizontal and vertical offsets from (centerX, centerX).
                    // acos(l1/l3) is the angle from horizontal, from 0 to 90.
                    if (touchX > centerX) {
                        l1 = touchX - centerX;
                    } else {
                        l1 = centerX - touchX;
                    }
                    if (touchY < centerX) {
                        l2 = centerX - touchY;
                    } else {
                        l2 = touchY - centerX;
                    }
                    l3 = (float) Math.sqrt(l1 * l1 + l2 * l2);
                    an = Math.toDegrees(Math.acos(l1 / l3));
                    // Screen y grows downward, so the quadrants unfold clockwise from the right:
                    // below-left gives 180-an, above-left 180+an, above-right 360-an, and
                    // below-right keeps an.
                    if (touchX <= centerX && touchY >= centerX) {
                        an = 180 - an;
                    } else if (touchX <= centerX && touchY <= centerX) {
                        an = 180 + an;
                    } else if (touchX >= centerX && touchY <= centerX) {
                        an = 360 - an;
                    }
                    angle = (int) an;
                    // every 17 degrees of the arc make one level
                    if (angle >= 135 && angle <= 360) {
                        // The arc from 135 (lower left) through the top to 360 (right) maps to
                        // 0..225, giving levels 0 to 13; straight up, 270, gives 135/17 = level 7.
                        angle = angle - 135;
                        int index = angle / 17;
                        // The callback receives the new level before the field is updated and the
                        // view redrawn.
                        if (callback != null) {
                            callback.onLevelChanged(index);
                        }
                        level = index;
                    } else {
                        // From 46 to 134 the level becomes 0. From 0 to 45 the angle becomes 225
                        // to 270, giving levels 13 to 15.
                        if (angle > 45) {
                            angle = 270;
                            level = 0;
                            if (callback != null) {
                                callback.onLevelChanged(level);
                            }
                            invalidate();
                            return true;
                        }
                        // This carries the arc on past the right into the lower right: an of 10
                        // gives 235, level 13, and an of 30 gives 255, level 15; the cap at 270
                        // keeps 15 as the top level.
                        angle = (int) (225 + an);
                        if (angle > 270)
                            angle = 270;
                        int index = angle / 17;
                        if (callback != null) {
                            callback.onLevelChanged(index);
                        }
                        level = index;
                        if (angle > 270) {
                            return false;
                        }
                    }

                    invalidate();
                    break;
                // A release changes nothing, so the level stays where the last move left it.
                case MotionEvent.ACTION_UP:
                default:
                    break;
            }

        }
        return true;
    }

    public void setCallBack(LevelCallback callback) {
        if (callback == null) {
            this.callback = new LevelCallback() {

                @Override
                public void onLevelChanged(int index) {
                }
            };
        }
        this.callback = callback;
    }

    /**
     * The level is stored without a range check; drags only ever produce 0 to 15.
     */
    public void setProgress(int level) {
        this.level = level;
        this.invalidate();
    }


    /**
     * Receives each level a drag produces, from 0 to 15, before the view redraws.
     */
    public interface LevelCallback {
        void onLevelChanged(int level);
    }


}
