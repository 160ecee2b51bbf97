/*
 * Binds a list of key-people entries (post title, name, phone, photo) into RecyclerView rows and,
 * for admin users, adds long-press actions. A long press on the photo opens
 * StudentAddImageActivity to replace it. A long press on the row opens a popup menu that either
 * deletes the entry from the Firebase node KPS_School_APP/School_Profile/Key_People or opens
 * AddKeyPeopleActivity with the entry's fields. The reference to that node is set in
 * onCreateViewHolder and shared by the delete and single-field edit dialogs, so those dialogs need
 * at least one view holder to have been created first.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.AddKeyPeopleActivity;
import com.selmelor.AnalyticsApplication;
import com.selmelor.Common.Common;
import com.selmelor.Model.KeyPeopleModel;
import com.selmelor.NotificationModel.DataMessage;
import com.selmelor.NotificationModel.FCMResponse;
import com.selmelor.NotificationModel.Token;
import com.selmelor.R;
import com.selmelor.Remote.IFCMDataService;
import com.selmelor.StudentAddImageActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KeyPeopleAdapter extends RecyclerView.Adapter<KeyPeopleAdapter.PlacesListViewHolder> {


    /**
     * Rows are read from this list by position; the adapter never adds to it or removes from it,
     * so the caller keeps it in step with the database.
     */
    ArrayList<KeyPeopleModel> peopleList;
    Context context;
    Query personsQuery;
    private DatabaseReference keyPeopleRef;
    /**
     * Holds the text box of the most recent edit dialog so its Save handler can read it; opening
     * another dialog replaces it.
     */
    private EditText editInfo;

    public KeyPeopleAdapter(ArrayList<KeyPeopleModel> peopleList, Context context) {
        this.peopleList = peopleList;
        this.context = context;
    }

    @Override
    public PlacesListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rebuilt on every holder creation, always to the same path; the delete and edit dialogs
        // use whichever instance was assigned last.
        keyPeopleRef = FirebaseDatabase.getInstance().getReference()
                .child("KPS_School_APP")
                .child("School_Profile")
                .child("Key_People");

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_key_people_item,
                        parent, false);
        return new PlacesListViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final PlacesListViewHolder holder, final int position) {

        try {
            // The listeners below capture this position and look the entry up again when clicked,
            // so they act on whatever entry is at that index at click time.
            holder.txtPostTitle.setText(peopleList.get(position).getPostTitle());
            holder.txtPostName.setText(peopleList.get(position).getName());

            // The admin flag is checked at bind time, so the photo listener is attached only if
            // admin access was on when the row was bound.
            if (AnalyticsApplication.isAdminAccess) {
                holder.imgPost.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Passes the entry's database key and a file name built from its title,
                        // e.g. title "Principal" gives fileName "Principal_photo", with useIn
                        // "Key_People" as the target section.
                        context.startActivity(new Intent(context, StudentAddImageActivity.class)
                                .putExtra("useIn", "Key_People")
                                .putExtra("fileName", peopleList.get(position).getPostTitle() + "_photo")
                                .putExtra("key", peopleList.get(position).getKey()));
                        return true;
                    }
                });
            }

            // The phone is prefixed with "M: ", e.g. "98765" shows as "M: 98765".
            holder.txtPostPhone.setText("M: " + peopleList.get(position).getPhone());

            // Always returns true, so the long press is consumed even for non-admins, who simply
            // get no menu.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (AnalyticsApplication.isAdminAccess) {
                        PopupMenu menu = new PopupMenu(context, holder.mView);
                        menu.inflate(R.menu.keypeople_options_menu);
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_delete:
                                        // Hands over this adapter and the shared Key_People
                                        // reference so the dialog can remove the child and refresh
                                        // the list.
                                        openDeleteDialog(position, KeyPeopleAdapter.this, keyPeopleRef);
                                        return true;
                                    case R.id.action_edit:
                                        Intent myIntent = new Intent(context, AddKeyPeopleActivity.class);
                                        // Appending "" turns a null key into the text "null"
                                        // rather than a null extra.
                                        myIntent.putExtra("key", peopleList.get(position).getKey() + "");
                                        myIntent.putExtra("title", peopleList.get(position).getPostTitle());
                                        myIntent.putExtra("name", peopleList.get(position).getName());
                                        myIntent.putExtra("phone", peopleList.get(position).getPhone());
                                        myIntent.putExtra("image", peopleList.get(position).getImage());
                                        context.startActivity(myIntent);
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        });
                        menu.show();
                    }

                    return true;
                }
            });

            // Uses the same grey account icon while the image loads and when loading fails.
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.ic_account_box_grey_24dp);
            options.error(R.drawable.ic_account_box_grey_24dp);

            Glide
                    .with(context)
                    .setDefaultRequestOptions(options)
                    .load(peopleList.get(position).getImage())
                    .into(holder.imgPost);

        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught here; any other exception from binding
            // propagates.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return peopleList.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids and view types both equal the position, so each row has its own view type and
        // RecyclerView only reuses a holder for the same position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Admin-only dialog that edits one field of one entry: the trimmed text is written to
     * Key_People/<key>/<infoTitle>, and the list is then redrawn. It relies on keyPeopleRef, which
     * is assigned in onCreateViewHolder.
     */
    public void showEditDialog(String info, final String infoTitle, final String key) {

        if (AnalyticsApplication.isAdminAccess) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(30, 20, 30, 20);

            editInfo = new EditText(context);
            editInfo.setMaxLines(1);
            // A single-line text field whose input type is the email-subject variation.
            editInfo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
            editInfo.setText(info);
            linearLayout.addView(editInfo);

            builder.setMessage("Edit " + infoTitle + " and click on Save");
            builder.setTitle("Edit " + infoTitle);
            // Not cancellable, so the dialog closes only through Save or Cancel.
            builder.setCancelable(false);

            builder.setView(editInfo);
            // This second call replaces the view set just above, so the padded layout that wraps
            // editInfo becomes the dialog content.
            builder.setView(linearLayout);

            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String infoValue = editInfo.getText().toString().trim();

                    // setValue runs asynchronously; the toast and redraw below happen without
                    // waiting for the write to finish.
                    keyPeopleRef.child(key).child(infoTitle).setValue(infoValue);

                    Toast.makeText(context, "Info Updated", Toast.LENGTH_LONG).show();

                    notifyDataSetChanged();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Asks for confirmation, then removes the child whose key belongs to the entry at position.
     * peopleList is not changed here, so the notify calls redraw from the list as it stands.
     */
    public void openDeleteDialog(final int position, final KeyPeopleAdapter recyclerAdapter,
                                 final DatabaseReference personsRef) {
        new AlertDialog.Builder(context)
                .setTitle("Confirm Delete")
                .setCancelable(true)
                .setMessage("Are you sure you want to Delete ?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The key is read when Delete is pressed, not when the dialog opened.
                        String key = peopleList.get(position).getKey();
                        personsRef.child(key).removeValue();
                        recyclerAdapter.notifyDataSetChanged();
                        recyclerAdapter.notifyItemChanged(position);
                        recyclerAdapter.notifyItemRangeChanged(position, recyclerAdapter.getItemCount());
                        recyclerAdapter.notifyItemRemoved(position);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Looks up the FCM token stored under KPS_School_APP/FCM_Tokens/<uid> and sends that device a
     * data message saying its permission request was accepted, addressed to name. Because
     * addValueEventListener stays attached, each later change to that token node sends the message
     * again.
     */
    private void sendNotificationViaUID(String uid, final String name) {

        final IFCMDataService mFCMDataService;

        mFCMDataService = Common.getFCMService();

        // Ordering by key and matching uid selects at most one child, since keys under a node are
        // unique.
        FirebaseDatabase.getInstance().getReference()
                .child("KPS_School_APP")
                .child("FCM_Tokens")
                .orderByKey()
                .equalTo(uid)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {

                                Token token = dataSnapshot1.getValue(Token.class);

                                Map<String, String> content = new HashMap<>();

                                content.put("title", "Permission request accepted");
                                content.put("body", "Dear " + name + " now you can access your account. Your permission is accepted");

                                DataMessage dataMessage = null;

                                if (token != null) {
                                    // If the token entry cannot be mapped, dataMessage stays null
                                    // and is still passed to the service below.
                                    dataMessage = new DataMessage(token.getToken(), content);
                                }

                                Log.i("ERROR", "token recieved");

                                mFCMDataService.sendDataMessage(dataMessage)
                                        .enqueue(new Callback<FCMResponse>() {
                                            @Override
                                            public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                                                try {
                                                    // Shows the success toast only when the response
                                                    // reports success == 1; any exception, such as a
                                                    // null body on an unsuccessful HTTP response, is
                                                    // only printed.
                                                    if (response.body().success == 1) {
                                                        Toast.makeText(context, "Permission Request Sent", Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(context, "Failed to send Request..!\n" + response, Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<FCMResponse> call, Throwable t) {
                                                Log.i("ERROR", t.getMessage());
                                            }
                                        });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    public String parseDate(long time) {
        // Formats with English month abbreviations regardless of the device locale.
        return new SimpleDateFormat("MMM dd, yyy", Locale.ENGLISH).format(new Date(time));
    }

    /**
     * Finds the photo and the three text views once per row view, so binding does not search the
     * layout again.
     */
    public class PlacesListViewHolder extends RecyclerView.ViewHolder {

        ImageView imgPost;
        TextView txtPostTitle, txtPostName, txtPostPhone;
        View mView;

        public PlacesListViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

            imgPost = mView.findViewById(R.id.imgPost);
            txtPostTitle = mView.findViewById(R.id.txtPostTitle);
            txtPostName = mView.findViewById(R.id.txtPostName);
            txtPostPhone = mView.findViewById(R.id.txtPostPhone);
        }
    }
}
