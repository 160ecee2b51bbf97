/*
 * Shows the events stored under Session_Data/Events as a live, newest-first list, and lets an
 * admin add, edit, delete, clear or announce them. onCreate builds a FirebaseUI adapter over a
 * key-ordered query, and onStart and onStop start and stop its listening, so rows update only
 * while the screen is visible. Each bound row reads its database key as a millisecond time for the
 * post date. For admins, a long press on a row opens a popup menu that leads to openDeleteDialog,
 * NewEventActivity or SendNotificationActivity. The admin-only controls read the shared
 * AnalyticsApplication.isAdminAccess flag where each one is created or used.
 */
package com.selmelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventListActivity extends AboutActivity {

    /**
     * Used only to keep the Events node synced in the local cache; the list's query is built from
     * personsRef instead.
     */
    private DatabaseReference mDatabase;

    private RecyclerView mPeopleRV;
    public boolean handler1;
    public boolean handler2;

    private ProgressBar progressBar;
    private FloatingActionButton fab;


    /**
     * Created in onCreate and started and stopped in onStart and onStop, so it must exist before
     * onStart runs.
     */
    private FirebaseRecyclerAdapter<Notification, NotificationViewHolder> mPeopleRVAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);
        setTitle("Events");

        fab = findViewById(R.id.fab);
        // The add button is shown only with admin access; otherwise it keeps whatever visibility
        // the layout gives it.
        if (AnalyticsApplication.isAdminAccess) {
            fab.show();
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(EventListActivity.this, NewEventActivity.class));
            }
        });

        // Network Info
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Either lookup returns null when the device lacks that network type, which the check
        // below allows for.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A network type the device lacks counts as not connected, so the toast appears only when
        // neither is connected.
        if (!((wifi != null && wifi.isConnected()) | (mobile != null && mobile.isConnected()))) {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        mDatabase = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Session_Data").child("Events");
        // keepSynced keeps this node's data current in the offline cache even while no listener is
        // attached.
        mDatabase.keepSynced(true);

        mPeopleRV = findViewById(R.id.myRecycleView);
        progressBar = findViewById(R.id.npro);

        final DatabaseReference personsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Session_Data").child("Events");


        // Key order is ascending; because keys are read as millisecond times when binding, this
        // runs from oldest to newest.
        final Query query = personsRef.orderByKey();
        mPeopleRV.hasFixedSize();
        mPeopleRV.setNestedScrollingEnabled(false);


        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Reverse layout together with stack-from-end draws the last item, the one with the
        // largest key, at the top, so the newest event appears first.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);


        mPeopleRV.setLayoutManager(linearLayoutManager);

        // FirebaseUI maps each child under the query to a Notification and keeps the adapter in
        // step with additions, changes and removals.
        FirebaseRecyclerOptions personsOptions = new FirebaseRecyclerOptions.Builder<Notification>().setQuery(query, Notification.class).build();


        mPeopleRVAdapter = new FirebaseRecyclerAdapter<Notification, NotificationViewHolder>(personsOptions) {
            @Override
            protected void onBindViewHolder(final NotificationViewHolder holder, final int position, @NonNull final Notification model) {
                holder.setTitle(model.getTitle());
                holder.setDesc(model.getDesc());
                holder.setDate("Event On: " + model.getDate());
                // The row's database key is taken as a millisecond time; a key that is not a
                // decimal long makes parseLong throw NumberFormatException during binding.
                holder.setPostDate("Post Date: " + parseDate(Long.parseLong(mPeopleRVAdapter.getRef(position).getKey())));

                // Holders are recycled, so the listener is set again on every bind. It captures
                // this bind's model and reads the holder's position when a menu item is chosen.
                holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // Admin access is checked at press time; non-admins still get true back,
                        // so the long press is consumed without showing a menu.
                        if (AnalyticsApplication.isAdminAccess) {
                            PopupMenu popup = new PopupMenu(EventListActivity.this, holder.mView);
                            //inflating menu from xml resource
                            popup.inflate(R.menu.timetable_options_menu);

                            //adding click listener
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // A row removed while its menu was open has no position any more: nothing is done.
                                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                                    switch (item.getItemId()) {
                                        case R.id.action_delete:
                                            // Uses the holder's current position, not the one
                                            // captured at bind time.
                                            openDeleteDialog(holder.getAdapterPosition(), mPeopleRVAdapter, personsRef);
                                            return true;
                                        case R.id.action_edit:
                                            Intent intent = new Intent(EventListActivity.this, NewEventActivity.class);
                                            // Hands the existing event's key, title, description
                                            // and date to NewEventActivity for editing.
                                            intent.putExtra("key", mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey() + "");
                                            intent.putExtra("title", model.getTitle());
                                            intent.putExtra("desc", model.getDesc());
                                            intent.putExtra("date", model.getDate());
                                            startActivity(intent);
                                            return true;
                                        case R.id.action_send_notification:
                                            // Tags the request with the action event and carries
                                            // this event's title and description as the message
                                            // text.
                                            startActivity(new Intent(EventListActivity.this, SendNotificationActivity.class)
                                                    .putExtra("action", "event")
                                                    .putExtra("msgTitle", model.getTitle())
                                                    .putExtra("msgDesc", model.getDesc()));
                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });
                            //displaying the popup
                            popup.show();

                        }


                        return true;
                    }
                });
            }

            @NonNull
            public NotificationViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_event_item, parent, false);
                return new NotificationViewHolder(view);
            }

            @Override
            public void onDataChanged() {
                super.onDataChanged();
                progressBar.setVisibility(View.GONE);
                TextView txtNoData = findViewById(R.id.txtNoData);
                if (getItemCount() < 1) {
                    txtNoData.setVisibility(View.VISIBLE);
                } else {
                    txtNoData.setVisibility(View.GONE);
                }
            }
        };

        // Listening starts only in onStart, so the adapter holds no rows yet at this point.
        mPeopleRV.setAdapter(mPeopleRVAdapter);
        mPeopleRV.invalidate();
        mPeopleRVAdapter.notifyDataSetChanged();
    }

    /**
     * Each setter finds its TextView in the row view on every call instead of caching it.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        View mView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        public void setTitle(String title) {
            TextView txtTitle = mView.findViewById(R.id.title);
            txtTitle.setText(title);
        }

        public void setDate(String date) {
            TextView txtDate = mView.findViewById(R.id.date);
            txtDate.setText(date);
        }

        public void setPostDate(String postDate) {
            TextView txtPostDate = mView.findViewById(R.id.postDate);
            txtPostDate.setText(postDate);
        }

        public void setDesc(String desc) {
            TextView txtDesc = mView.findViewById(R.id.desc);
            txtDesc.setText(desc);
        }
    }

    /**
     * The key is looked up at the given position only when the user confirms, so that position
     * must still be valid then. Any exception, such as a position out of range, is logged and
     * followed by a full refresh. The FirebaseUI adapter also updates itself once the removal
     * reaches its query.
     */
    public void openDeleteDialog(final int position, final FirebaseRecyclerAdapter recyclerAdapter,
                                 final DatabaseReference databaseReference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setTitle("Confirm Delete")
                .setCancelable(true)
                .setMessage("Are you sure you want to Delete ?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The key is taken from the activity's own adapter, not from the
                            // recyclerAdapter parameter.
                            String key = mPeopleRVAdapter.getRef(position).getKey();
                            databaseReference.child(key).removeValue();

                            recyclerAdapter.notifyDataSetChanged();
                            recyclerAdapter.notifyItemChanged(position);
                            recyclerAdapter.notifyItemRangeChanged(position, recyclerAdapter.getItemCount());
                            recyclerAdapter.notifyItemRemoved(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
        alert.show();
    }

    public String parseDate(long time) {
        // English month abbreviation, two-digit day, a comma and the year with no space after the
        // comma; a count of y other than two gives the full year in SimpleDateFormat.
        String pattern = "MMM dd,yyy";
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(time));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is built in onCreate, which always runs before onStart.
        mPeopleRVAdapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here detaches the database listeners while the activity is not visible.
        mPeopleRVAdapter.stopListening();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without admin access no items are added, so the clear-all action never appears for
        // non-admins.
        if (AnalyticsApplication.isAdminAccess) {
            // Inflate the menu; this adds items to the action bar if it is present.
            this.getMenuInflater().inflate(R.menu.menu_notice_board, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_clear_all) {
            // Admin access is checked again before the confirmation dialog is offered.
            if (AnalyticsApplication.isAdminAccess) {
                new AlertDialog.Builder(this).setTitle("Confirm Clear All")
                        .setCancelable(false)
                        .setMessage("Are you sure you want to delete all without backup?")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Removes the whole Events node in one write. The success and
                                    // failure toasts come from the Task that the write returns,
                                    // while the catch covers only exceptions thrown while starting
                                    // the call.
                                    FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                                            .child("Session_Data").child("Events").removeValue()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    Toast.makeText(EventListActivity.this, "Deleted All", Toast.LENGTH_SHORT).show();

                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Toast.makeText(EventListActivity.this,
                                                    "Unable to delete.. Try Again later", Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(EventListActivity.this,
                                            "Unable to delete.. Try Again later", Toast.LENGTH_SHORT).show();
                                }

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Clear-all is reported as handled even when admin access is off and nothing happens.
        return true;
    }
    @Override
    public void onBackPressed() {
        // finishAfterTransition lets any shared-element return transition run before the activity
        // closes.
        ActivityCompat.finishAfterTransition(this);
    }
}
