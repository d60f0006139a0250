/*
 * Stand-in for the sound file library that the ring cutter imports (not served by any registry).
 * Written from its callers, it reads the AMR files this app writes: the header "#!AMR\n", then
 * AMR-NB 12.2 kbit/s frames of 32 bytes (160 samples at 8000 Hz, 20 ms) that start with byte 60.
 * A frame's gain is the mean of its 31 payload bytes (0..255). writeFile copies a range of frames
 * into a new AMR file.
 */
package audio.codec.soundfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SoundFile {
    private static final byte[] HEADER = {'#', '!', 'A', 'M', 'R', '\n'};
    private static final int FRAME_SIZE = 32;
    private static final int FRAME_TYPE_122 = 60;

    private final byte[] data;
    private final int[] frameGains;
    private int numFrames;

    private SoundFile(byte[] data, int frameCount) {
        this.data = data;
        this.frameGains = new int[frameCount];
    }

    /**
     * Null when the file is not an ".amr" file, is missing, or holds no frames of this layout.
     * A partly written last frame is left out. When the listener answers false, the frames read
     * so far are kept and returned.
     */
    public static SoundFile create(String path, ProgressListener progressListener) throws IOException {
        File file = new File(path);
        if (!path.toLowerCase().endsWith(".amr") || !file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        int frameCount = (data.length - HEADER.length) / FRAME_SIZE;
        if (frameCount <= 0 || !Arrays.equals(Arrays.copyOf(data, HEADER.length), HEADER)) {
            return null;
        }
        SoundFile soundFile = new SoundFile(data, frameCount);
        while (soundFile.numFrames < frameCount) {
            int offset = HEADER.length + soundFile.numFrames * FRAME_SIZE;
            if (data[offset] != FRAME_TYPE_122) {
                return null;
            }
            int sum = 0;
            for (int i = 1; i < FRAME_SIZE; i++) {
                sum += data[offset + i] & 0xFF;
            }
            soundFile.frameGains[soundFile.numFrames++] = sum / (FRAME_SIZE - 1);
            if (!progressListener.reportProgress((double) soundFile.numFrames / frameCount)) {
                break;
            }
        }
        return soundFile;
    }

    public String getFiletype() {
        return "AMR";
    }

    public int getSampleRate() {
        return 8000;
    }

    public int getSamplesPerFrame() {
        return 160;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    /** Writes the header and frames startFrame .. startFrame + frameCount - 1 to outputFile. */
    public void writeFile(File outputFile, int startFrame, int frameCount) throws IOException {
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            out.write(HEADER);
            out.write(data, HEADER.length + startFrame * FRAME_SIZE, frameCount * FRAME_SIZE);
        }
    }
}
