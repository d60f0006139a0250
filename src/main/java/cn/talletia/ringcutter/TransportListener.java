/*
 * Callbacks for marker moves and seeks, given as int positions, for a stop, and for a query of
 * whether the listener is active.
 */
package cn.talletia.ringcutter;

public interface TransportListener {

    void onMarkerMoved(int position);

    void onSeek(int position);

    void onStop();

    boolean isActive();
}
