/*
 * Shows the app's contact details, a version label, a hidden watermark message and a heart
 * message, all read from the Firebase master database that AnalyticsApplication holds. onCreate
 * checks connectivity first, then registers one listener on the shared contact node and one on the
 * school's Water_Mark node. If that school node does not exist, the watermark callback registers a
 * second listener on the admin-wide Water_Mark node instead. Both watermark paths copy their
 * values into AnalyticsApplication's static fields, which the long-click handler and loveTapped
 * read later. onDestroy detaches each listener that was registered.
 */
package com.selmelor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * AddBusRouteActivity extends this class, so everything this onCreate registers also runs for that
 * screen.
 */
public class AboutActivity extends AppCompatActivity {
    /**
     * These views are looked up before setMasterInfo registers the contact listener, because its
     * callback writes to textPhone, textEmail and textWebsite.
     */
    TextView textEmail, textPhone, versionText, textWebsite;
    Button showWatermark;
    /**
     * Each reference is kept beside its listener so onDestroy can detach exactly the listener that
     * was added. sharedWatermarkRef and contactRef stay null until their listeners exist.
     */
    private DatabaseReference watermarkreference, sharedWatermarkRef, contactRef;
    private ValueEventListener watermarkListener, sharedWatermarkListener, contactListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Lets vector drawables that are referenced from resources load through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Shows the Up arrow, which onOptionsItemSelected handles by finishing the activity.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // When offline, this only shows a toast and a blocking dialog, and the rest of onCreate
        // still runs and registers its listeners.
        checkInternet(AboutActivity.this);

        textPhone = findViewById(R.id.textPhone);
        textEmail = findViewById(R.id.textEmail);
        textWebsite = findViewById(R.id.textWebsite);
        showWatermark = findViewById(R.id.showWatermark);

        setMasterInfo(AnalyticsApplication.MASTER_DATABASE);

        versionText = findViewById(R.id.version_name);
        versionText.setText("Version 1.3.25.4");

