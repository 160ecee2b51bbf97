/*
 * Shows one attendance record per list row: the date, plus a round text badge that is green "P"
 * for present and red "A" for any other value. The rows come from a static list that the
 * constructor overwrites, so the list of the most recently constructed adapter is shared by every
 * instance. getView inflates a fresh row on each call instead of reusing the recycled view.
 */
package com.selmelor.Adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selmelor.Model.ViewAttendance;
import com.selmelor.MyTextDrawable;
import com.selmelor.R;

import java.util.ArrayList;

public class ViewAttendanceAdapter extends BaseAdapter{

    private Context context;
    /**
     * Static, so constructing another adapter replaces the data behind every existing instance.
     */
    public static ArrayList<ViewAttendance> modelArrayList;

    // firebase database
    FirebaseDatabase firebaseDatabase;
    DatabaseReference database_Ref;
    DatabaseReference attendanceRef;
    private String studentName;

    public ViewAttendanceAdapter(Context context, ArrayList<ViewAttendance> modelArrayList) {
        this.context = context;
        ViewAttendanceAdapter.modelArrayList = modelArrayList;
    }

    /**
     * There is one row layout, so there is one view type, and every item id is 0.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return modelArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return modelArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        return 0;
    }


    /**
     * Context.getColor needs API 23, which is why this method requires Build.VERSION_CODES.M.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View getView(final int position, View view, ViewGroup parent) {


        // Firebase database and references
        firebaseDatabase = FirebaseDatabase.getInstance();
        database_Ref = firebaseDatabase.getReference("KPS_School_APP").child("Students_Info");
        attendanceRef = firebaseDatabase.getReference("KPS_School_APP").child("Session_Data").child("Attendance");

        ViewHolder holder = new ViewHolder();

        // The recycled view parameter is ignored; each call inflates a new row, and the holder is
        // not stored on it as a tag.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.layout_view_attendance, null, true);
        holder.txtDate = rowView.findViewById(R.id.txtDate);
        holder.txtAttendanceStatus = rowView.findViewById(R.id.txtStatus);
        holder.imgAttendanceStatus = rowView.findViewById(R.id.imgAttendanceStatus);

        holder.txtDate.setText(modelArrayList.get(position).getDate());

        // The match is exact and case-sensitive: "p", an empty string or any other value shows the
        // red "A", and a null attendance throws NullPointerException.
        if (modelArrayList.get(position).getAttendance().equals("P")) {

            MyTextDrawable drawable = MyTextDrawable.builder()
                    .buildRound("P",
                            context.getColor(R.color.allowGreen));
            holder.imgAttendanceStatus.setImageDrawable(drawable);

        } else {

            MyTextDrawable drawable = MyTextDrawable.builder()
                    .buildRound("A",
                            context.getColor(android.R.color.holo_red_dark));
            holder.imgAttendanceStatus.setImageDrawable(drawable);

        }


        return rowView;
    }

    /**
     * Plain container for a row's views, filled anew on each getView call.
     */
    public class ViewHolder {
        protected TextView txtStudentId, txtDate, txtAttendanceStatus;
        private ImageView imgAttendanceStatus;
    }
}
