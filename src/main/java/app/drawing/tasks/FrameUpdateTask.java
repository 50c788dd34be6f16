/*
 * The caller creates and shows the dialog; this task only dismisses it, and only while the context
 * is alive and the activity is neither finishing nor destroyed. The activity is read from the weak
 * context both in onPreExecute and in doInBackground.
 */
package app.drawing.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dalnono.drawingview.DrawingView;

import java.lang.ref.WeakReference;

/**
 * Calls the view's addFrame for one frame off the main thread, then redraws and closes the passed dialog.
 */
public class FrameUpdateTask extends AsyncTask<Void, String, Void> {

    private WeakReference<DrawingView> viewRef;
    private final WeakReference<Context> contextRef;

    private int frameIndex,actionCount;
    private ProgressDialog progressDialog;
    Activity activity;

    public FrameUpdateTask(Context context, DrawingView view,int frameIndex,int actionCount, ProgressDialog dialog) {
        contextRef = new WeakReference<>(context);
        viewRef = new WeakReference<>(view);
        this.frameIndex = frameIndex;
        this.actionCount = actionCount;
        this.progressDialog = dialog;

    }

    @Override
    protected Void doInBackground(Void... params) {

        DrawingView     drawingView = viewRef.get();
        activity = (Activity) contextRef.get();
        // The view must still be alive: the weak reference is read without a null check.
        drawingView.addFrame(frameIndex,actionCount,true);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        DrawingView     drawingView = viewRef.get();
        // Schedules a redraw so the frame added in the background appears.
        drawingView.invalidate();

        if (contextRef != null && contextRef.get() != null)
        { if (!activity.isFinishing() ) {
            if (progressDialog != null && progressDialog.isShowing()) {
                if(!activity.isDestroyed()) {
                    progressDialog.dismiss();

                }
            }}else{return;}
        }else{return;}
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        activity = (Activity) contextRef.get();
    }
}
