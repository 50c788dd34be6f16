/*
 * Runs one background save for DrawingView, writing the layer before the frame's composite, and
 * always reports back through saveStarted.
 */
package com.dalnono.drawingview;

/**
 * Writes one layer and its frame's composite, then takes back the pending save that
 * saveLayerState counted for the frame, even when a write failed.
 */
public class LayerSaveTask implements Runnable {
    private final DrawingView drawingView;
    private final int frame;
    private final int layer;

    public LayerSaveTask(DrawingView drawingView, int frame, int layer) {
        this.drawingView = drawingView;
        this.frame = frame;
        this.layer = layer;
    }

    @Override
    public void run() {
        try {
            drawingView.writeLayerBitmap(frame, layer);
            drawingView.writeFrameBitmap(frame);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // It sits in finally, after both writes or the printed error, so every run lowers the
            // count exactly once.
            drawingView.saveStarted(frame, -1);
        }
    }
}
