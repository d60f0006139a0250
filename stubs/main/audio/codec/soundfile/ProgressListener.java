/*
 * Stand-in for the sound file library's progress callback (the library is not served by any
 * registry). Written from its callers: SoundFile.create reports the fraction loaded after each
 * frame; a false answer stops the loading.
 */
package audio.codec.soundfile;

public interface ProgressListener {
    boolean reportProgress(double fractionComplete);
}
