/*
 * Shows a school's profile and its list of key people, both read live from the realtime database
 * under KPS_School_APP/School_Profile, and lets admin users edit the profile. onCreate picks a
 * layout by API level and starts the key-people listener through loadKeyPeopleData. It then binds
 * the text and image views and attaches a second listener on the profile node, which fills those
 * views on every change. When AnalyticsApplication.isAdminAccess is set, long clicks go through
 * onLongClick to showEditDialog, which writes the edited text back under the same child key the
 * listener reads, so the listener then refreshes the view. Both listeners are kept in fields so
 * onDestroy can detach them.
 */
package com.selmelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.KeyPeopleAdapter;
import com.selmelor.Model.KeyPeopleModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Profile screen that extends AboutActivity and acts as the long-click handler for every editable
 * view it registers.
 */
public class SchoolProfileActivity extends AboutActivity implements View.OnLongClickListener {
    /**
     * Each text view shows one child key under School_Profile, and onLongClick uses that same key
     * when editing.
     */
    TextView txtSchoolName, txtAboutSchool, txtAddress, txtPhone, txtPhone2, txtEMail, txtWebsite;
    ImageView imgSchoolImage;

    /**
     * Points at the School_Profile node once onCreate has run. The profile listener, the edit
     * dialog's writes and onDestroy all use it.
     */
    DatabaseReference databaseReference;
    EditText editInfo;

