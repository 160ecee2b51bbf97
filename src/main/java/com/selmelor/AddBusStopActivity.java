/*
 * Lets a user enter or edit one bus stop's name, description, fare, morning time and evening time,
 * then saves it as a BusStop under the Bus_Stops node of the realtime database. onCreate fills the
 * fields from intent extras and wires four click handlers, and each one opens a time picker that
 * writes a 12-hour string into the morning or evening field. sendData checks the required fields
 * in order and asks for confirmation. Only after that does it show a progress dialog and write;
 * the completion callback closes the screen on success or reports the error. The database child
 * name is the key extra when one is passed, otherwise a millisecond timestamp taken in onCreate.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selmelor.Model.BusStop;

import java.util.Calendar;

public class AddBusStopActivity extends AboutActivity {

    /**
     * Input fields bound in onCreate; sendData reads and trims their text, so leading or trailing
     * spaces never reach the database.
     */
    private EditText editStopName;
    private EditText editStopDesc;
    private EditText editBusFare;
    private EditText editMorningTime;
    private EditText editEveningTime;
    TextView txtIndex;

    /**
     * Created once per screen in onCreate; shown only while a save is in flight, and dismissed by
     * the save callback or by onStop.
     */
    ProgressDialog progressDialog;

    /**
     * routeId and key belong to this copy of the screen. The other fields are static, so their
     * values outlive this instance and are shared by every open copy of the screen. Each onCreate
     * reassigns them all from the current intent.
     */
    private String routeId;
    private String key;
    private static String busFare;
    private static String stopName;
    private static String stopDesc;
    private static String morningTime;
    private static String eveningTime;
    /**
     * Child name of the stop in the database; a new stop gets a fresh timestamp node and an edited
     * stop keeps the node named by its key.
     */
    private long index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bus_stop);

        progressDialog = new ProgressDialog(this);

        txtIndex = findViewById(R.id.txtIndex);

        editStopName = findViewById(R.id.editStopName);
        editStopDesc = findViewById(R.id.editStopDesc);
        editBusFare = findViewById(R.id.editBusFare);
        editMorningTime = findViewById(R.id.editMorningTime);
        editEveningTime = findViewById(R.id.editEveningTime);

        // Each extra is read without a default, so a missing one leaves the matching value null.
        if (getIntent() != null) {

            routeId = getIntent().getStringExtra("routeId");

            key = getIntent().getStringExtra("key");
            busFare = getIntent().getStringExtra("busFare");
            stopName = getIntent().getStringExtra("stopName");
            stopDesc = getIntent().getStringExtra("stopDesc");
            morningTime = getIntent().getStringExtra("morningTime");
            eveningTime = getIntent().getStringExtra("eveningTime");
            // The key extra must be a decimal long; any other text makes Long.parseLong throw
            // NumberFormatException and onCreate fail.
            if (getIntent().getStringExtra("key") != null) {
                index = Long.parseLong(key);
            }
            editBusFare.setText(busFare);
            editStopDesc.setText(stopDesc);
            editStopName.setText(stopName);
            editMorningTime.setText(morningTime);
            editEveningTime.setText(eveningTime);
        }

        // Runs after the intent block, so index holds the current time even when a key was parsed
        // above; sendData restores the key-derived value at save time.
        index = System.currentTimeMillis();

        //make view on click
        editMorningTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(AddBusStopActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        // Converts the picker's 0–23 hour to a 12-hour label: 13 and 30 give 1:30
                        // PM, 0 and 5 give 12:05 AM, and 12 and 0 give 12:00 PM.
                        String Time = "AM";
                        String minString = String.valueOf(selectedMinute);

                        if (selectedHour < 12) {
                            Time = "AM";
                        } else {
                            selectedHour = (selectedHour - 12);
                            Time = "PM";
                        }
                        // Pads single-digit minutes, so minute 7 shows as 07 rather than 7.
                        if (minString.length() == 1) {
                            minString = "0" + selectedMinute;
                        }
                        // Hour 0 reaches here from midnight or, after the subtraction above, from
                        // noon; both display as 12.
                        if (selectedHour == 0) {
                            selectedHour = 12;
                        }
                        editMorningTime.setText(selectedHour + ":" + minString + " " + Time);
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });
        // The morning icon opens the same picker as tapping the field and writes to the same
        // field.
        final ImageView imageMT = findViewById(R.id.imgMorningTimePicker);
        imageMT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(AddBusStopActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        String Time = "AM";
                        String minString = String.valueOf(selectedMinute);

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
                        editMorningTime.setText(selectedHour + ":" + minString + " " + Time);
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });

        //make view on click
        editEveningTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(AddBusStopActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        String Time = "AM";
                        String minString = String.valueOf(selectedMinute);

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
                        editEveningTime.setText(selectedHour + ":" + minString + " " + Time);
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });
        // The evening icon mirrors tapping the evening field.
        final ImageView imageET = findViewById(R.id.imgEveningTimePicker);
        imageET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(AddBusStopActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        String Time = "AM";
                        String minString = String.valueOf(selectedMinute);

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
                        editEveningTime.setText(selectedHour + ":" + minString + " " + Time);
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });
    }

    /**
     * Takes the tapped View, the form a layout click attribute needs. Checks name, fare, morning
     * time and evening time in that order; the first blank one gets an inline error and focus, and
     * nothing is saved. The description is not checked and may be empty.
     */
    public void sendData(View view) {

        // Trimming makes a whitespace-only entry count as blank in the checks below.
        final String dataBusFare = editBusFare.getText().toString().trim();
        final String dataStopName = editStopName.getText().toString().trim();
        final String dataStopDesc = editStopDesc.getText().toString().trim();
        final String dataMorningTime = editMorningTime.getText().toString().trim();
        final String dataEveningTime = editEveningTime.getText().toString().trim();

        if (dataStopName.equals("") || dataStopName.isEmpty()) {
            editStopName.setError("Field can't be Blank");
            editStopName.requestFocus();

        } else if (dataBusFare.equals("") || dataBusFare.isEmpty()) {
            editBusFare.setError("Field can't be Blank");
            editBusFare.requestFocus();

        } else if (dataMorningTime.equals("") || dataMorningTime.isEmpty()) {
            editMorningTime.setError("Field can't be Blank");
            editMorningTime.requestFocus();

        } else if (dataEveningTime.equals("") || dataEveningTime.isEmpty()) {
            editEveningTime.setError("Field can't be Blank");
            editEveningTime.requestFocus();

        } else {
            // Nothing is written until the user taps Save; Cancel, or tapping outside since the
            // dialog is cancelable, only closes it.
            new AlertDialog.Builder(this)
                    .setTitle("Confirm Save")
                    .setCancelable(true)
                    .setMessage("Are you sure you want to save data ?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Not cancelable, so the user can't back out of the dialog while the
                            // write is pending.
                            progressDialog.setMessage("Saving data.. just a second");
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // Stops are stored at KPS_School_APP/Bus_Schedule/Bus_Stops/<index>.
                            DatabaseReference mData = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
                            mData = mData.child("Bus_Schedule").child("Bus_Stops");


                            String desc;


                            desc = dataStopDesc;
                            if (desc.isEmpty()) {
                                desc = "";
                            }



                            // With a key extra the write targets that existing node; without one
                            // it creates a node named by the timestamp set in onCreate.
                            if (getIntent().getStringExtra("key") != null) {
                                index = Long.parseLong(key);
                            }

                            // The same index string is used as the node name and stored inside the
                            // object, so the two match.
                            BusStop stop = new BusStop(
                                    routeId,
                                    String.valueOf(index),
                                    dataStopName,
                                    desc,
                                    dataMorningTime,
                                    dataEveningTime,
                                    dataBusFare);


                            // setValue replaces whatever the node held, so an edit overwrites
                            // every field of the stop. The listener runs once the write succeeds
                            // or fails.
                            mData.child(String.valueOf(index)).setValue(stop).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {

                                        // On success the screen finishes and returns to whatever
                                        // opened it.
                                        Toast.makeText(getApplicationContext(), "Bus Stop saved successfully", Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();

                                        AddBusStopActivity.this.finish();

                                    } else {
                                        // On failure the form stays open with its values, so the
                                        // user can tap save again.
                                        Toast.makeText(getApplicationContext(), "Error: " + task.getException() + "\nplease try again later", Toast.LENGTH_SHORT).show();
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
     * Closes the screen without saving, using the same View-parameter form as sendData.
     */
    public void close(View view) {
        finish();
    }
}
