/*
 * Loads a flipbook page into the drawing view in three steps. onPreExecute captures the activity
 * and shows a non-cancelable horizontal progress dialog. doInBackground parses the page's JSON
 * asset into thumbnails and resets the view, the static frames list and frameThumbs to frameCount
 * empty frames and one preview item. onPostExecute then starts one Glide load per parsed thumbnail
 * into a FrameImageTarget, which fills that frame's layer and closes the dialog once all pages are
 * counted. The frames and frameThumbs lists are static, so each construction replaces the lists
 * every other user of these fields sees.
 */
package app.drawing.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import app.gallery.AnimationAdapter;
import app.gallery.LayersAdapter;
import app.model.Frame;
import app.model.LayerItem;
import model.Thumbnail;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.dalnono.drawingview.DrawingView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.DrawActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookLoadTask extends AsyncTask<Void, String, Void> {

    private WeakReference<DrawingView> viewRef;
    private final WeakReference<Context> contextRef;

    /**
     * Static, so the constructor's assignment replaces the list seen through
     * FlipbookLoadTask.frames everywhere; doInBackground clears and refills it.
     */
    public static ArrayList<Frame> frames;
    public static ArrayList<LayerItem> frameThumbs;

    /**
     * currentIndex serves as the loop counter of onPostExecute; pageNumber is stored one above the
     * constructor argument and picks the asset file.
     */
    int frameCount, currentIndex = 0, pageNumber;


    AnimationAdapter timeline;
    private LayersAdapter thumbnailTimeline;
    static int systemUiFlags = LoadProjectTask.UI_FLAGS;
    /**
     * Holds every FrameImageTarget created in onPostExecute, keeping a strong reference to each
     * for the task's lifetime.
     */
    final Set<Target> pendingTargets = new HashSet<Target>();

    /**
     * Filled by loadThumbnails from the page JSON; its size is the count each FrameImageTarget
     * compares the view's draw count against.
     */
    private ArrayList<Thumbnail> thumbnails;

    /**
     * Replaced by a new dialog in onPreExecute, so the dialog passed to the constructor is not the
     * one this task shows.
     */
    private ProgressDialog progressDialog;

    /**
     * Set in onPreExecute from contextRef; readFlipbookJson and onPostExecute use it afterwards,
     * which AsyncTask's call order allows.
     */
    Activity activity;


    public FlipbookLoadTask(Context context, DrawingView view, int currentIndex, ArrayList<Frame> frames, int frameCount, AnimationAdapter timeline, ArrayList<LayerItem> frameThumbs,String jsonAddress,LayersAdapter thumbnailTimeline,int pageNumber,ProgressDialog progress) {
        contextRef = new WeakReference<>(context);
        viewRef = new WeakReference<>(view);
        this.frames = frames;
        this.frameCount = frameCount;
        this.timeline = timeline;
        this.frameThumbs = frameThumbs;
        this.thumbnailTimeline = thumbnailTimeline;
        // Stored one higher: an argument of 0 makes readFlipbookJson open flipbook_1.json.
        this.pageNumber = pageNumber + 1;
        this.thumbnails = new ArrayList<>();
        this.progressDialog = progress;

    }
    private void loadThumbnails(){


        try{
            // readFlipbookJson returns null when the asset can't be opened, leaving thumbnails
            // empty; on success the asset is read again for parsing.
            if(readFlipbookJson() != null){
                JSONObject rootJsonObject = new JSONObject(readFlipbookJson());
                // Entries live under the top-level key all; a missing key or malformed JSON throws
                // JSONException before the clear, leaving thumbnails as it was, empty for a new
                // task.
                JSONArray jsonArray = rootJsonObject.getJSONArray("all");

                thumbnails.clear();

                // Each entry needs url.large, timestamp and name. A missing key stops the loop and
                // keeps the entries parsed so far. Entries past frameCount get no frame and are not
                // kept, so the targets count up to the size of this list.
                for(int i = 0; i < jsonArray.length() && i < frameCount; i++){
                    JSONObject item = jsonArray.getJSONObject(i);
                    JSONObject urlItem = item.getJSONObject("url");

                    Thumbnail th = new Thumbnail();
                    th.setUrl(urlItem.getString("large"));
                    th.setTimestamp(item.getString("timestamp"));
                    th.setName(item.getString("name"));

                    thumbnails.add(th);
                }
            }


        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    @Override
    protected Void doInBackground(Void... params) {

        // The view is only weakly held and is used here without a null check, so it must still be
        // alive when the task runs.
        DrawingView     drawingView = viewRef.get();
        loadThumbnails();
        // Cleared before refilling so the shared list ends with exactly frameCount entries.
        FlipbookLoadTask.frames.clear();
        drawingView.removeFirstFrame();

        int addIndex = 0;

        // Each pass adds an empty frame to the view at i and a Frame numbered i + 1 with no
        // thumbnail; frameCount 3 yields numbers 1, 2, 3.
        for(int i = 0;i< frameCount;i++){
            drawingView.setAlphaValue(i,0,255);
            addIndex++;

            Frame frameObject = new Frame();
            frameObject.setNumber(addIndex);
            frameObject.setThumbnail(null);

            drawingView.addEmptyFrame(i);
            // The list was cleared, so its size equals i here and the Frame lands at position i.
            if(FlipbookLoadTask.frames.size() >= i)FlipbookLoadTask.frames.add(i, frameObject);
            else    FlipbookLoadTask.frames.add(frameObject);

            // Ends at frameCount - 1, the position onPostExecute scrolls to; with frameCount 0 it
            // keeps its previous value.
            timeline.selectedPosition = i;
        }
        // Reduced to a single preview item at position 0; FrameImageTarget later puts the last
        // page image's thumbnail into it.
        FlipbookLoadTask.frameThumbs.clear();
        // Add frame thumbnail
        LayerItem newLayer = new LayerItem();
        newLayer.setPosition(0);
        newLayer.setThumbnail(null);
        newLayer.setSelected(false);
        FlipbookLoadTask.frameThumbs.add(newLayer);


        return null;
    }
    public String readFlipbookJson(){

        String json = null;
        try {

            // A missing asset throws IOException, which is printed and turned into a null result.
            InputStream input = activity.getAssets().open("flipbook_"+pageNumber+".json");

            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();

            // byte buffer into a string
            json = new String(buffer, "UTF-8");
            return  json;

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        DrawingView     drawingView = viewRef.get();
        // Indices with no parsed thumbnail, such as those beyond the JSON entries, get no target,
        // and their frames stay empty.
        for (currentIndex = 0; currentIndex < frameCount; ++currentIndex) {
            FrameImageTarget target = null;
            if(thumbnails.size() > currentIndex){
                // Every target shares the same thumbnails, static lists, adapters and dialog, and
                // records its completion in the view's draw count.
                target = new FrameImageTarget(currentIndex, drawingView, thumbnails, FlipbookLoadTask.frames, FlipbookLoadTask.frameThumbs, timeline,thumbnailTimeline,progressDialog,activity);

                    pendingTargets.add(target);

                Thumbnail item = thumbnails.get(currentIndex);
                // The request is only made while the context is alive and the activity is neither
                // finishing nor destroyed; otherwise the target is kept but never loads.
                if (contextRef != null && contextRef.get() != null)
                { if (!activity.isFinishing() && !activity.isDestroyed() ) {
                    Glide.with(activity).asBitmap().load(item.getUrl()).dontTransform().into(target);
                }
                }
            }



        }
        // With no page to load, no target is left to close the dialog.
        if (thumbnails.isEmpty() && !activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Scrolls to the position doInBackground left on the last frame.
        DrawActivity.frameList.scrollToPosition(timeline.selectedPosition);
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // Captured here, on the UI thread, before doInBackground and readFlipbookJson need it.
        activity = (Activity) contextRef.get();

        progressDialog = new ProgressDialog(contextRef.get(),
                R.style.CustomAlertDialog);

        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Max is the page count. FrameImageTarget sets the progress from view.getDrawCount().
        progressDialog.setMax(frameCount);
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // When the context is gone or the activity is finishing, the dialog is built but not
        // shown.
        if (contextRef != null && contextRef.get() != null)
        { if (!activity.isFinishing()) {
            progressDialog.show();
            progressDialog.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
            /*Set it to not focusable again so the user can interact with the screen*/
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }else{return;}
        }else{return;}

    }


}
