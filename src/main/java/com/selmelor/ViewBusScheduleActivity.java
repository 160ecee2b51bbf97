/*
 * Shows the bus stop whose id arrives in the "busStopId" intent extra, read once from
 * Bus_Schedule/Bus_Stops. A found stop fills in the name, description, and morning and evening
 * times. A missing id or missing node hides the stop layout and shows the not-available text
 * instead. A stop named "Own Transport" shows that text with an explanation in red.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Model.BusStop;

public class ViewBusScheduleActivity extends AboutActivity {

    private TextView txtStopName;
    private TextView txtStopDesc;
    private TextView txtMorningTime;
    private TextView txtEveningTime;
    LinearLayout layoutBusStop;
    private TextView txtNA;
    String busStopId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_bus_schedule);

        busStopId = getIntent().getStringExtra("busStopId");

        txtStopName = findViewById(R.id.txtStopName);
        txtStopDesc = findViewById(R.id.txtStopDesc);
        txtMorningTime = findViewById(R.id.txtMorningTime);
        txtEveningTime = findViewById(R.id.txtEveningTime);
        layoutBusStop = findViewById(R.id.layoutBusStop);
        txtNA = findViewById(R.id.txtNA);

        DatabaseReference stopRef = FirebaseDatabase
                .getInstance()
                .getReference("KPS_School_APP")
                .child("Bus_Schedule")
                .child("Bus_Stops");

        if (busStopId != null) {
            // This is a single-value read, so the screen shows the record as it was when opened
            // and does not update afterwards.
            stopRef.child(busStopId).addListenerForSingleValueEvent(new ValueEventListener() {
                @SuppressLint("NewApi")
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // The node is mapped onto BusStop; if mapping gives null, the views stay
                        // as inflated.
                        BusStop stop = snapshot.getValue(BusStop.class);
                        if (stop != null) {
                            // The stop name is compared exactly with "Own Transport", and such
                            // students get the explanatory message instead of times.
                            if (!stop.getStopName().equals("Own Transport")) {
                                txtStopName.setText(stop.getStopName());
                                // An empty description hides its TextView rather than leaving a
                                // blank line.
                                if (!stop.getStopDesc().isEmpty()) {
                                    txtStopDesc.setText(stop.getStopDesc());
                                } else {
                                    txtStopDesc.setVisibility(View.GONE);
                                }
                                txtMorningTime.setText(stop.getMorningTime());
                                txtEveningTime.setText(stop.getEveningTime());
                            } else {
                                layoutBusStop.setVisibility(View.GONE);
                                txtNA.setVisibility(View.VISIBLE);
                                txtNA.setText("You have chosen Own Mode of Transport. So Bus Schedule is not available for you.");
                                txtNA.setTextSize(14);
                                txtNA.setTextColor(getColor(android.R.color.holo_red_dark));
                            }
                        }
                    } else {
                        layoutBusStop.setVisibility(View.GONE);
                        txtNA.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        } else {
            layoutBusStop.setVisibility(View.GONE);
            txtNA.setVisibility(View.VISIBLE);
        }
    }
}
