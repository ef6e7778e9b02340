/*
 * Keeps the in-memory bookshelf list and the set of paid book ids, backed by the local database
 * helper and the signed-in app user. Static entry points delegate to one instance built by Init,
 * and they do nothing or return empty results until Init has run. Load reads the database once and
 * can start a ShelfSyncWorkThread, which later calls back into syncShelfData and
 * syncShelfBookCallBack to refresh books from their content fetchers. Sign-in and sign-out wipe
 * the database, the list and the paid set, then post event-bus messages. The network fetches in
 * the sync methods run outside the instance lock, and the lock is taken only while memory and the
 * database are updated.
 */
package com.api.content;

import android.text.TextUtils;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.exception.UIException;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.db.XWorksDBHelper;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class ShelfDataSyncService {
    /**
     * Null until Init runs. Every static method checks it first, so an early isPayedBook returns
     * false and an early getFavBooks returns a new empty list.
     */
    private static ShelfDataSyncService mInstance = null;

    /**
     * Null while signed out. doAddPayedBook records nothing in that state.
     */
    private App1_AppUser mCurrentAppUser = null;

    private ShelfDataSyncService() {
        init();
    }

    /**
     * Each call builds a fresh instance whose paid set comes from the current account user, and
     * the next Load reads the database again.
     */
    public static final synchronized void Init() {
        mInstance = new ShelfDataSyncService();
    }

    public static void Load(boolean loadRemote) {
        if (mInstance != null) {
            mInstance.load(loadRemote);
        }
    }

    /**
     * Mutated only under the instance lock. getFavBooks hands back this same live list, not a
     * copy.
     */
    private final List<XWorkFavBook> mFavBooks = new LinkedList<>();
    private final Set<String> mPayedBooks = new HashSet<>();
    /**
     * Makes load run at most once per instance, so a later Load call does nothing, even one with
     * loadRemote true.
     */
    private boolean isInited = false;

    private synchronized final void load(boolean loadRemote) {
        if (!isInited) {
            isInited = true;

            XWorksDBHelper dbHelper = XApp.getInstance().getDBHelper();
            List<XWorkFavBook> mLocalBooks = new ArrayList<XWorkFavBook>();
            mLocalBooks.addAll(dbHelper.loadAllFavReadings());
            mFavBooks.addAll(mLocalBooks);

            if (loadRemote) {
                // On the first load the field is still null. Any thread already present is stopped
                // before it is replaced, so two threads never auto-sync at once.
                if (syncWorkThread != null) {
                    syncWorkThread.stopWork();
                }

                syncWorkThread = null;
                syncWorkThread = new ShelfSyncWorkThread();
                syncWorkThread.startWork();
            }
        }
    }

    public final static boolean isPayedBook(String bookId) {
        return mInstance != null ? mInstance.mPayedBooks.contains(bookId) : false;
    }

    public final static void addPayedBook(String bookId) {
        if (mInstance != null) {
            mInstance.doAddPayedBook(bookId);
        }
    }

    public static final void addFavBooks(XWorkFavBook favBook) {
        if (mInstance != null) {
            mInstance.addFavBook(favBook);
        }
    }

    public final static List<String> getPayedBookIds() {
        // Copies the set into a new list, so the caller cannot change the paid set through it. The
        // order follows HashSet iteration and is not fixed.
        return mInstance != null ? new ArrayList<String>(mInstance.doGetPayedBookIds()) : new ArrayList<String>();
    }

    public final static void deleteBook(XWorkFavBook favBook) {
        if (mInstance != null) {
            mInstance.doDeleteBook(favBook);
        }

    }

    public final static void clear() {
        if (mInstance != null) {
            mInstance.doClear();
        }
    }

    public final static List<XWorkFavBook> getFavBooks() {
        return mInstance != null ? mInstance.getCacheFavBooks() : new ArrayList<XWorkFavBook>();
    }

    public final static void onLoginSuccess(App1_AppUser appUser) {
        if (mInstance != null) {
            mInstance.doSignInSuccess(appUser);
        }
    }

    public final static void onSignOutSuccess() {
        if (mInstance != null) {
            mInstance.doSignOutSuccess();
        }
    }

    public static final void Destroy() {
        if (mInstance != null) {
            mInstance.destroy();
        }
    }

    /**
     * Applies only while a user is signed in. It adds the id to the local set and to the user's
     * own list, then pushes the user record; the update result is not acted on.
     */
    private synchronized void doAddPayedBook(String bookId) {
        if (mCurrentAppUser != null) {
            mPayedBooks.add(bookId);
            mCurrentAppUser.payedBookIds.add(bookId);
            mCurrentAppUser.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {
                }
            });
        }

    }

    /**
     * Empties only the database; the in-memory list and the paid set keep their contents.
     */
    private synchronized void doClear() {
        XApp.getInstance().getDBHelper().clear();
    }

    private synchronized Set<String> doGetPayedBookIds() {
        return mPayedBooks;
    }

    /**
     * Wipes local shelf data even when the same user signs in again. The paid set is left empty
     * here until doUpdatePayedBooks or doAddPayedBook fills it.
     */
    private synchronized void doSignInSuccess(App1_AppUser appUser) {

        if (mCurrentAppUser != null && (!mCurrentAppUser.getUid().equals(appUser.getUid()))) {
            mCurrentAppUser = null;
        }

        XApp.getInstance().getDBHelper().clear();
        mFavBooks.clear();
        mPayedBooks.clear();

        mCurrentAppUser = appUser;

        HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));

        HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));

    }

    /**
     * Mirrors sign-in: it drops the user and wipes the database, the list and the paid set, but
     * posts only the shelf-sync message.
     */
    private synchronized void doSignOutSuccess() {
        if (mCurrentAppUser != null) {
            mCurrentAppUser = null;
        }

        XApp.getInstance().getDBHelper().clear();
        mFavBooks.clear();
        mPayedBooks.clear();
        HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_FT_UI_SHELF_SYNC_SUCCESS));
    }

    /**
     * Runs from the constructor. With no signed-in account the paid set starts empty.
     */
    private synchronized void init() {

        mCurrentAppUser = AccountSyncService.getAppUser();
        if (mCurrentAppUser != null) {
            mPayedBooks.addAll(mCurrentAppUser.payedBookIds);
        }
    }

    /**
     * Created by load or by syncBook, and stopped by destroy. Its accesses are not synchronized.
     */
    ShelfSyncWorkThread syncWorkThread;

    /**
     * Only stops the worker. The instance, its list and its paid set stay in place, so the static
     * getters keep working afterward.
     */
    private void destroy() {
        if (syncWorkThread != null) {
            syncWorkThread.stopWork();
        }

        syncWorkThread = null;

    }

    private List<XWorkFavBook> getCacheFavBooks() {
        return mFavBooks;
    }

    /**
     * Removing before adding moves an existing equal book to the end, so the list ends up in order
     * of last touch. The book is stamped with the current time, saved, and two shelf messages are
     * posted.
     */
    private synchronized void addFavBook(XWorkFavBook favBook) {

        if (favBook != null) {
            mFavBooks.remove(favBook);
            favBook.setLastReadTime(System.currentTimeMillis());
            mFavBooks.add(favBook);
            XApp.getInstance().getDBHelper().createOrUpdateFavReadBook(favBook);
            XMessage msg = XMessage.obtain(MessageManager.MSG_FT_UI_SHELF_SYNC_SUCCESS);
            HermesEventBus.getDefault().post(msg);
            XMessage msg1 = XMessage.obtain(MessageManager.MSG_FT_X_UI_SHELF_SYNC_SUCCESS);
            HermesEventBus.getDefault().post(msg1);
        }
    }

    /**
     * A null book is ignored; otherwise the book is removed from both memory and the database
     * before the two shelf messages are posted.
     */
    private synchronized void doDeleteBook(XWorkFavBook book) {
        if (book != null) {
            mFavBooks.remove(book);
            XApp.getInstance().getDBHelper().deleteBookById(book);
            XMessage msg = XMessage.obtain(MessageManager.MSG_FT_UI_SHELF_SYNC_SUCCESS);
            HermesEventBus.getDefault().post(msg);
            XMessage msg1 = XMessage.obtain(MessageManager.MSG_FT_X_UI_SHELF_SYNC_SUCCESS);
            HermesEventBus.getDefault().post(msg1);
        }
    }

    /**
     * Replaces the whole set. It is cleared first, so a null argument leaves it empty and then
     * throws from addAll.
     */
    public synchronized void updatePayedBooks(Set<String> bookIds) {
        mPayedBooks.clear();
        mPayedBooks.addAll(bookIds);

    }

    public static void doUpdatePayedBooks(Set<String> bookIds) {
        if (mInstance != null) {
            mInstance.updatePayedBooks(bookIds);
        }
    }

    //=====sync
    public static void syncShelfData() {
        if (mInstance != null) {
            mInstance.doSyncShelfData();
        }
    }

    public static void syncShelfBookCallBack(String bookId, String src) {
        if (mInstance != null) {
            mInstance.doSyncShelfBook(bookId, src);
        }
    }

    public static void doSyncBook(String bookId, String src) {
        if (mInstance != null) {
            mInstance.syncBook(bookId, src);
        }
    }

    /**
     * Starts a worker lazily if none exists, then queues the book. ShelfSyncWorkThread runs it
     * about two minutes later, and only while that thread is started and alive.
     */
    private void syncBook(String bookId, String src) {
        if (syncWorkThread == null) {
            if (syncWorkThread != null) {
                syncWorkThread.stopWork();
            }

            syncWorkThread = null;
            syncWorkThread = new ShelfSyncWorkThread();
            syncWorkThread.startWork();
        }


        if (syncWorkThread != null) {
            syncWorkThread.doSyncShelfBook(bookId, src);
        }
    }

    /**
     * 同步收藏数据
     */
    public void doSyncShelfData() {
        // Reads from the database rather than from memory, because memory may change during the
        // slow per-book fetches below.
        List<XWorkFavBook> localBooks = XApp.getInstance().getDBHelper().loadAllFavReadings();
        List<XWorkFavBook> list = new LinkedList<>();
        for (XWorkFavBook mLocalBook : localBooks) {
            BaseBook book = new BaseBook();
            book.setBookId(mLocalBook.getBookId());
            BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(book);
            BBNovel remoteBook = null;
            try {
                // A fetch failure leaves remoteBook null, and the book then keeps its local record
                // unchanged.
                remoteBook = fetcher.getBook(mLocalBook.getBookId(), mLocalBook.dirId);
            } catch (UIException e) {
                e.printStackTrace();
            }
            // Books that are finished or could not be fetched keep their local record. Any other
            // book is rebuilt from the remote data, and the reading progress is carried over from
            // the local record.
            if (remoteBook == null || remoteBook.isFinished) {
                list.add(mLocalBook);
            } else {
                BBNovel cacheovel = XApp.getInstance().getDBHelper().getCacheBook(mLocalBook.getBookId());

                if (cacheovel != null) {
                    remoteBook.syncBookUpdateState(cacheovel);
                }

                // isUpdate is decided after the cached copy's state is merged in, so the chapter
                // cache is cleared only when that merge finds the book changed.
                if (remoteBook.isUpdate()) {
                    fetcher.clearCacheDir(book);
                }
                XApp.getInstance().getDBHelper().syncCacheBook(remoteBook);


                XWorkFavBook favBook = XWorkFavBook.createFromFullBook(remoteBook);
                favBook.setLastReadChapterId(mLocalBook.getLastReadChapterId());
                favBook.setLastReadChapterName(mLocalBook.getLastReadChapterName());
                favBook.setLastReadTime(mLocalBook.getLastReadTime());
                favBook.setReadOffset(mLocalBook.getReadOffset());
                favBook.setReadPercent(mLocalBook.getReadPercent());
                favBook.setNewChapterCount(remoteBook.newChapterCount);
                list.add(favBook);
            }

        }

        // Under the instance lock, merges the synced books into the current memory list, keeping
        // adds, deletes and progress made meanwhile, then replaces the database and memory lists.
        synchronized (this) {
            List<XWorkFavBook> merged = new LinkedList<>();
            // Example: the database held A and B; during the fetch the user deleted B and added C,
            // so mFavBooks is A, C. The merged list is then synced A with C's current progress
            // untouched, and B is dropped.
            for (XWorkFavBook current : mFavBooks) {
                // Books match by XWorkFavBook equality, as in doSyncShelfBook's replacement.
                int at = list.indexOf(current);
                if (at >= 0) {
                    XWorkFavBook synced = list.get(at);
                    synced.setLastReadChapterId(current.getLastReadChapterId());
                    synced.setLastReadChapterName(current.getLastReadChapterName());
                    synced.setLastReadTime(current.getLastReadTime());
                    synced.setReadOffset(current.getReadOffset());
                    synced.setReadPercent(current.getReadPercent());
                    merged.add(synced);
                } else {
                    merged.add(current);
                }
            }
            // The fav table is cleared and refilled from the merged list, keeping the order of
            // mFavBooks.
            XApp.getInstance().getDBHelper().clearFavList();
            XApp.getInstance().getDBHelper().insert(merged);
            mFavBooks.clear();
            mFavBooks.addAll(merged);
        }
    }

    /**
     * Reached on the worker thread through syncShelfBookCallBack. A null or empty bookId does
     * nothing, as does a failed fetch.
     */
    private void doSyncShelfBook(String bookId, String src) {
        if (!TextUtils.isEmpty(bookId)) {
            BaseBook book = new BaseBook();
            book.setBookId(bookId);
            BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(book);
            BBNovel remoteBook = null;
            XWorkFavBook favBook = null;

            try {
                // Read before the fetch. If no saved entry exists, the rebuilt book carries no
                // reading progress and no new-chapter count.
                favBook = XApp.getInstance().getDBHelper().getFavBookByBookId(bookId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                remoteBook = fetcher.getBook(bookId, src);
            } catch (UIException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
            if (remoteBook != null) {
                BBNovel cacheovel = XApp.getInstance().getDBHelper().getCacheBook(bookId);
                if (cacheovel != null) {
                    remoteBook.syncBookUpdateState(cacheovel);
                }
                if (remoteBook.isUpdate()) {
                    fetcher.clearCacheDir(book);
                }
                XApp.getInstance().getDBHelper().syncCacheBook(remoteBook);
                XWorkFavBook tmpBook = XWorkFavBook.createFromFullBook(remoteBook);
                if (favBook != null) {
                    tmpBook.setLastReadChapterId(favBook.getLastReadChapterId());
                    tmpBook.setLastReadChapterName(favBook.getLastReadChapterName());
                    tmpBook.setLastReadTime(favBook.getLastReadTime());
                    tmpBook.setReadOffset(favBook.getReadOffset());
                    tmpBook.setReadPercent(favBook.getReadPercent());
                    tmpBook.setNewChapterCount(remoteBook.newChapterCount);
                }

                try {
                    synchronized (this) {
                        // Replaces an equal book and moves it to the end of the list, as
                        // addFavBook does. Memory and the database are updated under the same
                        // lock.
                        mFavBooks.remove(tmpBook);
                        mFavBooks.add(tmpBook);
                        XApp.getInstance().getDBHelper().syncFavBook(tmpBook);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Unlike addFavBook, only the non-X shelf message is posted here.
                XMessage msg = XMessage.obtain(MessageManager.MSG_FT_UI_SHELF_SYNC_SUCCESS);
                HermesEventBus.getDefault().post(msg);
            }
        }
    }
}
