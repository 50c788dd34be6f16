/*
 * Robolectric tests that build MP4 files with the video helper, import them through the drawing
 * screen's import button and wait for its progress dialog to close. They then compare the timeline
 * list, the view's frame count and each frame's stored picture. The fps bar sets the sampling rate
 * before an import, and the selected frame decides where the samples go. Colours are compared with
 * near at the canvas centre, and fitted pictures are also probed at their edges, where uncovered
 * canvas stays transparent.
 */
package app.drawing.tasks;

import static my.one.studio.draw.animation.activity.DrawScreenKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.DrawActivity;

/**
 * VideoFrameExtractTask as the drawing screen runs it: one sample every 1/fps seconds up to the
 * video's end, inserted in order after the selected frame, each fitted into the canvas.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFrameExtractTaskTest {

    private static void importVideo(DrawActivity a, File mp4) {
        // pick hands the file to the import button, and the dialog closing is taken as the end of
        // the import, with 20 seconds allowed.
        pick(a, R.id.button_import_video, mp4);
        assertTrue(waitFor(20000, () -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    private static void assertFrames(DrawActivity a, int... colours) {
        // The timeline adapter and the view must agree on the count before each frame's centre
        // pixel is checked.
        assertEquals(colours.length, frames(a).size());
        assertEquals(colours.length, view(a).getFrameSize());
        for (int i = 0; i < colours.length; i++) {
            assertTrue("frame " + i, near(colours[i], frameFile(a, i).getPixel(240, 240)));
        }
    }

    @Test
    public void samplesEveryOneOverFpsUntilTheEndAndInsertsThemInOrderAfterTheSelectedFrame() throws Exception {
        DrawActivity a = newDrawing().get();
        rect(a, R.id.button_red, 200, 200, 280, 280);
        addFrame(a);
        rect(a, R.id.button_blue, 200, 200, 280, 280);
        row(DrawActivity.frameList, 0, R.id.layer_image).performClick();
        // Four frames at 4 fps: 0, 250, 500 and 750 ms, one second long.
        File mp4 = video(new File(a.getCacheDir(), "four.mp4"), 4, 64, 64,
                Color.CYAN, Color.GREEN, Color.MAGENTA, Color.YELLOW);

        // At 2 fps the samples are 0, 500 and 1000 ms; the last is past the end.
        ((SeekBar) a.findViewById(R.id.fps_bar)).setProgress(2);
        importVideo(a, mp4);
        // Cyan at 0 ms and magenta at 500 ms go between red and blue, and frame 0 stays selected.
        assertFrames(a, Color.RED, Color.CYAN, Color.MAGENTA, Color.BLUE);
        assertEquals(0, view(a).getCurrentFrame());

        // At the video's own rate every frame comes in, still after the selected frame.
        ((SeekBar) a.findViewById(R.id.fps_bar)).setProgress(4);
        // The four samples at 0, 250, 500 and 750 ms again go right after frame 0, ahead of the
        // two from the first import: red, cyan, green, magenta, yellow, cyan, magenta, blue.
        importVideo(a, mp4);
        assertFrames(a, Color.RED, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.YELLOW,
                Color.CYAN, Color.MAGENTA, Color.BLUE);
    }

    /** The frames go into the timeline's list and the view only while the main thread runs. */
    @Test
    public void framesAreInsertedOnTheMainThread() throws Exception {
        DrawActivity a = newDrawing().get();
        ((SeekBar) a.findViewById(R.id.fps_bar)).setProgress(2);
        pick(a, R.id.button_import_video, video(new File(a.getCacheDir(), "two.mp4"), 2, 64, 64, Color.CYAN, Color.GREEN));
        // The sleep blocks the main thread the test runs on, so nothing posted to it can run, and
        // after 1.5 seconds the list and the view must still hold only the first frame.
        Thread.sleep(1500);
        assertEquals(1, frames(a).size());
        assertEquals(1, view(a).getFrameSize());
        assertTrue(waitFor(20000, () -> !ShadowDialog.getLatestDialog().isShowing()));
        // Once the dialog closes, the samples at 0 and 500 ms of the two-frame video follow the
        // blank first frame, whose centre is 0.
        assertFrames(a, 0, Color.CYAN, Color.GREEN);
    }

    @Test
    public void wideAndTallVideosAreScaledToFitTheCanvasAndCentred() throws Exception {
        DrawActivity a = newDrawing().get();
        // 64 x 32, smaller than the canvas: scaled up to 480 x 240, 120 px above and below.
        importVideo(a, video(new File(a.getCacheDir(), "wide.mp4"), 6, 64, 32, Color.GREEN));
        Bitmap wide = frameFile(a, 1);
        assertTrue(near(Color.GREEN, wide.getPixel(2, 240)));
        assertTrue(near(Color.GREEN, wide.getPixel(477, 240)));
        assertTrue(near(Color.GREEN, wide.getPixel(240, 122)));
        assertTrue(near(Color.GREEN, wide.getPixel(240, 357)));
        // Rows 118 and 361 fall outside the fitted band from 120 to 359 and stay transparent.
        assertEquals(0, wide.getPixel(240, 118));
        assertEquals(0, wide.getPixel(240, 361));
        // The timeline item holds a tenth of the fitted size: 480 / 10 by 240 / 10.
        assertEquals(48, frames(a).get(1).getBitmap().getWidth());
        assertEquals(24, frames(a).get(1).getBitmap().getHeight());

        // 320 x 640, taller than the canvas: scaled down to 240 x 480, 120 px left and right.
        importVideo(a, video(new File(a.getCacheDir(), "tall.mp4"), 6, 320, 640, Color.BLUE));
        // Each import lands at index 1, after the selected first frame, so index 1 now holds the
        // tall video and the wide one has moved to index 2.
        Bitmap tall = frameFile(a, 1);
        assertTrue(near(Color.BLUE, tall.getPixel(240, 2)));
        assertTrue(near(Color.BLUE, tall.getPixel(240, 477)));
        assertTrue(near(Color.BLUE, tall.getPixel(122, 240)));
        assertTrue(near(Color.BLUE, tall.getPixel(357, 240)));
        // Columns 118 and 361 lie outside the fitted band from 120 to 359.
        assertEquals(0, tall.getPixel(118, 240));
        assertEquals(0, tall.getPixel(361, 240));
        assertEquals(24, frames(a).get(1).getBitmap().getWidth());
        assertEquals(48, frames(a).get(1).getBitmap().getHeight());
        // Each one-frame video added exactly one frame: the blank frame plus two.
        assertEquals(3, view(a).getFrameSize());
    }

    @Test
    public void aFileThatIsNoVideoAddsNothingAndItsCopyIsRemoved() throws Exception {
        DrawActivity a = newDrawing().get();
        File text = new File(a.getCacheDir(), "notes.mp4");
        try (FileWriter out = new FileWriter(text)) {
            out.write("not a video");
        }
        // The text file has an .mp4 name, so only its content shows that it is not a video.
        importVideo(a, text);
        assertEquals("Unable to Add Video", ShadowToast.getTextOfLatestToast());
        assertEquals(1, frames(a).size());
        assertEquals(1, view(a).getFrameSize());
        // The app's own Movies directory is left empty, so the copy made for the import was
        // deleted after the failure.
        assertEquals(0, a.getExternalFilesDir(Environment.DIRECTORY_MOVIES).list().length);
    }
}
