/*
 * Shows the user's past trips, one reservation per row, with departure date, pickup and drop-off
 * points, driver name and total price. getView recycles rows through a Holder in the row tag. Each
 * row reads the reservation's route, the route's driver, and the passenger's own origin and
 * destination pointers.
 */
package com.norrotia.carpool.Adaptadores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrotia.carpool.R;
import com.parse.ParseObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HistorialAdapter extends ArrayAdapter<ParseObject> {

    private final Activity context;
    private ParseObject[] data;
    int layoutResourceId;

    public HistorialAdapter(Activity context, int resource, ParseObject[] data) {
        super(context, resource, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = resource;
    }

    /**
     * Text fields whose source is missing are cleared for the destination, origin and price. The
     * driver and date fields are only overwritten when their source is present.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        Holder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();

            holder.fechaTxt = (TextView) row.findViewById(R.id.fechaTxt);
            holder.destinoTxt = (TextView) row.findViewById(R.id.destinoTxt);
            holder.origenTxt = (TextView) row.findViewById(R.id.origenTxt);
            holder.precioTxt = (TextView) row.findViewById(R.id.precioTxt);
            holder.conductorTxt = (TextView) row.findViewById(R.id.conductorTxt);

            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }

        // When the object exists, its "direccion" must be non-null. Only the part before the first
        // comma is shown, e.g. "A, B" becomes "A". Without the object the reused row's text is
        // cleared.
        if (data[position].getParseObject("destinoPasajero") != null) {
            String[] destino = data[position].getParseObject("destinoPasajero").getString("direccion").split(",");
            holder.destinoTxt.setText(destino[0].trim());
        } else holder.destinoTxt.setText("");
        if (data[position].getParseObject("origenPasajero") != null) {
            String[] origen = data[position].getParseObject("origenPasajero").getString("direccion").split(",");
            holder.origenTxt.setText("ORIGEN: "+origen[0].trim());
        } else holder.origenTxt.setText("");
        // "ruta" must be set. When a driver exists, both nombre and apellido must be non-null
        // because they are upper-cased; without a driver the field keeps its previous text.
        if (data[position].getParseObject("ruta").getParseObject("conductor") != null) {
            String conductor = data[position].getParseObject("ruta").getParseObject("conductor").getString("nombre");
            String apellido = data[position].getParseObject("ruta").getParseObject("conductor").getString("apellido");
            holder.conductorTxt.setText("CONDUCTOR: "+conductor.toUpperCase()+" "+apellido.toUpperCase());
        }
        if (data[position].getParseObject("ruta").getDate("fechaSalida") != null) {
            Calendar displayDate = Calendar.getInstance();
            displayDate.setTime(data[position].getParseObject("ruta").getDate("fechaSalida"));
            // Two-digit fields: a departure on day 5 of month 3 prints as "05/03/" followed by the
            // last two digits of the year.
            String dia = new SimpleDateFormat("dd/MM/yy").format(displayDate.getTime());

            holder.fechaTxt.setText(dia);
        }
        // A missing "precioTotal" reads as 0, so the price is cleared. Zero and negative totals are
        // treated the same way.
        if (data[position].getDouble("precioTotal") >0) {

            // ".##" keeps at most two decimals, so 120.5 prints "$120.5" and 99.999 rounds to
            // "$100".
            DecimalFormat df2 = new DecimalFormat(".##");
            double precio = data[position].getDouble("precioTotal");
            holder.precioTxt.setText("$"+df2.format(precio));
        } else holder.precioTxt.setText("");
        return row;
    }

    /**
     * Cached child views of one row, kept in the row's tag for reuse.
     */
    static class Holder
    {
        TextView destinoTxt;
        TextView fechaTxt;
        TextView origenTxt;
        TextView conductorTxt;
        TextView precioTxt;

    }
}
