/*
 * Checks the launch path under Robolectric. Starting SplashActivity signs a user in, caches the
 * sample subject, then starts SubjectActivity with that subject id and finishes itself. setUp
 * clears the shared singletons first, so the cache and database start again from the sample data.
 */
package com.norvavik.corioclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void signsInCachesSubjectAndOpensSubjectScreen() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls the shared Cache singleton and idles the main looper between checks, because
        // caching finishes on other threads and reports back later. It fails after ten seconds.
        TestSupport.idleUntil(() -> Cache.getInstance(activity).getSubject(App.sSubjectId) != null);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // Moves the main looper's clock on by a second, so that work queued after caching can run
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(App.sSubjectId, next.getStringExtra(App.KEY_SUBJECT_ID));
        assertTrue(activity.isFinishing());
    }
}
