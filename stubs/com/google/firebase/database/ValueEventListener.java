// Stand-in for Firebase's ValueEventListener: receives one snapshot (or an error) from a query.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
