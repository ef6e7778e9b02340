// Stand-in for the Bmob Android SDK's BmobQuery: runs the query over a table of the local store
// (BmobStore). Conditions: equal / not equal (JSON values compared by type: numbers numerically,
// booleans, strings; an array field matches when one element does), contains (substring),
// contained in, or / and of sub-queries; then order ("a,-b"), skip, limit (10 unless set, at most
// 500) and the kept keys.
package cn.bmob.v3;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

public class BmobQuery<T> {
    /** Accepted for the code's sake: the store is local, so every query reads it afresh. */
    public enum CachePolicy {
        /**
         * Only two of the Bmob SDK's cache policies are declared here; the SDK's enum also has
         * others, such as IGNORE_CACHE and NETWORK_ONLY.
         */
        NETWORK_ELSE_CACHE, CACHE_THEN_NETWORK
    }

    private final String tableName;
    // key -> operator ("eq", "ne", "contains", "in") -> value; an equality replaces the others.
    private final Map<String, Map<String, Object>> where = new LinkedHashMap<>();
    private List<BmobQuery<T>> or;
    private List<BmobQuery<T>> and;
    private String order;
    private int skip;
    private int limit = 10;
    private String keys;

    public BmobQuery() {
        this(null);
    }

    public BmobQuery(String tableName) {
        this.tableName = tableName;
    }

