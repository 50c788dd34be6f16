/*
 * Holds one layer list entry, filled by DrawActivity from the view's layers; setNumber and
 * setPosition write the same field.
 */
package app.model;

import android.graphics.Bitmap;

/**
 * One entry of the layer list: the number shown on it, its thumbnail, and whether it is hidden
 * or selected.
 */
public class LayerItem {
    private int number;
    private Bitmap thumbnail;
    /**
     * Kept in step with the view by DrawActivity's hide button handler, which flips it after
     * showing or hiding the layer.
     */
    private boolean hidden;
    private boolean selected;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Same as setNumber: the position is the number the list shows.
     */
    public void setPosition(int position) {
        this.number = position;
    }

    public Bitmap getBitmap() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
