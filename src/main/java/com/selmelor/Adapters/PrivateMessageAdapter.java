/*
 * Displays a student's private chat messages in a RecyclerView. Messages whose sendFrom equals the
 * user type stored in Paper under "current_user_type" use the right-hand layout; all others use
 * the left-hand layout. The newest message, if it is on the right, shows a Seen or Delivered
 * status. A long press hides the message time and opens one of three popup menus: the admin menu
 * adds a details option that looks up the sender's name in Teachers_Info or Parents_Info and shows
 * it in a dialog, while the other two only offer to show the time again.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.AnalyticsApplication;
import com.selmelor.Model.ParentUser;
import com.selmelor.Model.PrivateMessage;
import com.selmelor.Model.Teacher;
import com.selmelor.R;

import io.paperdb.Paper;

import java.util.List;

public class PrivateMessageAdapter extends RecyclerView.Adapter<PrivateMessageAdapter.MessagesViewHolder> {

    /**
     * View-type codes returned by getItemViewType and used by onCreateViewHolder to pick between
     * chat_item_left and chat_item_right.
     */
    public static final int MSG_TYPE_LEFT = 0;
    public static final int MSG_TYPE_RIGHT = 1;

    public AdapterView.OnItemClickListener onItemClickListener;
    private Context mCtx;
    /**
     * Selects the student's chat under Session_Data/Private_Messages when a message is deleted.
     */
    private String studentId;

    private List<PrivateMessage> messagesList;

    public PrivateMessageAdapter(Context mCtx, String studentId, List<PrivateMessage> messagesList) {
        this.mCtx = mCtx;
        this.studentId = studentId;
        this.messagesList = messagesList;
    }

    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Paper is initialised with this context on every holder creation.
        Paper.init(mCtx);
        // Only MSG_TYPE_RIGHT gets the right-hand layout; any other view type falls through to the
        // left-hand one.
        if (viewType == MSG_TYPE_RIGHT) {
            View view = LayoutInflater.from(mCtx).inflate(R.layout.chat_item_right, viewGroup, false);
            return new MessagesViewHolder(view);
        } else {
            View view = LayoutInflater.from(mCtx).inflate(R.layout.chat_item_left, viewGroup, false);
            return new MessagesViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(MessagesViewHolder holder, int position) {

        PrivateMessage firebaseMessage = messagesList.get(position);
        // The stored date string is shown as it is, with no parsing.
        holder.textTime.setText(firebaseMessage.getDate());

        // Status shows only on the last message and only if the current user sent it. Every other
        // row sets it to GONE explicitly, because recycled holders may still show a status from an
        // earlier bind.
        if ((position == messagesList.size() - 1) && getItemViewType(position) == MSG_TYPE_RIGHT) {
            // A seen message shows "Seen"; an unseen one shows "Delivered".
            if (firebaseMessage.getSeen()) {
                holder.textSeen.setText("Seen");
                holder.textSeen.setVisibility(View.VISIBLE);
            } else {
                if (!firebaseMessage.getSeen()) {
                    holder.textSeen.setText("Delivered");
                    holder.textSeen.setVisibility(View.VISIBLE);
                } else {
                    holder.textSeen.setText("Sent");
                    holder.textSeen.setVisibility(View.VISIBLE);
                }
            }
        } else {
            holder.textSeen.setVisibility(View.GONE);
        }

        holder.textMessage.setText(firebaseMessage.getMessage());

        String key = firebaseMessage.getKey();

        final String sendFrom = firebaseMessage.getSendFrom();

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Each long press hides the time before any menu opens, so it stays hidden unless
                // "show time" is chosen.
                holder.textTime.setVisibility(View.GONE);

                // The admin branch is checked first, so admins always get the admin menu, even for
                // their own messages.
                if (AnalyticsApplication.isAdminAccess) {
                    PopupMenu menu = new PopupMenu(mCtx, holder.itemView);
                    menu.inflate(R.menu.chat_message_options_menu_admin);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_show_time:
                                    holder.textTime.setVisibility(View.VISIBLE);
                                    return true;
                                case R.id.action_show_details:

                                    // Only the exact value "parent" routes to the parent lookup;
                                    // any other sender type is looked up as a teacher.
                                    if (sendFrom.equals("parent")) {
                                        showParentMessageDetails(firebaseMessage.getDate(), firebaseMessage.getSendBy(), firebaseMessage.getSenderUid());
                                    } else {
                                        showTeacherMessageDetails(firebaseMessage.getDate(), firebaseMessage.getSendBy(), firebaseMessage.getSenderUid());
                                    }

                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    menu.show();
                } else if (sendFrom.equals(Paper.book().read("current_user_type"))) {
                    PopupMenu menu = new PopupMenu(mCtx, holder.itemView);
                    menu.inflate(R.menu.chat_message_options_menu);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_show_time:
                                    holder.textTime.setVisibility(View.VISIBLE);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    menu.show();
                } else {
                    PopupMenu menu = new PopupMenu(mCtx, holder.itemView);
                    menu.inflate(R.menu.chat_message_options_menu_two);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_show_time:
                                    holder.textTime.setVisibility(View.VISIBLE);
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    menu.show();
                }
                return true;
            }
        });
    }

    /**
     * Reads the whole Teachers_Info node once and picks the child for senderUid. exists() checks
     * the whole node, so a missing teacher under a non-empty node still gives a null Teacher and
     * the name "N/A". sendBy is capitalised for display, e.g. "teacher" becomes "Teacher"; an
     * empty sendBy makes substring(0, 1) throw.
     */
    private void showTeacherMessageDetails(final String date, final String sendBy, final String senderUid) {

        FirebaseDatabase.getInstance().getReference()
                .child("KPS_School_APP")
                .child("Teachers_Info")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Teacher teacher = dataSnapshot.child(senderUid).getValue(Teacher.class);

                            String name = "N/A";

                            if (teacher != null) {
                                name = teacher.getName();
                            }

                            AnalyticsApplication
                                    .showDialogBox(mCtx, "Message Details",
                                            "Send By: " + "  " + sendBy.substring(0, 1).toUpperCase() + sendBy.substring(1) + "\n" +
                                                    "Name: " + "  " + name + "\n" +
                                                    "Time: " + "  " + date);
                        } else {
                            AnalyticsApplication
                                    .showDialogBox(mCtx, "Message Details",
                                            "Send By: " + "  " + sendBy.substring(0, 1).toUpperCase() + sendBy.substring(1) + "\n" +
                                                    "Name: " + "  " + "N/A" + "\n" +
                                                    "Time: " + "  " + date);
                        }
                    }

                    // A cancelled read shows nothing, so the user gets no dialog and no error.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Reads only Parents_Info/<parentUid>; if that child does not exist, the dialog shows the name
     * "N/A". sendBy is capitalised as in the teacher lookup.
     */
    private void showParentMessageDetails(final String date, final String sendBy, final String parentUid) {

        FirebaseDatabase.getInstance().getReference()
                .child("KPS_School_APP")
                .child("Parents_Info")
                .child(parentUid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            ParentUser parentUser = dataSnapshot.getValue(ParentUser.class);

                            String name = "N/A";

                            if (parentUser != null) {
                                name = parentUser.getName();
                            }

                            AnalyticsApplication
                                    .showDialogBox(mCtx, "Message Details",
                                            "Send By: " + "  " + sendBy.substring(0, 1).toUpperCase() + sendBy.substring(1) + "\n" +
                                                    "Name: " + "  " + name + "\n" +
                                                    "Time: " + "  " + date);
                        } else {
                            AnalyticsApplication
                                    .showDialogBox(mCtx, "Message Details",
                                            "Send By: " + "  " + sendBy.substring(0, 1).toUpperCase() + sendBy.substring(1) + "\n" +
                                                    "Name: " + "  " + "N/A" + "\n" +
                                                    "Time: " + "  " + date);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the stored user type from Paper for every call; an equal sendFrom means the
        // current user wrote the message, so it goes on the right.
        if (messagesList.get(position).getSendFrom().equals(Paper.book().read("current_user_type"))) {
            return MSG_TYPE_RIGHT;
        } else {
            return MSG_TYPE_LEFT;
        }
    }

    @Override
    public int getItemCount() {
        return messagesList.size();
    }

    /**
     * Confirmation dialog that removes Session_Data/Private_Messages/<studentId>/messages/<key>
     * from Firebase; the list itself is not touched here.
     */
    private void showDialog(String key) {
        new AlertDialog.Builder(mCtx)
                .setTitle("Confirm Delete")
                .setMessage("Are you sure you want to delete message?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseDatabase.getInstance().getReference()
                                .child("KPS_School_APP")
                                .child("Session_Data")
                                .child("Private_Messages")
                                .child(studentId)
                                .child("messages")
                                .child(key)
                                .removeValue();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Holds the status, time, message and sender text views plus the list container, found once
     * per inflated row.
     */
    class MessagesViewHolder extends RecyclerView.ViewHolder {

        TextView textSeen, textTime, textMessage, textViewBy;
        LinearLayout linearLayout;

        public MessagesViewHolder(View view) {
            super(view);

            textSeen = view.findViewById(R.id.textSeen);
            textTime = view.findViewById(R.id.textTime);
            textMessage = view.findViewById(R.id.textMessage);
            textViewBy = view.findViewById(R.id.textViewBy);

            linearLayout = view.findViewById(R.id.linearLayoutListMessages);

        }
    }
}
