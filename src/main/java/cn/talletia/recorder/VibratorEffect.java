/*
 * Gives short vibration feedback, using a byte pattern read from a text file when that file
 * exists. vibrate checks for the torch-on file; if present, playPattern reads its numbers and
 * passes them as a byte array to the Vibrator's vibrateEx, found by reflection, otherwise a plain
 * 300 ms vibration runs. Parsing happens twice: the file reader rebuilds a comma-separated string
 * of accepted numbers, which getByteArrayFromString then splits again.
 */
package cn.talletia.recorder;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Vibration feedback, using a haptic pattern file when one is present.
 */
public class VibratorEffect {
    /**
     * Relative paths, so they resolve against the process's working directory.
     */
    public static final String torchOnPath = "persist/flashlight/recButton.htxt";
    public static final String torchOffPath = "persist/flashlight/torchOff.htxt";
    public static final String SoundOnPath = null;
    public static final String SoundOffPath = null;
    /**
     * Static and shared by all instances; each vibrate call replaces it.
     */
    static Vibrator mVibrator;
    private static byte[] torchOnParams;
    private static byte[] torchOffParams;
    Context mContext;

    public VibratorEffect(Context context) {
        mContext = context;
    }

    //parses comma or space separated numbers into a byte array, null if none are valid
    private byte[] getByteArrayFromString(String pattern) {
        // Tokens split on commas and single spaces; values from -127 to 255 are kept and cast, at
        // most 1000 of them, and empty tokens fail to parse and are skipped. For example "10, 200,
        // x" becomes "10", "", "200", "", "x" and yields {10, -56}.
        byte[] ret = null;
        final byte[] tempBuffer = new byte[1000];
        int tempBufferSize = 0;

        if (pattern != null) {
            String[] arrayPattern = pattern.replace(',', ' ').split(" ");

            int ixPattern = 0;
            for (String param : arrayPattern) {
                try {
                    int number = Integer.parseInt(param);
                    if (number >= -127
                            && number <= 255 && tempBufferSize < tempBuffer.length) {
                        tempBufferSize++;
                        tempBuffer[ixPattern] = (byte) number;
                        ixPattern += 1;
                    }

                } catch (NumberFormatException e) {
                    continue;
                }
            }

            // With no accepted numbers ret stays null, and the copy loop below runs zero times.
            if (tempBufferSize > 0) {
                ret = new byte[tempBufferSize];
            }

            for (int i = 0; i < tempBufferSize; i++) {
                ret[i] = tempBuffer[i];
            }
        }

        return ret;
    }

    /**
     * Applies the same token rules and 1000-entry cap to every line of the file, then joins the
     * accepted values as signed bytes with ", "; a line "5 250" yields "5, -6". A missing or
     * unreadable file gives "" after the IOException is printed.
     */
    private String getStringFromPatternFile(String pathFile) {
        final byte[] tempBuffer = new byte[1000];
        int tempBufferSize = 0;
        StringBuilder stringPattern = new StringBuilder();

        if (pathFile != null) {

            BufferedReader br = null;
            final File filePattern = new File(pathFile);
            try {
                br = new BufferedReader(new FileReader(filePattern));
                String line;
                int ixPattern = 0;
                while ((line = br.readLine()) != null) {
                    String[] arrayPattern = line.replace(',', ' ').split(" ");

                    for (String param : arrayPattern) {
                        try {
                            int number = Integer.parseInt(param);
                            if (number >= -127
                                    && number <= 255 && tempBufferSize < tempBuffer.length) {
                                tempBufferSize++;
                                tempBuffer[ixPattern] = (byte) number;
                                ixPattern++;
                            }

                        } catch (NumberFormatException e) {
                            continue;
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        if (tempBufferSize > 0) {
            for (int i = 0; i < tempBufferSize; i++) {
                stringPattern.append(tempBuffer[i]);
                if (i == (tempBufferSize - 1)) {
                    continue;
                } else {
                    stringPattern.append(", ");
                }
            }
        }
        return stringPattern.toString();
    }

    //a haptic motor is assumed when the pattern file exists
    private boolean isHapticMotor() {
        File torchOnFile = new File(torchOnPath);
        if (torchOnFile.exists()) {
            Log.e("", "torch is empty");
            return true;
        }
        return false;
    }

    //loads the on and off patterns from their files
    private void initHapticMotor() {
        // Both files must contain at least one accepted number, since the length of each parsed
        // array is read directly.
        String patternOnString = getStringFromPatternFile(torchOnPath);
        String patternOffString = getStringFromPatternFile(torchOffPath);
        byte[] patternOn = getByteArrayFromString(patternOnString);
        byte[] patternOff = getByteArrayFromString(patternOffString);
        int patternLength = patternOn.length;

        Log.e("", "torchOnPath length =" + patternLength);
        torchOnParams = new byte[patternLength];
        for (int ixPattern = 0; ixPattern < patternLength; ixPattern++) {
            torchOnParams[ixPattern] = patternOn[ixPattern];
        }
        int patternLengthOff = patternOff.length;
        Log.e("", "torchOffPath length =" + patternLengthOff);
        torchOffParams = new byte[patternLengthOff];
        for (int ixPattern = 0; ixPattern < patternLengthOff; ixPattern++) {
            torchOffParams[ixPattern] = patternOff[ixPattern];
        }
    }

    public void vibrate() {
        // The service is looked up on every call, and nothing happens when it is unavailable.
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        if (mVibrator != null) {
            if (isHapticMotor()) {
                Log.e("", "playPattern");
                playPattern(torchOnPath);
            } else {
                Log.e("", "playPattern else");
                mVibrator.vibrate(300);
            }
        }
    }

    private void playPattern(String pathFile) {
        // The file is read and parsed again on each call; vibrateEx is found by name on Vibrator,
        // and any reflection failure is printed, so no vibration happens in that case.
        String patternString = getStringFromPatternFile(pathFile);
        byte[] pattern = getByteArrayFromString(patternString);
        try {
            Method vibratorEx = Vibrator.class.getMethod("vibrateEx", byte[].class);
            vibratorEx.invoke(mVibrator, pattern);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

}
