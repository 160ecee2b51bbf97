/*
 * Robolectric tests for the private chat list and the one-to-one chat screen. Each test loads the
 * CHATS tree through data(), sets a role with role() or teacher() and only then starts
 * ChatListActivity or PrivateMessageActivity. It then checks the rows shown, the values written
 * under S1 and the pushes captured by FcmSendServer. Common.currentTeacher and
 * Common.currentParent are statics shared by every test, so signOut puts them back after each one.
 * Sending and notifying finish asynchronously, so tests call idle() repeatedly until FcmSendServer
 * has captured a push.
 */
package com.selmelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FcmSendServer;
import com.selmelor.Common.Common;
import com.selmelor.Model.ParentUser;
import com.selmelor.Model.Teacher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import io.paperdb.Paper;

import static com.selmelor.BusTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {

    /**
     * Database path of Asha's thread. Tests read it with value(S1 + ...) and write it with db(S1 +
     * ...).
     */
    static final String S1 = "KPS_School_APP/Session_Data/Private_Messages/S1/";

    /** Two chats: Asha's (class 05L, two unread from her parent) is newer than Ravi's (06R, one from the school). */
    static final String CHATS = "{'default': {'KPS_School_APP': {"
            + "'Students_Info': {'S1': {'name': 'Asha', 'studentId': 'S1', 'classNo': '05', 'classSection': 'Lotus', 'classRollNo': '3',"
            + " 'combineClass': '05L', 'phone': '9876543210', 'schoolRollNo': 'R1', 'parents': {'P1': true}},"
            + " 'S2': {'name': 'Ravi', 'studentId': 'S2', 'classNo': '06', 'classSection': 'Rose', 'classRollNo': '4',"
            + " 'combineClass': '06R', 'phone': '9123456789', 'messagingActive': false}},"
            + "'FCM_Tokens': {'P1': {'token': 'parent-token'}},"
            + "'Session_Data': {'Private_Messages': {"
            + "'S1': {'combineClass': '05L', 'phone': '9876543210', 'name': 'Asha', 'lastMessage': 'Is there a test?', 'lastMessageOn': '1700000000200',"
            + " 'messages': {" + msg("-A1", "school", 0, "Welcome") + ", " + msg("-A2", "parent", 100, "Hello") + ", "
            + msg("-A3", "parent", 200, "Is there a test?") + "}},"
            + "'S2': {'combineClass': '06R', 'phone': '9123456789', 'name': 'Ravi', 'lastMessage': 'Fee due', 'lastMessageOn': '1700000000100',"
            + " 'messages': {" + msg("-A4", "school", 100, "Fee due") + "}}}}}}}";

    /**
     * The offset is added to a fixed base. For example, msg("-A3", "parent", 200, ...) gives time
     * 1700000000200, which is Asha's lastMessageOn. Every seeded message is unseen and sent by
     * admin, and its key starts with "-A", which lets the send test tell the seeded messages apart
     * from the new one.
     */
    static String msg(String key, String from, int time, String text) {
        return "'" + key + "': {'sendFrom': '" + from + "', 'time': " + (1700000000000L + time) + ", 'message': '" + text
                + "', 'seen': false, 'sendBy': 'admin'}";
    }

    /**
     * The current users are static fields, so a teacher set by one test would otherwise still be
     * there in the next.
     */
    @After
    public void signOut() {
        Common.currentTeacher = null;
        Common.currentParent = new ParentUser();
    }

    /**
     * Writes the two Paper keys and sets the static access flags. "admin" sets only the admin
     * flag, "teacher" sets only the teacher flag, and "parent" clears both.
     */
    static void role(String user, String type) {
        Paper.book().write("current_user", user);
        Paper.book().write("current_user_type", type);
        AnalyticsApplication.isAdminAccess = user.equals("admin");
        AnalyticsApplication.isTeacherAccess = user.equals("teacher");
    }

    /**
     * Teacher role whose Teacher record has only an allotted class, such as "05L", which
     * ChatListActivity is started with in the tests.
     */
    static void teacher(String allottedClass) {
        role("teacher", "school");
        Common.currentTeacher = new Teacher();
        Common.currentTeacher.setAllottedClass(allottedClass);
    }

    /**
     * Idling after setSelection lets the selection handler rebuild the list before the caller
     * asserts on it.
     */
    static void select(ChatListActivity chats, int spinner, int position) {
        ((Spinner) chats.findViewById(spinner)).setSelection(position);
        idle();
    }

    static int count(ChatListActivity chats) {
        return list(chats, R.id.students_recycler_view).getAdapter().getItemCount();
    }

    @Test
    public void adminSeesAllChatsNewestFirstByClassAndBySearchAndOpensOne() throws Exception {
        data(CHATS);
        role("admin", "school");
        ActivityController<ChatListActivity> screen = Robolectric.buildActivity(ChatListActivity.class).setup();
        idle();
        ChatListActivity chats = screen.get();
        RecyclerView rv = list(chats, R.id.students_recycler_view);
        // The badge stored in Paper is 2 here and 1 for the teacher in the next test, the same as
        // the number of chats each of them sees.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, (int) Paper.book().read("messages_badge", 0));
        // Asha is at adapter index 1, yet her row is drawn above index 0. So the newer chat
        // (lastMessageOn ...200 against ...100) is shown first.
        assertEquals("Asha", rowText(rv, 1, R.id.txtName));
        assertEquals("Is there a test?", rowText(rv, 1, R.id.txtLastMessage));
        // The row text is built from classNo, classSection and classRollNo, not from combineClass.
        assertEquals("Class: 05 Lotus Roll No.: 3", rowText(rv, 1, R.id.txtClassNdRollNo));
        assertTrue(row(rv, 1).getTop() < row(rv, 0).getTop());
        // As seen by the school, only Asha's chat gets the unread drawable, because her unseen
        // messages come from the parent. Ravi's only message comes from the school itself.
        assertNotNull(((ImageView) row(rv, 1).findViewById(R.id.imgMsgCount)).getDrawable());
        assertNull(((ImageView) row(rv, 0).findViewById(R.id.imgMsgCount)).getDrawable());
        row(rv, 1).performClick();
        Intent open = nextStarted(chats);
        assertEquals(PrivateMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("S1", open.getStringExtra("studentId"));

        // The class pickers are shown to the admin only; the teacher test below asserts that they
        // are hidden.
        assertTrue(chats.findViewById(R.id.layoutClassSelection).isShown());
        // Spinner positions 8 and 2 are the choices that select class 06R, as the label check
        // confirms.
        select(chats, R.id.spinnerSelectClass, 8);
        select(chats, R.id.spinnerSelectSection, 2);
        assertEquals("Class: 06R", text(chats, R.id.selectedClass));
        rv = list(chats, R.id.students_recycler_view);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Ravi", rowText(rv, 0, R.id.txtName));

        // The options menu is created on a fresh MenuBuilder so that its SearchView can be fetched
        // and driven directly.
        Menu menu = new MenuBuilder(chats);
        chats.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // "As" finds Asha even though 06R is selected, so search runs over every chat, not only
        // the chosen class. "91234" matches Ravi by the start of his phone number.
        search.setQuery("As", false);
        idle();
        assertEquals("Asha", rowText(list(chats, R.id.students_recycler_view), 0, R.id.txtName));
        search.setQuery("91234", false);
        idle();
        assertEquals("Ravi", rowText(list(chats, R.id.students_recycler_view), 0, R.id.txtName));
        search.setQuery("Zed", false);
        idle();
        // When nothing matches, the list is empty and txtNoData is shown. Reset brings both chats
        // back.
        assertEquals(0, count(chats));
        assertTrue(chats.findViewById(R.id.txtNoData).isShown());
        shadowOf(chats).clickMenuItem(R.id.action_reset);
        idle();
        assertEquals(2, count(screen.get()));
    }

    @Test
    public void teachersSeeTheirClassAndParentsTheirPhone() throws Exception {
        data(CHATS);
        teacher("05L");
        // The "class" extra restricts the list to the teacher's 05L, which leaves Asha only.
        ChatListActivity chats = start(ChatListActivity.class, "class", "05L");
        assertEquals(1, count(chats));
        assertEquals("Asha", rowText(list(chats, R.id.students_recycler_view), 0, R.id.txtName));
        assertFalse(chats.findViewById(R.id.layoutClassSelection).isShown());
        assertEquals(1, (int) Paper.book().read("messages_badge", 0));

        // A parent's chats are matched on phone number. 9123456789 is Ravi's, and the unread
        // drawable now shows because his only message was sent by the school.
        role("parent", "parent");
        Common.currentParent.setMobileNo("9123456789");
        ChatListActivity mine = start(ChatListActivity.class);
        RecyclerView rv = list(mine, R.id.students_recycler_view);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Ravi", rowText(rv, 0, R.id.txtName));
        assertNotNull(((ImageView) row(rv, 0).findViewById(R.id.imgMsgCount)).getDrawable());
    }

    @Test
    public void theSchoolWritesToAParentWhoIsNotified() throws Exception {
        data(CHATS);
        teacher("05L");
        String uid = signIn("teacher@school.example");
        PrivateMessageActivity chat = start(PrivateMessageActivity.class, "studentId", "S1");
        // Opening a chat shows the "Chat_Warning" dialog. Confirming it without ticking the box
        // leaves isChatWarning at its default of true.
        DialogFragment warning = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Chat_Warning");
        ((androidx.appcompat.app.AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Paper.book().read("isChatWarning", true));

        RecyclerView rv = list(chat, R.id.recyclerView);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Hello", rowText(rv, 1, R.id.textMessage));
        // Opening the thread as the school marks the parent's messages -A2 and -A3 seen and leaves
        // the school's own -A1 unseen.
        assertEquals(Boolean.FALSE, value(S1 + "messages/-A1/seen"));
        assertEquals(Boolean.TRUE, value(S1 + "messages/-A2/seen"));
        assertEquals(Boolean.TRUE, value(S1 + "messages/-A3/seen"));

        // An empty send only shows a toast; the message count of 4 checked later is the 3 seeded
        // messages plus the one typed.
        chat.findViewById(R.id.imgSend).performClick();
        assertEquals("Type a message first to send", toast());
        type(chat, R.id.editText, "Yes, on Friday");
        // Lower bound for the timestamps the send writes.
        long before = System.currentTimeMillis();
        chat.findViewById(R.id.imgSend).performClick();
        // The write and the push complete later, so the test idles up to 20 times until a push is
        // captured.
        for (int i = 0; i < 20 && FcmSendServer.received().isEmpty(); i++) idle();
        Map<?, ?> messages = (Map<?, ?>) value(S1 + "messages");
        assertEquals(4, messages.size());
        String key = null;
        // The new message is the only key not starting with "-A".
        for (Object k : messages.keySet()) if (!((String) k).startsWith("-A")) key = (String) k;
        Map<?, ?> sent = (Map<?, ?>) messages.get(key);
        assertEquals(key, sent.get("key"));
        // The fields are joined into one string so that all five are checked by a single
        // comparison. senderUid is the uid returned by signIn.
        assertEquals("school|teacher|Yes, on Friday|false|" + uid, sent.get("sendFrom") + "|" + sent.get("sendBy") + "|"
                + sent.get("message") + "|" + sent.get("seen") + "|" + sent.get("senderUid"));
        assertTrue((Long) sent.get("time") >= before);
        assertEquals("Yes, on Friday", value(S1 + "lastMessage"));
        // lastMessageOn is stored as a string, so it is parsed before it is compared.
        assertTrue(Long.parseLong((String) value(S1 + "lastMessageOn")) >= before);
        // Sending also copies Asha's schoolRollNo, R1, from Students_Info into the thread node.
        assertEquals("R1", value(S1 + "schoolRollNo"));
        rv = list(chat, R.id.recyclerView);
        // The new message is unseen, so its row reads "Delivered".
        assertEquals("Delivered", rowText(rv, 3, R.id.textSeen));
        assertEquals(1, FcmSendServer.received().size());
        // The push goes to the token stored for P1, the parent listed under Asha's parents. The
        // title names the student, and the data block carries the action and studentId used for
        // routing.
        JSONObject push = new JSONObject(FcmSendServer.received().get(0));
        assertEquals("parent-token", push.getString("to"));
        assertEquals("New Message from Asha's teacher", push.getJSONObject("notification").getString("title"));
        assertEquals("message|S1", push.getJSONObject("data").getString("action") + "|" + push.getJSONObject("data").getString("studentId"));

        // "Show Time" from the long-press popup reveals the row's timestamp. The
        // show_student_profile menu item opens the profile of the same student.
        row(rv, 1).performLongClick();
        popup("Show Time");
        assertTrue(row(rv, 1).findViewById(R.id.textTime).isShown());
        shadowOf(chat).clickMenuItem(R.id.show_student_profile);
        Intent profile = nextStarted(chat);
        assertEquals(StudentProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("S1", profile.getStringExtra("studentId"));
    }

    @Test
    public void parentsWritingNotifyNobodyAndTheWarningStopsOnceTicked() throws Exception {
        data(CHATS);
        role("parent", "parent");
        signIn("parent@home.example");
        PrivateMessageActivity chat = start(PrivateMessageActivity.class, "studentId", "S1");
        // Ticking "don't show again" before confirming stores isChatWarning as false. The reopen
        // at the end of the test then finds no warning dialog.
        DialogFragment warning = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Chat_Warning");
        ((CheckBox) warning.getDialog().findViewById(R.id.checkDontShowAgain)).setChecked(true);
        ((androidx.appcompat.app.AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(Paper.book().read("isChatWarning", true));
        // Seen marking follows the reader: a parent marks the school's -A1 seen and leaves its own
        // -A2 unseen.
        assertEquals(Boolean.TRUE, value(S1 + "messages/-A1/seen"));
        assertEquals(Boolean.FALSE, value(S1 + "messages/-A2/seen"));
        type(chat, R.id.editText, "Thanks");
        chat.findViewById(R.id.imgSend).performClick();
        idle();
        assertEquals(4, ((Map<?, ?>) value(S1 + "messages")).size());
        // A parent's message is stored but produces no push.
        assertTrue(FcmSendServer.received().isEmpty());
        PrivateMessageActivity again = start(PrivateMessageActivity.class, "studentId", "S1");
        assertNull(again.getSupportFragmentManager().findFragmentByTag("Chat_Warning"));
    }

    @Test
    public void aBlockedChatHidesSendingAndClosesForAllButAdmins() throws Exception {
        data(CHATS);
        // Turning off the warning dialog leaves the block dialog as the only alert.
        Paper.book().write("isChatWarning", false);
        role("admin", "school");
        signIn("admin@school.example");
        PrivateMessageActivity chat = start(PrivateMessageActivity.class, "studentId", "S2");
        // S2 has messagingActive false. The screen shows the "Messaging Blocked" dialog, hides the
        // send bar and shows the block notice.
        assertEquals("Messaging Blocked", ((android.widget.TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.layoutSend).getVisibility());
        assertTrue(chat.findViewById(R.id.blockMessage).isShown());
        confirm();
        // Confirming the dialog leaves an admin in the chat, while the teacher below is sent out.
        assertFalse(chat.isFinishing());
        RecyclerView rv = list(chat, R.id.recyclerView);
        row(rv, 0).performLongClick();
        popup("Show Details");
        // The details text maps sendBy "admin" to "Admin" and shows "N/A" as the name. The time is
        // -A4's, 1700000000100, formatted by getTimeDate.
        assertEquals("Send By:   Admin\nName:   N/A\nTime:   " + PrivateMessageActivity.getTimeDate(1700000000100L), alertMessage());

        teacher("06R");
        PrivateMessageActivity closed = start(PrivateMessageActivity.class, "studentId", "S2");
        confirm();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void theListFollowsTheChosenClassAndScreensGiveBackTheirListeners() throws Exception {
        data(CHATS);
        Paper.book().write("isChatWarning", false);
        role("admin", "school");
        signIn("admin@school.example");
        // Listener count taken before any screen opens. Every screen opened here must remove its
        // listeners by the end of the test.
        int before = listeners();
        ChatListActivity chats = start(ChatListActivity.class);
        assertEquals(2, count(chats));
        select(chats, R.id.spinnerSelectClass, 8);
        select(chats, R.id.spinnerSelectSection, 2);
        // With 06R selected, live edits to another thread and to Ravi's student record still leave
        // one row, and that row shows his new name from Students_Info.
        db(S1 + "lastMessage").setValue("See you");
        db("KPS_School_APP/Students_Info/S2/name").setValue("Ravi K");
        idle();
        RecyclerView rv = list(chats, R.id.students_recycler_view);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Ravi K", rowText(rv, 0, R.id.txtName));
        Menu menu = new MenuBuilder(chats);
        chats.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Two queries in a row, with no idle between them, exercise overlapping searches.
        search.setQuery("R", false);
        search.setQuery("Ra", false);
        idle();
        // Stopping and returning, then closing both screens, must bring the listener count back to
        // where it started.
        comeBack(chats);
        list(chats, R.id.students_recycler_view);
        close(chats);
        close(start(PrivateMessageActivity.class, "studentId", "S1"));
        assertEquals(before, listeners());
    }

    @Test
    public void aChatOpenBehindAnotherWritesToItsOwnThreadAndNotifiesOnce() throws Exception {
        data(CHATS);
        Paper.book().write("isChatWarning", false);
        role("admin", "school");
        signIn("admin@school.example");
        PrivateMessageActivity first = start(PrivateMessageActivity.class, "studentId", "S1");
        // The second screen is S2's blocked chat. confirm() dismisses its dialog, and the admin
        // stays on it while writing from the first screen.
        start(PrivateMessageActivity.class, "studentId", "S2");
        confirm();
        type(first, R.id.editText, "See you");
        first.findViewById(R.id.imgSend).performClick();
        for (int i = 0; i < 20 && FcmSendServer.received().isEmpty(); i++) idle();
        // The message is written only to S1's thread; S2 keeps "Fee due".
        assertEquals("See you|Fee due", value(S1 + "lastMessage") + "|"
                + value("KPS_School_APP/Session_Data/Private_Messages/S2/lastMessage"));
        assertEquals(4, list(first, R.id.recyclerView).getAdapter().getItemCount());
        assertEquals(1, FcmSendServer.received().size());
        db("KPS_School_APP/FCM_Tokens/P1/token").setValue("new-token");
        // Changing the parent's token does not cause a second push for the message already sent.
        for (int i = 0; i < 20 && FcmSendServer.received().size() < 2; i++) idle();
        assertEquals(1, FcmSendServer.received().size());
    }
}
