/*
 * Runs a drawing through three saves and a reopen, mostly through DrawScreenKit helpers. A red
 * square is drawn and the bars are set, then it is saved as "Walk" into the "myfirst" preferences
 * and MyDrawingFragment.drawings. A second frame with a blue square and the eraser chosen is saved
 * as "Walk 2", and save-and-exit renames it "Run" and starts MainActivity. With the draw screen
 * destroyed, the gallery row is tapped and the reopened DrawActivity is compared with what was
 * saved.
 */
package my.one.studio.draw.animation.activity;

import static my.one.studio.draw.animation.activity.DrawScreenKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnono.drawingview.DrawingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.gallery.MyDrawingFragment;
import my.one.studio.draw.animation.R;

/**
 * A new drawing saved, saved again, then saved with "save and exit"; it is listed on My
 * Drawings, and a tap there reopens it as saved, settings included.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveProjectTest {

    /** Presses the save button, checks the title offered and saves under a new one. */
    private static void save(DrawActivity a, int button, String offered, String title) {
        // Counted before the click so the wait can tell this save's toast from earlier ones; only
        // the plain save button's toast is checked, and the caller checks save-and-exit by the
        // intent it starts.
        int toasts = ShadowToast.shownToastCount();
        click(a, button);
        assertEquals(offered, ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).getText().toString());
        answer(title);
        if (button == R.id.button_save) {
            // The toast comes after the click returns, so waitFor polls up to its limit of 10000.
            assertTrue(waitFor(10000, () -> ShadowToast.shownToastCount() > toasts));
            assertEquals("successful saved", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void savedDrawingIsListedAndReopensAsSaved() {
        ActivityController<DrawActivity> drawing = newDrawing();
        MainActivity main = (MainActivity) MainActivity.currentActivity;
        DrawActivity a = drawing.get();
        SharedPreferences prefs = a.getSharedPreferences("myfirst", 0);
        rect(a, R.id.button_red, 40, 40, 140, 140);
        // Set before the first save so the reopened drawing can be checked against 200, 30 and 12.
        a.opacityBar.setProgress(200);
        a.sizeBar.setProgress(30);
        a.fpsBar.setProgress(12);

        save(a, R.id.button_save, "", "Walk");
        assertEquals(1, prefs.getInt("number", 0));
        assertEquals("Walk", prefs.getString("namee0", null));
        assertEquals(1, MyDrawingFragment.drawings.size());

        addFrame(a);
        rect(a, R.id.button_blue, 300, 300, 400, 400);
        click(a, R.id.button_eraser);
        save(a, R.id.button_save, "Walk", "Walk 2");
        // Saving under a new title keeps number at 1, so the second save replaced the entry rather
        // than adding one.
        assertEquals(1, prefs.getInt("number", 0));
        assertEquals(1, prefs.getInt("sizee", 0));
        assertEquals(2, prefs.getInt("frames_size1", 0));

        save(a, R.id.button_save_exit, "Walk 2", "Run");
        assertTrue(waitFor(10000, () -> shadowOf(a).peekNextStartedActivity() != null));
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes Android drop the activities above an existing
        // MainActivity; Robolectric starts nothing, so the draw screen is ended by hand next.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        drawing.pause().stop().destroy();

        // My Drawings lists it; a tap opens it (after the interstitial, ads being on).
        main.findViewById(R.id.button_my_drawings).performClick();
        assertEquals(1, MyDrawingFragment.drawingRecycler.getAdapter().getItemCount());
        TextView name = (TextView) row(MyDrawingFragment.drawingRecycler, 0, R.id.card_view_image_title);
        assertEquals("Run", name.getText().toString());
        row(MyDrawingFragment.drawingRecycler, 0, 0).performClick();
        assertTrue(waitFor(5000, () -> shadowOf(main).peekNextStartedActivity() != null));
        DrawActivity b = open(shadowOf(main).getNextStartedActivity()).get();
        // Reopening loads behind a dialog; the wait ends once both frames are back and that dialog
        // is gone.
        assertTrue(waitFor(10000, () -> b.frames.size() == 2 && !ShadowDialog.getLatestDialog().isShowing()));

        DrawingView view = view(b);
        assertEquals(2, view.getFrameSize());
        // The reopened drawing sits on frame 1, the second frame, where the last edits were made.
        assertEquals(1, view.getCurrentFrame());
        assertEquals(Color.BLUE, view.getLayerBitmapAt(0).getPixel(350, 350));
        // The opacity bar was moved after the red square was drawn, yet frame 0's saved pixel has
        // alpha 200, matching the layer alpha checked next.
        assertEquals(Color.argb(200, 255, 0, 0), frameFile(b, 0).getPixel(90, 90));
        assertEquals(200, view.getLayerAlpha(0, 0));
        assertEquals(12, b.fpsBar.getProgress());
        assertEquals(30, b.sizeBar.getProgress());
        assertEquals(200, b.opacityBar.getProgress());
        // The brush comes back as index 0 although the eraser was chosen last, and the colour
        // comes back as the blue of the second square.
        assertEquals(0, view.getBrushSettings().getSelectedBrush());
        assertEquals(Color.BLUE, view.getBrushSettings().getColor());
        click(b, R.id.button_save);
        assertEquals("Run", ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).getText().toString());
    }
}
