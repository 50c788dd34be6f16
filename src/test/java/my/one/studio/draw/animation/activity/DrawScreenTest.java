/*
 * Opens a new drawing the way a user does, from MainActivity's button, and then works every
 * drawing tool through real button clicks, list item clicks and synthesized touch events. Points
 * are converted to view pixels by the view's scale factor. Checks read the raw layer bitmaps (px),
 * the composite of the visible layers (composite) or a rendering of the view (shot). Layer and
 * frame saves run in the background, so click and pick wait for allFramesSaved before each press,
 * and idle advances the main looper while real time passes. Only the one test that reopens a saved
 * project changes controller, a and v in the middle of a test.
 */
package my.one.studio.draw.animation.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnono.drawingview.DrawingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import my.one.studio.draw.animation.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawing screen's tools, each on a new drawing opened as the gallery's "New drawing"
 * button opens it, driven through the screen's buttons, lists and touches on the canvas. Points
 * are given in canvas pixels (the canvas is 480 px square) and mapped to the view's scale.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawScreenTest {
    /**
     * Kept so that a test can start another DrawActivity from it with an explicit intent.
     */
    MainActivity main;
    /**
     * close tears down whatever this controller points to, so the reopen test must reassign it
     * after it destroys the first activity.
     */
    ActivityController<DrawActivity> controller;
    DrawActivity a;
    DrawingView v;

    @Before
    public void openNewDrawing() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_new_drawing).performClick();
        // The intent that MainActivity started when its button was clicked is what builds the
        // DrawActivity, so the test covers the real launch path.
        controller = Robolectric.buildActivity(DrawActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        a = controller.get();
        v = a.drawingView;
        // Gives the first layout and any work started at launch a chance to finish before the
        // first touch.
        idle(100);
    }

    @After
    public void close() {
        // The isDestroyed check keeps the teardown from running twice on an activity that is
        // already destroyed.
        if (!a.isDestroyed()) controller.pause().stop().destroy();
        // Runs after every test, passed or failed, so that DrawScreenKit's forgetApp runs before
        // the next test.
        DrawScreenKit.forgetApp();
    }

    @Test
    public void drawsWithPenEraserColourSizeAndShapes() {
        stroke(40, 100, 440, 100);
        // The default pen draws opaque black; an erased pixel below reads 0, fully transparent.
        assertEquals(Color.BLACK, px(0, 240, 100));
        click(R.id.button_eraser);
        stroke(40, 100, 440, 100);
        assertEquals(0, px(0, 240, 100));
        click(R.id.button_pen);
        click(R.id.button_red);
        // The size bar is in dp, so the offsets are multiplied by density. At progress 10, a pixel
        // 10 * d below the stroke is already clear; at progress 100, a pixel 20 * d below the
        // stroke is still red.
        float d = a.getResources().getDisplayMetrics().density;
        a.sizeBar.setProgress(10);
        stroke(40, 200, 440, 200);
        assertEquals(Color.RED, px(0, 240, 200));
        assertEquals(0, px(0, 240, (int) (200 + 10 * d)));
        a.sizeBar.setProgress(100);
        stroke(40, 300, 440, 300);
        assertEquals(Color.RED, px(0, 240, (int) (300 + 20 * d)));
        // Filled rectangle and oval from the press to the lift point; the oval leaves its corners.
        click(R.id.button_rect);
        click(R.id.button_solid);
        // Rectangle from (20, 370) to (120, 470), whose centre (70, 420) must be filled.
        stroke(20, 370, 120, 470);
        assertEquals(Color.RED, px(0, 70, 420));
        click(R.id.button_oval);
        stroke(160, 370, 260, 470);
        assertEquals(Color.RED, px(0, 210, 420));
        // (164, 374) is 4 px inside the corner of the oval's bounding box (160, 370), but outside
        // the oval itself.
        assertEquals(0, px(0, 164, 374));
        // A thin dashed line has gaps along it.
        a.sizeBar.setProgress(10);
        click(R.id.button_line);
        click(R.id.button_dash);
        stroke(300, 420, 460, 420);
        int drawn = 0;
        for (int x = 300; x < 460; x++) if (px(0, x, 420) == Color.RED) drawn++;
        assertTrue(drawn > 40 && drawn < 150);
        // The frame's stored picture must also show red, and not only the layer bitmap.
        assertEquals(Color.RED, a.frames.get(0).getBitmap().getPixel(24, 30));
    }

    @Test
    public void undoesAndRedoesStrokesFillsClearsAndCuts() {
        stroke(40, 100, 440, 100);
        click(R.id.button_undo);
        assertEquals(0, px(0, 240, 100));
        click(R.id.button_redo);
        assertEquals(Color.BLACK, px(0, 240, 100));
        click(R.id.button_blue);
        click(R.id.button_fill);
        // A stroke that starts and ends at the same point is a tap; with fill on, it floods the
        // region around (240, 300).
        stroke(240, 300, 240, 300);
        click(R.id.button_fill);
        assertEquals(Color.BLUE, px(0, 240, 300));
        click(R.id.button_undo);
        assertEquals(0, px(0, 240, 300));
        click(R.id.button_redo);
        assertEquals(Color.BLUE, px(0, 240, 300));
        // One clear removes both the line and the fill, and one undo must bring both back.
        click(R.id.button_clear);
        assertEquals(0, px(0, 240, 100));
        click(R.id.button_undo);
        assertEquals(Color.BLACK, px(0, 240, 100));
        assertEquals(Color.BLUE, px(0, 240, 300));
        click(R.id.button_redo);
        assertEquals(0, px(0, 240, 300));
        // This undo brings back the cleared layer, so the cut below works on the black line and
        // the blue fill.
        click(R.id.button_undo);
        // Cut a square out of the line and undo the cut alone.
        click(R.id.button_select);
        // The selection box (200, 60)-(280, 140) covers only the middle of the line at y = 100, so
        // x = 100 stays black after the cut.
        stroke(200, 60, 280, 140);
        click(R.id.button_cut);
        click(R.id.button_select);
        assertEquals(0, px(0, 240, 100));
        assertEquals(Color.BLACK, px(0, 100, 100));
        click(R.id.button_undo);
        assertEquals("the cut is undone", Color.BLACK, px(0, 240, 100));
        // Undoing the cut alone leaves the earlier fill in place.
        assertEquals(Color.BLUE, px(0, 240, 300));
    }

    @Test
    public void addsDuplicatesPicksAndDeletesFramesWithOnionSkin() {
        stroke(40, 100, 440, 100);
        click(R.id.button_add_frame);
        assertEquals(2, a.frames.size());
        // a.frames is updated at once, but the view's frame count changes later, so the test polls
        // before it checks the view.
        waitFor(() -> v.getFrameSize() == 2);
        idle(100);
        // The new frame becomes current and starts with a single empty layer.
        assertEquals(1, v.getCurrentFrame());
        assertEquals(1, a.layers.size());
        assertEquals(0, px(0, 240, 100));
        // The onion skin shows the frame before, faintly, until it is switched off.
        int onion = shot().getPixel(240, 100);
        assertNotEquals(Color.WHITE, onion);
        // The black line behind shows through faintly: not white, but with red still above 200.
        assertTrue(Color.red(onion) > 200);
        click(R.id.button_onion);
        assertEquals(Color.WHITE, shot().getPixel(240, 100));
        stroke(40, 300, 440, 300);
        // The copy is made from frame 1, which now has the y = 300 line, and is inserted as frame
        // 2.
        click(R.id.button_copy_frame);
        waitFor(() -> v.getFrameSize() == 3);
        assertEquals(3, a.frames.size());
        // Picked again with the onion on, the copy shows the frame it was copied from under it.
        click(R.id.button_onion);
        pick(a.frameList, 2);
        click(R.id.button_clear);
        // After frame 2 is cleared, its own pixel is gone, so any non-white shown there comes from
        // frame 1 seen through the onion skin.
        assertNotEquals("the onion shows the frame before", Color.WHITE, shot().getPixel(240, 300));
        // The undo restores frame 2's line, and the next click switches the onion skin off again.
        click(R.id.button_undo);
        click(R.id.button_onion);
        // Each frame keeps its own layer: frame 0 has only the y = 100 line, and frame 2 only the
        // y = 300 line.
        pick(a.frameList, 0);
        assertEquals(0, v.getCurrentFrame());
        assertEquals(Color.BLACK, px(0, 240, 100));
        assertEquals(0, px(0, 240, 300));
        pick(a.frameList, 2);
        assertEquals(Color.BLACK, px(0, 240, 300));
        assertEquals(0, px(0, 240, 100));
        // Two deletes starting from frame 2 leave only frame 0, which shows again with its y = 100
        // line.
        click(R.id.button_delete_frame);
        click(R.id.button_delete_frame);
        assertEquals(1, a.frames.size());
        assertEquals(1, v.getFrameSize());
        assertEquals(Color.BLACK, px(0, 240, 100));
        // The last frame cannot be deleted; the count stays at 1.
        click(R.id.button_delete_frame);
        assertEquals(1, v.getFrameSize());
    }

    @Test
    public void addsPicksHidesShowsFadesClearsAndDeletesLayers() {
        stroke(40, 100, 440, 100);
        click(R.id.button_add_layer);
        assertEquals(2, a.layers.size());
        assertEquals(1, v.getCurrentLayer());
        click(R.id.button_red);
        stroke(40, 200, 440, 200);
        // Strokes go only into the selected layer 1; the composite shows them over layer 0.
        assertEquals(Color.RED, px(1, 240, 200));
        assertEquals(0, px(0, 240, 200));
        assertEquals(Color.RED, composite(240, 200));
        // The frame picture keeps the layers' order: erasing on the top layer leaves the layer
        // below, and a stroke on the bottom layer stays under the top one.
        click(R.id.button_eraser);
        stroke(40, 100, 440, 100);
        // The eraser cleared only layer 1, so the black of layer 0 at y = 100 still shows in the
        // composite.
        assertEquals(Color.BLACK, composite(240, 100));
        click(R.id.button_pen);
        click(R.id.button_blue);
        item(a.layerList, 0).findViewById(R.id.layer_image).performClick();
        // A vertical blue stroke at x = 100 on layer 0. At y = 160 nothing is above it, so blue
        // shows; at y = 200 the red of layer 1 covers it.
        stroke(100, 150, 100, 250);
        assertEquals(Color.BLUE, composite(100, 160));
        assertEquals(Color.RED, composite(100, 200));
        item(a.layerList, 1).findViewById(R.id.layer_image).performClick();
        item(a.layerList, 1).findViewById(R.id.hide).performClick();
        assertTrue(a.layers.get(1).isHidden());
        // With layer 1 hidden, the composite is transparent where only layer 1 had paint; there is
        // no white background in it.
        assertEquals(0, composite(240, 200));
        assertEquals(Color.BLACK, composite(240, 100));
        item(a.layerList, 1).findViewById(R.id.hide).performClick();
        assertFalse(a.layers.get(1).isHidden());
        assertEquals(Color.RED, composite(240, 200));
        a.opacityBar.setProgress(100);
        // The opacity bar sets the selected layer's alpha directly: progress 100 gives alpha 100
        // of 255 for frame 0, layer 1. The composite's alpha must match within 2.
        assertEquals(100, v.getLayerAlpha(0, 1));
        assertEquals(100, Color.alpha(composite(240, 200)), 2);
        item(a.layerList, 0).findViewById(R.id.layer_image).performClick();
        assertEquals(0, v.getCurrentLayer());
        // Clear acts on layer 0 alone and leaves layer 1's red.
        click(R.id.button_clear);
        assertEquals(0, px(0, 240, 100));
        assertEquals(Color.RED, px(1, 240, 200));
        // Deleting layer 0 shifts the red layer down to index 0.
        click(R.id.button_delete_layer);
        assertEquals(1, a.layers.size());
        assertEquals(1, v.getLayerCount(0));
        assertEquals(Color.RED, px(0, 240, 200));
        // The only remaining layer cannot be deleted.
        click(R.id.button_delete_layer);
        assertEquals(1, v.getLayerCount(0));
    }

    /**
     * A project saved with its selected layer hidden reopens behind the guard: a touch asks to
     * unhide the layer, and once it is shown, touches draw again.
     */
    @Test
    public void hiddenSelectedLayerOfASavedProjectIsGuardedUntilUnhidden() {
        click(R.id.button_add_layer);
        click(R.id.button_red);
        stroke(40, 200, 440, 200);
        // Hiding layer 1 while it is selected sets up the state that must be saved and then
        // guarded on reopening.
        item(a.layerList, 1).findViewById(R.id.hide).performClick();
        click(R.id.button_save);
        // Answers the save dialog with the project name.
        answer("guarded");
        SharedPreferences prefs = a.getSharedPreferences("myfirst", 0);
        // The project number is read again on each poll; the save is complete once its opacity
        // entry exists.
        waitFor(() -> prefs.contains("opacity" + prefs.getInt("number", 0)));
        idle(200);
        int id = prefs.getInt("number", 0);
        controller.pause().stop().destroy();
        // Reopens the saved project with the same extras an existing project is opened with, using
        // the number just read.
        controller = Robolectric.buildActivity(DrawActivity.class, new Intent(main, DrawActivity.class)
                .putExtra("position", 1).putExtra("boolean", true).putExtra("project_Number", id)).setup();
        a = controller.get();
        v = a.drawingView;
        // Layers load in the background; both the adapter and the view must have two layers before
        // the checks run.
        waitFor(() -> a.layers.size() == 2 && v.getLayerCount(0) == 2);
        idle(200);
        assertEquals(1, v.getCurrentLayer());
        assertTrue(a.layers.get(1).isHidden());
        assertEquals(0, composite(240, 200));
        long t = SystemClock.uptimeMillis();
        // Any touch on the container above the view should bring up the unhide dialog rather than
        // draw.
        a.drawingContainer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(a.layers.get(1).isHidden());
        assertEquals(Color.RED, composite(240, 200));
        // The stroke goes to the container, the same target that was guarded, to show that drawing
        // works again.
        stroke(a.drawingContainer, 40, 300, 440, 300);
        assertEquals(Color.RED, px(1, 240, 300));
    }

    @Test
    public void selectsCopiesCutsPastesAndMovesARectangle() {
        click(R.id.button_rect);
        click(R.id.button_solid);
        stroke(100, 100, 200, 200);
        click(R.id.button_select);
        // The selection box (90, 90)-(210, 210) surrounds the 100 px square with a 10 px margin;
        // the check at (150, 210) shows that the box leaves no mark in the layer.
        stroke(90, 90, 210, 210);
        assertEquals(0, px(0, 150, 210));
        click(R.id.button_copy);
        // The copy is exactly the selection: 210 - 90 = 120 px wide, and its (60, 60) is canvas
        // (150, 150).
        assertEquals(120, a.copiedBitmap.getWidth());
        assertEquals(Color.BLACK, a.copiedBitmap.getPixel(60, 60));
        assertEquals(Color.BLACK, px(0, 150, 150));
        click(R.id.button_cut);
        assertEquals(0, px(0, 150, 150));
        // Paste puts the cut pixels back at the place they were cut from.
        click(R.id.button_paste);
        assertEquals(Color.BLACK, px(0, 150, 150));
        // Move lifts the selection; a drag from inside it carries it 200 px down and right.
        click(R.id.button_move);
        // Move lifts the pixels off the layer, so the layer is empty under them while they are
        // carried.
        assertEquals(0, px(0, 150, 150));
        // The drag starts inside the selection at (150, 150) and ends 200 px down and right. The
        // square's new span is 300..400, so (350, 350) is black and (250, 250) is empty.
        stroke(150, 150, 350, 350);
        click(R.id.button_move);
        click(R.id.button_select);
        assertEquals(0, px(0, 150, 150));
        assertEquals(Color.BLACK, px(0, 350, 350));
        assertEquals(0, px(0, 250, 250));
        // Once put down, the moved pixels are not stamped again by a later selection.
        click(R.id.button_clear);
        click(R.id.button_select);
        stroke(10, 10, 50, 50);
        click(R.id.button_copy);
        click(R.id.button_select);
        assertEquals(0, px(0, 350, 350));
    }

    /**
     * The text follows a drag to the right and down, grows with a pinch and is stamped into the
     * layer when Text is pressed again.
     */
    @Test
    public void typesDragsPinchesAndStampsAText() {
        click(R.id.button_text);
        answer("Hi");
        assertTrue(a.textMode);
        // The drag below is in view pixels, so 30 and 50 view pixels are 30 / s and 50 / s canvas
        // pixels.
        float s = v.getScaleFactor();
        drag(v, 160 * s, 150 * s, 160 * s + 30, 150 * s + 50, 1, 0);
        // The span grows from 200 to 320 view pixels, a factor of 1.6, around canvas point (160,
        // 60).
        pinch(160, 60, 200, 320);
        shot();
        // Until Text is pressed again, the text is only drawn on the view and the layer stays
        // empty.
        assertNull(bounds(v.getLayerBitmapAt(0)));
        click(R.id.button_text);
        assertFalse(a.textMode);
        Rect text = bounds(v.getLayerBitmapAt(0));
        Rect base = new Rect();
        Paint paint = new Paint();
        // The size 150 is the base that the text's height is compared against; a ratio over 1.2
        // shows that the pinch enlarged it.
        paint.setTextSize(150);
        paint.getTextBounds("Hi", 0, 2, base);
        float grown = text.height() / (float) base.height();
        assertTrue(grown > 1.2f);
        // The text moved as far as the finger did on the canvas, from (160, 160).
        assertEquals(160 + 30 / s, text.left - base.left * grown, 2.5);
        assertEquals(160 + 50 / s, text.bottom - base.bottom * grown, 2.5);
    }

    @Test
    public void bucketFillsTheRegionInsideAnOutline() {
        click(R.id.button_rect);
        // Without Solid, the rectangle is only an outline from (100, 100) to (300, 300), which
        // closes the region the fill must stay in.
        stroke(100, 100, 300, 300);
        click(R.id.button_blue);
        click(R.id.button_fill);
        stroke(200, 200, 200, 200);
        assertEquals(Color.BLUE, px(0, 200, 200));
        assertEquals(Color.BLACK, px(0, 100, 200));
        // The fill stops at the black outline at (100, 200), so the area outside it stays
        // transparent.
        assertEquals(0, px(0, 50, 50));
        assertEquals(Color.BLUE, composite(200, 200));
        // Both the frame's picture and the layer's picture are updated by the fill, not only the
        // view.
        assertEquals(Color.BLUE, a.frames.get(0).getBitmap().getPixel(20, 20));
        assertEquals(Color.BLUE, a.layers.get(0).getBitmap().getPixel(20, 20));
        // The fill is kept with the frame: leaving the frame and coming back shows it.
        click(R.id.button_fill);
        click(R.id.button_add_frame);
        waitFor(() -> v.getFrameSize() == 2);
        pick(a.frameList, 0);
        assertEquals("the fill is kept in the layer", Color.BLUE, px(0, 200, 200));
    }

    @Test
    public void showsTheGridPansZoomsAndResetsTheView() {
        float fit = v.getScaleFactor();
        click(R.id.button_grid);
        Bitmap grid = shot();
        // Three points on the top edge and the left edge must fall on grid lines, which are
        // reddish: more red than green.
        for (int line : new int[]{grid.getPixel(100, 10), grid.getPixel(400, 10), grid.getPixel(10, 400)}) {
            assertTrue(Color.red(line) > Color.green(line));
        }
        click(R.id.button_grid);
        assertEquals(Color.WHITE, shot().getPixel(100, 10));
        // A two-finger drag, with the fingers 100 px apart, moved by (40, 25) view pixels must pan
        // the canvas by the same amount and draw nothing.
        drag(v, 100, 50, 140, 75, 2, 100);
        assertEquals(40, v.getDrawingTranslationX(), 0.5);
        assertEquals(25, v.getDrawingTranslationY(), 0.5);
        // The view x of canvas point 240, which the pinch around that point must keep fixed.
        float centre = 240 * v.getScaleFactor() + v.getDrawingTranslationX();
        // The span grows from 150 to 400 px, about 2.7 times; the check only requires more than
        // 1.5 times the fitted scale.
        pinch(240, 240, 150, 400);
        assertTrue(v.getScaleFactor() > 1.5f * fit);
        assertEquals("the pinch keeps its centre", centre, 240 * v.getScaleFactor() + v.getDrawingTranslationX(), 2);
        // A quick two-finger tap snaps back to the fitted view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // OR-ing 0x100 puts pointer index 1 into the action, so the second finger goes down and
        // then up.
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | 0x100, t, t + 20, 100, 50, 200, 50));
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | 0x100, t, t + 100, 100, 50, 200, 50));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 50, 0));
        // Waits 600 ms before checking that the scale and the translation are back at the fitted
        // values.
        idle(600);
        assertEquals(fit, v.getScaleFactor(), 0.001);
        assertEquals(0, v.getDrawingTranslationX(), 0.001);
        assertEquals(0, v.getDrawingTranslationY(), 0.001);
        assertNull("two-finger gestures draw nothing", bounds(v.getLayerBitmapAt(0)));
    }

    // Helpers

    void idle(long ms) {
        // Each pass advances the paused looper by 20 ms and sleeps 10 ms of real time, so
        // background threads can progress and post results. idle(100) makes about 10 passes, about
        // 200 ms of looper time.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(10);
        }
        // Also runs whatever is due now, so idle(0) skips the loop and does only this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(BooleanSupplier done) {
        // The condition is checked before each wait, so a condition that already holds returns at
        // once; after 10 s of real time the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    /**
     * Presses a button once the pending layer saves are written, as a user's pace allows.
     */
    void click(int id) {
        waitFor(v::allFramesSaved);
        a.findViewById(id).performClick();
        // Runs the work the click posted before the caller reads any state.
        idle(0);
    }

    void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    View item(RecyclerView list, int position) {
        // The list must be laid out first, or it has no holder for the position.
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void pick(RecyclerView list, int position) {
        waitFor(v::allFramesSaved);
        // Frame list items are also picked through the layer_image view.
        item(list, position).findViewById(R.id.layer_image).performClick();
        idle(0);
    }

    void stroke(float x0, float y0, float x1, float y1) {
        stroke(v, x0, y0, x1, y1);
    }

    /**
     * A one-finger stroke in canvas pixels, dispatched to the view or to the container above it.
     */
    void stroke(View target, float x0, float y0, float x1, float y1) {
        // Multiplies by the scale only, without translation, so canvas points map correctly only
        // while the view is not panned.
        float s = v.getScaleFactor();
        drag(target, x0 * s, y0 * s, x1 * s, y1 * s, 1, 0);
    }

    /**
     * Moves one finger, or two fingers `gap` view pixels apart, from (x0, y0) to (x1, y1) in view
     * pixels over 500 ms.
     */
    void drag(View target, float x0, float y0, float x1, float y1, int fingers, float gap) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (fingers == 2) {
            // The second finger goes down 10 ms later, gap px to the right of the first.
            target.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | 0x100, t, t + 10, x0, y0, x0 + gap, y0));
        }
        for (int i = 1; i <= 5; i++) {
            // Five evenly spaced moves 100 ms apart; for x0 = 100 and x1 = 140, x steps through
            // 108, 116, 124, 132 and 140.
            float x = x0 + (x1 - x0) * i / 5, y = y0 + (y1 - y0) * i / 5;
            target.dispatchTouchEvent(fingers == 2 ? two(MotionEvent.ACTION_MOVE, t, t + i * 100, x, y, x + gap, y)
                    : MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        if (fingers == 2) {
            // The second finger lifts at t + 510, before the first finger's UP at t + 520, as on a
            // real two-finger release.
            target.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | 0x100, t, t + 510, x1, y1, x1 + gap, y1));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_UP, x1, y1, 0));
        idle(0);
    }

    /**
     * Two fingers on a level line around canvas point (cx, cy) move from span0 to span1 view
     * pixels apart.
     */
    void pinch(float cx, float cy, float span0, float span1) {
        // Unlike stroke, this adds the translation, so the pinch centre is placed correctly on a
        // panned view.
        float s = v.getScaleFactor(), x = cx * s + v.getDrawingTranslationX(), y = cy * s + v.getDrawingTranslationY();
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - span0 / 2, y, 0));
        for (int i = 0; i <= 10; i++) {
            // The half span is interpolated over ten steps. For 150 to 400, step 5 gives (150 +
            // 125) / 2 = 137.5.
            float half = (span0 + (span1 - span0) * i / 10) / 2;
            // The first two-finger event puts the second finger down at the starting span; the
            // later ones move both fingers apart symmetrically around x.
            v.dispatchTouchEvent(two(i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 0x100 : MotionEvent.ACTION_MOVE,
                    t, t + 10 + i * 50, x - half, y, x + half, y));
        }
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | 0x100, t, t + 600, x - span1 / 2, y, x + span1 / 2, y));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 610, MotionEvent.ACTION_UP, x - span1 / 2, y, 0));
        idle(0);
    }

    static MotionEvent two(int action, long down, long time, float x0, float y0, float x1, float y1) {
        return DrawScreenKit.fingers(action, down, time, x0, y0, x1, y1);
    }

    int px(int layer, int x, int y) {
        // Reads the layer's own bitmap, so 0 means transparent there, regardless of what other
        // layers or the view show.
        return v.getLayerBitmapAt(layer).getPixel(x, y);
    }

    /**
     * The frame's composite of its visible layers, as the frame file and thumbnails get it.
     */
    int composite(int x, int y) {
        return v.getScaledLayer(480, 480).getPixel(x, y);
    }

    /**
     * The view's picture of the canvas, drawn at one pixel per canvas pixel.
     */
    Bitmap shot() {
        Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float s = v.getScaleFactor();
        // Scaling by 1 / s undoes the view's fit, so one bitmap pixel is one canvas pixel; panning
        // or zoom beyond the fit would shift the picture.
        canvas.scale(1 / s, 1 / s);
        v.draw(canvas);
        return bitmap;
    }

    /**
     * Bounds of the bitmap's non-transparent pixels, null when there are none.
     */
    static Rect bounds(Bitmap bitmap) {
        Rect r = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Only fully transparent pixels are skipped; any partly visible pixel widens the
                // bounds.
                if (Color.alpha(bitmap.getPixel(x, y)) == 0) continue;
                // Each hit is a 1 x 1 rect, so the result's right and bottom are exclusive.
                if (r == null) r = new Rect(x, y, x + 1, y + 1);
                else r.union(x, y, x + 1, y + 1);
            }
        }
        return r;
    }
}
