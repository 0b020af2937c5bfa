/*
 * Displays a drawable through a single Matrix that every gesture edits in place. fitImage resets
 * the matrix to a centred fit whenever the drawable or the view size changes, and records that
 * scale as fitScale. Pinch and double tap go through zoomBy, which clamps the zoom to between 1
 * and MAX_ZOOM times fitScale. Drags post a translation directly. Both paths then call keepInView,
 * which corrects the translation and pushes the matrix to the view with setImageMatrix.
 */
package classes;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView for FullScreenImageActivity: the image fits the view; pinch zooms (up to 5x), a drag
 * pans the zoomed image, a double tap zooms in at the tap or back to fit.
 */
public class ZoomableImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 5f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array filled by matrix.getValues in getZoom and keepInView. Reusing it avoids an
     * allocation on every touch event.
     */
    private final float[] values = new float[9];
    // Scale at which the whole image fits the view (zoom 1).
    private float fitScale = 1f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without MATRIX scale type, the view ignores the matrix passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report scrolls and
                // double taps for this touch sequence.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector gives distance as the previous position minus the current one.
                // Negating it moves the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                keepInView();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 margin absorbs float drift in the fitted state. At zoom 2.5 a double
                // tap returns to fit; at zoom 1 it asks zoomBy for 1 × 2.5 = 2.5, centred on the
                // tap.
                if (getZoom() > 1.01f) fitImage();
                else zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and a drag can occur in the same gesture.
        // Returning true keeps the rest of the sequence coming to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Zoom relative to the fitted image (1 = fitted).
     */
    private float getZoom() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X] / fitScale;
    }

    private void fitImage() {
        // setImageDrawable is also called from the super constructor, before the fields exist.
        Drawable d = getDrawable();
        // A zero width or height means the view has not been laid out yet. onSizeChanged calls
        // fitImage again once a size is known.
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0) return;
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;
        // Take a 1080×1920 view and a 2000×1000 image: min(0.54, 1.92) = 0.54, so the scaled image
        // is 1080×540. The translate below then moves it down by (1920 − 540) / 2 = 690.
        fitScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - dw * fitScale) / 2f, (getHeight() - dh * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) return;
        float zoom = getZoom();
        // The zoom is clamped to between 1 and 5. At zoom 4, a pinch factor of 1.5 gives 6,
        // clamped to 5, so postScale applies 5 / 4 = 1.25 about the focus point.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        matrix.postScale(target / zoom, target / zoom, focusX, focusY);
        keepInView();
    }

    /**
     * Centres the image while it is smaller than the view, else keeps its edges at the borders.
     */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null) return;
        matrix.getValues(values);
        // Only the X scale is read. Every scale applied in this class (setScale and postScale)
        // uses the same factor on both axes.
        float scale = values[Matrix.MSCALE_X];
        matrix.postTranslate(
                offset(values[Matrix.MTRANS_X], d.getIntrinsicWidth() * scale, getWidth()),
                offset(values[Matrix.MTRANS_Y], d.getIntrinsicHeight() * scale, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float trans, float content, float view) {
        // Returns the shift to add to the current translation. For a 1080 view: 540 of content at
        // trans 0 gets +270, which centres it. 2700 of content at trans 100 gets −100, putting its
        // left edge at 0. 2700 at trans −2000 gets +380, bringing the right edge back to the
        // view's edge, since 1080 − 2700 = −1620.
        if (content <= view) return (view - content) / 2f - trans;
        if (trans > 0) return -trans;
        if (trans < view - content) return view - content - trans;
        return 0;
    }
}
