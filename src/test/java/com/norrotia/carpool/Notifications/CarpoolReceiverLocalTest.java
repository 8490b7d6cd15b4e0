/*
 * Schedules local reminders through Utils and checks, with Robolectric's alarm and notification
 * shadows, when each alarm is due and which screen its notification opens. sonar fires the
 * earliest pending alarm through its PendingIntent, then runs the main looper so the receiver
 * posts the notification. It returns the last intent of that notification's content stack. The
 * view argument chooses the target screen, and localNotificationsValidations sets an alarm only
 * for gaps with days, hours or minutes.
 */
package com.norrotia.carpool.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import com.norrotia.carpool.Activities.CargaRutaActivity;
import com.norrotia.carpool.Inicio.MainActivity;
import com.norrotia.carpool.ProxSalidas.ProxSalidasActivity;
import com.norrotia.carpool.Utils.Utils;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarpoolReceiverLocalTest {
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HORA = 3_600_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmas = app.getSystemService(AlarmManager.class);
    private final NotificationManager notificaciones = app.getSystemService(NotificationManager.class);

    /** Fires the next alarm as the device would and returns the screen its notification opens. */
    private Intent sonar() throws PendingIntent.CanceledException {
        // Clearing first makes the single notification found afterwards the one this alarm posted.
        notificaciones.cancelAll();
        // getNextScheduledAlarm removes the alarm it returns, so each call fires a different one.
        shadowOf(alarmas).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> todas = shadowOf(notificaciones).getAllNotifications();
        assertEquals(1, todas.size());
        // The content intent holds a stack of intents, and its last entry is the screen shown on
        // top.
        Intent[] pila = shadowOf(todas.get(0).contentIntent).getSavedIntents();
        return pila[pila.length - 1];
    }

    @Test
    public void elRecordatorioSuenaALaHoraYAbreLaRuta() throws Exception {
        long ahora = System.currentTimeMillis();
        // 9 h 30 min 5 s: 9 × 3,600,000 + 30 × 60,000 + 5,000 = 34,205,000 ms.
        long hueco = 9 * HORA + 30 * 60_000L + 5_000L;
        new Utils(app).localNotifications(new Date(ahora), new Date(ahora + hueco), "Tu viaje sale en 8 horas",
                CarpoolReceiverLocal.cargaRutaActivity, "rutaL1", "8MENOSPASAJERO");
        long despues = System.currentTimeMillis();

        long hora = shadowOf(alarmas).peekNextScheduledAlarm().getTriggerAtMs();
        // localNotifications runs between the clock reads ahora and despues, so the trigger may
        // fall anywhere in that window shifted by hueco.
        assertTrue(hora >= ahora + hueco && hora <= despues + hueco);
        Intent destino = sonar();
        assertEquals("Tu viaje sale en 8 horas", shadowOf(notificaciones).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CargaRutaActivity.class.getName(), destino.getComponent().getClassName());
        assertEquals("rutaL1", destino.getStringExtra("objectId"));

        // Reminders of two routes: each keeps its alarm, and each notification opens its own route.
        new Utils(app).localNotifications(new Date(ahora), new Date(ahora + hueco), "Viaje 3", CarpoolReceiverLocal.cargaRutaActivity, "rutaL3", "8MENOSPASAJERO");
        // This reminder has no gap, so its alarm is the earliest and the first sonar below fires
        // it.
        new Utils(app).localNotifications(new Date(ahora), new Date(ahora), "Viaje 2", CarpoolReceiverLocal.cargaRutaActivity, "rutaL2", "8MENOSPASAJERO");
        // The first reminder's alarm was removed when it fired, so only these two remain.
        assertEquals(2, shadowOf(alarmas).getScheduledAlarms().size());
        sonar();
        Notification primera = shadowOf(notificaciones).getAllNotifications().get(0);
        // Firing the second alarm must not rewrite the first notification's intent, which must
        // still open rutaL2.
        assertEquals("rutaL3", sonar().getStringExtra("objectId"));
        Intent[] pila = shadowOf(primera.contentIntent).getSavedIntents();
        assertEquals("rutaL2", pila[pila.length - 1].getStringExtra("objectId"));
    }

    @Test
    public void laVistaEligeLaPantalla() throws Exception {
        Date ahora = new Date();
        Date luego = new Date(ahora.getTime() + 2 * HORA);
        Utils utils = new Utils(app);

        utils.localNotifications(ahora, luego, "Sales pronto", CarpoolReceiverLocal.proxSalidasActivity, "rutaL2", "MENOS8CONDUCTOR");
        Intent proximas = sonar();
        assertEquals(ProxSalidasActivity.class.getName(), proximas.getComponent().getClassName());
        // The upcoming-trips screen is opened with the reciver flag set.
        assertTrue(proximas.getBooleanExtra("reciver", false));

        // With a view value of 7, the notification opens MainActivity.
        utils.localNotifications(ahora, luego, "Aviso", 7, "rutaL3", "OTRO");
        assertEquals(MainActivity.class.getName(), sonar().getComponent().getClassName());
    }

    @Test
    public void conValidacionesSoloHayAlarmaSiElHuecoTieneDiasHorasOMinutos() {
        Utils utils = new Utils(app);
        Date ahora = new Date();

        // A 30-second gap holds no whole minute, so no alarm is set. A 48-hour gap (172,800,000
        // ms) sets one.
        utils.localNotificationsValidations(ahora, new Date(ahora.getTime() + 30_000L), "Segundos", 1000, "rutaV1", "leyenda", "SEGUNDOS");
        assertTrue(shadowOf(alarmas).getScheduledAlarms().isEmpty());

        utils.localNotificationsValidations(ahora, new Date(ahora.getTime() + 48 * HORA), "Dias", 1000, "rutaV1", "leyenda", "DIAS");
        assertEquals(1, shadowOf(alarmas).getScheduledAlarms().size());
    }
}
