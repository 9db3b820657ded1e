/*
 * Shows one grid cell per app in a JSON object of promoted apps. refresh copies the object's keys
 * into names, which fixes each cell's position, and onBindViewHolder looks each key up again in
 * adJSON to set the label, the icon and the tap target. The constructor calls refresh, so a new
 * adapter is filled at once, and a later refresh replaces both the object and the key list before
 * redrawing every cell.
 */
package mivevo.instapicaso;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mivevo.instapicaso.Utils.AppControl;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Home's grid of promoted apps. The JSON holds one object per app, named by the app:
 * {"<name>": {"icon": "<image url>", "link": "<url>"}}.
 */
public class AdViewAdapter extends RecyclerView.Adapter<AdViewAdapter.MyViewHolder> {
    Context context;
    JSONObject adJSON;
    /**
     * Keys in the order the JSON object iterates them; grid position n shows names.get(n).
     */
    ArrayList<String> names = new ArrayList<>();

    public AdViewAdapter(Context context, JSONObject adJSON) {
        this.context = context;
        refresh(adJSON);
    }

    /**
     * A null object (stored text that failed to parse) shows nothing.
     */
    public void refresh(JSONObject adJSON) {
        this.adJSON = adJSON;
        // Cleared first so that a refresh replaces the old keys instead of adding to them.
        names.clear();
        if (adJSON != null) {
            Iterator<String> keys = adJSON.keys();
            while (keys.hasNext())
                names.add(keys.next());
        }
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        String name = names.get(position);
        final JSONObject app = adJSON.optJSONObject(name);
        holder.adName.setText(name);
        // Held views are recycled, so the previous icon is cleared before the new one loads. A key
        // whose value is not an object keeps only its name and an empty icon.
        holder.adIcon.setImageBitmap(null);
        if (app == null)
            return;
        // A missing "icon" gives the loader an empty address.
        AppControl.IMAGE_LOADER.displayImage(app.optString("icon"), holder.adIcon, AppControl.OPTIONS);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.optString("link")));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView adIcon;
        TextView adName;

        public MyViewHolder(View view) {
            super(view);
            adIcon = view.findViewById(R.id.adIcon);
            adName = view.findViewById(R.id.adName);
        }
    }
}
