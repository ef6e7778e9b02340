/*
 * Runs the chapter download engine for the bound service. Control requests are messages handled
 * one at a time on this thread's looper: load saved books at start, add a book, delete a book, and
 * save-and-quit on stop. Worker threads take the book whose id sorts first from the waiting map
 * and move it into the downloading map. Each worker then lists the book's chapters from the cached
 * directory, fetches each uncached chapter from the network, and reports progress and the outcome
 * to the ContentDownloadManager. Books come from the app database on load, those still downloading
 * are written back on save, and a book's record is removed when it finishes with no failures or is
 * deleted by a worker. Workers start only if the device is online at load time or when a
 * network-connected event arrives on the event bus.
 */
package com.download;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.api.bb.BaseBook;
import com.api.client.ClientUserData;
import com.api.client.StaticsLogService;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.utils.AndroidUtils;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.milevia.ui.XApp;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * A HandlerThread whose looper runs the control messages (load, add, delete, save) one at a time,
 * while maxWorkThreadCount pool threads run mWorkRunnable to fetch chapters. Both maps are shared
 * and guarded by lock.
 */
public class DownloadServiceThread extends HandlerThread {
    /**
     * what codes for DownloadWorkHandler.
     */
    private final int MSG_LOAD = -0x1;
    private final int MSG_SAVE = -0x2;
    private final int MSG_PAUSE_BOOK = -0x3;
    private final int MSG_RESUME_BOOK = -0x4;

    private final int MSG_ADD_TASK = -0x5;
    private final int MSG_DELETE_TASK_BY_BOOKID = -0x6;

    /**
     * Keyed by book id. Because TreeMap sorts its keys, workers take the lexicographically
     * smallest id next, not the earliest added; with "b2" and "a9" waiting, "a9" goes first.
     */
    private TreeMap<String, DownloadSession> mWaitingSessions = new TreeMap<>();
    /**
     * Holds the books a worker has taken. An entry leaves when continue4Session finds its pending
     * list empty, when doDeleteTasksByBookId removes it, or when MSG_SAVE clears the map.
     */
    private Map<String, DownloadSession> mDownloadingQueue = new LinkedHashMap<>();

    /**
     * Set by startWork and cleared by stopWork; add and delete requests are dropped while it is
     * false.
     */
    private boolean isStarted = false;
    private Handler mWorkHandler = null;

    /**
     * Fair lock guarding both session maps; mReadCondition is bound to it.
     */
    private Lock lock = new ReentrantLock(true);

    /**
     * Workers wait on this while the waiting map is empty; doAddDownloadTask signals one worker
     * and doStopDownload signals all of them.
     */
    private Condition mReadCondition = lock.newCondition();

    private final byte maxWorkThreadCount = 2;

    /**
     * volatile so the pool threads see doStopDownload's false and leave their loops.
     */
    volatile boolean running = false;

