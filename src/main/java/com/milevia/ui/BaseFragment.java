package com.milevia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Base of the app's fragments: from onCreate to onDestroy it is registered on the bus and gets
 * every XMessage in handleMessage on the main thread.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HermesEventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        HermesEventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Subclasses override this for their own codes. Here 270, the simplified/traditional switch,
     * redraws the rows of a fragment whose view is up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage msg) {
        if (msg.what == MessageManager.MSG_FT_UI_REFRSH && getView() != null) {
            refreshList();
        }
    }

    /**
     * Redraws the list from the items held; nothing to redraw here.
     */
    protected void refreshList() {
    }
}
