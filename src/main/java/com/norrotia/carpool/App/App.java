/*
 * Initializes Parse from string resources and gives GMapV2DirectionAsyncTask its service address
 * at process start. It also holds the public fields that screens use to hand objects to each
 * other: CargaRutaActivity fills ruta or rutaComentario, and EditarRutaActivity reads editRoute.
 */
package com.norrotia.carpool.App;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Utils.GMapV2DirectionAsyncTask;
import com.parse.Parse;
import com.parse.ParseObject;

/**
 * Sets up Parse from the settings in res/values and holds what the screens hand each other.
 */
public class App extends Application {

    /**
     * Shared between screens with no synchronization or clearing: a value stays until a screen
     * overwrites it.
     */
    public ParseObject ruta, rutaComentario, editRoute, empresa, usuario;
    public double banderazo;
    public LatLng ubication;

    @Override
    public void onCreate() {
        super.onCreate();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        // Set here because directionsUrl is static and is read when a task runs; a task started
        // before this line would build its URL from null.
        GMapV2DirectionAsyncTask.directionsUrl = getString(R.string.directions_url);
    }
}
