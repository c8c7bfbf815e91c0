// Stand-in for Firebase Auth (the sign-in service): anonymous sign-in only, kept in memory.
// Listener calls are posted to the main looper, as the real client does.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth sInstance;

    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private FirebaseUser mUser;

    private FirebaseAuth() {
    }

    /**
     * Needs no FirebaseApp. The library's getInstance throws when the default app is not
     * initialised.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseAuth();
        return sInstance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mUser;
    }

    /** Signs in a new anonymous user and tells the listeners; does nothing when signed in. */
    public void signInAnonymously() {
        List<AuthStateListener> listeners;
        synchronized (this) {
            if (mUser != null)
                return;
            // The uid is a random UUID without dashes, held only in memory. The library's
            // signInAnonymously returns a Task, and its uid comes from the server.
            mUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
            listeners = new ArrayList<>(mListeners);
        }
        for (AuthStateListener listener : listeners)
            post(listener);
    }

    /** Registers listener and calls it once with the current state. */
    public synchronized void addAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.add(listener);
        post(listener);
    }

    public synchronized void removeAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.remove(listener);
    }

    /** Calls listener on the main looper unless it was removed in the meantime. */
    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean registered;
            synchronized (this) {
                registered = mListeners.contains(listener);
            }
            if (registered)
                listener.onAuthStateChanged(this);
        });
    }
}
