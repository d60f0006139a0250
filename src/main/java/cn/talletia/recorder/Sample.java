/*
 * Start offset and byte length of one frame written by writeSample.
 */
package cn.talletia.recorder;

class Sample {

    final Mp4Writer owner;
    public int offset;
    public int size;

    public Sample(Mp4Writer writer, int i, int j) {
        owner = writer;
        offset = i;
        size = j;
    }
}
