/*
 * Drives the event list, event editor and notice board screens under Robolectric, checking what
 * each screen lists, writes and deletes after the TWO fixture is seeded under Session_Data. Each
 * test seeds data, starts an activity, reads its RecyclerView rows, acts through clicks, popups
 * and confirm dialogs, then reads stored values back by path. Access comes from the static admin
 * and teacher flags of AnalyticsApplication, and signOut clears them after every test so the next
 * one starts with no elevated rights.
 */
package com.selmelor;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import io.paperdb.Paper;

import static com.selmelor.BusTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends AppTest {

    /**
     * Path prefix for session records; tests append Events or Notice_Board, or
     * Events/<key>/<field>, to read a node or a single value.
     */
    static final String DATA = "KPS_School_APP/Session_Data/";
    /**
     * Two items keyed 1000 and 2000, written with single quotes that the JSON parsing accepts; the
     * same fixture seeds both events and notices.
     */
    static final String TWO = "{'1000': {'title': 'Sports Day', 'desc': 'On the field', 'date': '10-01-2027'},"
            + " '2000': {'title': 'Annual Function', 'desc': 'In the hall', 'date': '20-02-2027'}}";

    @After
    public void signOut() {
        // These flags are static, so leaving them set would give the next test admin or teacher
        // rights.
        AnalyticsApplication.isAdminAccess = false;
        AnalyticsApplication.isTeacherAccess = false;
    }

    @Test
    public void eventsAreListedNewestFirstPostedEditedSentDeletedAndCleared() throws Exception {
        AnalyticsApplication.isAdminAccess = true;
        // The outer 'default' key wraps the tree whose Session_Data/Events node DATA + "Events"
        // reads later.
        data("{'default': {'KPS_School_APP': {'Session_Data': {'Events': " + TWO + "}}}}");
        EventListActivity events = start(EventListActivity.class);
        RecyclerView rv = list(events, R.id.myRecycleView);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Annual Function", rowText(rv, 1, R.id.title));
        assertEquals("Event On: 20-02-2027", rowText(rv, 1, R.id.date));
        // Row 1 holds key 2000 yet sits above row 0, so the list is drawn bottom-up with the last
        // adapter position at the top.
        assertTrue(row(rv, 1).getTop() < row(rv, 0).getTop());
        click(events, R.id.fab);
        assertEquals(NewEventActivity.class.getName(), nextStarted(events).getComponent().getClassName());

        NewEventActivity post = start(NewEventActivity.class);
        // A first Post with an empty title only sets the field error and writes nothing.
        clickText(post, "Post");
        assertEquals("Field can't be Blank", ((TextView) post.findViewById(R.id.editTitle)).getError().toString());
        type(post, R.id.editTitle, "Science Fair");
        type(post, R.id.editDesc, "Projects");
        clickText(post, "Post");
        // With title and description filled but no date, Post opens a date picker instead of
        // saving.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March and the date field then reads
        // 05-03-2027.
        picker.updateDate(2027, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05-03-2027", text(post, R.id.editDate));
        clickText(post, "Post");
        // The third Post asks for confirmation; after it the editor finishes and the Events node
        // holds three entries.
        confirm();
        assertTrue(post.isFinishing());
        Map<?, ?> all = (Map<?, ?>) value(DATA + "Events");
        assertEquals(3, all.size());
        rv = list(events, R.id.myRecycleView);
        // The new event lands at adapter position 2, the last one, which the reversed list draws
        // first.
        assertEquals("Science Fair", rowText(rv, 2, R.id.title));
        assertEquals("Event On: 05-03-2027", rowText(rv, 2, R.id.date));

        // Row 0 is key 1000; its long click opens a popup whose Edit item sends the key and
        // current fields in the intent.
        row(rv, 0).performLongClick();
        popup("Edit");
        Intent edit = nextStarted(events);
        assertEquals("1000", edit.getStringExtra("key"));
        // The started intent is only recorded, so the editor is started again here with the extras
        // that intent carried.
        NewEventActivity editor = start(NewEventActivity.class, "key", "1000", "title", edit.getStringExtra("title"),
                "desc", edit.getStringExtra("desc"), "date", edit.getStringExtra("date"));
        assertEquals("10-01-2027", text(editor, R.id.editDate));
        type(editor, R.id.editTitle, "Sports Week");
        clickText(editor, "Post");
        confirm();
        // Only the title changes; the description under the same key stays as it was.
        assertEquals("Sports Week|On the field", value(DATA + "Events/1000/title") + "|"
                + value(DATA + "Events/1000/desc"));

        row(list(events, R.id.myRecycleView), 1).performLongClick();
        popup("Send Notification");
        Intent send = nextStarted(events);
        assertEquals(SendNotificationActivity.class.getName(), send.getComponent().getClassName());
        // Send Notification passes the row's title and description with action event, and the
        // sender copies the title into its own field.
        assertEquals("event|Annual Function|In the hall", send.getStringExtra("action") + "|"
                + send.getStringExtra("msgTitle") + "|" + send.getStringExtra("msgDesc"));
        SendNotificationActivity sender = start(SendNotificationActivity.class, "action", "event",
                "msgTitle", "Annual Function", "msgDesc", "In the hall");
        assertEquals("Annual Function", text(sender, R.id.editTitle));

        row(list(events, R.id.myRecycleView), 1).performLongClick();
        popup("Delete");
        // Delete asks first; after confirm key 2000 is gone and the list shrinks to the remaining
        // two.
        confirm();
        assertNull(value(DATA + "Events/2000"));
        assertEquals(2, list(events, R.id.myRecycleView).getAdapter().getItemCount());

        // Clear all removes the whole Events node, reports with a toast and shows the no-data
        // text.
        shadowOf(events).clickMenuItem(R.id.action_clear_all);
        confirm();
        assertNull(value(DATA + "Events"));
        assertEquals("Deleted All", toast());
        assertEquals(View.VISIBLE, events.findViewById(R.id.txtNoData).getVisibility());
    }

    @Test
    public void noticesAreListedPostedAndDeletedAndCountedAsSeen() throws Exception {
        // Teacher access allows posting and deleting notices; the class extra names the class the
        // board opens for.
        AnalyticsApplication.isTeacherAccess = true;
        data("{'default': {'KPS_School_APP': {'Session_Data': {'Notice_Board': " + TWO + "}}}}");
        NoticeBoardActivity board = start(NoticeBoardActivity.class, "class", "5L");
        RecyclerView rv = list(board, R.id.myRecycleView);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Annual Function", rowText(rv, 1, R.id.title));
        assertTrue(row(rv, 1).getTop() < row(rv, 0).getTop());
        // The number of notices shown is written to Paper under notice_board_badge: 2 here, 3
        // after the post below.
        assertEquals(2, (int) Paper.book().read("notice_board_badge", 0));

        click(board, R.id.fab);
        // On this screen the fab opens a dialog rather than a new activity, and its fields are
        // found by hint.
        field("Title").setText("Holiday");
        confirm();
        // A blank notice text is refused with a toast, and the stored board keeps its two items.
        assertEquals("Field can't be Blank", toast());
        assertEquals(2, ((Map<?, ?>) value(DATA + "Notice_Board")).size());
        click(board, R.id.fab);
        field("Title").setText("Holiday");
        field("Notice").setText("School stays closed on Monday");
        confirm();
        rv = list(board, R.id.myRecycleView);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("School stays closed on Monday", rowText(rv, 2, R.id.desc));
        assertEquals(3, (int) Paper.book().read("notice_board_badge", 0));

        // A notice long click goes straight to a delete confirmation with no popup menu; row 0 is
        // key 1000.
        row(rv, 0).performLongClick();
        confirm();
        assertNull(value(DATA + "Notice_Board/1000"));
        assertEquals(2, list(board, R.id.myRecycleView).getAdapter().getItemCount());
    }

    /** The field of the dialog shown last that has this hint. */
    static EditText field(String hint) {
        // Walks every view under the latest alert's window; String.valueOf turns a null hint into
        // the text null, so such a field is compared instead of throwing.
        for (View v : all(alert().getWindow().getDecorView())) {
            if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        }
        // Failing here rather than returning null names the hint that no field had.
        throw new AssertionError("no field " + hint);
    }

    @Test
    public void parentsAndStudentsOnlyReadNoticesAndEvents() throws Exception {
        // No access flag is set, so the screens run with neither admin nor teacher rights.
        data("{'default': {'KPS_School_APP': {'Session_Data': {'Notice_Board': " + TWO + ", 'Events': " + TWO + "}}}}");
        NoticeBoardActivity board = start(NoticeBoardActivity.class);
        assertFalse(board.findViewById(R.id.fab).isShown());
        // The long click is consumed, returning true, but opens no dialog.
        assertTrue(row(list(board, R.id.myRecycleView), 0).performLongClick());
        assertNull(alert());
        EventListActivity events = start(EventListActivity.class);
        assertFalse(events.findViewById(R.id.fab).isShown());
        shadowOf(events).clickMenuItem(R.id.action_clear_all);
        // Without admin rights the clear-all item shows no confirmation and both events stay
        // stored.
        assertNull(alert());
        assertEquals(2, ((Map<?, ?>) value(DATA + "Events")).size());
    }

    @Test
    public void aRowShiftedByANewEventEditsAndDeletesItsOwnEvent() throws Exception {
        AnalyticsApplication.isAdminAccess = true;
        data("{'default': {'KPS_School_APP': {'Session_Data': {'Events': " + TWO + "}}}}");
        EventListActivity events = start(EventListActivity.class);
        list(events, R.id.myRecycleView);
        // This second seed uses one slash-separated key to add event 500 beside the existing two
        // while the list is already open.
        data("{'default': {'" + DATA + "Events/500': {'title': 'Open Day', 'desc': 'At the gate', 'date': '01-01-2027'}}}");
        RecyclerView rv = list(events, R.id.myRecycleView);
        // Key 500 takes adapter position 0 and pushes Sports Day from position 0 to 1.
        assertEquals("Sports Day", rowText(rv, 1, R.id.title));
        row(rv, 1).performLongClick();
        popup("Edit");
        Intent edit = nextStarted(events);
        // Edit on the shifted row must carry key 1000, the event that row now shows.
        assertEquals("1000|Sports Day", edit.getStringExtra("key") + "|" + edit.getStringExtra("title"));
        row(rv, 1).performLongClick();
        popup("Delete");
        confirm();
        assertNull(value(DATA + "Events/1000"));
        // Deleting from that row removes 1000 only, so 500 and 2000 remain.
        assertEquals(2, ((Map<?, ?>) value(DATA + "Events")).size());
        row(rv, 0).performLongClick();
        // The whole Events node is removed while the popup is open, so choosing Edit afterwards
        // finds no event and starts nothing.
        db(DATA + "Events").removeValue();
        idle();
        popup("Edit");
        assertNull(nextStarted(events));
    }
}
