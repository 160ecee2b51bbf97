/*
 * Shows the banner slider images stored at "KPS_School_APP/DashBoard/Banner_Slider/Slider_Content"
 * in a RecyclerView. For admin access, a floating button opens StudentAddImageActivity to add
 * another image, up to imagesLimit. Two persistent value listeners drive it: one on the
 * "KPS_School_APP" root replaces the button's click handler with the latest snapshot, and one on
 * Slider_Content rebuilds the adapter on every change. Both listeners are kept in fields and
 * removed in onDestroy.
 */
package com.selmelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.SliderImagesAdapter;
import com.selmelor.Model.Slider;

import java.util.ArrayList;

public class SliderImagesActivity extends AboutActivity{
    private RecyclerView mPeopleRV;
    SliderImagesAdapter adapter;
    private DatabaseReference slider_Ref;
    private FloatingActionButton fab;
    ArrayList<Slider> imagesArrayList;
    private ProgressBar progressBar;
    private DatabaseReference mDatabase;
    /**
     * Held so onDestroy can unregister exactly the listener instances that were added.
     */
    private ValueEventListener rootListener, contentListener;
    /**
     * With 9 slider children the add screen opens; with 10 or more the "can not add" toast is
     * shown instead.
     */
    private static int imagesLimit=10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider_images);
        setTitle("Slider Images");
        slider_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("DashBoard").child("Banner_Slider");
        // Keeps the whole Banner_Slider subtree cached locally and refreshed, not just the node
        // being listened to.
        slider_Ref.keepSynced(true);
        fab = findViewById(R.id.fab);
        // Only the button's visibility depends on the admin flag; its click handler is attached by
        // the root listener in every case.
        if (AnalyticsApplication.isAdminAccess) {
            fab.show();
        }

        mDatabase = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
        // Each root change installs a new click handler that captures that snapshot, so the limit
        // check always counts the most recent children.
        rootListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dataSnapshot.child("DashBoard").child("Banner_Slider").child("Slider_Content").getChildrenCount() < imagesLimit) {
                                // The "useIn" extra set to "Slider_Images" is how the add-image
                                // screen is told which collection it is adding to.
                                startActivity(new Intent(SliderImagesActivity.this, StudentAddImageActivity.class).putExtra("useIn", "Slider_Images"));
                            } else {
                                Toast.makeText(SliderImagesActivity.this, "You can not add more images..", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        progressBar = findViewById(R.id.npro);
        mPeopleRV = this.findViewById(R.id.myRecycleView);
        mPeopleRV.hasFixedSize();
        mPeopleRV.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mPeopleRV.setLayoutManager(linearLayoutManager);
        // Called after the layout manager is set, because the listener may set an adapter at once
        // from cached data.
        loadData();
    }

    private void loadData() {
        // Every change builds a fresh list from all children in stored order and swaps in a new
        // adapter rather than updating the old one.
        contentListener = slider_Ref.child("Slider_Content").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        ArrayList<Slider> sliderImages = new ArrayList<>();
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Slider images = snapshot.getValue(Slider.class);
                            sliderImages.add(images);
                            // Assigned inside the loop, so imagesArrayList only changes when at
                            // least one child is read.
                            imagesArrayList = sliderImages;
                        }
                        if (imagesArrayList != null) {
                            adapter = new SliderImagesAdapter(imagesArrayList, SliderImagesActivity.this);
                            mPeopleRV.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(SliderImagesActivity.this, "No Image Found", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // When the node is gone, the shown list is emptied. If no list was loaded
                        // yet, clear throws, and the inner catch skips the adapter reset while
                        // still letting the toast below show.
                        try {
                            imagesArrayList.clear();
                            adapter = new SliderImagesAdapter(imagesArrayList, SliderImagesActivity.this);
                            mPeopleRV.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(SliderImagesActivity.this, "No Image Found", Toast.LENGTH_SHORT).show();
                    }
                    ((ProgressBar) findViewById(R.id.npro)).setVisibility(View.GONE);
                    TextView txtNoData = SliderImagesActivity.this.findViewById(R.id.txtNoData);
                    // The empty-state text shows when no list exists or the list has no entries.
                    if (imagesArrayList == null || imagesArrayList.size() < 1) {
                        txtNoData.setVisibility(View.VISIBLE);
                    } else {
                        txtNoData.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SliderImagesActivity.this, "Error: Try again " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(SliderImagesActivity.this, "" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both listeners stops their callbacks from touching this activity's views after
        // it is destroyed.
        mDatabase.removeEventListener(rootListener);
        slider_Ref.child("Slider_Content").removeEventListener(contentListener);
    }
}
