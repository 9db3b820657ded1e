package mivevo.instapicaso;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import mivevo.instapicaso.Utils.AppControl;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** What the tests share: the stand-in server, a clean app state, waiting, and photo files. */
class TestSupport {
    /**
     * The server is kept in the system properties, which every Robolectric sandbox of this JVM
     * shares (each sandbox has its own copy of this class's statics).
     */
    static final String SERVER = "standin.server";

    static void startServer() throws IOException {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(SERVER) == null)
                System.getProperties().put(SERVER, StandInServer.start(8765));
        }
    }

    /** Requests the server has had at a path. */
    static int requests(String path) {
        Object server = System.getProperties().get(SERVER);
        try {
            return (Integer) server.getClass().getMethod("requests", String.class).invoke(server, path);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shared state back to a fresh process's, with a new image loader on this test's files. */
    static void reset() {
        AppControl.PRIORITY_ITEM = 0;
        AppControl.SELECTED = 0;
        AppControl.SERVER_CALL = 0;
        AppControl.MASK_COUNT = 0;
        AppControl.COUNT = 0;
        AppControl.FRAME_NAME = null;
        AppControl.HORIZONTAL_LIST.clear();
        AppControl.PROPERTIES.clear();
        AppControl.LIST_OF_TREE_MAP = new ArrayList<>();
        AppControl.DOWNLOAD_IMAGES = null;
        AppControl.PREFERENCE_STORED_LIST = AppControl.PREFERENCE_STORED_URL = null;
        AppControl.PREFERENCE_STORED_CATEGORY = AppControl.PREFERENCE_STORED_PRIORITY = null;
        Library.POS_TAB = null;
        LibraryListAndGridViewFragment.mAdapter = null;
        ImageLoader.getInstance().destroy();
        ((AppControl) RuntimeEnvironment.getApplication()).onCreate();
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in 15 s");
    }

    /** Writes a w by h PNG of one colour (ARGB). */
    static File image(File file, int color, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                image.setRGB(x, y, color);
        ImageIO.write(image, "png", file);
        return file;
    }
}
