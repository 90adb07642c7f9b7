/*
 * Stand-in for PcmToWav of Actions' badge SDK (com.actions.asc.decoder), which no registry
 * serves: only the member this app calls. It does the real conversion: a 44-byte RIFF/WAVE header
 * (PCM, 16000 Hz, mono, 16 bit, the badge's voice format) followed by the PCM data unchanged.
 */
package com.actions.asc.decoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;

public class PcmToWav {
    static final int SAMPLE_RATE = 16000;
    static final int CHANNELS = 1;
    static final int BITS_PER_SAMPLE = 16;

    /**
     * Writes wavPath (replaced if it exists) from the raw PCM in pcmPath.
     *
     * @throws IOException when pcmPath cannot be read or wavPath cannot be written
     */
    public static void convertAudioFiles(String pcmPath, String wavPath) throws IOException {
        long dataLength = new File(pcmPath).length();
        try (InputStream in = new FileInputStream(pcmPath); OutputStream out = new FileOutputStream(wavPath)) {
            out.write(header(dataLength));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    static byte[] header(long dataLength) {
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        int byteRate = SAMPLE_RATE * blockAlign;
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        putInt(h, 4, (int) (dataLength + 36));
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        putInt(h, 16, 16);                 // size of the fmt chunk
        putShort(h, 20, 1);                // audio format: PCM
        putShort(h, 22, CHANNELS);
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        putShort(h, 32, blockAlign);
        putShort(h, 34, BITS_PER_SAMPLE);
        putAscii(h, 36, "data");
        putInt(h, 40, (int) dataLength);
        return h;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }
}
