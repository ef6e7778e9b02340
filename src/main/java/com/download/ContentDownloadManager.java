/*
 * Android bound service that exposes the chapter download engine to other processes through an
 * AIDL stub. Client calls are turned into DownloadTask objects or book ids and handed to a
 * DownloadServiceThread, which is created and started in onCreate and stopped in onDestroy.
 * Clients register IDownloadStateCallBack listeners in a RemoteCallbackList. The service thread
 * reports back through doBroadcastStateChanged, doBroadcastFinished and doBroadcastDeleted, and
 * each of these posts to the main looper and passes the event to every registered listener.
 */
package com.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.api.bb.BaseBook;

public class ContentDownloadManager extends Service {
    /**
     * Set in onCreate and set to null in onDestroy; the accessors below copy it to a local and
     * check for null, so calls after destruction do nothing.
     */
    private DownloadServiceThread mServiceThread;

    /**
     * RemoteCallbackList drops listeners whose process has died and lets a broadcast walk a
     * snapshot of them; it is killed in onDestroy.
     */
    private final RemoteCallbackList<IDownloadStateCallBack> callBackList
            = new RemoteCallbackList<IDownloadStateCallBack>();


    /**
     * Binder calls arrive on binder threads, and each one only hands work to the service thread or
     * reads shared state.
     */
    private final IBinder mBinder = new IContentDownloadManager.Stub() {

        @Override
        public RemoteDownloadState getDownloadState(String bookId) throws RemoteException {
            return ContentDownloadManager.this.getDownloadTaskByBookId(bookId);
        }

        @Override
        public void deleteDownloadTask(String bookId) throws RemoteException {
            doDeleteDownloadTask(bookId);
        }

        // Builds a minimal BaseBook from the caller's fields and wraps it in a task; the task is
        // queued on the service thread, not run here.
        @Override
        public void addNewTask(String bookId, String bookName, String dirId, int chapterCount) throws RemoteException {
            BaseBook bb = new BaseBook();
            bb.chapterCount = chapterCount;
            bb.bookId = bookId;
            bb.dirId = dirId;
            bb.name = bookName;
            DownloadTask task = new DownloadTask(bb);
            ContentDownloadManager.this.doAddTask(task);
        }

        @Override
        public void registerCallBack(IDownloadStateCallBack callBack) throws RemoteException {
            // A null listener is ignored rather than registered.
            if (callBack == null) {
                return;
            }
            callBackList.register(callBack);
        }

        @Override
        public void unregisterCallBack(IDownloadStateCallBack callBack) throws RemoteException {
            if (callBack == null) {
                return;
            }
            callBackList.unregister(callBack);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only an Intent whose action equals this class's fully qualified name gets the binder;
        // any other action gets null.
        if (ContentDownloadManager.class.getName().equals(intent.getAction())) {
            return mBinder;
        } else {
            return null;
        }
    }

    /**
     * Posting to the main looper serializes broadcasts coming from the two worker threads, because
     * RemoteCallbackList allows only one beginBroadcast/finishBroadcast pair at a time. For
     * example, 30 of 120 chapters cached is delivered as (bookId, 30, 120).
     */
    public void doBroadcastStateChanged(final String bookId, final int process, final int max) {
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // beginBroadcast snapshots the listeners; the finally must call
                            // finishBroadcast, or the next beginBroadcast throws
                            // IllegalStateException.
                            int size = callBackList.beginBroadcast();
                            try {
                                for (int i = 0; i < size; i++) {
                                    IDownloadStateCallBack callBack = callBackList.getBroadcastItem(i);
                                    try {
                                        // A RemoteException from one listener is logged, and the
                                        // loop goes on to the remaining listeners.
                                        callBack.onDownloadStateChanged(bookId, process, max);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } finally {
                                callBackList.finishBroadcast();
                            }
                        } catch (Exception e) {
                            // Keeps any other failure from escaping into the main looper.
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Same pattern as doBroadcastStateChanged, reporting whether the book ended with no failed
     * chapters.
     */
    public void doBroadcastFinished(final String bookId, final boolean success) {
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int size = callBackList.beginBroadcast();
                            try {
                                for (int i = 0; i < size; i++) {
                                    IDownloadStateCallBack callBack = callBackList.getBroadcastItem(i);
                                    try {
                                        callBack.onDownloadStateFinished(bookId, success);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } finally {
                                callBackList.finishBroadcast();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startWork starts the HandlerThread and queues the loading of saved books before any
        // client request can be queued.
        mServiceThread = new DownloadServiceThread(getApplicationContext(), this);
        mServiceThread.startWork();
    }

    private RemoteDownloadState getDownloadTaskByBookId(String bookId) {
        DownloadServiceThread serviceThread = mServiceThread;
        // Returns null when the thread is gone or when the book is neither waiting nor
        // downloading.
        return serviceThread != null ? serviceThread.getFirstTaskByBookId(bookId) : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // kill unregisters every listener. stopWork only queues a save, and the thread stores the
        // running books and quits after handling it.
        callBackList.kill();
        if (mServiceThread != null) {
            mServiceThread.stopWork();
        }
        mServiceThread = null;
    }

    /**
     * A null task or a destroyed service makes this a no-op.
     */
    private void doAddTask(DownloadTask task) {
        DownloadServiceThread serviceThread = mServiceThread;
        if (serviceThread != null && task != null) {
            serviceThread.addDownloadTask(task);
        }
    }

    public void doDeleteDownloadTask(String bookId) {
        DownloadServiceThread serviceThread = mServiceThread;
        // A null or empty book id is ignored.
        if (serviceThread != null && !TextUtils.isEmpty(bookId)) {
            serviceThread.deleteDownloadTask(bookId);
        }
    }

    /**
     * Called both for a requested delete and when a worker drops a book found offline partway
     * through a download.
     */
    protected void doBroadcastDeleted(final String bookId) {
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int size = callBackList.beginBroadcast();
                            try {
                                for (int i = 0; i < size; i++) {
                                    IDownloadStateCallBack callBack = callBackList.getBroadcastItem(i);
                                    try {
                                        callBack.onDownloadDeleted(bookId);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } finally {
                                callBackList.finishBroadcast();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

}
