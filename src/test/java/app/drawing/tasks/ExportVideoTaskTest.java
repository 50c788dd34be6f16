/*
 * Robolectric tests that build drawings through the static DrawScreenKit helpers, press the export
 * button and wait for the success toast. They then read the newest file in the public Movies
 * directory back with jcodec. Each decoded picture is checked by sampling a pixel inside the drawn
 * rectangles and one in the empty corner, compared with near rather than equality because decoded
 * video pixels need not match exactly. The first test also reads the video track's total duration,
 * and both tests list the file only after the toast shows the export has finished.
 */
package app.drawing.tasks;

import static my.one.studio.draw.animation.activity.DrawScreenKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;
import android.widget.SeekBar;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.activity.DrawActivity;

/**
 * The export's frames follow the timeline, not the order the frames were made in, at the fps
 * chosen on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportVideoTaskTest {

    @Test
    public void framesAreExportedInTimelineOrderAtTheChosenFps() throws Exception {
        DrawActivity a = newDrawing().get();
        rect(a, R.id.button_red, 100, 100, 380, 380);
        addFrame(a);
        rect(a, R.id.button_blue, 100, 100, 380, 380);
        // A frame made last but placed second.
        row(DrawActivity.frameList, 0, R.id.layer_image).performClick();
        // With frame 0 selected, the new frame goes in at index 1 and pushes the blue frame to
        // index 2, so the timeline reads red, green, blue.
        addFrame(a);
        rect(a, R.id.button_green, 100, 100, 380, 380);
        ((SeekBar) a.findViewById(R.id.fps_bar)).setProgress(3);

        click(a, R.id.button_export);
        // Up to 20 seconds are allowed for the export's toast, and the file is read only after it,
        // so a slow export fails here rather than at listFiles.
        assertTrue(waitFor(20000, () -> "Video successful saved in: Movies".equals(ShadowToast.getTextOfLatestToast())));
        // Takes the first entry of the public Movies directory, which assumes this export is the
        // only file there.
        File mp4 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles()[0];
        List<Picture> pictures = decode(mp4);
        assertEquals(3, pictures.size());
        int[] expected = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Pixel (240, 240) lies inside every rectangle from 100 to 380, so it carries each
            // frame's colour, while (40, 40) lies outside them all and must come out white.
            assertTrue("frame " + i, near(expected[i], pixel(pictures.get(i), 240, 240)));
            assertTrue("frame " + i, near(Color.WHITE, pixel(pictures.get(i), 40, 40)));
        }
        try (SeekableByteChannel channel = NIOUtils.readableChannel(mp4)) {
            // Three frames at the fps bar's value 3 last 3 / 3 = 1.0 second, within 0.01.
            assertEquals(1.0, FrameGrab.createFrameGrab(channel).getVideoTrack().getMeta().getTotalDuration(), 0.01);
        }
    }

    @Test
    public void aTranslucentTopLayerDoesNotFadeTheExportedFrame() throws Exception {
        DrawActivity a = newDrawing().get();
        rect(a, R.id.button_red, 100, 100, 380, 380);
        click(a, R.id.button_add_layer);
        rect(a, R.id.button_blue, 300, 300, 460, 460);
        ((SeekBar) a.findViewById(R.id.opacity_bar)).setProgress(60);
        // The opacity bar's 60 must reach the frame's stored picture before the export reads it,
        // shown here as blue at alpha 60 where only the top layer lies.
        assertTrue(waitFor(3000, () -> frameFile(a, 0).getPixel(420, 420) == Color.argb(60, 0, 0, 255)));

        click(a, R.id.button_export);
        assertTrue(waitFor(20000, () -> "Video successful saved in: Movies".equals(ShadowToast.getTextOfLatestToast())));
        File mp4 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles()[0];
        Picture frame = decode(mp4).get(0);
        // (200, 200) is covered only by the opaque red layer.
        assertTrue(near(Color.RED, pixel(frame, 200, 200)));
        // At (420, 420) only the top layer covers the white background, so blue at alpha 60 gives
        // 255 × (255 − 60) / 255 = 195 in red and green and 255 in blue, which is a single blend
        // at the layer's own alpha.
        assertTrue(near(Color.rgb(195, 195, 255), pixel(frame, 420, 420)));
    }
}
