/*
 * Each test builds a fresh drawing through DrawScreenKit and then checks one result: the canvas
 * during playback, a layer and its frame file after an import, the decoded movie after export, or
 * the intent and window flags after Premium. Playback is timed by stepping the paused main looper
 * by exact durations. The import and export work finishes later, so those tests poll with waitFor,
 * up to 3 to 20 seconds, before they read any result.
 */
package my.one.studio.draw.animation.activity;

import static my.one.studio.draw.animation.activity.DrawScreenKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.dalnono.drawingview.DrawingView;

import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import my.one.studio.draw.animation.R;
import my.one.studio.draw.animation.purchase.InAppBillingActivity;

/**
 * Play and stop, picture and video import, MP4 export and premium, each from a
 * new drawing opened through the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawScreenMediaTest {

    @Test
    public void playShowsEachFrameForOneOverFpsSecondsUntilStopped() {
        DrawActivity a = newDrawing().get();
        DrawingView view = view(a);
        rect(a, R.id.button_red, 40, 40, 140, 140);
        addFrame(a);
        rect(a, R.id.button_blue, 300, 300, 400, 400);
        // At 5 fps each frame should stay for 1/5 s = 200 ms. The checks below step the looper to
        // 199 ms, which still shows frame 0; one more millisecond switches to frame 1, and another
        // 200 ms wraps back to frame 0.
        a.fpsBar.setProgress(5);

        click(a, R.id.button_play);
        assertTrue(view.getAnimating());
        // Frame 0 has only the red square, so the place where the blue square of frame 1 sits must
        // still be white.
        assertEquals(Color.RED, shown(view, 90, 90));
        assertEquals(Color.WHITE, shown(view, 350, 350));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertEquals(Color.RED, shown(view, 90, 90));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Color.WHITE, shown(view, 90, 90));
        assertEquals(Color.BLUE, shown(view, 350, 350));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Color.RED, shown(view, 90, 90));

        click(a, R.id.button_stop);
        // The looper runs a full second after Stop so that any frame change still queued would
        // show; the view must stay on the edited frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(view.getAnimating());
        // Back to editing the current frame, the second one, over the faint onion skin of the first.
        assertEquals(Color.BLUE, shown(view, 350, 350));
        int onion = shown(view, 90, 90);
        assertTrue(onion != Color.WHITE && near(0xFFFFE6E6, onion));
    }

    @Test
    public void pickedPictureIsCentredInTheCurrentLayer() throws Exception {
        DrawActivity a = newDrawing().get();
        click(a, R.id.button_add_layer);
        // A 100 x 60 picture on the 480 px canvas should land at x 190..289 and y 210..269, since
        // (480 - 100) / 2 = 190 and (480 - 60) / 2 = 210.
        Bitmap picture = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        File file = new File(a.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent picker = pick(a, R.id.button_import_picture, file);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The picture goes into layer 1, the one just added and selected; layer 0 must stay
        // transparent.
        Bitmap layer = view(a).getLayerBitmapAt(1);
        assertEquals(Color.GREEN, layer.getPixel(190, 210));
        assertEquals(Color.GREEN, layer.getPixel(289, 269));
        // Pixels (189, 240) and (240, 270) lie one pixel outside the left and bottom edges of the
        // centred picture, so they must be transparent.
        assertEquals(0, layer.getPixel(189, 240));
        assertEquals(0, layer.getPixel(240, 270));
        assertEquals(0, view(a).getLayerBitmapAt(0).getPixel(240, 240));
        // The frame file is written in the background, so the test waits up to 3 s before it reads
        // frame 0's stored picture.
        assertTrue(waitFor(3000, () -> view(a).allFramesSaved()));
        assertEquals(Color.GREEN, frameFile(a, 0).getPixel(240, 240));
    }

    @Test
    public void pickedVideoBecomesFramesAfterTheSelectedOne() throws Exception {
        DrawActivity a = newDrawing().get();
        File mp4 = video(new File(a.getCacheDir(), "clip.mp4"), 6, 64, 64, Color.RED, Color.BLUE);

        // A new drawing has one frame, frame 0, selected; the video must be inserted after it and
        // not replace it.
        Intent picker = pick(a, R.id.button_import_video, mp4);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, picker.getData());
        // The progress dialog closing marks the end of the import; the test allows 10 s for
        // decoding.
        assertTrue(waitFor(10000, () -> !ShadowDialog.getLatestDialog().isShowing()));
        // The adapter and the view must agree: 1 blank frame plus 2 imported frames makes 3.
        assertEquals(3, a.frameAdapter.getItemCount());
        assertEquals(3, view(a).getFrameSize());
        // near is used instead of equality because decoded video colours are not exact.
        assertTrue(near(Color.RED, frameFile(a, 1).getPixel(240, 240)));
        assertTrue(near(Color.BLUE, frameFile(a, 2).getPixel(240, 240)));
        assertEquals(0, frameFile(a, 0).getPixel(240, 240));
        // The imported frame needs a thumbnail bitmap in the frame list, and not only a file.
        assertNotNull(frames(a).get(1).getBitmap());
    }

    @Test
    public void exportWritesAnMp4OfTheFramesIntoMovies() throws Exception {
        DrawActivity a = newDrawing().get();
        rect(a, R.id.button_red, 40, 40, 200, 200);
        addFrame(a);
        rect(a, R.id.button_blue, 240, 240, 400, 400);

        click(a, R.id.button_export);
        // The toast text is the only sign that the export has finished, so the test polls for it
        // for up to 20 s.
        assertTrue(waitFor(20000, () -> "Video successful saved in: Movies".equals(ShadowToast.getTextOfLatestToast())));
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File[] files = movies.listFiles();
        // Movies must start empty in each test, so exactly one file here means one export.
        assertEquals(1, files.length);
        // The name is "Video" followed by 36 characters of hex digits and dashes, the length and
        // alphabet of a UUID string.
        assertTrue(files[0].getName().matches("Video[-0-9a-f]{36}\\.mp4"));
        // The movie must hold one picture per frame, two here, with frame 0 red at (120, 120) and
        // frame 1 blue at (320, 320), each white where the other frame's square is.
        List<Picture> pictures = decode(files[0]);
        assertEquals(2, pictures.size());
        assertTrue(near(Color.RED, pixel(pictures.get(0), 120, 120)));
        assertTrue(near(Color.WHITE, pixel(pictures.get(0), 320, 320)));
        assertTrue(near(Color.WHITE, pixel(pictures.get(1), 120, 120)));
        assertTrue(near(Color.BLUE, pixel(pictures.get(1), 320, 320)));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast must be a media scan request, so that the new file shows up in the
        // device's media lists.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void premiumOpensTheBillingScreenFullScreen() {
        DrawActivity a = newDrawing().get();
        click(a, R.id.button_premium);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(InAppBillingActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent carries inside_draw = true; the billing screen is then built from
        // that same intent.
        assertTrue(intent.getBooleanExtra("inside_draw", false));

        InAppBillingActivity premium = Robolectric.buildActivity(InAppBillingActivity.class, intent).setup().get();
        int flags = premium.getWindow().getDecorView().getSystemUiVisibility();
        // Masking with FLAG_FULLSCREEN checks only that bit, whatever other system UI flags are
        // set.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue((premium.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
