/*
 * Lets the user pick one gallery photo, shows it, and offers a horizontal strip of style icons.
 * Tapping an icon runs a GPUImage filter on a background task and puts the result in the preview.
 * The gallery pick starts in onCreate, and its result fills original and shown; cancelling the
 * pick closes the screen. Save writes whichever bitmap is in shown through
 * Editing.createDirectoryAndSaveFile and opens SaveAndShareImage with the returned path, or shows
 * a toast when that path is null.
 */
package mivevo.instapicaso.magic;

import static mivevo.instapicaso.Editing.FilterType.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import mivevo.instapicaso.Editing;
import mivevo.instapicaso.R;
import mivevo.instapicaso.SaveAndShareImage;
import mivevo.instapicaso.Utils.AppControl;
import mivevo.instapicaso.Utils.RealPathUtil;

/**
 * The Home "magic" screen: one photo from the gallery, a strip of GPUImage styles applied to it,
 * and save, which writes the styled photo as Editing writes a collage and opens SaveAndShareImage.
 */
public class LoadStyleActivity extends AppCompatActivity {

    /** An item's position is its style; position 0 is no style. */
    static final Editing.FilterType[] STYLES = {null, CONTRAST, GRAYSCALE, SHARPEN, SEPIA, EMBOSS,
            POSTERIZE, INVERT, HUE, MONOCHROME, SKETCH, TOON};
    /** Strip icons, one per style. */
    int[] styleIcons = {
            R.drawable.ic_effect_contrast, R.drawable.ic_effect_contrast,
            R.drawable.ic_effect_grayscale, R.drawable.ic_effect_sharpen,
            R.drawable.ic_effect_sepia, R.drawable.ic_effect_emboss,
            R.drawable.ic_effect_posterize, R.drawable.ic_effect_invert,
            R.drawable.ic_effect_hue, R.drawable.ic_effect_monochrome,
            R.drawable.ic_effect_sketch, R.drawable.ic_effect_toon,
    };
    ImageView styleImage;
    /**
     * original is the picked photo and is never restyled; shown is what the preview and save use.
     * Both stay null until onActivityResult sets them.
     */
    Bitmap original, shown;
    /**
     * One GPUImage serves every style; each task sets its filter on it before rendering.
     */
    GPUImage gpuImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load_style);
        styleImage = findViewById(R.id.styleImageView);
        gpuImage = new GPUImage(this);

        RecyclerView strip = findViewById(R.id.styleRecyclerView);
        strip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The item count comes from styleIcons, and each position also indexes STYLES, so both
        // arrays must keep the same length (12 each). A longer styleIcons would make
        // STYLES[position] throw.
        strip.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
                // hold the inflated item.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.style_imges, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ImageView icon = holder.itemView.findViewById(R.id.my_images);
                icon.setImageResource(styleIcons[position]);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap starts its own task with the tapped position, so position 2
                        // renders GRAYSCALE. Whichever task finishes last decides what shown
                        // holds.
                        new StyleThread().execute(position);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return styleIcons.length;
            }
        });

        findViewById(R.id.styleSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no style was applied, or position 0 was tapped, shown is the original and the
                // photo is saved unchanged.
                String path = Editing.createDirectoryAndSaveFile(LoadStyleActivity.this, shown);
                // A null path means the write failed; the screen stays open and nothing is
                // started.
                if (path == null) {
                    Toast.makeText(LoadStyleActivity.this, R.string.image_save_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(LoadStyleActivity.this, SaveAndShareImage.class);
                intent.putExtra("savedImagePath", path);
                startActivity(intent);
            }
        });

        // Request code 1 is not checked in onActivityResult, which treats every result the same
        // way.
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as a cancelled pick, leaves no photo to style, so the
        // screen closes.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        // Turns the returned content URI into a file path and loads it synchronously on the main
        // thread with the album options.
        original = AppControl.IMAGE_LOADER.loadImageSync(RealPathUtil.getPath(this, data.getData()),
                AppControl.ALBUM_OPTIONS);
        shown = original;
        styleImage.setImageBitmap(shown);
    }

    /** Styles the original on a worker thread, so styles replace each other instead of stacking. */
    class StyleThread extends AsyncTask<Integer, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Position 0 returns the original itself without running a filter, which undoes any
            // earlier style.
            if (params[0] == 0)
                return original;
            // The filter always runs on original, never on shown: tapping SEPIA and then HUE shows
            // only HUE.
            gpuImage.setFilter(Editing.createFilterForType(LoadStyleActivity.this, STYLES[params[0]]));
            return gpuImage.getBitmapWithFilterApplied(original);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, so the preview and the bitmap that save uses change
            // together.
            shown = bitmap;
            styleImage.setImageBitmap(shown);
        }
    }
}
