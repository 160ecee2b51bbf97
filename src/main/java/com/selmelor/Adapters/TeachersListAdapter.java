/*
 * Binds a list of Teacher records to RecyclerView rows and lets the user contact or manage each
 * teacher from the row. onCreateViewHolder sets up the Teachers_Info reference and starts a
 * one-off read of the master password. onBindViewHolder fills the row and wires the access switch,
 * the call, SMS and WhatsApp icons, and an admin-only long-press menu. The switch and the edit and
 * delete dialogs write straight to the teacher's node under its uid, and turning access on also
 * sends a push data message through sendNotificationViaUID. Deleting depends on ADMIN_PASSWORD
 * having arrived from that asynchronous read.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.AnalyticsApplication;
import com.selmelor.Common.Common;
import com.selmelor.Model.Teacher;
import com.selmelor.NotificationModel.DataMessage;
import com.selmelor.NotificationModel.FCMResponse;
import com.selmelor.NotificationModel.Token;
import com.selmelor.R;
import com.selmelor.Remote.IFCMDataService;
import com.selmelor.TeacherListActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeachersListAdapter extends RecyclerView.Adapter<TeachersListAdapter.PlacesListViewHolder> {

    /**
     * Node with one child per teacher keyed by uid; assigned in onCreateViewHolder, so it is null
     * until the first holder exists, and used by the switch, edit and delete paths.
     */
    private DatabaseReference teachersRef;
    public DatabaseReference mDatabaseRef;
    Context context;
    Query personsQuery;
    ArrayList<Teacher> teachersList;
    /**
     * ADMIN_PASSWORD is filled asynchronously from Master_Password; it stays null until the read
     * returns, or for good if the node is missing.
     */
    String ADMIN_PASSWORD, ADMIN_EMAIL;
    /**
     * Dialog inputs are kept as fields, so each button listener reads the EditText of the most
     * recently built dialog of its kind.
     */
    private EditText editInfo, editPassword, editEmail;


    /**
     * The caller's list reference is kept as is; rows show whatever that list holds when a notify
     * call runs.
     */
    public TeachersListAdapter(ArrayList<Teacher> teachersList, Context context) {
        this.teachersList = teachersList;
        this.context = context;
    }


    @Override
    public TeachersListAdapter.PlacesListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both references are rebuilt every time a holder is created, and the password is read
        // once per holder, so a changed password is only picked up when another holder is made.
        teachersRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Teachers_Info");
        personsQuery = teachersRef.orderByChild("signUpDate");

        //Receiving admin password from Firebase
        mDatabaseRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Admin_Panel").child("Admin_Login");
        mDatabaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing Admin_Login node leaves ADMIN_PASSWORD as it was.
                if (dataSnapshot.exists()) {
                    try {
                        ADMIN_PASSWORD = dataSnapshot.child("Master_Password").getValue(String.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_teacher_item, parent, false);
        return new TeachersListAdapter.PlacesListViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final TeachersListAdapter.PlacesListViewHolder holder, final int position) {

        // Only NumberFormatException is caught: if signUpDate is not a decimal millisecond count,
        // parseLong throws and every step after it (switch, icons, long press, photo) is skipped
        // for that row, while the name stays set.
        try {

            holder.setName(teachersList.get(position).getName());
            holder.txtEmail.setText("Email: " + teachersList.get(position).getEmail());
            // signUpDate is stored as a string of epoch milliseconds and formatted by parseDate.
            String signUorDate = parseDate(Long.parseLong(teachersList.get(position).getSignUpDate()));
            holder.txtJoiningDate.setText("SignUp: " + signUorDate);

            holder.setClass("Class Access: " + teachersList.get(position).getAllottedClass());

            // The checked state is set before this bind's listener is attached, so restoring the
            // stored value does not trigger a write back to the database.
            holder.switchAccess.setChecked(teachersList.get(position).isAccessStatus());

            holder.switchAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    TeacherListActivity.saveState();

                    // Writes the new boolean to Teachers_Info/<uid>/accessStatus. Turning access
                    // off only writes; turning it on also sends the notification below.
                    teachersRef.child(teachersList.get(position).getUid())
                            .child("accessStatus").setValue(b);

                    if (b) {
                        //Send notification after accepting permission
                        sendNotificationViaUID(teachersList.get(position).getUid(),
                                teachersList.get(position).getName(), "teacherPermission");
                    }


                }
            });


            //Calling single contact number
            holder.imgCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null phone only shows a toast. An empty string still reaches callNow,
                    // where the length check rejects it with "Invalid phone number".
                    if (teachersList.get(position).getPhone() != null) {
                        callNow(teachersList.get(position).getPhone());
                    } else
                        Toast.makeText(context, "Phone No. not exist", Toast.LENGTH_LONG).show();
                }
            });

            //Sending SMS by default app
            holder.imgSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (teachersList.get(position).getPhone() != null) {
                        sendSMS(teachersList.get(position).getPhone());
                    } else
                        Toast.makeText(context, "Phone No. not exist", Toast.LENGTH_LONG).show();
                }
            });

            holder.imgWhatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (teachersList.get(position).getPhone() != null) {
                        whatsappNow(teachersList.get(position).getPhone());
                    } else
                        Toast.makeText(context, "Phone No. not exist", Toast.LENGTH_LONG).show();

                }
            });


            // A long press always shows the email line and consumes the event by returning true.
            // The menu appears only when AnalyticsApplication.isAdminAccess is set.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    holder.txtEmail.setVisibility(View.VISIBLE);
                    if (AnalyticsApplication.isAdminAccess) {
                        PopupMenu popup = new PopupMenu(context, holder.mView);
                        popup.inflate(R.menu.teachers_list_options_menu);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {

                                    case R.id.action_call_now:
                                        if (teachersList.get(position).getPhone() != null) {
                                            callNow(teachersList.get(position).getPhone());
                                        } else
                                            Toast.makeText(context, "Phone No. not exist", Toast.LENGTH_LONG).show();
                                        return true;


                                    // The third argument is the child key that showEditDialog
                                    // writes, so it must match the field name stored under the
                                    // teacher: name, phone or allottedClass.
                                    case R.id.action_edit_name:
                                        showEditDialog(teachersList.get(position).getName(), teachersList.get(position).getName(), "name", teachersList.get(position).getUid());
                                        return true;

                                    case R.id.action_edit_phone:
                                        if (teachersList.get(position).getPhone() != null) {
                                            showEditDialog(teachersList.get(position).getName(), teachersList.get(position).getPhone(), "phone", teachersList.get(position).getUid());
                                        } else
                                            showEditDialog(teachersList.get(position).getName(), "", "phone", teachersList.get(position).getUid());
                                        return true;

                                    case R.id.action_edit_class:
                                        showEditDialog(teachersList.get(position).getName(), teachersList.get(position).getAllottedClass(), "allottedClass", teachersList.get(position).getUid());
                                        return true;


                                    case R.id.action_delete:
                                        // Passes this adapter and the Teachers_Info reference so
                                        // the dialog can remove the uid node and refresh the rows.
                                        showDeleteTeacherDialog(teachersList.get(position).getName(), position, TeachersListAdapter.this, teachersRef);
                                        return true;

                                    default:
                                        return false;
                                }
                            }
                        });
                        popup.show();
                    }
                    return true;
                }
            });

            // The same account icon is shown while loading and when the load fails.
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.ic_account_circle_black_24dp);
            options.error(R.drawable.ic_account_circle_black_24dp);

            Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(teachersList
                            .get(position)
                            .getImage())
                    .into(holder.imgTeacherPhoto);


        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }


    /**
     * Normalises the number to the prefixed form. A 10-character number such as "0123456789"
     * becomes "+910123456789" (13 characters) and opens the default SMS app through an sms: URI.
     * Any other length only shows a toast.
     */
    private void sendSMS(String phone) {

        if (phone.length() == 10) {
            phone = "+91" + phone;
        }

        try {
            if (phone.length() == 10 || phone.length() == 13) {

                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
                context.startActivity(smsIntent);
            } else {
                Toast.makeText(context, "Invalid phone number", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the digits-only id used in the jid extra. Ten characters get "91" prepended to make
     * 12, and a "+" is removed, so both "0123456789" and "+910123456789" end up as "910123456789".
     * Only a 12-character result is sent.
     */
    private void whatsappNow(String phone) {
        if (phone.length() == 10) {
            phone = "91" + phone;
        }
        if (phone.contains("+")) {
            phone = phone.replace("+", "");
        }

        try {
            if (phone.length() == 12) {
                Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                // Targets the com.whatsapp Conversation activity directly. If it cannot be
                // started, the exception text is shown in a toast by the catch.
                sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                sendIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(phone) + "@s.whatsapp.net");
                context.startActivity(sendIntent);
            } else {
                Toast.makeText(context, "Invalid phone number", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, "Error\n" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_CALL dials immediately and needs the CALL_PHONE permission at runtime. Without it,
     * startActivity throws SecurityException, which the catch only prints.
     */
    @SuppressLint("MissingPermission")
    private void callNow(String myPhone) {

        // Same prefixing as sendSMS: ten characters become the 13-character +91 form used in the
        // tel: URI.
        if (myPhone.length() == 10) {
            myPhone = "+91" + myPhone;
        }

        try {
            if (myPhone.length() == 10 || myPhone.length() == 13) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + myPhone));
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Invalid phone number", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ids are positions, not identities of the teachers.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position makes every row its own view type. A holder is therefore only reused
     * for the same position, and onCreateViewHolder, including its password read, runs once per
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return teachersList.size();
    }

    /**
     * Looks up the row's views once per inflation; mView is the anchor for the long-press popup
     * menu.
     */
    public class PlacesListViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtClass, txtJoiningDate, txtEmail;
        View mView;

        Switch switchAccess;
        LinearLayout layoutContact;
        ImageView imgCall, imgSMS, imgWhatsapp;
        CircleImageView imgTeacherPhoto;

        public PlacesListViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            imgTeacherPhoto = itemView.findViewById(R.id.imgTeacherPhoto);
            txtName = mView.findViewById(R.id.txtName);
            txtClass = mView.findViewById(R.id.txtClass);
            txtJoiningDate = mView.findViewById(R.id.txtJoiningDate);
            txtEmail = mView.findViewById(R.id.txtEmail);
            switchAccess = itemView.findViewById(R.id.switchAccess);
            layoutContact = itemView.findViewById(R.id.layoutContact);
            imgCall = itemView.findViewById(R.id.imgCall);
            imgSMS = itemView.findViewById(R.id.imgSMS);
            imgWhatsapp = itemView.findViewById(R.id.imgWhatsapp);
        }

        public void setName(String name) {
            txtName.setText(name);
        }

        public void setClass(String className) {
            txtClass.setText(className);
        }
    }


    /**
     * Asks for the master password before deleting. On Delete, the typed text is compared with
     * ADMIN_PASSWORD: a match removes the uid node from personsRef and fires the change and
     * removal notifications, otherwise a toast is shown. The progress dialog is dismissed on both
     * branches.
     */
    public void showDeleteTeacherDialog(final String name, final int position, final TeachersListAdapter adapter, final DatabaseReference personsRef) {
        LinearLayout layout;
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 20, 30, 20);
        editPassword = new EditText(context);
        editPassword.setHint("Enter Master Password");
        editPassword.setMaxLines(1);
        editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
        layout.addView(editPassword);
        ad.setMessage("Are you sure you want to Delete User ? This will delete user data from central database without backup");
        ad.setTitle("Warning..!! Delete " + name);
        ad.setView(editPassword);
        // The second setView replaces the first, so the padded layout holding editPassword is what
        // the dialog shows.
        ad.setView(layout);

        ad.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog deleteDialog = new ProgressDialog(context);
                deleteDialog.setCancelable(false);
                deleteDialog.setMessage("Deleting User.. just wait");
                deleteDialog.show();


                // equals with a null ADMIN_PASSWORD returns false, so every attempt made before
                // the read completes reports "Incorrect Password".
                if (editPassword.getText().toString().equals(ADMIN_PASSWORD)) {
                    String selectedKey = teachersList.get(position).getUid();
                    // removeValue is fired without waiting for the result, and "User Deleted" is
                    // shown whatever the server outcome.
                    personsRef.child(selectedKey).removeValue();
                    // teachersList itself is not modified here; these calls only redraw rows from
                    // its current contents.
                    adapter.notifyDataSetChanged();
                    adapter.notifyItemChanged(position);
                    adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                    adapter.notifyItemRemoved(position);
                    deleteDialog.dismiss();
                    Toast.makeText(context, "User Deleted", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(context, "Incorrect Password", Toast.LENGTH_SHORT).show();
                    deleteDialog.dismiss();
                }

            }
        });

        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        ad.show();
    }


    /**
     * Admin-only editor for one string field of a teacher. Save trims the input and writes it to
     * Teachers_Info/<key>/<editType>, so blank input stores an empty string. When admin access is
     * off, nothing happens.
     */
    public void showEditDialog(String name, String info, final String editType, final String key) {

        if (AnalyticsApplication.isAdminAccess) {

            LinearLayout layout;
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(30, 20, 30, 20);
            editInfo = new EditText(context);
            editInfo.setMaxLines(1);
            editInfo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
            editInfo.setText(info);
            layout.addView(editInfo);
            ad.setMessage("Edit " + editType + " and click on Save");
            ad.setTitle("Edit " + name + " " + editType);
            // The dialog cannot be cancelled by tapping outside it; only Save or Cancel closes it.
            ad.setCancelable(false);
            ad.setView(editInfo);
            ad.setView(layout);

            ad.setPositiveButton("Save", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String newInfo = editInfo.getText().toString().trim();

                    teachersRef.child(key).child(editType).setValue(newInfo);
                    Toast.makeText(context, "Info Updated", Toast.LENGTH_LONG).show();
                    // Redraws from teachersList, so the new value appears only after that list is
                    // updated with it.
                    notifyDataSetChanged();
                }
            });

            ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });


            ad.show();
        }
    }

    /**
     * Looks up the token stored at FCM_Tokens/<uid>; because equalTo is applied to the key, at
     * most one child matches. For that child it builds a data payload with a title, the action
     * (notificationType, which the switch passes as "teacherPermission") and a body containing the
     * teacher's name, then posts it through the IFCMDataService from Common. A successful response
     * is ignored and a failure is only logged.
     */
    private void sendNotificationViaUID(String uid, String name, final String notificationType) {

        final IFCMDataService mFCMDataService;

        // Init service
        mFCMDataService = Common.getFCMService();

        FirebaseDatabase.getInstance()
                .getReference("KPS_School_APP")
                .child("FCM_Tokens")
                .orderByKey()
                .equalTo(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot postSnapShot : dataSnapshot.getChildren()) {
                                Token token = postSnapShot.getValue(Token.class);

                                Map<String, String> dataSend = new HashMap<>();
                                dataSend.put("title", "Permission request accepted");
                                dataSend.put("action", notificationType);
                                dataSend.put("body", "Dear " + name + " now you can access your account. Your permission is accepted");
                                DataMessage dataMessage = null;
                                if (token != null) {
                                    dataMessage = new DataMessage(token.getToken(), dataSend);
                                }

                                Log.i("ERROR", "token recieved");

                                mFCMDataService.sendDataMessage(dataMessage).enqueue(new Callback<FCMResponse>() {
                                    @Override
                                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                                    }


                                    @Override
                                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                                        Log.i("ERROR", t.getMessage());
                                    }
                                });

                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Formats epoch milliseconds in the default time zone with English month abbreviations, giving
     * a three-letter month, a two-digit day and the year. SimpleDateFormat prints the full year
     * for any count of "y" other than two.
     */
    public String parseDate(long dateMillis) {

        return new SimpleDateFormat("MMM dd, yyy", Locale.ENGLISH).format(new Date(dateMillis));

    }

}
