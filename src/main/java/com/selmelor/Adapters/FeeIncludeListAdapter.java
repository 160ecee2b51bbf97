/*
 * Renders a list of FeeIndex entries as fee rows and lets the user mark unpaid rows for payment.
 * onBindViewHolder fills each row with its 1-based number, description, amount and a coloured
 * status. It also attaches a click handler that flips the entry's selected flag under ordering
 * rules and updates that row's background and icons directly, without notifying the adapter. The
 * list sits in a static field, so the selection flags written on its FeeIndex objects can be read
 * by other code through FeeIncludeListAdapter.feeIndexList. onCreateViewHolder also builds
 * Firebase references and starts a one-shot read that copies Master_Password from
 * Admin_Panel/Admin_Login into ADMIN_PASSWORD.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Model.FeeIndex;
import com.selmelor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FeeIncludeListAdapter extends RecyclerView.Adapter<FeeIncludeListAdapter.PlacesListViewHolder> {

    /**
     * Static and overwritten by every constructor call, so all instances read the list of the most
     * recently constructed adapter; the selected flags set on click live on these FeeIndex
     * objects.
     */
    public static ArrayList<FeeIndex> feeIndexList;
    String ADMIN_EMAIL;
    /**
     * Filled asynchronously by the read started in onCreateViewHolder, so it stays null until the
     * first successful read returns.
     */
    String ADMIN_PASSWORD;
    private EditText editEmail, editPassword, editInfo;
    public DatabaseReference mDatabaseRef;
    Query personsQuery;
    Context context;
    private DatabaseReference feeClassesRef;

    public FeeIncludeListAdapter(ArrayList<FeeIndex> feeIndexList, Context context) {
        FeeIncludeListAdapter.feeIndexList = feeIndexList;
        this.context = context;
    }

    @NonNull
    @Override
    public PlacesListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        feeClassesRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Teachers_Info");

        // Building the query only describes it; the Firebase SDK reads nothing until a listener is
        // attached to personsQuery.
        personsQuery = feeClassesRef.orderByKey();

        mDatabaseRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Admin_Panel").child("Admin_Login");
        // This runs on each holder creation, so it reads the node once rather than leaving a
        // listener behind. Each read overwrites ADMIN_PASSWORD with the Master_Password child.
        mDatabaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // When the node is missing, the previous value of ADMIN_PASSWORD is kept.
                if (dataSnapshot.exists()) {
                    try {
                        // A missing child yields null; a value that can't be converted to String
                        // makes getValue throw, and the catch leaves the earlier value in place.
                        ADMIN_PASSWORD = dataSnapshot.child("Master_Password").
                                getValue(String.class);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

            }

            // A cancelled or denied read is ignored, leaving ADMIN_PASSWORD unchanged.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_fee_item, parent, false);

        return new PlacesListViewHolder(view);
    }

    /**
     * NewApi is suppressed because Context.getColor(int), used for the red and orange cases,
     * exists only from API 23.
     */
    @SuppressLint({"CheckResult", "NewApi"})
    @Override
    public void onBindViewHolder(@NonNull final PlacesListViewHolder holder, final int position) {

        try {
            // Positions start at 0, so the first row shows "1".
            holder.txtIndex.setText((position + 1) + "");
            holder.txtFeeDesc.setText(feeIndexList.get(position).getFeeDesc());

            // Appending an empty string turns the amount into text whatever type getFeeValue
            // returns, so setText never treats it as a resource id.
            holder.txtFeeValue.setText(feeIndexList.get(position).getFeeValue() + "");

            // The comparison is exact and case-sensitive: "Paid" gets green text and the tick,
            // "UnPaid" red text and the cross, and any other text, such as "paid", orange text and
            // the cross.
            if (feeIndexList.get(position).getFeeStatus().equals("Paid")) {
                holder.txtFeeStatus.setTextColor(context.getResources().getColor(R.color.Green));
                holder.txtFeeStatus.setText(feeIndexList.get(position).getFeeStatus() + "");
                holder.imgFeeTrue.setVisibility(View.VISIBLE);
            } else if (feeIndexList.get(position).getFeeStatus().equals("UnPaid")) {
                holder.txtFeeStatus.setTextColor(context.getColor(android.R.color.holo_red_dark));
                holder.txtFeeStatus.setText(feeIndexList.get(position).getFeeStatus() + "");
                holder.imgFeeFalse.setVisibility(View.VISIBLE);
            } else {
                holder.txtFeeStatus.setTextColor(context.getColor(android.R.color.holo_orange_dark));
                holder.txtFeeStatus.setText(feeIndexList.get(position).getFeeStatus() + "");
                holder.imgFeeFalse.setVisibility(View.VISIBLE);
            }

            // The handler uses the position captured at bind time, which gives it both the entry
            // and its neighbours above and below.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps on paid rows do nothing.
                    if (!feeIndexList.get(position).getFeeStatus().equals("Paid")) {
                        // Unpaid months must be selected in order, without gaps
                        if (position == 0 || feeIndexList.get(position - 1).isSelected() || feeIndexList.get(position - 1).getFeeStatus().equals("Paid")) {

                            // A row can change only when it is the last one or the row below isn't
                            // selected, so deselection works only from the bottom of a run.
                            // Example with four unpaid rows and rows 0 and 1 selected: tapping 1
                            // deselects it, tapping 0 is refused, tapping 2 selects it, and
                            // tapping 3 is refused because row 2 is neither selected nor paid.
                            if (feeIndexList.size() - 1 == position || !feeIndexList.get(position + 1).isSelected()) {
                                feeIndexList.get(position).setSelected(!feeIndexList.get(position).isSelected());

                                // A selected row gets the chat_bg_3 background; an unselected one
                                // goes back to white.
                                holder.layoutItem.setBackgroundColor(feeIndexList.get(position).isSelected() ? context.getColor(R.color.chat_bg_3) : Color.WHITE);

                                // While a row is selected, the pay icon replaces the cross;
                                // deselecting swaps them back.
                                holder.imgFeeFalse.setVisibility(feeIndexList.get(position).isSelected() ? View.GONE : View.VISIBLE);

                                holder.imgFeePay.setVisibility(feeIndexList.get(position).isSelected() ? View.VISIBLE : View.GONE);
                            } else {
                                // Reached when the row below is selected, since changing this row
                                // would leave a gap in the run.
                                Toast.makeText(context, "You can not skip unpaid month", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Reached when the row above is unpaid and not selected.
                            Toast.makeText(context, "Please select first recent unpaid month... You can not skip unpaid month", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void setIndexDrawable(String value, ImageView imageView) {
        ColorGenerator.MATERIAL.getRandomColor();
        // The circle is drawn with the constant ARGB colour 0xFFF44336 behind the given text,
        // whatever getRandomColor returns.
        TextDrawable drawable = TextDrawable.builder().buildRound(value, 0xFFF44336);
        imageView.setImageDrawable(drawable);
    }

    @Override
    public int getItemCount() {
        return feeIndexList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id identifies a slot rather than a particular fee entry.
        return position;
    }

    /**
     * Using the position as the view type gives each row its own type, so a holder is rebound only
     * to the same position and the visibilities set while binding never carry over to another row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Takes milliseconds since the epoch and formats them in the default time zone with English
     * month abbreviations; SimpleDateFormat prints the full year for "yyy" because it truncates
     * only when exactly two y's are given.
     */
    public String parseDate(long time) {
        String outputPattern = "MMM dd, yyy";
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.ENGLISH);

        Date date = new Date(time);
        return outputFormat.format(date);
    }

    /**
     * Looks up each row's views once, so binding can set them without searching the layout again.
     */
    public class PlacesListViewHolder extends RecyclerView.ViewHolder {

        View mView;
        LinearLayout layoutItem;
        TextView txtIndex, txtFeeDesc, txtFeeValue, txtFeeStatus;
        ImageView imgFeeTrue, imgFeeFalse, imgFeePay;

        public PlacesListViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

            layoutItem = itemView.findViewById(R.id.layoutItem);
            txtIndex = itemView.findViewById(R.id.txtIndex);
            txtFeeDesc = mView.findViewById(R.id.txtFeeDesc);
            txtFeeValue = mView.findViewById(R.id.txtFeeValue);
            txtFeeStatus = mView.findViewById(R.id.txtFeeStatus);
            imgFeeTrue = mView.findViewById(R.id.imgFeeTrue);
            imgFeeFalse = mView.findViewById(R.id.imgFeeFalse);
            imgFeePay = mView.findViewById(R.id.imgFeePay);
        }
    }
}
