/*
 * Tests LoadStyleActivity from Home's magic button to the save. The activity asks the gallery for
 * a photo, shows it, applies the style tapped in its strip and, on save, starts SaveAndShareImage
 * with the file path. Filtering goes through GPUImage, which ShadowGPUImage reduces to recording
 * the filter and returning an unchanged copy. So the tests check which filter was set and that a
 * new bitmap is shown, not its pixels.
 */
package mivevo.instapicaso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import mivevo.instapicaso.magic.LoadStyleActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * NATIVE graphics gives bitmaps real pixel data, which getPixel and the saved file's width rely
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadStyleActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.styleImageView)).getDrawable()).getBitmap();
    }

    @Test
    public void magicButtonPicksStylesAndSaves() throws Exception {
        TestSupport.grantStorage();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.homeMagicButton).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(LoadStyleActivity.class.getName(), started.getComponent().getClassName());

        // Built from Home's intent; it asks for a gallery pick for result as soon as it is set up.
        LoadStyleActivity activity = Robolectric.buildActivity(LoadStyleActivity.class, started).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = TestSupport.image(new File(activity.getCacheDir(), "photo.png"), Color.BLUE, 60, 40);
        // The picked file is a 60 by 40 blue PNG, so its centre (30, 20) reads blue.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Bitmap original = shown(activity);
        assertEquals(60, original.getWidth());
        assertEquals(Color.BLUE, original.getPixel(30, 20));

        // Idles the main looper so the strip lays out its items before position 2 is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = activity.findViewById(R.id.styleRecyclerView);
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The shadow returns a new copy, so the bitmap's identity changes while its pixels stay
        // blue.
        TestSupport.await(() -> shown(activity) != original);
        assertTrue(ShadowGPUImage.lastFilter instanceof GPUImageGrayscaleFilter);

        activity.findViewById(R.id.styleSaveButton).performClick();
        Intent saved = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveAndShareImage.class.getName(), saved.getComponent().getClassName());
        Bitmap file = BitmapFactory.decodeFile(saved.getStringExtra("savedImagePath"));
        // The saved file keeps the 60-pixel width of the picked photo.
        assertEquals(60, file.getWidth());
    }

    @Test
    public void cancelledPickFinishes() {
        LoadStyleActivity activity = Robolectric.buildActivity(LoadStyleActivity.class).setup().get();
        // A cancelled pick with no data must end the activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
