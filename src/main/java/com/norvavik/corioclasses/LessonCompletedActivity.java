/*
 * Result screen shown after a lesson quiz: it turns the score and question count from the
 * launching intent into a percentage, records the lesson's best percentage in shared preferences,
 * and shows a pass or fail message. The percentage selects one of three outcomes, and only the two
 * passing ones show the next-lesson button. The buttons either restart the quiz for the same
 * lesson or just close this screen. A banner and a delayed interstitial ad are loaded on creation.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

public class LessonCompletedActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LessonCompletedActivity";

    private float mPercentage;

    private View mContentView;

    private Button mButtonNextLesson;
    private TextView mTextTitle, mTextResult;
    private ImageView mImageLogo;

    private FirebaseAuth mAuth;
    private FirebaseUser mAuthUser;
    private FirebaseDatabase mDatabase;
    private FirebaseStorage mStorage;

    private String mSubjectId;
    private String mLessonId;

    /**
     * Held as floats so the division in onCreate is floating point; with int fields, 7 / 10 would
     * give 0.
     */
    private float mScore;
    private float mQuestionCount;
    private SharedPreferences mPreferences;

    private Handler mHandler;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_completed);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();
        mStorage = FirebaseStorage.getInstance();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mHandler = new Handler();

        // Views are looked up before updateScore writes into them below.
        initViewReference();

        mSubjectId = getIntent().getStringExtra(App.KEY_SUBJECT_ID);
        mLessonId = getIntent().getStringExtra(App.KEY_LESSON_ID);
        // Missing extras default to 0, so an intent without a question count leaves the percentage
        // at 0 and the failed branch is shown.
        mScore = getIntent().getIntExtra(App.KEY_SCORE, 0);
        mQuestionCount = getIntent().getIntExtra(App.KEY_QUESTION_COUNT, 0);

        // Guarding against a zero count keeps the percentage at 0 instead of NaN; for example, a
        // score of 7 out of 10 gives 70.
        if (mQuestionCount != 0)
            mPercentage = (mScore / mQuestionCount) * 100f;

        if (!TextUtils.isEmpty(mLessonId)) {
            // Keeps only the best attempt per lesson. The stored value is an int rounded up, so 2
            // of 3 (66.67) is saved as 67, and a later 66.67 does not replace it because 67 <
            // 66.67 is false.
            int previousPercentage = mPreferences.getInt("score_" + mLessonId, 0);

            if (previousPercentage < mPercentage) {
                mPreferences.edit().putInt("score_" + mLessonId, (int) Math.ceil(mPercentage)).apply();
            }
        }

        updateScore();

        initAds();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume so the immersive flags are applied again whenever the screen
        // returns to the foreground.
        ensureFullScreen();
    }

    /**
     * Picks one of three outcomes by percentage: 60 or more shows the excellent title, from
     * DEFAULT_SCORE_LIMIT (30) up to 60 shows completed, and anything lower shows failed with the
     * next-lesson button hidden. The shown figure uses Math.round while the stored best uses ceil,
     * so 5 of 11 (45.45) displays 45 but is saved as 46.
     */
    private void updateScore() {

        if (mPercentage >= 60f) {
            mTextTitle.setText(getString(R.string.excellent));
            mTextResult.setText("You have scored " + Math.round(mPercentage) + "%. Next lesson is unlocked now");
            mButtonNextLesson.setVisibility(View.VISIBLE);
            mImageLogo.setImageResource(R.drawable.thumb_up);
            Utils.playAchievementSound(this, mHandler, 3000);
        } else if (mPercentage >= App.DEFAULT_SCORE_LIMIT) {
            mTextTitle.setText(getString(R.string.completed));
            mTextResult.setText("You have scored " + Math.round(mPercentage) + "%. Next lesson is unlocked now.");
            mButtonNextLesson.setVisibility(View.VISIBLE);
            mImageLogo.setImageResource(R.drawable.thumb_up);
            Utils.playAchievementSound(this, mHandler, 3000);
        } else {
            mTextTitle.setText(getString(R.string.failed));
            mTextTitle.setTextColor(getResources().getColor(R.color.colorAccent));
            mTextResult.setText("Sorry! You have scored " + Math.round(mPercentage) + "%. Minimum " + App.DEFAULT_SCORE_LIMIT + "% is required to unlock next lesson.");
            mButtonNextLesson.setVisibility(View.GONE);
            mImageLogo.setImageResource(R.drawable.thumb_down);
            mImageLogo.setBackgroundResource(R.drawable.circle_red);
            Utils.playFlopSound(this, mHandler, 5000);
        }
    }

    private void initViewReference() {

        mImageLogo = findViewById(R.id.image_logo);
        mContentView = findViewById(R.id.content_view);
        mTextTitle = findViewById(R.id.text_title);
        mTextResult = findViewById(R.id.text_result);
        mButtonNextLesson = findViewById(R.id.button_next_lesson);

    }

    /**
     * Restart opens a new quiz for the same subject and lesson and finishes this screen so Back
     * does not return to the old result; next lesson only finishes, returning to the activity
     * below in the back stack.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_restart:
                startQuizActivity();
                finish();
                break;

            case R.id.button_next_lesson:
                finish();
                break;
        }
    }

    private void startQuizActivity() {
        Intent intent = new Intent(LessonCompletedActivity.this, LessonQuizBoardActivity.class);
        intent.putExtra(App.KEY_SUBJECT_ID, mSubjectId);
        intent.putExtra(App.KEY_LESSON_ID, mLessonId);
        startActivity(intent);
    }

    /**
     * IMMERSIVE_STICKY lets a swipe reveal the system bars for a moment without clearing these
     * flags.
     */
    private void ensureFullScreen() {
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Initialises the Mobile Ads SDK with the ids kept on the shared Cache, adds a smart banner to
     * the container and loads it, then loads an interstitial whose request carries a keyword from
     * Utils.getRandomAdString.
     */
    private void initAds() {

        LinearLayout adContainer = findViewById(R.id.container_ads);

        MobileAds.initialize(getApplicationContext(), Cache.getInstance(this).mAdsAppId);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Cache.getInstance(this).mAdsBannerId);

        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Cache.getInstance(this).mAdsInterstitial);

        AdRequest intAdsRequest = new AdRequest.Builder().addKeyword(Utils.getRandomAdString()).build();

        // The interstitial is shown 2 seconds after loading finishes. Only onAdLoaded is
        // overridden, so nothing is shown if loading fails.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mInterstitialAd.show();
                        }
                    }, 2000);
                }
            }
        });

        mInterstitialAd.loadAd(intAdsRequest);
    }
}
