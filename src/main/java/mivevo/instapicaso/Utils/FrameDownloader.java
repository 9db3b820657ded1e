package mivevo.instapicaso.Utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import mivevo.instapicaso.R;

/**
 * The download step of a frame tap (Library page and DownloadAfterEdit): the frame's files are
 * fetched into the image loader's disk cache, then its key is kept in DOWNLOAD_IMAGES.
 */
public class FrameDownloader {

    /**
     * Runs onReady at once when the frame is already downloaded, otherwise after its files are
     * fetched behind the loading dialog. A failed download says so and does not run onReady.
     */
    public static void download(final Activity activity, final String frameName, final Runnable onReady) {
        if (AppControl.DOWNLOAD_IMAGES != null && AppControl.DOWNLOAD_IMAGES.contains(frameName)) {
            onReady.run();
            return;
        }
        CDialog.showLoading(activity);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    JSONArray entries = new JSONObject(AppControl.PREFERENCE_STORED_LIST).getJSONArray(frameName);
                    ArrayList<String> names = new ArrayList<>();
                    names.add("thum");
                    if ("1".equals(entries.getJSONObject(0).optString("frm")))
                        names.add("f");
                    if ("1".equals(entries.getJSONObject(0).optString("bi")))
                        names.add("b");
                    for (int i = 1; i < entries.length(); i++) {
                        if (entries.getJSONObject(i).has("in"))
                            names.add(entries.getJSONObject(i).getString("in"));
                    }
                    for (String name : names) {
                        if (AppControl.IMAGE_LOADER.loadImageSync(AppControl.PREFERENCE_STORED_URL + frameName
                                + "/" + name + ".png", AppControl.DOWNLOAD_OPTIONS) == null)
                            return false;
                    }
                    return true;
                } catch (JSONException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                CDialog.hideLoading();
                if (success) {
                    if (AppControl.DOWNLOAD_IMAGES == null)
                        AppControl.DOWNLOAD_IMAGES = new ArrayList<>();
                    AppControl.DOWNLOAD_IMAGES.add(frameName);
                    AppControl.PREFERENCE.setString("download", new JSONArray(AppControl.DOWNLOAD_IMAGES).toString());
                    onReady.run();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.download_failed), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
