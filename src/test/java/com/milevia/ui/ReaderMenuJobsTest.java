/*
 * Robolectric tests that drive the novel reader through its menu and popup panels, checking both
 * what the page draws and what ends up in the app settings. Each test opens a reader through
 * helpers shared with ReaderJobsTest, which also starts the reader process before each test and
 * ends every reader opened during it afterwards. A panel is reached by a centre tap that opens the
 * menu, then a click on a main item, then a wait on the simulated clock until the newest popup is
 * showing. Assertions read saved values through saved() and rendered text through the shadow
 * canvas history of the book view.
 */
package com.milevia.ui;

import static com.milevia.ui.ReaderJobsTest.FINISHED;
import static com.milevia.ui.ReaderJobsTest.awaitPage;
import static com.milevia.ui.ReaderJobsTest.chapter;
import static com.milevia.ui.ReaderJobsTest.drawn;
import static com.milevia.ui.ReaderJobsTest.key;
import static com.milevia.ui.ReaderJobsTest.novel;
import static com.milevia.ui.ReaderJobsTest.paragraph;
import static com.milevia.ui.ReaderJobsTest.runClockUntil;
import static com.milevia.ui.ReaderJobsTest.settle;
import static com.milevia.ui.ReaderJobsTest.tap;
import static com.milevia.ui.ReaderJobsTest.turn;
import static com.milevia.ui.ReaderJobsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.api.content.Chapter;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.base.model.setting.FlipType;
import com.milevia.base.model.setting.ReadTheme;
import com.milevia.base.model.setting.SettingInfoV1;
import com.milevia.base.view.BookView;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.onedrop.reader.R;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

/** The reader's menu and its panels: jump and undo, display, brightness, settings, auto-read, S/T. */
public class ReaderMenuJobsTest extends AppTestBase {
    /**
     * Every reader opened by a test is added here, so the after-method can end them all, including
     * the second reader in the simplified/traditional test.
     */
    private final List<ActivityController<XWNovelReadActivity>> readers = new ArrayList<>();

    @Before
    public void readerStart() {
        ReaderJobsTest.startReaderProcess();
    }

    @After
    public void readerEnd() {
        // Runs after each test, even a failed one, so readers left open by one test do not carry
        // over into the next.
        ReaderJobsTest.endReaders(readers);
    }

    private XWNovelReadActivity open(Intent intent) {
        // Delegates to the shared helper, which records the controller in readers, then waits for
        // the page so that no assertion runs before the reader has laid out its text.
        XWNovelReadActivity a = ReaderJobsTest.open(readers, intent);
        awaitPage(a);
        return a;
    }

    private XWNovelReadActivity openFirstPage() throws Exception {
        // Opens chapter 1 of the finished novel from the directory.
        XWNovelReadActivity a = open(XWNovelReadActivity.InstanceForDirectory(app, novel(FINISHED), chapter(1)));
        // The reader first shows the chapter's title page; the tests that count rows or read
        // drawn(v).get(0) rely on being on the first text page instead.
        turn(a, true); // from the chapter's title page to its first page
        return a;
    }

    /** A centre tap opens the menu; a main item opens its panel once the menu has slid away. */
    private static PopupWindow panel(XWNovelReadActivity a, int item) {
        tap(view(a), .5f, .5f);
        assertTrue("menu", a.isOpenMenu());
        ((ViewGroup) a.findViewById(R.id.menu_main_item_layout)).getChildAt(item).performClick();
        return latestPanel();
    }

    private static PopupWindow latestPanel() {
        // Both checks are needed: until the new popup is created, the newest one may be an earlier
        // panel that was dismissed, and that one reports isShowing() as false.
        runClockUntil(() -> shadowOf(XApp.getInstance()).getLatestPopupWindow() != null
                && shadowOf(XApp.getInstance()).getLatestPopupWindow().isShowing());
        return shadowOf(XApp.getInstance()).getLatestPopupWindow();
    }

