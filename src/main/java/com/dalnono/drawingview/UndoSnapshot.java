/*
 * Pairs a saved pixel area with where it goes; UndoManager counts the bitmap's bytes toward its
 * limit.
 */
package com.dalnono.drawingview;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Pixels of one layer area, to be drawn back at rect's top-left. The bitmap may be null.
 */
public class UndoSnapshot {
    public final Bitmap bitmap;
    public final Rect rect;

    public UndoSnapshot(Bitmap bitmap, Rect rect) {
        this.bitmap = bitmap;
        this.rect = rect;
    }
}
