/*
 * Writes audio frames to a file in one of two layouts chosen by format: for 1 or 2, a leading
 * 24-byte box and an 8-byte media-data header, then the frames, then on finalizeFile a tree of
 * header boxes filled in from the constructor's templates; for 3 or 4, a 6-byte header followed by
 * the raw frames. Boxes live in a map keyed by int type code, each holding its payload and total
 * size including the 8-byte header. Calls go open, writeSample per frame, then finalizeFile; close
 * and reopenForAppend release and resume the stream in between.
 */
package cn.talletia.recorder;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class provides operations to store AMR/AAC data into a ".amr"/".m4a" file.
 */
public class Mp4Writer {
    //MP4 box/atom types (Box represent a MP4 basic structure unit, it can be a single value, structure, array or container)
    public static final int[] boxTypes = {1684631142, 1751411826, 1835296868, 1835297121, 1835626086, 1836019574, 1836476516,
            1936549988, 1937007212, 1937011556, 1937011578, 1937011827, 1953196132, 1953653099};
    //MP4 box types
    public static final int[] requiredBoxTypes = {1684631142, 1751411826, 1835296868, 1836476516, 1936549988, 1953196132, 1937011556};
    //AAC audio sample rates
    public static int[] samplingRates;
    ///file path name
    private String filePath;
    //current write offset in the file
    private int dataOffset;
    //file stream handle
    private FileOutputStream output;
    //Sample count
    private int sampleCount;
    // the format of file to write (1/2: m4a, 3/4: amr)
    private int format;
    //Samples attributes
    private ArrayList samples;
    //MP4 boxes by type
    private HashMap boxes;

    static {
        // Position in this table is the index buildAudioSpecificConfig packs into its two bytes,
        // e.g. 44100 is index 4 and 8000 is index 11.
        samplingRates = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
    }

    /**
     * Constructor: initialize internal variable
     */
    public Mp4Writer() {
        // These defaults mirror a freshly opened file; open resets sampleCount, dataOffset,
        // filePath and format again, so the constructor's values only matter before the first
        // open.
        sampleCount = 0;
        dataOffset = 32;
        filePath = null;
        format = 3;
        samples = new ArrayList();
        boxes = new HashMap();
        // Each setBoxData call registers a template payload whose box size becomes 8 plus its
        // length; several of these bytes are patched later, time and count fields in finalizeFile
        // and two config bytes in open.
        byte data[] = new byte[16];
        data[0] = 105;
        data[1] = 115;
        data[2] = 111;
        data[3] = 109;
        data[8] = 105;
        data[9] = 115;
        data[10] = 111;
        data[11] = 109;
        data[12] = 51;
        data[13] = 103;
        data[14] = 112;
        data[15] = 52;
        setBoxData(1718909296, data);
        // clearBox registers container and media-data boxes with size 0 and no payload;
        // finalizeFile computes their sizes and only their headers are ever written.
        clearBox(1835295092);
        clearBox(1836019574);
        data = new byte[100];
        data[14] = 3;
        data[15] = -24;
        data[21] = 1;
        data[24] = 1;
        data[37] = 1;
        data[53] = 1;
        data[68] = 64;
        data[99] = 2;
        // finalizeFile reads bytes 12..15 of this 100-byte payload big-endian as the movie time
        // scale and overwrites bytes 4..11 and 16..19.
        setBoxData(1836476516, data);
        clearBox(1953653099);
        data = new byte[84];
        data[3] = 7;
        data[15] = 1;
        data[36] = 1;
        data[41] = 1;
        data[57] = 1;
        data[72] = 64;
        // finalizeFile overwrites bytes 4..11 and 20..23 of this 84-byte payload.
        setBoxData(1953196132, data);
        clearBox(1835297121);
        data = new byte[24];
        data[14] = 62;
        data[15] = -128;
        // Bytes 12..15 are read back big-endian as the media time scale that fixes the per-frame
        // duration; bytes 4..11 and 16..19 are rewritten on finalize.
        setBoxData(1835296868, data);
        data = new byte[36];
        data[8] = 115;
        data[9] = 111;
        data[10] = 117;
        data[11] = 110;
        data[24] = 83;
        data[25] = 111;
        data[26] = 117;
        data[27] = 110;
        data[28] = 100;
        data[29] = 72;
        data[30] = 97;
        data[31] = 110;
        data[32] = 100;
        data[33] = 108;
        data[34] = 101;
        setBoxData(1751411826, data);
        clearBox(1835626086);
        data = new byte[28];
        data[3] = 28;
        data[4] = 100;
        data[5] = 114;
        data[6] = 101;
        data[7] = 102;
        data[15] = 1;
        data[19] = 12;
        data[20] = 117;
        data[21] = 114;
        data[22] = 108;
        data[23] = 32;
        data[27] = 1;
        setBoxData(1684631142, data);
        data = new byte[8];
        setBoxData(1936549988, data);
        clearBox(1937007212);
        data = new byte[83];
        data[7] = 1;
        data[11] = 75;
        data[12] = 109;
        data[13] = 112;
        data[14] = 52;
        data[15] = 97;
        data[23] = 1;
        data[33] = 1;
        data[35] = 16;
        data[40] = 62;
        data[41] = -128;
        data[47] = 39;
        data[48] = 101;
        data[49] = 115;
        data[50] = 100;
        data[51] = 115;
        data[56] = 3;
        data[57] = 25;
        data[61] = 4;
        data[62] = 17;
        data[63] = 64;
        data[64] = 21;
        data[66] = 3;
        data[76] = 5;
        data[77] = 2;
        data[78] = 21;
        data[79] = -120;
        data[80] = 6;
        data[81] = 1;
        data[82] = 2;
        // open overwrites bytes 78 and 79 of this 83-byte payload with buildAudioSpecificConfig's
        // output, so the array must stay at least 80 bytes long.
        setBoxData(1937011556, data);
        data = new byte[16];
        data[7] = 1;
        data[14] = 4;
        // finalizeFile writes the sample count into bytes 8..11.
        setBoxData(1937011827, data);
        data = new byte[20];
        data[7] = 1;
        data[11] = 1;
        data[19] = 1;
        // finalizeFile writes the sample count into bytes 12..15.
        setBoxData(1937011555, data);
        data = new byte[12];
        data[7] = 1;
        data[11] = 32;
        setBoxData(1937007471, data);
        data = new byte[12];
        // Only the 12-byte fixed part is kept here; finalizeFile raises the size to 20 plus 4 per
        // sample and writes the per-sample sizes itself.
        setBoxData(1937011578, data);
        clearBox(1835295092);
    }

