/*
 * Shows the records under the Firebase "Notifications" node as a live list, each row filled with
 * the title, description and date from a Notification model. onCreate shows a toast when the
 * connectivity checks fail. It then builds a key-ordered query and wires it into a
 * FirebaseRecyclerAdapter whose rows are NotificationViewHolder instances. It also shows a
 * progress bar that is hidden after five seconds. The adapter receives database updates only
 * between onStart and onStop, so it must exist before onStart runs, which creating it in onCreate
 * ensures.
 */
package com.selmelor;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

public class NotificationsActivity extends AboutActivity {

    private RecyclerView mPeopleRV;

    private DatabaseReference mDatabase;

    private FirebaseRecyclerAdapter<Notification, NotificationViewHolder> mPeopleRVAdapter;

    public boolean handler1, handler2;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // Check Connectivity to WIFI or Mobile Data
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The toast shows when either network type is not reported at all. Otherwise it shows only
        // when both types are reported and neither is connected. Setup continues either way, so
        // the warning never stops the list from loading.
        if (networkInfo == null | mobileInfo == null) {
            Toast.makeText(getApplicationContext(), "No Internet Connection",
                    Toast.LENGTH_LONG).show();

        }// neither WIFI nor Mobile Data is connected
        else if (!(networkInfo.isConnected() | mobileInfo.isConnected())) {
            Toast.makeText(getApplicationContext(), "No Internet Connection",
                    Toast.LENGTH_LONG).show();
        }
        setTitle("Notifications");
        mDatabase = FirebaseDatabase.getInstance().getReference().child("Notifications");
        // keepSynced asks the client to keep this path's data current locally even when no
        // listener is attached, so later visits can fill the list from local data first.
        mDatabase.keepSynced(true);
        mPeopleRV = findViewById(R.id.myRecycleView);
        // orderByKey sorts children by key in ascending order. With the reversed layout set below,
        // the child with the highest key is drawn at the top.
        Query query = FirebaseDatabase.getInstance()
                .getReference().child("Notifications").orderByKey();
        mPeopleRV.hasFixedSize();
        mPeopleRV.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Remember this is reverse layout so we need to set true
        linearLayoutManager.setReverseLayout(true);
        // Newest entries shown first
        linearLayoutManager.setStackFromEnd(true);
        mPeopleRV.setLayoutManager(linearLayoutManager);

        FirebaseRecyclerOptions<Notification> personsOptions = new FirebaseRecyclerOptions.Builder<Notification>()
                .setQuery(query, Notification.class)
                .build();

        // onCreateViewHolder inflates the row layout without attaching it to the parent, because
        // RecyclerView attaches rows itself. onBindViewHolder copies the model's three strings
        // into the holder for each position the list draws.
        mPeopleRVAdapter = new FirebaseRecyclerAdapter<Notification, NotificationsActivity.NotificationViewHolder>(personsOptions) {

            @Override
            protected void onBindViewHolder(@NonNull NotificationsActivity.NotificationViewHolder holder, int position, @NonNull Notification model) {

                // Bind the Notification object to the holder
                holder.setTitle(model.getTitle());
                holder.setDesc(model.getDesc());
                holder.setDate(model.getDate());
            }

            @NonNull
            @Override
            public NotificationsActivity.NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.notifications, parent, false);
                return new NotificationViewHolder(view);
            }
        };
        mPeopleRV.setAdapter(mPeopleRVAdapter);
        mPeopleRV.invalidate();

        // GET PROGRESS BAR
        progressBar = findViewById(R.id.npro);
        progressBar.setVisibility(View.VISIBLE);

        // The adapter has no rows yet at this point. Rows arrive only after startListening runs in
        // onStart.
        mPeopleRVAdapter.notifyDataSetChanged();
        // The spinner is hidden after a fixed 5000 ms whether or not any rows have arrived.
        // postDelayed returns true when the task was queued, and handler2 keeps that boolean.
        handler2 = new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        }, 5000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // From here the adapter attaches its query listener and updates rows as children are
        // added, changed or removed.
        mPeopleRVAdapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the adapter's listener while the activity is not visible, so no updates reach
        // the list until the next onStart.
        mPeopleRVAdapter.stopListening();
    }

    /**
     * Keeps the row's root view. Each setter looks up its TextView by id on every call rather than
     * caching it.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {

        View mView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }
        public void setTitle(String title){
            TextView field = mView.findViewById(R.id.title);
            field.setText(title);

        }
        public void setDate(String date){
            TextView field = mView.findViewById(R.id.date);
            field.setText(date);

        }
        public void setDesc(String desc){
            TextView field = mView.findViewById(R.id.desc);
            field.setText(desc);

        }

    }

}
