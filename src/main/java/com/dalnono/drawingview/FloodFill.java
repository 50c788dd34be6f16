/*
 * Fills a connected area of one colour on a copy of the pixels. The whole bitmap is read into an
 * array once, filled there, and written back once. prepare sets the bitmap and both colours and
 * must run before fill, because the constructor sets only the bitmap. Seeds sit on a growable int
 * stack as flat indices, row * width + column.
 */
package com.dalnono.drawingview;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Bucket fill: replaces the 4-connected region of one colour around a point, in place.
 */
public class FloodFill {
    private Bitmap bitmap;
    private int targetColor;
    private int replacementColor;

    public FloodFill(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void prepare(Bitmap bitmap, int targetColor, int replacementColor) {
        this.bitmap = bitmap;
        this.targetColor = targetColor;
        this.replacementColor = replacementColor;
    }

    /**
     * Scanline fill from (x, y): each popped seed fills its whole run of the target colour and
     * seeds the rows above and below the run. A point outside the bitmap fills nothing.
     */
    public void fill(int x, int y) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // With equal colours, filled pixels would still match the target and be seeded again
        // forever, so nothing is done.
        if (targetColor == replacementColor || x < 0 || y < 0 || x >= width || y >= height) return;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // When the start pixel has another colour, the method returns before writing anything
        // back.
        if (pixels[y * width + x] != targetColor) return;
        int[] stack = new int[64];
        int size = 0;
        stack[size++] = y * width + x;
        while (size > 0) {
            int seed = stack[--size];
            int row = seed / width;
            int left = seed % width;
            // An earlier run may fill a seed after it was pushed; skipping it fills each pixel
            // only once.
            if (pixels[seed] != targetColor) continue;
            while (left > 0 && pixels[row * width + left - 1] == targetColor) left--;
            int right = seed % width;
            while (right < width - 1 && pixels[row * width + right + 1] == targetColor) right++;
            for (int i = left; i <= right; i++) {
                pixels[row * width + i] = replacementColor;
            }
            // r takes only two values, row - 1 and row + 1.
            for (int r = row - 1; r <= row + 1; r += 2) {
                if (r < 0 || r >= height) continue;
                // One seed per run of the target colour in the neighbouring row
                boolean inRun = false;
                // Example: a run at columns 2 to 5 whose row above matches at columns 2, 3 and 5
                // pushes two seeds, at columns 2 and 5.
                for (int i = left; i <= right; i++) {
                    boolean match = pixels[r * width + i] == targetColor;
                    if (match && !inRun) {
                        // The stack doubles when full: the 65th push grows it to 128 slots.
                        if (size == stack.length) stack = Arrays.copyOf(stack, size * 2);
                        stack[size++] = r * width + i;
                    }
                    inRun = match;
                }
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
