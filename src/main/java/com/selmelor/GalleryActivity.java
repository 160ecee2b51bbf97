/*
 * Shows the images stored under School_Gallery/Gallery_Images in a two-column grid and, for
 * admins, shows a button that opens StudentAddImageActivity while that node holds fewer than
 * imagesLimit children. Two listeners run from onCreate to onDestroy: one on the app root
 * refreshes the button's click handler with the latest snapshot, and one on Gallery_Images
 * rebuilds the adapter on each change. Both are detached in onDestroy.
 */
package com.selmelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.GalleryAdapter;
import com.selmelor.Model.GalleryModel;

import java.util.ArrayList;

public class GalleryActivity extends AboutActivity {
    private RecyclerView mPeopleRV;
    private DatabaseReference mDatabase;
    private ProgressBar progressBar;

    private DatabaseReference gallery_Ref;
    ArrayList<GalleryModel> imagesArrayList;
    GalleryAdapter adapter;
    private FloatingActionButton fab;
    /**
     * Cap checked against the child count of Gallery_Images: with 19 images a click opens the add
     * screen, with 20 it shows the limit toast.
     */
    public static int imagesLimit = 20;
    private DatabaseReference rootRef;
    /**
     * Kept so onDestroy can detach the same listener objects that onCreate and loadData attached.
     */
    private ValueEventListener rootListener, imagesListener;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);


        gallery_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("School_Gallery");
        gallery_Ref.keepSynced(true);
        fab = findViewById(R.id.fab);
        // Only admins get fab.show(); the click handler below is installed for every user.
        if (AnalyticsApplication.isAdminAccess) {
            fab.show();
        }

        //STUDENT ADD NEW IMAGE
        // This listens on the whole KPS_School_APP root until onDestroy, so any change anywhere
        // under it installs a new click handler holding the latest snapshot. Until the first
        // snapshot arrives, no click handler is set here.
        rootRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
        rootListener = rootRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Counts children in the snapshot held by this handler, the one from
                            // the latest root change, not a fresh read at click time.
                            if (dataSnapshot.child("School_Gallery").child("Gallery_Images").getChildrenCount() < imagesLimit) {
                                startActivity(new Intent(
                                        GalleryActivity.this,
                                        StudentAddImageActivity.class
                                ).putExtra("useIn", "Gallery_Images")
                                );
                            } else {
                                Toast.makeText(GalleryActivity.this, "You can not add more images..", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }

            // On failure nothing changes, so the handler from the last successful snapshot stays
            // in place.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        progressBar = findViewById(R.id.npro);
        mPeopleRV = findViewById(R.id.myRecycleView);
        mPeopleRV.hasFixedSize();
        mPeopleRV.setNestedScrollingEnabled(false);
        // Two columns per row.
        GridLayoutManager llm = new GridLayoutManager(this, 2);
        mPeopleRV.setLayoutManager(llm);

        loadData();
    }

    private void loadData(){
        // The listener stays attached until onDestroy, so the grid is rebuilt whenever an image
        // is added or removed.
        imagesListener = gallery_Ref.child("Gallery_Images").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final ArrayList<GalleryModel> list;
                try {
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        list = new ArrayList<>();
                        for (DataSnapshot imageSnapshot : dataSnapshot.getChildren()) {
                            final GalleryModel image = imageSnapshot.getValue(GalleryModel.class);
                            list.add(image);
                            // Each snapshot gets a new list, and imagesArrayList is pointed at it.
                            imagesArrayList = list;
                        }
                        if (imagesArrayList != null) {
                            adapter = new GalleryAdapter(imagesArrayList, GalleryActivity.this);
                            mPeopleRV.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                        } else{
                            Toast.makeText(GalleryActivity.this, "No Image Found", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        try {
                            // If no non-empty snapshot came first, imagesArrayList is still null;
                            // the inner catch absorbs that, and the toast and empty-view update
                            // still run.
                            imagesArrayList.clear();
                            adapter = new GalleryAdapter(imagesArrayList, GalleryActivity.this);
                            mPeopleRV.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(GalleryActivity.this, "No Image Found", Toast.LENGTH_SHORT).show();
                    }
                    ProgressBar progressBar = findViewById(R.id.npro);
                    progressBar.setVisibility(View.GONE);

                    TextView txtNoData = findViewById(R.id.txtNoData);
                    // Null-guarded because an empty first snapshot leaves imagesArrayList unset; a
                    // null or empty list shows the no-data label.
                    if (imagesArrayList != null && imagesArrayList.size() >= 1) {
                        txtNoData.setVisibility(View.GONE);

                    } else{
                        txtNoData.setVisibility(View.VISIBLE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(GalleryActivity.this, "Error: Try again "+e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(GalleryActivity.this, databaseError.getMessage() + "", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches both listeners attached in onCreate, so neither keeps updating views after the
        // activity is gone.
        rootRef.removeEventListener(rootListener);
        gallery_Ref.child("Gallery_Images").removeEventListener(imagesListener);
    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }
}
