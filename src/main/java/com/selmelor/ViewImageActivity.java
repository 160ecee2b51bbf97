/*
 * Shows a full-screen zoomable image and lets the user save a copy. The displayed image is read
 * from the app's private AppImageStore directory using the "key" extra. The download button asks
 * for storage write permission and, once it is granted, has Picasso fetch the "imgUrl" extra and
 * write it as a PNG under ExampleStudios on external storage. The file name is a timestamp taken
 * in onCreate and is altered in place when a file with that name already exists.
 */
package com.selmelor;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewImageActivity extends AppCompatActivity {

    /**
     * Name looked up in private storage; it stays null unless the intent carries "imgUrl".
     */
    String key = null;

    /**
     * Counter inserted into the name on clashes; it keeps growing across every save in this
     * activity.
     */
    int num = 0;

    // here the simple date format is used,
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyyMMdd_HHmmss'.png'");

    // we are storing that date format in current time stamp variable
    String currentTimeStamp;


    /**
     * Name handed to the download; the pattern's quoted '.png' makes it end in ".png".
     */
    String imageFileName;

    // Picasso keeps only a weak reference to its target: this one is held until the image arrives.
    private Target target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        // getting current time stamp
        currentTimeStamp = dateFormat.format(new Date());

        // declaring the image file name
        imageFileName = "Example_School_APP_" + currentTimeStamp;

        setImage();
    }


    private void setImage() {

        // Without an "imgUrl" extra the key stays null, and string concatenation then looks for
        // "null.jpg".
        if (getIntent().hasExtra("imgUrl")) {
            key = getIntent().getStringExtra("key");
        }

        PhotoView photoView = findViewById(R.id.photo_view);

        try {
            photoView.setImageBitmap(loadImageFromStorage(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close(View v) {
        finish();
    }

    public void imageDownload(String url, String pathName) {
        Picasso.with(this)
                .load(url)
                .into(target = getTarget(pathName));
    }

    //target to save
    private Target getTarget(final String fileName){
        return new Target(){

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                File directory = new File(Environment.getExternalStorageDirectory()+ "/ExampleStudios/");
                directory.mkdirs();
                File file = new File(directory, fileName);

                // On a clash the counter is inserted at index 7 of imageFileName, right after
                // "Example". The first clash gives "Example1_School_APP_…", and a second clash
                // inserts again, giving "Example21_School_APP_…". The new name also replaces the
                // field, so later saves start from it.
                while (file.exists()){
                    num = num+1;
                    String number = Integer.toString(num);

                    StringBuffer buffer = new StringBuffer(imageFileName);
                    imageFileName = buffer.replace(7, 7, number).toString();

                    file = new File(directory, imageFileName);
                }

                try {
                    OutputStream ostream = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument 80 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, ostream);
                    ostream.flush();
                    ostream.close();
                    Toast.makeText(ViewImageActivity.this, "Image Downloaded", Toast.LENGTH_LONG).show();
                }catch (IOException e){
                    Log.e("IOException", e.getLocalizedMessage());
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
    }

    /**
     * Request code 1 is matched in onRequestPermissionsResult, which starts the download only when
     * the first result is granted.
     */
    public void download(View v) {
        // Requesting storage write permission
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or cancelled request, which gives empty results, does nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imageDownload(getIntent().getStringExtra("imgUrl"), imageFileName);
        }
    }

    /**
     * Reads "<imageName>.jpg" from the private directory returned by getDir("AppImageStore"). A
     * missing file is logged and null is returned.
     */
    private Bitmap loadImageFromStorage(String imageName) {
        Bitmap b = null;
        try {
            ContextWrapper cw = new ContextWrapper(this);
            File directory = cw.getDir("AppImageStore", Context.MODE_PRIVATE);
            File file = new File(directory, imageName + ".jpg");
            b = BitmapFactory.decodeStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return b;
    }

    @Override
    public void onBackPressed() {
        // Finishes with the shared-element return transition when one is set, rather than
        // finishing immediately.
        ActivityCompat.finishAfterTransition(this);
    }
}
