/*
 * Lists fee transactions in one of two row layouts, chosen once by the constructor flag. The short
 * row shows description, date and amount. The detailed row shows student name, roll number,
 * amount, date and time, payment status, and opens TransactionDetailsActivity with the transaction
 * id on tap. Paid times are strings of epoch milliseconds, parsed on each bind. Each
 * onCreateViewHolder also rebuilds the Teachers_Info reference and query and starts a one-time
 * read of Admin_Login, which fills ADMIN_PASSWORD from its Master_Password child when the read
 * completes.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.selmelor.Model.FeeTransaction;
import com.selmelor.R;
import com.selmelor.TransactionDetailsActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FeeHistoryAdapter extends RecyclerView.Adapter<FeeHistoryAdapter.PlacesListViewHolder>{
    ArrayList<FeeTransaction> feeList;
    Context context;
    private EditText editInfo,editEmail,editPassword;
    Query personsQuery ;
    private DatabaseReference feeClassesRef;
    public DatabaseReference mDatabaseRef;
    String ADMIN_EMAIL;
    String ADMIN_PASSWORD;
    /**
     * The flag is fixed at construction, and both the layout choice and the bind branch read it,
     * so a holder is always bound with the fields its layout has.
     */
    boolean isShowInDetails = false;

    public FeeHistoryAdapter(ArrayList<FeeTransaction> feeList, Context context, boolean isShowInDetails) {
        this.feeList = feeList;
        this.context = context;
        this.isShowInDetails = isShowInDetails;
    }

    @Override
    public FeeHistoryAdapter.PlacesListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        feeClassesRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Teachers_Info");

        personsQuery = feeClassesRef.orderByKey();

        // get the master password for admin access, read once per holder so no listener is left behind
        mDatabaseRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Admin_Panel")
                .child("Admin_Login");
        mDatabaseRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The read is asynchronous, so ADMIN_PASSWORD stays null until it first completes,
                // and a missing node leaves the field unchanged.
                if (dataSnapshot.exists()) {
                    try {

                        ADMIN_PASSWORD = dataSnapshot.
                                child("Master_Password").getValue(String.class);

                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        View view;

        // viewType is ignored here, and the flag alone picks the layout.
        if (isShowInDetails) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_fee_history_item_detailed, parent, false);
            return new FeeHistoryAdapter.PlacesListViewHolder(view);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_fee_history_item_short, parent, false);
            return new FeeHistoryAdapter.PlacesListViewHolder(view);
        }


    }

    @SuppressLint({"CheckResult", "NewApi"})
    @Override
    public void onBindViewHolder(@NonNull final FeeHistoryAdapter.PlacesListViewHolder holder, final int position) {

        try {

            if (!isShowInDetails) {
                // In the short layout the description is set before the paid time is parsed. If
                // the time is not numeric, such as "abc", the date and amount lines are skipped
                // and keep their earlier text.
                holder.txtFeeDesc.setText(feeList.get(position).getPaymentDesc());

                holder.txtDate.setText(parseDate(Long.parseLong(feeList.get(position).getPaidTime())));

                holder.txtFeeValue.setText("\u20B9 "+feeList.get(position).getTotalPaidAmount());
            }
            else {
                // In the detailed layout, name, roll number and amount are set before parsing. A
                // non-numeric paid time therefore also skips the status and the click handler.
                holder.txtName.setText(feeList.get(position).getStudentName());
                holder.txtStudentId.setText("SRNO: "+feeList.get(position).getSchoolRollNo());
                holder.txtAmount.setText("\u20B9 "+feeList.get(position).getTotalPaidAmount());
                holder.txtDateAndTime.setText(parseDateAndTime(Long.parseLong(feeList.get(position).getPaidTime())));

                // Putting the literal first lets a null status pass without error. Any status
                // other than "success" keeps the layout's own text and color. Context.getColor
                // needs API level 23, which the NewApi suppression covers.
                if ("success".equals(feeList.get(position).getPaymentStatus())) {
                    holder.txtStatus.setText("SUCCESS");
                    holder.txtStatus.setTextColor(context.getColor(R.color.Green));
                }

                // Only detailed rows are clickable, and the transaction id is read from feeList
                // when the click happens.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        context.startActivity(new Intent(context, TransactionDetailsActivity.class)
                        .putExtra("transactionId", feeList.get(position).getTransactionId()));
                    }
                });


            }


        } catch (NumberFormatException e) {
            // paid time is not a number
            e.printStackTrace();
        }

    }

    /**
     * Uses a 12-hour clock with an AM/PM marker in the device's default time zone.
     */
    public String parseDateAndTime(long paidTime) {

        DateFormat df = new SimpleDateFormat(
                "dd MMM, yyy hh:mm a", Locale.ENGLISH);
        String time = df.format(new Date(paidTime));
        return time;
    }
    public String parseDate(long paidTime) {

        DateFormat df = new SimpleDateFormat(
                "dd MMM, yyy", Locale.ENGLISH);
        String time = df.format(new Date(paidTime));
        return time;
    }

    /**
     * Gives only the time of day, in the same 12-hour format as parseDateAndTime.
     */
    public String parseTime(long paidTime) {

        DateFormat df = new SimpleDateFormat(
                "hh:mm a", Locale.ENGLISH);
        String time = df.format(new Date(paidTime));
        return time;
    }

    /**
     * Always builds a round TextDrawable with the single fixed ARGB color 0xfff44336.
     */
    public  void setIndexDrawable(String value, ImageView imgClassPhoto) {
        ColorGenerator.MATERIAL.getRandomColor();
        TextDrawable drawable;
        int color;

        color = 0xfff44336;

        drawable = TextDrawable.builder()
                .buildRound(value, color);


        imgClassPhoto.setImageDrawable(drawable);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are reused only for the position they
        // were created for.
        return position;
    }

    @Override
    public int getItemCount() {
        return feeList.size();
    }


    /**
     * Each row layout holds only some of these ids, and findViewById returns null for the rest.
     * onBindViewHolder touches only the views that belong to the layout chosen by isShowInDetails.
     */
    public class PlacesListViewHolder extends RecyclerView.ViewHolder {

        TextView txtIndex,txtFeeDesc,txtDate,txtFeeValue, txtStatus, txtDateAndTime, txtAmount,
                txtName, txtStudentId;
        View mView;

        public PlacesListViewHolder(View view) {
            super(view);

            mView = view;
            txtIndex= view.findViewById(R.id.txtIndex);
            txtFeeDesc = mView.findViewById(R.id.txtFeeDesc);
            txtDate = mView.findViewById(R.id.txtDate);
            txtFeeValue = mView.findViewById(R.id.txtFeeValue);
            txtStatus = view.findViewById(R.id.txtStatus);
            txtDateAndTime = mView.findViewById(R.id.txtDateAndTime);
            txtAmount = mView.findViewById(R.id.txtAmount);
            txtName = mView.findViewById(R.id.txtName);
            txtStudentId = mView.findViewById(R.id.txtStudentId);

        }
    }

}
