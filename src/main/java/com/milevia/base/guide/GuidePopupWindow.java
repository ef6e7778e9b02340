/*
 * Wraps a guide image in a focusable popup that closes on any touch or the Back key. When shown
 * through the timed showAtLocation overloads, it also closes itself after a set number of
 * milliseconds. Those overloads all funnel into the overridden four-argument showAtLocation, which
 * starts the timer; the showAtLocationAllTime variants call the superclass directly and stay up
 * until touched. The activity taken from the content view supplies the decor view used as the
 * default parent.
 */
package com.milevia.base.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.onedrop.reader.R;

public class GuidePopupWindow extends PopupWindow  {

	private Activity activity;
	/**
	 * Auto-dismiss delay in milliseconds; the four-int overload overwrites it, and the new value
	 * persists for later timed shows of this window.
	 */
	private int time = 5000;

	public GuidePopupWindow(View contentView, int width, int height) {
		// Passing true makes the window focusable, so it receives key events such as Back.
		super(contentView, width, height, true);
		setAnimationStyle(R.style.guideAnimation);
		// The content view's context must be an Activity, or this cast fails.
		activity = (Activity) contentView.getContext();
		
		setTouchable(true);  
		contentView.setFocusableInTouchMode(true);
        contentView.setOnTouchListener(new View.OnTouchListener() {  
  
            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                // Any touch event dismisses the popup and is consumed.
                dismiss();  
                return true;  
            }  
        });  
        contentView.setOnKeyListener(new View.OnKeyListener() {  
              
            @Override  
            public boolean onKey(View v, int keyCode, KeyEvent event) {  
                if (keyCode == KeyEvent.KEYCODE_BACK) {  
                	dismiss();
                    }
                // Every key is consumed, not only Back, so other keys do nothing while the guide
                // has focus.
                return true;  
            }  
              
        });  
	}

	public GuidePopupWindow(View contentView) {
		this(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	public GuidePopupWindow(Context context,int pic) {
		this(getContentView(context,pic));
	}
	
	public GuidePopupWindow(Context context,int pic,int width,int height) {
		this(getContentView(context,pic),width,height);
	}

	private static View getContentView(Context context,int pic){
		ImageView imageView = new ImageView(context);
		// The image is set as the background, not the source, because showAtLocationToView and
		// showAtLocationToCenter read it back through getBackground as a BitmapDrawable.
		imageView.setBackgroundResource(pic);
		return imageView;
	}


	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		final long uptimeMillis = SystemClock.uptimeMillis();
		// The runnable re-posts itself on the parent's queue until time ms of uptime have passed
		// since showing, then dismisses the popup if it is still visible.
		parent.post(new Runnable() {
			
			@Override
			public void run() {
				if(SystemClock.uptimeMillis()-uptimeMillis >= time){
					try{
						if(isShowing()){
							dismiss();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					parent.post(this);
				}
			}
		});
	}
	
	public void showAtLocationAllTime(int gravity, int x, int y){
		super.showAtLocation(activity.getWindow().getDecorView(), gravity, x, y);
	}
	
	public void showAtLocationAllTime(View parent,int gravity, int x, int y){
		super.showAtLocation(parent, gravity, x, y);
	}
	
	public void showAtLocation(int gravity, int x, int y, int time){
		this.time = time;
		showAtLocation(activity.getWindow().getDecorView(), gravity, x, y);
	}

	public void showAtLocation(int gravity, int x, int y) {
		showAtLocation(activity.getWindow().getDecorView(), gravity, x, y);
	}

	public void showAtLocation(int x, int y) {
		showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
	}
	
	public void showAtLocationWithView(View view){
		showAtLocationToView(view, 0, 0);
	}
	
	public void showAtLocationToView(View view,int offsetX,int offsetY){
		Bitmap bitmap = ((BitmapDrawable)getContentView().getBackground()).getBitmap();
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0] + view.getWidth()/2;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width];
		// Reads only the image's bottom row and takes the index of its first non-zero pixel as the
		// horizontal offset of the drawing; a fully transparent row leaves it 0.
		bitmap.getPixels(pixels, 0, width, 0, height-1, width, 1);
		int hasColorRow = 0;
		for(int i = 0;i < pixels.length;i++){
			if(pixels[i] != 0){
				hasColorRow = i;
				break;
			}
		}
		// Aligns that pixel with the view's horizontal centre and puts the image's bottom at the
		// view's top: a view at (100, 500) that is 80 px wide gives x = 140, so a 200 x 60 image
		// whose first coloured bottom pixel is at 30 lands at (110, 440) before offsets.
		showAtLocation(activity.getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, x - hasColorRow+offsetX, location[1] - height+offsetY);
	}
	
	public void showAtLocationToCenter(int centerX, int centerY) {
		Bitmap bitmap = ((BitmapDrawable) getContentView().getBackground())
				.getBitmap();

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width];
		bitmap.getPixels(pixels, 0, width, 0, height - 1, width, 1);
		int hasColorRow = 0;
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] != 0) {
				hasColorRow = i;
				break;
			}
		}
		// Same alignment as showAtLocationToView, but against a given point.
		showAtLocation(activity.getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, centerX - hasColorRow, centerY - height);
	}

}
