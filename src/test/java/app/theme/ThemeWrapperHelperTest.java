/*
 * Checks ThemeWrapperHelper.wrapContext under Robolectric. An attribute set naming a
 * materialThemeOverlay yields a ContextThemeWrapper on that style. A context it already wrapped
 * comes back as the same instance. Attributes without an overlay leave the base context unchanged.
 */
package app.theme;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.one.studio.draw.animation.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThemeWrapperHelperTest {

    @Test
    public void wrapsOnceInTheOverlayThatTheAttributesName() {
        Context base = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/CustomAlertDialog").build();
        Context wrapped = ThemeWrapperHelper.wrapContext(base, attrs, 0, 0);
        assertTrue(wrapped instanceof ContextThemeWrapper);
        assertEquals(R.style.CustomAlertDialog, ((ContextThemeWrapper) wrapped).getThemeResId());
        // Wrapping the wrapped context again returns it as is, so a second overlay layer is never
        // added.
        assertSame(wrapped, ThemeWrapperHelper.wrapContext(wrapped, attrs, 0, 0));
        // An empty attribute set with zero default attribute and style gives no overlay, so the
        // base is returned.
        assertSame(base, ThemeWrapperHelper.wrapContext(base, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
