/*
 * Integer codes 0, 1 and 2 for the value held in the activity's playbackState field.
 */
package cn.talletia.ringcutter;

public class PlaybackState
{
	public static int STATE_IDLE = 0;
	
	public static int STATE_PLAYING = 1;
	
	public static int STATE_STOPPED = 2;
}
