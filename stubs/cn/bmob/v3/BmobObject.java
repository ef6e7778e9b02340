// Stand-in for the Bmob Android SDK's BmobObject: a row of the table named after the subclass,
// saved, updated and deleted in the local store (BmobStore). Rows are the object serialised with
// Gson by field name, these three fields included.
package cn.bmob.v3;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobObject implements Serializable {
    private String objectId;
    private String createdAt;
    private String updatedAt;
    // Values set by name with setValue: written over the row on the next save or update.
    private transient Map<String, Object> values;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /** Sets the named field (where the class declares it) and writes the value on the next save or update. */
    public void setValue(String key, Object value) {
        if (values == null) {
            values = new LinkedHashMap<>();
        }
        values.put(key, value);
        for (Class<?> c = getClass(); c != BmobObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(key);
                field.setAccessible(true);
                field.set(this, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException | IllegalArgumentException e) {
                return;
            }
        }
    }

    /** This object as a row: its fields by name (nulls left out), then the values set by name. */
    JsonObject toRow() {
        JsonObject row = BmobStore.GSON.toJsonTree(this).getAsJsonObject();
        if (values != null) {
            for (Map.Entry<String, Object> v : values.entrySet()) {
                if (v.getValue() == null) {
                    row.remove(v.getKey());
                } else {
                    row.add(v.getKey(), BmobStore.GSON.toJsonTree(v.getValue()));
                }
            }
        }
        return row;
    }

    String tableName() {
        return getClass().getSimpleName();
    }

    /** Row this object was saved as: sets its objectId and times. */
    void savedAs(JsonObject row) {
        objectId = row.get("objectId").getAsString();
        createdAt = row.get("createdAt").getAsString();
        updatedAt = row.get("updatedAt").getAsString();
        values = null;
    }

    /** Inserts this object as a new row; the listener gets the new objectId. */
    public void save(final SaveListener<String> listener) {
        BmobException error = null;
        try {
            synchronized (BmobStore.LOCK) {
                JsonArray rows = BmobStore.read(tableName());
                JsonObject row = BmobStore.insert(rows, this);
                BmobStore.write(tableName(), rows);
                savedAs(row);
            }
        } catch (BmobException e) {
            error = e;
        }
        final BmobException e = error;
        final String id = e == null ? objectId : null;
        BmobStore.post(() -> listener.done(id, e));
    }

    /** Writes this object's non-null fields, and the values set by name, over the row with its objectId. */
    public void update(UpdateListener listener) {
        update(objectId, listener);
    }

    public void update(String objectId, final UpdateListener listener) {
        BmobException error = null;
        try {
            synchronized (BmobStore.LOCK) {
                JsonArray rows = BmobStore.read(tableName());
                int i = rowIndex(rows, objectId);
                JsonObject row = rows.get(i).getAsJsonObject();
                for (Map.Entry<String, JsonElement> field : toRow().entrySet()) {
                    if (!field.getKey().equals("objectId") && !field.getKey().equals("createdAt")) {
                        row.add(field.getKey(), field.getValue());
                    }
                }
                if (values != null) {
                    for (Map.Entry<String, Object> v : values.entrySet()) {
                        if (v.getValue() == null) {
                            row.remove(v.getKey());
                        }
                    }
                }
                row.addProperty("updatedAt", BmobStore.now());
                BmobStore.write(tableName(), rows);
                this.objectId = objectId;
                updatedAt = row.get("updatedAt").getAsString();
                createdAt = row.has("createdAt") ? row.get("createdAt").getAsString() : createdAt;
                values = null;
            }
        } catch (BmobException e) {
            error = e;
        }
        final BmobException e = error;
        BmobStore.post(() -> listener.done(e));
    }

    /** The index of objectId's row: 9006 without an id, 101 when no row has it. */
    private static int rowIndex(JsonArray rows, String objectId) throws BmobException {
        if (objectId == null || objectId.isEmpty()) {
            throw new BmobException(9006, "objectId is null");
        }
        int i = BmobStore.indexOf(rows, objectId);
        if (i < 0) {
            throw new BmobException(101, "object not found for " + objectId);
        }
        return i;
    }

    /** Removes the row with the given objectId from this object's table. */
    public void delete(String objectId, final UpdateListener listener) {
        BmobException error = null;
        try {
            synchronized (BmobStore.LOCK) {
                JsonArray rows = BmobStore.read(tableName());
                rows.remove(rowIndex(rows, objectId));
                BmobStore.write(tableName(), rows);
            }
        } catch (BmobException e) {
            error = e;
        }
        final BmobException e = error;
        BmobStore.post(() -> listener.done(e));
    }
}
