/*
 * A callback that receives a DualSeekBar together with the start, end and offset of its range as
 * doubles.
 */
package cn.talletia.ringcutter;

public interface RangeChangeListener {
    void onRangeChanged(
         DualSeekBar seekbar,
         double range_start,
         double range_end,
         double range_offset);
}
