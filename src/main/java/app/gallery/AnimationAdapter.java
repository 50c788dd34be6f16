package app.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.model.Frame;
import my.one.studio.draw.animation.R;

/**
 * The {@code RecyclerView.Adapter} instance for managing a list of animation frame thumbnails.
 * <p>
 * This adapter creates views from the layout resource {@code R.layout.animation_layout}, shows the
 * frame number in the 'layer_number' TextView, the frame bitmap in the 'layer_image' ImageView and a
 * highlighted background drawable for the selected frame.
 * <p>
 * Clicks on a thumbnail are passed to the {@link OnAnimationClickListener} set with
 * {@link #setOnItemClickListener(AnimationAdapter.OnAnimationClickListener)}.
 */
public class AnimationAdapter extends RecyclerView.Adapter<AnimationAdapter.AnimationViewHolder> {
    private List<Frame> items;
    private OnAnimationClickListener listener;
    /**
     * Index of the highlighted frame. It starts at 0 and changes only on row clicks; adding or
     * removing frames does not adjust it.
     */
    public int selectedPosition;
    private Context context;

    public AnimationAdapter(Context context, List<Frame> arrList) {
        this.context = context;
        items = arrList;
        selectedPosition = 0;
    }

    @Override
    public AnimationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.animation_layout,
                parent, false);
        // The listener is read when the holder is created. Holders created before
        // setOnItemClickListener keep the old listener.
        return new AnimationViewHolder(inflate, listener);
    }

    public void setOnItemClickListener(OnAnimationClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final AnimationViewHolder holder, final int layoutNumber) {
        // Only bind positions that are inside the list
        if (items.size() > layoutNumber && layoutNumber >= 0) {
            holder.itemView.setTag(items.get(layoutNumber));

            // thumbnail of item
            Frame item = items.get(layoutNumber);
            // frame number
            holder.number.setText(String.valueOf(layoutNumber + 1));

            //set layerView
            holder.image.setImageBitmap(item.getBitmap());

            //Highlight the selected frame
            if (selectedPosition == layoutNumber) {
                Drawable drawable = context.getResources().getDrawable(R.drawable.selector);
                holder.image.setBackground(drawable);
            } else {
                holder.image.setBackground(null);
            }
            // Clicks on the row outside the image select this bind-time position and rebind every
            // row, which moves the highlight. They never reach the OnAnimationClickListener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = layoutNumber;
                    notifyDataSetChanged();

                }
            });
        }
    }

    /**
     * The view holder for wrapping animation thumbnail UI elements.
     * <p>
     * It passes clicks on the thumbnail to the listener.
     */
    public static class AnimationViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView number;

        private AnimationViewHolder(View itemView, final OnAnimationClickListener listener) {
            super(itemView);
            image = itemView.findViewById(R.id.layer_image);
            number = itemView.findViewById(R.id.layer_number);

            // Because the image has its own click listener, taps on it are consumed here and do
            // not change the selection. Clicks are dropped when no listener is set or the position
            // is NO_POSITION.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        final int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            listener.onItemClick(v, pos, image);
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives the adapter position and the thumbnail's ImageView.
     */
    public interface OnAnimationClickListener {
        void onItemClick(View view, int layoutNumber, ImageView layerView);
    }
}
