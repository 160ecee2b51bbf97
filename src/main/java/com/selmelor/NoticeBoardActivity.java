/*
 * Binds a FirebaseRecyclerAdapter to the Notice_Board node ordered by key, reusing
 * EventListActivity's NotificationViewHolder and item layout. Whether the user may post and delete
 * is read once from AnalyticsApplication's access flags, and that value is captured by the button,
 * the long-press handler and their dialogs. The adapter listens only between onStart and onStop.
 * Each time its data changes it hides the progress bar, toggles the empty text and rewrites the
 * badge count. A new notice is written under the current time in milliseconds with today's date.
 */
package com.selmelor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import io.paperdb.Paper;

/**
 * Lists the notices under KPS_School_APP/Session_Data/Notice_Board, newest first, as
 * EventListActivity lists events. Admins and teachers post a notice (title and text) with the
 * button and delete one with a long press. The count seen is kept in Paper "notice_board_badge",
 * which the dashboard's badge subtracts.
 */
public class NoticeBoardActivity extends AboutActivity {

    private DatabaseReference noticeRef;
    private FirebaseRecyclerAdapter<Notification, EventListActivity.NotificationViewHolder> mPeopleRVAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_board);
        setTitle("Notice Board");
        // Paper must be initialised before onDataChanged writes the badge count.
        Paper.init(this);

        // This is read once here, so a change to either flag reaches this screen only when it is
        // created again.
        final boolean canPost = AnalyticsApplication.isAdminAccess || AnalyticsApplication.isTeacherAccess;
        FloatingActionButton fab = findViewById(R.id.fab);
        // Only posters get the button shown; for others it keeps the visibility the layout gives
        // it.
        if (canPost) {
            fab.show();
        }
        fab.setOnClickListener(view -> showPostDialog());

        noticeRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Session_Data").child("Notice_Board");
        // keepSynced(true) keeps a local copy of this node up to date, so the list can fill from
        // the cache when offline.
        noticeRef.keepSynced(true);

        RecyclerView mPeopleRV = findViewById(R.id.myRecycleView);
        final ProgressBar progressBar = findViewById(R.id.npro);
        final TextView txtNoData = findViewById(R.id.txtNoData);
        // Keys are posting times in milliseconds: the reversed layout shows the newest first.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setReverseLayout(true);
        // Millisecond keys of equal length sort as text in numeric order, which orderByKey relies
        // on; stackFromEnd keeps a short reversed list against the top of the screen.
        linearLayoutManager.setStackFromEnd(true);
        mPeopleRV.setLayoutManager(linearLayoutManager);

        FirebaseRecyclerOptions<Notification> options = new FirebaseRecyclerOptions.Builder<Notification>()
                .setQuery(noticeRef.orderByKey(), Notification.class).build();

        mPeopleRVAdapter = new FirebaseRecyclerAdapter<Notification, EventListActivity.NotificationViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull EventListActivity.NotificationViewHolder holder, int position, @NonNull Notification model) {
                holder.setTitle(model.getTitle());
                holder.setDesc(model.getDesc());
                holder.setDate("Date: " + model.getDate());
                // The key is read when the row is bound and then captured, so the delete dialog
                // removes the notice this row showed.
                final String key = getRef(position).getKey();
                holder.mView.setOnLongClickListener(v -> {
                    if (canPost) {
                        // Removing the node makes the adapter drop the row and call onDataChanged,
                        // which stores the lower count.
                        new AlertDialog.Builder(NoticeBoardActivity.this)
                                .setTitle("Confirm Delete")
                                .setMessage("Are you sure you want to Delete ?")
                                .setPositiveButton("Delete", (dialog, which) -> noticeRef.child(key).removeValue())
                                .setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss())
                                .show();
                    }
                    // Consuming the long press for everyone stops it from also acting as a click,
                    // even when no dialog opens.
                    return true;
                });
            }

            @NonNull
            @Override
            public EventListActivity.NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_event_item, parent, false);
                return new EventListActivity.NotificationViewHolder(view);
            }

            @Override
            public void onDataChanged() {
                // This runs after each batch of changes, including the first load, so the bar is
                // hidden once data or an empty result arrives.
                super.onDataChanged();
                progressBar.setVisibility(View.GONE);
                txtNoData.setVisibility(getItemCount() < 1 ? View.VISIBLE : View.GONE);
                // The stored count is the number of notices at the latest change, so a deletion
                // lowers it just as a post raises it.
                Paper.book().write("notice_board_badge", getItemCount());
            }
        };
        mPeopleRV.setAdapter(mPeopleRVAdapter);
    }

    private void showPostDialog() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding values are pixels, not dp, so the spacing varies with screen density.
        linearLayout.setPadding(30, 20, 30, 20);
        final EditText editTitle = new EditText(this);
        editTitle.setHint("Title");
        final EditText editDesc = new EditText(this);
        editDesc.setHint("Notice");
        linearLayout.addView(editTitle);
        linearLayout.addView(editDesc);

        new AlertDialog.Builder(this)
                .setTitle("Post Notice")
                .setView(linearLayout)
                .setPositiveButton("Post", (dialog, which) -> {
                    String title = editTitle.getText().toString().trim();
                    String desc = editDesc.getText().toString().trim();
                    // The dialog closes after this handler either way, so blank input only shows
                    // the toast and writes nothing.
                    if (title.isEmpty() || desc.isEmpty()) {
                        Toast.makeText(this, "Field can't be Blank", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("title", title);
                    hashMap.put("desc", desc);
                    // Today's date in dd-MM-yyyy, the same form the picker in NewEventActivity
                    // writes.
                    hashMap.put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date()));
                    noticeRef.child(String.valueOf(System.currentTimeMillis())).setValue(hashMap);
                    // The toast shows as soon as the write is started, without waiting for it to
                    // finish.
                    Toast.makeText(this, "Notice Posted", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter attaches its database listener here and detaches it in onStop, so the list
        // updates only while the screen is visible.
        mPeopleRVAdapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        mPeopleRVAdapter.stopListening();
    }
}
