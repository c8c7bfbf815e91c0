/*
 * Signs in to Firebase on launch. Once a user is present, it makes sure the subject named by
 * App.sSubjectId is in Cache and then opens SubjectActivity after a one-second delay. onCreate
 * calls Utils.authenticate and then registers an auth state listener. The first callback that sees
 * a current user records it, removes the listener and starts the data step, and later callbacks do
 * nothing. onDestroy removes the listener in case no user ever appeared.
 */
package com.norvavik.corioclasses;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";


    /**firebase auth reference*/
    private FirebaseAuth mAuth;
    /*firebase auth user reference*/
    private FirebaseUser mAuthUser;
    /**firebase database reference*/
    private FirebaseDatabase mDatabase;
    /***
     * firebase storage reference
     */
    private FirebaseStorage mStorage;
    /**
     * content view instance
     */
    private View mContentView;

    /**
     * handler
     */
    private Handler mHandler;

    /**
     * firebase auth state change listener
     */
    private FirebaseAuth.AuthStateListener mAuthStateListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            // mAuthUser stays null after a callback with no user, so a later callback can still
            // succeed. Once it is set, every further callback is skipped.
            if(mAuthUser == null)
            {
                mAuthUser = firebaseAuth.getCurrentUser();
                if(mAuthUser != null)
                {
                    Log.i(TAG, "Authentication Success!");
                    // Removing the listener here keeps the data step and the activity start from
                    // running more than once.
                    mAuth.removeAuthStateListener(mAuthStateListener);
                    // The data step runs only when App.sSubjectId is set.
                    if(App.sSubjectId != null)
                    {
                        if(App.sSubjectId != null) {
                            ensureAppData();
                        }
                        else {
                            startSubjectActivity();
                        }
                    }
                }else {
                    Log.i(TAG, "Authentication failed!");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //hide action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        //initializing firebase instances
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();
        mStorage = FirebaseStorage.getInstance();
        //initialize handle
        mHandler = new Handler();
        //initialize views
        initViewReference();
        //authenticate in firebase
        Utils.authenticate(this, mAuth);
        // Firebase calls a newly added auth listener once with the current state, so a user who is
        // already signed in is handled without waiting for a change.
        mAuth.addAuthStateListener(mAuthStateListener);
    }


    @Override
    protected void onResume() {
        super.onResume();
        ensureFullScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still registered when sign-in never succeeded.
        mAuth.removeAuthStateListener(mAuthStateListener);
    }

    /**
     * Starting subject activity
     */
    public void startSubjectActivity()
    {
        // The start is posted through mHandler with a 1000 ms delay, so it runs on the main thread
        // whichever thread calls this method. finish then takes the splash off the back stack.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, SubjectActivity.class);
                intent.putExtra(App.KEY_SUBJECT_ID, App.sSubjectId);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }
    /**
     * ensure full screen
     */
    private void ensureFullScreen()
    {
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * initialize views
     */
    private void initViewReference()
    {
        mContentView = findViewById(R.id.content_view);
    }

    /**
     * initialize application data
     */
    void ensureAppData()
    {
        //cache available, initialize
        if(Cache.getInstance(this).getSubject(App.sSubjectId) != null)
        {
            startSubjectActivity();
        }   else
        {
            Cache.getInstance(this).cacheSubject(this, App.sSubjectId, new Runnable() {
                @Override
                public void run() {
                    startSubjectActivity();
                }
            });
        }
    }
}
