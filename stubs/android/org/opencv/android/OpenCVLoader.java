/*
 * Stand-in for OpenCV's Android loader (org.opencv.android), which the openpnp OpenCV jar lacks:
 * initDebug loads the native library under the name the app asks for.
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
