/*
 * Robolectric tests for bus routes and stops: listing, adding, editing, deleting and clearing them
 * as admin, showing one stop's schedule, refusing changes to non-admins, and giving back
 * listeners. Data is seeded under KPS_School_APP/Bus_Schedule from ROUTE and stop() strings, forms
 * are filled by typing, clicking Save and confirming, and the database is read back afterwards.
 * The intents started by the list screens are only inspected, and the form activity is then
 * started on its own with the same extras. signOut clears both static access flags after every
 * test.
 */
package com.selmelor;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BusTest extends AppTest {

    /**
     * Ends in a slash so that child paths such as Bus_Routes/100 can be appended directly.
     */
    static final String BUS = "KPS_School_APP/Bus_Schedule/";
    /**
     * A single route with id 100 named North and an empty description.
     */
    static final String ROUTE = "'Bus_Routes': {'100': {'routeId': '100', 'routeName': 'North', 'routeDesc': '', 'busInfo': 'Bus 1'}}";

    /**
     * Builds one stop entry keyed and identified by id and tied to a route by its routeId, with
     * the evening time fixed at 2:00 PM, the fare at 300 and an empty description.
     */
    static String stop(String id, String route, String name, String morning) {
        return "'" + id + "': {'routeId': '" + route + "', 'stopId': '" + id + "', 'stopName': '" + name
                + "', 'stopDesc': '', 'morningTime': '" + morning + "', 'eveningTime': '2:00 PM', 'busFare': '300'}";
    }

    @After
    public void signOut() {
        AnalyticsApplication.isAdminAccess = false;
        AnalyticsApplication.isTeacherAccess = false;
    }

    /** Clicks the item titled so in the popup menu shown last. */
    static void popup(String title) {
        // Searches every view under the latest popup's content for a ListView; if there are
        // several, the last one found is used.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = null;
        for (View v : all(window.getContentView())) if (v instanceof ListView) items = (ListView) v;
        // Items are matched by their toString text, and idle runs after the click so the item's
        // action has finished before the test goes on.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    @Test
    public void routesAreListedAddedEditedAndDeletedWithTheirStops() throws Exception {
        AnalyticsApplication.isAdminAccess = true;
        data("{'default': {'KPS_School_APP': {'Bus_Schedule': {" + ROUTE + ", 'Bus_Stops': {"
                + stop("200", "100", "Mill", "7:00 AM") + ", " + stop("201", "101", "Bridge", "7:10 AM") + "}}}}}");
        BusRoutesActivity routes = start(BusRoutesActivity.class);
        // The routes screen lists the one seeded route with its name and bus info.
        RecyclerView rv = list(routes, R.id.myRecycleView);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("North", rowText(rv, 0, R.id.txtRouteName));
        assertEquals("Bus 1", rowText(rv, 0, R.id.txtBusInfo));
        // Tapping a row opens the stops screen for that route through the routeId extra.
        row(rv, 0).performClick();
        Intent stops = nextStarted(routes);
        assertEquals(BusStopsActivity.class.getName(), stops.getComponent().getClassName());
        assertEquals("100", stops.getStringExtra("routeId"));
        click(routes, R.id.fab);
        assertEquals(AddBusRouteActivity.class.getName(), nextStarted(routes).getComponent().getClassName());

        AddBusRouteActivity add = start(AddBusRouteActivity.class, "class", "");
        type(add, R.id.editRouteName, "South");
        // With bus info blank, Save shows no dialog and puts an error on that field.
        clickText(add, "Save");
        assertNull(alert());
        assertEquals("Field can't be Blank", ((TextView) add.findViewById(R.id.editBusInfo)).getError().toString());
        type(add, R.id.editBusInfo, "Bus 2");
        clickText(add, "Save");
        confirm();
        assertTrue(add.isFinishing());
        // There are now two routes, and each key equals its routeId field; the new one stores
        // South, Bus 2 and an empty description.
        Map<?, ?> all = (Map<?, ?>) value(BUS + "Bus_Routes");
        assertEquals(2, all.size());
        for (Object key : all.keySet()) {
            Map<?, ?> route = (Map<?, ?>) all.get(key);
            assertEquals(key, route.get("routeId"));
            if (!key.equals("100")) assertEquals("South|Bus 2|", route.get("routeName") + "|" + route.get("busInfo") + "|" + route.get("routeDesc"));
        }

        row(rv, 0).performLongClick();
        popup("Edit");
        Intent edit = nextStarted(routes);
        assertEquals("100", edit.getStringExtra("key"));
        // The editor gets the same extras that the Edit intent would carry, including key 100.
        AddBusRouteActivity editor = start(AddBusRouteActivity.class, "key", "100", "routeName", "North",
                "routeDesc", "", "busInfo", "Bus 1", "class", "");
        assertEquals("North", text(editor, R.id.editRouteName));
        type(editor, R.id.editBusInfo, "Bus 9");
        clickText(editor, "Save");
        confirm();
        assertEquals("Bus 9", value(BUS + "Bus_Routes/100/busInfo"));

        // Reading the list again shows Bus 9, so the list follows the database change.
        rv = list(routes, R.id.myRecycleView);
        assertEquals("Bus 9", rowText(rv, 0, R.id.txtBusInfo));
        // Deleting route 100 also removes stop 200, which is on route 100, and keeps stop 201,
        // which is on route 101.
        row(rv, 0).performLongClick();
        popup("Delete");
        confirm();
        assertNull(value(BUS + "Bus_Routes/100"));
        assertNull(value(BUS + "Bus_Stops/200"));
        assertNotNull(value(BUS + "Bus_Stops/201"));
        assertEquals("Deleted", toast());

        // Clear-all is fired through the toolbar menu and removes the whole Bus_Schedule node.
        toolbarMenu(routes).performIdentifierAction(R.id.action_clear_all, 0);
        confirm();
        assertNull(value(BUS));
        assertEquals("Deleted All", toast());
    }

    /**
     * Returns the menu of the appcompat action-bar toolbar so that items can be looked up or fired
     * without opening the menu.
     */
    static Menu toolbarMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void stopsAreListedByMorningTimeAddedEditedDeletedAndCleared() throws Exception {
        AnalyticsApplication.isAdminAccess = true;
        data("{'default': {'KPS_School_APP': {'Bus_Schedule': {" + ROUTE + ", 'Bus_Stops': {"
                + stop("200", "100", "Mill", "10:15 AM") + ", " + stop("201", "100", "Bridge", "7:10 AM") + ", "
                + stop("202", "101", "Farm", "6:00 AM") + "}}}}}");
        BusStopsActivity stops = start(BusStopsActivity.class, "routeId", "100");
        RecyclerView rv = list(stops, R.id.myRecycleView);
        // Only two of the three stops belong to route 100.
        assertEquals(2, rv.getAdapter().getItemCount());
        // Bridge at 7:10 AM comes before Mill at 10:15 AM, so the stops are sorted by time; sorted
        // as text, 10:15 AM would come first.
        assertEquals("Bridge", rowText(rv, 0, R.id.txtStopName));
        assertEquals("Mill", rowText(rv, 1, R.id.txtStopName));
        assertEquals("300", rowText(rv, 1, R.id.txtBusFare));
        click(stops, R.id.fab);
        Intent add = nextStarted(stops);
        assertEquals(AddBusStopActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("100", add.getStringExtra("routeId"));

        AddBusStopActivity form = start(AddBusStopActivity.class, "routeId", "100");
        type(form, R.id.editStopName, "Gate");
        type(form, R.id.editBusFare, "250");
        clickText(form, "Save");
        assertNull(alert());
        assertEquals("Field can't be Blank", ((TextView) form.findViewById(R.id.editMorningTime)).getError().toString());
        // The picker takes 24-hour values and the field shows 12-hour text without a leading zero:
        // 0:05 becomes 12:05 AM and 13:07 becomes 1:07 PM.
        click(form, R.id.editMorningTime);
        pickTime(0, 5);
        click(form, R.id.imgEveningTimePicker);
        pickTime(13, 7);
        assertEquals("12:05 AM", text(form, R.id.editMorningTime));
        assertEquals("1:07 PM", text(form, R.id.editEveningTime));
        clickText(form, "Save");
        confirm();
        assertTrue(form.isFinishing());
        rv = list(stops, R.id.myRecycleView);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Gate at 12:05 AM now sorts ahead of both other stops.
        assertEquals("Gate", rowText(rv, 0, R.id.txtStopName));
        assertEquals("12:05 AM", rowText(rv, 0, R.id.txtMorningTime));

        // Row 2 is now Mill (10:15 AM), so Edit carries key 200.
        row(rv, 2).performLongClick();
        popup("Edit");
        Intent edit = nextStarted(stops);
        assertEquals("200", edit.getStringExtra("key"));
        AddBusStopActivity editor = start(AddBusStopActivity.class, "key", "200", "stopId", "200", "routeId", "100",
                "stopName", "Mill", "stopDesc", "", "morningTime", "7:30 AM", "eveningTime", "2:00 PM", "busFare", "300", "class", "");
        type(editor, R.id.editBusFare, "350");
        clickText(editor, "Save");
        confirm();
        // The fare changes while the stop keeps its routeId of 100.
        assertEquals("350", value(BUS + "Bus_Stops/200/busFare"));
        assertEquals("100", value(BUS + "Bus_Stops/200/routeId"));

        rv = list(stops, R.id.myRecycleView);
        // Row 1 is Bridge, stop 201, which is the one deleted.
        row(rv, 1).performLongClick();
        popup("Delete");
        confirm();
        assertNull(value(BUS + "Bus_Stops/201"));
        assertEquals(2, list(stops, R.id.myRecycleView).getAdapter().getItemCount());

        // After clear-all the whole schedule is gone and the no-data text is shown.
        shadowOf(stops).clickMenuItem(R.id.action_clear_all);
        confirm();
        assertNull(value(BUS));
        assertEquals(View.VISIBLE, stops.findViewById(R.id.txtNoData).getVisibility());
    }

    /**
     * Sets the latest time dialog using 24-hour values and confirms it.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void scheduleShowsTheStopOwnTransportOrNothing() throws Exception {
        data("{'default': {'KPS_School_APP': {'Bus_Schedule': {'Bus_Stops': {" + stop("200", "100", "Mill", "7:30 AM")
                + ", " + stop("0", "0", "Own Transport", "") + "}}}}}");
        // Stop 200 shows its times; its empty description and the not-available text are hidden.
        ViewBusScheduleActivity view = start(ViewBusScheduleActivity.class, "busStopId", "200");
        assertEquals("Mill", text(view, R.id.txtStopName));
        assertEquals("7:30 AM", text(view, R.id.txtMorningTime));
        assertEquals("2:00 PM", text(view, R.id.txtEveningTime));
        assertEquals(View.GONE, view.findViewById(R.id.txtStopDesc).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.txtNA).getVisibility());

        // Stop id 0, Own Transport, hides the stop layout and shows the own-transport message.
        ViewBusScheduleActivity own = start(ViewBusScheduleActivity.class, "busStopId", "0");
        assertEquals(View.GONE, own.findViewById(R.id.layoutBusStop).getVisibility());
        assertTrue(text(own, R.id.txtNA).startsWith("You have chosen Own Mode of Transport"));

        // An unknown stop id and a missing extra both show Bus Schedule not available.
        for (ViewBusScheduleActivity none : new ViewBusScheduleActivity[]{start(ViewBusScheduleActivity.class, "busStopId", "404"),
                start(ViewBusScheduleActivity.class)}) {
            assertEquals(View.GONE, none.findViewById(R.id.layoutBusStop).getVisibility());
            assertEquals("Bus Schedule not available", text(none, R.id.txtNA));
        }
    }

    @Test
    public void onlyAdminsChangeRoutesAndStops() throws Exception {
        // No admin flag is set here, so the fab is hidden and clear-all is missing from the
        // toolbar menu.
        data("{'default': {'KPS_School_APP': {'Bus_Schedule': {" + ROUTE + ", 'Bus_Stops': {" + stop("200", "100", "Mill", "7:30 AM") + "}}}}}");
        BusRoutesActivity routes = start(BusRoutesActivity.class);
        assertFalse(routes.findViewById(R.id.fab).isShown());
        assertNull(toolbarMenu(routes).findItem(R.id.action_clear_all));
        RecyclerView rv = list(routes, R.id.myRecycleView);
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Long presses are consumed but open no new popup, because the latest popup is still the
        // one from before.
        assertTrue(row(rv, 0).performLongClick());
        BusStopsActivity stops = start(BusStopsActivity.class, "routeId", "100");
        assertTrue(row(list(stops, R.id.myRecycleView), 0).performLongClick());
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // Clear-all from the activity menu opens no dialog and leaves the stop in place.
        shadowOf(stops).clickMenuItem(R.id.action_clear_all);
        assertNull(alert());
        assertNotNull(value(BUS + "Bus_Stops/200"));
    }

    @Test
    public void eachFormAndRowActsOnItsOwnStopOrRoute() throws Exception {
        AnalyticsApplication.isAdminAccess = true;
        data("{'default': {'KPS_School_APP': {'Bus_Schedule': {" + ROUTE + ", 'Bus_Stops': {" + stop("200", "100", "Mill", "7:30 AM") + "}}}}}");
        // A second form for route 101 is started after the editor; saving the editor must still
        // write stop 200 on route 100 and add no stop.
        AddBusStopActivity editor = start(AddBusStopActivity.class, "key", "200", "routeId", "100", "stopName", "Mill",
                "stopDesc", "", "morningTime", "7:30 AM", "eveningTime", "2:00 PM", "busFare", "300");
        start(AddBusStopActivity.class, "routeId", "101");
        type(editor, R.id.editBusFare, "350");
        clickText(editor, "Save");
        confirm();
        assertEquals("350|100", value(BUS + "Bus_Stops/200/busFare") + "|" + value(BUS + "Bus_Stops/200/routeId"));
        assertEquals(1, ((Map<?, ?>) value(BUS + "Bus_Stops")).size());

        BusRoutesActivity routes = start(BusRoutesActivity.class);
        list(routes, R.id.myRecycleView);
        // Route 50 is added while the list is on screen; North moves to row 1, and Edit and Delete
        // on that row must act on route 100 rather than on whatever sits at that position.
        data("{'default': {'" + BUS + "Bus_Routes/50': {'routeId': '50', 'routeName': 'South', 'routeDesc': '', 'busInfo': 'Bus 2'}}}");
        RecyclerView rv = list(routes, R.id.myRecycleView);
        assertEquals("North", rowText(rv, 1, R.id.txtRouteName));
        row(rv, 1).performLongClick();
        popup("Edit");
        Intent edit = nextStarted(routes);
        assertEquals("100|North", edit.getStringExtra("key") + "|" + edit.getStringExtra("routeName"));
        row(rv, 1).performLongClick();
        popup("Delete");
        confirm();
        assertNull(value(BUS + "Bus_Routes/100"));
        assertNotNull(value(BUS + "Bus_Routes/50"));
        // The routes are removed between the long press and choosing Edit, so nothing gets
        // started.
        row(rv, 0).performLongClick();
        db(BUS + "Bus_Routes").removeValue();
        idle();
        popup("Edit");
        assertNull(nextStarted(routes));
    }

    @Test
    public void routesAndStopsGiveBackTheirListeners() throws Exception {
        data("{'default': {'KPS_School_APP': {'Bus_Schedule': {" + ROUTE + ", 'Bus_Stops': {" + stop("200", "100", "Mill", "7:30 AM") + "}}}}}");
        // Opening and closing each list screen must bring the listener count back to where it was.
        int before = listeners();
        close(start(BusRoutesActivity.class));
        close(start(BusStopsActivity.class, "routeId", "100"));
        assertEquals(before, listeners());
    }
}
