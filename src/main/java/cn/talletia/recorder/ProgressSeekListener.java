/*
 * Turns a user drag of the seek bar into a playback seek and refreshes the elapsed-time text.
 * Progress changes not made by the user, or made in state 0, are only logged, and so are touch
 * start and stop.
 */
package cn.talletia.recorder;

import android.util.Log;
import android.widget.SeekBar;

    class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
        final SoundRecorder activity;

        ProgressSeekListener(SoundRecorder soundrecorder) {
            super();
            activity = soundrecorder;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.e("SoundRecorder", "onProgressChanged,seekBar.getProgress()="
                    + seekBar.getProgress());
            if (fromUser && activity.audioRecorder.getState() != 0) {

                int dest = seekBar.getProgress();  //当前拖动进度
                int mMax = activity.audioRecorder.getPlayerDuration();   //播放器中获取到的时长
                int sMax = activity.progressBar.getMax();
                Log.e("SoundRecorder", "dest=" + dest + ",mMax=" + mMax + ",sMax=" +sMax+",mMax * dest / sMax = " + 1L * dest * mMax / sMax);
                // Progress is scaled to the player duration in long arithmetic so the product
                // cannot overflow an int. For example, progress 500 of a max of 1000 on a duration
                // of 180000 seeks to 90000.
                activity.audioRecorder.seekTo((int) (1L * dest * mMax / sMax));
                long time = activity.audioRecorder.getElapsedSeconds();
                // Elapsed seconds are split into minutes and seconds for timeFormat. For example,
                // 125 gives 2 and 5.
                String s = String.format(activity.timeFormat, time / 60L, time % 60L);
                activity.timeView.setText(s);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.e("SoundRecorder", "onStartTrackingTouch");
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.e("SoundRecorder", "onStopTrackingTouch");
        }
    }
