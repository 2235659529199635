/*
 * Stand-in for the support library's GestureDetectorCompat, which the r7 jar lacks: it hands every
 * touch event on to the platform's android.view.GestureDetector.
 */
package android.support.v4.view;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureDetectorCompat {
    private final GestureDetector detector;

    public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener,
            Handler handler) {
        detector = new GestureDetector(context, listener, handler);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
