/*
 * Shows one subject's title and logo, and the lesson button opens LessonListActivity for that
 * subject. The subject id comes from the intent; without it the activity finishes before loading
 * data or ads. ensureAppData reads the Subject from Cache, or asks Cache to fetch it and then
 * reposts to the main thread. mDestroyed, set in onDestroy, makes that reposted work return early
 * once the activity is gone. The logo is loaded from Firebase Storage through Glide using the
 * subject's image path.
 */
package com.norvavik.corioclasses;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvavik.corioclasses.models.Subject;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class SubjectActivity extends AppCompatActivity
        implements View.OnClickListener {

    private static final String TAG = "SubjectActivity";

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
    /***
     * shared prefs
     */
    private SharedPreferences mPreferences;

    /**
     * content view instance
     */
    private View mContentView;

    /**
     * image logo instance
     */
    private ImageView mImageLogo;

    /**
     * text view title instance
     */
    private TextView mTextTitle;

    /**
     * button lesson instance
     */
    private Button mButtonLesson;

    /**
     * String subject item; 'subject_id'
     */
    private String mSubjectId;

    /**
     * object of Subject class
     */
    private Subject mSubject;

    /***
     * handler
     */
    private Handler mHandler;

    /**
     * set in onDestroy, so a late cache callback leaves the views alone
     */
    private boolean mDestroyed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject);

        //hide toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        //initializing firebase instances
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();
        mStorage = FirebaseStorage.getInstance();

        mHandler = new Handler();
        //shared preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //initialize views
        initViewReference();


        //get subject id from intent
        mSubjectId = getIntent().getStringExtra(App.KEY_SUBJECT_ID);
        // A null or empty id ends the activity, and no data or ad is requested.
        if(TextUtils.isEmpty(mSubjectId))
        {
            Log.i(TAG, "Finishing, mSubjectId not defined");
            finish();
        }   else
        {
            //initialize app data
            ensureAppData();
            //initialize banner ads
            LinearLayout adContainer = findViewById(R.id.container_ads);
            // The ad app id and banner unit id come from the Cache singleton; the banner is built
            // in code and added to container_ads.
            MobileAds.initialize(getApplicationContext(),  Cache.getInstance(this).mAdsAppId);
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(Cache.getInstance(this).mAdsBannerId);
            adContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureFullScreen();
    }

    /**
     * onDestroy and the reposted runnable both run on the main thread, so the plain boolean needs
     * no locking.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    @Override
    public void onClick(View view) {
        // Only button_lesson is handled; other ids fall through and do nothing.
        int id = view.getId();
        switch (id)
        {
            case R.id.button_lesson:
                startLessonActivity();
                break;
        }
    }

    /**
     * initialize views
     */
    private void initViewReference()
    {
        mContentView = findViewById(R.id.content_view);
        mImageLogo = findViewById(R.id.image_logo);
        mTextTitle = findViewById(R.id.text_title);
        mButtonLesson = findViewById(R.id.button_lesson);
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
     * start lesson list activity
     * of the given subject
     */
    private void startLessonActivity(){
        // The list screen gets the same subject id this activity received.
        Intent intent = new Intent(this, LessonListActivity.class);
        intent.putExtra(App.KEY_SUBJECT_ID, mSubjectId);
        startActivity(intent);
    }

    /**
     * setting subject title
     */
    private void setSubjectTitle(){
        // The title is set only when extra and its title are present and non-empty; otherwise the
        // layout's text stays.
        if (mSubject != null) {
            if(mSubject.extra != null && !TextUtils.isEmpty(mSubject.extra.title)){
                mTextTitle.setText(mSubject.extra.title);
            }
        }
    }

    /**
     * setting subject image
     */
    private void setSubjectImage(){
        if (mSubject != null) {
            // The subject's image field is a Storage path resolved from the bucket root; an empty
            // or null path leaves the logo unchanged.
            String refString = mSubject.image;
            if(!TextUtils.isEmpty(refString)){
                StorageReference ref = mStorage.getReference().child(refString);
                // FirebaseImageLoader lets Glide download from the StorageReference. override with
                // fitCenter scales the image to fit within 380 by 380 pixels while keeping its
                // aspect ratio.
                Glide.with(this)
                        .using(new FirebaseImageLoader())
                        .load(ref)
                        .override(380, 380)
                        .fitCenter()
                        .into(mImageLogo);
            }
        }
    }

    /**
     * initialize application data
     */
    void ensureAppData()
    {
        //cache available, initialize
        mSubject = Cache.getInstance(this).getSubject(mSubjectId);
        // On a cache hit the title and image are set at once; on a miss they wait for the
        // cacheSubject callback.
        if(mSubject != null)
        {
            setSubjectTitle();
            setSubjectImage();
        }   else
        {
            Cache.getInstance(this).cacheSubject(this, mSubjectId,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Reposting to mHandler, created on the main thread in onCreate, keeps
                            // the view updates on that thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Glide refuses a load for a destroyed activity.
                                    if (mDestroyed)
                                        return;
                                    mSubject = Cache.getInstance(SubjectActivity.this).getSubject(mSubjectId);
                                    setSubjectTitle();
                                    setSubjectImage();
                                }
                            });
                        }
                    });
        }
    }
}
