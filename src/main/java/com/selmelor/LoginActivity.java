/*
 * Shows the login screen as a tabbed pager, subscribes to a remote control node in Firebase and
 * checks connectivity once at creation. The subscription fires on every change to that node; each
 * time it may update the shared GalleryActivity.imagesLimit and, when the block flag is set, show
 * a dialog that closes the activity. Choosing ReTry in the no-connection dialog recreates the
 * activity, which repeats the subscription, the tab setup and the check.
 */
package com.selmelor;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.TabPageAdapter;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Registered on every onCreate, including after recreate(), so each run adds its own
        // listener.
        connectWithMasterControl(AnalyticsApplication.MASTER_DATABASE);

        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.viewpager);
        TabPageAdapter tabPageAdapter = new TabPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tabPageAdapter);
        viewPager.setCurrentItem(0);
        tabLayout.setupWithViewPager(viewPager);
        checkInternet(this);


    }

    // Master Control Section

    public void connectWithMasterControl(FirebaseDatabase masterDatabase) {
        try {
            // addValueEventListener keeps delivering updates after the first read, unlike a
            // single-value listener.
            masterDatabase.getReference("School_Alert").child("Schools").child("KPS_School_APP").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()){
                        try {
                            // If Control/Master_Block is absent, getValue returns null and
                            // unboxing throws; the catch below then skips the title, message and
                            // image-limit reads as well.
                            boolean isAppBlocked = dataSnapshot.child("Control").child("Master_Block").getValue(Boolean.class);
                            String alertTitle = "Service Blocked";
                            String alertMsg = "Please Contact Developer to resolve issue.";
                            // Block_Title and Block_Message sit at the snapshot root, beside
                            // Control, and fall back to the defaults above when absent.
                            if (dataSnapshot.child("Block_Title").exists()){
                                alertTitle = dataSnapshot.child("Block_Title").getValue(String.class);
                            }
                            if (dataSnapshot.child("Block_Message").exists()){
                                alertMsg = dataSnapshot.child("Block_Message").getValue(String.class);
                            }
                            if (dataSnapshot.child("Images_Limit").exists()){
                                // Writes a static field, so the new limit applies to
                                // GalleryActivity from any later change, not only from the first
                                // read.
                                GalleryActivity.imagesLimit = dataSnapshot.child("Images_Limit").getValue(int.class);
                            }
                            // The dialog cannot be dismissed without OK, and OK finishes this
                            // activity; a later change with the flag still true can show it again.
                            if (isAppBlocked){
                                new AlertDialog.Builder(LoginActivity.this).setTitle(alertTitle).setCancelable(false)
                                        .setMessage(alertMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create().show();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                // Read errors are ignored, leaving the app unblocked and the image limit
                // unchanged.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Check Internet Connection Section

    public void checkInternet(Context mContext){
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wificheck = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileCheck =  connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A network type missing on the device counts as not connected
        boolean wifiConnected = wificheck != null && wificheck.isConnected();
        boolean mobileConnected = mobileCheck != null && mobileCheck.isConnected();

        // Any one connected type is enough to skip the warning; the check is not repeated later
        // unless the activity is recreated.
        if (!wifiConnected && !mobileConnected) {
            Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_LONG).show();
            showNoInternetDialog(mContext);
        }
    }

    public void showNoInternetDialog(Context mContext){

        new AlertDialog.Builder(mContext).setTitle("No Internet Connection").setCancelable(false)
                .setMessage("Please check your mobile data connection and try again.")
                .setPositiveButton("ReTry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // recreate() reruns onCreate, which repeats the tab setup, the master-control
                // subscription and this connectivity check.
                recreate();

            }
        }).setNegativeButton("GO Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Closes this screen, returning to whatever was beneath it or leaving the app if
                // nothing was.
                finish();
            }
        }).create().show();
    }

}
