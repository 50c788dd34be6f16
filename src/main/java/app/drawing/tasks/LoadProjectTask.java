/*
 * Rebuilds a saved project from SharedPreferences and files in its private "Draw3D" + projectId
 * directory. onPreExecute sets the activity field and shows a spinner, and doInBackground depends
 * on that field. doInBackground reads the frame and layer counts and settings and copies saved
 * files into the working "all" directory. It also sets up the DrawingView and refills the static
 * frames and layers lists with thumbnails. onPostExecute restores the selection, refreshes the
 * lists and adds a touch guard when the selected layer is not visible.
 */
package app.drawing.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnono.drawingview.BitmapStore;
import com.dalnono.drawingview.DrawingView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.model.Frame;
import app.model.LayerItem;
import app.gallery.AnimationAdapter;
import app.gallery.LayersAdapter;
import fileio.FileCopier;
import my.one.studio.draw.animation.R;

public class LoadProjectTask extends AsyncTask<Void, String, Void> {
    /**
     * Static and reassigned by the constructor, so UnhideLayerClickListener reads the same list
     * that this task fills.
     */
    public static ArrayList<LayerItem> layers;
    public static ArrayList<Frame> frames;
    private final WeakReference<RelativeLayout> layoutRef;
    private final WeakReference<RecyclerView> frameRecyclerRef;
    private final WeakReference<RecyclerView> layerRecyclerRef;
    /**
     * Package-visible so that LayerHiddenTouchListener can use it as the dialog's context.
     */
    final WeakReference<Context> contextRef;
    private WeakReference<DrawingView> drawingViewRef;
    /**
     * Used as the default for the next lookup, so a layer without a stored key repeats the
     * previous layer's value.
     */
    int layerNumber;
    Activity activity;
    SharedPreferences prefs;
    /**
     * Holds the saved isLayerVisible value written by SaveProjectTask under "layers_state", so
     * true here means the layer is drawn.
     */
    Boolean layerHidden = false;
    /**
     * frameCount starts at 0 and is the default for "frames_size", so a project without that key
     * loads no frames.
     */
    int frameCount, layerCount;
    /**
     * Both default to 0 when the project has no saved selection.
     */
    int selectedFrame, selectedLayer;
    int projectId, canvasSize;
    LayersAdapter layerAdapter;
    AnimationAdapter frameAdapter;
    static int UI_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private ProgressDialog progressDialog;


