package app.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;

import app.model.GalleryItem;
import com.dalnono.drawingview.BitmapStore;

/**
 * Removes the project at the owner's position and rewrites the remaining list to preferences.
 */
class DeleteProjectClickListener implements View.OnClickListener {
    final SettingsPopupListener owner;
    final PopupWindow popupWindow;
    DeleteProjectClickListener(SettingsPopupListener owner, PopupWindow popupWindow) {
        this.owner = owner;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View v) {
        int size = owner.adapter.items.size();
        int pos = owner.position;

        // Make sure the index is within the array bounds
        if (size > pos && pos >= 0) {
            // Remove the item from the list
            owner.adapter.items.remove(owner.position);
            // Notify the adapter of the change at this position
            owner.adapter.notifyItemRemoved(owner.position);
            //Notify any attached observers that the data set has changed.
            owner.adapter.notifyDataSetChanged();
        }
        SharedPreferences prefs = owner.adapter.context.getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int sized = owner.adapter.items.size();
        // Store the remaining projects again
        for (int i = 0; i < sized; i++) {
            GalleryItem item = owner.adapter.items.get(i);
            String name = item.getName();
            String number = item.getNumber();
            Bitmap image = item.getBitmap();
            Log.d("My projects", "images size" + i);

            // Bitmaps are keyed by number: the file name is "my" plus the number, inside "Draw".
            // Two items with the same number write the same file.
            new BitmapStore(owner.adapter.context)
                    .setFileName("my" + number)
                    .setDirectory("Draw")
                    .save(image);
            // Keys carry the index ("namee0", "numberr0", ...) and are renumbered from 0. Keys at
            // index sized and above from the longer list are not removed.
            editor.putString("namee" + i, name);
            editor.putString("numberr" + i, number);
        }
        // This also runs when the index was out of range, in which case the unchanged list is
        // written again.
        editor.putInt("sizee", sized);
        // apply() commits to memory at once and writes to disk asynchronously.
        editor.apply();
        popupWindow.dismiss();
    }
}
