/*
 * Loading-dialog contract for activities: show it with one message or a list, with an optional
 * cancelable flag and cancel or key listeners, then dismiss it, check whether it is visible, or
 * change the message of the current dialog.
 */
package com.ft.core.activity;

import android.content.DialogInterface;

import java.util.List;

public interface IActivity {
    void showLoading();
    void showLoading(String msg);
    void showLoading(String msg, boolean cancelable);
    void showLoading(String msg, boolean cancelable, DialogInterface.OnCancelListener cancelListener);

    void showLoading(String msg, boolean cancelable, DialogInterface.OnKeyListener keyListener);
    void showLoading(String msg, boolean cancelable, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnKeyListener keyListener);

    void showLoading(final List<String> msgList);

    void showLoading(List<String> msgList, boolean cancelable);

    void showLoading(List<String> msgList, boolean cancelable, DialogInterface.OnCancelListener cancelListener);


    void showLoading(List<String> msgList, boolean cancelable, DialogInterface.OnKeyListener keyListener);

    /**
     * The most complete form; in both base activities every other showLoading overload ends up
     * here.
     */
    void showLoading(final List<String> msgList, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener, final DialogInterface.OnKeyListener keyListener);

    void dismissLoading();

    boolean isShowingLoading();

    void setLoadingMessage(final List<String> msgList);
}
