package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import my.one.studio.draw.animation.R;

/**
 * Helper that wraps a context with the theme overlay given by a view's style attributes.
 * <p>
 * If the attributes name an overlay that the context does not already use, a {@link ContextThemeWrapper}
 * with that overlay is returned, and a theme given in the attributes is applied on top of it.
 */
public class ThemeWrapperHelper {
    /**
     * Attributes read for the theme and the theme overlay
     */
    private static final int[] themeAttrs = new int[]{android.R.attr.theme, R.attr.theme};
    private static final int[] styleAttrs = new int[]{R.attr.materialThemeOverlay};

    /**
     * Uses android:theme when it is set. Only when it is unset (resource id 0) does it fall back
     * to the second attribute.
     */
    private static int getThemeOverlayId(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeId = ta.getResourceId(0, 0);
        int appThemeId = ta.getResourceId(1, 0);
        ta.recycle();
        return themeId == 0 ? appThemeId : themeId;
    }

    /**
     * Resolves through the default style attribute and resource as well, so a style can supply the
     * overlay when the XML does not.
     */
    private static int getStyleOverlayId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int id = ta.getResourceId(0, 0);
        ta.recycle();
        return id;
    }

    public static Context wrapContext(Context baseContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId = getStyleOverlayId(baseContext, attrs, defStyleAttr, defStyleRes);
        // Skips wrapping when the context already uses this exact overlay, so repeated inflation
        // does not nest identical wrappers.
        boolean wrapped = baseContext instanceof ContextThemeWrapper && ((ContextThemeWrapper) baseContext).getThemeResId() == styleResId;
        if (styleResId != 0 && !wrapped) {
            Context themeWrappedContext = new ContextThemeWrapper(baseContext, styleResId);
            int themeId = getThemeOverlayId(baseContext, attrs);
            // Applied with force=true, so the theme from the attributes overrides the overlay's
            // values.
            if (themeId != 0) themeWrappedContext.getTheme().applyStyle(themeId, true);
            return themeWrappedContext;
        } else {
            return baseContext;
        }
    }
}
