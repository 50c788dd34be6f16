/*
 * Static helpers for Robolectric tests of the drawing screen. Sitting in DrawActivity's package,
 * they read its package-private fields (drawingView, frames, layers, shapeFill) directly. They
 * build touch events in canvas or view pixels and pump the main looper while polling for the
 * view's background saves. They also round-trip MP4s through the app's VideoEncoder and jcodec.
 * Because the app keeps screen and gallery state in static fields, forgetApp belongs between
 * tests.
 */
package my.one.studio.draw.animation.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnono.drawingview.BitmapStore;
import com.dalnono.drawingview.DrawingView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.gallery.MyDrawingFragment;
import app.model.Frame;
import app.model.LayerItem;
import app.premium.AdPolicy;
import my.one.studio.draw.animation.R;
import video.VideoEncoder;

/**
 * Steps shared by the drawing-screen tests: start the screen as the app does, draw, answer its
 * dialogs and pickers, wait for its background work, write and read MP4s.
 */
public final class DrawScreenKit {
    /**
     * Static helpers only; never instantiated.
     */
    private DrawScreenKit() {
    }

    /** Clears the app's static state, which outlives one test in the JVM. */
    public static void forgetApp() {
        AdPolicy.setAdsRemoved(false);
        MainActivity.currentActivity = null;
        DrawActivity.frameList = null;
        MyDrawingFragment.drawings = null;
        MyDrawingFragment.drawingRecycler = null;
    }

    /** A touch event with one finger for each (x, y) pair, ids 0, 1, ... */
    public static MotionEvent fingers(int action, long down, long time, float... xy) {
        // An odd trailing coordinate is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The remaining arguments are meta and button state 0, x and y precision 1, device 0, edge
        // flags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Idles the main looper until the condition holds or ms pass; returns the condition. */
    public static boolean waitFor(long ms, BooleanSupplier condition) {
        // The deadline uses System.currentTimeMillis, real time, rather than SystemClock, whose
        // time Robolectric controls.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is tested after each idle and before the deadline check, so one last
            // test still runs once time is up.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            SystemClock.sleep(10);
        }
    }

    /** Starts the launcher, taps "New drawing" and starts the screen it asked for. */
    public static ActivityController<DrawActivity> newDrawing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click makes the launcher start an activity; its captured intent is then used to
        // build DrawActivity.
        main.findViewById(R.id.button_new_drawing).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    public static ActivityController<DrawActivity> open(Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(DrawActivity.class, intent).setup();
    }

    public static DrawingView view(DrawActivity a) {
        return a.drawingView;
    }

    public static List<Frame> frames(DrawActivity a) {
        return a.frames;
    }

    public static List<LayerItem> layers(DrawActivity a) {
        return a.layers;
    }

    public static void click(DrawActivity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A filled rectangle in the colour of the swatch, corners in canvas pixels. */
    public static void rect(DrawActivity a, int swatch, float x0, float y0, float x1, float y1) {
        click(a, swatch);
        // Solid is pressed only when shapeFill is off, so a screen already filling shapes is left
        // as it is.
        if (!a.shapeFill) click(a, R.id.button_solid);
        click(a, R.id.button_rect);
        drag(a, x0, y0, x1, y1);
        // Returns only once the rectangle's save work is done, or fails after 3 s.
        assertTrue(waitFor(3000, () -> a.drawingView.allFramesSaved()));
    }

    /** One finger dragged over the view, positions in canvas pixels. */
    public static void drag(DrawActivity a, float x0, float y0, float x1, float y1) {
        // Canvas pixels become view pixels through the scale factor; at scale 2, canvas (10, 10)
        // is sent as (20, 20).
        float s = a.drawingView.getScaleFactor();
        long t = SystemClock.uptimeMillis();
        touch(a, t, t, MotionEvent.ACTION_DOWN, x0 * s, y0 * s);
        // Four moves at the quarter points, 20 ms apart, then the lift at 100 ms.
        for (int i = 1; i <= 4; i++) {
            touch(a, t, t + 20 * i, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / 4) * s, (y0 + (y1 - y0) * i / 4) * s);
        }
        touch(a, t, t + 100, MotionEvent.ACTION_UP, x1 * s, y1 * s);
    }

    private static void touch(DrawActivity a, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        a.drawingView.dispatchTouchEvent(event);
        // Each event is recycled once the view has handled it.
        event.recycle();
    }

