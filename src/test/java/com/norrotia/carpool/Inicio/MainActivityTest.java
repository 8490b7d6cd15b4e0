/*
 * Tests the login screen: without a session it shows the form, and with one it moves straight to
 * the route search. It also checks that a good login subscribes the device to the user's push
 * channel. A wrong password shows an error dialog and leaves the form usable.
 */
package com.norrotia.carpool.Inicio;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The next intent the activity started, or null when it started none.
     */
    private static Intent siguiente(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sinSesionMuestraElFormularioYRegistrarmeAbreValidarCorreo() {
        // Robolectric creates the manifest's application class, so App's setup has run before any
        // activity here is built.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No session means the screen stays open to show the form.
        assertTrue(!main.isFinishing());
        main.findViewById(R.id.registrarmeLyt).performClick();
        assertEquals(ValidarCorreoActivity.class.getName(), siguiente(main).getComponent().getClassName());
    }

    @Test
    public void conSesionSigueABuscarRuta() throws Exception {
        // usuarioNuevo leaves its user logged in, which is the session MainActivity finds.
        Pruebas.usuarioNuevo("Sesion");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(BuscarRutaActivity.class.getName(), siguiente(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void iniciarSesionUneElCanalDelUsuarioYAbreBuscarRuta() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Login");
        String correo = usuario.getUsername();
        String id = usuario.getObjectId();
        // Logging out makes MainActivity show the form instead of skipping to the search.
        ParseUser.logOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((EditText) main.findViewById(R.id.correoEdtTxt)).setText(correo);
        ((EditText) main.findViewById(R.id.passwordEdtTxt)).setText("secreta1");
        main.findViewById(R.id.iniciarSesionLyt).performClick();
        // Login is asynchronous, so the test waits for the screen to close before checking what it
        // started.
        esperar(() -> main.isFinishing());

        assertEquals(BuscarRutaActivity.class.getName(), siguiente(main).getComponent().getClassName());
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
        // The installation's "channels" list must hold "user_" followed by the user's id, so
        // pushes meant for this user reach this device.
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("user_" + id));
    }

    @Test
    public void contrasenaEquivocadaMuestraElFalloYSeQueda() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Fallo");
        ParseUser.logOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((EditText) main.findViewById(R.id.correoEdtTxt)).setText(usuario.getUsername());
        ((EditText) main.findViewById(R.id.passwordEdtTxt)).setText("otra");
        main.findViewById(R.id.iniciarSesionLyt).performClick();
        // The latest dialog may at first be a progress dialog, so the wait is for a showing dialog
        // that has the textoCerrar view of the error message.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.textoCerrar) != null);

        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals("Fall\u00f3 registro, intenta de nuevo.", ((TextView) dialogo.findViewById(R.id.textoCerrar)).getText().toString());
        assertTrue(!main.isFinishing());
        // The login button is enabled again after the failure, so the user can retry.
        assertTrue(main.findViewById(R.id.iniciarSesionLyt).isEnabled());
        assertEquals(null, ParseUser.getCurrentUser());
    }
}
