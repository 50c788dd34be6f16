package com.dalnono.drawingview;

/**
 * Constructed by DrawingView and dropped; it holds nothing.
 */
class RedrawScheduler {
}
