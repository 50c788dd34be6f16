/*
 * Drives DrawingView, UndoManager, FloodFill, ToolManager and GestureListener directly under
 * Robolectric, feeding them synthetic touches built by DrawScreenKit.fingers. Helpers make a fresh
 * 100 px view per test, draw three-event strokes and read raw layer pixels, where 0 means fully
 * transparent. Small bitmaps are written and read as rows of characters, so fill results compare
 * as string arrays. Tests that add frames wait on the view's background saves through
 * DrawScreenKit.waitFor before reading frame pictures.
 */
package com.dalnono.drawingview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brushes.BrushManager;

import my.one.studio.draw.animation.activity.DrawScreenKit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine rules the drawing screen rests on: undo and redo order and the undo byte limit,
 * flood fill borders, frame and layer switches, stroke bounds inside the canvas and the two-finger
 * tap.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingRulesTest {

    /**
     * A 100 px square view with undo on and 6 px strokes.
     */
    static DrawingView view() {
        // A fresh activity per call, so no layer or history leaks between tests.
        DrawingView v = new DrawingView(Robolectric.buildActivity(Activity.class).setup().get(), 100, 100);
        v.setUndoAndRedoEnable(true);
        v.getBrushSettings().setSelectedBrushSize(0.1f);
        return v;
    }

    static MotionEvent touch(int action, long time, float... xy) {
        // Down time is fixed at 1000 and event time is offset from it, so time is milliseconds
        // since the press.
        return DrawScreenKit.fingers(action, 1000, 1000 + time, xy);
    }

    /**
     * Down, a move halfway and up, each event in canvas pixels.
     */
    static void stroke(DrawingView v, float x0, float y0, float x1, float y1) {
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, x0, y0));
        // The midpoint gives the stroke one move between its ends.
        v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, (x0 + x1) / 2, (y0 + y1) / 2));
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, x1, y1));
    }

    static int px(DrawingView v, int layer, int x, int y) {
        return v.getLayerBitmapAt(layer).getPixel(x, y);
    }

    @Test
    public void undoAndRedoRunInOrderOnTheLayerEachStrokeWasDrawnOn() {
        DrawingView v = view();
        assertFalse(v.canUndo());
        // Three horizontal lines across layer 0 at y 10, 30 and 50, each its own undo entry.
        for (int y = 10; y <= 50; y += 20) stroke(v, 10, y, 90, y);
        assertTrue(v.canUndo());
        assertFalse(v.canRedo());
        // Two undos remove the y 50 and y 30 lines; the redo restores y 30, leaving y 50 still on
        // the redo side.
        assertTrue(v.undo());
        assertTrue(v.undo());
        assertTrue(v.redo());
        assertTrue(v.canRedo());
        assertEquals(Color.BLACK, px(v, 0, 50, 10));
        assertEquals(Color.BLACK, px(v, 0, 50, 30));
        assertEquals(0, px(v, 0, 50, 50));
        // A new stroke makes the undone one unreachable.
        stroke(v, 10, 70, 90, 70);
        // The y 70 stroke cleared the redo side, so the y 50 line cannot come back.
        assertFalse(v.redo());
        assertEquals(0, px(v, 0, 50, 50));
        // Undo is refused while a stroke is in progress.
        v.insertLayerAndFill(0, 1, 0, false);
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 90));
        v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 90));
        // Mid-stroke, after down and move but before up, undo returns false and the stroke still
        // completes.
        assertFalse(v.undo());
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 90, 90));
        assertEquals(Color.BLACK, px(v, 1, 50, 90));
        assertTrue(v.undo());
        assertEquals(0, px(v, 1, 50, 90));
        // The next undo reaches back into layer 0 while layer 1 stays current.
        assertTrue(v.undo());
        assertEquals(1, v.getCurrentLayer());
        assertEquals(0, px(v, 0, 50, 70));
        assertEquals(Color.BLACK, px(v, 0, 50, 30));
        // These remove y 30 and y 10; the third call fails because the history is empty.
        assertTrue(v.undo());
        assertTrue(v.undo());
        assertFalse(v.undo());
        assertEquals(0, px(v, 0, 50, 10));
        assertTrue(v.redo());
        assertEquals(Color.BLACK, px(v, 0, 50, 10));
        // Redo restores only the newest undone entry, y 10, so y 30 stays empty.
        assertEquals(0, px(v, 0, 50, 30));
    }

    static UndoSnapshot snapshot(int side) {
        // A 10 px ARGB_8888 bitmap is 10 * 10 * 4 = 400 bytes, so three fit in 1200.
        return new UndoSnapshot(Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888), new Rect(0, 0, side, side));
    }

    @Test
    public void undoHistoryStaysWithinTheByteLimit() {
        // Three 10 px snapshots (400 bytes each) fit; a fourth drops the oldest with its metadata.
        UndoManager m = new UndoManager(1200);
        // Metadata is tagged by i (layer i, frame 10 + i, action 20 + i, layer count 30 + i), so
        // the test can see that the i = 0 entry was evicted.
        for (int i = 0; i < 4; i++) m.pushUndo(snapshot(10), i, 10 + i, 20 + i, 30 + i);
        assertEquals(3, m.getUndoSize());
        // Entries come back newest first, i = 3, 2, 1; every metadata stack is dropped together
        // with popUndo so the stacks stay aligned.
        for (int i = 3; i >= 1; i--) {
            assertEquals(i, m.getUndoLayer());
            assertEquals(10 + i, m.getUndoFrame());
            assertEquals(20 + i, m.getUndoAction());
            assertEquals(30 + i, m.getUndoLayerCount());
            m.popUndo();
            m.dropUndoLayer();
            m.dropUndoFrame();
            m.dropUndoAction();
            m.dropUndoLayerCount();
        }
        assertTrue(m.isUndoEmpty());
        // An empty history reports -1 for layer and frame.
        assertEquals(-1, m.getUndoLayer());
        assertEquals(-1, m.getUndoFrame());
        // A snapshot over the limit is still kept, alone.
        m.pushUndo(snapshot(10), 0, 0, 10, 1);
        // 20 * 20 * 4 = 1600 bytes exceeds the limit; the older 10 px entry is evicted, but the
        // new one stays.
        m.pushUndo(snapshot(20), 0, 0, 10, 1);
        assertEquals(1, m.getUndoSize());
        assertEquals(20, m.popUndo().bitmap.getWidth());
        // Redo's inverse keeps the redo side; a new action empties it.
        m.pushRedo(null, 0, 0, 10, 1);
        m.pushRedo(null, 0, 0, 10, 1);
        m.pushUndoFromRedo(null, 0, 0, 10, 1);
        assertEquals(2, m.getRedoSize());
        m.pushUndo(null, 0, 0, 10, 1);
        assertTrue(m.isRedoEmpty());

        // In the view the limit is one layer: a fill's full-layer entry leaves no older stroke.
        DrawingView v = view();
        stroke(v, 10, 10, 90, 10);
        // Arms the bucket; the next press at (50, 50) fills the transparent area around it.
        v.toggleBucketFill(Color.BLUE);
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 50, 50));
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50, 50));
        assertEquals(Color.BLUE, px(v, 0, 50, 50));
        assertTrue(v.undo());
        assertEquals(0, px(v, 0, 50, 50));
        // The stroke's entry was evicted, so undo stops here while the y 10 line stays drawn.
        assertFalse(v.undo());
        assertEquals(Color.BLACK, px(v, 0, 50, 10));
        assertTrue(v.redo());
        assertEquals(Color.BLUE, px(v, 0, 50, 50));
    }

    static Bitmap grid(String... rows) {
        // Width comes from the first row and height from the row count; '#' is black, 'r' red, 'B'
        // blue and any other character transparent 0.
        Bitmap b = Bitmap.createBitmap(rows[0].length(), rows.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                b.setPixel(x, y, c == '#' ? Color.BLACK : c == 'r' ? Color.RED : c == 'B' ? Color.BLUE : 0);
            }
        }
        return b;
    }

    static String[] rows(Bitmap b) {
        String[] rows = new String[b.getHeight()];
        for (int y = 0; y < b.getHeight(); y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                // Any colour other than black, red or blue, transparent included, reads back as
                // '.'.
                row.append(c == Color.BLACK ? '#' : c == Color.RED ? 'r' : c == Color.BLUE ? 'B' : '.');
            }
            rows[y] = row.toString();
        }
        return rows;
    }

    static String[] fill(Bitmap b, int target, int x, int y) {
        // Replaces the target colour with blue, starting from the seed pixel.
        FloodFill f = new FloodFill(b);
        f.prepare(b, target, Color.BLUE);
        f.fill(x, y);
        return rows(b);
    }

    @Test
    public void floodFillStopsAtOtherColoursDiagonalsAndTheEdges() {
        // The region winds down, across and back up; the pockets at the left touch it only
        // diagonally and the red pixel is another colour.
        String[] start = {
                "...#..",
                "##.#.#",
                ".#...#",
                "#.##.#",
                "..#..r"};
        // Seeded at the transparent (0, 0), the fill spreads only through edge neighbours; the
        // left pockets touch it only at corners and stay '.', and red is never replaced.
        assertArrayEquals(new String[]{
                "BBB#BB",
                "##B#B#",
                ".#BBB#",
                "#.##B#",
                "..#BBr"}, fill(grid(start), 0, 0, 0));
        // The same region from its bottom edge; a black run fills alone.
        assertArrayEquals(fill(grid(start), 0, 0, 0), fill(grid(start), 0, 4, 4));
        // With black as target from (3, 1), only the two stacked black pixels at x 3 turn blue;
        // other black pixels do not touch them.
        assertArrayEquals(new String[]{
                "...B..",
                "##.B.#",
                ".#...#",
                "#.##.#",
                "..#..r"}, fill(grid(start), Color.BLACK, 3, 1));
        // Outside the bitmap, on another colour, or with the same colour: nothing changes.
        assertArrayEquals(start, fill(grid(start), 0, 6, 0));
        assertArrayEquals(start, fill(grid(start), 0, -1, 2));
        assertArrayEquals(start, fill(grid(start), 0, 0, 1));
        Bitmap same = grid(start);
        FloodFill f = new FloodFill(same);
        // Target equal to replacement must finish and leave every pixel as it was.
        f.prepare(same, Color.BLUE, Color.BLUE);
        f.fill(0, 0);
        assertArrayEquals(start, rows(same));
        // A comb: one open row over 100 separate teeth, each reached from above.
        Bitmap comb = Bitmap.createBitmap(201, 30, Bitmap.Config.ARGB_8888);
        for (int y = 1; y < 30; y++) for (int x = 1; x < 201; x += 2) comb.setPixel(x, y, Color.BLACK);
        // Seeded at the top-right pixel, so every other column must be reached along row 0.
        fill(comb, 0, 200, 0);
        // Every even column must be blue from top to bottom.
        for (int y = 0; y < 30; y++) for (int x = 0; x < 201; x += 2) assertEquals(Color.BLUE, comb.getPixel(x, y));
        // In a view with undo off, a tap fills too.
        DrawingView v = new DrawingView(Robolectric.buildActivity(Activity.class).setup().get(), 100, 100);
        v.toggleBucketFill(Color.BLUE);
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 50, 50));
        assertEquals(Color.BLUE, px(v, 0, 50, 50));
    }

    /**
     * Each frame keeps its own picture and pending saves when the view moves between frames and
     * layers.
     */
    @Test
    public void framesAndLayersKeepTheirOwnPicturesAcrossSwitches() {
        DrawingView v = view();
        // Deleting the current bottom layer hands over to the layer that takes its place.
        v.insertLayerAndFill(0, 1, 0, false);
        v.setCurrentLayer(0);
        // With layer 0 current, deleting it leaves index 0 current, now the former layer 1.
        v.removeLayer(0, 0, 0);
        assertEquals(0, v.getCurrentLayer());
        stroke(v, 10, 10, 90, 10);
        assertEquals(Color.BLACK, px(v, 0, 50, 10));
        // Saves run in the background; the frame switch below needs them finished first.
        assertTrue(DrawScreenKit.waitFor(3000, v::allFramesSaved));
        // Frame 1 has a line at y 50. Picking frame 0 from it shows frame 0's picture alone.
        v.addFrameWithLayer(1, 1, false, false);
        stroke(v, 10, 50, 90, 50);
        assertTrue(DrawScreenKit.waitFor(3000, v::allFramesSaved));
        v.selectFrameAndLayer(0, 0);
        // getScaledLayer renders frame 0's current layer at full size: the y 10 line only, with no
        // y 50 line from frame 1.
        assertEquals(Color.BLACK, v.getScaledLayer(100, 100).getPixel(50, 10));
        assertEquals(0, v.getScaledLayer(100, 100).getPixel(50, 50));
        // Undoing frame 1's line from a new frame 2 leaves frame 0's picture as it is.
        v.addFrameWithLayer(2, 0, false, false);
        assertTrue(v.undo());
        assertEquals(Color.BLACK, v.getScaledFrame(1, 100, 100, 0).getPixel(50, 10));
        // A bitmap drawn just before a frame switch counts as saved on its own frame.
        v.new CanvasCallback().onBitmapDrawn(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), new Rect(0, 0, 10, 10));
        v.addFrameWithLayer(3, 0, false, false);
        // Advances the main looper 600 ms so posted delayed work runs before the saved check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(DrawScreenKit.waitFor(3000, v::allFramesSaved));
    }

    @Test
    public void strokeBoundsAreClampedInsideTheCanvasAndCoverTheStroke() {
        // ToolManager is tested on its own; the activity is only built, for its resources.
        ToolManager tool = new ToolManager(new BrushManager(Robolectric.buildActivity(Activity.class).get().getResources()));
        tool.setCanvasSize(100, 100);
        final List<Object[]> drawn = new ArrayList<>();
        // Records each reported path, paint and limit rectangle; bitmap reports are ignored.
        tool.setCallback(new ToolManager.Callback() {
            @Override
            public void onPathDrawn(Path p, Paint brushPaint, Rect limitRect) {
                drawn.add(new Object[]{p, brushPaint, limitRect});
            }

            @Override
            public void onBitmapDrawn(Bitmap bitmap, Rect limitRect) {
            }
        });
        // Each row holds down, move and up points: a line entering from x -30, a mode 2 stroke
        // (the rectangle), and a line wholly at negative coordinates.
        float[][] strokes = {{-30, 50, 50, 50, 130, 60}, {60, 60, 20, 20, 140, 150}, {-60, -60, -30, -30, -40, -45}};
        int[] modes = {0, 2, 0};
        for (int i = 0; i < 3; i++) {
            float[] s = strokes[i];
            tool.prepareStroke(0, 0, false, 20, false, 0, 0, 0, modes[i]);
            tool.handleTouch(touch(MotionEvent.ACTION_DOWN, 0, s[0], s[1]), false);
            tool.handleTouch(touch(MotionEvent.ACTION_MOVE, 50, s[2], s[3]), false);
            tool.handleTouch(touch(MotionEvent.ACTION_UP, 100, s[4], s[5]), false);
        }
        // The true flag marks bucket-fill touches, which must not reach onPathDrawn.
        tool.handleTouch(touch(MotionEvent.ACTION_DOWN, 0, 10, 10), true);
        tool.handleTouch(touch(MotionEvent.ACTION_UP, 100, 90, 90), true);
        // The stroke wholly outside and the bucket-fill touches report nothing.
        assertEquals(2, drawn.size());
        // x from -30 to 130 is clamped to 0..100; y 50..60 widens by 12 px each way to 38..72.
        assertEquals(new Rect(0, 38, 100, 72), drawn.get(0)[2]);
        // A rectangle runs from press to lift; the move towards the corner does not count.
        assertEquals(new Rect(48, 48, 100, 100), drawn.get(1)[2]);
        // Each path is redrawn with its own paint on a fresh bitmap; any non-transparent pixel
        // must lie inside its reported rectangle.
        for (Object[] d : drawn) {
            Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            new Canvas(b).drawPath((Path) d[0], (Paint) d[1]);
            Rect r = (Rect) d[2];
            for (int y = 0; y < 100; y++) {
                for (int x = 0; x < 100; x++) {
                    assertTrue(r.contains(x, y) || Color.alpha(b.getPixel(x, y)) == 0);
                }
            }
        }
        // In the view a stroke from outside the canvas draws its inside part and undoes.
        DrawingView v = view();
        stroke(v, -30, 50, 50, 50);
        // x 10 lies inside the canvas on the part of the stroke from -30 to 50.
        assertEquals(Color.BLACK, px(v, 0, 10, 50));
        assertTrue(v.undo());
        assertEquals(0, px(v, 0, 10, 50));
    }

    @Test
    public void onlyAQuickStillTwoFingerTapIsTheGesture() {
        final int[] calls = {0};
        GestureListener g = new GestureListener() {
            @Override
            public void onGesture() {
                calls[0]++;
            }
        };
        // lift time, second finger's move, fingers
        int[][] taps = {{100, 0, 2}, {300, 30, 2}, {301, 0, 2}, {100, 31, 2}, {100, 0, 3}};
        boolean[] claimed = new boolean[taps.length];
        for (int i = 0; i < taps.length; i++) {
            int[] t = taps[i];
            // Fingers sit at x 100, 200 and 300 on y 100; xy[3] is the second finger's y.
            float[] xy = {100, 100, 200, 100, 300, 100};
            assertFalse(g.handleTouch(touch(MotionEvent.ACTION_DOWN, 0, 100, 100)));
            for (int f = 2; f <= t[2]; f++) {
                // The new pointer's index goes in the action's high byte, shifted by 8, as
                // MotionEvent encodes pointer actions.
                assertFalse(g.handleTouch(touch(MotionEvent.ACTION_POINTER_DOWN | ((f - 1) << 8), 20, Arrays.copyOf(xy, 2 * f))));
            }
            xy[3] += t[1];
            assertFalse(g.handleTouch(touch(MotionEvent.ACTION_MOVE, 40, Arrays.copyOf(xy, 2 * t[2]))));
            // The decision comes when the last finger lifts, t[0] ms after the first press.
            claimed[i] = g.handleTouch(touch(MotionEvent.ACTION_POINTER_UP | ((t[2] - 1) << 8), t[0], Arrays.copyOf(xy, 2 * t[2])));
            // The final up resets the listener for the next tap; its return value is not checked.
            g.handleTouch(touch(MotionEvent.ACTION_UP, t[0] + 10, 100, 100));
        }
        assertArrayEquals(new boolean[]{true, true, false, false, false}, claimed);
        // One callback for each claimed tap.
        assertEquals(2, calls[0]);
        // One finger tapping never is.
        assertFalse(g.handleTouch(touch(MotionEvent.ACTION_DOWN, 0, 100, 100)));
        assertFalse(g.handleTouch(touch(MotionEvent.ACTION_UP, 50, 100, 100)));
        assertEquals(2, calls[0]);
    }
}
