/*
 * A SeekBar shown vertically. Measurement and size changes swap width and height, drawing rotates
 * the canvas by -90 degrees, and touches convert the Y position to progress with the top as max.
 * Every setProgress call reports to a SeekListener with the tracking flag and an id, and lifting
 * the finger also reports the committed value.
 */
package com.cyleto.ry.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

@SuppressLint("AppCompatCustomView")
public class VerticalSeekBar extends SeekBar
{
    private SeekListener listener;
    private int listenerId;
    private boolean tracking;
    
    public VerticalSeekBar(Context context)
    {
        super(context);
    }
    
    public VerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public void setListener(SeekListener listener, int id)
    {
    	listenerId = id;
    	this.listener = listener;
    }
    
    protected void onDraw(Canvas c)
    {
        // After the -90 degree rotation, translating by -height brings the horizontal bar drawn by
        // super back into view, growing upward.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }
    
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // super measures with the specs swapped, and the result is swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
    
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // super sees swapped dimensions, so the track is laid out along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // For example, with max 100, height 400 and y 100, progress is 100 - 25 = 75;
                // values from touches beyond the view are clamped by SeekBar.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                	tracking = false;
                	if (listener != null)
                		listener.onProgressCommitted(getProgress(), listenerId);
                }
                else
				{
					// tracking changes after setProgress, so the report for a down still carries
					// the previous flag.
					tracking = true;
				}
                // Re-running the swapped size change repositions the thumb for the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        return true;
    }
    
    /**
     * An overload, not an override, since its parameter type differs from SeekBar's; it resets the
     * id to 0.
     */
    public void setOnSeekBarChangeListener(SeekListener listener)
    {
    	listenerId = 0;
        this.listener = listener;
    }
    
    public synchronized void setProgress(int progress)
    {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (listener != null)
            listener.onProgressChanged(this, getProgress(), tracking, listenerId);
    }
    
    public interface SeekListener
    {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser, int listenerId);
        void onProgressCommitted(int progress, int listenerId);
    }

    
}
