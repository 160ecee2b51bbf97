/*
 * Lists class fee records from Fee_Management/ClassWise_Fee and lets the user filter them by class
 * and section. Two spinners combine the class item with a one-letter section code (Lotus becomes
 * L, Rose becomes R) and pass the result to loadData. loadData swaps the single live value
 * listener for one on a new query and builds a new FeeClassListAdapter on every change. Scroll
 * position lives in a static LinearLayoutManager and Parcelable shared through saveState and
 * restoreState. It is saved in onPause and restored in onResume and after each reload. onCreate
 * first loads every record ordered by signUpDate, and onDestroy removes the last listener.
 */
package com.selmelor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.FeeClassListAdapter;
import com.selmelor.Config.Config;
import com.selmelor.Model.FeeClass;

import java.util.ArrayList;

public class FeeClassesActivity extends AboutActivity {
    /**
     * Static, so the last class, the section and the combined class code outlive a single instance
     * of the activity.
     */
    private static String classData;
    private static String sectionData;
    private static String finalClass;


    /**
     * Static so that the static saveState and restoreState can reach them; both need onCreate to
     * have set linearLayoutManager first.
     */
    public static Parcelable state;
    public static LinearLayoutManager linearLayoutManager;
    private DatabaseReference mDatabase;

    private DatabaseReference feeClassesRef;

    private RecyclerView mPeopleRV;

    private ProgressBar progressBar;


    String uid;
    Spinner spinnerSelectClass,spinnerSelectSection;
    String className = "12N";
    private EditText editInfo;
    private boolean isIndexReady = false;
    private FloatingActionButton fab;


    public static void saveState() {
        state = linearLayoutManager.onSaveInstanceState();
    }

    public static void restoreState() {
        linearLayoutManager.onRestoreInstanceState(state);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_fee_classes);

        mDatabase = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
        mDatabase.keepSynced(true);

        progressBar = findViewById(R.id.npro);
        mPeopleRV = findViewById(R.id.myRecycleView);
        feeClassesRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Fee_Management").child("ClassWise_Fee");


        final Query query = feeClassesRef.orderByKey();

        mPeopleRV.hasFixedSize();
        mPeopleRV.setNestedScrollingEnabled(false);

