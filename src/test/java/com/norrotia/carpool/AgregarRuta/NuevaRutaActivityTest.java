/*
 * Robolectric tests of publishing a route from NuevaRutaActivity against the real Parse backend.
 * The first test enters the form from BuscarRutaActivity, fills an origin, one stop, a
 * destination, departure, seats, details and the policies box, and publishes. It then checks the
 * saved route, each leg's accumulated figures, the route's eta and the reminder alarm. The second
 * test shows that a failed leg request after the session expires leaves the screen open. The third
 * test walks the validation messages in the order the form checks them and confirms that nothing
 * is saved.
 */
package com.norrotia.carpool.AgregarRuta;

import static com.norrotia.carpool.Pruebas.elegirLugar;
import static com.norrotia.carpool.Pruebas.esperar;
import static com.norrotia.carpool.Pruebas.leer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NuevaRutaActivityTest {
    /** A place of this run only, far from the other tests' places. */
    private final double latitud = -50 + Math.random() * 100, longitud = -170 + Math.random() * 340;

    /** Answers the date and time pickers that the form's buttons open. */
    private static void elegirSalida(NuevaRutaActivity nueva, Calendar salida) {
        // Opens the date picker through its button and then calls the activity's listeners
        // directly; the month passed on is Calendar's, counted from 0.
        nueva.findViewById(R.id.fechaLyt).performClick();
        esperar(() -> nueva.getFragmentManager().findFragmentByTag("DatePickerDialog") != null);
        nueva.onDateSet((DatePickerDialog) nueva.getFragmentManager().findFragmentByTag("DatePickerDialog"),
                salida.get(Calendar.YEAR), salida.get(Calendar.MONTH), salida.get(Calendar.DATE));
        nueva.findViewById(R.id.salidaLyt).performClick();
        esperar(() -> nueva.getFragmentManager().findFragmentByTag("TimePickerDialog") != null);
        // The picker view is null and seconds are 0, so the departure is set to the whole minute.
        nueva.onTimeSet(null, salida.get(Calendar.HOUR_OF_DAY), salida.get(Calendar.MINUTE), 0);
    }

    /**
     * Tomorrow at the given hour and minute with zero seconds and millis.
     */
    private static Calendar mananaALas(int hora, int minuto) {
        Calendar salida = Calendar.getInstance();
        salida.add(Calendar.DATE, 1);
        salida.set(Calendar.HOUR_OF_DAY, hora);
        salida.set(Calendar.MINUTE, minuto);
        salida.set(Calendar.SECOND, 0);
        salida.set(Calendar.MILLISECOND, 0);
        return salida;
    }

    /**
     * Includes the three stop pointers so their direccion fields can be read without further
     * fetches.
     */
    private static List<ParseObject> rutasDe(ParseUser conductor) throws Exception {
        return ParseQuery.getQuery("Ruta").whereEqualTo("conductor", conductor)
                .include("origen").include("escala1").include("destino").find();
    }

    /**
     * Each failing publish must show exactly the expected toast, and the latest dialog must
     * already be closed when the check runs.
     */
    private static void publicar(NuevaRutaActivity nueva, String toastEsperado) {
        nueva.findViewById(R.id.publicarLyt).performClick();
        assertEquals(toastEsperado, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** On a Spanish device, where a price formats with a decimal comma. */
    @Test
    @Config(qualifiers = "es-rES")
    public void publicarGuardaParadasTramosRutaYRecordatorio() throws Exception {
        // The third test's user lacks identificacion and is stopped at the add-route button with
        // the need-a-car toast, so this flag is what lets the form open here.
        ParseUser conductor = Pruebas.usuarioNuevo("Conductor");
        conductor.put("identificacion", true);
        conductor.save();
        BuscarRutaActivity buscar = Robolectric.buildActivity(BuscarRutaActivity.class).setup().get();
        buscar.findViewById(R.id.agregarRutaLyt).performClick();
        Intent abrir = shadowOf(buscar).getNextStartedActivity();
        assertEquals(NuevaRutaActivity.class.getName(), abrir.getComponent().getClassName());
        NuevaRutaActivity nueva = Robolectric.buildActivity(NuevaRutaActivity.class, abrir).setup().get();

        // Origin, one stop 0.03° north (3336 m) and the destination 0.03° further north.
        elegirLugar(nueva, nueva.origenTxt, latitud, longitud, "Origen, Centro");
        // Tapping agregaruta reveals the first stop row, which escala1Txt belongs to.
        nueva.findViewById(R.id.agregaruta).performClick();
        assertEquals(View.VISIBLE, nueva.findViewById(R.id.stop1).getVisibility());
        elegirLugar(nueva, nueva.escala1Txt, latitud + 0.03, longitud, "Escala");
        elegirLugar(nueva, nueva.destinoTxt, latitud + 0.06, longitud, "Destino, Norte");
        // An evening departure keeps the eight-hour reminder (10:30) still in the future.
        Calendar salida = mananaALas(18, 30);
        elegirSalida(nueva, salida);
        ((Spinner) nueva.findViewById(R.id.spinnerAsientos)).setSelection(3);
        ((EditText) nueva.findViewById(R.id.detallesViajeEdtTxt)).setText("Sin mascotas");
        ((CheckBox) nueva.findViewById(R.id.checkPoliticas)).setChecked(true);
        // The confirmation dialog with aceptarLyt marks the end of the save, after which the
        // server is queried.
        nueva.findViewById(R.id.publicarLyt).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.aceptarLyt) != null);

        List<ParseObject> rutas = rutasDe(conductor);
        // Exactly one route for this new driver: a single publish must not create duplicates.
        assertEquals(1, rutas.size());
        ParseObject ruta = rutas.get(0);
        assertEquals("activa", ruta.getString("estatus"));
        assertEquals(3, ruta.getInt("asientos"));
        assertEquals(0, ruta.getInt("asientosReservados"));
        assertEquals("Sin mascotas", ruta.getString("detallesDelViaje"));
        // A tolerance of 999 ms allows for seconds and millis dropped or added while the departure
        // is stored.
        assertEquals(salida.getTimeInMillis(), ruta.getDate("fechaSalida").getTime(), 999);
        assertEquals("Origen", ruta.getParseObject("origen").getString("direccion"));
        assertEquals("Destino", ruta.getParseObject("destino").getString("direccion"));
        // The origin starts the sums at 0.
        assertEquals(0, ruta.getParseObject("origen").getDouble("distanciaAcumulada"), 0);

        // Each leg's figures land on its later stop, priced at the Admin's precioPorKm.
        // The route's eta is the sum of its legs' times.
        double precioPorKm = ParseQuery.getQuery("Admin").getFirst().getDouble("precioPorKm");
        // Sums tiempoAcumulado over both later stops to compare with the route's eta.
        int eta = 0;
        for (String clave : new String[] {"escala1", "destino"}) {
            String id = ruta.getParseObject(clave).getObjectId();
            // Leg figures are written after the dialog, so each stop is awaited until its distance
            // turns positive.
            esperar(() -> leer("Parada", id).getDouble("distanciaAcumulada") > 0);
            ParseObject parada = leer("Parada", id);
            assertEquals(3336, parada.getDouble("distanciaAcumulada"), 1);
            // Each 3336 m leg must take about 300 s, with a tolerance of 1 s.
            assertEquals(300, parada.getInt("tiempoAcumulado"), 1);
            // The price is kilometres times precioPorKm, rounded to cents. For example, at 5 per
            // km, 3.336 × 5 = 16.68; the 0.011 tolerance allows one cent of rounding difference.
            assertEquals(Math.round(3.336 * precioPorKm * 100) / 100.0, parada.getDouble("precioAcumulado"), 0.011);
            eta += parada.getInt("tiempoAcumulado");
        }
        // Copied into a final local so the lambda below can capture it; with two 300 s legs it is
        // about 600.
        int suma = eta;
        esperar(() -> leer("Ruta", ruta.getObjectId()).getInt("eta") == suma);

        AlarmManager alarmas = (AlarmManager) nueva.getSystemService(Context.ALARM_SERVICE);
        long recordatorio = salida.getTimeInMillis() - 8 * 3600_000L;
        // The reminder fires eight hours before departure, so 18:30 gives 10:30 the same day, with
        // 61 s of tolerance for rounding to the minute.
        assertEquals(recordatorio, shadowOf(alarmas).peekNextScheduledAlarm().getTriggerAtMs(), 61_000);

        Dialog confirmacion = ShadowDialog.getLatestDialog();
        // Accepting the confirmation closes the form.
        confirmacion.findViewById(R.id.aceptarLyt).performClick();
        assertTrue(nueva.isFinishing());
    }

    @Test
    public void sinSesionElTramoFallidoNoTumbaLaPantalla() throws Exception {
        // This user has no identificacion, so the form is opened directly rather than through
        // BuscarRutaActivity.
        Pruebas.usuarioNuevo("SinSesion");
        NuevaRutaActivity nueva = Robolectric.buildActivity(NuevaRutaActivity.class).setup().get();
        elegirLugar(nueva, nueva.origenTxt, latitud, longitud, "Origen");
        elegirLugar(nueva, nueva.destinoTxt, latitud + 0.03, longitud, "Destino");
        elegirSalida(nueva, mananaALas(8, 0));
        ((Spinner) nueva.findViewById(R.id.spinnerAsientos)).setSelection(1);
        ((CheckBox) nueva.findViewById(R.id.checkPoliticas)).setChecked(true);

        // The session ends on the server, so the leg's distance_matrix call fails.
        Pruebas.sesionVencida();
        nueva.findViewById(R.id.publicarLyt).performClick();
        // Three seconds of real time let the failing leg request return before the check.
        long fin = System.currentTimeMillis() + 3000;
        esperar(() -> System.currentTimeMillis() > fin);
        assertFalse(nueva.isFinishing());
    }

    @Test
    public void cadaDatoQueFaltaTieneSuAvisoYSinAutoNoSePublica() throws Exception {
        // A user without identificacion, so adding a route is refused with the need-a-car toast.
        ParseUser usuario = Pruebas.usuarioNuevo("SinAuto");
        BuscarRutaActivity buscar = Robolectric.buildActivity(BuscarRutaActivity.class).setup().get();
        buscar.findViewById(R.id.agregarRutaLyt).performClick();
        assertEquals("Necesitas agregar un auto para poder agregar una ruta. Entra a PERFIL para agregarlo.",
                ShadowToast.getTextOfLatestToast());
        // No activity is started, so the form cannot be reached from the button.
        assertNull(shadowOf(buscar).getNextStartedActivity());

        NuevaRutaActivity nueva = Robolectric.buildActivity(NuevaRutaActivity.class).setup().get();
        // Each publish fills in one more field, following the order in which the form checks them:
        // origin, destination, date, seats, policies.
        publicar(nueva, "Selecciona un origen");
        elegirLugar(nueva, nueva.origenTxt, latitud, longitud, "Origen");
        publicar(nueva, "Selecciona un destino");
        elegirLugar(nueva, nueva.destinoTxt, latitud + 0.05, longitud, "Destino");
        publicar(nueva, "Selecciona una fecha válida. Recuerda que debe ser una fecha posterior a la actual");
        // A departure two minutes in the past is refused with the same message as a missing date.
        Calendar antes = Calendar.getInstance();
        antes.add(Calendar.MINUTE, -2);
        nueva.onDateSet(null, antes.get(Calendar.YEAR), antes.get(Calendar.MONTH), antes.get(Calendar.DATE));
        nueva.onTimeSet(null, antes.get(Calendar.HOUR_OF_DAY), antes.get(Calendar.MINUTE), 0);
        publicar(nueva, "Selecciona una fecha válida. Recuerda que debe ser una fecha posterior a la actual");
        elegirSalida(nueva, mananaALas(9, 0));
        // The spinner's default position 0 counts as no seats; position 1 passes this check.
        publicar(nueva, "Selecciona asientos disponibles");
        ((Spinner) nueva.findViewById(R.id.spinnerAsientos)).setSelection(1);
        publicar(nueva, "Necesitas aceptar las políticas de cancelación");

        // No failed publish left a route on the server, and the form stays open.
        assertTrue(rutasDe(usuario).isEmpty());
        assertFalse(nueva.isFinishing());
    }
}
