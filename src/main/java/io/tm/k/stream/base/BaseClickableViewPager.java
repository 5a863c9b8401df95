/*
 * A ViewPager that reports single taps on the current page to an OnItemClickListener. A
 * GestureDetector, fed from a touch listener, tells taps apart from swipes, and its
 * onSingleTapConfirmed passes getCurrentItem to the listener. With no adapter, or an adapter with
 * no pages, touches are neither given to the detector nor intercepted, so an empty pager ignores
 * input.
 */
package io.tm.k.stream.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class BaseClickableViewPager extends ViewPager {
    OnItemClickListener mOnItemClickListener;
    Context context;

    public BaseClickableViewPager(Context context) {
        super(context);
        init();
    }

    public BaseClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final GestureDetector tapGestureDetector = new GestureDetector(context,new TapGestureListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( null != getAdapter() && getAdapter().getCount() != 0 )
                    tapGestureDetector.onTouchEvent(event);
                // Returning false leaves each event to ViewPager's own handling, so swiping keeps
                // working alongside tap detection.
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(null != getAdapter() && getAdapter().getCount() != 0)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if( mOnItemClickListener != null ) {
                mOnItemClickListener.onItemClick(getCurrentItem());
            }
            // Consumes the confirmed tap even when no listener is set.
            return true;
        }

    }

    public void setOnItemClickLIstener( OnItemClickListener listener ) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return super.getChildDrawingOrder(childCount, i);
    }


}
