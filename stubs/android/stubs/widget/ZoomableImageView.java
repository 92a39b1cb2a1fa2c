// Small replacement for a zoomable image view with setZoom(float) (none is served): an AppCompatImageView
// that fits its image in the middle, zooms it with setZoom and with a pinch (1x to 5x), and moves it with
// a drag.
package stubs.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomableImageView extends AppCompatImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 5f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector dragDetector;
    private float zoom = 1f;
    private float panX;
    private float panY;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                // Zooming about the fingers' focus: the point under them stays put.
                panX = factor * (getWidth() / 2f + panX - detector.getFocusX()) + detector.getFocusX() - getWidth() / 2f;
                panY = factor * (getHeight() / 2f + panY - detector.getFocusY()) + detector.getFocusY() - getHeight() / 2f;
                zoom *= factor;
                updateMatrix();
                return true;
            }
        });
        dragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panX -= distanceX;
                panY -= distanceY;
                updateMatrix();
                return true;
            }
        });
    }

    /**
     * Shows the image at zoom times its fitted size, centred.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
        panX = 0f;
        panY = 0f;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            dragDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * The image fitted in the middle of the view, then zoomed about the view's centre and moved by the
     * pan. Nothing to place before there is an image and a size.
     */
    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(fit, fit);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2f,
                (getHeight() - drawable.getIntrinsicHeight() * fit) / 2f);
        matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        matrix.postTranslate(panX, panY);
        setImageMatrix(matrix);
    }
}
