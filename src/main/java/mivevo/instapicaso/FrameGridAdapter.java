/*
 * Binds a list of frame names to thumbnail cells and passes taps back through
 * OnFrameClickListener, so each screen decides what a tap does. The list is held as given, not
 * copied, so changes its owner makes show once the adapter is notified.
 */
package mivevo.instapicaso;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import mivevo.instapicaso.Utils.AppControl;

/**
 * A grid of frames, each shown as its thumbnail <PREFERENCE_STORED_URL><name>/thum.png; a tap
 * reports the frame's position and name.
 */
public class FrameGridAdapter extends RecyclerView.Adapter<FrameGridAdapter.Holder> {

    public interface OnFrameClickListener {
        void onFrameClick(int position, String name);
    }

    private final List<String> names;
    private final OnFrameClickListener listener;

    public FrameGridAdapter(List<String> names, OnFrameClickListener listener) {
        this.names = names;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // For the name "p1" the address is PREFERENCE_STORED_URL followed by "p1/thum.png"; no
        // separator is added between the stored url and the name.
        AppControl.IMAGE_LOADER.displayImage(AppControl.PREFERENCE_STORED_URL + names.get(position) + "/thum.png",
                holder.thumbnail, AppControl.OPTIONS);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured at bind time, so it
                // follows items that have moved since binding.
                int position = holder.getAdapterPosition();
                listener.onFrameClick(position, names.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        Holder(View itemView) {
            super(itemView);
            // The root of the item layout must itself be an ImageView, or this cast throws.
            thumbnail = (ImageView) itemView;
        }
    }
}
