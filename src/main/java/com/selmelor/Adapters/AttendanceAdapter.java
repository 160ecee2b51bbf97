/*
 * A RecyclerView adapter that shows Attendance records as rows, each with a student name, a roll
 * number and a checkbox. Binding a row does two things against the Firebase Realtime Database. It
 * reads the student's Students_Info node once to fill in the text. It also attaches a live
 * listener to the class's attendance report, which decides whether the checkbox can be edited and
 * writes AttendanceActivity's static isEditingEnable flag. Clicking a checkbox toggles the
 * selected flag of the record held in the static list. Each holder keeps its report listener,
 * replaces it on rebind and drops it when recycled.
 */
package com.selmelor.Adapters;

import static com.selmelor.AttendanceActivity.isEditingEnable;
import static com.selmelor.AttendanceActivity.today_date;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Model.Attendance;
import com.selmelor.R;

import java.util.ArrayList;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.PlacesListViewHolder> {

    /**
     * Static, so every instance reads the list from the most recently constructed adapter, and
     * clicks change the selection flags of those same Attendance objects.
     */
    public static ArrayList<Attendance> modelArrayList;
    private String studentName;
    private Context context;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference database_Ref, attendanceRef;

    private String finalClass;

    public AttendanceAdapter(Context context, ArrayList<Attendance> attendanceList, String finalClass) {
        modelArrayList = attendanceList;
        this.context = context;
        this.finalClass = finalClass;

    }


    @NonNull
    @Override
    public PlacesListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These references are rebuilt whenever a holder is created, and onBindViewHolder relies
        // on database_Ref being set. RecyclerView always creates a holder before binding it, so
        // the field is set by then.
        firebaseDatabase = FirebaseDatabase.getInstance();


        database_Ref = firebaseDatabase.getReference("KPS_School_APP").child("Students_Info");
        attendanceRef = firebaseDatabase.getReference("KPS_School_APP").child("Session_Data").child("Attendance");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_attendance, parent, false);
        return new PlacesListViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(PlacesListViewHolder holder, final int position) {


        try {
            // Registers a live listener on the class report, in place of this holder's previous
            // one. When it fires, it changes this checkbox's enabled state and the shared flag. The
            // synchronous isEditingEnable check further down still sees the flag's value from
            // before that.
            checkAttendanceStatus(finalClass, holder);


            if (holder == null) {
                holder.itemView.setTag(holder);
            } else {
                holder.itemView.getTag();
            }


            // This is a one-shot asynchronous read of Students_Info/<studentId>. If the node does
            // not exist, the name and roll-number views keep whatever text they already had.
            database_Ref.child(modelArrayList.get(position).getStudentId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        final String student_Name = dataSnapshot.child("name").getValue(String.class);
                        final String rollNo = dataSnapshot.child("classRollNo").getValue(String.class);

                        holder.tvName.setText(student_Name);
                        // A null classRollNo is concatenated as the text "null", so the row shows
                        // "RNo. null".
                        holder.tvRollNo.setText("RNo. " + rollNo);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


            holder.checkBox.setChecked(modelArrayList.get(position).getSelected());
            // The keyed tag holds the view type, which getItemViewType makes equal to the
            // position. The plain tag set next is a separate slot, and it is the one onClick
            // reads.
            holder.checkBox.setTag(R.integer.btnplusview, getItemViewType(position));
            holder.checkBox.setTag(position);
            holder.checkBox.setEnabled(isEditingEnable);
            // Set even while editing is locked, since the live report can enable the checkbox later.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position comes from the tag written at the last bind, so a click toggles
                    // the record that the row was last bound to.
                    Integer pos = (Integer) holder.checkBox.getTag();
                    if (modelArrayList.get(pos).getSelected()) {
                        modelArrayList.get(pos).setSelected(false);
                    } else {
                        modelArrayList.get(pos).setSelected(true);
                    }
                }
            });

        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught here; any other runtime exception from binding
            // propagates.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return modelArrayList.size();
    }


    public class PlacesListViewHolder extends RecyclerView.ViewHolder {

        protected TextView tvName, tvRollNo;
        public CheckBox checkBox;
        // The live report listener this holder's checkbox follows, removed when it is rebound or recycled.
        DatabaseReference reportRef;
        ValueEventListener reportListener;

        public PlacesListViewHolder(View view) {
            super(view);


            checkBox = view.findViewById(R.id.cb);
            tvName = view.findViewById(R.id.student);
            tvRollNo = view.findViewById(R.id.rollno);
        }
    }

    // Start fetching attendance status from Firebase
    private void checkAttendanceStatus(final String className, final PlacesListViewHolder holder) {
        // Only two cases disable the checkbox and set the flag false: the report date equals
        // today_date and the status is NOTIFY or NOTIFIED. Any other case enables it and sets the
        // flag true, including a missing node, a missing field, another date or another status
        // such as RE_SAVE.
        final CheckBox checkBox = holder.checkBox;
        try {
            // With a null class name nothing is registered, and any listener from this holder's
            // previous bind stays attached.
            if (className != null) {
                // Removing the old listener first keeps at most one live report listener per
                // holder, so an earlier class's report cannot toggle this checkbox.
                if (holder.reportRef != null) holder.reportRef.removeEventListener(holder.reportListener);
                // RealTime Attendance status checking via realTime firebase database
                holder.reportRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Session_Data").child("School_Report").child("Attendance_Report").child(className);
                holder.reportListener = holder.reportRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            String att_report_date = dataSnapshot.child("last_attendance_date").getValue(String.class);
                            String last_status = dataSnapshot.child("last_attendance_status").getValue(String.class);


                            try {

                                if (att_report_date != null && last_status != null) {
                                    // This is an exact string comparison, so the stored date must
                                    // use the same format as today_date.
                                    if (att_report_date.equals(today_date)) {

                                        //If attendance is Done On Today and Report Lock soon! set checkBox - Disabled
                                        if (last_status.equals("NOTIFY")) {
                                            isEditingEnable = false;
                                            checkBox.setEnabled(false);


                                            //If attendance is Done On Today and attendance Re-Save is enabled!
                                        } else if (last_status.equals("RE_SAVE")) {
                                            isEditingEnable = true;
                                            checkBox.setEnabled(true);


                                            //If attendance is Done for Today and Report is generated, disable attendance editing feature
                                        } else if (last_status.equals("NOTIFIED")) {
                                            isEditingEnable = false;
                                            checkBox.setEnabled(false);


                                            //If attendance is done for Today and no further changes done! Enable attendance feature.
                                        } else {

                                            isEditingEnable = true;

                                            checkBox.setEnabled(true);


                                        }
                                    } else {

                                        isEditingEnable = true;
                                        checkBox.setEnabled(true);


                                    }
                                } else {

                                    isEditingEnable = true;
                                    checkBox.setEnabled(true);

                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {

                            isEditingEnable = true;
                            checkBox.setEnabled(true);


                        }
                    }

                    // On a cancelled listen, the checkbox and the flag keep their current state.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    //attendance status checking end

    @Override
    public void onViewRecycled(@NonNull PlacesListViewHolder holder) {
        // Clearing reportRef makes the null checks skip the stale reportListener on the next bind
        // or recycle.
        super.onViewRecycled(holder);
        if (holder.reportRef != null) holder.reportRef.removeEventListener(holder.reportListener);
        holder.reportRef = null;
    }


    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so the view pool only hands a holder back to the
        // same position, and a holder is created for each distinct position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever items before it are inserted or
        // removed.
        return position;
    }
}
