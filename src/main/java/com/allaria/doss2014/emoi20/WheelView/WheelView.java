/*
 * Custom view that draws five rows of adapter text around its vertical centre, with currentItem in
 * the middle row, and lets a vertical drag step through the items. Touch movement builds up in
 * scrollOffset, and each full item height of travel becomes one call to setCurrentItem. That call
 * clamps or wraps the index and notifies change listeners. Scroll listeners are told when a drag
 * starts and when the finger lifts.
 */
package com.allaria.doss2014.emoi20.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：中间一行是当前项，上下各显示相邻的项；上下拖动改变当前项（循环时首尾相接）。
 */
public class WheelView extends View {

	/**
	 * The count is odd so one row sits in the middle; onDraw uses offsets -2 to 2.
	 */
	private static final int VISIBLE_ITEMS = 5;
	/** 文字大小（像素） */
	public int TEXT_SIZE = 24;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastTouchY;
	/**
	 * Drag distance in pixels not yet turned into whole item steps; a positive value means an
	 * upward drag.
	 */
	private float scrollOffset = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	/** 当前项改变 */
	public interface OnWheelChangedListener {
		void onChanged(WheelView wheel, int oldValue, int newValue);
	}

	/** 开始和结束拖动 */
	public interface OnWheelScrollListener {
		void onScrollingStarted(WheelView wheel);

		void onScrollingFinished(WheelView wheel);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Does nothing without an adapter or with zero items. In cyclic mode the index wraps: with 12
	 * items, -1 becomes (-1 % 12 + 12) % 12 = 11 and 13 becomes 1. Otherwise it is clamped to
	 * 0..count-1. Listeners fire only when the resulting index differs from the current one.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		if (isCyclic) {
			index = (index % count + count) % count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, index);
			invalidate();
		}
	}

	/**
	 * Each row is twice the text size, for example 48 px at the default of 24.
	 */
	private int getItemHeight() {
		return TEXT_SIZE * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred size is four text sizes wide and five rows tall (96 by 240 px at the
		// default), which resolveSize limits or replaces according to the parent's spec.
		int width = resolveSize(TEXT_SIZE * 4, widthMeasureSpec);
		int height = resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		paint.setTextSize(TEXT_SIZE);
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// Adding a third of the text size lowers the baseline so the text looks centred on its
			// row.
			float y = centerY + i * itemHeight + TEXT_SIZE / 3f;
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, y, paint);
		}
		if (label != null) {
			paint.setColor(Color.BLACK);
			// The alignment is switched to RIGHT for the label and back to CENTER, because the
			// same Paint draws the items on the next frame.
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(label, getWidth(), centerY + TEXT_SIZE / 3f, paint);
			paint.setTextAlign(Paint.Align.CENTER);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			// A new drag starts from zero, so movement left over from the previous drag is not
			// applied.
			scrollOffset = 0;
			for (OnWheelScrollListener listener : scrollingListeners)
				listener.onScrollingStarted(this);
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// 向上拖动显示后面的项
			scrollOffset += lastTouchY - event.getY();
			lastTouchY = event.getY();
			// Casting to int truncates toward zero and keeps the remainder. With 48 px rows, an
			// offset of 100 gives 2 steps and leaves 4; an offset of -60 gives -1 step and leaves
			// -12.
			int steps = (int) (scrollOffset / getItemHeight());
			if (steps != 0) {
				scrollOffset -= steps * getItemHeight();
				setCurrentItem(currentItem + steps);
			}
			// ACTION_UP still applies its last movement before the listeners hear that the drag
			// has finished.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				for (OnWheelScrollListener listener : scrollingListeners)
					listener.onScrollingFinished(this);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
