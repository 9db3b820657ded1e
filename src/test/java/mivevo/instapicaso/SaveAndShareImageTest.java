/*
 * Tests the screen opened with a "savedImagePath" extra. It shows the JPEG at that path, and its
 * share button starts a chooser around an ACTION_SEND of image/jpeg, sent through a content URI
 * that grants read access. A missing file shows a toast and makes share do nothing, while back
 * still finishes the activity.
 */
package mivevo.instapicaso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics lets the JPEG decode to real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveAndShareImageTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    static SaveAndShareImage open(String path) {
        return Robolectric.buildActivity(SaveAndShareImage.class, new Intent(RuntimeEnvironment.getApplication(),
                SaveAndShareImage.class).putExtra("savedImagePath", path)).setup().get();
    }

    @Test
    public void showsTheJpegAndSharesItsBytesThroughAContentUri() throws Exception {
        // Written under external storage in an InstaPicaso folder, which is created first.
        File file = new File(Environment.getExternalStorageDirectory(), "InstaPicaso/Img1.jpg");
        file.getParentFile().mkdirs();
        Bitmap made = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        made.eraseColor(Color.rgb(200, 30, 60));
        FileOutputStream out = new FileOutputStream(file);
        // JPEG is lossy even at quality 100, hence the tolerance below.
        made.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();

        SaveAndShareImage activity = open(file.getPath());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.savedImageView)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        int pixel = shown.getPixel(20, 15);
        // The channel differences are summed: a decoded (198, 31, 61) gives 2 + 1 + 1 = 4, which
        // is under 12.
        assertTrue(Math.abs(Color.red(pixel) - 200) + Math.abs(Color.green(pixel) - 30) + Math.abs(Color.blue(pixel) - 60) < 12);

        activity.findViewById(R.id.shareSavedImage).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Reading the URI through the content resolver must give the file's exact bytes.
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void missingFileSaysSoAndSharesNothing() {
        // This file is never written.
        SaveAndShareImage activity = open(new File(Environment.getExternalStorageDirectory(), "none.jpg").getPath());
        assertEquals(activity.getString(R.string.saved_image_missing), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.shareSavedImage).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.backSavedImage).performClick();
        assertTrue(activity.isFinishing());
    }
}
