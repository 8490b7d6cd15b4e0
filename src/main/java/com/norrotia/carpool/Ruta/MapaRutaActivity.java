/*
 * Draws a route's stops on a Google map, with driving directions between consecutive stops.
 * onCreate reads the route from the App instance and starts location updates. The first location
 * fix records the current position and requests the map. onMapReady then moves the camera, places
 * a marker per stop, frames all stops and requests one directions task per consecutive pair. Each
 * task's result comes back through a Handler and is drawn as a blue polyline.
 */
package com.norrotia.carpool.Ruta;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.norrotia.carpool.App.App;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Utils.GMapV2Direction;
import com.norrotia.carpool.Utils.GMapV2DirectionAsyncTask;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.parse.ParseObject;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class MapaRutaActivity extends AppCompatActivity implements OnMapReadyCallback{
    MapFragment map;
    ImageView backImg;
    ArrayList<ParseObject> paradasArray = new ArrayList<>(); //SE INICIALIZA
    ParseObject objetoRuta;
    /**
     * Null until the first location fix. onMapReady reads it, and it only runs after the listener
     * has set it.
     */
    LatLng ubicacionActual;
    ProgressDialog progressDialog;


    /**
     * Travel-mode strings passed to GMapV2DirectionAsyncTask; only MODE_DRIVING is used here.
     */
    public static final String MODE_DRIVING = "driving";
    public static final String MODE_WALKING = "walking";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_ruta);

        App app = (App) getApplication();
        // Precondition: app.ruta must already hold a route, because its stop pointers are read
        // right away when paradasArray is filled.
        objetoRuta = app.ruta;

        map = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        backImg = (ImageView)findViewById(R.id.backImg);


        // Also fills paradasArray synchronously; calling it again would append the same stops a
        // second time.
        obtenerCoordenadasActuales();




        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SmartLocation.with(this).location().stop();
    }

    /** OBTENER COORDENADAS ACTUALES */
    public LatLng obtenerCoordenadasActuales() {

        // The map is only requested after a location fix arrives, so nothing is drawn until then.
        // Updates stop after the first fix, or when the screen is destroyed.
        SmartLocation.with(MapaRutaActivity.this).location()
                .start(new OnLocationUpdatedListener() {
                    @Override
                    public void onLocationUpdated(Location location) {
                        ubicacionActual = new LatLng(location.getLatitude(), location.getLongitude());
                        // Requested after ubicacionActual is set, so the camera code in onMapReady
                        // has a position to use.
                        map.getMapAsync(MapaRutaActivity.this);

                        SmartLocation.with(MapaRutaActivity.this).location().stop();


                        if(progressDialog!=null) {
                            progressDialog.cancel();
                        }
                    }
                });

        // The order of these adds is the travel order, and stops that are not set are skipped. A
        // route with origen, escala2 and destino gives indices 0, 1 and 2, and so two route
        // segments.
        if(objetoRuta.getParseObject("origen")!=null)
            paradasArray.add(objetoRuta.getParseObject("origen"));
        if(objetoRuta.getParseObject("escala1")!=null)
            paradasArray.add(objetoRuta.getParseObject("escala1"));
        if(objetoRuta.getParseObject("escala2")!=null)
            paradasArray.add(objetoRuta.getParseObject("escala2"));
        if(objetoRuta.getParseObject("escala3")!=null)
            paradasArray.add(objetoRuta.getParseObject("escala3"));
        if(objetoRuta.getParseObject("destino")!=null)
            paradasArray.add(objetoRuta.getParseObject("destino"));

        return ubicacionActual;
    }

    /** COMPRUEBA LA UBICACION */
    @Override
    public void onMapReady(GoogleMap mapa) {

        // Either fine or coarse permission is enough. With neither, the map stays blank: no
        // markers, no framing and no route.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mapa.setMyLocationEnabled(true);
            mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // With GPS on, the camera zooms to level 13 on the current fix; otherwise it zooms to
            // level 13 on a fixed coordinate. When stops exist, the bounds animation in
            // cargarRutas starts afterwards and takes over the camera.
            if(gpsEnable()){
                CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(ubicacionActual, 13);
                LatLngBounds latLngBounds = mapa.getProjection().getVisibleRegion().latLngBounds;
                // The map is cleared before cargarRutas adds markers and polylines, so its own
                // drawings are not removed.
                mapa.clear();
                mapa.animateCamera(yourLocation);
            } else{
                LatLng ubicacionPrincipal = new LatLng(20.5879121, -100.3858337);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(ubicacionPrincipal, 13);
                mapa.animateCamera(cameraUpdate);
            }

            cargarRutas(mapa);

            Log.i("Paradas"," No se ha llenado");
        }
    }

    /** VALIDA EL GPS */
    public boolean gpsEnable(){
        LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device that has only network location counts as
        // GPS off.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /** CARGA RUTA COMPLETA */
    public void cargarRutas(GoogleMap googleMap){
        int i;
        // Each marker is placed at the stop's "ubicacion" geopoint and titled with its
        // "direccion".
        for(i=0; i<paradasArray.size(); i++) {
            if(paradasArray.get(i)!= null) {
                addMarker(paradasArray.get(i).getParseGeoPoint("ubicacion").getLatitude(), paradasArray.get(i).getParseGeoPoint("ubicacion").getLongitude(), paradasArray.get(i).getString("direccion"), googleMap);
            }
        }

        //PROVOCA EL ZOOM.
        try {
            // An empty stop list makes get(0) throw; the catch below swallows it and the camera
            // keeps its earlier target.
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(paradasArray.get(0).getParseGeoPoint("ubicacion").getLatitude(), paradasArray.get(0).getParseGeoPoint("ubicacion").getLongitude()));

            for (i = 0; i < paradasArray.size(); i++) {
                builder.include(new LatLng(paradasArray.get(i).getParseGeoPoint("ubicacion").getLatitude(), paradasArray.get(i).getParseGeoPoint("ubicacion").getLongitude()));
            }
            final LatLngBounds bounds = builder.build();

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            // The stops must fit in a box 200 px smaller than the screen on each axis, with 5 px
            // padding: a 1080x1920 screen gives an 880x1720 box.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth - 200, screenHeight - 200, 5);

            googleMap.animateCamera(update);
        }catch (Exception e){}

        //TRAZA LA RUTA ENTRE PARADAS CONSECUTIVAS

        for(i=0; i<paradasArray.size(); i++){

            // Stopping at the last index pairs each stop with the next one, so n stops give n-1
            // directions requests; 5 stops give 4.
            if((i+1) == paradasArray.size()){
                break;
            }
            LatLng sourcePoint = new LatLng(paradasArray.get(i).getParseGeoPoint("ubicacion").getLatitude(), paradasArray.get(i).getParseGeoPoint("ubicacion").getLongitude());
            LatLng destPoint = new LatLng(paradasArray.get(i +1).getParseGeoPoint("ubicacion").getLatitude(), paradasArray.get(i + 1).getParseGeoPoint("ubicacion").getLongitude());
            route(googleMap, sourcePoint,destPoint);
        }

    }



    /** AGREGA UNA UBICACION EN EL MAPA. */
    public void addMarker(double latitude, double longitude, String titulo, GoogleMap googleMap) {
        LatLng ubicacionLocal = new LatLng(latitude, longitude);

        if (ubicacionLocal !=null) {
            MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longitude)).title(titulo).icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin));
            googleMap.addMarker(marker);
        }
    }


    /** CALCULA LA RUTA Y GENERA EL POLYLINEOPTION*/
    //Para realizar la ruta.
    protected void route(final GoogleMap googleMap, final LatLng sourcePosition, final LatLng destPosition)  {

        // The no-argument Handler binds to the calling thread's Looper, which here is the main
        // thread (the call chain starts in onMapReady), so handleMessage can safely draw on the
        // map.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // msg.obj must be a DOM Document of directions. Any exception while parsing or
                    // drawing is printed, and only this segment is left without a line.
                    Document doc = (Document) msg.obj;
                    GMapV2Direction md = new GMapV2Direction();
                    ArrayList<LatLng> directionPoint = md.getDirection(doc);
                    // A 5 px line in the azul_ruta color, with one polyline per segment.
                    PolylineOptions rectLine = new PolylineOptions().width(5).color(
                            getApplication().getResources().getColor(R.color.azul_ruta));

                    for (int i = 0; i < directionPoint.size(); i++) {
                        rectLine.add(directionPoint.get(i));
                    }
                    googleMap.addPolyline(rectLine);


                    md.getDurationText(doc);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        // Each segment runs its own task, so the lines appear independently as each response
        // arrives.
        new GMapV2DirectionAsyncTask(handler, sourcePosition, destPosition, MODE_DRIVING).execute();

    }

}
