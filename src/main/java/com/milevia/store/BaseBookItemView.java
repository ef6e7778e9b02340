/*
 * Card view for one book that inflates its item layout and caches the title, author, brief,
 * category and cover views. setData binds a book to those views and records it in a field. A click
 * opens the detail screen for whichever book that field holds at click time.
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

import cn.bmob.v3.Bmob;

import com.api.bb.BBNovel;
import com.onedrop.reader.R;
import com.milevia.ui.XWNovelDetailActivity;
import com.milevia.widget.XMViewUtil;

import lib.lhh.fiv.library.FrescoImageView;

public class BaseBookItemView extends FrameLayout {
    private TextView txtName;
    private TextView txtAuthor;
    private TextView txtBrief;
    private TextView txtCategory;

    private FrescoImageView ivCover;

    public BaseBookItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BaseBookItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaseBookItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.wm_base_book_item_view, this);
        // The listener is attached once and reads the novel field when clicked. Rebinding the view
        // through setData therefore changes which book opens without replacing the listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent is built with the Bmob application context but started from this
                // view's own context.
                getContext().startActivity(XWNovelDetailActivity.Instance(Bmob.getApplicationContext(), novel));
            }
        });
        txtName = (TextView) root.findViewById(R.id.txt_name);
        txtAuthor = (TextView) root.findViewById(R.id.txt_author);
        txtBrief = (TextView) root.findViewById(R.id.txt_brief);
        txtCategory = (TextView) root.findViewById(R.id.txt_category);
        ivCover = (FrescoImageView) root.findViewById(R.id.iv_cover);
    }

    /**
     * The book most recently passed to setData, package-visible and read by the click listener.
     */
    BBNovel novel;
    public void setData(BBNovel novel){
        this.novel = novel;
        XMViewUtil.setText(txtName, novel.title);
        XMViewUtil.setText(txtAuthor, novel.author);
        XMViewUtil.setText(txtCategory, novel.category);
        XMViewUtil.setText(txtBrief, novel.brief);

        // The cover value comes from the novel's getCover method rather than from a field.
        XMViewUtil.setCoverData(ivCover, this.novel.getCover());
    }
}
