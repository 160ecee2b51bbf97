/*
 * Shows one row per Chat and keeps each row live through three Firebase value listeners. The first
 * watches the student's profile under Students_Info. The second watches the unseen messages of
 * that student's private thread. The third watches the thread's lastMessage node and is attached
 * from inside the profile listener. Each holder keeps the references and listeners it attached, so
 * removeListeners can detach them when the row is rebound or recycled, and listeners from an
 * earlier bind stop writing into a reused row. Tapping the row or its message area opens
 * PrivateMessageActivity with the chat's student id.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Model.Chat;
import com.selmelor.Model.PrivateMessage;
import com.selmelor.Model.Student;
import com.selmelor.MyTextDrawable;
import com.selmelor.PrivateMessageActivity;
import com.selmelor.R;

import de.hdodenhof.circleimageview.CircleImageView;

import io.paperdb.Paper;

import java.util.ArrayList;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.PlacesListViewHolder> {
    ArrayList<Chat> chatList;
    Context context;
    /**
     * The constructor overwrites the "default" start value of useIn with whatever is passed, null
     * included.
     */
    String useIn = "default",resultKey;

    public ChatListAdapter(ArrayList<Chat> chatList, String useIn,String resultKey, Context context) {
        this.chatList = chatList;
        this.context = context;
        this.useIn = useIn;
        this.resultKey = resultKey;
    }

    @Override
    public ChatListAdapter.PlacesListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_list_item, parent, false);
        return new ChatListAdapter.PlacesListViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull final ChatListAdapter.PlacesListViewHolder holder, final int position) {

        // Only NumberFormatException is caught here, so any other runtime exception in the body
        // propagates out of the bind, such as an index past the end of chatList.
        try {

            // A rebound row drops the listeners of its previous bind first.
            holder.removeListeners();
            DatabaseReference refStudents = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                    .child("Students_Info").child(chatList.get(position).getStudentId());
            // keepSynced(true) keeps a local copy of this student node synced even while no
            // listener is attached, so a later bind of the same student can be served from it.
            refStudents.keepSynced(true);

            // The reference is stored with its listener so removeListeners has both on the next
            // bind or recycle.
            holder.refStudents = refStudents;
            // The listener fires once with the current data and again on every change to the
            // student node, and each delivery rewrites the row's texts and image and calls
            // setLastMessage again.
            holder.studentListener = refStudents.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // When the node is missing nothing is cleared, so the row keeps whatever text
                    // and image it already showed.
                    if (dataSnapshot.exists()) {
                        try {
                            Student student = dataSnapshot.getValue(Student.class);
                            if (student != null) {
                                holder.txtName.setText(student.getName());
                                // Worked example: class "5", section "A" and roll "12" give
                                // "Class: 5 A Roll No.: 12", and a null part is written as "null".
                                holder.txtClassNdRollNo.setText("Class: "+student.getClassNo()+" "+student.getClassSection()+" Roll No.: "+student.getClassRollNo());
                                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {

                                        holder.txtClassNdRollNo.setVisibility(View.VISIBLE);

                                        // Returning true marks the long press as consumed, so no
                                        // click is fired for it.
                                        return true;
                                    }
                                });

                                // The last-message listener is keyed by the id read from the
                                // student record, not by the Chat's id.
                                setLastMessage(student.getStudentId(),holder);

                                RequestOptions requestOptions = new RequestOptions();
                                requestOptions.placeholder(R.drawable.ic_account_circle_black_24dp);
                                requestOptions.error(R.drawable.ic_account_circle_black_24dp);
                                // The same icon serves as the placeholder while the image loads
                                // and as the error image when the load fails.
                                Glide.with(context)
                                        .setDefaultRequestOptions(requestOptions)
                                        .load(student.getImageUrl())
                                        .into(holder.imgStudentPhoto);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Cancellation is ignored, so a refused read leaves the row as it was.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            DatabaseReference refMessages = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                    .child("Session_Data").child("Private_Messages").child(chatList.get(position).getStudentId()).child("messages");
            refMessages.keepSynced(true);

            // The query keeps only messages whose seen child is false, so the snapshot's child
            // count is the unread count for this thread.
            holder.refUnread = refMessages.orderByChild("seen").equalTo(false);
            holder.unreadListener = holder.refUnread.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // The badge is cleared first, so it goes once nothing unread is left from the
                    // other side.
                    holder.imgMsgCount.setImageDrawable(null);
                    if (dataSnapshot.exists()) {
                        try {
                            // exists() guarantees at least one child here, so privateMessages
                            // below is never empty when indexed.
                            Long messagesCount = dataSnapshot.getChildrenCount();
                            ArrayList<PrivateMessage> privateMessages = new ArrayList<>();
                            // add all messages in arraylist
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                                // Only sendFrom is read from each message, because the list is
                                // used only to look at its last element.
                                PrivateMessage privateMessage = new PrivateMessage(
                                        snapshot.child("sendFrom").getValue(String.class)
                                );

                                privateMessages.add(privateMessage);
                            }

                            String currentUserType = Paper.book().read("current_user_type");

                            // show the unread count only when the last message came from the other side
                            if (!privateMessages.get(privateMessages.size()-1).getSendFrom().equals(currentUserType)){
                                MyTextDrawable drawable = MyTextDrawable.builder()
                                        .buildRound(""+messagesCount, Color.RED);
                                holder.imgMsgCount.setImageDrawable(drawable);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            // Get Student Id
            String studentId = chatList.get(position).getStudentId();

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    context.startActivity(new Intent(context, PrivateMessageActivity.class)
                            .putExtra("studentId", studentId));
                }
            });

            // The same handler goes on messageLayout because a clickable child takes the taps that
            // land on it before the row can see them.
            holder.messageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    context.startActivity(new Intent(context, PrivateMessageActivity.class)
                            .putExtra("studentId", studentId));
                }
            });
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }



    }

    @Override
    public void onViewRecycled(@NonNull ChatListAdapter.PlacesListViewHolder holder) {
        super.onViewRecycled(holder);
        // Detaching here means a holder waiting in the pool gets no Firebase updates while it is
        // off screen.
        holder.removeListeners();
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so it follows the slot rather than the chat.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position as the view type gives every position its own type, so
        // RecyclerView only reuses a holder for the position it was created for.
        return position;
    }

    public class PlacesListViewHolder extends RecyclerView.ViewHolder {

        TextView txtName,txtClassNdRollNo,txtLastMessage;
        CircleImageView imgStudentPhoto;
        ImageView imgMsgCount;
        RelativeLayout messageLayout;
        /**
         * Each reference is assigned together with its listener, by onBindViewHolder or
         * setLastMessage, and removeListeners reads them as pairs.
         */
        DatabaseReference refStudents, refLastMessage;
        Query refUnread;
        ValueEventListener studentListener, unreadListener, lastMessageListener;

        public PlacesListViewHolder(View view) {
            super(view);

            imgStudentPhoto= view.findViewById(R.id.imgStudentPhoto);
            imgMsgCount= view.findViewById(R.id.imgMsgCount);
            messageLayout = view.findViewById(R.id.messageLayout);

            txtName = view.findViewById(R.id.txtName);
            txtClassNdRollNo = view.findViewById(R.id.txtClassNdRollNo);
            txtLastMessage = view.findViewById(R.id.txtLastMessage);
        }

        void removeListeners() {
            // The null checks cover a holder that was never bound. They also cover a row whose
            // student profile never arrived, so setLastMessage never ran.
            if (refStudents != null) refStudents.removeEventListener(studentListener);
            if (refUnread != null) refUnread.removeEventListener(unreadListener);
            if (refLastMessage != null) refLastMessage.removeEventListener(lastMessageListener);
        }
    }

    /**
     * Points the holder's last-message text at the thread's lastMessage node. The method runs on
     * every student update and swaps the old listener for a new one, so one row never holds two.
     */
    private void setLastMessage(String studentId, final PlacesListViewHolder holder){

        DatabaseReference refMessages = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("Session_Data").child("Private_Messages").child(studentId)
                .child("lastMessage");


        // Each student update replaces the row's previous last-message listener.
        if (holder.refLastMessage != null) holder.refLastMessage.removeEventListener(holder.lastMessageListener);
        holder.refLastMessage = refMessages;
        holder.lastMessageListener = refMessages.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing lastMessage node leaves the text from the earlier bind or update in
                // place.
                if(dataSnapshot.exists()){
                    String lastMessage = dataSnapshot.getValue(String.class);
                    holder.txtLastMessage.setText(lastMessage);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

}
