/*
 * Gates screens on read and write storage permission. A screen calls startPermissionActivity,
 * which either lets it continue or hands the screen's own intent to this activity and closes the
 * screen. This activity shows the system request. When the answer comes back, it re-checks both
 * permissions and either relaunches the saved intent or shows a toast, closing itself in both
 * cases.
 */
package mivevo.instapicaso.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import mivevo.instapicaso.R;

/**
 * Asks for the storage permissions the app needs, then starts the activity that sent the user
 * here again. Denied, it says so and closes.
 */
public class RequestPermissionsActivity extends AppCompatActivity {
    static final String PREVIOUS_ACTIVITY_INTENT = "previous_intent";
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static final int REQUEST_CODE = 1;

    /**
     * Returns false when the permissions are granted. Otherwise starts this screen, closes the
     * caller and returns true.
     */
    public static boolean startPermissionActivity(Activity activity) {
        if (hasPermissions(activity))
            return false;
        Intent intent = new Intent(activity, RequestPermissionsActivity.class);
        // The caller's own intent is kept, extras included, so that the same screen can be started
        // again as it was.
        intent.putExtra(PREVIOUS_ACTIVITY_INTENT, activity.getIntent());
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    static boolean hasPermissions(Activity activity) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, so a rotation does not raise a second request over the one
        // already showing.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permissions are checked afresh instead of reading grantResults, so one denial out
        // of the two counts as denied.
        if (hasPermissions(this)) {
            Intent previous = getIntent().getParcelableExtra(PREVIOUS_ACTIVITY_INTENT);
            startActivity(previous);
        } else {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
