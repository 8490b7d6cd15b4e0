/*
 * Robolectric tests of editing a route through the real Parse backend. The first test saves a
 * route and opens it in RutaActivity via App.ruta. It follows the edit intent into
 * EditarRutaActivity, checks the prefilled form and changes the destination, details and seats.
 * After publishing it reads the server to confirm the same route changed and the leg's distance
 * and time were recomputed. The second test opens the editor through App.editRoute, expires the
 * session and checks that the failed leg request does not close the screen.
 */
package com.norrotia.carpool.Activities;

import static com.norrotia.carpool.Pruebas.elegirLugar;
import static com.norrotia.carpool.Pruebas.esperar;
import static com.norrotia.carpool.Pruebas.leer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Ruta.RutaActivity;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditarRutaActivityTest {
    /** A place of this run only, far from the other tests' places. */
    private final double latitud = -50 + Math.random() * 100, longitud = -170 + Math.random() * 340;

    /**
     * Saves a stop with its address text and coordinates, so routes can point at it.
     */
    private static ParseObject parada(String direccion, double lat, double lng) throws Exception {
        ParseObject parada = new ParseObject("Parada");
        parada.put("direccion", direccion);
        parada.put("ubicacion", new ParseGeoPoint(lat, lng));
        parada.save();
        return parada;
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** On a Spanish device, where a price formats with a decimal comma. */
    @Test
    @Config(qualifiers = "es-rES")
    public void editarLlegaLlenoYGuardaLosCambiosEnLaMismaRutaSinMoverLaSalida() throws Exception {
        ParseUser conductor = Pruebas.usuarioNuevo("Editor");
        conductor.put("identificacion", true);
        conductor.save();
        // Departure two days ahead at 07:05:00.000; zero seconds and millis let the later equality
        // against fechaSalida be exact.
        Calendar salida = Calendar.getInstance();
        salida.add(Calendar.DATE, 2);
        salida.set(Calendar.HOUR_OF_DAY, 7);
        salida.set(Calendar.MINUTE, 5);
        salida.set(Calendar.SECOND, 0);
        salida.set(Calendar.MILLISECOND, 0);
        ParseObject ruta = new ParseObject("Ruta");
        ruta.put("conductor", conductor);
        ruta.put("origen", parada("Origen", latitud, longitud));
        ruta.put("destino", parada("Destino", latitud + 0.05, longitud));
        ruta.put("asientos", 3);
        ruta.put("asientosReservados", 0);
        ruta.put("estatus", "activa");
        ruta.put("detallesDelViaje", "Con aire");
        ruta.put("fechaSalida", salida.getTime());
        ruta.save();

        // The driver opens the route, active and with no passengers, and taps edit.
        ((App) RuntimeEnvironment.getApplication()).ruta = ruta;
        // RutaActivity reads the route placed in App.ruta just above.
        RutaActivity rutaActivity = Robolectric.buildActivity(RutaActivity.class).setup().get();
        View editar = rutaActivity.findViewById(R.id.editarLyt);
        // The edit button becomes visible only after the screen has loaded the route, so the click
        // waits for it.
        esperar(() -> editar.getVisibility() == View.VISIBLE);
        editar.performClick();
        Intent abrir = shadowOf(rutaActivity).getNextStartedActivity();
        assertEquals(EditarRutaActivity.class.getName(), abrir.getComponent().getClassName());
        EditarRutaActivity editarActivity = Robolectric.buildActivity(EditarRutaActivity.class, abrir).setup().get();

        assertEquals("Origen", texto(editarActivity, R.id.deTxt));
        assertEquals("Destino", texto(editarActivity, R.id.destinoTxt));
        // The time shows as 24-hour HH:mm.
        assertEquals("07:05", texto(editarActivity, R.id.salidaTxt));
        // The date shows as a two-digit day, a two-digit month counted from 1 (Calendar months
        // start at 0) and a four-digit year, joined by hyphens.
        assertEquals(String.format("%02d-%02d-%d", salida.get(Calendar.DATE), salida.get(Calendar.MONTH) + 1,
                salida.get(Calendar.YEAR)), texto(editarActivity, R.id.fechaTxt));
        assertEquals("Con aire", texto(editarActivity, R.id.detallesViajeEdtTxt));
        Spinner asientos = (Spinner) editarActivity.findViewById(R.id.spinnerAsientos);
        // The spinner holds seat counts as strings, so the selected item compares to "3".
        assertEquals("3", asientos.getSelectedItem());

        // A new destination from the picker, other details and seats; date and time untouched.
        elegirLugar(editarActivity, editarActivity.destinoTxt, latitud + 0.03, longitud, "Nuevo destino, Sur");
        ((EditText) editarActivity.findViewById(R.id.detallesViajeEdtTxt)).setText("Sin aire");
        // Selects by value rather than position, so the check does not depend on what sits before
        // "2" in the list.
        for (int i = 0; i < asientos.getCount(); i++) {
            if (asientos.getItemAtPosition(i).equals("2")) asientos.setSelection(i);
        }
        editarActivity.findViewById(R.id.publicarLyt).performClick();
        // The confirmation dialog with aceptarLyt appears once the save has gone through, so the
        // server reads below see the edit.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.aceptarLyt) != null);

        // The objectId is the original one, so the edit updated the route in place rather than
        // creating another.
        ParseObject guardada = ParseQuery.getQuery("Ruta").include("destino").get(ruta.getObjectId());
        assertEquals("Nuevo destino", guardada.getParseObject("destino").getString("direccion"));
        assertEquals(2, guardada.getInt("asientos"));
        assertEquals("Sin aire", guardada.getString("detallesDelViaje"));
        assertEquals("activa", guardada.getString("estatus"));
        // Exact equality: the edit must keep the departure to the millisecond.
        assertEquals(salida.getTime(), guardada.getDate("fechaSalida"));
        // The leg's figures land on the new destination, and its time is the route's eta.
        String destinoId = guardada.getParseObject("destino").getObjectId();
        // The leg's figures are written after the dialog appears, so the test waits for a positive
        // distance. 0.03° of latitude is about 3336 m (0.03 × 111.2 km), with a tolerance of 1 m.
        esperar(() -> leer("Parada", destinoId).getDouble("distanciaAcumulada") > 0);
        ParseObject destino = leer("Parada", destinoId);
        assertEquals(3336, destino.getDouble("distanciaAcumulada"), 1);
        // With a single leg, the route's eta must equal the new destination's tiempoAcumulado.
        esperar(() -> leer("Ruta", ruta.getObjectId()).getInt("eta") == destino.getInt("tiempoAcumulado"));

        ShadowDialog.getLatestDialog().findViewById(R.id.aceptarLyt).performClick();
        assertTrue(editarActivity.isFinishing());
    }

    @Test
    public void sinSesionElTramoFallidoNoTumbaLaPantalla() throws Exception {
        Pruebas.usuarioNuevo("SinSesion");
        // No driver and no estatus are set; this route exists only to be loaded into the editor
        // through App.editRoute.
        ParseObject ruta = new ParseObject("Ruta");
        ruta.put("origen", parada("Origen", latitud, longitud));
        ruta.put("destino", parada("Destino", latitud + 0.03, longitud));
        ruta.put("asientos", 3);
        ruta.put("fechaSalida", new Date(System.currentTimeMillis() + 86_400_000L));
        ruta.save();
        ((App) RuntimeEnvironment.getApplication()).editRoute = ruta;
        EditarRutaActivity editar = Robolectric.buildActivity(EditarRutaActivity.class).setup().get();

        // The session ends on the server, so the leg's distance_matrix call fails.
        Pruebas.sesionVencida();
        editar.findViewById(R.id.publicarLyt).performClick();
        // Three seconds of real time give the failing background call room to return before the
        // check.
        long fin = System.currentTimeMillis() + 3000;
        esperar(() -> System.currentTimeMillis() > fin);
        // The screen must still be open: the failed leg request neither crashes nor finishes it.
        assertFalse(editar.isFinishing());
    }
}
