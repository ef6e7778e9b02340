/*
 * Lays out and paints one page of book text on a Canvas, with a header, a footer and an optional
 * text-selection mode. flushPage works out the text block from the view size, font, margin and
 * header/footer heights, then composing fills a Screen with rows read from BookParser. Each row's
 * parser offset is kept, so a page knows the character position where it starts and ends. nextPage
 * reads forward from the page end; backPage and toChapterEnd walk backwards with backLine and
 * changeLine, then read forward into a temporary Screen and keep its last rows. flushPage uses the
 * margin, font size and header/footer heights that setSetting stores, and every paging method
 * needs the Screen that flushPage creates.
 */
package com.milevia.base.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import com.api.utils.ContentUtils;
import com.onedrop.reader.R;
import com.milevia.base.parser.BookParser;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;

import java.io.EOFException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import taobe.tec.jcc.JChineseConvertor;

public class BookBodyView {

    private Activity activity = null;
    // 渲染的宽
    private int width = 0;
    // 渲染的高
    private int height = 0;
    /**
     * Body text paint, also used for selection bands and cursor bars, so its color changes during
     * a draw; draw resets color, size and alignment at its start.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int fontHeight = 20;// 字号
    /**
     * Set to one sixth of the font height by setSetting (48 gives 8) and used only to shift
     * selection bands down in drawSelectText.
     */
    private int fontHeightCorrectionValue = 0;
    /**
     * Top-left corner of the text block, computed by flushPage so the rows are centered inside the
     * margins.
     */
    private int startX = 0;
    private int startY = 0;
    private int lineSpace = 0;// 行距
    private int lineNumber = 0;// 行数
    /**
     * Maximum pixel width of a row, always a whole multiple of fontHeight; nextLine, backLine and
     * changeLine break rows against it.
     */
    private int lineWidth = 0;
    /**
     * Shared by nextLine and backLine; each call clears it before use, so a row's string is taken
     * with toString before the next read.
     */
    private StringBuffer buffer = new StringBuffer(256);
    private BookParser bookParser;
    private Screen screen;
    /**
     * Character offset of the page's first row in the parser; composing lays the page out from it.
     */
    private int position = 0;
    private DecimalFormat mFormat = new DecimalFormat("0.00");
    // 水平内边距
    protected int horizontalPadding = 10;

    /**
     * Header and footer texts are kept as given here; the Screen does not exist until flushPage
     * runs.
     */
    public BookBodyView(Activity activity, BookParser p, String topContent, String bottomContent) {
        this.activity = activity;
        this.bookParser = p;
        this.bottomContent = bottomContent;
        this.topContent = topContent;
        // A book opened in traditional mode gets its header and footer converted, as its rows are
        // when laid out.
        if (AppSettings.getInstance().isTransLanMode()) {
            doChangeLanMode();
        }
    }

