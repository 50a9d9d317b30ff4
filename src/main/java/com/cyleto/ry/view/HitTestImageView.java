/*
 * An image view that reacts to touches only where its bitmap has a non-zero pixel, shows a pressed
 * bitmap while held, and reports presses and taps through a listener. onTouchEvent calls
 * isOpaqueAt on down and up. The first of those calls captures the view size once and takes the
 * normal bitmap as the bitmap to test, so setNormalBitmap should run before the first touch. Down
 * records pressTime, and up compares the elapsed time with 1500 ms to choose the tap path.
 */
package com.cyleto.ry.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;

import java.util.Timer;

public class HitTestImageView extends AppCompatImageView
{
	public static interface ButtonListener
	{
		void onPressed();
		void onTap(String tag);
		void onLongPress(String tag);
	}
	
	private String tag;
	private ButtonListener listener;
	private Bitmap normalBitmap;
	private Bitmap pressBitmap;
	private Bitmap currentBitmap;
	private boolean pressed;
	private boolean pressHandled;
	private long pressTime;
	private int viewWidth = -1, viewHeight = -1;
	private Handler handler = new Handler();
	private Timer pressTimer;
	
	/**
	 * Returns true only when (x, y) lies inside the view, strictly inside the bitmap rectangle
	 * centred in the view, and over a non-zero pixel.
	 */
	private boolean isOpaqueAt (float x, float y)
	{
		if (viewWidth == -1 || viewHeight == -1)
		{
			currentBitmap = normalBitmap;
			viewWidth = getWidth();
			viewHeight = getHeight();
		}
		
		if (currentBitmap == null || x < 0 || y < 0 
				|| x >= viewWidth || y >= viewHeight)
			return false;
		
		// Centres the bitmap in the view; for example, a 200x100 view with an 80x40 bitmap gives
		// left 60, top 30, right 140 and bottom 70.
		int left = viewWidth / 2 - currentBitmap.getWidth() / 2;
		int top = viewHeight / 2 - currentBitmap.getHeight() / 2;
		int right = viewWidth / 2 + currentBitmap.getWidth() / 2;
		int bottom = viewHeight / 2 + currentBitmap.getHeight() / 2;
		
		// The comparisons are inclusive, so points on the rectangle's edge count as misses.
		if (x <= left || x >= right || y <= top || y >= bottom)
			return false;
		
		// Maps the view position onto the bitmap pixel under it. A pixel value of 0 (fully
		// transparent) counts as a miss.
		float px = x - left;
		float py = y - top;
		
		int pixel = currentBitmap.getPixel((int)px, (int)py);
		return pixel != 0;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		boolean result = false;
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			// onPressed fires on every down, even over a transparent pixel; in that case result
			// stays false and the view gets no further events of that gesture.
			pressed = true;
			if (listener != null)
				listener.onPressed();
			if (isOpaqueAt(event.getX(), event.getY()))
			{
				if (pressBitmap != null)
					setImageBitmap(pressBitmap);
				// While a message 0 from an earlier press is still pending, pressTime keeps its
				// old value.
				if (handler.hasMessages(0))
					result = true;
				else
				{
					handler.sendEmptyMessageDelayed(0, 1600);
					pressTime = System.currentTimeMillis();
					result = true;
				}
			}
		} break;
		case MotionEvent.ACTION_UP:
		{
			pressed = false;
			setImageBitmap(normalBitmap);
			if (isOpaqueAt(event.getX(), event.getY()))
			{
				// A release within 1500 ms of the recorded down is a tap and also drops the
				// pending message; a longer hold still reports onTap unless pressHandled is set.
				if (System.currentTimeMillis() - pressTime <= 1500)
				{
					if (listener != null)
						listener.onTap(tag);
					handler.removeMessages(0);
				}
				else
				{
					if (pressTimer != null)
					{
						pressTimer.cancel();
						pressTimer.purge();
						pressTimer = null;
					}
					if (!pressHandled)
						if (listener != null)
							listener.onTap(tag);
				}
				pressTime = -1;
				result = true;
			}
			
		} break;
		// Move, cancel and other actions are consumed.
		default:
			result = true;
		}
		return result;
	}
	
	protected HitTestImageView()
	{
		super(null);
	}
	
	public void setNormalBitmap(Bitmap normalBitmap)
	{
		this.normalBitmap = normalBitmap;
		setImageBitmap(normalBitmap);
	}
	
	public void setPressBitmap(Bitmap pressBitmap)
	{
		this.pressBitmap = pressBitmap;
	}
	
	public void setButtonListener(String tag, ButtonListener listener)
	{
		this.tag = tag;
		this.listener = listener;
	}
	
}
