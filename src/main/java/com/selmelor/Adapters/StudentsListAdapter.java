/*
 * Binds each Student in the given list to a row showing name, class, roll numbers and a photo
 * loaded with Glide, and turns a tap on the row into an activity launch through the stored
 * context. The useIn and resultKey values are fixed at construction and shared by every row.
 * resultKey is only put into the intent when a result is opened. The adapter reads the list but
 * never changes it, so a caller that edits the list must call RecyclerView's notify methods
 * itself.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selmelor.Model.Student;
import com.selmelor.R;
import com.selmelor.StudentProfileActivity;
import com.selmelor.ViewResultActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Lists the students of ShowStudentsActivity. A tap opens the student's result when useIn is
 * "result", otherwise the student's profile.
 */
public class StudentsListAdapter extends RecyclerView.Adapter<StudentsListAdapter.StudentViewHolder> {

    /**
     * The caller's list is stored as given, not copied, so every bind and getItemCount see the
     * caller's current contents.
     */
    ArrayList<Student> studentsList;
    /**
     * A null value, or any value other than "result", makes taps open the profile.
     */
    String useIn;
    String resultKey;
    Context context;

    public StudentsListAdapter(ArrayList<Student> studentsList, String useIn, String resultKey, Context context) {
        this.studentsList = studentsList;
        this.useIn = useIn;
        this.resultKey = resultKey;
        this.context = context;
    }

    @NonNull
    @Override
    public StudentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the item root's layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_student_list_item, parent, false);
        return new StudentViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull StudentViewHolder holder, int position) {
        // Final so the click listener can capture it; every bind sets a new listener for the
        // current student, so a recycled row never opens the student it showed before.
        final Student student = studentsList.get(position);

        holder.txtName.setText(student.getName());
        // For example, a combineClass of "01L" is shown as "Class: 01L".
        holder.txtClass.setText("Class: " + student.getCombineClass());
        holder.txtRollNo.setText("Roll No.: " + student.getClassRollNo() + "   School Roll No.: " + student.getSchoolRollNo());

        // Placeholder and error use the same account icon, so a row shows it while loading and
        // also when the photo fails to load.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.ic_account_circle_black_24dp);
        requestOptions.error(R.drawable.ic_account_circle_black_24dp);
        // Loading into the holder's view replaces any earlier request on that recycled view.
        Glide.with(context).setDefaultRequestOptions(requestOptions).load(student.getImageUrl()).into(holder.imgStudentPhoto);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The constant comes first so a null useIn selects the profile branch instead of
                // throwing.
                if ("result".equals(useIn)) {
                    // ViewResultActivity gets the class, school roll number, student id and the
                    // adapter's resultKey.
                    context.startActivity(new Intent(context, ViewResultActivity.class)
                            .putExtra("class", student.getCombineClass())
                            .putExtra("schoolRollno", student.getSchoolRollNo())
                            .putExtra("studentId", student.getStudentId())
                            .putExtra("resultKey", resultKey));
                } else {
                    context.startActivity(new Intent(context, StudentProfileActivity.class)
                            .putExtra("studentId", student.getStudentId()));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count is the list's current size.
        return studentsList.size();
    }

    public class StudentViewHolder extends RecyclerView.ViewHolder {

        CircleImageView imgStudentPhoto;
        TextView txtName, txtClass, txtRollNo;

        public StudentViewHolder(View itemView) {
            super(itemView);

            // The views are looked up once per holder and reused on every later bind.
            imgStudentPhoto = itemView.findViewById(R.id.imgStudentPhoto);
            txtName = itemView.findViewById(R.id.txtName);
            txtClass = itemView.findViewById(R.id.txtClass);
            txtRollNo = itemView.findViewById(R.id.txtRollNo);
        }
    }
}
