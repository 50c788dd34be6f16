package app.drawing.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dalnono.drawingview.DrawingView;

import java.lang.ref.WeakReference;

/**
 * Waits for the previous frame via isFrameSaved, then calls addFrameWithLayer off the UI thread.
 */
public class FrameSwitchTask extends AsyncTask<Void, String, Void> {
    private final WeakReference<Context> contextRef;
    private WeakReference<DrawingView> drawingViewRef;
    private int frameIndex;
    private int layerIndex;
    Activity activity;
    private boolean showLayer;
    private ProgressDialog progressDialog;

    public FrameSwitchTask(Context context, DrawingView drawingView, int frameIndex, int layerIndex,
                           boolean showLayer, ProgressDialog progressDialog) {
        contextRef = new WeakReference<>(context);
        drawingViewRef = new WeakReference<>(drawingView);
        this.frameIndex = frameIndex;
        this.layerIndex = layerIndex;
        this.showLayer = showLayer;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DrawingView drawingView = drawingViewRef.get();
        activity = (Activity)contextRef.get();
        // isFrameSaved is polled with no pause. After 7000 ms the loop ends; it adds anyway. For
        // frameIndex 0, prev is -1.
        long start = System.currentTimeMillis(); // set upper bound to wait for frame
        int prev = frameIndex - 1;
        while (!drawingView.isFrameSaved(prev)) {
            if (System.currentTimeMillis() - start >= 7000) break;
        }
        drawingView.addFrameWithLayer(frameIndex, layerIndex, showLayer, true);
        return null;
    }

    @Override
    protected void onPostExecute(Void s) {
        // The view is invalidated here, on the UI thread, after addFrameWithLayer has finished.
        drawingViewRef.get().invalidate();
        if (contextRef.get() != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (!activity.isDestroyed()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity = (Activity)contextRef.get();
    }

    @Override
    protected void onProgressUpdate(String... text) {
    }
}
