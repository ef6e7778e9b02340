/*
 * Adapts the library's two-way refresh listener to a weakly held callback, so the list does not
 * keep that callback reachable. Each event is forwarded only if the callback still exists and its
 * isOk returns true.
 */
package com.minelio.wr;

import java.lang.ref.WeakReference;

import space.sye.z.library.listener.OnBothRefreshListener;

public class RecyleViewOnBothRefreshListener implements OnBothRefreshListener{

    WeakReference<RefreshRecyclerViewBothRefreshCallBack> callbackRef;

    /**
     * Returns null once the callback has been garbage collected, and both events then do nothing.
     */
    RefreshRecyclerViewBothRefreshCallBack getCallback(){
        return callbackRef != null ? callbackRef.get() : null;
    }

    public RecyleViewOnBothRefreshListener(RefreshRecyclerViewBothRefreshCallBack callback){
        callbackRef = new WeakReference<>(callback);
    }
    @Override
    public void onPullDown()
    {
        RefreshRecyclerViewBothRefreshCallBack c = getCallback();
        // The callback's isOk can block a pull-down without the listener being removed. Because
        // the local holds the callback, it cannot be collected before the call.
        if (c != null && c.isOk()) {
            c.onPullDown();
        }
    }

    @Override
    public void onLoadMore()
    {
        RefreshRecyclerViewBothRefreshCallBack c = getCallback();
        // The same guard as for pull-down, applied separately so that each event re-reads the
        // reference.
        if (c != null && c.isOk()) {
            c.onLoadMore();
        }
    }
    public interface RefreshRecyclerViewBothRefreshCallBack extends IRunnableOK {
        public void onPullDown();
        public void onLoadMore();
    }
}