    private static void click(PopupWindow p, int id) {
        p.getContentView().findViewById(id).performClick();
        // Runs the work the click posted to the main looper, so the saved settings and the view
        // are up to date when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down at fx of the bar's width and lifted there. */
    private static void drag(SeekBar bar, float fx) {
        long t = SystemClock.uptimeMillis();
        // Maps fx onto the track between the paddings; with width 300 and padding 10 on each side,
        // fx .6 gives 10 + 280 × .6 = 178.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fx;
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is lifted at the same point 40 ms later, with no move in between, so the bar
        // simply takes the position that was touched.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour the page's rows are drawn in. */
    private static int textColour(BookView v) {
        // The paint colour of the first text drawn on the page proper; false here, against true in
        // tipTexts, selects the page rather than the title page.
        return ReaderJobsTest.drawnEvents(v, false).get(0).paint.getColor();
    }

    private static SettingInfoV1 saved() {
        // The settings as AppSettings reports them; the tests compare these with what
        // XApp.getInstance().getAppSetting() holds.
        return AppSettings.getInstance().getAppSettingInfo();
    }

    @Test
    public void readMenu_seekBarJumpAndUndo_chapterButtons_directory() throws Exception {
        // A bookmark in chapter 2 at offset 20, so the seek bar starts at a known point.
        BookMarkInfo mark = new BookMarkInfo();
        mark.setBookId(FINISHED);
        mark.setChapterId("2");
        mark.setChapterName("第2章");
        mark.setOffset(20);
        XWNovelReadActivity a = open(XWNovelReadActivity.InstanceForBookmark(app, novel(FINISHED), mark));
        BookView v = view(a);
        tap(v, .5f, .5f);
        assertTrue(a.isOpenMenu());
        assertEquals("山城旧事", ((TextView) a.findViewById(R.id.txt_title)).getText().toString());
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The bar's range is the second value of the read progress, and its progress is the page
        // offset, which starts at the bookmark's 20.
        assertEquals(v.getReadProgress().second.intValue(), bar.getMax());
        assertEquals(20, bar.getProgress());

        // Dragging to 60 % jumps the page, and the new offset equals the bar's progress.
        drag(bar, .6f);
        int jumped = v.getOffset();
        assertTrue(jumped > 20);
        assertEquals(bar.getProgress(), jumped);
        View undo = a.findViewById(R.id.read_menu_jump_undo);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        awaitPage(a);
        // Undo returns to the offset the menu was opened at, not to the chapter start.
        assertEquals("undo goes back to where the menu was opened", 20, v.getOffset());
        assertEquals("2", a.getBookInfo().chapterId);

        a.findViewById(R.id.btn_next_chapter).performClick();
        awaitPage(a);
        assertEquals("3", a.getBookInfo().chapterId);
        // Changing chapter closes the menu by itself, so the test waits for that before tapping
        // the centre again; a tap while it still shows would close it instead.
        runClockUntil(() -> !a.isOpenMenu());
        tap(v, .5f, .5f);
        a.findViewById(R.id.btn_pre_chapter).performClick();
        awaitPage(a);
        assertEquals("2", a.getBookInfo().chapterId);

        runClockUntil(() -> !a.isOpenMenu());
        tap(v, .5f, .5f);
        ((ViewGroup) a.findViewById(R.id.menu_main_item_layout)).getChildAt(0).performClick(); // directory
        // The directory opens as a separate activity, so the test waits for the start request on
        // the clock.
        runClockUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent directory = shadowOf(a).getNextStartedActivity();
        assertEquals(WMReadIndexActivity.class.getName(), directory.getComponent().getClassName());
    }

    @Test
    public void display_sixThemesAndNight_colourPickerPreviewAndCancel_fontSizeAndLineSpacing() throws Exception {
        XWNovelReadActivity a = openFirstPage();
        BookView v = view(a);
        PopupWindow p = panel(a, 2);
        // Buttons and themes are paired by index; each click must redraw in that theme's text
        // colour, select the button, save the theme and set its background colour.
        int[] buttons = {R.id.btn_classic, R.id.btn_eyeshield, R.id.btn_classical, R.id.btn_serene, R.id.btn_parchment, R.id.btn_girl};
        ReadThemeName[] themes = {ReadThemeName.CLASSIC, ReadThemeName.EYESHIELD, ReadThemeName.CLASSICAL,
                ReadThemeName.SERENE, ReadThemeName.PARCHMENT, ReadThemeName.GIRL};
        for (int i = 0; i < buttons.length; i++) {
            click(p, buttons[i]);
            ReadTheme theme = ReadTheme.getReadTheme(themes[i]);
            runClockUntil(() -> textColour(v) == theme.textFontColor);
            assertTrue(p.getContentView().findViewById(buttons[i]).isSelected());
            assertEquals(themes[i], saved().getReadStyle());
            assertEquals(theme.bgColor, XApp.getInstance().getAppSetting().getBgColor());
        }
        click(p, R.id.btn_night);
        int night = ReadTheme.getReadTheme(ReadThemeName.NIGHT).textFontColor;
        // Night mode is reached through its own button rather than the theme row, and its label
        // then offers the way back to daylight.
        runClockUntil(() -> textColour(v) == night);
        assertEquals(ReadThemeName.NIGHT, saved().getReadStyle());
        assertTrue(XApp.getInstance().isNightMode());
        TextView nightButton = p.getContentView().findViewById(R.id.btn_night);
        assertEquals(app.getString(R.string.txt_back_light), nightButton.getText().toString());
        click(p, R.id.btn_night); // back to day
        assertFalse(XApp.getInstance().isNightMode());
        assertEquals(app.getString(R.string.txt_back_night), nightButton.getText().toString());

        // background colour: the page follows the sliders at once; cancel puts the old colour back
        int bg = XApp.getInstance().getAppSetting().getBgColor();
        click(p, R.id.v_change_bg_color);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> sliders = Host.views(picker.getWindow().getDecorView(), SeekBar.class);
        // The first slider is moved away from the current red; with red 240 it is set to 140. The
        // background colour changes at once, and the background picture path is cleared.
        sliders.get(0).setProgress(Math.abs(android.graphics.Color.red(bg) - 100));
        int preview = XApp.getInstance().getAppSetting().getBgColor();
        assertTrue(preview != bg);
        assertEquals("", XApp.getInstance().getAppSetting().getBgPicPath());
        // Cancel restores the colour held before the picker opened.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bg, XApp.getInstance().getAppSetting().getBgColor());

        // text colour: drawn live, kept on OK
        click(p, R.id.v_change_txt_color);
        picker = ShadowAlertDialog.getLatestAlertDialog();
        // The second slider is green: setting it to 200 gives a font colour whose green channel is
        // 200, drawn on the page before OK is pressed.
        Host.views(picker.getWindow().getDecorView(), SeekBar.class).get(1).setProgress(200);
        int text = XApp.getInstance().getAppSetting().getFontColor();
        assertEquals(200, android.graphics.Color.green(text));
        assertEquals(text, textColour(v));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, saved().getFontColor());

        int size = XApp.getInstance().getAppSetting().getFontSize();
        click(p, R.id.txt_textsize_increase);
        // One press of the increase button raises the saved size, the drawn font height and the
        // tip text by exactly one.
        assertEquals(size + 1, saved().getFontSize());
        assertEquals(size + 1, v.bookBodyView.fontHeight);
        assertEquals("" + (size + 1), ((TextView) p.getContentView().findViewById(R.id.txt_font_tip)).getText().toString());

        // line spacing: holding "-" repeats it until the page has room for a second row
        assertEquals(1, rows(v));
        View less = p.getContentView().findViewById(R.id.txt_rowpadding_decrease);
        long t = SystemClock.uptimeMillis();
        // The finger is held for seven seconds of simulated time, so the decrement repeats;
        // lifting it stops the repeat.
        less.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(7000));
        less.dispatchTouchEvent(MotionEvent.obtain(t, t + 7000, MotionEvent.ACTION_UP, 1, 1, 0));
        int space = saved().getLineSpace();
        // The repeats must take the saved spacing below 170, and the tip must show the same
        // number.
        assertTrue("" + space, space < 170);
        assertEquals("" + space, ((TextView) p.getContentView().findViewById(R.id.txt_rowpadding_tip)).getText().toString());
        assertEquals(2, rows(v));
        // The second row is paragraph 2 of chapter 1, indented with two ideographic spaces like
        // every paragraph row.
        assertEquals("　　" + paragraph(FINISHED, 1, 2), drawn(v).get(1));
    }

