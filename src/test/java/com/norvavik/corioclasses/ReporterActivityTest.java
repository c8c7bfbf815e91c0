/*
 * Checks ReporterActivity for question q02 of lesson1. A submit with two ticked reasons and extra
 * text pushes one Report under /reports, while cancel or an empty submit store nothing, and every
 * path finishes the activity. reports reads the stored list back through the database, so the test
 * sees what was really written.
 */
package com.norvavik.corioclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norvavik.corioclasses.models.Report;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReporterActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private ReporterActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReporterActivity.class)
                .putExtra(App.KEY_SUBJECT_ID, App.sSubjectId)
                .putExtra(App.KEY_LESSON_ID, "lesson1")
                .putExtra(App.KEY_QUESTION_ID, "q02");
        return Robolectric.buildActivity(ReporterActivity.class, intent).setup().get();
    }

    /** The reports stored under /reports, read back through the database. */
    private static List<Report> reports() throws Exception {
        // The one-element array lets the listener set a flag the outer method reads, since locals
        // used in an anonymous class must be effectively final.
        final List<Report> reports = new ArrayList<>();
        final boolean[] done = {false};
        // A single-value read fires once with the whole /reports node, and each child maps to a
        // Report by field name.
        FirebaseDatabase.getInstance().getReference("/reports").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren())
                    reports.add(child.getValue(Report.class));
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestSupport.idleUntil(() -> done[0]);
        return reports;
    }

    @Test
    public void submitPushesReportWithTickedReasonsAndText() throws Exception {
        ReporterActivity activity = launch();
        ((CheckBox) activity.findViewById(R.id.checkbox_1)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkbox_5)).setChecked(true);
        ((EditText) activity.findViewById(R.id.edit_other_error)).setText(" typo ");
        activity.findViewById(R.id.button_submit).performClick();

        List<Report> reports = reports();
        assertEquals(1, reports.size());
        Report report = reports.get(0);
        // The two ticked reasons come before the trimmed text, all joined by a space, a bar and a
        // space.
        assertEquals("Wrong question | Wrong answer | typo", report.text);
        assertEquals(App.sSubjectId, report.subject);
        assertEquals("lesson1", report.lesson);
        assertEquals("q02", report.question);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyOrCancelledReportStoresNothing() throws Exception {
        ReporterActivity cancelled = launch();
        cancelled.findViewById(R.id.button_cancel).performClick();
        assertTrue(cancelled.isFinishing());

        ReporterActivity activity = launch();
        // With nothing ticked and no text, the submit is refused with a toast.
        activity.findViewById(R.id.button_submit).performClick();

        assertEquals(activity.getString(R.string.cannot_report_message), ShadowToast.getTextOfLatestToast());
        assertTrue(reports().isEmpty());
        // The activity closes even when nothing is sent.
        assertTrue(activity.isFinishing());
    }
}
