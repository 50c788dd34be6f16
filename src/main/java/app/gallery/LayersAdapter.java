package app.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.model.LayerItem;
import my.one.studio.draw.animation.R;

/**
 * The {@code RecyclerView.Adapter} instance for managing a list of animation layer view-cards.
 * <p>
 * This adapter creates views from the layout resource {@code R.layout.layers_layout}, shows the
 * layer number in the 'layer_number' TextView, the layer bitmap in the 'layer_image' ImageView, a
 * highlighted background drawable for the selected layer and a 'hide' button showing the layer's state.
 * <p>
 * Clicks on the layer image and on the 'hide' button are passed to the {@link OnLayerClickListener}
 * set with {@link #setOnLayerClickListener(LayersAdapter.OnLayerClickListener)}.
 */
public class LayersAdapter extends RecyclerView.Adapter<LayersAdapter.LayerViewHolder> {
    private List<LayerItem> items;
    private OnLayerClickListener listener;
    /**
     * Index of the highlighted layer. It starts at 0 and changes only on row clicks; list edits do
     * not adjust it.
     */
    public int selectedPosition;
    private Context context;

    public LayersAdapter(Context context, List<LayerItem> arrList) {
        this.context = context;
        items = arrList;
        selectedPosition = 0;
    }

    @Override
    public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layers_layout, parent, false);
        // The listener is read when the holder is created. Holders created before
        // setOnLayerClickListener keep the old one.
        return new LayerViewHolder(inflate, listener);
    }

    public void setOnLayerClickListener(OnLayerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final LayerViewHolder holder, final int layoutNumber) {

        // Allow vector drawables to be loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Only bind positions that are inside the list
        if (items.size() > layoutNumber && layoutNumber >= 0) {
            // Keep the item as the view's tag
            holder.itemView.setTag(items.get(layoutNumber));

            // The layer item wrapper to display
            LayerItem item = items.get(layoutNumber);

            // Assign layer number label
            holder.number.setText(String.valueOf(item.getNumber()));

            // Assign layer canvas thumbnail
            holder.image.setImageBitmap(item.getBitmap());

            // The selected state carries the hidden flag. The icon is also swapped explicitly:
            // hide_di when hidden, hide_ac otherwise.
            holder.hideButton.setSelected(item.isHidden());
            if (item.isHidden())
                holder.hideButton.setImageResource(R.drawable.hide_di);
            else
                holder.hideButton.setImageResource(R.drawable.hide_ac);

            //Highlight the selected layer
            if (selectedPosition == layoutNumber) {
                // Loaded with a null theme, so theme attributes in the selector drawable are not
                // resolved.
                Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.selector, null);
                holder.image.setBackground(drawable);
            } else {
                holder.image.setBackground(null);
            }
            // Clicks on the row outside the image and hide button select this bind-time position
            // and rebind every row. They never reach the OnLayerClickListener.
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
     * The view holder for wrapping layer UI elements.
     * <p>
     * It passes clicks on the layer image and on the 'hide' {@link ImageButton} to the listener.
     */
    public static class LayerViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView number;
        public ImageButton hideButton;

        private LayerViewHolder(View itemView, final OnLayerClickListener listener) {
            super(itemView);
            image = itemView.findViewById(R.id.layer_image);
            number = itemView.findViewById(R.id.layer_number);
            hideButton = itemView.findViewById(R.id.hide);

            // The adapter never flips the hidden state itself. For the icon to change, the
            // listener must update the item and notify the adapter.
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        final int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            listener.onHideClick(v, pos);
                        }
                    }
                }
            });

            // The image's own listener consumes its taps, so tapping the image reports
            // onLayerClick but does not change selectedPosition.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        final int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            listener.onLayerClick(v, pos, image);
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives the adapter position; onLayerClick also gets the layer's ImageView.
     */
    public interface OnLayerClickListener {
        void onLayerClick(View view, int layoutNumber, ImageView layerView);

        void onHideClick(View view, int layoutNumber);
    }
}
