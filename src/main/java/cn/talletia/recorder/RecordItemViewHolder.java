/*
 * Holds one list row's title, time, size and path text views, its icon and action images and its
 * checkbox, along with the adapter the row belongs to.
 */
package cn.talletia.recorder;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class RecordItemViewHolder {
    final RecordFilesAdapter adapter;
    TextView titleView;
    TextView timeView;
    TextView sizeView;
    TextView pathView;
    ImageView iconView;
    ImageView actionView;
    CheckBox checkBox;

    public RecordItemViewHolder(RecordFilesAdapter adapter) {
        this.adapter = adapter;
    }
}
