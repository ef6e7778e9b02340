/*
 * Network-error refresh listener that holds its callback weakly and forwards onRefresh only while
 * that callback is still reachable and reports isOk true. Otherwise the refresh is ignored.
 */
package com.minelio.wr;

import com.milevia.reader.widget.NetworkErrorLayout;

import java.lang.ref.WeakReference;

public class NetworkErrorLayoutOnRefreshListener implements NetworkErrorLayout.OnRefreshListener{
    WeakReference<OnNetErrorRefreshCallback> callbackRef;

    private OnNetErrorRefreshCallback getListener(){
        return callbackRef != null ? callbackRef.get() : null;
    }
    public NetworkErrorLayoutOnRefreshListener(OnNetErrorRefreshCallback callback){
        this.callbackRef = new WeakReference<>(callback);
    }
    @Override
    public void onRefresh()
    {
        // Reading the reference once into a local keeps the object strongly reachable between the
        // checks and the call.
        OnNetErrorRefreshCallback l = getListener();
        if (null != l && l.isOk()){
            l.onRefresh();
        }
    }

    public interface OnNetErrorRefreshCallback extends IRunnableOK{
        public void onRefresh();
    }
}
