/*
 * Tests the trip-history screen against the live backend. Helpers save routes and passenger seats
 * in the same shape the app uses, and a second signed-up user books them. Each test then builds
 * the activity and waits until the list's adapter exists. One test checks that only bookings on
 * finished routes are listed, and how a row shows the date, stops, driver and price. The other
 * checks that a recycled row is cleared when the next booking has no stops or price. Routes must
 * be saved while the driver is the current user, before usuarioNuevo switches the session to the
 * passenger and reserva runs.
 */
package com.norrotia.carpool.Perfil;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistorialActivityTest {

    /**
     * Builds an unsaved stop that holds only an address. Parse stores it together with the route
     * that points to it when ruta saves.
     */
    private static ParseObject parada(String direccion) {
        ParseObject parada = new ParseObject("Parada");
        parada.put("direccion", direccion);
        return parada;
    }

    /** A route of the current user, in the shape NuevaRutaActivity saves, with the given status. */
    private static ParseObject ruta(String estatus, Calendar salida) throws Exception {
        ParseObject ruta = new ParseObject("Ruta");
        ruta.put("asientos", 3);
        // The driver is whoever is logged in at the time of the call, so routes must be created
        // before the session changes to the passenger.
        ruta.put("conductor", ParseUser.getCurrentUser());
        ruta.put("fechaSalida", salida.getTime());
        ruta.put("origen", parada("Calle Uno 5, Centro"));
        ruta.put("destino", parada("Avenida Dos 10, Norte"));
        ruta.put("asientosReservados", 1);
        ruta.put("estatus", estatus);
        // A synchronous save, so the route has an objectId before reserva links seats to it.
        ruta.save();
        return ruta;
    }

    /** A seat on the route for the current user, as RutaActivity's reservation saves it. */
    private static void reserva(ParseObject ruta) throws Exception {
        ParseObject asiento = new ParseObject("PasajeroRuta");
        // The passenger is the current user, so the history screen opened later treats these seats
        // as its own.
        asiento.put("pasajero", ParseUser.getCurrentUser());
        asiento.put("ruta", ruta);
        asiento.put("estatus", "activo");
        // Reuses the route's own stop objects as the passenger's pickup and drop-off, so the row
        // shows the route's addresses.
        asiento.put("origenPasajero", ruta.getParseObject("origen"));
        asiento.put("destinoPasajero", ruta.getParseObject("destino"));
        // The price text is read from this total and displayed as "$58.5".
        asiento.put("precioTotal", 58.5);
        asiento.save();
    }

    @Test
    public void muestraSoloLasReservasDeRutasTerminadas() throws Exception {
        Pruebas.usuarioNuevo("Ivan");
        Calendar salida = Calendar.getInstance();
        // A fixed departure, so the row's day/month/two-digit-year text can be compared exactly;
        // only this route is finished.
        salida.set(2026, Calendar.MARCH, 5, 12, 0);
        ParseObject terminada = ruta("terminada", salida);
        // An active route that is also booked below and must not appear in the history.
        ParseObject activa = ruta("activa", Calendar.getInstance());
        // Switches the session to the passenger, so both reservations below belong to this user.
        Pruebas.usuarioNuevo("Julia");
        reserva(terminada);
        reserva(activa);

        // setup runs create, start and resume. The query answers later on the main looper, so the
        // adapter stays null until esperar idles the looper.
        HistorialActivity historial = Robolectric.buildActivity(HistorialActivity.class).setup().get();
        ListView lista = (ListView) historial.findViewById(R.id.listaHistorial);
        esperar(() -> lista.getAdapter() != null);

        // Only the finished route's booking remains; the active one is filtered out.
        assertEquals(1, lista.getAdapter().getCount());
        // Builds the row directly with no recycled view, so its text fields can be read.
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("05/03/26", ((TextView) fila.findViewById(R.id.fechaTxt)).getText().toString());
        // Only the part of the address before the first comma is shown, with an origin label; the
        // destination has no label.
        assertEquals("ORIGEN: Calle Uno 5", ((TextView) fila.findViewById(R.id.origenTxt)).getText().toString());
        assertEquals("Avenida Dos 10", ((TextView) fila.findViewById(R.id.destinoTxt)).getText().toString());
        // The driver's first name and the surname set by usuarioNuevo, upper-cased, with a label.
        assertEquals("CONDUCTOR: IVAN PRUEBA", ((TextView) fila.findViewById(R.id.conductorTxt)).getText().toString());
        assertEquals("$58.5", ((TextView) fila.findViewById(R.id.precioTxt)).getText().toString());
    }

    @Test
    public void unaFilaReusadaNoConservaOrigenDestinoNiPrecioDeOtraReserva() throws Exception {
        Pruebas.usuarioNuevo("Kiko");
        ParseObject terminada = ruta("terminada", Calendar.getInstance());
        Pruebas.usuarioNuevo("Lola");
        reserva(terminada);
        // A second booking on the same route with no stops, status or total.
        ParseObject sinDatos = new ParseObject("PasajeroRuta");
        sinDatos.put("pasajero", ParseUser.getCurrentUser());
        sinDatos.put("ruta", terminada);
        // Saved last, so it becomes row 0 and the full booking becomes row 1.
        sinDatos.save();

        HistorialActivity historial = Robolectric.buildActivity(HistorialActivity.class).setup().get();
        ListView lista = (ListView) historial.findViewById(R.id.listaHistorial);
        esperar(() -> lista.getAdapter() != null);
        // Newest first: the booking without stops nor total reuses the row of the full one.
        View fila = lista.getAdapter().getView(1, null, lista);
        // Rebinding the view built for row 1 at position 0 does what a ListView scroll does. The
        // adapter must blank every field it cannot fill.
        lista.getAdapter().getView(0, fila, lista);
        // All three texts must be empty, so the joined string holds only the two separators.
        assertEquals("||", ((TextView) fila.findViewById(R.id.origenTxt)).getText() + "|" + ((TextView) fila.findViewById(R.id.destinoTxt)).getText()
                + "|" + ((TextView) fila.findViewById(R.id.precioTxt)).getText());
    }
}
