// Stand-in for OpenCV's Android SDK class org.opencv.android.OpenCVLoader: the Android SDK build of
// OpenCV is not served by any registry reachable here. The OpenCV Java API comes from
// org.openpnp:opencv, whose jar bundles the native library that nu.pattern.OpenCV.loadLocally() loads.
package org.opencv.android;

public class OpenCVLoader {
    /** Loads OpenCV's native library; false when it can't be loaded. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
