/*
 * Wraps RingCutterActivity.initialize in a Runnable, so the activity's setup can be handed to
 * anything that runs Runnables.
 */
package cn.talletia.ringcutter;

class ActivityInitRunnable implements Runnable {
    final RingCutterActivity activity;

    ActivityInitRunnable(RingCutterActivity activityToLoad) {
        activity = activityToLoad;
    }

    public void run() {
        activity.initialize();
    }
}
