/*
 * Android Handler that forwards each message arriving on its looper to a weakly held callback, so
 * the handler does not keep that callback reachable. Messages are dropped once the callback has
 * been collected.
 */
package com.minelio.wr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MHandler extends Handler
{
    WeakReference<MHandler.IHandleMessage> messageRef;

    public MHandler(Looper looper,MHandler.IHandleMessage message){
        super(looper);
        this.messageRef = new WeakReference<>(message);
    }

    @Override
    public void handleMessage(final Message msg)
    {
        MHandler.IHandleMessage message = null;
        // The field is package-visible and can be reassigned, so it is null-checked even though
        // the constructor sets it.
        if (messageRef != null){
            message = messageRef.get();
        }
        if (message != null){
            // isOk is not consulted here, unlike in the listener wrappers in this package.
            message.handMessage(msg);
        }
    }

    public interface IHandleMessage extends IRunnableOK{
        void handMessage(Message message);
    }
}
