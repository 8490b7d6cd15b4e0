/*
 * Tests the card editing screen against the server. A user who already has a card is asked to
 * confirm the change; then the card is saved and the user gets a customer id, a card token and the
 * card's last four digits. Invalid input shows one message per field in turn and leaves the user
 * without a customer id. Filling and submitting the form goes through the guardar helper and
 * server reads through delServidor, both from RegistroTarjetaActivityTest.
 */
package com.norrotia.carpool.Inicio;

import static com.norrotia.carpool.Inicio.RegistroTarjetaActivityTest.delServidor;
import static com.norrotia.carpool.Inicio.RegistroTarjetaActivityTest.guardar;
import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditarTarjetaActivityTest {

    @Test
    public void conTarjetaPreviaPreguntaYLaCambia() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Cambio");
        // A stored paymentMethod is what makes the screen ask before replacing the card.
        usuario.put("paymentMethod", "4242");
        usuario.save();
        EditarTarjetaActivity activity = Robolectric.buildActivity(EditarTarjetaActivity.class).setup().get();

        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals("Ya tienes un m\u00e9todo de pago registrado \u00bfdeseas modificarlo?",
                ((TextView) dialogo.findViewById(R.id.textoCerrar)).getText().toString());
        // Accepting closes the dialog and leaves the form open for the new card.
        dialogo.findViewById(R.id.aceptarLyt).performClick();
        assertFalse(dialogo.isShowing());

        guardar(activity, "5555555555554444", "12", "2030", "123");
        esperar(activity::isFinishing);
        // Saving finishes in the background after the activity closes, so the test polls the
        // server until paymentMethod holds the new card's last four digits.
        esperar(() -> "4444".equals(delServidor(usuario.getObjectId()).getString("paymentMethod")));
        ParseUser guardado = delServidor(usuario.getObjectId());
        // The prefixes are the ones Stripe gives customer and card ids, showing both came back
        // from Stripe and were stored on the user.
        assertTrue(guardado.getString("customer_id").startsWith("cus_"));
        assertTrue(guardado.getString("stripeToken").startsWith("card_"));
        assertTrue(guardado.getBoolean("tarjetaCompleta"));
    }

    @Test
    public void cadaDatoInvalidoMuestraSuMensajeYNoGuardaNada() throws Exception {
        String id = Pruebas.usuarioNuevo("Invalida").getObjectId();
        EditarTarjetaActivity activity = Robolectric.buildActivity(EditarTarjetaActivity.class).setup().get();

        // guardar returns the message the screen shows; each line below breaks one field and fills
        // the others with values that otherwise pass.
        assertEquals("Llene todos los campos.", guardar(activity, "", "12", "2030", "123"));
        // This number differs from the one accepted in the next lines only in its last digit, so
        // the number check fails and the other fields pass.
        assertEquals("El n\u00famero de la tarjeta no es valido.", guardar(activity, "4242424242424241", "12", "2030", "123"));
        assertEquals("La fecha de expiraci\u00f3n de la tarjeta no es valida.", guardar(activity, "4242424242424242", "1", "2026", "123"));
        // A two-digit code is rejected as cvc.
        assertEquals("El c\u00f3digo cvc no es valido.", guardar(activity, "4242424242424242", "12", "2030", "12"));

        assertFalse(activity.isFinishing());
        // The server user has no customer_id, so none of the four attempts reached Stripe or saved
        // anything.
        assertNull(delServidor(id).getString("customer_id"));
    }
}
