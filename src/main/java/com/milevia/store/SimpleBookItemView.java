/*
 * A FrameLayout that shows one BBNovel's title and cover and opens its detail screen when tapped.
 * Every constructor runs initView, which inflates the layout into this view and looks up both
 * child views. setData can therefore be called on any instance, and it stores the novel that the
 * click listener reads later.
 */
package com.milevia.store;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.onedrop.reader.R;
import com.milevia.ui.XWNovelDetailActivity;
import com.milevia.widget.XMViewUtil;

import lib.lhh.fiv.library.FrescoImageView;

public class SimpleBookItemView extends FrameLayout {

    private TextView txtBookName;
    private FrescoImageView ivCover;

    public SimpleBookItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    public SimpleBookItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SimpleBookItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Package-private and null until setData runs; the click listener reads it at tap time.
     */
    BBNovel book;

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.wm_simple_book_item_view, this);
        txtBookName = (TextView) findViewById(R.id.txt_name);
        ivCover = (FrescoImageView) findViewById(R.id.iv_cover);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setData does nothing instead of opening an empty detail screen.
                if (book != null) {
                    getContext().startActivity(XWNovelDetailActivity.Instance(getContext(), book));
                }
            }
        });
    }

    /**
     * book must not be null, since book.title is read directly; calling again replaces the novel
     * that a later tap will open.
     */
    public void setData(BBNovel book) {
        this.book = book;
        XMViewUtil.setText(txtBookName, book.title);
        XMViewUtil.setCoverData(ivCover, this.book.getCover());
    }

}
