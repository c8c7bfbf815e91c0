// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree (Gson), loaded once from
// the file named by system property "stubs.database" (default "stubs/database.json").
package com.google.firebase.database;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FirebaseDatabase {

    static final Gson GSON = new Gson();
    private static FirebaseDatabase sInstance;

    private JsonElement mRoot = new JsonObject();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
            String file = System.getProperty("stubs.database", "stubs/database.json");
            try {
                sInstance.mRoot = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), UTF_8));
            } catch (IOException | JsonParseException e) {
                Log.w("FirebaseDatabase", "Cannot read " + file + ", starting empty", e);
            }
        }
        return sInstance;
    }

    /**
     * Ignored here. The library turns on the disk cache and throws if this is called after the
     * database is already in use.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Deep copy of the node at path, or null when there is none. */
    synchronized JsonElement read(String path) {
        JsonElement node = mRoot;
        for (String key : segments(path)) {
            node = node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
            if (node == null || node.isJsonNull())
                return null;
        }
        return node.deepCopy();
    }

    /** Puts value at path, creating parent objects. */
    synchronized void write(String path, JsonElement value) {
        String[] keys = segments(path);
        JsonObject parent = mRoot.getAsJsonObject();
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(parent.get(keys[i]) instanceof JsonObject))
                parent.add(keys[i], new JsonObject());
            parent = parent.getAsJsonObject(keys[i]);
        }
        // Replaces the node in memory at once. The library's setValue is asynchronous and returns
        // a Task.
        parent.add(keys[keys.length - 1], value);
    }

    /** Joins slash paths, dropping empty segments: ("a", "/b//c/") gives "a/b/c". */
    static String join(String base, String path) {
        StringBuilder sb = new StringBuilder(base);
        for (String key : segments(path))
            sb.append(sb.length() > 0 ? "/" : "").append(key);
        return sb.toString();
    }

    private static String[] segments(String path) {
        return path == null ? new String[0]
                : Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
