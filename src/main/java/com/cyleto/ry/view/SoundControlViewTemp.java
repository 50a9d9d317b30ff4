/*
 * A rotary knob control that draws a plate bitmap and a knob bitmap rotated by angle, and maps
 * angle 0 to 300 degrees linearly onto progress from min to max. onSizeChanged reduces the drawing
 * area to a square. Touches either turn drag motion into angle deltas through angleOf, or turn a
 * single tap into a jump to the tapped position. updateAngle clamps angle, derives progress and
 * notifies the listener. setRange and setProgress work the other way, deriving angle from
 * progress. The listener receives onAngleChanged while the value changes and onAngleReleased when
 * the finger lifts.
 */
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
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cyleto.ry.R;

public class SoundControlViewTemp extends View {
	
	/**
	 * Full travel of the knob in degrees; angle is always clamped to 0..300.
	 */
	private static final int SWEEP_ANGLE = 300;
	private static final int PADDING_TOP_DP = 10;
	private int margin = dpToPx(PADDING_TOP_DP);
	private PaintFlagsDrawFilter drawFilter;
	private String titleText = "最高音量设置";

	/**
	 * 记录当前的进度值
	 */
	private int progress = 0;
	/**
	 * 设定进度的最小值
	 */
	private int min = 0;
	/**
	 * 设定进度的最大值
	 */
	private int max = 100;
	/**
	 * 间距
	 */
	private float scale = (float) SWEEP_ANGLE / (max - min);

	/**
	 * view的宽
	 */
	private int viewWidth;
	/**
	 * view的高
	 */
	private int viewHeight;

	/**
	 * view宽度的一半
	 */
	private int halfSize;
	
	/**
	 * 刻度显示圆弧的半径
	 */
	private int radius;

	/**
	 * 描边画笔
	 */
	private Paint strokePaint;

	/**
	 * 中心文字画笔
	 */
	private Paint textPaint;

	/**
	 * 中心圆圈路径画笔
	 */
	private Paint arcPaint;
	
	/**
	 * 刻度画笔
	 */
	private Paint trackPaint;
	
	/**
	 * 数字画笔
	 */
	private Paint labelPaint;

	/**
	 * 进度画笔
	 */
	private Paint progressPaint;
	
	/**
	 * 音量画笔
	 */
	private Paint valuePaint;
	
	/**
	 * 位图画笔
	 */
	private Paint bitmapPaint;
	
	/**
	 * 用户选择的角度(触点与中点形成直线与水平夹角的角度)
	 */
	private float touchAngle;
	/**
	 * 进度条旋转角度
	 */
	private float angle;

	/**
	 * 是否正在触摸
	 */
	private boolean touching;
	
	/**
	 * 是否发生了拖动
	 */
	private boolean dragging;
	
	/**
	 * 监听器
	 */
	private VolumeChangeListener listener;
	
	private String logTag = "TAG";
	
	private Context context;
	
	/**
	 * Both bitmaps are decoded once in the constructor from styleable attributes, falling back to
	 * mipmap defaults.
	 */
	private Bitmap knobBitmap;
	private Bitmap backgroundBitmap;

	public SoundControlViewTemp(Context context) {
		this(context, null);
	}

