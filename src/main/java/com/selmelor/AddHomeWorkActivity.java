/*
 * Collects a subject and a homework text, where the subject can be typed or picked from the
 * spinner, rejects blank values and, after confirmation, writes both as one record. The title, the
 * database path and the optional edit key all come from the launching intent, which is read again
 * at save time. The same intent therefore decides both what the screen shows and where the record
 * is written.
 */
package com.selmelor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;

/**
 * Posts homework (subject and text) for the "class" and "date" extras under HOMEWORK_DATABASE
 * KPS_School_APP/Session_Data/Home_Work/<class>/<date>/<millis>. With the "key", "subject" and
 * "homeWork" extras it edits that entry.
 */
public class AddHomeWorkActivity extends FormActivity {

    /**
     * The subjects offered here and by the date sheet and time table forms; entry 0 is the
     * spinner's prompt and is never used as a subject.
     */
    public static String[] selectSubjectArray = {"Select Subject", "Hindi", "English", "Maths", "Science",
            "Social Science", "Sanskrit", "Computer", "G.K.", "EVS", "Drawing", "Moral Science",
            "Physics", "Chemistry", "Biology", "Accountancy", "Economics"};

    private EditText editSubject, editHomeWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_home_work);
        setTitle("Home Work " + getIntent().getStringExtra("class"));
        editSubject = findViewById(R.id.editSubject);
        editHomeWork = findViewById(R.id.editHomeWork);
        // A null extra leaves the field empty, so a new entry starts blank.
        editSubject.setText(getIntent().getStringExtra("subject"));
        editHomeWork.setText(getIntent().getStringExtra("homeWork"));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, selectSubjectArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinnerSubject = findViewById(R.id.spinnerSubject);
        spinnerSubject.setAdapter(dataAdapter);
        // The spinner reports position 0 once its adapter is set. Ignoring position 0 keeps a
        // subject that was prefilled from the intent.
        spinnerSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position != 0) {
                    // Picking position 3, for example, writes "Maths" over the typed text, and the
                    // field stays editable afterwards.
                    editSubject.setText(selectSubjectArray[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void sendData(View view) {
        // Both values are trimmed, so input made only of spaces counts as blank.
        final String subject = editSubject.getText().toString().trim();
        final String homeWork = editHomeWork.getText().toString().trim();

        // Fields are checked in order, and only the first blank one gets the error and focus;
        // nothing is written until both are filled.
        if (subject.isEmpty()) {
            editSubject.setError("Field can't be Blank");
            editSubject.requestFocus();
        } else if (homeWork.isEmpty()) {
            editHomeWork.setError("Field can't be Blank");
            editHomeWork.requestFocus();
        } else {
            confirm(POST, () -> {
                // The key is read inside the callback, so it is taken only when the write actually
                // runs.
                String key = getIntent().getStringExtra("key");
                if (key == null) {
                    // A new entry's key is the current time in milliseconds, so entries under one
                    // date sort by creation time.
                    key = String.valueOf(System.currentTimeMillis());
                }
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("subject", subject);
                hashMap.put("homeWork", homeWork);
                // setValue replaces the whole node, so an edited entry ends up holding only
                // subject and homeWork.
                AnalyticsApplication.HOMEWORK_DATABASE.getReference("KPS_School_APP").child("Session_Data")
                        .child("Home_Work").child(getIntent().getStringExtra("class"))
                        .child(getIntent().getStringExtra("date")).child(key).setValue(hashMap)
                        .addOnCompleteListener(saved("Home Work posted successfully"));
            });
        }
    }
}
