// Stand-in for Firebase Storage's StorageReference: a slash path to a file under the local
// storage folder; openStream() reads it (used by the FirebaseImageLoader stand-in).
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {

    private final File mRoot;
    private final String mPath;

    StorageReference(File root, String path) {
        mRoot = root;
        mPath = path;
    }

    /** Child reference; leading, trailing and double slashes are ignored. */
    public StorageReference child(String path) {
        StringBuilder sb = new StringBuilder(mPath);
        for (String name : path.split("/"))
            if (!name.isEmpty())
                sb.append('/').append(name);
        return new StorageReference(mRoot, sb.toString());
    }

    /** Path from the storage root, e.g. "/subjects/physics.png"; "/" for the root. */
    public String getPath() {
        return mPath.isEmpty() ? "/" : mPath;
    }

    /** Opens the file behind this reference; FileNotFoundException when there is none. */
    public InputStream openStream() throws IOException {
        // The library has no openStream. It reads through getStream, which returns a
        // StreamDownloadTask.
        return new FileInputStream(new File(mRoot, mPath));
    }
}
