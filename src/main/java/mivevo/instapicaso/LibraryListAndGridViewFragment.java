/*
 * Builds one page of the library pager. newInstance stores the page index in the arguments, and
 * onCreateView flattens that page's map from photo count to frame names into a three-column
 * FrameGridAdapter. A tap records the frame and its photo count in AppControl, downloads the frame
 * through FrameDownloader if needed, and only then opens PickPhotos to gather that many photos.
 * Each view that is built replaces the static mAdapter.
 */
package mivevo.instapicaso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mivevo.instapicaso.Utils.AppControl;
import mivevo.instapicaso.Utils.FrameDownloader;

/**
 * One Library page: the frames of LIST_OF_TREE_MAP.get(position), by photo count, as a grid of
 * thumbnails.
 */
public class LibraryListAndGridViewFragment extends Fragment {
    /**
     * The adapter of the page built last; Library refreshes it.
     */
    public static FrameGridAdapter mAdapter;

    public static LibraryListAndGridViewFragment newInstance(int position) {
        LibraryListAndGridViewFragment fragment = new LibraryListAndGridViewFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.frame_list_page, container, false);
        final List<String> names = new ArrayList<>();
        // The photo count each name is listed under, in the same order as names.
        final List<Integer> photos = new ArrayList<>();
        // The TreeMap returns its entries in ascending key order, so the grid groups frames by
        // photo count. A map {1: [a, b], 2: [c]} gives names [a, b, c] and photos [1, 1, 2].
        for (Map.Entry<Integer, ArrayList> entry : AppControl.LIST_OF_TREE_MAP.get(getArguments().getInt("position")).entrySet()) {
            for (Object name : entry.getValue()) {
                names.add(name.toString());
                photos.add(entry.getKey());
            }
        }
        mAdapter = new FrameGridAdapter(names, new FrameGridAdapter.OnFrameClickListener() {
            @Override
            public void onFrameClick(int position, String name) {
                AppControl.FRAME_NAME = name;
                // With the lists above, tapping position 2 sets MASK_COUNT to 2. Both values are
                // set before the download, so they stay set even if it fails.
                AppControl.MASK_COUNT = photos.get(position);
                FrameDownloader.download(getActivity(), name, new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getActivity(), PickPhotos.class));
                    }
                });
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setAdapter(mAdapter);
        return recyclerView;
    }
}
