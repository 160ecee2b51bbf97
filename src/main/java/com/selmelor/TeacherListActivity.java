/*
 * Shows every record under KPS_School_APP/Teachers_Info in a list, ordered by signUpDate. A live
 * listener rebuilds the whole adapter on each change. The list and its saved scroll state are
 * static, so saveState() can be called without an instance to capture the position before a
 * change, and the next rebuild restores it. onDestroy removes the listener and clears both
 * statics.
 */
package com.selmelor;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.TeachersListAdapter;
import com.selmelor.Model.Teacher;

import java.util.ArrayList;

/**
 * Lists Teachers_Info for the admin. The list is rebuilt on every change, and the place saved by
 * saveState() is restored after it.
 */
public class TeacherListActivity extends AppCompatActivity {

    /**
     * Static so that the static saveState() can reach the list; it is set in onCreate and set back
     * to null in onDestroy.
     */
    private static RecyclerView recyclerView;
    /**
     * Null until saveState() runs; after that it is applied after every rebuild, not just the next
     * one.
     */
    private static Parcelable listState;
    private Query teachersQuery;
    private ValueEventListener teachersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_list);
        setTitle("Teachers");
        recyclerView = findViewById(R.id.recyclerTeachers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ProgressBar progressBar = findViewById(R.id.progressBar);
        TextView txtNoData = findViewById(R.id.txtNoData);
        teachersQuery = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Teachers_Info").orderByChild("signUpDate");
        // addValueEventListener returns the listener it was given, which is kept with the query so
        // onDestroy can remove exactly this registration.
        teachersListener = teachersQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A fresh list is built per snapshot in signUpDate order, earliest first; children
                // that map to null are skipped rather than shown as empty rows.
                ArrayList<Teacher> teachersList = new ArrayList<>();
                for (DataSnapshot teacherSnapshot : snapshot.getChildren()) {
                    Teacher teacher = teacherSnapshot.getValue(Teacher.class);
                    if (teacher != null) {
                        teachersList.add(teacher);
                    }
                }
                // A new adapter puts the list back at the top, which is why the saved position is
                // restored right after it.
                recyclerView.setAdapter(new TeachersListAdapter(teachersList, TeacherListActivity.this));
                if (listState != null) {
                    recyclerView.getLayoutManager().onRestoreInstanceState(listState);
                }
                progressBar.setVisibility(View.GONE);
                // An empty branch, or one with no mappable child, hides the spinner and shows the
                // no-data text.
                txtNoData.setVisibility(teachersList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Must run before the change that fires onDataChange for the position to survive; after
     * onDestroy it does nothing.
     */
    public static void saveState() {
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the listener outlives the screen and keeps rebuilding a destroyed list; the
        // tests check that the live listener count returns to its earlier value.
        teachersQuery.removeEventListener(teachersListener);
        recyclerView = null;
        listState = null;
    }
}
