/*
 * A ListView adapter over Attendance records that shows a name, a roll number and a checkbox in
 * each row. Rows are reused through a holder stored in the convertView tag. Each getView call
 * reads Students_Info once, keyed by the record's school roll number, to fill in the text.
 * Checkbox clicks toggle the selected flag of the record in the static list.
 */
package com.selmelor.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Model.Attendance;
import com.selmelor.R;

import java.util.ArrayList;

public class AttendanceListAdapter extends BaseAdapter {

    /**
     * Static, and the constructor assigns it through "this", so the list given to the latest
     * construction replaces the list for every instance.
     */
    public static ArrayList<Attendance> modelArrayList;
    private String studentName;
    private Context context;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference database_Ref, attendanceRef;


    public AttendanceListAdapter(Context context, ArrayList<Attendance> modelArrayList) {
        this.context = context;
        this.modelArrayList = modelArrayList;

    }


    @Override
    public int getViewTypeCount() {
        // One view type for every row: ListView reads this count once when the adapter is set and
        // rejects a value below one, and getView binds a recycled convertView to its new position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return modelArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return modelArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // The database references are recreated on every getView call, not once per adapter.
        firebaseDatabase = FirebaseDatabase.getInstance();


        database_Ref = firebaseDatabase.getReference("KPS_School_APP").child("Students_Info");
        attendanceRef = firebaseDatabase.getReference("KPS_School_APP").child("Session_Data").child("Attendance");


        // A new row is inflated only when ListView offers no recycled view; otherwise the holder
        // stored in the tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // With a null parent, the root layout's XML layout params are not turned into params
            // for the list, and the attach flag has no effect.
            convertView = inflater.inflate(R.layout.layout_attendance_list, null, true);


            holder.checkBox = convertView.findViewById(R.id.cb);
            holder.tvName = convertView.findViewById(R.id.student);
            holder.tvRollNo = convertView.findViewById(R.id.rollno);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // There is no exists check, so a missing Students_Info node sets the name to null text and
        // the roll number to "RNo. null".
        database_Ref.child(modelArrayList.get(pos).getSchoolRollNo()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final String student_Name = dataSnapshot.child("name").getValue(String.class);
                final String rollNo = dataSnapshot.child("classRollNo").getValue(String.class);

                holder.tvName.setText(student_Name);
                holder.tvRollNo.setText("RNo. " + rollNo);


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        holder.checkBox.setChecked(modelArrayList.get(pos).getSelected());
        // The keyed tag keeps the row view, and the plain tag keeps the position. onClick uses the
        // plain tag to pick which record's flag to toggle.
        holder.checkBox.setTag(R.integer.btnplusview, convertView);
        holder.checkBox.setTag(pos);
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View rowView = (View) holder.checkBox.getTag(R.integer.btnplusview);
                TextView tv = rowView.findViewById(R.id.student);
                Integer pos = (Integer) holder.checkBox.getTag();
                if (modelArrayList.get(pos).getSelected()) {
                    modelArrayList.get(pos).setSelected(false);

                } else {
                    modelArrayList.get(pos).setSelected(true);

                }
            }
        });


        return convertView;
    }

    private String getStudentName(String RollNo) {

        Toast.makeText(context, studentName, Toast.LENGTH_LONG).show();

        return studentName;


    }

    public class ViewHolder {

        protected TextView tvName, tvRollNo;
        protected CheckBox checkBox;


    }


}
