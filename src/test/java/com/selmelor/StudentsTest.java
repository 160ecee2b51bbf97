/*
 * Tests for the student screens: registering, editing, listing and searching students, the profile
 * and its menu, deleting, blocking, sending SMS and uploading images. Each test seeds database
 * JSON with `data`, starts an activity, acts on its views, then checks the UI and the values
 * stored at database paths. `STUDENTS` is the shared seed data. `catchSms` installs a JVM-wide
 * `https` handler once and fills the static `SMS` lists that the SMS tests read. Tests that set
 * `AnalyticsApplication.isAdminAccess` change a static flag that the screens read.
 */
package com.selmelor;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class StudentsTest extends AppTest {

    /**
     * Four students. KPS1 has every field filled. KPS2 and KPS3 share class 05L with KPS1, with
     * school roll numbers 101, 102 and 103, so ordering by roll number lists KPS2, KPS3, KPS1.
     * KPS4 alone is in 06L, with roll number 100.
     */
    static final String STUDENTS = "'Students_Info': {"
            + "'KPS1': {'studentId': 'KPS1', 'name': 'Asha', 'fatherName': 'Ravi', 'phone': '9876543210', 'classNo': '05',"
            + " 'classSection': 'Lotus', 'combineClass': '05L', 'classRollNo': '3', 'schoolRollNo': '103', 'busStopId': 'S1',"
            + " 'accountActive': true, 'messagingActive': true},"
            + "'KPS2': {'studentId': 'KPS2', 'name': 'Rina', 'phone': '9811111111', 'combineClass': '05L', 'schoolRollNo': '101'},"
            + "'KPS3': {'studentId': 'KPS3', 'name': 'Ritu', 'phone': '9822222222', 'combineClass': '05L', 'schoolRollNo': '102'},"
            + "'KPS4': {'studentId': 'KPS4', 'name': 'Ravi', 'phone': '9876500000', 'combineClass': '06L', 'schoolRollNo': '100'}}";

    /**
     * Its root is handed to the app as `firebase.storage.dir` in the tests that upload or delete
     * images, so stored files land in a fresh folder for each test.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Registration must refuse an empty form, then a form with no class chosen, and only on the
     * third save show a confirmation that writes one record under a generated key.
     */
    @Test
    public void registersAStudentWithAKpsId() {
        RegisterStudentActivity reg = start(RegisterStudentActivity.class);
        // With every field empty, the name field must carry the blank-field error.
        reg.saveStudent(null);
        assertEquals("Field can't be Blank", ((EditText) reg.findViewById(R.id.editName)).getError().toString());
        type(reg, R.id.editName, "Asha");
        type(reg, R.id.editFName, "Ravi");
        type(reg, R.id.editPhone, "9876543210");
        type(reg, R.id.editClassRollNo, "3");
        type(reg, R.id.editSchoolRollNo, "103");
        // The text fields are filled but the spinners still sit on their defaults, so the save
        // must stop at a toast before any confirmation dialog opens.
        reg.saveStudent(null);
        assertEquals("Select Class and Section", toast());
        assertNull(alert());
        ((Spinner) reg.findViewById(R.id.spinnerClass)).setSelection(7);
        ((Spinner) reg.findViewById(R.id.spinnerSection)).setSelection(1);
        // The spinner positions chosen just above are expected to give `combineClass` 05L in the
        // saved record.
        reg.saveStudent(null);
        confirm();
        // The registration writes exactly one record. Its generated key starts with KPS and equals
        // its `studentId`, and both flags default to true.
        Map<String, Object> all = (Map<String, Object>) value("KPS_School_APP/Students_Info");
        assertEquals(1, all.size());
        String id = all.keySet().iterator().next();
        assertTrue(id.startsWith("KPS"));
        Map<String, Object> s = (Map<String, Object>) all.get(id);
        assertEquals("05L", s.get("combineClass"));
        assertEquals(id, s.get("studentId"));
        assertEquals(true, s.get("messagingActive"));
        assertEquals(true, s.get("accountActive"));
        // After a confirmed save the registration screen must close itself.
        assertTrue(reg.isFinishing());
    }

    @Test
    public void editFormIsPrefilledAndSavesBack() throws Exception {
        // The edit screen loads KPS1 from the `studentId` extra and fills its fields and the
        // section spinner from the stored record.
        data("{'default': {'KPS_School_APP': {" + STUDENTS + "}}}");
        EditStudentInfoActivity edit = start(EditStudentInfoActivity.class, "studentId", "KPS1");
        assertEquals("Asha", text(edit, R.id.editName));
        assertEquals("103", text(edit, R.id.editSchoolRollNo));
        assertEquals("Lotus", ((Spinner) edit.findViewById(R.id.spinnerSection)).getSelectedItem());
        type(edit, R.id.editName, "Asha K");
        edit.saveStudent(null);
        confirm();
        assertEquals("Asha K", value("KPS_School_APP/Students_Info/KPS1/name"));
        // The save must keep fields the form does not show, such as `busStopId`, and must not add
        // records: four students remain. `size()` is an int widened to long for the comparison.
        assertEquals("S1", value("KPS_School_APP/Students_Info/KPS1/busStopId"));
        assertEquals(4L, ((Map<?, ?>) value("KPS_School_APP/Students_Info")).size());
    }

    /**
     * Opened for one class, the list hides the class pickers, orders rows by school roll number,
     * and passes the student id or the class to the screens it opens.
     */
    @Test
    public void teacherSeesTheClassByRollNoAndOpensProfileAndRegistration() throws Exception {
        data("{'default': {'KPS_School_APP': {" + STUDENTS + "}}}");
        ShowStudentsActivity list = start(ShowStudentsActivity.class, "class", "05L");
        assertEquals(View.GONE, list.findViewById(R.id.layoutClassSelection).getVisibility());
        RecyclerView rv = list.findViewById(R.id.students_recycler_view);
        // This is KPS2, KPS3, KPS1 by roll numbers 101, 102, 103. KPS4 is left out because it is
        // in 06L.
        assertEquals(List.of("Rina", "Ritu", "Asha"), names(rv));
        // Child 2 is the KPS1 row, so the profile intent must carry KPS1.
        rv.getChildAt(2).performClick();
        Intent profile = nextStarted(list);
        assertEquals(StudentProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("KPS1", profile.getStringExtra("studentId"));
        click(list, R.id.fab);
        Intent reg = nextStarted(list);
        assertEquals(RegisterStudentActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals("05L", reg.getStringExtra("class"));
    }

    /**
     * Without a class extra, an admin sees the pickers and the search spans every student. In
     * result mode, rows open the result screen instead of the profile.
     */
    @Test
    public void adminPicksAClassSearchesAndResultRowsOpenTheResult() throws Exception {
        data("{'default': {'KPS_School_APP': {" + STUDENTS + "}}}");
        AnalyticsApplication.isAdminAccess = true;
        ShowStudentsActivity list = start(ShowStudentsActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutClassSelection).getVisibility());
        // Class position 8 with section 1 must select 06L, so only KPS4 is listed.
        pick(list.findViewById(R.id.spinnerSelectClass), 8);
        pick(list.findViewById(R.id.spinnerSelectSection), 1);
        RecyclerView rv = list.findViewById(R.id.students_recycler_view);
        assertEquals(List.of("Ravi"), names(rv));
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // A phone prefix matches KPS4 and KPS1 even though KPS1 is outside the chosen class. The
        // order follows roll numbers 100 then 103.
        search.setQuery("98765", false);
        idle();
        assertEquals(List.of("Ravi", "Asha"), names(rv));
        // A student id matches its single record.
        search.setQuery("KPS3", false);
        idle();
        assertEquals(List.of("Ritu"), names(rv));
        search.setQuery("Ri", false);
        idle();
        assertEquals(List.of("Rina", "Ritu"), names(rv));

        // The `useIn`, `resultKey` and `class` extras switch row clicks to the result screen. The
        // clicked row's id, roll number and class are forwarded under the extra names shown.
        ShowStudentsActivity result = start(ShowStudentsActivity.class, "useIn", "result", "resultKey", "R1", "class", "05L");
        assertEquals(View.GONE, result.findViewById(R.id.layoutClassSelection).getVisibility());
        rv = result.findViewById(R.id.students_recycler_view);
        // Only called for its layout, so that child views exist before `getChildAt(0)`, which is
        // the KPS2 row with roll number 101.
        names(rv);
        rv.getChildAt(0).performClick();
        Intent view = nextStarted(result);
        assertEquals(ViewResultActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("KPS2", view.getStringExtra("studentId"));
        assertEquals("R1", view.getStringExtra("resultKey"));
        assertEquals("101", view.getStringExtra("schoolRollno"));
        assertEquals("05L", view.getStringExtra("class"));
    }

    @Test
    public void profileShowsTheStudentAndEditsNameAndBusStop() throws Exception {
        // Bus stops are seeded so the profile can turn KPS1's `busStopId` S1 into a stop name.
        data("{'default': {'KPS_School_APP': {" + STUDENTS + ", 'Bus_Schedule': {'Bus_Stops': {"
                + "'S1': {'stopId': 'S1', 'stopName': 'Main Gate'}, 'S2': {'stopId': 'S2', 'stopName': 'Park Road'}}}}}}");
        StudentProfileActivity p = start(StudentProfileActivity.class, "studentId", "KPS1");
        assertEquals("Asha", text(p, R.id.txtName));
        // The class line joins `classNo` and `classSection` with a space.
        assertEquals("05 Lotus", text(p, R.id.txtClass));
        assertEquals("Main Gate", text(p, R.id.txtBusStop));
        // A click on the id must show a fragment tagged StudentId, and a long click must copy the
        // id to the clipboard.
        click(p, R.id.txtStudentId);
        assertNotNull(p.getSupportFragmentManager().findFragmentByTag("StudentId"));
        p.findViewById(R.id.txtStudentId).performLongClick();
        ClipboardManager clip = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("KPS1", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Clicking the name opens an edit dialog whose field is reachable as `editInfo`.
        // Confirming must update both the database and the shown name.
        click(p, R.id.editName);
        p.editInfo.setText("Asha K");
        confirm();
        assertEquals("Asha K", value("KPS_School_APP/Students_Info/KPS1/name"));
        assertEquals("Asha K", text(p, R.id.txtName));

        // The bus stop dialog starts with the current stop's name. Typing a prefix should narrow
        // its suggestions to the single matching stop.
        p.editBusStop(null);
        AutoCompleteTextView stop = find(alert().getWindow().getDecorView(), AutoCompleteTextView.class);
        assertEquals("Main Gate", stop.getText().toString());
        stop.setText("Park");
        // Advances the main looper clock by 500 ms so posted filtering work runs before the
        // adapter is counted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // A throwaway `ListView` over the dropdown adapter gives a count, and a parent view to
        // pass when simulating a tap on suggestion 0.
        ListView picks = new ListView(p);
        picks.setAdapter(stop.getAdapter());
        assertEquals(1, picks.getCount());
        stop.getOnItemClickListener().onItemClick(picks, null, 0, 0);
        confirm();
        assertEquals("S2", value("KPS_School_APP/Students_Info/KPS1/busStopId"));
        assertEquals("Park Road", text(p, R.id.txtBusStop));
    }

    /**
     * Each menu item must start its screen with the extras shown. The messaging item instead opens
     * a dialog whose switch writes `messagingActive`.
     */
    @Test
    public void profileMenuOpensItsScreensAndSwitchesMessaging() throws Exception {
        data("{'default': {'KPS_School_APP': {" + STUDENTS + "}}}");
        StudentProfileActivity p = start(StudentProfileActivity.class, "studentId", "KPS1");
        shadowOf(p).clickMenuItem(R.id.action_view_attendance);
        Intent i = nextStarted(p);
        assertEquals(ViewAttendanceActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("KPS1", i.getStringExtra("studentId"));
        shadowOf(p).clickMenuItem(R.id.action_edit_profile);
        i = nextStarted(p);
        assertEquals(EditStudentInfoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("KPS1", i.getStringExtra("studentId"));
        shadowOf(p).clickMenuItem(R.id.action_private_message);
        i = nextStarted(p);
        assertEquals(PrivateMessageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("T", i.getStringExtra("user"));
        shadowOf(p).clickMenuItem(R.id.action_send_custom_sms);
        i = nextStarted(p);
        assertEquals(SendSmsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("single", i.getStringExtra("sendTo"));
        assertEquals("9876543210", i.getStringExtra("phone"));
        assertEquals("Asha", i.getStringExtra("name"));

        // The switch starts on because KPS1 has `messagingActive` true. One click must store
        // false.
        shadowOf(p).clickMenuItem(R.id.action_messaging);
        idle();
        Switch s = find(alert().getWindow().getDecorView(), Switch.class);
        assertTrue(s.isChecked());
        s.performClick();
        idle();
        assertEquals(false, value("KPS_School_APP/Students_Info/KPS1/messagingActive"));
    }

    /**
     * Deleting must remove the student record, its private messages, its attendance in the
     * separate attendance database and its photo file. Other students must stay.
     */
    @Test
    public void adminDeletesTheStudentWithAttendanceMessagesAndPhoto() throws Exception {
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        // The photo sits where the storage root maps `Student_Images/KPS1`, and the record's
        // `imageUrl` is pointed at that file.
        File photo = new File(storage.getRoot(), "Student_Images/KPS1");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1});
        data("{'default': {'KPS_School_APP': {" + STUDENTS + ", 'Session_Data': {'Private_Messages': {'KPS1': {'m1': {'message': 'hi'}}}}}},"
                + " 'selmelor-attendance': {'KPS_School_APP': {'Session_Data': {'Attendance': {'KPS1': {'lastAttendance': 'P'}}}}}}");
        db("KPS_School_APP/Students_Info/KPS1/imageUrl").setValue(Uri.fromFile(photo).toString());
        AnalyticsApplication.isAdminAccess = true;
        StudentProfileActivity p = start(StudentProfileActivity.class, "studentId", "KPS1");
        shadowOf(p).clickMenuItem(R.id.action_delete);
        confirm();
        assertNull(value("KPS_School_APP/Students_Info/KPS1"));
        assertNull(value("KPS_School_APP/Session_Data/Private_Messages/KPS1"));
        assertNull(value(AnalyticsApplication.ATTENDANCE_DATABASE.getReference("KPS_School_APP/Session_Data/Attendance/KPS1")));
        assertFalse(photo.exists());
        assertNotNull(value("KPS_School_APP/Students_Info/KPS2"));
        assertTrue(p.isFinishing());
    }

    /**
     * A record with `accountActive` false shows a blocking alert. Confirming it closes the profile
     * for a non-admin, but an admin stays on the screen.
     */
    @Test
    public void blockedAccountSendsTeachersBackButLetsAdminsStay() throws Exception {
        data("{'default': {'KPS_School_APP': {'Students_Info': {'KPS9': {'studentId': 'KPS9', 'accountActive': false}}}}}");
        StudentProfileActivity p = start(StudentProfileActivity.class, "studentId", "KPS9");
        assertEquals("Services for this student are blocked", alertMessage());
        confirm();
        assertTrue(p.isFinishing());
        AnalyticsApplication.isAdminAccess = true;
        p = start(StudentProfileActivity.class, "studentId", "KPS9");
        confirm();
        assertFalse(p.isFinishing());
    }

    /**
     * Three attempts: SMS status off gives a toast; a number the app rejects gives a toast and no
     * post; a valid number gives exactly one post, made off the main thread.
     */
    @Test
    public void registrationSmsGoesToTextlocalOnlyWhenAllowedAndTheNumberIsValid() throws Exception {
        catchSms();
        // `catchSms` runs before the seed, so the lists start empty and the registration message
        // is captured instead of sent.
        data("{'default': {'KPS_School_APP': {" + STUDENTS + ", 'App_Settings': {'SMS_ALERT_STATUS': 'off',"
                + " 'SMS_API_KEY': 'key1', 'SMS_SENDER_ID': 'KPSSMS'}}}}");
        StudentProfileActivity p = start(StudentProfileActivity.class, "studentId", "KPS1");
        shadowOf(p).clickMenuItem(R.id.action_send_registration_sms);
        confirm();
        assertEquals("SMS Sending is turned off by admin", toast());
        // These writes happen while the profile is open. The `idle` lets its listeners pick up the
        // new status and phone before the menu is clicked again.
        db("KPS_School_APP/App_Settings/SMS_ALERT_STATUS").setValue("limited");
        db("KPS_School_APP/Students_Info/KPS1/phone").setValue("9999999999");
        idle();
        shadowOf(p).clickMenuItem(R.id.action_send_registration_sms);
        confirm();
        assertEquals("Invalid Phone No.", toast());
        assertTrue(SMS.isEmpty());
        db("KPS_School_APP/Students_Info/KPS1/phone").setValue("9876543210");
        idle();
        shadowOf(p).clickMenuItem(R.id.action_send_registration_sms);
        confirm();
        assertEquals(1, SMS.size());
        assertTrue(SMS_ON_MAIN.isEmpty());
        String sent = URLDecoder.decode(SMS.get(0), "UTF-8");
        // The decoded form body must carry the API key, the number prefixed with 91, the message
        // with the student's name and id, and the sender id last.
        assertTrue(sent, sent.startsWith("apikey=key1&numbers=919876543210&message=Dear Parent, Now monitor your child Asha "));
        assertTrue(sent, sent.contains("Use Student ID KPS1 ") && sent.endsWith("&sender=KPSSMS"));
        // The gateway's reply body is shown as a toast.
        assertEquals("{\"status\":\"success\"}", toast());
    }

    @Test
    public void sendSmsSendsTheTypedMessage() throws Exception {
        catchSms();
        data("{'default': {'KPS_School_APP': {'App_Settings': {'SMS_ALERT_STATUS': 'all', 'SMS_API_KEY': 'key1', 'SMS_SENDER_ID': 'KPSSMS'}}}}");
        SendSmsActivity s = start(SendSmsActivity.class, "sendTo", "single", "phone", "9876543210", "name", "Asha");
        assertEquals("To: Asha (9876543210)", text(s, R.id.txtTo));
        // An empty message posts nothing.
        s.sendSms(null);
        assertTrue(SMS.isEmpty());
        type(s, R.id.editMessage, "School closed & safe");
        s.sendSms(null);
        // The body is form-encoded: spaces become + and & becomes %26, so the text cannot break
        // the parameter list.
        assertEquals("apikey=key1&numbers=919876543210&message=School+closed+%26+safe&sender=KPSSMS", SMS.get(0));
        SendSmsActivity bad = start(SendSmsActivity.class, "sendTo", "single", "phone", "12345", "name", "X");
        type(bad, R.id.editMessage, "Hi");
        bad.sendSms(null);
        assertEquals("Invalid Phone No.", toast());
        // The five-digit number is refused before any post, so the count stays at the single
        // earlier post.
        assertEquals(1, SMS.size());
    }

    /**
     * The screen opens a content chooser as soon as it starts. The picked file is stored according
     * to `useIn`: the student's `imageUrl`, a new gallery entry, or nothing when the pick is
     * cancelled.
     */
    @Test
    public void addImageUploadsAndWritesTheUrlWhereUseInSays() throws Exception {
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        File picked = storage.newFile("picked.png");
        Files.write(picked.toPath(), new byte[]{7, 7});
        data("{'default': {'KPS_School_APP': {" + STUDENTS + "}}}");
        StudentAddImageActivity a = start(StudentAddImageActivity.class, "studentId", "KPS1");
        Intent chooser = nextStarted(a);
        // The started intent is a chooser wrapping a `GET_CONTENT` request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        String url = (String) value("KPS_School_APP/Students_Info/KPS1/imageUrl");
        // The upload goes to `Student_Images/KPS1` under the storage root. The stored URL is that
        // file's URI.
        assertEquals(Uri.fromFile(new File(storage.getRoot(), "Student_Images/KPS1")).toString(), url);
        assertTrue(a.isFinishing());

        StudentAddImageActivity g = start(StudentAddImageActivity.class, "useIn", "Gallery_Images");
        shadowOf(g).receiveResult(nextStarted(g), android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // A gallery upload pushes one entry under a generated key. The entry repeats the key, and
        // its image path ends with that key.
        Map<String, Object> gallery = (Map<String, Object>) value("KPS_School_APP/School_Gallery/Gallery_Images");
        String key = gallery.keySet().iterator().next();
        Map<String, Object> entry = (Map<String, Object>) gallery.get(key);
        assertEquals(key, entry.get("key"));
        assertTrue(((String) entry.get("image")).endsWith("Gallery_Images/" + key));

        StudentAddImageActivity none = start(StudentAddImageActivity.class, "useIn", "school_profile_image");
        shadowOf(none).receiveResult(nextStarted(none), android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("No Image Selected", toast());
        // A cancelled pick writes nothing under `School_Profile`.
        assertNull(value("KPS_School_APP/School_Profile"));
    }

    /**
     * After a recreate, the QR fragment must come back with its image set. Opening a second
     * profile for KPS2 must not make the first screen edit KPS2.
     */
    @Test
    public void theQrDialogComesBackAfterARecreateAndTwoProfilesKeepTheirOwnStudent() throws Exception {
        data("{'default': {'KPS_School_APP': {" + STUDENTS + "}}}");
        StudentProfileActivity p = start(StudentProfileActivity.class, "studentId", "KPS1");
        click(p, R.id.txtStudentId);
        screens.get(p).recreate();
        idle();
        // The recreated activity is a new instance, so it is fetched again before its fragment
        // manager is read.
        p = (StudentProfileActivity) screens.get(p).get();
        QrDialog qr = (QrDialog) p.getSupportFragmentManager().findFragmentByTag("StudentId");
        assertNotNull(((ImageView) qr.getDialog().findViewById(R.id.imageViewQr)).getDrawable());
        start(StudentProfileActivity.class, "studentId", "KPS2");
        click(p, R.id.editName);
        p.editInfo.setText("Asha K");
        confirm();
        assertEquals("Asha K", value("KPS_School_APP/Students_Info/KPS1/name"));
        assertEquals("Rina", value("KPS_School_APP/Students_Info/KPS2/name"));
    }

    /**
     * Each screen must detach every database listener it added, including through class changes,
     * searches, remote edits and repeated dialogs. `listeners()` must return to its starting count
     * after close.
     */
    @Test
    public void listAndProfileGiveBackTheirListenersAndASearchStaysAsTyped() throws Exception {
        data("{'default': {'KPS_School_APP': {" + STUDENTS + ", 'Bus_Schedule': {'Bus_Stops': {'S1': {'stopId': 'S1', 'stopName': 'Main Gate'}}}}}}");
        AnalyticsApplication.isAdminAccess = true;
        int base = listeners();
        ShowStudentsActivity list = start(ShowStudentsActivity.class);
        pick(list.findViewById(R.id.spinnerSelectClass), 8);
        pick(list.findViewById(R.id.spinnerSelectSection), 1);
        pick(list.findViewById(R.id.spinnerSelectClass), 7);
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The search is typed while class 05L is chosen, after switching classes in between.
        search.setQuery("R", false);
        search.setQuery("Ri", false);
        idle();
        // A remote rename of KPS1 while "Ri" is in the box must not bring KPS1 into the filtered
        // list.
        db("KPS_School_APP/Students_Info/KPS1/name").setValue("Asha K");
        idle();
        RecyclerView rv = list.findViewById(R.id.students_recycler_view);
        assertEquals(List.of("Rina", "Ritu"), names(rv));
        comeBack(list);
        comeBack(list);
        // After the screen comes back, it lists the whole 05L class with the remote rename
        // applied.
        assertEquals(List.of("Rina", "Ritu", "Asha K"), names(rv));
        close(list);
        assertEquals(base, listeners());
        // With no class chosen, a search keeps following its students after the screen comes back.
        list = start(ShowStudentsActivity.class);
        menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("Ri", false);
        // KPS3 is renamed after the screen returns, and the rename must show in the still-filtered
        // list.
        comeBack(list);
        db("KPS_School_APP/Students_Info/KPS3/name").setValue("Rita");
        idle();
        assertEquals(List.of("Rina", "Rita"), names(list.findViewById(R.id.students_recycler_view)));
        close(list);
        assertEquals(base, listeners());

        StudentProfileActivity p = start(StudentProfileActivity.class, "studentId", "KPS1");
        // Two rounds each of editing the name and opening the messaging dialog, to check that
        // listeners from repeated dialogs are also removed.
        for (String name : new String[]{"Asha K", "Asha L"}) {
            click(p, R.id.editName);
            p.editInfo.setText(name);
            confirm();
            shadowOf(p).clickMenuItem(R.id.action_messaging);
            idle();
        }
        close(p);
        assertEquals(base, listeners());
    }

    /**
     * Lays out the whole tree and idles after selecting, so the selection's effects on the list
     * have run before the caller reads it.
     */
    static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        layout(spinner.getRootView());
        idle();
    }

    /**
     * Lays out the list so the `RecyclerView` creates its rows, then reads `txtName` from each
     * attached child in display order. Rows that are not laid out are not included.
     */
    static List<String> names(RecyclerView rv) {
        layout(rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    /** Textlocal posts caught in the JVM's URL layer (no request leaves the machine); other https hosts go on as before. */
    static final List<String> SMS = Collections.synchronizedList(new ArrayList<>());
    /** The posts of SMS that were made on the main thread. */
    static final List<String> SMS_ON_MAIN = Collections.synchronizedList(new ArrayList<>());
    /**
     * Created before the factory is installed, so it keeps the JVM's default `https` handler.
     * `URL.setURLStreamHandlerFactory` can be set only once per JVM, so a non-null value means it
     * is already installed.
     */
    static URL https;

    /**
     * The lists are cleared on every call, but the handler is installed only on the first.
     */
    static synchronized void catchSms() throws Exception {
        SMS.clear();
        SMS_ON_MAIN.clear();
        if (https != null) return;
        https = new URL("https://localhost/");
        // Returning null for other protocols leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws java.io.IOException {
                // A URL built with `https` as context reuses that default handler, so other hosts
                // get real connections and do not recurse into this factory.
                if (!u.getHost().equals("api.textlocal.in")) return new URL(https, u.toString()).openConnection();
                // The fake connection collects the request body in memory. Reading the response
                // records that body, also in `SMS_ON_MAIN` when on the main looper thread, and
                // returns a fixed success JSON.
                return new HttpURLConnection(u) {
                    final ByteArrayOutputStream body = new ByteArrayOutputStream();

                    public OutputStream getOutputStream() {
                        return body;
                    }

                    public InputStream getInputStream() {
                        SMS.add(body.toString());
                        if (Looper.getMainLooper().isCurrentThread()) SMS_ON_MAIN.add(body.toString());
                        return new ByteArrayInputStream("{\"status\":\"success\"}".getBytes());
                    }

                    public void connect() {
                    }

                    public void disconnect() {
                    }

                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
    }
}
