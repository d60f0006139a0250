/*
 * Stand-in for the device parts the app uses, installed through Robolectric's shadows: an
 * internal storage volume with free space, a microphone giving a 440 Hz tone in real time, the
 * AMR-NB and AAC encoders (each frame computed from the PCM it gets), and MediaPlayer durations
 * read from the AMR file (6-byte header, 32-byte frames of 20 ms); Device.Geocoder answers the
 * nearest place added with addPlace (a test names it in @Config(shadows = ...)).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public class Device {
    private static final List<Address> places = new ArrayList<>();

    /** Installs every part; returns the storage volume's root. */
    public static File install(Context context) {
        File root = new File(context.getFilesDir(), "storage");
        root.mkdirs();
        places.clear();
        StorageVolume volume = new StorageVolume("emulated", root, root, "Phone", true, false,
                true, false, false, 0, Process.myUserHandle(), null, null, Environment.MEDIA_MOUNTED);
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(volume);
        // 4 GiB volume, 2 GiB free, in 4096-byte blocks
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                try {
                    // 16 bytes a millisecond at 8000 Hz, 16-bit mono
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ShadowMediaCodec.addEncoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(320, 32,
                (in, out) -> encode(in, out, 32)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 64,
                (in, out) -> encode(in, out, 64)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            long size = new File(path).length();
            return new ShadowMediaPlayer.MediaInfo((int) (Math.max(0, size - 6) / 32 * 20), 0);
        });
        return root;
    }

    /**
     * One frame of the given size: a mode byte (60, AMR-NB 12.2 kbit/s) and then the mean
     * amplitude of each slice of the PCM.
     */
    private static void encode(ByteBuffer in, ByteBuffer out, int frameSize) {
        in.order(ByteOrder.LITTLE_ENDIAN);
        int samples = in.remaining() / 2;
        int slices = frameSize - 1;
        int[] sums = new int[slices];
        for (int i = 0; i < samples; i++) {
            sums[i * slices / samples] += Math.abs(in.getShort());
        }
        out.put((byte) 60);
        for (int j = 0; j < slices; j++) {
            int count = Math.max(1, samples / slices);
            out.put((byte) Math.min(255, sums[j] / count >> 6));
        }
    }

    /** Adds a place that Device.Geocoder finds. */
    public static void addPlace(Address place) {
        places.add(place);
    }

    @Implements(android.location.Geocoder.class)
    public static class Geocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            List<Address> found = new ArrayList<>(places);
            found.sort(Comparator.comparingDouble(p -> {
                float[] d = new float[1];
                Location.distanceBetween(latitude, longitude, p.getLatitude(), p.getLongitude(), d);
                return d[0];
            }));
            return found.subList(0, Math.min(max, found.size()));
        }
    }
}
