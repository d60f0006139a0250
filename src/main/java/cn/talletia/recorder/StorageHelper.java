/*
 * Finds the device's storage volumes through reflective calls on the system storage service and
 * sorts them into a non-removable internal volume and a removable volume that is not the OTG
 * volume. The volume array is fetched on first use and cached per instance, and the storage
 * service object is cached the same way. The save location comes from a system setting when the
 * platform exposes one, otherwise from the app's own preference. getCurrentVolume turns that
 * choice into a volume, falling back to internal storage when the removable one is not mounted.
 * The Context sits in a static field for the static setting helpers, so an instance must be
 * constructed before those are called.
 */
package cn.talletia.recorder;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Supports the recorder adapting to the differing sd card paths
 * that the SDK reports on each device.
 */

public class StorageHelper {
	/**
	 * Result codes shared by the setting and app lookups; 0 means the system offers no
	 * save-location setting, which makes getCurrentVolume fall back to the app preference.
	 */
	public static final int SETTING_NOT_SUPPORT = 0;
	public static final int SETTING_IN_INTERNEL = 1;
	public static final int SETTING_IN_SDCARD = 2;

	static final String TAG = "StorageStandard";
	/**
	 * Cached result of the storage service's getVolumeList; it stays null if the reflective call
	 * fails, and every reader refetches only while it is null.
	 */
	private Object[] mStorageVolumeList = null;
	private Object mStorageManager = null;
	/**
	 * Static so the static setting methods can read it; each new instance overwrites it, so the
	 * most recently constructed helper's Context is the one used.
	 */
	private static Context mContext = null;

	private static final String PROP_SD_DEFAULT_PATH = "persist.sys.sd.defaultpath";
	private static final String STORAGE_PATH_SD = "/storage/sdcard";

	public StorageHelper(Context context) {
		mContext = context;
	}

	/**
	 * getVolumeList is reached by name through reflection, and any failure is logged and leaves
	 * the cached list unchanged.
	 */
	private void getStoragePathList() {
		try {
			if (mStorageManager == null) {
				mStorageManager = mContext
						.getSystemService(Context.STORAGE_SERVICE);
			}
			Method methodGetVolumes = mStorageManager.getClass().getMethod(
					"getVolumeList");
			mStorageVolumeList = (Object[]) methodGetVolumes
					.invoke(mStorageManager);
		} catch (Exception e) {
			Log.d(TAG, "Storage_standard getStorageVolumeList failed!", e);
		}
	}

	/**
	 * Returns "" for a null volume, the result of its getPath method otherwise, and null if the
	 * reflective call throws.
	 */
	private String getVolumePath(Object storageVolume) {
		String storagePath = null;
		if (null == storageVolume) {
			storagePath = "";
			return storagePath;
		}
		try {
			Class<?> storageVolumeClass = storageVolume.getClass();
			Method getPath = storageVolumeClass.getMethod("getPath");
			storagePath = (String) getPath.invoke(storageVolume);
		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard_getVolumePath", e);
		}
		return storagePath;
	}

