package mivevo.instapicaso.Utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog shown while frame files download or a photo is blurred.
 */
public class CDialog {
    static ProgressDialog dialog;

    public static void showLoading(Context context) {
        hideLoading();
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void hideLoading() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
