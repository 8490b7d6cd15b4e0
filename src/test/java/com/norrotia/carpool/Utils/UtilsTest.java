/*
 * Robolectric tests of Utils. One drives metodoPago with a saved PasajeroRuta and checks the
 * dialog, the failure toast, and that nothing is marked paid, either locally or on the server. The
 * other checks that CalcularFechas splits a time gap into days, hours, minutes and seconds.
 */
package com.norrotia.carpool.Utils;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.norrotia.carpool.Pruebas;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.Arrays;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void cobrarUnViajeSinPagoMuestraElFalloYNoLoMarcaPagado() throws Exception {
        ParseUser pasajero = Pruebas.usuarioNuevo("Pasajero");
        ParseObject pasajeroRuta = new ParseObject("PasajeroRuta");
        pasajeroRuta.put("pasajero", pasajero);
        pasajeroRuta.put("estatus", "activo");
        pasajeroRuta.put("precioTotal", 120.5);
        pasajeroRuta.save();
        Activity pantalla = Robolectric.buildActivity(Activity.class).setup().get();

        new Utils(pantalla).metodoPago(120.5, pasajeroRuta, pasajeroRuta, pasajero);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog is checked right after the call, but the toast only once esperar sees one.
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("En este momento no se puede realizar el pago intente mas tarde", ShadowToast.getTextOfLatestToast());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!pasajeroRuta.has("pagado"));
        // Fetches the row again from Parse, so a write of pagado on the server would also fail the
        // test.
        assertTrue(!ParseQuery.getQuery("PasajeroRuta").get(pasajeroRuta.getObjectId()).has("pagado"));
    }

    @Test
    public void calcularFechasPartaElHuecoEnDiasHorasMinutosYSegundos() {
        Utils utils = new Utils(RuntimeEnvironment.getApplication());
        Date inicio = new Date(1_000_000_000_000L);
        // 93,784,000 ms is 93,784 s: 86,400 (1 day) + 7,200 (2 h) + 180 (3 min) + 4 s, so the
        // result is [1, 2, 3, 4].
        Date despues = new Date(inicio.getTime() + 93_784_000L);

        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), utils.CalcularFechas(inicio, despues));
        // Swapping the dates negates every part instead of failing.
        assertEquals(Arrays.asList(-1L, -2L, -3L, -4L), utils.CalcularFechas(despues, inicio));
    }
}
