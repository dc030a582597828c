/*
 * Runs as a started service that listens for GPS fixes and rebroadcasts each one on the
 * ...intent.action.lat action. Each broadcast carries the coordinates, a street address, the
 * battery percentage and plug state, and the phone's device id and line number. onCreate gets the
 * location manager and geocoder, onStartCommand registers the listener, and onDestroy removes it,
 * so fixes flow only between a start and destroy. If registering fails, the error text is
 * broadcast on the ...intent.action.funci action instead.
 */
package pe.com.lorlero.livesgps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.util.List;

public class GPS_SERVICE extends Service {

    LocationManager locationManager;
    Geocoder geocoder;

    LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            String direccion = "";
            try {
                // Asks for at most one address; a failed lookup is swallowed, and the fix is still
                // sent with an empty address.
                List<Address> direcciones = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (!direcciones.isEmpty()) direccion = direcciones.get(0).getAddressLine(0);
            } catch (Exception e) {}
            // Registering a null receiver for a sticky action registers nothing and just returns
            // the last battery broadcast.
            Intent bateria = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Intent i = new Intent("pe.com.lorlero.livesgps.intent.action.lat");
            i.putExtra("lat_c", location.getLatitude());
            i.putExtra("log_c", location.getLongitude());
            i.putExtra("direccion", direccion);
            // Scales the level to a percentage with integer division: level 57 of scale 100 gives
            // 57, and 57 of 200 gives 28. A missing scale defaults to 100.
            i.putExtra("Battery", bateria.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / bateria.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            // Sent as text: 0 when on battery, otherwise the BatteryManager plug type, such as 2
            // for USB.
            i.putExtra("Battery_Estado", String.valueOf(bateria.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)));
            i.putExtra("imei", telephonyManager.getDeviceId());
            i.putExtra("numero", telephonyManager.getLine1Number());
            sendBroadcast(i);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    @Override
    public void onCreate() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A minimum time and distance of 0 ask for every fix the GPS provider reports.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
        } catch (Exception e) {
            // A SecurityException for missing location permission lands here and is reported by
            // broadcast rather than crashing the service.
            sendBroadcast(new Intent("pe.com.lorlero.livesgps.intent.action.funci").putExtra("mensaje_sql", e.getMessage()));
        }
        // Sticky, so if the system kills the service it recreates it and calls onStartCommand
        // again, which registers the listener anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
