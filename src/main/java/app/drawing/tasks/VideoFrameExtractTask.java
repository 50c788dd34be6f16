/*
 * Turns a picked video into drawing frames. doInBackground opens the video through its MediaStore
 * file path, or else copies the content into a temporary file, and samples one frame every 1000 /
 * frameRate ms from 0 through the duration. Each decoded frame is inserted right after the
 * timeline's selected position: its thumbnail goes into a Frame, the view and the static frames
 * list take it on the UI thread while the worker waits, and the frame, letterboxed to
 * width×height, is saved as that position's layer. onPostExecute closes the dialog, reports
 * failure, deletes any temporary copy and reloads the selected frame.
 */
package app.drawing.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import app.gallery.AnimationAdapter;
import app.model.Frame;

import com.dalnono.drawingview.DrawingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import my.one.studio.draw.animation.R;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoFrameExtractTask extends AsyncTask<Void, String, Void> {

    private WeakReference<DrawingView> viewRef;
    private final WeakReference<Context> contextRef;

    /**
     * Static, so the constructor replaces the list seen through VideoFrameExtractTask.frames; new
     * Frames are inserted into it on the UI thread.
     */
    public static ArrayList<Frame> frames;
    int width, height,frameRate,thumbWidth, thumbHeight;
    Uri videoUri;
    /**
     * Set when the video was read through a temporary copy, so onPostExecute deletes that file.
     */
    boolean usingTempFile = false;
    /**
     * Set when no source could be opened; onPostExecute then shows a toast.
     */
    boolean failed = false;

    AnimationAdapter timeline;
    private ProgressDialog progressDialog;
    static int systemUiFlags = LoadProjectTask.UI_FLAGS;

    Activity activity;

    File tempFile = null;

    public VideoFrameExtractTask(Context context, DrawingView view,ArrayList<Frame> frames, AnimationAdapter timeline, ProgressDialog dialog,int frameRate,int width,int height,int thumbHeight,int thumbWidth,Uri videoUri) {
        contextRef = new WeakReference<>(context);
        viewRef = new WeakReference<>(view);
        this.frames = frames;
        this.timeline = timeline;
        // Replaced in onPreExecute by a new dialog.
        this.progressDialog = dialog;
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
        this.thumbHeight = thumbHeight;
         this.thumbWidth = thumbWidth;
        this.videoUri = videoUri;
    }

    @Override
    protected Void doInBackground(Void... params) {

        DrawingView     drawingView = viewRef.get();
        FFmpegMediaMetadataRetriever retriever = new wseemann.media.FFmpegMediaMetadataRetriever();

        // A MediaStore DATA path lets the retriever read the file directly; null means the content
        // must be copied first.
        String videoPath = getVideoPath(videoUri);
        Log.d("Get Video","video path "+videoPath);
        if(videoPath == null){
            // No direct file path: copy the content into a temporary file first
            try {
                try {
                    tempFile = createTempFile();
                } catch (IOException ex) {
                    Log.d("Get Video","Error occurred while creating the file");

                }
                // If createTempFile failed, tempFile is null, so the FileOutputStream constructor
                // throws, the outer catch logs it, and failed is set below.
                try (InputStream inputStream = activity.getContentResolver().openInputStream(videoUri);
                     FileOutputStream out = new FileOutputStream(tempFile)) {
                    copyStream(inputStream, out);
                }
            } catch (Exception e) {
                Log.d("get Video", "onActivityResult: "+e.toString());
            }

            // A partly copied file is still non-null here, so setDataSource decides whether it is
            // usable.
            if(tempFile != null) {
                usingTempFile = true;
                try{
                    retriever.setDataSource(tempFile.getAbsolutePath());
                }catch (Exception e){
                    failed = true;
                }

            }else{
                failed = true;
            }
        }else{
            try{
                retriever.setDataSource(videoPath);
            }catch (Exception e){
                failed = true;
            }

        }


        // Extraction only runs when the retriever reports metadata.
        if(retriever.getMetadata() != null) {

            long duration = retriever.getMetadata().getLong(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
            // Sampling step in milliseconds; frameRate must be positive, since 0 throws
            // ArithmeticException. frameRate 12 gives 83 ms.
            int frameDelta = 1000 / frameRate;

            if (contextRef != null && contextRef.get() != null) {
                if (!activity.isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // Progress is measured in milliseconds of video, matching
                        // setProgress(time) below.
                        progressDialog.setMax((int) duration);

                    }
                }
            }


            // New frames are numbered after the existing count: with 5 frames the first added gets
            // number 6.
            int addIndex = frames.size();
            // Frames go right after the selected frame; startIndex advances after each insert so
            // they stay in video order.
            int startIndex = timeline.selectedPosition;

            // One reused bitmap at the project size; each frame is drawn onto it before saving.
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);


            // Includes the duration itself: 1000 ms at 83 ms steps samples 0, 83, …, 996, which is
            // 13 frames.
            for (int time = 0; time <= duration; time += frameDelta) {
                // The retriever takes microseconds, hence the millisecond time times 1000.
                Bitmap frame = retriever.getFrameAtTime(time * 1000L,  FFmpegMediaMetadataRetriever.OPTION_CLOSEST);

                if (contextRef != null && contextRef.get() != null) {
                    if (!activity.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress(time);

                        }
                    }
                }

                // The insert position must lie within 0..size and the frame must have decoded;
                // with position 2 selected and 5 frames, frames go in at 3, 4, and so on.
                if(frames.size() >= startIndex+1 && startIndex+1 >= 0 && frame != null) {

                    addIndex++;
                    Frame frameObject = new Frame();
                    frameObject.setNumber(addIndex);
                    frameObject.setThumbnail(scaleToFit(frame,thumbWidth,thumbHeight));

                    // The view and the timeline's list take the frame on the UI thread, which reads
                    // them, and this thread waits for it before saving into that frame.
                    final int position = startIndex + 1;
                    FutureTask<Void> insert = new FutureTask<>(new Runnable() {
                        @Override
                        public void run() {
                            if (drawingView.addFrameReturning(position)) {

                                frames.add(position, frameObject);
                            }
                        }
                    }, null);
                    // insert.get blocks this worker until the UI thread has run the insertion; an
                    // exception from it is printed and the loop goes on.
                    activity.runOnUiThread(insert);
                    try {
                        insert.get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }

                    // Add new frame into layers
                    Bitmap scaledBitmap = scaleToFit(frame, width, height);
                    // Centers the fitted frame: 800×450 inside 800×600 gives left 0, top 75.
                    int left = (width - scaledBitmap.getWidth()) / 2;
                    int top = (height - scaledBitmap.getHeight()) / 2;
                    canvas.drawBitmap(scaledBitmap, left, top, null);

                    // Saved into the newly inserted position, which the UI thread has added by
                    // now.
                    drawingView.saveLayerFiles(output, startIndex + 1);
                    startIndex ++;
                }

            }
        }
        // Released whether or not extraction ran.
        retriever.release();

        return null;
    }

    public String getVideoPath(Uri uri) {

        String path = null;
        String[] projection = { MediaStore.Video.Media.DATA };
        // Uses the activity set in onPreExecute; returns null when the query gives no cursor or no
        // row.
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                path = cursor.getString(column_index);
            }
            cursor.close();
        }

        return path;
    }

    @Override
    protected void onPostExecute(Void result) {
        DrawingView     drawingView = viewRef.get();
        if (contextRef != null && contextRef.get() != null)
        { if (!activity.isFinishing() ) {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    if (!activity.isDestroyed()) {
                       progressDialog.dismiss();
                    }

                }else{ progressDialog.dismiss();}
            }}
        }



        if (failed) {
            Toast.makeText(contextRef.get(), "Unable to Add Video", Toast.LENGTH_LONG).show();
        }
        if (usingTempFile) {
            if(tempFile != null) {
                tempFile.delete();
            }

        }

        // Reloads the frame at selectedPosition, which this task does not change, and refreshes
        // the timeline for the inserted frames.
        drawingView.loadFrame(timeline.selectedPosition,timeline.selectedPosition);
        timeline.notifyDataSetChanged();
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // Captured on the UI thread before doInBackground and getVideoPath use it.
        activity = (Activity) contextRef.get();

        progressDialog = new ProgressDialog(contextRef.get(),
               R.style.CustomAlertDialog);

        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);


        if (contextRef != null && contextRef.get() != null)
        { if (!activity.isFinishing() ) {
            progressDialog.show();
            progressDialog.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
            /*Set it to not focusable again so the user can interact with the screen*/
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }else{return;}
        }else{return;}

    }

    /**
     * Fits original inside width×height keeping its aspect ratio. For 1920×1080 into 800×600, the
     * target ratio 1.33 is below 1.78, so height becomes 800 / 1.78 = 450, giving 800×450.
     * Non-positive sizes, given or computed, return the original unscaled.
     */
    private static Bitmap scaleToFit(Bitmap original, int width, int height) {
        if(height > 0 && width > 0){
            float videoRatio = (float) original.getWidth() / original.getHeight();
            float imageRatio = (float) width / height;

            if (imageRatio > videoRatio) {
                width = (int) (height * videoRatio);
            } else {
                height = (int) (width / videoRatio);
            }
            if(height > 0 && width > 0 ){

                return Bitmap.createScaledBitmap(original, width, height, true);
            }else{
                return original;
            }

        }else{
            return original;
        }

    }
    private File createTempFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "mp4_" + timeStamp + "_";
        // File.createTempFile adds a random part after the timestamp prefix; a null directory
        // falls back to the system temp directory.
        return File.createTempFile(videoFileName, ".mp4", activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES));
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here, which the
     * caller's try-with-resources does.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
}
