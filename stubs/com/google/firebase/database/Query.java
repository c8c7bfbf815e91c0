// Stand-in for Firebase's Query: a path with an optional orderByChild(..).equalTo(..) filter,
// answered from the in-memory tree on the main looper, as the real client answers.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public class Query {

    final FirebaseDatabase mDb;
    final String mPath;
    private final String mOrderBy;
    private final String mEqualTo;

    Query(FirebaseDatabase db, String path, String orderBy, String equalTo) {
        mDb = db;
        mPath = path;
        mOrderBy = orderBy;
        mEqualTo = equalTo;
    }

    /**
     * No ordering is applied here, so children still come back in key order. The library returns
     * them ordered by this child's value.
     */
    public Query orderByChild(String key) {
        return new Query(mDb, mPath, key, mEqualTo);
    }

    public Query equalTo(String value) {
        return new Query(mDb, mPath, mOrderBy, value);
    }

    /** Takes a snapshot now and posts it to listener on the main looper. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(key(), filter(mDb.read(mPath)));
        // onCancelled is never called here. The library calls it when, for example, a read is
        // denied.
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    String key() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    /** Keeps the children whose child mOrderBy is the string mEqualTo; null when none. */
    private JsonElement filter(JsonElement node) {
        if (mOrderBy == null || mEqualTo == null || node == null)
            return node;
        JsonObject result = new JsonObject();
        if (node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : node.getAsJsonObject().entrySet()) {
                JsonElement v = child.getValue().isJsonObject()
                        ? child.getValue().getAsJsonObject().get(mOrderBy) : null;
                if (v instanceof JsonPrimitive && ((JsonPrimitive) v).isString() && mEqualTo.equals(v.getAsString()))
                    result.add(child.getKey(), child.getValue());
            }
        }
        return result.size() == 0 ? null : result;
    }
}
