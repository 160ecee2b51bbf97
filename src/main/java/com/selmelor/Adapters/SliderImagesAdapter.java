/*
 * Shows banner slider images in a RecyclerView grid and lets admins delete them. Binding a cell
 * loads the image URL through Glide as a bitmap, stores it in app-private storage under the item's
 * key and then displays it; a tap opens ViewImageActivity with the URL and key. A long press
 * offers a delete only when AnalyticsApplication.isAdminAccess is set: the user confirms in a
 * dialog, then the Storage object is removed, followed by the item's node under the slider
 * reference. That reference is assigned in onCreateViewHolder, so deletion relies on a holder
 * having been created first, which always happens before a cell can be pressed.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.selmelor.AnalyticsApplication;
import com.selmelor.Model.Slider;
import com.selmelor.R;
import com.selmelor.ViewImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SliderImagesAdapter extends RecyclerView.Adapter<SliderImagesAdapter.PlacesListViewHolder> {

    Context context;
    ArrayList<Slider> imagesList;
    Query personsQuery;
    private EditText editInfo;
    /**
     * Reassigned each time a holder is created but always set to the same Slider_Content node. The
     * delete dialog receives it as the parent of each image's key node.
     */
    private DatabaseReference slider_Ref;

    public SliderImagesAdapter(ArrayList<Slider> imagesList, Context context) {
        this.imagesList = imagesList;
        this.context = context;
    }

    @Override
    public PlacesListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        slider_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("DashBoard").child("Banner_Slider").child("Slider_Content");
        // Keeps this node mirrored in Firebase's local cache even when no listener is attached.
        slider_Ref.keepSynced(true);

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_gallery_grid_cell, parent, false);
        return new PlacesListViewHolder(itemView);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final PlacesListViewHolder holder, final int position) {
        try {
            // These listeners capture the bound position, so they read imagesList at that index
            // when pressed, not the item that was shown at bind time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, ViewImageActivity.class)
                            .putExtra("imgUrl", imagesList.get(position).getImage())
                            .putExtra("key", imagesList.get(position).getKey()));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (AnalyticsApplication.isAdminAccess) {
                        PopupMenu popupMenu = new PopupMenu(context, holder.itemView);
                        popupMenu.inflate(R.menu.gallery_item_options_menu);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_delete:
                                        openDeleteDialog(position, slider_Ref, imagesList.get(position).getImage());
                                        return true;
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                    // Returning true consumes the long press even for non-admins, so releasing the
                    // finger does not also fire the click listener.
                    return true;
                }
            });
            showGalleryImage(imagesList.get(position).getKey(), imagesList.get(position).getImage(), holder.imgPhoto);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void showGalleryImage(final String key, String url, final ImageView imageView) {
        // The target receives the decoded bitmap. Saving and displaying share one try block, so an
        // exception thrown while saving skips showing the image.
        Glide.with(context).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                try {
                    saveToInternalStorage(key, bitmap);
                    imageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes the bitmap at full quality into the app-private "AppImageStore" directory as
     * "<name>.jpg". A second save with the same key overwrites the file. Returns the directory
     * path, not the file path.
     */
    private String saveToInternalStorage(String name, Bitmap bitmapImage) {
        // getDir creates the directory if it does not exist, inside the app's private data folder,
        // with "app_" added in front of the given name.
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("AppImageStore", Context.MODE_PRIVATE);
        File mypath = new File(directory, name + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    public void openDeleteDialog(final int position, final DatabaseReference database, final String url) {
        new AlertDialog.Builder(context)
                .setTitle("Confirm Delete")
                .setCancelable(true)
                .setMessage("Are you sure you want to Delete ?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // getReferenceFromUrl throws for a URL that is not a Firebase Storage
                            // location; the catch below then removes only the database node.
                            StorageReference photoRef = FirebaseStorage.getInstance().getReferenceFromUrl(url);

                            photoRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                    // Runs only after the Storage delete succeeds, so a failed
                                    // file delete leaves the database node and the image stays
                                    // listed. The notify calls only redraw rows; imagesList itself
                                    // is not changed here.
                                    String Key = imagesList.get(position).getKey();
                                    database.child(Key).removeValue();
                                    notifyDataSetChanged();
                                    notifyItemChanged(position);
                                    notifyItemRangeChanged(position, getItemCount());
                                    notifyItemRemoved(position);
                                    Toast.makeText(context, "Image Deleted", Toast.LENGTH_SHORT).show();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Toast.makeText(context, "Failed: Please Try Again \n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Fallback when no Storage reference can be built: the database node
                            // is removed anyway. A position outside the list makes the lookup
                            // throw, which lands in the inner catch and shows the not-found toast.
                            try {
                                String Key = imagesList.get(position).getKey();
                                database.child(Key).removeValue();
                                notifyDataSetChanged();
                                notifyItemChanged(position);
                                notifyItemRangeChanged(position, getItemCount());
                                notifyItemRemoved(position);
                                Toast.makeText(context, "Only URL Deleted \n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception p) {
                                p.printStackTrace();
                                Toast.makeText(context, "Failed Key Not found", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    /**
     * Formats epoch milliseconds as an abbreviated English month, a two-digit day and the year,
     * using the device's time zone. Three y letters print the full year, because SimpleDateFormat
     * abbreviates the year only when exactly two are given.
     */
    public String parseDate(long date) {
        return new SimpleDateFormat("MMM dd, yyy", Locale.ENGLISH).format(new Date(date));
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so an item's id changes whenever items shift.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are never shared across positions and
        // onCreateViewHolder runs for each newly shown position.
        return position;
    }

    public class PlacesListViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPhoto;
        View mView;

        public PlacesListViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            imgPhoto = mView.findViewById(R.id.imgPhoto);
        }
    }
}