    private Runnable mWorkRunnable = new Runnable() {
        @Override
        public void run() {
            while (running) {
                DownloadSession session = null;
                lock.lock();

                try {
                    // A single await, not a loop: after any wakeup the worker rechecks the map,
                    // and if it is still empty it goes round the outer loop with no session.
                    if (running && mWaitingSessions.isEmpty()) {
                        mReadCondition.await();
                    }

                    if (!mWaitingSessions.isEmpty()) {
                        // firstKey throws on an empty map, so the emptiness check comes first. The
                        // removal and the put into mDownloadingQueue happen under one lock hold,
                        // so a lookup that holds the lock finds the book in one map or the other.
                        session = mWaitingSessions.remove(mWaitingSessions.firstKey());
                        if (session == null || session.book == null) {
                            // The continue still runs the finally block, so the lock is released.
                            continue;
                        }
                        mDownloadingQueue.put(session.book.getId(), session);
                    } else {
                        session = null;
                    }
                } catch (Exception e) {
                    // An InterruptedException from await lands here and the worker loops again
                    // with no session.
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }

                // Skips a book that was marked deleted after the control thread had already handed
                // it over.
                if (session == null || session.isDelete()) {
                    continue;
                } else {
                    session.startDownload();
                    try {
                        // Fills pendingChapterIds and chapterCount from the cached directory; if
                        // that fails, a fresh session keeps an empty list and a count of 0.
                        loadSessionDownloadChapters(session);
                    } catch (UIException e) {
                        e.printStackTrace();
                    }
                }

                List<String> pendingChapterIds = new ArrayList<>();
                // The loop consumes this copy, and its size drives the progress values below.
                pendingChapterIds.addAll(session.pendingChapterIds);
                int processCount = 0;
                // A book with no readable chapters counts as failed, so its saved record stays.
                int exceptionCount = session.chapterCount == 0 ? 1 : 0;
                // The conditions are checked only between chapters, so a pause, delete or stop
                // lets the current fetch finish first.
                while (running && !session.isPausing() && !session.isDelete() && !pendingChapterIds.isEmpty()) {
                    String cid = pendingChapterIds.remove(0);
                    try {
                        BookContentFetcherCollection.getChapterContentFromNetSync(session.book, cid);
                        System.gc();
                        // Only a successful fetch updates the shared state: process equals total
                        // minus remaining, so with 120 chapters and 40 still pending after this
                        // one, clients read 80 of 120.
                        session.updateStateData(session.chapterCount, pendingChapterIds.size());
                    } catch (UIException e) {
                        e.printStackTrace();
                        // Counted failures keep the book from ending as a success.
                        exceptionCount++;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        exceptionCount++;
                    } catch (ChapterContentSyncException e) {
                        e.printStackTrace();
                        exceptionCount++;
                    } catch (BookOffLineException e) {
                        e.printStackTrace();
                        // Marking the book deleted ends this loop, and the block below removes its
                        // saved record and tells listeners; the offline notice also goes out on
                        // the cross-process event bus with the book id and name.
                        session.delete();
                        StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));

                        String bookId = session.getBookId();
                        String name = session.book.getName();
                        XMessage msg = XMessage.obtain(MessageManager.MSG_BOOK_OFFLINE);
                        msg.obj = new String[]{bookId, name};
                        HermesEventBus.getDefault().post(msg);
                    }

                    // Counts attempts, whether they succeeded or failed.
                    ++processCount;

                    // Progress is broadcast only from the third attempt on. The value counts tried
                    // chapters, not just fetched ones: with 10 chapters, 4 of them cached, three
                    // attempts leave 3 pending and report 7 of 10.
                    if ((processCount > 2) && (downloadManager != null) && !session.isDelete()) {
                        downloadManager.doBroadcastStateChanged(session.book.getId()
                                , (session.chapterCount - pendingChapterIds.size())
                                , session.chapterCount);
                    }
                }

                if (session != null && session.isDelete()) {
                    // A deleted book has its database record removed and listeners told.
                    if (downloadManager != null) {
                        downloadManager.doBroadcastDeleted(session.getBookId());
                    }
                    try {
                        XApp.getInstance().getDBHelper().deleteDownloadBookById(session.book.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Reports the outcome and removes the book from mDownloadingQueue only when
                    // every pending id was tried; a pause or stop leaves it there so MSG_SAVE can
                    // store it.
                    if (continue4Session(session, true, exceptionCount, pendingChapterIds)) {
                        pendingChapterIds.clear();
                    } else {
                        pendingChapterIds.clear();
                    }
                }

            }
        }
    };

    private ExecutorService mThreadPool;
    /**
     * Set to null by stopWork; every use checks for null because the pool threads can still be
     * running afterwards.
     */
    ContentDownloadManager downloadManager;

    public DownloadServiceThread(Context context, ContentDownloadManager downloadManager) {
        // The second argument is the HandlerThread priority.
        super("t_download_service", 1);

        this.downloadManager = downloadManager;
    }

