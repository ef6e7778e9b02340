package com.milevia.xw.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A step button of the reading menu: a press runs its action once, and holding it repeats the
 * action until the finger lifts or leaves the button.
 */
public class FontSizeButton extends TextView {
    /**
     * Hold time before the first repeat, then the time between repeats, in milliseconds.
     */
    private static final int REPEAT_DELAY = 500;
    private static final int REPEAT_INTERVAL = 150;

    private Runnable mDoAction;

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            if (mDoAction != null && isPressed()) {
                mDoAction.run();
                postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    public FontSizeButton(Context context) {
        super(context);
        setClickable(true);
    }

    public FontSizeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public FontSizeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public void setDoAction(Runnable action) {
        mDoAction = action;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mDoAction != null) {
                    mDoAction.run();
                }
                removeCallbacks(mRepeat);
                postDelayed(mRepeat, REPEAT_DELAY);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getX() < 0 || event.getY() < 0 || event.getX() > getWidth() || event.getY() > getHeight()) {
                    setPressed(false);
                    removeCallbacks(mRepeat);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                removeCallbacks(mRepeat);
                return true;
            default:
                return true;
        }
    }

    /**
     * A click that does not come from touch (keys, accessibility) runs the action once.
     */
    @Override
    public boolean performClick() {
        if (mDoAction != null) {
            mDoAction.run();
        }
        return super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mRepeat);
        super.onDetachedFromWindow();
    }
}
