// Stand-in for the Bmob Android SDK's BmobBatch: inserts several objects into the local store in
// one go (at most 50, as Bmob allows), one BatchResult per object in the order given.
package cn.bmob.v3;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListListener;

public class BmobBatch {
    private final List<BmobObject> inserts = new ArrayList<>();

    public BmobBatch insertBatch(List<BmobObject> objects) {
        inserts.addAll(objects);
        return this;
    }

    public void doBatch(final QueryListListener<BatchResult> listener) {
        List<BatchResult> results = null;
        BmobException error = null;
        try {
            if (inserts.size() > 50) {
                throw new BmobException(9005, "a batch holds at most 50 objects");
            }
            // The inserts and file writes run on the calling thread, and only the listener call is
            // posted to the main looper, unlike the Bmob SDK, which sends the batch over the
            // network off the caller's thread.
            synchronized (BmobStore.LOCK) {
                Map<String, JsonArray> tables = new LinkedHashMap<>();
                List<JsonObject> rows = new ArrayList<>();
                for (BmobObject obj : inserts) {
                    JsonArray table = tables.get(obj.tableName());
                    if (table == null) {
                        table = BmobStore.read(obj.tableName());
                        tables.put(obj.tableName(), table);
                    }
                    rows.add(BmobStore.insert(table, obj));
                }
                for (Map.Entry<String, JsonArray> table : tables.entrySet()) {
                    BmobStore.write(table.getKey(), table.getValue());
                }
                results = new ArrayList<>();
                for (int i = 0; i < inserts.size(); i++) {
                    inserts.get(i).savedAs(rows.get(i));
                    results.add(new BatchResult(null));
                }
            }
        } catch (BmobException e) {
            error = e;
        }
        final List<BatchResult> list = results;
        final BmobException e = error;
        BmobStore.post(() -> listener.done(list, e));
    }
}
