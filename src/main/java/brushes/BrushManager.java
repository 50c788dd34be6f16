/*
 * Builds the one BrushSettings from the screen density and hands out that same object on every
 * call.
 */
package brushes;

import android.content.res.Resources;

/**
 * Owns the brush settings. The largest stroke width is 60 dp on the device's display.
 */
public class BrushManager {
    private static final float MAX_STROKE_DP = 60f;

    private final BrushSettings brushSettings;

    public BrushManager(Resources resources) {
        // At density 2 the largest stroke width is 60 × 2 = 120 px.
        brushSettings = new BrushSettings(MAX_STROKE_DP * resources.getDisplayMetrics().density);
    }

    public BrushSettings getBrushSettings() {
        return brushSettings;
    }
}
