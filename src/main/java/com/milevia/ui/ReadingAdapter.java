/*
 * Adapter for the reading shelf that keeps books in mDatas ordered by last read time, newest
 * first. A per-book State holding a page index and offset is kept in stateMap under the book id.
 * setDatas replaces and sorts the list while holding the mDatas lock. getView binds each book with
 * its stored State into a ReadingItemShelfView, hiding null entries. putState and removeState
 * change only the map, which is a synchronized LinkedHashMap and so keeps insertion order.
 */
package com.milevia.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.api.bb.XWorkFavBook;
import com.onedrop.reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReadingAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private final List<XWorkFavBook> mDatas;
    /**
     * Wrapped with synchronizedMap so that single put, get and remove calls may come from
     * different threads.
     */
    private final Map<String, State> stateMap = Collections.synchronizedMap(new LinkedHashMap<String, State>());
    public ReadingAdapter(Context c) {

        mInflater = LayoutInflater.from(c);
        mDatas = new ArrayList<>();
    }

    public boolean putState(String bid, State state){
        // A null or empty id is rejected with false and nothing is stored.
        if(TextUtils.isEmpty(bid)) return false;
        stateMap.put(bid, state);
        return true;
    }

    public State removeState(String bid){
        if(TextUtils.isEmpty(bid)) return null;
        return stateMap.remove(bid);
    }

    /**
     * Finds the book by building a probe with only the id set and calling indexOf, so this relies
     * on XWorkFavBook equality matching on book id. When there is no match, the probe itself is
     * returned instead of null.
     */
    public XWorkFavBook getItemById(String bid){
        if(TextUtils.isEmpty(bid)) return null;
        XWorkFavBook book = new XWorkFavBook();
        book.setBookId(bid);
        synchronized (mDatas) {
            int index = mDatas.indexOf(book);
            if(index >=0){
                book = mDatas.get(index);
            }
        }
        return book;
    }

    public void setDatas(List<XWorkFavBook> books){
        synchronized (mDatas) {
            mDatas.clear();
            mDatas.addAll(books);
            notifyDataSetChanged();
            sortData(mDatas);
        }
        // Notified again after sorting, so the views show the sorted order.
        notifyDataSetChanged();
    }

    private void sortData(List<XWorkFavBook> list){
        try {
            // most recently read first, nulls last
            Collections.sort(list, new Comparator<XWorkFavBook>() {
                @Override
                public int compare(XWorkFavBook lhs, XWorkFavBook rhs) {
                    // Compares last read times in descending order, and puts null entries after
                    // all others. Example: read times 500 and 300 give compare = -1, so 500 comes
                    // first. Equal times give 0, and because Collections.sort is stable those
                    // books keep their incoming order.
                    int r = 0;
                    if(lhs == null && rhs != null){
                        r = 1;
                    }else if(lhs != null && rhs == null){
                        r = -1;
                    }else if(lhs != null && rhs != null) {
                        if (lhs.getLastReadTime() > rhs.getLastReadTime()) {
                            r = -1;
                        } else if (lhs.getLastReadTime() < rhs.getLastReadTime()) {
                            r = 1;
                        }
                    }
                    return r;
                }
            });
        }catch(Exception e){}
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public XWorkFavBook getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getPosition(XWorkFavBook book){
        // Returns -1 when the book is not in the list.
        return mDatas.indexOf(book);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReadingItemShelfView item;
        if (convertView == null) {
            item = (ReadingItemShelfView)mInflater.inflate(R.layout.ft_shelft_item_layout, null);
        } else {
            item = (ReadingItemShelfView) convertView;
        }
        item.setViewWidthWeight(position, 3);
        XWorkFavBook book = getItem(position);
        // A null entry is returned hidden, without being rebound.
        if (book != null) {
            // The state is null for books that have never had one stored.
            ReadingAdapter.State state = stateMap.get(book.getBookId());
            item.setData(book, state);
            item.setVisibility(View.VISIBLE);
        } else {
            item.setVisibility(View.INVISIBLE);
        }
        return item;
    }

    /**
     * The fields are package-private, so they are set and read from within this package.
     */
    public static class State{
        int pageIndex;
        int pageOffset;
    }
}
