package dalranor.impl;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger pinch. A gesture begins when a second finger goes down, reports each move
 * of the two fingers and ends when one of them lifts. The previous event is kept until the
 * listener accepts a step (onScale returns true), so a rejected step is measured again from the
 * same start on the next move.
 */
public class ScaleGestureDetector
{
    public static interface OnScaleGestureListener
    {
        boolean onScale(ScaleGestureDetector detector);
        boolean onScaleBegin(ScaleGestureDetector detector);
        void onScaleEnd(ScaleGestureDetector detector);
    }

    private final OnScaleGestureListener mListener;

    private MotionEvent mPrevEvent;
    private boolean mGestureInProgress;

    /**
     * Vectors from the first finger to the second, in the previous and the current event.
     */
    protected float mPrevFingerDiffX;
    protected float mPrevFingerDiffY;
    protected float mCurrFingerDiffX;
    protected float mCurrFingerDiffY;

    private float mFocusX;
    private float mFocusY;
    private float mPrevSpan;
    private float mCurrSpan;

    /**
     * @param context unused; kept for the shape of the platform detector
     */
    public ScaleGestureDetector(Context context, OnScaleGestureListener listener)
    {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (!mGestureInProgress)
        {
            if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2)
            {
                reset();
                mPrevEvent = MotionEvent.obtain(event);
                setContext(event);
                mGestureInProgress = mListener.onScaleBegin(this);
            }
            return true;
        }

        switch (action)
        {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2)
                {
                    setContext(event);
                    if (mListener.onScale(this))
                    {
                        mPrevEvent.recycle();
                        mPrevEvent = MotionEvent.obtain(event);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getPointerCount() >= 2)
                {
                    setContext(event);
                }
                mListener.onScaleEnd(this);
                reset();
                break;
        }
        return true;
    }

    /**
     * Measures the current event against the previous one.
     */
    protected void setContext(MotionEvent curr)
    {
        MotionEvent prev = mPrevEvent;

        mPrevFingerDiffX = prev.getX(1) - prev.getX(0);
        mPrevFingerDiffY = prev.getY(1) - prev.getY(0);
        mCurrFingerDiffX = curr.getX(1) - curr.getX(0);
        mCurrFingerDiffY = curr.getY(1) - curr.getY(0);

        mFocusX = (curr.getX(0) + curr.getX(1)) / 2;
        mFocusY = (curr.getY(0) + curr.getY(1)) / 2;

        mPrevSpan = (float) Math.hypot(mPrevFingerDiffX, mPrevFingerDiffY);
        mCurrSpan = (float) Math.hypot(mCurrFingerDiffX, mCurrFingerDiffY);
    }

    private void reset()
    {
        if (mPrevEvent != null)
        {
            mPrevEvent.recycle();
            mPrevEvent = null;
        }
        mGestureInProgress = false;
    }

    public float getFocusX()
    {
        return mFocusX;
    }

    public float getFocusY()
    {
        return mFocusY;
    }

    public float getCurrentSpan()
    {
        return mCurrSpan;
    }

    public float getPreviousSpan()
    {
        return mPrevSpan;
    }

    /**
     * @return current span over previous span; 1 when the previous span is zero
     */
    public float getScaleFactor()
    {
        return (mPrevSpan > 0) ? mCurrSpan / mPrevSpan : 1.0f;
    }
}
