/*
 * Binds an array of route ParseObjects to list rows showing the driver's photo, departure time, an
 * origin–destination label, free seats and a price. Rows are recycled through a Holder kept as the
 * row tag. Free seats come from Utils.calculaAsientos. The price is getPrecio's sum over the
 * route's stops plus the banderazo field of the App instance, reached through the Activity's
 * Application. The departure time is written with hand-built Spanish weekday and month
 * abbreviations indexed by Calendar fields.
 */
package com.norrotia.carpool.Adaptadores;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrotia.carpool.App.App;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Utils.Utils;
import com.bumptech.glide.Glide;
import com.parse.ParseFile;
import com.parse.ParseObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class RutaAdapter extends ArrayAdapter<ParseObject> {

    private final Activity context;
    private ParseObject[] data;
    Double precioRuta = 0.0;
    private int layoutResourceId;
    private Utils util;
    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December, so the twelve
     * entries map one to one.
     */
    private String meses[] = {"ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic"};
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday. dias[1] is
     * therefore "dom" and dias[7] is "sáb", and index 0 is never reached.
     */
    private String[] dias = {"sáb","dom", "lun", "mar", "mié", "jue", "vie", "sáb"};

    public RutaAdapter(Activity context, int layoutResourceId, ParseObject[] data) {

        super(context, layoutResourceId, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = layoutResourceId;
        // Built with the Activity; here it is used only to count a route's free seats.
        util = new Utils(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        Holder holder;

        if (row == null) {

            LayoutInflater inflater = context.getLayoutInflater();

            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();

            holder.fotoPerfil = (CircleImageView) row.findViewById(R.id.fotoPerfil);
            holder.horarioTxt = (TextView) row.findViewById(R.id.itemHorarioTxt);
            holder.rutaTxt = (TextView) row.findViewById(R.id.rutaTxt);
            holder.asientosDisponiblesTxt = (TextView) row.findViewById(R.id.asientosDisponiblesTxt);
            holder.precioViajeTxt = (TextView) row.findViewById(R.id.precioViajeTxt);
            row.setTag(holder);

        } else {

            holder = (Holder) row.getTag();

        }


        // Each route must carry a "conductor" object, since it is dereferenced without a check.
        // When the driver has no photo, any image Glide left on a recycled row is cleared.
        if(data[position].getParseObject("conductor").getParseFile("fotoPerfil") != null) {

            ParseFile imagen = data[position].getParseObject("conductor").getParseFile("fotoPerfil");
            Glide.with(context).load(imagen.getUrl()).into(holder.fotoPerfil);
            Log.i("Foto", ""+imagen.getUrl());
        } else Glide.clear(holder.fotoPerfil);

        // Seat text appears only when the route offers seats, else it is cleared. The singular
        // wording is used only when exactly one seat is free.
        if(data[position].getInt("asientos") > 0) {

            // The "asientos" field only gates whether the text is shown; the number displayed is
            // whatever calculaAsientos derives from the whole route.
            int disponibles = util.calculaAsientos(data[position]);

            if(disponibles == 1) {

                holder.asientosDisponiblesTxt.setText(disponibles + " asiento disponible.");

            } else {

                holder.asientosDisponiblesTxt.setText(disponibles + " asientos disponibles.");
            }

        } else holder.asientosDisponiblesTxt.setText("");

        // The label and price both need origin and destination, and each stop must hold a
        // "direccion" string to split. Only the text before the first comma is kept, so "Centro,
        // Ciudad" shows as "Centro".
        if(data[position].getParseObject("origen") != null && data[position].getParseObject("destino") != null) {

            String origenString = data[position].getParseObject("origen").getString("direccion");
            String origen[] = origenString.split(",");
            String destinoString = data[position].getParseObject("destino").getString("direccion");
            String destino[] = destinoString.split(",");

            //Obtenemos el precio de la ruta
            DecimalFormat df2 = new DecimalFormat( ".##" );
            App app = (App) context.getApplication();
            // The stop sum plus the flat banderazo. With DecimalFormat(".##") there are at most
            // two decimals and no forced integer digit: 50.0 shows "$50", 45.5 shows "$45.5" and
            // 0.75 shows "$.75".
            double precio = getPrecio(data[position]) + app.banderazo;
            holder.precioViajeTxt.setText("$" + df2.format(precio));

            holder.rutaTxt.setText(origen[0].trim() + " - " + destino[0].trim());
        }


        if(data[position].getDate("fechaSalida") != null) {

            // The calendar uses the device's default time zone, so the hour and weekday shown are
            // local.
            Calendar horario = Calendar.getInstance(); // creates calendar
            horario.setTime(data[position].getDate("fechaSalida")); // sets calendar time/date

            // HH gives a 24-hour clock. A Friday departure in March at 14:05 renders as "14:05 vie
            // <day of month> de mar".
            SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm");
            String hora = formatoHora.format(horario.getTime());

            holder.horarioTxt.setText(hora+" "+dias[horario.get(Calendar.DAY_OF_WEEK)]+" "+horario.get(Calendar.DATE)+" de "+meses[horario.get(Calendar.MONTH)]);
        }

        return row;
    }

    /**
     * Builds the list origin, then escala1 to escala3 where present, then destination, and adds
     * each stop's "precioAcumulado". Origin 0, escala2 20 and destination 35 give 55. Origin and
     * destination are dereferenced without a check here, which is why getView calls this only
     * after testing both.
     */
    public double getPrecio(ParseObject ruta) {

        ArrayList<ParseObject> paradas = new ArrayList<>();

        //Obtenemos el origen y destino de la ruta
        ParseObject origen = ruta.getParseObject("origen");
        ParseObject destino = ruta.getParseObject("destino");

        double posiblePrecio = 0;

        //Agregamos el origen al array de paradas
        paradas.add(origen);

        //Agregamos las escalas de la ruta al array de paradas
        for(int i = 1; i < 4; i++) {

            if(ruta.getParseObject("escala"+i) != null) {

                paradas.add(ruta.getParseObject("escala"+i));
            }
        }

        //Agregamos el destino de la ruta al array de paradas
        paradas.add(destino);


        // With no stopovers the list has just two entries, origin and destination.
        for(int i = 0; i < paradas.size(); i++) {

            double precioAcumulado = paradas.get(i).getDouble("precioAcumulado");
            posiblePrecio = posiblePrecio + precioAcumulado;
        }

        return posiblePrecio;
    }

    /**
     * Per-row cache of child views, stored as the row tag.
     */
    static class Holder {

        CircleImageView fotoPerfil;
        TextView horarioTxt;
        TextView rutaTxt;
        TextView asientosDisponiblesTxt;
        TextView precioViajeTxt;

    }
}
