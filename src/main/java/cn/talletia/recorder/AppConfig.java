package cn.talletia.recorder;

import android.util.Log;

public class AppConfig {
	public static boolean enabled = true;
	private static boolean vendorThemeFlag = true; // this flag used for the vendor theme ,
												// true means vendor theme
	private static boolean useAltStorage = false;
	private static boolean useLegacyPath = false;

	/*
	 * @return (boolean) true if vendor theme. @return (boolean) false if
	 * default theme.
	 */
	public static boolean getVendorThemeFlag() {
		return vendorThemeFlag;
	}

	/*
	 * if the light theme style exists, return the theme flag ,else return false;
	 */
	public static boolean isVendorLightTheme() {
		boolean isThemeLight = false; // default Theme

		// Looks the theme field up by name through reflection. -1 means it is absent, and the
		// vendor flag is consulted only when it exists.
		int style = Reflect.getInt(android.R.style.class,
				"Theme_ZTE_Light");

		if (style != -1) {
			Log.e("Config", "isThemeZTELight:" + true);
			isThemeLight = getVendorThemeFlag();

		} else {
			Log.e("Config", "isThemeZTELight:" + false);
		}

		return isThemeLight;
	}

	/**
	 * Check supported
	 * 
	 * @return enable flag
	 */
	public static boolean isCorrectModel() {
		final String MODEL = android.os.Build.MODEL;
		final String PRODUCT = android.os.Build.PRODUCT;

		Log.e("abtainThemeCorrect", "model: " + MODEL);
		Log.e("abtainThemeCorrect", "product: " + PRODUCT);

		// The first checks test whether MODEL is a substring of the literal, so an empty MODEL
		// matches. The rest test MODEL itself. Any match returns false.
		return !("V72A".contains(MODEL) 
				|| "ZTE Blade III Pro".contains(MODEL) || "ZTE Z796C"
					.contains(MODEL)
				|| "ZTE Z750C".contains(MODEL) || MODEL.contains("Z795G")
				|| MODEL.equals("ZTE Blade G") || MODEL.equals("TURKCELL T40")
				|| PRODUCT.equals("TURKCELL-T40") || PRODUCT.contains("N900") || MODEL.contains("N900"));

	}

	/**
	 * get records saving directory name
	 * 
	 * @return
	 */
	public static String getRecordsDir() {
		// Always "/Records", whatever the model.
		return "/Records";

	}

	public static boolean isSpecialModel() {
		// Always false.
		return false;
	}
}