        // Reverse layout with stack-from-end shows the last item of the loaded order at the top.
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);

        mPeopleRV.setLayoutManager(linearLayoutManager);


        final TextView selectedClass = findViewById(R.id.selectedClass);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, Config.classesArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectClass = findViewById(R.id.spinnerSelectClass);
        spinnerSelectClass.setAdapter(dataAdapter);
        spinnerSelectClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 counts as no choice and only clears classData, without reloading.
                if (spinnerSelectClass.getSelectedItemPosition() != 0) {
                    classData = spinnerSelectClass.getSelectedItem().toString();
                    spinnerSelectClass.setSelection(i);
                    // Maps a section name to its letter; a value that is already a letter matches
                    // neither name and stays as it is.
                    if (sectionData != null)
                        if (sectionData.equals("Lotus"))
                            sectionData = "L";
                        else if (sectionData.equals("Rose"))
                            sectionData = "R";
                    // For example, a class item 12 with section Rose gives 12R, which is shown and
                    // then matched exactly against className.
                    finalClass = classData + sectionData;
                    selectedClass.setText("Class: " + finalClass);
                    loadData("class",finalClass);
                } else {
                    classData = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                spinnerSelectClass.setPrompt("Field Can't Empty");
            }
        });
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item, Config.sectionArray);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectSection = findViewById(R.id.spinnerSelectSection);
        spinnerSelectSection.setAdapter(dataAdapter2);
        spinnerSelectSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the same mapping as the class spinner, so a change on either spinner
                // rebuilds finalClass from the latest class and section.
                if (spinnerSelectSection.getSelectedItemPosition() != 0) {
                    sectionData = spinnerSelectSection.getSelectedItem().toString();
                    spinnerSelectSection.setSelection(i);
                    if (sectionData != null)
                        if (sectionData.equals("Lotus"))
                            sectionData = "L";
                        else if (sectionData.equals("Rose"))
                            sectionData = "R";
                    finalClass = classData + sectionData;
                    selectedClass.setText("Class: " + finalClass);
                    // Every new section choice triggers a reload filtered on the combined code.
                    loadData("class", finalClass);
                } else {
                    sectionData = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                spinnerSelectSection.setPrompt("Field Can't Empty");
            }
        });

        // The first load takes every record ordered by signUpDate, before any class or section is
        // chosen.
        loadData("signUpDate","");

    }
    @Override
    protected void onPause() {
        super.onPause();
        saveState(); // Needed to restore later
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreState(); // Needed to restore scroll position from previous state.
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the last listener loadData attached, so no further changes reach the destroyed
        // activity.
        if (classesListener != null) classesQuery.removeEventListener(classesListener);
    }
    public void deleteAccount(String uid) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
    }
    FeeClassListAdapter adapter;
    ArrayList<FeeClass> classesArrayList;
    // The one live class query; each load replaces it and onDestroy removes it.
    private Query classesQuery;
    private ValueEventListener classesListener;
    public void loadData(final String filterBy,String value){
        // The previous listener is removed first, so only the newest query's results reach the
        // list.
        if (classesListener != null) classesQuery.removeEventListener(classesListener);

        Query query=feeClassesRef.orderByKey();
        // Picks the query by filterBy: signUpDate orders by that child, class takes an exact match
        // on className, search does a prefix search, and any other value orders by key.
        if(filterBy.equals("signUpDate"))
            query = feeClassesRef.orderByChild("signUpDate");
        else if(filterBy.equals("class"))
            query = feeClassesRef.orderByChild("className").equalTo(value);
        else if(filterBy.equals("search")){
            // A value of digits only searches phone, and anything else searches name. The upper
            // bound is value followed by a suffix character, so the range takes entries that begin
            // with value.
            if(value.matches("[0-9]+")){
                query = feeClassesRef.orderByChild("phone").startAt(value).endAt(value+"\uf8ff");
            }else{
                query = feeClassesRef.orderByChild("name").startAt(value).endAt(value+"\uf8ff");
            }
        }
        else
            query = feeClassesRef.orderByKey();


        classesQuery = query;
        // The listener fires once with current data and again on every later change to the query's
        // results.
        classesListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Each change builds a fresh list and adapter instead of updating the old
                    // ones.
                    if(dataSnapshot!=null && dataSnapshot.exists()) {
                        ArrayList<FeeClass> feeClasses = new ArrayList<>();
                        for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                            FeeClass classes = childSnapshot.getValue(FeeClass.class);
                            feeClasses.add(classes);
                            // Assigned inside the loop, so the field changes only when the
                            // snapshot has at least one child.
                            classesArrayList = feeClasses;
                        }
                        if (classesArrayList != null) {
                            adapter=new FeeClassListAdapter(classesArrayList,FeeClassesActivity.this);
                            mPeopleRV.setAdapter(adapter);
                            // Restoring after the new adapter is set keeps the saved scroll
                            // position across reloads.
                            restoreState();
                            adapter.notifyDataSetChanged();
                            // Only searches report the number of matches.
                            if (filterBy.equals("search"))
                                Toast.makeText(FeeClassesActivity.this, classesArrayList.size()+" search results found", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(FeeClassesActivity.this, "No Teacher Found", Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        // With no matching data, the previous list is emptied and shown again. If
                        // no list was ever loaded, clear throws and the exception is only logged.
                        try{
                            classesArrayList.clear();
                            adapter=new FeeClassListAdapter(classesArrayList,FeeClassesActivity.this);
                            mPeopleRV.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        Toast.makeText(FeeClassesActivity.this, "No Teacher Found", Toast.LENGTH_SHORT).show();
                    }
                    final ProgressBar progressBar=findViewById(R.id.npro);
                    progressBar.setVisibility(View.GONE);
                    TextView txtNoData=findViewById(R.id.txtNoData);
                    // The empty message shows when no list was ever loaded or the current list has
                    // no entries.
                    if (classesArrayList == null || classesArrayList.size()<1){
                        txtNoData.setVisibility(View.VISIBLE);
                    }else {
                        txtNoData.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(FeeClassesActivity.this, "Error: Try again "+e.getMessage(), Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled listener, for example one refused by the database's access rules,
                // only shows the error message and leaves the list as it was.
                Toast.makeText(FeeClassesActivity.this, ""+databaseError.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });
    }

    public void openDeleteDialog(final int position, final FirebaseRecyclerAdapter recyclerAdapter, DatabaseReference databaseReference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setTitle("Confirm Delete")

                .setCancelable(true)
                .setMessage("Are you sure you want to Delete ?")

                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        recyclerAdapter.notifyDataSetChanged();
                        recyclerAdapter.notifyItemChanged(position);
                        recyclerAdapter.notifyItemRangeChanged(position, recyclerAdapter.getItemCount());
                        recyclerAdapter.notifyItemRemoved(position);

                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        alert.show();
    }


    @Override
    public void onBackPressed() {
        // finishAfterTransition lets any shared-element return transition run before the activity
        // closes.
        ActivityCompat.finishAfterTransition(this);
    }
}
