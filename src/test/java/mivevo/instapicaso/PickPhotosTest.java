/*
 * Covers a tap on a Classic frame in Library. A frame not yet downloaded shows a loading dialog,
 * is fetched from the server and is recorded in DOWNLOAD_IMAGES and the "download" preference.
 * PickPhotos then asks the gallery once per photo slot and opens Editing. setUp opens a Library
 * through LibraryTest.open, so the catalog is stored and the files URL points at port 8765 before
 * each test.
 */
package mivevo.instapicaso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import mivevo.instapicaso.Utils.AppControl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A Library frame tap: download, two gallery picks, Editing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPhotosTest {
    /**
     * Files made here are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Library library;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.reset();
        TestSupport.grantStorage();
        library = LibraryTest.open();
    }

    /**
     * Draws the view into a bitmap of its own size to read what is on screen; the view must
     * already be laid out, since createBitmap rejects a zero width or height.
     */
    static int pixel(View v, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void tapDownloadsThenPicksTwoPhotosAndOpensEditing() throws Exception {
        // Classic: p1, s1, both 2-photo frames.
        LibraryTest.page(library).getChildAt(0).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The wait ends when p1 is added to the downloaded list.
        TestSupport.await(() -> AppControl.DOWNLOAD_IMAGES.contains("p1"));
        assertFalse(loading.isShowing());
        assertEquals("[\"p1\"]", AppControl.PREFERENCE.getString("download"));
        Intent pick = shadowOf(library).getNextStartedActivity();
        assertEquals(PickPhotos.class.getName(), pick.getComponent().getClassName());

        // The first picker is cancelled at its first gallery request: it finishes and starts
        // nothing more.
        PickPhotos cancelled = Robolectric.buildActivity(PickPhotos.class, pick).setup().get();
        Intent gallery = shadowOf(cancelled).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        shadowOf(cancelled).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getNextStartedActivity());

        File red = TestSupport.image(tmp.newFile("red.png"), Color.RED, 120, 160);
        File blue = TestSupport.image(tmp.newFile("blue.png"), Color.BLUE, 120, 160);
        // A second picker is built from the same intent. Each result answers the pending gallery
        // request and leads to the next one, and after p1's second photo the picker finishes.
        PickPhotos picker = Robolectric.buildActivity(PickPhotos.class, pick).setup().get();
        for (File photo : new File[]{red, blue}) {
            assertFalse(picker.isFinishing());
            shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(photo)));
        }
        assertTrue(picker.isFinishing());
        Intent editing = shadowOf(picker).getNextStartedActivity();
        assertEquals(Editing.class.getName(), editing.getComponent().getClassName());
        // The picked URIs are kept in pick order, red then blue.
        assertEquals(Arrays.asList(Uri.fromFile(red).toString(), Uri.fromFile(blue).toString()), AppControl.HORIZONTAL_LIST);

        // p1's m1 is masked (an opaque shape at its centre), m2 is not.
        Editing opened = Robolectric.buildActivity(Editing.class, editing).setup().get();
        // (50, 75) lies inside m1's shape and shows the first photo, red; (2, 2) at m2's corner
        // shows the second photo, blue.
        assertEquals(Color.RED, pixel(opened.maskList.get(0), 50, 75));
        assertEquals(Color.BLUE, pixel(opened.maskList.get(1), 2, 2));
    }

    @Test
    public void failedDownloadSaysSoAndOpensNothing() {
        RecyclerView page = LibraryTest.page(library);
        // This base path has no frame files, so the server answers 404.
        AppControl.PREFERENCE_STORED_URL = "http://127.0.0.1:8765/missing/";
        // Child 1 of Classic is s1, which is not yet downloaded.
        page.getChildAt(1).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(library.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // The loading dialog is dismissed on failure too, and s1 stays out of the downloaded list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AppControl.DOWNLOAD_IMAGES.contains("s1"));
        assertNull(shadowOf(library).getNextStartedActivity());
    }
}
