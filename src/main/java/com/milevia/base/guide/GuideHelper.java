/*
 * Shows one-time and counted tutorial overlays on the reading screen, and records which ones have
 * already appeared in a private preferences file named GUIDE. Each guide is shown only as often as
 * its stored flag or counter allows. A single shared instance is fetched with getIntance, which
 * points it at the top-level activity on every call. The guide methods use that activity to decode
 * the guide image, compute a position and show a GuidePopupWindow on its decor view with an
 * auto-dismiss delay. The close methods dismiss whichever tracked popups are still visible and
 * report whether any were.
 */
package com.milevia.base.guide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.onedrop.reader.R;
import com.milevia.base.Tools;
import com.milevia.ui.XWNovelReadActivity;

import java.util.ArrayList;

public class GuideHelper {

	/**
	 * Single instance shared by all callers; its preferences come from the activity passed on the
	 * first call only.
	 */
	private static GuideHelper guideHelper;
	private final int menubarHeight = 36;
	private int menuHeight = 40;
	private GuidePopupWindow mainPageMainGuidePopWin;
	private ArrayList<PopupWindow> mainPageMenuGuidePopWin = new ArrayList<PopupWindow>();
	private ArrayList<PopupWindow> bookshelfGuidePopWin = new ArrayList<PopupWindow>();
	private GuidePopupWindow searchGoBackGuidePW;
	private Activity activity;

	private SharedPreferences sharedPreferences;
	private boolean isInvokeQuickResetPassword = false;
	private boolean isInvokeStartRead;
	private boolean isInvokBookshelfReadBook = false;

	/**
	 * Creates the instance on the first call, then on every call replaces its activity with the
	 * outermost parent of the given one, so popups attach to the top-level window even when called
	 * from an embedded child activity.
	 */
	public static GuideHelper getIntance(Activity activity) {
		if (guideHelper == null)
			guideHelper = new GuideHelper(activity);
		Activity parent = (Activity) getParent(activity);
		guideHelper.setActivity(parent);
		return guideHelper;
	}

