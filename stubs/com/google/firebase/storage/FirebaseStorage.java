// Stand-in for Firebase Storage: references point at files under a local folder named by system
// property "stubs.storage" (default "stubs/storage"), read on each getReference().
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage sInstance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        // Needs no FirebaseApp, unlike the library's getInstance.
        if (sInstance == null)
            sInstance = new FirebaseStorage();
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("stubs.storage", "stubs/storage")), "");
    }
}
