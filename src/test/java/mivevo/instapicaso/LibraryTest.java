package mivevo.instapicaso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import mivevo.instapicaso.Utils.AppControl;
import mivevo.instapicaso.sqllite.FrameHelper;
import standin.StandInServer;

/**
 * Each test runs in its own Robolectric sandbox with its own copy of app statics, which is why
 * TestSupport keeps the server reference in system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Before
    public void setUp() throws Exception {
        // The server on 8765 is started once per JVM and shared; reset then gives this test
        // cleared AppControl statics and a fresh image loader.
        TestSupport.startServer();
        TestSupport.reset();
        TestSupport.grantStorage();
    }

    /** Starts a Library and waits until its tabs are built. */
    static Library open() {
        // setup() takes the activity through create, start and resume, but the tabs and pager
        // adapter appear later. The wait below idles the main looper until three tabs and an
        // adapter exist, and a catalog that yields no tabs fails it after 15 s.
        final Library library = Robolectric.buildActivity(Library.class).setup().get();
        TestSupport.await(() -> tabs(library).getTabCount() == 3
                && library.findViewById(R.id.pager) != null && ((ViewPager) library.findViewById(R.id.pager)).getAdapter() != null);
        return library;
    }

    static TabLayout tabs(Library library) {
        return (TabLayout) library.findViewById(R.id.tab_layout);
    }

    /** The grid of the page that shows, once its thumbnails are loaded. */
    static RecyclerView page(Library library) {
        // Picks the fragment whose "position" argument equals the pager's current item and that
        // already has a view; every fragment is assumed to carry arguments, and if several match,
        // the last one wins.
        int current = ((ViewPager) library.findViewById(R.id.pager)).getCurrentItem();
        RecyclerView grid = null;
        for (Fragment f : library.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("position") == current && f.getView() != null)
                grid = (RecyclerView) f.getView();
        final RecyclerView shown = grid;
        // The grid is ready only when it has at least one child and each child ImageView has a
        // drawable, so an empty page never passes.
        TestSupport.await(() -> {
            for (int i = 0; i < shown.getChildCount(); i++)
                if (((ImageView) shown.getChildAt(i)).getDrawable() == null)
                    return false;
            return shown.getChildCount() > 0;
        });
        return shown;
    }

    static long rows(Context context) {
        FrameHelper helper = new FrameHelper(context);
        // Counts rows of the "frames" table through FrameHelper's open helper, then closes it so
        // the count leaves no connection open.
        long rows = DatabaseUtils.queryNumEntries(helper.mDbHelper.getReadableDatabase(), "frames");
        helper.mDbHelper.close();
        return rows;
    }

    @Test
    public void fetchesStoresAndShowsThenReusesTheStoredCatalog() {
        // PRIORITY_ITEM sets the tab selected on open: 1 here selects Love at position 1, and the
        // -1 set later ends at position 0.
        AppControl.PRIORITY_ITEM = 1;
        // Both frames of Love count as downloaded, so a tap goes straight to the photo picker.
        AppControl.DOWNLOAD_IMAGES = new ArrayList<>(Arrays.asList("b1", "p2"));
        Library library = open();
        // Six rows are the frames p1, s1, b1, p2, s2 and b2, two per category.
        assertEquals(6, rows(library));
        // The stored cache 3 is the catalog's own cache number; the server sends the catalog only
        // when the posted cache differs from it.
        assertEquals(3, AppControl.PREFERENCE.getInteger("cache"));
        // The files base URL is stored from the catalog answer, and frame downloads go there.
        assertEquals("http://127.0.0.1:8765/files/", AppControl.PREFERENCE_STORED_URL);
        assertTrue(AppControl.PREFERENCE.getBoolean("isFirstTimeCalledOnServer"));
        assertEquals("Classic", tabs(library).getTabAt(0).getText());
        assertEquals("Nature", tabs(library).getTabAt(2).getText());
        assertEquals(1, tabs(library).getSelectedTabPosition());

        // Love: b1 (1 photo) then p2 (2 photos), each tap picks its name and photo count.
        RecyclerView grid = page(library);
        // Child 0 is b1 and child 1 is p2, so the taps below read the frames in reverse order.
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(1).performClick();
        assertEquals("p2", AppControl.FRAME_NAME);
        assertEquals(2, AppControl.MASK_COUNT);
        // p2 is already listed as downloaded, so the tap starts PickPhotos at once.
        assertEquals(PickPhotos.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        grid.getChildAt(0).performClick();
        assertEquals("b1", AppControl.FRAME_NAME);
        assertEquals(1, AppControl.MASK_COUNT);

        // SERVER_CALL is 1 now: the stored catalog shows without a request (one would fail here).
        String url = AppControl.URL;
        // Port 1 refuses connections, so this open builds its tabs only if it makes no request.
        AppControl.URL = "http://127.0.0.1:1/catalog";
        AppControl.PRIORITY_ITEM = -1;
        assertEquals(0, tabs(open()).getSelectedTabPosition());
        AppControl.URL = url;

        // A new fetch sends the stored cache 3, the server answers success 0, the stored data stays.
        AppControl.SERVER_CALL = 0;
        AppControl.PREFERENCE.setString("review", "[]");
        Library again = open();
        // SERVER_CALL is 1 after the fetch even though the answer was {"success":0}, and the six
        // stored rows still fill the grid.
        assertEquals(1, AppControl.SERVER_CALL);
        assertEquals("[]", AppControl.PREFERENCE.getString("review"));
        assertEquals(6, rows(again));
        assertEquals(2, page(again).getChildCount());
    }

    /** The frames of the page that shows, read by tapping each (all count as downloaded). */
    static List<String> shownFrames(Library library) {
        // Listing all six frames as downloaded makes each tap start PickPhotos instead of a
        // download, so FRAME_NAME simply reports the tapped frame.
        AppControl.DOWNLOAD_IMAGES = new ArrayList<>(Arrays.asList("p1", "s1", "b1", "p2", "s2", "b2"));
        RecyclerView grid = page(library);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performClick();
            names.add(AppControl.FRAME_NAME);
        }
        return names;
    }

    /** A second stand-in server on this port, serving the stand-in catalog as edit changes it. */
    static StandInServer catalogServer(int port, UnaryOperator<String> edit) throws Exception {
        // Writes an edited copy of stubs/data/catalog.json to a temporary folder.
        // StandInServer.start reads the standin.data property only when it starts, so clearing it
        // right after leaves later servers on stubs/data.
        Path data = Files.createTempDirectory("catalog");
        Files.writeString(data.resolve("catalog.json"), edit.apply(Files.readString(Paths.get("stubs/data/catalog.json"))));
        System.setProperty("standin.data", data.toString());
        StandInServer server = StandInServer.start(port);
        System.clearProperty("standin.data");
        return server;
    }

    @Test
    public void aSwipeSelectsThatPagesTabAndShowsItsFrames() {
        Library library = open();
        ((ViewPager) library.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals(2, tabs(library).getSelectedTabPosition());
        assertEquals(Arrays.asList("b2", "s2"), shownFrames(library));
    }

    @Test
    public void aChangedCatalogAfterAnOfflineStartShowsEachTabsOwnFrames() throws Exception {
        // The first open stores the cache-3 catalog. reset then clears the statics as a new
        // process would, while the stored rows and preferences stay.
        open();
        // A new process: offline, the stored catalog shows; then online, the server has a new one.
        TestSupport.reset();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network counts as offline, so this open can only use the stored catalog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Cache 4 differs from the stored 3, so the server on 8766 sends its catalog, with the
        // categories reordered to Nature, Classic, Love and their priorities moved with them.
        StandInServer changed = catalogServer(8766, catalog -> catalog.replace("\"cache\": 3", "\"cache\": 4")
                .replace("[\"Classic\", \"Love\", \"Nature\"], \"priority\": [0, 1, 2]",
                        "[\"Nature\", \"Classic\", \"Love\"], \"priority\": [2, 0, 1]"));
        AppControl.URL = "http://127.0.0.1:8766/catalog";
        try {
            Library library = open();
            assertEquals("Nature", tabs(library).getTabAt(0).getText());
            List<List<String>> pages = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                tabs(library).getTabAt(i).select();
                pages.add(shownFrames(library));
            }
            // Each tab must keep its own frames after the reorder: Nature b2 and s2, Classic p1
            // and s1, Love b1 and p2.
            assertEquals(Arrays.asList(Arrays.asList("b2", "s2"), Arrays.asList("p1", "s1"), Arrays.asList("b1", "p2")), pages);
        } finally {
            // Stops the second server even when an assertion fails, so port 8766 is free again.
            changed.stop();
        }
    }

    @Test
    public void aFirstFetchThatStoresNothingShowsNoTabsAndAFailedInsertIsNotTakenAsStored() throws Exception {
        // Nothing stored and the server answers without success: no tab to select, no crash.
        AppControl.PREFERENCE.setInteger("cache", 3);
        Library empty = Robolectric.buildActivity(Library.class).setup().get();
        // Waits only for the adapter, because open would wait in vain for three tabs.
        TestSupport.await(() -> ((ViewPager) empty.findViewById(R.id.pager)).getAdapter() != null);
        assertEquals(0, tabs(empty).getTabCount());
        // The progress view must be hidden even though nothing loaded.
        assertEquals(View.GONE, Library.progressView.getVisibility());

        // An earlier catalog (cache 2) has an entry without a photo count, which fails the insert.
        AppControl.SERVER_CALL = 0;
        // Cache 0 differs from the 2 set below, so port 8767 sends its catalog.
        AppControl.PREFERENCE.setInteger("cache", 0);
        // Removing "im": 2 from the b2 entry leaves an entry with no photo count, and that makes
        // the insert fail.
        StandInServer broken = catalogServer(8767, catalog -> catalog.replace("\"cache\": 3", "\"cache\": 2")
                .replace("\"b2\": [{\"c\": 2, \"im\": 2,", "\"b2\": [{\"c\": 2,"));
        String url = AppControl.URL;
        AppControl.URL = "http://127.0.0.1:8767/catalog";
        try {
            Library library = Robolectric.buildActivity(Library.class).setup().get();
            // Either outcome ends the wait, so a catalog stored by mistake fails the assertions
            // instead of timing out.
            TestSupport.await(() -> ShadowDialog.getLatestDialog() != null || tabs(library).getTabCount() > 0);
            assertNetworkDialog(library);
            // A failed insert leaves SERVER_CALL at 0, the first-call flag false and no rows at
            // all.
            assertEquals(0, AppControl.SERVER_CALL);
            assertFalse(AppControl.PREFERENCE.getBoolean("isFirstTimeCalledOnServer"));
            assertEquals(0, rows(library));
        } finally {
            broken.stop();
            // Restores the URL so the final open fetches from port 8765, where the stored cache 0
            // still differs from 3.
            AppControl.URL = url;
        }
        // The database is free again: a good fetch stores the whole catalog.
        assertEquals(6, rows(open()));
    }

    @Test
    public void portraitFilterLeavesOnlyPortraitFrames() {
        Library library = open();
        // After reset PRIORITY_ITEM is 0, so Classic shows p1 and s1.
        assertEquals(2, page(library).getChildCount());
        // The stack button shows the filter panel that holds the portrait choice.
        library.findViewById(R.id.stackImageButton).performClick();
        assertEquals(View.VISIBLE, library.findViewById(R.id.relativeLayout).getVisibility());
        library.findViewById(R.id.portrait).performClick();
        // Collects the frame names left in every tab's map, in tab order and then key order; only
        // p1 and p2 are portrait.
        List<Object> names = new ArrayList<>();
        for (TreeMap<Integer, ArrayList> map : AppControl.LIST_OF_TREE_MAP)
            for (ArrayList list : map.values())
                names.addAll(list);
        assertEquals(Arrays.asList("p1", "p2"), names);
        // The pages are rebuilt: Classic now shows p1 alone.
        TestSupport.await(() -> page(library).getChildCount() == 1);
    }

    @Test
    public void offlineShowsTheNetworkDialogAndTheStoredData() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Offline with nothing stored, the network dialog shows and no tab is built.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Library nothingStored = Robolectric.buildActivity(Library.class).setup().get();
        Dialog first = assertNetworkDialog(nothingStored);
        assertEquals(0, tabs(nothingStored).getTabCount());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // An online open stores the catalog, so the second offline open has data yet must still
        // show a new dialog of its own.
        open();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNotSame(first, assertNetworkDialog(open()));
    }

    /**
     * Reads the most recent dialog Robolectric has seen, so a dialog shown after the one meant
     * would be checked instead.
     */
    static Dialog assertNetworkDialog(Library library) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(library.getString(R.string.network_problem),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }
}
