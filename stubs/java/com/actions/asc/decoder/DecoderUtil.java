/*
 * Stand-in for the decoder of Actions' badge SDK (com.actions.asc.decoder), which no registry
 * serves: only the member this app calls. The real class decodes the badge's Opus recording into
 * PCM. This one is a plain pass-through codec: it takes the badge file's bytes as 16-bit
 * little-endian mono PCM already (the format PcmToWav wraps) and copies them to the PCM file.
 */
package com.actions.asc.decoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DecoderUtil {

    /**
     * Decodes inPath into raw PCM at outPath (replaced if it exists).
     *
     * @param mode the decoder mode the app passes (1); the pass-through has no modes
     * @return the number of PCM bytes written
     * @throws IOException when inPath cannot be read or outPath cannot be written
     */
    public int decodeFile(String inPath, String outPath, int mode) throws IOException {
        int total = 0;
        try (InputStream in = new FileInputStream(inPath); OutputStream out = new FileOutputStream(outPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
        }
        return total;
    }
}
