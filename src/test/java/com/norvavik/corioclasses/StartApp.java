/*
 * Drives the screens one at a time by hand. Robolectric does not open the activity named in a
 * started intent; it only records that intent. The loop therefore builds that class itself with
 * the same intent, then prints the new screen. It stops when it reaches a SubjectActivity or after
 * twenty seconds of wall time, and it does not fail in either case.
 */
package com.norvavik.corioclasses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app the way a user does: runs SplashActivity on the stubs' sample data, follows each
 * screen that is started and prints its class name and visible texts until the subject screen
 * shows. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(activity);
        // This limit is wall-clock time. Reaching it ends the loop quietly, so a start that gets
        // stuck shows only as output that stops before the subject screen.
        long end = System.currentTimeMillis() + 20000;
        while (!(activity instanceof SubjectActivity) && System.currentTimeMillis() < end) {
            // Runs the main looper while the cache threads work, letting the clock move on too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // idleFor only runs what is already queued on the main looper. The real sleep gives
            // the app's background threads time to post their results.
            Thread.sleep(10);
            // Each call takes the oldest intent this activity recorded, so each pass follows at
            // most one started screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // Builds the class named in the recorded intent and passes the intent on, so its
                // extras, such as the subject id, reach the new screen.
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                // Drains tasks posted during create, start and resume, so that texts filled in by
                // them are printed.
                shadowOf(Looper.getMainLooper()).idle();
                print(activity);
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children. A view that is
        // visible but has zero size is still printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
