package com.download;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.api.bb.BaseBook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderScratchBindTest {
    @After
    public void tearDown() {
        LocalDownloadManagerService.Destroy();
    }

    @Test
    public void binds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentDownloadManager svc = Robolectric.setupService(ContentDownloadManager.class);
        IBinder binder = svc.onBind(new Intent(ContentDownloadManager.class.getName()));
        assertNotNull(binder);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ContentDownloadManager.class), binder);
        final List<String> events = new ArrayList<>();
        LocalDownloadManagerService.register(new LocalDownloadManagerService.LoalDownloadCallBack() {
            public void onDownloadStateChanged(String bookId, int process, int max) { events.add("chg " + bookId + " " + process + "/" + max + " main=" + (Looper.myLooper() == Looper.getMainLooper())); }
            public void onDownloadStateFinished(String bookId, boolean isSuc) { events.add("fin " + bookId + " " + isSuc); }
            public void onDownloadDeleted(String bookId) { events.add("del " + bookId); }
        });
        LocalDownloadManagerService.Init();
        shadowOf(Looper.getMainLooper()).idle();
        LocalDownloadManagerService s = LocalDownloadManagerService.Instance();
        assertNotNull(s);
        BaseBook b = new BaseBook();
        b.setBookId("x1").setName("n").setDirId("d").setChapterCount(3);
        s.startDownloadBook(b);
        for (int i = 0; i < 50; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("STATE " + s.getDownloadState("x1") + " EVENTS " + events);
        s.deleteDownloadTask("x1");
        for (int i = 0; i < 20; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("EVENTS2 " + events);
        assertFalse(events.isEmpty());
    }
}
