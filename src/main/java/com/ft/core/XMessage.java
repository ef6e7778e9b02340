/*
 * Plain holder for a message code, two int arguments and an object payload, filled in by the
 * static obtain factories.
 */
package com.ft.core;

public class XMessage {
    public int what;
    public int arg1;
    public int arg2;
    public Object obj;

    /**
     * Allocates a fresh instance on each call; nothing is pooled or recycled.
     */
    public static XMessage obtain() {
        return new XMessage();
    }

    public static XMessage obtain(int what) {
        XMessage message = XMessage.obtain();
        message.what = what;
        return message;
    }

    public static XMessage obtain(int what, int arg1,
                                  int arg2, Object obj) {
        XMessage message = XMessage.obtain();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj  = obj;
        return message;
    }
}
