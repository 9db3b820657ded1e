/*
 * Launch screen: goes fullscreen, may hand off to a permission screen, and wires buttons that open
 * the library, the style screen, app sharing and the policy page, plus a three-column grid of ads
 * built from JSON. The ad JSON is cached in default SharedPreferences under AdJson together with a
 * nextCallDate. onCreate shows the cached copy at once and starts an AdsOperation when there is no
 * cache or that date has passed. AdsOperation posts to the URL from R.string.ads_json off the main
 * thread and, on a parsable reply, refreshes the adapter and stores the JSON with a new date from
 * AppControl.addDays with 3.
 */
package mivevo.instapicaso;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.NativeExpressAdView;

import mivevo.instapicaso.Utils.AppControl;
import mivevo.instapicaso.Utils.RequestPermissionsActivity;
import mivevo.instapicaso.magic.LoadStyleActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends AppCompatActivity implements View.OnClickListener {

    NativeExpressAdView adView;
    LinearLayout magicBtn;
    ImageView policyBtn;

    RecyclerView adsView;
    AdViewAdapter adViewAdapter;
    SharedPreferences mPreference;

    /**
     * Pattern used both to write and to parse nextCallDate, so the two always agree.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.home);

        // When startPermissionActivity returns true the rest of setup is skipped, so this instance
        // gets no buttons or ad grid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (RequestPermissionsActivity.startPermissionActivity(this)) {
                return;
            }
        }

        mPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        findViewById(R.id.homeClassicButton).setOnClickListener(this);
        findViewById(R.id.homeLibraryButton).setOnClickListener(this);
        findViewById(R.id.shareBtn).setOnClickListener(this);

        magicBtn = findViewById(R.id.homeMagicButton);
        magicBtn.setOnClickListener(this);

        policyBtn = findViewById(R.id.policyBtn);
        policyBtn.setOnClickListener(this);

        adsView = findViewById(R.id.recycler_view);
        adsView.setLayoutManager(new GridLayoutManager(this, 3));

        JSONObject adJSON = null;
        try {
            // A missing key parses as an empty object; stored text that is not valid JSON leaves
            // adJSON null, and the adapter receives null.
            adJSON = new JSONObject(mPreference.getString("AdJson", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adViewAdapter = new AdViewAdapter(this, adJSON);
        adsView.setAdapter(adViewAdapter);

        // Fetch when either key is missing, or when now is strictly after the stored date; a date
        // that fails to parse skips the fetch.
        if (mPreference.getString("AdJson", null) != null &&
                mPreference.getString("nextCallDate", null) != null) {
            String nextCallDate = mPreference.getString("nextCallDate", null);
            Date todayDate = new Date();
            try {
                if (todayDate.compareTo(sdf.parse(nextCallDate)) > 0) {
                    new AdsOperation(getResources().getString(R.string.ads_json)).execute("");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            new AdsOperation(getResources().getString(R.string.ads_json)).execute("");
        }
    }

    /**
     * Height comes from the system display metrics rather than this activity's resources.
     */
    public int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The cast requires the view's parent to be a LinearLayout; only the top margin is kept, the
     * others become 0.
     */
    private void setMarginTop(View view, int marginTop) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(0, marginTop, 0, 0);
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.homeClassicButton:
                // Both buttons open Library and differ only in the static
                // AppControl.PRIORITY_ITEM, 0 here and -1 below.
                AppControl.PRIORITY_ITEM = 0;
                intent = new Intent(getApplication(), Library.class);
                startActivity(intent);
                break;
            case R.id.homeLibraryButton:
                AppControl.PRIORITY_ITEM = -1;
                intent = new Intent(getApplication(), Library.class);
                startActivity(intent);
                break;
            case R.id.shareBtn:
                AppControl.actionAppShare(this);
                break;
            case R.id.homeMagicButton:
                intent = new Intent(this, LoadStyleActivity.class);
                startActivity(intent);
                break;
            case R.id.policyBtn:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.policy_url)));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset to 0 on every return to this screen.
        AppControl.SELECTED = 0;
    }

    /**
     * The dialog cannot be cancelled; the OK button with a null listener only dismisses it.
     */
    void noInternetAlertShowing(Context context) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.network_problem))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.button_ok), null);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a form-encoded body of key=value pairs joined by &, both sides URL-encoded as UTF-8,
     * in JSONObject key order; e.g. {"a":"x y"} gives a=x+y, and an empty object gives an empty
     * string.
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    private class AdsOperation extends AsyncTask<String, Void, String> {
        String url;

        public AdsOperation(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();
                // Enabling output turns the request into a POST.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("appId","YOUR_APP_ID");
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(jsonParam));
                writer.flush();
                writer.close();
                os.close();
                // getResponseCode sends the request and waits for the reply; an error status makes
                // getInputStream throw, which lands in the catch and returns null.
                conn.getResponseCode();

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuffer response = new StringBuffer();
                // Lines are joined without separators, which leaves JSON content intact.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();
                return response.toString();
            } catch (Exception e) {
                System.out.println("MainActivity.LongOperation.doInBackground()" + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Cache and date are written only after the reply parses, so a failed or invalid reply
            // keeps the old cache and date, and the next onCreate fetches again.
            if (result != null) {
                try {
                    JSONObject adJSON = new JSONObject(result);
                    adViewAdapter.refresh(adJSON);
                    SharedPreferences.Editor editor = mPreference.edit();
                    editor.putString("AdJson", result);
                    editor.putString("nextCallDate", sdf.format(AppControl.addDays(new Date(), 3)));
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
