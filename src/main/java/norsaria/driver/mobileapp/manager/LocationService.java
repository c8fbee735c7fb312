/*
 * Keeps the device's latest position in a volatile field that any thread may read. start registers
 * for GPS and network updates and seeds the field from a cached fix. stop unregisters but keeps
 * the last value, so getCurrentLocation still returns it afterwards.
 */
package norsaria.driver.mobileapp.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/** Keeps the newest position that the device's location providers report. */
public class LocationService implements LocationListener {
    private static final long MIN_TIME_MS = 1000;

    private LocationManager m_location_manager = null;
    private volatile Location m_current_location = null;

    public void start(Context _context) {
        // Guards against registering twice; stop clears the manager, so start can run again.
        if (m_location_manager != null) return;
        m_location_manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Updates come at most once a second, with no distance threshold, and arrive on
                // the main thread.
                m_location_manager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                Location last = m_location_manager.getLastKnownLocation(provider);
                // GPS is tried first, so its cached fix wins when both providers have one. A value
                // already held, even one from an earlier start, is not replaced here.
                if (last != null && m_current_location == null) m_current_location = last;
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: the other provider may still report.
            }
        }
    }

    public void stop() {
        if (m_location_manager != null) m_location_manager.removeUpdates(this);
        m_location_manager = null;
    }

    public Location getCurrentLocation() {
        return m_current_location;
    }

    @Override
    public void onLocationChanged(Location _location) {
        m_current_location = _location;
    }
}
