/*
 * Wraps a jcodec SequenceEncoder that writes into a file channel. The calls must go in order:
 * create, then encodeFrame once per frame, then finish to complete the container, then close. The
 * channel is kept alongside the encoder so close can release the file even when finish was never
 * reached.
 */
package video;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;

/**
 * Writes bitmaps as the frames of an H.264 MP4 through jcodec. Each bitmap's pixels become an RGB
 * picture, which the encoder converts to YUV itself. All frames should have one even size.
 */
public class VideoEncoder {
    private final SequenceEncoder encoder;
    private final SeekableByteChannel channel;

    private VideoEncoder(SequenceEncoder encoder, SeekableByteChannel channel) {
        this.encoder = encoder;
        this.channel = channel;
    }

    public static VideoEncoder create(File file, int fps) throws IOException {
        SeekableByteChannel channel = NIOUtils.writableChannel(file);
        // Rational.R(fps, 1) makes a whole frame rate; for example, fps 12 gives 12/1 frames per
        // second.
        return new VideoEncoder(new SequenceEncoder(channel, Rational.R(fps, 1), Format.MOV, Codec.H264, null), channel);
    }

    /**
     * Alpha is dropped, so the bitmap should be opaque.
     */
    public void encodeFrame(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One packed ARGB int per pixel, so a 640x480 bitmap needs 307200 ints. A stride of width
        // makes rows follow each other with no gap.
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        // jcodec keeps 8-bit samples as signed bytes shifted by -128, R, G and B interleaved.
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < argb.length; i++) {
            // The plane holds three bytes per pixel, hence index 3*i. Example: 0xFF80FF00 gives R
            // 128 -> 0, G 255 -> 127 and B 0 -> -128. The top 8 alpha bits are never read.
            rgb[3 * i] = (byte) (((argb[i] >> 16) & 0xff) - 128);
            rgb[3 * i + 1] = (byte) (((argb[i] >> 8) & 0xff) - 128);
            rgb[3 * i + 2] = (byte) ((argb[i] & 0xff) - 128);
        }
        encoder.encodeNativeFrame(picture);
    }

    public void finish() throws IOException {
        encoder.finish();
    }

    /**
     * Closes the file, also when encoding failed before finish; after finish it does nothing.
     */
    public void close() {
        NIOUtils.closeQuietly(channel);
    }
}
