/*
 * Runnable whose subclasses reach their target weakly and must handle a null from getWRObj.
 */
package com.minelio.wr;

import java.lang.ref.WeakReference;

public abstract class WRRunnable<T> implements Runnable{
    public WeakReference<T> wr;

    public WRRunnable(T obj){
        this.wr = new WeakReference<>(obj);
    }

    public T getWRObj(){
        return wr != null ? wr.get() : null;
    }
}
