/*
 * Robolectric tests for Home against the local test server. Without storage permission, Home opens
 * RequestPermissionsActivity and finishes, and that screen returns to Home once permission is
 * granted. With permission, the buttons start a share chooser, a view of the policy URL, and
 * Library with PRIORITY_ITEM set to 0 or -1. The ad grid is either loaded from the server and
 * stored with a next call date, or read from storage without a request while that date is still
 * ahead.
 */
package mivevo.instapicaso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import mivevo.instapicaso.Utils.AppControl;
import mivevo.instapicaso.Utils.RequestPermissionsActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // The server starts before shared state is cleared.
        TestSupport.startServer();
        TestSupport.reset();
    }

    @Test
    public void missingPermissionsGoToThePermissionScreenAndBack() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Intent asked = shadowOf(home).getNextStartedActivity();
        assertEquals(RequestPermissionsActivity.class.getName(), asked.getComponent().getClassName());
        assertTrue(home.isFinishing());

        RequestPermissionsActivity screen = Robolectric.buildActivity(RequestPermissionsActivity.class, asked).setup().get();
        TestSupport.grantStorage();
        // Request code 1 with empty arrays; the permission is already granted at this point, and
        // Home is started.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonsStartShareThePolicyAndLibrary() {
        TestSupport.grantStorage();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ShadowActivity shadow = shadowOf(home);

        home.findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        home.findViewById(R.id.policyBtn).performClick();
        Intent policy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(home.getString(R.string.policy_url), policy.getDataString());

        home.findViewById(R.id.homeClassicButton).performClick();
        assertEquals(Library.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The Classic button sets PRIORITY_ITEM to 0, and the Library button sets it to -1.
        assertEquals(0, AppControl.PRIORITY_ITEM);
        home.findViewById(R.id.homeLibraryButton).performClick();
        assertEquals(Library.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(-1, AppControl.PRIORITY_ITEM);
    }

    @Test
    public void adsGridFillsFromTheServerAndIsStored() throws Exception {
        TestSupport.grantStorage();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        // The server's ad list has three entries.
        TestSupport.await(() -> grid.getAdapter().getItemCount() == 3);
        android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(home);
        // The raw ad JSON is stored under "AdJson".
        assertTrue(preferences.getString("AdJson", "").contains("Photo Grid"));
        // The next call is three days on, and the stored text reads back to that instant.
        long next = home.sdf.parse(preferences.getString("nextCallDate", null)).getTime();
        // The stored date is parsed with Home's own format and must be within one minute of now
        // plus three days.
        assertEquals(AppControl.addDays(new Date(), 3).getTime(), next, 60000);
    }

    @Test
    public void storedAdsBeforeTheNextDateAreShownWithoutARequest() {
        TestSupport.grantStorage();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("AdJson", "{\"Blur\": {\"icon\": \"http://127.0.0.1:8765/files/ads/blur.png\", \"link\": \"http://127.0.0.1:8765/apps/blur\"}}")
                .putString("nextCallDate", "29991231 11:00:00").commit();
        // The count of /ads requests taken before opening must not change.
        int before = TestSupport.requests("/ads");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        TestSupport.await(() -> grid.getChildCount() == 1);
        assertEquals(before, TestSupport.requests("/ads"));

        // Tapping the ad opens its link.
        grid.getChildAt(0).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1:8765/apps/blur", open.getDataString());
    }
}
