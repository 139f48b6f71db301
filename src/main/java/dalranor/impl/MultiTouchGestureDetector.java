/*
 * Extends the package's scale gesture detector so that a two-finger gesture also reports a signed
 * rotation angle in radians. The constructor wraps the caller's listener in a proxy that casts the
 * detector back to this subclass, so the listener can call getRotateAngle during its callbacks.
 */
package dalranor.impl;

import android.content.Context;
import android.view.MotionEvent;

public class MultiTouchGestureDetector extends ScaleGestureDetector
{
    private float mRotateAngle;

    static public interface OnMultiTouchGestureListener
    {
        boolean onMultiTouchGesture(MultiTouchGestureDetector detector);
        boolean onMultiTouchGestureBegin(MultiTouchGestureDetector detector);
        void onMultiTouchGestureEnd(MultiTouchGestureDetector detector);
    }

    public MultiTouchGestureDetector(Context context, OnMultiTouchGestureListener listener) 
    {
        super(context, new ScaleProxyListener(listener));
    }

    protected void setContext(MotionEvent curr) 
    {
        super.setContext(curr);
        // NaN marks the angle as not yet computed for this event.
        mRotateAngle = Float.NaN;
    }

    public float getRotateAngle() 
    {
        if (Float.isNaN(mRotateAngle)) 
        {
            // Cosine of the turn, taken as the dot product of the previous and current finger
            // difference vectors over the two spans.
            double cosa = (mPrevFingerDiffX * mCurrFingerDiffX + mPrevFingerDiffY * mCurrFingerDiffY) / (getPreviousSpan() * getCurrentSpan());
            // Rounding can push the ratio just past ±1, and acos would then return NaN.
            if (cosa > 1.0) 
                cosa = 1.0;
            if (cosa < -1.0) 
                cosa = -1.0;
            double angle = Math.acos(cosa);
            // The cross product's sign gives the direction. For example, previous (1,0) and
            // current (0,1) give cos 0, so acos gives π/2, and the cross product 1 makes it
            // positive.
            double vcos = mPrevFingerDiffX * mCurrFingerDiffY - mPrevFingerDiffY * mCurrFingerDiffX;
            if (vcos < 0.0f) 
                angle = -1.0 * angle;
            return (float)angle;
        }
        else
            return mRotateAngle;
    }

    private static class ScaleProxyListener implements OnScaleGestureListener 
    {
        private final OnMultiTouchGestureListener mListener;

        public ScaleProxyListener(OnMultiTouchGestureListener listener) 
        {
            mListener = listener;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) 
        {
            return mListener.onMultiTouchGestureBegin((MultiTouchGestureDetector)detector);
        }

        public boolean onScale(ScaleGestureDetector detector) 
        {
            return mListener.onMultiTouchGesture((MultiTouchGestureDetector)detector);
        }

        public void onScaleEnd(ScaleGestureDetector detector) 
        {
            mListener.onMultiTouchGestureEnd((MultiTouchGestureDetector)detector);
        }
    }
}
