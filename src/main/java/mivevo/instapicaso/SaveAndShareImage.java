/*
 * Shows a saved image file named in the starting intent and lets the user share it or leave.
 * onCreate checks the path once, decodes the file at full size into the image view and keeps it as
 * savedFile for the share button. A missing file only gets a toast.
 */
package mivevo.instapicaso;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * Shows the collage saved at extra "savedImagePath" and shares it through the app's FileProvider.
 */
public class SaveAndShareImage extends AppCompatActivity implements View.OnClickListener {

    /** The saved image; null when the file is missing, and then share does nothing. */
    File savedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_and_share_image);
        findViewById(R.id.shareSavedImage).setOnClickListener(this);
        findViewById(R.id.backSavedImage).setOnClickListener(this);

        String path = getIntent().getStringExtra("savedImagePath");
        if (path != null && new File(path).exists()) {
            savedFile = new File(path);
            ((ImageView) findViewById(R.id.savedImageView)).setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            Toast.makeText(this, R.string.saved_image_missing, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shareSavedImage:
                if (savedFile == null)
                    break;
                // A content uri: the app's target forbids file:// uris in intents.
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The type is always sent as JPEG, whatever the file's actual format.
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this, "mivevo.instapicaso.fileprovider", savedFile));
                // Lets the chosen app read the content uri without holding any storage permission
                // of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
                break;
            case R.id.backSavedImage:
                finish();
                break;
        }
    }
}
