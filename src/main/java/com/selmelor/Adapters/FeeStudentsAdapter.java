/*
 * Shows students as rows with name, roll number, class and a fee-status icon, and opens a detail
 * screen when a row is tapped. The status comes from comparing AnalyticsApplication.TODAY_DATE
 * with the student's service-validity date, both parsed as dd-MM-yyyy. useIn, fixed at
 * construction, picks the tap target: "result" opens ViewResultActivity with the student's class,
 * school roll number, id and resultKey, and any other value opens FeeDetailsActivity with a
 * shared-element transition from the photo. Glide loads each photo with an account icon as both
 * placeholder and error image.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selmelor.AnalyticsApplication;
import com.selmelor.FeeDetailsActivity;
import com.selmelor.FeeStudentsActivity;
import com.selmelor.Model.Student;
import com.selmelor.R;
import com.selmelor.ViewResultActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FeeStudentsAdapter extends RecyclerView.Adapter<FeeStudentsAdapter.PlacesListViewHolder> {

    ArrayList<Student> studentsList;
    /**
     * Any value other than "result" selects fee-details mode when a row is tapped.
     */
    String useIn = "default";
    /**
     * Passed on only in result mode, as the "resultKey" extra.
     */
    String resultKey;
    Context context;

    public FeeStudentsAdapter(ArrayList<Student> studentsList, String useIn, String resultKey, Context context) {
        this.studentsList = studentsList;
        this.context = context;
        this.useIn = useIn;
        this.resultKey = resultKey;
    }

    @NonNull
    @Override
    public PlacesListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_fee_student, parent, false);

        return new PlacesListViewHolder(view);
    }

    @SuppressLint({"CheckResult"})
    @Override
    public void onBindViewHolder(@NonNull final PlacesListViewHolder holder, final int position) {

        try {
            holder.txtName.setText(studentsList.get(position).getName());
            holder.txtRollNo.setText("Roll No.: " + studentsList.get(position).getClassRollNo());
            // Class number and section are joined by a space, so number 5 and section "A" show as
            // "Class: 5 A".
            holder.txtClass.setText("Class: " + studentsList.get(position).getClassNo() + " " + studentsList.get(position).getClassSection());

            String serviceExpireDate = studentsList.get(position).getServiceValidity();
            try {
                // A new formatter per bind; both dates must follow the same day-month-year pattern
                // for the comparison to work.
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

                if (AnalyticsApplication.TODAY_DATE != null && serviceExpireDate != null) {
                    // A validity date later than today, or the same day, counts as paid and shows
                    // the tick; an earlier one shows the cross.
                    if (outputFormat.parse(AnalyticsApplication.TODAY_DATE).before(outputFormat.parse(serviceExpireDate)) || outputFormat.parse(AnalyticsApplication.TODAY_DATE).equals(outputFormat.parse(serviceExpireDate))) {
                        holder.imgFeeTrue.setVisibility(View.VISIBLE);
                        holder.imgFeeFalse.setVisibility(View.GONE);
                        holder.progressBarFeeStatus.setVisibility(View.GONE);
                    } else {
                        holder.imgFeeTrue.setVisibility(View.GONE);
                        holder.imgFeeFalse.setVisibility(View.VISIBLE);
                        holder.progressBarFeeStatus.setVisibility(View.GONE);
                    }
                } else {
                    holder.imgFeeTrue.setVisibility(View.GONE);
                    holder.imgFeeFalse.setVisibility(View.GONE);
                    holder.imgFeeNA.setVisibility(View.VISIBLE);
                    holder.progressBarFeeStatus.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Read into finals so the click handler can use them later without reading the list
            // again.
            final String schoolRollNo = studentsList.get(position).getSchoolRollNo();
            final String studentId = studentsList.get(position).getStudentId();

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (useIn.equals("result")) {
                        context.startActivity(new Intent(context, ViewResultActivity.class)
                                .putExtra("class", studentsList.get(position).getCombineClass())
                                .putExtra("schoolRollno", schoolRollNo)
                                .putExtra("studentId", studentId)
                                .putExtra("resultKey", resultKey));
                    } else {
                        Intent profileIntent = new Intent(context, FeeDetailsActivity.class);
                        profileIntent.putExtra("studentId", studentId);

                        // The context must be a FeeStudentsActivity or this cast throws; the photo
                        // view and the admin_main_transition name form the shared element.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((FeeStudentsActivity) context, holder.imgStudentPhoto, context.getString(R.string.admin_main_transition));

                        ActivityCompat.startActivity(context, profileIntent, options.toBundle());
                    }
                }
            });

            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.ic_account_circle_black_24dp);
            requestOptions.error(R.drawable.ic_account_circle_black_24dp);

            // setDefaultRequestOptions sets the defaults on the RequestManager returned for this
            // context, so the icons apply to this load and to later loads through the same
            // manager.
            Glide.with(context).setDefaultRequestOptions(requestOptions)
                    .load(studentsList.get(position).getImageUrl()).into(holder.imgStudentPhoto);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return studentsList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only rebound to the same row and
        // icon visibilities from one student never appear on another.
        return position;
    }

    /**
     * Holds the row's photo, three status icons, texts and progress bar, looked up once when the
     * holder is created.
     */
    public class PlacesListViewHolder extends RecyclerView.ViewHolder {

        CircleImageView imgStudentPhoto;
        ImageView imgFeeTrue, imgFeeFalse, imgFeeNA;
        TextView txtName, txtClass, txtRollNo;
        ProgressBar progressBarFeeStatus;

        public PlacesListViewHolder(View itemView) {
            super(itemView);

            imgStudentPhoto = itemView.findViewById(R.id.imgStudentPhoto);
            imgFeeTrue = itemView.findViewById(R.id.imgFeeTrue);
            imgFeeFalse = itemView.findViewById(R.id.imgFeeFalse);
            imgFeeNA = itemView.findViewById(R.id.imgFeeNA);
            txtName = itemView.findViewById(R.id.txtName);
            txtClass = itemView.findViewById(R.id.txtClass);
            txtRollNo = itemView.findViewById(R.id.txtRollNo);
            progressBarFeeStatus = itemView.findViewById(R.id.progressBarFeeStatus);
        }
    }
}