	/**
	 * Gets the volume's path, then asks the storage service for that path's state; only a state
	 * equal, ignoring case, to MEDIA_MOUNTED yields true. A null or empty path, or any exception,
	 * including the one a null volume raises at getClass, gives false.
	 */
	private boolean isVolumeMounted(Object storageVolume) {
		boolean mountble = false;
		try {
			if (null == storageVolume) {
				Log.d(TAG, "null == storageVolume failed in isVolumeRemoveble");
			}
			if (mStorageManager == null) {
				mStorageManager = mContext
						.getSystemService(Context.STORAGE_SERVICE);
			}
			Class<?> storageVolumeClass = storageVolume.getClass();
			Method getPath = storageVolumeClass.getMethod("getPath");
			String storagePath = (String) getPath.invoke(storageVolume);
			if (storagePath == null || storagePath.length() == 0) {
				return false;
			}
			Method getState = mStorageManager.getClass().getMethod(
					"getVolumeState", String.class);
			String status = (String) getState.invoke(mStorageManager,
					storagePath);
			if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(status)) {
				Log.d(TAG, "MEDIA_MOUNTED");
				mountble = true;
			}

		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard.isVolumeRemoveble()", e);
		}
		Log.d(TAG, "mountble:" + mountble);
		return mountble;
	}

	/**
	 * Reads the volume's isRemovable flag reflectively; any exception leaves the result false, so
	 * an unreadable volume is treated as non-removable, that is, as internal.
	 */
	private boolean isVolumeRemoveble(Object storageVolume) {
		boolean removeble = false;
		try {
			if (null == storageVolume) {
				Log.d(TAG, "null == storageVolume failed in isVolumeRemoveble");
			}
			Class<?> storageVolumeClass = storageVolume.getClass();
			Method isRemoveble = storageVolumeClass.getMethod("isRemovable");
			removeble = (Boolean) isRemoveble.invoke(storageVolume);
		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard.isVolumeRemoveble()", e);
		}
		return removeble;
	}

	/**
	 * Compares the volume against the storage service's getOtgVolume result with equals; if that
	 * method is absent or throws, otgVolume stays null and the answer is false, so every removable
	 * volume then counts as an sd card.
	 */
	private boolean isOtgVolume(Object storageVolume) {
		boolean isOtgVolume = false;
		Object otgVolume = null;
		try {
			if (null == storageVolume) {
				Log.d(TAG, "null == storageVolume failed in isOtgVolume");
			}
			if (mStorageManager == null) {
				mStorageManager = mContext
						.getSystemService(Context.STORAGE_SERVICE);
			}
			Class<?> storageVolumeManager = mStorageManager.getClass();
			Method getOtgVolume = storageVolumeManager
					.getMethod("getOtgVolume");
			otgVolume = getOtgVolume.invoke(mStorageManager);
		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard.isVolumeRemoveble()", e);
		}
		Log.d(TAG, "OtgVolume=" + otgVolume);
		if ((otgVolume != null) && otgVolume.equals(storageVolume))
			isOtgVolume = true;
		return isOtgVolume;
	}

	/**
	 * Returns the path of the first non-removable volume in list order, or null when none exists
	 * or the list could not be loaded.
	 */
	public String getInternelStorageDirectory() {
		String storagePath = null;
		if (mStorageVolumeList == null) {
			getStoragePathList();
		}
		try {
			// If the list fetch failed the array is still null here; the resulting exception is
			// caught below and null is returned.
			for (int i = 0; i < mStorageVolumeList.length; i++) {
				if (!isVolumeRemoveble(mStorageVolumeList[i])) {
					storagePath = getVolumePath(mStorageVolumeList[i]);
					break;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard.getICSVirtualStorageDirectory()", e);
		}
		return storagePath;
	}

	/**
	 * Picks the first volume that is removable and not the OTG volume, the same test
	 * getSdCardVolume uses, and returns its path or null.
	 */
	public String getSDcardStorageDirectory() {
		String storagePath = null;
		if (mStorageVolumeList == null) {
			getStoragePathList();
		}
		try {
			for (int i = 0; i < mStorageVolumeList.length; i++) {
				if (!isVolumeRemoveble(mStorageVolumeList[i])) {
					continue;
				}
				if (isOtgVolume(mStorageVolumeList[i])) {
					continue;
				}
				storagePath = getVolumePath(mStorageVolumeList[i]);
				break;
			}
		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard.getICSVirtualStorageDirectory()", e);
		}
		return storagePath;
	}

	public StorageVolume getUsbStorageVolume() {
		return getInternelStorageVolume();
	}

	/**
	 * Same selection as getInternelStorageDirectory but returns the volume object itself; the cast
	 * relies on the list holding StorageVolume instances.
	 */
	public StorageVolume getInternelStorageVolume() {
		StorageVolume volume = null;
		if (mStorageVolumeList == null) {
			getStoragePathList();
		}
		try {
			for (int i = 0; i < mStorageVolumeList.length; i++) {
				if (!isVolumeRemoveble(mStorageVolumeList[i])) {
					volume = (StorageVolume) mStorageVolumeList[i];
					break;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard.getICSVirtualStorageDirectory()", e);
		}
		return volume;
	}

	public StorageVolume getSdCardVolume() {
		StorageVolume volume = null;
		if (mStorageVolumeList == null) {
			getStoragePathList();
		}
		try {
			for (int i = 0; i < mStorageVolumeList.length; i++) {
				if (!isVolumeRemoveble(mStorageVolumeList[i])) {
					continue;
				}
				if (isOtgVolume(mStorageVolumeList[i])) {
					continue;
				}
				volume = (StorageVolume) mStorageVolumeList[i];
				break;
			}
		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard.getICSVirtualStorageDirectory()", e);
		}
		return volume;
	}

	/**
	 * Returns the storage service's state string for the sd card volume's path; with no such
	 * volume the null reference throws inside the try and is logged, and null is returned, as it
	 * is for an empty path.
	 */
	public String getSdCardVolumeState() {
		String status = null;
		StorageVolume sdCardVolume = getSdCardVolume();
		try {
			if (mStorageManager == null) {
				mStorageManager = mContext
						.getSystemService(Context.STORAGE_SERVICE);
			}
			Class<?> storageVolumeClass = sdCardVolume.getClass();
			Method getPath = storageVolumeClass.getMethod("getPath");
			String storagePath = (String) getPath.invoke(sdCardVolume);
			if (storagePath == null || storagePath.length() == 0) {
				return status;
			}
			Method getState = mStorageManager.getClass().getMethod(
					"getVolumeState", String.class);
			status = (String) getState.invoke(mStorageManager, storagePath);
		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard.getSdCardVolumeState()", e);
		}
		return status;
	}

	/*
	 * The functions below decide the save location, either from the system
	 * setting or from the recorder app's own choice.
	 */
	static Field FIELD_SAVE_LOCATION = null;

	/**
	 * Looks for a SAVE_LOCATION constant on Settings.System by reflection on every call and stores
	 * the Field in FIELD_SAVE_LOCATION for getSaveLocationInSetting to read.
	 */
	public static boolean isSaveLocationSettingSupport() {
		try {
			FIELD_SAVE_LOCATION = Settings.System.class
					.getDeclaredField("SAVE_LOCATION");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			FIELD_SAVE_LOCATION = null;
		}
		return FIELD_SAVE_LOCATION != null;
	}

	/**
	 * Reads the setting's name from the static SAVE_LOCATION field, then its integer value with a
	 * default of 1. A stored 0 gives SETTING_IN_INTERNEL, a missing entry becomes 1 and gives
	 * SETTING_IN_SDCARD, and any other value such as 2 leaves SETTING_NOT_SUPPORT.
	 */
	public static int getSaveLocationInSetting() {
		int saveLocation = SETTING_NOT_SUPPORT;
		if (!isSaveLocationSettingSupport()) {
			Log.e("StorageStandard", "not support save location Setting");
		} else {
			Log.e("StorageStandard", "support save location Setting");
			String name = null;
			try {
				// The field is static, so the object argument passed to get is ignored.
				name = (String) FIELD_SAVE_LOCATION.get(Settings.System.class);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				name = null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				name = null;
			}
			if (name == null) {
				Log.e("StorageStandard", "not support save location Setting2");
			} else {
				// Uses the static mContext, so a StorageHelper must have been constructed before
				// this runs.
				int settingValue = Settings.System.getInt(
						mContext.getContentResolver(), name, 1);
				if (settingValue == 0) {
					Log.e("StorageStandard", "SETTING_IN_INTERNEL");
					saveLocation = SETTING_IN_INTERNEL;
				} else if (settingValue == 1) {
					Log.e("StorageStandard", "SETTING_IN_SDCARD");
					saveLocation = SETTING_IN_SDCARD;
				}
			}
		}
		return saveLocation;
	}

	/**
	 * The select_phone_memory preference defaults to false, so with no stored choice the app asks
	 * for the sd card.
	 */
	public static int getSaveLocationInApp() {
		boolean pathInternel = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean("select_phone_memory", false);
		return pathInternel ? SETTING_IN_INTERNEL : SETTING_IN_SDCARD;
	}

	/**
	 * Walks the whole list once: the first removable non-OTG volume becomes the sd card candidate,
	 * while each non-removable volume overwrites the internal candidate, so the last one in list
	 * order wins.
	 */
	StorageVolume getCurrentVolume() {
		StorageVolume mSDCardVolume = null;
		StorageVolume mUSBVolume = null;
		StorageVolume mCurrentVolume = null;
		if (mStorageVolumeList == null) {
			getStoragePathList();
		}
		Log.d(TAG, "getCurrentVolume(),mStorageVolumeList.length="
				+ (mStorageVolumeList == null ? 0 : mStorageVolumeList.length));
		try {
			for (int i = 0; i < mStorageVolumeList.length; i++) {
				if (isVolumeRemoveble(mStorageVolumeList[i])) {
					// Once an sd card is chosen, later removable volumes are skipped without the
					// OTG check.
					if (mSDCardVolume == null) {
						if (isOtgVolume(mStorageVolumeList[i])) {
							continue;
						}
						mSDCardVolume = (StorageVolume) mStorageVolumeList[i];
						Log.d(TAG, "mSDCardVolume=" + mSDCardVolume);
					}
				} else {
					mUSBVolume = (StorageVolume) mStorageVolumeList[i];
					Log.d(TAG, "mUSBVolume=" + mUSBVolume);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard.getICSVirtualStorageDirectory()", e);
		}
		// The system setting wins whenever it returns a location code; after the fallback the
		// value is always one of the two location codes, so one branch below always assigns.
		int settingValue = StorageHelper.getSaveLocationInSetting();
		if (settingValue == StorageHelper.SETTING_NOT_SUPPORT) {
			settingValue = StorageHelper.getSaveLocationInApp();
		}
		if (settingValue == StorageHelper.SETTING_IN_INTERNEL) {
			mCurrentVolume = mUSBVolume;
			Log.e(TAG, "Test:SETTING_IN_INTERNEL");
		} else if (settingValue == StorageHelper.SETTING_IN_SDCARD) {
			// An sd card that is absent or not mounted falls back to the internal volume, which
			// may itself be null.
			if (isVolumeMounted(mSDCardVolume)) {
				mCurrentVolume = mSDCardVolume;
				Log.d(TAG, "mCurrentVolume:" + mCurrentVolume);
			} else {
				mCurrentVolume = mUSBVolume;
			}
		}
		Log.e(TAG, "####################\nsaveLocation: " + settingValue);
		if (mStorageManager == null) {
			mStorageManager = mContext
					.getSystemService(Context.STORAGE_SERVICE);
		}
		return mCurrentVolume;
	}

	/**
	 * When the device model contains one of the listed substrings, the path comes from the storage
	 * service's getDefaultPath through reflection, with STORAGE_PATH_SD on any of the caught
	 * reflection failures; other devices use getCurrentVolume, which yields "" when no volume was
	 * chosen.
	 */
	public String getCurrentVolumePath() {
		String path;
		if (Build.MODEL.contains("N986") || Build.MODEL.contains("V891")
				|| Build.MODEL.contains("U960E") || Build.MODEL.contains("U5S")
				|| Build.MODEL.contains("N5S") ||  Build.MODEL.contains("U976")
				|| Build.MODEL.contains("U969") ||  Build.MODEL.contains("V969")) {
			try {
				Log.i(TAG, "V891 path:getDefaultPath");
				StorageManager mStorageManager = (StorageManager) mContext
						.getSystemService(Context.STORAGE_SERVICE);
				Class<?> proxyClass = mStorageManager.getClass();
				Method getDefaultPath = proxyClass.getMethod("getDefaultPath");
				path = (String) getDefaultPath.invoke(proxyClass);
			} catch (NoSuchMethodException e) {
				path = STORAGE_PATH_SD;
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				path = STORAGE_PATH_SD;
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				path = STORAGE_PATH_SD;
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				path = STORAGE_PATH_SD;
				e.printStackTrace();
			}
			Log.e(TAG, "V891 path:" + path);
		} else {
			StorageVolume mCurrentVolume = getCurrentVolume();
			path = getVolumePath(mCurrentVolume);
		}
		Log.d(TAG, "getVolumePath:" + path);
		return path;
	}

	/**
	 * Calls the volume's getDescription(Context) through the Reflect helper only when that method
	 * exists; a null volume or a missing method gives "".
	 */
	public String getDescription(StorageVolume sv) {
		String description = "";
		if (sv != null) {
			if (Reflect
					.hasMethod(sv.getClass(), "getDescription", Context.class)) {
				Method method = Reflect.getMethod(sv, "getDescription",
						Context.class);
				description = (String) Reflect.invoke(sv, method, mContext);
				Log.e(TAG, "description: " + description);
			}
		}
		return description;
	}

	/**
	 * True only when the sd card state equals MEDIA_MOUNTED exactly; a null state gives false.
	 */
	public boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(getSdCardVolumeState());
	}

	/*
	 * Checks whether the given file path is in the sd card or not.
	 */
	public boolean isFileInSdCard(String fileName) {
		// Starts true, so a missing sd card volume, whose null raises the caught exception, or an
		// empty sd path reports the file as on the sd card.
		boolean isInSd = true;
		StorageVolume sdCardVolume = getSdCardVolume();
		try {
			if (mStorageManager == null) {
				mStorageManager = mContext.getSystemService(Context.STORAGE_SERVICE);
			}
			Class<?> storageVolumeClass = sdCardVolume.getClass();
			Method getPath = storageVolumeClass.getMethod("getPath");
			String storagePath = (String) getPath.invoke(sdCardVolume);
			if (storagePath == null || storagePath.length() == 0) {
				return isInSd;
			}
			//judge whether the file is under the sd card path or not
			int pathLength = storagePath.length();
			int fileNameLength = fileName.length();
			// Comparing only min(length) characters keeps both substrings in range. For example,
			// path "/storage/sdcard1" (16 chars) and file "/storage/sdcard1/a.amr" compare their
			// first 16 characters and match. The file must also go on past the path with a "/".
			int len = Math.min(pathLength, fileNameLength);
			String subStorageString = storagePath.substring(0, len);
			String substring = fileName.substring(0, len);
			// The length test keeps charAt(pathLength) in range, and the slash test rejects
			// siblings: "/storage/sdcard10/a.amr" against "/storage/sdcard1" matches the first 16
			// characters but has '0' at index 16.
			isInSd = subStorageString.equals(substring) && fileNameLength > pathLength
					&& fileName.charAt(pathLength) == '/';
		} catch (Exception e) {
			Log.d(TAG, "Storage_Standard.isFileInSdCard()", e);
		}
		return isInSd;
	}
}
