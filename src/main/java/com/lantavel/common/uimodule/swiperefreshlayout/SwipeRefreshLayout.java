package com.lantavel.common.uimodule.swiperefreshlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Parent of one scrolling child. Refresh mode 0: pull down at the top of the child; mode 1: pull
 * up at its end. A drag past a threshold in the mode's direction, when the child cannot scroll
 * further that way, sets refreshing and calls the listener with the mode as the direction. While
 * refreshing, a bar in the scheme's colours is drawn on that edge.
 */
public class SwipeRefreshLayout extends FrameLayout {
    private static final float DRAG_THRESHOLD_DP = 64;
    private static final float BAR_HEIGHT_DP = 4;
    private final Paint mPaint = new Paint();
    private final float mDensity;
    private OnRefreshListener mListener = null;
    private int[] mColors = new int[0];
    private int mRefreshMode = 0;
    private boolean mRefreshing = false;
    private float mDownY = 0;

    public interface OnRefreshListener {
        void onRefresh(int refreshDirection);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Takes colour resource ids. */
    public void setColorScheme(int... colorResIds) {
        mColors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            mColors[i] = getContext().getColor(colorResIds[i]);
        }
        invalidate();
    }

    public void setRefreshMode(int refreshMode) {
        mRefreshMode = refreshMode;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        invalidate();
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing) {
            float pulled = 1 == mRefreshMode ? mDownY - ev.getY() : ev.getY() - mDownY;
            boolean canScroll = getChildCount() > 0
                    && getChildAt(0).canScrollVertically(1 == mRefreshMode ? 1 : -1);
            if (pulled > DRAG_THRESHOLD_DP * mDensity && !canScroll) {
                setRefreshing(true);
                if (mListener != null) {
                    mListener.onRefresh(mRefreshMode);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mRefreshing && mColors.length > 0) {
            float width = (float) getWidth() / mColors.length;
            float bottom = 1 == mRefreshMode ? getHeight() : BAR_HEIGHT_DP * mDensity;
            for (int i = 0; i < mColors.length; i++) {
                mPaint.setColor(mColors[i]);
                canvas.drawRect(i * width, bottom - BAR_HEIGHT_DP * mDensity, (i + 1) * width,
                        bottom, mPaint);
            }
        }
    }
}
