/*
 * Adapts a list of subject results for a ListView, in a read-only mode when type is "view" and an
 * editable mode for any other value. The list is kept in a static field, so marks typed in edit
 * mode are written straight into the shared result objects, where other code can read them once
 * editing is done. Each getView call inflates a new row from one of two layouts and fills in the
 * index, subject name, obtained marks and maximum marks. In edit mode it also attaches a text
 * watcher to the marks field that parses every change back into the item at that position.
 */
package com.selmelor.Adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.selmelor.Model.ResultSubject;
import com.selmelor.R;

import java.util.ArrayList;

public class ResultSubjectListAdapter extends BaseAdapter {
    private Context context;
    private String type;
    /**
     * Static, so every instance shares one list: constructing another adapter replaces the list
     * that all instances see. Only the caller's reference is stored, so edits land in the caller's
     * own objects.
     */
    public static ArrayList<ResultSubject> modelArrayList;

    public ResultSubjectListAdapter(Context ctx, ArrayList<ResultSubject> modelArrayList, String type) {
        context = ctx;
        this.type = type;
        ResultSubjectListAdapter.modelArrayList = modelArrayList;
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
    public long getItemId(int i) {
        return 0;
    }

    FirebaseDatabase firebaseDatabase;
    DatabaseReference database_Ref, attendanceRef;

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        firebaseDatabase = FirebaseDatabase.getInstance();
        database_Ref = firebaseDatabase.getReference("KPS_School_APP").child("Students_Info");
        attendanceRef = firebaseDatabase.getReference("KPS_School_APP").child("Session_Data").child("Attendance");

        // The holder is not stored as a view tag and the recycled view passed in is ignored. Each
        // row is therefore freshly inflated, and a watcher never carries over from a row that was
        // bound to another position.
        ViewHolder holder = new ViewHolder();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (type.equals("view")) {
            view = mInflater.inflate(R.layout.layout_result_subject_item, null, false);
        } else {
            view = mInflater.inflate(R.layout.layout_edit_result_subject_item, null, false);
        }

        holder.txtIndex = view.findViewById(R.id.txtIndex);
        holder.txtSubject = view.findViewById(R.id.txtSubject);
        if (type.equals("view")) {
            holder.txtObtMarks = view.findViewById(R.id.txtObtMarks);
        } else {
            holder.editObtMarks = view.findViewById(R.id.editObtMarks);
            holder.editObtMarks.setSelection(holder.editObtMarks.getText().length());
            holder.editObtMarks.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text that is not a whole number, such as an empty field or a lone minus
                    // sign, makes parseInt throw, and the catch leaves the item's previous marks
                    // in place. For example, typing "4" and then "45" stores 4 and then 45.
                    try {
                        String str = s + "";
                        if (!str.equals("") || !str.equals("-")) {
                            modelArrayList.get(position).setObtMarks(Integer.parseInt(str));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        holder.txtMaxMarks = view.findViewById(R.id.txtMaxMarks);

        holder.txtIndex.setText(String.valueOf(position + 1));
        holder.txtSubject.setText(modelArrayList.get(position).getSubjectName());
        if (type.equals("view")) {
            // Marks below -1 are shown as N/A; -1 and anything higher print as the number.
            if (modelArrayList.get(position).getObtMarks() < -1) {
                holder.txtObtMarks.setText("N/A");
            } else {
                holder.txtObtMarks.setText(String.valueOf(modelArrayList.get(position).getObtMarks()));
            }
        } else {
            // This runs after the watcher is attached, so it triggers afterTextChanged, which
            // parses the same number back into the item unchanged.
            holder.editObtMarks.setText(String.valueOf(modelArrayList.get(position).getObtMarks()));
        }
        holder.txtMaxMarks.setText(String.valueOf(modelArrayList.get(position).getMaxMarks()));
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public class ViewHolder {
        protected TextView txtIndex, txtSubject, txtObtMarks, txtMaxMarks;
        EditText editObtMarks;
    }
}
