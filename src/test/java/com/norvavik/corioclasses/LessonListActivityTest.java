/*
 * Checks LessonListActivity against the cached subject. Rows come in lesson order with their
 * names. A lesson opens only when the one before it scored at least 30. A locked row hides its
 * score and only shows a toast. Tapping an open row starts the quiz board with the subject and
 * lesson ids. setUp caches the subject first, so the list reads it without a fetch.
 */
package com.norvavik.corioclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonListActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.cacheSubject(Cache.getInstance(mApp));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void locksLessonsByPreviousScoreAndOpensQuizForOpenLesson() throws Exception {
        // The scores are saved before launch, so the list builds its rows from them.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt("score_lesson1", 45).putInt("score_lesson2", 10).apply();
        Intent intent = new Intent(mApp, LessonListActivity.class).putExtra(App.KEY_SUBJECT_ID, App.sSubjectId);
        LessonListActivity activity = Robolectric.buildActivity(LessonListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The rows appear only after layout, so the test idles until all three are attached.
        TestSupport.idleUntil(() -> list.getChildCount() == 3);

        View first = list.getChildAt(0), second = list.getChildAt(1), third = list.getChildAt(2);
        assertEquals("Motion", text(first, R.id.text_name));
        assertEquals("Forces", text(second, R.id.text_name));
        assertEquals("Energy", text(third, R.id.text_name));
        assertEquals("Score: 45%", text(first, R.id.text_score));
        // lesson2 is open (45 before it) but below 30 itself, so lesson3 stays locked.
        TextView secondScore = second.findViewById(R.id.text_score);
        // Red marks lesson2's own score of 10 as below the pass mark.
        assertEquals(Color.RED, secondScore.getCurrentTextColor());
        assertEquals(View.GONE, third.findViewById(R.id.text_score).getVisibility());

        third.performClick();
        // The toast names the required score of 30, and no activity starts.
        assertEquals(activity.getString(R.string.lock_lesson_msg, 30), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An open row starts the quiz board even though its own score is below the pass mark.
        second.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LessonQuizBoardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(App.sSubjectId, next.getStringExtra(App.KEY_SUBJECT_ID));
        assertEquals("lesson2", next.getStringExtra(App.KEY_LESSON_ID));
    }
}
