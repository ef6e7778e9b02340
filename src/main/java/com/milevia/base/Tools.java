/*
 * Static helpers for the reader screens. They cover window brightness, full screen and
 * orientation, screen size and dp-to-pixel conversion, the formatted current time, time
 * differences, and bitmaps decoded at reduced size from assets or files. Each method stands alone.
 * Many catch any exception, print it and fall back to a default such as false, 5 or null instead
 * of throwing. Both bitmap loaders read the image twice: first only its size to choose a sample
 * factor, then the pixels.
 */
package com.milevia.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.milevia.base.model.setting.ScreentOrientation;
import com.milevia.ui.XApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 提供各种常用方法
 */
public class Tools {
	/** 
	 * 设置应用屏幕亮度 
	 * @param brightness 0-100
	 */
	public static void setBrightness(Activity act, int brightness)
	{
		try {
			WindowManager.LayoutParams attr =  act.getWindow().getAttributes();  
			// Maps 0–100 onto the window's 0–1 range (75 becomes 0.75). This affects only this
			// activity's window, not the system setting.
			float v = (float)(brightness * 0.01);
			attr.screenBrightness = v;
			act.getWindow().setAttributes(attr);
		} catch  (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setBrightnessAuto(Activity act)
	{
		try {
			WindowManager.LayoutParams attr =  act.getWindow().getAttributes();  
			// -1 clears the window's override, so the system brightness applies again.
			float v = -1f;
			attr.screenBrightness = v;
			act.getWindow().setAttributes(attr);
		} catch  (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 
	 * 设置窗口全屏、非全屏模式
	 * @param act 应用的activity
	 * @param showStatusBar true:全屏模式去除,false:设置成全屏
	 */
	public static void setFullScreen(Activity act, boolean showStatusBar)
	{
		try {
			// True leaves full screen, false enters it. Each branch clears the opposite flag so
			// both are never set.
			if(showStatusBar){
				act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    
				act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
			}else{
				act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			act.getMenuInflater();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置手机屏幕方向
	 * @param orientation 0:随传感器, 1:纵屏, 2:横屏
	 */
	public static void setScreenOrientation(Activity act, int orientation) {
		// Any value that matches no case keeps portrait.
		int curOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		switch(orientation) {
			case ScreentOrientation.SCREEN_ORIENTATION_SENSOR:
				curOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				break;
			case ScreentOrientation.SCREEN_ORIENTATION_PORTRAIT:
				curOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case ScreentOrientation.SCREEN_ORIENTATION_LANDSCAPE:
				curOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			default:
				break;
		}
		act.setRequestedOrientation(curOrientation);
	}
	
	/** 
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Context activity) { 
		DisplayMetrics dm = new DisplayMetrics(); 
		dm = activity.getApplicationContext().getResources().getDisplayMetrics(); 
		// Read from the application context; the result is in physical pixels, not dp.
		return dm.widthPixels; 
	} 

	/**
	 * 获取屏幕高度
	 */
	public static int getScreenHeight(Context activity) { 
		DisplayMetrics dm = new DisplayMetrics(); 
		dm = activity.getApplicationContext().getResources().getDisplayMetrics(); 
		return dm.heightPixels; 
	} 

	/**
	 * 根据分辨率将DP转成PX
	 */
	public static int getPixel(Context activity, int dip) { 
	    final float SCALE = activity.getResources().getDisplayMetrics().density; 
	    // Adding 0.5 before truncating rounds to the nearest pixel: 1 dp at density 2.75 gives
	    // 3.25, then 3.
	    int pixel = (int) (dip * SCALE + 0.5); 
	    return pixel; 
	} 

	/**
	 * 获取当前时间
	 * @return 当前时间的字符串
	 */
	public static String getCurrentDateTime(){
		Date date = new Date();
		// Formatted in the default locale and time zone with a 24-hour clock.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return f.format(date);
	}
	
	/**
	 * 获取当前时间
	 * @return 当前时间的字符串
	 */
	public static String getCurrentTime(){
		Date date = new Date();
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		return f.format(date);
	}
	
	/**
	 * 获取当前日期
	 * @return 当前时间的字符串
	 */
	public static String getCurrentDate(){
		Date date = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		return f.format(date);
	}

	/**
	 * 比较两个指定时间差是否达到了给出的时间
	 * @param dateTime1
	 * @param dateTime2
	 * @param diffTime 两个时间差 单位：毫秒
	 * @return true: "两个时间差>=比较值", false: "两个时间差<比较值"或解析失败
	 */
	public static boolean dateDiff(String dateTime1, String dateTime2, long diffTime) 
	{
		boolean result = false ;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date1 = f.parse(dateTime1);
			Date date2 = f.parse(dateTime2);
			long d1 = date1.getTime();
			long d2 = date2.getTime();
			// Positive only when dateTime2 is later. For example, 10:00:00 then 10:05:00 on the
			// same day gives 300000 ms, which meets a diffTime of 300000; the reverse order gives
			// a negative value and false.
			long diff = d2 - d1;
			long diffTt = diff - diffTime;
			if(diffTt >= 0)
			{
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result ;
	}
	
	/**
	 * 获取系统亮度，获取失败时返回默认值5
	 * @param activity
	 * @return 0-100
	 */
    public static int getSystemBrightness(Context activity) {
    	int brightness = 5;
    	try {
			brightness = Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
			// The setting runs 0–255, and integer scaling maps 128 to 12800/255 = 50.
			brightness = brightness * 100 / 255;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return brightness;
	}
   
	/**
	 * 从assets中取资源返回Bitmap,调用此函数时必须确保要取的资源在assets存在
	 * @param activity
	 * @param name
	 * @return null：文件不存在时或其他错误返回null
	 */
	public static Bitmap createBitmapFormAssets(Context activity, String name){
		Bitmap fitmap = null;
		InputStream inputStream = null;
		try {
		    // A null name leaves the stream null, so nothing is decoded and null is returned.
		    if (name != null) {
		        inputStream = activity.getAssets().open(name);
            }
			if (null != inputStream) {
	            BitmapFactory.Options options = new BitmapFactory.Options();  
	            // This pass only fills outWidth and outHeight; no pixels are allocated.
	            options.inJustDecodeBounds = true;  
	            BitmapFactory.decodeStream(inputStream, null, options);
	            
	            // 根据原图的大小和目标要求的大小计算inSampleSize值
	            int destWidth;
	            // Both branches pick the screen width, which is then capped at 400.
	            if (options.outWidth > XApp.getInstance().getScreenWidth()) {
                    destWidth = XApp.getInstance().getScreenWidth();
                }else{
                    destWidth = XApp.getInstance().getScreenWidth();
                }
	            if (destWidth > 400) {
	            	destWidth = 400;
	            }
	            int srcWidth = options.outWidth;
	            int srcHeight = options.outHeight;
	            int inSampleSize = 1;
	            // inSampleSize rises by one per halving. For example, 1600x1200 with destWidth 400
	            // halves once to 800x600 and stops at 2. The decoder rounds a non-power-of-two
	            // value such as 3 down to 2.
	            while((srcWidth/2) >= destWidth && (srcHeight/2) >= destWidth){
	            	srcWidth /= 2;
	            	srcHeight /= 2;
	            	inSampleSize += 1;
	            }
	            
	            // The bounds pass consumed the stream, so it is closed and reopened for the pixel
	            // decode.
	            closeStream(inputStream);
	            if (name != null) {
	            	inputStream = activity.getAssets().open(name);
            	}
	            // 生成默认显示的缩略图
				BitmapFactory.Options config = new BitmapFactory.Options();
				config.inSampleSize = inSampleSize;
				fitmap = BitmapFactory.decodeStream(inputStream,null,config);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the second stream, or the first one if an error came before it was replaced.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return fitmap;
	}
	
	private static void closeStream(InputStream stream)
	{
		if(stream != null){
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Bitmap 大小变化
	 * @param oldBitmap   bitmap
	 * @param width       目标宽度
	 * @param height      目标高度
	 */
	public static Bitmap lessenBitmap(Bitmap oldBitmap, int width,int height) {
		Bitmap dstbmp = null;
		try {
			// A null source gives null.
			if (oldBitmap == null){
				return dstbmp;
			}
			int w = oldBitmap.getWidth();  
		    int h = oldBitmap.getHeight(); 
		    // Separate factors stretch the bitmap to exactly width x height: 200x100 to 100x100
		    // scales by 0.5 and 1.0. Filtering smooths the result.
		    float scaleWidth = ((float)width)/w;  
		    float scaleHeight = ((float)height)/h;  
		    Matrix matrix = new Matrix();  
		    matrix.postScale(scaleWidth, scaleHeight); 
			dstbmp = Bitmap.createBitmap(oldBitmap, 0, 0, w, h, matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dstbmp;
	}
	
	/**
	 * 从sdcard返回指定要显示的宽度Bitmap
	 * @param activity
	 * @param name
	 */
	public static Bitmap createBitmapFormSdcardOrData(Context activity, String name){
		Bitmap fitmap = null;
		InputStream inputStream = null;
		try {
			File imageFile = new File(name);
			// A missing file returns null without any decode.
			if (imageFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();  
	            options.inJustDecodeBounds = true;  
	            inputStream = new FileInputStream(name);
	            BitmapFactory.decodeStream(inputStream, null, options); 
	            closeStream(inputStream);
	            
	            // 根据原图的大小和目标要求的大小计算inSampleSize值
	            int srcWidth = options.outWidth;      //获得图片的实际高和宽
	            int srcHeigth = options.outHeight;  
	            int selectedSize = 1;
	            // Halves while both sides stay at least 70. For example, 1000x800 reaches 125x100
	            // and stops with selectedSize 4, decoding about 250x200.
	            while( srcWidth / 2 >= 70 && srcHeigth / 2 >= 70 ) {  
	                srcWidth /= 2;
	                srcHeigth /= 2;
	                selectedSize++;  
	            }  
	            
	            // 生成默认显示的缩略图
				BitmapFactory.Options config = new BitmapFactory.Options();
				config.inSampleSize = selectedSize;
				// A fresh stream is opened because the first was closed after reading the bounds.
				inputStream = new FileInputStream(name);
				fitmap = BitmapFactory.decodeStream(inputStream,null,config);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return fitmap;
	}
}
