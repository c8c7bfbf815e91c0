// Stand-in for Firebase's DatabaseReference: a slash path into the in-memory tree of the
// FirebaseDatabase stand-in; writes go straight into that tree.
package com.google.firebase.database;

import java.util.Locale;

public class DatabaseReference extends Query {

    private static long sLastPushTime;

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDb, FirebaseDatabase.join(mPath, path));
    }

    /** Last path segment, null at the root. */
    public String getKey() {
        return key();
    }

    public void keepSynced(boolean keepSynced) {
    }

    /** A child with a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        long time;
        synchronized (DatabaseReference.class) {
            time = sLastPushTime = Math.max(System.currentTimeMillis(), sLastPushTime + 1);
        }
        // Keys here are "-" plus thirteen digits of the time. The library's push IDs are twenty
        // characters and end in random ones.
        return child(String.format(Locale.US, "-%013d", time));
    }

    /** Stores value serialised by Gson at this path. */
    public void setValue(Object value) {
        mDb.write(mPath, FirebaseDatabase.GSON.toJsonTree(value));
    }
}
