/*
 * Binds this process to ContentDownloadManager through its AIDL interface and relays that
 * service's download events to local listeners. Init starts one bind and records it in mBinding.
 * onServiceConnected registers mStateCallBack with the remote side and only then publishes the
 * object through Instance, provided that bind is still the current one. Remote events are posted
 * to the main looper and fanned out to the listener list, which outlives Destroy. Destroy clears
 * both statics, unregisters the remote callback and unbinds.
 */
package com.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.api.bb.BaseBook;
import com.milevia.ui.XApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client side of ContentDownloadManager, one per process. Init binds to the service, which
 * runs in its own process, and Instance stays null until the binding is up. Screens register a
 * LoalDownloadCallBack at any time; the service's callbacks reach them on the main thread.
 */
public class LocalDownloadManagerService {
    /**
     * Set only in onServiceConnected and cleared on disconnect or in Destroy, so callers of
     * Instance must check for null every time.
     */
    private static LocalDownloadManagerService mInstance = null;
    /**
     * Set from Init until Destroy, so repeated Init calls keep the one binding.
     */
    private static LocalDownloadManagerService mBinding = null;

    /**
     * Kept across Init and Destroy, so a screen registered before the binding still hears from it.
     */
    private static final List<LoalDownloadCallBack> mCallBacks = new CopyOnWriteArrayList<>();

    /**
     * Created when the class loads, so callbacks can be posted to the main thread from any binder
     * thread.
     */
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The remote proxy. Each request method copies it to a local first, so a disconnect between
     * the null check and the call cannot cause a NullPointerException.
     */
    private IContentDownloadManager mService;

    public interface LoalDownloadCallBack {
        /**
         * process and max carry the same meaning as in RemoteDownloadState: chapters cached so far
         * out of the total.
         */
        void onDownloadStateChanged(String bookId, int process, int max);

        void onDownloadStateFinished(String bookId, boolean isSuc);

        void onDownloadDeleted(String bookId);
    }

    /**
     * Runs on binder threads. Each event is posted to the main thread, and the list is
     * copy-on-write, so a listener may unregister itself during the loop without disturbing the
     * iteration.
     */
    private final IDownloadStateCallBack mStateCallBack = new IDownloadStateCallBack.Stub() {
        @Override
        public void onDownloadStateChanged(final String bookId, final int process, final int max) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (LoalDownloadCallBack callBack : mCallBacks) {
                        callBack.onDownloadStateChanged(bookId, process, max);
                    }
                }
            });
        }

        @Override
        public void onDownloadStateFinished(final String bookId, final boolean success) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (LoalDownloadCallBack callBack : mCallBacks) {
                        callBack.onDownloadStateFinished(bookId, success);
                    }
                }
            });
        }

        @Override
        public void onDownloadDeleted(final String bookId) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (LoalDownloadCallBack callBack : mCallBacks) {
                        callBack.onDownloadDeleted(bookId);
                    }
                }
            });
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IContentDownloadManager.Stub.asInterface(binder);
            try {
                // Registered before Instance is published, so a caller that sees a non-null
                // Instance is already receiving events; if registration fails, Instance is still
                // published but no events arrive.
                mService.registerCallBack(mStateCallBack);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            synchronized (LocalDownloadManagerService.class) {
                // After Destroy or a newer Init, mBinding no longer points to this object, so a
                // late connection from an old bind is not published.
                if (mBinding == LocalDownloadManagerService.this) {
                    mInstance = LocalDownloadManagerService.this;
                }
            }
        }

        /**
         * The service process died; the system binds again when it restarts it.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (LocalDownloadManagerService.class) {
                // Clears Instance only when it is this object. mBinding stays set, so Init does
                // not bind a second time while the system rebinds.
                if (mInstance == LocalDownloadManagerService.this) {
                    mInstance = null;
                }
            }
            mService = null;
        }
    };

    public static synchronized void Init() {
        // Returns while a bind is pending or up, so there is at most one bind per Init and Destroy
        // pair.
        if (mBinding != null) {
            return;
        }
        LocalDownloadManagerService service = new LocalDownloadManagerService();
        Context context = XApp.getInstance();
        // The service's onBind answers only this action.
        Intent intent = new Intent(ContentDownloadManager.class.getName());
        // Setting the package makes the intent explicit; Android 5.0 and later reject implicit
        // intents for bindService.
        intent.setPackage(context.getPackageName());
        try {
            // mBinding is recorded only when bindService returns true; on false or an exception
            // nothing is kept, and a later Init tries again.
            if (context.bindService(intent, service.mConnection, Context.BIND_AUTO_CREATE)) {
                mBinding = service;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void Destroy() {
        LocalDownloadManagerService service = mBinding;
        // The statics are cleared first, so Instance returns null at once and a late
        // onServiceConnected for this object finds a mismatch.
        mBinding = null;
        mInstance = null;
        if (service != null) {
            try {
                if (service.mService != null) {
                    // Runs in its own try before unbinding, so a failed unregister still lets the
                    // unbind happen.
                    service.mService.unregisterCallBack(service.mStateCallBack);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                XApp.getInstance().unbindService(service.mConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With the proxy cleared, any remaining reference to this object turns its request
            // methods into no-ops.
            service.mService = null;
        }
    }

    /**
     * Null until the service is bound.
     */
    public static LocalDownloadManagerService Instance() {
        return mInstance;
    }

    public static void register(LoalDownloadCallBack callBack) {
        // Null and duplicate listeners are ignored, so each listener hears each event once.
        if (callBack != null && !mCallBacks.contains(callBack)) {
            mCallBacks.add(callBack);
        }
    }

    public static void unregister(LoalDownloadCallBack callBack) {
        // Removing a listener that is not registered does nothing.
        mCallBacks.remove(callBack);
    }

    public void startDownloadBook(BaseBook book) {
        IContentDownloadManager service = mService;
        if (service != null && book != null) {
            try {
                // Does nothing when the service is unbound or book is null; a RemoteException is
                // only logged.
                service.addNewTask(book.getId(), book.getName(), book.getDirId(), book.getChapterCount());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null when the book is neither waiting nor downloading, or the service is gone.
     */
    public RemoteDownloadState getDownloadState(String bookId) {
        IContentDownloadManager service = mService;
        if (service != null) {
            try {
                // A RemoteException also ends in null, so null cannot tell an idle book from a
                // failed call.
                return service.getDownloadState(bookId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void deleteDownloadTask(String bookId) {
        IContentDownloadManager service = mService;
        if (service != null) {
            try {
                // A no-op while unbound; a failed remote call is logged and dropped.
                service.deleteDownloadTask(bookId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