    /**
     * Stores val low byte first at data[pos..pos+3], e.g. 0x01020304 becomes 04 03 02 01; pos + 3
     * must be inside the array.
     */
    public static void writeIntLe(byte data[], int val, int pos) {
        data[pos + 3] = (byte) (val >> 24);
        data[pos + 2] = (byte) (val >> 16);
        data[pos + 1] = (byte) (val >> 8);
        data[pos + 0] = (byte) (val >> 0);
    }

    /**
     * Copies the first length bytes. keepOrder true keeps the order; false returns them reversed,
     * e.g. {1,2,3,4} becomes {4,3,2,1}. length must not exceed data.length.
     */
    public static byte[] copyBytes(byte data[], int length, boolean keepOrder) {
        byte res[] = new byte[length];
        for (int i = 0; i < length; i++)
            res[i] = data[i];

        if (!keepOrder) {
            for (int i = 0; i < length; i++)
                res[length - i - 1] = data[i];
        }
        return res;
    }

    /**
     * Assembles four bytes high byte first; masking with 255 stops sign extension, so 0, 0, 3, -24
     * gives 1000.
     */
    public static int readIntBe(byte data[], int offset) {
        int res = 0;
        for (int i = 0; i < 4; i++)
            res += (data[i + offset] & 255) << 8 * (3 - i);

        return res;
    }

    /**
     * Inverse of readIntBe: 1000 becomes 0, 0, 3, -24.
     */
    public static byte[] toBytesBe(int val) {
        byte data[] = new byte[4];
        data[0] = (byte) ((val >> 24) & 255);
        data[1] = (byte) ((val >> 16) & 255);
        data[2] = (byte) ((val >> 8) & 255);
        data[3] = (byte) (val & 255);
        return data;
    }

