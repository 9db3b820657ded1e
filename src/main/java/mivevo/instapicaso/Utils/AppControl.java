package mivevo.instapicaso.Utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import mivevo.instapicaso.R;

/**
 * The Application: sets up the image loader and preferences, and holds the state the screens
 * share.
 */
public class AppControl extends Application {

    /** Priority of the category to open in Library; -1 opens the first tab ("All" in Editing). */
    public static int PRIORITY_ITEM;
    /** Library's type filter: 0 all, 1 portrait, 2 square, 3 banner. */
    public static int SELECTED;
    /** 1 once the catalog has been fetched in this process. */
    public static int SERVER_CALL;
    /** Photo count of the frame being edited. */
    public static int MASK_COUNT;
    /** Photos picked so far for the frame. */
    public static int COUNT;
    public static String FRAME_NAME;
    public static String URL;
    /** The picked photos, one per mask; Editing adds the pip background at MASK_COUNT. */
    public static List<String> HORIZONTAL_LIST = new ArrayList<>();
    /** Category priorities in tab order. */
    public static List<Integer> PROPERTIES = new ArrayList<>();
    /** Per tab: photo count to frame names. */
    public static ArrayList<TreeMap<Integer, ArrayList>> LIST_OF_TREE_MAP = new ArrayList<>();
    /** Keys of the frames whose files are downloaded. */
    public static ArrayList<String> DOWNLOAD_IMAGES;
    public static String PREFERENCE_STORED_LIST, PREFERENCE_STORED_URL, PREFERENCE_STORED_CATEGORY,
            PREFERENCE_STORED_PRIORITY, PREFERENCE_DOWNLOAD_IMAGES, PREFERENCE_REVIEW_IMAGES;
    public static AppPreference PREFERENCE;
    public static ImageLoader IMAGE_LOADER;
    public static DisplayImageOptions OPTIONS, ALBUM_OPTIONS, DOWNLOAD_OPTIONS;

    /** Design size of each frame type (key's first letter), in the units of the catalog. */
    public static final int PORTRAIT_WIDTH = 224, PORTRAIT_HEIGHT = 336, SQUARE_SIZE = 300,
            BANNER_WIDTH = 298, BANNER_HEIGHT = 227;
    /** Screen pixels per design unit, and the canvas size, of the last myCalculation. */
    static int factor = 1, canvasWidth, canvasHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        URL = getString(R.string.catalog_url);
        PREFERENCE = new AppPreference(this);
        OPTIONS = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
        ALBUM_OPTIONS = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
                .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
        // Frame files stay on disk so downloaded frames open offline, at their own pixel size.
        DOWNLOAD_OPTIONS = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        IMAGE_LOADER = ImageLoader.getInstance();
        if (!IMAGE_LOADER.isInited()) {
            IMAGE_LOADER.init(new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(OPTIONS).build());
        }
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    public static void actionAppShare(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.store_url));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
    }

    /**
     * [width, height] of the canvas in pixels: the frame type's design size times density.
     */
    public static ArrayList<Integer> myCalculation(String frame, int density) {
        int width = PORTRAIT_WIDTH, height = PORTRAIT_HEIGHT;
        if (frame.startsWith("s")) {
            width = height = SQUARE_SIZE;
        } else if (frame.startsWith("b")) {
            width = BANNER_WIDTH;
            height = BANNER_HEIGHT;
        }
        factor = Math.max(density, 1);
        canvasWidth = width * factor;
        canvasHeight = height * factor;
        ArrayList<Integer> values = new ArrayList<>();
        values.add(canvasWidth);
        values.add(canvasHeight);
        return values;
    }

    /**
     * Places an overlay at x, y (design units) at its image's size; see maskSize.
     */
    public static void objectSize(ImageView view, String x, String y) {
        int width = 0, height = 0;
        if (view.getDrawable() != null) {
            width = view.getDrawable().getIntrinsicWidth();
            height = view.getDrawable().getIntrinsicHeight();
        }
        place(view, width * factor, height * factor, Integer.parseInt(x), Integer.parseInt(y));
    }

    /**
     * Sizes a mask w by h and places it at x, y, all in design units. The right and bottom
     * margins are what is left of the canvas, so swapping opposite margins mirrors the view.
     */
    public static void maskSize(View view, String w, String h, String x, String y) {
        place(view, Integer.parseInt(w) * factor, Integer.parseInt(h) * factor,
                Integer.parseInt(x), Integer.parseInt(y));
    }

    static void place(View view, int width, int height, int x, int y) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        int left = x * factor, top = y * factor;
        params.setMargins(left, top, canvasWidth - left - width, canvasHeight - top - height);
        view.setLayoutParams(params);
    }
}
