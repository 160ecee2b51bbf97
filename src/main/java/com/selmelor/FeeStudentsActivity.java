/*
 * Lists student records from the Students_Info node of the Firebase realtime database and hands
 * them to FeeStudentsAdapter, together with the useIn mode and resultKey taken from the intent.
 * The class and section spinners build a combined class code that drives loadData, onStart reloads
 * from the stored class or else the whole list, and an admin search box switches to prefix queries
 * on phone, id or name. Each loadData variant detaches the current listener before it attaches its
 * own, so one query feeds the list at a time. The scroll position is saved in onPause and
 * reapplied after each refresh.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.FeeStudentsAdapter;
import com.selmelor.Config.Config;
import com.selmelor.Model.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class FeeStudentsActivity extends AboutActivity {

    Spinner spinnerSelectClass, spinnerSelectSection;
    ProgressDialog progressDialog;
    RecyclerView my_recycler_view;
    /**
     * Static so the static saveState and restoreState can reach it; it holds the manager of
     * whichever instance last ran onCreate.
     */
    public static LinearLayoutManager linearLayoutManager;
    /**
     * The parcel from the most recent onPause, reapplied on resume and after every adapter swap.
     */
    public static Parcelable state;

    FeeStudentsAdapter adapter;

    DatabaseReference studentsInfo_Ref;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference attendanceRef;
    ArrayList<Student> studentArrayList;
    // The one live student query; each load replaces it and onStop removes it.
    private Query studentsQuery;
    private ValueEventListener studentsListener;



    /**
     * Static, so classData and sectionData keep the last spinner choice across instances of this
     * activity in the same process, while finalClass and resultKey are overwritten from the intent
     * in onCreate.
     */
    private static String classData;
    private static String sectionData;
    private static String finalClass;
    private static String resultKey;

    /**
     * Keeps "default" unless the intent carries a useIn extra; the value "result" hides the class
     * selection layout and is passed on to every adapter.
     */
    String useIN = "default";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_students);
        if(getIntent() != null){
            if(getIntent().getStringExtra("useIn") != null) {
                useIN = getIntent().getStringExtra("useIn");
            }
            // Both extras may be absent, leaving resultKey or finalClass null; a null finalClass
            // later makes onStart load every student.
            resultKey=getIntent().getStringExtra("resultKey");
            finalClass=getIntent().getStringExtra("class");

        }


        try{
            // The admin check comes first, so for admins a null finalClass is never dereferenced;
            // for other users with no class extra the equals call throws and the catch below shows
            // the Try Again toast.
            if(AnalyticsApplication.isAdminAccess || finalClass.equals("PRIMARY")|| finalClass.equals("SUB-ADMIN")){
                LinearLayout classSectionLayout=findViewById(R.id.layoutClassSelection);
                classSectionLayout.setVisibility(View.VISIBLE);
            }


            // Runs after the show step, so result mode hides the selection layout even for admins.
            if(useIN.equals("result")){
                LinearLayout classSectionLayout=findViewById(R.id.layoutClassSelection);
                classSectionLayout.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, "Try Again..!", Toast.LENGTH_SHORT).show();
        }

        studentsInfo_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info");
        // Keeps a local copy of this node in sync, so the queries below can be answered from the
        // cache too.
        studentsInfo_Ref.keepSynced(true);

        studentArrayList = new ArrayList<>();

        my_recycler_view = findViewById(R.id.students_recycler_view);

        my_recycler_view.setHasFixedSize(true);
        // Stored in the static field so pause and resume can save and reapply this list's scroll
        // position.
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        my_recycler_view.setLayoutManager(linearLayoutManager);


        TextView selectedText = findViewById(R.id.selectedClass);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(FeeStudentsActivity.this, R.layout.spinner_item, Config.classesArray);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerSelectClass = findViewById(R.id.spinnerSelectClass);
        spinnerSelectClass.setAdapter(arrayAdapter);
        spinnerSelectClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 counts as no choice: classData is cleared and nothing is loaded.
                if (spinnerSelectClass.getSelectedItemPosition() == 0) {
                    classData = null;
                }else {
                    classData = spinnerSelectClass.getSelectedItem().toString();
                    spinnerSelectClass.setSelection(i);
                    if(sectionData != null)
                    {

                        // Section names are cut to their letter code: for class "5" with section
                        // "Lotus", sectionData becomes "L" and finalClass "5L", which loadData
                        // matches against each student's combineClass.
                        if(sectionData.equals("Lotus"))
                        {
                            sectionData="L";
                        }else if(sectionData.equals("Rose"))
                        {
                            sectionData="R";
                        }
                    }

                    // The previous section choice stays in sectionData, so changing only the class
                    // reuses it.
                    finalClass=classData+sectionData;
                    selectedText.setText("Class: "+finalClass);
                    loadData(finalClass);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                spinnerSelectClass.setPrompt("Field Can't Empty");
            }
        });

        ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<String>(FeeStudentsActivity.this, R.layout.spinner_item, Config.sectionArray);
        arrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerSelectSection = findViewById(R.id.spinnerSelectSection);
        spinnerSelectSection.setAdapter(arrayAdapter1);
        spinnerSelectSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (spinnerSelectSection.getSelectedItemPosition() == 0) {
                    // Clearing the section leaves the list as loaded; nothing is reloaded.
                    sectionData = null;
                }else {
                    sectionData = spinnerSelectSection.getSelectedItem().toString();
                    spinnerSelectSection.setSelection(i);

                    if(sectionData != null)
                    {

                        if(sectionData.equals("Lotus"))
                        {
                            sectionData="L";
                        }else if(sectionData.equals("Rose"))
                        {
                            sectionData="R";
                        }
                    }

                    // Uses the class last picked in the other spinner, kept in the static
                    // classData.
                    finalClass=classData+sectionData;
                    selectedText.setText("Class: "+finalClass);
                    loadData(finalClass);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                spinnerSelectSection.setPrompt("Field Can't Empty");
            }
        });



    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start: the class picked or passed in the intent, else all students by name.
        if (finalClass != null) {
            loadData(finalClass);
        } else {
            loadData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers a stop before any load; studentsQuery is always assigned together
        // with studentsListener, so it is set whenever the listener is.
        if (studentsListener != null) studentsQuery.removeEventListener(studentsListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position before the activity leaves the screen; onResume reapplies it.
        saveState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data from the query started in onStart may arrive later, so restoreState is also called
        // again after each adapter swap.
        restoreState();
    }


    public static void saveState() {
        state = linearLayoutManager.onSaveInstanceState();
    }

    public static void restoreState() {
        linearLayoutManager.onRestoreInstanceState(state);
    }


    /**
     * Loads every student in name order; unlike the filtered variants it does not re-sort by roll
     * number, so the list keeps the order the query returns.
     */
    public void loadData( ) {
        studentsInfo_Ref.keepSynced(true);
        // The listener stays attached and fires again on every change under Students_Info, until
        // the next loadData call or onStop removes it.
        if (studentsListener != null) studentsQuery.removeEventListener(studentsListener);
        studentsQuery = studentsInfo_Ref.orderByChild("name");
        studentsListener = studentsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                final ArrayList<Student> list;
                try {
                    if (dataSnapshot.exists()) {
                        list = new ArrayList<>();
                        // A fresh list is built for each snapshot and studentArrayList is pointed
                        // at it; the list object used before is left as it was.
                        for (DataSnapshot studentSnapshot : dataSnapshot.getChildren()) {
                            final Student student = studentSnapshot.getValue(Student.class);

                            list.add(student);
                            studentArrayList = list;
                        }
                        if (studentArrayList != null) {
                            // A new adapter is made for each snapshot, and the saved scroll
                            // position is reapplied to it at once.
                            adapter = new FeeStudentsAdapter(studentArrayList,useIN,resultKey,FeeStudentsActivity.this );
                            my_recycler_view.setAdapter(adapter);
                            restoreState();
                            adapter.notifyDataSetChanged();

                        } else{
                            Toast.makeText(FeeStudentsActivity.this, "No Student found in selected class", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        try {
                            // An empty result clears the current list in place and shows an empty
                            // adapter; the inner try lets the toast and the empty-view update
                            // still run if this step fails.
                            studentArrayList.clear();
                            adapter = new FeeStudentsAdapter(studentArrayList,useIN,resultKey, FeeStudentsActivity.this);
                            my_recycler_view.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(FeeStudentsActivity.this, "No Student found in selected class", Toast.LENGTH_SHORT).show();
                    }
                    ProgressBar progressBar = findViewById(R.id.npro);
                    progressBar.setVisibility(View.GONE);

                    TextView txtNoData = findViewById(R.id.txtNoData);
                    // The empty-data label follows the final list size, so it shows for the empty
                    // branch and hides once any student arrived.
                    if (studentArrayList.size() < 1) {
                        txtNoData.setVisibility(View.VISIBLE);
                    } else txtNoData.setVisibility(View.GONE);

                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(FeeStudentsActivity.this, "Make sure you select a class", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCancelled(@NotNull DatabaseError databaseError) {
                Toast.makeText(FeeStudentsActivity.this, "Something not right.. Failed", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Loads the students whose combineClass equals filterBy exactly, for example "5L", and sorts
     * them by the natural order of getSchoolRollNo.
     */
    public void loadData(final String filterBy) {
        if (studentsListener != null) studentsQuery.removeEventListener(studentsListener);
        // With a null filter no new listener is attached; the old one was already removed above,
        // so the list keeps its last contents and stops updating.
        if(filterBy!=null)
        {
            studentsQuery = studentsInfo_Ref.orderByChild("combineClass").equalTo(filterBy);
            studentsListener = studentsQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    final ArrayList<Student> list;
                    try {
                        if (dataSnapshot != null && dataSnapshot.exists()) {
                            list = new ArrayList<>();
                            for (DataSnapshot studentSnapshot : dataSnapshot.getChildren()) {
                                final Student student = studentSnapshot.getValue(Student.class);
                                list.add(student);
                                studentArrayList = list;
                            }

                            if (studentArrayList != null) {
                                // Sorts in place before the adapter is built, so the adapter sees
                                // roll-number order rather than the key order from the query.
                                Collections.sort(studentArrayList, new Comparator<Student>() {
                                    @Override
                                    public int compare(Student o1, Student o2) {
                                        return o1.getSchoolRollNo().compareTo(o2.getSchoolRollNo());
                                    }
                                });
                                adapter = new FeeStudentsAdapter(studentArrayList, useIN,resultKey,FeeStudentsActivity.this );
                                my_recycler_view.setAdapter(adapter);
                                restoreState();
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(FeeStudentsActivity.this, "No Student found in selected class", Toast.LENGTH_SHORT).show();
                            }
                        }else
                        {
                            try {
                                studentArrayList.clear();
                                adapter = new FeeStudentsAdapter(studentArrayList, useIN,resultKey,FeeStudentsActivity.this );
                                my_recycler_view.setAdapter(adapter);
                                adapter.notifyDataSetChanged();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(FeeStudentsActivity.this, "No Student found in selected class", Toast.LENGTH_SHORT).show();
                        }
                        ProgressBar progressBar = findViewById(R.id.npro);
                        progressBar.setVisibility(View.GONE);

                        TextView txtNoData = findViewById(R.id.txtNoData);
                        if (studentArrayList.size() < 1) {
                            txtNoData.setVisibility(View.VISIBLE);
                        } else txtNoData.setVisibility(View.GONE);

                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(FeeStudentsActivity.this, "Make sure you select a class", Toast.LENGTH_SHORT).show();
                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(FeeStudentsActivity.this, "Something not right.. Failed", Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            // Hides the spinner and sets the empty label from the list as it stands, then asks the
            // user to pick a class.
            ProgressBar progressBar = findViewById(R.id.npro);
            progressBar.setVisibility(View.GONE);
            TextView txtNoData = findViewById(R.id.txtNoData);
            if (studentArrayList.size() < 1) {
                txtNoData.setVisibility(View.VISIBLE);
            } else txtNoData.setVisibility(View.GONE);
            Toast.makeText(FeeStudentsActivity.this, "Make sure you select a class", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * The query starts as the combineClass match on finalClass; "class" mode switches to an
     * allottedClass match and "search" to a prefix match, and any other query string keeps the
     * default.
     */
    public void loadData(final String query, final String filterBy) {
        if (studentsListener != null) studentsQuery.removeEventListener(studentsListener);
        Query newQuery = studentsInfo_Ref.orderByChild("combineClass").equalTo(finalClass);
        if(query.equals("class")){
            if(filterBy!=null)
            {
                // Still compares against finalClass; filterBy only decides whether this branch
                // runs.
                newQuery = studentsInfo_Ref.orderByChild("allottedClass").equalTo(finalClass);
            }else{
                // A null filter in class mode reports the missing class, but the default
                // combineClass query below is still attached.
                ProgressBar progressBar = findViewById(R.id.npro);
                progressBar.setVisibility(View.GONE);
                TextView txtNoData = findViewById(R.id.txtNoData);
                if (studentArrayList.size() < 1) {
                    txtNoData.setVisibility(View.VISIBLE);
                } else txtNoData.setVisibility(View.GONE);
                Toast.makeText(FeeStudentsActivity.this, "Make sure you select a class", Toast.LENGTH_SHORT).show();
            }

            }
         // A separate if, not an else, so the class branch never blocks it; filterBy must be
         // non-null here.
         if(query.equals("search"))
        {
                // Prefix search: digits match phone, "KPS" prefix matches student id, anything else matches name
                if(filterBy.matches("[0-9]+")){
                    newQuery = studentsInfo_Ref.orderByChild("phone").startAt(filterBy).endAt(filterBy + "\uf8ff");
                }
                else if(filterBy.startsWith("KPS"))
                {
                    newQuery = studentsInfo_Ref.orderByChild("studentId").startAt(filterBy).endAt(filterBy + "\uf8ff");
                }
                else{
                    newQuery = studentsInfo_Ref.orderByChild("name").startAt(filterBy).endAt(filterBy + "\uf8ff");

                }



        }
        studentsQuery = newQuery;
        studentsListener = newQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final ArrayList<Student> list;
                try {
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        list = new ArrayList<>();
                        for (DataSnapshot studentSnapshot : dataSnapshot.getChildren()) {
                            final Student student = studentSnapshot.getValue(Student.class);
                            list.add(student);
                            studentArrayList = list;
                        }

                        if (studentArrayList != null) {
                            // Results are re-sorted by roll number even for name or phone
                            // searches, so the order the query returned is not kept.
                            Collections.sort(studentArrayList, new Comparator<Student>() {
                                @Override
                                public int compare(Student o1, Student o2) {
                                    return o1.getSchoolRollNo().compareTo(o2.getSchoolRollNo());
                                }
                            });
                            adapter = new FeeStudentsAdapter(studentArrayList, useIN ,resultKey,FeeStudentsActivity.this );
                            my_recycler_view.setAdapter(adapter);
                            restoreState();
                            adapter.notifyDataSetChanged();
                            // Shown on every change delivered to the listener, not only on the
                            // first result.
                            Toast.makeText(FeeStudentsActivity.this, studentArrayList.size() + " search results found", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(FeeStudentsActivity.this, "No Student found", Toast.LENGTH_SHORT).show();
                        }
                    }else
                    {
                        try {
                            studentArrayList.clear();
                            adapter = new FeeStudentsAdapter(studentArrayList, useIN,resultKey, FeeStudentsActivity.this);
                            my_recycler_view.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(FeeStudentsActivity.this, "No Student found", Toast.LENGTH_SHORT).show();
                    }
                    ProgressBar progressBar = findViewById(R.id.npro);
                    progressBar.setVisibility(View.GONE);

                    TextView txtNoData = findViewById(R.id.txtNoData);
                    if (studentArrayList.size() < 1) {
                        txtNoData.setVisibility(View.VISIBLE);
                    } else txtNoData.setVisibility(View.GONE);

                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(FeeStudentsActivity.this, "Make sure you make a query first", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(FeeStudentsActivity.this, "Something not right.. Failed", Toast.LENGTH_SHORT).show();
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search menu is inflated only for admins; others get no items, yet true is still
        // returned.
        if (AnalyticsApplication.isAdminAccess) {
            getMenuInflater().inflate(R.menu.menu_teachers_list, menu);

            MenuItem search = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) search.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Returning false leaves submit to the SearchView default, since the search
                    // already ran as the text changed.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        if (!newText.isEmpty()){
                            // Every keystroke replaces the live query with a new one.
                            loadData("search",newText);
                        }else{
                            Toast.makeText(FeeStudentsActivity.this, "Empty Search Text", Toast.LENGTH_LONG).show();
                            // Clearing the text goes back to the class list; with a null
                            // finalClass this shows the select-class message.
                            loadData(finalClass);
                        }
                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                    }
                    return true;
                }
            });

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reset) {

            // Recreate runs onCreate again, which rereads the intent extras; the static spinner
            // choices stay as they were.
            recreate();
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        // Runs any exit transition before the activity finishes, instead of the default back
        // handling.
        ActivityCompat.finishAfterTransition(this);
    }
}
