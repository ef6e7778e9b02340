/*
 * Runs the novel reader end to end against the site server from Host.sites. The tests cover
 * opening from the directory, the shelf, a bookmark and the reading record; turning pages by tap
 * and volume keys in each flip mode; crossing chapter edges; adding and removing bookmarks; the
 * wake lock; and leaving with the record saved. startReaderProcess runs before each test and saves
 * the settings it touches, starts account and shelf sync and clears the two test books. endReaders
 * runs after each test, destroys every reader still alive, puts the settings back and clears the
 * books again, because settings and database outlive each test's app. Pages are checked by drawing
 * BookView into a fresh canvas and reading the text Robolectric's ShadowCanvas records.
 */
package com.milevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.content.ParserModel;
import com.api.content.ShelfDataSyncService;
import com.google.gson.Gson;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.base.model.setting.FlipType;
import com.milevia.base.view.BookView;
import com.milevia.firebase.AccountSyncService;
import com.milevia.xw.ui.util.AppSettings;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader (XWNovelReadActivity) run on the site stand-in: opening a book from each entry,
 * page turns, chapter edges, bookmarks and leaving. Pages are one row tall (line spacing 200 on
 * the 320x470 screen), so each paragraph of the corpus is a page of its own.
 */
public class ReaderJobsTest extends AppTestBase {
    /**
     * The only two books forgetBooks clears, so tests stick to these ids.
     */
    static final String FINISHED = "4__/info/101.html"; // 山城旧事, 3 chapters
    static final String UNFINISHED = "4__/info/102.html"; // 雨巷书店, 2 chapters
    /**
     * The settings blob and script mode as found before the test, restored by endReaders; static
     * so the static helpers can share them with subclasses' readers.
     */
    private static String savedSetting;
    private static boolean savedTrans;
    /**
     * Every reader this test opened, for endReaders to destroy; an instance field, so each test
     * starts with an empty list.
     */
    protected final List<ActivityController<XWNovelReadActivity>> readers = new ArrayList<>();

    @Before
    public void readerStart() {
        startReaderProcess();
    }

    @After
    public void readerEnd() {
        endReaders(readers);
    }