    /**
     * Reverses byte order through a little-endian write, a reversed copy and a little-endian read:
     * 0x01020304 becomes 0x04030201.
     */
    public static int swapEndian(int val) {
        byte data[] = new byte[4];
        writeIntLe(data, val, 0);
        byte tmp[] = copyBytes(data, 4, false);
        return readIntLe(tmp, 0);
    }

    /**
     * Low byte first, so 1, 0, 0, 0 gives 1 while readIntBe would give 16777216.
     */
    public static int readIntLe(byte data[], int offset) {
        int res = 0;
        for (int i = 0; i < 4; i++)
            res += ((data[i + offset] & 255) << (8 * i));

        return res;
    }

    public static byte[] buildAudioSpecificConfig(int samplingRate) {
        byte data[] = new byte[2];
        // Linear search; pos ends equal to sz when the rate is not in the table.
        int sz = samplingRates.length;
        int pos = 0;
        for (; pos < sz; pos++)
            if (samplingRate == samplingRates[pos])
                break;

        int index = pos;
        if (pos >= sz) {
            Log.e("FileWriter", "Sampling rate:" + samplingRate + "bps is not supported");
            // unsupported rate: fall back to the first table entry
            index = 0;
        }
        // The 4-bit index is split over two bytes: its upper three bits go into the low bits of
        // the first byte plus 16, its lowest bit becomes the top bit of the second byte plus 8.
        // For 44100, index 4 gives 18 and 8; for 8000, index 11 gives 21 and 136, stored as -120.
        data[0] = (byte) ((index >> 1) | 16);
        data[1] = (byte) ((index & 1) << 7 | 8);
        Log.e("FileWriter", "mAudioSpecificConfigData=" + data[0] + "," + data[1]);
        return data;
    }

