/*
 * Collects a problem report about one quiz question and writes it to the Firebase Realtime
 * Database. The subject, lesson and question ids come from the intent, and the activity finishes
 * at once if any of them is empty. Six checkboxes each add a fixed phrase and a text box adds the
 * user's own words. onClick handles the cancel and submit button ids, and it finishes after cancel
 * or after submitError.
 */
package com.norvavik.corioclasses;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.norvavik.corioclasses.models.Report;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

public class ReporterActivity extends AppCompatActivity implements  View.OnClickListener {

    private static final String TAG = "ReporterActivity";

    /**firebase auth reference*/
    private FirebaseAuth mAuth;
    /*firebase auth user reference*/
    private FirebaseUser mAuthUser;
    /**firebase database reference*/
    private FirebaseDatabase mDatabase;

    /*firebase storage reference*/
    private FirebaseStorage mStorage;

    /***
     * handler
     */
    private Handler mHandler;

    /**
     * String reference for subject id
     */
    private String mSubjectId;

    /**
     * String reference for lesson id
     */
    private String mLessonId;

    /***
     * String reference for question id
     */
    private String mQuestionId;

    /***
     * content view
     */
    private View mContentView;

    /**
     * checkbox for submitting error
     */
    private CheckBox mCheckbox1;
    private CheckBox mCheckbox2;
    private CheckBox mCheckbox3;
    private CheckBox mCheckbox4;
    private CheckBox mCheckbox5;
    private CheckBox mCheckbox6;

    /**
     * edit text for other errors
     */
    private EditText mEditOtherError;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViewReference runs here, before the id check, because onResume uses mContentView.
        setContentView(R.layout.activity_reporter);

        //hide action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        //initialize firebase instances
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();
        mStorage = FirebaseStorage.getInstance();

        //initialize handle
        mHandler = new Handler();

        //initialize views
        initViewReference();

        //getting 'subject_id', 'lesson_id' and 'question_id'
        mSubjectId = getIntent().getStringExtra(App.KEY_SUBJECT_ID);
        mLessonId = getIntent().getStringExtra(App.KEY_LESSON_ID);
        mQuestionId = getIntent().getStringExtra(App.KEY_QUESTION_ID);

        //ensure none is empty
        if(TextUtils.isEmpty(mSubjectId) || TextUtils.isEmpty(mLessonId) || TextUtils.isEmpty(mQuestionId)){
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureFullScreen();
    }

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
        // mContentView must be found here for ensureFullScreen. The six checkboxes map in order to
        // checkbox_1 through checkbox_6.
        mContentView = findViewById(R.id.content_view);
        mCheckbox1 = findViewById(R.id.checkbox_1);
        mCheckbox2 = findViewById(R.id.checkbox_2);
        mCheckbox3 = findViewById(R.id.checkbox_3);
        mCheckbox4 = findViewById(R.id.checkbox_4);
        mCheckbox5 = findViewById(R.id.checkbox_5);
        mCheckbox6 = findViewById(R.id.checkbox_6);
        mEditOtherError = findViewById(R.id.edit_other_error);

    }

    @Override
    public void onClick(View v) {
        // Ids other than cancel and submit are ignored. Submit always finishes after submitError,
        // whether or not a report was written.
        int id = v.getId();
        switch (id)
        {
            case R.id.button_cancel:
                finish();
                break;
            case R.id.button_submit:
                submitError();
                finish();
                break;
        }

    }

    private void submitError()
    {
        // The message is each checked box's phrase followed by " | ", then the trimmed free text.
        // For example, boxes 1 and 5 with the text "typo" give the wrong_question text, " | ", the
        // wrong_ans text, then " | typo".
        String reportMsg = "";
        //creating message
        if(mCheckbox1.isChecked()) reportMsg += getText(R.string.wrong_question) + " | ";
        if(mCheckbox2.isChecked()) reportMsg += getText(R.string.wrong_options) + " | ";
        if(mCheckbox3.isChecked()) reportMsg += getText(R.string.duplicate_options) + " | ";
        if(mCheckbox4.isChecked()) reportMsg += getText(R.string.wrong_translation) + " | ";
        if(mCheckbox5.isChecked()) reportMsg += getText(R.string.wrong_ans) + " | ";
        if(mCheckbox6.isChecked()) reportMsg += getText(R.string.wrong_image) + " | ";
        //other msg
        reportMsg += mEditOtherError.getText().toString().trim();
        //check if message is empty or not
        if(TextUtils.isEmpty(reportMsg.trim()))
        {
            //reporting doesn't happen
            Log.e(TAG, "Empty Message can not be Reported!");
            Toast.makeText(this, R.string.cannot_report_message, Toast.LENGTH_SHORT).show();
            finish();
        } else
        {
            //create and send report to firebase
            Report report = new Report();
            report.subject = mSubjectId;
            report.lesson = mLessonId;
            report.question = mQuestionId;
            report.text = reportMsg;
            //transferring report to firebase
            DatabaseReference reportRef = mDatabase.getReference().child("/reports/").push();
            reportRef.setValue(report);
            Toast.makeText(this, R.string.report_message, Toast.LENGTH_SHORT).show();
        }

    }
}
