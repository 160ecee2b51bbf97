/*
 * Lists the students linked to a parent account in a RecyclerView and keeps each row live with two
 * Firebase listeners. One listens on the student's info node for the name and photo, the other on
 * the attendance node for the last attendance date and a coloured status dot. The holder keeps
 * both references and listeners so they can be detached when the holder is rebound or recycled.
 * onCreateViewHolder sets the base references that onBindViewHolder extends per student. A tap
 * opens ParentStudentActivity with a shared-element transition, and when useIn is "added" a long
 * press offers to unlink the student from the signed-in parent.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.AnalyticsApplication;
import com.selmelor.DrawerParentActivity;
import com.selmelor.Model.ParentStudent;
import com.selmelor.Model.Student;
import com.selmelor.ParentStudentActivity;
import com.selmelor.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentViewHolder> {

    private Context mCtx;
    private List<ParentStudent> studentList;
    private FirebaseDatabase database;
    DatabaseReference students_InfoRef;
    /**
     * Built from AnalyticsApplication.ATTENDANCE_DATABASE rather than the default instance used
     * for student info, so the two listeners may read from different databases.
     */
    private DatabaseReference attendanceRef;
    private DatabaseReference Students_Info_Ref, Parent_Students_Ref;
    /**
     * Only "added" enables the long-press unlink. Any other value turns the long press into a
     * no-op that still consumes the event.
     */
    String useIn = "default";

    //getting the context and student list with constructor
    public StudentAdapter(Context mCtx, List<ParentStudent> studentList, String useIn) {
        this.mCtx = mCtx;
        this.studentList = studentList;
        this.useIn = useIn;
    }

    @Override
    public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reassigned each time a holder is created; the paths are the same every time, so binding
        // always extends the same base nodes.
        database = FirebaseDatabase.getInstance();
        students_InfoRef = database.getReference().child("KPS_School_APP").child("Students_Info");
        attendanceRef = AnalyticsApplication.ATTENDANCE_DATABASE.getReference("KPS_School_APP").child("Session_Data").child("Attendance");

        //inflating and returning our view holder
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.layout_parent_child, parent, false);
        return new StudentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final StudentViewHolder holder, final int position) {

        // A one-element array lets the anonymous listener store the student, since Java only lets
        // inner classes capture locals that are effectively final.
        final Student[] student = new Student[1];
        // The listener stays registered until this holder is bound again or recycled. It rewrites
        // this holder's name and photo on every change to the student node.
        holder.removeListeners();
        holder.infoRef = students_InfoRef.child(studentList.get(position).getStudentId());
        holder.infoListener = holder.infoRef
                .addValueEventListener(new ValueEventListener() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try{
                            // A missing node or a failed conversion leaves the row's previous name
                            // and photo. Exceptions are caught inside the callback.
                            if (dataSnapshot.exists()) {
                                student[0] = dataSnapshot.getValue(Student.class);
                                if (student[0] != null) {
                                    holder.textViewName.setText(student[0].getName());

                                    // The account icon is shown while the photo loads, and also
                                    // when the photo URL fails or is null.
                                    RequestOptions options = new RequestOptions();
                                    options.placeholder(R.drawable.ic_account_circle_black_24dp);
                                    options.error(R.drawable.ic_account_circle_black_24dp);

                                    Glide.with(mCtx).setDefaultRequestOptions(options).load(student[0].getImageUrl()).into(holder.imageView);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        holder.attendanceRef = attendanceRef.child(studentList.get(position).getStudentId());
        holder.attendanceListener = holder.attendanceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try{
                    if (snapshot.exists()) {
                        String date = snapshot.child("lastAttendanceOn").getValue(String.class);
                        String att = snapshot.child("lastAttendance").getValue(String.class);
                        holder.txtDate.setText("Last Attendance On: \n" + date);

                        // The dot is green for "P", red for "A" and orange for any other mark, but
                        // only when lastAttendanceOn equals today's date as yyyy-MM-dd on the
                        // device's clock and time zone. An older date gives orange whatever the
                        // mark. A null mark on today's date, or a null date, leaves the dot as it
                        // was.
                        if (date != null) {
                            if (date.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()))) {
                                if (att != null) {
                                    if (att.equals("P")) {
                                        holder.gifImageView.setImageResource(R.drawable.green_dot);
                                    } else if (att.equals("A")) {
                                        holder.gifImageView.setImageResource(R.drawable.red_dot);
                                    } else {
                                        holder.gifImageView.setImageResource(R.drawable.orange_dot);
                                    }
                                }
                            } else {
                                holder.gifImageView.setImageResource(R.drawable.orange_dot);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // Captured once at bind time, so the click handlers use this row's ids.
        final String schoolRollNo = studentList.get(position).getSchoolRollNo();
        final String studentId = studentList.get(position).getStudentId();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, ParentStudentActivity.class);
                intent.putExtra("studentId", studentId);
                intent.putExtra("schoolRollno", schoolRollNo);
                // The context must be a DrawerParentActivity, because the cast is needed to build
                // the transition and throws otherwise. The photo view is the shared element,
                // paired with the ward_transition name.
                ActivityOptionsCompat compat =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                (DrawerParentActivity) mCtx,
                                holder.imageView,
                                mCtx.getString(R.string.ward_transition));
                ActivityCompat.startActivity(mCtx, intent, compat.toBundle());
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (useIn.equals("added")) {
                    showDeleteDialog(schoolRollNo, studentId);
                }

                return true;
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull StudentViewHolder holder) {
        // Detaches this holder's listeners when it leaves the screen, so no Firebase callback
        // updates a row sitting in the recycle pool.
        holder.removeListeners();
    }

    @Override
    public int getItemCount() {
        return studentList.size();
    }

    /**
     * Needs a signed-in user, because both getUid calls dereference the current user without a
     * check.
     */
    private void showDeleteDialog(final String schoolRollNo, final String studentId) {

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        Students_Info_Ref = database.getReference().child("KPS_School_APP").child("Students_Info");
        Parent_Students_Ref = database.getReference("KPS_School_APP").child("Session_Data")
                .child("Parent_Students")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        new AlertDialog.Builder(mCtx)
                .setTitle("Confirm Delete")
                .setMessage("Are you sure you want to Delete ?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

                        // Unlinks both sides: the student is dropped from this parent's list, and
                        // the parent's uid is dropped from the student's parents map. Both writes
                        // are sent without waiting for completion. notifyDataSetChanged only
                        // redraws, and studentList is not changed here.
                        Parent_Students_Ref.child(studentId).removeValue();
                        Students_Info_Ref.child(studentId).child("parents").child(uid).removeValue();
                        notifyDataSetChanged();

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }


//inner class to hold a reference to each item of RecyclerView


    class StudentViewHolder extends RecyclerView.ViewHolder {

        TextView textViewName, txtDate;
        CircleImageView imageView;
        GifImageView gifImageView;
        LinearLayout linearLayout;
        DatabaseReference infoRef, attendanceRef;
        ValueEventListener infoListener, attendanceListener;

        public StudentViewHolder(View itemView) {
            super(itemView);

            textViewName = itemView.findViewById(R.id.textViewName);
            txtDate = itemView.findViewById(R.id.txtDate);
            imageView = itemView.findViewById(R.id.imageView);
            gifImageView = itemView.findViewById(R.id.gifImageView);

        }

        /**
         * Checking infoRef alone is enough, because onBindViewHolder assigns both refs and both
         * listeners together. Before the first bind both are null and nothing is removed.
         */
        void removeListeners() {
            if (infoRef != null) {
                infoRef.removeEventListener(infoListener);
                attendanceRef.removeEventListener(attendanceListener);
            }
        }
    }
}
