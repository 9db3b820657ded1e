/*
 * Runs the collage editor screen. A frame described in stored JSON is laid out as mask slots,
 * background and front overlays, six draggable objects and an optional blurred picture-in-picture
 * background, and each slot shows the user image at the same index of AppControl.HORIZONTAL_LIST.
 * onCreate builds the category tabs and the frame-thumbnail strip, creates the views in
 * setMaskImages and then fills them in setFrameLayout with help from SetDataFrame; picking a
 * thumbnail runs setFrameLayout again. selected_tag names the slot last touched and
 * selected_filter keeps one effect index per slot, and the effect strip, gallery pick, drag swap
 * and ImageFilteringThread all read or write these two.
 */
package mivevo.instapicaso;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import mivevo.instapicaso.Utils.AppControl;
import mivevo.instapicaso.Utils.Blurclass.StackBlurManager;
import mivevo.instapicaso.Utils.CDialog;
import mivevo.instapicaso.Utils.RealPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImage3x3ConvolutionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBilateralFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageCGAColorspaceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBalanceFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDirectionalSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLaplacianFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNonMaximumSuppressionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBDilationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageSphereRefractionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWeakPixelInclusionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and touch listener, so onClick and onTouch tell their views apart
 * by id; mask slots, objects and adapters use their own listeners instead.
 */
