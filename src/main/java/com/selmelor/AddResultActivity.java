/*
 * Reads the student's subject list once when the screen opens, gives it to
 * ResultSubjectListAdapter in "edit" mode, and writes that same list back on save. The activity
 * and the adapter share one list object, so no copying happens between editing and saving. A save
 * tapped before the read returns does nothing.
 */
package com.selmelor;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.ResultSubjectListAdapter;
import com.selmelor.Model.ResultSubject;

import java.util.ArrayList;

/**
 * Enters one student's marks for a result: the subjects under RESULT_DATABASE
 * KPS_School_APP/Session_Data/Result/<class>/<resultKey>/resultDetails/<studentId> are listed with
 * editable obtained marks and saved back there.
 */
public class AddResultActivity extends FormActivity {

    /**
     * Built once in onCreate from four intent extras; both the read and the write use this same
     * node.
     */
    private DatabaseReference studentResultRef;
    private ArrayList<ResultSubject> subjects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_result);
        setTitle("Edit Result");
        ((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("resultTitle"));
        ((TextView) findViewById(R.id.txtName)).setText(getIntent().getStringExtra("studentName"));
        final ListView listView = findViewById(R.id.listView);

        studentResultRef = AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP").child("Session_Data")
                .child("Result").child(getIntent().getStringExtra("class"))
                .child(getIntent().getStringExtra("resultKey")).child("resultDetails")
                .child(getIntent().getStringExtra("studentId"));
        // The value is read once, so changes made elsewhere after the screen opens are not shown.
        studentResultRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A new list is built from the snapshot's children in their stored key order, one
                // ResultSubject each.
                subjects = new ArrayList<>();
                for (DataSnapshot subject : snapshot.getChildren()) {
                    subjects.add(subject.getValue(ResultSubject.class));
                }
                listView.setAdapter(new ResultSubjectListAdapter(AddResultActivity.this, subjects, "edit"));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    public void saveResult(View view) {
        // The list is still null until the first read finishes, so an early tap is ignored.
        if (subjects == null) return;
        // The adapter writes the typed marks into this list; -1 is absent, below -1 not applicable.
        studentResultRef.setValue(subjects).addOnCompleteListener(saved("Result Saved successfully"));
    }
}
