/*
 * Robolectric tests of how CargaRutaActivity routes an incoming notification intent by its
 * objectId extra. Each test saves a real Ruta, opens the screen with the intent and waits for it
 * to finish. It then checks the next activity started and the route left in App. A known id leads
 * to RutaActivity, the extra "reciver" leads to BuscarRutaActivity for rating, and an unknown id
 * leads to MainActivity.
 */
package com.norrotia.carpool.Activities;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.Inicio.MainActivity;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.Ruta.RutaActivity;
import com.parse.ParseObject;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CargaRutaActivityTest {

    /**
     * Saves an active route a day ahead (86,400,000 ms) with three seats and a fresh driver named
     * "Conductor". It returns the server objectId that the intents carry.
     */
    private static String rutaNueva() throws Exception {
        ParseObject ruta = new ParseObject("Ruta");
        ruta.put("conductor", Pruebas.usuarioNuevo("Conductor"));
        ruta.put("fechaSalida", new Date(System.currentTimeMillis() + 86_400_000L));
        ruta.put("asientos", 3);
        ruta.put("estatus", "activa");
        ruta.save();
        return ruta.getObjectId();
    }

    /** Opens the screen as a notification does and returns the screen it goes on to. */
    private static Intent abrir(Intent notificacion) {
        // Built with the given intent as if from a notification; waiting on isFinishing lets the
        // screen's background lookup complete before the started intent is read.
        CargaRutaActivity carga = Robolectric.buildActivity(CargaRutaActivity.class, notificacion).setup().get();
        esperar(carga::isFinishing);
        return shadowOf(carga).getNextStartedActivity();
    }

    private static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void unaRutaExistenteAbreRutaActivity() throws Exception {
        String id = rutaNueva();

        Intent siguiente = abrir(new Intent().putExtra("objectId", id));

        assertEquals(RutaActivity.class.getName(), siguiente.getComponent().getClassName());
        // The route must be placed in App.ruta with its driver pointer readable, since the next
        // assertion reads the driver's nombre.
        assertEquals(id, app().ruta.getObjectId());
        assertEquals("Conductor", app().ruta.getParseUser("conductor").getString("nombre"));
    }

    @Test
    public void conReciverVaACalificarYUnIdDesconocidoVaAlInicio() throws Exception {
        String id = rutaNueva();

        // With reciver true the route goes to App.rutaComentario instead, and the extra is passed
        // on to BuscarRutaActivity.
        Intent calificar = abrir(new Intent().putExtra("objectId", id).putExtra("reciver", true));
        assertEquals(BuscarRutaActivity.class.getName(), calificar.getComponent().getClassName());
        assertTrue(calificar.getBooleanExtra("reciver", false));
        assertEquals(id, app().rutaComentario.getObjectId());

        // An id the server does not know sends the user to the launcher.
        Intent inicio = abrir(new Intent().putExtra("objectId", "noExiste123"));
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
    }
}
