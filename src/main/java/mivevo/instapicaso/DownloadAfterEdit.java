/*
 * Lists the frames that hold as many photos as are being edited, for the tab named in the starting
 * intent, and swaps the edited frame for the one tapped. onCreate walks the stored category names
 * and priorities as two parallel arrays, asks FrameHelper for each matching category's frames and
 * keeps the group for MASK_COUNT. It then shows them in a three-column FrameGridAdapter. A tap
 * hands the name to FrameDownloader, and only when the files are ready does it set FRAME_NAME,
 * open Editing and close this screen.
 */
package mivevo.instapicaso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import mivevo.instapicaso.Utils.AppControl;
import mivevo.instapicaso.Utils.FrameDownloader;
import mivevo.instapicaso.sqllite.FrameHelper;

/**
 * Another frame for the photos being edited: the frames of the tab "tabName" ("All" or a
 * category) with MASK_COUNT photos; a tap downloads one if needed and opens Editing on it.
 */
public class DownloadAfterEdit extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_after_edit);
        findViewById(R.id.downloadBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String tabName = getIntent().getStringExtra("tabName");
        ArrayList<String> names = new ArrayList<>();
        FrameHelper frameHelper = new FrameHelper(this);
        try {
            // Index i of categories and priorities describes the same category. A JSONException
            // from either array stops the loop, but the frames gathered so far are kept.
            JSONArray categories = new JSONArray(AppControl.PREFERENCE_STORED_CATEGORY);
            JSONArray priorities = new JSONArray(AppControl.PREFERENCE_STORED_PRIORITY);
            for (int i = 0; i < categories.length(); i++) {
                // "All" matches every index, so the frames of all categories are joined in stored
                // order.
                if ("All".equals(tabName) || categories.getString(i).equals(tabName)) {
                    ArrayList frames = frameHelper.getNameByCategoryAndPhotoAndType(
                            String.valueOf(priorities.getInt(i)), "All").get(AppControl.MASK_COUNT);
                    if (frames != null)
                        names.addAll(frames);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RecyclerView recyclerView = findViewById(R.id.downloadRecyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new FrameGridAdapter(names, new FrameGridAdapter.OnFrameClickListener() {
            @Override
            public void onFrameClick(int position, final String name) {
                FrameDownloader.download(DownloadAfterEdit.this, name, new Runnable() {
                    @Override
                    public void run() {
                        // FRAME_NAME is set only after a successful download, so a failed one
                        // leaves the frame being edited as it was.
                        AppControl.FRAME_NAME = name;
                        startActivity(new Intent(DownloadAfterEdit.this, Editing.class));
                        finish();
                    }
                });
            }
        }));
    }
}
