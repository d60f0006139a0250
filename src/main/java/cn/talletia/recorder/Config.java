/*
 * Answers device and feature questions for the recorder: theme choice, pause support, button
 * vibration, save-location display and storage folder. Most checks read android.os.Build MODEL or
 * PRODUCT on each call and log them, while the theme and pause checks probe classes by reflection.
 * SaveLocation_ENABLE starts false and only init() can turn it on, so isShowSaveLocation returns
 * false until init runs with the feature present.
 */
package cn.talletia.recorder;

import android.util.Log;

public class Config {
	
	public static boolean PHONE_FM_RECORD_ENABLE = true;

	private static boolean ZTE_STYLE_ENABLE = true;

	private static boolean SaveLocation_ENABLE = false;

	private static boolean VIBRATOREFFECT = false;
	
	public static boolean isThemeZTELightEnable() {
		return ZTE_STYLE_ENABLE;
	}

	/**
	 * Matches when the current model is a substring of one of the listed names, so "ZTE N5" and
	 * also "ZTE N" both match; the result is stored in VIBRATOREFFECT as well as returned.
	 */
	public static boolean isButtonVibrator() {
		String model = android.os.Build.MODEL;
		Log.e("abtainThemeCorrect", "model: " + model);
		if ("ZTE P864A20".contains(android.os.Build.MODEL) || "ZTE N5".contains(android.os.Build.MODEL) || "ZTE V988".contains(android.os.Build.MODEL)) {
			VIBRATOREFFECT = true;
		}else{
			 VIBRATOREFFECT = false;
		}
		return VIBRATOREFFECT;
	}

	public static boolean isThemeZTELight() {
		boolean iszteService = false;
		// A Reflect.getInt result of -1 is treated as the style constant being absent; when it is
		// present, the answer still depends on ZTE_STYLE_ENABLE.
		int themeID = Reflect.getInt(android.R.style.class, "Theme_ZTE_Light");
		if (themeID != -1) {
			Log.e("Config", "isThemeZTELight:true");
			iszteService = isThemeZTELightEnable();
		} else {
			Log.e("Config", "isThemeZTELight:false");
		}
		return iszteService;
	}

	public static boolean isPauseEnable() {
		boolean mIsPauseEnabled = false;
		if (Reflect.hasMethod(android.media.MediaRecorder.class, "pause")) {
			mIsPauseEnabled = true;
		} else {
			// MediaTek devices provide pause through their own recorder extension
			try {
				// Only the class's presence is checked; any Exception from loading leaves pause
				// disabled.
				Class.forName("com.mediatek.media.MediaRecorderEx");
				mIsPauseEnabled = true;
			} catch (Exception e) {
				Log.e("mediatek", "has no com.mediatek.media.MediaRecorderEx");
			}
		}
		return mIsPauseEnabled;
	}

	public static boolean isShowSaveLocation() {
		return SaveLocation_ENABLE;
	}

	public static void init() {
		// Only ever sets the flag to true, so a missing feature leaves the earlier value in place.
		if (RecorderFeature.GetFeature("SAVELOCATIONAPP_FEATURE")) {
			SaveLocation_ENABLE = true;
		}
	}

	public static boolean isZteThemeSupported() {
		String model = android.os.Build.MODEL;
		String product = android.os.Build.PRODUCT;
		Log.e("abtainThemeCorrect", "model: " + model);
		Log.e("abtainThemeCorrect", "product: " + product);
		// Returns false for the listed devices, e.g. model "ZTE N9000" hits contains("N900").
		return !("V72A".contains(android.os.Build.MODEL) || "ZTE Blade III Pro".contains(android.os.Build.MODEL) || "ZTE Z796C".contains(android.os.Build.MODEL)
				|| "ZTE Z750C".contains(android.os.Build.MODEL) || android.os.Build.MODEL.contains("Z795G") || android.os.Build.MODEL.equals("ZTE Blade G")
				|| android.os.Build.MODEL.equals("TURKCELL T40") || android.os.Build.PRODUCT.equals("TURKCELL-T40")
				|| android.os.Build.PRODUCT.contains("N900") || android.os.Build.MODEL.contains("N900"));
	}
	
	public static boolean isOrangeTheme() {
		String model = android.os.Build.MODEL;
		String product = android.os.Build.PRODUCT;
		Log.e("abtainThemeCorrect", "model: " + model);
		Log.e("abtainThemeCorrect", "product: " + product);
		return android.os.Build.MODEL.equals("Orange Zali");
	}

	public static String getSaveFolder(){
        String DEFAULT_STORE_DIRECTORY = "/Records";
        String DEFAULT_STORE_DIRECTORY47 = "/Voice";
        String SaveFolder = DEFAULT_STORE_DIRECTORY;
        String model = android.os.Build.MODEL;
        // these models store recordings in "/Voice" instead of "/Records"
        if (!model.contains("Z995") && !model.contains("N9510")) {
         // Example: "ZTE Z988" fails this check and gets "/Voice", while "ZTE Blade G" matches no
         // entry and keeps "/Records".
         if (       !model.contains("Z988")
        && !model.contains("T83")&& !model.contains("R83")
        && !model.contains("ZTE Blade G LTE")
        && !model.contains("U816") && !model.contains("Blade Apex")
        && !model.contains("Grand S Flex") && !model.contains("Z930L")
        ){
	            SaveFolder=DEFAULT_STORE_DIRECTORY;
	        }else{
	            SaveFolder=DEFAULT_STORE_DIRECTORY47;
	        }
        }else{
            SaveFolder=DEFAULT_STORE_DIRECTORY47;
        }
        return SaveFolder;
    }
}
