/*
 * Shows the school's licence and plan details and sends purchase taps to one of two subscription
 * screens. onCreate registers three persistent listeners on the master database. The contact node
 * fills the contact views. The school's Account_Details node writes the plan text and switches the
 * buttons between active and expired styles. Admin_Control supplies the payment method that
 * purchaseNow and increaseLimit read when they run. onDestroy detaches all three listeners.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class AccountActivity extends AppCompatActivity {
    Button btnIncreaseLimit;
    /**
     * Null until the first Admin_Control snapshot arrives. A purchase tap before then opens
     * SubscriptionActivity.
     */
    private String CurrentPaymentMethod;
    private DatabaseReference accountRef, adminControlRef, contactRef;
    private ValueEventListener accountListener, adminControlListener, contactListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        btnIncreaseLimit = findViewById(R.id.btnIncreaseLimit);

        setTitle("Account Info");

        // Registers the contact listener before the account listeners. Each callback looks up its
        // own views, so the order does not affect which views exist.
        setMasterInfo(AnalyticsApplication.MASTER_DATABASE);

        accountRef = AnalyticsApplication.MASTER_DATABASE
                .getReference("School_Alert")
                .child("Schools")
                .child("KPS_School_APP")
                .child("Account_Details");
        // Keeps the account node cached locally, so the last plan details can show without a
        // connection.
        accountRef.keepSynced(true);
        accountListener = accountRef.addValueEventListener(new ValueEventListener() {
            // Silences lint's API-level check for the Context getDrawable(int) and getColor(int)
            // calls below.
            @SuppressLint("NewApi")
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    try {
                        String currentPlan = snapshot.child("Current_Plan").getValue(String.class);
                        String planValidity = snapshot.child("Plan_Validity").getValue(String.class);
                        // Missing children come back as null, and string concatenation prints them
                        // as "null", for example "Students Limit: null".
                        Long studentsLimit = snapshot.child("Students_Limit").getValue(Long.class);
                        Boolean isLicenceValid = snapshot.child("isLicenceValid").getValue(Boolean.class);

                        TextView textView = findViewById(R.id.account_details);

                        textView.setText("Current Plan: " + currentPlan + "\n"
                                + "Validity: " + planValidity + "\n"
                                + "Students Limit: " + studentsLimit
                        );

                        TextView textStatus = findViewById(R.id.txtLicenceStatus);
                        TextView btnPurchaseNow = findViewById(R.id.btnPurchaseNow);
                        // Unboxing a null isLicenceValid throws NullPointerException. The catch
                        // below swallows it after the plan text is already set, so the buttons
                        // keep their earlier state. When true, the purchase button reads "Extend
                        // Validity" and the limit button is shown. When false, it reads "Renew
                        // Licence" and the limit button is hidden.
                        if (isLicenceValid) {
                            btnPurchaseNow.setText("Extend Validity");
                            btnPurchaseNow.setBackground(getDrawable(R.drawable.button_bg_blue));
                            textStatus.setText("Active");
                            textStatus.setTextColor(getColor(R.color.allowGreen));
                            btnIncreaseLimit.setVisibility(View.VISIBLE);
                        } else {
                            btnPurchaseNow.setText("Renew Licence");
                            btnPurchaseNow.setBackground(getDrawable(R.drawable.button_bg_green));
                            textStatus.setText("Expired");
                            textStatus.setTextColor(getColor(android.R.color.holo_red_dark));
                            btnIncreaseLimit.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // This node is not kept synced, so CurrentPaymentMethod stays null offline unless the
        // value is already cached.
        adminControlRef = AnalyticsApplication.MASTER_DATABASE.getReference("School_Alert")
                .child("Admin_Control");
        adminControlListener = adminControlRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            try {
                                // Each change replaces the method, so the next tap on either
                                // purchase button uses the latest value.
                                CurrentPaymentMethod = snapshot.child("CurrentPaymentMethod").getValue(String.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    /**
     * accountRef and adminControlRef are assigned unconditionally in onCreate. contactRef is
     * checked because setMasterInfo may fail before assigning it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        accountRef.removeEventListener(accountListener);
        adminControlRef.removeEventListener(adminControlListener);
        if (contactRef != null)
            contactRef.removeEventListener(contactListener);
    }

    /**
     * Works like AboutActivity's version, but looks the views up inside the callback on every
     * snapshot.
     */
    public void setMasterInfo(FirebaseDatabase database) {
        try {
            contactRef = database.getReference("School_Alert").child("Contact_Details");
            contactListener = contactRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        try {
                            String master_email = snapshot.child("email").getValue(String.class);
                            String master_phone = snapshot.child("phone").getValue(String.class);
                            String master_website = snapshot.child("website").getValue(String.class);

                            TextView textPhone = findViewById(R.id.textPhone);
                            TextView textEmail = findViewById(R.id.textEmail);
                            TextView textWebsite = findViewById(R.id.textWebsite);

                            textPhone.setText(master_phone);
                            textEmail.setText(master_email);
                            if (master_website != null) {
                                textWebsite.setText(master_website);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first recognized value opens SubscriptionRazorpayActivity. Every other value,
     * including null and the second recognized string, opens SubscriptionActivity.
     */
    public void purchaseNow(View view) {
        if ("RAZORPAY".equals(CurrentPaymentMethod))
            startActivity(new Intent(this, SubscriptionRazorpayActivity.class));
        else if ("INSTAMOJOWEB".equals(CurrentPaymentMethod))
            startActivity(new Intent(this, SubscriptionActivity.class));
        else
            startActivity(new Intent(this, SubscriptionActivity.class));
    }

    /**
     * Opens a fixed address in whatever app handles ACTION_VIEW for it.
     */
    public void openWebsite (View v){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-maker.example")));

    }

    /**
     * Uses the same routing as purchaseNow and adds the useIn extra with the value
     * "increaseLimit".
     */
    public void increaseLimit(View view) {
        if ("RAZORPAY".equals(CurrentPaymentMethod))
            startActivity(new Intent(this, SubscriptionRazorpayActivity.class).putExtra("useIn", "increaseLimit"));
        else if ("INSTAMOJOWEB".equals(CurrentPaymentMethod))
            startActivity(new Intent(this, SubscriptionActivity.class).putExtra("useIn", "increaseLimit"));
        else
            startActivity(new Intent(this, SubscriptionActivity.class).putExtra("useIn", "increaseLimit"));
    }
}
