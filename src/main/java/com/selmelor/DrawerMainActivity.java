/*
 * Reuses DrawerTeacherActivity's screen and adds admin behaviour around it. It sets the access
 * flags around the parent's onCreate, stores the signed-in user with Paper as a school admin,
 * replaces the teacher load and adds one menu item per admin screen.
 */
package com.selmelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import io.paperdb.Paper;

/**
 * The admin's home: the teacher's dashboard without the teacher-only access check, with the
 * admin screens in its menu.
 */
public class DrawerMainActivity extends DrawerTeacherActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so any read of the flag during the parent's setup already
        // sees true.
        AnalyticsApplication.isAdminAccess = true;
        super.onCreate(savedInstanceState);
        // Cleared after super.onCreate, overriding any value the parent set.
        AnalyticsApplication.isTeacherAccess = false;
        // Paper keeps these values on disk, so they persist beyond this screen.
        Paper.book().write("current_user", "admin");
        Paper.book().write("current_user_type", "school");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setSubtitle("Dashboard Admin");
    }

    @Override
    protected void initTeacher() {
        // Replaces the parent's teacher setup; only the progress dialog is closed.
        progressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        for (int i = 0; i < AdminPanelActivity.TITLES.length; i++) {
            // Ids start at 1. For example, "Teachers", at index 1, gets id 2.
            menu.add(Menu.NONE, i + 1, Menu.NONE, AdminPanelActivity.TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id >= 1 && id <= AdminPanelActivity.SCREENS.length) {
            // Subtracting 1 maps the id back to the same index in SCREENS; other ids go to the
            // parent's handling.
            startActivity(new Intent(this, AdminPanelActivity.SCREENS[id - 1]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
