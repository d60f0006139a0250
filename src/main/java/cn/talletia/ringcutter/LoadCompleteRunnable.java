/*
 * Calls onLoadComplete on the loader's activity. SoundFileLoader posts this to the activity's
 * handler after a successful load.
 */
package cn.talletia.ringcutter;

class LoadCompleteRunnable implements Runnable {
	final SoundFileLoader loader;

	LoadCompleteRunnable(SoundFileLoader loader) {
		this.loader = loader;
	}

	public void run() {
		loader.activity.onLoadComplete();
	}
}