    /** Rows of text on the page (the drawn texts less the header and the footer's two). */
    private static int rows(BookView v) {
        // Three of the drawn texts are not rows: the header and two in the footer.
        return drawn(v).size() - 3;
    }

    @Test
    public void brightness_bar_systemBrightness_nightForcesItDown() throws Exception {
        XWNovelReadActivity a = openFirstPage();
        PopupWindow p = panel(a, 3);
        SeekBar bar = p.getContentView().findViewById(R.id.ft_reader_light_seekbar);
        drag(bar, .7f);
        int level = bar.getProgress();
        assertTrue(level > 50);
        assertEquals(level, saved().getScreenlight());
        // The window brightness is the saved level divided by 100, so a level of 70 gives 0.7.
        assertEquals(level / 100f, a.getWindow().getAttributes().screenBrightness, 0.001f);

        click(p, R.id.read_use_system_default);
        // -1 is saved for "system default", and the window stops overriding the brightness.
        assertEquals(-1, saved().getScreenlight());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, a.getWindow().getAttributes().screenBrightness, 0.001f);

        int fiveMinutes = R.id.reader_setting_dialog_middle_screen_protect_5_min;
        click(p, fiveMinutes); // screen sleep: kept, and checked when the panel opens again
        // Five minutes saved in milliseconds, 300 000.
        assertEquals(5 * 60 * 1000, saved().getSleepTime());
        p.dismiss();
        // Reopening the panel checks that the saved choice is shown as checked again, not just
        // kept in the settings.
        p = panel(a, 3);
        assertTrue(((CompoundButton) p.getContentView().findViewById(fiveMinutes)).isChecked());
        p.dismiss();

