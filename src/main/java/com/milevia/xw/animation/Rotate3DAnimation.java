/*
 * Turns a view about its vertical axis with a Camera while scaling it, moving angle and scale from
 * their start values to their end values, or back again when reversed. initialize records the view
 * and parent sizes, creates the Camera and resolves both pivots. resetPivot later re-resolves them
 * from those stored sizes, and before initialize those sizes are all zero, so the raw values pass
 * through unchanged.
 */
package com.milevia.xw.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3DAnimation extends Animation {
    private int mParentWidth;
    private int mParentHeight;

    public void resetPivot(float x, float y) {
        mPivotXValue = x;
        mPivotYValue = y;
        mPivotX = resolvePivotX(mPivotXValue);
        mPivotY = resolvePivoY(mPivotYValue);
    }

    private float mFromDegrees;
    private float mToDegrees;
    private float mPivotXValue;
    private float mPivotYValue;
    private float mPivotX;
    private float mPivotY;
    private int mWidth;
    private int mHeight;
    private Camera mCamera;
    private float mScaleX;
    private float mScaleY;
    private boolean mReverse;

    public Rotate3DAnimation(float fromDegrees, float toDegrees,
                             float pivotXValue, float pivotYValue, float scaleX, float scaleY, boolean reverse) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mPivotXValue = pivotXValue;
        mPivotYValue = pivotYValue;
        mScaleX = scaleX;
        mScaleY = scaleY;
        mReverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mWidth = width;
        mHeight = height;
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;
        mCamera = new Camera();
        mPivotX = resolvePivotX(mPivotXValue);
        mPivotY = resolvePivoY(mPivotYValue);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = mFromDegrees;
        // Forward runs from mFromDegrees to mToDegrees and reversed runs the other way: from 0 to
        // 90 at time 0.25 gives 22.5 forward and 67.5 reversed.
        float degrees = mReverse ? (mToDegrees + ((fromDegrees - mToDegrees) * interpolatedTime))
                : (fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime));

        final Matrix matrix = t.getMatrix();

        Camera camera = mCamera;
        // save and restore keep one frame's rotation from adding onto the next; getMatrix
        // overwrites the transformation matrix rather than combining with it.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        if (mReverse) {
            // Reversed scale falls from mScaleX to 1 as time grows: scale 2 at time 0.25 gives
            // 1.75 here and 1.25 forward. The scale centre is the resolved pivot minus the raw
            // value: parent 1080, view 1000 and value 40 give 540 - 40 = 500, half the view width.
            matrix.postScale(1.0f + (mScaleX - 1.0f) * (1.0f - interpolatedTime), 1.0f + (mScaleY - 1.0f) * (1.0f - interpolatedTime), mPivotX - mPivotXValue, mPivotY - mPivotYValue);
        } else {
            matrix.postScale(1.0f + (mScaleX - 1.0f) * interpolatedTime, 1.0f + (mScaleY - 1.0f) * interpolatedTime, mPivotX - mPivotXValue, mPivotY - mPivotYValue);
        }
    }

    private float resolvePivotX(float pivotXValue) {
        // When the view and its parent are equally wide, the view's own offset is the pivot.
        // Example: parent 1080, view 1000, value 40 gives 1080 * 40 / 80 = 540.
        if (mParentWidth == mWidth) {
            return pivotXValue;
        }
        return mParentWidth * pivotXValue / (mParentWidth - mWidth);
    }

    private float resolvePivoY(float pivotYValue) {
        // Equal heights return the raw value, which also avoids dividing by zero below.
        if (mParentHeight == mHeight) {
            return pivotYValue;
        }
        return mParentHeight * pivotYValue / (mParentHeight - mHeight);
    }

    /**
     * A flip during a run makes the next frame use the mirrored angle and scale for the same time.
     */
    public void reverse() {
        mReverse = !mReverse;
    }

    public boolean isReverse() {
        return mReverse;
    }
}
