/*
 * Robolectric tests of the route map and of the directions parser. Each map test stores a
 * three-stop route on the application, opens MapaRutaActivity, and takes the GoogleMap from its
 * fragment. It then feeds a simulated location fix and checks what the map holds: markers, camera
 * bounds and one polyline per pair of consecutive stops. Nothing is drawn without the location
 * permission, even though the fix reaches the activity. A separate test parses a hand-built
 * directions XML with GMapV2Direction and checks the step points and the leg's duration text.
 */
package com.norrotia.carpool.Ruta;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Utils.GMapV2Direction;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class MapaRutaActivityTest {

    /** Coordinates unique to this run: [stop][lat, lng]. */
    private final double[][] puntos = new double[3][];

    /** Saves origen, escala1 and destino as NuevaRutaActivity does and reads the route back with its stops. */
    private ParseObject rutaDeTresParadas() throws Exception {
        // A random offset in [0, 0.1) added to every latitude keeps this run's stops apart from
        // those saved by earlier runs on the same backend.
        double base = Math.random();
        String[] nombres = {"origen", "escala1", "destino"};
        ParseObject ruta = new ParseObject("Ruta");
        for (int i = 0; i < 3; i++) {
            // Latitude grows by 0.02 per stop, so the stops sort by latitude in route order.
            // Longitude is -100.4 for stop 0, -100.385 for stop 1 (the east-most) and -100.43 for
            // stop 2 (the west-most), which is why the camera bounds below take their west edge
            // from stop 2 and their east edge from stop 1.
            puntos[i] = new double[] {20.5 + base / 10 + i * 0.02, -100.4 + i * 0.015 * (i == 2 ? -1 : 1)};
            ParseObject parada = new ParseObject("Parada");
            parada.put("direccion", "Calle " + nombres[i]);
            parada.put("ubicacion", new ParseGeoPoint(puntos[i][0], puntos[i][1]));
            parada.save();
            ruta.put(nombres[i], parada);
        }
        ruta.save();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Ruta");
        // Including each stop pointer makes the query return full Parada objects with direccion
        // and ubicacion, not bare pointers.
        for (String nombre : nombres) query.include(nombre);
        return query.get(ruta.getObjectId());
    }

    /** Opens the map over the route and returns the map its fragment hands out. */
    private GoogleMap abrirMapa(MapaRutaActivity[] actividad) throws Exception {
        ((App) RuntimeEnvironment.getApplication()).ruta = rutaDeTresParadas();
        // setup() drives the activity through create, start and resume, so its map fragment exists
        // before it is looked up.
        actividad[0] = Robolectric.buildActivity(MapaRutaActivity.class).setup().get();
        GoogleMap[] mapa = new GoogleMap[1];
        ((MapFragment) actividad[0].getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa[0] = m);
        esperar(() -> mapa[0] != null);
        return mapa[0];
    }

    /**
     * Builds a GPS fix stamped with the current time and has the shadow LocationManager deliver it
     * to whatever listeners the activity registered.
     */
    private static void fijarUbicacion(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    private void assertPunto(int parada, LatLng punto) {
        assertEquals(puntos[parada][0], punto.latitude, 1e-6);
        assertEquals(puntos[parada][1], punto.longitude, 1e-6);
    }

    @Test
    public void conUbicacionMarcaLasParadasYTrazaUnTramoEntreCadaPar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapaRutaActivity[] actividad = new MapaRutaActivity[1];
        GoogleMap mapa = abrirMapa(actividad);
        // Before any fix arrives the map must carry no markers, so drawing is tied to the first
        // location.
        assertTrue(mapa.getMarkers().isEmpty());

        fijarUbicacion(puntos[0][0], puntos[0][1]);
        // Three stops give two consecutive pairs, so two polylines mean every leg has been traced.
        esperar(() -> mapa.getPolylines().size() == 2);

        List<MarkerOptions> marcas = mapa.getMarkers();
        assertEquals(3, marcas.size());
        String[] titulos = {"Calle origen", "Calle escala1", "Calle destino"};
        for (int i = 0; i < 3; i++) {
            assertPunto(i, marcas.get(i).getPosition());
            assertEquals(titulos[i], marcas.get(i).getTitle());
            assertEquals(R.mipmap.pin, marcas.get(i).getIcon().getResourceId());
        }
        CameraUpdate camara = mapa.getCamera();
        // With the coordinates above, the south-west corner is (stop 0 latitude, stop 2 longitude)
        // and the north-east corner is (stop 2 latitude, stop 1 longitude).
        assertEquals(Math.min(puntos[0][1], puntos[2][1]), camara.getBounds().southwest.longitude, 1e-6);
        assertEquals(puntos[0][0], camara.getBounds().southwest.latitude, 1e-6);
        assertEquals(puntos[2][0], camara.getBounds().northeast.latitude, 1e-6);
        assertEquals(puntos[1][1], camara.getBounds().northeast.longitude, 1e-6);

        // The legs arrive in any order: tell them apart by where they start.
        List<PolylineOptions> tramos = new ArrayList<>(mapa.getPolylines());
        // Start latitudes rise with the stop index, so after sorting, leg i is the one that starts
        // at stop i and ends at stop i + 1.
        tramos.sort((a, b) -> Double.compare(a.getPoints().get(0).latitude, b.getPoints().get(0).latitude));
        for (int i = 0; i < 2; i++) {
            List<LatLng> trazo = tramos.get(i).getPoints();
            // More than two points means a traced path rather than a straight segment between the
            // two stops.
            assertTrue(trazo.size() > 2);
            assertPunto(i, trazo.get(0));
            assertPunto(i + 1, trazo.get(trazo.size() - 1));
            assertEquals(actividad[0].getResources().getColor(R.color.azul_ruta), tramos.get(i).getColor());
        }
    }

    /**
     * No permission is granted here, so the test only proves the activity received the fix,
     * through ubicacionActual, and then checks that nothing was drawn and the camera never moved.
     */
    @Test
    public void sinPermisoNoDibujaNada() throws Exception {
        MapaRutaActivity[] actividad = new MapaRutaActivity[1];
        GoogleMap mapa = abrirMapa(actividad);

        fijarUbicacion(puntos[0][0], puntos[0][1]);
        esperar(() -> actividad[0].ubicacionActual != null);

        assertTrue(mapa.getMarkers().isEmpty());
        assertTrue(mapa.getPolylines().isEmpty());
        assertEquals(null, mapa.getCamera());
    }

    @Test
    public void getDirectionDaLosPuntosDeLosPasosEnOrden() throws Exception {
        // Three chained steps share their joining points, so the expected list is the first start
        // and each end: (1,2), (3,4), (5,6), (7,8), that is, latitude 1 + 2i and longitude 2 + 2i.
        // The duration text expected is the leg's "6 mins", not any step's text.
        String xml = "<DirectionsResponse><status>OK</status><route><leg>"
                + paso(1, 2, 3, 4, "1 min") + paso(3, 4, 5, 6, "2 mins") + paso(5, 6, 7, 8, "3 mins")
                + "<duration><value>360</value><text>6 mins</text></duration></leg></route></DirectionsResponse>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        GMapV2Direction direccion = new GMapV2Direction();
        List<LatLng> puntosRuta = direccion.getDirection(doc);
        assertEquals(4, puntosRuta.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(1 + 2 * i, puntosRuta.get(i).latitude, 0);
            assertEquals(2 + 2 * i, puntosRuta.get(i).longitude, 0);
        }
        assertEquals("6 mins", direccion.getDurationText(doc));
    }

    /**
     * Builds one step element; the doubles are concatenated as text such as "1.0", which the
     * parser must read back as numbers.
     */
    private static String paso(double lat1, double lng1, double lat2, double lng2, String duracion) {
        return "<step><start_location><lat>" + lat1 + "</lat><lng>" + lng1 + "</lng></start_location>"
                + "<end_location><lat>" + lat2 + "</lat><lng>" + lng2 + "</lng></end_location>"
                + "<duration><value>60</value><text>" + duracion + "</text></duration></step>";
    }
}
