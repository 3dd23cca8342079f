/*
 * Checks that Gps waits for a location fix, takes latitude, longitude and city from it and the
 * geocoder, and then sends one "tsou.gps" broadcast. The receiver counts broadcasts so the test
 * can tell none from one.
 */
package tsou.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tsou.TestBase;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
	@Test
	public void aFixFillsThePlaceAndTellsTheScreens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Fine-location permission and an enabled network provider are set up before LocationGPS
		// is called.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final AtomicInteger received = new AtomicInteger();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.incrementAndGet();
			}
		}, new IntentFilter("tsou.gps"));
		Gps gps = new Gps(app);
		Address address = new Address(Locale.CHINA);
		address.setAdminArea("河南省");
		address.setLocality("郑州市");
		// The shadow geocoder returns this single address. Its locality is what must end up in
		// sCity.
		shadowOf(gps.mGeocoder).setFromLocation(Arrays.asList(address));

		gps.LocationGPS();
		// Starting location updates alone sends no broadcast.
		assertEquals(0, received.get());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(34.75);
		fix.setLongitude(113.62);
		shadowOf(manager).simulateLocation(fix);

		// The broadcast may arrive on another thread, so the test polls until it has been received
		// once.
		TestBase.waitFor(() -> received.get() == 1);
		assertEquals(34.75, Gps.sLatitude, 1e-9);
		assertEquals(113.62, Gps.sLongitude, 1e-9);
		assertEquals("郑州市", Gps.sCity);
	}
}
