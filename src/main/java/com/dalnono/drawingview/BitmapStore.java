/*
 * Persists one bitmap per directory and name pair as a PNG file, for the layer and frame save
 * tasks. A store is set up with the chained setters and then used for a save, load or delete. The
 * path is rebuilt from the current names on each call, so changing a name redirects later calls.
 * Save writes beside the target and renames, while load decodes a mutable copy.
 */
package com.dalnono.drawingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and loads one bitmap as a PNG file named fileName inside the app directory
 * context.getDir(directory). Set both names before save, load or delete.
 */
public class BitmapStore {
    private final Context context;
    private String fileName;
    private String directory;

    public BitmapStore(Context context) {
        this.context = context;
    }

    public BitmapStore setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public BitmapStore setDirectory(String directory) {
        this.directory = directory;
        return this;
    }

    private File file() {
        // getDir creates the app directory when it does not exist, so the first save needs no
        // setup.
        return new File(context.getDir(directory, Context.MODE_PRIVATE), fileName);
    }

    /**
     * Writes a temporary file first and renames it over the target, so a reader never sees a
     * half-written PNG while saves run on several threads. A null bitmap is not saved; a write
     * error is only printed.
     */
    public void save(Bitmap bitmap) {
        if (bitmap == null) return;
        File target = file();
        File tmp = null;
        try {
            // The temp file is made in the target's own directory, so the rename stays within one
            // file system.
            tmp = File.createTempFile("save_" + fileName, ".tmp", target.getParentFile());
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                // The quality value has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(target)) throw new IOException("Cannot write " + target);
        } catch (IOException e) {
            e.printStackTrace();
            // On any failure the partial temp file is removed, and the old target file is left as
            // it was.
            if (tmp != null) tmp.delete();
        }
    }

    /**
     * Returns a mutable ARGB_8888 bitmap, so callers can draw on it through a Canvas, or null
     * when the file is missing or unreadable.
     */
    public Bitmap load() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            FileInputStream in = new FileInputStream(file());
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // FileNotFoundException is an IOException, so a missing file also returns null.
            return null;
        }
    }

    public void delete() {
        file().delete();
    }
}
