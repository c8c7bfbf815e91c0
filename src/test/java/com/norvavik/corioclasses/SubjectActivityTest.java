/*
 * Tests SubjectActivity when it is started directly with the sample subject id. In the first test,
 * the title shows once the subject is cached, and the lesson button opens the lesson list for the
 * same id. In the second, destroying the screen before caching ends must not throw when the
 * cache's callback runs later. Every test starts from reset singletons, so the subject is never
 * cached beforehand.
 */
package com.norvavik.corioclasses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubjectActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void showsTitleAndLessonButtonOpensLessonList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubjectActivity.class)
                .putExtra(App.KEY_SUBJECT_ID, App.sSubjectId);
        // Not cached yet: the screen caches the subject itself and then shows its title.
        SubjectActivity activity = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.text_title);
        // The title is filled in only after caching completes, so the test idles until the text
        // matches instead of checking once.
        TestSupport.idleUntil(() -> title.getText().toString().equals("Physics Basics"));

        activity.findViewById(R.id.button_lesson).performClick();
        // No idling is needed here, because the click records the started intent at once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LessonListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(App.sSubjectId, next.getStringExtra(App.KEY_SUBJECT_ID));
    }

    @Test
    public void leavingBeforeTheSubjectIsCachedDoesNotCrash() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubjectActivity.class)
                .putExtra(App.KEY_SUBJECT_ID, App.sSubjectId);
        // create() and then destroy(), with no start or resume, removes the screen while its
        // caching is still in progress.
        Robolectric.buildActivity(SubjectActivity.class, intent).create().destroy();
        // The cache still finishes and posts its callback to the destroyed screen.
        TestSupport.idleUntil(() -> Cache.getInstance(RuntimeEnvironment.getApplication()).getSubject(App.sSubjectId) != null);
        // Runs the callback that was posted for the destroyed screen. Any exception it throws
        // surfaces here and fails the test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
