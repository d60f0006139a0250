/*
 * Mutable size-and-payload pair, one kept per box type by Mp4Writer.
 */
package cn.talletia.recorder;

class Box {

    public int size;
    public byte data[];
    final Mp4Writer owner;

    Box(Mp4Writer writer) {
        owner = writer;
    }
}
