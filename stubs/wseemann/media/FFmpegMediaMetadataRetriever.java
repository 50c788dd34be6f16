// Stand-in for FFmpegMediaMetadataRetriever, whose native FFmpeg libraries can't load on a JVM: it
// reads MP4 files with H.264 video through jcodec and gives their duration and their frames.
package wseemann.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_DURATION = "duration";
    /** The frame nearest the time, the only option the stand-in has. */
    public static final int OPTION_CLOSEST = 3;

    private FrameGrab grab;
    private DemuxerTrackMeta meta;
    private Metadata metadata;

    /** Opens the video file; throws IllegalArgumentException when it can't be read. */
    public void setDataSource(String path) {
        try {
            // Read into memory, so no file stays open.
            grab = FrameGrab.createFrameGrab(
                    ByteBufferSeekableByteChannel.readFromByteBuffer(NIOUtils.fetchFromFile(new File(path))));
        } catch (IOException | JCodecException e) {
            throw new IllegalArgumentException("Can't read video " + path, e);
        }
        meta = grab.getVideoTrack().getMeta();
        metadata = new Metadata(Math.round(meta.getTotalDuration() * 1000));
    }

    /** The source's metadata, or null before a source is set. */
    public Metadata getMetadata() {
        return metadata;
    }

    /** The frame nearest the time in microseconds, or null past the end or when it can't be decoded. */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        int frameCount = meta.getTotalFrames();
        // The option argument is ignored: the frame index is rounded from the time's share of the
        // whole track, so 1.5 s in a 10 s, 300-frame video gives frame 1.5 × 300 / 10 = 45,
        // whereas the real retriever seeks as the option asks.
        int index = (int) Math.round(timeUs / 1e6 * frameCount / meta.getTotalDuration());
        if (index >= frameCount) {
            return null;
        }
        try {
            Picture picture = grab.seekToFramePrecise(index).getNativeFrame();
            return picture == null ? null : toBitmap(picture);
        } catch (IOException | JCodecException e) {
            return null;
        }
    }

    /** Lets go of the source; the retriever has none after this. */
    public void release() {
        grab = null;
        meta = null;
        metadata = null;
    }

    private static Bitmap toBitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        byte[] data = rgb.getPlaneData(0);
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = 3 * ((picture.getStartY() + y) * picture.getWidth() + picture.getStartX() + x);
                // jcodec keeps each 8-bit sample shifted down by 128.
                pixels[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8
                        | (data[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The source's metadata. */
    public static class Metadata {
        private final long durationMs;

        Metadata(long durationMs) {
            this.durationMs = durationMs;
        }

        /** The value of the key; the stand-in knows only the duration, in milliseconds. */
        public long getLong(String key) {
            if (!METADATA_KEY_DURATION.equals(key)) {
                throw new IllegalArgumentException("No metadata " + key);
            }
            return durationMs;
        }
    }
}