    // 开启文字选中后判断是否处于选中状态
    public boolean isSelectText() {
        return isSelectText;
    }
    /**
     * 24-hour clock format for the time shown at the right of the footer.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    /**
     * 配置信息
     */
    public void setSetting(int left, int lineSpace, int fontHeight, int color, int selectFontColor, int selectBgColor, boolean isBoldItalic, boolean isUnderLine, String fontType) {
        //底部
        bottomFontHeight = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_page_header_title_size);
        // Half the width of a cursor bar: drawSelectTextBitmap paints a 4 px black bar from x-2 to
        // x+2 inside a 1 px white outline.
        selectTextLineWidth=2;
        bottomMargin = 10;
        // Footer and header heights are two margins plus the title text size, e.g. 10 + 10 + 30 =
        // 50; flushPage subtracts both from the view height.
        bottomHeight = bottomMargin * 2 + XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_page_header_title_size);
        //顶部
        topMargin = 10;
        topHeight = topMargin * 2 + XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_page_header_title_size);
        //时间
        bottomTimeLength = bottomFontHeight * 8;

        // Overwrites the default of 10 on every call, so the default applies only before
        // setSetting has run.
        horizontalPadding = 8;

        // flushPage uses margin as the side indent and as extra vertical spacing, and whole-row
        // selection bands stop at width - margin.
        margin = horizontalPadding + left;
        this.lineSpace = lineSpace;
        this.fontHeight = fontHeight;
        fontHeightCorrectionValue = this.fontHeight / 6;//修正

        this.fontColor = color;
        this.selectFontColor = selectFontColor;
        this.selectBgColor = selectBgColor;
        // Applied here and again at the start of each draw.
        paint.setTextSize(this.fontHeight);
        paint.setFakeBoldText(isBoldItalic);
        paint.setUnderlineText(isUnderLine);
        paint.setShader(null);// 去除渐变
        // A non-empty fontType is taken as a font file path; null or an empty string falls back to
        // the system sans-serif face.
        if (fontType != null && !fontType.equalsIgnoreCase(""))
            paint.setTypeface(Typeface.createFromFile(fontType));
        else
            paint.setTypeface(Typeface.SANS_SERIF);

        //底部字体画笔
        paintBottom.setColor(color);
        // The footer paint shares the body text color but has its own fixed size and face.
        paintBottom.setTextSize(bottomFontHeight);
        paintBottom.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * Paints the current Screen rows, then the header and footer; any exception is printed and the
     * rest of the frame is skipped.
     */
    public void draw(Canvas canvas) {
        try {
            int currentHeight = 0;
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(fontColor);
            paint.setTextSize(fontHeight);
            // First baseline sits half a line space plus one font height below startY, and each
            // row adds fontHeight + lineSpace; with 40 and 20 the baselines are startY+50,
            // startY+110 and so on.
            currentHeight = lineSpace / 2 + fontHeight;
            if (!isSelectText) {
                if (screen != null) {
                    for (int i = 0; i < screen.size(); i++) {
                        String s = screen.getContent(i);
                        if (s != null) {
                            canvas.drawText(s, startX, startY + currentHeight, paint);
                        }
                        currentHeight = currentHeight + fontHeight + lineSpace;
                    }
                }
            } else {
                // Emptied on each frame because drawSelectText appends every selected character as
                // it paints it.
                selectText = "";
                for (int i = 0; i < screen.size(); i++) {
                    String s = screen.getContent(i);
                    if (s != null) {
                        drawSelectText(canvas, s, startY + currentHeight);
                    }
                    currentHeight = currentHeight + fontHeight + lineSpace;
                }
                // The cursors are drawn after the text so they lie on top of the highlighted rows.
                drawSelectTextBitmap(canvas);
            }
            drawTopText(canvas);
            drawBottomText(canvas);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Header text, centered at the top; doChangeLanMode converts it together with the rows.
     */
    private String topContent = "";

    //底部画笔
    private Paint paintBottom = new Paint(Paint.ANTI_ALIAS_FLAG);
    //顶部高度
    private int topHeight = 0;
    private int topMargin = 0;
    //底部部高度
    private int bottomHeight = 0;
    private int bottomMargin = 0;
    //底部时间的宽度
    private int bottomTimeLength = 0;
    //底部的字体大小
    private int bottomFontHeight = 0;

    private String bottomContent = "";

    /**
     * 指示器
     */
    private void drawBottomText(Canvas canvas) {

        // Null or empty footer text is drawn as an empty name.
        String mContent = bottomContent;
        if (TextUtils.isEmpty(mContent)) {
            mContent = "";
        }
        // Space left for the name after reserving bottomTimeLength (eight footer font sizes) for
        // the percent and clock.
        int bookNameWidth = width - bottomTimeLength;
        String bookName = "";
        // Counts characters as if each were bottomFontHeight wide: width 1080 and size 30 leave
        // 840 px, so names over 28 characters are cut to 28 and get "...".
        if (mContent.length() > (bookNameWidth / bottomFontHeight)) {
            bookName = mContent.substring(0, bookNameWidth / bottomFontHeight) + "...";
        } else {
            bookName = mContent;
        }

        //绘制书名
        paintBottom.setTextAlign(Paint.Align.LEFT);
        // Baseline lies bottomMargin above the bottom edge; the name is inset by padding plus
        // bottomMargin on the left.
        canvas.drawText(bookName, horizontalPadding + bottomMargin,
                 height - bottomMargin, paintBottom);

        //绘制时间
        paintBottom.setTextAlign(Paint.Align.RIGHT);
        // Progress percent and clock are right-aligned on the same baseline as the name.
        canvas.drawText(getPercent() + "  " + sdf.format(new Date()), this.width - horizontalPadding - bottomMargin,
                height - bottomMargin, paintBottom);
    }

    /**
     * Header height with an extra 10 px over the margins and text size; with margin 10 and size 30
     * this gives 60, while topHeight used for layout is 50.
     */
    public int getHeaderHeight() {
        return (topMargin * 2 + bottomFontHeight + 10);
    }

    /**
     * Footer counterpart of getHeaderHeight, built the same way from bottomMargin.
     */
    public int getFooterHeight() {
        return (bottomMargin * 2 + bottomFontHeight + 10);
    }

    //顶部
    private void drawTopText(Canvas canvas) {
        // Header is cut to (width - 80) / bottomFontHeight characters plus "..."; at width 1080
        // and size 30 that is 33 characters.
        String topName = "";
        if (topContent.length() > ((width - 80) / bottomFontHeight)) {
            topName = topContent.substring(0, (width - 80) / bottomFontHeight) + "...";
        } else {
            topName = topContent;
        }

        paintBottom.setTextAlign(Paint.Align.CENTER);
        // Centered horizontally, with the baseline at two margins plus half of topHeight: 20 + 25
        // = 45 for a 50 px header.
        canvas.drawText(topName, width / 2,  (topMargin * 2 + topHeight / 2), paintBottom);
        paintBottom.setTextAlign(Paint.Align.CENTER);
    }

    // 文字选中按下拖动效果
    private int fontColor;
    private boolean isSelectText = false;// 是否处于选中拷贝文字模式
    private String selectText = ""; // 选中的文本内容
    private int selectTopX;// 选中区域上方游标X轴
    private int selectTopY = 0;// 选中区域上方游标Y轴
    private int selectBottomX;// 选中区域下方游标X轴
    private int selectBottomY = 0;// 选中区域下方游标Y轴
    private int selectBgColor; // 选中区域背景提示颜色
    private int selectFontColor; // 选中区域字体颜色
    private Bitmap selectBitmap; // 左右下选中资源图片
    private int selectBitmapWidth = 0; // 选中资源图片宽度
    private int margin;
    private boolean isTounchSelectTopBitmap = false;// 是否触摸到拖动上游标
    private boolean isTounchSelectBottomBitmap = false;// 是否触摸到拖动下游标
    private PopupWindow selectTextDialog;// 拖动后上浮框
    private boolean isTopBlank = false;// 选中渲染上游标是否需要在文字渲染后再进行
    private int selectTextLineWidth;// 选中的文本底部游标的粗度

    /**
     * 开始选中拷贝文字
     */
    public void startSelectText(Bitmap bitmap) {
        // Enters selection mode and places both cursors; the bitmap is drawn as both handles and
        // its width centers them on the cursor X.
        this.selectBitmap = bitmap;
        selectBitmapWidth = bitmap.getWidth();
        isSelectText = true;
        selectText = "";
        selectTopX = startX + fontHeight;
        // getPageSize counts rows up to the first null, so the top cursor starts in the middle of
        // the filled rows, e.g. row 5 of 10, even on a short last page.
        selectTopY = startY + (lineSpace + fontHeight) * (screen.getPageSize() / 2);
        // Bottom cursor starts one and a half font heights in from the right text edge, one row
        // below the top cursor.
        selectBottomX = width - startX - fontHeight - fontHeight / 2;
        selectBottomY = selectTopY + lineSpace + fontHeight;
    }

    /**
     * 选中文字渲染方法
     */
    private void drawSelectText(Canvas graphicsPage, String s, int sBottom) {
        // startx walks across the row by each character's measured width.
        int startx = startX;
        // The band runs from half a line space above the glyph top to half a line space below the
        // baseline, shifted down by the correction: baseline 500, font 40, space 20 and correction
        // 6 give 456 to 516.
        int topOffset = sBottom - fontHeight - lineSpace / 2 + fontHeightCorrectionValue;
        int bottomOffset = sBottom + lineSpace / 2 + fontHeightCorrectionValue;
        // Chooses by the row's baseline: both cursors on this row, the top cursor's row, rows
        // wholly between the cursors, the bottom cursor's row, or an unselected row.
        if ((selectBottomY - selectTopY) <= lineSpace + fontHeight && sBottom > selectTopY && sBottom < selectBottomY) {// 处于上游标与下游标同一行的
            for (int i = 0; i < s.length(); i++) {
                String sChar = s.substring(i, i + 1);
                int ref = (int) paint.measureText(sChar);
                if (startx >= selectTopX && startx < selectBottomX) {
                    selectText += sChar;
                    paint.setColor(selectBgColor);
                    graphicsPage.drawRect(startx, topOffset, startx + ref, bottomOffset, paint);
                    paint.setColor(selectFontColor);
                    graphicsPage.drawText(sChar, startx, sBottom, paint);
                    // A cursor within one character width of a glyph snaps to that glyph's left
                    // edge (top) or right edge (bottom), so the handles sit on character
                    // boundaries.
                    if (Math.abs(startx - selectTopX) < ref) {
                        selectTopX = startx;
                    }
                    if (Math.abs(selectBottomX - startx) < ref) {
                        selectBottomX = startx + ref;
                    }
                } else {
                    paint.setColor(fontColor);
                    graphicsPage.drawText(sChar, startx, sBottom, paint);
                }
                // Widths are whole pixels because measureText's fraction is dropped.
                startx = startx + ref;
            }
            paint.setColor(selectBgColor);
            // When the top cursor lies right of the row's last glyph, the band starts at the
            // cursor; it is then filled up to the bottom cursor if there is space.
            if ((selectTopX - startx) > 0) {
                startx = selectTopX;
            }
            if (startx < selectBottomX) {
                graphicsPage.drawRect(startx, topOffset, selectBottomX, bottomOffset, paint);
            }
        } else if (sBottom >= selectTopY && sBottom <= selectTopY + lineSpace + fontHeight) {// 处于选中区域上游标行的
            // Leading ideographic spaces (U+3000) are not selected: isTopBlank stays true over
            // them and the top cursor is pushed past each one.
            isTopBlank = true;
            for (int i = 0; i < s.length(); i++) {
                String sChar = s.substring(i, i + 1);
                int ref = (int) paint.measureText(sChar);
                if (isTopBlank && !sChar.equals("　")) {
                    isTopBlank = false;
                }
                if (startx >= selectTopX && !isTopBlank) {
                    selectText += sChar;
                    paint.setColor(selectBgColor);
                    // The last selected glyph of the top row gets a band out to width - margin, so
                    // the selection reaches the right edge.
                    if (i == s.length() - 1) {
                        graphicsPage.drawRect(startx, topOffset, width - margin, bottomOffset, paint);
                    } else {
                        graphicsPage.drawRect(startx, topOffset, startx + ref, bottomOffset, paint);
                    }
                    paint.setColor(selectFontColor);
                    graphicsPage.drawText(sChar, startx, sBottom, paint);
                    // Snapping here also moves selectTopY to this row's band top, so the top
                    // handle lines up with the row.
                    if (Math.abs(startx - selectTopX) < ref) {
                        selectTopX = startx;
                        selectTopY = topOffset;
                    }
                } else {
                    paint.setColor(fontColor);
                    graphicsPage.drawText(sChar, startx, sBottom, paint);
                }
                startx = startx + ref;
                // Still inside the leading blanks: the top cursor moves to just after the blank
                // just read.
                if (isTopBlank) {
                    selectTopX = startx;
                }

            }
            // Top cursor beyond the end of the text: only the gap from the cursor to the right
            // edge is banded.
            if (selectTopX > startx) {
                paint.setColor(selectBgColor);
                graphicsPage.drawRect(selectTopX, topOffset, width - this.startX, bottomOffset, paint);
            }
        } else if (sBottom > selectTopY + lineSpace + fontHeight && sBottom < selectBottomY - lineSpace - fontHeight) {// 处于游标区域内的
            // Middle rows are added whole, with no separator between rows.
            selectText += s;
            paint.setColor(selectBgColor);
            graphicsPage.drawRect(startx, topOffset, width - margin, bottomOffset, paint);
            paint.setColor(selectFontColor);
            graphicsPage.drawText(s, startx, sBottom, paint);
        } else if (sBottom <= selectBottomY && sBottom >= selectBottomY - lineSpace - fontHeight) {// 处于选中区域下游标行的
            for (int i = 0; i < s.length(); i++) {
                String sChar = s.substring(i, i + 1);
                int ref = (int) paint.measureText(sChar);
                if (startx < selectBottomX) {
                    selectText += sChar;
                    paint.setColor(selectBgColor);
                    graphicsPage.drawRect(startx, topOffset, startx + ref, bottomOffset, paint);
                    paint.setColor(selectFontColor);
                    graphicsPage.drawText(sChar, startx, sBottom, paint);
                    // The row's last glyph also becomes the bottom cursor, so the cursor never
                    // rests past the text; selectBottomY moves to the band bottom.
                    if (Math.abs(selectBottomX - startx) < ref || i == s.length() - 1) {
                        selectBottomX = startx + ref;
                        selectBottomY = bottomOffset;
                    }
                } else {
                    paint.setColor(fontColor);
                    graphicsPage.drawText(sChar, startx, sBottom, paint);
                }
                startx = startx + ref;
            }
            // An empty row on the bottom cursor's line is banded from the left edge to the cursor.
            if (s.length() <= 0) {
                paint.setColor(selectBgColor);
                graphicsPage.drawRect(startX, topOffset, selectBottomX, bottomOffset, paint);
            }
        } else {
            paint.setColor(fontColor);
            graphicsPage.drawText(s, startx, sBottom, paint);
        }

    }

    /**
     * 选中文字上下按钮游标渲染方法
     */
    private void drawSelectTextBitmap(Canvas graphicsPage) {
        // Top handle is drawn above selectTopY, centered on the cursor, with a one-row bar hanging
        // below it.
        graphicsPage.drawBitmap(selectBitmap, selectTopX - selectBitmapWidth / 2, selectTopY - selectBitmap.getHeight() + 1, paint);
        paint.setColor(Color.WHITE);
        graphicsPage.drawRect(selectTopX - selectTextLineWidth - 1, selectTopY, selectTopX + selectTextLineWidth + 1, selectTopY + (fontHeight + lineSpace) + 1, paint);
        paint.setColor(Color.BLACK);
        graphicsPage.drawRect(selectTopX - selectTextLineWidth, selectTopY, selectTopX + selectTextLineWidth, selectTopY + (fontHeight + lineSpace), paint);
        // Bottom handle hangs below selectBottomY, and its bar reaches one row upward.
        graphicsPage.drawBitmap(selectBitmap, selectBottomX - selectBitmapWidth / 2, selectBottomY, paint);
        paint.setColor(Color.WHITE);
        graphicsPage.drawRect(selectBottomX - selectTextLineWidth - 1, selectBottomY - (fontHeight + lineSpace) - 1, selectBottomX + selectTextLineWidth + 1, selectBottomY, paint);
        paint.setColor(Color.BLACK);
        graphicsPage.drawRect(selectBottomX - selectTextLineWidth, selectBottomY - (fontHeight + lineSpace), selectBottomX + selectTextLineWidth, selectBottomY, paint);
    }

    /**
     * 触摸事件
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Only down, move and up are handled; the method returns true for every event and prints
        // any exception.
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onDown(event);
                    break;
                case MotionEvent.ACTION_UP:
                    onUp(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onScroll(event);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void onDown(MotionEvent event) {
        // A new press first dismisses any open popup.
        closeSelectTextDialog();
        // A press above the bottom cursor's Y drags the top cursor, any other press the bottom
        // one; the flag stays set until onUp.
        if ((int) event.getY() < selectBottomY) {// 触摸域在选中区域上游标上
            isTounchSelectTopBitmap = true;
        } else {// 触摸域在选中区域下游标上
            isTounchSelectBottomBitmap = true;
        }
    }

    private void onScroll(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (isTounchSelectTopBitmap) {
            // On a single row the top cursor stays at least one font height left of the bottom
            // cursor and at least one row above it.
            if ((selectBottomY - selectTopY) <= lineSpace + fontHeight) {// 处于选中区域同一行内
                selectTopX = (x > selectBottomX - fontHeight) ? (selectBottomX - fontHeight) : x;
                selectTopY = (y <= selectBottomY - fontHeight - lineSpace) ? y : selectBottomY - fontHeight - lineSpace;

            } else {
                selectTopX = x;
                selectTopY = y;
            }
            // X is clamped to the range startX to width - startX, and Y is kept no higher than the
            // top of the text.
            if (selectTopX < startX) {
                selectTopX = startX;
            } else if (selectTopX > width - startX) {
                selectTopX = width - startX;
            }
            if (selectTopY < startY) {// 不允许越过栏目上部存在
                selectTopY = startY;
            }
        } else if (isTounchSelectBottomBitmap) {
            // When the cursors are close, the bottom X stays a font height right of the top, and a
            // Y under top + 2 fonts + space snaps to one row below: top 300, font 40, space 20
            // turns y 390 into 360.
            if ((selectBottomY - selectTopY) <= lineSpace + fontHeight * 2) {// 处于选中区域同一行内
                selectBottomX = (x < selectTopX + fontHeight) ? (selectTopX + fontHeight) : x;
                if (y < selectTopY + fontHeight * 2 + lineSpace) {
                    y = selectTopY + fontHeight + lineSpace;
                }
                selectBottomY = y;
            } else {
                selectBottomX = x;
                selectBottomY = y;
            }
            if (selectBottomX < startX) {
                selectBottomX = startX;
            } else if (selectBottomX > width - startX) {
                selectBottomX = width - startX;
            }
            // The lowest allowed Y is the bottom of the filled rows, so the cursor cannot pass the
            // end of a short page.
            int maxY = startY + (screen.getPageSize()) * (fontHeight + lineSpace);
            if (selectBottomY > maxY) {// 禁止越过栏目下部存在
                selectBottomY = maxY;
            }
        }
        // Redraws through the static BookView instance, and that draw recomputes the highlight and
        // selectText.
        BookView.bookView.repaint();
    }

    /**
     * 抬起处理事件
     */
    private void onUp(MotionEvent event) {
        showSelectTextDialog();
        // Both drag flags are cleared so the next press chooses a cursor again.
        isTounchSelectTopBitmap = false;// 是否触摸到拖动上游标
        isTounchSelectBottomBitmap = false;// 是否触摸到拖动下游标
    }

    /**
     * 触摸文字显示选中后长按后触发响应框 暂时不用
     */
    public void menuSelectText() {
    }

    private void showSelectTextDialog() {

    }

    /**
     * Dismisses the popup only if it is showing and drops the reference.
     */
    private void closeSelectTextDialog() {
        if (selectTextDialog != null && selectTextDialog.isShowing()) {
            selectTextDialog.dismiss();
            selectTextDialog = null;
        }
    }

    /**
     * 分页
     */
    public void flushPage(int width, int height) {

        // Recomputes the layout for a new view size, builds a fresh Screen and lays out again from
        // the current position, so the page keeps its start offset.
        try {
            this.width = width;
            this.height = height;
            // 计算缩进位置
            int space = margin;// 缩进后间距
            //除去集体的宽度
            lineWidth = (this.width - space * 2) / fontHeight * fontHeight;
            startX = (this.width - lineWidth) / 2;

            // 得到总最大行数,总高度除掉 底部 再除以（高 + 行距）--> 行数
            lineNumber = (this.height - bottomHeight - topHeight - space * 2) / (fontHeight + lineSpace);
            int currentHeight = lineNumber * (fontHeight + lineSpace);
            startY = (this.height - bottomHeight - topHeight - currentHeight) / 2 + topHeight;

            screen = new Screen(lineNumber);
            composing();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 指定页面
     */
    public void setPosition(int position) {
        try {
            // Offsets past totalSize become totalSize - 1, negatives become 0, and totalSize
            // itself is kept; the page is then laid out from there.
            if (position > bookParser.totalSize) {
                this.position = bookParser.totalSize - 1;
            } else if (position < 0) {
                this.position = 0;
            } else {
                this.position = position;
            }
            composing();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分页计算机渲染行
     */
    private void composing() {
        try {
            // positions[i + 1] records the parser offset after row i, so positions[0] is the page
            // start and positions[size] the page end.
            bookParser.setPosition(position);
            this.screen.setPosition(0, position);
            for (int i = 0; i < this.screen.size(); i++) {
                String str = nextLine();
                this.screen.setContent(i, str);
                this.screen.setPosition(i + 1, bookParser.getPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下一页
     */
    public boolean nextPage() {
        try {
            int p = 0;
            // At the end of the book it returns false (p is 0) and leaves the page as it is;
            // otherwise the next page starts at this page's end offset.
            if (bookParser.isEnd(this.screen.getPosition(this.screen.size()))) {
                return p != 0;
            }
            this.position = this.screen.getPosition(this.screen.size());
            bookParser.setPosition(this.position);
            this.screen.setPosition(0, position);
            for (int i = 0; i < this.screen.size(); i++) {
                String str = nextLine();
                this.screen.setContent(i, str);
                this.screen.setPosition(i + 1, bookParser.getPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 是否第一页
     */
    public boolean isFirstPage() {
        boolean p = false;
        try {
            // True when the parser reports the page's first offset as the start of the text; an
            // exception gives false.
            if (bookParser.isStart(this.screen.getPosition(0))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * 上一页
     */
    public boolean backPage() {
        int p = 0;
        try {
            // Returns false at the start of the text; otherwise the page just before the current
            // start is rebuilt.
            if (bookParser.isStart(this.screen.getPosition(0))) {
                return p != 0;
            }
            this.position = this.screen.getPosition(0);
            // 在当前位置前移lineNumber*3避开换行符
            bookParser.setPosition(position - 1);
            // The first screen.size() steps move back one row each; after that changeLine is
            // called until it stops at a newline or the start, so the forward pass begins at a
            // paragraph start and breaks rows as forward reading does.
            for (p = 0; p < lineNumber * 3; p++) {
                if (p < this.screen.size()) {
                    // 判断前移的过程中是否存在\n符号
                    backLine();
                } else if (changeLine()) {
                    if (bookParser.getPosition() > 0) {
                        p += 1;
                    }
                    break;
                }
            }
            // p rows are read forward from that point into a temporary Screen, and its last
            // screen.size() rows and offsets are copied into the page, aligned to the end.
            Screen tempScreen = new Screen(p);
            tempScreen.setPosition(0, bookParser.getPosition());
            for (p = 0; p < tempScreen.size(); p++) {
                String str = nextLine();
                tempScreen.setContent(p, str);
                tempScreen.setPosition(p + 1, bookParser.getPosition());
            }
            for (p = 1; p <= this.screen.size(); p++) {
                this.screen.setContent(this.screen.size() - p, tempScreen.getContent(tempScreen.size() - p));
                this.screen.setPosition(this.screen.size() - p, tempScreen.getPosition(tempScreen.size() - p));
            }
            this.screen.setPosition(this.screen.size(), tempScreen.getPosition(tempScreen.size()));
            // The page start comes from the copied offsets, and the parser is put back there.
            position = this.screen.getPosition(0);
            bookParser.setPosition(position);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //章节最后一页
    public boolean toChapterEnd() {
        // Lays out the chapter's last page by the same backward walk, starting from totalSize
        // instead of the page start.
        int p = 0;
        try {
            this.position = bookParser.totalSize;
            bookParser.setPosition(this.position);
            for (p = 0; p < lineNumber * 3; p++) {
                if (p < this.screen.size()) {
                    backLine();
                } else if (changeLine()) {
                    if (bookParser.getPosition() > 0) {
                        p += 1;
                    }
                    break;
                }
            }
            Screen tempScreen = new Screen(p);
            tempScreen.setPosition(0, bookParser.getPosition());
            for (p = 0; p < tempScreen.size(); p++) {
                String str = nextLine();
                tempScreen.setContent(p, str);
                tempScreen.setPosition(p + 1, bookParser.getPosition());
            }
            for (p = 1; p <= this.screen.size(); p++) {
                this.screen.setContent(this.screen.size() - p, tempScreen.getContent(tempScreen.size() - p));
                this.screen.setPosition(this.screen.size() - p, tempScreen.getPosition(tempScreen.size() - p));
            }
            this.screen.setPosition(this.screen.size(), tempScreen.getPosition(tempScreen.size()));
            position = this.screen.getPosition(0);
            bookParser.setPosition(position);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 下一行渲染文字
     */
    private String nextLine() throws Exception {
        // Reads until a newline (consumed and not returned), EOF or width overflow; an overflowing
        // character is given back by decrementing index, so it starts the next row.
        this.buffer.setLength(0);
        int width = 0;
        char c = 0;
        int num = 0;
        boolean isEnd = true;
        // The mode is read for each row, so a setting change affects the rows read after it.
        boolean myTraditional = AppSettings.getInstance().isTransLanMode();
        if (myTraditional) {
            while (true) {
                try {
                    c = bookParser.readNextChar();
                } catch (EOFException e) {
                    break;
                }
                if (c == '\n') {
                    isEnd = false;
                    break;
                }
                if (c == '\r') {
                    continue;
                }
                if (c == '\t') {
                    c = ' ';
                }
                // Width is measured on the source character before conversion, so row breaks fall
                // at the same offsets in both modes; at 48 px a char and lineWidth 1008, the 22nd
                // char overflows.
                width += getCharWidth(c);
                if (width > lineWidth) {
                    isEnd = false;
                    bookParser.index--;
                    break;
                }
                char TraditionalC = JChineseConvertor.getInstance().s2t(c);

                this.buffer.append(TraditionalC);
                num++;
            }
        } else {
            while (true) {
                try {
                    c = bookParser.readNextChar();
                } catch (EOFException e) {
                    break;
                }
                if (c == '\n') {
                    isEnd = false;
                    break;
                }
                if (c == '\r') {
                    continue;
                }
                if (c == '\t') {
                    c = ' ';
                }
                width += getCharWidth(c);
                if (width > lineWidth) {
                    isEnd = false;
                    bookParser.index--;
                    break;
                }

                this.buffer.append(c);
                num++;
            }
        }
        // Null only when EOF came before any character; a bare newline gives an empty string, and
        // String.trim keeps leading U+3000 indents.
        if (isEnd && num == 0) {
            return null;
        }
        return this.buffer.toString().trim();
    }

    /**
     * 上一行渲染数据
     */
    private String backLine() throws Exception {
        // Returns null at offset 0; backPage and toChapterEnd call it only to move the parser back
        // one row.
        if (bookParser.getPosition() <= 0) {
            return null;
        }
        this.buffer.setLength(0);
        int width = 0;
        char c = 0;
        int num = 0;
        boolean isEnd = true;
        boolean myTraditional = AppSettings.getInstance().isTransLanMode();
        if (myTraditional) {
            while (true) {
                try {
                    c = bookParser.readBackChar();
                    // A newline seen before any character is skipped, so stepping back from a
                    // paragraph start crosses that break; a later newline ends the row.
                    if (c == '\n') {
                        if (num == 0) {
                            continue;
                        }
                        isEnd = false;
                        break;
                    }
                    if (c == '\r') {
                        continue;
                    }
                    if (c == '\t') {
                        c = ' ';
                    }
                    width += getCharWidth(c);
                    if (width > lineWidth) {
                        isEnd = false;
                        // Gives back the overflowing character so the parser rests on the first
                        // character of this row.
                        bookParser.index++;
                        break;
                    }
                    // 逐个字符进行转换
                    char TraditionalC = JChineseConvertor.getInstance().s2t(c);
                    this.buffer.append(TraditionalC);
                    num++;
                } catch (EOFException e) {
                    break;
                }
            }
        } else {
            while (true) {
                try {
                    c = bookParser.readBackChar();
                    if (c == '\n') {
                        if (num == 0) {
                            continue;
                        }
                        isEnd = false;
                        break;
                    }
                    if (c == '\r') {
                        continue;
                    }
                    if (c == '\t') {
                        c = ' ';
                    }
                    width += getCharWidth(c);
                    if (width > lineWidth) {
                        isEnd = false;
                        bookParser.index++;
                        break;
                    }
                    this.buffer.append(c);
                    num++;
                } catch (EOFException e) {
                    break;
                }
            }
        }
        if (isEnd && num == 0) {
            return null;
        }
        // Characters were collected from right to left, so the buffer is reversed before it is
        // returned.
        this.buffer.reverse();
        return this.buffer.toString().trim();
    }

    /**
     * 换行
     */
    private boolean changeLine() throws Exception {
        // Returns true after finding a newline (index then moves forward by 2) or at offset 0, and
        // false after EOF or after one row width of characters; callers keep calling it on false.
        int width = 0;
        char c = 0;
        if (bookParser.getPosition() > 0) {
            while (true) {
                try {
                    c = bookParser.readBackChar();
                    if (c == '\n') {
                        break;
                    }
                    if (c == '\r') {
                        continue;
                    }
                    if (c == '\t') {
                        c = ' ';
                    }
                    width += getCharWidth(c);
                    if (width > lineWidth) {
                        bookParser.index++;
                        return false;
                    }
                } catch (EOFException e) {
                    return false;
                }
            }
            bookParser.index = bookParser.index + 2;
            return true;
        } else {
            // At the start of the text the parser is set to 0 and treated as a line start.
            bookParser.setPosition(0);
            return true;
        }
    }

    /**
     * 计算当前宽度
     */
    private int getCharWidth(char c) {
        // Measures one character with the body paint and drops the fraction.
        char[] tempc = new char[1];
        tempc[0] = c;
        return (int) paint.measureText(tempc, 0, 1);
    }

    /**
     * 当前页面起始位置
     */
    public int getStartPosition() {
        // Page start offset, or 0 when there is no Screen; negative offsets are reported as 0.
        int p;
        if (screen == null) {
            p = 0;
        } else {
            p = this.screen.getPosition(0);
        }
        if (p < 0) {
            p = 0;
        }
        return p;
    }

    /**
     * 当前页面结束位置
     */
    public int getEndPosition() {
        // End offset of the page's last row, taken from the extra slot at positions[size].
        int p;
        if (screen == null) {
            p = 0;
        } else {
            p = this.screen.getPosition(this.screen.size());
        }
        if (p < 0) {
            p = 0;
        }
        return p;
    }

    /**
     * 百分比阅读进度显示
     */
    private String getPercent() {
        // Start offset over total size as a percentage: 1234 of 5000 gives "24.68%"; 0/0 is NaN
        // and becomes 0, and a positive start over 0 is infinite and becomes 100.
        float percent;
        float start = getStartPosition()*1.0f;
        float totalSize = bookParser.totalSize*1.0f;
        percent = (start < 0 ? 0 : start) / ((totalSize < 0 ? 0 : totalSize)) * 100;
        if (percent > 100) {
            percent = 100;
        } else if (percent < 0 || Float.isNaN(percent)) {
            percent = 0;
        }
        return mFormat.format(percent) + "%";
    }

    /**
     * Returns up to 10 characters of the first non-empty row, skipping leading ASCII and
     * ideographic spaces; "" when there is no Screen or no text.
     */
    public String getFirstLine() {
        if (screen != null) {
            for (int i = 0; i < screen.size(); i++) {
                if (screen.getContent(i) == null || screen.getContent(i).length() == 0) {
                    continue;
                }
                char[] temps;
                temps = screen.getContent(i).trim().toCharArray();
                String rs = "";
                for (int k = 0; k < temps.length && rs.length() < 10; k++) {
                    char ct = temps[k];
                    if ((ct == '　' || ct == ' ') && rs.length() <= 0) {
                        continue;
                    }
                    rs += ct;
                }
                return rs;
            }
        }
        return "";
    }

    /**
     * 内存的释放
     */
    public void releaseMemory() {
        // Drops the rows; afterwards the position getters report 0, and paging needs flushPage to
        // build a new Screen.
        if (screen != null) {
            this.screen.clear();
            screen = null;
            System.gc();
        }
    }

    /**
     * Returns the raw start offset and total size, with negatives as 0, for callers that compute
     * progress themselves.
     */
    public Pair<Float, Float> getReadProgress()  {
        float temp1 = getStartPosition()*1.0f;
        float temp2 = bookParser.totalSize*1.0f;
        return new Pair<>(temp1 < 0 ? 0 : temp1, temp2 < 0 ? 0 : temp2);
    }

    public void doChangeLanMode() {
        // Converts the header, the footer and the rows already on screen to match the setting;
        // rows read later are converted by nextLine.
        boolean isTransactionLanMode = AppSettings.getInstance().isTransLanMode();
        // The header (book name) and footer (chapter name) are converted with the rows.
        topContent = isTransactionLanMode ? ContentUtils.s2t(topContent) : ContentUtils.t2s(topContent);
        bottomContent = isTransactionLanMode ? ContentUtils.s2t(bottomContent) : ContentUtils.t2s(bottomContent);
        // Without a Screen (as in the constructor) only the header and footer are converted.
        if (screen == null || screen.content == null) {
            return;
        }
        if (isTransactionLanMode) {
            for (int i = 0; i < screen.content.length; i++) {
                screen.content[i] = ContentUtils.s2t(screen.content[i]);
            }
        } else {
            for (int i = 0; i < screen.content.length; i++) {
                screen.content[i] = ContentUtils.t2s(screen.content[i]);
            }
        }
    }

    /**
     * 分页包启涵所有SCreen行的数据
     */
    private static class Screen {
        //行数据
        private String[] content;
        //角标
        private int[] positions;

        //初始化行数据
        public Screen(int num) {
            // One entry per row; null marks a row past the end of the text.
            this.content = new String[num];
            // 多一位存放最后一行的结束位置
            this.positions = new int[num + 1];
        }

        /**
         * Row capacity, not the number of filled rows; getPageSize counts those.
         */
        public synchronized int size() {
            return this.content.length;
        }

        /**
         * Index of the first null row, i.e. how many rows hold text before the end of the book.
         */
        public synchronized int getPageSize() {
            for (int i = 0; i < content.length; i++) {
                if (content[i] == null) {
                    return i;
                }
            }
            return content.length;
        }

        public synchronized void setPosition(int index, int value) {
            this.positions[index] = value;
        }

        public synchronized void setContent(int index, String value) {
            this.content[index] = value;
        }

        public synchronized int getPosition(int i) {
            return this.positions[i];
        }

        public synchronized String getContent(int i) {
            return this.content[i];
        }

        /**
         * Resets each row to null and its start offset to 0.
         */
        synchronized void clear() {
            for (int i = content.length - 1; i >= 0; i--) {
                content[i] = null;
                positions[i] = 0;
            }
        }
    }
}
