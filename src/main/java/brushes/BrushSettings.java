/*
 * Holds the brush choice that stroke painting reads. The size is stored as a fraction and turned
 * into pixels only in getStrokeWidth.
 */
package brushes;

import android.graphics.Color;

/**
 * The brush the user has chosen: its type, colour and size. Type 1 is the pen and 0 the eraser,
 * which clears pixels.
 */
public class BrushSettings {
    public static final int ERASER = 0;
    public static final int PEN = 1;

    private final float maxStrokeWidth;
    private int color = Color.BLACK;
    private int selectedBrush = PEN;
    /**
     * Starts at half the largest width.
     */
    private float selectedBrushSize = 0.5f;

    BrushSettings(float maxStrokeWidth) {
        this.maxStrokeWidth = maxStrokeWidth;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getSelectedBrush() {
        return selectedBrush;
    }

    public void setSelectedBrush(int selectedBrush) {
        this.selectedBrush = selectedBrush;
    }

    public float getSelectedBrushSize() {
        return selectedBrushSize;
    }

    /**
     * size runs from 0 to 1 of the largest stroke width.
     */
    public void setSelectedBrushSize(float size) {
        this.selectedBrushSize = size;
    }

    /**
     * Stroke width in canvas pixels for the selected size, at least 1.
     */
    public float getStrokeWidth() {
        // With a largest width of 120 px, size 0.5 gives 60 px and size 0 gives 1 px.
        return Math.max(1f, selectedBrushSize * maxStrokeWidth);
    }
}