    /**
     * Reads the directory from the primary cache only and makes no network call; any failure
     * leaves the chapter list empty. Entries whose isVolume() is true are not counted. For
     * example, 2 volumes and 10 chapters with 4 cached give chapterCount 10, 6 pending ids and a
     * broadcast of 4 of 10.
     */
    private void loadSessionDownloadChapters(DownloadSession session) throws UIException {
        List<String> chapterIds = new ArrayList<>();
        List<Chapter> chapters = new ArrayList<>();
        try {
            chapters.addAll(BookContentFetcherCollection.getContentFetcher(session.book).getDirectoryFromPrimaryCacheSync(session.book));
        } catch (DirectoryNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int chapterCount = 0;
        for (Chapter chapter : chapters) {
            if (!chapter.isVolume()) {
                ++chapterCount;
                if (!BookContentFetcherCollection.hasCached(session.book, chapter.id)) {
                    chapterIds.add(chapter.getId());
                }
            }
        }

        int chapterUncachedCount = chapterIds.size();
        session.pendingChapterIds.clear();
        session.pendingChapterIds.addAll(chapterIds);

        // Changes the same RemoteDownloadState object that getFirstTaskByBookId hands to clients.
        session.getDownloadStateData().downloading();

        session.updateStateData(chapterCount, chapterUncachedCount);

        if (downloadManager != null) {
            downloadManager.doBroadcastStateChanged(session.book.getId(), session.chapterCount - chapterUncachedCount, session.chapterCount);
        }
    }

    /**
     * Delivered on the main thread. A connected event starts the workers if they are not running;
     * the disconnected branch is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage msg) {
        if (msg.what == MessageManager.MSG_NET_STATE_CONNECTED) {
            doStartDownload();
        } else if (msg.what == MessageManager.MSG_NET_STATE_DISCONNECTED) {
        }
    }

    public void startWork() {
        HermesEventBus.getDefault().register(this);

        if (!isStarted) {
            isStarted = true;

            // start() must come before getLooper, which blocks until the looper exists; MSG_LOAD
            // is then the first message the looper handles, since add and delete need mWorkHandler
            // and are delayed.
            this.start();

            Looper looper = this.getLooper();

            if (looper != null) {
                mWorkHandler = new DownloadWorkHandler(looper, this);
                mWorkHandler.sendEmptyMessage(MSG_LOAD);
            }
        }
    }

    /**
     * Only queues MSG_SAVE, so the save, the worker stop and the looper quit happen later on this
     * thread. downloadManager is cleared at once, so broadcasts end before that.
     */
    public void stopWork() {

        if (null != mWorkHandler) {
            mWorkHandler.sendEmptyMessage(MSG_SAVE);
        }

        isStarted = false;

        this.downloadManager = null;

        HermesEventBus.getDefault().unregister(this);
    }

    /**
     * Checks the downloading map first, then the waiting map. Returns the session's shared state
     * object itself, or null for an unknown or deleted book.
     */
    public RemoteDownloadState getFirstTaskByBookId(String bookId) {
        RemoteDownloadState mData = null;
        if (bookId != null) {
            DownloadSession session = null;
            lock.lock();
            try {
                session = mDownloadingQueue.get(bookId);
                if (session == null) {
                    session = mWaitingSessions.get(bookId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }

            if (session == null || session.isDelete()) {
                mData = null;
            } else {
                mData = session.getDownloadStateData();
            }
        }
        return mData;
    }

    public void addDownloadTask(DownloadTask task) {
        // Requests before startWork or after stopWork are dropped; accepted ones run on the
        // control looper 20 ms later.
        if (isStarted && null != mWorkHandler) {
            Message msg = Message.obtain(null, MSG_ADD_TASK, task);
            mWorkHandler.sendMessageDelayed(msg, 20);
        }
    }

    public void deleteDownloadTask(String bookId) {
        if (isStarted && null != mWorkHandler) {
            Message msg = Message.obtain(null, MSG_DELETE_TASK_BY_BOOKID, bookId);
            mWorkHandler.sendMessageDelayed(msg, 20);
        }
    }

    private void doLoad() {
        // Each saved book becomes a waiting session, and progress 0 of 100 is broadcast before its
        // chapters are counted.
        List<BaseBook> downloadBooks = XApp.getInstance().getDBHelper().loadAllDowloadBooks();
        if (downloadBooks != null && !downloadBooks.isEmpty()) {
            lock.lock();
            try {
                for (BaseBook downloadBook : downloadBooks) {
                    if (downloadBook != null) {
                        // A book id already in the map is replaced by a new session.
                        mWaitingSessions.put(downloadBook.getId(), new DownloadSession(downloadBook));

                        if (downloadManager != null) {
                            downloadManager.doBroadcastStateChanged(downloadBook.getId(), 0, 100);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }

        // 检查网络是否在线
        boolean isOnline = AndroidUtils.isOnline(XApp.getInstance());
        // When offline, the workers wait for the network-connected event instead.
        if (isOnline) {
            doStartDownload();
        }
    }

    /**
     * synchronized because the control looper (doLoad) and the main thread (handleMessage) both
     * call it; the running check makes repeat calls no-ops.
     */
    private synchronized void doStartDownload() {
        if (!running) {
            running = true;
            mThreadPool = Executors.newFixedThreadPool(maxWorkThreadCount);
            for (int i = 0; i < maxWorkThreadCount; i++) {
                mThreadPool.execute(mWorkRunnable);
            }
        }
    }

    /**
     * Called from MSG_SAVE while the lock is already held; ReentrantLock allows the nested lock.
     * Clearing running and then signalling all waiters lets idle workers exit, and shutdown does
     * not interrupt a worker in the middle of a chapter.
     */
    private void doStopDownload() {
        if (running) {
            running = false;
            lock.lock();
            try {
                mReadCondition.signalAll();
            } finally {
                lock.unlock();
            }
            if (mThreadPool != null) {
                try {
                    mThreadPool.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        mThreadPool = null;
    }

    /**
     * A book id already waiting or downloading reuses its session, and a deleted session is not
     * revived. A new session starts with chapterCount 0, so listeners first see 0 of 0. One
     * waiting worker is then woken.
     */
    private void doAddDownloadTask(DownloadTask task) {
        if (task == null || task.bbNovel == null) {
            return;
        }

        DownloadSession session = null;
        lock.lock();
        try {
            session = mWaitingSessions.get(task.bbNovel.getId());
            if (session == null) {
                session = mDownloadingQueue.get(task.bbNovel.getId());
            }
            if (session == null) {
                session = new DownloadSession(task.bbNovel);
                mWaitingSessions.put(task.bbNovel.getId(), session);
            }
            if (!session.isDelete()) {
                task.mConsumed = false;
                if (downloadManager != null) {
                    downloadManager.doBroadcastStateChanged(session.book.getId(), 0, session.chapterCount);
                }
                mReadCondition.signal();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        if (session != null && downloadManager != null) {
            downloadManager.doBroadcastStateChanged(session.book.getId(), 0, session.chapterCount);
        }
    }

    /**
     * Acts only when every pending id was tried. With no failures it broadcasts success and
     * removes the database record; with one or more failures it broadcasts failure and leaves any
     * record in place, so a later load tries the book again. Either way the book leaves
     * mDownloadingQueue, and the method returns running.
     */
    private boolean continue4Session(DownloadSession session, boolean setState, int exceptionCount, final List<String> pendingChapterIds) {
        if (pendingChapterIds.isEmpty()) {
            if (setState) {
                if (exceptionCount == 0) {
                    if (downloadManager != null) {
                        downloadManager.doBroadcastFinished(session.book.getId(), true);
                    }
                    XApp.getInstance().getDBHelper().deleteDownloadBookById(session.book.getId());
                } else if (exceptionCount >= session.chapterCount) {
                    if (downloadManager != null) {
                        downloadManager.doBroadcastFinished(session.book.getId(), false);
                    }
                } else {
                    if (downloadManager != null) {
                        downloadManager.doBroadcastFinished(session.book.getId(), false);
                    }
                }
            }

            lock.lock();
            try {
                mDownloadingQueue.remove(session.book.getId());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
        return running;
    }

    /**
     * Marks the session deleted in whichever map holds it and removes it from that map; a worker
     * already fetching sees the flag after its current chapter.
     */
    private void doDeleteTasksByBookId(String bookId) {
        if (bookId == null) {
            return;
        }

        lock.lock();
        try {
            DownloadSession session = mWaitingSessions.remove(bookId);
            if (session != null) {
                session.delete();
            }

            session = mDownloadingQueue.remove(bookId);
            if (session != null) {
                session.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    private final class DownloadWorkHandler extends Handler {
        public DownloadWorkHandler(Looper looper, DownloadServiceThread thread) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD:
                    doLoad();
                    break;
                case MSG_PAUSE_BOOK:
                    break;
                case MSG_RESUME_BOOK:
                    break;
                case MSG_ADD_TASK:
                    doAddDownloadTask((DownloadTask) msg.obj);
                    break;
                // Listeners are told of the delete whether or not the id was found.
                case MSG_DELETE_TASK_BY_BOOKID:
                    doDeleteTasksByBookId((String) msg.obj);
                    if (downloadManager != null) {
                        downloadManager.doBroadcastDeleted((String) msg.obj);
                    }
                    break;
                case MSG_SAVE:
                    // Under one lock hold, this case stores each downloading book, stops the
                    // workers and empties both maps.
                    lock.lock();

                    Set<String> bookids = mDownloadingQueue.keySet();
                    Iterator<String> itor = bookids.iterator();
                    String t;
                    while (itor.hasNext()) {
                        t = itor.next();
                        DownloadSession session = mDownloadingQueue.get(t);
                        if (session != null) {
                            XApp.getInstance().getDBHelper().insertDownloadBook(session.book);
                        }
                    }

                    // Runs while the lock is held, so no worker can take a new session before the
                    // maps are cleared.
                    doStopDownload();
                    mDownloadingQueue.clear();
                    mWaitingSessions.clear();
                    // With mWorkHandler null, later add, delete and stopWork calls send nothing.
                    mWorkHandler = null;

                    lock.unlock();

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // quitSafely, available from API 18, lets messages that are already
                            // due run before the looper stops; quit on older versions drops every
                            // pending message.
                            quitSafely();
                        } else {
                            quit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
