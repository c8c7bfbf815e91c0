// Stand-in for Firebase's DataSnapshot: a private copy of one node of the in-memory tree
// (null value when the node is missing), mapped to objects with Gson.
package com.google.firebase.database;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String mKey;
    private final JsonElement mValue;

    DataSnapshot(String key, JsonElement value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    /** The node mapped to type by Gson, or null when the node is missing. */
    public <T> T getValue(Class<T> type) {
        return mValue == null ? null : FirebaseDatabase.GSON.fromJson(mValue, type);
    }

    /** Child snapshots sorted by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue != null && mValue.isJsonObject())
            for (Map.Entry<String, JsonElement> e : mValue.getAsJsonObject().entrySet())
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
        // Plain string order. The library sorts keys that are integers numerically, ahead of the
        // others.
        children.sort(Comparator.comparing(DataSnapshot::getKey));
        return children;
    }
}
