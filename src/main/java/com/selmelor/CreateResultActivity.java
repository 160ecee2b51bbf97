/*
 * Builds a subject list in memory through addSubject. saveResult then checks the title and the
 * list and, after confirmation, save queries the default database for every student whose
 * combineClass equals the class and writes one result record to the result database. The subjects
 * list is the only state shared between these steps, and it is never cleared, so each save from
 * the same screen includes every subject added so far. The record key is the current time in
 * milliseconds, so each save creates a new result instead of replacing one.
 */
package com.selmelor;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Model.ResultSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Creates a result for the "class" extra: its title, description and subjects with maximum marks.
 * Saving writes RESULT_DATABASE KPS_School_APP/Session_Data/Result/<class>/<millis> with the
 * subject list under resultDetails/<studentId> for each student of the class, obtained marks 0
 * until AddResultActivity enters them.
 */
public class CreateResultActivity extends FormActivity {

    private EditText editTitle, editDesc, editMaxMarks;
    private Spinner spinnerSubject;
    private TextView txtSubjects;
    /**
     * The list only grows, and subjects are stored in the order they were added.
     */
    private final ArrayList<ResultSubject> subjects = new ArrayList<>();
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_result);
        // Read once and used for the title, the student query and the result path.
        className = getIntent().getStringExtra("class");
        setTitle("Create Result " + className);
        editTitle = findViewById(R.id.editTitle);
        editDesc = findViewById(R.id.editDesc);
        editMaxMarks = findViewById(R.id.editMaxMarks);
        txtSubjects = findViewById(R.id.txtSubjects);
        spinnerSubject = findViewById(R.id.spinnerSubject);
        // Uses the homework screen's subject names, whose entry 0 is the prompt.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, AddHomeWorkActivity.selectSubjectArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSubject.setAdapter(dataAdapter);
    }

    public void addSubject(View view) {
        String maxMarks = editMaxMarks.getText().toString().trim();
        // Position 0 is the prompt, so no subject has been chosen yet.
        if (spinnerSubject.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Select Subject", Toast.LENGTH_SHORT).show();
        } else if (maxMarks.isEmpty()) {
            editMaxMarks.setError("Field can't be Blank");
            editMaxMarks.requestFocus();
        } else {
            // Obtained marks start at 0 and the maximum is parsed from the field as an int.
            ResultSubject subject = new ResultSubject(spinnerSubject.getSelectedItem().toString(), 0, Integer.parseInt(maxMarks));
            subjects.add(subject);
            // Adding Maths with 100 as the second subject, for example, appends "2. Maths (100)".
            txtSubjects.append(subjects.size() + ". " + subject.getSubjectName() + " (" + maxMarks + ")\n");
            editMaxMarks.setText("");
            // The field and spinner are reset so the next subject starts blank.
            spinnerSubject.setSelection(0);
        }
    }

    public void saveResult(View view) {
        final String title = editTitle.getText().toString().trim();
        if (title.isEmpty()) {
            editTitle.setError("Field can't be Blank");
            editTitle.requestFocus();
        } else if (subjects.isEmpty()) {
            Toast.makeText(this, "Add at least one subject", Toast.LENGTH_SHORT).show();
        } else {
            // The write happens only inside the confirm callback, with the title as it was when
            // validated.
            confirm(SAVE, () -> save(title));
        }
    }

    private void save(final String title) {
        // Students are read from the default database, but the result is written to
        // RESULT_DATABASE.
        FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info")
                .orderByChild("combineClass").equalTo(className)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        HashMap<String, Object> resultDetails = new HashMap<>();
                        for (DataSnapshot student : snapshot.getChildren()) {
                            // Every student key maps to the same subject list, so all students
                            // start with identical subjects at 0 marks. For example, three
                            // matching students give three entries, each holding the full list.
                            resultDetails.put(student.getKey(), subjects);
                        }
                        HashMap<String, Object> result = new HashMap<>();
                        result.put("resultTitle", title);
                        result.put("resultDesc", editDesc.getText().toString().trim());
                        // The date is taken at save time, in the same format as TODAY_DATE.
                        result.put("resultDate", new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date()));
                        result.put("resultDetails", resultDetails);
                        // The key is taken when the write runs, after the student query has
                        // returned.
                        AnalyticsApplication.RESULT_DATABASE.getReference("KPS_School_APP").child("Session_Data")
                                .child("Result").child(className).child(String.valueOf(System.currentTimeMillis()))
                                .setValue(result).addOnCompleteListener(saved("Result created successfully"));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // Dismisses the form's progress dialog before showing the error, since no
                        // write took place.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
