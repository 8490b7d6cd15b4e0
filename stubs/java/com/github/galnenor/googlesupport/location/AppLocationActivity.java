// Stand-in for the Play-services location base activity: takes location updates from Android's
// LocationManager while the activity is resumed, when a location permission is granted (it asks
// for none).
package com.github.galnenor.googlesupport.location;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class AppLocationActivity extends AppCompatActivity {

    /** Least time between updates, in milliseconds. */
    private static final long INTERVALO = 10000;

    private LocationManager locationManager;
    /** Becomes true once myCurrentLocation has been called. */
    private boolean ubicacionInicial = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!ubicacionInicial) {
                ubicacionInicial = true;
                myCurrentLocation(location);
            }
            newLocation(location);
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

    /** The first location: the last known one, or else the first update. */
    public abstract void myCurrentLocation(Location currentLocation);

    /** Each location update. */
    public abstract void newLocation(Location location);

    /**
     * GPS needs the fine permission; the network provider takes either.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean fina = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean aproximada = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fina && !aproximada) {
            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> proveedores = new ArrayList<>();
        if (fina) {
            proveedores.add(LocationManager.GPS_PROVIDER);
        }
        proveedores.add(LocationManager.NETWORK_PROVIDER);
        List<String> existentes = locationManager.getAllProviders();
        for (String proveedor : proveedores) {
            if (!existentes.contains(proveedor)) {
                continue;
            }
            if (!ubicacionInicial) {
                Location ultima = locationManager.getLastKnownLocation(proveedor);
                if (ultima != null) {
                    ubicacionInicial = true;
                    myCurrentLocation(ultima);
                }
            }
            locationManager.requestLocationUpdates(proveedor, INTERVALO, 0, listener);
        }
    }

    @Override
    protected void onPause() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        super.onPause();
    }
}
