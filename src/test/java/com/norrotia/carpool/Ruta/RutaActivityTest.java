/*
 * Robolectric tests of RutaActivity, the screen for a single route, run against a live Parse
 * backend. The public static builders create users, drivers, routes and bookings, and other tests
 * reuse them. The route's driver is whoever is the current user when rutaNueva runs, and the
 * screen's viewer is whoever is current when abrir runs, so the order of the builder calls decides
 * whether a test sees the driver's view or the passenger's. The private helpers find the dialog in
 * front, pick spinner items, and press buttons while draining the main looper. The tests advance
 * that looper by five seconds to fire the screen's refresh, and poll the server until a save
 * lands.
 */
package com.norrotia.carpool.Ruta;

import static com.norrotia.carpool.Pruebas.conFoto;
import static com.norrotia.carpool.Pruebas.esperar;
import static com.norrotia.carpool.Pruebas.fotoCargada;
import static com.norrotia.carpool.Pruebas.sesionVencida;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.Inicio.EditarTarjetaActivity;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RutaActivityTest {

    /** Departure the day after tomorrow at 9:00. */
    public static Date salida() {
        // The date is two days ahead so the route always lies in the future, and it is set to
        // 9:00:00.000 so stop times such as 9:00 and 09:30 come out exact.
        Calendar salida = Calendar.getInstance();
        salida.add(Calendar.DATE, 2);
        salida.set(Calendar.HOUR_OF_DAY, 9);
        salida.set(Calendar.MINUTE, 0);
        salida.set(Calendar.SECOND, 0);
        salida.set(Calendar.MILLISECOND, 0);
        return salida.getTime();
    }

    /** The departure's day as the screens write it, e.g. "sáb 19 de dic". */
    public static String diaDeSalida() {
        Calendar fecha = Calendar.getInstance();
        fecha.setTime(salida());
        // DAY_OF_WEEK counts from 1 for Sunday, hence the -1 to index the day names; MONTH is
        // already zero-based for the month names.
        return new String[] {"dom", "lun", "mar", "mié", "jue", "vie", "sáb"}[fecha.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + fecha.get(Calendar.DAY_OF_MONTH) + " de " + "ene feb mar abr may jun jul ago sep oct nov dic".split(" ")[fecha.get(Calendar.MONTH)];
    }

    /**
     * The location is random, the distance is 200 times the price (a price of 30 gives 6000), and
     * segundos and precio are stored as given.
     */
    private static ParseObject parada(String direccion, int segundos, double precio) throws ParseException {
        ParseObject parada = new ParseObject("Parada");
        parada.put("direccion", direccion);
        parada.put("ubicacion", new ParseGeoPoint(19 + Math.random(), -99 + Math.random()));
        parada.put("distanciaAcumulada", precio * 200);
        parada.put("tiempoAcumulado", segundos);
        parada.put("precioAcumulado", precio);
        parada.save();
        return parada;
    }

    /** A route of the current user, Centro → Reforma → Santa Fe, as NuevaRutaActivity saves it, read back with RutasActivity's includes. */
    public static ParseObject rutaNueva(String estatus, int asientos, int reservados, double precioEscala, double precioDestino) throws ParseException {
        ParseObject ruta = new ParseObject("Ruta");
        ruta.put("asientos", asientos);
        ruta.put("detallesDelViaje", "Salgo puntual");
        ruta.put("conductor", ParseUser.getCurrentUser());
        ruta.put("fechaSalida", salida());
        ruta.put("origen", parada("Centro", 0, 0));
        ruta.put("escala1", parada("Reforma", 1800, precioEscala));
        ruta.put("destino", parada("Santa Fe", 1200, precioDestino));
        ruta.put("asientosReservados", reservados);
        ruta.put("eta", 3000);
        ruta.put("estatus", estatus);
        ruta.save();
        // Re-reading the route with every pointer included returns fully fetched stops and driver.
        // The escala2 and escala3 includes are there even when those fields are empty.
        return ParseQuery.getQuery("Ruta").include("conductor").include("origen").include("destino")
                .include("escala1").include("escala2").include("escala3").get(ruta.getObjectId());
    }

    /** A new user with a phone number and, or not, a card; logged in. */
    public static ParseUser usuarioNuevo(String nombre, String celular, boolean tarjetaCompleta) throws ParseException {
        // Adds the phone number and card flag to the user from Pruebas.usuarioNuevo and saves
        // them. The card flag decides whether booking asks for a card first.
        ParseUser usuario = Pruebas.usuarioNuevo(nombre);
        usuario.put("numeroCelular", celular);
        usuario.put("tarjetaCompleta", tarjetaCompleta);
        usuario.save();
        return usuario;
    }

    /** A new user who has registered a car (identificacion); logged in. */
    public static ParseUser conductorNuevo(String nombre) throws ParseException {
        // Every driver gets the same phone number, which the call test expects in the tel: URI,
        // and the rating 4.5 shown on the screen.
        ParseUser conductor = usuarioNuevo(nombre, "5511111111", false);
        conductor.put("identificacion", true);
        conductor.put("rating", 4.5);
        conductor.save();
        Pruebas.autoNuevo(conductor);
        return conductor;
    }

    /** A booking of the whole route, as RutaActivity saves it. */
    public static ParseObject reservaNueva(ParseUser pasajero, ParseObject ruta, String estatus) throws ParseException {
        // Always books from the route's origen to its destino at a fixed total, whatever the
        // route's prices are.
        ParseObject reserva = new ParseObject("PasajeroRuta");
        reserva.put("pasajero", pasajero);
        reserva.put("ruta", ruta);
        reserva.put("estatus", estatus);
        reserva.put("origenPasajero", ruta.getParseObject("origen"));
        reserva.put("destinoPasajero", ruta.getParseObject("destino"));
        reserva.put("precioTotal", 79.17);
        reserva.save();
        return reserva;
    }

    /**
     * Lets a polling lambda run Parse queries that throw the checked ParseException.
     */
    public interface Consulta {
        boolean cumple() throws ParseException;
    }

    /** Waits until the backend holds what the query asks. */
    public static void esperarServidor(Consulta consulta) {
        // A failed query counts as not yet, so the wait keeps polling instead of aborting the
        // test.
        esperar(() -> {
            try {
                return consulta.cumple();
            } catch (ParseException e) {
                return false;
            }
        });
    }

    public static String estatus(ParseObject objeto) throws ParseException {
        // Fetches a fresh copy from the server, because the local object's estatus does not change
        // when the activity saves its own copy.
        return ParseQuery.getQuery(objeto.getClassName()).get(objeto.getObjectId()).getString("estatus");
    }

    /**
     * Activities and dialogs are searched from their window's decor view; anything else is cast to
     * View, so passing another type throws ClassCastException.
     */
    private static View raiz(Object donde) {
        if (donde instanceof Activity) return ((Activity) donde).getWindow().getDecorView();
        if (donde instanceof Dialog) return ((Dialog) donde).getWindow().getDecorView();
        return (View) donde;
    }

    /** The text of a view in an activity, a dialog or a row. */
    public static String texto(Object donde, int id) {
        // Fails with a NullPointerException if the id is absent and with a ClassCastException if
        // the view is not a TextView.
        return ((TextView) raiz(donde).findViewById(id)).getText().toString();
    }

    public static boolean visible(Object donde, int id) {
        return raiz(donde).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The dialog the user sees: the latest one still showing, leaving aside the loading ones. */
    private static Dialog dialogo() {
        // Walks the shown dialogs from newest to oldest, skipping dismissed and progress dialogs.
        // It returns null when none is left, which the tests assert to prove no dialog is open.
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        for (int i = dialogos.size() - 1; i >= 0; i--) {
            if (dialogos.get(i).isShowing() && !(dialogos.get(i) instanceof ProgressDialog)) return dialogos.get(i);
        }
        return null;
    }

    private static void elegir(int spinner, int posicion) {
        ((Spinner) dialogo().findViewById(spinner)).setSelection(posicion);
        // Selection callbacks run on the main looper after setSelection returns. Idling 100 ms
        // lets the handler run, for example to fill the destination spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void clic(int id) {
        dialogo().findViewById(id).performClick();
        // Runs the click's posted work, such as closing one dialog and opening the next, before
        // the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RutaActivity abrir(ParseObject ruta) {
        ((App) RuntimeEnvironment.getApplication()).ruta = ruta;
        // setup() brings the activity to resumed; the list then fills asynchronously.
        RutaActivity activity = Robolectric.buildActivity(RutaActivity.class).setup().get();
        ListView lista = activity.findViewById(R.id.listaAsientos);
        // Waits until every adapter item has a laid-out child, so fila can find each passenger's
        // row.
        esperar(() -> lista.getAdapter() != null && lista.getChildCount() == lista.getAdapter().getCount());
        return activity;
    }

    /** The row of the passengers' list whose name starts with nombre, or null. */
    private static View fila(RutaActivity activity, String nombre) {
        // startsWith is needed because the name view also holds the surname and phone number, as
        // in "Luis Prueba 5522222222".
        ListView lista = activity.findViewById(R.id.listaAsientos);
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (texto(lista.getChildAt(i), R.id.nombreTxt).startsWith(nombre)) return lista.getChildAt(i);
        }
        return null;
    }

    /** Lets the screen's five-second refresh run once. */
    private static void refrescar() {
        // Moves the looper clock five seconds, so a refresh posted with that delay fires once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Idles for a second and a half, time for an answer that must leave the screen as it is. */
    private static void asentar() {
        // Real time is measured, not looper time, so that server answers arriving on other threads
        // have 1.5 s to land and wrongly change the screen.
        long fin = System.currentTimeMillis() + 1500;
        esperar(() -> System.currentTimeMillis() > fin);
    }

    /**
     * Changes the server count directly, bypassing the screen, to act as another passenger booking
     * (+1) or cancelling (-1).
     */
    private static void reservados(ParseObject ruta, int cambio) throws ParseException {
        ParseObject enServidor = ParseQuery.getQuery("Ruta").get(ruta.getObjectId());
        enServidor.increment("asientosReservados", cambio);
        enServidor.save();
    }

    @Test
    public void verRutaMuestraFechaConductorParadasAsientosAutoYPasajeros() throws Exception {
        // The passenger is created first and the driver last, so Ana is both the route's driver
        // and the screen's viewer.
        ParseUser pasajero = usuarioNuevo("Luis", "5522222222", true);
        conductorNuevo("Ana");
        ParseObject ruta = rutaNueva("activa", 3, 1, 30, 25);
        reservaNueva(pasajero, ruta, "activo");
        RutaActivity activity = abrir(ruta);
        // The car line fills in after the rest of the screen, so waiting for it means the route's
        // details have loaded.
        esperar(() -> texto(activity, R.id.informacionAutoTxt).length() > 0);

        // Date.getYear counts from 1900, hence the addition.
        assertEquals(diaDeSalida() + " del " + (1900 + salida().getYear()), texto(activity, R.id.fechaTxt));
        assertEquals("ANA PRUEBA 4.5 5511111111", texto(activity, R.id.nombreUsuarioTxt) + " "
                + texto(activity, R.id.calificacionesTxt) + " " + texto(activity, R.id.telefonoTxt));
        assertEquals("9:00 Centro", texto(activity, R.id.primerHoraTxt) + " " + texto(activity, R.id.origenTxt));
        assertEquals("Santa Fe $65.0", texto(activity, R.id.destinoGeneralTxt) + " " + texto(activity, R.id.precioDestinoTxt));
        assertEquals("Reforma 09:30 Santa Fe $35.0", texto(activity, R.id.escala1Txt) + " " + texto(activity, R.id.segundaHoraTxt)
                + " " + texto(activity, R.id.segundaEscalaTxt) + " " + texto(activity, R.id.precioEscala1Txt));
        assertEquals("Asientos disponibles: 2", texto(activity, R.id.asientosDisponiblesTxt));
        assertEquals("AUTO: Fiesta ABC123 Rojo", texto(activity, R.id.informacionAutoTxt));
        assertEquals("Salgo puntual", texto(activity, R.id.detallesTxt));
        assertEquals(ruta.getObjectId(), texto(activity, R.id.codigoRutaTxt));
        assertEquals("Luis Prueba 5522222222", texto(fila(activity, "Luis"), R.id.nombreTxt));
        assertEquals("ORIGEN: Centro  DESTINO: Santa Fe", texto(fila(activity, "Luis"), R.id.origenDestinoTxt));
        // The driver sees their own buttons and the start-trip button, but not booking or editing.
        assertTrue(visible(activity, R.id.botonesUsuarioRelativeLyt) && visible(activity, R.id.iniciarViajeLyt));
        assertTrue(!visible(activity, R.id.reservarAsientoLyt) && !visible(activity, R.id.editarLyt));

        // Someone else books a seat: the screen's refresh shows it.
        ParseObject enServidor = ParseQuery.getQuery("Ruta").get(ruta.getObjectId());
        // Another user's booking is simulated by setting the count to 2 on the server; the local
        // ruta object is left stale on purpose.
        enServidor.put("asientosReservados", 2);
        enServidor.save();
        refrescar();
        esperar(() -> texto(activity, R.id.asientosDisponiblesTxt).equals("Asientos disponibles: 1"));

        // With two intermediate stops the header still names the route's destination.
        ParseObject dosEscalas = rutaNueva("activa", 3, 0, 30, 25);
        dosEscalas.put("escala2", parada("Glorieta", 300, 10));
        dosEscalas.save();
        RutaActivity conDosEscalas = abrir(dosEscalas);
        assertEquals("Santa Fe $75.0", texto(conDosEscalas, R.id.destinoGeneralTxt) + " " + texto(conDosEscalas, R.id.precioDestinoTxt));
        assertEquals("09:30 Glorieta 09:35", texto(conDosEscalas, R.id.segundaHoraTxt) + " "
                + texto(conDosEscalas, R.id.segundaEscalaTxt) + " " + texto(conDosEscalas, R.id.tercerHoraTxt));
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void reservarGuardaElAsientoConSusParadasYPrecioYCancelarLoLibera() throws Exception {
        conductorNuevo("Beto");
        // Beto creates the route; Carla is created after, so she views it as a passenger.
        ParseObject ruta = rutaNueva("activa", 3, 0, 30, 25);
        ParseUser pasajero = usuarioNuevo("Carla", "5522222222", true);
        RutaActivity activity = abrir(ruta);
        // Another passenger books a seat after the screen loaded: both seats count.
        reservados(ruta, 1);

        activity.findViewById(R.id.reservarAsientoLyt).performClick();
        assertEquals("Selecciona un origen y un destino", texto(dialogo(), R.id.textoCerrar));
        // Position 0 of each spinner is a placeholder. Origin 2 is Reforma, so the destination
        // list keeps only the placeholder and the stops after it.
        elegir(R.id.spinnerOrigen, 2);
        SpinnerAdapter destinos = ((Spinner) dialogo().findViewById(R.id.spinnerDestino)).getAdapter();
        assertEquals(2, destinos.getCount());
        assertEquals("DESTINO Santa Fe", destinos.getItem(0) + " " + destinos.getItem(1));
        elegir(R.id.spinnerDestino, 1);
        clic(R.id.aceptarLyt);

        // Reforma → Santa Fe: 25 + banderazo 10 = 35, under 50 no surcharge, × 1.16; a decimal comma on this phone.
        assertEquals("Precio asiento: $35,0", texto(dialogo(), R.id.textoPrecioKm));
        assertEquals("TOTAL + IVA: $40,6", texto(dialogo(), R.id.textoTotal));
        clic(R.id.aceptarLyt);
        // After booking, the same screen swaps the reserve button for the cancel button without
        // reloading.
        assertTrue(visible(activity, R.id.cancelarReservacionLyt) && !visible(activity, R.id.reservarAsientoLyt));

        ParseQuery<ParseObject> reservas = ParseQuery.getQuery("PasajeroRuta").whereEqualTo("ruta", ruta);
        esperarServidor(() -> reservas.count() == 1 && ParseQuery.getQuery("Ruta").get(ruta.getObjectId()).getInt("asientosReservados") == 2);
        ParseObject reserva = reservas.getFirst();
        assertEquals("activo", reserva.getString("estatus"));
        assertEquals(pasajero.getObjectId(), reserva.getParseUser("pasajero").getObjectId());
        assertEquals(ruta.getParseObject("escala1").getObjectId(), reserva.getParseObject("origenPasajero").getObjectId());
        assertEquals(ruta.getParseObject("destino").getObjectId(), reserva.getParseObject("destinoPasajero").getObjectId());
        assertEquals(40.6, reserva.getDouble("precioTotal"), 0.001);
        AlarmManager alarmas = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The reminder alarm must fire eight hours before departure, with two seconds of tolerance
        // for the time that passed between the two clock reads.
        assertEquals(salida().getTime() - 8 * 3600_000L, shadowOf(alarmas).getNextScheduledAlarm().getTriggerAtMs(), 2000);

        refrescar();
        esperar(() -> visible(activity, R.id.cancelarReservacionLyt));
        // The other passenger cancels first.
        reservados(ruta, -1);
        activity.findViewById(R.id.cancelarReservacionLyt).performClick();
        clic(R.id.aceptarLyt);
        assertEquals("cancelado", estatus(reserva));
        esperarServidor(() -> ParseQuery.getQuery("Ruta").get(ruta.getObjectId()).getInt("asientosReservados") == 0);
        assertTrue(visible(activity, R.id.reservarAsientoLyt) && !visible(activity, R.id.cancelarReservacionLyt));
    }

    @Test
    public void elPrecioDelAsientoSubeCincoPorCientoDesdeCincuenta() throws Exception {
        conductorNuevo("Dora");
        ParseObject ruta = rutaNueva("activa", 3, 0, 49.5, 0.5);
        usuarioNuevo("Eva", "5522222222", true);
        RutaActivity activity = abrir(ruta);

        // Centro → Reforma: 49.5 + 10 = 59.5, no surcharge; Centro → Santa Fe: 50 + 10 = 60, + 5 % = 63.
        String[][] casos = {{"Precio asiento: $59.5", "TOTAL + IVA: $69.02"}, {"Precio asiento: $63.0", "TOTAL + IVA: $73.08"}};
        // With the origin fixed at Centro (position 1), destino 1 is Reforma and 2 is Santa Fe.
        // Each pass cancels at the price dialog, so the final count proves no booking was saved.
        for (int destino = 1; destino <= 2; destino++) {
            activity.findViewById(R.id.reservarAsientoLyt).performClick();
            elegir(R.id.spinnerOrigen, 1);
            elegir(R.id.spinnerDestino, destino);
            clic(R.id.aceptarLyt);
            assertEquals(casos[destino - 1][0], texto(dialogo(), R.id.textoPrecioKm));
            assertEquals(casos[destino - 1][1], texto(dialogo(), R.id.textoTotal));
            clic(R.id.cancelarLyt);
        }
        assertEquals(0, ParseQuery.getQuery("PasajeroRuta").whereEqualTo("ruta", ruta).count());
    }

    @Test
    public void elRefrescoParaEnPausaYUnFalloDelServidorNiDaPrecioNiCierraLaPantalla() throws Exception {
        conductorNuevo("Quique");
        ParseObject ruta = rutaNueva("activa", 3, 0, 30, 25);
        usuarioNuevo("Rosa", "5522222222", true);
        ((App) RuntimeEnvironment.getApplication()).ruta = ruta;
        // The controller is kept so the test can pause and resume the activity.
        ActivityController<RutaActivity> controlador = Robolectric.buildActivity(RutaActivity.class).setup();
        RutaActivity activity = controlador.get();
        esperar(() -> texto(activity, R.id.asientosDisponiblesTxt).equals("Asientos disponibles: 3"));

        // Paused under another screen it doesn't refresh; back on top it does again.
        controlador.pause();
        reservados(ruta, 1);
        refrescar();
        // The server count changed while paused; after a refresh period and the settling time the
        // screen must still show 3.
        asentar();
        assertEquals("Asientos disponibles: 3", texto(activity, R.id.asientosDisponiblesTxt));
        controlador.resume();
        // No refrescar is called here: resuming alone must refresh the screen.
        esperar(() -> texto(activity, R.id.asientosDisponiblesTxt).equals("Asientos disponibles: 2"));
        reservados(ruta, 1);
        refrescar();
        esperar(() -> texto(activity, R.id.asientosDisponiblesTxt).equals("Asientos disponibles: 1"));

        // The session ends on the server (as after a password reset elsewhere): every query fails.
        sesionVencida();
        activity.findViewById(R.id.reservarAsientoLyt).performClick();
        elegir(R.id.spinnerOrigen, 1);
        elegir(R.id.spinnerDestino, 1);
        clic(R.id.aceptarLyt);
        assertEquals("Revisa tu conexión a internet e intenta de nuevo.", ShadowToast.getTextOfLatestToast());
        assertNull(dialogo());
        refrescar();
        asentar();
        assertEquals("Asientos disponibles: 1", texto(activity, R.id.asientosDisponiblesTxt));
    }

    @Test
    public void sinTarjetaPideUnaYEnUnaRutaLlenaSeOcultaReservar() throws Exception {
        conductorNuevo("Fede");
        // Two seats with three reserved is 2 - 3 = -1; the screen must show 0 instead.
        ParseObject ruta = rutaNueva("activa", 2, 3, 30, 25);
        ParseUser pasajero = usuarioNuevo("Gina", "5522222222", false);
        RutaActivity activity = abrir(ruta);
        assertEquals("Asientos disponibles: 0", texto(activity, R.id.asientosDisponiblesTxt));

        activity.findViewById(R.id.reservarAsientoLyt).performClick();
        // Without a card the tap asks for one, and accepting opens the card editor.
        assertEquals("Por favor ingresa una tarjeta antes de continuar. PERFIL -> EDITAR -> EDITAR PERFIL", texto(dialogo(), R.id.textoMsj));
        clic(R.id.aceptarLyt);
        assertEquals(EditarTarjetaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once the card is saved, a tap on the full route hides the button, opens no dialog and
        // creates no booking.
        pasajero.put("tarjetaCompleta", true);
        pasajero.save();
        activity.findViewById(R.id.reservarAsientoLyt).performClick();
        assertTrue(!visible(activity, R.id.reservarAsientoLyt));
        assertNull(dialogo());
        assertEquals(0, ParseQuery.getQuery("PasajeroRuta").whereEqualTo("ruta", ruta).count());
    }

    @Test
    public void llamarAlConductorYAlPasajeroConPermiso() throws Exception {
        ParseUser conductor = conductorNuevo("Javi");
        ParseObject ruta = rutaNueva("activa", 3, 1, 30, 25);
        reservaNueva(usuarioNuevo("Kim", "5522222222", true), ruta, "activo");
        RutaActivity activity = abrir(ruta);

        activity.findViewById(R.id.telefonoTxt).performClick();
        assertEquals("¿Seguro que desea llamar al conductor?", texto(dialogo(), R.id.textoCerrar));
        clic(R.id.aceptarLyt);
        // Without CALL_PHONE no call starts and the confirm dialog stays open, so the same button
        // can be pressed again after granting the permission.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        clic(R.id.aceptarLyt);
        Intent llamada = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:5511111111", llamada.getAction() + " " + llamada.getDataString());

        // The driver logs back in, so the second screen shows the driver's view, where tapping a
        // passenger's row calls that passenger.
        ParseUser.logIn(conductor.getUsername(), "secreta1");
        RutaActivity delConductor = abrir(ruta);
        ListView lista = delConductor.findViewById(R.id.listaAsientos);
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        assertEquals("¿Seguro que desea llamar a Kim?", texto(dialogo(), R.id.textoCerrar));
        clic(R.id.aceptarLyt);
        llamada = shadowOf(delConductor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:5522222222", llamada.getAction() + " " + llamada.getDataString());
    }

    @Test
    public void iniciarViajeYMarcarAbordoAusenteYNoLlegue() throws Exception {
        ParseUser luis = usuarioNuevo("Luis", "5522222222", true);
        ParseUser mara = usuarioNuevo("Mara", "5533333333", true);
        ParseUser nico = usuarioNuevo("Nico", "5544444444", true);
        conductorNuevo("Olga");
        // Three seats with three bookings put all three passengers in the list.
        ParseObject ruta = rutaNueva("activa", 3, 3, 30, 25);
        ParseObject reservaLuis = reservaNueva(luis, ruta, "activo");
        ParseObject reservaMara = reservaNueva(mara, ruta, "activo");
        ParseObject reservaNico = reservaNueva(nico, ruta, "activo");
        RutaActivity activity = abrir(ruta);

        // Before the start the buttons are hidden and a tap only warns.
        assertTrue(!visible(fila(activity, "Luis"), R.id.aceptarPago));
        fila(activity, "Luis").findViewById(R.id.aceptarPago).performClick();
        assertEquals("Necesitas iniciar el viaje para poder realizar esta acción.", ShadowToast.getTextOfLatestToast());
        assertNull(dialogo());

        activity.findViewById(R.id.iniciarViajeLyt).performClick();
        assertEquals("Para cobrar las aportaciones, no olvides seleccionar a los pasajeros que viajan contigo.", texto(dialogo(), R.id.textoMsj));
        assertTrue(visible(activity, R.id.terminarViajeLyt) && !visible(activity, R.id.iniciarViajeLyt));
        // The start is saved to the server first; the refresh that follows shows the boarding
        // buttons on the rows.
        esperarServidor(() -> estatus(ruta).equals("iniciada"));
        refrescar();
        esperar(() -> fila(activity, "Luis") != null && visible(fila(activity, "Luis"), R.id.aceptarPago));

        // Confirming a passenger marks them abordo and stamps horaSubida.
        fila(activity, "Luis").findViewById(R.id.aceptarPago).performClick();
        clic(R.id.aceptarLyt);
        esperarServidor(() -> estatus(reservaLuis).equals("abordo"));
        assertNotNull(ParseQuery.getQuery("PasajeroRuta").get(reservaLuis.getObjectId()).getDate("horaSubida"));

        // Answering the question with accept and then confirming the charge gives ausente.
        fila(activity, "Mara").findViewById(R.id.cancelarPago).performClick();
        assertEquals("¿Quién no llegó a la cita?", texto(dialogo(), R.id.txtTituloPop));
        clic(R.id.aceptarLyt);
        assertEquals("Para compensarte, se hará el cargo al pasajero", texto(dialogo(), R.id.txtTituloPop));
        clic(R.id.aceptarLyt);
        esperarServidor(() -> estatus(reservaMara).equals("ausente"));

        // Taking the other button on the question gives sdenegado.
        fila(activity, "Nico").findViewById(R.id.cancelarPago).performClick();
        clic(R.id.cancelarLyt);
        esperarServidor(() -> estatus(reservaNico).equals("sdenegado"));
    }

    /** Binds the row for the booking of the passenger nombre into fila, as the list does with a reused row. */
    private static View mostrar(ListView lista, String nombre, View fila) {
        int i = 0;
        while (!((ParseObject) lista.getItemAtPosition(i)).getParseObject("pasajero").getString("nombre").equals(nombre)) i++;
        return lista.getAdapter().getView(i, fila, lista);
    }

    @Test
    public void unaFilaReusadaNoConservaFotoNombreNiBotonesDeOtroPasajero() throws Exception {
        ParseUser luis = usuarioNuevo("Luis", "5522222222", true);
        conFoto(luis);
        ParseUser mara = usuarioNuevo("Mara", "5533333333", true);
        // Nico is created with the phone number removed, to test a row without one.
        ParseUser nico = Pruebas.usuarioNuevo("Nico");
        nico.remove("numeroCelular");
        nico.save();
        conductorNuevo("Olga");
        // On a route already started, only activo bookings show the boarding buttons.
        ParseObject ruta = rutaNueva("iniciada", 3, 3, 30, 25);
        reservaNueva(luis, ruta, "activo");
        reservaNueva(mara, ruta, "abordo");
        reservaNueva(nico, ruta, "activo");
        ListView lista = abrir(ruta).findViewById(R.id.listaAsientos);

        View fila = mostrar(lista, "Luis", null);
        // Waits until Luis's photo is loaded, so clearing it on rebind can be told apart.
        ImageView foto = fotoCargada(fila, R.id.fotoPerfilAsiento);
        assertTrue(visible(fila, R.id.aceptarPago) && visible(fila, R.id.cancelarPago));
        // Rebinding Mara, who is abordo and has no photo, must clear the photo and hide the
        // buttons left from Luis.
        mostrar(lista, "Mara", fila);
        assertNull(foto.getDrawable());
        assertEquals("Mara Prueba 5533333333", texto(fila, R.id.nombreTxt));
        assertTrue(!visible(fila, R.id.aceptarPago) && !visible(fila, R.id.cancelarPago));
        // Without a phone number the row shows no name, not the one before.
        mostrar(lista, "Nico", fila);
        assertEquals("", texto(fila, R.id.nombreTxt));
    }

    @Test
    public void siNoSeGuardaQueElPasajeroNoLlegoSeCierraLaEsperaConUnAviso() throws Exception {
        ParseUser mara = usuarioNuevo("Mara", "5533333333", true);
        ParseUser nico = usuarioNuevo("Nico", "5544444444", true);
        conductorNuevo("Olga");
        ParseObject ruta = rutaNueva("iniciada", 3, 2, 30, 25);
        reservaNueva(mara, ruta, "activo");
        reservaNueva(nico, ruta, "activo");
        RutaActivity activity = abrir(ruta);
        // The session ends after the list loaded, so the rows exist but each status save fails.
        sesionVencida();

        // "Pasajero", then "Aceptar": ausente; then "Tú": sdenegado. Each save fails.
        fila(activity, "Mara").findViewById(R.id.cancelarPago).performClick();
        clic(R.id.aceptarLyt);
        clic(R.id.aceptarLyt);
        // The latest dialog is the waiting dialog of the failed save; it must close and show a
        // toast.
        Dialog ausente = ShadowDialog.getLatestDialog();
        esperar(() -> !ausente.isShowing());
        fila(activity, "Nico").findViewById(R.id.cancelarPago).performClick();
        clic(R.id.cancelarLyt);
        Dialog sdenegado = ShadowDialog.getLatestDialog();
        esperar(() -> !sdenegado.isShowing());
        // One toast per failed save, two in all.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Guardando"));
    }

    @Test
    public void terminarViajeGuardaElComentarioDelChofer() throws Exception {
        ParseUser conductor = conductorNuevo("Pepe");
        ParseObject ruta = rutaNueva("iniciada", 3, 0, 30, 25);
        RutaActivity activity = abrir(ruta);

        // Ending the trip saves terminada and hides both trip buttons; a comment dialog follows.
        activity.findViewById(R.id.terminarViajeLyt).performClick();
        esperarServidor(() -> estatus(ruta).equals("terminada"));
        assertTrue(!visible(activity, R.id.terminarViajeLyt) && !visible(activity, R.id.iniciarViajeLyt));
        // An empty comment is refused with a toast and nothing is saved.
        clic(R.id.guardarLyt);
        assertEquals("Agrega un comentario", ShadowToast.getTextOfLatestToast());
        ((EditText) dialogo().findViewById(R.id.comentarioEdtTxt)).setText("Todo en orden");
        clic(R.id.guardarLyt);
        assertEquals("Si planeas hacer el viaje nuevamente, no olvides activar la ruta en Próximas Salidas.", texto(dialogo(), R.id.textoMsj));
        // The comment is stored in ComentarioChofer under the driver's user pointer.
        ParseQuery<ParseObject> comentarios = ParseQuery.getQuery("ComentarioChofer").whereEqualTo("usuario", conductor);
        esperarServidor(() -> comentarios.count() == 1);
        assertEquals("Todo en orden", comentarios.getFirst().getString("comentario"));
    }
}
