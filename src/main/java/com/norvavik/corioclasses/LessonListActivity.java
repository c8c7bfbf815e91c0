/*
 * Shows one subject's lessons as a vertical list. Each lesson opens only when the lesson before it
 * has a saved score at or above App.DEFAULT_SCORE_LIMIT. onCreate reads the subject id from the
 * intent, and ensureAppData takes the Subject from Cache; if it is missing, ensureAppData asks
 * Cache to fetch it and then reposts to the main thread. LessonAdapter.notifyChanged rebuilds a
 * sorted lesson list from mSubject, and onResume calls it again so that scores written to
 * preferences while another screen was in front show on return. Each lesson's score is read from
 * default shared preferences under "score_" plus the lesson key, and tapping an open row starts
 * LessonQuizBoardActivity.
 */
package com.norvavik.corioclasses;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavik.corioclasses.models.Subject;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LessonListActivity extends AppCompatActivity {

    private static final String TAG = "LessonListActivity";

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

    /**recycler view*/
    private RecyclerView mRecyclerView;
    /***
     * text title
     */
    private TextView mTextTitle;

    /**String subject item; 'subject_id'
     */
    private String mSubjectId;

    /***
     * object of Subject class
     */
    private Subject mSubject;

    /**object of adapter class for recycler view*/
    private LessonAdapter mAdapter;

    /***
     * handler
     */
    private Handler mHandler;


    /**
     * The adapter must be attached before ensureAppData runs, because a cache hit calls
     * mAdapter.notifyChanged at once. With no subject id in the intent nothing is loaded and the
     * list stays empty, since getItemCount returns 0 while the adapter's list is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);

        //hide toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        //initialize activity items
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mHandler = new Handler();
        /* initialize firebase instance */
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();
        mStorage = FirebaseStorage.getInstance();
        //initialize views
        mContentView = findViewById(R.id.content_view);
        mRecyclerView = findViewById(R.id.recycler_view);
        mTextTitle = findViewById(R.id.text_title);
        //create recycler view adapter
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new LessonAdapter();
        mRecyclerView.setAdapter(mAdapter);

        //initialize subject id
        mSubjectId = getIntent().getStringExtra(App.KEY_SUBJECT_ID);

        //ensure app data correctness
        if (mSubjectId != null) {
            ensureAppData();
        }

        //initialize banner ads
        LinearLayout adContainer = findViewById(R.id.container_ads);
        // The ad app id and banner unit id both come from the Cache singleton; the banner is built
        // in code and added to the container_ads layout.
        MobileAds.initialize(getApplicationContext(), Cache.getInstance(this).mAdsAppId);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Cache.getInstance(this).mAdsBannerId);
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Rebinding on every resume re-reads each shown lesson's score from preferences, so lock
     * states and percentages follow scores saved while this screen was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ensureFullScreen();
        mAdapter.notifyChanged();
    }


    /**
     * ensure full screen
     */
    private void ensureFullScreen() {
        // IMMERSIVE_STICKY with the fullscreen and hide-navigation flags hides the status and
        // navigation bars; an edge swipe shows them only briefly. LAYOUT_STABLE and
        // LAYOUT_HIDE_NAVIGATION keep the content size fixed as the bars come and go.
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * start quiz activity for the lesson specified
     *
     * @param lessonKey the lesson to be opened for quiz
     */
    private void startQuizActivity(String lessonKey) {
        // A null or empty key opens nothing; the quiz gets both the lesson key and this activity's
        // subject id.
        if (!TextUtils.isEmpty(lessonKey)) {
            Intent intent = new Intent(this, LessonQuizBoardActivity.class);
            intent.putExtra(App.KEY_SUBJECT_ID, mSubjectId);
            intent.putExtra(App.KEY_LESSON_ID, lessonKey);
            startActivity(intent);
        }
    }

    /**
     * On a cache hit the list and title fill straight away. On a miss, cacheSubject is handed a
     * callback that posts through mHandler, which onCreate created on the main thread, so the
     * adapter and title are only touched there.
     */
    void ensureAppData() {

        //cache available, initialize
        mSubject = Cache.getInstance(this).getSubject(mSubjectId);
        if (mSubject != null) {
            mAdapter.notifyChanged();
            mTextTitle.setText(mSubject.extra.title);
        } else {
            Cache.getInstance(this).cacheSubject(this, mSubjectId,
                    new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-reads the subject now that cacheSubject has finished,
                                    // then refreshes the list and the title together.
                                    mSubject = Cache.getInstance(LessonListActivity.this).getSubject(mSubjectId);
                                    mAdapter.notifyChanged();
                                    mTextTitle.setText(mSubject.extra.title);
                                }
                            });
                        }
                    });
        }
    }


    /**
     * adapter for recycler view displaying lessons
     */
    class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.ViewHolder> {

        /**
         * lessons list linked with the recycler view
         */
        List<Subject.Lesson> mList;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(LessonListActivity.this);
            // Passing the parent with false gives the row its layout params from the RecyclerView
            // while leaving the attach to the RecyclerView itself.
            return new ViewHolder(inflater.inflate(R.layout.lesson_item, parent, false));
        }

        /**
         * Binding writes score and locked onto the Lesson object itself; the lock rule for this
         * row reads the previous lesson's score field, which was set when that row was bound.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            //getting lesson at position
            Subject.Lesson lesson = mList.get(position);
            Subject.Lesson previousLesson = null;
            if (position > 0) {
                previousLesson = mList.get(position - 1);
            }

            // -1 is the default when no score is saved, so a lesson never taken has score -1.
            lesson.score = mPreferences.getInt("score_" + lesson.key, -1);

            //sets lesson locked status according to previous lesson score
            if (previousLesson == null) {
                lesson.locked = false;
            } else if (previousLesson != null && previousLesson.score >= App.DEFAULT_SCORE_LIMIT)
                lesson.locked = false;
            else
                lesson.locked = true;

            //initialize views
            if (lesson.name != null) {
                holder.mTextName.setText(lesson.name);
            }

            //configure views according to lesson locked status
            if (lesson.locked) {
                // Locked rows get a grey background and a lock icon, and their score views are
                // hidden.
                holder.mImageView.setImageDrawable(getResources().getDrawable(R.drawable.lock));
                holder.mTextScore.setVisibility(View.GONE);
                holder.mProgressScore.setVisibility(View.GONE);
                holder.mView.setBackgroundColor(Color.LTGRAY);
            } else {
                holder.mView.setBackgroundColor(Color.WHITE);
                holder.mImageView.setImageDrawable(getResources().getDrawable(R.drawable.assignment));
                // A score below the limit shows red, otherwise colorPrimaryDark; -1 also lands in
                // red, but its views are hidden just below.
                if (lesson.score < App.DEFAULT_SCORE_LIMIT) {
                    holder.mTextScore.setTextColor(Color.RED);
                    holder.mProgressScore.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                } else {
                    holder.mTextScore.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    holder.mProgressScore.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
                }
                // For a score of 75 the text is the R.string.score string followed by "75%", and
                // the bar's progress is set to 75.
                holder.mTextScore.setText(getString(R.string.score) + lesson.score + "%");
                holder.mProgressScore.setProgress(lesson.score);
                // A score of -1 means never taken, so text and bar are hidden. The views are set
                // back to VISIBLE otherwise, because a recycled row may carry GONE from an earlier
                // bind.
                if (lesson.score < 0) {
                    holder.mTextScore.setVisibility(View.GONE);
                    holder.mProgressScore.setVisibility(View.GONE);
                } else {
                    holder.mTextScore.setVisibility(View.VISIBLE);
                    holder.mProgressScore.setVisibility(View.VISIBLE);
                }
            }

            // A new listener replaces the old one on each bind. It looks up the position at click
            // time with getAdapterPosition, so it follows the row's current place rather than the
            // position it was bound at.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //Getting location previous lesson of selected lesson
                    Subject.Lesson previousLesson = null;
                    int position = holder.getAdapterPosition();
                    if (position > 0) {
                        previousLesson = mList.get(position - 1);
                    }
                    //if previous lesson score is less than 30%
                    if (previousLesson != null && previousLesson.score < App.DEFAULT_SCORE_LIMIT) {
                        Toast.makeText(LessonListActivity.this, String.format(getString(R.string.lock_lesson_msg), App.DEFAULT_SCORE_LIMIT), Toast.LENGTH_LONG).show();
                    } else {
                        //initiated lesson
                        Subject.Lesson lesson = mList.get(position);
                        if (lesson != null && !TextUtils.isEmpty(lesson.key)) {
                            //start quiz activity for the lesson
                            startQuizActivity(lesson.key);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list, from a missing subject or missing lessons, shows zero rows.
            return mList != null ? mList.size() : 0;
        }

        /**
         * view holder
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            View mView;
            TextView mTextName;
            TextView mTextScore;
            ImageView mImageView;
            ProgressBar mProgressScore;

            /**
             * Row views are found once per inflated layout and held here, so each bind reuses them
             * without a lookup.
             */
            public ViewHolder(View view) {
                super(view);
                mView = view;
                mTextName = view.findViewById(R.id.text_name);
                mTextScore = view.findViewById(R.id.text_score);
                mImageView = view.findViewById(R.id.image_view);
                mProgressScore = view.findViewById(R.id.progress_score);
            }
        }

        /**
         * Copies the values of mSubject.lessons into a fresh list, or sets the list to null when
         * the subject or its lessons are absent; notifyDataSetChanged then rebinds every row.
         */
        void notifyChanged() {
            if (mSubject != null && mSubject.lessons != null) {
                mList = new ArrayList<>(mSubject.lessons.values());
                //sorting list by key
                Collections.sort(mList, new Comparator<Subject.Lesson>() {
                    @Override
                    public int compare(Subject.Lesson a, Subject.Lesson b) {
                        return a.key.compareTo(b.key);
                    }
                });
            } else {
                mList = null;
            }
            super.notifyDataSetChanged();
        }
    }
}
