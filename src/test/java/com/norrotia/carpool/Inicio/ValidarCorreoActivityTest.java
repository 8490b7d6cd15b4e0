/*
 * Drives the company-email check screen under Robolectric. validar types an address and taps
 * register. A known company domain stores the company in App.empresa and starts RegistroActivity,
 * and the test builds that screen from the captured intent to see what carries over. Empty,
 * malformed and unknown-domain addresses are each rejected with their own toast or dialog, and
 * none of them starts another screen.
 */
package com.norrotia.carpool.Inicio;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ValidarCorreoActivityTest {

    private static String texto(ValidarCorreoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void validar(ValidarCorreoActivity activity, String correo) {
        ((EditText) activity.findViewById(R.id.correoEmpresaEdtTxt)).setText(correo);
        activity.findViewById(R.id.registrarmeLyt).performClick();
    }

    @Test
    public void dominioDeEmpresaAbreRegistroConElCorreoFijo() {
        ValidarCorreoActivity activity = Robolectric.buildActivity(ValidarCorreoActivity.class).setup().get();
        // The header text arrives after setup, so the test waits for it before reading the other
        // two texts.
        esperar(() -> texto(activity, R.id.textocorreosolicito).equals("contacto@norrotia.com"));
        assertEquals("\u00bfTe quedaste sin avent\u00f3n?", texto(activity, R.id.textotequedaste));
        assertEquals("Ll\u00e9vate a tus compa\u00f1eros de trabajo y comparte los gastos.", texto(activity, R.id.textollevas));

        String correo = Pruebas.correoNuevo();
        validar(activity, correo);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
        // take it below.
        esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistroActivity.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("norrotia.com", ((App) activity.getApplication()).empresa.getString("dominio"));
        // Building RegistroActivity from the captured intent shows what the next screen receives:
        // the email filled in and not editable, and the company name set.
        RegistroActivity registro = Robolectric.buildActivity(RegistroActivity.class, siguiente).setup().get();
        EditText correoEdtTxt = registro.findViewById(R.id.correoEdtTxt);
        assertEquals(correo, correoEdtTxt.getText().toString());
        assertFalse(correoEdtTxt.isEnabled());
        assertEquals("Norrotia", ((EditText) registro.findViewById(R.id.empresaEdtTxt)).getText().toString());
    }

    @Test
    public void correoVacioMalFormadoODeDominioDesconocidoNoSigue() {
        ValidarCorreoActivity activity = Robolectric.buildActivity(ValidarCorreoActivity.class).setup().get();

        // The empty and malformed cases are rejected on the device with no wait. The unknown
        // domain needs the server's answer, hence esperar.
        validar(activity, "");
        assertEquals("Agrega un correo.", ShadowToast.getTextOfLatestToast());

        validar(activity, "nombre@sin-punto");
        assertEquals("Formato de correo invalido.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // System.nanoTime makes the domain unique, so no company on the server can match it.
        validar(activity, "nombre@desconocida" + System.nanoTime() + ".com");
        esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("No existe empresa"));
        assertEquals("No existe empresa con ese dominio, comunicate con el administrador.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A rejected domain must leave App.empresa null.
        assertNull(((App) activity.getApplication()).empresa);
    }
}
