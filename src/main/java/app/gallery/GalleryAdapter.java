package app.gallery;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import app.model.GalleryItem;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import my.one.studio.draw.animation.R;

/**
 * The {@code RecyclerView.Adapter} instance for managing a list of animation view-cards.
 * <p>
 * This adapter creates views from the layout resource {@code R.layout.gallery_thumbnail}
 * and displays the passed {@link GalleryItem} instances.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {
    private List<GalleryItem> items;
    private Context context;

    public GalleryAdapter(Context context, List<GalleryItem> arrList) {
        this.context = context;
        items = arrList;
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_thumbnail,
                parent, false);

        return new GalleryViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        // Load the single animation thumbnail item wrapper
        GalleryItem item = items.get(position);

        // Assign title and subtitle
        holder.title.setText(item.getName());
        holder.subtitle.setText(item.getNumber());

        // A new options object is built on every bind.
        RequestOptions requestOptions = new RequestOptions().centerCrop().timeout(30000).diskCacheStrategy(DiskCacheStrategy.ALL).
                error(R.drawable.warning);
        Glide.with(context).asDrawable().load(item.getSource()).transition(DrawableTransitionOptions.withCrossFade()).
                apply(requestOptions).
                into(holder.image);

    }

    /**
     * Non-static inner class, so every holder keeps a reference to its adapter.
     */
    public class GalleryViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title, subtitle;

        private GalleryViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.card_view_image_title);
            subtitle = itemView.findViewById(R.id.card_view_sub_title);
        }
    }

    /**
     * Interface definition for callbacks to be invoked when an item in this
     * RecyclerView has been clicked or has been long pressed.
     */
    public interface OnGalleryClickListener {
        /**
         * Called when an item has been clicked. The adapter index may be
         * {@link RecyclerView#NO_POSITION} if the view has no adapter position.
         *
         * @param v     the view of the item which has been clicked
         * @param index the adapter index of the item which has been clicked
         */
        void onItemClick(View v, int index);

        /**
         * Called when an item has been 'long pressed'. The adapter index may be
         * {@link RecyclerView#NO_POSITION} if the view has no adapter position.
         *
         * @param v     the view of the item which has been 'long pressed'
         * @param index the adapter index of the item which has been 'long pressed'
         */
        void onItemLongClick(View v, int index);
    }

    /**
     * Implementation of the {@link RecyclerView.OnItemTouchListener} interface that passes
     * item taps and long presses to an {@link OnGalleryClickListener}.
     */
    public static class GalleryTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector detector;
        private OnGalleryClickListener listener;

        /**
         * Turns touches on the RecyclerView into item taps and long presses. A null listener means
         * nothing is reported.
         */
        public GalleryTouchListener(final Context context, final RecyclerView recyclerView, final OnGalleryClickListener listener) {
            this.listener = listener;
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes detector.onTouchEvent return true for the ACTION_UP
                    // that ends a tap, and that is what onInterceptTouchEvent treats as a click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses over empty space, where no child is found, are ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
            View child = view.findChildViewUnder(event.getX(), event.getY());
            // Because of short-circuiting, the detector only sees events that land on a child
            // while a listener is set.
            if (child != null && listener != null && detector.onTouchEvent(event)) {
                listener.onItemClick(child, view.getChildAdapterPosition(child));
            }
            // Always false, so the RecyclerView still gets every event and scrolls normally. Click
            // detection here only observes.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent event) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}
