/*
 * A reading-menu bar that shows and drives the reading position within the current chapter through
 * a SeekBar, with previous and next chapter buttons and a JumpUndoWidget that shows the percent
 * and an undo button. Each time the bar is made visible, initSeekBar pulls the progress pair from
 * the activity and snapshots the current page bookmark into mMark. Releasing the thumb jumps to
 * the chosen position, shows undo, sets mClicked and posts a resync of the bar on the main
 * Handler. Undo then returns to mMark only while mClicked is set. The activity is held weakly and
 * must be supplied through init before the bar is shown or touched.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.onedrop.reader.R;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.ui.XWNovelReadActivity;
import com.minelio.wr.WRRunnable;

import java.lang.ref.WeakReference;

/**
 * 阅读菜单SeekBar, 上一章, 跳转等
 */
public class ReadProgressWidget extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        JumpUndoWidget.JumpUndoCallback {
    /**
     * Set after a drag-release jump, and again by the reset runnable; undo acts only while it is
     * true and clears it afterwards.
     */
    private boolean mClicked = false;
    private SeekBar mSeekBar;
    /**
     * Held weakly so the widget does not keep the activity alive; each use re-reads it and skips
     * the work when it is gone or finishing.
     */
    private WeakReference<XWNovelReadActivity> mWRActivity;

    private JumpUndoWidget mUndoWidget;
    private boolean mIsMenuShowing = false;

    /**
     * Bookmark of the page that was shown when the bar was last made visible; undo jumps back to
     * it.
     */
    private BookMarkInfo mMark;
    private View mJumpLayout;
    /**
     * Main-looper handler for the deferred seek-bar resyncs; destroy clears its pending work and
     * nulls it.
     */
    private Handler mMainHandler;

    public ReadProgressWidget(Context context) {
        super(context);
        initViews(context);
    }

    public ReadProgressWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ReadProgressWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Must be called before the widget is shown or used, because the click, undo and drag paths
     * call mWRActivity.get() without checking the reference itself.
     */
    public void init(XWNovelReadActivity activity) {
        mWRActivity = new WeakReference<>(activity);
    }