        PopupWindow display = panel(a, 2);
        click(display, R.id.btn_night);
        // Switching to night forces the window brightness down to 0.2, whatever level was set
        // before; the test waits for it on the clock.
        runClockUntil(() -> Math.abs(a.getWindow().getAttributes().screenBrightness - 0.2f) < 0.001f);
    }

    @Test
    public void readerSettings_statusBarOrientationPageAnimationVolumeKeys_savedAndApplied() throws Exception {
        XWNovelReadActivity a = openFirstPage();
        BookView v = view(a);
        PopupWindow p = panel(a, 4);
        click(p, R.id.ft_reader_show_status_bar);
        assertTrue(saved().isStatebar());
        // Showing the status bar clears the fullscreen window flag, and hiding it sets the flag
        // again.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        click(p, R.id.ft_reader_show_status_bar);
        assertFalse(saved().isStatebar());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        click(p, R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_curl);
        assertEquals(FlipType.curl, saved().getReadFlipType());
        click(p, R.id.reader_setting_volume_key_open);
        assertTrue(saved().isFilp_volume());

        // Landscape is saved as 2, requested from the activity, and closes the panel; the test
        // then waits for the menu to close before using the keys.
        click(p, R.id.reader_setting_read_landscape); // the orientation choice also closes the panel
        assertEquals(2, saved().getOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertFalse(p.isShowing());
        runClockUntil(() -> !a.isOpenMenu());

        int first = v.getOffset();
        // With volume keys on, volume down turns forward to the next page using the curl
        // animation; settle lets that animation finish before the panel is used again.
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN); // a volume key turns the page, with the curl
        assertTrue(v.getOffset() > first);
        assertTrue(v.isFlipPageAnimation);
        settle(v);

        p = panel(a, 4);
        click(p, R.id.reader_setting_volume_key_close);
        assertFalse(saved().isFilp_volume());
        p.dismiss();
        runClockUntil(() -> !a.isOpenMenu());
        int offset = v.getOffset();
        // With volume keys off, onKeyDown returns false, leaving the key to the system, and the
        // page does not move.
        assertFalse("volume keys left to the system", a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(offset, v.getOffset());

        // A reader opened later takes the saved orientation.
        assertEquals("a reader opened later", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                open(XWNovelReadActivity.InstanceForDirectory(app, novel(FINISHED), chapter(2))).getRequestedOrientation());
    }

    @Test
    public void autoRead_startSpeedStylePauseOnTap_stopRestoresFlipMode_acrossChapters() throws Exception {
        // Slide is set before opening so that stopping auto-read can be shown to restore it.
        XApp.getInstance().getAppSetting().setReadFlipType(FlipType.slide);
        XWNovelReadActivity a = openFirstPage();
        BookView v = view(a);
        settle(v);
        tap(v, .5f, .5f);
        a.findViewById(R.id.txt_auto_read).performClick();
        assertEquals(FlipType.auto_read, saved().getReadFlipType());
        assertTrue(v.isAutoReadMode());
        int start = v.getOffset();
        // Auto-read scrolls the page on without any input; the wait ends once the offset changes.
        runClockUntil(() -> v.getOffset() != start); // the page scrolls on to the next by itself

        // A tap in the lower left pauses reading and opens the auto-read panel.
        tap(v, .2f, .8f); // a tap pauses and shows the auto-read panel
        PopupWindow p = latestPanel();
        int paused = v.getOffset();
        // Twenty presses; the speed must then read 100, and the tip shows the speed hint followed
        // by the number.
        for (int i = 0; i < 20; i++) {
            click(p, R.id.txt_speak_speed_add);
        }
        assertEquals(100, AppSettings.getInstance().getAutoReadSpeed());
        assertEquals(app.getString(R.string.hint_read_speed) + 100, ((TextView) p.getContentView().findViewById(R.id.txt_font_tip)).getText().toString());
        // The second animation button is saved as type 1.
        click(p, R.id.reader_animation_2);
        assertEquals(1, AppSettings.getInstance().getAutoReadAnimationType());
        for (int i = 0; i < 20; i++) {
            // Two seconds of simulated time in 100 ms steps, with background work let through at
            // each step, so a reader that was not paused would have moved.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Host.idleUntil(() -> false, 20);
        }
        assertEquals("paused while the panel shows", paused, v.getOffset());

        // Dismissing the panel resumes reading.
        p.dismiss(); // reading goes on, at full speed, into the next chapter
        long resumed = System.currentTimeMillis();
        runClockUntil(() -> "2".equals(a.getBookInfo().chapterId) && ReaderJobsTest.openOk(a));
        // at the speed it started with (60) a page scrolls a pixel a tick: the chapter would take close to a minute
        assertTrue("read at the new speed", System.currentTimeMillis() - resumed < 40000);
        assertTrue(v.isAutoReadMode());

        tap(v, .2f, .8f);
        p = latestPanel();
        // Closing auto-read leaves auto-read mode and saves the flip type that was in use before
        // it, slide here.
        click(p, R.id.txt_close_tts);
        assertFalse(v.isAutoReadMode());
        assertEquals("the flip mode from before", FlipType.slide, saved().getReadFlipType());
    }

    @Test
    public void simplifiedTraditional_convertsThePageAndTitles() throws Exception {
        // Starts in simplified mode, so the first row matches the stored paragraph as it stands.
        AppSettings.getInstance().saveTransLanMode(false);
        XWNovelReadActivity a = openFirstPage();
        BookView v = view(a);
        String row = "　　" + paragraph(FINISHED, 1, 1);
        assertEquals(row, drawn(v).get(0));
        tap(v, .5f, .5f);
        // Converts the page on screen at once, with no reload; the label then names the mode a
        // second press would return to.
        a.findViewById(R.id.v_trans).performClick();
        assertTrue(AppSettings.getInstance().isTransLanMode());
        assertEquals("简", ((TextView) a.findViewById(R.id.ft_txt_lan_mode_name)).getText().toString());
        String traditional = drawn(v).get(0);
        assertTrue(traditional, traditional.contains("霧") && traditional.contains("總") && !traditional.contains("雾"));
        // The header is converted too, and so are the title page texts.
        assertTrue(drawn(v).contains("山城舊事")); // the header
        assertTrue(tipTexts(v).contains("山城舊事"));

        tap(v, .5f, .5f); // closes the menu
        runClockUntil(() -> !a.isOpenMenu());
        // The page laid out after the switch is in traditional characters as well.
        turn(a, true); // the next page is laid out in traditional characters
        String next = drawn(v).get(0);
        assertTrue(next, next.contains("陳家") && next.contains("開門"));

        tap(v, .5f, .5f);
        a.findViewById(R.id.v_trans).performClick();
        assertFalse(AppSettings.getInstance().isTransLanMode());
        assertEquals("繁", ((TextView) a.findViewById(R.id.ft_txt_lan_mode_name)).getText().toString());
        // Switching back redraws the current page, now paragraph 2 after the turn, in simplified
        // characters.
        assertEquals("　　" + paragraph(FINISHED, 1, 2), drawn(v).get(0));
        assertTrue(tipTexts(v).contains("山城旧事"));

        // a book opened in traditional mode: its header and footer too
        AppSettings.getInstance().saveTransLanMode(true);
        Chapter second = chapter(2);
        // The chapter name is given in simplified characters so that the header of a reader opened
        // in traditional mode can be seen to convert it.
        second.setName("第二章 面馆");
        XWNovelReadActivity b = open(XWNovelReadActivity.InstanceForDirectory(app, novel(FINISHED), second));
        turn(b, true);
        List<String> page = drawn(view(b));
        assertTrue(page.toString(), page.contains("山城舊事") && page.contains("第二章 麪館"));
    }

    /** The texts of the chapter's title page. */
    private static List<String> tipTexts(BookView v) {
        List<String> out = new ArrayList<>();
        // Collects the text of every event drawn on the title page, in drawing order.
        for (ShadowCanvas.TextHistoryEvent e : ReaderJobsTest.drawnEvents(v, true)) {
            out.add(e.text);
        }
        return out;
    }
}
