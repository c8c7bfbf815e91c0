/*
 * Runs LessonQuizBoardActivity on lesson1's three objective questions. One test drives a full quiz
 * with a right tap, a timeout and a wrong tap, and checks the report and result intents. The other
 * destroys the board before its subject is fetched and checks that the late fetch starts nothing.
 */
package com.norvavik.corioclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LessonQuizBoardActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.cacheSubject(Cache.getInstance(mApp));
    }

    @Test
    public void answersAndTimeoutOpenResultWithScoreAndReportNamesShownQuestion() throws Exception {
        // Opened the way a user opens it: a tap on the first lesson of the list.
        Intent listIntent = new Intent(mApp, LessonListActivity.class).putExtra(App.KEY_SUBJECT_ID, App.sSubjectId);
        LessonListActivity list = Robolectric.buildActivity(LessonListActivity.class, listIntent).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        TestSupport.idleUntil(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The intent the list started is used as it is, so the board gets exactly the ids the list
        // sends.
        LessonQuizBoardActivity board = Robolectric.buildActivity(LessonQuizBoardActivity.class, intent).setup().get();

        TextView question = board.findViewById(R.id.text_question);
        TextView counter = board.findViewById(R.id.text_counter);
        assertEquals("Which graph shows a body moving at constant speed?", question.getText().toString());
        board.findViewById(R.id.button_report).performClick();
        Intent report = shadowOf(board).getNextStartedActivity();
        assertEquals(ReporterActivity.class.getName(), report.getComponent().getClassName());
        // q01 is the first key in sorted order, so it is the question on screen.
        assertEquals("q01", report.getStringExtra(App.KEY_QUESTION_ID));
        assertEquals("lesson1", report.getStringExtra(App.KEY_LESSON_ID));

        board.findViewById(R.id.button_opt_a).performClick(); // right
        assertEquals("2/3", counter.getText().toString());
        // The first tick runs at once, so a limit of N advances after N seconds. Idling N+1
        // seconds crosses that point while staying short of the next question's timeout, as long
        // as N is more than one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(App.DEFAULT_TIME_LIMIT + 1)); // time runs out
        assertEquals("3/3", counter.getText().toString());
        // Tapping on the last question ends the quiz, with 1 right of 3.
        board.findViewById(R.id.button_opt_d).performClick(); // wrong

        Intent result = shadowOf(board).getNextStartedActivity();
        assertEquals(LessonCompletedActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(1, result.getIntExtra(App.KEY_SCORE, -1));
        assertEquals(3, result.getIntExtra(App.KEY_QUESTION_COUNT, -1));
        assertEquals("lesson1", result.getStringExtra(App.KEY_LESSON_ID));
        assertTrue(board.isFinishing());
    }

    @Test
    public void leavingBeforeTheSubjectIsCachedStartsNoQuiz() throws Exception {
        // Resetting again after setUp cached the subject means the board has to fetch it.
        TestSupport.reset();
        Intent intent = new Intent(mApp, LessonQuizBoardActivity.class)
                .putExtra(App.KEY_SUBJECT_ID, App.sSubjectId).putExtra(App.KEY_LESSON_ID, "lesson1");
        // Calling create and then destroy sets mDestroyed before the fetch callback can run.
        LessonQuizBoardActivity board = Robolectric.buildActivity(LessonQuizBoardActivity.class, intent).create().destroy().get();
        // Waits for the fetch to reach the cache, then for four time limits. That is longer than
        // three timeouts would take to reach the result screen, had a quiz started.
        TestSupport.idleUntil(() -> Cache.getInstance(mApp).getSubject(App.sSubjectId) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4 * App.DEFAULT_TIME_LIMIT));
        assertNull(shadowOf(board).getNextStartedActivity());
    }
}
