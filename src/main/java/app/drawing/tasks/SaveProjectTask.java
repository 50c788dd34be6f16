/*
 * Saves the current drawing as a project. onPreExecute sets the activity field and shows a
 * spinner, and doInBackground relies on that field. doInBackground writes the current layer and
 * frame and takes a thumbnail. It then updates or adds a gallery entry in
 * MyDrawingFragment.drawings, stores the per-frame and per-layer settings, and copies working
 * bitmaps into "Draw3D" + projectId under the names LoadProjectTask reads. All preference writes
 * share one editor and are applied once at the end. onPostExecute refreshes the gallery, closes
 * the dialog and reports the result or reopens MainActivity.
 */
package app.drawing.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalnono.drawingview.BitmapStore;
import com.dalnono.drawingview.DrawingView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import app.model.GalleryItem;
import app.gallery.MyDrawingFragment;
import fileio.FileCopier;
import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.MainActivity;

public class SaveProjectTask extends AsyncTask<Void, String, Void> {
    private final WeakReference<Context> contextRef;
    SharedPreferences.Editor prefsEditor;
    Bitmap thumbnail = null;
    String title;
    Activity activity;
    /**
     * projectId can be incremented during doInBackground, and every key written after that uses
     * the new id.
     */
    int penType, color, brushSize, resolution, opacity,
            projectId, imagePosition, frameIndex;
    int selectedFrame, selectedLayer, frameRate;
    SharedPreferences prefs;
    /**
     * These are unboxed in if conditions, so they must be non-null.
     */
    Boolean replaceFrame, appendFrame, openAfterSave;
    /**
     * Set by any failed copy and read in onPostExecute to choose which toast to show.
     */
    boolean failed = false;
    private WeakReference<DrawingView> drawingViewRef;
    static int UI_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private ProgressDialog progressDialog;

