/*
 * Shows one student's photo, name, class and roll number, and opens the parent's screens for that
 * student from tile clicks. onCreate keeps a live listener on the student's Students_Info record.
 * Each update refreshes the header and stores the class code and bus stop id in fields. Every tile
 * handler builds its Intent through screen, which passes studentId, schoolRollno and the last
 * loaded class. A tile tapped before the first snapshot arrives therefore passes a null class, and
 * the bus tile also passes a null busStopId.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Model.Student;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * One child's home: tiles to the screens a parent has for this student.
 */
public class ParentStudentActivity extends AppCompatActivity {

    /**
     * studentId and schoolRollno come from the launching Intent; studentClass and busStopId stay
     * null until the first Students_Info snapshot is read.
     */
    String studentId, schoolRollno, studentClass, busStopId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_student);
        studentId = getIntent().getStringExtra("studentId");
        schoolRollno = getIntent().getStringExtra("schoolRollno");
        CircleImageView imgStudent = findViewById(R.id.imgStudent);
        TextView txtName = findViewById(R.id.txtName);
        TextView txtClass = findViewById(R.id.txtClass);
        // addValueEventListener fires again on every change to the record, so edits made elsewhere
        // while this screen is open update the header and the stored class and bus stop.
        FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info").child(studentId)
                .addValueEventListener(new ValueEventListener() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Student student = snapshot.getValue(Student.class);
                        // A missing record gives a null Student; the header then keeps its layout
                        // text and the class and bus stop fields keep their earlier values.
                        if (student != null) {
                            studentClass = student.getCombineClass();
                            busStopId = student.getBusStopId();
                            setTitle(student.getName());
                            txtName.setText(student.getName());
                            // For example, class code "05L" and school roll number "123" show as
                            // "Class: 05L   Roll No: 123".
                            txtClass.setText("Class: " + studentClass + "   Roll No: " + student.getSchoolRollNo());
                            // The account icon is shown while the photo loads and again if loading
                            // fails.
                            RequestOptions options = new RequestOptions();
                            options.placeholder(R.drawable.ic_account_circle_black_24dp);
                            options.error(R.drawable.ic_account_circle_black_24dp);
                            Glide.with(ParentStudentActivity.this).setDefaultRequestOptions(options)
                                    .load(student.getImageUrl()).into(imgStudent);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
    }

    /**
     * Builds the extras every tile shares: studentId, schoolRollno and the class code as "class".
     * Callers add any screen-specific extras to the returned Intent.
     */
    private Intent screen(Class<?> screen) {
        return new Intent(this, screen)
                .putExtra("studentId", studentId)
                .putExtra("schoolRollno", schoolRollno)
                .putExtra("class", studentClass);
    }

    public void viewAttendance(View view) {
        startActivity(screen(ViewAttendanceActivity.class));
    }

    public void viewFee(View view) {
        startActivity(screen(FeeDetailsActivity.class));
    }

    public void viewResult(View view) {
        // Only the result screen gets the extra useIn = "parent" on top of the shared ones.
        startActivity(screen(ResultActivity.class).putExtra("useIn", "parent"));
    }

    public void openMessages(View view) {
        startActivity(screen(PrivateMessageActivity.class));
    }

    public void viewBusSchedule(View view) {
        // busStopId is whatever the latest snapshot held, so it is null before the first one
        // loads.
        startActivity(screen(ViewBusScheduleActivity.class).putExtra("busStopId", busStopId));
    }

    public void openHomeWork(View view) {
        startActivity(screen(HomeWorkActivity.class));
    }

    public void showTimeTable(View view) {
        startActivity(screen(TimeTableActivity.class));
    }

    public void clickDateSheet(View view) {
        startActivity(screen(DateSheetActivity.class));
    }

    public void openNotifications(View view) {
        startActivity(screen(NotificationsActivity.class));
    }

    public void viewEvents(View view) {
        startActivity(screen(EventListActivity.class));
    }

    public void openGallery(View view) {
        startActivity(screen(GalleryActivity.class));
    }
}
