/*
 * Turns each location update into a place name and saves it, with the time it was found, as string
 * preferences under geog_info_key and geog_time_key through RecordFilesListActivity.setStringPref.
 * Each fix is geocoded to at most one address. The provider and status callbacks do nothing.
 */
package cn.talletia.recorder;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

	class GeoLocationListener implements LocationListener {
		final SoundRecorder activity;

		GeoLocationListener(SoundRecorder soundrecorder) {
			super();
			activity = soundrecorder;
		}

		@Override
		public void onLocationChanged(Location location) {
			String address;
			Log.i("SoundRecorder", "onLocationChanged");
			if (null == location) {
				return;
			}
			// get latitude longitude
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			Log.i("SoundRecorder", "latitude:" + latitude + "longitude:"
					+ longitude);

			// transfer to locale
			Geocoder coder = new Geocoder(activity.getApplicationContext());
			// Any exception from geocoding or from saving is caught below and logged, and the
			// saved preferences keep their earlier values.
			try {
				List<Address> addressList = coder.getFromLocation(latitude,
						longitude, 1);
				// A null or empty result means no address was found, so nothing is written.
				if (addressList == null || addressList.size() <= 0
						|| addressList.isEmpty()) {
					return;
				}
				Log.i("SoundRecorder", "address:" + addressList.get(0));
				String locality = addressList.get(0).getLocality();
				String subLocality = addressList.get(0).getSubLocality();
				String thoroughfare = addressList.get(0).getThoroughfare();
				// Parts are joined with no separator, locality first; a missing part is left out.
				address = (locality == null ? "" : locality) + (subLocality == null ? "" : subLocality)
						+ (thoroughfare == null ? "" : thoroughfare);

				// Only a non-empty name is saved. An address with no locality, sub-locality or
				// thoroughfare gives an empty string and is skipped. The time is written after the
				// name, as epoch milliseconds in a decimal string.
				if (address != null && !address.equals("")) {
					String time = Long.toString(System.currentTimeMillis());
					RecordFilesListActivity.setStringPref(activity
							.getApplicationContext(), "geog_info_key",
							address);
					RecordFilesListActivity.setStringPref(activity
							.getApplicationContext(),
							"geog_time_key", time);
				}
			} catch (Exception e) {
				Log.i("SoundRecorder", "GEOG:Exception");
				e.printStackTrace();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}
