/*
 * Plain holder for one gallery card, filled through setters and read back through getters, where
 * two pairs of setters write the same field.
 */
package app.model;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One card of the gallery: a flipbook from the assets or a saved project. The number is the
 * card's subtitle and, for a saved project, its project id.
 */
public class GalleryItem {
    private String name;
    /**
     * Also written by setTimestamp, so whichever of the two setters runs last is what getNumber
     * returns.
     */
    private String number;
    private Uri uri;
    /**
     * Written by both setBitmap and setThumbnail; the later call wins.
     */
    private Bitmap bitmap;
    /**
     * Read back only through getSource.
     */
    private String largeUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Same as setNumber: the timestamp is the number the card shows.
     */
    public void setTimestamp(String timestamp) {
        this.number = timestamp;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Same as setBitmap.
     */
    public void setThumbnail(Bitmap thumbnail) {
        this.bitmap = thumbnail;
    }

    /**
     * The large picture's url, which Glide loads.
     */
    public String getSource() {
        return largeUrl;
    }

    public void setLargeUrl(String largeUrl) {
        this.largeUrl = largeUrl;
    }
}
