package com.onedrop.reader;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.ft.core.XMessage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import taobe.tec.jcc.JChineseConvertor;
import xiaofei.library.hermeseventbus.HermesEventBus;

/** The jobs the app rests on in the library stand-ins: events, S/T conversion, permission result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryStandInsTest {

    public static class Subscriber {
        final List<Integer> received = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void handleMessage(XMessage msg) {
            received.add(msg.what);
        }
    }

    @Test
    public void hermesEventBusDeliversXMessageToSubscriber() {
        Subscriber subscriber = new Subscriber();
        HermesEventBus.getDefault().register(subscriber);
        HermesEventBus.getDefault().post(XMessage.obtain(1025));
        HermesEventBus.getDefault().unregister(subscriber);
        HermesEventBus.getDefault().post(XMessage.obtain(1026));
        assertEquals(List.of(1025), subscriber.received);
    }

    @Test
    public void chineseConvertorConvertsBothWays() throws Exception {
        JChineseConvertor convertor = JChineseConvertor.getInstance();
        assertEquals("簡體中文書", convertor.s2t("简体中文书"));
        assertEquals("简体中文书", convertor.t2s("簡體中文書"));
        assertEquals('書', convertor.s2t('书'));
    }

    static class PermissionHost implements EasyPermissions.PermissionCallbacks {
        int annotatedRuns, otherCodeRuns;
        final List<String> granted = new ArrayList<>(), denied = new ArrayList<>();

        @AfterPermissionGranted(123)
        private void checkPermissions() {
            annotatedRuns++;
        }

        @AfterPermissionGranted(7)
        private void otherRequest() {
            otherCodeRuns++;
        }

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            granted.addAll(perms);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            denied.addAll(perms);
        }
    }

    @Test
    public void permissionResultReachesAnnotatedMethodOfItsRequestCode() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        PermissionHost host = new PermissionHost();

        EasyPermissions.onRequestPermissionsResult(123, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, host);
        assertEquals(0, host.annotatedRuns);
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), host.denied);

        EasyPermissions.onRequestPermissionsResult(123, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}, host);
        assertEquals(1, host.annotatedRuns);
        assertEquals(0, host.otherCodeRuns);
        assertEquals(3, host.granted.size());
    }
}
