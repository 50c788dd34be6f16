/*
 * Handles a stroke in three stages: prepareStroke stores the shape options, ACTION_DOWN builds the
 * Paint from the brush settings and starts the path, and each move or the lift extends it.
 * Freehand adds a segment for every event, while line, rectangle and oval rebuild the whole path
 * from the press point each time. setCanvasSize must have run before a stroke ends, because the
 * canvas bounds clip the reported rect, and without a Callback a finished stroke is lost. Paint
 * and path are replaced for each stroke, so a path handed to the callback is not touched again by
 * this class.
 */
package com.dalnono.drawingview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import brushes.BrushManager;
import brushes.BrushSettings;

/**
 * Turns single-finger touches, already in canvas pixels, into strokes. While a stroke is drawn,
 * drawPreview shows it over the layer; on lift the finished path goes to the Callback.
 */
public class ToolManager {

    /**
     * Receives the finished output, with a rect inside the canvas that covers every pixel it
     * touches.
     */
    public interface Callback {
        void onPathDrawn(Path p, Paint brushPaint, Rect limitRect);

        void onBitmapDrawn(Bitmap bitmap, Rect limitRect);
    }

    static final int MODE_FREEHAND = 0;
    static final int MODE_RECT = 2;
    static final int MODE_OVAL = 3;

    private final BrushManager brushes;
    private Callback callback;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * True from ACTION_DOWN until the lift, a cancel or setDrawing(false).
     */
    private boolean drawing;

    private boolean shapeFill;
    private boolean shapeDashed;
    /**
     * 0 or less means the selected brush size is used.
     */
    private float brushSize;
    private int mode;

    private Path path = new Path();
    /**
     * Made at each press, so a brush change in the middle of a stroke does not affect that stroke.
     */
    private Paint paint;
    /**
     * The press point, which is the fixed corner of a shape.
     */
    private float pressX;
    private float pressY;
    /**
     * Layer copy with the stroke drawn over it, so an eraser preview clears only the layer.
     */
    private Bitmap previewBitmap;

    public ToolManager(BrushManager brushes) {
        this.brushes = brushes;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setCanvasSize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    public boolean isDrawing() {
        return drawing;
    }

    /**
     * Setting false drops the stroke in progress.
     */
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
        if (!drawing) path = new Path();
    }

    /**
     * Takes the brush state for the next stroke. Only shapeFill, brushSize (used instead of the
     * selected size when above 0), shapeDashed and anchorMode (0 freehand, 1 line, 2 rectangle,
     * 3 oval) shape it; a shape runs from the press point to the lift point, so the stored start
     * and anchor points are not needed.
     */
    public void prepareStroke(float startX, float startY, boolean shapeFill, float brushSize,
                              boolean shapeDashed, float anchorSize, float anchorX, float anchorY,
                              int anchorMode) {
        this.shapeFill = shapeFill;
        this.brushSize = brushSize;
        this.shapeDashed = shapeDashed;
        this.mode = anchorMode;
    }

    private Paint createPaint() {
        BrushSettings settings = brushes.getBrushSettings();
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(settings.getColor());
        p.setStrokeWidth(brushSize > 0 ? brushSize : settings.getStrokeWidth());
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // Fill applies only to rectangle and oval; freehand and line always stroke.
        boolean filled = shapeFill && (mode == MODE_RECT || mode == MODE_OVAL);
        p.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        if (shapeDashed) {
            // Dash and gap are each twice the stroke width, at least 10: a 3 px stroke gives 10
            // and an 8 px stroke gives 16.
            float dash = Math.max(10f, p.getStrokeWidth() * 2);
            p.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
        }
        if (settings.getSelectedBrush() == BrushSettings.ERASER) {
            // CLEAR makes the path wipe pixels to transparent instead of painting a colour.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return p;
    }

    /**
     * Rebuilds a shape's path from the press point to (x, y).
     */
    private void setShape(float x, float y) {
        path.reset();
        // Min and max order the corners, so dragging up or to the left still gives a proper rect.
        RectF r = new RectF(Math.min(pressX, x), Math.min(pressY, y), Math.max(pressX, x), Math.max(pressY, y));
        if (mode == MODE_RECT) {
            path.addRect(r, Path.Direction.CW);
        } else if (mode == MODE_OVAL) {
            path.addOval(r, Path.Direction.CW);
        } else {
            // Any other mode, including line mode 1, is a straight segment.
            path.moveTo(pressX, pressY);
            path.lineTo(x, y);
        }
    }

    /**
     * In bucket-fill mode nothing is drawn. Only single-pointer events are handled.
     */
    public void handleTouch(MotionEvent event, boolean bucketFillMode) {
        // While more than one finger is down, events are ignored and the stroke state is not
        // changed.
        if (bucketFillMode || event.getPointerCount() > 1) return;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                paint = createPaint();
                path = new Path();
                pressX = x;
                pressY = y;
                path.moveTo(x, y);
                drawing = true;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move or lift with no press before it, or after a cancel, does nothing.
                if (!drawing) break;
                if (mode == MODE_FREEHAND) {
                    // The lift point is added too, before the stroke ends.
                    path.lineTo(x, y);
                } else {
                    setShape(x, y);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    finishStroke();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setDrawing(false);
                break;
        }
    }

    /**
     * Reports the path with its bounds, widened by the stroke and clamped to the canvas. A stroke
     * wholly outside the canvas is dropped.
     */
    private void finishStroke() {
        // The path is taken first, because setDrawing(false) replaces the field.
        Path finished = path;
        setDrawing(false);
        RectF bounds = new RectF();
        finished.computeBounds(bounds, true);
        // The pad is half the stroke width plus a 2 px margin: bounds from 10 to 50 with width 8
        // give a rect from 4 to 56.
        float pad = paint.getStrokeWidth() / 2 + 2;
        Rect limitRect = new Rect((int) Math.floor(bounds.left - pad), (int) Math.floor(bounds.top - pad),
                (int) Math.ceil(bounds.right + pad), (int) Math.ceil(bounds.bottom + pad));
        // intersect clamps the rect to the canvas and returns false when they do not overlap; in
        // that case no callback is made.
        if (limitRect.intersect(0, 0, canvasWidth, canvasHeight) && callback != null) {
            callback.onPathDrawn(finished, paint, limitRect);
        }
    }

    /**
     * Draws the layer, with the stroke in progress over it while drawing.
     */
    public void drawPreview(Canvas canvas, Bitmap layerBitmap) {
        if (!drawing) {
            canvas.drawBitmap(layerBitmap, 0, 0, null);
            return;
        }
        // The buffer is reused and is made again only when the layer size changes.
        if (previewBitmap == null || previewBitmap.getWidth() != layerBitmap.getWidth()
                || previewBitmap.getHeight() != layerBitmap.getHeight()) {
            previewBitmap = Bitmap.createBitmap(layerBitmap.getWidth(), layerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // Cleared first, so transparent areas of the layer do not keep the previous preview.
        previewBitmap.eraseColor(0);
        Canvas previewCanvas = new Canvas(previewBitmap);
        previewCanvas.drawBitmap(layerBitmap, 0, 0, null);
        // An eraser path clears pixels of this copy only; the layer bitmap itself is not drawn on
        // here.
        previewCanvas.drawPath(path, paint);
        canvas.drawBitmap(previewBitmap, 0, 0, null);
    }
}
