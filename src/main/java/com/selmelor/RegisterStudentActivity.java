/*
 * Builds the class and section spinners from Config arrays, optionally locks them to a class code,
 * and in edit mode loads the student record into the form. saveStudent validates the fields in a
 * fixed order and asks for confirmation through the inherited confirm. It then merges the form
 * into the record with updateChildren, so fields the form does not cover are kept. A new student
 * gets a time-based id and active flags, while an edit reuses the id from the extra.
 */
package com.selmelor;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Config.Config;
import com.selmelor.Model.Student;

import java.util.HashMap;

/**
 * Registers a student under KPS_School_APP/Students_Info/<studentId>. Opened with a "studentId"
 * extra (EditStudentInfoActivity) it fills the form from that record and saves the same fields
 * back. A three-character "class" extra (a teacher's class, e.g. "05L") fixes class and section.
 */
public class RegisterStudentActivity extends FormActivity {

    /**
     * Mother's name and address are optional; the other text fields are checked in saveStudent.
     */
    EditText editName, editFName, editMName, editPhone, editAddress, editClassRollNo, editSchoolRollNo;
    Spinner spinnerClass, spinnerSection;
    DatabaseReference studentsInfo_Ref;
    /**
     * Null in register mode; otherwise the id of the record being edited, which is also the key
     * written to.
     */
    private String studentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_student);
        studentsInfo_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");

        editName = findViewById(R.id.editName);
        editFName = findViewById(R.id.editFName);
        editMName = findViewById(R.id.editMName);
        editPhone = findViewById(R.id.editPhone);
        editAddress = findViewById(R.id.editAddress);
        editClassRollNo = findViewById(R.id.editClassRollNo);
        editSchoolRollNo = findViewById(R.id.editSchoolRollNo);
        spinnerClass = findViewById(R.id.spinnerClass);
        spinnerSection = findViewById(R.id.spinnerSection);

        // Index 0 of both arrays is a prompt entry; select skips it and saveStudent rejects it.
        ArrayAdapter<String> classAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, Config.classesArray);
        classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerClass.setAdapter(classAdapter);
        ArrayAdapter<String> sectionAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, Config.sectionArray);
        sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSection.setAdapter(sectionAdapter);

        String className = getIntent().getStringExtra("class");
        // Only a three-character code is split. The first two characters pick the class and the
        // last picks the section, so "05L" selects the class starting "05" and the section
        // starting "L". Any other length leaves the spinners free.
        if (className != null && className.length() == 3) {
            select(spinnerClass, Config.classesArray, className.substring(0, 2));
            select(spinnerSection, Config.sectionArray, className.substring(2));
            // With the spinners disabled, every save from this screen uses the given class and
            // section.
            spinnerClass.setEnabled(false);
            spinnerSection.setEnabled(false);
        }

        studentId = getIntent().getStringExtra("studentId");
        if (studentId == null) {
            setTitle("Register Student");
        } else {
            setTitle("Edit Student Info");
            // A single read fills the form once, and later changes elsewhere are not reflected. In
            // edit mode the stored class and section replace any selection made from the class
            // extra.
            studentsInfo_Ref.child(studentId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Student student = dataSnapshot.getValue(Student.class);
                    if (student != null) {
                        editName.setText(student.getName());
                        editFName.setText(student.getFatherName());
                        editMName.setText(student.getMotherName());
                        editPhone.setText(student.getPhone());
                        editAddress.setText(student.getAddress());
                        editClassRollNo.setText(student.getClassRollNo());
                        editSchoolRollNo.setText(student.getSchoolRollNo());
                        // select matches by prefix, so the stored full section name matches its
                        // own entry. A null stored value leaves the current selection.
                        select(spinnerClass, Config.classesArray, student.getClassNo());
                        select(spinnerSection, Config.sectionArray, student.getClassSection());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Selects the first entry after the prompt that starts with value, e.g. "L" picks "Lotus".
     */
    private void select(Spinner spinner, String[] array, String value) {
        // Starts at 1 to skip the prompt, and a null value ends the loop at once. When nothing
        // matches, the spinner is left unchanged.
        for (int i = 1; value != null && i < array.length; i++) {
            if (array[i].startsWith(value)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    public void saveStudent(View view) {
        final String name = editName.getText().toString().trim();
        final String fatherName = editFName.getText().toString().trim();
        final String phone = editPhone.getText().toString().trim();
        final String classRollNo = editClassRollNo.getText().toString().trim();
        final String schoolRollNo = editSchoolRollNo.getText().toString().trim();

        // Checks run top to bottom and only the first failure is reported.
        if (name.isEmpty()) {
            editName.setError("Field can't be Blank");
            editName.requestFocus();
        } else if (fatherName.isEmpty()) {
            editFName.setError("Field can't be Blank");
            editFName.requestFocus();
        } else if (phone.length() < 10) {
            editPhone.setError("Enter valid Phone No.");
            editPhone.requestFocus();
        } else if (spinnerClass.getSelectedItemPosition() == 0 || spinnerSection.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Select Class and Section", Toast.LENGTH_SHORT).show();
        } else if (classRollNo.isEmpty()) {
            editClassRollNo.setError("Field can't be Blank");
            editClassRollNo.requestFocus();
        } else if (schoolRollNo.isEmpty()) {
            editSchoolRollNo.setError("Field can't be Blank");
            editSchoolRollNo.requestFocus();
        } else {
            // The write happens only after the user confirms; SAVE and saved come from
            // FormActivity.
            confirm(SAVE, () -> {
                // The spinners are read when the user confirms, not when validation ran.
                String classNo = spinnerClass.getSelectedItem().toString();
                String section = spinnerSection.getSelectedItem().toString();
                HashMap<String, Object> map = new HashMap<>();
                map.put("name", name);
                map.put("fatherName", fatherName);
                map.put("motherName", editMName.getText().toString().trim());
                map.put("phone", phone);
                map.put("address", editAddress.getText().toString().trim());
                map.put("classNo", classNo);
                map.put("classSection", section);
                // Same class code as the class pickers build, e.g. "05" + "Lotus" -> "05L".
                map.put("combineClass", classNo + section.substring(0, 1));
                map.put("classRollNo", classRollNo);
                map.put("schoolRollNo", schoolRollNo);
                // An edit keeps its existing id. A new record gets "KPS" followed by the current
                // time in milliseconds.
                String id = studentId;
                if (id == null) {
                    id = "KPS" + System.currentTimeMillis();
                    map.put("studentId", id);
                    // Only new records get studentId and the active flags, so an edit never resets
                    // them.
                    map.put("messagingActive", true);
                    map.put("accountActive", true);
                }
                // updateChildren writes only the listed keys, keeping fields set by other screens
                // such as imageUrl and the parents links.
                studentsInfo_Ref.child(id).updateChildren(map).addOnCompleteListener(saved("Student Saved successfully"));
            });
        }
    }
}