    /**
     * Description: finish file write,the final work: rewrite some MP4 boxes
     */
    public void finalizeFile() {
        // Any IOException is printed and swallowed, so callers get no signal when the file is left
        // incomplete.
        try {
            // Only formats 1 and 2 get the box tree; formats 3 and 4 just have their stream closed
            // below.
            if (format == 1 || format == 2) {
                //Rewrite MVHD
                if (output == null)
                    output = new FileOutputStream(filePath, true);
                // Seconds since the Unix epoch with the byte order reversed by swapEndian; the
                // same value is stamped into three headers as creation and modification time.
                int cur_time = swapEndian((int) (System.currentTimeMillis() / 1000L));
                int mvhd_time_scale = readIntBe(((Box) boxes.get(Integer.valueOf(1836476516))).data, 12);
                int mdhd_time_scale = readIntBe(((Box) boxes.get(Integer.valueOf(1835296868))).data, 12);
                int num = sampleCount;
                // Integer division: a media time scale of 8000 gives 128 per frame, so 50 frames
                // give a duration of 6400; the scaled durations below also truncate
                // mvhd_time_scale / 1000 and mdhd_time_scale / 1000.
                int frame_duration = 1024000 / mdhd_time_scale;
                int duration = num * frame_duration;
                Log.d("FileWriter", "mNumFrames=" + sampleCount + ", duration=" + duration + ", mvhd_time_scale=" + mvhd_time_scale + ", mdhd_time_scale=" + mdhd_time_scale);
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[4] = (byte) (cur_time >> 24 & 255); // Movie header creation time
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[5] = (byte) (cur_time >> 16 & 255);
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[6] = (byte) (cur_time >> 8 & 255);
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[7] = (byte) (cur_time & 255);
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[8] = (byte) (cur_time >> 24 & 255); // Movie header modification time
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[9] = (byte) (cur_time >> 16 & 255);
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[10] = (byte) (cur_time >> 8 & 255);
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[11] = (byte) (cur_time & 255);
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[16] = (byte) (((duration * (mvhd_time_scale / 1000)) >> 24) & 255);
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[17] = (byte) (((duration * (mvhd_time_scale / 1000)) >> 16) & 255);
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[18] = (byte) (((duration * (mvhd_time_scale / 1000)) >> 8) & 255);
                ((Box) boxes.get(Integer.valueOf(1836476516))).data[19] = (byte) ((duration * (mvhd_time_scale / 1000)) & 255);

                //Rewrite TKHD
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[4] = (byte) (cur_time >> 24 & 255); // Track header creation time
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[5] = (byte) (cur_time >> 16 & 255);
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[6] = (byte) (cur_time >> 8 & 255);
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[7] = (byte) (cur_time & 255);
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[8] = (byte) (cur_time >> 24 & 255); // Track header modification time
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[9] = (byte) (cur_time >> 16 & 255);
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[10] = (byte) (cur_time >> 8 & 255);
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[11] = (byte) (cur_time & 255);
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[20] = (byte) (((duration * (mvhd_time_scale / 1000)) >> 24) & 255);
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[21] = (byte) (((duration * (mvhd_time_scale / 1000)) >> 16) & 255);
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[22] = (byte) (((duration * (mvhd_time_scale / 1000)) >> 8) & 255);
                ((Box) boxes.get(Integer.valueOf(1953196132))).data[23] = (byte) ((duration * (mvhd_time_scale / 1000)) & 255);
                //Rewrite MDHD
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[4] = (byte) (cur_time >> 24 & 255); // Media header creation time
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[5] = (byte) (cur_time >> 16 & 255);
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[6] = (byte) (cur_time >> 8 & 255);
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[7] = (byte) (cur_time & 255);
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[8] = (byte) (cur_time >> 24 & 255); // Media header modification time
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[9] = (byte) (cur_time >> 16 & 255);
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[10] = (byte) (cur_time >> 8 & 255);
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[11] = (byte) (cur_time & 255);
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[16] = (byte) (((duration * (mdhd_time_scale / 1000)) >> 24) & 255);
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[17] = (byte) (((duration * (mdhd_time_scale / 1000)) >> 16) & 255);
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[18] = (byte) (((duration * (mdhd_time_scale / 1000)) >> 8) & 255);
                ((Box) boxes.get(Integer.valueOf(1835296868))).data[19] = (byte) ((duration * (mdhd_time_scale / 1000)) & 255);

                //Rewrite STTS
                ((Box) boxes.get(Integer.valueOf(1937011827))).data[8] = (byte) ((sampleCount >> 24) & 255);
                ((Box) boxes.get(Integer.valueOf(1937011827))).data[9] = (byte) ((sampleCount >> 16) & 255);
                ((Box) boxes.get(Integer.valueOf(1937011827))).data[10] = (byte) ((sampleCount >> 8) & 255);
                ((Box) boxes.get(Integer.valueOf(1937011827))).data[11] = (byte) (sampleCount & 255);

                //Revise STSC
                ((Box) boxes.get(Integer.valueOf(1937011555))).data[12] = (byte) ((sampleCount >> 24) & 255);
                ((Box) boxes.get(Integer.valueOf(1937011555))).data[13] = (byte) ((sampleCount >> 16) & 255);
                ((Box) boxes.get(Integer.valueOf(1937011555))).data[14] = (byte) ((sampleCount >> 8) & 255);
                ((Box) boxes.get(Integer.valueOf(1937011555))).data[15] = (byte) (sampleCount & 255);
                //Rewrite stsz
                ((Box) boxes.get(Integer.valueOf(1937011578))).data[8] = (byte) ((sampleCount >> 24) & 255);
                ((Box) boxes.get(Integer.valueOf(1937011578))).data[9] = (byte) ((sampleCount >> 16) & 255);
                ((Box) boxes.get(Integer.valueOf(1937011578))).data[10] = (byte) ((sampleCount >> 8) & 255);
                ((Box) boxes.get(Integer.valueOf(1937011578))).data[11] = (byte) (sampleCount & 255);
                ((Box) boxes.get(Integer.valueOf(1937011578))).size = 20 + (4 * sampleCount);

                //update box size
                Box stbl = (Box) boxes.get(Integer.valueOf(1937007212));
                // Each container's size is 8 for its own header plus its children's sizes,
                // computed innermost first (stbl, minf, mdia, trak, moov) because each step reads
                // the size set just before; the stsz growth of 4 bytes per sample therefore
                // carries up to moov.
                int stbl_size = 8 + ((Box) boxes.get(Integer.valueOf(1937011556))).size + ((Box) boxes.get(Integer.valueOf(1937011827))).size + ((Box) boxes.get(Integer.valueOf(1937011555))).size + ((Box) boxes.get(Integer.valueOf(1937011578))).size;
                stbl.size = stbl_size + ((Box) boxes.get(Integer.valueOf(1937007471))).size;

                Box minf = (Box) boxes.get(Integer.valueOf(1835626086));
                int minf_size = 8 + ((Box) boxes.get(Integer.valueOf(1684631142))).size + ((Box) boxes.get(Integer.valueOf(1936549988))).size;
                minf.size = minf_size + ((Box) boxes.get(Integer.valueOf(1937007212))).size;
                //Update MDIA
                Box mdia = (Box) boxes.get(Integer.valueOf(1835297121));
                mdia.size = 8 + ((Box) boxes.get(Integer.valueOf(1835296868))).size + ((Box) boxes.get(Integer.valueOf(1751411826))).size;
                mdia.size += ((Box) boxes.get(Integer.valueOf(1835626086))).size;

                //Update trak
                Box trak = (Box) boxes.get(Integer.valueOf(1953653099));
                trak.size = 8 + ((Box) boxes.get(Integer.valueOf(1953196132))).size + ((Box) boxes.get(Integer.valueOf(1835297121))).size;

                //Update MOOV
                Box moov = (Box) boxes.get(Integer.valueOf(1836019574));
                moov.size = 8 + ((Box) boxes.get(Integer.valueOf(1836476516))).size + ((Box) boxes.get(Integer.valueOf(1953653099))).size;

                //Update media data ('mdat' box)
                ((Box) boxes.get(Integer.valueOf(1835295092))).size = dataOffset - 24;

                //Write the 'moov' box and its children
                writeBoxHeader(output, 1836019574);
                // Write order follows nesting: each container header comes right before its
                // children, and its size must already cover everything written up to its end.
                writeBox(output, 1836476516);
                writeBoxHeader(output, 1953653099);
                writeBox(output, 1953196132);
                writeBoxHeader(output, 1835297121);
                writeBox(output, 1835296868);

                writeBox(output, 1751411826);
                writeBoxHeader(output, 1835626086);
                writeBox(output, 1684631142);

                writeBox(output, 1936549988);
                writeBoxHeader(output, 1937007212);
                writeBox(output, 1937011556);
                writeBox(output, 1937011827);
                writeBox(output, 1937011555);
                writeBox(output, 1937007471);
                // stsz is written by hand because its size now counts 4 bytes per sample beyond
                // its 12-byte payload, so writeBox would read past the array.
                writeBoxHeader(output, 1937011578);
                byte data[] = new byte[12];
                data[8] = (byte) ((sampleCount >> 24) & 255);
                data[9] = (byte) ((sampleCount >> 16) & 255);
                data[10] = (byte) ((sampleCount >> 8) & 255);
                data[11] = (byte) (sampleCount & 255);
                output.write(data, 0, 12);
                // One big-endian size per frame in write order, e.g. three frames add 12 bytes,
                // matching the 20 + 4 * sampleCount size set above.
                for (int i = 0; i < sampleCount; i++)
                    output.write(toBytesBe(((Sample) samples.get(i)).size), 0, 4);

            }
            // Closing before the RandomAccessFile below opens the same path keeps the two handles
            // from writing the file at once.
            if (output != null) {
                output.close();
                output = null;
            }
            if (format == 1 || format == 2) {
                byte data[] = new byte[4];
                // The media-data size was set to dataOffset - 24, the 8-byte header plus every
                // frame byte since frames start at 32; two frames of 100 bytes give 232 - 24 =
                // 208.
                data[0] = (byte) ((((Box) boxes.get(Integer.valueOf(1835295092))).size >> 24) & 255);
                data[1] = (byte) ((((Box) boxes.get(Integer.valueOf(1835295092))).size >> 16) & 255);
                data[2] = (byte) ((((Box) boxes.get(Integer.valueOf(1835295092))).size >> 8) & 255);
                data[3] = (byte) (((Box) boxes.get(Integer.valueOf(1835295092))).size & 255);
                RandomAccessFile rf = new RandomAccessFile(filePath, "rw");
                // Offset 24 is where open wrote the media-data header, right after the 24-byte
                // leading box, so this replaces its placeholder size field.
                rf.seek(24L);
                rf.write(data);
                rf.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the box if absent and sets its size to 0; an existing payload array is left in
     * place.
     */
    public void clearBox(int type) {
        Box box = (Box) boxes.get(Integer.valueOf(type));
        if (box == null) {
            box = new Box(this);
            boxes.put(Integer.valueOf(type), box);
        }
        box.size = 0;
    }

    /**
     * Description: open file for write. A file that cannot be created or written is reported to
     * the caller.
     */
    public void open(int format, String path, int rate) throws IOException {
        try {
            // Resets per-file state so one writer can record several files in turn; box templates
            // keep whatever bytes earlier calls patched until overwritten again.
            if (samples != null) {
                samples.clear();
            } else {
                samples = new ArrayList();
            }
            this.sampleCount = 0;
            this.dataOffset = 32;
            this.filePath = path;
            this.format = format;
            // Opening with append false truncates any existing file at path.
            this.output = new FileOutputStream(path, false);
            if (this.format == 1 || this.format == 2) {
                byte data[] = buildAudioSpecificConfig(rate);
                ((Box) boxes.get(Integer.valueOf(1937011556))).data[78] = data[0];
                ((Box) boxes.get(Integer.valueOf(1937011556))).data[79] = data[1];
                // The 24-byte leading box plus the 8-byte media-data header make the 32 bytes that
                // dataOffset starts at, so frame offsets line up.
                writeBox(output, 1718909296);
                writeBoxHeader(output, 1835295092);
            } else if (this.format == 3 || this.format == 4) {
                // Formats 3 and 4 get only this 6-byte header and never use the box templates; any
                // other format leaves the file empty until frames arrive.
                byte data[] = new byte[6];
                data[0] = 35;
                data[1] = 33;
                data[2] = 65;
                data[3] = 77;
                data[4] = 82;
                data[5] = 10;
                this.output.write(data, 0, 6);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Keeps the caller's array itself, so later writes into box.data, as open and finalizeFile do,
     * change what gets written.
     */
    public void setBoxData(int type, byte data[]) {
        Box box = (Box) boxes.get(Integer.valueOf(type));
        if (box == null) {
            box = new Box(this);
            boxes.put(Integer.valueOf(type), box);
        }
        box.size = 8 + data.length;
        box.data = data;
    }

    /**
     * Header is the total size then the type code, both big-endian; a box with 16 payload bytes
     * has size 24. The type must already be in the map.
     */
    public void writeBoxHeader(FileOutputStream output, int type) throws IOException {
        byte headerbuf[] = new byte[8];
        int size = ((Box) boxes.get(Integer.valueOf(type))).size;
        headerbuf[0] = (byte) ((size >> 24) & 255);
        headerbuf[1] = (byte) ((size >> 16) & 255);
        headerbuf[2] = (byte) ((size >> 8) & 255);
        headerbuf[3] = (byte) (size & 255);
        headerbuf[4] = (byte) ((type >> 24) & 255);
        headerbuf[5] = (byte) ((type >> 16) & 255);
        headerbuf[6] = (byte) ((type >> 8) & 255);
        headerbuf[7] = (byte) (type & 255);
        output.write(headerbuf, 0, 8);
    }

    /**
     * Description: write one audio frame
     */
    public void writeSample(byte data[], int count) {
        // With no open stream the frame is dropped without being counted.
        if (output == null)
            return;
        try {
            sampleCount++;
            // The recorded offset is where this frame starts in the file; for formats 1 and 2 the
            // first frame sits at 32.
            Sample sample = new Sample(this, dataOffset, count);
            samples.add(sample);
            output.write(data, 0, count);
            dataOffset += count;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases the stream without finalizing; writeSample drops frames until reopenForAppend, and
     * finalizeFile reopens in append mode itself when output is null.
     */
    public void close() {
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes size - 8 payload bytes, which equals the payload length only while size is still 8 +
     * data.length as setBoxData set it.
     */
    public void writeBox(FileOutputStream os, int type) throws IOException {
        Box box = (Box) boxes.get(Integer.valueOf(type));
        writeBoxHeader(os, type);
        os.write(box.data, 0, box.size - 8);
    }

    /**
     * Needs a prior open to set filePath; new frames go after those already written, and
     * dataOffset and the sample list carry on unchanged.
     */
    public void reopenForAppend() {
        try {
            output = new FileOutputStream(filePath, true);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
