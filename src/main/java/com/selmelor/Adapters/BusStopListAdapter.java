/*
 * A RecyclerView adapter that lists bus stops with a 1-based index, name, optional description,
 * morning and evening times and fare. When admin access is set, a long press opens a popup menu.
 * Delete asks for confirmation and then removes Bus_Stops/<stopId> from the Firebase Realtime
 * Database. Edit opens AddBusStopActivity with the stop's fields as extras. showEditDialog writes
 * one field of a stop through the same busStopsRef, which is only assigned in onCreateViewHolder.
 * sendNotificationViaUID looks up a user's FCM token and posts a data message through a Retrofit
 * service, and parseDate formats epoch milliseconds.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.AddBusStopActivity;
import com.selmelor.AnalyticsApplication;
import com.selmelor.Common.Common;
import com.selmelor.Model.BusStop;
import com.selmelor.NotificationModel.DataMessage;
import com.selmelor.NotificationModel.FCMResponse;
import com.selmelor.NotificationModel.Token;
import com.selmelor.R;
import com.selmelor.Remote.IFCMDataService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BusStopListAdapter extends RecyclerView.Adapter<BusStopListAdapter.PlacesListViewHolder> {

    ArrayList<BusStop> busStopArrayList;
    Context context;


    /**
     * Null until the first onCreateViewHolder call; showEditDialog and the delete path both write
     * through this reference.
     */
    public DatabaseReference busStopsRef;
    Query personsQuery;
    private EditText editInfo, editEmail, editPassword;
    String ADMIN_EMAIL, ADMIN_PASSWORD;


    public BusStopListAdapter(ArrayList<BusStop> busStopList, Context context) {
        busStopArrayList = busStopList;
        this.context = context;
    }

    @NotNull
    @Override
    public PlacesListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        busStopsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Bus_Schedule").child("Bus_Stops");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bus_stop_item, parent, false);
        return new PlacesListViewHolder(view);

    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(PlacesListViewHolder holder, final int position) {


        // The index is 1-based, so position 0 shows "1".
        holder.txtIndex.setText(String.valueOf(position + 1));
        holder.txtStopName.setText(busStopArrayList.get(position).getStopName());

        // An empty description collapses the view with GONE so it takes no space, and the other
        // branch only sets the text.
        if (!busStopArrayList.get(position).getStopDesc().isEmpty())
            holder.txtStopDesc.setText(busStopArrayList.get(position).getStopDesc());
        else
            holder.txtStopDesc.setVisibility(View.GONE);
        holder.txtMorningTime.setText(busStopArrayList.get(position).getMorningTime());
        holder.txtEveningTime.setText(busStopArrayList.get(position).getEveningTime());
        holder.txtBusFare.setText(busStopArrayList.get(position).getBusFare());


        // The listener returns true even when admin access is off, so the long press is always
        // consumed and no click follows it.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The static admin flag is read when the press happens, not when the row is bound.
                if (AnalyticsApplication.isAdminAccess) {


                    PopupMenu menu = new PopupMenu(context, holder.mView);
                    menu.inflate(R.menu.busschedule_options_menu);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {

                                case R.id.action_delete:

                                    // The position captured at bind time is passed on, and the
                                    // dialog uses it later to read the stop id.
                                    showDeleteDialog(busStopArrayList.get(position).getStopName(), position, BusStopListAdapter.this, busStopsRef);


                                    return true;


                                case R.id.action_edit:

                                    Intent intent = new Intent(context, AddBusStopActivity.class);

                                    // Both "key" and "stopId" carry the stop id, "key" as a
                                    // string, so a null id becomes "null" there. "class" is always
                                    // an empty string.
                                    intent.putExtra("key", "" + busStopArrayList.get(position).getStopId());
                                    intent.putExtra("stopId", busStopArrayList.get(position).getStopId());
                                    intent.putExtra("routeId", busStopArrayList.get(position).getRouteId());
                                    intent.putExtra("stopName", busStopArrayList.get(position).getStopName());
                                    intent.putExtra("stopDesc", busStopArrayList.get(position).getStopDesc());
                                    intent.putExtra("morningTime", busStopArrayList.get(position).getMorningTime());
                                    intent.putExtra("eveningTime", busStopArrayList.get(position).getEveningTime());
                                    intent.putExtra("busFare", busStopArrayList.get(position).getBusFare());
                                    intent.putExtra("class", "");

                                    context.startActivity(intent);

                                    return true;


                                default:
                                    break;
                            }

                            // Menu items not handled above return false, so the click is reported
                            // as not consumed.
                            return false;
                        }
                    });
                    menu.show();


                }
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return busStopArrayList.size();
    }


    public static class PlacesListViewHolder extends RecyclerView.ViewHolder {


        View mView;
        TextView txtStopName, txtStopDesc, txtMorningTime, txtEveningTime, txtBusFare, txtIndex;


        public PlacesListViewHolder(View view) {

            super(view);

            this.mView = view;

            txtStopName = view.findViewById(R.id.txtStopName);
            txtStopDesc = view.findViewById(R.id.txtStopDesc);
            txtMorningTime = view.findViewById(R.id.txtMorningTime);
            txtEveningTime = view.findViewById(R.id.txtEveningTime);
            txtBusFare = view.findViewById(R.id.txtBusFare);
            txtIndex = view.findViewById(R.id.txtIndex);


        }
    }


    // Confirm and delete the selected bus stop

    public void showDeleteDialog(final String itemName, final int position, final BusStopListAdapter recyclerAdapter, final DatabaseReference personsRef) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Are you sure you want to Delete ?");
        builder.setTitle("Warning..!! Delete " + itemName);

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                // The key is read from the list when Delete is pressed, at the position captured
                // when the row was bound.
                String key = busStopArrayList.get(position).getStopId();


                // Only the database node under the given reference is removed. This method leaves
                // busStopArrayList unchanged.
                personsRef.child(key).removeValue();

                // The list is unchanged, so these calls rebind rows from the same data.
                recyclerAdapter.notifyDataSetChanged();
                recyclerAdapter.notifyItemChanged(position);
                recyclerAdapter.notifyItemRangeChanged(position, recyclerAdapter.getItemCount());
                recyclerAdapter.notifyItemRemoved(position);

                Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show();


            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

            }
        });

        builder.show();
    }


    // Show a pop up dialog to edit a bus stop field
    public void showEditDialog(String itemName, String itemEditDetail, final String EditType, final String key) {

        // Without admin access nothing is shown and nothing is written.
        if (AnalyticsApplication.isAdminAccess) {


            AlertDialog.Builder builder = new AlertDialog.Builder(context);


            LinearLayout lay = new LinearLayout(context);
            lay.setOrientation(LinearLayout.VERTICAL);
            // The padding values are raw pixels, not density-independent units.
            lay.setPadding(30, 20, 30, 20);

            editInfo = new EditText(context);
            editInfo.setMaxLines(1);
            editInfo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
            editInfo.setText(itemEditDetail);
            lay.addView(editInfo);


            builder.setMessage("Edit " + EditType + " and click on Save");
            builder.setTitle("Edit " + itemName + " " + EditType);

            builder.setCancelable(false);
            builder.setView(editInfo);
            // The second setView replaces the first, so the dialog shows the padded layout that
            // already contains editInfo.
            builder.setView(lay);


            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    String info = editInfo.getText().toString().trim();
                    // EditType is used both as the label in the dialog text and as the child field
                    // name under Bus_Stops/<key>, and the trimmed input is stored there.
                    busStopsRef.child(key).child(EditType).setValue(info);


                    Toast.makeText(context, "Info Updated", Toast.LENGTH_LONG).show();
                    // The in-memory list is not changed here, so the rebind shows the same values
                    // until the list is refreshed.
                    notifyDataSetChanged();

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();

                }
            });

            builder.show();


        }

    }


    private void sendNotificationViaUID(final String uid, final String userName, final String action) {


        final IFCMDataService mFCMDataService;
        mFCMDataService = Common.getFCMService();

        // Ordering by key and matching uid returns at most one child. The listener is persistent,
        // so each later change to that token node runs the loop again and sends another message.
        FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("FCM_Tokens").orderByKey().equalTo(uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        final Token token = postSnapshot.getValue(Token.class);

                        Map<String, String> messageData = new HashMap<>();
                        messageData.put("title", "Permission request accepted");
                        messageData.put("action", action);
                        messageData.put("body", "Dear " + userName + " now you can access your account. Your permission is accepted");

                        DataMessage dataSend = null;
                        // With a null Token value, dataSend stays null and null is still passed to
                        // sendDataMessage.
                        if (token != null) {
                            dataSend = new DataMessage(token.getToken(), messageData);
                        }

                        Log.i("ERROR", "token recieved");

                        mFCMDataService.sendDataMessage(dataSend).enqueue(new Callback<FCMResponse>() {

                            @Override
                            public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {

                            }

                            @Override
                            public void onFailure(Call<FCMResponse> call, Throwable t) {
                                // Failures are only logged, with no retry.
                                Log.i("ERROR", t.getMessage());

                            }
                        });

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    public String parseDate(long time) {
        // Any count of y other than two prints the full year, so "yyy" shows all four digits.
        // Locale.ENGLISH fixes English month abbreviations, and the device's default time zone
        // applies.
        String pattern = "MMM dd, yyy";

        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        Date date = new Date(time);
        return dateFormat.format(date);
    }


    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is created per distinct position, and
        // onCreateViewHolder runs again each time, reassigning busStopsRef.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when stops before them are inserted or removed.
        return position;
    }
}
