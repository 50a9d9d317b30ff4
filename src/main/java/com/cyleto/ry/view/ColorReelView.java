package com.cyleto.ry.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyleto.ry.R;

/**
 * A round color reel that the user turns by dragging. After each draw it samples the color under a
 * fixed point of the view and reports it while a finger is down.
 */
public class ColorReelView extends View {
	
	public interface ReelCallback {
		void onDegreeChanged(float degree);
		void onColorSampled(int color, int red, int green, int blue);
	}

	private Handler handler = new Handler();
	
	private Bitmap reelBitmap;
	private float startAngle;
	private float touchDownX;
	private float touchDownY;
	private float moveX;
	private float moveY;
	private int viewWidth;
	private int viewHeight;
	private float radius;
	private PaintFlagsDrawFilter drawFilter;
	private Matrix matrix;
	private float degree = 0;
	private Paint paint;
	private ReelCallback callback;
	private Context context;
	private AttributeSet attributes;
	private boolean touching = false;
	
	/**
	 * Copies the reel rotated by the current matrix and reads the pixel at the horizontal middle,
	 * 31% down the view. A rotated copy's bounds grow for angles off multiples of 90, centred on the
	 * reel, so that row is shifted by half the growth. The copy is recycled each time because this
	 * runs after every draw, unless it is the reel itself (an identity matrix, as at 0 degrees).
	 */
	private Runnable colorSampler = new Runnable() {
		
		@Override
		public void run() {
			
			// The matrix stays null until a nonzero size has run init(), so a post before that
			// does nothing.
			if(matrix!= null){
				
				Bitmap newReelBitmap = Bitmap.createBitmap(reelBitmap, 0, 0, reelBitmap.getWidth(),
						reelBitmap.getHeight(), matrix, true);
				int color = newReelBitmap.getPixel(newReelBitmap.getWidth() / 2, (int)(reelBitmap.getHeight()*0.31f)
						+ (newReelBitmap.getHeight() - reelBitmap.getHeight()) / 2);
				// Only reported while touching, so redraws caused by setDegree() report nothing.
				if (callback != null && touching) {
					callback.onColorSampled(color, Color.red(color), Color.green(color), Color.blue(color));
				}
				if (newReelBitmap != reelBitmap) {
					newReelBitmap.recycle();
				}
			}
		}
	};

	public ColorReelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.attributes = attrs;
		this.context = context;
	}

	public ColorReelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.attributes = attrs;
		this.context = context;
	}

	/**
	 * Angle in degrees of the point around the center, from the +x axis toward +y (clockwise on
	 * screen). Examples: right of center gives 0, straight below gives 90, and left-and-above at
	 * equal distances gives 180 + 45 = 225.
	 */
	private float calculateAngle(float centerX, float centerY, float newX, float newY) {
		double degree;
		float distance;
		if ((distance = newX - centerX) != 0) {
			// tangent of the angle between the x axis and the line to (newX, newY)
			float tan = Math.abs((newY - centerY) / distance);
			if (distance > 0) {
				// the new point lies right of the center
				if (newY - centerY >= 0) {
					degree = Math.atan(tan);
				} else {
					degree = 2 * Math.PI - Math.atan(tan);
				}
			} else {
				// the new point lies left of the center
				if (newY - centerY >= 0) {
					degree = Math.PI - Math.atan(tan);
				} else {
					degree = Math.PI + Math.atan(tan);
				}
			}
		} else {
			// the new point lies straight above or below the center
			degree = (newY - centerY) > 0.0 ? Math.PI / 2 : -Math.PI / 2;
		}

		return (float) (degree * 180 / Math.PI);
	}

	/**
	 * Resize bitmap.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null) {
			return null;
		}
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		// prepare matrix from scaling
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) w / width);
		float scaleHeight = ((float) h / height);

		// scale
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);

		if (resizedBitmap != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}

		return resizedBitmap;
	}

	/**
	 * Init view params, after size of view changed.
	 */
	private void init() {
		TypedArray ta = context.obtainStyledAttributes(attributes,
				R.styleable.ColorReel);
		reelBitmap = BitmapFactory.decodeResource(getResources(),
				R.mipmap.lb_colorreel);
		ta.recycle();
		
		//init paint
		paint = new Paint();
		paint.setAntiAlias(true);
		
		// Radius comes from the width alone; onMeasure keeps the view square.
		radius = viewWidth/2f;

		//scale color reel to fit view
		reelBitmap = this.scaleBitmap(reelBitmap, viewWidth, viewHeight);

		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);

		matrix = new Matrix();
		
		handler = new Handler();
	}

	/**
	 * Wraps only beyond ±360, so 370 becomes 10 and -365 becomes -5, while exactly 360 or -360 is
	 * kept.
	 */
	private void rotateBy(float degreeDelta) {
		degree += degreeDelta;
		if (degree > 360 || degree < -360) {
			// get the remains
			degree = degree % 360;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		//rebuild the matrix
		matrix.reset();
		// Reset first so the absolute degree is applied once, not accumulated across frames.
		matrix.preRotate(degree, viewWidth/2, viewHeight/2);
		
		canvas.setDrawFilter(drawFilter);
		
		//draw the reel
		canvas.drawBitmap(reelBitmap, matrix, paint);
		
		handler.post(colorSampler);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Square of the smaller side; for example 1080x1600 becomes 1080x1080.
		int smallest = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(smallest, smallest);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewWidth = w;
		this.viewHeight = h;
		if (viewWidth > 0 && viewHeight > 0) {
			init();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float distance = (float) Math.sqrt((event.getX() - radius) * (event.getX() - radius) + (event.getY() - radius)
				* (event.getY() - radius));
		// Presses and moves outside the circle are dropped; a release or cancel anywhere ends the touch.
		if (distance > radius && event.getAction() != MotionEvent.ACTION_UP
				&& event.getAction() != MotionEvent.ACTION_CANCEL) {// out of reel, so ignore the events
			return false;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = event.getX();
			touchDownY = event.getY();
			startAngle = calculateAngle(radius, viewHeight / 2, touchDownX, touchDownY);
			touching = true;
			break;
		case MotionEvent.ACTION_MOVE:
			touching = true;
			moveX = event.getX();
			moveY = event.getY();
			touchDownX = moveX;
			touchDownY = moveY;
			float nowAngle = calculateAngle(radius, viewHeight / 2, moveX, moveY);
			float degreeDelta = nowAngle - startAngle;
			// Crossing the 0/360 seam: going from 355 to 5 gives -350, which becomes +10.
			if(degreeDelta < -270){
				degreeDelta += 360;
			}else if(degreeDelta > 270){
				degreeDelta -= 360;
			}
			this.rotateBy(degreeDelta);
			// Deltas are per event, so the start angle follows the finger.
			startAngle = nowAngle;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touching = false;
			if (callback != null) {
				callback.onDegreeChanged(degree);
			}
			break;

		default:
			break;
		}

		return true;
	}

	public void setCallBack(ReelCallback callback) {
		if (callback == null) {
			this.callback = new ReelCallback() {

				@Override
				public void onDegreeChanged(float degree) {
				}

				@Override
				public void onColorSampled(int color, int r, int g, int b) {
				}
			};
		}
		this.callback = callback;
	}
	
	public void setDegree(float degree){
		this.degree = degree;
		// postInvalidate allows calling from a non-UI thread; the value is not wrapped here.
		this.postInvalidate();
	}

}
