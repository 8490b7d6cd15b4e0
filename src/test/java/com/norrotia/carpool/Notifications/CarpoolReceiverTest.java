/*
 * Sends Parse push broadcasts to the app's receiver under Robolectric and checks the notification
 * each one posts. recibir clears notifications, broadcasts the JSON payload, runs the main looper
 * and returns the first posted notification, or null. alTocar gives the screen that tapping it
 * opens. The vista field picks the screen, id_ruta reaches it as objectId, and a payload without
 * alert posts nothing.
 */
package com.norrotia.carpool.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import com.norrotia.carpool.Activities.CargaRutaActivity;
import com.norrotia.carpool.Inicio.MainActivity;
import com.norrotia.carpool.ProxSalidas.ProxSalidasActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarpoolReceiverTest {

    /** Delivers a push as Parse does (the manifest's receiver) and returns the notification it posts, or null. */
    private static Notification recibir(String datos) {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificaciones = app.getSystemService(NotificationManager.class);
        notificaciones.cancelAll();
        // The broadcast is limited to the app's own package, and the payload travels as the
        // com.parse.Data string extra.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", datos));
        // The receiver runs on the main looper, so the looper must be idled before notifications
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> todas = shadowOf(notificaciones).getAllNotifications();
        // Null here means the push posted no notification at all.
        return todas.isEmpty() ? null : todas.get(0);
    }

    /** The screen that tapping the notification opens. */
    private static Intent alTocar(Notification notificacion) {
        // The last intent of the content stack is the screen that ends up on top.
        Intent[] pila = shadowOf(notificacion.contentIntent).getSavedIntents();
        return pila[pila.length - 1];
    }

    @Test
    public void pushConIdRutaMuestraElAvisoYAbreEsaRuta() {
        Notification notificacion = recibir("{\"alert\":\"Tu ruta cambió\",\"id_ruta\":\"rutaA1\"}");

        assertEquals("Tu ruta cambió", notificacion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent destino = alTocar(notificacion);
        assertEquals(CargaRutaActivity.class.getName(), destino.getComponent().getClassName());
        assertEquals("rutaA1", destino.getStringExtra("objectId"));
        // Without a vista, the route screen opens without the reciver flag.
        assertTrue(!destino.getBooleanExtra("reciver", false));

        // A push for another route before the first is tapped: each notification opens its own route.
        assertEquals("rutaA2", alTocar(recibir("{\"alert\":\"Otra ruta\",\"id_ruta\":\"rutaA2\"}")).getStringExtra("objectId"));
        assertEquals("rutaA1", alTocar(notificacion).getStringExtra("objectId"));
    }

    @Test
    public void laVistaEligeLaPantallaYSinAlertaNoHayAviso() {
        Intent calificar = alTocar(recibir("{\"alert\":\"Califica\",\"vista\":\"rating\",\"id_ruta\":\"rutaB2\"}"));
        assertEquals(CargaRutaActivity.class.getName(), calificar.getComponent().getClassName());
        assertEquals("rutaB2", calificar.getStringExtra("objectId"));
        // Unlike a plain route push, the rating view sets the reciver flag on the route screen.
        assertTrue(calificar.getBooleanExtra("reciver", false));

        Intent otra = alTocar(recibir("{\"alert\":\"Nuevo pasajero\",\"vista\":\"pasajero\",\"id_ruta\":\"rutaC3\"}"));
        assertEquals(ProxSalidasActivity.class.getName(), otra.getComponent().getClassName());
        assertTrue(otra.getBooleanExtra("reciver", false));

        // With neither vista nor id_ruta, tapping opens MainActivity.
        Intent ninguna = alTocar(recibir("{\"alert\":\"Hola\"}"));
        assertEquals(MainActivity.class.getName(), ninguna.getComponent().getClassName());

        // Without alert no notification is posted, even when a route id is present.
        assertNull(recibir("{\"id_ruta\":\"rutaD4\"}"));
    }
}
