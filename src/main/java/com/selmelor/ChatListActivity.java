/*
 * Shows a list of chat threads read from the Private_Messages node of Firebase Realtime Database,
 * filtered by the role that Paper stores under "current_user", by class and section spinners, and
 * by an admin search box. onCreate builds the views and spinners. onStart loads the list for the
 * static finalClass, and onStop detaches its listener. Each loadData call removes the previously
 * attached value listener and attaches one new listener, tracked in chatsQuery and chatsListener.
 * On every change that listener rebuilds the list, sorts it by lastMessageOn and installs a fresh
 * ChatListAdapter. A static layout manager and Parcelable keep the scroll position across pauses
 * and across these rebuilds.
 */
package com.selmelor;

import android.app.ProgressDialog;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.ChatListAdapter;
import com.selmelor.Common.Common;
import com.selmelor.Config.Config;
import com.selmelor.Model.Chat;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatListActivity extends AboutActivity {

    /**
     * Static so that the static saveState and restoreState can reach it. Each onCreate replaces
     * it, so both act on the list of the most recently created instance.
     */
    public static LinearLayoutManager linearLayoutManager;
    /**
     * Scroll position saved in onPause, then reapplied in onResume and after every adapter swap.
     */
    public static Parcelable state;
    ChatListAdapter adapter;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference chatsRef, attendanceRef;
    RecyclerView my_recycler_view;
    ArrayList<Chat> chatArrayList;
    Spinner spinnerSelectClass, spinnerSelectSection;
    ProgressDialog progressDialog;
    /**
     * Forwarded to every ChatListAdapter; it stays "default" unless the intent carries a "useIn"
     * extra.
     */
    String useIN = "default";
    /**
     * The query and listener currently attached are stored as a pair, so the exact listener can be
     * removed from the exact query before another is attached.
     */
    Query chatsQuery;
    ValueEventListener chatsListener;
    /**
     * Static, so these survive recreate and are shared by every instance. finalClass is the
     * class-plus-section key matched against each chat's combineClass.
     */
    private static String finalClass, classData, sectionData;
    private static String resultKey;

    /**
     * Must run after onCreate has created linearLayoutManager.
     */
    public static void saveState() {
        state = linearLayoutManager.onSaveInstanceState();
    }

    /**
     * Also called right after each new adapter is set, so a rebuilt list keeps the position
     * instead of jumping back to the start.
     */
    public static void restoreState() {
        linearLayoutManager.onRestoreInstanceState(state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        // useIn replaces the default only when present, while resultKey and class are copied even
        // when their extras are absent.
        if (getIntent() != null) {
            if (getIntent().getStringExtra("useIn") != null) {
                useIN = getIntent().getStringExtra("useIn");
            }
            resultKey = getIntent().getStringExtra("resultKey");
            finalClass = getIntent().getStringExtra("class");
        }

        try {
            // When isAdminAccess is false and no class extra arrived, finalClass.equals throws;
            // the catch then leaves the selection panel hidden.
            if (AnalyticsApplication.isAdminAccess || finalClass.equals("PRIMARY") || finalClass.equals("SUB-ADMIN")) {
                LinearLayout layoutClassSelection = findViewById(R.id.layoutClassSelection);
                layoutClassSelection.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        firebaseDatabase = FirebaseDatabase.getInstance();

        chatsRef = firebaseDatabase.getReference("KPS_School_APP").child("Session_Data").child("Private_Messages");
        // Keeps this node synced in the local cache even while no listener is attached.
        chatsRef.keepSynced(true);

        chatArrayList = new ArrayList<>();
        my_recycler_view = findViewById(R.id.students_recycler_view);
        my_recycler_view.setHasFixedSize(true);

        // With reverseLayout the last item is drawn at the top, so the ascending sort in loadData
        // puts the greatest lastMessageOn first.
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        my_recycler_view.setLayoutManager(linearLayoutManager);

        final TextView selectedClass = findViewById(R.id.selectedClass);

        // Position 0 of both spinners is treated as "nothing chosen".
        final ArrayAdapter classAdapter = new ArrayAdapter(this, R.layout.spinner_item, Config.classesArray);
        classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectClass = findViewById(R.id.spinnerSelectClass);
        spinnerSelectClass.setAdapter(classAdapter);
        spinnerSelectClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the first item only clears classData; the current list and listener
                // stay as they are.
                if (spinnerSelectClass.getSelectedItemPosition() == 0) {
                    classData = null;
                } else {
                    classData = spinnerSelectClass.getSelectedItem().toString();
                    spinnerSelectClass.setSelection(i);

                    // Both spinners write the shared classData and sectionData, so either can be
                    // picked first. For example, class "X" with section "Lotus" gives finalClass
                    // "XL", which is then loaded.
                    if (sectionData != null) {
                        if (sectionData.equals("Lotus")) {
                            sectionData = "L";
                        } else if (sectionData.equals("Rose")) {
                            sectionData = "R";
                        }
                    }

                    // Storing into the static field also makes the next onStart reload this same
                    // class.
                    finalClass = classData + "" + sectionData;

                    selectedClass.setText("Class: " + finalClass);

                    loadData(finalClass);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Only changes the prompt text; no data is reloaded.
                spinnerSelectClass.setPrompt("Field Can't Empty");
            }
        });

        final ArrayAdapter sectionAdapter = new ArrayAdapter(this, R.layout.spinner_item, Config.sectionArray);
        sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectSection = findViewById(R.id.spinnerSelectSection);
        spinnerSelectSection.setAdapter(sectionAdapter);
        spinnerSelectSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the first item only clears sectionData without a reload.
                if (spinnerSelectSection.getSelectedItemPosition() == 0) {
                    sectionData = null;
                } else {
                    sectionData = spinnerSelectSection.getSelectedItem().toString();
                    spinnerSelectSection.setSelection(i);
                    // Shorten section names to their class suffix
                    if (sectionData != null) {

                        if (sectionData.equals("Lotus")) {
                            sectionData = "L";
                        } else if (sectionData.equals("Rose")) {
                            sectionData = "R";
                        }
                    }

                    // Same key-building step as the class spinner, so a section change reloads
                    // under the class already chosen.
                    finalClass = classData + "" + sectionData;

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

        // Attaches the listener that onStop removes, so the list only listens while visible.
        loadData(finalClass);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart attaches the list's listener again.
        chatsQuery.removeEventListener(chatsListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling the rows lets the adapter remove their listeners.
        my_recycler_view.setAdapter(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Captured here so that onResume and later rebuilds can restore it.
        saveState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreState();
    }

    /*
     * Load Data in recycler View
     * */
    public void loadData(String finalClass) {

        // Builds the query from the role and the given class, then swaps the single tracked
        // listener over to it.
        Query query = null;
        // Fallback query, kept when the switch does not replace it: a teacher with no class, a
        // parent with no mobile number, or any other role string.
        query = chatsRef.orderByChild("combineClass").equalTo("No_Class");
        final String current_user = Paper.book().read("current_user");

        switch (current_user) {
            case "admin":
                // Admins see one class when a class is given, otherwise every chat ordered by
                // lastMessageOn.
                query = (finalClass != null) ?
                        chatsRef.orderByChild("combineClass").equalTo(finalClass) :
                        chatsRef.orderByChild("lastMessageOn");
                break;

            case "teacher":
                if (finalClass != null) {
                    query = chatsRef.orderByChild("combineClass").equalTo(finalClass);
                }
                break;

            case "parent":
                // Parents are matched on the chat's phone field equalling their own mobile number.
                if (Common.currentParent.getMobileNo() != null) {
                    query = chatsRef.orderByChild("phone").equalTo(Common.currentParent.getMobileNo());
                }
                break;
        }

        // A value listener stays attached until the next load or onStop. onDataChange runs again
        // on every change under the query.
        if (chatsQuery != null) chatsQuery.removeEventListener(chatsListener);
        chatsQuery = query;
        // addValueEventListener returns the listener it was given, which is kept so it can be
        // removed later.
        chatsListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    // A query matching no children gives a snapshot that does not exist, which
                    // leads to the empty branch below.
                    if (snapshot != null && snapshot.exists()) {
                        Paper.init(ChatListActivity.this);
                        // The badge count is the number of chats matched by this query and is
                        // rewritten on every change.
                        Paper.book().write("messages_badge", ((int) snapshot.getChildrenCount()));

                        ArrayList<Chat> newList = new ArrayList<>();
                        // Each child's key becomes the studentId, and lastMessageOn and
                        // combineClass are read again explicitly as Strings.
                        for (DataSnapshot chatSnapshot : snapshot.getChildren()) {
                            Chat mChat = chatSnapshot.getValue(Chat.class);
                            if (mChat != null) {
                                mChat.setStudentId(chatSnapshot.getKey());
                                mChat.setLastMessageOn(chatSnapshot.child("lastMessageOn").getValue(String.class));
                                mChat.setCombineClass(chatSnapshot.child("combineClass").getValue(String.class));
                            }
                            newList.add(mChat);

                            // Points the field at the fresh list, so the list held by the previous
                            // adapter is not mutated.
                            chatArrayList = newList;
                        }
                        if (chatArrayList != null) {
                            // compareTo on Strings orders by character, so "10" sorts before "9".
                            // The order follows time only when lastMessageOn values are written
                            // with a fixed width.
                            Collections.sort(chatArrayList, new Comparator<Chat>() {
                                @Override
                                public int compare(Chat obj1, Chat obj2) {
                                    // ## Ascending order
                                    return obj1.getLastMessageOn().compareTo(obj2.getLastMessageOn()); // To compare string values

                                }
                            });
                            // A new adapter is built for each change rather than updating the old
                            // one.
                            adapter = new ChatListAdapter(chatArrayList, useIN, resultKey, ChatListActivity.this);
                            my_recycler_view.setAdapter(adapter);
                            // Restoring after setAdapter stops the new adapter from resetting the
                            // scroll position.
                            restoreState();
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(ChatListActivity.this, "No Chat found within requested params", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            // An empty result still installs an empty adapter, so rows from an
                            // earlier query disappear.
                            chatArrayList.clear();
                            adapter = new ChatListAdapter(chatArrayList, useIN, resultKey, ChatListActivity.this);
                            my_recycler_view.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(ChatListActivity.this, "No Chat found within requested params", Toast.LENGTH_SHORT).show();
                    }
                    // Hidden after the first response, whether or not anything matched.
                    ProgressBar progressBar = findViewById(R.id.npro);
                    progressBar.setVisibility(View.GONE);

                    TextView txtNoData = findViewById(R.id.txtNoData);

                    // The "no data" text follows the size of the list currently shown.
                    if (chatArrayList.size() < 1) {
                        txtNoData.setVisibility(View.VISIBLE);
                    } else {
                        txtNoData.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Any failure while building the list ends here and shows a hint to select a
                    // class.
                    e.printStackTrace();
                    Toast.makeText(ChatListActivity.this, "Make sure you select a class", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On cancellation, for example when permission is denied, only a toast appears and
                // the list is left unchanged.
                Toast.makeText(ChatListActivity.this, "Something not right.. Failed", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Same listener flow as loadData(String), but the class filter always comes from the static
     * finalClass, and search mode then overrides the role query. Unlike the other overload, it
     * does not update messages_badge.
     */
    public void loadData(String mode, String searchString) {

        Query query = null;
        query = chatsRef.orderByChild("combineClass").equalTo("No_Class");

        final String current_user = Paper.book().read("current_user");

        switch (current_user) {
            case "admin":
                // For admins a non-null searchString selects the finalClass filter, but search
                // mode below replaces it.
                query = (searchString != null) ?
                        chatsRef.orderByChild("combineClass").equalTo(finalClass) :
                        chatsRef.orderByChild("lastMessageOn");
                break;

            case "teacher":
                if (searchString != null) {
                    query = chatsRef.orderByChild("combineClass").equalTo(finalClass);
                }
                break;

            case "parent":
                if (Common.currentParent.getMobileNo() != null) {
                    query = chatsRef.orderByChild("phone").equalTo(Common.currentParent.getMobileNo());
                }
                break;
        }

        if (mode.equals("search") && searchString != null) {
            if (searchString.matches("[0-9]+")) {
                query = chatsRef.orderByChild("phone").startAt(searchString).endAt(searchString + "\uf8ff");
            } else {
                query = chatsRef.orderByChild("name").startAt(searchString).endAt(searchString + "\uf8ff");
            }
        }

        // Removes the previous listener first, so only one search result listener is attached at a
        // time.
        if (chatsQuery != null) chatsQuery.removeEventListener(chatsListener);
        chatsQuery = query;
        chatsListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    if (snapshot != null && snapshot.exists()) {

                        ArrayList<Chat> newList = new ArrayList<>();
                        for (DataSnapshot chatSnapshot : snapshot.getChildren()) {
                            Chat mChat = chatSnapshot.getValue(Chat.class);
                            if (mChat != null) {
                                mChat.setStudentId(chatSnapshot.getKey());
                                mChat.setLastMessageOn(chatSnapshot.child("lastMessageOn").getValue(String.class));
                                mChat.setCombineClass(chatSnapshot.child("combineClass").getValue(String.class));
                            }
                            newList.add(mChat);

                            chatArrayList = newList;
                        }
                        if (chatArrayList != null) {
                            Collections.sort(chatArrayList, new Comparator<Chat>() {
                                @Override
                                public int compare(Chat obj1, Chat obj2) {
                                    // ## Ascending order
                                    return obj1.getLastMessageOn().compareTo(obj2.getLastMessageOn()); // To compare string values

                                }
                            });
                            adapter = new ChatListAdapter(chatArrayList, useIN, resultKey, ChatListActivity.this);
                            my_recycler_view.setAdapter(adapter);
                            restoreState();
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(ChatListActivity.this, "No Chat found within requested params", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            chatArrayList.clear();
                            adapter = new ChatListAdapter(chatArrayList, useIN, resultKey, ChatListActivity.this);
                            my_recycler_view.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(ChatListActivity.this, "No Chat found within requested params", Toast.LENGTH_SHORT).show();
                    }
                    ProgressBar progressBar = findViewById(R.id.npro);
                    progressBar.setVisibility(View.GONE);

                    TextView txtNoData = findViewById(R.id.txtNoData);

                    if (chatArrayList.size() < 1) {
                        txtNoData.setVisibility(View.VISIBLE);
                    } else {
                        txtNoData.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ChatListActivity.this, "Make sure you select a class", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(ChatListActivity.this, "Something not right.. Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu and search box are inflated only for admin access; other users get no menu
        // items, but the method still returns true.
        if (AnalyticsApplication.isAdminAccess) {
            getMenuInflater().inflate(R.menu.menu_teachers_list, menu);
            SearchView searchViewItem = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchViewItem.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String searchText) {
                    // Returning false leaves submission to the SearchView's default handling,
                    // because every keystroke already reloads in onQueryTextChange.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String searchText) {
                    try {
                        // Each keystroke attaches a new prefix-search listener. Clearing the box
                        // returns to the class list and shows a toast.
                        if (!searchText.isEmpty()) {
                            loadData("search", searchText);
                        } else {
                            Toast.makeText(ChatListActivity.this, "Empty Search Text", Toast.LENGTH_LONG).show();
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
        if (item.getItemId() == R.id.action_reset) {
            // recreate runs onCreate again, which resets finalClass from the launching intent, so
            // the list returns to its starting filter.
            recreate();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Runs any exit transition before finishing, in place of the default back handling.
        ActivityCompat.finishAfterTransition(this);
    }
}
