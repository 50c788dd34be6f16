/*
 * Copies a file through an 8 KB buffer and closes both streams even when a read or a write fails.
 */
package fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte-for-byte file copy.
 */
public class FileCopier {

    /**
     * Replaces dst with a copy of src. Throws IOException, FileNotFoundException among them, when
     * src can't be read or dst can't be written.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // Opened inside the first try, so src's stream is still closed when dst cannot be
            // opened.
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the file, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
