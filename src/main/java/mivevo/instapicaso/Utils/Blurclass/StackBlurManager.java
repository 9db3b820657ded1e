package mivevo.instapicaso.Utils.Blurclass;

import android.graphics.Bitmap;

/**
 * Blurs a copy of a bitmap with a box blur: a horizontal and a vertical pass of running sums over
 * its pixels, each averaging the 2 * radius + 1 pixels around (edges repeat). The source bitmap
 * is left as it was.
 */
public class StackBlurManager {

    private final Bitmap image;
    private Bitmap result;

    public StackBlurManager(Bitmap image) {
        this.image = image;
    }

    public Bitmap process(int radius) {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h], turned = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs the rows and writes them as columns, so the second pass blurs the
        // original columns and turns the image back.
        blurRows(pixels, turned, w, h, radius);
        blurRows(turned, pixels, h, w, radius);
        result = image.copy(Bitmap.Config.ARGB_8888, true);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    public Bitmap returnBlurredImage() {
        return result;
    }

    private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
        int n = 2 * radius + 1;
        int[] sum = new int[4];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            sum[0] = sum[1] = sum[2] = sum[3] = 0;
            for (int i = -radius; i <= radius; i++)
                add(sum, in[row + Math.min(Math.max(i, 0), w - 1)], 1);
            for (int x = 0; x < w; x++) {
                out[x * h + y] = (sum[0] / n) << 24 | (sum[1] / n) << 16 | (sum[2] / n) << 8 | sum[3] / n;
                add(sum, in[row + Math.min(x + radius + 1, w - 1)], 1);
                add(sum, in[row + Math.max(x - radius, 0)], -1);
            }
        }
    }

    private static void add(int[] sum, int pixel, int sign) {
        for (int c = 0; c < 4; c++)
            sum[c] += sign * ((pixel >>> (24 - 8 * c)) & 0xff);
    }
}
