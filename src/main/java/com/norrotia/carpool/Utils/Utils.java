/*
 * Schedules local alarm broadcasts for route events, works out free seats on a route and asks a
 * Parse Cloud function for a payment. Both notification methods build the same broadcast intent
 * with extras, key it by the route's objectId and use CalcularFechas to split the gap between two
 * dates into days, hours, minutes and seconds, which are then added to the present moment. The
 * Context given to the constructor is shared by every method that needs it: the alarm service,
 * pending intents, the progress dialog and toasts. metodoPago returns at once; the payment result
 * arrives later in a callback that marks the history object paid.
 */
package com.norrotia.carpool.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    /**
     * Needed by the notification and payment methods; calculaAsientos and CalcularFechas never
     * touch it.
     */
    Context context;

    public Utils(Context context){
        this.context = context;
    }

    /**
     * Subtracts reserved seats from total seats and clamps at zero, so 4 seats with 6 reserved
     * gives 0 rather than -2.
     */
    public int calculaAsientos(ParseObject ruta){
        int disponibles = ruta.getInt("asientos") - ruta.getInt("asientosReservados");
        if(disponibles < 0){
            disponibles = 0;
        }
       return disponibles;
    }

    /**
     * Sets the alarm at the present time plus (eventDate - currentDate). This equals eventDate only
     * when currentDate is the current time.
     */
    public void localNotifications(Date currentDate, Date eventDate, String alert, int vista, String objectId, String tipo) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");

        notificationIntent.putExtra("alert",alert);
        notificationIntent.putExtra("vista",vista);
        notificationIntent.putExtra("objectId",objectId);
        // A false flag and an empty legend mark a plain notification;
        // localNotificationsValidations sends true and the given legend in the same two extras.
        notificationIntent.putExtra("validations",false);
        notificationIntent.putExtra("validationsLeyenda","");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The request code comes from the route's objectId, in both notification methods, so each
        // route keeps its own alarm and a later call for the same route replaces the one set
        // before it. FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, objectId.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();

        // The four parts are added to the present moment in turn. An eventDate earlier than
        // currentDate gives negative parts and an alarm time already gone.
        ArrayList<Long> diferencia = CalcularFechas(currentDate, eventDate);
        int dias = diferencia.get(0).intValue();
        int horas = diferencia.get(1).intValue();
        int minutos = diferencia.get(2).intValue();
        int segundos = diferencia.get(3).intValue();

        cal.add(Calendar.DATE, dias);
        cal.add(Calendar.HOUR, horas);
        cal.add(Calendar.MINUTE, minutos);
        cal.add(Calendar.SECOND, segundos);

        System.out.println("DIFERENCIA DE TIEMPO: " + "DIAS: " + dias + " -HORAS: " + horas + " --MINUTOS: " + minutos + " --SEGUNDOS: " + segundos);
        System.out.println("FECHA ACTUAL: " + currentDate + "---FECHA COMPARAR: " + eventDate);
        System.out.println("objectId" + objectId);
        System.out.println("FECHA ALARMA: " + cal.getTime() + "   tipo: " + tipo );

        // RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when the alarm
        // fires.
        am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
    }

    public void localNotificationsValidations(Date currentDate, Date eventDate, String alert, int vista, String objectId, String leyenda, String tipo) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");

        notificationIntent.putExtra("alert",alert);
        notificationIntent.putExtra("vista",vista);
        notificationIntent.putExtra("objectId",objectId);
        notificationIntent.putExtra("validations",true);
        notificationIntent.putExtra("validationsLeyenda",leyenda);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Both methods use the same action, category and request code for a given objectId, so the
        // system matches them to one PendingIntent. A call from either method replaces the alarm
        // and extras left by the other for that route.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, objectId.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();

        ArrayList<Long> diferencia = CalcularFechas(currentDate, eventDate);
        int dias = diferencia.get(0).intValue();
        int horas = diferencia.get(1).intValue();
        int minutos = diferencia.get(2).intValue();
        int segundos = diferencia.get(3).intValue();

       cal.add(Calendar.DATE, dias);
        cal.add(Calendar.HOUR, horas);
        cal.add(Calendar.MINUTE, minutos);
        cal.add(Calendar.SECOND, segundos);

        System.out.println("DIFERENCIA DE TIEMPO: " + "DIAS: " + dias + " -HORAS: " + horas + " --MINUTOS: " + minutos + " --SEGUNDOS: " + segundos);
        System.out.println("w ACTUAL: " + currentDate + "---FECHA COMPARAR: " + eventDate + "    tipo:  " + tipo);
        System.out.println("objectId" + objectId);

        System.out.println("FECHA ALARMA: " + cal.getTime() + "  tipo:  "  + tipo );

        // A gap under one minute, or a past eventDate, sets no alarm.
        if(dias > 0 || horas > 0 || minutos > 0){
            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);

        }
    }

    /**
     * Splits eventDate - currentDate into [days, hours, minutes, seconds]; for example, 93,784,000
     * ms gives [1, 2, 3, 4]. Milliseconds are dropped, and a negative gap makes every nonzero part
     * negative.
     */
    public ArrayList<Long> CalcularFechas(Date currentDate, Date eventDate) {

        ArrayList<Long> diffComplete = new ArrayList<>();

        // Integer division truncates toward zero, so a gap of -90,000 ms gives [0, 0, -1, -30]
        // rather than borrowing from a larger unit.
        long diff = eventDate.getTime() - currentDate.getTime();

        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int, so this constant does not
        // overflow before the long division.
        long diffDays = diff / (24 * 60 * 60 * 1000);

        diffComplete.add(diffDays);
        diffComplete.add(diffHours);
        diffComplete.add(diffMinutes);
        diffComplete.add(diffSeconds);

        return diffComplete;
    }

    /**
     * Only pasajeroRuta's objectId is sent, and total is passed unchanged as the amount. The
     * dialog is shown as not cancelable, so it stays up until the callback closes it.
     */
    public void metodoPago(double total, final ParseObject historial, ParseObject pasajeroRuta, ParseUser user){
        //pedir paga
        final ProgressDialog progressDialog =  ProgressDialog.show(context, "", "Espere por favor", false, false);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("amount", total);
        params.put("customer_id", user.getString("customer_id"));
        params.put("service_id", pasajeroRuta.getObjectId());
        params.put("email",user.getEmail());
        ParseCloud.callFunctionInBackground("createStripeCharge", params, new FunctionCallback<Map<String, Object>>() {
            public void done(Map<String, Object> objeto, ParseException ex) {
                if (ex == null) {
                    // On success the charge id from the returned map is stored; saveEventually
                    // queues the save, so it can still go through after a dropped connection.
                    historial.put("pagado",true);
                    historial.put("charge", objeto.get("id"));
                    historial.saveEventually();
                    Toast.makeText(context, "Tu pago fue realizado correctamente", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "En este momento no se puede realizar el pago intente mas tarde", Toast.LENGTH_LONG).show();
                }
                // Runs on both success and failure, so the dialog never stays open after the cloud
                // call returns.
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        });
    }

}