    public LoadProjectTask(Context context, DrawingView drawingView, RelativeLayout layout,
                           ArrayList<Frame> frames, AnimationAdapter frameAdapter,
                           ArrayList<LayerItem> layers, LayersAdapter layerAdapter, int projectId,
                           RecyclerView frameRecycler, RecyclerView layerRecycler,
                           ProgressDialog progressDialog, int canvasSize, int resolutionIndex) {

        // The context is later cast to Activity, so callers must pass an Activity.
        this.contextRef = new WeakReference<>(context);
        this.drawingViewRef = new WeakReference<>(drawingView);
        this.layoutRef = new WeakReference<>(layout);

        this.frameRecyclerRef = new WeakReference<>(frameRecycler);
        this.layerRecyclerRef = new WeakReference<>(layerRecycler);

        this.projectId = projectId;
        this.frames = frames;
        this.frameAdapter = frameAdapter;
        this.layers = layers;
        this.layerAdapter = layerAdapter;

        this.progressDialog = progressDialog;

        this.canvasSize = canvasSize;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected Void doInBackground(Void... voids) {
        final DrawingView drawingView = drawingViewRef.get();
        RelativeLayout layout = layoutRef.get();

        // The activity was set in onPreExecute, which runs before this method.
        prefs = activity.getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        frameCount = prefs.getInt("frames_size" + projectId, this.frameCount);
        selectedFrame = prefs.getInt("selected_frame" + projectId, this.selectedFrame);
        selectedLayer = prefs.getInt("selected_layer" + projectId, this.selectedLayer);

        // The lists are emptied first, so the loaded items replace whatever the caller's lists
        // held.
        frames.clear();
        layers.clear();
        drawingView.removeFirstFrame();
        // Whether "myFrame0" exists decides whether frame images are copied as saved or composited
        // from their layers.
        File firstSavedFrame = new File(activity.getDir("Draw3D" + projectId, Context.MODE_PRIVATE), "myFrame" + 0);
        Bitmap composite = null;
        Canvas compositeCanvas = null;
        Paint compositePaint = null;


        // No saved frame bitmaps: compose each frame from its layers
        if (!firstSavedFrame.exists()) {
            Log.d("Directory ", "old does exist : " + firstSavedFrame.exists());

            // One square bitmap of canvasSize is reused for every frame and erased after each
            // frame is saved.
            composite = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
            compositeCanvas = new Canvas(composite);
            compositePaint = new Paint();
        }

        int index = 0;
        for (int i = 0; i < frameCount; i++) {
            // Frame numbers are 1-based: i = 0 gives number 1.
            index++;
            Frame frame = new Frame();
            frame.setNumber(index);

            drawingView.addFrameCopy(i);

            // The default is the previous frame's count, so a frame without its own key repeats
            // it. With i = 1 and projectId = 7 the key is "layers_size1_7".
            layerCount = prefs.getInt("layers_size" + i + "_" + projectId, this.layerCount);
            for (int j = 0; j < layerCount; j++) {
                // With no stored alpha, the layer is fully opaque (255).
                int alpha = prefs.getInt("layers_alpha" + i + "_" + j + "_" + projectId, 255);
                layerNumber = prefs.getInt("layers_number" + i + "_" + j + "_" + projectId, this.layerNumber);
                layerHidden = prefs.getBoolean("layers_state" + i + "_" + j + "_" + projectId, this.layerHidden);
                File savedFile = new File(activity.getDir("Draw3D" + projectId, Context.MODE_PRIVATE), "myImage" + i + j);
                File layerFile = new File(activity.getDir("all", Context.MODE_PRIVATE),
                        "bitmaps_layers" + i + j);
                // A failed copy is only logged, and loading goes on with the next steps.
                try {
                    FileCopier.copy(savedFile, layerFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Layer 0 is never inserted. For it, setHiddenValue is called only when the stored
                // flag is false, which means the layer was saved as not visible.
                if (j > 0)
                    drawingView.insertLayerAt(i, j, 0, !layerHidden);
                else if (!layerHidden)
                    drawingView.setHiddenValue(i, j);

                drawingView.setAlphaValue(i, j, alpha);

                // In compose mode, only layers saved as visible are drawn into the frame
                // composite, each with its own alpha.
                if (layerHidden && !firstSavedFrame.exists()) {
                    Bitmap layerBitmap = new BitmapStore(activity).setFileName("myImage" + i + j)
                            .setDirectory("Draw3D" + projectId).load();
                    if (compositePaint != null) {
                        compositePaint.setAlpha(alpha);
                    }
                    if (layerBitmap != null) {
                        if (compositeCanvas != null)
                            compositeCanvas.drawBitmap(layerBitmap, 0, 0, compositePaint);
                    }
                }
                // Only the selected frame gets layer bitmaps and LayerItems; other frames receive
                // their settings alone.
                if (i == selectedFrame) {
                    Bitmap layerBitmap = new BitmapStore(activity).setFileName("myImage" + i + j)
                            .setDirectory("Draw3D" + projectId).load();
                    if (layerBitmap != null)
                        drawingView.insertLayerBitmap(layerBitmap, i, j);
                    Bitmap layerThumbnail = drawingView.getCurrentMiniLayer();
                    LayerItem layerItem = new LayerItem();
                    layerItem.setNumber(j);
                    layerItem.setThumbnail(layerThumbnail);
                    // The item's hidden flag is the negation of the stored visibility.
                    layerItem.setHidden(!layerHidden);
                    // The list grows by one for each j starting from 0, so its size equals j and
                    // add(j, …) appends. For example, j = 0 with size 0 adds at 0.
                    if (layers.size() >= j)
                        layers.add(j, layerItem);
                    else
                        layers.add(layerItem);
                }
            }
            File savedFile = new File(activity.getDir("Draw3D" + projectId, Context.MODE_PRIVATE), "myFrame" + i);
            File frameFile = new File(activity.getDir("all", Context.MODE_PRIVATE),
                    "bitmaps_frames" + i);
            try {
                FileCopier.copy(savedFile, frameFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // In compose mode, the composite becomes the working frame file and is then cleared
            // for the next frame.
            if (!firstSavedFrame.exists()) {
                new BitmapStore(activity).setFileName("bitmaps_frames" + i)
                        .setDirectory("all").save(composite);
                if (composite != null) {
                    composite.eraseColor(Color.TRANSPARENT);
                }
            }
            Bitmap frameBitmap = new BitmapStore(activity).setFileName("bitmaps_frames" + i)
                    .setDirectory("all").load();

            Bitmap thumbnail = null;
            if (frameBitmap != null) {
                // The thumbnail is a tenth of each side, for example 1080 by 1080 becomes 108 by
                // 108. A side under 10 px gives 0, and then the frame has no thumbnail.
                int height = frameBitmap.getHeight() / 10;
                int width = frameBitmap.getWidth() / 10;
                if (width > 0 && height > 0)
                    thumbnail = Bitmap.createScaledBitmap(frameBitmap, width, height, true);
            }
            frame.setThumbnail(thumbnail);
            // Same append logic as the layers list: the size equals i on each pass.
            if (frames.size() >= i)
                frames.add(i, frame);
            else
                frames.add(frame);

        }
        return null;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onPostExecute(Void s) {

        DrawingView drawingView = drawingViewRef.get();
        RelativeLayout layout = layoutRef.get();
        RecyclerView frameRecycler = frameRecyclerRef.get();
        RecyclerView layerRecycler = layerRecyclerRef.get();

        // This runs on the UI thread, so the view and adapters are changed only after loading has
        // finished.
        drawingView.selectFrameAndLayer(selectedFrame, selectedLayer);

        frameAdapter.selectedPosition = selectedFrame;
        layerAdapter.selectedPosition = selectedLayer;

        // When the selected frame and layer are not drawn, the layout is raised above the
        // drawing, and its listener takes every touch.
        if (!drawingView.isLayerVisible(frameAdapter.selectedPosition, layerAdapter.selectedPosition)) {
            layout.bringToFront();
            layout.setOnTouchListener(new LayerHiddenTouchListener(this,
                    drawingView, layout));
        }
        // The adapters are notified here because their lists were rebuilt off the UI thread.
        layerAdapter.notifyDataSetChanged();
        frameAdapter.notifyDataSetChanged();
        layerRecycler.scrollToPosition(selectedLayer);
        frameRecycler.scrollToPosition(selectedFrame);

        if (contextRef.get() != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                // isDestroyed is only called on API 17 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!activity.isDestroyed()) {
                        progressDialog.dismiss();
                    }
                } else {
                    progressDialog.dismiss();
                }
            }
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity = (Activity)contextRef.get();
        // A new dialog replaces the constructor's one and is shown only if the activity is not
        // finishing.
        progressDialog = new ProgressDialog(contextRef.get(), R.style.CustomAlertDialog);
        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (contextRef.get() != null && !activity.isFinishing()) {

            progressDialog.show();
            progressDialog.getWindow().getDecorView().setSystemUiVisibility(UI_FLAGS);
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }


    @Override
    protected void onProgressUpdate(String... values) {
    }
}
