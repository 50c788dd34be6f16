/*
 * Robolectric tests that drive SaveProjectTask directly or through the save button, then check
 * what it wrote in the SharedPreferences file "myfirst" and in the app's private directories. Each
 * project is then reopened in a fresh DrawActivity so the load reads it back. Per-project keys
 * carry the project id as a suffix, such as frames_size3, while the gallery entries namee and
 * numberr are indexed by list position. Saves run in the background and are awaited through a new
 * toast, and loads through the loading dialog closing.
 */
package app.drawing.tasks;

import static my.one.studio.draw.animation.activity.DrawScreenKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnono.drawingview.DrawingView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.gallery.MyDrawingFragment;
import app.model.GalleryItem;
import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.DrawActivity;

/**
 * SaveProjectTask's keys for a new, an appended and a replaced project, LoadProjectTask reading
 * them back, and hidden layers through both.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadProjectTest {

    @After
    public void forgetGallery() {
        // Clears the static gallery list so entries added by one test are not seen by the next.
        MyDrawingFragment.drawings = null;
    }

    private static void save(DrawActivity a, boolean replace, int position, int id, boolean append, String title, int fps) {
        // The toast count is taken before the task starts, so the wait below ends on this save's
        // own toast, whether it reports success or failure.
        int toasts = ShadowToast.shownToastCount();
        DrawingView view = view(a);
        // Only replace, position, id, append, fps and title vary between the tests, and the fixed
        // Color.RED is what the first test later finds under the project's colour key.
        new SaveProjectTask(a, view, a.findViewById(R.id.drawing_guard), replace, position, id, 1, Color.RED, 40, 0,
                view.getCurrentLayer(), append, false, view.getCurrentFrame(), fps, title, 1, 120, null).execute();
        assertTrue(waitFor(10000, () -> ShadowToast.shownToastCount() > toasts));
    }

    private static GalleryItem item(String name, String number) {
        GalleryItem item = new GalleryItem();
        item.setName(name);
        item.setNumber(number);
        return item;
    }

    /** Opens a saved project with the extras My Drawings sends, once its load has finished. */
    private static DrawActivity reopen(int id, int position) {
        // The boolean, project_Number and position extras match those a card tap sends, where
        // position is the 1-based card position.
        DrawActivity b = open(new Intent().putExtra("boolean", true).putExtra("project_Number", id)
                .putExtra("position", position)).get();
        assertTrue(waitFor(10000, () -> !ShadowDialog.getLatestDialog().isShowing()));
        return b;
    }

    private static void pickFrame(int position) {
        row(DrawActivity.frameList, position, R.id.layer_image).performClick();
    }

    @Test
    public void newAppendedAndReplacedProjectsKeepTheirOwnKeysAndLoadBack() {
        ActivityController<DrawActivity> drawing = newDrawing();
        DrawActivity a = drawing.get();
        SharedPreferences prefs = a.getSharedPreferences("myfirst", 0);
        // Two existing entries with "number" at 2 make the coming save the third entry.
        MyDrawingFragment.drawings.add(item("one", "1"));
        MyDrawingFragment.drawings.add(item("two", "2"));
        prefs.edit().putInt("number", 2).commit();
        rect(a, R.id.button_red, 40, 40, 140, 140);
        click(a, R.id.button_add_layer);
        rect(a, R.id.button_green, 300, 300, 400, 400);
        ((SeekBar) a.findViewById(R.id.opacity_bar)).setProgress(120);
        // The composite is rewritten on an untracked thread; a frame added before it ran would lose it.
        assertTrue(waitFor(3000, () -> frameFile(a, 0).getPixel(350, 350) == Color.argb(120, 0, 255, 0)));
        addFrame(a);
        rect(a, R.id.button_blue, 40, 300, 140, 400);

        // New: the id after "number", a new last entry, every key under that id.
        save(a, false, 0, 2, false, "new", 9);
        // After the new save, "number" 2 + 1 = 3 is the project id, sizee grows from 2 to 3, the
        // entry lands at index 2, and the entry at index 0 is untouched.
        assertEquals(3, prefs.getInt("number", 0));
        assertEquals(3, prefs.getInt("sizee", 0));
        assertEquals("new", prefs.getString("namee2", null));
        assertEquals("3", prefs.getString("numberr2", null));
        assertEquals("one", prefs.getString("namee0", null));
        // Keys ending in id 3 record two frames, the rate 9 passed to save, two layers in frame 0
        // and one in frame 1, and the current frame 1. Layer alphas are keyed frame, layer, id,
        // giving 255 for the bottom layer and 120 for the faded one.
        assertEquals(2, prefs.getInt("frames_size3", 0));
        assertEquals(9, prefs.getInt("frames_rate3", 0));
        assertEquals(2, prefs.getInt("layers_size0_3", 0));
        assertEquals(1, prefs.getInt("layers_size1_3", 0));
        assertEquals(255, prefs.getInt("layers_alpha0_0_3", 0));
        assertEquals(120, prefs.getInt("layers_alpha0_1_3", 0));
        assertEquals(1, prefs.getInt("selected_frame3", -1));
        assertEquals(Color.RED, prefs.getInt("color3", 0));
        // Nothing is written under the id passed in, 2.
        assertFalse(prefs.contains("frames_size2"));
        File dir = a.getDir("Draw3D3", 0);
        // Layer pictures are named myImage plus frame then layer index, and frame composites
        // myFrame plus frame index, all in the directory Draw3D followed by the id; the gallery
        // thumbnail is my3 in Draw.
        for (String name : new String[]{"myImage00", "myImage01", "myImage10", "myFrame0", "myFrame1"}) {
            assertTrue(name, new File(dir, name).exists());
        }
        assertTrue(new File(a.getDir("Draw", 0), "my3").exists());

        // Appended: a later save of the same drawing rewrites that last entry and id 3.
        save(a, false, 0, 2, true, "again", 5);
        // Appending adds no entry: the list stays at three, index 2 is renamed, id 3 gets the new
        // rate 5, "number" stays 3 and no id 4 appears.
        assertEquals(3, MyDrawingFragment.drawings.size());
        assertEquals("again", prefs.getString("namee2", null));
        assertEquals("3", prefs.getString("numberr2", null));
        assertEquals(5, prefs.getInt("frames_rate3", 0));
        assertEquals(3, prefs.getInt("number", 0));
        assertFalse(prefs.contains("frames_size4"));

        // Replaced: the entry at the 1-based card position keeps its own id.
        save(a, true, 1, 1, false, "first", 7);
        // Card position 1 maps to index 0, whose numberr stays "1". Its keys are rewritten under
        // id 1 with this drawing's two frames and rate 7, while index 2 and both counters stay as
        // they were.
        assertEquals("first", prefs.getString("namee0", null));
        assertEquals("1", prefs.getString("numberr0", null));
        assertEquals("again", prefs.getString("namee2", null));
        assertEquals(3, prefs.getInt("sizee", 0));
        assertEquals(2, prefs.getInt("frames_size1", 0));
        assertEquals(7, prefs.getInt("frames_rate1", 0));
        assertEquals(3, prefs.getInt("number", 0));
        drawing.pause().stop().destroy();

        // Loaded: frames, layers and alphas of project 3, the saved frame selected.
        DrawActivity b = reopen(3, 3);
        DrawingView view = view(b);
        assertEquals(2, view.getFrameSize());
        assertEquals(1, view.getCurrentFrame());
        assertEquals(1, layers(b).size());
        assertEquals(Color.BLUE, view.getLayerBitmapAt(0).getPixel(90, 350));
        assertEquals(2, view.getLayerCount(0));
        assertEquals(120, view.getLayerAlpha(0, 1));
        // After switching to frame 0, the layer list shows its two layers and each layer bitmap
        // keeps full colour, while the stored composite still has green at alpha 120.
        pickFrame(0);
        assertEquals(2, layers(b).size());
        assertEquals(Color.RED, view.getLayerBitmapAt(0).getPixel(90, 90));
        assertEquals(Color.GREEN, view.getLayerBitmapAt(1).getPixel(350, 350));
        assertEquals(Color.argb(120, 0, 255, 0), frameFile(b, 0).getPixel(350, 350));
    }

    /** Frame 1 of project 12 and frame 11 of project 2: the later save leaves the other's layers alone. */
    @Test
    public void projectsWhoseFrameAndIdDigitsRunTogetherKeepTheirOwnLayers() {
        ActivityController<DrawActivity> drawing = newDrawing();
        DrawActivity a = drawing.get();
        // Frame 1 gets two added layers, the middle one at alpha 120, so it holds three layers
        // when it is saved as project 12.
        addFrame(a);
        click(a, R.id.button_add_layer);
        ((SeekBar) a.findViewById(R.id.opacity_bar)).setProgress(120);
        click(a, R.id.button_add_layer);
        save(a, false, 0, 11, false, "twelve", 9);
        // Frames 2 to 11 are added, so frame 11 is current when its new layer is set to 255 and
        // the drawing is saved again as project 2.
        for (int i = 2; i < 12; i++) {
            addFrame(a);
        }
        click(a, R.id.button_add_layer);
        ((SeekBar) a.findViewById(R.id.opacity_bar)).setProgress(255);
        save(a, false, 0, 1, false, "two", 9);
        drawing.pause().stop().destroy();

        // Frame 1 of project 12 and frame 11 of project 2 both spell 112 when their digits are
        // joined without a separator. Three layers and alpha 120 show that project 12's values
        // survived the later save.
        DrawingView view = view(reopen(12, 1));
        assertEquals(3, view.getLayerCount(1));
        assertEquals(120, view.getLayerAlpha(1, 1));
    }

    /** A layer picture, then a frame picture, that can't be copied: the save reports a failure. */
    @Test
    public void aPictureThatCannotBeCopiedMakesTheSaveFail() {
        DrawActivity a = newDrawing().get();
        DrawingView view = view(a);
        File all = a.getDir("all", 0);
        addFrame(a);
        // A delete that returns true proves the name built from the frame and layer ids is the
        // stored file's name. The deleted picture belongs to frame 0 while frame 1 is selected.
        assertTrue(new File(all, "bitmaps_layers" + view.getFrameId(0) + view.getLayerId(0, 0)).delete());
        save(a, false, 0, 0, false, "no layer", 9);
        // The same failure toast is expected whether a layer's picture or a frame's picture was
        // deleted.
        assertEquals("Save Failed", ShadowToast.getTextOfLatestToast());

        // Selecting frame 0 leaves frame 1 unselected before its composite is deleted.
        pickFrame(0);
        assertTrue(new File(all, "bitmaps_frames" + view.getFrameId(1)).delete());
        save(a, false, 0, 0, false, "no frame", 9);
        assertEquals("Save Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hiddenLayersStayHiddenWithTheirPixelsThroughSaveAndLoad() {
        ActivityController<DrawActivity> drawing = newDrawing();
        DrawActivity a = drawing.get();
        RecyclerView layerList = a.findViewById(R.id.layer_list);
        rect(a, R.id.button_red, 40, 40, 140, 140);
        click(a, R.id.button_add_layer);
        rect(a, R.id.button_green, 300, 300, 400, 400);
        // Row 1 is hidden first, then row 0, and the wait confirms that frame 0's stored composite
        // turned transparent over both rectangles.
        row(layerList, 1, R.id.hide).performClick();
        row(layerList, 0, R.id.hide).performClick();
        assertTrue(waitFor(3000, () -> frameFile(a, 0).getPixel(350, 350) == 0 && frameFile(a, 0).getPixel(90, 90) == 0));
        addFrame(a);
        rect(a, R.id.button_blue, 40, 40, 140, 140);
        click(a, R.id.button_add_layer);
        rect(a, R.id.button_black, 300, 300, 400, 400);
        row(layerList, 1, R.id.hide).performClick();
        row(layerList, 0, R.id.hide).performClick();
        row(layerList, 0, R.id.layer_image).performClick();
        waitFor(3000, () -> view(a).allFramesSaved());
        // This save goes through the button and the name dialog, and the reopen below finds the
        // result as project 1.
        click(a, R.id.button_save);
        answer("hidden");
        assertTrue(waitFor(10000, () -> "successful saved".equals(ShadowToast.getTextOfLatestToast())));
        drawing.pause().stop().destroy();

        // The selected frame: items from the saved states, the view and its composite agree.
        DrawActivity b = reopen(1, 1);
        DrawingView view = view(b);
        assertEquals(1, view.getCurrentFrame());
        assertTrue(layers(b).get(0).isHidden());
        assertTrue(layers(b).get(1).isHidden());
        assertFalse("the bottom layer is hidden too", view.isLayerVisible(1, 0));
        assertFalse(view.isLayerVisible(1, 1));
        // Hiding keeps pixels: layer 1's bitmap is still black, though the composite there is
        // transparent and the screen shows white where the hidden blue is.
        assertEquals(Color.BLACK, view.getLayerBitmapAt(1).getPixel(350, 350));
        assertEquals(0, composite(view).getPixel(350, 350));
        assertEquals(Color.WHITE, shown(view, 90, 90));
        // Frame 0's hidden state is already restored in the view before that frame is selected.
        assertFalse("the other frame's bottom layer is hidden", view.isLayerVisible(0, 0));

        // Another frame: restored hidden in the view, shown again with its pixels when unhidden.
        pickFrame(0);
        RecyclerView reopenedLayers = b.findViewById(R.id.layer_list);
        assertTrue(layers(b).get(0).isHidden());
        assertTrue(layers(b).get(1).isHidden());
        assertFalse(view.isLayerVisible(0, 1));
        assertEquals(Color.WHITE, shown(view, 90, 90));
        assertEquals(0, composite(view).getPixel(350, 350));
        // Unhiding row 1 makes layer 1 of frame 0 visible and brings its green back into the
        // composite, while layer 0's red stays out.
        row(reopenedLayers, 1, R.id.hide).performClick();
        assertTrue(view.isLayerVisible(0, 1));
        assertEquals(Color.GREEN, composite(view).getPixel(350, 350));
        assertEquals("the red stays hidden", 0, composite(view).getPixel(90, 90));
    }

    /**
     * The view's getScaledLayer at the 480 by 480 canvas size, which these tests read as the
     * current frame's visible layers combined.
     */
    private static Bitmap composite(DrawingView view) {
        return view.getScaledLayer(480, 480);
    }
}
