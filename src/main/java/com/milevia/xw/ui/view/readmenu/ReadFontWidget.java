/*
 * A popup with two steppers, one for font size and one for line spacing. Each step clamps the
 * value, writes it to the shared setting from XApp and flushes it. It then updates the label and
 * asks the weakly held reading activity to repaint if that activity is alive. Labels are reloaded
 * from the setting each time the popup is shown through showAtLocation.
 */
package com.milevia.xw.ui.view.readmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.onedrop.reader.R;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.xw.ui.widget.FontSizeButton;
import com.minelio.wr.WRRunnable;

public class ReadFontWidget extends ReadMenuBasePopupWindow {
	private TextView mValueView;
	private FontSizeButton mBtnIncrease;
	private FontSizeButton mBtnDecrease;
	private TextView mRowPadingValueView;
	private FontSizeButton mBtnPowPaddingIncrease;
	private FontSizeButton mBtnPowPaddingDecrease;

	public ReadFontWidget(XWNovelReadActivity activity) {
		super(activity);
		setContentView(LayoutInflater.from(activity.getApplicationContext())
				.inflate(R.layout.ft_read_menu_fontstyle, null));
		// Views are looked up right after setContentView, since findView searches only that
		// content.
		mValueView = (TextView) findView(R.id.txt_font_tip);

		mBtnIncrease = (FontSizeButton) findView(R.id.txt_font_increase);
		mBtnDecrease = (FontSizeButton) findView(R.id.txt_font_decrease);
		// Each action steps by one unit; the runnables skip the call whenever getWRObj returns
		// null.
		mBtnIncrease.setDoAction(new SetFontSizeRunnable(this, 1));
		mBtnDecrease.setDoAction(new SetFontSizeRunnable(this, -1));

		mRowPadingValueView = (TextView) findView(R.id.txt_rowpadding_tip);
		mBtnPowPaddingIncrease = (FontSizeButton) findView(R.id.txt_rowpadding_increase);
		mBtnPowPaddingDecrease = (FontSizeButton) findView(R.id.txt_rowpadding_decrease);
		mBtnPowPaddingIncrease.setDoAction(new SetRowpaddingSizeRunnable(this, 1));
		mBtnPowPaddingDecrease.setDoAction(new SetRowpaddingSizeRunnable(this, -1));

	}

	/**
	 * Unlike the theme popup, the maximum is used as reported, with no floor. At a bound the
	 * method returns before writing anything; otherwise the sum is clamped, so with minimum 12 a
	 * stored 10 stepped by -1 becomes 12.
	 */
	private void resetFontSize(int direction) {
		int curFontSize = XApp.getInstance().getAppSetting().getFontSize();
		int maxFontSize = XApp.getInstance().getAppSetting().getMaxFontSize();
		int minFontSize = XApp.getInstance().getAppSetting().getMinFontSize();
		if ((direction < 0 && curFontSize == minFontSize)
				|| (direction > 0 && curFontSize == maxFontSize)) {
			return;
		}
		int newFontSize = curFontSize + direction;
		if (direction < 0) {
			if (newFontSize < minFontSize) {
				newFontSize = minFontSize;
			}
		} else if (direction > 0) {
			if (newFontSize > maxFontSize) {
				newFontSize = maxFontSize;
			}
		}
		setFontSizeText(newFontSize);
		XApp.getInstance().getAppSetting().setFontSize(newFontSize);
        XApp.getInstance().getAppSetting().flush();

		XWNovelReadActivity activity = null;
		if (activityRef != null)
			activity = activityRef.get();
		if (activity != null && !activity.isFinishing()) {
			activity.repaintForcely();
		}
	}

	/**
	 * Fixed line spacing bounds of 20 and 500: 21 minus 1 gives 20, while 500 plus 1 returns with
	 * no write or repaint.
	 */
	private void resetRowpaddingSize(int direction) {
		int curRowpaddingSize = XApp.getInstance().getAppSetting().getLineSpace();

		int minRowpadingSize = 20;
		int maxRowpadingSize = 500;
		if ((direction < 0 && curRowpaddingSize == minRowpadingSize)
				|| (direction > 0 && curRowpaddingSize == maxRowpadingSize)) {
			return;
		}
		int newRowpaddingSize = curRowpaddingSize + direction;
		if (direction < 0) {
			if (newRowpaddingSize < minRowpadingSize) {
				newRowpaddingSize = minRowpadingSize;
			}
		} else if (direction > 0) {
			if (newRowpaddingSize > maxRowpadingSize) {
				newRowpaddingSize = maxRowpadingSize;
			}
		}
		setRowpaddingSizeText(newRowpaddingSize);
		XApp.getInstance().getAppSetting().setLineSpace(newRowpaddingSize);
        XApp.getInstance().getAppSetting().flush();

		XWNovelReadActivity activity = null;
		if (activityRef != null)
			activity = activityRef.get();
		if (activity != null && !activity.isFinishing()) {
			activity.repaintForcely();
		}
	}

	/**
	 * Labels are reloaded from the setting on each show, so values changed since the last show
	 * appear. The showAsDropDown methods inherited from the base do not do this.
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		setFontSizeText(XApp.getInstance().getAppSetting().getFontSize());
		setRowpaddingSizeText(XApp.getInstance().getAppSetting().getLineSpace());
		super.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * Label text is the resource prefix followed by the number, so a size of 18 shows as the
	 * prefix plus 18.
	 */
	private void setFontSizeText(int newFontSize) {
		mValueView.setText(XApp.getInstance().getApplicationContext()
				.getResources().getString(R.string.txt_curr_font)
				+ newFontSize);
	}
	private void setRowpaddingSizeText(int newRowpaddingSize) {
		mRowPadingValueView.setText(XApp.getInstance().getApplicationContext()
				.getResources().getString(R.string.txt_row_padding)
				+ newRowpaddingSize);
	}
	/**
	 * Static, so there is no implicit reference to the popup; the popup is passed to WRRunnable
	 * instead.
	 */
	private static class SetFontSizeRunnable extends
			WRRunnable<ReadFontWidget> {
		int step = 0;
		public SetFontSizeRunnable(ReadFontWidget self, int step) {
			super(self);
			this.step = step;
		}

		@Override
		public void run() {
			ReadFontWidget self = getWRObj();
			if (self != null)
				self.resetFontSize(step);
		}
	}

	private static class SetRowpaddingSizeRunnable extends
			WRRunnable<ReadFontWidget> {
		int step = 0;

		public SetRowpaddingSizeRunnable(ReadFontWidget self, int step) {
			super(self);
			this.step = step;
		}

		@Override
		public void run() {
			ReadFontWidget self = getWRObj();
			if (self != null)
				self.resetRowpaddingSize(step);
		}
	}
}
