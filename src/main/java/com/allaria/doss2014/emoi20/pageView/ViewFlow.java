/*
 * Keeps one child per adapter item and shows only the current one, with all the others GONE. A
 * horizontal swipe longer than a quarter of the width moves one page forward or back.
 * onInterceptTouchEvent takes the gesture from the children once it passes the touch slop, and
 * onTouchEvent picks the page on release.
 */
package com.allaria.doss2014.emoi20.pageView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * 分页显示适配器的各个视图，每次一页；左右滑动切换到下一页或上一页。
 */
public class ViewFlow extends ViewGroup {

	private int mCurrentPage = 0;
	private float mDownX;
	private boolean mDragging = false;
	private final int mTouchSlop;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Each item's view is built once, with nothing to recycle, and kept as a child until the next
	 * call.
	 */
	public void setAdapter(Adapter adapter, int initialPosition) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
		setPage(initialPosition);
	}

	private void setPage(int page) {
		// Out-of-range pages are ignored, so swiping past the first or last page does nothing.
		if (page < 0 || page >= getChildCount())
			return;
		mCurrentPage = page;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == page ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 屏幕旋转等配置变化后保持当前页
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setPage(mCurrentPage);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			// All children share the same full-size rectangle, and only visibility decides which
			// one shows.
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			mDragging = true;
		}
		return mDragging;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - mDownX;
			mDragging = false;
			// 向左滑动到下一页，向右滑动到上一页
			if (dx < -getWidth() / 4f) {
				setPage(mCurrentPage + 1);
			} else if (dx > getWidth() / 4f) {
				setPage(mCurrentPage - 1);
			}
			return true;
		}
		return true;
	}
}