	public SoundControlViewTemp(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public SoundControlViewTemp(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		
		// 初始化
		initPaints();
		
		// attrs is null when the one-argument constructor is used, and then both default resources
		// are loaded.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.sound_parameter);
		knobBitmap = BitmapFactory.decodeResource(getResources(),ta.getResourceId(R.styleable.sound_parameter_sound_knob, R.mipmap.sound_knob));
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), ta.getResourceId(R.styleable.sound_parameter_sound_plate, R.mipmap.sound_plate));
		ta.recycle();
	}
	
	/**
	 * 计算角度
	 * @param x
	 * @param y
	 * @return 角度
	 */
	private float angleOf(float x, float y) {
		// 触点与中点的坐标偏移
		float xOffset = x - viewWidth / 2;
		float yOffset = y - viewHeight / 2;
		// 角度
		double angle = 0.0D;

		// 判断是否是竖直线
		if (xOffset != 0) {
			// Angles are measured clockwise from the positive x axis in screen coordinates, where
			// y grows downward, and fall in 0..360. For example, an offset of (10, 10) gives 45,
			// (-10, 10) gives 135, (-10, -10) gives 225 and (10, -10) gives 315.
			float k = Math.abs(yOffset / xOffset);
			if (xOffset > 0) { // x正方向
				if (yOffset >= 0) { //y为正(第四象限)
					angle= Math.atan(k);
				} else { //y为负(第一象限)
					angle = 2 * Math.PI - Math.atan(k);
				}
			} else { // x反方向
				if (yOffset >= 0) { // y为正(第三象限)
					angle = Math.PI - Math.atan(k);
				} else { //y为负(第二象限)
					angle = Math.PI + Math.atan(k);
				}
			}
		} else { // x==0 竖直线
			// A point straight above the centre, or exactly at it, gives -90 rather than 270.
			angle = yOffset > 0 ? Math.PI / 2 : -Math.PI / 2;
		}

		// 把弧度转化为角度
		return (float) (angle * 180 / Math.PI);
	}
	
	/**
	 * 初始化画笔
	 */
	private void initPaints() {
		// 初始化描边画笔
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(dpToPx(2));
		strokePaint.setStyle(Paint.Style.STROKE);

		// 初始化定义描述文字画笔
		textPaint = new Paint();
		textPaint.setTextSize(dpToPx(20));
		
		// 中心圆圈路径画笔
		arcPaint = new Paint();
		arcPaint.setAntiAlias(true); // 设置抗选印
		arcPaint.setColor(Color.parseColor("#00BFFF")); // 设置画笔颜色
		arcPaint.setStrokeWidth(dpToPx(4)); // 线宽
		arcPaint.setStyle(Paint.Style.STROKE); // 描边
		
		// 刻度画笔
		trackPaint = new Paint();
		trackPaint.setAntiAlias(true); // 设置抗选印
		trackPaint.setColor(Color.parseColor("#C0C0C0")); // 设置画笔颜色
		trackPaint.setStrokeWidth(dpToPx(3)); // 线宽
		trackPaint.setStyle(Paint.Style.STROKE); // 描边
		
		// 初始化数字画笔
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(spToPx(15));
		labelPaint.setColor(Color.parseColor("#3B434E"));
		labelPaint.setStyle(Paint.Style.STROKE);
		
		// 初始化数字画笔
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setTextSize(spToPx(25));
		progressPaint.setColor(Color.parseColor("#E4A07E"));
		progressPaint.setStyle(Paint.Style.STROKE);
		
		// 初始化位图画笔
		bitmapPaint = new Paint();
		progressPaint.setAntiAlias(true);
		// The filter adds anti-aliasing and bitmap filtering to every draw on the canvas, which
		// smooths the scaled and rotated knob.
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		
		// 初始化数字画笔
		valuePaint = new Paint();
		valuePaint.setAntiAlias(true);
		valuePaint.setTextSize(spToPx(60));
		valuePaint.setColor(Color.parseColor("#E27A3F"));
		valuePaint.setStyle(Paint.Style.STROKE);
	}
	
	private void drawContent(Canvas canvas) {
		// Both bitmaps use a scale derived from the knob height so the knob spans 85% of
		// viewWidth. For example, viewWidth 400 with a knob 200 px high gives scale 1.7: a 340 px
		// square offset 30 px from the left and top edges.
		int height = knobBitmap.getHeight();
		
		Matrix matrix = new Matrix();
		float scale = viewWidth*0.85f/height;
		matrix.postScale(scale, scale);
		matrix.postTranslate(viewWidth / 2 - viewWidth*0.85f/2, viewHeight / 2 - viewWidth*0.85f/2);
		// The rotation is applied last, about the view centre, and only to the knob; the plate
		// stays fixed.
		matrix.postRotate(angle, viewWidth / 2, viewHeight / 2);
        
        Matrix backgroundMatrix = new Matrix();
        backgroundMatrix.postScale(scale, scale);
        backgroundMatrix.postTranslate(viewWidth / 2 - viewWidth*0.85f/2, viewHeight / 2 - viewWidth*0.85f/2);
        
        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap(backgroundBitmap, backgroundMatrix, bitmapPaint);
        canvas.drawBitmap(knobBitmap, matrix, bitmapPaint);
	}
	
	private int spToPx(float spValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 
				spValue, getResources().getDisplayMetrics());
	}
	
	/**
	 * 更新手柄旋转角度
	 * @param delta 旋转角度
	 */
	private void updateAngle(float delta) {
		// Progress is rounded to the nearest step; for example, with min 0 and max 100 the scale
		// is 3, so angle 152 gives 50.67 + 0.5, which becomes 51.
		angle += delta;
		angle = angle < 0 ? 0 : angle;
		angle = angle > SWEEP_ANGLE ? SWEEP_ANGLE : angle;
		// 更新当前数值
		progress = (int) (angle / scale + 0.5f + min);
		if (listener != null) {
			listener.onAngleChanged(this, progress, angle);
		}
	}
	
	/**
	 * 实现单位转换
	 * @param dpValue
	 * @return 转换像素后的值
	 */
	public int dpToPx(float dpValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dpValue, getResources().getDisplayMetrics());
	}
	
	/**
	 * 设置进度及范围
	 */
	public void setRange(int progress, int max, int min) {
		// The arguments come in the order progress, max, min. Progress is clamped before scale and
		// angle are recomputed; for example, setRange(150, 100, 0) stores progress 100, scale 3
		// and angle 300.
		this.max = max;
		this.min = min;
		this.progress = progress < this.min ? this.min : (progress > this.max ? this.max: progress);
		
		Log.e(logTag, String.format("%s   %s   %s", this.progress, this.max, this.min));
		scale = (float)SWEEP_ANGLE / (this.max - this.min);
		angle = (this.progress - this.min) * scale;
		// postInvalidate allows this to be called from outside the UI thread.
		postInvalidate();
	}

	public int getProgress() {
		return progress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// 绘制方法
		drawContent(canvas);
		
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed for both dimensions, so the view is measured as a square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Padding is removed from both sides and the smaller side is kept, so viewWidth always
		// equals viewHeight afterwards.
		viewWidth = w - (getPaddingStart() + getPaddingEnd());
		viewHeight = h - (getPaddingTop() + getPaddingBottom() );
		viewWidth = viewHeight = Math.min(viewWidth, viewHeight);
		halfSize = viewWidth / 2;
		
		radius = halfSize;
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// 设置手动设置已开启
			touching = true;
			// Stores the starting angle; each move then rotates by the difference from the
			// previous position.
			touchAngle = angleOf(event.getX(), event.getY());
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			dragging = true;
			float nowAngle = angleOf(event.getX(), event.getY());
			float angleDelta = nowAngle - touchAngle;
			// 跨越0°/360°时修正角度差
			if (angleDelta < -270) {
				angleDelta += 360;
			} else if (angleDelta > SWEEP_ANGLE) {
				angleDelta = angleDelta - 360;
			}
			updateAngle(angleDelta);
			// Updating touchAngle keeps the deltas incremental between move events.
			touchAngle = nowAngle;
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (!touching) {
				return true;
			}
			if (dragging) {
				dragging = false;
			} else {
				// Without a drag, the tapped screen angle becomes a knob angle whose zero is at
				// 135 screen degrees, running clockwise. 180 maps to 45, 30 maps to 255, 60 maps
				// to 420 and is clamped to 300, and 100 maps to -260 and is clamped to 0. Passing
				// delta - angle makes updateAngle land on that target.
				float delta = 0.0f;
				if (touchAngle > 135) {
					delta = touchAngle - 135;
				} else if (touchAngle < 45) {
					delta = touchAngle + 225;
				} else if (touchAngle > 90) {
					delta = touchAngle - 360;
				} else {
					delta = touchAngle + 360;
				}
				updateAngle(delta - angle);
			}
			touching = false;
			
			// 更新角度
			angle = (progress - min) * scale;
			if (listener != null) {
				listener.onAngleReleased(this, progress, angle);
			}
			break;
		}

		// Cancel and other actions are consumed without a redraw.
		default:
			return true;
		}
		invalidate();
		return true;
	}
	/**
	 * @param listener 音量滑动监听
	 */
	public void setListener(VolumeChangeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 音量滑动监听
	 */
	public interface VolumeChangeListener {
		void onAngleChanged(SoundControlViewTemp view, int volume, float angle);
		void onAngleReleased(SoundControlViewTemp view, int volume, float angle);
	}
	
	/**
	 * setRange clamps the value into min..max and updates angle.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		setRange(progress, max, min);
	}
	
}