	/**
	 * Recurses through getParent while the activity reports isChild and returns the first one that
	 * is not a child; the argument must be an Activity or the cast fails.
	 */
	private static Context getParent(Context context) {
		Context activity = (Activity) context;
		if (((Activity) activity).isChild())
			return (Activity) getParent(((Activity) activity).getParent());
		else
			return (Activity) activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	private GuideHelper(Activity activity) {

		// MODE_PRIVATE keeps the file to this app; every flag and counter key used below lives in
		// this one file.
		sharedPreferences = activity.getSharedPreferences("GUIDE",
				Context.MODE_PRIVATE);

	}

	/**
	 * 
	 * @return 如果存在返回true不存在返回false
	 */
	public boolean closeMainPageMenuGuide() {
		boolean exist = false;
		try {

			for (PopupWindow popUp : mainPageMenuGuidePopWin) {
				if (popUp.isShowing()) {
					popUp.dismiss();
					exist = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The list is emptied even when nothing was showing or a dismiss threw, so the same popups
		// are not dismissed again on a later call.
		mainPageMenuGuidePopWin.clear();
		return exist;
	}

	public boolean closeBookshelfGuide() {
		boolean exist = false;
		for (PopupWindow popUp : bookshelfGuidePopWin) {
			if (popUp.isShowing()) {
				popUp.dismiss();
				exist = true;
			}
		}
		bookshelfGuidePopWin.clear();
		return exist;
	}

	/**
	 * 
	 * @return 如果存在返回true不存在返回false
	 */
	public boolean closeMainPageMainGuide() {
		boolean exist = false;
		// The field is cleared only when the window was visible; a hidden window stays referenced
		// and this returns false.
		if (mainPageMainGuidePopWin != null
				&& mainPageMainGuidePopWin.isShowing()) {
			mainPageMainGuidePopWin.dismiss();
			exist = true;
			mainPageMainGuidePopWin = null;
		}
		return exist;
	}

	private boolean isGuideClose(String key) {
		// A missing key reads as false, matching closeGuid, which stores true once a guide is
		// finished.
		return sharedPreferences.getBoolean(key, false);
	}

	public void invokeStartRead() {
		isInvokeStartRead = true;
	}

	public void invokQuickResetPassword() {
		isInvokeQuickResetPassword = true;
	}

	public void invokMainTabFlush() {
		closeGuid("MainTabFlushGuide");
	}

	public void invokBookshelfReadBook() {
		isInvokBookshelfReadBook = true;
	}

	public void resetInvokBookshelfReadBook() {
		isInvokBookshelfReadBook = false;
	}

	public void dimissSearchGoBackGuidePW() {
		if (searchGoBackGuidePW != null && searchGoBackGuidePW.isShowing()) {
			searchGoBackGuidePW.dismiss();
			searchGoBackGuidePW = null;
		}
	}

	public void firstReadGuide() {

	}

	public void bookshelfModeChangeGuide() {
	}

	public void bookshelfDownLoadManagerGuide() {
	}

	public void bookshelfLongClickMenuGuide() {
	}

	public void bookshelfGoBackGuide() {
	}

	public void backUpGuide() {
	}

	/*
	 * 阅读页亮度调节引导
	 */
	public void guideFirstBrightness(float density) {
		// The flag defaults to true, so the guide appears on the first call ever; it is set to
		// false before the popup is built, so the guide is not repeated even if showing it fails.
		if (sharedPreferences.getBoolean("firstBrightness", true)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("firstBrightness", false);
			editor.commit();

			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.guide_book_brightness);
			// Puts the image's top so that its bottom sits 36 dp above the screen bottom; with
			// density 2, a 1920 px screen and a 300 px image, y is 1920 - 72 - 300 = 1548.
			int height = Tools.getScreenHeight(activity) - (int) (36 * density) - bitmap.getHeight();
			// The bitmap is decoded only to read its height and is released before the ImageView
			// loads the same resource on its own.
			if (bitmap != null)
				bitmap.recycle();
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(R.drawable.guide_book_brightness);
			GuidePopupWindow popupWindow = new GuidePopupWindow(imageView);
			// Shown horizontally centred, measured from the top edge, and dismissed automatically
			// after 2000 ms.
			popupWindow.showAtLocation(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, height, 2000);
		}
	}

	/*
	 * 阅读页添加书签引导
	 */
	public void guideAddBookMark(float density, int height) {
		// The stored count goes from 0 to 5 over the first five calls without showing anything;
		// the sixth call finds 5, stores 6 and shows the guide; after that neither branch runs, so
		// the guide appears once.
		int addBookMarkCount = sharedPreferences.getInt("addBookMarkCount", 0);
		if (addBookMarkCount < 5) {
			addBookMarkCount += 1;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("addBookMarkCount", addBookMarkCount);
			editor.commit();
		} else if (addBookMarkCount == 5) {
			addBookMarkCount += 1;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("addBookMarkCount", addBookMarkCount);
			editor.commit();

			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.guide_book_add_bookmark);
			// x is measured from the right edge because of Gravity.RIGHT; with a 1080 px wide
			// screen and density 2 it is 108 - 42 = 66 px, and y is the caller's height plus 36
			// dp.
			int width = Tools.getScreenWidth(activity) / 10 - (int) (21 * density);
			int height1 = height + (int) (36 * density);
			if (bitmap != null)
				bitmap.recycle();
			// The activity must be an XWNovelReadActivity here, because it is cast to call
			// triggleMenu before the popup is shown for 5000 ms.
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(R.drawable.guide_book_add_bookmark);
			((XWNovelReadActivity) activity).triggleMenu();
			GuidePopupWindow popupWindow = new GuidePopupWindow(imageView);
			popupWindow.showAtLocation(Gravity.RIGHT | Gravity.TOP, width, height1, 5000);
		}
	}

	/*
	 * 阅读页删除书签引导
	 */
	public void guideFirstDeleteBookMark(float density) {
		// Same show-once pattern as the brightness guide, keyed by firstDeleteBookMark.
		if (sharedPreferences.getBoolean("firstDeleteBookMark", true)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("firstDeleteBookMark", false);
			editor.commit();

			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.guide_book_delete_bookmark);
			int width = Tools.getScreenWidth(activity) / 10 - (int) (21 * density);
			// Fixed at 72 dp from the top; x uses the same right-edge offset as the add-bookmark
			// guide, so both images line up horizontally.
			int height = (int) (72 * density);
			if (bitmap != null)
				bitmap.recycle();
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(R.drawable.guide_book_delete_bookmark);
			GuidePopupWindow popupWindow = new GuidePopupWindow(imageView);
			popupWindow.showAtLocation(Gravity.RIGHT | Gravity.TOP, width, height, 5000);
		}
	}

	/**
	 * Marks the guide under this key as finished; commit writes synchronously, so the flag is
	 * stored before the caller continues.
	 */
	private void closeGuid(String key) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, true);
		editor.commit();
	}
}
