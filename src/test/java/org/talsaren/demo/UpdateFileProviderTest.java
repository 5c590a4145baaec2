/*
 * Checks the app's content provider under the org.talsaren.demo.files authority. family-update.apk
 * in the cache directory is served read-only, with the package-archive type and its name and size.
 * camera/photo-N.jpg maps into the family-camera cache folder and opens in the mode given. Paths
 * of any other form throw IllegalArgumentException, and insert, update and delete are unsupported.
 */
package org.talsaren.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class UpdateFileProviderTest extends AppTest {
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri update = Uri.parse("content://org.talsaren.demo.files/family-update.apk");
    private final Uri photo = Uri.parse("content://org.talsaren.demo.files/camera/photo-12.jpg");

    @Test public void servesTheUpdateReadOnlyAndPhotosInTheModeGiven() throws Exception {
        // Three bytes are written, so both size checks expect 3.
        Files.write(new File(app.getCacheDir(), "family-update.apk").toPath(), new byte[] { 'P', 'K', 3 });
        assertEquals("application/vnd.android.package-archive", resolver.getType(update));
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(update, "r")) {
            assertEquals(3, file.getStatSize());
        }
        // A write mode on the update is refused with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(update, "rw"));
        try (Cursor cursor = resolver.query(update, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("family-update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }

        File camera = new File(app.getCacheDir(), "family-camera");
        // The folder must exist before a photo can be written into it.
        camera.mkdirs();
        assertEquals("image/jpeg", resolver.getType(photo));
        try (OutputStream output = resolver.openOutputStream(photo, "w")) {
            output.write(new byte[] { 1, 2 });
        }
        // The bytes land in family-camera/photo-12.jpg, so the camera/ prefix in the URI maps to
        // that folder.
        assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(camera, "photo-12.jpg").toPath()));
    }

    @Test public void refusesOtherPathsAndWrites() {
        // Refused here: a png instead of a jpg, a path climbing out with .., and the real folder
        // name used in the URI.
        for (String path : new String[] { "camera/photo-1.png", "camera/../family-update.apk", "family-camera/photo-1.jpg" }) {
            assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.parse("content://org.talsaren.demo.files/" + path)));
        }
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(photo, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(photo, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(photo, null, null));
    }
}
