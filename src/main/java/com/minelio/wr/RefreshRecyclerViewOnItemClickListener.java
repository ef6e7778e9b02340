/*
 * Item-click listener for the library's refreshable adapter that passes clicks to a weakly held
 * callback. A click is forwarded with its view holder and position unchanged, and only when the
 * callback is still reachable and its isOk returns true.
 */
package com.minelio.wr;

import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;

public class RefreshRecyclerViewOnItemClickListener implements RefreshRecyclerViewAdapter.OnItemClickListener{

    WeakReference<RefreshRecyclerViewAdapterOnItemClickListenerCallBack> callbackRef;

    /**
     * Returns null both when the field is null and after the callback has been collected.
     */
    private RefreshRecyclerViewAdapterOnItemClickListenerCallBack getCallBook(){
        return callbackRef != null ? callbackRef.get() : null;
    }
    public RefreshRecyclerViewOnItemClickListener(RefreshRecyclerViewAdapterOnItemClickListenerCallBack callBack){
        this.callbackRef = new WeakReference<>(callBack);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder vh, int position)
    {
        RefreshRecyclerViewAdapterOnItemClickListenerCallBack bk = getCallBook();
        // If either check fails, the click is silently dropped. Nothing is queued or retried.
        if (null != bk && bk.isOk()){
            bk.onItemClick(vh, position);
        }
    }

    public interface RefreshRecyclerViewAdapterOnItemClickListenerCallBack extends IRunnableOK
    {

        public void onItemClick(RecyclerView.ViewHolder vh, int position);
    }
}
