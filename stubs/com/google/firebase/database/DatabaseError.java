// Stand-in for Firebase's DatabaseError: just a message (the in-memory database never fails).
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    public DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
