/*
 * Tests DctTransform.transformBlock, which transforms an 8x8 row-major block of ints in place,
 * starting at a given offset. Constant blocks must leave only element 0 non-zero and keep the
 * slots outside the block untouched. A cosine that varies only along x must leave every row past
 * the first at zero.
 */
package app.dct;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class DctTransformTest {

    @Test
    public void constantBlockKeepsOnlyTheDcTermAtItsOffset() {
        // The three leading zeros show the block is read and written starting at offset 3, with
        // the earlier slots left as they were.
        int[] data = new int[3 + 64];
        for (int i = 0; i < 64; i++) data[3 + i] = 10;
        DctTransform.transformBlock(data, 3);
        int[] expected = new int[3 + 64];
        // Sixty-four samples of 10 sum to 640, and the expected DC term is half of that, 320. For
        // -10 the same holds with the sign flipped.
        expected[3] = 320;
        assertArrayEquals(expected, data);
        for (int i = 0; i < 64; i++) data[3 + i] = -10;
        DctTransform.transformBlock(data, 3);
        expected[3] = -320;
        assertArrayEquals(expected, data);
    }

    @Test
    public void horizontalCosineGoesToTheFirstRowOnly() {
        // Each row holds cos((2x+1)pi/16), so nothing varies down the columns: rows 1-7 are 0.
        int[] block = new int[64];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                block[y * 8 + x] = (int) Math.round(100 * Math.cos((2 * x + 1) * Math.PI / 16));
            }
        }
        DctTransform.transformBlock(block, 0);
        for (int i = 8; i < 64; i++) assertEquals("coefficient " + i, 0, block[i]);
        // Each row's rounded values 98, 83, 56, 20, -20, -56, -83 and -98 sum to zero, so the DC
        // term is exactly 0.
        assertEquals(0, block[0]);
        assertEquals(2264, block[1]);
    }
}
