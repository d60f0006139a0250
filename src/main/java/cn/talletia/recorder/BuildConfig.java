package cn.talletia.recorder;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
