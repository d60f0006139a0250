/*
 * Encodes 16-bit mono PCM at 8000 Hz into compressed audio frames with a platform MediaCodec
 * encoder. init must run before encodeFrames: it configures AMR-NB or AAC from the format number,
 * starts the codec and zeroes the sample count that timestamps are built from. encodeFrames copies
 * PCM into input buffers piece by piece and calls drain after each piece; drain polls for output
 * without waiting and copies each data buffer into the result list. release stops and frees the
 * codec.
 */
package cn.talletia.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Encodes 8000 Hz mono 16-bit PCM through the platform's encoder: AMR-NB 12.2 kbit/s for formats
 * 3/4, AAC-LC for formats 1/2. Each encoded frame comes out as its own array.
 */
class AudioEncoder {
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private long samples = 0;

    void init(int format) throws IOException {
        // Any format other than 3 or 4 gets AAC, not only 1 and 2.
        boolean amr = format == 3 || format == 4;
        String mime = amr ? MediaFormat.MIMETYPE_AUDIO_AMR_NB : MediaFormat.MIMETYPE_AUDIO_AAC;
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(mime, 8000, 1);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, amr ? 12200 : 16000);
        if (!amr) {
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        }
        codec = MediaCodec.createEncoderByType(mime);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        samples = 0;
    }

    byte[][] encodeFrames(byte[] pcm, int length) {
        ArrayList<byte[]> frames = new ArrayList<byte[]>();
        int offset = 0;
        while (offset < length) {
            // Waits at most 10 ms for an input buffer; if none frees up, the bytes from offset
            // onward are not queued in this call.
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                break;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int count = Math.min(input.remaining(), length - offset);
            input.put(pcm, offset, count);
            // 2 bytes a sample at 8000 Hz
            codec.queueInputBuffer(index, 0, count, samples * 1000000L / 8000, 0);
            // Bytes become samples here: after 16000 bytes the count is 8000, so the next buffer's
            // timestamp is 8000 × 1000000 / 8000 = 1000000 µs, one second.
            samples += count / 2;
            offset += count;
            // Output can lag input, so frames for this call's PCM may only come out in a later
            // call's drain.
            drain(frames);
        }
        return frames.toArray(new byte[frames.size()][]);
    }

    private void drain(ArrayList<byte[]> frames) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            // Other negative codes, such as an output format change, carry no buffer, so polling
            // goes on.
            if (index < 0) {
                continue;
            }
            // Mp4Writer writes its own AAC configuration
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                output.position(info.offset);
                byte[] frame = new byte[info.size];
                output.get(frame);
                frames.add(frame);
            }
            // Every dequeued buffer is handed back here, including the config and empty ones that
            // were not copied.
            codec.releaseOutputBuffer(index, false);
        }
    }

    void release() {
        // The null check lets release run twice or before init; if stop throws, the codec is still
        // released and cleared.
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }
    }
}
