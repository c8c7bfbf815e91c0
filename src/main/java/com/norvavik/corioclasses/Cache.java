/*
 * Loads a subject with its published lessons and questions into an in-memory map, choosing between
 * a local JSON copy on disk and a fresh read from Firebase Realtime Database. cacheSubject
 * compares the subject's remote version number with the one saved in shared preferences, then on a
 * new thread either reads the local file or downloads the subject, and an empty local read also
 * falls back to a download. A download filters lessons to published ones, queries each lesson's
 * questions, and syncCompleted writes the JSON file, saves the version, fills the map and runs the
 * caller's callback. Images named by the subject, its lessons and its objective questions are then
 * prefetched into Glide's cache on background threads. getSubject returns null until one of these
 * paths has stored the subject.
 */
package com.norvavik.corioclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.norvavik.corioclasses.models.Subject;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * One instance per process through getInstance, so the subject map filled by a sync is visible to
 * every activity that later calls getSubject.
 */
public class Cache {

    private static final String TAG = "CacheService";

    private FirebaseUser mAuthUser;
    private SharedPreferences mPreferences;
    private static Cache sInstance;

    private FirebaseAuth mAuth;
    private FirebaseDatabase mDatabase;
    private FirebaseStorage mStorage;

    private Handler mHandler;

    // Filled on the read thread while screens read it on the main thread.
    private Map<String, Subject> mSubjects = new ConcurrentHashMap<>();

    /**
     * Ad identifiers read by activities when they configure the AdMob banner and interstitial; the
     * app id is passed to MobileAds.initialize.
     */
    public String mAdsAppId = "ca-app-pub-0000000000000000~0000000000";
    public String mAdsBannerId = "ca-app-pub-0000000000000000/0000000000";
    public String mAdsInterstitial = "ca-app-pub-0000000000000000/0000000000";


    /**
     * Creating a Handler binds it to the calling thread's Looper, so the first getInstance call
     * must come from a thread that has one, such as the main thread.
     */
    public Cache(Context context) {
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();
        mStorage = FirebaseStorage.getInstance();

        // Default shared preferences hold the subject_version_ entries; LessonCompletedActivity
        // keeps lesson scores in the same preferences.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mHandler = new Handler();

    }

    /**
     * Creates the shared instance on the first call; later calls ignore the context argument and
     * return the same object.
     */
    public static Cache getInstance(Context context){
        if (sInstance == null)
            sInstance = new Cache(context);
        return sInstance;
    }

    /**
     * Returns null for a null or empty id and for any subject not yet stored by readSubject or
     * syncCompleted, so callers should wait for the cacheSubject callback.
     */
    public final Subject getSubject(String subjectId) {
        Subject res = null;
        if (!TextUtils.isEmpty(subjectId))
            res = mSubjects.get(subjectId);
        return res;
    }