    /**
     * Latest list handed to the adapter. It is null until a snapshot with children has been
     * mapped.
     */
    ArrayList<KeyPeopleModel> peopleArrayList;
    private ProgressBar progressBar;
    private RecyclerView myRecycleView;
    private DatabaseReference keyPeopleRef;
    /**
     * Kept so onDestroy can remove exactly the listeners that were added.
     */
    private ValueEventListener profileListener, keyPeopleListener;
    KeyPeopleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices below API 23 get activity_school_profile_two, so both layouts must contain every
        // view id looked up below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setContentView(R.layout.activity_school_profile_two);
        } else {
            setContentView(R.layout.activity_school_profile);
        }

        // Key_People lives under the School_Profile node watched at the profile listener, so a
        // key-people change also fires that parent listener.
        keyPeopleRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("School_Profile").child("Key_People");

        // keepSynced keeps this node cached and in sync locally, so the list can be served from
        // cache when offline.
        keyPeopleRef.keepSynced(true);

        progressBar = findViewById(R.id.npro);
        myRecycleView = findViewById(R.id.myRecycleView);
        myRecycleView.hasFixedSize();
        myRecycleView.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        myRecycleView.setLayoutManager(manager);

        // Runs before the views below are bound. Its callbacks are delivered later on the main
        // thread, after onCreate returns, so the views exist by then.
        loadKeyPeopleData();

        txtSchoolName = findViewById(R.id.txtSchoolName);
        txtAboutSchool = findViewById(R.id.txtAboutSchool);
        txtAddress = findViewById(R.id.txtAddress);
        txtPhone = findViewById(R.id.txtPhone);
        txtPhone2 = findViewById(R.id.txtPhone2);
        txtEMail = findViewById(R.id.txtEMail);
        txtWebsite = findViewById(R.id.txtWebsite);
        imgSchoolImage = findViewById(R.id.imgSchoolImage);

        // make editable for admins
        if (AnalyticsApplication.isAdminAccess) {
            // The admin flag is read once here. Views get long-click editing only if it was true
            // when the activity was created.
            imgSchoolImage.setOnLongClickListener(this);
            txtSchoolName.setOnLongClickListener(this);
            txtAboutSchool.setOnLongClickListener(this);
            txtAddress.setOnLongClickListener(this);
            txtPhone.setOnLongClickListener(this);
            txtPhone2.setOnLongClickListener(this);
            txtEMail.setOnLongClickListener(this);
            txtWebsite.setOnLongClickListener(this);
        }

        databaseReference = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("School_Profile");
        // Fires once with the current data and again on each change under School_Profile. This
        // includes edits saved by showEditDialog and changes under Key_People.
        profileListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                // exists() is false when the School_Profile node is absent, which leads to the
                // retry toast.
                if (dataSnapshot.exists()) {
                    String schoolName = dataSnapshot.child("School_Name").getValue(String.class);
                    String aboutUs = dataSnapshot.child("About_Us").getValue(String.class);
                    String address = dataSnapshot.child("School_Address").getValue(String.class);
                    String phone1 = dataSnapshot.child("Phone_1").getValue(String.class);
                    String phone2 = dataSnapshot.child("Phone_2").getValue(String.class);
                    String email = dataSnapshot.child("Email").getValue(String.class);
                    String website = dataSnapshot.child("Website").getValue(String.class);
                    String schoolImage = dataSnapshot.child("School_Image").getValue(String.class);

                    // Each view is set only when its key holds a value. A missing key leaves the
                    // text the view already shows.
                    if (schoolName != null) txtSchoolName.setText(schoolName);
                    if (aboutUs != null) txtAboutSchool.setText(aboutUs);
                    if (address != null) txtAddress.setText(address);
                    if (phone1 != null) txtPhone.setText(phone1);
                    if (phone2 != null) txtPhone2.setText(phone2);
                    if (email != null) txtEMail.setText(email);
                    if (website != null) txtWebsite.setText(website);
                    // Picasso fetches the URL asynchronously and sets the bitmap on imgSchoolImage
                    // when it arrives.
                    if (schoolImage != null)
                        Picasso.with(getApplicationContext()).load(schoolImage).into(imgSchoolImage);

                } else {
                    Toast.makeText(SchoolProfileActivity.this, "Can not retrieve data..please try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Attaches a live listener to Key_People that rebuilds the adapter from each snapshot, hides
     * the progress bar after a result, and toggles txtNoData by list size. The listener is stored
     * in keyPeopleListener for removal in onDestroy.
     */
    public void loadKeyPeopleData() {

        keyPeopleListener = keyPeopleRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {

                    // A fresh list is built on every callback. Each child is mapped by the
                    // database's bean mapping, so KeyPeopleModel property names must match the
                    // child keys.
                    ArrayList<KeyPeopleModel> peopleModels = new ArrayList<>();
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            KeyPeopleModel peopleModel = snapshot.getValue(KeyPeopleModel.class);
                            peopleModels.add(peopleModel);
                            peopleArrayList = peopleModels;
                        }

                        // Example: a snapshot with three children yields a list of size 3, a new
                        // adapter is set, and txtNoData is hidden further down.
                        if (peopleArrayList != null) {
                            adapter = new KeyPeopleAdapter(peopleArrayList, SchoolProfileActivity.this);
                            myRecycleView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(SchoolProfileActivity.this, "No Key People Found", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // When the node is missing, the list is emptied and a new adapter shows
                        // nothing. If no list was ever loaded, peopleArrayList is null, clear()
                        // throws, and this catch keeps the toast and the no-data view below
                        // running.
                        try {
                            peopleArrayList.clear();
                            adapter = new KeyPeopleAdapter(peopleArrayList, SchoolProfileActivity.this);
                            myRecycleView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        Toast.makeText(SchoolProfileActivity.this, "No Key People Found", Toast.LENGTH_SHORT).show();

                    }

                    // Runs for both branches, so the spinner disappears once any snapshot arrives.
                    progressBar = findViewById(R.id.npro);
                    progressBar.setVisibility(View.GONE);
                    TextView txtNoData = findViewById(R.id.txtNoData);
                    // The null check covers the case where no list was ever loaded; size below 1
                    // covers a cleared list.
                    if (peopleArrayList == null || peopleArrayList.size() < 1) {
                        txtNoData.setVisibility(View.VISIBLE);
                    } else {
                        txtNoData.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    // Any exception from mapping or from updating views ends in a toast with its
                    // message instead of propagating out of the callback.
                    ex.printStackTrace();
                    Toast.makeText(SchoolProfileActivity.this, "Error: Try again " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Called when the read is denied or cancelled, with the database's message as the
                // toast text.
                Toast.makeText(SchoolProfileActivity.this, "" + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public boolean onLongClick(View view) {
        // Maps the pressed view to the database key its text is stored under and passes the
        // current text as the dialog's starting value. The image view instead opens
        // StudentAddImageActivity with useIn set to school_profile_image.
        switch (view.getId()) {
            case R.id.imgSchoolImage:
                Intent intent = new Intent(this, StudentAddImageActivity.class).putExtra("useIn", "school_profile_image");
                startActivity(intent);
                break;
            case R.id.txtSchoolName:
                showEditDialog(txtSchoolName.getText().toString(), "School_Name");
                break;
            case R.id.txtAboutSchool:
                showEditDialog(txtAboutSchool.getText().toString(), "About_Us");
                break;
            case R.id.txtAddress:
                showEditDialog(txtAddress.getText().toString(), "School_Address");
                break;
            case R.id.txtPhone:
                showEditDialog(txtPhone.getText().toString(), "Phone_1");
                break;
            case R.id.txtPhone2:
                showEditDialog(txtPhone2.getText().toString(), "Phone_2");
                break;
            case R.id.txtEMail:
                showEditDialog(txtEMail.getText().toString(), "Email");
                break;
            case R.id.txtWebsite:
                showEditDialog(txtWebsite.getText().toString(), "Website");
                break;
        }
        // Returns true for every view, so the long press is consumed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (AnalyticsApplication.isAdminAccess) {
            // Only admins get the menu that holds action_add_key_people.
            getMenuInflater().inflate(R.menu.menu_school_profile, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_add_key_people) {
            // The flag is checked again on selection. The item is still reported as handled when
            // the user is not an admin.
            if (AnalyticsApplication.isAdminAccess)
                startActivity(new Intent(this, AddKeyPeopleActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /*
    ShowEditDialog :: Alert Dialog
    to allow admins to edit the text [Name, About Us, Address, phone, email and website]
    */
    public void showEditDialog(String preInfo, final String editType) {
        // The admin flag is rechecked here, so a call from elsewhere does nothing for non-admins.
        if (AnalyticsApplication.isAdminAccess) {
            //Dialog//
            AlertDialog.Builder builder = new AlertDialog.Builder(SchoolProfileActivity.this);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(30, 20, 30, 20);

            //Edit Text for Dialog//
            final EditText editInfo = new EditText(this);
            editInfo.setMaxLines(5);
            editInfo.setText(preInfo);
            editInfo.setPadding(20, 20, 20, 20);
            editInfo.setHint("Enter Text");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                editInfo.setBackground(getDrawable(R.drawable.edit_bg_black));
            }
            linearLayout.addView(editInfo);

            builder.setMessage("Edit " + editType + " and click on Save");
            builder.setTitle("Edit " + editType);
            // Not cancelable, so the dialog closes only through Save or Cancel.
            builder.setCancelable(false);
            builder.setView(editInfo);

            // This later setView replaces the one above, so editInfo appears inside the padded
            // vertical layout.
            builder.setView(linearLayout);
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String editText = editInfo.getText().toString();
                    // Writes the raw text, possibly empty, under School_Profile/editType. The
                    // profile listener then receives the change and updates the matching view.
                    databaseReference.child(editType).setValue(editText);
                    // The toast is shown right after setValue is called, without waiting for the
                    // write to complete.
                    Toast.makeText(SchoolProfileActivity.this, "Info Updated", Toast.LENGTH_LONG).show();
                }
            });

            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

            builder.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching both listeners stops callbacks from reaching the views of a destroyed
        // activity.
        keyPeopleRef.removeEventListener(keyPeopleListener);
        databaseReference.removeEventListener(profileListener);
    }

    @Override
    public void onBackPressed() {
        // Runs the activity's return transition where the platform supports it, otherwise plain
        // finish.
        ActivityCompat.finishAfterTransition(this);
    }
}
