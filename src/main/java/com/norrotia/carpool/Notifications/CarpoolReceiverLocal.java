package com.norrotia.carpool.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.norrotia.carpool.Activities.CargaRutaActivity;
import com.norrotia.carpool.Inicio.MainActivity;
import com.norrotia.carpool.ProxSalidas.ProxSalidasActivity;
import com.norrotia.carpool.R;

import java.util.Date;

/**
 * Shows a notification described by the broadcast's "alert", "vista" and "objectId" extras.
 * "vista" picks the screen opened on tap, using the codes below.
 */
public class CarpoolReceiverLocal extends BroadcastReceiver {
    /**
     * These are the values expected in the "vista" extra. Any other value opens MainActivity.
     */
    public static int proxSalidasActivity = 1000;
    public static int cargaRutaActivity = 1001;

    @Override
    public void onReceive(Context mContext, Intent intent) {
        String alert = "";
        String objectId = "";
        // -1 matches neither code, so a broadcast without extras opens MainActivity. A bundle
        // without "vista" gives getInt's default of 0, with the same result.
        int vista = -1;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            alert       = bundle.getString("alert");
            vista       = bundle.getInt("vista");
            objectId    = bundle.getString("objectId");
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        Intent resultIntent = new Intent(mContext, MainActivity.class);
        stackBuilder.addParentStack(MainActivity.class);

        if(vista == proxSalidasActivity){
            resultIntent = new Intent(mContext, ProxSalidasActivity.class);
            resultIntent.putExtra("reciver", true);
            stackBuilder.addParentStack(ProxSalidasActivity.class);
        }
        // The two codes differ, so at most one of these branches replaces the default target.
        if(vista == cargaRutaActivity){
            resultIntent = new Intent(mContext, CargaRutaActivity.class);
            resultIntent.putExtra("objectId", objectId);
            stackBuilder.addParentStack(CargaRutaActivity.class);
        }

        // The id is the last five digits of the millisecond time, so ...98765 gives 98765. Ids
        // stay within 0..99999 and repeat every 100000 ms.
        long time = new Date().getTime();
        String tmpStr = String.valueOf(time);
        String last5Str = tmpStr.substring(tmpStr.length() - 5);
        int mNotificationId = Integer.valueOf(last5Str);

        stackBuilder.addNextIntent( resultIntent );
        // The notification's id is also the request code, so each notification keeps its own
        // pending intent and extras: an earlier one still opens its own route.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent( mNotificationId , PendingIntent.FLAG_UPDATE_CURRENT );
        // Creamos el Builder de la notificación
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        //Asiganos los eventos que notificara la notificacion
        Notification notification = mBuilder
                //seleccionamos el icono de la notificaion
                .setSmallIcon(R.mipmap.iconpush)
                //establecemos el mensaje principal de la notificacion
                .setTicker("Bej")
                //Asignamos la hora mostrada en la notificacion
                .setWhen(0)
                //seleccionamos si se eliminara cuando toquen/se deslicen la notificacion
                .setAutoCancel(true)
                //seleccionamos el titulo principal de la notificacion
                .setContentTitle("Bej")
                //Asiganos que sucede al tocarla
                .setContentIntent(resultPendingIntent)
                .setStyle(new Notification.BigTextStyle().bigText(alert))
                //Asignamos el sonido a ejecutar en una notificacion, getDefaultUri, lo obtiene
                //TYPE_NOTIFICATION lo establece como tono de notificacion
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                //definimos que vibre y suene por defecto
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                //asignamos el icono de la aplicacion a mostrar
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                //establecemos la descripción de la notificación
                .setContentText(alert)
                .build();

        // Obtenemos una instancia del Servicio de Notificación
        NotificationManager mNotifyMgr =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notificación . mNotificationId es un número entero
        // diferente para cada notificación que se lanza
        mNotifyMgr.notify(mNotificationId, notification);

    }
}
