/*
 * Shows one bitmap through an image matrix. fit resets the matrix to a centred fit at zoom 1, the
 * pinch listener scales it about the fingers within 1 to 5, and onTouchEvent pans it while zoomed.
 * setPhoto and release recycle the bitmap they drop, so a bitmap handed to this view must not be
 * used elsewhere afterwards.
 */
package com.rennevel.canvassinggo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The gallery's photo view: the photo is fitted to the view, a pinch zooms it between 1× and 5×,
 * and a one-finger drag pans it while zoomed.
 */
final class ZoomPhoto extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector pinch;
    private Bitmap bitmap;
    /**
     * zoom is the scale relative to the fitted photo. lastX and lastY are the previous touch point
     * that a pan step measures from.
     */
    private float zoom = 1, lastX, lastY;

    ZoomPhoto(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        setContentDescription("Foto properti");
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The new zoom is clamped and the matrix is scaled by next / zoom, so the steps
                // multiply to the clamped total. For example, at 4× a factor of 1.5 gives next 5
                // and a step of 1.25.
                float next = Math.max(1, Math.min(5, zoom * detector.getScaleFactor()));
                matrix.postScale(next / zoom, next / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = next;
                // Back at 1× the photo is centred again.
                if (zoom == 1) fit(); else setImageMatrix(matrix);
                return true;
            }
        });
    }

    /** Shows the photo fitted to the view at 1× and frees the one shown before. */
    void setPhoto(Bitmap photo) {
        Bitmap previous = bitmap;
        bitmap = photo;
        setImageBitmap(photo);
        fit();
        // The old bitmap is recycled only after the view shows the new one, and never when the
        // same bitmap is set again.
        if (previous != null && previous != photo) previous.recycle();
    }

    /** Frees the photo when the gallery closes. */
    void release() {
        setImageDrawable(null);
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
    }

    private void fit() {
        zoom = 1;
        matrix.reset();
        // Skipped until the view has a size; onSizeChanged calls fit again once layout gives it
        // one.
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fit();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        // Pans only for a single pointer, while zoomed and while no pinch is in progress, by the
        // distance since the last event.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && zoom > 1 && !pinch.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        // When the first finger lifts, the one that stays is index 0 of the next move.
        int kept = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // Updated on every event, including DOWN, so the first move of a drag pans from where the
        // finger touched down.
        lastX = event.getX(kept);
        lastY = event.getY(kept);
        return true;
    }
}