        FirebaseDatabase.getInstance();
        watermarkreference = AnalyticsApplication.MASTER_DATABASE
                .getReference("School_Alert")
                .child("Schools")
                .child("KPS_School_APP")
                .child("Water_Mark");
        // keepSynced keeps this node's local cache current even without an active listener, so the
        // last watermark values are still available when offline.
        watermarkreference.keepSynced(true);
        // The callback fires once with the current data and again on every change. The returned
        // listener is stored so onDestroy can remove it.
        watermarkListener = watermarkreference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    if (snapshot.exists()) {
                        // A missing child gives null here, and TextUtils.equals treats null as
                        // different from "on".
                        AnalyticsApplication.HEART_MARK_STATUS = snapshot.child("Heart_Mark_Status").getValue(String.class);
                        AnalyticsApplication.HEART_MARK_TEXT = snapshot.child("Heart_Mark_Text").getValue(String.class);
                        AnalyticsApplication.WATER_MARK_STATUS = snapshot.child("Water_Mark_Status").getValue(String.class);
                        // The text is overwritten only when the child is present, so an earlier
                        // value survives a snapshot that lacks it.
                        if (snapshot.child("Water_Mark_Text").exists())
                            AnalyticsApplication.WATER_MARK_TEXT = snapshot.child("Water_Mark_Text").getValue(String.class);

                        if (TextUtils.equals(AnalyticsApplication.WATER_MARK_STATUS, "on"))
                            showWatermark.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // WATER_MARK_TEXT is read when the button is tapped, not when
                                    // the handler is set, so the toast shows the latest text.
                                    Toast.makeText(AboutActivity.this, AnalyticsApplication.WATER_MARK_TEXT, Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                            });
                    } else {
                        // The shared node's listener replaces the one added the last time the outer
                        // callback found no school node.
                        if (sharedWatermarkRef != null)
                            sharedWatermarkRef.removeEventListener(sharedWatermarkListener);
                        // Fallback: the admin-wide Water_Mark node supplies the same four fields
                        // when the school has none.
                        sharedWatermarkRef = AnalyticsApplication.MASTER_DATABASE
                                .getReference("School_Alert")
                                .child("Admin_Master_Details")
                                .child("Water_Mark");
                        sharedWatermarkListener = sharedWatermarkRef
                                .addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        // This applies the same mapping as the school node, so
                                        // whichever node answers last sets the shared static
                                        // values.
                                        if (snapshot.exists()) {
                                            AnalyticsApplication.HEART_MARK_STATUS = snapshot.child("Heart_Mark_Status").getValue(String.class);
                                            AnalyticsApplication.HEART_MARK_TEXT = snapshot.child("Heart_Mark_Text").getValue(String.class);
                                            AnalyticsApplication.WATER_MARK_STATUS = snapshot.child("Water_Mark_Status").getValue(String.class);
                                            if (snapshot.child("Water_Mark_Text").exists())
                                                AnalyticsApplication.WATER_MARK_TEXT = snapshot.child("Water_Mark_Text").getValue(String.class);

                                            if (TextUtils.equals(AnalyticsApplication.WATER_MARK_STATUS, "on"))
                                                showWatermark.setOnLongClickListener(new View.OnLongClickListener() {
                                                    @Override
                                                    public boolean onLongClick(View v) {
                                                        Toast.makeText(AboutActivity.this, AnalyticsApplication.WATER_MARK_TEXT, Toast.LENGTH_SHORT).show();
                                                        return true;
                                                    }
                                                });
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });


                    }
                } catch (Exception e) {
                    // A child that cannot be read as a String makes getValue throw. The exception
                    // is printed and the rest of this snapshot is skipped.
                    e.printStackTrace();
                }
            }

            // A cancelled read leaves the static values and the long-click handler as they were.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Registers a persistent listener on the contact node that fills the phone, email and website
     * views. onCreate calls it once, and the two fields hold that registration so onDestroy can
     * detach it.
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

                            // Phone and email are set even when null, which shows an empty view.
                            // The website view keeps its layout text when no website is stored.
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
     * Treats the device as online when the Wi-Fi or the mobile network is connected; a network
     * the device lacks (null NetworkInfo) counts as not connected.
     */
    public void checkInternet(final Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        android.net.NetworkInfo mobile = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // isConnected runs only on a network that exists, and a connection on either network
        // counts as online.
        if (wifi != null && wifi.isConnected() || mobile != null && mobile.isConnected()) {

            // connected, nothing to do

        } else {
            // not connected to the internet
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();

            // Shows the dialog on the same context as the toast, so both appear while onCreate
            // goes on.
            showNoInternetDialog(context);
        }
    }


    /**
     * Builds a dialog that cannot be dismissed from outside, so the user must choose. ReTry
     * recreates the activity, which runs onDestroy and then onCreate and checkInternet again. GO
     * Back finishes the activity.
     */
    public void showNoInternetDialog(final Context context) {

        AlertDialog alertDialog = new AlertDialog.Builder(
                context).create();

        // Setting Dialog Title
        alertDialog.setTitle("No Internet Connection");

        alertDialog.setCancelable(false);

        // Setting Dialog Message
        alertDialog
                .setMessage("Please check your mobile data connection and try again.");

        // Setting Positive "ReTry" Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ReTry",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // recreate goes through onDestroy, which removes the listeners, so
                        // onCreate can register fresh ones without duplicates.
                        recreate();

                    }
                });

        // Setting Negative "GO Back" Button
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "GO Back",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finish();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * watermarkreference is assigned unconditionally in onCreate, so it needs no null check. The
     * other two references may still be null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        watermarkreference.removeEventListener(watermarkListener);
        if (sharedWatermarkRef != null)
            sharedWatermarkRef.removeEventListener(sharedWatermarkListener);
        if (contactRef != null)
            contactRef.removeEventListener(contactListener);
    }

    /**
     * After finishing, the item is still passed to super, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the heart text only after a watermark snapshot has set the status to "on". Before
     * that, whatever AnalyticsApplication already holds decides.
     */
    public void loveTapped(View v) {
        if (TextUtils.equals(AnalyticsApplication.HEART_MARK_STATUS, "on")) {
            Toast.makeText(this, AnalyticsApplication.HEART_MARK_TEXT, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a fixed address with ACTION_VIEW. startActivity throws ActivityNotFoundException if no
     * app can handle it.
     */
    public void openWebsite (View v){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-maker.example")));

    }


}
