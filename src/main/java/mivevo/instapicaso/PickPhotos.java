package mivevo.instapicaso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import mivevo.instapicaso.Utils.AppControl;
import mivevo.instapicaso.Utils.RealPathUtil;

/**
 * The photo picker after a frame tap: asks the gallery for MASK_COUNT photos, one at a time, adds
 * each to HORIZONTAL_LIST, then opens Editing. A cancelled pick closes it without Editing.
 */
public class PickPhotos extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            pick();
    }

    void pick() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        AppControl.HORIZONTAL_LIST.add(RealPathUtil.getPath(this, data.getData()));
        AppControl.COUNT++;
        if (AppControl.COUNT < AppControl.MASK_COUNT) {
            pick();
        } else {
            startActivity(new Intent(this, Editing.class));
            finish();
        }
    }
}
