package com.cyleto.ry.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyleto.ry.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Toggle that reacts only to touches on nonzero pixels of its image. Holding the press triggers
 * repeated long-press callbacks.
 */
public class MenuViewCheckBox extends AppCompatImageView {

	private int viewWidth = -1;
	private int viewHeight = -1;

	private boolean holding = false;

	private MenuControls.ButtonListener listener;
	private String key;
	private Timer timer;
	private int interval;

	private long pressStartTime = -1;
	private boolean checked = false;

	private Bitmap normalBitmap;
	private Bitmap pressBitmap;
	private Bitmap currentBitmap;

	/**
	 * Message 0 fires 1600 ms after a press. If the button is still held, the timer calls
	 * onLongPress every interval ms on the timer's thread, not the UI thread, until the release.
	 */
	private Handler longPressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				if (!holding || listener == null) {
					return;
				}

				if (timer == null) {
					timer = new Timer();
				}

				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						if (holding) {
							listener.onLongPress(key);
						} else {
							cancel();
						}
					}
				}, 0, interval);
				break;
			}
		}
	};

	public MenuViewCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MenuViewCheckBox(Context context) {
		super(context);
	}

	public MenuViewCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.press_img);
		pressBitmap = BitmapFactory.decodeResource(getResources(),
				ta.getResourceId(R.styleable.press_img_img_press, 0));
		normalBitmap = BitmapFactory.decodeResource(getResources(),
				ta.getResourceId(R.styleable.press_img_img_normal, 0));
		ta.recycle();

		if (normalBitmap != null) {
			setImageBitmap(normalBitmap);
		}
	}

	/**
	 * Size is cached on the first call. A hit must fall inside the bitmap's box centered in the
	 * view. The pixel is the one under the touch in that box: with a 200x200 view and a 100x100
	 * bitmap, a touch at (100,100) reads (50,50) and one at (60,140) reads (10,90). Only a pixel
	 * value of 0 counts as a miss.
	 */
	private boolean isPixelOpaque(float x, float y) {
		if (viewWidth == -1 || viewHeight == -1) {
			currentBitmap = normalBitmap;
			viewWidth = this.getWidth();
			viewHeight = this.getHeight();
		}

		if (currentBitmap == null || x < 0 || y < 0 || x >= viewWidth
				|| y >= viewHeight) {
			return false;
		}

		int centerX = viewWidth / 2;
		int centerY = viewHeight / 2;
		int leftMargin = centerX - currentBitmap.getWidth() / 2;
		int topMargin = centerY - currentBitmap.getHeight() / 2;
		int rightMargin = centerX + currentBitmap.getWidth() / 2;
		int bottomMargin = centerY + currentBitmap.getHeight() / 2;
		if (x > leftMargin && x < rightMargin && y > topMargin
				&& y < bottomMargin) {
			int pixel = currentBitmap.getPixel((int) (x - leftMargin),
					(int) (y - topMargin));
			return (pixel != 0);
		} else {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// onPressed comes before the hit test, so a press on transparent pixels still calls it;
			// only a hit flips the state.
			if (listener != null) {
				listener.onPressed();
			}
			if (!isPixelOpaque(event.getX(), event.getY())) {
				return false;
			}
			checked = !checked;
			holding = true;
			if (!longPressHandler.hasMessages(0)) {
				longPressHandler.sendEmptyMessageDelayed(0, 1600);
				pressStartTime = System.currentTimeMillis();
			} else {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pressBitmap != null) {
				this.setImageBitmap(checked ? pressBitmap : normalBitmap);
			}

			if (!isPixelOpaque(event.getX(), event.getY())) {
				holding = false;
				return false;
			} else {
				// A release within 1500 ms is a tap and drops the pending long-press message; a
				// longer hold stops the repeating timer instead.
				if (System.currentTimeMillis() - pressStartTime <= 1500) {
					if (listener != null) {
						listener.onTap(key);
						longPressHandler.removeMessages(0);
					}
				} else {

					// cancel the long press
					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}

					if (!holding) {
						if (listener != null) {
							listener.onTap(key);
						}
					}
				}
				pressStartTime = -1;
				holding = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			holding = false;
			break;
		}
		return true;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		setImageBitmap(this.checked ? pressBitmap : normalBitmap);
	}

	public void setNormalBitmap(Bitmap normalBitmap) {
		this.normalBitmap = normalBitmap;
		setImageBitmap(this.normalBitmap);
	}

	public void setPressBitmap(Bitmap pressBitmap) {
		this.pressBitmap = pressBitmap;
	}

	public void setButtonListener(String key, int interval, MenuControls.ButtonListener listener) {
		this.key = key;
		this.interval = interval;
		this.listener = listener;
	}
}
