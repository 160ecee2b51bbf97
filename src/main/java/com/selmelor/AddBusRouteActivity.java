/*
 * Form for creating or editing a bus route, saved under Bus_Routes in the default Firebase
 * database and keyed by a numeric id. onCreate fills the fields from intent extras. sendData
 * checks the name and bus info, asks for confirmation, then writes a BusRoute and finishes on
 * success. Because the class extends AboutActivity, the About onCreate runs first, with its
 * connectivity check and listeners, before this layout replaces the About layout.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selmelor.Model.BusRoute;

public class AddBusRouteActivity extends AboutActivity {

    TextView txtIndex;
    ProgressDialog progressDialog;
    private EditText editBusInfo, editRouteName, editRouteDesc;
    /**
     * These are static, so they are shared by every instance and outlive it. key carries an edited
     * route's id into the save step.
     */
    private static String key, busInfo, routeName, routeDesc;
    /**
     * The child key for the route: a timestamp for a new route, or the parsed key for an edit.
     */
    private long index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bus_route);
        index = 0L;
        progressDialog = new ProgressDialog(this);
        txtIndex = findViewById(R.id.txtIndex);
        editBusInfo = findViewById(R.id.editBusInfo);
        editRouteDesc = findViewById(R.id.editRouteDesc);
        editRouteName = findViewById(R.id.editRouteName);

        // Absent extras give null, which setText shows as an empty field.
        if (getIntent() != null) {
            key = getIntent().getStringExtra("key");
            busInfo = getIntent().getStringExtra("busInfo");
            routeName = getIntent().getStringExtra("routeName");
            routeDesc = getIntent().getStringExtra("routeDesc");
            if (getIntent().getStringExtra("key") != null) {
                // A key that is not a number makes parseLong throw NumberFormatException.
                index = Long.parseLong(key);
            }


            editBusInfo.setText(busInfo);
            editRouteDesc.setText(routeDesc);
            editRouteName.setText(routeName);
        }

        // Overwrites any parsed key with the current time in milliseconds. An edit gets its key
        // back in the save step, so only a new route keeps this timestamp as its id.
        index = System.currentTimeMillis();
    }

    public void sendData(View view) {
        final String dataBusInfo = editBusInfo.getText().toString().trim();
        final String dataRouteName = editRouteName.getText().toString().trim();
        final String dataRouteDesc = editRouteDesc.getText().toString().trim();


        // The name is checked first, so when both fields are blank only the name shows an error.
        if (dataRouteName.isEmpty()) {
            editRouteName.setError("Field can't be Blank");
            editRouteName.requestFocus();
        } else if (dataBusInfo.isEmpty()) {
            editBusInfo.setError("Field can't be Blank");
            editBusInfo.requestFocus();
        } else {

            AlertDialog alertDialog = new AlertDialog.Builder(
                    AddBusRouteActivity.this).create();

            // Setting Dialog Title
            alertDialog.setTitle("Confirm Save");

            alertDialog.setCancelable(true);

            // Setting Dialog Message
            alertDialog
                    .setMessage("Are you sure you want to Save data ?");

            // Setting Positive "Save" Button
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.setMessage("Saving data.. just a second");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            //save it to server
                            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                                    .child("Bus_Schedule").child("Bus_Routes");

                            String desc = "";
                            if (!dataRouteDesc.isEmpty())
                                desc = dataRouteDesc;

                            // For an edit the id comes from the static key, so setValue replaces
                            // that route. Otherwise the creation timestamp starts a new child.
                            if (getIntent().getStringExtra("key") != null) {
                                index = Long.parseLong(key);
                            }

                            BusRoute data = new BusRoute(String.valueOf(index), dataRouteName, desc, dataBusInfo);


                            // setValue replaces the whole child, so any field not in BusRoute is
                            // dropped from an edited route.
                            mDatabase.child(String.valueOf(index)).setValue(data)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // On success the screen closes. On failure only the
                                            // progress dialog closes, so the form stays filled for
                                            // another try.
                                            if (task.isSuccessful()) {
                                                Toast.makeText(getApplicationContext(), "Route Saved successfully", Toast.LENGTH_LONG).show();
                                                progressDialog.dismiss();
                                                finish();
                                            } else {
                                                Toast.makeText(getApplicationContext(), "Error: " + task.getException() + "\nplease try again later", Toast.LENGTH_SHORT).show();
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });
                        }
                    });

            // Setting Negative "CANCEL" Button
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // Showing Alert Message
            alertDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the progress dialog when the screen stops. The pending write and its
        // completion listener still run.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes the form without saving.
     */
    public void close(View view) {
        finish();
    }

}
