/*
 * Tests the upcoming-departures screen, which toggles between the passenger's reserved seats and
 * the driver's own published trips. Fixtures come from RutaActivityTest helpers. abrir builds the
 * activity and waits until the seats list has laid out one child per adapter item. viajes waits
 * until the trips list shows an expected count. The tests cover which bookings and trips are
 * listed and opening a route through App.ruta. They also cover cancelling and repeating trips
 * through a confirm dialog, a failed cancel after the server session is deleted, and clearing a
 * recycled seat row.
 */
package com.norrotia.carpool.ProxSalidas;

import static com.norrotia.carpool.Pruebas.conFoto;
import static com.norrotia.carpool.Pruebas.esperar;
import static com.norrotia.carpool.Pruebas.fotoCargada;
import static com.norrotia.carpool.Pruebas.sesionVencida;
import static com.norrotia.carpool.Ruta.RutaActivityTest.conductorNuevo;
import static com.norrotia.carpool.Ruta.RutaActivityTest.diaDeSalida;
import static com.norrotia.carpool.Ruta.RutaActivityTest.esperarServidor;
import static com.norrotia.carpool.Ruta.RutaActivityTest.estatus;
import static com.norrotia.carpool.Ruta.RutaActivityTest.reservaNueva;
import static com.norrotia.carpool.Ruta.RutaActivityTest.rutaNueva;
import static com.norrotia.carpool.Ruta.RutaActivityTest.texto;
import static com.norrotia.carpool.Ruta.RutaActivityTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Ruta.RutaActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProxSalidasActivityTest {

    private static ProxSalidasActivity abrir() {
        ProxSalidasActivity activity = Robolectric.buildActivity(ProxSalidasActivity.class).setup().get();
        ListView asientos = activity.findViewById(R.id.listaAsientos);
        // Matching child and item counts means the rows are laid out, so later getChildAt calls
        // find them.
        esperar(() -> asientos.getAdapter() != null && asientos.getChildCount() == asientos.getAdapter().getCount());
        return activity;
    }

    private static ListView viajes(ProxSalidasActivity activity, int cuantos) {
        ListView viajes = activity.findViewById(R.id.listaViajes);
        // Both the adapter count and the laid-out children must equal cuantos, because the list
        // reloads after a cancel or a repeat.
        esperar(() -> viajes.getAdapter() != null && viajes.getAdapter().getCount() == cuantos && viajes.getChildCount() == cuantos);
        return viajes;
    }

    /** The row of my trips whose status reads estatus. */
    private static View fila(ListView viajes, String estatus) {
        // Searches only laid-out children and fails with the status in the message when no row
        // matches.
        for (int i = 0; i < viajes.getChildCount(); i++) {
            if (texto(viajes.getChildAt(i), R.id.statusTxt).equals(estatus)) return viajes.getChildAt(i);
        }
        throw new AssertionError("no hay viaje " + estatus);
    }

    private static String dialogo() {
        // The message of the latest dialog, read again to see its text change after accept.
        return texto(ShadowDialog.getLatestDialog(), R.id.textoCerrar);
    }

    private static void aceptar() {
        // Clicks accept on whichever dialog was shown last.
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptarLyt).performClick();
    }

    @Test
    public void misReservasActivasSeListanYAbrenSuRuta() throws Exception {
        conductorNuevo("Quique");
        ParseObject reservada = rutaNueva("activa", 2, 3, 30, 25);
        // A booking with status "cancelado" on a second route, which must be left out.
        ParseObject otra = rutaNueva("activa", 3, 0, 30, 25);
        ParseUser pasajero = Pruebas.usuarioNuevo("Rosa");
        reservaNueva(pasajero, reservada, "activo");
        reservaNueva(pasajero, otra, "cancelado");
        ProxSalidasActivity activity = abrir();

        ListView asientos = activity.findViewById(R.id.listaAsientos);
        // Only the active booking is listed.
        assertEquals(1, asientos.getChildCount());
        View fila = asientos.getChildAt(0);
        // The departure time 09:00, followed by the day text that diaDeSalida builds.
        assertEquals("09:00 " + diaDeSalida(), texto(fila, R.id.horarioTxt));
        assertEquals("Centro - Santa Fe", texto(fila, R.id.rutaTxt));
        assertEquals("0 asientos disponibles.", texto(fila, R.id.asientosDisponiblesTxt));
        // Without a registered car there are no trips of my own.
        assertNull(((ListView) activity.findViewById(R.id.listaViajes)).getAdapter());

        // The tapped booking's route reaches RutaActivity through App.ruta rather than an intent
        // extra.
        asientos.performItemClick(fila, 0, 0);
        assertEquals(RutaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(reservada.getObjectId(), ((App) RuntimeEnvironment.getApplication()).ruta.getObjectId());
    }

    @Test
    public void misViajesConSuEstadoSeAbrenSeCancelanYSeRepitenParaManana() throws Exception {
        // A driver with a car, so the trips list is filled.
        ParseUser conductor = conductorNuevo("Sara");
        ParseObject activa = rutaNueva("activa", 3, 0, 30, 25);
        ParseObject terminada = rutaNueva("terminada", 4, 2, 30, 25);
        // The cancelled trip is not listed, so only two rows appear.
        rutaNueva("cancelada", 3, 0, 30, 25);
        ProxSalidasActivity activity = abrir();

        activity.findViewById(R.id.viajesPublicadosLyt).performClick();
        // The tabs switch which of the two lists is visible.
        assertTrue(visible(activity, R.id.listaViajes) && !visible(activity, R.id.listaAsientos));
        View filaActiva = fila(viajes(activity, 2), "Activa");
        // The origin carries a label and the destination does not, so joining them with a space
        // gives this string.
        assertEquals("ORIGEN: Centro Santa Fe", texto(filaActiva, R.id.origenTxt) + " " + texto(filaActiva, R.id.destinoTxt));
        // An active trip offers only cancel; a finished trip offers only repeat.
        assertTrue(visible(filaActiva, R.id.cancelarviaje) && !visible(filaActiva, R.id.repetirviaje));
        View filaTerminada = fila(viajes(activity, 2), "Terminada");
        assertTrue(visible(filaTerminada, R.id.repetirviaje) && !visible(filaTerminada, R.id.cancelarviaje));
        // The click goes to the row's own item view, which opens the route the same way a booking
        // does.
        filaActiva.findViewById(R.id.item).performClick();
        assertEquals(RutaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activa.getObjectId(), ((App) RuntimeEnvironment.getApplication()).ruta.getObjectId());
        // Switching tabs and back leaves filaActiva bound, so it can still be used below.
        activity.findViewById(R.id.asientosReservadosLyt).performClick();
        assertTrue(visible(activity, R.id.listaAsientos) && !visible(activity, R.id.listaViajes));
        activity.findViewById(R.id.viajesPublicadosLyt).performClick();

        filaActiva.findViewById(R.id.cancelarviaje).performClick();
        assertEquals("¿Estas seguro de querer cancelar esta ruta?", dialogo());
        aceptar();
        // After accept, the dialog stays open and shows a notice instead of the question.
        esperar(() -> dialogo().equals("Notificaremos a tus pasajeros de la cancelación"));
        // Polls the route's stored status on the server until the cancel has been saved.
        esperarServidor(() -> estatus(activa).equals("cancelada"));

        // The cancelled trip drops out, leaving only the finished one.
        fila(viajes(activity, 1), "Terminada").findViewById(R.id.repetirviaje).performClick();
        assertEquals("¿Estas seguro de repetir esta ruta? Se realizará para mañana a la misma hora.", dialogo());
        aceptar();
        esperar(() -> "Ruta Creada Correctamente".equals(ShadowToast.getTextOfLatestToast()));
        // The new copy appears as a second row.
        viajes(activity, 2);
        // With the first trip cancelled, the copy is this driver's only active route.
        ParseObject copia = ParseQuery.getQuery("Ruta").whereEqualTo("conductor", conductor).whereEqualTo("estatus", "activa").getFirst();
        Calendar manana = Calendar.getInstance();
        manana.add(Calendar.DATE, 1);
        Calendar fecha = Calendar.getInstance();
        fecha.setTime(copia.getDate("fechaSalida"));
        // The copy departs the next day at 9:00. Minutes and seconds follow ":0", so a value of 0
        // reads "00" and the expected text is the day number plus " 9:00:00".
        assertEquals(manana.get(Calendar.DAY_OF_YEAR) + " 9:00:00", fecha.get(Calendar.DAY_OF_YEAR) + " " + fecha.get(Calendar.HOUR_OF_DAY)
                + ":0" + fecha.get(Calendar.MINUTE) + ":0" + fecha.get(Calendar.SECOND));
        // The seat count 4 is copied, and the reservation count 2 is reset to 0.
        assertEquals("4 0", copia.getInt("asientos") + " " + copia.getInt("asientosReservados"));
        for (String parada : new String[] {"origen", "escala1", "destino"}) {
            // The copy points to the same stop objects, including escala1, rather than new ones.
            assertEquals(terminada.getParseObject(parada).getObjectId(), copia.getParseObject(parada).getObjectId());
        }
        // The original trip keeps its finished status.
        assertEquals("terminada", estatus(terminada));

        // When the save fails, the user is told so and not that the passengers will be notified.
        sesionVencida();
        // The copy is now the only active row.
        fila(viajes(activity, 2), "Activa").findViewById(R.id.cancelarviaje).performClick();
        aceptar();
        esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("Error al cancelar ruta"));
        // On failure, the dialog keeps its question instead of switching to the notice.
        assertEquals("¿Estas seguro de querer cancelar esta ruta?", dialogo());
    }

    @Test
    public void unaFilaReusadaNoConservaLaFotoNiLosAsientosDeOtraReserva() throws Exception {
        // This driver has a photo, and the first route below is theirs.
        conFoto(Pruebas.usuarioNuevo("Saul"));
        ParseObject conAsientos = rutaNueva("activa", 3, 1, 30, 25);
        Pruebas.usuarioNuevo("Tere");
        // A second driver with no photo and a route with zero seats.
        ParseObject sinAsientos = rutaNueva("activa", 0, 0, 30, 25);
        ParseUser pasajero = Pruebas.usuarioNuevo("Tona");
        reservaNueva(pasajero, conAsientos, "activo");
        reservaNueva(pasajero, sinAsientos, "activo");
        // Both bookings belong to the same passenger.
        ListView asientos = abrir().findViewById(R.id.listaAsientos);

        // The test does not fix the order, so the position of the route with seats is found from
        // its item.
        int primera = ((ParseObject) asientos.getItemAtPosition(0)).getParseObject("ruta").getInt("asientos") > 0 ? 0 : 1;
        View fila = asientos.getAdapter().getView(primera, null, asientos);
        ImageView foto = fotoCargada(fila, R.id.fotoPerfil);
        // 3 seats minus 1 reserved gives 2 available.
        assertEquals("2 asientos disponibles.", texto(fila, R.id.asientosDisponiblesTxt));
        // Rebinds the same view with the booking whose driver has no photo and whose route has
        // zero seats.
        asientos.getAdapter().getView(1 - primera, fila, asientos);
        assertNull(foto.getDrawable());
        // The seats text for this booking must be blank rather than left over from the previous
        // binding.
        assertEquals("", texto(fila, R.id.asientosDisponiblesTxt));
    }
}
