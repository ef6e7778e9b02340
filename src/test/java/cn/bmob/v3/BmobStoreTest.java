package cn.bmob.v3;

import android.app.Application;
import android.os.Looper;

import com.api.bb.BBNovel;
import com.api.bb.BBTransCode;
import com.google.gson.Gson;
import com.milevia.bean.BBTale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local Bmob store: the query rules the store, search and list screens rest on, and writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BmobStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void seed() throws Exception {
        File dir = tmp.newFolder("bmob");
        System.setProperty("bmob.store.dir", dir.getPath());
        Bmob.initialize(RuntimeEnvironment.getApplication(), "test");
        // Twelve books n0..n11: rateUp = i, even ones are 武侠, odd ones 言情, every third offline.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("objectId", "o" + i);
            row.put("createdAt", "2020-01-01 00:00:00");
            row.put("updatedAt", "2020-01-01 00:00:00");
            row.put("id", "n" + i);
            row.put("title", "书" + i);
            row.put("rateUp", i);
            row.put("category", i % 2 == 0 ? "武侠" : "言情");
            row.put("onLine", i % 3 != 0);
            rows.add(row);
        }
        Files.write(new File(dir, "BBNovel.json").toPath(), new Gson().toJson(rows).getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void clear() {
        System.clearProperty("bmob.store.dir");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String ids(BmobQuery<BBNovel> q) {
        final List<String> out = new ArrayList<>();
        q.findObjects(new FindListener<BBNovel>() {
            @Override
            public void done(List<BBNovel> list, BmobException e) {
                assertNull(e);
                for (BBNovel n : list) {
                    out.add(n.id);
                }
            }
        });
        idle();
        return String.join(",", out);
    }

    private static BmobQuery<BBNovel> q() {
        return new BmobQuery<>();
    }

    @Test
    public void whereConditions() {
        assertEquals("n3", ids(q().addWhereEqualTo("rateUp", 3)));
        assertEquals("", ids(q().addWhereEqualTo("rateUp", "3")));
        assertEquals("n2,n4,n8,n10", ids(q().addWhereEqualTo("onLine", true).addWhereEqualTo("category", "武侠")));
        assertEquals("n1,n3,n5,n7,n9,n11", ids(q().addWhereNotEqualTo("category", "武侠")));
        assertEquals("n1,n10,n11", ids(q().addWhereContains("title", "1")));
        assertEquals("n2,n5", ids(q().addWhereContainedIn("id", Arrays.asList("n5", "n2", "x"))));
        assertEquals("n0,n1,n2,n3,n4,n5,n6,n7,n8,n9", ids(q())); // Bmob's default limit of 10
    }

    @Test
    public void orAndOrderSkipLimitKeys() throws Exception {
        assertEquals("n1,n11", ids(q().or(Arrays.asList(q().addWhereEqualTo("id", "n1"), q().addWhereContains("title", "11")))));
        BmobQuery<BBNovel> and = q().and(Arrays.asList(q().addWhereEqualTo("category", "武侠"), q().addWhereNotEqualTo("id", "n2")));
        assertEquals("n8,n6,n4", ids(and.order("-rateUp").setSkip(1).setLimit(3)));
        assertEquals("n10,n8", ids(q().order("category,-rateUp").setLimit(2)));

        final JSONArray[] rows = new JSONArray[1];
        new BmobQuery<JSONArray>("BBNovel").addWhereEqualTo("id", "n7").addQueryKeys("title")
                .findObjectsByTable(new QueryListener<JSONArray>() {
                    @Override
                    public void done(JSONArray array, BmobException e) {
                        rows[0] = array;
                    }
                });
        idle();
        JSONObject row = rows[0].getJSONObject(0);
        assertEquals("书7", row.getString("title"));
        assertEquals("o7", row.getString("objectId"));
        assertFalse(row.has("rateUp"));
    }

    private static List<BBTransCode> codes(String transCode) {
        final List<BBTransCode> out = new ArrayList<>();
        new BmobQuery<BBTransCode>().addWhereEqualTo("transCode", transCode).findObjects(new FindListener<BBTransCode>() {
            @Override
            public void done(List<BBTransCode> list, BmobException e) {
                assertNull(e);
                out.addAll(list);
            }
        });
        idle();
        return out;
    }

    @Test
    public void saveFindUpdateDeleteBatch() {
        final BmobException[] err = new BmobException[1];
        final String[] savedId = new String[1];
        BBTransCode code = new BBTransCode();
        code.BID = "u1";
        code.transCode = "c1";
        code.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
                savedId[0] = objectId;
                err[0] = e;
            }
        });
        idle();
        assertNull(err[0]);
        assertEquals(code.getObjectId(), savedId[0]);

        BBTransCode found = codes("c1").get(0);
        assertEquals(savedId[0], found.getObjectId());
        assertEquals("u1", found.BID);
        assertNotNull(found.getCreatedAt());

        found.setValue("BID", "u2");
        assertEquals("u2", found.BID);
        found.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                err[0] = e;
            }
        });
        idle();
        assertNull(err[0]);
        assertEquals("u2", codes("c1").get(0).BID);

        found.delete("missing", new UpdateListener() {
            @Override
            public void done(BmobException e) {
                err[0] = e;
            }
        });
        idle();
        assertEquals(101, err[0].getErrorCode());
        found.delete(found.getObjectId(), new UpdateListener() {
            @Override
            public void done(BmobException e) {
                err[0] = e;
            }
        });
        idle();
        assertNull(err[0]);
        assertTrue(codes("c1").isEmpty());

        BBTransCode a = new BBTransCode();
        a.transCode = "c2";
        BBTransCode b = new BBTransCode();
        b.transCode = "c2";
        final List<BatchResult> results = new ArrayList<>();
        new BmobBatch().insertBatch(Arrays.<BmobObject>asList(a, b)).doBatch(new QueryListListener<BatchResult>() {
            @Override
            public void done(List<BatchResult> list, BmobException e) {
                results.addAll(list);
            }
        });
        idle();
        assertTrue(results.get(0).isSuccess() && results.get(1).isSuccess());
        assertEquals(2, codes("c2").size());

        // A table without a file is an empty result, not an error.
        final List<BBTale> tales = new ArrayList<>();
        new BmobQuery<BBTale>().findObjects(new FindListener<BBTale>() {
            @Override
            public void done(List<BBTale> list, BmobException e) {
                assertNull(e);
                tales.addAll(list);
            }
        });
        idle();
        assertTrue(tales.isEmpty());
    }
}
