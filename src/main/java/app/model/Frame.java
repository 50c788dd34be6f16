/*
 * Holds one timeline entry's display number and thumbnail; only the thumbnail can be read back,
 * through getBitmap.
 */
package app.model;

import android.graphics.Bitmap;

/**
 * One entry of the frame timeline: its number and the thumbnail the adapter shows.
 */
public class Frame {
    private int number;
    private Bitmap thumbnail;

    public void setNumber(int number) {
        this.number = number;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Bitmap getBitmap() {
        return thumbnail;
    }
}
