/*
 * Lets a user create or edit one timetable entry (start time, end time, subject, teacher) and
 * write it to Firebase under the class name passed in the launching intent. onCreate fills the
 * form from intent extras, wires four time pickers that turn 24-hour picks into 12-hour text, and
 * sets up a subject spinner that appends choices to the subject field. sendData validates the
 * fields, asks for confirmation, then writes the entry under a numeric key: the intent's key when
 * one was passed, otherwise the time taken in onCreate. The progress dialog shown during the write
 * is shared with onStop, which hides it.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;
import java.util.HashMap;

public class AddTimeTableActivity extends AboutActivity {

    ProgressDialog progressDialog;
    /**
     * Static, so these values outlive one instance and are shared by every instance of the
     * activity; each onCreate overwrites them from the current intent's extras, with null for any
     * extra that is absent.
     */
    private static String from, to, subject, teacher, className, key;
    /**
     * Child key for the record written by sendData: the parsed key of an entry being edited, or
     * otherwise the creation time in milliseconds.
     */
    private static long index;
    TextView txtIndex;

    private EditText editFromTime,editToTime,editSubject,editTeacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_time_table);

        progressDialog = new ProgressDialog(this);
        editFromTime = findViewById(R.id.editFromTime);
        editToTime = findViewById(R.id.editToTime);
        editSubject = findViewById(R.id.editSubject);
        editTeacher = findViewById(R.id.editTeacher);
        txtIndex = findViewById(R.id.txtIndex);

        // Each extra is read as a String; when no entry is being edited the extras are absent, the
        // fields get null, and setText(null) shows an empty field.
        if(getIntent()!=null){
            key = getIntent().getStringExtra("key");
            from = getIntent().getStringExtra("from");
            to = getIntent().getStringExtra("to");
            subject = getIntent().getStringExtra("subject");
            teacher = getIntent().getStringExtra("teacher");
            className = getIntent().getStringExtra("class");
            // The key must be a decimal number, since Long.parseLong throws NumberFormatException
            // otherwise; for example "12345" parses but "abc" does not.
            if(getIntent().getStringExtra("key")!=null){
                index = Long.parseLong(key);
            }
            editFromTime.setText(from);
            editToTime.setText(to);
            editSubject.setText(subject);
            editTeacher.setText(teacher);
        }

        // This runs after the intent block, so index here always ends up as the current time in
        // milliseconds; sendData reads the key extra again, and that second read is what makes an
        // edit reuse its original key.
        index = System.currentTimeMillis();

        /* Time Picker */

        editFromTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens at the current hour and minute, and the false argument selects
                // a 12-hour picker rather than a 24-hour one.
                Calendar calendar = Calendar.getInstance();
                int h = calendar.get(Calendar.HOUR_OF_DAY);
                int m = calendar.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(AddTimeTableActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                        String time;
                        String minString = String.valueOf(minutes);
                        // Converts the picker's 0–23 hour into 12-hour text: 13:05 becomes 1:05
                        // PM, 0:30 becomes 12:30 AM through the hour == 0 rule, and 12:00 becomes
                        // 0 and then 12, giving 12:00 PM.
                        if (hour < 12) {
                            time = "AM";
                        } else {
                            time = "PM";
                            hour -= 12;
                        }
                        // Pads single-digit minutes so that 7 shows as 07.
                        if (minString.length() == 1) {
                            minString = "0" + minutes;
                        }

                        if (hour == 0) {
                            hour = 12;
                        }
                        editFromTime.setText(hour + ":" + minString + " " + time);
                    }
                }, h, m, false);
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();
            }
        });

        /* Time Picker Icon */

        ImageView imgStartTimePicker = findViewById(R.id.imgStartTimePicker);
        // The icon opens the same picker with the same formatting as the field's own listener, so
        // either route puts identical text into editFromTime.
        imgStartTimePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                int h = calendar.get(Calendar.HOUR_OF_DAY);
                int m = calendar.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(AddTimeTableActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                        String time;
                        String minString = String.valueOf(minutes);
                        if (hour < 12) {
                            time = "AM";
                        } else {
                            time = "PM";
                            hour -= 12;
                        }
                        if (minString.length() == 1) {
                            minString = "0" + minutes;
                        }

                        if (hour == 0) {
                            hour = 12;
                        }
                        editFromTime.setText(hour + ":" + minString + " " + time);
                    }
                }, h, m, false);
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();
            }
        });

        /* End time picker */
        editToTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same picker and 12-hour formatting as the start field, but the result goes to
                // editToTime.
                Calendar calendar = Calendar.getInstance();
                int h = calendar.get(Calendar.HOUR_OF_DAY);
                int m = calendar.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(AddTimeTableActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                        String time;
                        String minString = String.valueOf(minutes);
                        if (hour < 12) {
                            time = "AM";
                        } else {
                            time = "PM";
                            hour -= 12;
                        }
                        if (minString.length() == 1) {
                            minString = "0" + minutes;
                        }

                        if (hour == 0) {
                            hour = 12;
                        }
                        editToTime.setText(hour + ":" + minString + " " + time);
                    }
                }, h, m, false);
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();
            }
        });

        ImageView imgEndTimePicker = findViewById(R.id.imgEndTimePicker);
        // The end-time icon repeats that picker and also writes into editToTime.
        imgEndTimePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                int h = calendar.get(Calendar.HOUR_OF_DAY);
                int m = calendar.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(AddTimeTableActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                        String time;
                        String minString = String.valueOf(minutes);
                        if (hour < 12) {
                            time = "AM";
                        } else {
                            time = "PM";
                            hour -= 12;
                        }
                        if (minString.length() == 1) {
                            minString = "0" + minutes;
                        }

                        if (hour == 0) {
                            hour = 12;
                        }
                        editToTime.setText(hour + ":" + minString + " " + time);
                    }
                }, h, m, false);
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();
            }
        });

        // Spinner Code start from here

        //Creating the ArrayAdapter instance having the subject list
        ArrayAdapter subjectArrayAdapter = new ArrayAdapter(this,
                R.layout.spinner_item, AddHomeWorkActivity.selectSubjectArray);
        // The spinner items come from the array held by AddHomeWorkActivity, so both screens offer
        // the same subject list.
        subjectArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinnerSubject = findViewById(R.id.spinnerSubject);

        spinnerSubject.setAdapter(subjectArrayAdapter);
        spinnerSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // Position 0 is ignored, so that entry never reaches the text field. Any other
                // pick is appended: choosing Math into an empty field gives Math, and choosing
                // Physics next gives Math / Physics.
                if(spinnerSubject.getSelectedItemPosition() != 0 ){
                    String spinnerSubjectText = spinnerSubject.getSelectedItem().toString();

                    spinnerSubject.setSelection(position);
                    if(editSubject.getText().toString().isEmpty()){
                        editSubject.setText(editSubject.getText().toString() + spinnerSubjectText);
                    } else {
                        editSubject.setText(editSubject.getText().toString() + " / " + spinnerSubjectText);
                    }

                }



            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Only changes the spinner's prompt title; editSubject is left as it is.
                spinnerSubject.setPrompt("Field Can't Empty");
            }
        });

        ImageView imgSpinnerSubject = findViewById(R.id.imgSpinnerSubject);
        imgSpinnerSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick opens the spinner's dropdown, so this icon and a long press on the
                // subject field lead to the same selection listener.
                spinnerSubject.performClick();
            }
        });

        editSubject.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press, so the field's default long-press handling,
            // such as text selection, does not also run.
            @Override
            public boolean onLongClick(View v) {
                spinnerSubject.performClick();
                return true;
            }
        });

        // Spinner Code End from Here

    }

    /**
     * Checks the four fields in order and stops at the first empty one, marking it with an error
     * and focusing it. Text is trimmed first, so a field holding only spaces counts as empty. Only
     * when all four have text does the confirmation dialog appear, and the write starts only after
     * Post is pressed.
     */
    public void sendData(View view) {

        // Declared final so the dialog's anonymous listener classes can capture these values.
        final String editFrom = editFromTime.getText().toString().trim();
        final String editTo = editToTime.getText().toString().trim();
        final String editSub = editSubject.getText().toString().trim();
        final String editTeach = editTeacher.getText().toString().trim();

        if(editFrom.isEmpty()){
            editFromTime.setError("Field can't be Blank");
            editFromTime.requestFocus();
        }
        else if(editTo.isEmpty()){
            editToTime.setError("Field can't be Blank");
            editToTime.requestFocus();
        }
        else if(editSub.isEmpty()){
            editSubject.setError("Field can't be Blank");
            editSubject.requestFocus();
        }
        else if(editTeach.isEmpty()){
            editTeacher.setError("Field can't be Blank");
            editTeacher.requestFocus();
        }
        else {

            new AlertDialog.Builder(this)
                    .setTitle("Confirm Post")
                    .setCancelable(true)
                    .setMessage("Are you sure you want to post ?")
                    .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            progressDialog.setMessage("Posting data.. just a second");
                            // Not cancelable, so the user cannot dismiss it while the write is
                            // pending; it is closed in onComplete or in onStop.
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // The path is KPS_School_APP / Session_Data / Time_Table / className,
                            // so each class keeps its own list of entries keyed by index.
                            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                                    .child("Session_Data").child("Time_Table").child(className);
                            // All four values are stored as strings under fixed field names.
                            HashMap<String,String> hashMap = new HashMap<>();

                            hashMap.put("from",editFrom);
                            hashMap.put("to",editTo);
                            hashMap.put("subject",editSub);
                            hashMap.put("teacher",editTeach);

                            // An entry opened with a key is written back under that same key; for
                            // example, key 12345 targets child 12345. A new entry instead uses the
                            // time set in onCreate.
                            if(getIntent().getStringExtra("key")!=null){
                                index = Long.parseLong(key);
                            }

                            // setValue replaces whatever the child held, so an edit overwrites all
                            // four fields at once.
                            databaseReference.child(String.valueOf(index)).setValue(hashMap)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // On success the activity finishes. On failure it
                                            // stays open with the form intact so the post can be
                                            // tried again, and the exception text is shown.
                                            if (task.isSuccessful()) {
                                                Toast.makeText(AddTimeTableActivity.this, "Schedule added successfully", Toast.LENGTH_SHORT).show();
                                                progressDialog.dismiss();
                                                finish();
                                            }
                                            else {
                                                Toast.makeText(AddTimeTableActivity.this, "Error: " + task.getException(), Toast.LENGTH_SHORT).show();
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();


        }

    }

    /**
     * Finishes without saving, so nothing typed is kept.
     */
    public void close(View view) {
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the progress dialog if a write is still pending when the activity stops, so it
        // does not stay attached to a window that is going away; the pending write is not
        // cancelled here.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
