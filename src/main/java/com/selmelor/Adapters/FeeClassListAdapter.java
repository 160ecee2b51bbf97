/*
 * Lists fee classes, one row per FeeClass, with the class name, admission fee and monthly tuition
 * fee, writing "N/A" for a missing fee. Each row also gets a round text badge of the class name
 * whose color shows whether fee setup is complete. Tapping a row opens ClassFeeRecordActivity with
 * the class name and both fees as extras. showEditDialog writes an edited value through
 * feeClassesRef, and that reference is assigned only in onCreateViewHolder, so at least one row
 * must have been created first. parseDate turns epoch milliseconds into a short English date.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.selmelor.AnalyticsApplication;
import com.selmelor.ClassFeeRecordActivity;
import com.selmelor.Model.FeeClass;
import com.selmelor.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FeeClassListAdapter extends RecyclerView.Adapter<FeeClassListAdapter.PlacesListViewHolder>{
    ArrayList<FeeClass> classesList;
    Context context;
    private EditText editInfo,editEmail,editPassword;
    Query personsQuery ;
    private DatabaseReference feeClassesRef;
    public DatabaseReference mDatabaseRef;
    String ADMIN_EMAIL;
    String ADMIN_PASSWORD;


    public FeeClassListAdapter(ArrayList<FeeClass> classesList, Context context) {
        this.classesList = classesList;
        this.context = context;
    }

    @Override
    public FeeClassListAdapter.PlacesListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // This runs once per created holder, and every call rebuilds the same Teachers_Info
        // reference that showEditDialog later writes through.
        feeClassesRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Teachers_Info");

        personsQuery = feeClassesRef.orderByKey();

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_feeclass_item, parent, false);
        return new FeeClassListAdapter.PlacesListViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull final FeeClassListAdapter.PlacesListViewHolder holder, final int position) {

        try {

            // Worked example: class name "7" shows "Class: 7", and a null name shows "Class:
            // null".
            holder.setClass("Class: " + classesList.get(position).getClassName());

            // Worked example: an admission fee of 500 shows "Admission Fee: ₹ 500", and a null fee
            // shows "Admission Fee: N/A".
            if (classesList.get(position).getAdmissionFee() != null)
                holder.txtAdmissionFee.setText("Admission Fee: " + "₹ " + classesList.get(position).getAdmissionFee());
            else
                holder.txtAdmissionFee.setText("Admission Fee: " + "N/A");

            if (classesList.get(position).getMonthlyTuitionFee() != null)
                holder.txtTuitionFee.setText("Monthly Fee: " + "₹ " + classesList.get(position).getMonthlyTuitionFee());
            else
                holder.txtTuitionFee.setText("Monthly Fee: " + "N/A");

            // is Fee Setup Done
            boolean isFeeSetupDone = (classesList.get(position).getClassName() != null) &
                    (classesList.get(position).getMonthlyTuitionFee() != null);
            // Setup counts as done only when both the class name and the monthly fee are set, and
            // the admission fee plays no part. For example, name "3" with a null monthly fee takes
            // the second color.
            if (isFeeSetupDone) {
                setIndexDrawable(classesList.get(position).getClassName(), holder.imgClassPhoto, true);
            } else {
                setIndexDrawable(classesList.get(position).getClassName(), holder.imgClassPhoto, false);
            }


            // The handler reads classesList when the click happens, at the position it was bound
            // with, so it passes the values the list holds at that time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    context.startActivity(new Intent(context, ClassFeeRecordActivity.class)
                            .putExtra("className", classesList.get(position).getClassName())
                            .putExtra("admissionFee", classesList.get(position).getAdmissionFee())
                            .putExtra("oneMonthTuitionFee", classesList.get(position).getMonthlyTuitionFee()));
                }
            });
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a round TextDrawable with value as its text. It uses the fixed ARGB color 0xff00b79e
     * when setup is done and 0xfff44336 otherwise.
     */
    public  void setIndexDrawable(String value, ImageView imgClassPhoto, boolean isFeeSetupDone) {
        ColorGenerator.MATERIAL.getRandomColor();
        TextDrawable drawable;
        int color;

        color = 0xff00b79e;

        if (isFeeSetupDone) {
            drawable = TextDrawable.builder()
                    .buildRound(value, color);
        } else
            drawable = TextDrawable.builder()
                    .buildRound(value, 0xfff44336);

        imgClassPhoto.setImageDrawable(drawable);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is reused only for the position it was
        // created for.
        return position;
    }

    @Override
    public int getItemCount() {
        return classesList.size();
    }


    /**
     * Of the views found here, onBindViewHolder sets only the image, the class text and the two
     * fee texts. findViewById returns null for any id that layout_feeclass_item lacks.
     */
    public class PlacesListViewHolder extends RecyclerView.ViewHolder {

        TextView txtClass,txtAdmissionFee,txtTuitionFee,txtJoiningDate;
        ImageView imgClassPhoto;
        Switch switchAccess;
        View mView;
        LinearLayout layoutContact;
        ImageView imgWhatsapp, imgSMS, imgCall;

        public PlacesListViewHolder(View view) {
            super(view);

            mView = view;
            imgClassPhoto= view.findViewById(R.id.imgClassPhoto);
            txtClass = mView.findViewById(R.id.txtClass);
            txtAdmissionFee = mView.findViewById(R.id.txtAdmissionFee);
            txtClass = mView.findViewById(R.id.txtClass);
            txtJoiningDate = mView.findViewById(R.id.txtJoiningDate);
            txtTuitionFee = mView.findViewById(R.id.txtTuitionFee);
            switchAccess = view.findViewById(R.id.switchAccess);

            layoutContact = mView.findViewById(R.id.layoutContact);
            imgCall = mView.findViewById(R.id.imgCall);
            imgSMS = mView.findViewById(R.id.imgSMS);
            imgWhatsapp = mView.findViewById(R.id.imgWhatsapp);

        }

        public void setClass(String strclass) {
            txtClass.setText(strclass);
        }
    }


    /**
     * Opens an edit dialog only when AnalyticsApplication.isAdminAccess is true and otherwise does
     * nothing. Save writes the trimmed text to Teachers_Info/<id>/<editType>, so id "a1" with
     * editType "name" writes Teachers_Info/a1/name.
     */
    public void showEditDialog(String nameOfTeacher, String text, final String editType, final String id){

        if(AnalyticsApplication.isAdminAccess) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(30, 20, 30, 20);

            // editInfo is a field that each call replaces, and the Save handler reads that field.
            editInfo = new EditText(context);
            editInfo.setMaxLines(1);
            editInfo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
            editInfo.setText(text);
            layout.addView(editInfo);

            builder.setMessage("Edit " + editType + " and click on Save");
            builder.setTitle("Edit " + nameOfTeacher + " " + editType);
            // With cancelling off, only the Save and Cancel buttons close the dialog.
            builder.setCancelable(false);
            builder.setView(editInfo);
            // The later setView call replaces the earlier one, so the dialog shows the padded
            // layout that already contains the field.
            builder.setView(layout);
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String infoNew = editInfo.getText().toString().trim();
                    // store the edited value in the firebase realtime database
                    feeClassesRef.child(id).child(editType).setValue(
                            infoNew);
                    // setValue does not wait for the write, so the toast appears whether or not
                    // the write later succeeds.
                    Toast.makeText(context, "Info Updated",
                            Toast.LENGTH_LONG).show();
                    // This rebinds every row from classesList as it stands.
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
     * Formats in the device's default time zone with English month abbreviations. The three-letter
     * year pattern prints the full year.
     */
    public String parseDate(long messageTime) {

        DateFormat df = new SimpleDateFormat(
                "MMM dd, yyy", Locale.ENGLISH);
        String time = df.format(new Date(messageTime));
        return time;
    }


}
