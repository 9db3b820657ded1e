/*
 * Shows a tabbed library of frames. On its first resume it either fetches the catalogue from a
 * server (wiping and refilling the local database, preferences and image caches) or falls back to
 * data stored earlier. DataSetOnView copies stored preferences into AppControl statics and starts
 * setTabViewViaAsyncTask, which adds one tab per stored category and creates PagerAdapter; the
 * adapter calls buildListOfTreeMap to fill AppControl.LIST_OF_TREE_MAP with one map per tab
 * position. The filter buttons set AppControl.SELECTED and rebuild those maps, and a progress
 * overlay blocks back navigation while loading online. Most state is shared through AppControl
 * static fields and this class's static views.
 */
package mivevo.instapicaso;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import mivevo.instapicaso.Utils.AppControl;
import mivevo.instapicaso.Utils.ConnectionDetector;
import mivevo.instapicaso.Utils.HttpServiceHandler;
import mivevo.instapicaso.sqllite.FrameGetterSetter;
import mivevo.instapicaso.sqllite.FrameHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Library extends AppCompatActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener {
    ViewPager viewpager;
    TabLayout tabLayout;
    /**
     * Position of the most recently selected tab; null until onTabSelected first runs.
     */
    public static Integer POS_TAB;
    PagerAdapter pagerAdapter;
    /**
     * Panel toggled by the stack button and hidden again whenever a tab is selected; static so it
     * outlives this instance's fields.
     */
    static RelativeLayout relativeLayoutForStack;
    /**
     * Static progress overlay, also changed from the static noInternetAlertShowing, whose OK
     * button makes it INVISIBLE.
     */
    static View progressView;
    /**
     * Makes onResume fetch or load data only once per activity instance; later resumes only
     * refresh the adapter.
     */
    boolean firstTimeOnly = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_list);

        relativeLayoutForStack = findViewById(R.id.relativeLayout);
        // Starts hidden; only the stack button shows it, and only after a successful fetch has
        // stored data.
        relativeLayoutForStack.setVisibility(View.GONE);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout params with attachToRoot false; the view is then
        // added explicitly on the next line.
        progressView = inflater.inflate(R.layout.background_process, findViewById(R.id.main_layout), false);
        ((RelativeLayout) findViewById(R.id.main_layout)).addView(progressView);


        findViewById(R.id.squre).setOnClickListener(this);
        findViewById(R.id.portrait).setOnClickListener(this);
        findViewById(R.id.banner).setOnClickListener(this);
        findViewById(R.id.all).setOnClickListener(this);
        findViewById(R.id.myBackButton).setOnClickListener(this);
        findViewById(R.id.stackImageButton).setOnClickListener(this);


        tabLayout = findViewById(R.id.tab_layout);
        viewpager = findViewById(R.id.pager);
        viewpager.setOffscreenPageLimit(0);

        // Tab selection drives the pager; the reverse link from swipes to tabs is added once the
        // adapter exists.
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * The ad view is made visible only when an ad actually loads, and hidden if loading fails.
     * Runs after the data setup in both onResume paths and after the server task.
     */
    void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        ((AdView) findViewById(R.id.adViewLibraryList)).loadAd(adRequest);
        ((AdView) findViewById(R.id.adViewLibraryList)).setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                findViewById(R.id.adViewLibraryList).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                findViewById(R.id.adViewLibraryList).setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These AppControl counters and the horizontal list are reset on every resume, not just
        // the first.
        AppControl.MASK_COUNT = 0;
        AppControl.HORIZONTAL_LIST.clear();
        AppControl.COUNT = 0;

        if (firstTimeOnly) {
            if (new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
                // SERVER_CALL is static, so once a response has parsed in this process, new
                // instances reuse stored data instead of fetching again.
                if (AppControl.SERVER_CALL == 0) {
                    new GetDataViaAsyncTask().execute();
                } else {
                    DataSetOnView();
                    loadAds();
                }

            } else {
                // Offline, stored data is shown only if an earlier fetch completed; the network
                // alert is shown either way.
                if (AppControl.PREFERENCE.getBoolean("isFirstTimeCalledOnServer")) {
                    DataSetOnView();
                }
                noInternetAlertShowing(this);
            }
            firstTimeOnly = false;
        }

        // mAdapter is a static field of the fragment class, refreshed on every resume so its items
        // redraw.
        if (LibraryListAndGridViewFragment.mAdapter != null)
            LibraryListAndGridViewFragment.mAdapter.notifyDataSetChanged();
    }

    /**
     * Posts to AppControl.URL off the main thread, and on success replaces all local catalogue
     * data before the UI is built from it in onPostExecute.
     */
    class GetDataViaAsyncTask extends AsyncTask<Void, Void, Void> {

        String response;

        @Override
        protected Void doInBackground(Void... params) {

            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            pairs.add(new BasicNameValuePair("password", "password"));
            // Sends back the cache value saved from the last successful response.
            pairs.add(new BasicNameValuePair("cache", AppControl.PREFERENCE.getInteger("cache") + ""));
            HttpServiceHandler handler = new HttpServiceHandler();
            response = handler.makeServiceCall(AppControl.URL, HttpServiceHandler.POST, pairs);

            if (response != null) {
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // Only success 1 replaces data. The database, preferences and both image
                    // caches are cleared first, then the new values and rows are written.
                    if (jsonObject.getInt("success") == 1) {
                        new FrameHelper(Library.this).deleteAll();
                        // Clearing preferences also clears isFirstTimeCalledOnServer, which is set
                        // again only after every row has been inserted.
                        AppControl.PREFERENCE.clearPreference();
                        AppControl.IMAGE_LOADER.clearDiskCache();
                        AppControl.IMAGE_LOADER.clearMemoryCache();
                        AppControl.PREFERENCE.setInteger("cache", jsonObject.getInt("cache"));
                        AppControl.PREFERENCE.setString("url", jsonObject.getString("url"));
                        AppControl.PREFERENCE.setString("list", jsonObject.getString("list"));
                        AppControl.PREFERENCE.setString("priority", jsonObject.getJSONArray("priority").toString());
                        AppControl.PREFERENCE.setString("category", jsonObject.getJSONArray("category").toString());
                        AppControl.PREFERENCE.setString("review", jsonObject.getJSONArray("review").toString());
                        insertDataInDB(jsonObject.getJSONObject("list"));
                        AppControl.PREFERENCE.setBoolean("isFirstTimeCalledOnServer", true);
                    }
                    // Any response that parses, even one without success 1, marks the call done so
                    // later resumes do not refetch.
                    AppControl.SERVER_CALL = 1;

                } catch (JSONException e) {

                    // Also reached when insertDataInDB throws, leaving SERVER_CALL at 0 so a new
                    // activity instance retries.
                    AppControl.SERVER_CALL = 0;
                }
            } else {
                AppControl.SERVER_CALL = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The UI is built from the stored preferences only when the response parsed; otherwise
            // the network alert is shown.
            if (AppControl.SERVER_CALL == 1) {
                DataSetOnView();

            } else {
                noInternetAlertShowing(Library.this);
            }
            // Ads are requested whatever the outcome of the fetch.
            loadAds();

        }
    }

    /**
     * Every click first resets all four filter controls to their unselected look, so each branch
     * only highlights its own control. The stack button re-highlights the current filter after
     * that reset.
     */
    @Override
    public void onClick(View view) {
        ((ImageView) findViewById(R.id.squre)).setImageResource(R.drawable.ic_square);
        ((ImageView) findViewById(R.id.banner)).setImageResource(R.drawable.ic_banner);
        ((ImageView) findViewById(R.id.portrait)).setImageResource(R.drawable.ic_portrait);
        ((TextView) findViewById(R.id.all)).setTextColor(ContextCompat.getColor(this, R.color.simple_black));
        switch (view.getId()) {
            case R.id.myBackButton:
                finish();
                break;
            case R.id.squre:
                // SELECTED 2 becomes type "s" in buildListOfTreeMap; 1 is "p", 3 is "b" and 0 is
                // all types.
                AppControl.SELECTED = 2;
                ((ImageView) findViewById(R.id.squre)).setImageResource(R.drawable.ic_square0);
                // Rebuilds the maps for every tab. Since getItemPosition returns POSITION_NONE,
                // the notify then recreates the pages so they pick up the new maps.
                buildListOfTreeMap(tabLayout.getTabCount());
                pagerAdapter.notifyDataSetChanged();
                break;
            case R.id.portrait:
                AppControl.SELECTED = 1;
                ((ImageView) findViewById(R.id.portrait)).setImageResource(R.drawable.ic_portrait0);
                buildListOfTreeMap(tabLayout.getTabCount());
                pagerAdapter.notifyDataSetChanged();
                break;
            case R.id.banner:
                AppControl.SELECTED = 3;
                ((ImageView) findViewById(R.id.banner)).setImageResource(R.drawable.ic_banner0);
                buildListOfTreeMap(tabLayout.getTabCount());
                pagerAdapter.notifyDataSetChanged();
                break;
            case R.id.all:
                AppControl.SELECTED = 0;
                ((TextView) findViewById(R.id.all)).setTextColor(ContextCompat.getColor(this, R.color.simple_blue));
                buildListOfTreeMap(tabLayout.getTabCount());
                pagerAdapter.notifyDataSetChanged();
                break;
            case R.id.stackImageButton:
                if (AppControl.PREFERENCE.getBoolean("isFirstTimeCalledOnServer")) {
                    // Toggles between GONE and VISIBLE; an INVISIBLE panel counts as shown and
                    // becomes GONE.
                    relativeLayoutForStack.setVisibility(relativeLayoutForStack.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);

                    // Restores the highlight of the active filter, which the reset at the top of
                    // onClick just cleared.
                    switch (AppControl.SELECTED) {
                        case 0:
                            ((TextView) findViewById(R.id.all)).setTextColor(ContextCompat.getColor(this, R.color.simple_blue));
                            break;
                        case 1:
                            ((ImageView) findViewById(R.id.portrait)).setImageResource(R.drawable.ic_portrait0);
                            break;
                        case 2:
                            ((ImageView) findViewById(R.id.squre)).setImageResource(R.drawable.ic_square0);
                            break;
                        case 3:
                            ((ImageView) findViewById(R.id.banner)).setImageResource(R.drawable.ic_banner0);
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored only while the overlay is VISIBLE and the device is online. INVISIBLE
        // (set by the alert's OK button) or offline lets it through.
        if (progressView.getVisibility() == View.VISIBLE) {
            ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
            if (connectionDetector.isConnectingToInternet())
                return;
        }
        super.onBackPressed();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        try {
            // Stores the priority of the chosen tab, which setTabViewViaAsyncTask uses to reselect
            // it. Any failure, such as no stored priorities or a position past the array, leaves
            // the previous value in place.
            AppControl.PRIORITY_ITEM = new JSONArray(AppControl.PREFERENCE_STORED_PRIORITY).getInt(tab.getPosition());
        } catch (Exception e) {
        }
        viewpager.setCurrentItem(tab.getPosition());
        relativeLayoutForStack.setVisibility(View.GONE);
        POS_TAB = tab.getPosition();

        // Notifies the fragment adapter 100 ms after the selection instead of immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LibraryListAndGridViewFragment.mAdapter != null)
                    LibraryListAndGridViewFragment.mAdapter.notifyDataSetChanged();
            }
        }, 100);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        // TabLayout reports the old tab's unselection before the new tab's selection, so
        // onTabSelected's setCurrentItem runs last and wins.
        viewpager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        viewpager.setCurrentItem(tab.getPosition());
    }

    /**
     * Creates one page per tab. Because the count is fixed at construction, tabs must all be added
     * before the adapter is made.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public PagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mNumOfTabs = numOfTabs;
            System.out.println("Start time => " + Calendar.getInstance().getTime());
            // The maps for all tabs are built here, on the main thread when called from
            // onPostExecute; the two prints bracket that work with timestamps.
            buildListOfTreeMap(mNumOfTabs);
            System.out.println("End time => " + Calendar.getInstance().getTime());
        }

        @Override
        public Fragment getItem(int position) {
            return LibraryListAndGridViewFragment.newInstance(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, which is
            // how filter changes reach pages already shown.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    /**
     * Reads categories and priorities from the stored JSON in the background, then adds tabs,
     * attaches the adapter and selects a tab on the main thread.
     */
    class setTabViewViaAsyncTask extends AsyncTask<Void, Void, ArrayList<String>> {
        int tabToSelect;

        public setTabViewViaAsyncTask() {
            // Defaults to the first tab when no stored priority matches PRIORITY_ITEM.
            tabToSelect = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
            }
        }


        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> temp = new ArrayList<>();
            try {
                // If parsing fails, or nothing is stored yet (null), temp keeps the categories
                // read so far, and the tab count follows that.
                int length = new JSONArray(AppControl.PREFERENCE_STORED_CATEGORY).length();
                AppControl.PROPERTIES.clear();
                for (int i = 0; i < length; i++) {
                    temp.add(new JSONArray(AppControl.PREFERENCE_STORED_CATEGORY).get(i).toString());
                    // buildListOfTreeMap reads PROPERTIES by tab index, so priorities are appended
                    // in the same order as the categories.
                    AppControl.PROPERTIES.add(new JSONArray(AppControl.PREFERENCE_STORED_PRIORITY).getInt(i));
                }
                // Picks the last tab whose priority equals PRIORITY_ITEM: with priorities [4, 9,
                // 4] and PRIORITY_ITEM 4, j = 0 then 2 match and tabToSelect ends at 2.
                JSONArray array = new JSONArray(AppControl.PREFERENCE_STORED_PRIORITY);
                for (int j = 0; j < temp.size(); j++) {

                    if (array.getInt(j) == AppControl.PRIORITY_ITEM) {
                        tabToSelect = j;
                    }
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            return temp;
        }

        @Override
        protected void onPostExecute(ArrayList<String> strings) {
            super.onPostExecute(strings);
            for (int i = 0; i < strings.size(); i++) {
                tabLayout.addTab(tabLayout.newTab().setText(strings.get(i)));
            }
            // The adapter is created after all tabs exist, because its page count is the current
            // tab count.
            pagerAdapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            viewpager.setAdapter(pagerAdapter);
            // Keeps the selected tab in step when the user swipes between pages.
            viewpager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            // No tab exists when nothing is stored, e.g. a first fetch answered without success.
            if (tabLayout.getTabAt(tabToSelect) != null)
                tabLayout.getTabAt(tabToSelect).select();
            // Hides the overlay shown in onPreExecute, once tabs and pages are set up.
            if (progressView.getVisibility() == View.VISIBLE) {
                progressView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Copies stored preferences into AppControl statics, then starts the tab setup task, which
     * depends on the category and priority values copied here.
     */
    void DataSetOnView() {

        AppControl.PREFERENCE_STORED_LIST = AppControl.PREFERENCE.getString("list");
        AppControl.PREFERENCE_STORED_URL = AppControl.PREFERENCE.getString("url");
        AppControl.PREFERENCE_STORED_CATEGORY = AppControl.PREFERENCE.getString("category");
        AppControl.PREFERENCE_STORED_PRIORITY = AppControl.PREFERENCE.getString("priority");
        AppControl.PREFERENCE_DOWNLOAD_IMAGES = AppControl.PREFERENCE.getString("download");
        // Stays empty unless the current time is past the fixed cutoff parsed below.
        AppControl.PREFERENCE_REVIEW_IMAGES = "";
        try {
            // review images are only used after this date
            String myDate = "2017-05-05";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(myDate);
            Date today = new Date();
            // compareTo gives a positive value only when now is after midnight of the cutoff day
            // in the default time zone.
            int c = today.compareTo(date);

            if (c > 0) {
                AppControl.PREFERENCE_REVIEW_IMAGES = AppControl.PREFERENCE.getString("review");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // Filled only while the list is still null, so it is parsed once per process; later calls
        // keep the first list even if the stored value changes.
        if (AppControl.DOWNLOAD_IMAGES == null) {
            AppControl.DOWNLOAD_IMAGES = new ArrayList<>();
            if (AppControl.PREFERENCE_DOWNLOAD_IMAGES != null) {
                try {
                    JSONArray array = new JSONArray(AppControl.PREFERENCE_DOWNLOAD_IMAGES);
                    for (int i = 0; i < array.length(); i++) {
                        AppControl.DOWNLOAD_IMAGES.add(array.get(i).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        new setTabViewViaAsyncTask().execute();

    }

    /**
     * All rows go in one transaction, so they are committed only if every key parses; otherwise
     * the JSONException reaches the caller. Category and photo come from the first element of
     * each key's array only.
     */
    void insertDataInDB(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        FrameHelper frameHelper = new FrameHelper(this);
        // Every insert uses this one database handle, so all rows share the transaction begun
        // below.
        SQLiteDatabase database = frameHelper.mDbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray jsonArray = json.getJSONArray(key);
                FrameGetterSetter frameGetterSetter = new FrameGetterSetter();
                frameGetterSetter.setName(key);
                frameGetterSetter.setCategory(jsonArray.getJSONObject(0).getString("c"));
                frameGetterSetter.setPhoto(jsonArray.getJSONObject(0).getString("im"));
                // The type is the first character of the key, so a key of "p12" gives type "p".
                // That letter is what buildListOfTreeMap filters on with "p", "s" or "b".
                frameGetterSetter.setType(String.valueOf(key.charAt(0)));
                frameHelper.insertData(frameGetterSetter, database);
            }
            database.setTransactionSuccessful();
        } finally {
            // Ending without setTransactionSuccessful discards every row inserted so far.
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Builds one map per tab, where index j matches both the tab position and
     * AppControl.PROPERTIES. Each tab's priority value is passed as the category argument along
     * with a type filter. For example, with SELECTED 2 and PROPERTIES [5, 2, 7], the queries are
     * ("5", "s"), ("2", "s") and ("7", "s").
     */
    void buildListOfTreeMap(int count) {
        // A new list replaces the old one, so maps from a previous filter are dropped.
        AppControl.LIST_OF_TREE_MAP = new ArrayList<>();
        for (int j = 0; j < count; j++) {

            FrameHelper frameHelper = new FrameHelper(this);
            TreeMap<Integer, ArrayList> treeMap;
            // Stays "" if SELECTED is outside 0 to 3.
            String typeImage = "";
            if (AppControl.SELECTED == 0) {
                typeImage = "All";
                treeMap = frameHelper.getNameByCategoryAndPhotoAndType(String.valueOf(AppControl.PROPERTIES.get(j)), typeImage);
            } else {
                switch (AppControl.SELECTED) {
                    case 1:
                        typeImage = "p";
                        break;
                    case 2:
                        typeImage = "s";
                        break;
                    case 3:
                        typeImage = "b";
                        break;
                    default:
                        break;
                }
                treeMap = frameHelper.getNameByCategoryAndPhotoAndType(String.valueOf(AppControl.PROPERTIES.get(j)), typeImage);
            }
            AppControl.LIST_OF_TREE_MAP.add(treeMap);
        }
    }


    /**
     * Static so the inner task classes and onResume can call it with any context. The dialog
     * cannot be cancelled, so the user must press OK, which also makes the shared overlay
     * INVISIBLE.
     */
    public static void noInternetAlertShowing(final Context context) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.notificationDialog);
        alertDialogBuilder.setMessage(context.getResources().getString(R.string.network_problem))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        progressView.setVisibility(View.INVISIBLE);

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