    /**
     * Chooses by version: the stored version defaults to 0, so a first run with remote version 3
     * gives 0 < 3 and syncs, after which syncCompleted stores 3 and the next run, still at 3,
     * reads the file. The callback runs only after the subject is in the map.
     */
    public final void cacheSubject(final Context context, final String subjectId, final Runnable cb){

        if (!TextUtils.isEmpty(subjectId)) {

            // Key format must match the one written in syncCompleted, otherwise every start would
            // look outdated and download again.
            final int preVersion = mPreferences.getInt("subject_version_" + subjectId, 0);

            final String path = "/subjects/" + subjectId + "/extra/version";

            // keepSynced keeps this node mirrored in the local cache, so with persistence enabled
            // the single-value read below can be answered offline from the last known version.
            FirebaseDatabase.getInstance().getReference(path).keepSynced(true);

            mDatabase.getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing version node reads as null: the file is read, and synced only when absent.
                    Integer currentVersion = dataSnapshot.getValue(Integer.class);
                    // Both branches move off the Firebase callback thread, because readSubject
                    // reads and parses a file before anything else happens.
                    if (currentVersion != null && preVersion < currentVersion) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                syncSubject(context, subjectId, cb);
                            }
                        }, "SyncSubjectThread").start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                readSubject(context, subjectId, cb);
                            }
                        }, "ReadSubjectThread").start();
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

    }

    /**
     * Reads the file named after the subject id and parses it with Gson. If the file yields no
     * text or Gson returns null, the subject is downloaded instead. On success cb runs on this
     * background thread, whereas on the sync path it runs from a Firebase callback.
     */
    private void readSubject(final Context context, final String subjectId, final Runnable cb) {

        String data = Utils.readFromEncFile(context, subjectId);

        Subject subject = null;

        if (!TextUtils.isEmpty(data)) {
            subject = new Gson().fromJson(data, Subject.class);
        }

        if (subject != null) {
            mSubjects.put(subjectId, subject);
            if (cb != null)
                cb.run();
        } else {
            syncSubject(context, subjectId, cb);
        }

    }

    /**
     * Downloads the whole subject node, stamps its key from the snapshot, and replaces lessons
     * with a new map holding only published lessons, each keyed and with key set from its map key.
     * If the node is missing or the read is cancelled, nothing further happens and cb is not run.
     */
    private void syncSubject(final Context context, final String subjectId, final Runnable cb) {

        if (subjectId != null) {

            FirebaseDatabase.getInstance().getReference("/subjects/" + subjectId).keepSynced(true);

            mDatabase.getReference().child("/subjects/" + subjectId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Subject subject = dataSnapshot.getValue(Subject.class);

                    if (subject != null) {
                        subject.key = dataSnapshot.getKey();

                        Map<String, Subject.Lesson> map = new HashMap<>();
                        if (subject.lessons != null) {
                            for (Map.Entry<String, Subject.Lesson> en : subject.lessons.entrySet()) {
                                Subject.Lesson l = en.getValue();
                                l.key = en.getKey();
                                if (l.published)
                                    map.put(l.key, l);
                            }
                        }
                        // Question fetching counts answers against this map's size, so it must
                        // hold exactly the lessons that get a query.
                        subject.lessons = map;

                        syncQuestionPaperForSubject(context, subject, cb);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }

    }

    /**
     * Sends one query per lesson against the flat /questions node, matching children whose lesson
     * field equals the lesson key. The counter is a one-element array because the anonymous
     * listeners cannot assign a captured local, and Firebase delivers these callbacks one at a
     * time on the main thread.
     */
    private void syncQuestionPaperForSubject(final Context context, final Subject subject, final Runnable cb) {
        if (subject != null){

            final int[] counter = {0};

            // With no published lesson no query is sent, so nothing would finish the sync.
            if (subject.lessons.isEmpty())
                syncCompleted(context, subject, cb);

            for (Map.Entry<String, Subject.Lesson> entry : subject.lessons.entrySet()){

                final Subject.Lesson lesson = entry.getValue();
                lesson.key = entry.getKey();

                if (lesson.published) {

                    mDatabase.getReference().child("/questions/")
                            .orderByChild("lesson")
                            .equalTo(lesson.key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                Subject.Question question = snap.getValue(Subject.Question.class);
                                // Unpublished questions are dropped. Type matching ignores case,
                                // so Objective and objective both land in objectives, and types
                                // other than objective and short appear only in the questions map.
                                if (question != null && question.published) {

                                    question.key = snap.getKey();

                                    lesson.questions.put(question.key, question);

                                    if (!TextUtils.isEmpty(question.type)){
                                        if (question.type.equalsIgnoreCase(App.QUESTION_TYPE_OBJECTIVE))
                                            lesson.objectives.put(question.key, question);

                                        if (question.type.equalsIgnoreCase(App.QUESTION_TYPE_SHORT))
                                            lesson.shorts.put(question.key, question);
                                    }

                                }
                            }

                            // With 3 lessons the counter reaches 1, 2, then 3 as answers arrive in
                            // any order, and only the third answer calls syncCompleted.
                            counter[0]++;

                            // Finish once every lesson's questions have arrived
                            if (counter[0] >= subject.lessons.size()){
                                syncCompleted(context, subject, cb);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }
            }
        }
    }

    /**
     * Persists, then publishes: the JSON is written under the subject key and the version saved
     * before the map is filled and cb runs, so the next cacheSubject with an unchanged remote
     * version finds the file. On the download path this runs on the main thread, where Firebase
     * delivers listener callbacks.
     */
    private void syncCompleted(final Context context, final Subject subject, final Runnable cb) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(subject);
        if (!TextUtils.isEmpty(jsonString)) {
            String filename = subject.key;
            Utils.writeToEncFile(context, filename, jsonString);
            Log.i(TAG, "Subject data Successfully cached.");
        }

        // Same key format that cacheSubject reads; saving it marks the local copy as current for
        // this version.
        mPreferences.edit().putInt("subject_version_" + subject.key, subject.extra.version).apply();

        mSubjects.put(subject.key, subject);

        // Downloads run on their own threads, so cb below is not held up by image fetching.
        startImageCacheThread(context, subject);

        if (cb != null)
            cb.run();
    }

    /**
     * Glide's get() blocks until the download finishes, so the work runs on a new thread.
     * downloadOnly stores the file in Glide's disk cache without decoding it for display. The
     * subject image is fetched first, then lesson and question images through cacheImages.
     */
    private void startImageCacheThread(final Context context, final Subject subject) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(subject.image)){
                    StorageReference ref = mStorage.getReference().child(subject.image);
                    try {
                        Glide.with(context)
                                .using(new FirebaseImageLoader())
                                .load(ref)
                                .downloadOnly(380, 380)
                                .get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                // Reached whether or not the subject image downloaded, because the exceptions
                // above are caught and only printed.
                cacheImages(context, subject);
            }
        }, "ImageCacheThread").start();
    }

    /**
     * Starts another thread that walks every lesson, fetching the lesson image and then the images
     * of each objective question; short and other question types get no prefetch here. A lesson
     * with null objectives is skipped entirely, including its own image.
     */
    private void cacheImages(final Context context, final Subject subject) {

        if (subject != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, Subject.Lesson> entry : subject.lessons.entrySet()) {
                        Subject.Lesson lesson = entry.getValue();
                        if (lesson != null && lesson.objectives != null) {
                            if (!TextUtils.isEmpty(lesson.image)) {
                                StorageReference ref = mStorage.getReference().child(lesson.image);
                                try {
                                    Glide.with(context)
                                            .using(new FirebaseImageLoader())
                                            .load(ref)
                                            .downloadOnly(380, 380)
                                            .get();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }
                            }

                            for (Map.Entry<String, Subject.Question> questionEntry : lesson.objectives.entrySet()) {
                                Subject.Question question = questionEntry.getValue();
                                if (question != null)
                                    cacheQuestionImages(context, question);
                            }
                        }
                    }
                }
            }, "QuestionImageCacheThread").start();
        }
    }

    /**
     * Fetches up to seven images for one question, each on its own: an empty path is skipped, and
     * a failure is printed without stopping the remaining paths. It blocks for each image on the
     * caller's thread, so it belongs on a background thread as in cacheImages.
     */
    private void cacheQuestionImages(final Context context, final Subject.Question question) {

        if (question != null) {

            if (!TextUtils.isEmpty(question.imgQuestion)) {
                StorageReference ref = mStorage.getReference().child(question.imgQuestion);
                try {
                    Glide.with(context)
                            .using(new FirebaseImageLoader())
                            .load(ref)
                            .downloadOnly(380, 380)
                            .get();
                    Log.i(TAG, "Cached Image : " + question.imgQuestion);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(question.imgOptA)) {
                StorageReference ref = mStorage.getReference().child(question.imgOptA);
                try {
                    Glide.with(context)
                            .using(new FirebaseImageLoader())
                            .load(ref)
                            .downloadOnly(380, 380)
                            .get();
                    Log.i(TAG, "Cached Image : " + question.imgOptA);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(question.imgOptB)) {
                StorageReference ref = mStorage.getReference().child(question.imgOptB);
                try {
                    Glide.with(context)
                            .using(new FirebaseImageLoader())
                            .load(ref)
                            .downloadOnly(380, 380)
                            .get();
                    Log.i(TAG, "Cached Image : " + question.imgOptB);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(question.imgOptC)) {
                StorageReference ref = mStorage.getReference().child(question.imgOptC);
                try {
                    Glide.with(context)
                            .using(new FirebaseImageLoader())
                            .load(ref)
                            .downloadOnly(380, 380)
                            .get();
                    Log.i(TAG, "Cached Image : " + question.imgOptC);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(question.imgOptD)) {
                StorageReference ref = mStorage.getReference().child(question.imgOptD);
                try {
                    Glide.with(context)
                            .using(new FirebaseImageLoader())
                            .load(ref)
                            .downloadOnly(380, 380)
                            .get();
                    Log.i(TAG, "Cached Image : " + question.imgOptD);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(question.imgDesc)) {
                StorageReference ref = mStorage.getReference().child(question.imgDesc);
                try {
                    Glide.with(context)
                            .using(new FirebaseImageLoader())
                            .load(ref)
                            .downloadOnly(380, 380)
                            .get();
                    Log.i(TAG, "Cached Image : " + question.imgDesc);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(question.imgAnswer)) {
                StorageReference ref = mStorage.getReference().child(question.imgAnswer);
                try {
                    Glide.with(context)
                            .using(new FirebaseImageLoader())
                            .load(ref)
                            .downloadOnly(380, 380)
                            .get();
                    Log.i(TAG, "Cached Image : " + question.imgAnswer);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
