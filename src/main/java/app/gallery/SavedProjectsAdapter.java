/*
 * Binds each saved project's name and bitmap into a gallery_thumbnail_two card, and gives the card
 * two tap paths. A tap on the settings button goes to a new SettingsPopupListener that bind builds
 * with this adapter and the row position. A tap on the whole card goes to the
 * OnSettingsClickListener. The items list and the context are package-visible because the popup
 * and delete listeners read and change them directly.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.model.GalleryItem;

import my.one.studio.draw.animation.R;

/**
 * The {@code RecyclerView.Adapter} instance for managing list of saved projects.
 */
public class SavedProjectsAdapter extends RecyclerView.Adapter<SavedProjectsAdapter.SavedViewHolder> {
    List<GalleryItem> items;
    private SavedProjectsAdapter.OnSettingsClickListener settingsListener;
    Context context;

    public SavedProjectsAdapter(Context context, List<GalleryItem> arrList) {
        this.context = context;
        items = arrList;
    }

    @Override
    public void onBindViewHolder(final SavedViewHolder holder, final int position) {
        // Load the single animation thumbnail item wrapper
        final GalleryItem item = items.get(position);

        // Assign the title
        holder.title.setText(item.getName());

        // The bitmap set on the next line replaces this image, so the card shows the item's
        // bitmap.
        holder.image.setImageURI(item.getUri());
        holder.image.setImageBitmap(item.getBitmap());

        // A fresh listener is made on every bind, so its captured position matches the row again
        // after notifyDataSetChanged rebinds.
        holder.settingsButton.setOnClickListener(new SettingsPopupListener(this, position));
    }

    @Override
    public SavedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_thumbnail_two,
                parent, false);
        // The listener is copied into the holder here, so setOnSettingsClickListener only affects
        // holders created after it is called.
        return new SavedViewHolder(inflate, settingsListener);
    }

    public void setOnSettingsClickListener(SavedProjectsAdapter.OnSettingsClickListener listener) {
        this.settingsListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class SavedViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        public ImageButton settingsButton;

        private SavedViewHolder(View itemView, final OnSettingsClickListener listener) {
            super(itemView);
            image = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.card_view_image_title);
            settingsButton = itemView.findViewById(R.id.setting);
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        final int position = getAdapterPosition();
                        // Taps are ignored while the holder has no adapter position, for example
                        // between a removal and the next layout.
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onSettingsClick(position);
                        }
                    }
                }
            });
        }
    }

    public interface OnSettingsClickListener {
        void onSettingsClick(int position);
    }
}