    /**
     * Taps Add frame and waits until the task has made the frame after the current one: its layer
     * file, written last, is there under an id above every earlier one.
     */
    public static void addFrame(DrawActivity a) {
        DrawingView view = a.drawingView;
        int count = view.getFrameSize();
        int at = view.getCurrentFrame() + 1;
        int maxId = 0;
        // The highest existing id, taken before the click, is the bar the new frame's id must
        // clear.
        for (int i = 0; i < count; i++) maxId = Math.max(maxId, view.getFrameId(i));
        int lastId = maxId;
        click(a, R.id.button_add_frame);
        // Four conditions must all hold: one more frame, a new higher id at the position after the
        // current one, that frame's layer file in the "all" directory, and every save finished; 8
        // s allows for the task.
        assertTrue(waitFor(8000, () -> view.getFrameSize() == count + 1 && view.getFrameId(at) > lastId
                && new File(a.getDir("all", 0), "bitmaps_layers" + view.getFrameId(at) + "0").exists()
                && view.allFramesSaved()));
    }

    /** A view of a list row once laid out, or the row itself for id 0. */
    public static View row(RecyclerView list, int position, int id) {
        // Idling first applies pending adapter updates before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        // 2000 px wide and at most 300 px tall; only rows laid out within that area have view
        // holders, so a position beyond it yields null.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 2000, list.getMeasuredHeight());
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    /** Types the text into the latest dialog and presses OK. */
    public static void answer(String text) {
        // The latest dialog must be an AlertDialog holding an EditText with id android.R.id.edit.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button and returns the picked file as the picker's result; gives the picker's intent. */
    public static Intent pick(DrawActivity a, int button, File file) {
        click(a, button);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // Delivers the file Uri back as the picker's result, as if the user had chosen it.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return picker;
    }

    /** The saved composite of the frame at this timeline position. */
    public static Bitmap frameFile(DrawActivity a, int position) {
        // Frame composites are stored as "bitmaps_frames" plus the frame id in the "all"
        // directory.
        return new BitmapStore(a).setFileName("bitmaps_frames" + a.drawingView.getFrameId(position))
                .setDirectory("all").load();
    }

    /** The view as drawn on screen, read at a canvas position. */
    public static int shown(DrawingView view, int x, int y) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The canvas position is scaled and truncated to a whole view pixel.
        return screen.getPixel((int) (x * view.getScaleFactor()), (int) (y * view.getScaleFactor()));
    }

    /** An H.264 MP4 written by the app's encoder, one frame a colour. */
    public static File video(File file, int fps, int width, int height, int... colours) throws Exception {
        VideoEncoder encoder = VideoEncoder.create(file, fps);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int colour : colours) {
            // One bitmap is reused; each colour repaints it whole before being encoded as the next
            // frame.
            bitmap.eraseColor(colour);
            encoder.encodeFrame(bitmap);
        }
        encoder.finish();
        return file;
    }

    /** Every frame of the MP4 decoded by jcodec, as RGB pictures. */
    public static List<Picture> decode(File mp4) throws Exception {
        List<Picture> pictures = new ArrayList<>();
        // The channel is closed even if decoding throws.
        try (SeekableByteChannel channel = NIOUtils.readableChannel(mp4)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            // getNativeFrame returns null after the last frame, which ends the loop.
            for (Picture p; (p = grab.getNativeFrame()) != null; ) {
                Picture rgb = Picture.create(p.getWidth(), p.getHeight(), ColorSpace.RGB);
                // Frames arrive in their native colour space and are converted to packed RGB.
                ColorUtil.getTransform(p.getColor(), ColorSpace.RGB).transform(p, rgb);
                pictures.add(rgb);
            }
        }
        return pictures;
    }

    public static int pixel(Picture rgb, int x, int y) {
        byte[] data = rgb.getPlaneData(0);
        // Packed RGB is row-major with 3 bytes per pixel, red first.
        int i = 3 * (y * rgb.getWidth() + x);
        // jcodec stores 8-bit samples as signed bytes offset by -128, so adding 128 restores
        // 0..255: -128 becomes 0 and 127 becomes 255.
        return Color.rgb(data[i] + 128, data[i + 1] + 128, data[i + 2] + 128);
    }

    /** True when each channel, alpha included, is within 60 of the expected colour (video is lossy). */
    public static boolean near(int expected, int actual) {
        // Shifts 0, 8, 16 and 24 take blue, green, red and alpha; for example, 0xFFFF0000 against
        // 0xFFD20A0A differs by 45, 10 and 10, so the two count as near.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((expected >>> shift & 0xff) - (actual >>> shift & 0xff)) > 60) return false;
        }
        return true;
    }
}
