/*
 * Robolectric tests for the school gallery screen. They cover listing stored images, an admin
 * adding one through the upload screen until the image limit is reached, viewing an image full
 * size and downloading it, and deleting it through the long-press popup. They also cover a failed
 * storage delete, what non-admins see, and whether the screen releases its listeners. The static
 * helpers picture and galleryImage seed each test with real files and database entries. The tests
 * change static fields that outlive a single test, so the @After method puts them back.
 */
package com.selmelor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static com.selmelor.BusTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTest {

    /**
     * isAdminAccess and imagesLimit are static fields, so without this reset the admin flag and a
     * limit of 2 would carry into later tests in the same JVM.
     */
    @After
    public void signOut() {
        AnalyticsApplication.isAdminAccess = false;
        GalleryActivity.imagesLimit = 20;
    }

    /**
     * Writes an 8x6 PNG to a new temp file named after name. createTempFile needs a prefix of at
     * least three characters, so short names such as "ab" would throw.
     */
    static File picture(String name) throws Exception {
        File file = File.createTempFile(name, ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Stores a picture in Storage and lists it in the gallery under key. */
    static String galleryImage(String key) throws Exception {
        // Uploads the picture and then reads its download URL at once with getResult(), so this
        // relies on the storage task being complete by that point.
        FirebaseStorage.getInstance().getReference().child("Gallery_Images/" + key).putFile(Uri.fromFile(picture(key)));
        String url = FirebaseStorage.getInstance().getReference().child("Gallery_Images/" + key).getDownloadUrl().getResult().toString();
        data("{'default': {'KPS_School_APP': {'School_Gallery': {'Gallery_Images': {'" + key + "': {'key': '" + key
                + "', 'image': '" + url + "'}}}}}}");
        return url;
    }

    /**
     * Idles in 300 ms steps for at most 50 rounds (15 s) and returns quietly on timeout, so the
     * caller's own assertion reports a missing drawable.
     */
    static void waitFor(ImageView view) throws Exception {
        for (int i = 0; i < 50 && view.getDrawable() == null; i++) idleFor(300);
    }

    @Test
    public void imagesAreShownAddedViewedFullSizeDownloadedAndDeleted() throws Exception {
        AnalyticsApplication.isAdminAccess = true;
        // One image is seeded and one is uploaded, so a limit of 2 makes the gallery full and the
        // third fab click shows the limit toast instead of opening the upload screen.
        GalleryActivity.imagesLimit = 2;
        String url = galleryImage("1000");
        GalleryActivity gallery = start(GalleryActivity.class);
        RecyclerView rv = list(gallery, R.id.myRecycleView);
        assertEquals(1, rv.getAdapter().getItemCount());
        ImageView cell = row(rv, 0).findViewById(R.id.imgPhoto);
        waitFor(cell);
        assertNotNull(cell.getDrawable());

        click(gallery, R.id.fab);
        Intent add = nextStarted(gallery);
        assertEquals(StudentAddImageActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Gallery_Images", add.getStringExtra("useIn"));
        // nextStarted only returns the intent, so the upload screen is started by hand with the
        // same "useIn" extra.
        StudentAddImageActivity upload = start(StudentAddImageActivity.class, "useIn", "Gallery_Images");
        Intent chooser = nextStarted(upload);
        // Answers the chooser intent as if the user had picked a fresh picture, which should make
        // the screen upload it and finish.
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("new"))));
        idle();
        assertTrue(upload.isFinishing());
        Map<?, ?> images = (Map<?, ?>) value("KPS_School_APP/School_Gallery/Gallery_Images");
        assertEquals(2, images.size());
        for (Object key : images.keySet()) {
            assertEquals(key, ((Map<?, ?>) images.get(key)).get("key"));
            assertTrue(new File(Uri.parse((String) ((Map<?, ?>) images.get(key)).get("image")).getPath()).isFile());
        }
        rv = list(gallery, R.id.myRecycleView);
        assertEquals(2, rv.getAdapter().getItemCount());
        click(gallery, R.id.fab);
        assertEquals("You can not add more images..", toast());
        assertNull(nextStarted(gallery));

        row(list(gallery, R.id.myRecycleView), 0).performClick();
        Intent open = nextStarted(gallery);
        assertEquals(ViewImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url + "|1000", open.getStringExtra("imgUrl") + "|" + open.getStringExtra("key"));
        ViewImageActivity view = start(ViewImageActivity.class, "imgUrl", url, "key", "1000");
        assertNotNull(((BitmapDrawable) ((PhotoView) view.findViewById(R.id.photo_view)).getDrawable()).getBitmap());
        clickText(view, "Download");
        // Download first asks for write permission; the grant is delivered directly with request
        // code 1.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);
        view.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        System.gc();
        File downloads = new File(Environment.getExternalStorageDirectory(), "ExampleStudios");
        // The download completes asynchronously, so the test idles for up to 50 rounds of 300 ms
        // until the success toast appears.
        for (int i = 0; i < 50 && !"Image Downloaded".equals(toast()); i++) idleFor(300);
        assertEquals("Image Downloaded", toast());
        // Exactly one file is expected in the ExampleStudios folder after a single download.
        assertEquals(1, downloads.list().length);
        clickText(view, "Close");
        assertTrue(view.isFinishing());

        // Long-pressing a row opens a popup; choosing Delete and confirming removes the database
        // entry, the stored file and the row.
        row(list(gallery, R.id.myRecycleView), 0).performLongClick();
        popup("Delete");
        confirm();
        assertEquals("Image Deleted", toast());
        assertNull(value("KPS_School_APP/School_Gallery/Gallery_Images/1000"));
        assertFalse(new File(Uri.parse(url).getPath()).exists());
        assertEquals(1, list(gallery, R.id.myRecycleView).getAdapter().getItemCount());
    }

    @Test
    public void anImageStorageCannotDeleteStaysListed() throws Exception {
        AnalyticsApplication.isAdminAccess = true;
        String url = galleryImage("1000");
        // Removing the backing file first makes the storage delete fail, so the database entry
        // must stay and the toast must report the failure.
        new File(Uri.parse(url).getPath()).delete();
        GalleryActivity gallery = start(GalleryActivity.class);
        row(list(gallery, R.id.myRecycleView), 0).performLongClick();
        popup("Delete");
        confirm();
        assertTrue(toast().startsWith("Failed: Please Try Again"));
        assertNotNull(value("KPS_School_APP/School_Gallery/Gallery_Images/1000"));
    }

    @Test
    public void onlyAdminsAddOrDeleteImagesAndAnEmptyGallerySaysSo() throws Exception {
        // isAdminAccess is not set here, so this covers a non-admin with an empty gallery first.
        GalleryActivity empty = start(GalleryActivity.class);
        assertEquals("No Image Found", toast());
        assertTrue(empty.findViewById(R.id.txtNoData).isShown());
        galleryImage("1000");
        GalleryActivity gallery = start(GalleryActivity.class);
        assertFalse(gallery.findViewById(R.id.fab).isShown());
        row(list(gallery, R.id.myRecycleView), 0).performLongClick();
        // For a non-admin, a long press must not open the delete popup.
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void theGalleryGivesBackItsListeners() throws Exception {
        galleryImage("1000");
        // Two open-and-close cycles must leave the listener count where it started, so each screen
        // removes every listener it adds.
        int before = listeners();
        close(start(GalleryActivity.class));
        close(start(GalleryActivity.class));
        assertEquals(before, listeners());
    }
}
