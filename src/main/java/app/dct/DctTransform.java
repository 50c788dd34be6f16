package app.dct;

public class DctTransform {
    // 8x8 cosine basis table; the first row holds the constant term
    static double[] cosTable = new double[8 * 8];

    static {
        // Row u (j = 8u) holds 0.5·cos(u(2i+1)π/16). Row 0 is the constant √(1/8).
        for (int i = 0; i < 8; ++i) {
            cosTable[i] = Math.sqrt(0.125);
            for (int j = 8; j < 8 * 8; j += 8) {
                cosTable[i + j] = Math.cos(j * (i + 0.5) * Math.PI / 64.0) * 0.5;
            }
        }
    }

    // Applies the separable 8x8 transform in place to the block starting at offset
    public static void transformBlock(int[] block, int offset) {
        // Needs block[offset..offset+63] in row-major order. The first pass transforms columns
        // into temp, and the second pass transforms rows back into block.
        double temp[] = new double[8 * 8];
        double sum;
        for (int i = 0; i < 8 * 8; i += 8) {
            for (int j = 0; j < 8; ++j) {
                sum = 0.0;
                for (int k = 0; k < 8; ++k) {
                    sum += cosTable[i + k] * block[j + k * 8 + offset];
                }
                temp[i + j] = 4.0 * sum;
            }
        }
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8 * 8; j += 8) {
                sum = 0.0;
                for (int k = 0; k < 8; ++k) {
                    sum += temp[j + k] * cosTable[i * 8 + k];
                }
                // A constant block of 10 yields 320 at block[offset] and 0 elsewhere. Rounding down
                // after adding just under ½ rounds values ending in exactly .5 down.
                block[i + j + offset] = (int) Math.floor(sum + 0.499999999999);
            }
        }
    }
}
