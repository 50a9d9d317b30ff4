/*
 * A ViewPager whose page changes always jump without animation, and whose swiping can be switched
 * off through setNoscroll. When swiping is off, both touch handling and interception return false,
 * so touches go to child views.
 */
package com.cyleto.ry.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 禁止滑动的 ViewPager
 *
 */
public class ViewPagerNoScoroll extends ViewPager {

	// true代表不能滑动
	private boolean noScroll = false;

	public ViewPagerNoScoroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPagerNoScoroll(Context context) {
		super(context);
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public void setCurrentItem(int item) {
		// Both overloads force smoothScroll to false.
		super.setCurrentItem(item, false);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, false);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent ev) {
		if (noScroll)
			// true:不执行任何操作
			return false;
		else
			return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Not intercepting lets child views keep receiving the gesture.
		if (noScroll)
			return false;
		else
			return super.onInterceptTouchEvent(ev);
	}

	public void setNoscroll(boolean noscroll) {
		this.noScroll = noscroll;
	}
}
