/*
 * Draws a hue ring with a disc of the current color in its middle and a brightness bar below it,
 * and turns touches into color and progress changes. onMeasure sets the centre, radius, bar top
 * and ring shader, and onDraw and the touch tests reuse them. A ring touch sets the color at once
 * and tells the color listener. A touch on the bar strip starts a drag: its start, each changed
 * step and its end go to the seek listener.
 */
package com.allaria.doss2014.emoi20.myutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 颜色盘：触摸圆环选颜色；下方的横条是调光，范围与MyLightView相同（0..210）。
 */
public class ColorPicker extends View {

	/**
	 * Seven stops are spaced evenly around the ring. The last one repeats the first so the sweep
	 * closes without a seam, and colorAt divides the angle into the same six gaps.
	 */
	private static final int[] COLORS = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
			0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

	private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int center_x, center_y, radius, barTop;
	private int color = Color.WHITE;
	private int maxProgress = 210;
	private int progress = 0;
	/**
	 * Set from a down on the bar strip until the matching up, so moves after a ring touch never
	 * drag the bar.
	 */
	private boolean barPress = false;
	private OnColorChangedListener mColorListener = null;
	private MyLightView.OnSeekChangeListener mListener = null;

	public interface OnColorChangedListener {
		void onColorChanged(int color, boolean user);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		wheelPaint.setStyle(Paint.Style.STROKE);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mColorListener = listener;
	}

	public void setSeekBarChangeListener(MyLightView.OnSeekChangeListener listener) {
		mListener = listener;
	}

	/**
	 * 显示音箱报告的颜色，不通知监听者
	 */
	public void setUserColor(int color) {
		this.color = color;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		setProgressAndUpdata(progress, true);
		invalidate();
	}

	/**
	 * Stores the value and notifies only when it differs, so moves within one step give a single
	 * callback. updateBar clamps its value, but setProgress passes its argument through unchecked.
	 */
	private void setProgressAndUpdata(int curValue, boolean userInput) {
		if (progress != curValue) {
			progress = curValue;
			if (mListener != null)
				mListener.onProgressChange(this, progress, userInput);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Without an exact height the view is 5/4 of its width. For example, width 400 gives
		// height 500, barTop 417, centre (200, 208), radius 160 and a stroke of about 53.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : width * 5 / 4;
		setMeasuredDimension(width, height);
		barTop = height - height / 6;
		center_x = width / 2;
		center_y = barTop / 2;
		radius = Math.min(width, barTop) * 2 / 5;
		wheelPaint.setStrokeWidth(radius / 3f);
		wheelPaint.setShader(new SweepGradient(center_x, center_y, COLORS, null));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(center_x, center_y, radius, wheelPaint);
		paint.setColor(color);
		canvas.drawCircle(center_x, center_y, radius / 2f, paint);
		// A tenth of the width is left free on each side, and the bar sits in the middle third of
		// the strip. At 400 by 500 it spans x 40..360 and y 444..471, and progress 105 fills it up
		// to x 200.
		int barMargin = getWidth() / 10;
		int barHeight = (getHeight() - barTop) / 3;
		paint.setColor(Color.rgb(213, 218, 221));
		canvas.drawRect(barMargin, barTop + barHeight, getWidth() - barMargin, barTop + 2 * barHeight, paint);
		paint.setColor(Color.rgb(171, 199, 52));
		canvas.drawRect(barMargin, barTop + barHeight,
				barMargin + (getWidth() - 2 * barMargin) * progress / (float) maxProgress, barTop + 2 * barHeight, paint);
	}

	// 圆环上某点的颜色
	private int colorAt(float x, float y) {
		// atan2 runs clockwise on screen from the positive x axis, like the sweep gradient.
		// Dividing by 2π, adding 1 and taking the remainder maps it to 0..1. A point straight
		// below the centre gives 0.25, so p is 1.5 and the result lies halfway between the second
		// and third stops.
		float unit = (float) ((Math.atan2(y - center_y, x - center_x) / (2 * Math.PI) + 1) % 1);
		float p = unit * (COLORS.length - 1);
		int i = (int) p;
		// Float rounding can push unit up to 1, which leaves no next stop to blend with.
		if (i >= COLORS.length - 1)
			return COLORS[COLORS.length - 1];
		float f = p - i;
		int c0 = COLORS[i], c1 = COLORS[i + 1];
		return Color.rgb(Math.round(Color.red(c0) + (Color.red(c1) - Color.red(c0)) * f),
				Math.round(Color.green(c0) + (Color.green(c1) - Color.green(c0)) * f),
				Math.round(Color.blue(c0) + (Color.blue(c1) - Color.blue(c0)) * f));
	}

	private void updateBar(float x) {
		int barMargin = getWidth() / 10;
		// With width 400, x 200 gives (200-40)/320 = 0.5 and so progress 105. Dragging past either
		// end pins the value at 0 or maxProgress.
		float f = (x - barMargin) / (getWidth() - 2 * barMargin);
		setProgressAndUpdata(Math.round(Math.max(0, Math.min(1, f)) * maxProgress), false);
		invalidate();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (y >= barTop) {
				barPress = true;
				if (mListener != null)
					mListener.onStartTrackingTouch(this);
				updateBar(x);
				return true;
			}
			double d = Math.hypot(x - center_x, y - center_y);
			// Hits only the stroke, half a stroke either side of radius. Touches in the inner disc
			// or outside the ring are not consumed.
			if (d >= radius - wheelPaint.getStrokeWidth() / 2 && d <= radius + wheelPaint.getStrokeWidth() / 2) {
				color = colorAt(x, y);
				invalidate();
				if (mColorListener != null)
					mColorListener.onColorChanged(color, false);
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (barPress)
				updateBar(x);
			return true;
		case MotionEvent.ACTION_UP:
			if (barPress) {
				barPress = false;
				if (mListener != null)
					mListener.onStopTrackingTouch(this);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
