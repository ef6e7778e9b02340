// Part of the Bmob stand-in: the local store behind it. Each table is the file <Table>.json in the
// store folder, a JSON array of row objects; every row carries "objectId", "createdAt" and
// "updatedAt" ("yyyy-MM-dd HH:mm:ss"). A missing file is an empty table. Writes rewrite the file.
package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import cn.bmob.v3.exception.BmobException;

final class BmobStore {
    static final Gson GSON = new Gson();
    static final Object LOCK = new Object();
    // Bmob's own rule for table names: a letter first, then letters, digits or underscores.
    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    private BmobStore() {
    }

    static File dir() throws BmobException {
        File dir = Bmob.storeDir;
        if (dir == null) {
            throw new BmobException(9001, "Bmob.initialize(Context, String) has not been called");
        }
        return dir;
    }

    private static File file(String table) throws BmobException {
        if (table == null || !TABLE_NAME.matcher(table).matches()) {
            throw new BmobException(9013, "invalid table name: " + table);
        }
        return new File(dir(), table + ".json");
    }

    static JsonArray read(String table) throws BmobException {
        File f = file(table);
        synchronized (LOCK) {
            if (!f.exists()) {
                return new JsonArray();
            }
            try {
                JsonElement all = new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                if (!all.isJsonArray()) {
                    throw new BmobException(9002, f.getName() + " is not a JSON array");
                }
                return all.getAsJsonArray();
            } catch (IOException e) {
                throw new BmobException(9015, e.toString());
            } catch (JsonParseException e) {
                throw new BmobException(9002, f.getName() + ": " + e.getMessage());
            }
        }
    }

    static void write(String table, JsonArray rows) throws BmobException {
        File f = file(table);
        synchronized (LOCK) {
            try {
                File tmp = new File(f.getPath() + ".tmp");
                Files.write(tmp.toPath(), GSON.toJson(rows).getBytes(StandardCharsets.UTF_8));
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new BmobException(9015, e.toString());
            }
        }
    }

    static int indexOf(JsonArray rows, String objectId) {
        for (int i = 0; i < rows.size(); i++) {
            JsonElement id = rows.get(i).getAsJsonObject().get("objectId");
            if (id != null && id.isJsonPrimitive() && id.getAsString().equals(objectId)) {
                return i;
            }
        }
        return -1;
    }

    /** Appends obj as a new row with a fresh objectId and both times set to now; returns the row. */
    static JsonObject insert(JsonArray rows, BmobObject obj) {
        String id;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
            }
            id = sb.toString();
        } while (indexOf(rows, id) >= 0);
        String now = now();
        JsonObject row = obj.toRow();
        row.addProperty("objectId", id);
        row.addProperty("createdAt", now);
        row.addProperty("updatedAt", now);
        rows.add(row);
        return row;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A random id kept in the store folder, made on first use, so it stays the same per install. */
    static String installationId() {
        synchronized (LOCK) {
            try {
                File f = new File(dir(), "installation_id");
                if (f.exists()) {
                    String id = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
                    if (!id.isEmpty()) {
                        return id;
                    }
                }
                String id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
                Files.write(f.toPath(), id.getBytes(StandardCharsets.UTF_8));
                return id;
            } catch (BmobException e) {
                throw new IllegalStateException(e.getMessage());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Listeners are called back on the main thread, as from the cloud. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
