/*
 * Receives one Glide bitmap per flipbook page and writes it into the drawing view. A successful
 * load saves the bitmap as the layer of frame index on a new thread, then, back on the calling
 * thread, counts it, advances the dialog and sets a 120×70 thumbnail on the frame and, for the
 * last page, on the single preview item. A failed load only counts. Whichever call brings the
 * view's draw count up to the thumbnail count makes the last frame current and refreshes both
 * adapters.
 */
package app.drawing.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import app.gallery.AnimationAdapter;
import app.gallery.LayersAdapter;
import app.model.Frame;
import app.model.LayerItem;
import model.Thumbnail;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalnono.drawingview.DrawingView;

import java.util.ArrayList;

/**
 * Image callback for the flipbook page at position index. It closes the shared dialog once
 * view.getDrawCount() equals the number of thumbnails.
 */
class FrameImageTarget extends CustomTarget<Bitmap> {
    /**
     * Position of this page in thumbnails, frames and the view's frames.
     */
    private final int index;

    DrawingView view;

    ArrayList<Thumbnail> thumbnails;
    /**
     * The same list objects FlipbookLoadTask passes to every target, so thumbnail changes here
     * show in its static lists.
     */
    ArrayList<Frame> frames;
    ArrayList<LayerItem> previews;
    /**
     * Shared by all targets; setting this field to null only affects this target, so the others
     * still hold it and check isShowing.
     */
    ProgressDialog progressDialog;

    LayersAdapter flipbookTimeline;

    AnimationAdapter timeline;
    Activity activity;



    public FrameImageTarget(int index, DrawingView view, ArrayList<Thumbnail> thumbnails, ArrayList<Frame> frames, ArrayList<LayerItem> frameThumbs, AnimationAdapter timeline,LayersAdapter flipbookTimeline,ProgressDialog progressDialog,Activity act) {

        this.index = index;
        this.view = view;
        this.thumbnails = thumbnails;
        this.frames = frames;
        this.previews = frameThumbs;
        this.timeline = timeline;
        this.flipbookTimeline = flipbookTimeline;
        this.progressDialog = progressDialog;
        this.activity = act;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {


    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        Log.d("Glide","image Failed : "+index);

        if (view != null) {
            // A failed page still counts so the batch can complete; 4 loaded plus 1 failed reaches
            // a count of 5 for 5 thumbnails.
            view.incrementDrawCount();
            // Close the dialog once every image has been handled
            if(thumbnails.size() == view.getDrawCount()) {

                // The last frame is selected and both lists refreshed, as in onResourceReady.
                view.setCurrentFrameLoadExemples(view.getDrawCount() - 1);
                timeline.selectedPosition = view.getDrawCount() - 1;
                timeline.notifyDataSetChanged();
                flipbookTimeline.notifyDataSetChanged();

                if (activity != null && !activity.isFinishing() ) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;

                    }}else{return;}
            }

        }

    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
        if (view != null) {
            // Glide delivers this callback on the main thread, so the Handler posts the UI work
            // below back to it.
            final Handler handler = new Handler();
            // Save the layer off the main thread, then update the UI on it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // If saving throws, the catch skips the post, so this page is never added
                        // to the draw count.
                        view.saveLayerToFile(bitmap, index);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Counted before the progress and completion checks, which read
                                // the new value.
                                view.incrementDrawCount();
                                Log.d("Glide","indice : "+index);

                              if (activity != null && !activity.isFinishing() ) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.setProgress(view.getDrawCount());
                                }}

                                // Fixed 120×70 size, whatever the page's aspect ratio.
                                final Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 120, 70, true);
                                // Skips the thumbnail when index is outside the shared frames
                                // list.
                                if(frames.size() > index && index >= 0) {
                                    frames.get(index).setThumbnail(thumb);

                                    // Only the last page's thumbnail becomes the preview; with an
                                    // empty preview list one item at position 0 is created for it.
                                    if (index == thumbnails.size() -1) {
                                        if (previews.size() > 0) {

                                            previews.get(0).setThumbnail(thumb);

                                        } else {
                                            LayerItem layer = new LayerItem();
                                            layer.setPosition(0);
                                            layer.setThumbnail(thumb);
                                            layer.setSelected(false);
                                            previews.add(layer);
                                        }
                                    }
                                }
                                // With 5 thumbnails, the call that brings the count to 5 makes
                                // frame 4 current and sets selectedPosition to 4.
                                if(thumbnails.size() == view.getDrawCount()) {

                                    view.setCurrentFrameLoadExemples(view.getDrawCount() - 1);
                                    timeline.selectedPosition = view.getDrawCount() -1 ;

                                    timeline.notifyDataSetChanged();
                                    flipbookTimeline.notifyDataSetChanged();

                                    if (activity != null && !activity.isFinishing() ) {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                            progressDialog = null;

                                        }}else{return;}

                                }


                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
