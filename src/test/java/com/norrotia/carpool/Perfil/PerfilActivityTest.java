/*
 * Tests the profile screen with a real signed-up user. It checks the text and sections filled from
 * the user's data and first car, and that each tappable area starts the expected activity. It also
 * checks that logging out through the confirm dialog clears the session, the local route table and
 * the push channels. Robolectric records started intents instead of launching them, so helpers
 * click a view and read back the class name of the next one. The user's data arrives
 * asynchronously, so each test waits with esperar for a visible effect before asserting.
 */
package com.norrotia.carpool.Perfil;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.norrotia.carpool.Activities.AcercaActivity;
import com.norrotia.carpool.Inicio.MainActivity;
import com.norrotia.carpool.Inicio.RegistroAutoActivity;
import com.norrotia.carpool.Models.Ruta;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Utils.SQLiteHelper;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PerfilActivityTest {

    /**
     * Reads the view's text as a String; a cast failure is thrown if the id does not name a
     * TextView.
     */
    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes one intent from the shadow's started-activity queue, so clicks and reads
     * must alternate. A click that starts nothing leaves the queue empty, and getComponent then
     * fails.
     */
    private static String abre(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void muestraDatosTarjetaPrimerAutoEIdentificacionYSusEnlaces() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Ana");
        // Only the last four digits are stored; the screen masks the rest.
        usuario.put("paymentMethod", "1234");
        // This flag makes the identification section idEstaLyt visible.
        usuario.put("identificacion", true);
        // Shown as "4.5"; when the rating is 0, the screen shows a string resource instead, as the
        // next test checks.
        usuario.put("rating", 4.5);
        usuario.save();
        // The car is saved before the activity is built, so the profile's query finds it.
        ParseObject auto = Pruebas.autoNuevo(usuario);

        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        // The user's fetch fills the badge, then the rating.
        esperar(() -> perfil.findViewById(R.id.autoLyt).getVisibility() == View.VISIBLE && "4.5".equals(texto(perfil, R.id.calificacionesTxt)));

        assertEquals("ANA PRUEBA", texto(perfil, R.id.nombreTxt));
        assertEquals(usuario.getEmail(), texto(perfil, R.id.correoTxt));
        assertEquals("5512345678", texto(perfil, R.id.numeroTxt));
        assertEquals("4.5", texto(perfil, R.id.calificacionesTxt));
        assertEquals("**** **** **** 1234", texto(perfil, R.id.tarjetaTxt));
        // The car label is the brand, model and colour joined with spaces.
        assertEquals("Ford Fiesta Rojo", texto(perfil, R.id.nombreAuto));
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.idEstaLyt).getVisibility());

        perfil.findViewById(R.id.editarAutoImg).performClick();
        // Read directly instead of through abre, because the intent's extra must also be checked.
        Intent editarAuto = shadowOf(perfil).getNextStartedActivity();
        assertEquals(EditarAutoActivity.class.getName(), editarAuto.getComponent().getClassName());
        // The edit-car screen receives the car's objectId as the "objectId" extra.
        assertEquals(auto.getObjectId(), editarAuto.getStringExtra("objectId"));
        assertEquals(EditarPerfilActivity.class.getName(), abre(perfil, R.id.editarLyt));
        assertEquals(HistorialActivity.class.getName(), abre(perfil, R.id.historialServiciosLyt));
        assertEquals(ResenasActivity.class.getName(), abre(perfil, R.id.resenasTxt));
        assertEquals(AcercaActivity.class.getName(), abre(perfil, R.id.acercaDeTxt));
    }

    @Test
    public void sinAutoNiCalificacionMuestraLaSeccionParaAgregarAuto() throws Exception {
        // A new user has rating 0 and no car or card.
        Pruebas.usuarioNuevo("Beto");

        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        // Waits on autosLyt, the add-car section, which appears instead of the car card autoLyt.
        esperar(() -> perfil.findViewById(R.id.autosLyt).getVisibility() == View.VISIBLE);

        // A rating of 0 shows the no-ratings resource, not "0".
        assertEquals(perfil.getString(R.string.sin_calificaciones), texto(perfil, R.id.calificacionesTxt));
        assertEquals(perfil.getString(R.string.sin_tarjeta), texto(perfil, R.id.tarjetaTxt));
        assertEquals(View.GONE, perfil.findViewById(R.id.autoLyt).getVisibility());
        assertEquals(View.GONE, perfil.findViewById(R.id.idEstaLyt).getVisibility());
        // With no car, the add icon opens car registration.
        assertEquals(RegistroAutoActivity.class.getName(), abre(perfil, R.id.agregarAutoImg));
    }

    @Test
    public void cerrarSesionVaciaLaTablaLocalQuitaLosCanalesYAbreMain() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Ceci");
        ParseInstallation instalacion = ParseInstallation.getCurrentInstallation();
        // Subscribes the installation to this user's channel, which logout must remove.
        instalacion.put("channels", Arrays.asList("user_" + usuario.getObjectId()));
        instalacion.save();
        // Seeds the app's local SQLite table with one route, so the test can see it being emptied.
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        Ruta ruta = new Ruta();
        ruta.setObjectId("rutaLocal");
        ruta.setActiva("true");
        db.createRuta(ruta);
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        esperar(() -> perfil.findViewById(R.id.autosLyt).getVisibility() == View.VISIBLE);

        // Logout asks first; nothing is cleared until the dialog's accept button is clicked.
        perfil.findViewById(R.id.cerrarSesionLyt).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        dialogo.findViewById(R.id.aceptarLyt).performClick();

        // The session is already gone when the click returns.
        assertNull(ParseUser.getCurrentUser());
        assertTrue(perfil.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(perfil).getNextStartedActivity().getComponent().getClassName());
        assertTrue(db.getAllRutas().isEmpty());
        // The installation is saved asynchronously; the test waits until it has no unsaved changes
        // before reading it back.
        esperar(() -> !instalacion.isDirty());
        // fetch reloads from the server, so a null list proves the channels were removed there and
        // not only locally.
        assertNull(instalacion.fetch().getList("channels"));
    }
}
