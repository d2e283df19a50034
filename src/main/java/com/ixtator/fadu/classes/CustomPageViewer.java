package com.ixtator.fadu.classes;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Home's view pager. Swiping does not change the page, so the tab pages keep their own horizontal
 * gestures and a tab changes only through the tab bar (or setCurrentItem).
 */
public class CustomPageViewer extends ViewPager {

    public CustomPageViewer(Context context) {
        super(context);
    }

    public CustomPageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
