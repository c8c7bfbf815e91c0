/*
 * Runs a timed quiz over one lesson. onCreate reads the subject and lesson ids, and ensureAppData
 * gets the subject from Cache, fetching it first when it is absent. startQuiz then sorts the
 * lesson's objective questions into mQuestions. showQuestion fills the views for the question at
 * mIndex and starts the mTick countdown on mHandler. Either an option tap through answer, or the
 * countdown reaching zero, calls nextQuestion, which stops the tick and advances mIndex. Once
 * mIndex passes the last question, the score and count go to the result screen and the board
 * finishes. mIndex, mScore and mTimeLeft are shared by these methods, all run through the main
 * thread's handler or click events.
 */
package com.norvavik.corioclasses;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvavik.corioclasses.models.Subject;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Timed quiz over one lesson's objective questions, one at a time in key order. The right
 * answers are counted and handed to LessonCompletedActivity after the last question.
 */
public class LessonQuizBoardActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LessonQuizBoardActivity";

    /***
     * firebase storage reference
     */
    private FirebaseStorage mStorage;

    /***
     * handler
     */
    private Handler mHandler;

    /**
     * set in onDestroy, so a late cache callback starts no quiz
     */
    private boolean mDestroyed;

    /**
     * content view instance
     */
    private View mContentView;

    /**
     * Views refilled for every question by showQuestion; mTextTimer is also rewritten once a
     * second by mTick.
     */
    private TextView mTextCounter, mTextTimer, mTextQuestion;
    private ImageView mImageQuestion;
    private Button mButtonOptA, mButtonOptB, mButtonOptC, mButtonOptD;
    /**
     * Each option image sits beside its button and is hidden by setImage when the question has no
     * image path for that option.
     */
    private ImageView mImageOptA, mImageOptB, mImageOptC, mImageOptD;

    /**
     * Both ids come from the launching intent and are passed on unchanged to the report and result
     * screens.
     */
    private String mSubjectId;
    private String mLessonId;

    /**
     * object of Subject class
     */
    private Subject mSubject;

    /**
     * the lesson's objective questions in key order
     */
    private List<Subject.Question> mQuestions;

    /** position of the question on screen */
    private int mIndex;
    /** right answers so far */
    private int mScore;
    /** seconds left for the question on screen */
    private int mTimeLeft;

    /**
     * Counts down once a second; at zero the question counts as unanswered and the next one shows.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // With a limit of N, the text shows N, N-1 and so on down to 1, one second apart. The
            // run after that, N seconds after the first, finds zero and advances, so 0 itself is
            // never shown.
            if (mTimeLeft <= 0) {
                // The run that reaches zero does not re-post itself, so only the chain that
                // showQuestion starts for the next question remains.
                nextQuestion();
            } else {
                mTextTimer.setText(String.valueOf(mTimeLeft));
                mTimeLeft--;
                // Re-posting the same Runnable lets one removeCallbacks(mTick) cancel the
                // countdown at any point.
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_quiz_board);

        //hide action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mStorage = FirebaseStorage.getInstance();
        mHandler = new Handler();

        initViewReference();

        mSubjectId = getIntent().getStringExtra(App.KEY_SUBJECT_ID);
        mLessonId = getIntent().getStringExtra(App.KEY_LESSON_ID);

        // A missing or empty id leaves nothing to load, so the board closes before touching the
        // cache.
        if (TextUtils.isEmpty(mSubjectId) || TextUtils.isEmpty(mLessonId)) {
            finish();
        } else {
            ensureAppData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flags are set on every resume, so they are applied again after returning from the
        // report screen.
        ensureFullScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set on the main thread before any queued cache callback can run there, so
        // that callback sees it and returns early.
        mDestroyed = true;
        // No countdown may go on once the board is gone.
        mHandler.removeCallbacks(mTick);
    }

    @Override
    public void onClick(View view) {
        // Only the four options and the report button act. answer and startReporterActivity each
        // ignore taps made before the questions exist or after the last one.
        switch (view.getId()) {
            case R.id.button_opt_a:
                answer("A");
                break;
            case R.id.button_opt_b:
                answer("B");
                break;
            case R.id.button_opt_c:
                answer("C");
                break;
            case R.id.button_opt_d:
                answer("D");
                break;
            case R.id.button_report:
                startReporterActivity();
                break;
        }
    }

    /**
     * initialize views
     */
    private void initViewReference() {
        mContentView = findViewById(R.id.content_view);
        mTextCounter = findViewById(R.id.text_counter);
        mTextTimer = findViewById(R.id.text_timer);
        mTextQuestion = findViewById(R.id.text_question);
        mImageQuestion = findViewById(R.id.image_question);
        mButtonOptA = findViewById(R.id.button_opt_a);
        mButtonOptB = findViewById(R.id.button_opt_b);
        mButtonOptC = findViewById(R.id.button_opt_c);
        mButtonOptD = findViewById(R.id.button_opt_d);
        mImageOptA = findViewById(R.id.image_opt_a);
        mImageOptB = findViewById(R.id.image_opt_b);
        mImageOptC = findViewById(R.id.image_opt_c);
        mImageOptD = findViewById(R.id.image_opt_d);
    }

    /**
     * ensure full screen
     */
    private void ensureFullScreen() {
        // The flags go on the root view found in initViewReference, which onCreate always runs
        // before the first onResume.
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Takes the lesson's objective questions in key order and shows the first. An unknown lesson
     * closes the board.
     */
    private void startQuiz() {
        // A subject still missing after a fetch and a lesson id absent from its map both end here
        // with finish.
        Subject.Lesson lesson = mSubject != null ? mSubject.lessons.get(mLessonId) : null;
        if (lesson == null) {
            finish();
            return;
        }
        // TreeMap sorts the keys as strings, so q01, q02 and q03 keep that order, but q10 would
        // sort before q2. The ArrayList copy lets showQuestion index by mIndex.
        mQuestions = new ArrayList<>(new TreeMap<>(lesson.objectives).values());
        mIndex = 0;
        mScore = 0;
        showQuestion();
    }

    /**
     * Shows the question at mIndex with a fresh countdown, or the result once all are done.
     */
    private void showQuestion() {
        // A lesson with no objective questions reaches this on the first call and opens the result
        // with score 0 and count 0. No tick is posted on this path.
        if (mIndex >= mQuestions.size()) {
            startCompletedActivity();
            return;
        }
        Subject.Question question = mQuestions.get(mIndex);
        // The counter is one-based, so index 1 of 3 questions shows 2/3.
        mTextCounter.setText((mIndex + 1) + "/" + mQuestions.size());
        mTextQuestion.setText(question.question);
        setImage(mImageQuestion, question.imgQuestion);
        mButtonOptA.setText(question.optA);
        setImage(mImageOptA, question.imgOptA);
        mButtonOptB.setText(question.optB);
        setImage(mImageOptB, question.imgOptB);
        mButtonOptC.setText(question.optC);
        setImage(mImageOptC, question.imgOptC);
        mButtonOptD.setText(question.optD);
        setImage(mImageOptD, question.imgOptD);

        // Removing before posting keeps exactly one countdown alive. post runs the first tick at
        // once, so the full limit shows immediately.
        mTimeLeft = App.DEFAULT_TIME_LIMIT;
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    /**
     * Loads the storage image into the view, fitted within 380x380; an empty path hides the view.
     */
    private void setImage(ImageView view, String path) {
        // Clearing first cancels any earlier load into this view, so a slow image from the
        // previous question cannot land on the current one.
        Glide.clear(view);
        if (TextUtils.isEmpty(path)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            // FirebaseImageLoader lets Glide fetch a storage reference built from the path under
            // the default bucket's root.
            Glide.with(this)
                    .using(new FirebaseImageLoader())
                    .load(mStorage.getReference().child(path))
                    .override(380, 380)
                    .fitCenter()
                    .into(view);
        }
    }

    /**
     * A choice whose letter is the question's answer scores one; any choice moves on.
     */
    private void answer(String letter) {
        // This guards taps before the quiz exists or after the last question, where mQuestions.get
        // would throw.
        if (mQuestions == null || mIndex >= mQuestions.size())
            return;
        // The comparison is case-sensitive against the stored letter, so an answer stored as lower
        // case, or left null, never scores.
        if (letter.equals(mQuestions.get(mIndex).answer))
            mScore++;
        nextQuestion();
    }

    private void nextQuestion() {
        // showQuestion also removes the tick. This removal is what stops it after the last
        // question, when showQuestion opens the result without starting a new chain.
        mHandler.removeCallbacks(mTick);
        mIndex++;
        showQuestion();
    }

    /**
     * Opens the report screen for the question on screen.
     */
    private void startReporterActivity() {
        // The same guard as in answer: no question is on screen to report.
        if (mQuestions == null || mIndex >= mQuestions.size())
            return;
        Intent intent = new Intent(this, ReporterActivity.class);
        intent.putExtra(App.KEY_SUBJECT_ID, mSubjectId);
        intent.putExtra(App.KEY_LESSON_ID, mLessonId);
        // The report screen gets the question's key, not its position in the sorted list.
        intent.putExtra(App.KEY_QUESTION_ID, mQuestions.get(mIndex).key);
        startActivity(intent);
    }

    /**
     * Hands the score and question count to the result screen and closes the board.
     */
    private void startCompletedActivity() {
        Intent intent = new Intent(this, LessonCompletedActivity.class);
        intent.putExtra(App.KEY_SUBJECT_ID, mSubjectId);
        intent.putExtra(App.KEY_LESSON_ID, mLessonId);
        intent.putExtra(App.KEY_SCORE, mScore);
        // The count is the number of questions, so timed-out ones count as wrong. For example, one
        // right answer of three sends 1 and 3.
        intent.putExtra(App.KEY_QUESTION_COUNT, mQuestions.size());
        startActivity(intent);
        // Finishing keeps Back from returning to a board that has ended.
        finish();
    }

    /**
     * initialize application data
     */
    void ensureAppData() {
        //cache available, initialize
        mSubject = Cache.getInstance(this).getSubject(mSubjectId);
        // A cached subject starts the quiz at once from onCreate. Otherwise the views stay
        // unfilled until the fetch ends.
        if (mSubject != null) {
            startQuiz();
        } else {
            // Not cached yet: fetch it, then start the quiz once the callback fires.
            Cache.getInstance(this).cacheSubject(this, mSubjectId,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Moves to the main thread before touching views, whatever thread the
                            // callback runs on.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Glide refuses a load for a destroyed activity.
                                    if (mDestroyed)
                                        return;
                                    // The subject is read back from Cache rather than passed in.
                                    // If the fetch stored nothing, it is null, and startQuiz
                                    // closes the board.
                                    mSubject = Cache.getInstance(LessonQuizBoardActivity.this).getSubject(mSubjectId);
                                    startQuiz();
                                }
                            });
                        }
                    });
        }
    }
}
