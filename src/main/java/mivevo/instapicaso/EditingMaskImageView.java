/*
 * Shows a bitmap in an ImageView driven by its own Matrix, lets the user pan with one finger and
 * pinch-zoom with two, and can cut the image to the shape of a mask bitmap. setFrame fits the
 * image to cover the view whenever a fresh bitmap needs it. handleTouch turns gestures into
 * postTranslate and zoomAt calls on the shared matrix, and clampTranslation runs after each change
 * to keep the image edges pinned to the view. onDraw draws the mask into an offscreen layer and
 * composites the image onto it with SRC_IN. The matrix only ever gets uniform scales and
 * translations, so its X scale stands for the whole scale.
 */
package mivevo.instapicaso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class EditingMaskImageView extends ImageView implements View.OnTouchListener {

    public EditingMaskImageView(Context context) {
        super(context);
        init();
    }

    public EditingMaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditingMaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Euclidean distance between (x0, y0) and (x1, y1); the argument order takes both x values
     * first.
     */
    private float distance(float x0, float x1, float y0, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Replaces the matrix with identity and records the drawable's intrinsic size; with no
     * drawable yet, as during construction, imageWidth and imageHeight keep their old values (zero
     * at first).
     */
    private void initMatrix() {
        setScaleType(ScaleType.MATRIX);
        matrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
    }

    /**
     * Every constructor runs this; matrixValues must exist before any scale or translation read,
     * and hasImage false makes the first setFrame fit the image.
     */
    public void init() {
        maxScale = 100;
        matrixValues = new float[9];
        isScaled = false;
        isTouching = true;
        hasImage = false;
        initMatrix();
    }

    /**
     * Normalizes pinch distance changes, so the same finger movement gives the same zoom step on
     * any view size.
     */
    private float getViewDiagonal() {
        return (float) Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight);
    }

    /**
     * Copies all nine values into the shared matrixValues buffer and returns one, so the buffer is
     * reused by every read.
     */
    protected float getMatrixValue(Matrix matrix, int valueIndex) {
        matrix.getValues(matrixValues);
        return matrixValues[valueIndex];
    }

    /**
     * Keeps the scaled image covering the view: X translation is held between offsetX minus the
     * overflow (newImageWidth - viewWidth) and offsetX, and likewise for Y. When the image is
     * narrower than the view the two clamps settle at offsetX and the later step adds half the
     * gap; e.g. viewWidth 1000, newImageWidth 600, tx 0 moves to 400, back to 0, then to 200.
     */
    public void clampTranslation() {
        int newImageWidth = (int) (imageWidth * getScale());
        int newImageHeight = (int) (imageHeight * getScale());
        if (getTranslateX() < (offsetX - (newImageWidth - viewWidth))) {
            matrix.postTranslate(offsetX - (getTranslateX() + newImageWidth - viewWidth), 0);
        }
        if (getTranslateX() > offsetX) {
            matrix.postTranslate(offsetX - getTranslateX(), 0);
        }
        if (getTranslateY() < offsetY - (newImageHeight - viewHeight)) {
            matrix.postTranslate(0, offsetY - (getTranslateY() + newImageHeight - viewHeight));
        }
        if (getTranslateY() > offsetY) {
            matrix.postTranslate(0, offsetY - getTranslateY());
        }
        if (newImageWidth < viewWidth) {
            matrix.postTranslate((viewWidth - newImageWidth) / 2, 0);
        }
        if (newImageHeight < viewHeight) {
            matrix.postTranslate(0, (viewHeight - newImageHeight) / 2);
        }
        setImageMatrix(matrix);
    }

    /**
     * postScale scales about the view origin, and the follow-up translation is zero when (x, y) is
     * the view center, as every call here passes. The factor is limited so the new scale stays at
     * or above minScale and, when zooming in, at or below maxScale; e.g. scale 2 with minScale 1.5
     * turns s 0.5 into 0.75.
     */
    public void zoomAt(float s, int x, int y) {
        float curScale = getScale();
        if (curScale * s < minScale) {
            s = minScale / curScale;
        }
        if (s >= 1 && curScale * s > maxScale) {
            s = maxScale / curScale;
        }
        matrix.postScale(s, s);
        matrix.postTranslate((-(x - viewWidth / 2)) * s, 0);
        matrix.postTranslate(0, (-(y - viewHeight / 2)) * s);
        setImageMatrix(matrix);
    }

    /**
     * The first switch records gesture state on down and up; the second also handles down like a
     * move, which shifts by zero or zooms by 1 because the stored point or distance was just taken
     * from the same event. The cases compare the whole getAction value, so they match only the
     * first two pointer indices.
     */
    public void handleTouch(MotionEvent event) {
        if (hasImage) {
            int pointerCount = event.getPointerCount();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_1_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    if (pointerCount < 2) {
                        lastX = (int) event.getX();
                        lastY = (int) event.getY();
                    } else {
                        lastDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
                        isZooming = true;
                        isScaled = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_1_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                    // On a pointer-up the lifting pointer is still counted, so lifting one of two
                    // fingers leaves isZooming true and the remaining finger neither pans nor
                    // zooms until the last one lifts.
                    if (event.getPointerCount() <= 1) {
                        isZooming = false;
                    }
                    break;

            }
            switch (event.getAction()) {
                // a pointer going down also runs the move step
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_1_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (pointerCount >= 2 && isZooming) {
                        float newDistance = distance(event.getX(0), event.getX(1),
                                event.getY(0), event.getY(1));
                        // Change in finger spread as a fraction of the view diagonal, plus one,
                        // squared: with a 1000 px diagonal, spreading by 100 px gives 1.1² = 1.21
                        // and pinching by 100 px gives 0.9² = 0.81.
                        float scale = (newDistance - lastDistance) / getViewDiagonal();
                        lastDistance = newDistance;
                        scale += 1;
                        scale *= scale;
                        zoomAt(scale, viewWidth / 2, viewHeight / 2);
                        isScaled = true;
                        clampTranslation();
                    } else if (!isZooming) {
                        int e_x = (int) event.getX();
                        int e_y = (int) event.getY();
                        // dx and dy are previous minus current, so translating by their negation
                        // makes the image follow the finger.
                        int dx = lastX - e_x;
                        int dy = lastY - e_y;
                        lastX = e_x;
                        lastY = e_y;
                        matrix.postTranslate(-dx, -dy);
                        clampTranslation();
                    }
                    break;
            }
        }
    }

    /**
     * Reading MSCALE_X alone is enough because only equal X and Y scales are ever posted.
     */
    protected float getScale() {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

    public float getTranslateX() {
        return getMatrixValue(matrix, Matrix.MTRANS_X);
    }

    protected float getTranslateY() {
        return getMatrixValue(matrix, Matrix.MTRANS_Y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF layer = new RectF(0, 0, getWidth(), getHeight());
        Drawable drawable = getDrawable();
        // With a mask the mask is stretched over the whole view and the image is then drawn with
        // SRC_IN, so it survives only where the mask has alpha. The mask uses view coordinates
        // while super.onDraw applies the image matrix, so the image pans and zooms beneath a fixed
        // mask.
        if (maskBitmap != null) {
            // The cast requires the drawable to be a BitmapDrawable, as setImageBitmap gives; the
            // xfermode set on this paint is put back after drawing so later plain draws are
            // unaffected.
            Paint p = ((BitmapDrawable) drawable).getPaint();

            // The flagless saveLayer overload exists from Lollipop on; older versions use the
            // ALL_SAVE_FLAG overload.
            int sc = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    canvas.saveLayer(layer, null) : canvas.saveLayer(layer, null, Canvas.ALL_SAVE_FLAG));

            p.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            p.setColor(Color.WHITE);

            RectF destRectF = new RectF();
            destRectF.left = 0;
            destRectF.top = 0;
            destRectF.right = this.getWidth();
            destRectF.bottom = this.getHeight();
            canvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()), destRectF, p);

            Xfermode mode = p.getXfermode();

            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            super.onDraw(canvas);
            p.setXfermode(mode);

            // Restoring to sc composites the masked layer onto the view's canvas.
            canvas.restoreToCount(sc);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hands the event to the base ImageView handling, so handleTouch does not run on this
        // listener path.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while touching is off leaves the event unconsumed; returning true
        // otherwise keeps the rest of the gesture coming to this view.
        if (!isTouching)
            return false;
        handleTouch(event);
        return true;
    }

    /**
     * Runs at layout with the new bounds and takes one of three paths: with no bitmap from
     * setImageBitmap it refits on every call; after a new bitmap (baseScale -1) it refits once,
     * and the now positive baseScale sends later calls to the last path, which keeps the user's
     * matrix and only recomputes minScale.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        offsetX = 0;
        offsetY = 0;
        viewWidth = r - l;
        viewHeight = b - t;

        if (!hasImage) {
            // Reset and fit to screen
            matrix.reset();

            // Fit bounds, width
            baseScale = (float) viewWidth / imageWidth;
            // Cover fit: scale to the view width, and if that leaves the image too short, scale to
            // the height instead and center the overflow. E.g. view 500x1000, image 500x500: width
            // scale 1 gives height 500 < 1000, so scale 2 and shift X by -(1000-500)/2 = -250.
            float fitVertical = baseScale * imageHeight;
            if (fitVertical < viewHeight) {
                baseScale = (float) viewHeight / imageHeight;
                matrix.postScale(baseScale, baseScale);
                matrix.postTranslate(-(baseScale * imageWidth - viewWidth) * 0.5f, 0);
            } else {
                matrix.postScale(baseScale, baseScale);
                matrix.postTranslate(0, -(baseScale * imageHeight - viewHeight) * 0.5f);
            }
            setImageMatrix(matrix);
            minScale = baseScale;
            // A factor of 1 at the center leaves the fitted matrix as is unless the fit exceeds
            // maxScale; clampTranslation then settles it.
            zoomAt(1, viewWidth / 2, viewHeight / 2);
            clampTranslation();

        } else if (baseScale < 0) {
            matrix.reset();

            baseScale = (float) viewWidth / imageWidth;
            float fitVertical = baseScale * imageHeight;
            if (fitVertical < viewHeight) {
                // center horizontal
                baseScale = (float) viewHeight / imageHeight;
                matrix.postScale(baseScale, baseScale);
                matrix.postTranslate(-(baseScale * imageWidth - viewWidth) * 0.5f, 0);
            } else {
                matrix.postScale(baseScale, baseScale);
                matrix.postTranslate(0, -(baseScale * imageHeight - viewHeight) * 0.5f);
            }
            setImageMatrix(matrix);
            minScale = baseScale;
            zoomAt(1, viewWidth / 2, viewHeight / 2);
            clampTranslation();

        } else {
            // Same cover-fit rule, used only to keep minScale current for the new size; the matrix
            // is left untouched.
            minScale = (float) viewWidth / imageWidth;
            float fitVertical = minScale * imageHeight;
            if (fitVertical < viewHeight) {
                minScale = (float) viewHeight / imageHeight;
            }
        }

        return super.setFrame(l, t, r, b);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A transparent background lets areas cut away by the mask show what lies behind the view.
        setBackgroundColor(Color.TRANSPARENT);
        // hasImage and baseScale = -1 make the next setFrame refit this bitmap, and requestLayout
        // brings that setFrame even when the size is unchanged. initMatrix runs after super so it
        // reads the new bitmap's size.
        hasImage = true;
        super.setImageBitmap(bitmap);
        baseScale = -1.0f;
        initMatrix();
        requestLayout();
    }

    public void setIsTouching(Boolean touching) {
        isTouching = touching;
    }

    /**
     * Redraws so onDraw applies the new mask; null returns to plain drawing.
     */
    public void setMaskBitmap(Bitmap bitmap) {
        this.maskBitmap = bitmap;
        this.invalidate();
    }

    public void setScaled(boolean scaled) {
        isScaled = scaled;
    }

    // Scaling parameters
    private float minScale;
    /**
     * Upper zoom bound, 100 from init; minScale, its lower partner, is the cover-fit scale from
     * setFrame.
     */
    private float maxScale;
    /**
     * Scale of the last fit; -1 marks a new bitmap that still needs fitting.
     */
    private float baseScale;
    private Matrix matrix;
    private float[] matrixValues;
    private Boolean isTouching;
    private boolean isZooming;
    private int lastX;
    private int lastY;
    /**
     * Offsets of the allowed translation range in clampTranslation; setFrame sets both to 0.
     */
    private int offsetX;
    private int viewWidth;
    private int imageWidth;
    private int offsetY;
    private int viewHeight;
    private int imageHeight;
    /**
     * Finger spread at the previous pinch step, in pixels.
     */
    private float lastDistance;
    private Bitmap maskBitmap;
    private Boolean isScaled;
    private Boolean hasImage;

}
