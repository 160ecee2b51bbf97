/*
 * Shows the admin screen titles in a plain list and, on a tap, starts the screen at the same index
 * of SCREENS.
 */
package com.selmelor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The admin-only screens, each opening its screen.
 */
public class AdminPanelActivity extends AppCompatActivity {

    /**
     * TITLES and SCREENS are parallel arrays and must keep the same length and order. For example,
     * position 3, "Notifications", opens NotificationsActivity. DrawerMainActivity's menu relies
     * on the same pairing.
     */
    static final String[] TITLES = {"Fee Management", "Teachers", "Slider Images", "Notifications", "Send Notification"};
    static final Class<?>[] SCREENS = {FeeManagementActivity.class, TeacherListActivity.class,
            SliderImagesActivity.class, NotificationsActivity.class, SendNotificationActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_panel);
        setTitle("Admin Control");
        ListView listView = findViewById(R.id.listAdminScreens);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, TITLES));
        listView.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, SCREENS[position])));
    }
}
