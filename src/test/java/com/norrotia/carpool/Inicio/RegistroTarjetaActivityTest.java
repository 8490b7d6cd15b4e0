/*
 * Drives the card-registration screen under Robolectric against a running Parse server, then
 * checks what the server stored. Each test first creates a fresh user with Pruebas.usuarioNuevo
 * and only then builds the activity. guardar fills the form through its views and returns the
 * dialog message. delServidor re-reads the user from the server, and tarjetaPorDefecto queries the
 * StripeCustomer class over REST to find the customer's default source. Server writes can land
 * after the screen finishes, so assertions on saved fields follow a condition passed to esperar.
 */
package com.norrotia.carpool.Inicio;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistroTarjetaActivityTest {

    /**
     * Selects every item whose text equals valor, so the last match wins. If no item matches, the
     * spinner keeps its current selection.
     */
    private static void elegir(Spinner spinner, String valor) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(valor)) spinner.setSelection(i);
        }
    }

    /** Fills the card form (this screen's or EditarTarjetaActivity's), taps save and answers the message shown. */
    static String guardar(Activity a, String numero, String mes, String anio, String cvc) {
        ((EditText) a.findViewById(R.id.numeroEdtTxt)).setText(numero);
        elegir(a.findViewById(R.id.expMonth), mes);
        elegir(a.findViewById(R.id.expYear), anio);
        ((EditText) a.findViewById(R.id.cvc)).setText(cvc);
        a.findViewById(R.id.guardarLyt).performClick();
        // The message comes from the latest alert dialog, which tells which validation rejected
        // the form or that saving went ahead.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Re-reads the user from the server rather than using the cached current user. It turns the
     * checked ParseException into an AssertionError, so lambdas and assertions can call it without
     * a throws clause and a failed lookup fails the test with its cause.
     */
    static ParseUser delServidor(String id) {
        try {
            return ParseUser.getQuery().get(id);
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's default card of a customer, read with the master key as Stripe's dashboard would. */
    private static String tarjetaPorDefecto(String customerId) throws Exception {
        // The where clause is JSON matching customerId exactly, and it must be URL-encoded to
        // travel in the query string.
        String where = URLEncoder.encode("{\"customerId\":\"" + customerId + "\"}", "UTF-8");
        HttpURLConnection conexion = (HttpURLConnection) new URL("http://localhost:1337/parse/classes/StripeCustomer?where=" + where).openConnection();
        conexion.setRequestProperty("X-Parse-Application-Id", "carpool");
        // The master-key header lets the REST request read the class regardless of its access
        // rules.
        conexion.setRequestProperty("X-Parse-Master-Key", "carpool-master-key");
        try (InputStream respuesta = conexion.getInputStream()) {
            String json = new String(respuesta.readAllBytes(), "UTF-8");
            // Takes defaultSource from the first result row. If no row matches, getJSONObject(0)
            // throws and the test fails.
            return new JSONObject(json).getJSONArray("results").getJSONObject(0).getString("defaultSource");
        }
    }

    @Test
    public void tarjetaValidaQuedaEnElUsuarioYSigueAAuto() throws Exception {
        String id = Pruebas.usuarioNuevo("Tarjeta").getObjectId();
        RegistroTarjetaActivity activity = Robolectric.buildActivity(RegistroTarjetaActivity.class).setup().get();

        // Month and year must equal spinner items exactly, or elegir leaves the previous selection
        // in place.
        guardar(activity, "4242424242424242", "12", "2030", "123");
        // The screen finishes and starts the vehicle screen before the server has the flag, so
        // tarjetaCompleta is awaited separately below.
        esperar(activity::isFinishing);
        assertEquals(RegistroAutoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        esperar(() -> delServidor(id).getBoolean("tarjetaCompleta"));

        ParseUser usuario = delServidor(id);
        assertEquals("4242", usuario.getString("paymentMethod"));
        assertTrue(usuario.getString("customer_id").startsWith("cus_"));
        // The token saved on the user must be the same source that the customer record holds as
        // its default.
        assertEquals(usuario.getString("stripeToken"), tarjetaPorDefecto(usuario.getString("customer_id")));
        assertTrue(usuario.getBoolean("registroCompleto"));
    }

    @Test
    public void masTardeCompletaElRegistroSinTarjeta() throws Exception {
        String id = Pruebas.usuarioNuevo("SinTarjeta").getObjectId();
        RegistroTarjetaActivity activity = Robolectric.buildActivity(RegistroTarjetaActivity.class).setup().get();

        // Skipping the card still moves on to the vehicle screen and completes the registration,
        // but it leaves tarjetaCompleta false and paymentMethod unset.
        activity.findViewById(R.id.mastarde).performClick();
        assertEquals(RegistroAutoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        esperar(() -> delServidor(id).getBoolean("registroCompleto"));
        assertFalse(delServidor(id).getBoolean("tarjetaCompleta"));
        assertNull(delServidor(id).getString("paymentMethod"));
    }

    @Test
    public void cadaDatoInvalidoMuestraSuMensajeYNoGuardaNada() throws Exception {
        String id = Pruebas.usuarioNuevo("Invalida").getObjectId();
        RegistroTarjetaActivity activity = Robolectric.buildActivity(RegistroTarjetaActivity.class).setup().get();

        // All five attempts use one activity. Each rejected save leaves the screen open, so the
        // next call refills the same form.
        assertEquals("Llene todos los campos.", guardar(activity, "", "12", "2030", "123"));
        // Choosing the item "MES" counts as a missing field, just like an empty number.
        assertEquals("Llene todos los campos.", guardar(activity, "4242424242424242", "MES", "2030", "123"));
        // This number differs from the accepted one only in its last digit.
        assertEquals("El n\u00famero de la tarjeta no es valido.", guardar(activity, "4242424242424241", "12", "2030", "123"));
        assertEquals("La fecha de expiraci\u00f3n de la tarjeta no es valida.", guardar(activity, "4242424242424242", "1", "2026", "123"));
        assertEquals("El c\u00f3digo cvc no es valido.", guardar(activity, "4242424242424242", "12", "2030", "12"));

        // No rejected attempt may finish the screen or create a customer on the server.
        assertFalse(activity.isFinishing());
        assertNull(delServidor(id).getString("customer_id"));
    }

    @Test
    public void conTarjetaPreviaPreguntaSiReemplazarlaYCancelarSale() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("ConTarjeta");
        // The saved paymentMethod makes the screen open the replace-card dialog as soon as it is
        // set up.
        usuario.put("paymentMethod", "4242");
        usuario.save();
        RegistroTarjetaActivity activity = Robolectric.buildActivity(RegistroTarjetaActivity.class).setup().get();

        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals("Ya tienes un m\u00e9todo de pago registrado \u00bfdeseas modificarlo?",
                ((TextView) dialogo.findViewById(R.id.textoCerrar)).getText().toString());
        // Cancelling the replacement leaves the screen instead of showing the form.
        dialogo.findViewById(R.id.cancelarLyt).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void insertSripeHaceDefaultLaTarjetaDada() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Default");
        // The customer and both sources are created directly through the cloud functions, so only
        // insertSripe decides which card ends up as the default.
        Map<String, Object> cliente = ParseCloud.callFunction("createStripeCustomer",
                Collections.<String, Object>singletonMap("email", usuario.getEmail()));
        String customerId = cliente.get("id").toString();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("customer_id", customerId);
        params.put("cardToken", "tok_1111_primera");
        ParseCloud.callFunction("createStripeSource", params);
        params.put("cardToken", "tok_4444_segunda");
        Map<String, Object> segunda = ParseCloud.callFunction("createStripeSource", params);
        // customer_id is only put on the locally cached current user, without saving, before the
        // activity is built.
        ParseUser.getCurrentUser().put("customer_id", customerId);
        RegistroTarjetaActivity activity = Robolectric.buildActivity(RegistroTarjetaActivity.class).setup().get();

        activity.insertSripe(segunda.get("id").toString());
        // Once the latest alert dialog is no longer showing, the default is read from the server.
        esperar(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(segunda.get("id"), tarjetaPorDefecto(customerId));
    }
}
