package com.selmelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ResultsTest extends AppTest {

    static final String STUDENTS = "'default': {'KPS_School_APP': {'Students_Info': {"
            + "'s1': {'name': 'Asha', 'combineClass': '05L', 'classRollNo': '1', 'schoolRollNo': '101', 'studentId': 's1', 'parents': {'p1': true}},"
            + "'s2': {'name': 'Ravi', 'combineClass': '05L', 'classRollNo': '2', 'schoolRollNo': '102', 'studentId': 's2'},"
            + "'s3': {'name': 'Mira', 'combineClass': '06L', 'classRollNo': '1', 'schoolRollNo': '201', 'studentId': 's3'}},"
            + "'FCM_Tokens': {'p1': {'token': 'tok-p1'}}}}";

    @Test
    public void createResultWritesTheSubjectsForEveryStudentOfTheClass() throws Exception {
        data("{" + STUDENTS + "}");
        CreateResultActivity create = start(CreateResultActivity.class, "class", "05L");
        clickText(create, "Save");
        assertEquals("Field can't be Blank", ((TextView) create.findViewById(R.id.editTitle)).getError());
        type(create, R.id.editTitle, "Term 1");
        clickText(create, "Save");
        assertEquals("Add at least one subject", ShadowToast.getTextOfLatestToast());
        assertNull(alert());

        addSubject(create, 3, "50");
        addSubject(create, 2, "100");
        type(create, R.id.editDesc, "Half yearly");
        clickText(create, "Save");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        DataSnapshot results = read(AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP/Session_Data/Result/05L"));
        assertEquals(1, results.getChildrenCount());
        DataSnapshot result = results.getChildren().iterator().next();
        assertEquals("Term 1", result.child("resultTitle").getValue());
        assertEquals("Half yearly", result.child("resultDesc").getValue());
        assertEquals(AnalyticsApplication.TODAY_DATE, result.child("resultDate").getValue());
        assertEquals(2, result.child("resultDetails").getChildrenCount());
        DataSnapshot asha = result.child("resultDetails/s1");
        assertEquals("Maths", asha.child("0/subjectName").getValue());
        assertEquals(50L, asha.child("0/maxMarks").getValue());
        assertEquals(0L, asha.child("0/obtMarks").getValue());
        assertEquals("English", asha.child("1/subjectName").getValue());
        assertTrue(create.isFinishing());
    }

    static void addSubject(Activity a, int subject, String maxMarks) {
        ((Spinner) a.findViewById(R.id.spinnerSubject)).setSelection(subject);
        type(a, R.id.editMaxMarks, maxMarks);
        clickText(a, "Add Subject");
    }

    /** Clicks the view of the screen showing exactly this text (a button without an id). */
    static void clickText(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        v.performClick();
        idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static DataSnapshot read(com.google.firebase.database.Query ref) {
        final DataSnapshot[] out = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out[0];
    }
}