    /** What the app's start does before the reader runs (SplashActivity / XReadDumpService); one row a page. */
    static void startReaderProcess() {
        // Saved before anything in the test changes them.
        savedSetting = AppSettings.getInstance().readStr("ft_app_setting_info_v1x");
        savedTrans = AppSettings.getInstance().isTransLanMode();
        try {
            // The download service, a process of its own on a device, shares this JVM's database
            // helper here; opening the connection outside the helper's locks first keeps its
            // first query from crossing the shelf load's (helper, then mLock) order.
            marks(FINISHED);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        // Account sync, then shelf sync and its load, so the shelf list is filled before
        // forgetBooks searches it for shelved entries.
        AccountSyncService.Init(false);
        ShelfDataSyncService.Init();
        ShelfDataSyncService.Load(false);
        forgetBooks();
        // Line spacing 200 with no flip animation gives the one-row pages that offsets and
        // paragraph checks rely on.
        XApp.getInstance().getAppSetting().setLineSpace(200);
        XApp.getInstance().getAppSetting().setReadFlipType(FlipType.none);
    }

    /** The settings store outlives the test's app in this JVM: put back what the test changed. */
    static void endReaders(List<ActivityController<XWNovelReadActivity>> readers) {
        for (ActivityController<XWNovelReadActivity> c : readers) {
            // Skips readers that were already destroyed.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        AppSettings.getInstance().saveStr("ft_app_setting_info_v1x", savedSetting);
        AppSettings.getInstance().saveTransLanMode(savedTrans);
        // Values a test may change without saving them back: auto-read speed 60 and animation 0,
        // day mode, ads on again, and the site server's parser model, which undoes the offline
        // model of the fetch-failure test.
        AppSettings.getInstance().saveAutoReadSpeed(60);
        AppSettings.getInstance().saveAutoReadAnimationType(0);
        XApp.getInstance().setNightMode(false);
        AccountSyncService.getAppUser().removeADFlag = false;
        XApp.getInstance().setParserModel(Host.sites.parserModel());
        forgetBooks();
    }

    /** The app's database outlives the test's app in this JVM: no shelf entry, record or bookmark of the two books. */
    static void forgetBooks() {
        try {
            for (String id : new String[]{FINISHED, UNFINISHED}) {
                // The shelf entry is deleted through the sync service, and the read record only
                // when present; bookmarks go by the list queried for the id.
                XWorkFavBook fav = shelved(id);
                if (fav != null) {
                    ShelfDataSyncService.deleteBook(fav);
                }
                XNovelReadRecord record = XApp.getInstance().getDBHelper().getReadRecord(id);
                if (record != null) {
                    XApp.getInstance().getDBHelper().deleteReadBookRecord(record);
                }
                XApp.getInstance().getDBHelper().getBookmarkDao().delete(marks(id));
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static XWorkFavBook shelved(String id) {
        // A linear search of the in-memory shelf list; returns null when the book isn't shelved.
        for (XWorkFavBook b : ShelfDataSyncService.getFavBooks()) {
            if (id.equals(b.getBookId())) {
                return b;
            }
        }
        return null;
    }

    static List<BookMarkInfo> marks(String id) throws java.sql.SQLException {
        // Every bookmark whose bookId column equals id, through the ORMLite DAO.
        return XApp.getInstance().getDBHelper().getBookmarkDao().queryForEq("bookId", id);
    }

    static BBNovel novel(String id) throws Exception {
        // Reads the novel table file relative to the working directory and maps the row with the
        // matching id to a BBNovel with Gson; an unknown id throws.
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/bmob/BBNovel.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < rows.length(); i++) {
            if (id.equals(rows.getJSONObject(i).getString("id"))) {
                return new Gson().fromJson(rows.getJSONObject(i).toString(), BBNovel.class);
            }
        }
        throw new IllegalArgumentException(id);
    }

    static Chapter chapter(int n) {
        // A chapter given only by number: id "n" and name 第n章.
        Chapter c = new Chapter();
        c.setId("" + n);
        c.setName("第" + n + "章");
        return c;
    }

    static XWNovelReadActivity open(List<ActivityController<XWNovelReadActivity>> readers, Intent intent) {
        // setup runs create, start and resume; the controller joins the list before any waiting,
        // so cleanup reaches it even if the open fails.
        ActivityController<XWNovelReadActivity> c = Robolectric.buildActivity(XWNovelReadActivity.class, intent).setup();
        readers.add(c);
        return c.get();
    }

    XWNovelReadActivity open(Intent intent) {
        XWNovelReadActivity a = open(readers, intent);
        // The instance form adds the wait; the fetch-failure test uses the static form because its
        // chapter doesn't open at first.
        awaitPage(a);
        return a;
    }

    static BookView view(XWNovelReadActivity a) {
        // The book view is the first child of the f_container layout.
        return (BookView) ((ViewGroup) a.findViewById(R.id.f_container)).getChildAt(0);
    }

    /** Until the reader reports the chapter shown (doAfterOpenBookContentOk) and the loading is gone. */
    static void awaitPage(XWNovelReadActivity a) {
        // Waits up to 120 seconds for three things together: the open flag set, the loading gone
        // and no chapter flip still in progress. On timeout the latest dialog's texts go into the
        // failure message.
        if (!Host.idleUntil(() -> openOk(a) && !a.isShowingLoading() && !XWNovelReadActivity.isIsFlipChapter(), 120000)) {
            Dialog d = ShadowDialog.getLatestDialog();
            throw new AssertionError("chapter not shown; dialog: " + (d == null ? null : Host.texts(d.getWindow().getDecorView())));
        }
    }

    static boolean openOk(XWNovelReadActivity a) {
        // isOpenChapterOk is a private field of the activity, read by reflection.
        return flag(a, "isOpenChapterOk");
    }

    /** A private state flag, read only to wait for the app's own threads. */
    static boolean flag(Object o, String name) {
        try {
            // getDeclaredField looks only at o's own class, not its superclasses, so the field
            // must be declared there.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts the page's body view draws: its rows, then the header, then the footer. */
    static List<String> drawn(BookView v) {
        List<String> out = new ArrayList<>();
        for (ShadowCanvas.TextHistoryEvent e : drawnEvents(v, false)) {
            out.add(e.text);
        }
        return out;
    }

    /** What the page (or, titlePage, the chapter's title page) draws, read from a canvas of our own. */
    static List<ShadowCanvas.TextHistoryEvent> drawnEvents(BookView v, boolean titlePage) {
        // A fresh canvas the size of the view, so its text history holds only this one draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        if (titlePage) {
            // The title page has its own draw method; bookBodyView.draw covers an ordinary page.
            v.drawChapterStartTip(canvas);
        } else {
            v.bookBodyView.draw(canvas);
        }
        ShadowCanvas sc = shadowOf(canvas);
        List<ShadowCanvas.TextHistoryEvent> out = new ArrayList<>();
        for (int i = 0; i < sc.getTextHistoryCount(); i++) {
            out.add(sc.getDrawnTextEvent(i));
        }
        return out;
    }

    static void tap(View v, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // fx and fy are fractions of the view's size; for example .85 on a view 320 wide taps at x
        // 272.
        float x = v.getWidth() * fx;
        float y = v.getHeight() * fy;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 40 ms after the DOWN at the same point, a tap; idling the main looper then
        // runs what the tap posted.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void key(XWNovelReadActivity a, int code) {
        // A full press is a down and an up, then the looper is idled so the handler's effects are
        // visible.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the clock (Scroller-driven animations read it) until done, the app's threads running too. */
    static void runClockUntil(java.util.function.BooleanSupplier done) {
        assertTrue(Host.idleUntil(() -> {
            // Each poll moves the main looper's clock 100 ms so clock-driven animations advance,
            // within a 60-second limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        }, 60000));
    }

    /** Lets a page turn's animation run to its end. */
    static void settle(BookView v) {
        runClockUntil(() -> !v.isFlipPageAnimation);
    }

    static String toast() {
        // The latest toast's view is taken as a TextView; returns null when no toast has been
        // shown.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    static boolean cached(String bookId, String chapterId) {
        // Only bookId is set on the BaseBook, the part the cache lookup is given.
        return BookContentFetcherCollection.hasCached(new BaseBook().setBookId(bookId), chapterId);
    }

    static void dropCache(String bookId, String chapterId) {
        // Deletes the cached chapter file so the next open must fetch it; the result is ignored,
        // so a missing file is no error.
        new File(BookContentFetcherCollection.getChapterLocalCachePath(new BaseBook().setBookId(bookId), chapterId)).delete();
    }

    static String paragraph(String bookId, int chapter, int n) {
        for (stubserver.SiteServer.Book b : Host.sites.books) {
            if (b.fullId().equals(bookId)) {
                // chapter and n are 1-based, and paragraphs are the lines of the chapter text.
                return b.chapters.get(chapter - 1).text.split("\n")[n - 1];
            }
        }
        throw new IllegalArgumentException(bookId);
    }

    @Test
    public void openBook_fromDirectoryShelfBookmarkAndRecord_fetchesCachesAndDrawsTheChapter() throws Exception {
        BBNovel book = novel(FINISHED);
        // The cache is dropped first, so the cached() check proves a fetch happened.
        dropCache(FINISHED, "2");
        XWNovelReadActivity a = open(XWNovelReadActivity.InstanceForDirectory(app, book, chapter(2)));
        assertTrue("fetched into the cache", cached(FINISHED, "2"));
        BookView v = view(a);
        assertEquals(0, v.getOffset());
        List<String> page = drawn(v);
        // Rows start with two full-width spaces of indent; at offset 0 the first row is paragraph
        // 1.
        assertEquals("　　" + paragraph(FINISHED, 2, 1), page.get(0));
        assertTrue(page.toString(), page.contains("山城旧事"));
        assertTrue(page.toString(), page.contains("第2章"));
        // The footer is the progress as 0.00%, two spaces, then a clock time HH:mm.
        assertTrue(page.toString(), page.get(page.size() - 1).matches("0\\.00%  \\d\\d:\\d\\d"));

        // the shelf entry opens where the user left the book
        XWorkFavBook fav = XWorkFavBook.createFromFullBook(book);
        fav.setLastReadChapterId("3").setLastReadChapterName("第3章");
        // Offset 10 in chapter 3: the first row starts 10 characters into the indented paragraph,
        // hence substring(10).
        fav.setReadOffset(10);
        ShelfDataSyncService.addFavBooks(fav);
        a = open(XWNovelReadActivity.InstanceForShelf(app, shelved(FINISHED)));
        v = view(a);
        assertEquals(10, v.getOffset());
        page = drawn(v);
        assertEquals(("　　" + paragraph(FINISHED, 3, 1)).substring(10), page.get(0));
        assertTrue(page.toString(), page.contains("第3章"));

        // a bookmark opens at its chapter and offset
        BookMarkInfo mark = new BookMarkInfo();
        mark.setBookId(FINISHED);
        mark.setChapterId("1");
        mark.setChapterName("第1章");
        mark.setOffset(20);
        a = open(XWNovelReadActivity.InstanceForBookmark(app, book, mark));
        // The reader switches to the bookmark's chapter, not the one saved on the shelf.
        assertEquals("1", a.getBookInfo().chapterId);
        assertEquals(20, view(a).getOffset());

        // the reading record (written by the reader itself) opens at the last read page
        XNovelReadRecord record = XApp.getInstance().getDBHelper().getReadRecord(FINISHED);
        // The record exists because the readers opened above wrote it, and the last of them was on
        // chapter 1.
        assertEquals("1", record.getLastReadChapterId());
        // Offset 30 differs from the bookmark's 20, so the open proves it read the record.
        record.offset = 30;
        XApp.getInstance().getDBHelper().createOrUpdateReadRecord(record);
        a = open(XWNovelReadActivity.InstanceForReadedRecord(app, book));
        assertEquals("1", a.getBookInfo().chapterId);
        assertEquals("第1章", a.getBookInfo().chapterName);
        assertEquals(30, view(a).getOffset());
    }

    @Test
    public void openBook_fetchFailure_showsTheOpenErrorDialog_andRetryOpensTheChapter() throws Exception {
        dropCache(UNFINISHED, "1");
        ParserModel offline = Host.sites.parserModel();
        // Type 4's parser points at a closed local port, so the fetch fails; the static open skips
        // awaitPage, which would time out.
        offline.getParserByType(4).baseUrl = "http://127.0.0.1:1";
        XApp.getInstance().setParserModel(offline);
        XWNovelReadActivity a = open(readers, XWNovelReadActivity.InstanceForDirectory(app, novel(UNFINISHED), chapter(1)));
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null, 10000));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_server_error), ((TextView) error.findViewById(R.id.txt_tip)).getText().toString());
        assertFalse(cached(UNFINISHED, "1"));

        XApp.getInstance().setParserModel(Host.sites.parserModel()); // the network is back
        // OK retries the open, which now fetches and caches the chapter.
        error.findViewById(R.id.btn_ok).performClick();
        awaitPage(a);
        assertFalse(error.isShowing());
        assertTrue(cached(UNFINISHED, "1"));
        assertEquals("　　" + paragraph(UNFINISHED, 1, 1), drawn(view(a)).get(0));
    }

    /** A tap on the page's forward (or back) side, as the flip mode splits the screen. */
    static void turn(XWNovelReadActivity a, boolean forward) {
        boolean vertical = XApp.getInstance().getAppSetting().getReadFlipType() == FlipType.vertical;
        // In vertical mode x is .15 and y picks the side, .85 forward and .15 back; otherwise y is
        // .85 and x picks it, .85 forward and .15 back.
        tap(view(a), vertical || !forward ? .15f : .85f, vertical && !forward ? .15f : .85f);
        if (!openOk(a)) {
            awaitPage(a); // the turn crossed into another chapter
        }
    }

    @Test
    public void pageTurns_inEachFlipMode_andByVolumeKeys() throws Exception {
        XWNovelReadActivity a = open(XWNovelReadActivity.InstanceForDirectory(app, novel(FINISHED), chapter(1)));
        BookView v = view(a);
        // A chapter opened from the directory starts on its title page, and the first forward turn
        // reaches offset 0.
        assertTrue("the chapter opens on its title page", v.isShowChapterStartTip());
        turn(a, true);
        assertFalse(v.isShowChapterStartTip());
        assertEquals(0, v.getOffset());
        // Where the first page ends the second begins; every mode must land there.
        int second = v.bookBodyView.getEndPosition();
        // none comes last, so the volume-key turns below have no animation to wait for.
        for (FlipType mode : new FlipType[]{FlipType.slide, FlipType.overLap, FlipType.curl, FlipType.vertical, FlipType.none}) {
            XApp.getInstance().getAppSetting().setReadFlipType(mode);
            // Repaint after changing the flip type.
            a.repaintForcely();
            turn(a, true);
            assertEquals(mode + " forward", second, v.getOffset());
            assertEquals("　　" + paragraph(FINISHED, 1, 2), drawn(v).get(0));
            if (mode != FlipType.none) {
                // Animated modes report the animation running right after the tap; settle runs the
                // clock until it ends before the next turn.
                assertTrue(mode + " animates", v.isFlipPageAnimation);
                settle(v);
            }
            turn(a, false);
            assertEquals(mode + " back", 0, v.getOffset());
            if (mode != FlipType.none) {
                settle(v);
            }
        }
        // Once the setting is on, volume down turns forward and volume up turns back.
        XApp.getInstance().getAppSetting().setFilp_volume(true);
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(second, v.getOffset());
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, v.getOffset());
    }

    @Test
    public void chapterEdges_nextAndPreviousChapter_firstChapterToast_endOfBook() throws Exception {
        XWNovelReadActivity a = open(XWNovelReadActivity.InstanceForDirectory(app, novel(FINISHED), chapter(1)));
        BookView v = view(a);
        // At most 10 turns, stopping as soon as the chapter id leaves 1; a reader that never
        // crosses fails the assertion below.
        for (int i = 0; i < 10 && a.getBookInfo().chapterId.equals("1"); i++) {
            turn(a, true);
        }
        assertEquals("2", a.getBookInfo().chapterId);
        assertTrue(v.isShowChapterStartTip());
        assertTrue(drawn(v).contains("第2章"));

        turn(a, false); // back from chapter 2's title page: chapter 1's last page
        assertEquals("1", a.getBookInfo().chapterId);
        assertFalse(v.isShowChapterStartTip());
        // Being on the last page means the second value of the read progress equals the body's end
        // position.
        assertEquals(v.getReadProgress().second.intValue(), v.bookBodyView.getEndPosition());
        // Back to chapter 1's title page; one more back turn then hits the first-chapter toast.
        for (int i = 0; i < 10 && !v.isShowChapterStartTip(); i++) {
            turn(a, false);
        }
        turn(a, false);
        assertEquals("已经是第一章了", toast());
        assertEquals("1", a.getBookInfo().chapterId);

        // past the last chapter of a finished book, for a user without ads: the recommendations
        AccountSyncService.getAppUser().removeADFlag = true;
        XWNovelReadActivity last = open(XWNovelReadActivity.InstanceForDirectory(app, novel(FINISHED), chapter(3)));
        for (int i = 0; i < 10 && !last.isFinishing(); i++) {
            turn(last, true);
        }
        assertTrue(last.isFinishing());
        assertEquals(X_WMReadRecommendActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());

        // past the last chapter of an unfinished book: the wait-for-the-author dialog
        XWNovelReadActivity unfinished = open(XWNovelReadActivity.InstanceForDirectory(app, novel(UNFINISHED), chapter(2)));
        // Turns until the latest dialog holds the author tip, bounded at 10.
        for (int i = 0; i < 10 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.txt_tip_author) == null); i++) {
            turn(unfinished, true);
        }
        Dialog author = ShadowDialog.getLatestDialog();
        assertTrue(author.isShowing());
        author.findViewById(R.id.txt_tip_read_other).performClick();
        assertEquals(X_WMReadRecommendActivity.class.getName(), shadowOf(unfinished).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookmarks_addFromTheMenu_toastAndIcon_tapOnTheIconRemovesIt() throws Exception {
        XWNovelReadActivity a = open(XWNovelReadActivity.InstanceForDirectory(app, novel(FINISHED), chapter(1)));
        BookView v = view(a);
        // From the title page the first turn reaches offset 0 and the second a later page, so the
        // offset must be positive.
        turn(a, true);
        turn(a, true);
        int offset = v.getOffset();
        assertTrue(offset > 0);
        // A tap in the middle opens the menu instead of turning.
        tap(v, .5f, .5f);
        assertTrue("menu", a.isOpenMenu());
        a.findViewById(R.id.txt_add_bookmark).performClick();
        assertTrue(Host.idleUntil(() -> "书签添加成功".equals(toast()), 10000));
        List<BookMarkInfo> marks = marks(FINISHED);
        assertEquals(1, marks.size());
        assertEquals("1", marks.get(0).getChapterId());
        // The mark stores the chapter and offset of the page on screen.
        assertEquals(offset, marks.get(0).getOffset());
        runClockUntil(() -> !flag(v, "isBookMarkAnimation") && !a.isOpenMenu()); // the icon slides in, the menu out

        turn(a, false);
        turn(a, true); // the marked page is drawn again, with its icon
        assertEquals(offset, v.getOffset());
        // The icon sits left of the shadow drawn at the right edge: the drawable's width plus 3,
        // then 5 pixels further in, at y 10 near the top.
        int shadow = android.graphics.BitmapFactory.decodeResource(app.getResources(), R.drawable.ft_read_bg_right).getWidth() + 3;
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() - shadow - 5;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, 10, 0));
        runClockUntil(() -> "书签移除成功".equals(toast()) && !flag(v, "isBookMarkAnimation")); // the icon slides out
        // Removal reaches the database.
        assertTrue(marks(FINISHED).isEmpty());
        assertEquals("a tap on the icon is no page turn", offset, v.getOffset());
    }

    @Test
    public void background_releasesTheWakeLock_andReturningTakesItAgain() throws Exception {
        open(XWNovelReadActivity.InstanceForDirectory(app, novel(FINISHED), chapter(1)));
        // Opening the reader takes a wake lock; the shadow tracks the latest one created.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        readers.get(0).pause().stop(); // home: the reader goes to the background
        assertFalse("released in the background", ShadowPowerManager.getLatestWakeLock().isHeld());
        // Coming back through start and resume takes the lock again.
        readers.get(0).start().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void leaving_savesTheReadingRecord_andOffersTheShelfForABookNotOnIt() throws Exception {
        XWNovelReadActivity a = open(XWNovelReadActivity.InstanceForDirectory(app, novel(UNFINISHED), chapter(2)));
        turn(a, true);
        turn(a, true);
        int offset = view(a).getOffset();
        assertTrue(offset > 0);
        // Back saves the record before the question appears.
        key(a, KeyEvent.KEYCODE_BACK);
        XNovelReadRecord record = XApp.getInstance().getDBHelper().getReadRecord(UNFINISHED);
        assertEquals("2", record.getLastReadChapterId());
        assertEquals(offset, record.offset);
        // The book isn't on the shelf, so leaving asks to add it instead of finishing at once.
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_right_btn) != null, 10000));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(ask.getWindow().getDecorView()).contains(app.getString(R.string.hint_read_addshelf_tips)));
        assertFalse(a.isFinishing());
        // The right button adds the book to the shelf and finishes; the toast names the book
        // inside 《》.
        ask.findViewById(R.id.alert_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals("《雨巷书店》" + app.getString(R.string.hint_shelf_add_book_success), toast());
        XWorkFavBook shelved = shelved(UNFINISHED);
        // The shelf entry takes the chapter and offset the record saved.
        assertEquals("2", shelved.getLastReadChapterId());
        assertEquals(offset, shelved.getReadOffset());

        // a book on the shelf closes at once, its shelf entry moved to the new page
        XWNovelReadActivity again = open(XWNovelReadActivity.InstanceForShelf(app, shelved));
        assertEquals(offset, view(again).getOffset());
        // A back turn makes the offset differ from the shelved one, so the update is visible.
        turn(again, false);
        int back = view(again).getOffset();
        key(again, KeyEvent.KEYCODE_BACK);
        assertTrue(again.isFinishing());
        Dialog last = ShadowDialog.getLatestDialog();
        // Either no new dialog opened, or the latest one is not the add-to-shelf question.
        assertTrue("no second question", last == ask || last.findViewById(R.id.alert_right_btn) == null);
        assertEquals(back, shelved(UNFINISHED).getReadOffset());
    }
}
