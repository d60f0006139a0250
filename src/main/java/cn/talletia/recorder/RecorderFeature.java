package cn.talletia.recorder;

import android.app.ActivityThread;
import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * Feature switches read from the raw resource recorderfeature, one NAME=true|false a line.
 */
public class RecorderFeature {

    /**
     * False for a feature the file does not name, or when it cannot be read.
     */
    public static boolean GetFeature(String name) {
        Context context = ActivityThread.currentApplication();
        Properties features = new Properties();
        try (InputStream in = context.getResources().openRawResource(R.raw.recorderfeature)) {
            features.load(in);
        } catch (Exception e) {
            Log.e("RecorderFeature", "cannot read recorderfeature", e);
        }
        return Boolean.parseBoolean(features.getProperty(name));
    }
}
