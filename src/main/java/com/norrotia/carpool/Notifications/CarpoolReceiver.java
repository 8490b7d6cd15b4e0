package com.norrotia.carpool.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.TaskStackBuilder;

import com.norrotia.carpool.Activities.CargaRutaActivity;
import com.norrotia.carpool.Inicio.MainActivity;
import com.norrotia.carpool.ProxSalidas.ProxSalidasActivity;
import com.norrotia.carpool.R;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

//Clase que recive las notificaiones push.
public class CarpoolReceiver extends ParsePushBroadcastReceiver {
    //Metodo sobreescrito para personalizar el comportamiento.
    @Override
    protected void onPushReceive(Context mContext, Intent intent) {
        // Any JSONException drops the whole push and no notification is shown. A missing "alert"
        // causes this, and so does a missing "id_ruta" on a "rating" push.
        try {
            //obtnemos la informacion que se mando.
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            System.out.println("PRUEBA PUSH: " + json.toString());

            //Creamos un pila de "atras" para la notificacion
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            //Vista que se abrira al tocar la notificacion, por defecto la principal.
            Intent resultIntent = new Intent(mContext, MainActivity.class);
            //Agregamos las vistas extras por las cuales podremos navegar por la pila.
            stackBuilder.addParentStack(MainActivity.class);
            //Verificamos el tipo de push recibido para asignar que vista se cargara.
            if (json.has("id_ruta") && !json.has("vista")){
                // A push with "id_ruta" and no "vista" opens that route, and the id is passed on
                // as the "objectId" extra.
                resultIntent = new Intent(mContext, CargaRutaActivity.class);
                resultIntent.putExtra("objectId", json.getString("id_ruta"));
                stackBuilder.addParentStack(CargaRutaActivity.class);
            } else if (json.has("vista")){
                // A "rating" push opens the route with the "reciver" flag set. It still requires
                // "id_ruta"; without it getString throws and the push is dropped.
                if (json.getString("vista").equals("rating")){
                    resultIntent = new Intent(mContext, CargaRutaActivity.class);
                    resultIntent.putExtra("reciver", true);
                    resultIntent.putExtra("objectId", json.getString("id_ruta"));
                    stackBuilder.addParentStack(CargaRutaActivity.class);
                } else {
                    // Any other "vista" value opens upcoming departures. A push with neither key
                    // keeps the MainActivity default.
                    resultIntent = new Intent(mContext, ProxSalidasActivity.class);
                    resultIntent.putExtra("reciver", true);
                    stackBuilder.addParentStack(ProxSalidasActivity.class);
                }
            }
            // The id is the last five digits of the current millisecond time, so a time ending in
            // ...98765 gives 98765. Ids always fall in 0..99999 and repeat every 100000 ms; a
            // repeated id replaces the notification that holds it.
            long time = new Date().getTime();
            String tmpStr = String.valueOf(time);
            String last5Str = tmpStr.substring(tmpStr.length() - 5);
            int mNotificationId = Integer.valueOf(last5Str);

            stackBuilder.addNextIntent( resultIntent );
            // The notification's id is also the request code, so each notification keeps its own
            // pending intent and extras: an earlier one still opens its own route.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent( mNotificationId , PendingIntent.FLAG_UPDATE_CURRENT );
            // Creamos el Builder de la notificación
            //Asiganos los eventos que notificara la notificacion
            Notification notification = new Notification.Builder(mContext)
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
                    .setStyle(new Notification.BigTextStyle().bigText(json.getString("alert")))
                    //Asignamos el sonido a ejecutar en una notificacion, getDefaultUri, lo obtiene
                    //TYPE_NOTIFICATION lo establece como tono de notificacion
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    //definimos que vibre y suene por defecto
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    //asignamos el icono de la aplicacion a mostrar
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                    //establecemos la descripción de la notificación
                    .setContentText(json.getString("alert"))
                    .build();

            // Obtenemos una instancia del Servicio de Notificación
            NotificationManager mNotifyMgr =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notificación . mNotificationId es un número entero
            // diferente para cada notificación que se lanza
            mNotifyMgr.notify(mNotificationId, notification);
        }
        catch( JSONException e ){
            System.out.println("PRUEBA PUSH ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
