/*
 * A callback interface that takes an int code for info events and an int code for errors.
 */
package cn.talletia.recorder;

public interface RecordListener {
    void onInfo(int what);

    void onError(int what);

}
