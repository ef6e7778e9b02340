/*
 * A background service started through an explicit intent that names this class and the app's
 * package. On creation it installs a process-wide crash handler that reports the error to Firebase
 * Crash and then ends the process. It then runs account sync setup, shelf setup, the recommended
 * list and a shelf load in that order on a new thread, and starts the local download manager on
 * the main thread two seconds later.
 */
package com.milevia.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.api.content.ShelfDataSyncService;
import com.download.LocalDownloadManagerService;
import com.google.firebase.crash.FirebaseCrash;
import com.milevia.firebase.AccountSyncService;

public class XReadDumpService extends Service {

	public static void doStartService() {
		Intent ft_service = new Intent();
		ft_service.setClass(XApp.getInstance().getApplicationContext(), XReadDumpService.class);
		ft_service.setAction("com.milevia.ui.XReadDumpService");
		ft_service.setPackage(XApp.getInstance().getAppPackName());
		XApp.getInstance().startService(ft_service);
	}

	public void onCreate(){
		super.onCreate();
		System.currentTimeMillis();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				try {
					FirebaseCrash.report(e);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// Exiting stops the dead process from going on after any thread's uncaught error.
				System.exit(0);
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				AccountSyncService.Init(false);
				ShelfDataSyncService.Init();
				XApp.getInstance().initRecommendBookList();
				ShelfDataSyncService.Load(false);
				// The download manager is started on the main looper, 2000 ms after the shelf load
				// returns.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						LocalDownloadManagerService.Init();
					}
				},2000);

			}
		}).start();

	}




	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return new Binder() ;
	}
}
