// Stands in for xiaofei.library:hermes-eventbus (not served in any Maven repository). The real
// library carries EventBus events between processes; under Robolectric the app runs in one
// process, so this hands every call on to greenrobot EventBus's default bus (served).
package xiaofei.library.hermeseventbus;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

public class HermesEventBus {
    private static final HermesEventBus INSTANCE = new HermesEventBus();

    public static HermesEventBus getDefault() {
        return INSTANCE;
    }

    public void init(Context context) {
        // one process: nothing to connect
    }

    public void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
