/*
 * Keeps one OrmLite SQLite helper per process. It creates the app's tables, migrates them across
 * schema versions, and hands out lazily cached DAOs, plus wrapper methods for favourite books,
 * read records, cached books, bookmarks, tales, tale history, jokes, download books and client
 * user data. Callers get the instance from getHelper and then use either a DAO getter or a
 * wrapper. Each wrapper fetches its DAO through the matching getter, catches SQL errors and only
 * prints them, so callers see null, false, an empty list or simply no change instead of an
 * exception. The cached DAO fields are shared state: they are reset by close or after a table is
 * dropped and recreated.
 */
package com.milevia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.client.ClientUserData;
import com.download.ChapterDownloadTask;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.bean.BBPFJoke;
import com.milevia.bean.BBTale;
import com.milevia.bean.BBTaleRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XWorksDBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Changing the file name opens a different database file, so existing rows are not carried
     * over.
     */
    private static final String DB_NAME = "xworksft.db";
    /**
     * Raising this number makes the framework call onUpgrade with the stored version, so each
     * schema change needs a matching case in onUpgrade's switch, placed before default.
     */
    private static final int DB_VERSION = 9;
    /**
     * Each DAO field stays null until its getter first succeeds, and close or a drop-and-recreate
     * sets some of them back to null. This one is the only DAO keyed by Long.
     */
    private Dao<BookMarkInfo, Long> markInfoStringDao;
    private Dao<XWorkFavBook, String> mFavReadingDao;
    private Dao<BBNovel, String> mCacheBooksDao;
    private Dao<XNovelReadRecord, String> mReadedDao;
    private Dao<BBTale, String> mFavTalesDao;
    private Dao<BBTaleRecord, String> mTalesHistoryDao;

    private Dao<BBPFJoke, String> mFavJokeDao;

    private Dao<BaseBook, String> mDownloadingBookDao;

    private Dao<ClientUserData, Integer> mLogDao;

    /**
     * Guards DAO creation and most writes. It is separate from the instance monitor that the
     * synchronized methods take, so those methods hold this first and mLock second.
     */
    private Object mLock = new Object();

    private static XWorksDBHelper mHelper;

    private XWorksDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized on the class so two threads cannot both build a helper. Only the context from
     * the first call is used; later calls return the same instance and ignore their argument.
     */
    public synchronized static XWorksDBHelper getHelper(Context context) {
        if (mHelper == null) {
            mHelper = new XWorksDBHelper(context);
        }

        return mHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // All creates share one try block, so a SQLException on one table skips every table after
        // it and is only printed. createTableIfNotExists makes a repeated run harmless.
        try {
            TableUtils.createTableIfNotExists(connectionSource, XWorkFavBook.class);
            TableUtils.createTableIfNotExists(connectionSource, BookMarkInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, XNovelReadRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, BBTale.class);
            TableUtils.createTableIfNotExists(connectionSource, BBTaleRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, BBPFJoke.class);
            TableUtils.createTableIfNotExists(connectionSource, BaseBook.class);
            TableUtils.createTableIfNotExists(connectionSource, BBNovel.class);
            TableUtils.createTableIfNotExists(connectionSource, ClientUserData.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Each case falls through so every later migration step is applied as well.
        switch (oldVersion) {
            case 1:
                try {
                    // The true flag tells TableUtils to ignore errors, so a missing table does not
                    // abort the version 1 step.
                    TableUtils.dropTable(connectionSource, ChapterDownloadTask.class, true);
                    updateTable2(database, connectionSource);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 2:
            case 3:
                try {
                    TableUtils.createTableIfNotExists(connectionSource, BaseBook.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 4:
                try {
                    updateTable4(database, connectionSource);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 5:
                try {
                    TableUtils.createTableIfNotExists(connectionSource, BBNovel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 6:
                try {
                    // If a column already exists, SQLite rejects the ALTER, and the empty catch
                    // lets the upgrade continue to case 7.
                    database.execSQL("ALTER TABLE wm_book_cache ADD newChapterCount INTEGER");
                    database.execSQL("ALTER TABLE wm_book_cache ADD lastCacheTime INTEGER");
                } catch (Exception e) {
                }
            case 7:
                try {
                    TableUtils.createTableIfNotExists(connectionSource, XWorkFavBook.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            case 8:
                try {
                    TableUtils.createTableIfNotExists(connectionSource, ClientUserData.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            default:
                break;
        }

    }

    /**
     * Deletes by the id of the given record. Unlike most writers here, it takes neither lock.
     */
    public void deleteReadBookRecord(XNovelReadRecord record) {
        Dao<XNovelReadRecord, String> dao = getReadedDao();
        try {
            dao.delete(record);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check runs outside mLock, and the method returns null if getDao throws. The other
     * DAO getters follow the same pattern.
     */
    public Dao<XNovelReadRecord, String> getReadedDao() {
        if (mReadedDao == null) {
            try {
                synchronized (mLock) {
                    mReadedDao = getDao(XNovelReadRecord.class);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mReadedDao;
    }

    public Dao<BBNovel, String> getCacheBookDao() {
        if (mCacheBooksDao == null) {
            try {
                synchronized (mLock) {
                    mCacheBooksDao = getDao(BBNovel.class);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mCacheBooksDao;
    }

    /**
     * Matches on the "id" column. The update is made with the caller's object, not with the row
     * that was read, so the stored row is replaced by the passed fields.
     */
    synchronized public void syncCacheBook(BBNovel book) {
        Dao<BBNovel, String> dao = getCacheBookDao();

        Map<String, Object> queryConditions = new HashMap<String, Object>();
        queryConditions.put("id", book.getId());

        try {
            List<BBNovel> books = dao.queryForFieldValues(queryConditions);
            if (books == null || books.isEmpty()) {
                dao.createIfNotExists(book);
            } else {
                BBNovel bookInDB = books.get(0);
                if (bookInDB != null) {
                    dao.update(book);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public BBNovel getCacheBook(String id) {
        Dao<BBNovel, String> dao = getCacheBookDao();
        try {
            BBNovel book = dao.queryForId(id);
            if (book != null) {
                return book;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up by primary key. Returns null when nothing is found or on error.
     */
    synchronized public XWorkFavBook getFavBookByBookId(String id) {
        Dao<XWorkFavBook, String> dao = getFavReadingDao();

        try {
            XWorkFavBook BBFavNovel = dao.queryForId(id);
            if (BBFavNovel != null) {
                return BBFavNovel;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same lookup as getFavBookByBookId, applied to the read-record table.
     */
    public synchronized XNovelReadRecord getReadRecord(String id) {
        Dao<XNovelReadRecord, String> dao = getReadedDao();

        try {
            XNovelReadRecord book = dao.queryForId(id);
            if (book != null) {
                return book;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Checks whether a row already exists by the mBookId column. It creates the row if none
     * matches and otherwise updates it using the passed book's id.
     */
    synchronized public void createOrUpdateFavReadBook(XWorkFavBook book) {
        Dao<XWorkFavBook, String> dao = getFavReadingDao();

        Map<String, Object> queryConditions = new HashMap<String, Object>();
        queryConditions.put("mBookId", book.getBookId());
        try {
            List<XWorkFavBook> books = dao.queryForFieldValues(queryConditions);
            if (books == null || books.isEmpty()) {
                dao.createIfNotExists(book);
            } else {
                XWorkFavBook bookInDB = books.get(0);
                if (bookInDB != null) {
                    dao.update(book);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses bookId as the primary key for the existence check. An existing row is updated;
     * otherwise createIfNotExists inserts it.
     */
    public void createOrUpdateReadRecord(XNovelReadRecord book) {
        Dao<XNovelReadRecord, String> dao = getReadedDao();

        try {
            if (dao.idExists(book.bookId)) {
                dao.update(book);
            } else {
                dao.createIfNotExists(book);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Dao<XWorkFavBook, String> getFavReadingDao() {
        if (mFavReadingDao == null) {
            try {
                synchronized (mLock) {
                    mFavReadingDao = getDao(XWorkFavBook.class);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mFavReadingDao;
    }

    public Dao<BookMarkInfo, Long> getBookmarkDao() {
        if (markInfoStringDao == null) {
            try {
                synchronized (mLock) {
                    markInfoStringDao = getDao(BookMarkInfo.class);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return markInfoStringDao;
    }

    /**
     * Always returns a fresh list, never null. If the query fails, the list is empty.
     */
    synchronized public List<XWorkFavBook> loadAllFavReadings() {
        Dao<XWorkFavBook, String> dao = getFavReadingDao();
        List<XWorkFavBook> items = new ArrayList<XWorkFavBook>();

        synchronized (mLock) {
            try {
                items.addAll(dao.queryForAll());
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return items;
        }
    }

    /**
     * Drops and recreates the favourites table, which empties it. The cached DAO is then cleared
     * so the next getFavReadingDao call fetches one for the recreated table.
     */
    synchronized public void clearFavList() {
        Dao<XWorkFavBook, String> dao = getFavReadingDao();
        synchronized (mLock) {
            try {
                TableUtils.dropTable(dao, true);
                // Uses the inherited connectionSource field, which is the same source that
                // getConnectionSource returns in clearReadRecords.
                TableUtils.createTableIfNotExists(connectionSource, XWorkFavBook.class);
                mFavReadingDao = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    synchronized public void syncFavBook(XWorkFavBook book) {
        Dao<XWorkFavBook, String> dao = getFavReadingDao();
        synchronized (mLock) {
            try {
                // createOrUpdate inserts the book, or updates the row with the same id, so
                // repeated calls with one book keep a single row.
                dao.createOrUpdate(book);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * No transaction wraps the loop: a SQLException stops at that book, and books written earlier
     * stay written.
     */
    synchronized public void insert(List<XWorkFavBook> books) {
        Dao<XWorkFavBook, String> dao = getFavReadingDao();
        synchronized (mLock) {
            try {
                for (XWorkFavBook book : books) {
                    dao.createOrUpdate(book);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the row matching the given entity's id through dao.delete.
     */
    public void deleteBookById(XWorkFavBook book) {
        Dao<XWorkFavBook, String> dao = getFavReadingDao();
        synchronized (mLock) {
            try {
                dao.delete(book);
            } catch (SQLException ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Removes every row but keeps the table and the cached DAO, unlike clearFavList, which drops
     * the table.
     */
    public void clear() {
        Dao<XWorkFavBook, String> dao = getFavReadingDao();
        synchronized (mLock) {
            try {
                dao.executeRaw("delete from " + dao.getTableName());
            } catch (SQLException ignored) {
                ignored.printStackTrace();
            }
        }
    }

    @Override
    public void close() {
        super.close();
        mFavReadingDao = null;
        mReadedDao = null;
        markInfoStringDao = null;
        mFavTalesDao = null;
        mTalesHistoryDao = null;
        mFavJokeDao = null;
    }

    public Dao<BBPFJoke, String> getFavJokeDao() {
        if (mFavJokeDao == null) {
            try {
                synchronized (mLock) {
                    mFavJokeDao = getDao(BBPFJoke.class);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mFavJokeDao;
    }

    public Dao<BBTale, String> getFavTaleDao() {
        if (mFavTalesDao == null) {
            try {
                synchronized (mLock) {
                    mFavTalesDao = getDao(BBTale.class);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mFavTalesDao;
    }

    /**
     * Returns false both when the id is absent and when the lookup throws.
     */
    public boolean hasFavTale(String taleId) {
        boolean exists = false;
        try {
            exists = getFavTaleDao().idExists(taleId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return exists;
    }

    public Dao<BBTaleRecord, String> getTaleHistoryDao() {
        if (mTalesHistoryDao == null) {
            try {
                synchronized (mLock) {
                    mTalesHistoryDao = getDao(BBTaleRecord.class);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mTalesHistoryDao;
    }

    /**
     * Upsert by primary key, so adding the same joke twice leaves one row.
     */
    public void addFavJoke(BBPFJoke joke) {
        Dao<BBPFJoke, String> dao = getFavJokeDao();
        synchronized (mLock) {
            try {
                dao.createOrUpdate(joke);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Upsert by primary key. Re-adding a record with the same id refreshes its row instead of
     * adding a new one.
     */
    public void addTaleHistory(BBTaleRecord record) {
        Dao<BBTaleRecord, String> dao = getTaleHistoryDao();
        synchronized (mLock) {
            try {
                dao.createOrUpdate(record);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void addFavTale(BBTale tale) {
        Dao<BBTale, String> dao = getFavTaleDao();
        synchronized (mLock) {
            try {
                dao.createOrUpdate(tale);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes by tale.id, so the passed object only needs its id field set.
     */
    public void deleteFavTale(BBTale tale) {
        Dao<BBTale, String> dao = getFavTaleDao();
        synchronized (mLock) {
            try {
                dao.deleteById(tale.id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes by record.id; the remaining fields of the record are not used.
     */
    public void deleteTaleHistory(BBTaleRecord record) {
        Dao<BBTaleRecord, String> dao = getTaleHistoryDao();
        synchronized (mLock) {
            try {
                dao.deleteById(record.id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes by joke.Id, which is the field name as the joke type declares it.
     */
    public void deleteFavJoke(BBPFJoke joke) {
        Dao<BBPFJoke, String> dao = getFavJokeDao();
        synchronized (mLock) {
            try {
                dao.deleteById(joke.Id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the favourites table in four steps: rename the old table, create a new one from the
     * current XWorkFavBook schema, copy the listed columns across, then drop the renamed copy.
     * Each listed column must exist in both the old and the new table, or execSQL throws to
     * onUpgrade and the renamed table stays behind.
     */
    private void updateTable2(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        String[] alterQuery = new String[]{
                "ALTER TABLE xw_favreads RENAME TO tb_favreads_Obsolete",
        };

        for (String s : alterQuery) {
            db.execSQL(s);
        }

        TableUtils.createTableIfNotExists(connectionSource, XWorkFavBook.class);
        db.execSQL("INSERT INTO xw_favreads " +
                "(mBookId,mLastReadChapterId,mLastReadChapterName," +
                "chapter_count,mNewChapterCnt, mBookName," +
                "mReadPercent,mAuthorName,mCoverUrl,mLastReadTime,mLastUpdateChapterId,uid,sort," +
                "needLoadDirectory,dirId,readOffset,brief,words,category,tagList) " +
                "SELECT mBookId,mLastReadChapterId,mLastReadChapterId," +
                "chapter_count,mNewChapterCnt, mBookName," +
                "mReadPercent,mAuthorName,mCoverUrl,mLastReadTime,mLastUpdateChapterId,uid,sort," +
                "needLoadDirectory,dirId,readOffset,brief,words,category,tagList " +
                "FROM tb_favreads_Obsolete");
        db.execSQL("DROP TABLE tb_favreads_Obsolete");

        // Bookmarks and read records are not copied. Dropping and recreating their tables discards
        // all their rows.
        TableUtils.dropTable(connectionSource, BookMarkInfo.class, true);
        TableUtils.createTableIfNotExists(connectionSource, BookMarkInfo.class);

        TableUtils.dropTable(connectionSource, XNovelReadRecord.class, true);
        TableUtils.createTableIfNotExists(connectionSource, XNovelReadRecord.class);
    }

    private void updateTable4(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        // In SQL LIKE, each _ matches exactly one character and % matches any run. So '4__%'
        // deletes ids that start with 4 and are at least three characters long: "4ab" and "41234"
        // go, while "4" and "42" stay.
        db.execSQL("delete from xw_favreads where mBookId like '4__%'");
        String[] alterQuery = new String[]{
                "ALTER TABLE xw_favreads RENAME TO tb_favreads_Obsolete",

        };

        for (String s : alterQuery) {
            db.execSQL(s);
        }

        TableUtils.createTableIfNotExists(connectionSource, XWorkFavBook.class);
        db.execSQL("INSERT INTO xw_favreads " +
                "(mBookId,mLastReadChapterId,mLastReadChapterName," +
                "chapter_count,mNewChapterCnt, mBookName," +
                "mReadPercent,mAuthorName,mCoverUrl,mLastReadTime,mLastUpdateChapterId,uid,sort," +
                "needLoadDirectory,dirId,readOffset,brief,words,category,tagList) " +
                "SELECT mBookId,mLastReadChapterId,mLastReadChapterName," +
                "chapter_count,mNewChapterCnt, mBookName," +
                "mReadPercent,mAuthorName,mCoverUrl,mLastReadTime,mLastUpdateChapterId,uid,sort," +
                "needLoadDirectory,dirId,readOffset,brief,words,category,tagList " +
                "FROM tb_favreads_Obsolete");
        db.execSQL("DROP TABLE tb_favreads_Obsolete");

        // The same rename, create, copy and drop steps are applied to the read-record table,
        // keeping only the columns listed in the INSERT.
        db.execSQL("ALTER TABLE xw_readed RENAME TO tb_readed_Obsolete");
        TableUtils.createTableIfNotExists(connectionSource, XNovelReadRecord.class);
        db.execSQL("INSERT INTO xw_readed " +
                "(bookId,name,cover,brief,dirId," +
                "chapter_count,offset,author,words,mLastReadChapterId,lastReadTime," +
                "firstLine,category,tagList) " +
                "SELECT bookId,name,cover,brief,dirId," +
                "chapter_count,offset,author,words,mLastReadChapterId,lastReadTime," +
                "firstLine,category,tagList " +
                "FROM tb_readed_Obsolete");
        db.execSQL("DROP TABLE tb_readed_Obsolete");
    }

    /**
     * Private, unlike the other getters. Download books are reached only through the wrapper
     * methods below.
     */
    private Dao<BaseBook, String> getDownloadBookDao() {
        if (mDownloadingBookDao == null) {
            try {
                synchronized (mLock) {
                    mDownloadingBookDao = getDao(BaseBook.class);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mDownloadingBookDao;
    }

    /**
     * Returns a new list that is empty on failure, and the query runs while holding mLock.
     */
    public List<BaseBook> loadAllDowloadBooks() {
        Dao<BaseBook, String> dao = getDownloadBookDao();
        List<BaseBook> items = new ArrayList<BaseBook>();

        synchronized (mLock) {
            try {
                items.addAll(dao.queryForAll());
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return items;
        }
    }

    /**
     * A null book is ignored without touching the database.
     */
    public void insertDownloadBook(BaseBook book) {
        if (book != null) {
            Dao<BaseBook, String> dao = getDownloadBookDao();
            synchronized (mLock) {
                try {
                    dao.createOrUpdate(book);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes by primary key. An id with no matching row just deletes nothing.
     */
    public void deleteDownloadBookById(String bookId) {
        Dao<BaseBook, String> dao = getDownloadBookDao();
        synchronized (mLock) {
            try {
                dao.deleteById(bookId);
            } catch (SQLException ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Drops and recreates both tables. Each one's DAO is cleared afterwards so the next getter
     * call fetches a fresh DAO. The two try blocks are separate, so a failure on the tale history
     * still lets the read-record table be cleared.
     */
    public void clearReadRecords() {
        synchronized (mLock) {
            try {
                TableUtils.dropTable(getTaleHistoryDao(), true);
                TableUtils.createTableIfNotExists(getConnectionSource(), BBTaleRecord.class);
                mTalesHistoryDao = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        synchronized (mLock) {
            try {
                TableUtils.dropTable(getReadedDao(), true);
                TableUtils.createTableIfNotExists(getConnectionSource(), XNovelReadRecord.class);
                mReadedDao = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keyed by Integer. Like the others, it returns null if creating the DAO fails.
     */
    public Dao<ClientUserData, Integer> getLogDao() {
        if (mLogDao == null) {
            try {
                synchronized (mLock) {
                    mLogDao = getDao(ClientUserData.class);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mLogDao;
    }
}
