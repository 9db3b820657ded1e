/*
 * Checks that DownloadAfterEdit lists the frames of a tab that match the editor's photo count, and
 * that tapping one downloads it and opens Editing on the same photos. The test starts the local
 * server, clears shared state, grants storage and opens Library so the catalog is loaded before
 * Editing opens on p1 with two photos.
 */
package mivevo.instapicaso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;

import mivevo.instapicaso.Utils.AppControl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadAfterEditTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static DownloadAfterEdit open(Intent intent) {
        return Robolectric.buildActivity(DownloadAfterEdit.class, intent).setup().get();
    }

    static RecyclerView grid(DownloadAfterEdit activity) {
        return (RecyclerView) activity.findViewById(R.id.downloadRecyclerView);
    }

    /**
     * The adapter's list of names is private, so it is read by reflection.
     */
    static Object names(DownloadAfterEdit activity) {
        return ReflectionHelpers.getField(grid(activity).getAdapter(), "names");
    }

    @Test
    public void listsTheTabsFramesOfThePhotoCountAndOpensEditingOnTheTappedOne() throws Exception {
        TestSupport.startServer();
        TestSupport.reset();
        TestSupport.grantStorage();
        LibraryTest.open();
        // Marks p1 as downloaded before Editing is opened on it.
        AppControl.DOWNLOAD_IMAGES.add("p1");
        String red = "file://" + TestSupport.image(tmp.newFile("r.png"), Color.RED, 60, 80).getPath();
        String blue = "file://" + TestSupport.image(tmp.newFile("b.png"), Color.BLUE, 60, 80).getPath();

        // Editing on p1 selects its tab, Classic: the 2-photo frames there are p1 and s1.
        Editing editing = EditingTest.open("p1", red, blue);
        editing.findViewById(R.id.downloadOtherThemeEdit).performClick();
        // The chooser intent is recorded on the application's shadow, not on the activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Classic", started.getStringExtra("tabName"));
        DownloadAfterEdit classic = open(started);
        assertEquals(Arrays.asList("p1", "s1"), names(classic));
        classic.findViewById(R.id.downloadBackButton).performClick();
        assertTrue(classic.isFinishing());

        // The "All" tab lists two-photo frames from every category: p1 and s1 first, then p2 and
        // b2.
        DownloadAfterEdit all = open(new Intent(editing, DownloadAfterEdit.class).putExtra("tabName", "All"));
        assertEquals(Arrays.asList("p1", "s1", "p2", "b2"), names(all));
        // Waits until all four items are laid out, so child 1 exists to be clicked.
        TestSupport.await(() -> grid(all).getChildCount() == 4);
        // Child 1 is s1. The click downloads it, sets FRAME_NAME, starts Editing and finishes the
        // list.
        grid(all).getChildAt(1).performClick();
        TestSupport.await(() -> AppControl.DOWNLOAD_IMAGES.contains("s1"));
        assertEquals("s1", AppControl.FRAME_NAME);
        assertEquals(Editing.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
        assertTrue(all.isFinishing());
        // The photos carry over: the first two entries are still red and blue.
        assertEquals(Arrays.asList(red, blue), AppControl.HORIZONTAL_LIST.subList(0, 2));
    }
}
