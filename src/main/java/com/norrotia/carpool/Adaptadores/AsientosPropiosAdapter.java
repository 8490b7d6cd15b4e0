/*
 * Renders the user's reserved seats as rows showing the driver's photo, departure time, origin and
 * destination, free seats and trip price. getView reads everything through each reservation's
 * "ruta" pointer and that route's "conductor", "origen" and "destino" pointers. The shown price is
 * getPrecio's stop total plus the application's banderazo.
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

public class AsientosPropiosAdapter extends ArrayAdapter<ParseObject> {

    Double precioRuta = 0D;
    /**
     * Month abbreviations indexed by Calendar.MONTH, which runs from 0 for January to 11.
     */
    private String[] meses = {"ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic"};
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so entry 0
     * is never read.
     */
    private String[] dias = {"sáb", "dom", "lun", "mar", "mié", "jue", "vie", "sáb"};
    private final Activity context;
    private ParseObject[] data;
    int layoutResourceId;
    Utils utils;

    public AsientosPropiosAdapter(Activity context, int resource, ParseObject[] data) {
        super(context, resource, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = resource;
        // Computes the free-seat count shown in each row.
        utils = new Utils(context);
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        Holder holder;
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();

            holder.fotoPerfil = (CircleImageView) row.findViewById(R.id.fotoPerfil);
            holder.horarioTxt = (TextView) row.findViewById(R.id.horarioTxt);
            holder.rutaTxt = (TextView) row.findViewById(R.id.rutaTxt);
            holder.asientosDisponiblesTxt = (TextView) row.findViewById(R.id.asientosDisponiblesTxt);
            holder.precioViajeTxt = (TextView) row.findViewById(R.id.precioViajeTxt);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // Every reservation must have a "ruta", and that route a "conductor", "origen" and
        // "destino". They are dereferenced below without null checks.
        ParseObject rutaObjeto = data[position].getParseObject("ruta");


        if (rutaObjeto.getParseObject("conductor").getParseFile("fotoPerfil") != null) {
            ParseFile image = rutaObjeto.getParseObject("conductor").getParseFile("fotoPerfil");
            Glide.with(context).load(image.getUrl()).into(holder.fotoPerfil);
            Log.i("Foto", "" + image.getUrl());
        } else Glide.clear(holder.fotoPerfil);
        // The seat count is written only when the route declares at least one seat, else the text
        // is cleared. The word is singular for exactly 1 and plural otherwise, including 0.
        if(rutaObjeto.getInt("asientos") > 0) {
            int disponibles = utils.calculaAsientos(rutaObjeto);
            if (disponibles == 1) {
                holder.asientosDisponiblesTxt.setText(disponibles + " asiento disponible.");
            } else
                holder.asientosDisponiblesTxt.setText(disponibles + " asientos disponibles.");
        } else holder.asientosDisponiblesTxt.setText("");

        if (rutaObjeto.getParseObject("origen").getString("direccion") != null &&
                rutaObjeto.getParseObject("destino").getString("direccion") != null) {
            String nombreOrigenStr = rutaObjeto.getParseObject("origen").getString("direccion");
            // Only the text before the first comma of each address is shown, e.g. "Centro, Ciudad"
            // becomes "Centro".
            String origen[] = nombreOrigenStr.split(",");
            String nombreDestinoStr = rutaObjeto.getParseObject("destino").getString("direccion");
            String destino[] = nombreDestinoStr.split(",");
            holder.rutaTxt.setText(origen[0].trim() + " - " + destino[0].trim());
            DecimalFormat df2 = new DecimalFormat(".##");
            App app = (App) context.getApplication();
            // Route text and price are written only when both addresses exist. Example: stop
            // totals of 70 plus a banderazo of 15 show "$85", since ".##" keeps at most two
            // decimals and drops trailing zeros.
            double precio = getPrecio(data[position])+app.banderazo;
            holder.precioViajeTxt.setText("$"+df2.format(precio));
        }


        if (data[position].getParseObject("ruta").getDate("fechaSalida") != null) {
            Calendar displayDate = Calendar.getInstance();
            displayDate.setTime(data[position].getParseObject("ruta").getDate("fechaSalida"));

            String hour = new SimpleDateFormat("HH:mm").format(displayDate.getTime());


            // Monday gives DAY_OF_WEEK 2 and so "lun", and March gives MONTH 2 and so "mar",
            // producing text like "07:30 lun 3 de mar".
            holder.horarioTxt.setText(hour + " " + dias[displayDate.get(Calendar.DAY_OF_WEEK)] + " " + displayDate.get(Calendar.DAY_OF_MONTH) + " de " + meses[displayDate.get(Calendar.MONTH)]);

        }


        return row;
    }



    /**
     * Adds up "precioAcumulado" over the route's origin, whichever of escala1 to escala3 are set,
     * and the destination, where a missing value reads as 0. E.g. origin 0, escala2 20 and
     * destination 50 give 70.
     */
    public double getPrecio(ParseObject reservacion) {

        ArrayList<ParseObject> paradas = new ArrayList<>();

        ParseObject ruta = reservacion.getParseObject("ruta");
        ParseObject origen = ruta.getParseObject("origen");
        ParseObject destino = ruta.getParseObject("destino");

        paradas.add(origen);
        // Stops are numbered 1 to 3. A gap, such as escala1 unset but escala2 set, is skipped
        // rather than ending the loop.
        for (int i = 1; i < 4; i++) {
            if (ruta.getParseObject("escala" + i) != null) {
                paradas.add(ruta.getParseObject("escala" + i));
            }
        }
        paradas.add(destino);
        double suma = 0;
        for (int j = 0; j < paradas.size(); j++) {

            suma += paradas.get(j).getDouble("precioAcumulado");

        }
        return suma;
    }

    /**
     * Cached child views of one row, kept in the row's tag for reuse.
     */
    static class Holder {
        CircleImageView fotoPerfil;
        TextView horarioTxt;
        TextView rutaTxt;
        TextView asientosDisponiblesTxt;
        TextView precioViajeTxt;
    }

}
