package app.drawing.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import app.gallery.AnimationAdapter;
import app.gallery.LayersAdapter;
import model.Frame;
import model.LayerItem;
import model.Thumbnail;

import com.dalnono.drawingview.DrawingView;

import java.util.ArrayList;

/**
 * Image callback for the flipbook page at position index. It closes the shared dialog once
 * view.j0() equals the number of thumbnails.
 */
class FrameImageTarget extends c2.c_2<Bitmap> {
    private final int index;

    DrawingView view;

    ArrayList<Thumbnail> thumbnails;
    ArrayList<Frame> frames;
    ArrayList<LayerItem> previews;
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
    public void h(Drawable placeholder) {


    }

    @Override
    public void c(Drawable errorDrawable) {
        Log.d("Glide","image Failed : "+index);

        if (view != null) {
            view.a();
            // Close the dialog once every image has been handled
            if(thumbnails.size() == view.j0()) {

                // Nulling only clears this target's copy. Other targets still hold the dialog, and
                // isShowing stops a second dismiss.
                if (activity != null && !activity.isFinishing() ) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;

                    }}else{return;}
            }

        }

    }

    @Override
    public void j(Drawable placeholder) {

    }

    @Override
    public void a() {

    }

    @Override
    public void d() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void f(final Bitmap bitmap, d2.d_2<? super Bitmap> transition) {
        if (view != null) {
            // Bound to the thread calling this method, so posted work runs there.
            final Handler handler = new Handler();
            // Save the layer off the main thread, then update the UI on it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        view.M0(bitmap, index);

                        // Views, adapters and the dialog are touched only inside this posted
                        // runnable.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                view.a();
                                Log.d("Glide","indice : "+index);

                              if (activity != null && !activity.isFinishing() ) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.setProgress(view.j0());
                                }}

                                // Thumbnails are fixed at 120x70, whatever the source aspect
                                // ratio.
                                final Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 120, 70, true);
                                if(frames.size() > index && index >= 0) {
                                    frames.get(index).setThumbnail(thumb);

                                    // Only the last page feeds the single preview entry. An empty
                                    // preview list gets a new item at position 0.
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
                                // Runs once every page has been handled, and selects the last
                                // frame in both the view and the adapter.
                                if(thumbnails.size() == view.j0()) {

                                    view.setCurrentFrameLoadExemples(view.j0() - 1);
                                    timeline.selectedPosition = view.j0() -1 ;

                                    timeline.j();
                                    flipbookTimeline.j();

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
