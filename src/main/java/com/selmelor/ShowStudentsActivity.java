/*
 * Lists students from the Students_Info node of the realtime database in a RecyclerView, sorted by
 * school roll number, either for one class or for a name, phone or ID search. The class comes from
 * the launching intent or from two spinners whose choices are joined into one key. Each change
 * calls loadData, which swaps the single live query listener for a new one. Class, section, the
 * joined key, the layout manager and its saved scroll state are static, so they are shared across
 * instances and are reached by the static save and restore methods. Search is offered only to
 * admins.
 */
package com.selmelor;

import android.app.ProgressDialog;
import android.content.Intent;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.StudentsListAdapter;
import com.selmelor.Config.Config;
import com.selmelor.Model.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShowStudentsActivity extends AboutActivity {

    /**
     * Static, so a class chosen earlier survives into the next instance of this activity in the
     * same process, and onStart reloads whatever finalClass then holds.
     */
    private static String classData, sectionData, finalClass, resultKey;

    /**
     * "result" hides the class selection and skips showing the add button. It is also handed to
     * the adapter along with resultKey.
     */
    String useIN = "default";

    ArrayList<Student> studentArrayList;
    Spinner spinnerSelectClass, spinnerSelectSection;

    ProgressDialog progressDialog;

    RecyclerView my_recycler_view;
    /**
     * Static so saveState and restoreState can reach it without an instance; each onCreate
     * replaces it with one bound to the new recycler view.
     */
    public static LinearLayoutManager linearLayoutManager;

    StudentsListAdapter adapter;


    FirebaseDatabase firebaseDatabase;
    DatabaseReference studentsInfo_Ref, attendanceRef;
    // The one live query that fills the list (a class or a search); replaced by each load.
    Query studentsQuery;
    ValueEventListener studentsListener;

    private FloatingActionButton fab;

    /**
     * Scroll position of the list. It is saved on pause and reapplied on resume and after every
     * adapter swap.
     */
    public static Parcelable state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_students);

        if (getIntent() != null) {

            if (getIntent().getStringExtra("useIn") != null)
                useIN = getIntent().getStringExtra("useIn");

            resultKey = getIntent().getStringExtra("resultKey");
            finalClass = getIntent().getStringExtra("class");
        }

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Admins open registration with no preset class; everyone else gets the current
                // finalClass passed as the "class" extra.
                if (AnalyticsApplication.isAdminAccess)
                    startActivity(new Intent(ShowStudentsActivity.this, RegisterStudentActivity.class));

                else {
                    startActivity(new Intent(ShowStudentsActivity.this, RegisterStudentActivity.class).putExtra("class", finalClass));
                }

            }
        });


        //Admin part

        try {

            // When the admin flag is true the class checks are skipped. Otherwise a null
            // finalClass makes equals throw, and the catch turns that into a toast, leaving the
            // selection layout hidden and the add button not shown.
            if (AnalyticsApplication.isAdminAccess || finalClass.equals("PRIMARY") ||
                    finalClass.equals("SUB-ADMIN")
            ) {

                //If admin show the class selection layout
                LinearLayout layoutClassSelection = findViewById(R.id.layoutClassSelection);
                layoutClassSelection.setVisibility(View.VISIBLE);
            }


            // Checked after the admin test, so result mode hides the selection layout even for
            // admins.
            if (useIN.equals("result"))
                findViewById(R.id.layoutClassSelection).setVisibility(View.GONE);
            else fab.show();


        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, "Try Again..!", Toast.LENGTH_SHORT).show();
        }
        //end Admin part


        firebaseDatabase = FirebaseDatabase.getInstance();

        studentsInfo_Ref = firebaseDatabase.getReference("KPS_School_APP").child("Students_Info");
        // Keeps the whole Students_Info node cached and refreshed locally, which both the class
        // queries and the searches below read from.
        studentsInfo_Ref.keepSynced(true);

        studentArrayList = new ArrayList<>();


        my_recycler_view = findViewById(R.id.students_recycler_view);
        my_recycler_view.setHasFixedSize(true);

        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        my_recycler_view.setLayoutManager(linearLayoutManager);

        final TextView selectedClass = findViewById(R.id.selectedClass);


        //Spinner Class Selection List
        ArrayAdapter<String> classAdapter = new ArrayAdapter<>(ShowStudentsActivity.this, R.layout.spinner_item, Config.classesArray);
        classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerSelectClass = findViewById(R.id.spinnerSelectClass);
        spinnerSelectClass.setAdapter(classAdapter);
        spinnerSelectClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Spinners report their initial selection once laid out, so position 0 also covers
                // that first callback. The placeholder only clears classData and triggers no
                // reload, so the list keeps showing the previous class.
                if (spinnerSelectClass.getSelectedItemPosition() == 0) {

                    classData = null;

                } else {

                    classData = spinnerSelectClass.getSelectedItem().toString();

                    spinnerSelectClass.setSelection(position);


                    try {

                        // Full section names are replaced by one-letter codes: "Lotus" becomes "L"
                        // and "Rose" becomes "R"; any other name is kept as it is.
                        if (sectionData != null) {

                            if (sectionData.equals("Lotus"))
                                sectionData = "L";
                            else if (sectionData.equals("Rose"))
                                sectionData = "R";

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Joins class and section into the combineClass key the query matches on. For
                    // example, a class entry "5" with section "Rose" (already turned into "R")
                    // gives "5R".
                    finalClass = classData + sectionData;

                    selectedClass.setText("Class: " + finalClass);

                    loadData(finalClass);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                spinnerSelectClass.setPrompt("Field Can't Empty");
            }
        });


        //Spinner Section Selection List
        ArrayAdapter<String> sectionAdapter = new ArrayAdapter<>(ShowStudentsActivity.this, R.layout.spinner_item, Config.sectionArray);
        sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerSelectSection = findViewById(R.id.spinnerSelectSection);
        spinnerSelectSection.setAdapter(sectionAdapter);
        spinnerSelectSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // The placeholder clears only the section and triggers no reload.
                if (spinnerSelectSection.getSelectedItemPosition() == 0) {

                    sectionData = null;

                } else {

                    sectionData = spinnerSelectSection.getSelectedItem().toString();

                    spinnerSelectSection.setSelection(position);

                    try {

                        if (sectionData != null) {

                            if (sectionData.equals("Lotus"))
                                sectionData = "L";
                            else if (sectionData.equals("Rose"))
                                sectionData = "R";

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Builds the same key as the class spinner, so a change on either spinner
                    // reloads with both current choices.
                    finalClass = classData + sectionData;

                    selectedClass.setText("Class: " + finalClass);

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

        // Reloads whatever class finalClass holds each time the screen becomes visible. A null
        // value only hides the progress bar, updates the empty-state text and shows the "select a
        // class" toast.
        loadData(finalClass);
    }


    // At destroy, not at stop: onStart loads only a chosen class again, not a search.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Still null if no load has attached a listener yet.
        if (studentsQuery != null)
            studentsQuery.removeEventListener(studentsListener);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Saved here so the scroll position survives leaving the screen and coming back.
        saveState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        restoreState();
    }

    public static void saveState() {
        // Works on the static manager, so it acts on whichever instance last ran onCreate.
        state = ShowStudentsActivity.linearLayoutManager.onSaveInstanceState();
    }

    public static void restoreState() {
        ShowStudentsActivity.linearLayoutManager.onRestoreInstanceState(state);
    }


    /**
     * Replaces the live query with one matching combineClass exactly to selectedClass. The list is
     * rebuilt on every later change to that data, not just once.
     */
    public void loadData(final String selectedClass) {

        if (selectedClass != null) {

            // Detaching first keeps just one listener feeding the list, so data from an earlier
            // class or search can't overwrite the new results.
            if (studentsQuery != null)
                studentsQuery.removeEventListener(studentsListener);

            studentsQuery = studentsInfo_Ref
                    .orderByChild("combineClass")
                    .equalTo(selectedClass);
            studentsListener = studentsQuery.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            try {

                                if (dataSnapshot != null && dataSnapshot.exists()) {

                                    ArrayList<Student> list = new ArrayList<>();

                                    // The fresh list is filled in place and studentArrayList is
                                    // pointed at it, so after the loop it holds every matching
                                    // child.
                                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                                        list.add(snapshot.getValue(Student.class));
                                        studentArrayList = list;

                                    }


                                    if (studentArrayList != null) {
                                        //set data and list adapter
                                        Collections.sort(studentArrayList, new Comparator<Student>() {
                                            @Override
                                            public int compare(Student s1, Student s2) {
                                                // Sorted ascending by getSchoolRollNo using its
                                                // compareTo. A student with a null roll number makes
                                                // this throw, which the outer catch reports with a
                                                // toast.
                                                return s1.getSchoolRollNo().compareTo(s2.getSchoolRollNo());

                                            }
                                        });


                                        // A new adapter is built on every update. restoreState
                                        // right after puts back the saved scroll position, which
                                        // setting a new adapter would otherwise lose.
                                        adapter = new StudentsListAdapter(studentArrayList, useIN, resultKey, ShowStudentsActivity.this);
                                        my_recycler_view.setAdapter(adapter);
                                        restoreState();
                                        adapter.notifyDataSetChanged();

                                    } else
                                        Toast.makeText(ShowStudentsActivity.this, "No Student found in selected class", Toast.LENGTH_SHORT).show();


                                } else {

                                    try {
                                        // No matching data: the list is emptied and an empty
                                        // adapter is set, so the previous class's students
                                        // disappear from the screen.
                                        studentArrayList.clear();
                                        adapter = new StudentsListAdapter(studentArrayList, useIN, resultKey, ShowStudentsActivity.this);
                                        my_recycler_view.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Toast.makeText(ShowStudentsActivity.this, "No Student found in selected class", Toast.LENGTH_SHORT).show();

                                }


                                // Runs after both branches, so the progress bar is hidden and the
                                // empty-state text follows the final list size.
                                ProgressBar progressBar = findViewById(R.id.npro);
                                progressBar.setVisibility(View.GONE);

                                //if no data
                                TextView txtNoData = findViewById(R.id.txtNoData);

                                if (studentArrayList.size() < 1)
                                    txtNoData.setVisibility(View.VISIBLE);
                                else
                                    txtNoData.setVisibility(View.GONE);


                            } catch (Exception e) {
                                e.printStackTrace();

                                Toast.makeText(ShowStudentsActivity.this, "Make sure you select a class", Toast.LENGTH_SHORT).show();

                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Toast.makeText(ShowStudentsActivity.this, "Something not right.. Failed", Toast.LENGTH_SHORT).show();
                        }
                    });

        } else {

            // With no class given, no query is attached and any listener already attached stays
            // active.
            ProgressBar progressBar = findViewById(R.id.npro);
            progressBar.setVisibility(View.GONE);

            //if no data
            TextView txtNoData = findViewById(R.id.txtNoData);

            if (studentArrayList.size() < 1)
                txtNoData.setVisibility(View.VISIBLE);
            else
                txtNoData.setVisibility(View.GONE);


            Toast.makeText(this, "Make sure you select a class", Toast.LENGTH_SHORT).show();

        }

    }


    /**
     * Picks a query by filterType. It starts from an exact combineClass match on finalClass.
     * "class" with non-null text switches to an exact allottedClass match on finalClass. "search"
     * replaces it with a prefix search on one field. Any other filter type keeps the starting
     * query. The chosen query then replaces the live listener, just as in the single-argument
     * loadData.
     */
    public void loadData(final String filterType, final String queryText) {


        Query query_Ref = studentsInfo_Ref.orderByChild("combineClass").equalTo(finalClass);


        // With "class" and null text, this branch only hides the progress bar and shows a toast;
        // execution still goes on to attach the starting combineClass query below.
        if (filterType.equals("class")) {

            if (queryText != null) {

                query_Ref = studentsInfo_Ref
                        .orderByChild("allottedClass")
                        .equalTo(finalClass);

            } else {

                ProgressBar progressBar = findViewById(R.id.npro);
                progressBar.setVisibility(View.GONE);

                //if no data
                TextView txtNoData = findViewById(R.id.txtNoData);

                if (studentArrayList.size() < 1)
                    txtNoData.setVisibility(View.VISIBLE);
                else
                    txtNoData.setVisibility(View.GONE);


                Toast.makeText(this, "Make sure you select a class", Toast.LENGTH_SHORT).show();

            }

        }


        if (filterType.equals("search")) {

            //1. Name, KPS id Or Phone?
            if (queryText.matches("[0-9]+")) {

                // The end bound is queryText followed by a very high code point, so the range
                // covers every value that begins with queryText.
                query_Ref = studentsInfo_Ref.orderByChild("phone").startAt(queryText).endAt(queryText + "\uf8ff");

            } else if (queryText.startsWith("KPS")) {

                query_Ref = studentsInfo_Ref.orderByChild("studentId").startAt(queryText).endAt(queryText + "\uf8ff");


            } else {

                query_Ref = studentsInfo_Ref.orderByChild("name").startAt(queryText).endAt(queryText + "\uf8ff");

            }

        }


        //Listen for results of the selected query, in place of the previous one
        if (studentsQuery != null)
            studentsQuery.removeEventListener(studentsListener);

        // Stored so the next load or onDestroy can detach it.
        studentsQuery = query_Ref;
        studentsListener = query_Ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {

                    if (dataSnapshot != null && dataSnapshot.exists()) {

                        ArrayList<Student> list = new ArrayList<>();

                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                            list.add(snapshot.getValue(Student.class));
                            studentArrayList = list;

                        }


                        if (studentArrayList != null) {
                            //set data and list adapter
                            Collections.sort(studentArrayList, new Comparator<Student>() {
                                @Override
                                public int compare(Student s1, Student s2) {
                                    return s1.getSchoolRollNo().compareTo(s2.getSchoolRollNo());

                                }
                            });


                            adapter = new StudentsListAdapter(studentArrayList, useIN, resultKey, ShowStudentsActivity.this);
                            my_recycler_view.setAdapter(adapter);
                            restoreState();
                            adapter.notifyDataSetChanged();

                            // Because the listener stays attached, this count toast appears again
                            // whenever matching data changes.
                            Toast.makeText(ShowStudentsActivity.this, studentArrayList.size() + " search results found", Toast.LENGTH_SHORT).show();

                        } else
                            Toast.makeText(ShowStudentsActivity.this, "No Student found", Toast.LENGTH_SHORT).show();


                    } else {

                        try {
                            studentArrayList.clear();
                            adapter = new StudentsListAdapter(studentArrayList, useIN, resultKey, ShowStudentsActivity.this);
                            my_recycler_view.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(ShowStudentsActivity.this, "No Student found", Toast.LENGTH_SHORT).show();

                    }


                    ProgressBar progressBar = findViewById(R.id.npro);
                    progressBar.setVisibility(View.GONE);

                    //if no data
                    TextView txtNoData = findViewById(R.id.txtNoData);

                    // An update with no matches leaves the list empty and shows the no-data text.
                    if (studentArrayList.size() < 1)
                        txtNoData.setVisibility(View.VISIBLE);
                    else
                        txtNoData.setVisibility(View.GONE);


                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(ShowStudentsActivity.this, "Make sure you make a query first", Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(ShowStudentsActivity.this, "Something not right.. Failed", Toast.LENGTH_SHORT).show();
            }
        });

    }


    //Toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Non-admins get no menu items, so neither search nor reset is offered to them.
        if (AnalyticsApplication.isAdminAccess) {

            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_teachers_list, menu);

            //Setup search view
            MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves submit to the SearchView's default handling; the
                    // search already runs on each text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String text) {


                    try {

                        // Each keystroke runs a new search; clearing the text goes back to the
                        // class in finalClass.
                        if (!text.isEmpty()) {

                            loadData("search", text);

                        } else {

                            Toast.makeText(ShowStudentsActivity.this, "Empty Search Text", Toast.LENGTH_LONG).show();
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
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_reset) {

            // recreate rebuilds the activity. The static class, section and finalClass values
            // survive it, so onStart loads the same class again.
            recreate();

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes by reversing any shared-element transition, instead of the default back
        // handling.
        ActivityCompat.finishAfterTransition(ShowStudentsActivity.this);
    }


}
