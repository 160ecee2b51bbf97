/*
 * Checks the school profile screen against a seeded profile with two key people, k1 with an image
 * and k2 without one. Admins edit the About text by long-click, edit, add and delete key people,
 * and every change is read back from the database and from the shown rows. A user without admin
 * access gets no dialog and no popup on long-click. A last test checks that closing the screen
 * leaves as many database listeners as before.
 */
package com.selmelor;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SchoolProfileTest extends AppTest {

    static final String PROFILE = "{'default': {'KPS_School_APP': {'School_Profile': {'School_Name': 'Green School',"
            + " 'About_Us': 'Since 1990', 'Phone_1': '0111', 'Email': 'office@school.test', 'Key_People': {"
            + "'k1': {'key': 'k1', 'postTitle': 'Principal', 'name': 'Meera', 'phone': '9000000001', 'image': 'file:///p.png'},"
            + "'k2': {'key': 'k2', 'postTitle': 'Clerk', 'name': 'Anil', 'phone': '9000000002'}}}}}}";

    /**
     * The admin flag is static on AnalyticsApplication, so it is cleared after each test to keep
     * it from leaking into the next one.
     */
    @After
    public void resetFlags() {
        AnalyticsApplication.isAdminAccess = false;
    }

    /**
     * Long-clicks a key-people row and clicks the menu item at the given position in the latest
     * popup window.
     */
    static void menuItem(RecyclerView rv, int row, int item) {
        layout(rv);
        rv.getChildAt(row).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        items.performItemClick(null, item, item);
        idle();
    }

    @Test
    public void adminEditsTheProfileAndItsKeyPeople() throws Exception {
        data(PROFILE);
        AnalyticsApplication.isAdminAccess = true;
        SchoolProfileActivity p = start(SchoolProfileActivity.class);
        assertEquals("Green School", text(p, R.id.txtSchoolName));
        assertEquals("office@school.test", text(p, R.id.txtEMail));
        RecyclerView rv = p.findViewById(R.id.myRecycleView);
        layout(rv);
        assertEquals(2, rv.getChildCount());
        assertEquals("Meera", ((TextView) rv.getChildAt(0).findViewById(R.id.txtPostName)).getText().toString());

        // A long-click on the About text opens an edit dialog; the new text is saved to About_Us
        // and shown at once.
        p.findViewById(R.id.txtAboutSchool).performLongClick();
        confirm("Since 1991");
        assertEquals("Since 1991", value("KPS_School_APP/School_Profile/About_Us"));
        assertEquals("Since 1991", text(p, R.id.txtAboutSchool));
        p.findViewById(R.id.imgSchoolImage).performLongClick();
        // A long-click on the school image starts a screen with useIn set to school_profile_image.
        assertEquals("school_profile_image", nextStarted(p).getStringExtra("useIn"));

        menuItem(rv, 0, 0);
        Intent edit = nextStarted(p);
        assertEquals(AddKeyPeopleActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent is built into a screen, so its fields come filled from k1.
        AddKeyPeopleActivity add = org.robolectric.Robolectric.buildActivity(AddKeyPeopleActivity.class, edit).setup().get();
        assertEquals("Principal", text(add, R.id.editTitle));
        type(add, R.id.editName, "Meera S");
        add.sendData(null);
        confirm();
        Map<String, Object> k1 = (Map<String, Object>) value("KPS_School_APP/School_Profile/Key_People/k1");
        assertEquals("Meera S", k1.get("name"));
        // Only the name changed; the stored image of k1 is kept by the edit.
        assertEquals("file:///p.png", k1.get("image"));
        assertEquals("Meera S", ((TextView) rv.getChildAt(0).findViewById(R.id.txtPostName)).getText().toString());

        // Item 1 on row 1 deletes k2 after confirmation, and the list drops to one row.
        menuItem(rv, 1, 1);
        confirm();
        assertNull(value("KPS_School_APP/School_Profile/Key_People/k2"));
        layout(rv);
        assertEquals(1, rv.getChildCount());

        shadowOf(p).clickMenuItem(R.id.action_add_key_people);
        assertEquals(AddKeyPeopleActivity.class.getName(), nextStarted(p).getComponent().getClassName());
        add = start(AddKeyPeopleActivity.class);
        type(add, R.id.editTitle, "Coach");
        type(add, R.id.editName, "Dev");
        add.sendData(null);
        // An empty phone blocks saving with an error on the phone field.
        assertEquals("Field can't be Blank", ((EditText) add.findViewById(R.id.editPhone)).getError().toString());
        type(add, R.id.editPhone, "9000000003");
        add.sendData(null);
        confirm();
        Map<String, Object> people = (Map<String, Object>) value("KPS_School_APP/School_Profile/Key_People");
        assertEquals(2, people.size());
        // With k1 removed from the map only the new entry is left, and its stored key equals its
        // map key.
        people.remove("k1");
        Map.Entry<String, Object> added = people.entrySet().iterator().next();
        assertEquals(added.getKey(), ((Map<?, ?>) added.getValue()).get("key"));
        assertEquals("Coach", ((Map<?, ?>) added.getValue()).get("postTitle"));
        assertTrue(add.isFinishing());
    }

    @Test
    public void othersSeeTheProfileWithoutEditing() throws Exception {
        data(PROFILE);
        SchoolProfileActivity p = start(SchoolProfileActivity.class, "class", "05L");
        p.findViewById(R.id.txtSchoolName).performLongClick();
        // Without admin access a long-click opens no dialog and no popup menu.
        assertNull(alert());
        RecyclerView rv = p.findViewById(R.id.myRecycleView);
        layout(rv);
        rv.getChildAt(0).performLongClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void profileGivesBackItsListenersWhenClosed() throws Exception {
        data(PROFILE);
        int before = listeners();
        close(start(SchoolProfileActivity.class));
        assertEquals(before, listeners());
    }
}
