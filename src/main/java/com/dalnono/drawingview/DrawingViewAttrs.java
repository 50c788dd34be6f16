/*
 * Gathers the DrawingView style attribute array and the indices into a TypedArray obtained with
 * it, so the view reads its XML attributes in one place.
 */
package com.dalnono.drawingview;

import my.one.studio.draw.animation.R;

/**
 * The DrawingView declare-styleable of the app's attrs.xml and its attribute indices.
 */
final class DrawingViewAttrs {
    static final int[] styleable = R.styleable.DrawingView;
    static final int brushColor = R.styleable.DrawingView_brushColor;
    static final int brushType = R.styleable.DrawingView_brushType;
    static final int brushSize = R.styleable.DrawingView_brushSize;
    static final int drawingBackground = R.styleable.DrawingView_drawingBackground;

    private DrawingViewAttrs() {
    }
}
