/*
 * Runs a video export off the UI thread behind a loading spinner. onPreExecute sets the shared
 * activity field and shows a new non-cancelable dialog. doInBackground exports to a random name
 * and asks the media scanner to index that name in the public Movies directory. onPostExecute
 * closes the dialog only while the activity is still alive.
 */
package app.drawing.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalnono.drawingview.DrawingView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

import my.one.studio.draw.animation.R;

/**
 * Calls exportVideo with a fresh file name off the UI thread, then sends a media scan request for the
 * exported file in the public Movies directory.
 */
public class ExportVideoTask extends AsyncTask<Void, String, Void> {
    /**
     * Weak references do not keep the activity or view alive, so get() can return null once they
     * are gone.
     */
    private final WeakReference<Context> contextRef;
    private WeakReference<DrawingView> drawingViewRef;
    /**
     * Set in both onPreExecute and doInBackground from the same reference, and read by
     * onPostExecute for its lifecycle checks.
     */
    Activity activity;
    /**
     * Immersive full-screen flags applied to the dialog's decor view, so showing the spinner keeps
     * the system bars hidden.
     */
    static int UI_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * onPreExecute replaces this with a new dialog, so the constructor's value is kept only until
     * the task starts.
     */
    private ProgressDialog progressDialog;

    public ExportVideoTask(Context context, DrawingView drawingView, RelativeLayout layout, int position,
                           ProgressDialog progressDialog) {
        contextRef = new WeakReference<>(context);
        drawingViewRef = new WeakReference<>(drawingView);

        this.progressDialog = progressDialog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DrawingView drawingView = drawingViewRef.get();
        activity = (Activity)contextRef.get();
        // The random UUID gives each export a distinct name, so repeated exports do not reuse a
        // file name.
        String name = "Video" + UUID.randomUUID() + ".mp4";
        // The scan below uses this same name inside the public Movies directory, so the two
        // locations must agree.
        drawingView.exportVideo(name);
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan request names the exported file in the Movies directory.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        Uri contentUri = Uri.fromFile(f);
        intent.setData(contentUri);
        // The activity comes from the weak reference, so it must still exist when the background
        // work finishes.
        activity.sendBroadcast(intent);
        return null;
    }

    @Override
    protected void onPostExecute(Void s) {
        // The dialog is dismissed only while the context exists and the activity is not finishing.
        if (contextRef.get() != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions
                // skip that check.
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
        progressDialog = new ProgressDialog(contextRef.get(), R.style.CustomAlertDialog);
        progressDialog.setMessage("Exporting ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // The window is non-focusable while it is shown and the UI flags are set, then made
        // focusable again, so showing it does not drop the activity out of full-screen.
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // When the activity is finishing, the dialog is built but never shown.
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
