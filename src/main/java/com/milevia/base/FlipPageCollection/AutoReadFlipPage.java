/*
 * Drives automatic reading by sliding the next page onto the screen a few pixels at a time. A
 * main-thread Handler ticks every 38 ms while running is set, and each accepted tick advances posY
 * and asks the callback to repaint. onDraw splits the canvas at posY between the current and next
 * page bitmaps. Once posY passes the content height, the handler calls callBack.finish(). Call
 * setCallBack and setHeaderFooterHeight before start(); stop() and onPause() end the ticks, and
 * onResume() restarts them.
 */
package com.milevia.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;

public class AutoReadFlipPage extends FlipPage {

	/**
	 * Pixels the page has advanced, from 0 at start() up to the content height (screen minus
	 * header and footer).
	 */
	private float posY = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int fontColor;

    /**
     * Pixels added to posY per accepted tick; set by updateYSpeed and never below 1.
     */
    private float speed_y = 4;

    /**
     * 0 scrolls both pages up inside the content area. Any other value uncovers the next page from
     * the top, with the current page shaded below.
     */
    private int style = 0;
    private long lastDrawTime = 0;
    private	int headerHeight;
	private	int footerHeight;
	private static final GradientDrawable mEdgeBTShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{-1, 872415231});
	private static final GradientDrawable mEdgeTBShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { -2009910477, 16777215 });
	private static final int msg_upate_ui = 4096;
	/**
	 * Delay in ms between queued ticks.
	 */
	private final int msg_interval = 38;
    private Handler handler = new Handler(Looper.getMainLooper())
    {
    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.what == msg_upate_ui) {
    			long currentTime = System.currentTimeMillis();
    			// 1000/30 is integer division, giving 33 ms, so a tick arriving sooner is skipped
    			// but still re-queued below.
    			if (currentTime - lastDrawTime >= 1000/30) {
    				try {
    					final int screenHeight = AutoReadFlipPage.this.screenHeight;
    					// Clamps posY to the content height so the last frame shows the next page
    					// fully, then reports the page as finished.
    					if (posY > screenHeight - footerHeight - headerHeight) {
    						posY = screenHeight - footerHeight - headerHeight;
    						callBack.finish();
						} else {
							callBack.callBackRepaint();
						}
    					posY += speed_y;
					} catch (Exception e) {
						e.printStackTrace();
					}
    				lastDrawTime = currentTime;
    			}
    			// The handler re-queues itself; once running is false, the loop ends after the
    			// current tick.
    			if (running) {
        			handler.sendEmptyMessageDelayed(msg_upate_ui, msg_interval);
    			}
    		}
    	}
    };
    
	public AutoReadFlipPage(Context context, int pageIndex, int fontColor, int screenWidth, int screenHeight) {
		this.context = context;
		this.pageIndex = pageIndex;
		this.fontColor = fontColor;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// Speed is read from AppSettings here and can later be changed through setAutoReadSpeed.
		updateYSpeed(AppSettings.getInstance().getAutoReadSpeed());
	}
	
	@Override
	public void setScreenSize(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}
	
	/**
	 * Both heights default to 0, so without this call the whole screen counts as content.
	 */
	public void setHeaderFooterHeight(int headerHeight, int footerHeight) {
		this.headerHeight = headerHeight;
		this.footerHeight = footerHeight;
	}
	
    @Override
    public void onDraw(Canvas canvas, Bitmap currentBitmap, Bitmap nextBitmap) 
    {
    	if (running) {
    		if(0 == style){
    			float t = posY;
                // Example: screen 1000, header and footer 50, t 100. Content is 900, and the
                // current page is drawn 100 px higher and clipped to 50..850. The next page is
                // drawn at y 800, so its content top lands at 850 and fills 850..950.
                int contentHeight = (screenHeight - footerHeight - headerHeight);
                canvas.save();
                canvas.clipRect(0, headerHeight, screenWidth, headerHeight + (contentHeight -t));
                canvas.drawBitmap(currentBitmap, 0, -t, this.paint);
                canvas.restore();

                canvas.save();
                canvas.clipRect(0, screenHeight - footerHeight - t, screenWidth, screenHeight - footerHeight);
                canvas.drawBitmap(nextBitmap, 0, screenHeight - footerHeight - t - headerHeight, this.paint);
                canvas.restore();
                
                // The header always comes from the current bitmap and the footer from the next, so
                // these strips stay still while the body scrolls.
                canvas.save();
                canvas.clipRect(0, 0, screenWidth, headerHeight);
                canvas.drawBitmap(currentBitmap, 0, 0, this.paint);
                canvas.restore();

                canvas.save();
                canvas.clipRect(0, screenHeight - footerHeight, screenWidth, screenHeight);
                canvas.drawBitmap(nextBitmap, 0, 0, this.paint);
                canvas.restore();
    		}else{
    			// Rows above t show the next page and rows below show the current page.
    			float t = posY;

    			canvas.save();
                canvas.clipRect(0, 0, screenWidth, t);
                canvas.drawBitmap(nextBitmap, 0, 0, this.paint);
                canvas.restore();
                
    			canvas.save();
    			canvas.clipRect(0, t, canvas.getWidth(), screenHeight);
    			canvas.drawBitmap(currentBitmap, 0, 0, this.paint);
    			
    			Paint paint_ = new Paint();
    			paint_.setStyle(Paint.Style.FILL);
    			paint_.setColor(0xAA8C8C8C);
    			
    			// Drawn before restore(), so the fill only shades the current page below t.
    			canvas.drawRect(0, 0, canvas.getWidth(), screenHeight, paint_);
    			canvas.restore();
    			
    			// Two gradients straddle the dividing line, 10 px above it and 15 px below it.
    			mEdgeBTShadowDrawable.setBounds(0, (int) (t - 10), canvas.getWidth(), (int) (t));
    			mEdgeBTShadowDrawable.draw(canvas);
    			mEdgeTBShadowDrawable.setBounds(0, (int) (t), canvas.getWidth(), (int) (t + 15));
    			mEdgeTBShadowDrawable.draw(canvas);
    		}
		} else {
			// When not running, the next page is shown whole.
			canvas.drawBitmap(nextBitmap, 0, 0, null);
		}
    }

    @Override
    public void setFlipNextPage(boolean isNext) {
    	// ignore
    }

    @Override
    public void onDown(float x, float y) {
    	// ignore
    }

    @Override
    public void onScroll(float x, float y) {
        // ignore
    }

    @Override
    public void onUp(float x, float y) {
        // ignore
    }

    @Override
    public void autoFlipNextPage() {
    }

    @Override
    public void autoFlipBackPage() {
    }

    @Override
	public void stopAnimation() {
    }

	public void start() {
		running = true;
		posY = 0;
		style = AppSettings.getInstance().getAutoReadAnimationType();
    	// Removing pending messages first keeps a single tick chain even if start() is called
    	// twice.
    	handler.removeCallbacksAndMessages(null);
    	handler.sendEmptyMessageDelayed(msg_upate_ui, msg_interval);
	}
	
	public void stop() {
		running = false;
    	handler.removeCallbacksAndMessages(null);
	}

	public void setAutoReadSpeed(int speed) {
		updateYSpeed(speed);
	}

    private void updateYSpeed(int speed) {
    	// Speeds below 0 become 1 and speeds of 100 or more become 99, so 100-speed is never 0.
    	if (speed < 0) {
			speed = 1;
		}else if (speed >= 100) {
			speed = 99;
		}
        // Example with an app screen height of 1900 and speed 50: 100000*50/3800 ≈ 1315.8, so
        // about 1.44 px per tick; speed 99 gives about 72 px. This reads XApp's screen height, not
        // the screenHeight field.
        speed_y = XApp.getInstance().getScreenHeight() / (100000.f*(100-speed)/3800.f);
        if(speed_y < 1){
            speed_y = 1;
        }
    }
    
    public void onPause(){
    	running = false;
    	handler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Unlike start(), posY is kept so scrolling continues where it paused, and the first tick is
     * sent at once.
     */
    public void onResume(){
    	running = true;
    	style = AppSettings.getInstance().getAutoReadAnimationType();
    	handler.sendEmptyMessage(msg_upate_ui);
    }
}
