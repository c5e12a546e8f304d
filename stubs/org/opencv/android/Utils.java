// Stand-in for OpenCV's Android SDK class org.opencv.android.Utils: the OpenCV Java API used here
// (org.openpnp:opencv) has no org.opencv.android package, and the Android SDK build of OpenCV is not
// served by any registry reachable here. Converts with Bitmap.getPixels/setPixels and bulk Mat.get/put.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /** Fills mat with the bitmap as an RGBA CV_8UC4 Mat. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] data = new byte[px.length * 4];
        for (int i = 0, j = 0; i < px.length; i++) {
            int c = px[i];
            data[j++] = (byte) (c >> 16);
            data[j++] = (byte) (c >> 8);
            data[j++] = (byte) c;
            data[j++] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /** Writes an RGBA (CV_8UC4), RGB (CV_8UC3) or gray (CV_8UC1) Mat of the bitmap's size into it. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols(), h = mat.rows(), n = mat.channels();
        if (mat.depth() != CvType.CV_8U || (n != 1 && n != 3 && n != 4)
                || bmp.getWidth() != w || bmp.getHeight() != h) {
            throw new IllegalArgumentException("matToBitmap: unsupported " + mat + " for bitmap "
                    + bmp.getWidth() + "x" + bmp.getHeight());
        }
        byte[] data = new byte[w * h * n];
        mat.get(0, 0, data);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int k = i * n;
            int r = data[k] & 0xff;
            int g = n == 1 ? r : data[k + 1] & 0xff;
            int b = n == 1 ? r : data[k + 2] & 0xff;
            int a = n == 4 ? data[k + 3] & 0xff : 0xff;
            px[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
