/*
 * Shows the signed-in parent's linked students and keeps that list live. onCreate marks the user
 * as a parent in Paper storage and subscribes to the app's messaging topic. It then attaches two
 * database listeners keyed by the Firebase Auth uid: one keeps the shared Common.currentParent and
 * the action bar subtitle in step with Parents_Info, and the other rebuilds the student list from
 * Session_Data/Parent_Students on each change. The options menu holds a single Settings entry.
 */
package com.selmelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selmelor.Adapters.StudentAdapter;
import com.selmelor.Common.Common;
import com.selmelor.Model.ParentStudent;
import com.selmelor.Model.ParentUser;

import io.paperdb.Paper;

import java.util.ArrayList;

/**
 * The parent's home: the students linked to this parent. A tap opens ParentStudentActivity, a
 * long press unlinks the student.
 */
public class DrawerParentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_parent);
        setTitle("My Children");
        Paper.init(this);
        // Both keys get the same value, and they are written before any database read, so the role
        // is stored even if the reads never return.
        Paper.book().write("current_user", "parent");
        Paper.book().write("current_user_type", "parent");
        FirebaseMessaging.getInstance().subscribeToTopic(AnalyticsApplication.defaultFCMTopic);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference schoolRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
        // addValueEventListener fires once with the current data and again on every change, so the
        // subtitle follows later edits of the name.
        schoolRef.child("Parents_Info").child(uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                ParentUser parentUser = snapshot.getValue(ParentUser.class);
                // A missing node maps to null, and the earlier currentParent and subtitle are then
                // left as they were.
                if (parentUser != null) {
                    Common.currentParent = parentUser;
                    getSupportActionBar().setSubtitle(parentUser.getName());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recyclerStudents);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        TextView txtNoData = findViewById(R.id.txtNoData);
        // Each child key here is a student id and its schoolRollNo child is the roll number; a
        // child without that field gives a null roll number.
        schoolRef.child("Session_Data").child("Parent_Students").child(uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                ArrayList<ParentStudent> studentList = new ArrayList<>();
                for (DataSnapshot studentSnapshot : snapshot.getChildren()) {
                    studentList.add(new ParentStudent(studentSnapshot.getKey(),
                            studentSnapshot.child("schoolRollNo").getValue(String.class)));
                }
                // A new adapter is built on every change instead of updating the old one, so the
                // list always mirrors the node in full.
                recyclerView.setAdapter(new StudentAdapter(DrawerParentActivity.this, studentList, "added"));
                // An empty or missing node gives zero children, an empty list and the no-data
                // text.
                txtNoData.setVisibility(studentList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        DrawerTeacherActivity.updateFirebaseToken();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 must match the one given in onCreateOptionsMenu; other ids, such as the home
        // button, go to the superclass.
        if (item.getItemId() == 1) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