    private BmobQuery<T> where(String key, String op, Object value) {
        Map<String, Object> ops = where.get(key);
        if (ops == null || op.equals("eq") || ops.containsKey("eq")) {
            ops = new LinkedHashMap<>();
            where.put(key, ops);
        }
        ops.put(op, value);
        return this;
    }

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        return where(key, "eq", value);
    }

    public BmobQuery<T> addWhereNotEqualTo(String key, Object value) {
        return where(key, "ne", value);
    }

    public BmobQuery<T> addWhereContains(String key, String value) {
        return where(key, "contains", value);
    }

    public BmobQuery<T> addWhereContainedIn(String key, Collection<?> values) {
        return where(key, "in", new ArrayList<Object>(values));
    }

    public BmobQuery<T> or(List<BmobQuery<T>> queries) {
        or = queries;
        return this;
    }

    public BmobQuery<T> and(List<BmobQuery<T>> queries) {
        and = queries;
        return this;
    }

    public BmobQuery<T> order(String order) {
        this.order = order;
        return this;
    }

    public BmobQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public BmobQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public BmobQuery<T> addQueryKeys(String keys) {
        this.keys = keys;
        return this;
    }

    public BmobQuery<T> setCachePolicy(CachePolicy policy) {
        return this;
    }

    /**
     * Rows mapped to the listener's type argument (new FindListener<Bean>(){...}); the table is
     * the one named in the constructor, else that class's simple name.
     */
    public void findObjects(final FindListener<T> listener) {
        // The table is read, filtered and mapped on the calling thread, and only the listener call
        // is posted to the main looper, unlike the Bmob SDK, which runs the query as a network
        // request off the caller's thread.
        List<T> found = null;
        BmobException error = null;
        try {
            Type type = rowType(listener);
            Class<?> raw = type instanceof ParameterizedType
                    ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
            found = new ArrayList<>();
            for (JsonElement row : run(tableName != null ? tableName : raw.getSimpleName())) {
                @SuppressWarnings("unchecked")
                T bean = (T) BmobStore.GSON.fromJson(row, type);
                found.add(bean);
            }
        } catch (BmobException e) {
            error = e;
        } catch (JsonParseException e) {
            error = new BmobException(9002, e.getMessage());
        }
        final List<T> list = error == null ? found : null;
        final BmobException e = error;
        BmobStore.post(() -> listener.done(list, e));
    }

    /** Rows as they are stored, from the table named in the constructor. */
    public void findObjectsByTable(final QueryListener<JSONArray> listener) {
        JSONArray found = null;
        BmobException error = null;
        try {
            found = new JSONArray(run(tableName).toString());
        } catch (BmobException e) {
            error = e;
        } catch (JSONException e) {
            error = new BmobException(9002, e.getMessage());
        }
        final JSONArray array = found;
        final BmobException e = error;
        BmobStore.post(() -> listener.done(array, e));
    }

    private static Type rowType(FindListener<?> listener) throws BmobException {
        Class<?> c = listener.getClass();
        while (c.getSuperclass() != FindListener.class) {
            c = c.getSuperclass();
        }
        Type type = c.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class || arg instanceof ParameterizedType) {
                return arg;
            }
        }
        throw new BmobException(9015, "the row class is not given as FindListener's type argument");
    }

    JsonArray run(String table) throws BmobException {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : BmobStore.read(table)) {
            if (row.isJsonObject() && matches(row.getAsJsonObject())) {
                rows.add(row.getAsJsonObject());
            }
        }
        if (order != null && !order.trim().isEmpty()) {
            final String[] fields = order.split(",");
            Collections.sort(rows, (a, b) -> {
                for (String f : fields) {
                    f = f.trim();
                    boolean desc = f.startsWith("-");
                    String key = desc ? f.substring(1) : f;
                    int c = compare(a.get(key), b.get(key));
                    if (c != 0) {
                        return desc ? -c : c;
                    }
                }
                return 0;
            });
        }
        JsonArray out = new JsonArray();
        int end = Math.min(rows.size(), Math.max(skip, 0) + Math.min(limit, 500));
        for (int i = Math.max(skip, 0); i < end; i++) {
            out.add(keys == null ? rows.get(i) : keep(rows.get(i)));
        }
        return out;
    }

    private JsonObject keep(JsonObject row) {
        JsonObject kept = new JsonObject();
        List<String> names = new ArrayList<>();
        for (String k : keys.split(",")) {
            names.add(k.trim());
        }
        names.add("objectId");
        names.add("createdAt");
        names.add("updatedAt");
        for (String k : names) {
            if (row.has(k)) {
                kept.add(k, row.get(k));
            }
        }
        return kept;
    }

    boolean matches(JsonObject row) {
        for (Map.Entry<String, Map<String, Object>> cond : where.entrySet()) {
            JsonElement field = row.get(cond.getKey());
            for (Map.Entry<String, Object> op : cond.getValue().entrySet()) {
                boolean ok;
                switch (op.getKey()) {
                    case "eq":
                        ok = equal(field, op.getValue());
                        break;
                    case "ne":
                        ok = !equal(field, op.getValue());
                        break;
                    case "contains":
                        ok = contains(field, (String) op.getValue());
                        break;
                    default: // "in"
                        ok = false;
                        for (Object v : (List<?>) op.getValue()) {
                            ok |= equal(field, v);
                        }
                }
                if (!ok) {
                    return false;
                }
            }
        }
        if (or != null && !or.isEmpty()) {
            boolean any = false;
            for (BmobQuery<T> q : or) {
                any |= q.matches(row);
            }
            if (!any) {
                return false;
            }
        }
        if (and != null) {
            for (BmobQuery<T> q : and) {
                if (!q.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean equal(JsonElement field, Object value) {
        JsonElement v = BmobStore.GSON.toJsonTree(value);
        if (field == null || field.isJsonNull()) {
            return v.isJsonNull();
        }
        if (field.isJsonArray() && !v.isJsonArray()) {
            for (JsonElement item : field.getAsJsonArray()) {
                if (equal(item, value)) {
                    return true;
                }
            }
            return false;
        }
        if (field.isJsonPrimitive() && v.isJsonPrimitive()) {
            JsonPrimitive a = field.getAsJsonPrimitive();
            JsonPrimitive b = v.getAsJsonPrimitive();
            if (a.isNumber() && b.isNumber()) {
                return a.getAsBigDecimal().compareTo(b.getAsBigDecimal()) == 0;
            }
            if (a.isNumber() || b.isNumber() || a.isBoolean() != b.isBoolean()) {
                return false;
            }
        }
        return field.equals(v);
    }

    private static boolean contains(JsonElement field, String part) {
        if (field == null || part == null) {
            return false;
        }
        if (field.isJsonArray()) {
            for (JsonElement item : field.getAsJsonArray()) {
                if (contains(item, part)) {
                    return true;
                }
            }
            return false;
        }
        return field.isJsonPrimitive() && field.getAsJsonPrimitive().isString()
                && field.getAsString().contains(part);
    }

    /** Missing or null first, then numbers, strings, objects, arrays, booleans. */
    private static int compare(JsonElement a, JsonElement b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        switch (ra) {
            case 1:
                return a.getAsBigDecimal().compareTo(b.getAsBigDecimal());
            case 2:
                return a.getAsString().compareTo(b.getAsString());
            case 5:
                return Boolean.compare(a.getAsBoolean(), b.getAsBoolean());
            default:
                return 0;
        }
    }

    private static int rank(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return 0;
        }
        if (e.isJsonObject()) {
            return 3;
        }
        if (e.isJsonArray()) {
            return 4;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isNumber() ? 1 : p.isString() ? 2 : 5;
    }
}
