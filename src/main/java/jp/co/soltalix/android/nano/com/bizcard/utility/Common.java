/*
 * Static helpers that log on demand, scale a size against a 320-unit baseline taken from the
 * shorter display side, read a display's pixel size, and test the platform level and screen-size
 * class. fitDisplay depends on getMin, and isHoneycombTablet depends on isHoneycomb, so the xlarge
 * test only passes on API 11 or later.
 */
package jp.co.soltalix.android.nano.com.bizcard.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Method;

public class Common {
    
    private static final boolean flgDebug = true;

    /**
     * Logs at info level only when flgOn is true, so each caller decides per call whether its
     * message appears.
     */
    public static void debugLog(String TAG, String msg, boolean flgOn) {
        if(flgOn) {
            Log.i(TAG, msg);
        }
    }
    
    @SuppressWarnings("deprecation")
    public static int fitDisplay(float value, float display_width, float display_height) {
        // Scales value by the shorter side over 320 and truncates toward zero; for example, value
        // 48 on a 720x1280 display gives 720 * 48 / 320 = 108. The float arguments are boxed to
        // use the Float overload of getMin.
        return (int)(Common.getMin(display_width, display_height) * value / 320);
    }

    @SuppressWarnings("deprecation")
    public static Point overrideGetSize(Display display) {
        Point ret = new Point();
        try {
            // getSize(Point) is looked up by reflection; if the lookup or the call throws, the
            // catch falls back to getWidth and getHeight.
            Method newGetSize = Display.class.getMethod("getSize", Class.forName("android.graphics.Point"));
            newGetSize.invoke(display, ret);
        } catch (Exception ex) {
            ret.x = display.getWidth();
            ret.y = display.getHeight();
        }
        return ret;
    }
    
    public static Double getMin(Double val1, Double val2) {
        // On equal values val2 is returned; both arguments are unboxed for the comparison.
        return (val1 < val2) ? val1 : val2;
    }
    
    public static Float getMin(Float val1, Float val2) {
        return (val1 < val2) ? val1 : val2;
    }
    
    public static boolean isHoneycombTablet(Context mContext) {
        // Masks the size bits out of screenLayout and compares them with the xlarge class; the &&
        // skips the configuration lookup below Honeycomb.
        return Common.isHoneycomb() && ((mContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
