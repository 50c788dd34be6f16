package com.dalnono.drawingview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import brushes.BrushManager;
import brushes.BrushSettings;
import fileio.FileCopier;
import video.VideoEncoder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DrawingView extends View {

    /**
     * Receives ToolManager's finished results, either a path with its paint or a bitmap at a rect.
     * Both follow the same order: take the undo snapshot, paint the current layer through
     * currentCanvas, bring the composite up to date, schedule a save, redraw and notify.
     * currentCanvas must already be bound to layerBitmaps[currentLayer], as the methods that
     * switch frame or layer arrange.
     */
    public class CanvasCallback implements ToolManager.Callback {

        @Override
        public void onPathDrawn(Path p, Paint brushPaint, Rect limitRect) {
            // The snapshot has to be cropped before drawPath so it holds the pixels the stroke is
            // about to cover. In bucket fill mode no snapshot is taken here, since onTouchEvent
            // already pushed a full copy of the layer.
            if (undoManager != null && !bucketFillMode) {
                saveUndoRect(limitRect);
            }
            currentCanvas.drawPath(p, brushPaint);

            // The composite is rebuilt from all visible layers, each with its own alpha, so the
            // stroke stays under the layers above its own.
            if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
            if (layerIds.size() > currentFrame && currentFrame >= 0) {
                for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                    // A layer counts as visible when its order value differs from its own index.
                    // For example, order 800 at index 1 is drawn, but order 1 at index 1 is
                    // skipped. layerPaint is given each layer's alpha just before that layer is
                    // drawn.
                    if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                        if (layerAlphas.size() > currentFrame) {
                            layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                        }
                        if (layerBitmaps.get(k) != null) {
                            layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                        }
                    }
                }
            }

            // Raises the frame's pending count and queues the layer file write behind any earlier
            // saves on saveExecutor.
            saveLayerState(currentFrame, currentLayer, true);
            invalidate();
            // The listener hears of each committed stroke after the redraw has been requested.
            if (drawListener != null) drawListener.onCanvasChanged();
        }

        /**
         * Crops the current layer to limitRect and pushes the crop with action code 10 and the
         * in-memory layer count. limitRect must lie inside the layer bitmap, because
         * Bitmap.createBitmap rejects regions outside its source. If currentLayer is out of range,
         * the entry is pushed with a null bitmap, and performAction then skips pasting it.
         */
        private void saveUndoRect(Rect limitRect) {
            Bitmap undoBitmap = null;
            if (layerBitmaps.size() > currentLayer && currentLayer >= 0) {
                undoBitmap = Bitmap.createBitmap(layerBitmaps.get(currentLayer), limitRect.left, limitRect.top,
                        limitRect.right - limitRect.left, limitRect.bottom - limitRect.top);
            }

            final UndoSnapshot snapshot = new UndoSnapshot(undoBitmap, limitRect);
            undoManager.pushUndo(snapshot, currentLayer, currentFrame, 10, layerBitmaps.size());
        }

        @Override
        public void onBitmapDrawn(Bitmap bitmap, Rect limitRect) {
            if (undoManager != null && !bucketFillMode) {
                saveUndoRect(limitRect);
            }
            // The bitmap is placed with its top-left corner at the rect's top-left corner on the
            // current layer.
            currentCanvas.drawBitmap(bitmap, limitRect.left, limitRect.top, null);

            // With a translucent current layer, the composite is rebuilt so the new pixels take on
            // the layer's alpha. At full alpha, the bitmap is instead drawn straight onto the
            // composite at the same spot, which avoids a full rebuild.
            if (layerAlphas.get(currentFrame).get(currentLayer) < 255) {
                if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
                if (layerIds.size() > currentFrame && currentFrame >= 0) {
                    for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                        if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                            if (layerAlphas.size() > currentFrame) {
                                layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                            }
                            if (layerBitmaps.get(k) != null) {
                                layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                            }
                        }
                    }
                }
            } else {
                layerCanvas.drawBitmap(bitmap, limitRect.left, limitRect.top, null);
            }

            // Raising the frame's pending count now makes isFrameSaved report false while the
            // delayed save below is still waiting.
            saveStarted(currentFrame, 1);
            // pendingDelayedSaves counts the scheduled runnables across all frames. With draws at
            // 0, 200 and 400 ms, the runnables run at 500, 700 and 900 ms. The first two see the
            // counter at 1 and 2 after their decrement and skip, and only the last one, seeing 0,
            // saves.
            pendingDelayedSaves++;
            final int frame = currentFrame;
            final int layer = currentLayer;
            // new Handler() binds to the calling thread's Looper, so this callback must run on a
            // thread that has one, such as the UI thread, and the runnable later runs on that
            // thread.
            Handler h = new Handler();
            // Save the layer only once no further bitmap draws arrived for 500 ms
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The frame and layer drawn on are kept from when the draw was made. Once
                    // another frame is loaded, its bitmaps are not the drawn ones, so nothing is
                    // saved.
                    pendingDelayedSaves--;
                    saveStarted(frame, -1);
                    // Every runnable lowers the frame count it raised, even when it does not save,
                    // so the count returns to its earlier value.
                    if (pendingDelayedSaves == 0 && frame == currentFrame) {
                        saveLayerState(frame, layer, true);
                    }
                }
            }, 500);
            invalidate();
            if (drawListener != null) drawListener.onCanvasChanged();
        }
    }

    /**
     * Holds the brush settings. It is created first in the constructor because readAttributes
     * writes the XML values into it.
     */
    private BrushManager brushes;
    /**
     * Distance from the lifted selection's top-left corner to the finger at ACTION_DOWN in move
     * mode. It is kept so dragging does not jump the bitmap's corner to the finger.
     */
    int touchOffsetY;
    int touchOffsetX;
    /**
     * Stroke start and anchor values in view coordinates, set by setBrushState. onTouchEvent
     * converts them to canvas coordinates at ACTION_DOWN.
     */
    float startX;
    float startY;
    private boolean shapeFill;
    private boolean shapeDashed;
    float anchorY;
    float anchorX;
    float anchorSize;
    int anchorMode;
    private ToolManager toolManager;
    private int activePointerId;
    int pendingDelayedSaves = 0;
    /**
     * Pixels lifted off the current layer by toggleMoveMode. They are drawn at selectionOffsetX/Y
     * until they are stamped back into the layer.
     */
    Bitmap selectionBitmap = null;
    private boolean moveMode = false;
    int selectionOffsetY = 0;
    int selectionOffsetX = 0;
    private boolean selectMode = false;
    /**
     * Selection corners in canvas coordinates. Left/top is where the finger went down and
     * right/bottom is where it is now, so right can be less than left and bottom less than top;
     * the readers sort them or handle each order.
     */
    float selectionBottom;
    float selectionRight;
    float selectionTop;
    float selectionLeft;
    /**
     * Pinch factor applied to textSize for the text preview; ScaleListener keeps it between 0.1
     * and 5.
     */
    private float textScale = 1.0f;
    Handler handler;
    /**
     * Finger offset from the text origin at ACTION_DOWN, so dragging moves the text without
     * snapping it to the finger.
     */
    int textDragOffsetY = 0;
    int textDragOffsetX = 0;

    /**
     * The selection outline is drawn twice on the same 10 on, 10 off dash pattern: a 4 px black
     * line under a 2 px white one. This keeps it visible on both light and dark pixels.
     */
    private final Paint dashedBlackPaint;
    private final Paint dashedWhitePaint;

    public interface OnDrawListener {
        void onCanvasChanged();
    }

    /**
     * Size of the drawing in pixels, fixed at construction; the layer, composite and onion bitmaps
     * this class creates use this size.
     */
    int canvasWidth;
    int canvasHeight;

    private OnDrawListener drawListener;
    boolean draggingSelection = false;
    /**
     * Changed only by incrementDrawCount and read by getDrawCount.
     */
    int drawCount;
    /**
     * When true, ACTION_DOWN flood-fills the current layer, and the callbacks skip their own undo
     * snapshot.
     */
    boolean bucketFillMode = false;
    /**
     * Composite of the frame last changed by an undo or redo on another frame. It is matched
     * through tempFrameId by frame id rather than by position.
     */
    Bitmap tempBitmap = null;
    int tempFrameId;
    // Frame and layer saves are written one at a time in the order they were asked for, so an
    // older picture never lands after a newer one.
    private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Position of the shown frame in the frame lists, not its id; getFrameId maps the position to
     * the id used in file names.
     */
    private int currentFrame;

    /**
     * Per frame position, the layer ids in stacking order, bottom first. A layer file is named
     * bitmaps_layers followed by the frame id and the layer id, so frame id 3 with layer id 2
     * gives bitmaps_layers32. The frame composite file is bitmaps_frames followed by the frame id.
     */
    final List<List<Integer>> layerIds;
    /**
     * Frame ids by position. Ids come from frameIdCounter and stay with a frame when other frames
     * are inserted or removed, so its files keep their names.
     */
    final List<Integer> frameIds;

    /**
     * When true and the current frame is not the first, onDraw shows prevFrameBitmap at alpha 25
     * under the layers.
     */
    private boolean onionSkin = true;
    /**
     * While true, onDraw plays the frame files, and the frame- and layer-adding methods return
     * without changing anything.
     */
    private boolean animating;

    /**
     * In-memory layers of the current frame only, indexed like layerIds.get(currentFrame).
     * Switching frames clears and refills this list, so a layer of any other frame has to be read
     * from its file.
     */
    final List<Bitmap> layerBitmaps;
    private int currentLayer;

    /**
     * Frames per second handed to VideoEncoder by exportVideo; set through setFramePerSecond.
     */
    private int frameRate = 6;
    private boolean gridVisible = false;

    /**
     * Text mode state. The text is previewed at textX/textY in canvas coordinates with layerPaint
     * at a size of textSize times textScale, and it is stamped into the layer when text mode is
     * left.
     */
    boolean textMode;
    int textX = 100;
    int textY = 100;
    String textContent;
    int textSize = 150;
    // Pending save count per frame
    final List<Integer> pendingSaveCounts;

    /**
     * Sources of new ids. frameIdCounter is raised before each frame id is handed out, except when
     * addEmptyFrame or addFrameCopy inserts at position 0. insertLayerAt can reset layerIdCounter
     * to a frame's layer count.
     */
    int frameIdCounter = 0;
    int layerIdCounter = 0;
    /**
     * Colour from the drawingBackground XML attribute, white by default; in this class it is only
     * returned by getDrawingBackground.
     */
    private int drawingBackground = Color.WHITE;

    // A layer is hidden when its order value equals its own index
    private final List<List<Integer>> layerOrders;
    /**
     * Per frame position, each layer's alpha from 0 to 255. It is used as the paint alpha whenever
     * that layer is drawn into the composite, the overlay or the view.
     */
    private final List<List<Integer>> layerAlphas;
    /**
     * Shared paint. The composite loops set its alpha for each layer before drawing it, and text
     * drawing uses its colour and text size. Code that draws with it without setting the alpha
     * gets whatever value the last layer left.
     */
    private final Paint layerPaint;
    /**
     * Alpha 25 of 255, about 10% opacity, used for the onion skin.
     */
    private final Paint onionPaint;
    private final Paint overlayPaint;

    /**
     * Bytes in one canvas-sized ARGB_8888 bitmap at four per pixel; for example, 1080 x 1920 gives
     * 8,294,400. The value is handed to each new UndoManager.
     */
    private int undoByteLimit;
    /**
     * SRC transfer mode makes a pasted undo snapshot replace the pixels under it, transparent ones
     * included, instead of blending over them. This is what lets undo remove a stroke rather than
     * paint over it.
     */
    private Paint clearPaint;

    /**
     * Created anew for each bucket fill, on the layer being filled.
     */
    FloodFill floodFill;
    int bucketFillColor;

    /**
     * Onion skin: a copy of the previous frame's composite, drawn into through framePaintCanvas.
     */
    Bitmap prevFrameBitmap;
    /**
     * Composite of the current frame's visible layers at their alphas, drawn into through
     * layerCanvas. onDraw paints the layers themselves; this composite is what saveFrameBitmap
     * writes as the frame file and what thumbnails and the next frame's onion skin are taken from.
     */
    Bitmap currentLayerBitmap;
    /**
     * Holds the current frame's visible layers other than the current one. It is rebuilt when the
     * current layer's alpha is below 255 and drawn over the faded current layer during a stroke.
     */
    Bitmap selectionOverlay;

    /**
     * Null while undo is off. In that case draws push no snapshots, and undo, redo, canUndo and
     * canRedo throw IllegalStateException.
     */
    private UndoManager undoManager;
    Context context;

    /**
     * Gets the first look at every touch; when its handleTouch returns true, the event goes no
     * further.
     */
    GestureListener gestureListener = new DrawingView.MyGestureListener();
    /**
     * Set when two pointers are down and cleared on ACTION_UP in handleMultiTouch. After a pinch,
     * the remaining finger therefore stays in handleMultiTouch and does not start a stroke.
     */
    private boolean multiTouch = false;
    /**
     * A view pixel equals the canvas pixel times scaleFactor plus the translation. onDraw applies
     * them in that order, and onTouchEvent inverts them.
     */
    private float translationY = 0;
    private float translationX = 0;
    private float scaleFactor = 1.0f;
    private ScaleGestureDetector scaleDetector;

    /**
     * Outside text mode, the gesture animates the view back to its fitted zoom and tells the tool
     * that drawing has stopped.
     */
    private final class MyGestureListener extends GestureListener {
        @Override
        public void onGesture() {
            if (!textMode) {
                resetZoom();
                toolManager.setDrawing(false);
            }
        }
    }

    /**
     * Scale that resetZoom animates back to. setScale sets it, and it is 1 until then.
     */
    private float fitScale = 1.0f;

    /**
     * In text mode, a pinch only resizes the text. Otherwise it zooms about the midpoint of the
     * two pointers as recorded on the previous event, and the translation moves so the canvas
     * point under that midpoint stays put. For example, focus x 500, translationX 100 and factor
     * 1.1 give relX 400 and a new translationX of 500 - 440 = 60.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (textMode) {
                textScale = Math.max(0.1f, Math.min(textScale * detector.getScaleFactor(), 5));
                // Once the clamp hits 0.1 or 5, the view is not redrawn and nothing more changes.
                if (textScale == 5 || textScale == 0.1f) return true;
                invalidate();
                return true;
            }
            float focusX = (touchX[0] + touchX[1]) / 2;
            float focusY = (touchY[0] + touchY[1]) / 2;
            float relX = focusX - translationX;
            float relY = focusY - translationY;
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor * detector.getScaleFactor(), 5));
            // At the scale limits the translation is left alone, so the zoom stops without the
            // canvas drifting.
            if (scaleFactor == 5 || scaleFactor == 0.1f) return true;
            translationX = focusX - relX * detector.getScaleFactor();
            translationY = focusY - relY * detector.getScaleFactor();
            // Zooming can push the canvas off screen, so the result is clamped just as a pan is.
            clampTranslation();
            invalidate();
            return true;
        }
    }

    public DrawingView(Context context, int width, int height) {
        this(context, null, width, height);
    }

    public DrawingView(Context context, AttributeSet attrs, int width, int height) {
        this(context, attrs, 0, width, height);
    }

    /**
     * width and height set the canvas size in pixels. The context must be an Activity, since it is
     * cast to one to reach the display. A non-square canvas starts scaled so its width matches the
     * display width, for example 1.5 for a 720-wide canvas on a 1080-pixel display, while a square
     * one starts at scale 1. The view starts with one frame at position 0, id 0, holding one
     * visible layer with id 0 at alpha 255.
     */
    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr, int width, int height) {
        super(context, attrs, defStyleAttr);

        // brushes must exist before readAttributes runs, because that method writes the XML brush
        // values into its settings.
        this.brushes = new BrushManager(context.getResources());

        this.context = context;
        if (attrs != null) {
            readAttributes(attrs);
        }
        layerBitmaps = new ArrayList<>();
        pendingSaveCounts = Collections.synchronizedList(new ArrayList<Integer>());
        layerOrders = new ArrayList<>();
        layerAlphas = new ArrayList<>();
        layerIds = new ArrayList<>();
        frameIds = new ArrayList<>();
        animating = false;
        textContent = "";
        onionPaint = new Paint();
        onionPaint.setAlpha(25);
        layerPaint = new Paint();
        layerPaint.setAlpha(255);
        overlayPaint = new Paint();
        overlayPaint.setAlpha(255);
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        int displayWidth;
        // The display width comes from getRealMetrics on API 17 and above, from getRawWidth
        // through reflection on API 14 to 16, and from getWidth otherwise or when reflection
        // fails. Heights are read in each branch but not kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            displayWidth = metrics.widthPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                displayWidth = (Integer) mGetRawW.invoke(display);
                mGetRawH.invoke(display);
            } catch (Exception e) {
                displayWidth = display.getWidth();
                display.getHeight();
            }
        } else {
            displayWidth = display.getWidth();
            display.getHeight();
        }
        canvasWidth = width;
        canvasHeight = height;
        undoByteLimit = width * height * 4;
        if (width != height) {
            this.scaleFactor = (float) displayWidth / width;
        }
        // Creates four working bitmaps, each bound to its own canvas below: the onion skin, the
        // composite, the overlay of the other layers, and the first layer.
        prevFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        currentLayerBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        selectionOverlay = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        layerBitmaps.add(Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888));
        // Each per-frame list gets its entry for position 0, so the indices agree from the start.
        pendingSaveCounts.add(0, 0);
        layerOrders.add(0, new ArrayList<Integer>());
        layerAlphas.add(0, new ArrayList<Integer>());
        layerIds.add(0, new ArrayList<Integer>());
        frameIds.add(0);
        this.currentFrame = 0;
        this.currentLayer = 0;
        // Order 800 differs from the layer's index 0, so the first layer starts visible.
        layerOrders.get(0).add(800);
        layerAlphas.get(0).add(255);
        layerIds.get(0).add(0);
        currentCanvas = new Canvas(layerBitmaps.get(0));
        layerCanvas = new Canvas(currentLayerBitmap);
        overlayCanvas = new Canvas(selectionOverlay);
        framePaintCanvas = new Canvas(prevFrameBitmap);
        clearPaint = new Paint() {
            {
                setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            }
        };
        dashedBlackPaint = new Paint();
        dashedBlackPaint.setColor(Color.BLACK);
        dashedBlackPaint.setAntiAlias(true);
        dashedBlackPaint.setStrokeWidth(4f);
        dashedBlackPaint.setStyle(Paint.Style.STROKE);
        dashedBlackPaint.setStrokeJoin(Paint.Join.ROUND);
        dashedBlackPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedBlackPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        dashedWhitePaint = new Paint();
        dashedWhitePaint.setColor(Color.WHITE);
        dashedWhitePaint.setAntiAlias(true);
        dashedWhitePaint.setStrokeWidth(2f);
        dashedWhitePaint.setStyle(Paint.Style.STROKE);
        dashedWhitePaint.setStrokeJoin(Paint.Join.ROUND);
        dashedWhitePaint.setStrokeCap(Paint.Cap.ROUND);
        dashedWhitePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        scaleDetector = new ScaleGestureDetector(getContext(), new DrawingView.ScaleListener());
        drawCount = 0;

        // The tool sends finished strokes back through CanvasCallback, which paints them on this
        // view's current layer.
        if (toolManager == null) {
            toolManager = new ToolManager(brushes);
            toolManager.setCallback(new CanvasCallback());
        }
        toolManager.setCanvasSize(canvasWidth, canvasHeight);
        handler = new Handler();
    }

    /**
     * Draws red lines at alpha 100 every gridSize pixels inside the canvas, starting at 0. Height
     * 1280 with gridSize 100 gives lines at 0 to 1200.
     */
    private static Bitmap createGridBitmap(int canvasWidth, int canvasHeight, int gridSize) {
        Bitmap returnedBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Bitmap bmOverlay = Bitmap.createBitmap(returnedBitmap.getWidth(), returnedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setAlpha(100);
        // Drawing the blank returnedBitmap adds no pixels, so the result holds only the grid lines
        // on a transparent background.
        canvas.drawBitmap(returnedBitmap, new Matrix(), paint);
        for (int i = 0; gridSize * i < returnedBitmap.getHeight(); i++) {
            canvas.drawLine(0, gridSize * i, returnedBitmap.getWidth(), gridSize * i, paint);
        }
        for (int i = 0; gridSize * i < returnedBitmap.getWidth(); i++) {
            canvas.drawLine(gridSize * i, 0, gridSize * i, returnedBitmap.getHeight(), paint);
        }
        return bmOverlay;
    }

    /**
     * Captures the pixels that the popped snapshot is about to overwrite, from the same rect of
     * the same layer, so pushing the result onto the opposite stack lets that paste be reversed.
     * The layer comes from layerBitmaps when the entry's frame is current and from its file
     * otherwise. A null snapshot uses a 1 x 1 rect at (1, 1). The result's bitmap is null when the
     * layer is not found or the rect extends past it. This must run before performAction changes
     * those pixels.
     */
    private UndoSnapshot buildUndoSnapshot(UndoSnapshot snapshot, boolean isUndo) {
        Rect tempRect = new Rect(1, 1, 2, 2);
        if (snapshot != null) {
            tempRect = snapshot.rect;
        }
        // rectBottom and rectRight work out to the rect's bottom and right. The crop is made only
        // when both fit inside the source bitmap.
        int rectBottom = tempRect.top + (tempRect.bottom - tempRect.top);
        int rectRight = tempRect.left + (tempRect.right - tempRect.left);
        int targetIndex;
        int targetFrame;
        // Frame and layer are read from the top of the undo or redo records, which still belong to
        // the popped entry because the drop calls come later.
        if (isUndo) {
            targetIndex = undoManager.getUndoLayer();
            targetFrame = undoManager.getUndoFrame();
        } else {
            targetIndex = undoManager.getRedoLayer();
            targetFrame = undoManager.getRedoFrame();
        }
        Bitmap croppedCurrent = null;
        if (targetFrame != currentFrame) {
            Bitmap fullBitmap = null;
            if (frameIds.size() > targetFrame && layerIds.size() > targetFrame && targetFrame >= 0 && layerIds.get(targetFrame).size() > targetIndex && targetIndex >= 0) {
                fullBitmap = new BitmapStore(context).setFileName("bitmaps_layers" + String.valueOf(frameIds.get(targetFrame)) + String.valueOf(layerIds.get(targetFrame).get(targetIndex))).setDirectory("all").load();
            }
            if (fullBitmap != null) {
                int bitmapHeight = fullBitmap.getHeight();
                int bitmapWidth = fullBitmap.getWidth();
                if (rectBottom <= bitmapHeight && rectRight <= bitmapWidth) {
                    croppedCurrent = Bitmap.createBitmap(fullBitmap, tempRect.left, tempRect.top, tempRect.right - tempRect.left, tempRect.bottom - tempRect.top);
                }
            }
        } else {
            Bitmap fullBitmap = null;
            if (layerBitmaps.size() > targetIndex && targetIndex >= 0) {
                fullBitmap = layerBitmaps.get(targetIndex);
            }
            if (fullBitmap != null) {
                int bitmapHeight = fullBitmap.getHeight();
                int bitmapWidth = fullBitmap.getWidth();
                if (rectBottom <= bitmapHeight && rectRight <= bitmapWidth) {
                    croppedCurrent = Bitmap.createBitmap(fullBitmap, tempRect.left, tempRect.top, tempRect.right - tempRect.left, tempRect.bottom - tempRect.top);
                }
            }
        }
        return new UndoSnapshot(croppedCurrent, tempRect);
    }

    /**
     * Reads the brush colour, brush type, brush size and drawing background from XML, with
     * defaults of black, 1, 0.5 and white. A size outside 0 to 1 throws IllegalArgumentException.
     * The TypedArray is recycled either way.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, DrawingViewAttrs.styleable, 0, 0);
        try {
            BrushSettings settings = this.brushes.getBrushSettings();
            settings.setColor(a.getColor(DrawingViewAttrs.brushColor, Color.BLACK));
            settings.setSelectedBrush(a.getInteger(DrawingViewAttrs.brushType, 1));
            float size = a.getFloat(DrawingViewAttrs.brushSize, 0.5f);
            if (size < 0 || size > 1)
                throw new IllegalArgumentException("DrawingView brush_size attribute should have a value between 0 and 1 in your xml file");
            settings.setSelectedBrushSize(size);
            drawingBackground = a.getColor(DrawingViewAttrs.drawingBackground, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * Returns the full view height; no padding is subtracted.
     */
    private float getHeightWithoutPadding() {
        return getHeight();
    }

    /**
     * Returns the full view width, just as the method above does for the height.
     */
    private float getWidthWithoutPadding() {
        return getWidth();
    }

    /**
     * Applies a popped undo or redo snapshot, with three cases chosen by the entry's frame and
     * layer. On another frame, the layer file is loaded, patched and handed with a rebuilt
     * composite to LayerComposeTask. On another layer of the current frame, that layer is patched
     * in memory and saved. On the current layer, it is patched through currentCanvas. Each paste
     * uses clearPaint so the snapshot replaces pixels rather than blending.
     */
    private void performAction(UndoSnapshot snapshot, boolean isUndo) {
        int targetIndex;
        int targetFrame;
        if (isUndo) {
            targetIndex = undoManager.getUndoLayer();
            targetFrame = undoManager.getUndoFrame();
        } else {
            targetIndex = undoManager.getRedoLayer();
            targetFrame = undoManager.getRedoFrame();
        }
        Bitmap loadedHistoryBitmap = null;
        // Only this branch touches another frame. currentCanvas is pointed at the loaded file
        // bitmap for the paste and then rebound to the current layer at the end.
        if (targetFrame != currentFrame) {
            Log.d("Peform Action", "should noooot enter: " + currentLayer);
            Bitmap bmp = null;
            if (frameIds.size() > targetFrame && targetFrame >= 0 && layerIds.size() > targetFrame && layerIds.get(targetFrame).size() > targetIndex && targetIndex >= 0) {
                bmp = new BitmapStore(context).setFileName("bitmaps_layers" + String.valueOf(frameIds.get(targetFrame)) + String.valueOf(layerIds.get(targetFrame).get(targetIndex))).setDirectory("all").load();
            }
            if (bmp != null) {
                currentCanvas = new Canvas(bmp);
            }
            if (snapshot != null && snapshot.bitmap != null) {
                currentCanvas.drawBitmap(snapshot.bitmap, snapshot.rect.left, snapshot.rect.top, clearPaint);
            }
            // tempBitmap receives the rebuilt composite of the target frame. getScaledFrame later
            // returns it for that frame until LayerComposeTask has written its file.
            tempBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            // tempFrameId keeps the frame id, not its position, so getScaledFrame still matches it
            // if frames shift.
            tempFrameId = getFrameId(targetFrame);
            Canvas pixelPaintCanvas = new Canvas(tempBitmap);
            if (layerIds.size() > targetFrame) {
                // The composite is rebuilt from the layer files, skipping hidden layers. The
                // edited layer is the exception: it is taken from bmp, which has not been written
                // yet.
                for (int i = 0; i < layerIds.get(targetFrame).size(); i++) {
                    if (layerOrders.size() > targetFrame && i != layerOrders.get(targetFrame).get(i)) {
                        if (layerAlphas.size() > targetFrame && targetFrame >= 0) {
                            layerPaint.setAlpha(layerAlphas.get(targetFrame).get(i));
                        }
                        if (i == targetIndex && bmp != null) {
                            pixelPaintCanvas.drawBitmap(bmp, 0, 0, layerPaint);
                        } else if (frameIds.size() > targetFrame && layerIds.size() > targetFrame && targetFrame >= 0 && layerIds.get(targetFrame).size() > targetIndex && targetIndex >= 0) {
                            Bitmap layerBitmap = new BitmapStore(context).setFileName("bitmaps_layers" + String.valueOf(frameIds.get(targetFrame)) + String.valueOf(layerIds.get(targetFrame).get(i))).setDirectory("all").load();
                            if (layerBitmap != null) {
                                pixelPaintCanvas.drawBitmap(layerBitmap, 0, 0, layerPaint);
                            }
                        }
                    }
                }
            }
            if (bmp != null && tempBitmap != null) {
                // LayerComposeTask receives the edited layer and the new composite together. It is
                // started only when the layer file loaded.
                LayerComposeTask composeTask = new LayerComposeTask(context, this, layerIds, frameIds, targetFrame, targetIndex, bmp, tempBitmap);
                composeTask.execute();
            }
            // Rebinding both canvases ends the detour, so later strokes again go to the current
            // layer and the composite.
            if (layerBitmaps.size() > currentLayer && currentLayer >= 0 && layerBitmaps.get(currentLayer) != null && currentLayerBitmap != null) {
                currentCanvas = new Canvas(layerBitmaps.get(currentLayer));
                layerCanvas = new Canvas(currentLayerBitmap);
            }
        } else if (targetIndex != currentLayer) {
            if (layerBitmaps.size() > targetIndex) {
                loadedHistoryBitmap = layerBitmaps.get(targetIndex);
            }
            if (loadedHistoryBitmap != null) {
                currentCanvas = new Canvas(loadedHistoryBitmap);
            }
            if (snapshot != null && snapshot.bitmap != null) {
                currentCanvas.drawBitmap(snapshot.bitmap, snapshot.rect.left, snapshot.rect.top, clearPaint);
            }
            if (layerBitmaps.size() > targetIndex) {
                layerBitmaps.set(targetIndex, loadedHistoryBitmap);
            }
            if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
            if (layerIds.size() > currentFrame && currentFrame >= 0) {
                for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                    if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                        if (layerAlphas.size() > currentFrame && currentFrame >= 0) {
                            layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                        }
                        if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                            layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                        }
                    }
                }
            }
            saveLayerState(currentFrame, targetIndex, false);
            // currentCanvas was pointed at the target layer for the paste; this points it back at
            // the current layer.
            if (layerBitmaps.size() > currentLayer && currentLayer >= 0 && layerBitmaps.get(currentLayer) != null) {
                currentCanvas = new Canvas(layerBitmaps.get(currentLayer));
            }
        } else if (snapshot != null) {
            if (snapshot.bitmap != null) {
                currentCanvas.drawBitmap(snapshot.bitmap, snapshot.rect.left, snapshot.rect.top, clearPaint);
            }
            if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
            if (layerIds.size() > currentFrame) {
                for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                    if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                        if (layerAlphas.size() > currentFrame && currentFrame >= 0) {
                            layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                        }
                        if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                            layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                        }
                    }
                }
            }
            saveLayerState(currentFrame, currentLayer, false);
        }
        invalidate();
    }

    /**
     * Sets the text that text mode previews and stamps, and places it a third of the way into the
     * canvas, for example at (400, 640) on a 1200 x 1920 canvas. The colour and base size go onto
     * layerPaint, which the layer drawing shares.
     */
    public void setWatermarkText(String text, int textColor) {
        textContent = text;
        layerPaint.setTextSize(textSize);
        layerPaint.setColor(textColor);
        textX = canvasWidth / 3;
        textY = canvasHeight / 3;
        invalidate();
    }

    /**
     * Pushes a full-canvas copy of one layer onto the redo stack with the given action code. The
     * pixels come from layerBitmaps when targetFrame is current and from the layer file otherwise.
     * If neither is found, a null snapshot is still pushed. The stored layer count is the frame's,
     * or 1 for an unknown frame. Nothing is pushed while undo is off.
     */
    public void saveLayerSnapshot(int targetIndex, int targetFrame, int actionCount) {
        int maxInd = 1;
        if (layerIds.size() > targetFrame) {
            maxInd = layerIds.get(targetFrame).size();
        }
        Rect rect2 = new Rect(0, 0, canvasWidth, canvasHeight);
        if (undoManager == null) {
            return;
        }

        UndoSnapshot historyData = null;
        Bitmap prevLayer = null;
        if (currentFrame == targetFrame) {
            if (layerBitmaps.size() > targetIndex) {
                prevLayer = layerBitmaps.get(targetIndex);
            }
        } else {
            if (frameIds.size() > targetFrame && layerIds.size() > targetFrame && targetFrame >= 0 && layerIds.get(targetFrame).size() > targetIndex && targetIndex >= 0) {
                prevLayer = new BitmapStore(context).setFileName("bitmaps_layers" + String.valueOf(frameIds.get(targetFrame)) + String.valueOf(layerIds.get(targetFrame).get(targetIndex))).setDirectory("all").load();
            }
        }
        if (prevLayer != null) {
            historyData = new UndoSnapshot(Bitmap.createBitmap(prevLayer), rect2);
        }
        undoManager.pushRedo(historyData, targetIndex, targetFrame, actionCount, maxInd);
    }

    /**
     * Writes layerBitmaps[layerIndex] to that layer's file in frame frameIndex, on a new thread.
     * Because layerBitmaps holds the current frame, frameIndex should be the current frame. This
     * path does not touch the pending counts or saveExecutor, and exceptions are only printed.
     */
    public void saveLayerAsync(final int frameIndex, final int layerIndex) {
        Thread snapshotThread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (frameIds.size() > frameIndex && frameIndex >= 0 && layerIds.size() > frameIndex && layerIds.get(frameIndex).size() > layerIndex && layerIndex >= 0 && layerBitmaps.size() > layerIndex && layerBitmaps.get(layerIndex) != null) {
                        BitmapStore storeB = new BitmapStore(context);
                        storeB.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(frameIndex)) + layerIds.get(frameIndex).get(layerIndex)).setDirectory("all").save(layerBitmaps.get(layerIndex));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        snapshotThread.start();
    }

    /**
     * Encodes the saved frame files in position order at frameRate over white, so a frame without
     * a file encodes as white. Toasts go through runOnUiThread, so this may run on a worker
     * thread. Any failure shows the failure toast, and the file is closed either way.
     */
    public void exportVideo(final String writeDirectory) {
        VideoEncoder encoder = null;
        try {
            File videoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            videoDir.mkdir();
            encoder = VideoEncoder.create(new File(videoDir, writeDirectory), frameRate);
            Bitmap videoFrame = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            Canvas frameCanvas = new Canvas(videoFrame);
            for (int frameIndex = 0; frameIndex < frameIds.size(); frameIndex++) {
                videoFrame.eraseColor(Color.WHITE);
                BitmapStore s = new BitmapStore(context);
                Bitmap currentFrameBmp = s.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(frameIndex))).setDirectory("all").load();
                if (currentFrameBmp != null) {
                    frameCanvas.drawBitmap(currentFrameBmp, 0, 0, null);
                }
                // 4:2:0 video needs even dimensions, so an odd height such as 1281 is cut to 1280.
                // Bitmap.setHeight exists from API 19, so older devices keep the odd height.
                if (videoFrame.getHeight() % 2 != 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        videoFrame.setHeight(videoFrame.getHeight() - 1);
                    }
                }
                encoder.encodeFrame(videoFrame);
            }
            encoder.finish();
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getContext(), "Video successful saved in: Movies", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getContext(), "Export Failed", Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            if (encoder != null) encoder.close();
        }
    }

    /**
     * Flips bucket fill mode and returns the new state. The colour is stored on every call, so the
     * one passed when switching off is kept for next time.
     */
    public boolean toggleBucketFill(int color) {
        bucketFillColor = color;
        bucketFillMode = !bucketFillMode;
        invalidate();
        return bucketFillMode;
    }

    /**
     * Pushes a full-canvas copy of the given bitmap onto the undo stack for that layer and frame,
     * with the frame's layer count. A null or recycled bitmap is pushed as a null snapshot, and
     * nothing is pushed while undo is off.
     */
    public void recordBitmapAction(Bitmap bitmap, int actionCount, int targetIndex, int targetFrame) {
        Rect rect2 = new Rect(0, 0, canvasWidth, canvasHeight);
        if (undoManager != null) {
            UndoSnapshot data = null;
            if (bitmap != null && !bitmap.isRecycled()) {
                data = new UndoSnapshot(Bitmap.createBitmap(bitmap), rect2);
            }
            this.undoManager.pushUndo(data, targetIndex, targetFrame, actionCount, getLayerCount(targetFrame));
        }
    }

    /**
     * Keeps part of the canvas on screen after a pan or zoom. minX and minY are a sixth of the
     * view, computed with integer division. A canvas scaled smaller than that may move until only
     * half of it shows. A larger one keeps at least minX by minY of itself in view: on a 1200-wide
     * view minX is 200, and an 800-wide scaled canvas keeps translationX between -600 and 1000.
     */
    protected void clampTranslation() {
        int scaledCanvasWidth = (int) (canvasWidth * this.scaleFactor);
        int scaledCanvasHeight = (int) (canvasHeight * this.scaleFactor);
        float minX = getWidth() / 6;
        float minY = getHeight() / 6;
        if (scaledCanvasWidth < minX) {
            if (translationX < -scaledCanvasWidth / 2) {
                translationX = -scaledCanvasWidth / 2.0f;
            } else if (translationX > getWidthWithoutPadding() - scaledCanvasWidth / 2) {
                translationX = getWidthWithoutPadding() - scaledCanvasWidth / 2.0f;
            }
        } else {
            if (translationX > getWidthWithoutPadding() - minX) {
                translationX = getWidthWithoutPadding() - minX;
            } else if (translationX + scaledCanvasWidth < minX) {
                translationX = minX - scaledCanvasWidth;
            }
        }
        if (scaledCanvasHeight < minY) {
            if (translationY < -scaledCanvasHeight / 2) {
                translationY = -scaledCanvasHeight / 2.0f;
            } else if (translationY > getHeightWithoutPadding() - scaledCanvasHeight / 2) {
                translationY = getHeightWithoutPadding() - scaledCanvasHeight / 2.0f;
            }
        } else {
            if (translationY > getHeightWithoutPadding() - minY) {
                translationY = getHeightWithoutPadding() - minY;
            } else if (translationY + scaledCanvasHeight < minY) {
                translationY = minY - scaledCanvasHeight;
            }
        }
    }

    /**
     * Returns the current layer's pixels inside the selection, or null when the layer is missing
     * or the region is empty. The four branches cover the four corner orders. Each clamps the near
     * edge at 0 and the size at the canvas edge: left -50, right 300, top 100, bottom 400 on a
     * 1000 x 1000 canvas crop at x 0, y 100 with size 300 x 300, and left 900, right 1200 give
     * width 100.
     */
    public Bitmap getSelectionBitmap() {
        if (layerBitmaps.size() > currentLayer && currentLayer >= 0 && layerBitmaps.get(currentLayer) != null) {
            if (selectionRight >= selectionLeft) {
                if (selectionBottom >= selectionTop) {
                    if (((int) (selectionRight - selectionLeft) > 0) && ((int) (selectionBottom - selectionTop) > 0) && Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))) > 0 && Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))) > 0) {
                        Bitmap cutBmp = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionLeft, 0), Math.max((int) selectionTop, 0), Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))), Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))));
                        return cutBmp;
                    }
                } else {
                    if (((int) (selectionRight - selectionLeft) > 0) && ((int) (selectionTop - selectionBottom) > 0) && Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))) > 0 && Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))) > 0) {
                        Bitmap cutBmp = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionLeft, 0), Math.max((int) selectionBottom, 0), Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))), Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))));
                        return cutBmp;
                    }
                }
            } else {
                if (selectionBottom >= selectionTop) {
                    if (((int) (selectionLeft - selectionRight) > 0) && ((int) (selectionBottom - selectionTop) > 0) && Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))) > 0 && Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))) > 0) {
                        Bitmap cutBmp = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionRight, 0), Math.max((int) selectionTop, 0), Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))), Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))));
                        return cutBmp;
                    }
                } else {
                    if (((int) (selectionLeft - selectionRight) > 0) && ((int) (selectionTop - selectionBottom) > 0) && Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))) > 0 && Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))) > 0) {
                        Bitmap cutBmp = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionRight, 0), Math.max((int) selectionBottom, 0), Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))), Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))));
                        return cutBmp;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Makes the layer bound to currentCanvas fully transparent, normally the current layer, after
     * pushing its saved file as an undo entry with action code 2. targetIndex only picks the layer
     * that saveLayerState writes. When the current frame or layer is out of range, nothing is
     * cleared. The method returns true in every case.
     */
    public boolean clearLayer(int targetIndex) {
        Rect rect2 = new Rect(0, 0, canvasWidth, canvasHeight);
        if (layerIds.size() > currentFrame && currentFrame >= 0 && frameIds.size() > currentFrame && layerIds.get(currentFrame).size() > currentLayer && currentLayer >= 0) {
            UndoSnapshot historyData = null;
            if (undoManager != null) {
                BitmapStore storeB = new BitmapStore(context);
                Bitmap prevLayer = storeB.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(currentFrame)) + String.valueOf(layerIds.get(currentFrame).get(currentLayer))).setDirectory("all").load();
                if (prevLayer != null) {
                    historyData = new UndoSnapshot(Bitmap.createBitmap(prevLayer), rect2);
                }
                undoManager.pushUndo(historyData, currentLayer, currentFrame, 2, layerBitmaps.size());
            }
            // CLEAR mode sets every pixel to transparent whatever colour is passed.
            currentCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
            for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                    if (layerAlphas.size() > currentFrame) {
                        layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                    }
                    if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                        layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                    }
                }
            }
            saveLayerState(currentFrame, targetIndex, true);
        }
        invalidate();
        return true;
    }

    /**
     * Returns the selected pixels of the current layer as getSelectionBitmap does, then clears the
     * selection rectangle on the layer, rebuilds the composite and saves the layer. The rectangle
     * is cleared even when the region was empty and null is returned.
     */
    public Bitmap cutSelection() {
        Bitmap cutBmp = null;
        if (layerIds.size() > currentFrame && currentFrame >= 0 && layerBitmaps.size() > currentLayer && currentLayer >= 0) {
            if (layerBitmaps.get(currentLayer) != null) {
                if (selectionRight >= selectionLeft) {
                    if (selectionBottom >= selectionTop) {
                        if (((int) (selectionRight - selectionLeft) > 0) && ((int) (selectionBottom - selectionTop) > 0) && Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))) > 0 && Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))) > 0) {
                            cutBmp = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionLeft, 0), Math.max((int) selectionTop, 0), Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))), Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))));
                        }
                    } else {
                        if (((int) (selectionRight - selectionLeft) > 0) && ((int) (selectionTop - selectionBottom) > 0) && Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))) > 0 && Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))) > 0) {
                            cutBmp = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionLeft, 0), Math.max((int) selectionBottom, 0), Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))), Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))));
                        }
                    }
                } else {
                    if (selectionBottom >= selectionTop) {
                        if (((int) (selectionLeft - selectionRight) > 0) && ((int) (selectionBottom - selectionTop) > 0) && Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))) > 0 && Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))) > 0) {
                            cutBmp = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionRight, 0), Math.max((int) selectionTop, 0), Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))), Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))));
                        }
                    } else {
                        if (((int) (selectionLeft - selectionRight) > 0) && ((int) (selectionTop - selectionBottom) > 0) && Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))) > 0 && Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))) > 0) {
                            cutBmp = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionRight, 0), Math.max((int) selectionBottom, 0), Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))), Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))));
                        }
                    }
                }
            }
            Paint p = new Paint();
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            currentCanvas.drawRect((int) selectionLeft, (int) selectionTop, (int) selectionRight, (int) selectionBottom, p);
            if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
            if (layerIds.size() > currentFrame && currentFrame >= 0) {
                for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                    if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                        if (layerAlphas.size() > currentFrame && currentFrame >= 0) {
                            layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                        }
                        if (layerBitmaps.get(k) != null) {
                            layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                        }
                    }
                }
            }
            saveLayerState(currentFrame, currentLayer, false);
            invalidate();
        }
        return cutBmp;
    }

    /**
     * Recycles the in-memory bitmaps and deletes every frame and layer file listed in frameIds and
     * layerIds, then clears those lists. Afterwards layerCanvas and currentCanvas are null, so
     * strokes and composite rebuilds cannot follow this call.
     */
    public void releaseResources() {
        if (layerCanvas != null) {
            layerCanvas.setBitmap(null);
            layerCanvas = null;
        }
        if (currentCanvas != null) {
            currentCanvas.setBitmap(null);
            currentCanvas = null;
        }
        if (prevFrameBitmap != null) {
            prevFrameBitmap.recycle();
            prevFrameBitmap = null;
        }
        if (currentLayerBitmap != null) {
            currentLayerBitmap.recycle();
            currentLayerBitmap = null;
        }
        for (int frame = 0; frame < frameIds.size(); frame++) {
            BitmapStore store = new BitmapStore(context);
            store.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(frame))).setDirectory("all").delete();
            if (layerIds.size() > frame) {
                for (int layer = 0; layer < layerIds.get(frame).size(); layer++) {
                    BitmapStore store2 = new BitmapStore(context);
                    store2.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(frame)) + String.valueOf(layerIds.get(frame).get(layer))).setDirectory("all").delete();
                    // Only the current frame has bitmaps in memory; other frames exist only as
                    // files.
                    if (currentFrame == frame && layerBitmaps.size() > layer && layerBitmaps.get(layer) != null) {
                        layerBitmaps.get(layer).recycle();
                    }
                }
            }
        }
        layerBitmaps.clear();
        layerIds.clear();
        frameIds.clear();
    }

    /**
     * Every toggle resets the rect to run from a quarter to two thirds of the canvas, e.g. 300 to
     * 800 on a 1200-wide canvas. Leaving select mode also stamps and lets go of any selectionBitmap
     * and saves the layer.
     */
    public boolean toggleSelectionMode() {
        selectMode = !selectMode;
        selectionLeft = canvasWidth / 4;
        selectionTop = canvasHeight / 4;
        selectionRight = (float) (canvasWidth / 1.5);
        selectionBottom = (float) (canvasHeight / 1.5);
        if (!selectMode) {
            moveMode = false;
            if (selectionBitmap != null) {
                currentCanvas.drawBitmap(selectionBitmap, selectionOffsetX, selectionOffsetY, null);
                layerCanvas.drawBitmap(selectionBitmap, selectionOffsetX, selectionOffsetY, null);
                selectionBitmap = null;
            }
            saveLayerState(currentFrame, currentLayer, true);
        }
        invalidate();
        return selectMode;
    }

    /**
     * Drops entry 0 from each per-frame list. layerBitmaps is indexed by layer, so its first entry
     * is the current frame's bottom layer. Files stay on disk, and currentFrame and currentLayer
     * are not adjusted.
     */
    public void removeFirstFrame() {
        if (layerBitmaps.size() > 0) {
            layerBitmaps.remove(0);
        }
        if (layerIds.size() > 0) {
            layerIds.remove(0);
        }
        if (frameIds.size() > 0) {
            frameIds.remove(0);
        }
        if (pendingSaveCounts.size() > 0) {
            pendingSaveCounts.remove(0);
        }
        if (layerOrders.size() > 0) {
            layerOrders.remove(0);
        }
        if (layerAlphas.size() > 0) {
            layerAlphas.remove(0);
        }
    }

    /**
     * Entering move mode lifts the selected pixels into selectionBitmap, clears them from the
     * layer and rebuilds the composite, so the lifted copy appears only where onDraw draws it at
     * selectionOffsetX/Y. Leaving move mode stamps that copy back at its offset and rebuilds the
     * composite. Both directions save the layer. When the frame or layer is out of range, the mode
     * is not changed and the old value is returned.
     */
    public boolean toggleMoveMode() {
        if (layerIds.size() > currentFrame && currentFrame >= 0 && layerBitmaps.size() > currentLayer && currentLayer >= 0) {
            moveMode = !moveMode;
            if (moveMode) {
                if (layerBitmaps.get(currentLayer) != null) {
                    if (selectionRight >= selectionLeft) {
                        if (selectionBottom >= selectionTop) {
                            if (((int) (selectionRight - selectionLeft) > 0) && ((int) (selectionBottom - selectionTop) > 0) && Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))) > 0 && Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))) > 0) {
                                selectionBitmap = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionLeft, 0), Math.max((int) selectionTop, 0), Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))), Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))));
                            } else {
                                selectionBitmap = null;
                            }
                        } else {
                            if (((int) (selectionRight - selectionLeft) > 0) && ((int) (selectionTop - selectionBottom) > 0) && Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))) > 0 && Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))) > 0) {
                                selectionBitmap = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionLeft, 0), Math.max((int) selectionBottom, 0), Math.min(((int) (selectionRight - Math.max((int) selectionLeft, 0))), (canvasWidth - Math.max((int) selectionLeft, 0))), Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))));
                            } else {
                                selectionBitmap = null;
                            }
                        }
                    } else {
                        if (selectionBottom >= selectionTop) {
                            if (((int) (selectionLeft - selectionRight) > 0) && ((int) (selectionBottom - selectionTop) > 0) && Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))) > 0 && Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))) > 0) {
                                selectionBitmap = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionRight, 0), Math.max((int) selectionTop, 0), Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))), Math.min(((int) (selectionBottom - Math.max((int) selectionTop, 0))), (canvasHeight - Math.max((int) selectionTop, 0))));
                            } else {
                                selectionBitmap = null;
                            }
                        } else {
                            if (((int) (selectionLeft - selectionRight) > 0) && ((int) (selectionTop - selectionBottom) > 0) && Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))) > 0 && Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))) > 0) {
                                selectionBitmap = Bitmap.createBitmap(layerBitmaps.get(currentLayer), Math.max((int) selectionRight, 0), Math.max((int) selectionBottom, 0), Math.min(((int) (selectionLeft - Math.max((int) selectionRight, 0))), (canvasWidth - Math.max((int) selectionRight, 0))), Math.min(((int) (selectionTop - Math.max((int) selectionBottom, 0))), (canvasHeight - Math.max((int) selectionBottom, 0))));
                            } else {
                                selectionBitmap = null;
                            }
                        }
                    }
                }
                Paint p = new Paint();
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                currentCanvas.drawRect((int) selectionLeft, (int) selectionTop, (int) selectionRight, (int) selectionBottom, p);
                if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
                for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                    if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                        if (layerAlphas.size() > currentFrame && currentFrame >= 0) {
                            layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                        }
                        if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                            layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                        }
                    }
                }
                // The lifted bitmap starts where it was cut, at the smaller clamped corner; left
                // 300 and right 100 give x 100.
                selectionOffsetX = Math.min(Math.max((int) selectionLeft, 0), Math.max((int) selectionRight, 0));
                selectionOffsetY = Math.min(Math.max((int) selectionTop, 0), Math.max((int) selectionBottom, 0));
                invalidate();
            } else {
                if (selectionBitmap != null) {
                    currentCanvas.drawBitmap(selectionBitmap, selectionOffsetX, selectionOffsetY, null);

                    if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
                    for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                        if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                            if (layerAlphas.size() > currentFrame && currentFrame >= 0) {
                                layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                            }
                            if (layerBitmaps.get(k) != null) {
                                layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                            }
                        }
                    }
                    invalidate();
                }
            }
            saveLayerState(currentFrame, currentLayer, true);
        }
        return moveMode;
    }

    /**
     * Deletes the frame at position targetIndex from the lists and makes the frame before it
     * current, or position 0. With a positive actionCount and undo on, each layer file is pushed
     * first, top layer first: action code 14 goes to the redo stack and any other code to undo.
     * Files are not deleted.
     */
    public void removeFrame(int targetIndex, final int actionCount) {
        if (actionCount > 0) {
            Rect rect2 = new Rect(0, 0, canvasWidth, canvasHeight);
            if (undoManager != null) {
                UndoSnapshot historyData = null;
                if (frameIds.size() > targetIndex && layerIds.size() > targetIndex && targetIndex >= 0) {
                    for (int k = layerIds.get(targetIndex).size() - 1; k >= 0; k--) {
                        BitmapStore store = new BitmapStore(context);
                        Bitmap prevLayer = store.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(targetIndex)) + String.valueOf(layerIds.get(targetIndex).get(k))).setDirectory("all").load();
                        if (prevLayer != null) {
                            historyData = new UndoSnapshot(Bitmap.createBitmap(prevLayer), rect2);
                        }
                        if (actionCount == 14) {
                            undoManager.pushRedo(historyData, k, targetIndex, actionCount, layerIds.get(targetIndex).size());
                        } else {
                            undoManager.pushUndo(historyData, k, targetIndex, actionCount, layerIds.get(targetIndex).size());
                        }
                    }
                }
            }
        }
        // layerBitmaps is emptied whichever frame was current; loadFrame below refills it for the
        // new current frame.
        layerBitmaps.clear();
        if (layerIds.size() > targetIndex && targetIndex >= 0) {
            layerIds.remove(targetIndex);
        }
        if (frameIds.size() > targetIndex && targetIndex >= 0) {
            frameIds.remove(targetIndex);
        }
        if (pendingSaveCounts.size() > targetIndex && targetIndex >= 0) {
            pendingSaveCounts.remove(targetIndex);
        }
        if (layerOrders.size() > targetIndex && targetIndex >= 0) {
            layerOrders.remove(targetIndex);
        }
        if (layerAlphas.size() > targetIndex && targetIndex >= 0) {
            layerAlphas.remove(targetIndex);
        }
        if (targetIndex > 0) {
            currentFrame = targetIndex - 1;
        } else {
            currentFrame = 0;
        }
        // The top layer becomes current. lastFrame is passed as targetIndex, which never equals
        // the new frame's predecessor, so loadFrame reads the onion skin from a file. If no frame
        // remains, loadFrame is not called and layerBitmaps stays empty.
        if (layerIds.size() > currentFrame && currentFrame >= 0) {
            currentLayer = layerIds.get(currentFrame).size() - 1;
            loadFrame(currentFrame, targetIndex);
        }
    }


    /**
     * Draws bmp onto the current layer and, fully opaque, onto the composite at the selection's
     * top-left corner clamped to 0, then saves the layer. A null bitmap only triggers a redraw.
     */
    public void pasteBitmap(Bitmap bmp) {
        if (bmp != null) {
            Rect srcR = new Rect(Math.min(Math.max((int) selectionLeft, 0), Math.max((int) selectionRight, 0)), Math.min(Math.max((int) selectionTop, 0), Math.max((int) selectionBottom, 0)), bmp.getWidth(), bmp.getHeight());
            currentCanvas.drawBitmap(bmp, Math.min(Math.max((int) selectionLeft, 0), Math.max((int) selectionRight, 0)), Math.min(Math.max((int) selectionTop, 0), Math.max((int) selectionBottom, 0)), null);
            layerCanvas.drawBitmap(bmp, Math.min(Math.max((int) selectionLeft, 0), Math.max((int) selectionRight, 0)), Math.min(Math.max((int) selectionTop, 0), Math.max((int) selectionBottom, 0)), null);
            saveLayerState(currentFrame, currentLayer, false);
        }
        invalidate();
    }

    /**
     * Removes layer layerIndex from frame position targetIndex. Because layerBitmaps is changed
     * too, targetIndex is expected to be the current frame. With a positive actionCount and undo
     * on, the layer's file is pushed as an undo entry first. The composite is rebuilt and written
     * as the frame file, and layer files are not deleted.
     */
    public void removeLayer(int targetIndex, int layerIndex, int actionCount) {
        Rect rect2 = new Rect(0, 0, canvasWidth, canvasHeight);
        if (layerIds.size() > targetIndex && targetIndex >= 0 && frameIds.size() > targetIndex && layerIds.get(targetIndex).size() > layerIndex && layerIndex >= 0) {
            if (actionCount > 0) {
                BitmapStore store = new BitmapStore(context);
                Bitmap prevLayer = store.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(targetIndex)) + String.valueOf(layerIds.get(targetIndex).get(layerIndex))).setDirectory("all").load();
                UndoSnapshot historyData = null;
                if (undoManager != null) {
                    if (prevLayer != null) {
                        historyData = new UndoSnapshot(Bitmap.createBitmap(prevLayer), rect2);
                    }

                    undoManager.pushUndo(historyData, layerIndex, targetIndex, actionCount, layerBitmaps.size());
                }
            }
            if (layerBitmaps.size() > layerIndex) {
                layerBitmaps.remove(layerIndex);
            }
            if (layerIds.size() > targetIndex && layerIds.get(targetIndex).size() > layerIndex) {
                layerIds.get(targetIndex).remove(layerIndex);
            }
            if (layerOrders.size() > targetIndex && layerOrders.get(targetIndex).size() > layerIndex) {
                layerOrders.get(targetIndex).remove(layerIndex);
            }
            if (layerAlphas.size() > targetIndex && layerAlphas.get(targetIndex).size() > layerIndex) {
                layerAlphas.get(targetIndex).remove(layerIndex);
            }

        }
        // When the removed layer was current, the layer below it becomes current, or for the
        // bottom layer the one that takes its place.
        if (currentFrame == targetIndex && currentLayer == layerIndex) {
            currentLayer = Math.max(layerIndex - 1, 0);
            if (layerBitmaps.size() > currentLayer && currentLayer >= 0 && layerBitmaps.get(currentLayer) != null) {
                currentCanvas = new Canvas(layerBitmaps.get(currentLayer));
            }
        }
        if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
        if (layerIds.size() > currentFrame && currentFrame >= 0 && frameIds.size() > currentFrame) {
            for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                    if (layerAlphas.size() > currentFrame) {
                        layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                    }
                    if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                        layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                    }
                }
            }
        }
        saveFrameBitmap(currentFrame);
        invalidate();
    }


    /**
     * Redraws at once so the editing view replaces the playing frame.
     */
    public void stopAnimating() {
        animating = false;
        invalidate();
    }

    /**
     * Does not redraw on its own; frames appear as setCurrentFrameIndex invalidates the view.
     */
    public void startAnimating() {
        animating = true;
    }

    /**
     * Inserts at position targetIndex a frame that copies the frame before it. Each layer file is
     * copied under the new frame id with layer ids 0, 1, 2 and so on, keeping the same order
     * values and alphas. The composite is copied into the onion skin and written as the new
     * frame's file. layerBitmaps and the composite are kept, which matches the copies when the
     * frame before was current. relDraw true skips the redraw.
     */
    public void addFrame(int targetIndex, final int actionCount, boolean relDraw) {
        if (!animating) {
            currentFrame = targetIndex;
            final int previousFrame = targetIndex - 1;
            // For example, with frameIds [1, 2], counter 2 and targetIndex 2, the counter becomes
            // 3 and frameIds becomes [1, 2, 3].
            frameIdCounter++;
            if (layerIds.size() >= currentFrame && frameIds.size() >= currentFrame && currentFrame >= 0) {
                layerIds.add(currentFrame, new ArrayList<Integer>());
                frameIds.add(currentFrame, frameIdCounter);
                if (pendingSaveCounts.size() >= currentFrame) {
                    pendingSaveCounts.add(currentFrame, 0);
                }
                if (layerOrders.size() >= currentFrame) {
                    layerOrders.add(currentFrame, new ArrayList<Integer>());
                }
                if (layerAlphas.size() >= currentFrame) {
                    layerAlphas.add(currentFrame, new ArrayList<Integer>());
                }

                if (currentLayerBitmap != null) {
                    prevFrameBitmap = currentLayerBitmap.copy(currentLayerBitmap.getConfig(), true);
                    framePaintCanvas = new Canvas(prevFrameBitmap);
                }
                // The copy is made from files, not memory, so the previous frame's layer files
                // must be up to date. A failed copy is printed and leaves that layer without a
                // file.
                if (layerIds.size() > previousFrame && previousFrame >= 0 && frameIds.size() > previousFrame) {
                    for (int k = 0; k < layerIds.get(previousFrame).size(); k++) {
                        if (layerIds.size() > currentFrame) {
                            layerIds.get(currentFrame).add(k, k);
                        }

                        File sfile = new File(context.getDir("all", Context.MODE_PRIVATE), "bitmaps_layers" + String.valueOf(frameIds.get(previousFrame)) + String.valueOf(layerIds.get(previousFrame).get(k)));
                        File dfile = new File(context.getDir("all", Context.MODE_PRIVATE), "bitmaps_layers" + String.valueOf(frameIds.get(currentFrame)) + String.valueOf(layerIds.get(currentFrame).get(k)));
                        try {
                            FileCopier.copy(sfile, dfile);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (layerOrders.size() >= currentFrame) {
                            layerOrders.get(currentFrame).add(k, layerOrders.get(previousFrame).get(k));
                        }
                        if (layerAlphas.size() >= currentFrame) {
                            layerAlphas.get(currentFrame).add(k, layerAlphas.get(previousFrame).get(k));
                        }
                    }
                }
                if (actionCount > 0) {
                    // The entry gets a 1 x 1 rect, while its bitmap is a copy of the whole current
                    // layer.
                    Rect rect2 = new Rect(0, 0, 1, 1);
                    UndoSnapshot historyData = null;
                    if (undoManager != null) {
                        if (layerBitmaps.size() > currentLayer && currentLayer >= 0 && layerBitmaps.get(currentLayer) != null) {
                            historyData = new UndoSnapshot(Bitmap.createBitmap(layerBitmaps.get(currentLayer)), rect2);
                        }
                        undoManager.pushUndo(historyData, currentLayer, currentFrame, actionCount, layerBitmaps.size());
                    }
                }
            }
            saveFrameBitmap(currentFrame);
            if (!relDraw) {
                invalidate();
            }
        }
    }

    /**
     * Draws the bitmap at the origin onto the current layer, and also onto the composite when
     * bCombine is true, then writes the layer through saveLayerAsync. No undo entry is made. The
     * composite draw uses layerPaint with whatever alpha it last had.
     */
    public void saveUndoRectAsync(final Bitmap bitmap, final boolean bCombine) {
        if (bitmap != null && !bitmap.isRecycled() && currentCanvas != null && layerCanvas != null) {
            currentCanvas.drawBitmap(bitmap, 0f, 0f, null);
            if (bCombine) {
                layerCanvas.drawBitmap(bitmap, 0f, 0f, layerPaint);
            }
        }
        saveLayerAsync(currentFrame, currentLayer);
        invalidate();
    }

    /**
     * Loads the current frame's file for layerIndex, or returns null for an unknown layer.
     */
    public Bitmap getLayerBitmap(int layerIndex, int targetIndex) {
        if (frameIds.size() > currentFrame && currentFrame >= 0 && layerIds.size() > currentFrame && currentFrame >= 0 && layerIds.get(currentFrame).size() > layerIndex && layerIndex >= 0) {
            BitmapStore store = new BitmapStore(context);
            return store.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(currentFrame)) + String.valueOf(layerIds.get(currentFrame).get(layerIndex))).setDirectory("all").load();
        }
        return null;
    }

    /**
     * layerIndex is the insertion index into layerBitmaps. When it is out of range, the bitmap is
     * drawn onto whatever layer currentCanvas targets.
     */
    public void insertLayerBitmap(Bitmap layerBitmap, int frameIndex, int layerIndex) {
        if (layerBitmap != null) {
            Bitmap blankLayer = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            // Only layerBitmaps grows here; layerIds, layerOrders and layerAlphas are left as they
            // are. insertLayerAt is the method that updates those without adding a bitmap.
            if (layerBitmaps.size() >= layerIndex && layerIndex >= 0) {
                layerBitmaps.add(layerIndex, blankLayer);
                currentCanvas = new Canvas(layerBitmaps.get(layerIndex));
            }
            currentCanvas.drawBitmap(layerBitmap, 0f, 0f, null);
        }
    }

    /**
     * Scales the current frame's composite, not a single layer, to the given size with filtering;
     * returns null when there is no composite.
     */
    public Bitmap getScaledLayer(int scaleWidth, int scaleHeight) {
        Bitmap bmp = null;
        if (currentLayerBitmap != null) {
            bmp = Bitmap.createScaledBitmap(currentLayerBitmap, scaleWidth, scaleHeight, true);
        }
        return bmp;
    }

    /**
     * Writes the bitmap as the first layer of frame position frameIndex, then copies that file as the
     * frame's composite. A save error is printed and the copy is still attempted.
     */
    public void saveLayerToFile(Bitmap bitmap, int frameIndex) {
        // The frame's first layer id is used, so the frame must hold at least one layer.
        if (frameIds.size() > frameIndex && frameIndex >= 0 && layerIds.size() > frameIndex) {
            try {
                BitmapStore storeB = new BitmapStore(context);
                storeB.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(frameIndex)) + String.valueOf(layerIds.get(frameIndex).get(0))).setDirectory("all").save(bitmap);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            File sfile = new File(context.getDir("all", Context.MODE_PRIVATE), "bitmaps_layers" + String.valueOf(frameIds.get(frameIndex)) + String.valueOf(layerIds.get(frameIndex).get(0)));
            File dfile = new File(context.getDir("all", Context.MODE_PRIVATE), "bitmaps_frames" + String.valueOf(frameIds.get(frameIndex)));
            try {
                FileCopier.copy(sfile, dfile);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 for an unknown frame position.
     */
    public int getLayerCount(int targetIndex) {
        if (layerIds.size() > targetIndex && targetIndex >= 0) {
            return layerIds.get(targetIndex).size();
        }
        return 0;
    }

    /**
     * alpha is the paint alpha from 0 to 255, and the bitmap is stretched to fill the whole
     * canvas.
     */
    public void drawBitmapWithAlpha(Bitmap bitmap, boolean bCombine, int alpha, int promotion2, int promotion3) {
        Paint p = new Paint();
        p.setAlpha(alpha);
        Rect rect = new Rect(0, 0, canvasWidth, canvasHeight);
        if (bitmap != null && !bitmap.isRecycled() && currentCanvas != null && layerCanvas != null) {
            currentCanvas.drawBitmap(bitmap, null, rect, p);
            if (bCombine) {
                layerCanvas.drawBitmap(bitmap, null, rect, p);
            }
        }
        // The layer is written on its own thread through saveLayerAsync, outside the pending
        // counts, even when nothing was drawn.
        saveLayerAsync(currentFrame, currentLayer);
        invalidate();
    }

    /**
     * The current frame uses the in-memory composite. The frame whose composite performAction has
     * just rebuilt uses tempBitmap until its file is written; any other frame uses the frame file.
     */
    public Bitmap getScaledFrame(float scaleFactor, int scaleWidth, int scaleHeight, int frameIndex) {
        Bitmap fullSizeBitmap = null;
        if (frameIndex == currentFrame) {
            fullSizeBitmap = currentLayerBitmap;
        } else if (tempBitmap != null && getFrameId(frameIndex) == tempFrameId) {
            fullSizeBitmap = tempBitmap;
        } else {
            if (frameIds.size() > frameIndex && frameIndex >= 0) {
                BitmapStore storeB = new BitmapStore(context);
                fullSizeBitmap = storeB.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(frameIndex))).setDirectory("all").load();
            }
        }
        Bitmap bmp = null;
        if (fullSizeBitmap != null) {
            bmp = Bitmap.createScaledBitmap(fullSizeBitmap, scaleWidth, scaleHeight, true);
        }
        return bmp;
    }

    /**
     * Does what saveLayerToFile does, except that an exception from the save is not caught here; a
     * failed copy is still only printed.
     */
    public void saveLayerFiles(Bitmap bitmap, int frameIndex) {
        if (frameIds.size() > frameIndex && frameIndex >= 0) {
            if (layerIds.size() > frameIndex) {
                BitmapStore storeB = new BitmapStore(context);
                storeB.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(frameIndex)) + String.valueOf(layerIds.get(frameIndex).get(0))).setDirectory("all").save(bitmap);
            }
        }
        if (frameIds.size() > frameIndex && frameIndex >= 0) {
            if (layerIds.size() > frameIndex) {
                File sfile = new File(context.getDir("all", Context.MODE_PRIVATE), "bitmaps_layers" + String.valueOf(frameIds.get(frameIndex)) + String.valueOf(layerIds.get(frameIndex).get(0)));
                File dfile = new File(context.getDir("all", Context.MODE_PRIVATE), "bitmaps_frames" + String.valueOf(frameIds.get(frameIndex)));

                try {
                    FileCopier.copy(sfile, dfile);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Each canvas is bound to one bitmap: framePaintCanvas to prevFrameBitmap, currentCanvas to
     * the current layer, layerCanvas to currentLayerBitmap, and overlayCanvas to selectionOverlay.
     * Whenever one of those bitmaps is replaced, its canvas must be rebuilt, or drawing keeps
     * going to the old bitmap.
     */
    private Canvas framePaintCanvas;
    private Canvas currentCanvas;
    private Canvas layerCanvas;
    private Canvas overlayCanvas;

    /**
     * Returns the position itself when it is out of range.
     */
    public int getFrameId(int frameIndex) {
        if (frameIds.size() > frameIndex && frameIndex >= 0) {
            return frameIds.get(frameIndex);
        }
        return frameIndex;
    }

    /**
     * Makes targetIndex current. It rebuilds the onion skin, reloads every layer from its file and
     * restores the composite from the frame file. lastFrame is the previously current frame:
     * when that is the frame before, its in-memory composite is reused instead of reading its
     * file.
     */
    public void loadFrame(int targetIndex, int lastFrame) {
        currentFrame = targetIndex;
        // Cleared first, so a missing previous frame file leaves an empty onion skin rather than
        // the old one.
        if (prevFrameBitmap != null) prevFrameBitmap.eraseColor(0);
        final int previousFrame = targetIndex - 1;
        if (frameIds.size() > previousFrame && previousFrame >= 0) {
            if (previousFrame == lastFrame && currentLayerBitmap != null) {
                prevFrameBitmap = currentLayerBitmap.copy(currentLayerBitmap.getConfig(), true);
                framePaintCanvas = new Canvas(prevFrameBitmap);
            } else {
                BitmapStore storeB = new BitmapStore(context);
                Bitmap prevFrameBmp = storeB.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(previousFrame))).setDirectory("all").load();
                if (prevFrameBmp != null) {
                    framePaintCanvas.drawBitmap(prevFrameBmp, 0f, 0f, null);
                }
            }
        }
        // The old frame's layers are dropped before the new ones are read; any change in them not
        // yet queued for saving is lost here.
        layerBitmaps.clear();
        if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
        if (frameIds.size() > currentFrame && currentFrame >= 0) {
            if (layerIds.size() > currentFrame) {
                currentLayer = layerIds.get(currentFrame).size() - 1;
            }
            if (layerIds.size() > currentFrame && layerIds.get(currentFrame).size() > currentLayer && currentLayer >= 0) {
                BitmapStore storeB2 = new BitmapStore(context);
                Bitmap fullFrameBitmap = storeB2.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(currentFrame))).setDirectory("all").load();
                if (fullFrameBitmap != null) {
                    // The composite is restored from the frame file instead of being rebuilt from
                    // the layers.
                    layerCanvas.drawBitmap(fullFrameBitmap, 0f, 0f, null);
                }
                for (int layerIndex = 0; layerIndex < layerIds.get(currentFrame).size(); layerIndex++) {
                    BitmapStore storeB3 = new BitmapStore(context);
                    Bitmap layerBitmap = storeB3.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(currentFrame)) + String.valueOf(layerIds.get(currentFrame).get(layerIndex))).setDirectory("all").load();
                    // Each layer is copied into a fresh canvas-sized ARGB_8888 bitmap that a
                    // Canvas can draw into, and a missing file leaves that layer transparent.
                    Bitmap blankLayer = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                    layerBitmaps.add(layerIndex, blankLayer);
                    currentCanvas = new Canvas(layerBitmaps.get(layerIndex));
                    if (layerBitmap != null) currentCanvas.drawBitmap(layerBitmap, 0f, 0f, null);
                }
            }
        }
        // Binds all three canvases to the current layer, the composite and the onion skin.
        if (layerBitmaps.size() > currentLayer && currentLayer >= 0 && layerBitmaps.get(currentLayer) != null && currentLayerBitmap != null && prevFrameBitmap != null) {
            currentCanvas = new Canvas(layerBitmaps.get(currentLayer));
            layerCanvas = new Canvas(currentLayerBitmap);
            framePaintCanvas = new Canvas(prevFrameBitmap);
        }
        // A translucent current layer needs the overlay of the other visible layers for onDraw;
        // alpha 180 gives 75 here. At full alpha, the overlay is not rebuilt.
        int layerTransparency = 0;
        if (layerAlphas.size() > currentFrame && currentFrame >= 0 && layerAlphas.get(currentFrame).size() > currentLayer && currentLayer >= 0) {
            layerTransparency = 255 - layerAlphas.get(currentFrame).get(currentLayer);
        }
        if (layerTransparency > 0) {
            if (selectionOverlay != null) selectionOverlay.eraseColor(0);
            if (layerIds.size() > currentFrame && currentFrame >= 0) {
                for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                    if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                        if (layerAlphas.size() > currentFrame && currentFrame >= 0) {
                            layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                        }
                        if (layerBitmaps.size() > k && currentLayer != k && layerBitmaps.get(k) != null) {
                            overlayCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                        }
                    }
                }
            }
        }
        invalidate();
    }

    /**
     * Returns the live in-memory bitmap, so drawing on it changes the layer; returns null past the
     * end of the list.
     */
    public Bitmap getLayerBitmapAt(int layerIndex) {
        if (layerBitmaps.size() > layerIndex) {
            return layerBitmaps.get(layerIndex);
        }
        return null;
    }

    /**
     * Makes a frame and layer current and restores the onion skin and composite from their files.
     * layerBitmaps is not reloaded, so it must already hold that frame's layers, as when only the
     * layer changes.
     */
    public void selectFrameAndLayer(int frame, int layer) {
        currentFrame = frame;
        currentLayer = layer;
        if (layerBitmaps.size() > currentLayer && currentLayer >= 0 && layerBitmaps.get(currentLayer) != null && currentLayerBitmap != null && prevFrameBitmap != null) {
            currentCanvas = new Canvas(layerBitmaps.get(currentLayer));
            layerCanvas = new Canvas(currentLayerBitmap);
            framePaintCanvas = new Canvas(prevFrameBitmap);
        }
        // The onion skin is cleared after the canvases are rebound, so framePaintCanvas draws into
        // the cleared bitmap.
        if (prevFrameBitmap != null) prevFrameBitmap.eraseColor(0);
        final int previousFrame = currentFrame - 1;
        if (frameIds.size() > previousFrame && previousFrame >= 0) {
            BitmapStore storeB = new BitmapStore(context);
            Bitmap prevFrameBmp = storeB.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(previousFrame))).setDirectory("all").load();
            if (prevFrameBmp != null) {
                framePaintCanvas.drawBitmap(prevFrameBmp, 0f, 0f, null);
            }
        }
        if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
        if (frameIds.size() > currentFrame && currentFrame >= 0) {
            BitmapStore storeB = new BitmapStore(context);
            Bitmap fullFrameBitmap = storeB.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(currentFrame))).setDirectory("all").load();
            if (fullFrameBitmap != null) {
                if (layerCanvas != null) {
                    layerCanvas.drawBitmap(fullFrameBitmap, 0f, 0f, null);
                }
            }
        }
        int layerTransparency = 0;
        if (layerAlphas.size() > currentFrame && currentFrame >= 0 && layerAlphas.get(currentFrame).size() > currentLayer && currentLayer >= 0) {
            layerTransparency = 255 - layerAlphas.get(currentFrame).get(currentLayer);
        }
        if (layerTransparency > 0) {
            if (selectionOverlay != null) selectionOverlay.eraseColor(0);
            if (layerIds.size() > currentFrame && currentFrame >= 0) {
                for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                    if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                        if (layerAlphas.size() > currentFrame && currentFrame >= 0) {
                            layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                        }
                        if (layerBitmaps.size() > k && currentLayer != k && layerBitmaps.get(k) != null) {
                            overlayCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                        }
                    }
                }
            }
        }
        invalidate();
    }

    /**
     * Background write of a copy of the live composite as the frame file, so later drawing does
     * not change what is written; it waits its turn on the save thread, and failures are only
     * printed. It counts as a pending save of the frame until written, like saveLayerState.
     */
    public void saveFrameBitmap(final int frameIndex) {
        saveStarted(frameIndex, 1);
        final Bitmap frameBitmap = currentLayerBitmap == null ? null : currentLayerBitmap.copy(Bitmap.Config.ARGB_8888, false);
        saveExecutor.execute(new Runnable() {
            public void run() {
                try {
                    if (frameIds.size() > frameIndex && frameIndex >= 0 && frameBitmap != null) {
                        BitmapStore storeB = new BitmapStore(context);
                        storeB.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(frameIndex))).setDirectory("all").save(frameBitmap);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    // Lowering the count in finally keeps a failed write from leaving the frame
                    // reported as unsaved forever.
                    saveStarted(frameIndex, -1);
                }
            }
        });
    }

    /**
     * Returns a tenth-size copy of one layer of the current frame, for example 108 x 192 for a
     * 1080 x 1920 canvas; any other frame gives null.
     */
    public Bitmap getFrameBitmap(int frameIndex, int layerIndex) {
        Bitmap layerBmp = null;
        if (frameIndex == currentFrame && layerBitmaps.size() > layerIndex && layerIndex >= 0) {
            layerBmp = layerBitmaps.get(layerIndex);
        }
        Bitmap bmp = null;
        if (layerBmp != null) {
            bmp = Bitmap.createScaledBitmap(layerBmp, canvasWidth / 10, canvasHeight / 10, true);
        }
        return bmp;
    }

    /**
     * Falls back to layerIndex itself when the frame or layer is out of range.
     */
    public int getLayerId(int index, int layerIndex) {
        if (layerIds.size() > index && index >= 0 && layerIds.get(index).size() > layerIndex && layerIndex >= 0) {
            return layerIds.get(index).get(layerIndex);
        }
        return layerIndex;
    }

    /**
     * Fits the canvas width to previewWidth and makes that the zoom resetZoom returns to; 540 over
     * 1080 gives 0.5.
     */
    public void setScale(int previewWidth, int previewHeight) {
        scaleFactor = (float) previewWidth / canvasWidth;
        fitScale = (float) previewWidth / canvasWidth;
        invalidate();
    }

    /**
     * Leaving text mode stamps the text into the current layer and the composite at textX/textY,
     * then saves the layer. The text size on layerPaint is whatever onDraw last set, textSize
     * times textScale, so the stamp matches the last preview.
     */
    public boolean toggleTextMode() {
        textMode = !textMode;
        if (!textMode) {
            currentCanvas.drawText(textContent, textX, textY, layerPaint);
            layerCanvas.drawText(textContent, textX, textY, layerPaint);
            if (currentFrame >= 0 && currentLayer >= 0) {
                saveLayerState(currentFrame, currentLayer, true);
            }
        }
        return textMode;
    }

    public boolean toggleGrid() {
        gridVisible = !gridVisible;
        invalidate();
        return gridVisible;
    }

    /**
     * Stores the stroke parameters in view coordinates. At ACTION_DOWN, onTouchEvent maps start,
     * anchor and anchorSize into canvas units with the current zoom, while brushSize is passed on
     * unchanged.
     */
    public void setBrushState(float startX, float startY, boolean shapeFill, float brushSize,
                              boolean shapeDashed, float anchorSize, float anchorX, float anchorY, int anchorMode) {
        this.startX = startX;
        this.startY = startY;
        this.shapeFill = shapeFill;
        this.brushSize = brushSize;
        this.shapeDashed = shapeDashed;
        this.anchorSize = anchorSize;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorMode = anchorMode;
    }

    float brushSize;
    /**
     * Pointer positions in view coordinates from the previous event; ScaleListener uses their
     * midpoint as the zoom focus.
     */
    private float[] touchX = new float[2];
    private float[] touchY = new float[2];

    /**
     * Handles pinch zoom and two-finger pan. The scale detector is fed before touchX/touchY are
     * updated, so both the zoom focus and the pan delta are measured from the previous event. Pan
     * is skipped in text mode, where a pinch resizes the text instead. The view is clamped and
     * redrawn after every event.
     */
    public boolean handleMultiTouch(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            if (event.getPointerCount() == 1) {
                return false;
            }
        }
        if (event.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(event);
            final int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    final int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex == -1) break;
                    if (!textMode) {
                        // Pans by how far the two pointers' midpoint moved since the previous
                        // event, so a pinch keeps its centre under the fingers.
                        final float dx = (event.getX(0) + event.getX(1) - touchX[0] - touchX[1]) / 2;
                        final float dy = (event.getY(0) + event.getY(1) - touchY[0] - touchY[1]) / 2;
                        translationX += dx;
                        translationY += dy;
                    }
                    break;
            }
        }
        // Lifting the last finger ends the multi-touch phase and tells the tool that no stroke is
        // in progress.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            toolManager.setDrawing(false);
            multiTouch = false;
        }
        touchX[0] = event.getX(0);
        touchY[0] = event.getY(0);
        if (event.getPointerCount() > 1) {
            touchX[1] = event.getX(1);
            touchY[1] = event.getY(1);
        }
        clampTranslation();
        invalidate();
        return true;
    }

    /**
     * Pops the top undo entry, pushes onto redo the pixels it will overwrite, pastes it back, and
     * then drops the entry's layer, frame, action and layer-count records. buildUndoSnapshot and
     * performAction read those records, so the drops must come last. Returns false with an empty
     * stack or while a stroke is in progress.
     */
    public boolean undo() {
        if (undoManager == null) {
            throw new IllegalStateException("Undo functionality is disable" + " you can enable it by calling setUndoAndRedoEnable(true)");
        }
        if (undoManager.isUndoEmpty() || toolManager.isDrawing()) {
            return false;
        }
        UndoSnapshot historyData = null;
        historyData = undoManager.popUndo();

        UndoSnapshot redoData = buildUndoSnapshot(historyData, true);
        undoManager.pushRedo(redoData, undoManager.getUndoLayer(), undoManager.getUndoFrame(), undoManager.getUndoAction(), undoManager.getUndoLayerCount());
        performAction(historyData, true);
        undoManager.dropUndoLayer();
        undoManager.dropUndoFrame();
        undoManager.dropUndoAction();
        undoManager.dropUndoLayerCount();

        return true;
    }

    /**
     * Marks the layer hidden in the current frame by setting its order to its own index, rebuilds
     * the composite without it, and writes the frame file. The layer file is unchanged.
     */
    public void hideLayer(int layerIndex) {
        if (layerOrders.size() > currentFrame && currentFrame >= 0) {
            if (layerOrders.get(currentFrame).size() > layerIndex && layerIndex >= 0) {
                layerOrders.get(currentFrame).set(layerIndex, layerIndex);
            }
        }
        if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
        if (layerIds.size() > currentFrame && currentFrame >= 0) {
            for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                    if (layerAlphas.size() > currentFrame) {
                        layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                    }
                    if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                        layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                    }
                }
            }
        }
        if (currentLayerBitmap != null) {
            saveFrameBitmap(currentFrame);
        }
        invalidate();
    }

    /**
     * This and the undo and redo accessors below delegate to undoManager, so undo must be enabled
     * first.
     */
    public int getUndoLayerCount() {
        return undoManager.getUndoLayerCount();
    }

    public int getUndoFrame() {
        return undoManager.getUndoFrame();
    }

    public boolean canRedo() {
        if (undoManager == null) {
            throw new IllegalStateException("Undo functionality is disable" + " you can enable it by calling setUndoAndRedoEnable(true)");
        }
        return !undoManager.isRedoEmpty();
    }

    public int getUndoLayer() {
        return undoManager.getUndoLayer();
    }

    public boolean canUndo() {
        if (undoManager == null) {
            throw new IllegalStateException("Undo functionality is disable" + " you can enable it by calling setUndoAndRedoEnable(true)");
        }
        return !undoManager.isUndoEmpty();
    }

    public int getUndoSize() {
        return this.undoManager.getUndoSize();
    }

    /**
     * Returns false for out-of-range indices or when the order equals the index; any other order
     * value, such as 800 or 1000, means visible.
     */
    public boolean isLayerVisible(int targetIndex, int layerIndex) {
        if (!(layerOrders.size() > targetIndex) || !(targetIndex >= 0)) {
            return false;
        }
        if (!(layerOrders.get(targetIndex).size() > layerIndex) || !(layerIndex >= 0)) {
            return false;
        }
        if (layerIndex == layerOrders.get(targetIndex).get(layerIndex)) {
            return false;
        }
        return true;
    }

    public int getUndoAction() {
        return undoManager.getUndoAction();
    }

    public void incrementDrawCount() {
        drawCount++;
    }

    /**
     * Returns 255 for out-of-range indices.
     */
    public int getLayerAlpha(int index, int layerIndex) {
        if (layerAlphas.size() > index && index >= 0 && layerAlphas.get(index).size() > layerIndex && layerIndex >= 0) {
            return layerAlphas.get(index).get(layerIndex);
        }
        return 255;
    }

    /**
     * Marks the layer visible with order 1000, rebuilds the composite, and writes the frame file.
     */
    public void showLayer(int layerIndex) {
        if (layerOrders.size() > currentFrame && currentFrame >= 0) {
            if (layerOrders.get(currentFrame).size() > layerIndex && layerIndex >= 0) {
                layerOrders.get(currentFrame).set(layerIndex, 1000);
            }
        }
        if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
        if (layerIds.size() > currentFrame && currentFrame >= 0) {
            for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                    if (layerAlphas.size() > currentFrame) {
                        layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                    }
                    if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                        layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                    }
                }
            }
        }
        saveFrameBitmap(currentFrame);
        invalidate();
    }

    /**
     * Stores the alpha, then rebuilds both the composite and the overlay of the other layers in
     * one pass and writes the frame file. Alpha is applied only at draw time, so the layer files
     * need no rewrite.
     */
    public void setLayerAlpha(int frameIndex, int layerIndex, int alphaValue) {
        if (selectionOverlay != null) selectionOverlay.eraseColor(0);
        if (layerAlphas.size() > frameIndex && frameIndex >= 0 && layerAlphas.get(frameIndex).size() > layerIndex && layerIndex >= 0) {
            layerAlphas.get(frameIndex).set(layerIndex, alphaValue);
        }
        if (currentLayerBitmap != null) currentLayerBitmap.eraseColor(0);
        if (layerIds.size() > currentFrame && currentFrame >= 0) {
            for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                    if (layerAlphas.size() > currentFrame && currentFrame >= 0) {
                        layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                    }
                    if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                        layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                        if (currentLayer != k) {
                            overlayCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                        }
                    }
                }
            }
        }
        saveFrameBitmap(currentFrame);
        invalidate();
    }

    /**
     * Returns true when no frame has a pending save, including when there are no frames.
     */
    public boolean allFramesSaved() {
        for (Integer count : pendingSaveCounts) {
            if (count > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the alpha only; unlike setLayerAlpha, nothing is redrawn or saved.
     */
    public void setAlphaValue(int index, int layerIndex, int alpha) {
        if (layerAlphas.size() > index && index >= 0 && layerAlphas.get(index).size() > layerIndex && layerIndex >= 0) {
            layerAlphas.get(index).set(layerIndex, alpha);
        }
    }

    /**
     * Marks the layer hidden, its order equal to its index. Like setAlphaValue, it changes only
     * the stored value; nothing is redrawn or saved.
     */
    public void setHiddenValue(int index, int layerIndex) {
        if (layerOrders.size() > index && index >= 0 && layerOrders.get(index).size() > layerIndex && layerIndex >= 0) {
            layerOrders.get(index).set(layerIndex, layerIndex);
        }
    }

    /**
     * Out-of-range positions count as saved, as do counts at or below zero.
     */
    public boolean isFrameSaved(int frameIndex) {
        if ((pendingSaveCounts.size() <= frameIndex)
                || !(frameIndex >= 0)) {
            return true;
        }
        if (((pendingSaveCounts.get(frameIndex) <= 0))) {
            return true;
        }
        return false;
    }

    /**
     * Inserts a blank one-layer frame at position targetIndex and makes it current; returns false
     * while animating or for an out-of-range position. The new layer has id 0, order 800 and alpha
     * 255, layerBitmaps is replaced by one blank bitmap, and the composite is cleared. A positive
     * actionCount pushes an undo entry with layer count 1, and any non-zero actionCount saves the
     * new layer. bBusy true skips the redraw.
     */
    public boolean addFrameWithLayer(int targetIndex, final int actionCount,
                                     boolean relDraw, boolean bBusy) {
        if (!animating) {
            currentFrame = targetIndex;
            frameIdCounter++;
            if (layerIds.size() >= currentFrame && frameIds.size() >= currentFrame && currentFrame >= 0) {
                layerIds.add(currentFrame, new ArrayList<Integer>());
                layerIds.get(currentFrame).add(0, 0);
                frameIds.add(currentFrame, frameIdCounter);
                if (prevFrameBitmap != null) {
                    prevFrameBitmap.eraseColor(0);
                }
                // The onion skin is read from the previous frame's file only when relDraw is set
                // and that frame has no pending saves, meaning its file is current. Otherwise the
                // current composite is copied, which is the previous frame's composite when that
                // frame was current.
                if (relDraw && (isFrameSaved(targetIndex - 1))) {

                    if (frameIds.size() > currentFrame - 1 && currentFrame - 1 >= 0) {
                        BitmapStore storeB = new BitmapStore(context);
                        Bitmap prevFrameBmp = storeB.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(currentFrame - 1))).setDirectory("all").load();

                        if (prevFrameBmp != null) {
                            framePaintCanvas.drawBitmap(prevFrameBmp, 0f, 0f, null);
                        }
                    }
                } else {
                    if (currentLayerBitmap != null) {
                        prevFrameBitmap = currentLayerBitmap.copy(currentLayerBitmap.getConfig(), true);
                    }
                }
                if (currentLayerBitmap != null) {
                    currentLayerBitmap.eraseColor(0);
                }
                layerBitmaps.clear();
                Bitmap blankLayer = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                layerBitmaps.add(blankLayer);
                if (layerBitmaps.get(0) != null && currentLayerBitmap != null && prevFrameBitmap != null) {
                    currentCanvas = new Canvas(layerBitmaps.get(0));
                    layerCanvas = new Canvas(currentLayerBitmap);
                    framePaintCanvas = new Canvas(prevFrameBitmap);
                }
                if (pendingSaveCounts.size() >= currentFrame) {
                    pendingSaveCounts.add(currentFrame, 0);
                }
                if (layerOrders.size() >= currentFrame) {
                    layerOrders.add(currentFrame, new ArrayList<Integer>());
                    layerOrders.get(currentFrame).add(0, 800);
                }
                if (layerAlphas.size() >= currentFrame) {
                    layerAlphas.add(currentFrame, new ArrayList<Integer>());
                    layerAlphas.get(currentFrame).add(0, 255);
                }
                currentLayer = 0;
                if (actionCount > 0) {
                    Rect rect2 = new Rect(0, 0, 1, 1);
                    UndoSnapshot historyData = null;
                    if (undoManager != null) {
                        if (layerBitmaps.size() > currentLayer && currentLayer >= 0 && layerBitmaps.get(currentLayer) != null) {
                            historyData = new UndoSnapshot(Bitmap.createBitmap(layerBitmaps.get(currentLayer)), rect2);
                        }
                        undoManager.pushUndo(historyData, currentLayer, currentFrame, actionCount, 1);
                    }
                }
                if (!bBusy) {
                    invalidate();
                }
                if (actionCount != 0) {
                    saveLayerState(currentFrame, currentLayer, false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Adds list entries for a one-layer frame at position targetIndex and makes it current,
     * without touching any bitmap or file. Position 0 takes frameIdCounter's current value, while
     * other positions raise the counter first. The layer is stored visible, with order 8000 and
     * alpha 255.
     */
    public void addEmptyFrame(final int targetIndex) {
        if (!animating) {
            currentFrame = targetIndex;
            currentLayer = 0;
            if (targetIndex > 0) {
                frameIdCounter++;
            }
            if (layerIds.size() >= currentFrame && frameIds.size() >= currentFrame && currentFrame >= 0) {
                layerIds.add(currentFrame, new ArrayList<Integer>());
                layerIds.get(currentFrame).add(0, 0);
                frameIds.add(currentFrame, frameIdCounter);
                if (pendingSaveCounts.size() >= currentFrame) {
                    pendingSaveCounts.add(currentFrame, 0);
                }
                if (layerOrders.size() >= currentFrame) {
                    layerOrders.add(currentFrame, new ArrayList<Integer>());
                    layerOrders.get(currentFrame).add(0, 8000);
                }
                if (layerAlphas.size() >= currentFrame) {
                    layerAlphas.add(currentFrame, new ArrayList<Integer>());
                    layerAlphas.get(currentFrame).add(0, 255);
                }

            }
        }
    }

    /**
     * Like addEmptyFrame, but also copies the composite into the onion skin and then clears the
     * composite; layerBitmaps is left unchanged.
     */
    public void addFrameCopy(final int targetIndex) {
        if (!animating) {
            currentFrame = targetIndex;
            currentLayer = 0;
            if (targetIndex > 0) {
                frameIdCounter++;
            }
            if (layerIds.size() >= currentFrame && frameIds.size() >= currentFrame && currentFrame >= 0) {
                layerIds.add(currentFrame, new ArrayList<Integer>());
                layerIds.get(currentFrame).add(0, 0);
                frameIds.add(currentFrame, frameIdCounter);
                if (currentLayerBitmap != null) {
                    prevFrameBitmap = currentLayerBitmap.copy(currentLayerBitmap.getConfig(), true);
                    framePaintCanvas = new Canvas(prevFrameBitmap);
                }
                if (currentLayerBitmap != null) {
                    currentLayerBitmap.eraseColor(0);
                }
                if (pendingSaveCounts.size() >= currentFrame) {
                    pendingSaveCounts.add(currentFrame, 0);
                }
                if (layerOrders.size() >= currentFrame) {
                    layerOrders.add(currentFrame, new ArrayList<Integer>());
                    layerOrders.get(currentFrame).add(0, 8000);
                }
                if (layerAlphas.size() >= currentFrame) {
                    layerAlphas.add(currentFrame, new ArrayList<Integer>());
                    layerAlphas.get(currentFrame).add(0, 255);
                }

            }
        }
    }

    /**
     * Adds list entries for a one-layer frame with a new id, order 800 and alpha 255, and reports
     * whether the position was valid. No bitmap or file is touched.
     */
    public boolean addFrameReturning(final int targetIndex) {
        if (!animating) {
            currentFrame = targetIndex;
            frameIdCounter++;
            if (layerIds.size() >= currentFrame && frameIds.size() >= currentFrame && currentFrame >= 0) {
                layerIds.add(currentFrame, new ArrayList<Integer>());
                layerIds.get(currentFrame).add(0, 0);
                frameIds.add(currentFrame, frameIdCounter);
                if (pendingSaveCounts.size() >= currentFrame) {
                    pendingSaveCounts.add(currentFrame, 0);
                }
                if (layerOrders.size() >= currentFrame) {
                    layerOrders.add(currentFrame, new ArrayList<Integer>());
                    layerOrders.get(currentFrame).add(0, 800);
                }
                if (layerAlphas.size() >= currentFrame) {
                    layerAlphas.add(currentFrame, new ArrayList<Integer>());
                    layerAlphas.get(currentFrame).add(0, 255);
                }
                return true;
            }
        }
        return false;
    }

    public boolean getAnimating() {
        return animating;
    }

    public BrushSettings getBrushSettings() {
        return brushes.getBrushSettings();
    }

    BrushManager getBrushes() {
        return brushes;
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public int getCurrentLayer() {
        return currentLayer;
    }

    /**
     * Returns a tenth-size copy of the current layer, or null when it is missing or recycled.
     */
    public Bitmap getCurrentMiniLayer() {
        Bitmap bmp = null;
        if (layerBitmaps.size() > currentLayer && currentLayer >= 0 && layerBitmaps.get(currentLayer) != null) {
            if (!layerBitmaps.get(currentLayer).isRecycled()) {
                bmp = Bitmap.createScaledBitmap(layerBitmaps.get(currentLayer), canvasWidth / 10, canvasHeight / 10, true);
            }
        }
        return bmp;
    }

    public int getDrawingBackground() {
        return drawingBackground;
    }

    public float getDrawingTranslationX() {
        return translationX;
    }

    public float getDrawingTranslationY() {
        return translationY;
    }

    /**
     * Number of frames, taken from layerIds.
     */
    public int getFrameSize() {
        return (layerIds.size());
    }

    public float getScaleFactor() {
        return (scaleFactor);
    }

    /**
     * Inserts a blank layer at insertPos of frame targetIndex, gives it a new id, and makes it
     * current. actionCount 99 is treated as 1. A positive value pushes an undo entry and any
     * non-zero value writes the layer, so 0 does neither and a negative value saves without undo.
     * relDraw true adds the layer hidden, with its order equal to its index; otherwise its order
     * is 800.
     */
    public void insertLayerAndFill(final int targetIndex, final int insertPos,
                                   final int actionCount, boolean relDraw) {
        if (!animating) {
            currentLayer = insertPos;
            currentFrame = targetIndex;
            layerIdCounter++;
            final int finalStatus = actionCount == 99 ? 1 : actionCount;
            if (layerIds.size() > currentFrame && currentFrame >= 0 && layerIds.get(currentFrame).size() >= currentLayer && currentLayer >= 0) {
                layerIds.get(currentFrame).add(currentLayer, layerIdCounter);
                Bitmap blankLayer = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                // The bitmap goes into layerBitmaps at the same index as its id, which assumes
                // targetIndex is the current frame.
                if (layerBitmaps.size() >= currentLayer && currentLayer >= 0) {
                    layerBitmaps.add(currentLayer, blankLayer);
                    if (layerBitmaps.get(currentLayer) != null) {
                        currentCanvas = new Canvas(layerBitmaps.get(currentLayer));
                    }
                    if (finalStatus > 0) {
                        Rect rect2 = new Rect(0, 0, 1, 1);
                        UndoSnapshot historyData = null;
                        if (undoManager != null) {
                            if (layerBitmaps.size() > currentLayer && layerBitmaps.get(currentLayer) != null) {
                                historyData = new UndoSnapshot(Bitmap.createBitmap(layerBitmaps.get(currentLayer)), rect2);
                            }
                            undoManager.pushUndo(historyData, currentLayer, currentFrame, finalStatus, layerBitmaps.size());
                        }
                    }
                }
            }
            if (layerOrders.size() > currentFrame && currentFrame >= 0 && layerOrders.get(currentFrame).size() >= currentLayer && currentLayer >= 0) {
                if (relDraw) {
                    layerOrders.get(currentFrame).add(currentLayer, currentLayer);
                } else {
                    layerOrders.get(currentFrame).add(currentLayer, 800);
                }
            }
            if (layerAlphas.size() > currentFrame && currentFrame >= 0 && layerAlphas.get(currentFrame).size() >= currentLayer && currentLayer >= 0) {
                layerAlphas.get(currentFrame).add(currentLayer, 255);
            }
            invalidate();
            if (finalStatus != 0) {
                saveLayerAsync(currentFrame, currentLayer);
            }
        }
    }

    /**
     * Adds the id, order and alpha of a layer at insertPos without adding a bitmap, and makes that
     * layer current. For insertPos above 0, the id is the frame's layer count before the insert,
     * so ids [0, 1, 2] give id 3; at position 0, layerIdCounter is used unchanged. Any undo
     * snapshot copies whatever bitmap already sits at insertPos in layerBitmaps.
     */
    public void insertLayerAt(final int targetIndex, final int insertPos,
                              final int actionCount, boolean relDraw) {
        if (!animating) {
            currentLayer = insertPos;
            currentFrame = targetIndex;
            if (insertPos > 0) {
                if (layerIds.size() > currentFrame && currentFrame >= 0) {
                    layerIdCounter = layerIds.get(currentFrame).size();
                }
            }
            if (layerIds.size() > currentFrame && currentFrame >= 0 && layerIds.get(currentFrame).size() >= currentLayer && currentLayer >= 0) {
                layerIds.get(currentFrame).add(currentLayer, layerIdCounter);

                if (actionCount > 0) {
                    Rect rect2 = new Rect(0, 0, 1, 1);
                    UndoSnapshot historyData = null;
                    if (undoManager != null) {
                        if (layerBitmaps.size() > currentLayer && layerBitmaps.get(currentLayer) != null) {
                            historyData = new UndoSnapshot(Bitmap.createBitmap(layerBitmaps.get(currentLayer)), rect2);
                        }
                        undoManager.pushUndo(historyData, currentLayer, currentFrame, actionCount, layerBitmaps.size());
                    }
                }
                if (layerOrders.size() > currentFrame && currentFrame >= 0 && layerOrders.get(currentFrame).size() >= currentLayer && currentLayer >= 0) {
                    if (relDraw) {
                        layerOrders.get(currentFrame).add(currentLayer, currentLayer);
                    } else {
                        layerOrders.get(currentFrame).add(currentLayer, 800);
                    }
                }
                if (layerAlphas.size() > currentFrame && currentFrame >= 0 && layerAlphas.get(currentFrame).size() >= currentLayer && currentLayer >= 0) {
                    layerAlphas.get(currentFrame).add(currentLayer, 255);
                }
            }
        }
    }

    public int getDrawCount() {
        return drawCount;
    }

    public boolean toggleOnionSkin() {
        onionSkin = !onionSkin;
        invalidate();
        return onionSkin;
    }

    /**
     * Position of the frame shown while animating; set by setCurrentFrameIndex.
     */
    int frameIndex;

    public void setCurrentFrameIndex(int index) {
        frameIndex = index;
        invalidate();
    }

    /**
     * Mirror of undo: pops the redo entry, pushes the pixels it will overwrite back onto undo
     * through pushUndoFromRedo, applies the entry, and only then drops its records.
     */
    public boolean redo() {
        if (undoManager == null) {
            throw new IllegalStateException("Redo functionality is disable" + " you can enable it by calling setUndoAndRedoEnable(true)");
        }
        if (undoManager.isRedoEmpty() || toolManager.isDrawing()) {
            return false;
        }
        UndoSnapshot historyData = undoManager.popRedo();

        UndoSnapshot undoData = buildUndoSnapshot(historyData, false);
        undoManager.pushUndoFromRedo(undoData, undoManager.getRedoLayer(), undoManager.getRedoFrame(), undoManager.getRedoAction(), undoManager.getRedoLayerCount());
        performAction(historyData, false);
        undoManager.dropRedoLayer();
        undoManager.dropRedoFrame();
        undoManager.dropRedoAction();
        undoManager.dropRedoLayerCount();
        return true;
    }

    public int getRedoLayerCount() {
        return (undoManager.getRedoLayerCount());
    }

    /**
     * Paints white, then either the playing frame file or the editing view. The editing view is
     * drawn in canvas coordinates after translate and scale, clipped to the canvas: the grid, then
     * the frame content, then the selection outline, the lifted selection and the text preview.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        if (animating) {
            // The frame file is decoded on every draw and scaled but not translated, so playback
            // shows the saved composites.
            if (frameIds.size() > frameIndex && frameIndex >= 0) {
                File file = new File(context.getDir("all", Context.MODE_PRIVATE), "bitmaps_frames" + String.valueOf(frameIds.get(frameIndex)));
                Bitmap layerBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                canvas.scale(scaleFactor, scaleFactor);
                if (layerBitmap != null && !layerBitmap.isRecycled()) {
                    canvas.drawBitmap(layerBitmap, 0.0f, 0.0f, null);
                }
            }
        } else {
            canvas.translate(translationX, translationY);
            canvas.scale(scaleFactor, scaleFactor);
            canvas.clipRect(0, 0, canvasWidth, canvasHeight);
            if (gridVisible) {
                Bitmap bm = createGridBitmap(canvasWidth, canvasHeight, 100);
                canvas.drawBitmap(bm, 0f, 0f, null);
            }
            // While a stroke is in progress, the current layer is drawn through
            // toolManager.drawPreview so the unfinished stroke shows.
            if (toolManager.isDrawing() && !selectMode && !textMode) {
                int layerTransparency = 0;
                if (layerAlphas.size() > currentFrame && currentFrame >= 0 && layerAlphas.get(currentFrame).size() > currentLayer && currentLayer >= 0) {
                    layerTransparency = 255 - layerAlphas.get(currentFrame).get(currentLayer);
                }
                // Translucent current layer: after the preview, a white wash with alpha 255 minus
                // the layer alpha fades what lies beneath, so layer alpha 200 gives a wash of 55.
                // selectionOverlay then adds the other visible layers on top.
                if (layerTransparency > 0) {
                    if (layerBitmaps.size() > currentLayer && layerBitmaps.get(currentLayer) != null) {
                        if (!layerBitmaps.get(currentLayer).isRecycled()) {
                            toolManager.drawPreview(canvas, layerBitmaps.get(currentLayer));
                        }
                    }
                    canvas.drawColor(Color.argb(layerTransparency, 255, 255, 255));
                    if (onionSkin && currentFrame > 0) {
                        if (!(prevFrameBitmap == null) && !prevFrameBitmap.isRecycled()) {
                            canvas.drawBitmap(prevFrameBitmap, 0f, 0f, onionPaint);
                        }
                    }
                    if (selectionOverlay != null && !selectionOverlay.isRecycled()) {
                        canvas.drawBitmap(selectionOverlay, 0f, 0f, null);
                    }
                } else {
                    // Opaque current layer: the onion skin goes first, then the layers bottom to
                    // top, with the current layer drawn in its place through drawPreview.
                    if (onionSkin && currentFrame > 0) {
                        if (!(prevFrameBitmap == null) && !prevFrameBitmap.isRecycled()) {
                            canvas.drawBitmap(prevFrameBitmap, 0f, 0f, onionPaint);
                        }
                    }
                    if (layerIds.size() > currentFrame && currentFrame >= 0) {
                        for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                            if (k == currentLayer) {
                                if (layerBitmaps.size() > currentLayer && layerBitmaps.get(currentLayer) != null) {
                                    if (!layerBitmaps.get(currentLayer).isRecycled()) {
                                        toolManager.drawPreview(canvas, layerBitmaps.get(currentLayer));
                                    }
                                }
                            } else {
                                if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                                    if (layerAlphas.size() > currentFrame) {
                                        layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                                    }
                                    if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                                        canvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // No stroke in progress: the onion skin goes under the visible layers, each drawn
                // at its own alpha.
                if (onionSkin && currentFrame > 0) {
                    if (!(prevFrameBitmap == null) && !prevFrameBitmap.isRecycled()) {
                        canvas.drawBitmap(prevFrameBitmap, 0f, 0f, onionPaint);
                    }
                }
                if (layerIds.size() > currentFrame && currentFrame >= 0) {
                    for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                        if (layerOrders.size() > currentFrame && layerOrders.get(currentFrame).size() > k && k != layerOrders.get(currentFrame).get(k)) {
                            if (layerAlphas.size() > currentFrame && layerAlphas.get(currentFrame).size() > k) {
                                layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                            }
                            if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                                canvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                            }
                        }
                    }
                }
            }
            // The outline uses sorted corners, since the stored corners can be in either order.
            if (selectMode || moveMode) {
                float tempLeft = selectionLeft;
                float tempRight = selectionRight;
                if (selectionLeft > selectionRight) {
                    tempLeft = selectionRight;
                    tempRight = selectionLeft;
                }
                float tempTop = selectionTop;
                float tempBottom = selectionBottom;
                if (selectionTop > selectionBottom) {
                    tempTop = selectionBottom;
                    tempBottom = selectionTop;
                }
                canvas.drawRect(tempLeft, tempTop, tempRight, tempBottom, dashedBlackPaint);
                canvas.drawRect(tempLeft, tempTop, tempRight, tempBottom, dashedWhitePaint);
            }
            if (moveMode) {
                if (selectionBitmap != null && !selectionBitmap.isRecycled()) {
                    canvas.drawBitmap(selectionBitmap, selectionOffsetX, selectionOffsetY, null);
                }
            }
            if (textMode) {
                // Setting the size here also leaves it on layerPaint for the stamp in
                // toggleTextMode.
                layerPaint.setTextSize(textSize * textScale);
                canvas.drawText(textContent, textX, textY, layerPaint);
            }
        }


    }

    /**
     * Asks for 250 dp each way, for example 500 px at density 2, and lets resolveSize honour the
     * parent's measure spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float preferredSize = 250;
        float density = getResources().getDisplayMetrics().density;
        float preferred_height = density * preferredSize;
        float preferred_with = density * preferredSize;
        int width = resolveSize((int) preferred_with, widthMeasureSpec);
        int height = resolveSize((int) preferred_height, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * The order of steps matters. The gesture listener may consume the event; two pointers switch
     * to handleMultiTouch until the fingers lift; more than two are ignored. Only after that is
     * the event mapped to canvas coordinates for the selection, move, text, bucket fill and tool
     * paths. Any exception is printed and reported as an unhandled touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            super.onTouchEvent(event);
            if (gestureListener.handleTouch(event)) {
                return true;
            }
            if (event.getPointerCount() == 2) {
                multiTouch = true;
            }
            if (multiTouch) {
                return handleMultiTouch(event);
            }
            if (event.getPointerCount() > 2) {
                return false;
            }
            // Maps the touch from view pixels to canvas pixels, e.g. translationX 100, scale 2 and a
            // touch at x 500 give 200.
            event.setLocation((((event.getX() - translationX)) / scaleFactor),
                    ((event.getY() - translationY) / scaleFactor));
            // Outside move mode, the selection's far corner follows the finger. ACTION_DOWN below
            // also moves the near corner there, so each drag starts a new rectangle.
            if (!moveMode) {
                selectionRight = event.getX();
                selectionBottom = event.getY();
            }
            final int action = event.getActionMasked();
            if (moveMode) {
                if (action == MotionEvent.ACTION_MOVE) {
                    final float x = event.getX();
                    final float y = event.getY();
                    // The lifted bitmap moves only when the drag began inside it, and it keeps the
                    // finger's offset from its corner.
                    if (draggingSelection) {
                        selectionOffsetX = (int) x - touchOffsetX;
                        selectionOffsetY = (int) y - touchOffsetY;
                    }
                }
            }
            if (textMode) {
                if (action == MotionEvent.ACTION_MOVE) {
                    final float x = event.getX();
                    final float y = event.getY();
                    textX = (int) x - textDragOffsetX;
                    textY = (int) y - textDragOffsetY;
                }
            }
            if (action == MotionEvent.ACTION_DOWN) {
                if (bucketFillMode) {
                    Rect rect2 = new Rect(0, 0, canvasWidth, canvasHeight);
                    if (layerBitmaps.size() > currentLayer && currentLayer >= 0) {
                        // Bucket fill pushes a full copy of the layer as action 10 before filling,
                        // when undo is enabled.
                        UndoSnapshot historyData = new UndoSnapshot(layerBitmaps.get(currentLayer).copy(layerBitmaps.get(currentLayer).getConfig(), true), rect2);
                        if (undoManager != null) undoManager.pushUndo(historyData, currentLayer, currentFrame, 10, layerBitmaps.size());
                        // The fill replaces the colour of the touched pixel, starting from that
                        // pixel. A touch outside the canvas makes getPixel throw, and the catch
                        // below turns that into a false return.
                        floodFill = new FloodFill(layerBitmaps.get(currentLayer));
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        floodFill.prepare(layerBitmaps.get(currentLayer), layerBitmaps.get(currentLayer).getPixel(x, y), bucketFillColor);
                        floodFill.fill(x, y);
                        if (currentLayerBitmap != null) {
                            currentLayerBitmap.eraseColor(0);
                        }
                        if (layerIds.size() > currentFrame && currentFrame >= 0) {
                            for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                                if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                                    if (layerAlphas.size() > currentFrame) {
                                        layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                                    }
                                    if (layerBitmaps.size() > k && layerBitmaps.get(k) != null) {
                                        layerCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                                    }
                                }
                            }
                        }
                        if (currentLayerBitmap != null) {
                            saveLayerState(currentFrame, currentLayer, true);
                        }
                        if (drawListener != null) drawListener.onCanvasChanged();
                    }
                }
                if (!moveMode && !bucketFillMode) {
                    selectionLeft = selectionRight;
                    selectionTop = selectionBottom;
                }
                // prepareStroke gets the stored start and anchor converted from view to canvas
                // coordinates with the current zoom and pan.
                if (!selectMode && !bucketFillMode) {
                    toolManager.prepareStroke((startX - translationX) / scaleFactor, (startY - translationY)
                            / scaleFactor, shapeFill, brushSize, shapeDashed, anchorSize
                            / scaleFactor, (anchorX - translationX) / scaleFactor, (anchorY - translationY)
                            / scaleFactor, anchorMode);
                }
                if (moveMode) {
                    final float x = event.getX();
                    final float y = event.getY();
                    if (selectionBitmap != null) {
                        selectionWidth = selectionBitmap.getWidth();
                        selectionHeight = selectionBitmap.getHeight();
                        // The bounds are strict, so a touch exactly on the bitmap's edge does not
                        // grab it.
                        if (x > selectionOffsetX && x < (selectionOffsetX + selectionWidth)
                                && y > selectionOffsetY && y < (selectionOffsetY + selectionHeight)) {
                            touchOffsetX = (int) x - selectionOffsetX;
                            touchOffsetY = (int) y - selectionOffsetY;
                            draggingSelection = true;
                        }
                    }
                }
                if (textMode) {
                    final float x = event.getX();
                    final float y = event.getY();
                    textDragOffsetX = (int) x - textX;
                    textDragOffsetY = (int) y - textY;
                }
            }
            if (action == MotionEvent.ACTION_UP) {
                draggingSelection = false;
            }
            // The tool receives the event already in canvas coordinates; select and text modes
            // keep it from drawing.
            if (toolManager != null && !selectMode && !textMode) {
                toolManager.handleTouch(event, bucketFillMode);
            }
            invalidate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Size of the lifted bitmap, read at ACTION_DOWN for the hit test.
     */
    int selectionWidth = 0;
    int selectionHeight = 0;

    public int getRedoFrame() {
        return undoManager.getRedoFrame();
    }

    public int getRedoLayer() {
        return undoManager.getRedoLayer();
    }

    public int getRedoSize() {
        return undoManager.getRedoSize();
    }

    public int getRedoAction() {
        return undoManager.getRedoAction();
    }

    /**
     * Centres the bitmap on the current layer and the composite; an 800-wide bitmap on a 1080
     * canvas starts at x 140, while a larger bitmap gets a negative offset and is cut on both
     * sides. The composite draw uses layerPaint's last alpha. The layer is then saved.
     */
    public void setBackgroundImageEmport(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled() && currentCanvas != null && layerCanvas != null) {
            int xCoord = (canvasWidth - bitmap.getWidth()) / 2;
            int yCoord = (canvasHeight - bitmap.getHeight()) / 2;
            currentCanvas.drawBitmap(bitmap, xCoord, yCoord, null);
            layerCanvas.drawBitmap(bitmap, xCoord, yCoord, layerPaint);
        }
        saveLayerState(currentFrame, currentLayer, true);
        invalidate();
    }

    /**
     * Makes targetIndex current from files alone. The onion skin and composite fields are replaced
     * by the loaded bitmaps. Only the first layer's file is loaded, and it is inserted at index 0
     * of layerBitmaps ahead of any bitmaps already there. The canvases are rebound only when all
     * three bitmaps loaded.
     */
    public void setCurrentFrameLoadExemples(int targetIndex) {
        currentFrame = targetIndex;
        final int previousFrame = targetIndex - 1;
        if (frameIds.size() > previousFrame && previousFrame >= 0) {
            BitmapStore storeB = new BitmapStore(context);
            prevFrameBitmap = storeB.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(previousFrame))).setDirectory("all").load();
        }
        if (frameIds.size() > currentFrame && currentFrame >= 0) {
            BitmapStore storeB = new BitmapStore(context);
            currentLayerBitmap = storeB.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(currentFrame))).setDirectory("all").load();
            currentLayer = 0;
            if (layerIds.size() > currentFrame && currentFrame >= 0 && layerIds.get(currentFrame).size() > currentLayer) {
                BitmapStore storeB2 = new BitmapStore(context);
                layerBitmaps.add(currentLayer, storeB2.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(currentFrame)) + String.valueOf(layerIds.get(currentFrame).get(currentLayer))).setDirectory("all").load());
            }
        }
        if (layerBitmaps.get(0) != null && currentLayerBitmap != null && prevFrameBitmap != null) {
            currentCanvas = new Canvas(layerBitmaps.get(0));
            layerCanvas = new Canvas(currentLayerBitmap);
            framePaintCanvas = new Canvas(prevFrameBitmap);
        }
        invalidate();
    }

    /**
     * Makes a layer of the current frame current. When its alpha is below 255, the overlay of the
     * other visible layers is rebuilt, as in loadFrame.
     */
    public void setCurrentLayer(int currentLayerP) {
        currentLayer = currentLayerP;
        if (layerBitmaps.size() > currentLayer && currentLayer >= 0 && layerBitmaps.get(currentLayer) != null) {
            currentCanvas = new Canvas(layerBitmaps.get(currentLayer));
        }
        int layerTransparency = 0;
        if (layerAlphas.size() > currentFrame && currentFrame >= 0 && layerAlphas.get(currentFrame).size() > currentLayer && currentLayer >= 0) {
            layerTransparency = 255 - layerAlphas.get(currentFrame).get(currentLayer);
        }
        if (layerTransparency > 0) {
            if (selectionOverlay != null) selectionOverlay.eraseColor(0);
            if (layerIds.size() > currentFrame && currentFrame >= 0) {
                for (int k = 0; k < layerIds.get(currentFrame).size(); k++) {
                    if (layerOrders.size() > currentFrame && k != layerOrders.get(currentFrame).get(k)) {
                        if (layerAlphas.size() > currentFrame && currentFrame >= 0) {
                            layerPaint.setAlpha(layerAlphas.get(currentFrame).get(k));
                        }
                        if (layerBitmaps.size() > k && currentLayer != k && layerBitmaps.get(k) != null) {
                            overlayCanvas.drawBitmap(layerBitmaps.get(k), 0, 0, layerPaint);
                        }
                    }
                }
            }
        }
        invalidate();
    }

    /**
     * resetZoom's ObjectAnimator finds this setter through the property name drawingTranslationX,
     * so renaming it stops that value from animating; the same holds for setDrawingTranslationY
     * and setScaleFactor.
     */
    public void setDrawingTranslationX(float translationX) {
        this.translationX = translationX;
        invalidate();

    }

    public void setDrawingTranslationY(float translationY) {
        this.translationY = translationY;
        invalidate();

    }

    public void setFramePerSecond(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setOnDrawListener(OnDrawListener listener) {
        this.drawListener = listener;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        invalidate();
    }

    /**
     * Enabling creates a fresh UndoManager each time, so any earlier history is lost; disabling
     * drops the manager.
     */
    public void setUndoAndRedoEnable(boolean flag) {
        if (flag) {
            this.undoManager = new UndoManager(undoByteLimit);
        } else {
            this.undoManager = null;
        }
    }

    public void setbucketFillColor(int bucketColor) {
        this.bucketFillColor = bucketColor;
    }

    /**
     * Removes the top redo entry's records, popping the snapshot only if the stack is not empty.
     */
    public void dropRedoEntry() {
        undoManager.dropRedoLayer();
        undoManager.dropRedoFrame();
        if (undoManager.getRedoSize() > 0) undoManager.popRedo();
        undoManager.dropRedoAction();
        undoManager.dropRedoLayerCount();
    }

    /**
     * Removes the top undo entry's records, popping the snapshot only if the stack is not empty.
     */
    public void dropUndoEntry() {
        undoManager.dropUndoLayer();
        undoManager.dropUndoFrame();
        if (undoManager.getUndoSize() > 0) undoManager.popUndo();
        undoManager.dropUndoAction();
        undoManager.dropUndoLayerCount();
    }

    /**
     * Animates the scale to fitScale and both translations to 0 together, through the setters
     * named by the property strings.
     */
    public void resetZoom() {
        ObjectAnimator transformAnimatorScaleX = ObjectAnimator.ofFloat(this, "scaleFactor", scaleFactor, fitScale);
        ObjectAnimator transformAnimatorTranslationX = ObjectAnimator.ofFloat(this, "drawingTranslationX", translationX, 0.0f);
        ObjectAnimator transformAnimatorTranslationY = ObjectAnimator.ofFloat(this, "drawingTranslationY", translationY, 0.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(transformAnimatorScaleX, transformAnimatorTranslationX, transformAnimatorTranslationY);
        animatorSet.start();
    }

    /**
     * Writes the live composite as the frame file on the calling thread, without a copy, without
     * the save queue and without touching the pending count.
     */
    public void writeFrameBitmap(int frameIndex) {
        if (frameIds.size() > frameIndex && frameIndex >= 0 && currentLayerBitmap != null) {
            BitmapStore storeB = new BitmapStore(context);
            storeB.setFileName("bitmaps_frames" + String.valueOf(frameIds.get(frameIndex))).setDirectory("all").save(currentLayerBitmap);
        }
    }

    /**
     * Counts one pending save for the frame, then writes it on the save thread, after the saves
     * asked for before it, through LayerSaveTask.
     */
    public void saveLayerState(int targetIndex, final int layerIndex, boolean relDraw) {
        saveStarted(targetIndex, 1);
        saveExecutor.execute(new LayerSaveTask(this, targetIndex, layerIndex));
    }

    /**
     * Adds delta to the frame's pending-save count, under the lock that LayerSaveTask takes.
     */
    void saveStarted(int frameIndex, int delta) {
        synchronized (pendingSaveCounts) {
            // A frame position outside the list is ignored.
            if (pendingSaveCounts.size() > frameIndex && frameIndex >= 0) {
                pendingSaveCounts.set(frameIndex, pendingSaveCounts.get(frameIndex) + delta);
            }
        }
    }

    /**
     * Writes the in-memory layer to its file on the calling thread. The frame and layer must be in
     * range and the bitmap present, or nothing happens. Because layerBitmaps holds the current
     * frame, targetIndex should be the current frame.
     */
    public void writeLayerBitmap(int targetIndex, int layerIndex) {
        if (frameIds.size() > targetIndex && targetIndex >= 0 && layerIds.size() > targetIndex && layerIds.get(targetIndex).size() > layerIndex && layerIndex >= 0
                && layerBitmaps.size() > layerIndex && layerBitmaps.get(layerIndex) != null) {
            BitmapStore storeB = new BitmapStore(context);
            storeB.setFileName("bitmaps_layers" + String.valueOf(frameIds.get(targetIndex)) + String.valueOf(layerIds.get(targetIndex).get(layerIndex))).setDirectory("all").save(layerBitmaps.get(layerIndex));
        }
    }
}