    public SaveProjectTask(Context context, DrawingView drawingView, RelativeLayout layout,
                           Boolean replaceFrame, int frameIndex, int projectId, int penType, int color,
                           int brushSize, int imagePosition, int selectedLayer, Boolean appendFrame,
                           Boolean openAfterSave, int selectedFrame, int frameRate, String title,
                           int resolution, int opacity, ProgressDialog progressDialog) {
        this.contextRef = new WeakReference<>(context);
        this.drawingViewRef = new WeakReference<>(drawingView);

        this.replaceFrame = replaceFrame;
        this.frameIndex = frameIndex;
        this.projectId = projectId;
        this.selectedLayer = selectedLayer;
        this.penType = penType;
        this.color = color;
        this.brushSize = brushSize;
        this.imagePosition = imagePosition;
        this.appendFrame = appendFrame;
        this.openAfterSave = openAfterSave;
        this.selectedFrame = selectedFrame;
        this.frameRate = frameRate;
        this.title = title;
        this.resolution = resolution;
        this.opacity = opacity;

        this.progressDialog = progressDialog;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        Context context = contextRef.get();
        prefs = context.getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();


        DrawingView drawingView = drawingViewRef.get();
        // These writes run before the thumbnail is taken and before the file copies below.
        drawingView.writeLayerBitmap(drawingView.getCurrentFrame(), drawingView.getCurrentLayer());

        drawingView.writeFrameBitmap(drawingView.getCurrentFrame());
        // A 192 by 108 thumbnail, taken after both writes run on the current frame.
        thumbnail = drawingView.getScaledLayer(192, 108);


        // There are three cases. Replace updates the entry at frameIndex - 1 and keeps projectId.
        // Append increments projectId and updates the last entry. Otherwise a new entry with
        // projectId + 1 is added, and that id is stored as "number".
        if (replaceFrame) {
            // frameIndex is 1-based here: frameIndex 3 updates entry 2. An index out of range
            // updates no entry, but the rest of the save still runs.
            int pos = frameIndex - 1;
            if (MyDrawingFragment.drawings != null
                    && MyDrawingFragment.drawings.size() > pos && pos >= 0) {
                GalleryItem item = MyDrawingFragment.drawings.get(pos);
                item.setThumbnail(thumbnail);
                item.setNumber("" + projectId);
                item.setName(title);
                File drawDirectory = activity.getDir("Draw", Context.MODE_PRIVATE);
                Uri uri = Uri.fromFile(new File(drawDirectory, "my" + projectId));
                item.setUri(uri);
                BitmapStore store = new BitmapStore(contextRef.get());
                // The thumbnail is saved as "my" + projectId in "Draw", matching the uri set on
                // the item.
                store.setFileName("my" + projectId)
                        .setDirectory("Draw")
                        .save(thumbnail);
            }
        } else if (appendFrame) {
            if (MyDrawingFragment.drawings != null) {
                int pos = MyDrawingFragment.drawings.size() - 1;
                if (pos >= 0) {
                    GalleryItem item = MyDrawingFragment.drawings.get(pos);
                    item.setThumbnail(thumbnail);
                    // For example, projectId 4 becomes 5. This case does not write "number".
                    projectId = projectId + 1;
                    item.setNumber("" + projectId);
                    item.setName(title);
                    File drawDirectory = activity.getDir("Draw", Context.MODE_PRIVATE);
                    Uri uri = Uri.fromFile(new File(drawDirectory, "my" + projectId));
                    item.setUri(uri);
                    BitmapStore store = new BitmapStore(contextRef.get());
                    store.setFileName("my" + projectId)
                            .setDirectory("Draw")
                            .save(thumbnail);
                }
            }
        } else {
            projectId = projectId + 1;
            GalleryItem item = new GalleryItem();
            item.setThumbnail(thumbnail);
            item.setNumber("" + projectId);
            item.setName(title);
            File drawDirectory = activity.getDir("Draw", Context.MODE_PRIVATE);
            Uri uri = Uri.fromFile(new File(drawDirectory, "my" + projectId));
            item.setUri(uri);
            BitmapStore store = new BitmapStore(contextRef.get());
            store.setFileName("my" + projectId)
                    .setDirectory("Draw")
                    .save(thumbnail);
            if (MyDrawingFragment.drawings != null)
                MyDrawingFragment.drawings.add(item);
            // "number" records the id of the project added most recently.
            prefsEditor.putInt("number", projectId);
        }
        prefsEditor.putInt("frames_size" + projectId, drawingView.getFrameSize());
        // "frames_rate" is put again later with frameRate, and the later put replaces this value
        // before apply.
        prefsEditor.putInt("frames_rate" + projectId, drawingView.getFrameSize());
        for (int i = 0; i < drawingView.getFrameSize(); i++) {
            // These key formats match the ones LoadProjectTask reads, for example "layers_size1_7"
            // for frame 1 of project 7.
            prefsEditor.putInt("layers_size" + i + "_" + projectId, drawingView.getLayerCount(i));
            for (int j = 0; j < drawingView.getLayerCount(i); j++) {
                prefsEditor.putInt("layers_alpha" + i + "_" + j + "_" + projectId,
                        drawingView.getLayerAlpha(i, j));
                // Visibility is stored under "layers_state", and LoadProjectTask reads it back
                // into its layerHidden field.
                prefsEditor.putBoolean("layers_state" + i + "_" + j + "_" + projectId,
                        drawingView.isLayerVisible(i, j));
                // The layer number stored is simply the layer's position j.
                prefsEditor.putInt("layers_number" + i + "_" + j + "_" + projectId, j);
                // The source name uses the frame and layer ids, while the target uses plain positions, so
                // LoadProjectTask finds the file as "myImage" + i + j. A failed copy is logged, and
                // the save is reported as failed.
                File source = new File(activity.getDir("all", Context.MODE_PRIVATE), "bitmaps_layers" +
                        drawingView.getFrameId(i) + drawingView.getLayerId(i, j));
                File target = new File(activity.getDir("Draw3D" + projectId, Context.MODE_PRIVATE),
                        "myImage" + i + j);
                try {
                    FileCopier.copy(source, target);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            // Frame files are copied from their id-based working names to "myFrame" + i.
            // LoadProjectTask checks whether "myFrame0" exists to choose how it loads frames.
            File source = new File(activity.getDir("all", Context.MODE_PRIVATE), "bitmaps_frames" +
                    drawingView.getFrameId(i));
            File target = new File(activity.getDir("Draw3D" + projectId, Context.MODE_PRIVATE),
                    "myFrame" + i);
            try {
                FileCopier.copy(source, target);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }
        prefsEditor.putInt("selected_layer" + projectId, selectedLayer);
        prefsEditor.putInt("selected_frame" + projectId, selectedFrame);
        prefsEditor.putInt("radio_pens" + projectId, penType);
        prefsEditor.putInt("color" + projectId, color);
        prefsEditor.putInt("brush_size" + projectId, brushSize);
        prefsEditor.putInt("image_position" + projectId, imagePosition);
        prefsEditor.putInt("frames_rate" + projectId, frameRate);
        prefsEditor.putInt("resolution" + projectId, resolution);
        prefsEditor.putInt("opacity" + projectId, opacity);

        // Each gallery entry is stored by index. "sizee" is rewritten with the same value on each
        // pass, and an empty list leaves any earlier value in place.
        if (MyDrawingFragment.drawings != null) {
            for (int i = 0; i < MyDrawingFragment.drawings.size(); i++) {
                GalleryItem image = MyDrawingFragment.drawings.get(i);
                prefsEditor.putString("namee" + i, image.getName());
                prefsEditor.putString("numberr" + i, image.getNumber());
                prefsEditor.putInt("sizee", MyDrawingFragment.drawings.size());
            }
        }
        // apply writes to disk asynchronously, so onPostExecute can run before the file is
        // written.
        prefsEditor.apply();
        return null;
    }

    @Override
    protected void onPostExecute(Void s) {
        // The gallery list is held statically, so its adapter is refreshed after the static list
        // changes.
        if (MyDrawingFragment.drawingRecycler != null) {
            if (MyDrawingFragment.drawingRecycler.getAdapter() != null)
                MyDrawingFragment.drawingRecycler.getAdapter().notifyDataSetChanged();
        }
        if (contextRef.get() != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                // The reference is cleared so that a later check cannot dismiss the same dialog
                // again.
                progressDialog = null;
            }
        }
        if (failed) {
            Toast.makeText(contextRef.get(), "Save Failed", Toast.LENGTH_LONG).show();
        }
        // When reopening MainActivity with CLEAR_TOP, the success toast is skipped, but a failure
        // toast has already been shown.
        if (openAfterSave) {
            Intent intent = new Intent(contextRef.get(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This call requires that the context is still present.
            contextRef.get().startActivity(intent);
        } else if (!failed) {
            Toast.makeText(contextRef.get(), "successful saved",
                    Toast.LENGTH_LONG).show();
        }

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity = (Activity)contextRef.get();
        // A new dialog replaces the constructor's one and is shown only if the activity is not
        // finishing.
        progressDialog = new ProgressDialog(contextRef.get(), R.style.CustomAlertDialog);
        progressDialog.setMessage("Saving ...");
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