public class Editing extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Every constant here has a case in createFilterForType, but applyEffect reaches only thirteen
     * of them: CONTRAST, GRAYSCALE, SHARPEN, SEPIA, EMBOSS, POSTERIZE, INVERT, HUE, MONOCHROME,
     * LOOKUP_AMATORKA, SMOOTH_TOON, SKETCH and VIGNETTE.
     */
    public enum FilterType {
        CONTRAST,
        GAUSSIAN_BLUR,
        OPACITY,
        EXPOSURE,
        SATURATION,
        CROSSHATCH,
        BOX_BLUR,
        CGA_COLORSPACE,
        WHITE_BALANCE,
        HIGHLIGHT_SHADOW,
        DILATION,
        VIGNETTE,
        EMBOSS,
        FILTER_GROUP,
        GRAYSCALE,
        HUE,
        INVERT,
        RGB,
        LAPLACIAN,
        LOOKUP_AMATORKA,
        MONOCHROME,
        POSTERIZE,
        SEPIA,
        SHARPEN,
        SKETCH,
        SOBEL_EDGE_DETECTION,
        THREE_X_THREE_CONVOLUTION,
        TOON,
        KUWAHARA,
        RGB_DILATION,
        SMOOTH_TOON,
        BULGE_DISTORTION,
        GLASS_SPHERE,
        HAZE,
        NON_MAXIMUM_SUPPRESSION,
        SPHERE_REFRACTION,
        SWIRL,
        WEAK_PIXEL_INCLUSION,
        FALSE_COLOR,
        COLOR_BALANCE,
        LEVELS_FILTER_MIN,
        BILATERAL_BLUR
    }

    /**
     * Icons for the effect strip, one per FilterAdapter row. A row's position is the effect index
     * stored in selected_filter and passed to applyEffect, so position 0 means no effect and
     * positions 1 to 13 pick a filter. The array length sets the strip's item count.
     */
    int[] imageFilter = {
            R.drawable.ic_effect_contrast, R.drawable.ic_effect_contrast,
            R.drawable.ic_effect_grayscale, R.drawable.ic_effect_sharpen,
            R.drawable.ic_effect_sepia, R.drawable.ic_effect_emboss,
            R.drawable.ic_effect_posterize, R.drawable.ic_effect_invert,
            R.drawable.ic_effect_hue, R.drawable.ic_effect_monochrome,
            R.drawable.ic_effect_lookup_amatorka, R.drawable.ic_effect_dilaton,
            R.drawable.ic_effect_sketch, R.drawable.ic_effect_toon,
    };
    /**
     * Whole-number display density; the cast truncates, so a density of 2.625 becomes 2 and 1.5
     * becomes 1 before it reaches AppControl.myCalculation.
     */
    int screenDensity;
    /**
     * Offset between the finger's raw screen position and the dragged object's left and top
     * margins, taken at touch-down. All six objects share these two fields.
     */
    private int _xDelta, _yDelta;

    Animation slid_up, slide_down, button_slid_up, button_slid_down;
    Button randomMoveButton;
    /**
     * frameMoveNumber is the frame's "rm" value (1 vertical mirror, 2 horizontal mirror, 3
     * alternating), and currentFrameMoveNumber counts presses of the move button so mode 3 can
     * alternate.
     */
    int frameMoveNumber, currentFrameMoveNumber;
    /**
     * Set true when the PiP background is touched and false when a mask slot is touched;
     * onLongPress starts a drag only while it is false, so the PiP background can never be dragged
     * onto a slot.
     */
    boolean noLongPress = false;

    ImageLoader imageLoader;
    /**
     * Decoded once from ic_close. It is set on a slot as a passing image just before the slot's
     * real bitmap when slots are swapped or refiltered.
     */
    Bitmap nullBitmap;
    RelativeLayout blurLayout, bottomThumbnailFrameLayout, horizontalLayout, objectView,
            mainBackground, toolbar, selectedBorder;
    GPUImage mGPUImage;
    FilterAdapter filterAdapter;
    GestureDetectorCompat simpleGestureHandler;
    ArrayList<String> offlineImages;
    /**
     * One effect index per HORIZONTAL_LIST entry, 0 meaning unfiltered. It is refilled with zeros
     * on every frame change and swapped along with the images when two slots are exchanged by
     * drag.
     */
    ArrayList<Integer> selected_filter;
    /**
     * maskList holds MASK_COUNT slots whose index equals their tag and their HORIZONTAL_LIST
     * index. b_obj_list and f_obj_list hold one back and one front overlay per slot, and
     * object_list holds the six draggable objects.
     */
    ArrayList<EditingMaskImageView> maskList;
    ArrayList<ImageView> object_list, b_obj_list, f_obj_list;
    RecyclerView recyclerViewFrame, recyclerViewEffect;
    LinearLayoutManager horizontalLayoutManager, recyclerLayoutManager;
    TabLayout tabLayout;
    ThumbnailAdapter recyclerViewThumbnailAdapter;
    /**
     * selected_tag is a slot index from 0 to MASK_COUNT - 1, or MASK_COUNT for the PiP background.
     * recyclerViewHeight is the thumbnail strip's height from its layout params and drives
     * thumbnail sizing.
     */
    int selected_tag, recyclerViewHeight;
    AdView adView;
    /**
     * Text of the selected category tab, handed to DownloadAfterEdit; it stays null until a tab is
     * selected.
     */
    String tabName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.edditing_view);
        // The integer cast drops the fraction, so on a 2.625 device the frame size is computed
        // with 2.
        screenDensity = (int) getResources().getDisplayMetrics().density;
        imageLoader = ImageLoader.getInstance();
        nullBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_close);
        blurLayout = findViewById(R.id.blurlayout);
        bottomThumbnailFrameLayout = findViewById(R.id.bottom_thumbnail_layout);
        toolbar = findViewById(R.id.toolbar1);
        horizontalLayout = findViewById(R.id.horizontal_layout);
        mainBackground = findViewById(R.id.mainbackgroundlayout);
        randomMoveButton = findViewById(R.id.randomMoveButton);
        slide_down = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.scal_down);
        slid_up = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.scal_up);
        button_slid_down = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.button_slid_down);
        button_slid_up = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.button_slid_up);
        // 80 x 80 pixels at the right edge above the thumbnail strip, the same placement
        // flipBottomUp gives while the strip is open.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(80, 80);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_thumbnail_layout);
        randomMoveButton.setLayoutParams(layoutParams);
        selectedBorder = findViewById(R.id.selectedborder);
        selectedBorder.setVisibility(View.GONE);
        offlineImages = new ArrayList<>();
        selected_filter = new ArrayList<>();
        maskList = new ArrayList<>();
        b_obj_list = new ArrayList<>();
        f_obj_list = new ArrayList<>();
        object_list = new ArrayList<>();
        // Index MASK_COUNT is the PiP background source. When the list has no entry there, the
        // first slot's image is inserted so the PiP code can read that index.
        if (AppControl.HORIZONTAL_LIST.size() <= AppControl.MASK_COUNT)
            AppControl.HORIZONTAL_LIST.add(AppControl.MASK_COUNT, AppControl.HORIZONTAL_LIST.get(0));
        // One zero per HORIZONTAL_LIST entry, PiP included, so FilterAdapter's first bind can read
        // selected_filter.get(selected_tag).
        for (int i = 0; i < AppControl.HORIZONTAL_LIST.size(); i++)
            selected_filter.add(0);
        HorizontalViewVisibility(false);
        //init views and adding on touch listeners
        findViewById(R.id.red_border).setVisibility(View.INVISIBLE);
        findViewById(R.id.pipbackground).setVisibility(View.GONE);
        findViewById(R.id.pipbackground).setOnTouchListener(this);
        findViewById(R.id.backButtonViewEdit).setOnClickListener(this);
        findViewById(R.id.galleryIVEdit).setOnClickListener(this);
        findViewById(R.id.saveImageViewEdit).setOnClickListener(this);
        findViewById(R.id.hideShowViewEdit).setOnClickListener(this);
        findViewById(R.id.downloadOtherThemeEdit).setOnClickListener(this);
        findViewById(R.id.main_images_layout).setOnClickListener(this);
        findViewById(R.id.main_images_layout).setOnTouchListener(this);
        findViewById(R.id.mainbackgroundlayout).setOnTouchListener(this);
        simpleGestureHandler = new GestureDetectorCompat(getApplicationContext(), new MySimpleGestureListener());
        //frame recyclerview
        horizontalLayoutManager
                = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewFrame = findViewById(R.id.recyclerViewFrame);
        recyclerViewFrame.setLayoutManager(horizontalLayoutManager);
        recyclerViewFrame.setHasFixedSize(true);
        recyclerViewFrame.setHorizontalScrollBarEnabled(false);
        recyclerViewThumbnailAdapter = new ThumbnailAdapter();
        recyclerViewFrame.setAdapter(recyclerViewThumbnailAdapter);
        recyclerViewHeight = recyclerViewFrame.getLayoutParams().height;

        //horizontal effect recyclerview
        recyclerViewEffect = findViewById(R.id.recycle_imagessss);
        recyclerLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewEffect.setLayoutManager(recyclerLayoutManager);
        recyclerViewEffect.setHasFixedSize(true);
        recyclerViewEffect.setHorizontalScrollBarEnabled(false);
        // Creating this adapter is not enough for effects: mGPUImage only exists once the strip
        // creates its first view holder.
        filterAdapter = new FilterAdapter();
        recyclerViewEffect.setAdapter(filterAdapter);

        //initialize views for edit
        try {
            // setTabView may post a delayed tab selection that refetches the frame list once the
            // tab listener is in place; the fetch below fills the strip right away.
            setTabView();
            // PRIORITY_ITEM of -1 means no category is chosen, so every frame with a matching mask
            // count is listed; otherwise only that category's frames are.
            if (AppControl.PRIORITY_ITEM == -1) {
                fetchOfflineImages("All");
            } else {
                fetchOfflineImages("");
            }
            // Scrolls the thumbnail strip to the frame being edited; if FRAME_NAME is not in the
            // list the strip stays at its start.
            for (int i = 0; i < offlineImages.size(); i++) {
                if (AppControl.FRAME_NAME.equals(offlineImages.get(i))) {
                    recyclerViewFrame.scrollToPosition(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // setMaskImages must run first, because setFrameLayout and SetDataFrame index into
        // maskList and the object lists it fills.
        setMaskImages();
        setFrameLayout();
        randomMoveButton.setOnClickListener(this);

        //AdMob Setup
        adView = findViewById(R.id.adViewEditView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad view is shown only after an ad arrives and hidden again on failure.
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }

        });
        // The help dialog appears while the stored "isFirstTime" flag is still false; the flag is
        // set first, so the dialog shows once.
        if (!AppControl.PREFERENCE.getBoolean("isFirstTime")) {
            AppControl.PREFERENCE.setBoolean("isFirstTime", true);
            firstTimeHelp(this);
        }
    }

    @Override
    public void onBackPressed() {
        exitAct();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.galleryIVEdit:
                //select new image to edit
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                break;
            case R.id.backButtonViewEdit:
                exitAct();
                break;
            case R.id.downloadOtherThemeEdit:
                //go to download view
                Intent intent = new Intent(getApplicationContext(), DownloadAfterEdit.class);
                intent.putExtra("tabName", tabName);
                startActivity(intent);
                finish();
                break;
            case R.id.saveImageViewEdit:
                //save ready image
                setBottomThumbnailFrameLayout(false);
                HorizontalViewVisibility(false);
                findViewById(R.id.main_images_layout).invalidate();
                findViewById(R.id.main_images_layout).setDrawingCacheEnabled(true);
                RelativeLayout relativeLayout = findViewById(R.id.main_images_layout);
                // The file is written from the cache bitmap while caching is still on; caching is
                // switched off only afterwards.
                String outPath = createDirectoryAndSaveFile(this, relativeLayout.getDrawingCache());
                findViewById(R.id.main_images_layout).setDrawingCacheEnabled(false);
                // A null path means createDirectoryAndSaveFile failed, so the failure toast shows
                // and the share screen is not opened.
                if (outPath == null) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_save_failed), Toast.LENGTH_LONG).show();
                    break;
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_save_message), Toast.LENGTH_LONG).show();
                Intent saveIntent = new Intent(getApplicationContext(), SaveAndShareImage.class);
                saveIntent.putExtra("savedImagePath", outPath);
                startActivity(saveIntent);
                break;
            case R.id.hideShowViewEdit:
                // Toggles the thumbnail strip; the effect strip is closed in both directions.
                if (isVisibleBottomThumbnailFrameLayout()) {
                    flipButtonDown();
                } else {
                    flipBottomUp();
                }
                if (horizontalLayout.getVisibility() == View.VISIBLE)
                    HorizontalViewVisibility(false);
                break;
            case R.id.main_images_layout:
                HorizontalViewVisibility(false);
                setBottomThumbnailFrameLayout(false);
                break;
            case R.id.randomMoveButton:
                if (horizontalLayout.getVisibility() == View.VISIBLE)
                    HorizontalViewVisibility(false);
                // In mode 3 presses alternate: the first press makes the counter 1 and mirrors
                // vertically, the second makes it 2, resets it to 0 and mirrors horizontally, and
                // the cycle repeats. Modes 1 and 2 ignore the counter, and any other "rm" value
                // only increments it.
                currentFrameMoveNumber++;
                switch (frameMoveNumber) {
                    case 1:
                        moveUpDown();
                        break;
                    case 2:
                        moveLeftRight();
                        break;
                    case 3:
                        if (currentFrameMoveNumber == 1)
                            moveUpDown();
                        else {
                            currentFrameMoveNumber = 0;
                            moveLeftRight();
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirms before leaving; Discard finishes the activity, and Cancel does nothing beyond the
     * dialog closing itself.
     */
    public void exitAct() {
        //ask before closing edit view
        AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(
                Editing.this, R.style.notificationDialog);
        alertDialogbuilder.setMessage(getString(R.string.discard_msg));
        alertDialogbuilder.setPositiveButton(getResources().getString(R.string.discard_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        alertDialogbuilder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = alertDialogbuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent selectImage) {
        super.onActivityResult(requestCode, resultCode, selectImage);
        // Request code 1 is the gallery pick from onClick. A cancelled pick changes nothing except
        // closing the effect panel.
        if (requestCode == 1) {
            HorizontalViewVisibility(false);
            if (resultCode == RESULT_OK) {
                // A new picture starts unfiltered, so the slot's effect index returns to 0 before
                // the image is shown.
                selected_filter.set(selected_tag, 0);
                String selectedUri = RealPathUtil.getPath(this, selectImage.getData());
                AppControl.HORIZONTAL_LIST.set(selected_tag, selectedUri);
                Bitmap bitmap = imageLoader.loadImageSync(AppControl.HORIZONTAL_LIST.get(selected_tag), AppControl.ALBUM_OPTIONS);
                // The PiP slot gets a radius-30 stack blur before display; mask slots show the
                // loaded bitmap as is.
                if (selected_tag == AppControl.MASK_COUNT) {
                    StackBlurManager blurManager = new StackBlurManager(bitmap);
                    blurManager.process(30);
                    ((EditingMaskImageView) findViewById(R.id.pipbackground)).setImageBitmap(blurManager.returnBlurredImage());
                } else
                    maskList.get(selected_tag).setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Builds a new GPUImage filter with fixed settings for a type; context is used only for
     * LOOKUP_AMATORKA's table bitmap.
     */
    public static GPUImageFilter createFilterForType(final Context context,
                                       final FilterType type) {
        switch (type) {
            case CONTRAST:
                // Contrast 2.0 gives a stronger contrast than the no-argument constructor used
                // inside FILTER_GROUP.
                return new GPUImageContrastFilter(2.0f);
            case GAUSSIAN_BLUR:
                return new GPUImageGaussianBlurFilter();
            case INVERT:
                return new GPUImageColorInvertFilter();
            case HUE:
                return new GPUImageHueFilter(90.0f);
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case SEPIA:
                return new GPUImageSepiaFilter();
            case SHARPEN:
                GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
                sharpness.setSharpness(2.0f);
                return sharpness;
            case SOBEL_EDGE_DETECTION:
                return new GPUImageSobelEdgeDetection();
            case EMBOSS:
                return new GPUImageEmbossFilter();
            case POSTERIZE:
                return new GPUImagePosterizeFilter();
            case THREE_X_THREE_CONVOLUTION:
                GPUImage3x3ConvolutionFilter convolution3x3 = new GPUImage3x3ConvolutionFilter();
                // The classic Sobel horizontal-gradient kernel: it responds to brightness changes
                // from left to right and cancels flat areas, where the weights sum to 0.
                convolution3x3.setConvolutionKernel(new float[]{
                        -1.0f, 0.0f, 1.0f,
                        -2.0f, 0.0f, 2.0f,
                        -1.0f, 0.0f, 1.0f
                });
                return convolution3x3;
            case FILTER_GROUP:
                // The group applies its filters in list order, so edges are found on the
                // contrast-adjusted image and then made gray.
                List<GPUImageFilter> filters = new LinkedList<>();
                filters.add(new GPUImageContrastFilter());
                filters.add(new GPUImageDirectionalSobelEdgeDetectionFilter());
                filters.add(new GPUImageGrayscaleFilter());
                return new GPUImageFilterGroup(filters);
            case MONOCHROME:
                // Intensity 1.0 fully replaces colour with the tint given as RGBA (0.6, 0.45, 0.3,
                // 1.0).
                return new GPUImageMonochromeFilter(1.0f,
                        new float[]{0.6f, 0.45f, 0.3f, 1.0f});
            case SATURATION:
                return new GPUImageSaturationFilter(1.0f);
            case EXPOSURE:
                return new GPUImageExposureFilter(0.0f);
            case HIGHLIGHT_SHADOW:
                return new GPUImageHighlightShadowFilter(0.0f, 1.0f);
            case OPACITY:
                return new GPUImageOpacityFilter(5.0f);
            case RGB:
                return new GPUImageRGBFilter(1.0f, 1.0f, 1.0f);
            case WHITE_BALANCE:
                return new GPUImageWhiteBalanceFilter(5000.0f, 0.0f);
            case VIGNETTE:
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                // Centre (0.5, 0.5) in normalized coordinates is the image centre; the darkening
                // to black starts at 0.3 and is full at 0.75.
                return new GPUImageVignetteFilter(centerPoint, new float[]{
                        0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            case LOOKUP_AMATORKA:
                GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
                // The lookup table is the same drawable the effect strip shows as this effect's
                // icon, decoded anew on every call.
                amatorka.setBitmap(BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.ic_effect_lookup_amatorka));
                return amatorka;
            case BOX_BLUR:
                return new GPUImageBoxBlurFilter();
            case CROSSHATCH:
                return new GPUImageCrosshatchFilter();
            case CGA_COLORSPACE:
                return new GPUImageCGAColorspaceFilter();
            case DILATION:
                return new GPUImageDilationFilter(0);
            case RGB_DILATION:
                return new GPUImageRGBDilationFilter();
            case SMOOTH_TOON:
                return new GPUImageSmoothToonFilter();
            case BULGE_DISTORTION:
                return new GPUImageBulgeDistortionFilter();
            case GLASS_SPHERE:
                return new GPUImageGlassSphereFilter();
            case HAZE:
                return new GPUImageHazeFilter();
            case LAPLACIAN:
                return new GPUImageLaplacianFilter();
            case NON_MAXIMUM_SUPPRESSION:
                return new GPUImageNonMaximumSuppressionFilter();
            case SPHERE_REFRACTION:
                return new GPUImageSphereRefractionFilter();
            case SWIRL:
                return new GPUImageSwirlFilter();
            case WEAK_PIXEL_INCLUSION:
                return new GPUImageWeakPixelInclusionFilter();
            case FALSE_COLOR:
                return new GPUImageFalseColorFilter();
            case COLOR_BALANCE:
                return new GPUImageColorBalanceFilter();
            case LEVELS_FILTER_MIN:
                GPUImageLevelsFilter levelsFilter = new GPUImageLevelsFilter();
                // Sets the levels minimum, middle and maximum inputs for all channels to 0, 3 and
                // 1.
                levelsFilter.setMin(0.0f, 3.0f, 1.0f);
                return levelsFilter;
            case BILATERAL_BLUR:
                return new GPUImageBilateralFilter();
            case TOON:
                return new GPUImageToonFilter();
            case KUWAHARA:
                return new GPUImageKuwaharaFilter();
            case SKETCH:
                return new GPUImageSketchFilter();
            // Every current constant has a case, so only a constant added to FilterType without a
            // case here ends up throwing.
            default:
                throw new IllegalStateException("No filter of that type!");
        }
    }

    /**
     * Sets the shared GPUImage filter for an effect index. Indices 1 to 13 map to the types below.
     * 0 and unknown indices leave the previous filter in place, so callers skip filtering for 0
     * (see ImageFilteringThread). mGPUImage must exist first, and it is only assigned when the
     * effect strip creates a view holder.
     */
    void applyEffect(Integer effectSelected) {
        switch (effectSelected) {
            case 0:
                break;
            case 1:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.CONTRAST));
                break;
            case 2:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.GRAYSCALE));
                break;
            case 3:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.SHARPEN));
                break;
            case 4:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.SEPIA));
                break;
            case 5:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.EMBOSS));
                break;
            case 6:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.POSTERIZE));
                break;
            case 7:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.INVERT));
                break;
            case 8:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.HUE));
                break;
            case 9:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.MONOCHROME));
                break;
            case 10:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.LOOKUP_AMATORKA));
                break;
            case 11:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.SMOOTH_TOON));
                break;
            case 12:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.SKETCH));
                break;
            case 13:
                mGPUImage.setFilter(createFilterForType(getApplicationContext(), FilterType.VIGNETTE));
                break;
        }
        mGPUImage.requestRender();
    }

    /**
     * The only place that shows or hides the effect strip; GONE removes it from layout entirely.
     */
    void HorizontalViewVisibility(boolean isVisible) {
        //set visibility of horizontal effect view
        if (isVisible)
            horizontalLayout.setVisibility(View.VISIBLE);
        else
            horizontalLayout.setVisibility(View.GONE);
    }

    /**
     * Acts only on a real change: showing runs only from GONE and hiding only from VISIBLE, so
     * repeated calls do not replay the slide animations.
     */
    void setBottomThumbnailFrameLayout(boolean isVisible) {
        //set visibility of frame thumbnail
        if (isVisible) {
            if (bottomThumbnailFrameLayout.getVisibility() == View.GONE) {
                bottomThumbnailFrameLayout.startAnimation(slid_up);
                bottomThumbnailFrameLayout.setVisibility(View.VISIBLE);
                flipBottomUp();
            }
        } else if (bottomThumbnailFrameLayout.getVisibility() == View.VISIBLE)
            flipButtonDown();
    }

    boolean isVisibleBottomThumbnailFrameLayout() {
        //return visibility status of thumbnail view
        return (bottomThumbnailFrameLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Creates, once per activity, the views every frame reuses: for each mask slot a back overlay,
     * the slot and a front overlay, then six draggable objects. setFrameLayout later hides, sizes
     * and fills them.
     */
    @SuppressLint("ClickableViewAccessibility")
    void setMaskImages() {

        // Views are added in back, slot, front order, so each slot draws above its own back
        // overlay and below its own front overlay.
        for (int i = 0; i < AppControl.MASK_COUNT; i++) {
            ImageView backgroundImageBack = new ImageView(this);
            b_obj_list.add(backgroundImageBack);
            blurLayout.addView(backgroundImageBack);

            EditingMaskImageView editingMaskImageView = new EditingMaskImageView(this);
            maskList.add(editingMaskImageView);
            blurLayout.addView(editingMaskImageView);
            // The tag equals the slot index, which the touch and drag code turn into selected_tag
            // and HORIZONTAL_LIST indices.
            editingMaskImageView.setTag(i);
            editingMaskImageView.setOnDragListener(new MyDragListener());
            editingMaskImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on a slot closes the thumbnail strip and makes that slot the one
                    // the effect strip, gallery pick and drag act on.
                    setBottomThumbnailFrameLayout(false);
                    selected_tag = (int) v.getTag();
                    noLongPress = false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The red border copies the slot's size, position and bitmap at
                        // touch-down, so it is ready as the drag shadow if a long press follows.
                        // The cast needs the slot to hold a bitmap drawable.
                        Bitmap mask = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                        findViewById(R.id.red_border).setLayoutParams(v.getLayoutParams());
                        ((ImageView) findViewById(R.id.red_border)).setImageBitmap(mask);
                    }
                    return simpleGestureHandler.onTouchEvent(event);
                }
            });

            ImageView backgroundImageFront = new ImageView(this);
            f_obj_list.add(backgroundImageFront);
            blurLayout.addView(backgroundImageFront);
        }

        objectView = findViewById(R.id.object_view);
        for (int i = 0; i < 6; i++) {
            final ImageView object = new ImageView(this);
            object_list.add(object);
            object.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    final int X = (int) event.getRawX();
                    final int Y = (int) event.getRawY();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            setBottomThumbnailFrameLayout(false);
                            RelativeLayout.LayoutParams lParams1
                                    = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            // Example: touch-down at raw x 300 on an object with left margin 100
                            // stores 200; moving to raw x 350 then gives a left margin of 150, so
                            // the object follows the finger without jumping.
                            _xDelta = X - lParams1.leftMargin;
                            _yDelta = Y - lParams1.topMargin;
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            RelativeLayout.LayoutParams layoutParams
                                    = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            layoutParams.leftMargin = X - _xDelta;
                            layoutParams.topMargin = Y - _yDelta;
                            // Right and bottom margins are what is left of the canvas, so the
                            // move button's margin swap mirrors a dragged overlay too. Past an
                            // edge they go negative, so the overlay is not squeezed there.
                            layoutParams.rightMargin = objectView.getWidth() - layoutParams.leftMargin - view.getWidth();
                            layoutParams.bottomMargin = objectView.getHeight() - layoutParams.topMargin - view.getHeight();
                            view.setLayoutParams(layoutParams);
                            break;
                    }
                    // Returning true keeps the move events coming for this object.
                    objectView.invalidate();
                    return true;
                }
            });
            objectView.addView(object);
        }
    }

    /**
     * Sizes the canvas for AppControl.FRAME_NAME, clears everything the previous frame set, then
     * reads that frame's JSON array: entry 0 holds frame-wide settings and later entries place
     * slots and overlays.
     */
    void setFrameLayout() {

        //calculate width,height of frame
        ArrayList<Integer> values = AppControl.myCalculation(AppControl.FRAME_NAME, screenDensity);
        RelativeLayout.LayoutParams layoutParams
                = (RelativeLayout.LayoutParams) findViewById(R.id.main_images_layout).getLayoutParams();
        layoutParams.width = values.get(0);
        layoutParams.height = values.get(1);
        findViewById(R.id.main_images_layout).setLayoutParams(layoutParams);

        // Resets move state, effect indices, the PiP view, all overlays and the frame preview so
        // nothing from the previous frame is left; the frame JSON then re-shows only what it
        // names.
        findViewById(R.id.bframeImgview).setVisibility(View.INVISIBLE);
        currentFrameMoveNumber = 0;
        frameMoveNumber = 0;
        selected_filter.clear();
        for (int i = 0; i < AppControl.HORIZONTAL_LIST.size(); i++)
            selected_filter.add(0);
        findViewById(R.id.pipbackground).setVisibility(View.GONE);
        for (int i = 0; i < f_obj_list.size(); i++) {
            ImageView view = f_obj_list.get(i);
            view.setImageBitmap(null);
            view.setVisibility(View.GONE);
        }
        for (int i = 0; i < b_obj_list.size(); i++) {
            ImageView view = b_obj_list.get(i);
            view.setImageBitmap(null);
            view.setVisibility(View.GONE);
        }
        for (int i = 0; i < object_list.size(); i++) {
            ImageView view = object_list.get(i);
            view.setImageBitmap(null);
            view.setVisibility(View.GONE);
        }
        ((ImageView) findViewById(R.id.mainimageview)).setImageBitmap(null);
        try {
            JSONObject jsonObject = new JSONObject(AppControl.PREFERENCE_STORED_LIST);
            JSONArray jsonArray = jsonObject.getJSONArray(AppControl.FRAME_NAME);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject frameEntry = jsonArray.getJSONObject(i);
                // A missing "t" in entry 0 throws JSONException after the settings above it are
                // applied, and the remaining entries are skipped.
                if (i == 0) {
                    //setting main frame preview
                    if (frameEntry.has("frm")) {
                        // "frm" of "1" shows the frame's f.png over the canvas; any other value
                        // leaves the preview empty.
                        if (frameEntry.getString("frm").compareToIgnoreCase("1") == 0)
                            imageLoader.displayImage(AppControl.PREFERENCE_STORED_URL
                                            + AppControl.FRAME_NAME + "/f.png",
                                    ((ImageView) findViewById(R.id.mainimageview)),
                                    AppControl.DOWNLOAD_OPTIONS);
                    }
                    // Any "rm" value shows the move button and sets the mirroring mode; without
                    // "rm" the button is hidden.
                    if (frameEntry.has("rm")) {
                        frameMoveNumber = frameEntry.getInt("rm");
                        randomMoveButton.setVisibility(View.VISIBLE);
                    } else randomMoveButton.setVisibility(View.INVISIBLE);
                    // "bi" of "1" shows b.png on white, "0" means plain white, and any other value
                    // is read as hex colour digits, so "1A2B3C" becomes "#1A2B3C". Without "bi"
                    // the previous frame's background colour stays.
                    if (frameEntry.has("bi")) {
                        if (frameEntry.getString("bi").compareToIgnoreCase("1") == 0) {
                            //setting background image preview
                            findViewById(R.id.main_images_layout).setBackgroundColor(Color.WHITE);
                            findViewById(R.id.bframeImgview).setVisibility(View.VISIBLE);
                            imageLoader.displayImage(AppControl.PREFERENCE_STORED_URL
                                            + AppControl.FRAME_NAME + "/b.png",
                                    ((ImageView) findViewById(R.id.bframeImgview)),
                                    AppControl.DOWNLOAD_OPTIONS);
                        } else if (frameEntry.getString("bi").compareToIgnoreCase("0") == 0) {
                            //setting background color as default color
                            findViewById(R.id.main_images_layout).setBackgroundColor(Color.WHITE);
                        } else {
                            //setting background color as frame defined color
                            findViewById(R.id.main_images_layout).setBackgroundColor(
                                    Color.parseColor("#" + frameEntry.getString("bi")));
                            findViewById(R.id.bframeImgview).setVisibility(View.INVISIBLE);
                            ((ImageView) findViewById(R.id.bframeImgview)).setImageBitmap(null);
                        }
                    }
                    // A "p" frame shows the PiP background, built from HORIZONTAL_LIST[MASK_COUNT]
                    // and blurred off the main thread.
                    if (frameEntry.getString("t").equals("p")) {
                        //setting pip image as blurred
                        findViewById(R.id.pipbackground).setVisibility(View.VISIBLE);
                        Bitmap pipBitmap = imageLoader.loadImageSync(
                                AppControl.HORIZONTAL_LIST.get(AppControl.MASK_COUNT), AppControl.ALBUM_OPTIONS);
                        new applyBlurStyle(pipBitmap).execute();
                    }
                } else
                    switch (frameEntry.getString("t")) {
                        case "d1":
                            break;
                        case "d2":
                            break;
                        case "d3":
                            break;
                        case "l1":
                            break;
                        case "l2":
                            break;
                        case "n":
                            break;
                        case "n1":
                            break;
                        default:
                            SetDataFrame(frameEntry);
                            break;
                    }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blurs the PiP source with radius 50 off the main thread while a loading dialog is up, then
     * puts the result on the PiP view.
     */
    class applyBlurStyle extends AsyncTask<Void, Void, Bitmap> {
        Bitmap pipbitmap;

        applyBlurStyle(Bitmap pipbitmap) {
            this.pipbitmap = pipbitmap;
        }

        @Override
        protected void onPreExecute() {
            CDialog.showLoading(Editing.this);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                //simple task for blurr pip image
                StackBlurManager blurManager = new StackBlurManager(pipbitmap);
                blurManager.process(50);
                return blurManager.returnBlurredImage();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap s) {
            ((EditingMaskImageView) findViewById(R.id.pipbackground)).setImageBitmap(s);
            CDialog.hideLoading();
        }
    }

    /**
     * Places one entry: types starting with "o" or "O" fill an overlay or object with the frame's
     * image, and any other type fills the mask slot given by its second character with the user's
     * image.
     */
    void SetDataFrame(JSONObject jsonObject) throws JSONException {

        //parsing json and set details into views
        if (jsonObject.getString("t").substring(0, 1).compareToIgnoreCase("o") == 0) {
            ImageView imageView;
            String type = jsonObject.getString("t");
            String imageName = jsonObject.getString("in");
            // Three-character types pick a back or front overlay, so "ob2" is back overlay 1 and
            // "of1" front overlay 0; shorter types pick an object, so "o4" is object 3. Only a
            // lowercase "b" picks the back list.
            if (type.length() == 3) {
                if (type.substring(1, 2).equals("b"))
                    imageView = b_obj_list.get(Integer.parseInt(type.substring(2, 3)) - 1);
                else
                    imageView = f_obj_list.get(Integer.parseInt(type.substring(2, 3)) - 1);
            } else
                imageView = object_list.get(Integer.parseInt(type.substring(1, 2)) - 1);
            //object or background images
            Bitmap imageBitmap =
                    imageLoader.loadImageSync(AppControl.PREFERENCE_STORED_URL + AppControl.FRAME_NAME
                            + "/" + imageName + ".png", AppControl.DOWNLOAD_OPTIONS);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(imageBitmap);
            AppControl.objectSize(imageView, jsonObject.getString("x"), jsonObject.getString("y"));
        } else {
            //mask images
            int maskIndex = Integer.parseInt(jsonObject.getString("t").substring(1, 2)) - 1;
            EditingMaskImageView editingMaskImageView = maskList.get(maskIndex);
            editingMaskImageView.setImageBitmap(imageLoader.loadImageSync(AppControl.HORIZONTAL_LIST.get(maskIndex),
                    AppControl.ALBUM_OPTIONS));
            // With "in" the slot is shaped by that mask image and sized from its pixel width and
            // height; without it the slot has no mask and takes "w" and "h" from the JSON.
            if (jsonObject.has("in")) {
                String frameName = jsonObject.getString("in");
                Bitmap mask_bitmap = imageLoader.loadImageSync(AppControl.PREFERENCE_STORED_URL
                        + AppControl.FRAME_NAME + "/" + frameName + ".png", AppControl.DOWNLOAD_OPTIONS);
                AppControl.maskSize(editingMaskImageView, String.valueOf(mask_bitmap.getWidth()),
                        String.valueOf(mask_bitmap.getHeight()), jsonObject.getString("x"), jsonObject.getString("y"));
                editingMaskImageView.setMaskBitmap(mask_bitmap);
            } else {
                editingMaskImageView.setMaskBitmap(null);
                AppControl.maskSize(editingMaskImageView, jsonObject.getString("w"),
                        jsonObject.getString("h"), jsonObject.getString("x"), jsonObject.getString("y"));
            }
        }
    }

    /**
     * Builds the tabs, "All" first and then one per stored category, selects the saved category's
     * tab after a short delay, and refetches frames whenever a tab is chosen.
     */
    void setTabView() throws JSONException {

        String datastoredCat = AppControl.PREFERENCE_STORED_CATEGORY;
        String datastoredPriority = AppControl.PREFERENCE_STORED_PRIORITY;
        ArrayList<String> tabNames = new ArrayList<>();
        JSONArray jsonCategoryArray = new JSONArray(datastoredCat);
        tabNames.add("All");
        for (int i = 0; i < jsonCategoryArray.length(); i++)
            tabNames.add(jsonCategoryArray.get(i).toString());

        //preparing tab view
        tabLayout = findViewById(R.id.tabview);
        for (int i = 0; i < tabNames.size(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(tabNames.get(i)));
        }
        // The priority array runs parallel to the category array: priority i belongs to tab i + 1,
        // since tab 0 is "All".
        JSONArray tabposJsonArray = new JSONArray(datastoredPriority);
        for (int i = 0; i < tabposJsonArray.length(); i++) {
            if (AppControl.PRIORITY_ITEM == (tabposJsonArray.getInt(i))) {
                final int finalI = i;
                // The posted run comes after the listener below is registered, so its select()
                // goes through onTabSelected and refetches that category's frames.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tabLayout.setScrollX(tabLayout.getWidth());
                        tabLayout.getTabAt(finalI + 1).select();
                        tabName = (String) tabLayout.getTabAt(finalI + 1).getText();
                    }
                }, 100);
            }
        }
        //setup tab
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setBottomThumbnailFrameLayout(true);
                HorizontalViewVisibility(false);
                try {
                    //fetch frames when tab is clicked
                    if (tab.getPosition() == 0) {
                        fetchOfflineImages("All");
                        tabName = (String) tabLayout.getTabAt(tab.getPosition()).getText();
                    } else {
                        JSONArray tabposJsonArray = new JSONArray(AppControl.PREFERENCE_STORED_PRIORITY);
                        // Tab position p maps to priority p - 1, which becomes the shared
                        // PRIORITY_ITEM before the fetch reads it.
                        AppControl.PRIORITY_ITEM = tabposJsonArray.getInt(tab.getPosition() - 1);
                        tabName = (String) tabLayout.getTabAt(tab.getPosition()).getText();
                        fetchOfflineImages("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setBottomThumbnailFrameLayout(true);
                HorizontalViewVisibility(false);
            }
        });
    }

    /**
     * Rebuilds the thumbnail list from the keys in AppControl.DOWNLOAD_IMAGES. A frame is kept
     * only when its entry 0 "im" equals MASK_COUNT, so every listed frame has as many slots as
     * there are images; a non-"All" request also needs "c" to equal PRIORITY_ITEM.
     */
    void fetchOfflineImages(String requestType) throws JSONException {
        //clear frames name from previous tab
        offlineImages.clear();
        JSONObject jsonObject = new JSONObject(AppControl.PREFERENCE_STORED_LIST);
        ArrayList<String> phoneList = new ArrayList<>();
        ArrayList<String> stickerList = new ArrayList<>();
        ArrayList<String> bgList = new ArrayList<>();
        for (String key : AppControl.DOWNLOAD_IMAGES) {
            if (requestType.equals("All")) {
                if (jsonObject.getJSONArray(key).getJSONObject(0).getInt("im") == AppControl.MASK_COUNT) {
                    //checking masked images and add frames for selected tab
                    switch (key.substring(0, 1)) {
                        case "s":
                            stickerList.add(key);
                            break;
                        case "p":
                            phoneList.add(key);
                            break;
                        case "b":
                            bgList.add(key);
                            break;
                    }
                }
            } else {
                if ((AppControl.PRIORITY_ITEM == jsonObject.getJSONArray(key).getJSONObject(0).getInt("c"))) {
                    if (jsonObject.getJSONArray(key).getJSONObject(0).getInt("im") == AppControl.MASK_COUNT) {
                        switch (key.substring(0, 1)) {
                            case "s":
                                stickerList.add(key);
                                break;
                            case "p":
                                phoneList.add(key);
                                break;
                            case "b":
                                bgList.add(key);
                                break;
                        }
                    }
                }
            }
        }
        // Phones, then stickers, then banners, each in key order: keys s1, p2, b3, p4 give p2, p4,
        // s1, b3.
        offlineImages.addAll(phoneList);
        offlineImages.addAll(stickerList);
        offlineImages.addAll(bgList);
        recyclerViewThumbnailAdapter.notifyDataSetChanged();
    }

    /**
     * Swaps every slot's and overlay's top and bottom margins, mirroring the layout vertically
     * within the canvas; a second call restores it. Example: top 20 and bottom 300 become top 300
     * and bottom 20.
     */
    void moveUpDown() {

        ArrayList<View> v_list = new ArrayList<>();
        v_list.addAll(f_obj_list);
        v_list.addAll(b_obj_list);
        v_list.addAll(object_list);
        for (EditingMaskImageView view : maskList) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.bottomMargin,
                    layoutParams.rightMargin, layoutParams.topMargin);
            view.setLayoutParams(layoutParams);
        }
        for (View view : v_list) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.bottomMargin,
                    layoutParams.rightMargin, layoutParams.topMargin);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Same as moveUpDown with the left and right margins swapped, mirroring the layout
     * horizontally; a second call restores it.
     */
    void moveLeftRight() {
        ArrayList<View> v_list = new ArrayList<>();
        v_list.addAll(f_obj_list);
        v_list.addAll(b_obj_list);
        v_list.addAll(object_list);
        for (EditingMaskImageView view : maskList) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(layoutParams.rightMargin, layoutParams.topMargin,
                    layoutParams.leftMargin, layoutParams.bottomMargin);
            view.setLayoutParams(layoutParams);
        }
        for (View view : v_list) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(layoutParams.rightMargin, layoutParams.topMargin,
                    layoutParams.leftMargin, layoutParams.bottomMargin);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Opens the thumbnail strip, shows the down arrow and, if the move button is shown, re-anchors
     * it above the strip.
     */
    void flipBottomUp() {
        //flip up button for frames
        ((ImageView) findViewById(R.id.show_hide_img)).setImageResource(R.drawable.ic_down);
        bottomThumbnailFrameLayout.startAnimation(slid_up);
        bottomThumbnailFrameLayout.setVisibility(View.VISIBLE);
        if (randomMoveButton.getVisibility() == View.VISIBLE) {
            randomMoveButton.startAnimation(button_slid_up);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(80, 80);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_thumbnail_layout);
            randomMoveButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Closes the thumbnail strip, shows the up arrow and, if the move button is shown, re-anchors
     * it above last_tab_layout so it drops with the strip.
     */
    void flipButtonDown() {
        //flip down button for frames
        bottomThumbnailFrameLayout.startAnimation(slide_down);
        bottomThumbnailFrameLayout.setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.show_hide_img)).setImageResource(R.drawable.ic_up);
        if (randomMoveButton.getVisibility() == View.VISIBLE) {
            randomMoveButton.startAnimation(button_slid_down);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(80, 80);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.last_tab_layout);
            randomMoveButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Writes a full-quality JPEG to <external storage>/<app_name>/Img<current millis>.jpg and
     * returns its path, or null when writing failed.
     */
    public static String createDirectoryAndSaveFile(Context context, Bitmap imageToSave) {
        //saving edited image to storage
        File direct = new File(Environment.getExternalStorageDirectory() + "/"
                + context.getResources().getString(R.string.app_name));
        // The app-name folder is created on first save; later saves reuse it.
        if (!direct.exists())
            direct.mkdirs();
        File file = new File(direct, "Img" + System.currentTimeMillis() + ".jpg");
        // Names use the current milliseconds, so an existing file is only replaced when two saves
        // fall in the same millisecond.
        if (file.exists())
            file.delete();
        // try-with-resources closes the stream on both success and failure; any exception returns
        // null, which onClick turns into the failure toast.
        try (FileOutputStream out = new FileOutputStream(file)) {
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Handles touches on the PiP background and the canvas; any other view returns false and is
     * left to its own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()) {
            case R.id.pipbackground:
                // The PiP background becomes the selected slot and its long presses are ignored,
                // but taps still open the effect strip for it.
                selected_tag = AppControl.MASK_COUNT;
                noLongPress = true;
                return simpleGestureHandler.onTouchEvent(event);
            case R.id.main_images_layout:
            case R.id.mainbackgroundlayout:
                // Touching the bare canvas or background closes both strips and consumes the
                // touch.
                setBottomThumbnailFrameLayout(false);
                HorizontalViewVisibility(false);
                break;
            default:
                return false;
        }

        return true;
    }
    /**
     * Set on each mask slot; while the red-border shadow is dragged it highlights the slot under
     * it and, on drop, swaps that slot with the selected one.
     */
    class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Every drag event closes both strips, so they stay closed throughout the drag.
            HorizontalViewVisibility(false);
            setBottomThumbnailFrameLayout(false);
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:

                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // selectedBorder appears over a hovered slot only when it is not the slot
                    // being dragged.
                    if (selected_tag != (int) v.getTag()) {
                        selectedBorder.setLayoutParams(v.getLayoutParams());
                        selectedBorder.setVisibility(View.VISIBLE);
                    } else
                        selectedBorder.setVisibility(View.GONE);
                    break;
                case DragEvent.ACTION_DROP:
                    // Dropping on another slot swaps the two HORIZONTAL_LIST paths, the shown
                    // bitmaps and the effect indices, so each image keeps its effect and later
                    // reloads use the new positions. A drop on the dragged slot itself changes
                    // nothing.
                    if (selected_tag != (int) v.getTag()) {
                        selectedBorder.setVisibility(View.GONE);
                        String imgPath = AppControl.HORIZONTAL_LIST.get(selected_tag);
                        AppControl.HORIZONTAL_LIST.set(selected_tag, AppControl.HORIZONTAL_LIST.get((int) v.getTag()));
                        AppControl.HORIZONTAL_LIST.set((int) v.getTag(), imgPath);

                        // Both bitmaps are read before either slot is changed, so neither is lost
                        // in the swap.
                        Bitmap targetBitmap = ((BitmapDrawable) maskList.get((int) v.getTag()).getDrawable()).getBitmap();
                        Bitmap draggedBitmap = ((BitmapDrawable) maskList.get(selected_tag).getDrawable()).getBitmap();

                        maskList.get(selected_tag).setImageBitmap(nullBitmap);
                        maskList.get((int) v.getTag()).setImageBitmap(nullBitmap);

                        maskList.get(selected_tag).setImageBitmap(targetBitmap);
                        maskList.get((int) v.getTag()).setImageBitmap(draggedBitmap);

                        int temp_filter = selected_filter.get(selected_tag);
                        selected_filter.set(selected_tag, selected_filter.get((int) v.getTag()));
                        selected_filter.set((int) v.getTag(), temp_filter);
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    selectedBorder.setVisibility(View.GONE);
                    break;
            }

            return true;
        }
    }

    /**
     * Effect strip: one row per imageFilter icon, with the row for the selected slot's effect
     * bordered; tapping a row stores it for selected_tag and renders it in the background.
     */
    class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.MyViewHolder> {

        @Override
        public FilterAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.style_imges, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FilterAdapter.MyViewHolder holder, final int position) {

            holder.my_images.setImageResource(imageFilter[position]);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                holder.my_images.setCropToPadding(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                holder.my_images.setClipToOutline(true);
            holder.my_images.setBackgroundResource(0);
            // Only the row equal to the selected slot's stored index gets the border; every other
            // row's background was cleared first because holders are reused.
            if (position == selected_filter.get(selected_tag)) {
                holder.my_images.setBackgroundResource(R.drawable.images_border);
            }

            holder.my_images.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (recyclerLayoutManager != null) {
                        int firstItemVisible = recyclerLayoutManager.findFirstVisibleItemPosition();
                        int lastItemVisible = recyclerLayoutManager.findLastVisibleItemPosition();
                        // Nudges the strip so a tapped item near an edge is not stuck there: with
                        // rows 4 to 9 visible, tapping 4 scrolls to 3 and tapping 9 scrolls to 10.
                        // Row 0 has nothing before it.
                        if (position == firstItemVisible || position == firstItemVisible + 1) {
                            if (position != 0)
                                recyclerViewEffect.smoothScrollToPosition(position - 1);
                        } else if ((position == lastItemVisible || position == lastItemVisible - 1))
                            recyclerViewEffect.smoothScrollToPosition(position + 1);
                    }
                    selected_filter.set(selected_tag, position);
                    // Rebinds all rows so the border moves to the tapped effect.
                    notifyDataSetChanged();
                    new ImageFilteringThread().execute(position);
                }

            });
        }

        @Override
        public int getItemCount() {
            return imageFilter.length;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public ImageView my_images;

            public MyViewHolder(View view) {
                super(view);

                my_images = view.findViewById(R.id.my_images);
                // Every new holder replaces mGPUImage with a fresh GPUImage. The filter set by
                // applyEffect lives on whichever instance is current.
                mGPUImage = new GPUImage(getApplicationContext());
            }
        }
    }

    /**
     * Renders the selected slot's image with an effect index off the main thread and puts it on
     * the slot, or on the PiP background after a radius-30 blur.
     */
    class ImageFilteringThread extends AsyncTask<Integer, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Integer... params) {

            //apply effect to selected frame image
            applyEffect(params[0]);
            // The source image is reloaded from HORIZONTAL_LIST every time, so effects never
            // stack: choosing SEPIA after HUE gives plain sepia, and index 0 gives back the
            // unfiltered original.
            Bitmap bmap = imageLoader.loadImageSync(AppControl.HORIZONTAL_LIST.get(selected_tag), AppControl.ALBUM_OPTIONS);
            if (params[0] != 0) {
                bmap = mGPUImage.getBitmapWithFilterApplied(bmap);
            }
            return bmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (selected_tag != AppControl.MASK_COUNT) {
                maskList.get(selected_tag).setImageBitmap(nullBitmap);
                maskList.get(selected_tag).setImageBitmap(bitmap);
            } else {
                StackBlurManager blurManager = new StackBlurManager(bitmap);
                blurManager.process(30);
                ((EditingMaskImageView) findViewById(R.id.pipbackground)).setImageBitmap(nullBitmap);
                ((EditingMaskImageView) findViewById(R.id.pipbackground)).setImageBitmap(blurManager.returnBlurredImage());
            }

        }
    }

    /**
     * Shared by the slot and PiP touch listeners: taps toggle the effect strip, scrolls close it
     * and long presses start a slot drag.
     */
    class MySimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (horizontalLayout.getVisibility() == View.VISIBLE)
                HorizontalViewVisibility(false);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // No drag with a single slot, since there is nothing to swap with, nor after a PiP
            // touch; the red border, primed at touch-down, is both shadow and local state.
            if (AppControl.MASK_COUNT != 1 && !noLongPress) {
                HorizontalViewVisibility(false);
                View.DragShadowBuilder myDragShadowBuilder
                        = new View.DragShadowBuilder(findViewById(R.id.red_border));
                findViewById(R.id.red_border).startDrag(null, myDragShadowBuilder,
                        findViewById(R.id.red_border), 0);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap closes an open effect strip; otherwise it rebinds and scrolls the strip to the
            // slot's current effect and places it near the slot before showing it.
            if (horizontalLayout.getVisibility() == View.VISIBLE)
                HorizontalViewVisibility(false);
            else {
                filterAdapter.notifyDataSetChanged();
                recyclerViewEffect.scrollToPosition(selected_filter.get(selected_tag));
                RelativeLayout.LayoutParams layoutParams
                        = (RelativeLayout.LayoutParams) horizontalLayout.getLayoutParams();
                // Default placement is 50 pixels above the bottom; passing 0 to addRule removes a
                // rule, so only one vertical anchor is active at a time.
                layoutParams.bottomMargin = 50;
                layoutParams.topMargin = 0;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                if (selected_tag != AppControl.MASK_COUNT) {
                    RelativeLayout.LayoutParams tempView = (RelativeLayout.LayoutParams)
                            maskList.get(selected_tag).getLayoutParams();
                    // Example: a slot with bottom margin 400 puts the strip 300 above the bottom.
                    // With both margins at 100 or less the default stays; the PiP background
                    // always gets the default.
                    if (tempView.bottomMargin > 100) {
                        layoutParams.bottomMargin = tempView.bottomMargin - 100;
                        layoutParams.topMargin = 0;
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    } else if (tempView.topMargin > 100) {
                        layoutParams.topMargin = tempView.topMargin - 100;
                        layoutParams.bottomMargin = 0;
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    }
                }
                horizontalLayout.setLayoutParams(layoutParams);
                HorizontalViewVisibility(true);
            }
            // Any tap also closes the thumbnail strip.
            if (isVisibleBottomThumbnailFrameLayout())
                flipButtonDown();
            return true;
        }
    }

    /**
     * Frame-thumbnail strip over offlineImages: each thumbnail is sized from its frame's key
     * prefix, the current frame is bordered, and tapping another frame makes it current and
     * rebuilds the canvas.
     */
    class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.horizontal_frame_recycler_view_adapter, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            int width = 0, height = recyclerViewHeight;

            //calculate width as per aspect ratio
            if (offlineImages.get(position).substring(0, 1).compareToIgnoreCase("s") == 0) {
                height = recyclerViewHeight * 85 / 100;
                width = height;
            } else if (offlineImages.get(position).substring(0, 1).compareToIgnoreCase("p") == 0) {
                width = recyclerViewHeight * AppControl.PORTRAIT_WIDTH / AppControl.PORTRAIT_HEIGHT;
            } else if (offlineImages.get(position).substring(0, 1).compareToIgnoreCase("b") == 0) {
                height = recyclerViewHeight * 70 / 100;
                width = height * AppControl.BANNER_WIDTH / AppControl.BANNER_HEIGHT;
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            holder.horizontal_img.setLayoutParams(layoutParams);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                holder.horizontal_img.setCropToPadding(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                holder.horizontal_img.setClipToOutline(true);
            holder.horizontal_img.setId(position);
            holder.horizontal_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.horizontal_img.setBackgroundResource(0);
            if (AppControl.FRAME_NAME.equals(offlineImages.get(position))) {
                holder.horizontal_img.setBackgroundResource(R.drawable.images_border);
            }
            // Each frame's thumbnail is thum.png inside its folder under PREFERENCE_STORED_URL,
            // loaded synchronously as the row binds.
            Bitmap bitmap = imageLoader.loadImageSync(AppControl.PREFERENCE_STORED_URL
                    + offlineImages.get(position) + "/thum.png", AppControl.OPTIONS);
            holder.horizontal_img.setImageBitmap(bitmap);

            holder.horizontal_img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the current frame does nothing; otherwise FRAME_NAME changes first,
                    // because the rebind and setFrameLayout both read it.
                    if (!AppControl.FRAME_NAME.equals(offlineImages.get(position))) {
                        HorizontalViewVisibility(false);
                        AppControl.FRAME_NAME = offlineImages.get(position);
                        notifyDataSetChanged();
                        setFrameLayout();
                        if (horizontalLayoutManager != null) {
                            int firstItemVisible = horizontalLayoutManager.findFirstVisibleItemPosition();
                            int lastItemVisible = horizontalLayoutManager.findLastVisibleItemPosition();
                            if (position == firstItemVisible || position == firstItemVisible + 1) {
                                if (position != 0)
                                    recyclerViewFrame.smoothScrollToPosition(position - 1);
                            } else if ((position == lastItemVisible || position == lastItemVisible - 1))
                                recyclerViewFrame.smoothScrollToPosition(position + 1);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return offlineImages.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public ImageView horizontal_img;

            public MyViewHolder(View view) {
                super(view);
                horizontal_img = view.findViewById(R.id.horizontal_img);
            }
        }
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap; only its OK button closes it.
     */
    public void firstTimeHelp(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.notificationDialog);
        alertDialogBuilder.setMessage(context.getResources().getString(R.string.help_msg))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
