/*
 * Gets one location fix and turns it into coordinates and a city name held in static fields.
 * LocationGPS registers mListener on the main looper. The first fix unregisters it, stores the
 * coordinates and submits a CityTask to TaskManager, whose doTask asks mGeocoder for one address.
 * Readers can therefore see new coordinates before sCity changes.
 */
package tsou.gps;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import tsou.task.Task;
import tsou.task.TaskManager;

/**
 * 定位: LocationGPS asks Android for one fix and returns at once. On the fix it fills the
 * statics, looks up the city, then sends the "tsou.gps" broadcast.
 */
public class Gps {
	private static final String TAG = "Gps";

	/** 0 until the first fix. */
	public static volatile double sLatitude;
	/**
	 * Written on the main thread by the listener and read from other threads, hence volatile like
	 * sLatitude.
	 */
	public static volatile double sLongitude;
	/** 城市名, null until the first fix finds one. */
	public static volatile String sCity;

	private Context mContext;
	private LocationManager mLocationManager;
	/** Package-visible so that tests can give it addresses. */
	Geocoder mGeocoder;

	private LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// 只要一次定位
			mLocationManager.removeUpdates(this);
			sLatitude = location.getLatitude();
			sLongitude = location.getLongitude();
			TaskManager.getInstance().submit(new CityTask(Task.TASK_PRIORITY_NORMAL,
					location.getLatitude(), location.getLongitude()));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public Gps(Context context) {
		// The application context is kept so that this object never holds on to an activity.
		mContext = context.getApplicationContext();
		mGeocoder = new Geocoder(mContext, Locale.getDefault());
	}

	/** Starts locating with the network provider, else GPS; nothing happens without either. */
	public void LocationGPS() {
		try {
			mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			String provider = null;
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
			}
			if (provider == null) {
				Log.v(TAG, "no location provider enabled");
				return;
			}
			// Zero time and distance ask for an update as soon as the provider has one; passing
			// the main looper makes onLocationChanged run on the UI thread.
			mLocationManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
		} catch (RuntimeException e) {
			// SecurityException without the location permission
			Log.v(TAG, "LocationGPS: " + e);
		}
	}

	/** Geocoder blocks on the network, so the city is looked up off the UI thread. */
	class CityTask extends Task {
		private double mLatitude;
		private double mLongitude;

		CityTask(int priority, double latitude, double longitude) {
			super(priority);
			mLatitude = latitude;
			mLongitude = longitude;
		}

		@Override
		protected void doTask() {
			try {
				// Only one result is requested; a null or empty list leaves sCity as it was.
				List<Address> list = mGeocoder.getFromLocation(mLatitude, mLongitude, 1);
				if (list != null && !list.isEmpty()) {
					Address address = list.get(0);
					String city = address.getLocality();
					if (city == null || city.length() == 0) {
						// Falls back to the admin area when the address has no locality.
						city = address.getAdminArea();
					}
					// An empty name is never stored, so sCity is either null or a non-empty name.
					if (city != null && city.length() > 0) {
						sCity = city;
					}
				}
			} catch (Exception e) {
				Log.v(TAG, "no city for " + mLatitude + "," + mLongitude + ": " + e);
			}
			// 定位完成的广播, sent with or without a city
			mContext.sendBroadcast(new Intent("tsou.gps"));
		}
	}
}
