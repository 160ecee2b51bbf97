/*
 * Lets a user add or edit one date-sheet entry made of date, time and subject text, and writes it
 * as a three-key map under the Date_Sheet node of the class passed in the intent. onCreate fills
 * the fields from intent extras and wires the pickers. A date picker writes the day and month
 * name, time pickers write a 12-hour string, and a subject spinner appends chosen subjects to the
 * subject field. sendData checks the fields and asks for confirmation, then shows a progress
 * dialog and saves; the completion callback closes the screen on success or shows the error. The
 * child name is the key extra when given, otherwise a millisecond timestamp from onCreate.
 */
package com.selmelor;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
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

public class AddDatesheetActivity extends AboutActivity {

    private EditText editDate;
    private EditText editTime;
    private EditText editSubject;
    TextView txtIndex;

    /**
     * Static, so key and index are shared by every copy of this screen and kept after it closes;
     * onCreate reassigns both each time.
     */
    private static String key;
    private static long index;

    /**
     * Static values from the intent extras; className picks the class node the entry is saved
     * under and is shown in no field.
     */
    private static String date;
    private static String time;
    private static String subject;
    private static String className;

    /**
     * Shown only during a save; dismissed by the save callback or by onStop.
     */
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_datesheet);

        progressDialog = new ProgressDialog(this);

        editTime = findViewById(R.id.editTime);
        editDate = findViewById(R.id.editDate);
        editSubject = findViewById(R.id.editSubject);
        txtIndex = findViewById(R.id.txtIndex);

        // Each extra is read without a default, so a missing one leaves the matching value null.
        if (getIntent() != null) {

            key = getIntent().getStringExtra("key");
            date = getIntent().getStringExtra("date");
            time = getIntent().getStringExtra("time");
            subject = getIntent().getStringExtra("subject");
            className = getIntent().getStringExtra("class");

            // The key extra must be a decimal long, or Long.parseLong throws
            // NumberFormatException.
            if (getIntent().getStringExtra("key") != null) {
                index = Long.parseLong(key);
            }
            editDate.setText(date);
            editTime.setText(time);
            editSubject.setText(subject);

        }

        // Runs after the intent block, so index ends up as the current time even when a key
        // exists; sendData re-parses the key before writing.
        index = System.currentTimeMillis();

        // The date field and its icon both open showDatePicker.
        editDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        final ImageView imageDT = findViewById(R.id.imgDatePicker);
        imageDT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        //make view on click
        editTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(AddDatesheetActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        // Converts the 0–23 hour to a 12-hour label: 23 and 45 give 11:45 PM, and
                        // 0 and 0 give 12:00 AM.
                        String minString;
                        String Time = "AM";
                        minString = String.valueOf(selectedMinute);

                        if (selectedHour < 12) {
                            Time = "AM";
                        } else {
                            selectedHour = (selectedHour - 12);
                            Time = "PM";
                        }
                        // Pads single-digit minutes, so minute 3 shows as 03.
                        if (minString.length() == 1) {
                            minString = "0" + selectedMinute;
                        }
                        // Midnight, and noon after the subtraction, both display as 12.
                        if (selectedHour == 0) {
                            selectedHour = 12;
                        }
                        editTime.setText(selectedHour + ":" + minString + " " + Time);
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });
        // The time icon opens the same picker and fills the same field as tapping editTime.
        final ImageView imageET = findViewById(R.id.imgTimePicker);
        imageET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(AddDatesheetActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        String minString;
                        String Time = "AM";
                        minString = String.valueOf(selectedMinute);

                        if (selectedHour < 12) {
                            Time = "AM";
                        } else {
                            selectedHour = (selectedHour - 12);
                            Time = "PM";
                        }
                        if (minString.length() == 1) {
                            minString = "0" + selectedMinute;
                        }
                        if (selectedHour == 0) {
                            selectedHour = 12;
                        }
                        editTime.setText(selectedHour + ":" + minString + " " + Time);
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });


        // Entries come from AddHomeWorkActivity.selectSubjectArray, a static array shared with
        // that screen; the listener below never adds entry 0.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, AddHomeWorkActivity.selectSubjectArray);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        final Spinner spinnerSubject = findViewById(R.id.spinnerSubject);
        spinnerSubject.setAdapter(dataAdapter);
        spinnerSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 adds nothing, so only real subject picks change the text.
                if (spinnerSubject.getSelectedItemPosition() != 0) {

                    String item = spinnerSubject.getSelectedItem().toString();
                    spinnerSubject.setSelection(i);

                    final String subjectText = editSubject.getText().toString();
                    // The first pick sets the text and later picks append with a separator:
                    // choosing Math, then Science, gives "Math / Science". Text the user typed is
                    // kept and extended the same way.
                    if (subjectText.isEmpty()) {

                        editSubject.setText(editSubject.getText().toString() + item);
                    } else {

                        editSubject.setText(editSubject.getText().toString() + " / " + item);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Only sets the prompt text; the subject field is left unchanged.
                spinnerSubject.setPrompt("Field Can't Empty");
            }
        });
        // The icon opens the spinner's drop-down, just as tapping the spinner does.
        final ImageView imageSS = findViewById(R.id.imgSpinnerSubject);
        imageSS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerSubject.performClick();
            }
        });
        // Long-pressing the subject field also opens the list; returning true consumes the long
        // press, so the field's own long-press handling does not run.
        editSubject.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                spinnerSubject.performClick();
                return true;
            }
        });
    }

    /**
     * Opens a date picker preset to today and writes only the day and a month name; the year is
     * dropped.
     */
    private void showDatePicker() {
        // Get Current Date
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // monthOfYear is zero-based and indexes this array directly: day 5 and
                        // month 2 give "5 March". Names mix short and full forms and are saved as
                        // shown.
                        String[] month = {"Jan", "Feb", "March", "April", "May", "June", "July", "Aug", "Sep", "Oct", "Nov", "Dec"};
                        editDate.setText(dayOfMonth + " " + month[monthOfYear]);
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.show();
    }

    /**
     * Checks time, date and subject in that order; the first blank one gets an inline error and
     * focus, and nothing is saved.
     */
    public void sendData(View view) {

        final String edit_time = editTime.getText().toString().trim();
        final String edit_date = editDate.getText().toString().trim();
        final String edit_subject = editSubject.getText().toString().trim();

        if (edit_time.equals("") || edit_time.isEmpty()) {
            editTime.setError("Field can't be Blank");
            editTime.requestFocus();

        } else if (edit_date.equals("") || edit_date.isEmpty()) {
            editDate.setError("Field can't be Blank");
            editDate.requestFocus();

        } else if (edit_subject.equals("") || edit_subject.isEmpty()) {
            editSubject.setError("Field can't be Blank");
            editSubject.requestFocus();

        } else {
            // Nothing is written until the user taps Post; Cancel or tapping outside only closes
            // the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Confirm Post")
                    .setCancelable(true)
                    .setMessage("Are you sure you want to post ?")
                    .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Not cancelable, so the user can't back out of the dialog while the
                            // write is pending.
                            progressDialog.setMessage("Posting data.. just a second");
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // Entries are stored at
                            // KPS_School_APP/Session_Data/Date_Sheet/<className>/<index>, where
                            // className comes from the "class" extra.
                            DatabaseReference mData = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
                            mData = mData.child("Session_Data").child("Date_Sheet").child(className);

                            // A raw map with exactly the keys date, time and subject; setValue
                            // makes these the node's only children.
                            final HashMap map = new HashMap();

                            map.put("date", edit_date);
                            map.put("time", edit_time);
                            map.put("subject", edit_subject);


                            // With a key extra the write replaces that existing entry; without one
                            // it creates a node named by the onCreate timestamp.
                            if (getIntent().getStringExtra("key") != null) {
                                index = Long.parseLong(key);
                            }


                            // The listener runs once the write succeeds or fails.
                            mData.child(String.valueOf(index)).setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {

                                        // On success the screen finishes and returns to whatever
                                        // opened it.
                                        Toast.makeText(AddDatesheetActivity.this, "Schedule added successfully", Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();

                                        AddDatesheetActivity.this.finish();

                                    } else {
                                        // On failure the form stays open with its values, so the
                                        // user can post again.
                                        Toast.makeText(AddDatesheetActivity.this, "Error: " + task.getException(), Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Dismisses a progress dialog still showing when the screen leaves view, so it isn't left
     * attached to a stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes the screen without posting, using the same View-parameter form as sendData.
     */
    public void close(View view) {
        finish();
    }
}
