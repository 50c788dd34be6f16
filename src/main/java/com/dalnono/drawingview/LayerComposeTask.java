/*
 * Runs the two writes of an undo or redo on another frame off the UI thread through AsyncTask,
 * then tidies the view back on the UI thread. Both files go to the "all" directory through
 * BitmapStore, the layer first and the composite second. The task keeps the application context
 * and only a weak reference to the view, so a pending write does not hold on to a closed screen.
 */
package com.dalnono.drawingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Writes an undo or redo result for a frame that is not the current one: the restored layer to
 * that layer's file and the rebuilt composite to the frame's file. The file names are taken from
 * the ids when the task is made, on the UI thread.
 */
public class LayerComposeTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final WeakReference<DrawingView> drawingViewRef;
    private final String layerFileName;
    private final String frameFileName;
    private final Bitmap bmp;
    private final Bitmap tempBitmap;

    public LayerComposeTask(Context context, DrawingView drawingView, List<List<Integer>> layerIds,
                            List<Integer> frameIds, int targetFrame, int targetIndex, Bitmap bmp,
                            Bitmap tempBitmap) {
        this.context = context.getApplicationContext();
        this.drawingViewRef = new WeakReference<>(drawingView);
        // Names join the prefix and the ids: frame id 3 with layer id 12 gives bitmaps_layers312.
        this.layerFileName = "bitmaps_layers" + frameIds.get(targetFrame) + layerIds.get(targetFrame).get(targetIndex);
        this.frameFileName = "bitmaps_frames" + frameIds.get(targetFrame);
        this.bmp = bmp;
        this.tempBitmap = tempBitmap;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        new BitmapStore(context).setFileName(layerFileName).setDirectory("all").save(bmp);
        new BitmapStore(context).setFileName(frameFileName).setDirectory("all").save(tempBitmap);
        return null;
    }

    /**
     * Lets go of the view's copy of the composite, now in the frame's file, and redraws the view,
     * whose frame list may now show the rewritten frame.
     */
    @Override
    protected void onPostExecute(Void result) {
        DrawingView drawingView = drawingViewRef.get();
        // Cleared only when the view still holds this same bitmap, so a newer composite set after
        // the task started is kept.
        if (drawingView != null && drawingView.tempBitmap == tempBitmap) drawingView.tempBitmap = null;
        if (drawingView != null) drawingView.invalidate();
    }
}
