/*
 * Application subclass that holds constants shared across screens and turns on Firebase Realtime
 * Database disk persistence once per process.
 */
package com.norvavik.corioclasses;

import android.app.Application;

import com.google.firebase.database.FirebaseDatabase;

public class App extends Application {

    public static final int DEFAULT_TIME_LIMIT = 30;
    /**
     * Pass mark in percent: LessonCompletedActivity shows the next-lesson button when a score
     * reaches it.
     */
    public static final int DEFAULT_SCORE_LIMIT = 30;

    public static final String sSubjectId = "-KiTpzP5t-xJOO5nSK0A";

    /**
     * Intent extra keys that the sending and receiving activities must share.
     */
    public static final String KEY_SUBJECT_ID  = "subject_id";
    public static final String KEY_LESSON_ID = "lesson_id";
    public static final String KEY_QUESTION_ID = "question_id";
    public static final String KEY_QUESTION_COUNT = "question_count";
    public static final String KEY_SCORE = "score";

    public static final boolean DEBUG = true;

    public static final String QUESTION_TYPE_OBJECTIVE = "objective";
    public static final String QUESTION_TYPE_SHORT = "short";
    public static final String QUESTION_TYPE_MEDIUM = "medium";
    public static final String QUESTION_TYPE_LONG = "long";
    public static final String QUESTION_TYPE_XLONG = "xlong";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any other use of the database instance, which Application.onCreate
        // ensures by running ahead of every activity.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
