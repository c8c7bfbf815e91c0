/*
 * Checks LessonCompletedActivity on two results for lesson1 within one test, so the best score
 * saved by the first launch carries over to the second. launch builds the intent the quiz board
 * sends and runs the activity through setup.
 */
package com.norvavik.corioclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LessonCompletedActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private LessonCompletedActivity launch(int score, int questionCount) {
        Intent intent = new Intent(mApp, LessonCompletedActivity.class)
                .putExtra(App.KEY_SUBJECT_ID, App.sSubjectId)
                .putExtra(App.KEY_LESSON_ID, "lesson1")
                .putExtra(App.KEY_SCORE, score)
                .putExtra(App.KEY_QUESTION_COUNT, questionCount);
        return Robolectric.buildActivity(LessonCompletedActivity.class, intent).setup().get();
    }

    @Test
    public void keepsBestScoreAndFailedResultHidesNextLesson() {
        LessonCompletedActivity completed = launch(7, 12);
        // 7 of 12 is 58.33 percent and is saved as 59, so the percentage is rounded up.
        assertEquals(59, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("score_lesson1", 0));
        assertEquals(mApp.getString(R.string.completed), ((TextView) completed.findViewById(R.id.text_title)).getText());
        assertEquals(View.VISIBLE, completed.findViewById(R.id.button_next_lesson).getVisibility());

        LessonCompletedActivity failed = launch(1, 12);
        // 1 of 12 scores lower, so the saved 59 is kept as the best score.
        assertEquals(59, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("score_lesson1", 0));
        assertEquals(mApp.getString(R.string.failed), ((TextView) failed.findViewById(R.id.text_title)).getText());
        // A failed result hides the button to the next lesson.
        assertEquals(View.GONE, failed.findViewById(R.id.button_next_lesson).getVisibility());

        // Restart opens the quiz board again for the same lesson and finishes the result screen.
        failed.findViewById(R.id.button_restart).performClick();
        Intent next = shadowOf(failed).getNextStartedActivity();
        assertEquals(LessonQuizBoardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("lesson1", next.getStringExtra(App.KEY_LESSON_ID));
        assertTrue(failed.isFinishing());
    }
}
