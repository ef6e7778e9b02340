/*
 * Base Handler whose subclasses reach their target weakly through getWRObj, which returns null
 * after collection.
 */
package com.minelio.wr;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class WRHandler<T> extends Handler{

    public WeakReference<T> wr;

    public WRHandler(T obj,Looper looper){
        super(looper);
        this.wr = new WeakReference<T>(obj);
    }
    public T getWRObj(){
        return wr != null ? wr.get() : null;
    }
}
