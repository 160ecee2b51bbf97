/*
 * Fills the form from the intent extras and lets the date be picked from a dialog. On send it
 * checks the three fields in order, then FormActivity.confirm asks with the POST texts and runs
 * the write; saved() closes the screen when the write succeeds.
 */
package com.selmelor;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Posts an event (title, description, date) under KPS_School_APP/Session_Data/Events/<millis>,
 * the list EventListActivity shows. With the "key", "title", "desc" and "date" extras it edits
 * that event.
 */
public class NewEventActivity extends FormActivity {

    private EditText editTitle, editDesc, editDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_event);
        setTitle("Event");
        editTitle = findViewById(R.id.editTitle);
        editDesc = findViewById(R.id.editDesc);
        editDate = findViewById(R.id.editDate);

        // Without extras each getStringExtra returns null, which setText shows as an empty field,
        // so a new event starts blank.
        editTitle.setText(getIntent().getStringExtra("title"));
        editDesc.setText(getIntent().getStringExtra("desc"));
        editDate.setText(getIntent().getStringExtra("date"));
        editDate.setOnClickListener(v -> showDatePicker());
    }

    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        // The dialog opens on today. Calendar months start at 0, hence month + 1, so day 5 with
        // month index 2 becomes "05-03-" followed by the year, the same dd-MM-yyyy form
        // NoticeBoardActivity writes.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (view, year, month, day) -> editDate.setText(String.format(Locale.ENGLISH, "%02d-%02d-%d", day, month + 1, year)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.show();
    }

    public void sendData(View view) {
        final String title = editTitle.getText().toString().trim();
        final String desc = editDesc.getText().toString().trim();
        final String date = editDate.getText().toString().trim();

        if (title.isEmpty()) {
            editTitle.setError("Field can't be Blank");
            editTitle.requestFocus();
        } else if (desc.isEmpty()) {
            editDesc.setError("Field can't be Blank");
            editDesc.requestFocus();
        } else if (date.isEmpty()) {
            editDate.setError("Field can't be Blank");
            // The date is set through the picker, so the picker opens instead of focus moving to
            // the field.
            showDatePicker();
        } else {
            confirm(POST, () -> {
                // The key is the posting time in milliseconds; the list reads it as the
                // post date.
                String key = getIntent().getStringExtra("key");
                // An edit keeps the key it was opened with, so the write goes to that node in
                // place.
                if (key == null) {
                    key = String.valueOf(System.currentTimeMillis());
                }
                // setValue replaces the whole node with these three children, so any other child
                // of an edited event is removed.
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("title", title);
                hashMap.put("desc", desc);
                hashMap.put("date", date);
                FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Session_Data")
                        .child("Events").child(key).setValue(hashMap)
                        .addOnCompleteListener(saved("Event posted successfully"));
            });
        }
    }
}
