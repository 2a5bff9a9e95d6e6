/*
 * A FrameLayout that watches touches without consuming them, starts a pull-up refresh, and paints
 * a segmented bar along its bottom edge while refreshing. dispatchTouchEvent records the down
 * position. A later move far enough up, while the first child cannot scroll further down, sets
 * refreshing and calls the listener once. The host ends the refresh with setRefreshing(false).
 */
package com.lantavel.common.uimodule.swiperefreshlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Parent of one scrolling child. Refresh mode 1: a pull up past a threshold at the child's end
 * refreshes, with the mode as the direction. Mode 0, the default: no pull. While refreshing, a
 * bar in the scheme's colours shows at the bottom.
 */
public class SwipeRefreshLayout extends FrameLayout {
    private static final float DRAG_THRESHOLD_DP = 64;
    private static final float BAR_HEIGHT_DP = 4;
    private final Paint mPaint = new Paint();
    private final float mDensity;
    private OnRefreshListener mListener = null;
    /**
     * Holds resolved colours, and it is empty until setColorScheme; while it is empty, no bar is
     * drawn.
     */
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
            // Context.getColor resolves the resource into a colour value, and it throws for an id
            // that is not a colour resource.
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
            // The down position is the reference for the whole gesture, so each move is compared
            // with it rather than with the previous move.
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mRefreshing
                && 1 == mRefreshMode && mDownY - ev.getY() > DRAG_THRESHOLD_DP * mDensity
                && !getChildAt(0).canScrollVertically(1)) {
            // Example at density 2: the finger must rise more than 128 px above the down point.
            // mRefreshing then blocks further calls until the host clears it.
            setRefreshing(true);
            if (mListener != null) {
                mListener.onRefresh(mRefreshMode);
            }
        }
        // The event always reaches the child as well, so the list keeps scrolling during the pull.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bar is drawn after the children, so it stays on top of them.
        super.dispatchDraw(canvas);
        if (mRefreshing && mColors.length > 0) {
            // Example: three colours on a 300 px wide view give three 100 px segments, each 4 dp
            // tall at the bottom.
            float width = (float) getWidth() / mColors.length;
            for (int i = 0; i < mColors.length; i++) {
                mPaint.setColor(mColors[i]);
                canvas.drawRect(i * width, getHeight() - BAR_HEIGHT_DP * mDensity,
                        (i + 1) * width, getHeight(), mPaint);
            }
        }
    }
}
