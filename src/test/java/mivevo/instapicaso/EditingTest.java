/*
 * Robolectric tests for Editing. Each test starts from a Library that loaded the catalog from the
 * local test server, with frames p1, s1 and b1 downloaded, and two solid 120x160 photos. open()
 * sets the AppControl frame name, mask count and photo list before building the activity. The
 * tests then check canvas layout, masking, overlay dragging, random-move mirroring, effects,
 * drag-swapping, gallery replacement, frame switching, saving and the discard prompt.
 */
package mivevo.instapicaso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import mivevo.instapicaso.Utils.AppControl;
import mivevo.instapicaso.Utils.FrameDownloader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Editing opened as the program opens it, at density 2 (xhdpi): canvas pixels are design units times 2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class EditingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Library library;
    String red, blue;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServer();
        library = Robolectric.buildActivity(Library.class).setup().get();
        // Waits for the single server call and for all three tabs, so the catalog is in place
        // before downloading.
        TestSupport.await(() -> AppControl.SERVER_CALL == 1
                && ((TabLayout) library.findViewById(R.id.tab_layout)).getTabCount() == 3);
        for (String frame : new String[]{"p1", "s1", "b1"}) {
            // The callback is empty; completion is detected by polling DOWNLOAD_IMAGES for the
            // frame.
            FrameDownloader.download(library, frame, () -> { });
            TestSupport.await(() -> AppControl.DOWNLOAD_IMAGES.contains(frame));
        }
        red = photo("red", Color.RED);
        blue = photo("blue", Color.BLUE);
    }

    String photo(String name, int color) throws Exception {
        return "file://" + TestSupport.image(tmp.newFile(name + ".png"), color, 120, 160).getPath();
    }

    /** Opens Editing on a downloaded frame with these photos, after the delayed tab selection. */
    static Editing open(String frame, String... photos) {
        AppControl.FRAME_NAME = frame;
        // One mask per photo.
        AppControl.MASK_COUNT = photos.length;
        AppControl.HORIZONTAL_LIST.clear();
        for (String photo : photos)
            AppControl.HORIZONTAL_LIST.add(photo);
        Editing editing = Robolectric.buildActivity(Editing.class).setup().get();
        // Advances the main looper by 200 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return editing;
    }

    /** Checks the view's laid-out place in design units. */
    static void assertPlace(View v, int x, int y, int w, int h) {
        // Lets pending layout run before the bounds are read. Values are doubled, so
        // (10,12,100,150) expects left 20, top 24, width 200, height 300 in pixels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertArrayEquals(new int[]{2 * x, 2 * y, 2 * w, 2 * h},
                new int[]{v.getLeft(), v.getTop(), v.getWidth(), v.getHeight()});
    }

    static Bitmap drawn(View v) {
        // Renders the view, mask included, onto a fresh ARGB bitmap the size of the view.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    static Bitmap shown(View v) {
        // Returns the bitmap the view holds, not what it draws; the drawable must be a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    static float fillScale(ImageView v) {
        Drawable image = v.getDrawable();
        // The fill scale is the larger of the two ratios. A 200x300 view over a 120x160 image
        // gives max(1.667, 1.875) = 1.875.
        return Math.max((float) v.getWidth() / image.getIntrinsicWidth(), (float) v.getHeight() / image.getIntrinsicHeight());
    }

    static void touch(View v, int action) {
        // Every touch lands at (20,20) in the view's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 20, 20, 0));
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void canvasFollowsTheFrameEntries() throws Exception {
        Editing p1 = open("p1", red, blue);
        // The first open shows the help dialog.
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(p1.getString(R.string.help_msg), message(help));
        View canvas = p1.findViewById(R.id.main_images_layout);
        // 448x672 pixels is 224x336 design units.
        assertArrayEquals(new int[]{448, 672}, new int[]{canvas.getWidth(), canvas.getHeight()});
        // m1 takes its mask image's size (100x150), m2 its w and h; o1 its image's size.
        EditingMaskImageView m1 = p1.maskList.get(0), m2 = p1.maskList.get(1);
        assertPlace(m1, 10, 12, 100, 150);
        assertPlace(m2, 114, 174, 100, 150);
        assertPlace(p1.object_list.get(0), 5, 5, 30, 30);
        Bitmap masked = drawn(m1), unmasked = drawn(m2);
        // The mask hides m1's corner at (2,2) but keeps (100,150) red. m2 has no mask, so its
        // corner stays blue.
        assertEquals(Color.TRANSPARENT, masked.getPixel(2, 2));
        assertEquals(Color.RED, masked.getPixel(100, 150));
        assertEquals(Color.BLUE, unmasked.getPixel(2, 2));
        // The frame and main images load asynchronously, so the test polls for them.
        TestSupport.await(() -> ((ImageView) p1.findViewById(R.id.bframeImgview)).getDrawable() != null
                && ((ImageView) p1.findViewById(R.id.mainimageview)).getDrawable() != null);
        assertEquals(View.VISIBLE, p1.findViewById(R.id.bframeImgview).getVisibility());
        // rm 3: up-down, then left-right.
        p1.findViewById(R.id.randomMoveButton).performClick();
        // Up-down mirroring: 12 becomes 336 − 150 − 12 = 174.
        assertPlace(m1, 10, 174, 100, 150);
        p1.findViewById(R.id.randomMoveButton).performClick();
        // Left-right mirroring: 10 becomes 224 − 100 − 10 = 114. After both steps, m1 and m2 have
        // traded places.
        assertPlace(m1, 114, 174, 100, 150);
        assertPlace(m2, 10, 12, 100, 150);

        // s1: red background, no help the second time, rm 1 only mirrors up-down.
        Editing s1 = open("s1", red, blue);
        // The latest dialog is still the first help dialog, so none was shown for s1.
        assertSame(help, ShadowDialog.getLatestDialog());
        assertEquals(Color.RED, ((ColorDrawable) s1.findViewById(R.id.main_images_layout).getBackground()).getColor());
        assertPlace(s1.maskList.get(1), 155, 10, 140, 280);
        s1.findViewById(R.id.randomMoveButton).performClick();
        assertPlace(s1.maskList.get(0), 5, 10, 140, 280);

        // b1: the pip shows the first photo blurred; rm 2 mirrors left-right.
        File halves = tmp.newFile("halves.png");
        // A 200x100 image: red on the left half, blue on the right.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                image.setRGB(x, y, x < 100 ? 0xff0000 : 0x0000ff);
        ImageIO.write(image, "png", halves);
        Editing b1 = open("b1", "file://" + halves.getPath());
        View pip = b1.findViewById(R.id.pipbackground);
        assertEquals(View.VISIBLE, pip.getVisibility());
        TestSupport.await(() -> ((ImageView) pip).getDrawable() != null);
        Bitmap blurred = shown(pip);
        int middle = blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2);
        // Blurring mixes the halves at the centre, so red and blue both exceed 60 there, while the
        // corner stays pure red.
        assertTrue(Color.red(middle) > 60 && Color.blue(middle) > 60);
        assertEquals(Color.RED, blurred.getPixel(0, 0));
        assertPlace(b1.maskList.get(0), 20, 60, 120, 100);
        b1.findViewById(R.id.randomMoveButton).performClick();
        assertPlace(b1.maskList.get(0), 158, 60, 120, 100);
    }

    @Test
    public void anImageFromTheLayoutFillsTheViewOnce() {
        // The src attribute gives the view its drawable during construction.
        EditingMaskImageView view = new EditingMaskImageView(library, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/ic_close").build());
        Drawable image = view.getDrawable();
        // The view is 4 times as wide and 3 times as tall as the image; the fill scale is max(4,
        // 3) = 4.
        view.layout(0, 0, 4 * image.getIntrinsicWidth(), 3 * image.getIntrinsicHeight());
        assertEquals(4f, view.getScale(), 0.001f);
    }

    @Test
    public void aFailedSaveSaysSoAndOpensNothing() throws Exception {
        Editing p1 = open("p1", red, blue);
        // A file where the app's folder should be: the JPEG can't be written.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "InstaPicaso").createNewFile());
        p1.findViewById(R.id.saveImageViewEdit).performClick();
        assertEquals(p1.getString(R.string.image_save_failed), ShadowToast.getTextOfLatestToast());
        // After the failure, no activity is started.
        assertNull(shadowOf(p1).getNextStartedActivity());
    }

    @Test
    public void aDraggedOverlayMirrorsOnTheCanvas() {
        Editing p1 = open("p1", red, blue);
        View o1 = p1.object_list.get(0);
        touch(o1, MotionEvent.ACTION_DOWN);
        // Moving from (20,20) to (40,50) shifts the overlay by 20 and 30 pixels, or 10 and 15
        // units, so (5,5) becomes (15,20).
        o1.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 50, 0));
        assertPlace(o1, 15, 20, 30, 30);
        // rm 3: up-down, then left-right, on the 224x336 canvas.
        p1.findViewById(R.id.randomMoveButton).performClick();
        // Up-down: 336 − 30 − 20 = 286.
        assertPlace(o1, 15, 286, 30, 30);
        p1.findViewById(R.id.randomMoveButton).performClick();
        // Left-right: 224 − 30 − 15 = 179.
        assertPlace(o1, 179, 286, 30, 30);
    }

    @Test
    public void effectsSwapGalleryFrameStripSaveAndBack() throws Exception {
        Editing editing = open("p1", red, blue);
        EditingMaskImageView m1 = editing.maskList.get(0), m2 = editing.maskList.get(1);
        // A tap selects m1 and shows the effect strip.
        touch(m1, MotionEvent.ACTION_DOWN);
        touch(m1, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, editing.findViewById(R.id.horizontal_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap before = shown(m1);
        RecyclerView effects = editing.findViewById(R.id.recycle_imagessss);
        // Position 2 is grayscale; the test waits for m1's bitmap to be replaced.
        effects.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestSupport.await(() -> shown(m1) != before);
        // ShadowGPUImage records the last filter that was set.
        assertTrue(ShadowGPUImage.lastFilter instanceof GPUImageGrayscaleFilter);
        // selected_filter holds the effect index for each slot.
        assertEquals(2, (int) editing.selected_filter.get(0));

        // Drag m1 onto m2: photos and effects swap.
        Bitmap first = shown(m1), second = shown(m2);
        touch(m1, MotionEvent.ACTION_DOWN);
        // A down followed by a cancel on m1 precedes the drop onto m2.
        touch(m1, MotionEvent.ACTION_CANCEL);
        // View has no getter for its drag listener, so it is read from the private listener info
        // by reflection.
        View.OnDragListener drop = ReflectionHelpers.getField(ReflectionHelpers.getField(m2, "mListenerInfo"), "mOnDragListener");
        // The DragEvent is built by reflection, and its action is set directly before each call.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", DragEvent.ACTION_DRAG_ENTERED);
        drop.onDrag(m2, event);
        assertEquals(View.VISIBLE, editing.findViewById(R.id.selectedborder).getVisibility());
        ReflectionHelpers.setField(event, "mAction", DragEvent.ACTION_DROP);
        drop.onDrag(m2, event);
        assertEquals(View.GONE, editing.findViewById(R.id.selectedborder).getVisibility());
        // The first two photos have swapped.
        assertEquals(Arrays.asList(blue, red, red), AppControl.HORIZONTAL_LIST);
        // Effect 2 moves with its photo to slot 1.
        assertEquals(Arrays.asList(0, 2, 0), editing.selected_filter);
        assertSame(first, shown(m2));
        assertSame(second, shown(m1));

        // The gallery replaces the selected slot (m1).
        String green = photo("green", Color.GREEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        editing.findViewById(R.id.galleryIVEdit).performClick();
        Intent pick = shadowOf(editing).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The pick result carries the green file URI as its data.
        shadowOf(editing).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(green)));
        assertEquals(green, AppControl.HORIZONTAL_LIST.get(0));
        assertEquals(Color.GREEN, shown(m1).getPixel(10, 10));
        // The new photo has the old one's size; a touch keeps it at its fill scale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        touch(m1, MotionEvent.ACTION_DOWN);
        touch(m1, MotionEvent.ACTION_CANCEL);
        // After the touch, the scale still equals the fill scale of the new photo.
        assertEquals(fillScale(m1), m1.getScale(), 0.001f);

        // A tap on s1 in the frame strip (p1, s1) rebuilds the canvas on the same photos.
        editing.findViewById(R.id.hideShowViewEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Editing.ThumbnailAdapter.MyViewHolder) ((RecyclerView) editing.findViewById(R.id.recyclerViewFrame))
                .findViewHolderForAdapterPosition(1)).horizontal_img.performClick();
        assertEquals("s1", AppControl.FRAME_NAME);
        // s1 places m1 at (5,10), 140x280 units.
        assertPlace(m1, 5, 10, 140, 280);
        // The green photo stays in slot 0 and the red one in slot 1 after the rebuild.
        assertEquals(Color.GREEN, drawn(m1).getPixel(10, 10));
        assertEquals(Color.RED, drawn(m2).getPixel(140, 280));

        // Save writes the canvas as a JPEG and opens SaveAndShareImage on it.
        editing.findViewById(R.id.saveImageViewEdit).performClick();
        Intent saved = shadowOf(editing).getNextStartedActivity();
        assertEquals(SaveAndShareImage.class.getName(), saved.getComponent().getClassName());
        String path = saved.getStringExtra("savedImagePath");
        assertTrue(path.startsWith(new File(Environment.getExternalStorageDirectory(), "InstaPicaso").getPath()));
        // The saved JPEG is decoded and compared with a fresh rendering of the canvas.
        Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(path)), canvas = drawn(editing.findViewById(R.id.main_images_layout));
        assertEquals(canvas.getWidth(), jpeg.getWidth());
        long diff = 0;
        for (int x = 0; x < canvas.getWidth(); x++)
            for (int y = 0; y < canvas.getHeight(); y++) {
                int a = canvas.getPixel(x, y), b = jpeg.getPixel(x, y);
                diff += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                        + Math.abs(Color.blue(a) - Color.blue(b));
            }
        // The mean summed RGB difference per pixel must stay under 6, which leaves room for JPEG
        // loss.
        assertTrue(diff / (canvas.getWidth() * canvas.getHeight()) < 6);

        // Back asks; discard closes.
        editing.findViewById(R.id.backButtonViewEdit).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editing.getString(R.string.discard_msg), message(ask));
        assertFalse(editing.isFinishing());
        // The positive button discards and closes the editor.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editing.isFinishing());
    }
}
