package com.api.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.api.bb.BookModelParser;
import com.api.client.ClientUserData;
import com.api.client.StaticsLogService;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.milevia.xw.ui.util.AppSettings;
import com.onedrop.reader.host.AppTestBase;
import com.onedrop.reader.host.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Background jobs on the API stand-in: the parser-rule sync and the statistics upload. */
public class BackgroundJobsTest extends AppTestBase {

    @After
    public void stopWorker() {
        ShelfDataSyncService.Destroy();
    }

    @Test
    public void parserSyncReplacesTheDefaultRulesWithTheApisAndSavesThem() throws Exception {
        ParserModel builtIn = ParserModel.newDefault(); // a fresh install's rules, never synced
        app.setParserModel(builtIn);
        AppSettings.getInstance().saveParserModel(builtIn);
        AppSettings.getInstance().saveParserModelSyncTime(-1);
        AppSettings.getInstance().saveSyncTime(); // the shelf is not due: only the rules are
        ShelfDataSyncService.Init();
        ShelfDataSyncService.Load(true); // as the splash does: the sync worker starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // its first check

        assertTrue(Host.idleUntil(() -> app.getParserModel() != builtIn && AppSettings.getInstance().getSaveParserModelSyncTime() > 0, 10000));
        ParserModel saved = AppSettings.getInstance().getParserModel();
        for (int type : builtIn.parserMap.keySet()) {
            BookModelParser fetched = app.getParserModel().getParserByType(type);
            assertEquals(Host.sites.baseUrl(type), fetched.baseUrl);
            assertEquals(builtIn.getParserByType(type).divkey, fetched.divkey);
            assertEquals(fetched.baseUrl, saved.getParserByType(type).baseUrl);
        }
        assertTrue(System.currentTimeMillis() - AppSettings.getInstance().getSaveParserModelSyncTime() < 60000);
        // the fetchers now read the sites the fetched rules name
        assertEquals("九霄剑歌", BookContentFetcherCollection.getContentFetcher("3__/book/301/").getBook("3__/book/301/", null).title);
    }

    @Test
    public void statisticsUploadStoredSearchKeysAndBookErrorsInBatchesAndDeleteThemOnceAnswered() throws Exception {
        // this test's process: the service started as XApp.onCreate starts it, on this test's database
        ReflectionHelpers.setStaticField(StaticsLogService.class, "sInstance", null);
        StaticsLogService.getInstance().init(app);
        Dao<ClientUserData, Integer> logs = app.getDBHelper().getLogDao();
        Set<String> mine = new HashSet<>();
        for (int i = 0; i < 11; i++) { // book errors stored while the server could not be reached
            ClientUserData e = ClientUserData.instanceForBookOffline("9__txt/9" + (50 + i));
            logs.create(e);
            mine.add(e.getContent());
        }
        String keys = "山城旧事,青锋行,";
        mine.add(keys);
        int before = Host.api.reports().size();
        StaticsLogService.sendLog(ClientUserData.instanceForSearchKey(keys)); // as the search screen does on closing

        Set<String> arrived = new HashSet<>();
        List<Integer> batches = new ArrayList<>();
        assertTrue(Host.idleUntil(() -> {
            arrived.clear();
            batches.clear();
            List<String> all = Host.api.reports();
            for (String report : all.subList(before, all.size())) {
                int n = 0;
                for (JsonElement row : new JsonParser().parse(report).getAsJsonArray()) {
                    arrived.add(row.getAsJsonObject().get("content").getAsString());
                    n++;
                }
                batches.add(n);
            }
            return arrived.containsAll(mine);
        }, 15000));
        assertTrue(batches.toString(), batches.contains(StaticsLogService.LIMIT_SIZE_DEFAULT));
        for (int n : batches) assertTrue(batches.toString(), n <= StaticsLogService.LIMIT_SIZE_DEFAULT);
        assertTrue(Host.idleUntil(() -> stored(logs, mine).isEmpty(), 5000));

        // a server that does not answer "code":0 leaves the rows stored; the next wake-up sends them
        Host.api.refuseReports(true);
        try {
            StaticsLogService.sendLog(ClientUserData.instanceForSearchKey("雨巷,"));
            assertTrue(Host.idleUntil(() -> Host.api.refused() > 0, 15000));
        } finally {
            Host.api.refuseReports(false);
        }
        Set<String> later = new HashSet<>(Arrays.asList("雨巷,", "星海,"));
        assertEquals(1, stored(logs, later).size());
        StaticsLogService.sendLog(ClientUserData.instanceForSearchKey("星海,"));
        assertTrue(Host.idleUntil(() -> stored(logs, later).isEmpty(), 15000));
        String last = String.join("", Host.api.reports());
        assertTrue(last.contains("雨巷,") && last.contains("星海,"));
    }

    /** The stored log rows whose content is one of contents. */
    private static List<String> stored(Dao<ClientUserData, Integer> logs, Set<String> contents) {
        List<String> out = new ArrayList<>();
        try {
            for (ClientUserData d : logs.queryForAll()) if (contents.contains(d.getContent())) out.add(d.getContent());
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
