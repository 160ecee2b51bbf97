/*
 * Shows gallery images in a grid, caches each downloaded bitmap in app-private storage, and lets
 * admins delete images. Each bind asks Glide for the image URL as a bitmap, writes it to the
 * AppImageStore directory as <key>.jpg, and only then puts it in the cell. A tap opens
 * ViewImageActivity with the URL and key through a shared-element transition. A long press shows a
 * delete menu only when AnalyticsApplication.isAdminAccess is set. Deleting first removes the file
 * from Firebase Storage and, only on success, removes the matching School_Gallery/Gallery_Images
 * entry through gallery_Ref, which onCreateViewHolder assigns before any row can be long-pressed.
 */
package com.selmelor.Adapters;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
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
import com.selmelor.GalleryActivity;
import com.selmelor.Model.GalleryModel;
import com.selmelor.R;
import com.selmelor.ViewImageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.PlacesListViewHolder> {

    ArrayList<GalleryModel> imagesList;
    Context context;

    /**
     * Recreated with its message on every onCreateViewHolder call.
     */
    ProgressDialog progressDialog;
    /**
     * Points at School_Gallery/Gallery_Images; it is handed to openDeleteDialog so the entry named
     * by the image's key can be removed there.
     */
    private DatabaseReference gallery_Ref;
    private EditText editInfo;
    Query personsQuery;

    public GalleryAdapter(ArrayList<GalleryModel> imagesList, Context context) {
        this.imagesList = imagesList;
        this.context = context;
    }

    @NonNull
    @Override
    public PlacesListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Just a second..");

        gallery_Ref = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
                .child("School_Gallery").child("Gallery_Images");
        // keepSynced(true) makes the Firebase client keep a local copy of this node up to date
        // even while no listener is attached.
        gallery_Ref.keepSynced(true);

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_gallery_grid_cell, parent, false);

        return new PlacesListViewHolder(view);
    }

    @SuppressLint({"CheckResult"})
    @Override
    public void onBindViewHolder(@NonNull final PlacesListViewHolder holder, final int position) {

        try {

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ViewImageActivity.class);
                    intent.putExtra("imgUrl", imagesList.get(position).getImage());
                    intent.putExtra("key", imagesList.get(position).getKey());

                    String transitionName = context.getString(R.string.admin_main_transition);

                    // The context must be a GalleryActivity or this cast throws; the tapped photo
                    // is the shared element, named by admin_main_transition.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((GalleryActivity) context, holder.imgPhoto, transitionName);

                    ActivityCompat.startActivity(context, intent, options.toBundle());
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // For non-admins the long press does nothing but still returns true, which
                    // consumes the event so no click follows.
                    if (AnalyticsApplication.isAdminAccess) {
                        PopupMenu popup = new PopupMenu(context, holder.itemView);
                        popup.inflate(R.menu.gallery_item_options_menu);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.action_delete: {
                                        // Passes the bound position and the image URL, which
                                        // openDeleteDialog needs to find the Storage file and
                                        // later the key.
                                        openDeleteDialog(position, gallery_Ref, imagesList.get(position).getImage());
                                        return true;
                                    }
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

            // Runs on every bind, so this key's cached file is rewritten each time the row is
            // bound.
            showGalleryImage(imagesList.get(position).getKey(), imagesList.get(position).getImage(), holder.imgPhoto);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public class PlacesListViewHolder extends RecyclerView.ViewHolder {

        View mView;
        ImageView imgPhoto;

        public PlacesListViewHolder(View itemView) {
            super(itemView);

            mView = itemView;
            imgPhoto = mView.findViewById(R.id.imgPhoto);
        }
    }


    /**
     * Shows a confirmation dialog. On Delete the Storage file is removed first, and the database
     * entry only after that succeeds. If the Storage delete fails, the entry stays and a toast
     * shows the error.
     */
    public void openDeleteDialog(final int position, final DatabaseReference photosRef, final String photoUrl) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Confirm Delete").setCancelable(true)
                .setMessage("Are you sure you want to Delete ?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            FirebaseStorage storage = FirebaseStorage.getInstance();
                            // getReferenceFromUrl throws for a URL that isn't a Firebase Storage
                            // URL; the catch below turns that into the same failure toast.
                            StorageReference storageReference = storage.getReferenceFromUrl(photoUrl);
                            storageReference.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // The key is read when the Storage delete succeeds, using the
                                    // position captured when the dialog was opened; removeValue is
                                    // not awaited.
                                    final String postId = imagesList.get(position).getKey();
                                    photosRef.child(postId).removeValue();

                                    // These calls refresh the rows; they do not change imagesList,
                                    // so getItemCount still reflects whatever the list holds.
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
                            Toast.makeText(context, "Failed: Please Try Again \n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog; nothing is deleted.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Formats epoch milliseconds as an English month abbreviation, day and full year in the
     * default time zone.
     */
    public String parseDate(long time) {
        String outputPattern = "MMM dd, yyy";
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.ENGLISH);

        Date date = new Date(time);
        return outputFormat.format(date);
    }

    /**
     * With no size given, SimpleTarget asks Glide for the bitmap at its original size. The target
     * isn't bound to the view, so the bitmap is applied by hand once it arrives.
     */
    private void showGalleryImage(final String key, String imageURL, final ImageView imageView) {

        Glide.with(context).asBitmap().load(imageURL).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                try {
                    // Saving happens before display, so if it throws, the catch skips
                    // setImageBitmap and the cell stays empty.
                    saveToInternalStorage(key, resource);
                    imageView.setImageBitmap(resource);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Reads <key>.jpg from the same directory saveToInternalStorage writes to. It returns null
     * when the file doesn't exist, since FileNotFoundException is caught, or when BitmapFactory
     * can't decode it.
     */
    private Bitmap loadImageFromStorage(String key, String imageURL) {
        Bitmap thumbnail = null;

        try {

            File f = new File(new ContextWrapper(context).getDir("AppImageStore", Context.MODE_PRIVATE), key + ".jpg");

            thumbnail = BitmapFactory.decodeStream(new FileInputStream(f));

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        }
        return thumbnail;
    }

    /**
     * Writes the bitmap to <key>.jpg in app-private storage, replacing any existing file, and
     * returns the directory's path rather than the file's.
     */
    private String saveToInternalStorage(String key, Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(context);

        // getDir creates the directory on first use, under the app's private data folder with an
        // "app_" prefix.
        File directory = cw.getDir("AppImageStore", Context.MODE_PRIVATE);

        File path = new File(directory, key + ".jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            // The content is PNG despite the .jpg name; BitmapFactory decodes by content, so
            // loadImageFromStorage still reads it, and the quality value 100 has no effect for
            // PNG.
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

        // Callers get the directory, so they must add key + ".jpg" themselves to reach the file.
        return directory.getAbsolutePath();
    }
}