    /**
     * Inflates the menu layout into this LinearLayout and wires the listeners; the undo widget may
     * be absent from the layout, so its callback is set only when it is found.
     */
    private void initViews(Context context) {
        mMainHandler = new Handler(Looper.getMainLooper());
        LayoutInflater.from(context).inflate(R.layout.ft_read_menu_jump, this);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.btn_pre_chapter).setOnClickListener(this);
        findViewById(R.id.btn_next_chapter).setOnClickListener(this);
        mJumpLayout = findViewById(R.id.read_menu_jump_bottom_layout);
        // Passing 0 for both specs means MeasureSpec UNSPECIFIED with size 0, so the jump layout
        // gets a measured size before its first layout pass.
        mJumpLayout.measure(0, 0);
        mUndoWidget = (JumpUndoWidget) findViewById(R.id.v_jump_undo);
        if (mUndoWidget != null) {
            mUndoWidget.setCallBack(this);
        }
    }

    /**
     * Drops pending runnables and the handler, forgets the bookmark and destroys the undo widget;
     * the activity reference is left in place.
     */
    public void destroy() {
        if (null != mMainHandler) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
        mMark = null;
        if (mUndoWidget != null) {
            mUndoWidget.destroy();
        }
    }

    public void setMenuShowing(boolean isShowing) {
        mIsMenuShowing = isShowing;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pre_chapter:
                gotoChapter(false);
                break;
            case R.id.btn_next_chapter:
                gotoChapter(true);
                break;
        }
    }

    /**
     * Called by JumpUndoWidget: if a drag jump is pending, it returns to the saved bookmark in the
     * same chapter and, 200 ms later, resyncs the bar and the undo widget to the restored
     * position. mClicked is cleared either way, so a second undo does nothing.
     */
    @Override
    public void undo() {
        if (mClicked) {

            XWNovelReadActivity activity = mWRActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.gotoPositionInSameChapter(mMark);
            }
            mMainHandler.postDelayed(undoRunnable, 200);

        }
        mClicked = false;
    }

    /**
     * Forwarded from the undo widget; starts auto reading on the live activity.
     */
    @Override
    public void autoRead() {
        XWNovelReadActivity activity = mWRActivity.get();
        if (activity != null && !activity.isFinishing()) {
            activity.doStartAutoRead();
        }
    }

    /**
     * Moves one chapter forward or back and then calls triggleMenu on the activity.
     */
    private void gotoChapter(boolean isNext) {
        if (isNext) {
            XWNovelReadActivity activity = mWRActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.nextChapter();
                activity.triggleMenu();
            }
        } else {
            XWNovelReadActivity activity = mWRActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.previousChapter(false);
                activity.triggleMenu();
            }
        }
    }

    /**
     * Before becoming visible, the bar is refreshed and the bookmark captured; if no live activity
     * is available the call returns without changing visibility, so the widget stays as it was.
     * Any other visibility value passes straight through.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (!initSeekBar(true))
                return;
        }
        super.setVisibility(visibility);
    }

    private void disableProgress() {
        mSeekBar.setProgress(0);
        mSeekBar.setEnabled(false);
    }

    /**
     * Resets the bar to disabled at 0, then, with a live activity, re-enables it and loads the
     * rounded-up progress pair. Max is clamped to at least 0 and the current value to at most max:
     * (12.3, 40.0) gives 13 of 40, while (5.0, -1.0) gives 0 of 0. Returns false when no activity
     * is available, leaving the bar disabled. With updateMark false, the bookmark from before the
     * jump is kept so undo can still return there.
     */
    private boolean initSeekBar(boolean updateMark) {
        disableProgress();
        boolean isEnable = false;

        XWNovelReadActivity activity = null;
        if (mWRActivity != null) {
            activity = mWRActivity.get();
        }
        if (activity != null && !activity.isFinishing()) {
            String chapterId = activity.getReadingChapter();
            if (updateMark) {
                mMark = activity.getCurrentPageBookMark();
            }

            if (mUndoWidget != null) {
                mUndoWidget.initCataView(chapterId);
            }

            mSeekBar.setEnabled(true);
            Pair<Float, Float> progressPair = activity.getReadProgress();
            int curProgress = (int) Math.ceil(progressPair.first);
            int maxProgress = (int) Math.ceil(progressPair.second);
            if (maxProgress < 0) {
                maxProgress = 0;
            }
            if (curProgress > maxProgress) {
                curProgress = maxProgress;
            }
            mSeekBar.setMax(maxProgress);
            mSeekBar.setProgress(curProgress);
            setPercent(curProgress);
            isEnable = true;
        }

        return isEnable;
    }

    /**
     * Formats curProgress as a two-decimal percentage of the bar's max, so 13 of 40 gives 32.50%;
     * a max of 0 shows 0.00% and avoids dividing by zero.
     */
    private void setPercent(int curProgress) {
        int max = mSeekBar.getMax();
        float progressPer = max > 0 ? curProgress * 100.0f / (float) max : 0f;
        String percent = String.format("%1$.2f%%", progressPer);
        if (mUndoWidget != null) {
            mUndoWidget.setPercent(percent);
        }
    }

    public void hideUndo() {
    }

    /**
     * Runs when the user releases the thumb: it jumps to the chosen progress value in the same
     * chapter, shows undo and arms mClicked. The resync is posted rather than run inline, so it
     * happens in a later main-thread message after the current touch event.
     */
    private void stopped() {

        XWNovelReadActivity activity = mWRActivity.get();
        if (activity != null && !activity.isFinishing()) {
            activity.gotoPercentlyPositionInSameChapter(mSeekBar.getProgress());
        }
        if (mUndoWidget != null) {
            mUndoWidget.showUndoButton();
        }
        mClicked = true;
        mMainHandler.postDelayed(resetSeekBarRunnable, 0);

    }

    /**
     * Deferred refresh posted by undo.
     */
    private ReadProgressWidgetRunnable undoRunnable = new ReadProgressWidgetRunnable(this);
    private final ResetSeekbarRunnable resetSeekBarRunnable = new ResetSeekbarRunnable(this);

    /**
     * Re-reads progress with the same rounding and clamping as initSeekBar but leaves the enabled
     * state and the bookmark untouched, then refreshes the undo widget's chapter view. It does
     * nothing once the widget is gone, and it still calls initCataView with a null chapter id when
     * the activity is unavailable.
     */
    private static class ReadProgressWidgetRunnable extends WRRunnable<ReadProgressWidget> {

        public ReadProgressWidgetRunnable(ReadProgressWidget obj) {
            super(obj);
        }

        @Override
        public void run() {
            ReadProgressWidget obj = getWRObj();
            if (obj == null) {
                return;
            }

            XWNovelReadActivity activity = null;
            if (obj.mWRActivity != null) {
                activity = obj.mWRActivity.get();
            }

            if (activity != null && !activity.isFinishing()) {
                Pair<Float, Float> progressPair = activity.getReadProgress();
                int curProgress = (int) Math.ceil(progressPair.first);
                int maxProgress = (int) Math.ceil(progressPair.second);
                if (maxProgress < 0) {
                    maxProgress = 0;
                }
                if (curProgress > maxProgress) {
                    curProgress = maxProgress;
                }
                obj.mSeekBar.setMax(maxProgress);
                obj.mSeekBar.setProgress(curProgress);
                obj.setPercent(curProgress);
            }

            String chapterId = null;
            if (activity != null && !activity.isFinishing()) {
                chapterId = activity.getReadingChapter();
            }

            if (obj.mUndoWidget != null) {
                obj.mUndoWidget.initCataView(chapterId);
            }
        }

    }

    /**
     * Posted by stopped: re-arms mClicked and reloads the bar without replacing mMark, so undo can
     * still return to the page shown before the jump.
     */
    private static class ResetSeekbarRunnable extends WRRunnable<ReadProgressWidget> {

        public ResetSeekbarRunnable(ReadProgressWidget obj) {
            super(obj);
        }

        @Override
        public void run() {
            ReadProgressWidget obj = getWRObj();
            if (obj == null) {
                return;
            }

            obj.mClicked = true;
            obj.initSeekBar(false);
        }
    }

    /**
     * Fires for user drags and for programmatic setProgress calls alike, so the percent label
     * follows every change, but only user drags reveal the undo widget and its button. The chapter
     * view is refreshed each time, with a null chapter id if the activity is gone.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setPercent(progress);
        if (mUndoWidget != null) {

            XWNovelReadActivity activity = null;
            if (mWRActivity != null) {
                activity = mWRActivity.get();
            }
            String chapterId = null;
            if (activity != null && !activity.isFinishing()) {
                chapterId = activity.getReadingChapter();
            }

            if (fromUser) {
                mUndoWidget.setVisibility(View.VISIBLE);
                mUndoWidget.showUndoButton();
            }
            mUndoWidget.initCataView(chapterId);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Releasing the thumb triggers the jump; the start of a touch needs no action.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        stopped();
    }


}
