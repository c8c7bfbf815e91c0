// Stand-in for FirebaseUI's FirebaseImageLoader: a Glide 3 StreamModelLoader that streams the
// local file behind a StorageReference stand-in.
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.io.InputStream;

public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final StorageReference model, int width, int height) {
        return new DataFetcher<InputStream>() {
            private InputStream mStream;

            @Override
            public InputStream loadData(Priority priority) throws Exception {
                // Opens a local file at once. FirebaseUI's fetcher waits for a download stream
                // from Cloud Storage instead.
                mStream = model.openStream();
                return mStream;
            }

            @Override
            public void cleanup() {
                if (mStream != null) {
                    try {
                        mStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            @Override
            public String getId() {
                return model.getPath();
            }

            @Override
            public void cancel() {
            }
        };
    }
}
